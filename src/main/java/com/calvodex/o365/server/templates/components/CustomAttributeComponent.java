/*
 * Saves and loads a list of custom attribute values for a template field, one child row per
 * attribute in the component's data table, keyed by the FIELD_VALUES_ID that the base class's
 * saveValue returns. JSON keys map to columns in both directions: SERVER_VALUE to
 * CUSTOM_ATTRIBUTE, CLIENT_VALUE to DISPLAY_NAME, and VALUE to VALUE. As a result, what getValue
 * returns has the shape saveValue accepts.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAttributeComponent extends AbstractComponent {

    @Override
    public String getValue(DataObject valueDO) {
        try {
            // The parent row must match both the value map and the field group; otherwise, or on
            // failure, this.value is returned.
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    JSONArray valueArray = new JSONArray();
                    Iterator<Row> rows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    while (rows.hasNext()) {
                        JSONObject valueObj = new JSONObject();
                        Row valueRow = rows.next();
                        valueObj.put("SERVER_VALUE", valueRow.get("CUSTOM_ATTRIBUTE"));
                        valueObj.put("CLIENT_VALUE", valueRow.get("DISPLAY_NAME"));
                        valueObj.put("VALUE", valueRow.get("VALUE"));
                        valueArray.put(valueObj);
                    }
                    return valueArray.toString();
                }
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
            // The base class call is given no value, and its return becomes the FIELD_VALUES_ID of
            // every child row and the result of this method.
            Object fieldValId = super.saveValue(valueDO, null, null);
            if (this.dataTableName != null) {
                JSONArray valueArray = new JSONArray(value);
                for (int i = 0; i < valueArray.length(); i++) {
                    JSONObject valueObj = valueArray.getJSONObject(i);
                    String attributeValue = valueObj.optString("VALUE", null);
                    // Entries with a blank VALUE are dropped, so
                    // [{"SERVER_VALUE":"a","VALUE":""},{"SERVER_VALUE":"b","VALUE":"x"}] stores
                    // only the row for b.
                    if (!StringUtils.isBlank(attributeValue)) {
                        Row valueRow = new Row(this.dataTableName);
                        valueRow.set("VALUE", attributeValue);
                        valueRow.set("CUSTOM_ATTRIBUTE", valueObj.optString("SERVER_VALUE", null));
                        valueRow.set("DISPLAY_NAME", valueObj.optString("CLIENT_VALUE", null));
                        valueRow.set("FIELD_VALUES_ID", fieldValId);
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
