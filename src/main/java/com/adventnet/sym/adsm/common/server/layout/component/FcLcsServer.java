/*
 * Holds one server choice for a layout field: a display label, the stored value, and a list of
 * selectable options. It loads either from this field's row in its layout table (plus the server
 * options for the field's domain) or from a JSON object, and serializes back to that same JSON
 * shape. addRow and updateRow write the label and value into the layout table. Directory, CSV and
 * bulk-management methods map the value onto the field's attribute list by position: index 0 is
 * the enable flag, 1 the server and 2 the option flags.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLcsServer extends Component {

    /**
     * Both start as empty strings, and hasEmptyValue and isUserChangedValue call string methods on
     * value directly, so value must stay non-null.
     */
    private String label = "";
    private String value = "";
    /**
     * init(JSONObject) appends to this list, while setFcOptionList replaces it as a whole.
     */
    private ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

    /**
     * Passing an empty JSON object makes the two-argument init take its database branch.
     */
    @Override
    public void init(FcLayoutField fcLayoutField) {
        /* Init from the DB values */
        init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // An empty JSON object means load from the layout table; any non-empty object is parsed
        // instead.
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    // Only the first matching row is read; with no row, label and value keep their
                    // current contents (empty strings on a new instance).
                    Row r = dataObject.getFirstRow(this.layoutDatatableName);
                    this.label = (String) r.get("LABEL");
                    this.value = (String) r.get("VALUE");
                }
                // Options are fetched only for a non-empty domain name; otherwise fcOptionList is
                // left as it was.
                if (fcLayoutField.getDomainName() != null && !fcLayoutField.getDomainName().equals("")) {
                    this.setFcOptionList(FcLayoutUtil.getLcsServers(fcLayoutField.getDomainName(), fcLayoutField.getAdventNetResourceBundle()));
                }
            } catch (Exception e) {
                // Failures are only printed, so the component keeps whatever was set before the
                // exception.
                e.printStackTrace();
            }
        } else {
            this.init(fcComponentJsonObject);
        }
    }

    /**
     *
     * Inits the FcLcsServer Object from the JSONObject
     */
    @Override
    public void init(JSONObject fcComponentJsonObject) {
        // Expects keys "label", "value" and "FcOption", and each option needs "value", "label" and
        // "isSelected". A missing key stops parsing, keeping the fields and options read so far.
        // Options are appended, so calling this twice on one instance duplicates them.
        try {
            this.label = fcComponentJsonObject.getString("label");
            this.value = fcComponentJsonObject.getString("value");
            JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
            for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                this.fcOptionList.add(fcOption);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        // Writes the same keys that init(JSONObject) reads, so the output can rebuild an equal
        // component; each option serializes itself.
        JSONObject fcComponentJsonObject = new JSONObject();
        try {
            fcComponentJsonObject.put("label", this.label);
            fcComponentJsonObject.put("value", this.value);
            JSONArray fcOptionArray = new JSONArray();
            for (int i = 0; i < this.fcOptionList.size(); i++) {
                FcOption fcOption = this.fcOptionList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }
            fcComponentJsonObject.put("FcOption", fcOptionArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcComponentJsonObject;
    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        // The new row takes LAYOUT_FIELD_ID from the parent field row, linking it to that field.
        // No check is made for an existing row.
        Row r = new Row(this.layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("LABEL", this.label);
        r.set("VALUE", this.value);
        dataObj.addRow(r);
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // The field row is looked up in the passed DataObject, not in the database, by this
        // field's FIELD_ID.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            // A missing field row is reported through errorHandler, keyed by field ID, with
            // SEVERITY and MESSAGE both set to FIELD_UNAVAILABILITY.
            if (fieldsRow == null) {
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
            cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
            Row r = dataObj.getRow(this.layoutDatatableName, cri);
            // A missing component row returns false without adding any error entry.
            if(r==null) return false;
            r.set("LABEL", this.label);
            r.set("VALUE", this.value);
            dataObj.updateRow(r);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        // Only value is compared, ignoring case, and label is ignored. For example, "Pool1"
        // against "pool1" counts as unchanged. The cast requires the other field's component to be
        // an FcLcsServer.
        boolean returnValue = false;
        FcLcsServer toClientC = (FcLcsServer) toClientField.getIComponent();
        String toClientValue = toClientC.getValue();
        String fromClientValue = this.getValue();
        if (!fromClientValue.equalsIgnoreCase(toClientValue)) {
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // The user's value and label override the template only when the user field's component ID
        // is 53; otherwise the template values remain.
        if (componentId.intValue() == 53) {
            FcLcsServer userC = (FcLcsServer) userDataField.getIComponent();
            setValue(userC.getValue());
            setLabel(userC.getLabel());
            logg.log(Level.INFO, " Apply Template User field update over the template value " + this.value);
        }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_enableLcs = fcAttributesList.get(0);
        FcAttributes fcAttr_lcsServer = fcAttributesList.get(1);
        FcAttributes fcAttrOptFlags = fcAttributesList.get(2);
        // On creation the attributes are set from the value; on modification only the server
        // attribute is set, leaving the enable and option-flag attributes untouched.
        if (!isModification) {
            if (this.hasEmptyValue()) {
                // With an empty value the option-flag attribute is not touched here.
                fcAttr_enableLcs.setAttributeValue(null);
                fcAttr_lcsServer.setAttributeValue(null);
            } else {
                fcAttr_enableLcs.setAttributeValue(true);
                fcAttr_lcsServer.setAttributeValue(this.getValue());
                // 256 is set as a Long here, while setValueForBulkDisplay sets the int 256.
                if (LCSServerHandler.isOcsServer(value)) {
                    fcAttrOptFlags.setAttributeValue(256L);
                } else {
                    fcAttrOptFlags.setAttributeValue(null);
                }
            }
        } else {
            fcAttr_lcsServer.setAttributeValue(value);
        }
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_enableLcs = fcAttributesList.get(0);
        FcAttributes fcAttr_lcsServer = fcAttributesList.get(1);
        FcAttributes fcAttrOptFlags = fcAttributesList.get(2);

        // Unlike setAttributesToAD, the option flags below are decided whatever the emptiness of
        // the value.
        if (!this.hasEmptyValue()) {
            fcAttr_lcsServer.setAttributeValue(value);
            fcAttr_enableLcs.setAttributeValue(true);
        } else {
            fcAttr_lcsServer.setAttributeValue(null);
            fcAttr_enableLcs.setAttributeValue(null);
        }
        if (LCSServerHandler.isOcsServer(value)) {
            fcAttrOptFlags.setAttributeValue(256);
        } else {
            fcAttrOptFlags.setAttributeValue(null);
        }

    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_enableLcs = fcAttributesList.get(0);
        FcAttributes fcAttr_lcsServer = fcAttributesList.get(1);
        boolean isUserEnabledValueProvidedAndFalse = false;
        // Headers are matched to the attributes' LDAP names ignoring case. If the server header
        // appears more than once, the last column wins.
        for (int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            if (fcAttr_lcsServer.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
                this.value = valueVector.get(i).toString();
                // Marking the enable header as filled as well stops it being handled again as a
                // separate column.
                filledheaders.add(headerLdapName);
                filledheaders.add(fcAttr_enableLcs.getAttribLdapName());
                isFilled = true;
            }
            // The enable column alone never sets isFilled; it can only cancel a server value.
            if (fcAttr_enableLcs.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
                String userEnabledStr = valueVector.get(i).toString();
                if ((userEnabledStr != null && (userEnabledStr.trim().equalsIgnoreCase("0") || userEnabledStr.trim().equalsIgnoreCase("false")))) {
                    isUserEnabledValueProvidedAndFalse = true;
                }
            }
        }
        // Applied after the loop, so column order does not matter. For example, headers [server,
        // enable] with values ["pool1", "false"] end with value "" and a return of true.
        if (isUserEnabledValueProvidedAndFalse) {
            this.value = "";
        }
        return isFilled;
    }

    /**
     *
     * Add the row for bulk user actions
     */
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_enableLcs = fcAttributesList.get(0);
        FcAttributes fcAttr_lcsServer = fcAttributesList.get(1);
        // Runs only for non-custom fields with a non-empty value, so an empty value leaves any
        // existing bulk row unchanged.
        if (!fcLayoutField.getIsCustomField() && value != null && !value.equals("")) {
            String bulkLayoutTableName = fcAttr_lcsServer.getBulkLayoutTableName();
            if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                // Reuses the row for this object index ID and type if the DataObject already has
                // one; otherwise it creates and adds a new row.
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                if (row == null) {
                    row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    dataObj.addRow(row);
                }
                row.set(fcAttr_lcsServer.getAttribColumnName(), value);
                // The enable column is written as the string "true", not a boolean.
                row.set(fcAttr_enableLcs.getAttribColumnName(), "true");
                dataObj.updateRow(row);
            }
        }
    }

    /**
     * Clears the LCS server value in the bulk layout row
     */
    @Override
    public void updateRowForDeletion(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_lcsServer = fcAttributesList.get(1);
        if (!fcLayoutField.getIsCustomField()) {
            String bulkLayoutTableName = fcAttr_lcsServer.getBulkLayoutTableName();
            if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                if (row != null) {
                    // Only the server column is cleared; the enable column keeps its current
                    // content, and no row is created if none exists.
                    row.set(fcAttr_lcsServer.getAttribColumnName(), "");
                    dataObj.updateRow(row);
                }
            }
        }
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_enableLcs = fcAttributesList.get(0);
        FcAttributes fcAttr_lcsServer = fcAttributesList.get(1);
        String bulkLayoutTableName = fcAttr_lcsServer.getBulkLayoutTableName();
        // If the bulk table is not in the DataObject, the method returns false and leaves value
        // unchanged.
        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if (row != null) {
                // hasValue depends only on the column being non-null, so a stored empty string
                // still returns true while value becomes "".
                if (row.get(fcAttr_lcsServer.getAttribColumnName()) != null) {
                    hasValue = true;
                }
                this.value = row.get(fcAttr_lcsServer.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_lcsServer.getAttribColumnName());
            }
        }
        return hasValue;
    }

    /**
     * method identify whether FcLcsServer component has empty value or not
     *
     */
    @Override
    public boolean hasEmptyValue() {
        // Matching the empty string ignoring case is true only for a zero-length value.
        if (this.value.equalsIgnoreCase("")) {
            return true;
        }
        return false;
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(1);
        String ldapName = fcAttribute.getAttribLdapName();
        // Only the first directory value of the server attribute is used.
        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        boolean isLcsOrLyncEnabled = false;
        ArrayList lyncEnabledValueList = (ArrayList) valuesList.get("msRTCSIP-UserEnabled");
        // Nothing is done unless the "msRTCSIP-UserEnabled" value is "1" or "true" (any case). An
        // absent value counts as disabled, and no field is added to adDataContainer.
        if (lyncEnabledValueList != null && lyncEnabledValueList.size() > 0) {
            String valueString = (String) lyncEnabledValueList.get(0);
            if ("1".equals(valueString) || "true".equalsIgnoreCase(valueString)) {
                isLcsOrLyncEnabled = true;
            }
        }
        if (valueList != null && isLcsOrLyncEnabled) {
            String adValue = (String) valueList.get(0);
            String label = null;
            if (!LCSServerHandler.isOcsLcsServer(adValue)) {
                return;
            }
            // A server value unknown to DomainInfoCache ends processing, so no label is ever shown
            // without a matching server entry.
            Properties lcsServerDetails = DomainInfoCache.getInstance().getLcsServerDetails(adValue);
            if (lcsServerDetails == null) {
                System.out.println("lync server does not exist in DB--" + adValue);
                return;
            }
            label = lcsServerDetails.getProperty("SERVER_NAME");
            // A clone carries the directory value into adDataContainer, keyed by field ID, so this
            // component's own value changes only when showADValue is true.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcLcsServer) adField.getIComponent()).setLabel(label);
            ((FcLcsServer) adField.getIComponent()).setValue(adValue);
            adDataContainer.put(adField.getFieldId(), adField);
            if (showADValue) {
                this.setLabel(label);
                this.setValue(adValue);
            }

        }
    }

    /**
     * This component takes no value from management-rule JSON.
     */
    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
    }

    /**
     * No match criterion is ever met by this component.
     */
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        return false;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
    }

    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        return getValue();
    }

    public void setValue(String userValue) {
        this.value = userValue;
    }

    public String getValue() {
        return this.value;
    }

    public void setLabel(String userValue) {
        this.label = userValue;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this component.
     */
    public ArrayList<FcOption> getFcOptionList() {
        return fcOptionList;
    }

    /**
     * A null argument is ignored and the current list kept; otherwise the caller's list object is
     * stored by reference.
     */
    public void setFcOptionList(ArrayList<FcOption> userValue) {
        if (userValue != null) {
            this.fcOptionList = userValue;
        }
    }
}
