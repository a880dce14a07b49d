/*
 * Runs the SharePoint restore side: it queues restore and download workers on the shared worker
 * pool, keeps one RMPSPRestoreOperation row per restore, and reads per-item restore results from
 * Elasticsearch indices named "sp_restored_data_<restoreId>_*". A restore row is inserted as
 * RUNNING by createRestore, later given counts and duration by updateRestoreStatus, and set to
 * STOPPING by stopRestore before the tenant's running worker is told to end. A separate path
 * decrypts one backed-up Teams attachment into a temporary folder. Every method is static, catches
 * its own exceptions, logs them and returns a fallback value.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.sharepoint.explorer.FieldValuesHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPRestoreServer {

	/**
	 * Decodes the user-entered text fields, then hands the restore to a RestoreWorker on the
	 * shared pool, so STATUS true means only that the job was queued, not that it finished. When
	 * the exception message carries the AAD-application key, that key is passed back as
	 * errorMessage so the caller can show it; any other failure gives just STATUS false.
	 */
	public static JSONObject startRestore(JSONObject params, String initiator) throws JSONException {
		JSONObject status = new JSONObject();
		try {
			GeneralUtil.decodeJsonValues(params,
					Arrays.asList("JOB_NAME", "TARGET_LIST_TITLE", "SELECTED_ITEMS", "UNSELECTED_ITEMS"));
			SPConstants.COMMON_WORKER_THREAD_POOL.runTask(new RestoreWorker(params, initiator));
			status.put("STATUS", true);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in startRestore: " + LogWriter.getStackTrace(ex));
			status.put("STATUS", false);
			if(ex.getMessage() != null && ex.getMessage().contains("rmp.o365.sharepoint.please_configure_aad_application_to_restore")) {
				status.put("errorMessage", "rmp.o365.sharepoint.please_configure_aad_application_to_restore");
			}
		}
		return status;
	}

	/**
	 * The returned object is never filled, so callers get an empty JSON object whether or not the
	 * stop worked.
	 */
	public static JSONObject stopRestore(Long restoreId) {
		JSONObject status = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"),restoreId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("RMPSPRestoreOperation", criteria);
			Row row = dobj.getFirstRow("RMPSPRestoreOperation");
			long spAccountId = (Long) row.get("SP_ACCOUNT_ID");
			String organizationName = SPConfigurationServer.getSPAccountDetails(spAccountId, false)
					.getString("TENANT_NAME");
			String restoreJobName = row.get("RESTORE_JOB_NAME").toString();
			// The audit entry is written as "Failed" first and switched to "Success" only after
			// the worker has been told to stop, so an exception anywhere in between leaves a
			// failed audit record behind.
			long auditPK = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_RECOVERY,
					restoreJobName + " (" + organizationName + ")", 138,
					"Failed");

			// STOPPING is saved to the database before the worker is signalled, so readers of the
			// table already see the stop request while the worker is still winding down.
			row.set("STATUS", SPConstants.BackupJobStatus.STOPPING.getId());
			dobj.updateRow(row);
			CommonUtil.getPersistence().update(dobj);
			// Needs the restore worker to still be registered with the tenant under this
			// restoreId; if it is not, the call throws and the exception is only logged.
			SPAccountManager.getCollectionManager().getSPTenant(spAccountId).getRestoreWorker(restoreId)
					.terminatedByTheUser();
			RMPAuditHandler.updateAuditDetails(auditPK, "Success", null);
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception while stopping backup: " + LogWriter.getStackTrace(e));
		}
		return status;
	}

	@SuppressWarnings("deprecation")
	public static JSONObject startDownload(JSONObject params, String initiator) throws JSONException {
		JSONObject status = new JSONObject();
		RepositoryManager exportRepositoryObj = null;
		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			GeneralUtil.decodeJsonValues(params,
					Arrays.asList("JOB_NAME", "FILE_NAME", "ENCRYPT_PASSWORD", "SELECTED_ITEMS", "UNSELECTED_ITEMS"));
			Long exportRepositoryId = params.getLong("DOWNLOAD_REPOSITORY_ID");
			JSONObject exportRepoDetails = RepositoryUtil.getRepositoryDetails(exportRepositoryId);
			exportRepositoryObj = new RepositoryManager(exportRepoDetails.getLong("REPOSITORY_ID"),
					exportRepoDetails.getInt("REPOSITORY_TYPE"));
			JSONObject repoStatus = exportRepositoryObj.connectToStorage();
			if (!repoStatus.getBoolean("status")) {
				String errorMsg = GeneralUtil.getI18NValueWithParams(
						resourceBundle.getString("rmp.exchange.es.connect_repository_failed"),
						exportRepoDetails.getString("REPOSITORY_NAME"));
				// ERROR_MSG is put in before the throw so it stays in the returned object next to
				// STATUS false.
				status.put("ERROR_MSG", errorMsg);
				throw new Exception(errorMsg);
			}
			params.put("DIRECTORY", exportRepoDetails.getString("REPOSITORY_PATH"));
			SPConstants.COMMON_WORKER_THREAD_POOL.runTask(new DownloadWorker(params, initiator));
			status.put("STATUS", true);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in startDownload: " + LogWriter.getStackTrace(ex));
			status.put("STATUS", false);
		} finally {
			if (exportRepositoryObj != null) {
				exportRepositoryObj.disconnectStorage();
			}
		}
		return status;
	}

	/**
	 * Counts restore rows, for all accounts when SP_ACCOUNT_ID is -1, and only RUNNING ones when
	 * showActive is set. It returns null, not a zero count, if the query fails.
	 */
	public static JSONObject getRestoreOperationsCount(JSONObject params, boolean showActive) {
		try {
			long accountId = params.getLong("SP_ACCOUNT_ID");
			JSONObject returnObject = new JSONObject();
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "STATUS"));

			Criteria criteria = null;
			if (accountId != -1) {
				criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"), accountId,
						QueryConstants.EQUAL);
			}
			if (showActive) {
				if (criteria == null) {
					criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "STATUS"),
							SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
				} else {
					criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreOperation", "STATUS"),
							SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL));

				}
			}
			query.setCriteria(criteria);

			int activeRestoreCount = CommonUtil.getPersistence().get(query).size("RMPSPRestoreOperation");
			// A result of -1 from size() is read as no matching rows and turned into 0.
			activeRestoreCount = (activeRestoreCount == -1) ? 0 : activeRestoreCount;
			returnObject.put("count", activeRestoreCount);
			return returnObject;
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in getRestoreOperationsCount: " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public static JSONArray getRestoreOperations(JSONObject params) {
		JSONArray restoreOperations = new JSONArray();
		try {
			Long accountId = params.getLong("SP_ACCOUNT_ID");
			int pageNo = params.getInt("pageNo");
			// Any missing optional key falls back to its default here; pageNo and SP_ACCOUNT_ID
			// have no default and throw if absent, which leaves the array empty.
			int pageLimit = params.has("pageLimit") ? params.getInt("pageLimit") : 10;
			String sortColumn = params.has("sortColumn") ? params.getString("sortColumn") : "RESTORE_TIME";
			boolean isAscending = params.has("isAscending") ? params.getBoolean("isAscending") : false;

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
			Join join = new Join("RMPSPRestoreOperation", "RMPSPBackupOperations",
					new String[] { "BACKUP_OPERATION_ID" },
					new String[] { "BACKUP_OPERATION_ID" }, Join.INNER_JOIN);
			Join join1 = new Join("RMPSPBackupOperations", "RMPSPBackupJobs",
					new String[] { "BACKUP_JOB_ID" },
					new String[] { "BACKUP_JOB_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			query.addJoin(join1);
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_JOB_NAME"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "STATUS"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_TIME"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_DURATION"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_ITEMS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "FAILURE_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "SKIPPED_COUNT"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
			query.addSelectColumn(Column.getColumn("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME"));
			query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "OPERATION_ID"));

			Criteria criteria = null;
			if (accountId != -1) {
				criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"), accountId,
						QueryConstants.EQUAL);
			}

			if (params.has("showActive") && params.getBoolean("showActive")) {
				Criteria activeCriteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "STATUS"),
						SPConstants.BackupJobStatus.RUNNING.getId(), QueryConstants.EQUAL);
				criteria = (criteria == null) ? activeCriteria : criteria.and(activeCriteria);

			}
			query.setCriteria(criteria);
			// sortColumn must name a column of RMPSPRestoreOperation, because the sort is always
			// built on that table.
			query.addSortColumn(new SortColumn(Column.getColumn("RMPSPRestoreOperation", sortColumn), isAscending));
			// The range start is 1-based: pageNo 2 with pageLimit 10 starts at row (2 * 10) + 1 =
			// 21 and returns rows 21 to 30.
			query.setRange(new Range((pageNo * pageLimit) + 1, pageLimit));

			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");

			// The model indices follow the order of addSelectColumn above: 0 RESTORE_IDENTIFIER, 3
			// STATUS, 4 RESTORE_TIME, 6 RESTORE_ITEMS_COUNT, 10 BACKUP_TIME, 12 BACKUP_JOB_ID, 13
			// BACKUP_SCHEDULE_NAME and 14 OPERATION_ID. Adding or reordering a select column
			// therefore shifts every read below.
			for (int i = 0; i < rowcount; i++) {
				JSONObject restoreInfo = new JSONObject();
				int restoreStatus = (int) model.getValueAt(i, 3);
				Long restoreDuration = (Long) model.getValueAt(i, 5);

				restoreInfo.put("RESTORE_IDENTIFIER", (Long) model.getValueAt(i, 0));
				restoreInfo.put("RESTORE_JOB_NAME", model.getValueAt(i, 1).toString());
				restoreInfo.put("STATUS", restoreStatus);
				restoreInfo.put("RESTORE_TIME", DateTimeUtil.formatDate((Timestamp) model.getValueAt(i, 4)));
				restoreInfo.put("RESTORE_DURATION", GeneralUtil.formatTimeUnit(restoreDuration));
				restoreInfo.put("TOTAL_COUNT", (Long) model.getValueAt(i, 6));
				restoreInfo.put("SUCCESS_COUNT", (Long) model.getValueAt(i, 7));
				restoreInfo.put("FAILURE_COUNT", (Long) model.getValueAt(i, 8));
				restoreInfo.put("BACKUP_TIME", DateTimeUtil.formatDate((Timestamp) model.getValueAt(i, 10)));
				restoreInfo.put("SKIPPED_COUNT", (Long) model.getValueAt(i, 11));
				// BACKUP_ID is filled from index 12, which is the BACKUP_JOB_ID column, not
				// BACKUP_OPERATION_ID at index 9.
				restoreInfo.put("BACKUP_ID", (Long) model.getValueAt(i, 12));
				restoreInfo.put("BACKUP_SCHEDULE_NAME", (Object) model.getValueAt(i, 13));
				restoreInfo.put("OPERATION_ID", (Object) model.getValueAt(i, 14));
				restoreOperations.put(restoreInfo);
			}
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getRestoreOperations: " + LogWriter.getStackTrace(ex));
		}
		return restoreOperations;
	}

	/**
	 * Inserts a new restore row as RUNNING with a zero duration and the current time as
	 * RESTORE_TIME; updateRestoreStatus later works out the duration from that start time.
	 */
	public static JSONObject createRestore(JSONObject params, String initiator) throws JSONException {
		JSONObject retVal = new JSONObject();
		boolean status = false;
		LogWriter.sharepoint.info("API called: O365RestoreServer.createRestore()");
		try {
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			Row insertRow = new Row("RMPSPRestoreOperation");
			DataAccess.generateValues(insertRow);
			String restoreJobName = URLDecoder.decode(GeneralUtil.replaceChar(params, "RESTORE_JOB_NAME"), "utf-8");
			insertRow.set("RESTORE_JOB_NAME", restoreJobName);
			insertRow.set("SP_ACCOUNT_ID", params.getLong("SP_ACCOUNT_ID"));
			insertRow.set("BACKUP_OPERATION_ID", params.getLong("BACKUP_IDENTIFIER"));
			insertRow.set("RESTORE_ITEMS_COUNT", params.getLong("RESTORE_ITEMS_COUNT"));
			insertRow.set("STATUS", SPConstants.BackupJobStatus.RUNNING.getId());
			insertRow.set("RESTORE_DURATION", 0L);
			insertRow.set("INITIATOR", initiator);
			insertRow.set("RESTORE_TIME", new Timestamp(new Date().getTime()));
			dObj.addRow(insertRow);
			CommonUtil.getPersistence().add(dObj);
			status = true;
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in createRestore: " + LogWriter.getStackTrace(e));
			String errMsg = e.getMessage();
			// A duplicate-key failure from the insert is reported as an existing job name through
			// a message key, while status stays false.
			if (StringUtils.containsIgnoreCase(errMsg, "duplicate key")) {
				retVal.put("statusmsg", "rmp.o365.restore.job_name_exists");
			}
		}
		retVal.put("status", status);
		return retVal;
	}

	/**
	 * Stores the final counts and status of a restore and sets RESTORE_DURATION in whole seconds
	 * since RESTORE_TIME. When doNotUpdate is true the row is left untouched.
	 */
	public static void updateRestoreStatus(boolean doNotUpdate, long restoreId, int status, long successCount,
			long failedCount, long skippedCount) {
		if (doNotUpdate) {
			return;
		}
		try {
			Criteria criteria1 = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"),
					restoreId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPSPRestoreOperation", criteria1);
			Row updateRow = dataObject.getFirstRow("RMPSPRestoreOperation");
			Timestamp restoreStartTime = (Timestamp) updateRow.get("RESTORE_TIME");
			// The current time goes through a "yyyy-MM-dd HH:mm:ss" string and back, which drops
			// the milliseconds, so the value lines up with a second boundary.
			long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
					.parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
			// Integer division gives whole seconds: a start at 10:00:00 and a current time of
			// 10:02:30 give (150000 ms) / 1000 = 150.
			Long duration = (currentTime - restoreStartTime.getTime()) / 1000;
			updateRow.set("RESTORE_DURATION", duration);
			updateRow.set("SUCCESS_COUNT", successCount);
			updateRow.set("FAILURE_COUNT", failedCount);
			updateRow.set("SKIPPED_COUNT", skippedCount);
			updateRow.set("STATUS", status);
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in updateRestoreStatus: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Lists the restored lists of one web from the restore's indices. ITEM_TYPE 0 marks list
	 * documents, and up to 100000 hits are read in one call. On failure the result has no "lists"
	 * key at all.
	 */
	public static JSONObject getLists(Long restoreId, Long webId) {
		JSONObject listObject = new JSONObject();
		try {
			ESRetriever retriever = new ESRetriever("sp_restored_data_" + restoreId + "_*");
			BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
			queryBuilder.must(ESQueryUtil.getTermQueryBuilder("ITEM_TYPE", 0));
			queryBuilder.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
			retriever.setQuery(queryBuilder);
			retriever.setSize(100000);
			retriever.setIncludeAndExcludeFields(
					new String[] { "WEB_ID", "LIST_ID", "ITEM_TYPE", "Id", "Title", "BaseType", "BaseTemplate", "ERROR_MSG" },
					new String[] {});
			ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			JSONArray jsonArray = new JSONArray();
			for (SearchHit searchHit : searchHits) {
				Map<String, Object> source = searchHit.getSourceAsMap();
				JSONObject jsonObject = JSONObjectUtil.fromHashMapType2(source);
				jsonArray.put(jsonObject);
			}
			listObject.put("lists", jsonArray);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getLists: " + LogWriter.getStackTrace(ex));
		}
		return listObject;
	}

	/**
	 * Returns one page of 25 restored list items (ITEM_TYPE 1) of one list. For example, pageNo 3
	 * reads hits 75 to 99.
	 */
	public static JSONObject getListItemRH(JSONObject params) {
		JSONObject itemObject = new JSONObject();
		try {
			Long restoreId = params.getLong("RESTORE_IDENTIFIER");
			int from = params.getInt("pageNo") * 25;
			int size = 25;
			ESRetriever retriever = new ESRetriever("sp_restored_data_" + restoreId + "_*");
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(ESQueryUtil.getTermQueryBuilder("ITEM_TYPE", 1));
			
			query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID.keyword", params.get("LIST_ID")));
			
			// Each requested status becomes a should-clause inside one bool that is itself a must,
			// so an item matches when its OPERATION_STATUS equals any of the listed statuses.
			JSONArray itemsFilter = params.getJSONArray("itemsFilter");
			BoolQueryBuilder itemQuery = new BoolQueryBuilder();
			for (int i = 0; i < itemsFilter.length(); i++) {
				int filterValue = itemsFilter.getInt(i);
				itemQuery.should(ESQueryUtil.getTermQueryBuilder("OPERATION_STATUS",
						SPConstants.OperationStatus.fromInt(filterValue).getId()));
			}
			query.must(itemQuery);	
			retriever.setQuery(query);
			retriever.setSize(100000);
			retriever.setRange(from, size);
			int baseType = params.getInt("LIST_BASE_TYPE");
			String[] arr = FieldValuesHandler
					.getFieldInternalNamesByBaseType((SPConstants.BaseType.fromInt(baseType)));
			int baseFieldsLength = arr.length;
			// The returned fields are the base type's field names plus two extra slots at the end
			// for the per-item restore status and error text.
			String[] include = new String[baseFieldsLength + 2];
			for (int i = 0; i < baseFieldsLength; i++) {
				include[i] = arr[i];
			}
			include[baseFieldsLength] = "OPERATION_STATUS";
			include[baseFieldsLength + 1] = "ERROR_MSG";
			retriever.setIncludeAndExcludeFields(include, new String[] {});
			ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			JSONArray jsonArray = new JSONArray();
			for (SearchHit searchHit : searchHits) {
				JSONObject listItemData = JSONObjectUtil.fromHashMapType1(searchHit.getSourceAsMap());

				// Indexed date-time fields are held as epoch numbers; 0 means no value and is
				// shown as an empty string, and any other number is formatted as a date.
				for (String dateTimeFieldName : SPConstants.indexedDateTimeFields) {
					if (listItemData.has(dateTimeFieldName)) {
						Long dateTime = Long.parseLong(listItemData.get(dateTimeFieldName).toString());
						Object value;
						if (dateTime.compareTo(0L) == 0) {
							value =  "";
						} else {
						value = DateTimeUtil.formatDate(dateTime);
						}
						listItemData.put(dateTimeFieldName, value);
					}
				}
				// An empty file size becomes "0.00 KB"; any other value must parse as a long byte
				// count, or the whole call fails and returns no "items" key.
				if (listItemData.has("FieldValuesAsText.File_x0020_Size")) {
					if ("".equals(listItemData.get("FieldValuesAsText.File_x0020_Size"))) {
						listItemData.put("FieldValuesAsText.File_x0020_Size", "0.00 KB");
					} else {
					listItemData.put("FieldValuesAsText.File_x0020_Size",
							GeneralUtil.formatSize(
									Long.parseLong(listItemData.get("FieldValuesAsText.File_x0020_Size").toString())));
					}
				}
				jsonArray.put(listItemData);
			}
			itemObject.put("items", jsonArray);
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getListItemRH: " + LogWriter.getStackTrace(ex));
		}
		return itemObject;
	}

	/**
	 * Gives the total number of items for the same list and status filter as getListItemRH, but
	 * with no paging range, by fetching up to 100000 hits and counting them. The result is 0 on
	 * failure.
	 */
	public static int getListItemsCount(JSONObject params) {
		int totalSize = 0;
		try {
			Long restoreId = params.getLong("RESTORE_IDENTIFIER");
			ESRetriever retriever = new ESRetriever("sp_restored_data_" + restoreId + "_*");
			BoolQueryBuilder query = new BoolQueryBuilder();

			query.must(ESQueryUtil.getTermQueryBuilder("ITEM_TYPE", 1));

			query.must(ESQueryUtil.getTermQueryBuilder("LIST_ID.keyword", params.get("LIST_ID")));

			JSONArray itemsFilter = params.getJSONArray("itemsFilter");
			BoolQueryBuilder itemQuery = new BoolQueryBuilder();
			for (int i = 0; i < itemsFilter.length(); i++) {
				int filterValue = itemsFilter.getInt(i);
				itemQuery.should(ESQueryUtil.getTermQueryBuilder("OPERATION_STATUS",
						SPConstants.OperationStatus.fromInt(filterValue).getId()));
			}
			query.must(itemQuery);

			retriever.setQuery(query);
			retriever.setSize(100000);
			int baseType = params.getInt("LIST_BASE_TYPE");
			retriever.setIncludeAndExcludeFields(
					FieldValuesHandler
							.getFieldInternalNamesByBaseType((SPConstants.BaseType.fromInt(baseType))),
					new String[] {});
			totalSize = retriever.executeAndRetrieveHits().size();
		} catch (Exception ex) {
			LogWriter.sharepoint.severe("Exception in getListItemsCount: " + LogWriter.getStackTrace(ex));
		}
		return totalSize;
	}
	
	/**
	 * Decrypts one backed-up Teams attachment into the temporary attachments folder. The
	 * repository comes from the backup job and the key from the backup operation. The caller reads
	 * the file back by the returned fileName.
	 */
	public static JSONObject startTeamsAttachmentsDownload(JSONObject params) throws JSONException {
		LogWriter.msTeams.info("In SPRestoreServer startTeamsAttachmentsDownload()...");
		JSONObject response = new JSONObject();
		RepositoryManager repositoryObj = null;
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		try {

			// creating temp directory for attachment download
			File directory = new File(RmpPaths.TEAMS_TEMP_ATTACHMENTS);
			if (!directory.exists()) {
				GeneralUtil.createDirectory(directory);
			}

			// COUNTER carries the file's source location inside the backup repository.
			String sourceFilePath = params.getString("COUNTER");
			String fileName = params.getString("FILE_NAME");
			Long backupOperationId = params.getLong("BACKUP_OPERATION_ID");
			Long backupJobId = params.getLong("BACKUP_JOB_ID");
			Long repositoryId = SPBackupUtil.getBackupJobDetails(backupJobId).getLong("REPOSITORY_ID");
			Long pathId = params.getLong("PATH_ID");
			String destinationPath = RmpPaths.TEAMS_TEMP_ATTACHMENTS + File.separator + fileName;
			String baseDirPath = directory.getCanonicalPath() + File.separator;
			// Canonical paths are compared so that a FILE_NAME such as "../x", which resolves
			// outside the temp folder, is refused before anything is deleted or written.
			if (!new File(destinationPath).getCanonicalPath().startsWith(baseDirPath)) {
				throw new Exception("Invalid file name: " + fileName);
			}
			response.put("fileName", fileName);

			// Any earlier file of the same name is removed and an empty one created, so the
			// download always starts from a fresh file.
			FileUtil.deleteFile(destinationPath);
			(new File(destinationPath)).createNewFile();

			JSONObject repoDetails = RepositoryUtil.getRepositoryDetails(repositoryId);
			repositoryObj = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"),
					repoDetails.getInt("REPOSITORY_TYPE"));
			JSONObject repoStatus = repositoryObj.connectToStorage();
			if (!repoStatus.getBoolean("status")) {
				String errorMsg = GeneralUtil.getI18NValueWithParams(
						resourceBundle.getString("rmp.exchange.es.connect_repository_failed"),
						repoDetails.getString("REPOSITORY_NAME"));
				response.put("ERROR_MSG", errorMsg);
				throw new Exception(errorMsg);
			}

			SPManagedNative.downloadFileDecrypted(sourceFilePath, destinationPath,
					SPBackupServer.getSecretKeyByBackupOperation(backupOperationId), repositoryId, pathId, -1L);
			response.put("STATUS", true);
		} catch (Exception ex) {
			LogWriter.msTeams.severe("Exception in startTeamsAttachmentsDownload: " + ex.getMessage());
			// The error text depends on isDifferentSiteAttachment and replaces any repository
			// error set earlier. Only ex.getMessage() is logged, with no stack trace.
			if (params.optBoolean("isDifferentSiteAttachment", false)) {
				response.put("ERROR_MSG",
						resourceBundle.getString("rmp.teams.channel_attachment_file_location_info"));

			} else {
				response.put("ERROR_MSG", resourceBundle.getString("rmp.teams.channel_attachment_download_info"));
			}

			response.put("STATUS", false);
		} finally {
			// The repository connection is closed on every path once it has been opened, including
			// after a failed download.
			if (repositoryObj != null) {
				repositoryObj.disconnectStorage();
			}
		}
		return response;
	}
}
