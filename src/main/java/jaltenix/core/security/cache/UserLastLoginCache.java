/*
 * Set of user names marked by updateLastLoginTime. Names are stored exactly as passed, not
 * lowered, so the same name in another case is not found.
 */
package jaltenix.core.security.cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the users whose last login time was recorded.
 */
public final class UserLastLoginCache {
	private static final UserLastLoginCache INSTANCE = new UserLastLoginCache();

	/**
	 * Each single call on the synchronized set is atomic.
	 */
	private final Set<String> mUserNames = Collections.synchronizedSet(new HashSet<>());

	private UserLastLoginCache() {
	}

	public static UserLastLoginCache singleton() {
		return INSTANCE;
	}

	public boolean isUpdatedUserLastLogin(String pUserName) {
		return mUserNames.contains(pUserName);
	}

	public void markUpdatedUserLastLogin(String pUserName) {
		mUserNames.add(pUserName);
	}

	public void clear(String pUserName) {
		mUserNames.remove(pUserName);
	}
}
