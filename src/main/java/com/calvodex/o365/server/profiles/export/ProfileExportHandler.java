/*
 * Builds report-profile exports and either streams them to an HTTP response or writes them to a
 * file that is mailed. The static exportReport entry points merge profile details and custom
 * settings into the request JSON, assemble an ExportConfig (header, date format, logo, mail
 * templates), run the export, and then record an audit activity. The instance methods build a
 * ReportQuery through getExportQuery, turn the chosen columns into ExportColumn entries, and
 * register the handler itself as the config's data provider and data handler. onStart later
 * executes the stored reportQuery and passes rows to the ReportExporter, and handleValue turns
 * single cells into text. The reportQuery and rb fields carry state from setup into those
 * callbacks, so one instance serves one export.
 */
package com.calvodex.o365.server.profiles.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.alert.AlertReportHandler;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.export.ReportExporter.ExportColumn;
import com.calvodex.o365.server.export.ReportExporter.ExportConfig;
import com.calvodex.o365.server.export.ReportExporter.ExportConstants;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.handler.ProfileReportHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.db.DBQueryBuilder;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.security.SecurityReportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileExportHandler implements ExportInterface.DataProvider, ExportInterface.DataHandler {
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Set by getExportQuery inside exportAsFile or export before the config's export call, and
     * read afterwards by onStart, so it must be assigned first.
     */
    protected ReportQuery reportQuery;
    /**
     * Localized text source for handleValue; null until export or onStart copies the config's
     * bundle into it.
     */
    protected ADSResourceBundle rb = null;

    /**
     * When true, exportAsFile rewrites FILTER_ARRAY and delegated domain IDs before querying; only
     * setSchedule changes it.
     */
    private boolean isSchedule = false;

    public void setSchedule(boolean isSchedule) {
        this.isSchedule = isSchedule;
    }

    /**
     * Looks up the custom settings row that matches REPORT_PROFILE_ID and copies its description,
     * logo path and all-header flag into reportDetails, overwriting values already there. With no
     * row, reportDetails is left unchanged; a missing id or a lookup failure is logged at INFO and
     * swallowed.
     */
    public static void getCustomExportSettings(JSONObject reportDetails) {
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ProfileCustomSettings", "REPORT_PROFILE_ID"), reportDetails.getLong("REPORT_PROFILE_ID"), 0);
            DataObject dO = CommonUtil.getPersistenceLite().get("O365ProfileCustomSettings", crit);
            if (!dO.isEmpty()) {
                Row row = dO.getFirstRow("O365ProfileCustomSettings");
                reportDetails.put("DESCRIPTION", row.get("CUSTOM_DESCRIPTION"));
                reportDetails.put("LOGO_PATH", row.get("CUSTOM_LOGO_PATH"));
                reportDetails.put("ALL_HEADER", row.get("ALL_HEADER"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Reads USER_ID; if it is missing or not a number the error is logged and userId stays null,
     * which is then passed both to the default bundle lookup and to the main overload.
     */
    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) {
        Long userId = null;
        try {
            userId = reportDetails.getLong("USER_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        exportReport(reportDetails, request, response, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }

    /**
     * Fills in profile data, builds the ExportConfig, chooses mail-file or response export, and
     * audits the outcome. Any exception is logged at INFO and ends the method, so no audit entry
     * is written for a failed export.
     */
    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ADSResourceBundle rb, Long userId) {
        try {
            String desc = "No Description";
            JSONObject reportProfile = new JSONObject();
            reportProfile.put("REPORT_PROFILE_ID", reportDetails.get("REPORT_PROFILE_ID"));
            reportProfile.put("O365_SERVICE", reportDetails.get("O365_SERVICE"));
            // getProfileDetails fills reportProfile in place; its name and optional description
            // are then copied back into reportDetails.
            ProfileHandler.getProfileDetails(reportProfile);
            reportDetails.put("REPORT_PROFILE_NAME", reportProfile.get("REPORT_PROFILE_NAME"));
            if (reportProfile.has("DESCRIPTION")) {
                reportDetails.put("DESCRIPTION", reportProfile.optString("DESCRIPTION"));
            }
            // Runs after the profile description is copied, so a custom description replaces the
            // profile's own.
            getCustomExportSettings(reportDetails);
            // If neither source gave a DESCRIPTION, desc keeps the "No Description" text, which is
            // itself passed through rb.getString for the header.
            if (reportDetails.has("DESCRIPTION")) {
                desc = reportDetails.optString("DESCRIPTION", null);
            }
            String fileFormat = reportDetails.optString("FILE_FORMAT");
            String generationTime = TimeZoneHandler.getCurrentTime(userId);
            // Profile name plus current epoch milliseconds keeps repeated exports of one profile
            // apart, e.g. "AuditLog_" followed by the millisecond count; "test" is used when no
            // name is present.
            String fileName = reportDetails.optString("REPORT_PROFILE_NAME", "test") + "_" + System.currentTimeMillis();

            String logoPath = null;

            // The title is the profile name looked up in the bundle; the last argument is true
            // only when a response object is supplied.
            ExportConfig exportConfig = new ExportConfig(rb.getString(reportDetails.optString("REPORT_PROFILE_NAME", "test")), userId, reportDetails.getLong("O365_ACCOUNT_ID"), response != null);
            exportConfig.setFilePath(ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
            exportConfig.setResourceBundle(rb);
            exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.has("DESCRIPTION") ? rb.getString(reportDetails.optString("DESCRIPTION", null)) : rb.getString(desc))
                    .addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
                    .setExportType(fileFormat)
                    .setUserId(userId)
                    .setChartSVG(reportDetails.optString("SVG",null));
            // Print requests mark the export job hidden.
            exportConfig.print = reportDetails.optBoolean("IS_PRINT");
            if (exportConfig.print) {
                exportConfig.exportJob.setIsHidden(true);
            }
            // Summary view gets the date-only format; other views get the simple date format.
            // onStart uses this formatter for every date-typed cell.
            exportConfig.setSdf(reportDetails.optBoolean("IS_SUMMARY_VIEW")?TimeZoneHandler.getDateFormat(userId):TimeZoneHandler.getSimpleDateFormat(userId));
            // A LOGO_PATH key set by custom settings wins over the user's default logo from
            // JRDesignUtil. ALL_HEADER defaults to true, so the logo is excluded from all headers
            // only when the flag is explicitly false.
            if (reportDetails.has("LOGO_PATH")) {
                logoPath = reportDetails.optString("LOGO_PATH", null);
            } else {
                logoPath = JRDesignUtil.getLogoPath(userId);
            }
            if (logoPath != null) {
                exportConfig.setLogoPath(logoPath)
                        .setExcludeLogoInAllHeaders(!reportDetails.optBoolean("ALL_HEADER", true));
            }
            JSONObject activity = new JSONObject();
            activity.put("TARGET", reportDetails.optString("REPORT_PROFILE_NAME", null));
            // Alert exports are categorized as alerts first; otherwise a content profile type maps
            // to mail content and anything else to audit.
            activity.put("CATEGORY_ID", reportDetails.optBoolean("IS_ALERT")?HDTAuditHandler.ACTIVITY_ALERT:(ProfileConstants.CONTENT_PROFILE.equals(reportDetails.optLong("PROFILE_TYPE")) ? HDTAuditHandler.MAIL_CONTENT : HDTAuditHandler.ACTIVITY_AUDIT));
            JSONArray extendedProperties = new JSONArray();
            // Records the file format for the audit entry, defaulting to "csv" when none was sent.
            extendedProperties.put(new JSONObject().put("KEY","o365.schedule.data_column.file_format").put("VALUE", reportDetails.optString("FILE_FORMAT", "csv")));
            activity.put("EXTENDED_PROPERTIES", extendedProperties);

            // MAIL_SETTINGS switches to a file export that is mailed with the selected templates.
            // The macros report_name, report_profile_name and search_profile_name all receive the
            // same localized profile name.
            if (reportDetails.has("MAIL_SETTINGS")) {
                if (exportConfig.exportJob != null) {
                    exportConfig.exportJob.setIsMailExport(true);
                }
                JSONObject mailSettings = reportDetails.getJSONObject("MAIL_SETTINGS");
                HashMap<String, Object> macroValueMap = new HashMap<>();
                String reportProfileName = rb.getString(reportDetails.optString("REPORT_PROFILE_NAME", "test"));
                macroValueMap.put("report_name", reportProfileName);
                macroValueMap.put("report_profile_name", reportProfileName);
                macroValueMap.put("search_profile_name", reportProfileName);
                List<Long> templateIds = NotificationTemplateHandler.getTemplateIds(mailSettings.getJSONArray("MAIL_TEMPLATES"));
                List<NotificationTemplate> notificationTemplateList = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds, userId);
                exportConfig.setMailSettings(notificationTemplateList, macroValueMap);
                new ProfileExportHandler().exportAsFile(reportDetails, exportConfig);
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
            } else {
                new ProfileExportHandler().export(reportDetails, request, response, exportConfig);
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
            }
            // Uses the account name sent in the request when present, otherwise reads it from the
            // accounts cache by O365_ACCOUNT_ID.
            if (reportDetails.has("O365_ACCOUNT_NAME")) {
                activity.put("O365_ACCOUNT_NAME", reportDetails.optString("O365_ACCOUNT_NAME",null));
            }else{
                activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(reportDetails.getLong("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
            }
            activity.put("STATUS", "o365.delegation.hdt_audit.success");
            // Reached only after the export call returned normally, so the status is always
            // recorded as success.
            HDTAuditHandler.updateHDDAudit(activity, false);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Uses the default resource bundle instead of the user's bundle.
     */
    public void exportAsFile(JSONObject reportDetails, ExportConfig exportConfig) throws Exception {
        exportAsFile(reportDetails, exportConfig, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Writes the export to a file rather than to a response. Exceptions are logged and passed on,
     * so callers such as exportReport skip the success audit.
     */
    public void exportAsFile(JSONObject reportDetails, ExportConfig exportConfig, ADSResourceBundle rb) throws Exception {
        try {
            // Scheduled exports store filters under FILTER_ARRAY, which is copied to FILTER.
            // Stored domain IDs are resolved to domain names through the O365Domains table. If no
            // rows match, the ID array is left in place.
            if (isSchedule) {
                if (reportDetails.has("FILTER_ARRAY")) {
                    reportDetails.put("FILTER", reportDetails.get("FILTER_ARRAY"));
                }
                if (reportDetails.has("DELEGATED_DOMAINS")) {
                    JSONArray domainArray = reportDetails.getJSONArray("DELEGATED_DOMAINS");
                    Long[] domainIds = new Long[domainArray.length()];
                    for (int i = 0; i < domainArray.length(); i++) {
                        domainIds[i] = domainArray.getLong(i);
                    }
                    DataObject dObj = CommonUtil.getPersistenceLite().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_DOMAIN_ID"), domainIds, 8));
                    if (!dObj.isEmpty()) {
                        JSONArray domains = new JSONArray();
                        Iterator it = dObj.getRows("O365Domains");
                        while (it.hasNext()) {
                            Row row = (Row) it.next();
                            domains.put(row.get("DOMAIN_NAME"));
                        }
                        reportDetails.put("DELEGATED_DOMAINS", domains);
                    }
                }
            }

            // getExportQuery also stores the profile's selected columns under REPORT_COLUMNS,
            // which the else branch below depends on.
            reportQuery = getExportQuery(reportDetails, rb);
            exportConfig.dataProvider = this;
            List<ExportColumn> exportColumnList = new ArrayList<>();
            int columnIndex = 0;
            // Explicit EXPORT_COLUMNS replace the query's select list. Each column is selected
            // under the alias "TABLE_NAME/COLUMN_NAME", and its position in the list becomes its
            // export index.
            if (reportDetails.has("EXPORT_COLUMNS")) {
                reportQuery.removeAllSelectColumns();
                ArrayList<Properties> exportColumns = (ArrayList<Properties>) reportDetails.get("EXPORT_COLUMNS");
                for (int i = 0; i < exportColumns.size(); i++) {
                    Properties exportCol = exportColumns.get(i);
                    reportQuery.addSelectColumn(new DBColumn(exportCol.getProperty("TABLE_NAME"), exportCol.getProperty("COLUMN_NAME"), exportCol.getProperty("TABLE_NAME") + "/" + exportCol.getProperty("COLUMN_NAME")));
                    // In summary view, client-typed columns whose alias ends in "_" plus the type
                    // code lose that text. String.replace removes every occurrence of it, not only
                    // the trailing one. The Properties object is changed in place, so the caller's
                    // list sees the new alias.
                    if (reportDetails.optBoolean("IS_SUMMARY_VIEW", false) && Integer.valueOf(exportCol.getProperty("COLUMN_TYPE")).equals(ColumnDataType.CLIENT.getColumnDataType()) && exportCol.getProperty("COLUMN_ALIAS").endsWith("_" + exportCol.getProperty("COLUMN_TYPE"))) {
                        exportCol.setProperty("COLUMN_ALIAS", exportCol.getProperty("COLUMN_ALIAS").replace("_" + exportCol.getProperty("COLUMN_TYPE"), ""));
                    }
                    String columnDisplayName = exportCol.getProperty("COLUMN_DISPLAY_NAME");
                    // For CSV, XLS, XLSX and CSVDE, size columns get a unit in the header, e.g.
                    // "Size" becomes "Size(in Bytes)"; other formats keep the plain name.
                    if (Integer.valueOf(exportCol.getProperty("COLUMN_TYPE")) == ColumnDataType.SIZE.getColumnDataType() && (exportConfig.exportType == ExportConstants.ExportType.CSV || exportConfig.exportType == ExportConstants.ExportType.XLS || exportConfig.exportType == ExportConstants.ExportType.XLSX || exportConfig.exportType == ExportConstants.ExportType.CSVDE)) {
                        columnDisplayName = columnDisplayName + "(in Bytes)";
                    }
                    ExportColumn exportColumn = new ExportColumn(exportCol.getProperty("COLUMN_NAME"), columnDisplayName, i, exportCol.getProperty("COLUMN_ALIAS"), exportCol.getProperty("O365_COLUMN_NAME", null), Integer.valueOf(exportCol.getProperty("COLUMN_TYPE")));
                    exportColumnList.add(exportColumn);
                }
                // A caller-supplied sort column is applied only on this EXPORT_COLUMNS path; it is
                // converted into a single sorted DBColumn carrying the same direction.
                if (reportDetails.has("SORT_COLUMN")) {
                    List<DBColumn> sortColumns = new ArrayList<>();
                    SortColumn sortColumn = (SortColumn) reportDetails.get("SORT_COLUMN");
                    DBColumn sortDBColumn = new DBColumn(sortColumn.getTableAlias(), sortColumn.getColumnName(), sortColumn.getColumnAlias());
                    sortDBColumn.setSortBy(true);
                    sortDBColumn.setSortAsc(sortColumn.isAscending());
                    sortColumns.add(sortDBColumn);
                    reportQuery.setSortColumns(sortColumns);
                }
            } else {
                // Keeps only visible, selected columns and always drops ALERT_UNIQUE_ID.
                // columnIndex grows only for kept columns, so the indexes run 0, 1, 2 without
                // gaps.
                ArrayList<DBColumn> exportColumns = (ArrayList<DBColumn>) reportDetails.get("REPORT_COLUMNS");
                for (DBColumn exportCol : exportColumns) {
                    if (!exportCol.isHidden() && exportCol.isSelected() && !exportCol.getColumnName().equalsIgnoreCase("ALERT_UNIQUE_ID")) {
                        if (reportDetails.optBoolean("IS_SUMMARY_VIEW", false) && exportCol.getColumnDataType().equals(ColumnDataType.CLIENT) && exportCol.getColumnAlias().endsWith("_" + exportCol.getColumnDataType().getColumnDataType())) {
                            // Changes the DBColumn alias in place, unlike export, which strips the
                            // suffix into a local copy.
                            exportCol.setColumnAlias(exportCol.getColumnAlias().replace("_" + exportCol.getColumnDataType().getColumnDataType(), ""));
                        }
                        String columnDisplayName = rb.getString(exportCol.getDisplayKey());
                        if (exportCol.getColumnDataType() == ColumnDataType.SIZE && (exportConfig.exportType == ExportConstants.ExportType.CSV || exportConfig.exportType == ExportConstants.ExportType.XLS || exportConfig.exportType == ExportConstants.ExportType.XLSX || exportConfig.exportType == ExportConstants.ExportType.CSVDE)) {
                            columnDisplayName = columnDisplayName + "(in Bytes)";
                        }
                        ExportColumn exportColumn = new ExportColumn(exportCol.getColumnName(), columnDisplayName, columnIndex++, exportCol.getColumnAlias(), null, exportCol.getColumnDataType().getColumnDataType());
                        exportColumnList.add(exportColumn);
                    }
                }
            }
            // Columns and the data handler must be set on the config before export runs, because
            // the export reads both.
            exportConfig.setExportColumns(exportColumnList);
            exportConfig.dataHandler = this;
            logger.log(Level.FINE, "Report exportDetails {0}", exportConfig);
            exportConfig.export();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Builds the same column list as exportAsFile but writes to the response. It does no schedule
     * rewriting and no sorting, and it leaves the input columns unchanged. On the EXPORT_COLUMNS
     * path the select column gets no alias, and the ExportColumn uses the stripped alias as its
     * name and null as its alias.
     */
    public void export(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ExportConfig exportConfig) throws Exception {
        // Stored in the field so that handleValue can later localize labels.
        rb = exportConfig.getResourceBundle();
        reportQuery = getExportQuery(reportDetails, rb);
        exportConfig.dataProvider = this;
        List<ExportColumn> exportColumnList = new ArrayList<>();
        int columnIndex = 0;
        if (reportDetails.has("EXPORT_COLUMNS")) {
            reportQuery.removeAllSelectColumns();
            ArrayList<Properties> exportColumns = (ArrayList<Properties>) reportDetails.get("EXPORT_COLUMNS");
            for (int i = 0; i < exportColumns.size(); i++) {
                Properties exportCol = exportColumns.get(i);
                reportQuery.addSelectColumn(new DBColumn(exportCol.getProperty("TABLE_NAME"), exportCol.getProperty("COLUMN_NAME")));
                String columnAlias = exportCol.getProperty("COLUMN_ALIAS");
                if (reportDetails.optBoolean("IS_SUMMARY_VIEW", false) && Integer.valueOf(exportCol.getProperty("COLUMN_TYPE")).equals(ColumnDataType.CLIENT.getColumnDataType()) && exportCol.getProperty("COLUMN_ALIAS").endsWith("_" + exportCol.getProperty("COLUMN_TYPE"))) {
                    columnAlias = columnAlias.replace("_" + exportCol.getProperty("COLUMN_TYPE"), "");
                }
                String columnDisplayName = exportCol.getProperty("COLUMN_DISPLAY_NAME");
                if (Integer.valueOf(exportCol.getProperty("COLUMN_TYPE")) == ColumnDataType.SIZE.getColumnDataType() && (exportConfig.exportType == ExportConstants.ExportType.CSV || exportConfig.exportType == ExportConstants.ExportType.XLS || exportConfig.exportType == ExportConstants.ExportType.XLSX || exportConfig.exportType == ExportConstants.ExportType.CSVDE)) {
                    columnDisplayName = columnDisplayName + "(in Bytes)";
                }
                ExportColumn exportColumn = new ExportColumn(columnAlias, columnDisplayName, i, null, exportCol.getProperty("O365_COLUMN_NAME", null), Integer.valueOf(exportCol.getProperty("COLUMN_TYPE")));
                exportColumnList.add(exportColumn);
            }
        } else {
            ArrayList<DBColumn> exportColumns = (ArrayList<DBColumn>) reportDetails.get("REPORT_COLUMNS");
            for (DBColumn exportCol : exportColumns) {
                if (!exportCol.isHidden() && exportCol.isSelected() && !exportCol.getColumnName().equalsIgnoreCase("ALERT_UNIQUE_ID")) {
                    String columnAlias = exportCol.getColumnAlias();
                    if (reportDetails.optBoolean("IS_SUMMARY_VIEW", false) && exportCol.getColumnDataType().equals(ColumnDataType.CLIENT) && exportCol.getColumnAlias().endsWith("_" + exportCol.getColumnDataType().getColumnDataType())) {
                        columnAlias = columnAlias.replace("_" + exportCol.getColumnDataType().getColumnDataType(), "");
                    }
                    String columnDisplayName = rb.getString(exportCol.getDisplayKey());
                    if (exportCol.getColumnDataType() == ColumnDataType.SIZE && (exportConfig.exportType == ExportConstants.ExportType.CSV || exportConfig.exportType == ExportConstants.ExportType.XLS || exportConfig.exportType == ExportConstants.ExportType.XLSX || exportConfig.exportType == ExportConstants.ExportType.CSVDE)) {
                        columnDisplayName = columnDisplayName + "(in Bytes)";
                    }
                    ExportColumn exportColumn = new ExportColumn(exportCol.getColumnName(), columnDisplayName, columnIndex++, columnAlias, null, exportCol.getColumnDataType().getColumnDataType());
                    exportColumnList.add(exportColumn);
                }
            }
        }
        exportConfig.setExportColumns(exportColumnList);
        exportConfig.dataHandler = this;
        logger.log(Level.FINE, "Report exportDetails {0}", exportConfig);
        exportConfig.export(response);
    }

    /**
     * Chooses the report handler by PROFILE_TYPE: mail content goes to SecurityReportHandler,
     * audit to AuditReportHandler, and alert or all-alerts to AlertReportHandler. Export mode is
     * set before the query is built. The handler's selected columns are written back into
     * reportDetails for the column-building code.
     */
    public ReportQuery getExportQuery(JSONObject reportDetails, ADSResourceBundle rb) throws Exception {
        Long profileType = reportDetails.has("PROFILE_TYPE") ? reportDetails.getLong("PROFILE_TYPE") : null;
        ProfileReportHandler instance = null;
        if (ProfileConstants.MAIL_CONTENT_PROFILE.equals(profileType)) {
            instance = new SecurityReportHandler(reportDetails);
        } else if (ProfileConstants.AUDIT_PROFILE.equals(profileType)) {
            instance = new AuditReportHandler(reportDetails);
        } else if (ProfileConstants.ALERT_PROFILE.equals(profileType) || ProfileConstants.ALL_ALERTS_PROFILE.equals(profileType)) {
            instance = new AlertReportHandler(reportDetails);
        }
        instance.setExport(true);
        ReportQuery reportQuery = instance.getQuery(reportDetails);
        reportDetails.put("REPORT_COLUMNS", (Object) instance.getSelectedColumns());
        return reportQuery;
    }

    /**
     * Turns one cell into text. SEVERITY 1 gives the attention label, 2 the trouble label, and any
     * other number the critical label. THRESHOLD_PROPERTIES JSON becomes a count-and-duration
     * message; "-" or JSON that fails to parse falls back to the raw text. Null cells in logon
     * columns read "never logged on"; all other null cells become "-".
     */
    @Override
    public String handleValue(String columnName, String columnDisplayName, Object value, ExportConfig exportConfig) {
        if (!ReportExporter.isNull(value)) {
            if (columnName.equalsIgnoreCase("SEVERITY") || columnName.equalsIgnoreCase("O365AlertMessages/SEVERITY")) {
                // A non-numeric severity makes parseLong throw out of this method.
                Long severity = Long.parseLong(value.toString());
                if (severity.equals(1L)) {
                    return rb.getString("o365.admin.report_profiles.attention");
                } else if (severity.equals(2L)) {
                    return rb.getString("o365.admin.report_profiles.trouble");
                } else {
                    return rb.getString("o365.admin.report_profiles.critical");
                }
            } else if (columnName.equalsIgnoreCase("THRESHOLD_PROPERTIES")) {
                try {
                    // Only the literal "-" skips parsing; a parse failure is logged below and the
                    // raw value is returned.
                    JSONObject thresholdProperties = "-".equals(value) ? null : new JSONObject(value.toString());
                    if (thresholdProperties != null) {
                        return rb.handleGetObject("o365.admin.report_profiles.events_in_mins", new String[]{thresholdProperties.optString("THRESHOLD_COUNT", null), thresholdProperties.optString("THRESHOLD_DURATION", null)});
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
                return value.toString();
            } else {
                return value.toString();
            }
        } else {
            if (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columnName.equalsIgnoreCase("LAST_LOGON_TIME")) {
                return rb.getString("o365.reports.inactive.never_logged_on");
            }
            return "-";
        }
    }

    /**
     * Executes the stored reportQuery and passes each row to the ReportExporter as an array in
     * export-column order, then signals completion.
     */
    @Override
    public void onStart(ExportConfig exportConfig) throws Exception {
        ReportExporter reportExporter = exportConfig.getReportExporter();
        rb = exportConfig.getResourceBundle();
        List<ExportColumn> exportColumns = exportConfig.exportColumns;
        DataHandler.ExportDataCustomizer dataCustomizer = new DataHandler.ExportDataCustomizer();
        dataCustomizer.exportConfig = exportConfig;

        int total = 0, batch = 1000, exported = 0;
        // Only DBQueryBuilder queries run in a single pass; every other builder is read page by
        // page.
        boolean isDBQuery = reportQuery.getQueryBuilder() instanceof DBQueryBuilder;

        // DB queries return everything in one pass; other queries are paged in batches
        if (!isDBQuery) {
            total = reportQuery.getResultSize();
        }
        // Non-DB queries are paged: the result size is read once and pages of up to 1000 rows are
        // requested until that many rows have been seen. With total 2500, pages start at 1, 1001
        // and 2001. A DB query runs once and then breaks. If a page comes back empty before the
        // total is reached, paging stops.
        while (total > exported || isDBQuery) {
            if (!isDBQuery) {
                reportQuery.setRange(exported + 1, batch);
                reportQuery.setPageOperation(Operator.NEXT);
            }
            // Remembers the row count before this page, so a page that adds no rows can end the
            // loop.
            int pageStart = exported;
            QueryResult result = reportQuery.execute();
            while (result.next()) {
                Object[] values = new Object[exportColumns.size()];
                for (int i = 0; i < exportColumns.size(); i++) {
                    ExportColumn exportColumn = exportColumns.get(i);
                    // Data type codes at or above DATETIME are read as dates and formatted with
                    // the config's date format, and a null date becomes "-". All other values go
                    // through ExportDataCustomizer using their data type.
                    if (exportColumn.columnDataType >= ColumnDataType.DATETIME.getColumnDataType()) {
                        Object date = result.getAsDate(exportColumn.getSelectColumnName());
                        values[i] = date == null ? "-" : exportConfig.getSdf().format(date);
                    } else {
                        values[i] = dataCustomizer.getCustomizedData(result.getValue(exportColumn.getSelectColumnName()),ColumnDataType.getColumnDataType(exportColumn.columnDataType),null);
                    }
                }
                reportExporter.onNext(values);
                exported++;
            }
            if (isDBQuery || exported == pageStart) {
                break;
            }
        }
        // Called once after the loop, whether it ended by reaching the total, by a DB single pass,
        // or by an empty page.
        reportExporter.onComplete();
    }

    /**
     * Only logs the exception at INFO; nothing is rethrown and no state is reset.
     */
    @Override
    public void onException(Exception e) {
        logger.log(Level.INFO, e.getMessage(), e);
    }
}
