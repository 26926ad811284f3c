/*
 * Serves the app-credential handshake and login routes, writing each result into the inherited obj
 * JSON. A client first posts appId, appSecret, nonce and timestamp to get a signature from
 * OAuth2.sign, exchanges that signature for an access token through OAuth2.accessToken, then uses
 * the token with a jh_open_id to read or log in the matching sys_user record. A token counts only
 * while a sys_apps_sign document holds it with st "N". Session login by name and password and a
 * relative-only exit redirect complete the routes; each test route calls the same helper as its
 * counterpart with different route flags.
 */
package com.privolix.server.auth;

import com.privolix.User;
import com.privolix.server.BasicAction;
import com.privolix.server.Route;
import com.privolix.server.db.mgo.MgoBean;
import com.privolix.server.m.ContentType;
import com.privolix.server.m.HttpMethod;
import com.privolix.server.tools.SystemUtils;
import com.mongodb.BasicDBObject;

import java.net.URI;
import java.util.Date;

import org.json.JSONObject;

public class OAuth2Action extends BasicAction {

	/**
	 * 获取access_token<br />
	 * body是请求参数appId、signature、nonceStr、timestamp<ASCII编码><br />
	 * signature的值有signature测试方法产生<br />
	 * 
	 * @throws Exception
	 */
	@Route(value = "/oauth_test-access_token", conn = false, mdb = true, m = HttpMethod.POST, type = ContentType.JSON)
	public void testaccess_token() throws Exception {
		// Same four parameters and helper as /oauth-access_token, so both routes return the same
		// access_token field.
		String appId = getParameter("appId");
		String signature = getParameter("signature");
		String timestamp = getParameter("timestamp");
		String nonceStr = getParameter("nonceStr");
		access_token(appId, signature, timestamp, nonceStr);
	}

	@Route(value = "/oauth_test-signature", conn = false, mdb = true, m = HttpMethod.POST, type = ContentType.JSON)
	public void testsignature() throws Exception {
		// Takes the secret itself and echoes back the signature, timestamp and nonce that the
		// access-token route expects as input.
		String appId = getParameter("appId");
		String appSecret = getParameter("appSecret");
		String timestamp = getParameter("timestamp");
		String nonceStr = getParameter("nonceStr");
		signature(appId, appSecret, timestamp, nonceStr);
	}

	/**
	 * 获取用户信息<br />
	 * body是请求参数jh_open_id、access_token<ASCII编码><br />
	 */
	@Route(value = "/oauth_test-user", conn = false, mdb = true, m = HttpMethod.POST, type = ContentType.JSON)
	public void testuser(String type) throws Exception {
		String access_token = getParameter("access_token");
		String jh_open_id = getParameter("jh_open_id");
		user(access_token, jh_open_id);
	}

	/**
	 * 获取access_token<br />
	 * body是请求参数appId、signature、nonceStr、timestamp<ASCII编码><br />
	 * 
	 * @throws Exception
	 */
	@Route(value = "/oauth-access_token", conn = false, mdb = false, m = HttpMethod.POST, type = ContentType.JSON)
	public void oauthAccessToken() throws Exception {
		String appId = getParameter("appId");
		String signature = getParameter("signature");
		String timestamp = getParameter("timestamp");
		String nonceStr = getParameter("nonceStr");
		access_token(appId, signature, timestamp, nonceStr);
	}

	@Route(value = "/oauth-user", conn = false, mdb = false, m = HttpMethod.POST, type = ContentType.JSON)
	public void oauthUser() throws Exception {
		String access_token = getParameter("access_token");
		String jh_open_id = getParameter("jh_open_id");
		user(access_token, jh_open_id);
	}

	@Route(value = "/exit", conn = false, mdb = false, m = HttpMethod.GET, type = ContentType.HTML)
	public void oauthExit() throws Exception {
		String index = getParameter("index");
		String cust_name = getParameter("cust_name");
		// new URI throws on a malformed index, and a null index makes the constructor throw, so
		// neither reaches the redirect.
		URI target = new URI(index);
		if (target.getScheme() != null || target.getRawAuthority() != null) {
			throw new Exception("错误的index");
		}
		// A blank value or the literal text "null" is dropped; index "/main" with cust_name "abc"
		// redirects to "/main?cust_name=abc", with the value appended unencoded.
		if (cust_name != null && cust_name.length() > 0 && !"null".equalsIgnoreCase(cust_name)) {
			index += "?cust_name=" + cust_name;
		}
		response.sendRedirect(index);
	}

