package jaltenix.core.ui.filters;

import jaltenix.core.services.settings.FlexSettingsProviderFactory;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter to set no cache headers on the index page of the next UI.
 *
 */
public class NoCacheFilter
	implements Filter
{

	/** holds the fully qualified name of this class */
	private static final String CLZ_NAM = NoCacheFilter.class.getName();

	/** Logger instance to use for loggins statements. */
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	/**
	 * Called by the web container to indicate to a filter that it is being placed into service.
	 * The servlet container calls the init method exactly once after instantiating the filter.
	 * The init method must complete successfully before the filter is asked to do any filtering work.
	 * <br>
	 * The web container cannot place the filter into service if the init method either throws a ServletException or does not return within a time period defined by the web container.
	 */
	@Override
	public void init(final FilterConfig pFilterConfig) throws ServletException {
		//not used
	}

	/**
	 * Called by the web container to indicate to a filter that it is being taken out of service.
	 * This method is only called once all threads within the filter's doFilter method have exited or after a timeout period has passed.
	 * After the web container calls this method, it will not call the doFilter method again on this instance of the filter. <br>
	 * <br>
	 * This method gives the filter an opportunity to clean up any resources that are being held (for example, memory, file handles, threads) and make sure that any persistent state is synchronized with the filter's current state in memory.
	 */
	@Override
	public void destroy() {
		//not used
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
	                     final FilterChain chain)
	    throws IOException,
	        ServletException
        {
        	final HttpServletRequest req = (HttpServletRequest)request;
        	final String location = req.getRequestURI();

        	final String uiContext ="/" + FlexSettingsProviderFactory.getInstance().getApplicationContextRoot() + "/next";

        	// Only the entry page of the next UI is marked no-cache, whether it is requested as
        	// "/<root>/next/index.html" or "/<root>/next/". This way a cached copy cannot point to
        	// stale assets, while the other assets stay cacheable. The match is exact, so a
        	// request with no trailing slash, such as "/<root>/next", is not covered.
        	if ((uiContext + "/index.html").equals(location) || (uiContext + "/").equals(location)) {
        		LOG.logFinest("doFilter", "Setting no cache on {0}", new Object[]{location});
        		final HttpServletResponse resp = (HttpServletResponse)response;
        		resp.setHeader("Expires","0");
        		resp.setHeader("Cache-Control","no-store, no-cache, must-revalidate");
        		resp.setHeader("Pragma","no-cache");
        	}

            // The headers are set before the chain runs, because once the response is committed,
            // headers can no longer be added.
            chain.doFilter(request, response);

        }
}
