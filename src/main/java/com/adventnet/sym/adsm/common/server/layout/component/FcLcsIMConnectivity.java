/*
 * A checkbox-style layout component holding a checked flag, a Long value and a flag that marks an
 * unchecked state as deliberately chosen. State comes from the component table row keyed by
 * LAYOUT_FIELD_ID (queried, or taken from an already loaded DataObject) or from JSON, and goes
 * back out through addRow, updateRow or serializeToJSONObject. The checked flag is read from
 * directory and CSV data as bit 0x01 of a number, written to the directory attribute as 1 or 0,
 * and kept in bulk tables as a "true"/"false" string. hasEmptyValue, driven by both flags, decides
 * whether attributes are cleared and whether bulk rows are written, while rule methods compare
 * checked with the first entry of a fieldValues array.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 public class FcLcsIMConnectivity extends Component{

  /**
   * Carried to and from the VALUE column and JSON; no method here derives checked from it or uses
   * it in rules or directory output.
   */
  private Long value = 0L;
  private boolean checked = false;
  /**
   * Lets an unchecked state count as a value, so hasEmptyValue returns false; set by JSON input,
   * by isUserChangedValue and by CSV import.
   */
  private boolean defaultValueUserInput = false;

  
  @Override
  public void init(FcLayoutField fcLayoutField){
    // An empty JSON object sends the two-argument init down the persistence path.
    init(fcLayoutField,new JSONObject());
  }
  @Override
  public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject){
      super.init(fcLayoutField);
     
      // An empty JSON object means state is read from the database; a non-empty one is used
      // instead and no query runs.
      if(fcComponentJsonObject.length() == 0){
            
        Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName ,"LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);

        try{

            DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);

            if (!dataObject.isEmpty()) {

                // Only the first matching row is used; any exception, such as a failed cast, is
                // printed and leaves fields at their previous values.
                Row r = dataObject.getFirstRow(this.layoutDatatableName);

                this.checked = ((Boolean) r.get("CHECKED")).booleanValue();
                this.value = (Long) r.get("VALUE");
                
            } 
        }catch (Exception e){
          e.printStackTrace();
        }
      }
      else{
        this.init(fcComponentJsonObject);
      }

  }

  @Override
  public void init(DataObject dataObject,FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject){
      
     // Without a preloaded DataObject this falls back to querying persistence through the
     // two-argument init.
     if( dataObject == null){
       this.init(fcLayoutField,fcComponentJsonObject);
       return;
     }
     
      super.init(fcLayoutField);
     
     if(fcComponentJsonObject.length() == 0){
            
        Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName ,"LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);

        try{

            // Looks the row up inside the supplied DataObject rather than issuing a new query.
            Row r = dataObject.getRow(this.layoutDatatableName, cri);
            if (r != null) {

              this.checked = ((Boolean) r.get("CHECKED")).booleanValue();
              this.value = (Long) r.get("VALUE");
            } 
        }catch (Exception ex){
          ex.printStackTrace();
        }
      }
      else{
        this.init(fcComponentJsonObject);
      }
      
  }

  @Override
  public void init(JSONObject fcComponentJsonObject){

  try{

          // getBoolean and getLong throw when a key is missing; the exception is printed and any
          // later keys are not read.
          this.checked    = fcComponentJsonObject.getBoolean("checked");
          this.value      = fcComponentJsonObject.getLong("value");

          // Optional key, so JSON without it keeps the current flag.
          if (fcComponentJsonObject.has("defaultValueUserInput")) {
              this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
          }
    }catch(JSONException e){
        e.printStackTrace();
    }

  }

@Override
public JSONObject serializeToJSONObject(){

// All three keys are always written, so init(JSONObject) can restore the full state from this
// output.
JSONObject fcSingleCheckBoxJsonObject = new JSONObject();    

    try{

        fcSingleCheckBoxJsonObject.put("checked",this.checked);
            fcSingleCheckBoxJsonObject.put("value",this.value);
        fcSingleCheckBoxJsonObject.put("defaultValueUserInput",this.defaultValueUserInput);
      
    }catch(JSONException e){

        e.printStackTrace();
    }

    return fcSingleCheckBoxJsonObject;
  }

@Override
public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException{
    
    // The new row is linked to its field through the LAYOUT_FIELD_ID of the supplied field row.
    Row r = new Row(this.layoutDatatableName);
        r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("CHECKED" , this.checked);
        r.set("VALUE" , this.value);

    dataObj.addRow(r);
}

