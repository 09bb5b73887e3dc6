package jaltenix.core.security.exceptions;

import org.apache.shiro.authc.LockedAccountException;

/**
 * The account is locked by failed login attempts; Shiro's login passes it through unchanged.
 */
public class FlexUserLockedException extends LockedAccountException {
	private static final long serialVersionUID = 1L;

	/**
	 * Callers that catch Shiro's LockedAccountException receive this one too.
	 */
	public FlexUserLockedException(String pMessage) {
		super(pMessage);
	}
}
