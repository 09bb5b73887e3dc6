package jaltenix.core.security.jdbc.generated.queries.user;

/**
 * A user and the hash of an API token of theirs.
 */
public class FlxUserByUserTokenQueryResultRow {
	private final String mUserName;
	private final String mTokenHash;

	/**
	 * getUserDetailByToken builds this with the stored SHA-256 hash, not the token itself.
	 */
	public FlxUserByUserTokenQueryResultRow(String pUserName, String pTokenHash) {
		mUserName = pUserName;
		mTokenHash = pTokenHash;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getTokenHash() {
		return mTokenHash;
	}
}
