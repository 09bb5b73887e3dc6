package jaltenix.core.credential.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory caches of credentials, credential stores and resolved credential values.
 */
public final class CredentialCache {
	/**
	 * The one instance shared by the whole process; the constructor is private so no second set of
	 * maps can exist.
	 */
	private static final CredentialCache INSTANCE = new CredentialCache();

	/** credential id to the id of the store that holds the credential */
	private final Map<Long, Long> mCredentialStoreIds = new ConcurrentHashMap<>();
	/** credential store id to the store */
	private final Map<Long, Object> mCredentialStores = new ConcurrentHashMap<>();
	/** credential id to its resolved value */
	private final Map<Long, Object> mCredentialValues = new ConcurrentHashMap<>();

	private CredentialCache() {
	}

	public static CredentialCache singleton() {
		return INSTANCE;
	}

	/**
	 * Drops the store link and the resolved value of one credential; the store itself stays
	 * cached.
	 */
	public void clearCredential(Long pCredentialId) {
		mCredentialStoreIds.remove(pCredentialId);
		mCredentialValues.remove(pCredentialId);
	}

	public void clearAllCredentials() {
		mCredentialStoreIds.clear();
	}

	public void clearCredentialStore(Long pCredentialStoreId) {
		mCredentialStores.remove(pCredentialStoreId);
	}

	/**
	 * Credentials whose store link points to the given store lose that link and their resolved
	 * value in the same pass. The store entry itself is left to clearCredentialStore.
	 */
	public void clearCredentialsForStore(Long pCredentialStoreId) {
		mCredentialStoreIds.entrySet().removeIf(entry -> {
			boolean inStore = entry.getValue().equals(pCredentialStoreId);
			if (inStore) {
				mCredentialValues.remove(entry.getKey());
			}
			return inStore;
		});
	}

	public void clearAllCredentialStores() {
		mCredentialStores.clear();
	}

	public void clearCredentialCacheValues() {
		mCredentialValues.clear();
	}

	/**
	 * Order does not matter here: each call empties a different map.
	 */
	public void clearAll() {
		clearAllCredentials();
		clearAllCredentialStores();
		clearCredentialCacheValues();
	}
}
