/*
 * Applies the general-attribute edits from a bulk layout form to one computer. modifyUser walks
 * the actions array. For each key present in layoutProps it checks that the technician holds that
 * attribute's delegated action and that the computer's DN is inside the action's OU scope.
 * Authorized attributes become Properties entries in setAttributeList, and denied ones are named
 * in authErrorMsg. The list is written in a single ADHandlerForMgmt.modifyUser call, the denied
 * names are appended to the status message, and the outcome is audited.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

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

public class ModifyComputersGeneral extends ModifyComputerListener {

	public ModifyComputersGeneral() {
		this.reportId = new Integer(2002);
		// actions sets both which layoutProps keys are read and the order in which they are
		// handled; any entry other than managedBy, description and department goes to the last
		// branch, which uses action 1704 and is reported as location when denied.
		this.actions=new String[] {"managedBy","description","location","department"};
		this.isLayoutBulkMgmt = true;
	}
	/**
	 * Modifies the general attributes of a computer; attributes the technician
	 * is not delegated for are skipped and reported in the returned message.
	 */
	@Override
	public String modifyUser(final Hashtable result,final java.util.ArrayList attributeList,
			final ReportBean bean, final Properties layoutProps, final String domainName, final Long loginId, final Hashtable audit_info, final DataObject auditDataObj) {
	
		// Without this action the method returns before reading the form, so nothing is modified
		// or audited.
		if( !ClientUtil.checkAuthorization(this.domainVsIds,domainName,new long[] {1035L}) ){
			return this.rb.getString("client.computermanagement.ModifyComputersGeneral.access_is_denied");
		}

		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		try {
			final ModifyComputerListener listener = (ModifyComputerListener) bean.getListener();
			final String sid = this.getValue( result, 3018);
			final String dn = this.getValue( result, 3020);
			Hashtable logProps = new Hashtable();
			logProps.put(this.rb.getString("client.computermanagement.domainName"), domainName);
			logProps.put(this.rb.getString("client.computermanagement.computerName"), this.getValue(result, 3001));
			ArrayList setAttributeList = new ArrayList();
			
			for(int j = 0; j < this.actions.length; j++){
				// Keys absent from layoutProps are skipped; a key present with an empty string is
				// still processed and gets control code 1.
				if((String) layoutProps.get(this.actions[j])!=null){
				String attribValue = (String) layoutProps.get(this.actions[j]);
				Properties p = new Properties();
				if(attribValue.equals(""))
				{
					p.put("DW_CONTROL_CODE", new Long(1));                   	
				}
				// managedBy and department use handler type 1 and description and location use
				// type 3; an accepted manager value is also written into result under "manager".
				if(this.actions[j].equals("managedBy")){
											
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1705L,authObject);
					if( ClientUtil.checkAuthorization(this.domainVsIds,domainName,1705L)
							&& HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction) ) {
						
						p.put("ATTRIB_VALUE_COUNT", new Long(1));
						p.put("ATTRIB_LDAP_NAME", "managedBy");
						p.put("ATTRIB_VALUE", attribValue);
						p.put("DATA_HANDLER_TYPE", new Long(1));
						setAttributeList.add(p);
						result.put("manager", attribValue);
					} else {
						// Denied names are joined with ", ", so two denials give "X, Y" inside the
						// final not-authorized message.
						if(!authErrorMsg.toString().isEmpty()) {
							authErrorMsg.append(", ");
						}
						authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.managed_by"));
					}
				}else if(this.actions[j].equals("description")){
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1706L,authObject);					
					if( ClientUtil.checkAuthorization(this.domainVsIds,domainName,1706L)
							&& HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction) ) {																
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
					p.put("ATTRIB_LDAP_NAME", "description");
					p.put("ATTRIB_VALUE", attribValue);
					p.put("DATA_HANDLER_TYPE", new Long(3));
					setAttributeList.add(p);
					} else {
						if(!authErrorMsg.toString().isEmpty()) {
							authErrorMsg.append(", ");
						}
						authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.description"));
					}
				}else if(this.actions[j].equals("department")){
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1709L,authObject);															
					if( ClientUtil.checkAuthorization(this.domainVsIds,domainName,1709L)
							&& HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction) ) {													
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
					p.put("ATTRIB_LDAP_NAME", "department");
					p.put("ATTRIB_VALUE", attribValue);
					p.put("DATA_HANDLER_TYPE", new Long(1));
					setAttributeList.add(p);
					} else {
						if(!authErrorMsg.toString().isEmpty()) {
							authErrorMsg.append(", ");
						}
						authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.department"));
					}
				}else{
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1704L,authObject);
					if( ClientUtil.checkAuthorization(this.domainVsIds,domainName,1704L)
							&& HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction) ) {
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
					p.put("ATTRIB_LDAP_NAME", this.actions[j]);
					p.put("ATTRIB_VALUE", attribValue);
					p.put("DATA_HANDLER_TYPE", new Long(3));
					setAttributeList.add(p);
					} else {
						if(!authErrorMsg.toString().isEmpty()) {
							authErrorMsg.append(", ");
						}
						authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.location"));
					}
				}
			}
			}
			logProps.put(this.rb.getString("client.computermanagement.ModifyComputersGeneral.attributeList"), setAttributeList);
			logger.log(Level.INFO,
					"MODIFY Computer, DOMAIN :  " + domainName + " SID : " + sid + " ATTRIBUTELIST : "
							+ setAttributeList);

			try {
				// If no attribute was present or every one was denied, AD is not called and the
				// message starts with the unable-to-modify text.
				if(setAttributeList.size() != 0)
				{
					// All authorized attributes are written in one call, and no listener is
					// passed.
					ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList,
							new ArrayList(), attributeList, null);
					if(message.length() == 0){
						message.append(this.rb.getString("client.computermanagement.ModifyComputersGeneral.successfully_modified"));
					}
					else{
						message.insert(0, this.rb.getString("client.computermanagement.ModifyComputersGeneral.successfully_modified_error"));
					}
				}
				else
				{
					message.insert(0, this.rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer_error"));
				}
			} catch (LocalizedException le) {
				// A failure replaces the message with the error text; the list of denied
				// attributes is still appended after this.
				message = new StringBuffer(this.rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer")+" "+le.getMessage(this.rb));
			} catch (Exception e) {
				message = new StringBuffer(this.rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer")+" "+e.getMessage());
			}
			if(!authErrorMsg.toString().isEmpty()) {
				message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
			}
			// The audit runs whether the call succeeded, failed or was skipped, and records the
			// entries that were attempted.
			TechAuditAPI.getInstance().auditComputerModification(loginId, this.rb.getString("admp.mgmt.common.mgmtcategory.modify_gen_attribs"), this.getValue(result, 3001), domainName, setAttributeList, 
					                              new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return message.toString();

	}
	
	/**
	 * Ignores the bean and uses the overload that takes only the request.
	 */
	@Override
	public void setEmptyFieldsMessage(final HttpServletRequest request, final ReportBean bean) {
		setEmptyFieldsMessage(request);
	}

}
