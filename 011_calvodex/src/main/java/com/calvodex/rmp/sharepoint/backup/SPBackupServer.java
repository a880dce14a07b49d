package com.calvodex.rmp.sharepoint.backup;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Repositories and keys of the SharePoint backup jobs.
 */
public class SPBackupServer
	{
		/** Key the data of the backup run was encrypted with; null when it has none. */
		public static String getSecretKeyByBackupOperation(long backupOperationId)
			{
				Object secretKey = SPBackupUtil.getBackupDetails(backupOperationId, "SECRET_KEY");
				return secretKey == null ? null : secretKey.toString();
			}

		/** Key the backup job encrypts its data with; null when it has none. */
		public static String getSecretKeyByBackupJob(long backupJobId)
			{
				return SPBackupUtil.getBackupJobDetails(backupJobId).optString("SECRET_KEY", null);
			}

		/** Every column of the repository the job backs up to. */
		public static JSONObject getRepositoryDetails(long backupJobId)
			{
				return RepositoryUtil.getRepositoryDetails(SPBackupUtil.getBackupJobDetails(backupJobId).getLong("REPOSITORY_ID"));
			}

		/** The search node that keeps the index data of the job's repository. */
		public static JSONObject getESRepositoryDetails(long backupJobId)
			{
				return ESClusterDetails.getMetaRepositoryNode(SPBackupUtil.getBackupJobDetails(backupJobId).getLong("REPOSITORY_ID"));
			}

		/**
		 * Whether the job's repository and its search node can be used now: status, with statusMsg when
		 * they cannot, and repositoryName.
		 */
		public static JSONObject getRepositoryStatus(long backupJobId)
			{
				JSONObject repositoryStatus = new JSONObject().put("status", false);
				try
					{
						JSONObject repoDetails = getRepositoryDetails(backupJobId);
						JSONObject nodeDetails = getESRepositoryDetails(backupJobId);
						repositoryStatus.put("repositoryName", repoDetails.getString("REPOSITORY_NAME"));
						if (repoDetails.optBoolean("IS_DELETED"))
							{
								repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_deleted");
							}
						else if (nodeDetails.length() == 0 || nodeDetails.optBoolean("IS_DELETED"))
							{
								repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_deleted");
							}
						else
							{
								RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(nodeDetails.getLong("REPOSITORY_ID"));
								if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_REPOSITORY_CHANGE, backupJobId) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS))
									{
										repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_in_use");
										return repositoryStatus;
									}
								JSONArray nodeStats = ESClusterDetails.refreshNode(nodeDetails, false);
								if (nodeStats.length() == 0 || !ESClusterDetails.NODE_SUCCESSFUL.equalsIgnoreCase(nodeStats.getJSONObject(0).optString("STATUS_MSG")))
									{
										repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_connection_failed");
										repositoryStatus.put("META_REPOSITORY_NAME", nodeDetails.optString("REPOSITORY_NAME"));
										return repositoryStatus;
									}
								JSONObject connectionStatus = RepositoryUtil.connectToStorage(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"), RepositoryConstants.DefaultPathIds.ALL.pathId);
								if (connectionStatus.getBoolean("status"))
									{
										repositoryStatus.put("status", true);
									}
								else
									{
										repositoryStatus.put("statusMsg", "rmp.exchange.es.connect_repository_failed");
									}
							}
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("Exception in SPBackupServer.getRepositoryStatus : " + LogWriter.getStackTrace(e));
						repositoryStatus.put("statusMsg", "rmp.exchange.es.connect_repository_failed");
					}
				return repositoryStatus;
			}
	}
