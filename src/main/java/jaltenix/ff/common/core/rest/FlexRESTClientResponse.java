package jaltenix.ff.common.core.rest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Status and body of a FlexRESTClient call.
 */
public class FlexRESTClientResponse {
	private final int mResponseCode;
	private final byte[] mBody;

	public FlexRESTClientResponse(int pResponseCode, byte[] pBody) {
		mResponseCode = pResponseCode;
		// The array is kept as passed, not copied.
		mBody = pBody;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResponseString() {
		// Always decoded as UTF-8, whatever charset the server declared; an empty body gives "".
		return new String(mBody, StandardCharsets.UTF_8);
	}

	/**
	 * The body as the given type; an InputStream is the one type served.
	 */
	public Object getResponseObject(Class<?> pType) {
		// Only an exact class match is accepted: Object or a subtype of InputStream is rejected.
		if (!InputStream.class.equals(pType)) {
			throw new IllegalArgumentException("Unsupported response type " + pType);
		}
		// Each call gives a fresh stream over the same bytes.
		return new ByteArrayInputStream(mBody);
	}
}
