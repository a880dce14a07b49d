package com.adventnet.sym.adsm.common.webclient.formats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomizeFormatRule extends DispatchAction {
	private static final String UMLAUT_CONFIGURATION_TABLE = "ADSMUmlautConfigurations";

	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile CustomizeFormatRule instance = null;

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static CustomizeFormatRule getInstance() {
		if (instance == null) {
			synchronized (CustomizeFormatRule.class) {
				if (instance == null) {
					instance = new CustomizeFormatRule();
				}
			}
		}
		return instance;
	}

	/**
	 * Writes {message, messageStyle, umlautList}, where each list entry carries umlautId, the
	 * decoded umlaut and the unescaped replacement; an empty DataObject gives an empty list.
	 * Errors are printed, not thrown, so output may be partial.
	 */
	private void setUmlautJSONObject(HttpServletResponse response,
			String message, String messageStyle, DataObject dataObject)
			throws Exception {
		try {
			JSONObject umlautJSONObj = new JSONObject();
			JSONArray umlautJSONArray = new JSONArray();

			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject
						.getRows(UMLAUT_CONFIGURATION_TABLE);
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject obj = new JSONObject();
					obj.put("umlautId", (Long) row.get("UMLAUT_ID"));
					String umlaut = (String) row.get("UMLAUT");
					String[] umlautStrArray = umlaut.split("\\\\u");
					String resUmlautStr = "";
					for (String tempUmlautStr : umlautStrArray) {
						if (!tempUmlautStr.equals("")) {
							resUmlautStr += (char) (Integer.parseInt(
									tempUmlautStr, 16));
						}
					}
					obj.put("umlaut", resUmlautStr);
					// REPLACE_CHAR is written through escapeNamingFormat by saveUmlautDetails and
					// updateUmlautDetails, so it is reversed here.
					obj.put("replChar", EscapeUtil.unEscapeNamingFormat((String) row
							.get("REPLACE_CHAR")));
					umlautJSONArray.put(obj);
				}
			}
			umlautJSONObj.put("message", message);
			umlautJSONObj.put("messageStyle", messageStyle);
			umlautJSONObj.put("umlautList", umlautJSONArray);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(umlautJSONObj);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

/**
 * Replies with ruleId, ruleName, defaultFormatId (sent as a string) and conditions for one rule. A
 * missing or non-numeric ruleId throws inside the try, is printed, and no body is written.
 */
public void getFormatRuleDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			JSONObject formatRule = new JSONObject();
			String ruleIdstr = request.getParameter("ruleId");
			Long ruleIdLong = Long.parseLong(ruleIdstr);

			Criteria crit = new Criteria(Column.getColumn("ADSMFormatRules", "FORMAT_ID"), ruleIdLong, 0);
			// Loading the ADSMCustomFormats personality brings the rule and its related rows into
			// one DataObject, which getConditionDetails then reads.
			DataObject obj = (DataObject) CommonUtil.getPersistence().getForPersonality("ADSMCustomFormats", crit);
			Row formatRuleRow = obj.getFirstRow("ADSMFormatRules");
			formatRule.put("ruleId", (Long) formatRuleRow.get("FORMAT_ID"));
			formatRule.put("ruleName", (String) formatRuleRow.get("RULE_NAME"));
			formatRule.put("defaultFormatId", ((Long) formatRuleRow.get("DEFAULT_FORMAT")).toString());
			formatRule.put("conditions", FormatClientUtil.getConditionDetails(obj, rb));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(formatRule.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when any stored rule matches this RULE_NAME through the criteria;
	 * saveFormatRule calls it for new rules and for renamed ones.
	 */
	private static Boolean duplicateNamingFormat(String ruleName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSMFormatRules", "RULE_NAME"), ruleName, 0);
        DataObject dataobj = CommonUtil.getPersistence().get("ADSMFormatRules", criteria);
        if(!dataobj.isEmpty()){
	  		return true;       
        }
		return false;
	}

	/**
	 * Builds, but does not persist, the DataObject for saving rule ruleId with these conditions;
	 * ruleId 0 means a new rule. Any exception, such as a missing JSON key, makes it return null,
	 * and the caller must run the update.
	 */
	public DataObject addConditions(JSONArray conditions, Long ruleId)
			 {
		DataObject dataObject = null;
		try {
			// For an existing rule, the old conditions are loaded and marked deleted, so only the
			// conditions in this request remain after the update.
			if (!ruleId.equals(0l)) {
				Criteria crit = new Criteria(
						Column.getColumn("ADSMFormatRules", "FORMAT_ID"),
						ruleId, 0);
				dataObject = CommonUtil.getPersistence().get("ADSMFormatRules",
						crit);

				Criteria delCrit = new Criteria(Column.getColumn(
						"ADSMFormatRuleConditions", "FORMAT_ID"), ruleId,
						0);
				// The old conditions are loaded into this object and marked deleted here, so they
				// are removed by the same update that saves the new rows.
				dataObject.merge(CommonUtil.getPersistence().get("ADSMFormatRuleConditions", delCrit));
				dataObject.deleteRows("ADSMFormatRuleConditions", delCrit);
			}
			// Null here means ruleId was 0, so a new ADSMCustomFormats parent row and its
			// ADSMFormatRules row are created.
			if (dataObject == null) {
				dataObject = CommonUtil.getPersistence()
						.constructDataObject();
				Row customFormat = new Row("ADSMCustomFormats");
				DBUtil.fillGeneratedValues(customFormat);
				customFormat.set("FORMAT_TYPE", "ADVANCED");
				// ruleId is replaced by the generated FORMAT_ID so the condition rows below link
				// to the new rule; RULE_NAME and DEFAULT_FORMAT are left for the caller to set.
				ruleId = (Long) customFormat.get("FORMAT_ID");
				Row formatRule = new Row("ADSMFormatRules");
				formatRule.set("FORMAT_ID", customFormat.get("FORMAT_ID"));
				dataObject.addRow(customFormat);
				dataObject.addRow(formatRule);
			}

			for (int j = 0; j < conditions.length(); j++) {
				JSONObject condition = (JSONObject) conditions.get(j);
				// formatId arrives as a string and priority as any JSON value; both become Longs,
				// for example "7" gives 7, and a non-numeric value makes the method return null.
				String selConditionFormat = (String) condition.get("formatId");
				Long priority = new Long(condition.get("priority").toString());
				JSONArray crits = (JSONArray) condition.get("crits");

				Row condRow = new Row("ADSMFormatRuleConditions");
				// Filling generated values now gives the row its CONDITION_ID before saving, which
				// the criteria rows below need as their link.
				DBUtil.fillGeneratedValues(condRow);

				condRow.set("FORMAT_ID", ruleId);
				condRow.set("MATCHING_CRITERIA", (String) condition
						.get("matchingCriteria"));
				condRow.set("PRIORITY", priority);
				condRow.set("RESULTANT_FORMAT", Long
						.parseLong(selConditionFormat));
				dataObject.addRow(condRow);
				Long condnId = (Long) condRow.get("CONDITION_ID");

				for (int i = 0; i < crits.length(); i++) {
					JSONObject crit = (JSONObject) crits.get(i);
					Row critRow = new Row("ADSMFormatRuleCondnCrits");
					critRow.set("CONDITION_ID", condnId);
					critRow.set("ATTRIBUTE_NAME", (String) crit.get("attribute"));
					critRow.set("CRITERIA", (String) crit.get("constraint"));
					critRow.set("CRITERIA_VALUE",
							(String) crit.get("constraintValue"));
					critRow.set("CRITERIA_DESCRIPTION", (String) crit.get("desc"));
					dataObject.addRow(critRow);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			dataObject = null;
		}
		return dataObject;
	}

	/**
	 * A Delete parameter deletes rule ruleId when nothing uses it; otherwise the rule JSON is
	 * saved. The reply carries status and statusMessage, plus statusList when a delete is blocked.
	 */
	public void saveFormatRule(HttpServletRequest request, HttpServletResponse response) throws Exception {
			JSONObject responseObj = new JSONObject();
		 try {
		   if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			if (request.getParameter("Delete") != null) {

				String ruleIdstr = request.getParameter("ruleId");
				Long ruleId = Long.parseLong(ruleIdstr); 
							
				boolean ruleNotInUse = true;
				StringBuffer message = new StringBuffer(rb.getString("admp.admin.custom_settgs.naming_formt.cannot_delete_format"));
				// Layout usages seed statusList; usages found below are appended to it.
				JSONArray statusList = FcLayoutViewHandler.getFormatUsedInDetails(ruleId, rb);
				if(statusList.length() != 0){
					ruleNotInUse = false;
				}
				
				// Each key is a resource-bundle key for a place, mapped to names. A non-empty list
				// adds {name: localized key, value: names HTML-escaped and comma-joined}, so
				// ["A","B"] gives "A,B"; empty lists are skipped.
				Hashtable<String,ArrayList<String>> ruleUsedIn = FormatClientUtil.getAdvFormatUsedInInfo(ruleId);
				Set<String> keys = ruleUsedIn.keySet();
				for(String key: keys){
					
					Iterator<String> it = ruleUsedIn.get(key).iterator();
					if(it.hasNext()){  
						ruleNotInUse = false;
						JSONObject status = new JSONObject();
						status.put("name", rb.getString(key));
						StringBuffer value = new StringBuffer();
						while(it.hasNext()){  
							String temp = it.next();
							value.append(ClientUtil.htmlEscape(temp));
							if(it.hasNext()){  
								value.append(",");
							}   
						}
						status.put("value",value.toString() );
						statusList.put(status);
					}   
				}
			
				
				// Only when no usage was found is the template check made; a template-only use
				// gives a warning with the "used in [text template]" message and an empty
				// statusList.
				if(ruleNotInUse){
					message = new StringBuffer(rb.getString("admp.admin.custom_settgs.naming_formt.using_in"));
					message.append(" [" + rb.getString("admp.mgmt.fc_layout_common.text_template") + "]" );
					ruleNotInUse = FormatClientUtil.isFormatNotInUseInTemplate(ruleId);
				}
				
				if (ruleNotInUse) 
				{
					// Deletes the ADSMCustomFormats row, the parent row created in addConditions,
					// by FORMAT_ID.
					CommonUtil.getPersistence().delete(new Criteria(new Column("ADSMCustomFormats", "FORMAT_ID"), ruleId, 0));
					responseObj.put("status", "success");
					responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_formt.statusmsg_successfully_deleted_format"));
				}
				else{
					responseObj.put("status", "warning");
					responseObj.put("statusMessage", message.toString());
					responseObj.put("statusList", statusList);
				}
			} 
			else {
				boolean isDuplicateRuleName = false;
				JSONObject rule = new JSONObject(request.getParameter("rule"));
				Long ruleId = Long.parseLong(rule.get("ruleId").toString());
				String ruleName = (String) rule.get("ruleName");
				String ruleFormatsValStr = (String)rule.get("defaultFormatId");
				Long ruleFormatsVal = Long.parseLong(ruleFormatsValStr);
				JSONArray conditions = rule.getJSONArray("conditions");
				DataObject dataObject  = null;
				
				// An existing rule is checked for duplicates only when its name changes beyond
				// letter case, so renaming "abc" to "ABC" skips the check; a new rule is always
				// checked. A duplicate gives a warning and nothing is saved.
				if (!ruleId.equals(0l)) {
					Criteria crit = new Criteria(Column.getColumn("ADSMFormatRules", "FORMAT_ID"), ruleId, 0);
					dataObject = (DataObject) CommonUtil.getPersistence().get("ADSMFormatRules", crit);
				    Row formatRuleRow = dataObject.getFirstRow("ADSMFormatRules");
			        String oldRuleName = (String)formatRuleRow.get("RULE_NAME");
				    if(!ruleName.equalsIgnoreCase(oldRuleName)){
						if(duplicateNamingFormat(ruleName)){
	   						isDuplicateRuleName = true;
	   						responseObj.put("status", "warning");
		   					responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_format.adv_format_name_already_exits"));
						}   
				    }  
	   			} else {
					if(duplicateNamingFormat(ruleName)){
						isDuplicateRuleName = true;
	   					responseObj.put("status", "warning");
		   				responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_format.adv_format_name_already_exits"));
					}   
				}
				if(!isDuplicateRuleName){
				
   					 // The DataObject loaded above is replaced here, since addConditions loads the
   					 // rule row again along with the condition changes.
   					 dataObject = addConditions(conditions,ruleId);
  					
					Row formatRule = dataObject.getFirstRow("ADSMFormatRules");
					formatRule.set("RULE_NAME", ruleName);
					formatRule.set("DEFAULT_FORMAT", ruleFormatsVal);
					dataObject.updateRow(formatRule);
                    // This one update writes the new rows, the deletion of old conditions and the
                    // rule's name and default format.
                    CommonUtil.getPersistence().update(dataObject);
                    responseObj.put("status", "success");
					responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_formt.statmsg_success_save_advan_format"));	
						// ruleId still holds the request value, since addConditions changes only
						// its own copy, so 0 picks the "saved" message and any other id the
						// "updated" one.
						if (!ruleId.equals(0l)) {
								responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_formt.statmsg_success_update_advan_format"));
						}
				}   
			}

			// Reached by delete, save and duplicate outcomes alike; an exception skips it and no
			// body is written.
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * With no or empty searchChar every configuration is returned; otherwise the input is encoded
	 * and matched against stored UMLAUT values. messageStyle stays empty on this path.
	 */
	public void getUmlautDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
		  	if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			String umlautInp = "";
			if (request.getParameter("searchChar") != null) {
				umlautInp = request.getParameter("searchChar");
			}

			DataObject dataObject = FormatUtil.getUmlautConfigurationsDO();
			DataObject resultDataObj = CommonUtil.getPersistence()
				.constructDataObject();

			String umlautCrit = "";
			String message = "";
			String messageStyle = "";

			if (!umlautInp.equals("")) {
				for (int i = 0; i < umlautInp.length(); i++) {
					umlautCrit += "\\" + "u"
							+ Integer.toHexString(umlautInp.charAt(i) | 0x10000)
									.substring(1);
				}
				Criteria crit = new Criteria(Column.getColumn(
						UMLAUT_CONFIGURATION_TABLE, "UMLAUT"), umlautCrit, 0);

				// The search runs on the loaded DataObject in memory, and only the first matching
				// row is copied into the result.
				if (dataObject.getRow(UMLAUT_CONFIGURATION_TABLE, crit) != null) {
					resultDataObj.addRow(dataObject.getRow(
							UMLAUT_CONFIGURATION_TABLE, crit));
				}

				if (resultDataObj.isEmpty())
					message = rb.getString("admp.admin.custom_settgs.naming_formt.statmsg_no_matching_umlaut");

			} else {
				// Without a search the whole list is returned, with a message only when it is
				// empty.
				resultDataObj = dataObject;
				if (resultDataObj.isEmpty()) {
					message = rb.getString("admp.admin.custom_settgs.naming_formt.info_no_umlaut_configurations_added_pls_add_new_configurations");
				}
			}

			setUmlautJSONObject(response, message, messageStyle, resultDataObj);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete removes the entry by umlautId; otherwise the umlaut and replChar are added unless the
	 * same encoded umlaut already exists. The reply holds the full list with a success or error
	 * style.
	 */
	public void saveUmlautDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject responseObj = new JSONObject();
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
				.getBundle(locale);
			String message = "";
			String messageStyle = "";
			DataObject dataObject = null;
			if (request.getParameter("Delete") != null) {
				String umlautId = request.getParameter("umlautId");
				Long id = new Long(umlautId);
				CommonUtil.getPersistence().delete(
					new Criteria(Column.getColumn(
						UMLAUT_CONFIGURATION_TABLE, "UMLAUT_ID"), id, 0));
				message = rb.getString("admp.admin.custom_settgs.naming_formt.statmsg_successfully_deleted");
				messageStyle = "success";
				// Reloaded after the delete so the returned list no longer has the removed entry.
				dataObject = FormatUtil.getUmlautConfigurationsDO();
			} else {
				dataObject = FormatUtil.getUmlautConfigurationsDO();
				String umlautInp = request.getParameter("umlaut");
				String umlaut = "";
				for(int i=0; i < umlautInp.length(); i++){
					// Same encoding as getUmlautDetails; a missing umlaut parameter throws here
					// and nothing is written.
					umlaut += "\\"+"u"+Integer.toHexString(umlautInp.charAt(i) | 0x10000).substring(1);
				}
			
				String replChar = request.getParameter("replChar");
				Criteria crit = new Criteria(Column.getColumn(
						UMLAUT_CONFIGURATION_TABLE, "UMLAUT"), umlaut, 0);
				String val = (String) dataObject.getValue(
						UMLAUT_CONFIGURATION_TABLE, "UMLAUT", crit);
			
				// The duplicate check compares encoded strings exactly, so 'A' and 'a' give
				// different hex and count as different umlauts.
				if (val != null) {
					message = rb.getString("admp.admin.custom_settgs.naming_formt.statmsg_umlaut_already_exists");
					messageStyle = "error";
				} else {
					Row r = new Row(UMLAUT_CONFIGURATION_TABLE);
					r.set("UMLAUT", umlaut);
					r.set("REPLACE_CHAR", 
							EscapeUtil.escapeNamingFormat(replChar));
					DataObject obj = CommonUtil.getPersistence()
							.constructDataObject();
					obj.addRow(r);
					CommonUtil.getPersistence().add(obj);
					message = rb.getString("admp.admin.custom_settgs.naming_formt.statmsg_successfully_added");
					messageStyle = "success";
					// The saved row is also appended to the loaded list, so the reply shows it
					// without a reload.
					dataObject.addRow(r);
				}
			}

			setUmlautJSONObject(response, message, messageStyle, dataObject);
			
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
		/**
		 * Reads umlautId and replChar from the params JSON and changes only REPLACE_CHAR, escaped
		 * as on add. Unlike the other actions it has no try/catch, so parse and database errors
		 * reach the caller.
		 */
		public static void updateUmlautDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
			
	  		JSONObject responseObj = new JSONObject();
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			String params = request.getParameter("params");
			JSONObject requestParams = new JSONObject(params);
			
			Long id = requestParams.getLong("umlautId");
		
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSMUmlautConfigurations");
			Criteria crit = new Criteria(Column.getColumn("ADSMUmlautConfigurations", "UMLAUT_ID"), id, 0);
			updateQuery.setCriteria(crit);

			updateQuery.setUpdateColumn("REPLACE_CHAR",  EscapeUtil.escapeNamingFormat(requestParams.getString("replChar")));
			CommonUtil.getPersistence().update(updateQuery);
			// Return empty JSON object to indicate success
			ClientUtil.writeJSONResponse(response, new JSONObject());
		}
	}
