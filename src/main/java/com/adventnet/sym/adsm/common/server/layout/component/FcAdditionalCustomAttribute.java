/*
 * Holds one LDAP attribute name and value for a layout field, and moves that pair between the
 * layout data table, a JSON form, the directory write path, bulk CSV import and the rule display
 * text. Loading from the database swaps the field's id: the id read from the field is kept as
 * exactFieldId, and the field takes the stored ADDITIONAL_FIELD_ID. addRow swaps the two back when
 * saving. An empty value can mean either "not specified" or "clear the attribute", and
 * defaultValueUserInput tells these apart through hasEmptyValue, which setAttributesToAD and
 * setValueForBulkDisplay consult. serializeToJSONObject writes exactly the keys that the JSON
 * branch of init reads, so the two must change together.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcAdditionalCustomAttribute extends Component {

    private String ldapName = "";
    private String ldapValue = "";
    /**
     * Default that stays in place when neither init branch replaces it, for example when no layout
     * row is found. updateRow matches FcLayoutFields rows by this id.
     */
    private Long exactFieldId = 48L;
    /**
     * When true, an empty ldapValue is a deliberate clear rather than an unset value. It is set
     * from JSON, by isUserChangedValue and by fillValuesFromCSV.
     */
    private boolean defaultValueUserInput = false;
    /**
     * Only the JSON branch of init assigns this; the database branch leaves it false.
     */
    private Boolean canDeleteField = false;

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // An empty JSON object steers the overload below into its database branch.
        init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // Any empty JSON object, not only this delegating call, loads from the table keyed by the
        // layout field id.
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    // The original id must be saved before setFieldId replaces it with the stored
                    // additional id; reversing the two lines would lose it.
                    exactFieldId = fcLayoutField.getFieldId();
                    Long additionalFieldId = (Long) r.get("ADDITIONAL_FIELD_ID");
                    fcLayoutField.setFieldId(additionalFieldId);

                    // Null columns become empty strings, so later equals calls on these fields
                    // have a string to compare.
                    ldapValue = ((String) r.get("LDAP_VALUE") != null) ? (String) r.get("LDAP_VALUE") : "";
                    ldapName = ((String) r.get("LDAP_NAME") != null) ? (String) r.get("LDAP_NAME") : "";

                }
            } catch (Exception e) {
                // Failures are printed and swallowed, so the component keeps its defaults.
                e.printStackTrace();
            }
        } else {
            try {
                // Each getter throws on a missing key, and the catch then ends the reading, so
                // keys after the missing one keep their defaults. Only defaultValueUserInput is
                // optional.
                ldapValue = fcComponentJsonObject.getString("ldapValue");
                ldapName = fcComponentJsonObject.getString("ldapName");
                exactFieldId = fcComponentJsonObject.getLong("exactFieldId");
                canDeleteField = fcComponentJsonObject.getBoolean("canDeleteField");
                if (fcComponentJsonObject.has("defaultValueUserInput")) {
                    defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject fcAdditionalCustomAttributeJsonObject = new JSONObject();
        try {
            // Keys match the JSON branch of init, so a serialized component can be re-initialized.
            fcAdditionalCustomAttributeJsonObject.put("defaultValueUserInput", defaultValueUserInput);
            fcAdditionalCustomAttributeJsonObject.put("ldapValue", ldapValue);
            fcAdditionalCustomAttributeJsonObject.put("ldapName", ldapName);
            fcAdditionalCustomAttributeJsonObject.put("exactFieldId", exactFieldId);
            fcAdditionalCustomAttributeJsonObject.put("canDeleteField", canDeleteField);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcAdditionalCustomAttributeJsonObject;
    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("LDAP_VALUE", ldapValue);
        r.set("LDAP_NAME", ldapName);
        // This reverses the swap from init: the field's current id goes into ADDITIONAL_FIELD_ID,
        // and fcFieldRow is changed in place to carry exactFieldId.
        r.set("ADDITIONAL_FIELD_ID", fcFieldRow.get("FIELD_ID"));
        fcFieldRow.set("FIELD_ID", exactFieldId);
        dataObj.addRow(r);
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // Every layout field sharing exactFieldId is scanned, and each may have its own attribute
        // row with a different LDAP name.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), exactFieldId, 0);
        try {
            Iterator itr = dataObj.getRows("FcLayoutFields", cri);
            if (itr != null) {
                Boolean hasLdapName = Boolean.FALSE;
                Long additionalFieldId = 0l;
                Long largestAdditionalFieldId = 0l;
                while (itr.hasNext()) {
                    Row fieldRow = (Row) itr.next();
                    cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldRow.get("LAYOUT_FIELD_ID"), 0);
                    Row r = dataObj.getRow(layoutDatatableName, cri);
                    if (r != null) {
                        // This local shadows the field; the comparison below uses this.ldapName.
                        String ldapName = (String) r.get("LDAP_NAME");
                        additionalFieldId = (Long)r.get("ADDITIONAL_FIELD_ID");
                        if(largestAdditionalFieldId < additionalFieldId) {
                            largestAdditionalFieldId = additionalFieldId;
                        }
                        // The name comparison ignores case, and every matching row gets the new
                        // value, not just the first.
                        if (ldapName.equalsIgnoreCase(this.ldapName)) {
                            r.set("LDAP_VALUE", ldapValue);
                            hasLdapName = Boolean.TRUE;
                            dataObj.updateRow(r);
                        }
                    }
                }
                if (!hasLdapName) {
                    // When no name matched, the field gets a new id: the largest additional id
                    // plus the last three digits of its current id. For example, largest 5000 and
                    // current 7023 give 5023. If no field had an attribute row, the largest stays
                    // 0 and the id becomes 23. That new id keys the error entry.
                    fcLayoutField.setFieldId(largestAdditionalFieldId + (fcLayoutField.getFieldId()%1000));
                    JSONObject json = new JSONObject();

                    json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                    json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                    errorHandler.put(fcLayoutField.getFieldId(), json);
                }
            } else {
                // When there is no iterator, the error is keyed by the field's unchanged id.
                JSONObject json = new JSONObject();

                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns false, whether or not a row was updated; problems reach the caller only
        // through errorHandler.
        return false;
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        // toClientField must hold this same component type, or the cast fails. Here this holds the
        // value sent back from the client.
        FcAdditionalCustomAttribute toClientC = (FcAdditionalCustomAttribute) toClientField.getIComponent();
        String toClientValue = toClientC.getLdapValue();
        String fromClientValue = this.ldapValue;

        // The comparison is case-sensitive, so a change only in letter case still counts.
        if (!fromClientValue.equals(toClientValue)) {
            returnValue = true;
        }
        // A value cleared by the user counts as explicit user input
        if (!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")) {
            // Setting the flag makes hasEmptyValue return false, so the empty value is written out
            // instead of being treated as unset.
            this.defaultValueUserInput = true;
        }
        return returnValue;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Only a user field whose component id is 16 is copied. The setters ignore nulls, so a
        // null user name or value leaves the template's value in place.
        if (componentId.intValue() == 16) {
            FcAdditionalCustomAttribute userC = (FcAdditionalCustomAttribute) userDataField.getIComponent();
            String userLdapValue = userC.getLdapValue();
            setLdapValue(userLdapValue);
            String userLdapName = userC.getLdapName();
            setLdapName(userLdapName);
            logg.log(Level.INFO, " APply Template User field update over the template value " + userLdapValue + "... Ldap Name : " + userLdapName);
        }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        setAttributesToAD(fcLayoutField, isModification, null);
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field is used, so the list must not be empty.
        FcAttributes fcAttribute = fcAttributesList.get(0);
        fcAttribute.setAttribLdapName(getLdapName());

        // When creating, an unset empty value becomes null. When modifying, the value is passed
        // through even if empty.
        if (!isModification && hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else {
            fcAttribute.setAttributeValue(getLdapValue());
        }

        // When configProps is given, it is expected to hold csvLdapNames and selectedLdapNames
        // lists. An attribute outside csvLdapNames keeps the value set above.
        if (configProps != null) {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");

            if (csvLdapNames.contains(ldapName)) {
                // The attribute appears in the CSV but was not selected, so it is left untouched
                // in AD.
                if (!selectedLdapNames.contains(ldapName)) {
                    dontUpdateAttributeInAD(fcAttribute);
                } else {
                    // The field's clear-if-empty setting is replaced by configProps clearIfEmpty
                    // when overrideTemplateConfig is true. An empty value is then skipped unless
                    // clearing is allowed.
                    boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
                    boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
                    if (overrideTemplateConfig) {
                        clearIfEmpty = (Boolean) configProps.get("clearIfEmpty");
                    }
                    if (ldapValue != null && ldapValue.equals("") && !clearIfEmpty) {
                        dontUpdateAttributeInAD(fcAttribute);
                    }
                }
            }
        }
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        fcAttribute.setAttribLdapName(getLdapName());
        boolean showInUI = false;
        if (prop.get("csvLdapNames") != null) {
            ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
            if (csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
                showInUI = true;
            }
        }
        // As in setAttributesToAD, an unset empty value is shown as null, while an explicit empty
        // value is kept.
        if (!hasEmptyValue()) {
            fcAttribute.setAttributeValue(ldapValue);
        } else {
            fcAttribute.setAttributeValue(null);
        }
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop)
            throws Exception {
        boolean isFilled = false;
        String ldapName = getLdapName();
        // Header matching ignores case, and the loop does not stop at a match. With duplicate
        // columns the last one wins, and each matched header is added to filledheaders.
        for (int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                ldapValue = valueVector.get(i).toString();
                filledheaders.add(headerLdapName);
                // A blank CSV cell is marked as user input, so hasEmptyValue is false and the
                // blank is applied.
                if (ldapValue.equals("")) {
                    defaultValueUserInput = true;
                }
                isFilled = true;
            }
        }
        return isFilled;
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        // The bulk row is keyed by object index id and type, and stores this component's name and
        // value.
        FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, this.ldapName, this.ldapValue, objectIndexId, objectIndexType);
    }

    @Override
    public void updateRowForDeletion(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId)
            throws DataAccessException {
        // The table depends on the template category. Only rows for this object whose attribute
        // name exactly equals ldapName are deleted.
        String bulkLayoutTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
        Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
        cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
        cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "CUSTOM_ATTRIB_NAME"), ldapName, 0));
        dataObj.deleteRows(bulkLayoutTableName, cri);
    }

    @Override
    public void fillCustomValue(FcLayoutField fcLayoutField, String ldapName, String value) throws DataAccessException {
        // Assigns directly, unlike setLdapName and setLdapValue, so nulls are stored. The display
        // text changes only for a non-empty name.
        this.ldapName = ldapName;
        this.ldapValue = value;
        if (this.ldapName != null && !this.ldapName.equals("")) {
            fcLayoutField.setAttribDisplayText(this.ldapName);
        }
    }

    @Override
    public boolean hasEmptyValue() {
        // Example: "" with the flag false gives true; "" with the flag true, or any non-empty
        // value, gives false.
        if (this.ldapValue.equals("") && !this.defaultValueUserInput) {
            return true;
        }
        return false;
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        String ldapName = getLdapName();
        // valuesList maps each LDAP name to a list of directory values. When there is no entry,
        // nothing changes.
        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        String templateValue = getLdapValue();
        if (valueList != null) {
            String adValue = "";
            // proxyAddresses values are joined with semicolons; any other attribute takes only the
            // first element.
            if (ldapName.equalsIgnoreCase("proxyAddresses")) {
                adValue = FcLayoutUtil.getSemiColonSeparatedValue(valueList);
            } else {
                adValue = (String) valueList.get(0);
            }
            // The AD value goes on a clone, stored in adDataContainer under the clone's field id.
            // This component keeps its template value unless showADValue is set and that value is
            // null or empty.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcAdditionalCustomAttribute) adField.getIComponent()).setLdapValue(adValue);
            adDataContainer.put(adField.getFieldId(), adField);
            if (showADValue && (templateValue == null || templateValue.equals(""))) {
                setLdapValue(adValue);
            }

        }
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // An empty value shows the default text instead of a blank.
        if (ldapValue.equals("")) {
            return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        } else {
            // The value is HTML-escaped before display.
            return EscapeUtil.escSplCharsAsHTML(ldapValue);
        }
    }

    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
        if (canAddHelpTxt) {
            // The help text is appended after three spaces.
            returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
        }
        return returnValue;
    }

    public void setLdapValue(String userValue) {
        // A null argument is ignored and the previous value is kept; the other two setters work
        // the same way.
        if (userValue != null) {
            this.ldapValue = userValue;
        }
    }

    public void setLdapName(String userValue) {
        if (userValue != null) {
            this.ldapName = userValue;
        }
    }

    public void setExactFieldId(Long exactFieldId) {
        if (exactFieldId != null) {
            this.exactFieldId = exactFieldId;
        }
    }

    public String getLdapValue() {
        return this.ldapValue;
    }

    public String getLdapName() {
        return this.ldapName;
    }

    public Long getExactFieldId() {
        return this.exactFieldId;
    }

    public Boolean canDeleteField() {
        return this.canDeleteField;
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {
            AdmpInput admpInput = new AdmpInput();
            // The list always holds exactly one entry, pairing the current name and value.
            admpInput.setValue(ldapValue);
            admpInput.setName(ldapName);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }
}
