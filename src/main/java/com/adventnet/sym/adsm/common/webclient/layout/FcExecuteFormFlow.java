/*
 * Carries an execution form's field data between the browser, the template, the user's edits and
 * the directory: it builds a bean's containers, merges posted changes into user data, applies
 * templates and naming formats, reads an object's AD and O365 values, and marks which fields a
 * login may edit. It also copies, deletes and reads bulk objects, builds audit views, files
 * workflow requests, imports CSV member lists and finds or generates non-duplicate values. All
 * members are static, and state lives in the FcExecuteFormBean and FcFormDataContainer objects
 * passed in, which are changed in place. getADValues expects the containers that
 * initDataContainerData puts on the bean.
 */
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
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import java.util.Hashtable;
import java.util.Map;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcDeliveryRestriction;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleConfigurations;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.HashMap;
import java.lang.reflect.Method;
import com.adventnet.sym.adsm.common.server.layout.LayoutDataProvider;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import java.io.File;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import org.json.JSONArray;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.sym.adsm.common.server.layout.FcSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcSubTabGroup;
import com.adventnet.sym.adsm.common.server.layout.FcTab;
import java.util.Locale;
import com.adventnet.sym.adsm.common.server.layout.FcGroupMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcUserModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcLyncPolicySelection;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.layout.component.FcPhotoFileUpload;
import java.text.MessageFormat;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.util.Vector;
import java.util.Iterator;
import java.util.List;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcGroupProperties;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.Objects;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.sql.Connection;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutFieldGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTabGroup;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import java.util.HashSet;
import java.util.Set;
import javax.servlet.http.HttpSession;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.layout.FcAvoidDuplication;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import java.util.LinkedHashMap;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;

/**
 * Handles the flow of form data between the client, the template, the user and AD data
 * during layout execution.
 */
public class FcExecuteFormFlow implements FcLayoutRhsConstants {    
    
    /**
     * Layout-flow logger, named "FcLogger". It records user-data merging, naming format results,
     * format parsing, domain-specific defaults, Lync connection failures, bulk re-insertion and
     * authorization errors.
     */
    private static Logger logg = Logger.getLogger("FcLogger");
    
    /**
     * Management logger, named "ADMangLogger". It records reads of an object's directory and O365
     * values, the fine-grained steps of authorization checks, and failures while validating CSV
     * members.
     */
    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

    /**
     * Lync attribute names as the product knows them, paired by position with
     * nativeLyncAttributeNames. getLyncProperties reads the native name at index i and stores its
     * value under the product name at the same index, so both arrays must keep the same order and
     * length (15 entries each). For example, index 5 maps RegistrarPool to lyncRegistrarPoolName
     * and index 10 maps IsPINSet to itself.
     */
    private static String[] productLyncLdapNames = {"lyncMobilityPolicy", "lyncLocationPolicy",
            "lyncExternalAccessPolicy", "lyncArchivingPolicy", "lyncClientVersionPolicy", "lyncRegistrarPoolName",
            "lyncVoicePolicy", "lyncConferencePolicy", "lyncSipAddress", "lyncDialPlanPolicy", "IsPINSet",
            "lyncLineUri", "lyncPinPolicy", "lyncLineServerUri", "lyncClientPolicy"};

    /**
     * Names as returned by ADHandler.getLyncProperties. Only the position ties each one to its
     * product name, so inserting or removing an entry here without the matching change in
     * productLyncLdapNames shifts every later mapping by one.
     */
    private static String[] nativeLyncAttributeNames = {"MobilityPolicy", "LocationPolicy", "ExternalAccessPolicy",
            "ArchivingPolicy", "ClientVersionPolicy", "RegistrarPool", "VoicePolicy", "ConferencingPolicy",
            "SipAddress", "DialPlan", "IsPINSet", "LineURI", "PinPolicy", "LineServerURI", "ClientPolicy"};

    /**
     * Terminal service attribute names, 17 in all. getObjectProperties strips them from the LDAP
     * request and reads them through ADHandler.getUserTerminalObjects instead. getAllLdapMacros
     * and fillModifiedFields remove them outright, so a name added here disappears from those
     * lists as well.
     */
    public static String[] tsAttributes = {"tsProfilePath", "tsHomeDir", "tsHomeDirDrive", "tsServerRemoteHomeDir",
            "tsAllowLogon", "tsInheritInitialProgram", "tsIntialProgram", "tsWorkingDir", "tsDeviceClientDrives",
            "tsDeviceClientPrinters", "tsDeviceClientDefaultPrinter", "tsTimeOutSettingsDisConnections",
            "tsTimeOutSettingsConnections", "tsTimeOutSettingsIdle", "tsBrokenTimeOutSettings", "tsReConnectSettings",
            "tsShadowSettings"};

    /**
     * Component ids treated as multi-valued by getADValues. When bulk modification uses a
     * template, fields with these components call mergeADValues with both the AD field and the
     * user-data field, instead of keeping only what applyTemplate laid over them. Callers may also
     * pass this list to addNonEmptyMultiValueAttributes.
     */
    public static ArrayList<Long> multiValueComponentsList = new ArrayList<Long>(Arrays.asList(new Long[]{Long.valueOf(11L),
            Long.valueOf(58L), Long.valueOf(13L), Long.valueOf(29L), Long.valueOf(8L), Long.valueOf(62L),
            Long.valueOf(73L), Long.valueOf(72L), Long.valueOf(79L)}));

    /**
     * Template category ids for which fillAuthorizedFields, in a modify category, falls back to
     * the field's own action id when an attribute carries no modify id. This applies both to the
     * field-level check and to the per-column value check.
     */
    public static ArrayList<Long> mbxModCategoryIdsForAuthCheck = new ArrayList<Long>(Arrays.asList(new Long[]{Long.valueOf(11L),
            Long.valueOf(13L), Long.valueOf(15L)}));

    /**
     * Every O365 name getObjectProperties recognises in a request. Each one found is removed from
     * the LDAP list and moved to a separate O365 list, which is then split by
     * O365nonExchAttributes, O365MSOLAttributes and O365ExchAttributes into three fetch calls.
     * o365ObjectID only marks the request as needing the O365 object id, and it belongs to none of
     * the three groups.
     */
    private static String[] O365TemplateAttributes = {"o365ObjectID", "waadLicenseInfo", "GroupMemberObjectId",
            "O365Roles", "MFAEnabled", "Alias", "HiddenFromAddressListsEnabled", "AuditEnabled",
            "LitigationHoldEnabled", "LitigationHoldDuration", "InPlaceArchive", "ArchiveName", "O365ProxyAddresses",
            "RemotePowerShellEnabled", "AddressBookPolicy", "RetentionPolicy", "RoleAssignmentPolicy", "SharingPolicy",
            "ImapEnabled", "MAPIEnabled", "PopEnabled", "EwsEnabled", "OWAEnabled", "OWAforDevicesEnabled",
            "SmtpClientAuthenticationDisabled", "ActiveSyncEnabled", "IssueWarningQuota", "ProhibitSendQuota",
            "ProhibitSendReceiveQuota", "O365UserPrincipalName"};

    /**
     * Names fetched together through O365CommandExecutor.getO365ValuesProp. getObjectProperties
     * turns the presence of each of the four names into one boolean flag of that single call.
     */
    public static String[] O365nonExchAttributes = {"waadLicenseInfo", "O365Roles", "GroupMemberObjectId",
            "O365UserPrincipalName"};

    /**
     * Names fetched through O365RestAPIExecutor.getPerUserMFAState. The result is stored under
     * MFAEnabled as a one-element list holding its string form.
     */
    public static String[] O365MSOLAttributes = {"MFAEnabled"};

    /**
     * Names passed as a list to O365ExchOnlineCMDExecutor.getExchValuesProp. The Properties it
     * returns are merged into the object's values, replacing any entry of the same name.
     */
    private static String[] O365ExchAttributes = {"Alias", "HiddenFromAddressListsEnabled", "AuditEnabled",
            "LitigationHoldEnabled", "LitigationHoldDuration", "InPlaceArchive", "ArchiveName", "O365ProxyAddresses",
            "RemotePowerShellEnabled", "AddressBookPolicy", "RetentionPolicy", "RoleAssignmentPolicy", "SharingPolicy",
            "ImapEnabled", "MAPIEnabled", "PopEnabled", "EwsEnabled", "OWAEnabled", "OWAforDevicesEnabled",
            "SmtpClientAuthenticationDisabled", "ActiveSyncEnabled", "IssueWarningQuota", "ProhibitSendQuota",
            "ProhibitSendReceiveQuota"};

    /**
     * Ldap names whose audit entry in getSingleObjPropsForAudit gets " (M365)" appended to its
     * display key. Their value is stored through toString, so they never reach the generic string
     * or list handling that follows that check.
     */
    public static final String[] M365_AUDIT_NAMES = {"SharingPolicy", "RoleAssignmentPolicy", "RetentionPolicy",
            "AddressBookPolicy", "SimpleDisplayName", "O365Manager", "O365HiddenFromAddressListsEnabled",
            "O365ProxyAddresses", "exchOnlineSendAs", "exchOnlineFullPermission", "GrantSendOnBehalfTo"};

    /**
     * Field ids that getSingleObjPropsForAudit leaves out of the audit map entirely. The check
     * runs before any value or app id test.
     */
    public static final Long[] M365_DELAYED_TASK_ATTRFIELD_IDS = {22046L, 22031L, 22035L, 22036L, 22032L, 22033L,
            22062L, 22048L, 22054L, 22049L, 22055L, 22056L, 22057L, 22058L, 22059L, 22060L, 22061L, 22050L, 22051L,
            22052L, 22053L, 22038L, 22044L};

    /**
     * Sets up four containers on the request's bean. User data and AD data start empty, while
     * template data and to-client data are each initialised from their own clone of the given
     * layout. Anything that later reads these containers from the bean, such as getADValues,
     * depends on this having run first for the form.
     */
    public static void initDataContainerData(HttpServletRequest request, FcLayout fcExecuteFormLayout){
        new FcFormDataContainer();
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        
        //user's user data container.
        FcFormDataContainer userData = new FcFormDataContainer();
        fcExecuteFormBean.setUserData(userData);
        
        //template's user data container.
        FcFormDataContainer templateData = new FcFormDataContainer();
        // Template data and to-client data each get a separate clone rather than sharing one
        // layout object, so the two containers are not built on the same layout instance.
        FcLayout templateDataLayout = fcExecuteFormLayout.clone();
        templateData.init(templateDataLayout);
        fcExecuteFormBean.setTemplateData(templateData);
        
        //AD data container.
        FcFormDataContainer adData = new FcFormDataContainer();
        fcExecuteFormBean.setADData(adData);
        
        //To client data container.
        FcFormDataContainer toClientData = new FcFormDataContainer();
        FcLayout toClientExecuteFormLayout = fcExecuteFormLayout.clone();
        toClientData.init(toClientExecuteFormLayout);
        fcExecuteFormBean.setToClientData(toClientData);
    }


    /**
     * Convenience overload for the execution page (isExecutionPage true) that treats the request
     * as not being a self request.
     */
    public static Long getDefaultLayoutId(Long loginId, Long templateCategoryId,String domainName,boolean isWorkflowMode){
    	return getDefaultLayoutId(loginId, templateCategoryId,domainName,true,isWorkflowMode,Boolean.FALSE.booleanValue());
    }
    
    /**
     * Same as the full overload, with isExecutionPage fixed at true.
     */
    public static Long getDefaultLayoutId(Long loginId, Long templateCategoryId,String domainName,boolean isWorkflowMode,boolean isSelfRequest){
    	return getDefaultLayoutId(loginId, templateCategoryId,domainName,true,isWorkflowMode,isSelfRequest);
    }
    
    /**
     * Returns the login's saved default layout for the category only while the login may still use
     * it. Otherwise, or when nothing is saved, it returns the category's built-in default for the
     * page type. For example, a saved default 12 with visible templates 10 and 11 yields the
     * category default, while a saved default 10 is returned as is.
     */
    public static Long getDefaultLayoutId(Long loginId, Long templateCategoryId,String domainName,boolean isExecutionPage,boolean isWorkflowMode,boolean isSelfRequest){
    	Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(loginId.longValue(), templateCategoryId.longValue(),domainName,isWorkflowMode,isSelfRequest);
        // No saved default exists for this login, category, domain and mode, so the category's own
        // default is used without any visibility check.
        if(defaultLayoutId == null){
            defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,isExecutionPage);
        }
        else{
            boolean isAuthorized = false;
            // Categories in bumTemplateCategoryIdList skip the visibility check and keep the saved
            // default.
            if(!FcExecuteActionConstants.bumTemplateCategoryIdList.contains(templateCategoryId)){
                ArrayList<Properties> list;
                // The visible template list depends on the mode. Workflow mode asks the workflow
                // view and honours isSelfRequest; otherwise the normal template list is read with
                // -1 and "" as passed.
                if(isWorkflowMode){
                	list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId,templateCategoryId,domainName,isSelfRequest);
                }
                else{
                   list = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId,domainName, -1, "");
                }
                // Linear search over the visible templates. compareTo compares the Long values, so
                // equal ids held in different Long objects still match.
                for(int i = 0 ; i < list.size() ; i++){
                    Properties prop = list.get(i);
                    Long layoutId = (Long)prop.get("LAYOUT_ID");
                    if(defaultLayoutId.compareTo(layoutId) == 0){
                        isAuthorized = true;
                        break;
                    }
                }
            }
            else{
                isAuthorized = true;
            }
            // The saved default is no longer among the visible templates, so it is replaced by the
            // category default rather than returned.
            if(!isAuthorized){
                defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,isExecutionPage);
            }
        }
        return defaultLayoutId;
    }
    
/**
 * Folds the fields the client just posted into userData and returns the fields dropped from
 * userData because the client no longer sent them. A field counts as user-changed when it differs
 * from what was last sent to the client in toClientData. Only such fields, and custom fields that
 * toClientData does not hold under their id, reach userData. fromClientData may shrink, because
 * custom fields that are hidden, read-only or duplicated are removed from it.
 */
