/*
 * Plain HashMap of named values; FlexContext gives each thread its own instance through a
 * ThreadLocal, so no locking is added here.
 */
package jaltenix.ff.common.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of one thread's context.
 */
public class NamedContext {
	private final Map<String, Object> mValues = new HashMap<>();

	public void putString(String pName, String pValue) {
		mValues.put(pName, pValue);
	}

	public void putObject(String pName, Object pValue) {
		mValues.put(pName, pValue);
	}

	public Object getObject(String pName) {
		return mValues.get(pName);
	}
}
