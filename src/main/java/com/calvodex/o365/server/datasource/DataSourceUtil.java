/*
 * Reads and writes data source configurations, each stored as a row in O365DataSourceConfig plus a
 * row in a table for its kind: file, report or application. getConfiguration loads those rows and
 * passes them to a handler class created by reflection, which builds the configuration JSON.
 * saveDataSource picks a writer by DATA_SOURCE_TYPE. The writers only add, update or delete rows
 * in the DataObject the caller passes in, and none of them commits it. The report writer also
 * keeps the filter rule link and the O365DataSourceDefinition parameter rows in step with the
 * request. The remaining helpers read a source's constraints, advance the CSV read counter, turn
 * stored parameters into filters and look up a sample file URL.
 */
package com.calvodex.o365.server.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.datasource.report.ReportConfigImpl;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.scheduler.ReportsScheduleExecutor;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.calvodex.o365.server.util.FeatureUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceUtil extends DataSourceConstants
{
    /**
     * Returns the handler's JSON on success. If any step throws, such as a missing row, an unknown
     * class name or an error in the handler, the error is logged and the local object is returned
     * instead. That object is empty, or holds only HANDLER_CLASS if the failure came after it was
     * set.
     */
    public static JSONObject getConfiguration(Long dataSourceConfigId, Long userId)
    {
        JSONObject configuration = new JSONObject();
        
        List<String> configTables = new ArrayList<>();
        // The tables in this list are passed to the fetch as optional, so a data source of one
        // kind still loads when it has no rows in the other kinds' tables.
        List<String> optionalConfigTables = new ArrayList<>();
        
        configTables.add("O365DataSourceTypes");
        configTables.add("O365DataSourceConfig");
        configTables.add("O365ReportDataSource");
        configTables.add("O365ReportDataSourceColumn");
        configTables.add("O365ReportDataSourceVsFilterRule");
        configTables.add("O365FileDataSource");
        configTables.add("O365ThirdPartyDataSource");

        optionalConfigTables.add("O365ReportDataSource");
        optionalConfigTables.add("O365ReportDataSourceColumn");
        optionalConfigTables.add("O365ReportDataSourceVsFilterRule");
        optionalConfigTables.add("O365FileDataSource");
        optionalConfigTables.add("O365ThirdPartyDataSource");
        
        try
        {
            // Fetches every listed table for the one config id. A missing config row ends in an
            // exception, which the catch turns into the fallback return.
            DataObject dataSourceDo = CommonUtil.getPersistenceLite().get(configTables, optionalConfigTables, new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), dataSourceConfigId, 0));
            
            Row dataSourceTypeRow = dataSourceDo.getFirstRow("O365DataSourceTypes");
            Row dataSourceRow = dataSourceDo.getFirstRow("O365DataSourceConfig");
            // The data source's own handler class overrides the one of its type
            String implClassName = (String) ((dataSourceRow.get("HANDLER_CLASS") != null) ? dataSourceRow.get("HANDLER_CLASS") : dataSourceTypeRow.get("HANDLER_CLASS"));
           
            configuration.put("HANDLER_CLASS", implClassName);
            
            // The handler class must have a public constructor that takes an ADSResourceBundle,
            // and the bundle is chosen for the given user. Any reflection failure falls through to
            // the catch.
            DataSourceConfig dataSourceConfig = (DataSourceConfig) Class.forName(implClassName).getConstructor(ADSResourceBundle.class).newInstance(HDTAuthHandler.getDefaultADSResourceBundle(userId));
            // The handler receives only the rows of the listed tables that hang off this config
            // row.
            JSONObject config = dataSourceConfig.getConfiguration(dataSourceDo.getDataObject(configTables, dataSourceRow));
            
            // The handler returns its own object, so the class name is written again here. The
            // earlier put only serves the fallback return.
            config.put("HANDLER_CLASS", implClassName);
            
            return config;
        }
        
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "DataSourceUtil -> getConfiguration", e);
        }
        
        return configuration;
    }

    /**
     * Fills the caller's details in place instead of returning a result. The config row's columns
     * are copied first. For CSV and report sources, the file or report row is then merged in, and
     * any column with the same name overwrites the earlier value. Other types get only the config
     * columns.
     */
    public static void getDataSourceById(Long id, JSONObject details) throws DataAccessException, JSONException
    {
        Criteria c = new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), id, 0);
        List<String> tables = new ArrayList<>();
        tables.add("O365DataSourceConfig");
        tables.add("O365FileDataSource");
        tables.add("O365ReportDataSource");
        
        List<String> options = new ArrayList<>();
        options.add("O365FileDataSource");
        options.add("O365ReportDataSource");
        
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, options, c);
        Row r = dataObject.getFirstRow("O365DataSourceConfig");
        
        DBUtil.rowToJson(r, details);
     
        // DATA_SOURCE_TYPE must have been copied from the config row, or getInt throws
        // JSONException.
        if(DataSourceType.CSV.getDataSourceType()==details.getInt("DATA_SOURCE_TYPE"))
        {
            r = dataObject.getFirstRow("O365FileDataSource");
            DBUtil.rowToJson(r, details);
        }
        else if(DataSourceType.REPORT.getDataSourceType()==details.getInt("DATA_SOURCE_TYPE"))
        {
            r = dataObject.getFirstRow("O365ReportDataSource");
            DBUtil.rowToJson(r, details);
        }
    }

    /**
     * Returns the saved config row. It returns null for an unknown type, and for a DB type while
     * app integration is switched off. A missing DATA_SOURCE_TYPE throws JSONException.
     */
    public static Row saveDataSource(JSONObject datasource, DataObject writableDataObject) throws JSONException, DataAccessException
    {

        if(DataSourceType.REPORT.getDataSourceType()==datasource.getInt("DATA_SOURCE_TYPE"))
        {
            return addOrUpdateReportDataSource(datasource,writableDataObject);
        }
        else if(DataSourceType.CSV.getDataSourceType()==datasource.getInt("DATA_SOURCE_TYPE"))
        {
            return createFileDataSource(datasource, writableDataObject);
        }
        else if(DataSourceType.DB.getDataSourceType()==datasource.getInt("DATA_SOURCE_TYPE") &&
                FeatureUtil.isAppIntegrationEnable())
        {
            return createDBDataSource(datasource,writableDataObject);
        }
        return null;
    }

    /**
     * Saves an application-backed source as a config row plus an O365AppDataSource row. A request
     * without DATA_SOURCE_CONFIG_ID creates both rows.
     */
    public static Row createDBDataSource(JSONObject datasource, DataObject writableDataObject) throws JSONException,
            DataAccessException
    {
        Long dsId = null;
        boolean isNewRow = false;
        if(datasource.has("DATA_SOURCE_CONFIG_ID")){
            dsId = datasource.getLong("DATA_SOURCE_CONFIG_ID");
        }
        Row r,row;
        if(dsId==null)
        {
            isNewRow = true;
            r = new Row("O365DataSourceConfig");
            row = new Row("O365AppDataSource");
            // The app row copies whatever id value the new config row holds, so the two stay
            // linked once they are added together.
            row.set("DATA_SOURCE_CONFIG_ID",r.get("DATA_SOURCE_CONFIG_ID"));
        }
        else
        {
            r = writableDataObject.getRow("O365DataSourceConfig", new Criteria( Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), dsId, 0));
            row = writableDataObject.getRow("O365AppDataSource", new Criteria( Column.getColumn("O365AppDataSource", "DATA_SOURCE_CONFIG_ID"), writableDataObject.getRow("O365DataSourceConfig").get("DATA_SOURCE_CONFIG_ID"), 0));
            if(r==null)
            {
                r= new Row("O365DataSourceConfig");
            }
            if(row==null)
            {
                row = new Row("O365AppDataSource");
                row.set("DATA_SOURCE_CONFIG_ID",r.get("DATA_SOURCE_CONFIG_ID"));
                isNewRow = true;
            }
        }
        // Without CONFIG_NAME, the current time in milliseconds is used as a name, written as a
        // string of digits.
        r.set("CONFIG_NAME",datasource.optString("CONFIG_NAME",String.valueOf(System.currentTimeMillis())));
        r.set("DATA_SOURCE_TYPE",DataSourceType.DB.getDataSourceType());
        // CREATED_BY is required, because get throws JSONException when the key is absent.
        r.set("CREATED_BY",datasource.get("CREATED_BY"));
        // optLong yields 0 when APPLICATION_ID is absent.
        row.set("APP_CONFIG_ID", datasource.optLong("APPLICATION_ID"));

        // The two rows are added or updated separately. The config row follows whether an id was
        // supplied, and the app row follows whether an existing app row was found.
        if(dsId==null)
            writableDataObject.addRow(r);
        else
            writableDataObject.updateRow(r);

        if(isNewRow)
            writableDataObject.addRow(row);
        else
            writableDataObject.updateRow(row);

        return r;
    }

    /**
     * Saves a CSV source as a config row plus an O365FileDataSource row, and returns the config
     * row.
     */
    public static Row createFileDataSource(JSONObject datasource, DataObject writableDataObject) throws JSONException, DataAccessException
    {
        Row r;
        Long dsId = null;
        if(datasource.has("DATA_SOURCE_CONFIG_ID")){
            dsId = datasource.getLong("DATA_SOURCE_CONFIG_ID");
        }
        if(dsId==null)
        {
            r = new Row("O365DataSourceConfig");
        }
        else
        {
            r = writableDataObject.getRow("O365DataSourceConfig", new Criteria( Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), dsId, 0));
            if(r==null)
            {
                r= new Row("O365DataSourceConfig");
            }
        }
        r.set("CONFIG_NAME",datasource.optString("CONFIG_NAME",String.valueOf(System.currentTimeMillis())));
        r.set("DATA_SOURCE_TYPE",DataSourceType.CSV.getDataSourceType());
        r.set("CREATED_BY",datasource.get("CREATED_BY"));
        if(dsId==null)
        {
            writableDataObject.addRow(r);
        }
        else
        {
            writableDataObject.updateRow(r);
        }
        // The file row is looked up by the requested id. For a new source no existing row is
        // expected, so a fresh one is built.
        Row file = writableDataObject.getRow("O365FileDataSource", new Criteria( Column.getColumn("O365FileDataSource", "FILE_CONFIG_ID"), dsId, 0));
        boolean isNew = false;
        if(file == null)
        {
            isNew = true;
            file = new Row("O365FileDataSource");
        }
        // The link uses the config row's id rather than dsId, so a newly created config row is
        // referenced correctly.
        file.set("FILE_CONFIG_ID", r.get("DATA_SOURCE_CONFIG_ID"));
        if(!isNew)
        {
            // Reading restarts from the beginning when the file changes or a reset is requested
            String path = datasource.optString("FILE_URL", null);
            String old = (String) file.get("FILE_URL");
            // The comparison ignores case. For example, an old value of "Data.csv" and a new value
            // of "data.CSV" count as unchanged. A missing new path with a stored old one counts as
            // changed, and two nulls count as unchanged.
            boolean pathChanged = path == null ? old != null : !path.equalsIgnoreCase(old);
            boolean resetCSV = datasource.optBoolean("RESET_CSV", false);
            if(pathChanged || resetCSV)
            {
                // Clearing the counter makes the next read start from the first line. New rows
                // never pass through this block.
                file.set("LAST_READ_LINES", null);
            }
        }
        // An absent FILE_URL is stored as null.
        file.set("FILE_URL", datasource.optString("FILE_URL", null));
        file.set("FILE_TYPE", "CSV");
        // optBoolean gives false when NEW_DATA_ONLY is absent.
        file.set("NEW_DATA_ONLY", datasource.optBoolean("NEW_DATA_ONLY"));
        if(isNew)
        {
            writableDataObject.addRow(file);
        }
        else
        {
            writableDataObject.updateRow(file);
        }
        return r;
    }
    
    /**
     * Saves a report source: the config row, the O365ReportDataSource row, and optionally the
     * filter rule link and the parameter rows. DATA_SOURCE_DETAILS and its REPORT_ID are required,
     * or JSONException is thrown.
     */
    public static Row addOrUpdateReportDataSource(JSONObject datasource, DataObject writableDataObject) throws JSONException, DataAccessException
    {
        JSONObject details = datasource.getJSONObject("DATA_SOURCE_DETAILS");
        
        Row r;
        Long dsId = null;
        if(datasource.has("DATA_SOURCE_CONFIG_ID")){
            dsId = datasource.getLong("DATA_SOURCE_CONFIG_ID");
        }
        if(dsId==null)
        {
            r = new Row("O365DataSourceConfig");
        }
        else
        {
            r = writableDataObject.getRow("O365DataSourceConfig", new Criteria( Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), dsId, 0));
            if(r==null)
            {
                r= new Row("O365DataSourceConfig");
            }
        }
        // The name falls back in order: CONFIG_NAME, then the report's REPORT_NAME, then the
        // current time in milliseconds.
        r.set("CONFIG_NAME",datasource.optString("CONFIG_NAME", details.optString("REPORT_NAME", String.valueOf(System.currentTimeMillis()))));
        r.set("DATA_SOURCE_TYPE",DataSourceType.REPORT.getDataSourceType());
        r.set("CREATED_BY",datasource.get("CREATED_BY"));
        if(dsId==null)
        {
            writableDataObject.addRow(r);
        }
        else
        {
            writableDataObject.updateRow(r);
        }
        
        Row report = writableDataObject.getRow("O365ReportDataSource", new Criteria( Column.getColumn("O365ReportDataSource", "REPORT_CONFIG_ID"), dsId, 0));
        boolean first = false;
        if(report == null)
        {
            first = true;
            report = new Row("O365ReportDataSource");
        }
        report.set("REPORT_CONFIG_ID", r.get("DATA_SOURCE_CONFIG_ID"));
        report.set("REPORT_ID", details.get("REPORT_ID"));

        if (first)
        {
            writableDataObject.addRow(report);
        }
        else
        {
            writableDataObject.updateRow(report);
        }

        // The link row is fetched before branching, so both the update path and the delete paths
        // below can use it.
        Row ruleFilterRow = writableDataObject.getRow("O365ReportDataSourceVsFilterRule", new Criteria( Column.getColumn("O365ReportDataSourceVsFilterRule", "REPORT_CONFIG_ID"), dsId, 0));

        // When REPORT_COMPONENT_VALUES is absent, the parameter rows and the filter link are left
        // untouched.
        if(datasource.has("REPORT_COMPONENT_VALUES"))
        {
            if(datasource.getJSONObject("REPORT_COMPONENT_VALUES").has("PARAM_VALUE_MAP"))
            {
                JSONObject paramValues = datasource.getJSONObject("REPORT_COMPONENT_VALUES").getJSONObject("PARAM_VALUE_MAP");
                // A PARAM_VALUE_MAP with no FILTER_ARRAY is read as an empty filter array. The
                // array must be read before the removal.
                JSONArray filters = paramValues.has("FILTER_ARRAY") ? paramValues.getJSONArray("FILTER_ARRAY") : new JSONArray();
                if(paramValues.has("FILTER_ARRAY"))
                {
                    // Removing the key changes the caller's JSON. It keeps the filter array out of
                    // the key loop below, which would otherwise store it as a parameter.
                    paramValues.remove("FILTER_ARRAY");
                }
                if(filters.length()>0)
                {
                    // The rule helper returns a DataObject whose O365Rules row supplies the
                    // RULE_ID stored in the link.
                    DataObject ruleDO = RuleUtil.updateFilterToRuleDO(datasource, filters ,writableDataObject);
                    Row rule = ruleDO.getRow("O365Rules");

                    // The flag is reused, now to record whether the link row is new.
                    first = false;
                    if (ruleFilterRow == null)
                    {
                        first = true;
                        ruleFilterRow = new Row("O365ReportDataSourceVsFilterRule");
                    }

                    ruleFilterRow.set("REPORT_CONFIG_ID", r.get("DATA_SOURCE_CONFIG_ID"));
                    ruleFilterRow.set("RULE_ID", rule.get("RULE_ID"));

                    if (first)
                    {
                        writableDataObject.addRow(ruleFilterRow);
                    }
                    else
                    {
                        writableDataObject.updateRow(ruleFilterRow);
                    }
                }
                else
                {
                    if(ruleFilterRow!=null)
                    {
                        // An empty filter array deletes only the link row. The rule itself is not
                        // touched here.
                        writableDataObject.deleteRow(ruleFilterRow);
                    }
                }
                // Existing definition rows are reused in order; leftovers are removed afterwards
                Iterator<Row> p = writableDataObject.getRows("O365DataSourceDefinition");
    
                // JSONObject key order is not fixed, so a given parameter may land on a different
                // reused row. This is harmless because all three columns are rewritten.
                Iterator paramNames = paramValues.keys();
                while (paramNames.hasNext())
                {
                    String paramName = (String) paramNames.next();
                    Object paramValue = paramValues.get(paramName);
    
                    boolean isNew = false;
                    Row prm;
                    if (p.hasNext())
                    {
                        prm = p.next();
                    }
                    else
                    {
                        prm = new Row("O365DataSourceDefinition");
                        isNew = true;
                    }
                    prm.set("DATA_SOURCE_CONFIG_ID", r.get("DATA_SOURCE_CONFIG_ID"));
                    prm.set("PARAM_NAME", paramName);
                    prm.set("PARAM_VALUE", paramValue);
                    if (isNew)
                    {
                        writableDataObject.addRow(prm);
                    }
                    else
                    {
                        writableDataObject.updateRow(prm);
                    }
                }
                // Removes the reused rows that no parameter claimed, through the iterator.
                while (p.hasNext())
                {
                    p.next();
                    p.remove(); 
                }
            }
            else // Removes the data source values
            {
                // Without PARAM_VALUE_MAP, every parameter row and the filter link are removed.
                Iterator<Row> p = writableDataObject.getRows("O365DataSourceDefinition");
                while (p.hasNext())
                {
                    p.next();
                    p.remove(); 
                }
                if(ruleFilterRow!=null)
                {
                    writableDataObject.deleteRow(ruleFilterRow);
                }
            }
        }
        return  r;
    }

    /**
     * Returns an empty object when no config row exists. Otherwise it returns the schedule input
     * parameters built from the definition rows, plus FILTER_ARRAY when a filter rule is linked.
     */
    public static JSONObject getDataSourceConstraints(long dsId, ADSResourceBundle rb) throws DataAccessException, JSONException
    {
        JSONObject result = new JSONObject();
        List<String> tables = new ArrayList<>();
        tables.add("O365DataSourceConfig");
        tables.add("O365DataSourceDefinition");
        tables.add("O365ReportDataSource");
        tables.add("O365ReportDataSourceVsFilterRule");
        List<String> ops = new ArrayList<>();
        ops.add("O365DataSourceDefinition");
        ops.add("O365ReportDataSource");
        ops.add("O365ReportDataSourceVsFilterRule");

        DataObject dObj = CommonUtil.getPersistenceLite().get(tables,
                ops,
                new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), dsId, 0));
        if(!dObj.isEmpty())
        {
            result = SchedulerUtil.getScheduleInputParams(dObj, "O365DataSourceDefinition");
            // The filter rule table is optional in the fetch, so it may be missing from the
            // result.
            if(dObj.containsTable("O365ReportDataSourceVsFilterRule"))
            {
                Row config = dObj.getFirstRow("O365ReportDataSourceVsFilterRule");
                if(config != null && config.get("RULE_ID") != null)
                {
                    // The linked rule is turned back into the filter form, and its FILTERS array
                    // is exposed as FILTER_ARRAY.
                    JSONObject rule = ReportConfigImpl.convertRuleToFilter((Long)config.get("RULE_ID"), rb);
                    result.put("FILTER_ARRAY", rule.getJSONArray("FILTERS"));
                }
            }
        }
        return result;
    }

    /**
     * Writes straight to the database, unlike the staging writers above. Nothing happens when no
     * file row exists for the id.
     */
    public static void updateCSVLastReadLinesCount(Long id, int count) throws DataAccessException
    {
        DataObject dO = CommonUtil.getPersistenceLite().get("O365FileDataSource", new Criteria( Column.getColumn("O365FileDataSource", "FILE_CONFIG_ID"), id, 0));
        if(!dO.isEmpty())
        {
            Row r = dO.getFirstRow("O365FileDataSource");
            // With NEW_DATA_ONLY set, the count accumulates. For example, a stored 120 plus a
            // count of 30 gives 150, and a null stored value gives 30. Otherwise, including when
            // NEW_DATA_ONLY is null, the stored value becomes 30.
            if(r.get("NEW_DATA_ONLY") != null && (Boolean)r.get("NEW_DATA_ONLY"))
            {
                Integer lines = (Integer)r.get("LAST_READ_LINES");
                r.set("LAST_READ_LINES", lines != null ? lines + count : count);
            }
            else
            {
                r.set("LAST_READ_LINES", count);
            }
            dO.updateRow(r);
            CommonUtil.getPersistenceLite().update(dO);   
        }
    }

    /**
     * Loads every definition row of the source and lets the scheduler helper write the matching
     * filters into details.
     */
    public static void convertReportConfigToFilter(Long sourceId, JSONObject details) throws Exception
    {
        ArrayList<String> tableList = new ArrayList<>();
        tableList.add("O365DataSourceDefinition");
        Criteria c = new Criteria(Column.getColumn("O365DataSourceDefinition", "DATA_SOURCE_CONFIG_ID"), sourceId, 0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365DataSourceDefinition", c);
        ReportsScheduleExecutor.toFilter(details, dataObject, "O365DataSourceDefinition");
    }

    /**
     * Returns null when no data source has this name, or when the matching one has no file row.
     */
    public static String getSampleFileUrl(String configName) throws Exception
    {
        String sampleFileUrl = null;
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("O365DataSourceConfig"));
        selectQuery.addJoin(new Join("O365DataSourceConfig", "O365FileDataSource",
                new String[]{"DATA_SOURCE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, 2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("O365DataSourceConfig", "CONFIG_NAME"), configName, 0));
        selectQuery.addSelectColumn(Column.getColumn("O365DataSourceConfig", "*"));
        selectQuery.addSelectColumn(Column.getColumn("O365FileDataSource", "*"));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

        if(!dataObject.isEmpty() && dataObject.containsTable("O365FileDataSource"))
        {
            // Only one file row is read, so if several data sources share the name, just one of
            // their URLs is returned.
            Row row = dataObject.getRow("O365FileDataSource");
            sampleFileUrl = (String) row.get("SAMPLE_FILE_URL");
        }
        return sampleFileUrl;
    }
}
