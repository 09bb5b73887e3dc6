/*
 * Mutable bean of the user's name, internal id, first and last name, email and roles; FlexContext
 * creates an empty one on demand, with every field null until set.
 */
package jaltenix.ff.common.core.userprofile;

import java.io.Serializable;
import java.util.Collection;

/**
 * The signed-in user as the request sees it; kept in the HTTP session.
 */
public class FlexUserProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mUserName;
	/**
	 * Long rather than long, so a profile not yet filled reports null for the id.
	 */
	private Long mUserInternalId;
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	/**
	 * setRoles keeps the caller's collection itself, so later changes to it show through getRoles.
	 */
	private Collection<String> mRoles;

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String pUserName) {
		mUserName = pUserName;
	}

	public Long getUserInternalId() {
		return mUserInternalId;
	}

	public void setUserInternalId(Long pUserInternalId) {
		mUserInternalId = pUserInternalId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String pFirstName) {
		mFirstName = pFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String pLastName) {
		mLastName = pLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String pEmail) {
		mEmail = pEmail;
	}

	public Collection<String> getRoles() {
		return mRoles;
	}

	public void setRoles(Collection<String> pRoles) {
		mRoles = pRoles;
	}

	/**
	 * Prints every field, first and last name joined by a space; null fields print as null.
	 */
	@Override
	public String toString() {
		return "FlexUserProfile[userName=" + mUserName + ", id=" + mUserInternalId + ", name=" + mFirstName + " "
				+ mLastName + ", email=" + mEmail + ", roles=" + mRoles + "]";
	}
}
