/*
 * Handles password login with optional two-factor authentication (2FA), standalone 2FA code
 * checks, and password-reset requests and completion. login picks one of three paths. The
 * backup-code path only sends a code. The non-2FA path logs the Shiro subject in and then checks
 * the local user record. The 2FA path logs in on a remembered device or a valid code, or else
 * confirms the password alone and answers 209 so that a second call can carry the code. Failed
 * codes raise the user's failed-attempt count, and a resulting lock also removes recovery codes.
 * Successful logins copy the user record into the shared FlexContext profile through
 * updateUserProfile.
 */
package jaltenix.core.ws.rest;

import jaltenix.core.security.api.TwoFactorAuthAPI;
import jaltenix.core.security.api.UserAPI;
import jaltenix.core.security.api.internal.FlexCoreSecurityServicesAPIExecutor;
import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.security.exceptions.FlexUserLockedException;
import jaltenix.core.security.pojo.ConfirmPasswordInput;
import jaltenix.core.security.pojo.FlxTwoFactorAuthDeviceDataObject;
import jaltenix.core.security.pojo.FlxUserDataObject;
import jaltenix.core.security.pojo.ResetPasswordInput;
import jaltenix.core.security.pojo.TwoFactorAuthInput;
import jaltenix.core.security.pojo.UserAccountStatus;
import jaltenix.core.security.shiro.FlexShiroIntegration;
import jaltenix.core.services.settings.FlexSettingsProviderFactory;
import jaltenix.core.ws.rest.pojo.LoginDataObject;
import jaltenix.core.ws.rest.pojo.RequestPasswordResetInput;
import jaltenix.ff.common.core.context.FlexContext;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.userprofile.FlexUserProfile;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Flex basic login REST API.
 */
@Path("v1/login")
@Consumes(MediaType.APPLICATION_JSON)
public class FlexLoginREST extends FlexRESTAPI {
	private static final String CLZ_NAM = FlexLoginREST.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	/**
	 * One message covers unknown, inactive, wrong-password and generic failures, so the response
	 * does not show which check failed.
	 */
	private static final String DEFAULT_LOGIN_ERROR = "Invalid username/password or password is expired";
	
