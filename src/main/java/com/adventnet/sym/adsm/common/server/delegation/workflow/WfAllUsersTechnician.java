/*
 * Lets the workflow layer read and save the settings of the policy that covers all users, passing
 * both jobs to AllUsersTechnicianHandler and refusing deletion.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.sym.adsm.common.server.delegation.RequesterListener;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WfAllUsersTechnician implements RequesterListener {

	/**
	 * Ignores the record, module and prefix arguments; only the resource bundle reaches the
	 * handler.
	 */
	public Map<String, Object> getRequesterDetails(Long recordId, String moduleName, String API_PREFIX, AdventNetResourceBundle res) {
		return AllUsersTechnicianHandler.getRequesterDetails(res);
	}

	/**
	 * A missing key, which makes org.json's getJSONArray or getJSONObject throw, or any handler
	 * failure is printed and leaves the result false, so callers learn of failure only through the
	 * return value.
	 */
	public Boolean updateRequesterValues(Long recordId, JSONObject jsonObject, String[] processedInput) {
		Boolean status = false;
		try {
			JSONArray configuredDomains 				= 	jsonObject.getJSONArray("configuredDomains");
			JSONObject domainVsOu 						= 	jsonObject.getJSONObject("domainVsOuMapping");
			JSONObject domainVsExcludeChildOu 			= 	jsonObject.getJSONObject("domainVsIsExcludeChildOUList");
			JSONObject templateList 					= 	jsonObject.getJSONObject("templateList");
			JSONObject fileServerList 					= 	jsonObject.getJSONObject("fileServerList");

			status = AllUsersTechnicianHandler.update(configuredDomains, domainVsOu, domainVsExcludeChildOu, templateList, fileServerList, processedInput);
		} catch(final Exception exe) {
			exe.printStackTrace();
		}
		return status;
	}

	/**
	 * Always throws, so this policy can never be removed through this listener.
	 */
	public Boolean delete(Long recordId) {
		throw new UnsupportedOperationException("'All Users' policy cannot be deleted!");
	}

}
