/*
 * Creates an Active Directory organizational unit from submitted layout form data, then reports
 * and audits the result. doAction stores the request context and runs createOU. createOU maps form
 * fields to LDAP attributes, checks that the login may create objects in the target parent
 * container, and creates the OU through ADHandler. It turns the returned NativeError into
 * nativeStatusProps, then applies prevent-deletion, custom attributes and a custom script.
 * setStatusMsgForResponse later copies that state onto the request and calls setAuditdetails,
 * which writes the audit rows and may fire notifications. The instance fields userName, ouName,
 * customList and nativeStatusProps are filled by createOU and read by the later steps, so createOU
 * must run first.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcOUMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.OUHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Management listener for objects of type "ou". A single instance carries one creation from form
 * data to status message and audit record.
 */
public class FcOUCreationListener extends FcADMgmtListener {

    /**
     * Output of the custom script run during createOU. It defaults to empty so the request
     * attribute set from it is never null.
     */
    String customScriptResult = "";
    /**
     * Custom LDAP attribute entries collected by updateCustomAttributeProperties during createOU.
     * setAuditdetails iterates over it, so it must have been set before auditing.
     */
    ArrayList<Hashtable> customList;
    /**
     * Outcome of the creation: CREATION_STATUS (SUCCESS, WARNING or SEVERE), CREATION_MESSAGE,
     * STATUS_MESSAGE and display styling. It starts empty and is replaced in createOU by the
     * result of the single or bulk message builder.
     */
    Properties nativeStatusProps = new Properties();

    /**
     * Sets the object type that the audit object row and the superclass use for this listener.
     */
    public FcOUCreationListener() {
        this.objectType = "ou";
    }

    /**
     * Audits without an object-id collector and without a template name.
     */
    public Long setAuditdetails(String hostId) {
        return setAuditdetails(hostId, null);
    }

    /**
     * Audits without a template name. A non-null list receives the audit object id when the
     * creation did not fail.
     */
    public Long setAuditdetails(String hostId, ArrayList auditObjectIdList) {
        return setAuditdetails(hostId, auditObjectIdList, null);
    }

