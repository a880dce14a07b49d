/*
 * Enables or disables Litigation Hold on a Microsoft 365 mailbox, as chosen by the
 * disable_enable_litigation_hold setting in actionProps. initialize sets up the shared tenant and
 * user ids. DeleteUtil makes the change and returns a message key, and that key decides whether
 * status 2 and the audit rows are recorded. The hold duration is stored in blockAuditProps so that
 * the audit row built later can read it back.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMEnableDisableLitigationHoldHandler extends IMM365BlockAction {
	@Override
	public void execute(HashMap inputMap, Properties actionStatus) {
		try {
			reportID = ReportsUtil.O365_LITIGATION_HOLD;
			initialize(inputMap, actionStatus);
			// If the setting is null, the equalsIgnoreCase call below throws, and the action ends
			// with the generic exception message.
			String targetAction = (String)actionProps.get("disable_enable_litigation_hold");

			// These are two separate ifs, but the two values differ, so at most one of them runs.
			// Any other value leaves executionStatusMsg as initialize left it.
			if (targetAction.equalsIgnoreCase("disable_litigation_hold")) {
				blockAuditProps.put("admp.popup.common.header.action_Name", "admp.deleg.hdt_deleg.cre_role.action_name.lit_hold_mgmt_disable");
				executionStatusMsg = DeleteUtil.disableLitigationHold(o365UserObjectId, objectGUID, tenantId, true);
			}
			if (targetAction.equalsIgnoreCase("enable_litigation_hold")) {
				// The duration is passed to DeleteUtil exactly as the raw settings string.
				String holdDuration = (String)actionProps.get("enable_litigation_hold_duration");
				blockAuditProps.put("admp.popup.common.header.action_Name", "admp.deleg.hdt_deleg.cre_role.action_name.lit_hold_mgmt_enable");
				blockAuditProps.put("admp.report.o365.lit_hold_duration",holdDuration);
				executionStatusMsg = DeleteUtil.enableLitigationHold(o365UserObjectId, objectGUID, holdDuration, tenantId, true);

			}
			// Only the two success keys add audit rows; any other returned key leaves the status
			// unchanged and is reported as it is.
			if (executionStatusMsg.equalsIgnoreCase("admp.admin.custom_settgs.dis_policy.enable_litigation_hold_success")) {
				executionStatus = 2;
				//auditing status message
				Properties litHoldEnabledProp = new Properties();
				litHoldEnabledProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lit_hold"));
				litHoldEnabledProp.put("ATTRIB_VALUE", rb.getString("admp.mgmt.common.text.enabled"));
				auditAttributesList.add(litHoldEnabledProp);

				Properties holdDurProp = new Properties();
				holdDurProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.reports.o365.Lit_hold_duration"));
				// This reads back the duration stored on the enable path, because this branch
				// follows only a successful enable.
				holdDurProp.put("ATTRIB_VALUE", blockAuditProps.get("admp.report.o365.lit_hold_duration"));
				auditAttributesList.add(holdDurProp);
			}
			else if (executionStatusMsg.equalsIgnoreCase("admp.admin.custom_settgs.dis_policy.disable_litigation_hold_success")) {
				executionStatus = 2;
				//auditing status message
				Properties litHoldDisabledProp = new Properties();
				litHoldDisabledProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lit_hold"));
				litHoldDisabledProp.put("ATTRIB_VALUE", rb.getString("admp.mgmt.common.text.disabled"));
				auditAttributesList.add(litHoldDisabledProp);
			}
			sIMFLogger.log(Level.INFO, "targetAction: {0}", targetAction);
			sIMFLogger.log(Level.INFO, "Enable/Disable litigation hold - Status Message: {0}", executionStatusMsg);
		}
		catch (LocalizedException ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			executionStatusMsg= ex.getMessage();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		windUp(actionStatus);
	}
}
