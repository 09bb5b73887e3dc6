/*
 * Fetches a user's avatar from Gravatar, addressed by the MD5 hash of the lowercased email. A
 * shared GravatarAccessCache singleton is consulted first: while it reports the service as not
 * accessible, null is returned without any request. A failed request marks the service not
 * accessible and rethrows. A status above 299 returns null, and otherwise the body is returned as
 * a stream.
 */
package jaltenix.core.ws.rest.image;

import jaltenix.core.services.api.internal.GravatarAccessCache;
import jaltenix.core.services.settings.FlexSettingsProviderFactory;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.rest.FlexRESTClient;
import jaltenix.ff.common.core.rest.FlexRESTClientResponse;

import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class GravatarImageProvider extends UserImageProvider
{
	private static final String  			CLZ_NAM = GravatarImageProvider.class.getName();
	private static final FlexLogger LOG     = FlexLogger.getLogger(CLZ_NAM);

	/**
	 * @see jaltenix.core.ws.rest.image.UserImageProvider#getUserImage(java.lang.String)
	 */
	@Override
	public InputStream getUserImage(String pEmail) throws Exception
	{
		String methodName = "getUserImage";
		LOG.logFineEntering(methodName, pEmail);

		if(GravatarAccessCache.singleton().isNotAccessible())
		{
			LOG.logFiner(methodName, "gravatar.com not accessible, fall back to initial based user image.");
			LOG.logFinerExiting(methodName);
			return(null);			
		}

		FlexRESTClientResponse fResponse		= null;
		String gravatarUrl					= getGravatarUrl(pEmail);
		try
		{
			FlexRESTClient rs				= getRestClient().url(gravatarUrl);
			// With response validation off, the status is checked by the code below.
			rs.setValidateResponse(false);
			
			fResponse						= rs.get();		
		}
		catch(Exception e)
		{
			LOG.logWarning(methodName, "gravatar.com not accessible", e);
			// Marking the service before rethrowing lets later calls skip the network while the
			// cache holds that state.
			GravatarAccessCache.singleton().markNotAccessible();
			throw(e);
		}
		
		// d=404 makes Gravatar answer 404 when no avatar exists, so a user without one lands here
		// and gets null rather than a default picture.
		if(fResponse.getResponseCode() > 299)
		{
			LOG.logWarning(methodName, "Could not retrieve gravatar for {0}. {1}", pEmail, fResponse.getResponseString());
			return(null);
		}
		
		InputStream stream 			= (InputStream) fResponse.getResponseObject(InputStream.class);
		LOG.logFineExiting(methodName, pEmail);
		return(stream);
	}

	/**
	 * Obtain the gravatar.com url
	 * @param pEmail
	 * @return
	 */
	private String getGravatarUrl(String pEmail)
	{
	    String lowerEmail	= pEmail.toLowerCase();
	    String emailHash 	= DigestUtils.md5Hex(lowerEmail);
	    return(String.format("%s/avatar/%s?d=404", FlexSettingsProviderFactory.getInstance().getGravatarURL(), emailHash));
	}
}
