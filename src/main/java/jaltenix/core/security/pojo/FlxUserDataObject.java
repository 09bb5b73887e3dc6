/*
 * Copies the columns of one flx_user row, keyed by the lower-case labels FlexDatabase.query
 * produces, into fixed fields; later changes to the row are not seen until a new object is built.
 */
package jaltenix.core.security.pojo;

import java.util.Map;

/**
 * A user row as the REST layer and filters read it.
 */
public class FlxUserDataObject {
	private final Long mUserId;
	private final String mUserName;
	private final String mFirstName;
	private final String mLastName;
	private final String mEmail;
	private final Boolean mIsActive;
	private final int mLoginFailedAttempts;

	/**
	 * Built from a row of flx_user.
	 */
	public FlxUserDataObject(Map<String, Object> pRow) {
		mUserId = (Long) pRow.get("user_id");
		mUserName = (String) pRow.get("user_name");
		mFirstName = (String) pRow.get("first_name");
		mLastName = (String) pRow.get("last_name");
		mEmail = (String) pRow.get("email");
		mIsActive = (Boolean) pRow.get("is_active");
		// Unboxing to int throws NullPointerException when the column is null, and each cast
		// throws ClassCastException if the driver returns another type.
		mLoginFailedAttempts = (Integer) pRow.get("login_failed_attempts");
	}

	public Long getUserId() {
		return mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public Boolean getIsActive() {
		return mIsActive;
	}

	public int getLoginFailedAttempts() {
		return mLoginFailedAttempts;
	}
}
