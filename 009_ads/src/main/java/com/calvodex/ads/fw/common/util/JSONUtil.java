/*
 * Static helpers that move data between org.json objects and other forms: lists and maps,
 * Properties, servlet request parameters, and persistence DataObject, Row and DataSet values. They
 * also sort, merge, search and trim JSON arrays and objects. The methods share no state except the
 * logger. The two table readers that take a table name fetch a DataObject through DBHandler and
 * then hand it to the matching DataObject overload. Most methods catch every exception, log it and
 * return null, an empty result or whatever was built so far; those that declare JSONException or
 * Exception pass failures to the caller instead.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * Shared by every method; failures are logged at FINE or INFO except in the DataSet and Row
     * converters, which use SEVERE.
     */
    private static Logger out = Logger.getLogger("ADSLogger");
    
    public static String getJSONString(ArrayList arr){
        return getJSONArray(arr).toString();
    }
    
    /**
     * Each element is stored as its toString() text, so numbers and maps become strings. If an
     * element is null, toString() throws; the catch then returns only the elements already added.
     */
    public static JSONArray getJSONArray(ArrayList arr){
        JSONArray jsonArr=new JSONArray();
        try{
            for(int i=0;i<arr.size();i++){
                jsonArr.put(arr.get(i).toString());
            }
        }
        catch(Exception e){
            out.log(Level.FINE,"",e);
        }	
        return jsonArr;
    }
    
     public static String getJSONString(Properties props){
        return getJSONObject(props).toString();
    }
    
    /**
     * Keys are cast to String, so a Properties object holding a non-String key stops the copy at
     * that key and returns what was copied before it.
     */
    public static JSONObject getJSONObject(Properties props){
        JSONObject jsonObj=new JSONObject();
        try{
            Enumeration e=props.keys();
            while(e.hasMoreElements()){
                String key=(String)e.nextElement();
                jsonObj.put(key,props.get(key));
            }
        }
        catch(Exception e){
            out.log(Level.FINE,"",e);
        }	
        return jsonObj;
    }
    public static JSONArray getJSONArrayFrmListOfHash(List list){
        JSONArray json=new JSONArray();
        try{

            for(int i=0;i<list.size();i++) {
                // Each element must be a HashMap; any other element type ends the loop through the
                // catch, leaving the earlier rows in the result.
                json.put(new JSONObject((HashMap)list.get(i)));
            }

        }catch(Exception e){
            out.log(Level.FINE,"",e);
        }
        return json;
    }

    public static <T,U> JSONArray convertToJSONArray(List<Map<T,U>> list){
        JSONArray result = new JSONArray();
        try{
            for(Map mapData: list){
                result.put(new JSONObject(mapData));
            }
        }catch(Exception e){
            out.log(Level.INFO,"",e);
        }
        return result;
    }

    public static String[] getJSONKeys(JSONObject dataObj) {
        try{
            if(dataObj == null){
                return null;
            }
            JSONArray keyNames = dataObj.names();
            int len = keyNames.length();
            String[] keys = new String[len];
            for (int i = 0; i < len; i++) {
                keys[i] = (String) keyNames.get(i);
            }
            return keys;
        }
        catch (Exception e){
            out.log(Level.INFO,"",e);
            return null;
        }
    }
    
    /**
     * Returns an empty array when the query finds nothing, because the DataObject overload returns
     * null for an empty DataObject. It returns null only when the fetch itself throws
     * DataAccessException.
     */
    public static JSONArray getTableDataAsJSON(String tableName, Criteria criteria){
        JSONArray tableRowsArray = null;
        try{
            DataObject table = DBHandler.getPersistenceObject().get(tableName, criteria);
            tableRowsArray =  getTableDataAsJSON(table, tableName);
            if(tableRowsArray!=null)
            {
                return tableRowsArray;
            }
            else{
                tableRowsArray = new JSONArray();
            }
        }
        catch (DataAccessException dae){
            out.log(Level.INFO,"",dae);
        }
        return tableRowsArray;
    }

    /**
     * Converts TABLE data in DATA OBJECTS as JSON Array
     */
    public static JSONArray getTableDataAsJSON(DataObject dataObj, String tableName){
        JSONArray tableRowsArray = null;
        try {
            if (!(dataObj.isEmpty())) {
                tableRowsArray = new JSONArray();
                Row row = dataObj.getRow(tableName);
                Iterator rowsIterator = dataObj.getRows(tableName);
                while (rowsIterator.hasNext()) {
                    row = (Row) rowsIterator.next();
                    Iterator columnsIterator = row.getColumns().iterator();
                    JSONObject tableDataJSON = new JSONObject();
                    while (columnsIterator.hasNext()) {
                        String columnName = (String) columnsIterator.next();
                        Object colValue = row.get(columnName);
                        tableDataJSON.put(columnName, colValue);
                    }
                    tableRowsArray.put(tableDataJSON);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return tableRowsArray;
    }

    /**
     * Returns an empty object both when no row matches and when the fetch fails, because tableData
     * starts out as an empty object.
     */
    public static JSONObject getTableFirstRowASJSON(String tableName, Criteria criteria){
        JSONObject tableData = new JSONObject();
        try{
            DataObject table = DBHandler.getPersistenceObject().get(tableName, criteria);
            tableData =  getTableFirstRowAsJSON(table, tableName);
            if(tableData!=null)
            {
                return tableData;
            }
            else{
                tableData = new JSONObject();
            }
        }
        catch (DataAccessException dae){
            out.log(Level.INFO,"",dae);
        }
        return tableData;
    }

    /**
     * Converts the first row of a TABLE in DATA OBJECTS as JSON Object
     */
    public static JSONObject getTableFirstRowAsJSON(DataObject dataObj, String tableName){
        JSONObject tableDataJSON = null;
        try {
            if (!(dataObj.isEmpty())) {
                tableDataJSON = new JSONObject();
                Row row = dataObj.getFirstRow(tableName);
                Iterator columnsIterator = row.getColumns().iterator();
                while (columnsIterator.hasNext()) {
                    String columnName = (String) columnsIterator.next();
                    Object colValue = row.get(columnName);
                    tableDataJSON.put(columnName, colValue);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return tableDataJSON;
    }

    /**
     * Writes into the caller's object instead of creating one, so existing keys that share a
     * column name are overwritten. If dataObj is empty, the object comes back unchanged.
     */
    public static JSONObject getTableFirstRowInJSON(DataObject dataObj, String tableName, JSONObject tableDataJSON){
        try {
            if (!(dataObj.isEmpty())) {
                Row row = dataObj.getFirstRow(tableName);
                Iterator columnsIterator = row.getColumns().iterator();
                while (columnsIterator.hasNext()) {
                    String columnName = (String) columnsIterator.next();
                    Object colValue = row.get(columnName);
                    tableDataJSON.put(columnName, colValue);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return tableDataJSON;
    }

    /**
     * Converts TABLE data in DATA OBJECTS as JSON Object keyed by the unique identifier column value
     */
    public static JSONObject getTableDataAsJSON(DataObject dataObj, String tableName, String uniqueIdentifier){
        JSONObject tableRowsArray = null;
        try {
            if (!(dataObj.isEmpty())) {
                tableRowsArray = new JSONObject();
                Row row = dataObj.getRow(tableName);
                Iterator rowsIterator = dataObj.getRows(tableName);
                while (rowsIterator.hasNext()) {
                    row = (Row) rowsIterator.next();
                    Iterator columnsIterator = row.getColumns().iterator();
                    JSONObject tableDataJSON = new JSONObject();
                    while (columnsIterator.hasNext()) {
                        String columnName = (String) columnsIterator.next();
                        Object colValue = row.get(columnName);
                        tableDataJSON.put(columnName, colValue);
                    }
                    // String.valueOf makes numeric identifiers usable as object keys; for example,
                    // an id of 42 becomes the key "42".
                    String identifierKey = String.valueOf(row.get(uniqueIdentifier));
                    tableRowsArray.put(identifierKey, tableDataJSON);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return tableRowsArray;
    }
            
    /**
     * Returns the first element whose key value matches ignoring case, compared as text, so a
     * value of 5 matches a stored "5". Returns null when nothing matches, or when the search stops
     * on a non-object element.
     */
    public static JSONObject getJSONObject(JSONArray jsonArr,String key,Object value) {
        try {
            for(int i=0;i<jsonArr.length();i++){
                JSONObject json=jsonArr.getJSONObject(i);
                if(json.has(key)&&json.get(key).toString().equalsIgnoreCase(value.toString())){
                    return json;
                }
            }
        }
        catch (Exception e) {
            out.log(Level.INFO,"",e);
        }
        return null;
    }
    
    public static Properties getProperties(JSONObject jsonObj) {
        Properties props=new Properties();
        try {
            Iterator iterator=jsonObj.keys();
            while(iterator.hasNext()){
                String key=(String)iterator.next();
                try{
                    // The inner catch skips a single non-String value, such as a number or a
                    // nested object, so the other keys are still copied.
                    props.put(key,(String)jsonObj.get(key));
                }
                catch(Exception e){
                    out.log(Level.FINE,"",e);
                }
            }
        }
        catch (Exception e) {
            out.log(Level.FINE,"",e);
        }
        return props;
    }

    

    /**
     * A parameter with one value is stored as a plain String and one with several values as the
     * String[] itself. For example, a=1 gives "1", while a=1&a=2 gives the two-element array.
     */
    public static JSONObject convertRequestToJSON(HttpServletRequest req)
    {
        JSONObject jsonObj = new JSONObject();
        try {
            Map<String, String[]> params = req.getParameterMap();
            for (Map.Entry<String, String[]> entry : params.entrySet()) {
                String[] v = entry.getValue();
                Object o = (v.length == 1) ? v[0] : v;
                jsonObj.put(entry.getKey(), o);
            }
        } catch (Exception e) {
            out.log(Level.FINE, "", e);
        }
        return jsonObj;
    }

    /**
     * Only the column list and column types of tableName are used from the new Row. Each parameter
     * whose name matches a column is converted to that column's type, and all other parameters are
     * dropped.
     */
    public static JSONObject getTableParamsfromJSON(String tableName, JSONObject params)
    {
        JSONObject tableParamsfromJSON = new JSONObject();
        try
        {
            Row symParamRow = new Row(tableName);
            List<String> columns = symParamRow.getColumns();
            for (String col : columns) {
                // optString returns "" for a missing key, so this test in effect skips columns
                // that are absent or empty.
                if(params.optString(col) != null && !params.optString(col).isEmpty()){
                    tableParamsfromJSON.put(col, (Object) MetaDataUtil.convert(params.optString(col, null), symParamRow.getColumnType(col)));
                }
            }
            
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "",e);
        }
        return tableParamsfromJSON;
    }


    /**
     * Orders the object's values by their keys read as integers, so keys "10" and "2" give the
     * order 2, 10, not the text order. A non-numeric key or a non-object value returns null.
     */
    public static JSONArray sortJSONArray(JSONObject jsonObj){
        try{
            List<Integer> list = new ArrayList<Integer>();
            Iterator itr = jsonObj.keys();
            while(itr.hasNext()){
                Integer key = Integer.parseInt((String)itr.next());
                list.add(key);
            }
            Collections.sort(list);
            JSONArray resultArray = new JSONArray();
            for(Integer key : list){
                resultArray.put(jsonObj.getJSONObject(String.valueOf(key)));
            }
            return resultArray;
        }
        catch(Exception e){
            out.log(Level.INFO,"",e);
        }
        return null;
    }
    
    public static String[] getStringArray(JSONArray arr) throws Exception
    {
        String[] list = new String[arr.length()];
        for(int i=0;i<arr.length();i++){
            list[i] = String.valueOf(arr.get(i));
        }
        return list;    
    }

    /**
     * Sorts in place by comparing the key's values as longs, and returns the same array. The inner
     * loop never stops early, so a value is swapped leftward past every larger neighbour. For
     * example, ascending on [3,1,2]: at i=1 the 1 and 3 swap, giving [1,3,2]; at i=2 the 2 and 3
     * swap, giving [1,2,3]. If an element lacks the key, the array is returned partly sorted.
     */
    public static JSONArray sortJSONArray(JSONArray jsonArr, String key, boolean isAscending){
        try
        {
            for (int i = 1; i < jsonArr.length(); i++)
            {
                for (int j = i; j > 0; j--)
                {
                    JSONObject jsonObj = jsonArr.getJSONObject(j);
                    JSONObject prevJsonObj = jsonArr.getJSONObject(j-1);
                    if(isAscending ? jsonObj.getLong(key) < prevJsonObj.getLong(key) : jsonObj.getLong(key) > prevJsonObj.getLong(key)){
                        jsonArr.put(j, prevJsonObj);
                        jsonArr.put(j-1, jsonObj);
                    }
                }
            }
        }
        catch(Exception e){
            out.log(Level.INFO, " ",e);
        }
        return jsonArr;
    }

    /**
     * With no direction given, the sort is descending.
     */
    public static JSONArray sortJSONArray(JSONArray jsonArr, String key){
        return sortJSONArray(jsonArr, key, false);
    }

    /**
     * Appends the elements of srcArr to destArr; duplicates are skipped only when
     * canHaveDulpicate is given as false
     */
    public static JSONArray concatJSONArray(JSONArray destArr, JSONArray srcArr, boolean ...canHaveDulpicate){
        try{
            for(int i=0;i<srcArr.length();i++){
                // With no flag, or a flag of true, every element is appended. With false, an
                // element is checked against destArr as it grows, so repeats within srcArr are
                // also added only once.
                boolean toBeAdded = canHaveDulpicate.length > 0 ? (canHaveDulpicate[0] ? true : !JSONUtil.hasObject(destArr, srcArr.get(i))) : true;
                if(toBeAdded){
                    destArr.put(srcArr.get(i));
                }
            }
        }
        catch(Exception e){
            out.log(Level.INFO,"",e);
        }
        return destArr;
    }

    /**
     * Builds a new object and leaves both inputs unchanged. Keys are copied from obj1 and then
     * from obj2, so obj2 wins on a clash; for example, {a:1} and {a:2} give {a:2}.
     */
    public static JSONObject appendJSON(JSONObject obj1, JSONObject obj2){
        JSONObject retObj = new JSONObject();
        try{
            Iterator it = obj1.keys();
            while(it.hasNext()){
                String key = (String)it.next();
                retObj.put(key, obj1.get(key));
            }
            it = obj2.keys();
            while(it.hasNext()){
                String key = (String)it.next();
                retObj.put(key, obj2.get(key));
            }
        }
        catch(Exception e){
            out.log(Level.INFO," ",e);
        }
        return retObj;
    }

        /**
         * Same ordering as sortJSONArray(JSONObject) but with keys read as longs. An empty object
         * gives an empty array, and a bad key gives an empty or partly filled array rather than
         * null.
         */
        public static JSONArray getOrderedJSONArray(JSONObject jsonData){
        JSONArray result = new JSONArray();
        try{
            if( jsonData.length() == 0){
                return result;
            }
            JSONArray keys = jsonData.names();
            long[] sortedKeys = new long[keys.length()];
            for(int i = 0; i<keys.length();i++){
                sortedKeys[i] = keys.getLong(i);
            }
            Arrays.sort(sortedKeys);
            for(int i = 0; i<sortedKeys.length;i++){
                result.put(jsonData.getJSONObject(sortedKeys[i]+""));
            }
        }
        catch(Exception ex){
            out.log(Level.INFO," ",ex);
        }
        return result;
    }

    /**
     * Counts the keys by walking the key iterator; a failure returns the count reached so far.
     */
    public static int getJSONLength(JSONObject json)
    {
        int len = 0;
        try
        {
            Iterator<String> keys = json.keys();
            while(keys.hasNext())
            {
                keys.next();
                len++;
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return len;
    }
    
     /**
      * Membership is decided by equals() on each element. An exception is printed to standard
      * error instead of the logger and returns false.
      */
     public static Boolean hasObject(JSONArray list, Object keyValue)
    {
        try {
            for(int i=0;i<list.length();i++)
            {
                if(list.get(i).equals(keyValue))
                {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes target in place and returns it. Values from source replace those in target, except
     * when deepMerge is set and source holds an object under a key target already has; then the
     * two objects are merged recursively. For example, source {a:{x:1}} and target {a:{y:2}} give
     * {a:{x:1,y:2}} when deep, and {a:{x:1}} when shallow.
     */
    public static JSONObject mergeJSON(JSONObject source, JSONObject target, boolean deepMerge) {
        try {
            Iterator iter = source.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                Object value = source.get(key);
                if (!target.has(key)) {
                    // new value for "key":
                    target.put(key, value);
                } else {
                    // existing value for "key" - recursively deep merge:
                    if (value instanceof JSONObject && deepMerge) {
                        JSONObject valueJson = (JSONObject) value;
                        // If target holds a non-object under this key, getJSONObject throws; the
                        // catch then stops merging the remaining keys at this level.
                        mergeJSON(valueJson, target.getJSONObject(key), true);
                    } else {
                        target.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO,"Exception while merging JSON:",e);
        }
        return target;
    }

    /**
     * When target has no entry under key, source is stored there as it is; otherwise it is merged
     * into the existing object.
     */
    public static JSONObject mergeJSON(String key,JSONObject source, JSONObject target, boolean deepMerge) {
        try {
            if(target.has(key)){
                JSONObject merged =  mergeJSON(source, target.getJSONObject(key), deepMerge);
                target.put(key, merged);
            }
            else{
                target.put(key, source);
            }


        } catch (Exception e) {
            out.log(Level.INFO,"Exception while merging JSON:",e);
        }
        return target;
    }

    /**
     * Folds each element into one fresh object in order, so later elements win on clashing keys. A
     * non-object element ends the fold, and the merged result so far is returned.
     */
    public static JSONObject mergeJSON(JSONArray source, boolean deepMerge) {
        JSONObject merged = new JSONObject();
        try {
            for(int i=0;i<source.length();i++){
                mergeJSON(source.getJSONObject(i), merged, deepMerge);
            }
        } catch (Exception e) {
            out.log(Level.INFO,"Exception while merging JSON:",e);
        }
        return merged;
    }
    
    /**
     * Unlike the table readers, this lets JSONException reach the caller. org.json drops a key
     * whose value is null on put, so null columns do not appear in the result.
     */
    public static JSONObject rowToJSON(Row row) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for(Object columnObject : row.getColumns()) {
            String columnName = String.valueOf(columnObject);
            jsonObject.put(columnName, row.get(columnName));
        }
        return jsonObject;
    }
    
    /**
     * Adds the row's columns to the caller's object, replacing any existing keys of the same
     * names.
     */
    public static JSONObject rowToJSON(Row row, JSONObject jsonObject) throws JSONException {
        for(Object columnObject : row.getColumns()) {
            String columnName = String.valueOf(columnObject);
            jsonObject.put(columnName, row.get(columnName));
        }
        return jsonObject;
    }

    /**
     * getLong throws on any element it cannot read as a number, so one bad element fails the whole
     * conversion.
     */
    public static Long[] toLongArray(JSONArray jsonArray) throws JSONException {
        Long[] array = new Long[jsonArray.length()];
        for(int index = 0; index < jsonArray.length(); index++) {
            array[index] = jsonArray.getLong(index);
        }
        return array;
    }

    /**
     * Returns true on the first key that equals the given key ignoring case; the scan is linear in
     * the number of keys.
     */
    public static boolean hasCaseInsensitive(JSONObject json, String key) throws JSONException {
        Iterator<String> it = json.keys();
        while (it.hasNext()){
            String jsonKey = it.next();
            if(jsonKey.equalsIgnoreCase(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * If keys differ only in case, the first one met in iteration order is used. A missing key
     * throws rather than returning null, so callers can tell an absent key from a present one.
     */
    public static String getStringCaseInsensitive(JSONObject json, String key) throws JSONException {
        Iterator<String> it = json.keys();
        while (it.hasNext()){
            String jsonKey = it.next();
            if(jsonKey.equalsIgnoreCase(key)){
                return json.optString(jsonKey, null);
            }
        }
        throw new JSONException("Key not found :: " + key);
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array. Any non-JSON exception is
     * logged and also reported as invalid.
     */
    public static boolean isJSONValid(String test) {
        try { 
            new JSONObject(test); 
        }
        catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }catch(Exception e )
        {
            out.log(Level.INFO, "Exception :: " , e);
            return false;
        }
        return true;
    }

    /**
     * Compares text ignoring case; a missing key is read as "", so a value of "" also matches
     * objects that lack the key. A non-object element throws to the caller.
     */
    public static JSONArray getMatchingJSON(JSONArray nodes, String key, String value) throws JSONException{
        JSONArray array = new JSONArray();
        for(int i = 0; i< nodes.length(); i++){
            JSONObject nodeDetails = nodes.getJSONObject(i);
            if(nodeDetails.optString(key, "").equalsIgnoreCase(value)){
                array.put(nodeDetails);
            }
        }
        return array;
    }

    /**
     * Returns a new raw list; a null array gives an empty list instead of failing.
     */
    public static List convertJSONArrayToList(JSONArray jsonArray){
        List list = new ArrayList();
        for(int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            list.add(jsonArray.opt(i));
        }
        return list;
    }

    
    public static boolean isNullOrEmpty(JSONArray array)
    {
    	return array == null || array.length() == 0;
    }

    public static <T> JSONArray convertListToJSONArray(List<T> list)
    {
        JSONArray result = new JSONArray();
        try{
            for(T data: list)
            {
                result.put(data);
            }
        }
        catch(Exception e)
        { 
            out.log(Level.INFO, "",e);
        }
        return result;
    }
    
     /**
      * Returns a new array without the element at position and leaves the input unchanged. A
      * position outside the array gives a full copy; a failure returns the original array.
      */
     public static JSONArray removeObjectFromJsonArray(JSONArray jsonArray,int position) {
         try{
             JSONArray response = new JSONArray();
             for(int i=0;i<jsonArray.length();i++) {
                 if(i!=position) {
                     response.put(jsonArray.get(i));
                 }
             }
             return response;
         }catch (Exception e) {
            out.log(Level.INFO, "",e);
        }
        return jsonArray;
    }



    /**
     * A null array gives null rather than an empty array.
     */
    public static Object[] toArray(JSONArray jarr) throws JSONException {
        Object[] retArr = null;
        if(jarr != null) {
            retArr = new Object[jarr.length()];
            for (int i = 0; i < jarr.length(); i++) {
                retArr[i] = jarr.get(i);
            }
        }
        return retArr;
    }
    /**
     * Swallows any failure from put silently, without logging; on failure the object is left
     * without the new value.
     */
    public static void safePut(JSONObject json, String key, Object value){
        try {
            json.put(key, value);
        }
        catch (Exception ignored){

        }
    }

    /**
     * A null array gives an empty list; an element that is not numeric throws.
     */
    public static List<Long> toLongList(JSONArray jsonArray) throws JSONException{
        List<Long> list = new ArrayList<>();
        if(jsonArray != null){
            for(int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getLong(i));
            }
        }
        return list;
    }

    /**
     * Converts a JSONArray into an Object array
     */
    public static Object[] getObjectArray(JSONArray array) throws Exception
    {
        Object[] objArr = new Object[array.length()];
        for(int i=0;i<array.length();i++){
            objArr[i] = array.get(i);
        }
        return objArr;    
    }

    /**
     * returns JSONObject for the given DataSet
     * @param ds, rb
     * @throws Exception
     */
    public static JSONObject datasetToJson(DataSet ds,ADSResourceBundle ...rb) throws Exception {
        ADSResourceBundle rb1 = rb.length > 0 ? rb[0] : I18N.getInstance().getBundle();
        return JSONUtil.datasetToJson(ds, new JSONObject(),rb1);
    }

    /**
     * returns JSONObject for the given DataSet
     * @param ds, json, rb
     * @throws Exception
     */
    public static JSONObject datasetToJson(DataSet ds, JSONObject json, ADSResourceBundle rb) throws Exception {
        // DataSet columns are numbered from 1, so the loop runs 1 to getColumnCount() and reads
        // one value per column.
        for (int i = 1; i <= ds.getColumnCount(); i++) {
            String columnName = ds.getColumnName(i);
            Object columnValue = ds.getValue(i);
            // A ByteArrayInputStream value is read fully as UTF-8 text so that it can be stored in
            // JSON. If reading fails, the stream object itself is stored.
            if(columnValue instanceof ByteArrayInputStream){
                try {
                    columnValue = IOUtils.toString((InputStream) columnValue, String.valueOf(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    out.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            json.put(columnName, columnValue);
        }
        return json;
    }

    /**
     * Copies every key into the given row under the same name. A key that cannot be read is logged
     * and skipped, and the other keys are still copied.
     */
    public static void convertJSONToRow(JSONObject jsonObject, Row row) {
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                row.set(key, jsonObject.get(key));
            } catch (JSONException e) {
                out.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    /**
     * Same copy as the overload above, but into a new Row created for tableName.
     */
    public static Row convertJSONToRow(String tableName, JSONObject jsonObject) {
        Row row = new Row(tableName);
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                row.set(key, jsonObject.get(key));
            } catch (JSONException e) {
                out.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return row;
    }
}
