package com.calvodex.ads.fw.integration;

import org.json.JSONObject;

/**
 * Impl class can be provided to make additional changes before and after the Integration/Dis-integration of product so that the caller can specify any specific tasks to be perform.
 * The impl class name is read from the product parameter INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL.
 */
public interface IntegrationSettingsChangeListener 
{
		
	/**
	 * Called before the update operation by integration settings. 
	 * @param productSettings
	 * @throws Exception
	 */
	
	public boolean preUpdate(JSONObject productSettings) throws Exception;
	
	/**
	 * Called after the update operation by integration settings. 
	 * @param productSettings
	 */	
	public void postUpdate(JSONObject productSettings);
		
	/**
	 * Called before the remove operation by integration settings. 
	 * @param productSettings
	 * @throws Exception
	 */
	public boolean preRemove(JSONObject productSettings) throws Exception;
	
	/**
	 * Called after the remove operation by integration settings. 
	 * @param productSettings
	 */
	public void postRemove(JSONObject productSettings);
	
	

}
