package com.adventnet.sym.adsm.common.webclient.admin;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction{
	
	public void restAPIDetails(HttpServletRequest request, HttpServletResponse response){

		JSONObject responseObj= new JSONObject();

		try{

			Locale locale=request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

			// Unauthorized callers get only isAuthorized=false, with nothing else in the response.
			if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5360L))){
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}

			// API name keys are stored untranslated and resolved when the table rows are built
			final HashMap<Integer,JSONObject> apiDetails=new HashMap<Integer,JSONObject>(){
				{
					// The trailing number is passed through as the row's objectId; entries without
					// one use the three-argument form of getAPIJSONObject.
					put(1,getAPIJSONObject("admp.user_mgmt.hdt_reset_pwd.text.search_user",rb.getString("admp.user_mgmt.hdt_reset_pwd.text.search_user_url"),rb.getString("admp.admin.integ.rest_api.text_search_users_desc"),1));
					put(2,getAPIJSONObject("admp.auto.hrms_integ.supported_action.add_user_grp",rb.getString("admp.auto.hrms_integ.supported_action.add_user_grp_url"),rb.getString("admp.admin.integ.rest_api.text_add_to_group_desc")));
					put(3,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.role_name.create_users",rb.getString("admp.deleg.hdt_deleg.cre_role.role_name.create_users_url"),rb.getString("admp.admin.integ.rest_api.text_create_users_desc")));
					put(4,getAPIJSONObject("admp.mgmt.user_mgmt.mgmtname.delete_user",rb.getString("admp.mgmt.user_mgmt.mgmtname.delete_user_url"),rb.getString("admp.admin.integ.rest_api.text_delete_users_desc")));
					put(5,getAPIJSONObject("admp.reports.report_actions.create_request.options.disable_users",rb.getString("admp.reports.report_actions.create_request.options.disable_users_url"),rb.getString("admp.admin.integ.rest_api.text_disable_users_desc")));
					put(6,getAPIJSONObject("admp.reports.report_actions.create_request.options.enable_users",rb.getString("admp.reports.report_actions.create_request.options.enable_users_url"),rb.getString("admp.admin.integ.rest_api.text_enable_users_desc")));
					put(7,getAPIJSONObject("admp.reports.report_actions.create_request.options.modify_user_attributes",rb.getString("admp.reports.report_actions.create_request.options.modify_user_attributes_url"),rb.getString("admp.admin.integ.rest_api.text_modify_user_attributes_desc")));
					put(8,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.action_name.move_users",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_users_url"),rb.getString("admp.admin.integ.rest_api.text_move_users_desc")));
					put(9,getAPIJSONObject("admp.auto.hrms_integ.supported_action.rmv_user_grp",rb.getString("admp.auto.hrms_integ.supported_action.rmv_user_grp_url"),rb.getString("admp.admin.integ.rest_api.text_remove_from_group_desc")));
					put(10,getAPIJSONObject("admp.admin.integrations.rest_api.reset_user_pwd",rb.getString("admp.admin.integrations.rest_api.reset_user_pwd_url"),rb.getString("admp.admin.integ.rest_api.text_reset_password_desc")));
					put(11,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.action_name.unlock_users",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.unlock_users_url"),rb.getString("admp.admin.integ.rest_api.text_unlock_users_desc")));
					put(12,getAPIJSONObject("admp.admin.integrations.rest_api.list_group_members",rb.getString("admp.admin.integrations.rest_api.list_group_members_url"),rb.getString("admp.admin.integ.rest_api.text_list_group_members_desc")));
					put(13,getAPIJSONObject("admp.user_mgmt.hdt_reset_pwd.text.search_group",rb.getString("admp.user_mgmt.hdt_reset_pwd.text.search_group_url"),rb.getString("admp.admin.integ.rest_api.text_search_groups_desc"),2));
					put(14,getAPIJSONObject("admp.mgmt.comp_mgmt.cre_bulk_grps.button.cre_group",rb.getString("admp.mgmt.comp_mgmt.cre_bulk_grps.button.cre_group_url"),rb.getString("admp.admin.integ.rest_api.text_create_groups_desc")));
					put(15,getAPIJSONObject("admp.reports.report_actions.create_request.options.delete_groups",rb.getString("admp.reports.report_actions.create_request.options.delete_groups_url"),rb.getString("admp.admin.integ.rest_api.text_delete_groups_desc")));
					put(16,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.action_name.move_groups",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_groups_url"),rb.getString("admp.admin.integ.rest_api.text_move_groups_desc")));
					put(17,getAPIJSONObject("admp.user_mgmt.hdt_reset_pwd.text.search_computer",rb.getString("admp.user_mgmt.hdt_reset_pwd.text.search_computer_url"),rb.getString("admp.admin.integ.rest_api.text_search_computer_desc"),3));
					put(18,getAPIJSONObject("admp.admin.integrations.rest_api.add_computers_to_groups",rb.getString("admp.admin.integrations.rest_api.add_computers_to_groups_url"),rb.getString("admp.admin.integ.rest_api.text_add_computers_to_groups_desc")));
					put(19,getAPIJSONObject("admp.mgmt.comp_mgmt.common.mgmtname.delete_computers",rb.getString("admp.mgmt.comp_mgmt.common.mgmtname.delete_computers_url"),rb.getString("admp.admin.integ.rest_api.text_delete_computers_desc")));
					put(20,getAPIJSONObject("admp.reports.report_actions.create_request.options.disable_computers",rb.getString("admp.reports.report_actions.create_request.options.disable_computers_url"),rb.getString("admp.admin.integ.rest_api.text_disable_computers_desc")));
					put(21,getAPIJSONObject("admp.reports.report_actions.create_request.options.enable_computers",rb.getString("admp.reports.report_actions.create_request.options.enable_computers_url"),rb.getString("admp.admin.integ.rest_api.text_enable_computers_desc")));
					put(22,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.action_name.move_comp",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_comp_url"),rb.getString("admp.admin.integ.rest_api.text_move_computers_desc")));
					put(23,getAPIJSONObject("admp.admin.integrations.rest_api.remove_computers_from_groups",rb.getString("admp.admin.integrations.rest_api.remove_computers_from_groups_url"),rb.getString("admp.admin.integ.rest_api.text_remove_computers_from_group_desc")));
					put(24,getAPIJSONObject("admp.mgmt.fc_layout_common.text_search_ou",rb.getString("admp.mgmt.fc_layout_common.text_search_ou_url"),rb.getString("admp.admin.integ.rest_api.text_search_ou_desc"),5));
					put(25,getAPIJSONObject("admp.mgmt.ou_mgmt.cre_bulk_ou.button_create_ou",rb.getString("admp.mgmt.ou_mgmt.cre_bulk_ou.button_create_ou_url"),rb.getString("admp.admin.integ.rest_api.text_create_ou_desc")));
					put(26,getAPIJSONObject("admp.admin.integrations.rest_api.delete_ous",rb.getString("admp.admin.integrations.rest_api.delete_ous_url"),rb.getString("admp.admin.integ.rest_api.text_delete_ou_desc")));
					put(27,getAPIJSONObject("admp.auth_token.text.generate_auth_token",rb.getString("admp.auth_token.text.generate_auth_token_url"),rb.getString("admp.admin.integ.rest_api.text_generate_authtoken_desc")));
					put(28,getAPIJSONObject("admp.admin.integrations.rest_api.remove_authtoken",rb.getString("admp.admin.integrations.rest_api.remove_authtoken_url"),rb.getString("admp.admin.integ.rest_api.text_remove_authtoken_desc")));
					put(29,getAPIJSONObject("admp.workflow.export.title",rb.getString("admp.workflow.export.title_url"),rb.getString("admp.admin.integ.rest_api.text_workflow_requests_desc")));
				}
			};

			JSONArray tableColumns = new JSONArray();
			JSONObject col = new JSONObject();
			col.put("columnName", "restAPI");
			col.put("columnDispName", rb.getString("admp.admin.gen_settgs.restapi"));
			col.put("colWidth","40%");
			col.put("IS_SORT",false);
			tableColumns.put(col);

			col = new JSONObject();
			col.put("columnName", "Function");
			col.put("columnDispName", "Function");
			col.put("colWidth","50%");
			col.put("IS_SORT",false);
			tableColumns.put(col);

			col = new JSONObject();
			col.put("columnName", "configuration");
			col.put("columnDispName", "");
			col.put("colWidth","10%");
			col.put("IS_SORT",false);
			tableColumns.put(col);

			responseObj.put("APIInformationTableCols",tableColumns);

			JSONArray apiInformation=new JSONArray();

			int apiIndex=0;
			// HashMap iteration order is not the key order, so rows can come out in any order; use
			// a TreeMap or LinkedHashMap if the table must list the APIs as numbered.
			for(Map.Entry<Integer,JSONObject> entry: apiDetails.entrySet()){

				JSONObject currentAPIDetails=entry.getValue();
				JSONObject currentAPI=new JSONObject();
				// The name and description held in each entry are bundle keys, so both are looked
				// up here; a missing key throws and the whole response is lost to the outer catch.
				currentAPI.put("restAPI",rb.getString((String)currentAPIDetails.get("apiName")));
				currentAPI.put("Function",rb.getString((String)currentAPIDetails.get("apiDescription")));
				currentAPI.put("apiURL",currentAPIDetails.get("apiURL"));
				currentAPI.put("objectId",currentAPIDetails.get("objectId"));
				apiInformation.put(currentAPI);
				
			}

			APIRequestsCountHandler apiRequestsCountHandler = APIRequestsCountHandler.getInstance();
			JSONObject apiCountInformation = new JSONObject();
			// The empty object built above is replaced by the handler's counts, so this field is
			// whatever getRestAPICounts returns.
			apiCountInformation = apiRequestsCountHandler.getRestAPICounts();
			responseObj.put("APICountInformation", apiCountInformation);
			responseObj.put("APIInformation",apiInformation);

			//Whether the REST API integration is enabled
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("REST_API");
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	
	public void sDPSettings(HttpServletRequest request,
			HttpServletResponse response) {

		JSONObject responseObj = new JSONObject();
		try {
			Locale locale=request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SERVICEDESK_ACTION_ID)){
				responseObj.put("isAuthorized", false);
			} else {

				responseObj.put("isAuthorized", true);
				String message = "";

				JSONObject addOns = new JSONObject();
				addOns.put("productName", "CalvoDex ServiceDesk Plus");
				
				// A save request is only acted on for the built-in admin; other users get the
				// current settings back with an error status.
				if (request.getParameter("save") != null) {
					if(ClientAuthorizationUtil.isBuiltInAdmin(request)) {
						// Replaces the default object with the posted settings, so the productName
						// is set again after parsing.
						addOns = new JSONObject(request.getParameter("settings"));
						addOns.put("productName", "CalvoDex ServiceDesk Plus");
						String protocol = addOns.getString("PROTOCOL");
						// A certificate is installed only for https, and before saving, so a
						// failed install throws and the save is skipped. PORT must be present and
						// numeric here, or getInt throws.
						if(protocol.equals("https")) {
							String hostName = (String) addOns.get("HOST");
							Integer portNo = addOns.getInt("PORT");
							CommonUtil.installCertificateToKeyStore(hostName, portNo,"sdp");
						}
						message = save(addOns, request);
					} else {
						message = "not_built_in_admin";
					}
				}
				// Stored values are copied over the defaults, or over the just-posted settings, so
				// after a save the response shows what the store returned, not the raw request.
				Properties p = AdminHandler.getAddOnRow("CalvoDex ServiceDesk Plus");
				if (p != null) {
					Enumeration e = p.keys();
					
					while(e.hasMoreElements()) {
						String key = (String) e.nextElement();
						try {
						// A key that cannot be put is logged and skipped, so one bad value does
						// not drop the rest of the settings.
						addOns.put(key, p.get(key));
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					responseObj.put("settings_available", true);
				}else {
					addOns.put("HOST", "");
					addOns.put("PORT", 0);
					addOns.put("PROTOCOL", "http");
					addOns.put("isTrustedProduct","false");
					responseObj.put("settings_available", false);
				}
				
				boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
				if(isGDPRComplianceEnabled) {
					// HOST is always set at this point, either from the store, from the defaults
					// or from posted settings. If a stored row lacks it, get throws and the outer
					// catch ends the request.
					String host = (String) addOns.get("HOST");
					addOns.put("HOST_MASK", host.equals("")?"":CommonUtil.getMaskedValue(host,"PREFIX"));
				}else {
					addOns.put("HOST_MASK", "");
				}

				String referrer = ADMPAPIUtil.getReferrer("CalvoDex ServiceDesk Plus");
				if(referrer != null) {
					addOns.put("REFERRER", referrer);
					// The mask offset is 90% of the length, rounded; for a 30-character referrer
					// it is 27.
					int maskOffest = (int) Math.round(referrer.length()*0.9);
					String referrer_mask = CommonUtil.getMaskedValue(referrer,"PREFIX",maskOffest);
					// Only the last 20 characters are sent, so a long referrer shows as a
					// fixed-width masked tail.
					if((referrer_mask).length() > 20) { //Keep only the last 20 characters of the masked referrer
						referrer_mask = referrer_mask.substring(referrer_mask.length()-20);
					}
					addOns.put("REFERRER_MASK", referrer_mask);
				}else {
					addOns.put("REFERRER", "");
					addOns.put("REFERRER_MASK", "");
				}

				responseObj.put("settings",addOns);
				responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);

				// save reports failure as the "errorOccured" string, which is matched without
				// regard to case. Any other message is shown as success text.
				if(message.equalsIgnoreCase("errorOccured")){
					responseObj.put("status", "error");
					responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus.Statmsg_unable_to_fetch_value_from_sdp"));
				} else if(message.equalsIgnoreCase("not_built_in_admin")) {
					responseObj.put("status", "error");
					responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus.note"));
				} else {
					responseObj.put("status", "success");
					responseObj.put("statusMessage",message);
				}
				
				//Whether the ServiceDesk Plus integration is enabled
				boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("SDP");
				responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
				// The client is told separately whether the user may save, so a form can be shown
				// read-only to other authorized users.
				responseObj.put("isBuiltInAdmin", ClientAuthorizationUtil.isBuiltInAdmin(request));
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored ServiceDesk Plus settings with the same defaults as sDPSettings, but with
	 * no authorization check, masking or referrer; callers must check access themselves.
	 */
	public JSONObject getSDPSettings() {

		JSONObject responseObj = new JSONObject();

		Properties p = AdminHandler.getAddOnRow("CalvoDex ServiceDesk Plus");
		if (p != null) {
			Enumeration e = p.keys();
			
			while(e.hasMoreElements()) {
				String key = (String) e.nextElement();
				try {
				responseObj.put(key, p.get(key));
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			responseObj.put("settings_available", true);
		}else {
			responseObj.put("HOST", "");
			responseObj.put("PORT", 0);
			responseObj.put("PROTOCOL", "http");
			responseObj.put("isTrustedProduct","false");
			responseObj.put("settings_available", false);
		}
		
		//Whether the ServiceDesk Plus integration is enabled
		boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("SDP");
        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);

        return responseObj;
	}

	public void pam360Settings(HttpServletRequest request,HttpServletResponse response){

		JSONObject responseObj = new JSONObject();

		try {
			Locale locale=request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PAM360_ACTION_ID)){
				responseObj.put("isAuthorized", false);
			} else {

				responseObj.put("isAuthorized", true);
				String message = "";

				JSONObject addOns = new JSONObject();
				addOns.put("productName", "CalvoDex PAM360");

				if (request.getParameter("save") != null) {
					if(ClientAuthorizationUtil.isBuiltInAdmin(request)) {
						addOns = new JSONObject(request.getParameter("settings"));
						addOns.put("productName", "CalvoDex PAM360");
						String hostName = (String) addOns.get("HOST");
						// Unlike the ServiceDesk Plus path, a missing or bad PORT falls back to 80
						// rather than throwing.
						Integer portNo = addOns.optInt("PORT",80);
						// The certificate is always installed for PAM360 before saving, and
						// PROTOCOL is then forced to https whatever the client posted.
						CommonUtil.installCertificateToKeyStore(hostName, portNo,"PAM360");
						addOns.put("PROTOCOL", "https");
						message = save(addOns, request);
					} else {
						message = "not_built_in_admin";
					}
				}
				Properties p = AdminHandler.getAddOnRow("CalvoDex PAM360");
				if (p != null) {
					Enumeration e = p.keys();
					
					while(e.hasMoreElements()) {
						String key = (String) e.nextElement();
						try {
						addOns.put(key, p.get(key));
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					responseObj.put("settings_available", true);
				}else {
					addOns.put("HOST", "");
					addOns.put("PORT", 0);
					// The PAM360 default protocol is https, to match what a save always stores.
					addOns.put("PROTOCOL", "https");
					addOns.put("isTrustedProduct","false");
					responseObj.put("settings_available", false);
				}

				boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
				if(isGDPRComplianceEnabled) {
					String host = (String) addOns.get("HOST");
					// An empty host is left unmasked as an empty string rather than passed to
					// getMaskedValue.
					addOns.put("HOST_MASK", host.equals("")?"":CommonUtil.getMaskedValue(host,"PREFIX"));
				}else {
					addOns.put("HOST_MASK", "");
				}

				responseObj.put("settings",addOns);
				responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);

				if(message.equalsIgnoreCase("errorOccured")){
					responseObj.put("status", "error");
					responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.pam360.Statmsg_unable_to_fetch_value_from_PAM360"));
				} else if(message.equalsIgnoreCase("not_built_in_admin")) {
					responseObj.put("status", "error");
					responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.pam360.note"));
				} else {
					responseObj.put("status", "success");
					responseObj.put("statusMessage",message);
				}
				
				//Whether the PAM360 integration is enabled
				boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("PAM360");
				responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
				responseObj.put("isBuiltInAdmin", ClientAuthorizationUtil.isBuiltInAdmin(request));
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();

		}catch(Exception e){
			e.printStackTrace();
		}

	}

}
