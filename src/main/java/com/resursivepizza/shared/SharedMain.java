package com.resursivepizza.shared;

/**
 * Holds a log tag; setLogTag returns the tag it stores.
 */
public class SharedMain {
	public static String LOG_TAG = "";

	public static String setLogTag(String tag) {
		LOG_TAG = tag;
		return tag;
	}
}
