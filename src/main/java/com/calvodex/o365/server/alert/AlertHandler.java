/*
 * Turns audit events into stored alerts and alert mails, and serves alert lists, counts, details
 * and deletion. updateAlerts walks each enabled alert profile, builds its event query with
 * getProfileQuery, and hands result pages, or threshold batches through a ThresholdNotifier, to
 * saveAlerts. saveAlerts fills O365AlertMessages rows and renders message templates, and with
 * constructEventDetails and constructMails it queues HTML mails to AlertMailer. One JSONObject per
 * profile, profileDetails, carries the shared state between these steps: customizers, settings,
 * the resource bundle and the column objects that getProfileQuery stores. The read side
 * (getAlertSummary, getRecentAlerts, getAlertDetail) narrows O365AlertMessages by delegation and
 * managed-user criteria.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.alert.threshold.AlertThresholdHandler;
import com.calvodex.o365.server.alert.threshold.ThresholdNotifier;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.es.ESDataUpdater;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.util.DelegationUtil;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;
import com.calvodex.o365.server.util.UserAgentUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	public static ESIndexer esIndexer;

	/**
	 * Same as the two-argument form, but uses the default resource bundle for report names and
	 * mail text.
	 */
	public static void updateAlerts(JSONObject auditProps) {
		updateAlerts(auditProps, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * PROFILE_ID and O365_ACCOUNT_ID must be in auditProps. If either is missing, getLong throws
	 * inside the outer try, the exception is only logged, and no profile is processed.
	 */
	public static void updateAlerts(JSONObject auditProps, ADSResourceBundle rb) {
		try {
			Long profileId = auditProps.getLong("PROFILE_ID");
			Long minTime = auditProps.optLong("MIN_EVENT_DATE", -1L);
			Long maxTime = auditProps.optLong("MAX_EVENT_DATE", -1L);
			// START_TIME and END_TIME are overwritten only when both event bounds are present. A
			// single bound leaves them as the caller gave them.
			if (minTime != -1L && maxTime != -1L) {
				auditProps.put("START_TIME", minTime);
				auditProps.put("END_TIME", maxTime);
			}
			// Selects every enabled alert-type report profile under this profile and account.
			// Several rows can match, and each one becomes its own alert run below.
			Criteria auditCrit = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), profileId, 0);
			auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "ENABLED"), true, 0));
			auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), ProfileConstants.ALERT_PROFILE, 0));
			auditCrit = auditCrit.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"), auditProps.getLong("O365_ACCOUNT_ID"), 0));
			DataObject profiles = CommonUtil.getPersistence().get("O365ReportProfiles", auditCrit);
			if (profiles.isEmpty()) {
				logger.log(Level.INFO, "No Alert Enabled for profile: " + profileId);
				return;
			}
			Iterator itr = profiles.getRows("O365ReportProfiles");
			while (itr.hasNext()) {
				// Each report profile has its own try, so an exception in one profile is logged
				// and the loop moves on to the next.
				try {
					Row r = (Row) itr.next();
					Long reportProfileId = (Long) r.get("REPORT_PROFILE_ID");
					logger.log(Level.INFO, "Processing Report profile : " + reportProfileId);
					JSONObject profileDetails = new JSONObject();
					profileDetails.put("REPORT_PROFILE_ID", reportProfileId);
					profileDetails.put("PROFILE_ID", profileId);
					profileDetails.put("MIN_EVENT_TIME", minTime);
					profileDetails.put("MAX_EVENT_TIME", maxTime);
					// REST_API_GENERATION is copied because getProfileQuery uses it to choose
					// between excluding already-alerted keys and starting the window just after
					// the last stored alert.
					profileDetails.put("REST_API_GENERATION", auditProps.optBoolean("REST_API_GENERATION"));
					if (auditProps.has("NEXT_START_TIME")) {
						profileDetails.put("NEXT_START_TIME", auditProps.getLong("NEXT_START_TIME"));
					}
					// USER_ID falls back in this order: the caller's value, then the profile's
					// CREATED_BY, then the default admin. The chosen id drives both data
					// customizers and the mail template lookup.
					if (auditProps.has("USER_ID")) {
						profileDetails.put("USER_ID", auditProps.get("USER_ID"));
					}
					else {
						if (r.get("CREATED_BY") != null) {
							profileDetails.put("USER_ID", (Long) r.get("CREATED_BY"));
						}
						else {
							profileDetails.put("USER_ID", RoleHandler.getDefaultAdminUserId());
						}
					}
					// Both customizers are stored in profileDetails because saveAlerts,
					// constructEventDetails and constructMails read them from there rather than
					// taking them as arguments.
					DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer(reportProfileId, profileDetails.getLong("USER_ID"), ProductHandler.isESEnabled);
					profileDetails.put("DATA_CUSTOMIZER", dataCustomizer);
					DataHandler.ExportDataCustomizer exportDataCustomizer = new DataHandler.ExportDataCustomizer(reportProfileId, profileDetails.getLong("USER_ID"), ProductHandler.isESEnabled);
					profileDetails.put("EXPORT_DATA_CUSTOMIZER", exportDataCustomizer);
					profileDetails.put("RESOURCE_BUNDLE", rb);
					// Later steps read keys such as THRESHOLD_ENABLED, THRESHOLD_COUNT, BASE_TABLE
					// and KEY_COLUMN from profileDetails. Nothing in this class puts those keys
					// there before this call.
					ProfileHandler.getProfileDetails(profileDetails);
					// getProfileQuery must run before the threshold branch. It stores DATE_COLUMN,
					// UNIQUE_COLUMN and ALL_COLUMNS_MAP in profileDetails, and the branch just
					// below and saveAlerts both read them.
					ReportQuery profileQuery = getProfileQuery(profileDetails);
					JSONObject alertSettings = getAlertSettings(reportProfileId);
					// Mail templates are resolved once per profile. The report_name and
					// report_profile_name macros are both set to the localized profile name, so
					// saveAlerts only has to fill the per-event placeholders.
					if (alertSettings.optBoolean("EMAIL_ALERT")) {
						HashMap<String, Object> macroValueMap = new HashMap<>();
						macroValueMap.put("report_name", rb.getString(r.get("REPORT_PROFILE_NAME").toString()));
						macroValueMap.put("report_profile_name", rb.getString(r.get("REPORT_PROFILE_NAME").toString()));
						JSONArray mailProperties = NotificationTemplateHandler.getConfiguredMailProperties("ALERT", reportProfileId, profileDetails.getLong("USER_ID"), macroValueMap);
						alertSettings.put("MAIL_PROPERTIES", mailProperties);
					}
					profileDetails.put("ALERT_SETTINGS", alertSettings);
					// In threshold mode the handler gets the count and duration, and calls the
					// notifier with the unique ids of each batch it reports. Each call re-reads
					// and saves only those events.
					if (profileDetails.optBoolean("THRESHOLD_ENABLED")) {
						AlertThresholdHandler alertThresholdHandler = new AlertThresholdHandler(profileDetails.getInt("THRESHOLD_COUNT"), profileDetails.getInt("THRESHOLD_DURATION"));
						DBColumn dateCol = (DBColumn) profileDetails.get("DATE_COLUMN");
						dateCol.setColumnAlias(dateCol.getColumnName());
						alertThresholdHandler.setDateColumn(dateCol);
						alertThresholdHandler.setUniqueColumn((DBColumn) profileDetails.get("UNIQUE_COLUMN"));
						// Threshold column ids are mapped to DBColumn objects through the map that
						// getProfileQuery stored. An id absent from that map adds a null entry to
						// the group-by list.
						if (profileDetails.has("THRESHOLD_COLUMNS") && profileDetails.getJSONArray("THRESHOLD_COLUMNS").length() > 0) {
							JSONArray thresholdColumns = profileDetails.getJSONArray("THRESHOLD_COLUMNS");
							HashMap<Long, DBColumn> allColumnsMap = (HashMap) profileDetails.get("ALL_COLUMNS_MAP");
							ArrayList<DBColumn> groupByColumns = new ArrayList<>();
							for (int i = 0; i < thresholdColumns.length(); i++) {
								DBColumn column = allColumnsMap.get(thresholdColumns.getLong(i));
								groupByColumns.add(column);
							}
							alertThresholdHandler.setGroupByColumns(groupByColumns);
						}
						ThresholdNotifier notifier = new ThresholdNotifier() {
							@Override
							public void notifyBatch(Object[] uniqueIds, JSONObject properties) {
								AlertHandler.saveAlerts(profileDetails, uniqueIds, properties);
							}
						};
						// processQuery runs the profile query itself, so no paging happens here in
						// threshold mode.
						alertThresholdHandler.processQuery(profileQuery, notifier);
					}
					else {
						// Non-threshold profiles are read in pages of 1000. For totalCount 2500,
						// maxPageNav is 3 and startCount runs 1, 1001, 2001. For exactly 1000 it
						// is 1. For 0 it is 0, so the loop never runs and no alert is saved.
						int totalCount = profileQuery.getResultSize();
						int recPerPage = 1000;
						int pageNav = 1;
						int startCount = 1;
						int maxPageNav = (totalCount / recPerPage == 0 && totalCount != 0 ? 1 : totalCount % recPerPage == 0 ? totalCount / recPerPage : (totalCount / recPerPage) + 1);
						while (pageNav <= maxPageNav) {
							if (pageNav == -1 || pageNav > (maxPageNav)) {
								if ((totalCount % recPerPage) == 0) {
									pageNav = maxPageNav;
								}
								else {
									pageNav = maxPageNav + 1;
								}
							}
							// startCount is 1-based: page n starts at 1000*(n-1)+1, so page 2
							// starts at 1001.
							startCount = (totalCount != 0 ? 1 + ((recPerPage * pageNav) - recPerPage) : 0);
							startCount = (startCount < 0 ? 0 : startCount);
							profileQuery.setRange(startCount, recPerPage);
							pageNav++;
							QueryResult queryResult = null;
							// A failing page is logged and the next page still runs. The finally
							// block releases the connection of every page that executed.
							try {
								queryResult = profileQuery.execute();
								saveAlerts(profileDetails, queryResult);
							}
							catch (Exception e) {
								logger.log(Level.SEVERE, e.getMessage(), e);
							}
							finally {
								if (queryResult != null) {
									queryResult.closeConnection();
								}
							}
						}
					}
					logger.log(Level.INFO, "Alerts completed Report profile : " + reportProfileId);
				}
				catch (Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}

			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Reads the alert settings of one report profile, joined with its O365ReportProfiles row and
	 * restricted to PROFILE_TYPE 2. Every column of the first O365AlertProfileSettings row becomes
	 * a JSON key, and THRESHOLD_COLUMNS, stored as text, is parsed into a JSONArray. No match
	 * yields an empty object, so EMAIL_ALERT reads as false and no mail is prepared.
	 */
	private static JSONObject getAlertSettings(Long reportProfileId) throws DataAccessException, JSONException {
		JSONObject alertSetting = new JSONObject();
		List<String> tables = new ArrayList();
		tables.add("O365ReportProfiles");
		tables.add("O365AlertProfileSettings");
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, 0);
		c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), (long) 2, 0));
		DataObject obj = CommonUtil.getPersistenceLite().get(tables, c);
		if (!obj.isEmpty()) {
			Row settingRow = obj.getFirstRow("O365AlertProfileSettings");
			for (String key : settingRow.getColumns()) {
				if (key.equalsIgnoreCase("THRESHOLD_COLUMNS") && settingRow.get(key) != null) {
					alertSetting.put(key, new JSONArray((String) settingRow.get(key)));
				}
				else {
					alertSetting.put(key, settingRow.get(key));
				}
			}
		}
		return alertSetting;
	}

	/**
	 * Builds the event query for one alert profile and records DATE_COLUMN, UNIQUE_COLUMN and
	 * ALL_COLUMNS_MAP in profileDetails for later steps. The time-period component is excluded and
	 * hidden columns are included, so the key, account and date columns reach saveAlerts.
	 * MIN_EVENT_TIME and MAX_EVENT_TIME must be present, because getLong throws otherwise. Where
	 * possible, the event window starts after the newest stored alert of this profile, so events
	 * at or before that time are not read again.
	 */
	public static ReportQuery getProfileQuery(JSONObject profileDetails) throws Exception {
		AuditReportHandler instance = new AuditReportHandler(profileDetails);
		instance.setExcludeComponents(new String[]{"DB_TIME_PERIOD"});
		instance.setIncludeHiddenColumns(true);
		Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
		Long accountId = profileDetails.getLong("O365_ACCOUNT_ID");
		Long minEventTime = profileDetails.getLong("MIN_EVENT_TIME");
		Long maxEventTime = profileDetails.getLong("MAX_EVENT_TIME");
		Long nextStartTime = (profileDetails.has("NEXT_START_TIME")) ? profileDetails.getLong("NEXT_START_TIME") : null;
		ReportQuery profileQuery = instance.getQuery(profileDetails);
		DBColumn dateColumn = instance.getEventDateColumn();
		DBColumn uniqueColumn = instance.getPkColumn();
		HashMap<Long, DBColumn> allColumnsMap = instance.getColumnIdMap();
		// For threshold profiles the select list is built in order: the threshold columns
		// (ascending), then the date column with a TERMS aggregation, then the unique column.
		// Sorting is by the threshold columns and then the date, so the events of one group arrive
		// in time order. Grouping is applied only when threshold columns exist.
		if (profileDetails.optBoolean("THRESHOLD_ENABLED")) {
			List<DBColumn> selectColumns = new ArrayList<>();
			List<DBColumn> sortColumns = new ArrayList<>();
			boolean groupByEnabled = false;
			if (profileDetails.has("THRESHOLD_COLUMNS") && profileDetails.getJSONArray("THRESHOLD_COLUMNS").length() > 0) {
				groupByEnabled = true;
				JSONArray thresholdColumns = profileDetails.getJSONArray("THRESHOLD_COLUMNS");
				for (int i = 0; i < thresholdColumns.length(); i++) {
					DBColumn column = allColumnsMap.get(thresholdColumns.getLong(i));
					column.setSortAsc(true);
					selectColumns.add(column);
					sortColumns.add(column);
				}
			}
			selectColumns.add(dateColumn);
			selectColumns.add(uniqueColumn);
			uniqueColumn.setSortBy(false);
			dateColumn.setSortAsc(true);
			dateColumn.setSortBy(true);
			dateColumn.setAggFunction(Operator.TERMS);
			sortColumns.add(dateColumn);
			profileQuery.setSortColumns(sortColumns);
			profileQuery.setSelectColumns(selectColumns);
			if (groupByEnabled) {
				profileQuery.setGroupByColumns(selectColumns);
			}
		}
		Timestamp lastUpdatedTime = null;
		try {
			// Looks up the newest CREATION_TIME stored for this profile by sorting descending with
			// a one-row range. lastUpdatedTime stays null when no alert exists or the lookup
			// fails, and the window logic below then behaves as on a first run.
			ReportQuery reportQuery = QueryUtil.getReportQuery();
			reportQuery.setBaseTable("O365AlertMessages");
			reportQuery.addSelectColumn(new DBColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME"));
			reportQuery.setCriteria(new Criteria(DBColumn.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), reportProfileId, 0));
			reportQuery.setRange(1, 1);
			DBColumn sortColumn = new DBColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME");
			sortColumn.setSortable(true);
			sortColumn.setSortAsc(false);
			reportQuery.addSortColumn(sortColumn);
			QueryResult result = null;
			List<ESIndexSplittingHandler.MetaIndex> indices = ESIndexSplittingHandler.getDataSplitIndices("o365alertmessages");
			// With split Elasticsearch indices, a first query runs with the bounds shown. Only
			// when it returns no row are the split indices scanned.
			if (ProductHandler.isESEnabled && !indices.isEmpty()) {
				reportQuery.setMinMaxTime(Long.MAX_VALUE, Long.MIN_VALUE);
				result = reportQuery.execute();
				if (!result.next()) {
					// Search the split indices in batches of 10 for the latest alert time
					int count = 0;
					List<Long> minMillsList = new ArrayList<>();
					List<Long> maxMillsList = new ArrayList<>();
					for (ESIndexSplittingHandler.MetaIndex index : indices) {
						if (index.minDateInMillis != null) {
							minMillsList.add(index.minDateInMillis);
						}
						if (index.maxDateInMillis != null) {
							maxMillsList.add(index.maxDateInMillis);
						}
						count++;
						// Example with 23 indices: queries run after the 10th, 20th and 23rd
						// index. Each is bounded by the smallest minDateInMillis and the largest
						// maxDateInMillis of its group, and the first hit stops the scan.
						if (count == indices.size() || count % 10 == 0) {
							reportQuery.setMinMaxTime(Collections.min(minMillsList), Collections.max(maxMillsList));
							result = reportQuery.execute();
							if (result.next()) {
								lastUpdatedTime = (Timestamp) result.getAsDate("O365AlertMessages/CREATION_TIME");
								break;
							}
							minMillsList = new ArrayList<>();
							maxMillsList = new ArrayList<>();
						}

					}
				}
				else {
					lastUpdatedTime = (Timestamp) result.getAsDate("O365AlertMessages/CREATION_TIME");
				}
			}
			else {
				result = reportQuery.execute();
				if (result.next()) {
					lastUpdatedTime = (Timestamp) result.getAsDate("O365AlertMessages/CREATION_TIME");
				}
				result.closeConnection();
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		// The base criteria limit events to the profile's account. The window criteria and the key
		// exclusions below are ANDed onto it.
		Criteria criteria = new Criteria(DBColumn.getColumn(profileDetails.optString("BASE_TABLE", null), "O365_ACCOUNT_ID", "O365_ACCOUNT_ID"), accountId, 0);
		// Existing alert keys are collected only when Elasticsearch is off, or for REST API
		// generation without thresholds. In every other case, starting the window after
		// lastUpdatedTime is the only guard against repeats.
		if (!ProductHandler.isESEnabled || (profileDetails.optBoolean("REST_API_GENERATION") && !profileDetails.optBoolean("THRESHOLD_ENABLED"))) {
			ReportQuery reportQuery = QueryUtil.getReportQuery();
			reportQuery.setBaseTable("O365AlertMessages");
			reportQuery.addSelectColumn(new DBColumn("O365AlertMessages", "OBJECT_ID", "O365AlertMessages/OBJECT_ID"));
			Date lowerLimitObject = null;
			Date maxEventDateObject = new Date(maxEventTime);
			Criteria c = new Criteria(DBColumn.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), reportProfileId, 0);
			// The collection window starts at lastUpdatedTime when that is older than
			// MIN_EVENT_TIME, otherwise at MIN_EVENT_TIME, and ends at MAX_EVENT_TIME. Example: a
			// last alert at 1000 with bounds 5000-9000 gives 1000-9000, and a last alert at 6000
			// gives 5000-9000.
			if (lastUpdatedTime != null && lastUpdatedTime.getTime() < minEventTime) {
				lowerLimitObject = new Date(lastUpdatedTime.getTime());
				c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("O365AlertMessages", "CREATION_TIME"), new Date[]{lowerLimitObject, maxEventDateObject}, 14));
			}
			else {
				lowerLimitObject = new Date(minEventTime);
				c = DBUtil.andCriteria(c, new Criteria(Column.getColumn("O365AlertMessages", "CREATION_TIME"), new Date[]{lowerLimitObject, maxEventDateObject}, 14));
			}
			reportQuery.setCriteria(c);
			reportQuery.setMinMaxTime(lowerLimitObject.getTime(), maxEventDateObject.getTime());
			reportQuery.setPageOperation(Operator.NEXT);
			List<Object> existingAlertPKs = new ArrayList();
			// Uses the same 1000-row paging as updateAlerts. A failed page is logged, and the
			// OBJECT_IDs gathered from the other pages are still used.
			int totalCount = reportQuery.getResultSize();
			int recPerPage = 1000;
			int pageNav = 1;
			int startCount = 1;
			int maxPageNav = (totalCount / recPerPage == 0 && totalCount != 0 ? 1 : totalCount % recPerPage == 0 ? totalCount / recPerPage : (totalCount / recPerPage) + 1);
			while (pageNav <= maxPageNav) {
				if (pageNav == -1 || pageNav > (maxPageNav)) {
					if ((totalCount % recPerPage) == 0) {
						pageNav = maxPageNav;
					}
					else {
						pageNav = maxPageNav + 1;
					}
				}
				startCount = (totalCount != 0 ? 1 + ((recPerPage * pageNav) - recPerPage) : 0);
				startCount = (startCount < 0 ? 0 : startCount);
				reportQuery.setRange(startCount, recPerPage);
				pageNav++;
				QueryResult result = null;
				try {
					result = reportQuery.execute();
					while (result.next()) {
						existingAlertPKs.add(result.getValue("O365AlertMessages/OBJECT_ID"));
					}
				}
				catch (Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}
				finally {
					if (result != null) {
						result.closeConnection();
					}
				}
			}

			logger.log(Level.INFO, "Size of existing alerts for reportProfileId - " + reportProfileId + " between " + lowerLimitObject + " and " + maxEventDateObject + " is " + existingAlertPKs.size());
			// The collected OBJECT_IDs go into a criteria on the profile's KEY_COLUMN, which is
			// ANDed onto the base criteria. An empty list adds nothing.
			if (existingAlertPKs.size() != 0) {
				Criteria excludeAlertsCriteria = new Criteria(DBColumn.getColumn(profileDetails.optString("BASE_TABLE", null), profileDetails.optString("KEY_COLUMN", null)), existingAlertPKs.toArray(), 9, true);
				criteria = DBUtil.andCriteria(criteria, excludeAlertsCriteria);
			}
		}
		// With both bounds set, the date window ends at MAX_EVENT_TIME. It starts 1 ms after
		// lastUpdatedTime when an alert exists and the profile is threshold-based, not
		// REST-generated, or last alerted before MIN_EVENT_TIME; otherwise it starts at
		// MIN_EVENT_TIME. Example with a last alert at 6000 and bounds 5000-9000: a non-REST
		// profile reads 6001-9000, while REST without thresholds reads 5000-9000 and relies on the
		// key exclusion above.
		if (!minEventTime.equals(-1L) && !maxEventTime.equals(-1L)) {
			if (lastUpdatedTime != null && (profileDetails.optBoolean("THRESHOLD_ENABLED") || !profileDetails.optBoolean("REST_API_GENERATION") || lastUpdatedTime.getTime() < minEventTime)) {
				criteria = DBUtil.andCriteria(criteria, new Criteria(dateColumn, new Date[]{new Date(lastUpdatedTime.getTime() + 1), new Date(maxEventTime)}, 14));
			}
			else {
				criteria = DBUtil.andCriteria(criteria, new Criteria(dateColumn, new Date[]{new Date(minEventTime), new Date(maxEventTime)}, 14));
			}
		}
		else if (nextStartTime != null && dateColumn != null) {
			// Without both bounds, NEXT_START_TIME plus 1 ms is used as the limit when it is
			// given, else MIN_EVENT_TIME alone. With neither, no date criteria is added.
			criteria = DBUtil.andCriteria(criteria, new Criteria(dateColumn, new Date(nextStartTime + 1), 5, false));
		}
		else if (!minEventTime.equals(-1L)) {
			criteria = DBUtil.andCriteria(criteria, new Criteria(dateColumn, new Date(minEventTime), 4));
		}
		profileQuery.addCriteria(criteria);
		// When no sort was set, which is the non-threshold case, results are sorted ascending by
		// event date. With no date column, addSortColumn receives null.
		if (profileQuery.getSortColumns().size() == 0) {
			DBColumn sort = null;
			if (dateColumn != null) {
				dateColumn.setSortable(true);
				dateColumn.setSortAsc(true);
				sort = dateColumn;
			}
			profileQuery.addSortColumn(sort);
		}
		// When no bounds were supplied, the -1 defaults pass straight through to setMinMaxTime.
		profileQuery.setMinMaxTime(minEventTime, maxEventTime);
		profileQuery.setPageOperation(Operator.NEXT);
		profileDetails.put("DATE_COLUMN", dateColumn);
		profileDetails.put("UNIQUE_COLUMN", uniqueColumn);
		profileDetails.put("ALL_COLUMNS_MAP", (Object) allColumnsMap);
		return profileQuery;

	}

	/**
	 * Called through the threshold notifier for one batch. It rebuilds the profile query, narrows
	 * it to the batch's unique ids, sorts by event date and limits the range to the batch size. It
	 * then gives the batch a fresh THRESHOLD_EVENT_ID from the sequence, so all of its rows share
	 * that id. The refreshed column objects replace the earlier ones in profileDetails. Any
	 * failure is logged and the batch is dropped.
	 */
	private static void saveAlerts(JSONObject profileDetails, Object[] uniqueIds, JSONObject thresholdProperties) {
		QueryResult queryResult = null;
		try {
			AuditReportHandler instance = new AuditReportHandler(profileDetails);
			instance.setIncludeHiddenColumns(true);
			instance.setExcludeComponents(new String[]{"DB_TIME_PERIOD"});
			ReportQuery profileQuery = instance.getQuery(profileDetails);
			DBColumn uniqueColumn = instance.getPkColumn();
			Criteria modifiedCriteria = DBUtil.andCriteria(profileQuery.getCriteria(), new Criteria(uniqueColumn, uniqueIds, 8));
			profileQuery.setCriteria(modifiedCriteria);
			DBColumn dateColumn = instance.getEventDateColumn();
			dateColumn.setSortAsc(true);
			dateColumn.setSortBy(true);
			profileQuery.addSortColumn(dateColumn);
			profileQuery.setPageOperation(Operator.NEXT);
			profileQuery.setRange(0, uniqueIds.length);
			profileDetails.put("ALL_COLUMNS_MAP", (Object) instance.getColumnIdMap());
			profileDetails.put("DATE_COLUMN", dateColumn);
			profileDetails.put("UNIQUE_COLUMN", instance.getPkColumn());
			queryResult = profileQuery.execute();
			DBColumn thresholdColumn = new DBColumn((Column) Column.getColumn("O365AlertMessages", "THRESHOLD_EVENT_ID"));
			thresholdColumn.setDataType(ColumnDataType.BIGINT);
			// The new id is added to the notifier's own properties object. It therefore also ends
			// up in the stored THRESHOLD_PROPERTIES and in the properties copied for the batch
			// mail.
			thresholdProperties.put("THRESHOLD_EVENT_ID", DBUtil.getNextSequenceValue(thresholdColumn));
			saveAlerts(profileDetails, queryResult, thresholdProperties);
		}
		catch (NullPointerException ne) {
			logger.log(Level.SEVERE, "saveAlerts : NullPointerException", ne);
			return;
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return;
		}
		finally {
			if (queryResult != null) {
				queryResult.closeConnection();
			}
		}
	}

	/**
	 * Non-threshold form: thresholdProps is read only when THRESHOLD_ENABLED is set, so passing
	 * null is fine here.
	 */
	private static void saveAlerts(JSONObject profileDetails, QueryResult queryResult) {
		saveAlerts(profileDetails, queryResult, null);
	}

	/**
	 * Converts each result row into an O365AlertMessages row and collects mails. It then writes
	 * all rows in one addOrUpdate call and queues the mails only after that write. The query
	 * result must stay open for the whole loop, because constructEventDetails and constructMails
	 * read the current row through it. An exception outside the per-row mail block aborts the
	 * whole save, including rows already built.
	 */
	private static void saveAlerts(JSONObject profileDetails, QueryResult queryResult, JSONObject thresholdProps) {
		try {
			Long reportProfileId = profileDetails.getLong("REPORT_PROFILE_ID");
			JSONObject alertSetting = profileDetails.getJSONObject("ALERT_SETTINGS");
			boolean thresholdEnabled = profileDetails.optBoolean("THRESHOLD_ENABLED");
			HashMap<Long, DBColumn> allColumnsMap = (HashMap) profileDetails.get("ALL_COLUMNS_MAP");
			DataHandler.DataCustomizer dataCustomizer = (DataHandler.DataCustomizer) profileDetails.get("DATA_CUSTOMIZER");
			DataHandler.ExportDataCustomizer exportDataCustomizer = (DataHandler.ExportDataCustomizer) profileDetails.get("EXPORT_DATA_CUSTOMIZER");
			SimpleDateFormat sdf = dataCustomizer.getSimpleDateFormat();
			DBColumn dateColumn = (DBColumn) profileDetails.get("DATE_COLUMN");
			DBTable table = null;
			// The Elasticsearch table takes its columns from the alert profile column list, while
			// the database table is keyed by ALERT_UNIQUE_ID. In both cases schema maps column
			// names to positions in alertRow.
			if (ProductHandler.isESEnabled) {
				table = new DBTable("O365AlertMessages", ProfileHandler.getAlertProfileColumns());
			}
			else {
				table = new DBTable("O365AlertMessages");
				table.setPkColumn("ALERT_UNIQUE_ID");
			}
			Hashtable<String, Integer> schema = table.getSchema();
			DBTableUpdater updater = (ProductHandler.isESEnabled) ? new ESDataUpdater() : new DefaultDBUpdater();
			boolean sendNotification = alertSetting.optBoolean("EMAIL_ALERT");
			ArrayList<JSONObject> mails = new ArrayList();
			StringBuilder eventDetailsBuilder = new StringBuilder();
			int count = 0;
			while (queryResult.next()) {
				count++;
				// Each row restarts from the raw ALERT_MESSAGE template, so placeholders filled
				// for one event never carry over into the next.
				String alertMsgReport = alertSetting.optString("ALERT_MESSAGE", null);
				Object alertRow[] = new Object[schema.size()];
				// Every profile column is visited, hidden or not: KEY_COLUMN feeds OBJECT_ID and
				// O365_ACCOUNT_ID is copied even when those columns are not shown.
				for (Long columnId : allColumnsMap.keySet()) {
					DBColumn column = allColumnsMap.get(columnId);
					String valueString = "", columnAlias = (column.getColumnAlias() == null) ? column.getColumnName() : column.getColumnAlias(), columnName = column.getColumnName();
					if (columnName.equalsIgnoreCase(profileDetails.optString("KEY_COLUMN", null))) {
						alertRow[schema.get("OBJECT_ID")] = queryResult.getValue(columnAlias);
					}
					if (columnName.equalsIgnoreCase("O365_ACCOUNT_ID")) {
						alertRow[schema.get("O365_ACCOUNT_ID")] = queryResult.getValue(columnAlias);
					}
					// Placeholder rules: a null value becomes '-', and a hidden column that has a
					// value becomes an empty string. Dates are formatted with the customizer's
					// date format, and other values pass through the export customizer. Example:
					// the template 'Logon by %CALLER%' with CALLER 'abc' gives 'Logon by abc'.
					if (queryResult.getValue(columnAlias) != null) {
						Object value = null;
						if (!column.isHidden()) {
							if (column.getColumnDataType().isDateColumn()) {
								value = queryResult.getAsDate(columnAlias);
								value = sdf.format(((Timestamp) value).getTime());
							}
							else {
								value = exportDataCustomizer.getCustomizedData(queryResult.getValue(columnAlias), column.getColumnDataType(), null);
							}
							valueString = value.toString();
						}
						ColumnDataType columnDataType = column.getColumnDataType();
						// CLIENT columns are matched by the string form of the data type rather
						// than the column name, and a JSON value contributes only its HEADING, or
						// '-' when that is absent. quoteReplacement keeps any $ or backslash in a
						// value literal instead of treating it as a group reference.
						if (columnDataType.equals(ColumnDataType.CLIENT)) {
							if (value instanceof JSONObject) {
								valueString = ((JSONObject) value).optString("HEADING", "-");
							}
							alertMsgReport = alertMsgReport.replaceAll("%" + columnDataType + "%", Matcher.quoteReplacement(valueString));
						}
						else {
							alertMsgReport = alertMsgReport.replaceAll("%" + columnName + "%", Matcher.quoteReplacement(valueString));
						}
					}
					else {
						alertMsgReport = alertMsgReport.replaceAll("%" + columnName + "%", Matcher.quoteReplacement("-"));
					}
				}

				alertRow[schema.get("ALERT_MESSAGE")] = alertMsgReport;
				alertRow[schema.get("REPORT_PROFILE_ID")] = reportProfileId;
				alertRow[schema.get("SEVERITY")] = alertSetting.get("SEVERITY");
				// TARGET, CALLER and CALLER_SEQ_ID are read through the aliases named in
				// profileDetails, and only when those keys exist.
				if (profileDetails.has("TARGET_COLUMN")) {
					alertRow[schema.get("TARGET")] = queryResult.getValue(profileDetails.optString("TARGET_COLUMN", null));
				}
				if (profileDetails.has("CALLER_COLUMN")) {
					alertRow[schema.get("CALLER")] = queryResult.getValue(profileDetails.optString("CALLER_COLUMN", null));
				}
				if (profileDetails.has("LICENSE_COLUMN")) {
					alertRow[schema.get("CALLER_SEQ_ID")] = queryResult.getValue(profileDetails.optString("LICENSE_COLUMN", null));
				}
				if (dateColumn != null) {
					alertRow[schema.get("CREATION_TIME")] = queryResult.getValue(dateColumn.getColumnAlias());
				}
				// Every row of a threshold batch gets the batch's THRESHOLD_EVENT_ID. Only the row
				// whose 1-based position equals BATCH_COUNT gets ALERT_TYPE 2 and the serialized
				// threshold properties; the others get 3. For example, a batch of 4 rows stores
				// types 3, 3, 3, 2.
				if (thresholdEnabled) {
					alertRow[schema.get("THRESHOLD_EVENT_ID")] = thresholdProps.get("THRESHOLD_EVENT_ID");
					int batchCount = thresholdProps.getInt("BATCH_COUNT");
					if (count == batchCount) {
						alertRow[schema.get("ALERT_TYPE")] = 2;
						alertRow[schema.get("THRESHOLD_PROPERTIES")] = thresholdProps.toString();
					}
					else {
						alertRow[schema.get("ALERT_TYPE")] = 3;
					}
				}
				// Business-hour values are copied from the result only when Elasticsearch is on.
				if (ProductHandler.isESEnabled) {
					alertRow[schema.get("BH_DAY_OF_WEEK")] = queryResult.getValue("BH_DAY_OF_WEEK");
					alertRow[schema.get("BH_MINUTE_OF_DAY")] = queryResult.getValue("BH_MINUTE_OF_DAY");
				}
				DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(null, alertRow, false);
				table.addRow(dbTableRow);
				// A mail error for one row is logged without stopping the storage of the remaining
				// rows.
				try {
					if (sendNotification) {
						boolean includeEventDetails = alertSetting.optBoolean("INCLUDE_EVENT_DETAILS");
						if (includeEventDetails) {
							// Threshold batches keep appending one table row per event to a shared
							// builder. Otherwise the builder is replaced for each event, so each
							// mail shows only its own event.
							eventDetailsBuilder = (thresholdEnabled) ? eventDetailsBuilder : new StringBuilder();
							constructEventDetails(profileDetails, eventDetailsBuilder, queryResult);
						}
						// A threshold batch produces its mails once, on its last row, with every
						// threshold property copied into additionalDetails next to the open query
						// result.
						if (thresholdEnabled && count == thresholdProps.getInt("BATCH_COUNT")) {
							JSONObject additionalDetails = new JSONObject();
							additionalDetails.put("QUERY_RESULT", queryResult);
							Iterator keys = thresholdProps.keys();
							while (keys.hasNext()) {
								String key = (String) keys.next();
								additionalDetails.put(key, thresholdProps.get(key));
							}
							// The batch mail wraps the collected rows in a table. It holds a
							// summary of the event count and time span, the threshold criteria
							// text (with localized group-by names joined by ' ,' when present),
							// and then a header cell per visible column. The headers follow the
							// same map order as constructEventDetails, so headers and cells line
							// up.
							if (includeEventDetails) {
								ADSResourceBundle rb = (ADSResourceBundle) profileDetails.get("RESOURCE_BUNDLE");
								String header = "<th style=\"vertical-align: top; border: 1px solid #556067; background-color: #556067; color: #fff; font-weight: normal; position: relative; padding: 6px 10px; font-family:verdana,'arial',helvetica,sans; font-size: 11px; text-align: left;min-width:100px;max-width:380px !important\">{0}</th>";
								StringBuilder builder = new StringBuilder();
								builder.append("<table width=\"575\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"margin-top:15px;\">");
								builder.append("<tbody>");
								builder.append("<tr>");
								builder.append("<td style=\"font-size:11px;color:#000;line-height:18px; padding:5px 0 0;font-family:verdana,'arial',helvetica,sans;\">");
								builder.append("<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#fbfbfb\" style=\"width: 100%; border-collapse: collapse; border:1px solid #e6e6e6;\">");
								builder.append("<tbody>");
								builder.append("<tr>");
								builder.append(MessageFormat.format("<td style=\"font-size:10px;color:#000;line-height:18px; padding: 10px 0 4px 10px;font-family:verdana,'arial',helvetica,sans;width:100px;\">{0}</td>", new String[]{rb.getString("o365.admin.report_profiles.threshold_details")}));
								// MIN_EVENT_TIME and MAX_EVENT_TIME are needed in thresholdProps
								// here. If either is missing, getLong throws, and that skips only
								// this batch's mail, not its stored rows.
								builder.append(MessageFormat.format("<td style=\"font-size:10px;color:#666;line-height:18px; padding: 10px 0 4px;font-family:verdana,'arial',helvetica,sans;\">: {0}</td>", new String[]{rb.handleGetObject("o365.admin.report_profiles.events_occurred_between", new String[]{thresholdProps.optString("BATCH_COUNT", null), sdf.format(new Timestamp(thresholdProps.getLong("MIN_EVENT_TIME"))), sdf.format(new Timestamp(thresholdProps.getLong("MAX_EVENT_TIME")))})}));
								builder.append("</tr>");
								builder.append("<tr>");
								builder.append(MessageFormat.format("<td style=\"font-size:10px;color:#000;line-height:18px; padding: 10px 0 4px 10px;font-family:verdana,'arial',helvetica,sans;width:100px;\">{0}</td>", new String[]{rb.getString("o365.admin.report_profiles.threshold_criteria")}));
								StringBuilder groupByColumnsBuilder = null;
								if (thresholdProps.has("GROUP_BY_COLUMNS")) {
									groupByColumnsBuilder = new StringBuilder();
									JSONArray groupByColumns = thresholdProps.getJSONArray("GROUP_BY_COLUMNS");
									for (int i = 0; i < groupByColumns.length(); i++) {
										if (i != 0) {
											groupByColumnsBuilder.append(" ,");
										}
										groupByColumnsBuilder.append(rb.getString(groupByColumns.optString(i, null)));
									}
								}
								String thresholdCriteria = (groupByColumnsBuilder == null) ? rb.handleGetObject("o365.admin.report_profiles.threshold_criteria_detail_1", new String[]{thresholdProps.optString("THRESHOLD_COUNT", null), thresholdProps.optString("THRESHOLD_DURATION", null)}) : rb.handleGetObject("o365.admin.report_profiles.threshold_criteria_detail_2", new String[]{thresholdProps.optString("THRESHOLD_COUNT", null), thresholdProps.optString("THRESHOLD_DURATION", null), groupByColumnsBuilder.toString()});
								builder.append(MessageFormat.format("<td style=\"font-size:10px;color:#666;line-height:18px; padding: 10px 0 4px;font-family:verdana,'arial',helvetica,sans;\">: {0}</td>", new String[]{thresholdCriteria}));
								builder.append("</tr>");
								builder.append("</tbody>");
								builder.append("</table>");
								builder.append("</td>");
								builder.append("</tr>");
								builder.append("<tr>");
								builder.append("<td>");
								builder.append("<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#ffffff\" style=\"width: 100%; margin-bottom:15px; border-collapse: collapse;\">");
								builder.append("<tbody>");
								builder.append("<tr>");
								for (Long columnId : allColumnsMap.keySet()) {
									DBColumn column = allColumnsMap.get(columnId);
									String columnDisplayName = rb.getString(column.getDisplayKey());
									if (!column.isHidden()) {
										builder.append(header.replace("{0}", columnDisplayName));
									}
								}
								builder.append("</tr>");
								builder.append(eventDetailsBuilder.toString());
								builder.append("</tbody>");
								builder.append("</table>");
								builder.append("</td>");
								builder.append("</tr>");
								builder.append("</tbody>");
								builder.append("</table>");
								additionalDetails.put("EVENT_DETAILS", builder.toString());
							}
							mails.addAll(constructMails(profileDetails, alertSetting.getJSONArray("MAIL_PROPERTIES"), additionalDetails));
						}
						else if (!thresholdEnabled) {
							// Without thresholds each event gets its own set of mails, built while
							// the cursor is still on that event.
							JSONObject additionalDetails = new JSONObject();
							additionalDetails.put("QUERY_RESULT", queryResult);
							if (includeEventDetails) {
								additionalDetails.put("EVENT_DETAILS", eventDetailsBuilder.toString());
							}
							mails.addAll(constructMails(profileDetails, alertSetting.getJSONArray("MAIL_PROPERTIES"), additionalDetails));
						}
					}
				}
				catch (NullPointerException e) {
					logger.log(Level.SEVERE, "", e);
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
			// All rows built in the loop are written in one call, after all mail text has been
			// built.
			updater.addOrUpdate(table, table.getRowsWithoutPK());
			// With Elasticsearch, pending writes are flushed and the alert index is refreshed
			// before returning. This lets the next lookup of the newest CREATION_TIME in
			// getProfileQuery see these alerts.
			if (ProductHandler.isESEnabled) {
				ESIndexer esIndexer = ((ESDataUpdater) updater).getExistingOrDefaultIndexer();
				esIndexer.flush();
				esIndexer.waitForCompletion();
				esIndexer.refreshIndices(new String[]{table.getTableIndexName().toLowerCase()});
			}
			// Mails are queued only after the rows are stored. An empty list queues nothing.
			if (sendNotification && mails.size() > 0) {
				AlertMailer.addToQueue(mails);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Appends HTML for the current result row to builder. In threshold mode it adds one table row
	 * with a cell per visible column, writing '-' for null so the cells stay aligned with the
	 * headers saveAlerts writes. Otherwise it adds a full Column/Value table and skips null
	 * values. Columns of the HTML-bearing types become nested tables unless their customized value
	 * is '-'. Exceptions are logged, and whatever was already appended stays in builder.
	 */
	private static void constructEventDetails(JSONObject profileDetails, StringBuilder builder, QueryResult queryResult) throws Exception {
		try {
			boolean thresholdEnabled = profileDetails.optBoolean("THRESHOLD_ENABLED");
			HashMap<Long, DBColumn> allColumnsMap = (HashMap) profileDetails.get("ALL_COLUMNS_MAP");
			DataHandler.DataCustomizer dataCustomizer = (DataHandler.DataCustomizer) profileDetails.get("DATA_CUSTOMIZER");
			ADSResourceBundle rb = (ADSResourceBundle) profileDetails.get("RESOURCE_BUNDLE");
			String columnTemplate = "<td style=\"word-wrap:break-word;font-size: 11px;border: #f0f0f0 solid 1px; padding: 6px 10px 5.5px 10px; line-height: 18px; vertical-align: top; font-family:verdana,'arial',helvetica,sans; text-align: left;;min-width:100px;max-width:380px !important\">{0}</td>";
			String nestedColumnTemplate = "<td style=\"word-wrap:break-word;font-size: 11px;border: #f0f0f0 solid 1px; line-height: 18px; vertical-align: top; font-family:verdana,'arial',helvetica,sans; text-align: left;;min-width:100px;max-width:380px !important\">{0}</td>";
			if (thresholdEnabled) {
				builder.append("<tr>");
			}
			else {
				String headerTemplate = "<th style=\"vertical-align: top; border: 1px solid #556067; background-color: #556067; color: #fff; font-weight: normal; position: relative; padding: 6px 10px; font-family:verdana,'arial',helvetica,sans; font-size: 11px; text-align: left;\">{0}</th>";
				builder.append("<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#ffffff\" style=\"width: 100%; margin-top:15px; margin-bottom:15px; border-collapse: collapse;\">");
				builder.append("<tbody>");
				builder.append("<tr>");
				builder.append(headerTemplate.replace("{0}", "Column"));
				builder.append(headerTemplate.replace("{0}", "Value"));
				builder.append("</tr>");
			}
			for (Long columnId : allColumnsMap.keySet()) {
				DBColumn column = allColumnsMap.get(columnId);
				String columnDisplayName = rb.getString(column.getDisplayKey());
				String columnAlias = (column.getColumnAlias() == null) ? column.getColumnName() : column.getColumnAlias();
				ColumnDataType columnDataType = column.getColumnDataType();
				// Date columns are read through getAsDate and other columns as raw values before
				// the customizer formats them.
				Object value = (columnDataType.isDateColumn()) ? queryResult.getAsDate(columnAlias) : queryResult.getValue(columnAlias);
				if (!column.isHidden()) {
					value = dataCustomizer.getCustomizedData(value, columnDataType, null);
					if (hasHTMLContent(columnDataType) && !value.equals("-")) { // nested table
						value = convertToHTML(new JSONObject(value.toString()), true);
					}
					if (thresholdEnabled) {
						builder.append(columnTemplate.replace("{0}", (value == null) ? "-" : toHtmlText(value)));
					}
					else if (value != null) {
						builder.append("<tr>");
						builder.append(columnTemplate.replace("{0}", columnDisplayName));
						// A StringBuilder value is HTML from convertToHTML. It goes unescaped into
						// the padding-free nested cell template, while other values are escaped.
						if (value instanceof StringBuilder) {
							builder.append(nestedColumnTemplate.replace("{0}", value.toString()));
						}
						else {
							builder.append(columnTemplate.replace("{0}", toHtmlText(value)));
						}
						builder.append("</tr>");
					}
				}
			}
			if (thresholdEnabled) {
				builder.append("</tr>");
			}
			else {
				builder.append("</tbody>");
				builder.append("</table>");
			}
		}
		catch (NullPointerException e) {
			logger.log(Level.SEVERE, "", e);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Builds one mail per entry in mailProperties from its SUBJECT and MESSAGE templates, filled
	 * from the current row of QUERY_RESULT. Null values and the two business-hour columns are
	 * skipped, so their placeholders stay as they are. Message values are HTML-escaped, except
	 * pre-built tables, while subject values use plain toString. EVENT_DETAILS, when present, is
	 * appended to the body. An exception stops the loop and returns the mails built so far.
	 */
	private static ArrayList<JSONObject> constructMails(JSONObject profileDetails, JSONArray mailProperties, JSONObject aditionalDetails) {
		ArrayList<JSONObject> mails = new ArrayList<>();
		try {
			JSONObject alertSettings = profileDetails.getJSONObject("ALERT_SETTINGS");
			DataHandler.DataCustomizer dataCustomizer = (DataHandler.DataCustomizer) profileDetails.get("DATA_CUSTOMIZER");
			for (int i = 0; i < mailProperties.length(); i++) {
				JSONObject mailObject = mailProperties.getJSONObject(i);
				JSONObject mail = new JSONObject();
				String subject = mailObject.optString("SUBJECT", null);
				String message = mailObject.optString("MESSAGE", null);
				HashMap<Long, DBColumn> allColumnsMap = (HashMap) profileDetails.get("ALL_COLUMNS_MAP");
				QueryResult queryResult = (QueryResult) aditionalDetails.get("QUERY_RESULT");
				for (Long columnId : allColumnsMap.keySet()) {
					DBColumn column = allColumnsMap.get(columnId);
					String columnName = column.getColumnName();
					String columnAlias = (column.getColumnAlias() == null) ? column.getColumnName() : column.getColumnAlias();
					ColumnDataType columnDataType = column.getColumnDataType();
					Object value = (columnDataType.isDateColumn()) ? queryResult.getAsDate(columnAlias) : queryResult.getValue(columnAlias);
					if (value != null && columnDataType != ColumnDataType.BH_DAY_OF_WEEK && columnDataType != ColumnDataType.BH_MINUTE_OF_DAY) {
						value = (columnDataType.isDateColumn()) ? queryResult.getAsDate(columnAlias) : queryResult.getValue(columnAlias);
						value = dataCustomizer.getCustomizedData(value, columnDataType, null);
						if (hasHTMLContent(columnDataType) && !value.equals("-")) { // nested table
							value = convertToHTML(value);
						}
						if (columnDataType.equals(ColumnDataType.CLIENT)) {
							message = message.replaceAll("%" + columnDataType + "%", Matcher.quoteReplacement(toHtmlText(value)));
							subject = subject.replaceAll("%" + columnDataType + "%", Matcher.quoteReplacement(value.toString()));
						}
						else {
							message = message.replaceAll("%" + columnName + "%", Matcher.quoteReplacement(toHtmlText(value)));
							subject = subject.replaceAll("%" + columnName + "%", Matcher.quoteReplacement(value.toString()));
						}
					}
				}
				if (aditionalDetails.has("EVENT_DETAILS")) {
					message += aditionalDetails.optString("EVENT_DETAILS", null);
				}
				mail.put("MESSAGE_BODY", message);
				mail.put("TO_ADDRESSES", mailObject.opt("TO_ADDRESSES"));
				mail.put("CC_ADDRESS", mailObject.opt("CC_ADDRESS"));
				mail.put("SUBJECT", subject);
				// Mail priority follows SEVERITY: 3 gives priority 1, 2 gives 3, and anything else
				// gives 5. The comparison uses equals against Long values, so a SEVERITY held as
				// another numeric type falls through to 5.
				if (alertSettings.opt("SEVERITY").equals(3L))
				{
					mail.put("MAIL_PRIORITY", 1L);
				}
				else if (alertSettings.opt("SEVERITY").equals(2L))
				{
					mail.put("MAIL_PRIORITY", 3L);
				}
				else {
					mail.put("MAIL_PRIORITY", 5L);
				}
				// Attachment fields are copied as configured. IMG_CONTENT, ATTACHMENT_TYPE and
				// DIRECTORY_PATH are read with get, so a template lacking them throws and ends
				// mail building at that entry.
				JSONObject mailAttachment = new JSONObject();
				mailAttachment.put("FILE_NAME", mailObject.opt("FILE_NAME"));
				mailAttachment.put("IMG_CONTENT", mailObject.get("IMG_CONTENT"));
				mailAttachment.put("ATTACHMENT_TYPE", mailObject.get("ATTACHMENT_TYPE"));
				mailAttachment.put("DIRECTORY_PATH", mailObject.get("DIRECTORY_PATH"));
				mail.put("ATTACHMENTS", mailAttachment);
				mail.put("HTML_FORMAT", true);
				mails.add(mail);
			}
		}
		catch (NullPointerException e) {
			logger.log(Level.SEVERE, "", e);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return mails;
	}

	/**
	 * Values already built as HTML (a StringBuilder from convertToHTML) pass through unchanged.
	 * Everything else is escaped with escapeHtml4, so '<b>' becomes '&lt;b&gt;'.
	 */
	private static String toHtmlText(Object value) {
		return (value instanceof StringBuilder) ? value.toString() : StringEscapeUtils.escapeHtml4(value.toString());
	}

	/**
	 * Six data types carry JSON that convertToHTML renders as a table. Every other type is treated
	 * as plain text.
	 */
	private static boolean hasHTMLContent(ColumnDataType columnDataType) {
		switch (columnDataType) {
			case AAD_MODIFIED_PROPERTIES:
			case MODIFIED_PROPERTIES:
			case EXTENDED_PROPERTIES:
			case ENTITY_DETAILS:
			case CLIENT:
			case POLICY_DETAILS:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Non-nested form: a full-width table with dark headers and outer margins, used for mail
	 * bodies.
	 */
	public static Object convertToHTML(Object value) {
		return convertToHTML(value, false);
	}

	/**
	 * Renders a JSONObject as an HTML table in a StringBuilder. The object holds HEADERS, an array
	 * of titles, and DATA, an array of rows where each row is an array of objects with a DATA key.
	 * The nested variant uses a light header style and no outer margins, so it fits inside another
	 * table cell. Any exception, including a value that is not such a JSONObject, is logged and
	 * the original value is returned. Callers therefore get either a StringBuilder or their own
	 * input.
	 */
	public static Object convertToHTML(Object value, boolean isNestedTable) {
		StringBuilder builder = new StringBuilder();
		try {
			String columnTemplate = "<td style=\"word-break: break-word;border: #f0f0f0 solid 1px; padding: 6px 10px 5.5px 10px; line-height: 18px; vertical-align: top; font-family:verdana,'arial',helvetica,sans; font-size: 11px; text-align: left;;min-width:100px;max-width:380px !important\">{0}</td>";
			String headerTemplate = (isNestedTable) ? "<th style=\"vertical-align: top; border: #f0f0f0 solid 1px; font-weight: bold; background-color: #EDEFEF ; position: relative; padding: 6px 10px; font-family:verdana,'arial',helvetica,sans; font-size: 11px; text-align: left;\">{0}</th>" : "<th style=\"vertical-align: top; border: 1px solid #556067; background-color: #556067; color: #fff; font-weight: normal; position: relative; padding: 6px 10px; font-family:verdana,'arial',helvetica,sans; font-size: 11px; text-align: left;\">{0}</th>";
			String tableTemplate = (isNestedTable) ? "<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#ffffff\" style=\"width: 100%; border-collapse: collapse;\">" : "<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#ffffff\" style=\"width: 100%; margin-top:15px; margin-bottom:15px; border-collapse: collapse;\">";
			builder.append(tableTemplate);
			builder.append("<tbody>");
			builder.append("<tr>");
			JSONArray headers = ((JSONObject) value).getJSONArray("HEADERS");
			for (Object header : headers) {
				builder.append(headerTemplate.replace("{0}", StringEscapeUtils.escapeHtml4(header.toString())));
			}
			builder.append("</tr>");
			JSONArray data = ((JSONObject) value).getJSONArray("DATA");
			for (int i = 0; i < data.length(); i++) {
				JSONArray dataValue = data.getJSONArray(i);
				builder.append("<tr>");
				for (int j = 0; j < dataValue.length(); j++) {
					JSONObject dataVal = dataValue.getJSONObject(j);
					for (int k = 0; k < dataVal.length() - 1; k++) {
						builder.append(columnTemplate.replace("{0}", StringEscapeUtils.escapeHtml4(dataVal.optString("DATA", "-"))));
					}
				}
				builder.append("</tr>");
			}
			builder.append("</tbody>");
			builder.append("</table>");
			return builder;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return value;
	}

	/**
	 * Purges stored alerts. With Elasticsearch, it first runs a delete on O365AlertMessages whose
	 * REPORT_PROFILE_ID criteria uses a subquery over every O365ReportProfiles id. Then, for each
	 * account whose O365AuditConfiguration row has DELETE_OLD_ALERTS true, it deletes that
	 * account's rows selected by a CREATION_TIME criteria against the date the retention period
	 * back from now. Returns early when there are no accounts.
	 */
	public static void deleteOldAlerts() throws Exception {
		if (ProductHandler.isESEnabled) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
			query.addSelectColumn(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"));
			DerivedColumn reportProfileIds = new DerivedColumn("REPORT_PROFILE_IDS", query);

			ReportQuery reportQuery = QueryUtil.getReportQuery();
			reportQuery.setBaseTable("O365AlertMessages");
			reportQuery.setCriteria(new Criteria(DBColumn.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), reportProfileIds, 9));
			QueryResult result = reportQuery.getQueryResult();
			result.deleteData(reportQuery);

		}
		JSONArray accounts = Office365Handler.getAccounts();
		if (accounts == null || accounts.length() == 0) {
			return;
		}
		DataObject dobj = CommonUtil.getPersistence().get("O365AuditConfiguration", (Criteria) null);
		if (!dobj.isEmpty()) {
			Row r;
			for (int i = 0; i < accounts.length(); i++) {
				Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
				Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
				r = dobj.getRow("O365AuditConfiguration", c);
				if (r.get("DELETE_OLD_ALERTS") != null && (Boolean) r.get("DELETE_OLD_ALERTS")) {
					Integer period = ((Long) r.get("ALERT_THRESHOLD")).intValue();
					if (period != null) {
						// Retention never drops below 90 days: 30 becomes 90, and 120 stays 120.
						// The same period in milliseconds is passed to getMetaTableNames to pick
						// the split tables, and O365AlertMessages itself is placed first in that
						// list.
						period = (period > 90 ? period : 90);
						ArrayList<String> tables = DBMetaDataHandler.getInstance().getMetaTableNames("O365AlertMessages", null, period * 24L * 60 * 60 * 1000);
						tables.add(0, "O365AlertMessages");
						for (String table : tables) {
							ReportQuery reportQuery = QueryUtil.getReportQuery();
							reportQuery.setBaseTable(table);
							Criteria crit = new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0);
							// The cutoff date is computed again for each table from the current
							// time.
							Date now = new Date();
							Calendar cal = new GregorianCalendar();
							cal.setTime(now);
							cal.add(Calendar.DATE, -(period));
							Date thresholdDate = cal.getTime();
							crit = crit.and(new Criteria(Column.getColumn(table, "CREATION_TIME"), thresholdDate, 7));
							reportQuery.setCriteria(crit);
							QueryResult result = reportQuery.getQueryResult();
							result.deleteData(reportQuery);
						}
					}
				}
			}
		}
	}

	/**
	 * Counts alerts by severity into alertDetails as CRITICAL (3), TROUBLE (2) and ATTENTION (any
	 * other value), using COUNT_COLUMN from a group-by on SEVERITY. It returns without adding
	 * counts when the license has no ALERT module. USER_ID and O365_ACCOUNT_ID default to the
	 * logged-in user and the default account, and both are written back into alertDetails.
	 */
	public static void getAlertSummary(JSONObject alertDetails) throws Exception {
		LicenseManager.getInstance();
		HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
		if (!moduleVsServices.containsKey("ALERT")) {
			return;
		}
		Long userId = (alertDetails.has("USER_ID")) ? alertDetails.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
		alertDetails.put("USER_ID", userId);
		ReportQuery reportQuery = QueryUtil.getReportQuery();
		Long accountId;
		if (alertDetails.has("O365_ACCOUNT_ID")) {
			accountId = alertDetails.getLong("O365_ACCOUNT_ID");
		}
		else {
			accountId = Office365Handler.getDefaultAccountId();
		}
		alertDetails.put("BASE_TABLE", "O365AlertMessages");
		// Dashboard calls skip the report's UI component filters. Otherwise UI_COMPONENTS is
		// loaded when absent and turned into criteria keyed by column id.
		if (!alertDetails.optBoolean("IS_DASHBOARD")) {
			if (!alertDetails.has("UI_COMPONENTS")) {
				ProfileHandler.getUIComponents(alertDetails);
			}
			List<DBColumn> columns = ProfileHandler.getProfileColumns(alertDetails);
			Map<Long, DBColumn> columnIdMap = new HashMap();
			for (DBColumn column : columns) {
				columnIdMap.put(column.getColumnId(), column);
			}
			Criteria criteria = QueryUtil.getComponentsCriteria(alertDetails.getJSONArray("UI_COMPONENTS"), columnIdMap, userId);
			reportQuery.addCriteria(criteria);
		}
		reportQuery.addCriteria(getManagedCriteria(alertDetails));
		reportQuery.setBaseTable("O365AlertMessages");
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		ArrayList<DBColumn> groupBycolumns = new ArrayList<>();
		DBColumn selectCol = new DBColumn("O365AlertMessages", "SEVERITY", "O365AlertMessages/SEVERITY");
		selectCol.setDataType(ColumnDataType.SEVERITY_ALERTS);
		selectCol.setHidden(false);
		selectCol.setSelected(true);
		groupBycolumns.add(selectCol);
		reportQuery.addSelectColumns(groupBycolumns);
		reportQuery.setGroupByColumns(groupBycolumns);
		Criteria c = new Criteria(DBColumn.getColumn("O365AlertMessages", "O365_ACCOUNT_ID", "O365_ACCOUNT_ID"), accountId, 0);
		// Non-super-admins are limited to alerts whose REPORT_PROFILE_ID comes from a subquery
		// over their delegated profiles, keeping only profiles whose menu row has no USER_ID or
		// that they created.
		if (!authObject.isSuperAdmin(accountId)) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileLHSPanelMenus"));
			selectQuery.addJoin(new Join("O365ProfileLHSPanelMenus", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
			Criteria userCriteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(), 8);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), null, 0).or(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, 0)));
			selectQuery.addSelectColumn(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"));
			selectQuery.setCriteria(userCriteria);
			DerivedColumn dc = new DerivedColumn("REPORT_PROFILE_ID", selectQuery);
			reportQuery.addCriteria(new Criteria(new DBColumn("O365AlertMessages", "REPORT_PROFILE_ID", "O365_REPORT_PROFILE_ID"), dc, 8));
		}
		alertDetails.put("O365_ACCOUNT_ID", accountId);
		reportQuery.addCriteria(c);
		QueryResult result = null;
		try {
			// With Elasticsearch, only rows with ALERT_TYPE null or 2 are counted. A threshold
			// batch is stored as several type 3 rows and one type 2 row, so it counts once.
			if (ProductHandler.isESEnabled) {
				Criteria alertTypeCriteria = new Criteria(Column.getColumn("O365AlertMessages", "ALERT_TYPE"), null, 0);
				alertTypeCriteria = alertTypeCriteria.or(new Criteria(Column.getColumn("O365AlertMessages", "ALERT_TYPE"), 2, 0));
				reportQuery.addCriteria(alertTypeCriteria);
			}
			// The window defaults to the 30 days (2592000000 ms) ending now. START_TIME and
			// END_TIME override it.
			reportQuery.setMinMaxTime(alertDetails.optLong("START_TIME", System.currentTimeMillis() - 2592000000L), alertDetails.optLong("END_TIME", System.currentTimeMillis()));
			String column = "O365AlertMessages/SEVERITY";
			result = reportQuery.execute();
			while (result.next()) {
				String level;
				if (result.getAsLong(column).equals(3L)) {
					level = "CRITICAL";
				}
				else if (result.getAsLong(column).equals(2L)) {
					level = "TROUBLE";
				}
				else {
					level = "ATTENTION";
				}
				// A severity that is absent from the results leaves its key unset in alertDetails
				// rather than set to zero.
				alertDetails.put(level, result.getValue("COUNT_COLUMN"));
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally {
			if (result != null) {
				result.closeConnection();
			}
		}
	}

	/**
	 * Builds the restriction for delegated technicians from alertDetails, on the CALLER or
	 * CALLER_SEQ_ID column of BASE_TABLE. It returns null when neither the virtual-tenant case nor
	 * the domain case applies. The virtual-tenant case also reads UI_COMPONENTS and
	 * O365_ACCOUNT_ID from alertDetails.
	 */
	private static Criteria getManagedCriteria(JSONObject alertDetails) throws Exception {
		Criteria criteria = null;
		if (VirtualTenantsHandler.isVirtualTenantSupported()) {
			if (alertDetails.has("DELEGATED_vTENANTS")) {
				Column column = Column.getColumn(alertDetails.optString("BASE_TABLE", null), "CALLER");
				Column seqIdColumn = Column.getColumn(alertDetails.optString("BASE_TABLE", null), "CALLER_SEQ_ID");
				JSONArray domains = alertDetails.getJSONArray("DELEGATED_vTENANTS");
				List<Long> vTenant = new ArrayList<>();
				for (int i = 0; i < domains.length(); i++) {
					vTenant.add(domains.getLong(i));
				}
				// useIntCompare decides whether users are matched by sequence id or by principal
				// name, both in the subquery and on the alert column.
				Boolean useIntCompare = PostBuildUpdateUtil.ManageCriteriaChangeHandler.useSequenceIdCriteria((JSONArray) alertDetails.get("UI_COMPONENTS"));
				// Delegation to all tenants (-1) or to the default tenant uses a criteria against
				// the account's unmanaged users instead of a tenant object criteria, and returns
				// at once.
				if (vTenant.contains(-1L) || vTenant.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
					selectQuery.addSelectColumn(Column.getColumn("O365Users", useIntCompare ? "USER_SEQ_ID" : "USER_PRINCIPAL_NAME"));
					selectQuery.setCriteria(new Criteria(Column.getColumn("O365Users", "MANAGED"), false, 0)
														.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), alertDetails.getLong("O365_ACCOUNT_ID"), 0)));
					DerivedColumn dc = new DerivedColumn((useIntCompare ? "USER_SEQ_ID" : "USER_PRINCIPAL_NAME"), selectQuery);
					criteria = DBUtil.andCriteria(criteria, new Criteria(useIntCompare ? seqIdColumn : column, dc, 9, false));
					return criteria;
				}
				criteria = VirtualTenantsHandler.getVTObjectCriteria(new HashSet<>(vTenant), (useIntCompare ? seqIdColumn : column), "USERS", null, useIntCompare);
			}
		}
		else if (alertDetails.has("DELEGATED_DOMAINS")) {
			Criteria domainCriteria = null;
			Column column = Column.getColumn(alertDetails.optString("BASE_TABLE", null), "CALLER");
			JSONArray domains = alertDetails.getJSONArray("DELEGATED_DOMAINS");
			int length = domains.length();
			JSONArray accountDomains = TechnicianUserHandler.getAccountDomains(alertDetails.getLong("O365_ACCOUNT_ID"), "O365_DOMAIN_ID");
			// When the technician is delegated every domain of the account, the list is emptied,
			// domainCriteria stays null and no domain restriction is added. Otherwise each domain
			// adds one OR-ed CALLER criteria on '@' plus that domain, so two domains give two
			// OR-ed terms.
			if (length == accountDomains.length()) {
				domains = new JSONArray();
			}
			for (int i = 0; i < domains.length(); i++) {
				if (domainCriteria == null) {
					domainCriteria = new Criteria(column, "@" + domains.optString(i, null), 12, false);
				}
				else {
					domainCriteria = domainCriteria.or(new Criteria(column, "@" + domains.optString(i, null), 12, false));
				}
			}
			criteria = DBUtil.andCriteria(criteria, domainCriteria);
		}
		return criteria;
	}

	/**
	 * Same as the two-argument form, but uses the default resource bundle for status texts.
	 */
	public static void getRecentAlerts(JSONObject alertProps) throws Exception {
		getRecentAlerts(alertProps, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Fills RECENT_ALERTS with up to 25 of the newest alerts from the last 30 days for the user's
	 * account. USER_ID is required, since getLong throws before any check. Every column of
	 * O365AlertMessages is returned, with CREATION_TIME formatted in the user's time zone. When
	 * the ALERT license is missing or auditing is off, only eSTATUS is set.
	 */
	public static void getRecentAlerts(JSONObject alertProps, ADSResourceBundle rb) throws Exception {
		LicenseManager.getInstance();
		HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
		if (!moduleVsServices.containsKey("ALERT")) {
			alertProps.put("eSTATUS", LicenseManager.getErrorObject("ALERT", "").get("ERROR_MESSAGE"));
			return;
		}
		Long userID = alertProps.getLong("USER_ID");
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userID);
		Long accountId;
		if (alertProps.has("O365_ACCOUNT_ID")) {
			accountId = alertProps.getLong("O365_ACCOUNT_ID");
		}
		else {
			accountId = Office365Handler.getDefaultAccountId();
		}
		// A null account, or a user without ALERT or AUDIT tab rights, gets an empty RECENT_ALERTS
		// and a localized status.
		if (accountId == null || !DelegationUtil.isTabAllowedForUser(userID, accountId, "ALERT") || !DelegationUtil.isTabAllowedForUser(userID, accountId, "AUDIT")) {
			alertProps.put("RECENT_ALERTS", new JSONArray());
			alertProps.put("eSTATUS", rb.getString("o365.dashboard.alerts.not_delegated"));
			return;
		}
		boolean isAuditEnabled = AuditHandler.isAuditEnabled(accountId);
		if (!isAuditEnabled) {
			alertProps.put("eSTATUS", rb.getString("o365.dashboard.error.audit_disabled_recent_alerts"));
			return;
		}
		ArrayList actions = new ArrayList(authObject.getDelegatedReportProfile());
		Long userId = (alertProps.has("USER_ID")) ? alertProps.getLong("USER_ID") : AuthUtil.getUserCredential().getUserId();
		ReportQuery alertQuery = QueryUtil.getReportQuery();
		alertQuery.setBaseTable("O365AlertMessages");
		Criteria c = new Criteria(new DBColumn("O365AlertMessages", "O365_ACCOUNT_ID"), accountId, 0);
		if (!authObject.isSuperAdmin(accountId)) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileLHSPanelMenus"));
			selectQuery.addJoin(new Join("O365ProfileLHSPanelMenus", "O365ReportProfiles", new String[]{"REPORT_PROFILE_ID"}, new String[]{"REPORT_PROFILE_ID"}, 1));
			Criteria userCriteria = null;
			// With no delegated report profiles, the profile list criteria is left out and only
			// the condition on a missing USER_ID or own CREATED_BY applies.
			if (actions.size() > 0) {
				userCriteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(), 8);
			}
			userCriteria = DBUtil.andCriteria(userCriteria, new Criteria(Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), null, 0).or(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"), userId, 0)));
			selectQuery.addSelectColumn(Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"));
			selectQuery.setCriteria(userCriteria);
			DerivedColumn dc = new DerivedColumn("REPORT_PROFILE_ID", selectQuery);
			c = c.and(new Criteria(new DBColumn("O365AlertMessages", "REPORT_PROFILE_ID", "O365_REPORT_PROFILE_ID"), dc, 8));
		}
		// With virtual tenants, a technician limited to specific tenants is filtered by tenant
		// user criteria on CALLER. Default admins, and technicians holding all tenants or the
		// default tenant, get a criteria against the account's unmanaged users instead.
		if (VirtualTenantsHandler.isVirtualTenantSupported()) {
			Set<Long> delegatedVTs = authObject.getAccountsVTsTabs("ALERT").get(accountId);
			Column column = Column.getColumn("O365AlertMessages", "CALLER");
			if (!authObject.isDefaultAdmin && !delegatedVTs.contains(-1L) && !delegatedVTs.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
				c = DBUtil.andCriteria(c, VirtualTenantsHandler.getVTUserCriteria(new HashSet<>(delegatedVTs), column));
			}
			else {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
				selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("O365Users", "MANAGED"), false, 0)
													.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accountId, 0)));
				DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);
				c = DBUtil.andCriteria(c, new Criteria(column, dc, 9, false));
			}
		}
		// A blank Row of O365AlertMessages supplies the table's column names, so every column is
		// selected under the alias 'O365AlertMessages/' plus its name.
		Row row = new Row("O365AlertMessages");
		ArrayList<DBColumn> columns = new ArrayList<>();
		for (String col : row.getColumns()) {
			columns.add(new DBColumn("O365AlertMessages", col, "O365AlertMessages/" + col));
		}
		alertQuery.addSelectColumns(columns);
		alertQuery.setRange(0, 25);
		alertQuery.setCriteria(c);
		alertProps.put("BASE_TABLE", "O365AlertMessages");
		// getManagedCriteria reads BASE_TABLE, set just above, to name the CALLER columns.
		alertQuery.addCriteria(getManagedCriteria(alertProps));
		DBColumn sortCol = new DBColumn("O365AlertMessages", "CREATION_TIME", "O365AlertMessages/CREATION_TIME");
		sortCol.setSortAsc(false);
		alertQuery.addSortColumn(sortCol);
		QueryResult ds = null;
		try {
			alertQuery.setMinMaxTime(System.currentTimeMillis() - 2592000000L, System.currentTimeMillis());// last 30 days
			ds = alertQuery.execute();
			JSONArray alerts = new JSONArray();
			SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
			while (ds.next()) {
				JSONObject alert = new JSONObject();
				for (Column column : columns) {
					if (column.getColumnName().equalsIgnoreCase("CREATION_TIME")) {
						alert.put(column.getColumnName(), sdf.format(ds.getAsDate(column.getColumnAlias())));
					}
					else {
						alert.put(column.getColumnName(), ds.getValue(column.getColumnAlias()));
					}
				}
				alerts.put(alert);
			}
			alertProps.put("RECENT_ALERTS", alerts);
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally {
			if (ds != null) {
				ds.closeConnection();
			}
		}
	}

	/**
	 * Deletes alerts by id, using _id under Elasticsearch and ALERT_UNIQUE_ID otherwise. Under
	 * Elasticsearch it first collects the THRESHOLD_EVENT_ID of the chosen alerts. Those ids are
	 * then added to the delete criteria with OR, so rows sharing a batch id with a chosen alert
	 * are covered as well.
	 */
	public static void deleteAlertMessages(JSONArray deleteIds) throws Exception {
		Object[] ids = new Object[deleteIds.length()];
		for (int i = 0; i < deleteIds.length(); i++) {
			ids[i] = deleteIds.get(i);
		}
		List thresholdEventIds = new ArrayList();
		if (ProductHandler.isESEnabled) {
			ReportQuery query = QueryUtil.getReportQuery();
			query.setBaseTable("O365AlertMessages");
			query.setCriteria(new Criteria(DBColumn.getColumn("O365AlertMessages", "_id"), ids, 8));
			query.addSelectColumn(new DBColumn((Column) Column.getColumn("O365AlertMessages", "THRESHOLD_EVENT_ID")));
			QueryResult result = query.execute();
			while (result.next()) {
				Object thresholdEventId = result.getValue("THRESHOLD_EVENT_ID");
				if (thresholdEventId != null) {
					thresholdEventIds.add(thresholdEventId);
				}
			}
		}
		ReportQuery reportQuery = QueryUtil.getReportQuery();
		reportQuery.setBaseTable("O365AlertMessages");
		Criteria criteria = new Criteria(DBColumn.getColumn("O365AlertMessages", (ProductHandler.isESEnabled) ? "_id" : "ALERT_UNIQUE_ID"), ids, 8);
		if (thresholdEventIds.size() > 0) {
			criteria = criteria.or(new Criteria(DBColumn.getColumn("O365AlertMessages", "THRESHOLD_EVENT_ID"), thresholdEventIds.toArray(), 8));
		}
		reportQuery.setCriteria(criteria);
		QueryResult result = reportQuery.getQueryResult();
		result.deleteData(reportQuery);
	}

	/**
	 * Stores the retention choice that deleteOldAlerts reads: DELETE_OLD_ALERTS and
	 * ALERT_THRESHOLD (in days) on the account's O365AuditConfiguration row. Both values are
	 * required, because getBoolean and getLong throw before the update when either is absent.
	 */
	public static void scheduleAlertDeletion(JSONObject deleteSettings) throws Exception {
		Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), deleteSettings.get("O365_ACCOUNT_ID"), 0);
		UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
		update.setCriteria(c);
		update.setUpdateColumn("DELETE_OLD_ALERTS", deleteSettings.getBoolean("DELETE_OLD_ALERTS"));
		update.setUpdateColumn("ALERT_THRESHOLD", deleteSettings.getLong("ALERT_THRESHOLD"));
		CommonUtil.getPersistence().update(update);
	}

	/**
	 * Uses the resource bundle of USER_ID, or of id 0 when USER_ID is absent, since optLong
	 * defaults to 0.
	 */
	public static JSONObject getAlertDetail(JSONObject alertDetails) throws Exception {
		return getAlertDetail(alertDetails, HDTAuthHandler.getDefaultADSResourceBundle(Long.valueOf(alertDetails.optLong("USER_ID"))));
	}

	/**
	 * Returns the popup data for one alert. Threshold alerts, marked by THRESHOLD_EVENT_ID, get
	 * their batch events from AlertReportHandler along with a title and subtitle. Other alerts get
	 * their audit event as [display name, value] rows in ALERT_DATA, plus the alert message and
	 * severity. Any exception is logged and the details gathered so far are returned.
	 */
	public static JSONObject getAlertDetail(JSONObject alertDetails, ADSResourceBundle rb) throws Exception {
		JSONObject details = new JSONObject();
		QueryResult result = null;
		QueryResult alertResult = null;
		try {
			alertDetails.put("PROFILE_ID", ProfileHandler.getProfileId(Long.valueOf(alertDetails.optLong("REPORT_PROFILE_ID"))));
			SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(alertDetails.optLong("USER_ID"));
			JSONArray data;
			// Without PK or THRESHOLD_EVENT_ID, the event key is taken from OBJECT_ID.
			if (!alertDetails.has("PK") && !alertDetails.has("THRESHOLD_EVENT_ID")) {
				alertDetails.put("PK", alertDetails.get("OBJECT_ID"));
			}
			if (alertDetails.has("THRESHOLD_EVENT_ID")) {
				AlertReportHandler instance = new AlertReportHandler(alertDetails);
				instance.setIncludeHiddenColumns(true);
				instance.setIgnoreUIComponents(true);
				List<String> requiredColumns = new ArrayList<>();
				requiredColumns.add("CREATION_TIME");
				requiredColumns.add("ALERT_MESSAGE");
				alertDetails.put("REQUIRED_COLUMNS", (Object) requiredColumns);
				alertDetails.put("EXCLUDE_ACTIONS", true);
				details = instance.getData(alertDetails);
				JSONObject thresholdProperties = new JSONObject(alertDetails.optString("THRESHOLD_PROPERTIES", null));
				Long maxEventTime = thresholdProperties.getLong("MAX_EVENT_TIME"), minEventTime = thresholdProperties.getLong("MIN_EVENT_TIME"), thresholdDuration = thresholdProperties.getLong("THRESHOLD_DURATION");
				// The duration shown is the batch span in whole minutes, never below
				// THRESHOLD_DURATION. Example: events 4 minutes apart with a 10-minute threshold
				// show 10, and events 25 minutes apart show 25.
				Long batchDuration = (maxEventTime - minEventTime) / (60 * 1000);
				batchDuration = (batchDuration < thresholdDuration) ? thresholdDuration : batchDuration;
				Long batchCount = thresholdProperties.getLong("BATCH_COUNT");
				String popupTitle = rb.handleGetObject("o365.admin.report_profiles.events_in_mins", new String[]{String.valueOf(batchCount), String.valueOf(batchDuration)});
				StringBuilder groupByColumnsBuilder = null;
				if (thresholdProperties.has("GROUP_BY_COLUMNS")) {
					groupByColumnsBuilder = new StringBuilder();
					JSONArray groupByColumns = thresholdProperties.getJSONArray("GROUP_BY_COLUMNS");
					for (int i = 0; i < groupByColumns.length(); i++) {
						if (i != 0) {
							groupByColumnsBuilder.append(" ,");
						}
						groupByColumnsBuilder.append(rb.getString(groupByColumns.optString(i, null)));
					}
				}
				String popupSubTitle = groupByColumnsBuilder == null ? popupTitle : rb.handleGetObject("o365.admin.report_profiles.events_in_mins_detailed", new String[]{String.valueOf(batchCount), String.valueOf(batchDuration), groupByColumnsBuilder.toString()});
				// The subtitle adds the batch's first and last event times, in the user's time
				// zone, below the heading.
				popupSubTitle = popupSubTitle + "<br><span class=\"o365-light-text text-sm o365-make-block o365-mt-3\">(" + sdf.format(new Timestamp(minEventTime)) + " - " + sdf.format(new Timestamp(maxEventTime)) + ")</span>";
				details.put("TITLE", popupTitle);
				details.put("SUB_TITLE", popupSubTitle);
			}
			else {
				AuditReportHandler instance = new AuditReportHandler(alertDetails);
				instance.setIgnoreUIComponents(true);
				instance.setIncludeHiddenColumns(true);
				ReportQuery reportQuery = instance.getQuery(alertDetails);
				List<DBColumn> allColumns = instance.getSelectedColumns();
				result = reportQuery.execute();
				data = new JSONArray();
				DualTreeBidiMap<String, String> isoCodeToCountriesMap = com.calvodex.o365.server.util.CommonUtil.getIsoCodeToCountriesMap();
				while (result.next()) {
					for (DBColumn column : allColumns) {
						if (!column.isHidden()) {
							JSONArray row = new JSONArray();
							row.put(rb.getString(column.getDisplayKey()));
							// Data types whose numeric code is at or above DATETIME's code are
							// formatted as dates.
							if (column.getColumnDataType().getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType()) {
								row.put(sdf.format(result.getAsDate(column.getColumnAlias())));
							}
							else if (column.getColumnDataType().equals(ColumnDataType.IP_TO_COUNTRY)) {
								Object value = result.getValue(column.getColumnAlias());
								if (value != null) {
									// A non-null value is replaced by the key the bidirectional
									// map holds for it. A null value shows '-'.
									row.put(isoCodeToCountriesMap.getKey(value));
								}
								else {
									row.put("-");
								}
							}
							else if (column.getColumnDataType().equals(ColumnDataType.CLIENT)) {
								Map<UserAgentUtil.UA_ATTR, String> parsedData = UserAgentUtil.parseUserAgentAndGetMap(result.getAsString(column.getColumnAlias()));
								// User-agent text with fewer than 5 parsed attributes is shown as
								// one string. Richer results become a table JSON with a name/value
								// header and IS_TABLE set, and text that does not parse shows '-'.
								row.put((parsedData != null) ? (parsedData.size() < 5) ? UserAgentUtil.getParsedUserAgentMapString(parsedData) : new JSONObject().put("DATA", UserAgentUtil.getUserAgentDataInPopUpFormat(parsedData, rb)).put("IS_TABLE", true).put("HEADERS", new JSONArray().put(rb.getString("o365.audit.param_name.name")).put(rb.getString("o365.audit.col_name.value"))) : "-");
							}
							else {
								Object value = result.getValue(column.getColumnAlias());
								// Other values are JSON-unescaped before display, and null shows
								// '-'.
								row.put((value != null) ? StringEscapeUtils.unescapeJson(value.toString()) : "-");
							}
							data.put(row);
						}
					}
				}
				// Message and severity come from the request when both are given. Otherwise they
				// are read from the alert row found by ALERT_PK, and if several rows match, the
				// last one wins.
				if (alertDetails.has("ALERT_MESSAGE") && alertDetails.has("SEVERITY")) {
					details.put("ALERT_MESSAGE", alertDetails.optString("ALERT_MESSAGE", null));
					details.put("SEVERITY", alertDetails.optString("SEVERITY", null));
				}
				else {
					ReportQuery alertDetail = QueryUtil.getReportQuery();
					alertDetail.setBaseTable("O365AlertMessages");
					alertDetail.setCriteria(new Criteria(Column.getColumn("O365AlertMessages", (ProductHandler.isESEnabled) ? "_id" : "ALERT_UNIQUE_ID"), alertDetails.get("ALERT_PK"), 0));
					alertDetail.addSelectColumn(new DBColumn(null, "*"));
					alertResult = alertDetail.execute();
					while (alertResult.next()) {
						details.put("ALERT_MESSAGE", alertResult.getAsString("ALERT_MESSAGE"));
						details.put("SEVERITY", alertResult.getValue("SEVERITY"));
					}
				}
				details.put("ALERT_DATA", data);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally {
			if (result != null) {
				result.closeConnection();
			}
			if (alertResult != null) {
				alertResult.closeConnection();
			}
		}
		return details;
	}
}
