/*
 * Writes debug messages straight to standard output, with no levels.
 */
package com.privolix.server.log;

public class Logger {
	public static void debug(String msg) {
		System.out.println(msg);
	}
}
