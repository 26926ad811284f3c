package com.privolix.server.tools;

public class NettyUtils {
	/**
	 * The folder the program runs in; configures/ lies under it.
	 */
	public static String getRootContent() {
		return System.getProperty("user.dir");
	}
}
