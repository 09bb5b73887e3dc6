/*
 * Carries the fields of a login request: username and password, remember-me, device fingerprint
 * and identification, an auth code, remember-device, a shared secret key and a send-backup-code
 * flag. Each field has a plain getter and setter with no validation or coupling between fields.
 */
package jaltenix.core.ws.rest.pojo;

import jaltenix.core.dataaccess.pojo.FlexDataObject;

public class LoginDataObject extends FlexDataObject 
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after the class changes.
	 */
	private static final long serialVersionUID = -2395065522376578169L;
	
	private String	mUsername 					= null;
	private String  mPassword 					= null;
	/**
	 * The Boolean flags are boxed and start as false, but their setters accept null, so their
	 * getters can return null.
	 */
	private Boolean mRememberMe 				= false;
	private String  mFingerprint 				= null;
	private String  mDeviceIdentification 		= null;
	private String  mAuthCode 					= null;
	private Boolean mRememberDevice 			= false;
	/**
	 * As with the password, this is kept as a plain String for as long as the object lives.
	 */
	private String  mSharedSecretKey 			= null;
	private Boolean mSendBackupCode 			= false;

	public LoginDataObject()
	{

	}
	
	public void setUsername(String pUsername)
	{
		mUsername	= pUsername;
	}
	
	public String getUsername()
	{
		return(mUsername);
	}
	
	public void setPassword(String pPassword)
	{
		mPassword	= pPassword;
	}
	
	public String getPassword()
	{
		return(mPassword);
	}
	
	public void setRememberMe(Boolean pRememberMe)
	{
		mRememberMe	= pRememberMe;
	}
	
	public Boolean getRememberMe()
	{
		return(mRememberMe);
	}
	
	public void setFingerprint(String pFingerprint) 
	{
		mFingerprint 	= pFingerprint;
	}

	public String getFingerprint() 
	{
		return(mFingerprint);
	}

	public void setDeviceIdentification(String pDeviceIdentification) 
	{
		mDeviceIdentification 	= pDeviceIdentification;
	}

	public String getDeviceIdentification() 
	{
		return(mDeviceIdentification);
	}

	public void setAuthCode(String pAuthCode) 
	{
		mAuthCode 	= pAuthCode;
	}

	public String getAuthCode() 
	{
		return(mAuthCode);
	}

	public void setRememberDevice(Boolean pRememberDevice) 
	{
		mRememberDevice 	= pRememberDevice;
	}

	public Boolean getRememberDevice() 
	{
		return(mRememberDevice);
	}

	public void setSharedSecretKey(String pSharedSecretKey) 
	{
		mSharedSecretKey 	= pSharedSecretKey;
	}

	public String getSharedSecretKey() 
	{
		return(mSharedSecretKey);
	}

	public void setSendBackupCode(Boolean pSendBackupCode) 
	{
		mSendBackupCode 	= pSendBackupCode;
	}

	public Boolean getSendBackupCode() 
	{
		return(mSendBackupCode);
	}	
}
