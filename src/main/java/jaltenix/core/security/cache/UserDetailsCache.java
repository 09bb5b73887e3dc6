/*
 * Keeps FlxUserDataObject snapshots keyed by lower-case user name, loading a row through
 * UserAPI.findUserRow on a miss; code that changes a user row must clear the entry by name or id
 * so the next read reloads it.
 */
package jaltenix.core.security.cache;

import jaltenix.core.security.api.UserAPI;
import jaltenix.core.security.pojo.FlxUserDataObject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * User rows by lower-case user name, loaded on a miss.
 */
public final class UserDetailsCache {
	private static final UserDetailsCache INSTANCE = new UserDetailsCache();

	private final Map<String, FlxUserDataObject> mUsers = new ConcurrentHashMap<>();

	private UserDetailsCache() {
	}

	public static UserDetailsCache singleton() {
		return INSTANCE;
	}

	/**
	 * The user's details, or null (not cached) when there is no such user.
	 */
	public FlxUserDataObject getUserDetails(String pUserName) {
		if (pUserName == null) {
			return null;
		}
		String key = pUserName.toLowerCase(Locale.ROOT);
		FlxUserDataObject user = mUsers.get(key);
		if (user == null) {
			Map<String, Object> row = UserAPI.findUserRow(key);
			// An unknown user is not cached, so every lookup of that name queries again; two
			// concurrent misses may each load, the later put replacing the earlier.
			if (row != null) {
				user = new FlxUserDataObject(row);
				mUsers.put(key, user);
			}
		}
		return user;
	}

	public void clear(Long pUserId) {
		// Scans every entry, since the map is keyed by name.
		mUsers.values().removeIf(user -> user.getUserId().equals(pUserId));
	}

	public void clear(String pUserName) {
		mUsers.remove(pUserName.toLowerCase(Locale.ROOT));
	}
}
