/*
 * Reads and writes a mailbox folder permission setting, stored as one ADSTemplateFieldValues row
 * plus, when dataTableName is set, one data-table row per permission entry linked by
 * FIELD_VALUES_ID. getValue turns those rows into a JSON string holding PERMISSIONS_ARRAY and a
 * single SEND_NOTIFICATION_TO_USER flag, and saveValue parses the same JSON shape back into rows,
 * so the two methods round-trip. Both catch every exception and log it; getValue then falls back
 * to this.value and saveValue to null.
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

public class MailboxFolderPermission extends ReportPopupComponent
{

    @Override
    public String getValue(DataObject valueDO)
    {
        try
        {
            // The parent row must match both this.valueMapId and this.fieldGroupId; with no match
            // the method skips ahead to returning this.value.
            final Row rowDO = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), (Object)this.fieldGroupId, 0)));
            if (rowDO != null) {
                final Long filedValueId = (Long)rowDO.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    final JSONObject valueObj = new JSONObject();
                    final Iterator<Row> rows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), (Object)filedValueId, 0));
                    final JSONArray permissions = new JSONArray();
                    while (rows.hasNext()) {
                    	final Row valueRow = rows.next();
                        final JSONObject permission = new JSONObject();
                        permission.put("EDITOR_PERMISSIONS", valueRow.get("EDITOR_PERMISSIONS"));
                        permission.put("IS_CUSTOM", valueRow.get("IS_CUSTOM"));
                        permission.put("PERMISSIONS", valueRow.get("PERMISSIONS"));
                        permission.put("USERS", valueRow.get("USERS"));
                        permissions.put((Object)permission);
                        // Every saved row carries the same notification flag, so overwriting it on
                        // each row and keeping the last one recovers it. With no data rows the key
                        // is never set, and the result holds only an empty PERMISSIONS_ARRAY.
                        valueObj.put("SEND_NOTIFICATION_TO_USER", valueRow.get("SEND_NOTIFICATION_TO_USER"));
                    }
                    valueObj.put("PERMISSIONS_ARRAY", (Object)permissions);
                    return valueObj.toString();
                }
                // Without a data table the plain VALUE column is returned; if that column is null
                // the resulting exception is caught and this.value is returned instead.
                return rowDO.get("VALUE").toString();
            }
        }
        catch (Exception ex) {
            MailboxFolderPermission.logger.log(Level.INFO, "Exception :", ex);
        }
        return this.value;
    }
    
    @Override
    public Object saveValue(final DataObject valueDO, final String value, final String valueDisplayName) {
        try {
            // A value that is not valid JSON throws here, is logged, and the method returns null
            // without touching valueDO.
            final JSONObject valueObj = new JSONObject(value);
            // An existing parent row is matched by TEMPLATE_COMP_UNIQUE_ID alone and its VALUE is
            // cleared, because the content lives in the per-permission rows; otherwise a new
            // parent row is added with VALUE null.
            Row rowDO = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), (Object)this.fieldGroupId, 0));
            if (rowDO != null) {
                rowDO.set("VALUE", (Object)null);
                valueDO.updateRow(rowDO);
            }
            else {
                rowDO = new Row("ADSTemplateFieldValues");
                rowDO.set("TEMPLATE_COMP_UNIQUE_ID", (Object)this.fieldGroupId);
                rowDO.set("FIELD_VALUE_MAP_ID", (Object)this.valueMapId);
                rowDO.set("VALUE", (Object)null);
                valueDO.addRow(rowDO);
            }
            // Read after the row has been added to or updated in valueDO, so the child rows are
            // linked to the id held by that row.
            final Object fieldValId = rowDO.get("FIELD_VALUES_ID");
            if (this.dataTableName != null) {
                final JSONArray permissions = valueObj.optJSONArray("PERMISSIONS_ARRAY");
                // A missing PERMISSIONS_ARRAY still leaves the parent row in place and returns its
                // id with no child rows.
                if (permissions == null) {
                    return fieldValId;
                }
                for (int i = 0; i < permissions.length(); ++i) {
                    final Row permissionRowDO = new Row(this.dataTableName);
                    // An absent flag is stored as null; a non-boolean value makes getBoolean
                    // throw, which aborts the save with null.
                    permissionRowDO.set("SEND_NOTIFICATION_TO_USER", valueObj.has("SEND_NOTIFICATION_TO_USER") ? Boolean.valueOf(valueObj.getBoolean("SEND_NOTIFICATION_TO_USER")) : null);
                    permissionRowDO.set("FIELD_VALUES_ID", fieldValId);
                    final JSONObject permission = permissions.getJSONObject(i);
                    // Keys missing from the entry are stored as null rather than as an empty
                    // string, for each of the four permission columns.
                    permissionRowDO.set("EDITOR_PERMISSIONS", permission.has("EDITOR_PERMISSIONS") ? permission.optString("EDITOR_PERMISSIONS", (String)null) : null);
                    permissionRowDO.set("IS_CUSTOM", permission.has("IS_CUSTOM") ? Boolean.valueOf(permission.getBoolean("IS_CUSTOM")) : null);
                    permissionRowDO.set("PERMISSIONS", permission.optString("PERMISSIONS", (String)null));
                    permissionRowDO.set("USERS", permission.optString("USERS", (String)null));
                    valueDO.addRow(permissionRowDO);
                }
            }
            return fieldValId;
        }
        catch (Exception ex) {
            MailboxFolderPermission.logger.log(Level.INFO, "Exception :", ex);
            return null;
        }
    }
}
