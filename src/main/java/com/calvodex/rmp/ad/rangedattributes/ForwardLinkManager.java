package com.calvodex.rmp.ad.rangedattributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Objects met by the forward links of one backup run, by their current info id (CURRENTINFO_ID);
 * each object's data holds OBJECT_GUID and OBJECT_DN.
 */
public class ForwardLinkManager {

	/**
	 * A concurrent map lets backup threads add objects at the same time. It accepts no null keys
	 * or values.
	 */
	public final Map<Long, JSONObject> allObjectsByCurrentId = new ConcurrentHashMap<Long, JSONObject>();
}
