/*
 * Integration tests for the REST layer, run against an embedded web app that is started once and
 * shared by every test. Some tests go over HTTP with a session cookie or a basic auth header.
 * Others bind a subject to the thread and call resource classes directly. Database rows persist
 * between tests, so each test uses its own user names. After each test, the thread subject, the
 * root context and the two system properties the tests may set are cleared, so nothing leaks into
 * the next test.
 */
package jaltenix.core.ws.rest;

import static jaltenix.core.FlexTestWebApp.ROOT;
import static jaltenix.core.FlexTestWebApp.addUser;
import static jaltenix.core.FlexTestWebApp.basic;
import static jaltenix.core.FlexTestWebApp.bindSubject;
import static jaltenix.core.FlexTestWebApp.call;
import static jaltenix.core.FlexTestWebApp.login;
import static jaltenix.core.FlexTestWebApp.request;
import static jaltenix.core.FlexTestWebApp.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltenix.core.FlexTestWebApp;
import jaltenix.core.dataaccess.FlexDatabase;
import jaltenix.core.dataaccess.exceptions.FlexAPIException;
import jaltenix.core.dataaccess.exceptions.FlexRowNotFoundException;
import jaltenix.core.dataaccess.exceptions.FlexSecurityViolationException;
import jaltenix.core.security.api.UserAPI;
import jaltenix.core.security.cache.UserDetailsCache;
import jaltenix.core.security.cache.UserLastLoginCache;
import jaltenix.core.ws.rest.image.FlexImageREST;
import jaltenix.core.ws.rest.pojo.RestErrorResponse;
import jaltenix.ff.common.core.context.FlexContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.userprofile.FlexUserProfile;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import io.buji.pac4j.subject.Pac4jPrincipal;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pac4j.oidc.profile.azuread.AzureAdProfile;

class FlexRESTAPITest {

	/**
	 * The server and its database are created once here, so every test sees rows that earlier
	 * tests left behind.
	 */
	@BeforeAll
	static void start() throws Exception {
		FlexTestWebApp.start();
	}

	@AfterEach
	void unbind() {
		// Tests that call resources directly bind a subject to the thread; without removing it,
		// the next test would run as that user.
		ThreadContext.remove();
		FlexContext.singleton().removeRootContext();
		System.clearProperty("flex.ssoEnabled");
		System.clearProperty("flex.jitUserCreationDisabled");
	}

	/**
	 * Calls the init endpoint with a session cookie and returns the redirect target; the status
	 * must be 303, so an unauthenticated session fails here rather than returning a location.
	 */
	private static String init(String pSession) throws Exception {
		HttpResponse<String> response = call("GET", "/rest/v1/init", null, "Cookie", pSession, "x-keep-session", "1");
		assertEquals(303, response.statusCode());
		return response.headers().firstValue("Location").get();
	}

	/**
	 * Logs in through the form fields and returns only the session cookie taken from that
	 * response.
	 */
	private static String loggedIn(String pName) throws Exception {
		return session(login("username", pName, "password", "pw"));
	}

	/**
	 * Clears the cached details after changing the row, since a cached lookup otherwise keeps
	 * returning the old values (see the first-name test below).
	 */
	private static void changeUser(String pName, String pSql) {
		FlexDatabase.update(pSql, pName);
		UserDetailsCache.singleton().clear(pName);
	}

	@Test
	void logoutEndsTheSession() throws Exception {
		addUser("lee", "pw");
		String session = loggedIn("lee");
		assertTrue(init(session).endsWith(ROOT + "/next/"));
		assertEquals(200, call("POST", "/rest/v1/logout", null, "Cookie", session, "x-keep-session", "1").statusCode());
		// After logout the same cookie is rejected with 401, which shows the session was ended on
		// the server.
		assertEquals(401, call("GET", "/rest/v1/init", null, "Cookie", session, "x-keep-session", "1").statusCode());
	}

