/*
 * Creates and updates custom attributes as APFAttributes rows from JSON input. Both operations
 * fill the row through setRow, which always marks the row as custom, linkable and without a
 * backing table or column. Create then inserts a new row; update loads the existing row by
 * ATTRIBUTE_ID and writes it back.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.enums.APFAttributeLinkingCapability;

import org.json.JSONObject;

public class APFCustomAttributes extends APFAttributesGenericProps
{
    @Override
    public Long createAttribute(JSONObject newAttribute) throws Exception {

        DataObject newAttributeDo = CommonUtil.getPersistence().constructDataObject();

        Row attributeRow = new Row("APFAttributes");
        setRow(attributeRow, newAttribute);
    
        newAttributeDo.addRow(attributeRow);
        // Fills generated values into the row before the insert; the ATTRIBUTE_ID returned below
        // comes from this step.
        DataAccess.fillGeneratedValues(newAttributeDo);
        CommonUtil.getPersistence().add(newAttributeDo);

        return (Long) attributeRow.get("ATTRIBUTE_ID");
    }

    @Override
    public String updateAttribute(JSONObject modifiedAttribute) throws Exception {
        // The JSON must carry ATTRIBUTE_ID; org.json getLong throws if the key is missing or not
        // numeric.
        DataObject customAttrDo = CommonUtil.getPersistence().get("APFAttributes", new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), modifiedAttribute.getLong("ATTRIBUTE_ID"), QueryConstants.EQUAL));
        // Takes the APFAttributes row from the fetched DataObject; the criteria match on a single
        // id.
        Row customAttrRow = customAttrDo.getRow("APFAttributes");

        setRow(customAttrRow, modifiedAttribute);

        customAttrDo.updateRow(customAttrRow);
        CommonUtil.getPersistence().update(customAttrDo);
        return "Attribute Updated Successfully";
    }

    /**
     * All of ATTRIBUTE_NAME, APP_ENTITY_ID, DATATYPE, DISPLAY_NAME, ATTRIBUTE_TYPE and
     * IS_MULTI_VALUE are required, since the org.json getters throw on a missing key, and an
     * update overwrites every one of them.
     */
    private void setRow(Row attributeRow, JSONObject newCustomAttribute)
    {
        attributeRow.set("ATTRIBUTE_NAME", newCustomAttribute.getString("ATTRIBUTE_NAME"));
        attributeRow.set("APP_ENTITY_ID", newCustomAttribute.getLong("APP_ENTITY_ID"));
        attributeRow.set("DATATYPE", newCustomAttribute.getLong("DATATYPE"));
        // Custom attributes get empty table and column names, so they are not tied to a table
        // column.
        attributeRow.set("ATTRIBUTE_TABLE_NAME", "");
        attributeRow.set("ATTRIBUTE_COLUMN_NAME","");
        attributeRow.set("DISPLAY_NAME", newCustomAttribute.getString("DISPLAY_NAME"));
        attributeRow.set("ATTRIBUTE_LINKING_CAPABILITY", APFAttributeLinkingCapability.LINKING.getAttrLinkingCapability());
        attributeRow.set("ATTRIBUTE_TYPE", newCustomAttribute.getInt("ATTRIBUTE_TYPE"));
        attributeRow.set("IS_CUSTOM_ATTRIBUTE", true);
        attributeRow.set("IS_MULTI_VALUE", newCustomAttribute.getBoolean("IS_MULTI_VALUE"));
        
    }
}
