package com.calvodex.o365.server.management.input;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.applications.util.ApplicationUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.util.FeatureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the objects of one task input to a management task or automation, one at a time, and
 * records what became of each.
 * <p>
 * The input (O365MgmtInputDetails: TASK_INPUT_ID, DATA_TABLE_NAME) has one row per object in
 * O365MgmtTaskInputVsObjs (TASK_INPUT_ID, OBJECT_GENERATION_ID, CORRELATION_ID, STATUS_CODE,
 * IS_PROCESSED, TASK_ID, TIMER_ID, SCHEDULE_ID, EXTENDED_PROPERTIES); the object's values are the
 * row of the data table with the same OBJECT_GENERATION_ID, one column (DATA_COLUMN_NAME of
 * O365MgmtOperationsVsParams) per parameter. Objects the input already found invalid are stored
 * as NOT_PROCESSED; they are only counted, as errors.
 */
public class TaskInputProvider {

	private static Logger logger = Logger.getLogger("O365Logger");

	private static final String INPUT_DETAILS = "O365MgmtInputDetails";
	private static final String INPUT_OBJECTS = "O365MgmtTaskInputVsObjs";
	private static final String OPERATION_PARAMS = "O365MgmtOperationsVsParams";
	private static final String PARAMETERS = "O365Parameters";
	private static final String KEY_COLUMN = "OBJECT_GENERATION_ID";

	public Long taskInputId;
	/** The task's input interceptors; null for automations, which have none. */
	public TaskInterceptor.Executor executor = null;

	private String dataTable;
	private JSONArray operationDetails;
	private List<String> identifiers;
	private Long timerScheduleId = null;
	private Long scheduleId = null;
	private boolean resume = false;
	private JSONObject taskProps;

	private List<Long> objectIds = new ArrayList<>();
	private Long notProcessedCount = 0L;
	private int position = -1;
	private DataObject currentObjectDO = null;
	private JSONObject currentInput = null;
	private String currentObjectName = null;
	private HashMap<String, List<String>> columnVsParams = null;
	private HashMap<String, List<String>> paramVsAliases = null;

	public TaskInputProvider(Long taskInputId) {
		this.taskInputId = taskInputId;
	}

