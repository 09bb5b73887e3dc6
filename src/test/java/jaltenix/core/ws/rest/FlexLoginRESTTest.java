/*
 * Drives the login REST endpoints over HTTP against the shared server. The tests cover password
 * login, TOTP two-factor with remembered devices, mailed recovery codes, auth code validation,
 * password reset by mailed token, and account locking after failures. Codes come from the same
 * GoogleAuthenticator that creates the stored secrets, and mailed secrets are read back from
 * GreenMail.
 */
package jaltenix.core.ws.rest;

import static jaltenix.core.FlexTestWebApp.addUser;
import static jaltenix.core.FlexTestWebApp.call;
import static jaltenix.core.FlexTestWebApp.lastMailSecret;
import static jaltenix.core.FlexTestWebApp.login;
import static jaltenix.core.FlexTestWebApp.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltenix.core.FlexTestWebApp;
import jaltenix.core.dataaccess.FlexDatabase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.warrenstrange.googleauth.GoogleAuthenticator;

class FlexLoginRESTTest {
	/**
	 * The same body answers an unknown user, a wrong password, an expired password and an inactive
	 * user, as the tests below assert.
	 */
	private static final String LOGIN_ERROR = "Invalid username/password or password is expired";
	/**
	 * Only a prefix; tests compare with startsWith because the body goes on after it.
	 */
	private static final String LOCKED = "Your account has been locked due to 5 failed attempts";
	private static final GoogleAuthenticator TOTP = new GoogleAuthenticator();

	@BeforeAll
	static void start() throws Exception {
		FlexTestWebApp.start();
	}

	/** Adds a user with 2FA on and returns the shared secret. */
	private static String addTwoFactorUser(String pName) {
		addUser(pName, "pw");
		String secret = TOTP.createCredentials().getKey();
		FlexDatabase.update("UPDATE flx_user SET two_factor_enabled = TRUE, two_factor_secret = ? WHERE user_name = ?", secret, pName);
		return secret;
	}

	private static String code(String pSecret, int pOffset) {
		// Adds pOffset to the current code modulo 1000000 and pads to six digits; offset 0 gives
		// the valid code, and offset 1 a wrong one, where 999999 plus 1 wraps to 000000.
		return String.format("%06d", (TOTP.getTotpPassword(pSecret) + pOffset) % 1000000);
	}

	@Test
	void passwordLoginOpensSessionAndWrongPasswordIs401() throws Exception {
		addUser("pat", "pw1");
		// Pat logs in although the user was added as pat, so user names match regardless of case.
		HttpResponse<String> ok = login("username", "Pat", "password", "pw1");
		assertEquals(200, ok.statusCode());
		assertNotNull(session(ok));
		HttpResponse<String> wrong = login("username", "pat", "password", "pw2");
		assertEquals(401, wrong.statusCode());
		assertEquals(LOGIN_ERROR, wrong.body());
		assertEquals(LOGIN_ERROR, login("username", "nobody", "password", "pw1").body());
	}

	@Test
	void twoFactorLoginAsksForCodeChecksItAndRemembersTheDevice() throws Exception {
		String secret = addTwoFactorUser("tina");
		// The right password without a code gets 209, which tells the UI that a code is still
		// required; a wrong password still gets the plain login error.
		assertEquals(209, login("username", "tina", "password", "pw").statusCode());
		assertEquals(LOGIN_ERROR, login("username", "tina", "password", "bad").body());
		HttpResponse<String> wrongCode = login("username", "tina", "password", "pw", "authCode", code(secret, 1));
		assertEquals(401, wrongCode.statusCode());
		assertEquals("Invalid Authentication Code", wrongCode.body());
		// A valid code with rememberDevice stores the fingerprint and device pair, after which the
		// same pair skips the code while another device id gets 209 again.
		assertEquals(200, login("username", "tina", "password", "pw", "authCode", code(secret, 0), "rememberDevice", true,
				"fingerprint", "fp", "deviceIdentification", "dev").statusCode());
		assertEquals(200, login("username", "tina", "password", "pw", "fingerprint", "fp", "deviceIdentification", "dev").statusCode());
		assertEquals(209, login("username", "tina", "password", "pw", "fingerprint", "fp", "deviceIdentification", "other").statusCode());

		String inactive = addTwoFactorUser("ida");
		FlexDatabase.update("UPDATE flx_user SET is_active = FALSE WHERE user_name = 'ida'");
		// A remembered device inserted by hand still cannot bring an inactive user past the login
		// check.
		FlexDatabase.update("INSERT INTO flx_user_2fa_device SELECT user_id, 'fp', 'dev' FROM flx_user WHERE user_name = 'ida'");
		assertEquals(LOGIN_ERROR, login("username", "ida", "password", "pw", "authCode", code(inactive, 0)).body());
		assertEquals(LOGIN_ERROR, login("username", "ida", "password", "pw", "fingerprint", "fp", "deviceIdentification", "dev").body());
	}

