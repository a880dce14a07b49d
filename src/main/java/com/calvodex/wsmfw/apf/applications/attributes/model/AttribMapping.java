/*
 * Models one attribute mapping between a universal attribute and a linked application attribute
 * within an application configuration and entity, with a mapping direction and a mandatory flag.
 * Three constructors fill it: from values given directly, from a mapping row plus a data object
 * searched by attribute id in APFAttributes, or from a mapping row plus the two attribute rows and
 * their data type rows. The getters expose the fields, and toJSON serializes them, nesting each
 * attribute DTO that is present.
 */
package com.calvodex.wsmfw.apf.applications.attributes.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.common.interfaces.ModelInterface;

import org.json.JSONObject;

public class AttribMapping implements ModelInterface {
    private Long mappingId;
    private Long appConfigId;
    private Long appEntityId;
    private Long udAttributeId;
    private Long appAttributeId;
    private Integer mappingDirection;
    private Boolean isMandatory;
    private APFAttributeDTO udAttribute;
    private APFAttributeDTO linkAppAttribute;

    /**
     * Stores each argument as given, with no checks; nulls are kept and later skipped or dropped
     * by toJSON.
     */
    public AttribMapping(Long mappingId, Long appConfigId, Long appEntityId, Long udAttributeId, Long appAttributeId, Integer mappingDirection, Boolean isMandatory, APFAttributeDTO udAttribute, APFAttributeDTO linkAppAttribute) {
        this.mappingId = mappingId;
        this.appConfigId = appConfigId;
        this.appEntityId = appEntityId;
        this.udAttributeId = udAttributeId;
        this.appAttributeId = appAttributeId;
        this.mappingDirection = mappingDirection;
        this.isMandatory = isMandatory;
        this.udAttribute = udAttribute;
        this.linkAppAttribute = linkAppAttribute;
    }

    /**
     * Reads the columns through init; attrsDO may be null, in which case udAttribute and
     * linkAppAttribute stay null.
     */
    public AttribMapping(Row attribMappingRow, DataObject attrsDO)  throws Exception {
        this.init(attribMappingRow,attrsDO);
    }

    /**
     * Reads the same columns as init but builds both DTOs from the caller's rows, pairing each
     * attribute row with its data type row. No lookup is made, and both DTO fields are always set.
     */
    public AttribMapping(Row attribMappingRow, Row udAttrRow, Row linkedAttrRow, Row udAttrDataTypeRow, Row linkedAttrDataTypeRow) {
        mappingId = (Long) attribMappingRow.get("MAPPING_ID");
        appConfigId = (Long)attribMappingRow.get("APP_CONFIG_ID");
        appEntityId = (Long) attribMappingRow.get("APP_ENTITY_ID");
        isMandatory = (Boolean) attribMappingRow.get("IS_MANDATORY");
        udAttributeId = (Long)attribMappingRow.get("UD_ATTRIBUTE_ID");
        appAttributeId = (Long)attribMappingRow.get("LINK_ATTRIBUTE_ID");
        // MAPPING_DIRECTION is read as an Integer and IS_MANDATORY as a Boolean; a column value of
        // another type makes the cast throw ClassCastException.
        mappingDirection = (Integer)attribMappingRow.get("MAPPING_DIRECTION");
        udAttribute = new APFAttributeDTO(udAttrRow, udAttrDataTypeRow);
        linkAppAttribute = new APFAttributeDTO(linkedAttrRow, linkedAttrDataTypeRow);
    }

    public Long getMappingId() {
        return mappingId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public Long getAppEntityId() {
        return appEntityId;
    }

    public Long getUdAttributeId() {
        return udAttributeId;
    }

    public Long getAppAttributeId() {
        return appAttributeId;
    }

    public Integer getMappingDirection() {
        return mappingDirection;
    }

    public APFAttributeDTO getUdAttribute() {
        return udAttribute;
    }

    public APFAttributeDTO getLinkAppAttribute() {
        return linkAppAttribute;
    }

    private void init(Row attribMapRow, DataObject attrsDO) throws Exception {
        mappingId = (Long) attribMapRow.get("MAPPING_ID");
        appConfigId = (Long)attribMapRow.get("APP_CONFIG_ID");
        appEntityId = (Long) attribMapRow.get("APP_ENTITY_ID");
        isMandatory = (Boolean) attribMapRow.get("IS_MANDATORY");
        udAttributeId = (Long)attribMapRow.get("UD_ATTRIBUTE_ID");
        appAttributeId = (Long)attribMapRow.get("LINK_ATTRIBUTE_ID");
        mappingDirection = (Integer)attribMapRow.get("MAPPING_DIRECTION");


        // Both lookups match APFAttributes.ATTRIBUTE_ID against the ids read above, so those reads
        // must come first. An id with no matching row gives a null row to the DTO constructor.
        if(attrsDO!=null) {
            Criteria criteria = new Criteria(Column.getColumn("APFAttributes","ATTRIBUTE_ID"), udAttributeId, QueryConstants.EQUAL);
            Row udAttribrow = attrsDO.getRow("APFAttributes",criteria);
            udAttribute = new APFAttributeDTO(udAttribrow);
            criteria = new Criteria(Column.getColumn("APFAttributes","ATTRIBUTE_ID"), appAttributeId, QueryConstants.EQUAL);
            Row linkAppRow = attrsDO.getRow("APFAttributes",criteria);
            linkAppAttribute = new APFAttributeDTO(linkAppRow);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if(mappingId!=null) {
            json.put("mappingID", mappingId);
        }
        if(appConfigId!=null) {
            json.put("appConfigId", appConfigId);
        }
        if(appEntityId!=null) {
            json.put("appEntityId", appEntityId);
        }
        // These four keys are always put, but org.json drops a key whose value is null. For
        // example, a mapping built with a null isMandatory has no isMandatory key.
        json.put("udAttributeID", udAttributeId);
        json.put("linkAppAttributeID", appAttributeId);
        // The direction is published under the key provisioningDirection, not mappingDirection, so
        // JSON readers must use that name.
        json.put("provisioningDirection", mappingDirection);
        json.put("isMandatory", isMandatory);
        if(udAttribute!=null) {
            json.put("udAttribute", udAttribute.toJSON());
        }
        if(linkAppAttribute!=null) {
            json.put("linkAppAttribute", linkAppAttribute.toJSON());
        }
        return json;
    }
}
