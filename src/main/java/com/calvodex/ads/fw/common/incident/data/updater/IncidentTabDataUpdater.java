/*
 * Routes incident updates, deletions and rule-triggered creation to adapters. Updates are split by
 * tab: each tab name in the request selects a registered tab adapter that saves that tab's data,
 * and each saved tab is then logged as an incident activity.
 */
package com.calvodex.ads.fw.common.incident.data.updater;

import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.adapter.IncidentTabDataAdapter;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentTabDetailsRepository;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentTabDataUpdater {
	
    /**
     * Returns each tab's save result keyed by its tab name; a missing or empty TAB_NAME array
     * gives an empty object.
     */
    public static JSONObject updateIncidentDetails(Long incidentId,Long userID, Long incidentCreationTime, JSONObject requestJSON, TimeZone timeZone, Locale locale) throws BaseStatusCode {
    	JSONObject responseJSON = new JSONObject();
    	JSONArray tabNamesArray = requestJSON.optJSONArray("TAB_NAME");
    	if(tabNamesArray!=null && tabNamesArray.length()>0) {
	    	for(int i=0;i<tabNamesArray.length();i++) {
	    		String tabName = tabNamesArray.getString(i);
	    		IncidentTabDataAdapter incidentTabDataAdapter = IncidentTabDetailsRepository.getInstance().getTabDataAdapter(tabName);
	    		// An unknown tab name throws 7427, but by then the tabs earlier in the array have
	    		// already been saved and logged.
	    		if(incidentTabDataAdapter == null) {
	    			throw BaseStatusCode.getBaseStatusCode(7427);
	    		}
                // The tab's data sits under a top-level key equal to its name; if that key is
                // absent, null is passed to the adapter.
                JSONObject tabData = requestJSON.optJSONObject(tabName);
                responseJSON.put(tabName,incidentTabDataAdapter.saveData(tabName, incidentId,  userID, timeZone, locale, incidentCreationTime,tabData,null));

				// The activity name is UPDATE, then the repository's separator, then the tab name,
				// and the two "-" values are passed as fixed arguments.
				StringBuilder activityName = new StringBuilder(IncidentActivityRepository.IncidentActivities.UPDATE.name());
				activityName.append(IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator());
				activityName.append(tabName);
				IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId,incidentCreationTime, activityName.toString(),userID,"-","-");
	    	}
    	}
    	return responseJSON;
    }

	/**
	 * Deletion, like rule-based creation below, is handed straight to the tab data adapter from
	 * the factory.
	 */
	public static void deleteIncidents(Long[] incidentIds) throws BaseStatusCode {
		IncidentAdapterFactory.getIncidentTabDataAdapter().deleteIncidents(incidentIds);
	}
	
	public static <T> void createIncidentFromRule(Long incidentId,Long ruleCreatedByUserId, long incidentCreationTime, T objectToBeMatchedWithCriteria, Locale locale) {
		IncidentAdapterFactory.getIncidentTabDataAdapter().createIncidentFromRule(incidentId,ruleCreatedByUserId, incidentCreationTime, objectToBeMatchedWithCriteria, locale);
	}
}
