/*
 * Handles the HTTP requests behind security roles, which are stored as templates that each carry a
 * list of ACEs: page layouts and role lists, create and modify, delete, delegation to OUs and
 * trustees, revocation, and common-schema updates. Most handlers read the login id and the
 * ADMP_AUTH_OBJECT from the HTTP session and check permissions through ClientAuthorizationUtil.
 * They pass the data work to TemplateHandler or the persistence layer and write one JSON object
 * straight to the response. getAuthorizedActionValue turns the caller's view, delegate and create
 * rights into a bit mask, which several responses return as actionValue. User-facing messages are
 * sent as resource-bundle keys, not resolved text.
 */
package com.adventnet.sym.adsm.security.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.TemplateHandler;
import com.adventnet.sym.adsm.security.webclient.util.SecurityClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends DispatchAction. The handlers here take only the request and response, return nothing,
 * and write their JSON output directly.
 */
public class TemplateAction extends DispatchAction{

    /**
     * Used both to choose the technician's default domain and as the delegate permission id.
     * getAuthorizedActionValue reports this permission as bit 0x02.
     */
    private static Long DELEGATE_ROLE_ACTION_ID = 1805L;
	
	/**
	 * Lazily created shared instance. It is volatile so the double-checked locking in getInstance
	 * publishes a fully constructed object to other threads.
	 */
	private volatile static TemplateAction ta = null;

	
	
	/**
	 * The first null check skips the lock once the instance exists. The second check, inside the
	 * lock, stops two threads that both saw null from each creating an instance.
	 */
	public static TemplateAction getInstance() {
        if (ta == null) {
            synchronized (TemplateAction.class) {
                if (ta == null) {
                	ta = new TemplateAction();
                }
            }
        }
        return ta;
    }
	
	/**
	 * Maps codes 0 to 4 to message keys. Any other value, including a negative one, returns the
	 * empty string. For example, 3 gives the key for a role someone has already deleted manually.
	 */
	public static String getErrorCodeString(int errorCode){
        String message = "";
        if( errorCode == 0){
            message = "security.client.template_action.Successfullydelegatedtherole";
        }
        else if(errorCode == 1){
            message = "security.client.template_action.SameACEalreadyExists";
        }
        else if(errorCode == 2){
            message = "security.client.template_action.SomeUnKnownError";
        }
        else if(errorCode == 3){
            message = "security.client.template_action.Someonehasalreadydeletedtherolemanually";
        }
        else if(errorCode == 4){
            message = "security.client.template_action.SomeUnKnownACEs";
        }
        return message;
    }
	
	
	/**
	 * Resolves the technician's default domain for the delegate action id, then reports three
	 * booleans for that domain: viewRoles (1806), delegateRoles (1805) and createRoles (1804).
	 * These are the same ids getAuthorizedActionValue uses. A session without ADMP_AUTH_OBJECT
	 * fails with a NullPointerException at getDomainActionMap.
	 */
	public void getAvailableActions(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
        Hashtable domainVsactions = authObject.getDomainActionMap();
		Properties defaultDomainProp=HDTDomainHandler.getDefaultDomainForTechinician(loginId,domainVsactions,DELEGATE_ROLE_ACTION_ID);
        String domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
        JSONObject availableActions = new JSONObject();
        availableActions.put("viewRoles", ClientAuthorizationUtil.isAuthorized(request, domainName,1806L));
        availableActions.put("delegateRoles", ClientAuthorizationUtil.isAuthorized(request, domainName,1805L));
        availableActions.put("createRoles", ClientAuthorizationUtil.isAuthorized(request, domainName,1804L));
        
        JSONObject responseObj = new JSONObject();
        responseObj.put("availableActions", availableActions);
        
        response.getWriter().write(responseObj.toString());
    
    }
	
	/**
	 * Builds the column definitions for the role list page. Display names are resource keys, and
	 * the widths add up to 100% (15+20+25+35+5). VIEW_ROLE has an empty header and, like ACTIONS
	 * and ACEs, is not searchable.
	 */
	public void getTemplatesLayout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        
        JSONArray columns = new JSONArray();
        JSONObject column = new JSONObject();
        
        column.put("COLUMN_NAME","ACTIONS");
        column.put("COLUMN_DISP_NAME","jspf.templates.actions");
        column.put("COLUMN_WIDTH", "15%");
        column.put("SHOW_SEARCH",false);
        columns.put(column);
        
