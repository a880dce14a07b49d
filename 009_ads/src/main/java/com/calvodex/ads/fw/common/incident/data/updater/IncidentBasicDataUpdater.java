/*
 * Edits, creates and deletes incident records in the ADSIncidents table and their assignee rows in
 * ADSIncidentVsUser, and delegates permission checks to the incident util adapter.
 * updateIncidentDetails loads one incident and branches on the request's "KEY" field. Each branch
 * validates the new value, writes it through persistValueInDB or a direct persistence update, and
 * then saves an activity entry holding the old and new values. The activity name is built as an
 * action prefix, the repository's separator and the key. Branches that first set or clear a value
 * swap the UPDATE prefix for CREATE or DELETE before the activity is saved. createIncident puts
 * the incident row and any assignee row in one DataObject, adds it, and reads the generated id
 * back for its activity entry and its return value.
 */
package com.calvodex.ads.fw.common.incident.data.updater;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository.IncidentActivities;
import com.calvodex.ads.fw.common.incident.data.validator.IncidentDataValidator;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IncidentBasicDataUpdater {
	
	private static final Logger LOGGER = Logger.getLogger(IncidentBasicDataUpdater.class.getName());

	/**
	 * Any exception from the adapter is logged and turned into false, so a failed lookup denies
	 * the edit instead of reaching the caller.
	 */
	public static boolean isAccessGrantedForEditIncident(Long userID, Long incidentId){
		try{
			return IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForEditIncident(userID, incidentId);
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception while getting access info for an incident : ",ex);
		}
		return false;
	}

	/**
	 * Checks all given ids in one adapter call; as with the single-incident check, an exception is
	 * logged and read as no access.
	 */
	public static boolean isAccessGrantedToDeleteIncidents(Long userID, Long[] incidentIds){
		try{
			return IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToDeleteIncidents(userID, incidentIds);
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception while getting access info for an incident : ",ex);
		}
		return false;
	}

	/**
	 * Requires a non-empty updateJSON with "KEY" and, for every supported key, "VALUE"; an empty
	 * or null request yields status 7427. On success it returns a new, empty JSONObject, and the
	 * real effect is the database write plus the activity entry.
	 */
	public static JSONObject updateIncidentDetails(Long incidentId, Long userID, JSONObject updateJSON, Locale locale) throws BaseStatusCode, DataAccessException {
		if(updateJSON!=null && updateJSON.length()>0){
			JSONObject updatedJSONObject = new JSONObject();
			String updateKey = updateJSON.getString("KEY");
			// For key DUE_DATE the name starts as UPDATE, the separator, then DUE_DATE. Later
			// branches replace only the first UPDATE.name().length() characters, so the separator
			// and key stay intact.
			StringBuilder activityName = new StringBuilder(IncidentActivities.UPDATE.name());
			activityName.append(IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator());
			activityName.append(updateKey);

			ADSResourceBundle adsResourceBundle = null;
			try{
				// The bundle is only read in the severity/status branch, but any failure to load
				// it aborts every update with status 1003.
				adsResourceBundle = I18N.getInstance().getBundle(locale);
			}catch(Exception e){
				throw BaseStatusCode.getBaseStatusCode(1003);
			}

			// fetch the Incident
			SelectQuery selectQuery = IncidentDBUtil.getIncidentSelectQuery(null, new Criteria(Column.getColumn("ADSIncidents","INCIDENT_ID"), incidentId, QueryConstants.EQUAL));
			DataObject incidentDO = DBHandler.getPersistenceObject().get(selectQuery);
			// If the select finds no incident, the DataObject has no ADSIncidents table and the
			// request fails with 7430.
			if(incidentDO.containsTable("ADSIncidents"))
			{
				Row incidentRow = incidentDO.getRow("ADSIncidents");
				Long incidentCreationTime = (Long)incidentRow.get("CREATED_TIME");

				// Name and description share a branch because the key is also the column name to
				// write.
				if("INCIDENT_NAME".equals(updateKey) || "INCIDENT_DESCRIPTION".equals(updateKey)){
					String columnName = updateKey;
					String oldIncidentNameOrDescription = (String) incidentRow.get(columnName);
					String newIncidentNameOrDescription = updateJSON.getString("VALUE");

					if("INCIDENT_NAME".equals(updateKey) && !IncidentDataValidator.isValidIncidentName(newIncidentNameOrDescription,incidentId))
					{
						throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_name");
					}
					// This check runs for both keys, so a new name must also pass the description
					// validator.
					if(!IncidentDataValidator.isValidIncidentDescription(newIncidentNameOrDescription))
					{
						throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_description");
					}
					persistValueInDB(incidentDO,incidentRow,columnName,newIncidentNameOrDescription);
					// Runs after the write, so "-" appears only in the activity entry as the old
					// value and is never stored.
					if(oldIncidentNameOrDescription == null || oldIncidentNameOrDescription.isEmpty()){
						oldIncidentNameOrDescription = "-";
					}

					IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, incidentCreationTime,activityName.toString(), userID, oldIncidentNameOrDescription, newIncidentNameOrDescription);
				} else if("SEVERITY".equals(updateKey) || "STATUS".equals(updateKey)){
					boolean isSeverityUpdate = false;
					if(updateKey.equals("SEVERITY"))
					{
						isSeverityUpdate = true;
					}
					updateSeverityOrStatusColumn(isSeverityUpdate,incidentDO,incidentRow, updateJSON, adsResourceBundle, incidentId, activityName, userID);
				} else if("ASSIGNEE".equals(updateKey) && IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedForAssigningTechnicians(userID)){
					// VALUE is turned into a string and parsed again, so it may arrive as a nested
					// object or as a JSON string. CLIENT_VALUE is the name shown and stored in
					// USER_NAME, and SERVER_VALUE is the id stored in ASSIGN_TO.
					JSONObject updateValue = new JSONObject(updateJSON.get("VALUE").toString());
					String oldUser = null;
					String newUser = updateValue.getString("CLIENT_VALUE");
					Long newUserId = updateValue.getLong("SERVER_VALUE");
					if(incidentDO.containsTable("ADSIncidentVsUser")){
						Row incidentVsUserRow = incidentDO.getRow("ADSIncidentVsUser");
						oldUser = (String) incidentVsUserRow.get("USER_NAME");
						// A SERVER_VALUE of -1 means the incident should be left unassigned.
						if (newUserId != -1) {
							try {
								// ASSIGN_TO is only set in memory here; the persistValueInDB call
								// below writes it together with USER_NAME in one update.
								incidentVsUserRow.set("ASSIGN_TO", newUserId);
								persistValueInDB(incidentDO, incidentVsUserRow, "USER_NAME", newUser);
							} catch (DataAccessException e) {
								throw BaseStatusCode.getBaseStatusCode(7432, "ads.incident.assignee_not_found");
							}
						}else{
							// Clearing turns the name into DELETE, the separator, then ASSIGNEE;
							// the activity entry still records CLIENT_VALUE as the new value.
							activityName.replace(0, IncidentActivities.UPDATE.name().length(), IncidentActivities.DELETE.name());
							incidentDO.deleteRow(incidentVsUserRow);
							DBHandler.getPersistenceObject().update(incidentDO);
						}
					}else{
						activityName.replace(0, IncidentActivities.UPDATE.name().length(), IncidentActivities.CREATE.name());
						Row incidentVsUserRow = new Row("ADSIncidentVsUser");
						incidentVsUserRow.set("INCIDENT_ID", incidentId);
						incidentVsUserRow.set("ASSIGN_TO", newUserId);
						incidentVsUserRow.set("USER_NAME", newUser);
						incidentDO.addRow(incidentVsUserRow);
						try {
							DBHandler.getPersistenceObject().update(incidentDO);
							// The old value becomes "-" only after the insert succeeds; a
							// DataAccessException here surfaces as 7432.
							oldUser = "-";
						} catch (DataAccessException e) {
							throw BaseStatusCode.getBaseStatusCode(7432, "ads.incident.assignee_not_found");
						}

					}
					IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, incidentCreationTime, activityName.toString(), userID, oldUser, newUser);
				}
				else if("DUE_DATE".equals(updateKey)){
					// A due date of -1 is the request to clear it; any other value must pass
					// isValidDueDate, which is also given the current incident row.
					Long dueDate = updateJSON.getLong("VALUE");
					Long oldDueDate = (Long) incidentRow.get("DUE_DATE");
					if (IncidentDataValidator.isValidDueDate(dueDate,incidentRow)) {
						persistValueInDB(incidentDO, incidentRow, "DUE_DATE", dueDate);
						if (oldDueDate == null) {
							// Setting a due date where none existed is logged as a CREATE
							// activity.
							activityName.replace(0, IncidentActivities.UPDATE.name().length(), IncidentActivities.CREATE.name());
						}
					} else {
						if(dueDate != -1){
							throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_due_date");
						}
						// Stores null in DUE_DATE and logs DELETE; the activity then shows the new
						// value as "-1".
						persistValueInDB(incidentDO, incidentRow, "DUE_DATE", null);
						activityName.replace(0, IncidentActivities.UPDATE.name().length(), IncidentActivities.DELETE.name());
					}
					// String.valueOf on a null Long gives "null", so an incident with no earlier
					// due date logs "null" as its old value.
					IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, incidentCreationTime,activityName.toString(), userID, String.valueOf(oldDueDate), String.valueOf(dueDate));
				} else{
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
			} else{
				throw BaseStatusCode.getBaseStatusCode(7430);
			}
			return updatedJSONObject;
		} else{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}


	/**
	 * Rule-driven creation skips name validation, but INCIDENT_NAME must still be present. The
	 * given createJSON is changed in place and returned with INCIDENT_ID and the CREATED_TIME
	 * actually used.
	 */
	public static JSONObject createIncident(Long userId, JSONObject createJSON, boolean isNotesAvailable, Locale locale, boolean isFromRule) throws BaseStatusCode, DataAccessException {
		if(!isFromRule && !IncidentDataValidator.isValidIncidentName(createJSON.getString("INCIDENT_NAME"),null)){
			throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_name");
		} else{
			String incidentName = createJSON.getString("INCIDENT_NAME");
			Row incidentRow = new Row("ADSIncidents");
			incidentRow.set("INCIDENT_NAME",incidentName);
			incidentRow.set("CREATED_BY_USER_ID", userId);
			incidentRow.set("CREATED_BY", IncidentAdapterFactory.getIncidentDetailsAdapter().getUserName(userId));
			// A missing or zero CREATED_TIME falls back to the current time, which is also passed
			// to the creation activity.
			Long incidentCreatedTime = createJSON.optLong("CREATED_TIME",0l);
			if(incidentCreatedTime == 0) {
				incidentCreatedTime = System.currentTimeMillis();
			}
			incidentRow.set("CREATED_TIME",incidentCreatedTime);
			incidentRow.set("IS_NOTES_AVAILABLE", isNotesAvailable);
			if (createJSON.has("DUE_DATE")) {
				incidentRow.set("DUE_DATE", createJSON.getLong("DUE_DATE"));
			}
			JSONObject severityJSON = createJSON.optJSONObject("SEVERITY");
			// Severity and status are optional and only their SERVER_VALUE ids are stored.
			if (severityJSON != null && severityJSON.has("SERVER_VALUE")) {
				incidentRow.set("SEVERITY_ID", severityJSON.getLong("SERVER_VALUE"));
			}
			JSONObject statusJSON =  createJSON.optJSONObject("STATUS");
			if (statusJSON != null && statusJSON.has("SERVER_VALUE")) {
				incidentRow.set("STATUS_ID", statusJSON.getLong("SERVER_VALUE"));
			}
			String description = createJSON.optString("INCIDENT_DESCRIPTION", null);
			// A description that is present but fails validation rejects the whole creation with
			// 7427 before anything is written.
			if (IncidentDataValidator.isValidIncidentDescription(description)) {
				incidentRow.set("INCIDENT_DESCRIPTION", createJSON.getString("INCIDENT_DESCRIPTION"));
			} else if (description != null) {
				throw BaseStatusCode.getBaseStatusCode(7427, "ads.incident.invalid_description");
			}
            Persistence persistence = DBHandler.getPersistenceObject();
			DataObject dataObject = persistence.constructDataObject();
			dataObject.addRow(incidentRow);
			if(createJSON.has("ASSIGNEE")) {
				JSONObject assignToValues = createJSON.getJSONObject("ASSIGNEE");
				Long assignTo = assignToValues.optLong("SERVER_VALUE", -1);
				// An assignee row is added only when SERVER_VALUE is given and not -1 and
				// CLIENT_VALUE is present; otherwise the incident is created unassigned.
				if (assignTo != -1 && assignToValues.has("CLIENT_VALUE")) {
					Row incidentVsUserRow = new Row("ADSIncidentVsUser");
					incidentVsUserRow.set("USER_NAME", assignToValues.getString("CLIENT_VALUE"));
					incidentVsUserRow.set("ASSIGN_TO", assignToValues.getLong("SERVER_VALUE"));
					incidentVsUserRow.set("INCIDENT_ID", incidentRow.get("INCIDENT_ID"));
					dataObject.addRow(incidentVsUserRow);
				}
			}

			// Both rows sit in one DataObject, so a single add writes the incident and its
			// assignment together.
			persistence.add(dataObject);
			// The incident row is read back from the DataObject after add to get the INCIDENT_ID
			// assigned during the insert.
			incidentRow = dataObject.getRow("ADSIncidents");
			Long incidentId = (Long)incidentRow.get("INCIDENT_ID");
			// record the creation of the incident as an activity
			String activityName = IncidentActivities.CREATE.name()+IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator()+"INCIDENT_NAME";
			// The creation activity has a null old value and is keyed CREATE, the separator, then
			// INCIDENT_NAME.
			IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, incidentCreatedTime, activityName, userId, null, incidentName);
			createJSON.put("INCIDENT_ID",incidentId);
			createJSON.put("CREATED_TIME",incidentCreatedTime);
			return createJSON;
		}
	}

	/**
	 * Deletes every incident whose id is in the array with one IN query. A DataAccessException is
	 * logged at INFO and reported as false, with no partial-result detail.
	 */
	public static boolean deleteIncident(Long[] incidentIds) {
		boolean result = false;
		DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidents");
		deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentIds, QueryConstants.IN));
		try {
			DBHandler.getPersistenceObject().delete(deleteQuery);
			result = true;
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO, "Exception while deleting incident : ", e);
		}
		return result;
	}

	/**
	 * One method handles both severity and status by choosing the lookup table and columns from
	 * the flag. Both the old and new lookup rows are fetched in one query, using the OR of the two
	 * id criteria.
	 */
	private static void updateSeverityOrStatusColumn(boolean isSeverityUpdate, DataObject incidentDO, Row incidentRow, JSONObject updateJSON, ADSResourceBundle adsResourceBundle, Long incidentId, StringBuilder activityName, Long userID) throws DataAccessException, BaseStatusCode {
		String idColumn = "STATUS_ID";
		String nameColumn = "STATUS";
		String tableName = "ADSIncidentStatus";
		if(isSeverityUpdate){
			idColumn = "SEVERITY_ID";
			nameColumn = "SEVERITY";
			tableName = "ADSIncidentSeverity";
		}
		Long oldIdValue = (Long) incidentRow.get(idColumn);
		JSONObject updatedValue = new JSONObject(updateJSON.get("VALUE").toString());
		Long newIdValue = updatedValue.getLong("SERVER_VALUE");
		Criteria oldCriteria = new Criteria(Column.getColumn(tableName,idColumn),oldIdValue,QueryConstants.EQUAL);
		Criteria newCriteria = new Criteria(Column.getColumn(tableName,idColumn),newIdValue,QueryConstants.EQUAL);

		//Fetch old and new name values
		DataObject severityOrStatusDO =  null;
		if(isSeverityUpdate){
			severityOrStatusDO = IncidentDBUtil.getSeverityDO(oldCriteria.or(newCriteria));
		} else {
			severityOrStatusDO = IncidentDBUtil.getStatusDO(oldCriteria.or(newCriteria));
		}
		// Each row is picked out of the combined result by its own criteria; oldRow is only read
		// when oldIdValue is non-null.
		Row oldRow = severityOrStatusDO.getRow(tableName,oldCriteria);
		Row newRow = severityOrStatusDO.getRow(tableName,newCriteria);
		String oldSeverityOrStatus = null;
		Boolean isCustomized = false;
		// An incident with no earlier value logs the localized "not selected" label as its old
		// value.
		if(oldIdValue == null){
			oldSeverityOrStatus = adsResourceBundle.getString("ads.incident.not_selected");
		} else{
			isCustomized = (Boolean) oldRow.get("IS_CUSTOMIZED");
			oldSeverityOrStatus =(String) oldRow.get(nameColumn);
			// Built-in entries store a resource key, which is translated here; customized entries
			// store the text to show as is.
			if(!isCustomized) {
				oldSeverityOrStatus = adsResourceBundle.getString(oldSeverityOrStatus);
			}
		}
		String newSeverityOrStatus = null;
		// An unknown new id fails with 7427 before anything is written.
		if(newRow == null){
			// the requested severity or status does not exist
			throw BaseStatusCode.getBaseStatusCode(7427);
		} else{
			isCustomized = (Boolean) newRow.get("IS_CUSTOMIZED");
			newSeverityOrStatus =(String) newRow.get(nameColumn);
			if(!isCustomized) {
				newSeverityOrStatus = adsResourceBundle.getString(newSeverityOrStatus);
			}
		}
		// Only for status changes, the details adapter receives the old and new
		// STATUS_UPDATE_ACTION values along with the incident DataObject, row and activity-name
		// builder. This happens before the new id is written.
		if (!isSeverityUpdate) {
			String newStatusUpdateActionValue = null, oldStatusUpdateActionValue = null;
			if (newRow != null) {
				newStatusUpdateActionValue = (String) newRow.get("STATUS_UPDATE_ACTION");
			}
			if (oldRow != null) {
				oldStatusUpdateActionValue = (String) oldRow.get("STATUS_UPDATE_ACTION");
			}
			IncidentAdapterFactory.getIncidentDetailsAdapter().updateStatusAction(incidentDO, incidentRow, newStatusUpdateActionValue, oldStatusUpdateActionValue, activityName);
		}

		persistValueInDB(incidentDO,incidentRow,idColumn,newIdValue);
		IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, (Long)incidentRow.get("CREATED_TIME"),activityName.toString(), userID, oldSeverityOrStatus, newSeverityOrStatus);
	}

	/**
	 * Sets the column, marks the row changed in its DataObject and writes the whole DataObject, so
	 * other changes already made to that DataObject, such as an ASSIGN_TO set earlier, are saved
	 * in the same update.
	 */
	private static void persistValueInDB (DataObject dataObject,Row incidentRow,String columnName,Object newValue) throws DataAccessException {
		incidentRow.set(columnName,newValue);
		dataObject.updateRow(incidentRow);
		DBHandler.getPersistenceObject().update(dataObject);
	}
	/**
	 * Writes IS_NOTES_AVAILABLE directly with an UpdateQuery, without loading the incident and
	 * without recording an activity.
	 */
	public static void setIsNotesAvailable(Long incidentId, boolean notesAvailable) throws DataAccessException{
		UpdateQuery updateQuery = new UpdateQueryImpl("ADSIncidents");
		updateQuery.setUpdateColumn("IS_NOTES_AVAILABLE", notesAvailable);
		updateQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents","INCIDENT_ID"), incidentId, QueryConstants.EQUAL));
		DBHandler.getPersistenceObject().update(updateQuery);
	}
}
