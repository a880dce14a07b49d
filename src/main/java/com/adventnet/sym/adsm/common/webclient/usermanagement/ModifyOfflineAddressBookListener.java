/*
 * Sets one user's msExchUseOAB attribute as part of a layout-driven bulk modification. modifyUser
 * first checks that the admin holds action 1048 in the domain and that the user's DN falls inside
 * the OUs delegated for that action. It then builds a single attribute entry from layoutProps and
 * passes it to ADHandlerForMgmt.modifyUser. The resulting success or error text is audited and
 * returned to the caller.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Bulk layout listener that sets msExchUseOAB from the layout properties.
 */
public class ModifyOfflineAddressBookListener extends ModifyUserListener
{

	public ModifyOfflineAddressBookListener()
	{
		this.reportId = new Integer(1027);
		// Makes the caller use the layoutProps overload of modifyUser.
		isLayoutBulkMgmt=true;
	}

	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList,
			ReportBean bean, Properties layoutProps, String domainName,
			Long loginId, Hashtable audit_info, DataObject auditDataObj)
	{
		// Both checks must pass: the domain permission and the delegated-OU check on the DN
		// (attribute 1004). A failure returns the denial text at once, with no audit.
		if(!ClientUtil.checkAuthorization(domainVsIds, domainName,
				new long[]
				{ 1048L }) || !HelpdeskUtil.isAuthorizedObject(getValue(result, 1004), HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1048L, authObject)))
		{
			return rb.getString("client.DomainAction.access_is_denied");
		}

		StringBuffer message = new StringBuffer();
		try
		{
			// If this check fails, message stays empty, nothing is modified or audited, and an
			// empty string is returned.
			if (ClientUtil.checkAuthorization(domainVsIds, domainName,
					1048L))
			{
				logger.log(Level.INFO,"Calling Modify User in the ModifyOfflineAddressBookListener");
				ArrayList setAttributeList = new ArrayList();
				Properties p;
				try
				{
					// The SID is the mandatory key for the user; the DN is passed along with it.
					String sid = getValue(result, 1144); //mandatory
					String dn = getValue(result, 1004);
					
					// With no msExchUseOAB in layoutProps, nothing is written, yet the success
					// message and audit still follow.
					if(layoutProps.get("msExchUseOAB") != null)
					{
					// The value is sent unchanged as one value (ATTRIB_VALUE_COUNT 1) with data
					// handler type 3.
					String offlineAddress = (String)layoutProps.get("msExchUseOAB");
					p = new Properties();
					p.put("ATTRIB_LDAP_NAME", "msExchUseOAB");
					p.put("ATTRIB_VALUE", offlineAddress);
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
					p.put("DATA_HANDLER_TYPE", new Long(3));
					setAttributeList.add(p);

					ModifyUserListener listener = (ModifyUserListener) bean
							.getListener();
					logger.log(Level.INFO,"Starts Modifying -> Sid: "+sid+"setList: "+setAttributeList+"attrList: "+ attributeList);
					ADHandlerForMgmt.modifyUser(domainName, loginId,
							sid, dn, setAttributeList, new ArrayList(),
							attributeList, null);

					}
					// Reached only when no exception was thrown, whether or not an attribute was
					// sent.
					message
							.append(rb
									.getString("groupmanagement.messages.successfully_modified"));
				}
				catch (LocalizedException le)
				{
					// A LocalizedException gives its text through the resource bundle, and that
					// text replaces anything already in message.
					message = new StringBuffer(
							MessageFormat
									.format(
											rb
													.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),
											le.getMessage(rb)));
				}
				catch (Exception e)
				{
					message = new StringBuffer(
							MessageFormat
									.format(
											rb
													.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),
											e.getMessage()));
				}
				// Audits the attempt even on failure; setAttributeList is empty when no value was
				// supplied.
				TechAuditAPI
						.getInstance()
						.auditUserModification(
								loginId,
								rb.getString("admp.mgmt.user_mgmt.exch_offline_address.mgmtname.exch_offline_address"),
								getValue(result, 1010), domainName,
								setAttributeList, new ArrayList(),
								new ArrayList(),
								message.toString(),
								(Long) audit_info.get("object_id"),auditDataObj,rb);
			}
		}
		catch(Exception e)
		{
			// Exceptions from the audit call end up here. The message built so far is still logged
			// and returned.
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Returned Message is "+message.toString());

		return message.toString();
	}

}
