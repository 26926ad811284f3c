/*
 * Stores cache entries as MongoDB documents through one shared MgoBean whose latest query result
 * is read back after each call. Every public accessor is synchronized so one call cannot replace
 * that result while another is reading it.
 */
package com.privolix.server.cache;

import com.privolix.server.db.mgo.MgoBean;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoDatabase;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import org.bson.Document;

/**
 * Keeps each entry in the collection sys_session as name, value and expire_time (epoch ms). An
 * expired entry is never read again; setting its name anew inserts a fresh one.
 */
public class MGOSessionCache extends AbstractCache {
	private CacheType type = CacheType.MGO;
	private MgoBean bean = null;

	public MGOSessionCache(MongoDatabase md) {
		this.bean = new MgoBean(md);
	}

	@Override
	public void freeConnection() {

	}

	@Override
	public CacheType getType() {
		return type;
	}

	@Override
	public synchronized Object getParam(String name) throws Exception {
		if (bean.findOne("sys_session", live(name)) > 0) {
			return bean.toMap().get("value");
		}
		return null;
	}

	/**
	 * Expiry is strict: an entry whose expire_time equals the current millisecond no longer
	 * matches.
	 */
	private static BasicDBObject live(String name) {
		return new BasicDBObject("name", name).append("expire_time", new BasicDBObject("$gt", System.currentTimeMillis()));
	}

	@Override
	public synchronized void setParam(String name, Object value, int seconds) throws Exception {
		// Multiplying by 1000L widens to long first, so large second counts do not overflow int;
		// 1800 seconds gives now + 1,800,000.
		long expireTime = System.currentTimeMillis() + seconds * 1000L;
		// Only a live entry is updated; when none matches, a new document is inserted, leaving any
		// expired one with that name in place.
		if (bean.updateOne("sys_session", new BasicDBObject("value", value).append("expire_time", expireTime), live(name)) <= 0) {
			bean.insert("sys_session", new Document("name", name).append("value", value).append("expire_time", expireTime));
		}
	}

	@Override
	public synchronized void expire(String name, long liveTime) throws Exception {
		// liveTime is in seconds; a missing or already expired name is left unchanged.
		bean.updateOne("sys_session", new BasicDBObject("expire_time", System.currentTimeMillis() + liveTime * 1000L), live(name));
	}

	@Override
	public synchronized Enumeration<String> keys() {
		bean.find("sys_session", new BasicDBObject("expire_time", new BasicDBObject("$gt", System.currentTimeMillis())), null);
		Vector<String> names = new Vector<String>();
		for (Map<String, Object> m : bean.getValues()) {
			names.add(String.valueOf(m.get("name")));
		}
		return names.elements();
	}

}
