/*
 * Mutable holder of one second-factor check, read by TwoFactorAuthAPI.isValidCode.
 */
package jaltenix.core.security.pojo;

/**
 * A second-factor code to check for a user, with the device to remember and an optional new
 * shared secret.
 */
public class TwoFactorAuthInput {
	private String mUsername;
	/**
	 * A six-digit value is tried as a TOTP code first, then as a recovery code when that fails;
	 * null or empty is never valid.
	 */
	private String mAuthCode;
	/**
	 * When not empty, it is used instead of the stored secret and is stored on success.
	 */
	private String mSharedSecretKey;
	/**
	 * Only Boolean.TRUE remembers the device, and only when mDevice is not null; null counts as
	 * false.
	 */
	private Boolean mRememberDevice;
	private FlxTwoFactorAuthDeviceDataObject mDevice;

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String pUsername) {
		mUsername = pUsername;
	}

	public String getAuthCode() {
		return mAuthCode;
	}

	public void setAuthCode(String pAuthCode) {
		mAuthCode = pAuthCode;
	}

	public String getSharedSecretKey() {
		return mSharedSecretKey;
	}

	public void setSharedSecretKey(String pSharedSecretKey) {
		mSharedSecretKey = pSharedSecretKey;
	}

	public Boolean getRememberDevice() {
		return mRememberDevice;
	}

	public void setRememberDevice(Boolean pRememberDevice) {
		mRememberDevice = pRememberDevice;
	}

	public FlxTwoFactorAuthDeviceDataObject getDevice() {
		return mDevice;
	}

	public void setDevice(FlxTwoFactorAuthDeviceDataObject pDevice) {
		mDevice = pDevice;
	}
}
