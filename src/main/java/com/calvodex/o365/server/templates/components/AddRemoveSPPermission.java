/*
 * Stores and loads a single site-permission change for a template field as a parent row in
 * ADSTemplateFieldValues and a child row in the component's data table, linked by FIELD_VALUES_ID.
 * saveValue maps the client's JSON to columns, storing the "Allow" choice as a boolean and WEB_URL
 * under SITE. getValue reverses that mapping and adds resource keys that the summary view uses.
 * Exceptions in either method are logged; getValue then returns this.value and saveValue returns
 * null.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class AddRemoveSPPermission extends ReportPopupComponent {

    @Override
    public String getValue(DataObject valueDO) {
        try {
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    Iterator<Row> dataRows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    // One object is reused for all matching child rows, so each row overwrites the
                    // same keys and the last row read is returned; with no rows, "{}" is returned.
                    JSONObject permission = new JSONObject();
                    while (dataRows.hasNext()) {
                        Row valueRow = dataRows.next();
                        // Unboxing cast: a null ALLOW_OR_DISALLOW column throws and ends in the
                        // this.value fallback.
                        boolean allowOrDisallow = (boolean) valueRow.get("ALLOW_OR_DISALLOW");
                        permission.put("ALLOW_OR_DISALLOW", allowOrDisallow ? "Allow" :  "Disallow");
                        permission.put("PERMISSIONS", valueRow.get("PERMISSIONS"));
                        permission.put("WEB_URL", valueRow.get("SITE"));
                        permission.put("BREAK_ROLE_INHERITANCE", valueRow.get("BREAK_ROLE_INHERITANCE"));
                        permission.put("PERMISSION_DISPLAY_NAMES", valueRow.get("PERMISSION_DISPLAY_NAMES"));
                        
                        // These values are resource-bundle keys, not display text; SITE is sent
                        // twice, as WEB_URL and as OBJECT_VALUE.
                        permission.put("OBJECT_DISPLAY_NAME", "o365.jobs.summary_view.site");
                        permission.put("OBJECT_VALUE", valueRow.get("SITE"));
                        permission.put("PERMISSION_DISPLAY_NAME", allowOrDisallow ? "o365.jobs.summary_view.permission_added" :  "o365.jobs.summary_view.permission_removed");
                    }
                    return permission.toString();
                }
            }
        } catch (Exception e) {
            this.logger.log(Level.INFO, "Exception while fetching from O365SPPermissionFieldValues :", e);
        }
        // Also reached when no data table is set, since this component never reads the parent's
        // VALUE column.
        return this.value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0));
            if (row != null) {
                // The existing parent row is passed back unchanged; this component does not touch
                // its VALUE column.
                valueDO.updateRow(row);
            } else {
                row = new Row("ADSTemplateFieldValues");
                row.set("TEMPLATE_COMP_UNIQUE_ID", this.fieldGroupId);
                row.set("FIELD_VALUE_MAP_ID", this.valueMapId);
                valueDO.addRow(row);
            }
            
            Object fieldValId = row.get("FIELD_VALUES_ID");
            JSONObject valueObj = new JSONObject(value);
            if (this.dataTableName != null) {
                if (valueObj != null) {
                    Row valueRow = new Row(this.dataTableName);
                    valueRow.set("FIELD_VALUES_ID", fieldValId);
                    // Only "Allow", in any case, maps to true and any other text to false; a
                    // missing key throws and makes the method return null.
                    valueRow.set("ALLOW_OR_DISALLOW", valueObj.optString("ALLOW_OR_DISALLOW", null).equalsIgnoreCase("Allow"));
                    valueRow.set("PERMISSIONS", valueObj.optString("PERMISSIONS", null));
                    valueRow.set("SITE", valueObj.optString("WEB_URL", null));
                    // BREAK_ROLE_INHERITANCE defaults to true when the key is absent.
                    valueRow.set("BREAK_ROLE_INHERITANCE", valueObj.optBoolean("BREAK_ROLE_INHERITANCE", true));
                    valueRow.set("PERMISSION_DISPLAY_NAMES", valueObj.optString("PERMISSION_DISPLAY_NAMES", null));
                    valueDO.addRow(valueRow);
                }
            }
            return fieldValId;
        } catch (Exception e) {
            this.logger.log(Level.INFO, "Exception while updating from O365SPPermissionFieldValues  :", e);
        }
        return null;
    }
}
