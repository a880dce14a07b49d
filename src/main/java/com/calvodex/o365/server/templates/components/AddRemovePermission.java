/*
 * Stores and loads a permission-list field of a template as one parent row in
 * ADSTemplateFieldValues plus one child row per permission in the component's data table, linked
 * by FIELD_VALUES_ID. saveValue takes a JSON object holding a PERMISSIONS_ARRAY of entries with
 * ALLOW_OR_DISALLOW, PERMISSIONS and USERS, plus a top-level DISABLE_AUTOMAPPING flag that it
 * writes onto every child row. getValue rebuilds that same JSON shape from the rows. Both methods
 * catch and log any exception; getValue then returns the component's default this.value and
 * saveValue returns null.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddRemovePermission extends ReportPopupComponent {

    @Override
    public String getValue(DataObject valueDO) {
        try {
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    JSONObject valueObj = new JSONObject();
                    Iterator<Row> dataRows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    JSONArray permissions = new JSONArray();
                    while (dataRows.hasNext()) {
                        Row valueRow = dataRows.next();
                        JSONObject permission = new JSONObject();
                        permission.put("ALLOW_OR_DISALLOW", valueRow.get("ALLOW_OR_DISALLOW"));
                        permission.put("PERMISSIONS", valueRow.get("PERMISSIONS"));
                        permission.put("USERS", valueRow.get("USERS"));
                        permissions.put(permission);
                        
                        // The flag is stored per child row, so each pass overwrites it and the
                        // last row read decides it; with no child rows the key is absent and
                        // PERMISSIONS_ARRAY is empty.
                        valueObj.put("DISABLE_AUTOMAPPING", valueRow.get("DISABLE_AUTOMAPPING"));
                    }
                    valueObj.put("PERMISSIONS_ARRAY", permissions);
                    return valueObj.toString();
                }
                // Without a data table the plain VALUE column is returned; a null VALUE throws
                // here and ends in the this.value fallback.
                return row.get("VALUE").toString();
            }
        } catch (Exception e) {
            this.logger.log(Level.INFO, "Exception :", e);
        }
        return this.value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            // Unlike getValue, the parent row is looked up by field group only; an existing row
            // has VALUE cleared because the data is kept in the child rows.
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0));
            if (row != null) {
                row.set("VALUE", null);
                valueDO.updateRow(row);
            } else {
                row = new Row("ADSTemplateFieldValues");
                row.set("TEMPLATE_COMP_UNIQUE_ID", this.fieldGroupId);
                row.set("FIELD_VALUE_MAP_ID", this.valueMapId);
                row.set("VALUE", null);
                valueDO.addRow(row);
            }

            // Read after addRow or updateRow so the child rows carry the ID the data object holds
            // for this parent row.
            Object fieldValId = row.get("FIELD_VALUES_ID");
            JSONObject valueObj = new JSONObject(value);

            if (this.dataTableName != null) {
                JSONArray permissions = valueObj.optJSONArray("PERMISSIONS_ARRAY");
                if (permissions != null) {
                    for (int i = 0; i < permissions.length(); i++) {
                        Row valueRow = new Row(this.dataTableName);
                        // Example: {"DISABLE_AUTOMAPPING":true,"PERMISSIONS_ARRAY":[{...},{...}]}
                        // gives two child rows, each with DISABLE_AUTOMAPPING true; a missing flag
                        // is stored as false and missing entry keys as null.
                        valueRow.set("DISABLE_AUTOMAPPING", valueObj.optBoolean("DISABLE_AUTOMAPPING"));
                        valueRow.set("FIELD_VALUES_ID", fieldValId);
                        JSONObject permission = permissions.getJSONObject(i);
                        valueRow.set("ALLOW_OR_DISALLOW", permission.optString("ALLOW_OR_DISALLOW", null));
                        valueRow.set("PERMISSIONS", permission.optString("PERMISSIONS", null));
                        valueRow.set("USERS", permission.optString("USERS", null));
                        valueDO.addRow(valueRow);
                    }
                }
            }
            return fieldValId;
        } catch (Exception e) {
            this.logger.log(Level.INFO, "Exception :", e);
        }
        return null;
    }
}
