/*
 * Resets one directory user's password in bulk management and applies the related password flags,
 * then audits the outcome. modifyUser checks the delegated action and OU scope for each option
 * found in layoutProps: reset password, must change at next logon, cannot change, and never
 * expires. It sets the password first. Only if that did not fail does it queue the flag changes
 * and write them in one ADHandlerForMgmt.modifyUser call. Refused actions and conflict texts are
 * folded into one status message, which is audited and returned. A successful reset may also be
 * pushed to Google Workspace or Office 365 and may invalidate the user's tickets, depending on the
 * domain's reset policy.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.GappsMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Each modifyUser call replaces the inherited actionIdList, which getActionIdList exposes. It also
 * sets the inherited toBeExecutedAttributeList, so these hold only the values of the latest user
 * processed.
 */
public class ResetPasswordListener extends ModifyUserListener 
{
    /**
     * Extended rights used for the cannot-change step. They are fetched from the directory the
     * first time they are needed and reused for every later user handled by this instance.
     */
    ArrayList extendedRightProps = null;

    /**
     * Sets inherited fields: the check key "resetPasswordOption", report 1019 (the id that
     * getModifiedViewColumns tests), and bulk layout mode.
     */
    public ResetPasswordListener(){
        cks = new String[] { "resetPasswordOption" };
        reportId = new Integer(1019);
        isLayoutBulkMgmt = true;
    }

    /**
     * Returns true when the option is absent or holds the "--" placeholder, so both count as not
     * chosen. For example, "--" gives true and "yes" gives false.
     */
    private boolean checkUIOptions(HashMap props, String ariKey) {
        String val = (String)props.get(ariKey);
        if(val == null || val.equals("--") ) {
            return true;
        }
        return false;
    }

