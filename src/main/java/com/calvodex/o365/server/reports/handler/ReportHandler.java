package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.archive.ArchiveConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.reports.ReportConstants;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.ExchangeRestAPIObjectListener;
import com.calvodex.o365.server.reports.listener.ExchangeRestAPIObjectSyncListener;
import com.calvodex.o365.server.reports.listener.GraphAPIDeltaSyncListener;
import com.calvodex.o365.server.reports.listener.RestAPIListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The report definitions (table O365Reports: REPORT_ID, REPORT_NAME, PARENT_REPORT_NAME, ...) and
 * their generations (O365ReportGenerationDetails), and which collector a report's listener class
 * needs.
 */
public class ReportHandler {

	private static final String REPORTS = "O365Reports";
	private static final String GENERATIONS = "O365ReportGenerationDetails";

	/** Base tables a running report of each account is writing, so others on them wait. */
	public static final ConcurrentHashMap<Long, List<String>> baseTableList = new ConcurrentHashMap<>();

	private static final ConcurrentHashMap<String, Long> reportNameVsId = new ConcurrentHashMap<>();

	/** How a generation collects: all objects again (1) or only the changes since the last one (2). */
	public enum GenerationType {
		NORMAL(1),
		DELTA_SUPPORTED(2);

		private final int generationType;

		GenerationType(int generationType) {
			this.generationType = generationType;
		}

		public int getGenerationType() {
			return generationType;
		}

		/** The type with this code; null for 0 (not set) or an unknown code. */
		public static GenerationType getGenerationType(int code) {
			for (GenerationType type : values()) {
				if (type.generationType == code) {
					return type;
				}
			}
			return null;
		}
	}

	/** How a dependent REST request relates to the one it came from. */
	public enum RelationShipType {
		OPTIONAL_CHILD(1),
		OPTIONAL_SIBLING(2);

		private final int relationShipType;

		RelationShipType(int relationShipType) {
			this.relationShipType = relationShipType;
		}

		public int getRelationShipType() {
			return relationShipType;
		}

		/** The type with this code; null when none is set or the code is unknown. */
		public static RelationShipType getRelationShipType(Integer code) {
			if (code != null) {
				for (RelationShipType type : values()) {
					if (type.relationShipType == code) {
						return type;
					}
				}
			}
			return null;
		}
	}

