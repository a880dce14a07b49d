/*
 * Supplies a single shared handler for the OU modification template category and extends the
 * inherited LDAP-name-to-value mapping with domain and user-name keys.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

public class FcOUModificationMgmtHandler extends FcADMgmtHandler {
    private static FcOUModificationMgmtHandler fcOuModificationMgmtHandler = null;

    private void FcOUModificationMgmtHandler() {

    }

    public static FcOUModificationMgmtHandler getInstance() {
        synchronized (FcOUModificationMgmtHandler.class) {
            if (fcOuModificationMgmtHandler == null) {
                fcOuModificationMgmtHandler = new FcOUModificationMgmtHandler();
                fcOuModificationMgmtHandler.templateCategoryId = FcExecuteActionConstants.ouModificationTemplateCategoryId;
                fcOuModificationMgmtHandler.initDataObjForFieldsToAttributes();
            }
        }
        return fcOuModificationMgmtHandler;
    }

    @Override
    public Properties getLdapVsValues(FcFormDataContainer fromClientData,Properties prop){
        Properties ldapVsValue = super.getLdapVsValues(fromClientData ,prop);

        try{
            // domainDNSName takes priority over domainName. For example, prop
            // {domainName=corp.local} on its own sets domainDNSName to corp.local in ldapVsValue,
            // while if both keys are present the domainDNSName value is used.
            if ( prop != null) {
                if (prop.get("domainDNSName") != null) {
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
                } else if (prop.get("domainName") != null) {
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
                }
            }

            // Copies the same name value under both userName and username, so readers using either
            // spelling find it.
            if( ldapVsValue.get("name") != null ){
                ldapVsValue.setProperty("userName", ldapVsValue.getProperty("name"));
                ldapVsValue.setProperty("username", ldapVsValue.getProperty("name"));
            }
        }catch(Exception e){
            // Any failure, including a null result from the superclass call, is printed, and the
            // map is returned as it stands.
            e.printStackTrace();
        }

        return ldapVsValue;
    }
}
