/*
 * Builds the data for a notification history grid: column definitions, one page of rows, a total
 * count, dropdown search options and the filter criteria they share. getColumnList describes the
 * grid, and generateOptions fills its dropdowns. getNotificationHistoryRows and
 * getNotificationHistoryCount both apply the same date-range criteria ANDed with
 * getNotificationHistorySearchCriteria, so a page and its total stay consistent. Each history row
 * is paired with its detail rows through NOTIFICATION_ID. fillNotificationStatus and
 * getNotificationDetails turn those detail rows into a summary status and a nested recipient
 * table.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHistoryHandler {

	/**
	 * Returns the column JSON for the grid, using the login's saved view when one exists and
	 * falling back to the default view. The DETAILS column carries a nested table definition built
	 * from the details view's own columns.
	 */
	public static JSONArray getColumnList(Long loginId, AdventNetResourceBundle rb) throws Exception {

		// Notification History Details columns
		ArrayList detailsColumns = ColumnConfiguration.getViewColumnList(
				ColumnConfiguration.getDefaultCvId("NotificationHistoryDetails"));

		// Maps IS_SUCCESS to the row key that holds its icon class, which getNotificationDetails
		// fills in.
		Hashtable<String, String> imageDetailsColumns = new Hashtable<>();
		imageDetailsColumns.put("IS_SUCCESS", "SUCCESS_ICN_CLASS");
		JSONArray detailsColumnList = ColumnConfiguration.getColumnsJsonFromColumnList(detailsColumns, rb, false,
				new ArrayList(), new Hashtable(), imageDetailsColumns);

		// Notification History columns
		Long cvId = ColumnConfiguration.getCVId("NotificationHistory", loginId);
		if (cvId == null) {
			cvId = ColumnConfiguration.getDefaultCvId("NotificationHistory");
		}

		ArrayList columns = ColumnConfiguration.getViewColumnList(cvId);

		Hashtable<String, JSONObject> moreLinkColumns = new Hashtable<>();

		// Tells the DETAILS cell to open its values as a table whose columns are
		// detailsColumnList.
		JSONObject details = new JSONObject();
		details.put("linkResultView", "tableView");
		details.put("tableCols", detailsColumnList);

		moreLinkColumns.put("DETAILS", details);

		Hashtable<String, String> imageColumns = new Hashtable<>();
		imageColumns.put("STATUS", "STATUS_ICN_CLASS");

		JSONArray columnList = ColumnConfiguration.getColumnsJsonFromColumnList(columns, rb, false, new ArrayList(),
				moreLinkColumns, imageColumns);

		// Set column widths and search options
		for (int i = 0; i < columnList.length(); i++) {

			JSONObject column = columnList.getJSONObject(i);
			String columnName = column.getString("columnName");

			// The STATUS column gets a fixed width of its own. For DETAILS, the width goes to the
			// entry at index 1 of the nested tableCols instead of the outer column.
			if (columnName.equals("STATUS") || columnName.equals("DETAILS")) {
				JSONObject statusCol = columnName.equals("STATUS") ? column
						: column.getJSONArray("tableCols").getJSONObject(1);
				statusCol.put("colWidth", "115px");
			}

			column.put("SHOW_SEARCH", !columnName.equals("AUDIT_TIME"));

			// These columns get dropdown search values from generateOptions rather than free text.
			// MODULE gets a wider search box than the others.
			List<String> asList = Arrays.asList("FORMAT", "MODULE", "TEMPLATE_NAME", "SOURCE", "STATUS");
			if (asList.contains(columnName)) {
				column.put("SEARCH_VALUES", generateOptions(columnName));

				if (columnName.equals("MODULE")) {
					column.put("searchColWidth", "130px");
				} else {
					column.put("searchColWidth", "120px");
				}
			}
		}

		return columnList;
	}

	/**
	 * Returns one page of rows. The query fetches every matching history row together with its
	 * details, and paging happens in memory: startIndex is 1-based and counted per history row.
	 * For example, startIndex 11 and range 10 skip rows 1–10 and stop once rows 11–20 are added.
	 */
	public static JSONArray getNotificationHistoryRows(JSONObject params, Long loginId, AdventNetResourceBundle rb)
			throws Exception {

		JSONArray notificationHistoryRows = new JSONArray();

		int startIndex = params.getInt("startIndex");
		int range = params.getInt("range");
		String sortCol = params.getString("sortCol");
		boolean sortingOrder = params.getBoolean("sortingOrder");
		JSONObject selectedDateRange = params.getJSONObject("selectedDateRange");

		boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));

		// When the request comes from paging navigation, the chosen page size is stored as the
		// login's default for this view.
		if (params.optBoolean("isNavigate", false)) {
			NavigateRangeUtil.setDefaultRange("NotificationHistory", range, loginId);
		}

		// Cell values are built from the default view's columns, not from the login's own view
		// used in getColumnList.
		Long cvId = ColumnConfiguration.getDefaultCvId("NotificationHistory");
		ArrayList columnList = ColumnConfiguration.getViewColumnList(cvId);

		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMNotificationHistory"));
		query.addSelectColumn(Column.getColumn(null, "*"));

		query.addSortColumn( new SortColumn(Column.getColumn("ADSMNotificationHistory", sortCol), sortingOrder));

		Criteria criteria = NotificationHistoryAuditUtil.getTimeIntervalCriteria(
				selectedDateRange.getString("startDate"), selectedDateRange.getString("endDate"),
				"ADSMNotificationHistory", "AUDIT_TIME", true);

		// Uses the same date and search filters as getNotificationHistoryCount, so the total
		// matches the pages.
		query.setCriteria(criteria.and(getNotificationHistorySearchCriteria(params.optJSONObject("searchString"))));

		query.addJoin(new Join("ADSMNotificationHistory", "ADSMNotificationHistoryDetails",
				new String[] { "NOTIFICATION_ID" }, new String[] { "NOTIFICATION_ID" }, 1));

		DataObject dataObj = CommonUtil.getPersistence().get(query);

		Iterator it = dataObj.getRows("ADSMNotificationHistory");
		int currentIndex = 1;

		while (it.hasNext()) {

			Row row = (Row) it.next();

			if (currentIndex++ < startIndex) {
				continue;
			}

			// Selects this notification's detail rows from the already-fetched DataObject, so
			// STATUS and DETAILS need no extra query per row.
			Criteria crit = new Criteria(Column.getColumn("ADSMNotificationHistoryDetails", "NOTIFICATION_ID"),
					row.get("NOTIFICATION_ID"), 0);

			JSONObject prop = new JSONObject();

			for (Object column : columnList) {

				HashMap columnMap = (HashMap) column;
				String columnName = (String) columnMap.get("COLUMN_NAME");

				// These columns hold resource keys, which are translated through rb before
				// display.
				List<String> asList = Arrays.asList(new String[] { "TEMPLATE_NAME", "MODULE", "TRIGGERED_BY", "SOURCE" });
				if (asList.contains(columnName)) {
					prop.put(columnName, rb.getString((String) row.get(columnName)));
				} else if (columnName.equals("FORMAT")) {
					prop.put(columnName,
							rb.getString(NotificationHistoryAuditUtil.getNotificationFormat((String) row.get(columnName))));
				} else if (columnName.equals("STATUS")) {
					// Writes both STATUS and STATUS_ICN_CLASS into prop, rather than a single
					// value under columnName.
					fillNotificationStatus(prop, dataObj.getRows("ADSMNotificationHistoryDetails", crit), rb);
				} else if (columnName.equals("AUDIT_TIME")) {
					prop.put(columnName,
							DateTimeUtil.formatDate(((Date) row.get(columnName)).getTime(), loginId));
				} else if (columnName.equals("DETAILS")) {
					prop.put(columnName, getNotificationDetails(
							dataObj.getRows("ADSMNotificationHistoryDetails", crit), rb));
				} else {
					prop.put(columnName, (Object) row.get(columnName));
				}

				// Runs after the generic branch above has already stored the translated value.
				// When the ZMONIT_ENABLED parameter is true, the fixed display name in the literal
				// is replaced by the value of the zmonit resource key.
				if (columnName.equals("TRIGGERED_BY") && isZMONITEnabled) {
					String triggeredBy = rb.getString((String) row.get(columnName));
					if (triggeredBy.contains("ADManager Plus Authentication")) {
						prop.put(columnName, triggeredBy.replace("ADManager Plus Authentication",
								rb.getString("admp.common.zmonit_admp_disp_name")));
					}
				}
			}

			notificationHistoryRows.put(prop);

			// Stops as soon as range rows are collected. If fewer rows remain, the page is simply
			// shorter.
			if (notificationHistoryRows.length() == range) {
		        break;
			}
		}

		return notificationHistoryRows;
	}

	/**
	 * Reduces a notification's detail rows to one status. It is partial success when both outcomes
	 * occur, success when only successes occur, and failed otherwise. An empty iterator leaves
	 * both flags false, so it yields the failed text and the critical icon.
	 */
	public static void fillNotificationStatus(JSONObject prop, Iterator it, AdventNetResourceBundle rb) {

		boolean hasSuccess = false;
		boolean hasFailed = false;

		while (it.hasNext()) {

			Row row = (Row) it.next();

			if ((Boolean) row.get("IS_SUCCESS")) {
				hasSuccess = true;
			} else {
				hasFailed = true;
			}
		}

		String partialSuccessMsgKey;

		if (hasSuccess && hasFailed) {
			partialSuccessMsgKey = "admp.admin.notification_history.status.partial_success";
		} else {
			partialSuccessMsgKey = hasSuccess ? "admp.admin.notification_history.status.success"
					: "admp.admin.notification_history.status.failed";
		}

		prop.put("STATUS", rb.getString(partialSuccessMsgKey));
		prop.put("STATUS_ICN_CLASS",
				((hasSuccess && hasFailed) ? "icn-warning-info"
						: (hasSuccess ? "icn-alert-success-xsm" : "icn-alert-critical-xsm")) + " admp-mr-5 admp-mt-1");
	}

	/**
	 * Builds the nested DETAILS value, with one entry per recipient detail row: recipient,
	 * translated outcome, cleaned status message and icon class. isMoreExists is set to true
	 * whatever the number of rows.
	 */
	public static JSONObject getNotificationDetails(Iterator it, AdventNetResourceBundle rb) throws Exception {

		JSONObject notificationDetails = new JSONObject();
		JSONArray values = new JSONArray();

		while (it.hasNext()) {

			Row row = (Row) it.next();
			boolean isSuccess = (boolean) row.get("IS_SUCCESS");
			String statusMessage = rb.getString((String) row.get("STATUS_MESSAGE"));

			// For these two message keys, the translated text is trimmed for the table. The first
			// loses its first "<br/>", and the second is cut just before its first "<a " tag.
			if (row.get("STATUS_MESSAGE").equals("ads.admin.server_settings.sms_settings.text.message_failed")) {
				statusMessage = statusMessage.replaceFirst("<br/>", "");
			} else if (row.get("STATUS_MESSAGE").equals("admp.admin.server_settings.not_trusted_smtp_cert")) {
				statusMessage = statusMessage.substring(0, statusMessage.indexOf("<a "));
			}

			JSONObject prop = new JSONObject();

			prop.put("RECIPIENT_ID", (Object) row.get("RECIPIENT_ID"));
			prop.put("IS_SUCCESS", rb.getString(isSuccess ? "admp.admin.notification_history.status.success"
					: "admp.admin.notification_history.status.failed"));
			prop.put("STATUS_MESSAGE", statusMessage);
			prop.put("SUCCESS_ICN_CLASS", (isSuccess ? "icn-alert-success-xsm" : "icn-alert-critical-xsm") + " admp-mr-5 admp-mt-1");

			values.put(prop);
		}

		notificationDetails.put("values", values);
		notificationDetails.put("isMoreExists", true);

		return notificationDetails;
	}

	/**
	 * Builds dropdown options whose first entry is the "all" key with an empty value. An empty
	 * value is skipped by getNotificationHistorySearchCriteria, so choosing it removes the filter.
	 * Labels and values are the same string, either a resource key or a raw stored value.
	 */
	public static JSONArray generateOptions(String columnName) {

		JSONArray options = new JSONArray();
		options.put(new JSONObject() {
			{
				put("label", "admp.common.text.all");
				put("value", "");
			}
		});

		List<String> optionList = new ArrayList<>();

		// STATUS has a fixed success/failed pair. The other columns take the distinct values
		// currently stored in the history table.
		if (columnName.equals("STATUS")) {
			optionList.addAll(Arrays.asList("admp.admin.notification_history.status.success",
					"admp.admin.notification_history.status.failed"));
		} else {

			Connection connection = null;
			DataSet dataSet = null;

			try {

				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMNotificationHistory"));

				Column distinctColumn = Column.getColumn("ADSMNotificationHistory", columnName).distinct();
				distinctColumn.setColumnAlias(columnName);
				query.addSelectColumn(distinctColumn);

				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();

				dataSet = relationalAPI.executeQuery(query, connection);

				while (dataSet.next()) {
					String option = dataSet.getAsString(columnName);
					// Stored formats are mapped to label keys: the EMAIL constant's name becomes
					// the email key, and every other value becomes the SMS key.
					// getNotificationHistorySearchCriteria maps these keys back.
					if (columnName.equals("FORMAT")) {
						option = option.equals(NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL.name())
								? "admp.deleg.hdt_deleg.cre_hdt.text_email"
								: "admp.admin.notificationTemplate.format.sms";
					}
					optionList.add(option);
				}

			} catch (Exception e) {
				// On a query failure the error is printed and the options collected so far are
				// still returned.
				e.printStackTrace();
			} finally {
				// Runs on both success and failure, so the DataSet and connection are released
				// either way.
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}

		for (String option : optionList) {
			options.put(new JSONObject().put("label", option).put("value", option));
		}

		return options;
	}

	/**
	 * Counts matching notifications with the same filters as getNotificationHistoryRows. It counts
	 * distinct NOTIFICATION_ID values, so a notification with several detail rows counts once.
	 */
	public static long getNotificationHistoryCount(JSONObject params) {

		String startDate = params.getJSONObject("selectedDateRange").getString("startDate");
		String endDate = params.getJSONObject("selectedDateRange").getString("endDate");

		JSONObject searchString = params.optJSONObject("searchString");

		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMNotificationHistory"));

		// The details table is joined only when the search filters on DETAILS or STATUS, because
		// only those criteria reference its columns.
		if (searchString != null && (searchString.has("DETAILS") || searchString.has("STATUS"))) {
			query.addJoin(new Join(Table.getTable("ADSMNotificationHistory"),
					Table.getTable("ADSMNotificationHistoryDetails"), new String[] { "NOTIFICATION_ID" },
					new String[] { "NOTIFICATION_ID" }, 1));
		}

		query.addSelectColumn(Column.getColumn("ADSMNotificationHistory", "NOTIFICATION_ID").distinct().count());

		Criteria criteria = NotificationHistoryAuditUtil.getTimeIntervalCriteria(startDate, endDate,
				"ADSMNotificationHistory", "AUDIT_TIME", true);

		criteria = criteria.and(getNotificationHistorySearchCriteria(searchString));

		query.setCriteria(criteria);

		return DBUtil.getCount(query).intValue();
	}

	/**
	 * ANDs one criterion per non-empty search entry and returns null when none applies, including
	 * for a null or empty searchObj.
	 */
	public static Criteria getNotificationHistorySearchCriteria(JSONObject searchObj) {

		Criteria criteria = null;

		if (searchObj != null && !searchObj.isEmpty()) {

			for (String columnName : searchObj.keySet()) {

				String searchStr = searchObj.optString(columnName);

				if (searchStr != null && !searchStr.isEmpty()) {

					// MODULE, TEMPLATE_NAME and SOURCE come from dropdowns and are matched as
					// whole values. Every other column is wrapped in "*", so "abc" becomes
					// "*abc*".
					String preSuf = Arrays
							.asList(new String[] { "MODULE", "TEMPLATE_NAME", "SOURCE" }).contains(columnName) ? ""
									: "*";

					// Backslashes are doubled before DBUtil.escapeDBWildChars is applied. For
					// example, a\b on TRIGGERED_BY becomes *a\\b* before escaping.
					String value = DBUtil.escapeDBWildChars(preSuf + searchStr.replaceAll("\\\\", "\\\\\\\\") + preSuf);

					Criteria crit;

					if (columnName.equals("DETAILS")) {
						crit = new Criteria(Column.getColumn("ADSMNotificationHistoryDetails", "RECIPIENT_ID"), value,
								2, Boolean.FALSE);
					} else if (columnName.equals("STATUS")) {
						// Only the exact success key searches for true. Any other value, including
						// the failed key, searches for false.
						crit = new Criteria(Column.getColumn("ADSMNotificationHistoryDetails", "IS_SUCCESS"),
								searchStr.equals("admp.admin.notification_history.status.success"),
								0, Boolean.FALSE);
					} else if (columnName.equals("FORMAT")) {
						// Reverses the mapping in generateOptions: the email key maps to EMAIL and
						// anything else to SMS. The enum name is compared, not the escaped value.
						NotificationHistoryAuditUtil.NOTIFICATION_FORMAT format = searchStr.equals("admp.deleg.hdt_deleg.cre_hdt.text_email")
								? NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL
								: NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.SMS;
						crit = new Criteria(Column.getColumn("ADSMNotificationHistory", columnName), format.name(),
								0, Boolean.FALSE);
					} else {
						crit = new Criteria(Column.getColumn("ADSMNotificationHistory", columnName), value,
								2, Boolean.FALSE);
					}

					criteria = (criteria == null) ? crit : criteria.and(crit);
				}
			}
		}

		return criteria;
	}
}
