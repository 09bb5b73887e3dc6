/*
 * Brackets each REST request for the resources built on it: setupAndInvokeWithErrorHandling calls
 * setup to fill the thread's FlexContext with a call id and the Shiro user's profile, runs the
 * resource's supplier, turns any exception into an HTTP Response through handleException, and then
 * runs cleanup. Cleanup logs the Shiro subject out and invalidates the HTTP session unless the
 * client asked to keep it, then removes the thread's root context. All of these steps share the
 * injected servlet request. The helpers for 303 redirects, 404 errors and date parsing also read
 * from that request.
 */
package jaltenix.core.ws.rest;

import jaltenix.core.dataaccess.exceptions.FlexAPIException;
import jaltenix.core.dataaccess.exceptions.FlexRowNotFoundException;
import jaltenix.core.dataaccess.exceptions.FlexSecurityViolationException;
import jaltenix.core.security.api.internal.FlexCoreSecurityServicesAPIExecutor;
import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.security.cache.UserLastLoginCache;
import jaltenix.core.security.pojo.FlxUserDataObject;
import jaltenix.core.security.shiro.FlexShiroIntegration;
import jaltenix.core.security.shiro.subject.FlexShiroSubjectUtils;
import jaltenix.core.ws.rest.pojo.RestErrorResponse;
import jaltenix.ff.common.core.context.FlexContext;
import jaltenix.ff.common.core.context.NamedContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.userprofile.FlexUserProfile;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexDateTimeUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class FlexRESTAPI {

	// ********************
	// *** CONSTANTS ***
	// ********************

	private static final String CLZ_NAM = FlexRESTAPI.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	// ***********************
	// *** INSTANCE VARIABLES ***
	// ***********************

	@Context
	protected HttpServletRequest mHttpRequest;

	// *********************
	// *** ACCESSORS ***
	// *********************

	protected FlexUserProfile getUserProfile() {
		return FlexContext.singleton().getUserProfile();
	}

	/**
	 * Must run before any resource code, because subclasses read the profile it fills (name,
	 * internal id, names, roles); a fresh random callContextId tags each call in the shared
	 * context.
	 */
	protected void setup() {
		String methodName = "setup";
		LOG.logFinestEntering(methodName);
		NamedContext flexContext = FlexContext.singleton().getFlexFoundationContext();
		flexContext.putString("callContextId", UUID.randomUUID().toString());

		String userName = getUserName();
		if (FlexCommonUtils.isNotEmpty(userName)) {
			FlexUserProfile userProfile = FlexContext.singleton().getUserProfile();
			// If the cache has no details for this name, only the user name is set, and the
			// profile's internal id and names stay as they were.
			FlxUserDataObject user = UserDetailsCache.singleton().getUserDetails(userName);
			if (user != null) {
				userProfile.setUserInternalId(user.getUserId());
				userProfile.setFirstName(user.getFirstName());
				userProfile.setLastName(user.getLastName());
				userProfile.setEmail(user.getEmail());
			}
			userProfile.setUserName(userName);

			// optional to impersonate internal user
			if ("flex_internal_user".equalsIgnoreCase(userName)
					&& mHttpRequest.getHeader("CONTEXT_USER_NAME") != null) {
				// Only the internal account may act as another user: the profile name becomes the
				// header value, while the last-login update and group sync below still use the
				// authenticated name.
				userProfile.setUserName(mHttpRequest.getHeader("CONTEXT_USER_NAME"));
			}

			// The last-login update and the external group sync run only while the login cache
			// reports this user as not yet updated, so repeat calls skip both.
			if (!UserLastLoginCache.singleton().isUpdatedUserLastLogin(userName)) {
				FlexCoreSecurityServicesAPIExecutor.singleton().updateLastLoginTime(userName);
				Collection<String> extGroups = new FlexShiroIntegration().getUserExternalFlexGroups();
				FlexCoreSecurityServicesAPIExecutor.singleton().syncExtGroups(userName, extGroups);
			}

			// We need the roles here, so all resources get them
			if (userProfile.getRoles() == null) {
				// Roles are loaded only while the profile has none and are wrapped read-only, so
				// resources cannot change the collection.
				userProfile.setRoles(Collections.unmodifiableCollection(new FlexShiroIntegration().getUserExternalAndInternalFlexGroups()) );
			}

			LOG.logFiner(methodName, "UserProfile is {0}", new Object[]{userProfile});
		}
		LOG.logFinestExiting(methodName);
	}

	/**
	 * A malformed string becomes a handled error response instead of an exception escaping to the
	 * caller.
	 */
	protected Response redirectTo(String pUri) {
		try {
			return redirectTo(new URI(pUri));
		} catch (URISyntaxException pE) {
			return handleException(pE, "redirectTo - " + pUri);
		}
	}

	protected Response redirectTo(URI pUri) {
		String methodName = "redirectTo";
		LOG.logFinestEntering(methodName, pUri);

		String reqForwardedProto = mHttpRequest.getHeader("x-forwarded-proto");
		String reqScheme = mHttpRequest.getScheme();

		Response response;
		// Behind a proxy the header carries the client's scheme: with request scheme http and
		// header https, only the scheme of the target changes from http to https. If either value
		// is missing or both match, the URI is used as given.
		if (reqForwardedProto != null && reqScheme != null && !reqForwardedProto.equalsIgnoreCase(reqScheme)) {
			// change the scheme of the response to match the x-forwarded-proto header
			URI redirectUri = UriBuilder.fromUri(pUri).scheme(reqForwardedProto).build();
			LOG.logFiner(methodName, "Changing response scheme according to x-forwarded-proto header. Redirecting to {0}", new Object[]{redirectUri.toString()});
			// seeOther builds a 303 response whose Location is the given URI.
			response = Response.seeOther(redirectUri).build();
		} else {
			LOG.logFiner(methodName, "Redirecting to {0}", new Object[]{pUri.toString()});
			response = Response.seeOther(pUri).build();
		}
		LOG.logFinestExiting(methodName, response);
		return response;
	}

	/**
	 * The first matching branch in the chain wins, so the order sets the status. The plain message
	 * and attribute name of a FlexAPIException are copied before the chain, whichever branch then
	 * handles it.
	 */
	protected Response handleException(Throwable pException, String pMethodName) {
		RestErrorResponse errorResponse = new RestErrorResponse(pException.getMessage());

		LOG.logSevere(pMethodName, errorResponse.getErrorMessage(), pException);

		Response response = null;

		if (FlexAPIException.class.isInstance(pException)) {
			FlexAPIException apiExc = (FlexAPIException)pException;
			errorResponse.setErrorMessage(apiExc.getPlainMessage());
			errorResponse.setErrorAttributeName(apiExc.getErrorAttributeName());
		}
		if (FlexSecurityViolationException.class.isInstance(pException)) {
			errorResponse.setErrorCode(((FlexSecurityViolationException) pException).getCode());
			response = Response.status(Response.Status.FORBIDDEN).entity(errorResponse).type(MediaType.APPLICATION_JSON).build();
		} else if (FlexRowNotFoundException.class.isInstance(pException)) {
			// This branch never returns: throwNotFound throws a NotFoundException carrying a 404,
			// and it leaves both this method and the caller's catch block.
			throwNotFound(errorResponse);
		} else if (WebApplicationException.class.isInstance(pException)) {
			WebApplicationException waException = (WebApplicationException) pException;
			// The exception already holds its response, such as the 401 from the cache guard, so
			// that response is returned as is and the error entity built above is dropped.
			response = waException.getResponse();
		} else if (FlexCheckedException.class.isInstance(pException)) {
			errorResponse.setErrorCode(((FlexCheckedException) pException).getCode());
			errorResponse.setErrorMessage(((FlexCheckedException) pException).getPlainMessage());
			response = Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).type(MediaType.APPLICATION_JSON).build();
		} else if (IllegalArgumentException.class.isInstance(pException)) {
			response = Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).type(MediaType.APPLICATION_JSON).build();
		} else if (FlexAPIException.class.isInstance(pException)) {
			errorResponse.setErrorCode(((FlexAPIException) pException).getCode());
			response = Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).type(MediaType.APPLICATION_JSON).build();
		} else {
			// Any other throwable becomes a 500 whose message names the method, for example
			// "Unexpected error in save: boom".
			errorResponse.setErrorMessage("Unexpected error in " + pMethodName + ": " + pException.getMessage());
			LOG.logSevere(pMethodName, errorResponse.getErrorMessage(), pException);
			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorResponse).type(MediaType.APPLICATION_JSON).build();
		}
		LOG.logWarning(pMethodName, "Error: {0}", new Object[]{response});
		return response;
	}

	protected void cleanup() {
		String methodName = "cleanup";
		LOG.logFinestEntering(methodName);

		try {
			// invalidate the session unless it should be kept
			Boolean keepSession = shouldKeepSession();
			if (!keepSession) {
				// this will clear the user's Shiro session
				restAPILogout();

				if (mHttpRequest != null) {
					HttpSession session = mHttpRequest.getSession(false);
  					if (session != null) {
						LOG.logFinest(methodName, "Invalidating HTTP session.");
						session.invalidate();
					}
					else {
						LOG.logFinest(methodName, "No HTTP Session present.");
					}
				}
				else {
					LOG.logFinest(methodName, "No HTTP Request present.");
				}
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so the context removal below still runs and the
			// response that was built is not replaced.
			LOG.logSevere(methodName, "Exception occurred while cleaning up the session.", e);
		}
		LOG.logFinestExiting(methodName);

		// clear the context of the current thread
		FlexContext.singleton().removeRootContext();
	}

	/**
	 * Any value of x-keep-session counts, even an empty one, and so does a session id that came
	 * from a cookie.
	 */
	private Boolean shouldKeepSession() {
		String keepSession = mHttpRequest.getHeader("x-keep-session");
		if (keepSession != null) {
			return true;
		}
		if (mHttpRequest.isRequestedSessionIdFromCookie()) {
			return true;
		}
		return false;
	}

	/**
	 * The pattern takes a date, a literal T, a time to the second and an offset such as +02:00 or
	 * Z; the JVM's default time zone is passed to the parser.
	 */
	public Date convertStringToDate(String pDateAsString) throws FlexCheckedException {
		String methodName = "convertStringToDate";
		LOG.logFinestEntering(methodName, pDateAsString);

		String dateFormat = "yyyy-MM-dd'T'HH:mm:ssXXX";
		Date date = FlexDateTimeUtils.stringToDate(pDateAsString, dateFormat, TimeZone.getDefault());

		LOG.logFinestExiting(methodName, date);
		return date;
	}

	/**
	 * Unlike cleanup, this logs out and drops any existing session whatever the headers say;
	 * getSession(false) avoids creating a session only to destroy it.
	 */
	protected void clearSessionAndLogout() {
		String methodName = "clearSessionAndLogout";
		Subject subject = SecurityUtils.getSubject();
		LOG.logInfo(methodName, "Invalid login detected {0}, perform logout.", new Object[]{subject});
		subject.logout();
		HttpSession session = mHttpRequest.getSession(false);
		if (session != null) {
			LOG.logInfo(methodName, "Invalidating HTTP session.");
			session.invalidate();
		}
	}

	/**
	 * Always throws. An empty message gets a default built from the request path, such as "/v1/x/5
	 * not found."; only the message string, not the whole error object, becomes the 404 body.
	 */
	public void throwNotFound(RestErrorResponse pErrorResponse) throws NotFoundException {
		if (FlexCommonUtils.isEmpty(pErrorResponse.getErrorMessage())) {
			pErrorResponse.setErrorMessage(mHttpRequest.getRequestURI() + " not found.");
		}
		throw new NotFoundException(Response.status(Response.Status.NOT_FOUND).entity(pErrorResponse.getErrorMessage())
				.type(MediaType.APPLICATION_JSON)
				.build()
		);
	}

	/**
	 * Builds a message such as "Job not found: 42" and delegates; a null id prints as "null".
	 */
	public void throwNotFound(String pObjectType, Long pId) throws NotFoundException {
		RestErrorResponse errorResponse = new RestErrorResponse(pObjectType + " not found: " + pId);
		throwNotFound(errorResponse);
	}

	public void throwNotFound(String pObjectType, String pName) throws NotFoundException {
		RestErrorResponse errorResponse = new RestErrorResponse(pObjectType + " not found: " + pName);
		throwNotFound(errorResponse);
	}

	protected String getUserName() {
		return FlexShiroSubjectUtils.getLowerCaseUserName();
	}

	/**
	 * Sets up the session, invokes the function, and handles any errors that may occur.
	 */
	protected Response setupAndInvokeWithErrorHandling(Supplier<Response> responseGenerator, String methodName) {
		// Because cleanup sits in finally, it runs even when handleException itself throws for a
		// missing row, so the thread context is cleared on every path.
		Response response = null;
		try {
			// set up session
			setup();
			// invoke the function
			response = responseGenerator.get();
		} catch (Exception e) {
			// at this point the response is NOK
			response = handleException(e, methodName);
		} finally {
			// close session
			cleanup();
		}
		return response;
	}

	/**
	 * Ends only the current Shiro subject's login; invalidating the HTTP session is left to the
	 * caller, as cleanup does.
	 */
	public void restAPILogout() {
		String methodName = "logout";
		LOG.logFinestEntering(methodName);

		SecurityUtils.getSubject().logout();

		LOG.logFinestExiting(methodName);
	}
}
