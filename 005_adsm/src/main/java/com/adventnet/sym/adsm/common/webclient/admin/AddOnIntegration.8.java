package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.integration.MSSQLDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.OracleDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction {
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

	public static void enableDisableIntegration(
			HttpServletRequest request, HttpServletResponse response) {

		JSONObject responseObj = new JSONObject();

		Locale locale = request.getLocale();
		ResourceBundleMgr rbMgr = ResourceBundleMgr.getInstance();
		AdventNetResourceBundle gRB = rbMgr.getBundle(locale);
		boolean updateStatus = false;
		try {
			String appName = (String) request.getParameter("APP_NAME");
			// A missing APP_NAME throws here, and the catch below turns that into a "Failed"
			// status. A name that is not a key of the type map leaves appTypeID null.
			Integer appTypeID = (Integer) AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE
					.get(appName.toUpperCase());

			// An APP_NAME that matches no case keeps action ID 0, and that 0 is what the
			// authorization check receives.
			Long appActionID = 0l;
			// -1 means "no specific app instance". Only CUSTOMHR and INTEGRATEDCSV replace it, so
			// only they match the row by APP_ID instead of APP_NAME.
			Long appId = -1l;
			switch (appName) {
			case "ZENDESK":
				appActionID = AdminConfigConstants.ZENDESK_ACTION_ID;
				break;

			case "SDPCLOUD":
				appActionID = 5357L;
				break;

			case "JIRA":
				appActionID = 5358L;
				break;

			case "FRESHSERVICE":
				appActionID = 5359L;
				break;

			case "SERVICENOW":
				appActionID = AdminConfigConstants.SERVICENOW_ACTION_ID;
				break;

			case "SDP":
				appActionID = AdminConfigConstants.SERVICEDESK_ACTION_ID;
				break;

			case "ADSSP":
				appActionID = AdminConfigConstants.SELFSERVICE_ACTION_ID;
				break;

			case "PAM360":
				appActionID = AdminConfigConstants.PAM360_ACTION_ID;
				break;

			case "SYSLOG":
				appActionID = AdminConfigConstants.SYSLOG_ACTION_ID;
				break;

			case "SPLUNK":
				appActionID = AdminConfigConstants.SPLUNK_ACTION_ID;
				break;

			case "ELA":
				// Here appName is replaced by the display name, and that replaced name is what the
				// SYSLOG/SPLUNK/ELA check below, the ADSMExternalApps lookup by APP_NAME and the
				// log line use. The second switch has no case for it.
				appName = "CalvoDex EventLog Analyzer";
				appActionID = AdminConfigConstants.ELA_ACTION_ID;
				break;

			case "REST_API":
				appActionID = 5360L;
				break;

			case "MSSQL":
				appActionID = AdminConfigConstants.SQL_SERVER_ACTION_ID;
				break;

			case "ORACLE":
				appActionID = AdminConfigConstants.ORACLE_DB_ACTION_ID;
				break;

			case "ZPEOPLE":
				appActionID = AdminConfigConstants.ZPEOPLE_ACTION_ID;
				break;

			case "WORKDAY":
				appActionID = AdminConfigConstants.WORKDAY_ACTION_ID;
				break;

			case "ULTIPRO":
				appActionID = AdminConfigConstants.ULTIPRO_ACTION_ID;
				break;

			case "BAMBOOHR":
				appActionID = AdminConfigConstants.BAMBOOHR_ACTION_ID;
				break;
				
			case "CUSTOMHR":
				appActionID = 5361L;
				// A missing or non-numeric appId throws NumberFormatException, so the request ends
				// as "Failed" before any authorization check.
				appId = Long.parseLong(request.getParameter("appId"));
				break;
				
			case "INTEGRATEDCSV":
				appActionID = 5361L;
				appId = Long.parseLong(request.getParameter("appId"));
				break;
				
			case "POWERBI":
				appActionID = 5363L;
				break;
			// Rapid7
			case "RAPID7":
				appActionID = 5364L;
				break;
			}
			// An unauthorized caller gets only isAuthorized=false, with no Status key, and nothing
			// is changed.
			if (!ClientAuthorizationUtil.isAuthorized(request, appActionID)) {
				responseObj.put("isAuthorized", Boolean.FALSE);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			boolean updateValue = Boolean.valueOf(request
					.getParameter("IS_ENABLED"));
			// Log-forwarding apps have no ADSMExternalApps row to toggle. They are switched
			// through their forwarding profile further down.
			if (!appName.equals("SYSLOG") && !appName.equals("SPLUNK")
					&& !appName.equals("ELA")) {

				Table table = Table.getTable("ADSMExternalApps");
				SelectQuery query = new SelectQueryImpl(table);
				Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps",
						"APP_TYPE"), appTypeID, 0);
				if(appId != -1L)
				{
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalApps",
						"APP_ID"), appId, 0));
				}
				else{
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalApps",
							"APP_NAME"), appName, 0));
				}

				query.setCriteria(criteria);
				query.addSelectColumn(Column.getColumn(null, "*"));
				DataObject dataObject = CommonUtil.getPersistence(
						new boolean[0]).get(query);
				// When no row matches, nothing is written, yet the response still reports
				// "Success".
				if (!dataObject.isEmpty()) {
					Row currentRow = dataObject.getFirstRow("ADSMExternalApps");
					currentRow.set("IS_ENABLED", updateValue);
					dataObject.updateRow(currentRow);
					CommonUtil.getPersistence(new boolean[0]).update(
							dataObject);
				}
			}
			// POWERBI and RAPID7 pass the table update above and also get their forwarding profile
			// toggled here.
			switch (appName) {
			case "SYSLOG":
				LogForwardHandler.getInstance().enableDisableProfiles(
						new String[] { "syslogForward" }, updateValue);
				break;

			case "SPLUNK":
				LogForwardHandler.getInstance().enableDisableProfiles(
						new String[] { "splunkForward" }, updateValue);
				break;
			case "POWERBI":
				LogForwardHandler.getInstance().enableDisableProfiles(
						new String[] { "powerbiForward" }, updateValue);
				break;
			case "RAPID7":
				LogForwardHandler.getInstance().enableDisableProfiles(
						new String[] { "rapid7Forward" }, updateValue);
				break;
			}

			// This is reached only if every step above ran without an exception. Any failure
			// leaves it false, and the reply becomes "Failed".
			updateStatus = true;

			if (updateValue) {
				sIMFLogger.log(Level.INFO, appName
						+ " Integration Enabled successfully.");
			} else {
				sIMFLogger.log(Level.INFO, appName
						+ " Integration Disabled successfully.");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// This is written even after a caught exception, so the client always receives a
			// Status, except on the unauthorized path, which has already returned.
			String updateMessage = updateStatus ? "Success" : "Failed";
			responseObj.put("Status", updateMessage);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Settings are saved only after a live connection test succeeds. Any exception, such as a
	 * missing key or a serverID that is not an Integer, returns an empty object with no status.
	 */
	public static JSONObject saveSQLDetails(JSONObject settings,
			AdventNetResourceBundle rb) {
		JSONObject responseObj = new JSONObject();
		try {
			Integer serverID = (Integer) settings.get("serverID");
			String identifier = (String) settings.get("identifier");
			String dbType = (String) settings.get("dbType");
			String serverName = (String) settings.get("serverName");
			String portNumber = (String) settings.get("portNumber");
			String dbInstanceName = (String) settings.get("instanceName");
			String authenticationType = (String) settings
					.get("authenticationType");
			// These three values are trimmed before both the connection test and the stored row,
			// so surrounding spaces never reach the database.
			String domainName = settings.get("domainName").toString().trim();
			String username = settings.get("username").toString().trim();
			String password = settings.get("password").toString().trim();
			JSONObject connectionResponse = new JSONObject();
			boolean connectionStatus;
			// Every dbType other than exactly "mssql" is tested as Oracle. The Oracle test
			// receives no domain or authentication type.
			if (dbType.equals("mssql")) {
				connectionResponse = MSSQLDataSourceUtil.checkDBConnection(
						serverName, portNumber, domainName, username,
						password, dbInstanceName, authenticationType, rb);
				connectionStatus = connectionResponse
						.getBoolean("connectionStatus");
			} else {
				connectionResponse = OracleDataSourceUtil.checkDBConnection(
						serverName, portNumber, username, password,
						dbInstanceName, rb);
				connectionStatus = connectionResponse
						.getBoolean("connectionStatus");
			}

			if (connectionStatus) {
				DataObject dataObject = CommonUtil.getPersistence(
						new boolean[0]).get(
						"ThirdPartyDBDetails",
						new Criteria(new Column("ThirdPartyDBDetails",
								"SERVER_ID"), serverID, 0));
				// A serverID of -1, or an ID with no stored row, inserts a new row. An update
				// leaves DB_TYPE as already stored.
				if (serverID != -1 && !dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow("ThirdPartyDBDetails");
					r.set("SERVER_IDENTIFIER", identifier);
					r.set("DOMAIN_NAME", domainName);
					r.set("USER_NAME", username);
					r.set("PASSWORD", password);
					r.set("AUTHENTICATION_TYPE", authenticationType);
					r.set("INSTANCE_NAME", dbInstanceName);
					// The instance name type comes from the connection test result, not from the
					// caller's settings.
					r.set("INSTANCE_NAME_TYPE",
							connectionResponse.getInt("dbInstanceNameType"));
					r.set("SERVER_NAME", serverName);
					r.set("PORT_NUMBER", portNumber);
					dataObject.updateRow(r);
					CommonUtil.getPersistence(new boolean[0]).update(dataObject);
				} else {
					Row row2 = new Row("ThirdPartyDBDetails");
					row2.set("SERVER_IDENTIFIER", identifier);
					row2.set("DOMAIN_NAME", domainName);
					row2.set("DB_TYPE", dbType);
					row2.set("USER_NAME", username);
					row2.set("PASSWORD", password);
					row2.set("AUTHENTICATION_TYPE", authenticationType);
					row2.set("INSTANCE_NAME", dbInstanceName);
					row2.set("INSTANCE_NAME_TYPE",
							connectionResponse.getInt("dbInstanceNameType"));
					row2.set("SERVER_NAME", serverName);
					row2.set("PORT_NUMBER", portNumber);
					dataObject.addRow(row2);
					CommonUtil.getPersistence(new boolean[0]).add(dataObject);
				}
				responseObj.put("status", "success");
				responseObj
						.put("statusMessage",
								rb.getString("admp.admin.db_integration.validated_saved_successfully"));
			} else {
				responseObj.put("status", "error");
				responseObj.put("statusMessage",
						connectionResponse.get("message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseObj;
	}

	/**
	 * These are the table column definitions for the config list. The widths add up to 112%.
	 */
	public JSONArray getDBInputConfigCols(AdventNetResourceBundle rb) {
		JSONArray formatCols = new JSONArray();
		try {
			JSONObject col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.action"));
			col.put("colWidth", "10%");
			col.put("IS_SORT", false);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "configName");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.configuration_name"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", false);
			// Marked columns skip client-side escaping, because getDBInputConfigs escapes those
			// values as HTML on the server.
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);

			col = new JSONObject();
			col.put("columnName", "serverName");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.server_name"));
			col.put("colWidth", "13%");
			col.put("IS_SORT", false);
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "dbName");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.database_name"));
			col.put("colWidth", "14%");
			col.put("IS_SORT", false);
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "tableName");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.table_name"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", false);
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "configDesc");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.description"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", false);
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "automations");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.associated_automations"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", false);
			col.put("isMoreLink", true);
			col.put("linkResultView", "listView");
			formatCols.put(col);

			col = new JSONObject();
			col.put("columnName", "reportDetail");
			col.put("colWidth", "15%");
			col.put("columnDispName", "");
			col.put("isActionLink", true);
			col.put("IS_SORT", false);
			formatCols.put(col);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formatCols;
	}

	public void getDBInputConfigs(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
					.getBundle(locale);
			responseObj.put("dbInputConfigCols", getDBInputConfigCols(rb));

			String dbType = request.getParameter("dbType");

			// Any dbType other than "mssql", case-insensitive, is treated as Oracle. A missing
			// dbType throws and sends back only the column definitions.
			String joinTable = "OracleInputConfig";
			String dbTypeVal = "oracle";

			if (dbType.equalsIgnoreCase("mssql")) {
				joinTable = "MsSqlInputConfig";
				dbTypeVal = "mssql";
			}
			Boolean isAuthorized = false;
			switch (dbTypeVal) {
			case "oracle":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,
						AdminConfigConstants.ORACLE_DB_ACTION_ID);
				break;

			case "mssql":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,
						AdminConfigConstants.SQL_SERVER_ACTION_ID);
				break;

			}
			if (!isAuthorized) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}

			JSONArray dbInputConfigs = new JSONArray();

			SelectQuery sq = new SelectQueryImpl(new Table("DBInputConfig"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria crit = new Criteria(Column.getColumn("DBInputConfig",
					"DB_TYPE"), dbTypeVal, 0);
			Join join = new Join(new Table("DBInputConfig"), new Table(
					joinTable), new String[] { "CONFIG_ID" },
					new String[] { "CONFIG_ID" }, 2);
			sq.addJoin(join); 
			join = new Join(
					new Table("DBInputConfig"), 
					new Table("Thirdpartydbdetails"), 
					new String[] { "SERVER_ID" }, 
					new String[] { "SERVER_ID" }, 
					2);
			sq.addJoin(join);
			join = new Join(
					new Table("DBInputConfig"), 
					new Table("TPIntegrationScheduleMapping"), 
					new String[] { "CONFIG_ID" }, 
					new String[] { "CONFIG_ID" }, 
					1);
			sq.addJoin(join);
			join = new Join(
					new Table("TPIntegrationScheduleMapping"), 
					new Table("ADSMAutomation"), 
					new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, 
					1);
			sq.addJoin(join);
			sq.setCriteria(crit);
			
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0])
					.get(sq);
			Iterator inputConfigItr = dataObject.getRows("DBInputConfig");
			while (inputConfigItr.hasNext()) {
				JSONObject inputConfig = new JSONObject();
				Row dBInputConfigRow = (Row) inputConfigItr.next();
				// The detail row comes from the Oracle or MSSQL table chosen above, despite the
				// variable name.
				Row msSqlInputConfigRow = dataObject.getRow(joinTable,
						dBInputConfigRow);
				Row thirdpartydbdetailsRow = dataObject.getRow("Thirdpartydbdetails", dBInputConfigRow);
				Integer configId = (Integer) dBInputConfigRow.get("CONFIG_ID");
				inputConfig.put("uniqueId", configId);
				inputConfig.put("configName", EscapeUtil.escSplCharsAsHTML((String) dBInputConfigRow.get("CONFIG_NAME")));
				inputConfig.put("tableName", EscapeUtil.escSplCharsAsHTML((String) msSqlInputConfigRow.get("TABLE_NAME")));
				if(dbType.equalsIgnoreCase("mssql")){
					inputConfig.put("dbName", EscapeUtil.escSplCharsAsHTML((String) msSqlInputConfigRow.get("DATABASE_NAME")));
				}else{
					// For Oracle the SID is shown in the database name column.
					inputConfig.put("dbName", EscapeUtil.escSplCharsAsHTML((String) msSqlInputConfigRow.get("SID")));					
				}

				String configDesc = EscapeUtil.escSplCharsAsHTML((String) dBInputConfigRow.get("CONFIG_DESCRIPTION"));
				// A null or empty description is shown as "-".
				if(configDesc == null || configDesc.equalsIgnoreCase("")){
					configDesc = "-";
				}
				inputConfig.put("configDesc",configDesc);
				inputConfig.put("serverName",EscapeUtil.escSplCharsAsHTML((String) thirdpartydbdetailsRow.get("SERVER_IDENTIFIER")));

				JSONArray automationList = new JSONArray();
				Iterator tpIntegrationScheduleMappingItr = dataObject.getRows(
						"TPIntegrationScheduleMapping", dBInputConfigRow);
				while (tpIntegrationScheduleMappingItr.hasNext()) {
					Row tpIntegrationScheduleMappingRow = (Row) tpIntegrationScheduleMappingItr
							.next();
					Row aDSMAutomationRow = dataObject.getRow(
							"ADSMAutomation", tpIntegrationScheduleMappingRow);
					// Only mappings whose CONFIG_TYPE is "DB" are listed as automations. A mapping
					// with a null CONFIG_TYPE throws and aborts the whole list.
					if (((String) tpIntegrationScheduleMappingRow
							.get("CONFIG_TYPE")).equals("DB")) {
						automationList.put(aDSMAutomationRow
								.get("AUTOMATION_NAME"));
					}
				}
				// The "View history" link appears only when the config has at least one history
				// entry.
				if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0){
					JSONObject reportObj = new JSONObject();
					reportObj.put("VALUE", "View history");
					reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");					
					inputConfig.put("reportDetail", reportObj);
				}	
				if(ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0){
					JSONObject reportObj = new JSONObject();
					reportObj.put("VALUE", "View history");
					reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");					
					inputConfig.put("reportDetail", reportObj);
				}
				JSONObject automationObj = new JSONObject();
				// With no DB automations, the localized "none" text stays as the summary.
				String valStr = rb.getString("admp.admin.ms_sql_server.no_associated_automations");
				Boolean isMoreExists = false;
				// Names are joined with ", " until the summary exceeds 15 characters. At that
				// point it is cut to 11 characters plus "...". For example, "Weekly" and "Cleanup"
				// give "Weekly, Cleanup" (15 characters, kept), while adding "X" gives "Weekly,
				// Cle...". The full list is still sent in "values".
				for (int itr = 0; itr < automationList.length(); itr++) {
					String val = automationList.getString(itr);
					if (itr == 0) {
						valStr = "";
					} else {
						valStr = valStr + ", ";
					}
					valStr = valStr + val;
					if (valStr.length() > 15) {
						valStr = valStr.substring(0, 11) + "...";
						isMoreExists = true;
						break;
					}
				}
				automationObj.put("isMoreExists", isMoreExists);
				automationObj.put("valueStr", valStr);
				automationObj.put("values", automationList);

				inputConfig.put("automations", automationObj);
				dbInputConfigs.put(inputConfig); 
			}
			responseObj.put("dbInputConfigs", dbInputConfigs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A response is always written. After an exception it holds whatever was put before the
		// failure.
		ClientUtil.writeJSONResponse(response, responseObj);
	}
}
