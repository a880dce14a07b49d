/*
 * Builds a description of one attribute from three related rows of a persistence DataObject: the
 * attribute row, its properties row and its data type row. The public constructor fetches the
 * properties and data type rows for the given attribute row and passes all three to a private
 * constructor. That constructor checks the rows, resolves an optional parent attribute through the
 * same private path, and copies each column into a field. Only attributeValue and the mapping flag
 * have setters. toJSON and toString expose chosen fields, and getNewDataObject creates a value
 * holder from the stored data type class and parameters.
 */
package com.calvodex.wsmfw.apf.applications.attributes.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.attributes.dataTypes.APFAttributeDataObject;
import com.calvodex.wsmfw.apf.applications.attributes.enums.APFAttributeLinkingCapability;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import java.io.Serializable;

import org.json.JSONObject;

public class APFAttribute implements ModelInterface, Serializable {

    private static final long serialVersionUID = -1329173788607859838L;
    private final Long attributeId;
    private final String attributeName;
    private final Long appEntityId;
    private final String attributeTableName;
    private final String attributeColumnName;
    private final String displayName;
    /**
     * This field is not final but is assigned only in the constructor. It is never null after
     * construction, which toJSON and toString rely on when they call a method on it.
     */
    private APFAttributeLinkingCapability attrLinkingCapablity;
    private final Integer attributeType;
    private final boolean isCustomAttribute;
    private final boolean isMultiValue;
    private final Integer priority;
    private final String inboundConversionMethod;
    private final String outboundConversionMethod;
    private final String inBoundAttributeModel;
    private final String appDefaultValue;
    /**
     * This is null when no parent row matches. It is always null for an attribute built from
     * PARENT_ATTRIBUTE_TABLE itself, so the parent chain is at most one level deep.
     */
    private final APFAttribute parentAttribute;
    private final Long dataTypeId;
    private final String dataTypeName;
    private final String dataTypeClass;
    private final String dataTypeClassParams;
    private final String dataTypeDisplayName;
    private final boolean isCustomAttributeSupported;
    /**
     * A runtime value carried alongside the metadata. The constructor does not fill it, and toJSON
     * leaves it out.
     */
    private Object attributeValue;

    /**
     * Starts as false and changes only through setMappingAttribute.
     */
    private boolean isMappingAttribute;

    /**
     * Fetches the properties and data type rows for attributeRow from attrsDo. If either lookup
     * gives null, the private constructor throws APFException.
     */
    public APFAttribute(DataObject attrsDo, Row attributeRow) throws Exception {
        this(attrsDo, attributeRow, attrsDo.getRow("APFAttributesProps", attributeRow), attrsDo.getRow("APFAttributeDataTypes", attributeRow));
    }

