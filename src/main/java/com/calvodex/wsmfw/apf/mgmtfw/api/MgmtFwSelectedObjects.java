/*
 * Groups the entities chosen for a task into USER and GROUP lists and keeps a set of their app
 * instance ids. That set is filled either on demand by getEntitiesAppInstanceSet or as a side
 * effect of toJSON. The set only grows, and ids that repeat across entities collapse into one
 * entry.
 */
package com.calvodex.wsmfw.apf.mgmtfw.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtFwSelectedObjects implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@JsonProperty("USER")
	private List<MgmtFwEntityObject> userObjects;
	@JsonProperty("GROUP")
	private List<MgmtFwEntityObject> groupObjects;
	public List<MgmtFwEntityObject> getUserObjects() {
		return userObjects;
	}
	public void setUserObjects(List<MgmtFwEntityObject> userObjects) {
		this.userObjects = userObjects;
	}
	/**
	 * Creates the list on first use, so adding works after Jackson left USER absent.
	 */
	public void addUserObject(MgmtFwEntityObject userObject)
	{
		if(userObjects==null)
		{
			userObjects = new ArrayList<>();
		}
		userObjects.add(userObject);
	}
	public List<MgmtFwEntityObject> getGroupObjects() {
		return groupObjects;
	}
	public void setGroupObjects(List<MgmtFwEntityObject> groupObjects) {
		this.groupObjects = groupObjects;
	}
	private Set<Long> appInstanceSet = new HashSet<>();
	/**
	 * Returns the stored set once it is non-empty and either list has entries. Otherwise it scans
	 * both lists and returns the set, which is empty if both lists are null or empty. Entities
	 * added after the set is filled are not scanned again by this method.
	 */
	public Set<Long> getEntitiesAppInstanceSet()
	{
		return ((userObjects!=null&&!userObjects.isEmpty()) || (groupObjects!=null&&!groupObjects.isEmpty()))&&!appInstanceSet.isEmpty()?appInstanceSet:constructAppInstanceSet();
	}
	private void constructAppInstanceSet(String key,List<MgmtFwEntityObject> objects)
	{
		if(objects!=null&&!objects.isEmpty())
		{
			for(MgmtFwEntityObject object:objects)
			{
				appInstanceSet.add(object.getAppInstanceId());
			}
		}
	}
	private Set<Long> constructAppInstanceSet() {
		constructAppInstanceSet("USER",userObjects);
		constructAppInstanceSet("GROUP",groupObjects);
		return appInstanceSet;
	}
	/**
	 * Writes only lists that have entries, so an empty selection gives {}; each entity's app
	 * instance id is also added to the shared set.
	 */
	public JSONObject toJSON()
	{
		JSONObject jsonObject = new JSONObject();
		addObjectsToJSON(jsonObject, "USER", userObjects);
		addObjectsToJSON(jsonObject, "GROUP", groupObjects);
		return jsonObject;
	}
	private void addObjectsToJSON(JSONObject jsonObject,String key,List<MgmtFwEntityObject> objects)
	{
		if(objects!=null&&!objects.isEmpty())
		{
			JSONArray jsonArray = new JSONArray();
			for(MgmtFwEntityObject object:objects)
			{
				appInstanceSet.add(object.getAppInstanceId());
				JSONObject obJSONObject = object.toJSON();
				jsonArray.put(obJSONObject);
			}
			jsonObject.put(key, jsonArray);
		}
	}
}
