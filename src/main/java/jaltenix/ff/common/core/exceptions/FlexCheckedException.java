/*
 * Keeps the code and plain message apart while Exception's own message joins them: code A with
 * plain message B gives the message "A: B", and the cause is kept for stack traces.
 */
package jaltenix.ff.common.core.exceptions;

/**
 * Checked exception carrying an error code beside its plain message.
 */
public class FlexCheckedException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String mCode;
	private final String mPlainMessage;

	public FlexCheckedException(String pCode, String pPlainMessage, Throwable pCause) {
		super(pCode + ": " + pPlainMessage, pCause);
		mCode = pCode;
		mPlainMessage = pPlainMessage;
	}

	public String getCode() {
		return mCode;
	}

	public String getPlainMessage() {
		return mPlainMessage;
	}
}
