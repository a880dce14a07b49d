/*
 * Fetches GPO settings for the domains in SOURCE_LIST and stores them in ADSGPOSettingDetails as
 * one compliance schedule executor. execute gathers the settings through ComplianceGpoHandler,
 * passes them to setResults to save each domain, and reports COMPLETED or FAILED through
 * setComplete and an ERROR flag in the returned JSON.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceGpoHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPOSettingsSyncScheduler extends ComplianceScheduleExecutor{
	
	public GPOSettingsSyncScheduler(Long scheduleId)
	{
		super(scheduleId);
	}
	private static final Logger LOGGER = Logger.getLogger(GPOSettingsSyncScheduler.class.getName());
	@Override
	public JSONObject execute(JSONObject scheduleData)
	{
		LOGGER.log(Level.INFO, "GPO Settings Sync Started .....");
		JSONArray unalteredDomainList = scheduleData.getJSONArray("SOURCE_LIST");
		// Parsing the string form builds a separate array, so changes the handler makes to
		// domainList do not reach the caller's scheduleData.
		JSONArray domainList = new JSONArray(unalteredDomainList.toString());

		JSONObject result = ComplianceGpoHandler.getGPOSettings(domainList, 5);
		result.put("SOURCE_LIST", domainList);
		JSONObject responseErrorCode = new JSONObject();
		boolean throwException 		 = setResults(result);
		responseErrorCode.put("ERROR", throwException);
		
		// The flag is true when the table load or any domain update failed, and setComplete then
		// records FAILED.
		setComplete(throwException?"FAILED":"COMPLETED");
		LOGGER.log(Level.INFO, "GPO Settings Sync Finished");
		return responseErrorCode;
	}
	
	/**
	 * Loads the whole ADSGPOSettingDetails table once and updates it domain by domain with the
	 * shared STATUS object. A failing domain is logged and the loop moves to the next, so one bad
	 * domain does not stop the rest. Returns true if any failure occurred, without throwing.
	 */
	@Override
	public boolean setResults(JSONObject results)
	{
		boolean throwException = false;
		JSONObject status = results.getJSONObject("STATUS");
		JSONArray domainList = results.getJSONArray("SOURCE_LIST");
		
		try 
		{	
			DataObject dataObject = CommonUtil.getPersistence().get("ADSGPOSettingDetails", (Criteria)null);
			
			for (int i = 0; i < domainList.length(); i++) 
			{
				try {
					ComplianceGpoHandler.updateGPOSettings( domainList.getString(i), status, dataObject);
				} catch (Exception e) {
					throwException = true;
					LOGGER.log(Level.SEVERE, String.format("Exception while updating the GPO settings for domain: %s", domainList.get(i)), e);
				}
			}
		} 
		catch (DataAccessException e) 
		{
			throwException = true;
			LOGGER.log(Level.SEVERE, "Exception while getting ADSGPOSettingsDetails Data Object ", e);
		}
		return throwException;
	}
	
}
