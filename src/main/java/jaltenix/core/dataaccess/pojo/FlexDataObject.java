package jaltenix.core.dataaccess.pojo;

import java.io.Serializable;

/**
 * Base of the data objects passed between the REST layer and the services.
 */
public abstract class FlexDataObject implements Serializable {
	/**
	 * Set explicitly so the serialized form does not rely on a computed default.
	 */
	private static final long serialVersionUID = 1L;
}
