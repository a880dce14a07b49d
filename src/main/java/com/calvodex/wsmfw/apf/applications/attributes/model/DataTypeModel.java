/*
 * Holds one data type read from a row: its id, internal name, display name and a flag for custom
 * attribute support, with a JSON form and a string form.
 */
package com.calvodex.wsmfw.apf.applications.attributes.model;

import com.adventnet.persistence.Row;

import java.io.Serializable;

import org.json.JSONObject;

public class DataTypeModel implements Serializable {
    private static final long serialVersionUID = -2752237520626677939L;
    private Long dataTypeId;

    private String dataTypeName;

    private String displayName;

    private boolean isCustomAttributeSupported;

    /**
     * IS_CUSTOM_ATTRIBUTE_SUPPORTED is unboxed into a primitive boolean, so a null value in that
     * column throws NullPointerException.
     */
    public DataTypeModel(Row dataTypeRow) {
        dataTypeId = (Long) dataTypeRow.get("DATA_TYPE_ID");
        dataTypeName = (String) dataTypeRow.get("DATA_TYPE_NAME");
        displayName = (String) dataTypeRow.get("DISPLAY_NAME");
        isCustomAttributeSupported = (Boolean) dataTypeRow.get("IS_CUSTOM_ATTRIBUTE_SUPPORTED");
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getCustomAttributeSupported() {
        return isCustomAttributeSupported;
    }

    /**
     * The id is left out when null, and the display name is never included; toString is the only
     * output that shows it.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (dataTypeId != null) {
            json.put("dataTypeId", dataTypeId);
        }
        json.put("dataTypeName", dataTypeName);
        json.put("isCustomAttributeSupported", isCustomAttributeSupported);

        return json;
    }

    @Override
    public String toString() {
        return "DataTypeModel{" +
                "dataTypeId=" + dataTypeId +
                ", dataTypeName='" + dataTypeName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", isCustomAttributeSupported=" + isCustomAttributeSupported +
                '}';
    }
}
