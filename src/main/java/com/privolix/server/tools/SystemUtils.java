package com.privolix.server.tools;

import com.privolix.User;
import com.privolix.server.cache.AbstractCache;

import java.util.UUID;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class SystemUtils {
	private static AbstractCache sessionCache;

	public static void setSessionCache(AbstractCache cache) {
		sessionCache = cache;
	}

	/**
	 * Keeps the user's fields in the session cache for 30 minutes under a new token, which goes
	 * back as the access_token cookie.
	 */
	public static void setSessionUser(User user, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessionCache.setParam(token, user.getM(), 1800);
		Cookie cookie = new Cookie("access_token", token);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
}
