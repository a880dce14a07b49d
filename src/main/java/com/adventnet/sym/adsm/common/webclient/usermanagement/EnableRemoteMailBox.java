package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class EnableRemoteMailBox extends ModifyUserListener {

	public EnableRemoteMailBox(){
		super();
		reportId = new Integer(1036);
		isLayoutBulkMgmt = true;
	}
	
	public String getSearchQuery(String searchString, ReportBean bean) {
        StringBuffer str = new StringBuffer();
        str.append("(&(objectCategory=person)(objectClass=user)(&(|(!mailnickname=*)(&(!homeMDB=*)(!msExchHomeServerName=*)))(|(!msExchRecipientTypeDetails=*)(msExchRecipientTypeDetails=2147483648)(msExchRecipientTypeDetails=128)))");
        if((searchString != null) && (!searchString.equals(""))){
            StringTokenizer token = new StringTokenizer(searchString,",");
            str.append("(|");
            while(token.hasMoreTokens()) {
                String s = (String)token.nextElement();
                if(searchAttributes != null) {
                    for(int i=0; i<searchAttributes.size(); i++){
                        str.append("("+searchAttributes.get(i)+"=*"+escapeFilterValue(s)+"*)");
                    }
                }
            }
            str.append(")");
        }
        str.append(")");
        logger.log(Level.INFO,"searchString in EnableRemoteMailBoxListener : " + str);
        return str.toString();
    }

	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps,
			String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {

		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		ArrayList setAttributeList = new ArrayList();
		Long routingAddPrefixFormatID = null;
		String routingAddMailDomain = null;
		String isValidRemoteRoutingAddress = "";
		Boolean isEmptyRemoteRoutingAddress = false;
		boolean enableArchiveMailbox =  false;
		String remoteRoutingAddress = "";
		boolean waadExchPoliciesExcluded = false;
		ArrayList proxyAddressList = new ArrayList();
		ArrayList newProxyAddressList = new ArrayList();
		try {
			if (!(ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1089}))) {
				return rb.getString("client.DomainAction.access_is_denied");
			}
            String dn = getValue(result, 1004);
            String[] selectedAttributes = {  "waadRemoteMailboxArchieve",
            								 "waadRemoteRoutingAddress",
            								 "waadproxyaddresses",
            								 "msExchPoliciesExcluded"};
            long[] id = {	1323L,
            				1324L,
            				1325L,
            				1325L};
            String[] actionNames = { "admp.deleg.hdt_deleg.cre_role.action_name.remote_archive",
            						 "admp.deleg.hdt_deleg.cre_role.action_name.routing_address",
            						 "admp.deleg.hdt_deleg.cre_role.action_name.additional_email",
            						 "admp.deleg.hdt_deleg.cre_role.action_name.automatically_email_policy"};

            //filter the attributes based on delegation
			for(int i=0; i<selectedAttributes.length; i++) {
            	if(layoutProps.get(selectedAttributes[i]) != null){
                    HashMap ouAndExcludeMapForAction = com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,id[i], authObject);
                    if( (ClientUtil.checkAuthorization(domainVsIds, domainName, id[i])) && com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction) ){
                        Properties p = new Properties();
						p.put("ATTRIB_VALUE_COUNT",new Long(1));
						p.put("DATA_HANDLER_TYPE", new Long(1));
						p.put("ATTRIB_LDAP_NAME", actionNames[i]);
                        
                        if(selectedAttributes[i].equals("waadRemoteMailboxArchieve")){
                            enableArchiveMailbox = true;
                            p.put("ATTRIB_VALUE", enableArchiveMailbox);
                        } else if(selectedAttributes[i].equals("msExchPoliciesExcluded")){
                            waadExchPoliciesExcluded = Boolean.valueOf((String)layoutProps.get("msExchPoliciesExcluded"));
                            p.put("ATTRIB_VALUE", waadExchPoliciesExcluded);
                        } else if(selectedAttributes[i].equals("waadRemoteRoutingAddress")){
                            routingAddPrefixFormatID = Long.parseLong((String) layoutProps.get("waadRemoteRoutingAddress"));
                            if( layoutProps.get("mailDomain") != null){
                                routingAddMailDomain = (String) layoutProps.get("mailDomain");
                            }
                            remoteRoutingAddress = FormatClientUtil.getFormatValue(new Long(routingAddPrefixFormatID.longValue()),result,domainName,"");
                            isEmptyRemoteRoutingAddress = remoteRoutingAddress.equalsIgnoreCase("")|| remoteRoutingAddress.equals(".") || remoteRoutingAddress.equals("..") || remoteRoutingAddress.equals("__") || remoteRoutingAddress.equals("--");
                            if( routingAddMailDomain != null && !routingAddMailDomain.equalsIgnoreCase("")){
                                remoteRoutingAddress = remoteRoutingAddress +"@"+ routingAddMailDomain;
                            }
                            p.put("ATTRIB_VALUE", remoteRoutingAddress);
                        } else if(selectedAttributes[i].equals("waadproxyaddresses")){
                            proxyAddressList = (ArrayList) layoutProps.get("waadproxyaddresses");

                            for(int j=0;proxyAddressList != null && j < proxyAddressList.size(); j++){
                                String value = FormatClientUtil.getFormatValue((String)proxyAddressList.get(j), result, domainName, "");
                                if(!value.equals("")){
                                    newProxyAddressList.add(value);
                                }
                            }
                            p.put("ATTRIB_VALUE", newProxyAddressList);
                        }
                        setAttributeList.add(p);
                    } else{
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString(actionNames[i]));
                    }
					
                }
            }
			ModifyUserListener listener = (ModifyUserListener) bean.getListener();
			Properties exchangeServerDetails = null;
			try {
				String recipientType=getValue(result,1215);
				
				if(routingAddPrefixFormatID != null){

					remoteRoutingAddress = FormatClientUtil.getFormatValue(
					new Long(routingAddPrefixFormatID.longValue()),
					result, domainName,"");
					
					if (isEmptyRemoteRoutingAddress) {
						String str = MessageFormat.format(
						rb.getString("admp.mgmt.user_mgmt.naming_attr.stat_msg_is_empty_string"), "RemoteRoutingAddress");
						return str;
					}
					if(routingAddPrefixFormatID.longValue() != 10 && routingAddPrefixFormatID.longValue() != 9){ //formats 10 and 9 get no mail domain appended
	                    remoteRoutingAddress = remoteRoutingAddress +"@"+ routingAddMailDomain;
					}
					//Format validation for RemoteRoutingAddress
					isValidRemoteRoutingAddress = FcValidation.doEmailValidation("Remote Routing Address", remoteRoutingAddress,rb);

					if (!(isValidRemoteRoutingAddress.length() > 0)){
							//do nothing
					}else{
						return isValidRemoteRoutingAddress;
					}
				}
				
	             String OBJECT_GUID = (String) result.get("OBJECT_GUID");
	             OBJECT_GUID = OBJECT_GUID.substring(OBJECT_GUID.indexOf("{")+ 1,OBJECT_GUID.lastIndexOf("}"));
	             
				 //Fetch the user's current proxyAddresses
				 ArrayList attrList = new ArrayList();
				 attrList.add("proxyAddresses");
				 Properties userDetails = ADHandler.getObjectFromGUID(domainName,loginId,OBJECT_GUID,attrList);
				 ArrayList toBeUpdatedProxyAddressList = (ArrayList) userDetails.get("proxyAddresses");
				 if(toBeUpdatedProxyAddressList == null){
					 toBeUpdatedProxyAddressList = new ArrayList();
				 }

				 if(newProxyAddressList.size() > 0){
                     toBeUpdatedProxyAddressList = ClientUtil.updateProxyAddressList(toBeUpdatedProxyAddressList, newProxyAddressList);	//Update the proxyAddress list with the required values
				 }				 
				 
				String distinguishedName = getValue(result, 1004);
				String remoteMbxResult = "";
				exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(this.domainName,null, this.loginId);
				
				if (exchangeServerDetails != null && exchangeServerDetails.size() > 0) {
					if(recipientType!=null && !recipientType.equals("") && recipientType.equals("2147483648")){//to check User has RemoteMailbox or not

						if(enableArchiveMailbox){
								remoteMbxResult =  ADHandler.enableRemoteMailbox(domainName,loginId,distinguishedName,remoteRoutingAddress,enableArchiveMailbox,exchangeServerDetails);  //to create Archive Mailbox
								if(remoteMbxResult.length() > 0){
									message.append(rb.getString(remoteMbxResult));	//Error message
								}
						}
					
						PowerShellCommand powerShellCommand = new PowerShellCommand("Set-RemoteMailbox");
						powerShellCommand.setIdentity(distinguishedName);
						
						if(remoteRoutingAddress != null && !remoteRoutingAddress.equals("")){
							powerShellCommand.addParameter("RemoteRoutingAddress",remoteRoutingAddress);
						}
						if(newProxyAddressList.size() != 0){
							powerShellCommand.addParameter("EmailAddresses",toBeUpdatedProxyAddressList);
							
						}
						powerShellCommand.addParameter("EmailAddressPolicyEnabled",waadExchPoliciesExcluded);
						remoteMbxResult =  ADHandler.executePowershellCMD(domainName,loginId,distinguishedName,powerShellCommand,exchangeServerDetails);

							if(remoteMbxResult.length()==0){
								message.append(rb.getString("admp.mgmt.common.text.successfully_modified"));
							}
					
					}else{	
					
					remoteMbxResult =  ADHandler.enableRemoteMailbox(domainName,loginId,distinguishedName,remoteRoutingAddress,enableArchiveMailbox,exchangeServerDetails);
					if(remoteMbxResult.length()==0 && (toBeUpdatedProxyAddressList.size() > 0 || !waadExchPoliciesExcluded)){
						//SET the proxyAddressList, if enable remote mailbox operation passes
						PowerShellCommand powerShellCommand = new PowerShellCommand("Set-RemoteMailbox");
						powerShellCommand.setIdentity(distinguishedName);
						if(toBeUpdatedProxyAddressList.size() > 0 ){	//Set the ProxyAddressList only when it is not empty
							powerShellCommand.addParameter("EmailAddresses",toBeUpdatedProxyAddressList);
						}
						powerShellCommand.addParameter("EmailAddressPolicyEnabled",waadExchPoliciesExcluded);
						remoteMbxResult =  ADHandler.executePowershellCMD(domainName,loginId,distinguishedName,powerShellCommand,exchangeServerDetails);
					}
					if(remoteMbxResult.length()==0){
						if(message.length() > 0) {
							message.append(",");
						}
						message.append(rb.getString("admp.mgmt.user_mgmt.remote_mailbox.statmsg.enable_successfull"));
					}
				}

				} else {
					remoteMbxResult = "admp.mgmt.contact_mgmt.create_contact.input_text.no_exch_admin_grps_available";
				}
				//Display the remote mailbox error
				if(remoteMbxResult.length() != 0){
					if(message.length()>0) {
						message.append(", ");
					}
					message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.bulk_user.statmsg.error_creating_modifying_remote_mailbox"), rb.getString(remoteMbxResult)));
				}
			} catch (LocalizedException le) {
				message = new StringBuffer( rb.getString("admp.mgmt.user_mgmt.remote_mailbox.statmsg.remote_mailbox_error") +  le.getMessage(rb));
			}catch (Exception e) {
				message = new StringBuffer( rb.getString("admp.mgmt.user_mgmt.remote_mailbox.statmsg.remote_mailbox_error") + e.getMessage() );
			}

            if(!authErrorMsg.toString().isEmpty()){
                message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
            }
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.mgmtname.remote_mailbox"),getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message.toString();
	}
}
