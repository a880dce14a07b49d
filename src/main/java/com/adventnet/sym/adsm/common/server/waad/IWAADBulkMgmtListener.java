package com.adventnet.sym.adsm.common.server.waad;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Listener that performs a bulk management action based on the criteria passed.
 */

public interface IWAADBulkMgmtListener {

	/**
	 * Method to perform a applied action
	 * @param action - Action Performed
	 * @param domainId - Domain ID
	 * @param actionCriteria - criteria to perform and fetch data
	 * @param keysList - Input value for the action to be processed 
	 * @param request - the HTTP request
	 * @param generationId - Bulk Action GEN ID 
	 * @param bundle - resource bundle
	 * @return result of the action
	 */
	public JSONObject performMgmtAction(String action,Integer domainId,Object actionCriteria, Object keysList,HttpServletRequest request, Long generationId,AdventNetResourceBundle bundle);
}
