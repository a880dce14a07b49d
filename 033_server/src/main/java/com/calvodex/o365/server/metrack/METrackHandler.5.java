package com.calvodex.o365.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTRoleHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Collects usage statistics for audit, delegation, security, password expiry,
 * monitoring and automation tracking.
 */
public class METrackHandler {

	private static Logger out = Logger.getLogger("O365Logger");

    private JSONObject reportsIdVsName = null;
    private JSONObject taskIdVsName = null;
    private JSONObject monitorVsName = null;

	private DataObject trackingAuditDO = null;
	private DataObject trackingMonitorDO = null;
	private DataObject trackingDelegationDO = null;
	private DataObject trackingSecurityDO = null;

	/**
	 * Get metrack audit data
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getAuditUsage(){

		Vector<Properties> audit = new Vector<Properties>();

		try{

			// Only the O365AuditTracking rows already held in trackingAuditDO are reported. That
			// field is never assigned in this class, so a null here is caught below and an empty
			// list is returned.
			if(!trackingAuditDO.isEmpty()){

				DataObject reportProfiles = CommonUtil.getPersistenceLite().get("O365ProfileDetails", (Criteria)null);
				// The count returned here is discarded. The call is kept for whatever state it
				// sets on this handler before the rows are read.
				getScheduleProfileCount();

				Iterator it = trackingAuditDO.getRows("O365AuditTracking");

				while(it.hasNext()){

					com.adventnet.persistence.Row row = (Row) it.next();
					java.util.List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();

					for(String column: columns){

						// TRACKING_ID and ENABLED are left out of each audit entry. Columns that
						// are null are skipped, because Properties rejects null values.
						if(!column.equals("TRACKING_ID") && !column.equals("ENABLED") 
								&& row.get(column) != null){

							reportAccess.setProperty(column, String.valueOf(row.get(column)));							
						}
					}

					if(!reportProfiles.isEmpty()){

						// A profile is matched by PROFILE_NAME against O365ProfileDetails. If no
						// row matches, ENABLED_PROFILES_COUNT is omitted rather than set to zero.
						Row r = reportProfiles.getRow("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"),
								row.get("PROFILE_NAME"), QueryConstants.EQUAL));

						if(r != null){

							Long enabledCount = DBUtil.getCount("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"), 
									r.get("PROFILE_ID"), QueryConstants.EQUAL).and(Column.getColumn("O365ReportProfiles", "ENABLED"), true, QueryConstants.EQUAL));

							reportAccess.setProperty("ENABLED_PROFILES_COUNT", String.valueOf(enabledCount));
						}
					}

					audit.add(reportAccess);
				}
			}
		}
		catch(Exception e){

			// Any failure is logged at INFO and ends the collection. Entries added before the
			// failure are still returned.
			out.log(Level.INFO, e.getMessage(), e);
		}

		return audit;
	}

	/**
	 * Get metrack delegation data
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getDelegationUsage(){

		Vector<Properties> delegation = new Vector<Properties>();

		try{

			Properties properties = new Properties();
			JSONObject roleDetailsExtended = new JSONObject();

			// When no delegation tracking row exists, roleDetailsExtended stays an empty
			// JSONObject, so the role lookup below still runs.
			if(!trackingDelegationDO.isEmpty()){

				Row row = trackingDelegationDO.getFirstRow("O365DelegationTracking");
				java.util.List<String> columns = row.getColumns();

				for(String column: columns){

					// ROLE_DETAILS_EXTENDED holds JSON text and is parsed instead of being copied
					// as a property. Malformed JSON throws, which discards the whole delegation
					// entry.
					if(column.equalsIgnoreCase("ROLE_DETAILS_EXTENDED") && row.get(column) != null){

						roleDetailsExtended = new JSONObject((String)row.get(column));
					}
					else if(!column.equals("TRACKING_ID") && row.get(column) != null){

						properties.setProperty(column, String.valueOf(row.get(column)));
					}
				}	
			}

			properties.setProperty("NO_OF_TECH_LOGINS", DBUtil.getCount("AAAAccSession", (Criteria)null).toString());

			JSONArray rolesArray = HDTRoleHandler.metrackRoleDetails(roleDetailsExtended);
			properties.setProperty("ROLES_DETAILS", rolesArray.toString());
			properties.setProperty("NO_OF_ROLES", String.valueOf(rolesArray.length()));

			// Technicians are counted as AAALogin rows whose DOMAINNAME differs from the O365
			// authentication domain.
			Long techCount = DBUtil.getCount("AAALogin", new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), 
					AuthConstants.O365_AUTHENTICATION, QueryConstants.NOT_EQUAL));

			properties.setProperty("NO_OF_TECHS", String.valueOf(techCount));

			properties.setProperty("LICENSE_LIMIT_RESTRICTION", String.valueOf(TechnicianUserHandler.getmetrackDetailsForLicenseRestriction()));

			// The entry is reported only when at least one role or one technician exists.
			// Otherwise an empty list is returned even though login counts were collected.
			if(rolesArray.length() > 0 || techCount > 0){

				delegation.add(properties);
			}
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return delegation;
	}

	/**
	 * Get metrack Security and Privacy data
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getSecurityUsage(){

		Vector<Properties> securityUsage = new Vector<Properties>();

		try{
			
			if(!trackingSecurityDO.isEmpty()){
				
				Iterator<Row> rows = trackingSecurityDO.getRows("O365SecurityTracking");

				while(rows.hasNext()){

					Row row = rows.next();
					String profileName = (String) row.get("PROFILE_NAME");

					Properties properties = new Properties();
					// setProperty throws on a null name, so one row without PROFILE_NAME ends the
					// loop for all later rows.
					properties.setProperty("PROFILE_NAME", profileName);
					properties.setProperty("ACCESS_COUNT", String.valueOf(row.get("ACCESS_COUNT")));

					// getUsageForProfile fills the same Properties object and returns it. If its
					// lookup fails, only PROFILE_NAME and ACCESS_COUNT remain.
					properties = getUsageForProfile(profileName, properties);

					securityUsage.add(properties);
				}	
			}
			out.info("Metrack Security: "+securityUsage.toString());
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return securityUsage;
	}
	
	/**
	 * Get metrack information for a Security and Privacy profile
	 * @param profileName
	 * @param properties
	 * @return Properties
	 */
	private Properties getUsageForProfile(String profileName ,Properties properties){

		try{
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
			
			sq.addJoin(new Join("O365ReportProfiles","O365ProfileDetails",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.INNER_JOIN));
			
			sq.addSelectColumn(Column.getColumn(null, "*"));
			// The false argument makes the name match case-insensitive. Only content profiles are
			// counted.
			sq.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"), profileName, QueryConstants.EQUAL,false)
					.and(new Criteria(Column.getColumn("O365ReportProfiles","PROFILE_TYPE"), ProfileConstants.CONTENT_PROFILE, QueryConstants.EQUAL)));

			DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
			
			int enabledCount = 0;

			if(!dObj.isEmpty()){

				// CREATED_COUNT, FILTER_DETAILS and ENABLED_COUNT are set only when at least one
				// matching profile exists.
				properties.setProperty("CREATED_COUNT", String.valueOf(dObj.size("O365ReportProfiles")));
				
				JSONObject filters = new JSONObject();

				Iterator<Row> reportProfileRows = dObj.getRows("O365ReportProfiles");

				while(reportProfileRows.hasNext()){
					
					Row reportProfileRow = reportProfileRows.next();
					
					// Unboxing a null ENABLED value throws, which stops the remaining profiles
					// from being counted.
					if((Boolean)reportProfileRow.get("ENABLED")){

						enabledCount++;
					}	
					
					Long reportProfileId = (Long) reportProfileRow.get("REPORT_PROFILE_ID");
					
					SelectQuery childQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
					
					// Left joins keep a profile that has no rules or conditions in the result, so
					// it still appears in FILTER_DETAILS with an empty array.
					childQuery.addJoin(new Join("O365ReportProfiles","O365ReportProfileRules",new String[]{"REPORT_PROFILE_ID"},new String[]{"REPORT_PROFILE_ID"},Join.LEFT_JOIN));
					childQuery.addJoin(new Join("O365ReportProfileRules","O365Rules",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.LEFT_JOIN));
					childQuery.addJoin(new Join("O365Rules","O365RuleConditions",new String[]{"RULE_ID"},new String[]{"RULE_ID"},Join.LEFT_JOIN));
					childQuery.addJoin(new Join("O365RuleConditions","O365Conditions",new String[]{"CONDITION_ID"},new String[]{"CONDITION_ID"},Join.LEFT_JOIN));
					childQuery.addJoin(new Join("O365Conditions","O365ConditionValues",new String[]{"CONDITION_ID"},new String[]{"CONDITION_ID"},Join.LEFT_JOIN));
					
					childQuery.addSelectColumn(Column.getColumn(null, "*"));
					childQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
					
					DataObject childDo = CommonUtil.getPersistenceLite().get(childQuery);
					
					Iterator<Row> condtions = childDo.getRows("O365Conditions");
					
					JSONArray filter = new JSONArray();
					
					while(condtions.hasNext()){
						
						Row condition = condtions.next();
						
						// Each condition row adds its COLUMN_NAME, so repeated column names are
						// listed as many times as they occur.
						filter.put(condition.get("COLUMN_NAME"));
					}
					
					// Filters are keyed by report profile name. Two profiles with the same name
					// overwrite each other, keeping the last one read.
					filters.put((String)reportProfileRow.get("REPORT_PROFILE_NAME"), filter);
				}
				
				properties.setProperty("FILTER_DETAILS", filters.toString());
				properties.setProperty("ENABLED_COUNT", String.valueOf(enabledCount));
			}
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return properties;
	}