	@Test
	void recoveryCodeIsMailedAndLogsInOnce() throws Exception {
		addTwoFactorUser("rita");
		assertEquals(200, login("username", "rita", "sendBackupCode", true).statusCode());
		String recoveryCode = lastMailSecret("rita@localhost");
		assertEquals(200, login("username", "rita", "password", "pw", "authCode", recoveryCode).statusCode());
		// Reusing the same recovery code gives 401, so each code is spent once used.
		assertEquals(401, login("username", "rita", "password", "pw", "authCode", recoveryCode).statusCode());
		HttpResponse<String> noUser = login("username", "nobody", "sendBackupCode", true);
		// For an unknown user the backup code request fails with 500 and a No email address
		// message instead of the login error.
		assertEquals(500, noUser.statusCode());
		assertTrue(noUser.body().contains("No email address"));
	}

	@Test
	void validateAuthCodeChecksTheCodeAndStoresANewSharedSecret() throws Exception {
		String secret = addTwoFactorUser("val");
		assertEquals(200, call("POST", "/rest/v1/login/validateAuthCode", Map.of("username", "val", "authCode", code(secret, 0))).statusCode());
		assertEquals(401, call("POST", "/rest/v1/login/validateAuthCode", Map.of("username", "val", "authCode", code(secret, 1))).statusCode());
		String newSecret = TOTP.createCredentials().getKey();
		// A code computed from a new secret, sent with that secret as sharedSecretKey, is
		// accepted, and the new secret replaces the stored one.
		assertEquals(200, call("POST", "/rest/v1/login/validateAuthCode",
				Map.of("username", "val", "authCode", code(newSecret, 0), "sharedSecretKey", newSecret)).statusCode());
		assertEquals(newSecret, FlexDatabase.queryOne("SELECT two_factor_secret FROM flx_user WHERE user_name = 'val'").get("two_factor_secret"));
		HttpResponse<String> unknown = call("POST", "/rest/v1/login/validateAuthCode", Map.of("username", "nobody", "authCode", "123456"));
		assertEquals(400, unknown.statusCode());
		assertEquals("User does not exist", unknown.body());
	}

	@Test
	void requestPasswordResetMailsATokenAndNeedsAUsername() throws Exception {
		addUser("rex", "old");
		assertEquals(200, call("POST", "/rest/v1/login/requestPasswordReset", Map.of("username", "rex")).statusCode());
		String token = lastMailSecret("rex@localhost");
		// Only the SHA-256 hex of the mailed token is stored, so the lookup hashes the mailed
		// value.
		assertNotNull(FlexDatabase.queryOne("SELECT user_id FROM flx_password_reset WHERE token_hash = ?", DigestUtils.sha256Hex(token)));
		HttpResponse<String> empty = call("POST", "/rest/v1/login/requestPasswordReset", Map.of("username", " "));
		// A blank username counts as missing and gets 400, while an unknown one gets 500.
		assertEquals(400, empty.statusCode());
		assertEquals("Username is required", empty.body());
		assertEquals(500, call("POST", "/rest/v1/login/requestPasswordReset", Map.of("username", "nobody")).statusCode());
	}

