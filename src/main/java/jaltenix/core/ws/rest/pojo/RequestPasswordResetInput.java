/*
 * Holds the username sent with a password reset request, set through a no-argument constructor and
 * setter.
 */
package jaltenix.core.ws.rest.pojo;

public class RequestPasswordResetInput
{
	private String mUsername;
	
	public RequestPasswordResetInput()
	{
		
	}
	
	public String getUsername() 
	{
		return (mUsername);
	}
	
	public void setUsername(String pUsername)
	{
		mUsername	= pUsername;
	}	
}