	@POST
	public Response login(LoginDataObject pPojo) {
		String methodName = "login";
		LOG.logInfoEntering(methodName);
		Response response;
		// Read before the try so that the catch block can use it to choose a 500 instead of a 401.
		Boolean sendBackupCode = pPojo.getSendBackupCode();
		try {
			Boolean rememberMe = pPojo.getRememberMe();
			String username = pPojo.getUsername();
			String password = pPojo.getPassword();
			String fingerprint = pPojo.getFingerprint();
			String deviceIdentification = pPojo.getDeviceIdentification();
			String code = pPojo.getAuthCode();
			Boolean rememberDevice = pPojo.getRememberDevice();
			String sharedSecretKey = pPojo.getSharedSecretKey();
			TwoFactorAuthAPI twoFactorAuthAPI = new TwoFactorAuthAPI();

			// Backup-code requests end here with 200, without any password check or login.
			if (sendBackupCode) {
				LOG.logInfo(methodName, "User requested recovery code.");
				twoFactorAuthAPI.sendBackupCode(username);
				response = Response.ok().build();
				LOG.logInfoExiting(methodName, response);
				return response;
			}

			// This flag alone decides whether the password is checked by a Shiro login right away
			// or only after a remembered-device or code check.
			boolean twoFactorAuthenticationEnabled = new TwoFactorAuthAPI().isTwoFactorAuthEnabled(username);

			if (!twoFactorAuthenticationEnabled) {// 2FA is not enabled just log in using user/pwd combination.
				// A failed Shiro login throws. The catch below turns that into a 401 with the
				// default message, or the lock message for FlexUserLockedException.
				SecurityUtils.getSubject().login(new UsernamePasswordToken(username, password, rememberMe));
				FlxUserDataObject user = UserDetailsCache.singleton().getUserDetails(username);
				// check for null - if the user does not exist, then go to NEW_USER URL
				boolean userDoesNotExist = (user == null || user.getUserId() == null);
				// Reached when the credentials were accepted but no local user record with an id
				// exists; the JIT setting then decides the outcome.
				if (userDoesNotExist) {
					if (FlexSettingsProviderFactory.getInstance().isJITUserCreationDisabled()) {
						clearSessionAndLogout();
						response = Response.ok().status(HttpServletResponse.SC_UNAUTHORIZED)
								.entity(DEFAULT_LOGIN_ERROR).build();
					} else {
						LOG.logInfo(methodName, "No user found, redirecting to NEW_USER_URL: "
								+ FlexSettingsProviderFactory.getInstance().getNewUserURL());
						response = redirectTo(FlexSettingsProviderFactory.getInstance().getNewUserURL());
					}
				}
				else if (Boolean.FALSE.equals(user.getIsActive())) {
					// The subject is already logged in at this point, so the session must be
					// cleared before the 401 is returned.
					clearSessionAndLogout();
					response = Response.ok().status(HttpServletResponse.SC_UNAUTHORIZED).entity(DEFAULT_LOGIN_ERROR)
							.build();
				} else {
					// Roles are loaded only here and on the other paths that performed a Shiro
					// login, because the groups come from the logged-in subject.
					updateUserProfile(user, true);
					response = Response.ok().build();
				}
			} else {// 2FA is enabled
				LOG.logInfo(methodName, "2FA is enabled for {0}", username);
				FlxUserDataObject user = UserDetailsCache.singleton().getUserDetails(username);
				// The device is matched on the user id together with the client's fingerprint and
				// device identification.
				boolean isRememberedDeviceFor2FA = twoFactorAuthAPI.isRememberedDevice(username,
						new FlxTwoFactorAuthDeviceDataObject(user.getUserId(), fingerprint, deviceIdentification));
				if (isRememberedDeviceFor2FA) {
					LOG.logInfo(methodName,
							"Device previously remembered for {0}, proceed with login using user/password combination.",
							username);
					// A remembered device skips only the code; the password is still verified by
					// this Shiro login.
					SecurityUtils.getSubject().login(new UsernamePasswordToken(username, password, rememberMe));
					updateUserProfile(user, true);
					response = Response.ok().build();
				} else if (!FlexCommonUtils.isEmpty(code)) {
					// Device is not remembered but a code was provided, so check the 2FA code.
					TwoFactorAuthInput twoFactorAuthInput = new TwoFactorAuthInput();
					twoFactorAuthInput.setAuthCode(code);
					twoFactorAuthInput.setDevice(new FlxTwoFactorAuthDeviceDataObject(user.getUserId(), fingerprint,
							deviceIdentification));
					twoFactorAuthInput.setRememberDevice(rememberDevice);
					twoFactorAuthInput.setUsername(username);
					twoFactorAuthInput.setSharedSecretKey(sharedSecretKey);
					// The code is checked before the password. A bad password with a valid code
					// still fails at the login below and ends up in the catch block.
					boolean success = new TwoFactorAuthAPI().isValidCode(twoFactorAuthInput);
					if (success) {
						SecurityUtils.getSubject().login(new UsernamePasswordToken(username, password, rememberMe));
						updateUserProfile(user, true);
						response = Response.ok().build();
					} else {
						// Each wrong code adds one failed attempt. When the returned status
						// reports the account as locked, the recovery codes are removed and the
						// lock message reports MAX_FAILED_ATTEMPTS.
						UserAccountStatus userStatus = new UserAPI()
								.increaseFailAttemptsAndReturnTotalFailedAttempts(username);
						// If the user was locked out remove any 2FA recovery codes
						if (userStatus.isLocked()) {
							new TwoFactorAuthAPI().removeUserRecoveryCode(user.getUserId());
							response = Response.ok()
									.entity(String.format(
											"Your account has been locked due to %d failed attempts. Please contact your FlexDeploy Administrator to unlock.",
											UserAccountStatus.MAX_FAILED_ATTEMPTS))
									.status(HttpServletResponse.SC_UNAUTHORIZED).build();
						} else {
							// A wrong code that does not lock the account gets its own message,
							// separate from the default login error.
							response = Response.ok().entity("Invalid Authentication Code")
									.status(HttpServletResponse.SC_UNAUTHORIZED).build();
						}
					}
				} else {
					// 2FA code was not provided so verify if user/password combo provided is valid.
					ConfirmPasswordInput confirmPassword = new ConfirmPasswordInput(password);
					// The profile is updated before calling checkCurrentUserPassword.
					updateUserProfile(user, false);
					// The subject is not logged in on this path, so the profile was filled without
					// roles.
					boolean validPassword = new UserAPI().checkCurrentUserPassword(confirmPassword, false);
					if (!validPassword) {
						response = Response.ok().status(HttpServletResponse.SC_UNAUTHORIZED)
								.entity(DEFAULT_LOGIN_ERROR).build();
						LOG.logInfoExiting(methodName, response);
						return response;
					}
					// 209 is outside the standard codes and marks a correct password without a
					// code. A repeat call that includes authCode then takes the code branch above.
					response = Response.ok()
							.status(209)
							.entity("Two factor authentication code required")
							.build();
				}
			}
		}catch (Exception e) {
			// The lock check comes first, so a locked user gets the lock message even on a
			// backup-code request.
			if (e instanceof FlexUserLockedException) {
				LOG.logFinest(methodName, "Login exception", e);
				response = Response.ok().status(HttpServletResponse.SC_UNAUTHORIZED).entity(String.format("Your account has been locked due to %d failed attempts. Please contact your FlexDeploy Administrator to unlock.",UserAccountStatus.MAX_FAILED_ATTEMPTS)).build();
			} else if (sendBackupCode) {
				LOG.logFinest(methodName, "2FA backup code exception", e);
				// Backup-code failures return 500 with the exception's own message instead of the
				// generic login error.
				response = Response.ok().status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
			} else {
				LOG.logFinest(methodName, "Login exception", e);
				response = Response.ok().status(HttpServletResponse.SC_UNAUTHORIZED).entity(DEFAULT_LOGIN_ERROR).build();
			}
		}
		
		LOG.logInfoExiting(methodName, response);
		return response;
	}
	
