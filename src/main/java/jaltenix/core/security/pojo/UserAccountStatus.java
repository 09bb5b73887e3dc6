package jaltenix.core.security.pojo;

/**
 * Lock state of an account from its failed login attempts.
 */
public class UserAccountStatus {
	public static final int MAX_FAILED_ATTEMPTS = 5;

	private final int mFailedAttempts;

	public UserAccountStatus(int pFailedAttempts) {
		mFailedAttempts = pFailedAttempts;
	}

	public boolean isLocked() {
		// Locked from the fifth failure on: 4 attempts still pass, 5 lock the account.
		return mFailedAttempts >= MAX_FAILED_ATTEMPTS;
	}
}
