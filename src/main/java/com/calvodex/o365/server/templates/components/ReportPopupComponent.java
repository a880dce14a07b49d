/*
 * Backs a template field whose value comes from a report popup and may hold several selected
 * objects. getReportData forwards the popup's config to ReportsActionHandler.getReport. When
 * dataTableName is set, saveValue stores one base entry plus one row per selected object, linked
 * by its FIELD_VALUES_ID. getValue and getDisplayValue read those rows back through the same key,
 * joining OBJECT or OBJECT_DISPLAY_NAME with commas; otherwise the base class handles storage and
 * the VALUE column is read.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class ReportPopupComponent extends AbstractComponent implements ComponentDataProvider {

    @Override
    public JSONObject getReportData(JSONObject config) {
        // Stays null when the report lookup throws, so callers get null rather than an exception.
        JSONObject result = null;
        try {
            result = ReportsActionHandler.getReport(config);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String getValue(DataObject valueDO) {
        try {
            // Finds this component's entry for the current value map by FIELD_VALUE_MAP_ID and
            // TEMPLATE_COMP_UNIQUE_ID.
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, QueryConstants.EQUAL)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    String values = null;
                    // Example: rows with OBJECT "u1" and "u2" give "u1,u2"; with no matching rows
                    // the result is null.
                    Iterator<Row> rows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, QueryConstants.EQUAL));
                    while (rows.hasNext()) {
                        Row valueRow = rows.next();
                        String object = (String) valueRow.get("OBJECT");
                        if (values == null) {
                            values = object;
                        } else {
                            values += ',' + object;
                        }
                    }
                    return values;
                } else {
                    return row.get("VALUE").toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        // Reached when no entry exists or a lookup threw, falling back to the value the component
        // already holds.
        return this.value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            if (this.dataTableName != null && value != null) {
                // The base save is called with a null value and display name, and the id it
                // returns links every per-object row added below.
                Object fieldValId = super.saveValue(valueDO, null, null);
                String[] values = value.split(",");
                // Display names are paired with values by index, so valueDisplayName must be
                // non-null with at least as many comma parts as value, otherwise the exception is
                // logged and null is returned. Example: "a,b" with "A,B" gives rows (a,A) and
                // (b,B).
                String[] valueDisplayNames = valueDisplayName.split(",");
                for (int i = 0; i < values.length; i++) {
                    Row valueRow = new Row(this.dataTableName);
                    valueRow.set("FIELD_VALUES_ID", fieldValId);
                    valueRow.set("OBJECT", values[i]);
                    valueRow.set("OBJECT_DISPLAY_NAME", valueDisplayNames[i]);
                    valueDO.addRow(valueRow);
                }
                return fieldValId;
            } else {
                return super.saveValue(valueDO, value, valueDisplayName);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return null;
    }

    @Override
    public String getDisplayValue(DataObject valueDO) {
        try {
            // Only the O365ReportPopupValues table is read for display names; any other or null
            // table name returns null.
            if (!"O365ReportPopupValues".equalsIgnoreCase(this.dataTableName)) {
                return null;
            }
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, QueryConstants.EQUAL)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    String values = null;
                    Iterator<Row> rows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, QueryConstants.EQUAL));
                    while (rows.hasNext()) {
                        Row valueRow = rows.next();
                        // Joins OBJECT_DISPLAY_NAME the same way getValue joins OBJECT, giving a
                        // comma-separated label string.
                        String object = (String) valueRow.get("OBJECT_DISPLAY_NAME");
                        if (values == null) {
                            values = object;
                        } else {
                            values += ',' + object;
                        }
                    }
                    return values;
                } else {
                    return row.get("VALUE").toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return this.value;
    }
}
