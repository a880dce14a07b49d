package com.calvodex.rmp.ad.backup;

import com.calvodex.rmp.ad.rangedattributes.ForwardLinkManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * State of one Active Directory backup run: the data of each object backed up so far, by its
 * GUID (lowercase text); an object's data holds its DN as OBJECT_DN.
 */
public class BackupImpl {

	/**
	 * A ConcurrentHashMap: neither a null GUID nor null data can be stored.
	 */
	public final Map<String, JSONObject> backedupObjectsData = new ConcurrentHashMap<String, JSONObject>();

	/** The objects met by forward links in this run, by their current info id. */
	public final ForwardLinkManager forwardLinkManager = new ForwardLinkManager();
}
