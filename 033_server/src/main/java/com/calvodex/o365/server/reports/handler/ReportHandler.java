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
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.reports.listener.ExchangeRestAPIObjectListener;
import com.calvodex.o365.server.reports.listener.ExchangeRestAPIObjectSyncListener;
import com.calvodex.o365.server.reports.listener.RestAPIListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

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
}
