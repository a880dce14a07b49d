/*
 * Holds one form field's sender restriction: either every sender (isFromEveryone) or only the
 * senders kept in fcOptionList, each option pairing a distinguished name with a display label. The
 * init overloads fill that state from client JSON, from layout rows in persistence, or from a
 * preloaded DataObject; other methods load it from CSV, bulk tables, AD values and rule JSON. It
 * is written back out as JSON, as layout and sender rows, as bulk table rows, and as attribute
 * values for AD. Both flags can be false together, and setValuesFromAD and isUserChangedValue give
 * that state its own rules. Most methods replace the list reference rather than clearing it, so a
 * list obtained earlier from getFcOptionList may no longer be the one in use.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcDeliveryRestriction extends Component {

    /**
     * Starts true, so a field with no stored row and no JSON counts as open to every sender. The
     * three-argument init clears it first for the room, equipment and user delivery fields, so
     * stored or AD data decides for them.
     */
    private boolean isFromEveryone = true;
    /**
     * When true, the options are the sender list that gets persisted and sent to AD. It may also
     * be false while isFromEveryone is false, a state setValuesFromAD uses to take over the AD
     * values.
     */
    private boolean isOnlyFrom = false;
    private ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
    /**
     * When set, hasEmptyValue reports a value even in everyone mode, so the everyone choice is
     * treated as real input and is not skipped as empty.
     */
    private boolean defaultValueUserInput = false;

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // An empty JSON object sends the two-argument init down its persistence path.
        this.init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        Long fieldId = fcLayoutField.getFieldId();
        // Non-empty JSON carries the client's current state and takes precedence over anything
        // stored for the layout field.
        if (fcComponentJsonObject.length() != 0) {
            this.init(fcComponentJsonObject);
        } else {
            try {
                // Only the first matching layout row is used. If there is no row, the defaults
                // above stay in place.
                Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
                        fcLayoutField.getLayoutFieldId(), 0);
                DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil
                        .getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    // The flags are unboxed from the row. Any failure lands in the catch below,
                    // which leaves the earlier flag values.
                    isFromEveryone = (Boolean) r.get("FROM_EVERYONE");
                    isOnlyFrom = (Boolean) r.get("ONLY_FROM");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sender rows are read only in list mode. A null DN or display name becomes an empty
            // string, and labels are HTML-decoded for display.
            if (isOnlyFrom) {
                Criteria cri = new Criteria(Column.getColumn("FcADObjectCollectionsVals", "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
                try {
                    DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil
                            .getPersistence().get("FcADObjectCollectionsVals", cri);
                    if (!dataObject.isEmpty()) {
                        Iterator it = dataObject.getRows("FcADObjectCollectionsVals");
                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            String distinguishedName = (String) r.get("DISTINGUISHED_NAME") != null ? (String) r.get("DISTINGUISHED_NAME") : "";
                            String displayName = (String) r.get("DISPLAY_NAME") != null ? (String) r.get("DISPLAY_NAME") : "";
                            FcOption optionObject = new FcOption(distinguishedName, ADMPEncoder.decodeHTML(displayName));
                            fcOptionList.add(optionObject);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after both the JSON and the persistence path. Everyone mode discards any loaded
        // options, so a stale sender list is never kept. For the room, equipment and user delivery
        // fields, the default flag marks the everyone choice as a real value.
        if (isFromEveryone) {
            if (fcOptionList.size() > 0) {
                fcOptionList = new ArrayList<FcOption>();
            }
            if (isRoomOrEquipMailboxResourcePolicyField(fieldId) ||
                    isUserExchangeDeliveryRestrictionsFields(fieldId)) {
                defaultValueUserInput = true;
            }
        }
    }

    /**
     * With no DataObject this defers to the two-argument init. With one, the layout row is looked
     * up in it, but sender rows are still queried from persistence. Unlike the two-argument init,
     * this path neither clears options in everyone mode nor sets defaultValueUserInput.
     */
    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Starts these fields in the not-everyone state. If no layout row is found below, they
        // stay with both flags false.
        if (isRoomOrEquipMailboxResourcePolicyField(fcLayoutField.getFieldId()) ||
                isUserExchangeDeliveryRestrictionsFields(fcLayoutField.getFieldId())) {
            isFromEveryone = false;
        }
        if (dataObject == null) {
            this.init(fcLayoutField, fcComponentJsonObject);
        } else {
            super.init(fcLayoutField);
            // Empty JSON means the state comes from the supplied rows; otherwise the client JSON
            // is used as is.
            if (fcComponentJsonObject.length() == 0) {
                Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
                        fcLayoutField.getLayoutFieldId(), 0);
                try {
                    // getRow returns null when the DataObject has no row for this layout field,
                    // and the flags then keep their earlier values.
                    Row r = dataObject.getRow(layoutDatatableName, cri);
                    if (r != null) {
                        isFromEveryone = (Boolean) r.get("FROM_EVERYONE");
                        isOnlyFrom = (Boolean) r.get("ONLY_FROM");
                    }
                    // Same sender loading as the two-argument init: empty strings stand in for
                    // null columns and labels are HTML-decoded.
                    if (isOnlyFrom) {
                        Criteria crit = new Criteria(Column.getColumn("FcADObjectCollectionsVals", "LAYOUT_FIELD_ID"),
                                fcLayoutField.getLayoutFieldId(), 0);
                        DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil
                                .getPersistence().get("FcADObjectCollectionsVals", crit);
                        if (!dataObj.isEmpty()) {
                            Iterator it = dataObj.getRows("FcADObjectCollectionsVals");
                            while (it.hasNext()) {
                                Row row = (Row) it.next();
                                String distinguishedName = (String) row.get("DISTINGUISHED_NAME") != null ? (String) row.get("DISTINGUISHED_NAME") : "";
                                String displayName = (String) row.get("DISPLAY_NAME") != null ? (String) row.get("DISPLAY_NAME") : "";
                                FcOption optionObject = new FcOption(distinguishedName, ADMPEncoder.decodeHTML(displayName));
                                fcOptionList.add(optionObject);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                this.init(fcComponentJsonObject);
            }
        }
    }

    /**
     * Expects isFromEveryone, isOnlyFrom, and FcMultipleSelection holding an FcOption array of
     * value, label and isSelected, plus an optional defaultValueUserInput. Options are appended to
     * the current list, not swapped in. A missing key throws, and the catch leaves whatever fields
     * were already set.
     */
    @Override
    public void init(JSONObject fcComponentJsonObject) {
        try {
            isFromEveryone = fcComponentJsonObject.getBoolean("isFromEveryone");
            isOnlyFrom = fcComponentJsonObject.getBoolean("isOnlyFrom");
            JSONObject fcMultipleSelectionJsonObject = fcComponentJsonObject.getJSONObject("FcMultipleSelection");
            JSONArray fcOptionsJsonArr = fcMultipleSelectionJsonObject.getJSONArray("FcOption");
            for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),
                        ADMPEncoder.decodeHTML(fcOptionJsonObj.getString("label")), fcOptionJsonObj.getBoolean("isSelected"));

                fcOptionList.add(fcOption);
            }
            if (fcComponentJsonObject.has("defaultValueUserInput")) {
                defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
            }
            // List mode with no senders is downgraded, but isFromEveryone is left alone. For
            // example isFromEveryone false, isOnlyFrom true and an empty FcOption array ends with
            // both flags false.
            if (isOnlyFrom == true && fcOptionList.size() == 0) {
                isOnlyFrom = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same top-level keys that init(JSONObject) reads. Each option is serialized by
     * FcOption itself. A JSONException is printed and whatever was built so far is returned.
     */
    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject fcDeliveryRestrictionJsonObject = new JSONObject();
        try {
            fcDeliveryRestrictionJsonObject.put("isFromEveryone", isFromEveryone);
            fcDeliveryRestrictionJsonObject.put("isOnlyFrom", isOnlyFrom);
            JSONObject fcMultipleSelectionJsonObject = new JSONObject();
            JSONArray fcOptionArray = new JSONArray();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption fcOption = fcOptionList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }
            fcMultipleSelectionJsonObject.put("FcOption", fcOptionArray);
            fcDeliveryRestrictionJsonObject.put("FcMultipleSelection", fcMultipleSelectionJsonObject);
            fcDeliveryRestrictionJsonObject.put("defaultValueUserInput", defaultValueUserInput);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcDeliveryRestrictionJsonObject;
    }

    /**
     * Adds one layout row keyed by the field's LAYOUT_FIELD_ID with both flags. In list mode it
     * also adds one sender row per option with DN and label. Rows are only added to dataObj;
     * storing them is up to the caller.
     */
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        Row row = new Row(layoutDatatableName);
        row.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        row.set("FROM_EVERYONE", isFromEveryone);
        row.set("ONLY_FROM", isOnlyFrom);
        dataObj.addRow(row);

        if (isOnlyFrom == true) {
            for (int i = 0; i < fcOptionList.size(); i++) {
                Row r = new Row("FcADObjectCollectionsVals");
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                FcOption option = fcOptionList.get(i);
                r.set("DISTINGUISHED_NAME", option.getValue());
                r.set("DISPLAY_NAME", option.getLabel());
                dataObj.addRow(r);
            }
        }
    }

    /**
     * Compares this component, from the client, with the component of the field sent to the
     * client; that component must also be an FcDeliveryRestriction.
     */
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;

        FcDeliveryRestriction toClientC = (FcDeliveryRestriction) toClientField.getIComponent();

        boolean toClientValue = toClientC.getIsFromEveryone();
        boolean fromClientValue = this.getIsFromEveryone();
        // For the user delivery fields, a changed everyone flag counts only if isOnlyFrom changed
        // too. For example, sent with both flags false and returned with everyone true and
        // isOnlyFrom false, this is not a change.
        if (toClientValue != fromClientValue && isUserExchangeDeliveryRestrictionsFields(toClientField.getFieldId())) {
            if (toClientC.isOnlyFrom != this.isOnlyFrom) {
                returnValue = true;
            }
        } else {
            // Otherwise any change to the everyone flag counts. With the same flag, the DN lists
            // are compared by position through isEquals.
            if (toClientValue != fromClientValue) {
                returnValue = true;
            } else {
                ArrayList<FcOption> toClientOptionList = toClientC.getFcOptionList();
                ArrayList<FcOption> fromClientOptionList = this.getFcOptionList();
                if (!isEquals(fromClientOptionList, toClientOptionList)) {
                    returnValue = true;
                }
            }
            // A switch from a not-everyone field to everyone marks the everyone choice as user
            // input, so hasEmptyValue does not treat it as empty. This happens only outside the
            // branch above.
            if (toClientValue == false && fromClientValue == true) {
                this.defaultValueUserInput = true;
            }
        }
        return returnValue;
    }

    /**
     * Compares by position, on the case-sensitive value (DN) only; labels and isSelected are
     * ignored. [A, B] against [B, A] is unequal, and so are lists of different sizes.
     */
    public boolean isEquals(ArrayList<FcOption> ar1, ArrayList<FcOption> ar2) {
        if (ar1.size() != ar2.size()) {
            return false;
        } else {
            for (int i = 0; i < ar1.size(); i++) {
                FcOption obj1 = ar1.get(i);
                FcOption obj2 = ar2.get(i);
                if (!obj1.getValue().equals(obj2.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Appending applies only when configProps sets overrideTemplateConfig, and then appendValues
     * decides. In list or both-false mode, each AD option whose DN is not already present
     * (case-insensitive, via contains) is added to the end of this component's live list. An
     * exception while reading config is printed and nothing is merged.
     */
    @Override
    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {
        try {
            boolean appendToAD = false;
            if (configProps != null) {
                boolean overrideTemplateConfig = (boolean) configProps.get("overrideTemplateConfig");
                if (overrideTemplateConfig) {
                    appendToAD = (boolean) configProps.get("appendValues");
                }
            }
            if (isFromEveryone != true && appendToAD) {
                FcDeliveryRestriction adCom = (FcDeliveryRestriction) adDataField.getIComponent();
                ArrayList<FcOption> thisValue = this.getFcOptionList();
                ArrayList<FcOption> adValue = adCom.getFcOptionList();

                for (int i = 0; i < adValue.size(); i++) {
                    FcOption adValueObj = adValue.get(i);
                    if (!contains(thisValue, adValueObj)) {
                        thisValue.add(adValueObj);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Only a user field whose component id is 13 overrides the template; any other id leaves
        // the template values unchanged.
        if (componentId.intValue() == 13) {
            FcDeliveryRestriction userC = (FcDeliveryRestriction) userDataField.getIComponent();

            boolean isFromEveryone = userC.getIsFromEveryone();
            this.setIsFromEveryone(isFromEveryone);

            boolean isOnlyFrom = userC.getIsOnlyFrom();
            this.setIsOnlyFrom(isOnlyFrom);

            ArrayList<FcOption> userValue = userC.getFcOptionList();

            // The user's list reference is taken over directly, so both components then share one
            // list. setFcOptionList ignores null.
            this.setFcOptionList(userValue);
            logg.log(Level.INFO, " User Value updated over the template value for Reject Messages  ");
        }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        // A null configProps skips the CSV override step in the overload below.
        this.setAttributesToAD(fcLayoutField, isModification, null);
    }

    /**
     * Fills the first attribute's value for AD from the current state; the list must hold at least
     * one attribute. A second attribute, if present, is always cleared to null.
     */
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);

        // On creation an empty value (see hasEmptyValue) sends nothing, except that the three All
        // policy attributes get an empty list instead of null.
        if (!isModification && hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
            if (fcAttribute.getAttribLdapName().equalsIgnoreCase("AllRequestInPolicy") || fcAttribute.getAttribLdapName().equalsIgnoreCase("AllRequestOutOfPolicy") || fcAttribute.getAttribLdapName().equalsIgnoreCase("AllBookInPolicy")) {
                ArrayList<String> tempList = new ArrayList<String>();
                fcAttribute.setAttributeValue(tempList);
            }
        } else if (fcLayoutField.getIsEnabledForBulkModification() == 1) {
            fcAttribute.setAttributeValue(null);
        } else if (isOnlyFrom) {
            ArrayList<String> tempList = new ArrayList<String>();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                tempList.add(option.getValue());
            }
            fcAttribute.setAttributeValue(tempList);
        } else {
            ArrayList<String> tempList = new ArrayList<String>();
            fcAttribute.setAttributeValue(tempList);
        }
        if (fcAttributesList.size() > 1) {
            FcAttributes fcAttribute1 = fcAttributesList.get(1);
            fcAttribute1.setAttributeValue(null);
        }
        // configProps must then carry both the csvLdapNames and selectedLdapNames lists. A name
        // that came from CSV but was not selected is passed to dontUpdateAttributeInAD for both
        // attributes.
        if (configProps != null) {
            String ldapName = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
            if (csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) { // if the CSV has value and its ldap name is not in selectedLdapNames then override the attributeValue
                this.dontUpdateAttributeInAD(fcAttribute);
            }
            if (fcAttributesList.size() > 1) {
                FcAttributes fcAttribute1 = fcAttributesList.get(1);
                if (csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) { // if the CSV has value and its ldap name is not in selectedLdapNames then override the attributeValue
                    this.dontUpdateAttributeInAD(fcAttribute1);
                }
            }
        }
    }

    /**
     * Needs at least two attributes. Each option's trimmed DN is sorted by the object class that
     * UserMgmtUtil reports: group DNs go to the second attribute and all others to the first. A
     * side that ends up empty is set to null. For example a group DN and a user DN give the first
     * attribute [user] and the second [group].
     */
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute1 = fcAttributesList.get(0);
        FcAttributes fcAttribute2 = fcAttributesList.get(1);
        ArrayList<String> dLMemRejectList;
        ArrayList<String> unauthOrigList;
        if (hasEmptyValue() == false) {
            dLMemRejectList = new ArrayList<String>();
            unauthOrigList = new ArrayList<String>();
            String objectClass;
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                String dn = option.getValue().trim();
                objectClass = UserMgmtUtil.getMailRecipientObjectClass(dn);
                if (objectClass.equalsIgnoreCase("group")) {
                    dLMemRejectList.add(dn);
                } else {
                    unauthOrigList.add(dn);
                }
            }
            if (unauthOrigList.size() > 0) {
                fcAttribute1.setAttributeValue(unauthOrigList);
            } else {
                fcAttribute1.setAttributeValue(null);
            }
            if (dLMemRejectList.size() > 0) {
                fcAttribute2.setAttributeValue(dLMemRejectList);
            } else {
                fcAttribute2.setAttributeValue(null);
            }
        } else {
            // When the value is empty, both attributes are cleared to null whatever the CSV
            // properties hold.
            boolean showInUI = false;
            if (prop.get("csvLdapNames") != null) {
                ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
                if (csvLdapNames.contains(fcAttribute1.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
                    showInUI = true;
                }
            }
            fcAttribute1.setAttributeValue(null);
            fcAttribute2.setAttributeValue(null);
        }
    }

    /**
     * headerVector and valueVector must be aligned by index. A header matching either attribute's
     * LDAP name (case-insensitive) is split into values, escaped by the first attribute's column
     * name, and turned into options. Labels come from the domainName lookup, or the DN when that
     * returns null.
     */
    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        FcAttributes fcAttribute2 = fcAttributesList.get(1);
        for (int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            if (fcAttribute.getAttribLdapName().equalsIgnoreCase(headerLdapName) || fcAttribute2.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
                String value = valueVector.get(i).toString();
                String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                ArrayList list = new ArrayList();
                for (String string : multiValuesArray) {
                    list.add(string);
                }
                ArrayList<String> escapedList = FcLayoutUtil.getEscapedList(list, fcAttribute.getAttribColumnName());
                ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                FcOption fcOption;
                for (String dnString : escapedList) {
                    String displayName = UserMgmtUtil.getMOBDisplayNameFromDN((String) prop.get("domainName"), dnString);
                    if (displayName == null) {
                        displayName = dnString;
                    }
                    fcOption = new FcOption(dnString, displayName);
                    fcOptionList.add(fcOption);
                }
                // Each matching column replaces the list, so if both attribute columns are present
                // the later column's values win. Any match switches the field to list mode.
                this.setFcOptionList(fcOptionList);
                this.isFromEveryone = false;
                this.isOnlyFrom = true;
                isFilled = true;
            }
        }
        // Both attribute names are recorded as filled, even if only one column matched.
        if (isFilled == true) {
            filledheaders.add(fcAttribute.getAttribLdapName());
            filledheaders.add(fcAttribute2.getAttribLdapName());
        }

        return isFilled;
    }

    /**
     * Applies only to non-custom fields whose first attribute names a bulk table. The other
     * attributes share that table.
     */
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0); 
        // passing only first value all other to be attributed with the same table name
        if (fcLayoutField.getIsCustomField() == false) {
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                // For user and AD data index types, this object's existing rows are removed first,
                // so saving again replaces rows instead of piling them up.
                if ((objectIndexType == FcExecuteActionConstants.userDataId) || (objectIndexType == FcExecuteActionConstants.adDataId)) {
                    Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName,"OBJECT_INDEX_ID"), objectIndexId, 0);
                    cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName,"OBJECT_INDEX_TYPE"), objectIndexType, 0));
                    dataObj.deleteRows(bulkLayoutTableName, cri);

                }
                // Everyone mode stores a single row with an empty string. fillFromBulkLayoutTable
                // skips that marker and reloads the field as everyone. A not-everyone field with
                // no options stores no rows.
                if (isFromEveryone == true) {
                    Row row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    row.set(fcAttr.getAttribColumnName(), "");
                    dataObj.addRow(row);
                } else {
                    FcOption fcOption;

                    ArrayList<FcOption> fcOptionList = this.getFcOptionList();
                    for (Iterator fcOptionIterator = fcOptionList.iterator(); fcOptionIterator.hasNext();) {
                        fcOption = (FcOption) fcOptionIterator.next();
                        Row row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        row.set(fcAttr.getAttribColumnName(), fcOption.getValue());
                        dataObj.addRow(row);

                    }
                }
            }
        }

    }

    /**
     * Returns true whenever dataObj is non-empty and holds the bulk table, even if its only row is
     * the empty everyone marker. A blank or null table name changes nothing and returns false.
     */
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0); //passing only first value all other to be attributed with the same table name
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
            if (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {

                Iterator it = dataObj.getRows(bulkLayoutTableName);
                ArrayList<FcOption> fcOptionList;
                fcOptionList = new ArrayList<FcOption>();


                while (it.hasNext()) {
                    Row r = (Row) it.next();

                    if (r != null) {

                        String dnStr = (String) r.get(fcAttr.getAttribColumnName());
                        // Empty-string values are the everyone marker written by addRowForBulkMgmt
                        // and do not become options. Labels come from the domainName lookup, or
                        // the DN.
                        if (!dnStr.equalsIgnoreCase("")) {
                            String displayName = UserMgmtUtil.getMOBDisplayNameFromDN((String) prop.get("domainName"), dnStr);
                            if (displayName == null) {
                                displayName = dnStr;
                            }
                            FcOption fcOption = new FcOption(dnStr, displayName);
                            fcOptionList.add(fcOption);

                        }
                    }
                }
                this.setFcOptionList(fcOptionList);

                hasValue = true;
                // The mode follows from what was read. Rows with just the marker give an empty
                // list and everyone mode; rows DN1 and DN2 give list mode with two options.
                if (fcOptionList.size() == 0) {// from everyone
                    isFromEveryone = true;
                    isOnlyFrom = false;
                } else {// only from the listed senders
                    isFromEveryone = false;
                    isOnlyFrom = true;
                }

            } else {
                // When the table is missing, the field is reset to everyone with a fresh empty
                // list.
                hasValue = false;
                isFromEveryone = true;  //from everyone
                isOnlyFrom = false;
                this.setFcOptionList(new ArrayList<FcOption>());
            }

        }

        return hasValue;
    }

    @Override
    public boolean hasEmptyValue() {

        // The default flag overrides everything. Otherwise the field is empty in everyone mode or
        // with no options. For example everyone true with one option and no default flag is empty;
        // everyone false with one option is not.
        if (isFromEveryone == true && !defaultValueUserInput) {
            return true;
        } else if (fcOptionList.size() == 0 && !defaultValueUserInput) {
            return true;
        }
        return false;
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        // A null configProps turns off appending in the overload below.
        this.setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue, null);
    }

    /**
     * Needs two attributes. Does nothing unless valuesList holds a value for at least one of the
     * two LDAP names.
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue, Properties configProps) {
        boolean isEveryone = false;

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        FcAttributes fcAttribute2 = fcAttributesList.get(1);
        String ldapName = fcAttribute.getAttribLdapName();
        String ldapName2 = fcAttribute2.getAttribLdapName();

        ArrayList valueList = (ArrayList) valuesList.get(ldapName);
        ArrayList valueList2 = (ArrayList) valuesList.get(ldapName2);

        // As in mergeADValues, appendValues is read only when overrideTemplateConfig is true. Both
        // keys must be present in a non-null configProps.
        boolean appendToAD = false;
        if (configProps != null) {
            boolean overrideTemplateConfig = (boolean) configProps.get("overrideTemplateConfig");
            if (overrideTemplateConfig) {
                appendToAD = (Boolean) configProps.get("appendValues");
            }
        }

        if (valueList != null || valueList2 != null) {

            FcOption fcOption;
            ArrayList<FcOption> adList;
            adList = new ArrayList<FcOption>();
            // For the three All policy names, the first attribute is a flag, not a DN list: a
            // first value of "true" means everyone. Otherwise its values are DNs, labelled by the
            // domainName lookup.
            if (ldapName.equalsIgnoreCase("AllBookInPolicy") || ldapName.equalsIgnoreCase("AllRequestInPolicy") || ldapName.equalsIgnoreCase("AllRequestOutOfPolicy")) {
                if (valueList != null && !valueList.isEmpty() && "true".equalsIgnoreCase((String) valueList.get(0))) {
                    isEveryone = true;
                }
            } else {
                if (valueList != null) {
                    for (int i = 0; i < valueList.size(); i++) {
                        String dn = (String) valueList.get(i);
                        String displayName = UserMgmtUtil.getMOBDisplayNameFromDN((String) prop.get("domainName"), dn);
                        if (displayName == null) {
                            displayName = dn;
                        }
                        fcOption = new FcOption(dn, displayName);
                        adList.add(fcOption);
                    }
                }
            }
            if (valueList2 != null) {
                for (int i = 0; i < valueList2.size(); i++) {
                    String dn = (String) valueList2.get(i);
                    String displayName = null;
                    // For the three policy names, a value containing /cn=recipients/cn= is in
                    // legacy form. Its label is the text after the last '=' and then after the
                    // first '-', so ".../cn=Recipients/cn=x1-Room1" gives "Room1". The DN is
                    // resolved through the LEGACY_EXCHANGE_DN lookup; any other value is treated
                    // as a canonical name.
                    if (ldapName2.equalsIgnoreCase("BookInPolicy") || ldapName2.equalsIgnoreCase("RequestInPolicy") || ldapName2.equalsIgnoreCase("RequestOutOfPolicy")) {
                        if (dn.toLowerCase().indexOf("/cn=recipients/cn=") != -1) {
                            String temp = dn.substring(dn.lastIndexOf("=") + 1);
                            int t = temp.indexOf("-");
                            if (t != -1) {
                                displayName = temp.substring(t + 1);
                            } else {
                                displayName = temp;
                            }
                            dn = UserMgmtUtil.getMailboxObjectDN("LEGACY_EXCHANGE_DN", dn, (String) prop.get("domainName"));
                        } else {
                            displayName = UserMgmtUtil.getMOBDisplayNameFromCN((String) prop.get("domainName"), dn);
                            dn = UserMgmtUtil.getMailboxObjectDN("CANONICAL_NAME", dn, (String) prop.get("domainName"));
                        }
                    } else {
                        displayName = UserMgmtUtil.getMOBDisplayNameFromDN((String) prop.get("domainName"), dn);
                    }
                    if (displayName == null) {
                        displayName = dn;
                    }
                    fcOption = new FcOption(dn, displayName);
                    adList.add(fcOption);
                }
            }
            // A clone holding only the AD state is stored in adDataContainer. It always has
            // isOnlyFrom true, with everyone set only from the flag attribute.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcDeliveryRestriction) adField.getIComponent()).setIsFromEveryone(isEveryone);
            ((FcDeliveryRestriction) adField.getIComponent()).setIsOnlyFrom(true);

            ((FcDeliveryRestriction) adField.getIComponent()).setFcOptionList(adList);
            adDataContainer.put(adField.getFieldId(), adField);

            ArrayList<FcOption> adAndTemplateList = new ArrayList<FcOption>();
            // The merged list starts from the AD options and adds each template option whose DN is
            // not already there. This match is case-sensitive, unlike contains. It is built from
            // the template list as it stood before the changes below.
            if (appendToAD) {
                adAndTemplateList = (ArrayList) adList.clone();
                FcOption tmpOption;
                ArrayList<String> tmpListValues = new ArrayList<String>();
                for (Iterator iterator = adAndTemplateList.iterator(); iterator.hasNext();) {
                    tmpOption = (FcOption) iterator.next();
                    tmpListValues.add(tmpOption.getValue());
                }
                for (Iterator iterator = fcOptionList.iterator(); iterator.hasNext();) {
                    tmpOption = (FcOption) iterator.next();
                    if (!tmpListValues.contains(tmpOption.getValue())) {
                        adAndTemplateList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel()));
                        tmpListValues.add(tmpOption.getValue());
                    }
                }
            }

            Long fieldId = fcLayoutField.getFieldId();

            // Room and equipment fields take AD data only when showADValue is set and the template
            // has both flags false. The request policy attributes adopt the AD senders, and an AD
            // everyone flag switches the template to everyone.
            if (isRoomOrEquipMailboxResourcePolicyField(fieldId)) {

                if (showADValue && !isFromEveryone && !isOnlyFrom && adList.size() > 0 && (ldapName2.equalsIgnoreCase("requestoutofpolicy") || ldapName2.equalsIgnoreCase("requestinpolicy"))) {
                    this.isFromEveryone = false;
                    this.isOnlyFrom = true;
                    this.setFcOptionList(adList);
                } else if (showADValue && (!this.isFromEveryone) && !this.isOnlyFrom && isEveryone) {
                    this.isFromEveryone = true;
                    this.isOnlyFrom = false;
                }
            } else if (isUserExchangeDeliveryRestrictionsFields(fieldId)) {
                if (!isFromEveryone && !isOnlyFrom && adList.size() > 0) {
                    this.fcOptionList = adList;
                    this.isFromEveryone = false;
                    this.isOnlyFrom = true;
                } else if (!isFromEveryone && isOnlyFrom) {
                    this.isFromEveryone = false;
                    this.isOnlyFrom = true;
                } else if (isEveryone && !isOnlyFrom || (!isEveryone && !isOnlyFrom && adList.size() == 0)) {
                    this.isFromEveryone = true;
                    this.isOnlyFrom = false;
                }
            } else {
                // Other fields with showADValue turn an everyone template into the AD list when AD
                // has senders or the second attribute is a policy name. An AD everyone flag then
                // restores everyone mode.
                if (showADValue && this.isFromEveryone && (adList.size() > 0 || ldapName2.equalsIgnoreCase("requestoutofpolicy") || ldapName2.equalsIgnoreCase("requestinpolicy") || ldapName2.equalsIgnoreCase("bookinpolicy"))) {
                    this.isFromEveryone = false;
                    this.isOnlyFrom = true;
                    this.setFcOptionList(adList);
                }
                if (showADValue && isEveryone) {
                    this.isFromEveryone = true;
                    this.isOnlyFrom = false;
                }
            }
            // Outside everyone mode, appending replaces the result of the step above with the
            // merged AD and template list.
            if (!isFromEveryone && appendToAD) {
                this.setFcOptionList(adAndTemplateList);
            }
        }
    }

    /**
     * Reads the first fieldValues entry. The value isFromEveryone gives everyone mode with an
     * empty list; any other value gives list mode with the entry's multiple input as senders.
     * Missing fieldValues leaves the state unchanged.
     */
    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);

                String value = admpInput.getValue();
                fcOptionList = new ArrayList<FcOption>();

                if ("isFromEveryone".equals(value)) {
                    isFromEveryone = true;
                    isOnlyFrom = false;
                } else {
                    isFromEveryone = false;
                    isOnlyFrom = true;
                    fcOptionList = admpInput.getMultipleInput();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the "is" match criterion can succeed; any other criterion, a missing fieldValues or an
     * exception returns false.
     */
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        try {
            if (valueObj.has("fieldValues") == false) {
                return false;
            }
            JSONArray valueArray = valueObj.getJSONArray("fieldValues");
            JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
            AdmpInput admpInput = new AdmpInput(admpInputJsonObj);

            String dbValue = admpInput.getValue();
            if (matchCriteriaId != FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                return false;
            }

            if (dbValue.equals("isFromEveryone")) {
                if (isFromEveryone == true) {
                    return true;
                } else {
                    return false;
                }
            }
            // isOnlyFrom matches only in list mode with the same DNs in the same order, through
            // isEquals. Any other stored value does not match.
            if (dbValue.equals("isOnlyFrom")) {
                if (isOnlyFrom == true) {
                    ArrayList<FcOption> dbList = admpInput.getMultipleInput();
                    if (isEquals(dbList, fcOptionList)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // Without a field, only the sender list text or the default text can be returned.
        return this.getRuleFieldListDisplayValue(null, rb, canAddHelpTxt);
    }
    
    /**
     * List mode with senders gives the localized prefix, a space and the labels joined by ", ",
     * for example prefix plus " A, B".
     */
    @Override
    public String getRuleFieldListDisplayValue(FcLayoutField fcLayoutField,AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        if (isOnlyFrom == true && fcOptionList.size() > 0) {
            String commaSeparatedValue = rb.getString("admp.mgmt.fc_layout.component_text.senders_list");
            commaSeparatedValue += " ";
            for (int i = 0; i < fcOptionList.size(); i++) {
                if (i != 0) {
                    commaSeparatedValue += ", ";
                }
                FcOption fcOption = fcOptionList.get(i);
                commaSeparatedValue += fcOption.getLabel();
            }
            return commaSeparatedValue;
        } else {
            // The first attribute's LDAP name is checked before any flag: authOrig and
            // dLMemSubmitPerms read as all senders, unauthOrig and dLMemRejectPerms as no senders.
            if (fcLayoutField != null) {
                ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                Long fieldID = fcLayoutField.getFieldId();
                if (fcAttributesList != null && fcAttributesList.size() > 0) {
                    FcAttributes fcAttribute = fcAttributesList.get(0);
                    if (fcAttribute.getAttribLdapName().equalsIgnoreCase("authOrig") || fcAttribute.getAttribLdapName().equalsIgnoreCase("dLMemSubmitPerms")) {
                        return rb.getString("admp.mgmt.fc_layout_common.component_all_senders");
                    } else if (fcAttribute.getAttribLdapName().equalsIgnoreCase("unauthOrig") || fcAttribute.getAttribLdapName().equalsIgnoreCase("dLMemRejectPerms")) {
                        return rb.getString("admp.mgmt.fc_layout.component_text.no_senders");
                    }
                }
                // The accept-messages field and the room and equipment fields show all senders or
                // no senders from isFromEveryone; any other case falls through to the default
                // text.
                if (fieldID != null && (fieldID.equals(FcExecuteActionConstants.ACCEPT_MESSAGES_FROM_FIELD_ID) || isRoomOrEquipMailboxResourcePolicyField(fieldID))) {
                    if (isFromEveryone) {
                        return rb.getString("admp.mgmt.fc_layout_common.component_all_senders");
                    } else {
                        return rb.getString("admp.mgmt.fc_layout.component_text.no_senders");
                    }
                }
            }
            return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        }
    }

    /**
     * The default display is always the no-senders text.
     */
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        return rb.getString("admp.mgmt.fc_layout.component_text.no_senders");
    }

    public void setIsFromEveryone(boolean isFromEveryone) {
        this.isFromEveryone = isFromEveryone;
    }

    /**
     * A null argument is ignored, so this setter never leaves the list null. The given list is
     * stored as is, not copied.
     */
    public void setFcOptionList(ArrayList<FcOption> userValue) {
        if (userValue != null) {
            this.fcOptionList = userValue;
        }
    }

    /**
     * Returns the live list; mergeADValues adds to it through this getter.
     */
    public ArrayList<FcOption> getFcOptionList() {
        return this.fcOptionList;
    }

    public boolean getIsFromEveryone() {
        return this.isFromEveryone;
    }

    public void setIsOnlyFrom(boolean isOnlyFrom) {
        this.isOnlyFrom = isOnlyFrom;
    }

    public boolean getIsOnlyFrom() {
        return this.isOnlyFrom;
    }

    /**
     * Returns two resource keys: the default choice, then the in-list choice. They are chosen from
     * the LDAP name in the first ADSMAttributeDetails row of the field's attributes, sorted
     * ascending by ATTRIB_ID. If the lookup fails or finds nothing, the no-senders and
     * senders-in-list keys are returned.
     */
    public static ArrayList<String> getDefaultSelectionText(Long fieldId) {
        String defaultSelectionText = "admp.mgmt.fc_layout_common.component_no_senders";
        String secondSelectionText = "admp.mgmt.fc_layout_common.component_senders_in_list";

        try {
            Criteria criteria = new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
            query.setCriteria(criteria);
            query.addJoin(new Join("FcFieldToAttributes", "ADSMAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), true));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty() && dataObject.containsTable("ADSMAttributeDetails")) {
                Row r = dataObject.getFirstRow("ADSMAttributeDetails");
                String ldapName = (String) r.get("ATTRIB_LDAP_NAME");
                // authOrig changes only the default to all senders. The three All policy names
                // switch both keys to their user wording.
                if (ldapName.equalsIgnoreCase("authOrig")) {
                    defaultSelectionText = "admp.mgmt.fc_layout_common.component_all_senders";
                } else if (ldapName.equalsIgnoreCase("AllBookInPolicy") || ldapName.equalsIgnoreCase("AllRequestInPolicy") || ldapName.equalsIgnoreCase("AllRequestOutOfPolicy")) {
                    defaultSelectionText = "jsp.reports.reportTabLinks.all_users";//No I18N
                    secondSelectionText = "admp.mgmt.fc_layout_common.component_users_in_list";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ArrayList<String> returnList = new ArrayList<String>();
        returnList.add(defaultSelectionText);
        returnList.add(secondSelectionText);
        return returnList;
    }

    /**
     * Matches on DN without regard to case, so "CN=Bob" finds "cn=bob". Labels are not compared.
     */
    public boolean contains(ArrayList<FcOption> ar1, FcOption option) {
        boolean isAvailable = false;
        FcOption dbValueObj;
        for (int i = 0; i < ar1.size(); i++) {
            dbValueObj = ar1.get(i);
            String dbValue = dbValueObj.getValue();
            if (option.getValue().equalsIgnoreCase(dbValue)) {
                isAvailable = true;
                break;
            }
        }
        return isAvailable;
    }

    /**
     * Builds a rule field value from CSV text: each value becomes an entry with that value, a
     * label taken from the DN by StrUtil.getNameFromDN, and isSelected as the string "false". No
     * values gives isFromEveryone with isMultiple "false"; any values give isOnlyFrom.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
        JSONObject fieldValuesObj = new JSONObject();
        ArrayList<String> aL = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
        JSONArray multipleInput = new JSONArray();
        JSONObject multipleInputobj = new JSONObject();

        int a = 1;
        for (String value : aL) {
            multipleInputobj = new JSONObject();
            multipleInputobj.put("value", value);
            String label = com.adventnet.sym.adsm.common.server.util.StrUtil.getNameFromDN(value);
            multipleInputobj.put("label", label);
            multipleInputobj.put("isSelected", "false");
            multipleInput.put(multipleInputobj);
        }
        if (aL.size() == 0) {
            fieldValuesObj.put("isMultiple", "false");
            fieldValuesObj.put("value", "isFromEveryone");
        } else {
            fieldValuesObj.put("isMultiple", "true");
            fieldValuesObj.put("value", "isOnlyFrom");
        }

        fieldValuesObj.put("multipleInput", multipleInput);
        fieldValuesObj.put("name", "");
        return fieldValuesObj;
    }

    /**
     * Joins the value of each multipleInput entry in the first fieldValues element with ';' and
     * drops the trailing separator, so [A, B] gives "A;B" and no entries give "". The one-argument
     * URLDecoder.decode uses the platform default charset and turns '+' into a space.
     */
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
        Properties fieldProp = new Properties();
        JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
        JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");

        String val = "";
        for (Object multiInp : multipleInput) {
            JSONObject multipleInputJson = (JSONObject) multiInp;
            val += ((String) multipleInputJson.get("value"));
            val += ";";
        }
        if (val.length() > 0) {
            val = val.substring(0, val.length() - 1);
        }
        fieldProp.put("value", URLDecoder.decode(val));
        return fieldProp;
    }
    
    /**
     * True only for the eight room and equipment resource-policy field constants, for both
     * creation and modification, in and out of policy.
     */
    public static boolean isRoomOrEquipMailboxResourcePolicyField(Long fieldId) {
        if (fieldId.equals(FcExecuteActionConstants.ROOM_MAILBOX_CREATION_RESOURCE_IN_POLICY_FIELD)) {
            return true;
        }
        if (fieldId.equals(FcExecuteActionConstants.ROOM_MAILBOX_CREATION_RESOURCE_OUT_OF_POLICY_FIELD_ID)) {
            return true;
        }
        if (fieldId.equals(FcExecuteActionConstants.EQUIP_MAILBOX_CREATION_RESOURCE_IN_POLICY_FIELD)) {
            return true;
        }
        if (fieldId.equals(FcExecuteActionConstants.EQUIP_MAILBOX_CREATION_RESOURCE_OUT_OF_POLICY_FIELD_ID)) {
            return true;
        }
        if (fieldId.equals(FcExecuteActionConstants.ROOM_MAILBOX_MODIFICATION_RESOURCE_IN_POLICY_FIELD_ID)) {
            return true;
        }
        if (fieldId.equals(FcExecuteActionConstants.ROOM_MAILBOX_MODIFICATION_RESOURCE_OUT_OF_POLICY_FIELD_ID)) {
            return true;
        }
        if (fieldId.equals(FcExecuteActionConstants.EQUIP_MAILBOX_MODIFICATION_RESOURCE_IN_POLICY_FIELD_ID)) {
            return true;
        }
        if (fieldId.equals(FcExecuteActionConstants.EQUIP_MAILBOX_MODIFICATION_RESOURCE_OUT_OF_POLICY_FIELD_ID)) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks membership in a fixed list of four IDs. contains compares with Long.equals, so a null
     * ID returns false.
     */
    public static boolean isUserExchangeDeliveryRestrictionsFields(Long fieldId) {
        List<Long> deliveryRestrictionFields = Arrays.asList(new Long[]{2548L, 2549L, 2562L, 2563L});
        return deliveryRestrictionFields.contains(fieldId);
    }

}
