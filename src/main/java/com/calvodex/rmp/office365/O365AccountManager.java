package com.calvodex.rmp.office365;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The Microsoft 365 tenants of the Exchange Online backup and their audit entries.
 */
public class O365AccountManager
{
	private static final O365AccountManager COLLECTION_MANAGER = new O365AccountManager();

	private final Map<Long, O365Account> accountIdVsO365Account = new ConcurrentHashMap<>();

	public static O365AccountManager getCollectionManager()
	{
		return COLLECTION_MANAGER;
	}

	/** The one O365Account object of the tenant for the life of the server. */
	public O365Account getO365tAccountObject(Long accountId)
	{
		// computeIfAbsent creates at most one object per id even under concurrent calls; a null id
		// throws, as ConcurrentHashMap takes no null keys.
		return accountIdVsO365Account.computeIfAbsent(accountId, O365Account::new);
	}

	public static long fillAuditDetails(long categoryId, String activityObject, int activityTypeId, String status)
	{
		return fillAuditDetails(categoryId, activityObject, activityTypeId, status, null);
	}

	/**
	 * Adds an audit entry for an Exchange Online action of the logged-in technician; parameters, if
	 * any, are stored as its NORMAL audit parameters.
	 *
	 * @return the id of the entry, 0 when it could not be written.
	 */
	public static long fillAuditDetails(long categoryId, String activityObject, int activityTypeId, String status, JSONObject parameters)
	{
		try
		{
			JSONObject auditObject = new JSONObject();
			auditObject.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
			auditObject.put("MODULE_ID", RMPAuditHandler.OFFICE_365);
			auditObject.put("CATEGORY_ID", categoryId);
			auditObject.put("ACTIVITY_OBJECT", activityObject);
			auditObject.put("ACTIVITY_TYPE_ID", activityTypeId);
			auditObject.put("STATUS", status);
			if (parameters != null)
			{
				// Parameters go one level down, under NORMAL inside AUDIT_PARAMS; without them the
				// entry has no AUDIT_PARAMS key.
				auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", parameters));
			}
			return RMPAuditHandler.fillAuditDetails(auditObject, false);
		}
		catch (Exception ex)
		{
			// Any failure, reading the login included, is only logged: the caller gets 0 and its
			// own action goes on.
			LogWriter.office365.severe("Exception in O365AccountManager.fillAuditDetails : " + LogWriter.getStackTrace(ex));
		}
		return 0L;
	}
}
