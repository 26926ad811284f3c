package com.privolix.server.tools;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class Utils {
	public static String getMapStringValue(Map<String, String> map, String key) {
		String val = map.get(key);
		// Returns "" for a missing key or a null value, so callers never get null.
		return val == null ? "" : val;
	}

	public static String getListString(Object[] items) {
		// Joins with commas and prints nulls as "null", so {1, null, "a"} gives "1,null,a".
		return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(","));
	}

	public static String getFileNameWithoutExt(String name) {
		int dot = name.lastIndexOf('.');
		// The last dot is the one that counts: "a.b.xml" gives "a.b", "x" stays "x", and ".hidden"
		// gives "".
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * True for Boolean.TRUE and the texts "true", "y" and "1" in any case.
	 */
	public static boolean isTrue(Object o) {
		String s = String.valueOf(o);
		// "1" must match exactly, and null becomes "null", which is false.
		return "true".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s) || "1".equals(s);
	}
}
