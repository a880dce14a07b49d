/*
 * Schedule executor that fetches GPO settings for the domains in SOURCE_LIST and stores them
 * domain by domain, reporting in ERROR whether any domain's update failed.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceGpoHandler;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPOSettingsSyncScheduler extends ComplianceScheduleExecutor
{

    public GPOSettingsSyncScheduler(Long scheduleId) {
        super(scheduleId);
    }

	
	@Override
	public JSONObject execute(JSONObject domain)  
	{
		LOGGER.log(Level.INFO, "GPO Settings Sync Started .....");
		
		JSONArray unalteredDomainList = domain.getJSONArray("SOURCE_LIST");
		// Copied by a string round trip, so getGPOSettings and the result built below work on a
		// separate array and not on the caller's SOURCE_LIST.
		JSONArray domainList = new JSONArray(unalteredDomainList.toString());
		JSONObject result = ComplianceGpoHandler.getGPOSettings(domainList,5);
		result.put("SOURCE_LIST", domainList);
		
		JSONObject responseErrorCode=new JSONObject();
		responseErrorCode.put("ERROR", setResults(result));
	
        // Marked COMPLETED even when some domains failed; the failure shows only in the returned
        // ERROR flag.
        setComplete("COMPLETED");
		
		LOGGER.log(Level.INFO, "GPO Settings Sync Finished");
		
		return responseErrorCode;
	}
	
	@Override
	public boolean setResults(JSONObject results) 
	{
		
		// Each domain is updated on its own: a failure is logged and the loop goes on, and true is
		// returned if at least one domain failed.
		boolean throwException = false;
		JSONObject status = results.getJSONObject("STATUS");
		JSONArray domainList = results.getJSONArray("SOURCE_LIST");
		for(int i = 0; i < domainList.length(); i++) 
		{
			
			try 
			{
				ComplianceGpoHandler.updateGPOSettings(domainList.getString(i), status);
			} catch (Exception e) 
			{
				throwException = true;
				LOGGER.log(Level.SEVERE, "Exception while updating the GPO settings for domain: {0}",domainList.getString(i));
				LOGGER.log(Level.SEVERE, "Exception ", e);
			}
		   
		}
		return throwException;
		
	}

	
}