public static ArrayList<FcLayoutField> updateUserData(Long templateCategoryId, FcFormDataContainer fromClientData, FcFormDataContainer toClientData ,FcFormDataContainer userData){

        ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
        
        // The category's handler is resolved once, by reflection from the category details, and
        // reused for every field.
        IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
        
        // Duplicates are pruned first, so the loops below work on posted data in which repeated
        // custom attributes have already been collapsed or folded into the field the client was
        // last sent.
        removeDuplicateCustomAttributes(fromClientData, toClientData, userData, iMgmtHandler);
        
        logg.log(Level.INFO," Update User Data started");        
        // Component ids whose out of scope groups follow a change of AD data level.
        Long[] dataLevelComponentsArr = {8L, 42L, 62L, 72L};
        Enumeration<FcLayoutField> e = fromClientData.elements();
        ArrayList<FcLayoutField> userDataCustomFields = userData.getCustomFields();
        while (e.hasMoreElements()) {
            FcLayoutField fromClientField = e.nextElement();
            
            // Looks up the field with the same id in what was last sent to the client. A miss
            // means the client posted a custom field that the to-client container does not hold
            // under that id.
            FcLayoutField toClientField = toClientData.get(fromClientField.getFieldId());
            // toClientField == null => Either it is a custom field or some error scenario.
            if(toClientField != null && fromClientField.isUserChangedField(toClientField)){
                // The clone, not the posted field, is what gets stored, and the category handler
                // updates its attributes before it is stored.
                FcLayoutField userChangedField = fromClientField.clone();
                iMgmtHandler.updateFieldsAttributes(userChangedField);

                if(userChangedField.getIsCustomField()){
                    // A hidden or read-only custom field cannot take user input, so its posted
                    // value is discarded and the field is removed from fromClientData as well.
                    if(toClientField.getIsHidden() || toClientField.getIsReadOnly()){
                        fromClientData.remove(userChangedField.getFieldId());
                        continue;
                    }else{
                        // userData may already hold this custom attribute, possibly under a
                        // different field id. The block below re-keys entries so that the changed
                        // field ends up under the posted id.
                        FcLayoutField userDataField = userData.getCustomField(userChangedField);
                        if(userDataField != null){
                            // Stays 0 when no user-data custom field shares the display text.
                            Long tempFieldId = 0l;
                            // Find the user data custom field with the same display text.
                            for(FcLayoutField fcLayoutField : userDataCustomFields){
                                // Display text is compared ignoring case. The first match is
                                // removed from userData and its id is kept for the re-keying
                                // below.
                                if(userChangedField.getAttribDisplayText().equalsIgnoreCase(fcLayoutField.getAttribDisplayText())){
                                    tempFieldId = fcLayoutField.getFieldId();
                                    userData.remove(tempFieldId);
                                    break;
                                }
                            }
                            // When the ids differ, whatever userData holds under the posted id is
                            // moved to the matched id. Example: with posted id 905 and matched id
                            // 900, the entry under 905 is taken out, given id 900 and stored under
                            // 900, and then the changed field is stored under 905.
                            if(!userChangedField.getFieldId().equals(tempFieldId)){
                                FcLayoutField tempField = userData.remove(userChangedField.getFieldId());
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
                    // Non-custom fields first receive the previous user-data field (null when
                    // there is none) through mergeUserData, and only then replace it under the
                    // same id.
                    userChangedField.mergeUserData(userData.get(userChangedField.getFieldId()));
                    userData.put(fromClientField.getFieldId(), userChangedField);
                }                
            }
            else if(toClientField == null){
                FcLayoutField userChangedField = fromClientField.clone();
                iMgmtHandler.updateFieldsAttributes(userChangedField);
                if(userChangedField.getIsCustomField()){
                    boolean customFieldAvailable = false;
                    // Looks for the same custom attribute in userData through getCustomField
                    // rather than by id.
                    FcLayoutField userDataField = userData.getCustomField(userChangedField);
                    if(userDataField != null){
                        // If the existing user-data custom field is hidden or read-only, the
                        // posted one is dropped. Otherwise the changed field replaces it under the
                        // existing field's id, so the attribute keeps a single key in userData.
                        if(userDataField.getIsHidden() || userDataField.getIsReadOnly()){
                            fromClientData.remove(userChangedField.getFieldId());
                        }else{
                            userData.put(userDataField.getFieldId(),userChangedField);
                        }
                        customFieldAvailable = true;
                    }
                    // A custom attribute that is new to userData is stored under the posted id.
                    if(!customFieldAvailable){
                        userData.put(fromClientField.getFieldId(),userChangedField);
                    }
                }
                else{
                    logg.log(Level.INFO,"Looks some error. Custom fields alone should come");
                }
            }
            
            // After the merge, a field whose component id is in dataLevelComponentsArr and whose
            // AD data level differs from what was sent gets the client's out-of-scope groups
            // copied into the user-data component, so the stored value follows the newly chosen
            // scope. Both components are cast to FcMemberOf.
            Long componentId = fromClientField.getComponentId();
            FcLayoutField userDataField = userData.get(fromClientField.getFieldId());
            if(toClientField != null && toClientField.getADDataLevel() != fromClientField.getADDataLevel() && userDataField != null && Arrays.asList(dataLevelComponentsArr).contains(componentId)){
				FcMemberOf fromClientMemberOf = (FcMemberOf) fromClientField.getIComponent();
				FcMemberOf userDataMemberOf = (FcMemberOf) userDataField.getIComponent();
				userDataMemberOf.setOutOfScopeGroups(fromClientMemberOf.getOutOfScopeGroups());
			}
          }
        
        // Second pass: a field that was sent to the client but not posted back is removed from
        // userData and collected, so the caller learns which user values were dropped.
        e = toClientData.elements();
        while (e.hasMoreElements()) {             
            FcLayoutField toClientDataField = e.nextElement();
            FcLayoutField fromClientField = fromClientData.get(toClientDataField.getFieldId());
            
            if(fromClientField == null){
                FcLayoutField removedField = userData.remove(toClientDataField);
                if(removedField != null){
                    list.add(removedField);
                }
            }
        }           
        logg.log(Level.INFO," Update User Data finished ");        
        return list;
    }    
    
    /**
     * Collapses repeated custom attributes in the posted data. A posted custom field whose id is
     * unknown to toClientData, but whose attribute matches a custom field that was sent, is a
     * duplicate: its LDAP value is copied into the posted field carrying the sent field's id (when
     * that field is editable and was posted), and the duplicate is removed. Otherwise, an entry
     * userData holds for the attribute under another id is removed from the posted data, and only
     * the first of several posted fields for the attribute is kept.
     */
    private static void removeDuplicateCustomAttributes(FcFormDataContainer fromClientData,
            FcFormDataContainer toClientData, FcFormDataContainer userData, IMgmtHandler iMgmtHandler) {
        
        // One try wraps the whole loop, so the first failure stops the pruning for every remaining
        // field; the exception is only printed.
        try{
            Enumeration e = fromClientData.elements();
            while (e.hasMoreElements()) {
                FcLayoutField userChangedField = (FcLayoutField) e.nextElement();
                if(userChangedField.getIsCustomField()){
                    iMgmtHandler.updateFieldsAttributes(userChangedField);
                    
                    // previous toClientData of execution page or update page.
                    FcLayoutField toClientField = toClientData.get(userChangedField.getFieldId());
                    
                    // Only fields whose ids are unknown to the last sent data are candidates.
                    // Fields the client was sent under their own id are left alone.
                    if(toClientField == null){
                        boolean available = false;
                        toClientField = toClientData.getCustomField(userChangedField);
                        if(toClientField != null){
                          // A hidden or read-only sent field receives no copied value, but the
                          // duplicate is still removed.
                          if(!toClientField.getIsHidden() && !toClientField.getIsReadOnly()){
                            FcLayoutField existingFromClientDataField = fromClientData.get(toClientField.getFieldId());
                            if(existingFromClientDataField != null){
                                // fillCustomValue receives the custom LDAP name and the value
                                // taken from the FcAdditionalCustomAttribute component, so the
                                // cast assumes every custom field here uses that component.
                                existingFromClientDataField.fillCustomValue(userChangedField.getCustomFieldLdapName(), ((FcAdditionalCustomAttribute)(userChangedField.getIComponent())).getLdapValue());
                            }
                          }
                            FcLayoutField rem = fromClientData.remove(userChangedField.getFieldId());
                            available = true;
                        }
                        if(!available){
                            FcLayoutField userDataField = userData.getCustomField(userChangedField);
                            // userData keeps this attribute under another id, so the posted field
                            // with that other id is removed and the newly posted one stays.
                            if(userDataField != null && !userChangedField.getFieldId().equals(userDataField.getFieldId()) ){
                                FcLayoutField field = fromClientData.remove(userDataField.getFieldId());
                            }
                            // Collects every posted field for the same custom attribute; the
                            // list's first entry is the one kept.
                            ArrayList<FcLayoutField> customFields = fromClientData.getCustomFields(userChangedField);
                            // Keeps the first field of the same name and removes the duplicates after it.
                            for(int i=1; i < customFields.size(); i++){
                                FcLayoutField field = fromClientData.remove(customFields.get(i).getFieldId());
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
            // Works only when field 2516 exists in both containers. Both components are cast to
            // FcConfigMemberOfWithPG.
            if(userData.get(2516L) != null && adData.get(2516L) != null)
            {
                // The to-be-removed list is taken from the user-data component and added to in
                // place, so the result is visible through userData without anything being
                // returned.
                ArrayList<FcOption> removeGroupOptionList = ((FcConfigMemberOfWithPG)userData.get(2516L).getIComponent()).getToBeRemovedGroupsOptionList();
                
                FcConfigMemberOfWithPG adMemberOf = (FcConfigMemberOfWithPG)adData.get(2516L).getIComponent();
                ArrayList<FcOption> adValues = adMemberOf.getFcOptionList();
                
                FcConfigMemberOfWithPG userMemberOf = (FcConfigMemberOfWithPG)userData.get(2516L).getIComponent();
                ArrayList<FcOption> userValues = userMemberOf.getFcOptionList();
                
                // Every AD group that the user's list no longer contains, tested with the
                // component's own contains, is queued for removal. Example: AD groups A, B and C
                // with user groups A and C add B.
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
     * Returns the LDAP names of attributes whose scalar value (Integer, Long, String or Boolean)
     * prints as an empty string and that are not already in ldapNamesArray. Lists and other
     * objects are skipped. For example, givenName "" and sn "Doe" with ldapNamesArray [mail] give
     * [givenName]. The result may repeat a name that several fields share.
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
                    // Only these four types are converted. Any other value, including null, fails
                    // every instanceof test and is skipped.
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
        
        // Filtering happens after the try, so names gathered before a failure are still filtered
        // and returned.
        for(String searchKey : AttributesList){
            if(!ldapNamesArray.contains(searchKey)){
                ldapNamesArray1.add(searchKey);
            }
        }
        
        return ldapNamesArray1;
    }
    
    /**
     * Applies each field of the source container onto the to-client field with the same id; source
     * fields without a to-client counterpart are ignored. getADValues calls it with the freshly
     * read tab container as the source.
     */
    public static void updateToClientData(FcFormDataContainer adData, FcFormDataContainer toClientData){
        Enumeration<FcLayoutField> e = adData.elements();
        while(e.hasMoreElements()){
            FcLayoutField adField = e.nextElement();
            FcLayoutField toClientField = toClientData.get(adField.getFieldId());
            if(toClientField != null){
                toClientField.applyTemplate(adField);
            }
        }
    }
    
    /**
     * Copies user-data values onto the to-client fields that are visible, editable and authorized,
     * so user values are laid over fields only where the user could have edited them. When the AD
     * data level of the two fields differs, updateDataLevelChange is called so the to-client field
     * can adjust to the level it now carries.
     */
    public static void applyTemplate(FcFormDataContainer newToClientData, FcFormDataContainer userData ){
        Enumeration<FcLayoutField> e = newToClientData.elements();
        while(e.hasMoreElements()){
            FcLayoutField toClientField = e.nextElement();
            FcLayoutField userDataField = userData.get(toClientField.getFieldId());
            if(userDataField != null && !toClientField.getIsHidden() && !toClientField.getIsReadOnly() && toClientField.getIsAuthorized()){
                toClientField.applyTemplate(userDataField);
                if(toClientField.getADDataLevel() != userDataField.getADDataLevel()){
                    toClientField.updateDataLevelChange();
                }
            }
        }
    }
    
    /**
     * Returns the ids of fields using components 9, 24 or 25, which applyNamingFormatForFields
     * casts to FcNamingFormat. Sorting in ascending order fixes the order in which formats are
     * applied later, so a format can use a value produced by a field with a lower id in the same
     * pass.
     */
    public static ArrayList<Long> getNamingFormatFields(FcFormDataContainer templateData){
        ArrayList<Long> fcNamingFormatFields = new ArrayList<Long>();
        Enumeration<FcLayoutField> e = templateData.elements();
        while(e.hasMoreElements()){
            FcLayoutField fcLayoutField = e.nextElement();
            if(fcLayoutField.getComponentId().intValue() == 9 || fcLayoutField.getComponentId().intValue() == 24 ||
                                                        fcLayoutField.getComponentId().intValue() == 25){
                fcNamingFormatFields.add(fcLayoutField.getFieldId());
            }
        }
        Collections.sort(fcNamingFormatFields);
        return fcNamingFormatFields;
    }
    
    /**
     * Runs applyNamingFormatForFields on just the custom fields among the naming format fields, so
     * their formatted values are already in ldapVsValueProps when the full pass runs. Ids missing
     * from fromClientData are skipped, and nothing runs when none of the fields is custom.
     */
    public static void applyNamingFormatForCustomAttributes(Properties ldapVsValueProps, ArrayList<Long> namingFormatFields, FcFormDataContainer fromClientData, FcFormDataContainer userData){
        ArrayList<Long> customAttribNamingFormatFields = new ArrayList<Long>();
        for(Long namingFormatField : namingFormatFields){
            FcLayoutField fcLayoutField = fromClientData.get(namingFormatField);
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
     * Runs two passes: custom fields first, then every naming format field including those custom
     * ones again. The JSON from the second pass is returned.
     */
    public static String applyNamingFormat(Properties ldapVsValueProps, ArrayList<Long> namingFormatFields, FcFormDataContainer fromClientData, FcFormDataContainer userData){
        // To apply the naming format for customfields.
        applyNamingFormatForCustomAttributes(ldapVsValueProps, namingFormatFields, fromClientData,userData);
        return applyNamingFormatForFields(ldapVsValueProps, namingFormatFields, fromClientData, userData);
    }
    

    /**
     * Regenerates each naming format field's value from ldapVsValueProps, writes it into the
     * field's attributes and back into ldapVsValueProps, and returns a JSON object of field id to
     * formatted value. Because results feed ldapVsValueProps as they are produced, list order
     * matters: a later field's format can use an earlier field's result.
     */
    public static String applyNamingFormatForFields(Properties ldapVsValueProps,ArrayList<Long> namingFormatFields,FcFormDataContainer fromClientData,FcFormDataContainer userData){
        Map m=new Hashtable();
        for (Long namingFormatField : namingFormatFields) {

          FcLayoutField fcLayoutField = fromClientData.get(namingFormatField);
          // Ids the client did not post are skipped and left out of the returned JSON.
          if(fcLayoutField == null)  continue;
          Long fieldId = fcLayoutField.getFieldId();
          FcNamingFormat fcNamingFormat = (FcNamingFormat) fcLayoutField.getIComponent();
          // The first attribute's LDAP name is the name the formatted value is computed for, so
          // the field must have at least one attribute.
          String attributeLdapName = fcLayoutField.getFcAttributeList().get(0).getAttribLdapName();
          // A value is kept, not regenerated, when the field is in userData and is visible,
          // editable and authorized (meaning the user set it), or when the format id is -1 or -4.
          // Every other case is reformatted, including a userData field that is hidden.
          if(!(userData.containsKey(fieldId) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly() && fcLayoutField.getIsAuthorized()) && fcNamingFormat.getFormatId().intValue() != -1   && fcNamingFormat.getFormatId().intValue() != -4 ){
            /* If storeValue is selected then this field will be available in userData.In this case formattedValue should not be regenerated */
            String formattedValue = FcExecuteNamingFormat.getFormattedValue(ldapVsValueProps, fcNamingFormat , attributeLdapName);
            // setFormattedValue followed by setAttributesToAD pushes the new value into the
            // field's attributes, which the next lines read back.
            fcNamingFormat.setFormattedValue(formattedValue);
            fcNamingFormat.setAttributesToAD(fcLayoutField,true);

            String formattedAttribValue = "";
            // When the component reports an empty value, the first attribute is recorded as ""
            // rather than whatever the attribute holds.
            if (!fcNamingFormat.hasEmptyValue())  formattedAttribValue = (String) fcLayoutField.getFcAttributeList().get(0).getAttribValue();
            ldapVsValueProps.setProperty(fcLayoutField.getFcAttributeList().get(0).getAttribLdapName(), formattedAttribValue );
            // A second attribute, when present, receives the raw formatted value rather than an
            // attribute value.
            if( fcLayoutField.getFcAttributeList().size() > 1 ){
              ldapVsValueProps.setProperty( fcLayoutField.getFcAttributeList().get(1).getAttribLdapName(),formattedValue );
            }

            // sAMAccountName is also recorded as logonName, so later formats may use either key.
            if(fcLayoutField.getFcAttributeList().get(0).getAttribLdapName().equalsIgnoreCase("sAMAccountName")){
                ldapVsValueProps.setProperty("logonName", formattedAttribValue);
            }

          }
          // Skipped fields still appear in the result with their current formatted value.
          m.put(fcLayoutField.getFieldId(), fcNamingFormat.getFormattedValue());
        }
        // The Hashtable keys are Long field ids, so the JSON keys are their decimal strings.
        JSONObject jsonObject = new JSONObject(m);
        logg.log(Level.INFO,"After applying Naming Format Json string: "+jsonObject.toString());
        return jsonObject.toString();
      }

    /**
     * Reformats naming format fields whose inputs may have changed and returns each attribute that
     * received a new value, as a Hashtable with keys "attr" (the FcAttributes) and "value". Fields
     * in userData, with format id -1, or not available in the template are skipped, as are results
     * that are empty or equal, ignoring case, to the old formatted value.
     */
    public static ArrayList<Hashtable> applyNamingFormatAndUpdateFcAttributes(Properties ldapVsValueProps,
            ArrayList<Long> namingFormatFields, FcFormDataContainer fromClientData,
            FcFormDataContainer userData) {
        ArrayList<Hashtable> updatedFcAttributes = new ArrayList<Hashtable>();
        for (Long namingFormatField : namingFormatFields) {

            // Every id in namingFormatFields must be present in fromClientData; there is no skip
            // for missing ids here.
            FcLayoutField fcLayoutField = fromClientData.get(namingFormatField);
            Long fieldId = fcLayoutField.getFieldId();
            FcNamingFormat fcNamingFormat = (FcNamingFormat) fcLayoutField.getIComponent();
            String oldFormattedValue = fcNamingFormat.getFormattedValue();
            String attributeLdapName = fcLayoutField.getFcAttributeList().get(0).getAttribLdapName();
            if(!userData.containsKey(fieldId) && fcNamingFormat.getFormatId().intValue() != -1   && fcLayoutField.getIsAvailableInTemplate() ){
                /* If storeValue is selected then this field will be available in userData.In this case formattedValue should not be regenerated */
                String formattedValue = FcExecuteNamingFormat.getFormattedValue(ldapVsValueProps, fcNamingFormat , attributeLdapName);
                if(!formattedValue.isEmpty()  && !oldFormattedValue.equalsIgnoreCase(formattedValue)){
                    String existingFormatValue = fcNamingFormat.getFormattedValue();
                    // The new value is set only long enough for setAttributesToAD to copy it into
                    // the attributes. Afterwards the attributes carry the new value while the
                    // component keeps its previous formatted value.
                    fcNamingFormat.setFormattedValue(formattedValue);
                    fcNamingFormat.setAttributesToAD(fcLayoutField,false);
                    fcNamingFormat.setFormattedValue(existingFormatValue);
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                    for(FcAttributes fcAttribute : fcAttributeList){
                        // Each attribute value is written into ldapVsValueProps as a string, so
                        // later fields in the list are formatted against it.
                        ldapVsValueProps.setProperty(fcAttribute.getAttribLdapName(), fcAttribute.getAttribValue().toString());
                        // An attribute named upn is written to ldapVsValueProps but left out of
                        // the returned list.
                        if(!fcAttribute.getAttribLdapName().equalsIgnoreCase("upn")){
                            Hashtable hash = new Hashtable();
                            hash.put("attr",fcAttribute);
                            hash.put("value",fcAttribute.getAttribValue());
                            updatedFcAttributes.add(hash);
                        }                                                    
                    }
                }
            }
        }
        return updatedFcAttributes;
    }

    /**
     * Returns the ids of to-client fields whose LDAP names appear in any naming format field's
     * format, each id once and in discovery order. A simple format contributes its single format
     * value. An ADVANCED format contributes every format for its id plus the LDAP attributes the
     * formatter reports as involved.
     */
    public static ArrayList<Long> getFormatParticipatingFields(Long templateCategoryId,FcFormDataContainer toClientData,ArrayList<Long> namingFormatFields){      
       IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
       // Attributes are refreshed on the whole container before any name is matched against it.
       iMgmtHandler.updateFieldsAttributes(toClientData);
       ArrayList<Long> formatParticipatingFields = new ArrayList();
       for (Long namingFormatField : namingFormatFields) {
          FcLayoutField fcLayoutField = toClientData.get(namingFormatField);
          FcNamingFormat fcNamingFormat = (FcNamingFormat) fcLayoutField.getIComponent();
          Long formatId = fcNamingFormat.getFormatId();
          String formatType = AdvancedFormatUtil.getFormatType(formatId);
          ArrayList<String> formatList = new ArrayList<String>();
          if(formatType.equalsIgnoreCase("ADVANCED")){
              formatList = FormatUtil.getAllFormatsForId(formatId);
          }else{
              formatList.add(fcNamingFormat.getFormatValue());
          }
          for (String format :formatList) {
            logg.log(Level.INFO, "Format Value "+ format +" for finding the Participating naming format fields");
            int prevIndex=0;
            // Tokens are delimited by %, and the text between a % and the next % is an LDAP name.
            // Example "%givenName%.%sn%": the first token spans positions 0 to 10 and yields
            // givenName; scanning resumes at 11, the next % at 12 yields sn, and after that no %
            // remains.
            int index = format.indexOf("%");
            int length = format.length();
            StringBuffer value = new StringBuffer();
            // Each %ldapName% token in the format names a participating field
            while (index != -1) {
              int nextIndex = format.indexOf("%",index+1);
              String prevStr = format.substring(prevIndex, index);
              // Literal text between tokens is stripped of quotes, and a [L] or [U] marker is not
              // kept.
              prevStr = prevStr.replaceAll("\"", "");
              if(!( prevStr.equals("[L]") || prevStr.equals("[U]") )){
                value.append(prevStr);
              }
              // A % without a closing % ends the scan for this format.
              if (nextIndex != -1) {
                String ldapName= format.substring(index+1, nextIndex);
                // Unknown names return null and are skipped; a field id matched by several tokens
                // is added only once.
                Long matchingFieldId = FcFormatClientUtil.getMathcingField(ldapName, toClientData);
                if (matchingFieldId != null && !formatParticipatingFields.contains(matchingFieldId)) {
                    formatParticipatingFields.add(matchingFieldId);
                    logg.log(Level.INFO, "Matching Field Id "+ matchingFieldId);
                }
                logg.log(Level.INFO, "Participated ldap name "+ ldapName);
                prevIndex = nextIndex+1;
                index = format.indexOf("%", nextIndex+1);
              }else{
                prevIndex = index;
                index = nextIndex;
              }
            }
          }
          // An ADVANCED format also adds every attribute that getInvolvedLDAPAttributes reports
          // for the format id, matched against the container the same way.
          if(formatType.equalsIgnoreCase("ADVANCED")){
            ArrayList<String> involvedLDAPValues = FcExecuteNamingFormat.getInvolvedLDAPAttributes(formatId);
            for (String ldapName : involvedLDAPValues) {
                Long matchingFieldId = FcFormatClientUtil.getMathcingField(ldapName, toClientData);
                if(matchingFieldId != null && !formatParticipatingFields.contains(matchingFieldId)){
                    formatParticipatingFields.add(matchingFieldId);
                }
            }
          }
      }
      return formatParticipatingFields;
    }

    /**
     * Looks up the data provider values for the login and domain, then delegates to the full
     * overload.
     */
    public static void setDomainSpecificFieldValues(FcFormDataContainer fcFormDataContainer, String domainName,AdventNetResourceBundle rb, Long loginId, Long templateCategoryId) {
        setDomainSpecificFieldValues(FcLayoutUtil.getDPValues(loginId, domainName,rb), fcFormDataContainer, domainName, rb, loginId, templateCategoryId);
    }

    /**
     * Gives every domain-specific field its default value from its own data provider. dpValues is
     * filled when it is null or empty and always receives a templateCategoryId entry, so a table
     * passed in is changed for the caller too.
     */
    public static void setDomainSpecificFieldValues(Hashtable dpValues, FcFormDataContainer fcFormDataContainer, String domainName,AdventNetResourceBundle rb, Long loginId,Long templateCategoryId) {
        try {
            // When a null table is passed, a fresh one is fetched and used only inside this call.
            if (dpValues == null){
                dpValues = FcLayoutUtil.getDPValues(loginId, domainName,rb);
            }
            // An empty table passed in is filled in place, so the caller can reuse the fetched
            // values.
            if (dpValues != null && dpValues.isEmpty()){
                dpValues.putAll(FcLayoutUtil.getDPValues(loginId, domainName,rb));
            }
            dpValues.put("templateCategoryId", templateCategoryId);
            
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcField = e.nextElement();
                if(fcField.getIsDomainSpecificField()){
                    String providerClassName = fcField.getDomainSpecificDataProviderClassName();
                    // A provider is loaded by class name and built through its public no-argument
                    // constructor for every field, so two fields with the same provider class get
                    // separate instances. One try wraps the loop, so a provider that fails to load
                    // stops the defaults for all remaining fields.
                    Class domainSpecificDataProviderClass = Class.forName(providerClassName);
                    IDataProvider iDataProvider = (IDataProvider)domainSpecificDataProviderClass.newInstance();
                    Long componentId = fcField.getComponentId();
                    /*Resource policy and delivery restriction fields get no default value here*/
                    if(!FcDeliveryRestriction.isRoomOrEquipMailboxResourcePolicyField(fcField.getFieldId()) 
                      && (!FcDeliveryRestriction.isUserExchangeDeliveryRestrictionsFields(fcField.getFieldId())) ){
                        iDataProvider.setDefaultValue(dpValues, fcField.getIComponent(), componentId.intValue(), domainName,rb,loginId);
                    }
                }
            }
        } catch (Exception e) {
            logg.log(Level.INFO, "Error occurred while setting Domain Specific Values");
            e.printStackTrace();
        }
    }

    /**
     * Registers a new custom field for the category. It allocates the next field id, adds all
     * product, mapping, layout and rule rows to one DataObject, persists them with a single add,
     * and then reloads the cached default layouts and rule configurations and rebuilds the
     * handler's field-to-attribute data. Callers must handle the exceptions it throws.
     */
    public static void addCustomField(Long templateCategoryId,Integer attributeId,Long customAttribId,String displayName,String greyText,Long componentId,ArrayList<Long> supportedComponents, String dataType) throws Exception{
        Long maxCustomFieldId = FcLayoutViewHandler.getMaxCustomFieldId();
        // With no custom field yet, the maximum is taken as minCustomFieldId - 1, so the first
        // field gets exactly minCustomFieldId. Otherwise the new id is the current maximum + 1;
        // for example, 100500 gives 100501.
        if(maxCustomFieldId==null){
            maxCustomFieldId = FcExecuteActionConstants.minCustomFieldId-1L;
        }
        Long newCustomFieldId = maxCustomFieldId+1L;
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Long fieldGroupId = FcLayoutUtil.getLHScustomFieldGroupId(templateCategoryId);

        FcLayoutUpdateHandler.saveCustomFieldInProductData(newCustomFieldId,componentId,displayName,fieldGroupId,dataType,dataObj);
        FcLayoutUpdateHandler.addCustomToAttributeMapping(templateCategoryId,attributeId,customAttribId,newCustomFieldId,dataObj);
        FcLayoutUpdateHandler.mapFieldToAttribute(newCustomFieldId,attributeId,dataObj);
        FcLayoutUpdateHandler.mapFieldToTemplateCategoryId(newCustomFieldId,templateCategoryId,dataObj);
        FcLayoutUpdateHandler.mapFieldToComponents(newCustomFieldId,supportedComponents, dataObj);
        FcLayoutUpdateHandler.mapFieldToDialogMenus(newCustomFieldId,supportedComponents,dataObj);
        FcLayoutUpdateHandler.addCustomFieldInDefaultLayout(templateCategoryId,newCustomFieldId,componentId,displayName,greyText,dataType,dataObj);
        FcLayoutUpdateHandler.addCustomFieldToModificationRules(templateCategoryId,newCustomFieldId,dataObj,dataType);
        
        // Everything is written in one add call, and the reloads below run only after it returns,
        // so the caches are built from rows that already include the new field.
        CommonUtil.getPersistence().add(dataObj);

        FcDefaultLayout.getInstance().reLoad(templateCategoryId);
        MgmtRuleConfigurations.getInstance().reLoad();
        
        // The handler holds its own field-to-attribute data, which is rebuilt here because the
        // persisted mapping changed.
        IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
        iMgmtHandler.initDataObjForFieldsToAttributes();
    }

    /**
     * Renames a custom field found through its custom attribute id, in both product and configured
     * data, then reloads the default layout cache for the category and the rule configurations.
     */
    public static void updateCustomFieldName(Long templateCategoryId,Long customAttributeId,String displayName) throws Exception {
        HashMap map = FcLayoutViewHandler.getDetailsInCustomToAttribMapping(templateCategoryId,customAttributeId,null,null);
        // The returned map's FIELD_ID entry is the field to rename.
        Long fieldId = (Long)map.get("FIELD_ID");

        FcLayoutUpdateHandler.updateFieldNameInProductData(fieldId,displayName);
        FcLayoutUpdateHandler.updateFieldNameInConfiguredData(fieldId,displayName);

        FcDefaultLayout.getInstance().reLoad(templateCategoryId);
        MgmtRuleConfigurations.getInstance().reLoad();
    }

    /**
     * Removes a custom field from product data, from every layout and from every rule, in that
     * order. It then reloads the caches and rebuilds the handler's field-to-attribute data.
     */
    public static void deleteCustomField(Long templateCategoryId, Long fieldId) throws Exception {
        FcLayoutUpdateHandler.deleteCustomFieldInProductData(fieldId);
        FcLayoutUpdateHandler.deleteCustomFieldInAllLayout(fieldId);
        FcLayoutUpdateHandler.deleteCustomFieldInRulesDetails(fieldId);

        FcDefaultLayout.getInstance().reLoad(templateCategoryId);
        MgmtRuleConfigurations.getInstance().reLoad();
        IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
        iMgmtHandler.initDataObjForFieldsToAttributes();
    }

    /**
     * Builds the category's management handler from MGMT_HANDLER_CLASS_NAME. Bulk modification
     * categories call a static getInstance(Long) with the category id; other categories call a
     * static getInstance with no arguments. Any failure is printed and null is returned.
     */
    public static IMgmtHandler getMgmtHandlerInstance(Long templateCategoryId) {    
        IMgmtHandler iMgmtHandler = null;
        try{
            Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
            String className = (String) prop.get("MGMT_HANDLER_CLASS_NAME");
            // The Boolean is unboxed here, so a category without IS_BULK_MODIFICATION fails with
            // an exception that ends in the catch and yields null.
            boolean isBulkModification = (Boolean) prop.get("IS_BULK_MODIFICATION");
            Class mgmtHandlerClass = Class.forName(className);
            if( isBulkModification ){
                Class[] cArg = new Class[1];
                cArg[0] = Long.class;
                Method fn = mgmtHandlerClass.getMethod("getInstance",cArg);
                // invoke receives null as its target, which only works for a static method.
                iMgmtHandler = (IMgmtHandler)fn.invoke(null,templateCategoryId);
            }else{                
                Method fn = mgmtHandlerClass.getMethod("getInstance");
                iMgmtHandler = (IMgmtHandler)fn.invoke(null);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return iMgmtHandler;
    }

    /**
     * Returns the data provider for the normal form or, in workflow mode, for the workflow form,
     * built through its public no-argument constructor. Returns null when the class cannot be
     * loaded or built.
     */
    public static LayoutDataProvider getLayoutDataProviderInstance(boolean isWorkflow) {  
        LayoutDataProvider layoutDataProvider = null;
        try{
            String className = "com.adventnet.sym.adsm.common.webclient.layout.FcADMgmtDataProvider";
            if(isWorkflow){
               className = "com.adventnet.sym.adsm.common.webclient.workflow.FcWorkflowDataProvider";
            }
            Class handlerClass = Class.forName(className);
            layoutDataProvider = (LayoutDataProvider)handlerClass.newInstance();
        }catch(Exception e){
            e.printStackTrace();
        }
        return layoutDataProvider;
    }

    /**
     * Overload without a request, so no copy-object or append-group flag is read.
     */
    public static void getADValues(FcLayoutTab fcRhsLayoutTab, Long loginId,FcExecuteFormBean fcExecuteFormBean ){
        getADValues(fcRhsLayoutTab, loginId, fcExecuteFormBean,null);
    }

    /**
     * Reads the directory values for one tab into a fresh container, lays the user's values over
     * them, and pushes the result into the bean's to-client data. Only the given tab's fields are
     * read and updated; fields of other tabs in to-client data keep their earlier values.
     */
    public static void getADValues(FcLayoutTab fcRhsLayoutTab, Long loginId,FcExecuteFormBean fcExecuteFormBean ,HttpServletRequest request) {	
        FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
        fcFormDataContainer.init(fcRhsLayoutTab);

        // The listener carries the object being edited, and it receives the caller's auth object
        // before it reads any AD values.
        IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
        iMgmtListener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
        // The listener receives both the fresh tab container and the bean's AD data container for
        // this read.
        iMgmtListener.getADValues(
            fcExecuteFormBean.getTemplateCategoryId(), fcFormDataContainer,
            fcExecuteFormBean.getADData(), loginId);
        
        boolean restrictFieldsForEdit = true;
        /*
         * Fields stay editable on the first sub tab of user and group modification.
         */
        if( (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 
           || fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 )
           && iMgmtListener.getSelectedSubTab() == 0){
            restrictFieldsForEdit = false;
        }

        // Fields are restricted from editing everywhere except the first sub tab of group and user
        // modification.
        if(restrictFieldsForEdit){
            iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
        }
        
        // User values are laid over the directory values only after the editing restriction has
        // been applied.
        FcExecuteFormFlow.applyTemplate(fcFormDataContainer, fcExecuteFormBean.getUserData());

        // For bulk modification with a template, multi-valued components present in both user data
        // and AD data have the two values merged by mergeADValues on the tab field.
        if (fcExecuteFormBean.getIsBulkModifyUsingTemplate()) {
            Enumeration<FcLayoutField> e1 = fcFormDataContainer.elements();
            FcFormDataContainer userDataContainer = fcExecuteFormBean.getUserData();
            FcFormDataContainer adData = fcExecuteFormBean.getADData();
            while (e1.hasMoreElements()) {
                FcLayoutField fcLayoutField = e1.nextElement();
                // All three conditions must hold; a multi-valued field missing from either
                // container keeps what applyTemplate left.
                if (userDataContainer.get(fcLayoutField.getFieldId()) != null && adData.get(fcLayoutField.getFieldId()) != null && multiValueComponentsList.contains(fcLayoutField.getComponentId())) {
                    fcLayoutField.getIComponent().mergeADValues(
                        adData.get(fcLayoutField.getFieldId()),
                        userDataContainer.get(fcLayoutField.getFieldId()), null);
                }
            }
        }else {
            boolean isCopyObjectApplied = false, isAppendGroup = false;
            // The two request flags are read only when a request is present, and a missing
            // parameter counts as false.
            if (request != null && request.getParameter("isCopyObjectApplied") != null) {
                isCopyObjectApplied = Boolean.parseBoolean(request.getParameter("isCopyObjectApplied"));
            }
            if (request != null && request.getParameter("isAppendGroup") != null) {
                isAppendGroup = Boolean.parseBoolean(request.getParameter("isAppendGroup"));
            }
            // When an object was copied and groups are to be appended, component 62 fields merge
            // the bean's AD values into what the template applied.
            if (isCopyObjectApplied && isAppendGroup) {
                FcFormDataContainer adData = fcExecuteFormBean.getADData();
                Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
                while (e.hasMoreElements()) {
                    FcLayoutField fcLayoutField = e.nextElement();
                    if (fcLayoutField.getComponentId().intValue() == 62) {
                        fcLayoutField.getIComponent().mergeADValues(adData.get(fcLayoutField.getFieldId()));
                    }
                }
            }
            fcExecuteFormBean.getADData();
        }
        fcExecuteFormBean.getToClientData();
        // Only the tab's fields reach to-client data; all other to-client fields are untouched.
        FcExecuteFormFlow.updateToClientData(fcFormDataContainer, fcExecuteFormBean.getToClientData());
        
        return;
    }

    /**
     * The column holding the action id depends on the category: MODIFY_ID for modify categories,
     * ACTION_ID otherwise.
     */
    public static Long getActionIdForAdditionalCustomField(Long templateCategoryId){
        String columnName = "";
        boolean isModifyObjectCategory = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
        if(isModifyObjectCategory){
            columnName = "MODIFY_ID" ;
        }else{
            columnName = "ACTION_ID";
        }

        Long actionId = FcLayoutViewHandler.getActionIdForAdditionalCustomField(templateCategoryId,columnName);
        return actionId;
    }

    /**
     * Appends the LDAP names of the bean's rule condition and rule result fields to the caller's
     * list; duplicates are not removed.
     */
    public static void addRuleFieldsLdapNames(FcExecuteFormBean fcExecuteFormBean,ArrayList ldapNamesArray) {
        ArrayList ruleConditionFieldsArray = FcLayoutViewHandler.getLDAPNames(fcExecuteFormBean.getMgmtRuleConditionFields());
        ArrayList ruleResultFieldsArray = FcLayoutViewHandler.getLDAPNames(fcExecuteFormBean.getMgmtRuleResultFields());

        ldapNamesArray.addAll(ruleConditionFieldsArray);
        ldapNamesArray.addAll(ruleResultFieldsArray);

        return ;
    }

    /**
     * Appends the LDAP names used by the container's naming format fields.
     */
    public static void addNamingFormatFieldsLdapNames(FcFormDataContainer fcFormDataContainer,ArrayList ldapNamesArray) {
        ArrayList namingFormatFieldsLdapNamesArray = FcFormatClientUtil.getNamingFormatLdapNames(fcFormDataContainer);
        ldapNamesArray.addAll(namingFormatFieldsLdapNamesArray);
        return ;
    }

    /**
     * Appends the LDAP names of the container's mandatory fields.
     */
    public static void addTemplateMandatoryLdapNames(FcFormDataContainer fcFormDataContainer,ArrayList ldapNameList) 
    {	
        ArrayList<Long> mandatoryFieldIds = FcLayoutViewHandler.getMandatoryFieldIds(fcFormDataContainer);
        ArrayList mandatoryFieldLdapNames = FcLayoutViewHandler.getLDAPNames(mandatoryFieldIds);
        ldapNameList.addAll(mandatoryFieldLdapNames);			
    }

    /**
     * Appends the LDAP names of every field on the first displayed tab; getLDAPNames refreshes
     * their attributes through the category handler before reading them.
     */
    public static void addFirstDisplyTabLdapNames(FcLayout fcLayout,ArrayList ldapNamesArray,
            boolean isExecuteFormPage,Long templateCategoryId) {
        // getting the ldap attributes corresponding to the first tab
        Long displayTabId = getFirstDisplayTabId(fcLayout,isExecuteFormPage);
        FcLayoutTab fcRhsLayoutTab = fcLayout.getTabObject(displayTabId);
        FcFormDataContainer tabFieldsDataContainer = new FcFormDataContainer();
        tabFieldsDataContainer.init(fcRhsLayoutTab);
        ldapNamesArray.addAll(getLDAPNames(templateCategoryId, tabFieldsDataContainer));
    }

    /**
     * Picks the tab shown first. On other pages this is the first tab even when hidden; on the
     * execute page it is the first tab that is not hidden, or 1L when there is none.
     */
    public static Long getFirstDisplayTabId(FcLayout fcLayout,boolean isExecuteFormPage) {
        if(!isExecuteFormPage) {
            return fcLayout.getFcLayoutTabList().get(0).getTabId();
        }

        for(FcLayoutTab fcLayoutTab : fcLayout.getFcLayoutTabList()) {
            if(!fcLayoutTab.getIsHidden()) {
                return fcLayoutTab.getTabId();
            }
        }
        return 1L;	
    }

    private static void checkIfPhotoDirectoryExists() {
        try {
            // Photos are cached under server.home, with backslash separators and one subdirectory
            // per photo attribute.
            String ADPhotosDir = System.getProperty("server.home") + "\\webapps\\adsm\\temp\\userPhotos\\layoutCachedPhotos\\ADPhotos\\" ;
            ArrayList<String> photoAttribs = new ArrayList<String>();
            photoAttribs.add("thumbnailPhoto");
            photoAttribs.add("thumbnailLogo");
            photoAttribs.add("photo");
            photoAttribs.add("jpegPhoto");
            photoAttribs.add("exchangePhoto");
            for(String s : photoAttribs){
                File photoDirectory = new File(ADPhotosDir + s);
                // mkdirs also creates missing parent directories; directories that exist are left
                // as they are.
                if (!photoDirectory.exists()) {
                    photoDirectory.mkdirs();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }			
    }

    /**
     * Reads without a tab container, so no member-of scope is looked up and memberOfScope comes
     * back as 0.
     */
    public static Properties getObjectProperties(String guid, String domainName, Long loginId, ArrayList ldapNamesArray) throws Exception {
        return getObjectProperties(guid, domainName, loginId, ldapNamesArray, null);
    }

    /**
     * Reads with an empty O365 object id, so one is looked up when O365 attributes are requested.
     */
    public static Properties getObjectProperties(String guid, String domainName, Long loginId, ArrayList ldapNamesArray, FcFormDataContainer fcLayoutTabFields ) throws Exception {
        return getObjectProperties(guid, domainName, loginId, ldapNamesArray, fcLayoutTabFields, "");
    } 

    /**
     * Reads an object's values for the requested LDAP names and returns them as Properties, mostly
     * name to ArrayList of values, plus o365ObjectID and memberOfScope. An AD domain reads by a
     * GUID bind string; any other domain reads the O365 group by the guid as given. ldapNamesArray
     * is changed in place: terminal service and O365 names are removed and photo names may be
     * added. A guid that is null or at most one character long yields empty Properties.
     */
    public static Properties getObjectProperties(String guid, String domainName, Long loginId, ArrayList ldapNamesArray, FcFormDataContainer fcLayoutTabFields, String objectID ) throws Exception 
    {
        mgmtLog.log(Level.INFO,"Getting Object Properties for Guid: "+ guid);
        String guidStr = "";
        String bindString = "";
        ArrayList<Properties> domainList = null;
        boolean hasTerminalAttributes = false;
        boolean hasO365Attributes = false;
        boolean hasO365MandatoryAttributes = false;
        String o365TenantID = "";
        Properties valuesProp = new Properties();
        boolean isADDomain = FcLayoutUtil.getIsADDomain(domainName);
        if (guid != null && guid.length() > 1) {

            int dataLevel = 0;					
            if ( isADDomain ){
                // The GUID is taken from between its braces, so it must contain both; "{1a2b}"
                // becomes "<GUID=1a2b>". A missing brace throws out of this method.
                guidStr = guid.substring(guid.indexOf("{")+1, guid.indexOf("}"));
                bindString = "<GUID="+guidStr+">";	

                hasTerminalAttributes = false;
                ArrayList<String> TsAttributesList = new ArrayList<String>(Arrays.asList(tsAttributes));
                // Terminal service names are removed from the LDAP request and instead flag a
                // separate terminal service read further down.
                for(String searchKey : TsAttributesList) {
                    if(ldapNamesArray.contains(searchKey)) {
                        hasTerminalAttributes = true;
                        ldapNamesArray.remove(searchKey);
                    }
                }

                // component ids whose AD data level decides the scope of the memberOf lookup
                Long[] dataLevelComponentsArr = {8L, 42L, 62L, 72L};

                // The AD data level of the first field using one of the listed components decides
                // the member-of scope. With no tab container, or no such field, the level stays 0.
                if(fcLayoutTabFields != null) {
                    for(Enumeration e = fcLayoutTabFields.elements(); e.hasMoreElements();) {
                        FcLayoutField fcLayoutField = (FcLayoutField) e.nextElement();
                        // longValue is boxed back to a Long here, so it matches the Long entries
                        // of the array.
                        if(Arrays.asList(dataLevelComponentsArr).contains(fcLayoutField.getComponentId().longValue())) {
                            dataLevel = fcLayoutField.getADDataLevel();
                            break;
                        }
                    }
                    // Trusted domains are fetched only when memberOf is requested and a nonzero
                    // level was found; otherwise domainList stays null for the reads below.
                    if (ldapNamesArray.contains("memberOf") && dataLevel != 0) {
                        domainList = DomainUtil.getTrustedDomainList(domainName, loginId, dataLevel);
                    }
                }

                // userPhoto stands for every photo attribute UserPhotoMgmtUtil lists, so those
                // names are added to the request and the photo cache directories are created when
                // missing.
                if(ldapNamesArray.contains("userPhoto")){
                    ldapNamesArray.addAll(Arrays.asList(UserPhotoMgmtUtil.photoAttribLdapNames));
                    checkIfPhotoDirectoryExists();
                }
            }
            else{
                guidStr = guid;
            }

            // O365 names are moved out of the LDAP list into o365LdapNamesArray, each name at most
            // once.
            ArrayList<String> O365AttributesList = new ArrayList<String>(Arrays.asList(O365TemplateAttributes));
            // Copied before the O365 names are removed, so the non-AD read below asks for the full
            // list, O365 names included.
            ArrayList<String> distributionGroupsLdapArray = new ArrayList<String>(ldapNamesArray);
            ArrayList o365LdapNamesArray = new ArrayList();
            for(String searchKey : O365AttributesList) {
                if(ldapNamesArray.contains(searchKey)) {
                    if (searchKey.equals("o365ObjectID")) {
                        hasO365MandatoryAttributes = true;
                    }
                    else {
                        hasO365Attributes = true;
                    }

                    ldapNamesArray.remove(searchKey);
                    if (!o365LdapNamesArray.contains(searchKey)) {
                        o365LdapNamesArray.add(searchKey);
                    }                    
                }
            }
            // O365 configuration for the domain and login. Without it, or without any O365 name in
            // the request, no object id lookup happens.
            Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName,loginId);
            if(o365ConfigProp != null && (hasO365Attributes || hasO365MandatoryAttributes)){
                o365TenantID = o365ConfigProp.getProperty("username");
                String moduleName = o365ConfigProp.getProperty("moduleName");
                HashMap sourceAnchorValueMap = O365Util.getSourceAnchorValue(guid, o365TenantID);
                // An O365 object id is looked up only when the caller passed an empty one: the
                // source anchor derived from the guid is exchanged for the id. When nothing is
                // found, objectID stays "" and the O365 value reads further down are skipped.
                if(sourceAnchorValueMap != null && objectID.equals("")) {
                        String sourceAnchorValue = (String) sourceAnchorValueMap.get("sourceAnchorValue");
                        Boolean isGUIDValue = (Boolean)sourceAnchorValueMap.get("isGUIDValue");
                        if(sourceAnchorValue != null && (!sourceAnchorValue.equals("")) ) {
                            mgmtLog.log(Level.FINE,"Getting O365 immutableId for the user");
                            String nativeValue = null;
                            nativeValue = O365CommandExecutor.getO365ObjectId(o365TenantID,isGUIDValue,sourceAnchorValue);
                            if(nativeValue != null) {
                                objectID = nativeValue; 
                                mgmtLog.log(Level.INFO,"O365 Hybrid User Found for the immutableValue: "+sourceAnchorValue);
                            } else {                                
                                mgmtLog.log(Level.INFO,"No Hybrid O365 user found for the AD-ObjectGUID: "+guid+ " O365 immutableValue :"+sourceAnchorValue);
                            }
                        }
                    }
            }

            // When every requested name has been moved elsewhere, no directory read happens, but
            // the O365 reads still can.
            if(!ldapNamesArray.isEmpty()) {
                
                // A terminal service request reads the LDAP values and then merges the
                // TerminalService entry from the terminal object read, when one is returned.
                if(hasTerminalAttributes)
                {                    
                    valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, bindString, ldapNamesArray, true, domainList);
                    ArrayList tslist = new ArrayList();
                    tslist.add("TerminalService");
                    Properties tsDetails  = ADHandler.getUserTerminalObjects(domainName, loginId, guidStr, tslist);
                    if(tsDetails != null) 
                        valuesProp.putAll((Properties)tsDetails.get("TerminalService"));
                }
                else {
                    // A non-AD domain reads the O365 group; any failure is rethrown as an
                    // Exception whose message is a resource key.
                    if(!isADDomain ){
                        try{
                            valuesProp = O365MgmtHandlerUtil.getO365ObjectProperties(domainName, guidStr,distributionGroupsLdapArray,"o365group");
                        }catch(Exception e){
                            e.printStackTrace();
                            throw new Exception("admp.mgmt.user_mgmt.mod_single_user.error_occured");
                        }
                    }
                    else {
                        // The AD read returns each value as an ArrayList, and single-valued
                        // attributes are read through get(0).
                        valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, bindString, ldapNamesArray, true, domainList);
                        ArrayList distinguishedNameValueList = (ArrayList) valuesProp.get("distinguishedName");
                        String distinguishedName = null;
                        if(distinguishedNameValueList != null) {
                            distinguishedName = (String) distinguishedNameValueList.get(0);
                        }
                        // The manager's SID is needed for the managerCanUpdateMembers check. It is
                        // looked up from the managedBy DN in the object's domain first, then
                        // through the general lookup.
                        ArrayList managerList = (ArrayList) valuesProp.get("managedBy");
                        String manager = null ;
                        String managerSid = null;
                        if(managerList != null) 
                        {
                            manager = (String) managerList.get(0);

                            managerSid = UserMgmtUtil.getSIDFromDN(domainName,manager);  
                            if(managerSid == null) {
                                managerSid = UserMgmtUtil.getSIDFromDNGeneral(manager);
                            }
                        }
                        // fall back to a lookup in the manager's own domain
                        if(managerSid == null && manager!= null && !manager.isEmpty()) {
                            // Last resort: search the manager's own domain for its DN and read
                            // objectSid from the result.
                            String managerDomainName = DomainUtil.getDomainNamefromDN(manager);
                            if(managerDomainName != null && !managerDomainName.isEmpty()) {
                                ArrayList attrList = new ArrayList();
                                attrList.add("objectSid");

                                // Domain details here are fetched with login id 1L, not with the
                                // caller's loginId.
                                Properties domainProps = ADHandler.getDomainDetails(managerDomainName,1L);
                                // escape LDAP filter special characters in the DN value
                                String escapedManager = manager.replace("\\", "\\5c").replace("*", "\\2a")
                                        .replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
                                // Example: the manager "CN=A (Ops),DC=x" yields the filter
                                // "(distinguishedName=CN=A \28Ops\29,DC=x)".
                                String searchString = "(distinguishedName="+escapedManager+")";
                                ArrayList managerPropList  = ADHandler.getObjectsWithOutListener(domainProps,
                                                                (String)domainProps.get("DEFAULT_NAMING_CONTEXT"),
                                                                attrList,
                                                                searchString); 
                                if(managerPropList != null && managerPropList.size() > 0) {
                                    Properties prop = (Properties) managerPropList.get(0);
                                    managerSid = StrUtil.getString(prop,"objectSid");            
                                }
                            }
                        }
                        // preventDeletion is not read as an LDAP value; it is the string form of
                        // getACEsFromDN's result on the object's DN, stored as a one-element list.
                        if(ldapNamesArray.contains("preventDeletion") && distinguishedName != null) {
                            String value = String.valueOf(ADHandler.getACEsFromDN(domainName, loginId, distinguishedName, "preventDeletion", ""));   

                            ArrayList<String> temp = new ArrayList<String>();
                            temp.add(value);
                            valuesProp.put("preventDeletion",temp);
                        }

                        // Requires a manager. Without a resolvable manager SID the value is
                        // "FALSE"; otherwise it is the ACE check for that SID.
                        if(ldapNamesArray.contains("managerCanUpdateMembers") && distinguishedName != null && manager != null) {
                            String value = "FALSE";   
                                if(managerSid != null) {
                                   value = String.valueOf(ADHandler.getACEsFromDN(domainName, loginId, distinguishedName, "managerCanUpdateMembers", managerSid));                             
                                }
                            ArrayList<String> temp = new ArrayList<String>();
                            temp.add(value);
                            valuesProp.put("managerCanUpdateMembers",temp);
                        }
                    }
                }
            }
            // Both mailbox lookups need the object's DN, so they run only when distinguishedName
            // came back from the read.
            ArrayList distinguishedNameList = (ArrayList) valuesProp.get("distinguishedName");
            if(distinguishedNameList != null)
            {
                String distinguishedName = (String) distinguishedNameList.get(0);
                if(distinguishedName != null ) {
                    String mailBoxServer = "";
                    // fullPermission uses the mailbox home server from msExchHomeServerName, or ""
                    // when that value is absent.
                    if(ldapNamesArray.contains("fullPermission")){
                        ArrayList mailBoxServerValueList = (ArrayList) valuesProp.get("msExchHomeServerName");
                        if(mailBoxServerValueList != null){
                                mailBoxServer = (String) mailBoxServerValueList.get(0);
                        }
                        ArrayList fullPermList = getFullPermissionDetails(domainName,loginId,guid,mailBoxServer);
                        if(fullPermList != null){
                            valuesProp.put("fullPermission", fullPermList);
                        }
                    }
                    // sendAs holds the trustee SIDs that getSendAsList finds on the object's ACL.
                    if(ldapNamesArray.contains("sendAs")){
                        ArrayList<String> sendAsSIDList = new ArrayList<String>();
                        
                        sendAsSIDList = getSendAsList(domainName,loginId,distinguishedName);
                        if(sendAsSIDList!= null) {
                            valuesProp.put("sendAs",sendAsSIDList);
                        }
                    }
                }
            }
            // member values are sorted in place, so callers see them in string order.
            ArrayList members = (ArrayList) valuesProp.get("member");
            if(members != null && !members.isEmpty())
            {
                Collections.sort(members);
            }
            
            // O365 values are read only when a non-mandatory O365 name was requested and an object
            // id is known. Requesting only o365ObjectID triggers the id lookup but no value reads.
            if ( hasO365Attributes && !objectID.equals("")){
                        mgmtLog.log(Level.INFO,"Getting O365 Props starts o365LdapNamesArray: "+ o365LdapNamesArray);
                        ArrayList nonExchAttributes = getO365NativeAttributes(o365LdapNamesArray, O365nonExchAttributes);
                        ArrayList MSOLAttributes = getO365NativeAttributes(o365LdapNamesArray, O365MSOLAttributes);

                        ArrayList exchAttributeList = getO365NativeAttributes(o365LdapNamesArray, O365ExchAttributes);

                        // Each non-Exchange name that is present becomes one boolean flag of a
                        // single combined call.
                        if(nonExchAttributes.size() > 0){
                            Boolean isLicenseSelected = nonExchAttributes.contains("waadLicenseInfo");
                            Boolean isRolesSelected = nonExchAttributes.contains("O365Roles");;
                            Boolean isGroupSelected = nonExchAttributes.contains("GroupMemberObjectId");;
                            Boolean isUPNSelected = nonExchAttributes.contains("O365UserPrincipalName");
                            valuesProp.putAll(O365CommandExecutor.getO365ValuesProp(objectID, o365TenantID, isLicenseSelected, isGroupSelected, isRolesSelected, isUPNSelected));
                        }
                        if(!MSOLAttributes.isEmpty()){
                            ArrayList<String> mSOLValueList = new ArrayList<String>();
                            mSOLValueList.add(O365RestAPIExecutor.getPerUserMFAState(o365TenantID, objectID).toString());
                            valuesProp.put("MFAEnabled",mSOLValueList);
                        }
                        
                        if(!exchAttributeList.isEmpty()){
                            Properties o365ValuesProp8 = O365ExchOnlineCMDExecutor.getExchValuesProp(exchAttributeList, o365TenantID, objectID);
                            valuesProp.putAll(o365ValuesProp8);
                        }
                        mgmtLog.log(Level.INFO,"Getting O365 Props ends");  
            }
            // Always set, and "" when no O365 object id is known, so callers can tell whether one
            // was found.
            valuesProp.put("o365ObjectID", objectID);         

            if(valuesProp != null) {
                // The member-of data level used for the read, 0 when none applied.
                valuesProp.put("memberOfScope", dataLevel);
            }

            mgmtLog.log(Level.INFO, " Value List of the object "+ guid+" : "+ valuesProp);
         
            return valuesProp;
        }
        
        return valuesProp;
    }

    /**
     * Returns the names of categoryFields that o365LdapNamesArray contains, in categoryFields
     * order and each once. Example: the request [Alias, MFAEnabled] with O365ExchAttributes gives
     * [Alias].
     */
    public static ArrayList getO365NativeAttributes(ArrayList o365LdapNamesArray, String[] categoryFields) throws Exception {
        ArrayList nativeAttribs = new ArrayList();
        for(String searchKey: categoryFields) {
            if(o365LdapNamesArray.contains(searchKey) && !nativeAttribs.contains(searchKey)) {
                 nativeAttribs.add(searchKey);
            }                
        }
       
        return nativeAttribs;
    }

    /**
     * Returns the full-permission holders of the mailbox. The mailbox server's details are looked
     * up, its raw JSON list is fetched, and each entry is resolved against the user and group
     * general detail tables into the returned list. An empty result string yields an empty list.
     */
    public static ArrayList getFullPermissionDetails(String domainName,Long loginId,String objectGUID,String mailBoxServer) throws Exception {
        ArrayList dbValuesList = new ArrayList();
        
        Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
        String result = ADHandler.getMailBoxFullPermissionList(domainName, loginId, exchangeServerDetails, objectGUID);
        if(!result.equals("")){
            JSONArray domainDetailsArray = new JSONArray(result);
            String [] tableArray = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
            FcLayoutUtil.getFullPermissionDetails(tableArray, domainDetailsArray,domainName, dbValuesList);
        }
        return dbValuesList;
    }

    /**
     * Returns the trustee SIDs of the object's ACEs whose objectTypeGUID equals the listed GUID
     * (compared ignoring case), leaving out the one excluded SID. No ACL, no ACEs or a failure
     * returns the list built so far.
     */
    public static ArrayList<String> getSendAsList(String domainName,Long loginId,
                                                String distinguishedName) {
        ArrayList<String> resultSIDList = new ArrayList<String>();
        try {
           Properties aclProp = ADHandler.getACLsFromDNWithoutLookup(domainName, loginId, distinguishedName);
           if(aclProp != null){
               ArrayList aceList =(ArrayList) aclProp.get("acls");
               if(aceList != null && !aceList.isEmpty()) {
                   for(int index = 0; index < aceList.size(); index++) {
                       Properties aceProps =(Properties)aceList.get(index);
                       String objectTypeGUID = (String)aceProps.get("objectTypeGUID");
                       // "Send As" extended right
                       if("{AB721A54-1E2F-11D0-9819-00AA0040529B}".equalsIgnoreCase(objectTypeGUID)) { 
                           String trusteeSid = (String)aceProps.get("sid");
                           // skip the well-known SELF sid
                           if(!"S-1-5-10".equalsIgnoreCase(trusteeSid)) {
                               resultSIDList.add(trusteeSid);
                           }
                       }
                   }
               }
           }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return resultSIDList;
    }

    /**
     * Reads Lync values for a user through the server that rtcHomeServer names and returns them
     * under product names. Values are copied only for native names that are present, and
     * lyncTelephonyType is derived when all three voice flags came back. An unknown server, or one
     * returning nothing, gives an empty Properties.
     */
    public static Properties getLyncProperties(String distinguishedName,String rtcHomeServer,String dcFqdn,
                                   ArrayList nativeAttribs,String domainName,Long loginId) throws Exception {
        
        Properties lyncProps = new Properties();
        Properties lcsServerDetails = LCSServerHandler.getLCSLyncServerProperties(rtcHomeServer);
        if(lcsServerDetails != null && lcsServerDetails.get("DNS_HOST_NAME")!= null) {
            String dnsName = (String) lcsServerDetails.get("DNS_HOST_NAME");
            Properties nativeProps = ADHandler.getLyncProperties(distinguishedName, nativeAttribs, domainName, loginId, dnsName, dcFqdn);
            if(!nativeProps.isEmpty()) {
                for(int i=0;i<productLyncLdapNames.length;i++) {
                    String productLdapName = productLyncLdapNames[i];
                        String nativeAttribName = nativeLyncAttributeNames[i];
                        if(nativeProps.get(nativeAttribName) != null) {
                            lyncProps.put(productLdapName,(ArrayList)nativeProps.get(nativeAttribName));
                        }
                }
                
                // The three flags are compared with "true" ignoring case. Five combinations have a
                // name, and any other combination stores an empty list. Example:
                // EnterpriseVoiceEnabled "false", RemoteCallControlTelephonyEnabled "false" and
                // AudioVideoDisabled "true" give AudioVideoDisabled.
                if(nativeProps.get("EnterpriseVoiceEnabled") != null && nativeProps.get("RemoteCallControlTelephonyEnabled") != null &&
                    nativeProps.get("AudioVideoDisabled") != null ) {
                    ArrayList valueList = new ArrayList();
                    ArrayList list1 = (ArrayList)nativeProps.get("EnterpriseVoiceEnabled");
                    boolean isEnterpriseVoiceEnabled = ((String)list1.get(0)).equalsIgnoreCase("true");
                    list1 = (ArrayList)nativeProps.get("RemoteCallControlTelephonyEnabled");
                    boolean isRemoreCallControlTelephonyEnabled = ((String)list1.get(0)).equalsIgnoreCase("true");
                    list1 = (ArrayList)nativeProps.get("AudioVideoDisabled");
                    boolean isAudioVideoDisabled = ((String)list1.get(0)).equalsIgnoreCase("true");
                    if(!isEnterpriseVoiceEnabled && !isRemoreCallControlTelephonyEnabled && isAudioVideoDisabled) {
                        valueList.add("AudioVideoDisabled");
                    }
                    else if( !isEnterpriseVoiceEnabled && !isRemoreCallControlTelephonyEnabled && !isAudioVideoDisabled) {
                        valueList.add("PcToPcOnly");
                    }
                    else if( isEnterpriseVoiceEnabled && !isRemoreCallControlTelephonyEnabled && !isAudioVideoDisabled) {
                        valueList.add("EnterpriseVoiceEnabled");
                    }
                    else if( !isEnterpriseVoiceEnabled && isRemoreCallControlTelephonyEnabled && !isAudioVideoDisabled)  {
                        valueList.add("RemoteCallControlTelephonyEnabled");
                    }
                    else if( !isEnterpriseVoiceEnabled && isRemoreCallControlTelephonyEnabled && isAudioVideoDisabled )  {
                        valueList.add("RemoteCallControlOnly");
                    }
                    lyncProps.put("lyncTelephonyType",valueList);
                }
            }
            else {
                // An empty native result is logged as a failure to connect to that host.
                logg.log(Level.INFO, "cannot connect to lync server-"+dnsName+" while getting lync properties");
            }
        }
        return lyncProps;
    
    }

    /**
     * Refreshes the container's attributes through the category handler before collecting names.
     */
    public static ArrayList getLDAPNames(Long templateCategoryId, FcFormDataContainer fcFormDataContainer) {
        return getLDAPNames( templateCategoryId,fcFormDataContainer,true);
    }

    /**
     * Returns the LDAP names of every field in the container, repeats included. Passing
     * initializeFcAttributes false skips the handler refresh, for callers whose attributes are
     * already current.
     */
    public static ArrayList getLDAPNames(Long templateCategoryId, FcFormDataContainer fcFormDataContainer, boolean initializeFcAttributes)
	{
        ArrayList ldapNamesArray = new ArrayList();
        
		if(initializeFcAttributes)
		{
			IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
		}
		
		FcLayoutField fcLayoutField = null;
        Enumeration e = fcFormDataContainer.elements();
        while(e.hasMoreElements())
        {
            fcLayoutField = (FcLayoutField)e.nextElement();
            // additional custom attribute component
            if(fcLayoutField.getComponentId().intValue() == 16)
            {
                // Component 16 contributes the LDAP name held by its FcAdditionalCustomAttribute
                // instead of its attribute list.
                FcAdditionalCustomAttribute additionalCustomAttr = (FcAdditionalCustomAttribute)fcLayoutField.getIComponent();
                ldapNamesArray.add(additionalCustomAttr.getLdapName());
                continue;
            }
            // Every other field must have a non-null attribute list, and each of its attributes
            // contributes its LDAP name.
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            for(FcAttributes fcAttributes : fcAttributesList)
            {
                ldapNamesArray.add(fcAttributes.getAttribLdapName());
            }
        }
        return ldapNamesArray;
    }

        /**
         * Returns the LDAP names of AD fields (ACTIVE_DIRECTORY_APPID) whose component id is in
         * the given list and whose value is not empty according to hasEmptyValue(true).
         */
        public static ArrayList addNonEmptyMultiValueAttributes(FcFormDataContainer fcFormDataContainer, ArrayList multiValueComponentsList)
        {
        ArrayList ldapNamesArray = new ArrayList();
        
        FcLayoutField fcLayoutField = null;
        Enumeration e = fcFormDataContainer.elements();
        while(e.hasMoreElements())
        {
            fcLayoutField = (FcLayoutField)e.nextElement();
            if(fcLayoutField.getIamAppId().equals(FcLayoutConstants.ACTIVE_DIRECTORY_APPID) && 
                    multiValueComponentsList.contains(fcLayoutField.getComponentId()) &&
                    !fcLayoutField.getIComponent().hasEmptyValue(true)) //multi value so reading the non empty values only
            {
                ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                for(FcAttributes fcAttributes : fcAttributesList)
                {
                    ldapNamesArray.add(fcAttributes.getAttribLdapName());
                }
            }
        }
        return ldapNamesArray;
    }

	/**
	 * Collects the LDAP names used as %name% macros in the template's component inputs. Component
	 * 57 multiple inputs contribute only their script_command option, other multiple inputs
	 * nothing, and single inputs their value. Terminal service names are removed from the result;
	 * repeats are kept.
	 */
	public static ArrayList getAllLdapMacros(FcFormDataContainer templateData)
	{
		ArrayList ldapNames = new ArrayList();
		FcLayoutField fcLayoutField = null;
        Enumeration e = templateData.elements();
        while(e.hasMoreElements())
        {
            fcLayoutField = (FcLayoutField)e.nextElement();
			ArrayList<AdmpInput> admpInputList = fcLayoutField.getIComponent().getAdmpInputList();
			for(AdmpInput admpInput : admpInputList)
			{
				String attribValue="";
				// For component 57 the scan stops at the first option whose label is
				// script_command, compared ignoring case.
				if(admpInput.getIsMultiple() && fcLayoutField.getComponentId().longValue() == 57L)
				{
					ArrayList<FcOption> multipleInputList = admpInput.getMultipleInput();
					for(FcOption fcOption : multipleInputList)
					{
						if(!fcOption.getLabel().equalsIgnoreCase("script_command"))
						{
							continue;
						}
						attribValue = fcOption.getValue();
						break;
					}
				}
				else if (admpInput.getIsMultiple())
				{
					continue;
				}
				else
				{
					attribValue = admpInput.getValue();
				}
				// Only letters and digits may stand between the % signs. Example:
				// "%givenName%.%sn%" adds givenName and sn; a name containing a hyphen is not
				// matched, and "%%" adds "".
				Pattern p = Pattern.compile("%([a-zA-Z0-9]*)%");
				Matcher match = p.matcher(attribValue);
				while(match.find())
				{
					ldapNames.add(match.group(1));
				}
			}
        }
		// removeAll drops every occurrence of each terminal service name.
		ldapNames.removeAll(Arrays.asList(tsAttributes));
		return ldapNames;
	} 

	/**
	 * Replaces the bean's template data with a container built from a fresh clone of its execute
	 * form layout.
	 */
	public static void setTemplateData(FcExecuteFormBean fcExecuteFormBean)
	{		
		FcFormDataContainer templateDataContainer = new FcFormDataContainer();
		FcLayout fcLayout = fcExecuteFormBean.getExecuteFormLayout().clone();
		templateDataContainer.init(fcLayout);
		fcExecuteFormBean.setTemplateData(templateDataContainer);
	}

        /**
         * Returns the sub tab ids of every option sub tab group across the category's tabs,
         * flattened in tab order. A failure returns the ids gathered so far.
         */
        public static JSONArray getOptionSubTabIds(Locale locale, Long templateCategoryId)
        {
            JSONArray idsJsonArray = new JSONArray();
        
            try
            {
                ArrayList<FcTab> tabList = FcDefaultLayout.getInstance().getFcLhsTabList(templateCategoryId, locale);
                for (FcTab fcTab : tabList) 
                {
                    ArrayList<FcSubTabGroup> fcSubTabGroupList = fcTab.fcSubTabGroupList;
                    for(FcSubTabGroup fcSubTabGroup : fcSubTabGroupList)
                    {
                        if(fcSubTabGroup.isOptionTab)
                        {
                            ArrayList<FcSubTab> fcSubTabList = fcSubTabGroup.fcSubTabList;
                            for(FcSubTab fcSubTab : fcSubTabList)
                            {
                                idsJsonArray.put(fcSubTab.subTabId);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return idsJsonArray;
        }

        /**
         * Same traversal as getOptionSubTabIds, but each option group becomes its own object
         * holding optionTabType and idList.
         */
        public static JSONArray getOptionSubTabIdsWithType(Locale locale, Long templateCategoryId)
        {
            JSONArray idCollectionWithTypeList = new JSONArray();
        
            try
            {
                ArrayList<FcTab> tabList = FcDefaultLayout.getInstance().getFcLhsTabList(templateCategoryId, locale);
                for (FcTab fcTab : tabList) 
                {
                    ArrayList<FcSubTabGroup> fcSubTabGroupList = fcTab.fcSubTabGroupList;
                    for(FcSubTabGroup fcSubTabGroup : fcSubTabGroupList)
                    {
                        if(fcSubTabGroup.isOptionTab)
                        {
                            ArrayList<FcSubTab> fcSubTabList = fcSubTabGroup.fcSubTabList;
                            
                            JSONArray idsJsonArray = new JSONArray();
                            for(FcSubTab fcSubTab : fcSubTabList)
                            {
                                idsJsonArray.put(fcSubTab.subTabId);
                            }
                            JSONObject idCollectionWithType = new JSONObject();
                            idCollectionWithType.put("optionTabType", fcSubTabGroup.optionTabType);
                            idCollectionWithType.put("idList", idsJsonArray);
                            idCollectionWithTypeList.put(idCollectionWithType);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return idCollectionWithTypeList;
        }

        /**
         * Convenience overload passing isOverwrtiteAdData true and isCopyObjectApplied false.
         */
        public static JSONArray getModifiedFieldsList(Long templateCategoryId, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, boolean isSummaryPage, FcExecuteFormBean fcExecuteFormBean, Long loginId)
        {
            return getModifiedFieldsList(templateCategoryId, fromClientData, adData, rb, isSummaryPage, fcExecuteFormBean, loginId, true, false);
        }        

	/**
	 * Builds the JSON list of fields the client changed relative to AD. Each entry holds the
	 * serialized field and isModifiedField, and changed fields also carry newValue and
	 * existingValue display strings. On the summary page, filled fields without AD data are first
	 * read from the directory into adData, and those that turn out unchanged are still listed with
	 * isModifiedField false. A failure returns the entries built so far.
	 */
	public static JSONArray getModifiedFieldsList(Long templateCategoryId, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, boolean isSummaryPage, FcExecuteFormBean fcExecuteFormBean, Long loginId, boolean isOverwrtiteAdData, boolean isCopyObjectApplied)
	{
            JSONArray resultFieldsJsonArray = new JSONArray();
            FcLayoutField fromClientField, adField;
            Long fieldId;
            // Collects filled fields missing from adData so they can be read together in one
            // directory call.
            FcFormDataContainer toBeFilledFieldsContainer = new FcFormDataContainer();
            try
            {
                Enumeration e = fromClientData.elements();
                FcLayoutField configMemberOfPGField = null;
                //for summary page, get the AD values of the filled fields that have no AD data yet
                if(isSummaryPage)
					{
                    while(e.hasMoreElements())
                    {
                        fromClientField = (FcLayoutField)e.nextElement();
                        fieldId = fromClientField.getFieldId();
                        adField = adData.get(fieldId);
                        // A field counts as filled when hasEmptyValue(true) is false.
                        if(!fromClientField.getIComponent().hasEmptyValue(true) && adField == null)
                        {
                            toBeFilledFieldsContainer.put(fieldId, fromClientField);
                        }
                        if(fromClientField.getFieldId().longValue() == 2516L && fromClientField != null)
                        {
                            configMemberOfPGField = fromClientField.clone();
                        }						
                    }

                    if(toBeFilledFieldsContainer.size() > 0)
                    {
                        ArrayList ldapNamesArray = getLDAPNames(templateCategoryId, toBeFilledFieldsContainer);
                        Properties fieldsvaluesList = new Properties();
                        // Lync names are taken out of the request before the read; their values
                        // are added afterwards from the listener.
                        fcExecuteFormBean.getIMgmtListener().removeLyncAttributes(ldapNamesArray);

                        // When only Lync names were requested, no directory read happens and
                        // fillMandatoryFields receives an empty Properties.
                        if(!ldapNamesArray.isEmpty())
                        {
                            fieldsvaluesList = getObjectProperties(fcExecuteFormBean.getIMgmtListener().getGuid(), fcExecuteFormBean.getDomainName(),loginId, ldapNamesArray,fromClientData);
                        }

                        // The listener class is compared by its class name string. Only the
                        // single-user modification listener, when userFlags is not requested,
                        // calls the two-argument fillMandatoryFields with false.
                        boolean isModifySingleUser = ((Object) fcExecuteFormBean.getIMgmtListener()).getClass().toString().equalsIgnoreCase("class com.adventnet.sym.adsm.common.webclient.layout.FcUserModificationListener");
                        if(isModifySingleUser && !ldapNamesArray.contains("userFlags"))
                        {
                            fcExecuteFormBean.getIMgmtListener().fillMandatoryFields(fieldsvaluesList, false);
                        }
                        else
                        {
                            fcExecuteFormBean.getIMgmtListener().fillMandatoryFields(fieldsvaluesList);
                        }

                        Properties lyncAttribValuesList = fcExecuteFormBean.getIMgmtListener().getLyncAttributeValues();
                        if(lyncAttribValuesList != null)
                        {
                            fieldsvaluesList.putAll(lyncAttribValuesList);
                        }
                        // AutoReply values come from the listener rather than from the directory
                        // read.
                        if(ldapNamesArray.contains("AutoReply"))
                        {
                            fieldsvaluesList.put("AutoReply",fcExecuteFormBean.getIMgmtListener().getAutoReplyDetails());
                        }
                        // Fills adData for exactly the fields that had no AD data, so the
                        // comparison below has an AD side for them.
                        fcExecuteFormBean.getIMgmtListener().fillADValues(toBeFilledFieldsContainer, adData, fieldsvaluesList, loginId, true);
                    }
                }

                //get mgmt handler class instance
                IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
                //update field value to attributes
                iMgmtHandler.updateFieldsAttributes(adData);
                // Second pass over the posted fields, after the category handler has refreshed
                // adData's attributes.
                e = fromClientData.elements();
                while(e.hasMoreElements())
                {
                    fromClientField = (FcLayoutField)e.nextElement();
                    // mobility policy is skipped for older Lync server versions
                    if(isSummaryPage && fromClientField.getComponentId().longValue() == 56L
                            && ((FcLyncPolicySelection)fromClientField.getIComponent()).getPolicyType().equalsIgnoreCase("mobility_policy"))
                    {
                        Long lyncServerVersion = fcExecuteFormBean.getIMgmtListener().getLyncServerVersion();
                        // On the summary page, mobility policy fields are left out when the
                        // listener's Lync server version is 327680 or lower.
                        if(lyncServerVersion.compareTo(Long.valueOf(327680L)) <= 0)
                        {
                            continue;
                        }
                    }
                    fieldId = fromClientField.getFieldId();
                    adField = adData.get(fieldId);
                    boolean canIncludeField = true;
                    //new value without AD value, or value changed by the user
                    if(canIncludeField && ((!fromClientField.getIComponent().hasEmptyValue(true) && adField == null) ||
                            (adField != null && fromClientField.isUserChangedField(adField, true))) )
                    {
                        // A field is listed as changed when it is filled and has no AD value, or
                        // when isUserChangedField with true reports a difference from the AD
                        // field. " - " is shown when there is no AD value.
                        String existingValue = " - ";
                        if(adField != null)
                        {
                            existingValue = adField.getIComponent().getRuleFieldListDisplayValue(rb, false);
                        }
                        JSONObject fieldJsonObj = new JSONObject();
                        fieldJsonObj.put("fieldObject", fromClientField.serializeToJsonObject());
                        fieldJsonObj.put("isModifiedField", Boolean.TRUE);
                        // A photo upload (component 159) formats its photo path with the posted
                        // values and renders both the new file and the current file as HTML. The
                        // AD field is expected to exist here.
                        if(fromClientField.getComponentId().longValue() == 159L)
                        {
                            FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
                            FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
                            Properties ldapVsValueProps = FcGroupMgmtHandler.getInstance().getLdapVsValues(fromClientData, null);
                            String newValue = FcExecuteNamingFormat.getFormatValue(((FcPhotoFileUpload)fromClientField.getIComponent()).getPhotoFilePath(), null, ldapVsValueProps);
                            existingValue = ((FcPhotoFileUpload)adField.getIComponent()).getPhotoFilePath();
                            String photoHtml = ((FcPhotoFileUpload)fromClientField.getIComponent()).getMatchingFileAsHtml(newValue, rb);
                            String existingHtml = ((FcPhotoFileUpload)fromClientField.getIComponent()).getMatchingFileAsHtml(existingValue, rb);

                            //if not readable or whatever do this
                            if (photoHtml.length() == 0)
                            {
                                // An empty rendering means the file could not be shown, so the new
                                // value becomes a not-readable message naming the path; an empty
                                // rendering of the current file becomes "-".
                                photoHtml = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.photo_mgmt.status_file_not_readable"), newValue );
                            }
                            if (existingHtml.length() == 0)
                            {
                                existingHtml = "-";
                            }
                            fieldJsonObj.put("newValue", rb.getString(photoHtml));
                            fieldJsonObj.put("existingValue", rb.getString(existingHtml));
                        }
                        else if(fromClientField.getComponentId().longValue() == 13L)
                        {
                            // Component 13 uses the field-aware display variant for both values.
                            String newValue = fromClientField.getIComponent().getRuleFieldListDisplayValue(fromClientField, rb, true);
                            if(adField != null)
                            {
                                existingValue = adField.getIComponent().getRuleFieldListDisplayValue(adField, rb, false); 
                            }
                            fieldJsonObj.put("newValue", newValue);
                            fieldJsonObj.put("existingValue", existingValue);
                        }
						else
						{
							String newValue = fromClientField.getIComponent().getRuleFieldListDisplayValue(rb, true);
                            if(adField != null)
                            {
                                existingValue = adField.getIComponent().getRuleFieldListDisplayValue(rb, false);
                            }
                            
                            // For component 20 a missing AD value is shown as the never-expires
                            // text; when the new value renders the same, nothing changed and the
                            // field is left out.
                            if(fromClientField.getComponentId().intValue() == 20 && existingValue.equalsIgnoreCase(" - "))
                            {
                                existingValue = rb.getString("admp.mgmt.fc_layout.component_text.never_expires");
                                if(existingValue.equalsIgnoreCase(newValue))
                                {
                                    continue;
                                }
                            }
							fieldJsonObj.put("newValue", newValue);
							fieldJsonObj.put("existingValue", existingValue);
                                                        // Field 2515 also carries the password type of its
                                                        // FcPassword component.
                                                        if(fromClientField.getFieldId().equals(2515L)){
                                                            fieldJsonObj.put("pwdType",((FcPassword) fromClientField.getIComponent()).getPasswordType());
                                                            }
                        }
                        
                        resultFieldsJsonArray.put(fieldJsonObj);
					}
					else if(toBeFilledFieldsContainer.containsKey(fieldId))
					{
						// Summary-page fields read from the directory above that were not changed
						// are still listed, marked as not modified.
						JSONObject fieldJsonObj = new JSONObject();
						fieldJsonObj.put("fieldObject", fromClientField.serializeToJsonObject());
						fieldJsonObj.put("isModifiedField", Boolean.FALSE);
						resultFieldsJsonArray.put(fieldJsonObj);
					}
				}
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
			return resultFieldsJsonArray;
		}

        /**
         * Fills the modified fields only, without reading any object values.
         */
        public static void fillModifiedFields(Long templateCategoryId, FcFormDataContainer modifiedFieldsContainer, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, FcExecuteFormBean fcExecuteFormBean, Long loginId)
        {
            fillModifiedFields(templateCategoryId, modifiedFieldsContainer, fromClientData, adData, rb, fcExecuteFormBean, loginId, null, null, null, null, true, false, "");
        }

	//to fill the new fields to field list
        public static void fillModifiedFields(Long templateCategoryId, FcFormDataContainer modifiedFieldsContainer, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, FcExecuteFormBean fcExecuteFormBean, Long loginId, String guid, String domainName, FcLayout executeFormLayout, IMgmtListener listener)
        {
            // Passes isOverwrtiteAdData true, isCopyObjectApplied false and an empty O365 object
            // id.
            fillModifiedFields(templateCategoryId, modifiedFieldsContainer, fromClientData, adData, rb, fcExecuteFormBean, loginId, guid, domainName, executeFormLayout, listener, true, false, "");
        }

        /**
         * Rebuilds each changed field from its serialized form into modifiedFieldsContainer. When
         * a layout is given, it also reads the object's values for the layout's empty scalar
         * attributes that are not among the changed fields, and hands them to
         * listener.setFieldValueList.
         */
        public static void fillModifiedFields(Long templateCategoryId, FcFormDataContainer modifiedFieldsContainer, FcFormDataContainer fromClientData, FcFormDataContainer adData, AdventNetResourceBundle rb, FcExecuteFormBean fcExecuteFormBean, Long loginId, String guid, String domainName, FcLayout executeFormLayout, IMgmtListener listener, boolean isOverwrtiteAdData, boolean isCopyObjectApplied, String objectID)
	{
	  try
                {
                // Called with isSummaryPage false, so no directory read happens inside
                // getModifiedFieldsList.
                JSONArray modifiedFieldsArray = getModifiedFieldsList(templateCategoryId, fromClientData, adData, rb, false,fcExecuteFormBean, loginId, isOverwrtiteAdData, isCopyObjectApplied);
				for(int i=0; i<modifiedFieldsArray.length() ; i++)
				{
					JSONObject fieldDetailsJsonObj = modifiedFieldsArray.getJSONObject(i);
					JSONObject fieldObj = fieldDetailsJsonObj.getJSONObject("fieldObject");
					FcLayoutField fcField = new FcLayoutField();
					// Each entry is turned back into a field through init with its serialized
					// JSON, and a clone of it is stored.
					fcField.init(fieldObj);
					modifiedFieldsContainer.put(fcField.getFieldId(), fcField.clone());
				}
                                if(executeFormLayout != null)
                                {
                                    getMgmtHandlerInstance(templateCategoryId);
                                    ArrayList ldapNamesArray = getLDAPNames(templateCategoryId, modifiedFieldsContainer);
                                    // read the object's values for the attributes the layout needs besides the modified fields
                                    FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                                    fcFormDataContainer.init(executeFormLayout);
                                    // Names of layout attributes whose value is empty, minus the
                                    // names of the changed fields.
                                    ArrayList ldapNamesArray1 = getObjectPropertiesForSingleComponent(fcFormDataContainer, ldapNamesArray);                                               
                                    // Terminal service names are excluded from this read.
                                    ldapNamesArray1.removeAll(Arrays.asList(tsAttributes));
                                    Properties fieldsvaluesList1 = getObjectProperties(guid, domainName,loginId, ldapNamesArray1,fromClientData,objectID);
                                    listener.setFieldValueList(fieldsvaluesList1);
                                }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
	}

        /**
         * Returns the default domain when the request is authorized for it under the action, else
         * the first authorized domain, else null.
         */
        public static String getPreferredDomianName(HttpServletRequest request, Long actionId)
        {
            ArrayList<String> domainNameList = ClientAuthorizationUtil.getAuthorizedDomainList(request, actionId);
            String defaultDomain = DomainUtil.getDefaultDomain();
            String domainName = null;
            if(domainNameList.contains(defaultDomain))
            {
                domainName = defaultDomain;
            }
            else if(!domainNameList.isEmpty())
            {
                domainName = domainNameList.get(0);
            }
            return domainName;
	}

        public static String getPreferredDomianNameForWF(HttpServletRequest request, Long loginId)
        {
            // Uses the login's workflow-authorized domains for the value 5; the preference order
            // is the same as in getPreferredDomianName.
            ArrayList<String> domainNameList = WorkFlowUserHandler.getAuthorizedDomainList(loginId,Integer.valueOf(5));
            String defaultDomain = DomainUtil.getDefaultDomain();
            String domainName = null;
            if(domainNameList.contains(defaultDomain))
            {
                domainName = defaultDomain;
            }
            else if(!domainNameList.isEmpty())
            {
                domainName = domainNameList.get(0);
            }
            return domainName;
	}

        /**
         * Renders a sample value for a naming format. An ADVANCED format id is first replaced by
         * its default rule's format id; FORMAT_VALUE of that id is then read from ADSMFormats and
         * filled from ldapVsValueProps. Any failure returns "".
         */
        public static String getNamingFormatExampleValue(Long formatId, Properties ldapVsValueProps)
        {
            String value = "";
            try
            {
                String formatType = AdvancedFormatUtil.getFormatType(formatId);
                if(formatType.equals("ADVANCED"))
                {
                    Long defFormatId = AdvancedFormatUtil.getDefaultNamingFormatRule(formatId);
                    formatId = defFormatId;
                }

                String format = FormatUtil.getStringColumnValue("ADSMFormats", "FORMAT_ID", formatId, "FORMAT_VALUE");
                value = FcExecuteNamingFormat.getFormatValue(format, formatId, ldapVsValueProps);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return value;
        }

	public static Long getNewObjectCreationId()
	{
		return FcLayoutUpdateHandler.getNewObjectCreationId();
	}

        /**
         * Reserves an object index id that is not tied to an existing object GUID.
         */
        public static Long getNewObjectIndexId(Long objectCreationId, Long layoutId)
	{
		return getNewObjectIndexId(objectCreationId, layoutId, null);
	}

    /**
     * Method to get a new ObjectIndexId, optionally bound to the given object Guid
     */
    public static Long getNewObjectIndexId (Long objectCreationId, Long layoutId, String modifyObjectGuid)
    {
        // Inserts a FcBulkObjectIndexDetails row for the creation id and layout and returns its
        // generated OBJECT_INDEX_ID, or null on any failure.
        Long objectIndexId = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row objectIndexIdRow = new Row("FcBulkObjectIndexDetails");
            objectIndexIdRow.set("OBJECT_CREATION_ID", objectCreationId);
            objectIndexIdRow.set("LAYOUT_ID", layoutId);
            // OBJECT_GUID is set only when a GUID is given, so a creation row leaves it unset.
            if (modifyObjectGuid != null) {
                objectIndexIdRow.set("OBJECT_GUID", modifyObjectGuid);
            }

            dataObj.addRow(objectIndexIdRow);
            // fillGeneratedValues assigns the generated OBJECT_INDEX_ID to the row before add,
            // which is why the id can be read before the row is persisted.
            DataAccess.fillGeneratedValues(dataObj);

            objectIndexId = (Long) objectIndexIdRow.get("OBJECT_INDEX_ID");
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectIndexId;
    }

    /**
     * Method to get Guid for a given ObjectIndexId
     */
    public static String getModifiedObjectGuid (Long objectIndexId)
    {
        // Returns "" when no row matches or the read fails, and whatever OBJECT_GUID holds
        // otherwise.
        String guid = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("FcBulkObjectIndexDetails");
                guid = (String) r.get("OBJECT_GUID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return guid;
    }

    /**
     * Returns the position of the first element whose toString equals ldapName ignoring case, or
     * -1 when there is none.
     */
    public static int getLdapNameIndex (Vector vector, String ldapName)
    {
        for (int i = 0; i < vector.size(); i++) {
            Object object = vector.get(i);
            if (object.toString().equalsIgnoreCase(ldapName)) { return i; }
        }
        return -1;
    }

    /**
     * Method to get Default Layout Object for a given TemplateCategoryId
     */
    public static FcFormDataContainer getDefaultLayoutFormContainer (Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Long loginId, Hashtable dpValues)
    {
        // Builds the category's default layout for a non-execution page and fills it.
        FcFormDataContainer defaultLayoutContainer = new FcFormDataContainer();
        Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
        fillFormDataContainer(defaultLayoutId, defaultLayoutContainer, templateCategoryId, rb, domainName, loginId, dpValues);
        return defaultLayoutContainer;
    }

    public static FcFormDataContainer getDefaultLayoutFormContainer (Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Long loginId, Hashtable dpValues, Integer execType)
    {
        FcFormDataContainer defaultLayoutContainer = new FcFormDataContainer();
        // Like the overload above, but the default layout is chosen by execType.
        Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, execType);
        fillFormDataContainer(defaultLayoutId, defaultLayoutContainer, templateCategoryId, rb, domainName, loginId, dpValues);
        return defaultLayoutContainer;
    }

    /**
     * Method to fill the Default layout FormDataContainer
     */
    private static void fillFormDataContainer (Long defaultLayoutId, FcFormDataContainer defaultLayoutContainer, Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Long loginId, Hashtable dpValues)
    {
        // The handler is resolved before the layout is built, and it refreshes the attributes only
        // after the domain-specific defaults are in place.
        IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
        FcLayout defaultLayout = new FcLayout(defaultLayoutId, rb, domainName);
        defaultLayoutContainer.init(defaultLayout);

        setDomainSpecificFieldValues(dpValues, defaultLayoutContainer, domainName, rb, loginId, templateCategoryId);
        iMgmtHandler.updateFieldsAttributes(defaultLayoutContainer);
    }

    /**
     * Copies a row into a new row for tableName, skipping the listed columns; callers skip
     * UNIQUE_ID and OBJECT_INDEX_ID so those are not carried over. A failure returns the columns
     * copied so far.
     */
    public static Row cloneRow (Row row, String tableName, ArrayList notFillColumns)
    {
        Row newRow = new Row(tableName);
        try {
            List columnsList = row.getColumns();
            Iterator it = columnsList.iterator();

            while (it.hasNext()) {
                String columnName = (String) it.next();
                if (!notFillColumns.contains(columnName)) {
                    newRow.set(columnName, row.get(columnName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newRow;
    }

    /**
     * Deletes one object; -1 as the index means every object of the creation id.
     */
    public static boolean deleteSingleObject (Long objectCreationId, Long objectIndexId, Long templateCategoryId)
    {
        ArrayList<Long> selectedObjectsIndexList = new ArrayList<Long>();
        selectedObjectsIndexList.add(objectIndexId);

        return deleteSingleObject(objectCreationId, selectedObjectsIndexList, templateCategoryId);
    }

    public static boolean deleteSingleObject (Long objectCreationId, ArrayList<Long> selectedObjectsIndexList, Long templateCategoryId)
    {
        return deleteSingleObject(objectCreationId, selectedObjectsIndexList, templateCategoryId, true);
    }

    /**
     * Deletes FcBulkObjectIndexDetails rows of a creation id. A list holding only -1 deletes all
     * of them; otherwise isSelectedValues true deletes the listed indexes and false deletes all
     * but the listed ones. Example: indexes [7, 9] with false remove every row except 7 and 9.
     * Returns false on any failure.
     */
    public static boolean deleteSingleObject (Long objectCreationId, ArrayList<Long> selectedObjectsIndexList, Long templateCategoryId, boolean isSelectedValues)
    {
        boolean returnValue = false;
        try {
            boolean deleteAll = false;

            if (selectedObjectsIndexList.size() == 1) {
                Long userIndexId = selectedObjectsIndexList.get(0);
                if (userIndexId.compareTo(-1L) == 0) { deleteAll = true; }
            }

            Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId,
                    com.adventnet.ds.query.QueryConstants.EQUAL);

            if (!deleteAll) {
                if (isSelectedValues) {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
                            selectedObjectsIndexList.toArray(), com.adventnet.ds.query.QueryConstants.IN));

                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
                            selectedObjectsIndexList.toArray(), com.adventnet.ds.query.QueryConstants.NOT_IN));
                }
            }
            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);

            // Rows are marked deleted in the fetched DataObject and removed when it is passed to
            // update.
            dataObj.deleteRows("FcBulkObjectIndexDetails", criteria);
            CommonUtil.getPersistence().update(dataObj);

            returnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * True when any object of the creation id, selected the same way as in deleteSingleObject, has
     * a VALIDATION_STATUS_MESSAGE that is neither null nor empty. False otherwise, or on failure.
     */
    public static boolean isErrorObjectSelected (Long objectCreationId, ArrayList<Long> selectedObjectsIndexList, Long templateCategoryId,  boolean isSelectedValues)
    {
        boolean returnValue = false;
        try {
            boolean deleteAll = false;
            if (selectedObjectsIndexList.size() == 1) {
                Long userIndexId = selectedObjectsIndexList.get(0);
                if ((userIndexId.compareTo(-1L) == 0)) { deleteAll = true; }
            }

            Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId,
                    com.adventnet.ds.query.QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "VALIDATION_STATUS_MESSAGE"), null, QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "VALIDATION_STATUS_MESSAGE"), "", QueryConstants.NOT_EQUAL));

            if (!deleteAll) {
                if (isSelectedValues) {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
                            selectedObjectsIndexList.toArray(), com.adventnet.ds.query.QueryConstants.IN));
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),
                            selectedObjectsIndexList.toArray(), com.adventnet.ds.query.QueryConstants.NOT_IN));
                }
            }
            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", criteria);
            if (!dataObj.isEmpty()) { returnValue = true; }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Copies every object of the old creation id whose CREATION_STATUS is SEVERE or unset under
     * the new creation id, each with a new index id. For category 5, passwords come from the
     * ADSMUserBUCDetails_<old id> table when it exists. The bean's imported value properties are
     * then pointed at the new index ids.
     */
    public static void reInsertUnSucceededObjects (FcBulkExecuteFormBean fcBulkExecuteFormBean, Long oldObjectCreationId, Long newObjectCreationId, Long templateCategoryId)
    {
        try {
            DataObject objectDetailsDO = CommonUtil.getPersistence().constructDataObject();
            HashMap pwdMap = null;
            // The temp table name is derived from the old creation id. Without that table pwdMap
            // stays null, and copied rows keep their stored PASSWORD.
            if (templateCategoryId.equals(5L) && oldObjectCreationId != null) {
                String tempTable = "ADSMUserBUCDetails_"+String.valueOf(oldObjectCreationId);
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tempTable);
                if (td != null) {
                    pwdMap = FcLayoutBulkViewHandler.getFromBulkUserLayoutTempTable(tempTable);
                }
            }

            Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), oldObjectCreationId, QueryConstants.EQUAL);

            // Rows that failed (SEVERE) or never ran (null status) are the ones re-inserted.
            Criteria criteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), "SEVERE", QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS"), null, QueryConstants.EQUAL));

            crit = crit.and(criteria);

            // fetch 'SEVERE' (or unset) rows from 'FcBulkObjectIndexDetails' and copy them under the new object creation id
            DataObject objectCreationDetailsDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", crit);

            Iterator it = objectCreationDetailsDO.getRows("FcBulkObjectIndexDetails");

            Hashtable oldVsNewObjectIndexIds = new Hashtable();
            while (it.hasNext()) {
                Row objectIndexRow = (Row) it.next();
                Long objectIndexId = (Long) objectIndexRow.get("OBJECT_INDEX_ID");
                // oldVsNewObjectIndexIds collects the old-to-new index id pair from each
                // successful copy.
                copySingleObject(objectIndexId, templateCategoryId, newObjectCreationId, pwdMap, oldVsNewObjectIndexIds);
            }

            // Update ImportedValues in FcBulkExecuteFormBean object with new ObjectIndexIds
            if (fcBulkExecuteFormBean.getIsMgmtModification() && !fcBulkExecuteFormBean.IsImportAndValidate()) {
                // Only for management modification outside import-and-validate: each imported
                // entry's objectIndexId is replaced by its new id when that object was copied.
                ArrayList importedObjectsPropsList = fcBulkExecuteFormBean.getImportedObjectsPropsList();
                for (int i = 0; i < importedObjectsPropsList.size(); i++) {
                    Properties objectProps = (Properties) importedObjectsPropsList.get(i);
                    Long oldObjectIndexId = (Long) objectProps.get("objectIndexId");
                    if (oldVsNewObjectIndexIds.get(oldObjectIndexId) != null) {
                        objectProps.put("objectIndexId", (Long) oldVsNewObjectIndexIds.get(oldObjectIndexId));
                    }
                }
            }

            logg.log(Level.INFO, " Un Created Users are re-inserted successfully");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies an object within its own creation id, without password replacement or id mapping.
     */
    public static boolean copySingleObject(Long objectIndexId, Long templateCategoryId, Long objectCreationId)
    {
        return copySingleObject(objectIndexId, templateCategoryId, objectCreationId, null, null);
    }

    /**
     * Method to copy a single object under the given "objectCreationId" (the original one when null).
     * The copied object will have a new ObjectIndexId
     */
    public static boolean copySingleObject(Long objectIndexId, Long templateCategoryId, Long objectCreationId, HashMap pwdMap, Hashtable oldVsNewObjectIndexIds)
    {
        // Copies one object under objectCreationId (or under its own creation id when that is
        // null) with a new OBJECT_INDEX_ID: the index row, then its single-value, multi-value and
        // custom attribute rows, all added through one DataObject. Returns true on success; on
        // failure it returns false and records no map entry.
        boolean returnValue = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),objectIndexId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", crit);

            Row row = dataObj.getFirstRow("FcBulkObjectIndexDetails");
            Long layoutId = (Long) row.get("LAYOUT_ID");
            String objectGuid = (String) row.get("OBJECT_GUID");
            if (objectCreationId == null) {
                objectCreationId = (Long) row.get("OBJECT_CREATION_ID");
            }
            String validationStatusMsg = (String) row.get("VALIDATION_STATUS_MESSAGE");

            DataObject newDataObj = CommonUtil.getPersistence().constructDataObject();
            Row objectIndexIdRow = new Row("FcBulkObjectIndexDetails");
            objectIndexIdRow.set("OBJECT_CREATION_ID", objectCreationId);
            objectIndexIdRow.set("LAYOUT_ID", layoutId);
            // OBJECT_GUID is kept only for user modification objects.
            if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 && objectGuid != null) {
                objectIndexIdRow.set("OBJECT_GUID", objectGuid);
            }
            objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE", validationStatusMsg); // need not to reset VALIDATION_STATUS message

            newDataObj.addRow(objectIndexIdRow);
            // The new index id is generated before the value rows are built, so they can point to
            // it.
            DataAccess.fillGeneratedValues(newDataObj);

            Long newObjectIndexId = (Long) objectIndexIdRow.get("OBJECT_INDEX_ID");

            ArrayList notFillColumns = new ArrayList();
            notFillColumns.add("UNIQUE_ID");
            notFillColumns.add("OBJECT_INDEX_ID");

            String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
            Criteria singleValCrit = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);

            DataObject singleValueDO = CommonUtil.getPersistence().get(singleValueTableName, singleValCrit);

            Iterator it = singleValueDO.getRows(singleValueTableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Row newRow = cloneRow(r, singleValueTableName, notFillColumns);
                newRow.set("OBJECT_INDEX_ID", newObjectIndexId);
                // With a password map, the copy takes the password stored for the old index id.
                if ( pwdMap != null && (newRow.getColumns().contains("PASSWORD")) ) {
                    newRow.set("PASSWORD", (String) pwdMap .get(objectIndexId));
                }
                newDataObj.addRow(newRow);
            }

            String[] multiValueTables = FcLayoutUtil.getFcBulkMultiValuesTables(templateCategoryId);
            for (int i = 0; i < multiValueTables.length; i++) {
                Criteria multiValCrit = new Criteria(Column.getColumn(multiValueTables[i], "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
                DataObject multiValueDO = CommonUtil.getPersistence().get(multiValueTables[i], multiValCrit);

                Iterator ite = multiValueDO.getRows(multiValueTables[i]);
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    Row newRow = cloneRow(r, multiValueTables[i], notFillColumns);
                    newRow.set("OBJECT_INDEX_ID", newObjectIndexId);
                    newDataObj.addRow(newRow);
                }
            }

            String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
            Criteria customAttrValCrit = new Criteria(Column.getColumn(custAttrTableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
            DataObject customAttrValueDO = CommonUtil.getPersistence().get(custAttrTableName, customAttrValCrit);

            Iterator iterator = customAttrValueDO.getRows(custAttrTableName);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                Row newRow = cloneRow(r, custAttrTableName, notFillColumns);
                newRow.set("OBJECT_INDEX_ID", newObjectIndexId);
                newDataObj.addRow(newRow);
            }

            // One add persists the index row and every value row together.
            CommonUtil.getPersistence().add(newDataObj);
            if (oldVsNewObjectIndexIds != null) {
                oldVsNewObjectIndexIds.put(objectIndexId, newObjectIndexId);
            }
            returnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public static DataObject getSingleObjectDetailsFromDB(Long objectIndexId, Integer objectIndexType, Long templateCategoryId)
    {
        return getSingleObjectDetailsFromDB(objectIndexId, objectIndexType, templateCategoryId, false, null);
    }

    /**
     * Method to get single object details by passing objectIndexId and templateCategoryId
     */
    public static DataObject getSingleObjectDetailsFromDB(Long objectIndexId, Integer objectIndexType, Long templateCategoryId, boolean fetchArchiveData, Long archiveTime)
    {
        // Returns the DataObject for the single id and type, keyed "<id>_<type>", for example
        // "42_1".
        Hashtable dataObjects = getObjectDetailsFromDB(new Long[] {objectIndexId}, new Integer[] {objectIndexType}, templateCategoryId, fetchArchiveData, archiveTime);
        return (DataObject) dataObjects .get(objectIndexId + "_" + objectIndexType);
    }

    public static Hashtable getObjectDetailsFromDB(Long[] objectIndexIds, Integer[] objectIndexTypes, Long templateCategoryId)
    {
        return getObjectDetailsFromDB(objectIndexIds, objectIndexTypes, templateCategoryId, false, null);
    }

    /**
     * Method to get data from different related tables for a list of ObjectIndexId's
     */
    public static Hashtable getObjectDetailsFromDB(Long[] objectIndexIds, Integer[] objectIndexTypes, Long templateCategoryId, boolean isArchiveData, Long archiveTime)
    {
        // Reads the single-value, multi-value and custom attribute tables for the ids and types,
        // and returns a Hashtable keyed "<id>_<type>" whose values are DataObjects merging that
        // pair's rows. Archive reads use the same tables with "_<archiveTime>" appended. A failure
        // returns what was read so far.
        Hashtable dataObjects = new Hashtable();
        try {
            DataObject finalDO = null;

            finalDO = CommonUtil.getPersistence().constructDataObject();

            // Every id and type pair gets an empty DataObject up front, so callers find a key even
            // when no table has rows for it.
            initializeTableDO(dataObjects, objectIndexIds, objectIndexTypes);

            // get the SingleValue Details
            String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
            if (isArchiveData) {
                singleValueTableName += "_" + archiveTime;
            }

            Criteria objectIndexTypeCrit = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), objectIndexTypes, QueryConstants.IN);

            int chunk = 1000; // limits the number of IN members per query
            Long[] chunkArray = null;
            // IN lists are split into chunks of 1000 ids: 2500 ids cause three queries per table,
            // covering 0-999, 1000-1999 and 2000-2499.
            for (int index = 0; index < objectIndexIds.length; index += chunk) {
                chunkArray = Arrays.copyOfRange(objectIndexIds, index, Math.min(objectIndexIds.length, index + chunk));

                Criteria crit = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_ID"), chunkArray, QueryConstants.IN);
                crit = crit.and(objectIndexTypeCrit);

                DataObject dObj = CommonUtil.getPersistence().get(singleValueTableName, crit);
                fillDataObjects(dObj, dataObjects, chunkArray, objectIndexTypes, singleValueTableName);
            }

            // get the MultiValues Details
            String[] multiValueTables = FcLayoutUtil.getFcBulkMultiValuesTables(templateCategoryId);
            for (int i = 0; i < multiValueTables.length; i++) {
                String multiValuetable = multiValueTables[i];
                if (isArchiveData) {
                    multiValuetable +=  "_"+archiveTime;
                }

                objectIndexTypeCrit = new Criteria(Column.getColumn(multiValuetable, "OBJECT_INDEX_TYPE"), objectIndexTypes, QueryConstants.IN);

                chunkArray = null;
                for (int index = 0; index < objectIndexIds.length; index += chunk) {
                    chunkArray = Arrays.copyOfRange(objectIndexIds, index, Math.min(objectIndexIds.length, index + chunk));

                    Criteria crit = new Criteria(Column.getColumn(multiValuetable, "OBJECT_INDEX_ID"), chunkArray, QueryConstants.IN);
                    crit = crit.and(objectIndexTypeCrit);

                    DataObject dObj = CommonUtil.getPersistence().get(multiValuetable, crit);
                    fillDataObjects(dObj, dataObjects, chunkArray, objectIndexTypes, multiValuetable);
                }
            }

            // get the Custom Attributes Details
            String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
            if (isArchiveData) {
                custAttrTableName +=  "_"+archiveTime;
            }

            objectIndexTypeCrit = new Criteria(Column.getColumn(custAttrTableName, "OBJECT_INDEX_TYPE"), objectIndexTypes, QueryConstants.IN);
            chunkArray = null;
            for (int index = 0; index < objectIndexIds.length; index += chunk) {
                chunkArray = Arrays.copyOfRange(objectIndexIds, index, Math.min(objectIndexIds.length, index + chunk));

                Criteria crit = new Criteria(Column.getColumn(custAttrTableName, "OBJECT_INDEX_ID"), chunkArray, QueryConstants.IN);
                crit = crit.and(objectIndexTypeCrit);

                DataObject dObj = CommonUtil.getPersistence().get(custAttrTableName, crit);
                fillDataObjects(dObj, dataObjects, chunkArray, objectIndexTypes, custAttrTableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObjects;
    }

    /**
     * Creates an empty DataObject for each id and type pair not yet in the table; existing entries
     * are kept.
     */
    private static void initializeTableDO(Hashtable dataObjects, Long[] objectIndexIds, Integer[] objectIndexTypes) {
        try {
            for(Long objectIndexId : objectIndexIds) {
                for(Integer objectIndexType : objectIndexTypes) {
                    DataObject dataObject = null;
                    if(dataObjects.get(objectIndexId+"_"+objectIndexType) == null) {
                        dataObject = CommonUtil.getPersistence().constructDataObject();
                        dataObjects.put(objectIndexId+"_"+objectIndexType, dataObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the fetched rows into per-row DataObjects and merges each one into the DataObject
     * keyed by its OBJECT_INDEX_ID and OBJECT_INDEX_TYPE, creating that key when it is missing.
     */
    private static void fillDataObjects(DataObject dataObj, Hashtable dataObjects, Long[] objectIndexIds, Integer[] objectIndexTypes, String tableName) {
        try {
            // The cast assumes the persistence layer returns a WritableDataObject.
            List<DataObject> splitDataObjects = ((WritableDataObject) dataObj).getDataObjects();
            for(DataObject individualDataObject : splitDataObjects) {
                Row individualRow = individualDataObject.getFirstRow(tableName);
                Long objectIndexId = (Long) individualRow.get("OBJECT_INDEX_ID");
                Integer objectIndexType = (Integer) individualRow.get("OBJECT_INDEX_TYPE");
                DataObject tableDataObject = (DataObject) dataObjects.get(objectIndexId+"_"+objectIndexType);
                if(tableDataObject == null) {
                    tableDataObject = CommonUtil.getPersistence().constructDataObject();
                    dataObjects.put(objectIndexId+"_"+objectIndexType, tableDataObject);
                }
                tableDataObject.merge(individualDataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload that keeps fields with empty values.
     */
    public static void updateAvailableColumnsList(JSONArray objectDetailsArray, JSONObject columnsList) {
        updateAvailableColumnsList(objectDetailsArray, columnsList, false);
    }

    /**
     * Collects every attribute across the objects into columnsList by LDAP name, keeping the first
     * FcAttributes seen for each name. With skipEmptyValueFieldsForDisplay, fields whose value is
     * empty are left out.
     */
    public static void updateAvailableColumnsList(JSONArray objectDetailsArray, JSONObject columnsList, boolean skipEmptyValueFieldsForDisplay) {
        try {
            for(int i = 0; i < objectDetailsArray.length(); i++) {
                JSONObject objectDetailsObj = objectDetailsArray.getJSONObject(i);
                FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) objectDetailsObj.get("objectDetails");
                Enumeration<FcLayoutField> e = fcFormDataContainer.elements();

                while (e.hasMoreElements()) {
                    FcLayoutField fcLayoutField =  e.nextElement();
                    if(skipEmptyValueFieldsForDisplay && fcLayoutField.getIComponent().hasEmptyValue()) {
                        continue;
                    }
                    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                    if(fcAttributesList != null && fcAttributesList.size() > 0) {
                        for (FcAttributes fcAttr : fcAttributesList) {
                            if(!columnsList.has(fcAttr.getAttribLdapName())) {
                                columnsList.put(fcAttr.getAttribLdapName(), fcAttr);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These three attributes need their values combined across fields rather than taken from one
     * field; the name test ignores case.
     */
    public static boolean needsSpecialHandling(String ldapName) {
        if ( "userAccountControl".equalsIgnoreCase(ldapName) || "msRTCSIP-OptionFlags".equalsIgnoreCase(ldapName) || "groupType".equalsIgnoreCase(ldapName)) {
            return true;
        }
        return false;
    }

    /**
     * Combines a field's value with what objectRowDetails already holds for the same LDAP name, so
     * several fields writing one attribute add up. userAccountControl ORs into 512 or the stored
     * value, msRTCSIP-OptionFlags adds, and groupType joins localized scope and type labels. Any
     * other name, or any failure, returns null.
     */
    public static Object getSpecialAttributeValue(JSONObject objectRowDetails, String ldapName, Object value, IComponent iComponent, AdventNetResourceBundle rb) {
        try {
            //userAccountControl Handling
            if ( "userAccountControl".equalsIgnoreCase(ldapName) ) {
                Long returnValue = 0x0200L;//Include Normal account
                if ( objectRowDetails.has(ldapName) ) {
                    JSONObject valueDetails = objectRowDetails.getJSONObject(ldapName);
                    // The stored value is the String this branch returned for an earlier field.
                    if( valueDetails.get("value") != null ) {
                        returnValue = new Long((String)valueDetails.get("value"));
                    }
                }
                // Example: a stored "512" and a new value "2" give "514".
                if ( value != null && !value.equals("") ) {
                    Long newValue = new Long((String)value);
                    returnValue = (returnValue.longValue() | newValue.longValue());
                }
                return returnValue.toString();
            }

            //msRTCSIP-OptionFlags Handling
            else if ( "msRTCSIP-OptionFlags".equalsIgnoreCase(ldapName) ) {
                // Sums integers, for example a stored 1 and a new 2 give 3; the stored value must
                // be an Integer.
                Integer returnValue = 0;
                if ( objectRowDetails.has(ldapName) ) {
                    JSONObject valueDetails = objectRowDetails.getJSONObject(ldapName);
                    if( valueDetails.get("value") != null ) {
                        returnValue = (Integer) valueDetails.get("value");
                    }
                }
                if ( value != null ) {
                    Integer newValue = (Integer)value;
                    returnValue += newValue;
                }
                return returnValue;
            }

            //groupType Handling
            else if ( "groupType".equalsIgnoreCase(ldapName) ) {
                String returnValue = null;
                if ( objectRowDetails.has(ldapName) ) {
                    JSONObject valueDetails = objectRowDetails.getJSONObject(ldapName);
                    if( valueDetails.get("value") != null ) {
                        returnValue = (String) valueDetails.get("value");
                    }
                }
                // Scope labels go in front of the stored text and type labels after it, so
                // "global" followed by "security" yields the global label, a comma and the
                // security label. Unknown values keep the stored text.
                String valueI18n = ((FcGroupProperties)iComponent).getValue();
                switch(valueI18n) {
                    case "domainLocal":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.domain_local");
                        returnValue=(returnValue == null) ? valueI18n : valueI18n + ", "+returnValue;
                        break;

                    case "global":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.global");
                        returnValue=(returnValue == null) ? valueI18n : valueI18n + ", "+returnValue;
                        break;

                    case "universal":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.universal");
                        returnValue=(returnValue == null) ? valueI18n : valueI18n + ", "+returnValue;
                        break;

                    case "security":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.security");
                        returnValue=(returnValue == null) ? valueI18n : returnValue + ", "+valueI18n;
                        break;

                    case "distribution":
                        valueI18n = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.distribution");
                        returnValue=(returnValue == null) ? valueI18n : returnValue + ", "+valueI18n;
                        break;
                        
                    default:
                        break;
                }
                return returnValue;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * Turns one object's visible fields into JSON keyed by LDAP name, each entry holding canEdit,
     * value, validationIds and maxLength. Fields are processed in container order, and a later
     * attribute with the same LDAP name replaces the earlier entry, except that the special names
     * combine with it. Null values produce no entry.
     */
    public static JSONObject getSingleObjValuesList(FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb) {

        JSONObject objectRowDetails = new JSONObject();

        try {
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField =  e.nextElement();
                if(!fcLayoutField.getIsHidden()) {
                    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                    if(fcAttributesList != null && fcAttributesList.size() > 0) {
                        for (FcAttributes fcAttr : fcAttributesList) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("canEdit", fcLayoutField.canEditInBulkMgmtUI(fcAttr.getAttribColumnName()));

                            Object value = fcAttr.getAttribValue();

                            // The special value sees whatever entry earlier fields left in
                            // objectRowDetails.
                            if( needsSpecialHandling(fcAttr.getAttribLdapName()) ) {
                                value = getSpecialAttributeValue(objectRowDetails, fcAttr.getAttribLdapName(), value, fcLayoutField.getIComponent(), rb);
                            }

                            if(value != null) {
                                jsonObj.put("value", value);
                                jsonObj.put("validationIds", fcLayoutField.getValidationIds());
                                jsonObj.put("maxLength", fcLayoutField.getMaxLen());
                                objectRowDetails.put(fcAttr.getAttribLdapName(), jsonObj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objectRowDetails;
    }

    /**
     * Same as getSingleObjValuesList, but with upper-case keys and the attribute id as each
     * entry's key.
     */
    public static JSONObject getSingleObjValuesJSON(FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb) {

        JSONObject objectRowDetails = new JSONObject();

        try {
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField =  e.nextElement();
                if(!fcLayoutField.getIsHidden()) {
                    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                    if(fcAttributesList != null && fcAttributesList.size() > 0) {
                        for (FcAttributes fcAttr : fcAttributesList) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("CAN_EDIT", fcLayoutField.canEditInBulkMgmtUI(fcAttr.getAttribColumnName()));

                            Object value = fcAttr.getAttribValue();

                            if( needsSpecialHandling(fcAttr.getAttribLdapName()) ) {
                                value = getSpecialAttributeValue(objectRowDetails, fcAttr.getAttribLdapName(), value, fcLayoutField.getIComponent(), rb);
                            }

                            if(value != null) {
                                jsonObj.put("VALUE", value);
                                jsonObj.put("VALIDATION_IDS", fcLayoutField.getValidationIds());
                                jsonObj.put("MAX_LENGTH", fcLayoutField.getMaxLen());
                                objectRowDetails.put(fcAttr.getAttribId().toString(), jsonObj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectRowDetails;
    }

    /**
     * True when the object's result data has any row in the bulk tables.
     */
    public static boolean isSingleObjPropsAvailableForAudit(Long templateCategoryId, Long objectIndexId, boolean fetchArchiveData, Long archiveTime) {
        boolean returnValue = false;
        DataObject dataObj = getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.resultDataId, templateCategoryId, fetchArchiveData, archiveTime);
        if ( !dataObj.isEmpty() ) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Builds an audit view of one object as a map of display name to value, read from its result
     * data in the bulk tables. Template name, user flags, account status and option flags get
     * their own keys, and only values of the selected IAM apps are included. A failure returns the
     * entries built so far.
     */
    public static HashMap getSingleObjPropsForAudit(Long templateCategoryId, Long objectIndexId, String domainName, Long loginId, AdventNetResourceBundle rb, boolean fetchArchiveData, Long archiveTime) {
        HashMap objectProperties = new HashMap();
        try {
            boolean savePassword = PasswordUtil.getSavePasswordValue();
            // Data provider values for this category, login and domain, reused by
            // getResultDataContainer and, through prop, by each field's display conversion.
            Hashtable dpValues = FcLayoutUtil.getDPValues(templateCategoryId, loginId, domainName, rb,false);

            boolean isModification = (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0);

            FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getResultDataContainer(objectIndexId, templateCategoryId, rb, domainName, loginId, null, null, null, null, false, dpValues, fetchArchiveData, archiveTime);

            Properties prop = new Properties();
            prop.put("domainName", domainName);
            prop.put("loginId", loginId);
            prop.put("dpValues", dpValues);

            DataObject dataObj = getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.resultDataId, templateCategoryId, fetchArchiveData, archiveTime);
            FcBulkExecuteFormFlow.fillFieldsFromBulkLayoutTables(resultDataContainer, dataObj, templateCategoryId, prop, rb);
            IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(resultDataContainer);
            // 512 is the starting value into which every userAccountControl value is ORed.
            long userAccountControl = 512L;//Include Normal account
            long lcsOptionFlags = 0;
            Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(objectIndexId, fetchArchiveData, archiveTime);
            String templateName = FcLayoutViewHandler.getLayoutName(layoutId, rb);

            // Without a layout name, the template name is taken from the audit object found in
            // ADSMAuditObjs by USER_INDEX and then from the audit properties table.
            if(templateName == null || templateName.isEmpty()) {
                Long objectId = null;
                try {
                    String tableName = "ADSMAuditObjs";

                    if(fetchArchiveData) {
                        tableName = tableName + "_"+archiveTime;
                    }

                    Criteria crit = new Criteria(Column.getColumn(tableName, "USER_INDEX"), objectIndexId, 0);
                    DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);

                    if (!dataObject.isEmpty()) {
                        Row row = dataObject.getFirstRow(tableName);
                        objectId = (Long)row.get("OBJECT_ID");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                templateName = getTemplateNameFromPropTable(fetchArchiveData, archiveTime, objectId);
            }

            ArrayList selectIamAppIds = new ArrayList();

            Iterator itr = dataObj.getRows("FcBulkUserSelectedIamAppVals");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                selectIamAppIds.add(row.get("IAMAPP_ID"));
            }
            // With no selected IAM app rows, app id 1 is taken as selected.
            if (selectIamAppIds.size() == 0) {
                selectIamAppIds.add(1);
            }
            objectProperties.put(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"), templateName);
            List<Long> m365DelayedTaskAttrFieldIdList = Arrays.asList(M365_DELAYED_TASK_ATTRFIELD_IDS);

            Enumeration<FcLayoutField> e = resultDataContainer.elements();

            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField =  e.nextElement();

                // Delayed task fields are skipped before any other test.
                if (m365DelayedTaskAttrFieldIdList.contains(fcLayoutField.getFieldId())) {//Skip Delayed Task Fields
                    continue;
                }

                Integer iamAppId = fcLayoutField.getIamAppId();
                int componentId = fcLayoutField.getComponentId().intValue();

                // A field is listed when its value is non-empty for this mode (or its component is
                // 4), and when it has no app id, its app is selected, or it has child fields.
                if( ((!fcLayoutField.getIComponent().hasEmptyValue(isModification)) || (componentId == 4)) &&
                        ((iamAppId == null) || (selectIamAppIds.contains(iamAppId) || (fcLayoutField.getChildFieldArr() != null && fcLayoutField.getChildFieldArr().size() > 0)))) {

                    // setValueForAuditDisplay converts the field's value into display form before
                    // the attributes are read.
                    fcLayoutField.setValueForAuditDisplay(prop, resultDataContainer);
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                    for (FcAttributes fcAttribute : fcAttributeList) {
                        String ldapName = fcAttribute.getAttribLdapName();
                        String keyForHashMap = rb.getString(fcAttribute.getAttribDisplayName());
                        // Custom fields use their LDAP name as the key and photo components their
                        // photo attribute, instead of the localized display name.
                        if(fcLayoutField.getIsCustomField()) {
                            keyForHashMap = fcAttribute.getAttribLdapName();
                        }
                        if(fcLayoutField.getComponentId().longValue() == 159L) {
                            keyForHashMap = ((FcPhotoFileUpload) fcLayoutField.getIComponent()).getPhotoAttribute();
                        }

                        Object object = fcAttribute.getAttribValue();
                        if (object != null) {

                            // userAccountControl and option flags are accumulated across fields
                            // and written once after the loop.
                            if (ldapName.equals("userAccountControl")) {
                                userAccountControl |= Long.parseLong(object.toString());
                                continue;
                            }
                            if (ldapName.equals("msRTCSIP-OptionFlags")) {
                                 lcsOptionFlags += Long.parseLong(object.toString());
                                continue;
                            }
                            if (ldapName.equals("userFlags")) {
                                objectProperties.put(rb.getString("admp.common.attrib_disp_name.user_flags"), object.toString());
                                continue;
                            }
                            // These four list-valued attributes accumulate the first value of each
                            // field under one key. Example: [A] then [B] give [A, B]; if the
                            // stored list already holds the new value, the entry is replaced by
                            // the new list.
                            if(ldapName.equals("dLMemRejectPerms") || ldapName.equals("dLMemSubmitPerms") || ldapName.equals("authOrig") || ldapName.equals("unauthOrig")) {
                                ArrayList attribVal = (ArrayList)objectProperties.get(keyForHashMap);
                                ArrayList objLst = (ArrayList)object;
                                if(attribVal != null && !attribVal.contains(objLst.get(0))) {
                                    attribVal.add(objLst.get(0));
                                    objectProperties.put(keyForHashMap, attribVal);
                                } else {
                                    objectProperties.put(keyForHashMap, objLst);
                                }
                                continue;
                            }

                            if (Arrays.asList(M365_AUDIT_NAMES).contains(ldapName)) {
                                keyForHashMap = keyForHashMap + " (M365)";
                                objectProperties.put(keyForHashMap, fcAttribute.getAttribValue().toString());
                                continue;
                            }

                            // Passwords are listed only when saving passwords is enabled.
                            if(ldapName.equalsIgnoreCase("password") && savePassword == false) {
                                continue;
                            }

                            // String values are trimmed and empty ones dropped; other objects are
                            // stored through toString.
                            if(object instanceof String) {
                                String value = object.toString().trim();
                                if(value.length() > 0) {
                                    objectProperties.put(keyForHashMap, value);
                                }
                            } else {
                                // For field 22030 the value becomes the object's O365 security
                                // group names read from the member-of table.
                                if(fcLayoutField.getFieldId().equals(22030L)) {
                                    object = getO365SecurityGroupsForAudit(objectIndexId);
                                }
                                objectProperties.put(keyForHashMap, object.toString());
                            }
                        }
                    }
                }
            }
            // Account status is added only for user creation and user modification.
            if (userAccountControl > 0 && ((templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) ==0))) {
                objectProperties.put(rb.getString("admp.common.attrib_disp_name.account_status"), userAccountControl);
            }
            if (lcsOptionFlags > 0) {
                objectProperties.put(rb.getString("reports.user.option_flag"), lcsOptionFlags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectProperties;
    }

    /**
     * Returns the display names of O365 groups of the listed types that the object belongs to,
     * read by joining O365Groups to FcBulkO365MemberOfVals on GROUP_ID and MEMBER_OF and limited
     * to the object index id and the result data type. Returns the names read so far on failure.
     */
    public static ArrayList<String> getO365SecurityGroupsForAudit(Long objectIndexId) {
        ArrayList<String> securityGroupsList = new ArrayList<>();
        try {
            String[] groupTypes = { "Security", "Microsoft 365 Group", "UnifiedGroup" };
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Groups"));
            query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"));
            query.addJoin(new Join("O365Groups", "FcBulkO365MemberOfVals", new String[] { "GROUP_ID" }, new String[] { "MEMBER_OF" }, 2));
            Criteria criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_TYPE"), groupTypes, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkO365MemberOfVals", "OBJECT_INDEX_ID"), (Object)objectIndexId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("FcBulkO365MemberOfVals", "OBJECT_INDEX_TYPE"), (Object)FcExecuteActionConstants.resultDataId, 0));
            query.setCriteria(criteria);
            final DataObject dObj = Objects.requireNonNull(CommonUtil.getPersistence()).get(query);
            if (!dObj.isEmpty()) {
                final Iterator<?> itr = dObj.getRows("O365Groups");
                while (itr.hasNext()) {
                    final Row row = (Row)itr.next();
                    securityGroupsList.add((String)row.get("DISPLAY_NAME"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return securityGroupsList;
    }

	/*
	 * Description :: This method will return the properties of multiple objects
	 * 
	 * Param : Hashtable - Detail tables of objects. audit object id as key and table as its value
	 * loginId
	 * columnNameList - ArrayList.
	 */
	public static Hashtable getMultipleObjPropsForAudit(Hashtable detailsTable, Long loginId ,AdventNetResourceBundle rb ,ArrayList columnNameList ,boolean fetchArchiveData, Long archiveTime, Hashtable resultList)
	{
		// Builds audit views for many audit objects at once, keyed by audit object id, each a list
		// of {AttrName, AttrValue} Hashtables. Object details and data provider values are read
		// once for all objects before each object is converted. columnNameList limits which
		// columns appear (null means all), and resultList only affects password masking.
		Hashtable objToResult = new Hashtable();
		Long objectId = null;
		String domainName = null;
		
		ArrayList<Long> userIndexVals = new ArrayList<Long>();
		ArrayList<String> objectDomainsList = new ArrayList<String>(); 
		// Gathers every USER_INDEX and each distinct OBJECT_DOMAIN, so one bulk read and one data
		// provider read cover all objects.
		for(Object ent : detailsTable.entrySet()) {
			Map.Entry<Long, Hashtable> entry = (Map.Entry<Long, Hashtable>) ent;
			Long key = entry.getKey();			
			Hashtable value = entry.getValue();	
			if(value.get("USER_INDEX") != null){
				userIndexVals.add((Long)value.get("USER_INDEX"));
				if(!objectDomainsList.contains((String)value.get("OBJECT_DOMAIN"))) {
					objectDomainsList.add((String)value.get("OBJECT_DOMAIN"));
				}
			}
		}
		
		String[] objectDomains = new String[objectDomainsList.size()];
		objectDomains = objectDomainsList.toArray(objectDomains);
		
		Long[] userIndexArray = new Long[userIndexVals.size()];
		userIndexArray = userIndexVals.toArray(userIndexArray);
		
		// The bulk read uses the user creation category's tables for every object.
		Hashtable dataObjects = getObjectDetailsFromDB(userIndexArray, new Integer[]{FcExecuteActionConstants.resultDataId},FcExecuteActionConstants.userCreationTemplateCategoryId, fetchArchiveData, archiveTime);
		// Data provider values for five categories and all domains, keyed "<category
		// id>_<domain>".
		Hashtable dpValuesList = FcLayoutUtil.getDPValues(new Long[] {FcExecuteActionConstants.userCreationTemplateCategoryId,FcExecuteActionConstants.groupCreationTemplateCategoryId,FcExecuteActionConstants.contactCreationTemplateCategoryId,FcExecuteActionConstants.userModificationTemplateCategoryId, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId}, loginId, objectDomains, rb,false);
		for(Object ent : detailsTable.entrySet()) {
			Map.Entry<Long, Hashtable> entry = (Map.Entry<Long, Hashtable>) ent;
			Long key = entry.getKey();			
			Hashtable detailsHash = entry.getValue();	

			ArrayList objectProperties = new ArrayList();
			
			// The DataObject for this object's result data, keyed "<USER_INDEX>_<type>".
			DataObject dataObj = (DataObject) dataObjects.get(detailsHash.get("USER_INDEX")+"_"+(new Integer(FcExecuteActionConstants.resultDataId)).toString());			
			
			Long userIndexId = null;
			Long tempCategoryId = null;
			userIndexId = (Long)detailsHash.get("USER_INDEX");
			try {
				//fetching template category id; defaults to user creation
				objectId = key;
				domainName = (String) detailsHash.get("OBJECT_DOMAIN");
				tempCategoryId = (Long) detailsHash.get("TEMPLATE_CATEGORY_ID");
				// Objects without TEMPLATE_CATEGORY_ID are treated as user creation.
				if(tempCategoryId==null) {
					tempCategoryId = FcExecuteActionConstants.userCreationTemplateCategoryId;
				}
				Hashtable dpValues = (Hashtable) dpValuesList.get(tempCategoryId.toString()+"_"+domainName);
				FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getResultDataContainer(userIndexId, tempCategoryId, rb , domainName, loginId, null, null, null, null, false, dpValues ,fetchArchiveData, archiveTime);
				Properties prop = new Properties();
				prop.put("domainName", domainName);
				prop.put("loginId", loginId);
				prop.put("dpValues", dpValues);
				FcBulkExecuteFormFlow.fillFieldsFromBulkLayoutTables(resultDataContainer, dataObj, tempCategoryId, prop, rb);
				IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(tempCategoryId);
	            iMgmtHandler.updateFieldsAttributes(resultDataContainer);
				
				long userAccountControl = 0x0200L;
				long lcsOptionFlags = 0x000L;
				
				Criteria uacCri = new Criteria(new Column("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), userIndexId, 0);
				Row uacRow = dataObj.getRow("FcBulkUserSingleVals", uacCri);
				String uacDBValue = "";
				// An ACCOUNT_STATUS stored in the single-value row, when present, wins over the
				// userAccountControl computed below.
				if(uacRow != null && uacRow.get("ACCOUNT_STATUS") != null) {
					uacDBValue = (String) uacRow.get("ACCOUNT_STATUS");
				}
				boolean isModification = tempCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0;
				Enumeration<FcLayoutField> e = resultDataContainer.elements();
				while(e.hasMoreElements()) {
					FcLayoutField fcLayoutField  = e.nextElement();
					int componentId = fcLayoutField.getComponentId().intValue();
					// Empty fields are skipped unless the component is 4.
					if(fcLayoutField.getIComponent().hasEmptyValue(isModification) && componentId!=4){
						continue;
					}
					fcLayoutField.setValueForAuditDisplay(prop, resultDataContainer);
					ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
					for(FcAttributes fcAttribute:fcAttributeList) { 
						String ldapName = fcAttribute.getAttribLdapName();
						String columnName = fcAttribute.getAttribColumnName(); 
						String keyForHashMap = rb.getString(fcAttribute.getAttribDisplayName());
						if(fcLayoutField.getIsCustomField()) {
							keyForHashMap = fcAttribute.getAttribLdapName();
						}
						if(fcLayoutField.getComponentId().longValue() == 159L){
							keyForHashMap = ((FcPhotoFileUpload)fcLayoutField.getIComponent()).getPhotoAttribute();
						}
						Object object = fcAttribute.getAttribValue();
						
						// A null columnNameList keeps every column; otherwise only the listed
						// column names are kept.
						if( (object != null) && ((columnNameList == null)||(columnNameList.contains(columnName))) ) {
							if(ldapName.equals("userAccountControl")) {//NO I18N
								userAccountControl = userAccountControl | Long.parseLong(object.toString());
							}else if (ldapName.equals("msRTCSIP-OptionFlags")){//No I18N
								lcsOptionFlags = lcsOptionFlags + Long.parseLong(object.toString()); 
							}
							else if(ldapName.equals("userFlags")) {//NO I18N
								Hashtable objectPropertiesRow = new Hashtable();
								objectPropertiesRow.put(new String("AttrName"), rb.getString("admp.common.attrib_disp_name.user_flags"));
								objectPropertiesRow.put(new String("AttrValue"), object.toString());
								objectProperties.add(objectPropertiesRow);
							}
							else if(ldapName.equals("password")) {//NO I18N
								// Passwords appear only when saving passwords is enabled. With
								// hiding enabled they are masked, unless a resultList is given and
								// SHARE_PASSWORD_AFTER_WFTASK_EXECUTION is true.
								if(PasswordUtil.getSavePasswordValue()) {
									Hashtable objectPropertiesRow = new Hashtable();
									objectPropertiesRow.put(new String("AttrName"), keyForHashMap);
									if(PasswordUtil.getHidePasswordValue()){
										String propValue = object.toString().trim();
										if((resultList == null) || ( (resultList != null) && !Boolean.valueOf(ADSMPersUtil.getSyMParameter("SHARE_PASSWORD_AFTER_WFTASK_EXECUTION")) ) ) {
											propValue = CommonUtil.getMaskValue();
										}
										objectPropertiesRow.put("AttrValue", propValue); 
									}
									else {
										objectPropertiesRow.put(new String("AttrValue"), object.toString().trim());
									}
									objectProperties.add(objectPropertiesRow);
								}
							}
							else if(object instanceof ArrayList){
								// List values become "[a], [b]"; an empty list adds nothing.
								String value="";
								ArrayList ar = (ArrayList)object;
								if(ar.size()>0) {
									value = "[" + ar.get(0) +"]";
								}
								for(int i=1;i<ar.size();i++) {
									value = value + ", ["+ ar.get(i) + "]";//No I18N
								}
								if(value.length()>0) {
									Hashtable objectPropertiesRow = new Hashtable();
									objectPropertiesRow.put(new String("AttrName"), keyForHashMap);
									objectPropertiesRow.put(new String("AttrValue"), value);
									objectProperties.add(objectPropertiesRow);
								}
							}
							else if(object instanceof String) {
								String value = ((String) object).toString().trim();
								if(value.length()>0) {
									// LOGON_HOURS values are turned into readable text through
									// convertlogonHoursText.
									if(columnName.equalsIgnoreCase("LOGON_HOURS")) {
										value = convertlogonHoursText(loginId, value, rb);
									}
									Hashtable objectPropertiesRow = new Hashtable();
									objectPropertiesRow.put(new String("AttrName"), keyForHashMap);
									objectPropertiesRow.put(new String("AttrValue"), value);
									objectProperties.add(objectPropertiesRow);	
								}
							}
							else {
								Hashtable objectPropertiesRow = new Hashtable();
								objectPropertiesRow.put(new String("AttrName"), keyForHashMap);
								objectPropertiesRow.put(new String("AttrValue"), object.toString());
								objectProperties.add(objectPropertiesRow);
							}
						}
					}
				}
				//setting user account control
				if(userAccountControl>0 && ((tempCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)||(tempCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)||(tempCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId)==0)||(tempCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId)==0))) {					
					// Added for the user and computer creation and modification categories.
					Hashtable objectPropertiesRow = new Hashtable();
					objectPropertiesRow.put(new String("AttrName"), rb.getString("admp.common.attrib_disp_name.account_status"));
					if((uacDBValue != null) && !uacDBValue.isEmpty()) {
						objectPropertiesRow.put(new String("AttrValue"), uacDBValue);
					}else {
						objectPropertiesRow.put(new String("AttrValue"), userAccountControl);
					}
					objectProperties.add(objectPropertiesRow);				
				}
				//Set Template Name in Audit Data
				if(tempCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
					// The template name is added only for user creation, taken from the layout or
					// from the audit properties table.
					Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(userIndexId, fetchArchiveData, archiveTime);					
					String templateName = FcLayoutViewHandler.getLayoutName(layoutId,rb); 
					if((templateName == null) || (templateName.isEmpty())) {
						templateName = getTemplateNameFromPropTable(fetchArchiveData, archiveTime, objectId); 
					}
					Hashtable objectPropertiesRow = new Hashtable();
					objectPropertiesRow.put(new String("AttrName"), rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
					objectPropertiesRow.put(new String("AttrValue"), templateName);
					objectProperties.add(objectPropertiesRow);
				}
				if(lcsOptionFlags > 0) {
					Hashtable objectPropertiesRow = new Hashtable();
					objectPropertiesRow.put(new String("AttrName"), rb.getString("reports.user.option_flag"));
					objectPropertiesRow.put(new String("AttrValue"), lcsOptionFlags);
					objectProperties.add(objectPropertiesRow);
				}
				Criteria criteria = null;
				// The auth token used, when ADSMAuditDetails records one for this audit id, is
				// added as its own entry.
				if(objectId != null) {
					criteria = new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_ID"), objectId, 0 );//No I18N
				 
					DataObject dataObject = CommonUtil.getPersistence(new boolean[]{}).get("ADSMAuditDetails", criteria);
					Row row = dataObject.getRow("ADSMAuditDetails");
					
					if(row != null && row.get("AUTHTOKEN_USED") != null){ //No I18N
						String authToken = (String) row.get("AUTHTOKEN_USED"); //No I18N
						Hashtable<String, String> details = new Hashtable();
						details.put("AttrName", rb.getString("admp.auth_token_audit"));
						details.put("AttrValue", authToken);
						objectProperties.add(details);
					}	
					
				}				
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Entries collected before any failure are still stored for the object.
			objToResult.put(objectId, objectProperties);
		}
		
		return objToResult;
	}

	/**
	 * Returns the PROP_VALUE of the audit object's properties rows with escaped new lines
	 * restored, or "" when there is none. When several rows match, the last one read wins. The
	 * connection is always closed.
	 */
	public static String getTemplateNameFromPropTable(boolean fetchArchiveData, Long archiveTime, Long objectId) {
		String templateName = "";
		Connection connection = null;
		DataSet dataSet = null; 
		try {
			String propsTable = fetchArchiveData ? "ADSMAuditObjProps_"+archiveTime : "ADSMAuditObjProps";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(propsTable));
			sq.addSelectColumn(Column.getColumn(propsTable, "OBJECT_ID"));
			sq.addSelectColumn(Column.getColumn(propsTable, "PROP_VALUE"));
			Criteria crit = new Criteria(Column.getColumn(propsTable, "OBJECT_ID"), objectId, 0); 
			sq.setCriteria(crit);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while(dataSet.next()) {
				templateName = (String) dataSet.getValue("PROP_VALUE"); 
			}
			templateName = EscapeUtil.deEscapeNewLineChars(templateName);

		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return templateName;
	}

	/**
     * Description :: This method will get the objects values list in the execution result
     **/
    public static JSONArray getValuesList (JSONArray objectDetailsArray,AdventNetResourceBundle rb) 
    {
    	// Turns each object entry into a JSON holding objectIndexId, objectGuid,
    	// validationStatusMsg, creationMessage and objectRowDetails. Each entry needs
    	// objectDetails holding an FcFormDataContainer plus both message keys; a failure returns
    	// the entries built so far.
    	JSONArray objectsList = new JSONArray();
		try
		{
			for(int i=0; i< objectDetailsArray.length(); i++)
			{

				JSONObject objectDetailsObj = objectDetailsArray.getJSONObject(i);
				JSONObject singleObjectDetails = new JSONObject();
				FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) objectDetailsObj.get("objectDetails");
				//objectIndexId
				Long objectIndexId = objectDetailsObj.getLong("objectIndexId");
				String objectGuid = "";
				// objectGuid stays "" when the entry has none.
				if(objectDetailsObj.has("objectGuid") && objectDetailsObj.getString("objectGuid") != null) {
					objectGuid = objectDetailsObj.getString("objectGuid");
				}
				
				JSONObject objectRowDetails = getSingleObjValuesList(fcFormDataContainer,rb);
				singleObjectDetails.put("objectIndexId", objectIndexId);
				singleObjectDetails.put("objectGuid", objectGuid);
				singleObjectDetails.put("validationStatusMsg", objectDetailsObj.getString("validationStatusMsg"));
				singleObjectDetails.put("creationMessage", objectDetailsObj.getString("creationMessage"));
				singleObjectDetails.put("objectRowDetails",objectRowDetails);
				objectsList.put(singleObjectDetails);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return objectsList;
    }

    public static JSONArray getValuesJSON(JSONArray objectDetailsArray,int startIndex,int range,AdventNetResourceBundle rb)
    {
    	JSONArray objectsList = new JSONArray();
		try
		{
			if(startIndex < 1) {
				startIndex = 1;
			}
			int toIndex = startIndex+range-1;
			for(int i=startIndex-1; (i< objectDetailsArray.length() && i<toIndex); i++)
			{

				JSONObject objectDetailsObj = objectDetailsArray.getJSONObject(i);
				JSONObject singleObjectDetails = new JSONObject();
				FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) objectDetailsObj.get("objectDetails");
				Long objectIndexId = objectDetailsObj.getLong("objectIndexId");
				JSONObject objectRowDetails = getSingleObjValuesJSON(fcFormDataContainer, rb);
				String creationMessage = objectDetailsObj.optString("creationMessage","-");
				if(creationMessage != null && creationMessage.equals("")) {
					creationMessage = "-";
				}
				objectRowDetails.put("creationMessage", creationMessage);
				objectRowDetails.put("objectIndexId", objectIndexId);
				objectRowDetails.put("validationStatusMsg", objectDetailsObj.getString("validationStatusMsg"));
				objectsList.put(objectRowDetails);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return objectsList;
    }

	public static void fillAuthorizedFields(HttpServletRequest request,FcFormDataContainer fcFormDataContainer,Long templateCategoryId, String domainName, Long parentactionId) {
		fillAuthorizedFields(request, fcFormDataContainer, templateCategoryId, domainName, parentactionId, null);
	}

	public static void fillAuthorizedFields(HttpServletRequest request, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, String domainName, Long parentactionId, Hashtable layoutCache) {
		fillAuthorizedFields(ClientUtil.getAuthObject(request), fcFormDataContainer, templateCategoryId, domainName, parentactionId, layoutCache, null);
	}

	public static void fillAuthorizedFields(ADMPAuthObject authObject,FcFormDataContainer fcFormDataContainer,Long templateCategoryId, String domainName, Long parentactionId) {
		fillAuthorizedFields(authObject, fcFormDataContainer, templateCategoryId, domainName, parentactionId, null, null);
	}

	// ouDN is the DN of the OU
	public static ArrayList<FcLayoutField> fillAuthorizedFields(ADMPAuthObject authObject,FcFormDataContainer fcFormDataContainer,Long templateCategoryId, String domainName, Long parentactionId,Hashtable layoutCache, String ouDN) {
		return fillAuthorizedFields(authObject, fcFormDataContainer, templateCategoryId, domainName, parentactionId, layoutCache, ouDN, false);
	}

	public static ArrayList<FcLayoutField> fillAuthorizedFields(ADMPAuthObject authObject, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, String domainName, Long parentactionId, Hashtable layoutCache, String ouDN, boolean isUnAuthButReadOnly) {
		return fillAuthorizedFields(authObject, fcFormDataContainer, templateCategoryId, domainName, parentactionId, layoutCache, ouDN, isUnAuthButReadOnly, Boolean.TRUE);
	}	

	public static ArrayList<FcLayoutField> fillAuthorizedFields(ADMPAuthObject authObject,FcFormDataContainer fcFormDataContainer,Long templateCategoryId,String domainName,Long parentactionId,Hashtable layoutCache,String ouDN,boolean isUnAuthButReadOnly,Boolean valueAuthCheck)
	{
		ArrayList<FcLayoutField> unAuthFieldsList = new ArrayList<FcLayoutField>();

		try
		{
			IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
			iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
			iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);

			boolean isModifyObjectCategory = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);

			boolean isADDomain = FcLayoutUtil.getIsADDomain(domainName);

			ArrayList<String> domainList=new ArrayList<String>();

			Long loginId = authObject.getLoginId();
			boolean appendGroups = HelpdeskUtil.appendGroups(loginId);
			ArrayList includeGroupOUList = null;
			ArrayList tempIncludeGroupOUList = null;
			ArrayList excludeGroupOUList = null;
			ArrayList tempExcludeGroupOUList = null;
			Criteria groupTypeCriteria = null;

			if(!isADDomain)
			{
				domainList = DomainUtil.getConfiguredDomainNamesList();
			}

			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));

			if (templateCategoryId.equals(FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID)) {
				mgmtLog.log(Level.FINE,"Getting Delegated Include GroupOU list");
				includeGroupOUList = HelpdeskUtil.getDelegatedIncludeGroupOUList(domainName, loginId);
				mgmtLog.log(Level.FINE,"Getting Delegated Exclude GroupOU list");
				excludeGroupOUList = HelpdeskUtil.getDelegatedExcludeGroupOUList(domainName, loginId);
				mgmtLog.log(Level.FINE,"Getting Group Type Criteria Starts");
				groupTypeCriteria = HelpdeskUtil.getGroupTypeCriteria(domainName, loginId,isOUDelegation);
				mgmtLog.log(Level.FINE,"Getting Group Type Criteria ends");
			}

			while(e.hasMoreElements())
			{
				FcLayoutField fcField = e.nextElement();

				ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();

				if(fcAttributesList != null && fcAttributesList.size() >0 )
				{
					Long actionId = null;
					boolean isAuthorized = false;
					for(FcAttributes fcAttributes : fcAttributesList)
					{

						if(isOUDelegation && fcField.getActionId() !=null && !fcField.getActionId().equals(0L)){
							actionId = fcField.getActionId();
						}

						if(actionId==null){
							if(isModifyObjectCategory )
							{

							    if(fcAttributes.getModifyId() !=null)
								{
							        actionId = fcAttributes.getModifyId();
								}
								else if(mbxModCategoryIdsForAuthCheck.contains(templateCategoryId)){

									if(fcField.getActionId()!=null && !fcField.getActionId().equals(0L)){
										actionId = fcField.getActionId();
									}
								}
							}
							else
							{
								actionId = fcAttributes.getActionId();
							}
						}


						/* Field 44001 is always checked against action 51028 */
						if(fcField.getFieldId().equals(44001L))
						{
							actionId = 51028L;
						}

						if(isUnAuthButReadOnly)
						{
							isAuthorized = false;
						}
						else
						{
							if(isADDomain)
							{
								if(actionId !=null)
								{
									isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, actionId);
								}
								else
								{
									isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, parentactionId);
								}
							}
							else
							{
								if(actionId != null)
								{
									isAuthorized = ClientUtil.checkAuthorization(authObject, domainList, actionId);
								}
								else
								{
									isAuthorized = ClientUtil.checkAuthorization(authObject, domainList, parentactionId);
								}
							}


							if(ouDN !=null && !ouDN.equals("") && actionId!=null && isOUDelegation){
								HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
								if (ouAndExcludeMapForAction != null) {
									if (templateCategoryId.equals(FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID)) {
										mgmtLog.log(Level.FINE,"Getting Include Exclude Group OUMap Starts");
										tempIncludeGroupOUList = new ArrayList();
										tempIncludeGroupOUList.addAll(includeGroupOUList);

										tempExcludeGroupOUList = new ArrayList();
										tempExcludeGroupOUList.addAll(excludeGroupOUList);
										Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, actionId, isOUDelegation, authObject, tempIncludeGroupOUList, tempExcludeGroupOUList, appendGroups, groupTypeCriteria);

										mgmtLog.log(Level.FINE,"Getting Include Exclude Group OUMap Ends");
										ArrayList groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
										ArrayList groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");

										isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList,groupExcludeList,ouAndExcludeMapForAction,loginId,ouDN);
									} else {
										isAuthorized = HelpdeskUtil.isAuthorizedObject(ouDN, ouAndExcludeMapForAction, true);
									}
								} else {
									isAuthorized = false;
								}
							}
						}

						if(isAuthorized)
						{
							fcField.setActionId(actionId);
							break;
						}
						else
						{
							/*Resetting to null so that it can be set during next iteration*/
							actionId = null;
						}
					}

					fcField.setIsAuthorized(isAuthorized);

					if(valueAuthCheck)
					{
						JSONObject authorizationDetails = new JSONObject();
						authorizationDetails.put("authObject", authObject);
						authorizationDetails.put("domainName", domainName);
						authorizationDetails.put("templateCategoryId", templateCategoryId);
						if(ouDN !=null)
						{
							authorizationDetails.put("ouDN", ouDN);
						}

						for(FcAttributes fcAttr : fcAttributesList)
						{
							boolean isAttributeAuthorized = false;

							if(isModifyObjectCategory)
							{

							    if(fcAttr.getModifyId() !=null)
								{
							        actionId = fcAttr.getModifyId();
								}
								else if(mbxModCategoryIdsForAuthCheck.contains(templateCategoryId)){
									actionId = fcField.getActionId();
								}
							}
							else
							{
								actionId = fcAttr.getActionId();
							}

							if(isUnAuthButReadOnly)
							{
								authorizationDetails.put(fcAttr.getAttribColumnName(), false);
							}
							else
							{
								if(actionId != null)
								{
									if(isADDomain)
									{


										if(isOUDelegation && ouDN!=null){

											HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
											isAttributeAuthorized = HelpdeskUtil.isAuthorizedObject(ouDN,ouAndExcludeMapForAction,true);
											authorizationDetails.put(fcAttr.getAttribColumnName(), isAttributeAuthorized);
										}
										else{
											isAttributeAuthorized = ClientUtil.checkAuthorization(authObject, domainName, actionId);
											if(!isOUDelegation && !isAttributeAuthorized && fcAttr.getModifyId() !=null && fcAttr.getModifyId().equals(MgmtActionIdConstants.USERS_ENABLE_DISABLE_ACTIONID)) {
												isAttributeAuthorized = HelpdeskUtil.isAuthorizedAction(authObject.getLoginId(), 1208L);
											}

											authorizationDetails.put(fcAttr.getAttribColumnName(), isAttributeAuthorized);
										}
									}
									else
									{
										isAttributeAuthorized = ClientUtil.checkAuthorization(authObject, domainList, actionId);
										authorizationDetails.put(fcAttr.getAttribColumnName(), isAttributeAuthorized);
									}
								}

							}


							if(isAttributeAuthorized && fcField.getIsComponentLevelAuthorized())
							{
								fcField.setIsAuthorized(true);
							}

						}
						if(layoutCache!=null){
							Hashtable fieldCache = new Hashtable();
							if(layoutCache.containsKey(fcField.getFieldId())){
								fieldCache = (Hashtable)layoutCache.get(fcField.getFieldId());
							}
							mgmtLog.log(Level.FINE,"Setting Authorization Details strats");
							fcField.getIComponent().setAuthorizationDetails(fcField, authorizationDetails, fieldCache);
							mgmtLog.log(Level.FINE,"Setting Authorization Details ends");

							layoutCache.put(fcField.getFieldId(), fieldCache);

						}else{
							mgmtLog.log(Level.FINE,"Setting Authorization Details strats");
							fcField.getIComponent().setAuthorizationDetails(fcField, authorizationDetails);
							mgmtLog.log(Level.FINE,"Setting Authorization Details ends");
						}
					}

					if(!fcField.getIsAuthorized() && !fcField.getIsTemplateData())
					{
						unAuthFieldsList.add(fcField);
					}
				}
			}
		}
		catch(Exception e)
		{
			logg.log(Level.INFO,"Error occurred while setting Authorized fields");
			e.printStackTrace();
		}

		return unAuthFieldsList;
	}

	public static String getOUNameFromContainer(FcFormDataContainer fcFormDataContainer){
		String ouDN = null;
		try
		{
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while(e.hasMoreElements())
			{
				FcLayoutField fcField = e.nextElement();
				if(fcField.getComponentId()==7 || fcField.getComponentId()==67)
				{

					JSONObject compValsJson =   fcField.getIComponent().serializeToJSONObject();
					if(compValsJson.has("dn"))
					{
						ouDN = compValsJson.getString("dn");
					}
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ouDN;
	}

	public static String getOUNameFromContainer(FcFormDataContainer fcFormDataContainer,String domainName,ADMPAuthObject authObject){
		String ouDN = null;
		try
		{
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while(e.hasMoreElements())
			{
				FcLayoutField fcField = e.nextElement();
				if(fcField.getComponentId()==7 || fcField.getComponentId()==67)
				{

					JSONObject compValsJson =   fcField.getIComponent().serializeToJSONObject();
					if(compValsJson.has("dn"))
					{
						ouDN = compValsJson.getString("dn");
						ArrayList ouList=new ArrayList();
						boolean isAuthorized = false;
						HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, fcField.getActionId(), authObject);
						if(ouAndExcludeMap!=null && !ouAndExcludeMap.isEmpty()){
							ouList = new ArrayList(ouAndExcludeMap.keySet());
							isAuthorized = HelpdeskUtil.isAuthorizedObject(ouDN,ouAndExcludeMap,true);
						}
						if(!isAuthorized && !ouList.isEmpty()){
							ouDN = ouList.get(0).toString();
						}

					}
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ouDN;
	}

	public static void resetFieldAuthorization(FcLayout fcExecuteFormLayout,ADMPAuthObject authObject,Long parentactionId)
	{
		ArrayList<FcLayoutTab> fcLayoutTabList = fcExecuteFormLayout.getFcLayoutTabList();
		int tabCount = fcLayoutTabList.size();

		for(int ind1=0;ind1<tabCount;ind1++ )
		{
			FcLayoutTab fcLayoutTab = fcLayoutTabList.get(ind1);
			ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();

			if(fcLayoutSubTabGroupList != null )
			{
				int subTabGroupCount = fcLayoutSubTabGroupList.size();

				for(int ind2=0;ind2<subTabGroupCount;ind2++ )
				{
					FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(ind2);

					boolean isOptionTab = fcLayoutSubTabGroup.getIsOptionTab();
					ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();

					int subTabCount = fcLayoutSubTabList.size();

					for(int ind3=0;ind3<subTabCount;ind3++ )
					{
						FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(ind3);

						boolean isDefaultSelectedSubTab = fcLayoutSubTab.getIsDefaultSelectedSubTab();

						ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();

						int fieldGroupCount = fcLayoutFieldGroupList.size();

						for(int ind4=0;ind4<fieldGroupCount;ind4++ )
						{
							FcLayoutFieldGroup fcLayoutFieldGroup = fcLayoutFieldGroupList.get(ind4);
							ArrayList<FcLayoutField> fcLayoutFieldList = fcLayoutFieldGroup.getFcLayoutFieldsList();

							int fieldCount = fcLayoutFieldList.size();

							for(int ind5=0;ind5<fieldCount;ind5++ )
							{
								FcLayoutField fcLayoutField = fcLayoutFieldList.get(ind5);

								String domainName = fcExecuteFormLayout.getDomainName();
								boolean isADDomain = FcLayoutUtil.getIsADDomain(fcExecuteFormLayout.getDomainName());

								ArrayList<String> domainList = new ArrayList<String>();

								if(!isADDomain)
								{
									domainList = DomainUtil.getConfiguredDomainNamesList();
								}


								Long actionId = fcLayoutField.getActionId();

								boolean isAuthorized;

								if(isADDomain)
								{
									if(actionId !=null)
									{
										isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, actionId);
									}
									else
									{
										isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, parentactionId);
									}
								}
								else
								{
									if(actionId != null)
									{
										isAuthorized = ClientUtil.checkAuthorization(authObject, domainList, actionId);
									}
									else
									{
										isAuthorized = ClientUtil.checkAuthorization(authObject, domainList, parentactionId);
									}
								}


								fcLayoutField.setIsAuthorized(isAuthorized);


							}
						}
					}
				}
			}
		}

	}

	public static void fillAuthorizedFieldsForWF(HttpServletRequest request,FcFormDataContainer fcFormDataContainer,Long templateCategoryId,String domainName)
	{
		try
		{
			ADMPAuthObject authObject = ClientUtil.getAuthObject(request);

			Long[] componentIdArr = {69L};
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));

			List<Long> componentIdList = Arrays.asList(componentIdArr);

			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			JSONObject authorizationDetails = new JSONObject();
			authorizationDetails.put("authObject", authObject);
			authorizationDetails.put("domainName", domainName);
			authorizationDetails.put("templateCategoryId", templateCategoryId);
			authorizationDetails.put("isWorkflowMode", true);


			while(e.hasMoreElements())
			{
				FcLayoutField fcField = e.nextElement();
				if(componentIdList.contains(fcField.getComponentId()))
				{
					fcField.getIComponent().setAuthorizationDetails(fcField, authorizationDetails);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static Long createWorkFlowRequest(Long objectCreationId,Long templateCategoryId,Long loginId,String domainName,JSONObject wfCreateRequestJson,AdventNetResourceBundle rb)
	{
		return createWorkFlowRequest(objectCreationId,templateCategoryId,loginId,domainName,wfCreateRequestJson,rb,true);
	}

	public static Long createWorkFlowRequest(Long objectCreationId,Long templateCategoryId,Long loginId,String domainName,JSONObject wfCreateRequestJson,AdventNetResourceBundle rb,boolean isBulk)
	{
		return createWorkFlowRequest(objectCreationId,templateCategoryId,loginId,domainName,wfCreateRequestJson,rb,isBulk,null);
	}

	public static Long createWorkFlowRequest(Long objectCreationId,Long templateCategoryId,Long loginId,String domainName,JSONObject wfCreateRequestJson,AdventNetResourceBundle rb,boolean isBulk,ArrayList<Hashtable> inputList)
	{
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)
		{
			return createUserCreationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb,isBulk,inputList);
		}
		else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0)
		{
			return createGroupCreationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb);
		}
		else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0)
		{
			return createContactCreationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb);
		}
		else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
		{
			return createUserModificationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb,inputList);
		}
		else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0)
		{
			return createComputerCreationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb);
		}else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
		{
			return createGroupModificationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb,inputList);
					
		}		
		else
		{
			return -1L;
		}
	}

    public static Long createUserCreationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb, boolean isBulk, ArrayList<Hashtable> inputList)
    {
        Long requestId = -1L;
        try {
            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            if(isBulk) {
                actionToPerform.put("RequestAction", 22L);
            } else {
                actionToPerform.put("RequestAction", 21L);
            }
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            if (inputList != null) {
                for(int i = 0; i < inputList.size(); i++){
                    Hashtable<String,Object> input = inputList.get(i);
                    String name = (String) input.get("name");
                    String value = (String) input.get("value");
                    Boolean isMultiple = (Boolean) input.get("isMultiple");
                    final AdmpInput admpInput = new AdmpInput(name, value, isMultiple.booleanValue());
                    multipleInputs.add(admpInput);
                }
            }
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            Long automationId=null;
            if(wfCreateRequestJson.has("automationId") && wfCreateRequestJson.getLong("automationId")!=0){
                automationId = wfCreateRequestJson.getLong("automationId");
                ScheduledRequest robo = new ScheduledRequest(automationId, false);
                robo.setUserCreationId(objectCreationId);
                robo.setRb(rb);
                if(AutomationUtil.isPolicyBasedAutomation(automationId)){
                    robo.setPolicyBasedAutomation(AutomationUtil.isPolicyBasedAutomation(automationId));
                    Long mgmtPolicyId=AutomationUtil.getMgmtPolicyId(automationId);
                    robo.setRequestAction(mgmtPolicyId);
                    robo.setMgmtPolicy(mgmtPolicyId);
                }
                wfRequest.setRequestMode(AutomationConstants.REQUEST_ROBO_MODE);
                wfRequest.setRobo(robo);
                Integer reportSubCategory = 5;
                Integer automationObjectType = getObjectType(automationId);
                if (automationObjectType != 0) {
                	reportSubCategory = automationObjectType;
                }
                requestId = wfRequest.createRequest(loginId, automationId,wfCreateRequestJson.getString("subject"),wfCreateRequestJson.getString("description"), 1,reportSubCategory);
            }else {
                requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 1, 5);
            }
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    public static Integer getObjectType(Long automationId){
        Integer reportSubCategory = 0;
        DataObject dataObj = null;
        try {
            dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new 
                    Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows("ADSMAutomation");
                Row r =(Row) it.next();
                reportSubCategory = (Integer)(Integer)r.get("OBJECT_TYPE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportSubCategory;
    }

    public static Long createGroupCreationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb) 
    {
        Long requestId = -1L;
        try {

            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", 43L);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 2, 6); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    public static Long createUserModificationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb, ArrayList<Hashtable> inputList) 
    {
        Long requestId = -1L;
        try {
            Long wfActionId = 24L;
            if(wfCreateRequestJson.has("wfActionId") && wfCreateRequestJson.getLong("wfActionId") != -1 ) {
                wfActionId = wfCreateRequestJson.getLong("wfActionId");
            }
            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", wfActionId);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            if (inputList != null){
                for(int i = 0; i<inputList.size(); i++){
                    Hashtable<String,Object> input = inputList.get(i);
                    String name = (String) input.get("name");
                    String value = (String) input.get("value");
                    Boolean isMultiple = (Boolean) input.get("isMultiple");
                    final AdmpInput admpInput = new AdmpInput(name, value, isMultiple.booleanValue());
                    multipleInputs.add(admpInput);
                }
            }
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 1, 5); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    public static Long createContactCreationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb)
    {
        Long requestId = -1L;
        try {

            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", 52L);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);

            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 4, 7); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    public static Long createComputerCreationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb) 
    {
        Long requestId = -1L;
        try {

        	final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode"):AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 3, 3); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    public static Long createGroupModificationRequest(Long objectCreationId, Long templateCategoryId, Long loginId, String domainName, JSONObject wfCreateRequestJson, AdventNetResourceBundle rb, ArrayList<Hashtable> inputList) 
    {
        Long requestId = -1L;
        try {

            final ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
            final HashMap actionToPerform = new HashMap<>();
            actionToPerform.put("RequestAction", 46L);
            ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
            if (inputList != null){
                for(int i = 0; i < inputList.size(); i++){
                    Hashtable<String,Object> input = inputList.get(i);
                    String name = (String) input.get("name");
                    String value = (String) input.get("value");
                    Boolean isMultiple = (Boolean) input.get("isMultiple");
                    final AdmpInput admpInput = new AdmpInput(name, value, isMultiple.booleanValue());
                    multipleInputs.add(admpInput);
                }
            }
            final AdmpInput admpInput = new AdmpInput("templateCategoryId", templateCategoryId.toString(), false);
            multipleInputs.add(admpInput);
            actionToPerform.put("MultipleInputs", multipleInputs);		        
            actionDetails.add(actionToPerform);
            
            Long requestMode = wfCreateRequestJson.has("mode") ? wfCreateRequestJson.getLong("mode") : AutomationConstants.REQUEST_MANUAL_MODE; 
            WorkFlowRequest wfRequest = new WorkFlowRequest();
            wfRequest.setRequestInputActions(actionDetails);
            wfRequest.setUserCreationId(objectCreationId);
            wfRequest.setDomainName(domainName);
            wfRequest.setRequestMode(requestMode);
            wfRequest.setPriority(wfCreateRequestJson.getInt("priority"));

            requestId = wfRequest.createRequest(loginId, null, wfCreateRequestJson.getString("subject"), wfCreateRequestJson.getString("description"), 2, 2); 
            WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED,requestId,rb,loginId);
            executeRule.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    public static ADMPAuthObject getAuthObject(HttpServletRequest request){
        return ClientUtil.getAuthObject(request);
    }

    public static void csvImport(HttpServletRequest request,AdventNetResourceBundle rb) throws Exception
    {
        try {
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.parseRequest(request);
            FileInputStream fileInputStream = null;
            UploadedFileItem uploadedFileItem = null;
            if(request.getAttribute("MULTIPART_FORM_REQUEST")!=null){
                ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
                uploadedFileItem = filesList.get(0);
                File file = uploadedFileItem.getUploadedFile();
                fileInputStream = new FileInputStream(file);
            }
            InputStream stream = fileInputStream;
            CSVReader csvReader = new CSVReader(stream,"UTF-8",rb);
            Vector headerVector = new Vector();
            int headerSize = 0;
            ArrayList<Vector> list = new ArrayList<Vector>();
            try
            {
                headerVector = csvReader.getAllFieldsInLine();
                headerSize = headerVector.size();

            }
            catch (Exception headerVectorException)
            {
                if (!(headerVectorException instanceof EOFException))
                {
                    headerVectorException.printStackTrace();
                    csvReader.close();
                    throw new Exception (headerVectorException.getMessage());
                }
                else
                {
                    csvReader.close();
                }
            }
            Properties prop = validateCSVHeader(headerVector,rb);
            String header = (String)prop.get("header");
            if(header.equalsIgnoreCase("false")){
                throw new Exception(rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
            }
            request.setAttribute("csvHeaders",headerVector);
            while (true)
            {
                try
                {
                    Vector valuesVector = csvReader.getAllFieldsInLine();
                    if (valuesVector.size() == headerSize)
                    {
                        list.add(valuesVector);
                        continue;
                    }
                    //i.e. number of header value and number of values given are different.
                    csvReader.close();
                    throw new Exception (rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"));
                }
                catch (EOFException eofexception)
                {
                    csvReader.close();
                    break;
                }
            }
            if(list.isEmpty()){
                throw new Exception(rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"));
            }
            request.setAttribute("csvList",list);
            request.setAttribute("propList",prop);
        }catch(IndexOutOfBoundsException e){
            e.printStackTrace();
            request.setAttribute("errorMessage", rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
            throw new Exception(rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
        }catch(Exception e){
            e.printStackTrace();
            request.setAttribute("errorMessage", e.getMessage());
            throw new Exception (e.getMessage());
        }
    }

    private static  Properties validateCSVHeader(Vector headerVector,AdventNetResourceBundle rb) throws Exception
    {
        Properties prop = new Properties();

        boolean header = false;
        boolean keyHeader = false;
        String[] keyLdapNames = {
                "samAccountName",
                "userPrincipalName",
                "distinguishedName", "DN",
                "cn",
                "name", "givenName",
                "sn", "displayName",
                "canonicalName",
                "profilePath","scriptPath"};
        String keyLdapName = null;
        Vector attributeList = new Vector();

        for (int j = 0; j < headerVector.size(); j++)
        {
            String s = (String) headerVector.get(j);

            for (int i = 0; i < keyLdapNames.length; i++) {
                String s1 = keyLdapNames[i];

                if(s1.equalsIgnoreCase(s))
                {
                    header = true;
                    if(i <= 5) //samAccountName, userPrincipalName, distinguishedName, DN, cn or name
                    {
                        if(keyLdapName == null)
                        {
                            prop.put("keyPos", new Integer(attributeList.size()));
                            keyLdapName = s;
                        }
                        keyHeader = true;
                        attributeList.add(s);
                    }
                }

            }
            if(s.equalsIgnoreCase("DN") || s.equalsIgnoreCase("distinguishedName"))
            {
                prop.put("dnPos",j);
            }
            else if(s.equalsIgnoreCase("cn") || s.equalsIgnoreCase("name"))
            {
                prop.put("cnPos",j);
            }
        }
        if(!header)
        {
            int dnPos = -1;
            for(int i = 0; i < headerVector.size();i++)
            {
                String s = headerVector.get(i).toString().toLowerCase();
                if(s.indexOf("cn=") == 0 || s.indexOf("dc=") == 0)
                {
                    continue;
                }
                prop.put("keyPos", i);
                dnPos = i;
                keyLdapName = "distinguishedName";
                prop.put("dnPos",i);
                break;
            }
            if(dnPos == -1)
            {
                throw new Exception(rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
            }
        }
        else
        {
            if (!keyHeader)
                throw new Exception(rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.add_members.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
            prop.put("attributeList", attributeList);
        }
        prop.put("keyLdapName", keyLdapName);
        prop.put("header", String.valueOf(header));
        return prop;
    }

    public static void validateAndFillList(Properties prop, String[] validSelected, String keyLdapName, Long loginId, String domainName, String groupType, String groupScope, boolean crossDomain, boolean isWorkflowMode, Long roleActionId, ADMPAuthObject authObject){
        validateAndFillList(prop,validSelected,keyLdapName,loginId,domainName,groupType,groupScope,crossDomain,false, isWorkflowMode, 0L, null);
    }

    public static void validateAndFillList(Properties prop, String[] validSelected, String keyLdapName, Long dnloginId, String domainName, String groupType, String groupScope, boolean crossDomain, boolean isCrossForest, boolean isWorkflowMode, Long roleActionId, ADMPAuthObject adAuthObj) {
        try {
            ArrayList duplicateCheckList = new ArrayList();
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, dnloginId);
            String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");

            ArrayList containerList = null;
            Long componentId = (Long) prop.get("componentId");

            Hashtable domainOUList = new Hashtable();
            if (isWorkflowMode) {
                containerList = WFRequesterUtil.getOUListDN(domainName, dnloginId);
            } else {
                containerList = getContainerList(dnloginId, domainName);
            }

            Hashtable includeExcludeGroupOUMap = null;

            ArrayList valueList = new ArrayList();
            ArrayList lowerCaseValueList = new ArrayList();

            int dataIndex = -1;

            ArrayList validList = (ArrayList) prop.get("validList");
            ArrayList unAuthList = (ArrayList) prop.get("unAuthList");
            ArrayList notExistsList = (ArrayList) prop.get("notExistsList");
            Hashtable membersList = (Hashtable) prop.get("membersList");

            for (int index = 0; index < validSelected.length; index++) {
                String __value = validSelected[index];
                if (__value != null && !__value.isEmpty()) {
                    if ((keyLdapName.equalsIgnoreCase("distinguishedName") || keyLdapName.equalsIgnoreCase("dn")) && !DirectoryObjectUtil.isDomainObjectDN(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), __value)) {
                        notExistsList.add(__value);
                    } else {
                        if (!valueList.contains(__value)) {
                            valueList.add(++dataIndex, __value);
                            lowerCaseValueList.add(dataIndex, __value.toLowerCase());
                        }
                    }

                    // Search in batches of values, and once more for the last value
                    if (valueList.size() > 0 && ((index != 0 && index % 15 == 0) || ((index + 1) == validSelected.length))) {
                        String searchString = getSearchString(valueList, keyLdapName, groupType, groupScope, crossDomain, isCrossForest, componentId);
                        ArrayList attributeList = new ArrayList();
                        attributeList.add("distinguishedName");
                        attributeList.add("cn");
                        attributeList.add("objectClass");
                        attributeList.add("objectGUID");
                        attributeList.add(keyLdapName);
                        if (componentId.intValue() == 42 || componentId.intValue() == 8 || componentId.intValue() == 62 || componentId.intValue() == 72) {
                            attributeList.add("groupType");
                        }
                        ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributeList, searchString);

                        if (list == null || list.size() == 0) {
                            notExistsList.addAll(valueList);
                        } else {
                            Boolean isOuBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                            for (int i = 0; i < list.size(); i++) {
                                boolean isAuthorized = false;
                                Properties p = (Properties) list.get(i);
                                __value = getValue(p, keyLdapName);

                                int valueIndex = lowerCaseValueList.indexOf(__value.toLowerCase());
                                if (valueIndex != -1) {
                                    try {
                                        lowerCaseValueList.remove(valueIndex);
                                        valueList.remove(valueIndex);
                                    } catch (Exception e) {
                                        mgmtLog.log(Level.INFO, "exception occured " + e.getMessage());
                                        continue;
                                    }

                                    ArrayList classList = (ArrayList) p.get("objectClass");
                                    String objectClass = (String) classList.get(classList.size() - 1);
                                    String dn = getValue(p, "distinguishedName");
                                    Boolean isRequester = WorkFlowUserHandler.isRequester(dnloginId);
                                    if (objectClass.equalsIgnoreCase("group")) {
                                        if (isWorkflowMode && isRequester) {
                                            boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, dnloginId);
                                            if (domainOUList.get(domainName) == null) {
                                                domainOUList.put(domainName, containerList);
                                            }
                                            if (FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, isExcludeChildOu)) {
                                                isAuthorized = true;
                                            }
                                        } else {
                                            if (isOuBasedDelegation && (roleActionId != null && roleActionId != 0)) {
                                                if (includeExcludeGroupOUMap == null) {
                                                    includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(dnloginId, domainName, roleActionId, isOuBasedDelegation, adAuthObj);
                                                }
                                                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, adAuthObj);
                                                
                                                isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"), ouAndExcludeMap,dnloginId, dn);
                                            } else {
                                                if (includeExcludeGroupOUMap == null) {
                                                    includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(dnloginId, domainName);
                                                }
                                                if (!HelpdeskUtil.isExcludedGroup(dn, (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"))) {
                                                    if (HelpdeskUtil.isAuthorizedGroup(dn, (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"))) {
                                                        isAuthorized = true;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (!isWorkflowMode) {
                                            if(isOuBasedDelegation && (roleActionId != null && roleActionId != 0)) {
                                                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, adAuthObj);
                                                isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMap);
                                            } else {
                                                isAuthorized = HelpdeskUtil.isAuthorizedGroup(dn, containerList);
                                            }
                                        } else {
                                            boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, dnloginId);
                                            if (domainOUList.get(domainName) == null) {
                                                domainOUList.put(domainName, containerList);
                                            }
                                            if (FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, isExcludeChildOu)) {
                                                isAuthorized = true;
                                            }
                                        }
                                    }
                                    if (!isAuthorized) {
                                        unAuthList.add(__value);
                                    } else {
                                        if (!duplicateCheckList.contains(dn.toLowerCase())) {
                                            ArrayList proplist = new ArrayList();
                                            proplist.add(dn); //0
                                            proplist.add(getValue(p, "cn")); //1
                                            proplist.add(getValue(p, "objectGUID")); //2
                                            if (componentId.intValue() == 42 || componentId.intValue() == 8 || componentId.intValue() == 62 || componentId.intValue() == 72) {
                                                Long groupType1 = Long.parseLong(getValue(p, "groupType"));
                                                if (crossDomain) {
                                                    if (GroupHandler.builtInDomainLocalSecurity.equals(groupType1) || GroupHandler.globalDsitribution.equals(groupType1) || GroupHandler.globalSecurity.equals(groupType1)) {
                                                        notExistsList.add(__value);
                                                        continue;
                                                    } else {
                                                        if (isCrossForest) {
                                                            if (GroupHandler.universalSecurity.equals(groupType1) || GroupHandler.universalDsitribution.equals(groupType1)) {
                                                                notExistsList.add(__value);
                                                                continue;
                                                            }
                                                        }
                                                    }
                                                }
                                                String ouName = StrUtil.getContainerFlowFromDN(dn);
                                                String cnName = getValue(p, "cn") + "[" + ouName + "]";
                                                String grpDomain = DomainUtil.getDomainNamefromDN(dn);
                                                proplist.add(getValue(p, "groupType")); //3
                                                proplist.add(cnName); //4
                                                proplist.add(grpDomain); //5
                                            }
                                            validList.add(__value);
                                            membersList.put(__value, proplist);
                                            duplicateCheckList.add(dn.toLowerCase());
                                        }
                                    }
                                }
                            }
                            if (valueList.size() > 0) {
                                notExistsList.addAll(valueList);
                            }
                        }
                        valueList = new ArrayList();
                        lowerCaseValueList = new ArrayList();
                        dataIndex = -1;
                    }
                }
            }
            Set<String> notExistsListSet = new HashSet<>(notExistsList);
            notExistsList.clear();
            notExistsList.addAll(notExistsListSet);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setMembersList(HttpServletRequest request, Hashtable members, String[] value, boolean validList) {
        for (int i = 0; i < value.length; i++) {
            String dn = request.getParameter("dnValue" + value[i]);
            String cn = request.getParameter("cnValue" + value[i]);
            String domainName = request.getParameter("domainName");
            HttpSession session = request.getSession();
            Long dnloginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if (cn == null) {
                cn = value[i];
            }
            if (validList) {
                members.put(dn, cn);
            } else {
                ArrayList containerList = getContainerList(dnloginId, domainName);
                for (int j = 0; j < containerList.size(); j++) {
                    String dns = (String) containerList.get(j);
                    if (dn.toLowerCase().endsWith(dns.toLowerCase())) {
                        members.put(dn, cn);
                    }
                }
            }
        }
    }

    private static ArrayList getContainerList(Long dnloginId, String domainName) {
        return getContainerList(dnloginId, domainName, null);
    }

    public static ArrayList getContainerList(Long dnloginId, String domainName, Properties domainDetails) {
        if (domainDetails == null) {
            domainDetails = new Properties();
            try {
                domainDetails = HDTDomainHandler.getConfiguredValues(domainName, dnloginId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ArrayList containerList = new ArrayList();
        ArrayList ouList = HelpdeskUtil.getOUList(domainName, dnloginId);
        if (ouList.size() > 0) {
            containerList.addAll(ouList);
        } else {
            containerList.add(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));
        }
        return containerList;
    }

    private static String getSearchString(String value, String ldapname, String groupType, String groupScope, boolean isCrossDomain, boolean isCrossForest) {
        return getSearchString(value, ldapname, groupType, groupScope, isCrossDomain, isCrossForest, 0l);
    }

    private static String getSearchString(String value, String ldapname, String groupType, String groupScope, boolean isCrossDomain, boolean isCrossForest, Long componentId) {
        ArrayList valueList = new ArrayList();
        valueList.add(value);
        return getSearchString(valueList, ldapname, groupType, groupScope, isCrossDomain, isCrossForest, componentId);
    }

    private static String getSearchString(ArrayList valueList, String ldapname, String groupType, String groupScope, boolean isCrossDomain, boolean isCrossForest, Long componentId) {
        String searchString = "( | "
                + "(&(objectCategory=person)(objectClass=user)) "
                + "(&(objectCategory=computer)(objectClass=computer)) "
                + "(&(objectCategory=person)(objectClass=contact)) ";
        String groupSearchString = "(objectcategory=group)";
        String searchStringForMemberOf = "(objectcategory=group)";

        if (groupScope.equals("universal") || (isCrossDomain && !groupScope.equals("global"))) {
            groupSearchString = "(&(objectcategory=group)(grouptype:1.2.840.113556.1.4.804:=2)) (&(objectcategory=group)(grouptype:1.2.840.113556.1.4.804:=8))";
            searchStringForMemberOf = "(&(objectcategory=group)(|(grouptype:1.2.840.113556.1.4.804:=4)";
            if (!isCrossForest && (!groupScope.equals("global") || !groupScope.equals("domainLocal"))) {
                searchStringForMemberOf = searchStringForMemberOf + "(grouptype:1.2.840.113556.1.4.804:=8)";
            }
            searchStringForMemberOf = searchStringForMemberOf + "))";
        } else {
            if (groupScope.equals("global")) {
                groupSearchString = "(&(objectcategory=group)(grouptype:1.2.840.113556.1.4.804:=2))";
            } else if (groupScope.equals("domainLocal")) {
                searchStringForMemberOf = "(&(objectcategory=group)(grouptype:1.2.840.113556.1.4.804:=4))";
            }
        }

        String s = "(|";
        for (int i = 0; i < valueList.size(); i++) {
            s = s + "(" + ldapname + "=" + CommonUtil.escapeSpecialCharacters((String) valueList.get(i)) + ")";
        }
        s = s + ")";

        if (componentId.intValue() == 42 || componentId.intValue() == 8 || componentId.intValue() == 62 || componentId.intValue() == 72) {
            searchString = "(& " + searchStringForMemberOf + s + " )";
        } else {
            searchString = searchString + groupSearchString + ")";
            searchString = "(& " + searchString + s + " )";
        }
        return searchString;
    }

    private static String getValue(Properties p, String key) {
        ArrayList list = (ArrayList) p.get(key);
        return (String) list.get(0);
    }

    public static ArrayList<Long> getImmediateDupliationCheckFields(FcFormDataContainer toClientData) {

        ArrayList<Long> immediateDupliationCheckFields = new ArrayList<Long>();

        for (Long fieldId : toClientData.keySet()) {
            FcLayoutField field = toClientData.get(fieldId);

            if ((field.getIsAvoidDuplication() || field.getIsOtherDataSourceDuplication()) && field.getIsImmdeiateDuplicationCheck()) {
                immediateDupliationCheckFields.add(fieldId);
            }

        }

        return immediateDupliationCheckFields;

    }

    public static Map getDuplicateList(FcExecuteFormBean fcExecuteFormBean, FcFormDataContainer fromClientData, Long loginId, AdventNetResourceBundle rb, String templaateCategoryId) {
        Map dupliacteList = new Hashtable();
        try {
            ArrayList<Long> imediateDupliationCheckFields = fcExecuteFormBean.getImmediateDupliationCheckFields();
            FcFormDataContainer getADData = fcExecuteFormBean.getADData();
            Long templateCategoryId = Long.parseLong(templaateCategoryId);

            String objectClass = "";
            if ((templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)) {
                objectClass = "user";
            } else if ((templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0)) {
                objectClass = "contact";
            } else if ((templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId) == 0)) {
                objectClass = "computer";
            } else if ((templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)) {
                objectClass = "group";
            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) == 0) {
                objectClass = "msExchDynamicDistributionList";
            } else if((templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0)) {
                objectClass = "organizationalUnit";
            } else {
                objectClass = "user";
            }

            IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(fromClientData);
            iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
            iMgmtHandler.updateFieldsAttributes(getADData);
            iMgmtHandler.updateFieldValuesToAttributes(getADData);

            String domainName = fcExecuteFormBean.getDomainName();
            Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);

            String ouName = FcLayoutUtil.getOUNameFromContainer(fromClientData);
            if (getADData != null && !getADData.isEmpty()) {
                // Only values that differ from the current directory data are checked
                for (int i = 0; i < imediateDupliationCheckFields.size(); i++) {
                    Long fieldId = imediateDupliationCheckFields.get(i);
                    FcLayoutField fcLayoutField = fromClientData.get(fieldId);
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                    FcLayoutField fcDupeLayoutField = null;
                    ArrayList<FcAttributes> fcDupeAttributeList = new ArrayList<FcAttributes>();
                    boolean isEmptyField = false;
                    if (getADData.get(imediateDupliationCheckFields.get(i)) != null) {
                        fcDupeLayoutField = getADData.get(imediateDupliationCheckFields.get(i));
                        fcDupeAttributeList = fcDupeLayoutField.getFcAttributeList();
                    } else {
                        isEmptyField = true;
                    }
                    for (int j = 0; j < fcAttributeList.size(); j++) {
                        FcAttributes fcAttribute = fcAttributeList.get(j);
                        Object attribValue = fcAttribute.getAttribValue();
                        Object dupeattribValue = null;
                        FcAttributes fcDupeAttribute = null;
                        if (isEmptyField) {
                            dupeattribValue = "";
                        } else {
                            fcDupeAttribute = fcDupeAttributeList.get(j);
                            dupeattribValue = fcDupeAttribute.getAttribValue();
                        }

                        String layoutTableName = fcAttribute.getBulkLayoutTableName();
                        if (attribValue != null && !attribValue.equals(dupeattribValue)) {
                            checkForDupliactes(fcLayoutField, fcAttribute, new Properties(), ouName, domainDetails, new ArrayList(), dupliacteList, false, rb, objectClass, loginId);
                        } else if (layoutTableName != null && !layoutTableName.equalsIgnoreCase("")) {
                            dupliacteList.put(fieldId, "");
                        }
                    }
                }

            } else {
                for (Long fieldId : imediateDupliationCheckFields) {
                    FcLayoutField fcLayoutField = fromClientData.get(fieldId);
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();

                    for (FcAttributes fcAttribute : fcAttributeList) {
                        Object attribValue = fcAttribute.getAttribValue();
                        String layoutTableName = fcAttribute.getBulkLayoutTableName();

                        if (attribValue != null) {
                            checkForDupliactes(fcLayoutField, fcAttribute, new Properties(), ouName, domainDetails, null, dupliacteList, false, rb, objectClass, loginId);
                        } else if (layoutTableName != null && !layoutTableName.equalsIgnoreCase("")) {
                            dupliacteList.put(fieldId, "");
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dupliacteList;

    }

	public static Hashtable getNewValueToAvoidDuplication(FcLayoutField fcLayoutField,FcAttributes fcAttribute,Properties ldapValueProps,String ouName,Properties domainDetails,ArrayList duplicateProxyAddressList,String objectClass,Long loginId)
	{
		return checkForDupliactes(fcLayoutField,fcAttribute,ldapValueProps,ouName,domainDetails,duplicateProxyAddressList,new HashMap(),true,null,objectClass,loginId);
	}

	public static Hashtable checkForDupliactes(FcLayoutField fcLayoutField,FcAttributes fcAttribute,Properties ldapValueProps,String ouName,Properties domainDetails,ArrayList duplicateProxyAddressList,Map m,boolean getNewValue,AdventNetResourceBundle rb,String objectClass,Long loginId)
	{
		Hashtable duplicates = new Hashtable();
		
		String domainName = (String)domainDetails.get("DOMAIN_NAME");
		String attributeName = fcAttribute.getAttribLdapName();
		String actualAttributeName=attributeName;
		Object attribValue= fcAttribute.getAttribValue();
		String layoutTableName = fcAttribute.getBulkLayoutTableName();
		String attribDisplayName = fcLayoutField.getAttribDisplayText();
	
		duplicates.put("stopExecution",false);
		ArrayList attribList = new ArrayList();
		
		Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName,CommonUtil.ADMIN_LOGIN_ID);
		
		Properties CSVDetails = new Properties();
		CSVDetails.put("dbColumnName",attributeName);
		CSVDetails.put("inputTableName","ADSMCustomCSVData");
		FcDuplicateCheckDS duplicateCheckDS=null;
		
		Boolean isAADDuplicationEnabled = fcLayoutField.getFcAvoidDuplicationDetails().getIsAADDuplicationEnabled();
		Boolean isCSVDuplicationCheckEnabled = fcLayoutField.getFcAvoidDuplicationDetails().isCSVDuplicationCheckEnabled();
		
		//Only bulk layout fields and custom fields are checked for duplicates
		if((layoutTableName!=null && !layoutTableName.equalsIgnoreCase("")) || fcLayoutField.getIsCustomField())
		{
			String oldAttribValue = attribValue.toString();
			String newAttribValue = attribValue.toString();
			boolean isPrefixDuplicationChecked = fcLayoutField.getFcAvoidDuplicationDetails().isPrefixDuplicationChecked();
			
			try
			{
				boolean useWildCard = false; 
				String domainDNSName = "";
			
				String orgAttributeName = attributeName;
				if(attributeName.equalsIgnoreCase("userPrincipalName") || attributeName.equals("mail") || attributeName.equals("targetAddress") ){
					int index = newAttribValue.lastIndexOf("@");
					if(index!=-1){
						domainDNSName = (String)newAttribValue.subSequence(index+1,newAttribValue.length());
						useWildCard = true;
						newAttribValue = newAttribValue.substring(0, index);
						oldAttribValue = oldAttribValue.substring(0, index);
					}
				}
				else if(attributeName.equalsIgnoreCase("waadRemoteRoutingAddress")){	               
					attributeName = "targetAddress";
					String prefix = "";
					int index = newAttribValue.lastIndexOf("@");
					if(index != -1)
					{
						domainDNSName = (String)newAttribValue.subSequence(index+1,newAttribValue.length());
						useWildCard = true;
						int smtpIndex = newAttribValue.lastIndexOf(":");
						if(smtpIndex == -1)
						{
							prefix = "SMTP:";
						}
						newAttribValue = prefix + newAttribValue.substring(0, index);
						oldAttribValue = prefix + oldAttribValue.substring(0, index);
					}
				}
				
				String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				String searchScope = defaultNamingContext;
				String duplicationLevel = fcLayoutField.getFcAvoidDuplicationDetails().getDuplicationLevel();
				
				if(duplicationLevel.equals("container"))
				{
					searchScope = ouName;
				}else if(duplicationLevel.equals("forest"))
				{
					searchScope = (String)domainDetails.get("ROOT_DOMAIN_NAMING_CONTEXT");
				}
				ArrayList<Properties> directoriesToBeChecked = getDirectoriesToBeChecked(fcLayoutField,domainDetails,loginId,attributeName);
				if(fcLayoutField.getIsAvoidDuplication())
				{
					Properties props = new Properties();
					props.put("directoryDetails",domainDetails);
					props.put("searchScope",searchScope);
					props.put("duplicationLevel",duplicationLevel);
					props.put("directoryType","AD");
					directoriesToBeChecked.add(0, props);
				}
				if(isAADDuplicationEnabled)
				{
					Properties props = new Properties();
					props.put("directoryDetails",o365ConfigProp);
					props.put("searchScope",searchScope);
					props.put("duplicationLevel",duplicationLevel);
					props.put("directoryType","AAD");
					directoriesToBeChecked.add(props);
				}
				if(isCSVDuplicationCheckEnabled)
				{
					Properties props = new Properties();
					props.put("directoryDetails",CSVDetails);
					props.put("directoryType","CSV");
					directoriesToBeChecked.add(props);
				}
				boolean isObjectAvailable=false;
				String searchAttributeValue = newAttribValue;
				ArrayList objectsList = new ArrayList();
				String duplicatedDomain = null;
				for(int i = 0; i<directoriesToBeChecked.size();i++)
				{
					Properties dirDetails = directoriesToBeChecked.get(i);
					Properties dirDirectoryDetails = (Properties)dirDetails.get("directoryDetails");
					String dirSearchScope = null;
					String dirDuplicationLevel = null;
					String dirType = (String)dirDetails.get("directoryType");
					if(!dirType.equalsIgnoreCase("CSV"))
					{
						dirSearchScope = (String)dirDetails.get("searchScope");
						dirDuplicationLevel = (String)dirDetails.get("duplicationLevel");
					}
				
					duplicateCheckDS = FcDuplicateCheckDS.getDataSource(dirType);// We get data source for checking duplicates , based on the corresponding directory
					if(attributeName.equalsIgnoreCase("proxyAddresses"))
					{    // In case of multi valued fields
						if(dirType.equalsIgnoreCase("ORACLE") || dirType.equalsIgnoreCase("MSSQL") || dirType.equalsIgnoreCase("CSV")){//CSv and db directories are handled in this
							 objectsList = duplicateCheckDS.getObjectsList(dirDuplicationLevel,attributeName,searchAttributeValue,dirSearchScope,dirDirectoryDetails,objectClass,useWildCard); 
						}else{
							attribList = (ArrayList)attribValue;
							duplicateProxyAddressList.clear();
							ArrayList proxyAddressList = duplicateCheckDS.getObjectsList(dirDuplicationLevel,attributeName,attribList,dirSearchScope,dirDirectoryDetails);
							
							if(proxyAddressList!=null){
								duplicateProxyAddressList.addAll(proxyAddressList);
							}
							if(!getNewValue && proxyAddressList!=null && proxyAddressList.size()>0)
							 {   
								String proxyAddressString = getJoinedProxyAddressString(proxyAddressList);
								m.put(fcLayoutField.getFieldId(),ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.a_"+objectClass+"_with_same_multi_value_already_exists"),new String[]{proxyAddressString,attribDisplayName})));
							
								m.put("stopExecution",true);
								return duplicates;
							}
							m.put(fcLayoutField.getFieldId(),"");
							return duplicates;
						}
					}
					else
					{// In case of single valued fields
						
						if(dirType.equals("AAD")){
							JSONObject waadAttribProps = getWaadAttribProps(attributeName,attribValue);//Gets the microsoft graph api specific attribute names for azure ad
							attributeName = waadAttribProps.getString("waadAttribName");
							attribValue = waadAttribProps.get("waadAttribValue");
							
							if(dirDirectoryDetails.containsKey("username")){
								duplicatedDomain = (String)dirDirectoryDetails.get("username");
							}
						}else if(dirType.equals("AD")){
							if(dirDirectoryDetails.containsKey("USER_DOMAIN_NAME")){//Domain name is taken from the USER_DOMAIN_NAME key when present
								duplicatedDomain = dirDirectoryDetails.getProperty("USER_DOMAIN_NAME");
							}
						}
						
						 objectsList = duplicateCheckDS.getObjectsList(dirDuplicationLevel,attributeName,searchAttributeValue,dirSearchScope,dirDirectoryDetails,objectClass,useWildCard);
						 
					}
					 isObjectAvailable = duplicateCheckDS.checkObjectExists(objectsList,attributeName,newAttribValue,domainDNSName,isPrefixDuplicationChecked);
					if(!getNewValue){
						if(isObjectAvailable)
						{
							m.put(fcLayoutField.getFieldId(),ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.a_"+objectClass+"_with_same_value_already_exists"),new String[]{attribDisplayName})));
							if(fcLayoutField.getFcAvoidDuplicationDetails().getStopExecution())
							{
								m.put("stopExecution",true);
							}
							return null;
						}
						m.put(fcLayoutField.getFieldId(),"");
						
					}else{
						
						if(isObjectAvailable)
						{
							break;
						}
					}
				}
			
				String iterationValue = "";
				Long startingIndex = fcLayoutField.getFcAvoidDuplicationDetails().getAppendStartIndex();
				if(isObjectAvailable && getNewValue)
				{
					if(fcLayoutField.getFcAvoidDuplicationDetails().getIsApplyNamingFormat())
					{
						String formatIdList = fcLayoutField.getFcAvoidDuplicationDetails().getFormatIdList();
						
						//Without a format id list, the single format id of the field is used
						if(formatIdList.length()<=0){
							Long formatId = fcLayoutField.getFcAvoidDuplicationDetails().getFormatId();
							//For mail, formatid = -1 means the attribute value is left blank
							if(formatId != null && (formatId.longValue() == -1L) && actualAttributeName.equalsIgnoreCase("mail")){
								duplicates.put("newAttributeValue","");
								ldapValueProps.put(actualAttributeName,"");
								return duplicates;
							}else{
								formatIdList = "["+String.valueOf(formatId)+"]";
							}
						}
						newAttribValue = duplicateCheckDS.getAttributeValue(formatIdList,duplicationLevel,attributeName,searchScope,domainDetails,objectClass,domainDNSName,ldapValueProps,directoriesToBeChecked,isPrefixDuplicationChecked);
					}
					else if(fcLayoutField.getFcAvoidDuplicationDetails().getIsAppendingNumber())
					{
						while(isObjectAvailable)
						{
							iterationValue = getIterationValue(fcLayoutField.getFcAvoidDuplicationDetails(),startingIndex);
							newAttribValue = getNewAttributeValue(oldAttribValue, iterationValue,fcLayoutField,false);
							if(!searchAttributeValue.startsWith(newAttribValue)){
								isObjectAvailable = duplicateCheckDS.isObjectAvailableInAnyDirectory(attributeName,objectClass,domainDNSName,newAttribValue,directoriesToBeChecked,isPrefixDuplicationChecked);
								searchAttributeValue = newAttribValue;
							}
							startingIndex++;
						}
					}
					else if(fcLayoutField.getFcAvoidDuplicationDetails().isIncrementSuffix())
					{
						Long startIndex = 1L;
						while(isObjectAvailable)
						{
							iterationValue = getIncrementedValue(oldAttribValue,startIndex);
							newAttribValue = getNewAttributeValue(oldAttribValue, iterationValue,fcLayoutField,true);
							if(!searchAttributeValue.startsWith(newAttribValue)){
								isObjectAvailable = duplicateCheckDS.isObjectAvailableInAnyDirectory(attributeName,objectClass,domainDNSName,newAttribValue,directoriesToBeChecked,isPrefixDuplicationChecked);
								searchAttributeValue = newAttribValue;
							}
							startIndex++;
						}
					}
					else
					{
						if(fcLayoutField.getFcAvoidDuplicationDetails().getStopExecution())
						{
							duplicates.put("stopExecution",true);
							duplicates.put("duplicatedDomain", duplicatedDomain);
						}
					}
					
					
				}
				
				
				if(attributeName.equalsIgnoreCase("userPrincipalName") && !newAttribValue.isEmpty()){//the second attribute of the field also gets the value without the domain
					fcLayoutField.getFcAttributeList().get(0).setAttributeValue(newAttribValue+"@"+domainDNSName);
					fcLayoutField.getFcAttributeList().get(1).setAttributeValue(newAttribValue);
					ldapValueProps.put(attributeName,newAttribValue+"@"+domainDNSName);
				    ldapValueProps.put(fcLayoutField.getFcAttributeList().get(1).getAttribLdapName(),newAttribValue);
				}
				else if(!domainDNSName.equals("") && !newAttribValue.isEmpty())//We are handling targetAddress,mail and WAAD attribute in this condition
				{
					if(orgAttributeName.equalsIgnoreCase("waadRemoteRoutingAddress") && newAttribValue.startsWith("SMTP:"))//remove smtp from the value only fot waad remote routing address attribute
	               {
	                    newAttribValue = newAttribValue.replace("SMTP:","");
	               }
					ldapValueProps.put(actualAttributeName,newAttribValue+"@"+domainDNSName);
				}else{
					ldapValueProps.put(actualAttributeName,newAttribValue);
				}
				
				if(!domainDNSName.equals("") && !newAttribValue.isEmpty()){
					newAttribValue = newAttribValue+"@"+domainDNSName;
				}
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			duplicates.put("newAttributeValue",newAttribValue);
			return duplicates;
		}
		else
		{
			duplicates.put("newAttributeValue",attribValue);
			return duplicates;
		}
	}

	/*
	 * Gets the microsoft graph api specific attribute names for azure ad
	 */
	private static JSONObject  getWaadAttribProps(String attribName,Object attribValue){
		attribName = attribName.toLowerCase();
		JSONObject json = new JSONObject();
		String waadAttribName = attribName;
		Object waadAttribValue = attribValue;
		switch(attribName.toLowerCase())
        {
        	
        	case "userprincipalname":
        			waadAttribName = "userPrincipalName";
        			waadAttribValue = ((String)attribValue).replaceAll("[\\s()]","");//Spaces and brackets are removed from the value
        				break;                                         
            case "givenname":
            case "firstname":
            		waadAttribName = "givenName";
            		break;
            case "surname":
            case "lastname":
            case "sn":
            		waadAttribName = "surname";
            		break;   
            case "physicaldeliveryofficename":
            		waadAttribName = "officeLocation";
            		break;
            case "mobile":
            		waadAttribName = "mobilePhone";
            		break;
            case "jobtitle":
            case "title":
            		waadAttribName = "jobTitle";
    				break;
            case "company":
            		waadAttribName = "companyName";
    				break;
            case "telephonenumber":
            		waadAttribName = "businessPhones";
    				waadAttribValue = new JSONArray().put(attribValue);
	                break;
            case "facsimiletelephonenumber":
            case "fax":
            		waadAttribName = "faxNumber";
                    break;
        }
        json.put("waadAttribName", waadAttribName);
        json.put("waadAttribValue", waadAttribValue);
        return json;
	}

	private static String getIncrementedValue(String attribValue,Long startIndex){
		String incVal = "";
		// Create a Pattern object
		String regex = "[^0-9]*([0-9]+)$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(attribValue);
		
		String numStr = "";
		if(matcher.matches()){
			numStr = matcher.group(1);
		}
		
		if(!numStr.isEmpty()){
			
			Long number = Long.parseLong(numStr);
			number = number + startIndex;
			incVal = number.toString();
			
			while(incVal.length()<numStr.length()){
				incVal = "0"+ incVal;
			}
		}else{
			incVal = startIndex.toString();
			
		}
		return incVal;
	}

	private static String getJoinedProxyAddressString(ArrayList<Properties> proxyAddressList){
		
		String val = "";
		for(Properties address:proxyAddressList)
		{
			val = val + (String)((ArrayList)address.get("proxyAddresses")).get(0) + ", ";
		}
		return val.substring(0,val.length()-2);
	}

	private static String getIterationValue(FcAvoidDuplication fcAvoidDuplicationDetails, Long startingIndex){
		
		String iterationVal = startingIndex.toString();
		if(fcAvoidDuplicationDetails.getIsAppendCharsSpecified())
		{
			Long suffixLength = fcAvoidDuplicationDetails.getSuffixLength();
			String charToBeFilled = fcAvoidDuplicationDetails.getFillingChars();
			int fixedLengthVal = suffixLength.intValue();
			int itLen = iterationVal.length();
			while(itLen < fixedLengthVal)
			{
				iterationVal = charToBeFilled+iterationVal;
				itLen = iterationVal.length();
			}
			if(itLen >= fixedLengthVal){  //Trim the padding so that padding and index together fit the suffix length
				int startingIndexLen = startingIndex.toString().length();
				iterationVal = iterationVal.substring(0,fixedLengthVal - startingIndexLen);
				iterationVal = iterationVal+startingIndex;
			}
			
		}
		return iterationVal;
	}

	private static String getNewAttributeValue(String attributeValue,String iterationValue,FcLayoutField fcLayoutField,boolean incSuffix){
		
		
		String newAttribValue = attributeValue+iterationValue;
		if(incSuffix){
			//Through this we are stripping the trailing digits of the attribute value 
			//For example SSD1 -> SSD is fetched
			// Create a Pattern object
		    String regex = "[^0-9]*([0-9]+)$";
		    Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(attributeValue);
			if(matcher.matches()){
				//Now we are appending the suffix to reduced attributevalue , using iterationvalue
				newAttribValue = attributeValue.substring(0, attributeValue.length() - matcher.group(1).length())+iterationValue;
			}
		}
		
		//Now if restricted length of naming format is not null , then we need to ensure the length is not exceeded
		Long formatId = FcLayoutUtil.getFormatId(fcLayoutField); //Here we are getting format id associated with the given fcLayoutField
		
		if(formatId!=null){
			
			Integer restrictedLength = FormatClientUtil.getNamingFormatRestrictedLength(formatId);
			
			if(restrictedLength != null){
				int attribValLen = newAttribValue.length();
				if(attribValLen > restrictedLength){
					int endIndex = restrictedLength - iterationValue.length();
					newAttribValue = newAttribValue.substring(0,endIndex)+iterationValue;
				}
			}
		}
		
		return newAttribValue;
	}

	public static Properties getSummaryDataForBulkMgmt(HttpServletRequest request){
		
		Properties summaryProps = new Properties();
		try{
			Locale locale = request.getLocale(); 
		    AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
			HttpSession session = request.getSession();
			FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
			
			IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
			
			FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
			fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			
			iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
			iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
			
			while(e.hasMoreElements())
			{
				FcLayoutField fcLayoutField = e.nextElement();
				if(fcLayoutField.getIsEnabledForBulkModification() == 2)
				{
					Properties fieldProps = new Properties();
					fieldProps.put("fieldName",fcLayoutField.getAttribDisplayText());
					fieldProps.put("value",fcLayoutField.getIComponent().getRuleFieldListDisplayValue(fcLayoutField,rb,false));
					
					summaryProps.put(fcLayoutField.getFieldId(),fieldProps);
					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return summaryProps;
	}

    public static String convertlogonHoursText(Long loginId, String value, AdventNetResourceBundle rb)
    {
        String ALL_ALLOW        = "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
        String ALL_DENY         = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
        String ALL_ALLOW_HEX    = "ffffffffffffffffffffffffffffffffffffffffff";
        String ALL_DENY_HEX     = "000000000000000000000000000000000000000000";

        if(value.equalsIgnoreCase(ALL_ALLOW_HEX) || value.equals(ALL_ALLOW))
        {
            return rb.getString("report.logon_hours.all_days_allowed");
        }
        else if(value.equals(ALL_DENY_HEX) || value.equals(ALL_DENY))
        {
            return rb.getString("report.logon_hours.all_days_denied");
        }

        String logonHourText = "";
        try
        {
            if(value.length() == 42)// hex form: 21 bytes, one bit per hour of the week
            {
                int[][] logonPermittedArray = new int[7][24];// 7 days in a week & 24 hours in each of the days
                int logonHours =  168;
                int hour = HelpdeskUtil.getHDTTimeZoneBias(loginId) ;
                if(hour < 0)
                {
                    hour = 167 + hour;
                }
                for(int logonHoursHex = 0; logonHoursHex < value.length(); logonHoursHex = logonHoursHex + 2)
                {
                    String twoDigitHex = value.charAt(logonHoursHex)+""+value.charAt(logonHoursHex+1);// concatenating the values to get 2digit from the hex value
                    int hexToByte = Integer.parseInt(twoDigitHex , 16);//16 for as it is hex value
                    for(int d = 0; d< 8 ; d++)// byte contains 8 values
                    {
                        int day = (int)Math.floor(hour/24);
                        int time = hour % 24;
                        int bit = hexToByte % 2;// to get 0/1 value
                        logonPermittedArray[day][time] = bit;
                        hexToByte = (int)Math.floor(hexToByte/2);// finding quotient  for logon permitted hours
                        if(logonHours == ++hour)
                        {
                            hour = 0;
                        }
                    }
                }

                value = "";
                for(int i = 0; i< 7; i++)
                {
                    for(int j = 0; j< 24; j++)
                    {
                        value = value + logonPermittedArray[i][j];
                    }
                }
            }

            String[] days = {
                                rb.getString("admp.common.days.sunday"),
                                rb.getString("admp.common.days.monday"),
                                rb.getString("admp.common.days.tuesday"),
                                rb.getString("admp.common.days.wednesday"),
                                rb.getString("admp.common.days.thursday"),
                                rb.getString("admp.common.days.friday"),
                                rb.getString("admp.common.days.saturday")
                            };
            String[] times = {"12 AM", "1 AM", "2 AM", "3 AM", "4 AM", "5 AM","6 AM", "7 AM", "8 AM", "9 AM", "10 AM", "11 AM",
                                "12 PM","1 PM", "2 PM", "3 PM", "4 PM","5 PM", "6 PM", "7 PM","8 PM", "9 PM", "10 PM", "11 PM"};

            Map<String, String> dayWiseBinary = new LinkedHashMap<String, String>(); //to find the days with same hours and compress them

            for(int i = 0, j = 0; i < value.length(); i = i+24, j++) //Get hours for each day(24 bits for 24 hours). Store hours and corresponding days.If the hours are same for two days,then append day string. Else put it as a separate entry.
            {
                String hours        = value.substring(i, (i + 24));
                String day          = days[j];
                if(hours.contains("1"))//set only if one contains 1(logon permitted)
                {
                    if(dayWiseBinary.containsKey(hours))
                    {
                        dayWiseBinary.put(hours, dayWiseBinary.get(hours) + ", " + day);
                    }
                    else
                    {
                        dayWiseBinary.put(hours, day);
                    }
                }
            }
            for(Map.Entry m : dayWiseBinary.entrySet())
            {
                String hours = (String)m.getKey();
                String dayText = (String)m.getValue();
                String timeText ="";
                if(hours.contains("0"))//only if 0's exist are there separate time ranges, else all hours are allowed
                {
                    int permittedHourIndex = -1;
                    for(int i = 0; i < 24; i++)
                    {
                        if(hours.charAt(i) == '1')
                        {
                            if(permittedHourIndex == -1)
                            {
                                permittedHourIndex = i;
                            }
                        }
                        else
                        {
                            if(permittedHourIndex != -1) // close the range started at permittedHourIndex at the first 0 reached
                            {
                                timeText = timeText + " [" + times[permittedHourIndex] + " - " + times[i] + "],";
                                permittedHourIndex = -1;
                            }
                        }
                    }
                    if(permittedHourIndex != -1) //if permitted hours all the way to end of day, the range ends at 12 AM
                    {
                        timeText = timeText + " [" + times[permittedHourIndex] + " - " + times[0] + "]. ";
                    }
                    else// last range was already closed
                    {
                        timeText = timeText.substring(0,timeText.length()-1); // to remove the ',' in the last
                        timeText = timeText + ". ";
                    }
                }
                else
                {
                    timeText = timeText + " [" + rb.getString("report.logon_hours.all_hours") + "]. ";
                }
                if(logonHourText.equals(""))// to avoid pushing "," for the first sentence
                {
                    logonHourText = logonHourText + MessageFormat.format(rb.getString("reports.logonhours.allowed_hours"), new String(dayText), new String(timeText));
                }
                else
                {
                    logonHourText = logonHourText + MessageFormat.format(rb.getString("reports.logonhours.allowed_hours_format"), new String(dayText), new String(timeText));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return logonHourText;
    }

    /*
        *    @param:otherDomainGroupList
        *            groups of other domains, keyed by the group's domain name
        *    @param:addedGroupMsg
        *             StringBuilder to append the added groups for success msg
        *             after completion of this process
        *    adds the object to each group, through the cross forest call
        *    for groups in another forest, and returns the errors per group DN
        */

    public static Hashtable<String, Hashtable> addToCrossDomainGroups(Hashtable<String, ArrayList<Properties>> otherDomainGroupList, String domainName, Long loginId, String distinguishedName, StringBuilder addedGroupMsg, AdventNetResourceBundle rb)
    {
        Hashtable<String, Hashtable>  errorList = new Hashtable();
        try
        {
            Long forestId = ForestHandler.getForestId(domainName);
            ArrayList ldapNamesArray = new ArrayList();
            ldapNamesArray.add("objectSid");
            Properties valuesProp =  ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, distinguishedName, ldapNamesArray, false, new ArrayList());
            ArrayList valueList = (ArrayList) valuesProp.get("objectSid");
            String objectSid = "";
            if(valueList != null && valueList.get(0) != null)
            {
                objectSid =   (String) valueList.get(0);
            }
            Enumeration e = otherDomainGroupList.keys();
            while(e.hasMoreElements())
            {
                boolean isCrossForest = false;
                ArrayList<String> crossForestGroupList = new ArrayList<String>();
                String groupDomain = (String)e.nextElement();
                String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                Long tempForestId = ForestHandler.getForestId(groupDomain);
                ArrayList<Properties> otherDomainGroups = otherDomainGroupList.get(groupDomain);
                if(!forestId.equals(tempForestId))
                {
                    isCrossForest = true;
                }

                for(Properties otherDomainGroupProps :otherDomainGroups)
                {
                    String groupDN = otherDomainGroupProps.getProperty("DISTINGUISHED_NAME");
                    if(isCrossForest)
                    {
                        crossForestGroupList.add(groupDN);
                    }
                    else
                    {
                        String groupSID = otherDomainGroupProps.getProperty("SID_STRING");
                        ArrayList list = new ArrayList();
                        Properties p =   new Properties();
                        p.put("ATTRIB_VALUE", distinguishedName);
                        p.put("ATTRIB_VALUE_COUNT",new Long(1));
                        p.put("DATA_HANDLER_TYPE",new Long(3));
                        p.put("ATTRIB_LDAP_NAME","member");
                        p.put("DW_CONTROL_CODE", new Long(3));
                        list.add(p);
                        try
                        {
                            ADHandlerForMgmt.modifyGroup(groupDomain, loginId, groupSID, groupDN, list, null);
                            String ouPath = (OUUtil.getOULocationProp(groupDomain, groupDN, defNC)).getProperty("OU_PATH");
                            if(addedGroupMsg.length() > 0)
                            {
                                addedGroupMsg.append(", ");
                            }
                            addedGroupMsg.append(ouPath);
                        }
                        catch(LocalizedException exp)
                        {
                            errorList.put(groupDN, exp.getErrorDetails());
                        }
                        catch(Exception ex)
                        {
                            System.out.println("Error in adding memberOf: "+ groupDN+" error: "+ex.getMessage());
                        }
                    }
                }
                if(!crossForestGroupList.isEmpty() && !objectSid.isEmpty())
                {
                    NativeError errHdlr =  ADHandler.addToCrossForestGroups(groupDomain, loginId, objectSid, crossForestGroupList);
                    Hashtable errors =  errHdlr.getErrors();
                    for(String grpDN: crossForestGroupList)
                    {
                        if(errors != null && !errors.isEmpty())
                        {

                            String errorSeverity = errHdlr.getSeverityLevel(grpDN);
                            if(errorSeverity != null && errorSeverity.equals("WARNING"))
                            {
                                Hashtable errorDetails = errHdlr.getErrorDetails(grpDN);
                                if(errorDetails != null)
                                {
                                    errorList.put(grpDN, errorDetails);
                                }
                                continue;
                            }
                        }
                        String ouPath = (OUUtil.getOULocationProp(groupDomain, grpDN, defNC)).getProperty("OU_PATH");
                        if(addedGroupMsg.length() > 0)
                        {
                            addedGroupMsg.append(", ");
                        }
                        addedGroupMsg.append(ouPath);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return errorList;
    }

    /*
        *    @param:groupDomainName
        *               Name of the domain ,where group is present
        *               that will contain the user object
        *    @param:groupList
        *             the list of group properties used to look up the
        *             group's SID
        *    @param:groupDN
        *             Distinguished name of the group
        *    @param:objectDN
        *             DN of the object(user) to be removed from the group
        *    @param:sid
        *             sid of user, used for the foreign security principal
        *             in a cross forest group
        *    this functions removes the user from the group's member attribute
    */
    public static boolean removeCrossDomainMemberShip(Long loginId,String sid,String groupDomainName ,ArrayList groupList ,String groupDN,String objectDN, boolean isCrossForest ) throws Exception
    {
        ArrayList list = new ArrayList();
        Properties p = new Properties();
        if(isCrossForest){
            if(sid == null || sid.isEmpty())
            {
                return true;
            }
            String  fspDN = "CN=" + sid + ",CN=ForeignSecurityPrincipals," + DomainUtil.getDefaultNamingContext(groupDomainName);
            p.put("ATTRIB_VALUE", fspDN);
        }
        else
        {
            p.put("ATTRIB_VALUE", objectDN);
        }

        p.put("ATTRIB_VALUE_COUNT",new Long(1));
        p.put("DATA_HANDLER_TYPE",new Long(3));
        p.put("ATTRIB_LDAP_NAME","member");
        p.put("DW_CONTROL_CODE", new Long(4));
        list.add(p);
        String groupSid = null;
        Properties prop= UserMgmtUtil.getPropertiesfromDN(groupDN,groupList);
        if(prop!=null)
        {
            groupSid= UserMgmtUtil.getGroupSIDfromRID((String)prop.get("objectRID"),groupList);
        }
        if(groupSid!=null)
        {
            try{
                ADHandlerForMgmt.modifyGroup(groupDomainName,loginId, groupSid, groupDN, list,null);
            }catch(LocalizedException le)
            {
                le.printStackTrace();
                throw le;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
        }
        return true;
    }

    public static void setTemplateDataFlags(FcFormDataContainer fcFormDataContainer, Boolean isModifyObject)
    {
        Enumeration<FcLayoutField> e             = fcFormDataContainer.elements();

        while(e.hasMoreElements())
        {
            FcLayoutField   fcField             = e.nextElement();
            boolean         hasEmptyValue       = fcField.getIComponent().hasEmptyValue(isModifyObject);

            if(fcField.getComponentId().intValue() == 9 && hasEmptyValue)// naming format component
            {
                FcNamingFormat fcNamingFormat   = (FcNamingFormat)fcField.getIComponent();
                hasEmptyValue                   = fcNamingFormat.getFormatValue().isEmpty();
            }

            if(!hasEmptyValue)
            {
                fcField.setIsTemplateData(true);
            }
        }
    }

    public static ArrayList<Properties> getDirectoriesToBeChecked(FcLayoutField fcLayoutField, Properties domainDetails, Long loginId, String attributeName)
    {
        ArrayList<Properties> dirList = new ArrayList<Properties>();
        try
        {
            Boolean isOtherSourceDuplicationchecked = fcLayoutField.getIsOtherDataSourceDuplication();
            if(isOtherSourceDuplicationchecked)
            {
                String forestIDListStr              = fcLayoutField.getFcAvoidDuplicationDetails().getForestIdList();
                String MSSQLConfigListStr           = fcLayoutField.getFcAvoidDuplicationDetails().getMSSQLConfigList();
                String ORACLEConfigListStr          = fcLayoutField.getFcAvoidDuplicationDetails().getORACLEConfigList();

                DomainInfoCache cache               = DomainInfoCache.getInstance();
                Hashtable<Long, ArrayList<String>>  forestLinkedDomains         = cache.getAllForestLinkedDomains();
                JSONArray forestIdArray             = forestIDListStr.isEmpty() ? new JSONArray() : new JSONArray(forestIDListStr);
                JSONArray            dbConfigIdArray;

                String directoryType      = null;
                JSONArray MSSQLdbConfigIdArray      = MSSQLConfigListStr.isEmpty() ? new JSONArray() : new JSONArray(MSSQLConfigListStr);
                JSONArray ORACLEDbConfigIdArray     = ORACLEConfigListStr.isEmpty() ? new JSONArray() : new JSONArray(ORACLEConfigListStr);

                JSONArray menuItemsForGivenField    = FcLayoutViewHandler.getMenuItemJSONArray(fcLayoutField.getFieldId(), fcLayoutField.getComponentId());
                boolean   isForestLevelDuplicationCheckSupported = menuItemsForGivenField.toList().contains("7");    //7 -> id for FOREST level duplication check
                String    adFieldDuplicationLevel                       = (isForestLevelDuplicationCheckSupported ? "forest" : "domain");
                Properties dirdetails;
                Properties prop;

                //get AD directories
                for (int i = 0; i < forestIdArray.length(); i++)
                {
                    Long forestId = Long.valueOf(forestIdArray.get(i).toString());
                    ArrayList<String> domainsList   = forestLinkedDomains.get(forestId);
                    String domainName   = domainsList.get(0);
                    dirdetails  = ADHandler.getDomainDetails(domainName, loginId);
                    prop = new Properties();
                    prop.put("directoryDetails", dirdetails);
                    prop.put("searchScope", dirdetails.get("ROOT_DOMAIN_NAMING_CONTEXT"));
                    prop.put("duplicationLevel", adFieldDuplicationLevel);
                    prop.put("directoryType", "AD");
                    dirList.add(prop);
                }


                //get DB directories
                for (int j = 0; j < 2; j++)
                {

                    if (j == 0)
                    {
                        dbConfigIdArray = MSSQLdbConfigIdArray;
                        directoryType = "MSSQL";
                    }
                    else
                    {
                        dbConfigIdArray = ORACLEDbConfigIdArray;
                        directoryType = "ORACLE";
                    }

                    for (int i = 0; i < dbConfigIdArray.length(); i++)
                    {
                        Integer configId = Integer.parseInt(dbConfigIdArray.get(i).toString());
                        dirdetails = new Properties();
                        Hashtable configDetails = DBDataSourceUtil.getConfigDetails(configId);
                        Integer serverID = (Integer) configDetails.get("SERVER_ID");
                        String dbName = null;
                        if (directoryType.equalsIgnoreCase("MSSQL"))
                        {
                            dbName = (String) configDetails.get("DATABASE_NAME");
                        }
                        else
                        {
                            dbName = (String) configDetails.get("SID");
                        }
                        String dbColumnName = DBDataSourceUtil.getDBColumnName(configId, attributeName);
                        dirdetails.put("dbColumnName", dbColumnName);
                        if (dbColumnName.equalsIgnoreCase(""))
                        {
                            break;
                        }
                        dirdetails.put("inputTableName", configDetails.get("INPUT_TABLE_NAME"));
                        dirdetails.put("server_id", serverID);
                        prop = new Properties();
                        prop.put("directoryDetails", dirdetails);
                        prop.put("searchScope", dbName);
                        prop.put("duplicationLevel", directoryType);//which means attribute is having DBconfig for this
                        prop.put("directoryType", directoryType);
                        dirList.add(prop);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dirList;
    }
}
