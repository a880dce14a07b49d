/*
 * Provides a multi-line text field for a form layout and holds four pieces of state: the text
 * value, a height in rows, a width in columns and a note. It moves that state between a layout
 * table row, a JSON object, bulk-management tables, CSV columns, directory attribute values and
 * rule inputs. The three-argument init loads state either from JSON or from the layout row found
 * by layout field id, and addRow and updateRow write the same four columns back. The attribute
 * methods read only the first FcAttributes entry of the field. Several methods cast a field's
 * component to FcMultiLine or FcSingleLine, so the field must carry that component type.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMultiLine extends Component
{
	/**
	 * Default height in text rows. setRows ignores zero, so a zero never replaces the current
	 * height.
	 */
	private Integer rows = Integer.valueOf(2);
	/**
	 * Default width in characters. Like rows, it is changed through a setter that skips zero.
	 */
	private Integer columns = Integer.valueOf(31);

	/**
	 * Starts as the empty string, which hasEmptyValue and getRuleFieldListDisplayValue treat as no
	 * value.
	 */
	private String value = "";

	/**
	 * Stored in the NOTE column and the "noteText" JSON key.
	 */
	private String noteText = "";

	public void init(FcLayoutField fcLayoutField)
    {
        this.init(fcLayoutField, new JSONObject());
    }

    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
    {
        try
        {
            Thread.dumpStack();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * super.init runs first. A JSON object with at least one key takes priority over the data
     * object, so a non-empty JSON object means the table row is never read.
     */
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
    {
        super.init(fcLayoutField);

        if (fcComponentJsonObject.length() > 0)
        {
            this.init(fcComponentJsonObject);
        }
        else if (dataObject != null)
        {
            try
            {
                // Null columns fall back to "", 1 row, 255 columns and "", which differ from the
                // field defaults of 2 and 31. For example, ROWS null and NO_OF_COLUMNS 40 gives
                // rows 1 and columns 40. When no row matches, the defaults of 2 and 31 stay in
                // place.
                Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
                Row r = dataObject.getRow(this.layoutDatatableName, cri);
                if (r != null)
                {
                    value = ((String) r.get("VALUE") != null) ? (String) r.get("VALUE") : "";
                    rows = ((Integer) r.get("ROWS") != null) ? (Integer)r.get("ROWS") : 1;
                    columns = ((Integer) r.get("NO_OF_COLUMNS") != null) ? (Integer)r.get("NO_OF_COLUMNS") : 255;
                    noteText = ((String) r.get("NOTE") != null) ? (String) r.get("NOTE") : "";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                Thread.dumpStack();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Keys are read in order, and a missing key throws JSONException, which is printed. So a
	 * missing "rows" leaves value already assigned but rows, columns and noteText unchanged.
	 */
	public void init(JSONObject fcComponentJsonObject)
	{
		try
		{
	        value = fcComponentJsonObject.getString("value");
	        rows = fcComponentJsonObject.getInt("rows");
	        columns = fcComponentJsonObject.getInt("columns");
	        noteText = fcComponentJsonObject.getString("noteText");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes exactly the four keys that init(JSONObject) reads, so the output can be fed back into
	 * it.
	 */
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcMultiLineJsonObject = new JSONObject();
		try
		{
			fcMultiLineJsonObject.put("value", value);
	        fcMultiLineJsonObject.put("rows", rows);
	        fcMultiLineJsonObject.put("columns", columns);
	        fcMultiLineJsonObject.put("noteText", noteText);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return fcMultiLineJsonObject;
	}
	
	/**
	 * Builds a new row keyed by the LAYOUT_FIELD_ID copied from fcFieldRow and only adds it to the
	 * data object.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		Row r = new Row(this.layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("VALUE", value);
		r.set("ROWS", rows);
		r.set("NO_OF_COLUMNS", columns);
		r.set("NOTE" , noteText);
		dataObj.addRow(r);
	}
	
/**
 * Uses a two-step lookup. It finds the FcLayoutFields row by field id to get its layout field id,
 * then finds this component's row by that id. It records a FIELD_UNAVAILABILITY entry under the
 * field id only when the first lookup fails. A missing component row or any exception returns
 * false with no entry, and true comes back only after the update.
 */
public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long , JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
	{
    	Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);
    	try
    	{
	        Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
	        if (fieldsRow == null)
	        {
	        	JSONObject json = new JSONObject();
	        	json.put("SEVERITY", "FIELD_UNAVAILABILITY");
	        	json.put("MESSAGE", "FIELD_UNAVAILABILITY");
	        	errorHandler.put(fcLayoutField.getFieldId(), json);
	        	return false;
	        }
			cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
			
			Row r = dataObj.getRow(this.layoutDatatableName, cri);
		    if (r != null)
		    {
				r.set("VALUE", value);
				r.set("ROWS", rows);
				r.set("NO_OF_COLUMNS", columns);
				r.set("NOTE" , noteText);
				dataObj.updateRow(r);
		    }
		    else
		    {
		    	return false;
		    }
    	}
    	catch(Exception e)
	    {
	    	e.printStackTrace();
	    	return false;
	    }
    	
    	return true;
	}

	
	/**
	 * Returns true when the two values differ. For example, "a\r\nb" against "a\nb" gives false.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField){
    	boolean returnValue = false;
    	FcMultiLine toClientC = (FcMultiLine)toClientField.getIComponent();
    	String toClientValue = toClientC.getValue();
    	String fromClientValue = this.getValue();

    	//Carriage returns are ignored in the comparison
    	fromClientValue = fromClientValue.replaceAll("\\r","");
    	toClientValue = toClientValue.replaceAll("\\r","");

    	if(!(fromClientValue.equals(toClientValue))){
    		returnValue = true;
    	}

    	return returnValue;

    }
	

//	---------- JSONifying started ----------
	
	public void applyTemplate(FcLayoutField userDataField){
		Long componentId = userDataField.getComponentId();
		
		// Copies value, rows and columns from the user field but keeps the template's note text.
		// The user's rows and columns must be non-null because they unbox to int parameters, and
		// zero leaves the template size.
		if(componentId.intValue() == 2){	//multi Line
			
			String templateValue = this.getValue();
			FcMultiLine userC = (FcMultiLine)userDataField.getIComponent();
			String userValue = userC.getValue();
			
			this.setValue(userValue);

			Integer userRow = userC.getRows();
			this.setRows(userRow);
			
			Integer userColumn = userC.getColumns();
			this.setColumns(userColumn);
			
			logg.log(Level.INFO, " Apply Template User field update over the template value : "+userValue+".  Apply Template User field update over the template row : "+userRow+". Apply Template User field update over the template column : "+userColumn);
		}
		else if(componentId.intValue() == 1){	//single line - User can change field from single line to multi
			FcSingleLine userC = (FcSingleLine)userDataField.getIComponent();
			// The single-line value is trimmed, so " abc " becomes "abc", while rows and columns
			// stay as in the template.
			String singleLineVal = userC.getValue().trim();
			this.setValue(singleLineVal);
		}
		
	}
	
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	/**
	 * The attribute value becomes null for a new entry with an empty value or for a field whose
	 * bulk-modification flag is 1. Otherwise it is the text. When configProps is given, it must
	 * hold csvLdapNames, selectedLdapNames and overrideTemplateConfig.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		if(!isModification && hasEmptyValue())//not a modification and field is empty - dont send an attribute
		{
			fcAttribute.setAttributeValue(null);
		}
		else if(fcLayoutField.getIsEnabledForBulkModification() == 1)
		{
			fcAttribute.setAttributeValue(null);
		}
		else
		{
			fcAttribute.setAttributeValue(getValue());
		}
		
		//consider clear in AD options
		if(configProps != null)
		{
			String name = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			
			// An attribute listed in the CSV but not selected is never updated. A selected one
			// with an empty value is skipped unless clearing is on. For example, a field set not
			// to clear, with overrideTemplateConfig true and clearIfEmpty true, lets the empty
			// value through.
			if(csvLdapNames.contains(name))
			{
				if(!selectedLdapNames.contains(name))
				{
					dontUpdateAttributeInAD(fcAttribute);
				}
				else
				{
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
					
					if(overrideTemplateConfig)
					{
						clearIfEmpty = (Boolean)configProps.get("clearIfEmpty");
					}
					
					if(value.equals("") && !clearIfEmpty)
					{
						dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}
		}
	}	
	
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes fcAttribute = fcAttributesList.get(0);

		// Becomes true only when the CSV names this attribute and the field is neither hidden nor
		// read-only.
		boolean showInUI = false;//if attribute present in file and field is not hidden/read only

		if((prop.get("csvLdapNames") != null))
		{
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly())
			{
				showInUI = true;
			}
		}

		// An empty value that is not shown sends null. In every other case the value is sent, even
		// an empty string.
		if(hasEmptyValue() && !showInUI)
		{
			fcAttribute.setAttributeValue(null);
		}
		else
		{
			fcAttribute.setAttributeValue(value);
		}
	}
	
	/**
	 * Matches headers ignoring case, and every match overwrites value and is appended to
	 * filledheaders. For example, headers ["description","Description"] with values ["a","b"]
	 * leave value "b" and add both headers.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField , Vector headerVector , Vector valueVector , ArrayList filledheaders , Properties prop) throws Exception
	{
		boolean isFilled = false;
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();

		for(int i = 0; i< headerVector.size(); i++)
		{
			String headerLdapName =  headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))  
			{
				this.value = (valueVector.get(i).toString());
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		
		return isFilled;
	}
	
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		// Custom fields go through FcLayoutUtil.addCustomAttribRow. Other fields reuse or create
		// the bulk table row keyed by object index id and type.
		if(fcLayoutField.getIsCustomField())
		{
			if (value != null)
			{
				FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, fcAttr.getAttribLdapName(), value, objectIndexId, objectIndexType);
			}
		}
		else
		{
			if (value != null)
			{
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
				{
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				
					if(row == null)
					{
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID",objectIndexId);
						row.set("OBJECT_INDEX_TYPE",objectIndexType);
						dataObj.addRow(row);
					}
					// Each CR LF pair is stored as the four literal characters backslash r
					// backslash n, so "a\r\nb" is saved as a\r\nb in escaped text.
					// fillFromBulkLayoutTable turns them back into line breaks.
					row.set(fcAttr.getAttribColumnName(),value.replace("\r\n", "\\r\\n"));
					dataObj.updateRow(row);
				}
			}
		}
	}
	
	/**
	 * Assigns directly, skipping setValue's null check. The field and ldapName parameters are not
	 * read.
	 */
	public void fillCustomValue(FcLayoutField fcLayoutField , String ldapName , String value) throws DataAccessException
	{
		this.value = value;
	}
	
	/**
	 * Reads only the first row of the bulk table. It returns false and leaves value untouched when
	 * the table name is empty, the data object is empty or the table is absent.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		Row row = null;
		
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
		{
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
			{
				row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null)
				{
					if(row.get(fcAttr.getAttribColumnName()) != null)
					{
						hasValue = true;
					}
					else if(prop.get("csvLdapNames") != null)//attribute present in the uploaded CSV counts as having a value
					{
						ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
						if(csvLdapNames.contains(fcAttr.getAttribLdapName()))
						{
							hasValue = true;
						}
					}
					this.value = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName());
					this.value = this.value.replace("\\r\\n", "\r\n");
				}
			}
		}
		return hasValue;
	}
	
	public boolean hasEmptyValue()
	{
		if(value.equals(""))
		{
			return true;
		}
		
		return false;
	}
	
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String templateValue = this.getValue();
		String ldapName = fcAttribute.getAttribLdapName();
		
		// Only the first directory value is used. A clone of the field carrying that value is
		// stored in the container under the field id.
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		if(valueList != null)
		{
			String adValue = (String)valueList.get(0);
			FcLayoutField adField = fcLayoutField.clone();
			((FcMultiLine) adField.getIComponent()).setValue(adValue);			
			adDataContainer.put(adField.getFieldId(), adField);
			
			// The form's own value is replaced only when showADValue is set and the template left
			// it null or empty.
			if(showADValue && (templateValue == null || templateValue.equals(""))) //If property set to show AD value in UI ...also check if the value set by Template is empty.
			{
				this.setValue(adValue); //set this value into form field
			}
		}
	}

	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try 
		{
			// Uses only the first fieldValues entry. A multi-valued input, a missing key or an
			// exception leaves value as it was.
			if(valueObj.has("fieldValues"))
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple())
				{
					this.value = admpInput.getValue();
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only for MATCH_CRITERIA_IS when value equals the first single input ignoring
	 * case. Any other criterion, a multiple input, a missing key or an exception gives false.
	 */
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
			
			if(admpInput.getIsMultiple())
			{
				return false;
			}
			
			String dbValue = admpInput.getValue();
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS &&
					this.value.equalsIgnoreCase(dbValue))
			{
				return true;
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		// An empty value shows the localized "no value" text, with the help text appended after
		// three spaces when canAddHelpTxt is set. Any other value is HTML-escaped.
		if(this.value.equals("")){
			String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
			if(canAddHelpTxt){
				returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");	
			}
			
			return returnValue;
		}
		else{
			return EscapeUtil.escSplCharsAsHTML(this.value);
		}
		
	}
	
//	---------- JSONifying Ended ----------
	
	public void setValue(String userValue){
		// Null is ignored, so value keeps its previous text.
		if(userValue != null){
			this.value = userValue;	
		}
	}

	public String getValue(){
		return this.value;
	}

	public void setRows(int rows)
	{
		// Zero keeps the previous height, while negative numbers are accepted as given.
		if (rows != 0)
		{
		    this.rows = rows;
		}
	}
	
	public Integer getRows(){
		return this.rows;
	}
	
	public void setColumns(int columns)	{
		// Same zero rule as setRows: zero keeps the previous width.
		if (columns != 0)
		{
		    this.columns = columns;
		}
	}
	
	public Integer getColumns(){
		return this.columns;
	}
    
	/**
	 * Unlike setValue, this setter has no null check.
	 */
	public void setNoteText(String noteText)
    {
        this.noteText = noteText;
    }
    
    public String getNoteText(){
		return this.noteText;
	}

}