	@Test
	void initRedirectsByTheStateOfTheUser() throws Exception {
		addUser("ivy", "pw");
		assertEquals(ROOT + "/next/", URI.create(init(loggedIn("ivy"))).getPath());
		String session = loggedIn("ivy");
		// Each block changes one user state, checks where init sends the session, then restores
		// the state and logs in again: five failed attempts and a password that expired a day ago
		// both lead to the login page.
		changeUser("ivy", "UPDATE flx_user SET login_failed_attempts = 5 WHERE user_name = ?");
		assertTrue(init(session).endsWith(ROOT + "/next/#/login"));
		changeUser("ivy", "UPDATE flx_user SET login_failed_attempts = 0 WHERE user_name = ?");
		session = loggedIn("ivy");
		changeUser("ivy", "UPDATE flx_user SET password_expiry_date = DATEADD(DAY, -1, LOCALTIMESTAMP) WHERE user_name = ?");
		assertTrue(init(session).endsWith(ROOT + "/next/#/login"));
		changeUser("ivy", "UPDATE flx_user SET password_expiry_date = NULL WHERE user_name = ?");
		session = loggedIn("ivy");
		// The second session is opened before the user row is deleted, because logging in
		// afterwards would no longer be possible.
		String secondSession = loggedIn("ivy");
		changeUser("ivy", "DELETE FROM flx_user WHERE user_name = ?");
		assertTrue(init(session).endsWith(ROOT + "/next/#/newuser"));
		System.setProperty("flex.jitUserCreationDisabled", "true");
		// With just-in-time creation disabled, a deleted user is sent to the login page instead of
		// the new-user page.
		assertTrue(init(secondSession).endsWith(ROOT + "/next/#/login"));
	}

	@Test
	void appRegistryListsTheServersAsJson() throws Exception {
		addUser("ada", "pw");
		// Rows are inserted as b then a, yet the expected list starts with a, so the response must
		// be ordered by name rather than by insertion.
		FlexDatabase.update("INSERT INTO flx_server_registry (name, url) VALUES ('b-server', 'http://b'), ('a-server', 'http://a')");
		HttpResponse<String> response = call("GET", "/rest/v1/appregistry", null, "Authorization", basic("ada:pw"));
		assertEquals(200, response.statusCode());
		assertEquals(List.of(Map.of("name", "a-server", "url", "http://a"), Map.of("name", "b-server", "url", "http://b")),
				FlexTestWebApp.JSON.readValue(response.body(), List.class));
	}

	@Test
	void onlyTheInternalUserClearsCaches() throws Exception {
		// Only the SHA-256 hex digest of the token is stored; the endpoint is then called with the
		// plain token as the basic credential.
		FlexDatabase.update("INSERT INTO flx_user_token SELECT user_id, ? FROM flx_user WHERE user_name = 'flex_internal_user'",
				DigestUtils.sha256Hex("internal-token"));
		addUser("carl", "pw");
		assertEquals("CARL", UserDetailsCache.singleton().getUserDetails("carl").getFirstName());
		FlexDatabase.update("UPDATE flx_user SET first_name = 'Karl' WHERE user_name = 'carl'");
		// The direct database update is not visible yet, because the first lookup filled the cache
		// with the old name.
		assertEquals("CARL", UserDetailsCache.singleton().getUserDetails("carl").getFirstName());
		assertEquals(200, call("DELETE", "/rest/v1/cache/user/name/carl", null, "Authorization", basic("internal-token")).statusCode());
		assertEquals("Karl", UserDetailsCache.singleton().getUserDetails("carl").getFirstName());
		// An ordinary user who tries to clear every store gets 401.
		assertEquals(401, call("DELETE", "/rest/v1/cache/store/all", null, "Authorization", basic("carl:pw")).statusCode());
	}

	@Test
	void userImageComesFromGravatarOrIsEmpty() throws Exception {
		addUser("ima", "pw");
		// Without an email parameter, the body is empty.
		assertEquals("", call("GET", "/rest/v1/image", null, "Authorization", basic("ima:pw")).body());
		HttpResponse<String> known = call("GET", "/rest/v1/image?email=Known@Example.com", null, "Authorization", basic("ima:pw"));
		assertEquals(FlexTestWebApp.GRAVATAR_BYTES, known.body());
		// 86400 seconds is one day of client caching.
		assertTrue(known.headers().firstValue("Cache-Control").get().contains("max-age=86400"));
		HttpResponse<String> unknown = call("GET", "/rest/v1/image?email=unknown@example.com", null, "Authorization", basic("ima:pw"));
		assertEquals(200, unknown.statusCode());
		// An email with no picture still gets 200, with an empty body rather than an error.
		assertEquals("", unknown.body());
	}

	@Test
	void azureSingleSignOnUsersGetTheirGraphPhotoAndLogOutThroughPac4j() throws Exception {
		AzureAdProfile profile = new AzureAdProfile();
		profile.setId("ann");
		profile.addAttribute("access_token", new BearerAccessToken(FlexTestWebApp.GRAPH_TOKEN));
		bindSubject(new Pac4jPrincipal(List.of(profile)));
		System.setProperty("flex.ssoEnabled", "true");
		// The Graph token set up by the test app yields the Graph photo; after it is swapped for
		// an unrecognised token, the same email falls back to the Gravatar bytes.
		assertEquals(FlexTestWebApp.GRAPH_BYTES, image(FlexTestWebApp.KNOWN_EMAIL));
		profile.addAttribute("access_token", new BearerAccessToken("opaque-token"));
		assertEquals(FlexTestWebApp.GRAVATAR_BYTES, image(FlexTestWebApp.KNOWN_EMAIL));

		FlexLogoutREST logout = new FlexLogoutREST();
		// The request is injected into the field by hand, because the resource is not created by
		// the container here.
		logout.mHttpRequest = request("/logout", null);
		Response response = logout.logout();
		assertEquals(303, response.getStatus());
		assertEquals(URI.create(ROOT + "/logout"), response.getLocation());
	}

