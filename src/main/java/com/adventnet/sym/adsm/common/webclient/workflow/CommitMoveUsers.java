/*
 * Commits an approved workflow request to move a user account into another container. The target
 * container is taken from the request's "Container" input, and the move is done with
 * ADHandlerForMgmt.moveObject. The outcome goes to updateResult with the GUID and to the user-move
 * audit with the source and destination containers. The same message is returned.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

public class CommitMoveUsers extends WorkFlowCommitListener {

	public CommitMoveUsers() {
		this.reportId = ReportsUtil.MOVE_USER_MGMT_REPORT_ID.intValue();
	}

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId,
			AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		// Becomes false only after moveObject returns normally. Empty input and all exceptions
		// leave it true for updateResult.
		Boolean errorOccured = true;
		String guid = "";
		String dn = (String) result.get(1004);
		this.domainName = (String) result.get(1143);
		String sid = getValue(result, Integer.valueOf(1144));
		String destinationDN = "";
		try {
			guid = (String) result.get(1145);
			ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails
					.get("MultipleInputs");
			if (!inputsDetails.isEmpty()) {
				// When several inputs match "Container", the last one is used. With none, an empty
				// destination DN is still passed to moveObject.
				for (AdmpInput admpInput : inputsDetails) {
					if (admpInput.getIsMultiple()) {
						ArrayList<FcOption> inputValue = admpInput.getMultipleInput();
						for (FcOption fcOption : inputValue) {
							if (fcOption.getLabel().equalsIgnoreCase("Container")) {
								destinationDN = fcOption.getValue();
							}
						}
					} else {
						if (admpInput.getName().equals("Container")) {
							destinationDN = admpInput.getValue();
						}
					}
				}
				// The guid from key 1145 is passed to updateResult as read, with no trimming of
				// braces.
				ADHandlerForMgmt.moveObject(this.domainName, loginId, dn, destinationDN);
				message.append(rb.getString("groupmanagement.messages.successfully_modified"));
				errorOccured =  false;
				out.log(Level.INFO,"Commit move users dn " + dn + " destination dn " + destinationDN);
			} else {
				message = new StringBuffer(rb.getString("admp.workflow.commitrequest.alert.No_inputs_mentioned"));
			}
		} catch (LocalizedException le) {
			le.printStackTrace();
			// Both catches replace the message with the user-modification error prefix, and only
			// LocalizedException is printed and localized.
			message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")
					+ le.getMessage(rb));
		} catch (Exception e) {
			message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")
					+ e.getMessage());
		}

		updateResult(guid, message.toString(), errorOccured);
		// The source container is derived from the user's DN for the audit. Both this and the
		// audit run even when the move failed.
		String sourceDN = StrUtil.getContainerDNFromDN(dn);
		TechAuditAPI.getInstance().auditMoveUser(loginId,
				rb.getString("admp.mgmt.common.mgmtname.move_user"),
				getValue(result, Integer.valueOf(1010)), this.domainName, sourceDN, destinationDN,
				message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);

		return message.toString();

	}

}
