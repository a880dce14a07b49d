/*
 * Serves the helpdesk-role admin screens as JSON endpoints: the grid layout, a paged role list,
 * the data for the create or edit form, save, copy and delete. Each action checks the
 * role-management permission (DelegationUtil.ROLE_ACTION_ID), reads request parameters, calls
 * HelpDeskRoleHandler or HelpDeskRoleUtil, and writes one JSON object to the response. Save, copy
 * and delete follow one order: persist the change, write an admin audit record, then call
 * DBSyncHandler.synchronizeNow; save and delete also refuse to run in demo mode first.
 * createOrEditRole and saveADMPRole share the "authorizedFields" shape, one entry per object
 * category, each with fieldsFilled and fieldsList: the first builds it and the second reads it
 * back. The only fields are the logger and the lazily built shared instance.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPActionDetailsHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.dbsync.DBSyncHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleHandler;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ADMPRoleAction class is action class in the helpdesk role module
 * 1.To navigate the helpdesk roles
 * 2.To create new Helpdesk role
 * 3.To view selected Helpdesk role details
 * 4.To copy existed helpdesk role
 * 5.To delete existed helpdesk role
 */


public class ADMPRoleAction extends DispatchAction {
	
	/**
	 * Per-instance logger that the delete, copy, edit-load and save actions use for status lines
	 * and error lines.
	 */
	private Logger logger = Logger.getLogger(ADMPRoleAction.class.getName());
	/**
	 * Declared volatile so that a thread which sees a non-null reference in the unlocked first
	 * check also sees a fully constructed object.
	 */
	private static volatile ADMPRoleAction instance = null;
	/**
	 * Lazily builds a single shared instance with double-checked locking. The outer null test
	 * skips the lock once the instance exists. The inner test, made under the class lock, stops
	 * two threads that both saw null from each creating an object.
	 */
	public static ADMPRoleAction getInstance(){
	     if(instance == null){
	    	 synchronized (ADMPRoleAction.class) {
		    	 if(instance == null){
		    		 instance = new ADMPRoleAction();
		    	 }
			 }
	     }
		 return instance;
	}	

