/*
 * Base of request-handling actions: Dispatcher fills request, response and obj before it calls a
 * route method.
 */
package com.privolix.server;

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
}
