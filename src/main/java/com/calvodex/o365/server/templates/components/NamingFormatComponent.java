/*
 * Adds naming-format handling on top of the base component. toJSON marks the field as a naming
 * format and attaches the chosen format's settings, getValue treats an empty or "-" stored value
 * as unset, and saveValue links the field to this.formatId after saving its value. Format details
 * come from a join of ADSTemplateValueMap, ADSTemplateFieldVsFormats and ADSTemplateNamingFormats
 * filtered by this.templateId and this.fieldGroupId. Errors are logged and never propagate; each
 * method returns what it has built so far or a fallback.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NamingFormatComponent extends AbstractComponent
{

    @Override
    public JSONObject toJSON() {
        final JSONObject result = super.toJSON();
        return this.getFormatDetails(result);
    }
    
    @Override
    public JSONObject getFormatDetails(final JSONObject result) {
        try {
            result.put("IS_NAMING_FORMAT", true);
            final List<String> tables = new ArrayList<String>();
            tables.add("ADSTemplateValueMap");
            tables.add("ADSTemplateFieldVsFormats");
            tables.add("ADSTemplateNamingFormats");
            // When this.valueMapId is null, the lookup uses the value map flagged IS_DEFAULT
            // instead of a specific map.
            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_ID"), (Object)this.templateId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_COMP_UNIQUE_ID"), (Object)this.fieldGroupId, 0));
            if (this.valueMapId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"), (Object)this.valueMapId, 0));
            }
            else {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateValueMap", "IS_DEFAULT"), (Object)Boolean.valueOf(true), 0));
            }
            final DataObject dO = CommonUtil.getPersistenceLite().get(tables, criteria);
            // Only the first naming-format row is used; with no match the result keeps just
            // IS_NAMING_FORMAT and whatever super.toJSON produced.
            if (!dO.isEmpty()) {
                final Row row = dO.getFirstRow("ADSTemplateNamingFormats");
                result.put("FORMAT_ID", row.get("FORMAT_ID"));
                result.put("FORMAT_VALUE", row.get("FORMAT_VALUE"));
                result.put("FORMAT_CASE", row.get("FORMAT_CASE"));
                result.put("REMOVE_SPACE", row.get("REMOVE_SPACE"));
                result.put("TRIM_SPACES_DOTS", row.get("TRIM_SPACES_DOTS"));
                result.put("RESTRICTED_LENGTH", row.get("RESTRICTED_LENGTH"));
                result.put("REMOVE_CHARACTERS", row.get("REMOVE_CHARACTERS"));
            }
        }
        catch (Exception ex) {
            ((Throwable)ex).printStackTrace();
            NamingFormatComponent.logger.log(Level.INFO, ex.getMessage(), (Throwable)ex);
        }
        return result;
    }
    
    @Override
    public String getValue(final DataObject valueDO)
    {
        try {
            final String value = super.getValue(valueDO);
            // A super value that is null, empty or "-" falls through to this.value; for example, a
            // stored "-" yields this.value.
            if (StringUtils.isNotEmpty((CharSequence)value) && !value.equalsIgnoreCase("-")) {
                return value;
            }
        }
        catch (Exception ex) {
            ((Throwable)ex).printStackTrace();
            NamingFormatComponent.logger.log(Level.INFO, "Exception :", (Throwable)ex);
        }
        return this.value;
    }
    
    @Override
    public Object saveValue(final DataObject valueDO, final String value, final String valueDisplayName)
    {
        try {
            final Object fieldValId = super.saveValue(valueDO, value, valueDisplayName);
            // The format link is written only when this.formatId is set.
            if (this.formatId != null) {
                // Looks for an existing mapping for this template, field group and value map. An
                // existing mapping is updated and written straight through the persistence layer,
                // while a new one is only added to valueDO.
                final DataObject dO = CommonUtil.getPersistenceLite().get("ADSTemplateFieldVsFormats", new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_ID"), (Object)this.templateId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_COMP_UNIQUE_ID"), (Object)this.fieldGroupId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "FIELD_VALUE_MAP_ID"), (Object)this.valueMapId, 0))));
                if (!dO.isEmpty()) {
                    final Row row = dO.getFirstRow("ADSTemplateFieldVsFormats");
                    row.set("FORMAT_ID", (Object)this.formatId);
                    dO.updateRow(row);
                    CommonUtil.getPersistenceLite().update(dO);
                }
                else {
                    final Row row2 = new Row("ADSTemplateFieldVsFormats");
                    row2.set("TEMPLATE_ID", (Object)this.templateId);
                    row2.set("TEMPLATE_COMP_UNIQUE_ID", (Object)this.fieldGroupId);
                    row2.set("FIELD_VALUE_MAP_ID", (Object)this.valueMapId);
                    row2.set("FORMAT_ID", (Object)this.formatId);
                    valueDO.addRow(row2);
                }
            }
            return fieldValId;
        }
        catch (Exception ex) {
            ((Throwable)ex).printStackTrace();
            NamingFormatComponent.logger.log(Level.INFO, "Exception :", (Throwable)ex);
            return null;
        }
    }
    
}
