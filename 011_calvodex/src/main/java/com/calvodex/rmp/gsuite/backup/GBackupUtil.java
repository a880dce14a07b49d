package com.calvodex.rmp.gsuite.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Workspace backup schedules (RMPGSuiteBackupSchedule) and their runs
 * (RMPGSuiteBackupOperation).
 */
public class GBackupUtil
{
	private static final String SCHEDULE_TABLE = "RMPGSuiteBackupSchedule";
	private static final String OPERATION_TABLE = "RMPGSuiteBackupOperation";

	/**
	 * Every column of the schedule, with the name of its account as ACCOUNT_NAME; empty when there
	 * is no such schedule.
	 */
	public static HashMap<String, Object> getBackupScheduleDetails(long backupId)
	{
		HashMap<String, Object> details = new HashMap<>();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
				for (Object column : row.getColumns())
				{
					Object value = row.get((String) column);
					if (value != null)
					{
						details.put((String) column, value);
					}
				}
				Object accountId = row.get("ACCOUNT_ID");
				if (accountId != null)
				{
					String accountName = GAccountUtil.getAccountName(((Number) accountId).longValue());
					if (accountName != null)
					{
						details.put("ACCOUNT_NAME", accountName);
					}
				}
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return details;
	}

	/** A column of the backup run with the identifier; null when there is no such run. */
	public static Object getBackupDetails(long backupIdentifier, String columnName)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			if (!dataObject.isEmpty())
			{
				return dataObject.getFirstRow(OPERATION_TABLE).get(columnName);
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/**
	 * Whether the schedule's repository and its search node can be used now: success with the
	 * repository's name as repositoryName, or failed with the reason as the status message.
	 */
	public static GResponse getRepositoryStatus(long backupId)
	{
		GResponse result = new GResponse();
		try
		{
			Object repositoryId = getBackupScheduleDetails(backupId).get("REPOSITORY_ID");
			if (repositoryId == null)
			{
				return result.failed("rmp.admin.dm.repository_deleted");
			}
			JSONObject repoDetails = RepositoryUtil.getRepositoryDetails(((Number) repositoryId).longValue());
			JSONObject nodeDetails = ESClusterDetails.getMetaRepositoryNode(((Number) repositoryId).longValue());
			result.put("repositoryName", repoDetails.optString("REPOSITORY_NAME"));
			if (repoDetails.length() == 0 || repoDetails.optBoolean("IS_DELETED"))
			{
				return result.failed("rmp.admin.dm.repository_deleted");
			}
			if (nodeDetails.length() == 0 || nodeDetails.optBoolean("IS_DELETED"))
			{
				return result.failed("rmp.admin.dm.meta_repository_deleted");
			}
			RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(nodeDetails.getLong("REPOSITORY_ID"));
			if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS))
			{
				return result.failed("rmp.admin.dm.repository_in_use");
			}
			JSONArray nodeStats = ESClusterDetails.refreshNode(nodeDetails, false);
			if (nodeStats.length() == 0 || !ESClusterDetails.NODE_SUCCESSFUL.equalsIgnoreCase(nodeStats.getJSONObject(0).optString("STATUS_MSG")))
			{
				result.put("META_REPOSITORY_NAME", nodeDetails.optString("REPOSITORY_NAME"));
				return result.failed("rmp.admin.dm.meta_repository_connection_failed");
			}
			JSONObject connectionStatus = RepositoryUtil.connectToStorage(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"), RepositoryConstants.DefaultPathIds.ALL.pathId);
			return connectionStatus.getBoolean("status") ? result.success() : result.failed("rmp.exchange.es.connect_repository_failed");
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			return result.failed("rmp.exchange.es.connect_repository_failed");
		}
	}
}
