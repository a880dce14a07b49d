/*
 * Stores a comma-separated multi-value field either as a single VALUE on the parent row or, when
 * dataTableName is set, as one data-table row per value linked by FIELD_VALUES_ID. getValue joins
 * the data rows back into a comma-separated string and saveValue splits it, so the comma is the
 * only separator in both directions.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;

public class MultiValueComponent extends AbstractComponent
{

    @Override
    public String getValue(DataObject valueDO) {
        try {
            final Row rowDO = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), (Object)this.fieldGroupId, 0)));
            if (rowDO != null) {
                final Long filedValId = (Long)rowDO.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    final StringBuilder values = new StringBuilder();
                    final Iterator<Row> rowDOs = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), (Object)filedValId, 0));
                    // Values are joined in the iteration order of getRows; with no data rows the
                    // method returns null rather than this.value.
                    while (rowDOs.hasNext()) {
                        final Row valueRowDO = rowDOs.next();
                        final String object = (String)valueRowDO.get("VALUE");
                        if (values.length() > 0) {
                            values.append(",");
                        }
                        values.append(object);
                    }
                    return (values.length() > 0) ? values.toString() : null;
                }
                return rowDO.get("VALUE").toString();
            }
        }
        catch (Exception ex) {
            MultiValueComponent.logger.log(Level.INFO, "Exception :", ex);
        }
        return this.value;
    }
    
    @Override
    public Object saveValue(final DataObject valueDO, final String value, final String valueDisplayName)
    {
        try
        {
            if (this.dataTableName != null)
            {
                // The parent row is saved with a null value only to obtain the FIELD_VALUES_ID
                // that links the child rows.
                final Object fieldValId = super.saveValue(valueDO, null, null);
                // String.split drops trailing empty pieces but keeps inner ones, so "a,,b" yields
                // three rows including an empty one and "a,b," yields two; a null value throws and
                // the method returns null.
                for (final String val : value.split(",")) {
                    final Row rowDO = new Row(this.dataTableName);
                    rowDO.set("FIELD_VALUES_ID", fieldValId);
                    rowDO.set("VALUE", val);
                    valueDO.addRow(rowDO);
                }
                return fieldValId;
            }
            return super.saveValue(valueDO, value, valueDisplayName);
        }
        catch (Exception ex)
        {
            MultiValueComponent.logger.log(Level.INFO, "Exception :", ex);
            return null;
        }
    }
    
}
