/*
 * Tests the app's filters two ways. Authentication, login redirects and cache headers are checked
 * over HTTP against the running server. FlexProfileFilter.doFilter is also called directly with
 * proxy requests and sessions, to inspect the per-request context. Each test adds users under
 * fresh names because all tests share one database.
 */
package jaltenix.core.ui.filters;

import static jaltenix.core.FlexTestWebApp.ROOT;
import static jaltenix.core.FlexTestWebApp.addUser;
import static jaltenix.core.FlexTestWebApp.basic;
import static jaltenix.core.FlexTestWebApp.bindSubject;
import static jaltenix.core.FlexTestWebApp.call;
import static jaltenix.core.FlexTestWebApp.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltenix.core.FlexTestWebApp;
import jaltenix.core.dataaccess.FlexDatabase;
import jaltenix.ff.common.core.context.FlexContext;
import jaltenix.ff.common.core.context.NamedContext;
import jaltenix.ff.common.core.userprofile.FlexUserProfile;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FlexFiltersTest {

	@BeforeAll
	static void start() throws Exception {
		FlexTestWebApp.start();
	}

	private static int status(String pPath, String... pHeaders) throws Exception {
		return call("GET", pPath, null, pHeaders).statusCode();
	}

	@Test
	void restClientsAuthenticateWithBasicAuthApiTokensOrTheWebsocketAuthParameter() throws Exception {
		long id = addUser("wes", "pw123");
		addUser("wes2", "pw123");
		// The row stores only the SHA-256 hex of tok, yet the Basic tok calls below succeed, so
		// the token check compares hashes.
		FlexDatabase.update("INSERT INTO flx_user_token (user_id, token_hash) VALUES (?, ?)", id, DigestUtils.sha256Hex("tok"));
		assertEquals(200, status("/rest/v1/appregistry", "Authorization", basic("wes:pw123")));
		// A token is accepted alone or after its owner's name, but not after another user's name,
		// as the wes2 case shows.
		assertEquals(200, status("/rest/v1/appregistry", "Authorization", basic("tok")));
		assertEquals(200, status("/rest/v1/appregistry", "Authorization", basic("wes:tok")));
		assertEquals(401, status("/rest/v1/appregistry", "Authorization", basic("wes:bad")));
		assertEquals(401, status("/rest/v1/appregistry", "Authorization", basic("wes2:tok")));
		assertEquals(401, status("/rest/v1/appregistry"));
		addUser("wendy", "pw123");
		FlexDatabase.update("UPDATE flx_user SET is_active = FALSE WHERE user_name = 'wendy'");
		// An inactive user is refused even with the correct password.
		assertEquals(401, status("/rest/v1/appregistry", "Authorization", basic("wendy:pw123")));
		// a websocket path that passes authentication reaches Jersey, which has no such resource
		assertEquals(404, status("/rest/websocket?auth=d2VzOnB3MTIz"));
		assertEquals(401, status("/rest/websocket?auth=d2VzOmJhZDEy"));
		// Base64 of "wes2:pw123" keeps its '=' padding; a further parameter or no colon (the token
		// "tok" alone) is rejected
		assertEquals(404, status("/rest/websocket?auth=d2VzMjpwdzEyMw=="));
		assertEquals(401, status("/rest/websocket?auth=d2VzOnB3MTIz&x=1"));
		assertEquals(401, status("/rest/websocket?auth=dG9r"));
	}

	@Test
	void userFilterAnswersTheUiWith401AndSendsBrowsersToTheLoginPage() throws Exception {
		// A REST call marked x-keep-session, as the UI sends it, gets 401 rather than a redirect,
		// and so does a call whose Referer is a UI page under /next/.
		assertEquals(401, status("/rest/v1/appregistry", "x-keep-session", "1"));
		assertEquals(401, status("/rest/v1/init", "Referer", "http://host" + ROOT + "/next/"));
		HttpResponse<String> browser = call("GET", "/reports/page?a=1", null);
		// A browser page gets a 302 to the UI login route with the original path and query
		// percent-encoded, so /jaltenix/reports/page?a=1 becomes
		// %2Fjaltenix%2Freports%2Fpage%3Fa%3D1.
		assertEquals(302, browser.statusCode());
		assertTrue(browser.headers().firstValue("Location").get()
				.endsWith(ROOT + "/next/#/login?redirect=%2Fjaltenix%2Freports%2Fpage%3Fa%3D1"));
	}

	@Test
	void profileFilterPutsTheSessionProfileInTheContextForTheRequestOnly() throws Exception {
		long id = addUser("pam", "pw");
		// The principal is Pam while the row says pam, so the lookup ignores case; the profile's
		// user name comes back as pam.
		bindSubject("Pam");
		FlexProfileFilter filter = new FlexProfileFilter();
		HttpSession session = FlexTestWebApp.session();
		List<NamedContext> seen = new ArrayList<>();
		filter.doFilter(request(ROOT + "/rest/v1/appregistry", session), null,
				(req, res) -> seen.add(FlexContext.singleton().getFlexFoundationContext()));
		FlexUserProfile profile = (FlexUserProfile) session.getAttribute("userProfile");
		assertEquals(List.of("pam", id, "PAM", "pam@localhost"),
				List.of(profile.getUserName(), profile.getUserInternalId(), profile.getFirstName(), profile.getEmail()));
		assertSame(profile, seen.get(0).getObject("userProfile"));
		assertNotNull(seen.get(0).getObject("callContextId"));
		assertEquals(session.getAttribute("internalSessionId"), seen.get(0).getObject("internalSessionId"));
		// After doFilter the thread's context no longer holds the profile, so nothing leaks into
		// the next request on a reused thread.
		assertNull(FlexContext.singleton().getFlexFoundationContext().getObject("userProfile"));

		// The database name changes, yet the second request reuses the profile cached in the
		// session, so the first name stays PAM.
		FlexDatabase.update("UPDATE flx_user SET first_name = 'Other' WHERE user_id = ?", id);
		filter.doFilter(request(ROOT + "/next/", session), null, (req, res) -> seen.add(FlexContext.singleton().getFlexFoundationContext()));
		assertSame(profile, seen.get(1).getObject("userProfile"));
		assertEquals("PAM", profile.getFirstName());

		// The login path passes without a call context id or profile in the context.
		filter.doFilter(request(ROOT + "/rest/v1/login", session), null, (req, res) -> seen.add(FlexContext.singleton().getFlexFoundationContext()));
		assertNull(seen.get(2).getObject("callContextId"));
		assertNull(seen.get(2).getObject("userProfile"));
		ThreadContext.remove();
	}

	@Test
	void noCacheHeadersOnlyOnTheUiEntryPage() throws Exception {
		for (String path : new String[]{"/next/", "/next/index.html"}) {
			HttpResponse<String> page = call("GET", path, null);
			assertEquals(200, page.statusCode());
			assertEquals("no-store, no-cache, must-revalidate", page.headers().firstValue("Cache-Control").get());
			assertEquals("no-cache", page.headers().firstValue("Pragma").get());
			assertEquals("0", page.headers().firstValue("Expires").get());
		}
		HttpResponse<String> other = call("GET", "/next", null);
		assertTrue(other.headers().firstValue("Pragma").isEmpty());
		assertTrue(other.headers().firstValue("Expires").isEmpty());
	}
}
