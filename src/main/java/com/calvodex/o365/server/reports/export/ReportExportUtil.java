/*
 * Exports a report either straight to the HTTP response or as a file sent by mail, then writes a
 * success entry to the audit log. exportReport first builds the export settings through
 * getReportExportConfig, which looks up the latest generation of the report and its stored report
 * row. It then fills in header properties, export type, print and logo options.
 * customizeDescription replaces the quoted 'n' placeholder in the description with a count filter
 * value or a day count. The audit entry is only written after the export call returns without
 * throwing.
 */
package com.calvodex.o365.server.reports.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to export the report
 * 
 *
 */
public class ReportExportUtil extends ReportsExportHandler {

	/**
	 * Used to export the report
	 * 
	 * @param requestedObject
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public static void exportReport(JSONObject requestedObject ,HttpServletRequest request , HttpServletResponse response ) throws Exception{
		// getLong throws if USER_ID is missing; the resource bundle is resolved from this user.
		Long userId = requestedObject.getLong("USER_ID");
		exportReport(requestedObject,request, response, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
	}

	/**
	 * Used to export the report 
	 * 
	 * @param reportDetails
	 * @param request
	 * @param response
	 * @param rb
	 * @param userId
	 * @throws Exception
	 */
	public static void exportReport(JSONObject reportDetails ,HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb, Long userId) throws Exception{
		// Settings are built before the audit fields are read, and reportDetails is handed to
		// DBUtil.rowToJson inside getReportExportConfig.
		ReportExporter.ExportConfig exportConfig = getReportExportConfig(reportDetails, request, response, rb, userId);

		JSONObject activity = new JSONObject();
		activity.put("TARGET", reportDetails.get("DISPLAY_NAME"));
		activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);

		JSONArray extendedProperties = new JSONArray();
		// The audit falls back to csv when FILE_FORMAT is absent, even though
		// getReportExportConfig passes a null format on unchanged.
		extendedProperties.put(new JSONObject().put("KEY", "o365.schedule.data_column.file_format").put("VALUE", reportDetails.optString("FILE_FORMAT", "csv")));
		activity.put("EXTENDED_PROPERTIES", extendedProperties);

