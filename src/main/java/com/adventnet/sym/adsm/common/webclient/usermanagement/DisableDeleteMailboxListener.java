package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class DisableDeleteMailboxListener extends ModifyUserListener{
	
	public DisableDeleteMailboxListener(){
		super();
		reportId = new Integer(1030);
	}
			        
	public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean,String domainName,Long loginId, 
																											Hashtable audit_info, DataObject auditDataObj){
			
		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		ArrayList setAttributeList = new ArrayList();
				
		try{
			if( !(ClientUtil.checkAuthorization(domainVsIds, domainName, new long[] {1040}) ) ) {
				return rb.getString("admp.mgmt.common.statmsg.access_denied");
			}

			ModifyUserListener listener = (ModifyUserListener)bean.getListener();
			BeanMap props = (BeanMap)bean.get("props");
			String OBJECT_GUID = (String)result.get("OBJECT_GUID");
			String distinguishedName = getValue(result,1004);
			String userGuid = getValue(result, 1081);
			String serverAddress = getValue(result,1101);
			isPostMgmtActionSyncNeeded = false;
			String task = "";

			if( serverAddress == null || serverAddress.equalsIgnoreCase("")) {
				sendSyslog(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.exch_attribs"), rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.heading_disable_del_mailbox"), getValue(result, 1010), domainName, rb.getString("admp.mgmt.user_mgmt.mailbox_rights.statmsg.no_mailbox_exists"), rb);
				return rb.getString("admp.mgmt.user_mgmt.mailbox_rights.statmsg.no_mailbox_exists");
			}

			boolean usePowershell = ExchangeUtil.checkExchange2007(serverAddress);
			try
			{
				OBJECT_GUID = OBJECT_GUID.substring(OBJECT_GUID.indexOf("{")+1,OBJECT_GUID.indexOf("}"));
				if(usePowershell){			
					Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,serverAddress);
                    String option = props.getProperty("option");
                    if(option.equals("disable")){
                        task = "admp.workflow.view_request.text.disable_mailbox";
                        HashMap ouAndExcludeMapForAction = com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1270L,authObject);
                        if( (ClientUtil.checkAuthorization(domainVsIds, domainName, 1270L)) && com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.isAuthorizedObject(distinguishedName,ouAndExcludeMapForAction) ){
                            String statMessage = ADHandler.disableMailBox(domainName,loginId,OBJECT_GUID,exchangeServerDetails,distinguishedName);
                            message.append(rb.getString(statMessage));
                        }else{
                            if(!authErrorMsg.toString().isEmpty()){
                                authErrorMsg.append(", ");
                            }
                            authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.disable_mailbox"));
                        }
                    } else if(option.equals("disconnect")){
                        task = "admp.workflow.view_request.text.disconnect_mailbox";
                        HashMap ouAndExcludeMapForAction = com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1271L, authObject);
                        if( (ClientUtil.checkAuthorization(domainVsIds, domainName,1271L)) && com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.isAuthorizedObject(distinguishedName,ouAndExcludeMapForAction) ){
                            String statMessage = ADHandler.deleteMailBox(domainName,loginId,OBJECT_GUID,exchangeServerDetails,false,distinguishedName);
                            message.append(rb.getString(statMessage));
                        }else{
                            if(!authErrorMsg.toString().isEmpty()){
                                authErrorMsg.append(", ");
                            }
                            authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.disconnect_mailbox"));
                        }

                    } else if(option.equals("delete")){
                        task = "admp.workflow.view_request.text.delete_mailbox";
                        HashMap ouAndExcludeMapForAction = com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1272L,authObject);
                        if( (ClientUtil.checkAuthorization(domainVsIds, domainName, 1272L)) && com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.isAuthorizedObject(distinguishedName,ouAndExcludeMapForAction) ){
                            String statMessage = ADHandler.deleteMailBox(domainName,loginId,OBJECT_GUID,exchangeServerDetails,true,distinguishedName);
                            message.append(rb.getString(statMessage));
                        }else{
                            if(!authErrorMsg.toString().isEmpty()){
                                authErrorMsg.append(", ");
                            }
                            authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.del_mailbox"));
                        }
                    }
					
				}
				 if(!usePowershell){
					 HashMap ouAndExcludeMapForAction = com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1269L,authObject);
                    if( (ClientUtil.checkAuthorization(domainVsIds, domainName, 1269L)) && com.adventnet.sym.adsm.common.server.util.HelpdeskUtil.isAuthorizedObject(distinguishedName,ouAndExcludeMapForAction) ){
                        String sid = getValue(result,1144);
                        ADHandler.deleteMailBox2003(domainName, loginId, sid, distinguishedName);
                        message.append(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_2003_mailbox"));
                    }else{
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.del_mailbox_2003"));
                    }
				 }
                
			}catch(LocalizedException le){
				le.printStackTrace();
				message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_del_mailbox"),le.getMessage(rb)));
			}catch(Exception e){
				message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_unable_del_mailbox"),e.getMessage()));
			}
            
            if(!authErrorMsg.toString().isEmpty()){
                message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
            }
			com.adventnet.sym.adsm.common.server.TechAuditAPI.getInstance().auditDeleteUser(loginId,rb.getString(task),getValue(result,1010),domainName,message.toString(), rb);
		}catch(Exception e){
			e.printStackTrace();
		}
		return message.toString();
	}

	public String getSearchQuery(String searchString, ReportBean bean) {
		
		StringBuffer str = new StringBuffer();
		BeanMap props = (BeanMap)bean.get("props");
		String mailboxStore = props.getProperty("mailBoxStoreValue");
		if(mailboxStore.equalsIgnoreCase("All databases")) {
			str.append("(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(homeMDB=*)(msExchHomeServerName=*)");
		} else {
			str.append("(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(homeMDB="+escapeFilterValue(mailboxStore)+")");
		}
		
		if( (searchString != null) && (!searchString.equals(""))){
			getSearchString(searchString, str);
		}
		str.append(")");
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
}
