/*
 * Holds one organizational-unit string for a layout field and carries it between the component's
 * layout table, JSON, the field's attribute list, bulk-management tables and CSV input. init fills
 * the value either from the stored row for the field's layout id or, when a non-empty JSON object
 * is given, from its "orgUnit" key. Every other method reads or writes that one orgUnit field. The
 * empty string is what hasEmptyValue and the display method treat as having no value, and that
 * choice decides when null is handed on instead.
 */
package com.adventnet.sym.adsm.common.server.layout.component.gapps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.Component;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcGAppsOrgUnit extends Component {

    /**
     * Starts as the empty string; the loaders below replace a null column with "" so the equals
     * calls on this field keep working.
     */
    private String orgUnit = "";

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // Passes an empty JSON object so the two-argument init takes the database branch.
        init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);

        // An empty JSON object means load from the stored row; otherwise the value sent in the
        // JSON wins.
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    // Only the first matching row is read; a null ORG_UNIT column becomes "".
                    orgUnit = (String) r.get("ORG_UNIT") != null ? (String) r.get("ORG_UNIT") : "";
                }
            } catch (Exception e) {
                // On any failure orgUnit keeps its previous value, which is "" for a fresh
                // component.
                e.printStackTrace();
            }
        } else {
            try {
                // getString throws when the key is missing; the exception is caught and orgUnit is
                // left unchanged.
                orgUnit = fcComponentJsonObject.getString("orgUnit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject fcSelectContainerJsonObject = new JSONObject();
        try {
            // "orgUnit" is the same key init reads, so serializing and then initializing from the
            // result gives back the same value.
            fcSelectContainerJsonObject.put("orgUnit", orgUnit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcSelectContainerJsonObject;
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field is used; an empty attribute list throws
        // IndexOutOfBoundsException.
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // On creation an empty org unit is sent as null; on modification the value, even "", is
        // sent as it is.
        if (!isModification && hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else {
            fcAttribute.setAttributeValue(getOrgUnit());
        }
    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        Row r = new Row(layoutDatatableName);
        // The new row is keyed by the LAYOUT_FIELD_ID of the given field row, the same column init
        // searches on.
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("ORG_UNIT", orgUnit);
        dataObj.addRow(r);

    }
    
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        // Custom fields write nothing to the bulk table here.
        if (!fcLayoutField.getIsCustomField()) {
            // Both branches find or create the same bulk row for this object; they differ only in
            // writing orgUnit or null into the attribute's column.
            if (orgUnit != null) {
                String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
                if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {

                    // An existing row for this object index id and type is reused, so several
                    // fields of one object share a single row.
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                    if (row == null) {
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        // The new row is added before the column is set, and the updateRow below
                        // records the value in either case.
                        dataObj.addRow(row);
                    }
                    row.set(fcAttr.getAttribColumnName(), orgUnit);
                    dataObj.updateRow(row);
                }
            } else {
                String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
                if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                    if (row == null) {
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        dataObj.addRow(row);
                    }
                    row.set(fcAttr.getAttribColumnName(), null);
                    dataObj.updateRow(row);
                }
            }
        }
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        // The cast expects the other field's component to be this class as well; any other type
        // throws ClassCastException.
        FcGAppsOrgUnit toClientC = (FcGAppsOrgUnit) toClientField.getIComponent();
        String toClientValue = toClientC.getOrgUnit();
        String fromClientValue = getOrgUnit();
        // The comparison is exact and case-sensitive, so "Sales" against "sales" counts as a user
        // change.
        if (!fromClientValue.equals(toClientValue)) {
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // The user's value is copied only when the field's component id is 122; for any other id
        // the template value stays, and setOrgUnit also ignores a null user value.
        if (componentId.intValue() == 122) {
            FcGAppsOrgUnit userC = (FcGAppsOrgUnit) userDataField.getIComponent();
            String userValue = userC.getOrgUnit();
            setOrgUnit(userValue);
            logg.log(Level.INFO, " User Value updated over the template value for gapps org unit"+userValue);
        }
    }
    
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // Unlike setAttributesToAD, an empty value always becomes null here, whatever the mode.
        if (!hasEmptyValue()) {
            fcAttribute.setAttributeValue(getOrgUnit());
        } else {
            fcAttribute.setAttributeValue(null);
        }
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        // Headers and values are paired by index, so valueVector must be at least as long as
        // headerVector. The name match ignores case and blank values are skipped. If the header
        // appears twice with non-blank values, the later value wins and the header is added to
        // filledheaders twice.
        for (int i = 0; i < headerVector.size(); i++) {
            String headerLdapName = headerVector.get(i).toString();
            String value = valueVector.get(i).toString();
            if (ldapName.equalsIgnoreCase(headerLdapName) && (value != null) && !value.trim().equals("")) {
                orgUnit = value;
                filledheaders.add(headerLdapName);
                isFilled = true;
            }
        }
        return isFilled;
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
            // Only the first row of the bulk table is read.
            if (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
                Row row = dataObj.getFirstRow(bulkLayoutTableName);
                if (row != null) {
                    // hasValue reports whether the column held a value; a null column still resets
                    // orgUnit to "" and returns false.
                    if (row.get(fcAttr.getAttribColumnName()) != null) {
                        hasValue = true;
                    }
                    orgUnit = (row.get(fcAttr.getAttribColumnName()) == null) ? "" : (String) row.get(fcAttr.getAttribColumnName());
                }
            }
        }
        return hasValue;
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException {
        // Finds the field row by FIELD_ID first, then uses its LAYOUT_FIELD_ID to find this
        // component's own row.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            // A missing field row records a FIELD_UNAVAILABILITY entry under the field id and
            // returns false.
            if(fieldsRow == null)
            {
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
            Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
            cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, 0);
            Row r = dataObj.getRow(layoutDatatableName, cri);
            // A missing component row returns false without adding an error entry.
            if (r == null) {
                return false;
            }
            r.set("ORG_UNIT", orgUnit);
            dataObj.updateRow(r);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // An empty value shows the default display text taken from the resource bundle.
        if (orgUnit.equals("")) {
            return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        }
        return orgUnit;
    }

    @Override
    public boolean hasEmptyValue() {
        if (orgUnit.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * @return the orgUnit
     */
    public String getOrgUnit() {
        return orgUnit;
    }

    /**
     * @param userValue the orgUnit to set; ignored when null
     */
    public void setOrgUnit(String userValue) {
        if (userValue != null) {
            this.orgUnit = userValue;
        }
    }

}