    /**
     * Builds and persists the audit entry for this creation. It opens a new DataObject, fills the
     * event and object rows, and adds synthetic attribute rows for the parent OU, prevent
     * deletion, custom script, custom attributes and template name. It composes the status text
     * from nativeStatusProps and hands everything to TechAuditAPI. After persisting, it triggers
     * notifications and custom actions for a successful non-bulk creation. Any exception is
     * printed and the id gathered so far is returned, which is 0 if the event row was never
     * filled.
     */
    public Long setAuditdetails(String hostId, ArrayList auditObjectIdList, Properties toAudit) {
        Long audit_id = 0L;
        // userName was escaped after creation in createOU, so it is unescaped here for display and
        // for the GUID lookup.
        String deEscapedOUName = CommonUtil.deEscapeCharsInString(this.userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
        try {
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            // Chooses between two audit event entries. The bulk variant also records the auth
            // token and the module used.
            if (!getIsBulkMgmt()) {
                audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, 9000 , auditDataObj, rb);
            } else {
                audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, this.authToken, 9001 , auditDataObj, rb,this.moduleUsed);
            }
            Properties ouProps = new Properties();
            ouProps.put("name", deEscapedOUName);            
            // Looks up the new OU's GUID by its unescaped name in this domain, so the audit object
            // row can reference the directory object.
            String ouGuid = OUHandler.getOUGUID(ouProps, this.domainName, true);
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, this.objectIndexId, null, deEscapedOUName, ouGuid , this.domainName, auditDataObj, this.objectType);
            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id", object_id);
            ArrayList<Hashtable> propList = this.fcNativeProperties.getPropList();
            ArrayList<String> objectOUList = new ArrayList<>();
            // Each block below adds one pseudo-attribute row with a single value, in the same
            // shape as the native attribute rows. This lets the audit show the parent container,
            // prevent-deletion flag, script command and custom attributes beside the real LDAP
            // attributes.
            if(this.ouName != null){
                Properties ouProp = new Properties();
                ouProp.put("ATTRIB_LDAP_NAME", "ouName");
                ouProp.put("ATTRIB_VALUE_COUNT", 1L);
                ouProp.put("ATTRIB_VALUE", this.ouName);
                propList.add(ouProp);
                objectOUList.add(this.ouName);
            }
            Properties props = this.fcNativeProperties.getProps();
            if (props.get("preventDeletion") != null) {
                Properties preventDeletionProps = new Properties();
                preventDeletionProps.put("ATTRIB_LDAP_NAME", "preventDeletion");
                preventDeletionProps.put("ATTRIB_VALUE_COUNT", 1L);
                preventDeletionProps.put("ATTRIB_VALUE", (String) props.get("preventDeletion"));
                propList.add(preventDeletionProps);
            }
            if (props.get("customScriptDetails") != null) {
                Properties grpList = new Properties();
                // customScriptDetails is cast to Properties here and in createOU. Its
                // SCRIPT_COMMAND entry is what gets audited.
                Hashtable customscript = (Properties) props.get("customScriptDetails");
                grpList.put("ATTRIB_LDAP_NAME", "Custom Script");
                grpList.put("ATTRIB_VALUE_COUNT", 1L);
                grpList.put("ATTRIB_VALUE", (String) customscript.get("SCRIPT_COMMAND"));
                propList.add(grpList);
            }
            // Throws if createOU never set customList. The catch below then prints the error and
            // the audit is not persisted.
            for (int i = 0; i< this.customList.size(); i++) {
                Hashtable customHash = this.customList.get(i);
                Properties customProp = new Properties();
                customProp.put("ATTRIB_LDAP_NAME", customHash.get("ATTRIB_LDAP_NAME"));
                customProp.put("ATTRIB_VALUE_COUNT", 1L);
                customProp.put("ATTRIB_VALUE", customHash.get("ATTRIB_VALUE"));
                propList.add(customProp);
            }
            // Only setStatusMsgForResponse passes toAudit. The template row has no
            // ATTRIB_VALUE_COUNT, unlike the other added rows.
            if (toAudit != null) {
                Properties propToAud = new Properties();
                propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
                propToAud.put("ATTRIB_VALUE", toAudit.getProperty("TEMPLATE_NAME"));
                propList.add(propToAud);
            }
            // Collects the object id only when a status exists and is not SEVERE. Both WARNING and
            // SUCCESS creations are therefore counted.
            if ((auditObjectIdList != null) && (this.nativeStatusProps.getProperty("CREATION_STATUS") != null) && !this.nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")) {
                auditObjectIdList.add(object_id);
            }
            // Message assembled below and passed to the audit API as the creation status text.
            String creationStatus = "";
    
