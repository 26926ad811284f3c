package com.privolix.server.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privolix.MongoTest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Exercises MGOSessionCache on the sys_session collection: replacing a value, expiring an entry
 * and listing keys.
 */
public class MGOSessionCacheTest extends MongoTest {

	@Test
	public void setGetExpireAndKeys() throws Exception {
		MGOSessionCache cache = new MGOSessionCache(mdb);
		cache.setParam("a", Map.of("loginname", "ann"), 60);
		cache.setParam("b", "two", 60);
		// Setting an existing name replaces its value rather than adding a second record, so the
		// count stays at 2.
		cache.setParam("b", "three", 60);
		assertEquals("ann", ((Map<?, ?>) cache.getParam("a")).get("loginname"));
		assertEquals("three", cache.getParam("b"));
		assertEquals(2, mdb.getCollection("sys_session").countDocuments());
		// A negative lifetime expires the entry at once: getParam then returns null and keys
		// leaves it out.
		cache.expire("a", -1);
		assertNull(cache.getParam("a"));
		assertEquals(List.of("b"), Collections.list(cache.keys()));
		// Setting an expired name again brings it back with the new value.
		cache.setParam("a", "again", 60);
		assertEquals("again", cache.getParam("a"));
	}
}
