/*
 * Moves a user's mailbox to the mail store given in the layout properties and audits the attempt.
 * The constructor marks the listener for layout-based bulk management, so modifyUser gets the
 * target homeMDB and msExchHomeServerName in layoutProps. modifyUser checks authorization and
 * takes the bare GUID from the row. It then resolves the Exchange server details, calls
 * ADHandler.migrateMailbox and turns the result into a localized status text. getSearchQuery
 * builds the same mailbox-enabled user filter as MailboxRightsListener.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class MigrateMailBox extends ModifyUserListener
{
	public MigrateMailBox() 
	{
		super();
		reportId = new Integer(1031);
		isLayoutBulkMgmt = true;
	}

	/**
	 * This method is responsible for generating search query. 
	 * @return query string.
	 */
	
	public String getSearchQuery(String searchString,ReportBean bean) 
	{
		StringBuffer str = new StringBuffer();
		// Search terms are ORed over the inherited search attributes and mailnickname. For
		// example, "ann" with no attributes adds (|(mailnickname=*ann*)).
		str.append("(&(objectCategory=person)(objectClass=user)(mailnickname=*)(homeMDB=*)(msExchHomeServerName=*)");
		if((searchString!=null) && (!searchString.equals("")))
		{ 		 	
			StringTokenizer token = new StringTokenizer(searchString,",");
			str.append("(|");
			while(token.hasMoreTokens())
			{
				String s = escapeFilterValue((String) token.nextElement());
				if(searchAttributes!=null)
				{
					for(int i=0;i<searchAttributes.size();i++)
							str.append("("+searchAttributes.get(i) + "=*"+s+"*)");
				}
				str.append("(mailnickname=*"+s+"*)");
			}
			str.append(")");
		}
		str.append(")");
		logger.log(Level.INFO,"searchString in MailboxRightsListener : "+str);
		return str.toString();
	}

	/**
	 * Escapes \, *, (, ) and NUL as backslash plus hex, so "a*b" becomes "a\2ab".
	 */
	private static String escapeFilterValue(String value)
	{
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray())
		{
			switch(c)
			{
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
	
	public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean,Properties layoutProps, String domainName, Long loginId,Hashtable audit_info,DataObject auditDataObj)
	{
		StringBuffer message = new StringBuffer();
		ArrayList setAttributeList = new ArrayList();
		try{
			// Denied callers get the access-denied text without an audit record.
			if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1069}))
			{
				return rb.getString("client.DomainAction.access_is_denied");			
			}		
			ModifyUserListener listener = (ModifyUserListener)bean.getListener();
			String mailBox = (String)layoutProps.get("homeMDB");
			isPostMgmtActionSyncNeeded = false;
			
			// The target store is recorded only as an audit attribute. The migration call takes
			// mailBox directly.
			Properties p = new Properties();
			p.put("ATTRIB_LDAP_NAME","homeMDB");
			p.put("ATTRIB_VALUE",mailBox);
			setAttributeList.add(p);
			String mailServer = (String)layoutProps.get("msExchHomeServerName");
			// This runs outside the inner try. If it throws, the outer catch prints the error and
			// an empty message is returned with no audit.
			Integer exchVersion = ExchangeUtil.getExchangeServerType(mailServer);
			try{
				String objectGUID = (String) result.get("OBJECT_GUID");
				String dn = getValue(result,1004);
				// Keeps the text between the braces, so "{ab-12}" gives "ab-12". A GUID without
				// braces, or a missing one, throws and ends in the migrate error message.
				objectGUID = objectGUID.substring(objectGUID.indexOf("{")+1,objectGUID.indexOf("}"));
				Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
				String statMessage = ADHandler.migrateMailbox(domainName, loginId, objectGUID, dn, mailBox,exchangeServerDetails);
				message.append(rb.getString(statMessage));
				// An empty status text means success. Version 2007 reports a finished migration
				// and any other version an initiated one. A null version throws into the error
				// branch.
				if(message.length()==0)
				{
					if(exchVersion.intValue() == 2007){
						message.append(rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_successfull"));
					} 
					else {
						message.append(rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.intiated_migration"));
					}
				}
			}
			catch(LocalizedException le)
			{
				// The error text is appended right after the localized prefix, without
				// MessageFormat.
				message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error")+le.getMessage(rb));
			}
			catch (Exception e) {
				message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.migrate_mailbox.statmsg.migrate_error")+e.getMessage());
			}
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.mgmtname.migrate_mailbox"),getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj, rb);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return message.toString();
	}
}
