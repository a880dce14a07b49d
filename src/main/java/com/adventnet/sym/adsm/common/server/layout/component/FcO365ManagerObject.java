/*
 * Keeps one Office 365 object reference for a form layout field as an id, an exchange identity and
 * a flag, and carries it between component JSON, the layout data table, bulk-management rows, CSV
 * cells and directory attribute values. The init overloads fill the fields from JSON or a stored
 * row, and addRow and updateRow write them back. Where the identity is missing, several methods
 * look it up from the id through O365MgmtHandler, and display falls back to the raw id. The flag,
 * set by isUserChangedValue or fillValuesFromCSV, makes hasEmptyValue report false for an empty
 * id, so a deliberate blank is still pushed out instead of being treated as unset.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcO365ManagerObject extends Component
{
    private String id = ""; // OBJECT_ID of the manager
    private String exchangeIdentity = ""; // EXCHANGE_IDENTITY of the manager
    /**
     * Set when an empty id was chosen on purpose, either cleared by the user or blank in a CSV
     * cell. While it is true, hasEmptyValue treats the empty id as a real value.
     */
    private boolean defaultValueUserInput = false;

    @Override
    public void init(FcLayoutField fcLayoutField) {
        init(fcLayoutField, new JSONObject());
    }

    /**
     * An empty JSON object means there is no component data, so both strings are reset to empty.
     * The flag keeps whatever it already held.
     */
    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField, fcComponentJsonObject);
        if (fcComponentJsonObject.length() != 0){
            init(fcComponentJsonObject);
        }
        else {
            this.id = "";
            this.exchangeIdentity = "";
        }
    }

    /**
     * Reads the keys written by serializeToJSONObject. The id goes through get().toString(), so a
     * non-string id is still accepted. If the id key is missing, nothing changes. If only
     * exchangeIdentity is missing, the id has already been replaced. Either way the JSONException
     * is only printed. The flag key is optional, and the flag keeps its prior value when it is
     * absent.
     */
    @Override
    public void init(JSONObject fcComponentJsonObject) {
        try {
            this.id = fcComponentJsonObject.get("id").toString();
            this.exchangeIdentity = fcComponentJsonObject.getString("exchangeIdentity");
            if (fcComponentJsonObject.has("defaultValueUserInput")) {
                this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null data object falls back to the JSON-only path. Otherwise the stored row is used only
     * when the JSON is empty. The row read is the one in the layout data table whose
     * LAYOUT_FIELD_ID matches the field. When no row matches, id and exchangeIdentity keep their
     * prior values, which are empty strings on a new object.
     */
    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        if (dataObject == null) {
            init(fcLayoutField, fcComponentJsonObject);
            return;
        }
        super.init(fcLayoutField);
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                Row r = dataObject.getRow(this.layoutDatatableName, cri);
                if (r != null) {
                    // Null columns become empty strings, so later equals calls on id and
                    // exchangeIdentity do not see null from this path.
                    this.id = ((r.get("ID") != null) ? ((String)r.get("ID")) : "");
                    this.exchangeIdentity = ((r.get("EXCHANGE_IDENTITY") != null) ? ((String)r.get("EXCHANGE_IDENTITY")) : "");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            init(fcComponentJsonObject);
        }
    }

    /**
     * Inserts a new layout data row for the field, keyed by the layout field id of the given field
     * row.
     */
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        Row r = new Row(this.layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("ID", this.id);
        // Only a null identity triggers the lookup. An empty string is stored as it is, whereas
        // updateRow also looks it up when the identity is empty.
        if (this.exchangeIdentity == null) {
            this.exchangeIdentity = O365MgmtHandler.getExchangeIdentityForObjectId(this.id);
        }
        r.set("EXCHANGE_IDENTITY", this.exchangeIdentity);
        dataObj.addRow(r);
    }

    /**
     * Finds the layout field id through FcLayoutFields by FIELD_ID, then updates the matching
     * layout data row. A missing FcLayoutFields row records a FIELD_UNAVAILABILITY entry under the
     * field id in errorHandler and returns false. A missing data row returns false with no error
     * entry, and any exception is printed and also yields false.
     */
    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj,
            Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            if (fieldsRow == null) {
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
            cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);
            Row r = dataObj.getRow(this.layoutDatatableName, cri);
            if (r == null) {
                return false;
            }
            r.set("ID", this.id);
            // When the identity is blank it is looked up from the id. Otherwise the identity this
            // object holds is stored.
            if (this.exchangeIdentity == null || this.exchangeIdentity.isEmpty()) {
                r.set("EXCHANGE_IDENTITY", O365MgmtHandler.getExchangeIdentityForObjectId(this.id));
            }
            else {
                r.set("EXCHANGE_IDENTITY", this.exchangeIdentity);
            }
            dataObj.updateRow(r);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when the submitted id differs from the one sent to the client.
     */
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField)
    {
        boolean returnValue = false;
        FcO365ManagerObject toClientC = (FcO365ManagerObject)toClientField.getIComponent();
        String toClientValue = toClientC.getId();
        String fromClientValue = this.getId();
        if(!fromClientValue.equals(toClientValue))
        {
            returnValue = true;
        }
        // If the client had a value and the submission is empty, the user cleared it, so the flag
        // is set and the empty id is later written rather than skipped. Example: client 'abc' and
        // submitted '' give true and set the flag. Client '' and submitted '' give false and leave
        // the flag alone.
        if (!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")) {
            this.defaultValueUserInput = true;
        }
        return returnValue;
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        this.setAttributesToAD(fcLayoutField, isModification, null);
    }

    /**
     * Only the first attribute of the field is set. On creation, an unset empty value becomes
     * null. On modification, or when the flag is set, the id itself is used, so an empty string
     * can be sent to the directory.
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        if(!isModification && this.hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        }
        else {
            fcAttribute.setAttributeValue(this.getId());
        }
        // With config properties, an attribute whose LDAP name is among the CSV columns is kept
        // out of the directory update in two cases: when it is not selected, or when it is
        // selected but the id is empty and clearing is off. Attributes outside the CSV columns
        // keep the value set above. Both lists must be present whenever configProps is non-null.
        if (configProps != null) {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
            if (csvLdapNames.contains(ldapName)) {
                if (!selectedLdapNames.contains(ldapName)) {
                    this.dontUpdateAttributeInAD(fcAttribute);
                }
                else {
                    boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
                    // This key is unboxed directly, so it must be present once a selected CSV
                    // attribute is reached. When it is true, clearIfEmpty from the properties
                    // replaces the field's own setting and must also be present.
                    boolean overrideTemplateConfig = (boolean)configProps.get("overrideTemplateConfig");
                    if (overrideTemplateConfig) {
                        clearIfEmpty = (boolean)configProps.get("clearIfEmpty");
                    }
                    if (this.id != null && this.id.equals("") && !clearIfEmpty) {
                        this.dontUpdateAttributeInAD(fcAttribute);
                    }
                }
            }
        }
    }

    /**
     * Empty means an empty id that was not chosen on purpose. A null id is not counted as empty
     * here.
     */
    @Override
    public boolean hasEmptyValue() {
        if (this.id != null && this.id.equals("") && !this.defaultValueUserInput) {
            return true;
        }
        return false;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the id in the field's bulk layout table for the given object index. This happens only
     * for non-custom fields with a non-empty value and a configured table name. templateCategoryId
     * is not used.
     */
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException 
    {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        if (!fcLayoutField.getIsCustomField() && !this.hasEmptyValue()) {
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                // The row for this object index is reused when present. Otherwise it is created
                // with the index id and type and added before the id column is set, and updateRow
                // is then called on either row.
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                if (row == null) {
                    row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    dataObj.addRow(row);
                }
                row.set(fcAttr.getAttribColumnName(), this.id);
                dataObj.updateRow(row);
            }
        }
    }

    /**
     * Picks what the bulk view holds for the first attribute. The CSV-column check only matters
     * when the value is empty.
     */
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        boolean showInUI = false;
        if (prop.get("csvLdapNames") != null) {
            ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
            if (csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
                showInUI = true;
            }
        }
        // For a set value, the order is: the stored identity, then the looked-up identity, then
        // the raw id. For an empty value, the empty id is kept only for a visible, editable
        // CSV-column attribute, and the value is null otherwise.
        if (!this.hasEmptyValue()) {
            if (this.getExchangeIdentity() != null && !this.getExchangeIdentity().equals("")) {
                fcAttribute.setAttributeValue(this.getExchangeIdentity());
            }
            else {
                String exchId = O365MgmtHandler.getExchangeIdentityForObjectId(this.id);
                if (exchId != null && !exchId.equals("")) {
                    fcAttribute.setAttributeValue(exchId);
                }
                else {
                    fcAttribute.setAttributeValue(this.getId());
                }
            }
        }
        else if (showInUI) {
            fcAttribute.setAttributeValue(this.getId());
        }
        else {
            fcAttribute.setAttributeValue(null);
        }
    }

    /**
     * Loads id and identity from the first row of the field's bulk layout table, when the data
     * object holds that table. It returns true when the column holds a value. It also returns true
     * when the column is null but the attribute's LDAP name is a CSV column.
     */
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException 
    {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if (row != null) {
                if (row.get(fcAttr.getAttribColumnName()) != null) {
                    hasValue = true;
                }
                else if (prop.get("csvLdapNames") != null) {
                    ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
                    if (csvLdapNames.contains(fcAttr.getAttribLdapName())) {
                        hasValue = true;
                    }
                }
                // A null column gives an empty id and leaves exchangeIdentity untouched. A
                // non-empty id clears the identity and then replaces it with the looked-up
                // identity when one is found.
                this.id = ((row.get(fcAttr.getAttribColumnName()) == null) ? "" : ((String)row.get(fcAttr.getAttribColumnName())));
                if (!this.id.equals("")) {
                    this.exchangeIdentity = "";
                    String exchId = O365MgmtHandler.getExchangeIdentityForObjectId(this.id);
                    if (exchId != null && !exchId.equals("")) {
                        this.exchangeIdentity = exchId;
                    }
                }
            }
        }
        return hasValue;
    }

    /**
     * Matches headers to the attribute's LDAP name, ignoring case, and copies the cell at the same
     * index into both id and identity. A blank cell sets the flag so the empty value is applied.
     * With duplicate matching headers the last cell wins, and each match is added to
     * filledheaders.
     */
    @Override 
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception 
    {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        for (int i = 0; i < headerVector.size(); ++i) {
            String headerLdapName = headerVector.get(i).toString();
            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                this.id = valueVector.get(i).toString();
                this.exchangeIdentity = valueVector.get(i).toString();
                if (this.id.equalsIgnoreCase("")) {
                    this.defaultValueUserInput = true;
                }
                filledheaders.add(headerLdapName);
                isFilled = true;
            }
        }
        return isFilled;
    }

    /**
     * Copies id and identity from the user's field over the template's only when the user field's
     * component id is 162. Any other component leaves the template value unchanged.
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField)
    {
        Long componentId = userDataField.getComponentId();
        if(componentId.intValue() == 162)
        {
            FcO365ManagerObject userC = (FcO365ManagerObject) userDataField.getIComponent();
            String userValue = userC.getId();
            String userExchId=userC.getExchangeIdentity();
            logg.log(Level.INFO," Contact Value updated over the template value for o365 object");
            this.setId(userValue);
            this.setExchangeIdentity(userExchId);
        }
    }

    /**
     * Returns the stored identity when there is one. Otherwise, for a non-empty id, the identity
     * is looked up and cached in exchangeIdentity. A null lookup result, or an empty id, falls
     * back to the no-value text.
     */
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {
        if (this.id != null && this.id != "" && this.id.length() != 0) {
            if (this.exchangeIdentity != null && !this.exchangeIdentity.isEmpty()) {
                return this.exchangeIdentity;
            }
            this.exchangeIdentity = O365MgmtHandler.getExchangeIdentityForObjectId(this.id);
            if (this.exchangeIdentity != null) {
                return this.exchangeIdentity;
            }
            return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        }
        return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
    }

    /**
     * Takes the first directory value of the first attribute and sets it as the id of a clone of
     * the field, which is put in adDataContainer under the field id. With showADValue it is also
     * copied here, but only when this id is null or empty. A missing or empty value list changes
     * nothing, and prop is not used.
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
    {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        ArrayList valueList = (ArrayList) valuesList.get(fcAttr.getAttribLdapName());
        fcAttr.getAttribLdapName();
        if (valueList != null && !valueList.isEmpty()) {
            String adValue = (String) valueList.get(0);
            FcLayoutField adField = fcLayoutField.clone();
            ((FcO365ManagerObject) adField.getIComponent()).setId(adValue);
            adDataContainer.put(adField.getFieldId(), adField);
            if (showADValue && (this.getId() == null || this.getId().equalsIgnoreCase(""))) {
                this.setId(adValue);
            }
        }
    }

    /**
     * Builds the no-value text from the resource bundle. When help text is allowed, the sentence
     * saying the attribute will be emptied in Office 365 is appended after a period.
     */
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
        if(canAddHelpTxt) {
            returnValue += ". "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");
        }
        return returnValue;
    }

    /**
     * Always false, so this component never satisfies a match condition.
     */
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        return false;
    }

    /**
     * Writes the three keys that init(JSONObject) reads back, so a serialized component can be
     * restored with its flag intact.
     */
    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("exchangeIdentity", this.exchangeIdentity);
            jsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getExchangeIdentity() {
        return this.exchangeIdentity;
    }

    public void setExchangeIdentity(final String exchangeIdentity) {
        this.exchangeIdentity = exchangeIdentity;
    }
}
