package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMessageSize extends Component
{
  private boolean defaultSize = true;
  private Long size = 0L;
  public boolean defaultValueUserInput = false;
 
  /**
   * Purpose 	: To initialize the values of Component. Overriding Component.java
   * @param fcLayoutField
  */
  @Override
  public void init(FcLayoutField fcLayoutField)
  {
    // This delegates to the disabled overload, so it only dumps a stack trace.
    init(fcLayoutField, new JSONObject());
  }

  /**
   * Purpose 	: To disable this init. To use init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
   * @param fcLayoutField - FcLayoutField JSONObject
   * @param fcComponentJsonObject - FcComponents JSONObject
   */
  @Override
  public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
  {
    /* In order to force developers to update the appropriate init method upgrade required*/
    try {
        // This overload deliberately does no initialisation and only dumps a stack trace, so
        // callers must pass a DataObject.
        Thread.dumpStack();
     } catch (Exception e)
     {
        e.printStackTrace();
     }
  }
  
  /**
   * Purpose :  To initialize data based on whether FcComponents JSONObject or {@link com.adventnet.persistence.DataObject} is passed
   * @param dataObject - DataObject
   * @param fcLayoutField - FcLayoutField JSONObject
   * @param fcComponentJsonObject - FcComponents JSONObject
   */
  @Override
  public void init(DataObject dataObject , FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
  {
    super.init(fcLayoutField);
    // A non-empty JSON object takes precedence over the DataObject; with neither available, only a
    // stack trace is dumped and the defaults (true, 0) stay.
    if(fcComponentJsonObject.length()> 0)
    {
      init(fcComponentJsonObject);
    }
    else if(dataObject != null) 
    {
      try
      {   
          Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId() , 0);
          Row r = dataObject.getRow(layoutDatatableName, cri);
          if(r != null)
          {    
              // These casts assume both columns are non-null; a null DEFAULT_SIZE fails on
              // unboxing, which is caught and printed, and the earlier values are kept.
              defaultSize = (Boolean)r.get("DEFAULT_SIZE");
              size = (Long)r.get("SIZE");
              
          }
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
    }
    else
    {
        /* In order to force developers to update the appropriate init method upgrade required*/
        try {
            Thread.dumpStack();
         } catch (Exception e)
         {
            e.printStackTrace();
         }
    }
  }
  
  /**
   * Purpose : to initialize based on a FcComponents JSONObject
   * @param fcComponentJsonObject - FcComponents JSONObject
   */
  @Override
  public void init(JSONObject fcComponentJsonObject)
  {
      try {
          // Both keys are required; if defaultSize is missing, size is not read, and if size is
          // missing, defaultSize is already overwritten.
          defaultSize = fcComponentJsonObject.getBoolean("defaultSize");
          size = fcComponentJsonObject.getLong("size");
          // The flag is optional and keeps its current value when the key is absent.
          if(fcComponentJsonObject.has("defaultValueUserInput")) {
            defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
          }
      } 
      catch (JSONException e) 
      {
          e.printStackTrace();
      }
      
  }
  
  /**
   * Purpose : Set {@link com.adventnet.ds.query.Row} in the respective table after setting all the input values and the FcLayout JSONObject
   * @param fcFieldRow - FcLayoutFields row
   * @param dataObj - DataObject
   */
  @Override
  public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
  {
    Row r = new Row(layoutDatatableName);
    r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
    r.set("DEFAULT_SIZE", Boolean.valueOf(defaultSize));
    r.set("SIZE", size);
    dataObj.addRow(r);
  }
  
  /**
   * Purpose : to update the row in the dataobject (FcLayoutField) after setting all the input values and the FcLayout JSONObject
   * @param fcLayoutField - FcLayoutField row
   * @param dataObj - DataObject
   * @param errorHandler - Hashtable
   * @param rb - AdventNet ResourceBundle
   * @return boolean value : true when there is no error , false oherwise
   */
  @Override
  public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
  {
      Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
      try
      {
          Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
          // A missing field is reported in errorHandler keyed by field id; a missing layout row
          // below returns false with no entry.
          if (fieldsRow == null)
          {
              JSONObject json = new JSONObject();
              json.put("SEVERITY", "FIELD_UNAVAILABILITY");
              json.put("MESSAGE", "FIELD_UNAVAILABILITY");
              errorHandler.put(fcLayoutField.getFieldId(), json);
              return false;
          }
          cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
          Row r = dataObj.getRow(layoutDatatableName, cri);
          if(r == null)
          {
              return false;
          }
          r.set("DEFAULT_SIZE", Boolean.valueOf(defaultSize));
          r.set("SIZE", size);
          dataObj.updateRow(r);
          return true;
          
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
      return false;
  }
  
  /**
   * Purpose : check whether the FcMessageSize value is changed by the client
   * @param toClientField - FcLayoutField
   * @return true if there is a changed value fromClient
   */
  @Override
  public boolean isUserChangedValue(FcLayoutField toClientField)
  {
    boolean returnValue = false;
    FcMessageSize toClientC = (FcMessageSize)toClientField.getIComponent();
    boolean toClientValue = toClientC.isDefaultSize();
    boolean fromClientValue = isDefaultSize();
    if(fromClientValue != toClientValue)
    {
      returnValue = true;
    }
    else
    {
      Long toClientSize = toClientC.getSize();
      Long fromClientSize = this.getSize();
      // Sizes are compared by value with compareTo, since == on Long compares references; a null
      // size on either side throws here.
      if(toClientSize.compareTo(fromClientSize) != 0)
      {
        returnValue = true;
      }
    }
    
    // Only a change from an explicit size back to the default marks defaultValueUserInput, so that
    // reverting to default is told apart from never having set a size; applyTemplate and
    // addRowForBulkMgmt read this flag.
    if(!toClientValue && fromClientValue) {
      defaultValueUserInput = true;
    }
    return returnValue;
  }
  
  /**
   * Purpose : to apply the user input data to the template
   * @param userDataField - FcLayoutField
   */
  @Override
  public void applyTemplate(FcLayoutField userDataField)
  {
    Long componentId = userDataField.getComponentId();
    // 12 is the message size component
    if (componentId.intValue() == 12)
    {
      FcMessageSize userC = (FcMessageSize) userDataField.getIComponent();
      boolean defaultSize = userC.isDefaultSize();
      // A default chosen by the user overrides the template only when defaultValueUserInput is
      // set; a plain default leaves the template value in place, while an explicit size always
      // overrides both flag and size.
      if (defaultSize && userC.defaultValueUserInput)
      {
          this.setDefaultSize(defaultSize);
      }
      else if((!defaultSize))
      {
        this.setDefaultSize(false);
        Long size = userC.getSize();
        this.setSize(size);
      }
      logg.log(Level.INFO, " Apply Template User field update over the template value " + defaultSize );
    }
  }
  
  /**
   * Purpose : To set attributes to AD.
   * @param fcLayoutField - FcLayoutFields
   * @param isModification - boolean variable true if is modification
   */  
  @Override
  public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
  {
      this.setAttributesToAD(fcLayoutField, isModification, null);
    }
  
  /**
   * Purpose : to empty values are not set onto AD
   * @param fcLayoutField - FcLayoutField
   * @param isModification - true if isModification
   * @param configProps - Properties
   */
  @Override
  public void setAttributesToAD(FcLayoutField fcLayoutField,
      boolean isModification, Properties configProps) {
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    // Only the first attribute is used; the list must hold at least one.
    FcAttributes fcAttribute = fcAttributesList.get(0);
    // On creation a default size counts as empty, so no value is set; on modification the -1
    // branch below can be reached instead.
    if(!isModification && hasEmptyValue())
    {
      fcAttribute.setAttributeValue(null);
    }
    else if(fcLayoutField.getIsEnabledForBulkModification() == 1) {
      fcAttribute.setAttributeValue(null);
    }
    else if(!this.defaultSize)
    {
      fcAttribute.setAttributeValue(this.size);
    }
    else{
      // A default size is sent as -1, while an explicit size is sent as the stored number.
      fcAttribute.setAttributeValue(-1l);
    }
    
    if(configProps != null){
      String ldapName = fcAttribute.getAttribLdapName();
      ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
      ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
      // An attribute that appears in the CSV header but was not selected is excluded from the
      // update, even though a value was set above.
      if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)){
        this.dontUpdateAttributeInAD(fcAttribute);
      }
    }
  }


  /**
   * Purpose : set values to be displayed for BulkManagement
   * @param fcLayoutField - FcLayoutField
   * @param prop - Properties
   */
  @Override
  public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
  {
      ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
      FcAttributes fcAttribute = fcAttributesList.get(0); 
      if(!this.hasEmptyValue())
      {
          fcAttribute.setAttributeValue(size.toString());
      }
      else
      {
         fcAttribute.setAttributeValue(null);
      }
      
  }
      
  /**
   * Purpose : to fill the values from CSV file
   * @param fcLayoutField - FcLayoutField
   * @param headerVector - CSV file Header vector
   * @param valueVector - CSV file Header value vector
   * @param filledheaders - headers filled till now as List
   * @param prop - Properties
   */
  @Override
  public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception
  {
      boolean isFilled = false;
      ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
      FcAttributes fcAttribute = fcAttributesList.get(0);
      String ldapName = fcAttribute.getAttribLdapName();
      for(int i = 0; i < headerVector.size(); i++)
      {
          String headerLdapName = headerVector.get(i).toString();
          // The header match ignores case; if the name appears more than once, the last parsable
          // value wins.
          if(ldapName.equalsIgnoreCase(headerLdapName))
          {
              String value = valueVector.get(i).toString();
              try
              {
                  // An unparsable value leaves size and defaultSize unchanged, but the header is
                  // still recorded as filled and true is returned.
                  size = Long.valueOf(value);
                  defaultSize = false;
              }
              catch(Exception e)
              {
                  e.printStackTrace();
              }
              filledheaders.add(headerLdapName);
              isFilled = true;
          }
      }
      return isFilled;
  }

  /**
   * Purpose : Set {@link com.adventnet.ds.query.Row} in the dataObj for FcBulkMgmtLayout form after setting all the values 
   * @param fcLayoutField - FcLayoutField
   * @param dataObj - DataObject of FcBulkMgmtLayout before row is added
   * @param objectIndexId - Long
   * @param objectIndexType - Integer
   * @param templateCategoryId - Long
   */
  @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
    {
      ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
      FcAttributes fcAttr = fcAttributesList.get(0);
      if(!fcLayoutField.getIsCustomField())
      {
        // Custom fields never write a bulk row.
        if(!this.defaultSize)
        {
          String bulkLayoutTableName = fcAttr.getBulkLayoutTableName(); 
          if (bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
          {
              Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
              // The index row is created once per object, then filled and updated; both branches
              // share this step.
              if(row == null) //creation of default row
              {
                row = new Row(bulkLayoutTableName);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                dataObj.addRow(row);
              }
              row.set(fcAttr.getAttribColumnName(), this.size.toString());
              dataObj.updateRow(row);
          }
        }
        else
        {
          String bulkLayoutTableName = fcAttr.getBulkLayoutTableName(); 
          if (bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
          {
              Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
              if(row == null) //creation of default row
              {
                row = new Row(bulkLayoutTableName);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                dataObj.addRow(row);
              }
              // The stored value "-1" marks a default the user chose, and an empty string marks no
              // value; fillFromBulkLayoutTable reads these two back the opposite way.
              if(this.defaultValueUserInput) {
                row.set(fcAttr.getAttribColumnName(), "-1");
              }
              else {
                row.set(fcAttr.getAttribColumnName(), "");
              }
              dataObj.updateRow(row);
          }
        }
      }
    }
  
  /**
   * Purpose : to fill values from the bulk layout table
   * @param fcLayoutField - FcLayoutField
   * @param dataObj - DataObject (of concerned bulk layout table)
   * @param templateCategoryId - template category id as Long
   * @param prop - Properties
   * @return true if there is a row in dataObj
   */
  @Override
  public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
  {
      boolean hasValue = false;
      ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // An empty DataObject or a missing table leaves the state untouched and returns false.
        if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
        {
          Row row = dataObj.getFirstRow(bulkLayoutTableName);
          if(row != null)
          {
            hasValue = true;
            // A null column is read as an empty string, which loads defaultSize true and size 0.
            String value = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName());
            // "-1" is turned into an empty value, so it ends as defaultSize true with size 0, and
            // the flag records that the default was picked by the user.
            if(value.equals("-1"))
            {
              value = "";
              defaultValueUserInput = true;
            }
            if(!value.equals("")) {
              this.size = Long.valueOf(value);
              this.defaultSize = false;
            }
            else {
              this.size = 0l;
              this.defaultSize = true;
            }
        }
      }
      return hasValue;
  }

  /**
   * Purpose : To check if this FcMessageSize has any empty value for bulk modification into AD 
   * @return true if hasEmptyValue
   */
  @Override
  public boolean hasEmptyValue()
  {
    // Default size is treated as an empty value, which matches getValueForValidation returning
    // null for it.
    if(this.defaultSize)
    {
      return true;
    }
    return false;
  }

  /**
   * Purpose : To get the value of the current instance for validation. override if needed.
   * @return Object of the current instance for validation.
   */
  @Override
  public Object getValueForValidation()
  {
    if(this.defaultSize)
    {
      return null;
    }
    return size;
  }
  

  /**
   * Purpose : To set the value from AD
   * @param fcLayoutField - FcLayoutField
   * @param adDataContainer - FcFormDataContainer
   * @param valuesList - values received from AD
   * @param prop - Properties
   * @param showADValue - if AD value needs to be displayed, if false AD value needs to be maintained in adDataContainer
   */
  @Override
  public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
  {
      ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
      FcAttributes fcAttribute = fcAttributesList.get(0);
      String ldapName = fcAttribute.getAttribLdapName();
      ArrayList valueList = (ArrayList)valuesList.get(ldapName);
      // The return value is discarded.
      this.getSize();
      if(valueList != null)
      {
          String value = (String)valueList.get(0);
          // Only the first AD value is used; a non-numeric value throws NumberFormatException to
          // the caller.
          Long adValue = Long.valueOf(value);
          
          // The AD value goes on a clone so that this component keeps the form value; it is copied
          // into this only when it is shown and the form holds the default.
          FcLayoutField adField = fcLayoutField.clone();
          ((FcMessageSize)adField.getIComponent()).setDefaultSize(false);
          ((FcMessageSize)adField.getIComponent()).setSize(adValue);
          
          adDataContainer.put(adField.getFieldId(), adField);
          if(showADValue && this.isDefaultSize())
          {
              this.defaultSize = false;
              this.size = adValue;
          }
      }
  }

  /**
   * Purpose : To fill Managent Rule Value
   * @param valueObj - JSONObject
   */
  @Override
  public void fillMgmtRuleValue(JSONObject valueObj)
  {
      try
      {
          if(valueObj.has("fieldValues"))
          {
              JSONArray valueArray = valueObj.getJSONArray("fieldValues");
              JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
              AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
              boolean isMultiple = admpInput.getIsMultiple();
              if(!isMultiple)
              {
                  String value = admpInput.getValue();
                  // "-1" selects the default size and leaves the current size unchanged; any other
                  // value must parse as a long, else the exception is printed and the state may be
                  // left partly set.
                  if(value.equals("-1"))
                  {
                      this.defaultSize = true;
                  }
                  else
                  {
                      this.defaultSize = false;
                      this.size = Long.valueOf(value);
                  }
              }
          }
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
  }

  /**
   * Purpose : to check if the field condition is satisfied or not
   * @param valueObj - JSONObject
   * @param matchCriteriaId - Integer
   * @return boolean - true if condition is satisfied 
   */
  @Override
  public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId)
  {
      try
      {
          if(!valueObj.has("fieldValues"))
          {
              return false;
          }
          JSONArray valueArray = valueObj.getJSONArray("fieldValues");
          JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
          AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
          boolean isMultiple = admpInput.getIsMultiple();
          if(isMultiple)
          {
              return false;
          }
          String dbValue = admpInput.getValue();
          
          if(matchCriteriaId != FcExecuteActionConstants.MATCH_CRITERIA_IS)
          {
              return false;
          }
          
          // Only the IS criterion can match. Both sides default means a match; exactly one side
          // default means no match; otherwise the two sizes must be equal.
          if(this.defaultSize && dbValue.equals("-1"))
          {
              return true;
          }
          else if(this.defaultSize || dbValue.equals("-1"))
          {
              return false;
          }
          Long longValue = Long.valueOf(dbValue);
          if(this.size.compareTo(longValue) != 0)
          {
              return false;
          }
          return true;
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
      return false;
  }
  
  /**
   * Purpose : To get the RuleField Value to be displayed in the Process rule List page
   * @param rb - AdventNetResourceBundle
   * @return String value of the field
   */
  @Override
  public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
  {
      if(this.defaultSize)
      {
          return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
      }
      // An explicit size is shown as the localised prefix, a space, then the number.
      return rb.getString("admp.mgmt.fc_layout.component_text.max_size")+" "+this.size;
  }
  
  /**
   * Purpose : To get the DefaultValue to be displayed in the Process rule List page
   * @param rb - AdventNetResourceBundle
   * @return String - DefaultValue of the field
   */
  @Override
  public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
  {
      return rb.getString("admp.mgmt.fc_layout.component_text.default_size");
  }
  
  public void setDefaultSize(boolean userValue) 
  {
    this.defaultSize = userValue;
  }
  
  public boolean isDefaultSize() 
  {
    return defaultSize;
  }
  
  public void setSize(Long size) 
  {
    this.size = size;
  }
  
  public Long getSize() 
  {
    return size;
  }
  
  /**
   * Purpose : To fillRuleValuesFormCSV value to JSONObject
   * @param fieldDetailJsonObj - JSONObject
   * @param inputValue - String
   * @param supportedProps - Properties
   * @return JSONObject
   */
  public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception
  {
      JSONObject fieldValuesObj = new JSONObject();
      String val = inputValue;
      int lineNo = (Integer)supportedProps.get("lineNo");
      AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");
      fieldValuesObj.put("isMultiple", "false");
      try
      {
        Integer valInt = Integer.parseInt(val);
        // The allowed range is -1 and up, where -1 means default. For example "-1" and "0" pass,
        // and "-2" fails with the line number in the message. The value must also fit in an int,
        // even though it is later read as a long.
        if(valInt < -1)
        {
          throw new Exception( MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.MessageSize_Error"),lineNo));
        }
      }
      catch(NumberFormatException ne)
      {
       throw new Exception( MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.MessageSize_Error"),lineNo));
      }
      fieldValuesObj.put("value", val);
      fieldValuesObj.put("multipleInput", new JSONArray());
      fieldValuesObj.put("name", "");
      return fieldValuesObj;
  }
}
