package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;

import java.util.Iterator;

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
				// toString returns text whatever type the column holds.
				return secretKey == null ? null : secretKey.toString();
			}

		/** Key the backup job encrypts its data with; null when it has none. */
		public static String getSecretKeyByBackupJob(long backupJobId)
			{
				// Null columns are left out of the job details, so a missing key gives null here.
				return SPBackupUtil.getBackupJobDetails(backupJobId).optString("SECRET_KEY", null);
			}

		/** Every column of the repository the job backs up to. */
		public static JSONObject getRepositoryDetails(long backupJobId)
			{
				// For an unknown job the details are empty and getLong throws JSONException;
				// getRepositoryStatus catches it.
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
				// status starts false, and only a successful storage connection sets it true.
				// Every early return therefore reports false.
				JSONObject repositoryStatus = new JSONObject().put("status", false);
				try
					{
						JSONObject repoDetails = getRepositoryDetails(backupJobId);
						// Both look-ups run before any check, so an unknown job ends in the catch
						// with connect_repository_failed.
						JSONObject nodeDetails = getESRepositoryDetails(backupJobId);
						repositoryStatus.put("repositoryName", repoDetails.getString("REPOSITORY_NAME"));
						// Checks run in this order: repository deleted, search node missing or
						// deleted, node in use, node not reachable, storage connection. The first
						// one that fails sets statusMsg.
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
								// A node counts as in use if a repository change is running for
								// this job or any node operation is running.
								if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_REPOSITORY_CHANGE, backupJobId) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS))
									{
										repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_in_use");
										return repositoryStatus;
									}
								JSONArray nodeStats = ESClusterDetails.refreshNode(nodeDetails, false);
								// An empty stats array counts as a connection failure, the same as
								// a status other than successful.
								if (nodeStats.length() == 0 || !ESClusterDetails.NODE_SUCCESSFUL.equalsIgnoreCase(nodeStats.getJSONObject(0).optString("STATUS_MSG")))
									{
										repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_connection_failed");
										// The node name is added only on this path, so the message
										// can name the search node.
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

		/**
		 * The live sites in the backup job (RMPSPBackupObjects), each with the columns of its
		 * RMPSPSites row and SITE_TYPE as text (SharePoint, OneDrive or Teams).
		 */
		public static JSONArray getConfiguredSites(Long backupJobId)
			{
				JSONArray sites = new JSONArray();
				try
					{
						SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
						// The inner join returns only sites that are in the job.
						query.addJoin(new Join("RMPSPSites", "RMPSPBackupObjects", new String[] { "SITE_ID" }, new String[] { "SITE_ID" }, Join.INNER_JOIN));
						query.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
						// The backup object columns are also selected, but only the RMPSPSites row
						// columns reach the JSON.
						query.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "*"));
						query.setCriteria(new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL)
								.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL)));
						query.addSortColumn(new SortColumn("RMPSPSites", "SITE_ID", true));
						DataObject dataObject = CommonUtil.getPersistence().get(query);
						for (Iterator<?> rows = dataObject.getRows("RMPSPSites"); rows.hasNext();)
							{
								Row row = (Row) rows.next();
								JSONObject site = new JSONObject();
								for (Object column : row.getColumns())
									{
										site.put(column.toString(), row.get(column.toString()));
									}
								// Reading through Number works whether SITE_TYPE is stored as
								// Integer or Long.
								int siteType = ((Number) row.get("SITE_TYPE")).intValue();
								// Any ordinal other than SharePoint or OneDrive reads as Teams.
								site.put("SITE_TYPE", siteType == SPConstants.SiteType.SharePoint.ordinal() ? "SharePoint" : siteType == SPConstants.SiteType.OneDrive.ordinal() ? "OneDrive" : "Teams");
								sites.put(site);
							}
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("Exception in SPBackupServer.getConfiguredSites : " + LogWriter.getStackTrace(e));
					}
				return sites;
			}

		/**
		 * The sites in the backup job for its CSV export, each with every column of its RMPSPSites row.
		 * filterValue 1 keeps the live sites, 2 the deleted ones, anything else all; title and url keep the
		 * sites whose title and URL contain them; siteType (an SPConstants.SiteType ordinal, -1 for all)
		 * keeps the sites of that type.
		 */
		public static JSONArray getConfiguredSitesForExport(long backupJobId, long filterValue, String title, String url, long siteType)
			{
				JSONArray sites = new JSONArray();
				try
					{
						SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
						query.addJoin(new Join("RMPSPSites", "RMPSPBackupObjects", new String[] { "SITE_ID" }, new String[] { "SITE_ID" }, Join.INNER_JOIN));
						query.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
						Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL);
						// Example: filterValue 2 gives IS_DELETED = true and 1 gives false. Any
						// other value adds no deletion filter.
						if (filterValue == 1 || filterValue == 2)
							{
								criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), filterValue == 2, QueryConstants.EQUAL));
							}
						if (title != null && !title.isEmpty())
							{
								criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "TITLE"), title, QueryConstants.CONTAINS, false));
							}
						if (url != null && !url.isEmpty())
							{
								criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"), url, QueryConstants.CONTAINS, false));
							}
						// -1, or any negative value, means all types.
						if (siteType >= 0)
							{
								// Narrowed to int to compare with the stored SiteType ordinal.
								criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), (int) siteType, QueryConstants.EQUAL));
							}
						query.setCriteria(criteria);
						// Sorting by SITE_ID keeps the export order stable between runs.
						query.addSortColumn(new SortColumn("RMPSPSites", "SITE_ID", true));
						DataObject dataObject = CommonUtil.getPersistence().get(query);
						for (Iterator<?> rows = dataObject.getRows("RMPSPSites"); rows.hasNext();)
							{
								Row row = (Row) rows.next();
								JSONObject site = new JSONObject();
								for (Object column : row.getColumns())
									{
										site.put(column.toString(), row.get(column.toString()));
									}
								sites.put(site);
							}
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("Exception in SPBackupServer.getConfiguredSitesForExport : " + LogWriter.getStackTrace(e));
					}
				return sites;
			}
	}
