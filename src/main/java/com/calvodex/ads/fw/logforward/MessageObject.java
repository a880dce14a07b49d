/*
 * Holds one queued log message, the names of the profiles it goes to, and an optional time that
 * picks the timed send path.
 */
package com.calvodex.ads.fw.logforward;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class MessageObject {

	private JSONObject msg;
	private List<String> profiles;
	private Long time;
	private static Logger logger = Logger.getLogger("ADSLogger");

	public MessageObject(JSONObject msg, List profiles) {
		this.msg = msg;
		this.profiles = profiles;
		this.time = null;
	}

	public MessageObject(JSONObject msg, List profiles, Long time) {
		this.msg = msg;
		this.profiles = profiles;
		this.time = time;
	}

	/**
	 * Builds a new map on each call, turning every value into its toString text, e.g. 5 becomes
	 * "5". If reading a key throws, the map filled so far is returned.
	 */
	public HashMap getMessage() {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			Iterator<String> keys = msg.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, msg.get(key).toString());
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "MessageObject.getMessage", e);
		}
		return map;
	}

	public List<String> getProfiles() {
		return profiles;
	}

	public Long getTime() {
		return time;
	}
}
