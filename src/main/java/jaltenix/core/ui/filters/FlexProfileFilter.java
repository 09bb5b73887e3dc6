package jaltenix.core.ui.filters;

import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.security.pojo.FlxUserDataObject;
import jaltenix.core.security.shiro.subject.FlexShiroSubjectUtils;
import jaltenix.ff.common.core.context.FlexContext;
import jaltenix.ff.common.core.context.NamedContext;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.userprofile.FlexUserProfile;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FlexProfileFilter
	implements Filter
{

	/** holds the fully qualified name of this class */
	private static final String CLZ_NAM = FlexProfileFilter.class.getName();

	/** Logger instance to use for loggins statements. */
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	private FilterConfig _filterConfig = null;

	/**
	 * Called by the web container to indicate to a filter that it is being placed into service.
	 * The servlet container calls the init method exactly once after instantiating the filter.
	 * The init method must complete successfully before the filter is asked to do any filtering work.
	 * <br>
	 * The web container cannot place the filter into service if the init method either throws a ServletException or does not return within a time period defined by the web container.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		_filterConfig = filterConfig;
	}

	/**
	 * Called by the web container to indicate to a filter that it is being taken out of service.
	 * This method is only called once all threads within the filter's doFilter method have exited or after a timeout period has passed.
	 * After the web container calls this method, it will not call the doFilter method again on this instance of the filter. <br>
	 * <br>
	 * This method gives the filter an opportunity to clean up any resources that are being held (for example, memory, file handles, threads) and make sure that any persistent state is synchronized with the filter's current state in memory.
	 */
	@Override
	public void destroy()
	{
		_filterConfig = null;
	}

	/**
	 * The doFilter method of the Filter is called by the container each time a request/response pair is passed through the chain due to a client request for a resource at the end of the chain.
	 * The FilterChain passed in to this method allows the Filter to pass on the request and response to the next entity in the chain. <br>
	 * <br>
	 * A typical implementation of this method would follow the following pattern: <br>
	 * 1. Examine the request <br>
	 * 2. Optionally wrap the request object with a custom implementation to filter content or headers for input filtering <br>
	 * 3. Optionally wrap the response object with a custom implementation to filter content or headers for output filtering <br>
	 * 4. a) Either invoke the next entity in the chain using the FilterChain object (chain.doFilter()), <br>
	 * 4. b) or not pass on the request/response pair to the next entity in the filter chain to block the request processing <br>
	 * 5. Directly set headers on the response after invocation of the next entity in the filter chain. <br>
	 */
	@Override
	public void doFilter(ServletRequest request,
	                     ServletResponse response,
	                     FilterChain chain)
	    throws IOException,
	        ServletException
	{
		final String methodName = "doFilter";
		LOG.logFinerEntering(methodName);

		final HttpServletRequest httpRequest = (HttpServletRequest)request;
		final String uri = httpRequest.getRequestURI();

		// Login calls get no profile or context set-up, because they have no authenticated session
		// yet.
		if (uri.matches(".*rest/v[0-9]/login.*")) {
			LOG.logInfo(methodName, "Login {0} is being accessed.", new Object[]{uri});
		}
		else {
			final NamedContext flexContext = FlexContext.singleton().getFlexFoundationContext();

			// Passing false stops this filter from creating a session, so requests without a
			// session get no profile or context values.
			final HttpSession httpSession = httpRequest.getSession(false);

			if (httpSession != null) {

				FlexUserProfile userProfile = (FlexUserProfile)httpSession.getAttribute("userProfile");

				// The profile is built once per session and cached as a session attribute. If the
				// user is not in UserDetailsCache, only the user name is set on it.
				if (userProfile == null) {
					final String userName = FlexShiroSubjectUtils.getLowerCaseUserName();
					userProfile = new FlexUserProfile();
					userProfile.setUserName(userName);
					final FlxUserDataObject user = UserDetailsCache.singleton().getUserDetails(userName);
					if (user != null) {
						userProfile.setUserInternalId(user.getUserId());
						userProfile.setFirstName(user.getFirstName());
						userProfile.setLastName(user.getLastName());
						userProfile.setEmail(user.getEmail());
					}
					httpSession.setAttribute("userProfile", userProfile);
					LOG.logInfo(methodName, "Setting User Profile {0} for session {1}", new Object[]{userProfile, httpSession.getId()});
				}

				String internalSessionId = (String)httpSession.getAttribute("internalSessionId");
				// This gives each session a stable internal id, made the first time a request for
				// it is seen.
				if (internalSessionId == null) {
					internalSessionId = UUID.randomUUID().toString();
					httpSession.setAttribute("internalSessionId", internalSessionId);
				}

				// Each request gets a fresh callContextId, while internalSessionId stays the same
				// across the session.
				flexContext.putString("callContextId", UUID.randomUUID().toString());
				flexContext.putString("internalSessionId", internalSessionId);
				flexContext.putObject("userProfile", userProfile);

				LOG.logFine(methodName, "{0} Page is being accessed by {1}", new Object[]{uri, userProfile});
			}
		}
		try {
			chain.doFilter(request, response);
			LOG.logFinerExiting(methodName);
		}
		finally {
			// The context is cleared even when the chain throws, so values from one request do not
			// carry over to the next request on the same thread. This also runs for login
			// requests, which never set the context.
			FlexContext.singleton().removeRootContext();
		}
	}
}
