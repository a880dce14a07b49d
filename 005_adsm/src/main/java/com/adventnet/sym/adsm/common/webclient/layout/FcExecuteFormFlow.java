package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.FcConfigMemberOfWithPG;
import com.adventnet.sym.adsm.common.server.layout.component.FcMemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles the flow of form data between the client, the template, the user and AD data
 * during layout execution.
 */
public class FcExecuteFormFlow implements FcLayoutRhsConstants {    
    
    private static Logger logg = Logger.getLogger("FcLogger");
    
    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

    private static String[] productLyncLdapNames = {"lyncMobilityPolicy", "lyncLocationPolicy",
            "lyncExternalAccessPolicy", "lyncArchivingPolicy", "lyncClientVersionPolicy", "lyncRegistrarPoolName",
            "lyncVoicePolicy", "lyncConferencePolicy", "lyncSipAddress", "lyncDialPlanPolicy", "IsPINSet",
            "lyncLineUri", "lyncPinPolicy", "lyncLineServerUri", "lyncClientPolicy"};

    private static String[] nativeLyncAttributeNames = {"MobilityPolicy", "LocationPolicy", "ExternalAccessPolicy",
            "ArchivingPolicy", "ClientVersionPolicy", "RegistrarPool", "VoicePolicy", "ConferencingPolicy",
            "SipAddress", "DialPlan", "IsPINSet", "LineURI", "PinPolicy", "LineServerURI", "ClientPolicy"};

    public static String[] tsAttributes = {"tsProfilePath", "tsHomeDir", "tsHomeDirDrive", "tsServerRemoteHomeDir",
            "tsAllowLogon", "tsInheritInitialProgram", "tsIntialProgram", "tsWorkingDir", "tsDeviceClientDrives",
            "tsDeviceClientPrinters", "tsDeviceClientDefaultPrinter", "tsTimeOutSettingsDisConnections",
            "tsTimeOutSettingsConnections", "tsTimeOutSettingsIdle", "tsBrokenTimeOutSettings", "tsReConnectSettings",
            "tsShadowSettings"};

    public static ArrayList<Long> multiValueComponentsList = new ArrayList<Long>(Arrays.asList(new Long[]{Long.valueOf(11L),
            Long.valueOf(58L), Long.valueOf(13L), Long.valueOf(29L), Long.valueOf(8L), Long.valueOf(62L),
            Long.valueOf(73L), Long.valueOf(72L), Long.valueOf(79L)}));

    public static ArrayList<Long> mbxModCategoryIdsForAuthCheck = new ArrayList<Long>(Arrays.asList(new Long[]{Long.valueOf(11L),
            Long.valueOf(13L), Long.valueOf(15L)}));

    private static String[] O365TemplateAttributes = {"o365ObjectID", "waadLicenseInfo", "GroupMemberObjectId",
            "O365Roles", "MFAEnabled", "Alias", "HiddenFromAddressListsEnabled", "AuditEnabled",
            "LitigationHoldEnabled", "LitigationHoldDuration", "InPlaceArchive", "ArchiveName", "O365ProxyAddresses",
            "RemotePowerShellEnabled", "AddressBookPolicy", "RetentionPolicy", "RoleAssignmentPolicy", "SharingPolicy",
            "ImapEnabled", "MAPIEnabled", "PopEnabled", "EwsEnabled", "OWAEnabled", "OWAforDevicesEnabled",
            "SmtpClientAuthenticationDisabled", "ActiveSyncEnabled", "IssueWarningQuota", "ProhibitSendQuota",
            "ProhibitSendReceiveQuota", "O365UserPrincipalName"};

    public static String[] O365nonExchAttributes = {"waadLicenseInfo", "O365Roles", "GroupMemberObjectId",
            "O365UserPrincipalName"};

    public static String[] O365MSOLAttributes = {"MFAEnabled"};

