/*
 * Request methods a Route accepts; Dispatcher compares the constant's name with the request's
 * method.
 */
package com.privolix.server.m;

public enum HttpMethod {
	GET, POST
}
