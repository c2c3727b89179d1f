/*
 * Static analytics hooks: one takes a screen name, and two overloads take an event's category,
 * action, label and an optional value.
 */
package com.calvotro.jewel.ui.utils;

public class AnalyticsHelper {
	public static void sendScreen(String name) {
	}

	public static void sendEvent(String category, String action, String label) {
	}

	public static void sendEvent(String category, String action, String label, String value)
	{
	}
}