    private static String[] O365ExchAttributes = {"Alias", "HiddenFromAddressListsEnabled", "AuditEnabled",
            "LitigationHoldEnabled", "LitigationHoldDuration", "InPlaceArchive", "ArchiveName", "O365ProxyAddresses",
            "RemotePowerShellEnabled", "AddressBookPolicy", "RetentionPolicy", "RoleAssignmentPolicy", "SharingPolicy",
            "ImapEnabled", "MAPIEnabled", "PopEnabled", "EwsEnabled", "OWAEnabled", "OWAforDevicesEnabled",
            "SmtpClientAuthenticationDisabled", "ActiveSyncEnabled", "IssueWarningQuota", "ProhibitSendQuota",
            "ProhibitSendReceiveQuota"};

    public static final String[] M365_AUDIT_NAMES = {"SharingPolicy", "RoleAssignmentPolicy", "RetentionPolicy",
            "AddressBookPolicy", "SimpleDisplayName", "O365Manager", "O365HiddenFromAddressListsEnabled",
            "O365ProxyAddresses", "exchOnlineSendAs", "exchOnlineFullPermission", "GrantSendOnBehalfTo"};

    public static final Long[] M365_DELAYED_TASK_ATTRFIELD_IDS = {22046L, 22031L, 22035L, 22036L, 22032L, 22033L,
            22062L, 22048L, 22054L, 22049L, 22055L, 22056L, 22057L, 22058L, 22059L, 22060L, 22061L, 22050L, 22051L,
            22052L, 22053L, 22038L, 22044L};

    /**
     * Builds the four containers of one execution and stores them in the request's bean. Template
     * and to-client data each get their own clone of the layout so changes to one do not reach the
     * other; user and AD data start empty.
     */
    public static void initDataContainerData(HttpServletRequest request, FcLayout fcExecuteFormLayout){
        new FcFormDataContainer();
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        
        //user's user data container.
        FcFormDataContainer userData = new FcFormDataContainer();
        fcExecuteFormBean.setUserData(userData);
        
        //template's user data container.
        FcFormDataContainer templateData = new FcFormDataContainer();
        FcLayout templateDataLayout = (FcLayout) fcExecuteFormLayout.clone();
        templateData.init(templateDataLayout);
        fcExecuteFormBean.setTemplateData(templateData);
        
        //AD data container.
        FcFormDataContainer adData = new FcFormDataContainer();
        fcExecuteFormBean.setADData(adData);
        
        //To client data container.
        FcFormDataContainer toClientData = new FcFormDataContainer();
        FcLayout toClientExecuteFormLayout = (FcLayout) fcExecuteFormLayout.clone();
        toClientData.init(toClientExecuteFormLayout);
        fcExecuteFormBean.setToClientData(toClientData);
    }


    /**
     * Defaults to the execution page and a non-self request.
     */
    public static Long getDefaultLayoutId(Long loginId, Long templateCategoryId,String domainName,boolean isWorkflowMode){
    	return getDefaultLayoutId(loginId, templateCategoryId,domainName,true,isWorkflowMode,Boolean.FALSE.booleanValue());
    }
    
    /**
     * Defaults to the execution page.
     */
    public static Long getDefaultLayoutId(Long loginId, Long templateCategoryId,String domainName,boolean isWorkflowMode,boolean isSelfRequest){
    	return getDefaultLayoutId(loginId, templateCategoryId,domainName,true,isWorkflowMode,isSelfRequest);
    }
    
