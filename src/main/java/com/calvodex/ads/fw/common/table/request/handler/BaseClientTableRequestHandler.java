/*
 * Wraps a client table request JSON. The constructor resolves the table identifier, its properties
 * and metadata, and the search type. The getters read request values and turn JSON errors into
 * status 7427. Paging state lives in limit and offset, which subclasses may set directly.
 */
package com.calvodex.ads.fw.common.table.request.handler;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseClientTableRequestHandler {
	
	/**
	 * Kept as the live request object, which every getter reads on each call.
	 */
	protected JSONObject reqJsonObject = null;
	
	protected TableUniqueIdentifier tableUniqueIdentifier = null;
	
	protected SearchType searchType;
	
	/**
	 * Paging defaults to limit 0 and offset 1 until a subclass or a setter changes them.
	 */
	protected int limit = 0;
	protected int offset = 1;

	/*
	 * Constructor for BaseClientTableRequestHandler
	 */
	public BaseClientTableRequestHandler(JSONObject request,Locale locale) throws BaseStatusCode {
		
		// A null request is rejected before anything else runs.
		if(request == null) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		try {
			reqJsonObject = request;
			// Without TABLE_NAME the identifier stays null, so setTableMetaObj below throws; like
			// any exception in this block, that is reported as status 7427.
			if(!reqJsonObject.isNull("TABLE_NAME")) {
	    		tableUniqueIdentifier = new TableUniqueIdentifier(reqJsonObject,locale);
	    	}
			JSONObject tableProperties = ClientTableStructureHandler.getTableProperties(tableUniqueIdentifier);
			
	    	JSONObject tableMetaDO = ClientTableStructureHandler.getTableMetaJSONObject(tableUniqueIdentifier);
	    	
	    	tableUniqueIdentifier.setTableMetaObj(tableMetaDO);
	    	
	    	// SEARCH_TYPE in the request takes precedence over the table's DEFAULT_SEARCHTYPE
	    	// property.
	    	Integer type = reqJsonObject.has("SEARCH_TYPE") ? reqJsonObject.getInt("SEARCH_TYPE") : tableProperties.getInt("DEFAULT_SEARCHTYPE");
    		
    		// searchType is still null at this point, so the type is always resolved through
    		// SearchType.get.
    		searchType = this.getoptSearchType(type);
		}
		catch (Exception exp) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public TableUniqueIdentifier getTableIdentifier() {
		return tableUniqueIdentifier;
	}
	
    public long getLong(String key) throws BaseStatusCode {
    	try {
    		return reqJsonObject.getLong(key);
    	}
    	catch(JSONException e) {
    		throw BaseStatusCode.getBaseStatusCode(7427);
    	}
	}

    public int getInt(String key) throws BaseStatusCode{
    	try {
    		return this.reqJsonObject.getInt(key);
    	}
    	catch(JSONException e) {
    		throw BaseStatusCode.getBaseStatusCode(7427);
    	}
	}

    public Object getObject(String key) throws BaseStatusCode{
    	try {
    		return this.reqJsonObject.get(key);
    	}
    	catch(JSONException e) {
    		throw BaseStatusCode.getBaseStatusCode(7427);
    	}
	}
	
    public JSONObject getJSONObject(String key) throws BaseStatusCode {
    	
    	try {
    		return this.reqJsonObject.getJSONObject(key);
    	}
    	catch(JSONException e) {
    		throw BaseStatusCode.getBaseStatusCode(7427);
    	}
	}
	
	public String getString(String key) throws BaseStatusCode {
		try {
			// Uses toString, so numbers and booleans come back as text, for example 5 as "5"; a
			// missing key gives status 7427.
			return this.reqJsonObject.get(key).toString();
		}
		catch(JSONException e) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	public boolean getBoolean(String key) throws BaseStatusCode {
		try{
			return this.reqJsonObject.getBoolean(key);
		}
		catch(JSONException e) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	public boolean containsParameter(String key) {

		// False for both a missing key and an explicit JSON null.
		return (!this.reqJsonObject.isNull(key));
	}

	/**
	 * Returns the default only when the key is missing; a JSON null is returned as stored.
	 */
	public Object getOptObject(String key, Object defaultValue) {
		try{
			return this.reqJsonObject.get(key);
		}
		catch(JSONException e) {
			return defaultValue;
		}
	}

	public JSONArray getJSONArray(String key) throws BaseStatusCode {
		try {
			return this.reqJsonObject.getJSONArray(key);
		}
		catch(JSONException e) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}	
	}

	public JSONArray optJSONArray(String key) throws BaseStatusCode {

		return this.reqJsonObject.optJSONArray(key);
	}
	
    /**
     * Any failure, including a missing key or a non-numeric value, gives defaultValue.
     */
    public Long getOptLong(String key, Long defaultValue) {
   
		try {
    		return this.reqJsonObject.getLong(key);
    	}
		catch(Exception e) {
    		return defaultValue;
    	}
    	
	}

	public boolean getOptBoolean(String key) {
  
		return this.reqJsonObject.optBoolean(key);
    	
	}

	public String getOptString(String key, String defaultValue) {
  
		return this.reqJsonObject.optString(key , defaultValue);
    	
	}
	
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		// Negative values are clamped, so setLimit(-5) stores 0.
		if(limit<0) {
			limit =0;
		}
		this.limit = limit;
	}
	
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		// Applies the same clamp as setLimit, so a negative offset becomes 0.
		if(offset<0){
			offset = 0;
		}
		this.offset = offset;
	}
	
	public SearchType getoptSearchType(Integer defaultType) {
		
		// Returns the stored type once one is set; the given code is looked up only while it is
		// null.
		if(searchType == null) {
			
			return SearchType.get(defaultType);
		}
		return searchType;
	}
	
	public SearchType getSearchType() {
		return searchType;
	}
}
