package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcRoomMailboxMgmtHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class provides an event listener implementation which
 * gets activated on room mailbox creation.
 * This class helps to handle messages received from
 * the client.
 *
 */
public class FcRoomMailboxCreationListener extends FcResourceMailboxCreationListener {
    
    public FcRoomMailboxCreationListener() {
        super();
    }
    
    @Override
    public void initClientData() {
        FcRoomMailboxMgmtHandler.getInstance().updateFieldsTableName(fromClientData);
        FcRoomMailboxMgmtHandler.getInstance().initDataObjForFieldsToAttributes();
        FcRoomMailboxMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
        FcRoomMailboxMgmtHandler.getInstance().updateFieldsActionId(fromClientData);
        FcRoomMailboxMgmtHandler.getInstance().updateDefaultComponentId(fromClientData);
        FcRoomMailboxMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
        resourceType = FcRoomMailboxMgmtHandler.getInstance().getResourceType();
    } // End of initClientData().
    
    @Override
    public void addAttributeToNativeProps(FcFormDataContainer fromClientData ,  FcNativeProperties fcNativeProperties , Properties ldapVsValueProps ) throws Exception{
        Properties prop = new Properties();
        prop.put("domainName",domainName);
        // The ldapVsValueProps argument is replaced by values built from the client data for this
        // domain.
        ldapVsValueProps = FcRoomMailboxMgmtHandler.getInstance().getLdapVsValues(fromClientData , prop);//No i18n
        getProperties(false,fromClientData,fcNativeProperties,ldapVsValueProps,"user");//No i18n
    }  // End of addAttributeToNativeProps()
    
    @Override
    public ArrayList<Hashtable> updateCustomAttributeProperties(FcFormDataContainer fromClientData) {
        ArrayList<Hashtable> customListTemp = new ArrayList<Hashtable>();
        try {
            // Custom fields are split into their own container and mapped like the main fields.
            // Any failure is printed and the empty list is returned.
            FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
            Properties prop = new Properties();
            prop.put("domainName",domainName);
            Properties ldapVsValueProps = FcRoomMailboxMgmtHandler.getInstance().getLdapVsValues(fromClientData , prop);//No i18n
            customFieldsContainer.splitCustomFields(fromClientData);
            FcRoomMailboxMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
            FcRoomMailboxMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
            customListTemp = getCustomAttribsProperties(customFieldsContainer,false,ldapVsValueProps,"user");//No i18n
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return customListTemp;
    } // End of updateCustomAttributeProperties().
    
    @Override
    public Integer getReportId() {
        return 10005;
    } // End of getReportId().

    @Override
    public Long getTemplateCategoryId()

    {
        return FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId;
    } // End of getTemplateCategoryId().
        
    /**
     * This returns the resource key of the status message shown to the user
     * when the operation initiated from the server completes successfully.
     * @return String resource key of the success message.
     */
    @Override
    public String getSuccessStatus() {
        // Returns a resource key, not display text; it is resolved per locale.
        return "admp.mgmt.user_mgmt.cre_single.statmsg.success_created_rm";
    } // End of getSuccessStatus().
    
    /**
     * This returns the resource key of the status message shown to the user
     * when the operation initiated from the server completes with error.
     * @return String resource key of the error message.
     */
    @Override
    public String getErrorStatus() {
        return "admp.mgmt.user_mgmt.cre_single_user.statmsg.rm_mailbox_error";
    } // End of getErrorStatus().
    
}// end of FcRoomMailboxCreationListener class
