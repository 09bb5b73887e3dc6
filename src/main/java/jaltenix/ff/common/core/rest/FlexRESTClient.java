/*
 * Holds the settings of one GET in mutable fields that are set before get is called; url returns
 * this for chaining, and the other setters return nothing. Each get opens a fresh connection,
 * reads the whole body into a FlexRESTClientResponse and disconnects in finally, whether it
 * returns or throws.
 */
package jaltenix.ff.common.core.rest;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small REST client over HttpURLConnection. With response validation on (the default) a status
 * over 299 throws.
 */
public class FlexRESTClient {
	private static final String CLZ_NAM = FlexRESTClient.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	private String mUrl;
	private String mBearerToken;
	/**
	 * Timeouts are in milliseconds and default to 0, which HttpURLConnection treats as no timeout.
	 */
	private int mConnectTimeout;
	private int mReadTimeout;
	private boolean mValidateResponse = true;

	public FlexRESTClient url(String pUrl) {
		mUrl = pUrl;
		return this;
	}

	public void bearerToken(String pToken) {
		mBearerToken = pToken;
	}

	public void setConnectTimeout(int pMillis) {
		mConnectTimeout = pMillis;
	}

	public void setReadTimeout(int pMillis) {
		mReadTimeout = pMillis;
	}

	public void setValidateResponse(boolean pValidateResponse) {
		mValidateResponse = pValidateResponse;
	}

	public FlexRESTClientResponse get() throws IOException, FlexCheckedException {
		String methodName = "get";
		LOG.logFinerEntering(methodName, mUrl);
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setConnectTimeout(mConnectTimeout);
			connection.setReadTimeout(mReadTimeout);
			if (mBearerToken != null) {
				connection.setRequestProperty("Authorization", "Bearer " + mBearerToken);
			}
			int code = connection.getResponseCode();
			// Statuses above 299 are read from the error stream, since getInputStream throws for
			// 4xx and 5xx; getErrorStream may return null, which gives an empty body.
			InputStream stream = code > 299 ? connection.getErrorStream() : connection.getInputStream();
			byte[] body = stream == null ? new byte[0] : stream.readAllBytes();
			FlexRESTClientResponse response = new FlexRESTClientResponse(code, body);
			// With validation off the caller gets the response for any status and must check
			// getResponseCode; with it on, a 404 becomes code FLEX-REST-404 carrying the body
			// text.
			if (mValidateResponse && code > 299) {
				throw new FlexCheckedException("FLEX-REST-" + code, "GET " + mUrl + " failed: " + response.getResponseString(), null);
			}
			LOG.logFinerExiting(methodName, code);
			return response;
		} finally {
			connection.disconnect();
		}
	}
}
