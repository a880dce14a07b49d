package com.calvodex.o365.server.management.input;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.applications.util.ApplicationUtil;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the objects a management task or automation is run for from its data sources
 * (CONFIGURATIONS: a CSV file, a report, an application) into a task input: the input
 * (O365MgmtInputDetails: TASK_INPUT_ID, DATA_TABLE_NAME), one row per object in the data table
 * (OBJECT_GENERATION_ID, one column per parameter, see ApplicationUtil.getDataColumnName) and one
 * in O365MgmtTaskInputVsObjs, from where TaskInputProvider hands them to the task.
 */
public class InputHandlerImpl {

	private static Logger logger = Logger.getLogger("O365Logger");

	private static final String INPUT_DETAILS = "O365MgmtInputDetails";
	private static final String INPUT_OBJECTS = "O365MgmtTaskInputVsObjs";
	private static final String KEY_COLUMN = "OBJECT_GENERATION_ID";

	protected Long taskInputId = null;
	protected String dataTable;
	protected JSONObject taskProps;
	private int addedObjects = 0;

	/** For the task (TASK_ID, DATA_TABLE_NAME, USER_ID, CONFIGURATIONS); the input is made when first needed. */
	public InputHandlerImpl(JSONObject taskProps) throws Exception {
		this.taskProps = taskProps;
		// The task's row is read only when the properties carry no DATA_TABLE_NAME. The table can
		// still end up null, and then addObject stores only the input object row.
		this.dataTable = taskProps.optString("DATA_TABLE_NAME", null);
		if (this.dataTable == null && taskProps.has("TASK_ID")) {
			this.dataTable = TaskUtils.getTask(taskProps.getLong("TASK_ID")).optString("DATA_TABLE_NAME", null);
		}
	}

	/** The id of the task input, which is made (with the task's data table) on the first call. */
	public Long getTaskInputId() throws Exception {
		if (this.taskInputId == null) {
			DataObject dataObject = new WritableDataObject();
			Row row = new Row(INPUT_DETAILS);
			row.set("DATA_TABLE_NAME", this.dataTable);
			dataObject.addRow(row);
			CommonUtil.getPersistenceLite().add(dataObject);
			// TASK_INPUT_ID is read from the row only after add, so the id produced by the add is
			// the one kept. Later calls reuse it.
			this.taskInputId = (Long) row.get("TASK_INPUT_ID");
		}
		return this.taskInputId;
	}

	/** The number of objects the last checkAndUpdateManagedObjects read, invalid ones included. */
	public int getAddedObjects() {
		return this.addedObjects;
	}

	/**
	 * Reads every object of the task's data sources (CONFIGURATIONS, each read by its HANDLER_CLASS
	 * with the task's properties) into the task input. An object lacking a value of a mandatory
	 * header (MANDATORY_HEADERS) is stored as NOT_PROCESSED; the others wait (WAITING) for the task.
	 */
	public void checkAndUpdateManagedObjects(JSONObject taskProps) throws Exception {
		// The input is made before the counter is reset, so a failed add leaves addedObjects at
		// its previous value.
		Long inputId = getTaskInputId();
		this.addedObjects = 0;
		List<String> mandatoryHeaders = new ArrayList<>();
		String mandatory = taskProps.optString("MANDATORY_HEADERS", null);
		if (mandatory != null && !mandatory.trim().isEmpty()) {
			// Headers are split on commas without trimming, so each is looked up exactly as
			// written. In "Name, Title" the second header is " Title".
			for (String header : mandatory.split(",")) {
				mandatoryHeaders.add(header);
			}
		}
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(taskProps.has("USER_ID") ? taskProps.getLong("USER_ID") : null);
		JSONArray configurations = taskProps.optJSONArray("CONFIGURATIONS");
		for (int i = 0; configurations != null && i < configurations.length(); i++) {
			JSONObject configuration = configurations.getJSONObject(i);
			JSONObject readerProps = new JSONObject();
			// Each configuration gets a fresh copy of the task's properties, and its own keys
			// override them. Keys of one data source never reach the next.
			for (String key : taskProps.keySet()) {
				readerProps.put(key, taskProps.get(key));
			}
			for (String key : configuration.keySet()) {
				readerProps.put(key, configuration.get(key));
			}
			String handlerClass = readerProps.getString("HANDLER_CLASS");
			DataSourceConfig config = (DataSourceConfig) Class.forName(handlerClass).getConstructor(ADSResourceBundle.class).newInstance(rb);
			DataSourceReader reader = config.getDataReader(readerProps);
			try {
				while (reader.hasNext()) {
					JSONObject inputRow = reader.next();
					addObject(inputId, inputRow, isValid(inputRow, mandatoryHeaders));
					this.addedObjects++;
				}
			} finally {
				reader.close();
			}
		}
		logger.log(Level.INFO, "InputHandlerImpl - " + this.addedObjects + " objects added to task input " + inputId);
	}

