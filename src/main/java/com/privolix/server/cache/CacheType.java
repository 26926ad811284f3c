/*
 * Kinds of cache that getType reports; MGO is the only one.
 */
package com.privolix.server.cache;

public enum CacheType {
	MGO
}
