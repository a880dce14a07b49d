/*
 * Holds one SoD group profile: its id, name, base-profile flag, conflict type and list of
 * GroupProfile entries. It renders the first four of these as a JSON options object.
 */
package com.calvodex.ads.fw.grc.handlers;

import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.GroupProfile;

import java.util.List;

import org.json.JSONObject;

public class SoDGroupProfileHandler {

	/**
	 * Key for the base-profile flag, shared by both getOptions overloads.
	 */
	private static final String IS_BASE_PROFILE="isBaseProfile";

	private Long id; //id always for group profile

	private String name;

	private boolean isBaseProfile;

	private SODConstants.ConflictConfig type;

	/**
	 * Not included in either getOptions output; reached only through its getter and setter.
	 */
	private List<GroupProfile> groupProfileList;

	/**
	 * type must be set, because getValue is called on it. A null id or name leaves that key out,
	 * since org.json's put removes a key when given null.
	 */
	public JSONObject getOptions()
	{
		JSONObject inputOptions=new JSONObject();
		inputOptions.put("id", this.id);
		inputOptions.put("name", this.name);
		inputOptions.put("type", this.type.getValue());
		inputOptions.put(IS_BASE_PROFILE, this.isBaseProfile);
		return inputOptions;
	}
	/**
	 * Same as getOptions() but puts savedCriteria under "name" in place of the stored name.
	 */
	public JSONObject getOptions(JSONObject savedCriteria)
	{
		JSONObject inputOptions=new JSONObject();
		inputOptions.put("id", this.id);
		inputOptions.put("name",savedCriteria);
		inputOptions.put("type", this.type.getValue());
		inputOptions.put(IS_BASE_PROFILE, this.isBaseProfile);
		return inputOptions;
	}
	/**
	 * groupProfileList is kept as the same list object, so later changes made through the caller's
	 * reference show here.
	 */
	public SoDGroupProfileHandler(Long id,String name,boolean isBaseProfile,SODConstants.ConflictConfig type,List<GroupProfile> groupProfileList) {
		this.id = id;
		this.name = name;
		this.isBaseProfile = isBaseProfile;
		this.type = type;
		this.groupProfileList = groupProfileList;
	}

	public Long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public boolean isBaseProfile() {
		return isBaseProfile;
	}
	public SODConstants.ConflictConfig getType() {
		return type;
	}
	public List<GroupProfile> getGroupProfileList() {
		return groupProfileList;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setBaseProfile(boolean isBaseProfile) {
		this.isBaseProfile = isBaseProfile;
	}
	public void setType(SODConstants.ConflictConfig type) {
		this.type = type;
	}
	public void setGroupProfileList(List<GroupProfile> groupProfileList) {
		this.groupProfileList = groupProfileList;
	}
}
