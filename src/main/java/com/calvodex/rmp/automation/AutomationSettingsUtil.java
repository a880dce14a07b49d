package com.calvodex.rmp.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPAuditHandler;

import org.json.JSONObject;

/**
 * The backup automation policies (RMPBackupAutomationPolicy): policies that add the objects
 * matching their filter to a backup job.
 */
public class AutomationSettingsUtil
{
	private static final String POLICY_TABLE = "RMPBackupAutomationPolicy";

	/** POLICY_NAME of the policy; null when there is no such policy. */
	public static String getPolicyName(long policyId)
	{
		try
		{
			// Only the first matching row is read. An unknown id gives an empty result, and so
			// null.
			DataObject dataObject = CommonUtil.getPersistence().get(POLICY_TABLE, new Criteria(Column.getColumn(POLICY_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty())
			{
				return (String) dataObject.getFirstRow(POLICY_TABLE).get("POLICY_NAME");
			}
		}
		catch (Exception e)
		{
			// Failures also end in null, so callers cannot tell them from a missing policy.
			LogWriter.general.severe("Exception in AutomationSettingsUtil.getPolicyName : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Adds a "Running" audit entry of the policy being triggered (AUTOMATION_POLICY_TRIGGERED) in
	 * the given audit category and returns its id, to be set to the end status with
	 * RMPAuditHandler.updateAuditDetails once the policy has run; -1 when it could not be written.
	 */
	public static Long addAutomationPolicyAuditInfo(long policyId, Long categoryId)
	{
		try
		{
			JSONObject auditObject = new JSONObject();
			auditObject.put("CATEGORY_ID", categoryId);
			// JSONObject.put with a null value removes the key, so a missing policy leaves
			// ACTIVITY_OBJECT out of the entry.
			auditObject.put("ACTIVITY_OBJECT", getPolicyName(policyId));
			auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.AUTOMATION_POLICY_TRIGGERED);
			auditObject.put("STATUS", "Running");
			return RMPAuditHandler.fillAuditDetails(auditObject, false);
		}
		catch (Exception e)
		{
			LogWriter.general.severe("Exception in AutomationSettingsUtil.addAutomationPolicyAuditInfo : " + LogWriter.getStackTrace(e));
		}
		// Callers must check for -1 before passing the id to updateAuditDetails.
		return -1L;
	}
}
