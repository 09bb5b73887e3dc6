/*
 * Serves one JSON GET endpoint that returns a 200 response wrapping the registry from a new
 * FlexServerRegistryAPI. The lookup runs inside the inherited setupAndInvokeWithErrorHandling
 * helper.
 */
package jaltenix.core.ws.rest;

import jaltenix.core.security.api.FlexServerRegistryAPI;
import jaltenix.ff.common.core.logging.FlexLogger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Flex app registry REST API that returns the server registry.
 */
@Path("v1/appregistry")
@Produces(MediaType.APPLICATION_JSON)
public class FlexAppRegistryREST extends FlexRESTAPI {
	private static final String CLZ_NAM = FlexAppRegistryREST.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	
	@GET
	public Response getServerRegistry() {
		String methodName = "getServerRegistry";
		// The lambda defers the registry lookup so that it runs inside the helper, which also
		// receives the method name.
		return setupAndInvokeWithErrorHandling(() -> Response.ok(new FlexServerRegistryAPI().getServerRegistry()).build(), methodName);
	}
}
