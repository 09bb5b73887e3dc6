/*
 * Shiro user filter that decides which requests need an already known user and how unknown users
 * are answered. UI calls get a 401, websocket calls get a 401 when the request would be saved, and
 * other callers are redirected to the login URL carrying their original URI and query.
 */
package jaltenix.core.ui.filters;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.filter.authc.UserFilter;
import org.apache.shiro.web.util.WebUtils;

public class FlexShiroUserFilter
	extends UserFilter
{

	@Override
    public boolean isEnabled(final ServletRequest request,
                             final ServletResponse response,
                             final String path,
                             final Object mappedValue)
    {
		final HttpServletRequest httpRequest = (HttpServletRequest) request;
		// Enabled for init and oauth paths under a single-digit REST version, for UI calls, and
		// for any servlet path other than exactly "/rest". For example, a non-UI call to
		// "/app/rest/v1/items" with servlet path "/rest" is not enabled.
		return httpRequest.getRequestURI().matches(".*rest/v[0-9]/init.*") ||
				httpRequest.getRequestURI().matches(".*rest/v[0-9]/oauth.*") ||
				FlexFilterUtils.isCalledFromNextUI(request) ||
				!httpRequest.getServletPath().equals("/rest");
    }

    /**
     * Sends 401 to the UI; otherwise redirects to the loginUrl with the original request as redirect parameter.
     *
     */
    @Override
    protected void redirectToLogin(final ServletRequest req, final ServletResponse res) throws IOException {
    	final HttpServletRequest request = (HttpServletRequest)req;
    	if (FlexFilterUtils.isCalledFromNextUI(request)) {
    		((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
    	}
    	else {
	        String loginUrl = getLoginUrl();
	        // URI "/app/page" with query "a=1" gives "/app/page?a=1", which is then URL-encoded as
	        // "%2Fapp%2Fpage%3Fa%3D1" and appended after "?redirect=".
	        String redirect = String.format("%s%s",
	                                        request.getRequestURI(),
	                                        request.getQueryString() != null ? "?" + request.getQueryString() : "");
	        loginUrl  = loginUrl.concat("?redirect="+URLEncoder.encode(redirect, "UTF-8"));

	        WebUtils.issueRedirect(request, res, loginUrl);
    	}
    }

	/**
	 * If the UI is calling the REST API again when access is not authorized,
	 * we don't want to redirect right away.
	 */
	@Override
	protected void saveRequestAndRedirectToLogin(final ServletRequest pServletRequest,
	                                             final ServletResponse pServletResponse)
	    throws IOException
	{

		// Websocket requests are also answered with 401 here. The superclass path saves the
		// request and then calls the redirectToLogin override above.
		if (FlexFilterUtils.isCalledFromNextUI(pServletRequest) ||
        		FlexFilterUtils.isWebsocketRequest(pServletRequest)) {
			((HttpServletResponse) pServletResponse).sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		else {
			super.saveRequestAndRedirectToLogin(pServletRequest,
			                                    pServletResponse);
		}
	}
}