	@POST
	@Path("validateAuthCode")
	public Response validateAuthCode(Map<String,Object> pPayload) {
		String methodName = "validateAuthCode";
		LOG.logInfoEntering(methodName);
		Response response = null;
		boolean success = false;
		try {
			// Values are cast from the raw payload map. A value of the wrong type throws
			// ClassCastException, which the catch block reports as a 401.
			String code = (String)pPayload.get("authCode");
			String fingerprint = (String)pPayload.get("fingerprint");
			String deviceIdentification = (String)pPayload.get("deviceIdentification");
			String username = (String)pPayload.get("username");
			Boolean rememberDevice = (Boolean)pPayload.get("rememberDevice");
			// sharedSecretKey is optional and passed as null when absent.
			String sharedSecretKey = pPayload.containsKey("sharedSecretKey") ? (String)pPayload.get("sharedSecretKey"): null;
			FlxUserDataObject user = UserDetailsCache.singleton().getUserDetails(username);
			boolean userDoesNotExist = (user == null || user.getUserId() == null);
			// Unlike login, a missing user here is reported explicitly with a 400.
			if (userDoesNotExist) {
				response = Response.ok().status(HttpServletResponse.SC_BAD_REQUEST)
						.entity("User does not exist").build();
				LOG.logInfoExiting(methodName, response);
				return response;
			}
			TwoFactorAuthInput twoFactorAuthInput = new TwoFactorAuthInput();
			twoFactorAuthInput.setAuthCode(code);
			twoFactorAuthInput.setDevice(new FlxTwoFactorAuthDeviceDataObject(user.getUserId(), fingerprint, deviceIdentification));
			twoFactorAuthInput.setRememberDevice(rememberDevice);
			twoFactorAuthInput.setUsername(username);
			twoFactorAuthInput.setSharedSecretKey(sharedSecretKey);
			// This only reports whether the code is valid. No Shiro login and no profile update
			// happen on this endpoint.
			success = new TwoFactorAuthAPI().isValidCode(twoFactorAuthInput);
			if (!success) {
				// A failed code counts toward lockout as in login, and lockout drops the recovery codes.
				if (new UserAPI().increaseFailAttemptsAndReturnTotalFailedAttempts(username).isLocked()) {
					new TwoFactorAuthAPI().removeUserRecoveryCode(user.getUserId());
				}
				response = Response.ok().entity("Invalid Authentication Code").status(HttpServletResponse.SC_UNAUTHORIZED).build();
			} else {
				response = Response.ok().build();
			}
		} catch (Exception e) {
			LOG.logFinest(methodName, "Login exception", e);
			response = Response.ok().status(HttpServletResponse.SC_UNAUTHORIZED).entity("Invalid username, password, or OTP").build();
			success = false;
		}
		
		LOG.logInfoExiting(methodName, response);
		return response;
	}

