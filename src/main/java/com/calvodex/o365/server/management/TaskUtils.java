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
		// The lookup goes by TASK_ID only, so at most one row is expected and only the first is
		// used.
		DataObject dataObject = CommonUtil.getPersistenceLite().get(TASKS, new Criteria(Column.getColumn(TASKS, "TASK_ID"), taskId, QueryConstants.EQUAL));
		if (dataObject.isEmpty()) {
			// An unknown id throws instead of returning null, so callers such as the
			// InputHandlerImpl constructor never get an empty task.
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
			// A leading "[" means a JSON array such as [3, "7"]. Each entry is parsed from its
			// text, so numbers and numeric strings both work. Any other text is split on commas,
			// and blank pieces are skipped: "3,,7 " gives [3, 7].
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
			// One IN query fetches all rows. The loop below then walks the ids in the caller's
			// order, because the query result has no guaranteed order. Ids with no row are
			// dropped, and a repeated id gives its format twice.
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
		// A Domain value wins. Otherwise the UserPrincipalName is used, and the
		// NewUserPrincipalName only when that has no "@".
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
			// The comparison ignores case, and the account's own spelling is returned. A domain
			// the account does not have is lowercased: "Sales.Example.com" becomes
			// "sales.example.com".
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
		// The flip keeps the case of the letters: "$True" gives "True", and "FALSE" gives
		// "$FALSE". Values such as "yes" or "Enabled" pass through unchanged.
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
			// Names are trimmed and uppercased before the duplicate check, so " exchange" and
			// "EXCHANGE" count once. A blank or missing MODULE is ignored.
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
			// The comparison is exact, so this expects names already uppercased, as getModules
			// returns them.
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
		// Without a credential no PowerShell session can be opened, so the result is only RESTAPI,
		// whatever the modules are.
		if (credential != null) {
			for (String module : modules) {
				for (O365SessionHandler.SessionType type : O365SessionHandler.SessionType.values()) {
					// A module that names no SessionType is dropped without notice. A repeated
					// module still yields one session.
					if (type.name().equals(module) && !sessions.contains(type)) {
						sessions.add(type);
					}
				}
			}
		}
		// The result always has at least one entry.
		if (sessions.isEmpty()) {
			sessions.add(O365SessionHandler.SessionType.RESTAPI);
		}
		return sessions.toArray(new O365SessionHandler.SessionType[0]);
	}

	/** The rules of the template (RULE_ID, RULE_NAME, DESCRIPTION, PRIORITY), in priority order. */
	public static JSONArray getTemplateRules(Long templateId) throws Exception {
		return new com.calvodex.ads.fw.common.templates.rules.RulesActionHandler().getTemplateRules(templateId).getJSONArray("RULE_ARRAY");
	}

	/**
	 * The data type of each named parameter (O365Parameters: PARAMETER_NAME, DATA_TYPE); names of no
	 * parameter, or of one without a type, are left out.
	 */
	public static java.util.Map<String, ColumnDataType> getParamVsType(String[] paramNames) {
		java.util.Map<String, ColumnDataType> paramVsType = new java.util.HashMap<>();
		if (paramNames == null || paramNames.length == 0) {
			return paramVsType;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Parameters", new Criteria(Column.getColumn("O365Parameters", "PARAMETER_NAME"), paramNames, QueryConstants.IN));
			for (java.util.Iterator<?> rows = dataObject.getRows("O365Parameters"); rows.hasNext();) {
				Row row = (Row) rows.next();
				Object dataType = row.get("DATA_TYPE");
				if (dataType != null) {
					paramVsType.put((String) row.get("PARAMETER_NAME"), ColumnDataType.getColumnDataType(((Number) dataType).intValue()));
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "TaskUtils - unable to read the types of the parameters", e);
		}
		return paramVsType;
	}

	/**
	 * The task to run, built from the task's OPERATION_DETAILS: one operation per entry
	 * (OPERATION_ID, OPERATION_TITLE, OPERATION_NAME, OPERATION_CATEGORY, BREAK_ON_FAILURE,
	 * IS_DELAY_OPERATION) with its SUB_OPERATIONS, each made by its HANDLER class (else the one of
	 * its MODULE): REST API sub-operations with the request of REST_API_URL_PATH_ID, cmdlet ones
	 * with their CMDLET on the task's session; PARAMETERS give each sub-operation's parameters.
	 */
	public static com.calvodex.o365.server.management.task.TaskInterface getTaskObject(JSONObject taskProps, com.calvodex.o365.server.management.input.UIInputHandler uiInputHandler, O365SessionHandler.SessionInfo sessionInfo) throws Exception {
		Long accountId = taskProps.getLong("O365_ACCOUNT_ID");
		com.calvodex.o365.server.management.task.TaskImpl task = new com.calvodex.o365.server.management.task.TaskImpl(taskProps.getLong("TASK_ID"), taskProps.has("USER_ID") ? taskProps.getLong("USER_ID") : null, accountId, taskProps.has("VTENANT_ID") ? taskProps.getLong("VTENANT_ID") : null);
		task.setTaskName(taskProps.optString("TASK_NAME", null));
		task.setTaskType(taskProps.has("TASK_TYPE") ? taskProps.getInt("TASK_TYPE") : null);
		task.setObjectType(taskProps.optString("OBJECT_TYPE", null));
		JSONObject uiInputs = uiInputHandler != null ? uiInputHandler.getUIInputs() : null;
		JSONArray operations = taskProps.getJSONArray("OPERATION_DETAILS");
		for (int i = 0; i < operations.length(); i++) {
			JSONObject operationDetails = operations.getJSONObject(i);
			com.calvodex.o365.server.management.task.operation.OperationImpl operation = new com.calvodex.o365.server.management.task.operation.OperationImpl(operationDetails.getLong("OPERATION_ID"));
			operation.setOperationTitle(operationDetails.optString("OPERATION_TITLE", null));
			operation.setOperationName(operationDetails.optString("OPERATION_NAME", null));
			operation.setOperationCategory(operationDetails.optString("OPERATION_CATEGORY", null));
			operation.setBreakOnFailure(operationDetails.optBoolean("BREAK_ON_FAILURE"));
			operation.setDelayOperation(operationDetails.optBoolean("IS_DELAY_OPERATION"));
			JSONArray subOperations = operationDetails.optJSONArray("SUB_OPERATIONS");
			for (int j = 0; subOperations != null && j < subOperations.length(); j++) {
				JSONObject subOperationDetails = subOperations.getJSONObject(j);
				// The sub-operation's MODULE wins, then the operation's, then "". An empty or
				// unknown module takes the cmdlet branch with the Exchange handler.
				String module = subOperationDetails.optString("MODULE", operationDetails.optString("MODULE", "")).trim().toUpperCase();
				Long subOperationId = subOperationDetails.getLong("SUB_OPERATION_ID");
				String handler = subOperationDetails.optString("HANDLER", null);
				String suboperationPackage = "com.calvodex.o365.server.management.task.operation.suboperation.";
				com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl subOperation;
				if (O365SessionHandler.SessionType.RESTAPI.name().equals(module)) {
					com.calvodex.o365.server.restapi.RestAPIRequest request = com.calvodex.o365.server.restapi.RestAPIUtil.getRestAPIRequest(subOperationDetails.getLong("REST_API_URL_PATH_ID"), accountId);
					// A HANDLER class must have a public constructor with exactly these parameter
					// types, or getConstructor throws and the whole task fails to build.
					Class<?> handlerClass = Class.forName(handler != null ? handler : suboperationPackage + "restapi.RestImpl");
					subOperation = (com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl) handlerClass.getConstructor(Long.class, com.calvodex.o365.server.restapi.RestAPIRequest.class, String.class)
							.newInstance(subOperationId, request, subOperationDetails.optString("URL", null));
				} else {
					// Only MSOL and AZURE have their own default handler. Every other module, such
					// as TEAMS or SKYPE, uses the Exchange one unless HANDLER names a class.
					String defaultHandler = "MSOL".equals(module) ? "cmdlet.MsolCmdletImpl" : "AZURE".equals(module) ? "cmdlet.AzureCmdletImpl" : "cmdlet.ExchangeCmdletImpl";
					Class<?> handlerClass = Class.forName(handler != null ? handler : suboperationPackage + defaultHandler);
					subOperation = (com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl) handlerClass.getConstructor(Long.class, String.class, O365SessionHandler.SessionInfo.class, Boolean.class)
							.newInstance(subOperationId, subOperationDetails.getString("CMDLET"), sessionInfo, subOperationDetails.optBoolean("CONTAINS_MACRO"));
				}
				subOperation.setAccountId(accountId);
				subOperation.setSubOperationTitle(subOperationDetails.optString("SUB_OPERATION_TITLE", operation.getOperationTitle()));
				subOperation.setSubOperationType(subOperationDetails.has("SUB_OPERATION_TYPE") ? subOperationDetails.getInt("SUB_OPERATION_TYPE") : null);
				subOperation.setBreakOnFailure(subOperationDetails.optBoolean("BREAK_ON_FAILURE"));
				// Every sub-operation of the task receives the same uiInputs object, which is null
				// when there is no input handler.
				subOperation.setInputProperties(uiInputs);
				List<com.calvodex.o365.server.management.task.operation.suboperation.Parameter> parameterList = new ArrayList<>();
				JSONArray parameters = subOperationDetails.optJSONArray("PARAMETERS");
				for (int k = 0; parameters != null && k < parameters.length(); k++) {
					JSONObject parameterDetails = parameters.getJSONObject(k);
					com.calvodex.o365.server.management.task.operation.suboperation.Parameter parameter = new com.calvodex.o365.server.management.task.operation.suboperation.Parameter();
					parameter.setName(parameterDetails.getString("PARAMETER_NAME"));
					// The cased name falls back to PARAMETER_NAME. A missing PARAMETER_NAME throws
					// and fails the whole task.
					parameter.setNameWithCase(parameterDetails.optString("PARAMETER_NAME_WITH_CASE", parameterDetails.getString("PARAMETER_NAME")));
					if (parameterDetails.has("DATA_TYPE")) {
						parameter.setDataType(ColumnDataType.getColumnDataType(parameterDetails.getInt("DATA_TYPE")));
					}
					parameter.setNullable(parameterDetails.optBoolean("IS_NULLABLE"));
					parameter.setMandatory(parameterDetails.optBoolean("IS_MANDATORY"));
					parameter.setIdentity(parameterDetails.optBoolean("IS_IDENTITY"));
					parameter.setCloseWithQuotes(parameterDetails.optBoolean("CLOSE_WITH_QUOTES"));
					parameter.setDefaultValue(parameterDetails.opt("DEFAULT_VALUE"));
					parameter.setCmdletParamName(parameterDetails.optString("CMDLET_PARAM_NAME", null));
					parameter.setRestApiParamName(parameterDetails.optString("REST_API_PARAM_NAME", null));
					parameterList.add(parameter);
				}
				subOperation.setParameterList(parameterList);
				operation.addExecutor(subOperation);
			}
			task.addOperation(operation);
		}
		return task;
	}

	/**
	 * The operations the task runs (O365MgmtTaskVsOperations: TASK_ID, OPERATION_ID, in
	 * OPERATION_ORDER), each its O365MgmtOperations row as JSON with its SUB_OPERATIONS: one per REST
	 * API of the operation (O365MgmtOperationVsRestAPIs, in UNIQUE_ID order; SUB_OPERATION_ID is the
	 * MGMT_REST_API_ID, module RESTAPI, with the REST_API_URL_PATH_ID of that API) with the
	 * PARAMETERS it sends (O365MgmtRestAPIVsParam, O365MgmtOperationsVsParams, O365Parameters), in
	 * the form getTaskObject reads.
	 */
	public static JSONArray getOperationDetailsForTask(Long taskId, Long accountId, Long userId) throws Exception {
		JSONArray operations = new JSONArray();
		DataObject taskOperations = CommonUtil.getPersistenceLite().get("O365MgmtTaskVsOperations", new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "TASK_ID"), taskId, QueryConstants.EQUAL));
		if (taskOperations.isEmpty()) {
			CommonConstants.logger.log(Level.INFO, "TaskUtils:: no operations for task " + taskId + " (account " + accountId + ", user " + userId + ")");
			return operations;
		}
		// Operations run in ascending OPERATION_ORDER. Task rows whose operation row is missing
		// are skipped.
		taskOperations.sortRows("O365MgmtTaskVsOperations", new com.adventnet.ds.query.SortColumn[]{new com.adventnet.ds.query.SortColumn(Column.getColumn("O365MgmtTaskVsOperations", "OPERATION_ORDER"), true)});
		for (java.util.Iterator<?> rows = taskOperations.getRows("O365MgmtTaskVsOperations"); rows.hasNext();) {
			Long operationId = (Long) ((Row) rows.next()).get("OPERATION_ID");
			DataObject operationDO = CommonUtil.getPersistenceLite().get("O365MgmtOperations", new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
			if (operationDO.isEmpty()) {
				continue;
			}
			JSONObject operation = DBUtil.rowToJson(operationDO.getFirstRow("O365MgmtOperations"));
			JSONArray subOperations = new JSONArray();
			DataObject restAPIs = CommonUtil.getPersistenceLite().get("O365MgmtOperationVsRestAPIs", new Criteria(Column.getColumn("O365MgmtOperationVsRestAPIs", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
			restAPIs.sortRows("O365MgmtOperationVsRestAPIs", new com.adventnet.ds.query.SortColumn[]{new com.adventnet.ds.query.SortColumn(Column.getColumn("O365MgmtOperationVsRestAPIs", "UNIQUE_ID"), true)});
			for (java.util.Iterator<?> apiRows = restAPIs.getRows("O365MgmtOperationVsRestAPIs"); apiRows.hasNext();) {
				Long mgmtRestAPIId = (Long) ((Row) apiRows.next()).get("MGMT_REST_API_ID");
				DataObject apiDO = CommonUtil.getPersistenceLite().get("O312KilbOinaDPPt", new Criteria(Column.getColumn("O312KilbOinaDPPt", "UNIQUE_ID"), mgmtRestAPIId, QueryConstants.EQUAL));
				// A REST API link with no matching row is skipped, so an operation can end up with
				// no sub-operations.
				if (apiDO.isEmpty()) {
					continue;
				}
				JSONObject subOperation = new JSONObject();
				subOperation.put("SUB_OPERATION_ID", mgmtRestAPIId);
				// RESTAPI is set on every sub-operation here, so getTaskObject builds a REST
				// request for it whatever MODULE the operation row holds.
				subOperation.put("MODULE", O365SessionHandler.SessionType.RESTAPI.name());
				subOperation.put("REST_API_URL_PATH_ID", apiDO.getFirstRow("O312KilbOinaDPPt").get("REST_API_URL_PATH_ID"));
				subOperation.put("SUB_OPERATION_TITLE", operation.optString("OPERATION_TITLE", operation.optString("OPERATION_NAME", null)));
				subOperation.put("PARAMETERS", getRestAPIParameters(mgmtRestAPIId));
				subOperations.put(subOperation);
			}
			operation.put("SUB_OPERATIONS", subOperations);
			// An operation row without its own MODULE is marked RESTAPI only when it has at least
			// one sub-operation. getModules therefore sees no module for an operation with none.
			if (!operation.has("MODULE") && subOperations.length() > 0) {
				operation.put("MODULE", O365SessionHandler.SessionType.RESTAPI.name());
			}
			operations.put(operation);
		}
		return operations;
	}

	/** The parameters a REST API of an operation sends, in UNIQUE_ID order of O365MgmtRestAPIVsParam. */
	private static JSONArray getRestAPIParameters(Long mgmtRestAPIId) throws Exception {
		JSONArray parameters = new JSONArray();
		DataObject apiParams = CommonUtil.getPersistenceLite().get("O365MgmtRestAPIVsParam", new Criteria(Column.getColumn("O365MgmtRestAPIVsParam", "MGMT_REST_API_ID"), mgmtRestAPIId, QueryConstants.EQUAL));
		apiParams.sortRows("O365MgmtRestAPIVsParam", new com.adventnet.ds.query.SortColumn[]{new com.adventnet.ds.query.SortColumn(Column.getColumn("O365MgmtRestAPIVsParam", "UNIQUE_ID"), true)});
		for (java.util.Iterator<?> rows = apiParams.getRows("O365MgmtRestAPIVsParam"); rows.hasNext();) {
			Object operationParamId = ((Row) rows.next()).get("OPERATION_PARAM_ID");
			DataObject paramDO = CommonUtil.getPersistenceLite().get("O365MgmtOperationsVsParams", new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID"), operationParamId, QueryConstants.EQUAL));
			if (paramDO.isEmpty()) {
				continue;
			}
			Row paramRow = paramDO.getFirstRow("O365MgmtOperationsVsParams");
			DataObject parameterDO = CommonUtil.getPersistenceLite().get("O365Parameters", new Criteria(Column.getColumn("O365Parameters", "PARAMETER_ID"), paramRow.get("PARAMETER_ID"), QueryConstants.EQUAL));
			if (parameterDO.isEmpty()) {
				continue;
			}
			String paramName = (String) parameterDO.getFirstRow("O365Parameters").get("PARAMETER_NAME");
			JSONObject parameter = new JSONObject();
			parameter.put("PARAMETER_NAME", paramName);
			parameter.put("PARAMETER_NAME_WITH_CASE", paramName);
			// DATA_TYPE is parsed from its text, so an integer or a numeric string both become the
			// Integer that getTaskObject reads with getInt.
			if (paramRow.get("DATA_TYPE") != null) {
				parameter.put("DATA_TYPE", Integer.valueOf(paramRow.get("DATA_TYPE").toString()));
			}
			// These flags are true only when the column holds Boolean TRUE. A null or missing
			// value gives false.
			parameter.put("IS_MANDATORY", Boolean.TRUE.equals(paramRow.get("IS_MANDATORY")));
			parameter.put("IS_IDENTITY", Boolean.TRUE.equals(paramRow.get("IS_IDENTITY_ATTRIB")));
			parameter.put("CLOSE_WITH_QUOTES", Boolean.TRUE.equals(paramRow.get("CLOSE_WITH_QUOTES")));
			// putOpt leaves a null value out, so getTaskObject's opt and optString give null for
			// it.
			parameter.putOpt("DEFAULT_VALUE", paramRow.get("DEFAULT_VALUE"));
			parameter.putOpt("CMDLET_PARAM_NAME", paramRow.get("CMDLET_PARAM_NAME"));
			// Without its own REST API name, the parameter is sent under its O365Parameters name.
			parameter.put("REST_API_PARAM_NAME", paramRow.get("REST_API_PARAM_NAME") != null ? paramRow.get("REST_API_PARAM_NAME") : paramName);
			parameters.put(parameter);
		}
		return parameters;
	}

	/** The CSV headers of a task, see getDefaultCSVConfig(List). */
	public static JSONObject getDefaultCSVConfig(long taskId) throws Exception {
		List<Long> taskIds = new ArrayList<>();
		taskIds.add(taskId);
		return getDefaultCSVConfig(taskIds);
	}

	/**
	 * The CSV headers an input file of the tasks has: MANDATORY_HEADERS, the names (O365Parameters)
	 * of the parameters an operation of the tasks must have (IS_MANDATORY of
	 * O365MgmtOperationsVsParams), and OPTIONAL_HEADERS, those of the others; each comma separated,
	 * as the file data source reads them, and left out when there is none.
	 */
	public static JSONObject getDefaultCSVConfig(List<Long> taskIds) throws Exception {
		JSONObject csvConfig = new JSONObject();
		// Linked sets keep the first-seen order and list each name once across all the tasks and
		// operations.
		java.util.Set<String> mandatory = new java.util.LinkedHashSet<>();
		java.util.Set<String> optional = new java.util.LinkedHashSet<>();
		for (Long taskId : taskIds) {
			DataObject taskOperations = CommonUtil.getPersistenceLite().get("O365MgmtTaskVsOperations", new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "TASK_ID"), taskId, QueryConstants.EQUAL));
			// Operations are read here without OPERATION_ORDER sorting, so header order follows
			// the row order of the query.
			for (java.util.Iterator<?> rows = taskOperations.getRows("O365MgmtTaskVsOperations"); rows.hasNext();) {
				Object operationId = ((Row) rows.next()).get("OPERATION_ID");
				DataObject params = CommonUtil.getPersistenceLite().get("O365MgmtOperationsVsParams", new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
				for (java.util.Iterator<?> paramRows = params.getRows("O365MgmtOperationsVsParams"); paramRows.hasNext();) {
					Row paramRow = (Row) paramRows.next();
					DataObject parameterDO = CommonUtil.getPersistenceLite().get("O365Parameters", new Criteria(Column.getColumn("O365Parameters", "PARAMETER_ID"), paramRow.get("PARAMETER_ID"), QueryConstants.EQUAL));
					if (parameterDO.isEmpty()) {
						continue;
					}
					String paramName = (String) parameterDO.getFirstRow("O365Parameters").get("PARAMETER_NAME");
					if (Boolean.TRUE.equals(paramRow.get("IS_MANDATORY"))) {
						mandatory.add(paramName);
					} else {
						optional.add(paramName);
					}
				}
			}
		}
		// A parameter mandatory in any operation is listed only as mandatory. If one operation
		// makes Title optional and another makes it mandatory, Title appears only in
		// MANDATORY_HEADERS.
		optional.removeAll(mandatory);
		if (!mandatory.isEmpty()) {
			csvConfig.put("MANDATORY_HEADERS", String.join(",", mandatory));
		}
		if (!optional.isEmpty()) {
			csvConfig.put("OPTIONAL_HEADERS", String.join(",", optional));
		}
		return csvConfig;
	}

	/**
	 * The virtual tenant (O365VirtualTenantDetails row as JSON: VIRTUAL_TENANT_ID,
	 * VIRTUAL_TENANT_NAME, ...) the task input is run in, the VTENANT_ID of the input: a user being
	 * created goes into it, and other tasks reach only the objects of that tenant. Null when
	 * virtual tenants are not in use, none is given or it is the default tenant.
	 */
	public static JSONObject getVTenantForTaskInput(JSONObject inputObj, boolean isUserCreation) throws Exception {
		// The input's tenant is ignored when virtual tenants are not supported.
		if (!com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler.isVirtualTenantSupported() || !inputObj.has("VTENANT_ID")) {
			return null;
		}
		Long vTenantId = inputObj.getLong("VTENANT_ID");
		// The default tenant counts as no tenant, and so does an id with no
		// O365VirtualTenantDetails row.
		if (vTenantId.equals(com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler.getDefaultVTenantId())) {
			return null;
		}
		DataObject dataObject = CommonUtil.getPersistenceLite().get("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : DBUtil.rowToJson(dataObject.getFirstRow("O365VirtualTenantDetails"));
	}
}
