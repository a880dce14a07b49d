package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction {


/**
 * Deletes every third-party DB input config and the ThirdPartyDBDetails rows, but only when no
 * automation uses any of those configs. Returns a JSON object describing the outcome; on an
 * exception it returns whatever keys were set before the failure.
 */
public static JSONObject removeTpDBServerSettings(HttpServletRequest request, String dbType) {
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	boolean deleteStatus = false;
	try {
		ArrayList<Integer> configIDsToDelete = new ArrayList<>();
		String dbInputConfigTable = "DBInputConfig";

		SelectQuery query = new SelectQueryImpl(Table.getTable(dbInputConfigTable));
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Iterator itr = dataObject.getRows(dbInputConfigTable, (Criteria) null);
		while (itr.hasNext()) {

			Row r = (Row) itr.next();
			Integer currentConfigId = (Integer) r.get("CONFIG_ID");
			configIDsToDelete.add(currentConfigId);
		}
		if (configIDsToDelete.size() > 0) {
			// A single automation using any one of the collected config IDs blocks the whole
			// delete; there is no partial removal.
			Iterator it = DBDataSourceUtil.getConfigIDsUsedInAutomation("DB",
					configIDsToDelete);
			// An empty iterator means no automation depends on these configs, so each table is
			// cleared for all IDs in one IN delete.
			if (!(it.hasNext())) {
				// dbType is reused to hold a table name. Any value other than "oracle", in any
				// letter case, selects the MS SQL table.
				dbType = dbType.equalsIgnoreCase("oracle") ? "OracleInputConfig" : "MsSqlInputConfig";
				// Child tables come before DBInputConfig so that rows pointing at a config ID are
				// removed before the config row itself. Reordering can leave dangling mappings or
				// hit foreign key checks.
				String[] tableNamesInOrder = { "TPIntegrationAttrMapping", dbType,
						"DBInputConfig", };
				for (String tableName : tableNamesInOrder) {
					// 8 is the IN comparator
					Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"),
							configIDsToDelete.toArray(), 8);
					DataAccess.delete(tableName, deleteCriteria);
				}
				deleteStatus = true;

			} else {

				JSONArray configUsedInArray = new JSONArray();
				while (it.hasNext()) {
					Row r = (Row) it.next();
					configUsedInArray
							.put(ScheduledMgmtUtil.getAutomationName((Long) r.get("SCHEDULE_ID")));
				}
				responseObj.put("status", "error");
				String statMessage =  rb.getString(
						"admp.admin.integration.congig.cant_delete_message") + " ";
				// The iterator yielded at least one row in this branch, so index 0 exists. Names
				// are joined with ", ", so automations A, B and C give "<message> A, B, C".
				statMessage += configUsedInArray.getString(0);
				for (int i = 1; i < configUsedInArray.length(); i++) {
					statMessage += ", " + configUsedInArray.getString(i);
				}
				deleteStatus =  false;
				responseObj.put("statusMessage",statMessage);

			}
		} else {
			// With no DBInputConfig rows there is nothing to check against automations, so
			// ThirdPartyDBDetails is still cleared.
			deleteStatus = true;
		}
		if (deleteStatus) {
			// Null criteria removes every row of ThirdPartyDBDetails, not only rows tied to the
			// deleted config IDs.
			DataAccess.delete("ThirdPartyDBDetails", (Criteria) null);
			responseObj.put("Status", "Success");
		}
		else {
			responseObj.put("Status", "Failed");
		}

	} catch (Exception e) {
		e.printStackTrace();
	}
	return responseObj;
}


/**
 * Writes {"IS_ENABLED": ...} for the app named in APP_NAME, or {"isAuthorized": false} when the
 * caller lacks the permission tied to that app.
 */
