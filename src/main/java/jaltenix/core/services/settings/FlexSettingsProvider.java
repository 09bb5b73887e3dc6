package jaltenix.core.services.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings read from a properties file on the class path; a system property of the same name
 * overrides each key, read on every call.
 */
public class FlexSettingsProvider {
	private final Properties mProperties = new Properties();

	FlexSettingsProvider(String pResource) {
		// A missing resource gives a null stream, which load rejects with a NullPointerException
		// rather than the wrapped IOException.
		try (InputStream in = FlexSettingsProvider.class.getResourceAsStream(pResource)) {
			mProperties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read settings " + pResource, e);
		}
	}

	private String get(String pKey) {
		// The system property wins and the file value is only the default, so -D can override any
		// key. If both are absent the result is null.
		return System.getProperty(pKey, mProperties.getProperty(pKey));
	}

	/**
	 * The web application's context path without its leading slash.
	 */
	public String getApplicationContextRoot() {
		return get("flex.applicationContextRoot");
	}

	/**
	 * parseBoolean is true only for "true" in any case; an absent key or any other value means
	 * false.
	 */
	public boolean isJITUserCreationDisabled() {
		return Boolean.parseBoolean(get("flex.jitUserCreationDisabled"));
	}

	public String getNewUserURL() {
		return get("flex.newUserURL");
	}

	public boolean isSSOEnabled() {
		return Boolean.parseBoolean(get("flex.ssoEnabled"));
	}

	public String getDatabaseURL() {
		return get("flex.databaseURL");
	}

	public String getSMTPHost() {
		return get("flex.smtpHost");
	}

	public String getSMTPPort() {
		return get("flex.smtpPort");
	}

	public String getMailSender() {
		return get("flex.mailSender");
	}

	public String getGravatarURL() {
		return get("flex.gravatarURL");
	}

	public String getMicrosoftGraphURL() {
		return get("flex.microsoftGraphURL");
	}
}
