/*
 * Backs a single-choice form field whose options are checked for the values "1", "0" and "-1", and
 * moves the chosen value between layout rows, templates, CSV input, bulk-management rows and AD
 * attribute values. Only a selected "1" or "0" counts as a real value; a selected "-1" or no
 * selection counts as empty, and defaultValueUserInput records a deliberate pick of "-1" so that
 * the empty value is still written out. The option list inherited from FcMultipleSelection is the
 * shared state: the fill methods set its selection flags, and the write methods read the first
 * selected option from it. adValue keeps the last value read from AD, for use by
 * hasEmptyValue(boolean).
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONObject;

public class FcDialIn extends FcMultipleSelection {

  /**
   * Set by isUserChangedValue and fillValuesFromCSV, carried through JSON by init and
   * serializeToJSONObject, and read by addRowForBulkMgmt so the bulk row is written even when
   * hasEmptyValue() is true.
   */
  private boolean defaultValueUserInput = false; //when user selects -1 (Control access through remote policy),
                                                 //it indicates that user has performed an action. Even if value in AD is empty, this attribute has to modified over template

  private String adValue = "-1";

  public void init(FcLayoutField fcField){
    // An empty JSON object means no extra settings are read.
    init(fcField, new JSONObject());
  }

  @Override
  public void init(FcLayoutField fcField, JSONObject jsonObject){
    super.init(fcField, jsonObject);
  }

  public void init(JSONObject jsonObject){
    super.init(jsonObject);
    try{
      // The key is optional; if it is absent the flag keeps its current value, which starts as
      // false.
      if(jsonObject.has("defaultValueUserInput")){
        this.defaultValueUserInput = jsonObject.getBoolean("defaultValueUserInput");
      }
    }catch(Exception e){
      // A read error is printed and ignored, so the flag keeps its earlier value.
      e.printStackTrace();
    }
  }

  public void init(DataObject fcFieldDO, FcLayoutField fcField, JSONObject jsonObject){
    super.init(fcFieldDO, fcField, jsonObject);
  }


  public JSONObject serializeToJSONObject(){
    JSONObject jsonObject = null;
    try{
      jsonObject = super.serializeToJSONObject();
      // Written so that init(JSONObject) can restore it; if the parent serialization throws, null
      // is returned.
      jsonObject.put("defaultValueUserInput",this.defaultValueUserInput);
    }catch(Exception e){
      e.printStackTrace();
    }
    return jsonObject;
  }

  /**
   * Adds one row per option to layoutDatatableName under the parent row's LAYOUT_FIELD_ID, copying
   * each option's value, label and selection unchanged.
   */
  public void addRow(Row fcFieldRow, DataObject newFCFieldData) throws DataAccessException{ 
    Row layoutRow = null;

    int optionListSize = this.fcOptionList.size();
    for(int i=0;i<optionListSize;i++) {
      layoutRow = new Row(this.layoutDatatableName);
      layoutRow.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
      FcOption option = this.fcOptionList.get(i);
      Boolean isSelected = option.getIsSelected();     
      layoutRow.set("VALUE",option.getValue());
      layoutRow.set("LABEL",option.getLabel());
      layoutRow.set("IS_SELECTED",isSelected);
      newFCFieldData.addRow(layoutRow);
    }
  }

  /**
   * Finds the FcLayoutFields row for this field id and replaces all of its option rows with fresh
   * ones; the result is false on every path, and exceptions are printed rather than thrown.
   */
  public boolean updateRow(FcLayoutField fcField, DataObject newFCFieldData, Hashtable<Long,JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
    Row fcFieldsRow = null;

    Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),(Object)fcField.getFieldId(),QueryConstants.EQUAL);
    try{
      fcFieldsRow = newFCFieldData.getRow("FcLayoutFields",cri);
      if(fcFieldsRow != null) {
        Long layoutFieldId = (Long)fcFieldsRow.get("LAYOUT_FIELD_ID");

        cri = new Criteria(Column.getColumn(this.layoutDatatableName,"LAYOUT_FIELD_ID"), (Object)layoutFieldId, QueryConstants.EQUAL);
        // Existing option rows are deleted first so that re-adding the current options does not
        // leave duplicates.
        Iterator itr =  newFCFieldData.getRows(this.layoutDatatableName,cri);
        while(itr.hasNext()) {
          Row curRow = (Row)itr.next();
          newFCFieldData.deleteRow(curRow);
        }
        int falseCount = 0;//counts the unselected options
        // falseCount is cumulative, so only the option at which it first reaches 3 is forced on;
        // with options 1, 0 and -1 all unselected, the third ("-1" if listed last) is saved as
        // selected.
        for(int i=0;i<this.fcOptionList.size();i++) {
          FcOption option = this.fcOptionList.get(i);
          Boolean isSelected = option.getIsSelected();
          if(isSelected == false){
            falseCount++;
          }
          Row row = new Row(this.layoutDatatableName);
          row.set("LAYOUT_FIELD_ID", layoutFieldId);
          row.set("VALUE",option.getValue());
          row.set("LABEL",option.getLabel());
          if(falseCount == 3){ //once three options are unselected, this option is stored as selected
            row.set("IS_SELECTED",true);
          }else{
            row.set("IS_SELECTED",isSelected);
          }
          newFCFieldData.addRow(row);
        }
      }else{
        // With no matching field row, nothing is written and a FIELD_UNAVAILABILITY entry is
        // recorded under the field id.
        JSONObject message = new JSONObject();
        message.put("SEVERITY", "FIELD_UNAVAILABILITY");
        message.put("MESSAGE", "FIELD_UNAVAILABILITY");
        errorHandler.put(fcField.getFieldId(),message);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return false;
  } 

  public void applyTemplate(FcLayoutField userDataField){
    //any value from template can be ignored
    Long componentId = userDataField.getComponentId();
    // The user's option list replaces the template's only when the user field's component id is
    // 19; the cast below expects that component to be an FcDialIn.
    if(componentId.intValue() == 19) {
      FcDialIn userC = (FcDialIn)userDataField.getIComponent();
      ArrayList<FcOption> userValue = userC.getFcOptionList();

      logg.log(Level.INFO," User Value updated over the template value for FcDialIn ");
      this.setFcOptionList(userValue);    
    }    
  }

  /**
   * The result is true when hasSameValue finds the old and new lists different. As a side effect,
   * if the first selected old option is not "-1" and "-1" is selected in the new list,
   * defaultValueUserInput becomes true. For example, old "1" selected and new "-1" selected
   * returns true and sets the flag. The flag is never reset to false here.
   */
  public boolean isUserChangedValue(FcLayoutField oldDataField){
    boolean returnValue =  false;
    FcDialIn editModeCompo = (FcDialIn)oldDataField.getIComponent();
    ArrayList<FcOption> editModeValue =  editModeCompo.getFcOptionList();
    ArrayList<FcOption> newModeValue =  this.getFcOptionList();
    if(!hasSameValue(newModeValue,editModeValue)){
      returnValue = true;
    }
    for(FcOption oldOption: editModeValue){      
      if(oldOption.getValue().equals("-1")){
        continue;
      }
      else{
        if(oldOption.getIsSelected()){          
          for(FcOption newOption: newModeValue){
            if(newOption.getValue().equals("-1") && newOption.getIsSelected()){
              this.defaultValueUserInput = true;
            }
          }
          // Only the first selected non-"-1" old option is examined; the scan stops after it.
          break;
        }
      }     
    }

    return returnValue;
  }

  /**
   * Compares by position, so equal options in a different order count as different; lists of
   * different sizes are never equal.
   */
  public boolean hasSameValue(ArrayList<FcOption> firstValue, ArrayList<FcOption> secondValue){
    if(firstValue.size() != secondValue.size()){
      return false;
    }

    for(int i=0;i<firstValue.size();i++){
      FcOption first = firstValue.get(i);
      FcOption second = secondValue.get(i);
      if(!first.getValue().equals(second.getValue())){
        return false;  
      }
      if(first.getIsSelected() != second.getIsSelected()){
        return false;
      }     
    }
    return true;    
  }

  public void setAttributesToAD(FcLayoutField fcField, boolean isInTestMode){
    // A null Properties skips the CSV checks in the overload.
    this.setAttributesToAD(fcField, isInTestMode, null);
  }

  public void setAttributesToAD(FcLayoutField fcField, boolean isInTestMode,Properties prop){
    ArrayList<FcAttributes> fcAttributes = fcField.getFcAttributeList();
    FcAttributes fcAttr = fcAttributes.get(0);
    String attributeValue = "-1";
    // In test mode, or when "1" or "0" is selected, the first selected option's value is written,
    // or "-1" when none is selected; otherwise the attribute value is set to null.
    if(isInTestMode || !this.hasEmptyValue()) { 
      for(int i=0;i<this.fcOptionList.size();i++) {
        FcOption option = this.fcOptionList.get(i);
        boolean isSelected = option.getIsSelected();    
        if(isSelected) {
          attributeValue = option.getValue();
          break;
        }
      }

      fcAttr.setAttributeValue(attributeValue);
    } else {
      fcAttr.setAttributeValue(null);
    }

    // CSV handling expects prop to hold the lists csvLdapNames and selectedLdapNames, plus
    // overrideTemplateConfig for selected attributes. A CSV attribute that was not chosen is never
    // updated. A chosen one with an empty value is updated only if clearing is allowed, where
    // overrideTemplateConfig swaps the field's own setting for clearIfEmpty.
    if(prop != null){
      String attributeName = fcAttr.getAttribLdapName();
      ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
      ArrayList selectedLdapNames = (ArrayList)prop.get("selectedLdapNames");
      if(csvLdapNames.contains(attributeName)){
        if(!selectedLdapNames.contains(attributeName)){//this check is applicable only for csv
          this.dontUpdateAttributeInAD(fcAttr);
        }
        else{
          boolean updateAdIfEmpty = fcField.getIsClearInADIfEmpty();
          boolean overrideTemplate = (Boolean)prop.get("overrideTemplateConfig");
          if(overrideTemplate){
            updateAdIfEmpty = (Boolean)prop.get("clearIfEmpty");
          }
          if(this.hasEmptyValue() && !updateAdIfEmpty){
            this.dontUpdateAttributeInAD(fcAttr);
          }
        }
      }
    }
  }

  /**
   * Sets the attribute to the value shown for bulk management: the first selected option when "1"
   * or "0" is chosen, otherwise "-1" or null.
   */
  public void setValueForBulkDisplay(FcLayoutField fcField,Properties prop){
    ArrayList<FcAttributes> fcAttributes = fcField.getFcAttributeList();
    FcAttributes fcAttr = fcAttributes.get(0);
    boolean showInUi = false;
    if(prop.get("csvLdapNames")!=null){//means it is csv bulk mgmt
      ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
      if(csvLdapNames.contains(fcAttr.getAttribLdapName())){
        if(!fcField.getIsHidden() && !fcField.getIsReadOnly()){
          showInUi = true;
        }
      }
    }
    if(!this.hasEmptyValue()) {
      for(int i=0;i<this.fcOptionList.size();i++) {
        FcOption option = this.fcOptionList.get(i);
        boolean isSelected = option.getIsSelected();    
        if(isSelected) {
          fcAttr.setAttributeValue(option.getValue());
          break;
        }
      }
    } else {//means neither 1 nor 0 is selected
      // For example, in a CSV run where this attribute is listed and the field is visible and
      // editable, an empty value shows as "-1"; in every other case it is null.
      if(showInUi){
        fcAttr.setAttributeValue("-1");
      }
      else{
        fcAttr.setAttributeValue(null);
      }
    }
  }

  /**
   * Each CSV header matching the LDAP name, ignoring case, re-selects the options. An option is
   * selected if the cell equals its value, or if "TRUE" maps to "1" or "FALSE" maps to "0",
   * ignoring case; all other options are cleared. So "true" selects "1", and an unknown cell
   * clears every option. A repeated header is processed again, so its last column wins and it is
   * added to filledheaders twice.
   */
  public boolean fillValuesFromCSV(FcLayoutField fcField,Vector headerVector,Vector valueVector,ArrayList filledheaders,Properties prop) throws Exception{//used for csv propagation
    boolean isFilled = false;
    ArrayList<FcAttributes> fcAttributes = fcField.getFcAttributeList();
    FcAttributes fcAttr = fcAttributes.get(0);
    String attributeName = fcAttr.getAttribLdapName();
    for(int i = 0; i < headerVector.size(); i++){
      String headerOfCSVColumn = headerVector.get(i).toString();
      if(attributeName.equalsIgnoreCase(headerOfCSVColumn)){

        String value = valueVector.get(i).toString();
        for(int j = 0; j < (this.getFcOptionList()).size(); j++){
          FcOption fcOption = (this.getFcOptionList()).get(j);
          String optionValue = fcOption.getValue();
          if(optionValue.equals(value) || (value.equalsIgnoreCase("TRUE") && optionValue.equals("1")) || (value.equalsIgnoreCase("FALSE") && optionValue.equals("0"))){//means this value should be selected
            fcOption.setIsSelected(true);
            // An explicit "-1" in the CSV counts as a user choice, so the empty value is later
            // written in bulk.
            if(value.equals("-1")){
              this.defaultValueUserInput = true;
            }
          }
          else{
            fcOption.setIsSelected(false);
          }
        }
        filledheaders.add(headerOfCSVColumn);
        isFilled = true;
      }
    }

    return isFilled;
  }

  /**
   * Writes the selected value into the shared bulk row for this object. Custom fields are skipped,
   * as are empty values unless the user chose "-1".
   */
  public void addRowForBulkMgmt(FcLayoutField fcField, DataObject newFCFieldData,Long objectIndexId,Integer objectIndexType,Long templateCatId) throws DataAccessException{
    ArrayList<FcAttributes> fcAttributes = fcField.getFcAttributeList();
    FcAttributes fcAttr = fcAttributes.get(0);
      if(!fcField.getIsCustomField() && (!this.hasEmptyValue() || this.defaultValueUserInput)){//if user has chosen Control access through remote policy, we have to explicitly update AD if attribute value exists in AD. Empty to '-1' value change has to be replicated.
        String bulkFieldsTableName = fcAttr.getBulkLayoutTableName();

        if(bulkFieldsTableName!=null && !bulkFieldsTableName.equals("")){//attribute in ad
          // An existing row for this object index is reused, so several fields share one row in
          // the same table.
          Row row = FcLayoutUtil.getObjectIndexRow(newFCFieldData,bulkFieldsTableName,objectIndexId,objectIndexType);
          if(row==null){
            row = new Row(bulkFieldsTableName);
            row.set("OBJECT_INDEX_ID",objectIndexId);
            row.set("OBJECT_INDEX_TYPE",objectIndexType);
            newFCFieldData.addRow(row);
          }
          // If no option is selected, the column is left unchanged and the row is still updated.
          for(int i=0;i<this.fcOptionList.size();i++) {
            FcOption option = this.fcOptionList.get(i);
            boolean isSelected = option.getIsSelected();
            if(isSelected) {
              row.set(fcAttr.getAttribColumnName(),option.getValue());
              break;
            }
          }
          newFCFieldData.updateRow(row);
        }
      }
  }

  /**
   * The result is true when the bulk row has a value for this column, or when the column is null
   * but the attribute is listed in csvLdapNames; prop must be non-null in that second case.
   */
  public boolean fillFromBulkLayoutTable(FcLayoutField newDataField, DataObject dataObject,Long templateCategoryId, Properties prop)throws DataAccessException{
    boolean hasValue = false;
    ArrayList<FcAttributes> fcAttributes = newDataField.getFcAttributeList();
    FcAttributes fcAttr = fcAttributes.get(0);
    String bulkFieldsTableName = fcAttr.getBulkLayoutTableName();
    if(bulkFieldsTableName!=null && !bulkFieldsTableName.equals("")){
      if(!dataObject.isEmpty() && dataObject.containsTable(bulkFieldsTableName)){
        Row bulkLayoutFieldRow = dataObject.getFirstRow(bulkFieldsTableName);
        if(bulkLayoutFieldRow != null){
          if(bulkLayoutFieldRow.get(fcAttr.getAttribColumnName()) != null){
            hasValue = true;
          }
          else{
            if(prop.get("csvLdapNames")!=null){//means it is csv bulk mgmt
              ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
              if(csvLdapNames.contains(fcAttr.getAttribLdapName())){
                hasValue = true;
              }
            }
          }
          // A null column selects the "-1" option; a value that matches no option leaves every
          // option cleared.
          String param_value = (bulkLayoutFieldRow.get(fcAttr.getAttribColumnName())==null) ? "-1" : (String)bulkLayoutFieldRow.get(fcAttr.getAttribColumnName());// If value of the attribute in bulk mgmt is null and this component contains -1, then its value should be made as -1
          for(int i=0;i<this.fcOptionList.size();i++) {
            FcOption option = this.fcOptionList.get(i);
            if(option.getValue().equals(param_value)) {
              option.setIsSelected(true);
            } else {
              option.setIsSelected(false);
            }
          }
        }
      }
    }
    return hasValue;

  }

  /**
   * Reads the first msNPAllowDialin entry into adValue and builds cloned options where only the
   * one equal to it is selected. These go into a clone of dataField, which is stored in bean under
   * its field id. The cast below expects that clone's component to be an FcDialIn. If the key is
   * missing, nothing changes.
   */
  public void setValuesFromAD(FcLayoutField dataField, FcFormDataContainer bean, Properties fieldsToBeUpdated, Properties prop, boolean isPropagationNow){
    ArrayList valueList = (ArrayList)fieldsToBeUpdated.get("msNPAllowDialin");
    boolean allFalse = true;
    if(valueList != null) {
      adValue = (String)valueList.get(0);
      FcLayoutField fcField = dataField.clone();
      ArrayList<FcOption> fcOptionsList = this.getFcOptionList();
      ArrayList<FcOption> updateOptionsList = new ArrayList<FcOption>();
      FcOption fcOptionObj = new FcOption();
      int optionsListSize = fcOptionsList.size();
      for(int i=0; i< optionsListSize; i++) {
        fcOptionObj = (fcOptionsList.get(i)).clone();
        if((fcOptionsList.get(i)).getValue().equals(adValue))  {
          fcOptionObj.setIsSelected(true);
        } else {
          fcOptionObj.setIsSelected(false);
        }
        // allFalse looks at the original options, not the clones, so it tells whether anything was
        // selected before AD was read.
        if((fcOptionsList.get(i)).getIsSelected() == true){
          allFalse = false;
        }
        updateOptionsList.add(fcOptionObj);
      }
      FcDialIn fcCompObj = (FcDialIn)fcField.getIComponent();
      fcCompObj.setFcOptionList(updateOptionsList);
      Long fieldDbId = fcField.getFieldId();
      bean.put(fieldDbId, fcField);
      // During propagation, this component takes the AD-based selection only when it had none of
      // its own.
      if(isPropagationNow && allFalse){//none of the current options are selected
         setFcOptionList(updateOptionsList);
      }
    }
  }

  /**
   * Outside propagation this is the same as hasEmptyValue(). During propagation the value is empty
   * if "-1" is selected while adValue is "-1", or if exactly three options are unselected. For
   * example, with adValue "1" and only "-1" selected, falseCount is 2 and the result is false.
   */
  public boolean hasEmptyValue(boolean isPropagationNow){
    Boolean emptyVal = false;
    int falseCount = 0;
    if(!isPropagationNow){
      return this.hasEmptyValue();
    }
    else{
      ArrayList<FcOption> fcOptionList = this.getFcOptionList();
      for (FcOption obj : fcOptionList) {
      	if(obj.getIsSelected() == true && obj.getValue().equals(adValue) && adValue.equals("-1")){
           emptyVal = true;
        }
        if(obj.getIsSelected() == false){
          falseCount++;
        }
      }
      if(falseCount == 3){//three unselected options count as an empty value
        emptyVal = true;
      }
      return emptyVal;
    }
  }

  /**
   * True unless "1" or "0" is selected, so a selected "-1", no selection and an empty list all
   * count as empty.
   */
  public boolean hasEmptyValue() { 
    boolean emptyVal = true;
    ArrayList<FcOption> fcOptionList = this.getFcOptionList();
    for (FcOption obj : fcOptionList) {
      if(obj.getValue().equals("1") && obj.getIsSelected() == true) {
        emptyVal = false;
      }
      if(obj.getValue().equals("0") && obj.getIsSelected() == true) {
        emptyVal = false;
      }
    }
    return emptyVal;
  }

  /**
   * Returns the label of the first selected option, falling back to the default text when none is
   * selected.
   */
  public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean includeDefaultValue){   
    for (FcOption fcOption : this.getFcOptionList()) {
      if(fcOption.getIsSelected()){
        return fcOption.getLabel();
      }
    }  
    return this.getRuleFieldListDefaultDisplayValue(rb, includeDefaultValue);
  }

  public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
      // Always returns the same bundle text; canAddHelpTxt is not used.
      return  rb.getString("admp.mgmt.fc_layout.field_name_control_access_through_remote_policy");    
    }
}
