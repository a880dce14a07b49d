package com.calvodex.ads.fw.common.search.adapters;

import org.json.JSONObject;

public interface LogSearchInitialDataAdapter
{
	public JSONObject getCustomComponentData(String componentType) throws Exception; //retrieve the component level data
	
	/**
	 * Returns nothing, so any additions must be written into the passed initData object.
	 */
	public void customiseInitialData(JSONObject initData) throws Exception; //Add custom data to the initdata
}
