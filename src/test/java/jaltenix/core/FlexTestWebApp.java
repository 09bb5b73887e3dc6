/*
 * start boots the servers once per JVM and points the app at them through system properties, which
 * FlexSettingsProvider consults on every read. The other helpers call the running app over HTTP,
 * seed users through FlexDatabase and read secrets out of the mails GreenMail caught. Some also
 * fake Shiro subjects, requests and sessions, so that filters can be tested without the server.
 */
package jaltenix.core;

import jaltenix.core.dataaccess.FlexDatabase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web app once for all tests: embedded Jetty on src/main/webapp, H2 in a temporary
 * folder, GreenMail as the SMTP server and a JDK HttpServer as the Gravatar and Graph hosts.
 */
public final class FlexTestWebApp {
	public static final String ROOT = "/jaltenix";
	public static final String KNOWN_EMAIL = "known@example.com";
	public static final String GRAVATAR_BYTES = "gravatar-image";
	public static final String GRAPH_BYTES = "graph-photo";
	/**
	 * The fake Graph host only compares this value with the Authorization header; the test treats
	 * it as an opaque string.
	 */
	public static final String GRAPH_TOKEN = "eyJ0eXAiOiJKV1QiLCJraWQiOiJ-fn4ifQ.e30.sig";
	public static final ObjectMapper JSON = new ObjectMapper();
	public static GreenMail sMail;
	private static String sBase;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private FlexTestWebApp() {
	}