public static void getTPApplicationSettings(HttpServletRequest request, HttpServletResponse response) {
	JSONObject responseObj = new JSONObject();
	try {
		String appName = request.getParameter("APP_NAME");

		Boolean isAuthorized = false;
		// An app name not listed here leaves isAuthorized false, so the caller gets the
		// not-authorized reply.
		switch(appName) {
			case "zendesk":
				isAuthorized =  ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZENDESK_ACTION_ID);
				break;
			case "sdpcloud":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5357L); 
				break;
			case "jira":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5358L);
				break;
			case "freshservice":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5359L);
				break;
		}
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response,responseObj);
			return;
		}
		boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase());
		responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Shows the stored referrer settings for this integration and, when the "save" parameter is
 * present, saves the posted settings first. The response always carries isAuthorized; the settings
 * fields are added only when the caller is authorized.
 */
public static void sdpCloudSettings(HttpServletRequest request, HttpServletResponse response){
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	try {
		String appName = request.getParameter("APP_NAME");
		JSONObject addOns = new JSONObject();
		
		Boolean isAuthorized = false;
		isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5357L);
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
		} else {
			String message ="";
			responseObj.put("isAuthorized",true);
			addOns.put("productName","CalvoDex ServiceDesk Plus Cloud");
			if(request.getParameter("save") != null) {
				// On save, the posted settings replace the defaults entirely. productName is set
				// again afterwards, so the saved record carries this integration's name whatever
				// the client sent.
				addOns = new JSONObject(request.getParameter("settings"));
				addOns.put("productName","CalvoDex ServiceDesk Plus Cloud");
				message = ADMPAPIUtil.saveReferrer(addOns,request);	
			}
			// Read back after any save, so the response shows what is stored rather than what was
			// posted.
			String referrer = ADMPAPIUtil.getReferrer("CalvoDex ServiceDesk Plus Cloud");
			if(referrer != null ) {
				// REFERRER is never null after this step; a missing referrer is stored as "" so
				// the masking step below can compare it directly.
				addOns.put("REFERRER",referrer);
			} else {
				addOns.put("REFERRER","");
			}

			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			if(isGDPRComplianceEnabled == true) {
				String host = (String)addOns.get("REFERRER");
				// An empty referrer stays empty; otherwise only the masked form is added for
				// display, beside the unmasked REFERRER.
				addOns.put("REFERRER_MASK",host.equals("") ? "" : CommonUtil.getMaskedValue(host,"PREFIX"));
			} else {
				addOns.put("REFERRER_MASK","");
			}

			responseObj.put("settings", addOns);
			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			responseObj.put("APP_NAME", appName);
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase());
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			// saveReferrer returns either "errorOccured" or a resource key. Only the literal error
			// value maps to the fixed error message; anything else is looked up as a key.
			if(message.equalsIgnoreCase("errorOccured")) {
				responseObj.put("status","error");
				responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus_od.error_in_saving_referrer"));
			} else {
				responseObj.put("status","success");
				responseObj.put("statusMessage",rb.getString(message));
			}
		}
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();

	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Same flow as sdpCloudSettings for this integration, except that the enabled check also passes
 * the integration type ID.
 */
public static void jiraSettings(HttpServletRequest request, HttpServletResponse response){
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	try {
		String appName = request.getParameter("APP_NAME");
		JSONObject addOns = new JSONObject();
		
		Boolean isAuthorized = false;
		isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5358L);
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
		} else {
			String message ="";
			responseObj.put("isAuthorized",true);
			addOns.put("productName","Jira Service Desk");
			if(request.getParameter("save") != null) {
				addOns = new JSONObject(request.getParameter("settings"));
				addOns.put("productName","Jira Service Desk");
				message = ADMPAPIUtil.saveReferrer(addOns,request);	
			}
			String referrer = ADMPAPIUtil.getReferrer("Jira Service Desk");
			if(referrer != null ) {
				addOns.put("REFERRER",referrer);
			} else {
				addOns.put("REFERRER","");
			}
			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			if(isGDPRComplianceEnabled == true) {
				String host = (String)addOns.get("REFERRER");
				addOns.put("REFERRER_MASK",host.equals("") ? "" : CommonUtil.getMaskedValue(host,"PREFIX"));
			} else {
				addOns.put("REFERRER_MASK","");
			}
			responseObj.put("settings", addOns);
			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			responseObj.put("APP_NAME", appName);
			// The type ID comes from the upper-cased APP_NAME. A name with no entry in the map
			// gives a null ID.
			Integer appTypeID = (Integer) AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE.get(appName.toUpperCase());
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase(),appTypeID);
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			if(message.equalsIgnoreCase("errorOccured")) {
				responseObj.put("status","error");
				responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus_od.error_in_saving_referrer"));
			} else {
				responseObj.put("status","success");
				responseObj.put("statusMessage",rb.getString(message));
			}
		}
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();

	} catch (Exception e) {
		e.printStackTrace();
	}
}
/**
 * Same flow as jiraSettings, under this integration's own permission and product name.
 */
