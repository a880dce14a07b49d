/*
 * Applies a bulk change to a user's allowed logon workstations in the directory. modifyUser checks
 * the caller's delegation for the user's DN and picks one of three modes from the bean's props:
 * clear the list, add stations or remove stations. It builds one userWorkstations attribute
 * descriptor, passes it to ADHandlerForMgmt.modifyUser, records the outcome through TechAuditAPI
 * and returns a status message. checkToBeModified adds or removes station names in the current
 * comma-separated list and reports missing removals through the error and errorOnly fields, which
 * modifyUser resets before each call and reads afterwards.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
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

public class ModifyLogonWorkstationsListener extends ModifyUserListener
{
	/**
	 * Set by checkToBeModified when some, but not all, of the stations requested for removal were
	 * absent from the user's current list.
	 */
	private boolean error=false;
	
	/**
	 * Set by checkToBeModified when the count of absent removal requests reaches the number of
	 * requested stations, meaning each one was missing; it is checked before error when the
	 * message is built.
	 */
	private boolean errorOnly=false;
	
	public ModifyLogonWorkstationsListener()
	{
		this.reportId=new Integer(1022);
	}

	@Override
	public String modifyUser(Hashtable result,
			ArrayList attributeList, ReportBean bean, String domainName,
			Long loginId, Hashtable audit_info, DataObject auditDataObj)
	{
		// The DN is read first because authorization is checked against the delegated OUs as well
		// as the domain.
		String dn = getValue(result, 1004);
		HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1041L, authObject);
		// Both the domain-level permission and the DN's placement inside the delegated OU scope,
		// with its exclusions, must pass; otherwise nothing is modified or audited.
		if(!ClientUtil.checkAuthorization(domainVsIds, domainName,
				new long[]
				{ 1041L }) || !HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))
		{
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
			
		}
		
		// These flags are instance state that outlives a call, so they are cleared before
		// checkToBeModified can set them for this user.
		error=false;
		errorOnly=false;
		StringBuffer message = new StringBuffer();
		try
		{
			if (ClientUtil.checkAuthorization(domainVsIds, domainName,
					1041L))
			{
				String sid = getValue(result, 1144); //mandatory

				ModifyUserListener listener = (ModifyUserListener) bean
						.getListener();
				BeanMap props = (BeanMap) bean.get("props");

				// These strings are compared with equals, so a missing allComputers property
				// throws; the outer catch prints the error and an empty message is returned.
				String allComputers = props.getProperty("allComputers");
				String selectedComputers = props.getProperty("selectedComputers");
				
				Properties p = new Properties();
				ArrayList setAttributeList = new ArrayList();
				// The user's current workstation list as a comma-separated string; the add and
				// remove modes edit this list.
				String workStations = getValue(result, 1028);
				
				// Writing an empty value selects all computers; DW_CONTROL_CODE 1 goes with the
				// empty value here and in the remove case when nothing remains.
				if (allComputers.equals("true"))						
				{
					p.put("ATTRIB_LDAP_NAME", "userWorkstations");
					p.put("DATA_HANDLER_TYPE", new Long(1));

					p.put("ATTRIB_VALUE", "");
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
					p.put("DW_CONTROL_CODE", new Long(1));
					
				}
				else if (allComputers.equals("false") && selectedComputers.equals("true"))						
				{
					// The added names are merged into the current list without duplicates, and the
					// whole result is written as the new value. Example: current PC1,PC2 plus
					// PC2,PC3 gives PC1,PC2,PC3.
					String addWorkStations = checkToBeModified(props.getProperty("addWorkStations"),workStations,"add");
					p.put("ATTRIB_LDAP_NAME", "userWorkstations");
					p.put("DATA_HANDLER_TYPE", new Long(1));

					p.put("ATTRIB_VALUE", addWorkStations);
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
					
				}
				else if (allComputers.equals("false") && selectedComputers.equals("false"))						
				{
					// This call must come before the flag checks below, because it is what sets
					// error and errorOnly.
					String removeWorkStations = checkToBeModified(props.getProperty("removeWorkStations"),workStations,"delete");
					
					// The error text is placed first; a success line is later put in front of it
					// only for a partial failure.
					if(errorOnly)
					{
						message.insert(0, rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error_specified_obj_does_not_exist"));
					}
					else if (error)
					{
						message.insert(0, rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error_one_more_workstation_does_not_exist" ));
					}
					
					// Removing every station leaves an empty value, which is written the same way
					// as the all-computers case; otherwise the remaining list is written with
					// handler type 3.
					if(removeWorkStations.equals(""))
					{
						p.put("DW_CONTROL_CODE", new Long(1));
						p.put("DATA_HANDLER_TYPE", new Long(1));
					}
					else
					{
						p.put("DATA_HANDLER_TYPE", new Long(3));
					}
				
					p.put("ATTRIB_LDAP_NAME", "userWorkstations");
					p.put("ATTRIB_VALUE", removeWorkStations);
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
				}
				
				// The descriptor is added even when no mode matched, in which case it has no
				// entries.
				setAttributeList.add(p);	
				
				logger.log(Level.INFO," MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+" ATTRIBUTELIST : "+setAttributeList);
				try
				{

					if(setAttributeList.size() != 0)
					{
						// After a successful write, an empty message becomes the success text, a
						// partial warning gets the success text in front, and an all-missing
						// message stays as the only text. Example: removing PC3,PC4 when only PC3
						// exists gives success followed by the missing-workstation note.
						ADHandlerForMgmt.modifyUser(domainName, loginId,
								sid, dn, setAttributeList,
								new ArrayList(), attributeList, null);
								// Update message with
								// success line only

						if (message.length() == 0)
							message.append(rb
									.getString("admp.mgmt.common.statmsg.successfully_modified"));
						
						else if (!errorOnly)
							message.insert(0, rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
						
					}
					else
					{
						message
						.insert(
								0,
								rb
								.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"));
					}
					
				}
				catch (LocalizedException le)
				{
					// A failure replaces any warning built so far with the formatted failure text,
					// so only the failure is audited and returned.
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

				// Fallback so the audit entry and the caller get a non-empty message once this
				// branch is reached.
				if (message.length() == 0)
					message
							.append(rb
									.getString("admp.mgmt.common.statmsg.successfully_modified"));
				
				// The audit records the attribute descriptors and the final message whether the
				// write succeeded or failed.
				TechAuditAPI
				.getInstance()
				.auditUserModification(
						loginId,
						rb.getString("admp.mgmt.user_mgmt.user_workstats.mgmtname.user_workstats"),
						getValue(result, 1010), domainName,
						setAttributeList, new ArrayList(),
						new ArrayList(),
						message.toString(),
						(Long) audit_info
								.get("object_id"), auditDataObj, rb);
			}
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return message.toString();
	}
	/**
	 * Tokenizes both lists on commas, drops the localized all-workstations label from the current
	 * list, then adds or deletes each requested name and joins the result with commas. Tokens are
	 * matched exactly without trimming, so " PC1" and "PC1" differ. Example: current PC1,PC2 with
	 * delete PC2,PC9 returns PC1 and sets error. A mode other than add or delete returns the
	 * current list without the label.
	 */
	public String checkToBeModified(String modifiedStations, String stations, String modify)
	{
		int errorSize=0;
		ArrayList list = new ArrayList();
		ArrayList modifyList = new ArrayList();
		StringTokenizer mst =  new StringTokenizer(modifiedStations,",");
		StringTokenizer st = new StringTokenizer(stations,",");
		while(mst.hasMoreTokens())
			modifyList.add(mst.nextToken());
		while(st.hasMoreTokens())
			list.add(st.nextToken());
		
		System.out.println("----------------------------------\n\n"+list+"\n\n---------------------------------------");
		// The label is display text shown in the report column rather than a station name, so it
		// must not be written back; only its first occurrence is removed.
		if(list.contains(rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations")))
			list.remove(rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations"));
		
		
		for(int j=0;j<modifyList.size();j++)
		{
			String ms = (String)modifyList.get(j);
			if(modify.equals("delete"))
			{
				if(list.contains(ms))
				{
					list.remove(ms);
				}
				else if(!list.contains(ms))
				{
					++errorSize;
					if(modifyList.size()==errorSize)
					{
						errorOnly=true;
					
					}
					else
					{
						error=true;
						
					}
				}
			}
			else if(modify.equals("add"))
			{
				if(!list.contains(ms))
				{
					list.add(ms);
				}
			}
		}
			
		
		// Joins without a trailing comma; an empty list gives the empty string that modifyUser
		// tests for.
		stations="";
		for(int i=0;i<list.size();i++)
		{
			stations += (String)list.get(i); 
			if(i!=list.size()-1)
			{
				stations+=",";
			}
		}
		
		return stations;
	}
}
