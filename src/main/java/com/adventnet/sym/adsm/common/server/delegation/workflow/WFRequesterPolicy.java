/*
 * Acts as the RequesterListener for requester policies keyed by policy id, passing reads, updates
 * and deletes to RequesterPolicyHandler. Its static method builds a new policy's role and OU
 * mapping from request JSON. Each method catches exceptions, prints them and reports failure.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.sym.adsm.common.server.delegation.RequesterListener;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRequesterPolicy implements RequesterListener {

	@Override
	public Map<String, Object> getRequesterDetails(Long policyId,String key,String tableName,AdventNetResourceBundle rb) {
		return RequesterPolicyHandler.getRequesterPolicyDetails(policyId, key, tableName, rb, false);
	}

	@Override
	public Boolean updateRequesterValues(Long id, JSONObject json, String[] authDomainList) {
		try {
			JSONObject roleMappingJson = json.getJSONObject("domainVsRoleMapping");
			JSONObject ouMappingJson = json.getJSONObject("domainVsOuMapping");
			String description = json.getString("description");
			String templateListJsonString = json.get("templateList").toString();
			JSONObject fileSercerListJSON = json.getJSONObject("fileServerList");
			JSONObject orchTemplateListJSON = json.getJSONObject("OrchTemplateList");			
			RequesterPolicyHandler.updateRequesterPolicy(id, description, roleMappingJson, ouMappingJson, templateListJsonString, orchTemplateListJSON, authDomainList, fileSercerListJSON);
			return Boolean.TRUE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Boolean.FALSE;
	}

	@Override
	public Boolean delete(Long loginId) {
		try {
			return RequesterPolicyHandler.deletePolicy(loginId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Boolean.FALSE;
	}
		
	/**
	 * OU keys equal to the domain's default naming context, compared case-insensitively, are left
	 * out of the OU list. ouDN still holds the last key iterated, even the skipped root, and that
	 * key decides the stored domain name. When no name can be derived from it, the JSON domain is
	 * kept. Domain details are looked up with the original domainName. Any failure, including a
	 * non-numeric role id, returns false.
	 */
	public static boolean addWFPolicyRequester(Long policyId,JSONObject json){
		boolean isSuccess = false;
		try {
			String domainName = json.getString("domainName");
			JSONArray roleIds = json.getJSONArray("roleIds");
			JSONObject ouListJson = json.getJSONObject("selectedOUDetails");
			boolean isExcludeChildOU = json.optBoolean("isExcludeChildOU", false);
			Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
			String defaultNamingContext = domainproperties.getProperty("DEFAULT_NAMING_CONTEXT");
		 	ArrayList<String> ouList = new ArrayList<String>();
			Iterator itr = ouListJson.keys();
			// The domain root (default naming context) key is skipped
			String ouDN = "";
			while (itr.hasNext()) {
	   	        ouDN = (String) itr.next();
	   	        if(!defaultNamingContext.equalsIgnoreCase(ouDN)){
	   	        	ouList.add(ouDN);
	   	        }
	   	    }
			if(!ouDN.equals("")){
				domainName = DomainUtil.getDomainNamefromDN(ouDN);
				if(!domainName.equals("")){
					json.put("domainName", domainName);
				}else{
					domainName = json.getString("domainName");
				}
			}
			ArrayList<Long> roleIdsList = new ArrayList<Long>();
			for(int j=0; roleIds != null && j < roleIds.length(); j++) {
				roleIdsList.add(Long.parseLong(roleIds.getString(j)));
			}
			isSuccess = RequesterPolicyHandler.addRequesterPolicys(policyId, domainName, roleIdsList, ouList, isExcludeChildOU);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
}
