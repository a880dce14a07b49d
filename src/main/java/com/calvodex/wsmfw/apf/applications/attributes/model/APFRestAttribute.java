/*
 * Describes one attribute as the REST layer exposes it, built from the attribute row plus its data
 * type row and REST attribute row taken from the same DataObject. The public constructor looks up
 * the two related rows, and the private one rejects any missing row before copying columns into
 * final fields. getNewDataObject turns the stored data type class and parameters into a value
 * holder and can fill it through setValue. toJSON returns all ten fields, including the REST name
 * and the default flag.
 */
package com.calvodex.wsmfw.apf.applications.attributes.model;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.attributes.dataTypes.APFAttributeDataObject;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import org.json.JSONObject;

public class APFRestAttribute implements ModelInterface {

    private final Long attributeId;
    private final String attributeName;
    private final Long appEntityId;
    private final String attributeTableName;
    private final String attributeColumnName;
    private final String displayName;
    private final String dataTypeClass;
    private final String dataTypeClassParams;
    private final String restAttributeDisplayName;
    private final Boolean isDefaultRestAttribute;

    /**
     * Fetches the data type row and the REST attribute row for attributeRow. If either lookup
     * yields null, the private constructor throws APFException.
     */
    public APFRestAttribute(DataObject attrsDo, Row attributeRow) throws Exception {
        this(attributeRow, attrsDo.getRow("APFAttributeDataTypes", attributeRow), attrsDo.getRow("APFRestAttributes", attributeRow));
    }

    private APFRestAttribute(Row attributeRow, Row dataTypeRow, Row restAttributeRow) throws Exception {
        // Unlike APFAttribute, this class resolves no properties row and no parent attribute.
        if (attributeRow == null || dataTypeRow == null || restAttributeRow == null) {
            throw new APFException("Attribute Row or Rest attribute is null");
        }
        this.attributeId = (Long) attributeRow.get("ATTRIBUTE_ID");
        this.attributeName = (String) attributeRow.get("ATTRIBUTE_NAME");
        this.appEntityId = (Long) attributeRow.get("APP_ENTITY_ID");
        this.attributeTableName = (String) attributeRow.get("ATTRIBUTE_TABLE_NAME");
        this.attributeColumnName = (String) attributeRow.get("ATTRIBUTE_COLUMN_NAME");
        this.displayName = (String) attributeRow.get("DISPLAY_NAME");
        this.dataTypeClass = (String) dataTypeRow.get("DATA_TYPE_CLASS");
        this.dataTypeClassParams = (String) dataTypeRow.get("DATA_TYPE_CLASS_PARAMS");
        // The REST name comes from REST_ATTRIBUTE_NAME and the default flag from IS_GET_DEFAULT.
        // The Boolean stays boxed here, so a null column is stored as null instead of failing
        // construction.
        this.restAttributeDisplayName = (String) restAttributeRow.get("REST_ATTRIBUTE_NAME");
        this.isDefaultRestAttribute = (Boolean) restAttributeRow.get("IS_GET_DEFAULT");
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

    public String getRestAttributeDisplayName() {
        return restAttributeDisplayName;
    }

    /**
     * May return null when IS_GET_DEFAULT was null, and unboxing that result then throws.
     */
    public Boolean isDefaultRestAttribute() {
        return isDefaultRestAttribute;
    }

    public String getDataTypeClass() {
        return dataTypeClass;
    }

    public String getDataTypeClassParams() {
        return dataTypeClassParams;
    }

    public APFAttributeDataObject getNewDataObject() {
        return APFAttributeDataObject.getAPFDataObject(this.dataTypeClass, this.dataTypeClassParams);
    }

    /**
     * Calls setValue, not setRestValue, so the REST-only checks are bypassed, and the result of
     * setValue is discarded. With APFStatus as the data type class, an input of "7" gives a holder
     * reporting 0, because setValue maps unknown codes to inactive.
     */
    public APFAttributeDataObject getNewDataObject(Object value) {
        APFAttributeDataObject dataObject = getNewDataObject();
        dataObject.setValue(value);
        return dataObject;
    }

    /**
     * Only the two ids are checked for null. Any other null is passed to put, which in org.json
     * removes the key, so a missing column simply does not appear.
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
        attribute.put("dataTypeClass", this.dataTypeClass);
        attribute.put("dataTypeClassParams", this.dataTypeClassParams);
        attribute.put("restAttributeDisplayName", this.restAttributeDisplayName);
        attribute.put("isDefaultRestAttribute", this.isDefaultRestAttribute);
        return attribute;
    }
}
