/*
 * Fills a DataObject with default content for a custom report. Default column rows come from the
 * DEFAULT_TABLE_FIELDS property, read once when the class loads. setDefaultADSTableFields resolves
 * all field IDs in a single lookup, then adds one FwReportsVsADSFields row per field.
 * setDefaultView passes the view setup to an adapter and does nothing if the factory returns none.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.reports.adapter.CustomReportsAdapter;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomReportDefaults {
    /**
     * Set by the static block; it stays null if reading the property throws.
     */
    private static String[] defaultTableFields;

    private static final Logger LOGGER = Logger.getLogger(CustomReportDefaults.class.getName());

    static {
        try {
            // The property is a comma-separated list of field names. An empty value yields an
            // empty array, so no columns are added by default.
            String fieldsValue = ReportsUtil.getPropertyValue("DEFAULT_TABLE_FIELDS", "").toString();
            defaultTableFields = fieldsValue.isEmpty() ? new String[0] : fieldsValue.split(",");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting default table fields", e);
        }
    }

    public static void setDefaultADSTableFields(DataObject dObj, Object reportId) throws DataAccessException {

        HashMap<String, Long> fieldNameVsIdMap = new HashMap<>();

        // With no configured fields, the ID lookup is skipped and the loop adds no rows.
        if(defaultTableFields.length > 0){
            fieldNameVsIdMap = ReportsUtil.getFieldIds(defaultTableFields);
        }
        for (int i = 0; i < defaultTableFields.length; i++) {
            Row row = new Row("FwReportsVsADSFields");
            row.set("REPORT_ID", reportId);
            // A name absent from the lookup result gets a null FIELD_ID.
            row.set("FIELD_ID", fieldNameVsIdMap.get(defaultTableFields[i]));
            row.set("DISPLAY_NAME", defaultTableFields[i]);
            // PRIORITY follows property order and starts at 1, so "a,b" gives a=1 and b=2.
            row.set("PRIORITY", i + 1);
            dObj.addRow(row);
        }
    }

    public static void setDefaultView(DataObject dObj, Object reportId, long userId) throws Exception {
        CustomReportsAdapter customReportsAdapter = ReportsFactory.getInstance().getCustomReportsAdapter();
        if (customReportsAdapter != null) {
            customReportsAdapter.setDefaultView(dObj, reportId, userId);
        }
    }

}
