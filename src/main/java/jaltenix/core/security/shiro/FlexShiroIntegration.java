package jaltenix.core.security.shiro;

import jaltenix.core.dataaccess.FlexDatabase;
import jaltenix.core.security.shiro.subject.FlexShiroSubjectUtils;

import io.buji.pac4j.subject.Pac4jPrincipal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.shiro.SecurityUtils;

/**
 * Groups of the current Shiro subject.
 */
public class FlexShiroIntegration {

	/**
	 * Roles of the subject's single sign-on profile; none for a local login.
	 */
	public Collection<String> getUserExternalFlexGroups() {
		Object principal = SecurityUtils.getSubject().getPrincipal();
		if (principal instanceof Pac4jPrincipal) {
			// Copied into a new list so that adding internal groups leaves the profile's roles
			// unchanged.
			return new ArrayList<>(((Pac4jPrincipal) principal).getProfile().getRoles());
		}
		// A new mutable list, because getUserExternalAndInternalFlexGroups adds to it.
		return new ArrayList<>();
	}

	/**
	 * The external groups plus the user's internal group rows.
	 */
	public Collection<String> getUserExternalAndInternalFlexGroups() {
		Collection<String> groups = getUserExternalFlexGroups();
		// Only internal rows are read; the external groups come from the profile, not from rows
		// written by syncExtGroups.
		for (Map<String, Object> row : FlexDatabase.query("SELECT g.group_name FROM flx_user_group g "
				+ "JOIN flx_user u ON u.user_id = g.user_id WHERE u.user_name = ? AND NOT g.is_external",
				FlexShiroSubjectUtils.getLowerCaseUserName())) {
			groups.add((String) row.get("group_name"));
		}
		return groups;
	}
}