	private boolean isValid(JSONObject inputRow, List<String> mandatoryHeaders) {
		for (String header : mandatoryHeaders) {
			// A missing, empty or all-blank value of any mandatory header marks the object
			// NOT_PROCESSED. With no mandatory headers every object is valid.
			if (inputRow.optString(header, "").trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** Stores the object's values in the data table and the object in the task input. */
	private void addObject(Long inputId, JSONObject inputRow, boolean valid) throws Exception {
		DataObject dataObject = new WritableDataObject();
		Row objectRow = new Row(INPUT_OBJECTS);
		objectRow.set("TASK_INPUT_ID", inputId);
		if (this.dataTable != null) {
			// The value row is added first, so its OBJECT_GENERATION_ID is available to link the
			// input object to it.
			Row valueRow = new Row(this.dataTable);
			for (String param : inputRow.keySet()) {
				String column = ApplicationUtil.getDataColumnName(param);
				// Keys without a data column name are stored under their own name as the column.
				valueRow.set(column != null ? column : param, inputRow.get(param));
			}
			dataObject.addRow(valueRow);
			CommonUtil.getPersistenceLite().add(dataObject);
			objectRow.set(KEY_COLUMN, valueRow.get(KEY_COLUMN));
			// A fresh data object keeps the value row from being added a second time with the
			// object row.
			dataObject = new WritableDataObject();
		}
		objectRow.set("STATUS_CODE", TaskStatus.getStatusCode(valid ? TaskStatus.WAITING : TaskStatus.NOT_PROCESSED));
		objectRow.set("IS_PROCESSED", false);
		if (this.taskProps.has("TASK_ID")) {
			objectRow.set("TASK_ID", this.taskProps.getLong("TASK_ID"));
		}
		dataObject.addRow(objectRow);
		CommonUtil.getPersistenceLite().add(dataObject);
	}

	/**
	 * Copies each parameter's value to its other names (cmdlet and REST API names, see
	 * TaskInputProvider.getParamVsAliases) that the row does not have yet, so every operation of
	 * the task finds it under the name it uses.
	 */
	public static void fillInputObjectWithParamAliases(JSONObject inputRow, Map<String, List<String>> paramVsAliases) {
		if (inputRow == null || paramVsAliases == null) {
			return;
		}
		for (Map.Entry<String, List<String>> entry : paramVsAliases.entrySet()) {
			// Only values the row has are copied. An alias that already holds a value is not
			// overwritten: {"Name":"x"} with Name → [DisplayName] gains "DisplayName":"x", unless
			// DisplayName is already set.
			if (!inputRow.has(entry.getKey())) {
				continue;
			}
			Object value = inputRow.get(entry.getKey());
			for (String alias : entry.getValue()) {
				if (!inputRow.has(alias)) {
					inputRow.put(alias, value);
				}
			}
		}
	}
}
