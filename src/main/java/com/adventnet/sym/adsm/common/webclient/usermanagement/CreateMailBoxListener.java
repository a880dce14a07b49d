/*
 * Creates an Exchange mailbox and, optionally, an archive mailbox for one user, then audits the
 * result and returns a status message. modifyUser first builds attribute descriptors: a mail alias
 * made unique with a numeric suffix, the mailbox store, the home server and mdbusedefaults. It
 * then resolves the Exchange server and its version. For each requested action the technician is
 * delegated for on this user, it writes the attributes and creates the mailbox, or enables the
 * archive on version 2010 and later. Refused actions are collected and appended to the message.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class CreateMailBoxListener extends ModifyUserListener{

  public CreateMailBoxListener(){
    reportId = new Integer(1013);
  }

  public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean,String domainName,Long loginId, Hashtable audit_info, DataObject auditDataObj){
    StringBuffer message = new StringBuffer();
    StringBuffer authErrorMsg= new StringBuffer();
    ArrayList setAttributeList=new ArrayList();
    try{
        // Without action 1027 the method returns at once, changing and auditing nothing.
        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[] { 1027L })) {
              return rb.getString("client.DomainAction.access_is_denied");
        }
        ModifyUserListener  listener = (ModifyUserListener) bean.getListener();
        String sid              = getValue(result,1144);
        String firstName        = getValue(result,1001);
        String lastName         = getValue(result,1002);
        String userName         = getValue(result,1003);
        String logonName        = getValue(result,1006);
        String dn               = getValue(result,1004);
        Properties p;
        BeanMap props             = (BeanMap)bean.get("props");
        String mailAliasFormat    = props.getProperty("mailAlias");
        String mailAlias = "";
        boolean validAlias = true;
        // "--" as the alias format means no alias is generated, so a requested mailbox creation
        // later fails with the empty-alias error.
        if(!mailAliasFormat.equalsIgnoreCase("--")){
            p=new Properties();
            mailAlias      = FormatClientUtil.getFormatValue(new Long(mailAliasFormat),result,domainName,"");
            if(!mailAlias.equals("")){
                // The filter looks for another person whose mailNickName equals the candidate,
                // excluding this user's sAMAccountName, so the user's own current alias is not
                // counted as taken; both values are escaped first.
                String query = "(&(objectCategory=person)(objectclass=user)(!sAMAccountName="+escapeLdapFilterValue(logonName)+")(mailNickName=";
                String filterAlias = escapeLdapFilterValue(mailAlias);

                boolean isExists = ADHandler.checkObjectExist(domainName, loginId,query+filterAlias+"))",null);
                if(isExists){
                    // append the first number from 1 upwards that gives an unused alias
                    int i = 0;
                    while (isExists) {
                        i++;
                        isExists = ADHandler.checkObjectExist(domainName, loginId,query+filterAlias+i+"))",null);
                    }
                    mailAlias = mailAlias + i;
                }

                // Any of these characters or a space marks the alias invalid; its descriptor is
                // still built, but mailbox creation is refused later.
                String splChars="@()[]\\;:\",<> ";

                for(int i =0; i <mailAlias.length();i++){
                    if(splChars.indexOf(mailAlias.charAt(i))!=-1){
                         validAlias = false;
                    }
                 }
                 p.put("ATTRIB_VALUE_COUNT",new Long(1));
                 p.put("ATTRIB_LDAP_NAME","mailNickName");
                 p.put("DATA_HANDLER_TYPE",new Long(3));
                 p.put("ATTRIB_VALUE",mailAlias);
                 setAttributeList.add(p);
             }
        }
        // A store value of "0" means no explicit store: homeMDB is not written, the server comes
        // from serverNameValue, and the audit gets an auto-select entry at the end.
        String mailBox            = props.getProperty("mailBoxStoreValue");
        if (!(mailBox.equals("0"))){
            p=new Properties();
            p.put("ATTRIB_VALUE_COUNT",new Long(1));
            p.put("ATTRIB_LDAP_NAME","homeMDB");
            p.put("DATA_HANDLER_TYPE",new Long(1));
            p.put("ATTRIB_VALUE",mailBox);
            setAttributeList.add(p);
        }
        // The home server and mdbusedefaults descriptors are added whatever actions are requested.
        p=new Properties();
        p.put("ATTRIB_VALUE_COUNT",new Long(1));
        p.put("ATTRIB_LDAP_NAME","msExchHomeServerName");
        p.put("DATA_HANDLER_TYPE",new Long(1));
        p.put("ATTRIB_VALUE",props.getProperty("serverNameValue"));
        setAttributeList.add(p);

        p=new Properties();
        p.put("ATTRIB_VALUE_COUNT",new Long(1));
        p.put("DATA_HANDLER_TYPE",new Long(3));
        p.put("ATTRIB_LDAP_NAME","mdbusedefaults");
        p.put("ATTRIB_VALUE","TRUE");
        setAttributeList.add(p);
        logger.log(Level.INFO,"The mail store box & sid is : "+sid+" & attrib list : "+setAttributeList);
        String mailServer         = props.getProperty("serverNameValue");

        String createMailbox      = props.getProperty("crechxBox");
        String archiveMailbox     = props.getProperty("arcchxBox");
        String statMessage        = "";
        String actionName     =   rb.getString("usermanagement.CreateMailBox.createMailBoxToTheUsers");
        String objectGUID = (String) result.get("OBJECT_GUID");
        // The text between the braces of OBJECT_GUID identifies the user to the mailbox calls;
        // without both braces substring throws, and the outer catch returns the message as it
        // stands, with no audit.
        objectGUID = objectGUID.substring(objectGUID.indexOf("{")+1, objectGUID.indexOf("}"));
        boolean usePowershell = false;
        Properties exchangeServerDetails = new Properties();
        String exchVersion = "2003" ;
        Integer exchType = 2003;

        // The server that hosts the chosen store takes the place of serverNameValue, so version
        // detection and the mailbox calls target that server.
        if (!(mailBox.equals("0"))) {
          mailServer = ExchangeUtil.getMailboxServer(mailBox,domainName);
        }

        usePowershell = ExchangeUtil.checkExchange2007(mailServer);
        exchangeServerDetails = ExchangeUtil.getExchangeServerProperty (domainName, mailServer);
        exchVersion = exchangeServerDetails.getProperty("VERSION");
        // The initial 2003 values are replaced here; exchType decides the archive branch and
        // usePowershell the creation path.
        exchType = ExchangeUtil.getExchType(exchVersion).intValue();

        try{
            // This exception reaches the generic catch below, so its text becomes the whole
            // message and the archive step is skipped as well.
            if((mailAlias == null || mailAlias.equalsIgnoreCase("")) && createMailbox.equalsIgnoreCase("on")){
                throw new Exception(rb.getString("client.usermanagement.CreateMailBoxListener.empty_mail_nick_name_is_not_allowed"));
            }
            if (createMailbox.equalsIgnoreCase("on")){
              HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1285L,authObject);
              if(ClientUtil.checkAuthorization(domainVsIds, domainName, 1285L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)){
                // notifExchProps is rebuilt on each authorized creation with the server's legacy
                // DN, the GUID and the domain.
                notifExchProps = new Properties();
                notifExchProps.put("serverLegacyDN",exchangeServerDetails.get("LEGACY_EXCHANGE_DN"));
                notifExchProps.put("sAMAccountName",objectGUID);
                notifExchProps.put("domainName",domainName);
                actionName     = rb.getString("admp.mgmt.user_mgmt.cre_mailbox.mgmtname.create_mailbox"); //Mgmt name
                  if(validAlias){
                    // When usePowershell is true, the mailbox is created first and the attributes
                    // are written only if the returned status key is empty. Otherwise the
                    // attributes are written first and the mailbox is created after them.
                    if(usePowershell){
                      statMessage = ADHandler.createMailBox2007(domainName,loginId.longValue(),objectGUID,mailAlias,mailBox,exchangeServerDetails,null,dn);
                      MgmtUtil.updateMailServer(setAttributeList, exchangeServerDetails);
                      message.append(rb.getString(statMessage));
                      if(statMessage.equals("")){
                         ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,setAttributeList,new ArrayList(),attributeList,null);
                      }
                    }
                    if(!usePowershell){
                         ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,setAttributeList,new ArrayList(),attributeList,null);
                         ADHandler.createMailBox(domainName,loginId,sid,dn,mailBox);
                       }
                    if(message.length()==0){
                          message.append(rb.getString("groupmanagement.messages.successfully_modified"));
                       }
                  }
                  else{
                    message.append(rb.getString("admp.management.usermanagement.create_mailbox.message.pls_enter_valid_alias_name"));
                  }
              }
              // handle the auth error
              else{
                if(!authErrorMsg.toString().isEmpty()){
                    authErrorMsg.append(", ");
                }
                authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.create_user_mailbox"));
              }
            }
            if(archiveMailbox.equalsIgnoreCase("on")){
                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1286L,authObject);
                if(ClientUtil.checkAuthorization(domainVsIds, domainName, 1286L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)){
                    // Below 2010, for example a server reporting 2007, the archive is not enabled
                    // and a notice is added instead.
                    if(exchType.intValue()>=2010){
                      actionName     = rb.getString("admp.mgmt.user_mgmt.cre_mailbox.mgmtname.create_archive_mailbox");
                        statMessage = ADHandler.enableArchiveMailbox(domainName,loginId.longValue(),objectGUID,mailBox,"",exchangeServerDetails,false,dn);
                        // A status is appended only if it is non-empty and not already in the
                        // message, so text shared with the creation step is not repeated.
                        if((!statMessage.equals("")) && !(message.indexOf(rb.getString(statMessage)) > -1)){
                          message.append(rb.getString(statMessage));
                        }
                    }
                    else{
                        message.append(rb.getString("admp.mgmt.user_mgmt.create_archive_mailbox.statmsg_archive_not_enabled"));
                    }
                    // This entry has only a display name and a value and is added after any
                    // directory write, so it reaches the audit record only.
                    p = new Properties();
                    p.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.cre_template.input_archive_mailbox"));
                    p.put("ATTRIB_VALUE",rb.getString("admp.ad_explorer.view_props.user.common.statmsg.true"));
                    setAttributeList.add(p)  ;

                }
                //handle the auth error
                else{
                    if(!authErrorMsg.toString().isEmpty()){
                        authErrorMsg.append(", ");
                    }
                    authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.enable_archive_mailbox"));
                }
            }
            // actionName labels the audit entry: the name of the last authorized action, or the
            // combined name when both were requested.
            if(createMailbox.equalsIgnoreCase("on") && archiveMailbox.equalsIgnoreCase("on")){
                actionName     =   rb.getString("usermanagement.CreateMailBox.createMailBoxToTheUsers");
            }
            // When no step added text, for example when neither checkbox was on, the message still
            // reports success.
            if(message.length() == 0){
                message.append(rb.getString("groupmanagement.messages.successfully_modified"));
            }
        }catch(LocalizedException le){
              // A LocalizedException discards earlier text, including statuses from the creation
              // step.
              message =  new StringBuffer(rb.getString("groupmanagement.messages.successfully_modified_error")+le.getMessage(rb));
        }catch (Exception e){
          message = new StringBuffer(e.getMessage());
        }
        // Added after the directory writes so the audit shows that the store was auto-selected.
        if(mailBox.equals("0")){
            p = new Properties();
            p.put("ATTRIB_VALUE",rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox"));
            p.put("ATTRIB_LDAP_NAME","homeMDB");
            setAttributeList.add(p);
        }
        if(!authErrorMsg.toString().isEmpty()){
            message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
        }
        // Runs after both success and caught failures, with the descriptors built so far.
        TechAuditAPI.getInstance().auditUserModification(loginId,actionName,getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);

	}catch (Exception e) {
        e.printStackTrace();
	}
	return message.toString();
  }

  /**
   * Escapes the LDAP filter characters backslash, *, (, ) and NUL as a backslash followed by two
   * hex digits; for example "a(b)" becomes "a\28b\29". Null input returns null.
   */
  private static String escapeLdapFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
