/*
 * Singleton handler for the distribution-list group form. It uses the DL group template category
 * and adds domain and display-name keys to the parent's LDAP values. getDLGroupGUID turns a set of
 * attribute/value pairs into an LDAP AND filter over dynamic distribution lists, queries the
 * domain and returns the first match's objectGUID. The private helper escapes each value before it
 * enters the filter.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

public class FcDLGroupMgmtHandler extends FcADMgmtHandler{
	private static FcDLGroupMgmtHandler fcDLGroupMgmtHandler;
	
	private void FcDLGroupMgmtHandler(){
		
	}
	public static FcDLGroupMgmtHandler getInstance(){
		synchronized(FcDLGroupMgmtHandler.class){
			if(fcDLGroupMgmtHandler == null){
				fcDLGroupMgmtHandler = new FcDLGroupMgmtHandler();
				fcDLGroupMgmtHandler.templateCategoryId = FcExecuteActionConstants.dlGroupCreationTemplateCategoryId; 
				fcDLGroupMgmtHandler.initDataObjForFieldsToAttributes();
			}
		}
		return fcDLGroupMgmtHandler;
	}
	
	/**
	 * displayName, when present, is copied to userName and username. domainDNSName prefers prop's
	 * "domainDNSName" over "domainName".
	 */
	@Override
	public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
		Properties ldapVsValue = super.getLdapVsValues(fromClientData, prop);
		try {
			if (prop != null) {
				if (prop.get("domainDNSName") != null) {
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
				} else if (prop.get("domainName") != null) {
					ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
				}
			}
			
			if (ldapVsValue.get("displayName") != null){
				ldapVsValue.setProperty("userName", ldapVsValue.getProperty("displayName"));
				ldapVsValue.setProperty("username", ldapVsValue.getProperty("displayName"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return ldapVsValue;
	}

	
	/**
	 * Returns the objectGUID of the first result, or "" when any step throws, including when the
	 * search returns nothing and get(0) fails. For example, {displayName: "Sales(EU)"} gives the
	 * filter (&(objectClass=msExchDynamicDistributionList)(displayName=Sales\28EU\29)). Values
	 * must be Strings, or the cast throws and "" is returned.
	 */
	public static String getDLGroupGUID(Properties ldapvsvalueprops, String domainName){
		String guid = "";
		try{
			// builds an AND filter of every given attribute/value pair
			String searchString = "(&(objectClass=msExchDynamicDistributionList)";
			Iterator iterator = ldapvsvalueprops.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next().toString();
				String value = (String)ldapvsvalueprops.get(key);
				searchString =  searchString + "(" + key + "=" + escapeLdapFilterValue(value) + ")";
			}
			searchString = searchString + ")";
			// Searches from the domain's default naming context using the admin login's configured
			// values, and requests only the objectGUID attribute.
			ArrayList obj = ADHandler.getObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName, CommonUtil.ADMIN_LOGIN_ID), DomainUtil.getDefaultNamingContext(domainName), new ArrayList(Arrays.asList(new String[] {"objectGUID"})), searchString);
			Properties userProps = (Properties)obj.get(0);
			guid = (String)((ArrayList) userProps.get("objectGUID")).get(0);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return guid;
	}

	// escapes the characters that have a special meaning in an LDAP search filter
	private static String escapeLdapFilterValue(String value){
		// A null value is returned as is, and string concatenation then writes it into the filter
		// as the text "null".
		if(value == null){
			return value;
		}
		StringBuilder escaped = new StringBuilder();
		// Each special character becomes a backslash and its two-digit hex code, so "a*b" becomes
		// "a\2ab"; all other characters are copied unchanged.
		for(int i=0; i<value.length(); i++){
			char c = value.charAt(i);
			switch(c){
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
