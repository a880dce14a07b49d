/*
 * Provides a single lazily built group handler for the group-creation template category that adds
 * domain and group-name keys to the inherited LDAP value properties. Unlike
 * FcGroupCreationMgmtHandler, its getInstance builds no sub tab restricted fields.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.Properties;

/**
 * This class contains the AD Domain related handling for the group creation
 * such as mapping the group name to the related LDAP values.
 *
 */
public class FcGroupMgmtHandler extends FcADMgmtHandler {

    private void FcGroupMgmtHandler () {
    }
    private static FcGroupMgmtHandler fcGroupMgmtHandler = null;

    /**
     * Creation and field-to-attribute initialization happen together under the class lock, with
     * templateCategoryId set first, so callers only get an initialized instance.
     */
    public static FcGroupMgmtHandler getInstance () {
        synchronized( FcGroupMgmtHandler.class )
        {
            if( fcGroupMgmtHandler == null ) {
                fcGroupMgmtHandler = new FcGroupMgmtHandler();
                fcGroupMgmtHandler.templateCategoryId = FcExecuteActionConstants.groupCreationTemplateCategoryId;
                fcGroupMgmtHandler.initDataObjForFieldsToAttributes();
            }
        }
        return fcGroupMgmtHandler;
    }

    @Override
    public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop) {
        Properties ldapVsValue = super.getLdapVsValues(fromClientData, prop);
        try{
            if(prop != null){
                if(prop.get("domainDNSName") != null){
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
                } else if(prop.get("domainName") != null){
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
                }
            }
            // A present name is copied into userName, username and displayName. domainDNSName uses
            // the same domainName fallback as above.
            if(ldapVsValue.get("name") != null){
                ldapVsValue.setProperty("userName", ldapVsValue.getProperty("name"));
                ldapVsValue.setProperty("username", ldapVsValue.getProperty("name"));
                ldapVsValue.setProperty("displayName", ldapVsValue.getProperty("name"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ldapVsValue;
    }
}
