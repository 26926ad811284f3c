package com.privolix;

import com.privolix.server.Action;
import com.privolix.server.db.mgo.MgoBean;
import com.mongodb.BasicDBObject;

import java.util.Map;

public class User {
	private Map<String, Object> m;

	/**
	 * Finds the sys_user document whose loginname and pwd equal name and pwd, as given, and keeps
	 * its fields.
	 */
	public void validite(String name, String pwd, Action action) throws Exception {
		MgoBean bean = new MgoBean(action);
		if (bean.findOne("sys_user", new BasicDBObject("loginname", name).append("pwd", pwd)) <= 0) {
			throw new Exception("用户名或密码错误");
		}
		m = bean.toMap();
	}

	public Map<String, Object> getM() {
		return m;
	}
}
