/*
 * Process-wide lookup maps keyed by string that any class can read or fill; they are plain
 * HashMaps with no locking.
 */
package com.hyphenate.easeui.utils;

import java.util.HashMap;

public class HashMapUser {
	public static HashMap<String, String> userAvatarHashMap = new HashMap<String, String>();
	public static HashMap<String, String> userNickNameHashMap = new HashMap<String, String>();
	public static HashMap<String, String> userIdHashMap = new HashMap<String, String>();
	public static HashMap<String, Integer> eventIdHashMap = new HashMap<String,Integer>();
	

}
