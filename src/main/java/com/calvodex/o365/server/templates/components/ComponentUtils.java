/*
 * Static helpers for template components: resolving the ordered data sources configured for a
 * component, turning stored filters and client-sent filter and search columns into query Criteria,
 * loading a report, and converting date-picker times to UTC. getDataSourceForComp loads the whole
 * configuration graph in one query, then creates each source's handler class by reflection and
 * asks it for its JSON configuration. The criteria builders join conditions with AND and return
 * null when none apply. getDataSourceForComp passes its exceptions to the caller, while the
 * custom-criteria, filter, search and report lookups log theirs and return null or what they built
 * so far.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentUtils {

    /**
     * Set in the static initializer at the end of the class.
     */
    private static Logger logger;

    /**
     * Returns null when the component has no O365TemplateCompsVsReport rows. Otherwise it returns
     * one configuration object per row, each tagged with HANDLER_CLASS, CONFIG_NAME taken from
     * TITLE, and STYLE_CLASS; putOpt leaves out the last two when they are null.
     */
    public static JSONArray getDataSourceForComp(Long compId) throws Exception {
        JSONArray reports = new JSONArray();
        List<String> configTables = new ArrayList<>();
        List<String> optionalConfigTables = new ArrayList<>();

        configTables.add("O365TemplateCompsVsReport");
        configTables.add("O365DataSourceConfig");
        configTables.add("O365ReportDataSource");
        configTables.add("O365ReportDataSourceColumn");
        configTables.add("O365ReportDataSourceVsFilterRule");
        configTables.add("O365FileDataSource");
        configTables.add("O365ThirdPartyDataSource");
        configTables.add("O365DataSourceTypes");

        optionalConfigTables.add("O365ReportDataSource");
        optionalConfigTables.add("O365ReportDataSourceColumn");
        optionalConfigTables.add("O365ReportDataSourceVsFilterRule");
        optionalConfigTables.add("O365FileDataSource");
        optionalConfigTables.add("O365ThirdPartyDataSource");

        Persistence persistence = CommonUtil.getPersistence();
        Criteria configCrit = new Criteria(Column.getColumn("O365TemplateCompsVsReport", "TEMPLATE_COMP_UNIQUE_ID"), compId, 0);
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365TemplateCompsVsReport", "PRIORITY"), true);
        DataObject configDO = persistence.get(configTables, optionalConfigTables, configCrit);
        // Sorting inside the data object fixes the order the loop sees, so the returned array
        // follows PRIORITY, lowest first.
        configDO.sortRows("O365TemplateCompsVsReport", new SortColumn[]{sortColumn});
        if (!configDO.isEmpty()) {
            Iterator<Row> itr = configDO.getRows("O365TemplateCompsVsReport");
            while (itr.hasNext()) {
                Row priorityRow = itr.next();
                Row configRow = configDO.getRow("O365DataSourceConfig", new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), priorityRow.get("DATA_SOURCE_CONFIG_ID"), 0));
                // The data source type row related to this config is used as its fallback handler.
                Row sourceType = configDO.getDataObject(configTables, configRow).getFirstRow("O365DataSourceTypes");
                // a handler class on the config overrides the one of its data source type
                String implClassName = (String) (String) (configRow.get("HANDLER_CLASS") != null ? configRow.get("HANDLER_CLASS") : sourceType.get("HANDLER_CLASS"));
                // The handler class must have a public constructor taking an ADSResourceBundle,
                // here built for the current user's ID; any reflection failure reaches the caller.
                DataSourceConfig dataSourceConfig = (DataSourceConfig) Class.forName(implClassName).getConstructor(ADSResourceBundle.class).newInstance(HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId()));
                // The handler receives only the rows related to this config row, not the whole
                // loaded graph.
                JSONObject config = dataSourceConfig.getConfiguration(configDO.getDataObject(configTables, configRow)).put("HANDLER_CLASS", implClassName);
                config.putOpt("CONFIG_NAME", priorityRow.get("TITLE"));
                config.putOpt("STYLE_CLASS", priorityRow.get("STYLE_CLASS"));
                reports.put(config);
            }
        } else {
            return null;
        }
        return reports;
    }

    /**
     * Builds an AND of one condition per stored filter row of the component. Each condition tests
     * the column named by RESULT_TABLE_NAME and RESULT_COLUMN_NAME in O365ReportColumnDetails
     * against COLUMN_VALUE, using the row's QUERY_TYPE as the comparator. It returns null when
     * there are no filter rows or on any failure, and runs one extra query per filter row.
     */
    public static Criteria getComponetCustomCriteria(Long componentId) {
        Criteria customCriteria = null;
        Criteria rowCriteria = new Criteria(Column.getColumn("O365ComponentVsReportFilters", "COMPONENT_ID"), componentId, 0);
        try {
            DataObject customFilterObj = CommonUtil.getPersistence().get("O365ComponentVsReportFilters", rowCriteria);
            if (customFilterObj.isEmpty()) {
                return null;
            }
            Iterator rows = customFilterObj.getRows("O365ComponentVsReportFilters", (Criteria) null);
            while (rows.hasNext()) {
                Row customColumn = (Row) rows.next();
                DataObject reportColumns = CommonUtil.getPersistence().get("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), customColumn.get("COLUMN_ID"), 0));
                String value = (String) customColumn.get("COLUMN_VALUE");
                // Unboxing: a null QUERY_TYPE throws, and the whole result becomes null.
                int queryType = (Integer) customColumn.get("QUERY_TYPE");
                Row column = reportColumns.getRow("O365ReportColumnDetails");
                if (customCriteria == null) {
                    customCriteria = new Criteria(Column.getColumn((String) column.get("RESULT_TABLE_NAME"), (String) column.get("RESULT_COLUMN_NAME")), value, queryType);
                } else {
                    customCriteria = customCriteria.and(new Criteria(Column.getColumn((String) column.get("RESULT_TABLE_NAME"), (String) column.get("RESULT_COLUMN_NAME")), value, queryType));
                }
            }
            return customCriteria;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "In ComponentUtils, ComponentId=" + componentId + " Exception Message=" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns null unless FILTER_VALUE is non-blank; a value such as "a,b" is split into the array
     * {"a","b"} and passed as the condition's value.
     */
    private static Criteria getFilterCriteria(JSONObject filterCol) {
        Criteria filterCriteria = null;
        try {
            if (filterCol.has("FILTER_VALUE") && StringUtils.isNotBlank(filterCol.optString("FILTER_VALUE", null))) {
                filterCriteria = new Criteria(Column.getColumn(filterCol.optString("RESULT_TABLE_NAME", null), filterCol.optString("RESULT_COLUMN_NAME", null)), filterCol.optString("FILTER_VALUE", null).split(","), 8);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "Filter criteria" + filterCriteria);
        return filterCriteria;
    }

    /**
     * ANDs one condition for each entry whose SEARCH_STRING is non-blank, skips the other entries,
     * and returns null if none qualify. If an entry throws, the loop stops and the conditions
     * built so far are returned.
     */
    private static Criteria getSearchCriteria(JSONArray searchColumns) {
        Criteria searchCriteria = null;
        try {
            for (int i = 0; i < searchColumns.length(); i++) {
                JSONObject searchColumn = searchColumns.getJSONObject(i);
                if (searchColumn.has("SEARCH_STRING") && StringUtils.isNotBlank(searchColumn.optString("SEARCH_STRING", null))) {
                    if (searchCriteria != null) {
                        searchCriteria = searchCriteria.and(Column.getColumn(searchColumn.optString("RESULT_TABLE_NAME", null), searchColumn.optString("RESULT_COLUMN_NAME", null)), searchColumn.optString("SEARCH_STRING", null), 12, false);
                    } else {
                        searchCriteria = new Criteria(Column.getColumn(searchColumn.optString("RESULT_TABLE_NAME", null), searchColumn.optString("RESULT_COLUMN_NAME", null)), searchColumn.optString("SEARCH_STRING", null), 12, false);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "Search criteria" + searchCriteria);
        return searchCriteria;
    }

    /**
     * Returns the O365Reports rows for the given ID, or null if the lookup throws.
     */
    public static DataObject getReportDetails(Long reportId) {
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn("O365Reports", "REPORT_ID");
            Criteria criteria = new Criteria(col, reportId, 0);
            dataObj = CommonUtil.getPersistence().get("O365Reports", criteria);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return dataObj;
    }

    /**
     * Treats the picker value as local time in the user's zone and subtracts that zone's raw
     * offset; with an offset of 19800000 ms, 1000000000 becomes 980200000. The raw offset does not
     * include daylight saving.
     */
    public static long getUTCMillisFromDatePicker(long userID, long datePickerMillis) {
        return datePickerMillis - TimeZoneHandler.getSimpleDateFormat(userID).getTimeZone().getRawOffset();
    }

    static {
        logger = Logger.getLogger("Component Utils");
    }
}