    /**
     * Maps the resetPassword choice to a password. "sameAsUser" gives name, "text" gives the
     * password property, "generate" builds one from the current policy, and "leaveBlank" or any
     * other value gives "". If any exception is thrown, for example a missing resetPassword making
     * equals fail, it is printed and "" is returned.
     */
    private String getPassword(BeanMap props,String name,String userDN, Long loginId ) {
        String password = "";
        try {
            String resetPassword = props.getProperty("resetPassword");// NO I18N
            if(resetPassword.equals("sameAsUser")) {// NO I18N
                password = name;
            }else if(resetPassword.equals("text")) {// NO I18N
                password=props.getProperty("password");// NO I18N
            }else if(resetPassword.equals("generate")) {// NO I18N
                PasswordPolicy pwdPolicy = new PasswordPolicy();
                pwdPolicy.setPolicyDetails();
                password = PasswordGenerator.generatePassword(pwdPolicy, rb);
            }else if(resetPassword.equals("leaveBlank")) {// NO I18N
                password = "";
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return password;
    }

    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        // The SID, DN and logon name come from the result row under attribute ids 1144, 1004 and
        // 1006.
        String sid = getValue(result,1144);
        String userDN = getValue(result,1004);
        String userName = getValue(result,1006);
        return modifyUser(result, attributeList, bean, layoutProps,domainName, loginId, sid, userDN, userName, audit_info, auditDataObj);
    }

    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, String sid, String userDN, String userName, Hashtable audit_info, DataObject auditDataObj) {

        // Coarse gate: without action 1012 for this domain nothing is changed or audited, and only
        // the access-denied text is returned.
        if (!ClientUtil.checkAuthorization(domainVsIds, domainName,new long[]{1012L}) ) 
        {
            return rb.getString("admp.mgmt.common.statmsg.access_denied");
        }

        // message is the status text that is returned and audited. authErrorMsg collects the
        // display names of refused actions.
        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        try {
            boolean isSuccess = false;
        boolean changePasswordAtNextLogin = false;
        // pwdNeverExpires is -1 when untouched, 1 when set and 0 when cleared; it is passed on to
        // the Office 365 reset.
        int pwdNeverExpires = -1;
            String password=null;
        // setAttributeList (pwdLastSet) and modifyAttributeList (userAccountControl) are passed to
        // ADHandlerForMgmt.modifyUser. winNTProviderList (userFlags) is not passed; it only gates
        // that call and the cannot-change step.
        ArrayList setAttributeList= new ArrayList();
        ArrayList modifyAttributeList= new ArrayList();
        ArrayList winNTProviderList= new ArrayList();
        actionIdList = new ArrayList<String>();
        // The GUID identifies the user later in Google Workspace and Office 365. A missing
        // OBJECT_GUID throws here; the outer catch then returns an empty message without auditing.
        String guid = result.get("OBJECT_GUID").toString();

        ArrayList logAttributeList=new ArrayList();
        ModifyUserListener listener = (ModifyUserListener) bean.getListener();

        boolean pwdSet = false;
        String cantChangePassword = "";
        if( layoutProps.get("resetPasswordProps") !=null ) {
            Properties passwordProps = (Properties)layoutProps.get("resetPasswordProps");
            boolean isReadOnly = (Boolean)passwordProps.get("isReadOnly");
            String passwordType = (String) passwordProps.get("passwordType");
            Long actionId = 0L;
            // The password type selects the delegation action to check: "sameUserName" is 1275,
            // "generate" is 1273, and any other type (own text or blank) is 1274.
            if(passwordType.equals("sameUserName")) {
                actionId = 1275L;
            } else if(passwordType.equals("generate")) {
                actionId = 1273L;
            } else {
                actionId = 1274L;
            }

        // A read-only field counts as authorized, but the user's DN must still fall inside the OUs
        // delegated for that action.
        boolean isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId.longValue()) || isReadOnly;
        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
        if(isAuthorized && HelpdeskUtil.isAuthorizedObject(userDN, ouAndExcludeMapForAction)){    
                
                pwdSet = true;
                if(passwordType.equals("sameUserName")) {
                    password = userName;
                }else if(passwordType.equals("generate")) {
                    PasswordPolicy pwdPolicy = new PasswordPolicy();
                    pwdPolicy.setPolicyDetails();
                    password = PasswordGenerator.generatePassword(pwdPolicy, rb);
                }else {
                    password=(String)passwordProps.get("password");
                }
                // The clear-text password is handed back to the caller through audit_info.
                audit_info.put("password",password);
                 
                String inputSource = (String) bean.get("inputSource");
                try{
                // isSuccess becomes true only when setPassword returns. A failure puts the
                // error_while_changing_pwd text at the start of the message, which the check below
                // searches for.
                ADHandlerForMgmt.setPassword(domainName, loginId, sid, userDN, password);
                isSuccess = true;
                message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.success_resetpwd"));
                }catch(LocalizedException le){
                    message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd")+le.getMessage(rb));
                }catch(Exception ex){
                    message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd")+ex.getMessage());
                }
                // CSV-driven runs record the password and message against the CSV row for this
                // generationId. Other runs store the password through UserHandler. Both paths run
                // whether or not setPassword succeeded.
                if(inputSource != null && inputSource.equalsIgnoreCase("csv")) {
                    AddUserHandler.getInstance().updateCSVUserDetails(result, (String) bean.get("keyLdapName"), generationId, password, message.toString());
                } else {
                UserHandler.updatePassword(domainName, sid, password);
                }
                // The audit shows the password masked. A second entry names the type: "blankPwd"
                // is logged as blank, and any type other than sameUserName or generate is logged
                // as the user's own password.
                Properties logProp = new Properties();
                logProp.put("ATTRIB_LDAP_NAME","password");
                logProp.put("ATTRIB_VALUE","********");// NO I18N
                logAttributeList.add(logProp);

                Properties pwdType = new Properties();
                pwdType.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.pwd_type"));
                if(passwordType.equals("sameUserName")) {
                    pwdType.put("ATTRIB_VALUE",rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.same_as_logon_name"));
                }else if(passwordType.equals("generate")) {
                    pwdType.put("ATTRIB_VALUE",rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.generate_pwd"));
                }else if(passwordType.equals("blankPwd")) {
                   pwdType.put("ATTRIB_VALUE",rb.getString("admp.mgmt.fc_layout_common.text_blank_password")); 
                }else{
                    pwdType.put("ATTRIB_VALUE",rb.getString("admp.mgmt.fc_layout_common.text_own_password"));
                }
                logAttributeList.add(pwdType);
            }else{
                if(!authErrorMsg.toString().isEmpty()){
                    authErrorMsg.append(", ");
                }
                authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.reset_pwd"));
            }
            // The action ids are recorded whether or not the action was authorized. "1012" is
            // added once per option, so the list can hold it several times.
            actionIdList.add(DelegationUtil.RESET_PASSWORD_ACTIONID.toString());
            actionIdList.add("1012");
        }

        // Flag options run when no password was requested or it was refused, or when it was set
        // without the error text. A failed setPassword therefore skips every flag change and the
        // directory write.
        if(!pwdSet || (message.toString().indexOf(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd"))==-1 && pwdSet)) {   
        if( layoutProps.get("mustChangePassword") !=null ) {
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1201L, authObject);
            // mustChangePassword is a Long. 0 means the user must change the password at next
            // logon; any other value is written to pwdLastSet as is.
            Long mustChangePassword = (Long)layoutProps.get("mustChangePassword");// NO I18N
            boolean isReadOnly = (Boolean)layoutProps.get("mustChangePasswordReadOnly");
            
        boolean isAuthorized =  ClientUtil.checkAuthorization(domainVsIds, domainName, 1201L)||isReadOnly;
        if(isAuthorized && HelpdeskUtil.isAuthorizedObject(userDN, ouAndExcludeMapForAction)){    
                Properties p = new Properties();
                p.put("DATA_HANDLER_TYPE",new Long(10L));// NO I18N
                p.put("ATTRIB_VALUE_COUNT",new Long(1));// NO I18N
                p.put("ATTRIB_LDAP_NAME","pwdLastSet");// NO I18N
                
                Properties logProp = new Properties();
                logProp.put("ATTRIB_LDAP_NAME","pwdLastSet");// NO I18N

                // Setting 0 conflicts with cannot-change and never-expires. Each is checked on the
                // directory only when the form carries no value of its own for it. The thrown text
                // is appended to the message.
                if(mustChangePassword.compareTo(0L)==0){
                    try {    
                        logger.log(Level.INFO,"check native : checkCantChangePassword : UI OPTION "+(layoutProps.get("cantChangePassword")==null));
                        logger.log(Level.INFO,"check native : checkPasswordNeverExpires : UI OPTION "+(layoutProps.get("passwordNeverExpires")==null));
                    
                        if( layoutProps.get("cantChangePassword") ==null && ADHandlerForMgmt.checkCantChangePassword(domainName, loginId, userName, userDN)){
                            logger.log(Level.INFO,"check native : checkCantChangePassword is true");
                            throw new Exception(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.user_cant_change_pwd_set_to_this_user")); // NO I18N
                        }else if(layoutProps.get("passwordNeverExpires") ==null && ADHandlerForMgmt.checkPasswordNeverExpires(domainName, loginId, sid, userDN)){
                            throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.pwd_never_expires_set_so_cannot_set_change_pwd_next_logon")); // NO I18N
                        }
                        p.put("ATTRIB_VALUE",mustChangePassword);
                        setAttributeList.add(p);
                        logProp.put("ATTRIB_VALUE",new Long(0));// NO I18N 
                        // This is the only place changePasswordAtNextLogin becomes true; it is
                        // passed to the Google Workspace and Office 365 resets.
                        changePasswordAtNextLogin = true;
                        logAttributeList.add(logProp);
                    }catch(Exception e){
                        e.printStackTrace();
                        // The conflict text is appended to the message; pwdLastSet is not
                        // queued and no audit entry is added.
                        message=message.append(new StringBuffer(e.getMessage()));
                    }
                }else{
                    logProp.put("ATTRIB_VALUE",mustChangePassword);
                    p.put("ATTRIB_VALUE",mustChangePassword);
                    setAttributeList.add(p);
                    logAttributeList.add(logProp);
                }
            }
            else{
                if(!authErrorMsg.toString().isEmpty()){
                    authErrorMsg.append(", ");
                }
                authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_change_pwd_nxt_logon"));
            }
            actionIdList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());
            actionIdList.add("1012");
        }
        // cantChangePassword is a string. The value "64" takes the set branch; any other value is
        // queued as ATTRIB_AND_VALUE rather than ATTRIB_VALUE.
        if(layoutProps.get("cantChangePassword") !=null ) {// NO I18N
            boolean isReadOnly = (Boolean)layoutProps.get("cantChangePasswordReadOnly");// NO I18N
        boolean isAuthorized =  ClientUtil.checkAuthorization(domainVsIds, domainName, 1202L)||isReadOnly;
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1202L, authObject);
        if(isAuthorized && HelpdeskUtil.isAuthorizedObject(userDN, ouAndExcludeMapForAction)){    
                Properties p = new Properties();
                p.put("DATA_HANDLER_TYPE",new Long(3L));// NO I18N
                p.put("ATTRIB_VALUE_COUNT",new Long(1));// NO I18N
                p.put("ATTRIB_LDAP_NAME","userFlags");// NO I18N
                cantChangePassword = (String)layoutProps.get("cantChangePassword");// NO I18N
    
                Properties logProp = new Properties();
                logProp.put("ATTRIB_LDAP_NAME","userFlags");// NO I18N
    
                // With "64", a conflict arises when must-change is currently set on the directory
                // and the form doesn't set it. The flag is then not queued, but the audit entry is
                // still added below.
                if(cantChangePassword.equals(String.valueOf(64))){
                    logProp.put("ATTRIB_VALUE",String.valueOf(64));
                    try{
                        if( layoutProps.get("mustChangePassword") ==null && ADHandlerForMgmt.checkUserMustChangePassword(domainName, loginId, sid, userDN)){
                            throw new Exception(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.user_must_change_pwd_next_logon_set_to_this_user_select_this_option_no_and_click_apply")); // NO I18N
                        }
                        p.put("ATTRIB_VALUE",cantChangePassword);
                        winNTProviderList.add(p);
                    }catch(Exception e){
                        message=message.append(new StringBuffer(e.getMessage()));
                    }
                }else{
                    logProp.put("ATTRIB_VALUE",cantChangePassword);
                    p.put("ATTRIB_AND_VALUE", cantChangePassword);
                    winNTProviderList.add(p);
                }
                logAttributeList.add(logProp);
            }
            else{
                if(!authErrorMsg.toString().isEmpty()){
                    authErrorMsg.append(", ");
                }
                authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_cant_chng_pwd"));
            }
            actionIdList.add(DelegationUtil.USER_CANNOT_CHANGE_PASSWORD_ACTION_ID.toString());
            actionIdList.add("1012");
        }

        // passwordNeverExpires holds ATTRIB_VALUE, ATTRIB_AND_VALUE and a checked Boolean. Checked
        // sets the flag and unchecked clears it, using the values the form supplied.
        if( layoutProps.get("passwordNeverExpires") !=null ) {// NO I18N

            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1203L, authObject);
            Properties uacProps = (Properties)layoutProps.get("passwordNeverExpires"); // NO I18N

            boolean isReadOnly = (Boolean)layoutProps.get("passwordNeverExpiresReadOnly");// NO I18N
        boolean isAuthorized =  ClientUtil.checkAuthorization(domainVsIds, domainName, 1203L)||isReadOnly;
            if(isAuthorized && HelpdeskUtil.isAuthorizedObject(userDN, ouAndExcludeMapForAction)){    

            
                String attribValue = (String)uacProps.get("ATTRIB_VALUE");
                String attribAndValue = (String)uacProps.get("ATTRIB_AND_VALUE");
                boolean checked = (Boolean)uacProps.get("checked");
                Properties p = new Properties();
                p.put("DATA_HANDLER_TYPE",new Long(7L));
                p.put("ATTRIB_VALUE_COUNT",new Long(1));// NO I18N
                p.put("ATTRIB_LDAP_NAME","userAccountControl");// NO I18N
    
                Properties logProp = new Properties();
                logProp.put("ATTRIB_LDAP_NAME","userAccountControl");// NO I18N
    
                // Checked runs the same must-change conflict check. On a conflict nothing is
                // queued, pwdNeverExpires stays -1, and the audit entry is still added.
                if(checked){
                    logProp.put("ATTRIB_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.true")));
                    logProp.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.true")));
                    try{
                        if( layoutProps.get("mustChangePassword") ==null && ADHandlerForMgmt.checkUserMustChangePassword(domainName, loginId, sid, userDN)){
                            throw new Exception(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.user_must_change_pwd_next_logon_set_to_this_user_select_this_option_no_and_click_apply")); // NO I18N
    
                        }
                        p.put("ATTRIB_VALUE",attribValue);
                        p.put("ATTRIB_AND_VALUE", attribAndValue);
                        p.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.true")));
                        modifyAttributeList.add(p);
                        pwdNeverExpires = 1;

                    }catch(Exception e){
                        message=message.append(new StringBuffer(e.getMessage()));
                    }
                }else{
                    logProp.put("ATTRIB_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.false")));
                    logProp.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.false")));
    
                    p.put("ATTRIB_VALUE",attribValue);
                    p.put("ATTRIB_AND_VALUE", attribAndValue);
                    p.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.false"))); 
                    modifyAttributeList.add(p);
                    pwdNeverExpires = 0;
                }
                logAttributeList.add(logProp);
            }else{
                if(!authErrorMsg.toString().isEmpty()){
                    authErrorMsg.append(", ");
                }
                authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.pwd_never_expires"));
            }
            actionIdList.add(DelegationUtil.PASSWORD_NEVER_EXPIRES_ACTION_ID.toString());
            actionIdList.add("1012");
        }
        }
        logger.log(Level.INFO, "Modify User, Domain : "+domainName+ " SID : "+sid+ " AttributeList : "+setAttributeList +" modifyAttributeList : "+modifyAttributeList + " Win NT List : "+winNTProviderList);
        // The directory write happens only when at least one flag was queued, so a password-only
        // reset skips it.
        if(setAttributeList.size() !=0 || modifyAttributeList.size() !=0 || winNTProviderList.size() !=0 ) {// NO I18N
            try {    
            // The caller's attributeList is changed in place: "password" is removed because the
            // password was already set separately.
            if(attributeList.contains("password")) {//NO I18N
            attributeList.remove("password");//NO I18N
            }
            toBeExecutedAttributeList = attributeList;
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, userDN, userName, setAttributeList, modifyAttributeList, new ArrayList(), attributeList, null);

            // When userFlags was queued, cannot-change is also applied through extended rights:
            // "64" passes true and any other value passes false.
            if( !cantChangePassword.equals("") && (winNTProviderList.size() > 0)) {
                boolean cantChangePasswordBool = false;
                if(cantChangePassword.equals(String.valueOf(64)) ) {
                    cantChangePasswordBool = true;
                }
                if(extendedRightProps == null) {
                    // The rights are looked up by this fixed GUID, only on first need for this
                    // instance.
                    extendedRightProps = ADHandler.getExtendedRights(domainName,loginId,"{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
                }
                UserMgmtUtil.setUserCannotChangePass(cantChangePasswordBool,true,domainName, loginId,userDN, userName,extendedRightProps);
            }
        
            // After cannot-change is set, pwdLastSet is written as -1 in a separate call. If it
            // fails, the error is only printed and the message is left unchanged.
            if(cantChangePassword.equals(String.valueOf(64)) && winNTProviderList.size() > 0) {
                ArrayList l = new ArrayList();
                Properties p = new Properties();
                p.put("DATA_HANDLER_TYPE",new Long(10L));// NO I18N
                p.put("ATTRIB_VALUE_COUNT",new Long(1));// NO I18N
                p.put("ATTRIB_LDAP_NAME","pwdLastSet");//NO I18N
                p.put("ATTRIB_VALUE",new Long(-1L) );//NO I18N
                l.add(p);
                try {
                    ADHandlerForMgmt.modifyUser(domainName, loginId, sid, userDN, userName, l, new ArrayList(), new ArrayList(), attributeList, null);
                }catch(Exception ex) {
                    System.out.println("RPL:::Error in updating the pwdLastSet ");// NO I18N
                    ex.printStackTrace();
                }
            }
            }catch(LocalizedException le){
                // A failure of the main write replaces the whole message, discarding any conflict
                // text collected earlier, and prefixes it with successfully_modified_error.
                message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified_error")+le.getMessage(rb));
            }catch(Exception e){
                message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified_error")+e.getMessage());
            }
        }

