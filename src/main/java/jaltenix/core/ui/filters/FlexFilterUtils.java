/*
 * Request-classification helpers used by the filters in this package, each casting the
 * ServletRequest to HttpServletRequest and inspecting only headers, URI, query string or cookies.
 */
package jaltenix.core.ui.filters;

import jaltenix.core.services.settings.FlexSettingsProviderFactory;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

class FlexFilterUtils {

	private FlexFilterUtils() {}

	static boolean isCalledFromNextUI(final ServletRequest request) {
		final HttpServletRequest httpRequest = (HttpServletRequest) request;
		final String referer = httpRequest.getHeader("Referer");
        final String uiContext ="/" + FlexSettingsProviderFactory.getInstance().getApplicationContextRoot() + "/next";
        return httpRequest.getHeader("x-keep-session") != null ||
        		(referer != null && referer.contains(uiContext));
	}

	static boolean isWebsocketBasicRequest(final ServletRequest request) {
		final HttpServletRequest httpRequest = (HttpServletRequest) request;

		final String rURI = httpRequest.getRequestURI();
		if (!rURI.contains("websocket")) {
			return false;
		}

		final String queryStr = httpRequest.getQueryString();
		final Cookie[] cookies = httpRequest.getCookies();

		// A websocket URI qualifies when it carries no cookies at all, or when its query string
		// contains "auth" anywhere.
		return cookies == null || (queryStr != null && queryStr.contains("auth"));
	}

	static boolean isWebsocketRequest(ServletRequest request) {
		final HttpServletRequest httpRequest = (HttpServletRequest) request;

		final String rURI = httpRequest.getRequestURI();

		return rURI.contains("websocket");
	}

}
