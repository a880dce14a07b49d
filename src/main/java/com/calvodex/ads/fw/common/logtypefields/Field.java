/*
 * Field holds one log field's metadata: its name, display name, predefined flag, ID, ES and
 * run-time types with their client IDs, an optional unit, and a list of selectable options. Its
 * constructors fill it from persistence Rows or from plain values, and setters fill in the rest.
 * The options list is either set directly or built from an iterator of option Rows, which turns
 * each Row into a value/title JSON pair.
 */
package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Field
{
    private String name;
    private String displayName; //public facing name
    private boolean isPredefined;
    /**
     * Stays null until one of the setOptions overloads runs, so callers of getOptions must handle
     * null.
     */
    private JSONArray options = null;
    private String esType; //corresponding value in ES
    private Integer esTypeClientID; // ClientID for the ES fields corresponding to field

    private String runTimeType;
    private Integer runTimeTypeClientID;
    
    private Long fieldId;
    private FieldUnit fieldUnit = null;

    public FieldUnit getFieldUnit() {
        return this.fieldUnit;
    }
    public void setFieldUnit(FieldUnit fieldUnit) {
        this.fieldUnit = fieldUnit;
    }

    /**
     * Replaces any earlier options with a fresh array, one entry per distinct VIEW_VALUE, in
     * iteration order; the first row seen for each title wins. Example: rows (1,"Low"), (2,"Low"),
     * (3,"High") give [{value:1,title:"Low"},{value:3,title:"High"}]. Every element must be a Row,
     * or the cast throws ClassCastException.
     */
    public void setOptions(Iterator<?> optionsIterator) throws JSONException
    {

    	JSONArray options = new JSONArray();

    	HashSet<String> set = new HashSet<>();

        while(optionsIterator.hasNext())
        {
            JSONObject jsonObject = new JSONObject();

            Row option = (Row)optionsIterator.next();
            
            // Null entries in the iterator are skipped, not treated as an error.
            if(option != null)
            {
            	// HashSet.add returns false for a title already seen, so later duplicates are
            	// dropped; a null VIEW_VALUE is also kept only once.
            	if(set.add((String)option.get("VIEW_VALUE")))
                {

                	jsonObject.put("value", (Object) option.get("INDEX_VALUE"));
                    jsonObject.put("title", (Object) option.get("VIEW_VALUE"));
                    options.put(jsonObject);	
                	
                }

            }
        }
        this.options = options;
    }
    
    public void setOptions(JSONArray options){
    	this.options = options;
    }
    
    public JSONArray getOptions()
    {
        return this.options;
    }
    
    public boolean isPredefinedField()
    {
        return this.isPredefined;
    }
    
    public void setPredefinedField(boolean isPredefinedField)
    {
        this.isPredefined = isPredefinedField;
    }
    
    public Long getFieldId()
    {
        return this.fieldId;
    }
    
    public void setFieldId(Long fieldId)
    {
        this.fieldId = fieldId;
    }
    
    public String getEsType() {
        return esType;
    }
    public void setEsType(String fieldType) {
        this.esType = fieldType;
    }
    
    public Field(){
    }
    
    /**
     * Reads only the field's own columns, so esType, runTimeType, both client IDs, options and
     * fieldUnit stay null. IS_PREDEFINED is unboxed into a boolean, so a null in that column
     * throws NullPointerException.
     */
    public Field(Row adsFieldRow){
        this.name = (String)adsFieldRow.get("NAME");
        this.isPredefined = (Boolean)adsFieldRow.get("IS_PREDEFINED");
        this.fieldId = (Long)adsFieldRow.get("FIELD_ID");
        this.displayName = (String)adsFieldRow.get("DISPLAY_NAME");
    }
    
    /**
     * Builds a field without a database row, so fieldId and displayName stay null until their
     * setters are called.
     */
    public Field(String name, boolean isPredefined, String esType, String runTimeType){
    	this.name = name;
    	this.isPredefined = isPredefined;
    	this.esType = esType;
    	this.runTimeType = runTimeType;
    }
    
    /**
     * Fills the same columns as the one-row constructor. It also takes the ES type and its client
     * ID from the second row, and the run-time type and its client ID from the third. All three
     * rows must be non-null.
     */
    public Field(Row adsFieldRow,Row adsOldFieldTypeRow,Row adsOldruntimeTypeRow){
        this.name = (String)adsFieldRow.get("NAME");
        this.displayName = (String)adsFieldRow.get("DISPLAY_NAME");
        this.isPredefined = (Boolean)adsFieldRow.get("IS_PREDEFINED");
        this.fieldId = (Long)adsFieldRow.get("FIELD_ID");
        this.esType = (String)adsOldFieldTypeRow.get("FIELD_TYPE");
        this.runTimeType = (String)adsOldruntimeTypeRow.get("RUN_TIME_TYPE");
        this.esTypeClientID = (Integer)adsOldFieldTypeRow.get("FIELD_TYPE_CLIENT_ID");
        this.runTimeTypeClientID = (Integer)adsOldruntimeTypeRow.get("RUN_TIME_TYPE_CLIENT_ID");
    }
    
    public String getName() {
        return name;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getRunTimeType() {
        return runTimeType;
    }
    public void setRunTimeType(String runTimeType) {
        this.runTimeType = runTimeType;
    }
	public Integer getEsTypeClientID() {
		return esTypeClientID;
	}
	public void setEsTypeClientID(Integer esTypeClientID) {
		this.esTypeClientID = esTypeClientID;
	}
	public Integer getRunTimeTypeClientID() {
		return runTimeTypeClientID;
	}
	public void setRunTimeTypeClientID(Integer runTimeTypeClientID) {
		this.runTimeTypeClientID = runTimeTypeClientID;
	}

}
