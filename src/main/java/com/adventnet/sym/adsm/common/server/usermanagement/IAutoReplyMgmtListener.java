/*
 * Contract for listeners that perform an auto-reply management action of a given type on JSON data
 * for an admin login, returning a JSON result.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IAutoReplyMgmtListener 
{

	public JSONObject performMgmtAction(Integer actionType, JSONArray listenerData, HttpServletRequest request, Long adminLoginId, AdventNetResourceBundle rb);
	
}
