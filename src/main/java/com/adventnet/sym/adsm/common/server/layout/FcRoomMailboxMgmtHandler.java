/*
 * Supplies a single shared handler for the room mailbox creation template category, with its
 * resource type marked as Room. getInstance creates the handler once under the class lock and sets
 * the category id before initializing the field-to-attribute data. The form-data overload of
 * getSelectedSubTabDetails reports a fixed no-mail, no-LCS choice, and
 * removeUnSelectedSubTabFields returns an empty list; both ignore their arguments. getLdapVsValues
 * extends the inherited map with domain, user-name and mailbox-server keys.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class FcRoomMailboxMgmtHandler extends FcADMgmtHandler {
    private static FcRoomMailboxMgmtHandler fcRoomMailboxMgmtHandler = null;

    /**
     * Fixed at Room with no setter, so getResourceType always returns Room.
     */
    private String resourceType = "Room";

    private void FcRoomMailboxMgmtHandler() {

    }

    public static FcRoomMailboxMgmtHandler getInstance() {
        synchronized (FcRoomMailboxMgmtHandler.class) {
            if (fcRoomMailboxMgmtHandler == null) {
                fcRoomMailboxMgmtHandler = new FcRoomMailboxMgmtHandler();
                fcRoomMailboxMgmtHandler.templateCategoryId = FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId;
                fcRoomMailboxMgmtHandler.initDataObjForFieldsToAttributes();
            }
        }
        return fcRoomMailboxMgmtHandler;
    }

    /**
     * Only the form-data overload is overridden here; the layout-based overload is inherited
     * unchanged.
     */
    @Override
    public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties prop){
        JSONObject selectedSubTabDetails = new JSONObject();
        try{
            selectedSubTabDetails.put("noMail",true);
            selectedSubTabDetails.put("mailbox",false);
            selectedSubTabDetails.put("mailEnabled",false);
            
            selectedSubTabDetails.put("noLcs",true);
            selectedSubTabDetails.put("lcs",false);
            selectedSubTabDetails.put("lync",false);

        }catch(Exception e){
            e.printStackTrace();
        }

        return selectedSubTabDetails;
    }

    @Override
    public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer,JSONObject selectedSubTabDetails){
        ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();

        return list;
    }

    public String getResourceType(){
        return resourceType;
    }

    @Override
    public Properties getLdapVsValues(FcFormDataContainer fromClientData,Properties prop){
        Properties ldapVsValue = super.getLdapVsValues(fromClientData ,prop);

        try{
            // Prefers domainDNSName; domainName fills the key only when domainDNSName is absent.
            if ( prop != null) {
                if (prop.get("domainDNSName") != null) {
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainDNSName"));
                } else if (prop.get("domainName") != null) {
                    ldapVsValue.setProperty("domainDNSName", prop.getProperty("domainName"));
                }
            }

            if( ldapVsValue.get("name") != null ){
                ldapVsValue.setProperty("username", ldapVsValue.getProperty("name"));
                ldapVsValue.setProperty("userName", ldapVsValue.getProperty("name"));
            }

            // Copies the home server value to mailBoxServerName. For example,
            // msExchHomeServerName=srv01 also yields mailBoxServerName=srv01, and nothing is added
            // when the key is absent.
            if( ldapVsValue.get("msExchHomeServerName") != null ){
                ldapVsValue.setProperty("mailBoxServerName", ldapVsValue.getProperty("msExchHomeServerName"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return ldapVsValue;
    }
}
