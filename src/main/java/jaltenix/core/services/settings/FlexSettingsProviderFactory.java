package jaltenix.core.services.settings;

/**
 * Hands out the one settings provider of the application.
 */
public final class FlexSettingsProviderFactory {
	/**
	 * Loaded once, at class initialization; a missing or unreadable file fails that initialization
	 * for every later caller.
	 */
	private static final FlexSettingsProvider INSTANCE = new FlexSettingsProvider("/flex-settings.properties");

	private FlexSettingsProviderFactory() {
	}

	public static FlexSettingsProvider getInstance() {
		return INSTANCE;
	}
}