	public static synchronized void start() throws Exception {
		// sBase is set only once Jetty runs, so it doubles as the started flag; synchronized lets
		// several test classes call start without booting twice.
		if (sBase != null) {
			return;
		}
		sMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		sMail.start();
		HttpServer hosts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hosts.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Because && binds tighter than ||, the bearer check applies only to Graph paths.
			// Avatar requests succeed only for the MD5 hex of KNOWN_EMAIL, the Gravatar hash
			// scheme, and everything else is a 404 with no body (length -1).
			boolean found = path.equals("/avatar/" + DigestUtils.md5Hex(KNOWN_EMAIL))
					|| path.startsWith("/v1.0/users/") && ("Bearer " + GRAPH_TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = (path.startsWith("/avatar/") ? GRAVATAR_BYTES : GRAPH_BYTES).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		hosts.start();
		String hostsUrl = "http://127.0.0.1:" + hosts.getAddress().getPort();
		// Each run gets a fresh H2 database in a new temporary folder; DB_CLOSE_DELAY=-1 keeps it
		// open while no connection is held.
		System.setProperty("flex.databaseURL", "jdbc:h2:" + Files.createTempDirectory("flexdb") + "/flex;DB_CLOSE_DELAY=-1");
		System.setProperty("flex.smtpHost", "127.0.0.1");
		System.setProperty("flex.smtpPort", String.valueOf(sMail.getSmtp().getPort()));
		System.setProperty("flex.gravatarURL", hostsUrl);
		System.setProperty("flex.microsoftGraphURL", hostsUrl);
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext("src/main/webapp", ROOT);
		// With parent loader priority the webapp loads classes found on the test class path from
		// the parent loader, so static state such as FlexDatabase and the settings is the same in
		// tests and in the app.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		sBase = "http://127.0.0.1:" + server.getURI().getPort();
	}

	/**
	 * Calls the app; pHeaders are name and value pairs, a non-null pBody is sent as JSON.
	 */
	public static HttpResponse<String> call(String pMethod, String pPath, Object pBody, String... pHeaders) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(sBase + ROOT + pPath))
				.method(pMethod, pBody == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(pBody)));
		if (pBody != null) {
			request.header("Content-Type", "application/json");
		}
		// Headers come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < pHeaders.length; i += 2) {
			request.header(pHeaders[i], pHeaders[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Logs in as the UI does (x-keep-session) with the given JSON fields.
	 */
	public static HttpResponse<String> login(Object... pFields) throws Exception {
		Map<String, Object> body = new HashMap<>();
		// Fields alternate name and value: login("username", "pat", "password", "pw1") sends
		// {"username":"pat","password":"pw1"}.
		for (int i = 0; i < pFields.length; i += 2) {
			body.put((String) pFields[i], pFields[i + 1]);
		}
		return call("POST", "/rest/v1/login", body, "x-keep-session", "1");
	}

	/**
	 * The session cookie the response set, as a Cookie header value.
	 */
	public static String session(HttpResponse<String> pResponse) {
		// Keeps only the name=value part before the first semicolon, dropping the cookie
		// attributes; null when no JSESSIONID was set.
		return pResponse.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("JSESSIONID="))
				.map(c -> c.split(";")[0]).findFirst().orElse(null);
	}

	public static String basic(String pCredentials) {
		return "Basic " + java.util.Base64.getEncoder().encodeToString(pCredentials.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Adds an active user with the password, email name@localhost, and returns its id.
	 */
	public static long addUser(String pName, String pPassword) {
		FlexDatabase.update("INSERT INTO flx_user (user_name, first_name, email, password_hash) VALUES (?, ?, ?, ?)", pName,
				pName.toUpperCase(), pName + "@localhost", new DefaultPasswordService().encryptPassword(pPassword));
		return (Long) FlexDatabase.queryOne("SELECT user_id FROM flx_user WHERE user_name = ?", pName).get("user_id");
	}

	/**
	 * The last line of the newest mail to the address, where the secret stands.
	 */
	public static String lastMailSecret(String pTo) throws Exception {
		// waitForIncomingEmail counts every mail received so far, so after the first mail of the
		// run this returns at once.
		sMail.waitForIncomingEmail(5000, 1);
		String secret = null;
		for (MimeMessage message : sMail.getReceivedMessages()) {
			// Later matches in the list overwrite earlier ones; the result is null if no mail was
			// addressed to pTo.
			if (message.getAllRecipients()[0].toString().equals(pTo)) {
				String[] lines = GreenMailUtil.getBody(message).trim().split("\\R");
				secret = lines[lines.length - 1].trim();
			}
		}
		return secret;
	}

	/**
	 * Binds a subject with the principal to this thread, as the Shiro filter does for a request.
	 */
	public static void bindSubject(Object pPrincipal) {
		// A bare DefaultSecurityManager suffices because the subject is built already
		// authenticated; callers must call ThreadContext.remove afterwards, as FlexFiltersTest
		// does.
		ThreadContext.bind(new Subject.Builder(new DefaultSecurityManager())
				.principals(new SimplePrincipalCollection(pPrincipal, "test")).authenticated(true).buildSubject());
	}

	/**
	 * A request with the URI, session (null for none) and headers.
	 */
	public static HttpServletRequest request(String pUri, HttpSession pSession, String... pHeaders) {
		Map<String, String> headers = new HashMap<>();
		for (int i = 0; i < pHeaders.length; i += 2) {
			headers.put(pHeaders[i], pHeaders[i + 1]);
		}
		// The proxy answers only the listed methods; any other call returns null, which throws
		// NullPointerException for methods returning a primitive.
		return (HttpServletRequest) Proxy.newProxyInstance(FlexTestWebApp.class.getClassLoader(),
				new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getRequestURI": return pUri;
						case "getHeader": return headers.get((String) args[0]);
						case "getSession": return pSession;
						case "getScheme": return "http";
						default: return null;
					}
				});
	}

	/**
	 * A session over a map of attributes.
	 */
	public static HttpSession session() {
		Map<String, Object> attributes = new HashMap<>();
		return (HttpSession) Proxy.newProxyInstance(FlexTestWebApp.class.getClassLoader(), new Class<?>[]{HttpSession.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getAttribute": return attributes.get((String) args[0]);
						case "setAttribute": return attributes.put((String) args[0], args[1]);
						case "getId": return "test-session";
						default: return null;
					}
				});
	}
}
