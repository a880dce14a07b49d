/*
 * Holds the JSON data models for one layout view in public fields: groups, layouts, tabs, tab
 * containers, containers, menus, options, components, navigator, RHS and header containers. Each
 * field starts null until its setter runs. Each setter stores the given object itself, so later
 * changes made through either reference show in both.
 */
package com.calvodex.ads.fw.layout;

import java.util.logging.Logger;

import org.json.JSONObject;

public class LayoutDataContainer{

	/**
	 * Filled by setLayoutsBasedOnGroup; the method name lacks the trailing "s".
	 */
	public JSONObject layoutsBasedOnGroups = null;
	public JSONObject layouts = null;
	public JSONObject tabs = null;
	public JSONObject tabContainers = null;
	public JSONObject containers = null;
	public JSONObject containerMenus = null;
	public JSONObject containerOptions = null;
	public JSONObject containerComponent = null;
	/**
	 * No setter is declared for this field; it is assigned only by direct field access.
	 */
	public JSONObject containerNavigator = null;
	public JSONObject rhsContainers = null;
	public JSONObject headerContainers=null;
	
	Logger out = Logger.getLogger("ADSLayoutLogger");
	
	public LayoutDataContainer(){
		
	}
	
	public void setLayoutsBasedOnGroup(JSONObject dataModel){
		this.layoutsBasedOnGroups = dataModel;
	}
	
	public void setLayout(JSONObject dataModel){
		this.layouts = dataModel;
	}
	
	/**
	 * Stores into the plural field tabs.
	 */
	public void setTab(JSONObject dataModel){
		this.tabs = dataModel;
	}
	
	public void setTabContainer(JSONObject dataModel){
		tabContainers = dataModel;
	}
	
	public void setContainer(JSONObject dataModel){
		containers = dataModel;
	}
	
	public void setContainerMenus(JSONObject dataModel) {
		containerMenus = dataModel;
	}
	
	public void setContainerOptions(JSONObject dataModel){
		containerOptions = dataModel;
	}
	
	public void setContainerComponent(JSONObject dataModel){
		containerComponent = dataModel;
	}
	
	public void setRHSContainers(JSONObject dataModel) {
		rhsContainers = dataModel;
	}

	/**
	 * The parameter shadows the field, hence the this-qualified assignment.
	 */
	public void setHeaderContainers(JSONObject headerContainers) {
		this.headerContainers = headerContainers;
	}
}
