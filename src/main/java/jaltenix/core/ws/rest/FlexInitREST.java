/*
 * Chooses where a signed-in browser goes by redirecting it according to the cached user record and
 * the settings. getStartupPage looks up the user under the lowercased Shiro name from the
 * overridden getUserName. Inactive, locked or password-expired users are logged out and sent to
 * the login page. Unknown users go either to the login page or to the new-user URL, depending on
 * whether JIT user creation is disabled. Everyone else goes to the application's /next/ page.
 */
package jaltenix.core.ws.rest;

import jaltenix.core.security.api.UserAPI;
import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.security.pojo.FlxUserDataObject;
import jaltenix.core.security.pojo.UserAccountStatus;
import jaltenix.core.security.shiro.subject.FlexShiroSubjectUtils;
import jaltenix.core.services.settings.FlexSettingsProviderFactory;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Flex Startup REST API. All startup or post-login related logic goes in here.
 */
@Path("v1/init")
public class FlexInitREST extends FlexRESTAPI {
	private static final String CLZ_NAM = FlexInitREST.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	/**
	 * Method to redirect to appropriate homepage based on specific conditions
	 *
	 * @return startup page
	 */
	@GET
	public Response getStartupPage() {
		String methodName = "getStartupPage";
		try {
			FlxUserDataObject user = UserDetailsCache.singleton().getUserDetails(getUserName());
			if (user != null && user.getUserId() != null) {
				UserAccountStatus usrAccStatus = new UserAccountStatus(user.getLoginFailedAttempts());
				// Short-circuit order means the password-expiry lookup runs only for an active,
				// unlocked user.
				if (!user.getIsActive() || usrAccStatus.isLocked() || new UserAPI().isUserPasswordExpired(user.getUserName())) {
					clearSessionAndLogout();
					return redirectTo(new URI(getLoginURL()));
				}
			}

			// This is the exact complement of the check above, so a known user who passed the
			// status checks falls through to the /next/ redirect.
			if (user == null || user.getUserId() == null) {
				if (FlexSettingsProviderFactory.getInstance().isJITUserCreationDisabled()) {
					clearSessionAndLogout();
					return redirectTo(new URI(getLoginURL()));
				} else {
					// Unlike the disabled case, the session is kept here, so the new-user page is
					// reached while still signed in.
					return redirectTo(new URI(FlexSettingsProviderFactory.getInstance().getNewUserURL()));
				}
			}
			String url = "/" + FlexSettingsProviderFactory.getInstance().getApplicationContextRoot() + "/next/";
			return redirectTo(new URI(url));
		} catch (URISyntaxException e) {
			// A malformed context root or new-user URL is only logged. Execution then falls
			// through to a plain 200 with no redirect.
			LOG.logWarning(methodName, e, "Ignoring exception");
		}
		return Response.ok().build();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUserName() {
		String methodName = "getUserName";
		String user = FlexShiroSubjectUtils.getCurrentUserName();
		// The name is lowercased before it becomes the cache key in getStartupPage. A null or
		// empty name is returned unchanged.
		if (FlexCommonUtils.isNotEmpty(user)) {
			user = user.toLowerCase();
		}
		LOG.logInfo(methodName, "Username is {0}", user);
		return user;
	}

	private String getLoginURL() {
		// With a context root of app, this yields /app/next/#/login.
		return "/" + FlexSettingsProviderFactory.getInstance().getApplicationContextRoot() + "/next/#/login";
	}
}
