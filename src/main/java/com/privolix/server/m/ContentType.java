/*
 * How Dispatcher answers a route: JSON writes obj, while HTML leaves the response to the action.
 */
package com.privolix.server.m;

public enum ContentType {
	JSON, HTML
}
