package jaltenix.core.security.shiro.subject;

import io.buji.pac4j.subject.Pac4jPrincipal;

import java.util.Locale;

import org.apache.shiro.SecurityUtils;

/**
 * The name of the current Shiro subject.
 */
public final class FlexShiroSubjectUtils {

	private FlexShiroSubjectUtils() {
	}

	/**
	 * The current subject's principal as a name, or null when there is none.
	 */
	public static String getCurrentUserName() {
		// A pac4j principal gives its profile's name; any other principal is taken by its
		// toString.
		Object principal = SecurityUtils.getSubject().getPrincipal();
		if (principal instanceof Pac4jPrincipal) {
			return ((Pac4jPrincipal) principal).getName();
		}
		return principal == null ? null : principal.toString();
	}

	/**
	 * Locale.ROOT keeps the lowering independent of the default locale, so "I" becomes "i" even
	 * under a Turkish default.
	 */
	public static String getLowerCaseUserName() {
		String userName = getCurrentUserName();
		return userName == null ? null : userName.toLowerCase(Locale.ROOT);
	}
}
