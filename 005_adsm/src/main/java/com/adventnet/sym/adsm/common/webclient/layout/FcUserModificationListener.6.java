package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonHours;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <p>FcUserModificationListener.java</p>
 *
 * Contains all the method implementation which is used to handle various modification
 * operation performed on selected users.
 *
 */


public class FcUserModificationListener extends FcADMgmtListener {

    String samAccountName = "";
    String distinguishedName = "";
    String guid = "";
    ArrayList groupList = null;
    Hashtable auditLogProps = new Hashtable();
    String password = null;
    String passwordType = null;
    String modifiedFullName =null;
    String oldDistinguishedName = null;
    // For other properties
    ArrayList<Hashtable> customList;
	
	
    //For Passing Disabling policy message to construct the audit message
    String disablePolicyMessage = "";
    
    DataObject auditDataObject=null;
	 //map for storing disabling policy status messages
	HashMap disablePolicyStatusMap = new HashMap();
  boolean isMgmtBulkModification = false;
  boolean mailToNoMail = false;
  boolean mailboxToNoMail = false;
  boolean noMailToMail = false;
  boolean noMailtoMailbox = false;
    /**
     * Builds and saves the audit record for one user modification, then starts the follow-up steps
     * for a single modification. Returns the audit id, which is 0 when nothing is audited or an
     * exception is caught, and null when no change was found. The audit details fill the shared
     * propList from the native properties, so its entries are changed in place.
     */
    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit, Boolean isCSV) {
        Long audit_id = 0l;
        Long object_id = 0l;
        try {
            String task = "";
            // Report id and task key are picked in order of precedence: bulk by default, then
            // single, then bulk by template, and a workflow setting overrides all of them because
            // it is checked last.
            reportId = 6006;
            task = "jsp.UserManagement.UserAdmin.modify_users";
            if(!isBulkMgmt){
                reportId = 6008;
                task = "admp.mgmt.user_mgmt.mod_single_user.mgmtname.modify_single_user";
            }
      if(isMgmtBulkModification){
                reportId = 6102;
                task = "jsp.UserManagement.UserAdmin.modify_bulk_users_using_templates";
            }
            // A workflow type of 0 is audited as a single-user change, or as a CSV request when
            // isCSV is true. Any other workflow type is audited as a bulk template change and adds
            // the template action id.
            if(isWorkflowExcution && workFlowType.compareTo(0l) == 0){
                reportId = 6008;
                task = "admp.mgmt.user_mgmt.mod_single_user.mgmtname.modify_single_user";
                if (isCSV) {
                    task = "admp.workflow.layout.createrequest.category_modify_users_by_csv";
                }
            }else if(isWorkflowExcution){
                reportId = 6006;
                task = "jsp.UserManagement.UserAdmin.modify_bulk_users_using_templates";
                actionName = "jsp.UserManagement.UserAdmin.modify_bulk_users_using_templates";
                if(actionIdList == null){
                    actionIdList = new ArrayList<String>();
                }
                actionIdList.add(DelegationUtil.MODIFY_USER_BY_TEMPLATE_ACTION_ID.toString());
            }
            // The module name is filled in only when the caller gave none. Types 0 to 3 map to
            // localized labels, and any other type leaves it empty.
            if(moduleUsed == null || moduleUsed.isEmpty()){
                if(workFlowType.longValue() == 2l ){
                    moduleUsed = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");// SSP Request
                }else if(workFlowType.longValue() == 3l ){
                    moduleUsed =rb.getString("admp.workflow.listrequest.request_mode.rest_api_request"); // API Request
                }else if(workFlowType.longValue() == 1l ){
                    moduleUsed =rb.getString("admp.auto.automation.heading.automation"); // Automation Request
                }else if(workFlowType.longValue() == 0l ){
                    moduleUsed =rb.getString("admp.home.feature.heading.workflow"); // Workflow Request
                }else{
                    moduleUsed ="";
                }
            }
            // No change was found when the change flag is off and every property, group and custom
            // list is null or empty. In that case nothing is written here; a notify-enabled
            // workflow only keeps a bare audit object to merge into later.
            if (!isChangesFound && (fcNativeProperties.getPropList() == null || fcNativeProperties.getPropList().size() == 0) && (fcNativeProperties.getModifyList() == null || fcNativeProperties.getModifyList().size() == 0) 
                    && (fcNativeProperties.getTsList() == null || fcNativeProperties.getTsList().size() == 0) && (fcNativeProperties.getWinNTAttributeList() == null || fcNativeProperties.getWinNTAttributeList().size() == 0)
                    && (groupList == null || groupList.size() == 0) && (customList == null || customList.size() == 0)) {
                if (isWorkflowExcution()) {
                   // The notification macro is looked up by workflow request id. A missing macro
                   // means nothing is kept for notification.
                   NotificationMacro macro =(NotificationMacro)NotificationTemplateHandler.macroMap.get(wfRequestId);
                   if( macro !=null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))){
                       DataObject auditDataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
                        HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, moduleUsed, requestId, task, actionCategory);
                        HDTAuditUtil.fillAuditObjDetails(audit_id, samAccountName, domainName, auditDataObj);
                        // The first audit object is stored as it is, and later ones are merged
                        // into it, so one workflow request collects one combined audit object.
                        if( auditDataObject!=null){
                            auditDataObject.merge(auditDataObj);
                        }
                        else{
                            auditDataObject=auditDataObj;
                        }
                   }
                } else {
                    if (moduleUsed.equals("CalvoDex ServiceDesk Plus")) {
                        return null;
                    }
                }
                return null;
            } else {
                DataObject auditDataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
                // An auth token, when present, goes into the audit row so the entry can be linked
                // to token-based access.
                if (authToken != null && !authToken.isEmpty()) {
                    audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authToken, reportId, auditDataObj, rb, moduleUsed, requestId, task, actionCategory);
                } else {
                    audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, moduleUsed, requestId, task, actionCategory);
                }
        // AuditObjDetails For User level
               object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, samAccountName, guid, domainName, auditDataObj,objectType);
               Hashtable audit_info = new Hashtable<String,Object>(); 
               audit_info.put("object_id", object_id);

				if(actionIdList == null){
					actionIdList = new ArrayList<String>();
				}
				// The single-user action id is always added. The move, reset password, enable,
				// disable and expiry ids added below are what the post-orchestration thread
				// receives.
				actionIdList.add(DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID.toString());
                // The object id is reported back only when creation status is not SEVERE. Failed
                // users are left out of the caller's list.
                if(auditObjectIdList != null && !nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")){
					auditObjectIdList.add(object_id);
				}
                ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
                ArrayList modifiedMemberOfValues =new ArrayList();
                ArrayList<String> fullGroupList =new ArrayList<>();
                
                if (groupList != null && groupList.size() > 0) {
                    fullGroupList.addAll(groupList);
                }
                // Groups from other domains are grouped by key, and each value is a list of group
                // properties. Only their distinguished names are audited next to the local groups.
                Enumeration e = otherDomainGroupList.elements();
                while (e.hasMoreElements()) {
                    ArrayList<Properties> groups = (ArrayList<Properties>) e.nextElement();
                    for (Properties otherDomainGroupProps : groups) {
                        fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                    }
                }
                // memberOf is audited as HTML: an "added" heading followed by the escaped DNs,
                // then a "removed" heading. The removed heading gets a leading break only if
                // something came before it. For example, one add and one remove give four entries.
                if(fullGroupList != null && !fullGroupList.isEmpty()){
                   modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.added") + "</B>");
                   for(String addedGroup :fullGroupList){
                       // Group DNs are HTML-escaped because the value list is shown as markup
                       // along with the bold headings.
                       modifiedMemberOfValues.add(ClientUtil.htmlEscape(addedGroup));
                   }
                }
                if(toBeRemovedGroupList != null && !toBeRemovedGroupList.isEmpty()){
                   String removedHeading = (modifiedMemberOfValues.isEmpty() ? "" : "<BR/>") + "<B>" + rb.getString("admp.audit.display_text.removed") + "</B>";
                   modifiedMemberOfValues.add(removedHeading);
                   for(String removedGroup :(ArrayList<String>) toBeRemovedGroupList){
                       modifiedMemberOfValues.add(ClientUtil.htmlEscape(removedGroup));
                   }
                }
                if(!modifiedMemberOfValues.isEmpty()){
                    Properties grpList = new Properties();
                    grpList.put("ATTRIB_LDAP_NAME","memberOf");
                    grpList.put("ATTRIB_VALUE_COUNT", 2l);
                    grpList.put("ATTRIB_VALUE", modifiedMemberOfValues);
                    propList.add(grpList);
                }
                ArrayList moveUserAudit =new ArrayList();
                // A non-null old DN means the user was moved. The audit shows the OU it was moved
                // from and the OU it was moved to, and the move action id is added.
                if(oldDistinguishedName != null){
                    String ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
                    String movedFrom = "<B>" + rb.getString("admp.mgmt.common.text.move_from") + "</B><br/> " + ouname;
                    ouname = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                    String movedTo = "<br/><B>" + rb.getString("admp.mgmt.common.text.move_to") + "</B><br/> " + ouname;
                    moveUserAudit.add(movedFrom);
                    moveUserAudit.add(movedTo);
					actionIdList.add(DelegationUtil.MOVE_USER_ACTION_ID.toString());
                }
                if(!moveUserAudit.isEmpty()){
                    Properties movedList = new Properties();
                    movedList.put("ATTRIB_LDAP_NAME","container");
                    movedList.put("ATTRIB_VALUE_COUNT", 2l);
                    movedList.put("ATTRIB_VALUE", moveUserAudit);
                    propList.add(movedList);
                }

