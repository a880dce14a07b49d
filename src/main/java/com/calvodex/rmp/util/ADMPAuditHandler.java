package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.gsuite.util.GResponse;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Audit entries of the Google Workspace and Azure AD actions when the product runs integrated with
 * the AD management product: they go to that product's audit through its audit handler.
 */
public class ADMPAuditHandler {

	/** Name of the technician logged in through the integrated product. */
	public static String getLoginName(HttpServletRequest request) {
		// The name set by the integrated product in the session wins, and the request principal is
		// the fallback; with neither, null is returned. getSession() creates a session when the
		// request has none.
		Object loginName = request.getSession().getAttribute("username");
		if (loginName == null && request.getUserPrincipal() != null) {
			return request.getUserPrincipal().getName();
		}
		return loginName == null ? null : loginName.toString();
	}

	/** Google Workspace account of a backup schedule; 0 when unknown. */
	public static long getAccountIdBackup(long backupId) {
		return getAccountId("RMPGSuiteBackupSchedule", "BACKUP_ID", backupId);
	}

	/** Google Workspace account of a restore; 0 when unknown. */
	public static long getAccountIdRestore(long restoreIdentifier) {
		return getAccountId("RMPGSuiteRestoreOperation", "RESTORE_IDENTIFIER", restoreIdentifier);
	}

	/**
	 * A failed lookup is logged and returns 0, the same as no row or a null ACCOUNT_ID, so callers
	 * cannot tell these apart. Only the first matching row is read.
	 */
	private static long getAccountId(String tableName, String keyColumn, long key) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, keyColumn), key, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			if (!dataObject.isEmpty()) {
				Object accountId = dataObject.getFirstRow(tableName).get("ACCOUNT_ID");
				return accountId == null ? 0L : ((Number) accountId).longValue();
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in ADMPAuditHandler.getAccountId : " + LogWriter.getStackTrace(e));
		}
		return 0L;
	}

	public static void updateADMPGoogleAudit(Long categoryId, String technicianName, String accountName, int actionId, GResponse result) {
		updateADMPGoogleAudit(categoryId, technicianName, accountName, actionId, result, null);
	}

	/** Audit entry of a Google Workspace action on the account; objectName, if any, is the schedule or job acted on. */
	public static void updateADMPGoogleAudit(Long categoryId, String technicianName, String accountName, int actionId, GResponse result, String objectName) {
		// result must not be null; only its success flag reaches the audit.
		updateADMPAudit(categoryId, technicianName, accountName, actionId, result.isSuccessful(), objectName);
	}

	/** Audit entry of an Azure AD action on the tenant; status 1 is success. */
	public static void updateADMPAzureAudit(Long categoryId, String technicianName, String tenantName, int actionId, int status) {
		// Any status other than 1 is audited as Failed.
		updateADMPAudit(categoryId, technicianName, tenantName, actionId, status == 1, null);
	}

	private static void updateADMPAudit(Long categoryId, String technicianName, String activityObject, int actionId, boolean successful, String objectName) {
		try {
			// Without the integrated product's handler the entry is dropped with an info log, not
			// an error.
			if (RMPAuditHandler.extHDTAuditHandlerMethod == null) {
				LogWriter.general.info("No audit handler of the integrated product for action " + actionId);
				return;
			}
			JSONObject auditObject = new JSONObject();
			auditObject.put("ACTIVITY_TYPE_ID", actionId);
			auditObject.put("CATEGORY_ID", categoryId);
			auditObject.put("TECHNICIAN_NAME", technicianName);
			auditObject.put("ACTIVITY_OBJECT", activityObject);
			auditObject.put("STATUS", successful ? "Success" : "Failed");
			// OBJECT_NAME is left out of the entry, not put as null.
			if (objectName != null) {
				auditObject.put("OBJECT_NAME", objectName);
			}
			// The handler is a static method, so the invoke target is null. Anything it throws is
			// logged below and never reaches the caller.
			RMPAuditHandler.extHDTAuditHandlerMethod.invoke(null, RMPAuditHandler.getAuditObjectForADMP(auditObject));
		} catch (Exception e) {
			LogWriter.general.severe("Exception in ADMPAuditHandler.updateADMPAudit : " + LogWriter.getStackTrace(e));
		}
	}
}
