package com.privolix.server;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class BasicAction extends Action {
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected JSONObject obj;

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	/**
	 * The access_token cookie that SystemUtils.setSessionUser hands out, or null without one.
	 */
	public String getAccessToken() {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if ("access_token".equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
