/*
 * Enables or disables a computer account by editing the userAccountControl bits through
 * ADHandlerForMgmt.modifyUser. Action 32 clears the value-2 bit with an AND mask, and action 31
 * sets it with an OR value; one descriptor carries both. After updateResult, that same descriptor
 * is rewritten as ComputerAccountStatus holding the localized status text, and the audit receives
 * it in that form.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class CommitEnableDisableComputers extends WorkFlowCommitListener{

	public CommitEnableDisableComputers() {
		reportId = ReportsUtil.ENABLE_DISABLE_COMPUTER_MGMT_REPORT_ID.intValue();
	}

	/**
	 * Executes the corresponding commit operation
	 * @param result object details
	 * @param requestActionDetails 
	 * @param loginId login id of the operation
	 * @param rb
	 * @param audit_info
	 * @param auditDataObj
	 */
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId,
			AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		// accountStatus stays empty for any action other than 31 or 32, which later skips the
		// status rewrite.
		String guid="",accountStatus = "";
		Boolean errorOccured = true;
		try{			
			String sid = (String) result.get(3018);
			String dn = (String) result.get(3020);
			domainName = (String) result.get(3016);
			guid = (String) result.get(3017);
			ArrayList modifyAttributeList = new ArrayList();
			// userAccountControl holds bits to OR in, and andUserAccountControl is a mask to AND
			// with. Their starting values, 0 and 0x0fffffff, together mean no change.
			int userAccountControl = 0;
			int andUserAccountControl = 0x0fffffff;
			final Long actionToPerform= (Long)requestActionDetails.get("REQUEST_ACTION");
			if(actionToPerform.equals(32L)){
				// 0x0fffffff & 0xffffffd gives 0x0ffffffd, which clears only the disable bit.
				andUserAccountControl &= 0xffffffd;
				accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
			}else if(actionToPerform.equals(31L)){
				// ORs in the value 2 and leaves the mask at its no-change value.
				userAccountControl |= 2;
				accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
			}
			// The descriptor is added only when one of the two differs from its no-change value,
			// so for other actions the list stays empty.
			if(userAccountControl != 0 || andUserAccountControl != 0x0fffffff) {
				Properties uacProps = new Properties();
				uacProps.put("DATA_HANDLER_TYPE", new Long(7));
				uacProps.put("ATTRIB_VALUE_COUNT", new Long(1));
				uacProps.put("ATTRIB_LDAP_NAME", "userAccountControl");
				uacProps.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
				uacProps.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
				modifyAttributeList.add(uacProps);
			}
			try{
				// modifyUser is called even when the list is empty; for an unknown action this
				// still gives the success message.
				ADHandlerForMgmt.modifyUser(domainName, loginId, sid,dn, new ArrayList(), modifyAttributeList,attributeList, null);
				message.append(rb.getString("groupmanagement.messages.successfully_modified"));
				errorOccured = false;
				out.log(Level.INFO," User guid "+guid+" modified attributeList " +modifyAttributeList);
			}catch(LocalizedException le){
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + le.getMessage(rb));
			}catch(Exception e){
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + e.getMessage());
			}
			// The result is recorded before the descriptor is rewritten for the audit, so the
			// rewrite does not change what updateResult receives.
			updateResult(guid,message.toString(),errorOccured);
			// A non-empty status means action 31 or 32, so exactly one descriptor sits at index 0.
			// Its LDAP name and value are replaced in place, while ATTRIB_AND_VALUE is kept.
			if(!accountStatus.equals("")){
				Properties statusProps = (Properties)modifyAttributeList.get(0);
				statusProps.put("ATTRIB_LDAP_NAME", "ComputerAccountStatus");
				statusProps.put("ATTRIB_VALUE", accountStatus);
			}
			TechAuditAPI.getInstance().auditComputerModification(loginId,rb.getString("admp.mgmt.comp_mgmt.enab_dis_comps.mgmtname.enab_dis_comps"),getValue(result,Integer.valueOf(3001))
					,domainName, new ArrayList(),modifyAttributeList,new ArrayList(), message.toString(),(Long) audit_info.get("object_id"), auditDataObj, rb);	
		}catch(Exception e){
			e.printStackTrace();
		}

		return message.toString();
	}
}
