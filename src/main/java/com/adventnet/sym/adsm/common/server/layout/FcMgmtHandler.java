/*
 * Provides a base handler in which each method does nothing or returns a fixed value, so a
 * subclass can override only the operations it needs. Update methods have empty bodies. Lookup
 * methods return either a new empty container (JSONObject, Properties, ArrayList) or null, and the
 * two boolean checks always return false. No method here reads or writes the three fields; they
 * are protected, so subclasses can use them.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Default no-op implementation of IMgmtHandler.
 */
public class FcMgmtHandler implements IMgmtHandler {
    /**
     * Holds a table name in a static field that is not final, so any code with access can reassign
     * it for every instance at once.
     */
    protected static String ATTRIB_TABLE = "ADSMAttributeDetails";
    protected DataObject fieldsToAttribDataObj;
    protected Long templateCategoryId;

    @Override
    public JSONObject getFinalizedSelectedSubTabDetails(JSONObject templateSelectedSubTabDetails, JSONObject userSelectedSubTabDetails) {
        return new JSONObject();
    }

    @Override
    public void initDataObjForFieldsToAttributes() {
    }

    @Override
    public void updateFieldsAttributes(FcFormDataContainer fromClientData) {
    }

    @Override
    public void updateFieldsAttributes(FcFormDataContainer fromClientData,Properties configProps) {
    }

    @Override
    public void updateFieldsAttributes(FcLayoutField field) {
    }

    @Override
    public Properties getLdapVsValuesFromAD(Properties singleValue, Properties ldapVsValue) {
        return new Properties();
    }

    @Override
    public void updateFieldsAttributes(FcFormDataContainer fromClientData, boolean fetchArchiveData,Long archiveTime) {
    }

    @Override
    public void updateFieldsAttributes(FcLayoutField field, boolean fetchArchiveData, Long archiveTime) {

    }

    @Override
    public ArrayList<FcAttributes> getFieldsToAttributesArray() {
        return new ArrayList<FcAttributes>();
    }

    @Override
    public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData) {
    }

    @Override
    public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData,Properties ConfigProps) {

    }

    @Override
    public Properties getLdapVsValues(FcFormDataContainer fromClientData,Properties prop){
        // Returns null, not an empty Properties as getLdapVsValuesFromAD does, so callers that
        // reach this default must check for null before reading keys.
        return null;
    }

    public void updateFieldsTableName(FcFormDataContainer fromClientData){
    }

    public void updateFieldsActionId(FcFormDataContainer fromClientData){
    }

    public  void updateDefaultComponentId(FcFormDataContainer fromClientData){
    }

    @Override
    public boolean isSubTabRestrictedField(Long fieldId) {
        // Treats every field as unrestricted. Because isAvailableUnderSelectedSubTab also returns
        // false, this default never reports a field as tied to a sub-tab.
        return false;
    }
        @Override
    public  boolean isAvailableUnderSelectedSubTab(Long fieldId,JSONObject selectedSubTabDetails){
        return false;
    }

    @Override
    public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties prop) {
        return new JSONObject();
    }

    @Override
    public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean appendDefaultValues) {
        return new JSONObject();
    }

    @Override
    public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabDetails) {
        // Null here too, whereas getFieldsToAttributesArray gives an empty list, so iterating this
        // result without a null check throws NullPointerException.
        return null;
    }

    @Override
    public FcAttributes getAttributeDetails(String columnName, String ldapName)
    {
        return null;
    }
}
