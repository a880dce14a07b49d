/*
 * Builds the report-criteria response that lists every domain from ADSDomainHandler as a
 * selectable element and marks the ones the request already selected. getComplianceData reads the
 * request's SELECTED_ELEMENTS and maps each domain to a display name, an ID and a backup ID. It
 * then wraps the full list in a single group under REPORT_CRITERIA, with the criteria name
 * "domainList".
 */
package com.calvodex.ads.fw.common.compliance.common;

import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceDataFetcher implements ComplianceDataHandler {

	private static final Logger LOGGER  =  Logger.getLogger(ComplianceDataFetcher.class.getName());
	
	/**
	 * The result has the shape {"REPORT_CRITERIA": {"GROUP_DATA": [{"ELEMENTS": [...]}],
	 * "CRITERIA_NAME": "domainList", "SELECTED_ELEMENTS": [...]}}, and SELECTED_ELEMENTS appears
	 * only when at least one domain matched.
	 */
	@Override
	public JSONObject getComplianceData(JSONObject requestJSON) {
		  
		JSONArray domainDetailsArray = new JSONArray();
		JSONObject domainNames = new JSONObject();
        JSONObject returnJSONObject = new JSONObject();
       
		try {
		
			
			JSONArray domainsList = ADSDomainHandler.getAllDomainDetails();
			Iterator itr = domainsList.iterator();
			JSONArray selectedElements = new JSONArray();
			JSONArray selectedElementsFromRequest = new JSONArray();
			
			// Without the key the selection stays empty, so every domain is listed and none is
			// marked selected.
			if(requestJSON.has("SELECTED_ELEMENTS"))
			{
				selectedElementsFromRequest = requestJSON.getJSONArray("SELECTED_ELEMENTS");
			}
			
			List<String> selectedElementsFromRequestList = new ArrayList<String>();
			
			for(int i =0; i < selectedElementsFromRequest.length();i++)
			{
				// Each entry is turned into its string form, so a request value matches a domain
				// only by its exact text.
				selectedElementsFromRequestList.add(selectedElementsFromRequest.get(i).toString());
			}
			
			while(itr.hasNext())
			{
				JSONObject domainDetails = new JSONObject();
				JSONObject domainProperties = (JSONObject) itr.next();
	
				// getString throws if any of these three keys is missing, which ends the loop and
				// jumps to the catch.
				String domainName = domainProperties.getString("DOMAIN_NAME");
				String domainFlatName = domainProperties.getString("DOMAIN_FLAT_NAME");
				String domainDefaultName = domainProperties.getString("DEFAULT_NAMING_CONTEXT");
				domainDetails.put("ELEMENT_DISPLAY_NAME", domainFlatName);
				domainDetails.put("ELEMENT_ID", domainDefaultName);
				domainDetails.put("ELEMENT_BACKUP_ID", domainName);
				
				domainDetailsArray.put(domainDetails);
				
				// Selected IDs follow the domain list's order, not the request's order, and
				// request entries that match no domain are dropped.
				if(selectedElementsFromRequestList.contains(domainDefaultName))
				{
					selectedElements.put(domainProperties.getString("DEFAULT_NAMING_CONTEXT"));
					returnJSONObject.put("SELECTED_ELEMENTS", selectedElements);
				}
			}
	      
			domainNames.put("ELEMENTS", domainDetailsArray);
			JSONArray domainArray = new JSONArray();
			domainArray.put(domainNames);
			returnJSONObject.put("GROUP_DATA",domainArray);
			returnJSONObject.put("CRITERIA_NAME", "domainList");
			
		}
		catch(Exception e)
		{
			// After a failure the response is still returned, but GROUP_DATA and CRITERIA_NAME are
			// absent because they are only added after the loop.
			LOGGER.log(Level.SEVERE, "Exception in getting compliance data", e);
		}
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("REPORT_CRITERIA", returnJSONObject);
		
		return responseJSON;
	}
	
	

	@Override
	public JSONObject getExportData(JSONObject requestJSON, OutputStream outputStream) {
		
		return null;
		
	}
	
	@Override
	public void auditComplianceChange(ArrayList<String> resourceName, ComplianceUtils.AuditActionType auditActionType) {
		// default method implemented for setting compliance audit changes
		
	}

	@Override
	public void auditComplianceScheduleChange(ArrayList<String> resourceName, ComplianceUtils.AuditActionType auditActionType) {
		// default method implemented for setting scheduled compliance audit changes
		
	}

}
