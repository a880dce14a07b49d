/*
 * Acts as the RequesterListener for individual requesters keyed by login id, and also provides
 * static entry points that create a requester from policies or from request JSON.
 * modifyWfRequester picks a listener class by reflection from the requester listener details for
 * classType. It then chooses from the previous and new requester flags whether to associate roles,
 * update values or delete. Adding or updating a requester ends with
 * WFRequesterUtil.updateResultDataOfRequester for that login id. Read and update failures in the
 * listener methods are printed and reported as false; the static methods throw instead.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.RequesterListener;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRequester implements RequesterListener {  
	
	/**
	 * Builds a de-duplicated domain list that starts with domainName, followed by every domain
	 * configured on each policy. For example, domainName A and policies configured for [A, B] and
	 * [B, C] give [A, B, C]. That list and the policy ids select the authorized layouts. The
	 * policy ids alone select the file servers and orchestration templates.
	 * RequesterHandler.autoAddRequesterByPolicy then creates the requester and returns its login
	 * id.
	 */
	public static void addRequesterByPolicy(ArrayList<Hashtable> policyList, Properties userDetails, String domainName, AdventNetResourceBundle rb) throws Exception{		
		Hashtable requesterPermissionsHash = RequesterHandler.getRequesterPermissions(policyList, rb);
		ArrayList<Long> policyIdList = new ArrayList();
		ArrayList<String> configuredDomains = new ArrayList<String>();
 		JSONObject orchestrationTemplateList = new JSONObject();
 		configuredDomains.add(domainName);
		for(Hashtable hash : policyList) { 
			// Each policy hash must carry a Long under "policyID"; the same value feeds both the
			// id list and the domain lookup.
			policyIdList.add((Long)hash.get("policyID")); 
			ArrayList<String> configuredDomainsList = WFRequesterUtil.getPolicyVSDomainList((Long)hash.get("policyID")); 
			for(int i=0;i<configuredDomainsList.size();i++) {
				if(!configuredDomains.contains(configuredDomainsList.get(i))) { 
					configuredDomains.add(configuredDomainsList.get(i)); 
				} 
			} 
		} 
		String layoutsJSONOString = FcTemplateAuthorization.getAllAuthorizedLayoutsForWFRequesterPolicy(StrUtil.getLongArray(policyIdList),rb, configuredDomains);
		Hashtable fileServerLisrHash = HelpdeskUtil.getFileServersList(StrUtil.getLongArray(policyIdList),"ReqPolicyAllFileServerMap", "ReqPolicyFileServerMap", "POLICY_ID", Boolean.FALSE, "Requesterpolicy",Boolean.FALSE);
		Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
        orchestrationTemplateList = new JSONObject(FcTemplateAuthorization.getAllAuthorizedTemplatesWFRequesterPolicy(StrUtil.getLongArray(policyIdList), rb));
        Long loginId = RequesterHandler.autoAddRequesterByPolicy(requesterPermissionsHash,layoutsJSONOString,orchestrationTemplateList,domainproperties,userDetails,fileServerLisrHash,policyIdList,rb); 
		WFRequesterUtil.updateResultDataOfRequester(loginId);  
	}
	
	/**
	 * The two flags select the action. (false, true) means a newly added requester: roles are
	 * associated, then values updated. (true, true) updates only. (true, false) deletes. (false,
	 * false) does nothing and returns false. Ids in BUILT_IN_POLICIES skip role association and
	 * are only updated. The delete check runs independently afterwards, so when it applies its
	 * result replaces any earlier update result.
	 */
	public static boolean modifyWfRequester(JSONObject requestObj, Long loginID, Properties domainproperties, boolean previousRequester, boolean isRequesterModified, String classType, ArrayList<String> authorizedDomainList) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		boolean isSuccess = false;
		boolean isNewlyAddedRequester = !previousRequester && isRequesterModified;
		Hashtable listenerHash = RequesterHandler.getTechnicianListenerDetails("Requester");
		// A classType with no entry in the listener details leaves prop null, and the next line
		// throws.
		Properties prop = (Properties)listenerHash.get(classType);
		String className = prop.getProperty("className");
		Class dataProviderClass = Class.forName(className);
		RequesterListener listener=(RequesterListener)dataProviderClass.newInstance();
		// The built-in authentication name is replaced by the default domain in domainproperties
		// before any role association uses it.
		if(requestObj.getString("domainName").equalsIgnoreCase("ADManager Plus Authentication")) { 
			domainproperties.setProperty("DOMAIN_NAME", DomainUtil.getDefaultDomain());
		}
		if(WorkflowGroupHandler.BUILT_IN_POLICIES.contains(loginID)) {
			isSuccess = listener.updateRequesterValues(loginID,requestObj,authorizedDomainList.toArray(new String[0]));
		}
		else if(isNewlyAddedRequester || isRequesterModified) {
			JSONObject domainVsRoleMapping = requestObj.getJSONObject("domainVsRoleMapping");
			// Only the first key the iterator yields is read, and its role ids are used for a new
			// association. An empty mapping makes next() throw.
			Iterator itr1 = domainVsRoleMapping.keys(); 
 	        String defaultnamingcontext = itr1.next().toString();
 	        ArrayList rolesIds = FcJSONUtility.getJsonArrayAsList(domainVsRoleMapping.getJSONArray(defaultnamingcontext));
			int k = 0;
			String[] authDomainList = new String[authorizedDomainList.size()];
			for(String s: authorizedDomainList) {
				authDomainList[k++] = s;
			}
			// Only the User and Group class types get an initial role association, both with an
			// empty OU list. Other types go straight to the update.
			if(isNewlyAddedRequester) {
				if(classType.equalsIgnoreCase("User")) {
					RequesterHandler.associateTechnicianAsRequester(rolesIds, new ArrayList() , loginID, "true",domainproperties, false, DelegationUtil.USER_DATA);
				}
				else if(classType.equalsIgnoreCase("Group")) {
					RequesterPolicyHandler.addRequesterPolicys(loginID, domainproperties.getProperty("DOMAIN_NAME"), rolesIds, new ArrayList() ,false);
				}
			}
			isSuccess = listener.updateRequesterValues(loginID,requestObj,authDomainList);	
		}
		if(previousRequester && !isRequesterModified) {
			isSuccess = listener.delete(loginID);
		}		
		return isSuccess;
	}
	
	@Override
	public Map<String, Object> getRequesterDetails(Long loginId, String key, String tableName, AdventNetResourceBundle rb) {
		return RequesterHandler.getRequesterDetails(loginId, rb);
	}	

	/**
	 * All seven JSON keys are read before any write, so a missing key throws, is caught and
	 * returns false with nothing saved. Once updateRequesters has run, the method removes the
	 * requester's POLICY_DATA and refreshes result data. It returns updateRequesters' outcome, but
	 * a failure in either later step returns false even though the update was applied.
	 */
	@Override
	public Boolean updateRequesterValues(Long loginId, JSONObject json, String authDomainList[]) {
		try {
			JSONObject roleMappingJson = json.getJSONObject("domainVsRoleMapping");
			JSONObject ouMappingJson = json.getJSONObject("domainVsOuMapping");
			String description = json.getString("description");
			String emailId = json.getString("emailId");
			String templateListJsonString = json.get("templateList").toString();
			JSONObject fileSercerListJSON = json.getJSONObject("fileServerList");
			JSONObject OrchTemplateList = json.getJSONObject("OrchTemplateList");
			Boolean isSuccess = RequesterHandler.updateRequesters(loginId, description, emailId, roleMappingJson, ouMappingJson, authDomainList,	templateListJsonString, OrchTemplateList, fileSercerListJSON);
			RequesterHandler.removeRequesterData(loginId, DelegationUtil.POLICY_DATA);
			WFRequesterUtil.updateResultDataOfRequester(loginId);
			return isSuccess;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public Boolean delete(Long loginId) {
		try {
			// Login id 1 is never deleted and gives false. For other ids, manual requests are
			// deleted before the requester itself is removed.
			if(loginId != 1L) {
				WorkFlowUtil.deleteManualRequest(loginId);
				WorkFlowUserHandler.removeRequester(loginId);
				return true;
			}
			return false;
		} catch(Exception e) {
			 e.printStackTrace();
		}
		return false;
	}

	/**
	 * Collects every key of selectedOUDetails as an OU DN. The last key iterated decides the
	 * domain: when DomainUtil derives a non-empty name it overwrites "domainName" in requesterObj,
	 * otherwise the JSON value is kept. With no OU keys dn stays "" and the JSON domain is used
	 * unchanged. Role ids arrive as strings, and a non-numeric one throws NumberFormatException to
	 * the caller.
	 */
	public static void addWFRequester(Long loginId, JSONObject requesterObj) throws Exception {
		String domainName = requesterObj.getString("domainName");
		JSONArray roleIds = requesterObj.getJSONArray("roleIds");
		ArrayList<Long> roleIdsList=new ArrayList<Long>();
		for(int j=0; roleIds != null && j < roleIds.length(); j++) {
			roleIdsList.add(Long.parseLong(roleIds.getString(j)));
		}
		JSONObject ouListJson = requesterObj.getJSONObject("selectedOUDetails");
		ArrayList<String> ouList = new ArrayList<String>();
		Iterator itr = ouListJson.keys();
		String dn = "";
		while (itr.hasNext()) {
   	        dn = (String) itr.next();
   	        ouList.add(dn);
   	    }
		if(!dn.equals("")){
			domainName = DomainUtil.getDomainNamefromDN(dn);
			if(!domainName.equals("")){
				requesterObj.put("domainName", domainName);
			}else{
				domainName = requesterObj.getString("domainName");
			}
		}
		boolean isExcludeChildOU = requesterObj.optBoolean("isExcludeChildOU", false);
		if(domainName.equalsIgnoreCase("ADManager Plus Authentication")) { 
			domainName = DomainUtil.getDefaultDomain();
		}
		Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
		RequesterHandler.associateTechnicianAsRequester(roleIdsList, ouList, loginId, "true", domainproperties, isExcludeChildOU, DelegationUtil.USER_DATA);
		WFRequesterUtil.updateResultDataOfRequester(loginId);
	}
}