		// Whether the MAIL_SETTINGS request parameter is present decides between the mail path and
		// streaming the file to the response.
		if (request.getParameter("MAIL_SETTINGS") != null) {
			if (exportConfig.exportJob != null) {
				exportConfig.exportJob.setIsMailExport(true);
			}

			JSONObject mailSettings = new JSONObject(request.getParameter("MAIL_SETTINGS"));
			// The same display name is put under several macro keys, so a template filled with any
			// one of these keys gets the report name.
			HashMap<String, Object> macroValueMap = new HashMap<>();
			String displayName = rb.getString(reportDetails.optString("DISPLAY_NAME", null));
			macroValueMap.put("report_name", displayName);
			macroValueMap.put("report_profile_name", displayName);
			macroValueMap.put("monitor_profile_name", displayName);
			macroValueMap.put("task_name", displayName);
			macroValueMap.put("search_profile_name", displayName);
			List<Long> templateIds = NotificationTemplateHandler.getTemplateIds(mailSettings.getJSONArray("MAIL_TEMPLATES"));
			List<NotificationTemplate> notificationTemplateList = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds, userId);
			exportConfig.setMailSettings(notificationTemplateList, macroValueMap);
			new ReportsExportHandler().exportAsFile(reportDetails, exportConfig);
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
			// This replaces the EXTENDED_PROPERTIES array set above, so mail exports record the
			// mail settings instead of the file format.
			activity.put("EXTENDED_PROPERTIES", mailSettings.toString());
		}
		else {
			new ReportsExportHandler().export(reportDetails, request, response, exportConfig);
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
		}

		// Reached only if the export above did not throw, so the status is always success.
		activity.put("STATUS", "o365.delegation.hdt_audit.success");
		activity.put("O365_ACCOUNT_NAME", reportDetails.optString("O365_ACCOUNT_NAME", null));
		HDTAuditHandler.updateHDDAudit(activity, false);
	}

	public static ReportExporter.ExportConfig getReportExportConfig(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb, Long userId ) throws Exception {
		Long reportId = reportDetails.getLong("REPORT_ID");
		String fileFormat = reportDetails.optString("FILE_FORMAT", null);
		String exportedTime = TimeZoneHandler.getCurrentTime(userId);
		Long accntId = reportDetails.getLong("O365_ACCOUNT_ID"); 
		String generationTime = "";
		HashSet<Long> reportIds 				= ReportHandler.getParentAndSiblingReportSet(reportId, true);
		// If the report has no parent or sibling reports, the lookup uses an array holding just
		// this report id.
		JSONObject repGenDetails 				= ReportsActionHandler.getReportGenDetails(reportId, userId, accntId, false, null, false, false, reportIds.size()==0?new Long[]{reportId}:reportIds.toArray(new Long[reportIds.size()]), true);
		// With no generation id, genRow is expected to be null and generationTime stays an empty
		// string in the header.
		Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID")? repGenDetails.getLong("REPORT_GENERATION_ID"):null;
		Row genRow = ReportHandler.getGeneratedReportDetails(reportGenId);

		if(genRow != null) {
			generationTime = TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId);
		}

		DataObject dObj = ReportHandler.getReportDetails(reportId);	
		if (!dObj.isEmpty()) {
			Row repRow = dObj.getRow("O365Reports");
			DBUtil.rowToJson(repRow, reportDetails);
		}

		// The last argument is true only when a response is given, that is, when the file is
		// streamed back to the client.
		ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportDetails.optString("DISPLAY_NAME", null)), userId, Long.valueOf(reportDetails.getLong("O365_ACCOUNT_ID")), Boolean.valueOf(response != null));			
		// The name is the localized display name (or the localized REPORT_NAME key) plus the
		// current time in milliseconds, for example "Name_1700000000000".
		String fileName = rb.getString(reportDetails.optString("DISPLAY_NAME", "REPORT_NAME")) + "_" + System.currentTimeMillis();
		exportConfig.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
		exportConfig.setResourceBundle(rb);
		// A CUSTOM_DESC key takes precedence even if its value is empty; otherwise the localized
		// DESCRIPTION goes through customizeDescription.
		exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.has("CUSTOM_DESC") ? reportDetails.optString("CUSTOM_DESC", null) : customizeDescription(rb.getString(reportDetails.optString("DESCRIPTION", null)), reportDetails)).addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime).addHeaderProperty(rb.getString("o365.common.text.exported_time"), exportedTime).setUserId(userId);

		// && binds tighter than ||, so csvde is chosen when the format is csv and either USER
		// objects come from O365Users or the object type contains MAILBOX.
		if ((reportDetails.optString("OBJECT_TYPE", null).contains("USER") && reportDetails.optString("BASE_TABLE_NAME", null).equalsIgnoreCase("O365Users") 
				|| reportDetails.optString("OBJECT_TYPE", null).contains("MAILBOX")) && "csv".equals(fileFormat)) {
			exportConfig.setExportType("csvde");
		} else {
			exportConfig.setExportType(fileFormat);
		}

		// A print request marks the config for printing and hides its export job.
		if (request.getParameter("IS_PRINT") != null) {
			exportConfig.print = true;
			exportConfig.exportJob.setIsHidden(true);
		}

		exportConfig.setChartSVG(reportDetails.optString("SVG", null));

		String logoPath = null;
		if (reportDetails.has("LOGO_PATH")) {
			logoPath = reportDetails.optString("LOGO_PATH", null);
		}

		// An explicit LOGO_PATH wins; otherwise the user's configured logo is used, and with
		// neither no logo is set.
		if(logoPath == null) {
			logoPath = JRDesignUtil.getLogoPath(userId);				
		}

		if(logoPath != null) {
			// ALL_HEADER must be present whenever a logo path is found; false keeps the logo out
			// of all headers.
			exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.getBoolean("ALL_HEADER")); 
		}
		return exportConfig;
	}

	public static String customizeDescription(String description , JSONObject reportDetails ) throws Exception {
		if (reportDetails.has("DB_FILTER_ARRAY")) {
			JSONArray filterArray = reportDetails.getJSONArray("DB_FILTER_ARRAY");
			for(int itr = 0; itr < filterArray.length(); itr++) {
				JSONObject filter = filterArray.getJSONObject(itr);
				// The first COUNT filter that has a value replaces the placeholder and ends the
				// loop.
				if (filter.optString("COMPONENT_TYPE", null).equalsIgnoreCase("COUNT")) {
					String value =  filter.optString("FILTER_VALUE", null);
					if (value != null) {
						description = description.replaceAll("'n'", value);
						break;
					}
				} else if (filter.optString("COMPONENT_TYPE", null).equalsIgnoreCase("DB_TIME_PERIOD")) {
					JSONObject filterValue = JSONUtil.parseToJSONObject(filter.optString("FILTER_VALUE"));
					// 86,400,000 milliseconds in one day.
					Long oneDay = 24*60*60*1000L;

					Long startDate = filterValue.getLong("START_DATE");
					Long endDate = filterValue.getLong("END_DATE");

					// The time period is only used when its end date is at most one day in the
					// past, or in the future.
					if(System.currentTimeMillis() - endDate <= oneDay) {
						Long dateDiff = endDate - startDate;
						Float pastDays = dateDiff.floatValue()/oneDay.floatValue();
						// For example, a period of 604,800,000 ms gives 7.0 days and writes "7";
						// 2.5 days rounds to "3".
						description = description.replaceAll("'n'" , String.valueOf(Math.round(pastDays)));
						break;
					}			
				}
			}
		}
		return description;
	}
}