	/** The id of the report with this name (kept after the first read); null when there is none. */
	public static Long getReportId(String reportName) {
		Long reportId = reportNameVsId.get(reportName);
		if (reportId == null) {
			try {
				DataObject dataObject = getReportDetails(reportName);
				if (!dataObject.isEmpty()) {
					reportId = (Long) dataObject.getFirstRow(REPORTS).get("REPORT_ID");
					reportNameVsId.put(reportName, reportId);
				}
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "ReportHandler - unable to read report " + reportName, e);
			}
		}
		return reportId;
	}

	public static DataObject getReportDetails(Long reportId) throws Exception {
		return DataAccess.get(REPORTS, new Criteria(Column.getColumn(REPORTS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
	}

	public static DataObject getReportDetails(String reportName) throws Exception {
		return DataAccess.get(REPORTS, new Criteria(Column.getColumn(REPORTS, "REPORT_NAME"), reportName, QueryConstants.EQUAL));
	}

	/** The report's columns as JSON; with a bundle, *DISPLAY_NAME columns are given in its language. */
	public static JSONObject getReportDetails(Long reportId, ADSResourceBundle rb) throws Exception {
		JSONObject details = new JSONObject();
		DataObject dataObject = getReportDetails(reportId);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow(REPORTS);
			for (String column : row.getColumns()) {
				Object value = row.get(column);
				if (value != null) {
					details.put(column, (rb != null && column.endsWith("DISPLAY_NAME")) ? rb.getString(value.toString()) : value);
				}
			}
		}
		return details;
	}

	public static DataObject getReportsDetails(Collection<Long> reportIds) throws Exception {
		return DataAccess.get(REPORTS, new Criteria(Column.getColumn(REPORTS, "REPORT_ID"), reportIds.toArray(), QueryConstants.IN));
	}

	/** The generation row with this id; null when there is none. */
	public static Row getGeneratedReportDetails(Long reportGenerationId) throws Exception {
		DataObject dataObject = DataAccess.get(GENERATIONS, new Criteria(Column.getColumn(GENERATIONS, "REPORT_GENERATION_ID"), reportGenerationId, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(GENERATIONS);
	}

	/**
	 * Deletes the object report results (O365ObjectReportResult) of generations that are no longer
	 * read: per report and account only the newest successful generation and the generations
	 * started after it keep their results.
	 */
	public static void cleanObjectReportResults() {
		try {
			DataObject generations = DataAccess.get(GENERATIONS, (Criteria) null);
			Map<String, Long> latestSuccess = new HashMap<>();
			Iterator<?> rows = generations.getRows(GENERATIONS);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if ("SUCCESS".equalsIgnoreCase(String.valueOf(row.get("STATUS")))) {
					String key = row.get("REPORT_ID") + ":" + row.get("O365_ACCOUNT_ID");
					Long generationId = (Long) row.get("REPORT_GENERATION_ID");
					Long latest = latestSuccess.get(key);
					if (latest == null || generationId > latest) {
						latestSuccess.put(key, generationId);
					}
				}
			}
			List<Long> keep = new ArrayList<>();
			rows = generations.getRows(GENERATIONS);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long generationId = (Long) row.get("REPORT_GENERATION_ID");
				Long latest = latestSuccess.get(row.get("REPORT_ID") + ":" + row.get("O365_ACCOUNT_ID"));
				if (latest == null || generationId >= latest) {
					keep.add(generationId);
				}
			}
			if (!keep.isEmpty()) {
				DataAccess.delete(new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), keep.toArray(), QueryConstants.NOT_IN));
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "ReportHandler - unable to clean the object report results", e);
		}
	}

	/** GENERATION_TIME of the account's latest successful generation of the report; null when none. */
	public static Long getLastSuccessGenerationTime(Long reportId, Long accountId) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(GENERATIONS));
			query.addSelectColumn(Column.getColumn(GENERATIONS, "*"));
			Criteria criteria = new Criteria(Column.getColumn(GENERATIONS, "REPORT_ID"), reportId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(GENERATIONS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(GENERATIONS, "STATUS"), "SUCCESS", QueryConstants.EQUAL, false));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(GENERATIONS, "GENERATION_TIME"), false));
			DataObject dataObject = DataAccess.get(query);
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(GENERATIONS).get("GENERATION_TIME");
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "ReportHandler - unable to read generations of report " + reportId, e);
			return null;
		}
	}

	/**
	 * The report, its parent (the report named in PARENT_REPORT_NAME) and every report with the
	 * same parent; a report without a parent counts as its own parent.
	 */
	public static HashSet<Long> getParentAndSiblingReportSet(Long reportId, boolean includeReport) throws Exception {
		HashSet<Long> reportIds = new HashSet<>();
		DataObject report = getReportDetails(reportId);
		if (report.isEmpty()) {
			return reportIds;
		}
		Row row = report.getFirstRow(REPORTS);
		String parentName = (String) row.get("PARENT_REPORT_NAME");
		if (parentName == null) {
			parentName = (String) row.get("REPORT_NAME");
		}
		Criteria family = new Criteria(Column.getColumn(REPORTS, "REPORT_NAME"), parentName, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn(REPORTS, "PARENT_REPORT_NAME"), parentName, QueryConstants.EQUAL));
		Iterator<?> rows = DataAccess.get(REPORTS, family).getRows(REPORTS);
		while (rows.hasNext()) {
			reportIds.add((Long) ((Row) rows.next()).get("REPORT_ID"));
		}
		if (includeReport) {
			reportIds.add(reportId);
		} else {
			reportIds.remove(reportId);
		}
		return reportIds;
	}

	/** The report, its parent and its siblings, as an array for an IN criteria. */
	public static Long[] getParentAndSiblingReports(Long reportId) throws Exception {
		return new ArrayList<>(getParentAndSiblingReportSet(reportId, true)).toArray(new Long[0]);
	}

	private static boolean isListenerOf(String className, Class<?> listenerType) {
		try {
			return className != null && listenerType.isAssignableFrom(Class.forName(className.trim()));
		} catch (ClassNotFoundException e) {
			CommonConstants.logger.log(Level.INFO, "ReportHandler - unknown listener class " + className);
			return false;
		}
	}

	/**
	 * Queues, for the account, a generation of every report collected through Microsoft Graph REST
	 * calls (its CLASS_NAME is a REST API listener; saved reports are left out), run as the default
	 * administrator.
	 */
	public static void generateRestAPIReports(Long accountId) throws Exception {
		DataObject reports = DataAccess.get(REPORTS, (Criteria) null);
		Long userId = com.calvodex.o365.server.authentication.account.RoleHandler.getDefaultAdminUserId();
		for (java.util.Iterator<?> rows = reports.getRows(REPORTS); rows.hasNext();) {
			Row report = (Row) rows.next();
			String className = (String) report.get("CLASS_NAME");
			if (className == null || Boolean.TRUE.equals(report.get("IS_SAVED_REPORT")) || !isRestAPIListener(className)) {
				continue;
			}
			JSONObject props = new JSONObject();
			props.put("REPORT_ID", report.get("REPORT_ID"));
			props.put("USER_ID", userId);
			props.put("O365_ACCOUNT_ID", accountId);
			executeReport(props);
		}
	}

	/** Listeners that collect through Microsoft Graph REST calls. */
	public static boolean isRestAPIListener(String className) {
		return isListenerOf(className, RestAPIListener.class) && !isExchangeRestAPIListener(className);
	}

	/** Listeners that collect Exchange objects through the Exchange REST endpoints. */
	public static boolean isExchangeRestAPIListener(String className) {
		return isListenerOf(className, ExchangeRestAPIObjectListener.class) || isListenerOf(className, ExchangeRestAPIObjectSyncListener.class);
	}

	/** Listeners that collect Exchange objects one by one (their own REST queue). */
	public static boolean isExchangeRestAPIObjectListener(String className) {
		return isListenerOf(className, ExchangeRestAPIObjectListener.class);
	}

	// ---- generation ----

	private static final String REPORT_VS_REST_APIS = "O365ReportVsRestAPIs";
	private static final String REPORT_VS_ATTRIBUTES = "O365ReportVsAttributes";

	private static volatile Map<String, Long> proxyReportMap = null;
	private static volatile Set<Long> archiveSupportedReportIds = null;

	/**
	 * Queues a generation of the report in props (REPORT_ID, USER_ID, O365_ACCOUNT_ID, IS_GRAPH and
	 * optionally HIDE_JOB, PAUSE, FORCE_FULL_SYNC). The report actually collected is the report's
	 * parent (PARENT_REPORT_NAME) or the proxy of that parent; the requested report stays the job's
	 * report (ACTUAL_REPORT_ID). When the collected report already runs for the account, its job is
	 * returned. Returns null when the report cannot be queued.
	 */
	public static ReportsJob executeReport(JSONObject props) {
		try {
			Long reportId = props.getLong("REPORT_ID");
			Long accountId = props.getLong("O365_ACCOUNT_ID");
			JSONObject requested = getReportDetails(reportId, null);
			if (requested.length() == 0) {
				CommonConstants.logger.log(Level.INFO, "ReportHandler - no report with id " + reportId);
				return null;
			}
			String parentName = requested.optString(ReportConstants.PARENT_REPORT_NAME, requested.optString(ReportConstants.REPORT_NAME, null));
			Long runReportId = getProxyReportMap().containsKey(parentName) ? getProxyReportMap().get(parentName) : getReportId(parentName);
			if (runReportId == null) {
				runReportId = reportId;
			}
			for (ReportsThreadPool.Report queued : ReportsThreadPool.getQueue()) {
				if (queued.reportId == runReportId && queued.accountId == accountId && !queued.reportJob.isCompleted()) {
					CommonConstants.logger.log(Level.INFO, "ReportHandler - report " + runReportId + " already queued for account " + accountId);
					return queued.reportJob;
				}
			}

			JSONObject request = new JSONObject(props.toString());
			JSONObject runReport = runReportId.equals(reportId) ? requested : getReportDetails(runReportId, null);
			for (String key : runReport.keySet()) {
				request.put(key, runReport.get(key));
			}
			Object extendedProperties = runReport.opt("EXTENDED_PROPERTIES");
			if (extendedProperties instanceof String && ((String) extendedProperties).trim().startsWith("{")) {
				request.put("EXTENDED_PROPERTIES", new JSONObject((String) extendedProperties));
			}
			request.put("REPORT_ID", runReportId);
			request.put("ACTUAL_REPORT_ID", reportId);
			request.putOpt("ACTUAL_REPORT_DISPLAY_NAME", requested.opt("DISPLAY_NAME"));
			request.put("USER_ID", props.getLong("USER_ID"));
			request.put("IS_GRAPH", props.optBoolean("IS_GRAPH", false));

			GenerationType generationType = GenerationType.getGenerationType(runReport.optInt(ReportConstants.GENERATION_TYPE));
			if (generationType == null || props.optBoolean("FORCE_FULL_SYNC", false)) {
				generationType = GenerationType.NORMAL;
			}
			request.put(ReportConstants.GENERATION_TYPE, generationType);
			request.putOpt("CREDENTIALS", O365CredentialProvider.getCredentialForAccountID(accountId));
			request.put(ReportConstants.GENERATION_ID, addGeneration(runReportId, accountId, generationType));

			ReportsThreadPool.addReportToQueue(request);
			return (ReportsJob) request.opt("JOB");
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "ReportHandler - unable to execute report " + props, e);
			return null;
		}
	}

	/**
	 * Queues, as a hidden job of the default admin, the report whose listener reads the
	 * directory-synced ids (GraphAPIDeltaSyncListener) for the account's objects of the class
	 * ("User" or "Group"). Returns its job; null when no such report exists or it cannot be queued.
	 */
	public static ReportsJob refreshImmutableIds(Long accountId, String objectClass) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(REPORTS, "CLASS_NAME"), GraphAPIDeltaSyncListener.class.getName(), QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get(REPORTS, criteria);
			if (dataObject.isEmpty()) {
				CommonConstants.logger.log(Level.INFO, "ReportHandler - no report reads the directory-synced ids");
				return null;
			}
			JSONObject props = new JSONObject();
			props.put("REPORT_ID", dataObject.getFirstRow(REPORTS).get("REPORT_ID"));
			props.put("O365_ACCOUNT_ID", accountId);
			props.put("USER_ID", RoleHandler.getDefaultAdminUserId());
			props.put("OBJECT_CLASS", objectClass);
			props.put("HIDE_JOB", true);
			return executeReport(props);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "ReportHandler - unable to refresh the immutable ids of account " + accountId, e);
			return null;
		}
	}

	/** Adds the Started generation row of the report for the account and returns its id. */
	private static Long addGeneration(Long reportId, Long accountId, GenerationType generationType) throws Exception {
		Row row = new Row(GENERATIONS);
		row.set("REPORT_ID", reportId);
		row.set("O365_ACCOUNT_ID", accountId);
		row.set("GENERATION_TIME", System.currentTimeMillis());
		row.set("STATUS", ReportConstants.STARTED);
		row.set("GENERATION_TYPE", generationType.getGenerationType());
		row.set("REPORT_GENERATION_VERSION", ReportConstants.REPORT_GENERATION_CURRENT_VERSION);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistenceLite().add(dataObject);
		return (Long) dataObject.getFirstRow(GENERATIONS).get("REPORT_GENERATION_ID");
	}

	/**
	 * The job of one generation, named by the requested report's display name (or the report
	 * name), for the requested report; hidden jobs are not user generated.
	 */
	public static ReportsJob createJob(JSONObject request, long reportId, String displayName, long userId, long accountId, boolean pause, boolean hideJob, String reportName) {
		Long generationId = request.has(ReportConstants.GENERATION_ID) ? request.optLong(ReportConstants.GENERATION_ID) : null;
		ReportsJob job = new ReportsJob(displayName != null ? displayName : reportName, reportId, userId, accountId, !hideJob, generationId, reportName);
		job.setFullSync(request.optBoolean("FORCE_FULL_SYNC", false));
		if (hideJob) {
			job.hideJob();
		}
		if (pause) {
			job.pause();
		}
		return job;
	}

	/**
	 * The REST request of the report (its O365ReportVsRestAPIs rows in REST_API_ORDER): the first
	 * is the request sent, each further one the child of the one before, with its RELATIONSHIP_TYPE.
	 * The first carries the report's transformer. Null when the report has no REST request.
	 */
	public static RestAPIRequest getRestAPIRequestByReportId(Long reportId, Long accountId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistenceLite().get(REPORT_VS_REST_APIS, new Criteria(Column.getColumn(REPORT_VS_REST_APIS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			CommonConstants.logger.log(Level.INFO, "ReportHandler - report " + reportId + " has no REST request");
			return null;
		}
		dataObject.sortRows(REPORT_VS_REST_APIS, new SortColumn[]{new SortColumn(Column.getColumn(REPORT_VS_REST_APIS, "REST_API_ORDER"), true)});
		RestAPIRequest first = null;
		RestAPIRequest last = null;
		Iterator<?> rows = dataObject.getRows(REPORT_VS_REST_APIS);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			RestAPIRequest request = RestAPIUtil.getRestAPIRequest((Long) row.get("REST_API_URL_PATH_ID"), accountId);
			if (request == null) {
				continue;
			}
			Object relationShipType = row.get("RELATIONSHIP_TYPE");
			if (relationShipType != null) {
				request.setRelationShipType(((Number) relationShipType).intValue());
			}
			if (first == null) {
				request.setJsonTransformer(getJSONTransformer(reportId));
				first = request;
			} else {
				last.setChildRequest(request);
			}
			last = request;
		}
		return first;
	}

	/**
	 * The transformer of the report's attributes (O365ReportVsAttributes rows with a
	 * TRANSFORMER_MODEL), each under its Graph name or else its attribute name. Null when it cannot
	 * be read.
	 */
	public static JSONTransformer getJSONTransformer(Long reportId) {
		try {
			List<String> tables = new ArrayList<>();
			tables.add(REPORT_VS_ATTRIBUTES);
			tables.add("O365AttributeDetails");
			DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn(REPORT_VS_ATTRIBUTES, "REPORT_ID"), reportId, QueryConstants.EQUAL));
			JSONObject model = new JSONObject();
			ArrayList<String> keyOrder = new ArrayList<>();
			Iterator<?> rows = dataObject.getRows(REPORT_VS_ATTRIBUTES);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String transformerModel = (String) row.get("TRANSFORMER_MODEL");
				Row attribute = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), row.get("ATTRIB_ID"), QueryConstants.EQUAL));
				if (transformerModel == null || attribute == null) {
					continue;
				}
				String attribName = attribute.get("MS_GRAPH_ATTRIB_NAME") != null ? (String) attribute.get("MS_GRAPH_ATTRIB_NAME") : (String) attribute.get("ATTRIB_NAME");
				JSONTransformer.updateTransformerModel(attribName, transformerModel, model, keyOrder);
			}
			keyOrder.removeAll(Collections.singleton(null));
			return new JSONTransformer(model, keyOrder);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "ReportHandler - unable to read the transformer of report " + reportId, e);
			return null;
		}
	}

	/**
	 * For a table whose rows are keyed by a hash of their values (HANDLING DUPLICATE_HASH or
	 * DUPLICATE_HASH_EAA): MATCHING_CRITERIA, the stored rows of the same objects (OBJECT_ID) as
	 * the new rows, and OLD_HASH_VS_NEW_HASH, each stored hash that is not among the new ones to
	 * the new hashes (comma separated) of its object, whose stored rows are then replaced.
	 */
	public static JSONObject duplicateHandling(Hashtable<Object, DBTable.DBTableRow> rowsMap, DBTable t) throws Exception {
		JSONObject result = new JSONObject();
		JSONObject oldHashVsNewHash = new JSONObject();
		String tableName = t.getTableName();
		String pk = t.getPkColumn();
		Integer objectIndex = t.getSchema().get(ReportConstants.OBJECT_ID);
		Criteria matching = new Criteria(Column.getColumn(tableName, pk), rowsMap.keySet().toArray(), QueryConstants.IN);
		Map<Object, List<Object>> objectVsNewHashes = new HashMap<>();
		if (objectIndex != null) {
			for (Map.Entry<Object, DBTable.DBTableRow> entry : rowsMap.entrySet()) {
				Object objectId = entry.getValue().getValues()[objectIndex];
				if (objectId != null && objectId != DBTable.EMPTY) {
					objectVsNewHashes.computeIfAbsent(objectId, k -> new ArrayList<>()).add(entry.getKey());
				}
			}
		}
		if (!objectVsNewHashes.isEmpty()) {
			matching = new Criteria(Column.getColumn(tableName, ReportConstants.OBJECT_ID), objectVsNewHashes.keySet().toArray(), QueryConstants.IN);
			Criteria stored = matching;
			if (t.getDefaultCriteria() != null) {
				stored = stored.and(t.getDefaultCriteria());
			}
			Iterator<?> rows = CommonUtil.getPersistenceLite().get(tableName, stored).getRows(tableName);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Object oldHash = row.get(pk);
				List<Object> newHashes = objectVsNewHashes.get(row.get(ReportConstants.OBJECT_ID));
				if (oldHash != null && newHashes != null && !rowsMap.containsKey(oldHash)) {
					StringBuilder joined = new StringBuilder();
					for (Object newHash : newHashes) {
						joined.append(joined.length() > 0 ? "," : "").append(newHash);
					}
					oldHashVsNewHash.put(oldHash.toString(), joined.toString());
				}
			}
		}
		result.put("MATCHING_CRITERIA", matching);
		result.put("OLD_HASH_VS_NEW_HASH", oldHashVsNewHash);
		return result;
	}

	/**
	 * Reports of the listeners built on RestAPIListener (events, delta sync, relationships and
	 * the like, which send further requests per object) run on the advanced REST queue, so the
	 * plain REST reports are not held back by them.
	 */
	public static boolean canAddToAdvancedRESTAPIQueue(String listenerClass, String reportName) {
		boolean advanced = listenerClass != null && !RestAPIListener.class.getName().equals(listenerClass.trim()) && isRestAPIListener(listenerClass);
		if (advanced) {
			CommonConstants.logger.log(Level.FINE, "ReportHandler - report " + reportName + " goes to the advanced REST queue");
		}
		return advanced;
	}

	/**
	 * Report name to the id of the report collected in its place: the report named by
	 * PROXY_REPORT_NAME in the report's EXTENDED_PROPERTIES.
	 */
	public static Map<String, Long> getProxyReportMap() {
		if (proxyReportMap == null) {
			Map<String, Long> map = new HashMap<>();
			try {
				Iterator<?> rows = DataAccess.get(REPORTS, new Criteria(Column.getColumn(REPORTS, "EXTENDED_PROPERTIES"), null, QueryConstants.NOT_EQUAL)).getRows(REPORTS);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					String extendedProperties = (String) row.get("EXTENDED_PROPERTIES");
					if (extendedProperties == null || !extendedProperties.trim().startsWith("{")) {
						continue;
					}
					String proxyName = new JSONObject(extendedProperties).optString(ReportConstants.PROXY_REPORT_NAME, null);
					Long proxyId = proxyName != null ? getReportId(proxyName) : null;
					if (proxyId != null) {
						map.put((String) row.get("REPORT_NAME"), proxyId);
					}
				}
				proxyReportMap = Collections.unmodifiableMap(map);
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "ReportHandler - unable to read the proxy reports", e);
				return Collections.emptyMap();
			}
		}
		return proxyReportMap;
	}

	/**
	 * Reports that write to a table with an archive policy (O365TableArchivePolicy): as base table
	 * or as one of their result tables.
	 */
	public static Set<Long> getArchiveSupportedReportIds() {
		if (archiveSupportedReportIds == null) {
			Set<Long> reportIds = new HashSet<>();
			try {
				List<String> tables = new ArrayList<>();
				Iterator<?> policies = CommonUtil.getPersistenceLite().get(ArchiveConstants.ARCHIVE_POLICY_TABLE, (Criteria) null).getRows(ArchiveConstants.ARCHIVE_POLICY_TABLE);
				while (policies.hasNext()) {
					tables.add((String) ((Row) policies.next()).get("TABLE_NAME"));
				}
				if (!tables.isEmpty()) {
					Iterator<?> reports = DataAccess.get(REPORTS, new Criteria(Column.getColumn(REPORTS, "BASE_TABLE_NAME"), tables.toArray(), QueryConstants.IN, false)).getRows(REPORTS);
					while (reports.hasNext()) {
						reportIds.add((Long) ((Row) reports.next()).get("REPORT_ID"));
					}
					Iterator<?> resultTables = CommonUtil.getPersistenceLite().get("O365ReportTableDetails", new Criteria(Column.getColumn("O365ReportTableDetails", "RESULT_TABLE_NAME"), tables.toArray(), QueryConstants.IN, false)).getRows("O365ReportTableDetails");
					while (resultTables.hasNext()) {
						reportIds.add((Long) ((Row) resultTables.next()).get("REPORT_ID"));
					}
				}
				archiveSupportedReportIds = Collections.unmodifiableSet(reportIds);
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "ReportHandler - unable to read the archive supported reports", e);
				return Collections.emptySet();
			}
		}
		return archiveSupportedReportIds;
	}
}
