package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcGroupMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcUserModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class FcUserModificationListener extends FcADMgmtListener {
  
    String fullName                                     = "";
    String samAccountName                               = "";
    String distinguishedName                            = "";
    String objectID                                     = "";
    ArrayList groupList                                 = null;
    String legacyExchangeDN                             = "";
    String mailNickname                                 = null;
    String mailboxDatabase                              = null;
    boolean isMailBoxEnabledUser                        = false;
    boolean isMailEnabledUser                           = false;
    boolean isRTCEnabled                                = false;
    boolean isO365Enabled                               = false;
    String isO365ExchangeUser                           = "false";
    String password                                     = null;
    String passwordType                                 = null;
    String lyncPin                                      = null;
    String mailBoxServer                                = null;
    long pwdLastSetValue                                = 0L;
    Long msExchVersion                                  = 0L;
    String customScriptResult                    ="";
    String managerDN =                                  "";
    
    boolean getUserFlags                                =true;

    /**
     * Each layout field gets a fresh context Properties, so components cannot leak entries into
     * one another's context. Any exception stops the remaining fields and is only printed.
     */
    public void fillADValues(FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer , Properties valuesList, Long loginId,boolean showADValue,Properties configProps){
        try{
            Enumeration<FcLayoutField> e=fcFormDataContainer.elements(); 
            while(e.hasMoreElements()){    
                FcLayoutField fcLayoutField= e.nextElement();
                Properties prop=new Properties();
                prop.put("domainName", domainName);
                prop.put("loginId",loginId);
                if(authObject != null){
                    prop.put("authObj", authObject);
                }
                prop.put("isWorkflowMode", isWorkFlowMode || isWorkflowExcution);
                prop.put("legacyExchangeDN",legacyExchangeDN);
                prop.put("samAccountName",samAccountName);
                prop.put("cantChangePwdValue",cantChangePwdValue);
                prop.put("msExchVersion", msExchVersion);
                prop.put("groupDetailsTable",groupDetailsTable);
                prop.put("adSelectedSubTab",getSelectedSubTab());
                // Components 42 and 62 get only memberOf and primaryGroupID, not the full AD value
                // set. This applies only when both a primary group and a member-of list are
                // present. Every other component sees all of valuesList.
                if(valuesList.containsKey("primaryGroupID") && memberOfList != null && (fcLayoutField.getComponentId().longValue() == 42 || fcLayoutField.getComponentId().longValue() == 62)){
                    Properties tempProp = new Properties();
                    tempProp.put("memberOf",memberOfList);
                    tempProp.put("primaryGroupID", valuesList.get("primaryGroupID"));
                    fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField,adDataContainer,tempProp,prop,showADValue,configProps);
                }
                else{
                    fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField,adDataContainer,valuesList,prop,showADValue,configProps);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void fillMandatoryFields(Properties valuesList) {
        // This delegates with the instance flag, so only the first call fetches the
        // can't-change-password flag.
        fillMandatoryFields(valuesList, getUserFlags);
    }
    @Override
    public void fillMandatoryFields(Properties valuesList, boolean getUserFlags) {
        try{
            // Each AD attribute arrives as a list, and only its first value is used. A missing
            // attribute leaves the field's previous value in place. An empty list throws and ends
            // the whole method through the catch.
            ArrayList legacyDNValueList=(ArrayList)valuesList.get("legacyExchangeDN");
            if(legacyDNValueList!=null){
                String legacyDN = (String)legacyDNValueList.get(0);
                // The match is made on a lower-cased copy, but the substring comes from the
                // original, so the stored prefix keeps its case. For
                // "/o=Org/ou=Site/cn=Recipients/cn=jdoe" the stored value is "/o=Org/ou=Site".
                // With no such marker, legacyExchangeDN keeps its earlier value.
                int index=legacyDN.toLowerCase().lastIndexOf("/cn=recipients/cn=");
                if (index!=-1) {
                    legacyExchangeDN=legacyDN.substring(0,index);
                }
            }
            ArrayList targetAddressValueList=(ArrayList)valuesList.get("targetAddress");
            if(targetAddressValueList!=null){
                existingTargetAddress = (String)targetAddressValueList.get(0);
            }
            ArrayList mailNicknameValueList=(ArrayList)valuesList.get("mailNickname");
            if(mailNicknameValueList!=null){
                mailNickname = (String)mailNicknameValueList.get(0);
            }
            ArrayList mailBoxDatabaseValueList=(ArrayList)valuesList.get("homeMDB");
            if(mailBoxDatabaseValueList!=null){
                mailboxDatabase =  (String)mailBoxDatabaseValueList.get(0);
            }
            ArrayList mailBoxServerValueList=(ArrayList)valuesList.get("msExchHomeServerName");
            if(mailBoxServerValueList!=null){
                mailBoxServer =  (String)mailBoxServerValueList.get(0);
            }
            ArrayList mailBoxServerVersionList=(ArrayList)valuesList.get("msExchVersion");
            if(mailBoxServerVersionList!=null){
                // A non-numeric msExchVersion throws NumberFormatException. That aborts every
                // remaining step through the catch below.
                msExchVersion =  Long.parseLong((String)mailBoxServerVersionList.get(0));
            }
            ArrayList distinguishedNameValueList=(ArrayList)valuesList.get("distinguishedName");
            if(distinguishedNameValueList!=null){
                distinguishedName =(String)distinguishedNameValueList.get(0);
                fcNativeProperties.setDN(distinguishedName);
            }
            ArrayList fullNameValueList=(ArrayList)valuesList.get("name");
            if(fullNameValueList!=null){
                fullName = (String)fullNameValueList.get(0);
            }
            ArrayList uacValueList=(ArrayList)valuesList.get("userAccountControl");
            if(uacValueList!=null){
                userAccountControlValue = new Long((String)uacValueList.get(0));
            }
            ArrayList pwdLastSetList=(ArrayList)valuesList.get("pwdLastSet");
            if(pwdLastSetList != null){
                pwdLastSetValue = Long.parseLong((String)pwdLastSetList.get(0));
                Long uacValue = 0L;
                if(uacValueList != null){
                    uacValue = new Long((String)uacValueList.get(0));
                }
                // Forced change at next logon holds only when pwdLastSet is 0 and bit 65536 of
                // userAccountControl is clear. With that bit set, a pwdLastSet of 0 still leaves
                // this false. A pwdLastSet value with no userAccountControl is tested against 0,
                // so it needs only the zero check.
                changePwdAtNextLogonValue = (pwdLastSetValue == 0L) && ((uacValue.longValue() & 65536) != 65536);
            }
            ArrayList list=(ArrayList)valuesList.get("memberOf");
            ArrayList primaryGrpList = (ArrayList)valuesList.get("primaryGroupID");
            int dataLevel = 0;
            if(valuesList.get("memberOfScope") != null){
                // memberOfScope is stored as an Integer rather than a list. It defaults to 0 when
                // absent.
                dataLevel = (Integer)valuesList.get("memberOfScope");
            }
            setMemberOfValues(list,primaryGrpList,dataLevel);
            ArrayList proxyAddressesValueList=(ArrayList)valuesList.get("proxyAddresses");
            if(proxyAddressesValueList!=null){
                existingProxyAddresses = proxyAddressesValueList;
            }
            ArrayList samAccountNameValueList=(ArrayList)valuesList.get("sAMAccountName");
            if(samAccountNameValueList!=null){
                samAccountName = (String)samAccountNameValueList.get(0);
            }
            ArrayList managerValueList=(ArrayList)valuesList.get("manager");
            if(managerValueList!=null){
                managerDN = (String)managerValueList.get(0);
            }
            // A user with homeMDB is counted as mailbox-enabled and is never also marked
            // mail-enabled. Both flags need mailNickname. Neither is reset to false here, so a
            // value set on an earlier call stays.
            if(mailboxDatabase!=null && mailNickname!=null){
                isMailBoxEnabledUser = true;
            }
            else if(existingTargetAddress!=null && mailNickname!=null){
                isMailEnabledUser =true;
            }
           
            // The can't-change-password lookup runs once per listener. The flag is cleared
            // afterward, so later calls through the one-argument overload skip it. Userflags 512
            // and 514 use the checkCantChangePassword path, and any other value uses
            // getUserCantChangePwd.
            if(getUserFlags){
                // This throws if userAccountControl was never read and the inherited value is
                // null. The outer catch then swallows it, and every step after this one is
                // skipped.
                if(userAccountControlValue.longValue() == 512L || userAccountControlValue.longValue()==514L){
                    cantChangePwdValue = ADHandlerForMgmt.checkCantChangePassword(domainName,loginId,samAccountName,distinguishedName);
                }
                else{
                     cantChangePwdValue = ADHandler.getUserCantChangePwd(domainName,loginId,distinguishedName);
                }
                this.getUserFlags = false;
            }
            ArrayList lyncServerValueList = (ArrayList)valuesList.get("msRTCSIP-PrimaryHomeServer");
            if(lyncServerValueList != null && lyncServerValueList.size() > 0){
                rtcHomeServer = (String)lyncServerValueList.get(0);
                lyncServerVersion = LCSServerHandler.getLyncServerVersion(rtcHomeServer);
                ArrayList lyncEnabledValueList = (ArrayList)valuesList.get("msRTCSIP-UserEnabled");
                if(lyncEnabledValueList != null && lyncEnabledValueList.size() > 0){
                    String valueString=(String)lyncEnabledValueList.get(0);
                   // Both "1" and a case-insensitive "true" count as enabled. If the attribute is
                   // absent, isRTCEnabled keeps its prior value.
                   if("1".equals(valueString) || "true".equalsIgnoreCase(valueString))
                    isRTCEnabled = true;
                   else
                       isRTCEnabled = false;
                }
                // On an OCS/LCS home server, the RTC state goes to isLcsEnabled and option flags
                // are read. Otherwise it goes to isLyncEnabled. Exactly one of the two can be true
                // after this block.
                if(LCSServerHandler.isOcsLcsServer(rtcHomeServer)){
                    ArrayList lyncOptionFlagsValueList = (ArrayList)valuesList.get("msRTCSIP-OptionFlags");
                    if(lyncOptionFlagsValueList != null && lyncOptionFlagsValueList.size() > 0){
                         lcsOptionFlagsValue = Long.parseLong((String)lyncOptionFlagsValueList.get(0));
                    }
                    isLcsEnabled = isRTCEnabled;
                    isLyncEnabled = false;
                }
                else{
                    isLyncEnabled = isRTCEnabled;
                    isLcsEnabled = false;
                }
            }
            ArrayList lyncRegPoolList = (ArrayList)valuesList.get("lyncRegistrarPoolName");
            if(lyncRegPoolList != null && lyncRegPoolList.size() > 0){
                lyncPoolName = (String)lyncRegPoolList.get(0);
            }
            // The registrar pool name is filled in from the home server's DNS host name only when
            // AD gave none. The SIP address is copied to lyncSipAddress as a clone, so edits to
            // one list do not touch the other.
            if(isLyncEnabled){
                Properties lcsServerDetails = LCSServerHandler.getLCSLyncServerProperties(rtcHomeServer);
                    if(lcsServerDetails != null && lcsServerDetails.get("DNS_HOST_NAME") != null){
                        String referrerPoolName = (String)lcsServerDetails.get("DNS_HOST_NAME");
                        ArrayList regPoolList = new ArrayList();
                        regPoolList.add(referrerPoolName);
                        // This mutates the caller's valuesList, so later readers of the map see
                        // the derived pool name.
                        if(valuesList.get("lyncRegistrarPoolName") == null){
                            valuesList.put("lyncRegistrarPoolName" ,regPoolList);
                        }
                        if(valuesList.get("msRTCSIP-PrimaryUserAddress") != null){
                            ArrayList sipAddressList = (ArrayList)valuesList.get("msRTCSIP-PrimaryUserAddress");
                            valuesList.put("lyncSipAddress" ,sipAddressList.clone());
                        }
                    }
            }
            if(valuesList.containsKey("o365ObjectID")){
                setO365ObjectId((String)valuesList.get("o365ObjectID"));
                // isO365Enabled is set only when a non-empty object id results. isO365ExchangeUser
                // depends only on the key being present, not on its value.
                if(objectID != null && objectID.length() >0 ){
                    isO365Enabled = true;
                }
                if(valuesList.containsKey("isO365ExchangeUser"))
                    isO365ExchangeUser = "true";
            }
           
            setO365MemberOfAndRoles(valuesList);
            fillO365MandatoryFields(valuesList);
            mgmtLog.log(Level.INFO," Mail Box Enabled User : "+isMailBoxEnabledUser);
            mgmtLog.log(Level.INFO," Mail Enabled User : "+isMailEnabledUser);
            mgmtLog.log(Level.INFO," LCS/OCS user : "+isLcsEnabled);
            mgmtLog.log(Level.INFO," Lync/SFB user : "+ isLyncEnabled);
            mgmtLog.log(Level.INFO," Lync/OCS enabled or not : "+isRTCEnabled);
            mgmtLog.log(Level.INFO," O365 enabled or not : "+isO365Enabled);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    
 /**
  * Both the client data and the custom fields must have their attributes and values resolved
  * before getProperties builds the native properties. The LDAP values are taken from the client
  * data after its update.
  */
 public void preMgmtActions() throws Exception{
        FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
        FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
        Properties prop = new Properties();
        prop.put("domainName",domainName);
        Properties ldapVsValueProps = FcGroupMgmtHandler.getInstance().getLdapVsValues(fromClientData,prop);        
        FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
        FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
        FcNativeProperties fcNativeProperties = this.fcNativeProperties;
        getProperties(true,fromClientData,fcNativeProperties,ldapVsValueProps,"user",FcExecuteActionConstants.userModificationTemplateCategoryId);
        // After getProperties, the native properties hold the final attribute values and the group
        // list.
        ldapVsValueProps=fcNativeProperties.getProps();
        groupList=fcNativeProperties.getGroupList();
    }
    
    @Override
    public void setStatusMsgForWorkFlowResponse(HttpServletRequest request,Long requestId){
        
        request.setAttribute("statusProps",nativeStatusProps);  
        request.setAttribute("password", password);
        request.setAttribute("passwordType",passwordType);
        request.setAttribute("lyncPin",lyncPin);
        request.setAttribute("customScriptResult",customScriptResult);
        Boolean errorId=LicenseMgr.getInstance().isModuleLicensed("Workflow");
        // If Workflow is unlicensed outside a trial edition, the license message replaces any
        // per-request status.
        if(!LicenseMgr.getInstance().isTrailEdition() && !errorId){
            nativeStatusProps.setProperty("STATUS_MESSAGE",LicenseMgr.getInstance().getlicenseMessage("Workflow",rb));
            nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
        }
        else {
            if(isBulkMgmt){
                // if Bulkmgmt Display Only overall Status Message
            }
            else{
                // Negative request ids are status codes. -2 is an OU failure, -3 is a description
                // longer than 1024 characters, -4 means no fields changed, and -1 is a generic
                // failure. Any other id counts as success.
                if(requestId.compareTo(new Long(-2))==0){
                    nativeStatusProps.setProperty("STATUS_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"),requestId.toString()));
                    nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
                }else if(requestId.compareTo(new Long(-3))==0){
                     ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
                     // The -3 error is appended to existing CREATION_MESSAGE entries rather than
                     // replacing them.
                     messageList = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
                     if(messageList == null){
                         messageList = new ArrayList<Hashtable>();
                     }
                     Hashtable errorHash = new Hashtable();
                     errorHash.put("ERROR_MESSAGE" , MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_desc_should_not_exceed_1024_characters"),requestId.toString()));
                     messageList.add(errorHash);
                     nativeStatusProps.put("CREATION_MESSAGE",messageList);
                     nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
                 }else if(requestId.equals(new Long(-4))){
                     nativeStatusProps.setProperty("STATUS_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.fc_layout_common.text_no_fields_are_modified"),requestId.toString()));
                    nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
                 }
                 else if(requestId.compareTo(new Long(-1))!=0){
                    nativeStatusProps.setProperty("STATUS_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.modify_single_user.message_success"),requestId.toString()));
                    nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");
                }
                else{
                    nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.mgmt.user_mgmt.modify_single_user.message_failure"));
                    nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
                }
            }
        }
         // statusProps is set again because the branches above changed nativeStatusProps after the
         // first set.
         request.setAttribute("statusProps",nativeStatusProps);
    }   
}
