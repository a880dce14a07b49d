/*
 * Applies the oma, http, imap, pop, activeSync and mapi choices from a management form to one
 * mailbox user, and builds the LDAP filter that lists mailbox-enabled users. modifyUser reads each
 * choice from the bean's props and checks the caller's delegation for that action. It turns each
 * allowed choice into one of two pending writes: a numeric flag for msExchOmaAdminWirelessEnable,
 * or a version-specific string that getValue appends to the protocolSettings field. Both writes go
 * to ADHandlerForMgmt.modifyUser in one call; the outcome message is then audited and
 * protocolSettings emptied. Because that list is instance state, calls on one instance must not
 * overlap.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class ExchFeaturesListener extends ModifyUserListener {
    /**
     * Pending protocolSettings strings for the user being modified; getValue fills it during
     * modifyUser, and modifyUser clears it after auditing.
     */
    ArrayList protocolSettings = new ArrayList<>();
	/**
	 * Each of these arrays has five fixed slots, and getValue picks one by Exchange version: slot
	 * 0 for 2003 or any unlisted version, then 2007, 2010, 2013 and 2016 in slots 1 to 4.
	 */
	String[] owaEnable = new String[] { UserMgmtUtil.HTTP_ENABLE,UserMgmtUtil.HTTP_ENABLE_X07,UserMgmtUtil.HTTP_ENABLE_X10,UserMgmtUtil.HTTP_ENABLE_X13,UserMgmtUtil.HTTP_ENABLE_X16};
	String[] owaDisable = new String[]{ UserMgmtUtil.HTTP_DISABLE,UserMgmtUtil.HTTP_DISABLE_X07,UserMgmtUtil.HTTP_DISABLE_X10,UserMgmtUtil.HTTP_DISABLE_X13,UserMgmtUtil.HTTP_DISABLE_X16};
	String[] imapEnable = new String[]{ UserMgmtUtil.IMAP4_ENABLE,UserMgmtUtil.IMAP4_ENABLE_X07,UserMgmtUtil.IMAP4_ENABLE_X10,UserMgmtUtil.IMAP4_ENABLE_X13,UserMgmtUtil.IMAP4_ENABLE_X13};
	String[] imapDisable = new String[]{ UserMgmtUtil.IMAP4_DISABLE,UserMgmtUtil.IMAP4_DISABLE_X07,UserMgmtUtil.IMAP4_DISABLE_X10,UserMgmtUtil.IMAP4_DISABLE_X13,UserMgmtUtil.IMAP4_DISABLE_X16};
	String[] popEnable = new String[]{ UserMgmtUtil.POP3_ENABLE,UserMgmtUtil.POP3_ENABLE_X07,UserMgmtUtil.POP3_ENABLE_X10,UserMgmtUtil.POP3_ENABLE_X13,UserMgmtUtil.POP3_ENABLE_X16};
	String[] popDisable = new String[]{ UserMgmtUtil.POP3_DISABLE,UserMgmtUtil.POP3_DISABLE_X07,UserMgmtUtil.POP3_DISABLE_X10,UserMgmtUtil.POP3_DISABLE_X13,UserMgmtUtil.POP3_DISABLE_X16};
	String[] mapiEnable = new String[]{ UserMgmtUtil.MAPI_ENABLE_X07,UserMgmtUtil.MAPI_ENABLE_X07,UserMgmtUtil.MAPI_ENABLE_X10,UserMgmtUtil.MAPI_ENABLE_X13,UserMgmtUtil.MAPI_ENABLE_X16};
	String[] mapiDisable = new String[]{ UserMgmtUtil.MAPI_DISABLE_X07,UserMgmtUtil.MAPI_DISABLE_X07,UserMgmtUtil.MAPI_DISABLE_X10,UserMgmtUtil.MAPI_DISABLE_X13,UserMgmtUtil.MAPI_DISABLE_X16};


	public ExchFeaturesListener() {

		// actionIds, actions and actionNames are kept in the same order, one entry per action key,
		// so "http" pairs with ID 1252 and the outlook_web_access name resource.
		reportId = new Integer(1012);
		actionIds = new long[]{1251L,1252L,1253L,1254L,1255L,1256L};
		actions = new String[]{"oma","http","imap","pop","activeSync","mapi"};
		actionNames = new String[]{"admp.deleg.hdt_deleg.cre_role.action_name.outlook_mbl_access","admp.deleg.hdt_deleg.cre_role.action_name.outlook_web_access","admp.deleg.hdt_deleg.cre_role.action_name.enable_imap4_protcol","admp.deleg.hdt_deleg.cre_role.action_name.enble_pop3_protcol","admp.deleg.hdt_deleg.cre_role.action_name.exchange_active_sync","admp.deleg.hdt_deleg.cre_role.action_name.exchange_mapi_protocol"};

	}

	/**
	 * Builds an LDAP AND filter for users with a mail nickname, mailbox database and home server.
	 * A non-empty search string adds one OR group in which each comma-separated term matches as a
	 * substring on every searchAttributes entry and on mailnickname. Example: "ann,bob" with
	 * searchAttributes [cn] ends in
	 * (|(cn=*ann*)(mailnickname=*ann*)(cn=*bob*)(mailnickname=*bob*))).
	 */
	public String getSearchQuery(String searchString, ReportBean bean) {
		StringBuffer str = new StringBuffer(); 
		str.append("(&(objectCategory=person)(objectClass=user)(mailnickname=*)(homeMDB=*)(msExchHomeServerName=*)");
		if( searchString != null && !searchString.equals("") ) {
        	StringTokenizer token = new StringTokenizer(searchString, ",");
        	str.append("(|");
        	while( token.hasMoreTokens() ) {
        		String s = (String) token.nextElement();
        		if( searchAttributes != null )	{
        			for( int i=0; i<searchAttributes.size(); i++ ) 
        				str.append("(" + searchAttributes.get(i) + "=*" + s + "*)");
        		}
        		str.append("(mailnickname=*" + s + "*)");
        	}
        	str.append(")");
		}
		// Closes the outer AND group opened on the first append.
		str.append(")");
		logger.log(Level.INFO,"searchString in ExchFeaturesListener : " + str);
		return str.toString();
	}

	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) { //modify user
		StringBuffer message = new StringBuffer(); //No I18N
		StringBuffer authErrorMsg = new StringBuffer(); //No I18N
		try {
			// Domain permission 1026 gates the whole operation; without it nothing is read or
			// written and only the access-denied text is returned.
			if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1026L})){
				return rb.getString("client.DomainAction.access_is_denied");
			}
			String[] selectedAttributes = {"oma","http","imap","pop","activeSync","mapi"};
			ModifyUserListener listener = (ModifyUserListener) bean.getListener();
			String sid = getValue(result, 1144);
			String dn = getValue(result, 1004);
			// The mobile flag starts from the row's value for key 1156, or 0 when that is empty;
			// the oma and activeSync branches below change it in place.
			Integer mobileflagValue = 0;
			if(!(getValue(result, 1156)).equals("")){
				mobileflagValue = Integer.valueOf(getValue(result,1156));	
			}

			String homeMDB = getValue(result,1081);
			// Numeric Exchange version of the mailbox store, compared below against 2003, 2007,
			// 2010, 2013 and 2016.
			Integer version = ExchangeUtil.getMailboxStoreType(homeMDB, domainName);
			BeanMap props = (BeanMap) bean.get("props");
			ArrayList setAttributeList = new ArrayList();
			String attrValue ="";
			String value;
			// An empty homeMDB skips every change and reports that a valid recipient must be
			// chosen.
			if(!homeMDB.equals("")){
				for(int j=0;j<selectedAttributes.length;j++){
					value = props.getProperty(selectedAttributes[j]);
					// An empty value or "--" means the form left this setting unchanged.
					if(value == null || value.equals("") || value.equals("--")) continue;
					else{
						HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction( domainName,getId(selectedAttributes[j]),authObject);
						// Both the delegated-OU check on the user's DN and the domain permission
						// for this action's ID must pass. Otherwise the action's display name,
						// with <br> removed, joins a comma-separated list that is reported after
						// the write.
						if( !HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)				//Checks for authorization
								|| !ClientUtil.checkAuthorization(domainVsIds, domainName, getId(selectedAttributes[j]))){
							if( !authErrorMsg.toString().isEmpty() ) //No I18N
								authErrorMsg.append(", "); //No I18N
							authErrorMsg.append(rb.getString(getActionName(selectedAttributes[j]))
									.replaceAll("<br>", "")); //No I18N
						}
						else{
							boolean bool = false;
							if((value).equalsIgnoreCase("enable"))
								bool = true;
							else 
								bool = false;

							// On Exchange 2003, enabling oma clears bit 2 (7 & 5 = 5) and
							// disabling sets it (0 | 2 = 2).
							if (selectedAttributes[j].equals("oma") && (version == 2003)) {
								if (bool)
									mobileflagValue = mobileflagValue & 5;
								else
									mobileflagValue = mobileflagValue | 2;
								attrValue = Integer.toString(mobileflagValue);
							} 
							// From Exchange 2007 on, ActiveSync sets the whole flag to 0 or 4.
							// Earlier versions only clear or set bit 4, for example 7 & 3 = 3 to
							// enable and 2 | 4 = 6 to disable.
							if (selectedAttributes[j].equals("activeSync")) {
								if (version >= 2007 ) {
									if (bool)
										mobileflagValue = 0;
									else
										mobileflagValue = 4;
								}
								else{
									if (bool)
										mobileflagValue = mobileflagValue & 3;
									else
										mobileflagValue = mobileflagValue | 4;
									// After disabling on older versions, bit 1 is also set when it
									// was clear, so 4 becomes 5 and 6 becomes 7.
									if (mobileflagValue == 4)
										mobileflagValue = 5;
									else if (mobileflagValue == 6)
										mobileflagValue = 7;
								}	
								attrValue = Integer.toString(mobileflagValue);
							}
							else if(selectedAttributes[j].equals("http")){
								if(bool){
									getValue(version,owaEnable);
								}
								else{
									getValue(version,owaDisable);
								}
							}
							else if(selectedAttributes[j].equals("imap")){
								if(bool){
									getValue(version,imapEnable);
								}
								else{
									getValue(version,imapDisable);
								}
							}
							else if(selectedAttributes[j].equals("pop")){
								if(bool){
									getValue(version,popEnable);
								}
								else{
									getValue(version,popDisable);
								}
							}

							else if(version>2003 && selectedAttributes[j].equals("mapi")){
								if(bool){
									getValue(version,mapiEnable);
								}
								else{
									getValue(version,mapiDisable);
								}
							}
						}
					}
				}

				// attrValue is set only by the oma and activeSync branches. Since mobileflagValue
				// carries over between them, both choices on one user combine into this single
				// value.
				if (!attrValue.equals("")) {
					Properties p = new Properties();
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
					p.put("DATA_HANDLER_TYPE", new Long(7));
					p.put("ATTRIB_VALUE", attrValue);
					p.put("ATTRIB_LDAP_NAME", "msExchOmaAdminWirelessEnable");
					setAttributeList.add(p);
				}
				if(protocolSettings.size()>0){
					Properties p = new Properties();
					p.put("ATTRIB_VALUE_COUNT", new Long(protocolSettings.size()));
					p.put("DATA_HANDLER_TYPE", new Long(3));
					// One entry is stored as a plain string and several as the list itself, with
					// ATTRIB_VALUE_COUNT giving the entry count.
					if(protocolSettings.size()==1)
					p.put("ATTRIB_VALUE", protocolSettings.get(0));
					else
						p.put("ATTRIB_VALUE", protocolSettings);
					p.put("ATTRIB_LDAP_NAME", "protocolSettings");
					setAttributeList.add(p);
				}

				logger.log(Level.INFO,"MODIFY USER, DOMAIN :  " + domainName + " SID : " + sid + " ATTRIBUTELIST : " + setAttributeList);
				try {
					// The write runs only when at least one attribute was built. A
					// LocalizedException message is localized through rb, other exceptions use
					// their raw message, and either replaces the earlier text.
					if (setAttributeList.size() != 0) {
						ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList,null);
						if (message.length() == 0) {
							message.append(rb.getString("groupmanagement.messages.successfully_modified"));
						} else {
							message.insert(0,rb.getString("groupmanagement.messages.successfully_modified_error") + " : "); //No I18N
						}
					} else {
						// Reached when every choice was blank, denied or ignored; any denied
						// actions are appended after this prefix.
						message.insert(0,rb.getString("usermanagement.messages.unable_modify_user") + " : "); //No I18N 
					}
				} catch (LocalizedException le) {
					message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + le.getMessage(rb)); //No I18N
				} catch (Exception e) {
					message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + e.getMessage()); //No I18N
				}
			}
			else{
				message.append(rb.getString("admp.mgmt.user_mgmt.exchange_features.statmsg_select_valid_recipient"));
			}

			// Denied actions are reported on every path, including after a failed write.
			if(!authErrorMsg.toString().isEmpty()) //No I18N
				message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString())); //No I18N
			if (message.length() == 0) {
				message.append(rb.getString("groupmanagement.messages.successfully_modified"));
			}

			// The audit records the attributes that were built and the final message, tagged with
			// the object ID from audit_info.
			TechAuditAPI.getInstance().auditUserModification(loginId,
					rb.getString("admp.mgmt.user_mgmt.exch_features.mgmtname.exchange_features_attributes"), //No I18N
					getValue(result,1010), domainName, setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"), auditDataObj,rb);
			// Clearing here keeps this user's protocol strings out of the next modifyUser call on
			// the same instance.
			if(protocolSettings.size()>0)
			{
				protocolSettings.clear();
			}
			
		} catch (Exception e) {
			// An unexpected failure is only printed, and the caller still receives whatever
			// message was built.
			e.printStackTrace();
		}
		return message.toString();

	}
	// Adds the protocol setting value that matches the Exchange version
	public void getValue(Integer version, String[] arrValues)
	{
		// Example: version 2010 adds arrValues[2]; 2003, or any version not listed, falls to
		// arrValues[0].
		if(version==2016)
		{
			protocolSettings.add(arrValues[4]);
		}
		else if(version==2013)
		{
			protocolSettings.add(arrValues[3]);
		}
		else if(version==2010)
		{
			protocolSettings.add(arrValues[2]);
		}
		else if(version==2007)
		{
			protocolSettings.add(arrValues[1]);
		}
		else
		{
			protocolSettings.add(arrValues[0]);
		
		}
	}
}
