/*
 * Contract for a node in a tree of named items that reports its children, leaf status, link and
 * icon, and can render itself to JSON, optionally with all children or without details.
 */
package com.adventnet.sym.adsm.common.server.model;

import java.util.ArrayList;

import org.json.JSONObject;

public interface TreeObject {

	public String getName();

	public String getID();

	public ArrayList getChildObjectList();

	public boolean isLeaf();

	public String getActionLink();

	public String getImageIcon();

	public String getGuid();
	
    public String getDistinguishName();

	public JSONObject toJSONObject (String guid);

	public JSONObject toJSONObject (String guid,Boolean allChild);

	public JSONObject toJSONObject (String guid,Boolean allChild, Boolean noDetails);

	public Object convertToJSONObject(String key);
	
	public Object convertToJSONObject(String key, Boolean buildChildTree);

}
