package com.avos.minute.auth;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What a share carries to ShareMessageActivity: "text", "imagepath", "imageurl", "videourl" and
 * "actionurl", each optional.
 */
public class ShareParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private HashMap<String, String> values = new HashMap<String, String>();

	public void putValue(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
