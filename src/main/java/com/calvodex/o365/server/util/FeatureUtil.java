/*
 * Reads on/off feature flags from the O365ProductParams table and uses them to gate behaviour
 * elsewhere in the product. getEnabledFeatures loads the flags once into a shared static set.
 * Every is…Enabled/is…Disabled check and every nested handler reads that same set. The handlers
 * use it to trim JSON menus and templates, narrow query Criteria, or forward task status to an
 * integrated application. The main method is a standalone tool that inserts a flag row, and a
 * running product only sees that row after a restart, because the cached set is never reloaded.
 */
package com.calvodex.o365.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.calvodex.o365.server.applications.util.ApplicationUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskStatusHandler;
import com.calvodex.o365.server.management.input.TaskInputProvider;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureUtil {
	private static Logger logger = Logger.getLogger("O365Logger");
	private static final String VIRTUAL_TENANT_V2_FEATURE_ENABLED = "VIRTUAL_TENANT_V2_FEATURE_ENABLED";
	private static final String MANAGEMENT_V2_FEATURE_ENABLED = "MANAGEMENT_V2_FEATURE_ENABLED";
	private static final String VT_LICENSE_DELEGATION_V2_FEATURE_ENABLED = "VT_LICENSE_DELEGATION_V2_FEATURE_ENABLED";
	private static final String APPLICATION_INTEGRATION_ENABLED = "APPLICATION_INTEGRATION_ENABLED";
	private static final String SINGLE_USER_MODIFICATION_ENABLED = "SINGLE_USER_MODIFICATION_ENABLED";
	private static final String RISK_DETECTION_AUDIT_ENABLED = "RISK_DETECTION_AUDIT_ENABLED";
	private static final String AD_GROUP_DELEGATION_ENABLED = "AD_GROUP_DELEGATION_ENABLED";
	private static final String SCHEDULE_REPORTS_RETRY_ON_FAILURE_ENABLED = "SCHEDULE_REPORTS_RETRY_ON_FAILURE_ENABLED";
	private static final String NESTED_GROUP_MEMBERS_SUPPORT_DISABLED = "NESTED_GROUP_MEMBERS_SUPPORT_DISABLED";
	private static final String NESTED_GROUP_MEMBERS_DELTA_SYNC_DISABLED = "NESTED_GROUP_MEMBERS_DELTA_SYNC_DISABLED";
	public static final String CLUSTERING_FEATURE_ENABLED = "CLUSTERING_FEATURE_ENABLED";
	private static final String GROUP_MEMBERS_POST_UPDATE_DELTA_SYNC_DISABLED = "GROUP_MEMBERS_POST_UPDATE_DELTA_SYNC_DISABLED";
	/**
	 * Acts as the allow-list of flag names: it limits which PARAM_NAME rows getEnabledFeatures
	 * queries, and main accepts only these names, ignoring case.
	 */
	static String[] availableFeatures=new String[]{VIRTUAL_TENANT_V2_FEATURE_ENABLED, MANAGEMENT_V2_FEATURE_ENABLED, VT_LICENSE_DELEGATION_V2_FEATURE_ENABLED, APPLICATION_INTEGRATION_ENABLED, SINGLE_USER_MODIFICATION_ENABLED, RISK_DETECTION_AUDIT_ENABLED,AD_GROUP_DELEGATION_ENABLED, SCHEDULE_REPORTS_RETRY_ON_FAILURE_ENABLED, NESTED_GROUP_MEMBERS_SUPPORT_DISABLED, NESTED_GROUP_MEMBERS_DELTA_SYNC_DISABLED, CLUSTERING_FEATURE_ENABLED, GROUP_MEMBERS_POST_UPDATE_DELTA_SYNC_DISABLED};
	/**
	 * Stays null until the first getEnabledFeatures call and is then kept for the life of the
	 * process. No shown code clears or reloads it.
	 */
	private static HashSet<String> enabledFeatures=null;
	
	/**
	 * Synchronized so that concurrent first callers cannot both build the set. The null check and
	 * the assignment happen under the class lock. The set is assigned before the query runs. If
	 * the query throws, the set that is already stored is logged and returned, and later calls
	 * reuse it without retrying.
	 */
	public static synchronized HashSet<String> getEnabledFeatures(){
		try{
			if (enabledFeatures == null) {
				enabledFeatures = new HashSet<String>();
				// Fetches only the rows whose PARAM_NAME is among availableFeatures. Rows for
				// other parameters in the same table never reach the cache.
				DataObject obj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365ProductParams",(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), availableFeatures, 8)));
				if (!obj.isEmpty()) {
					Iterator<Row> rows=obj.getRows("O365ProductParams");
					while(rows.hasNext()) {
						Row row=rows.next();
						String paramName=(String)row.get("PARAM_NAME");
						// Boolean.parseBoolean is true only for the text "true", ignoring case.
						// For example, "TRUE" enables a flag, while "1", "yes", an empty string or
						// null leave it off.
						Boolean paramValue=Boolean.parseBoolean((String)row.get("PARAM_VALUE"));
						if(paramValue) {
							enabledFeatures.add(paramName);
						}
					}
				}
				
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Unexpected error occurred when processing isFeatureSupported", e);
		}
		// Callers receive the cached set itself, not a copy, so they share one instance.
		return enabledFeatures;
	}
	
	public static boolean isVTV2FeatureEnabled() {
		return getEnabledFeatures().contains(VIRTUAL_TENANT_V2_FEATURE_ENABLED);
	}

	public static boolean isManagementV2FeatureEnabled() {
		return getEnabledFeatures().contains(MANAGEMENT_V2_FEATURE_ENABLED);
	}

	public static boolean isSingleUserModificationEnabled() {
		return getEnabledFeatures().contains(SINGLE_USER_MODIFICATION_ENABLED);
	}

	
	public static boolean isLicenseV2FeatureEnabled() {
		return getEnabledFeatures().contains(VT_LICENSE_DELEGATION_V2_FEATURE_ENABLED);
	}
	
	public static boolean isAppIntegrationEnable() {
		return getEnabledFeatures().contains(APPLICATION_INTEGRATION_ENABLED);
	}

	public static boolean isRiskDetectionAuditEnabled() {
		return getEnabledFeatures().contains(RISK_DETECTION_AUDIT_ENABLED);
	}

	public static boolean isAdGroupDelegationAllowed() {
		return getEnabledFeatures().contains(AD_GROUP_DELEGATION_ENABLED);
	}
	public static boolean isScheduleReportsRetryOnFailureEnabled() {
		return getEnabledFeatures().contains(SCHEDULE_REPORTS_RETRY_ON_FAILURE_ENABLED);
	}

	/**
	 * For the *_DISABLED names, presence in the set means the disabling flag is on. This method
	 * returns true when that row's value parses as true.
	 */
	public static boolean isNestedGroupMembersSupportDisabled() {
		return getEnabledFeatures().contains(NESTED_GROUP_MEMBERS_SUPPORT_DISABLED);
	}
	
	public static boolean isNestedGroupMembersDeltaSyncDisabled() {
		return getEnabledFeatures().contains(NESTED_GROUP_MEMBERS_DELTA_SYNC_DISABLED);
	}

	public static boolean isClusteringEnabled() {
		return getEnabledFeatures().contains(CLUSTERING_FEATURE_ENABLED);
	}

	public static boolean isGroupMemberPostUpdateDeltaSyncDisabled() {
		return getEnabledFeatures().contains(GROUP_MEMBERS_POST_UPDATE_DELTA_SYNC_DISABLED);
	}
	/**
	 * Strips temporary-access-pass fields from automation templates of type MFA_SETTINGS, using
	 * the recursive remover below.
	 */
	public static class TemporaryAccessPassFeatureHandler{
		public static void updateComponents(JSONObject taskDetails, JSONObject result){
			// The && chain short-circuits, so TEMPLATE_NAME is read only when IS_AUTOMATION is
			// present and true. In that case org.json's getString throws if result has no
			// TEMPLATE_NAME.
			if(taskDetails.has("IS_AUTOMATION") && taskDetails.getBoolean("IS_AUTOMATION") && result.getString("TEMPLATE_NAME").equals("MFA_SETTINGS")){
				List<String> removeParamList = new ArrayList<String>();
				removeParamList.add("temporaryAccessPassEnable");
				removeParamList.add("activationDuration");
				removeParamList.add("oneTimeUse");
				removeParamList.add("temporaryAccessPassDelayStartTime");
				removeParamList.add("temporaryAccessPassStartDate");
				removeParamList.add("temporaryAccessPassStartTime");
				removeParamList.add("temporaryAccessPassStartTimePeriod");
				removeParamList.add("TimeZoneId");
				removeParamList.add("temporaryAccessPassStartTimeMinutes");
				removeTemplateByParamNames(result,removeParamList);
			}
		}
		
		// Recursively removes components whose PARAM_NAME is in paramNames; returns true if anything was removed.
		private static boolean removeTemplateByParamNames(Object json, List<String> paramNames){
			boolean removedAny = false;
			if(json instanceof JSONObject){
				JSONObject obj = (JSONObject) json;
				// A matching object is emptied in place rather than detached, because it cannot
				// remove itself from its parent. The parent sees it as empty and drops it. If the
				// top-level object matches, it is only cleared.
				if(obj.has("PARAM_NAME") && paramNames.contains(obj.getString("PARAM_NAME"))){
					obj.clear();
					return true;
				}
				// Iterates over a copy of the key set, because obj.remove(key) during a direct
				// iteration of keySet would fail with a concurrent modification error.
				List<String> keys = new ArrayList<>(obj.keySet());
				for(String key : keys){
					Object value = obj.get(key);
					boolean removed = removeTemplateByParamNames(value, paramNames);
					if(removed){
						removedAny = true;
						// Removal cascades upward. For {"a":{"b":{"PARAM_NAME":"oneTimeUse"}}},
						// the inner object is cleared, "b" is removed, "a" becomes empty and is
						// removed by the level above. A non-empty sibling keeps its parent alive.
						if(value instanceof JSONObject && ((JSONObject) value).isEmpty()){
							obj.remove(key);
						}
					}
				}
			} else if(json instanceof JSONArray){
				JSONArray arr = (JSONArray) json;
				for(int i = 0; i < arr.length(); i++){
					Object element = arr.get(i);
					// Array elements that match are removed outright instead of cleared. Non-JSON
					// values such as strings or numbers fall through to the recursive call and
					// return false.
					if(element instanceof JSONObject && ((JSONObject) element).has("PARAM_NAME") && paramNames.contains(((JSONObject) element).getString("PARAM_NAME"))){
						arr.remove(i);
						// Stepping back keeps the element that just shifted into slot i from being
						// skipped. For [A*, B*, C], where * marks a match, A is removed at i=0, i
						// becomes -1 then 0, B is removed the same way, and C is checked next.
						i--;
						removedAny = true;
					}else{
						boolean removed = removeTemplateByParamNames(element,paramNames);
						if(removed){
							removedAny = true;
							if(element instanceof JSONObject && ((JSONObject) element).isEmpty()){
								arr.remove(i);
								i--;
							}
						}
					}
				}
			}
			return removedAny;
		}
	}
	public static class VTV2FeatureHandler {
		
		private static HashSet<String> v1VTNotSupportedReports = null;

		/**
		 * Returns the base report name for a report id. Saved reports map to PARENT_REPORT_NAME,
		 * so a saved copy is classified like the report it was made from.
		 */
		public static String getReferenceReportName(Long reportId) {
				try {
					DataObject obj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0));
					if (obj.isEmpty()) {
						return null;
					}
					Row row = obj.getFirstRow("O365Reports");
					// Unboxing a null IS_SAVED_REPORT throws. The catch below then logs it, and
					// the method returns null.
					String reportName = (Boolean) row.get("IS_SAVED_REPORT") ? (String) row.get("PARENT_REPORT_NAME") : (String) row.get("REPORT_NAME");
					return reportName;
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unexpected error occurred when processing getReferenceReportName", e);
				}
			return null;
		}

		/**
		 * A null name from getReferenceReportName, whether from a missing row or an error, is
		 * looked up as null. That lookup is false in a HashSet, so unknown ids count as supported.
		 */
		public static boolean isV1VTNotSupportedReport(Long reportId) {
			return isV1VTNotSupportedReport(getReferenceReportName(reportId));
		}

		public static boolean isV1VTNotSupportedReport(String reportName) {
			try{
				// Builds the lookup set on first use and keeps it for later calls. Names repeated
				// in the array collapse to one entry in the set.
				if (v1VTNotSupportedReports == null) {
					v1VTNotSupportedReports = new HashSet<>();
					String[] reports = {
							"AAD_APP_AUDIT_LOGS", "AAD_EXTERNAL_AUDIT_LOGS", "AAD_EXTERNAL_SIGNIN_LOGS", "ADMIN_LICENSE_ACTIVITY", "ADMIN_ROLE_USER_ADD", "ADMIN_ROLE_USER_REMOVE", "ADMIN_ROLES", "ALL_TEAMS", "APPLICATION_LOG", "AZURE_ADMIN_ACTIVITY", "CHANGED_PWD", "CHANGED_PWD_FORCE", "COMPANY_CONTACT_UPDATE", "CONTACTS", "CONTACTS_ADMIN_AUDIT_LOG", "CONTACTS_ALL_ACTIVTY", "CONTACTS_ALL_ACTIVTY", "CONTACTS_CREATED_LOG", "CONTACTS_INACTIVE", "CONTACTS_MODIFIED_LOG", "CONTACTS_REMOVED_LOG", "CONTACTS_WITH_OWNER", "CREATE_GROUP_SETTINGS", "DELEGATE_CHANGES", "DEVICE_POLICY_APP_STATUS", "DISTRIBUTION_MAIL_STATISTICS", "DISTRIBUTION_MAIL_SUBJECT", "DISTRIBUTION_MAIL_SUBJECT", "EXCHANGE_ADMIN_ACTIVITY", "EXCHANGE_ADMIN_ROLES", "EXCHANGE_USER_ACTIVITY", "FOLDERS_SYNCED_DEVICES", "GROUP_EMAIL_ACTIVITY", "GROUP_GUEST_MEMBERS", "GROUP_SEND_AS", "GROUP_SEND_ON_BEHALF", "GROUPS_WITHOUT_LICENSES", "GUEST_USERS", "INACTIVE_MOBILE_DEVICES", "INACTIVE_SITES", "INPLACE_HOLD_ACTIVITY", "LITIGATION_HOLD_ACTIVITY", "MAIL_CONTACTS", "MAIL_ENABLED_SECURITY_MAIL_SUBJECT", "MAIL_ENABLED_SECURITY_MAIL_SUBJECT", "MAIL_PUBLIC_FOLDERS", "MAIL_SENDAS_ACTIVITY", "MAILBOX_CREATED", "MAILBOX_DELETED", "MAILBOX_FOLDER_BIND", "MAILBOX_LOGIN_ACTIVITY", "MAILBOX_PERMISSION_CHANGES", "MAILBOX_QUOTA_CHANGES", "MAILBOX_SIZE_CHANGES", "MIGRATION_USER_STATISTICS", "MOBILE_DEVICES", "MOBILE_DEVICES_ACCESS_STATE", "MOBILE_DEVICES_CLIENTS", "MOBILE_DEVICES_MANUFACTURER", "MOBILE_DEVICES_OS", "MOBILE_DEVICES_POLICY", "O365_CALENDAR_EVENTS", "O365_GROUP_DAILY_ACTIVITY", "OD_ACCESS_REQUEST", "OD_ANONYMOUS_LINK", "OD_COMPANY_LINK", "OD_MANAGED_SYNC", "OD_SHARING_INVITATION", "OD_SHARING_REVOKED", "OD_SHARING_SET", "OD_UNMANAGED_SYNC", "OD_USER_DAILY_ACTIVITY", "OFFICE_ACTIVE_USER_DETAILS", "OFFICE_LAST_USER_ACTIVITY", "OFFICE_USER_APP_USAGE", "ONEDRIVE_DOWNLOAD_SYNC", "ONEDRIVE_EVENTSLOG", "ONEDRIVE_FILEOPERATIONS", "ONEDRIVE_FILESACCESSED", "ONEDRIVE_FILESDELETED", "ONEDRIVE_FILESDOWNLOADED", "ONEDRIVE_FILESMODIFIED", "ONEDRIVE_FILESMOVED", "ONEDRIVE_FILESRENAMED", "ONEDRIVE_FILEUPLOADS", "ONEDRIVE_UPLOAD_SYNC", "OUTLOOK_APP_PERIODIC_USAGE", "OUTLOOK_DAILY_USER_ACTIVITY", "PUBLIC_FOLDER_PERMISSION", "PUBLIC_FOLDERS", "PUBLIC_FOLDERS_ACTIVITY", "PUBLIC_FOLDERS_ITEM_STATISTICS", "PUBLIC_FOLDERS_SIZE_STATISTICS", "QUARANTINE_MESSAGES", "QUARANTINE_MESSAGES", "RECENTLY_ADDED_GROUP_MEMBERS", "RECENTLY_CREATED_GROUPS", "RECENTLY_CREATED_SITES", "RECENTLY_DELETED_GROUPS", "RECENTLY_LOG_ON_FAILURES", "RECENTLY_MODIFIED_GROUPS", "RECENTLY_MODIFIED_SITES", "RECENTLY_REMOVED_GROUP_MEMBERS", "RECIPIENT_SEND_AS", "RECIPIENT_SEND_ON_BEHALF", "REMOVE_GROUP_SETTINGS", "RESET_USERPWD", "SHARED_MAIL_BOX_SECURITY", "SHARED_MBX_ACTIVITIES", "SHARED_MBX_FOLDER_BIND", "SHARED_MBX_SENDAS", "SHAREPOINT_SITEWISE_GROUPS", "SHAREPOINT_SITEWISE_ROLES", "SITE_STATISTICS", "SITE_WITH_EMPTY_DRIVES", "SITE_WITH_EMPTY_LISTS", "SITE_WITH_EMPTY_SUBSITES", "SKYPE_USER_DAILY_ACTIVITY", "SKYPE_USER_DEVICE_USAGE", "SKYPE_USER_PERIODIC_ACTIVITY", "SP_SITE_COLLECTION", "STALE_OFFICE_365_LICENSES", "TEAM_CHANNEL_EXTERNAL_MEMBERS", "TEAM_CHANNEL_MEMBERS", "TEAM_CHANNEL_SIZE", "TEAM_CHANNELS", "TEAM_EXTERNAL_MEMBERS", "TEAM_MEMBERS", "TEAM_PRIVATE_CHANNEL_MEMBERS", "TEAM_SIZES", "TEAM_USER_DAILY_ACTIVITY", "TEAMS_USER_DEVICE_USAGE", "TEAMS_WITH_OWNERS", "TEAMS_WITHOUT_OWNERS", "UPDATE_GROUP_SETTINGS", "UPDATE_USER_CRED", "USER_LOGON_ACTIVITY", "USER_LOGON_SUCCESS", "USER_MAIL_BOX_SECURITY", "USERS_SEND_AS", "USERS_SEND_ON_BEHALF", "YAMMER_EVENTSLOG", "YAMMER_FILE_DOWNLOADED", "YAMMER_FILECREATED", "YAMMER_FILESHARED", "YAMMER_FILEUPDATEDESCRIPTION", "YAMMER_FILEUPDATENAME", "YAMMER_FILEVISITED", "YAMMER_GROUP_DAILY_ACTIVITY", "YAMMER_GROUPCREATION", "YAMMER_GROUPDELETION", "YAMMER_MESSAGEDELETED", "YAMMER_USER_DAILY_ACTIVITY", "YAMMER_USER_DEVICE_USAGE"
					};
					for (String report : reports) {
						v1VTNotSupportedReports.add(report);
					}
				}
				return v1VTNotSupportedReports.contains(reportName);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unexpected error occurred when processing isV1VTNotSupportedReport", e);
			}
			return false;

		}
	}

	public static class ManagementV2FeatureHandler {
		/**
		 * Tasks whose UI_TYPE is reset to 0 by updateTaskType while management V2 is off.
		 */
		private static final String[] V2_MODIFIED_TASK_LIST=new String[] {"CREATE_TEAM", "CREATE_CHANNEL_TEAM", "SHAREPOINT_SITE_CREATION", "CREATE_SHARED_MAILBOX", "SINGLE_USER_MODIFICATION"};
		/**
		 * MENU_NAME values removed from management menus while management V2 is off.
		 */
		private static final String[] V2_NEW_TASK_LIST=new String[] {"USER_MODIFICATION", "CONTACT_MODIFICATION", "SHAREPOINT_SITE_CREATION", "USER_MODIFICATION_TEMPLATES", "SINGLE_CONTACT_MODIFICATION", "SHAREPOINT_CREATION", "SINGLE_TEAM_MODIFICATION", "TEAM_MODIFICATION"};
		/**
		 * ACTION_NAME values that setV2RoleActionCriteria adds to the query condition while
		 * management V2 is off.
		 */
		private static final String[] V2_ROLE_ACTION_LIST=new String[] {"SINGLE_TEAMS_MODIFICATION", "SP_CREATION_MODULE", "SINGLE_CONTACT_MODIFICATION", "TASK_USER_MODIFICATION_MANAGEMENT", "TASK_USER_MODIFICATION_TEMPLATES"};
		/**
		 * Templates that skipTemplate reports as skippable. CREATE_TEAM_CHANNEL also appears in
		 * the list below, which overrides this one in the two-argument form.
		 */
		private static final String[] V2_NEW_TEMPLATES=new String[] {"SHARED_MAILBOX_CREATION", "CREATE_TEAM", "CREATE_TEAM_CHANNEL"};
		private static final String[] V1_AND_V2_TEMPLATE_LIST=new String[] {"CREATE_TEAM_CHANNEL"};
		
		/**
		 * With single-user modification on, SINGLE_USER_MODIFICATION is dropped from the list. For
		 * example, with V2 off, a CREATE_TEAM task gets UI_TYPE 0, while a
		 * SINGLE_USER_MODIFICATION task keeps its UI_TYPE.
		 */
		public static void updateTaskType(JSONObject task) {
			String[] modifiedTaskList=V2_MODIFIED_TASK_LIST;
			if(isSingleUserModificationEnabled()) {
				modifiedTaskList=removeUserModification(V2_MODIFIED_TASK_LIST);
			}
			// optString returns an empty string for a missing TASK_NAME, which matches no entry,
			// so such tasks are left unchanged.
			if (!isManagementV2FeatureEnabled() && Arrays.asList(modifiedTaskList).contains(task.optString("TASK_NAME"))) {
				task.put("UI_TYPE", 0);
			}
		}
		
		/**
		 * Checks the full list and ignores both feature flags.
		 */
		public static boolean isModifiedTask(String taskName) {
			return Arrays.asList(V2_MODIFIED_TASK_LIST).contains(taskName);
		}
		
		/**
		 * With single-user modification on, the trimmed list keeps the USER_MODIFICATION and
		 * USER_MODIFICATION_TEMPLATES menus even while V2 is off. The remaining six menu names are
		 * removed.
		 */
		public static void updateManagementMenus(JSONArray menus) {
			String[] newTaskList=V2_NEW_TASK_LIST;
			if(isSingleUserModificationEnabled()) {
				newTaskList=removeUserModification(V2_NEW_TASK_LIST);
			}
			if(!isManagementV2FeatureEnabled()) {
				CommonUtil.removeJsonObjectByKey(menus, newTaskList, "MENU_NAME");
			}
		}
		
		/**
		 * While V2 is off, this ANDs a condition on ADSActions.ACTION_NAME against the role-action
		 * list and returns the combined Criteria. When single-user modification is on, that list
		 * shrinks from 5 to 3 names, dropping the two TASK_USER_MODIFICATION_* actions.
		 */
		public static Criteria setV2RoleActionCriteria(Criteria criteria) {
			String[] roleActionList=V2_ROLE_ACTION_LIST;
			if(isSingleUserModificationEnabled()) {
				roleActionList=removeUserModification(V2_ROLE_ACTION_LIST);
			}
			if(!isManagementV2FeatureEnabled()) {
				return criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), roleActionList, 9));
			}
			return criteria;
		}

		/**
		 * Decides in a fixed order. Templates in V1_AND_V2_TEMPLATE_LIST are never skipped. If
		 * skipV2EnabledCheck is true, membership in V2_NEW_TEMPLATES decides regardless of the
		 * flag. A null or false value defers to the flag-based check. For example, CREATE_TEAM
		 * with the check skipped returns true even when V2 is on.
		 */
		public static boolean skipTemplate(String templateName, Boolean skipV2EnabledCheck) {
			if (Arrays.asList(V1_AND_V2_TEMPLATE_LIST).contains(templateName)) {
				return false;
			} else if (skipV2EnabledCheck != null && skipV2EnabledCheck) {
				return Arrays.asList(V2_NEW_TEMPLATES).contains(templateName);
			}
			return skipTemplate(templateName);
		}

		/**
		 * This overload does not consult V1_AND_V2_TEMPLATE_LIST. As a result,
		 * skipTemplate("CREATE_TEAM_CHANNEL") returns true whenever V2 is off.
		 */
		public static boolean skipTemplate(String templateName) {
			return (!isManagementV2FeatureEnabled() && Arrays.asList(V2_NEW_TEMPLATES).contains(templateName));
		}
		
		public static String[] removeUserModification(String[] taskDetailsArray) {
		    // Copies into a resizable ArrayList so the shared constant arrays stay untouched. A
		    // list from Arrays.asList alone would reject remove(). Each remove(Object) drops only
		    // the first occurrence of a name.
		    List<String> taskList = new ArrayList<>(Arrays.asList(taskDetailsArray));
		    if (taskList.contains("USER_MODIFICATION")) {
				taskList.remove("USER_MODIFICATION");
			}	
			if (taskList.contains("USER_MODIFICATION_TEMPLATES")) {
				taskList.remove("USER_MODIFICATION_TEMPLATES");
			}
			if (taskList.contains("TASK_USER_MODIFICATION_MANAGEMENT")) {
				taskList.remove("TASK_USER_MODIFICATION_MANAGEMENT");
			}
			if (taskList.contains("TASK_USER_MODIFICATION_TEMPLATES")) {
				taskList.remove("TASK_USER_MODIFICATION_TEMPLATES");
			}
			if (taskList.contains("SINGLE_USER_MODIFICATION")) {
				taskList.remove("SINGLE_USER_MODIFICATION");
			}
		    String[] updatedTaskDetailsArray = taskList.toArray(new String[0]);
		    return updatedTaskDetailsArray;
		}

	}
	public static class ApplicationIntegration{
		/**
		 * Acts both as MENU_NAME values hidden from automation menus and as ACTION_NAME values
		 * used in the query condition while app integration is off.
		 */
		private static final String[] APP_INTEGRATION_ACTIONS=new String[] {"APP_CONFIGURATION_LHS", "TP_INTEGRATION"};
		
		public static void updateAutomationMenus(JSONArray menus) {
			if(!isAppIntegrationEnable() && menus != null) {
				CommonUtil.removeJsonObjectByKey(menus, APP_INTEGRATION_ACTIONS, "MENU_NAME");
			}
		}
		
		public static Criteria setAppIntegrationCriteria(Criteria criteria) {
			if(!FeatureUtil.isAppIntegrationEnable()) {
				return criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), APP_INTEGRATION_ACTIONS, 9));
			}
			return criteria;
		}
		
		/**
		 * Moves APP_DETAILS out of the caller's object, which mutates data, and wraps it as
		 * [{"APP_DETAILS": …}]. The updateTaskStatus methods read that same index-0 shape. Returns
		 * null when integration is off or the key is absent.
		 */
		public static JSONArray getExtendedProperties(JSONObject data) {
			JSONArray extendedProperties = null;
			if(FeatureUtil.isAppIntegrationEnable() && data.has("APP_DETAILS")) {
				Object appDetails=data.remove("APP_DETAILS");
				extendedProperties = new JSONArray();
				extendedProperties.put(new JSONObject().put("APP_DETAILS", appDetails));
			}
			return extendedProperties;
		}
		
		public static void updateTaskStatus(JSONObject inputObj, String correlationId, int statusCode) {
			if(FeatureUtil.isAppIntegrationEnable()) {
				try {
					DataObject obj;
					// Without a correlation id, the id is recovered from the input provider's
					// taskInputId row. Otherwise the row is looked up directly by correlation id.
					if(correlationId == null && inputObj.has("INPUT_PROVIDER")) {
						TaskInputProvider provider = (TaskInputProvider) inputObj.get("INPUT_PROVIDER");
						obj=com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365MgmtTaskInputVsObjs", new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"),provider.taskInputId , 0));
						correlationId = (String) obj.getFirstRow("O365MgmtTaskInputVsObjs").get("CORRELATION_ID");
					} else {
						obj=com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365MgmtTaskInputVsObjs", new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "CORRELATION_ID"),correlationId , 0));
					}
					// Only the first matching row is used. A missing row is logged, no application
					// call is made, and no exception is raised.
					if(!obj.isEmpty()) {
						Row row = obj.getFirstRow("O365MgmtTaskInputVsObjs");
						if(row.get("EXTENDED_PROPERTIES")!=null) {
							JSONArray array = new JSONArray(row.get("EXTENDED_PROPERTIES").toString());
							if(array.getJSONObject(0).has("APP_DETAILS")) {
								JSONObject appDetails = array.getJSONObject(0).getJSONObject("APP_DETAILS");
								ApplicationUtil.getInstance(appDetails.getLong("APP_CONFIG_ID")).updateTaskStatus(correlationId, appDetails, TaskStatus.getTaskStatus(statusCode));
								// appDetails is the object held inside array. Re-serialising array
								// therefore writes back any changes the application instance made
								// to appDetails during the status call.
								row.set("EXTENDED_PROPERTIES", array.toString());
								obj.updateRow(row);
								com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().update(obj);
							}
						}
					} else {
						logger.log(Level.SEVERE, "Unable to notify task status to application since no rows found for correlation id " + correlationId);
					}
				} catch(Exception e) {
					logger.log(Level.SEVERE, "FeatureUtil :: Unexpected error occurred while updating task status", e);
				}
			}
		}

		/**
		 * Forwards the status straight from caller-supplied properties without reading or writing
		 * the database. A null or empty array throws, and the exception is logged here.
		 */
		public static void updateTaskStatus(String correlationId, Integer statusCode, JSONArray extendedProperties) {
			if(FeatureUtil.isAppIntegrationEnable()) {
				try {
					if(extendedProperties.getJSONObject(0).has("APP_DETAILS")) {
						JSONObject appDetails = extendedProperties.getJSONObject(0).getJSONObject("APP_DETAILS");
						ApplicationUtil.getInstance(appDetails.getLong("APP_CONFIG_ID")).updateTaskStatus(correlationId, appDetails, TaskStatus.getTaskStatus(statusCode));
					}
				} catch(Exception e) {
					logger.log(Level.SEVERE, "FeatureUtil :: Unexpected error occurred while updating task status", e);
				}
			}
		}
		
		public static void updateTaskStatus(Long taskExecutionId, Long status) {
			if(FeatureUtil.isAppIntegrationEnable()) {
				try {
					// Only a STOPPED or FINISHED status triggers notification. A null status
					// throws on equals, and the catch below logs it.
					if(status.equals(TaskStatusHandler.STOPPED) || status.equals(TaskStatusHandler.FINISHED)) {
						SelectQuery query = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
						// Joins input rows to execution details on TASK_INPUT_ID, so the execution
						// id can select every input of that run that carries FEEDBACK_DETAILS in
						// its properties.
						query.addJoin(new Join("O365MgmtTaskInputVsObjs", "O365TaskExecutionDetails", new String[] { "TASK_INPUT_ID" }, new String[] { "TASK_INPUT_ID" }, 2));
						Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, 0);
						criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "EXTENDED_PROPERTIES"), "*FEEDBACK_DETAILS*", 2));
						query.setCriteria(criteria);
						// Only the input table's columns are selected, so the result holds
						// O365MgmtTaskInputVsObjs rows that can be updated and saved back.
						query.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "*"));
						DataObject obj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(query);
						Iterator<Row> rows = obj.getRows("O365MgmtTaskInputVsObjs");
						while (rows.hasNext()) {
							Row row = rows.next();
							String correlationId = (String) row.get("CORRELATION_ID");
							JSONArray array = new JSONArray((String) row.get("EXTENDED_PROPERTIES"));
							// Each row reports its own stored STATUS_CODE. The status parameter
							// only decides whether this runs at all.
							int statusCode = (Integer) row.get("STATUS_CODE");
							if(array.getJSONObject(0).has("APP_DETAILS")) {
								JSONObject appDetails = array.getJSONObject(0).getJSONObject("APP_DETAILS");
								ApplicationUtil.getInstance(appDetails.getLong("APP_CONFIG_ID")).updateTaskStatus(correlationId, appDetails, TaskStatus.getTaskStatus(statusCode));
								row.set("EXTENDED_PROPERTIES", array.toString());
								obj.updateRow(row);
							}
						}
						// A single update call persists all rows changed in the loop. It runs even
						// when no row was changed.
						com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().update(obj);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "FeatureUtil :: Unexpected error occurred while updating task status", e);
				}
			}
		}
	}
	public static class RiskDetectionAudit{
		/**
		 * While risk-detection audit is off, both methods AND a condition naming
		 * RISK_USER_DETECTIONS. This one targets ADSActions.ACTION_NAME, and the next targets
		 * O365ProfileDetails.CATEGORY_GROUP.
		 */
		public static Criteria setRiskDetectionAuditActionCriteria(Criteria criteria) {
			if(!FeatureUtil.isRiskDetectionAuditEnabled()) {
				return criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "RISK_USER_DETECTIONS", 1));
			}
			return criteria;
		}
		
		public static Criteria setRiskDetectionAuditCategoryCriteria(Criteria criteria) {
			if(!FeatureUtil.isRiskDetectionAuditEnabled()) {
				return criteria.and(new Criteria(Column.getColumn("O365ProfileDetails", "CATEGORY_GROUP"), "RISK_USER_DETECTIONS", 1));
			}
			return criteria;
		}
	}

	public static class ClusteringFeatureHandler {
		/**
		 * While clustering is off, both methods AND a condition naming CLUSTERING. This one
		 * targets ADSActions.ACTION_NAME, and the next targets O365LHSPanelMenus.MENU_NAME.
		 */
		public static Criteria setClusterActionCriteria(Criteria criteria) {
			if(!FeatureUtil.isClusteringEnabled()) {
				return criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "CLUSTERING", 1));
			}
			return criteria;
		}

		public static Criteria setClusterLHSMenuCriteria(Criteria criteria) {
			if(!FeatureUtil.isClusteringEnabled()) {
				return criteria.and(new Criteria(Column.getColumn("O365LHSPanelMenus", "MENU_NAME"), "CLUSTERING", 1));
			}
			return criteria;
		}
	}
	
	// Command-line entry point: enables the feature named in args[0] in the product params.
	public static void main(String[] args) throws Exception {
		PrintWriter out=new PrintWriter(System.out,true);
		if(args.length==0) {
			out.println("Please provide a feature to enable.");
		} else {
			String featureName=args[0];
			out.println("Going to enable "+featureName);
			StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
			try {
				// The persistence server is started and the cache repository registered before the
				// first lookup below.
				standAlonePersistence.startServer();
				CacheRepository cacheRespository = new CacheRepositoryImpl();
				cacheRespository.initialize(-1, true);
				CacheManager.setCacheRepository(cacheRespository);
				boolean validFeature=false;
				for(String availableFeature:availableFeatures) {
					// Matching is case-insensitive, and the row is stored with the declared name.
					// Since getEnabledFeatures compares exact strings, the declared case is used.
					if(availableFeature.equalsIgnoreCase(featureName)) {
						featureName=availableFeature;
						validFeature=true;
						break;
					}
				}
				if(validFeature) {
					// Looks up an existing row under the declared flag name.
					DataObject obj=com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365ProductParams",new Criteria(Column.getColumn("O365ProductParams","PARAM_NAME"),featureName,0));
					// A row is inserted only when none exists. If a row is present, the tool
					// reports the flag as already enabled without reading or changing its value.
					if(obj.isEmpty()) {
						Row row=new Row("O365ProductParams");
						row.set("PARAM_NAME", featureName);
						row.set("PARAM_VALUE", true);
						obj.addRow(row);
						com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().update(obj);
						// A restart is needed because a running product built its enabledFeatures
						// set once and does not reread the table.
						out.println(featureName+" enabled successfully. Please restart the product.");
					} else {
						out.println(featureName+" is already enabled.");
					}
				} else {
					out.println(featureName+" is not valid.");
				}
			}catch(Exception e) {
				// Only the flag name is printed. The exception itself is neither shown nor logged.
				out.println("Error occurred while enabling "+ featureName);
			}finally {
				try {
					// Runs whether enabling succeeded, failed or was rejected. A failure to stop
					// is only logged.
					standAlonePersistence.stopDB();
				}catch(Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}
		}
		// The process exits with status 0 in every branch, including errors, so scripts cannot
		// detect failure from the exit code.
		System.exit(0);
	}
	
}
