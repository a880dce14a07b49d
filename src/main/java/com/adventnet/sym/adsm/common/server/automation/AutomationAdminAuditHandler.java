package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin audit of automations: records who an automation is shared with and renders those entries.
 */
public class AutomationAdminAuditHandler extends AdminAuditHandler {

	/**
	 * Tells whether two lists of column filter details hold the same filters, in any order.
	 */
	public static boolean checkFilterDetailsEqual(JSONArray oldFilterDetails, JSONArray newFilterDetails) {
		// Two nulls count as equal; one null against a list does not.
		if (oldFilterDetails == null || newFilterDetails == null) {
			return oldFilterDetails == newFilterDetails;
		}
		if (oldFilterDetails.length() != newFilterDetails.length()) {
			return false;
		}
		// Each entry of the new list may pair with one old entry only, so duplicates must match
		// count for count: [a, a, b] against [a, b, b] is false.
		boolean[] matched = new boolean[newFilterDetails.length()];
		for (int i = 0; i < oldFilterDetails.length(); i++) {
			// Wrapping each entry in a one-element array lets similar() compare objects, arrays
			// and plain values alike.
			JSONArray oldFilter = new JSONArray().put(oldFilterDetails.get(i));
			boolean found = false;
			for (int j = 0; j < matched.length && !found; j++) {
				if (!matched[j] && oldFilter.similar(new JSONArray().put(newFilterDetails.get(j)))) {
					matched[j] = true;
					found = true;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Audits a change of the technicians the automation of the given scheduler is shared with.
	 * @param loginID
	 * @param newData
	 * @param oldData
	 * @param schedulerId
	 * @param rb
	 */
	public static void fillShareAutomationDetails(Long loginID, JSONObject newData, JSONObject oldData, Long schedulerId, AdventNetResourceBundle rb){
		// Any failure is only printed: the change then goes unaudited and nothing reaches the
		// caller.
		try {
			Long automationId = AutomationUtil.getAutomationId(schedulerId);
			fillShareActionDetails(loginID, newData, oldData, automationId, AutomationUtil.getAutomationNameFromAutomationId(automationId), AdminAuditConstants.AUTOMATION_CATEGORY_ID, rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders the technicians an automation was shared with, by access type.
	 */
	@Override
	protected String getMultiValue(HashMap multiValueMap, AdventNetResourceBundle rb, boolean isNoHtml) {
		// The lambda cannot assign a local, so the result goes through this holder.
		AtomicReference<String> multiVal = new AtomicReference<String>();
		try {
			multiValueMap.forEach((k,v)->{
				String clientVal = (String) k;
				String serverVal = (String) v;
				StringBuilder builder = new StringBuilder();
				if(clientVal.equalsIgnoreCase("techniciansList")){ //No I18N
					// A value starting with "{" holds the readOnlyHDTs and writeHDTs arrays; any
					// other value is a resource key.
					if(serverVal.startsWith("{")){
						JSONObject valJSon = new JSONObject(serverVal);
						JSONArray readOnlyHDTs = valJSon.getJSONArray("readOnlyHDTs"); //No I18N
						JSONArray writeHDTs = valJSon.getJSONArray("writeHDTs"); //No I18N
						if(!readOnlyHDTs.isEmpty()){
							// Only the technician names are escaped; the resource text is added as
							// it is.
							builder.append(rb.getString("admp.auto.automation.share.share_scheduler.read_access")+CommonUtil.htmlEscape(StrUtil.getCommaSeperatedString(readOnlyHDTs,rb))); //No I18N
						}
						if(!writeHDTs.isEmpty()){
							if(builder.length() != 0 ){
								// The separator goes only between the two parts; "|" where no HTML
								// is wanted.
								builder.append(isNoHtml ? "|" : "<br>"); //No I18N
							}
							builder.append(rb.getString("admp.auto.automation.share.share_scheduler.read_write_access")+CommonUtil.htmlEscape(StrUtil.getCommaSeperatedString(writeHDTs,rb))); //No I18N
						}
						// With both arrays empty nothing is set, so the method returns null.
						if(builder.length() != 0){
							multiVal.set(builder.toString());
						}
					}
					else{
						multiVal.set(rb.getString(serverVal));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return multiVal.get();
	}
}
