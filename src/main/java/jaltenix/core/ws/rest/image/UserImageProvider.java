package jaltenix.core.ws.rest.image;

import jaltenix.ff.common.core.rest.FlexRESTClient;

import java.io.InputStream;

/**
 * Base for image sources; subclasses return null when no image exists.
 */
public abstract class UserImageProvider
{
	/**
	 * Get the user image
	 * @param pEmail
	 * @return
	 * @throws Exception
	 */
	public abstract InputStream getUserImage(String pEmail) throws Exception;

	/**
	 * Obtain rest API
	 * @return
	 */
	protected FlexRESTClient getRestClient()
	{
		FlexRESTClient rc	= new FlexRESTClient();
		// Both timeouts are 5000 ms, bounding an image lookup to roughly 10 seconds.
		rc.setConnectTimeout(5000);
		rc.setReadTimeout(5000);
		return(rc);
	}
}
