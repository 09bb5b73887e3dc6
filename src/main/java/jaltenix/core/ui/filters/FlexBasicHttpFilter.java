package jaltenix.core.ui.filters;

import jaltenix.core.security.api.internal.FlexCoreSecurityServicesAPIExecutor;
import jaltenix.core.security.jdbc.generated.queries.user.FlxUserByUserTokenQueryResultRow;
import jaltenix.core.security.shiro.token.FlexAPIToken;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;

/**
 * @see BasicHttpAuthenticationFilter.
 * Finds and username and password from HTTP header and uses it for login.
 *
 */
public class FlexBasicHttpFilter
    extends BasicHttpAuthenticationFilter
{ //NOPMD FlexBasicHttpFilter is a longer name, which is OK.


    private static final String CLZ_NAM = FlexBasicHttpFilter.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    /**
     * Returns true if this is an attempt to login, either through login or service URL.
     * @see BasicHttpAuthenticationFilter#isLoginAttempt(ServletRequest, ServletResponse)
     */
    @Override
    protected boolean isLoginAttempt(final ServletRequest request,
                                     final ServletResponse response)//NOPMD This is an overriden method
    {//NOPMD

        // A websocket call that carries its credentials in the query string or has no cookies
        // counts as a login attempt even without an Authorization header. Without this, the base
        // class would reject it as having no credentials.
        if (FlexFilterUtils.isWebsocketBasicRequest(request)) {
            return true;
        }

        return super.isLoginAttempt(request, response);
    }

    /**
     * Only perform login attempt and skip if the call is from the UI.
     *
     * @see AuthenticatingFilter#isEnabled(ServletRequest, ServletResponse, String, Object)
     */
    @Override
    public boolean isEnabled(final ServletRequest request,
                             final ServletResponse response,
                             final String path,
                             final Object mappedValue)
    {
        // Calls from the next UI ride on the existing session, so this filter stays off for them
        // and basic auth is never asked for.
        final boolean fromRestClient = !FlexFilterUtils.isCalledFromNextUI(request);

        // Plain websocket requests with cookies are skipped, since their session already
        // authenticates them; only websocket requests that count as basic requests go through this
        // filter.
        return fromRestClient &&
        		(!FlexFilterUtils.isWebsocketRequest(request)
        		|| FlexFilterUtils.isWebsocketBasicRequest(request))
        	;
    }

  /**
    * Returns a UsernamePasswordToken for login.
    *
    * @see BasicHttpAuthenticationFilter#createToken(ServletRequest, ServletResponse)
    */
    @Override
    protected AuthenticationToken createToken(final ServletRequest request,
                                              final ServletResponse response)//NOPMD
    {//NOPMD

    	// Websocket basic requests may send credentials as a query parameter, because a browser
    	// websocket cannot set an Authorization header. All other requests use the header parsing
    	// of the base class.
    	if (!FlexFilterUtils.isWebsocketBasicRequest(request)) {
    		return super.createToken(request, response);
    	}
    	else {
    		final String[] userPass = getUserPasswordFromWebsocketAuthParam(request);
    		if (userPass == null) {
    			// With no usable query parameter, this falls back to the header, which for a
    			// websocket call is most likely absent.
    			return super.createToken(request, response);
    		}
    		else {
    			// This goes through the String overload, so API token detection in
    			// createToken(String, String, boolean, String) still applies.
    			return super.createToken(userPass[0],
    	                userPass[1],
    	                request,
    	                response);
    		}
    	}
    }

    /**
     * Expects a query string of exactly one name=value pair whose value is Base64 of
     * "user:password". For example "auth=dTpw" decodes to "u:p", giving {"u", "p"}. Returns null
     * when the value is missing, is not Base64 or has no colon.
     */
    private String[] getUserPasswordFromWebsocketAuthParam(final ServletRequest pRequest) {
    	final String methodName = "getUserPasswordFromWebsocketAuthParam";

    	final HttpServletRequest httpRequest = (HttpServletRequest) pRequest;
    	final String qString = httpRequest.getQueryString();

    	if (FlexCommonUtils.isEmpty(qString)) {
    		LOG.logWarning(methodName, "Invalid empty query string while trying to parse websocket auth param");
    		return null;
    	}
    	// Any second '=' inside the value or any extra query parameter splits into more than two
    	// parts, and those are rejected. Trailing '=' padding only adds empty parts, which split
    	// drops, so padded Base64 values pass.
    	final String[] paramParts = qString.split("=");

    	if (paramParts.length != 2) {
    		LOG.logWarning(methodName, "Invalid websocket auth param.");
    		return null;
    	}

    	final String token = paramParts[1];

    	// The basic Base64 decoder throws IllegalArgumentException on malformed input; such a
    	// value is rejected like those above.
    	final byte[] decoded;
    	try {
    		decoded = Base64.getDecoder().decode(token);
    	} catch (IllegalArgumentException e) {
    		LOG.logWarning(methodName, "Invalid websocket auth param.");
    		return null;
    	}
    	final String decodedStr = new String(decoded, StandardCharsets.UTF_8);

    	if (!decodedStr.contains(":")) {
    		LOG.logWarning(methodName, "Invalid websocket auth param.");
    		return null;
    	}

    	// Split at the first colon only, so the password may be empty or contain colons
    	return decodedStr.split(":", 2);
	}

	/**
     * Returns an AuthenticationToken for login.  If the given parameters are of an API, the API login token is returned instead.
     *
     * @param pUsername the username
     * @param pPassword the password
     * @param pRememberMe if it is a remember-me request
     * @param pHost local host address
     * @return token.
     * @see AuthenticatingFilter#createToken(String, String, boolean, String)
     */
    @Override
    protected AuthenticationToken createToken(final String pUsername,
                                              final String pPassword,
                                              final boolean pRememberMe,
                                              final String pHost)//NOPMD
    {//NOPMD
        final String methodName = "createToken";
        LOG.logFinerEntering(methodName);

        // Every username and password pair is first checked against API tokens, and a regular
        // login token is the fallback.
        final AuthenticationToken token = createAPIToken(pUsername,
                                                         pPassword,
                                                         pRememberMe,
                                                         pHost);

        LOG.logFinerExiting(methodName, token);
        return token;
    }

    /**
     * If the given username and password are a valid API token, create and return the API token. Otherwise, default to regular token.
     *
     * @param pUsername the user name
     * @param pPassword the password
     * @param pRememberMe if it is remember-me request
     * @param pHost local host address
     * @return token.
     */
    private AuthenticationToken createAPIToken(final String pUsername,
                                               final String pPassword,
                                               final boolean pRememberMe,
                                               final String pHost)//NOPMD
    {//NOPMD

        final String methodName = "createAPIToken";
        LOG.logFinerEntering(methodName);

        String usernameValue = pUsername;
        String tokenValue = pPassword;

        // When credentials are provided in the form {token}, the
        // username is set to {token} and password is empty
        if (FlexCommonUtils.isEmpty(tokenValue)) {
            tokenValue = usernameValue;
            usernameValue = null;
        }

        // Check to see if user/token are an API token. If so, return the API token.
        // Otherwise, default to basic token.
        final FlxUserByUserTokenQueryResultRow userRow = FlexCoreSecurityServicesAPIExecutor.singleton().getUserDetailByToken(usernameValue,
                                                                                                           tokenValue);

        final AuthenticationToken token;
        if (userRow == null) {
            // This uses the original username and password, not the swapped values, so normal
            // logins are unaffected by the swap above.
            token = super.createToken(pUsername, pPassword, pRememberMe, pHost);
        }
        else {
            final String userName = userRow.getUserName();
            final String tokenHash = userRow.getTokenHash();

            // An API token login carries the stored token hash as its credential, not the token
            // text the client sent.
            token = new FlexAPIToken(userName,
                                     tokenHash,
                                     pHost);
        }
        LOG.logFinerExiting(methodName, token);
        return token;
    }
}
