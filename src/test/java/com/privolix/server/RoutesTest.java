/*
 * Runs the whole program end to end. It seeds sys_apps and sys_user, points Main at the in-memory
 * database and a free port through system properties, then posts forms over HTTP and checks the
 * JSON answers, the cookies and the stored records. The fixed signature and form parameters tie
 * each token request to the seeded app.
 */
package com.privolix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privolix.MongoTest;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.bson.Document;
import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program through Main against the in-process MongoDB and calls its routes over HTTP.
 */
public class RoutesTest extends MongoTest {
	/**
	 * The same signature that OAuth2Test gives for demo-app, demo-secret, n0nce and 1700000000.
	 */
	private static final String SIGNATURE = "a2ac35a5aa6927ece2ad926a55523cf8dba2df4b";
	/**
	 * The form prefix of a token request; tests append SIGNATURE or a wrong value.
	 */
	private static final String SIGNED = "appId=demo-app&timestamp=1700000000&nonceStr=n0nce&signature=";
	private static final HttpClient http = HttpClient.newHttpClient();
	private static Server program;
	private static String base;

	@BeforeClass
	public static void startProgram() throws Exception {
		mdb.getCollection("sys_apps").insertOne(new Document("app_id", "demo-app").append("app_secret", "demo-secret"));
		// jh_open_id lets the user and openid routes find ann.
		mdb.getCollection("sys_user").insertOne(new Document("loginname", "ann").append("pwd", "ann-pwd").append("jh_open_id", "open-ann"));
		// Asks the OS for a free port and closes the socket, so that Jetty can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			base = "http://127.0.0.1:" + socket.getLocalPort();
			// Overrides the port in server.properties, because Resources.getString looks at system
			// properties first.
			System.setProperty("port", String.valueOf(socket.getLocalPort()));
		}
		// Only the URI is overridden; the database name still comes from server.properties.
		System.setProperty("mongo.uri", uri);
		// start returns once Jetty is listening, so tests may send requests straight away.
		program = Main.start();
	}

	@AfterClass
	public static void stopProgram() throws Exception {
		program.stop();
	}

	private static HttpResponse<String> post(String path, String form) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static JSONObject json(String path, String form) throws Exception {
		HttpResponse<String> response = post(path, form);
		// The body serves as the assertion message, so a failed call shows the server's msg.
		assertEquals(response.body(), 200, response.statusCode());
		return new JSONObject(response.body());
	}

	private static String newAccessToken() throws Exception {
		return json("/oauth-access_token", SIGNED + SIGNATURE).getString("access_token");
	}

	private static String cookie(HttpResponse<String> response) {
		// Pulls the 32-hex-digit token out of a header such as "access_token=<token>; Path=/".
		// With no header, it returns "".
		return response.headers().firstValue("Set-Cookie").orElse("").replaceAll("^access_token=([0-9a-f]{32});.*", "$1");
	}

	@Test
	public void signature() throws Exception {
		// The route is expected to echo timestamp and nonce_str under the getter names of
		// Signature.
		JSONObject sign = json("/oauth_test-signature", "appId=demo-app&appSecret=demo-secret&timestamp=1700000000&nonceStr=n0nce");
		assertEquals(SIGNATURE, sign.getString("signature"));
		assertEquals("1700000000", sign.getString("timestamp"));
		assertEquals("n0nce", sign.getString("nonce_str"));
	}

	@Test
	public void accessTokenUnderBothPaths() throws Exception {
		// Both path prefixes must behave alike.
		for (String path : new String[] { "/oauth-access_token", "/oauth_test-access_token" }) {
			String token = json(path, SIGNED + SIGNATURE).getString("access_token");
			// Expects the issued token to be stored with st "N".
			assertEquals(1, mdb.getCollection("sys_apps_sign").countDocuments(new Document("access_token", token).append("st", "N")));
		}
	}

	@Test
	public void userUnderBothPaths() throws Exception {
		for (String path : new String[] { "/oauth-user", "/oauth_test-user" }) {
			// A fresh token for each path; the answer must carry ann's fields but not pwd.
			JSONObject user = json(path, "access_token=" + newAccessToken() + "&jh_open_id=open-ann").getJSONObject("user");
			assertEquals("ann", user.getString("loginname"));
			assertFalse(user.has("pwd"));
		}
	}

	@Test
	public void loginByNameAndPwd() throws Exception {
		HttpResponse<String> response = post("/oauth-by-name-pwd", "name=ann&pwd=ann-pwd");
		assertEquals(200, response.statusCode());
		// The session record's name is the cookie token, and its value holds the fields of the
		// user that setSessionUser stored.
		Document session = mdb.getCollection("sys_session").find(new Document("name", cookie(response))).first();
		assertEquals("ann", session.get("value", Document.class).get("loginname"));
	}

	@Test
	public void loginByOpenId() throws Exception {
		String token = newAccessToken();
		// This route takes the token as at and the open id as openId.
		HttpResponse<String> response = post("/oauth-by-openid", "at=" + token + "&openId=open-ann");
		JSONObject user = new JSONObject(response.body()).getJSONObject("user");
		assertEquals("ann", user.getString("loginname"));
		assertFalse(user.has("pwd"));
		Document sign = mdb.getCollection("sys_apps_sign").find(new Document("access_token", token)).first();
		// Expects the token record to gain the open id and an online time once the user logs in.
		assertEquals("open-ann", sign.get("jh_open_id"));
		assertNotNull(sign.getDate("online_time"));
		assertEquals(1, mdb.getCollection("sys_session").countDocuments(new Document("name", cookie(response))));
	}

	@Test
	public void exitRedirectsWithCustName() throws Exception {
		// A GET with no redirect following, so the 302 itself is seen.
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + "/exit?index=/home&cust_name=Ann")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").get().endsWith("/home?cust_name=Ann"));
		// An absolute outside index is refused with 500.
		response = http.send(HttpRequest.newBuilder(URI.create(base + "/exit?index=http://example.com/")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(500, response.statusCode());
		assertEquals("错误的index", new JSONObject(response.body()).getString("msg"));
	}

	@Test
	public void errorPaths() throws Exception {
		String token = newAccessToken();
		// A signature of "0" cannot match, so accessToken throws.
		refused("/oauth-access_token", SIGNED + "0", "signature验证失败");
		refused("/oauth-user", "access_token=" + token + "&jh_open_id=nobody", "错误的jh_open_id");
		refused("/oauth-user", "access_token=unknown&jh_open_id=open-ann", "access_token【unknown】验证失败或者已经过期");
		refused("/oauth-by-name-pwd", "name=ann&pwd=bad", "用户名或密码错误");
		refused("/oauth-by-openid", "at=" + token + "&openId=open-ann&usrClz=java.lang.String", "错误的usrClz");
		// An unknown path gets 404 from Dispatcher, before any action runs.
		assertEquals(404, post("/nothing", "").statusCode());
		// A GET on a POST-only route gets 405.
		assertEquals(405, http.send(HttpRequest.newBuilder(URI.create(base + "/oauth-user")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	/**
	 * Dispatcher turns every thrown exception into a 500 whose msg is the exception's message,
	 * which this checks.
	 */
	private static void refused(String path, String form, String message) throws Exception {
		HttpResponse<String> response = post(path, form);
		assertEquals(500, response.statusCode());
		assertEquals(message, new JSONObject(response.body()).getString("msg"));
	}
}