	/**
	 * getRoleLayoutDetails method is to get grid column details for Helpdesk roles
	 */	
	public void getRoleLayoutDetails(HttpServletRequest request, HttpServletResponse response){
		// Failures in this method are only printed to the error stream; no error payload is built
		// for the client.
		try {
			JSONObject responseObj = new JSONObject();		
 			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			HttpSession session = request.getSession();
			// The session login id selects this user's stored default page size, which is read
			// below.
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ROLE_ACTION_ID)){
				responseObj.put("isAuthorized", false);
			}
			else {
				responseObj.put("isAuthorized", true);
				responseObj.put("cols", getRoleCols(rb));
				responseObj.put("sortCol", "ADMP_ROLE_NAME");
				
				//Adding navigation range details
				JSONObject jsonObj = new JSONObject();
				ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("HelpDeskRoles"); 
				// The first page always starts at record 1 and ends at the stored range, so a
				// range of 25 shows records 1 to 25. totalCount 0 and isNavigate false are
				// starting values; the real total is sent later as "count" by getRoleDetails.
				Integer range = NavigateRangeUtil.getDefaultRange("HelpDeskRoles", loginId);
				jsonObj.put("startIndex", 1);
				jsonObj.put("toIndex", range);
				// The allowed page sizes for this module are sent with the chosen one so the grid
				// can show them as choices.
				jsonObj.put("rangeList", new JSONArray(rangeList));
				jsonObj.put("range", range);
				jsonObj.put("isMiniNav", false);
				jsonObj.put("totalCount", 0);
				jsonObj.put("isNavigate",false);
				responseObj.put("pageNavigateData", jsonObj);
				
				//Adding SDP license check
				String isSDPAddon = LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers", "ServiceDesk");
				Long sdpRoleID = HelpDeskRoleHandler.getSDPRoleId();
				responseObj.put("isSDPAddon", isSDPAddon);
				responseObj.put("sdpRoleID", sdpRoleID);
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(responseObj.toString());
				writer.close();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Builds the grid's four column descriptors in display order, with widths 10% + 25% + 35% +
	 * 30% = 100%. Only the last three carry IS_SORT. ADMP_ROLE_NAME is also the default sort
	 * column that getRoleLayoutDetails sends.
	 */
	public JSONArray getRoleCols(AdventNetResourceBundle rb) {
		JSONArray cols = new JSONArray();
		try {
			JSONObject col = new JSONObject();
			
			// The actions column has no IS_SORT flag, so it is the one column that cannot be
			// sorted.
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
			col.put("colWidth", "10%");
			cols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "ADMP_ROLE_NAME");
			col.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_role.text_role_name"));
			col.put("IS_SORT", true);
			// isActionLink is set only on the role name column.
			col.put("isActionLink", true);
			col.put("colWidth", "25%");
			cols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "ADMP_ROLE_DESCRIPTION");
			col.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_role.text_description"));
			col.put("IS_SORT", true);
			col.put("colWidth", "35%");
			cols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "NAME");
			col.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_role.text_associated_users"));
			col.put("IS_SORT", true);
			col.put("colWidth", "30%");
			cols.put(col);
		} catch(Exception e) {
			// If a bundle lookup fails, the columns added before it are still returned, so the
			// array can be shorter than four.
			e.printStackTrace();
		}
		return cols;
	}
	
	/**
	 *  getRoleDetails action method is to show the helpdesk role details
	 */
    public void getRoleDetails(HttpServletRequest request, HttpServletResponse response){
    	// Any failure, including a malformed params string or a wrongly typed field, is only
    	// printed, and nothing is written to the response.
    	try {
    		JSONObject responseObj = new JSONObject();		
    		// Unauthorized callers get isAuthorized false and the method returns before any
    		// parameter is read.
    		if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ROLE_ACTION_ID)){
    			responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
    		}
    		Locale locale = request.getLocale();
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// All paging, sorting and search inputs arrive as one JSON string. The Integer casts
			// need whole JSON numbers; a quoted number would throw ClassCastException.
			JSONObject json = new JSONObject(request.getParameter("params"));
			Integer fromIndex = (Integer) json.get("startIndex");
			Boolean isNavigate = json.getBoolean("isNavigate");
			Integer range = (Integer)json.get("range");
			// Inclusive upper index: startIndex 11 with range 10 gives toIndex 20.
			Integer toIndex = fromIndex + range - 1;
			// The page size is saved as the user's new default only when the client marks the
			// request as a navigation; plain sorts and searches leave it unchanged.
			if(isNavigate) {
				NavigateRangeUtil.setDefaultRange("HelpDeskRoles", range, loginId);
			}
			Boolean isAscending = json.getBoolean("sortingOrder");
			String sortedColumn = (String) json.get("sortCol");
			String searchText = (String) json.get("searchText");
			// The whole filtered and sorted list is fetched and the page is cut from it in memory
			// below.
			ArrayList helpDeskRolesList = HelpDeskRoleHandler.getHelpDeskRoles(searchText, isAscending, sortedColumn, false, rb);
			Integer totalRecordsCount = helpDeskRolesList.size();
			List rolesList = new ArrayList();
			// Paging, traced: 45 roles, startIndex 41, range 10 gives toIndex 50, which is above
			// 45, so subList(40, 45) returns the last 5 roles. With startIndex 11 it returns
			// subList(10, 20).
			if(helpDeskRolesList.size()>=range){
	    		if(toIndex > totalRecordsCount) {
	    			rolesList = helpDeskRolesList.subList(fromIndex-1, totalRecordsCount);
	    		} else {
	    			rolesList = helpDeskRolesList.subList(fromIndex-1, toIndex);
	    		}
	    	} else {
	    		// With fewer roles than one page, for example 7 with range 10, the whole list is
	    		// returned whatever startIndex says.
	    		rolesList = helpDeskRolesList;
	    	}
			// count is the total before paging, so the client can work out the number of pages.
			responseObj.put("count", totalRecordsCount);
			responseObj.put("rolesList", FcJSONUtility.listToJSONArray(rolesList));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
    	}catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    
    /**
     *deleteHDTRole action method is used to delete selected helpdesk role details
     * @param request
     * @param response
     * @throws Exception
     */
    public void deleteHDTRole(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	// The response is written after the try block, so the success path and the exception path
    	// both end at the same output.
    	JSONObject responseObj = new JSONObject();	
    	Locale locale = request.getLocale();
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    	String message = null;
    	try{
    		// Demo mode is checked before authorization and before any parameter is read, and it
    		// returns at once with an error.
    		if(CommonUtil.isDemo()) {
				responseObj.put("status", "error");
				responseObj.put("message", rb.getString("ads.common.error.demo_mode"));
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(responseObj.toString());
				writer.close();
				return;
			}
    		if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ROLE_ACTION_ID)){
    			responseObj.put("isAuthorized", false);
    			response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
    		}
    		
			// A missing or non-numeric roleID throws here and goes to the catch, which turns the
			// exception text into the error message.
			Long roleID = new Long(request.getParameter("roleID"));
			String roleName = HelpDeskRoleUtil.getRoleName(roleID);			
			// Deletion runs only when a name is found for the id. Otherwise nothing is added to
			// responseObj, and an empty JSON object is written.
			if(roleName!=null && roleName.length()>0){
				HelpDeskRoleHandler.deleteADMPRole(roleID);
				// The stored role name is passed through the resource bundle and HTML-escaped
				// before it fills the success message pattern.
				message = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.view_role.statmsg.successfully_deleted_role"), EscapeUtil.escSplCharsAsHTML(rb.getString(roleName)));
				logger.log(Level.INFO,"Status message for deleting role is :: "+message);
				Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");						
				// The audit record is written after the delete succeeds, with the acting user's
				// full name, login id, the deleted role's name and its id.
				AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), AdminAuditConstants.HELP_DESK_ROLES_CATEGORY_ID,
						roleName, AdminAuditConstants.ACTION_DELETED, loginId, roleID, null);
				responseObj.put("message", message);
				responseObj.put("status", "success");
				// Sync runs last, after both the delete and the audit record.
				DBSyncHandler.synchronizeNow("Delete Role Sync");
			}
		}catch (Exception exception){
			exception.printStackTrace();
			message = exception.getMessage();			
			// When the exception carries no message, neither status nor message is added, and the
			// response holds only what was added before the failure.
			if(message!=null){
				message = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.error_in_deleting_helpDesk_roles"), message);
				responseObj.put("message", message);
				responseObj.put("status", "error");
			}
			logger.log(Level.INFO,"Exception Occurs while deleting Helpdeskroles for the roleid"+request.getParameter("roleID")+ " Message is :"+message);
		}
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}
	
	/**
	 * copyHDTRole action method is to copy the existed role
	 */
	public void copyHDTRole(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Here the bundle is resolved from the request itself, whereas delete and save resolve it
		// from request.getLocale().
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// Authorization is checked outside the try, so an exception from this check leaves the
		// method through its throws clause and gets no JSON error.
		if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ROLE_ACTION_ID)){
			JSONObject authObj = new JSONObject();
			authObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, authObj);
			return;
		}
		JSONObject responseObj = new JSONObject();	
		try{			
			HttpSession session = request.getSession();	
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long roleID = new Long(request.getParameter("roleID"));			
			String[] actions = null;
			// The field-level id lists of each category are read from the source role and passed
			// unchanged to saveADMPRole, so the copy keeps the source's field choices.
			String[] userActions = HelpDeskRoleHandler.initCreateUserActionIds(roleID);
			String[] contactActions = HelpDeskRoleHandler.initCreateContactActionIds(roleID);
			String[] computerActions = HelpDeskRoleHandler.initCreateComputerActionIds(roleID);
			String[] groupActions = HelpDeskRoleHandler.initCreateGroupActionIds(roleID);
			String[] ouActions = HelpDeskRoleHandler.initCreateOUActionIds(roleID);
			String[] shMailboxActions = HelpDeskRoleHandler.initCreateShMailboxActionIds(roleID);
			String[] lkMailboxActions = HelpDeskRoleHandler.initCreateLkMailboxActionIds(roleID);
			String[] dlGroupActions = HelpDeskRoleHandler.initCreateDLGroupActionIds(roleID);
			String[] rcMailboxActions = HelpDeskRoleHandler.initCreateResourceMailboxActionIds(roleID);
			String[] fsmPermissionActions = HelpDeskRoleHandler.initFSMPermissionActionIds(roleID);
			String[] o365DistGroupActions = HelpDeskRoleHandler.initModifyO365DistGroupActionIds(roleID);
			
			boolean isEncode = false;
			// Only the new name comes from the request, passed through xssSecurityFilterHtmlEscape
			// with isEncode false; the description is taken from the source role.
			String admpRoleName    = EscapeUtil.xssSecurityFilterHtmlEscape(request.getParameter("newRoleName"),isEncode);
			String admpRoleDescription = "";
			Hashtable hashtable = HelpDeskRoleHandler.getRoleDetails(roleID);			
			// If no details exist for the source id, the description stays empty and actions stays
			// null when the role is saved.
			if(hashtable != null){
				admpRoleDescription = rb.getString((String)hashtable.get("ADMP_ROLE_DESCRIPTION"));
				DataObject roleObj = (DataObject) hashtable.get("ADMP_ROLE_ACTIONS");
				// The action array is sized to the number of permission rows and filled in row
				// order with each ACTION_ID as a string; three rows give three strings.
				Iterator it = roleObj.getRows("ADMPRolePermissions");
				actions = new String[roleObj.size("ADMPRolePermissions")];
				int i=0;
				while(it.hasNext()){
					Row r = (Row)it.next();
					String actionStr = String.valueOf((Long)r.get("ACTION_ID"));
					actions[i] = actionStr;
					i++;
				}			
			} 
			String message = "";
			// A name already in use stops the copy; no role is saved.
			if(!HelpDeskRoleHandler.isRoleExists(admpRoleName)) {
				// roleType is passed as null here, whereas saveADMPRole passes the request's
				// roleType.
				HelpDeskRoleHandler.saveADMPRole(admpRoleName, admpRoleDescription, null, actions,userActions,contactActions, computerActions, groupActions, ouActions,shMailboxActions, dlGroupActions, rcMailboxActions, fsmPermissionActions, o365DistGroupActions,lkMailboxActions);
				message = rb.getString("admp.deleg.hdt_deleg.cre_role.stat_msg_copy_hdt_role");
				logger.log(Level.INFO, "Status message for the saving new role "+admpRoleName+" is "+message);
				responseObj.put("message", message);
				responseObj.put("status", "success");
				// The audit record is written as a creation but carries the source roleID as its
				// id, because this method does not receive the new role's id.
				AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), AdminAuditConstants.HELP_DESK_ROLES_CATEGORY_ID,
						admpRoleName, AdminAuditConstants.ACTION_CREATED, loginId, roleID, null);
				DBSyncHandler.synchronizeNow("Copy Role Sync");
			} else {
				// A duplicate name is reported with status "warning" here, while saveADMPRole
				// reports the same case as "error".
				message = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg_error_in_creating_helpDesk_role"), rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.role_name_already_exists"));
				responseObj.put("message", message);
				responseObj.put("status", "warning");
			}			
		}catch(DataAccessException e) {
			responseObj.put("message", rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.helpDesk_role_size_exceeds"));
			responseObj.put("status", "error");
		}catch(Exception e){
			e.printStackTrace();
			responseObj.put("message", rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.error_in_saving_helpDesk_role"));
			responseObj.put("status", "error");
		}
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}
	
	/**
	 * This method returns the details needed by the create or edit helpdesk role page
	 */
	public void createOrEditRole(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Every category object and array is created before the try, so the assembly after it can
		// still run when loading fails partway.
		JSONObject responseObj = new JSONObject();	
		JSONObject authorizedFieldsObj = new JSONObject();
		JSONObject userFieldsObj = new JSONObject();
		JSONObject contacatFieldsObj = new JSONObject();
		JSONObject computerFieldsObj = new JSONObject();
		JSONObject groupFieldsObj = new JSONObject();
		JSONObject ouFieldsObj = new JSONObject();
		JSONObject shMailboxFieldsObj = new JSONObject();
		JSONObject lkMailboxFieldsObj = new JSONObject();
		JSONObject rcMailboxFieldsObj = new JSONObject();
		JSONObject dlGroupFieldsObj = new JSONObject();
		JSONObject fsmPermissionFieldsObj = new JSONObject();
		JSONObject o365DistGroupFieldsObj = new JSONObject();
		JSONArray userFieldsArray = new JSONArray();
		JSONArray contactFieldsArray = new JSONArray();
		JSONArray computerFieldsArray = new JSONArray();
		JSONArray groupFieldsArray = new JSONArray();
		JSONArray ouFieldsArray = new JSONArray();
		JSONArray shMailboxFieldsArray = new JSONArray();
		JSONArray lkMailboxFieldsArray = new JSONArray();
		JSONArray dlGroupFieldsArray = new JSONArray();
		JSONArray rcMailboxFieldsArray = new JSONArray();
		JSONArray fsmPermissionFieldsArray = new JSONArray();
		JSONArray o365DistGroupFieldsArray = new JSONArray();
		try{		
			// An unauthorized caller returns from inside the try, which skips the whole assembly
			// after it, including the file-server data.
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ROLE_ACTION_ID)){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			else {
				responseObj.put("isAuthorized", true);
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long roleID = null;
			// roleID stays null when the parameter is missing or empty, as in the createRole case.
			if(request.getParameter("roleID") != null && !request.getParameter("roleID").equals("")){
				roleID = new Long(request.getParameter("roleID"));
			}
			boolean isSDPAddOn = false;
			// A roleType of "SDP" switches the tab list to the SDP variant below.
			if(request.getParameter("roleType") != null && request.getParameter("roleType").equals("SDP")) {
				isSDPAddOn=true;
			}
			String operation = request.getParameter("operation");	
			// The full action catalog, from which each branch below builds the list of action
			// tabs.
			DataObject object = ADMPActionDetailsHandler.getActionDetailsObj();
			if(!isSDPAddOn) {
				boolean isAdmpTechAvailable = CommonUtil.isAdmpTechAvailable();
				ArrayList tabRolesList = null;
				// With the technician feature available, every action under PARENT_ACTIONID is
				// listed. Without it, the list is cut down to the actions held by the SDP super
				// admin role, taken from the map's "resultList" entry.
				if(isAdmpTechAvailable) {
					tabRolesList = HelpDeskRoleUtil.gettingRoleList(object, DelegationUtil.PARENT_ACTIONID);
				} else {
					HashSet<Long> actionList = HelpDeskRoleUtil.getRoleActions(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID);
					HashMap actionsMap = HelpDeskRoleUtil.gettingAllowedRoleList(object, DelegationUtil.PARENT_ACTIONID, actionList, true);
					tabRolesList = (ArrayList) actionsMap.get("resultList");
				}
				responseObj.put("actionTabList", FcJSONUtility.listToJSONArray(tabRolesList));
			} else {
				ArrayList tabRolesList = HelpDeskRoleUtil.gettingRoleList(object, DelegationUtil.PARENT_ACTIONID, isSDPAddOn);
				responseObj.put("actionTabList", FcJSONUtility.listToJSONArray(tabRolesList));				
			}
			// Defaults to false and is set to true below only when the loaded role is
			// DelegationUtil.ADMIN_ROLE_ID.
			responseObj.put("isSuperAmdinRole", false);

			// Every category starts with fieldsFilled false. For createRole they stay that way and
			// each fieldsList stays empty.
			userFieldsObj.put("fieldsFilled", false);
			contacatFieldsObj.put("fieldsFilled", false);
			computerFieldsObj.put("fieldsFilled", false);
			groupFieldsObj.put("fieldsFilled", false);
			ouFieldsObj.put("fieldsFilled", false);
			shMailboxFieldsObj.put("fieldsFilled", false);
			lkMailboxFieldsObj.put("fieldsFilled", false);
			dlGroupFieldsObj.put("fieldsFilled", false);
			rcMailboxFieldsObj.put("fieldsFilled", false);
			fsmPermissionFieldsObj.put("fieldsFilled", false);
			o365DistGroupFieldsObj.put("fieldsFilled", false);
			// operation must be present; a null value throws here, the catch prints it, and the
			// response still goes out with the defaults.
			if(operation.equals("createRole")){
				logger.log(Level.INFO,"Trying to create new role, so setting roleid to 0.");
			}else{
				logger.log(Level.INFO,"Trying to change the existing role "+roleID);
				// The role's action ids are read from ADMP_ROLE_ACTIONS. This list is changed in
				// place by the category blocks below and then written back.
				Hashtable hashtable = HelpDeskRoleHandler.getADMPRoleDetails(roleID, rb);
				ArrayList actionList = (ArrayList) hashtable.get("ADMP_ROLE_ACTIONS"); // getting the role actions
				
				if(roleID.equals(DelegationUtil.ADMIN_ROLE_ID)){
					responseObj.put("isSuperAmdinRole", true);
				}
					
				// User Fields
				String[] userActions = HelpDeskRoleHandler.initCreateUserActionIds(roleID);
				if(userActions != null){
					userFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has user creation attribute privillages.");
					for(int i =0;i<userActions.length;i++){
						userFieldsArray.put(userActions[i]);
						// Long.parseLong returns a long, which Java boxes to Long instead of
						// narrowing to int, so this calls remove(Object) and deletes by value, not
						// by index. For example, "1001" removes the value 1001 wherever it sits in
						// the list.
						actionList.remove(Long.parseLong(userActions[i]));
					}
				} else if(actionList.contains(1001L)){  // for User creation action id value = 1001
					userFieldsObj.put("fieldsFilled", true);
				}
				// Contact Fields
				String[] contactActions = HelpDeskRoleHandler.initCreateContactActionIds(roleID);
				if(contactActions != null){
					contacatFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has contact creation attribute privillages.");
					for(int i =0;i<contactActions.length;i++){
						contactFieldsArray.put(contactActions[i]);
						actionList.remove(Long.parseLong(contactActions[i]));
					}
				}else if(actionList.contains(1049L)){
					contacatFieldsObj.put("fieldsFilled", true);
				}
				// Computer Fields
				String[] computerActions = HelpDeskRoleHandler.initCreateComputerActionIds(roleID);
				if(computerActions != null){
					computerFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has computer creation attribute privillages.");
					for(int i =0;i<computerActions.length;i++){
						computerFieldsArray.put(computerActions[i]);
						actionList.remove(Long.parseLong(computerActions[i]));
					}
				}else if(actionList.contains(1079L)){
					computerFieldsObj.put("fieldsFilled", true);
				}
				// Group Fields
				String[] groupActions = HelpDeskRoleHandler.initCreateGroupActionIds(roleID);
				if(groupActions != null){
					groupFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has Group creation attribute privillages.");
					for(int i =0;i<groupActions.length;i++){
						groupFieldsArray.put(groupActions[i]);
						actionList.remove(Long.parseLong(groupActions[i]));
					}
				}else if(actionList.contains(1900L)){
					groupFieldsObj.put("fieldsFilled", true);
				}
				// OU Fields
				String[] ouActions = HelpDeskRoleHandler.initCreateOUActionIds(roleID);
				if(ouActions != null){
					ouFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has OU creation attribute privillages.");
					for(int i =0;i<ouActions.length;i++){
						ouFieldsArray.put(ouActions[i]);
						actionList.remove(Long.parseLong(ouActions[i]));
					}
				}else if(actionList.contains(50101L)){
					ouFieldsObj.put("fieldsFilled", true);
				}
				// Shared mailbox actions
				String[] shMailboxActions = HelpDeskRoleHandler.initCreateShMailboxActionIds(roleID);
				if(shMailboxActions != null){
					shMailboxFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has Shared Mailbox creation attribute privillages.");
					for(int i =0;i<shMailboxActions.length;i++){
						shMailboxFieldsArray.put(shMailboxActions[i]);
						actionList.remove(Long.parseLong(shMailboxActions[i]));
					}
				}else if(actionList.contains(60101L)){
					shMailboxFieldsObj.put("fieldsFilled", true);
				}
				// Linked Mailbox actions
				String[] lkMailboxActions = HelpDeskRoleHandler.initCreateLkMailboxActionIds(roleID);
				if(lkMailboxActions != null){
					lkMailboxFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has Linked Mailbox creation attribute privillages.");
					for(int i =0;i<lkMailboxActions.length;i++){
						lkMailboxFieldsArray.put(lkMailboxActions[i]);
						actionList.remove(Long.parseLong(lkMailboxActions[i]));
					}
				}else if(actionList.contains(60801L)){
					lkMailboxFieldsObj.put("fieldsFilled", true);
				}
				// DL Group actions
				String[] dlGroupActions = HelpDeskRoleHandler.initCreateDLGroupActionIds(roleID);
				if(dlGroupActions != null){
					dlGroupFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has Group creation attribute privillages.");
					for(int i =0;i<dlGroupActions.length;i++){
						dlGroupFieldsArray.put(dlGroupActions[i]);
						actionList.remove(Long.parseLong(dlGroupActions[i]));
					}
				}else if(actionList.contains(1941L)){
					dlGroupFieldsObj.put("fieldsFilled", true);
				}
				
				// Resource Mailbox actions
				String[] rcMailboxActions = HelpDeskRoleHandler.initCreateResourceMailboxActionIds(roleID);
				if(rcMailboxActions != null){
					rcMailboxFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has Shared Mailbox creation attribute privillages.");
					for(int i =0;i<rcMailboxActions.length;i++){
						rcMailboxFieldsArray.put(rcMailboxActions[i]);
						actionList.remove(Long.parseLong(rcMailboxActions[i]));
					}
				}else if(actionList.contains(60150L)){
					rcMailboxFieldsObj.put("fieldsFilled", true);
				}
				
				// FSM Permission Management actions
				String[] fsmPermissionActions = HelpDeskRoleHandler.initFSMPermissionActionIds(roleID);
				if(fsmPermissionActions != null){
					fsmPermissionFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has FSM Permission attribute privillages.");
					for(int i =0;i<fsmPermissionActions.length;i++){
						fsmPermissionFieldsArray.put(fsmPermissionActions[i]);
						actionList.remove(Long.parseLong(fsmPermissionActions[i]));
					}
				}else if(actionList.contains(1907L)){
					fsmPermissionFieldsObj.put("fieldsFilled", true);
				}
				
				// O365 Dist Group actions
				String[] o365DistGroupActions = HelpDeskRoleHandler.initModifyO365DistGroupActionIds(roleID);
				if(o365DistGroupActions != null){
					o365DistGroupFieldsObj.put("fieldsFilled", true);
					logger.log(Level.FINE,"This role "+roleID+"has O365 Dist Group modification attribute privillages.");
					for(int i =0;i<o365DistGroupActions.length;i++){
						o365DistGroupFieldsArray.put(o365DistGroupActions[i]);
						actionList.remove(Long.parseLong(o365DistGroupActions[i]));
					}
				}else if(actionList.contains(41014L)){
					o365DistGroupFieldsObj.put("fieldsFilled", true);
				}
				
				// The pruned list replaces the original, so ROLE_DETAILS carries only the actions
				// not already reported as category fields.
				hashtable.put("ADMP_ROLE_ACTIONS", actionList); // Overwriting the role actions
				responseObj.put("ROLE_DETAILS", FcJSONUtility.mapToJSONObject(hashtable));
			}
		} catch (Exception e) {
			// A failure while loading is only printed. Execution falls through to the assembly, so
			// the client receives whatever was filled in before the failure.
			e.printStackTrace();
		}
		// Every category gets a fieldsList, which is empty when nothing was loaded for it.
		userFieldsObj.put("fieldsList", userFieldsArray);
		contacatFieldsObj.put("fieldsList", contactFieldsArray);
		computerFieldsObj.put("fieldsList", computerFieldsArray);
		groupFieldsObj.put("fieldsList", groupFieldsArray);
		ouFieldsObj.put("fieldsList", ouFieldsArray);
		shMailboxFieldsObj.put("fieldsList", shMailboxFieldsArray);
		lkMailboxFieldsObj.put("fieldsList", lkMailboxFieldsArray);
		dlGroupFieldsObj.put("fieldsList", dlGroupFieldsArray);
		rcMailboxFieldsObj.put("fieldsList", rcMailboxFieldsArray);
		fsmPermissionFieldsObj.put("fieldsList", fsmPermissionFieldsArray);
		o365DistGroupFieldsObj.put("fieldsList", o365DistGroupFieldsArray);
		// These eleven keys are the same keys saveADMPRole reads back from its authorizedFields
		// parameter, so renaming one on either side breaks the round trip.
		authorizedFieldsObj.put("user", userFieldsObj);
		authorizedFieldsObj.put("contact", contacatFieldsObj);
		authorizedFieldsObj.put("computer", computerFieldsObj);
		authorizedFieldsObj.put("group", groupFieldsObj);
		authorizedFieldsObj.put("OU", ouFieldsObj);
		authorizedFieldsObj.put("sharedMailbox", shMailboxFieldsObj);
		authorizedFieldsObj.put("linkedMailbox", lkMailboxFieldsObj);
		authorizedFieldsObj.put("dlGroup", dlGroupFieldsObj);
		authorizedFieldsObj.put("resourceMailbox", rcMailboxFieldsObj);
		authorizedFieldsObj.put("fsmPermission", fsmPermissionFieldsObj);
		authorizedFieldsObj.put("o365DistGroup", o365DistGroupFieldsObj);
		responseObj.put("authorizedFields", authorizedFieldsObj);
		// File permission data is built for the folder object type. This runs outside the try, so
		// an exception here leaves the method without writing any response.
		String permObjectType = "folder";
		JSONObject fileServerMgmt = new JSONObject();
		Map accessMask = FileServerMgmtUtil.getAccessMaskMapping(permObjectType,true);
		// The mapping holds its onSelect and onUnSelect values as JSON text, and both are parsed
		// into objects here.
		JSONObject onSelectAccessMask = new JSONObject((String) accessMask.get("onSelect"));
		JSONObject onUnselectAccessMask = new JSONObject((String) accessMask.get("onUnSelect"));
		JSONObject accessMaskVsActionId = new JSONObject();
		JSONObject actionIdVsAccessMask = new JSONObject();
		ArrayList accessMaskMapList = FileServerMgmtHandler.getAuthorizedAccessMaskList(request, permObjectType, false);
		ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAuthorizedAdvancedAccessMaskList(request, permObjectType, false);

		// Builds two lookups, action id to access mask and access mask to action id.
		// JSONObject.put replaces existing keys, so for a repeated key the later entry wins, and
		// the advanced list, processed second, overrides the basic list.
		for (int i = 0; i < accessMaskMapList.size(); i++) {
			HashMap accessMaskMap = (HashMap) accessMaskMapList.get(i);
			Long maskVal = (Long) accessMaskMap.get("ACCESS_MASK");
			Long actionId = (Long) accessMaskMap.get("ACTION_ID");
			actionIdVsAccessMask.put(actionId.toString(), maskVal.toString());
			accessMaskVsActionId.put(maskVal.toString(), actionId.toString());
		}
		for (int i = 0; i < advancedAccessMaskMapList.size(); i++) {
			HashMap accessMaskMap = (HashMap) advancedAccessMaskMapList.get(i);
			Long maskVal = (Long) accessMaskMap.get("ACCESS_MASK");
			Long actionId = (Long) accessMaskMap.get("ACTION_ID");
			actionIdVsAccessMask.put(actionId.toString(), maskVal.toString());
			accessMaskVsActionId.put(maskVal.toString(), actionId.toString());
		}
		
		fileServerMgmt.put("onSelectAccessMask", onSelectAccessMask);
		fileServerMgmt.put("onUnselectAccessMask", onUnselectAccessMask);
		fileServerMgmt.put("accessMaskVsActionId", accessMaskVsActionId);
		fileServerMgmt.put("actionIdVsAccessMask", actionIdVsAccessMask);
		responseObj.put("fileServerMgmt", fileServerMgmt);
		
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}
	
	/**
	 * saveADMPRole action method is to save or update a role 
	 */
	public void saveADMPRole(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// message and status are written once at the end, so each branch below only sets them.
		JSONObject responseObj = new JSONObject();	
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);		
		String message = "";
		String status = "success";
		try{
			  // In demo mode the method returns with an error before authorization or any
			  // parameter is read.
			  if(CommonUtil.isDemo()) {
				  responseObj.put("status", "error");
				  responseObj.put("message", rb.getString("ads.common.error.demo_mode"));
				  response.setContentType("application/json");
				  ClientUtil.writeJSONResponse(response, responseObj);
				  return;
			  }
			  if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ROLE_ACTION_ID)){
				  responseObj.put("isAuthorized", false);
				  response.setContentType("application/json");
				  ClientUtil.writeJSONResponse(response, responseObj);
				  return;
			  }
			  boolean isEncode = false;
			  // The name is filtered through xssSecurityFilterHtmlEscape, while the description is
			  // used exactly as sent.
			  String admpRoleName    = EscapeUtil.xssSecurityFilterHtmlEscape(request.getParameter("ADMP_ROLE_NAME"),isEncode);
			  String admpRoleDescription = request.getParameter("ADMP_ROLE_DESCRIPTION");
			  // ADMP_ROLE_ID is required: 0 means create a new role and any other value means
			  // update. A missing or non-numeric value throws and ends in the generic save error.
			  Long roleID = Long.parseLong(request.getParameter("ADMP_ROLE_ID"));
			  String roleType = request.getParameter("roleType");
			  // ADMP_ROLE_ACTIONS is a JSON array whose entries must be strings, because of the
			  // cast below.
			  JSONArray actionArray = new JSONArray(request.getParameter("ADMP_ROLE_ACTIONS"));
			  String[] actions = new String[actionArray.length()];
			  for(int i = 0 ; i<actionArray.length() ; i++){
				  actions[i] = (String)actionArray.get(i);
			  }
			  
			  // Each category list stays null unless its flag is set below, and null is what gets
			  // stored for a category that is not selected.
			  String[] userActions = null;
			  String[] contactActions = null;
			  String[] computerActions = null;
			  String[] groupActions = null;
			  String[] ouActions = null;
			  String[] shMailboxActions = null;
			  String[] lkMailboxActions = null;
			  String[] dlGroupActions = null;
			  String[] rcMailboxActions = null;
			  String[] fsmPermissionActions = null;
			  String[] o365DistGroupActions = null;
			  
			  boolean isUserCreationChecked = false;
			  boolean isContactCreationChecked = false;
			  boolean isComputerCreationChecked = false;
			  boolean isGroupCreationChecked = false;
			  boolean isOUCreationChecked = false;
			  boolean isSHMailboxCreationChecked = false;
			  boolean isLKMailboxCreationChecked = false;
			  boolean isDLGroupCreationChecked = false;
			  boolean isRCMailboxCreationChecked = false;
			  boolean isFSMPermMgmtChecked = false;
			  boolean isCSVFSMPermMgmtChecked = false;
			  boolean isO365DistGroupModificationChecked = false;
			
			  String authorizedFieldsString = request.getParameter("authorizedFields");
			  JSONObject authorizedFieldsJsonObj = new JSONObject(authorizedFieldsString);
			  // Under an SDP add-on license, or without the technician feature, a role edit keeps
			  // actions that this form does not show.
			  boolean isSDPAddOn = CommonUtil.isSDPAddOnLicense();
			  boolean isAdmpTechAvailable = CommonUtil.isAdmpTechAvailable();
			  Long superAminRoleID = CommonUtil.SUPER_ADMIN_ROLE_ID;
			  if(isSDPAddOn || !isAdmpTechAvailable) {
				  // Only for an existing role that is not the super admin: the role's current
				  // actions, minus those of the template role, are appended to the submitted list.
				  // Example: current {A, B, X}, template {A, B}, submitted {A} gives {A, X}.
				  if(actions != null && roleID != null && !roleID.equals(0L) && !roleID.equals(superAminRoleID)) {
					  ArrayList<String> roleActionList = HelpDeskRoleUtil.getRoleActionsAsString(roleID);
					  ArrayList<String> sdpAddonActionList = new ArrayList<String>();
					  if(isAdmpTechAvailable) {
						  sdpAddonActionList = HelpDeskRoleUtil.getRoleActionsAsString(DelegationUtil.SDP_ADDON_ROLE_ID);
					  } else {
						  sdpAddonActionList = HelpDeskRoleUtil.getRoleActionsAsString(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID);
					  }
					  ArrayList<String> actionsList = new ArrayList(Arrays.asList(actions));
					  roleActionList.removeAll(sdpAddonActionList);
					  actionsList.addAll(roleActionList);
					  actions = new String[actionsList.size()];
					  actionsList.toArray(actions);
				  }
			  }
			  // Scans the final action list and sets a flag for each category whose create id
			  // appears. The shared mailbox category is set by either its create id or its modify
			  // id. The permission and CSV permission ids set separate flags that both feed the
			  // file permission block.
			  for(int j = 0;actions!=null && j<actions.length;j++){
				  if(DelegationUtil.CREATE_USER_ACTION_ID.toString().equals(actions[j])){
					  isUserCreationChecked = true;
				  }else if(DelegationUtil.CREATE_CONTACT_ACTION_ID.toString().equals(actions[j])){
					  isContactCreationChecked = true;
				  }else if(DelegationUtil.CREATE_GROUP_ACTION_ID.toString().equals(actions[j])){
					  isGroupCreationChecked = true;
				  }else if(DelegationUtil.CREATE_OU_ACTION_ID.toString().equals(actions[j])){
					  isOUCreationChecked = true;
				  }else if(DelegationUtil.CREATE_SHARED_MAILBOX_ACTION_ID.toString().equals(actions[j]) || DelegationUtil.MODIFY_SHARED_MAILBOX_ACTION_ID.toString().equals(actions[j])){
					  isSHMailboxCreationChecked = true;
				  }else if(DelegationUtil.CREATE_LINKED_MAILBOX_ACTION_ID.toString().equals(actions[j])){
					  isLKMailboxCreationChecked = true;
				  }else if(DelegationUtil.CREATE_DL_GROUP_ACTION_ID.toString().equals(actions[j])){
					  isDLGroupCreationChecked = true;
				  }else if(DelegationUtil.CREATE_RESOURCE_MAILBOX_ACTION_ID.toString().equals(actions[j])){
					  isRCMailboxCreationChecked = true;
				  }else if(DelegationUtil.CREATE_COMPUTER_ACTION_ID.toString().equals(actions[j])){
					  isComputerCreationChecked = true;
				  }else if(DelegationUtil.PERMISSION_MGMT_ACTION_ID.toString().equals(actions[j])){
					  isFSMPermMgmtChecked = true;
				  }else if(DelegationUtil.CSV_PERMISSION_MGMT_ACTION_ID.toString().equals(actions[j])){
					  isCSVFSMPermMgmtChecked = true;
				  }else if(DelegationUtil.MODIFY_O365_DISTRIBUTION_GROUP_ACTION_ID.toString().equals(actions[j])) {
					  isO365DistGroupModificationChecked = true;
				  }else if(isUserCreationChecked && isContactCreationChecked && isGroupCreationChecked && isOUCreationChecked &&
						  isSHMailboxCreationChecked && isLKMailboxCreationChecked && isDLGroupCreationChecked  &&
						  isRCMailboxCreationChecked && isComputerCreationChecked  &&  isO365DistGroupModificationChecked) {
					  break;
				  }
			  }
			  
			  // Template role whose field lists are used when the client sent none: the SDP add-on
			  // role for roleType "SDP", otherwise the super admin role when the technician
			  // feature is available, else the SDP super admin role.
			  Long creationFieldsRoleId = ((roleType != null && roleType.equals("SDP")) ? DelegationUtil.SDP_ADDON_ROLE_ID : 
				  (isAdmpTechAvailable ? CommonUtil.SUPER_ADMIN_ROLE_ID : DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID) );
			  
			  // Every category block below works the same way. If the client marked fieldsFilled,
			  // its fieldsList is copied into a string array; otherwise the template role's stored
			  // list is used. The category's entry must exist in authorizedFields, or
			  // getJSONObject throws and the save fails.
			  if (isUserCreationChecked) {
				  JSONObject userFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("user");
				  boolean isFieldsFilledByUser = userFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFieldsFilledByUser){
					  JSONArray userFieldsJsonArray = userFieldsJsonObj.getJSONArray("fieldsList");
					  userActions = new String[userFieldsJsonArray.length()];
					  for(int i= 0;i<userFieldsJsonArray.length();i++){
						  userActions[i] = userFieldsJsonArray.getString(i);
					  }
				  }else{
					  userActions = HelpDeskRoleHandler.initCreateUserActionIds(creationFieldsRoleId);
				  }
			  }
			  if (isContactCreationChecked) {
				  JSONObject contactFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("contact");
				  boolean isFieldsFilledByContact = contactFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFieldsFilledByContact){
					  JSONArray contactFieldsJsonArray = contactFieldsJsonObj.getJSONArray("fieldsList");
					  contactActions = new String[contactFieldsJsonArray.length()];
					  for(int i= 0;i<contactFieldsJsonArray.length();i++){
						  contactActions[i] = contactFieldsJsonArray.getString(i);
					  }
				  }else{
					  contactActions = HelpDeskRoleHandler.initCreateContactActionIds(creationFieldsRoleId);
				  }
			  }
			  if (isComputerCreationChecked) {
				  JSONObject computerFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("computer");
				  boolean isFieldsFilledByComputer = computerFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFieldsFilledByComputer){
					  JSONArray computerFieldsJsonArray = computerFieldsJsonObj.getJSONArray("fieldsList");
					  computerActions = new String[computerFieldsJsonArray.length()];
					  for(int i= 0;i<computerFieldsJsonArray.length();i++){
						  computerActions[i] = computerFieldsJsonArray.getString(i);
					  }
				  }else{
					  computerActions = HelpDeskRoleHandler.initCreateComputerActionIds(creationFieldsRoleId);
				  }
			  }
			  if (isGroupCreationChecked) {
				  JSONObject groupFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("group");
				  boolean isFieldsFilledByGroup = groupFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFieldsFilledByGroup){
					  JSONArray groupFieldsJsonArray = groupFieldsJsonObj.getJSONArray("fieldsList");
					  groupActions = new String[groupFieldsJsonArray.length()];
					  for(int i= 0;i<groupFieldsJsonArray.length();i++){
						  groupActions[i] = groupFieldsJsonArray.getString(i);
					  }
				  }else{
					  groupActions = HelpDeskRoleHandler.initCreateGroupActionIds(creationFieldsRoleId);
				  }
			  }
			  if (isOUCreationChecked) {
				  JSONObject ouFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("OU");
				  boolean isFieldsFilledByOU = ouFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFieldsFilledByOU){
					  JSONArray ouFieldsJsonArray = ouFieldsJsonObj.getJSONArray("fieldsList");
					  ouActions = new String[ouFieldsJsonArray.length()];
					  for(int i= 0;i<ouFieldsJsonArray.length();i++){
						  ouActions[i] = ouFieldsJsonArray.getString(i);
					  }
				  }else{
					  ouActions = HelpDeskRoleHandler.initCreateOUActionIds(creationFieldsRoleId);
				  }
			  }
			  if (isSHMailboxCreationChecked) {
				  JSONObject shMailboxFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("sharedMailbox");
				  boolean isFieldsFilled = shMailboxFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFieldsFilled){
					  JSONArray shMailboxFieldsJsonArray = shMailboxFieldsJsonObj.getJSONArray("fieldsList");
					  shMailboxActions = new String[shMailboxFieldsJsonArray.length()];
					  for(int i= 0;i<shMailboxFieldsJsonArray.length();i++){
						  shMailboxActions[i] = shMailboxFieldsJsonArray.getString(i);
					  }
				  }else{
					  shMailboxActions = HelpDeskRoleHandler.initCreateShMailboxActionIds(creationFieldsRoleId);
				  }
			  }
			  if (isLKMailboxCreationChecked) {
				  JSONObject lkMailboxFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("linkedMailbox");
				  boolean isFieldsFilled = lkMailboxFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFieldsFilled){
					  JSONArray lkMailboxFieldsJsonArray = lkMailboxFieldsJsonObj.getJSONArray("fieldsList");
					  lkMailboxActions = new String[lkMailboxFieldsJsonArray.length()];
					  for(int i= 0;i<lkMailboxFieldsJsonArray.length();i++){
						  lkMailboxActions[i] = lkMailboxFieldsJsonArray.getString(i);
					  }
				  }else{
					  lkMailboxActions = HelpDeskRoleHandler.initCreateLkMailboxActionIds(creationFieldsRoleId);
				  }
			  }
			  if (isDLGroupCreationChecked) {
				  JSONObject dlGroupFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("dlGroup");
				  boolean isFieldsFilledByDLGroup = dlGroupFieldsJsonObj.getBoolean("fieldsFilled");
				  System.out.println("isFieldsFilledByDLGroup : "+isFieldsFilledByDLGroup);
				  if(isFieldsFilledByDLGroup){
					  JSONArray dlGroupFieldsJsonArray = dlGroupFieldsJsonObj.getJSONArray("fieldsList");
					  System.out.println("dlGroupFieldsJsonArray : "+dlGroupFieldsJsonArray);
					  dlGroupActions = new String[dlGroupFieldsJsonArray.length()];
					  for(int i= 0;i<dlGroupFieldsJsonArray.length();i++){
						  dlGroupActions[i] = dlGroupFieldsJsonArray.getString(i);
					  }
				  }else{
					  dlGroupActions = HelpDeskRoleHandler.initCreateDLGroupActionIds(creationFieldsRoleId);
				  }
			  }
			  if (isRCMailboxCreationChecked) {
				  JSONObject rcMailboxFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("resourceMailbox");
				  boolean isFilled = rcMailboxFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFilled){
					  JSONArray rcMailboxFieldsJsonArray = rcMailboxFieldsJsonObj.getJSONArray("fieldsList");
					  rcMailboxActions = new String[rcMailboxFieldsJsonArray.length()];
					  for(int i= 0;i<rcMailboxFieldsJsonArray.length();i++){
						  rcMailboxActions[i] = rcMailboxFieldsJsonArray.getString(i);
					  }
				  }else{
					  rcMailboxActions = HelpDeskRoleHandler.initCreateResourceMailboxActionIds(creationFieldsRoleId);
				  }
			  }
			  // Either permission flag loads the file permission fields.
			  if (isFSMPermMgmtChecked || isCSVFSMPermMgmtChecked) {
				  JSONObject fsmPermissionFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("fsmPermission");
				  boolean isFilled = fsmPermissionFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFilled){
					  JSONArray fsmPermissionFieldsJsonArray = fsmPermissionFieldsJsonObj.getJSONArray("fieldsList");
					  fsmPermissionActions = new String[fsmPermissionFieldsJsonArray.length()];
					  for(int i= 0;i<fsmPermissionFieldsJsonArray.length();i++){
						  fsmPermissionActions[i] = fsmPermissionFieldsJsonArray.getString(i);
					  }
					  // Only a list chosen on the client is passed through
					  // FileServerMgmtUtil.updateOnselectActionIds before saving; the template
					  // role's list is used as stored.
					  fsmPermissionActions = FileServerMgmtUtil.updateOnselectActionIds(fsmPermissionActions);
				  }else{
					  fsmPermissionActions = HelpDeskRoleHandler.initFSMPermissionActionIds(creationFieldsRoleId);
				  }
			  }
			  if (isO365DistGroupModificationChecked) {
				  JSONObject o365DistGroupFieldsJsonObj = authorizedFieldsJsonObj.getJSONObject("o365DistGroup");
				  boolean isFilled = o365DistGroupFieldsJsonObj.getBoolean("fieldsFilled");
				  if(isFilled){
					  JSONArray o365DistGroupFieldsJsonArray = o365DistGroupFieldsJsonObj.getJSONArray("fieldsList");
					  o365DistGroupActions = new String[o365DistGroupFieldsJsonArray.length()];
					  for(int i= 0;i<o365DistGroupFieldsJsonArray.length();i++){
						  o365DistGroupActions[i] = o365DistGroupFieldsJsonArray.getString(i);
					  }
				  }else{
					  o365DistGroupActions = HelpDeskRoleHandler.initModifyO365DistGroupActionIds(creationFieldsRoleId);
				  }
			  }
			  
			  // The super admin role is never saved, and the request returns a warning. This check
			  // runs after all the field lists above were built, and those lists are discarded.
			  if(roleID.equals(superAminRoleID)){
				  message = rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.cant_chng_super_admin");
				  status = "warning";
				  logger.log(Level.INFO,"Trying to edit Super Admin Role ");
			  }else{
				  // A non-zero id updates an existing role.
				  if(roleID != null && roleID.longValue() != 0L){			
					  // This check takes the role id as well as the name; a true result rejects
					  // the save as a duplicate name and nothing is written.
					  if(!HelpDeskRoleHandler.isRoleExists(roleID, admpRoleName)){
						  HelpDeskRoleHandler.updateADMPRole(roleID, admpRoleName, admpRoleDescription, actions,userActions, contactActions, computerActions, groupActions, ouActions, shMailboxActions, dlGroupActions, rcMailboxActions, fsmPermissionActions, o365DistGroupActions,lkMailboxActions);
						  // As in delete, the role name passes through the bundle and HTML
						  // escaping before it fills the message.
						  message = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.success_updated_helpDesk_role"),EscapeUtil.escSplCharsAsHTML(rb.getString(admpRoleName))) ;
						  logger.log(Level.INFO,"Status message for the saving existing role ("+roleID+","+admpRoleName+") is "+message);
	
						  Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");						
						  // Audit and sync run only after the update succeeds, in the same order
						  // as delete and copy.
						  AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), AdminAuditConstants.HELP_DESK_ROLES_CATEGORY_ID,
								  admpRoleName, AdminAuditConstants.ACTION_MODIFIED, loginId, roleID, null);
						  DBSyncHandler.synchronizeNow("Modify Role Sync");
					  }else {
						  message  = rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.role_name_already_exists");
						  status = "error";
					  }
				  } else {
					  // The one-argument name check is used because a new role has no id of its
					  // own to pass.
					  if(!HelpDeskRoleHandler.isRoleExists(admpRoleName)) {
						  HelpDeskRoleHandler.saveADMPRole(admpRoleName, admpRoleDescription, roleType, actions,userActions, contactActions, computerActions, groupActions, ouActions, shMailboxActions, dlGroupActions, rcMailboxActions, fsmPermissionActions, o365DistGroupActions,lkMailboxActions);
						  message = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.success_created_helpDesk_role"), EscapeUtil.escSplCharsAsHTML(rb.getString(admpRoleName)));
						  logger.log(Level.INFO, "Status message for the saving new role "+admpRoleName+" is "+message);
						  Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");		
						  AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), AdminAuditConstants.HELP_DESK_ROLES_CATEGORY_ID,
								  admpRoleName, AdminAuditConstants.ACTION_CREATED, loginId, roleID, null);
						  DBSyncHandler.synchronizeNow("Create Role Sync");
					  } else {
						  // The generic creation error text is combined with the duplicate-name
						  // text, and the status is "error".
						  message = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg_error_in_creating_helpDesk_role"), rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.role_name_already_exists"));
						  status = "error";
					  }
					  
				  } 
			  }
		}catch(DataAccessException e) {
			message = rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.helpDesk_role_size_exceeds");
			status = "error";
			e.printStackTrace();
		}catch(Exception e){
			message = rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.error_in_saving_helpDesk_role");
			status = "error";
			e.printStackTrace();
			logger.log(Level.INFO,"Error while saving the role : "+message);
		}
		// Every path that reaches the end writes exactly one message and one status; the demo and
		// unauthorized paths have already returned.
		responseObj.put("message", message);
		responseObj.put("status", status);
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}
}