@Override
public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long,JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException{

   // Two-step lookup: the field row found by FIELD_ID supplies the LAYOUT_FIELD_ID that keys this
   // component's row.
   Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);

      try{
        Row fieldsRow = dataObj.getRow("FcLayoutFields",cri);
         
              // A missing field row is reported in errorHandler under the field id; a missing
              // component row below returns false with no error entry.
              if(fieldsRow == null){

                JSONObject json = new JSONObject();
                json.put("SEVERITY" ,"FIELD_UNAVAILABILITY");
            json.put("MESSAGE" ,"FIELD_UNAVAILABILITY");
            errorHandler.put(fcLayoutField.getFieldId() , json);
        return false;
      }

      cri = new Criteria(Column.getColumn(this.layoutDatatableName ,"LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
      Row r = dataObj.getRow(this.layoutDatatableName,cri);
      if(r == null){
          return false;
      }
  
        r.set("CHECKED" , this.checked);
        r.set("VALUE" , this.value);

      dataObj.updateRow(r);

        return true;

    }catch(Exception e){
        // Any other failure is printed and reported only as false.
        e.printStackTrace();
        return false;
    }
}

  @Override
  public boolean isUserChangedValue(FcLayoutField toClientField) {
      boolean returnValue = false;
      // Assumes the compared field holds the same component type; otherwise the cast throws.
      FcLcsIMConnectivity toClientC = (FcLcsIMConnectivity) toClientField.getIComponent();

      boolean toClientValue = toClientC.isChecked();

      boolean fromClientValue = isChecked();

      if (fromClientValue != toClientValue) {
          returnValue = true;
      }

      // Unchecking a value that was sent checked marks the unchecked state as deliberate, e.g.
      // sent true and received false returns true and makes hasEmptyValue false, so
      // setAttributesToAD writes 0.
      if (toClientC.isChecked() && !isChecked()) {
          this.defaultValueUserInput = true;
      }
      return returnValue;
  }

  @Override
   public void applyTemplate(FcLayoutField userDataField){

       Long componentId = userDataField.getComponentId();

       // Only a user field with component id 50 overrides the template's checked flag; for any
       // other id the template value stays.
       if(componentId.intValue() == 50){

            FcLcsIMConnectivity userC = (FcLcsIMConnectivity) userDataField.getIComponent();



            boolean userValue = userC.isChecked();

            logg.log(Level.INFO, " Apply Template User field update over the template value " + userValue);

            this.setChecked(userValue);

          }

      }

  @Override
  public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification){

    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttribute = fcAttributesList.get(0);

    // On creation an empty value leaves the attribute null; on modification 1 or 0 is always
    // written, e.g. unchecked without user input gives null on create but 0 on modify.
    if (!isModification && this.hasEmptyValue()) {
        fcAttribute.setAttributeValue(null);
    } else {
        fcAttribute.setAttributeValue(this.isChecked()? 1l : 0l);
    }

  } 

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {


        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);

        // A non-empty value covers both checked and deliberately unchecked, and both display as 1.
        if (!this.hasEmptyValue()) {
            fcAttribute.setAttributeValue(1);
        } else {
            fcAttribute.setAttributeValue(null);
        }

    }
  
    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {


        boolean isFilled        = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName          = fcAttribute.getAttribLdapName();

        // Headers are matched case-insensitively; if several columns match, each is processed and
        // the last one decides.
        for(int i=0;i<headerVector.size();i++) {


            String headerLdapName = headerVector.get(i).toString();

            if(ldapName.equalsIgnoreCase(headerLdapName)) {
                String value = valueVector.get(i).toString();

                // An empty cell is treated as 0, meaning unchecked.
                if (value.equals("")) {
                    value = "0";
                }
                try {
                   // Only the low bit counts: "3" gives 3 & 1 = 1, checked; "2" gives 0,
                   // unchecked; a non-numeric cell such as "true" throws and is ignored.
                   if ((Integer.valueOf(value) & 1) == 1) {
                        this.checked = true;
                    } else {
                        this.checked = false;
                    }
                } catch (Exception e) {
                    // a non-numeric value leaves the current state unchanged
                }

                // Any unchecked outcome, including an empty cell or an ignored value that leaves
                // checked false, marks the state as deliberate so it is not treated as empty.
                if (!this.checked) {
                    this.defaultValueUserInput = true;
                }


                // Records the consumed header so the caller knows this column was used.
                filledheaders.add(headerLdapName);
                isFilled = true;

            }
            }

        return isFilled;
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType,Long templateCategoryId) throws DataAccessException {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);

        // Custom fields, empty values and fields without a bulk table write nothing.
        if (fcLayoutField.getIsCustomField() || this.hasEmptyValue()) {
            return;
        }
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if (bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
                return ;
            }
            // An existing row for the object is reused, so several fields can fill one row;
            // otherwise a row is created with the object index keys.
            Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
            if (row == null) {
                row = new Row(bulkLayoutTableName);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                dataObj.addRow(row);
            }

            // Stored as "true" or "false", which fillFromBulkLayoutTable reads back with
            // Boolean.valueOf.
            row.set(fcAttr.getAttribColumnName(), String.valueOf(this.checked));

            dataObj.updateRow(row);

    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {


        boolean hasValue = false;

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);


            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if (bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
                return false;
            }

            // An empty DataObject or one without the table leaves checked unchanged and reports no
            // value.
            if (dataObj.isEmpty() || !dataObj.containsTable(bulkLayoutTableName)) {
                return false;
            }

            // Only the first row of the bulk table is read.
            Row row = dataObj.getFirstRow(bulkLayoutTableName);

            if(row != null) {

            if (row.get(fcAttr.getAttribColumnName()) != null) {
                hasValue = true;
            }
            // A null column gives unchecked and hasValue false; any string other than "true" in
            // any case also gives unchecked.
            this.checked = row.get(fcAttr.getAttribColumnName()) == null ? false : Boolean.valueOf((String) row.get(fcAttr.getAttribColumnName()));
            }

        return hasValue;

    }


    @Override
  public boolean hasEmptyValue(){    

    // Checked is never empty; unchecked is empty only when no deliberate input marked it.
    if(this.checked == false && this.defaultValueUserInput == false){
        return true;
    }

    return false;

  }    
 
  @Override
  public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer , Properties valuesList,Properties prop , boolean showADValue) {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute                 = fcAttributesList.get(0);
        String ldapName                          = fcAttribute.getAttribLdapName();

        // Directory values are keyed by LDAP attribute name; a missing entry leaves this component
        // untouched, and only the first list element is used.
        ArrayList valueList = (ArrayList) valuesList.get(ldapName);

        if (valueList != null)
        {

            boolean adChecked = false;
            String adValue = (String) valueList.get(0);

            int IM_CONNECTIVITY_FLAG = 0x01;

            // The value is parsed as a number and bit 0x01 tested, e.g. "17" gives 17 & 1 = 1,
            // checked, while "16" gives unchecked; a non-numeric value throws out of this method.
            if ((Long.valueOf(adValue) & IM_CONNECTIVITY_FLAG) == IM_CONNECTIVITY_FLAG) {
                adChecked = true;
            }

            //ad changed value to Field
            FcLayoutField adField =  fcLayoutField.clone();
            ((FcLcsIMConnectivity) adField.getIComponent()).setChecked(adChecked);


            // The clone carries the directory value under the field id, leaving this component's
            // own state to the step below.
            adDataContainer.put(adField.getFieldId(),adField);

            // When showing directory values, a directory check can only turn this flag on, never
            // off.
            if (showADValue && !this.checked && adChecked) {
                this.checked = true;
            }
        }

    }



  @Override
  public void fillMgmtRuleValue(JSONObject valueObj) {

    try {

        // Without fieldValues, or when the first entry is multi-valued, checked stays as it was.
        if (valueObj.has("fieldValues")) {

            JSONArray valueArray = valueObj.getJSONArray("fieldValues");

            JSONObject admpInputJsonObj = valueArray.getJSONObject(0);

            AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
            if (!admpInput.getIsMultiple()) {
                // Boolean.valueOf gives true only for "true" in any case; any other text unchecks.
                this.checked = Boolean.valueOf(admpInput.getValue());
            }
        }

    } catch (Exception e) {
        e.printStackTrace();
    }

    return;
  }

  @Override
  public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {

    try {

        if (!valueObj.has("fieldValues")) {
            return false;
        }

        JSONArray valueArray = valueObj.getJSONArray("fieldValues");

        JSONObject admpInputJsonObj = valueArray.getJSONObject(0);

        AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
        if (admpInput.getIsMultiple()) {
            return false;
        }


        boolean dbValue = Boolean.valueOf(admpInput.getValue());

        // Only MATCH_CRITERIA_IS is handled, so other criteria return false; e.g. checked true and
        // value "TRUE" match.
        if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS && this.checked == dbValue) {
            return true;
        }

    } catch (Exception e) {
        e.printStackTrace();
    }

    return false;
  }

  @Override
  public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {

    // An unchecked field shows the same text as the default display value.
    if (this.checked) {
        return rb.getString("admp.mgmt.fc_layout.component_text.true");
    }

    return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
  }

  @Override
  public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
    return rb.getString("admp.mgmt.fc_layout.component_text.false");
  }

  public void setChecked(boolean userValue){
      this.checked = userValue;
  }
    public boolean isChecked(){
        return this.checked;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long userValue) {
        this.value = userValue;
    }




}
