package com.privolix.server.cache;

import com.privolix.server.db.mgo.MgoBean;
import com.mongodb.client.MongoDatabase;

import java.util.Enumeration;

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
	public Object getParam(String name) throws Exception {
		return null;
	}

	@Override
	public void setParam(String name, Object value, int seconds) throws Exception {

	}

	@Override
	public void expire(String name, long liveTime) throws Exception {
		Long.valueOf(liveTime);
	}

	@Override
	public Enumeration<String> keys() {
		
		return null;
	}

}
