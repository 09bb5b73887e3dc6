/*
 * Exposes DELETE endpoints that clear entries in the user details and credential caches, each open
 * only to the internal user. Every endpoint goes through the inherited setup, invoke and cleanup
 * wrapper, whose setup fills the profile id that the guard checks. On success each endpoint
 * returns 200 with no body.
 */
package jaltenix.core.ws.rest.cache;

import jaltenix.core.credential.cache.CredentialCache;
import jaltenix.core.security.api.UserAPI;
import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.ws.rest.FlexRESTAPI;
import jaltenix.ff.common.core.context.FlexContext;

import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

@Path("v1/cache")
public class FlexCacheREST extends FlexRESTAPI {

	/**
	 * Compares the internal user's id with the id setup copied into the profile; a mismatch throws
	 * a 401 that handleException passes through unchanged. Impersonation changes only the profile
	 * name, so an impersonating internal call still passes.
	 */
	private void assertInternalUser() {
		// only the internal user may clear caches
		long internalUserId = new UserAPI().getInternalUserId();
		if (internalUserId != FlexContext.singleton().getUserProfile().getUserInternalId()) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
		}
	}

	@DELETE
	@Path("/user/id/{userId}")
	public Response clearUserCacheForId(@PathParam("userId") Long userId) {
		// The guard runs inside the supplier, after setup, so the profile is filled before the
		// check and cleanup still follows a refusal.
		return setupAndInvokeWithErrorHandling(() -> {
			assertInternalUser();
			UserDetailsCache.singleton().clear(userId);
			return Response.ok().build();
		}, "clearUserCacheForId");
	}

	@DELETE
	@Path("/user/name/{userName}")
	public Response clearUserCacheForName(@PathParam("userName") String userName) {
		return setupAndInvokeWithErrorHandling(() -> {
			assertInternalUser();
			UserDetailsCache.singleton().clear(userName);
			return Response.ok().build();
		}, "clearUserCacheForName");
	}

	@DELETE
	@Path("/credential/{credentialId}")
	public Response clearCredentialById(@PathParam("credentialId") Long credentialId) {
		return setupAndInvokeWithErrorHandling(() -> {
			assertInternalUser();
			CredentialCache.singleton().clearCredential(credentialId);
			return Response.ok().build();
		}, "clearCredentialById");
	}

	@DELETE
	@Path("/credential")
	public Response clearAllCredentials() {
		return setupAndInvokeWithErrorHandling(() -> {
			assertInternalUser();
			CredentialCache.singleton().clearAllCredentials();
			return Response.ok().build();
		}, "clearAllCredentials");
	}

	@DELETE
	@Path("/store/{credentialStoreId}")
	public Response clearCredentialStore(@PathParam("credentialStoreId") Long credentialStoreId) {
		return setupAndInvokeWithErrorHandling(() -> {
			assertInternalUser();
			CredentialCache.singleton().clearCredentialStore(credentialStoreId);
			return Response.ok().build();
		}, "clearCredentialStore");
	}

	@DELETE
	@Path("/store/{credentialStoreId}/credentials")
	public Response clearCredentialsForStore(@PathParam("credentialStoreId") Long credentialStoreId) {
		return setupAndInvokeWithErrorHandling(() -> {
			assertInternalUser();
			CredentialCache.singleton().clearCredentialsForStore(credentialStoreId);
			return Response.ok().build();
		}, "clearCredentialsForStore");
	}

	@DELETE
	@Path("/store")
	public Response clearAllCredentialStores() {
		return setupAndInvokeWithErrorHandling(() -> {
			assertInternalUser();
			CredentialCache.singleton().clearAllCredentialStores();
			return Response.ok().build();
		}, "clearAllCredentialStores");
	}

	/**
	 * JAX-RS prefers the route with more literal characters, so /store/all reaches this method
	 * rather than clearCredentialStore with "all" as the id.
	 */
	@DELETE
	@Path("/store/all")
	public Response clearAllCredentialCaches() {
		return setupAndInvokeWithErrorHandling(() -> {
			assertInternalUser();
			CredentialCache.singleton().clearAll();
			return Response.ok().build();
		}, "clearAllCredentialCaches");
	}

	/**
	 * The literal /credential/values route is chosen over /credential/{credentialId} for the same
	 * reason.
	 */
	@DELETE
	@Path("/credential/values")
	public Response clearCredentialCacheValues() {
		return setupAndInvokeWithErrorHandling(() -> {
			assertInternalUser();
			CredentialCache.singleton().clearCredentialCacheValues();
			return Response.ok().build();
		}, "clearCredentialCacheValues");
	}

}
