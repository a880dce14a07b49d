package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Report popup field whose value can be spread over a data table as one row per operation/object
 * pair, grouped back into a JSON object on read.
 */
public class CustomReportPopupComponent extends ReportPopupComponent implements ComponentDataProvider {

    @Override
    public JSONObject getReportData(JSONObject config) {
        // Stays null when the report lookup throws, so callers must handle a null result.
        JSONObject result = null;
        try {
            result = ReportsActionHandler.getReport(config);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }


    /**
     * The value of a custom report popup is a JSON object mapping each chosen operation
     * to a comma separated list of object ids:
     * {
     * 'operation_id' : 'obj_id1,obj_id2,obj_id3.....',
     * 'operation_id2' : 'obj_id1,obj_id2,obj_id3.....'
     * }
     * <p>
     * Each operation/object pair is stored as its own row in the data table
     * with the columns FIELD_VALUES_ID, OPERATION and OBJECT.
     * <p>
     * ADSTemplateFieldValues holds the row for the current field
     * (TEMPLATE_COMP_UNIQUE_ID) whose FIELD_VALUES_ID links to the data table rows.
     * If the data table rows carry no OPERATION, the plain value of the parent is returned.
     */

    @Override
    public String getValue(DataObject valueDO) {
        try {
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));

            if (row != null && this.dataTableName != null) {
                // Only the first data table row of this field is checked; if there is none or it has
                // no OPERATION the whole value is read the plain way by the parent.
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                Row firstValueRow = valueDO.getRow(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                if (firstValueRow == null || firstValueRow.get("OPERATION") == null) {
                    return super.getValue(valueDO);
                }
                JSONObject values = new JSONObject();
                // All data table rows sharing this field's FIELD_VALUES_ID belong to this field,
                // in whatever order the DataObject returns them.
                Iterator<Row> rows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                while (rows.hasNext()) {
                    Row valueRow = rows.next();
                    String object = (String) valueRow.get("OBJECT");
                    String operation = (String) valueRow.get("OPERATION");
                    // Rows of the same operation are joined, e.g. rows (op1,a), (op1,b), (op2,c)
                    // give {"op1":"a,b","op2":"c"}.
                    String val = values.optString(operation, null);
                    if (val == null) {
                        val = object;
                    } else {
                        val = val + "," + object;
                    }
                    values.put(operation, val);
                }

                return values.toString();
            }
            // Reached with a null row when the field has no stored value; the resulting exception
            // is logged and the default value is returned.
            return row.get("VALUE").toString();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return this.value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            if (JSONUtil.isValidJSONString(value) && this.dataTableName != null) {
                // The parent row is saved with no value, only to get the FIELD_VALUES_ID that
                // links the data table rows below.
                Object fieldValId = super.saveValue(valueDO, null, null);
                JSONObject operationVsValues = new JSONObject(value);
                for (String operation : operationVsValues.keySet()) {
                    // Each comma separated object becomes its own row, so "a,b" under one
                    // operation adds two rows; an empty string still adds one row with an empty
                    // OBJECT.
                    String[] values = operationVsValues.getString(operation).split(",");
                    for (String val : values) {
                        Row valueRow = new Row(this.dataTableName);
                        valueRow.set("FIELD_VALUES_ID", fieldValId);
                        valueRow.set("OBJECT", val);
                        valueRow.set("OPERATION", operation);
                        valueDO.addRow(valueRow);
                    }
                }
                return fieldValId;
            }
            // Values that are not JSON, or fields with no data table, are stored as a single plain
            // value by the parent.
            return super.saveValue(valueDO, value, valueDisplayName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return null;
    }

    @Override
    public String getDisplayValue(DataObject valueDO) {
        try {
            // Display names are built only for the O365ReportPopupValues table; a null
            // dataTableName throws here and falls through to the default value.
            if (!this.dataTableName.equalsIgnoreCase("O365ReportPopupValues")) {
                return null;
            }
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    String values = null;
                    Iterator<Row> rows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    while (rows.hasNext()) {
                        Row valueRow = rows.next();
                        // Joins OBJECT_DISPLAY_NAME of all linked rows across every operation,
                        // without grouping; null when no rows match.
                        String object = (String) valueRow.get("OBJECT_DISPLAY_NAME");
                        if (values == null) {
                            values = object;
                        } else {
                            values += ',' + object;
                        }
                    }
                    return values;
                }
                return row.get("VALUE").toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return this.value;
    }

}
