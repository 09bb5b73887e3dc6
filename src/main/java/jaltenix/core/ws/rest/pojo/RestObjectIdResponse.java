/*
 * Wraps a single Long id as a response body; the id may be null.
 */
package jaltenix.core.ws.rest.pojo;

public class RestObjectIdResponse 
{
	protected Long    		mID;
	
	public RestObjectIdResponse(Long pId)
	{
		mID		= pId;
	}
	
	public void setID(Long pID) 
	{
		mID	= pID;
	}

	public Long getID() 
	{
		return(mID);
	}
}
