package jaltenix.core.security.api.internal;

import jaltenix.core.dataaccess.FlexDatabase;
import jaltenix.core.security.api.UserAPI;
import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.security.cache.UserLastLoginCache;
import jaltenix.core.security.jdbc.generated.queries.user.FlxUserByUserTokenQueryResultRow;
import jaltenix.core.services.mail.FlexMailSender;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Security services behind the filters and REST resources: API tokens, last login, external
 * groups and password reset requests.
 */
public final class FlexCoreSecurityServicesAPIExecutor {
	private static final String CLZ_NAM = FlexCoreSecurityServicesAPIExecutor.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	private static final FlexCoreSecurityServicesAPIExecutor INSTANCE = new FlexCoreSecurityServicesAPIExecutor();
	/**
	 * One generator serves every secret made by this class.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private FlexCoreSecurityServicesAPIExecutor() {
	}

	public static FlexCoreSecurityServicesAPIExecutor singleton() {
		return INSTANCE;
	}

	/**
	 * A random secret of the given number of bytes, as hex.
	 */
	public static String newRandomSecret(int pBytes) {
		// Two hex characters per byte: 20 bytes give 40 characters. 0 gives an empty string, and a
		// negative count throws.
		byte[] bytes = new byte[pBytes];
		RANDOM.nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}

	/**
	 * The token row of an active user whose API token hashes to the token's hash, or null. A null
	 * user name matches any user.
	 */
	public FlxUserByUserTokenQueryResultRow getUserDetailByToken(String pUserName, String pToken) {
		// Binding a null name makes the COALESCE condition compare user_name with itself, which is
		// true for any user.
		String userName = pUserName == null ? null : pUserName.toLowerCase(Locale.ROOT);
		Map<String, Object> row = FlexDatabase.queryOne("SELECT u.user_name, t.token_hash FROM flx_user u "
				+ "JOIN flx_user_token t ON t.user_id = u.user_id "
				+ "WHERE u.is_active AND t.token_hash = ? AND u.user_name = COALESCE(?, u.user_name)",
				DigestUtils.sha256Hex(pToken), userName);
		// Returns the stored hash, not the token that was passed in.
		return row == null ? null
				: new FlxUserByUserTokenQueryResultRow((String) row.get("user_name"), (String) row.get("token_hash"));
	}

	public void updateLastLoginTime(String pUserName) {
		// The database and UserDetailsCache fold case, but UserLastLoginCache stores the name as
		// given. Later checks there must use the same spelling.
		FlexDatabase.update("UPDATE flx_user SET last_login_time = LOCALTIMESTAMP WHERE user_name = ?",
				pUserName.toLowerCase(Locale.ROOT));
		UserDetailsCache.singleton().clear(pUserName);
		UserLastLoginCache.singleton().markUpdatedUserLastLogin(pUserName);
	}

	/**
	 * The user's external group rows become exactly the given groups.
	 */
	public void syncExtGroups(String pUserName, Collection<String> pGroups) {
		Map<String, Object> user = UserAPI.findUserRow(pUserName);
		if (user == null) {
			return;
		}
		Object userId = user.get("user_id");
		// Only external rows are deleted; internal group rows stay. Deleting first means an empty
		// collection leaves the user with no external groups.
		FlexDatabase.update("DELETE FROM flx_user_group WHERE user_id = ? AND is_external", userId);
		// Each group is inserted as given, so a duplicate in pGroups is inserted twice.
		for (String group : pGroups) {
			FlexDatabase.update("INSERT INTO flx_user_group (user_id, group_name, is_external) VALUES (?, ?, TRUE)",
					userId, group);
		}
	}

	/**
	 * Stores the hash of a new reset token, valid for 24 hours, and mails the token to the user.
	 */
	public void requestPasswordReset(String pUserName) throws MessagingException {
		String methodName = "requestPasswordReset";
		Map<String, Object> user = UserAPI.findUserWithEmail(pUserName);
		// 20 random bytes give a 40-character hex token.
		String token = newRandomSecret(20);
		// The database clock sets the expiry, and resetUserPassword compares it with the same
		// LOCALTIMESTAMP.
		FlexDatabase.update("INSERT INTO flx_password_reset (user_id, token_hash, expiry_date) "
				+ "VALUES (?, ?, DATEADD(HOUR, 24, LOCALTIMESTAMP))", user.get("user_id"), DigestUtils.sha256Hex(token));
		FlexMailSender.send((String) user.get("email"), "Password reset",
				"Reset your password within 24 hours with this token:\n\n" + token + "\n");
		LOG.logInfo(methodName, "Password reset token sent to {0}", pUserName);
	}
}
