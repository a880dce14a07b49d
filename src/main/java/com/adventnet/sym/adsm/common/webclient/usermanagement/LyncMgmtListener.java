/*
 * Lists Active Directory user accounts and switches their Lync/SIP enablement. getSearchQuery
 * builds an LDAP filter that picks users by their msRTCSIP-UserEnabled state for the chosen action
 * (Enable, Disable or Delete) and adds the caller's search term. modifyUser then handles one
 * result row at a time. It checks domain authorization and builds Properties entries for the
 * enabled flag, SIP address and home server. When the target is a Lync server it passes the work
 * to ADHandlerForMgmt.modifyLyncUser; otherwise it writes the entries through
 * ADHandlerForMgmt.modifyUser. Both the early-exit path and the normal path record a TechAuditAPI
 * entry. setValidDC picks dcFqdn per domain.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.LyncServerHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class LyncMgmtListener extends ModifyUserListener
{
	public LyncMgmtListener()
	{
		reportId = new Integer(1034);
	}

	@Override
	public String  getSearchQuery (String searchString ,ReportBean bean)
	{
		BeanMap props = (BeanMap)bean.get("props");
		// accountEnableDisable must be non-null, since the equals calls below would throw
		// otherwise. A value other than the three actions adds no enablement clause, so the filter
		// then matches every user.
		String accountEnableDisable = props.getProperty("accountEnableDisable");
		StringBuffer filter = new StringBuffer ();
		filter.append("(&");
		filter.append("(objectCategory=person)");
		filter.append("(objectClass=user)");
		filter.append("(!(sAMAccountType=").append("805306370").append("))");

		// Disable lists only users now enabled. Enable lists users whose flag is not TRUE, which
		// includes users with no flag at all. Delete lists users with the flag set to either
		// value.
		if((accountEnableDisable.equals("Disable")))
		{
			filter.append("(msRTCSIP-UserEnabled=TRUE)");
		}
		if((accountEnableDisable.equals("Enable")))
		{
			filter.append("(!(msRTCSIP-UserEnabled=TRUE))");

		}
		if((accountEnableDisable.equals("Delete")))
		{
			filter.append("(|(msRTCSIP-UserEnabled=TRUE)(msRTCSIP-UserEnabled=FALSE))");
		}
		// getSearchString appends its terms inside the open "(&" group, so they are ANDed with the
		// clauses above.
		if(!(searchString == null || searchString.equals("")))
		{
			getSearchString(searchString ,filter);
		}
		
		// Closes the "(&" group. For example, Enable with no search string yields
		// (&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(msRTCSIP-UserEnabled=TRUE))).
		filter.append(")");
		logger.log (Level.INFO,"searchString in Lync Users : "+filter);

		return filter.toString();
	}

	@Override
	public String  modifyUser(Hashtable result ,ArrayList attributeList,ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) 
	{
		StringBuffer message = new StringBuffer();
		try
		{
			// When the check fails, the denial text is returned at once and no audit entry is
			// written.
			if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{5318L}))
			{
				return rb.getString("client.DomainAction.access_is_denied");
			}
			ModifyUserListener listener = (ModifyUserListener)bean.getListener();

			String sid=getValue(result,1144); // 1144
			String dn=getValue(result,1004); // 1004

			BeanMap props = (BeanMap)bean.get("props");
			String accountEnableDisable = props.getProperty("accountEnableDisable");
			String spi_uri_format = props.getProperty("SPI_URI_FORMAT");
			String serverNameValue = props.getProperty("serverNameValue");
			String enableLCS  = getValue(result,1180);//1180
			// Builds the user's SIP URI from the SPI_URI_FORMAT template, filled from this result
			// row.
			String value = FormatClientUtil.getFormatValue(spi_uri_format, result, domainName, "");

			ArrayList setAttributeList = new ArrayList();

			// Carries msRTCSIP-UserEnabled and is added at the end for every action. Its value is
			// TRUE for Enable, FALSE for Disable and "-" otherwise.
			Properties mainProp = new Properties();
			mainProp.put("ATTRIB_VALUE_COUNT", new Long(1));
			mainProp.put("ATTRIB_COLUMN_NAME", "LCS_ENABLED");
			mainProp.put("DW_CONTROL_CODE", new Long(2));
			mainProp.put("ATTRIB_LDAP_NAME", "msRTCSIP-UserEnabled");
			mainProp.put("DATA_HANDLER_TYPE",  new Long(3));

			// A formatted value of just "sip:" means the template found nothing to fill in.
			// Enabling such a user, when 1180 is empty, stops here with an audit entry.
			if(value.toLowerCase().equals("sip:") && accountEnableDisable.equals("Enable") && enableLCS.equalsIgnoreCase(""))
			{
				// No SIP address could be formed for the user, so it cannot be enabled
				message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.enab_dis_lync_users.alert.no_email_available"));
				TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.usermanagement.createlync.createlyncUsers"),EscapeUtil.escSplCharsAsHTML(getValue(result,1010)),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
				return message.toString();
			}


			if(accountEnableDisable.equals("Enable"))
			{



				mainProp.put("ATTRIB_VALUE", "TRUE");

				Properties sipProp = new Properties();
				sipProp.put("ATTRIB_VALUE_COUNT", new Long(1));
				sipProp.put("DW_CONTROL_CODE", new Long(2));
				sipProp.put("ATTRIB_COLUMN_NAME", "LCS_SIP_URI");
				sipProp.put("ATTRIB_LDAP_NAME", "msRTCSIP-PrimaryUserAddress");
				sipProp.put("DATA_HANDLER_TYPE",  new Long(3));
				sipProp.put("ATTRIB_VALUE", value);
				setAttributeList.add(sipProp);

				Properties serverProp = new Properties();
				serverProp.put("ATTRIB_VALUE_COUNT", new Long(1));
				serverProp.put("DW_CONTROL_CODE", new Long(2));
				serverProp.put("ATTRIB_COLUMN_NAME", "LCS_SERVER");
				serverProp.put("ATTRIB_LDAP_NAME", "msRTCSIP-PrimaryHomeServer");
				serverProp.put("DATA_HANDLER_TYPE",  new Long(3));
				serverProp.put("ATTRIB_VALUE", serverNameValue);
				setAttributeList.add(serverProp);

				// Only OCS servers get msRTCSIP-OptionFlags. Its name is also added to
				// attributeList so that the modifyUser call includes it.
				if (LCSServerHandler.isOcsServer(serverNameValue))
				{
					Properties ocsProp = new Properties();
					ocsProp.put("ATTRIB_VALUE_COUNT", new Long(1));
					ocsProp.put("DW_CONTROL_CODE", new Long(2));
					ocsProp.put("ATTRIB_COLUMN_NAME", "LCS_OPTION_FLAG");
					ocsProp.put("ATTRIB_LDAP_NAME", "msRTCSIP-OptionFlags");
					ocsProp.put("DATA_HANDLER_TYPE",  new Long(7));
					ocsProp.put("ATTRIB_VALUE",  new String("256")); //Each bit is a separate option; 256 sets the 9th bit
					setAttributeList.add(ocsProp);
					attributeList.add("msRTCSIP-OptionFlags");
				}
			}
			else if(accountEnableDisable.equals("Disable"))
			{

				mainProp.put("ATTRIB_VALUE", "FALSE");

			}
			else mainProp.put("ATTRIB_VALUE", "-");
			setAttributeList.add(mainProp);

			String distinguishedName=getValue(result,1005);//1005
			String operation = "";
			logger.log(Level.INFO, "MODIFY USER, DOMAIN :  "+ domainName + " SID : "+ sid + " SIP Address : "+value);

			try
			{   String error = "";
			    String serverName = "";

			    // For Disable and Delete, the home server is looked up in ADSMLCSServers by the
			    // pool DN held in result value 1183. If no row matches, serverName stays "" and
			    // the Lync branch below is skipped.
			    if(accountEnableDisable.equals("Disable") || accountEnableDisable.equals("Delete"))
				{
                    // Adds the "sip:" prefix when it is missing, in lower or upper case, before
                    // the value is sent on.
                    if(!value.startsWith("sip:") && !value.startsWith("SIP:"))
                        value = "sip:"+ value;

                    String pool = getValue(result,1183);
                    Criteria crit = new Criteria(Column.getColumn("ADSMLCSServers", "SERVER_DISTINGUISHED_NAME"),pool, 0);
                    DataObject dataObject = CommonUtil.getPersistence().get("ADSMLCSServers", crit);
                    if(!dataObject.isEmpty())
			    	{
			    		 Row row = dataObject.getRow("ADSMLCSServers");
                         serverName = (String)row.get("DNS_HOST_NAME");
                         serverNameValue=serverName;
			    	}
				}

				// Enable tests the server chosen in the form. Disable and Delete test the server
				// found in the lookup above.
				if((accountEnableDisable.equals("Enable")&& LyncServerHandler.isLyncServer(serverNameValue)) || (((accountEnableDisable.equals("Disable") || accountEnableDisable.equals("Delete"))&& (LyncServerHandler.isLyncServer(serverName)))))
				{
					if(distinguishedName!=null && serverNameValue!=null  && value!=null)
					{  
						String nativeDCFQDN = null;
						// Picks the domain controller from the user's container DN, not from the
						// full object DN.
						nativeDCFQDN = this.getOUBasedDcFqdn(StrUtil.getContainerDNFromDN(dn), loginId, domainName);
						error = ADHandlerForMgmt.modifyLyncUser(distinguishedName, serverNameValue, value, domainName, loginId,nativeDCFQDN, accountEnableDisable,enableLCS);
					}
					if(error.equals(""))  message.append(rb.getString("admp.mgmt.common.text.successfully_modified"));
					if(!error.equals("")) 
					{
						message.append(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_user"));
						message.append(". ");
						// error holds a resource key, and it is resolved to localized text here.
						message.append(rb.getString(error));
					}

				}
				else
				{
					// Disable for a user whose 1180 value is empty is reported as unable to
					// modify, and nothing is written.
					if((setAttributeList.size() != 0) && (!(accountEnableDisable.equals("Disable") && enableLCS.equals(""))))
					{
						ADHandlerForMgmt.modifyUser(domainName,loginId, sid, dn, setAttributeList, new ArrayList(),attributeList,null) ;
						if(message.length() == 0) message.append(rb.getString("admp.mgmt.common.text.successfully_modified"));
						else message.insert(0, rb.getString("admp.mgmt.common.statmsg.successfully_modified_error")+":  ");


					}
					else
					{
						message.append(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_user"));
					}
				}
			}
			catch(LocalizedException le){message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_user")+le.getMessage(rb));}
			catch(Exception e){message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_user")+e.getMessage());}

			// The audit entry records the attribute list and the final message, including failures
			// caught by the inner handlers.
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.usermanagement.createlync.createlyncUsers"),EscapeUtil.escSplCharsAsHTML(getValue(result,1010)),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
		}
		catch(Exception e){e.printStackTrace();}
		// If an exception reaches the outer catch, the message may be empty or only partly built,
		// and no audit entry is written.
		return message.toString();
	}

	/**
	 * Overrided to adapt dc fqdn based on the domain name.<br><br>
	 */
	@Override
	public void setValidDC(String domainName, Long loginId) 
	{
		// Replaces the inherited domain controller choice with one that DomainUtil resolves for
		// this domain and login.
		dcFqdn = DomainUtil.getValidDC(domainName, loginId);
	}

}
