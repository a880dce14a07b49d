/*
 * Builds a helpdesk technician's permission view for REST and mobile clients and renders it as
 * JSON. Construction looks up the login's name and domain and, only when both exist, loads
 * credentials, account details, the requester flag and the role data; the request constructor also
 * records two optional output switches. initRoleDetails gathers roles per domain and maps each
 * role to its actions and delegated OUs. It stores the results in inherited fields and then runs
 * the inherited setters that derive per-domain action maps. toJSONStringForMobile reads those
 * fields to list domains, mobile action ids per domain and workflow action ids, plus templates,
 * departments and workflow filters on request.
 */
package com.adventnet.sym.adsm.common.server.helpdesk;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcOrgAttribute;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestAPIAuthObject extends ADMPAuthObject
{
	/**
	 * Only the value "USER_CREATION_TEMPLATES" changes the output; any other value is ignored.
	 */
	String dataToFill = null;
	/**
	 * Set only when IS_DEPT_LIST_REQ is exactly "true"; the comparison is case-sensitive, so
	 * "TRUE" leaves it false.
	 */
	boolean isDeptListReq = false;

	public RestAPIAuthObject (Long loginId,HttpServletRequest request)
	{
		init(loginId);
		if(request.getParameter("FILL_RESPONSE_WITH")!=null)
		{
			dataToFill = request.getParameter("FILL_RESPONSE_WITH");
		}
		if(request.getParameter("IS_DEPT_LIST_REQ")!=null && request.getParameter("IS_DEPT_LIST_REQ").equals("true"))
		{
			isDeptListReq = true;
		}
	}

	/**
	 * Without a request both output switches stay at their defaults, so the JSON carries no
	 * templates or department list.
	 */
	public RestAPIAuthObject(Long loginId)
	{
		init(loginId);
	}

	private void init(Long loginId)
	{
		Properties loginUserDetails = HelpdeskUtil.getLoginUserDetails(loginId);
		loginName  = loginUserDetails.getProperty("LOGIN_NAME");
		loginDomainName = loginUserDetails.getProperty("LOGIN_DOMAIN_NAME");
		// If either the name or the domain is missing, nothing further is loaded, including role
		// details.
		if(loginName!=null && loginDomainName!=null){
			this.loginId = loginId;
			this.impersonate = HelpdeskUtil.getDomainVsCredential(loginId);
			iamAccountVsDetails = HelpdeskUtil.getWAADAccountDetails(loginId);
			isRequester			= WorkFlowUserHandler.isRequester(loginId);
			initRoleDetails(loginId);
		}
	}

	@Override
	public void initRoleDetails(Long loginId){
		HashSet<Long> roleList = new HashSet<Long>();
		Hashtable<Long,HashSet<Long>> roleVsActions =  new Hashtable<Long, HashSet<Long>>();
		Hashtable<String,HashSet<Long>> domainRolesMap =  new Hashtable<String, HashSet<Long>>();
		Hashtable<Long,Hashtable<String,ArrayList<String>>> actionOusMap = new Hashtable<Long, Hashtable<String,ArrayList<String>>>();

		ArrayList<String> domainNameList = HDTDomainHandler.getDomainNamesList(loginId);

		denyIdActionIdMap = getDenyIdActionIdMap();

		/*
		Without an available ADMP technician, super admin roles are mapped to the SDP super admin role.
		 */
		boolean isAdmpTechAvailable = CommonUtil.isAdmpTechAvailable();

		// For a disabled, expired or inactive technician the role list stays empty. The domain, OU
		// and action fields below are still assigned, just with no role actions behind them.
		if(HelpdeskUtil.isTechnicianEnabledAndNotExpired(loginId) && HelpdeskUtil.isUserAccountActive(loginId))
		{
			for(String domainName : domainNameList)
			{
				HashSet<Long> domainRoleList = HelpdeskUtil.getRoleList(domainName, loginId);
				roleList.addAll(domainRoleList);
				domainRolesMap.put(domainName,domainRoleList);
			}
			// The built-in admin login gets the super admin role even when no domain grants it; at
			// this step only the overall list changes, not domainRolesMap.
			if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
			{
				if (!roleList.contains(CommonUtil.SUPER_ADMIN_ROLE_ID))
				{
					roleList.add(CommonUtil.SUPER_ADMIN_ROLE_ID);
				}
			}
			// Done after the admin check so the added super admin role is replaced too, leaving
			// the SDP super admin role as the only role, in the overall list and in every
			// non-empty domain role list.
			if (!isAdmpTechAvailable) {
				if(roleList.contains(CommonUtil.SUPER_ADMIN_ROLE_ID)) {
					collapseToSdpSuperAdmin(roleList, domainRolesMap);
				}
			}
			// Each role's actions and delegated OUs are merged into the one actionOusMap.
			// Assigning it inside the loop leaves actionDomainOUsMap pointing at the merged map,
			// and an empty role list leaves that field unassigned here.
			for(Long roleId : roleList)
			{
				HashSet<Long> roleActions = HelpDeskRoleUtil.getRoleActions(roleId);
				roleVsActions.put(roleId, roleActions);
				Hashtable<String, HashMap> domainOUMap = HelpdeskUtil.getDelegatedOUListByRole(loginId,roleId,domainNameList);
				fillActionAndDelegatedOUs(actionOusMap,roleActions,domainNameList,domainOUMap);

				actionDomainOUsMap=actionOusMap;

			}
		}
		roleIdActionsMap = roleVsActions;
		this.roleList = roleList;
		this.domainNameList = domainNameList;
		this.domainList = HDTDomainHandler.getConfiguredList(loginId);
		this.domainRolesMap = domainRolesMap;
		// These setters run only after every role field above is stored, so what they read
		// reflects this login's roles.
		setActionList();
		setWorkflowDomainActionMap();

		domainOUsMap = HelpdeskUtil.getOUList(loginId);

		Hashtable domainsAndOUs = new Hashtable();

		// A failure here is logged and leaves an empty table; toJSONStringForMobile then finds no
		// "domainList" in it.
		try{
		domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		this.domainsAndOUs = domainsAndOUs;

		// Runs last, after domainOUsMap and domainsAndOUs are in place.
		setDomainActionMap();

	}

	@Override
	public String toJSONStringForMobile()
	{
		JSONObject result= new JSONObject();
		try
		{
			/*
				Fill domainNameList from the configured domains
			 */
			JSONArray domainListJsonArray = new JSONArray();
			// org.json drops a key whose value is null, so a domain missing a property is sent
			// without that key.
			int size = domainList.size();
			for(int i=0;i<size;i++)
			{
				Properties prop = (Properties)domainList.get(i);
				String domainName = prop.getProperty("DOMAIN_NAME");
				String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
				String isDefault = prop.getProperty("IS_DEFAULT_DOMAIN");
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("DOMAIN_NAME", domainName);
				jsonObject.put("DOMAIN_FLAT_NAME", domainFlatName);
				jsonObject.put("IS_DEFAULT_DOMAIN", isDefault);
				domainListJsonArray.put(jsonObject);
			}
			result.put("domainNameList",domainListJsonArray);

			/*
				Set isWorkflowUser
			 */
			boolean isWorkflowUser = WorkFlowUserHandler.isWorkflowUser(loginId) || WorkFlowUserHandler.isRequester(loginId);
			result.put("isWorkFlowUser",Boolean.toString(isWorkflowUser));
			/*
				Fill up map domainsVsActionList
			 */
			JSONObject actionIdsJSON = new JSONObject();
			JSONObject wfActionIdsJSON = new JSONObject();
			// This local list shadows the domainList field and comes from domainsAndOUs. If it is
			// null the loop is skipped and domainsVsActionList is an empty object.
			ArrayList domainList = (ArrayList)domainsAndOUs.get("domainList");
			for(int i=0;domainList!=null && i<domainList.size();i++)
			{
				ArrayList<Long> mobileActionList = new ArrayList<Long>();
				Properties domainProp = (Properties)domainList.get(i);
				String domainName = domainProp.getProperty("DOMAIN_NAME");
				HashSet<Long> actionList = getActionList(domainName);
				if(actionList!=null) {
					// Deny markers sit in the same action set as grants. For example, a set
					// holding user management actions, the bulk-modify deny id and the single-user
					// create id ends with the management actions removed and only the create id
					// added back.
					boolean isBulkUserModifyDenied = actionList.contains(DelegationUtil.DENY_BULK_MODIFY_ACTION_ID);
					boolean isBulkComputerModifyDenied = actionList.contains(DelegationUtil.DENY_BULK_COMPUTER_ACTION_ID);
					for(int j=0;j<DelegationUtil.MOBILE_ACTIONS.length;j++)
					{
						if(actionList.contains(DelegationUtil.MOBILE_ACTIONS[j])) {
							mobileActionList.add(DelegationUtil.MOBILE_ACTIONS[j]);
						}
					}
					if(isBulkUserModifyDenied){ // The create single user workflow has to be shown when the user is not allowed to edit single OR multiple users.
						mobileActionList.removeAll(Arrays.asList(DelegationUtil.MOBILE_MGMT_USER_ACTIONS));
						if(actionList.contains(DelegationUtil.CREATE_SINLGLE_USER_ACTION_ID)){ //If single user creation is handled by the same technician. Then the functionality has to be shown to the user.
							mobileActionList.add(DelegationUtil.CREATE_SINLGLE_USER_ACTION_ID);
						}
					}
					if(isBulkComputerModifyDenied){
						mobileActionList.removeAll(Arrays.asList(DelegationUtil.MOBILE_MGMT_COMPUTER_ACTIONS));
					}
				}
				// Adds the all-users report whenever any user management action survived the
				// filtering, so that report follows the management actions. A domain with a null
				// action set gets no additions and maps to "[]".
				if(!mobileActionList.contains(DelegationUtil.ALL_USERS_REPORT_ACTION_ID))
				{
					List<Long> userActions = Arrays.asList(DelegationUtil.MOBILE_MGMT_USER_ACTIONS);
					for(int j=0;j<userActions.size();j++)
					{
						if(mobileActionList.contains(userActions.get(j)))
						{
							mobileActionList.add(DelegationUtil.ALL_USERS_REPORT_ACTION_ID);
							break;
						}
					}
				}
				// Same rule for computers: any surviving computer management action brings in the
				// all-computers report.
				if(!mobileActionList.contains(DelegationUtil.ALL_COMPUTERS_REPORT_ACTION_ID))
				{
					List<Long> userActions = Arrays.asList(DelegationUtil.MOBILE_MGMT_COMPUTER_ACTIONS);
					for(int j=0;j<userActions.size();j++)
					{
						if(mobileActionList.contains(userActions.get(j)))
						{
							mobileActionList.add(DelegationUtil.ALL_COMPUTERS_REPORT_ACTION_ID);
							break;
						}
					}
				}
				// The value is the list's toString, a string such as "[3, 7]", not a JSON array.
				actionIdsJSON.put(domainName,mobileActionList.toString());

			}
			/*
				Fill map domainsVsWFActionList
			 */

			if(isRequester)
			{
				// Workflow actions are emitted in this fixed order, filtered to those granted in
				// each authorized domain; non-requesters get an empty domainsVsWFActionList.
				Long wfAction[] = {	21L, 22L, 24L, 6L, 5L, 1L, 2L, 3L, 10L, 4L, 8L, 9L, 11L, 12L, 15L, 16L, 13L, 17L,
				  18L, 19L, 41L, 42L, 44L, 45L, 51L, 53L, 54L, 55L, 31L, 32L, 33L, 34L, 35L, 36L, 37L, 5001L
				};
				ArrayList<String> workflowDomainNameList = WorkFlowUserHandler.getAuthorizedDomainList(loginId);
				for(String domainName : workflowDomainNameList)
				{
					ArrayList wfActionList = new ArrayList();
					ArrayList actionList =getWorkflowActionList(domainName);
					if(actionList!=null) {
						for(int j=0;j<wfAction.length;j++)
						{
							if(actionList.contains(wfAction[j])){
								wfActionList.add(wfAction[j]);
							}
						}
					}
					wfActionIdsJSON.put(domainName,wfActionList.toString());
				}
			}
			result.put("domainsVsActionList",actionIdsJSON);

			result.put("domainsVsWFActionList",wfActionIdsJSON);

			if(dataToFill!=null && dataToFill.equals("USER_CREATION_TEMPLATES")){
				result.put("USER_CREATION_TEMPLATES",FcLayoutViewHandler.getAllDomainVsTemplateJson(loginId,FcExecuteActionConstants.userCreationTemplateCategoryId,domainNameList));
			}

			if(isDeptListReq){
				JSONArray deptArr = new JSONArray();

				FcOrgAttribute fcOrgAttribute = new FcOrgAttribute();
				// Department names use the default locale, not the caller's.
				Locale locale = I18NUtil.getDefultLocale();
				AdventNetResourceBundle rb = new AdventNetResourceBundle(locale);

				ArrayList<FcOption> fcOptionList = fcOrgAttribute.getOrgAttributes("DEPT",rb, null);

				for (FcOption fcOption : fcOptionList) {
					JSONObject fcOptJson = fcOption.serializeToJSONObject();
					deptArr.put(fcOptJson);
				}

				result.put("DEPARTMENT_LIST",deptArr);
			}

			ArrayList<Long> userBoards = WorkFlowUserHandler.getBoardsForUser(loginId);
			// Workflow filter ids are added only when the login has at least one board.
			boolean status = !userBoards.isEmpty();

			if(status)
			{
				JSONArray filterIds=new JSONArray();
				ArrayList<Properties> requestFilters=WorkFlowUserHandler.getRequestFilters(loginId);
				for(Properties prop : requestFilters)
				{
					filterIds.put((Integer)prop.get("filterId"));
				}
				/*
					Add the workflow filter ids for this technician
				 */
				result.put("WFFilterIds",filterIds);

			}

		}
		catch(JSONException e)
		{
			// A JSON error ends building early; the keys put so far are still returned.
			e.printStackTrace();
		}
		return result.toString();
	}


}
