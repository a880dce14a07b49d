package com.calvodex.ads.fw.layout;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p> The class <code>LayoutDataContainer</code> is a container for
 * the layout data model (retrieved from persistence layer). All the
 * elements retrieved from persistence layer of all types of layout
 * data is stored in this.</p>
 */
public class LayoutDataContainer
{
	/**
	 * Each field stays null until its setter runs. Setters keep the given object itself, so later
	 * changes made through the caller's reference show here.
	 */
	public JSONObject layouts           = null;
	public JSONObject tabs              = null;
	public JSONObject tabContainers     = null;
	public JSONObject containers        = null;
	public JSONObject containerMenus    = null;
	public JSONObject containerOptions  = null;
	public JSONObject containerComponent = null;
	public JSONObject containerNavigator = null;
	public JSONObject rhsContainers      = null;
	
	/**
	 * Same logger name as the other layout classes, so their output goes to one logger.
	 */
	Logger out = Logger.getLogger("ADSLayoutLogger");
	 	  
	/**
	 * Setter for Layouts Data.
	 */
	
	public void setLayout(JSONObject dataModel)
	{
		layouts = dataModel ;
	}
	
	/**
	 * Setter for Tabs Data.
	 */
	
	public void setTab(JSONObject dataModel)
	{
		tabs = dataModel ;
	}
	
	/**
	 * Setter for TabContainers Data.
	 */
	
	public void setTabContainer(JSONObject dataModel)
	{
		tabContainers = dataModel ;
	}
	
	/**
	 * Setter for Containers Data.
	 */
	
	public void setContainer(JSONObject dataModel)
	{
		containers = dataModel ;
	}
	
	/**
	 * Setter for Container Menus Data.
	 */
	
	public void setContainerMenus(JSONObject dataModel)
	{
		containerMenus = dataModel ;
	}
	
	/**
	 * Setter for Container Options Data.
	 */
	
	public void setContainerOptions(JSONObject dataModel)
	{
		containerOptions = dataModel ;
	}
	
	/**
	 * Setter for Container Component Data.
	 */
	
	public void setContainerComponent(JSONObject dataModel)
	{
		containerComponent = dataModel ;
	}
	
	
		/**
		 * Setter for RHS Containers Data.
		 */
	
	public void setRHSContainers(JSONObject dataModel)
	{
		rhsContainers = dataModel ;
	}

	
}