        if(!authErrorMsg.toString().isEmpty()){
            // All refused action names go into one formatted sentence, for example "reset
            // password, password never expires".
            message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"),authErrorMsg.toString()));
        }

        // An empty message means nothing failed and nothing was refused, for example when only
        // flags were changed.
        if(message.length()==0){
                message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
        }
        if (isSuccess) {
                // The follow-up steps run only after a successful setPassword. Each is switched on
                // by its own key in the domain's reset policy.
                HashMap<String, String> policyMap = DeprovisionUtil.getResetPasswordPolicyMap (domainName);
                //check for google apps
                if(Boolean.valueOf(policyMap.get("reset_password_google_apps"))){ //NO I18N
                        // The user is mapped from GUID to a Google object id, then to a Google
                        // domain id. A null domain id only logs and leaves the message unchanged.
                        String objectId = GAppsUtil.getObjectId(guid);
                        if (objectId != null && !objectId.isEmpty() ) {
                        Long gappDomainId = GAppsUtil.getGappsDomainId(objectId);
                        if (gappDomainId != null) {
                            logger.log(Level.INFO, "Start: Reset Password in Google Apps");
                            if(GappsMgmtUtil.resetPassword(gappDomainId, loginId, objectId, password, changePasswordAtNextLogin)){
                                    logger.log(Level.INFO, "Password reset successful in Google Apps");
                                    message.append(" " + rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_successful"));//NO I18N
                            } else {
                                    message.append(" " + rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_failure"));//NO I18N
                                    logger.log(Level.INFO, "Could not reset password in Google Apps");
                            }
                        } else {
                                logger.log(Level.INFO, "gappDomainId: NULL value returned for the selected Google Workspace user, Please refresh the google workspace users report.");
                        }
            } //end if objectId != "" && objectId != null
            }//end if reset_password_google_apps

                // check for office 365 
                if (Boolean.valueOf(policyMap.get("reset_password_in_o365"))) { //NO I18N
                        // The Office 365 result text is appended to the message as returned.
                        message.append (DeleteUtil.resetO365UserPwd(domainName, loginId, guid, password, changePasswordAtNextLogin, pwdNeverExpires, rb));
                }

            //invalidate user's tickets
            if (Boolean.valueOf(policyMap.get("invalidate_authtokens"))) { //NO I18N
                //get domain flat name
                String domainFlatName = DomainUtil.getDomainDetails(domainName).getProperty("DOMAIN_FLAT_NAME");

                //get user logon name
                Long loginIdOfHdt = HelpdeskUtil.getHDTLoginId(userName,domainFlatName);

                // -1 means no helpdesk login matches the user's logon name in this domain, so
                // there are no tickets to invalidate.
                if (loginIdOfHdt != -1L) {
                    TicketHandler ticketHandler = TicketHandler.getInstance();
                    ticketHandler.invalidateTickets(loginIdOfHdt);
                }
            }
        } // end if isSuccess

        // The audit records the final message and the collected entries; audit_info must hold
        // "object_id" as a Long. Any exception before this point skips the audit.
        TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.reset_pwd.mgmtname.reset_password"),userName, domainName,logAttributeList, null, null, message.toString(),(Long)audit_info.get("object_id"), auditDataObj,rb);
    }
    catch(Exception e){
        // Unexpected failures are printed, and whatever message was built so far is returned.
        e.printStackTrace();
    }
    return message.toString();
    }


