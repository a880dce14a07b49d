/*
 * Commits an approved workflow request to move a contact to another container. It reads the
 * domain, DN and GUID from the result map and takes the target container from the request's
 * inputs. It then asks ADHandlerForMgmt to move the object. Whatever the outcome, the status
 * message goes to updateResult and to the technician audit, and it is returned to the caller.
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

public class CommitMoveContacts extends WorkFlowCommitListener {

	public CommitMoveContacts() {
		this.reportId = ReportsUtil.MOVE_CONTACT_MGMT_REPORT_ID.intValue();
	}

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId,
			AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		// Stays true unless moveObject returns normally, so an empty input list or any exception
		// is reported to updateResult as a failure.
		Boolean errorOccured = true;
		String guid = "";
		this.domainName = (String) result.get(10048);
		String dn = (String) result.get(10004);
		String destinationDN = "";
		try {
			guid = (String) result.get(10050);
			// If the request has no "MultipleInputs" entry, the null list throws on isEmpty and
			// ends in the generic catch as an error message.
			ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails
					.get("MultipleInputs");
			if (!inputsDetails.isEmpty()) {
				// The last "Container" match wins. Multi-valued inputs match on the option label
				// ignoring case, while single inputs match on the name exactly. If nothing
				// matches, destinationDN stays empty and is still passed to moveObject.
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
				ADHandlerForMgmt.moveObject(this.domainName, loginId, dn, destinationDN);
				// Keeps the text between the first '{' and the first '}', e.g. "{9f3a-11}" becomes
				// "9f3a-11". This trimmed form is what updateResult receives when the move
				// succeeds.
				guid = guid.substring(guid.indexOf("{")+1, guid.indexOf("}"));
				if(message.length()==0) {
					message.append(""+rb.getString("admp.workflow.commitrequest.statmsg.success_modified"));
				} else {
					message.insert(0, rb.getString("admp.workflow.commitrequest.statmsg.modified_but_error"));
				}
				errorOccured =  false;
				out.log(Level.INFO,"Commit Move Contacts guid " + guid + " dn " + dn +
						" destinationDN " + destinationDN);
			} else {
				message = new StringBuffer(rb.getString("admp.workflow.commitrequest.alert.No_inputs_mentioned"));
			}

		} catch (LocalizedException le) {
			le.printStackTrace();
			// LocalizedException messages are rendered through the resource bundle, whereas other
			// exceptions contribute their raw message.
			message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")
					+ le.getMessage(rb));
		} catch (Exception e) {
			message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")
					+ e.getMessage());
		}

		// Runs after success, failure and empty input alike. The guid is still empty if the
		// failure happened before it was read.
		updateResult(guid, message.toString(), errorOccured);
		TechAuditAPI.getInstance().auditMoveContact(loginId,
				rb.getString("admp.mgmt.cont_mgmt.move_conts.mgmtname.move_conts"),
				getValue(result, Integer.valueOf(10008)), this.domainName,
				StrUtil.getContainerDNFromDN(dn), destinationDN, message.toString(),
				(Long) audit_info.get("object_id"), auditDataObj, rb);

		return message.toString();

	}

}
