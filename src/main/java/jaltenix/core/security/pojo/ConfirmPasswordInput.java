package jaltenix.core.security.pojo;

/**
 * A password to check against the current user's.
 */
public class ConfirmPasswordInput {
	private final String mPassword;

	/**
	 * A null password never matches in checkCurrentUserPassword.
	 */
	public ConfirmPasswordInput(String pPassword) {
		mPassword = pPassword;
	}

	public String getPassword() {
		return mPassword;
	}
}
