/*
 * Runs an orchestration template against the single directory object of a committed workflow
 * request. The commit step checks demo mode and orchestration licensing, and pulls the template id
 * out of the request's multiple-value inputs. It then checks the template's status and hands the
 * object's GUID, DN, domain and audit id to OrchestrationUtil.executeTemplate. The resulting
 * execution id is kept in a public field and returned as a string, while each failure path returns
 * a resource-bundle message key instead.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

public class CommitOrchestrationManagement extends WorkFlowCommitListener {

	/**
	 * Set by each executeTemplate call in commit, and the value commit returns is the last one
	 * stored here.
	 */
	public Long executionId;

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
		if (!CommonUtil.isDemo() && OrchestrationUtil.isOrchestrationLicensed()) {
			Long auditObjId = (Long) audit_info.get("object_id");
			String objectGUID = (String) result.get("OBJECT_GUID");
			String DN = String.valueOf(result.get(Integer.valueOf(1004)));

			ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");

			// A later multiple input overwrites the templateId set by an earlier one, so the last
			// multiple input in the list wins.
			HashMap<String, String> inputDetails = new HashMap<>();
			if (!inputsDetails.isEmpty()) {
				for (AdmpInput admpInput : inputsDetails) {
					if (admpInput.getIsMultiple()) {
						ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
						// only the first option of each multiple input carries the template id
						for (FcOption fcOption : inputsList) {
							inputDetails.put("templateId", fcOption.getValue());
							break;
						}
					}
				}
			}

			String templateIds = String.valueOf(inputDetails.get("templateId"));
			// Non-digits are stripped before parsing, so a value like "tpl-42" becomes 42. When no
			// multiple input was found the string is "null", which strips to empty, and
			// Long.parseLong throws NumberFormatException.
			Long templateId = Long.parseLong(templateIds.replaceAll("[^0-9]", ""));

			if (!OrchestrationUtil.getTemplateStatus(templateId, 1)) {
				return "admp.auto.mgmt_profile.orchestration_template_disabled_deleted";
			}

			Integer reportID = (Integer) requestActionDetails.get("REPORT_ID");
			String domainName = String.valueOf(result.get(Integer.valueOf(1143)));

			String actionId = "12011";
			List actionIdList = new ArrayList();
			actionIdList.add(actionId);

			LinkedHashMap targetObjectsGUIDOUName = new LinkedHashMap();
			targetObjectsGUIDOUName.put(objectGUID, String.valueOf(result.get(Integer.valueOf(1004))));
			ArrayList auditObjectIdList = new ArrayList();
			auditObjectIdList.add(auditObjId);

			Integer objectType = 1;

			Hashtable nameVsDetails = new Hashtable();
			Hashtable nameVsDetails1 = new Hashtable();
			nameVsDetails1.put("object_guid", objectGUID);
			nameVsDetails.put(String.valueOf(result.get(Integer.valueOf(1009))), nameVsDetails1);

			// Both lists hold exactly one entry, so the loop runs once, pairing the audit object
			// id and GUID found at the same index.
			List<String> guidList = new ArrayList(targetObjectsGUIDOUName.keySet());
			for (int index = 0; index < auditObjectIdList.size() && targetObjectsGUIDOUName.size() > 0; index++) {
				auditObjId = (Long) auditObjectIdList.get(index);
				objectGUID = guidList.get(index);
				executionId = OrchestrationUtil.executeTemplate(nameVsDetails, actionId, templateId, objectGUID, loginId, objectType, domainName, DN, rb, auditDataObj, auditObjId);
			}
			return String.valueOf(executionId);
		}
		return "admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error";
	}
}
