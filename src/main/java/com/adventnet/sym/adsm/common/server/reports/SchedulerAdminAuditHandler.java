/*
 * Builds admin-audit records for report schedulers by comparing a scheduler's previous settings
 * JSON with its new settings JSON, and turns stored records back into display text.
 * fillSchedulerDetails is the main entry point. It runs a series of comparers for name,
 * description, domains and OUs, per-report configuration, execution time, format and storage,
 * notification address and mail settings. Each comparer adds a list of old and new entry maps to
 * one shared HashMap keyed by an audit settings id, and that map is saved only if it ends up
 * non-empty. Entries use "old_new" false for the old side and true for the new side. Composite
 * entries also carry "isMultiple" and a "multiInput" map whose key (ouProp, rfConfig, timeSummary,
 * reportFormatConfig, mailSettings or techniciansList) tells getMultiValue how to render the
 * stored string. Copying builds new settings from the copied data and compares them against an
 * empty object, and sharing passes to the inherited fillShareActionDetails.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerAdminAuditHandler extends AdminAuditHandler {
	
	/**
	 * Method to get the scheduler details for audit
	 * @param loginID
	 * @param action
	 * @param copiedData
	 * @param rb
	 */
	public static void fillCopySchedulerDetails(Long loginID, Integer action,JSONObject copiedData,AdventNetResourceBundle rb){
		// Rebuilds the copied data under the key names fillSchedulerDetails reads, since the
		// copied data uses the stored-scheduler names (schName becomes SCHEDULER_NAME,
		// ATTACHMENT_TYPE becomes mailType, mailId becomes NOTIFICATION_MAIL_ID).
		// DONT_CREATE_EXTRA_FOLDER is not carried over, so the format comparer reads it as false
		// for a copy.
		JSONObject schedulerDetails = new JSONObject();
		// There is no catch in this method, so a missing or non-numeric schId, or a missing
		// reportList, throws a JSONException to the caller before any audit work starts.
		Long scheduleId = copiedData.getLong("schId");
		schedulerDetails.put("SCHEDULER_NAME", copiedData.get("schName"));
		schedulerDetails.put("description", copiedData.get("schDesc"));
		schedulerDetails.put("domainParams", copiedData.get("domainData"));
		JSONArray selectedReportsArray = copiedData.getJSONArray("reportList");
		JSONObject selectedReportsJson = new JSONObject();
		// The report array is wrapped as {"selectedReports": [...]} and stored as a string because
		// fillSchedulerDetails parses selected_reports_detail with new JSONObject(...), and
		// fillReportConfigurationDetails then reads its selectedReports array.
		selectedReportsJson.put("selectedReports",selectedReportsArray);
		schedulerDetails.put("selected_reports_detail", selectedReportsJson.toString());
		schedulerDetails.put("durationJson", copiedData.get("scheduleDuration"));
		schedulerDetails.put("formats", copiedData.get("selectedFormat"));
		schedulerDetails.put("FILE_SERVER_PATH",copiedData.get("FILE_SERVER_PATH"));
		schedulerDetails.put("OVERWRITE_FILES",copiedData.get("OVERWRITE_FILES"));
		schedulerDetails.put("MAIL_SUBJECT",copiedData.get("MAIL_SUBJECT"));
		schedulerDetails.put("MAIL_CONTENT",copiedData.get("MAIL_CONTENT"));
		schedulerDetails.put("DISABLE_MAIL_NOTIFICATION",copiedData.get("DISABLE_MAIL_NOTIFICATION"));
		schedulerDetails.put("mailType",copiedData.get("ATTACHMENT_TYPE"));
		schedulerDetails.put("NOTIFICATION_MAIL_ID",copiedData.get("mailId"));
		// An empty JSONObject is passed as the previous state, so every comparer finds no old
		// values and records only the new side of each setting.
		fillSchedulerDetails(scheduleId, loginID, new JSONObject(), schedulerDetails, action, rb);
	}
	
	/**
	 * Method to get the scheduler share details
	 * @param loginID
	 * @param newData
	 * @param oldData
	 * @param schedulerId
	 * @param rb
	 */
	public static void fillShareScheduleDetails(Long loginID, JSONObject newData, JSONObject oldData, Long schedulerId, AdventNetResourceBundle rb){
		try {
			// The audit category follows the new data's isAdvanced flag:
			// ADVANCED_SCHEDULE_CATEGORY_ID when it is true, SCHEDULE_CATEGORY_ID when it is false
			// or absent. The scheduler name is looked up from the id at this point. Any exception,
			// including one from that lookup, is printed here and not rethrown.
			fillShareActionDetails(loginID, newData, oldData, schedulerId, SchedulerUtil.getSchedulerName(schedulerId), newData.optBoolean("isAdvanced", false) ? AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID : AdminAuditConstants.SCHEDULE_CATEGORY_ID, rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to fill the scheduler details for audit
	 * @param scheduleId
	 * @param loginID
	 * @param existingSchedulerDetails
	 * @param schedulerDetails
	 * @param action
	 * @param rb
	 */
	public static void fillSchedulerDetails(Long scheduleId,Long loginID,JSONObject existingSchedulerDetails,JSONObject schedulerDetails,Integer action,AdventNetResourceBundle rb){
		// Shared by every comparer below. The key is an AdminAuditConstants settings id and the
		// value is an ArrayList of old/new entry maps. A comparer that writes a key already
		// present replaces the earlier list.
		HashMap auditSettingsDetails = new HashMap();
		try {
			// The required new-side keys read with getString or getJSONObject in this block
			// (SCHEDULER_NAME, description, domainParams, selected_reports_detail, durationJson,
			// NOTIFICATION_MAIL_ID) throw if absent. That jumps to the catch below, so nothing at
			// all is saved for this action.
			String schedulerName = schedulerDetails.getString("SCHEDULER_NAME");
			String technicianName = WorkFlowUtil.getFullName(loginID); //No I18N
			// Old and new key names differ. The new settings use SCHEDULER_NAME and description,
			// while the old settings use schName and schDesc, so the key passed here is the
			// old-side name.
			compareAndFillValues(schedulerName, existingSchedulerDetails, "schName", AdminAuditConstants.SCHEDULE_NAME, action, rb, auditSettingsDetails); //No I18N
			compareAndFillValues(schedulerDetails.getString("description"), existingSchedulerDetails, "schDesc", AdminAuditConstants.SCHEDULE_DESC, action, rb, auditSettingsDetails); //No I18N
			// optJSONObject gives null when the old data has no domainData, as for a create or a
			// copy, and fillDomainAndOUValues reads null as having no old domains.
			fillDomainAndOUValues(schedulerDetails.getJSONObject("domainParams"), existingSchedulerDetails.optJSONObject("domainData"), action, rb, auditSettingsDetails); //No I18N
			fillReportConfigurationDetails(existingSchedulerDetails, new JSONObject(schedulerDetails.getString("selected_reports_detail")), action, rb, auditSettingsDetails); //No I18N
			// On a create or copy there is no scheduleDuration, and null tells fillTimeSummary to
			// compare against an empty summary.
			JSONObject oldScheduleDuration = existingSchedulerDetails.has("scheduleDuration") ? existingSchedulerDetails.getJSONObject("scheduleDuration") : null; //No I18N
			fillTimeSummary(oldScheduleDuration, schedulerDetails.getJSONObject("durationJson"), action, rb, auditSettingsDetails); //No I18N
			fillReportFormatDetails(existingSchedulerDetails, schedulerDetails, action, rb, auditSettingsDetails); //No I18N
			compareAndFillValues(schedulerDetails.getString("NOTIFICATION_MAIL_ID"),existingSchedulerDetails, "mailId", AdminAuditConstants.SCHEDULE_EMAIL_ADDRESS, action, rb, auditSettingsDetails); //No I18N
			fillMailSettings(existingSchedulerDetails, schedulerDetails, action, rb, auditSettingsDetails);
			// When no area differed, for example a modify that changed nothing, no audit row is
			// written. This call always uses SCHEDULE_CATEGORY_ID, whatever the advanced flag used
			// when sharing.
			if(!auditSettingsDetails.isEmpty()){
				AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.SCHEDULE_CATEGORY_ID, schedulerName, action, loginID, scheduleId,auditSettingsDetails);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} 
	}

	/**
	 * Detects a change in any of four mail fields: subject, content, the notification flag and the
	 * attachment type. Old values default to "" or false when missing. The new subject and content
	 * are required, and if either is missing the catch drops this area only.
	 */
	private static void fillMailSettings(JSONObject oldData, JSONObject newData, Integer action,AdventNetResourceBundle rb, HashMap auditSettingsDetails) {
		try {
			//Old and new mail settings fetch
			String oldMailSubject = oldData.optString("MAIL_SUBJECT",""); //No I18N
			String newMailSubject = newData.getString("MAIL_SUBJECT"); //No I18N
			String oldMailContent = oldData.optString("MAIL_CONTENT",""); //No I18N
			String newMailContent = newData.getString("MAIL_CONTENT"); //No I18N
			Boolean oldMailNotification = oldData.optBoolean("DISABLE_MAIL_NOTIFICATION",false); //No I18N
			// The new flag defaults to false the same way the old one does, so a flag missing on
			// both sides counts as unchanged.
			Boolean newMailNotification = newData.has("DISABLE_MAIL_NOTIFICATION") ? newData.getBoolean("DISABLE_MAIL_NOTIFICATION") : false; //No I18N
			String oldAttachmentType = oldData.optString("ATTACHMENT_TYPE",""); //No I18N
			// The attachment type is taken from mailType, which the copy path sets, and otherwise
			// from enableAttach. If neither exists, getString throws and no mail-settings entry is
			// made.
			String newAttachmentType = newData.has("mailType") ? newData.getString("mailType") : newData.getString("enableAttach") ; //No I18N
			boolean isConfigChanege = false;
			// Subject, content and the flag are compared exactly, while the attachment type
			// ignores case. Any single difference records the full four-field config on each side,
			// not one entry per field. For example, changing only the subject from "Weekly" to
			// "Daily" stores both complete configs.
			if(!oldMailSubject.equals(newMailSubject) || !oldMailContent.equals(newMailContent) || 
					!oldMailNotification.equals(newMailNotification) || !oldAttachmentType.equalsIgnoreCase(newAttachmentType)){
				isConfigChanege = true;
			}
			if(isConfigChanege){
				ArrayList settingsList = new ArrayList();
				JSONObject mailSettingsConfig;
				HashMap multiInput = new HashMap();
				// The old-side entry is written only for a modification. For a create or copy the
				// list holds just the new entry.
				if(action.equals(AdminAuditConstants.ACTION_MODIFIED)){
					HashMap oldSettings = new HashMap();
					oldSettings.put("isMultiple", true); //No I18N
					oldSettings.put("old_new", false); //No I18N
					mailSettingsConfig = new JSONObject();
					mailSettingsConfig.put("mailSubject", oldMailSubject);
					mailSettingsConfig.put("mailContent", oldMailContent);
					mailSettingsConfig.put("disableMailNotification", oldMailNotification);
					mailSettingsConfig.put("attachmentType",oldAttachmentType);
					// The config is stored as a JSON string under "mailSettings", the key
					// getMultiValue uses to render it as subject, message, notification flag and
					// attachment text.
					multiInput.put("mailSettings",mailSettingsConfig.toString()); //No I18N
					oldSettings.put("multiInput", multiInput); //No I18N
					settingsList.add(oldSettings);
				}
				HashMap newSettings = new HashMap();
				newSettings.put("isMultiple", true); //No I18N
				newSettings.put("old_new", true); //No I18N
				mailSettingsConfig = new JSONObject();
				mailSettingsConfig.put("mailSubject", newMailSubject);
				mailSettingsConfig.put("mailContent", newMailContent);
				mailSettingsConfig.put("disableMailNotification", newMailNotification);
				mailSettingsConfig.put("attachmentType",newAttachmentType);
				// A fresh map is needed because oldSettings still holds a reference to the
				// previous multiInput, and writing the new mailSettings into that map would
				// overwrite the old value.
				multiInput = new HashMap();
				multiInput.put("mailSettings",mailSettingsConfig.toString()); //No I18N
				newSettings.put("multiInput", multiInput); //No I18N
				settingsList.add(newSettings);
				auditSettingsDetails.put(AdminAuditConstants.SCHEDULE_ADV_MAIL_SETTINGS, settingsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the export format, storage path, overwrite flag and DONT_CREATE_EXTRA_FOLDER.
	 * Format and path are compared ignoring case and the two flags exactly. Any single difference
	 * records the full four-value config, with the old side written only for a modification.
	 */
	private static void fillReportFormatDetails(JSONObject oldData, JSONObject newData, Integer action,AdventNetResourceBundle rb, HashMap auditSettingsDetails) {
		try {
			ArrayList settingsList = new ArrayList();
			String oldFormat = oldData.optString("selectedFormat","");  //No I18N
			String newFormat = newData.getString("formats"); //No I18N
			String oldFileServerPath = oldData.optString("FILE_SERVER_PATH",""); //No I18N
			String newFileServerPath = newData.getString("FILE_SERVER_PATH"); //No I18N
			Boolean oldOverWriteFiles = oldData.optBoolean("OVERWRITE_FILES",false); //No I18N
			// OVERWRITE_FILES is optional on both sides and defaults to false, while the format
			// and the storage path are required on the new side.
			Boolean newOverWriteFiles = newData.has("OVERWRITE_FILES") ? newData.getBoolean("OVERWRITE_FILES") : false; //No I18N
			Boolean oldNoExtraFolders = oldData.optBoolean("DONT_CREATE_EXTRA_FOLDER",false); //No I18N
			// This flag is read with optBoolean on the new side as well, so its absence means
			// false rather than an error.
			Boolean newNoExtraFolders = newData.optBoolean("DONT_CREATE_EXTRA_FOLDER",false); //No I18N
			boolean isConfigChange = false;
			if(!oldFormat.equalsIgnoreCase(newFormat) || !oldFileServerPath.equalsIgnoreCase(newFileServerPath) || 
					!oldOverWriteFiles.equals(newOverWriteFiles) || !oldNoExtraFolders.equals(newNoExtraFolders)){
				isConfigChange = true;
			}
			if(isConfigChange){
				HashMap oldSettings = new HashMap();
				HashMap multiInputList = new HashMap();
				if(action.equals(AdminAuditConstants.ACTION_MODIFIED)){
					oldSettings.put("isMultiple", true); //No I18N
					oldSettings.put("old_new", false); //No I18N
					JSONObject oldFormatConfig = new JSONObject();
					oldFormatConfig.put("selectedFormat", oldFormat);
					oldFormatConfig.put("FILE_SERVER_PATH", oldFileServerPath);
					oldFormatConfig.put("OVERWRITE_FILES", oldOverWriteFiles);
					oldFormatConfig.put("DONT_CREATE_EXTRA_FOLDER", oldNoExtraFolders);
					multiInputList.put("reportFormatConfig", oldFormatConfig.toString()); //No I18N
					oldSettings.put("multiInput", multiInputList); //No I18N
					settingsList.add(oldSettings);
				}
				HashMap newSettings = new HashMap();
				newSettings.put("isMultiple", true); //No I18N
				newSettings.put("old_new", true); //No I18N
				JSONObject newFormatConfig = new JSONObject();
				newFormatConfig.put("selectedFormat", newFormat);
				newFormatConfig.put("FILE_SERVER_PATH", newFileServerPath);
				newFormatConfig.put("OVERWRITE_FILES", newOverWriteFiles);
				newFormatConfig.put("DONT_CREATE_EXTRA_FOLDER", newNoExtraFolders);
				// A new map, for the same reason as in fillMailSettings: the old entry still
				// references the first map.
				multiInputList = new HashMap();
				multiInputList.put("reportFormatConfig", newFormatConfig.toString()); //No I18N
				newSettings.put("multiInput", multiInputList); //No I18N
				settingsList.add(newSettings);
				// Stored under SCHEDULE_REPORT_FORMAT. getMultiValue renders the
				// reportFormatConfig JSON as the format, storage path, overwrite and extra-folder
				// lines.
				auditSettingsDetails.put(AdminAuditConstants.SCHEDULE_REPORT_FORMAT, settingsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Diffs the per-report configurations by report id. Each side's report array is turned into
	 * ReportFilterConfig objects (one init() call each) and mapped by getReportId. The union of
	 * ids is then walked, and every id whose two configs are not equal adds an old entry if the
	 * report was there before. It also adds a new entry holding either the new config or a "report
	 * removed" resource key.
	 */
	private static void fillReportConfigurationDetails(JSONObject oldData, JSONObject newData, Integer action,AdventNetResourceBundle rb, HashMap auditSettingsDetails) {
		try {
			JSONArray newReportDetails = newData.getJSONArray("selectedReports");
			// Collectors.toMap throws IllegalStateException when two reports share an id. The
			// catch then drops the whole report-configuration comparison.
			HashMap<Integer,ReportFilterConfig> newRfConfigList = (HashMap) StreamSupport.stream(newReportDetails.spliterator(),true)
					.map(e->{
						ReportFilterConfig rf = new ReportFilterConfig(e.toString());
						rf.init();
						return rf;
					})
					.collect(Collectors.toMap(rfConfig->rfConfig.getReportId(),
							rfConfig->rfConfig));				
			// With no reportList on the old side (create or copy), the old map is empty, so every
			// new report shows up as added with no old entry.
			JSONArray existingReportDetails = oldData.has("reportList") ? oldData.getJSONArray("reportList") : new JSONArray(); //NO I18N
			HashMap<Integer,ReportFilterConfig> oldRfConfigList = (HashMap) StreamSupport.stream(existingReportDetails.spliterator(),true)
					.map(e->{
						ReportFilterConfig rf = new ReportFilterConfig(e.toString());
						rf.init();
						return rf;
					})
					.collect(Collectors.toMap(reportFilterConfig->reportFilterConfig.getReportId(),
							reportFilterConfig->reportFilterConfig));
			HashSet<Integer> totalReports = new HashSet<Integer>(newRfConfigList.keySet());
			totalReports.addAll(oldRfConfigList.keySet());
			ArrayList settingsList = new ArrayList();
			totalReports.forEach(reportId->{
				// An id present on only one side gets a default-constructed ReportFilterConfig for
				// the other side. The checks below read report id 0 as meaning the report was not
				// on that side.
				ReportFilterConfig oldReportFilterConfig = oldRfConfigList.getOrDefault(reportId, new ReportFilterConfig());
				ReportFilterConfig newReportFilterConfig = newRfConfigList.getOrDefault(reportId, new ReportFilterConfig());
				// The decision rests on ReportFilterConfig.equals, and reports it finds equal add
				// nothing. For example, with old reports {801, 957} and new {957, 1001}: 801 gets
				// an old entry plus a "removed" new entry, 1001 gets only a new entry, and 957
				// gets entries only if its configs differ.
				if(!oldReportFilterConfig.equals(newReportFilterConfig)){
					if(!(oldReportFilterConfig.getReportId().equals(0))){
						HashMap oldSettings = new HashMap();
						oldSettings.put("isMultiple", true); //No I18N
						oldSettings.put("old_new", false); //No I18N
						oldSettings.put("variable", ReportHandler.getReportName(reportId));
						HashMap multiInputList = new HashMap();
						multiInputList.put("rfConfig",getReportConfigDtails(oldReportFilterConfig, rb));
						oldSettings.put("multiInput", multiInputList); //No I18N
						settingsList.add(oldSettings);
					}
					HashMap multiInputList = new HashMap();
					HashMap newSettings = new HashMap();
					newSettings.put("isMultiple", true); //No I18N
					newSettings.put("old_new", true); //No I18N
					newSettings.put("variable", ReportHandler.getReportName(reportId));
					if(!newReportFilterConfig.getReportId().equals(0)){
						multiInputList.put("rfConfig",getReportConfigDtails(newReportFilterConfig, rb));
					}
					else{
						// This is a resource key, not JSON. getMultiValue sees that it does not
						// start with "{" and prints the localized text.
						multiInputList.put("rfConfig","admp.adminaudit.schedule_audit.report_removed_text"); //No I18N
					}
					newSettings.put("multiInput", multiInputList); //No I18N
					settingsList.add(newSettings);
				}
			});
			// The report-configuration key is written only when at least one report actually
			// changed.
			if(!settingsList.isEmpty()){
				auditSettingsDetails.put(AdminAuditConstants.SCHEDULE_REPORT_CONFIGURATION, settingsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the JSON summary of one report config that getMultiValue later renders under
	 * "rfConfig". Optional sections are added only when their source lists are non-empty. On an
	 * exception the stack trace is printed and whatever had been filled so far is returned.
	 */
	private static JSONObject getReportConfigDtails(ReportFilterConfig rfConfig, AdventNetResourceBundle rb) {
		JSONObject configJson = new JSONObject();
		try {
			configJson.put("reportName",ReportHandler.getReportName(rfConfig.getReportId()));
			JSONArray reportInputs = getReportInputDetails(rfConfig, rb);
			if(!reportInputs.isEmpty()){
				configJson.put("reportInputs",reportInputs.toString());
			}
			if(!rfConfig.getSelectedColumnsList().isEmpty()){
				ArrayList selectedColumns = new ArrayList();
				// AtomicReference serves as a mutable holder because the forEach lambda can
				// capture only effectively final locals.
				AtomicReference<String>sortingColumn = new AtomicReference<String>();
				AtomicReference<String>sortBy = new AtomicReference<String>();
				JSONArray columnsArray = new JSONArray();
				rfConfig.getSelectedColumnsList().stream()
						.forEach(columnProp->{
							selectedColumns.add(columnProp.get("COLUMN_ID").toString());
							// If several columns carry a sort order, the last one in list order
							// wins. A SORT_BY that is neither asc nor dsc leaves the current
							// choice alone.
							if(columnProp.get("SORT_BY").toString().equalsIgnoreCase("asc")){
								sortingColumn.set((String) columnProp.get("COLUMN_NAME"));
								sortBy.set("asc");
							}
							else if(columnProp.get("SORT_BY").toString().equalsIgnoreCase("dsc")){
								sortingColumn.set((String)columnProp.get("COLUMN_NAME"));
								sortBy.set("dsc");
							}
							columnsArray.put((String)columnProp.get("COLUMN_NAME")); //No I18N
						});
				configJson.put("selectedColumns",columnsArray.toString());
				// When no column has a sort order, both holders stay null. JSONObject.put with a
				// null value leaves the key out, so getMultiValue's has("sortColumn") check skips
				// the sort line.
				configJson.put("sortColumn", sortingColumn.get());
				configJson.put("sortBy", sortBy.get());
			}
			if(!rfConfig.getcolumnFilterList().isEmpty()){
				configJson.put("columnFilter", rfConfig.getColumnFilterJSONArray().toString());
			}
			configJson.put("reportFileName",rfConfig.getReportFileName());
			configJson.put("showLogo", String.valueOf(rfConfig.getReportShowLogo()));
			if(!rfConfig.getViewType().isEmpty()){
				configJson.put("viewType", rfConfig.getViewType().toString());
			}
			// For these four report ids the export row limit is recorded instead of the
			// serial-number flag. getMultiValue shows whichever of the two keys is present.
			if(Arrays.asList(new Integer[]{957,951,803,801}).contains(rfConfig.getReportId())){
				configJson.put("reportExportRowLimit", String.valueOf(rfConfig.getReportExportRowLimit()));
			}
			else{
				configJson.put("showSerialNo", String.valueOf(rfConfig.getReportShowSerialNumber()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configJson;
	}

	/**
	 * Records the selected-domain list as one comma-separated value under SCHEDULE_DOMAINS. It
	 * then builds, for old and new, maps from domain DN to its OU DN list and exclude-child-OU
	 * flag, and walks the union of DNs. For each changed domain it stores old and new OU paths
	 * plus the flag under SCHEDULE_SELECTED_OUS.
	 */
	private static void fillDomainAndOUValues(JSONObject newDomainOUProps, JSONObject oldData, Integer action, AdventNetResourceBundle rb,HashMap auditSettingsDetails) {
		try {
			// Without old domain data (create or copy) the old array is empty, so every new domain
			// is reported with a new side only.
			JSONArray oldDomains = oldData != null ? oldData.getJSONArray("selectedDomains") : new JSONArray(); //No I18N
			JSONArray newDomains = newDomainOUProps.getJSONArray("selectedDomains");
			HashMap<String,List> oldDomainOUMap = new HashMap<String,List>();
			HashMap<String,List> newDomainOUMap = new HashMap<String,List>();
			HashMap<String,Boolean> oldExcludeOUMap = new HashMap<String,Boolean>();
			HashMap<String,Boolean> newExcludeOUMap = new HashMap<String,Boolean>();
			HashSet<String> totalDomainList = new HashSet<String>();
			fillSettingsData(StrUtil.getCommaSeperatedString(oldDomains,null), StrUtil.getCommaSeperatedString(newDomains,null), AdminAuditConstants.SCHEDULE_DOMAINS, auditSettingsDetails);
			StreamSupport.stream(oldDomains.spliterator(),false)
						.map(e1->DomainHandler.getDomainDNName((String)e1))
						.forEach(oldDomainDN->{
							// Both domainVsOUList and domainVsExcludeChildOU are keyed by the DN
							// from DomainHandler.getDomainDNName, and each listed domain needs an
							// entry in both. Otherwise getJSONArray or getBoolean throws, and all
							// per-OU entries are lost while the SCHEDULE_DOMAINS entry already
							// stored remains.
							JSONArray domainVsOUList = oldData.getJSONObject("domainVsOUList").getJSONArray(oldDomainDN); //No I18N
							List<String> ouDNList = StreamSupport.stream(domainVsOUList.spliterator(),false)
											.map(e1->(JSONObject)e1)
											.map(e1->e1.getString("ouDN"))
											.collect(Collectors.toList());
							oldDomainOUMap.put(oldDomainDN, ouDNList);
							oldExcludeOUMap.put(oldDomainDN, oldData.getJSONObject("domainVsExcludeChildOU").getBoolean(oldDomainDN)); //No I18N
							totalDomainList.add(oldDomainDN);
			});
			StreamSupport.stream(newDomains.spliterator(),false)
						.map(e1->DomainHandler.getDomainDNName((String)e1))
						.forEach(newDomainDN->{
							JSONArray domainVsOUList = newDomainOUProps.getJSONObject("domainVsOUList").getJSONArray(newDomainDN); //No I18N
							List<String> ouDNList = StreamSupport.stream(domainVsOUList.spliterator(),false)
											.map(e1->(JSONObject)e1)
											.map(e1->e1.getString("ouDN"))
											.collect(Collectors.toList());
							newDomainOUMap.put(newDomainDN, ouDNList);
							newExcludeOUMap.put(newDomainDN, newDomainOUProps.getJSONObject("domainVsExcludeChildOU").getBoolean(newDomainDN)); //No I18N
							totalDomainList.add(newDomainDN);
			});
			ArrayList settingsList = new ArrayList();
			totalDomainList.forEach(domainDn->{
				List<String> oldDomainOUList = oldDomainOUMap.get(domainDn);
				List<String> newDomainOUList = newDomainOUMap.get(domainDn);
				Boolean oldExcludeOU = oldExcludeOUMap.get(domainDn);
				Boolean newExcludeOU = newExcludeOUMap.get(domainDn);
				boolean isChanged = false;
				// When CommonUtil.isDiffJSONArray reports that the domain arrays differ, every
				// domain in the union is marked changed. A domain whose OUs and flag are the same
				// on both sides is filtered out later by the similar() check.
				if(CommonUtil.isDiffJSONArray(oldDomains, newDomains)){
					isChanged = true;
				}
				else if((oldDomainOUList != null && newDomainOUList != null && CommonUtil.isDiffList(new ArrayList<String>(oldDomainOUList),new ArrayList<String>(newDomainOUList)))
						|| (oldExcludeOU != null && newExcludeOU != null && !oldExcludeOU.equals(newExcludeOU))){
					isChanged = true;
				}
				else if(oldDomainOUList == null || newDomainOUList == null || oldExcludeOU == null || newExcludeOU == null){
					isChanged = true;
				}
				if(isChanged){
					JSONObject oldOUSettings = new JSONObject();
					JSONObject newOUSettings = new JSONObject();
					HashMap multiInputs = new HashMap();
					HashMap oldSettings = new HashMap();
					// Turns an OU DN into its display path through OUUtil. The naming context is
					// the part from the first "DC=" onward, so "OU=Sales,DC=corp,DC=local" gives
					// "DC=corp,DC=local".
					Function<String,String> ouFunc = dn->{
						String defaultNamingContext = dn.substring(dn.indexOf("DC="));
						return OUUtil.getOULocationProp(DomainUtil.getDomainName(domainDn),dn,defaultNamingContext).getProperty("OU_PATH");
					};
					if(oldDomainOUList != null){
							List ouList = new ArrayList();
							// An empty OU list is stored as the resource key for all OUs instead
							// of a list of paths.
							if(oldDomainOUList.isEmpty()){
								ouList.add("admp.deleg.hdt_deleg.cre_role.action_name.all_ous"); //No I18N
							}
							else{
								ouList = oldDomainOUList.stream()
										.map(ouFunc::apply)
										.collect(Collectors.toList());
							}
						oldOUSettings.put("ou_list",FcJSONUtility.listToJSONArray(ouList).toString());
						// The flag is stored as the string "true" or "false", and getMultiValue
						// reads it back with getBoolean, which accepts those strings.
						oldOUSettings.put("exclude_childou",oldExcludeOU.toString());
						multiInputs.put("ouProp",oldOUSettings.toString()); //No I18N
						oldSettings.put("multiInput", multiInputs); //No I18N
						oldSettings.put("isMultiple", true); //No I18N
						oldSettings.put("variable", DomainUtil.getDomainName(domainDn));
						oldSettings.put("old_new", false); //No I18N
					}
					// A fresh map is used so that the new ouProp does not overwrite the one
					// referenced by oldSettings.
					multiInputs = new HashMap();
					HashMap newSettings = new HashMap();
					if(newDomainOUList != null){
							List ouList = new ArrayList();
							if(newDomainOUList.isEmpty()){
								ouList.add("admp.deleg.hdt_deleg.cre_role.action_name.all_ous"); //No I18N
							}
							else{
								ouList = newDomainOUList.stream()
										.map(ouFunc::apply)
										.collect(Collectors.toList());
							}
						newOUSettings.put("ou_list",FcJSONUtility.listToJSONArray(ouList).toString());
						newOUSettings.put("exclude_childou",newExcludeOU.toString());
						multiInputs.put("ouProp",newOUSettings.toString()); //No I18N
						newSettings.put("multiInput", multiInputs); //No I18N
						newSettings.put("variable", DomainUtil.getDomainName(domainDn));
						newSettings.put("isMultiple", true); //No I18N
						newSettings.put("old_new", true); //No I18N
					}
					// The comparison runs on the built JSON, so the rendered paths and flag must
					// match in value and order for a domain to count as unchanged. A side with no
					// data (an added or removed domain) contributes no entry to the list.
					if(!oldOUSettings.similar(newOUSettings)){
						if(!oldOUSettings.isEmpty()){
							settingsList.add(oldSettings);
						}
						if(!newSettings.isEmpty()){
							settingsList.add(newSettings);
						}
						// The same list is put again for each changed domain. The key exists only
						// if at least one domain added entries.
						auditSettingsDetails.put(AdminAuditConstants.SCHEDULE_SELECTED_OUS, settingsList);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the old value under the old-side key, using null when it is absent, and hands both
	 * values to fillSettingsData. Exceptions are printed and not rethrown.
	 */
	private static void compareAndFillValues(Object newValue,JSONObject oldData,String settingsKey,Long settingsId,Integer action,AdventNetResourceBundle rb,HashMap auditSettingsDetails){
		Object oldValue = null;
		try {
			if(oldData.has(settingsKey)){
				oldValue = oldData.get(settingsKey);
			}
			fillSettingsData(oldValue, newValue, settingsId, auditSettingsDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records a simple old/new pair under settingsId when the values differ by equals. The old
	 * side is left out when it is null, empty or "-", and the new side when it equals "". For
	 * example, old absent and new "Sales" stores only the new entry, old "HR" and new "" stores
	 * only the old entry, and equal values store nothing.
	 */
	private static void fillSettingsData(Object oldVal,Object newVal,Long settingsId,HashMap auditSettingsDetails){
		if((newVal != null || oldVal != null) && !(newVal.equals(oldVal))){
			HashMap oldSettings;
			ArrayList settingsList = new ArrayList();
			if(oldVal != null && !oldVal.toString().isEmpty() && !(oldVal.equals("-"))){
				oldSettings = new HashMap();
				oldSettings.put("value",oldVal.toString()); //No I18N
				oldSettings.put("old_new",false); //No I18N
				settingsList.add(oldSettings);
			}
			if(!newVal.equals("")){
				HashMap newSettings = new HashMap();
				newSettings.put("value",newVal.toString());
				newSettings.put("old_new",true); //No I18N
				settingsList.add(newSettings);
			}
			if(!settingsList.isEmpty()){
				auditSettingsDetails.put(settingsId, settingsList);
			}
		}
	}

	/**
	 * Renders one entry's multiInput map as HTML, or as pipe-separated text when isNoHtml is set,
	 * with the key choosing the layout. Each branch overwrites multiVal, so with several keys the
	 * last one processed wins. A key matching no branch leaves the result null.
	 */
	@Override
	protected String getMultiValue(HashMap multiValueMap, AdventNetResourceBundle rb,boolean isNoHtml) {
		// Returns null when no branch sets a value, for example techniciansList with both arrays
		// empty.
		AtomicReference<String>multiVal = new AtomicReference<String>();   
		try {
			multiValueMap.forEach((k,v)->{
				String clientVal = (String) k;
				String serverVal = (String) v;
				StringBuilder builder = new StringBuilder();
				if(clientVal.equalsIgnoreCase("ouProp")){ //No I18N
					JSONObject ouProp = new JSONObject(serverVal);
					Boolean isExludeChildOu = ouProp.getBoolean("exclude_childou"); //No I18N
					JSONArray ouList = new JSONArray(ouProp.getString("ou_list")); //No I18N
					builder.append(CommonUtil.htmlEscape(StrUtil.getCommaSeperatedString(ouList, rb)));
					// This "<br>" is added in both modes, including when isNoHtml is set.
					builder.append("<br>"); //No I18N
					if(isNoHtml){
						builder.append("|"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.exclude_child_ou")+" "+isExludeChildOu);
					}
					else{
						builder.append("<br><span class=\"grey-txt\">"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.exclude_child_ou")+" </span>"+isExludeChildOu); //No I18N
					}
					multiVal.set(builder.toString());
				}
				else if(clientVal.equalsIgnoreCase("rfconfig")){ //No I18N
					// An rfConfig value is either the JSON from getReportConfigDtails or a plain
					// resource key such as the report-removed text, and a leading "{" tells them
					// apart.
					if(serverVal.startsWith("{")){ //No I18N   
						JSONObject valJson = new JSONObject(serverVal);
						if(isNoHtml){
							builder.append(rb.getString("admp.reports.dashboard.report_name")+" : "); //No I18N
						}
						else{
							builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.dashboard.report_name")+" : </span>"); //No I18N
						}
						// The stored report name is itself passed to rb.getString and localized as
						// a resource key.
						builder.append(rb.getString(valJson.getString("reportName")));
						if(valJson.has("reportInputs")){
							if(isNoHtml){
								builder.append("| "+rb.getString("admp.automation.text.report_inputs")+" : "); //No I18N
							}
							else{
								if(builder.length()>0){
									builder.append("<br><br>"); //No I18N
								}
								builder.append("<span class=\"grey-txt\">"+rb.getString("admp.automation.text.report_inputs")+" : </span>"); //No I18N
								builder.append("<br>"); //No I18N
							}
							JSONArray inputsArray = new JSONArray(valJson.getString("reportInputs")); //No I18N
							for (int i = 0; i < inputsArray.length(); i++) {
								JSONObject input = inputsArray.getJSONObject(i);
								if(i!=0){
									builder.append("<br><br>");
								}
								if(input.has("label")){
									if(isNoHtml){
										builder.append(rb.getString(input.getString("label"))+" - "); //No I18N
									}
									else{
										builder.append("<span class=\"grey-txt\">"+rb.getString(input.getString("label"))+" - </span>"); //No I18N
									}
								}
								if(input.has("value")){
									// If processInputValues returns null or empty text, the value
									// is tried as a JSON array of strings, which are escaped and
									// joined with ", ". If it does not parse as an array, it is
									// localized as a resource key.
									String inputVal = processInputValues(input.getString("label"), input.get("value"), rb); //No I18N
									if(inputVal != null && !inputVal.isEmpty()){
										builder.append(inputVal);
									}
									else{
										try {
											JSONArray valuesArr = new JSONArray(input.getString("value")); //No I18N
											for (int j = 0; j < valuesArr.length(); j++) {
												if(j != 0){
													builder.append(", "); //No I18N
												}
												builder.append(CommonUtil.htmlEscape(valuesArr.getString(j)));
											}
										} catch (JSONException je) {
											builder.append(rb.getString(input.getString("value")));
										}
									}
								}
							}
						}
						if(valJson.has("selectedColumns")){
							if(builder.length()>0){
								builder.append("<br><br>"); //No I18N
							}
							JSONArray columnsArray = new JSONArray(valJson.getString("selectedColumns")); //No I18N
							builder.append("<span class=\"grey-txt\">"+rb.getString("admin.configure_search.selected_columns")+" : </span>"); //No I18N
							builder.append(StrUtil.getCommaSeperatedString(columnsArray, rb));
							if(valJson.has("sortColumn")){
								// The sort column name is localized as a resource key. A sortBy of
								// "asc" shows ascending text and any other value, in practice
								// "dsc", shows descending text.
								builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.adminaudit.schedule_audit.sort_column")+" : </span>"+rb.getString(valJson.getString("sortColumn"))+" "+rb.getString("admp.adminaudit.schedule_audit.by")+" "); //No I18N
								builder.append(valJson.getString("sortBy").equalsIgnoreCase("asc") ? rb.getString("admp.adminaudit.schedule_audit.ascending") : rb.getString("admp.adminaudit.schedule_audit.descending")); //No I18N
							}
						}
						if(valJson.has("viewType")){
							if(builder.length()>0){
								builder.append("<br><br>"); //No I18N
							}
							builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.group_reports.drop_down.view_type")+" : </span>"); //No I18N
							builder.append(CommonUtil.htmlEscape(valJson.getString("viewType")));
						}
						if(valJson.has("columnFilter")){
							if(isNoHtml){
								builder.append(rb.getString("admp.mgmt.fc_layout.common_text.criteria_pattern")+" "); //No I18N
							}
							else{
								if(builder.length()>0){
									builder.append("<br><br>"); //No I18N
								}
								builder.append("<span class=\"grey-txt\">"+rb.getString("admp.mgmt.fc_layout.common_text.criteria_pattern")+"</span>"); //No I18N
							}
							JSONArray columnFilterArray = new JSONArray(valJson.getString("columnFilter")); //No I18N
							builder.append(CommonUtil.htmlEscape(ReportFilterConfig.getCriteriaString(columnFilterArray, rb)));
						}
						// reportFileName and showLogo are always written by getReportConfigDtails,
						// so these lines run without a has() check. Missing keys would throw and
						// leave the result unset.
						builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.reports.schedule_report.title.report_file_name")+" : </span>"); //No I18N
						builder.append(CommonUtil.htmlEscape(valJson.getString("reportFileName")));
						builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.reports.export_settings.logo")+" : </span>"); //No I18N
						builder.append(valJson.getString("showLogo"));
						if(valJson.has("showSerialNo")){
							builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.reports.export_settings.serial_number")+" : </span>"); //No I18N
							builder.append(valJson.getString("showSerialNo"));
						}
						if(valJson.has("reportExportRowLimit")){
							builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.reports.export_settings.sep_file_based_on_row_limit")+" : </span>"); //No I18N
							// A row limit of "0" is shown as false and any other value as the
							// number itself, so "5000" shows as 5000.
							builder.append(valJson.getString("reportExportRowLimit").equals("0") ? "false" : valJson.getString("reportExportRowLimit"));
						}
					}
					else{
						builder.append(rb.getString(serverVal));
					}
					multiVal.set(builder.toString());
				}
				else if(clientVal.equalsIgnoreCase("timeSummary")){ //No I18N
					// The timeSummary JSON string from fillTimeSummary is formatted by
					// AutomationUtil.
					multiVal.set(AutomationUtil.getTimeSummaryString(serverVal, rb));
				}
				else if(clientVal.equalsIgnoreCase("reportFormatConfig")){ //No I18N
					JSONObject reportFormatConfig = new JSONObject(serverVal);
					if(isNoHtml){
						builder.append(rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.format")+" : "+reportFormatConfig.getString("selectedFormat")+" | "); //No I18N
						builder.append(rb.getString("admp.reports.schedule_reports.scheduler_creation.storage_path")+" : "+reportFormatConfig.getString("FILE_SERVER_PATH")+" | "); //No I18N
						builder.append(rb.getString("admp.adminaudit.schedule_audit.overwrite_existing_reports")+" : "+reportFormatConfig.getBoolean("OVERWRITE_FILES")+" | "); //No I18N
						builder.append(rb.getString("admp.reports.schedule_reports.scheduler_creation.dont_create_extra_folders")+" : "+reportFormatConfig.getBoolean("DONT_CREATE_EXTRA_FOLDER")); //No I18N
					}
					else{
						builder.append("<span class=\"grey-txt\">"+rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.format")+" : </span>"+CommonUtil.htmlEscape(reportFormatConfig.getString("selectedFormat"))); //No I18N
						builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.reports.schedule_reports.scheduler_creation.storage_path")+" : </span>"+CommonUtil.htmlEscape(reportFormatConfig.getString("FILE_SERVER_PATH"))); //No I18N
						builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.adminaudit.schedule_audit.overwrite_existing_reports")+" : </span>"+reportFormatConfig.getBoolean("OVERWRITE_FILES")); //No I18N
						builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.reports.schedule_reports.scheduler_creation.dont_create_extra_folders")+" : </span>"+reportFormatConfig.getBoolean("DONT_CREATE_EXTRA_FOLDER")); //No I18N
					}
					multiVal.set(builder.toString());
				}
				else if(clientVal.equalsIgnoreCase("mailSettings")){ //No I18N
					JSONObject mailSettings = new JSONObject(serverVal);
					String attachmentType = mailSettings.getString("attachmentType"); //No I18N
					String attchmentText = null;
					// Attachment types are matched ignoring case against ZIP, FILES, LINK and
					// inlinehtml. Any other value leaves attchmentText null, and string
					// concatenation then shows it as "null".
					if(attachmentType.equalsIgnoreCase("ZIP")){
						attchmentText = rb.getString("admp.reports.schedule_reports.scheduler_creation.send_as_ZIP_format");
					}
					else if(attachmentType.equalsIgnoreCase("FILES")){
						attchmentText = rb.getString("admp.reports.schedule_reports.scheduler_creation.send_as_files");
					}
					else if(attachmentType.equalsIgnoreCase("LINK")){ //No I18N
						attchmentText = rb.getString("admp.reports.schedule_reports.scheduler_creation.send_link_in_mail");
					}
					else if(attachmentType.equalsIgnoreCase("inlinehtml")){ //No I18N
						attchmentText = rb.getString("admp.reports.schedule_reports.scheduler_creation.send_inline_mail");
					}
					if(isNoHtml){
						builder.append(rb.getString("admp.reports.schedule_reports.scheduler_creation.subject")+" : "+mailSettings.getString("mailSubject")+"| "); //No I18N
						builder.append(rb.getString("admp.reports.schedule_reports.scheduler_creation.message")+" : "+mailSettings.getString("mailContent")+"| "); //No I18N
						builder.append(rb.getString("admp.reports.schedule_reports.scheduler_creation.input_text.notify_only_if_data_available")+" : "+mailSettings.getBoolean("disableMailNotification")+" | "); //No I18N
						builder.append(rb.getString("admp.admin.notificationTemplate.attachment_type")+" : "+attchmentText); //No I18N
					}
					else{
						builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.schedule_reports.scheduler_creation.subject")+" : </span>"+CommonUtil.htmlEscape(mailSettings.getString("mailSubject"))); //No I18N
						builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.reports.schedule_reports.scheduler_creation.message")+" : </span>"+CommonUtil.htmlEscape(mailSettings.getString("mailContent"))); //No I18N
						builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.reports.schedule_reports.scheduler_creation.input_text.notify_only_if_data_available")+" : </span>"+mailSettings.getBoolean("disableMailNotification")); //No I18N
						builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.admin.notificationTemplate.attachment_type")+" : </span>"+attchmentText); //No I18N
					}
					multiVal.set(builder.toString());
				}
				else if(clientVal.equalsIgnoreCase("techniciansList")){ //No I18N
					// A JSON value holds read-only and read-write technician arrays. Only the
					// non-empty arrays are shown, read-write on its own line after read-only. A
					// non-JSON value is localized as a resource key.
					if(serverVal.startsWith("{")){
						JSONObject valJSon = new JSONObject(serverVal);
						JSONArray readOnlyHDTs = valJSon.getJSONArray("readOnlyHDTs"); //No I18N
						JSONArray writeHDTs = valJSon.getJSONArray("writeHDTs"); //No I18N
						if(!readOnlyHDTs.isEmpty() || !writeHDTs.isEmpty()){
							if(!readOnlyHDTs.isEmpty()){
								builder.append(rb.getString("admp.auto.automation.share.share_scheduler.read_access")+CommonUtil.htmlEscape(StrUtil.getCommaSeperatedString(readOnlyHDTs,rb))); //No I18N
							}
							if(!writeHDTs.isEmpty()){
								if(builder.length() != 0 ){
									builder.append("<br>"); //No I18N
								}
								builder.append(rb.getString("admp.auto.automation.share.share_scheduler.read_write_access")+CommonUtil.htmlEscape(StrUtil.getCommaSeperatedString(writeHDTs,rb))); //No I18N
							}
							multiVal.set(builder.toString());
						}
					}
					else{
						multiVal.set(rb.getString(serverVal));
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return multiVal.get();
	}

	/**
	 * Turns both durations into summary JSON with AutomationUtil.getTimeSummary and compares their
	 * string forms. On a difference it stores the old summary (on modify only) and the new one
	 * under EXECUTION_TIME with the key timeSummary.
	 */
	private static void fillTimeSummary(JSONObject oldDurationJson,JSONObject newDurationJson,Integer action,AdventNetResourceBundle rb,HashMap auditSettingDetails){
		try {
			JSONObject oldTimeSummary = oldDurationJson != null ? AutomationUtil.getTimeSummary(oldDurationJson,new JSONObject(),rb): new JSONObject();
			JSONObject newTimeSummary = AutomationUtil.getTimeSummary(newDurationJson,new JSONObject(),rb);
			ArrayList settingsList = new ArrayList();
			// On a create or copy the old summary is "{}", which differs from any non-empty new
			// summary, so the execution time is always recorded there.
			if(!oldTimeSummary.toString().equals(newTimeSummary.toString())){
				if(action.equals(AdminAuditConstants.ACTION_MODIFIED)){
					HashMap oldSettings = new HashMap();
					oldSettings.put("isMultiple", true); //No I18N
					oldSettings.put("old_new", false); //No I18N
					HashMap multiInputList = new HashMap();
					multiInputList.put("timeSummary", oldTimeSummary.toString());
					oldSettings.put("multiInput", multiInputList); //No I18N
					settingsList.add(oldSettings);
				}
				HashMap newSettings = new HashMap();
				newSettings.put("isMultiple", true); //No I18N
				newSettings.put("old_new", true); //No I18N
				HashMap multiInputList = new HashMap();
				multiInputList.put("timeSummary", newTimeSummary.toString());
				newSettings.put("multiInput", multiInputList); //No I18N
				settingsList.add(newSettings);
				auditSettingDetails.put(AdminAuditConstants.EXECUTION_TIME, settingsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
