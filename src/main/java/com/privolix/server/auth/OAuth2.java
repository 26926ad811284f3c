package com.privolix.server.auth;

import com.privolix.server.Action;
import com.privolix.server.db.mgo.MgoBean;
import com.mongodb.BasicDBObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.bson.Document;

public class OAuth2 {

	/**
	 * signature is the lowercase hex SHA-1 of the parameters, named in ASCII order:
	 * appId=…&appSecret=…&nonceStr=…&timestamp=…
	 */
	public Signature sign(String appId, String appSecret, String nonce_str, String timestamp) throws Exception {
		String text = "appId=" + appId + "&appSecret=" + appSecret + "&nonceStr=" + nonce_str + "&timestamp=" + timestamp;
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		return new Signature(String.format("%040x", new BigInteger(1, digest)), timestamp, nonce_str);
	}

	/**
	 * Checks the signature against the app's app_secret in sys_apps, then records a new
	 * access_token in sys_apps_sign and returns it.
	 */
	public String accessToken(String appId, String signature, String timestamp, String nonceStr, Action action) throws Exception {
		MgoBean bean = new MgoBean(action);
		if (bean.findOne("sys_apps", new BasicDBObject("app_id", appId)) <= 0) {
			throw new Exception("错误的appId");
		}
		Signature sign = sign(appId, bean.getStringValue("app_secret"), nonceStr, timestamp);
		if (!sign.getSignature().equals(signature)) {
			throw new Exception("signature验证失败");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		bean.insert("sys_apps_sign", new Document("app_id", appId).append("access_token", token)
				.append("timestamp", timestamp).append("nonce_str", nonceStr));
		return token;
	}
}
