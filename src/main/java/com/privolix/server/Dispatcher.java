/*
 * Serves every HTTP request by reflection. The constructor maps each @Route path of the given
 * action classes to its method. service then looks up the request's path info, checks the HTTP
 * method, builds a fresh instance of the method's declaring class and invokes the method. A JSON
 * route's obj is written back with status 200; any exception becomes status 500 with a msg field.
 */
package com.privolix.server;

import com.privolix.server.m.ContentType;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Answers each request with the @Route method of its path, on a new instance of the action.
 */
public class Dispatcher extends HttpServlet {
	private final MongoDatabase mdb;
	/**
	 * Maps a path to its handler; if two methods declare the same path, the one registered last
	 * replaces the other.
	 */
	private final Map<String, Method> routes = new HashMap<String, Method>();

	public Dispatcher(MongoDatabase mdb, Class<?>... actions) {
		this.mdb = mdb;
		for (Class<?> action : actions) {
			for (Method method : action.getMethods()) {
				Route route = method.getAnnotation(Route.class);
				if (route != null) {
					routes.put(route.value(), method);
				}
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Method method = routes.get(request.getPathInfo());
		if (method == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Route route = method.getAnnotation(Route.class);
		// Each route accepts one method only, so a GET on a POST route gets 405.
		if (!route.m().name().equals(request.getMethod())) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		// Set before the action reads any parameter, so that form values decode as UTF-8.
		request.setCharacterEncoding("UTF-8");
		try {
			// A new instance per request keeps request, response and obj from being shared by
			// concurrent requests; a class that is not a BasicAction fails the cast and ends in
			// the 500 answer.
			BasicAction action = (BasicAction) method.getDeclaringClass().getDeclaredConstructor().newInstance();
			action.mdb = mdb;
			action.request = request;
			action.response = response;
			action.obj = new JSONObject();
			method.invoke(action, new Object[method.getParameterCount()]);
			if (route.type() == ContentType.JSON) {
				answer(response, HttpServletResponse.SC_OK, action.obj);
			}
		} catch (Exception e) {
			// invoke wraps whatever the action throws, so the action's own exception is unwrapped
			// to send its message; a null message goes out as the text "null".
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new JSONObject().put("msg", String.valueOf(cause.getMessage())));
		}
	}

	private void answer(HttpServletResponse response, int status, JSONObject json) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json.toString());
	}
}
