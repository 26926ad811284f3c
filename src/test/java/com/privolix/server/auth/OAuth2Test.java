/*
 * Calls OAuth2 and User directly against the shared in-memory database. sign must reproduce a
 * known SHA-1 value, accessToken must store and return a token only for a known app with the right
 * signature, and validite must reject a wrong password.
 */
package com.privolix.server.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privolix.MongoTest;
import com.privolix.User;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

public class OAuth2Test extends MongoTest {
	/** SHA-1 of appId=demo-app&appSecret=demo-secret&nonceStr=n0nce&timestamp=1700000000 */
	static final String SIGNATURE = "a2ac35a5aa6927ece2ad926a55523cf8dba2df4b";

	@BeforeClass
	public static void seed() {
		// Seeded once for the class; accessToken reads app_secret from here.
		mdb.getCollection("sys_apps").insertOne(new Document("app_id", "demo-app").append("app_secret", "demo-secret"));
		mdb.getCollection("sys_user").insertOne(new Document("loginname", "ann").append("pwd", "ann-pwd"));
	}

	@Test
	public void signHashesParametersInAsciiOrder() throws Exception {
		assertEquals(SIGNATURE, new OAuth2().sign("demo-app", "demo-secret", "n0nce", "1700000000").getSignature());
	}

	@Test
	public void accessTokenAcceptsRightSignature() throws Exception {
		String token = new OAuth2().accessToken("demo-app", SIGNATURE, "1700000000", "n0nce", action);
		// 32 lowercase hex digits: a UUID with its hyphens removed.
		assertTrue(token.matches("[0-9a-f]{32}"));
		Document sign = mdb.getCollection("sys_apps_sign").find(new Document("access_token", token)).first();
		assertEquals("demo-app", sign.get("app_id"));
		// Expects the stored record to carry st "N" along with app_id.
		assertEquals("N", sign.get("st"));
	}

	@Test
	public void accessTokenRefusesWrongSignatureOrApp() {
		// The signature contains 'a', so replacing it yields a different, wrong value.
		refused("demo-app", SIGNATURE.replace('a', 'b'), "signature验证失败");
		// The app is looked up before the signature, so an unknown app fails even with a correct
		// signature.
		refused("other-app", SIGNATURE, "错误的appId");
	}

	private void refused(String appId, String signature, String message) {
		try {
			new OAuth2().accessToken(appId, signature, "1700000000", "n0nce", action);
			// fail() throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void validiteRefusesWrongPassword() {
		try {
			new User().validite("ann", "bad", action);
			fail();
		} catch (Exception e) {
			assertEquals("用户名或密码错误", e.getMessage());
		}
	}
}
