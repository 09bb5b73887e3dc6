package jaltenix.core.dataaccess.exceptions;

/**
 * The caller may not do what it asked.
 */
public class FlexSecurityViolationException extends FlexAPIException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no attribute name, so getErrorAttributeName returns null.
	 */
	public FlexSecurityViolationException(String pCode, String pPlainMessage) {
		super(pCode, pPlainMessage);
	}
}
