/*
 * Holds a computed signature with the timestamp and nonce it was made from, as OAuth2.sign returns
 * it and routes echo it.
 */
package com.privolix.server.auth;

public class Signature {
	private String signature;
	private String timestamp;
	private String nonce_str;

	public Signature(String signature, String timestamp, String nonce_str) {
		this.signature = signature;
		this.timestamp = timestamp;
		this.nonce_str = nonce_str;
	}

	public String getSignature() {
		return signature;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getNonce_str() {
		return nonce_str;
	}
}