    private APFAttribute(DataObject attrsDo, Row attributeRow, Row attributePropsRow, Row attributeDataTypeRow) throws Exception {
        APFAttribute parentAttribute = null;
        // All three rows are required, and they are checked before any column is read from them.
        if (attributeRow == null || attributePropsRow == null || attributeDataTypeRow == null) {
            throw new APFException("Attribute Row or Attribute Props Row or Attribute Datatype Row is null");
        }
        // Matches the parent table's ATTRIBUTE_ID against this attribute's PARENT_ATTRIBUTE_ID.
        // The lookup runs even when this row is itself a parent row, and in that case the result
        // is ignored below.
        Criteria criteria = new Criteria(Column.getColumn("PARENT_ATTRIBUTE_TABLE", "ATTRIBUTE_ID"), attributePropsRow.get("PARENT_ATTRIBUTE_ID"), 0);
        Row parentAttributeRow = attrsDo.getRow("PARENT_ATTRIBUTE_TABLE", criteria);
        // a row that is itself a parent attribute does not resolve its own parent
        if (!attributeRow.getTableName().equals("PARENT_ATTRIBUTE_TABLE") && parentAttributeRow != null) {
            // Builds the parent from the parent tables. Its row belongs to PARENT_ATTRIBUTE_TABLE,
            // so the nested call skips this branch and the recursion stops there. A missing parent
            // properties row or data type row throws APFException and fails this attribute's
            // construction too.
            parentAttribute = new APFAttribute(attrsDo, parentAttributeRow, attrsDo.getRow("PARENT_ATTRIBUTES_PROPS_TABLE", parentAttributeRow), attrsDo.getRow("PARENT_ATTRIBUTES_DATA_TYPES_TABLE", parentAttributeRow));
        }
        this.attributeId = (Long) attributeRow.get("ATTRIBUTE_ID");
        this.attributeName = (String) attributeRow.get("ATTRIBUTE_NAME");
        this.appEntityId = (Long) attributeRow.get("APP_ENTITY_ID");
        this.attributeTableName = (String) attributeRow.get("ATTRIBUTE_TABLE_NAME");
        this.attributeColumnName = (String) attributeRow.get("ATTRIBUTE_COLUMN_NAME");
        this.displayName = (String) attributeRow.get("DISPLAY_NAME");
        // The code is unboxed to an int and then boxed again for the lookup. An unknown code makes
        // getAttrLinkingCapabilityObject throw, so construction fails rather than storing a null
        // capability.
        int currentLinkingCapablity = (Integer) attributeRow.get("ATTRIBUTE_LINKING_CAPABILITY");
        APFAttributeLinkingCapability attributeLinkingCapability = APFAttributeLinkingCapability.getAttrLinkingCapabilityObject(currentLinkingCapablity);
        this.attrLinkingCapablity = attributeLinkingCapability;
        // The type is kept as a raw number and is not checked against AttributeType here.
        this.attributeType = (Integer) attributeRow.get("ATTRIBUTE_TYPE");
        // Both Boolean columns are unboxed into primitive fields, so a null in either column fails
        // construction.
        this.isCustomAttribute = (Boolean) attributeRow.get("IS_CUSTOM_ATTRIBUTE");
        this.isMultiValue = (Boolean) attributeRow.get("IS_MULTI_VALUE");
        Integer priority = (Integer) attributeRow.get("PRIORITY");
        this.priority = priority;

        this.inboundConversionMethod = (String) attributePropsRow.get("INBOUND_CONVERSION_METHOD");
        this.outboundConversionMethod = (String) attributePropsRow.get("OUTBOUND_CONVERSION_METHOD");
        this.inBoundAttributeModel = (String) attributePropsRow.get("INBOUND_ATTRIBUTE_MODEL");
        this.appDefaultValue = (String) attributePropsRow.get("APP_DEFAULT_VALUE");
        this.parentAttribute = parentAttribute;

        this.dataTypeId = (Long) attributeDataTypeRow.get("DATA_TYPE_ID");
        this.dataTypeName = (String) attributeDataTypeRow.get("DATA_TYPE_NAME");
        this.dataTypeClass = (String) attributeDataTypeRow.get("DATA_TYPE_CLASS");
        this.dataTypeClassParams = (String) attributeDataTypeRow.get("DATA_TYPE_CLASS_PARAMS");
        this.dataTypeDisplayName = (String) attributeDataTypeRow.get("DISPLAY_NAME");
        // This flag is also unboxed, so a null IS_CUSTOM_ATTRIBUTE_SUPPORTED fails construction.
        this.isCustomAttributeSupported = (Boolean) attributeDataTypeRow.get("IS_CUSTOM_ATTRIBUTE_SUPPORTED");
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

    public String getAttributeTableName() {
        return attributeTableName;
    }

    public String getAttributeColumnName() {
        return attributeColumnName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public APFAttributeLinkingCapability getAttrLinkingCapablity() {
        return attrLinkingCapablity;
    }

    public Integer getAttributeType() {
        return attributeType;
    }

    public String getAppDefaultValue() {
        return appDefaultValue;
    }

    public boolean getIsCustomAttribute() {
        return isCustomAttribute;
    }

    public boolean getMultiValue() {
        return isMultiValue;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getInboundConversionMethod() {
        return inboundConversionMethod;
    }

    public String getOutboundConversionMethod() {
        return outboundConversionMethod;
    }

    public String getInBoundAttributeModel() {
        return inBoundAttributeModel;
    }

    public APFAttribute getParentAttribute() {
        return parentAttribute;
    }

    /**
     * Returns the same field as getIsCustomAttribute.
     */
    public boolean isCustomAttribute() {
        return isCustomAttribute;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    /**
     * Passes the stored class name and parameters to APFAttributeDataObject.getAPFDataObject on
     * every call. This attribute's attributeValue is not passed in.
     */
    public APFAttributeDataObject getNewDataObject() {
        return APFAttributeDataObject.getAPFDataObject(this.dataTypeClass, this.dataTypeClassParams);
    }

    public String getDataTypeDisplayName() {
        return dataTypeDisplayName;
    }

    public boolean isCustomAttributeSupported() {
        return isCustomAttributeSupported;
    }

    public Object getAttributeValue() {
        return this.attributeValue;
    }

    /**
     * Stores any object without checking it against the attribute's data type.
     */
    public void setAttributeValue(Object attributeValue) {
        this.attributeValue = attributeValue;
    }

    public boolean isMappingAttribute() {
        return isMappingAttribute;
    }

    public void setMappingAttribute(boolean mappingAttribute) {
        isMappingAttribute = mappingAttribute;
    }

    /**
     * attributeId and appEntityId are skipped when null. The other values are put even when null,
     * and org.json's put with a null value removes the key. Data type, conversion, parent, value
     * and mapping fields are not included.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject attribute = new JSONObject();
        if (attributeId != null) {
            attribute.put("attributeId", this.attributeId);
        }
        attribute.put("attributeName", this.attributeName);
        if (appEntityId != null) {
            attribute.put("appEntityId", this.appEntityId);
        }
        attribute.put("displayName", this.displayName);
        attribute.put("attributeTableName", this.attributeTableName);
        attribute.put("attributeColumnName", this.attributeColumnName);
        // Writes the capability as its numeric code; for example, MAPPING becomes 2.
        attribute.put("attrLinkingCapablity", this.attrLinkingCapablity.getAttrLinkingCapability());
        attribute.put("isCustomAttribute", this.isCustomAttribute);
        attribute.put("isMultiValue", this.isMultiValue);
        attribute.put("priority", this.priority);
        return attribute;
    }

    /**
     * Lists the fields from toJSON plus the data type, conversion, default value, runtime value
     * and mapping flag. It leaves out the parent attribute and the data type class.
     */
    @Override
    public String toString() {
        return "APFAttribute{" +
                "attributeId=" + attributeId +
                ", attributeName='" + attributeName + '\'' +
                ", appEntityId=" + appEntityId +
                ", dataTypeId=" + dataTypeId +
                ", dataTypeName=" + dataTypeName +
                ", dataTypeDisplayName=" + dataTypeDisplayName +
                ", isCustomAttributeSupported=" + isCustomAttributeSupported +
                ", attributeTableName='" + attributeTableName + '\'' +
                ", attributeColumnName='" + attributeColumnName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", attrLinkingCapablity=" + attrLinkingCapablity.getAttrLinkingCapability() +
                ", attributeType=" + attributeType +
                ", isCustomAttribute=" + isCustomAttribute +
                ", isMultiValue=" + isMultiValue +
                ", priority=" + priority +
                ", inBoundConversionMethod=" + inboundConversionMethod +
                ", outBoundConversionMethod=" + outboundConversionMethod +
                ", inBoundAttributeModel=" + inBoundAttributeModel +
                ", appDefaultValue=" + appDefaultValue +
                ", attributeValue=" + attributeValue +
                ", isMappingAttribute=" + isMappingAttribute +
                '}';
    }
}
