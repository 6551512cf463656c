// Stand-in for the ShareSDK social sign-in and sharing SDK: the accounts and friends of each
// platform come from the data file sharesdk.json on the classpath, and what the app sends
// (shares, follows, custom API calls) is kept in the list "sent".
package cn.sharesdk.framework;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ShareSDK {

	/**
	 * Every share, followFriend and customerProtocol request that reached a platform, in order:
	 * "platform", "action" and the request's fields.
	 */
	public static final ArrayList<HashMap<String, Object>> sent = new ArrayList<HashMap<String, Object>>();

	private static HashMap<String, Object> platforms;

	public static void initSDK(Context context) {
		try {
			InputStream in = ShareSDK.class.getClassLoader().getResourceAsStream("sharesdk.json");
			platforms = (HashMap<String, Object>) toJava(new JSONObject(new String(in.readAllBytes(), "UTF-8")));
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("cannot read sharesdk.json", e);
		}
	}

	public static void stopSDK(Context context) {
		platforms = null;
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}

	/** The platform's entry in the data file (id, token, name, user, friends), or null when it has none. */
	static HashMap<String, Object> getAccount(String name) {
		return (HashMap<String, Object>) platforms.get(name);
	}

	private static Object toJava(Object json) throws Exception {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		return json;
	}
}