	@Test
	void resetPasswordSetsTheNewPasswordOnceAndClearsTheExpiry() throws Exception {
		addUser("rob", "old");
		// A password that expired a day ago blocks login with the usual error until it is reset.
		FlexDatabase.update("UPDATE flx_user SET password_expiry_date = DATEADD(DAY, -1, LOCALTIMESTAMP) WHERE user_name = 'rob'");
		assertEquals(LOGIN_ERROR, login("username", "rob", "password", "old").body());
		call("POST", "/rest/v1/login/requestPasswordReset", Map.of("username", "rob"));
		Map<String, String> reset = Map.of("token", lastMailSecret("rob@localhost"), "password", "new");
		assertEquals(200, call("POST", "/rest/v1/login/resetPassword", reset).statusCode());
		assertEquals(200, login("username", "rob", "password", "new").statusCode());
		assertEquals(401, login("username", "rob", "password", "old").statusCode());
		assertNull(FlexDatabase.queryOne("SELECT password_expiry_date FROM flx_user WHERE user_name = 'rob'").get("password_expiry_date"));
		HttpResponse<String> used = call("POST", "/rest/v1/login/resetPassword", reset);
		assertEquals(500, used.statusCode());
		assertTrue(used.body().startsWith("Error occurred resetting password: ") && used.body().endsWith("invalid or has expired"));
		// A row whose time lies an hour in the past is refused like the used token.
		FlexDatabase.update("INSERT INTO flx_password_reset SELECT user_id, ?, DATEADD(HOUR, -1, LOCALTIMESTAMP) FROM flx_user WHERE user_name = 'rob'",
				DigestUtils.sha256Hex("stale"));
		assertEquals(500, call("POST", "/rest/v1/login/resetPassword", Map.of("token", "stale", "password", "x")).statusCode());
	}

	@Test
	void fiveFailedPasswordsOrCodesLockTheAccount() throws Exception {
		addUser("lou", "pw");
		for (int i = 0; i < 4; i++) {
			login("username", "lou", "password", "bad");
		}
		// Four failures followed by a success show that success resets the count; five more
		// failures then lock the account.
		assertEquals(200, login("username", "lou", "password", "pw").statusCode());
		for (int i = 0; i < 5; i++) {
			assertEquals(LOGIN_ERROR, login("username", "lou", "password", "bad").body());
		}
		HttpResponse<String> locked = login("username", "lou", "password", "pw");
		assertEquals(401, locked.statusCode());
		assertTrue(locked.body().startsWith(LOCKED));

		String secret = addTwoFactorUser("cody");
		assertEquals(200, login("username", "cody", "sendBackupCode", true).statusCode());
		// Read only so that a recovery code exists, which the lock then deletes.
		lastMailSecret("cody@localhost");
		for (int i = 0; i < 4; i++) {
			assertEquals("Invalid Authentication Code", login("username", "cody", "password", "pw", "authCode", code(secret, 1)).body());
		}
		// Four wrong codes give code errors; the fifth locks the account and removes its recovery
		// codes, and after that even the valid code is refused.
		assertTrue(login("username", "cody", "password", "pw", "authCode", code(secret, 1)).body().startsWith(LOCKED));
		assertEquals(0L, FlexDatabase.queryOne("SELECT COUNT(*) n FROM flx_user_recovery_code r JOIN flx_user u ON u.user_id = r.user_id "
				+ "WHERE u.user_name = 'cody'").get("n"));
		assertTrue(login("username", "cody", "password", "pw", "authCode", code(secret, 0)).body().startsWith(LOCKED));

		String vicSecret = addTwoFactorUser("vic");
		assertEquals(200, login("username", "vic", "sendBackupCode", true).statusCode());
		for (int i = 0; i < 5; i++) {
			// Five wrong codes through validateAuthCode count toward the same lock as login, so a
			// valid code then gets 401 and login reports the lock.
			call("POST", "/rest/v1/login/validateAuthCode", Map.of("username", "vic", "authCode", code(vicSecret, 1)));
		}
		assertEquals(401, call("POST", "/rest/v1/login/validateAuthCode", Map.of("username", "vic", "authCode", code(vicSecret, 0))).statusCode());
		assertTrue(login("username", "vic", "password", "pw", "authCode", code(vicSecret, 0)).body().startsWith(LOCKED));
		assertEquals(0L, FlexDatabase.queryOne("SELECT COUNT(*) n FROM flx_user_recovery_code r JOIN flx_user u ON u.user_id = r.user_id "
				+ "WHERE u.user_name = 'vic'").get("n"));
	}
}