public static void freshserviceSettings(HttpServletRequest request, HttpServletResponse response){
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	try {
		String appName = request.getParameter("APP_NAME");
		JSONObject addOns = new JSONObject();

		Boolean isAuthorized = false;
		isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5359L);
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
		} else {
			String message ="";
			responseObj.put("isAuthorized",true);
			addOns.put("productName","Freshservice");
			if(request.getParameter("save") != null) {
				addOns = new JSONObject(request.getParameter("settings"));
				addOns.put("productName","Freshservice");
				message = ADMPAPIUtil.saveReferrer(addOns,request);	
			}
			String referrer = ADMPAPIUtil.getReferrer("Freshservice");
			if(referrer != null ) {
				addOns.put("REFERRER",referrer);
			} else {
				addOns.put("REFERRER","");
			}
			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			if(isGDPRComplianceEnabled == true) {
				String host = (String)addOns.get("REFERRER");
				addOns.put("REFERRER_MASK",host.equals("") ? "" : CommonUtil.getMaskedValue(host,"PREFIX"));
			} else {
				addOns.put("REFERRER_MASK","");
			}
			responseObj.put("settings", addOns);
			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			responseObj.put("APP_NAME", appName);
			Integer appTypeId = (Integer) AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE.get(appName.toUpperCase());	
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase(),appTypeId);
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			if(message.equalsIgnoreCase("errorOccured")) {
				responseObj.put("status","error");
				responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus_od.error_in_saving_referrer"));
			} else {
				responseObj.put("status","success");
				responseObj.put("statusMessage",rb.getString(message));
			}
		}
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();

	} catch (Exception e) {
		e.printStackTrace();
	}
}
/**
 * Same flow as sdpCloudSettings, under the permission given by
 * AdminConfigConstants.ZENDESK_ACTION_ID.
 */
public static void zendeskSettings(HttpServletRequest request, HttpServletResponse response){
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	try {
		String appName = request.getParameter("APP_NAME");
		JSONObject addOns = new JSONObject();
		
		Boolean isAuthorized = false;
		isAuthorized = ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZENDESK_ACTION_ID);
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
		} else {
			String message ="";
			responseObj.put("isAuthorized",true);
			addOns.put("productName","Zendesk");
			if(request.getParameter("save") != null) {
				addOns = new JSONObject(request.getParameter("settings"));
				addOns.put("productName","Zendesk");
				message = ADMPAPIUtil.saveReferrer(addOns,request);	
			}
			String referrer = ADMPAPIUtil.getReferrer("Zendesk");
			if(referrer != null ) {
				addOns.put("REFERRER",referrer);
			} else {
				addOns.put("REFERRER","");
			}
			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			if(isGDPRComplianceEnabled == true) {
				String host = (String)addOns.get("REFERRER");
				addOns.put("REFERRER_MASK",host.equals("") ? "" : CommonUtil.getMaskedValue(host,"PREFIX"));
			} else {
				addOns.put("REFERRER_MASK","");
			}
			responseObj.put("settings", addOns);
			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			responseObj.put("APP_NAME", appName);
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase());
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			if(message.equalsIgnoreCase("errorOccured")) {
				responseObj.put("status","error");
				responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus_od.error_in_saving_referrer"));
			} else {
				responseObj.put("status","success");
				responseObj.put("statusMessage",rb.getString(message));
			}
		}
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();

	} catch (Exception e) {
		e.printStackTrace();
	}
}

}