    	column = new JSONObject();
    	column.put("COLUMN_NAME","TEMPLATE_NAME");
    	column.put("COLUMN_DISP_NAME","jspf.templates.name");
    	column.put("COLUMN_WIDTH", "20%");
    	column.put("SHOW_SEARCH",true);
    	columns.put(column);
    	
    	column = new JSONObject();
    	column.put("COLUMN_NAME","DESCRIPTION");
    	column.put("COLUMN_DISP_NAME","jspf.templates.description");
    	column.put("COLUMN_WIDTH", "25%");
    	column.put("SHOW_SEARCH",true);
    	columns.put(column);
    	
    	column = new JSONObject();
    	column.put("COLUMN_NAME","ACEs");
    	column.put("COLUMN_DISP_NAME","jspf.templates.selected_ACEs");
    	column.put("COLUMN_WIDTH", "35%");
    	column.put("SHOW_SEARCH",false);
    	columns.put(column);
    	
    	column = new JSONObject();
    	column.put("COLUMN_NAME","VIEW_ROLE");
    	column.put("COLUMN_DISP_NAME","");
    	column.put("COLUMN_WIDTH", "5%");
    	column.put("SHOW_SEARCH",false);
    	columns.put(column);
        
        JSONObject responseObj = new JSONObject();
        responseObj.put("columns", columns);
        // Names TEMPLATE_NAME as the list's unique_name_column.
        responseObj.put("unique_name_column","TEMPLATE_NAME");
        // Paging settings are looked up per login, so each user gets their own default page
        // configuration.
        responseObj.put("pageNavigation",ReportClientUtil.getDefaultNavigationConfig(loginId));
        responseObj.put("actionValue", getAuthorizedActionValue(request));
        
