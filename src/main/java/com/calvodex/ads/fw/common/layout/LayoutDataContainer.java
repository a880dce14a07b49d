/*
 * Holds the JSON data models for the parts of one layout (groups, layouts, tabs, containers,
 * menus, filters, options, components, RHS and header containers), one public field per part. Each
 * field starts null and each setter only stores the reference it is given. containerNavigator has
 * no setter, so it is filled only by assigning the field directly.
 */
package com.calvodex.ads.fw.common.layout;

import org.json.JSONObject;

public class LayoutDataContainer {
	/**
	 * Every field is public and null until set, so any reader must handle null for a part that was
	 * never filled.
	 */
	public 		JSONObject layoutsBasedOnGroups = null;
	public 		JSONObject layouts = null;	
	public 		JSONObject tabs = null;
	public 		JSONObject tabContainers = null;
	public 		JSONObject tabIntegratedProductContainers = null;
	public 		JSONObject containers = null;	
	public 		JSONObject containerMenus = null;
	public 		JSONObject containerFilters = null;
	public 		JSONObject containerOptions = null;	
	public 		JSONObject containerComponent = null;
	public 		JSONObject containerNavigator = null;
	public 		JSONObject rhsContainers = null;
	public 		JSONObject headerContainers = null;
	public 		JSONObject component = null;	
	
	/**
	 * Like the other setters, this keeps the caller's object itself, so later changes to that
	 * object show through this container.
	 */
	public void setLayoutsBasedOnGroup(JSONObject dataModel) 
	{
		layoutsBasedOnGroups = dataModel;
	}
	
	public void setLayout(JSONObject dataModel) 
	{
		layouts = dataModel;
	}	
	
	public void setTab(JSONObject dataModel) 
	{
		tabs = dataModel;
	}	
	
	public void setTabContainer(JSONObject dataModel) 
	{
		tabContainers = dataModel;
	}	
	
	public void setTabIntegratedProductContainer(JSONObject dataModel) 
	{
		tabIntegratedProductContainers = dataModel;
	}	
	
	public void setContainer(JSONObject dataModel) 
	{
		containers = dataModel;
	}	
	
	public void setContainerMenus(JSONObject dataModel) 
	{
		containerMenus = dataModel;
	}	
	
	public void setContainerFilters(JSONObject dataModel) 
	{
		containerFilters = dataModel;
	}	
	
	public void setContainerOptions(JSONObject dataModel) 
	{
		containerOptions = dataModel;
	}	
	
	public void setContainerComponent(JSONObject dataModel) 
	{
		containerComponent = dataModel;
	}
	
	public void setRHSContainers(JSONObject dataModel) 
	{
		rhsContainers = dataModel;
	}
	
	public void setHeaderContainers(JSONObject headerContainers) {
		this.headerContainers = headerContainers;
	}
	public void setComponent(JSONObject component) {
		this.component = component;
	}
	
}
