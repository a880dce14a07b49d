/*
 * Carries a layout field's duplicate-name handling settings and moves them between client JSON,
 * fields and a FcAvoidDuplicationMenuItem persistence row. The no-argument constructor sets
 * defaults. The JSON constructor starts from those defaults and overwrites them.
 * serializeToJSONObject writes the same keys back, so a serialized object can be rebuilt through
 * the JSON constructor. addRow turns the settings into a row tied to a layout field and adds it to
 * a caller's DataObject. After construction, only the forest list and the two database config
 * lists can be changed.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class FcAvoidDuplication implements FcLayoutRhsConstants,FcLayoutConstants{
	
	private String duplicationLevel;
	private boolean isApplyNamingFormat;
	private boolean stopExecution;
	private boolean isAppendingNumber;
	private boolean isAppendCharsSpecified;
	private boolean isIncrementSuffix;	//flag to increment existing suffix.
	private boolean isAADDuplicationEnabled;
	private boolean isCSVDuplicationCheckEnabled;
	private Long appendStartIndex;
	private Long suffixLength;
	private String fillingChars;	
	private Long formatId;
	private String formatIdList;
	private String forestIdList;
	private String MSSQLConfigList;
	private String ORACLEConfigList;
	private boolean isPrefixDuplicationChecked;
	/**
	 * Defaults: append a number starting at 2, pad to length 2 with "0", and formatId -1 unless
	 * JSON supplies one.
	 */
	public FcAvoidDuplication() {
		duplicationLevel = "";
		isApplyNamingFormat = false;
		stopExecution = false;
		isAppendingNumber = true;
		isAppendCharsSpecified = false;
		isIncrementSuffix = false;
		isAADDuplicationEnabled = false;
		isCSVDuplicationCheckEnabled = false;
		appendStartIndex = 2L;
		suffixLength = 2L;
		fillingChars = "0";
		formatId = -1L;
		formatIdList = "";
		forestIdList="";
		MSSQLConfigList="";
		ORACLEConfigList="";
		isPrefixDuplicationChecked = false;
	}
	public FcAvoidDuplication(JSONObject jsonObject) {
		this();
		// Required keys are read with getString, getBoolean and getLong, which throw when a key is
		// missing or has the wrong type. The catch then ends reading at that key, so earlier
		// fields hold JSON values and later ones keep the defaults. For example, if
		// isAADDuplicationEnabled is missing, the five settings read before it come from JSON and
		// the rest stay default.
		try {
			this.duplicationLevel = jsonObject.getString("duplicationLevel");
			this.isApplyNamingFormat = jsonObject.getBoolean("isApplyNamingFormat");
			this.stopExecution = jsonObject.getBoolean("stopExecution");
			this.isAppendingNumber = jsonObject.getBoolean("isAppendingNumber");
			this.isAppendCharsSpecified = jsonObject.getBoolean("isAppendCharsSpecified");
			this.isIncrementSuffix = jsonObject.getBoolean("isIncrementSuffix");
			this.isAADDuplicationEnabled = jsonObject.getBoolean("isAADDuplicationEnabled");
            this.isCSVDuplicationCheckEnabled = jsonObject.getBoolean("isCSVDuplicationCheckEnabled");
			this.appendStartIndex = jsonObject.getLong("appendStartIndex");
			this.suffixLength = jsonObject.getLong("suffixLength");
			this.fillingChars = jsonObject.getString("fillingChars");
			// Optional keys are checked with has first, so leaving them out does not abort the
			// remaining reads.
			if(jsonObject.has("formatId")){
				this.formatId = jsonObject.getLong("formatId");
			}
			if(jsonObject.has("formatIdList")){
				// toString keeps an array or object value as its JSON text, which is what the
				// String field stores.
				this.formatIdList = jsonObject.get("formatIdList").toString();	
			}
			if(jsonObject.has("forestIdList")){
				this.forestIdList = jsonObject.get("forestIdList").toString();
			}
			
			if(jsonObject.has("MSSQLConfigList")){
				this.MSSQLConfigList = jsonObject.get("MSSQLConfigList").toString();	
			}
			if(jsonObject.has("ORACLEConfigList")){
				this.ORACLEConfigList = jsonObject.get("ORACLEConfigList").toString();
			}
			// Read last, so if only this key is missing, every other setting is already loaded and
			// only this one stays false.
			this.isPrefixDuplicationChecked = jsonObject.getBoolean("isPrefixDuplicationChecked");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Keys match those the JSON constructor reads, which is what lets the output be fed back into
	 * it.
	 */
	public JSONObject serializeToJSONObject() {
		JSONObject fcAvoidDuplicationJsonObj = new JSONObject();
		try {
			fcAvoidDuplicationJsonObj.put("duplicationLevel", this.duplicationLevel);
			fcAvoidDuplicationJsonObj.put("isApplyNamingFormat", this.isApplyNamingFormat);
			fcAvoidDuplicationJsonObj.put("stopExecution", this.stopExecution);
			fcAvoidDuplicationJsonObj.put("isAppendingNumber", this.isAppendingNumber);
			fcAvoidDuplicationJsonObj.put("isIncrementSuffix", this.isIncrementSuffix);
			fcAvoidDuplicationJsonObj.put("isAppendCharsSpecified", this.isAppendCharsSpecified);
			fcAvoidDuplicationJsonObj.put("isAADDuplicationEnabled", this.isAADDuplicationEnabled);
            fcAvoidDuplicationJsonObj.put("isCSVDuplicationCheckEnabled", this.isCSVDuplicationCheckEnabled);
			fcAvoidDuplicationJsonObj.put("appendStartIndex", this.appendStartIndex);
			fcAvoidDuplicationJsonObj.put("suffixLength", this.suffixLength);
			fcAvoidDuplicationJsonObj.put("fillingChars", this.fillingChars);
			fcAvoidDuplicationJsonObj.put("formatId", this.formatId);
			fcAvoidDuplicationJsonObj.put("formatIdList", this.formatIdList);
			fcAvoidDuplicationJsonObj.put("forestIdList", this.forestIdList);
			fcAvoidDuplicationJsonObj.put("isPrefixDuplicationChecked", this.isPrefixDuplicationChecked);
			fcAvoidDuplicationJsonObj.put("MSSQLConfigList", this.MSSQLConfigList);
			fcAvoidDuplicationJsonObj.put("ORACLEConfigList", this.ORACLEConfigList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fcAvoidDuplicationJsonObj;
	}

	/**
	 * Links the row to the field through fcFieldRow's LAYOUT_FIELD_ID. The row is added to
	 * dataObj, and the DataAccessException from that call passes to the caller.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		Row r = new Row("FcAvoidDuplicationMenuItem");
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("DUPLICATION_LEVEL", duplicationLevel);
		r.set("IS_APPLY_NAMING_FORMAT", isApplyNamingFormat);
		r.set("STOP_EXECUTION", stopExecution);
		r.set("IS_APPENDING_NUMBER", isAppendingNumber);
		// The column name differs from the JSON key: isIncrementSuffix is stored as
		// IS_INCREMENT_NUM_SUFFIX, and isPrefixDuplicationChecked as CHECK_PREFIX_ONLY below.
		r.set("IS_INCREMENT_NUM_SUFFIX", isIncrementSuffix);
		r.set("IS_AAD_DUPLICATION_ENABLED", isAADDuplicationEnabled);
        r.set("IS_CSV_DUPLICATION_CHECK_ENABLED", isCSVDuplicationCheckEnabled);
		r.set("IS_APPENDING_CHAR_SPECIFIED", isAppendCharsSpecified);
		r.set("APPEND_START_INDEX", appendStartIndex);
		r.set("SUFFIX_LENGTH", suffixLength);
		r.set("FILLING_CHAR", fillingChars);
		r.set("FORMAT_ID", formatId);
		r.set("FORMAT_ID_LIST", formatIdList);
		r.set("FOREST_ID_LIST",forestIdList);
		r.set("CHECK_PREFIX_ONLY",isPrefixDuplicationChecked);
		// The two config list strings share one column, wrapped in a JSON object under the keys
		// mssql and oracle.
		JSONObject externalDataSource=new JSONObject();
		externalDataSource.put("mssql", MSSQLConfigList);
		externalDataSource.put("oracle", ORACLEConfigList);
		r.set("EXTERNAL_DATASOURCE_LIST",externalDataSource);
		dataObj.addRow(r);
	}

	public String getDuplicationLevel() {
		return duplicationLevel;
	}

	public Long getAppendStartIndex() {
		return appendStartIndex;
	}

	public Long getSuffixLength() {
		return suffixLength;
	}

	public String getFillingChars() {
		return fillingChars;
	}

	public boolean getIsApplyNamingFormat() {
		return isApplyNamingFormat;
	}

	
	public boolean getIsAppendingNumber() {
		return isAppendingNumber;
	}

	public boolean getIsAppendCharsSpecified() {
		return isAppendCharsSpecified;
	}

	public boolean getStopExecution() {
		return stopExecution;
	}
	public Long getFormatId() {
		return formatId;
	}
	public String getFormatIdList(){
		return formatIdList;
	}

	public boolean getIsAADDuplicationEnabled() {
		return isAADDuplicationEnabled;
	}
    /**
     * Unlike most boolean getters here, this and the two below use the is prefix without get.
     */
    public boolean isCSVDuplicationCheckEnabled() {
        return isCSVDuplicationCheckEnabled;
    }
	public boolean isIncrementSuffix() {
		return isIncrementSuffix;
	}
	public String getForestIdList()
	{
		return forestIdList;
	}
	public String getMSSQLConfigList()
	{
		return MSSQLConfigList;
	}
	public String getORACLEConfigList()
	{
		return ORACLEConfigList;
	}
	public void setMSSQLConfigList(String configList)
	{
		this.MSSQLConfigList=configList;
	}
	public void setORACLEConfigList(String ORACLEConfigList)
	{
		this.ORACLEConfigList=ORACLEConfigList;
	}
	public void setForestIdList(String ForestIdList)
	{
		this.forestIdList=ForestIdList;
	}
	public boolean isPrefixDuplicationChecked(){
		return isPrefixDuplicationChecked;
	}
}
