/*
 * Applies organization and address attribute edits from the layout to one user, filtering each
 * edit by the caller's delegated rights. The constructor fills three index-aligned arrays: action
 * ids, LDAP attribute names and the resource keys of their display names. modifyUser walks the
 * attribute names and keeps each value in layoutProps that the caller may change for this object.
 * It sends the kept entries to ADHandlerForMgmt.modifyUser, lists any skipped attributes in the
 * returned text and audits the outcome.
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class ModifyAddressAttributeListener extends ModifyUserListener
{
	public ModifyAddressAttributeListener()
	{
		super();
		reportId = new Integer(1003);
		// Index j of actionIds, actions and actionNames describes one attribute, so the three
		// arrays must keep the same length and order.
		actionIds = new long[]{1210L,1211L,1212L,1213L,1214L,1215L,1216L,1217L,1218L,1219L};
		actions = new String[]{"title","department","company","manager","streetAddress","postOfficeBox","l","st","postalCode","co"};
		actionNames = new String[] {"admp.deleg.hdt_deleg.cre_role.action_name.title",
												"admp.deleg.hdt_deleg.cre_role.action_name.department",
												"admp.deleg.hdt_deleg.cre_role.action_name.company",
												"admp.deleg.hdt_deleg.cre_role.action_name.manager",
												"admp.deleg.hdt_deleg.cre_role.action_name.street",
												"admp.deleg.hdt_deleg.cre_role.action_name.po_box",
												"admp.deleg.hdt_deleg.cre_role.action_name.city",
												"admp.deleg.hdt_deleg.cre_role.action_name.state_province",
												"admp.deleg.hdt_deleg.cre_role.action_name.zip_postal_code",
												"admp.deleg.hdt_deleg.cre_role.action_name.country_region"};
		isLayoutBulkMgmt = true;
	}
	public String modifyUser(Hashtable result, ArrayList attributeList,ReportBean bean ,Properties layoutProps, String domainName, Long loginId,Hashtable audit_info,DataObject auditDataObj)
	{
		// The general right is needed before any per-attribute check. A denied caller gets no
		// audit record.
		if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1016}))
		{
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
		}
		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		try{
			ModifyUserListener listener = (ModifyUserListener)bean.getListener();
			String sid = getValue(result,1144);
			String dn = getValue(result,1004);
			ArrayList setAttributeList = new ArrayList();
			for(int j=0;j<actions.length;j++)
			{
				// Attributes missing from layoutProps are left alone. An empty string is still
				// sent, flagged with DW_CONTROL_CODE 1.
				if(layoutProps.get(actions[j])!= null)
				{
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,getId(actions[j]),authObject);
					// Both checks must pass: the caller holds the action right in the domain, and
					// dn lies inside the OUs delegated for that action and is not excluded.
					if(ClientUtil.checkAuthorization(domainVsIds, domainName, getId(actions[j]))&& HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))
					{		
						Properties p = new Properties();
						p.put("ATTRIB_VALUE_COUNT",new Long(1));
						p.put("ATTRIB_LDAP_NAME",actions[j]);
						String attribValue = (String)layoutProps.get(actions[j]);
						if(attribValue.equals("")){
							p.put("DW_CONTROL_CODE",new Long(1));
						}
						// manager gets handler type 1 and every other attribute gets type 3. The
						// new manager value is also copied into result.
						if(actions[j].equals("manager"))
						{
							p.put("DATA_HANDLER_TYPE",new Long(1));
							result.put("manager", attribValue);
						}
						else
						{
							p.put("DATA_HANDLER_TYPE",new Long(3));
						}
						p.put("ATTRIB_VALUE",attribValue);
						// countryCode and c are written only with an authorized co value. They are
						// added to the list before the co entry.
						if(actions[j].equals("co"))
						{
							if(layoutProps.get("countryCode")!= null)
							{
								String value =(String) layoutProps.get("countryCode");
								Properties coprop = new Properties();
								coprop.put("ATTRIB_VALUE_COUNT",new Long(1));
								coprop.put("ATTRIB_LDAP_NAME","countryCode");
								coprop.put("ATTRIB_VALUE",value);
								if(value.equals("")){
									coprop.put("DW_CONTROL_CODE",new Long(1));
								}
								coprop.put("DATA_HANDLER_TYPE",new Long(3));
								setAttributeList.add(coprop);
							}

							if(layoutProps.get("c")!= null)
							{
								String value =(String) layoutProps.get("c");
								Properties cprop = new Properties();
								cprop.put("ATTRIB_VALUE_COUNT",new Long(1));
								cprop.put("ATTRIB_LDAP_NAME","c");
								cprop.put("ATTRIB_VALUE",value);
								if(value.equals("")){
									cprop.put("DW_CONTROL_CODE",new Long(1));
								}
								cprop.put("DATA_HANDLER_TYPE",new Long(3));
								setAttributeList.add(cprop);
							}
						}
						setAttributeList.add(p);
					}
					else{
						// Denied names are joined with ", ", so denied title and manager give
						// their two localized names with a comma between them.
						if(!authErrorMsg.toString().isEmpty()){
							authErrorMsg.append(", ");
						}
						authErrorMsg.append(rb.getString(getActionName(actions[j])));
					}
				}
			}
			logger.log(Level.INFO,"MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+" ATTRIBUTELIST : "+setAttributeList);
			try
			{
				// If nothing is both present and authorized, no directory call is made and the
				// unable-to-modify text is returned.
				if(setAttributeList.size()!= 0)
				{
					ADHandlerForMgmt.modifyUser(domainName, loginId, sid,dn,setAttributeList,new ArrayList(),attributeList, null);
					if(message.length()==0) {
						message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
					} else {
						message.insert(0,rb.getString("admp.mgmt.common.statmsg.successfully_modified_error"));
					}
				}
				else{
					message.insert(0,rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error_occured"));
				}
			}
			catch(LocalizedException le)
			{
				message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),le.getMessage(rb)));
			}
			catch (Exception e) {
				message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),e.getMessage()));
			}
			if(!authErrorMsg.toString().isEmpty()){
				// The denied-attribute list is added after the success, failure or
				// nothing-to-modify text alike.
				message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"),authErrorMsg.toString()));
			}
			// The audit records the entries that were sent, even when the call failed.
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.addrs_attribs.mgmtname.addrs-org_attribs"),getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj, rb);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return message.toString();
	}

	/**
	 * Ignores bean and calls the inherited one-argument version.
	 */
	public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean) {
		setEmptyFieldsMessage(request);
	}
}