    @Override
    public void setCSVRows(HttpServletRequest request, ReportBean bean, String operation) {
        // The parent fills the "result" request attribute first. Its rows are then rewritten for
        // this report and key attribute and stored back under the same name.
        super.setCSVRows(request, bean, operation);

        ArrayList<Hashtable> userDetailsList = (ArrayList)request.getAttribute("result");
        ArrayList<Hashtable> modifiedUserDetailsList =  DBObjectUtil.modifyUserDetails(userDetailsList,reportId,(String)bean.get("keyLdapName"));
        request.setAttribute("result", modifiedUserDetailsList);

    }

    
    protected List<String> getActionIdList(){
        return actionIdList;
    }

    @Override
    public ArrayList getModifiedViewColumns(Integer cusReportId,HttpServletRequest request){
        
        boolean isResetPasswordChecked = true;
        if(cusReportId.intValue()==1019 && (request != null)){
            
            HttpSession session = request.getSession();
            FcExecuteFormBean executeFormBeanObject = (FcExecuteFormBean) session.getAttribute("FcExecuteFormBean"); //NO I18N
            
            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
            fcFormDataContainer.init(executeFormBeanObject.getExecuteFormLayout());
            Enumeration e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField templateField = (FcLayoutField) e.nextElement();
                Long fieldId = templateField.getFieldId();
                FcLayoutField fromClientField = fcFormDataContainer.get(templateField.getFieldId());
                // the reset password field counts as unchecked unless it is enabled for bulk modification
                if(fieldId.longValue()== 40001L && fromClientField.getIsEnabledForBulkModification()!=2){
                    isResetPasswordChecked = false;
                    break;
                }
            }
        }
        
        ReportAttributeHandler rAttribHandler = ReportAttributeHandler.getInstance();
        
        ArrayList modifiedList = null;
        int removeIndex = 0;
        modifiedList = rAttribHandler.getModifiedColumns(cusReportId);
        // The scan stops at the first entry with ATTRIB_ID 1047, and that entry is removed from
        // the list that getModifiedColumns returned.
        if(!isResetPasswordChecked){
            for(int i=0;i<modifiedList.size();i++){
                Properties prop = (Properties)modifiedList.get(i);
                Integer attribId = (Integer)prop.get("ATTRIB_ID");
                if(attribId.equals(1047)){
                    removeIndex =  i;
                    break;
                }
            }
            modifiedList.remove(removeIndex);
        }
        return modifiedList;
    } 
}
