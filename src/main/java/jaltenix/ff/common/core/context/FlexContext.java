package jaltenix.ff.common.core.context;

import jaltenix.ff.common.core.userprofile.FlexUserProfile;

/**
 * Holds the calling thread's context: the user profile and call values of one request.
 */
public final class FlexContext {
	private static final FlexContext INSTANCE = new FlexContext();
	private static final String USER_PROFILE = "userProfile";

	/**
	 * One NamedContext per thread, made on the first get. Pooled request threads keep it until
	 * removeRootContext is called.
	 */
	private final ThreadLocal<NamedContext> mRootContext = ThreadLocal.withInitial(NamedContext::new);

	private FlexContext() {
	}

	public static FlexContext singleton() {
		return INSTANCE;
	}

	public NamedContext getFlexFoundationContext() {
		return mRootContext.get();
	}

	/**
	 * The profile held in this thread's context, made and stored there when absent.
	 */
	public FlexUserProfile getUserProfile() {
		NamedContext context = getFlexFoundationContext();
		// The cast fails if something other than a profile is stored under this name.
		FlexUserProfile profile = (FlexUserProfile) context.getObject(USER_PROFILE);
		if (profile == null) {
			profile = new FlexUserProfile();
			context.putObject(USER_PROFILE, profile);
		}
		return profile;
	}

	/**
	 * Drops this thread's whole context; the next get starts with an empty one.
	 */
	public void removeRootContext() {
		mRootContext.remove();
	}
}