    /**
     * Uses the user's stored default layout only when it is among the templates this login can see
     * in this mode; otherwise falls back to the category default. Categories in the bulk template
     * list skip the check.
     */
    public static Long getDefaultLayoutId(Long loginId, Long templateCategoryId,String domainName,boolean isExecutionPage,boolean isWorkflowMode,boolean isSelfRequest){
    	Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(loginId.longValue(), templateCategoryId.longValue(),domainName,isWorkflowMode,isSelfRequest);
        if(defaultLayoutId == null){
            defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,isExecutionPage);
        }
        else{
            boolean isAuthorized = false;
            if(!FcExecuteActionConstants.bumTemplateCategoryIdList.contains(templateCategoryId)){
                ArrayList<Properties> list;
                if(isWorkflowMode){
                	list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId,templateCategoryId,domainName,isSelfRequest);
                }
                else{
                   // -1 and an empty string are passed unchanged to the template lookup.
                   list = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId,domainName, -1, "");
                }
                for(int i = 0 ; i < list.size() ; i++){
                    Properties prop = list.get(i);
                    Long layoutId = (Long)prop.get("LAYOUT_ID");
                    // compareTo throws if a listed entry has no LAYOUT_ID.
                    if(defaultLayoutId.compareTo(layoutId) == 0){
                        isAuthorized = true;
                        break;
                    }
                }
            }
            else{
                isAuthorized = true;
            }
            if(!isAuthorized){
                defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,isExecutionPage);
            }
        }
        return defaultLayoutId;
    }
    
/**
 * Merges the fields the user changed on the client into the user data and returns the fields
 * dropped because the client no longer sends them.
 */
