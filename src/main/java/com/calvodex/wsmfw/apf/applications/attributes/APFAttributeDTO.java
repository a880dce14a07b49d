/*
 * Carries one attribute definition read from an APFAttributes row, optionally with its data type,
 * plus a value the caller attaches later. All row-derived fields are final and set only in the
 * constructors; only attributeValue can change afterwards. The data-type getters return null when
 * no data type row was given, and toJSON emits the row fields for serialization.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.attributes.model.DataTypeModel;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import java.io.Serializable;

import org.json.JSONObject;

public class APFAttributeDTO implements Serializable, ModelInterface {

    private static final long serialVersionUID = 1188587255950294137L;
    private final Long attributeId;
    private final String attributeName;
    private final Long appEntityId;
    private final String displayName;
    private final Integer attributeType;
    private final boolean isCustomAttribute;
    private final boolean isMultiValue;
    private final String attributeTableName;
    private final String attributeColumnName;
    /**
     * Stays null when the single-row constructor is used; every data-type getter checks it before
     * use.
     */
    private DataTypeModel dataType;
    /**
     * Not read from any row; set through setAttributeValue once a value for this attribute is
     * known.
     */
    private Object attributeValue;

    /**
     * Builds the DTO without data type information, so getDataTypeId and the other data-type
     * getters return null.
     */
    public APFAttributeDTO(Row apfAttributesRow) {
        this.attributeId = (Long) apfAttributesRow.get("ATTRIBUTE_ID");
        this.attributeName = (String) apfAttributesRow.get("ATTRIBUTE_NAME");
        this.appEntityId = (Long) apfAttributesRow.get("APP_ENTITY_ID");
        this.displayName = (String) apfAttributesRow.get("DISPLAY_NAME");
        this.attributeType = (Integer) apfAttributesRow.get("ATTRIBUTE_TYPE");
        // The Boolean is unboxed into a primitive field, so a null IS_CUSTOM_ATTRIBUTE or
        // IS_MULTI_VALUE in the row throws NullPointerException here.
        this.isCustomAttribute = (Boolean) apfAttributesRow.get("IS_CUSTOM_ATTRIBUTE");
        this.isMultiValue = (Boolean) apfAttributesRow.get("IS_MULTI_VALUE");
        this.attributeTableName = (String) apfAttributesRow.get("ATTRIBUTE_TABLE_NAME");
        this.attributeColumnName = (String) apfAttributesRow.get("ATTRIBUTE_COLUMN_NAME");
    }

    /**
     * Same field mapping as the one-row constructor, plus a DataTypeModel built from the second
     * row.
     */
    public APFAttributeDTO(Row apfAttributesRow, Row attrDataTypeRow) {
        this.attributeId = (Long) apfAttributesRow.get("ATTRIBUTE_ID");
        this.attributeName = (String) apfAttributesRow.get("ATTRIBUTE_NAME");
        this.appEntityId = (Long) apfAttributesRow.get("APP_ENTITY_ID");
        this.displayName = (String) apfAttributesRow.get("DISPLAY_NAME");
        this.attributeType = (Integer) apfAttributesRow.get("ATTRIBUTE_TYPE");
        this.isCustomAttribute = (Boolean) apfAttributesRow.get("IS_CUSTOM_ATTRIBUTE");
        this.isMultiValue = (Boolean) apfAttributesRow.get("IS_MULTI_VALUE");
        this.attributeTableName = (String) apfAttributesRow.get("ATTRIBUTE_TABLE_NAME");
        this.attributeColumnName = (String) apfAttributesRow.get("ATTRIBUTE_COLUMN_NAME");
        this.dataType = new DataTypeModel(attrDataTypeRow);
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Long getAppEntityId() {
        return appEntityId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getAttributeType() {
        return attributeType;
    }

    public boolean isCustomAttribute() {
        return isCustomAttribute;
    }

    public boolean isMultiValue() {
        return isMultiValue;
    }

    public String getAttributeTableName() {
        return attributeTableName;
    }

    public String getAttributeColumnName() {
        return attributeColumnName;
    }

    /**
     * Null-safe delegation: null means no data type row was supplied, not necessarily that the
     * attribute lacks a type.
     */
    public Long getDataTypeId() {
        return dataType != null ? dataType.getDataTypeId() : null;
    }

    public String getDataTypeName() {
        return dataType != null ? dataType.getDataTypeName() : null;
    }

    public String getDataTypeDisplayName() {
        return dataType != null ? dataType.getDisplayName() : null;
    }

    /**
     * Returns a Boolean rather than a boolean so that "no data type loaded" can be told apart from
     * false.
     */
    public Boolean getCustomAttributeSupported() {
        return dataType != null ? dataType.getCustomAttributeSupported() : null;
    }

    public void setAttributeValue(Object attributeValue) {
        this.attributeValue = attributeValue;
    }

    public Object getAttributeValue() {
        return attributeValue;
    }

    @Override
    public String toString() {
        // Includes the attached value but leaves out the data type.
        return "APFAttributeDTO{" +
                "attributeId=" + attributeId +
                ", attributeName='" + attributeName + '\'' +
                ", appEntityId=" + appEntityId +
                ", attributeTableName='" + attributeTableName + '\'' +
                ", attributeColumnName='" + attributeColumnName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", attributeType=" + attributeType +
                ", isCustomAttribute=" + isCustomAttribute +
                ", isMultiValue=" + isMultiValue +
                ", attributeValue=" + attributeValue +
                '}';
    }

    /**
     * Neither the data type nor attributeValue is written, so the JSON covers only the columns
     * copied from the APFAttributes row.
     */
    @Override
    public JSONObject toJSON()
    {
        JSONObject attribute = new JSONObject();
        // The ids are added only when present; the other values are put unconditionally, and
        // org.json drops a key whose value is null.
        if(attributeId != null)
        {
            attribute.put("attributeId", attributeId);
        }
        attribute.put("attributeName", attributeName);
        if(appEntityId != null)
        {
            attribute.put("appEntityId", appEntityId);
        }
        attribute.put("displayName", displayName);
        attribute.put("attributeTableName", attributeTableName);
        attribute.put("attributeColumnName", attributeColumnName);
        attribute.put("isCustomAttribute", isCustomAttribute);
        attribute.put("isMultiValue", isMultiValue);
        attribute.put("attributeType", attributeType);
        return attribute;
    }
}