if (customList != null && !customList.isEmpty()) {
                    for (Hashtable customAttribute : customList) {
                        Properties customAuditList = new Properties();
                        customAuditList.put("ATTRIB_LDAP_NAME", (String) customAttribute.get("ATTRIB_LDAP_NAME"));
                        customAuditList.put("ATTRIB_VALUE",customAttribute.get("ATTRIB_VALUE").toString());
                        propList.add(customAuditList);
                    }
                } 

                if (modifiedFullName != null) {
                    Properties nameList = new Properties();
                    nameList.put("ATTRIB_LDAP_NAME", "name");
                    nameList.put("ATTRIB_VALUE", modifiedFullName);
                    propList.add(nameList);
                }
                if (password != null) {
                    Properties pwdProps = new Properties();
                    pwdProps.put("ATTRIB_LDAP_NAME", "password");
                    pwdProps.put("ATTRIB_DISP_NAME", this.rb.getString("admp.common.attrib_disp_name.password"));
                    // The password itself is never written to the audit; only a fixed mask and the
                    // way it was chosen are recorded.
                    pwdProps.put("ATTRIB_VALUE", "********");
                    propList.add(pwdProps);
                     actionIdList.add(MgmtActionIdConstants.RESET_PWD_ACTIONID.toString());
					if (passwordType != null) {
						Properties pwdType = new Properties();
						pwdType.put("ATTRIB_LDAP_NAME",this.rb.getString("admp.common.attrib_disp_name.pwd_type"));
						// Any password type other than the three known ones is audited as a
						// password set by the user.
						if (passwordType.equals("sameUserNamePwd")) {
							pwdType.put("ATTRIB_VALUE",this.rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.same_as_logon_name"));
						} else if (passwordType.equals("generatePwd")) {
							pwdType.put("ATTRIB_VALUE",this.rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.generate_pwd"));
						} else if (passwordType.equals("blankPwd")) {
							pwdType.put("ATTRIB_VALUE",this.rb.getString("admp.mgmt.fc_layout_common.text_blank_password"));
						}else {
							pwdType.put("ATTRIB_VALUE",this.rb.getString("admp.mgmt.fc_layout_common.text_own_password"));
						}
						propList.add(pwdType);
					}
                }
				if(disableAction){
					actionIdList.add("Disable_"+MgmtActionIdConstants.USERS_ENABLE_DISABLE_ACTIONID);
				}
				if(enableAction){
					actionIdList.add("Enable_"+MgmtActionIdConstants.USERS_ENABLE_DISABLE_ACTIONID);
				}
				Properties props = fcNativeProperties.getProps(); 
				if (props.getProperty("dialIn") != null) {
                    Properties dialInProps = new Properties();
                    String value = props.getProperty("dialIn");
                    // An empty dialIn value is audited as the label for control by remote access
                    // policy.
                    if (value.length() == 0) {
                        value = this.rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_ctrl_access_remote_policy");
                    }
                    dialInProps.put("ATTRIB_LDAP_NAME", "msNPAllowDialin");
                    dialInProps.put("ATTRIB_DISP_NAME", this.rb.getString("admp.common.attrib_disp_name.allow_dialin"));
                    dialInProps.put("ATTRIB_VALUE", value);
                    propList.add(dialInProps);
                }
				if(props.get("sendAs") != null){
					ArrayList sIDList = (ArrayList) props.get("sendAs");
					ArrayList dNList = new ArrayList();
					// SIDs that match a user or group row are shown by DN. SIDs with no match stay
					// in the list as raw SID strings, so no entry is dropped. For example, 3 SIDs
					// with 2 matches give 2 DNs plus 1 SID.
					ArrayList remainingSIDs = (ArrayList) sIDList.clone();
					String[] tableArray = {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails"};
					String[] requiredColumns = {"DISTINGUISHED_NAME", "SID_STRING"};
					String criteriaColumn = "SID_STRING";
					ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, sIDList);
					for (int i = 0; i < dbValuesList.size(); i++) {
						Properties dbValueProp = (Properties) dbValuesList.get(i);
						dNList.add(dbValueProp.getProperty("DISTINGUISHED_NAME"));
						remainingSIDs.remove(dbValueProp.getProperty("SID_STRING"));
					}

					if (!remainingSIDs.isEmpty()) {
						dNList.addAll(remainingSIDs);
					}
					Properties sendAsProps = new Properties();
					sendAsProps.put("ATTRIB_LDAP_NAME", "sendAs");
					sendAsProps.put("ATTRIB_DISP_NAME", this.rb.getString("admp.common.attrib_disp_name.send_as"));
					sendAsProps.put("ATTRIB_VALUE", dNList);
					propList.add(sendAsProps);
				}
                Properties autoProps = new Properties();
                String autoReplyState = null;
                String starttime=null;
                String endtime=null;
                String internalmessage=null;
                String externalmessage=null;
                if (props.get("autoReplyState") != null){
                    autoReplyState = props.getProperty("autoReplyState");
                }
                if(autoReplyState != null)
                {
                  Boolean externalMsgState = Boolean.valueOf(props.getProperty("externalMsgState"));
                    if (props.get("internalmessage") != null){
                        internalmessage = props.getProperty("internalmessage");
                    } 
                    if (props.get("externalmessage") != null){
                        externalmessage = props.getProperty("externalmessage");
                    }
                    // Start and end dates of 5 characters or fewer are ignored, and StartTime and
                    // EndTime are audited only when both are present and the state is Scheduled.
                    if(props.get("sDateValue") != null && props.getProperty("sDateValue") .length()>5){
                        starttime = props.getProperty("sDateValue");
                    }
                    if(props.get("eDateValue") != null && props.getProperty("eDateValue") .length()>5){
                        endtime = props.getProperty("eDateValue");
                    }
                    autoProps.put("ATTRIB_LDAP_NAME", "AutoReplyState");

                    if(autoReplyState.equalsIgnoreCase("Scheduled")){
                         autoProps.put("ATTRIB_VALUE", "Scheduled");
                         propList.add(autoProps);
                         if(starttime != null && endtime != null){
                              autoProps = new Properties();
                              autoProps.put("ATTRIB_LDAP_NAME","StartTime");
                              autoProps.put("ATTRIB_VALUE", starttime);
                              propList.add(autoProps);
                              
                              autoProps = new Properties();
                              autoProps.put("ATTRIB_LDAP_NAME","EndTime");
                              autoProps.put("ATTRIB_VALUE", endtime);
                              propList.add(autoProps);
                         }
                    }else{
                        // Any state other than Scheduled or Enabled is audited as Disabled.
                        if(autoReplyState.equalsIgnoreCase("Enabled")){
                            autoProps.put("ATTRIB_VALUE", "Enabled");
                            propList.add(autoProps);
                        }else{
                            autoProps.put("ATTRIB_VALUE", "Disabled");
                            propList.add(autoProps);
                        }
                    }
                    if(internalmessage !=null){
                        // %username% in any letter case is rewritten to %name% before formatting,
                        // so the message goes through the same macro formatting as custom scripts.
                        internalmessage = internalmessage.replaceAll("(?i)%username%", "%name%");
                  String val = FormatClientUtil.getFormatValueForCustomScript(internalmessage,new Hashtable(),domainName,"");
                        autoProps = new Properties();
                        autoProps.put("ATTRIB_LDAP_NAME","InternalMessage");
              autoProps.put("ATTRIB_VALUE", val);
                        propList.add(autoProps);
                        // With external messages turned on, the audience is audited as All;
                        // otherwise it is NONE. Both are recorded only when an internal message
                        // exists.
                        if(externalMsgState){
                            externalmessage = externalmessage.replaceAll("(?i)%username%", "%name%");
                  String val1 = FormatClientUtil.getFormatValueForCustomScript(externalmessage,new Hashtable(),domainName,"");
                            autoProps = new Properties();
                            autoProps.put("ATTRIB_LDAP_NAME","ExternalMessage");
                autoProps.put("ATTRIB_VALUE", val1);
                            propList.add(autoProps);
                            autoProps = new Properties();
                            autoProps.put("ATTRIB_LDAP_NAME","ExternalAudience");
                            autoProps.put("ATTRIB_VALUE", "All");
                            propList.add(autoProps);
                        }else{
                            autoProps = new Properties();
                            autoProps.put("ATTRIB_LDAP_NAME","ExternalAudience");
                            autoProps.put("ATTRIB_VALUE", "NONE");
                            propList.add(autoProps); 
                        }
                    }
                }
                String value = props.getProperty("msExchArchiveDatabaseLink");
                if (value != null && !value.equals("")) {
                    Properties localArcProps = new Properties();
                    // A database value of "0" means the database is picked automatically, and it
                    // is audited with that label instead of the raw value.
                    if (value.equals("0")) {
                        value = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
                    }
                    localArcProps.put("ATTRIB_LDAP_NAME", "msExchArchiveDatabaseLink");
                    localArcProps.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.create_archive_mailbox.text.archive_database"));
                    localArcProps.put("ATTRIB_VALUE", value);
                    propList.add(localArcProps);
                }
                value = props.getProperty("msExchArchiveAddress");
                if (value != null && !value.equals("")) {
                    Properties remoteArcProps = new Properties();
                    remoteArcProps.put("ATTRIB_LDAP_NAME", "msExchArchiveAddress");
                    remoteArcProps.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.create_archive_mailbox.text.archive_domain"));
                    remoteArcProps.put("ATTRIB_VALUE", value);
                    propList.add(remoteArcProps);
                }
                value = props.getProperty("homeMDB");
                if (value != null && !value.equals("")) {
                    Properties homeMDBProps = new Properties();
                    if (value.equals("0")) {
                        value = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
                    }
                    homeMDBProps.put("ATTRIB_LDAP_NAME", "homeMDB");
                    homeMDBProps.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.mail_box_store"));
                    homeMDBProps.put("ATTRIB_VALUE", value);
                    propList.add(homeMDBProps);
                }
                if (toAudit != null) {
                    Properties propToAud = new Properties();
                    propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
                    propToAud.put("ATTRIB_VALUE", toAudit.getProperty("TEMPLATE_NAME"));
                    propList.add(propToAud);
                    if(toAudit.getProperty("ORCHESTRATION_TEMPLATE_NAME") != null) {
                        propToAud = new Properties();
                        propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.auto.mgmt_profile.orchestration_template"));
                        propToAud.put("ATTRIB_VALUE", toAudit.getProperty("ORCHESTRATION_TEMPLATE_NAME"));
                        propList.add(propToAud);
                    }
                }
                if(!lyncAuditPropList.isEmpty()){
		           propList.addAll(lyncAuditPropList);
                }
				if(props.get("msExchUMMailBoxPolicy") != null){
					Properties umPolicyDetails = (Properties)props.get("msExchUMMailBoxPolicy");
					Properties umPolicyProps = new Properties();
					umPolicyProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_um_mailbox_policy_settings"));
					umPolicyProps.put("ATTRIB_VALUE", umPolicyDetails.toString());
					propList.add(umPolicyProps);
				}
				if(props.get("msExchMailboxTemplateLink") != null){
					String retentionPolicy = props.getProperty("msExchMailboxTemplateLink");
					Properties retentionPolicyProps = new Properties();
					retentionPolicyProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_retention_policy"));
					retentionPolicyProps.put("ATTRIB_VALUE", retentionPolicy);
					propList.add(retentionPolicyProps);
				}
				if(props.get("msExchMailboxRecipientTemplate") != null){
					String managedMBPolicy = props.getProperty("msExchMailboxRecipientTemplate");
					Properties managedPolicyProps = new Properties();
					managedPolicyProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.exch_policy.text.managedfoldermailbox_policy"));
					managedPolicyProps.put("ATTRIB_VALUE", managedMBPolicy );
					propList.add(managedPolicyProps);
				}
                if(props.get("customScriptDetails") != null){
                    Properties customScriptDetails = (Properties)props.get("customScriptDetails");
                    Properties customScriptProp = new Properties();
                    customScriptProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.custom_script"));
                    // Only the masked script command is audited, never the plain command.
                    customScriptProp.put("ATTRIB_VALUE", customScriptDetails.get("SCRIPT_COMMAND_MASKED"));
                    propList.add(customScriptProp);
                }
                // This pass runs after every entry is added, so logonHours raw values are turned
                // to hex and accountExpires adds its action id whatever the source. An error here
                // is only printed, and auditing still goes on.
                try {
                    int propListSize = propList.size();
                    for (int i = 0; i < propListSize; i++) {
                        Hashtable curProp = propList.get(i);
                        if (curProp.get("ATTRIB_LDAP_NAME").equals("logonHours")) {
                            curProp.put("ATTRIB_VALUE", FcLogonHours.bytesToHex((ArrayList) curProp.get("ATTRIB_VALUE")));
                        } else if (curProp.get("ATTRIB_LDAP_NAME").equals("accountExpires")) {
                            actionIdList.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
				// Only one mail state change is audited. The first matching flag, in this order,
				// wins.
				if(mailToNoMail){
					Properties prop = new Properties();
					
					prop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text.modify_user"));
					prop.put("ATTRIB_VALUE", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_disable_mail_user"));
					propList.add(prop);
				}else if(mailboxToNoMail){
					Properties prop = new Properties();
					prop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text.modify_user"));
					prop.put("ATTRIB_VALUE", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.disable_mailbox"));
					propList.add(prop);
				}else if(noMailToMail){
					Properties prop = new Properties();
					prop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text.modify_user"));
					prop.put("ATTRIB_VALUE", rb.getString("admp.mgmt.fc_layout_title.text_mail_enabled"));
					propList.add(prop);
				}else if(noMailtoMailbox){
					Properties prop = new Properties();
					prop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text.modify_user"));
					prop.put("ATTRIB_VALUE", rb.getString("admp.mgmt.fc_layout_title.text_mailbox_enabled"));
					propList.add(prop);
				}
                String status = "";
                // For a single user, the status starts with the status message, then the disable
                // policy text, then each creation message. The error code is added only when it is
                // not "0".
                if(!isBulkMgmt){
                    status = nativeStatusProps.getProperty("STATUS_MESSAGE") != null ? nativeStatusProps.getProperty("STATUS_MESSAGE"):"";
                    if(disablePolicyMessage.length()>0){
                        status += (" "+disablePolicyMessage);
				// exchange and lync mailbox disabled
				if(!disablePolicyStatusMap.isEmpty()){
					ArrayList disablePolicyDetails = new ArrayList();
					CommonUtil.getAttributeModified(disablePolicyStatusMap, disablePolicyDetails, rb);
					propList.addAll(disablePolicyDetails);
				}
                    }
               		// An empty list is put in first so the loop below never meets a missing
               		// CREATION_MESSAGE.
               		if(nativeStatusProps.get("CREATION_MESSAGE")==null){
                		nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
               		}
                	ArrayList creationMsg = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                	if(creationMsg != null && !creationMsg.isEmpty())
					{
						for(int i=0;i<creationMsg.size();i++)
						{
							Hashtable creationMessage=(Hashtable) creationMsg.get(i);
							// error code is left out of the status when it is 0
							String errorCode = (String) creationMessage.get("ERROR_CODE");
							if(errorCode!=null && !errorCode.equalsIgnoreCase("0")){
								status= status+ rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+" - "+errorCode+" : ";
							}
							status=status+rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
							if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null) {
								status = status+creationMessage.get("NATIVE_ERROR_MESSAGE");
							}
						}
				}
            }else{
                // For bulk, CREATION_MESSAGE holds a string and falls back to STATUS_MESSAGE.
                // Quote entities and HTML breaks are turned back to plain text before the result
                // is written back as the new CREATION_MESSAGE.
                status = (String)nativeStatusProps.get("CREATION_MESSAGE");
		if(status ==null){
                    status = (String)nativeStatusProps.get("STATUS_MESSAGE");
            }
				status = status.replaceAll("&quot;","\"");
				status = status.replaceAll("<br/>","\r");
				if(isWorkflowExcution && isBulkMgmt && disablePolicyMessage.length()>0){
					status += (" "+disablePolicyMessage);
					if(!disablePolicyStatusMap.isEmpty()){
                      				ArrayList disablePolicyDetails = new ArrayList();
		                      	CommonUtil.getAttributeModified(disablePolicyStatusMap, disablePolicyDetails, rb);
			                  propList.addAll(disablePolicyDetails);
			              }
				}	
	    if(rusMessage.trim().length() >0){
		status += (" "+rusMessage);
	    }
            nativeStatusProps.setProperty("CREATION_MESSAGE", status);
            }        
            // The delayed task note is added after CREATION_MESSAGE is stored, so it appears only
            // in the audit status.
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                    status += rb.getString("admp.mgmt.delayed_task.audit_msg");
            }
            TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString(task),samAccountName,domainName,propList, fcNativeProperties.getModifyList(),
                    fcNativeProperties.getWinNTAttributeList(), fcNativeProperties.getTsList(), null, status, object_id, auditDataObj,rb);
            // The final status goes into the object status row before the audit object is saved by
            // the update call below.
            audit_info.put("error_msg", status);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            if (authToken != null && !authToken.isEmpty()) {
                AuthTokenUtil.fillAuthtokenAuditDetails(shownAuthToken, rb.getString("admp.auth_token.text.scope_modify_user"), moduleUsed, nativeStatusProps.getProperty("CREATION_STATUS"), hostId, domainName);
            }
            // The audit object is saved before the delayed task is added, so the task can point to
            // an object id that already exists.
            CommonUtil.getPersistence(new boolean[0]).update(auditDataObj);
	     addDelayedTask(object_id,reportId);
            TechAuditAPI.getInstance().auditLogs(loginId,auditLogProps, status,"Single User Modification ",rb);
                    if (!isBulkMgmt) {
                        // Post orchestration runs only for a single user whose creation status is
                        // not SEVERE. Its manager DN is read from userData first, then from the
                        // client data, and is empty if neither has one.
                        if (nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
                            Integer userObjectId = 1;
                            String manager = "";
                            FcLayoutField field;
                            if (userData.get(FcExecuteActionConstants.USER_MODIFICATION_MANAGER_FIELD_ID) != null) {
                                field = (FcLayoutField) userData.get(FcExecuteActionConstants.USER_MODIFICATION_MANAGER_FIELD_ID);
                            } else {
                                field = (FcLayoutField) fromClientData.get(FcExecuteActionConstants.USER_MODIFICATION_MANAGER_FIELD_ID);
                            }
                            if (field != null) {
                                FcManager fcManager = (FcManager) field.getIComponent();
                                manager = (fcManager.getDn() != null) ? fcManager.getDn() : "";
                            }
                            // viewId is set to -1 before the orchestration thread starts.
                            viewId = -1l;
                            String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                            ArrayList<String> objectOUList = new ArrayList<String>();
                            objectOUList.add(ouName);
							if(moduleUsed != "admp.common.text.orchestration")		{						
								TriggerPostOrchestration triggerPostOrchestration = new TriggerPostOrchestration(audit_id, object_id, objectOUList, manager, userObjectId, ouName,actionIdList);
								triggerPostOrchestration.start();
							}
                        }

                    }
                // After a successful save, the workflow notification object is merged again so it
                // holds the full audit details.
                if(isWorkflowExcution()){
                   NotificationMacro macro =(NotificationMacro)NotificationTemplateHandler.macroMap.get(wfRequestId);
                   if( macro !=null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))){
                       if(auditDataObject!=null)
                       {auditDataObject.merge(auditDataObj);}
                       else{
                           auditDataObject=auditDataObj;}
                   }
                }
		 // When passwords are saved, the password is always stored with the action. Otherwise it
		 // is kept only for bulk layout or workflow types 0 and 1, and cleared for all other
		 // cases.
		 boolean savePassword =PasswordUtil.getSavePasswordValue();
		 if(savePassword)
		{
		FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexId,password);
		}
		else{
        if (isBulkLayoutMgmt || workFlowType.longValue() == 0 || workFlowType.longValue() == 1) {
        FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexId,password);
        } else{
        FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexId,null);
        }
        }
            }
        } catch (Exception e) {
            // Any failure is only printed, and the audit id reached so far is still returned.
            e.printStackTrace();
        }
        return audit_id;
    }
}
