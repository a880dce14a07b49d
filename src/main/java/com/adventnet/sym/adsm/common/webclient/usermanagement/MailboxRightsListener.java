/*
 * Builds the LDAP filter that lists mailbox-enabled users. It also applies a list of mailbox
 * permission entries to one chosen user and audits the attempt. getSearchQuery puts optional
 * comma-separated search terms, escaped by escapeFilterValue, inside a fixed base filter.
 * modifyUser reads the entries from the bean's "props" map under MBR_ACL and rewrites each entry's
 * DN for the Exchange call path that the user's mail server selects. It then sends the entries
 * through ADHandler and returns a localized status text.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class MailboxRightsListener extends ModifyUserListener
{
	public MailboxRightsListener() 
	{
		super();
		reportId = new Integer(1029);
	}
	
	/**
	 * This method is responsible for generating search query. 
	 * @return query string.
	 */

	public String getSearchQuery(String searchString,ReportBean bean) 
	{
		StringBuffer str = new StringBuffer();
		// Base filter: only person user objects that have mailnickname, homeMDB and
		// msExchHomeServerName. The closing parenthesis is added last, so any search group is
		// ANDed into it.
		str.append("(&(objectCategory=person)(objectClass=user)(mailnickname=*)(homeMDB=*)(msExchHomeServerName=*)");
		if((searchString!=null) && (!searchString.equals("")))
		{ 		 	
			// Each term gets its own OR branches, and StringTokenizer drops empty tokens. Example:
			// "ann,bob" with searchAttributes [cn] gives
			// (|(cn=*ann*)(mailnickname=*ann*)(cn=*bob*)(mailnickname=*bob*)).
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
	 * Replaces the five LDAP filter special characters with a backslash and two hex digits and
	 * copies every other character unchanged. For example, "x(1)" becomes "x\281\29".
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
	
	public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean, String domainName, Long loginId,Hashtable audit_info,DataObject auditDataObj)
	{
		StringBuffer message = new StringBuffer();
		try{
			// Rejected callers get the access-denied text at once, with no audit record.
			if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1059}))
			{
				return rb.getString("admp.mgmt.common.statmsg.access_denied");
			}
			String sid = getValue(result,1144);
			String distinguishedName = getValue(result,1004);
			String mailServer = getValue(result,1101);
			isPostMgmtActionSyncNeeded= false;
			BeanMap props=(BeanMap)bean.get("props");
			ArrayList<Hashtable> modifyAttributeList = new ArrayList<Hashtable>();
			Hashtable prop = new Hashtable();
			modifyAttributeList.add(prop);
			StringBuilder permissions = new StringBuilder();
			try{
				// A user with no home server name has no mailbox. The thrown text becomes the
				// generic error message and is still audited.
				if(mailServer==null || mailServer.equalsIgnoreCase("")){
					throw new Exception(rb.getString("admp.mgmt.user_mgmt.mailbox_rights.statmsg.no_mailbox_exists"));
				}
				boolean usePowershell= ExchangeUtil.checkExchange2007(mailServer);
				ArrayList mbrRights=(ArrayList)props.get("MBR_ACL");
				ArrayList mbrRightsTemp = new ArrayList();
				if(mbrRights== null || mbrRights.isEmpty()){
					throw new Exception(rb.getString("admp.mgmt.user_mgmt.mailbox_rights.statmsg.no_permissions_available"));
				}
				Iterator iterate = mbrRights.iterator();
				while (iterate.hasNext())
				{
					Properties properties = (Properties) iterate.next();
					// Changes go into a clone, so the entries held in the bean keep their original
					// DN. The permission text below also reads the unchanged entry.
					Properties tempProp = (Properties)properties.clone();
					String objectDN = properties.getProperty("DN");
					String objectSID = properties.getProperty("SID");
					// The %userName% placeholder stands for the user being modified. An entry with
					// no DN throws here and ends in the generic error message.
					if( objectDN.equalsIgnoreCase("%userName%"))
					{
						if( !usePowershell)
						{
							tempProp.put("DN", CommonUtil.escapeDN(distinguishedName));
						}
						else
						{
							// On the PowerShell path the placeholder becomes this fixed SID
							// string, used as both DN and OBJECT_NAME.
							tempProp.put("DN", "S-1-5-10");
							tempProp.put("OBJECT_NAME", "S-1-5-10");
						}
					}
					else
					{
						if(!usePowershell)
							tempProp.put("DN", CommonUtil.escapeDN(objectDN));
						else
							tempProp.put("DN", objectSID);  
					}

					mbrRightsTemp.add(tempProp);
					// Each entry adds one line "[ name , access mask , applies to , ACE type ]" to
					// the text stored in the audit record.
					permissions.append("[ ");
					permissions.append(properties.getProperty("OBJECT_NAME"));
					permissions.append(" , ");
					permissions.append(properties.getProperty("ACCESS_MASK_STRING"));
					permissions.append(" , ");
					permissions.append(properties.getProperty("APPLIES_TO_STRING"));
					permissions.append(" , ");
					permissions.append(properties.getProperty("ACE_TYPE_STRING"));
					permissions.append(" ]\n");
				}
				logger.log(Level.INFO,"Setting Mailbox Rights for :"+distinguishedName+" & Rights : "+mbrRightsTemp);
				// The non-PowerShell call returns nothing, so message stays empty and the success
				// text is used. The PowerShell call returns a resource key, and that key's text
				// becomes the message.
				if(!usePowershell)
					ADHandler.setMailBoxRights(domainName, loginId,mbrRightsTemp,distinguishedName);
				else 
				{
					Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
					String statMessage = ADHandler.setMailBoxRights2007(domainName, loginId, mbrRightsTemp, distinguishedName, exchangeServerDetails);
					message.append(rb.getString(statMessage));
				}
				if(message.length()==0)
				{
					message.append(rb.getString("groupmanagement.messages.successfully_modified"));
				}
			}
			catch(LocalizedException le)
			{
				le.printStackTrace();
				// A failure replaces the message. The audit below still runs with whatever
				// permission text was built so far.
				message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),le.getMessage(rb)));
			}
			catch (Exception e) {
				message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.common.statmsg.error_occured"),e.getMessage()));
			}
			prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_permissions"));
			prop.put("ATTRIB_VALUE",permissions.toString());

			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.mailbox_rights.mgmtname.mailbox_rights"),getValue(result,1006),domainName,new ArrayList(),modifyAttributeList,new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj, rb);
		}
		catch(Exception e)
		{
			// Errors raised here, including from the audit call, are only printed. The status text
			// built so far is still returned.
			e.printStackTrace();
		}
		return message.toString();
	}
}
