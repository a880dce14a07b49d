/*
 * Stores and reads, for each user, which technician audit fields are shown, as one comma-separated
 * string in a table row keyed by user id. getSelectedFields reads that row, and when a user has
 * none it first writes one holding the configured default list. getFields pairs that choice with
 * the full configured list for the client. setFields overwrites the stored string and drops the
 * cached client table structure.
 */
package com.calvodex.ads.fw.common.technicianaudit.fields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.technicianaudit.constants.TableNameConstants.ADSTechnicianAuditUserVsFields;
import com.calvodex.ads.fw.common.technicianaudit.constants.TechnicianAuditConstants;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianAuditFieldHandler {
	/**
	 * These fallback lists are used when the matching service properties give no value; the
	 * default selection is the first six names of the full list.
	 */
	public static final String ALL_FIELDS = "username,time,module,operation,action,status,oldvalue,newvalue,message";
	public static final String DEFAULT_SELECTED_FIELDS = "username,time,module,operation,action,status";
	
	/**
	 * Adds the default row to the empty DataObject handed in by getSelectedFields and saves it, so
	 * the caller can read the row straight from that same object afterwards.
	 */
	private static void initFields(Long userId, DataObject dataObJect) throws DataAccessException {
		String auditFields = ObjectFactory.getServiceProperty(TechnicianAuditConstants.KEY_TECHNICIAN_AUDIT_DEFAULT_SELECTED_FIELDS, DEFAULT_SELECTED_FIELDS);
		Row row = new Row(ADSTechnicianAuditUserVsFields.TABLE);
		row.set(ADSTechnicianAuditUserVsFields.USER_ID, userId);
		row.set(ADSTechnicianAuditUserVsFields.SELECTED_FIELDS, auditFields);

		dataObJect.addRow(row);
		DBHandler.getPersistenceObject().update(dataObJect);
	}
	
	public static JSONObject getFields(Long userId) throws Exception {
		JSONObject fields = new JSONObject();
		JSONArray availableFields = new JSONArray();
		JSONArray selectedFields = new JSONArray();
		String[] availableFieldsArr = getAvailableFields();
		String[] selectedFieldsArr = getSelectedFields(userId);
		List<String> availableFieldsList = Arrays.asList(availableFieldsArr);
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		
		for (int index = 0; index < availableFieldsArr.length; index++) {
			JSONObject field = new JSONObject();
			String fieldName = availableFieldsArr[index];
			// Available ids are positions in the configured list, and the selected entries reuse
			// them.
			field.put("id", index);
			field.put("field", fieldName);
			// Titles come from the resource bundle under the upper-cased name; for example, status
			// looks up STATUS.
			field.put("title", rb.handleGetObject(fieldName.toUpperCase()).toString());
			availableFields.put(field);
		}

		for (int index = 0; index < selectedFieldsArr.length; index++) {
			JSONObject field = new JSONObject();
			String fieldName = selectedFieldsArr[index];
			// indexOf yields -1 for a stored field that is no longer in the configured list, which
			// happens after the property is changed.
			field.put("id", availableFieldsList.indexOf(fieldName));
			field.put("field", fieldName);
			field.put("title", rb.handleGetObject(fieldName.toUpperCase()).toString());
			selectedFields.put(field);
		}
		
		fields.put(TechnicianAuditConstants.AVAILABLE_FIELDS, availableFields);
		fields.put(TechnicianAuditConstants.SELECTED_FIELDS, selectedFields);
		
		return fields;
	}
	
	public static void setFields(Long userId, JSONArray fields) throws DataAccessException, JSONException, BaseStatusCode {
		if (fields != null) {
			StringBuilder selectedFields = new StringBuilder();
			String fieldName = "";
			int length = fields.length();
			
			// Every name but the last gets a trailing comma, and the last is appended alone, so
			// [{field:username},{field:time}] becomes username,time; an empty array stores an
			// empty string.
			for (int index = 0; index < length - 1; index++) {
				fieldName = fields.getJSONObject(index).getString("field");
				selectedFields.append(fieldName).append(",");
			}
			
			if (length > 0) {
				fieldName = fields.getJSONObject(length - 1).getString("field");
				selectedFields.append(fieldName);
			}
			
			UpdateQuery uquery = new UpdateQueryImpl(ADSTechnicianAuditUserVsFields.TABLE);
			// The update only changes an existing row for this user and inserts nothing, so it has
			// no effect for a user whose row was never created by getSelectedFields.
			uquery.setCriteria(new Criteria(Column.getColumn(ADSTechnicianAuditUserVsFields.TABLE, ADSTechnicianAuditUserVsFields.USER_ID), userId, QueryConstants.EQUAL));
			uquery.setUpdateColumn(ADSTechnicianAuditUserVsFields.SELECTED_FIELDS, selectedFields.toString());
			DBHandler.getPersistenceObject().update(uquery);
			
			// Dropping the cached structure makes the audit table rebuild with the new columns the
			// next time it is used.
			ClientTableStructureHandler.removeTableStructureFromCache(TechnicianAuditConstants.TECHNICIAN_AUDIT_UI_TABLE_NAME);
		}
	}
	
	public static String[] getAvailableFields() {
	    // Splitting does not trim, so spaces around the commas stay part of the names.
	    return ObjectFactory.getServiceProperty(TechnicianAuditConstants.KEY_TECHNICIAN_AUDIT_ALL_FIELDS, ALL_FIELDS).split(",");
	}
	
	public static String[] getSelectedFields(Long userId) throws DataAccessException {
		String[] fields;
		DataObject dataObject = getUserVsFieldsDO(userId); 
		
		// The first access for a user saves the default selection.
		if(dataObject.isEmpty()) 
			initFields(userId, dataObject);

		Row row = dataObject.getRow(ADSTechnicianAuditUserVsFields.TABLE);
		fields = ((String) row.get(ADSTechnicianAuditUserVsFields.SELECTED_FIELDS)).split(",");

		return fields;
	}
	
	private static DataObject getUserVsFieldsDO(Long userId) throws DataAccessException {
		Criteria crit = new Criteria(Column.getColumn(ADSTechnicianAuditUserVsFields.TABLE, ADSTechnicianAuditUserVsFields.USER_ID), userId, QueryConstants.EQUAL);
		DataObject dataObject = DBHandler.getPersistenceObject().get(ADSTechnicianAuditUserVsFields.TABLE, crit);
		
		return dataObject;
	}
}
