/*
 * Reads database-table options from the request JSON on top of the base handler and turns them
 * into query parts: paging, a partial column list, search, sort, OU child and parent filters, and
 * custom criteria built from request parameters. The constructor fixes paging and the partial
 * columns once. The getters build Column, Criteria and SortColumn objects from the stored JSON on
 * each call, so repeated calls return new objects.
 */
package com.calvodex.ads.fw.common.table.request.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.datasource.ClientDBDataFormatter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableDBRequestHandler extends BaseClientTableRequestHandler{

	/**
	 * True only when IS_AUTOCOMPLETE exists and holds true.
	 */
	private boolean isAutoComplete = false;
	/**
	 * Stays null unless PARTIAL is sent; while it is null, getAllSQLColumns asks the formatter for
	 * all columns instead of this subset.
	 */
	private ArrayList<Column> columnArrayList = null;

	public ClientTableDBRequestHandler(JSONObject request, Locale locale) throws BaseStatusCode {
		
		super(request,locale);
		try {

			this.isAutoComplete = (reqJsonObject.has("IS_AUTOCOMPLETE") && reqJsonObject.getBoolean("IS_AUTOCOMPLETE"));
			
			// Autocomplete ignores LIMIT and STARTFROM and always asks for 7 rows from offset 1.
			// Otherwise each value replaces the base default only when present, and it is assigned
			// directly, without the negative-value clamp applied by setLimit and setOffset.
			if(isAutoComplete) {
				limit	= 7;
				offset	= 1; 
			}
			else {
				if(reqJsonObject.has("LIMIT")) {
					limit = reqJsonObject.getInt("LIMIT");
				}
				if(reqJsonObject.has("STARTFROM")) {
					offset = reqJsonObject.getInt("STARTFROM");
				}	
			}
			// Each PARTIAL entry names a table and its columns. For example,
			// [{TABLE_NAME:"T",COLUMN_LIST:["A","B"]}] adds T.A and then T.B. A missing TABLE_NAME
			// gives a null table name, and a missing COLUMN_LIST throws a JSONException.
			if(reqJsonObject.has("PARTIAL")) {
				
				JSONArray partialList = reqJsonObject.getJSONArray("PARTIAL");
				columnArrayList = new ArrayList<Column>();
				
				for (int index = 0;index<partialList.length();index++) {
					
					JSONObject jsonObject = partialList.getJSONObject(index);
					
					String tableName = jsonObject.optString("TABLE_NAME", null);
					
					JSONArray columnArray = jsonObject.getJSONArray("COLUMN_LIST");
					
					for (int colIndex = 0;colIndex <columnArray.length();colIndex++) {
						
						Column column = Column.getColumn(tableName,columnArray.optString(colIndex, null));
						
						columnArrayList.add(column);
					}
				}
			}
		}
		catch(JSONException e) {
			// Any malformed value, such as a non-boolean IS_AUTOCOMPLETE or a non-integer LIMIT,
			// is reported as status 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	/**
	 * Returns null for a null array; otherwise each element is converted to its string form in the
	 * same order.
	 */
	private static String[] getStringArray(JSONArray jsonArray) {
		
		String[] stringArray = null;
		
		if(jsonArray == null){
			return stringArray;
		}
        
		int length = jsonArray.length();
		stringArray = new String[length];
   	   
		for (int i=0; i <length; i++) {
			stringArray[i] = jsonArray.optString(i);
		}
		return stringArray;
	}
	
	public Map<String,ArrayList<Column>> getAllSQLColumns() throws BaseStatusCode {
		
		ClientDBDataFormatter dataFormatter = null;
		try {
			// Prefers the formatter configured in the object factory; any failure to obtain or
			// cast it falls back to the default ClientDBDataFormatter instance.
			dataFormatter = ((ClientDBDataFormatter)ObjectFactory.getInstance().getImpl("CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS"));
		}
		catch(Exception e) {
			dataFormatter = ClientDBDataFormatter.getInstance();
		}	
		
		if(columnArrayList == null) {
			return dataFormatter.getAllColumns(tableUniqueIdentifier);
		}
		return dataFormatter.getAllColumns(tableUniqueIdentifier,columnArrayList);
	}

 	public List<?> getCustomValues(String customCriteriaKey,String tableName,String columnName,boolean isMultivalue) { 
 		
		try {
			
			// A missing or JSON-null parameter gives null. With isMultivalue the value is split on
			// commas without trimming, so "a, b" yields "a" and " b". Any exception is printed and
			// yields null.
			if(!this.containsParameter(customCriteriaKey)) {
				return null;
			}  
			if(isMultivalue) {

				String lisValue[] = ((String) this.getString(customCriteriaKey)).split(",");
				return  Arrays.asList(lisValue);
				
			}
			else {
				String value = ((String) this.getString(customCriteriaKey));
				return  Arrays.asList(new String[]{value});
			}
		}
		catch(Exception exp) {
			exp.printStackTrace();
		}
		return null;
	}
	
	public boolean isAutoComplete() {
		
		return isAutoComplete;
	}

	public Criteria getSQLOUFilterCriteria(String tableName,String columnName) throws BaseStatusCode {
		
		Criteria criteria  = null;
		
		try {
			
			// isNull treats a missing key like a JSON null, so an absent filter just skips its
			// branch.
			JSONArray filterListJsonArray = (this.reqJsonObject.isNull("OU_CHILD_FILTER") ? null : this.reqJsonObject.getJSONArray("OU_CHILD_FILTER"));

			if(filterListJsonArray != null && filterListJsonArray.length()>0) {
				
				criteria = new Criteria(Column.getColumn(tableName,columnName),getStringArray(filterListJsonArray),8);
			}
			
			filterListJsonArray = (this.reqJsonObject.isNull("OU_PARENT_FILTER") ? null : this.reqJsonObject.getJSONArray("OU_PARENT_FILTER"));
			
			// Each parent value is prefixed with "*" and OR-ed onto whatever criteria already
			// exists. For example, child ["a","b"] and parent ["p","q"] give (list a,b) OR "*p" OR
			// "*q". With neither filter the method returns null.
			if(filterListJsonArray!=null && filterListJsonArray.length()>0) {
				
				for(int index =0;index<filterListJsonArray.length();index++){
					
					if(criteria == null) {
						
						criteria = new Criteria(Column.getColumn(tableName,columnName),"*"+filterListJsonArray.get(index).toString(),2);
					}
					else {
						criteria = criteria.or(new Criteria(Column.getColumn(tableName,columnName),"*"+filterListJsonArray.get(index).toString(),2));
					}
				}
			}
			return criteria;
		}		
		catch(Exception exp){
			// A non-array filter value or any other failure becomes status 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	 public Column getSQLSearchByColumn() throws JSONException {
	    		
	    	// Both SEARCHBY and SEARCH_TABLE must be present and not JSON null, or the method
	    	// returns null.
	    	String searchColumn = !this.reqJsonObject.isNull("SEARCHBY") ? this.reqJsonObject.optString("SEARCHBY",null) : null;
	    	String searchTable  = !this.reqJsonObject.isNull("SEARCH_TABLE") ? this.reqJsonObject.optString("SEARCH_TABLE",null) : null;
	    	
	        return ((searchColumn != null && searchTable != null) ? Column.getColumn(searchTable,searchColumn) : null);
	    }

	 public String getSQLSearchActionValue() throws JSONException {
		 
		 	// Trims surrounding whitespace, so "  abc " becomes "abc"; the result is null only
		 	// when the key is absent.
		 	return this.reqJsonObject.has("SEARCH_VALUE") ? reqJsonObject.optString("SEARCH_VALUE").trim() : null;
	 }

	 public boolean isSearchRequest() throws JSONException {
		 	// True when IS_SEARCH_REQUEST is true or SEARCH_VALUE is present, even if that value
		 	// is empty.
		 	return this.reqJsonObject.optBoolean("IS_SEARCH_REQUEST")|| this.reqJsonObject.has("SEARCH_VALUE");
	 }
	 
	 public java.util.List<SortColumn> getSQLSortColumns() throws JSONException {
		 	
	    	// The list holds at most one entry and is never null; a missing or empty SORTBY or
	    	// SORTBY_TABLE gives an empty list, and a SORTTYPE such as 0 or "2" sorts descending.
	    	ArrayList<SortColumn> sortColumns  = new ArrayList<SortColumn>();
	        
	    	String sortBy = this.reqJsonObject.optString("SORTBY", null);
	        String sortByTable = this.reqJsonObject.optString("SORTBY_TABLE", null);
	        
	        // ascending when SORTTYPE is absent or "1"
	        Boolean isAscending = !this.reqJsonObject.has("SORTTYPE") || this.reqJsonObject.get("SORTTYPE").toString().equals("1");
	 
	        if(sortBy!=null && sortByTable!=null && !sortBy.equals("") && !sortByTable.equals("")) {
	        	
	            SortColumn sortColumn = new SortColumn(Column.getColumn(sortByTable,sortBy),isAscending);

	            sortColumns.add(sortColumn);
	        }
	        return sortColumns;
	    }
	 
	 public Criteria getSQLSearchCriteria() throws JSONException {
	    	
	    	String searchColumn = this.reqJsonObject.optString("SEARCHBY", null);
	    	String searchTable  = this.reqJsonObject.optString("SEARCH_TABLE", null);
	    	String searchValue  = this.reqJsonObject.has("SEARCH_VALUE") ? reqJsonObject.optString("SEARCH_VALUE").trim() : null;
	    	
	    	// When SEARCHBY and SEARCH_TABLE are both set, a criteria is built even if
	    	// SEARCH_VALUE is absent, in which case its value is null.
	    	if(searchColumn!=null && searchTable!=null){
	    		return new Criteria(Column.getColumn(searchTable,searchColumn),searchValue,12,false);
	    	}
	    	return null;
	    }
	    
    /**
     * Reads the parameter the same way as getCustomValues but wraps it in a criteria on
     * tableName.columnName: the comma-split array for multivalue requests, otherwise the single
     * string. A missing parameter or any exception gives null.
     */
    public Criteria getSQLCustomCriteria(String customCriteriaKey,String tableName,String columnName,boolean isMultivalue) {
		
  		try {
			
			if(!this.containsParameter(customCriteriaKey)) {
				return null;
			}  
			if(isMultivalue){
				
				String lisValue[] = ((String) this.getString(customCriteriaKey)).split(",");
				return new Criteria(Column.getColumn(tableName,columnName),lisValue,8);
			}
			else {
				
				String value = ((String) this.getString(customCriteriaKey));
				return new Criteria(Column.getColumn(tableName,columnName),value,0);
			}
		}
		catch(Exception exp) {
			
			exp.printStackTrace();
		}
		return null;
	}
}