        response.getWriter().write(responseObj.toString());
    
    }
	
	/**
	 * Returns one page of roles. The params request parameter must be JSON, and it must contain
	 * pageNavigateData whenever the caller is unauthorized or the handler supplies no navigation
	 * data of its own.
	 */
	public void getTemplates(HttpServletRequest request, HttpServletResponse response) throws Exception{
	
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    	Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
        Hashtable domainVsactions = authObject.getDomainActionMap();
		Properties defaultDomainProp=HDTDomainHandler.getDefaultDomainForTechinician(loginId,domainVsactions,DELEGATE_ROLE_ACTION_ID);
        String domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
		JSONObject params = new JSONObject(request.getParameter("params"));
		response.setContentType("application/json");
		
		// Holding any one of the view, create or delegate rights is enough to list roles. A caller
		// with none of them gets an empty list and a count of 0, not an error.
		if( !(ClientAuthorizationUtil.isAuthorized(request, domainName, 1806L)
        		|| ClientAuthorizationUtil.isAuthorized(request, domainName, DELEGATE_ROLE_ACTION_ID)
        		|| ClientAuthorizationUtil.isAuthorized(request, domainName, 1804L)))
		{
			JSONObject responseObj = new JSONObject();
			responseObj.put("list", new JSONArray());
	        responseObj.put("count", 0);
	        
	        responseObj.put("pageNavigateData", params.getJSONObject("pageNavigateData"));
			response.getWriter().write(responseObj.toString());
		}	
		
		else
		{
		
		JSONObject resultProp = new JSONObject();
		// TemplateHandler fills resultProp in place. Each missing key falls back to a default
		// below: an empty list, a count of 0, or the request's own navigation data.
		TemplateHandler.getTemplateDetailsJSON(params, rb, resultProp);
		
		JSONObject responseObj = new JSONObject();
		responseObj.put("list", resultProp.has("list") ? resultProp.getJSONArray("list") : new JSONArray());
		responseObj.put("count", resultProp.has("count") ? resultProp.getInt("count") : 0);
		
		responseObj.put("pageNavigateData", resultProp.has("pageNavigateData") ? resultProp.getJSONObject("pageNavigateData") : params.getJSONObject("pageNavigateData"));
		response.getWriter().write(responseObj.toString());
		
		}  // else block ends here
    }	
	
	/**
	 * Deletes a role only if it is not currently applied anywhere. The templateId parameter must
	 * be numeric, or Long.valueOf throws before anything is written.
	 */
	public void deleteTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	
		ResourceBundleMgr.getInstance().getBundle(request);
    	Long templateId = Long.valueOf(request.getParameter("templateId"));
        Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject responseObj=new JSONObject(); 
    	// True when the role is applied to some objects. Such a role is refused further down, not
    	// deleted.
    	boolean isDelegated = TemplateHandler.getObjectsAppliedByTemplate(templateId);
    	
    	// The admin login bypasses the check. Anyone else needs the delegate/revoke security role
    	// permission, and when refused, the response carries only isAuthorized false.
    	if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.DELEGATE_REVOKE_SECURITY_ROLE_ACTION_ID) ){
            responseObj.put("isAuthorized",false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
       }
    	
    	if(!isDelegated) {
    		
    		Boolean isSuccess = false;
    		isSuccess = TemplateHandler.delete(templateId);
    		
    		// The cached layout entry keyed by this template id is removed after every delete
    		// attempt, whether or not the delete succeeded.
    		LayoutCache.getInstance().remove(templateId); 

    		responseObj.put("isSuccess", isSuccess);
    		
    		if(isSuccess) {
    			responseObj.put("message", "admp.security_delegation.view_roles.succesfully_deleted");
    		}
    		else {
    			responseObj.put("message", "admp.security_delegation.view_roles.unable_to_delete_the_role");
    		}
    	}
    	else {
    		// A role still in use is reported as a failure, with the revoke-and-delete
    		// confirmation key as the message.
    		responseObj.put("isSuccess", false);
    		responseObj.put("message", "admp.mgmt.security_mgmt.view_sec_role.confirm.revoke_and_delete_template");
    	}
    	
    	response.getWriter().write(responseObj.toString());
    	
    }
	
	/**
	 * Builds the permission picker, a single multi-row-input-selection component whose columns and
	 * data come from report 6052. When a templateId is given, it also preloads the role's name,
	 * description and ACEs so the client can edit them.
	 */
	public void editTemplateComponents(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject out = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject component = new JSONObject().put("name", "multi-row-input-selection");
		JSONObject data = new JSONObject();
		data.put("TITLE", "jsp.search_main_page.choose_the_permission");
		data.put("returnAs", "selectedPermissions");
		data.put("showColumns", true);
		data.put("showClearAll", true);
		data.put("columns", ReportInputUtil.getMultiRowInputSelectColumns(6052)); // perm column
		data.put("dataSource", "report/input/getInputSelectionRow");
		data.put("dataParams", new JSONObject().put("reportId", 6052));
		component.put("data", data);
		JSONArray inputComponents = new JSONArray();
		inputComponents.put(component);
		
		response.setContentType("application/json");
		
		// Without a templateId this is the create form: no name, no description and no
		// selectedList are sent.
		if(request.getParameter("templateId") != null)
		{
			Long templateId = Long.valueOf(request.getParameter("templateId"));
			JSONObject templateDetails = TemplateHandler.getJSON(templateId, loginId, false);
			out.put("TEMPLATE_NAME", templateDetails.getString("TEMPLATE_NAME"));
			out.put("description", templateDetails.getString("DESCRIPTION"));
			
			JSONObject selectedVals = new JSONObject();
			JSONArray aceList = templateDetails.getJSONArray("aceList");
			for(int i=0; i<aceList.length(); i++) {
				JSONObject aceJSON = aceList.getJSONObject(i);
				JSONObject rowVal = new JSONObject();
				// The stored INHERIT_TYPE_FLAG becomes the row's appliesTo value.
				String appliesTo = aceJSON.get("INHERIT_TYPE_FLAG").toString();
				String aceType = aceJSON.get("ACE_TYPE").toString();
				rowVal.put("appliesTo", appliesTo);
				// Maps stored ACE types to picker values: "5" becomes "0", "6" becomes "1", and
				// anything else passes through unchanged, so "0" stays "0".
				rowVal.put("aceType", String.valueOf( aceType.equals("5") ? "0" : (aceType.equals("6") ? "1" : aceType)) );
				// Only appliesTo "10" with a real APPLIES_GUID (not the literal string "null")
				// gets a schemaGUID and a localized text looked up with APPLIESTO_STRING as the
				// key. Every other row gets the string "null" for both.
				if(appliesTo.equals("10") && aceJSON.has("APPLIES_GUID") && !aceJSON.getString("APPLIES_GUID").equals("null")) {
					rowVal.put("schemaGUID", aceJSON.getString("APPLIES_GUID"));
					rowVal.put("schemaGUIDText", rb.getString(aceJSON.getString("APPLIESTO_STRING")));
				}
				else {
					rowVal.put("schemaGUID", "null");
					rowVal.put("schemaGUIDText", "null");
				}
				JSONObject selectedPermission = new JSONObject();
				JSONObject topSelected = new JSONObject();
				JSONArray undeterminedVals = new JSONArray();
				String accessMask = aceJSON.optString("ACCESS_MASK");
				String permissionString = aceJSON.optString("PERMISSION_STRING");
				String permissionGUID = aceJSON.has("PERMISSION_GUID") ? aceJSON.getString("PERMISSION_GUID") : "null";
				// A permission GUID starting with "{" produces a composite key, GUID__mask; for
				// example, "{G}" with mask 48 gives "{G}__48". That mask is also listed as
				// undetermined. Otherwise the plain mask is the key.
				if(permissionGUID != "null" && permissionGUID.startsWith("{")) {
					topSelected.put(permissionGUID+"__"+accessMask, permissionString);
					undeterminedVals.put(accessMask);
				}
				else {
					topSelected.put(accessMask, permissionString);
				}
				// Unless the mask is exactly 983551, that value is appended to undeterminedVals. A
				// GUID row with mask 48 therefore ends up with ["48", "983551"].
				if(!accessMask.equals("983551")) undeterminedVals.put("983551");
				selectedPermission.put("topSelected", topSelected);
				selectedPermission.put("undeterminedVals", undeterminedVals);
				rowVal.put("selectedPermission", selectedPermission);
				// Rows are keyed by their index as a string: "0", "1", and so on.
				selectedVals.put(String.valueOf(i), rowVal);
				// Because this put sits inside the loop, selectedList is set only when the role
				// has at least one ACE.
				data.put("selectedList", selectedVals);
			}
		}	
		
		out.put("inputComponents", inputComponents);
		out.put("actionValue", getAuthorizedActionValue(request));
		response.getWriter().write(out.toString());
	}
	
	/**
	 * Builds the delegation form for one role. It needs a numeric templateId and a role name that
	 * resolves, and it also needs the delegate bit (0x02) from getAuthorizedActionValue.
	 */
	public void delegateTemplateComponents(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONArray inputComponents = new JSONArray();
		Long templateId = Long.valueOf(request.getParameter("templateId"));
   	 	String templateName = TemplateHandler.getTemplateName(templateId);
   	 	int actionValue = getAuthorizedActionValue(request);
		JSONObject out = new JSONObject();
		response.setContentType("application/json");
		// A null name, meaning no role with that id was found, is treated the same as lacking the
		// delegate right.
		if(templateName != null && (actionValue & 0x02) != 0)
		{
			ADMPAuthObject authObject = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
			
   		 	JSONObject component = new JSONObject().put("name", "single-domain-selection");
   			// Adds three inputs, all built by ReportInputUtil for report 6052 with different
   			// arguments: a single-domain picker, then two object pickers.
   			JSONObject data = ReportInputUtil.getComponentSpecificData(6052,4,1);
   	   		data.put("TITLE", "jspf.domain_list.select_domain");
   	   		component.put("data", data);
   	   		inputComponents.put(component);

   	   		component = new JSONObject().put("name", "object-selection");
   	   		data = ReportInputUtil.getComponentSpecificData(6052,5,10);
   	   		component.put("data", data);
   	   		inputComponents.put(component);
   	   		component = new JSONObject().put("name", "object-selection");
   	   		data = ReportInputUtil.getComponentSpecificData(6052,5,11);
   	   		component.put("data", data);
   	   		inputComponents.put(component);

   	   		out.put("inputComponents", inputComponents);
   		 	out.put("isAuthorized", true);
   		 	out.put("templateName", templateName);
   		 	out.put("domains", authObject.getDomainListJSON());
		}
		else
		{
			out.put("isAuthorized", false);
		}
	   	
	   	// actionValue is sent in both branches, so the client can adjust its buttons even when
	   	// refused.
	   	out.put("actionValue", actionValue);
	   	response.getWriter().write(out.toString());
	}
	
	/**
	 * Creates a role, or modifies one when params.operation equals "modify" in any letter case.
	 * The response always carries isSuccess, message and templateId, except when authorization
	 * fails.
	 */
	public void saveTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject params = new JSONObject(request.getParameter("params"));
    	
    	Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    	Boolean isSuccess = false;
    	// Stays 0 for a failed create or a name clash. On a modify, it holds the requested id.
    	Long templateId=0L; 
    	String message = "";
    	
    	try{
    		JSONObject responseObj=new JSONObject();
		
    		// The admin login bypasses the check. Others need the create/delete security role
    		// permission. Refusal writes only isAuthorized false and returns from inside the try.
    		if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.CREATE_DELETE_SECURITY_ROLE_ACTION_ID) ){
            responseObj.put("isAuthorized",false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
       }
	   
    	if(params.has("operation") && "modify".equalsIgnoreCase(params.getString("operation")))
    	{
    		templateId = params.getLong("templateId");
    		String templateName = params.getString("TEMPLATE_NAME");
    		// Name-clash check that also receives the role's own id. On a clash, nothing is
    		// changed and the duplicate-name key is returned.
    		if( !TemplateHandler.isExist(templateName, templateId))
    		{
    			// The modifying user is recorded from the request's principal name.
    			String modifiedBy = request.getUserPrincipal().getName();
    			
    			String description = params.has("description") ? params.getString("description") : "";
    			
    			JSONObject selectedPerms = params.getJSONObject("selectedPermissions");
    			// Turns the picker's selectedPermissions into one Properties object per ACE. Both
    			// the modify path and the create path use this.
    			ArrayList<Properties> aceList = TemplateHandler.getACEList(selectedPerms);
    			Hashtable prop = new Hashtable();
    			prop.put("TEMPLATE_ID", templateId);
    			prop.put("TEMPLATE_NAME", templateName);
    			prop.put("DESCRIPTION", description);
    			prop.put("MODIFIED_BY", modifiedBy);
    			prop.put("aceList", aceList);
    			
    			TemplateHandler.modifyTemplate(prop, loginId);
    			isSuccess = true;
    		}
    		else
    		{
    			message = "security.client.template_action.Rolewiththesamenamealreadyexists";
    		}
    	}
    	else
    	{
    		String templateName = params.getString("TEMPLATE_NAME");
    		if( !TemplateHandler.isExist(templateName))
    		{
    			String modifiedBy = request.getUserPrincipal().getName();
    			
    			String description = params.has("description") ? params.getString("description") : "";
    			
		
                    // The create path puts the template row and all its ACE rows in one
                    // DataObject, so that the single add call below writes them together.
                    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                    Row r = new Row("ADSMTemplates");
                    r.set("TEMPLATE_NAME", templateName);
                    r.set("DESCRIPTION", description);
                    r.set("MODIFIED_BY", modifiedBy);
                    r.set("CREATION_TIME", new Long(System.currentTimeMillis()) );
                    r.set("MODIFIED_TIME", new Long(System.currentTimeMillis()) );
                    dataObj.addRow(r);
        			
        			JSONObject selectedPerms = params.getJSONObject("selectedPermissions");
        			ArrayList<Properties> aceList = TemplateHandler.getACEList(selectedPerms);
        			for(Properties selectedPermission : aceList) {
                        Row aceRow = new Row("ADSMACEList");
                        aceRow.set("TEMPLATE_ID", r.get("TEMPLATE_ID"));
                        // Every ACE saved here gets OBJECT_TYPE_FLAG 1.
                        aceRow.set("OBJECT_TYPE_FLAG", Integer.valueOf(1));
                        aceRow.set("ACE_TYPE", selectedPermission.get("ACE_TYPE"));
                        aceRow.set("ACCESS_MASK", selectedPermission.get("ACCESS_MASK"));
                        aceRow.set("INHERIT_TYPE_FLAG", selectedPermission.get("INHERIT_TYPE_FLAG"));
                        aceRow.set("PERMISSION_STRING", selectedPermission.get("PERMISSION_STRING"));
                        aceRow.set("TYPE_STRING", selectedPermission.get("TYPE_STRING"));
                        aceRow.set("APPLIESTO_STRING", selectedPermission.get("APPLIESTO_STRING"));
                        // The two GUID columns are set only when present in the selection. All the
                        // other columns are always set.
                        if(selectedPermission.containsKey("APPLIES_GUID")) {
                            aceRow.set("APPLIES_GUID", selectedPermission.get("APPLIES_GUID"));
                        }
                        if(selectedPermission.containsKey("PERMISSION_GUID")) {
                            aceRow.set("PERMISSION_GUID", selectedPermission.get("PERMISSION_GUID"));
                        }
                        dataObj.addRow(aceRow);
                    }
        			CommonUtil.getPersistence().add(dataObj);
        			// After the add, the new template's TEMPLATE_ID is read back from the row held
        			// in the DataObject and returned to the client.
        			Row templateRow = dataObj.getRow("ADSMTemplates");
        			templateId = (Long)templateRow.get("TEMPLATE_ID");
    			isSuccess = true;
    			
    		}
    		else
    		{
    			message = "security.client.template_action.Rolewiththesamenamealreadyexists";
    		}
    	}
    	
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		isSuccess = false;
    		// The exception's own message is returned if it has one. Otherwise a generic failure
    		// key is used.
    		message = (e.getMessage() != null) ? e.getMessage() :"admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
    	}
    	
    	JSONObject out = new JSONObject().put("isSuccess", isSuccess).put("message", message)
    			.put("templateId", templateId);
    	response.getWriter().write(out.toString());
    }
	
	/**
	 * Applies one role to trustees on OUs in a domain. params must hold templateId, domainName,
	 * and the ouList and trusteesList objects. Only the keys of those two objects are used, as OU
	 * paths and SID strings.
	 */
	public void delegateTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {

		Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		// The admin login bypasses the check. Others need the delegate/revoke security role
		// permission.
		if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.DELEGATE_REVOKE_SECURITY_ROLE_ACTION_ID) ){
			JSONObject responseObj=new JSONObject();
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		JSONObject params = new JSONObject(request.getParameter("params"));
		
		Long templateId = params.getLong("templateId");
		String domainName = params.getString("domainName");
		
		JSONObject ouListJSON = params.getJSONObject("ouList");
		JSONObject trusteesList = params.getJSONObject("trusteesList");
		
		ArrayList templateIdList = new ArrayList();
		templateIdList.add(templateId);
		
    	ArrayList adObjectPath = new ArrayList();
    	Iterator ouIt = ouListJSON.keys();
        ArrayList ouList = new ArrayList();
        HashMap ouAndExcludeMap = new HashMap();
        // In the non-OU-based branch, this false value is stored for every OU in the map.
        Boolean IsExcludeChildOU = false; 
        Boolean isOU = false;

        
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        // When the OU_BASED_DELEGATION setting parses as true, the allowed OUs and their flags
        // come from the technician's delegation for this action. isOU is taken from the value of
        // the first key only.
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
        	ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DELEGATE_ROLE_ACTION_ID,authObject);
            if (ouAndExcludeMap != null && ouAndExcludeMap.size() != 0) {
                ouList = new ArrayList(ouAndExcludeMap.keySet());
                isOU = (Boolean) ouAndExcludeMap.get(ouList.get(0));
            }
        } else {
            // Otherwise the technician's OU list for the domain is used, with each OU mapped to
            // false.
            ouList = HelpdeskUtil.getOUList(domainName, loginId);
            for (int i = 0; i < ouList.size(); i++) {
                Boolean key = IsExcludeChildOU;
                String value = (String) ouList.get(i);
                ouAndExcludeMap.put(value, key);
            }  
        }
        
	    // Requested OUs are filtered only when the technician has an OU list. In that case, only
	    // those that isAuthorizedObject accepts are kept. With an empty list, every requested OU
	    // is kept.
	    while ( ouIt.hasNext()) {
            if(ouList.size()!=0){

                String ou = String.valueOf(ouIt.next());
                Boolean checkAuthorization = HelpdeskUtil.isAuthorizedObject(ou,ouAndExcludeMap,isOU);
                if(checkAuthorization) {
                    adObjectPath.add(ou);
                }
            }else{
                adObjectPath.add(ouIt.next());    
            }
        }
        
	    ArrayList sidPath =new ArrayList();
    	Iterator objIt = trusteesList.keys();
    	// Trustees may be users, computers or groups, so each of the three general-details tables
    	// is searched.
    	String[] tableName = {"ADSMUserGeneralDetails", "ADSMComputerGeneralDetails", "ADSMGroupGeneralDetails"};
		if(ouList.size()!=0){
			for(int k=0 ; k<tableName.length; k++){
				Table baseTable = Table.getTable(tableName[k].toString());
                SelectQuery firstQuery = new SelectQueryImpl(baseTable);
                // Finds rows whose SID is among the requested trustees and that fall inside the
                // allowed OUs. Only the SIDs of rows found this way are delegated; requested SIDs
                // outside those OUs are dropped.
                Criteria criteria = new Criteria(new Column(tableName[k].toString(), "SID_STRING"), trusteesList.keySet().toArray(), QueryConstants.IN);
                criteria = criteria.and(OUUtil.getOUCriteriaForExludedOus(tableName[k].toString(), ouAndExcludeMap));
                firstQuery.setCriteria(criteria);
                firstQuery.addSelectColumn(Column.getColumn(tableName[k].toString(), "DISTINGUISHED_NAME"));
                firstQuery.addSelectColumn(Column.getColumn(tableName[k].toString(), "UNIQUE_ID"));
                firstQuery.addSelectColumn(Column.getColumn(tableName[k].toString(), "SID_STRING"));
                DataObject dataObj1 = CommonUtil.getPersistence().get(firstQuery);
                String DN = "";

                if (!dataObj1.isEmpty()) {
                    Iterator rows = dataObj1.getRows(tableName[k].toString(), criteria);
                    while (rows.hasNext()) {
                        final Row row = (Row) rows.next();
                        DN = (String) row.get("DISTINGUISHED_NAME");
                        sidPath.add(row.get("SID_STRING"));
                    }
                }
            }
		}
	    else{
	    	// With no OU restriction, every requested trustee SID is passed on unchecked.
	    	while ( objIt.hasNext()) {
	    			sidPath.add(objIt.next());
	    	}
    	}
    	boolean isSuccess = false;
    	String message = "";
    	try {
    		// The handler takes a list of template ids. Here it always holds exactly one.
    		TemplateHandler.delegateTemplate(templateIdList, domainName, loginId, sidPath, adObjectPath);
    		
    		message = "security.client.template_action.Successfullydelegatedtherole";
    		isSuccess = true;
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		// On failure, the exception message is returned as is, with isSuccess left false.
    		message = e.getMessage();
    	}
    	JSONObject out = new JSONObject().put("isSuccess", isSuccess).put("message", message);
    	response.getWriter().write(out.toString());
    
    }
	
	/**
	 * Bit mask of the caller's rights on their default domain, which is resolved with the delegate
	 * id: 0x01 view (1806), 0x02 delegate (1805), 0x04 create (1804). For example, view plus
	 * create gives 5.
	 */
	private int getAuthorizedActionValue(HttpServletRequest request) {
		int actionValue = 0;
		Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
        Hashtable domainVsactions = authObject.getDomainActionMap();
        Properties defaultDomainProp=HDTDomainHandler.getDefaultDomainForTechinician(loginId,domainVsactions,1805L);
        String domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
		if(ClientAuthorizationUtil.isAuthorized(request, domainName, 1806L)){ // View
			actionValue = actionValue | 0x01;
        }
		if(ClientAuthorizationUtil.isAuthorized(request, domainName, 1805L)){ // Delegate
			actionValue = actionValue | 0x02;
        }
		if(ClientAuthorizationUtil.isAuthorized(request, domainName, 1804L)){ // Create
			actionValue = actionValue | 0x04;
        }
		return actionValue;
	}
	
	/**
	 * Returns two column sets for the role details page: the permission table (permissioncolumns)
	 * and the applied-objects table (appliedObjcolumns). A missing or non-numeric templateId
	 * throws NumberFormatException before anything is written.
	 */
	public void getDetailsLayout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
		JSONObject responseObj=new JSONObject();
		Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		Long templateId = Long.valueOf(request.getParameter("templateId"));
		
        JSONArray columns = new JSONArray();
        JSONObject column = new JSONObject();
        
    	column = new JSONObject();
    	column.put("COLUMN_NAME","PERMISSION_STRING");
	    column.put("COLUMN_DISP_NAME","admp.deleg.security_deleg.view_sec_role.export_permission");
	    columns.put(column);
	    
	    column = new JSONObject();
		column.put("COLUMN_NAME","APPLIESTO_STRING");
		column.put("COLUMN_DISP_NAME","admp.deleg.security_deleg.view_sec_role.export_apply_permission_to");
		columns.put(column);
		
		column = new JSONObject();
		column.put("COLUMN_NAME","TYPE_STRING");
		column.put("COLUMN_DISP_NAME","admp.deleg.security_deleg.view_sec_role.export_type");
		columns.put(column);
	    
	    responseObj.put("permissioncolumns", columns);
        
        columns = new JSONArray();
        column = new JSONObject();
        
        column.put("COLUMN_NAME", "DELEGATION_OBJECT_NAME");
        column.put("COLUMN_DISP_NAME","jsp.view_template.applied_on");
        columns.put(column);
        
    	column = new JSONObject();
    	column.put("COLUMN_NAME","DISPLAY_NAME");
    	column.put("COLUMN_DISP_NAME","jsp.view_template.applied_to");
    	columns.put(column);
    	
    	column = new JSONObject();
    	column.put("COLUMN_NAME","ACTION");
    	column.put("COLUMN_DISP_NAME","jsp.view_template.action");
    	columns.put(column);
        
        responseObj.put("appliedObjcolumns", columns);
       
        responseObj.put("actionValue", getAuthorizedActionValue(request));
        
        response.getWriter().write(responseObj.toString());
    }
	
	/**
	 * Returns the role's full details from TemplateHandler.getJSON under the key details. It needs
	 * a numeric templateId parameter.
	 */
	public void getDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
		JSONObject responseObj=new JSONObject();
		response.setContentType("application/json");
		Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		Long templateId = Long.valueOf(request.getParameter("templateId"));
		
		JSONObject details = TemplateHandler.getJSON(templateId, loginId);
		
		responseObj.put("details", details);
        
        response.getWriter().write(responseObj.toString());
    }
	
    /**
     * Revokes one delegation of a role. It starts from success with the revoked message key, and
     * only an exception changes that.
     */
    public void revokeTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	
    	Boolean isSuccess = true;
    	String message = "client.security.ApplySecurityAction.successfully_revoked";
    	Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    	Long templateId = Long.valueOf(request.getParameter("templateId"));
    	// Both ids are parsed before the try, so a missing or non-numeric value propagates out of
    	// the method, not into the JSON response.
    	Long delegationId = Long.valueOf(request.getParameter("delegationId"));
    	
    	try{
    		JSONObject responseObj=new JSONObject();
    			
			// The admin login bypasses the check. Others need the delegate/revoke security role
			// permission.
			if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.DELEGATE_REVOKE_SECURITY_ROLE_ACTION_ID) ){
	            responseObj.put("isAuthorized",false);
	            ClientUtil.writeJSONResponse(response, responseObj);
	            return;
	       }
			TemplateHandler.revokeTemplate(loginId, delegationId, templateId);
    	}
    	catch(Exception e){
    		// isSuccess becomes false and the exception's message replaces the success key.
    		isSuccess = false;
    		message = e.getMessage();
    		e.printStackTrace();
    	}
    	
    	JSONObject out = new JSONObject().put("isSuccess", isSuccess).put("message", message);
    	response.getWriter().write(out.toString());
    }
    
    /**
     * Replaces the common schema list. Each selectedSchemas entry is "guid:object", split on ':'.
     * An entry without a colon throws ArrayIndexOutOfBoundsException before the try. Extra parts
     * are ignored, so "g:o:x" gives guid "g" and object "o".
     */
    public void saveCommonSchema(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Boolean isSuccess = true;
        String message = "";
        JSONArray selectedSchemas = new JSONArray(request.getParameter("selectedSchemas"));
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        ArrayList schemaList = new ArrayList();
        response.setContentType("application/json");
        for(int i=0;i<selectedSchemas.length();i++) {
        	String selectedSchema = selectedSchemas.getString(i);
        	String[] values = selectedSchema.split(":");
        	String schemaGuid = values[0];
        	String schemaObject = values[1];
        	Properties properties = new Properties();
        	properties.setProperty("SCHEMAID_GUID", schemaGuid);
        	properties.setProperty("SCHEMA_OBJECT", schemaObject);
        	
        	schemaList.add(properties);
        }
        
        
        try {
            // A failure here is reported through isSuccess and a generic message key, not thrown.
            SecurityClientUtil.updateCommonSchema(schemaList);   
        }
        catch(Exception e) {
            e.printStackTrace();
            isSuccess = false;
            message = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        
        JSONObject out = new JSONObject().put("isSuccess", isSuccess).put("message", message);
        // The refreshed, localized common schema list is sent only after a successful update.
        if(isSuccess)
        	out.put("commonSchemas", TemplateHandler.getCommonSchema(rb));
        response.getWriter().write(out.toString());
    }
    
    
    	
    }
