package jaltenix.core.security.api;

import jaltenix.core.dataaccess.FlexDatabase;
import jaltenix.core.security.api.internal.FlexCoreSecurityServicesAPIExecutor;
import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.security.pojo.FlxTwoFactorAuthDeviceDataObject;
import jaltenix.core.security.pojo.TwoFactorAuthInput;
import jaltenix.core.security.pojo.UserAccountStatus;
import jaltenix.core.services.mail.FlexMailSender;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.codec.digest.DigestUtils;

import com.warrenstrange.googleauth.GoogleAuthenticator;

/**
 * Two-factor authentication: TOTP codes, recovery codes and remembered devices.
 */
public class TwoFactorAuthAPI {
	private static final String CLZ_NAM = TwoFactorAuthAPI.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	public boolean isTwoFactorAuthEnabled(String pUserName) {
		Map<String, Object> user = UserAPI.findUserRow(pUserName);
		// An unknown user counts as not enabled.
		return user != null && (Boolean) user.get("two_factor_enabled");
	}

	public boolean isRememberedDevice(String pUserName, FlxTwoFactorAuthDeviceDataObject pDevice) {
		// The user must match by lower-cased name, and the device must match by both fingerprint
		// and identification.
		return FlexDatabase.queryOne("SELECT d.user_id FROM flx_user_2fa_device d JOIN flx_user u ON u.user_id = d.user_id "
				+ "WHERE u.user_name = ? AND d.fingerprint = ? AND d.device_identification = ?",
				pUserName.toLowerCase(Locale.ROOT), pDevice.getFingerprint(), pDevice.getDeviceIdentification()) != null;
	}

	/**
	 * The code is valid when it is a current TOTP code of the given shared secret, else of the
	 * user's stored one, or an unused recovery code, which is then used up. When valid, a given
	 * shared secret becomes the stored one and the device is remembered if asked. A locked user's
	 * code is never valid, so codes cannot be guessed past the lockout.
	 */
	public boolean isValidCode(TwoFactorAuthInput pInput) {
		String methodName = "isValidCode";
		Map<String, Object> user = UserAPI.findUserRow(pInput.getUsername());
		String code = pInput.getAuthCode();
		// The lock is checked before any code is tried. A locked user therefore never uses up a
		// recovery code either.
		if (user == null || FlexCommonUtils.isEmpty(code) || new UserAccountStatus((Integer) user.get("login_failed_attempts")).isLocked()) {
			return false;
		}
		Object userId = user.get("user_id");
		String sharedSecret = pInput.getSharedSecretKey();
		// A shared secret in the input takes precedence over the stored one. This is how a new
		// secret is confirmed before it is saved.
		String secret = FlexCommonUtils.isNotEmpty(sharedSecret) ? sharedSecret : (String) user.get("two_factor_secret");
		// Only exactly six digits go to the TOTP check. Anything else would make parseInt throw,
		// and falls through to the recovery codes instead.
		boolean valid = secret != null && code.matches("\\d{6}")
				&& new GoogleAuthenticator().authorize(secret, Integer.parseInt(code));
		if (!valid) {
			// The delete count is the check itself: a code is valid only when it matched a row,
			// and deleting that row in the same statement means it can be used once.
			valid = FlexDatabase.update("DELETE FROM flx_user_recovery_code WHERE user_id = ? AND code_hash = ?", userId,
					DigestUtils.sha256Hex(code)) > 0;
		}
		if (valid) {
			if (FlexCommonUtils.isNotEmpty(sharedSecret)) {
				// Reached only with a valid code. The cache entry is cleared by id because the
				// stored secret changed.
				FlexDatabase.update("UPDATE flx_user SET two_factor_secret = ? WHERE user_id = ?", sharedSecret, userId);
				UserDetailsCache.singleton().clear((Long) userId);
			}
			FlxTwoFactorAuthDeviceDataObject device = pInput.getDevice();
			// Boolean.TRUE.equals treats a null flag as false.
			if (Boolean.TRUE.equals(pInput.getRememberDevice()) && device != null) {
				FlexDatabase.update("INSERT INTO flx_user_2fa_device (user_id, fingerprint, device_identification) VALUES (?, ?, ?)",
						userId, device.getFingerprint(), device.getDeviceIdentification());
			}
		}
		LOG.logInfo(methodName, "Code for {0} valid: {1}", pInput.getUsername(), valid);
		return valid;
	}

	/**
	 * Stores the hash of a new recovery code and mails the code to the user.
	 */
	public void sendBackupCode(String pUserName) throws MessagingException {
		// Throws FlexAPIException when the user is unknown or has no email address.
		Map<String, Object> user = UserAPI.findUserWithEmail(pUserName);
		// 5 random bytes give 10 hex characters.
		String code = FlexCoreSecurityServicesAPIExecutor.newRandomSecret(5);
		// Only the SHA-256 hash is stored; the plain code appears only in the mail. The row is
		// written before sending, so a failed mail leaves a code nobody received.
		FlexDatabase.update("INSERT INTO flx_user_recovery_code (user_id, code_hash) VALUES (?, ?)", user.get("user_id"),
				DigestUtils.sha256Hex(code));
		FlexMailSender.send((String) user.get("email"), "Recovery code", "Your recovery code:\n\n" + code + "\n");
	}

	public void removeUserRecoveryCode(Long pUserId) {
		// Removes every recovery code of the user.
		FlexDatabase.update("DELETE FROM flx_user_recovery_code WHERE user_id = ?", pUserId);
	}
}
