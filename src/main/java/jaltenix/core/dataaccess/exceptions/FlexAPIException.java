package jaltenix.core.dataaccess.exceptions;

/**
 * Unchecked error of the data and service APIs, with a code and the attribute it concerns.
 */
public class FlexAPIException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String mCode;
	private final String mPlainMessage;
	private final String mErrorAttributeName;

	public FlexAPIException(String pCode, String pPlainMessage) {
		this(pCode, pPlainMessage, null);
	}

	/**
	 * pErrorAttributeName may be null; the two-argument constructor passes null.
	 */
	public FlexAPIException(String pCode, String pPlainMessage, String pErrorAttributeName) {
		// The message joins code and text, for example "FLEX-RESET-TOKEN: The password reset token
		// is invalid or has expired". getPlainMessage returns the text without the code.
		super(pCode + ": " + pPlainMessage);
		mCode = pCode;
		mPlainMessage = pPlainMessage;
		mErrorAttributeName = pErrorAttributeName;
	}

	public String getCode() {
		return mCode;
	}

	public String getPlainMessage() {
		return mPlainMessage;
	}

	public String getErrorAttributeName() {
		return mErrorAttributeName;
	}
}
