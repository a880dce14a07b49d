/*
 * Stores and reads a date range for one template field. saveValue creates the field's value row
 * through the parent, then adds one data-table row holding START_DATE, END_DATE and an optional
 * RELATIVE_PERIOD under that row's FIELD_VALUES_ID. getValue looks up the same rows and rebuilds
 * the comma-separated "start,end[,relative]" text.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.logging.Level;

import org.json.JSONObject;

public class DatePickerComponent extends AbstractComponent {

    @Override
    public String getValue(DataObject valueDO) {
        try {
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));

            if (row != null) {
                String value = "";
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                // Without a data table the date text is kept directly in the VALUE column, so it
                // is returned as stored.
                if (this.dataTableName != null) {
                    Row valueRow = valueDO.getRow(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    if (valueRow != null) {
                        JSONObject dateObj = new JSONObject();
                        dateObj.put("START_DATE", valueRow.get("START_DATE"));
                        dateObj.put("END_DATE", valueRow.get("END_DATE"));
                        dateObj.put("RELATIVE_TIME_PERIOD", valueRow.get("RELATIVE_PERIOD"));
                        // An example: stored dates 100 and 200 give "100,200" here, before any
                        // relative period is appended.
                        value = dateObj.get("START_DATE").toString() + "," + dateObj.get("END_DATE").toString();
                        // Only the literal "undefined" skips the relative part. A null
                        // RELATIVE_PERIOD, left when saveValue got only two parts, still takes
                        // this branch.
                        if (!"undefined".equals(valueRow.get("RELATIVE_PERIOD"))) {
                            CommonUtil.setRelativeTimePeriod(dateObj);
                            value = value + "," + dateObj.get("RELATIVE_TIME_PERIOD");
                            return value;
                        }
                    }
                    // An empty string is returned when the field row exists but has no matching
                    // date row.
                    return value;
                }
                return row.get("VALUE").toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return this.value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            // The field's own value row is created first, with no value, so its FIELD_VALUES_ID
            // can link the date row.
            Object fieldValId = super.saveValue(valueDO, null, null);
            if (this.dataTableName != null) {
                Row valueRow = new Row(this.dataTableName);
                valueRow.set("FIELD_VALUES_ID", fieldValId);
                // Expects "start,end[,relative]" with numeric start and end. An example:
                // "100,200,X" stores 100, 200 and "X". Fewer than two parts or a non-numeric part
                // throws and returns null.
                String[] values = value.split(",");
                valueRow.set("START_DATE", Long.valueOf(Long.parseLong(values[0])));
                valueRow.set("END_DATE", Long.valueOf(Long.parseLong(values[1])));
                if (values.length > 2) {
                    valueRow.set("RELATIVE_PERIOD", values[2]);
                }
                valueDO.addRow(valueRow);
            }
            return fieldValId;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return null;
    }

}
