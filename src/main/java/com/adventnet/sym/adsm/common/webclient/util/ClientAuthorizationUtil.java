/*
 * Answers access-control questions for the web client from the per-session ADMPAuthObject, which
 * most methods read from the session attribute ADMP_AUTH_OBJECT and some also from the request
 * attribute of that name when the session lacks it. Domain checks fetch the set of action ids the
 * auth object holds for a domain and test membership. OU checks compare an object's distinguished
 * name with the authorized container DNs by lowercase suffix matching. Some checks call the
 * database or the workflow, helpdesk and self-request handlers instead. The class keeps no state
 * of its own; every method is static.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientAuthorizationUtil {

	/**
	 * Returns true when dn equals or lies below any listed container, with both sides lowercased.
	 * A null or empty list means no OU restriction, so every DN passes. For example,
	 * "CN=Ann,OU=Sales,DC=x" matches the entry "ou=sales,dc=x" by suffix. Any exception, such as a
	 * null dn or a non-String element, gives false.
	 */
	public static boolean isAuthorizedObject(String dn,ArrayList ouList){
		try {
			if (ouList == null || ouList.size() == 0) {
				return true;
			}
			for (int i=0;i < ouList.size();i++){
				String ouDN = (String)ouList.get(i);
				ouDN = ouDN.toLowerCase();
				if(isInContainer(dn.toLowerCase(), ouDN)){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * The comma before containerDN means the container must begin at an RDN boundary: "cn=a,dc=x"
	 * lies in "dc=x" because it ends with ",dc=x". Callers lowercase both arguments first, since
	 * the comparison is case-sensitive.
	 */
	private static boolean isInContainer(String dn, String containerDN){
		return dn.equals(containerDN) || dn.endsWith("," + containerDN);
	}

	/**
	 * Takes the auth object from the session, falling back to the request attribute. Returns a
	 * shallow clone of the domain's OU list, or a new empty list when the domain has none, so
	 * callers can change the result without touching the auth object's map. If neither attribute
	 * is set, this throws NullPointerException.
	 */
	public static ArrayList getAuthorizedOUList(HttpServletRequest request,String domainName){
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (session.getAttribute("ADMP_AUTH_OBJECT") != null) ? (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT") : (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
		ArrayList authOUList = (ArrayList)authObject.getDomainOUsMap().get(domainName);
		ArrayList ouList = new ArrayList();
		if(authOUList != null){
			ouList = (ArrayList)authOUList.clone();
		}
		return ouList;
	}   
	
	/**
	 * Same as the request overload, but for a given auth object. An empty result makes
	 * isAuthorizedObject accept any DN.
	 */
	public static ArrayList getAuthorizedOUList(ADMPAuthObject authObject,String domainName){
		ArrayList authOUList = (ArrayList)authObject.getDomainOUsMap().get(domainName);
		ArrayList ouList = new ArrayList();
		if(authOUList != null){
			ouList = (ArrayList)authOUList.clone();
		}
		return ouList;
	}
	
	/**
	 * Reads only the session attribute. Returns the list found in the map as is, with no clone,
	 * and it may be null.
	 */
	public static ArrayList getAuthorizedOUList(HttpServletRequest request,String domainName,Long actionId){
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		ArrayList ouList = (ArrayList)authObject.getDomainOUsMap().get(domainName);
		return ouList;
	}

	/**
	 * Delegates with the session's auth object. There is no fallback to the request attribute
	 * here.
	 */
	public static ArrayList<String> getAuthorizedDomainList(HttpServletRequest request,Long actionId){
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		return getAuthorizedDomainList(authObject, actionId);
	}

	/**
	 * Keeps, in the auth object's order, the domain names whose action set contains actionId.
	 * Every listed domain must have an action set, or the contains call throws.
	 */
	public static ArrayList<String> getAuthorizedDomainList(ADMPAuthObject authObject,Long actionId){
		ArrayList<String> authorizedDomainList = new ArrayList<String>();
		ArrayList<String> domainNameList = authObject.getDomainNameList();
		for(String domainName : domainNameList){
			if(authObject.getActionList(domainName).contains(actionId)){
				authorizedDomainList.add(domainName);
			}
		}
		return authorizedDomainList;
	}
	
	/**
	 * Filters the auth object's JSON domain list and keeps the whole domain objects whose
	 * DOMAIN_NAME passes isAuthorized for actionId. A JSONException, such as an element without
	 * DOMAIN_NAME, ends the loop, and the domains collected so far are returned.
	 */
	public static JSONArray getAuthorizedDomainJSONList(ADMPAuthObject authObject,Long actionId){
		JSONArray domains = new JSONArray();
		JSONArray domainList = authObject.getDomainListJSON();
		try {
			for(int i =0; i < domainList.length(); i++){
				JSONObject domain = domainList.getJSONObject(i);
				if(isAuthorized(authObject, domain.getString("DOMAIN_NAME"), actionId)){
					domains.put(domain);
				}
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return domains;
	}
	
	/**
	 * Prefers the default domain. If it lacks actionId, returns the first domain in the JSON list
	 * that has it. If no domain has it, the default domain name is still returned, so a non-null
	 * result does not by itself prove authorization.
	 */
	public static String getAuthorizedDomain(ADMPAuthObject authObject, Long actionId){
		String domainName = null;
		try{
			domainName = authObject.getDefaultDomainName();
			boolean isDefaultDomainAuthorized = isAuthorized(authObject, domainName, actionId);
			if(!isDefaultDomainAuthorized){
				JSONArray domainList = authObject.getDomainListJSON();
				for(int i =0; i < domainList.length(); i++){
					JSONObject domain = domainList.getJSONObject(i);
					if(isAuthorized(authObject, domain.getString("DOMAIN_NAME"), actionId)){
						domainName = domain.getString("DOMAIN_NAME");
						break;
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return domainName;
	}
	
	/**
	 * Maps the report id to an action id through ClientUtil and returns the authorized domain
	 * Properties. A report with no action id gives an empty list.
	 */
	public static ArrayList getAuthorizedDomainList(HttpServletRequest request,Integer reportId){
		ArrayList authorizedDomainList = new ArrayList();
		Long actionId = ClientUtil.getActionId(reportId);
		if(actionId != null){
			authorizedDomainList = getAuthorizedDomainPropList(request,actionId);
		}
		return authorizedDomainList;
	}

	/**
	 * Returns every domain name on the session's auth object, with no action filtering.
	 */
	public static ArrayList<String> getAuthorizedDomainList(HttpServletRequest request){
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		ArrayList<String> domainNameList = authObject.getDomainNameList();
		return domainNameList;
	}
	
	/**
	 * Like the name-list variant, but collects each domain's Properties entry; its DOMAIN_NAME
	 * value is the key used for the action-set lookup.
	 */
	public static ArrayList getAuthorizedDomainPropList(HttpServletRequest request,Long actionId){
		ArrayList authorizedDomainList = new ArrayList();
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
	    ArrayList domainList = authObject.getDomainList();
	    for(int i=0;i<domainList.size();i++){
	    	Properties domainProp = (Properties) domainList.get(i);
	    	String domainName = (String)domainProp.get("DOMAIN_NAME");
	    	if(authObject.getActionList(domainName).contains(actionId)){
	    		authorizedDomainList.add(domainProp);
	    	}
	    }
		return authorizedDomainList;
	}
	/**
	 * Starts from the helpdesk domain list for the session's login id, not from the auth object's
	 * own list. It then keeps the Properties whose domain has actionId in the auth object. Each
	 * such domain must have an action set there, or the contains call throws.
	 */
	public static ArrayList getAuthorizedDomainAndOuList(HttpServletRequest request,Long actionId) throws Exception{
		ArrayList authorizedDomainList = new ArrayList();
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
	    Hashtable domainsHash = HDTDomainHandler.getDomainsAndOUs(loginId);
	    ArrayList domainList = (ArrayList)domainsHash.get("domainList");
	    for(int i=0;i<domainList.size();i++){
	    	Properties domainProp = (Properties) domainList.get(i);
	    	String domainName = (String)domainProp.get("DOMAIN_NAME");
	    	if(authObject.getActionList(domainName).contains(actionId)){
	    		authorizedDomainList.add(domainProp);
	    	}
	    }
		return authorizedDomainList;
	}
	/**
	 * A domain with no action set counts as unauthorized and does not cause a failure.
	 */
	public static Boolean isAuthorized(HttpSession session,String domainName,Long id){
		Boolean isAuthorized = false;
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		HashSet<Long> actionList = authObject.getActionList(domainName);
		if(actionList != null){
			isAuthorized = actionList.contains(id);
		}
		return isAuthorized;
	}

	public static Boolean isAuthorized(ADMPAuthObject authObject,String domainName,Long id){
		Boolean isAuthorized = false;
		HashSet<Long> actionList = authObject.getActionList(domainName);
		if(actionList != null){
			isAuthorized = actionList.contains(id);
		}
		return isAuthorized;
	}

	/**
	 * Delegates to the session overload, so there is no fallback to the request attribute.
	 */
	public static Boolean isAuthorized(HttpServletRequest request,String domainName,Long id)
	{
		HttpSession session = request.getSession();
		return isAuthorized(session, domainName, id);
	}

	/**
	 * Returns true as soon as any listed domain grants id, and skips domains with no action set.
	 * An empty list gives false.
	 */
	public static Boolean isAuthorized(ADMPAuthObject authObject,ArrayList<String> domainList,Long id){
		Boolean isAuthorized = false;
		for(String domain : domainList){
			HashSet<Long> actionList = authObject.getActionList(domain);
			if(actionList != null){
				isAuthorized = actionList.contains(id);
			}
			if(isAuthorized){
				break;
			}
		}
		return isAuthorized;
	}
	
	/**
	 * Uses the auth object's action set that takes no domain argument, with the same
	 * session-then-request lookup as getAuthorizedOUList.
	 */
	public static Boolean isAuthorized(HttpServletRequest request,Long id){
		Boolean isAuthorized = false;
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (session.getAttribute("ADMP_AUTH_OBJECT") != null) ? (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT") : (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
		HashSet<Long> actionList = authObject.getActionList();
		isAuthorized = actionList.contains(id);
		return isAuthorized;
	}

	/**
	 * Grants access when the list holds -1 or the session's login id is 1. Otherwise it returns
	 * true when the auth object's action set shares at least one id with actionIdList. Example:
	 * the action set {1001, 1008} and the list [1007, 1008] share 1008, so the result is true. If
	 * -1 is absent and the login id attribute is missing, unboxing throws.
	 */
	public static Boolean isAuthorized(HttpServletRequest request,List<Long> actionIdList)
	{
		Boolean isAuthorized;
		HttpSession session = request.getSession();
		if (actionIdList.contains(-1L) || ((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID")).longValue() == 1L){
			isAuthorized = true;
		}
		else
		{
			actionIdList.remove("-1");
			ADMPAuthObject authObject = (session.getAttribute("ADMP_AUTH_OBJECT") != null) ? (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT") : (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
	        HashSet<Long> actionList = authObject.getActionList();
	        // Copies the set into a new list, so retainAll trims only the copy and leaves the auth
	        // object's set unchanged.
	        List<Long> intersection = new ArrayList<Long>();
	        intersection.addAll(actionList);
	        intersection.retainAll(actionIdList);
	        isAuthorized = !intersection.isEmpty();
		}
	    return isAuthorized;
	}
	
	/**
	 * Works on a raw domain-to-actions map. A domain missing from the map throws inside the try
	 * and is reported as false.
	 */
	public static boolean isAuthorized(Hashtable domainActionMap, String domainName, Long id){
		Boolean isAuthorised = false;
		try{
			HashSet actionList = (HashSet) domainActionMap.get(domainName);
			if(actionList.contains(id)){
				isAuthorised = true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isAuthorised;
	}
		
	/**
	 * Combines the domain's OU list with the DN containment check. A domain with no OU list lets
	 * every DN through.
	 */
	public static boolean isAuthorizedOU(HttpServletRequest request, String domainName, String ouDN) {
		ArrayList ouList = getAuthorizedOUList(request, domainName);
		boolean isAuthorized = isAuthorizedObject(ouDN, ouList);
		return isAuthorized;
	}
	
	/**
	 * Uses the domain-independent action set. A report with no action id is looked up as null and
	 * gives false unless the set holds null.
	 */
	public static boolean isAuthorized(HttpServletRequest request,Integer reportId) throws Exception{
		Boolean isAuthorised = false;
		HttpSession session = request.getSession();
		Long actionId = ClientUtil.getActionId(reportId);
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		HashSet<Long> actionList = authObject.getActionList();
		isAuthorised = actionList.contains(actionId);
		return isAuthorised;
	}
	
	/**
	 * Reads the domain's set straight from getDomainActionMap. A domain without an entry is
	 * unauthorized.
	 */
	public static boolean isAuthorized(HttpServletRequest request,String domainName,Integer reportId) throws Exception{
		Boolean isAuthorised = false;
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (session.getAttribute("ADMP_AUTH_OBJECT") != null) ? (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT") : (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
		Long actionId = ClientUtil.getActionId(reportId);
		Hashtable<String,HashSet<Long>> domainActionIdMap = authObject.getDomainActionMap();
		HashSet<Long> actionIdList = domainActionIdMap.get(domainName);
		if(actionIdList != null){
			isAuthorised = actionIdList.contains(actionId);
		}
		return isAuthorised;
	}

	/**
	 * Works by denial. It finds the deny id stored in column actionColumnName for the report's
	 * action, and grants access only when the domain's action set lacks that id. With no mapping
	 * row or a null column value, the result is false. A domain missing from the map throws.
	 */
	public static boolean isAuthorized(HttpServletRequest request,String domainName,Integer reportId,String actionColumnName) throws Exception{
		Boolean isAuthorised = false;
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		Long actionId = ClientUtil.getActionId(reportId);
		Long denyId = geDenyIdForActionName(actionId,actionColumnName);
		if(denyId != null){
			Hashtable<String,HashSet<Long>> domainActionIdMap = authObject.getDomainActionMap();
			HashSet<Long> actionIdList = domainActionIdMap.get(domainName);
			if(!actionIdList.contains(denyId)){
				isAuthorised = true;
			}
		}
		return isAuthorised;
	}

	/**
	 * Reads the first ActionIdDenyIdMapping row whose ACTION_ID matches actionId and returns the
	 * Long in the named column. Returns null when no row matches.
	 */
	public static Long geDenyIdForActionName(Long actionId,String actionColumnName) throws Exception{
		Long denyId = null;
		Criteria criteria = new Criteria(Column.getColumn("ActionIdDenyIdMapping", "ACTION_ID"), actionId, 0);
		DataObject actionIdObject = CommonUtil.getPersistence().get("ActionIdDenyIdMapping", criteria);
		Row row = actionIdObject.getFirstRow("ActionIdDenyIdMapping");
		if (row != null) {
			denyId = (Long)row.get(actionColumnName);
		}
		return denyId;
	}

	/**
	 * Checks the domain's workflow action list instead of the delegation action set. A null list
	 * means false.
	 */
	public static Boolean isAuthorizedWorkflowAction(HttpServletRequest request,String domainName,Long id){
		Boolean isAuthorized = false;
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		ArrayList<Long> actionList = authObject.getWorkflowActionList(domainName);
		if(actionList != null){
			isAuthorized = actionList.contains(id);
		}
		return isAuthorized;
	}

	/**
	 * Non-requesters pass without any check. Requesters need id in the domain's workflow action
	 * list.
	 */
	public static Boolean isAuthorizedForChooseTemplate(HttpServletRequest request,String domainName,Long id){
		Boolean isAuthorized = false;
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		if(authObject.isRequester()){
			ArrayList<Long> actionList = authObject.getWorkflowActionList(domainName);
			if(actionList != null){
				isAuthorized = actionList.contains(id);
			}
		}else{
			isAuthorized = true;
		}
		return isAuthorized;
	}

	/**
	 * Returns true when the workflow handler's full list of authorized request types for this
	 * login includes MODIFY_USER_ACTION_ID.
	 */
	public static boolean isUserModifyAuthorized(long loginId){
		return WorkFlowUserHandler.getAllAuthorizedRequestTypesList(loginId).contains(WorkFlowUtil.MODIFY_USER_ACTION_ID);
	}
	
	public static boolean isSelfModifyAuthorized(long loginId){
		return WorkFlowUserHandler.getAuthorizedSelfRequestTypesList(loginId).contains(WorkFlowUtil.MODIFY_USER_ACTION_ID);
	}
	
	/**
	 * Returns true only for logins that reach the modify-user request type through self requests
	 * but not through the general request-type list.
	 */
	public static boolean isOnlySelfModifyAuthorized(long loginId){
		return !isUserModifyAuthorized(loginId) && isSelfModifyAuthorized(loginId);
	}

	/**
	 * Decides by role membership. By contrast, isBuiltInAdmin checks the login id. A session
	 * without an auth object throws.
	 */
	public static boolean isSuperAdmin(HttpServletRequest request) throws Exception{
		Boolean isSuperAdmin = false;
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		HashSet<Long> roleList = authObject.getRoleList();	
		isSuperAdmin = roleList.contains(DelegationUtil.ADMIN_ROLE_ID);		
		return isSuperAdmin;
	}




	/**
	 * Loads the ModuleCategory rows whose PARENT_ID equals tabName, joined to their
	 * ModuleActionIdMapping rows and limited to the given action ids. Categories are sorted by
	 * PRIORITY, and the mapping rows are then sorted by their own PRIORITY. Returns null if the
	 * query fails.
	 */
	public static DataObject getModuleDetails(Long[] actionIds, String tabName){
		DataObject dataObj = null ;
		try
		{
			Table baseTable = Table.getTable("ModuleCategory");
			Criteria crit = new Criteria(Column.getColumn("ModuleCategory","PARENT_ID"),tabName, 0);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addJoin(new Join(baseTable, Table.getTable("ModuleActionIdMapping"), new String[]{"MODULE_CATEGORY_ID"}, new String[]{"MODULE_CATEGORY_ID"}, 1));
			query.addSelectColumn(Column.getColumn(null,"*"));
			Column.getColumn("ModuleActionIdMapping", "PRIORITY");
			query.addSortColumn(new SortColumn("ModuleCategory","PRIORITY", true));
			// For the automation tab, add action id 4014 when 5306 is present and 4014 is not
			if(tabName.equalsIgnoreCase("automation"))
			{
				Boolean hrms=false, webhook=false;
				// The copy has one spare slot. It replaces actionIds only when the extra id is
				// appended; otherwise the original array is used unchanged. Example: {5306, 12}
				// becomes {5306, 12, 4014}, while {5306, 4014} and {12} stay as they are.
				Long[] actionIds1 = new Long[actionIds.length + 1];
				for(int i=0; i < actionIds.length; i++)
				{
					if(actionIds[i]== 5306)
					{
						webhook= true;
					}
					if(actionIds[i] == 4014)
					{
						hrms=true;
					}
					actionIds1[i]=actionIds[i];
				}
				if(!hrms && webhook)
				{
					actionIds1[actionIds.length] = 4014L;
					actionIds = actionIds1;
				}

				
			}
			// The action-id criteria are built after the optional append, so the added id takes
			// part in the filter.
			crit = crit.and(CommonUtil.getActionCriteria("ModuleActionIdMapping", actionIds));
			query.setCriteria(crit);
			dataObj = CommonUtil.getPersistence().get(query);
			// Sorts the mapping rows inside the returned DataObject, because the query's sort
			// column orders only ModuleCategory.
			dataObj.sortRows("ModuleActionIdMapping", new SortColumn[] { new SortColumn("ModuleActionIdMapping","PRIORITY", true) });
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}


	/**
	 * Returns true when any of the given domains grants actionId through the request overload,
	 * which reads the session's auth object. An empty list, or an exception, gives false.
	 */
	public static boolean isAuthorizedForIamAppAction(HttpServletRequest request,ArrayList<String> domainNames,Long actionId){
		try
		{
			for(int i=0;i<domainNames.size();i++){
				if(isAuthorized(request,domainNames.get(i), actionId))
				{
					return true;		
				}				
			}		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads the UNAUTH_BUT_READONLY parameter. Only the exact string "true" turns it on; a missing
	 * value or a lookup error gives false.
	 */
	public static boolean isUnAuthButReadOnly() {
		boolean isUnAuthButReadOnly = false;
		try {
			String paramValue = ADSMPersUtil.getSyMParameter("UNAUTH_BUT_READONLY");
			if (paramValue != null && paramValue.equals("true")) {
				isUnAuthButReadOnly = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUnAuthButReadOnly;
	}
	
	/**
	 * Gathers the helpdesk OUs of every domain configured for the login. Returns true when
	 * objectDN equals or lies under any of them, with both sides lowercased. No configured OUs
	 * means false, unlike isAuthorizedObject, where an empty list grants access.
	 */
	public static boolean isObjectAuthorizedToHDT(Long loginId,String objectDN)
	{
		ArrayList configuredDomains			= HDTDomainHandler.getDomainNamesList(loginId);
		ArrayList ouList					= new ArrayList();
		Iterator configuredDomainsIterator	= configuredDomains.iterator();
		while(configuredDomainsIterator.hasNext())
		{
			String configuredDomain = (String)configuredDomainsIterator.next();
			ouList.addAll(HelpdeskUtil.getOUList(configuredDomain, loginId));
		}
		Iterator ouListIter	= ouList.iterator();
		while(ouListIter.hasNext())
		{
			String ouListDN = (String)ouListIter.next();
			if(isInContainer(objectDN.toLowerCase(), ouListDN.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}

	//Checks whether the given domain (name or naming context) is accessible to the user.
	//For a self-request popup, isWorkflowPopup and isSelfRequest are set.
	//For a requester's workflow popup, isWorkflowPopup and isRequestCreation are set.
	//Otherwise isWorkflowPopup is false and only the user's domain list is checked.
	public static boolean isAuthorizedDomain(ADMPAuthObject authObject,String domainName, boolean isWorkflowPopup, boolean isSelfRequest, boolean isRequestCreation) {
		try {
			// A self request returns the self-request result directly. A request-creation check
			// can only return true early; otherwise it falls through to the user's domain list
			// below.
			if(isWorkflowPopup)
			{
				if(isSelfRequest)
				{
					// return true only if the domain is enabled for self-request
					return SelfRequesterUtil.isDomainEnabledForSelfRequest(domainName) || SelfRequesterUtil.isDomainEnabledForSelfRequest(DomainUtil.getDomainName(domainName));
				}
				else if(isRequestCreation)
				{
					// for a requester, accept the domains configured for workflow requests
					if(WorkFlowUserHandler.isRequester(authObject.getLoginId()))
					{
						// Compares domainName, ignoring case, with each workflow domain key and
						// with that domain's default naming context.
						Enumeration domainsConfiguredAsRequester = authObject.getWorkflowDomainActionMap().keys();
						while(domainsConfiguredAsRequester.hasMoreElements())
						{
							String currentDomain = (String)domainsConfiguredAsRequester.nextElement();
							String defaultNamingContext = DomainUtil.getDefaultNamingContext(currentDomain);
							if(currentDomain.equalsIgnoreCase(domainName) || defaultNamingContext.equalsIgnoreCase(domainName))
							{
								return true;
							}	
						}
					}
				}
			}
			// Accepts either form of the name: the DEFAULT_NAMING_CONTEXT or the DOMAIN_NAME of
			// any domain in the auth object's list. An entry without DEFAULT_NAMING_CONTEXT
			// throws, and the method returns false.
			ArrayList<Properties> domainList = authObject.getDomainList();
			for (Properties domainProp : domainList) 
			{
				String defaultNaminContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
				String domName = domainProp.getProperty("DOMAIN_NAME");
				if (defaultNaminContext.equalsIgnoreCase(domainName) || domName.equalsIgnoreCase(domainName)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/* method is used to check for photo upload  action */
	public static Boolean isAuthorizedForPhotoUpload(HttpServletRequest request) {
		Long CREATE_USER_ACTION_ID = 1001L;
        Long MODIFY_USER_ACTION_ID = 1008L;
        Long TEMPLATE_ACTION_ID = 1007L;
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The built-in admin login, or any of the three action ids in the domain-independent
            // action set, allows the upload. Failing those, requesters and workflow users are also
            // allowed. A missing login id throws, is caught, and gives false.
            if (loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID) || isAuthorized(request, CREATE_USER_ACTION_ID) || isAuthorized(request, MODIFY_USER_ACTION_ID) || isAuthorized(request, TEMPLATE_ACTION_ID))
            {
                return Boolean.TRUE;
            } else{
			   ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
               Boolean isWorkflowUser = WorkFlowUserHandler.isWorkflowUser(loginId);
               if(authObject.isRequester() || isWorkflowUser){
                 return Boolean.TRUE;
               }
		  

	        }
        }
		catch (Exception e) {
			e.printStackTrace();
		}
    return Boolean.FALSE;
	}
	
	/**
	 * Returns true only for the built-in admin login id. Throws if the session has no login id
	 * attribute.
	 */
	public static boolean isBuiltInAdmin(HttpServletRequest httpServletRequest) throws Exception{

		HttpSession session = httpServletRequest.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		if(loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID))
			return true;
		return false;
	}

}
