package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The management tasks (O365MgmtTasks: TASK_ID, TASK_NAME, ...) the management jobs and flows run.
 */
public class TaskUtils {

	private static final String TASKS = "O365MgmtTasks";

	/** The task's row as JSON; an unknown task id is an error. */
	public static JSONObject getTask(Long taskId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistenceLite().get(TASKS, new Criteria(Column.getColumn(TASKS, "TASK_ID"), taskId, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			throw new IllegalArgumentException("No management task with id " + taskId);
		}
		return DBUtil.rowToJson(dataObject.getFirstRow(TASKS));
	}

	/**
	 * The naming formats (ADSTemplateNamingFormats rows as JSON: FORMAT_VALUE, FORMAT_CASE,
	 * RESTRICTED_LENGTH, REMOVE_SPACE, TRIM_SPACES_DOTS, REMOVE_CHARACTERS, ...) with the given ids,
	 * in the order given; the ids come comma separated or as a JSON array.
	 */
	public static JSONArray getFormatList(String formatIds) {
		JSONArray formats = new JSONArray();
		if (formatIds == null || formatIds.trim().isEmpty()) {
			return formats;
		}
		try {
			List<Long> ids = new ArrayList<>();
			String text = formatIds.trim();
			if (text.startsWith("[")) {
				JSONArray array = new JSONArray(text);
				for (int i = 0; i < array.length(); i++) {
					ids.add(Long.valueOf(array.get(i).toString().trim()));
				}
			} else {
				for (String id : text.split(",")) {
					if (!id.trim().isEmpty()) {
						ids.add(Long.valueOf(id.trim()));
					}
				}
			}
			if (ids.isEmpty()) {
				return formats;
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateNamingFormats", new Criteria(Column.getColumn("ADSTemplateNamingFormats", "FORMAT_ID"), ids.toArray(new Long[ids.size()]), QueryConstants.IN));
			for (Long id : ids) {
				Row row = dataObject.getRow("ADSTemplateNamingFormats", new Criteria(Column.getColumn("ADSTemplateNamingFormats", "FORMAT_ID"), id, QueryConstants.EQUAL));
				if (row != null) {
					formats.put(DBUtil.rowToJson(row));
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "TaskUtils:: unable to read the naming formats " + formatIds, e);
		}
		return formats;
	}

	/**
	 * The domain an input row is for: its Domain, else the domain part of its (new) user principal
	 * name, in the spelling the account's domains have; null when the row names none.
	 */
	public static String getDomainNameFromInputRow(JSONObject inputRow, Long accountId) {
		String domain = inputRow.optString("Domain", null);
		if (domain == null || domain.trim().isEmpty()) {
			String upn = inputRow.optString("UserPrincipalName", null);
			if (upn == null || upn.indexOf('@') < 0) {
				upn = inputRow.optString("NewUserPrincipalName", null);
			}
			domain = upn != null && upn.indexOf('@') >= 0 ? upn.substring(upn.lastIndexOf('@') + 1) : null;
		}
		if (domain == null || domain.trim().isEmpty()) {
			return null;
		}
		domain = domain.trim();
		JSONArray accountDomains = Office365Handler.getAccountDomainNames(accountId, null, false);
		for (int i = 0; i < accountDomains.length(); i++) {
			if (accountDomains.optString(i).equalsIgnoreCase(domain)) {
				return accountDomains.optString(i);
			}
		}
		return domain.toLowerCase();
	}

	/**
	 * The other spelling of a value of a true/false kind of parameter, as PowerShell ($true,
	 * $false) or plain (true, false) text; other values are returned as they are.
	 */
	public static String getProcessedValue(String value, ColumnDataType dataType) {
		if (value == null || dataType == null) {
			return value;
		}
		boolean isBooleanKind = dataType.isBooleanColumn() || dataType == ColumnDataType.TRUE_OR_FALSE || dataType == ColumnDataType.TRUE_OR_FALSE_NA
				|| dataType == ColumnDataType.ENABLED_OR_DISABLED || dataType == ColumnDataType.ENABLED_OR_DISABLED_NA;
		if (!isBooleanKind) {
			return value;
		}
		if (value.equalsIgnoreCase("$true") || value.equalsIgnoreCase("$false")) {
			return value.substring(1);
		}
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return "$" + value;
		}
		return value;
	}

	/** The modules (MODULE of each operation: EXCHANGE, MSOL, AZURE, SKYPE, TEAMS, RESTAPI) the operations run on, each once, in order. */
	public static List<String> getModules(JSONArray operations) {
		List<String> modules = new ArrayList<>();
		for (int i = 0; operations != null && i < operations.length(); i++) {
			JSONObject operation = operations.optJSONObject(i);
			String module = operation == null ? null : operation.optString("MODULE", null);
			if (module != null && !module.trim().isEmpty() && !modules.contains(module.trim().toUpperCase())) {
				modules.add(module.trim().toUpperCase());
			}
		}
		return modules;
	}

	/** The modules that need a PowerShell session, i.e. all but those served by the REST API. */
	public static List<String> getRequiredModules(List<String> modules) {
		List<String> required = new ArrayList<>();
		for (String module : modules) {
			if (!O365SessionHandler.SessionType.RESTAPI.name().equals(module)) {
				required.add(module);
			}
		}
		return required;
	}

	/**
	 * The sessions to acquire for the modules, one per known module; only the REST API when no
	 * module needs a PowerShell session or there is no credential to open one with.
	 */
	public static O365SessionHandler.SessionType[] getRequiredSessions(List<String> modules, O365CredentialProvider.O365Credential credential) {
		List<O365SessionHandler.SessionType> sessions = new ArrayList<>();
		if (credential != null) {
			for (String module : modules) {
				for (O365SessionHandler.SessionType type : O365SessionHandler.SessionType.values()) {
					if (type.name().equals(module) && !sessions.contains(type)) {
						sessions.add(type);
					}
				}
			}
		}
		if (sessions.isEmpty()) {
			sessions.add(O365SessionHandler.SessionType.RESTAPI);
		}
		return sessions.toArray(new O365SessionHandler.SessionType[0]);
	}
}
