package jaltenix.core.dataaccess.exceptions;

/**
 * A row that was asked for does not exist.
 */
public class FlexRowNotFoundException extends FlexAPIException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no attribute name, so getErrorAttributeName returns null.
	 */
	public FlexRowNotFoundException(String pCode, String pPlainMessage) {
		super(pCode, pPlainMessage);
	}
}