            // Handling the Status (Success / Failure / Partial Success)
            // single user creation
            if (!getIsBulkMgmt()) {
                // creationStatus is still empty at this point, so the cached OU data for the
                // domain is refreshed on every single creation, whatever the outcome.
                if (!creationStatus.equalsIgnoreCase("SEVERE")) {
                    DomainHandler.updateDomainDatas(this.domainName, this.loginId, new String[]{"OU"}, false);
                }
                String statusMsg = this.nativeStatusProps.getProperty("STATUS_MESSAGE");
                if (statusMsg != null) {
                    creationStatus += statusMsg;
                }
                // In single mode CREATION_MESSAGE holds a list of Hashtables with ERROR_CODE,
                // ERROR_MESSAGE and optional NATIVE_ERROR_MESSAGE. Example: with STATUS_MESSAGE
                // set and one entry whose code is "8", the text becomes the status message, then
                // the "but following errors" phrase, then the error-code label, " - 8 : ", and the
                // translated message. A code of "0" skips the label.
                ArrayList creationMsg = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                if (creationMsg != null && !creationMsg.isEmpty()) {
                    if (creationStatus != null && creationStatus.trim().length() > 0) {
						creationStatus += rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured");
                    }
                    for (int i = 0; i < creationMsg.size(); i++) {
                        Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                        String errorCode = (String) creationMessage.get("ERROR_CODE");
                        if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {
                            creationStatus += rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+ " - " + errorCode + " : ";
                        }
                        // ERROR_MESSAGE is passed to rb.getString, so each entry's message is
                        // treated as a resource key.
                        creationStatus+=rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
                        if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null) {
                            creationStatus += creationMessage.get("NATIVE_ERROR_MESSAGE");
                        }
                    }
                }
            } else {
                // In bulk mode CREATION_MESSAGE is a single resource key string. This path expects
                // it to be present.
                String creationMsg = (String) this.nativeStatusProps.get("CREATION_MESSAGE");
                if (creationMsg.length() > 0) {
                    creationStatus = rb.getString(creationMsg);
                }
            }
            // rusMessage is appended to the status text whatever the mode, and must be non-null
            // for this check.
            if (!this.rusMessage.equals("")) {
                creationStatus = creationStatus + this.rusMessage;
            }
            if (!getIsBulkMgmt()) {
                TechAuditAPI.getInstance().auditOUModification(this.loginId,
                        rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_ou"), deEscapedOUName,
                        this.domainName, propList, this.fcNativeProperties.getModifyList(), creationStatus,
                        object_id, auditDataObj, rb);
            } else {
                TechAuditAPI.getInstance().auditOUModification(this.loginId,
                        rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_ou"), deEscapedOUName,
                        this.domainName, propList, this.fcNativeProperties.getModifyList(), creationStatus,
                        object_id, auditDataObj, rb);
            }
            String statusMessage = "";
            // getSingleOUErrorMessage leaves CREATION_MESSAGE unset only on full success, so a
            // plain success text is stored instead of the composed status.
            if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_contact.statmsg.success_created_ou");
            } else {
                statusMessage = creationStatus;
            }
            audit_info.put("error_msg", statusMessage);
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            Properties nativestatus = this.nativeStatusProps;
            // A request made with an auth token also gets an audit line for the token's
            // OU-creation scope and its status.
            if (this.authToken != null && !this.authToken.isEmpty()) {
                AuthTokenUtil.fillAuthtokenAuditDetails(shownAuthToken, rb.getString("admp.auth_token.text.scope_create_ou"), moduleUsed, nativeStatusProps.getProperty("CREATION_STATUS"), this.hostId, domainName);
            }           
            // Persists the event, object, attribute and status rows filled into auditDataObj above
            // in one update.
            CommonUtil.getPersistence().update(auditDataObj);
            // Notifications and custom actions run only for non-bulk creations whose status exists
            // and is not SEVERE. Warnings still trigger them.
            if(!this.isBulkMgmt && this.nativeStatusProps.getProperty("CREATION_STATUS") != null && !this.nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
                Integer userObjectId = 5; 
                String manager = "";
                FcLayoutField field;
                // The managed-by value is taken from userData when present there, otherwise from
                // the client form data. Without either field, manager stays empty.
                if(userData.get(FcExecuteActionConstants.OU_CREATION_MANAGED_BY_FIELD_ID) != null) {
                    field = userData.get(FcExecuteActionConstants.OU_CREATION_MANAGED_BY_FIELD_ID);
                } else {
                    field = fromClientData.get(FcExecuteActionConstants.OU_CREATION_MANAGED_BY_FIELD_ID);
                }
                if(field != null) {
                    FcManager fcManager = (FcManager)(field.getIComponent());
                    manager = fcManager.getDn() != null ? fcManager.getDn() : "";
                }
                // Sets the inherited view id before the triggers, which run after it.
                viewId = FcExecuteActionConstants.BOC_LAYOUT_VIEW_ID;
                triggerNotifiation(audit_id, object_id, deEscapedOUName, manager, null, userObjectId, ReportsUtil.SINGLE_OU_CREATION_REPORT_ID, domainName, rb, objectOUList);
                triggerCustomAction(object_id, deEscapedOUName, manager, null, userObjectId, ReportsUtil.SINGLE_OU_CREATION_REPORT_ID, domainName, rb, objectOUList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return audit_id;
    }

    /**
     * Publishes the creation result and related texts as request attributes for the response page,
     * then writes the audit. The request must carry a numeric templateId parameter: new Long
     * throws on a missing or non-numeric value, and the audit is then skipped.
     */
    @Override
    public void setStatusMsgForResponse(HttpServletRequest request) {
        request.setAttribute("statusProps", this.nativeStatusProps);
        request.setAttribute("userName", CommonUtil.deEscapeCharsInString(this.userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS));
        request.setAttribute("rusMessage", this.rusMessage);
        request.setAttribute("customScriptResult", this.customScriptResult);
        // The remote host is recorded as the audit host id.
        String hostId = request.getRemoteHost();
        Long tid = new Long(request.getParameter("templateId"));
        Properties toAudit = new Properties();
        toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(tid, rb));
        this.setAuditdetails(hostId , null , toAudit);
    }

    /**
     * Converts the native creation error into bulk-mode status properties, where CREATION_MESSAGE
     * is a single string. Errors keyed by the domain, then by the parent container, are reported
     * as they are and end the check with their own severity. Errors keyed by the OU name end it
     * only when SEVERE. Otherwise they become a WARNING wrapped in the "created but errors
     * occurred" text. With no error at all the result is SUCCESS. The escapedUserName argument is
     * not read; this.userName is used.
     */
    public Properties getBulkOUErrorMessage(NativeError statusObject, String escapedUserName) {
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        String message = null;
        String errorSeverity = null;
        // A domain-level error wins over all others. If the severity is null, CREATION_STATUS is
        // left unset.
        if (statusObject.getErrorMessage(this.domainName, rb) != null) {
            message = statusObject.getErrorMessage(this.domainName, rb);
            errorSeverity = statusObject.getSeverityLevel(this.domainName);
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", message);
            statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
            return statusProps;
        }
        if (statusObject.getErrorMessage(this.ouName, rb) != null) {
            message = statusObject.getErrorMessage(this.ouName, rb);
            errorSeverity = statusObject.getSeverityLevel(this.ouName);
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
            }
            statusProps.setProperty("CREATION_MESSAGE",message);
            statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
            return statusProps;
        }
        // A non-SEVERE error for the object itself does not fail the creation. Its text is kept
        // for the WARNING message below.
        if (statusObject.getErrorMessage(this.userName, rb) != null) {
            message = statusObject.getErrorMessage(this.userName, rb);
            errorSeverity = statusObject.getSeverityLevel(this.userName);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE",message);
                statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            messageBuilder.append(message);
        }
        if (messageBuilder.length() > 0) {
            statusProps.setProperty("CREATION_STATUS","WARNING");
            // The collected error text fills the placeholder of the localized partial-success
            // message.
            statusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.ad_mgmt.create_ou.successfully_created__user_but_following_errors_occured"), messageBuilder.toString() ));
            statusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
            return statusProps;
        }
        statusProps.setProperty("CREATION_STATUS","SUCCESS");
        statusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.ou_mgmt.cre_bulk_ou.msg_sucessfully_created_ou"));
        statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
        return statusProps;
    }

    /**
     * Marks creation as successful unless the stored status is SEVERE. A SEVERE status leaves the
     * inherited flag unchanged. It expects CREATION_STATUS to be present, since a missing value
     * makes equalsIgnoreCase throw.
     */
    @Override
    public void setIsCreationSuccess() {
        if (this.nativeStatusProps != null) {
            String creationStatus = this.nativeStatusProps.getProperty("CREATION_STATUS");
            if (!creationStatus.equalsIgnoreCase("SEVERE")) {
                setIsCreationSuccess(true);
            }
        } else {
            setIsCreationSuccess(false);
        }
    }

    /**
     * Appends one message to the single-mode CREATION_MESSAGE list, creating the list when absent,
     * and switches the icon to the alert image. Callers must be in single mode: if
     * CREATION_MESSAGE already holds a bulk string, the cast throws.
     */
    @Override
    public void setSingleUserErrorMessage(String errorMessage) {
        ArrayList<Hashtable> messageList = new ArrayList<>();
        messageList = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
        if (messageList == null) {
            messageList =  new ArrayList<>();
        }
        Hashtable errorHash = new Hashtable();
        errorHash.put("ERROR_MESSAGE", errorMessage);
        messageList.add(errorHash);
        this.nativeStatusProps.put("CREATION_MESSAGE", messageList);
        this.nativeStatusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
    }

    /**
     * Single-mode counterpart of getBulkOUErrorMessage. CREATION_MESSAGE holds the NativeError's
     * error list (Hashtables read by setAuditdetails) instead of a string. STATUS_MESSAGE carries
     * the success text whenever the object was created (non-SEVERE), and is empty when creation
     * failed. The lookup order is domain, then parent container, then object name, as in bulk
     * mode. Exceptions are printed and whatever properties were set are returned.
     */
    public Properties getSingleOUErrorMessage(NativeError statusObject, String escapedUserName) {
        String statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_contact.statmsg.success_created_ou");
        Properties statusProps = new Properties();
        try {
            ArrayList<Hashtable> messageList = new ArrayList<>();
            ArrayList<Hashtable> errorList = new ArrayList<>();
            String errorSeverity = null;
            // When the severity is null, STATUS_MESSAGE is empty and CREATION_STATUS is not set.
            // createOU then fails reading it and marks the creation SEVERE.
            if (statusObject.getErrorMessage(this.domainName, rb) != null) {
                errorList= statusObject.getErrorList(this.domainName);
                errorSeverity = statusObject.getSeverityLevel(this.domainName);
                if (errorSeverity != null) {
                    statusProps.setProperty("CREATION_STATUS", errorSeverity);
                }
                statusProps.put("CREATION_MESSAGE", errorList);
                if (errorSeverity != null && !errorSeverity.equalsIgnoreCase("SEVERE")) {
                    statusProps.setProperty("STATUS_MESSAGE",statusMessage);
                }
                else{
                     statusProps.setProperty("STATUS_MESSAGE","");
                }
                statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            if (statusObject.getErrorMessage(this.ouName, rb) != null) {
                errorList= statusObject.getErrorList(this.ouName);
                errorSeverity = statusObject.getSeverityLevel(this.ouName);
                if (errorSeverity != null) {
                    statusProps.setProperty("CREATION_STATUS",errorSeverity);
                }
                statusProps.put("CREATION_MESSAGE",errorList);
                 if (errorSeverity != null && !errorSeverity.equalsIgnoreCase("SEVERE")) {
                    statusProps.setProperty("STATUS_MESSAGE",statusMessage);
                }
                 else{
                    statusProps.setProperty("STATUS_MESSAGE","");
                }
                statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            if (statusObject.getErrorMessage(escapedUserName, rb) != null) {
                errorList= statusObject.getErrorList(escapedUserName);
                errorSeverity = statusObject.getSeverityLevel(escapedUserName);
                // Within this branch the severity is SEVERE, so STATUS_MESSAGE always ends up
                // empty.
                if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                    statusProps.setProperty("CREATION_STATUS",errorSeverity);
                    statusProps.put("CREATION_MESSAGE",errorList);
                     if (errorSeverity != null && !errorSeverity.equalsIgnoreCase("SEVERE")) {
                        statusProps.setProperty("STATUS_MESSAGE",statusMessage);
                    }
                    else{
                        statusProps.setProperty("STATUS_MESSAGE","");
                    }
                    statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                    statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                    return statusProps;
                }
                else if(!errorList.isEmpty())
                {                  
                    for(Hashtable hashtable:errorList)
                    {                           
                        messageList.add(hashtable);
                    } 
                }
            }
            if (messageList.size() > 0) {
                statusProps.setProperty("CREATION_STATUS","WARNING");
                statusProps.setProperty("STATUS_MESSAGE",statusMessage);
                statusProps.put("CREATION_MESSAGE",messageList);
                statusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
                return statusProps;
            }
            // Full success sets no CREATION_MESSAGE, which setAuditdetails uses to choose its
            // plain success text.
            statusProps.setProperty("CREATION_STATUS","SUCCESS");
            statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusProps;
    }
    /**
     * Fixes this listener to single-creation mode for every getIsBulkMgmt() check. The inherited
     * isBulkMgmt field, read directly in several places, is separate from this.
     */
    @Override
    public boolean getIsBulkMgmt() {
        return false;
    }
    /**
     * Accepts field values without storing them.
     */
    @Override
    public void setFieldValueList(Properties fieldValue) {
    }
    /**
     * Returns null rather than the nativeStatusProps field. The status reaches the response
     * through setStatusMsgForResponse.
     */
    @Override
    public Properties getNativeStatusProps() {
        return null;
    }
    /**
     * Name of the OU being created, read from the "userName" form property. After creation it
     * holds the escaped form.
     */
    String userName = null;   
    /**
     * Distinguished name of the parent container. It is used as the suffix of the new OU's DN and
     * as the authorization target.
     */
    String ouName = null;
    ArrayList groupList = null;
    Hashtable auditLogProps = new Hashtable();
    String targetAddress = null;
    boolean usePowerShell = false;
    
    /**
     * Ignores the extra form layout and delegates to the main doAction.
     */
    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm){
        this.doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
    }
    
    /**
     * Stores the per-request context on the instance, then runs createOU synchronously. adData is
     * not stored. targetAddress and usePowerShell are reset for each call.
     */
    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId){
        this.creationId = creationId;
        this.domainName = domainName;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
	this.userData = userData;
        this.fcIamApps = fcIamApps;
        this.loginId = loginId;
        this.targetAddress = null;
        this.usePowerShell = false;
        this.createOU();
    }
    
    /**
     * Resolves form values to LDAP attribute values for this domain, then fills fcNativeProperties
     * for the organizationalUnit class. The ldapVsValueProps parameter is reassigned locally, so
     * the caller's Properties object is not changed.
     */
    public void addAttributeToNativeProps(FcFormDataContainer fromClientData, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps) throws Exception  {
        Properties prop = new Properties();
        prop.put("domainName",domainName);
        ldapVsValueProps =  FcOUMgmtHandler.getInstance().getLdapVsValues(fromClientData,prop);
        getProperties(false, fromClientData, fcNativeProperties, ldapVsValueProps, "organizationalUnit");                
    }

    /**
     * Runs the creation and records every outcome in nativeStatusProps instead of throwing.
     * Failures inside the inner try become SEVERE with an internal-error message. Failures in the
     * field-mapping setup are only printed, and the status is left as it was.
     */
    public void createOU()
    {
        try {
            mgmtLog.log(Level.INFO, " FcOUCreation Started ");
            this.setSourceAction("admp.admin.custom_settgs.ldap_attrbs.attribvalue_ou_creation");
            // Prepares the field-to-attribute mapping on the shared FcOUMgmtHandler from the
            // client form data before attributes are extracted below.
            FcOUMgmtHandler.getInstance().updateFieldsTableName(this.fromClientData);
            FcOUMgmtHandler.getInstance().initDataObjForFieldsToAttributes();
            FcOUMgmtHandler.getInstance().updateFieldsAttributes(this.fromClientData);
            FcOUMgmtHandler.getInstance().updateFieldsActionId(this.fromClientData);
            FcOUMgmtHandler.getInstance().updateDefaultComponentId(this.fromClientData);
            FcOUMgmtHandler.getInstance().updateFieldValuesToAttributes(this.fromClientData);
            Properties ldapVsValueProps = new Properties();
	    FcNativeProperties fcNativeProperties = this.fcNativeProperties;
            this.addAttributeToNativeProps(this.fromClientData, fcNativeProperties, ldapVsValueProps);   
            // updateCustomAttributeProperties returns an empty list on error, so customList is
            // non-null after this line.
            this.customList = updateCustomAttributeProperties(this.fromClientData);
            Properties props = fcNativeProperties.getProps();
            Long groupCreationFormId = new Long(-11L);
            try {
                this.ouName = (String)props.get("OUName");
                this.userName = (String)props.get("userName");
                // The parent container must be authorized for the OU-creation container action.
                // Otherwise the else branch reports a SEVERE "OU failure" naming that container.
                if(HelpdeskUtil.isAuthorizedOU(this.domainName, this.loginId, this.ouName, FcExecuteActionConstants.ouCreationSelectContainerActionId, this.authObject)){
                    if(this.ouName != null) {
                        // In bulk mode a non-empty common container overrides the parent given per
                        // row.
                        if(this.isBulkMgmt && this.commonContainerName != null && !this.commonContainerName.equals("")) {
                            this.ouName = commonContainerName;
                        }
                        // May create missing parent containers. A non-null result replaces the
                        // parent DN, while null keeps the original.
                        String processedOUName = MgmtUtil.checkAndCreateParent(this.domainName, this.ouName, this.loginId);
                        if(processedOUName != null) {
                            this.ouName = processedOUName;
                        }
                    }
                    // Creation uses the unescaped name. The name is escaped right after, so the DN
                    // strings built below carry the escaped form.
                    this.statusObject = ADHandler.createOU(domainName, loginId, "organizationalUnit", userName, ouName, fcNativeProperties.getPropList());
                    this.userName = CommonUtil.escapeString(this.userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
                    if (!getIsBulkMgmt()) {
                        this.nativeStatusProps = getSingleOUErrorMessage(statusObject, this.userName);
                    } else {
                        this.nativeStatusProps = getBulkOUErrorMessage(statusObject, this.userName);
                    }
                    // Absent when the single builder saw a domain or container error with no
                    // severity. The equals call then throws into the inner catch, which marks the
                    // creation SEVERE.
                    String CREATION_STATUS = this.nativeStatusProps.getProperty("CREATION_STATUS");
                    if (!CREATION_STATUS.equals("SEVERE")) {
                        if (props.get("preventDeletion") != null) {
                            String preventDeletion = (String) props.get("preventDeletion");
                            if (preventDeletion.equalsIgnoreCase("true")) {
                                // Example: name "Sales" under "DC=corp,DC=local" gives
                                // "OU=Sales,DC=corp,DC=local". Prevent deletion is applied to it,
                                // and to its parent unless the parent is the domain's default
                                // naming context.
                                String distinguishedName = "OU=" + this.userName + "," + this.ouName;
                                this.updatePreventDeletion(distinguishedName, "add");
                                String defaultNamingcontext = DomainUtil.getDefaultNamingContext(domainName);
                                if(!(this.ouName.equalsIgnoreCase(defaultNamingcontext))){
                                    this.updateParent(this.ouName);
                                }
                            }
                        }
                    }
                    String distinguishedName = "OU=" + this.userName + "," + this.ouName;
                    // Filter that finds exactly the new OU by its escaped DN, so the custom
                    // attributes can be written to it in a second directory call.
                    String searchString = "(&(objectClass=organizationalUnit)(objectCategory=OrganizationalUnit)(distinguishedName=" + CommonUtil.escapeSpecialCharacters(distinguishedName) + "))";
                    if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                        if (!this.customList.isEmpty()) {
                            NativeError modifyCustomPropError = null;
                            // The custom-attribute result is merged into nativeStatusProps by the
                            // handler for the current mode.
                            modifyCustomPropError = ADHandler.searchAndModifyOU(domainName, loginId, this.ouName, searchString, null, this.customList);
                            if (!this.isBulkMgmt) {
                                AddUserErrorHandler.setSingleUserCustomAttributesError(rb, this.nativeStatusProps, modifyCustomPropError,searchString);
                            } else {
                                AddUserErrorHandler.setBulkUserCustomAttributesError(rb, this.nativeStatusProps, modifyCustomPropError, searchString);
                            }
                        }
                    }
                    Properties customScriptProps = (Properties) props.get("customScriptDetails");
                    if (customScriptProps != null) {
                        // IGNORE_WARNING must be a Boolean, since unboxing a missing value throws.
                        // The script runs on SUCCESS, or on WARNING when warnings are ignored, and
                        // never after a SEVERE result.
                        boolean ignoreWarning = (Boolean) customScriptProps.get("IGNORE_WARNING");
                        if (CREATION_STATUS.equalsIgnoreCase("SUCCESS") || (ignoreWarning && CREATION_STATUS.equalsIgnoreCase("WARNING"))) {
                            customScriptProps.put("OBJECT_NAME", userName);
                            this.customScriptResult = this.customScriptExecution(customScriptProps);
                            // Only bulk mode folds the script output into the message string. In
                            // single mode it reaches the response through customScriptResult.
                            if (getIsBulkMgmt() && this.customScriptResult != null && !this.customScriptResult.equals("")) {
                                this.nativeStatusProps.setProperty("CREATION_MESSAGE", this.nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + this.customScriptResult);
                            }
                        }
                    }
                    // Fields the login may not set are reported in addition to the creation
                    // result. They go into the message list in single mode and are appended to the
                    // message string in bulk mode.
                    if(!this.getUnAuthFieldsErrorMsg().equals(""))
                    {
                        Hashtable hash = new Hashtable();
                        hash.put("ERROR_MESSAGE", this.getUnAuthFieldsErrorMsg());
                        if(!this.isBulkMgmt){                   
                            if(this.nativeStatusProps.get("CREATION_MESSAGE") == null){
                                this.nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
                            }
                            ((ArrayList)this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);                       
                        }
                        else{
                            this.nativeStatusProps.setProperty("CREATION_MESSAGE", (this.nativeStatusProps.getProperty("CREATION_MESSAGE","") + " " + (String)hash.get("ERROR_MESSAGE")));
                        }
                    }        
                }
                else
                {
                    // Unauthorized parent: nothing is created and the status is SEVERE.
                    this.nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
                    if(this.isBulkMgmt)
                    {
                        this.nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), this.ouName));
                    }
                    else
                    {
                        this.setSingleUserErrorMessage(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), this.ouName));
                    }
                }
            }catch (Exception le) {
                le.printStackTrace();
                // Any failure after setup is reported as SEVERE with the internal-error text plus
                // any unauthorized-fields message. In single mode, messages gathered earlier are
                // replaced by a new list.
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                this.nativeStatusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                if(this.isBulkMgmt)
                {
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error")+". "+this.getUnAuthFieldsErrorMsg());
                }
                else
                {
                    Hashtable hash = new Hashtable();
                    hash.put("ERROR_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error")+". "+this.getUnAuthFieldsErrorMsg());        
                    this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                    ((ArrayList)this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the custom-attribute entries from the form. It copies the custom fields into their
     * own container, maps them to attributes, and extracts their values for the organizationalUnit
     * class. Errors are printed and an empty list is returned.
     */
    private ArrayList<Hashtable> updateCustomAttributeProperties(FcFormDataContainer fromClientData) {
        ArrayList<Hashtable> customListTemp = new ArrayList();
        try {
            FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
            Properties prop = new Properties();
            prop.put("domainName",domainName);
            // Values are resolved from the full form data, while the attribute mapping below runs
            // only on the split-off custom fields.
            Properties ldapVsValueProps =  FcOUMgmtHandler.getInstance().getLdapVsValues(fromClientData,prop);
            customFieldsContainer.splitCustomFields(fromClientData);
            FcOUMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
            FcOUMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
            customListTemp = this.getCustomAttribsProperties(customFieldsContainer, false, ldapVsValueProps, "organizationalUnit");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return customListTemp;
    }
}