	@Route(value = "/oauth-by-name-pwd", conn = true, mdb = false, m = HttpMethod.POST, type = ContentType.JSON)
	public void oauthByNamePwd() throws Exception {
		String name = getParameter("name");
		String pwd = getParameter("pwd");
		User user = new User();
		try {
			// The session user is set only if validite returns without throwing; any exception
			// reaches the caller unchanged.
			user.validite(name, pwd, this);
			SystemUtils.setSessionUser(user, request, response);
		} catch (Exception e) {
			throw e;
		}
	}

	@Route(value = "/oauth-by-openid", conn = false, mdb = true, m = HttpMethod.POST, type = ContentType.JSON)
	public void oauthByOpenId() throws Exception {
		// The token comes from parameter "at" through request.getParameter, not through
		// getParameter like the other values.
		String access_token = request.getParameter("at");
		String openId = getParameter("openId");
		String userClz = getParameter("usrClz");
		if (userClz == null || userClz.length() <= 0) {
			userClz = User.class.getName();
		}
		// Loading without initialization and then checking assignability means only User or a
		// subclass is ever instantiated; newInstance needs a public no-argument constructor.
		Class<?> clz = Class.forName(userClz, false, OAuth2Action.class.getClassLoader());
		if (!User.class.isAssignableFrom(clz)) {
			throw new Exception("错误的usrClz");
		}
		User user = (User) clz.newInstance();
		MgoBean bean = new MgoBean(this);
		// The bean keeps only its latest query result, so signId has to be read before the
		// sys_user lookup replaces it.
		bean.findOne("sys_apps_sign", new BasicDBObject("access_token", access_token).append("st", "N"));
		if (bean.getResultSize() > 0) {
			String signId = bean.getStringValue("_id");
			if (bean.findOne("sys_user", new BasicDBObject("jh_open_id", openId)) > 0) {
				String name = bean.getStringValue("loginname");
				String pwd = bean.getStringValue("pwd");
				// Validation reuses the loginname and pwd stored on the sys_user record rather
				// than anything sent by the client.
				user.validite(name, pwd, this);
				// Stamps the sign record found above, by its id, with the open id that used the
				// token and the current time.
				bean.updateOne("sys_apps_sign", new BasicDBObject("jh_open_id", openId).append("online_time", new Date()), signId);
				obj.put("user", user.getM());
				// pwd is stripped from the JSON placed in the response.
				obj.getJSONObject("user").remove("pwd");
				SystemUtils.setSessionUser(user, request, response);
			} else {
				throw new Exception("错误的jh_open_id");
			}
		} else {
			throw new Exception("access_token【" + access_token + "】验证失败或者已经过期");
		}
	}

	/**
	 * Runs the same token check as oauthByOpenId but only returns the sys_user document without
	 * pwd and sets no session.
	 */
	private void user(String access_token, String jh_open_id) throws Exception {
		MgoBean bean = new MgoBean(this);
		bean.findOne("sys_apps_sign", new BasicDBObject("access_token", access_token).append("st", "N"));
		if (bean.getResultSize() > 0) {
			if (bean.findOne("sys_user", new BasicDBObject("jh_open_id", jh_open_id)) > 0) {
				JSONObject user = bean.toJson();
				user.remove("pwd");
				obj.put("user", user);
			} else {
				throw new Exception("错误的jh_open_id");
			}
		} else {
			throw new Exception("access_token【" + access_token + "】验证失败或者已经过期");
		}
	}

	private void signature(String appId, String appSecret, String timestamp, String nonce_str) throws Exception {
		OAuth2 oa = new OAuth2();
		Signature sign = oa.sign(appId, appSecret, nonce_str, timestamp);
		obj.put("signature", sign.getSignature());
		obj.put("timestamp", sign.getTimestamp());
		obj.put("nonce_str", sign.getNonce_str());
	}

	private void access_token(String appId, String signature, String timestamp, String nonceStr) throws Exception {
		OAuth2 oa = new OAuth2();
		String at = oa.accessToken(appId, signature, timestamp, nonceStr, this);
		obj.put("access_token", at);
	}
}