	/**
	 * Get metrack data for Password Expiry Notifier
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getPENUsage(){

		Vector<Properties> pwdExpiry = new Vector<Properties>();

		try{
			
			List<String> tableList = new ArrayList<String>();
			tableList.add("O365PasswordExpScheduleDetails");
			tableList.add("O365PasswordExpMailDetails");
			
			// Both tables are read once with no criteria. The mail rows for each schedule are then
			// filtered from memory rather than queried again.
			DataObject dObj = CommonUtil.getPersistenceLite().get(tableList, (Criteria)null);
			
			Iterator scheduleIt = dObj.getRows("O365PasswordExpScheduleDetails", (Criteria)null);

			while(scheduleIt.hasNext()){
				
				Properties props = new Properties();
				Row scheduleRow = (Row) scheduleIt.next();
				
				props.setProperty("NO_OF_TENANTS", DBUtil.getCount("O365PasswordExpSchedAccount", new Criteria(
						Column.getColumn("O365PasswordExpSchedAccount", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)).toString());
								
				props.setProperty("NO_OF_GROUPS", DBUtil.getCount("O365PasswordExpSchedGroups", new Criteria(
						Column.getColumn("O365PasswordExpSchedGroups", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)).toString());
				
				props.setProperty("NO_OF_DOMAINS", DBUtil.getCount("O365PasswordExpSchedDomains", new Criteria(
						Column.getColumn("O365PasswordExpSchedDomains", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)).toString());
				
				// NO_OF_EXPIRY_MAILS counts notifications with IS_EXPIRED false, and
				// NO_OF_EXPIRED_MAILS counts those with IS_EXPIRED true.
				props.setProperty("NO_OF_EXPIRY_MAILS", DBUtil.getCount("O365PasswordExpNotifyDetails", new Criteria(
						Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL).and(
								new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "IS_EXPIRED"), false, QueryConstants.EQUAL))).toString());
				
				props.setProperty("NO_OF_EXPIRED_MAILS", DBUtil.getCount("O365PasswordExpNotifyDetails", new Criteria(
						Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL).and(
								new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "IS_EXPIRED"), true, QueryConstants.EQUAL))).toString());
								
				// Boolean flags are reported as "1" or "0". A null column throws during unboxing
				// and stops the loop for the remaining schedules.
				props.setProperty("EX_UNLICENSED_USERS", ((Boolean) scheduleRow.get("EXCLUDE_UNLICENSED_USERS")) ? "1" : "0");
				props.setProperty("EX_DISABLED_USERS", ((Boolean) scheduleRow.get("EXCLUDE_DISABLED_USERS")) ? "1" : "0");	
				props.setProperty("RETRY_SCHEDULER", ((Boolean) scheduleRow.get("RETRY_NOTIFICATION")) ? "1" : "0");
				props.setProperty("NOTIFY_ADMIN", ((Boolean) scheduleRow.get("IS_MAIL_TO_ADMIN")) ? "1" : "0");
				
				Iterator attachmentIterator = dObj.getRows("O365PasswordExpMailDetails", 
						new Criteria(Column.getColumn("O365PasswordExpMailDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"),
								QueryConstants.EQUAL));
				
				int attachmentCount = 0;
				while(attachmentIterator.hasNext()) {
					Row attachmentRow = (Row) attachmentIterator.next();
					// MAIL_ATTACHMENT is a JSON array per mail row, and its lengths are summed.
					// For example, arrays of 2 and 3 elements give NO_OF_ATTACHMENTS 5.
					JSONArray attachArray =  new JSONArray( (String) attachmentRow.get("MAIL_ATTACHMENT"));
					attachmentCount  += attachArray.length();
				}
				
				props.setProperty("NO_OF_ATTACHMENTS", String.valueOf(attachmentCount));
				
				pwdExpiry.add(props);
			}
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return pwdExpiry;
	}

	/**
	 * Get metrack monitor data
	 * @return Vector<Properties>
	 */
	public Vector<Properties> getMonitoringUsage(){

		Vector<Properties> monitoring = new Vector<Properties>();

		try{

			if(!trackingMonitorDO.isEmpty()){
				
				// This call runs before the rows are read, presumably to prepare monitorVsName,
				// which is used to translate names below.
				getScheduleMonitorCount();

				Iterator it = trackingMonitorDO.getRows("O365MonitorTracking");

				while(it.hasNext()){

					com.adventnet.persistence.Row row = (Row) it.next();
					java.util.List<String> columns = row.getColumns();
					Properties monitorAccess = new Properties();

					for(String column: columns){

						if(!column.equals("TRACKING_ID") && row.get(column) != null){

							monitorAccess.setProperty(column, String.valueOf(row.get(column)));
						}
					}
					
					// If no mapping exists for the tracked profile name, the raw tracked name is
					// used unchanged.
					String profileName =  monitorVsName.optString((String) row.get("PROFILE_NAME"), (String) row.get("PROFILE_NAME"));
					
					SelectQuery sq= new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));

					sq.addJoin(new Join("O365MonitorReportProfiles", "O365MonitorProfileAlertSettings", new String[]{"MONITOR_REPORT_PROFILE_ID"},
									new String[]{"MONITOR_REPORT_PROFILE_ID"}, Join.LEFT_JOIN));
					// The ALERT_ENABLED condition on the left-joined table excludes monitors that
					// have no alert settings, so for them NOTIFICATION_ENABLED is false.
					sq.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileName, QueryConstants.EQUAL).and
									(Column.getColumn("O365MonitorProfileAlertSettings", "ALERT_ENABLED"), true, QueryConstants.EQUAL));
					
					sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));
					
					monitorAccess.setProperty("NOTIFICATION_ENABLED", String.valueOf(DBUtil.getUnmodifiedQueryCount(sq)>0));
										
					monitoring.add(monitorAccess);
				}
			}
		}
		catch(Exception e){

			out.log(Level.INFO, e.getMessage(), e);
		}

		return monitoring;
	}
	
	/**
	 * Get Automation tasks metrack data
	 * @return Vector
	 */
	public Vector getAutomationUsage() {
		
		Vector<Properties> automation = new Vector<Properties>();
		
		try {
			
			// The task and report name maps are loaded once and reused on later calls.
			if(taskIdVsName == null) {
				getTaskDetails();
			}
			
			if(reportsIdVsName == null) {
				getReportDetails();
			}
			
			JSONObject history =getAutomationHistory();
			
			List<String> tables = new ArrayList<>();
			tables.add("O365Automations");
			tables.add("O365AutomationVsDatasource");
			tables.add("O365DataSourceConfig");
			tables.add("O365AutomationVsTasks");
			tables.add("O365AutomationVsPolicy");
			tables.add("O365AutomationPolicies");
			tables.add("ADSFlowDetails");
			tables.add("ADSFlowObjects");
			tables.add("O365FlowObjectTaskMap");
			tables.add("O365ReportDataSource");
			
			List<String> optional = new ArrayList<>();
			optional.add("O365AutomationVsTasks");
			optional.add("O365AutomationVsPolicy");
			optional.add("O365AutomationPolicies");
			optional.add("ADSFlowDetails");
			optional.add("ADSFlowObjects");
			optional.add("O365FlowObjectTaskMap");
			optional.add("O365ReportDataSource");
			
			// Tables in the optional list may have no rows without emptying the result. Only rows
			// from the required tables must exist.
			DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional, (Criteria)null);
			
			if(!dObj.isEmpty()) {
				
				Iterator<Row> rows = dObj.getRows("O365Automations");
				
				while(rows.hasNext()) {
					Row row = rows.next();
					
					Long automationId = (Long) row.get("AUTOMATION_ID");
					JSONArray tasks = new JSONArray();
					
					Properties automationProp = new Properties();
					
					// A policy link takes precedence. When both a policy row and a task row exist,
					// the labels come out swapped: the policy path reports AUTOMATION_TASK and the
					// task path reports AUTOMATION_POLICY.
					Row policyRow = dObj.getRow("O365AutomationVsPolicy", new Criteria(Column.getColumn("O365AutomationVsPolicy", "AUTOMATION_ID"), 
																		automationId, QueryConstants.EQUAL));
					Row automationRow = dObj.getRow("O365AutomationVsTasks", new Criteria(Column.getColumn("O365AutomationVsTasks", "AUTOMATION_ID"), 
							automationId, QueryConstants.EQUAL));
					
					if(policyRow != null) {
						Long policyId = (Long) policyRow.get("AUTOMATION_POLICY_ID");
						
						Row policyDetails = dObj.getRow("O365AutomationPolicies", new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"),
										policyId, QueryConstants.EQUAL));
						
						// A policy row that has no O365AutomationPolicies match gives a null
						// policyDetails here, and the exception aborts the remaining automations.
						Long flowId = (Long) policyDetails.get("FLOW_ID");
						
						Iterator<Row> objectRows = dObj.getRows("ADSFlowObjects", new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), 
								flowId, QueryConstants.EQUAL));
						
						while(objectRows.hasNext()) {
							
							Row flow = objectRows.next();
							
							Long flowObjectId = (Long) flow.get("UNIQUE_FLOW_OBJECT_ID");
							
							if(flowObjectId != null) {
								
								// Flow objects that have no task mapping are skipped.
								if(dObj.getRow("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"),
										flowObjectId, QueryConstants.EQUAL)) != null) {
									
									Long taskId = (Long) dObj.getRow("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"),
											flowObjectId, QueryConstants.EQUAL)).get("TASK_ID");
									
									// JSONObject.get throws when the task id is missing from
									// taskIdVsName.
									tasks.put(taskIdVsName.get(taskId.toString()));
								}
							}
						}
						
						automationProp.setProperty("AUTOMATION_TYPE", "AUTOMATION_TASK");
					}
					else if(automationRow != null) {
						
						automationProp.setProperty("AUTOMATION_TYPE", "AUTOMATION_POLICY");
						
						Long taskId = (Long) automationRow.get("TASK_ID");
						tasks.put(taskIdVsName.get(taskId.toString()));
					}
					
					Row dataSourceRow = dObj.getRow("O365AutomationVsDatasource", new Criteria(Column.getColumn("O365AutomationVsDatasource", "AUTOMATION_ID"), 
							automationId, QueryConstants.EQUAL));
					
					if(dataSourceRow != null) {
						
						Long dataSourceId = (Long) dataSourceRow.get("DATA_SOURCE_CONFIG_ID");
						
						// The automation's DATA_SOURCE_CONFIG_ID is looked up against
						// REPORT_CONFIG_ID. DATA_SOURCE_REPORT is set only when a report config
						// exists.
						Row reportConfig = dObj.getRow("O365ReportDataSource", 
										new Criteria(Column.getColumn("O365ReportDataSource", "REPORT_CONFIG_ID"), dataSourceId, QueryConstants.EQUAL));
						
						if(reportConfig != null) {
							
							Long reportId = (Long) reportConfig.get("REPORT_ID");
							
							automationProp.setProperty("DATA_SOURCE_REPORT", String.valueOf(reportsIdVsName.get(reportId.toString())));							
						}
						
						Row dataSource = dObj.getRow("O365DataSourceConfig", new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), 
								dataSourceId, QueryConstants.EQUAL));
						
						int type = Integer.parseInt(dataSource.get("DATA_SOURCE_TYPE").toString());
						
						// Type 1 is reported as CSV, and every other value is reported as REPORT.
						automationProp.put("DATA_SOURCE_TYPE", type == 1 ? "CSV" : "REPORT");
					}
					
					automationProp.setProperty("AUTOMATION_ID", String.valueOf(automationId));
					automationProp.setProperty("AUTOMATION_NAME", String.valueOf(row.get("AUTOMATION_NAME")));
					automationProp.setProperty("AUTOMATION_TASK", tasks.toString());
					
					// Execution counts appear only for automations present in the history. The
					// others carry no SCHEDULED_EXECUTION keys.
					if(history.has(automationId.toString())) {
						
						JSONObject object = history.getJSONObject(automationId.toString());
						
						automationProp.setProperty("SCHEDULED_EXECUTION_SUCCESS", object.optString("SCHEDULED_EXECUTION_SUCCESS"));
						automationProp.setProperty("SCHEDULED_EXECUTION_FAILURE", object.optString("SCHEDULED_EXECUTION_FAILURE"));
					}
					
					automation.add(automationProp);
				}
			}
		}
		catch(Exception e) {
			
			out.log(Level.INFO,e.getMessage(),e);
		}
		
		return automation;
	}
}
