/*
 * Models a template field whose choices come from organization attributes. init loads the values
 * stored for the attribute named by this.paramName into selectFields, and toJSON sends them to the
 * client together with the attribute's IS_RESTRICTED flag. The chosen value is kept either on the
 * ADSTemplateFieldValues row or, when dataTableName is set, in one data-table row linked by
 * FIELD_VALUES_ID. Every method logs exceptions instead of throwing, and getValue then falls back
 * to this.value.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationComponent extends AbstractComponent
{
    /**
     * Option list shared between init and toJSON; it is filled only by setSelectFields, so it
     * stays empty until an init overload has run.
     */
    JSONArray selectFields;
    
    public OrganizationComponent() {
        this.selectFields = new JSONArray();
    }
    
    @Override
    public void init(final DataObject taskLayoutGroups,final Long fieldGroupId) {
        // setSelectFields runs after super.init, and its lookup filters on this.paramName as it
        // stands at that point.
        super.init(taskLayoutGroups, fieldGroupId);
        this.setSelectFields();
    }
    
    @Override
    public void init(final Long fieldGroupId) {
        super.init(fieldGroupId);
        this.setSelectFields();
    }

    private void setSelectFields() {
        try {
            final List<String> table = new ArrayList<String>();
            table.add("ADSTemplateOrgAttributes");
            table.add("ADSTemplateOrgAttributeValues");
            final DataObject dObj = CommonUtil.getPersistenceLite().get(table, new Criteria(Column.getColumn("ADSTemplateOrgAttributes", "ATTRIBUTE_NAME"), (Object)this.paramName, 0));
            // Values are sorted by ATTRIBUTE_VALUE before iteration, so after the leading
            // placeholder the options reach the client in that order.
            dObj.sortRows("ADSTemplateOrgAttributeValues", new SortColumn[] { new SortColumn(Column.getColumn("ADSTemplateOrgAttributeValues", "ATTRIBUTE_VALUE"), true, false) });
            if (!dObj.isEmpty()) {
                final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                final Iterator<Row> rows = dObj.getRows("ADSTemplateOrgAttributeValues");
                JSONObject noneSelectedObject = new JSONObject();
                // A leading placeholder option, with server value n_a and a localized label, is
                // added only when the attribute exists; an attribute with no stored values still
                // gets this one entry.
                noneSelectedObject.put("SERVER_VALUE", (Object)"n_a");
                noneSelectedObject.put("CLIENT_VALUE", (Object)rb.getString("o365.common.select_empty"));
                selectFields.put((Object)noneSelectedObject);
                while (rows.hasNext()) {
                    final Row row = rows.next();
                    final JSONObject obj = new JSONObject();
                    // Each stored value serves as both the submitted text and the displayed text.
                    obj.put("SERVER_VALUE", row.get("ATTRIBUTE_VALUE"));
                    obj.put("CLIENT_VALUE", row.get("ATTRIBUTE_VALUE"));
                    this.selectFields.put((Object)obj);
                }
            }
        }
        catch (Exception ex) {
            OrganizationComponent.logger.log(Level.INFO, ex.getMessage(), (Throwable)ex);
        }
    }
    
    @Override
    public String getValue(final DataObject valueDO) {
        try {
            final Row rowDO = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), (Object)this.fieldGroupId, 0)));
            if (rowDO != null) {
                final Long filedValId = (Long)rowDO.get("FIELD_VALUES_ID");
                if (this.dataTableName == null) {
                    return rowDO.get("VALUE").toString();
                }
                // Only the first data row for this FIELD_VALUES_ID is read; if there is none, the
                // method returns this.value.
                final Row valueRowDO = valueDO.getRow(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), (Object)filedValId, 0));
                if (valueRowDO != null) {
                    return valueRowDO.get("VALUE").toString();
                }
            }
        }
        catch (Exception ex) {
            OrganizationComponent.logger.log(Level.INFO, "Exception :", ex);
        }
        return this.value;
    }
    
    @Override
    public Object saveValue(final DataObject valueDO, final String value, final String valueDisplayName) {
        try {
            // The raw value goes to super.saveValue and, when a data table is configured, is also
            // copied into one data-table row under the returned id.
            final Object fieldValId = super.saveValue(valueDO, value, valueDisplayName);
            if (this.dataTableName != null) {
                final Row valueRowDO = new Row(this.dataTableName);
                valueRowDO.set("FIELD_VALUES_ID", fieldValId);
                valueRowDO.set("VALUE", (Object)value);
                valueDO.addRow(valueRowDO);
            }
            return fieldValId;
        }
        catch (Exception ex) {
            OrganizationComponent.logger.log(Level.INFO, "Exception :", ex);
            return null;
        }
    }
    
    @Override
    public JSONObject toJSON() {
        final JSONObject result = super.toJSON();
        try {
            result.put("SELECT_FIELDS", (Object)this.selectFields);
            final DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributes", new Criteria(Column.getColumn("ADSTemplateOrgAttributes", "ATTRIBUTE_NAME"), (Object)this.paramName, 0));
            if (!dObj.isEmpty()) {
                // IS_RESTRICTED is added only when the attribute row exists, while SELECT_FIELDS
                // is always present, possibly as an empty array.
                result.put("IS_RESTRICTED", dObj.getFirstValue("ADSTemplateOrgAttributes", "IS_RESTRICTED"));
            }
        }
        catch (Exception ex) {
            OrganizationComponent.logger.log(Level.INFO, "Exception :", ex);
        }
        return result;
    }
}
