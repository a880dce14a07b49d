/*
 * Holds one account-linking entry: the ids of an application configuration, an application entity
 * and the two attribute ids it links (a universal one and an application one). When the attributes
 * can be resolved, it also holds them as APFAttributeDTO objects. Both constructors read the ids
 * from an APFAccountLinkingConfig row through init. The first resolves the attributes by id from a
 * separate attributes data object; the second finds its row by config and entity id and takes
 * attribute rows held in the same data object. toJSON turns the result into a JSON object.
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

public class AccountLinking implements ModelInterface {
    private Long linkingId;
    private Long appConfigId;
    private Long appEntityId;
    private Long udAttributeId;
    private Long appAttributeId;
    private APFAttributeDTO udAttribute;
    private APFAttributeDTO appAttribute;

    /**
     * With a non-null attrsDO both attributes are resolved by id; with null only the ids are set
     * and both DTO fields stay null.
     */
    public AccountLinking(Row accountLinkingRow,DataObject attrsDO)  throws Exception {
        this.init(accountLinkingRow,attrsDO);
    }

    /**
     * Finds the APFAccountLinkingConfig row whose APP_CONFIG_ID and APP_ENTITY_ID both match; if
     * none matches, every field stays null.
     */
    public AccountLinking(Long appConfigId, Long appEntityId, DataObject accountLinkingDataObj) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig","APP_CONFIG_ID"),appConfigId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("APFAccountLinkingConfig","APP_ENTITY_ID"),appEntityId, QueryConstants.EQUAL));
        Row row = accountLinkingDataObj.getRow("APFAccountLinkingConfig",criteria);
        if (row != null) {
            // Fetches the row again from the data object using the matched row, and passes null to
            // init so the attribute DTOs come from the related rows below instead of an id lookup.
            Row accountLinkingRow = accountLinkingDataObj.getRow("APFAccountLinkingConfig",row);
            this.init(accountLinkingRow,null);
            // Takes the rows held under the names universalAttributes and linkedAttributes that
            // relate to the linking row.
            Row udAttributeRow = accountLinkingDataObj.getRow("universalAttributes",accountLinkingRow);
            Row linkedAttributeRow = accountLinkingDataObj.getRow("linkedAttributes",accountLinkingRow);
            this.udAttribute = new APFAttributeDTO(udAttributeRow);
            this.appAttribute = new APFAttributeDTO(linkedAttributeRow);
        }

    }

    public Long getLinkingId() {
        return linkingId;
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

    public APFAttributeDTO getUdAttribute() {
        return udAttribute;
    }

    public APFAttributeDTO getAppAttribute() {
        return appAttribute;
    }

    /**
     * Each cast assumes the column holds a Long; a null column leaves the field null. In the
     * lookups, an id with no matching APFAttributes row yields a null row, which is passed
     * straight to the APFAttributeDTO constructor.
     */
    private void init(Row accountLinkRow, DataObject attrsDO) throws Exception {
        linkingId = (Long)accountLinkRow.get("LINK_ID");
        appConfigId = (Long)accountLinkRow.get("APP_CONFIG_ID");
        appEntityId = (Long)accountLinkRow.get("APP_ENTITY_ID");
        udAttributeId = (Long)accountLinkRow.get("UD_ATTRIBUTE_ID");
        appAttributeId = (Long)accountLinkRow.get("LINK_ATTRIBUTE_ID");
        if(attrsDO!=null) {
            Criteria criteria = new Criteria(Column.getColumn("APFAttributes","ATTRIBUTE_ID"), udAttributeId, QueryConstants.EQUAL);
            Row udAttrRow = attrsDO.getRow("APFAttributes",criteria);
            udAttribute = new APFAttributeDTO(udAttrRow);

            criteria = new Criteria(Column.getColumn("APFAttributes","ATTRIBUTE_ID"), appAttributeId, QueryConstants.EQUAL);
            Row linkAppRow = attrsDO.getRow("APFAttributes",criteria);
            appAttribute = new APFAttributeDTO(linkAppRow);
        }

    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Keys for null ids are left out, and the linking id is written under mappingID, the same
        // key AttribMapping uses for its own id.
        if(linkingId!=null) {
            json.put("mappingID", linkingId);
        }
        if(appConfigId!=null) {
            json.put("appConfigId", appConfigId);
        }
        if(appEntityId!=null) {
            json.put("appEntityId", appEntityId);
        }
        // org.json's put with a null value removes the key, so these two keys are also absent when
        // the ids are null.
        json.put("udAttributeID", udAttributeId);
        json.put("linkAppAttributeID", appAttributeId);
        if(udAttribute!=null) {
            json.put("udAttribute", udAttribute.toJSON());
        }
        if(appAttribute!=null) {
            json.put("appAttribute", appAttribute.toJSON());
        }
        return json;
    }
}
