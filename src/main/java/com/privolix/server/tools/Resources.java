/*
 * Loads settings from configures/server.properties under the working directory when the class is
 * first used.
 */
package com.privolix.server.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of configures/server.properties; a system property of the same name overrides one.
 */
public class Resources {
	private static final Properties settings = new Properties();

	static {
		try (InputStream in = new FileInputStream(NettyUtils.getRootContent() + "/configures/server.properties")) {
			settings.load(in);
		} catch (IOException e) {
			// If the file cannot be read, the class fails to initialize, and every later use of
			// Resources fails too.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Must stay below the static block, because static initializers run in text order and settings
	 * would otherwise still be empty.
	 */
	public static boolean DEVELOPMENT = Utils.isTrue(getString("development"));

	public static String getString(String key) {
		// A system property wins over the file; RoutesTest sets port and mongo.uri this way.
		return System.getProperty(key, settings.getProperty(key));
	}
}
