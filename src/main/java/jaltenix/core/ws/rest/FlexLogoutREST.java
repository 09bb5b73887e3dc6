/*
 * Logs the current subject out. The first step is to check whether the primary principal's class
 * name contains "pac4j". The user's last-login cache entry is cleared in every case. A pac4j
 * principal is redirected to the context root's /logout. Any other subject is logged out through
 * Shiro, its existing HTTP session is invalidated, and the call returns 200 after removing the
 * FlexContext root context.
 */
package jaltenix.core.ws.rest;

import jaltenix.core.security.cache.UserLastLoginCache;
import jaltenix.core.services.settings.FlexSettingsProviderFactory;
import jaltenix.ff.common.core.context.FlexContext;
import jaltenix.ff.common.core.logging.FlexLogger;

import javax.servlet.http.HttpSession;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

/**
 * Flex basic logout REST API.
 */
@Path("v1/logout")
public class FlexLogoutREST extends FlexRESTAPI {
	private static final String CLZ_NAM = FlexLogoutREST.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	
	@POST
	public Response logout() {
		String methodName = "logout";
		LOG.logInfoEntering(methodName);
		try {
			boolean pac4j = false;
			Subject subject = SecurityUtils.getSubject();
			PrincipalCollection prinCol = subject.getPrincipals();
			if (prinCol != null) {
				Object obj = prinCol.getPrimaryPrincipal();
				if (obj != null) {
					String className = obj.getClass().getName();
					// The match is a case-insensitive substring check, so any class with pac4j
					// anywhere in its fully qualified name counts.
					if (className.toLowerCase().contains("pac4j")) {
						pac4j = true;
					}
				}
			}
			String userName = getUserName();
			// This runs before the branch, so both logout paths clear the cached last login.
			UserLastLoginCache.singleton().clear(userName);
			// The pac4j path returns before the Shiro logout, the session invalidation and
			// removeRootContext.
			if (pac4j) {
				String url = "/" + FlexSettingsProviderFactory.getInstance().getApplicationContextRoot() + "/logout";
				LOG.logInfo(methodName, "Logout using {0}", url);
				Response redirect = redirectTo(url);
				LOG.logInfoExiting(methodName, redirect);
				return redirect;
			}
			subject.logout();
			// invalidate the HTTP session
			HttpSession session = mHttpRequest.getSession(false);
			if (session != null) {
				LOG.logFinest(methodName, "Invalidating HTTP session.");
				session.invalidate();
			} else {
				LOG.logFinest(methodName, "No HTTP Session present.");
			}
		} catch (Exception e) {
			// Errors are logged only; the caller still receives a 200.
			LOG.logSevere(methodName, "Exception occurred while cleaning up the session.", e);
		}
		Response okResponse = Response.ok().build();
		LOG.logInfoExiting(methodName, okResponse);
		// This runs after the exiting log on every non-pac4j path, including after a caught
		// exception.
		FlexContext.singleton().removeRootContext();
		return okResponse;
	}
}
