/*
 * Converts between org.json values and lists, maps, Properties, servlet request parameters and
 * persistence DataObject rows. It also sorts, merges and joins JSON values. Each static helper
 * stands alone and shares nothing but the logger. Every method except getStringArray catches its
 * exceptions, logs them, and returns what it built so far, an empty value, or null. sortJSONArray
 * by key, concatJSONArray, mergeJSONObject and getTableFirstRowInJSON change their arguments in
 * place; the rest build new objects.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

    private static Logger out=Logger.getLogger("ADSLogger");

    
    public static String getJSONString(ArrayList arr){
	return getJSONArray(arr).toString();
    }

    /**
     * Stores each element's toString. A null element or a null list throws inside the try, and the
     * elements put so far are kept.
     */
    public static JSONArray getJSONArray(ArrayList arr){
	JSONArray jsonArr = new JSONArray();
	try{
	    for (int i=0; i < arr.size(); i++) {		
		jsonArr.put(arr.get(i).toString());
	    }
	}catch(Exception e){
	    out.log(Level.FINE, "",e);
	}
	return jsonArr;
    }

    public static String getJSONString(Properties props){
	return getJSONObject(props).toString();
    }

    /**
     * Copies each key with its value unchanged. A non-String key stops the copy, and the keys
     * before it are kept.
     */
    public static JSONObject getJSONObject(Properties props){
	JSONObject jsonObj = new JSONObject();
	try{

	    for (Enumeration e = props.keys(); e.hasMoreElements();) {
		String key = (String)e.nextElement();
		jsonObj.put(key, props.get(key));
	    }
	}catch(Exception e){
	    out.log(Level.FINE, "",e);
	}
	return jsonObj;
    }

    /**
     * Converting the List of HashMap to JSONArray
     *
     * @param list - List of Hash
     * @return JSONArray
     */
    public static JSONArray getJSONArrayFrmListOfHash(List list) {

	JSONArray json = new JSONArray();
	try {
	    for(int i=0 ; i<list.size() ; i++) {
		// Each element must be a HashMap. Any other type throws, and the array holds only the
		// elements before it.
		json.put(new JSONObject((HashMap)list.get(i)));
	    }
	}catch ( Exception e ) {
	    out.log(Level.FINE, "",e);
	}
	return json;
    }

    /**
     * Same conversion as getJSONArrayFrmListOfHash, but it accepts any Map and logs at INFO.
     */
    public static JSONArray convertToJSONArray(List<Map> list) {
	JSONArray result = new JSONArray();
	try {
	    for(Map mapData:list){
		result.put(new JSONObject(mapData));
	    }
	}
	catch ( Exception e ) {
	    out.log(Level.INFO, "",e);
	}
	return result;
    }

    public static String[] getJSONKeys(JSONObject dataObj){
	try{
	    if(dataObj==null){
		return null;
	    }
	    // names() gives null for an object with no keys, so an empty object also ends in the catch
	    // and returns null.
	    JSONArray keyNames = dataObj.names();
	    int len = keyNames.length();
	    String[] keys = new String[len];
	    for(int i=0;i<len;i++){
		keys[i]=(String) keyNames.get(i);
	    }
	    return keys;
	}
	catch(Exception e){
	    out.log(Level.INFO, "",e);
	    return null;
	}
    }

    /**
     * Returns null when dataObj is empty. Otherwise it returns one object per row of tableName,
     * mapping each column name to its value.
     */
    public static JSONArray getTableDataAsJSON(DataObject dataObj,String tableName){
	JSONArray tableRowsArray = null;
	try{
	    if(!dataObj.isEmpty()){
		tableRowsArray = new JSONArray();
		Row row = dataObj.getRow(tableName);
		JSONObject tableDataJSON = null;
		Iterator rowsIterator = dataObj.getRows(tableName);
		while(rowsIterator.hasNext()){
		    row =  (Row)rowsIterator.next();
			 Iterator columnsIterator = row.getColumns().iterator();
			tableDataJSON = new JSONObject();
			    while(columnsIterator.hasNext()){
				String columnName = (String)columnsIterator.next();
				Object colValue = row.get(columnName);
				tableDataJSON.put(columnName,colValue);
			    }
			tableRowsArray.put(tableDataJSON);
			}
		}
	    }catch(Exception e){
		out.log(Level.INFO, "", e);
	    }
	return tableRowsArray;
	}

    /**
     * Returns the first row of the table as a JSONObject
     */
    public static JSONObject getTableFirstRowAsJSON(DataObject dataObj,String tableName){
	JSONObject tableDataJSON = null;
	try{
	    // An empty dataObj gives null rather than an empty object.
	    if(!dataObj.isEmpty()){
	        tableDataJSON = new JSONObject();
		Row row = dataObj.getFirstRow(tableName);
			 Iterator columnsIterator = row.getColumns().iterator();

			    while(columnsIterator.hasNext()){
				String columnName = (String)columnsIterator.next();
				Object colValue = row.get(columnName);
				tableDataJSON.put(columnName,colValue);
			    }
		}
	    }catch(Exception e){
		out.log(Level.INFO, "", e);
	    }
	return tableDataJSON;
	}

    /**
     * return JSONObject appending the first row of a  table in the exist JSONObject.
     */
    public static JSONObject getTableFirstRowInJSON(DataObject dataObj,String tableName,JSONObject tableDataJSON){
	try{
	    if(!dataObj.isEmpty()){
		Row row = dataObj.getFirstRow(tableName);
			 Iterator columnsIterator = row.getColumns().iterator();

			    while(columnsIterator.hasNext()){
				String columnName = (String)columnsIterator.next();
				Object colValue = row.get(columnName);
				// Writes into the caller's object and replaces values of same-named columns. That
				// same object is returned, unchanged when dataObj is empty.
				tableDataJSON.put(columnName,colValue);
			    }
		}
	    }catch(Exception e){
		out.log(Level.INFO, "", e);
	    }
	return tableDataJSON;
	}

    /**
     * Returns JSONObject of the table rows keyed by the value of the unique identifier column.
     */
    public static JSONObject getTableDataAsJSON(DataObject dataObj,String tableName, String uniqueIdentifier){
	JSONObject tableRowsArray = null;
	try{
	    if(!dataObj.isEmpty()){
		tableRowsArray = new JSONObject();
		Row row = dataObj.getRow(tableName);
		JSONObject tableDataJSON = null;
		Iterator rowsIterator = dataObj.getRows(tableName);
		while(rowsIterator.hasNext()){
		    row =  (Row)rowsIterator.next();
			 Iterator columnsIterator = row.getColumns().iterator();
			tableDataJSON = new JSONObject();
			    while(columnsIterator.hasNext()){
				String columnName = (String)columnsIterator.next();
				Object colValue = row.get(columnName);
				tableDataJSON.put(columnName,colValue);
			    }
			// String.valueOf builds the key, so ID 5 gives "5" and a null identifier gives "null".
			// Rows with the same identifier keep only the last.
			String identifierKey = String.valueOf((Object) row.get(uniqueIdentifier));
			tableRowsArray.put(identifierKey,tableDataJSON);
			}
		}
	    }catch(Exception e){
		out.log(Level.INFO, "", e);
	    }
	return tableRowsArray;
	}

    /**
     * Returns JSONObject with specified key and value
     * from the input JSONArray
     *
     * @param jsonArr: JSONArray
     * @param key
     * @param value
     * @return JSONObject
     */
    public static JSONObject getJSONObject(JSONArray jsonArr, String key, Object value ){
	JSONObject json;
	try{
	    for (int i=0; i < jsonArr.length(); i++) {
		json =  jsonArr.getJSONObject(i);
		// Compares string forms ignoring case, so a Long 10 matches "10". An element that is not
		// an object throws, and the catch returns null even if a later element would match.
		if(json.has(key) && json.get(key).toString().equalsIgnoreCase(value.toString())){
		    return json;
		}
	    }
	    return null;
	}catch(Exception e){
	    out.log(Level.INFO, "",e);
	    return null;
	}
    }

    /**
     * Returns Properties object with the items in the input jsonObj
     * @param jsonObj
     * @return Properties
     */
    public static Properties getProperties(JSONObject jsonObj){
    	Properties props = new Properties();
    	try{
    		Iterator iterator = jsonObj.keys();
    		while(iterator.hasNext()) {
	                String key = (String) iterator.next();
	                try {
	                    // The inner catch skips a key whose value is not a String, such as a
	                    // number, and carries on with the other keys.
	                    props.put(key, (String) jsonObj.get(key));
	                }catch(Exception e) {
	        			out.log(Level.FINE, "",e);
	        		}    		
            }
    	}catch(Exception e){
		out.log(Level.FINE, "",e);
	}
	return props;
    }

    /**
     * Returns the parameters in the request object into a jsonObject.
     * @param req
     * @return JSONObject
     */
    public static JSONObject convertRequestToJSON(HttpServletRequest req){
    	JSONObject jsonObj = new JSONObject();
    	try{
    		Map<String,String[]> params = req.getParameterMap();
            for (Map.Entry<String,String[]> entry :params.entrySet()) {
                String v[] = entry.getValue();
                // A parameter sent once is stored as its string, and one sent several times as the
                // String[]. For example, a=1&b=2&b=3 gives a as "1" and b as the array of "2" and
                // "3".
                Object o = (v.length == 1) ? v[0] : v;
                jsonObj.put(entry.getKey(), o);
            }
    	}catch(Exception e){
    		out.log(Level.FINE, "",e);
    	}
    	return jsonObj;
    }

    /**
     * Returns the JSONObject containing table attributes fetched from the input JSONObject
     * with values in proper type as required by the table
     * @param tableName
     * @param params: JSONObject
     * @return JSONObject
     */
    public static JSONObject getTableParamsfromJSON(String tableName, JSONObject params){
	JSONObject tableParamsfromJSON = new JSONObject();
	try{
		   // A fresh Row of the table supplies its column names and column types.
		   Row symParamRow = new Row(tableName);
		   List<String> columns = symParamRow.getColumns();
	       for(String col:columns) {
		       // optString gives "" for a missing key, so absent and empty values are both left
		       // out. A value that fails conversion ends the loop, keeping the columns done before
		       // it.
		       if((params.optString(col)!=null) && !"".equals(params.optString(col))){
				tableParamsfromJSON.put(col, MetaDataUtil.convert(params.getString(col),symParamRow.getColumnType(col)));
		   	   }
	       }
	}catch(Exception e){
		out.log(Level.INFO, "", e);
	}
	return tableParamsfromJSON;
    }

    /**
     * Keys must be integers, and values come back in numeric key order. Keys "10", "2", "1" give
     * values for 1, 2, 10, where string order would give 1, 10, 2. A non-integer key or a
     * non-object value returns null.
     */
    public static JSONArray sortJSONArray(JSONObject jsonObj){
	try{
	    List<Integer> list = new ArrayList<Integer>();
	    Iterator itr = jsonObj.keys();
	    while(itr.hasNext()) {
		Integer key = Integer.parseInt((String)itr.next());
		list.add(key);
		}
	    Collections.sort(list);
	    JSONArray resultArray = new JSONArray();
	    for (Integer key : list) {
		resultArray.put(jsonObj.getJSONObject(String.valueOf(key)));
		}
	    return resultArray;
	}catch(Exception e){
	    out.log(Level.INFO, "",e);
	    return null;
	}
    }

    /**
     * Unlike the other helpers, this one lets errors propagate to the caller.
     */
    public static String[] getStringArray(JSONArray arr) throws Exception
    {
	String[] list = new String[arr.length()];
	for (int i = 0; i < arr.length(); i++)
	{
	    list[i] = String.valueOf(arr.getString(i));
	}
	return list;
    }

    /**
     * Sorts in place by the long value at key, largest first, and returns the same array. Values
     * 3, 9, 5 become 9, 3, 5 and then 9, 5, 3. A missing or non-numeric value stops sorting
     * partway, and the partly sorted array is returned.
     */
    public static JSONArray sortJSONArray(JSONArray jsonArr,String key) {
	try{
	    for( int i=1;i<jsonArr.length();i++) {
		// Each element moves toward the front while it is larger than its predecessor. The inner
		// loop always runs down to index 1, even after the element has settled.
		for( int j=i;j>0;j--) {
		    JSONObject jsonObj	    = jsonArr.getJSONObject(j);
		    JSONObject prevJsonObj  = jsonArr.getJSONObject(j-1);
		    if(jsonObj.getLong(key) > prevJsonObj.getLong(key))	{
			jsonArr.put( j, prevJsonObj);
			jsonArr.put( j-1, jsonObj);
		    }
		}
	    }
	}catch(Exception e){
	    out.log(Level.INFO,"",e);
	}
	return jsonArr;
    }
    
    /**
     * Appends srcArr's elements onto destArr itself, so the caller's destArr is changed and
     * returned.
     */
    public static JSONArray concatJSONArray(JSONArray destArr, JSONArray srcArr){
	try{
	    for( int i=0;i<srcArr.length();i++) {
		destArr.put(srcArr.get(i));
		}
	    }
	catch(Exception e){
	    out.log(Level.INFO,"",e);
	    }
	return destArr;
	}

    /**
     * Copies every key of source into target, in place; on a shared key source's value wins.
     */
    public static JSONObject mergeJSONObject(JSONObject target, JSONObject source){
	try{
	    Iterator it=source.keys();
	    while(it.hasNext()){
		String key=(String)it.next();
		target.put(key, source.get(key));
		}
	}catch (Exception e){
	    out.log(Level.INFO," ", e);
	}
	return target;
    }

    /**
     * Builds a new object in which obj2 wins on shared keys. Neither input is changed, but nested
     * values are shared, not copied.
     */
    public static JSONObject appendJSON(JSONObject obj1,JSONObject obj2){
	JSONObject retObj = new JSONObject();
	try{
	    Iterator it=obj1.keys();
	    while(it.hasNext()){
		String key=(String)it.next();
		retObj.put(key, obj1.get(key));
		}
	    it=obj2.keys();
	    while(it.hasNext()){
		String key=(String)it.next();
		retObj.put(key, obj2.get(key));
		}
	}catch (Exception e){
	    out.log(Level.INFO," ", e);
	}
	return retObj;
    }

    /**
     * Uses the same numeric key order as sortJSONArray(JSONObject). An empty object or a
     * non-integer key gives an empty array instead of null.
     */
    public static JSONArray getOrderedJSONArray(JSONObject jsonData){
	JSONArray result = new JSONArray();
	try{
	    if(jsonData.length()==0){
		return result;
	    }
	    JSONArray keys = jsonData.names();
	    int[] sortedKeys = new int[keys.length()];
	    for(int i=0;i<keys.length();i++){
		sortedKeys[i] = keys.getInt(i);
	    }
	    Arrays.sort(sortedKeys);
	    for(int i=0;i<sortedKeys.length;i++){
		result.put(jsonData.getJSONObject(sortedKeys[i]+""));
	    }
	}catch(Exception ex){
	    out.log(Level.INFO," ", ex);
	}
	return result;
    }
}
