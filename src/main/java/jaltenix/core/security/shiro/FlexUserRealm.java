package jaltenix.core.security.shiro;

import jaltenix.core.dataaccess.FlexDatabase;
import jaltenix.core.security.api.UserAPI;
import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.security.exceptions.FlexUserLockedException;
import jaltenix.core.security.pojo.UserAccountStatus;
import jaltenix.core.security.shiro.token.FlexAPIToken;

import java.util.Map;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.realm.AuthenticatingRealm;

/**
 * Shiro realm over the users table. A password is checked against the stored Shiro hash, a wrong
 * one adding a failed attempt, a right one clearing them and an expired one refused; an API token
 * passes when its hash is a token of that user. A locked user throws FlexUserLockedException and
 * an inactive one is refused.
 */
public class FlexUserRealm extends AuthenticatingRealm {

	public FlexUserRealm() {
		super(new PasswordMatcher());
		// Accepts every token class, so both API tokens and username-password tokens reach this
		// realm.
		setAuthenticationTokenClass(AuthenticationToken.class);
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken pToken) {
		// The principal must be a String. A null result tells Shiro there is no such account.
		Map<String, Object> user = UserAPI.findUserRow((String) pToken.getPrincipal());
		if (user == null) {
			return null;
		}
		// The lock is checked before the credential. A locked account is refused even with the
		// right password, and its count no longer grows.
		if (new UserAccountStatus((Integer) user.get("login_failed_attempts")).isLocked()) {
			throw new FlexUserLockedException("User " + user.get("user_name") + " is locked");
		}
		// Only an explicit FALSE refuses; a null is_active passes.
		if (Boolean.FALSE.equals(user.get("is_active"))) {
			throw new DisabledAccountException("User " + user.get("user_name") + " is inactive");
		}
		if (pToken instanceof FlexAPIToken) {
			// The token's credentials are compared as given with token_hash, so the token must
			// already carry the hash.
			if (FlexDatabase.queryOne("SELECT user_id FROM flx_user_token WHERE user_id = ? AND token_hash = ?",
					user.get("user_id"), pToken.getCredentials()) == null) {
				throw new IncorrectCredentialsException("Not an API token of " + user.get("user_name"));
			}
			return new SimpleAuthenticationInfo(user.get("user_name"), pToken.getCredentials(), getName());
		}
		return new SimpleAuthenticationInfo(user.get("user_name"), user.get("password_hash"), getName());
	}

	@Override
	protected void assertCredentialsMatch(AuthenticationToken pToken, AuthenticationInfo pInfo) {
		if (pToken instanceof FlexAPIToken) {
			// the token hash was matched against the user's tokens when the info was read
			return;
		}
		// The name is the one stored in the row, which failure counting and the reset query use.
		String userName = (String) pInfo.getPrincipals().getPrimaryPrincipal();
		try {
			super.assertCredentialsMatch(pToken, pInfo);
		} catch (AuthenticationException e) {
			// The failure is counted first, then the same exception is rethrown.
			new UserAPI().increaseFailAttemptsAndReturnTotalFailedAttempts(userName);
			throw e;
		}
		// The "> 0" condition makes the update change a row only when there were failures, so the
		// cache is cleared only when the count changed.
		if (FlexDatabase.update("UPDATE flx_user SET login_failed_attempts = 0 WHERE user_name = ? AND login_failed_attempts > 0",
				userName) > 0) {
			UserDetailsCache.singleton().clear(userName);
		}
		// Expiry is checked only after the password matched. A wrong password on an expired
		// account therefore counts as a failure.
		if (new UserAPI().isUserPasswordExpired(userName)) {
			throw new ExpiredCredentialsException("The password of " + userName + " has expired");
		}
	}
}