public static ArrayList<FcLayoutField> updateUserData(Long templateCategoryId, FcFormDataContainer fromClientData, FcFormDataContainer toClientData ,FcFormDataContainer userData){

        ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
        
        IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
        
        // Must run before the merge loop below, since it removes entries from fromClientData that
        // the loop would otherwise copy into the user data.
        removeDuplicateCustomAttributes(fromClientData, toClientData, userData, iMgmtHandler);
        
        logg.log(Level.INFO," Update User Data started");        
        // Component ids whose out of scope groups follow a change of AD data level.
        Long[] dataLevelComponentsArr = {8L, 42L, 62L, 72L};
        Enumeration<FcLayoutField> e = fromClientData.elements();
        ArrayList<FcLayoutField> userDataCustomFields = userData.getCustomFields();
        while (e.hasMoreElements()) {
            FcLayoutField fromClientField = e.nextElement();
            
            FcLayoutField toClientField = (FcLayoutField)toClientData.get(fromClientField.getFieldId());
            // toClientField == null => Either it is a custom field or some error scenario.
            if(toClientField != null && fromClientField.isUserChangedField(toClientField)){
                FcLayoutField userChangedField = fromClientField.clone();
                iMgmtHandler.updateFieldsAttributes(userChangedField);

                if(userChangedField.getIsCustomField()){
                    // A custom field the client last saw as hidden or read-only is dropped from
                    // the client data and never reaches the user data.
                    if(toClientField.getIsHidden() || toClientField.getIsReadOnly()){
                        fromClientData.remove(userChangedField.getFieldId());
                        continue;
                    }else{
                        FcLayoutField userDataField = userData.getCustomField(userChangedField);
                        if(userDataField != null){
                            // Stays 0 when no user data custom field has the same display text.
                            Long tempFieldId = 0l;
                            // Find the user data custom field with the same display text.
                            for(FcLayoutField fcLayoutField : userDataCustomFields){
                                if(userChangedField.getAttribDisplayText().equalsIgnoreCase(fcLayoutField.getAttribDisplayText())){
                                    tempFieldId = fcLayoutField.getFieldId();
                                    userData.remove(tempFieldId);
                                    break;
                                }
                            }
                            // When the matched user data field has a different id, the entry
                            // stored under the incoming id is moved to the matched id before the
                            // incoming field is stored, so neither value is lost; with no display
                            // text match the target id stays 0.
                            if(!userChangedField.getFieldId().equals(tempFieldId)){
                                FcLayoutField tempField = (FcLayoutField)userData.remove(userChangedField.getFieldId());
                                tempField.setFieldId(tempFieldId);
                                userData.put(tempFieldId, tempField);
                            }
                            userData.put(userChangedField.getFieldId(), userChangedField);
                        }
                        else{
                            userData.put(fromClientField.getFieldId(), userChangedField);
                        }
                    }
                }
                else{
                    // Merges with the previous user data value for this field, if any, before
                    // replacing it.
                    userChangedField.mergeUserData((FcLayoutField)userData.get(userChangedField.getFieldId()));
                    userData.put(fromClientField.getFieldId(), userChangedField);
                }                
            }
            else if(toClientField == null){
                FcLayoutField userChangedField = fromClientField.clone();
                iMgmtHandler.updateFieldsAttributes(userChangedField);
                if(userChangedField.getIsCustomField()){
                    boolean customFieldAvailable = false;
                    FcLayoutField userDataField = userData.getCustomField(userChangedField);
                    if(userDataField != null){
                        // A hidden or read-only custom field already in the user data keeps its
                        // old value; the client's copy is discarded.
                        if(userDataField.getIsHidden() || userDataField.getIsReadOnly()){
                            fromClientData.remove(userChangedField.getFieldId());
                        }else{
                            userData.put(userDataField.getFieldId(),userChangedField);
                        }
                        customFieldAvailable = true;
                    }
                    if(!customFieldAvailable){
                        userData.put(fromClientField.getFieldId(),userChangedField);
                    }
                }
                else{
                    logg.log(Level.INFO,"Looks some error. Custom fields alone should come");
                }
            }
            
            Long componentId = fromClientField.getComponentId();
            FcLayoutField userDataField = (FcLayoutField)userData.get(fromClientField.getFieldId());
            // Copies the out of scope groups only when the client reports a different AD data
            // level than was last sent, the user data holds the field and the component is one of
            // the member-of kinds listed above; the casts to FcMemberOf depend on that list.
            if(toClientField != null && toClientField.getADDataLevel() != fromClientField.getADDataLevel() && userDataField != null && Arrays.asList(dataLevelComponentsArr).contains(componentId)){
				FcMemberOf fromClientMemberOf = (FcMemberOf) fromClientField.getIComponent();
				FcMemberOf userDataMemberOf = (FcMemberOf) userDataField.getIComponent();
				userDataMemberOf.setOutOfScopeGroups(fromClientMemberOf.getOutOfScopeGroups());
			}
          }
        
        // Second pass: any field sent to the client but not returned is removed from the user
        // data, and the removed fields are returned to the caller.
        e = toClientData.elements();
        while (e.hasMoreElements()) {             
            FcLayoutField toClientDataField = (FcLayoutField) e.nextElement();
            FcLayoutField fromClientField = (FcLayoutField)fromClientData.get(toClientDataField.getFieldId());
            
            if(fromClientField == null){
                FcLayoutField removedField = (FcLayoutField)(userData.remove(toClientDataField));
                if(removedField != null){
                    list.add(removedField);
                }
            }
        }           
        logg.log(Level.INFO," Update User Data finished ");        
        return list;
    }    
    
    /**
     * Removes from the client data custom attributes already present under another id, so one
     * attribute is stored once.
     */
    private static void removeDuplicateCustomAttributes(FcFormDataContainer fromClientData,
            FcFormDataContainer toClientData, FcFormDataContainer userData, IMgmtHandler iMgmtHandler) {
        
        try{
            Enumeration e = fromClientData.elements();
            while (e.hasMoreElements()) {
                FcLayoutField userChangedField = (FcLayoutField) e.nextElement();
                if(userChangedField.getIsCustomField()){
                    // Fills the field's attributes before it is matched by custom attribute name.
                    iMgmtHandler.updateFieldsAttributes(userChangedField);
                    
                    // previous toClientData of execution page or update page.
                    FcLayoutField toClientField = (FcLayoutField) toClientData.get(userChangedField.getFieldId());
                    
                    // Only custom fields whose id was never sent to the client can be duplicates
                    // of an existing one.
                    if(toClientField == null){
                        boolean available = false;
                        toClientField = (FcLayoutField) toClientData.getCustomField(userChangedField);
                        if(toClientField != null){
                          // The new value is copied into the existing field only when the client
                          // could edit it; in either case the duplicate entry is removed below.
                          if(!toClientField.getIsHidden() && !toClientField.getIsReadOnly()){
                            FcLayoutField existingFromClientDataField = (FcLayoutField)fromClientData.get(toClientField.getFieldId());
                            if(existingFromClientDataField != null){
                                existingFromClientDataField.fillCustomValue(userChangedField.getCustomFieldLdapName(), ((FcAdditionalCustomAttribute)(userChangedField.getIComponent())).getLdapValue());
                            }
                          }
                            FcLayoutField rem = (FcLayoutField) fromClientData.remove(userChangedField.getFieldId());
                            available = true;
                        }
                        if(!available){
                            FcLayoutField userDataField = userData.getCustomField(userChangedField);
                            // An entry under a different id for the same custom attribute already
                            // in the user data is removed from the client data, so the attribute
                            // is not merged twice.
                            if(userDataField != null && !userChangedField.getFieldId().equals(userDataField.getFieldId()) ){
                                FcLayoutField field = (FcLayoutField) fromClientData.remove(userDataField.getFieldId());
                            }
                            ArrayList<FcLayoutField> customFields = fromClientData.getCustomFields(userChangedField);
                            // Keeps the first field of the same name and removes the duplicates after it.
                            for(int i=1; i < customFields.size(); i++){
                                FcLayoutField field = (FcLayoutField) fromClientData.remove(customFields.get(i).getFieldId());
                            }
                        }
                        
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        
    }


    // Adds every AD group of the member-of field that is no longer in the user's values
    // to the field's to be removed group list.
    public static void updateToBeRemovedGroupListForUserData(FcFormDataContainer userData,FcFormDataContainer adData){
        
        try{
            if(userData.get(2516L) != null && adData.get(2516L) != null)
            {
                ArrayList<FcOption> removeGroupOptionList = ((FcConfigMemberOfWithPG)((FcLayoutField)userData.get(2516L)).getIComponent()).getToBeRemovedGroupsOptionList();
                
                FcConfigMemberOfWithPG adMemberOf = (FcConfigMemberOfWithPG)((FcLayoutField)adData.get(2516L)).getIComponent();
                ArrayList<FcOption> adValues = adMemberOf.getFcOptionList();
                
                FcConfigMemberOfWithPG userMemberOf = (FcConfigMemberOfWithPG)((FcLayoutField)userData.get(2516L)).getIComponent();
                ArrayList<FcOption> userValues = userMemberOf.getFcOptionList();
                
                for(FcOption fcOption : adValues){
                    if(!adMemberOf.contains(userValues, fcOption)){
                        removeGroupOptionList.add(fcOption);
                    }
                }
            }
            
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        
    }
    
    /**
     * Returns the LDAP names of simple attributes (Integer, Long, String or Boolean) whose value
     * is empty and that are not already in ldapNamesArray; other value types are skipped. A name
     * can appear more than once if several fields carry it.
     */
    public static ArrayList getObjectPropertiesForSingleComponent(FcFormDataContainer fromClientData,ArrayList ldapNamesArray){
        ArrayList<String> AttributesList = new ArrayList();
        
        ArrayList ldapNamesArray1 = new ArrayList();
        
        try{
            Enumeration<FcLayoutField> e = fromClientData.elements();
            
            while (e.hasMoreElements()) {
                FcLayoutField field = e.nextElement();
                
                ArrayList<FcAttributes> fcAttributesListt = field.getFcAttributeList();
                
                if ((fcAttributesListt == null) || (fcAttributesListt.size() == 0))
                    continue;
                
                for (FcAttributes fcAttribute : fcAttributesListt) {
                    Object obj =  fcAttribute.getAttribValue();
                    String attribValue = "";
                    if (obj instanceof Integer || obj instanceof Long || obj instanceof String || obj instanceof Boolean) {
                        attribValue = fcAttribute.getAttribValue().toString();
                    } else {
                        continue;
                    }
                    if(attribValue.equalsIgnoreCase("")){
                        AttributesList.add(fcAttribute.getAttribLdapName());
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        
        for(String searchKey : AttributesList){
            if(!ldapNamesArray.contains(searchKey)){
                ldapNamesArray1.add(searchKey);
            }
        }
        
        return ldapNamesArray1;
    }
    
    /**
     * Fields in the AD data with no matching to-client field are ignored.
     */
    public static void updateToClientData(FcFormDataContainer adData, FcFormDataContainer toClientData){
        Enumeration<FcLayoutField> e = adData.elements();
        while(e.hasMoreElements()){
            FcLayoutField adField = e.nextElement();
            FcLayoutField toClientField = (FcLayoutField) toClientData.get(adField.getFieldId());
            if(toClientField != null){
                toClientField.applyTemplate(adField);
            }
        }
    }
    
    /**
     * Applies user values only to fields that are visible, editable and authorized; a changed AD
     * data level is then propagated to the field.
     */
    public static void applyTemplate(FcFormDataContainer newToClientData, FcFormDataContainer userData ){
        Enumeration<FcLayoutField> e = newToClientData.elements();
        while(e.hasMoreElements()){
            FcLayoutField toClientField = e.nextElement();
            FcLayoutField userDataField = (FcLayoutField)userData.get(toClientField.getFieldId());
            if(userDataField != null && !toClientField.getIsHidden() && !toClientField.getIsReadOnly() && toClientField.getIsAuthorized()){
                toClientField.applyTemplate(userDataField);
                if(toClientField.getADDataLevel() != userDataField.getADDataLevel()){
                    toClientField.updateDataLevelChange();
                }
            }
        }
    }
    
    /**
     * Collects naming format fields of components 9, 24 and 25 and sorts them by field id, so they
     * are applied in ascending id order.
     */
    public static ArrayList<Long> getNamingFormatFields(FcFormDataContainer templateData){
        ArrayList<Long> fcNamingFormatFields = new ArrayList<Long>();
        Enumeration<FcLayoutField> e = templateData.elements();
        while(e.hasMoreElements()){
            FcLayoutField fcLayoutField = (FcLayoutField) e.nextElement();
            if(fcLayoutField.getComponentId().intValue() == 9 || fcLayoutField.getComponentId().intValue() == 24 ||
                                                        fcLayoutField.getComponentId().intValue() == 25){
                fcNamingFormatFields.add(fcLayoutField.getFieldId());
            }
        }
        Collections.sort(fcNamingFormatFields);
        return fcNamingFormatFields;
    }
    
    /**
     * Applies the naming format only to custom fields; fields missing from the client data are
     * skipped.
     */
    public static void applyNamingFormatForCustomAttributes(Properties ldapVsValueProps, ArrayList<Long> namingFormatFields, FcFormDataContainer fromClientData, FcFormDataContainer userData){
        ArrayList<Long> customAttribNamingFormatFields = new ArrayList<Long>();
        for(Long namingFormatField : namingFormatFields){
            FcLayoutField fcLayoutField = (FcLayoutField)fromClientData.get(namingFormatField);
            if(fcLayoutField == null){
                continue;
            }
            Long fieldId = fcLayoutField.getFieldId();
            if(fcLayoutField.getIsCustomField()){
                customAttribNamingFormatFields.add(fieldId);
            }
        }
        if(!customAttribNamingFormatFields.isEmpty()){
            applyNamingFormatForFields(ldapVsValueProps,customAttribNamingFormatFields,fromClientData,userData);
        }
    }

    
    /**
     * Custom attribute fields are formatted first, then every naming format field, so custom
     * fields are formatted twice and the second pass can read the first pass's results.
     */
    public static String applyNamingFormat(Properties ldapVsValueProps, ArrayList<Long> namingFormatFields, FcFormDataContainer fromClientData, FcFormDataContainer userData){
        // To apply the naming format for customfields.
        applyNamingFormatForCustomAttributes(ldapVsValueProps, namingFormatFields, fromClientData,userData);
        return applyNamingFormatForFields(ldapVsValueProps, namingFormatFields, fromClientData, userData);
    }
    
}
