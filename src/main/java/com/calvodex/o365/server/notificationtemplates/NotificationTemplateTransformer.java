/*
 * Supplies the cell transformers for the notification template table. Each method takes the raw
 * value, the row's column-to-value map and additional arguments, and returns display text or null.
 * convertTimeFormat formats a time in the current user's date format. getUserName turns a user id
 * read from the first "defaultargs" column into a cached user name. getConfiguredReports lists the
 * names of report profiles, monitoring profiles or schedules that reference a template, found
 * through the module's reference table. Errors inside each method's try block are logged at FINE
 * and yield null, so one failing cell does not fail the table.
 */
package com.calvodex.o365.server.notificationtemplates;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class NotificationTemplateTransformer extends com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateTransformer{
    public String convertTimeFormat(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        // A null value returns null before any user lookup is done.
        if(obj == null) {
            return null;
        }
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            SimpleDateFormat userDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
            
            // DateFormat.format accepts a Date or a Number of milliseconds; any other type throws
            // and ends in the logged null path.
            return userDateFormat.format(obj);
        } catch (Exception e) {
            CommonConstants.logger.log(Level.FINE, "Exception in Data Transformer:: convertTimeFormat", e);
        }
        return null;
    }
    
    public String getUserName(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        // The first entry of the "defaultargs" column array names the row column that holds the
        // user id.
        Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
        
        try {
            // A value that is not a Long throws ClassCastException, which is caught and logged.
            Long userId = (Long) row.get(defaultArgs[0]);
            if(userId == null) {
                return null;
            }
            
            return UserHandler.getUserCache(userId);
        } catch (Exception e) {
            CommonConstants.logger.log(Level.FINE, "Exception in Data Transformer:: getUserName", e);
        }
        return null;
    }
    
    
    public String getConfiguredReports(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        JSONArray configuredReports = null;
        Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
        
        try {
            // The template id comes from the first "defaultargs" column, and the module comes from
            // the row's MODULE_NAME value, so the table query must select both.
            Long templateId = (Long) row.get(defaultArgs[0]);
            
            String moduleName = (String) row.get(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"));
            NotificationTemplateHandler.Module module = NotificationTemplateHandler.Module.getModule(moduleName);
            
            
            String refTableName = module.getRefTableName();
            String refColName = module.getRefColumnName();
            
            // A module with no reference table or column has no configured reports and shows an
            // empty cell.
            if(refTableName == null || refColName == null) {
                // table not supported
                return null;
            }
            
            DataObject dataObject;
            
            // subquery to find the profileIds for that template
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(refTableName));
            // The subquery selects the reference ids of rows in the module's table that point at
            // this template. Each branch below matches its own id column against this derived
            // column.
            subQuery.addSelectColumn(Column.getColumn(refTableName, refColName));
            subQuery.setCriteria(new Criteria(Column.getColumn(refTableName, "NOTIFICATION_TEMPLATE_ID"), templateId, 0));
            DerivedColumn reportIds = new DerivedColumn("CONFIGURED_REPORT_IDS", subQuery);
            
            // ALERT and SEARCH read O365ReportProfiles, MONITORING reads
            // O365MonitorReportProfiles, and SCHEDULE reads O365ScheduleReports. Any other module
            // leaves configuredReports null.
            switch (module) {
                case ALERT:
                case SEARCH:
                    SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
                    query.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportIds, 8));

                    query.addSelectColumn(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"));
                    query.addSelectColumn(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"));
                    
                    dataObject = CommonUtil.getPersistenceLite().get(query);
                    // The array is created only when rows are found, so a template with no
                    // references returns null rather than an empty string.
                    if(! dataObject.isEmpty()) {
                        configuredReports = new JSONArray();
                        Iterator rows = dataObject.getRows("O365ReportProfiles");
                        while(rows.hasNext()) {
                            Row currRow = (Row) rows.next();
                            // Names are appended in the order the DataObject returns its rows.
                            configuredReports.put((String) currRow.get("REPORT_PROFILE_NAME"));
                        }
                    }
                    break;
                case MONITORING:
                    query = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
                    query.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"), reportIds, 8));

                    query.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));
                    query.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"));
                    
                    dataObject = CommonUtil.getPersistenceLite().get(query);
                    if(! dataObject.isEmpty()) {
                        configuredReports = new JSONArray();
                        Iterator rows = dataObject.getRows("O365MonitorReportProfiles");
                        while(rows.hasNext()) {
                            Row currRow = (Row) rows.next();
                            configuredReports.put((String) currRow.get("REPORT_PROFILE_NAME"));
                        }
                    }
                    break;
                case SCHEDULE:
                    query = new SelectQueryImpl(Table.getTable("O365ScheduleReports"));
                    query.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), reportIds, 8));
                    
                    query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_NAME"));
                    query.addSelectColumn(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"));
                    
                    dataObject = CommonUtil.getPersistenceLite().get(query);
                    if(! dataObject.isEmpty()) {
                        configuredReports = new JSONArray();
                        Iterator rows = dataObject.getRows("O365ScheduleReports");
                        while(rows.hasNext()) {
                            Row currRow = (Row) rows.next();
                            // Schedules are listed by SCHEDULE_NAME, whereas the two profile
                            // tables use REPORT_PROFILE_NAME.
                            String name = (String) currRow.get("SCHEDULE_NAME");
                            configuredReports.put(name);
                        }
                    }
                    break;
            }
            
            if(configuredReports == null) {
                return null;
            }

            // Example: profiles named Daily and Weekly produce "Daily, Weekly".
            return StringUtils.join(JSONUtil.getStringArray(configuredReports), ", ");
        } catch (Exception e) {
            CommonConstants.logger.log(Level.FINE, "Exception in Data Transformer:: getConfiguredReports", e);
        }
        return null;
    }
}
