/*
 * Keeps a list of address strings for a template field as one child row per address, linked to a
 * parent ADSTemplateFieldValues row by FIELD_VALUES_ID. saveValue splits each entry of a JSON
 * array into ADDRESS_TYPE, ADDRESS and an optional PHONE_CONTEXT. getValue joins the rows back
 * into strings of the form TYPE:ADDRESS or TYPE:ADDRESS;phone-context=CONTEXT. Failures are
 * logged, with getValue falling back to this.value and saveValue returning null.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;

public class AddressModifyComponent extends ReportPopupComponent {

    @Override
    public String getValue(DataObject valueDO) {
        try {
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    Iterator<Row> dataRows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    JSONArray values = new JSONArray();
                    while (dataRows.hasNext()) {
                        Row valueRow = dataRows.next();
                        // Rows of type eum, in any case, are left out of the returned list even
                        // though they are stored.
                        if("eum".equalsIgnoreCase(valueRow.get("ADDRESS_TYPE").toString())){
                            continue;
                        }
                        String value = "";
                        value += valueRow.get("ADDRESS_TYPE") + ":";
                        value += valueRow.get("ADDRESS");
                        if (valueRow.get("PHONE_CONTEXT") != null) {
                            value += ";phone-context=" + valueRow.get("PHONE_CONTEXT");
                        }
                        values.put(value);
                    }
                    return values.toString();
                }
                // Used only when no data table is configured; a null VALUE throws and ends in the
                // this.value fallback.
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
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0));
            if (row != null) {
                // The parent keeps no value of its own; the addresses go into the child rows.
                row.set("VALUE", null);
                valueDO.updateRow(row);
            } else {
                row = new Row("ADSTemplateFieldValues");
                row.set("TEMPLATE_COMP_UNIQUE_ID", this.fieldGroupId);
                row.set("FIELD_VALUE_MAP_ID", this.valueMapId);
                row.set("VALUE", null);
                valueDO.addRow(row);
            }
            Object fieldValId = row.get("FIELD_VALUES_ID");
            // Parsed before the data-table check, so a value that is not a JSON array fails the
            // call even when no data table is set.
            JSONArray valueArray = new JSONArray(value);
            if (this.dataTableName != null) {
                for (int i = 0; i < valueArray.length(); i++) {
                    // entries look like "type:address;phone-context=value"
                    String[] valueObj = valueArray.optString(i, null).split("[:;,=]");
                    Row valueRow = new Row(this.dataTableName);
                    valueRow.set("FIELD_VALUES_ID", fieldValId);
                    valueRow.set("ADDRESS_TYPE", valueObj[0]);
                    valueRow.set("ADDRESS", valueObj[1]);
                    if (valueObj.length > 3) {
                        valueRow.set("PHONE_CONTEXT", valueObj[3]);
                    }
                    valueDO.addRow(valueRow);
                }
            }
            return fieldValId;
        } catch (Exception e) {
            this.logger.log(Level.INFO, "Exception :", e);
        }
        return null;
    }
}