	/** The table holding the objects' values; when not given it is read from the input. */
	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}

	public void setOperationDetails(JSONArray operationDetails) {
		this.operationDetails = operationDetails;
	}

	/** The parameters naming an object (e.g. UserPrincipalName), for the audit and status lists. */
	public void setIdentifiers(List<String> identifiers) {
		this.identifiers = identifiers;
	}

	/** Only the objects waiting (FUTURE) on this flow timer are given. */
	public void setTimerCriteria(Long timerScheduleId) {
		this.timerScheduleId = timerScheduleId;
	}

	/** Only the objects paused (PENDING_DELAYED_TASK) on this delay schedule are given. */
	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	/** A resumed run also gives the objects a stopped run left STOPPED. */
	public void setResume(boolean resume) {
		this.resume = resume;
	}

	public void setTaskInterceptor(Long taskId) {
		this.executor = new TaskInterceptor.Executor(taskId);
	}

	public void setTaskProps(JSONObject taskProps) {
		this.taskProps = taskProps;
	}

	private Criteria getInputCriteria() {
		return new Criteria(Column.getColumn(INPUT_OBJECTS, "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL);
	}

	private Criteria getStatusCriteria(TaskStatus status) {
		return new Criteria(Column.getColumn(INPUT_OBJECTS, "STATUS_CODE"), TaskStatus.getStatusCode(status), QueryConstants.EQUAL);
	}

	private Criteria getUnprocessedCriteria() {
		return new Criteria(Column.getColumn(INPUT_OBJECTS, "IS_PROCESSED"), false, QueryConstants.EQUAL);
	}

	/** Finds the objects to give, in the order they were added. */
	public void build() throws Exception {
		// The data table is looked up only when the caller gave none. With no details row it stays
		// null, and next() then returns an empty INPUT_ROW.
		if (this.dataTable == null) {
			DataObject details = CommonUtil.getPersistenceLite().get(INPUT_DETAILS, new Criteria(Column.getColumn(INPUT_DETAILS, "TASK_INPUT_ID"), this.taskInputId, QueryConstants.EQUAL));
			if (!details.isEmpty()) {
				this.dataTable = (String) details.getFirstRow(INPUT_DETAILS).get("DATA_TABLE_NAME");
			}
		}
		Criteria criteria = getInputCriteria();
		// The timer takes precedence over the delay schedule. Neither of these resume paths checks
		// IS_PROCESSED, and neither counts NOT_PROCESSED objects.
		if (this.timerScheduleId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(INPUT_OBJECTS, "TIMER_ID"), this.timerScheduleId, QueryConstants.EQUAL)).and(getStatusCriteria(TaskStatus.FUTURE));
		} else if (this.scheduleId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(INPUT_OBJECTS, "SCHEDULE_ID"), this.scheduleId, QueryConstants.EQUAL)).and(getStatusCriteria(TaskStatus.PENDING_DELAYED_TASK));
		} else {
			// A fresh run skips STOPPED objects as well as NOT_PROCESSED ones, while a resume
			// picks the STOPPED ones back up. NOT_PROCESSED objects are never returned by next();
			// they are only counted.
			Object[] skipped = this.resume ? new Object[]{TaskStatus.getStatusCode(TaskStatus.NOT_PROCESSED)} : new Object[]{TaskStatus.getStatusCode(TaskStatus.NOT_PROCESSED), TaskStatus.getStatusCode(TaskStatus.STOPPED)};
			criteria = criteria.and(getUnprocessedCriteria()).and(new Criteria(Column.getColumn(INPUT_OBJECTS, "STATUS_CODE"), skipped, QueryConstants.NOT_IN));
		}
		DataObject objects = CommonUtil.getPersistenceLite().get(INPUT_OBJECTS, criteria);
		this.objectIds = new ArrayList<>();
		if (!objects.isEmpty()) {
			// Objects are ordered by ascending OBJECT_GENERATION_ID, so the order does not depend
			// on the order the rows come back from the database.
			objects.sortRows(INPUT_OBJECTS, new SortColumn[]{new SortColumn(Column.getColumn(INPUT_OBJECTS, KEY_COLUMN), true)});
			Iterator<?> rows = objects.getRows(INPUT_OBJECTS);
			while (rows.hasNext()) {
				this.objectIds.add((Long) ((Row) rows.next()).get(KEY_COLUMN));
			}
		}
		this.notProcessedCount = 0L;
		// Timer and delay resumes count no NOT_PROCESSED objects, so for them getCount() is just
		// the objects being resumed.
		if (this.timerScheduleId == null && this.scheduleId == null) {
			DataObject notProcessed = CommonUtil.getPersistenceLite().get(INPUT_OBJECTS, getInputCriteria().and(getUnprocessedCriteria()).and(getStatusCriteria(TaskStatus.NOT_PROCESSED)));
			Iterator<?> rows = notProcessed.getRows(INPUT_OBJECTS);
			while (rows.hasNext()) {
				rows.next();
				this.notProcessedCount++;
			}
		}
		// Rewinds the cursor, so after build() hasNext() and next() start again from the first
		// object.
		this.position = -1;
	}

	/** All objects of this run, the NOT_PROCESSED ones included. */
	public Long getCount() {
		// For example, 8 objects to give and 2 NOT_PROCESSED ones give 10.
		return this.objectIds.size() + this.notProcessedCount;
	}

	public Long getNotProcessedCount() {
		return this.notProcessedCount;
	}

	/** Marks the NOT_PROCESSED objects as handled, so a later run does not count them again. */
	public void updateProcessedFlag() throws Exception {
		// Afterwards build() no longer counts these objects, because it counts only rows whose
		// IS_PROCESSED is false.
		UpdateQueryImpl updateQuery = new UpdateQueryImpl(INPUT_OBJECTS);
		updateQuery.setUpdateColumn("IS_PROCESSED", true);
		updateQuery.setCriteria(getInputCriteria().and(getUnprocessedCriteria()).and(getStatusCriteria(TaskStatus.NOT_PROCESSED)));
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	public boolean hasNext() {
		return this.position + 1 < this.objectIds.size();
	}

	/**
	 * The next object: INPUT_ROW (its values under every parameter name of their column),
	 * OBJECT_GENERATION_ID, CORRELATION_ID when it has one, and STATUS_CODE when the input already
	 * set one (e.g. a delegation error).
	 */
	public JSONObject next() throws Exception {
		// The caller must check hasNext() first. Past the end, objectIds.get throws
		// IndexOutOfBoundsException, and the position has already moved on.
		this.position++;
		Long objectId = this.objectIds.get(this.position);
		// Drops any name set for the previous object, so getCurrentObject() falls back to the
		// identifiers again.
		this.currentObjectName = null;
		this.currentObjectDO = CommonUtil.getPersistenceLite().get(INPUT_OBJECTS, getInputCriteria().and(new Criteria(Column.getColumn(INPUT_OBJECTS, KEY_COLUMN), objectId, QueryConstants.EQUAL)));
		Row objectRow = this.currentObjectDO.getFirstRow(INPUT_OBJECTS);

		JSONObject inputRow = new JSONObject();
		if (this.dataTable != null) {
			DataObject values = CommonUtil.getPersistenceLite().get(this.dataTable, new Criteria(Column.getColumn(this.dataTable, KEY_COLUMN), objectId, QueryConstants.EQUAL));
			if (!values.isEmpty()) {
				Row valueRow = values.getFirstRow(this.dataTable);
				Map<String, List<String>> columnVsParams = getColumnVsParams();
				for (String column : valueRow.getColumns()) {
					Object value = valueRow.get(column);
					// Null values and the key column are left out of INPUT_ROW.
					if (value == null || KEY_COLUMN.equalsIgnoreCase(column)) {
						continue;
					}
					// Map keys are upper case, so the column match ignores case. An unmapped
					// column is kept under its own name. A column mapped to params A and B puts
					// the same value under both A and B.
					List<String> params = columnVsParams.get(column.toUpperCase());
					if (params == null) {
						inputRow.put(column, value);
					} else {
						for (String param : params) {
							inputRow.put(param, value);
						}
					}
				}
			}
		}

		JSONObject input = new JSONObject();
		input.put("INPUT_ROW", inputRow);
		input.put("TASK_INPUT_ID", this.taskInputId);
		input.put(KEY_COLUMN, objectId);
		if (objectRow.get("CORRELATION_ID") != null) {
			input.put("CORRELATION_ID", objectRow.get("CORRELATION_ID"));
		}
		Integer status = (Integer) objectRow.get("STATUS_CODE");
		// WAITING is not passed on. Any other stored status, such as one set by the input, reaches
		// the caller under STATUS_CODE.
		if (status != null && status != TaskStatus.getStatusCode(TaskStatus.WAITING)) {
			input.put("STATUS_CODE", status);
		}
		this.currentInput = input;
		return input;
	}

	/** Data column (upper case) to the cmdlet and REST API parameter names stored in it. */
	private Map<String, List<String>> getColumnVsParams() throws Exception {
		// The map is built once per provider and reused for every object.
		if (this.columnVsParams == null) {
			HashMap<String, List<String>> map = new HashMap<>();
			for (Map.Entry<String, String> entry : ApplicationUtil.getAttributeVsDataColumns().entrySet()) {
				// Several attributes can share one data column; every one of them is kept.
				map.computeIfAbsent(entry.getValue().toUpperCase(), k -> new ArrayList<>()).add(entry.getKey());
			}
			this.columnVsParams = map;
		}
		return this.columnVsParams;
	}

	/**
	 * Parameter name (O365Parameters) to the other names (cmdlet, REST API) the operations of the
	 * task know it by; see InputHandlerImpl.fillInputObjectWithParamAliases.
	 */
	public HashMap<String, List<String>> getParamVsAliases() {
		// Cached on first use. After a failed read, an empty or partial map is cached and the read
		// is not retried.
		if (this.paramVsAliases == null) {
			HashMap<String, List<String>> map = new HashMap<>();
			try {
				Set<Long> operationIds = new HashSet<>();
				for (int i = 0; this.operationDetails != null && i < this.operationDetails.length(); i++) {
					JSONObject operation = this.operationDetails.optJSONObject(i);
					if (operation != null && operation.has("OPERATION_ID")) {
						operationIds.add(operation.getLong("OPERATION_ID"));
					}
				}
				List<String> tables = new ArrayList<>();
				tables.add(OPERATION_PARAMS);
				tables.add(PARAMETERS);
				// When no operation carries an OPERATION_ID, the lookup is not filtered by
				// operation.
				Criteria criteria = operationIds.isEmpty() ? null : new Criteria(Column.getColumn(OPERATION_PARAMS, "OPERATION_ID"), operationIds.toArray(), QueryConstants.IN);
				DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
				Iterator<?> rows = dataObject.getRows(OPERATION_PARAMS);
				while (rows.hasNext()) {
					Row paramRow = (Row) rows.next();
					// The parameter row is looked up in the same DataObject. Rows of
					// O365MgmtOperationsVsParams with no matching parameter are skipped.
					Row parameter = dataObject.getRow(PARAMETERS, new Criteria(Column.getColumn(PARAMETERS, "PARAMETER_ID"), paramRow.get("PARAMETER_ID"), QueryConstants.EQUAL));
					if (parameter == null) {
						continue;
					}
					String name = (String) parameter.get("PARAMETER_NAME");
					List<String> aliases = map.computeIfAbsent(name, k -> new ArrayList<>());
					for (String column : new String[]{"CMDLET_PARAM_NAME", "REST_API_PARAM_NAME"}) {
						String alias = (String) paramRow.get(column);
						// An alias equal to the name, or already listed, is skipped. Each alias
						// appears once even when several operations share the parameter.
						if (alias != null && !alias.equals(name) && !aliases.contains(alias)) {
							aliases.add(alias);
						}
					}
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "TaskInputProvider - unable to read the parameter names of input " + this.taskInputId, e);
			}
			this.paramVsAliases = map;
		}
		return this.paramVsAliases;
	}

	/**
	 * The name of the current object: a name set by updateCurrentObjectName, else the values of
	 * its identifier parameters (joined by ", "), else its OBJECT_GENERATION_ID.
	 */
	public String getCurrentObject() {
		if (this.currentObjectName != null) {
			return this.currentObjectName;
		}
		if (this.currentInput == null) {
			return null;
		}
		JSONObject inputRow = this.currentInput.getJSONObject("INPUT_ROW");
		StringBuilder name = new StringBuilder();
		for (int i = 0; this.identifiers != null && i < this.identifiers.size(); i++) {
			// Identifier names are trimmed, and missing or empty values are skipped. For example,
			// identifiers [UserPrincipalName, DisplayName] with only DisplayName "Ann" give "Ann".
			String value = inputRow.optString(this.identifiers.get(i).trim(), "");
			if (!value.isEmpty()) {
				name.append(name.length() > 0 ? ", " : "").append(value);
			}
		}
		return name.length() > 0 ? name.toString() : String.valueOf(this.currentInput.get(KEY_COLUMN));
	}

	/** A name found while preparing the object (e.g. the principal name the task generated). */
	public void updateCurrentObjectName(String objectName) {
		this.currentObjectName = objectName;
	}

	public Object getCorrelationId() {
		return this.currentInput == null ? null : this.currentInput.opt("CORRELATION_ID");
	}

	/**
	 * Stores the current object's result: its status, whether it is done, the task, timer and
	 * delay schedule it ran under, and the sub operation details added to its properties. An
	 * integrated application that sent the object is told the status.
	 */
	public void updateCurrentObjectState(boolean isProcess, JSONArray extendedProps, int status, Long taskId, Long timerId, Long scheduleId) throws Exception {
		// Only valid after next(): currentObjectDO is null until the first object has been read.
		Row row = this.currentObjectDO.getFirstRow(INPUT_OBJECTS);
		row.set("STATUS_CODE", status);
		row.set("IS_PROCESSED", isProcess);
		// When the caller gives no task id, the TASK_ID from taskProps is used; without one,
		// TASK_ID is stored as null.
		if (taskId == null && this.taskProps != null && this.taskProps.has("TASK_ID")) {
			taskId = this.taskProps.getLong("TASK_ID");
		}
		row.set("TASK_ID", taskId);
		// Timer and schedule are always overwritten, so passing null clears them.
		row.set("TIMER_ID", timerId);
		row.set("SCHEDULE_ID", scheduleId);
		JSONArray properties = addExtendedProperties(row, extendedProps);
		this.currentObjectDO.updateRow(row);
		CommonUtil.getPersistenceLite().update(this.currentObjectDO);
		String correlationId = (String) row.get("CORRELATION_ID");
		// The application is told only for objects with a correlation id and a non-empty
		// properties array. That array includes entries stored earlier, not just the new ones.
		if (correlationId != null && properties.length() > 0) {
			FeatureUtil.ApplicationIntegration.updateTaskStatus(correlationId, status, properties);
		}
	}

	/** The current object waits on a flow timer: not done, with the timer's schedule. */
	public void updateCurrentObjectFutureState(JSONArray extendedProps, int status, Long timerId) throws Exception {
		Row row = this.currentObjectDO.getFirstRow(INPUT_OBJECTS);
		row.set("STATUS_CODE", status);
		// Leaving IS_PROCESSED false is not what keeps the object for the timer resume; build()
		// selects it by TIMER_ID and FUTURE status.
		row.set("IS_PROCESSED", false);
		row.set("TIMER_ID", timerId);
		addExtendedProperties(row, extendedProps);
		this.currentObjectDO.updateRow(row);
		CommonUtil.getPersistenceLite().update(this.currentObjectDO);
	}

	/** Stores a task result (STATUS, SUB_OPERATION_DETAILS) for the current object. */
	public void updateCurrentObject(Hashtable result, boolean isProcess, Long taskId, Long scheduleId) throws Exception {
		// The timer id is always cleared here. result must hold STATUS as an Integer; a missing
		// STATUS fails on unboxing.
		updateCurrentObjectState(isProcess, (JSONArray) result.get("SUB_OPERATION_DETAILS"), (Integer) result.get("STATUS"), taskId, null, scheduleId);
	}

	/** Sets (null: clears) the delay schedule the current object is paused on. */
	public void updateDelaySchedule(Long scheduleId) throws Exception {
		// Does nothing before the first next().
		if (this.currentObjectDO == null) {
			return;
		}
		Row row = this.currentObjectDO.getFirstRow(INPUT_OBJECTS);
		row.set("SCHEDULE_ID", scheduleId);
		this.currentObjectDO.updateRow(row);
		CommonUtil.getPersistenceLite().update(this.currentObjectDO);
	}

	/** Ends every object not done yet with this status, the message added to its properties. */
	public void updateObjectsStateInBulk(String message, int status) {
		try {
			// Objects already marked processed keep their status and properties.
			DataObject objects = CommonUtil.getPersistenceLite().get(INPUT_OBJECTS, getInputCriteria().and(getUnprocessedCriteria()));
			Iterator<?> rows = objects.getRows(INPUT_OBJECTS);
			List<Row> updated = new ArrayList<>();
			while (rows.hasNext()) {
				updated.add((Row) rows.next());
			}
			for (Row row : updated) {
				row.set("STATUS_CODE", status);
				row.set("IS_PROCESSED", true);
				if (message != null) {
					addExtendedProperties(row, new JSONArray().put(new JSONObject().put("ERROR_MESSAGE", message)));
				}
				objects.updateRow(row);
			}
			// When every object is already done, nothing is written.
			if (!updated.isEmpty()) {
				CommonUtil.getPersistenceLite().update(objects);
			}
		} catch (Exception e) {
			// Failures are only logged, so the caller cannot tell whether the objects were
			// updated.
			logger.log(Level.INFO, "TaskInputProvider - unable to update the objects of input " + this.taskInputId, e);
		}
	}

	/**
	 * Writes the values the task returned (e.g. a generated password or new principal name) to
	 * the current object's row of the data table, for the attributes that table has a column for.
	 */
	public void updateCurrentObjectToDataTables(Hashtable resultAttributes) throws Exception {
		if (resultAttributes == null || resultAttributes.isEmpty() || this.dataTable == null || this.currentInput == null) {
			return;
		}
		DataObject values = CommonUtil.getPersistenceLite().get(this.dataTable, new Criteria(Column.getColumn(this.dataTable, KEY_COLUMN), this.currentInput.get(KEY_COLUMN), QueryConstants.EQUAL));
		if (values.isEmpty()) {
			return;
		}
		Row valueRow = values.getFirstRow(this.dataTable);
		// Attributes are matched against the table's own columns, ignoring case. Attributes with
		// no column are ignored, and the key column is never overwritten.
		List<String> columns = MetaDataUtil.getTableDefinitionByName(this.dataTable).getColumnNames();
		boolean changed = false;
		for (Object key : resultAttributes.keySet()) {
			String column = ApplicationUtil.getDataColumnName(String.valueOf(key));
			for (String tableColumn : columns) {
				if (tableColumn.equalsIgnoreCase(column) && !KEY_COLUMN.equalsIgnoreCase(tableColumn)) {
					valueRow.set(tableColumn, resultAttributes.get(key));
					changed = true;
					break;
				}
			}
		}
		if (changed) {
			values.updateRow(valueRow);
			CommonUtil.getPersistenceLite().update(values);
		}
	}

	/** Appends the entries to the row's EXTENDED_PROPERTIES array and returns the whole array. */
	private JSONArray addExtendedProperties(Row row, JSONArray extendedProps) {
		Object stored = row.get("EXTENDED_PROPERTIES");
		// EXTENDED_PROPERTIES is a JSON array stored as text. New entries are appended; existing
		// ones are never replaced.
		JSONArray properties = stored != null ? new JSONArray(stored.toString()) : new JSONArray();
		for (int i = 0; extendedProps != null && i < extendedProps.length(); i++) {
			properties.put(extendedProps.get(i));
		}
		// The row is written only when there are new entries, but the stored array is returned
		// even when nothing was added.
		if (extendedProps != null && extendedProps.length() > 0) {
			row.set("EXTENDED_PROPERTIES", properties.toString());
		}
		return properties;
	}
}
