package jaltenix.core.services.api.internal;

/**
 * Remembers that the Gravatar host could not be reached, so later lookups skip it.
 */
public final class GravatarAccessCache {
	private static final GravatarAccessCache INSTANCE = new GravatarAccessCache();

	/**
	 * Volatile, so a mark set by one request thread is seen by the others; nothing in this class
	 * ever clears it.
	 */
	private volatile boolean mNotAccessible;

	private GravatarAccessCache() {
	}

	public static GravatarAccessCache singleton() {
		return INSTANCE;
	}

	public boolean isNotAccessible() {
		return mNotAccessible;
	}

	public void markNotAccessible() {
		mNotAccessible = true;
	}
}
