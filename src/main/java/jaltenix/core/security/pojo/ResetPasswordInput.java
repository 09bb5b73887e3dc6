package jaltenix.core.security.pojo;

/**
 * JSON body of resetPassword: the mailed reset token and the new password.
 */
public class ResetPasswordInput {
	/**
	 * Both fields are required; resetUserPassword rejects a null or empty value.
	 */
	private String mToken;
	private String mPassword;

	public String getToken() {
		return mToken;
	}

	public void setToken(String pToken) {
		mToken = pToken;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String pPassword) {
		mPassword = pPassword;
	}
}
