/*
 * Applies the mailNickName, displayNamePrintable and msExchHideFromAddressLists choices from a
 * bulk-management layout to one Active Directory user. getModifiedViewColumns adds the Exchange
 * server version column (ID 1194), which modifyUser parses to decide how the hide setting is also
 * sent to Exchange. modifyUser checks domain and per-action delegation for each chosen attribute
 * and formats the two naming values. It then writes every allowed value in one
 * ADHandlerForMgmt.modifyUser call, may repeat the hide setting through
 * ADHandler.setExchangeAttribute, and audits the resulting message.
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class ExchNamingAttributesListener extends ModifyUserListener {
	
	
	public ExchNamingAttributesListener() { 
		
		reportId = new Integer(1011);
		isLayoutBulkMgmt = true;
	}

	public ArrayList getModifiedViewColumns(Integer reportId) {
		// Extends the inherited column list so each result row also carries the user's
		// msExchVersion under attribute ID 1194, which modifyUser reads.
		ArrayList attribList = super.getModifiedViewColumns(reportId);
		Properties exchVersionProps = new Properties();
		
		exchVersionProps.put("ATTRIB_COLUMN_NAME", "EXCHANGE_SERVER_VERSION");
		exchVersionProps.put("ATTRIB_ID", new Integer(1194));
		exchVersionProps.put("ATTRIB_DISP_NAME", "admp.reports.common.attribname.exchange_server_version");
		exchVersionProps.put("TABLE_NAME", "ADSMUserExchangeDetails");
		exchVersionProps.put("ATTRIB_LDAP_NAME", "msExchVersion");
		exchVersionProps.put("RELATIONAL_TYPE",new Integer(0));
		attribList.add(exchVersionProps);
		return attribList;
	}
	
	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) { //modify user namings
		StringBuffer message = new StringBuffer(); //No I18N
        StringBuffer authErrorMsg = new StringBuffer(); //No I18N
		try {
			// Domain permission 1025 gates the whole operation; without it only the access-denied
			// text is returned.
			if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1025L})){
				return rb.getString("client.DomainAction.access_is_denied");
			}
			ModifyUserListener listener = (ModifyUserListener) bean.getListener();
			String sid = getValue(result, 1144);
			getValue(result, 1001);
            getValue(result, 1002);
            getValue(result, 1003);
            String identity = getValue(result, 1004);
            String mailServer = getValue(result, 1101);
            // Stays 0 when the row has no version value, and a 0 later rules out the version-based
            // Exchange call.
            Long versionNumber = 0L;
            if (!getValue(result, 1194).equals("")) {
            	versionNumber = Long.parseLong(getValue(result, 1194));
			}
            // Set to "true" or "false" only when the hide attribute is applied; the Exchange
            // follow-up call runs only when it is non-empty.
            String hideAddressBook = "";
            ArrayList setAttributeList = new ArrayList();
            // These three arrays are parallel: an attribute name, its delegation action ID and its
            // action-name resource share an index.
            String[] selectedAttributes = new String[]{"mailNickName","displayNamePrintable","msExchHideFromAddressLists"};
    		long id[] = new long[]{1248L,1249L,1250L};
    		String[] actionNames = new String[]{"admp.deleg.hdt_deleg.cre_role.action_name.alias","admp.deleg.hdt_deleg.cre_role.action_name.simple_disp_name","admp.deleg.hdt_deleg.cre_role.action_name.hide_frm_exch_addr_list"};//No I18N
    		BeanMap props = (BeanMap) bean.get("props");
            for(int i=0;i<selectedAttributes.length;i++){
                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction( domainName,id[i],authObject);
                // Attributes missing from layoutProps are skipped before any authorization check,
                // so they never appear in the denied list.
                if(layoutProps.get(selectedAttributes[i]) != null ){
                if( ClientUtil.checkAuthorization(domainVsIds, domainName, id[i]) 
                    && HelpdeskUtil.isAuthorizedObject(identity, ouAndExcludeMapForAction)){                                                                 //Checks for authorization //No I18N
					String value = (String) layoutProps.get(selectedAttributes[i]);
					if (selectedAttributes[i].equals("msExchHideFromAddressLists")){ //No I18N
						// Only "1" means hide; any other value, including "0", writes FALSE.
						if (value.equalsIgnoreCase("1")){ //No I18N
							value = "TRUE"; //No I18N 
							hideAddressBook = "true";
						}
						else{
							value = "FALSE"; //No I18N 
							hideAddressBook = "false";
						}
					
					}
					Properties p = new Properties();
					p.put("ATTRIB_VALUE_COUNT", new Long(1)); //No I18N
					p.put("ATTRIB_LDAP_NAME", selectedAttributes[i]); //No I18N
					//For alias, checks for empty value
					if ( (selectedAttributes[i].equals("mailNickName")) || (selectedAttributes[i].equals("displayNamePrintable"))){ //No I18N
						// For the naming attributes the layout value is a numeric format ID, which
						// FormatClientUtil expands against this user's row. A non-numeric value
						// throws NumberFormatException into the outer catch, so nothing is written
						// or audited.
						value = FormatClientUtil.getFormatValue(new Long(value),result,domainName, "");
						// A result of null, empty, "." or ".." adds the attribute's name to the
						// message, and the attribute is skipped.
						if (value == null || value.equalsIgnoreCase("") || value.equals(".") || value.equals("..")){ //No I18N
							if (message.length() > 0){
								message.append(", "); //No I18N
							}
							String str = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.naming_attr.stat_msg_is_empty_string"), new Object[]{selectedAttributes[i]}); //No I18N
							message.append(str);
							continue;
						}
						p.put("DATA_HANDLER_TYPE", new Long(3));
					}
					else if (selectedAttributes[i].equals("msExchHideFromAddressLists")) //No I18N
						p.put("DATA_HANDLER_TYPE", new Long(6));
					p.put("ATTRIB_VALUE", value);
					setAttributeList.add(p);
				}else{
					// Denied actions build a comma-separated list of localized names, appended to
					// the message after the write.
					if(!authErrorMsg.toString().isEmpty()) //No I18N
						authErrorMsg.append(", "); //No I18N
					authErrorMsg.append(rb.getString(actionNames[i]));
				}
				}
			}
			logger.log(Level.INFO,"MODIFY USER, DOMAIN :  " + domainName + " SID : " + sid + " ATTRIBUTELIST : " + setAttributeList); //No I18N
			try {
				if (setAttributeList.size() != 0) {
					ADHandlerForMgmt.modifyUser(domainName, loginId, sid, identity, setAttributeList, new ArrayList(), attributeList,null);
					// After the LDAP write, the hide choice is also sent through
					// ADHandler.setExchangeAttribute. When the mail server passes
					// checkExchange2007, it goes with the "mailBox" target and that server's
					// properties. Otherwise it goes with the "mail" target and the server details
					// for the version mapped from versionNumber, and it is not sent when
					// versionNumber is 0.
					if (mailServer != null && ExchangeUtil.checkExchange2007(mailServer) && ( ! hideAddressBook.equalsIgnoreCase("")) ) {
						Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
						ADHandler.setExchangeAttribute(domainName, loginId.longValue(), identity, "mailBox", hideAddressBook ,exchangeServerDetails, "msExchHideFromAddressLists"); //No I18N
					} else if(( !hideAddressBook.equalsIgnoreCase("") )&& (versionNumber!=0) ) {
						String exchVersion = ExchangeUtil.getExchangeVersion(versionNumber); 
						Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetails(domainName,exchVersion);
						ADHandler.setExchangeAttribute(domainName, loginId.longValue(), identity, "mail", hideAddressBook ,exchangeServerDetails, "msExchHideFromAddressLists"); //No I18N
					}
					
					// A non-empty message here holds only empty-name notices, so the
					// partial-success prefix is put in front of them.
					if (message.length() == 0) {
						message.append(rb.getString("groupmanagement.messages.successfully_modified"));
					}
					else{
						message.insert(0,rb.getString("groupmanagement.messages.successfully_modified_error")); //No I18N
					}
				}
				else{
					// Nothing passed the checks, so the failure prefix goes before any empty-name
					// notices.
					message.insert(0,rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error_occured")); //No I18N
				}
			} catch (LocalizedException le) {
				// A failed write replaces all earlier text with the failure message; a
				// LocalizedException is localized through rb.
				message = new StringBuffer(rb.getString("client.computermanagement.ModifyComputersGroup.unable_to_modify_the_user_error") + le.getMessage(rb)); //No I18N
			} catch (Exception e) {
				message = new StringBuffer(rb.getString("client.computermanagement.ModifyComputersGroup.unable_to_modify_the_user_error") + e.getMessage()); //No I18N
			}
            if(!authErrorMsg.toString().isEmpty()) //No I18N
                message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString())); //No I18N
            if (message.length() == 0) 
                message.append(rb.getString("groupmanagement.messages.successfully_modified")); 
            // The audit records the attributes that were built and the final message, tagged with
            // the object ID from audit_info.
            TechAuditAPI.getInstance().auditUserModification(loginId,
					rb.getString("admp.mgmt.user_mgmt.exch_naming_attribs.mgmtname.exchange_naming_attributes"), //No I18N
					getValue(result,1010), domainName, setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"), auditDataObj,rb);
		} catch (Exception e) {
			// An unexpected failure is only printed; the caller gets the message built so far, and
			// the audit is skipped.
			e.printStackTrace();
		}
		return message.toString();
	}
}
