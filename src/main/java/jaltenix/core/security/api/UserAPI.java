/*
 * Reads and changes flx_user rows for password checks, failed-login counting, password expiry and
 * token-based password reset. User names are lowered with Locale.ROOT before they reach the
 * database, and each method here that changes a user row then drops that user from
 * UserDetailsCache, so the next read of the details reloads them.
 */
package jaltenix.core.security.api;

import jaltenix.core.dataaccess.FlexDatabase;
import jaltenix.core.dataaccess.exceptions.FlexAPIException;
import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.security.pojo.ConfirmPasswordInput;
import jaltenix.core.security.pojo.ResetPasswordInput;
import jaltenix.core.security.pojo.UserAccountStatus;
import jaltenix.ff.common.core.context.FlexContext;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.authc.credential.DefaultPasswordService;

/**
 * Password, lockout and password reset rules of the users table.
 */
public class UserAPI {
	private static final String CLZ_NAM = UserAPI.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	private static final String INTERNAL_USER = "flex_internal_user";

	/**
	 * The flx_user row of the user, the name taken in any case, or null.
	 */
	public static Map<String, Object> findUserRow(String pUserName) {
		return pUserName == null ? null
				: FlexDatabase.queryOne("SELECT * FROM flx_user WHERE user_name = ?", pUserName.toLowerCase(Locale.ROOT));
	}

	/**
	 * The flx_user row of a user that has an email address; anything else throws.
	 */
	public static Map<String, Object> findUserWithEmail(String pUserName) {
		Map<String, Object> user = findUserRow(pUserName);
		// A missing user and a user with an empty email both throw, with username as the attribute
		// on the exception.
		if (user == null || FlexCommonUtils.isEmpty((String) user.get("email"))) {
			throw new FlexAPIException("FLEX-NO-EMAIL", "No email address is known for user " + pUserName, "username");
		}
		return user;
	}

	public boolean isUserPasswordExpired(String pUserName) {
		Map<String, Object> user = findUserRow(pUserName);
		Timestamp expiry = user == null ? null : (Timestamp) user.get("password_expiry_date");
		// A null expiry date means the password never expires; otherwise it is expired once the
		// stored instant is strictly before now.
		return expiry != null && expiry.getTime() < System.currentTimeMillis();
	}

	public UserAccountStatus increaseFailAttemptsAndReturnTotalFailedAttempts(String pUserName) {
		String methodName = "increaseFailAttemptsAndReturnTotalFailedAttempts";
		FlexDatabase.update("UPDATE flx_user SET login_failed_attempts = login_failed_attempts + 1 WHERE user_name = ?",
				pUserName.toLowerCase(Locale.ROOT));
		// The cache entry is dropped before the row is read back, so cached details do not keep
		// the old count. Example: a user at 4 attempts goes to 5, and UserAccountStatus reports
		// locked since 5 reaches MAX_FAILED_ATTEMPTS. An unknown user updates nothing and yields
		// 0, an unlocked status.
		UserDetailsCache.singleton().clear(pUserName);
		Map<String, Object> user = findUserRow(pUserName);
		int attempts = user == null ? 0 : (Integer) user.get("login_failed_attempts");
		LOG.logInfo(methodName, "{0} failed login attempts for {1}", attempts, pUserName);
		return new UserAccountStatus(attempts);
	}

	/**
	 * Checks the password of the user named in the current context's profile; a wrong one counts
	 * as a failed attempt when pCountFailure is set.
	 */
	public boolean checkCurrentUserPassword(ConfirmPasswordInput pInput, boolean pCountFailure) {
		String userName = FlexContext.singleton().getUserProfile().getUserName();
		Map<String, Object> user = findUserRow(userName);
		String hash = user == null ? null : (String) user.get("password_hash");
		boolean valid = hash != null && pInput.getPassword() != null
				&& new DefaultPasswordService().passwordsMatch(pInput.getPassword(), hash);
		// Failures are counted only for an existing user; a missing stored hash or a null password
		// counts as wrong.
		if (!valid && user != null && pCountFailure) {
			increaseFailAttemptsAndReturnTotalFailedAttempts(userName);
		}
		return valid;
	}

	/**
	 * A valid, unexpired reset token sets the new password and clears the expiry date; the token
	 * is used up.
	 */
	public void resetUserPassword(ResetPasswordInput pInput) {
		if (pInput == null || FlexCommonUtils.isEmpty(pInput.getToken()) || FlexCommonUtils.isEmpty(pInput.getPassword())) {
			throw new FlexAPIException("FLEX-RESET-INPUT", "A reset token and a new password are required");
		}
		// Only the SHA-256 hex of a token is stored, so the given token is hashed the same way
		// before the lookup.
		String tokenHash = DigestUtils.sha256Hex(pInput.getToken());
		Map<String, Object> reset = FlexDatabase.queryOne(
				"SELECT user_id FROM flx_password_reset WHERE token_hash = ? AND expiry_date > LOCALTIMESTAMP", tokenHash);
		// The delete must remove a row: if two calls present the same token, only the one whose
		// delete removes it goes on to set a password.
		if (reset == null || FlexDatabase.update("DELETE FROM flx_password_reset WHERE token_hash = ?", tokenHash) == 0) {
			throw new FlexAPIException("FLEX-RESET-TOKEN", "The password reset token is invalid or has expired");
		}
		Long userId = (Long) reset.get("user_id");
		// Clearing password_expiry_date makes isUserPasswordExpired false for this user
		// afterwards.
		FlexDatabase.update("UPDATE flx_user SET password_hash = ?, password_expiry_date = NULL WHERE user_id = ?",
				new DefaultPasswordService().encryptPassword(pInput.getPassword()), userId);
		UserDetailsCache.singleton().clear(userId);
	}

	public long getInternalUserId() {
		return (Long) findUserRow(INTERNAL_USER).get("user_id");
	}
}
