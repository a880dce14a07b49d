/*
 * Keeps one date value as text and moves it between the stored layout table, JSON, CSV import,
 * bulk-management tables, directory attributes and management-rule checks, as the date component
 * of a form layout. The string field is the state these paths share. Loading paths (the init
 * overloads, fillFromBulkLayoutTable, fillValuesFromCSV, setValuesFromAD, fillMgmtRuleValue,
 * applyTemplate) write it, and output paths (addRow, updateRow, setAttributesToAD,
 * setValueForBulkDisplay, isConditionSatisfied) read it. Incoming values are normalised to the
 * "yyyy/MM/dd HH:mm:ss" pattern before being stored. getDateValueAsLong turns the text back into a
 * number through DateTimeUtil whenever a numeric form is needed.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcDatePicker extends Component
{
  /**
   * Date as "yyyy/MM/dd HH:mm:ss" text, or the empty string for no value; hasEmptyValue and
   * getDateValueAsLong treat "" as empty, so the field is initialised to "" rather than null.
   */
  private String sDateValue = "";

  @Override
  public void init(FcLayoutField fcLayoutField)
  {
    // An empty JSON object is passed on purpose: the three-argument init treats an empty object as
    // "read the value from the database".
    init(fcLayoutField, new JSONObject());
  }
  @Override
  public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject)
  {
    init(null,fcLayoutField,fcComponentJsonObject);
  }

  @Override
  public void init(DataObject dataObject,FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject)
  {
    super.init(fcLayoutField);
    try
    {
      // With no serialized state, the value is read from the layout data table row whose
      // LAYOUT_FIELD_ID equals this field's id; otherwise the JSON copy is used instead.
      if(fcComponentJsonObject.length() == 0)
      {
        Criteria cri = new Criteria( Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(),0);
        Row r = null;
        if(dataObject != null)
        {
          // A caller-supplied DataObject is searched in memory, which avoids a persistence fetch
          // when the rows are already loaded.
          r = dataObject.getRow(layoutDatatableName, cri);
        }
        else
        {
          // Without a DataObject the row is fetched directly; getRow may give null when nothing
          // matched, and the private init then leaves the value unchanged.
          DataObject datObj = CommonUtil.getPersistence().get( layoutDatatableName, cri);
          r = datObj.getRow(layoutDatatableName);
        }
        init(r, fcLayoutField);
      }
      else
      {
        init(fcComponentJsonObject);
      }
    }
    catch(Exception ex)
    {
      // Any failure is only printed, so the component keeps its previous value, which is "" for a
      // fresh instance.
      ex.printStackTrace();
    }
  }

  private void init(Row row,FcLayoutField fcLayoutField) throws Exception
  {
    if(row != null)
    {
      // The VALUE column is expected to hold the "yyyy/MM/dd HH:mm:ss" text written by addRow and
      // updateRow.
      sDateValue = (String)row.get("VALUE");
    }
  }

  @Override
  public void init(JSONObject fcComponentJsonObject)
  {
    try
    {
      // Reads the key written by serializeToJSONObject; org.json's getString throws when the key
      // is missing, and the catch then keeps the old value.
      sDateValue = fcComponentJsonObject.getString("sDateValue");
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  @Override
  public JSONObject serializeToJSONObject()
  {
    JSONObject fcComponentJsonObject  = new JSONObject();
      try
      {
        // The key name must stay identical to the one read in init(JSONObject) so that a
        // serialize/init round trip restores the value.
        fcComponentJsonObject.put("sDateValue", sDateValue);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    return fcComponentJsonObject;
  }

  @Override
  public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
  {
    // Creates a new data row linked to the field row by copying its LAYOUT_FIELD_ID, so it is only
    // suitable when no data row exists yet; updateRow handles the existing case.
    Row r = new Row(layoutDatatableName);
    r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
    r.set("VALUE", sDateValue);
    dataObj.addRow(r);
  }

  @Override
  public Object getValueForValidation()
  {
    // Validation receives the numeric form; an empty value yields 0 because getDateValueAsLong
    // short-circuits on "".
    long date = getDateValueAsLong();
    return (Object)date;
  }

  @Override
  public boolean updateRowWithComponentSwitch(FcLayoutField fcLayoutField, Long defaultComponetId, DataObject dataObj,Hashtable<Long,JSONObject> errorHandler,AdventNetResourceBundle rb) throws  DataAccessException
  {
    //SingleLine, DropDown, EditableDropDown will be the componentId.
    //Apply the template value to current template changed value.
    try
    {
      // Order matters: the component id is switched to the default before applyTemplate runs,
      // because applyTemplate picks its conversion branch from that id and casts the field's
      // current component accordingly.
      super.init(fcLayoutField);
      fcLayoutField.setComponentId(defaultComponetId);
      this.applyTemplate(fcLayoutField);
      return updateRow(fcLayoutField,dataObj,errorHandler,rb);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long,JSONObject> errorHandler,AdventNetResourceBundle rb) throws  DataAccessException
  {
    // Two lookups are chained: first the FcLayoutFields row by FIELD_ID, then the layout data row
    // through that row's LAYOUT_FIELD_ID.
    Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId() ,0);
    try
    {
      Row fieldsRow = dataObj.getRow("FcLayoutFields",cri);
      if(fieldsRow == null)
      {
        JSONObject json = new JSONObject();
        //Row not available
        json.put("SEVERITY", "FIELD_UNAVAILABILITY");
        json.put("MESSAGE", "FIELD_UNAVAILABILITY");
        // Only a missing field row is reported to the caller through errorHandler, keyed by field
        // id; a missing data row at the next step just returns false.
        errorHandler.put(fcLayoutField.getFieldId(),json);

        return false;
      }
      cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID") ,0);
      Row r = dataObj.getRow(layoutDatatableName,cri);
      if(r == null)
      {
        return false;
      }
      // Only the VALUE column is rewritten, and dataObj.updateRow marks it for a later commit by
      // the caller.
      r.set("VALUE", sDateValue);
      dataObj.updateRow(r);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  public boolean isUserChangedValue(FcLayoutField toClientField)
  {
    boolean returnValue = true;
    // The other field's component must also be a date picker, otherwise the cast fails; values are
    // compared ignoring case, so identical text means "not changed".
    FcDatePicker toClientC = (FcDatePicker)toClientField.getIComponent();
    //User value
    String toClientValue = toClientC.getDateValue();
    //Template value
    String fromClientValue = this.getDateValue();
    if(toClientValue.equalsIgnoreCase(fromClientValue))
    {
      returnValue = false;
    }
    return returnValue;

  }

  @Override
  public void applyTemplate(FcLayoutField userDataField)
  {
    // Copies the value from another field's component, choosing the conversion by the numeric
    // component id and casting the component to the matching class.
    Long componentId = userDataField.getComponentId();
    try
    {
      if(componentId == 74)
      {
        // Same component type, so the text is copied as is.
        FcDatePicker userC = (FcDatePicker)userDataField.getIComponent();
        sDateValue = userC.getDateValue();
      }
      else if(componentId == 1) //Single line
      {
        FcSingleLine userC = (FcSingleLine)userDataField.getIComponent();
        String userValue = userC.getValue();
        logg.log(Level.INFO," APply Template User field update over the template value "+userValue);
        try
        {
          // The text is first tried as "yyyy/MM/dd HH:mm:ss"; if it parses it is stored unchanged,
          // e.g. "2024/03/15 10:20:30" stays as typed.
          DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
          format.parse(userValue);
          sDateValue = userValue;
        }
        catch(Exception e)
        {
          // Otherwise the text is taken as a number, converted by DateTimeUtil to a millisecond
          // value for Date, and reformatted; non-numeric text throws NumberFormatException, which
          // the outer catch turns into "".
          Long lDateValue = Long.valueOf(userValue);
          sDateValue = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(DateTimeUtil.getSystemTimeFromFileTime(lDateValue)));
        }
      }
      else if(componentId == 18) //EditableDropDown
      {
        // The typed text of the editable drop-down goes through the same parse-or-number sequence
        // as the single-line case.
        FcEditableDropDown userC = (FcEditableDropDown)userDataField.getIComponent();
        String valueStr = userC.getUserTypedValue();
        try
        {
          DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
          format.parse(valueStr);
          sDateValue = valueStr;
        }
        catch(Exception e)
        {
          Long lDateValue = Long.valueOf(valueStr);
          sDateValue = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(DateTimeUtil.getSystemTimeFromFileTime(lDateValue)));
        }
      }
      else if(componentId == 3) //DropDown
      {
        FcDropDown userC = (FcDropDown)userDataField.getIComponent();
        String valueStr = "";
        ArrayList<FcOption> optionsList = userC.getFcOptionList();
        // The loop keeps the last selected option, and when none is selected valueStr stays "",
        // which fails both parses and ends up clearing the value.
        for (FcOption option : optionsList)
        {
          if(option.getIsSelected())
          {
            valueStr = option.getValue();
          }
        }
        try
        {
          DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
          format.parse(valueStr);
          sDateValue = valueStr;
        }
        catch(Exception e)
        {
          Long lDateValue = Long.valueOf(valueStr);
          sDateValue = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(DateTimeUtil.getSystemTimeFromFileTime(lDateValue)));
        }
      }
    }
    catch(NumberFormatException ex)
    {
      // Only NumberFormatException is caught here; a failed cast to a component class still
      // propagates to the caller.
      sDateValue = "";
    }
  }

  @Override
  public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification)
  {
    setAttributesToAD(fcLayoutField,isModification,null);
  }

  @Override
  public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification,Properties configProps)
  {
    // Only the first attribute of the field is used; the field is assumed to have at least one,
    // otherwise get(0) throws.
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttribute = fcAttributesList.get(0);

    // An empty value is still sent during modification, as "0" because getLongDateValueAsString
    // turns "" into 0; on creation an empty value becomes null instead.
    if(isModification || !(hasEmptyValue()))
    {
      fcAttribute.setAttributeValue(getLongDateValueAsString());
    }
    else
    {
      fcAttribute.setAttributeValue(null);
    }
    // configProps narrows the update: attributes named in csvLdapNames but not in
    // selectedLdapNames are skipped, and selected ones with an empty value are skipped unless
    // clearing is allowed.
    if(configProps != null)
    {
      String ldapName = fcAttribute.getAttribLdapName();
      ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
      ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
      if(csvLdapNames.contains(ldapName))
      {
        if(!selectedLdapNames.contains(ldapName)){
          dontUpdateAttributeInAD(fcAttribute);
        }
        else
        {
          boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
          // The casts assume configProps holds Boolean values under these keys whenever the
          // attribute is listed; a missing key would throw on unboxing.
          boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
          if(overrideTemplateConfig)
          {
            // When overrideTemplateConfig is set, the caller's clearIfEmpty replaces the field's
            // own clear-in-AD setting.
            clearIfEmpty = (Boolean)configProps.get("clearIfEmpty");
          }
          if(hasEmptyValue() && !clearIfEmpty)
          {
            this.dontUpdateAttributeInAD(fcAttribute);
          }
        }
      }
    }
  }

  @Override
  public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userLayoutField,Properties prop)
  {
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttribute = fcAttributesList.get(0);
    // The field counts as visible only when its attribute is in csvLdapNames and it is neither
    // hidden nor read-only; this decides between "" and null for empty values.
    boolean showInUI = false;

    //Getting the selected attributes Ldap names - to decide the field is enabled in client or not.
    if(prop.get("csvLdapNames")!=null){
      ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
      if(csvLdapNames.contains(fcAttribute.getAttribLdapName()))
      {
        if(!(fcLayoutField.getIsHidden() || fcLayoutField.getIsReadOnly()))
        {
          showInUI = true;
        }
      }
    }

    if(userLayoutField != null)
    {
      //Bulk in User Data Field Object
      ArrayList<FcAttributes> userDataFcAttributesList = userLayoutField.getFcAttributeList();
      FcAttributes userDataFcAttribute = userDataFcAttributesList.get(0);
      if(userDataFcAttribute.getAttribValue() == null)
      {
        //User didn't changed the value.
        //Set to mixed indicator alone.
        fcAttribute.setAttributeValue("-");
      }
      else
      {
        // A value the user did set for the bulk operation wins over the template's own date.
        fcAttribute.setAttributeValue(userDataFcAttribute.getAttribValue());
      }
    }
    else if(!(hasEmptyValue()))
    {
      // A non-empty template date is shown in its numeric form from getLongDateValueAsString.
      fcAttribute.setAttributeValue(getLongDateValueAsString());
    }
    else //Not user data Field. But template data field and empty value.
    {
      if(showInUI)
      {
        // "" shows an editable empty box, while null below leaves the attribute without a value
        // for display.
        fcAttribute.setAttributeValue("");
      }
      else
      {
        fcAttribute.setAttributeValue(null);
      }
    }
  }

  @Override
  public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop)
  {
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttribute = fcAttributesList.get(0);
    // Same visibility rule as the three-argument overload, which also has the user-data branch
    // this one lacks.
    boolean showInUI = false;
    if(prop.get("csvLdapNames")!=null){
      ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
      if(csvLdapNames.contains(fcAttribute.getAttribLdapName()))
      {
        if(!(fcLayoutField.getIsHidden() || fcLayoutField.getIsReadOnly()))
        {
          showInUI = true;
        }
      }
    }
    if(!(hasEmptyValue()))
    {
      fcAttribute.setAttributeValue(getLongDateValueAsString());
    }
    else //Not user data Field. But template data field and empty value.
    {
      // Unlike the other overload, a hidden field with an empty value keeps whatever attribute
      // value it already had.
      if(showInUI)
      {
        fcAttribute.setAttributeValue("");
      }
    }
  }

  @Override
  public boolean fillValuesFromCSV(FcLayoutField fcLayoutField,Vector headerVector, Vector valueVector,ArrayList filledheaders,Properties prop) throws Exception
  {
    // Becomes true once any header matches this field's attribute name, even when the parsed value
    // ends up cleared.
    boolean isFilled = false;
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttribute = fcAttributesList.get(0);
    String ldapName = fcAttribute.getAttribLdapName();

    for(int i=0;i<headerVector.size();i++)
    {
      String headerLdapName = headerVector.get(i).toString();
      // Headers are matched to the attribute's LDAP name ignoring case, and the value at the same
      // index is used.
      if(ldapName.equalsIgnoreCase(headerLdapName))
      {
        //Set the value
          Long longVal = -1L;
          // Upper-casing lets a trailing lowercase "z" be recognised by the Z check below; the
          // numeric fallback re-reads the raw cell instead.
          String userValue = valueVector.get(i).toString().toUpperCase();  
          String format=null;
		  
		   // "03-15-2024" matches this pattern and is parsed with "MM-dd-yyyy" into "2024/03/15
		   // 00:00:00".
		   String regex = "^(1[0-2]|0[1-9])-(3[01]|[12][0-9]|0[1-9])-[0-9]{4}$";//mm-dd-yyyy
		   Pattern pattern = Pattern.compile(regex);
           Matcher matcher = pattern.matcher(userValue);
		   
		   String monthformat = "MM-dd-yyyy";
		   
		   
           // "2024-03-15 10:20:30" matches this pattern and is parsed with "yyyy-MM-dd HH:mm:ss"
           // into "2024/03/15 10:20:30".
           String regexForMssql = "^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";//yyyy-mm-dd hh:mm:ss -> Mssql
           Pattern mssqlPattern = Pattern.compile(regexForMssql);
           Matcher mssqlMatcher = mssqlPattern.matcher(userValue);
		   
	       String yearFormat = "yyyy-MM-dd HH:mm:ss";
		   
		   if(matcher.matches())
          {
             format = monthformat;
          }
          else if(mssqlMatcher.matches())
          {
             format = yearFormat;
          }
           if(format!=null){
              SimpleDateFormat inputDateFormat = new SimpleDateFormat(format);
              inputDateFormat.setTimeZone(TimeZone.getDefault());
              // The regex has already checked the shape, so parse is expected to succeed; a
              // ParseException would leave this method, which declares Exception.
              Date date = inputDateFormat.parse(userValue);
              if(date != null)
                 {
                    isFilled = true;
                    
			       sDateValue = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(date);
                 }
              }
          else if(userValue.contains("Z") && userValue.indexOf("Z")==userValue.length()-1){
                    Date date = null;
                    try{
                          // A value ending in Z, such as "20240315102030.0Z", is read in UTC with
                          // a fractional part after the dot, then stored in the default time zone.
                          SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss.S");
                          sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                          date = sdf.parse(userValue.replace("Z", ""));
                        }
                  catch(Exception e){
					e.printStackTrace();
					}
                  // A Z value that fails to parse clears the date instead of keeping the old one.
                  if(date != null)
				  {
                      isFilled = true;
                      SimpleDateFormat simpleDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                      simpleDF.setTimeZone(TimeZone.getDefault());
                      sDateValue = simpleDF.format(date);
                  }
                  else
                    sDateValue="";
              	   }
              else if (isFilled == false)
                 {
                     // Anything else is tried as a plain number; longVal starts at -1 so a
                     // non-numeric cell falls into the clearing branch.
                     try
                       {
                         longVal = Long.valueOf(valueVector.get(i).toString());
                       }
                  catch(Exception ex)
                    {
                   ex.printStackTrace();
					  }
                   // Both -1 (unparseable) and 0 clear the date; other numbers go through
                   // DateTimeUtil.getSystemTime to a millisecond value for Date.
                   if(longVal.equals(-1L) || longVal.equals(0L))                   
                   {                  
                         sDateValue = "";                 
                   }
                   else
                   {                   
                        sDateValue = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(DateTimeUtil.getSystemTime(longVal)));              
                   }
                 }
            // The header is recorded as consumed whichever branch ran, so the caller sees it as
            // handled.
            filledheaders.add(headerLdapName);
            isFilled = true;
         }
       }
      return isFilled;
      }
  @Override
  public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId, Integer objectIndexType,Long templateCategoryId) throws DataAccessException
  {
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttr = fcAttributesList.get(0);

    //Custom attributes related changes..

    if(fcLayoutField.getIsCustomField())
    {
      // Custom fields are written through FcLayoutUtil even when the value is empty, unlike the
      // branch below.
      FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, fcAttr.getAttribLdapName(), sDateValue,objectIndexId,objectIndexType);
    }
    else if(!(hasEmptyValue()))
    {
      // A field with no bulk layout table name is not stored for bulk management.
      String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
      if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
      {
        // The row is keyed by object index id and type; it is created and added first when absent
        // so the column update below always has a row.
        Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId,objectIndexType);
        if(row == null)
        {
          //Criteria is matching row is not there, add the row.
          row = new Row(bulkLayoutTableName);
          row.set("OBJECT_INDEX_ID", objectIndexId);
          row.set("OBJECT_INDEX_TYPE", objectIndexType);
          dataObj.addRow(row);
        }
        //Now update the attribute id column with decision value.
        row.set(fcAttr.getAttribColumnName(),sDateValue);
        dataObj.updateRow(row);
      }
    }
  }

  @Override
  public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj, Long templateCategoryId,Properties prop) throws DataAccessException
  {
    // true means the field has data to show, either a stored column value or an attribute listed
    // among the CSV LDAP names.
    boolean hasValue = false;
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    FcAttributes fcAttr = fcAttributesList.get(0);
    String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
    if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
    {
      // An empty DataObject or one without the table leaves sDateValue untouched and reports no
      // value.
      if( dataObj.isEmpty() || !(dataObj.containsTable(bulkLayoutTableName)))
      {
        hasValue = false;
      }
      else
      {
        // Only the first row of the table is read; the DataObject is expected to be already
        // narrowed to one object.
        Row row = dataObj.getFirstRow(bulkLayoutTableName);
        if(row != null){
        if(row.get(fcAttr.getAttribColumnName()) != null){
          hasValue = true;
        }
        else
        {
          // A null column still counts as having a value when the attribute was supplied through
          // CSV, so the field is not treated as absent.
          if(prop.get("csvLdapNames") != null){
            ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
            if(csvLdapNames.contains(fcAttr.getAttribLdapName()))
              hasValue = true;
          }
        }
        // A null column becomes "", keeping the non-null invariant that hasEmptyValue relies on.
        sDateValue = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName());
      	}
      }
    }
    return hasValue;
  }

  @Override
  public void fillCustomValue(FcLayoutField fcLayoutField,String ldapName, String value) throws DataAccessException
  {
    // The value is stored exactly as given, without format checks.
    sDateValue = value;
  }

  @Override
  public boolean hasEmptyValue()
  {
    // Only the empty string counts as empty; a value of "0" is not empty here.
    if(sDateValue.equals(""))
    {
      return true;
    }
    return false;
  }

  @Override
  public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,Properties prop,boolean showADValue)
  {
    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    String ldapName = fcAttributesList.get(0).getAttribLdapName();
    // The template's date is kept aside so a value read from AD only replaces it when the template
    // had none.
    String templateValue = sDateValue;

    // valuesList maps each LDAP name to a list of values, and only the first value is used.
    ArrayList valueList = (ArrayList)valuesList.get(ldapName);
    if(valueList != null)
    {
      String adValue = (String)valueList.get(0);
      // "" and "0" both mean AD holds no date, so nothing is added to adDataContainer in that
      // case.
      if(!(adValue.equals("") || adValue.equals("0"))) //If AD doesn't have value, then no need to do anything.
      {
        String strDateVal = "";
        try
        {
        	// UTC time value ending with Z
		Date date = null;
        	// A value ending in Z is read as a UTC stamp: twelve digits are UTC time with a
        	// two-digit year (yyMMddHHmmss), anything else generalized time (yyyyMMddHHmmss). It is
        	// turned into file time and back so it passes through the same getSystemTime path as
        	// the plain numeric form.
        	if(adValue.contains("Z") && adValue.indexOf("Z")==adValue.length()-1){
			String timeValue = adValue.replace("Z", "");
			// For example "240315102030Z" has twelve digits and is read with "yyMMddHHmmss".
			SimpleDateFormat sdf = new SimpleDateFormat(timeValue.length() == 12 ? "yyMMddHHmmss" : "yyyyMMddHHmmss");
	 	 	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	  	 	date = sdf.parse(timeValue);
	  	 	Long longValue = DateTimeUtil.getFileTime(date.getTime());
	  	 	strDateVal = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date(DateTimeUtil.getSystemTime(longValue)));
		  
	  	 }
	  	 else
          strDateVal = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date(DateTimeUtil.getSystemTime(Long.valueOf(adValue))));
		  }
		  catch(NumberFormatException ex)
		  {
			logg.log(Level.INFO," NumberFormatException when setting date value ");
		  }
        catch(Exception e){
        	e.printStackTrace();
        }
        // The AD value goes onto a clone so this component keeps the template value; the container
        // collects AD values per field id.
        FcLayoutField adField = fcLayoutField.clone();
        ((FcDatePicker)adField.getIComponent()).setDateValue(strDateVal);
        adDataContainer.put(adField.getFieldId(),adField);
        if(showADValue)
        {
          if(templateValue == null || templateValue.equals(""))
          {
            // With showADValue, an empty template adopts the AD date; a non-empty template date is
            // kept.
            sDateValue = strDateVal;
          }
        }
      }
    }
  }

  @Override
  public void fillMgmtRuleValue(JSONObject valueObj)
  {
    try
    {
      if(valueObj.has("fieldValues"))
      {
        JSONArray valueArray = valueObj.getJSONArray("fieldValues");
        // Only the first entry of fieldValues is used, and a rule input marked multiple leaves the
        // value unchanged.
        JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
        AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
        if(!admpInput.getIsMultiple())
        {
          sDateValue = admpInput.getValue();
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public ArrayList<AdmpInput> getAdmpInputList()
  {
    // Each call returns a new empty list; this component exposes no rule inputs through it.
    ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
    return admpInputList;
  }

  @Override
  public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId)
  {
    try
    {
      // Criterion 4 succeeds only for an empty value; a non-empty value goes on to the checks
      // below.
      if(matchCriteriaId == 4 && hasEmptyValue())
      {
        return true;
      }

      // For every other criterion an empty value fails without reading the rule.
      if(sDateValue.equals(""))
      {
        //Value is empty
        return false;
      }
      // Both sides are converted by DateTimeUtil.getFileTimeFromDate before comparing; an
      // unparseable date throws and the catch returns false.
      long timeValue = DateTimeUtil.getFileTimeFromDate(sDateValue);
      if(!(valueObj.has("fieldValues")))
      {
        return false;
      }

      JSONArray valueArray = valueObj.getJSONArray("fieldValues");
      JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
      AdmpInput admpInput = new AdmpInput(admpInputJsonObj);

      // Rules with several values are not supported for dates and never match.
      if(admpInput.getIsMultiple())
      {
        return false;
      }

      String strValue = admpInput.getValue();
      // The rule value is converted before the criterion is checked, so a bad rule date makes even
      // criterion 5 fail.
      long dbValue = DateTimeUtil.getFileTimeFromDate(strValue);

      //Now check for match criteria.
      if(matchCriteriaId == 5)
      {
        // The value is already known to be non-empty here, so criterion 5 returns true whenever
        // the rule value converted.
        if(!hasEmptyValue())
        {
          return true;
        }
        return false;
      }
      else
      {
        // Criteria 1, 10, 11, 12 and 13 compare the field's value (left) with the rule's value
        // (right) using ==, <, <=, > and >=; any other id falls through to false.
        if(matchCriteriaId == 1)
        {
          if(timeValue == dbValue)
          {
            return true;
          }
          return false;
        }

        else if(matchCriteriaId == 10)
        {
          if(timeValue < dbValue)
          {
            return true;
          }
          return false;
        }

        else if(matchCriteriaId == 11)
        {
          if(timeValue <= dbValue)
          {
            return true;
          }
          return false;
        }

        else if(matchCriteriaId == 12)
        {
          if(timeValue > dbValue)
          {
            return true;
          }
          return false;
        }

        else if(matchCriteriaId == 13)
        {
          if(timeValue >= dbValue)
          {
            return true;
          }
          return false;
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
  {
    if(sDateValue.equals(""))
    {
      // An empty date is shown as the localized "no value" text instead of a blank.
      return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
    }
    return sDateValue;
  }

  @Override
  public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
  {
    String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
    if(canAddHelpTxt)
    {
      // The help text about emptying the attribute is appended after three spaces only when the
      // caller asks for it.
      returnValue += "   "+ rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
    }
    return returnValue;
  }

  //Getters and Setters
  public String getDateValue()
  {
    return sDateValue;
  }

  public String getLongDateValueAsString()
  {
    String date = "";
    try {
      // An empty value yields "0", since getDateValueAsLong returns 0 for "".
      date = getDateValueAsLong().toString();
    } catch (Exception e) {
      // A date that cannot be converted is cleared here as a side effect, so later calls see an
      // empty value and "" is returned.
      sDateValue = "";
      e.printStackTrace();
    }
    return date;
  }

  public Long getDateValueAsLong()
  {
    // Checking the length first avoids handing "" to getFileTimeFromDate and makes 0 the numeric
    // form of "no date".
    if(sDateValue.length() == 0 )
    {
      return 0L;
    }
    return DateTimeUtil.getFileTimeFromDate(sDateValue);
  }

  public void setDateValue(String sDateValue)
  {
    this.sDateValue = sDateValue;
  }

  //Supported Props => rb, lineNo
  public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue,Properties supportedProps) throws Exception
  {
    // Builds the rule value object for one CSV cell; supportedProps must hold the resource bundle
    // under "rb" and an Integer line number under "lineNo".
    JSONObject fieldValuesObj = new JSONObject();
    AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");
    int lineNo  = (Integer)supportedProps.get("lineNo");
    
    // Accepts only "yyyy/mm/dd hh:mm:ss" with a 24-hour clock, e.g. "2024/03/15 10:20:30";
    // "2024-03-15" is rejected.
    String regex2 = "^[0-9]{4}\\/(0[1-9]|1[0-2])\\/(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";
    //yyyy/mm/dd hh:mm:ss
    
      String val = inputValue;
        if(!val.matches(regex2) && !val.equals("")) //empty value should pass here
        {
        // The error message is filled with the expected pattern and the CSV line number so the
        // user can locate the bad cell.
        throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.date_error"),"yyyy/mm/dd hh:mm:ss",lineNo));
        }
    // The value is stored as a single entry with isMultiple "false", which is the shape
    // fillMgmtRuleValue and isConditionSatisfied read back through AdmpInput.
    fieldValuesObj.put("isMultiple","false");
    fieldValuesObj.put("value",inputValue);
    fieldValuesObj.put("name", "");
    fieldValuesObj.put("multipleInput", new JSONArray());
    return fieldValuesObj;
  }
}
