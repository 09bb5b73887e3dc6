package jaltenix.core.security.shiro.token;

import org.apache.shiro.authc.HostAuthenticationToken;

/**
 * Login by API token: the user name and the stored hash of the token.
 */
public class FlexAPIToken implements HostAuthenticationToken {
	private static final long serialVersionUID = 1L;

	private final String mUserName;
	/**
	 * Kept as given, so the credentials are the hash itself and no hashing happens here.
	 */
	private final String mTokenHash;
	private final String mHost;

	public FlexAPIToken(String pUserName, String pTokenHash, String pHost) {
		mUserName = pUserName;
		mTokenHash = pTokenHash;
		mHost = pHost;
	}

	@Override
	public Object getPrincipal() {
		return mUserName;
	}

	@Override
	public Object getCredentials() {
		return mTokenHash;
	}

	@Override
	public String getHost() {
		return mHost;
	}
}
