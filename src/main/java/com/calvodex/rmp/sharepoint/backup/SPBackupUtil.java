package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPConstants.OperationStatus;
import com.calvodex.rmp.sharepoint.restore.SPRestoreUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.selectionCriteria.MgmtFwSelectionCriteria;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharePoint backup bookkeeping: the backup jobs (RMPSPBackupJobs), their runs
 * (RMPSPBackupOperations), the sites chosen for backup (RMPSPBackupObjects), the per-site steps of
 * a run (RMPSPBackupSteps), the change tokens (RMPSPChangeTokens) and the look-ups on accounts, sites and site collections that the
 * backup, restore and Teams code need.
 */
public class SPBackupUtil
	{
		private static final String BACKUP_JOBS = "RMPSPBackupJobs";
		private static final String BACKUP_OPERATIONS = "RMPSPBackupOperations";
		private static final String BACKUP_OBJECTS = "RMPSPBackupObjects";
		private static final String BACKUP_STEPS = "RMPSPBackupSteps";
		private static final String CHANGE_TOKENS = "RMPSPChangeTokens";
		private static final String BACKUP_VS_POLICY = "RMPSharePointBackupVsAutoPolicy";
		private static final String AUTOMATION_POLICY = "RMPBackupAutomationPolicy";

		/**
		 * The Office 365 account behind the SharePoint account; -1 when there is none.
		 */
		public static Long getO365AccountIdBySpAccountId(Long spAccountId)
			{
				Object value = getColumnValue("RMPSPConfiguration", "SP_ACCOUNT_ID", spAccountId, "O365_ACCOUNT_ID");
				// Returns -1 rather than null so callers can unbox; a null column value also gives
				// -1.
				return value == null ? -1L : (Long) value;
			}

		/**
		 * The URL of the site (or web); null when the site is unknown.
		 */
		public static String getSiteURLBySiteId(Long siteId)
			{
				Object value = getColumnValue("RMPSPSites", "SITE_ID", siteId, "SITE_URL");
				return value == null ? null : value.toString();
			}

		/**
		 * The date before which the job's backed up data falls out of retention (the job's RETENTION_COUNT and
		 * RETENTION_TYPE counted back from fromDate); null when it is kept forever.
		 */
		public static Date getRetentionDate(long backupJobId, Date fromDate)
			{
				// Uses the Office 365 retention rule on this job's row; an unknown job passes
				// empty details.
				return com.calvodex.rmp.office365.backup.O365BackupUtil.getRetentionDate(getBackupJobDetails(backupJobId), fromDate);
			}

		/** Name of the SystemParams entry that marks the job's change tokens as not to be trusted. */
		private static String getBackupIdSystemParamName(long backupJobId)
			{
				// Example: job 42 gives "SP_BACKUP_JOB_42". Changing this format would leave
				// existing entries unreadable by the two methods below.
				return "SP_BACKUP_JOB_" + backupJobId;
			}

		/** Whether the job is marked in SystemParams. */
		public static boolean isBackupIdInSystemParams(long backupJobId)
			{
				// Only the presence of the entry matters; its value is ignored.
				return com.calvodex.rmp.util.GeneralUtil.getSystemParamsValue(getBackupIdSystemParamName(backupJobId)) != null;
			}

		public static void removeBackupIdInSystemParams(long backupJobId)
			{
				com.calvodex.rmp.util.GeneralUtil.deleteSystemParamsValue(getBackupIdSystemParamName(backupJobId));
			}

		/**
		 * Every column of the backup job's row; empty when the job is unknown.
		 */
		public static JSONObject getBackupJobDetails(Long backupJobId)
			{
				// Null columns are left out, so readers should use the opt methods.
				return getRowAsJson(BACKUP_JOBS, "BACKUP_JOB_ID", backupJobId);
			}

		/**
		 * Every column of the site collection's row; empty when it is unknown.
		 */
		public static JSONObject getSiteCollectionInfo(Long siteCollectionId)
			{
				return getRowAsJson("RMPSPSiteCollections", "SITE_COLLECTION_ID", siteCollectionId);
			}

		/**
		 * One column of a backup run, e.g. SECRET_KEY; null when the run or value is missing.
		 */
		public static Object getBackupDetails(Long backupOperationId, String columnName)
			{
				return getColumnValue(BACKUP_OPERATIONS, "BACKUP_OPERATION_ID", backupOperationId, columnName);
			}

		/**
		 * Adds the row of a new run of the job, RUNNING, and returns its id.
		 */
		public static long populateBackupOperation(long backupJobId, String initiator, Date startTime)
			{
				try
					{
						Row row = new Row(BACKUP_OPERATIONS);
						row.set("BACKUP_JOB_ID", backupJobId);
						row.set("INITIATOR", initiator);
						row.set("BACKUP_TIME", new Timestamp(startTime.getTime()));
						// A run starts RUNNING with zero items and size; the update methods below
						// fill these in later.
						row.set("BACKUP_STATUS", SPConstants.BackupJobStatus.RUNNING.getId());
						row.set("BACKUP_ITEMS_COUNT", 0L);
						row.set("BACKUP_SIZE", 0L);
						DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
						dataObject.addRow(row);
						dataObject = CommonUtil.getPersistence().add(dataObject);
						// The id is generated on add and read back from the returned object.
						return (Long) dataObject.getFirstRow(BACKUP_OPERATIONS).get("BACKUP_OPERATION_ID");
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("SPBackupUtil::populateBackupOperation() - " + LogWriter.getStackTrace(e));
						// -1 signals failure, and callers must check for it before using the
						// result as an id.
						return -1L;
					}
			}

		public static void updateBackupOperationStatus(long backupOperationId, int status)
			{
				// Status, counts and totals each go through one UpdateQuery that touches only the
				// columns named.
				updateBackupOperationColumns(backupOperationId, new String[] { "BACKUP_STATUS" }, new Object[] { status });
			}

		/**
		 * Records what a run has moved so far.
		 */
		public static void updateBackupOperation(long backupOperationId, long itemsCount, long size)
			{
				updateBackupOperationColumns(backupOperationId, new String[] { "BACKUP_ITEMS_COUNT", "BACKUP_SIZE" }, new Object[] { itemsCount, size });
			}

		/**
		 * Records the totals of a finished run with the site counts by result.
		 */
		public static void updateBackupOperation(long backupOperationId, long itemsCount, long size, int successCount, int warningCount, int failureCount)
			{
				updateBackupOperationColumns(backupOperationId,
						new String[] { "BACKUP_ITEMS_COUNT", "BACKUP_SIZE", "SUCCESS_COUNT", "WARNING_COUNT", "FAILURE_COUNT" },
						new Object[] { itemsCount, size, successCount, warningCount, failureCount });
			}

		/** Sets the status of the last run of the backup job. */
		public static void updateLastRunStatus(long backupJobId, int status)
			{
				updateBackupJobColumn(backupJobId, "LAST_RUN_STATUS", status);
			}

		/** Sets the start time of the last run of the backup job. */
		public static void updateLastRunTime(long backupJobId, Date startTime)
			{
				updateBackupJobColumn(backupJobId, "LAST_RUN_TIME", new Timestamp(startTime.getTime()));
			}

		private static void updateBackupJobColumn(long backupJobId, String column, Object value)
			{
				try
					{
						UpdateQuery query = new UpdateQueryImpl(BACKUP_JOBS);
						query.setCriteria(new Criteria(Column.getColumn(BACKUP_JOBS, "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL));
						// A job id that matches no row changes nothing. Failures are only logged.
						query.setUpdateColumn(column, value);
						CommonUtil.getPersistence().update(query);
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("SPBackupUtil::updateBackupJobColumn() - " + LogWriter.getStackTrace(e));
					}
			}

		private static void updateBackupOperationColumns(long backupOperationId, String[] columns, Object[] values)
			{
				try
					{
						UpdateQuery query = new UpdateQueryImpl(BACKUP_OPERATIONS);
						query.setCriteria(new Criteria(Column.getColumn(BACKUP_OPERATIONS, "BACKUP_OPERATION_ID"), backupOperationId, QueryConstants.EQUAL));
						// columns and values are paired by index. A values array shorter than
						// columns makes the update fail, and that failure is only logged.
						for (int i = 0; i < columns.length; i++)
							{
								query.setUpdateColumn(columns[i], values[i]);
							}
						CommonUtil.getPersistence().update(query);
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("SPBackupUtil::updateBackupOperation() - " + LogWriter.getStackTrace(e));
					}
			}

		/**
		 * The number of sites chosen for backup in the job that the run belongs to.
		 */
		public static Long getTotalSitesCount(Long backupOperationId)
			{
				try
					{
						// An unknown run counts as 0 sites.
						Object backupJobId = getBackupDetails(backupOperationId, "BACKUP_JOB_ID");
						if (backupJobId == null)
							{
								return 0L;
							}
						// Every RMPSPBackupObjects row of the job is counted, including sites
						// marked deleted.
						DataObject dataObject = CommonUtil.getPersistence().get(BACKUP_OBJECTS,
								new Criteria(Column.getColumn(BACKUP_OBJECTS, "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL));
						return (long) dataObject.size(BACKUP_OBJECTS);
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("SPBackupUtil::getTotalSitesCount() - " + LogWriter.getStackTrace(e));
						return 0L;
					}
			}

		/**
		 * Site counts of a run by result, from its steps: a site with a failed step counts as failed,
		 * else one with a warning as warning, else as successful. Without Teams backup, Teams sites
		 * are left out. Keys: SUCCESSFUL_SITES_COUNT, WARNING_SITES_COUNT, FAILED_SITES_COUNT (ints)
		 * and FAILED_SITE_IDS.
		 */
		public static JSONObject getBackupOperationStats(long backupOperationId, boolean isTeamsBackupEnabled)
			{
				Map<Long, Integer> siteStatus = new HashMap<>();
				try
					{
						DataObject steps = CommonUtil.getPersistence().get(BACKUP_STEPS,
								new Criteria(Column.getColumn(BACKUP_STEPS, "BACKUP_IDENTIFIER"), backupOperationId, QueryConstants.EQUAL));
						// With Teams backup enabled, the set is empty and nothing is excluded.
						// Otherwise the Teams sites are read once per call.
						Set<Long> teamsSites = isTeamsBackupEnabled ? new HashSet<>() : getTeamsSiteIds();
						Iterator<?> rows = steps.getRows(BACKUP_STEPS);
						while (rows.hasNext())
							{
								Row row = (Row) rows.next();
								Object siteId = row.get("SITE_ID");
								// Steps with site 0 are job-wide steps and are not counted for any
								// site.
								if (siteId == null || ((Long) siteId) == 0L || teamsSites.contains((Long) siteId))
									{
										continue;
									}
								int status = Integer.parseInt(row.get("STATUS").toString());
								// max keeps the worst rank among a site's steps. Example:
								// COMPLETED, WARNING, COMPLETED gives 1 (warning); any FAILED
								// gives 2.
								siteStatus.merge((Long) siteId, rank(status), Math::max);
							}
					}
				catch (Exception e)
					{
						// On a failure, the counts gathered before it are still returned.
						LogWriter.sharepoint.severe("SPBackupUtil::getBackupOperationStats() - " + LogWriter.getStackTrace(e));
					}
				int success = 0, warning = 0, failed = 0;
				JSONArray failedSiteIds = new JSONArray();
				for (Map.Entry<Long, Integer> entry : siteStatus.entrySet())
					{
						if (entry.getValue() == 2)
							{
								failed++;
								failedSiteIds.put(entry.getKey());
							}
						else if (entry.getValue() == 1)
							{
								warning++;
							}
						else
							{
								success++;
							}
					}
				JSONObject stats = new JSONObject();
				stats.put("SUCCESSFUL_SITES_COUNT", Integer.valueOf(success));
				stats.put("WARNING_SITES_COUNT", Integer.valueOf(warning));
				stats.put("FAILED_SITES_COUNT", Integer.valueOf(failed));
				stats.put("FAILED_SITE_IDS", failedSiteIds);
				return stats;
			}

		private static int rank(int status)
			{
				// Interrupted steps count as failures.
				if (status == OperationStatus.FAILED.getId() || status == OperationStatus.INTERRUPTED.getId())
					{
						return 2;
					}
				// Every other status, RUNNING included, ranks as success.
				return status == OperationStatus.WARNING.getId() ? 1 : 0;
			}

		private static Set<Long> getTeamsSiteIds() throws Exception
			{
				Set<Long> ids = new HashSet<>();
				DataObject sites = CommonUtil.getPersistence().get("RMPSPSites",
						new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.MSTeams.ordinal(), QueryConstants.EQUAL));
				Iterator<?> rows = sites.getRows("RMPSPSites");
				while (rows.hasNext())
					{
						ids.add((Long) ((Row) rows.next()).get("SITE_ID"));
					}
				return ids;
			}

		/**
		 * Writes the run's result into its audit entry: the status of BACKUP_STATUS and, when given,
		 * the site counts of the run with the items and size moved.
		 */
		public static void updateAuditOperationStatus(Long auditPK, long backupOperationId, JSONObject completedInfo)
			{
				// A null or -1 audit id means there is no audit entry to write.
				if (auditPK == null || auditPK == -1L)
					{
						return;
					}
				Object status = getBackupDetails(backupOperationId, "BACKUP_STATUS");
				// A missing run or status is written as Failed.
				int statusId = status == null ? SPConstants.BackupJobStatus.FAILED.getId() : Integer.parseInt(status.toString());
				JSONObject parameters = null;
				if (completedInfo != null)
					{
						// Copied through its text, so the remove and put calls below leave the
						// caller's object unchanged.
						parameters = new JSONObject(completedInfo.toString());
						// The failed site ids are kept out of the audit entry.
						parameters.remove("FAILED_SITE_IDS");
						Object items = getBackupDetails(backupOperationId, "BACKUP_ITEMS_COUNT");
						Object size = getBackupDetails(backupOperationId, "BACKUP_SIZE");
						// Counts not yet recorded are written as 0.
						parameters.put("BACKUP_ITEMS_COUNT", items == null ? 0L : items);
						parameters.put("BACKUP_SIZE", size == null ? 0L : size);
					}
				RMPAuditHandler.updateAuditDetails(auditPK, GConstants.OperationStatus.getStatusString(statusId), parameters);
			}

		/**
		 * Drops the job's change tokens of lists, so that the next run reads those lists in full:
		 * for every site when allSites is true, else only for the given webs and site collections.
		 */
		public static void deleteListObjectTypeEntryInSPChangeTokens(long backupJobId, boolean allSites, List<Long> webIds, List<Long> siteCollectionIds)
			{
				try
					{
						List<Integer> listTypes = new ArrayList<>();
						// Only these list-level token types are dropped; tokens of other object
						// types are kept.
						for (SPConstants.SPFileType type : new SPConstants.SPFileType[] { SPConstants.SPFileType.LIST_PROPERTIES, SPConstants.SPFileType.LIST_PROPERTIES_CT,
								SPConstants.SPFileType.LIST_DEFAULT_VIEW_DATA, SPConstants.SPFileType.LIST_ROLE_ASSIGNMENTS, SPConstants.SPFileType.LIST_VIEW, SPConstants.SPFileType.LIST_ITEMS })
							{
								listTypes.add(type.ordinal());
							}
						Criteria criteria = new Criteria(Column.getColumn(CHANGE_TOKENS, "BACKUP_JOB_ID"), backupJobId, QueryConstants.EQUAL)
								.and(new Criteria(Column.getColumn(CHANGE_TOKENS, "OBJECT_TYPE"), listTypes.toArray(), QueryConstants.IN));
						// Without a site filter, the list tokens of every site of the job are
						// deleted.
						if (!allSites)
							{
								Criteria sites = null;
								if (webIds != null && !webIds.isEmpty())
									{
										sites = new Criteria(Column.getColumn(CHANGE_TOKENS, "SITE_ID"), webIds.toArray(), QueryConstants.IN);
									}
								if (siteCollectionIds != null && !siteCollectionIds.isEmpty())
									{
										Criteria collections = new Criteria(Column.getColumn(CHANGE_TOKENS, "SITE_COLLECTION_ID"), siteCollectionIds.toArray(), QueryConstants.IN);
										// A token matches if its web is listed or its site
										// collection is listed.
										sites = sites == null ? collections : sites.or(collections);
									}
								// With no webs and no collections given, nothing is deleted.
								// Falling through would widen the delete to every site.
								if (sites == null)
									{
										return;
									}
								criteria = criteria.and(sites);
							}
						CommonUtil.getPersistence().delete(criteria);
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("SPBackupUtil::deleteListObjectTypeEntryInSPChangeTokens() - " + LogWriter.getStackTrace(e));
					}
			}

		/**
		 * Takes deleted sites out of every backup job.
		 */
		public static void deleteSitesFromSPBackupObjects(List<Long> siteIds)
			{
				// Nothing to delete, and no IN criteria is built from an empty list.
				if (siteIds == null || siteIds.isEmpty())
					{
						return;
					}
				try
					{
						// Removes the rows from every backup job, not just one.
						CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(BACKUP_OBJECTS, "SITE_ID"), siteIds.toArray(), QueryConstants.IN));
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("SPBackupUtil::deleteSitesFromSPBackupObjects() - " + LogWriter.getStackTrace(e));
					}
			}

		/**
		 * The step titles or messages (i18n keys with arguments) as one text.
		 */
		public static String parseJSONToString(JSONArray array)
			{
				return SPRestoreUtil.parseJSONToString(array);
			}

		/**
		 * Path, under the repository's service path, of a file backed up in the old format (before
		 * per-path storage): backup job id, site collection id, site id and the file's counter,
		 * one folder level each.
		 */
		public static String buildSPFilePath(long backupJobId, long siteCollectionId, long siteId, String counter)
			{
				// Example: job 7, collection 3, site 12 and counter "5" give 7/3/12/5, with
				// File.separator as the platform separator.
				return backupJobId + File.separator + siteCollectionId + File.separator + siteId + File.separator + counter;
			}

		/**
		 * The sites in the backup job (RMPSPBackupObjects) as SITES, each with SITE_ID,
		 * SITE_COLLECTION_ID, TITLE, SITE_URL and SITE_TYPE. inputParams: backupJobId and
		 * optionally sitesFilter (isSelectedAll with unselected, or selectedSites; entries carry
		 * siteId). titleSearch, when given, keeps the sites whose title contains it; deleted sites
		 * are left out unless includeDeletedSites.
		 */
		public static JSONObject getBackedUpSitesByBackupJob(JSONObject inputParams, String titleSearch, boolean includeDeletedSites)
			{
				JSONObject result = new JSONObject();
				JSONArray sites = new JSONArray();
				try
					{
						SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
						query.addJoin(new Join("RMPSPSites", BACKUP_OBJECTS, new String[] { "SITE_ID" }, new String[] { "SITE_ID" }, Join.INNER_JOIN));
						query.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
						query.addSelectColumn(Column.getColumn(BACKUP_OBJECTS, "*"));
						Criteria criteria = new Criteria(Column.getColumn(BACKUP_OBJECTS, "BACKUP_JOB_ID"), inputParams.getLong("backupJobId"), QueryConstants.EQUAL);
						JSONObject sitesFilter = inputParams.optJSONObject("sitesFilter");
						if (sitesFilter != null)
							{
								boolean isSelectedAll = sitesFilter.optBoolean("isSelectedAll", false);
								// In select-all mode the listed sites are exclusions; otherwise
								// they are the whole selection.
								JSONArray filterSites = isSelectedAll ? sitesFilter.optJSONArray("unselected") : sitesFilter.optJSONArray("selectedSites");
								List<Long> siteIds = new ArrayList<>();
								for (int i = 0; filterSites != null && i < filterSites.length(); i++)
									{
										// An entry without siteId throws, and the catch then
										// returns SITES with nothing in it.
										siteIds.add(filterSites.getJSONObject(i).getLong("siteId"));
									}
								if (!isSelectedAll)
									{
										criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), siteIds.toArray(new Long[0]), QueryConstants.IN));
									}
								else if (!siteIds.isEmpty())
									{
										// Select-all with no exclusions adds no site criteria, so
										// every site of the job is returned.
										criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), siteIds.toArray(new Long[0]), QueryConstants.NOT_IN));
									}
							}
						if (titleSearch != null && !titleSearch.isEmpty())
							{
								criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "TITLE"), titleSearch, QueryConstants.CONTAINS, false));
							}
						if (!includeDeletedSites)
							{
								criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
							}
						query.setCriteria(criteria);
						query.addSortColumn(new SortColumn("RMPSPSites", "SITE_ID", true));
						DataObject dataObject = CommonUtil.getPersistence().get(query);
						for (Iterator<?> rows = dataObject.getRows("RMPSPSites"); rows.hasNext();)
							{
								Row row = (Row) rows.next();
								sites.put(new JSONObject().put("SITE_ID", row.get("SITE_ID")).put("SITE_COLLECTION_ID", row.get("SITE_COLLECTION_ID"))
										.put("TITLE", row.get("TITLE")).put("SITE_URL", row.get("SITE_URL")).put("SITE_TYPE", row.get("SITE_TYPE")));
							}
					}
				catch (Exception e)
					{
						// SITES is still set on failure, possibly empty.
						LogWriter.sharepoint.severe("Exception in SPBackupUtil.getBackedUpSitesByBackupJob : " + LogWriter.getStackTrace(e));
					}
				result.put("SITES", sites);
				return result;
			}

		/**
		 * Criteria on RMPSPSites for a site filter: the sites of SP_ACCOUNT_ID (when given), of the
		 * SITE_TYPES given (when any), matching CONDITIONS, each {COLUMN (TITLE, SITE_URL or
		 * TEMPLATE_NAME), OPERATOR (EQUAL, NOT_EQUAL, CONTAINS, NOT_CONTAINS, STARTS_WITH or
		 * ENDS_WITH), VALUE}, all of them or, MATCH_ALL false, any of them. Deleted sites are left
		 * out unless includeDeletedSites.
		 */
		public static Criteria getFilterCriteria(JSONObject siteParams, boolean includeDeletedSites)
			{
				Criteria criteria = includeDeletedSites ? null : new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL);
				if (siteParams.has("SP_ACCOUNT_ID"))
					{
						criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), siteParams.getLong("SP_ACCOUNT_ID"), QueryConstants.EQUAL));
					}
				JSONArray siteTypes = siteParams.optJSONArray("SITE_TYPES");
				if (siteTypes != null && siteTypes.length() > 0)
					{
						Integer[] types = new Integer[siteTypes.length()];
						for (int i = 0; i < types.length; i++)
							{
								types[i] = siteTypes.getInt(i);
							}
						criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), types, QueryConstants.IN));
					}
				JSONArray conditions = siteParams.optJSONArray("CONDITIONS");
				// When MATCH_ALL is absent, every condition must match.
				boolean matchAll = siteParams.optBoolean("MATCH_ALL", true);
				Criteria conditionCriteria = null;
				for (int i = 0; conditions != null && i < conditions.length(); i++)
					{
						JSONObject condition = conditions.getJSONObject(i);
						String column = condition.getString("COLUMN");
						// Conditions on other columns are skipped, and the remaining conditions
						// still apply.
						if (!FILTER_COLUMNS.contains(column))
							{
								LogWriter.sharepoint.warning("SPBackupUtil.getFilterCriteria - ignoring condition on " + column);
								continue;
							}
						Criteria next = new Criteria(Column.getColumn("RMPSPSites", column), condition.getString("VALUE"), MgmtFwSelectionCriteria.getQueryConstant(condition.getString("OPERATOR")), false);
						// Conditions are joined left to right with one connective, A and B and C
						// or A or B or C, never mixed.
						conditionCriteria = conditionCriteria == null ? next : matchAll ? conditionCriteria.and(next) : conditionCriteria.or(next);
					}
				criteria = DBUtil.andCriteria(criteria, conditionCriteria);
				// Callers always get a Criteria; with nothing set, it matches every row with a
				// SITE_ID.
				return criteria != null ? criteria : new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), null, QueryConstants.NOT_EQUAL);
			}

		/**
		 * The columns a filter condition may name.
		 */
		private static final Set<String> FILTER_COLUMNS = new HashSet<>(java.util.Arrays.asList("TITLE", "SITE_URL", "TEMPLATE_NAME"));

		/**
		 * The SharePoint account's automation policies tied to a backup job
		 * (RMPSharePointBackupVsAutoPolicy rows with a BACKUP_ID), by POLICY_ID, each with its
		 * BACKUP_ID, IS_ENABLED and site filter (RMPBackupAutomationPolicy.FILTER_CRITERIA).
		 */
		private static Map<Long, JSONObject> getAutomationPolicies(Long spAccountId) throws Exception
			{
				Map<Long, JSONObject> policies = new HashMap<>();
				SelectQuery query = new SelectQueryImpl(Table.getTable(BACKUP_VS_POLICY));
				query.addJoin(new Join(BACKUP_VS_POLICY, AUTOMATION_POLICY, new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn(BACKUP_VS_POLICY, "*"));
				query.addSelectColumn(Column.getColumn(AUTOMATION_POLICY, "*"));
				// Only policy links that name a backup job are read.
				query.setCriteria(new Criteria(Column.getColumn(BACKUP_VS_POLICY, "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn(BACKUP_VS_POLICY, "BACKUP_ID"), null, QueryConstants.NOT_EQUAL)));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				for (Iterator<?> rows = dataObject.getRows(BACKUP_VS_POLICY); rows.hasNext();)
					{
						Row link = (Row) rows.next();
						// The policy row comes from the rows already joined into this result.
						Row policy = dataObject.getRow(AUTOMATION_POLICY, new Criteria(Column.getColumn(AUTOMATION_POLICY, "POLICY_ID"), link.get("POLICY_ID"), QueryConstants.EQUAL));
						if (policy == null)
							{
								continue;
							}
						Object filter = policy.get("FILTER_CRITERIA");
						// An empty or blank filter becomes {}, so the policy matches every live
						// site of the account.
						JSONObject siteParams = filter == null || filter.toString().trim().isEmpty() ? new JSONObject() : new JSONObject(filter.toString());
						// The account is always set here, replacing any value in the stored
						// filter, so a policy only picks sites of its own account.
						siteParams.put("SP_ACCOUNT_ID", spAccountId);
						// IS_ENABLED is true only when stored as Boolean TRUE; null reads as
						// false.
						policies.put((Long) link.get("POLICY_ID"), new JSONObject().put("BACKUP_ID", link.get("BACKUP_ID"))
								.put("IS_ENABLED", Boolean.TRUE.equals(policy.get("IS_ENABLED"))).put("FILTER", siteParams));
					}
				return policies;
			}

		/**
		 * Adds the sites to the backup job, leaving out those it already has. Sites not yet in any
		 * backup job take a license: when the license of their type has too few left, those sites
		 * are not added.
		 */
		private static int addSitesToBackupJob(long backupJobId, Iterator<?> siteRows) throws Exception
			{
				Set<Long> inJob = new HashSet<>();
				Set<Long> licensed = new HashSet<>();
				// One pass over all backup objects. A site in any job already holds a license, and
				// inJob holds the sites of this job.
				for (Iterator<?> rows = CommonUtil.getPersistence().get(BACKUP_OBJECTS, (Criteria) null).getRows(BACKUP_OBJECTS); rows.hasNext();)
					{
						Row row = (Row) rows.next();
						licensed.add((Long) row.get("SITE_ID"));
						// Long.valueOf(...).equals compares by value, so a null BACKUP_JOB_ID
						// never matches.
						if (Long.valueOf(backupJobId).equals(row.get("BACKUP_JOB_ID")))
							{
								inJob.add((Long) row.get("SITE_ID"));
							}
					}
				Map<Integer, List<Long>> newlyLicensedByType = new HashMap<>();
				List<Long> toAdd = new ArrayList<>();
				while (siteRows.hasNext())
					{
						Row site = (Row) siteRows.next();
						Long siteId = (Long) site.get("SITE_ID");
						// Sites already in this job are skipped, and a licensed site is not queued
						// twice.
						if (inJob.contains(siteId) || toAdd.contains(siteId))
							{
								continue;
							}
						// A site in another job already holds a license, so it joins without a
						// license check.
						if (licensed.contains(siteId))
							{
								toAdd.add(siteId);
							}
						else
							{
								newlyLicensedByType.computeIfAbsent((Integer) site.get("SITE_TYPE"), type -> new ArrayList<>()).add(siteId);
							}
					}
				for (Map.Entry<Integer, List<Long>> entry : newlyLicensedByType.entrySet())
					{
						// SITE_TYPE is used as the SiteType ordinal; a value out of range throws
						// and ends the caller's run.
						SPConstants.SiteType siteType = SPConstants.SiteType.values()[entry.getKey()];
						// All new sites of one type are checked as one count, all or nothing.
						// Example: 5 new OneDrive sites with 3 licenses left add none of them.
						JSONObject validation = com.calvodex.rmp.sharepoint.sites.SiteManagerServer.validateSiteSelection((long) entry.getValue().size(), siteType);
						if (validation.optBoolean("SUCCESS", false))
							{
								toAdd.addAll(entry.getValue());
							}
						else
							{
								LogWriter.sharepoint.warning("SPBackupUtil - license exceeded, " + entry.getValue().size() + " " + siteType + " sites not added to backup job " + backupJobId);
							}
					}
				if (toAdd.isEmpty())
					{
						// No sites to add, so no add call is made.
						return 0;
					}
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				for (Long siteId : toAdd)
					{
						Row row = new Row(BACKUP_OBJECTS);
						row.set("BACKUP_JOB_ID", backupJobId);
						row.set("SITE_ID", siteId);
						dataObject.addRow(row);
					}
				// All rows are written in one add.
				CommonUtil.getPersistence().add(dataObject);
				return toAdd.size();
			}

		/**
		 * Adds the new sites (the RMPSPSites rows of newSites, already stored) that match the
		 * filter of an enabled automation policy of the account to the policy's backup job.
		 * policyVsAudit holds the audit entry of each policy's run, ended by runPolicyThroughFilter.
		 */
		public static void addAutomatedBackupJobs(DataObject newSites, Long spAccountId, HashMap<Long, Long> policyVsAudit)
			{
				try
					{
						// With no new sites, the policies are not read at all.
						if (newSites == null || newSites.isEmpty())
							{
								return;
							}
						for (Map.Entry<Long, JSONObject> policy : getAutomationPolicies(spAccountId).entrySet())
							{
								// Disabled policies are skipped; their audit entries are ended by
								// runPolicyThroughFilter, not here.
								if (!policy.getValue().getBoolean("IS_ENABLED"))
									{
										continue;
									}
								long backupJobId = policy.getValue().getLong("BACKUP_ID");
								Criteria criteria = getFilterCriteria(policy.getValue().getJSONObject("FILTER"), false);
								// Only the rows of newSites are matched against the filter, not
								// all stored sites.
								int added = addSitesToBackupJob(backupJobId, newSites.getRows("RMPSPSites", criteria));
								// The audit id may be null; here it is only logged.
								LogWriter.sharepoint.info("Automation policy " + policy.getKey() + " added " + added + " new sites to backup job " + backupJobId + " (audit " + policyVsAudit.get(policy.getKey()) + ")");
							}
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("Exception in SPBackupUtil.addAutomatedBackupJobs : " + LogWriter.getStackTrace(e));
					}
			}

		/**
		 * Runs each automation policy of the account over all its stored sites: the sites matching
		 * the filter of an enabled policy are added to its backup job. The policy's audit entry in
		 * policyVsAudit is then ended: Success, Failed when the run failed, Interrupted when the
		 * policy is disabled.
		 */
		public static void runPolicyThroughFilter(Long spAccountId, HashMap<Long, Long> policyVsAudit)
			{
				Map<Long, JSONObject> policies;
				try
					{
						// If the policies cannot be read, they are treated as none, and every
						// audit entry ends Interrupted.
						policies = getAutomationPolicies(spAccountId);
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("Exception in SPBackupUtil.runPolicyThroughFilter : " + LogWriter.getStackTrace(e));
						policies = new HashMap<>();
					}
				// Driven by the audit entries, so a policy without an entry in policyVsAudit is
				// not run here.
				for (Map.Entry<Long, Long> audit : policyVsAudit.entrySet())
					{
						JSONObject policy = policies.get(audit.getKey());
						// Interrupted is the default and covers disabled policies and policies
						// that were not found.
						String status = "Interrupted";
						if (policy != null && policy.getBoolean("IS_ENABLED"))
							{
								try
									{
										long backupJobId = policy.getLong("BACKUP_ID");
										Criteria criteria = getFilterCriteria(policy.getJSONObject("FILTER"), false);
										// All stored sites matching the filter are offered. Sites
										// already in the job are skipped, so a rerun adds no
										// duplicates.
										int added = addSitesToBackupJob(backupJobId, CommonUtil.getPersistence().get("RMPSPSites", criteria).getRows("RMPSPSites"));
										LogWriter.sharepoint.info("Automation policy " + audit.getKey() + " added " + added + " sites to backup job " + backupJobId);
										status = "Success";
									}
								catch (Exception e)
									{
										LogWriter.sharepoint.severe("Exception in SPBackupUtil.runPolicyThroughFilter : " + LogWriter.getStackTrace(e));
										status = "Failed";
									}
							}
						// With a null or non-positive audit id the policy still runs, but no audit
						// entry is written.
						if (audit.getValue() != null && audit.getValue() > 0)
							{
								RMPAuditHandler.updateAuditDetails(audit.getValue(), status, null);
							}
					}
			}

		private static Object getColumnValue(String table, String keyColumn, Object key, String valueColumn)
			{
				try
					{
						DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
						// When the key matches several rows, only the first is read.
						return dataObject.isEmpty() ? null : dataObject.getFirstRow(table).get(valueColumn);
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("SPBackupUtil - unable to read " + table + "." + valueColumn + " : " + LogWriter.getStackTrace(e));
						return null;
					}
			}

		private static JSONObject getRowAsJson(String table, String keyColumn, Object key)
			{
				JSONObject details = new JSONObject();
				try
					{
						DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
						if (!dataObject.isEmpty())
							{
								Row row = dataObject.getFirstRow(table);
								for (Object column : row.getColumns())
									{
										Object value = row.get((String) column);
										// Null values are left out, so has() is false for them and
										// getString on them throws.
										if (value != null)
											{
												details.put((String) column, value);
											}
									}
							}
					}
				catch (Exception e)
					{
						// A read failure gives an empty object, the same as an unknown key.
						LogWriter.sharepoint.severe("SPBackupUtil - unable to read " + table + " : " + LogWriter.getStackTrace(e));
					}
				return details;
			}
	}
