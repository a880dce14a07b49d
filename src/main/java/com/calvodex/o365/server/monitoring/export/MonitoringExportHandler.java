/*
 * Builds monitoring report exports from profile details and records an audit entry for each
 * interactive export. exportAsFile builds a SelectQuery from the profile through
 * getSchExportQuery. exportMonitor picks its data by MONITOR_REPORT_TYPE: a query for health
 * overview and the other types, or an in-memory JSONArray for all-service health. Both register
 * this instance as the exporter's dataHandler so the exporter can call handleValue, which reads
 * the bundle in rb. Each entry point sets rb before it calls export, so that bundle is in place
 * for those callbacks.
 */
package com.calvodex.o365.server.monitoring.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.monitoring.MonitorConstants;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitoringExportHandler implements ExportInterface.DataHandler{
	/**
	 * Evaluated once at class load by joining the install location, the webapp directory and
	 * "Monitoring"; exportMonitor writes its files under this directory.
	 */
	public static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION
			+ ProductHandler.getRelativeWebappDirectory() + "Monitoring";
	
	/**
	 * Held per instance; exportAsFile and exportMonitor set it, and handleValue reads the
	 * bundle set for this instance's export.
	 */
	private ADSResourceBundle rb = null;
	/**
	 * Overwritten on each exportAsFile call, then logged and handed to the data provider.
	 */
	private SelectQuery exportQuery;

    private static Logger logger = Logger.getLogger("O365Logger");


    /**
     * Mutates reportDetails in place rather than returning a value. The profile row is found by
     * MONITOR_REPORT_PROFILE_ID, and getLong throws if that key is absent. DESCRIPTION is left
     * unchanged when no row matches or when CUSTOM_DESCRIPTION is null.
     */
    public static void getCustomExportSettings(JSONObject reportDetails) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportDetails.getLong("MONITOR_REPORT_PROFILE_ID"), QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get("O365MonitorReportProfiles", crit);
        if(!dO.isEmpty()) {
            Row row = dO.getFirstRow("O365MonitorReportProfiles");
            if(row.get("CUSTOM_DESCRIPTION")!=null) {
                reportDetails.put("DESCRIPTION", row.get("CUSTOM_DESCRIPTION"));
            }

        }
    }

    /**
     * MonitorHandler.getProfileTables runs on reportDetails before the query is built from that
     * same object. rb is set before export() so any handleValue callback during the export sees
     * this export's bundle.
     */
    public void exportAsFile(JSONObject reportDetails, ReportExporter.ExportConfig exportConfig) throws Exception
    {

        MonitorHandler.getProfileTables(reportDetails);

        exportQuery = getSchExportQuery(reportDetails,exportConfig.getResourceBundle());
        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<ReportExporter.ExportColumn>();
        rb = exportConfig.getResourceBundle();
        exportConfig.dataHandler = this;

        // EXPORT_COLUMNS must hold an ArrayList of Properties, or the unchecked cast fails. The
        // loop index becomes each column's position, and O365_COLUMN_NAME is null when absent.
        ArrayList<Properties> exportColumns = (ArrayList<Properties>) reportDetails.get("EXPORT_COLUMNS");
        for (int i = 0; i < exportColumns.size(); i++) {
            Properties exportCol = exportColumns.get(i);
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_ALIAS"), exportCol.getProperty("COLUMN_DISPLAY_NAME"), i, null, exportCol.getProperty("O365_COLUMN_NAME", null));
            exportColumnList.add(exportColumn);
        }
        exportConfig.setExportColumns(exportColumnList);

        logger.log(Level.FINE, "Monitoring Export Query :: "+ RelationalAPI.getInstance().getSelectSQL(exportQuery));
        exportConfig.dataProvider = new ReportExporter.DefaultDataProvider(exportQuery);

        exportConfig.export();

    }



    /**
     * Builds the base query, adds SELECT_COLUMNS and an optional SORT_COLUMN, and sets criteria
     * only when constructCriteria returns one. Any exception is logged at INFO and swallowed. The
     * result is null if the base query failed, or only partly built if a later step failed.
     */
    public static SelectQuery getSchExportQuery(JSONObject profileDetails, ADSResourceBundle rb) {
        SelectQuery dataQuery = null;

        try {
            dataQuery = MonitorHandler.getSchBaseQuery(profileDetails,rb);
            Criteria crit = MonitorHandler.constructCriteria(profileDetails);
            dataQuery.addSelectColumns((ArrayList<Column>) profileDetails.get("SELECT_COLUMNS"));
            if(profileDetails.has("SORT_COLUMN")){
                SortColumn sort1=(SortColumn) profileDetails.get("SORT_COLUMN");
                dataQuery.addSortColumn(sort1);
            }

            if (crit != null) {
                dataQuery.setCriteria(crit);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }

        return dataQuery;
    }


    /**
     * The audit activity is filled in as the method goes, and the finally block always writes it
     * with STATUS success or failure. Exceptions are logged here and not rethrown. reportDetails
     * is mutated: IS_EXPORT is set, DESCRIPTION may be copied in, and SELECTED_COLUMNS is replaced
     * for all-service health.
     */
    public void exportMonitor(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject activity = new JSONObject();
        try {
            rb = I18N.getInstance().getBundle();
            getCustomExportSettings(reportDetails);
        Long userId = reportDetails.getLong("USER_ID");
        reportDetails.optString("FILE_FORMAT");

        // Example: profile "Weekly" gives "Weekly_" followed by the current epoch milliseconds; a
        // missing name gives "REPORT_PROFILE_".
        String fileName = reportDetails.optString("REPORT_PROFILE_NAME", "REPORT_PROFILE")+"_"+System.currentTimeMillis();
        String logoPath = null;
        // The two fixed columns used for all-service health. Their display names are localized
        // through rb when this string is built.
        JSONArray allServiceColumn = new JSONArray("[{\"COLUMN_NAME\":\"SERVICE_NAME\",\"COLUMN_DISPLAY_NAME\":\""+rb.getString("o365.monitoring.col_name.service_name")+"\"},{\"COLUMN_NAME\":\"HEALTH_STATUS\",\"COLUMN_DISPLAY_NAME\":\""+rb.getString("o365.monitoring.col_name.health_status")+"\"}]");
        reportDetails.put("IS_EXPORT", true);
        SelectQuery selectQuery = null;
        JSONArray dataArray = new JSONArray();
        if (reportDetails.getInt("MONITOR_REPORT_TYPE") == MonitorConstants.HEALTH_OVERVIEW) {
            selectQuery = MonitorHandler.getOverviewData(reportDetails);
        } else if (reportDetails.getInt("MONITOR_REPORT_TYPE") == MonitorConstants.ALL_SERVICE_HEALTH) {
            // Rows are built from the supplied overview data instead of a query
            reportDetails.put("SELECTED_COLUMNS",allServiceColumn);
            // EXPORT_DATA must be a JSONArray of objects with numeric INCIDENT and ADVISORY
            // values, or getLong throws.
            JSONArray overviewArray=reportDetails.getJSONArray("EXPORT_DATA");
            for(int i=0;i<overviewArray.length();i++){
                JSONObject obj=new JSONObject();
                JSONObject incidents=overviewArray.getJSONObject(i);
                obj.put("SERVICE_NAME",incidents.optString("SERVICE_NAME",null));
                String healthStatus="";
                // Example: INCIDENT 2 and ADVISORY 1 give "<incident label> - 2 | <advisory label>
                // - 1". Both zero give the healthy label. Negative counts match none of the
                // branches and leave the status empty.
                if(incidents.getLong("INCIDENT")>0){
                    healthStatus=healthStatus+rb.getString("o365.monitoring.health.incident")+" - "+incidents.getLong("INCIDENT");
                }
                if(incidents.getLong("ADVISORY")>0){
                    if(incidents.getLong("INCIDENT")>0){
						healthStatus=healthStatus+" | ";
                    }
                    healthStatus=healthStatus+rb.getString("o365.monitoring.health.advisory")+" - "+incidents.getLong("ADVISORY");
                }
                if(incidents.getLong("ADVISORY")==0 && incidents.getLong("INCIDENT")==0){
                    healthStatus=healthStatus+rb.getString("o365.monitoring.health.healthy");
                }
                obj.put("HEALTH_STATUS",healthStatus);
                dataArray.put(obj);
            }
        } else {
            selectQuery = MonitorHandler.getMonitorData(reportDetails);
        }
        // Runs after the data source is chosen and before SELECTED_COLUMNS is read below.
        MonitorHandler.getMonitorProfileDetails(reportDetails);
        JSONArray columnDetails = reportDetails.getJSONArray("SELECTED_COLUMNS");
        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
        for (int i = 0; i < columnDetails.length(); i++) {
            JSONObject column = columnDetails.getJSONObject(i);
            // GENERATION_ID is left out, but i still counts it. Example: columns [A,
            // GENERATION_ID, B] give positions 0 and 2.
            if(!column.optString("COLUMN_NAME",null).equalsIgnoreCase("GENERATION_ID")) {

                // The alias falls back to COLUMN_NAME. COLUMN_DISPLAY_NAME is treated as a bundle
                // key and looked up through rb.
                ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(column.optString("COLUMN_ALIAS",column.optString("COLUMN_NAME",null)), rb.getString(column.optString("COLUMN_DISPLAY_NAME",null)), i);
                exportColumnList.add(exportColumn);
            }
        }

        activity.put("TARGET",reportDetails.optString("REPORT_PROFILE_NAME",null));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
        // The account name for the audit entry comes from the account details of O365_ACCOUNT_ID.
        activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountDetails(reportDetails.getLong("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));




        // The last argument is true only when an HTTP response was supplied.
        ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(reportDetails.optString("REPORT_PROFILE_NAME", null), userId, reportDetails.getLong("O365_ACCOUNT_ID"), response != null);
        // The header text is CUSTOM_DESCRIPTION, else DESCRIPTION (possibly copied in by
        // getCustomExportSettings), else an empty string.
        exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"),reportDetails.optString("CUSTOM_DESCRIPTION",reportDetails.optString("DESCRIPTION","")));
        SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
        if(reportDetails.getInt("MONITOR_REPORT_TYPE") != MonitorConstants.ALL_SERVICE_HEALTH) {
            exportConfig.dataProvider = new ReportExporter.DefaultDataProvider(selectQuery);
            if(reportDetails.has("CUSTOM_PERIOD")) {
                // A missing START_DATE falls back to 30 days before now and a missing END_DATE to
                // now. Both are formatted with the user's time-zone date format.
                Long startTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30L);
                Long endTime = System.currentTimeMillis();
                String timePeriod = sdf.format(reportDetails.getJSONObject("CUSTOM_PERIOD").optLong("START_DATE", startTime)) + " - " + sdf.format(reportDetails.getJSONObject("CUSTOM_PERIOD").optLong("END_DATE", endTime));
                exportConfig.addHeaderProperty(rb.getString("o365.monitoring.export.report_period"), timePeriod);
            }
        }else{
            exportConfig.dataProvider = new ReportExporter.DefaultDataProvider(dataArray);
            // LAST_UPDATED_TIME is required for all-service health; getLong throws without it.
            exportConfig.addHeaderProperty(rb.getString("o365.monitoring.view.last_update_on"),sdf.format(reportDetails.getLong("LAST_UPDATED_TIME")));
        }
        exportConfig.setExportColumns(exportColumnList);
        exportConfig.setFilePath(DEFAULT_FILE_STORAGE_LOCATION, fileName);
        exportConfig.setExportType(reportDetails.optString("FILE_FORMAT", null));
        // Print exports mark the export job hidden.
        exportConfig.print = reportDetails.optBoolean("IS_PRINT");
        if (exportConfig.print) {
            exportConfig.exportJob.setIsHidden(true);
        }
        exportConfig.setUserId(userId);
        exportConfig.setChartSVG(reportDetails.optString("SVG", null));
        // When SVG_WIDTH or SVG_HEIGHT is absent, the exporter's current size is kept.
        exportConfig.setChartWidth(reportDetails.optInt("SVG_WIDTH", exportConfig.getChartWidth()));
        exportConfig.setChartHeight(reportDetails.optInt("SVG_HEIGHT", exportConfig.getChartHeight()));
        exportConfig.dataHandler = this;
        // The activity type starts as EXPORT and is switched to SEND_MAIL below when MAIL_SETTINGS
        // is present.
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
        JSONArray extendedProperties = new JSONArray();
        // The audit records "csv" when FILE_FORMAT is missing, while setExportType above received
        // null in that case.
        extendedProperties.put(new JSONObject()
                .put("KEY",
                        "o365.schedule.data_column.file_format")
                .put("VALUE",
                        reportDetails.optString("FILE_FORMAT",
                                "csv")));
        activity.put("EXTENDED_PROPERTIES",
                extendedProperties);
        if (reportDetails.has("MAIL_SETTINGS")) {
            if (exportConfig.exportJob != null) {
                exportConfig.exportJob.setIsMailExport(true);
            }
            activity.put("ACTIVITY_TYPE_ID",
                    HDTAuditHandler.SEND_MAIL);
            HashMap<String, Object> macroValueMap = new HashMap<String, Object>();
            // Both macros carry the profile name.
            macroValueMap.put("report_name",
                    reportDetails.optString("REPORT_PROFILE_NAME",
                            null));
            macroValueMap.put("monitor_profile_name", reportDetails.optString("REPORT_PROFILE_NAME",
                    null));
            JSONObject mailSettings = reportDetails.getJSONObject("MAIL_SETTINGS");
            // Template ids come from MAIL_TEMPLATES, and their properties are loaded for this
            // user.
            List<Long> templateIds = NotificationTemplateHandler
                    .getTemplateIds(mailSettings.getJSONArray("MAIL_TEMPLATES"));
            List<NotificationTemplate> notificationTemplateList = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance()
                    .getTemplatesProperties(templateIds, userId);
            exportConfig.setMailSettings(notificationTemplateList, macroValueMap);
        }
        // An explicit LOGO_PATH key wins, even when its value is empty, over the user's default
        // logo. ALL_HEADER defaults to true, which keeps the logo in every header.
        if (reportDetails.has("LOGO_PATH")) {
            logoPath = reportDetails.optString("LOGO_PATH", null);
        } else {
            logoPath = JRDesignUtil.getLogoPath(userId);
        }
        if (logoPath != null) {
            exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.optBoolean("ALL_HEADER", true));
        }
        // && binds tighter than ||, so the export runs when the query counts at least one row or
        // dataArray is non-empty. With no data nothing is exported, yet the audit still records
        // success.
        if (selectQuery != null && DBUtil.getQueryResultCount(selectQuery) > 0 || dataArray.length() > 0) {
            // Without a response the export goes through export() (file or mail); otherwise it is
            // written to the response.
            if (response == null) {
                exportConfig.export();
            } else {
                exportConfig.export(response);
            }
        }
            activity.put("STATUS", "o365.common.text.success");
        }catch (Exception e){
            // The failure status is set before the finally block writes the audit entry.
            activity.put("STATUS", "o365.common.text.failure");
            logger.log(Level.INFO,e.getMessage(),e);
            return;
        } finally {
            // Runs on both the success and the failure path, so every attempt is audited.
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
    }

    /**
     * Null values become "-". Columns are matched by substring, so any name containing SEVERITY or
     * PARAMETER_VALUE is handled. A severity equal to ADVISORY or INCIDENT gets its label and any
     * other number gets the healthy label. A non-numeric severity throws NumberFormatException.
     * The labels come from rb as set by the entry point that started this export.
     */
    @Override
    public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig) {
        if (!ReportExporter.isNull(value)) {
            if (columnName.contains("SEVERITY")) {
                Long severity = Long.parseLong(value.toString());
                if (severity.equals(MonitorConstants.ADVISORY)) {
                    return rb.getString("o365.monitoring.health.advisory");
                }else if (severity.equals(MonitorConstants.INCIDENT)) {
                    return rb.getString("o365.monitoring.health.incident");
                }else{
                    return rb.getString("o365.monitoring.health.healthy");
                }
            }else if (columnName.contains("PARAMETER_VALUE")) {
                ExportJob exportJob = exportConfig.getExportJob();
                // The account is read from the accounts cache by the export job's account id.
                // Example: account "abc.example.com" turns "%domain%-admins" into "abc-admins".
                JSONObject acct = Office365Handler.getAccountsCache(exportJob.getAccountId());
                String param = value.toString();
                // %domain% is replaced by the first label of the account name
                if(param.contains("%domain%")){
                    return param.replace("%domain%",acct.optString("O365_ACCOUNT",null).split("\\.")[0]);
                }
                return param;
            }
            return value.toString();
        }
        return "-";
    }





}
