/*
 * Fetches a user's photo from Microsoft Graph, using the bearer access token stored in an Azure AD
 * sign-on profile. A caller first calls isValid to check that the token is present and shaped like
 * a JWT. getUserImage then builds the Graph photo URL from the configured base URL and the email,
 * sends a GET with that token, and returns the body as a stream, or null when the status is above
 * 299. The profile is fixed at construction and read again on every call.
 */
package jaltenix.core.ws.rest.image;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import jaltenix.core.services.settings.FlexSettingsProviderFactory;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.rest.FlexRESTClient;
import jaltenix.ff.common.core.rest.FlexRESTClientResponse;

import java.io.InputStream;
import java.util.Base64;

import org.pac4j.core.profile.UserProfile;
import org.pac4j.oidc.profile.azuread.AzureAdProfile;

public class AzureImageProvider extends UserImageProvider
{
	private static final String  			CLZ_NAM = AzureImageProvider.class.getName();
	private static final FlexLogger LOG     = FlexLogger.getLogger(CLZ_NAM);

	private final UserProfile				mProfile;

	/**
	 * Create a provider for the given Azure AD profile
	 * @param ssoProfile
	 * 
	 */
	public AzureImageProvider(AzureAdProfile ssoProfile)
	{
		mProfile	= ssoProfile;
	}

	/**
	 * Check if the current access token is a JWT whose header decodes to JSON
	 * @return
	 */
	public Boolean isValid()
	{
		BearerAccessToken token		= (BearerAccessToken)mProfile.getAttribute("access_token");
		if(token == null)
			return(false);

		String accessToken			= token.getValue();
		if(accessToken == null)
			return(false);

		// A JWT is header.payload.signature, so any count of dot-separated parts other than three
		// is rejected.
		String []tokenParts			= accessToken.split("\\.");	
		if(tokenParts.length != 3)
			return(false);

		// JWT parts are Base64url, whose alphabet has '-' and '_' where the standard one has '+' and '/'.
		String jwtPart1 			= new String(Base64.getUrlDecoder().decode(tokenParts[0]));
		// Only the first character of the decoded header is checked; the JSON is not parsed.
		return(jwtPart1.startsWith("{"));
	}

	/**
	 * @see jaltenix.core.ws.rest.image.UserImageProvider#getUserImage(java.lang.String)
	 */
	@Override
	public InputStream getUserImage(String pEmail) throws Exception
	{
		String methodName = "getUserImage";
		LOG.logFineEntering(methodName, pEmail);

		// Nothing here checks for a missing token, so callers are expected to have passed isValid
		// first.
		String accessToken			= ((BearerAccessToken)mProfile.getAttribute("access_token")).getValue();
		String url					= 	String.format("%s/v1.0/users/%s/photos/120x120/$value", FlexSettingsProviderFactory.getInstance().getMicrosoftGraphURL(), pEmail);
				
		FlexRESTClient rc			= getRestClient().url(url);
		rc.bearerToken(accessToken);
		FlexRESTClientResponse fResponse	= rc.get();
		// Any 3xx, 4xx or 5xx status, including a user with no photo, yields null so the caller
		// can fall back.
		if(fResponse.getResponseCode() > 299)
		{
			LOG.logWarning(methodName, "Could not retrieve gravatar for {0}. {1}", pEmail, fResponse.getResponseString());
			return(null);
		}
		
		InputStream stream 					= (InputStream) fResponse.getResponseObject(InputStream.class);
		LOG.logFineExiting(methodName, pEmail);
		return(stream);
	}
}
