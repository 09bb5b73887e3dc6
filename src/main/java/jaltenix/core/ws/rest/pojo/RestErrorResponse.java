/*
 * Error body with a message, an error code and an optional attribute name. The one-argument
 * constructor uses the default code, and the getter falls back to the same default whenever the
 * stored code is null or empty.
 */
package jaltenix.core.ws.rest.pojo;

import jaltenix.ff.common.core.utils.FlexCommonUtils;

public class RestErrorResponse 
{
	private static final String DEFAULT_ERROR_CODE	= "FD-INTERNAL-ERROR";
	/**
	 * Both constructors overwrite this initial empty string, so the message can still be null.
	 */
	protected String    		mErrorMessage		= "";
	protected String    		mErrorCode;
	/**
	 * Stays null unless the setter is called.
	 */
	protected String 			mErrorAttributeName;
	
	public RestErrorResponse(String pErrorMessage, String pErrorCode)
	{
		mErrorMessage	= pErrorMessage;
		mErrorCode		= pErrorCode;
	}

	public RestErrorResponse(String pErrorMessage)
	{
		mErrorMessage	= pErrorMessage;
		mErrorCode		= DEFAULT_ERROR_CODE;
	}
	
	public void setErrorMessage(String pErrorMessage) 
	{
		mErrorMessage	= pErrorMessage;
	}

	public String getErrorMessage() 
	{
		return(mErrorMessage);
	}

	public void setErrorCode(String pErrorCode) 
	{
		mErrorCode	= pErrorCode;
	}

	public String getErrorCode()
	{ 
		// After setErrorCode(null) or setErrorCode(""), this returns FD-INTERNAL-ERROR.
		if(FlexCommonUtils.isEmpty(mErrorCode))
			return(DEFAULT_ERROR_CODE);
		return(mErrorCode);
	}

	public void setErrorAttributeName(String pErrorAttributeName) 
	{
		mErrorAttributeName	= pErrorAttributeName;
	}

	public String getErrorAttributeName() 
	{
		return(mErrorAttributeName);
	}
}
