/*
 * Holds the JSON models for one layout, with one public field for each kind of layout data. Each
 * setter only stores the reference it is given. Callers that later change that same JSONObject
 * therefore change what this holder exposes. A field stays null until its setter runs.
 */
package com.calvodex.ads.fw.common.layout;

import java.util.logging.Logger;

import org.json.JSONObject;

public class LayoutDataContainer 
{
	/**
	 * Every field is public and starts null, so readers must check for null when the matching
	 * setter may not have been called.
	 */
	public JSONObject layoutsBasedOnGroups = null;
	public JSONObject layouts = null;
	public JSONObject tabs = null;
	public JSONObject tabContainers = null;
	public JSONObject containers = null;
	public JSONObject containerMenus = null;
	public JSONObject containerOptions = null;
	public JSONObject containerComponent = null;
	public JSONObject containerNavigator = null;
	public JSONObject rhsContainers = null;
	public JSONObject headerContainers = null;
	public JSONObject component = null;
	Logger out = Logger.getLogger("ADSLayoutLogger");
	
	
	/**
	 * Setter names differ from field names: setLayoutsBasedOnGroup writes layoutsBasedOnGroups,
	 * and setTab writes tabs. Search by setter when tracing writes.
	 */
	public void setLayoutsBasedOnGroup(JSONObject dataModel)
	{
		this.layoutsBasedOnGroups = dataModel;
	}
	
	public void setLayout(JSONObject dataModel)
	{
		this.layouts = dataModel;
	}
	
	public void setTab(JSONObject dataModel)
	{
		this.tabs = dataModel;
	}
	
	public void setTabContainer(JSONObject dataModel)
	{
		this.tabContainers = dataModel;
	}
	
	public void setContainer(JSONObject dataModel)
	{
		this.containers = dataModel;
	}
	
	public void setContainerMenus(JSONObject dataModel)
	{
		this.containerMenus = dataModel;
	}
	
	public void setContainerOptions(JSONObject dataModel)
	{
		this.containerOptions = dataModel;
	}
	
	public void setContainerComponent(JSONObject dataModel)
	{
		this.containerComponent = dataModel;
	}
	
	public void setRHSContainers(JSONObject dataModel)
	{
		this.rhsContainers = dataModel;
	}

	public void setHeaderContainers(JSONObject headerContainers) {
		this.headerContainers = headerContainers;
	}
	
	
	public void setComponent(JSONObject component) 
	{
		this.component = component;
	}


}
