/*
 * Singleton handler for the contact-modification form. It uses the contact-modification template
 * category and adds domain and name keys to the LDAP values built by its parent.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

public class FcContactModificationMgmtHandler extends FcADMgmtHandler{
	private static FcContactModificationMgmtHandler fcContactModificationMgmtHandler;
	
	private void FcContactModificationMgmtHandler(){ 
		
	}
	public static FcContactModificationMgmtHandler getInstance(){
		synchronized(FcContactModificationMgmtHandler.class){
			if(fcContactModificationMgmtHandler == null){
				fcContactModificationMgmtHandler = new FcContactModificationMgmtHandler();
				fcContactModificationMgmtHandler.templateCategoryId = FcExecuteActionConstants.contactModificationTemplateCategoryId; 
				fcContactModificationMgmtHandler.initDataObjForFieldsToAttributes();
			}
		}
		return fcContactModificationMgmtHandler;
	}
	
	
	/**
	 * domainDNSName comes from prop, preferring "domainDNSName" over "domainName". The contact's
	 * "name" value is copied to both userName and username, so "Jane Doe" fills both keys. On an
	 * exception the partly filled properties are still returned.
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

			if(ldapVsValue.get("name")!= null){
				ldapVsValue.setProperty("userName", ldapVsValue.getProperty("name"));
				ldapVsValue.setProperty("username", ldapVsValue.getProperty("name"));
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ldapVsValue;
	}
	
	/**
	 * Passes straight through to the parent's result.
	 */
	@Override
	public Properties getLdapVsValuesFromAD(Properties fieldValueList, Properties ldapVsValueProps) {
		Properties ldapVsValue = super.getLdapVsValuesFromAD(fieldValueList, ldapVsValueProps);
		return ldapVsValue;
	}
	
}
