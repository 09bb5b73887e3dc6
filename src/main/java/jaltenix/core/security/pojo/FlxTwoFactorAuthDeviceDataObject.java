package jaltenix.core.security.pojo;

/**
 * A device of a user, as the browser identifies it, for remembering it after a valid 2FA code.
 */
public class FlxTwoFactorAuthDeviceDataObject {
	private final Long mUserId;
	private final String mFingerprint;
	private final String mDeviceIdentification;

	/**
	 * Storing and looking up a device do not read this user id. The user comes from the user row
	 * or the name, and fingerprint and identification must both match.
	 */
	public FlxTwoFactorAuthDeviceDataObject(Long pUserId, String pFingerprint, String pDeviceIdentification) {
		mUserId = pUserId;
		mFingerprint = pFingerprint;
		mDeviceIdentification = pDeviceIdentification;
	}

	public Long getUserId() {
		return mUserId;
	}

	public String getFingerprint() {
		return mFingerprint;
	}

	public String getDeviceIdentification() {
		return mDeviceIdentification;
	}
}
