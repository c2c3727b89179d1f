/*
 * Static logging calls with empty bodies, so calling them has no effect.
 */
package com.calvotro.jewel.ui.utils;

public class LogHelper {
	public static void d(String tag, String message) {
	}

	public static void stamp(String message) {
	}
}
