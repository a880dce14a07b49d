/*
 * Reads incident data for the UI from the database and shapes it as JSON. Access checks, user
 * lists and extra detail fields are delegated to adapters from IncidentAdapterFactory, while this
 * class builds the core fields. getIncidentDetails reads one incident with its severity, status
 * and assignee from one query, then passes the result to the details adapter to customize.
 * getIncidentList returns a paged, name-sorted list filtered by search text and, for users without
 * view-all access, by assignment. Severity and status rows share one display rule: customized
 * names are shown as stored, and others are localized through the resource bundle.
 */
package com.calvodex.ads.fw.common.incident.data.provider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentBasicDataProvider {
	private static final Logger LOGGER = Logger.getLogger(IncidentBasicDataProvider.class.getName());

	/**
	 * Exceptions from the adapter propagate to the caller here, unlike in
	 * isAccessGrantedForViewIncident.
	 */
	public static boolean isAccessGrantedForViewingAllIncidents(Long userId) throws Exception {
		return IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForViewingAllIncidents(userId);
	}

	/**
	 * Any exception from the adapter is logged and treated as access denied, so callers only ever
	 * get true or false.
	 */
	public static boolean isAccessGrantedForViewIncident(Long userId, Long incidentId) {
		try {
			return IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForViewIncident(userId, incidentId);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting access info an incident : ", ex);
		}
		return false;
	}

	public static JSONObject getIncidentDetails(Long incidentId, Long userId, JSONObject requestData, // SUPPRESS
																										// CHECKSTYLE
			Locale locale, TimeZone timeZone) throws DataAccessException { // SUPPRESS CHECKSTYLE

		// If the bundle cannot be loaded, the error is logged and resourceBundle stays null for
		// the steps below.
		ADSResourceBundle resourceBundle = null;
		try {
			resourceBundle = I18N.getInstance().getBundle(locale);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting resource bundle for incident details", e);
		}

		JSONObject incidentDetails = new JSONObject();
		Criteria criteria = new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentId,
				0);
		// This one DataObject supplies the incident, severity, status and assignee rows, so the
		// query built by IncidentDBUtil must include those tables for the lookups below to find
		// them.
		DataObject dataObject = DBHandler.getPersistenceObject()
				.get(IncidentDBUtil.getIncidentSelectQuery(null, criteria));

		// When no incident matches, an empty JSON object is returned and the details adapter is
		// not called.
		if (dataObject.containsTable("ADSIncidents")) {
			Row incidentDetailsRow = dataObject.getFirstRow("ADSIncidents");

			incidentDetails.put("INCIDENT_ID", incidentDetailsRow.get("INCIDENT_ID"));
			incidentDetails.put("INCIDENT_NAME", incidentDetailsRow.get("INCIDENT_NAME"));
			incidentDetails.put("INCIDENT_DESCRIPTION", incidentDetailsRow.get("INCIDENT_DESCRIPTION"));
			incidentDetails.put("CREATED_BY", incidentDetailsRow.get("CREATED_BY"));

			Long createdTime = (Long) incidentDetailsRow.get("CREATED_TIME");
			incidentDetails.put("CREATED_TIME", createdTime);
			// The same creation time is stored under two keys.
			incidentDetails.put("CREATED_TIME_MILLIS", createdTime);

			Long incidentDueDate = (Long) incidentDetailsRow.get("DUE_DATE");
			if (incidentDueDate != null) {
				incidentDetails.put("DUE_DATE", incidentDueDate);
			}

			Long closedTime = (Long) incidentDetailsRow.get("CLOSED_TIME");
			// A CLOSED_TIME of -1 marks an open incident, whose age runs up to the current time. A
			// closed incident created at 1000 and closed at 4000 gets an age of 3000, in the unit
			// the two columns use.
			Long incidentAge = 0L;
			if (closedTime == -1) // SUPPRESS CHECKSTYLE
			{
				// still not closed
				incidentAge = System.currentTimeMillis() - createdTime;
				incidentDetails.put("IS_CLOSED", false);
			} else {
				incidentAge = closedTime - createdTime;
				incidentDetails.put("IS_CLOSED", true);
			}

			incidentDetails.put("INCIDENT_AGE", incidentAge);

			/*
			 * SEVERITY
			 */
			Long severityId = (Long) incidentDetailsRow.get("SEVERITY_ID");

			// Severity and status are added only when the incident row has an id; otherwise those
			// keys are absent.
			if (severityId != null) {
				Row severityRow = dataObject.getRow("ADSIncidentSeverity", new Criteria(
						Column.getColumn("ADSIncidentSeverity", "SEVERITY_ID"), severityId, 0));
				JSONObject severityData = frameStatusOrSeverityDetails(severityRow, "SEVERITY_ID", "SEVERITY",
						resourceBundle);
				incidentDetails.put("SEVERITY", severityData);
			}

			/*
			 * STATUS
			 */
			Long statusId = (Long) incidentDetailsRow.get("STATUS_ID");

			if (statusId != null) {
				Row statusRow = dataObject.getRow("ADSIncidentStatus",
						new Criteria(Column.getColumn("ADSIncidentStatus", "STATUS_ID"), statusId, 0));
				JSONObject statusData = frameStatusOrSeverityDetails(statusRow, "STATUS_ID", "STATUS", resourceBundle);
				incidentDetails.put("STATUS", statusData);
			}

			/*
			 * ASSIGNEE
			 */
			JSONObject assigneeData = new JSONObject();

			if (dataObject.containsTable("ADSIncidentVsUser")) {
				// Only the first mapping row is used, so at most one assignee is reported.
				Row incidentUserMappingRow = dataObject.getFirstRow("ADSIncidentVsUser");
				Long assignToId = (Long) incidentUserMappingRow.get("ASSIGN_TO");
				String assignToName = (String) incidentUserMappingRow.get("USER_NAME");

				try {
					// The display name from UserHandler replaces the stored USER_NAME; when that
					// lookup fails, the stored name is kept.
					assignToName = UserHandler.getUserDisplayName(assignToId);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "error occurred while getting username", e);
				}

				assigneeData.put("SERVER_VALUE", assignToId);
				assigneeData.put("CLIENT_VALUE", assignToName);
			} else {
				// -1 stands for no assignee, the same value getUsersWithUnassignedOption uses for
				// its unassigned option.
				assigneeData.put("SERVER_VALUE", -1L);
				assigneeData.put("CLIENT_VALUE", resourceBundle.getString("ads.incident.unassigned"));
			}
			incidentDetails.put("ASSIGNEE", assigneeData);

			/*
			 * Customized Data
			 */
			IncidentAdapterFactory.getIncidentDetailsAdapter().customizeData(incidentDetails, userId, requestData,
					resourceBundle, timeZone);

		}
		// By this point the details adapter has received the finished object along with the
		// request data and time zone, so the result can hold fields this method does not set.
		return incidentDetails;
	}

	/**
	 * Returns SERVER_VALUE from idColumn and CLIENT_VALUE from nameColumn; the row must carry
	 * IS_CUSTOMIZED, which is cast and unboxed.
	 */
	private static JSONObject frameStatusOrSeverityDetails(Row statusOrSeverityRow, String idColumn, String nameColumn,
			ADSResourceBundle resourceBundle) {
		JSONObject dataJson = new JSONObject();
		dataJson.put("SERVER_VALUE", statusOrSeverityRow.get(idColumn));

		// A customized name is shown exactly as stored; a built-in name is a resource key
		// translated through the bundle.
		if ((Boolean) statusOrSeverityRow.get("IS_CUSTOMIZED")) {
			dataJson.put("CLIENT_VALUE", statusOrSeverityRow.get(nameColumn));
		} else {
			dataJson.put("CLIENT_VALUE", resourceBundle.getString((String) statusOrSeverityRow.get(nameColumn)));
		}
		return dataJson;
	}

	/**
	 * Turns every row of tableName in the caller's DataObject into a JSON entry with id, color,
	 * creator, customized flag and display name. The table name is compared with
	 * ADSIncidentSeverity ignoring case, and any other name is read as a status table using
	 * STATUS_ID and STATUS_COLOUR.
	 */
	public static JSONArray getSeverityOrStatusTableData(DataObject dataObject, String tableName, // SUPPRESS CHECKSTYLE
			ADSResourceBundle adsResourceBundle) throws DataAccessException { // SUPPRESS CHECKSTYLE
		JSONArray severityOrStatusArray = new JSONArray();

		String nameColumn = null;
		boolean isSeverityRequest = false;
		if (tableName.equalsIgnoreCase("ADSIncidentSeverity")) {
			nameColumn = "SEVERITY";
			isSeverityRequest = true;
		} else {
			nameColumn = "STATUS";
		}

		Iterator<Row> severityOrStatusRows = dataObject.getRows(tableName);
		while (severityOrStatusRows.hasNext()) {
			Row severityOrStatusRow = severityOrStatusRows.next();
			JSONObject severityOrStatusJSON = new JSONObject();

			if (isSeverityRequest) {
				severityOrStatusJSON.put("SERVER_VALUE", severityOrStatusRow.get("SEVERITY_ID"));
				severityOrStatusJSON.put("COLOR", severityOrStatusRow.get("SEVERITY_COLOUR"));
			} else {
				severityOrStatusJSON.put("SERVER_VALUE", severityOrStatusRow.get("STATUS_ID"));
				severityOrStatusJSON.put("COLOR", severityOrStatusRow.get("STATUS_COLOUR"));
			}
			severityOrStatusJSON.put("CREATED_BY", severityOrStatusRow.get("CREATED_BY"));

			Boolean isCustomized = (Boolean) severityOrStatusRow.get("IS_CUSTOMIZED");
			severityOrStatusJSON.put("IS_CUSTOMIZED", isCustomized);

			// Same display rule as frameStatusOrSeverityDetails: customized names are shown as
			// stored, and others are localized.
			if (isCustomized) {
				severityOrStatusJSON.put("CLIENT_VALUE", severityOrStatusRow.get(nameColumn));
			} else {
				severityOrStatusJSON.put("CLIENT_VALUE",
						adsResourceBundle.getString((String) severityOrStatusRow.get(nameColumn)));
			}

			severityOrStatusArray.put(severityOrStatusJSON);
		}
		return severityOrStatusArray;
	}

	/**
	 * Returns a page of incidents with only INCIDENT_ID and INCIDENT_NAME in each entry, sorted by
	 * name; startValue and limit form the Range of the query.
	 */
	public static JSONArray getIncidentList(Long userId, Integer startValue, Integer limit, String searchValue)
			throws Exception {
		JSONArray incidentArray = new JSONArray();

		List<Column> columnList = new ArrayList<Column>();
		columnList.add(Column.getColumn("ADSIncidents", "INCIDENT_ID"));
		columnList.add(Column.getColumn("ADSIncidents", "INCIDENT_NAME"));
		columnList.add(Column.getColumn("ADSIncidentSeverity", "SEVERITY_ID"));
		columnList.add(Column.getColumn("ADSIncidentStatus", "STATUS_ID"));
		columnList.add(Column.getColumn("ADSIncidentVsUser", "INCIDENT_VS_USER_MAPPING_ID"));

		Criteria criteria = null;

		// A null or empty search value adds no name filter.
		if (!StringUtil.isNullOrEmpty(searchValue)) {
			criteria = new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_NAME"), searchValue, 12,
					false);
		}

		// Users without view-all access see only incidents assigned to them, and this filter is
		// ANDed with the search filter when both are present.
		if (!IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForViewingAllIncidents(userId)) {
			if (criteria == null) {
				criteria = new Criteria(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), userId,
						0);
			} else {
				criteria = criteria
						.and(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"), userId, 0);
			}
		}

		SelectQuery selectQuery = IncidentDBUtil.getIncidentSelectQuery(columnList, criteria);

		// Paging is done by the query itself, so startValue and limit count within the filtered
		// result.
		Range incidentRange = new Range(startValue, limit);
		selectQuery.setRange(incidentRange);
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSIncidents", "INCIDENT_NAME"), true));

		DataObject incidentDO = DBHandler.getPersistenceObject().get(selectQuery);

		if (incidentDO.containsTable("ADSIncidents")) {
			Iterator<Row> incidentRows = incidentDO.getRows("ADSIncidents");

			while (incidentRows.hasNext()) {
				Row incidentRow = incidentRows.next();
				JSONObject incidentJSON = new JSONObject();
				incidentJSON.put("INCIDENT_ID", incidentRow.get("INCIDENT_ID"));
				incidentJSON.put("INCIDENT_NAME", incidentRow.get("INCIDENT_NAME"));
				incidentArray.put(incidentJSON);
			}
		}
		return incidentArray;
	}

	/**
	 * Returns the assignable users with an unassigned entry (SERVER_VALUE -1 and the localized
	 * label) placed first; when the adapter returns null, that entry is the only element.
	 */
	public static JSONArray getUsersWithUnassignedOption(Long userId, ADSResourceBundle resourceBundle) // SUPPRESS
																																	// CHECKSTYLE
			throws BaseStatusCode {

		JSONArray finalArray = new JSONArray();
		JSONArray assigneeArray = IncidentAdapterFactory.getIncidentDetailsAdapter().getUsersList(userId, false);

		JSONObject unassigned = new JSONObject();
		unassigned.put("SERVER_VALUE", -1L);
		unassigned.put("CLIENT_VALUE", resourceBundle.getString("ads.incident.unassigned"));
		finalArray.put(unassigned);
		if (assigneeArray != null) {
			// The adapter's users are combined into finalArray, which already holds the unassigned
			// entry.
			JSONUtil.concatJSONArray(finalArray, assigneeArray);
		}
		return finalArray;
	}
}
