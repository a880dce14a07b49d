/*
 * Specialises FcADMgmtHandler for the computer-modification template category, kept as one lazily
 * built instance. getLdapVsValues starts from the parent's LDAP-name-to-value map. It adds
 * domainDNSName from the form's basic details and copies name into both userName and username.
 * getLdapVsValuesFromAD returns the parent's result unchanged.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

public class FcComputerModificationMgmtHandler extends FcADMgmtHandler{
	
	private static FcComputerModificationMgmtHandler FcComputerModificationMgmtHandler;
	private void FcComputerModificationMgmtHandler(){
		
	}
	public static FcComputerModificationMgmtHandler getInstance(){
		// The lock is FcContactModificationMgmtHandler's class object, so this creation shares one
		// lock with any code that synchronizes on that class.
		synchronized(FcContactModificationMgmtHandler.class){
            if(FcComputerModificationMgmtHandler == null){
            	FcComputerModificationMgmtHandler = new FcComputerModificationMgmtHandler();
            	FcComputerModificationMgmtHandler.templateCategoryId = FcExecuteActionConstants.computerModificationTemplateCategoryId;
            	FcComputerModificationMgmtHandler.initDataObjForFieldsToAttributes();
            }
        }
        return FcComputerModificationMgmtHandler;
	}

    @Override
    public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties formObjectBasicDetails) {
        Properties ldapVsValue = super.getLdapVsValues(fromClientData, formObjectBasicDetails);
        try {
            // domainDNSName is preferred, with domainName as the fallback. For example, details
            // holding only domainName "corp" give domainDNSName "corp". When neither key is
            // present, the parent's map is left as it is.
            if (formObjectBasicDetails!=null) {
                if (formObjectBasicDetails.get("domainDNSName") != null) {
                    ldapVsValue.setProperty("domainDNSName", formObjectBasicDetails.getProperty("domainDNSName"));
                } else if (formObjectBasicDetails.get("domainName")!=null) {
                    ldapVsValue.setProperty("domainDNSName", formObjectBasicDetails.getProperty("domainName"));
                }
            }
            // The name is written under both spellings, userName and username.
            if(ldapVsValue.get("name")!=null){
                ldapVsValue.setProperty("userName",ldapVsValue.getProperty("name"));
                ldapVsValue.setProperty("username",ldapVsValue.getProperty("name"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return ldapVsValue;
    }

    @Override
    public Properties getLdapVsValuesFromAD(Properties fromTempVsActual, Properties fcOfflineCriteria) {
        Properties ldapVsValue = super.getLdapVsValuesFromAD(fromTempVsActual, fcOfflineCriteria);
        return ldapVsValue;
    }
}
