/*
 * Holds one long setting for a layout field and moves it between the layout table, JSON, CSV
 * import, a bulk layout table and directory attribute values. The init overloads take the value
 * from a JSON object's "value" key, or, when that object is empty, from the layoutDatatableName
 * row matching the field's layout id. addRow and updateRow write it back. Zero counts as "no
 * value", and the emptiness check, bulk write, directory merge and display text all branch on it.
 * Most methods read only the first entry of the field's attribute list.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FcLcsArchiving extends Component {
    /**
     * The stored setting; it starts at 0, which the class treats as empty.
     */
    long value = 0l;

    public void init(FcLayoutField fcLayoutField) {
        // Passing an empty JSON object makes the two-argument init load the value from
        // persistence.
        this.init(fcLayoutField, new JSONObject());
    }

    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // An empty JSON object means no client data, so the first persisted row for this layout
        // field id is read; any failure prints a stack trace and leaves value as it was.
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    // The cast assumes VALUE comes back as a Long; any other type throws, and the
                    // catch below keeps the previous value.
                    value = (long) r.get("VALUE");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                this.value = fcComponentJsonObject.getLong("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Without a prefetched DataObject this falls back to querying persistence per field.
        if (dataObject == null) {
            this.init(fcLayoutField, fcComponentJsonObject);
            return;
        }
        super.init(fcLayoutField);
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                // Looks the row up in the caller's DataObject rather than issuing a query.
                Row r = dataObject.getRow(layoutDatatableName, cri);
                if (r != null) {
                    value = (long) r.get("VALUE");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                this.value = fcComponentJsonObject.getLong("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject serializeToJSONObject() {
        JSONObject fcLcsArchivingJsonObject = new JSONObject();
        try {
            // Produces {"value": n}, the same shape the JSON branch of init reads back.
            fcLcsArchivingJsonObject.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcLcsArchivingJsonObject;
    }

    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("VALUE", value);
        dataObj.addRow(r);
    }

    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // A missing field row is recorded in errorHandler under the field id, and false is
        // returned so the caller can report it.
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

            cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),(long)fieldsRow.get("LAYOUT_FIELD_ID"),0);
            Row r = dataObj.getRow(layoutDatatableName,cri);
            // A missing layout row returns false without adding any error entry.
            if(r==null) return false;
            r.set("VALUE", value);
            dataObj.updateRow(r);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // The copy only happens for component id 51, and the cast below relies on that component
        // being an FcLcsArchiving.
        if (componentId.intValue() == 51) {
            FcLcsArchiving userC = (FcLcsArchiving)userDataField.getIComponent();
            logg.log(Level.INFO," User Value updated over the template value for FcLcsArchiving ");
            this.setValue(userC.getValue());
        }
    }

    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;

        FcLcsArchiving toClientC = (FcLcsArchiving)toClientField.getIComponent();
        // Any difference from the client-side value, including 0 against non-zero, counts as a
        // user change.
        if (toClientC.getValue() != value) {
            returnValue = true;
        }
        return returnValue;
    }

    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String value = "";
        // On creation an empty value leaves the attribute null. On modification even 0 is sent, as
        // the string "0".
        if(!isModification && this.hasEmptyValue()){
            fcAttribute.setAttributeValue(null);
        }
        else {
            fcAttribute.setAttributeValue(Long.valueOf(this.value).toString());
        }
    }

    /** Sets the attribute value used for bulk user display
     * @param fcLayoutField
     * @param prop **/
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        if(!this.hasEmptyValue()){
            // Sets the boxed long itself, not its string form as setAttributesToAD does.
            fcAttribute.setAttributeValue(value);
        }else{
            fcAttribute.setAttributeValue(null);
        }
    }

    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField,  Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception
    {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);

        String ldapName = fcAttribute.getAttribLdapName();
        // Every header that matches the attribute's LDAP name is handled, so a later matching
        // column overwrites an earlier one.
        for(int i=0;i<headerVector.size();i++){

            String headerLdapName = headerVector.get(i).toString();
            if(ldapName.equalsIgnoreCase(headerLdapName)){
                String value = valueVector.get(i).toString();
                // A blank cell becomes 0, which hasEmptyValue treats as empty.
                if(value.equals(""))
                {
                    value = "0";
                }
                // Unparsable text such as "abc" leaves value unchanged, yet the header is still
                // recorded and true returned.
                try{
                    this.value = Long.valueOf(value);
                }catch (Exception ex){
                }
                filledheaders.add(headerLdapName);
                isFilled = true;
            }
        }

        return isFilled;
    }

    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        // Custom fields and zero values write nothing to the bulk table.
        if(fcLayoutField.getIsCustomField()||this.value == 0){
            return;
        }
        String  bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

        if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")){
            return;
        }

        // Reuses the row for this object index id and type, which other attributes may also fill,
        // and creates it only when none exists.
        Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
        if(row==null){
            row = new Row(bulkLayoutTableName);
            row.set("OBJECT_INDEX_ID", objectIndexId);
            row.set("OBJECT_INDEX_TYPE",objectIndexType);

            dataObj.addRow(row);
        }

        // Stored as an int, so intValue truncates any value outside the int range.
        row.set(fcAttr.getAttribColumnName(), Long.valueOf(this.value).intValue());
        dataObj.updateRow(row);


    }

    /**
     * gets the values for given object id and index type
     * @param dataObj with bulk layout table with data
     * @return boolean to represent whether the data available or not
     * @throws DataAccessException
     */
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException{

        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")){
            return hasValue;
        }
        // No data, or no bulk table in the DataObject, means no value and value stays untouched.
        if(dataObj.isEmpty() || !dataObj.containsTable(bulkLayoutTableName))return hasValue;

        Row row = dataObj.getFirstRow(bulkLayoutTableName);

        if(row != null){
        	// hasValue is true only for a non-null column; a null column still resets value to 0.
        	if(row.get(fcAttr.getAttribColumnName()) != null) {
        		hasValue = true;
        	}
            // The Integer cast matches the int that addRowForBulkMgmt stores in this column.
            this.value = row.get(fcAttr.getAttribColumnName()) == null ? 0 : (Integer)row.get(fcAttr.getAttribColumnName());
        }

        return hasValue;

    }

    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);

        String ldapName = fcAttribute.getAttribLdapName();
        ArrayList valueList = (ArrayList)valuesList.get(ldapName);
        if (valueList != null) {
            // Only the first directory value is used; non-numeric text makes Long.valueOf throw
            // NumberFormatException.
            String adValue = (String)valueList.get(0);
            Long adLongValue = Long.valueOf(adValue);
            // A cloned field carries the directory value into the container under the field id, so
            // this component keeps its own value.
            FcLayoutField cloneField = fcLayoutField.clone();
            ((FcLcsArchiving)cloneField.getIComponent()).setValue(adLongValue);

            adDataContainer.put(cloneField.getFieldId(), cloneField);

            // The directory value replaces the current one only when it is to be shown and the
            // current value is empty (0).
            if (showADValue && value == 0) {
                this.value = adLongValue;
            }
        }
    }

    public boolean hasEmptyValue(){
        // Only 0 is empty; negative values count as set.
        if(this.value==0){
            return true;
        }
        return false;
    }

    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // No separate rule-list text; the default display text is used.
        return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
    } 
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
        String returnStr = rb.getString("admp.mgmt.user_mgmt.cre_template.input_use_global_def_archiving_setting");
        // Example: value 3 picks the key ending without_msg_body, while 0 or any value other than
        // 1, 2 or 3 keeps the first key.
        if(value == 1){
            returnStr = rb.getString("admp.mgmt.user_mgmt.cre_template.input_archive_all_communications");
        }else if(value == 3){
            returnStr = rb.getString("admp.mgmt.user_mgmt.cre_template.input_archive_communications_without_msg_body");
        }else if(value == 2){
            returnStr = rb.getString("admp.mgmt.user_mgmt.cre_template.input_do_not_archive_communications");
        }
        return returnStr;
    }

    public void setValue(long userValue) {
        // No range check, so any long, including codes outside 1 to 3, is accepted and later shown
        // with the default text.
        this.value = userValue;
    }
    public long getValue() {
        return value;
    }
}