	/**
	 * Calls the image resource directly and decodes its entity stream as UTF-8 so it can be
	 * compared with the expected strings.
	 */
	private static String image(String pEmail) throws Exception {
		return new String(((InputStream) new FlexImageREST().getImage(pEmail).getEntity()).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void setupFillsTheProfileAndLetsOnlyTheInternalUserActUnderAnotherName() {
		long id = addUser("sam", "pw");
		FlexDatabase.update("INSERT INTO flx_user_group (user_id, group_name) VALUES (?, 'devs')", id);
		bindSubject("sam");
		FlexRESTAPI api = new FlexRESTAPI();
		// The context-user header asks to act as another user; for an ordinary subject it is
		// ignored, so the profile stays "sam".
		api.mHttpRequest = request("/x", null, "CONTEXT_USER_NAME", "someone");
		api.setup();
		FlexUserProfile profile = FlexContext.singleton().getUserProfile();
		assertEquals("sam", profile.getUserName());
		assertEquals(id, profile.getUserInternalId());
		assertEquals(List.of("devs"), List.copyOf(profile.getRoles()));
		assertNotNull(FlexContext.singleton().getFlexFoundationContext().getObject("callContextId"));
		// Setup also records the login, both in the cache flag and in the last_login_time column.
		assertTrue(UserLastLoginCache.singleton().isUpdatedUserLastLogin("sam"));
		assertNotNull(FlexDatabase.queryOne("SELECT last_login_time FROM flx_user WHERE user_name = 'sam'").get("last_login_time"));

		// The root context is removed so the second setup builds a new profile instead of reusing
		// sam's.
		FlexContext.singleton().removeRootContext();
		bindSubject("flex_internal_user");
		api.setup();
		profile = FlexContext.singleton().getUserProfile();
		// Only the internal user takes on the header's name, but the profile keeps the internal
		// user's own id.
		assertEquals("someone", profile.getUserName());
		assertEquals(new UserAPI().getInternalUserId(), profile.getUserInternalId());
	}

	@Test
	void handleExceptionMapsEachKindToItsStatus() throws Exception {
		FlexRESTAPI api = new FlexRESTAPI();
		assertEquals(403, api.handleException(new FlexSecurityViolationException("SEC", "denied"), "m").getStatus());
		NotFoundException notFound = assertThrows(NotFoundException.class,
				() -> api.handleException(new FlexRowNotFoundException("NF", "gone"), "m"));
		assertEquals(404, notFound.getResponse().getStatus());
		assertEquals("gone", notFound.getResponse().getEntity());
		assertEquals(418, api.handleException(new WebApplicationException(418), "m").getStatus());
		assertError(api.handleException(new FlexCheckedException("CHK", "bad", null), "m"), 400, "CHK", "bad", null);
		assertError(api.handleException(new IllegalArgumentException("arg"), "m"), 400, "FD-INTERNAL-ERROR", "arg", null);
		assertError(api.handleException(new FlexAPIException("API", "wrong", "field"), "m"), 400, "API", "wrong", "field");
		// Only unexpected exceptions give 500; their message is prefixed with the method name
		// passed in, here "m".
		assertError(api.handleException(new IllegalStateException("boom"), "m"), 500, "FD-INTERNAL-ERROR", "Unexpected error in m: boom", null);

		// 10:15 at +02:00 is 08:15 UTC, so the offset is applied rather than dropped.
		assertEquals(Instant.parse("2020-01-31T08:15:00Z"), api.convertStringToDate("2020-01-31T10:15:00+02:00").toInstant());
		assertThrows(FlexCheckedException.class, () -> api.convertStringToDate("31/01/2020 10:15"));
	}

	/**
	 * Compares all four values as one list so a failure shows them together; String.valueOf turns
	 * a null attribute into "null", since List.of rejects null elements.
	 */
	private static void assertError(Response pResponse, int pStatus, String pCode, String pMessage, String pAttribute) {
		RestErrorResponse error = (RestErrorResponse) pResponse.getEntity();
		assertEquals(List.of(pStatus, pCode, pMessage, String.valueOf(pAttribute)),
				List.of(pResponse.getStatus(), error.getErrorCode(), error.getErrorMessage(), String.valueOf(error.getErrorAttributeName())));
	}
}
