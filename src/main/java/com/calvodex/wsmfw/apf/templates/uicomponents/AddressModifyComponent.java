/*
 * Converts an address-list field between a JSON array of strings, as the UI sees it, and
 * per-address rows in dataTableName. These rows are linked to an ADSTemplateFieldValues row
 * through FIELD_VALUES_ID. setValue reads the rows into value, and saveValue replaces them from a
 * submitted array. Both skip rows whose ADDRESS_TYPE is "eum": setValue leaves them out of the
 * value, and saveValue neither deletes nor recreates them. When dataTableName is null, the field
 * uses the VALUE column of ADSTemplateFieldValues instead.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import java.util.Iterator;

import org.json.JSONArray;

public class AddressModifyComponent extends TemplateUIComponent {


    public void setValue(DataObject valueDO) {
        try {
            // The field's row is matched on both the value map and this component's definition id.
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), valueMapId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), uiComponentDefinitionId, QueryConstants.EQUAL)));

            // Without a stored row, value keeps whatever it held before.
            if (row == null) {
                return;
            }
            Long filedValId = (Long) row.get("FIELD_VALUES_ID");
            if (dataTableName != null) {
                Iterator<Row> dataRows = valueDO.getRows(dataTableName, new Criteria(Column.getColumn(dataTableName, "FIELD_VALUES_ID"), filedValId, QueryConstants.EQUAL));
                JSONArray values = new JSONArray();
                while (dataRows.hasNext()) {
                    Row valueRow = dataRows.next();
                    if ("eum".equalsIgnoreCase(valueRow.get("ADDRESS_TYPE").toString())) {
                        continue;
                    }
                    String value = "";
                    // Each address becomes "TYPE:ADDRESS", plus ";phone-context=CTX" when a
                    // context is stored. For example, type sip, address a@b and context x give
                    // "sip:a@b;phone-context=x".
                    value += valueRow.get("ADDRESS_TYPE") + ":";
                    value += valueRow.get("ADDRESS");

                    if (valueRow.get("PHONE_CONTEXT") != null) {
                        value += ";phone-context=" + valueRow.get("PHONE_CONTEXT");
                    }
                    values.put(value);
                }
                // If every row was "eum" or none matched, value is left as it was rather than set
                // to an empty array.
                if (!values.isEmpty()) {
                    value = values.toString();
                }
            } else {
                value = row.get("VALUE").toString();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            // The existing row is found by component id alone, without the value map id that
            // setValue also checks.
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), uiComponentDefinitionId, QueryConstants.EQUAL));
            if (row != null) {
                // VALUE is cleared because the addresses live in dataTableName rows.
                row.set("VALUE", null);
                valueDO.updateRow(row);
                if (dataTableName != null) {
                    // Eum rows are not part of the value, so they are kept.
                    valueDO.deleteRows(dataTableName, new Criteria(Column.getColumn(dataTableName, "FIELD_VALUES_ID"), row.get("FIELD_VALUES_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn(dataTableName, "ADDRESS_TYPE"), "eum", QueryConstants.NOT_EQUAL, false)));
                }
            } else {
                row = new Row("ADSTemplateFieldValues");
                row.set("TEMPLATE_COMP_UNIQUE_ID", uiComponentDefinitionId);
                row.set("FIELD_VALUE_MAP_ID", valueMapId);
                row.set("VALUE", null);
                valueDO.addRow(row);
            }
            Object fieldValId = row.get("FIELD_VALUES_ID");
            // value must be a JSON array text; otherwise the exception is printed and null is
            // returned.
            JSONArray valueArray = new JSONArray(value);
            if (dataTableName != null) {
                for (int i = 0; i < valueArray.length(); i++) {
                    // Splitting on ':', ';', ',' and '=' turns "sip:a@b;phone-context=x" into
                    // [sip, a@b, phone-context, x]. Index 0 becomes the type, index 1 the address
                    // and index 3 the phone context.
                    String[] valueObj = valueArray.optString(i, null).split("[:;,=]");
                    Row valueRow = new Row(dataTableName);
                    valueRow.set("FIELD_VALUES_ID", fieldValId);
                    valueRow.set("ADDRESS_TYPE", valueObj[0]);
                    valueRow.set("ADDRESS", valueObj[1]);

                    if (valueObj.length > 3) {
                        valueRow.set("PHONE_CONTEXT", valueObj[3]);
                    }
                    valueDO.addRow(valueRow);
                }
            }
            // Returns the FIELD_VALUES_ID that the new address rows point to.
            return fieldValId;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
