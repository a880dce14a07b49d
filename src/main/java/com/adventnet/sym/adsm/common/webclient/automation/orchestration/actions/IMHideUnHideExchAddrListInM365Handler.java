/*
 * Hides or unhides a Microsoft 365 mailbox from address lists, as chosen by the
 * O365_hide_unhide_from_address_list setting. Each branch sets its own reportID and action name
 * before calling DeleteUtil, and either success key sets status 2. An audit row is always built
 * after the try; it names the action and marks it enabled or disabled according to
 * executionStatus.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMHideUnHideExchAddrListInM365Handler extends IMM365BlockAction {
	@Override
	public void execute(HashMap inputMap, Properties actionStatus) {
		// It starts as an empty string so the audit step after the catches can still compare it
		// when initialize or the settings lookup throws.
		String targetAction="";
		try {
			initialize(inputMap, actionStatus);
			targetAction = (String)actionProps.get("O365_hide_unhide_from_address_list");
			// Boolean.valueOf only boxes the comparison result, so the if tests the same boolean.
			if(Boolean.valueOf(targetAction.equalsIgnoreCase("O365_hide_from_address_list"))){
				// reportID is set only inside these branches, so an unrecognized setting leaves it
				// unchanged.
				reportID = ReportsUtil.M365EXCH_HIDE_FROM_ADDR_LIST;
				blockAuditProps.put("admp.popup.common.header.action_Name", "admp.reports.report_actions.create_request.options.hide_from_address_lists");
				executionStatusMsg = DeleteUtil.o365HideFromAddressList(o365UserObjectId,objectGUID, tenantId, true);
			}
			if(Boolean.valueOf(targetAction.equalsIgnoreCase("O365_unhide_from_address_list"))){
				reportID = ReportsUtil.M365EXCH_UNHIDE_FROM_ADDR_LIST;
				blockAuditProps.put("admp.popup.common.header.action_Name","admp.reports.report_actions.create_request.options.unhide_from_address_lists");
				executionStatusMsg = DeleteUtil.o365UnhideFromAddressList(o365UserObjectId,objectGUID, tenantId, true);
			}
			if (executionStatusMsg.equalsIgnoreCase("admp.admin.custom_settgs.dis_policy.hide_from_mailbox_address_success")
					||(executionStatusMsg.equalsIgnoreCase("admp.admin.custom_settgs.dis_policy.unhide_from_mailbox_address_success"))) {
				executionStatus = 2;
			}
			sIMFLogger.log(Level.INFO, "targetAction: {0}", targetAction);
			sIMFLogger.log(Level.INFO, "UnHide/Hide from Exchange address lists - Status Message: {0}", executionStatusMsg);
		}
		catch (LocalizedException ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			executionStatusMsg = ex.getMessage();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}

		//auditing action attribute status
		Properties auditProp = new Properties();
		// Only an unhide value picks the unhide label; hide, empty and unknown values all get the
		// hide label.
		auditProp.put("ATTRIB_LDAP_NAME", "O365_unhide_from_address_list".equalsIgnoreCase(targetAction) ? rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.unhide_frm_addr_list") : rb.getString("admp.common.attrib_disp_name.hide_from_addr_lists"));
		// Example: a successful unhide records the unhide label with enabled, while a failed hide
		// records the hide label with disabled.
		auditProp.put("ATTRIB_VALUE", rb.getString(executionStatus == 2 ? "admp.mgmt.common.text.enabled" : "admp.mgmt.common.text.disabled"));
		auditAttributesList.add(auditProp);

		windUp(actionStatus);
	}
}
