/*
 * Contract for a store of named values with lifetimes in seconds; SystemUtils keeps session users
 * in one, such as MGOSessionCache.
 */
package com.privolix.server.cache;

import java.util.Enumeration;

public abstract class AbstractCache {
	public abstract void freeConnection();

	public abstract CacheType getType();

	public abstract Object getParam(String name) throws Exception;

	public abstract void setParam(String name, Object value, int seconds) throws Exception;

	public abstract void expire(String name, long liveTime) throws Exception;

	public abstract Enumeration<String> keys();
}