	@POST
	@Path("requestPasswordReset")
	public Response requestPasswordReset(@Context HttpServletRequest httpRequest, RequestPasswordResetInput pInput) {
		String methodName = "requestPasswordReset";
		LOG.logInfoEntering(methodName);
		Response response = null;
		try {
			// A null body or an empty username raises IllegalArgumentException, which the first
			// catch maps to a 400 with the message "Username is required".
			if (pInput == null || FlexCommonUtils.isEmpty(pInput.getUsername())) {
				throw new IllegalArgumentException("Username is required");
			}

			// The caller's remote address is logged together with the username for each request.
			LOG.logInfo(methodName, "Password reset being requested for user {0} on remote addr {1}", pInput.getUsername(), httpRequest.getRemoteAddr());

			FlexCoreSecurityServicesAPIExecutor.singleton().requestPasswordReset(pInput.getUsername());
			response = Response.ok("An email with a password reset link has been sent to the account for the " + "provided username.").build();
		} catch (IllegalArgumentException iae) {
			response = Response.status(HttpServletResponse.SC_BAD_REQUEST).entity(iae.getMessage()).build();
		} catch (Exception e) {
			// Any other failure is returned as a 500 with the exception message appended.
			response = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
					.entity("Unable to send forgot password email: " + e.getMessage()).build();
		}

		LOG.logInfoExiting(methodName, response);
		return response;
	}

	@POST
	@Path("resetPassword")
	public Response resetPassword(ResetPasswordInput pInput) {
		String methodName = "resetPassword";
		LOG.logInfoEntering(methodName);
		Response response = null;
		try {
			// All validation is left to resetUserPassword; any exception becomes a 500 carrying
			// its message.
			new UserAPI().resetUserPassword(pInput);
			response = Response.ok("Your password has been reset").build();
		} catch (Exception e) {
			response = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
					.entity("Error occurred resetting password: " + e.getMessage()).build();
		}
		LOG.logInfoExiting(methodName, response);
		return response;
	}

	/**
	 * Overwrites fields on the profile held by the FlexContext singleton. Pass pSetRoles as true
	 * only after a Shiro login, since the groups come from FlexShiroIntegration. The roles are
	 * stored as an unmodifiable view.
	 */
	private void updateUserProfile(FlxUserDataObject pUser, boolean pSetRoles) {
		FlexUserProfile userProfile = FlexContext.singleton().getUserProfile();
		userProfile.setFirstName(pUser.getFirstName());
		userProfile.setLastName(pUser.getLastName());
		userProfile.setUserName(pUser.getUserName());
		userProfile.setEmail(pUser.getEmail());
		userProfile.setUserInternalId(pUser.getUserId());
		if (pSetRoles) {
			userProfile.setRoles(Collections.unmodifiableCollection(new FlexShiroIntegration().getUserExternalAndInternalFlexGroups()));
		}
	}
}
