package jaltenix.core.security.api;

import jaltenix.core.dataaccess.FlexDatabase;

import java.util.List;
import java.util.Map;

/**
 * The server registry: the servers of the application by name and URL.
 */
public class FlexServerRegistryAPI {

	public List<Map<String, Object>> getServerRegistry() {
		// Each row has the keys "name" and "url", sorted by name. The list is empty when nothing
		// is registered.
		return FlexDatabase.query("SELECT name, url FROM flx_server_registry ORDER BY name");
	}
}
