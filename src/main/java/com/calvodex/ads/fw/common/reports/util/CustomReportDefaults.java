/*
 * Builds the rows in FwReportsVsADSFields that tie a report to its table columns and adds them to
 * the caller's DataObject. The rows come either from a comma-separated default list, read once
 * from the reports properties when the class loads, or from column name/value pairs supplied by
 * the caller. Setting a default view is handed to the configured custom reports adapter.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.reports.adapter.CustomReportsAdapter;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class CustomReportDefaults
{

    private static String[] defaultTableFields;
    private final static Logger LOGGER = Logger.getLogger(CustomReportDefaults.class.getName());

    static
    {
        try
        {
            String defaultFields = ReportsUtil.getPropertyValue("DEFAULT_TABLE_FIELDS", "").toString();
            // The empty check matters because splitting an empty string yields one empty element,
            // which would add a column with no name.
            defaultTableFields = defaultFields.isEmpty() ? new String[0] : defaultFields.split(",");
        }
        catch (final Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting default table fields", e);
        }
    }

    public static void setDefaultADSTableFields(DataObject dObj, Object reportId) throws DataAccessException
    {
        HashMap<String, Long> fieldNameVsIdMap = new HashMap<>();
        // An empty property gives no fields, so no column rows are added.
        if (defaultTableFields.length > 0)
        {
            fieldNameVsIdMap = ReportsUtil.getFieldIds(defaultTableFields);
        }
        Row row;
        // Priorities are 1-based and follow the order of names in the property. A name missing
        // from the returned map gets a null FIELD_ID.
        for (int i = 0; i < defaultTableFields.length; i++)
        {
            row = new Row("FwReportsVsADSFields");
            row.set("REPORT_ID", reportId);
            row.set("FIELD_ID", fieldNameVsIdMap.get(defaultTableFields[i]));
            row.set("DISPLAY_NAME", defaultTableFields[i]);
            row.set("PRIORITY", i + 1);
            row.set("IS_ENABLED", true);
            dObj.addRow(row);
        }
    }

    public static void setCustomADSTableFields(DataObject dObj, Object reportId, JSONArray adsTableDetails) throws DataAccessException
    {
        for (int i = 0; i < adsTableDetails.length(); i++)
        {
            Row reportColumnRow = new Row("FwReportsVsADSFields");
            reportColumnRow.set("REPORT_ID", reportId);
            // COLUMNNAME and COLUMNVALUE are parallel arrays, so name j is set to value j. The
            // loop runs over the names, so a shorter value array makes get throw a JSONException.
            for (int j = 0; j < adsTableDetails.getJSONObject(i).getJSONArray("COLUMNNAME").length(); j++)
            {
                reportColumnRow.set(adsTableDetails.getJSONObject(i).getJSONArray("COLUMNNAME").getString(j),
                        adsTableDetails.getJSONObject(i).getJSONArray("COLUMNVALUE").get(j));
            }
            dObj.addRow(reportColumnRow);
        }
    }

    public static void setDefaultView(DataObject dObj, Object reportId, long userId) throws Exception
    {
        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();
        // With no adapter configured, no view is set and no error is raised.
        if (customReportsAdapter != null)
        {
            customReportsAdapter.setDefaultView(dObj, reportId, userId);
        }
    }

}
