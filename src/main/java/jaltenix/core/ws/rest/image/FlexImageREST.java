/*
 * Serves a user's picture at GET v1/image?email=..., choosing an image source on every request.
 * getImageProvider prefers the Azure provider when SSO is enabled, the current Shiro subject's
 * primary principal is a pac4j principal with an Azure AD profile, and that profile's token passes
 * isValid; in every other case it uses Gravatar. getImage always answers 200 with a one-day cache
 * header. A null stream or any exception becomes an empty body, so the client never sees an error
 * status.
 */
package jaltenix.core.ws.rest.image;

import jaltenix.core.services.settings.FlexSettingsProviderFactory;
import jaltenix.core.ws.rest.FlexRESTAPI;
import jaltenix.ff.common.core.logging.FlexLogger;

import io.buji.pac4j.subject.Pac4jPrincipal;

import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.oidc.profile.azuread.AzureAdProfile;

@Path("v1/image")
public class FlexImageREST extends FlexRESTAPI
{
	private static final String  			CLZ_NAM = FlexImageREST.class.getName();
	private static final FlexLogger LOG      = FlexLogger.getLogger(CLZ_NAM);
	
	public FlexImageREST()
	{
		super();
	}
	
	@GET
	public Response getImage(@QueryParam("email") String pEmail)
	{
		String methodName	= "getImage";
		LOG.logInfoEntering(methodName, pEmail);
		Response response	= null;

		CacheControl cc		= new CacheControl();
		// 86400 seconds is 24 hours, and it is applied to empty answers too, so a missing image is
		// also cached for a day.
		cc.setMaxAge(86400);
		try
		{
			UserImageProvider imageProv	= getImageProvider();
			InputStream is				= imageProv.getUserImage(pEmail);
			if(is == null)
			{
				LOG.logFinest(methodName, "Found valid image provider but no image found for user {0}", pEmail);
				// An empty stream with status 200 is sent instead of a 404.
				response	= Response.ok(IOUtils.toInputStream("")).cacheControl(cc).build();
			}
			else
				response	= Response.ok(is).cacheControl(cc).build();
		}
		catch(Exception e)
		{
			LOG.logSevere(methodName, e, "Failed finding user {0} image", pEmail);
			// Failures, such as a Gravatar connection error rethrown by the provider, are logged
			// and turned into the same empty answer.
			response	= Response.ok(IOUtils.toInputStream("")).cacheControl(cc).build();
		}			

		LOG.logInfoExiting(methodName);
		return(response);
	}
	
	/**
	 * Find image provider
	 * @return
	 */
	private UserImageProvider getImageProvider()
	{
		String methodName				= "getImageProvider";
		LOG.logFinestEntering(methodName);

		UserImageProvider prov			= null;
		// Without SSO the subject's principals are never read, and Gravatar is used.
		if(FlexSettingsProviderFactory.getInstance().isSSOEnabled())
		{
			PrincipalCollection principals	= SecurityUtils.getSubject().getPrincipals();
			Object primaryPrincipal			= principals.getPrimaryPrincipal();
			if (primaryPrincipal instanceof Pac4jPrincipal) 
			{
				Pac4jPrincipal pcp			= (Pac4jPrincipal)primaryPrincipal;
				UserProfile profile			= pcp.getProfile();
				if(profile instanceof AzureAdProfile)
				{
					AzureImageProvider azureProv	= new AzureImageProvider((AzureAdProfile)profile);
					// A token that is not JWT-shaped drops this request back to Gravatar.
					if(azureProv.isValid())
						prov					= azureProv;
				}
			}
		}

		// The result is never null, because Gravatar is the default.
		if(prov == null)
			prov	= new GravatarImageProvider();		

		LOG.logFinestExiting(methodName, prov.getClass().getSimpleName());
		return(prov);
	}
	
}
