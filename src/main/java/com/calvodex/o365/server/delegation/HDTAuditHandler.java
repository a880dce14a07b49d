package com.calvodex.o365.server.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.o365.server.common.CommonConstants;

import java.sql.Timestamp;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The audit of what technicians do: their activities in the product (O365HDTActivityDetails:
 * category, activity type, status, target, ...), and the changes made to technicians themselves
 * (ADSHDDAuditDetails with one ADSHDDAuditParameters row per changed setting).
 */
public class HDTAuditHandler {

	private static final String ACTIVITY_TABLE = "O365HDTActivityDetails";
	private static final String ADMIN_AUDIT_TABLE = "ADSHDDAuditDetails";
	private static final String ADMIN_AUDIT_PARAMS_TABLE = "ADSHDDAuditParameters";

	/**
	 * One lock for all audit writes, so an entry and its parameter rows are written before the
	 * next entry starts.
	 */
	private static final Object AUDIT_LOCK = new Object();

	// Activity categories (CATEGORY_ID of an activity).
	public static final Long ACTIVITY_LOGIN = 1L;
	public static final Long ACTIVITY_REPORT = 2L;
	public static final Long ACTIVITY_TASK = 3L;
	public static final Long ACTIVITY_AUTOMATION = 4L;
	public static final Long ACTIVITY_AUDIT = 5L;
	public static final Long ACTIVITY_ALERT = 6L;
	public static final Long MAIL_CONTENT = 7L;
	public static final Long ACTIVITY_MONITORING = 8L;
	public static final Long ACTIVITY_MANAGEMENT_TEMPLATES = 9L;
	public static final Long ACTIVITY_TFA = 10L;

	// Activity types (ACTIVITY_TYPE_ID of an activity).
	public static final Long LOGIN = 1L;
	public static final Long LOGON_FAILURE = 2L;
	public static final Long GENERATE = 3L;
	public static final Long EXPORT = 4L;
	public static final Long EXCECUTE = 5L;
	public static final Long ENABLE = 6L;
	public static final Long DISABLE = 7L;
	public static final Long SEND_MAIL = 8L;
	public static final Long DELETE_ACTIVITY = 9L;
	public static final Long EDITED = 10L;
	public static final Long ACCESS = 11L;
	public static final Long ADDED = 12L;

	// Technician management audit: category, actions and the settings changed.
	public static final Long TECHNICIAN = 1L;
	/**
	 * Values repeat across groups (CREATED and ACCOUNT_VS_ROLE are both 1); each means something
	 * only in the column it is stored in.
	 */
	public static final Long CREATED = 1L;
	public static final Long MODIFIED = 2L;
	public static final Long ACCOUNT_VS_ROLE = 1L;
	public static final Long GROUP_ID = 2L;
	public static final Long AUTHENTICATION_TYPE = 3L;

	/**
	 * Writes one audit entry: a technician change (isAdminAudit, with its AUDIT_PARAMS array) or an
	 * activity. The signed-in technician's name and address are added when not given. Returns the
	 * new entry's id, or -1 when it could not be written (the failure is logged).
	 */
	public static Long updateHDDAudit(JSONObject auditObject, boolean isAdminAudit) {
		try {
			Credential credential = AuthUtil.getUserCredential();
			// Only missing keys are filled, so values the caller gave win. With no credential
			// nothing is added. The caller's object is changed in place.
			if (credential != null && !auditObject.has("CLIENT_IP")) {
				auditObject.put("CLIENT_IP", credential.getHostName());
			}
			if (credential != null && !auditObject.has("TECHNICIAN_NAME")) {
				auditObject.put("TECHNICIAN_NAME", credential.getLoginName());
			}
			if (credential != null && !auditObject.has("USER_ID") && credential.getUserId() != null) {
				auditObject.put("USER_ID", credential.getUserId());
			}
			String tableName = isAdminAudit ? ADMIN_AUDIT_TABLE : ACTIVITY_TABLE;
			// The time is always set to now, replacing any value the caller gave.
			auditObject.put(isAdminAudit ? "AUDIT_TIME" : "ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
			synchronized (AUDIT_LOCK) {
				Row row = new Row(tableName);
				setColumns(row, auditObject);
				DataObject dataObject = new WritableDataObject();
				dataObject.addRow(row);
				DataAccess.add(dataObject);
				String pk = isAdminAudit ? "AUDIT_ID" : "UNIQUE_ID";
				// The key is read back from the row after the insert; -1 when none was generated.
				Long id = row.get(pk) == null ? -1L : Long.valueOf(row.get(pk).toString());
				// Parameters are written after their entry so they can take its id. If they fail,
				// the entry stays written but -1 is returned.
				if (isAdminAudit && auditObject.optJSONArray("AUDIT_PARAMS") != null) {
					addAuditParams(id, auditObject.getJSONArray("AUDIT_PARAMS"));
				}
				return id;
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "HDTAuditHandler - unable to write the audit entry " + auditObject, e);
			return -1L;
		}
	}

	/** Copies the values whose keys are columns of the row's table, converted to the column types. */
	private static void setColumns(Row row, JSONObject values) throws Exception {
		for (String column : row.getColumns()) {
			// Keys that are not columns are ignored, JSON nulls leave the column unset, and nested
			// objects or arrays are stored as their JSON text.
			if (values.has(column) && !values.isNull(column)) {
				Object value = values.get(column);
				if (value instanceof JSONObject || value instanceof JSONArray) {
					value = value.toString();
				}
				row.set(column, MetaDataUtil.convert(value, row.getColumnType(column)));
			}
		}
	}

	private static void addAuditParams(Long auditId, JSONArray auditParams) throws Exception {
		DataObject dataObject = new WritableDataObject();
		for (int i = 0; i < auditParams.length(); i++) {
			Row row = new Row(ADMIN_AUDIT_PARAMS_TABLE);
			setColumns(row, auditParams.getJSONObject(i));
			// AUDIT_ID is set after the copy, so a value in the parameter object cannot replace
			// it.
			row.set("AUDIT_ID", auditId);
			dataObject.addRow(row);
		}
		// An empty array writes nothing.
		if (auditParams.length() > 0) {
			DataAccess.add(dataObject);
		}
	}

	/** The activity recorded under this correlation id (one execution of a task); null when none. */
	public static Row getHDTActivityDetailRow(String correlationId) throws Exception {
		DataObject dataObject = DataAccess.get(ACTIVITY_TABLE, new Criteria(Column.getColumn(ACTIVITY_TABLE, "CORRELATION_ID"), correlationId, QueryConstants.EQUAL));
		// When several rows share the id, the first one is returned.
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(ACTIVITY_TABLE);
	}

	/** Updates the activity recorded under this correlation id with the given column values. */
	public static void updateExistingHDTActivity(JSONObject activity, String correlationId) throws Exception {
		DataObject dataObject = DataAccess.get(ACTIVITY_TABLE, new Criteria(Column.getColumn(ACTIVITY_TABLE, "CORRELATION_ID"), correlationId, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			// With no activity under this id, a new one is written with the current time and this
			// correlation id.
			activity.put("CORRELATION_ID", correlationId);
			updateHDDAudit(activity, false);
			return;
		}
		Row row = dataObject.getFirstRow(ACTIVITY_TABLE);
		// Only the given columns change; ACTIVITY_TIME is kept unless it is given.
		setColumns(row, activity);
		dataObject.updateRow(row);
		DataAccess.update(dataObject);
	}
}
