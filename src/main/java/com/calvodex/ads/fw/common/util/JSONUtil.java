/*
 * Static helpers that move data between org.json objects and arrays and Java lists, maps, sets,
 * Properties, servlet request parameters, persistence Rows, DataObjects and DataSets, and that
 * sort, merge, compare and search JSON. The class keeps no state besides a shared logger. Many
 * methods catch exceptions, log them and return an empty, partial or null result; others let
 * JSONException escape. Several helpers build on each other: concatJSONArray uses hasObject,
 * appendArrayOfObjects uses the array lookup getJSONObject, the mergeJSON overloads delegate to
 * the two-object merge, and compareJSONObjects and compareJSONArray recurse into each other.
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * Failures in the swallowing helpers are only visible here. The FINE-level messages are below
     * the default logging level, so those failures pass silently unless the level is lowered.
     */
    private static final Logger LOGGER = Logger.getLogger(JSONUtil.class.getName());

    /**
     * Goes through getJSONArray, so each element is stored as its toString() text. For example, a
     * list holding 1 and true yields ["1","true"], not typed values.
     */
    public static String getJSONString(ArrayList arr) {
        return getJSONArray(arr).toString();
    }

    public static JSONArray getJSONArray(ArrayList arr) {
        // A null element makes toString throw. The catch logs at FINE and returns only the
        // elements before it. A null list gives an empty array.
        JSONArray jsonArr = new JSONArray();
        try {
            for (int i = 0; i < arr.size(); i++) {
                jsonArr.put(arr.get(i).toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE,"Exception while getting JSONArray",e);
        }
        return jsonArr;
    }

    public static String getJSONString(Properties props) {
        return getJSONObject(props).toString();
    }

    public static JSONObject getJSONObject(Properties props) {
        JSONObject jsonObj = new JSONObject();
        try {
            // Keys are cast to String. A non-String key throws ClassCastException, which ends the
            // loop and leaves only the entries copied so far. Values are copied as they are.
            for (Enumeration e = props.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                jsonObj.put(key, props.get(key));
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE,"Exception while getting JSONObject",e);
        }
        return jsonObj;
    }

    /**
     * Recurses only into nested JSONObjects, which become nested HashMaps. JSONArray values and
     * the JSONObject.NULL sentinel are stored unchanged. A null input returns null rather than an
     * empty map.
     */
    public static HashMap<Object, Object> convertJSONToHashMap(JSONObject data) {
        HashMap<Object, Object> resultData = null;
        if (data != null) {
            resultData = new HashMap<>();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = data.get(key);
                if (value instanceof JSONObject) {
                    resultData.put(key, convertJSONToHashMap((JSONObject) value));
                } else {
                    resultData.put(key, value);
                }
            }
        }
        return resultData;
    }

    public static JSONArray getJSONArrayFrmListOfHash(List list) {
        JSONArray json = new JSONArray();
        try {
            // Each list element must be a HashMap. Any other element throws ClassCastException,
            // which stops the loop and keeps the objects built so far.
            for (int i = 0; i < list.size(); i++) {
                json.put(new JSONObject((HashMap) list.get(i)));
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE,"Exception while getting getJSONArrayFrmListOfHash",e);
        }
        return json;
    }

    public static <T, U> JSONArray convertToJSONArray(List<Map<T, U>> list) {
        JSONArray result = new JSONArray();
        try {
            // The raw Map is wrapped by the JSONObject map constructor. A null list or a failing
            // entry is logged at SEVERE, and the array built so far is returned.
            for (Map mapData : list) {
                result.put(new JSONObject(mapData));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while converting List to JSONArray",e);
        }
        return result;
    }

    public static String[] getJSONKeys(JSONObject dataObj) {
        try {
            if (dataObj == null) {
                return null;
            }
            // For an empty object names() gives null, so the length call throws and the catch
            // returns null. Both null and empty input therefore yield null rather than an empty
            // array.
            JSONArray keyNames = dataObj.names();
            int len = keyNames.length();
            String[] keys = new String[len];
            for (int i = 0; i < len; i++) {
                keys[i] = (String) keyNames.get(i);
            }
            return keys;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while getting JSONKeys",e);
        }
        return null;
    }

    public static JSONArray getTableDataAsJSON(String tableName, Criteria criteria) {
        JSONArray tableRowsArray = null;
        try {
            // Fetches the rows matching the criteria and converts them with the DataObject
            // overload. A null from that overload (an empty result or a conversion error) becomes
            // an empty array. A DataAccessException from the fetch is the one case that returns
            // null.
            DataObject table = DBHandler.getPersistenceObject().get(tableName, criteria);
            tableRowsArray = getTableDataAsJSON(table, tableName);
            if(tableRowsArray!=null){
                return tableRowsArray;
            }
            else{
                return new JSONArray();
            }
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception while getting tables as JSOn", dae);
        }
        return tableRowsArray;
    }

    public static JSONArray getTableDataAsJSON(DataObject dataObj, String tableName) {
        JSONArray tableRowsArray = null;
        try {
            // An empty DataObject returns null, not an empty array. An error part-way through
            // returns the rows converted so far.
            if (!dataObj.isEmpty()) {
                tableRowsArray = new JSONArray();
                Row row = dataObj.getRow(tableName);
                Iterator rowsIterator = dataObj.getRows(tableName);
                while (rowsIterator.hasNext()) {
                    row = (Row) rowsIterator.next();
                    // Each row becomes one object keyed by column name. A null column value makes
                    // put remove the key, so that column is absent from the row's object.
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
            LOGGER.log(Level.SEVERE, "Exception while getting table data as JSON", e);
        }
        return tableRowsArray;
    }
    
    public static JSONObject getTableFirstRowASJSON(String tableName, Criteria criteria) {
        JSONObject tableData = new JSONObject();
        try {
            // If this fetch throws DataAccessException, tableData still holds the empty object
            // created above. The method therefore returns an empty object in that case, and also
            // when the conversion gives null, never null itself.
            DataObject table = DBHandler.getPersistenceObject().get(tableName, criteria);
            tableData = getTableFirstRowAsJSON(table, tableName);
            if(tableData!=null){
                return tableData;
            }
            else{
                return new JSONObject();
            }
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception while getting First ROW as JSON", dae);
        }
        return tableData;
    }
    
    public static JSONObject getTableFirstRowAsJSON(DataObject dataObj, String tableName) {
        JSONObject tableDataJSON = null;
        try {
            // Reads only the first row of the named table. Returns null when the DataObject is
            // empty. An exception while copying columns returns the columns copied so far.
            if (!dataObj.isEmpty()) {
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
            LOGGER.log(Level.SEVERE, "Exception while getting Rows as JSON", e);
        }
        return tableDataJSON;
    }
    
    public static JSONObject getTableFirstRowInJSON(DataObject dataObj, String tableName, JSONObject tableDataJSON) {
        try {
            // Writes into the caller's object and returns that same instance. Columns overwrite
            // existing keys of the same name. An empty DataObject leaves the object untouched.
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow(tableName);
                Iterator columnsIterator = row.getColumns().iterator();
                while (columnsIterator.hasNext()) {
                    String columnName = (String) columnsIterator.next();
                    Object colValue = row.get(columnName);
                    tableDataJSON.put(columnName, colValue);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while querying first row and converting that as JSON", e);
        }
        return tableDataJSON;
    }
    
    public static JSONObject getTableDataAsJSON(DataObject dataObj, String tableName, String uniqueIdentifier) {
        JSONObject tableRowsArray = null;
        try {
            if (!dataObj.isEmpty()) {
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
                    // Rows are keyed by the text of their identifier column, so a later row with
                    // the same identifier replaces an earlier one. A null identifier value becomes
                    // the key "null".
                    String identifierKey = String.valueOf(row.get(uniqueIdentifier));
                    tableRowsArray.put(identifierKey, tableDataJSON);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while converting table data as JSON", e);
        }
        return tableRowsArray;
    }

    public static JSONObject getJSONObject(JSONArray jsonArr, String key, Object value) {
        try {
            // Linear scan that returns the first object whose value under key has the same string
            // form as value, ignoring case. For example, value 5 matches "5" and "abc" matches
            // "ABC". No match, a non-object element or any other error returns null.
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject json = jsonArr.getJSONObject(i);
                if (json.has(key) && json.get(key).toString().equalsIgnoreCase(value.toString())) {
                    return json;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error Occurred while getting JSONObject from JSONArray",e);
        }
        return null;
    }
   

    public static Properties getProperties(JSONObject jsonObj) {
        Properties props = new Properties();
        try {
            Iterator iterator = jsonObj.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // The inner try lets one failing key be skipped without stopping the rest. Nested
                // objects and arrays are stored as their JSON text.
                try {
                    props.put(key, jsonObj.get(key).toString());
                } catch (Exception e) {
                    LOGGER.log(Level.FINE,"Exception while getting Properties",e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE,"Exception while getting Properties",e);
        }
        return props;
    }

     public static JSONObject convertRequestToJSON(HttpServletRequest req) {
       JSONObject jsonObj = new JSONObject();
        try {
            Map<String, String[]> params = req.getParameterMap();
            for (Map.Entry<String,String[]> entry : params.entrySet()) {   
                String[] v = entry.getValue();
                // A single-valued parameter is stored as a plain String, and a multi-valued one as
                // the String[] itself. Callers must handle both shapes for the same key.
                Object o = (v.length == 1) ? v[0] : v;
                jsonObj.put(entry.getKey(), o);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE,"Exception while converting request to JSON",e);
        }
        return jsonObj;
    } 
     
    public static JSONObject getTableParamsfromJSON(String tableName, JSONObject params) {
        JSONObject tableParamsfromJSON = new JSONObject();
        try {
            // The empty Row is built only to learn the table's column names and column types.
            Row symParamRow = new Row(tableName);
            List<String> columns =symParamRow.getColumns();
            for (String col : columns) {
                // optString yields "" for a missing key, so missing and empty parameters are
                // skipped. Non-string values are converted from their text form into the column's
                // type by MetaDataUtil.convert. Column names are matched case-sensitively.
                if(params.optString(col)!= null && !params.optString(col).isEmpty()){
                  tableParamsfromJSON.put(col, MetaDataUtil.convert(params.optString(col, null), symParamRow.getColumnType(col)));
                }
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getting Table Params from JSON",e);
        }
        return tableParamsfromJSON;
    }
    
    public static JSONArray sortJSONArray(JSONObject jsonObj){
        try {
            List<Integer>list=new ArrayList<Integer>();
            JSONArray resultArray=new JSONArray();
            Iterator itr=jsonObj.keys();
            while(itr.hasNext()){
               // Each key must parse as an int, or the method logs and returns null. Sorting is
               // numeric: keys "10" and "2" give the order 2, 10.
               Integer key=Integer.parseInt((String)itr.next()) ;
               list.add(key);
            }
            Collections.sort(list);
            for(Integer key:list){
            // The lookup uses the re-printed number, so a key such as "01" is looked up as "1",
            // fails, and the whole result becomes null. A value that is not a JSONObject also ends
            // in null.
            resultArray.put(jsonObj.getJSONObject(String.valueOf(key)));

            } 
            return resultArray;
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while Sorting JSONObject",e);

        }
        return null;
    }
    
   
     public static String[] getStringArray(JSONArray arr) throws Exception {
        String[] list = new String[arr.length()];
        // Each element goes through String.valueOf, so JSONObject.NULL becomes "null" and nested
        // values become their JSON text.
        for (int i=0; i<arr.length(); i++)   
            list[i] = String.valueOf(arr.get(i));
        return list;
    } 
    
    public static JSONArray sortStringArray(JSONArray jsonArr,String key,
            boolean isAscending){
        try {
            // Insertion sort done in place on the caller's array, which is also returned. Because
            // the comparison is strict, equal items keep their order. optString makes a missing
            // key compare as "". For example, ascending ["b","A","c"] becomes ["A","b","c"].
            for(int i=1; i<jsonArr.length();i++){
                for(int j=i; j>0; j--){
                 JSONObject jsonObj = jsonArr.getJSONObject(j);
                 JSONObject prevJsonObj = jsonArr.getJSONObject(j-1);
                 if((isAscending?jsonObj.optString(key).compareToIgnoreCase(prevJsonObj.optString(key))<0:jsonObj.optString(key).compareToIgnoreCase(prevJsonObj.optString(key))>0)){
                    jsonArr.put(j,prevJsonObj);
                    jsonArr.put(j-1,jsonObj);
            }
        }    
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception while sorting string array: ",e);
        }
        return jsonArr;
    }
    
    public static JSONArray sortJSONArray(JSONArray jsonArr,String key,
            boolean isAscending){
        try {
            // Same in-place insertion sort, comparing getDouble(key) values. A missing or
            // non-numeric value throws, and the array is returned as far as it got sorted.
            for(int i=1; i<jsonArr.length();i++){
                for(int j=i; j>0; j--){
                 JSONObject jsonObj = jsonArr.getJSONObject(j);
                 JSONObject prevJsonObj = jsonArr.getJSONObject(j-1);
              
                 if((isAscending?jsonObj.getDouble(key)<prevJsonObj.getDouble(key):jsonObj.getDouble(key)>prevJsonObj.getDouble(key))){
                    jsonArr.put(j,prevJsonObj);
                    jsonArr.put(j-1,jsonObj);
            }
        }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sorting JSONArray: ",e);
        }
        return jsonArr;
    }
    
    public static JSONArray sortJSONArrayBasedString(JSONArray jsonArr,String key,
            boolean isAscending){
        try {
            // Uses getString, so a missing key throws and stops the sort part-way. sortStringArray
            // treats a missing key as "" instead.
            for(int i=1; i<jsonArr.length();i++){
                for(int j=i; j>0; j--){
                 JSONObject jsonObj = jsonArr.getJSONObject(j);
                 JSONObject prevJsonObj = jsonArr.getJSONObject(j-1);
              
                 if((isAscending?jsonObj.getString(key).compareToIgnoreCase(prevJsonObj.getString(key))<0:jsonObj.getString(key).compareToIgnoreCase(prevJsonObj.getString(key))>0)){
                    jsonArr.put(j,prevJsonObj);
                    jsonArr.put(j-1,jsonObj);
            }
        }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sorting JSONArray Based String: ",e);
        }
        return jsonArr;
    }
     
    public static JSONArray sortJSONArray(JSONArray jsonArr,String key){
      // Without a direction, numeric sorting is descending.
      return sortJSONArray(jsonArr,key,false);
    }
    
    public static JSONArray concatJSONArray(JSONArray destArr, 
            JSONArray srcArr,boolean... canHaveDulpicate) { 
        try {
            for (int i = 0; i < srcArr.length(); i++) { 
                boolean toBeAdded=true;
                    // With no flag, or a true flag, every source element is appended. With false,
                    // an element is skipped when hasObject finds an equal one in destArr. destArr
                    // grows during the loop, so repeats within srcArr are dropped too: dest [1,2]
                    // plus src [2,3,3] gives [1,2,3].
                    if(canHaveDulpicate.length > 0){
                      toBeAdded= canHaveDulpicate[0]?true:!hasObject(destArr,srcArr.get(i));

                    }
               if(toBeAdded){
                destArr.put(srcArr.get(i));
                }
            } 
        } catch (Exception e) {
           LOGGER.log(Level.SEVERE,"Exception while concatenating JSONArrays",e);
        }
        return destArr; 
    } 

    public static String joinWithSeparator(JSONArray src, String separator) throws org.json.JSONException {
        int len = src.length();
        if (len == 0) {
            return "";
        }
        // Elements are appended through their toString form. ["a",1] with "," gives "a,1", and an
        // empty array gives "".
        StringBuilder sb = new StringBuilder().append(src.get(0));
        for (int i = 1; i < len; i++) {
            sb.append(separator).append(src.get(i));
        }
        return sb.toString();
    }
   
  public static JSONObject appendJSON(JSONObject  obj1, JSONObject obj2) {
      JSONObject retObj = new JSONObject();
      try {
          // Builds a new object, copying obj1 first and then obj2, so obj2 wins on shared keys:
          // {a:1,b:2} with {b:3} gives {a:1,b:3}. Nested values are shared, not copied. A null
          // obj1 ends in an empty result.
          Iterator it = obj1.keys();
          String key;
          while ( it.hasNext() ) {
              key =(String)it.next();
              retObj.put( key, obj1.get(key) );
          }
          it = obj2.keys();
          while ( it.hasNext() ) {
              key = (String)it.next();
              retObj.put( key, obj2.get(key) );
          }
      } catch (Exception e) {
         LOGGER.log(Level.SEVERE,"Exception while appending to JSONObject ",e);
      }
      return retObj; 
  }
  
  public static JSONArray getOrderedJSONArray(JSONObject jsonData){
        JSONArray result = new JSONArray();
        try{
            if(jsonData.length() == 0){//checking whether jsonData is having elements or not
                return result;
            }
            //sort the keys of the JSON data under a sequential order
            JSONArray keys = jsonData.names();
            // Keys are parsed as longs and sorted numerically, and each value is fetched by the
            // re-printed number. A failure keeps the objects added so far, whereas the JSONObject
            // overload of sortJSONArray returns null.
            long[] sortedKeys = new long[keys.length()];
            for(int i = 0 ; i < keys.length() ; i++){
                sortedKeys[i] = keys.getLong(i);
            }
            Arrays.sort(sortedKeys);
            //Adding the jsonData to the result based on the keys sorted above
            for(int i=0;i<sortedKeys.length;i++){
                result.put(jsonData.getJSONObject(""+sortedKeys[i]));
            }
        } catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception while getting ordered JSONArray: ",ex);
        }
        return result;
    }
  
  public static int getJSONLength(JSONObject json)
  {
     int len = 0;
      try {
          // Counts keys by iteration, which gives the same number as length(). A null object is
          // caught and counted as 0.
          Iterator<String> keys = json.keys();
          while (keys.hasNext()) {
              keys.next();
              len++;
          }
      } catch (Exception e) {
         LOGGER.log(Level.SEVERE,"Exception while getting json length",e);
      } 
      return len;
  }
  
  public static Boolean hasObject(JSONArray list,Object keyValue){
      try {
        for (int i = 0; i<list.length(); i++) {
              // Matches by equals. For nested JSONObject or JSONArray elements this compares
              // identity rather than content.
              if (list.get(i).equals(keyValue)) {      
                return true;
            }
        }
      } catch (Exception exp) {
          LOGGER.log(Level.SEVERE,"Exception while checking if object exist in list",exp);
      }
  return false;
  }
  
  public static JSONObject cloneJSON(JSONObject source){
      // toMap turns nested objects and arrays into maps and lists, and the constructor rebuilds
      // them. The copy therefore shares no nested JSONObject with the source.
      return new JSONObject(source.toMap());
  }
  
  public static JSONArray cloneJSON(JSONArray source){
      // Builds a separate top-level array from the source's elements, so adding or removing
      // elements on the copy leaves the source unchanged.
      return new JSONArray(source);
  }
  
  public static JSONObject mergeJSON(JSONObject source, JSONObject target, boolean deepMerge){
      try{
        // Modifies and returns target. A null source returns target unchanged, and a null target
        // returns null.
        if(source == null || target == null){
          return target;
        }
        Iterator iter = source.keys();
        while(iter.hasNext()){
          String key = (String)iter.next();
          Object value = source.get(key);
          // A key missing from target is added. A present key is overwritten, unless deepMerge is
          // set and the source value is an object; then the merge recurses into target's object.
          // Example: source {a:{x:1}} into target {a:{y:2}} gives {a:{x:1,y:2}} when deep and
          // {a:{x:1}} otherwise. If target's value there is not an object, getJSONObject throws
          // and the merge stops.
          if(!target.has(key)){
            target.put(key, value);
          }else{
            if(value instanceof JSONObject && deepMerge){
              JSONObject valueJSON = (JSONObject)value;
              mergeJSON(valueJSON, target.getJSONObject(key), true);
            }else{
              target.put(key, value);
            }
          }
        } 
      }catch(Exception e){
        LOGGER.log(Level.SEVERE, "Exception while merging JSON:", e);
      } 
      return target;
  }
  
  public static JSONObject mergeJSON(String key, JSONObject source, JSONObject target, boolean deepMerge){
      try{
          // Merges source into target's child under key, or stores source itself, not a copy, when
          // the key is absent. A child that is not an object throws, and the error is logged.
          if(target.has(key)){
              JSONObject merged = mergeJSON(source, target.getJSONObject(key), deepMerge);
              target.put(key, merged);
          }
          else{
              target.put(key,source);
          }
      }catch(Exception e){
        LOGGER.log(Level.SEVERE, "Exception while merging JSON:", e);
      } 
      return target;
  }
  
  public static JSONObject mergeJSON(JSONArray source, boolean deepMerge){
      JSONObject merged = new JSONObject();
      try{
          // Folds the elements into a fresh object in index order, so later elements win:
          // [{a:1},{a:2,b:3}] gives {a:2,b:3}. Nested objects from earlier elements are stored by
          // reference, so a deep merge of a later element writes into those same objects in the
          // source array. A non-object element stops the loop.
          for(int i = 0 ; i < source.length() ; i++){
              mergeJSON((JSONObject)source.getJSONObject(i), merged, deepMerge);
          }  
      }catch(Exception e){
        LOGGER.log(Level.SEVERE, "Exception while merging JSON:", e);
      }
      return merged;
  }
  
  public static boolean appendArrayOfObjects(JSONArray source, JSONArray target, String key) throws org.json.JSONException{
      boolean added = false;
      for(int i=0; i<source.length(); i++){
          // Each source element must be an object holding key, or the exception propagates. The
          // lookup swallows its own errors and returns null, which counts as no match. target
          // grows in the loop, so source elements repeating a key value (ignoring case) are
          // appended only once.
          JSONObject obj = JSONUtil.getJSONObject(target, key, (Object)source.getJSONObject(i).get(key));
          if(obj == null){
              added = true;
              target.put(source.get(i));
          }
      }
      // True when at least one element was appended.
      return added;
  }
  
  public static JSONObject rowToJSON(Row row) throws org.json.JSONException
  {
      JSONObject jsonObject = new JSONObject();
      // One key per column name. A null column value removes the key, so that column is absent.
      for(Object columnObject: row.getColumns())
      {
         String columnName = String.valueOf(columnObject);
         jsonObject.put(columnName,row.get(columnName));              
      }
      return jsonObject;
  }
  
   public static JSONObject rowToJSON(Row row,JSONObject jsonObject) throws org.json.JSONException
  {
      // Fills the caller's object and returns it. Columns overwrite keys of the same name.
      for(Object columnObject: row.getColumns())
      {
         String columnName = String.valueOf(columnObject);
         jsonObject.put(columnName,row.get(columnName));              
      }
      return jsonObject;
  }
  
  public static JSONArray longArrayToJsonArray(Long[] longArray){
      JSONArray jsonArray = new JSONArray();
      // Boxed values are appended in order. A null array throws, since nothing here is caught.
      for(Long temp : longArray){
          jsonArray.put(temp);
      }        
      return jsonArray;
     }
 
    public static Long[] toLongArray(JSONArray jsonArray) throws JSONException {
        Long[] array = new Long[jsonArray.length()];
        for (int index = 0; index < jsonArray.length(); index++) {
          // getLong also parses numeric strings, so ["12",3] gives [12,3]. A non-numeric element
          // throws JSONException.
          array[index] =  jsonArray.getLong(index);
        }
        return array;
    }

    public static boolean hasCaseInsensitive(JSONObject json, String key) throws JSONException {
        Iterator<String> it = json.keys();
        // Linear scan over the keys; "Name" matches a lookup of "NAME".
        while (it.hasNext()) {
            String jsonKey = it.next();
            if (jsonKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }
    
    public static String getStringCaseInsensitive(JSONObject json, String key) throws JSONException {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String jsonKey = it.next();
            // If two keys differ only in case, which one is found depends on the object's key
            // iteration order. optString with a null default returns null for a JSON null and the
            // text form for non-string values.
            if (jsonKey.equalsIgnoreCase(key)) {
                return json.optString(jsonKey,null);
            }
        }
        throw new JSONException("Key not found :: " + key);
    }

    public static boolean isJSONValid(String test) {
        try {
            // The array parse runs only when the object parse throws JSONException. For example,
            // "[1,2]" fails as an object and passes as an array. Any other exception is logged and
            // reported as false.
            new JSONObject(test);
        } catch (JSONException ex) {
            // not an object, the string may still be a valid JSONArray
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking string is a valid json ", e);
            return false;
        }
        return true;
    }
    
    public static JSONArray getMatchingJSON(JSONArray nodes, String key, String value) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject nodeDetails = nodes.getJSONObject(i);
            // Case-insensitive match on optString(key, ""), so a missing key matches only when
            // value is "". A null value matches nothing. A non-object element throws.
            if (nodeDetails.optString(key, "").equalsIgnoreCase(value)) {
                array.put(nodeDetails);
            }
        }
        return array;
    }


  public static <T> List<T> convertJSONArrayToList(JSONArray jsonArray) {
        List<T> list = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            // The cast is unchecked, so a wrong element type fails only when the caller reads the
            // element as T. A null array gives an empty list.
            T item = (T) jsonArray.opt(i);
            list.add(item);
        }

        return list;
    }
  
  public static boolean isNullOrEmpty(JSONArray array) {
    return (array == null || array.length() == 0);
}

public static boolean isNullOrEmpty(JSONObject jsonObject)
{
    return (jsonObject == null || jsonObject.length() == 0);
}



public static <T> JSONArray convertListToJSONArray(List<T> list){
  JSONArray result = new JSONArray();
  try{
    // Elements are put as they are. A null list is caught and gives an empty array.
    for(T data : list){
      result.put(data);
    }
  }catch (Exception e){
    LOGGER.log(Level.SEVERE, "Exception while converting List to JSONArray", e);
  }
  return result;
}
/**
 * method to remove object at a specific position in JSONArray
 * @param jsonArray unmodifiedJsonArray
 * @param position Index of the objectToRemove
 * @return filtered JsonArray
 */
 public static JSONArray removeObjectFromJsonArray(JSONArray jsonArray, int position){
      try{
      JSONArray response = new JSONArray();

      // Copies every other element into a new array and leaves the input unchanged: [a,b,c] at
      // position 1 gives [a,c]. An out-of-range position copies everything. On an error the
      // original array is returned.
      for(int i=0;i<jsonArray.length();i++){
        if(i==position){
          continue;
        }
        response.put(jsonArray.get(i));
      }

      return response;
    }catch (Exception e){
    LOGGER.log(Level.SEVERE, "Exception while removing element from JSONArray", e);
    }
    return jsonArray;
  }

  public static Object[] toArray(JSONArray jarr) throws JSONException{
    Object retArr[] = null;
    // A null array returns null, not an empty array.
    if(jarr != null){
      retArr = new Object[jarr.length()];
      for (int i=0; i<jarr.length(); i++){
        retArr[i] = jarr.get(i);
      }
    }
    return retArr;
  }
  
  public static void safePut(JSONObject json, String key, Object value){
      try{
          // Any failure of put is swallowed, such as a null key or a non-finite double, and the
          // caller gets no sign that the key was not set.
          json.put(key, value);
      }catch(Exception ex){}
  }
  
  public static List<Long> toLongList(JSONArray jsonArray) throws JSONException{
    List<Long> list = new ArrayList<Long>();
    // A null array gives an empty list. Numeric strings are parsed, and a non-numeric element
    // throws.
    if(jsonArray != null){
      for (int i=0; i<jsonArray.length(); i++){
        list.add(jsonArray.getLong(i));
      }
    }
    return list;
  }
 
   public static JSONObject mergeJSONObject(JSONObject dst, JSONObject tomerge){
    // Shallow overwrite into dst in place, where appendJSON makes a new object. Nothing is caught,
    // so a null tomerge throws.
    Iterator<String> keyItr = tomerge.keys();
    while(keyItr.hasNext()){
      String key = keyItr.next();
      dst.put(key,tomerge.get(key));
    }
    return dst;
  }
  
   public static String[] toStringArray(JSONArray jsonArray) throws JSONException {
    String[] array = new String[jsonArray.length()];
    for (int index = 0; index < jsonArray.length(); index++) {
      // A missing or null element becomes "", and non-string elements become their text form.
      array[index] = jsonArray.optString(index, "");
    }
    return array;
  }
  
  public static Object[] getObjectArray(JSONArray array) throws Exception{
        Object[] objArr = new Object[array.length()];
        for(int i=0 ; i<array.length() ; i++ ){
            objArr[i] = array.get(i);
        }
        return objArr;
    }

    public static JSONObject datasetToJson(DataSet ds,ADSResourceBundle... rb) throws Exception{
    // Only the first extra bundle is used. Without one, the bundle from I18N.getInstance() is
    // taken.
    ADSResourceBundle rb1 = rb.length > 0 ? rb[0] : I18N.getInstance().getBundle();
		return datasetToJson(ds,new JSONObject(),rb1);
	}

    public static int getCountInJSONArray(JSONArray jsonArray, String key, String value,boolean isRemoveString){
        int count=0;
        for(int i=0;i<jsonArray.length();i++){
            // Exact, case-sensitive match on optString(key, ""), where getMatchingJSON ignores
            // case. When isRemoveString is set, the key is also removed from each matching object
            // in place. Example: [{t:"x"},{t:"y"},{t:"x"}] with "x" and removal gives 2, and both
            // matches lose t.
            if(value.equals(jsonArray.getJSONObject(i).optString(key,""))){
                if(isRemoveString){
                jsonArray.getJSONObject(i).remove(key);
                }
                count++;
            }
        }return count;
    }
    
    public static <T> JSONArray setTOJSONArray(Set<T> set) {
        JSONArray jsonArray = new JSONArray();
        // Element order follows the set's iteration order.
        for (T str : set) {
            jsonArray.put(str);
        }
        return jsonArray;
    }
    
    public static JSONObject datasetToJson(DataSet ds,JSONObject json,ADSResourceBundle rb) throws Exception{
		// Column indexes run from 1 to getColumnCount. Values come from whichever row the DataSet
		// is on, since this method never advances it.
		for(int i = 1; i<= ds.getColumnCount(); i++){
			String columnName = ds.getColumnName(i);
			Object columnValue = ds.getValue(i);
                    // ByteArrayInputStream values are read as UTF-8 text. If reading fails, the
                    // stream object itself is stored. Other value types are stored unchanged, and
                    // a null value leaves the key out.
                    if(columnValue instanceof ByteArrayInputStream ){
                    try {
                        columnValue = IOUtils.toString((InputStream)columnValue,StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Exception while converting data set to json", e);
                    }
                    }
			json.put(columnName, columnValue);
		}
		return json;
	}
    
    public static void convertJSONToRow(JSONObject jsonObject,Row row){
        // Keys are used verbatim as column names. A JSON null reaches the row as the
        // JSONObject.NULL object, not Java null. Only JSONException is caught per key.
        Iterator<String> keys=jsonObject.keys();
        while(keys.hasNext()){
            String key=keys.next();
            try {
                row.set(key,jsonObject.get(key));
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Exception while converting JSON to row", e);
            }
        }
    }
    
    public static Row convertJSONToRow(String tableName,JSONObject jsonObject){
        // Same copying as the overload above, into a new Row for tableName.
        Row row = new Row(tableName);  
        Iterator<String> keys=jsonObject.keys();
        while(keys.hasNext()){
            String key=keys.next();
            try {
                row.set(key,jsonObject.get(key));
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Exception while converting json to row", e);
            }
        }
        return row;
    }
    
    public static JSONObject convertToJSONObject(JSONArray arr) {
        JSONObject json = new JSONObject();
        try {
            for (int index = 0; index < arr.length(); index++) {
                // Keys are the indexes as text: [a,b] becomes {"0":a,"1":b}. A null element
                // removes its key. getOrderedJSONArray turns such an object back into an array
                // when its elements are JSONObjects.
                json.put(String.valueOf(index), (Object) arr.opt(index));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while converting array to JSOn object", e);
        }
        return json;
    }

    public static JSONObject loadJSONObjectFromFile(String filePath) throws Exception {
        File jsonFile = new File(filePath);
        // A missing file gives null instead of an exception.
        return jsonFile.exists() ? loadJSONObjectFromFile(jsonFile) : null;
    }

    public static JSONObject loadJSONObjectFromFile(File jsonFile) throws IOException, JSONException {
        String fileToString = FileUtil.fileToString(jsonFile, false);
        // Only zero-length content returns null. Whitespace-only text reaches the parser and
        // throws JSONException.
        if (fileToString.isEmpty()) {
            return null;
        }
        return new JSONObject(fileToString);
    }

    public static void removeExcludeData(JSONArray jsonArray, List<String> excludeData){
        for (int i = 0; i < jsonArray.length(); i++) {
            // Removes the keys only from JSONObjects that are direct elements of this array,
            // changing them in place. Arrays nested inside those objects are not visited.
            if(jsonArray.get(i) instanceof JSONObject){
                JSONObject product = jsonArray.getJSONObject(i);
                for (String param : excludeData) {
                    product.remove(param);
                }
            }
        }
    }

    public static void removeExcludeData(JSONObject jsonObject, List<String> excludeData) {
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = String.valueOf(keys.next());
            // Walks nested objects and arrays, but keys are removed only from objects sitting
            // directly in some array. Example: {list:[{id:1,s:2}], meta:{s:3}} with exclude [s]
            // removes s from the list item, while meta keeps it.
            if (jsonObject.get(key) instanceof JSONArray) {
                JSONUtil.removeExcludeData(jsonObject.getJSONArray(key), excludeData);
            } else if (jsonObject.get(key) instanceof JSONObject) {
                JSONUtil.removeExcludeData(jsonObject.getJSONObject(key), excludeData);
            }
        }
    }

    public static long sumOfJSONArray(JSONArray array) {
        long sum = 0;
        for (int i = 0; i < array.length(); i++) {
            // getLong parses numeric strings: ["2",3] sums to 5. The long sum wraps silently on
            // overflow, and a non-numeric element throws.
            sum += array.getLong(i);
        }
        return sum;
    }

    public static JSONArray getOrAddJSONArray(JSONObject json, String key){
        JSONArray jsonArray;
        // The new array is stored in json before it is returned, so later additions by the caller
        // appear in json. An existing non-array value makes getJSONArray throw.
        if(json.has(key)){
            jsonArray = json.getJSONArray(key);
        }
        else{
            jsonArray = new JSONArray();
            json.put(key,jsonArray);
        }
         return jsonArray;
    }
    
    public static JSONObject getOrAddJSONObject(JSONObject json, String key){
        JSONObject jsonObject;
        // Same get-or-create rule as getOrAddJSONArray, for objects.
        if(json.has(key)){
            jsonObject = json.getJSONObject(key);
        }
        else{
            jsonObject = new JSONObject();
            json.put(key, jsonObject);
        }
         return jsonObject;
    }

    public static Properties getPropFromJson(JSONObject jsonObject) {
        Properties prop = new Properties();
        for (String key : jsonObject.keySet()) {
            ArrayList array = new ArrayList();
            Object value = jsonObject.get(key);
            // Each value becomes an ArrayList. Array elements are flattened one level and a scalar
            // becomes a one-element list: {a:[1,2], b:"x"} gives a=[1,2] and b=["x"].
            // getProperties stores strings instead.
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    array.add(((JSONArray) value).get(i));
                }
            }
            else
                array.add(value);

            prop.put(key, array);
        }
        return prop;
    }
    public static ArrayList getArrayListFromJson(JSONArray array) {
        // Null or empty input throws, whereas convertJSONArrayToList returns an empty list.
        if (array == null || array.length() == 0)
            throw new RuntimeException("jsonarray is null or empty");

        ArrayList arrayList = new ArrayList();
        for (int idx = 0; idx < array.length(); idx++) {

            arrayList.add(array.get(idx));
        }
        return arrayList;

    }

    public static String getJsonStringWithOutEscChar(String str) {

        if (str == null)
            return null;

        String[] chars = {"'"};
        String ret = str;

        for (String s : chars) {

            if (ret.contains(s)) {
                // replaceAll treats the pattern as a regex, which "'" is safe as, but other
                // characters added to chars may need quoting. The doubled backslash is needed
                // because a single backslash is special in the replacement string.
                ret = ret.replaceAll(s, "\\\\" + s);//prefixes each ' with a backslash
            }
        }
        return ret;
    }

    public static List<Long> convertJSONArrayToListOfLong(JSONArray jsonArrayToConvert) {
        List<Long> listToReturn = new ArrayList();
        try {
            // A non-numeric element is logged and ends the loop, keeping the longs read so far. A
            // null array is not caught.
            for (int index = 0; index < jsonArrayToConvert.length(); index++) {
                listToReturn.add(jsonArrayToConvert.getLong(index));
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception while converting json array to list", e);
        }

        return listToReturn;
    }
    
    public static HashMap<String, String> convertJSONToMap(JSONObject jsonObject) {
        HashMap<String, String> map = new HashMap();
        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            // optString turns nested objects and arrays into JSON text and a JSON null into "".
            String value = jsonObject.optString(key);
            map.put(key, value);
        }
        return map;
    }
    
    //*Compare two jsons and find whether one is a subset of another*//
    public static boolean isSubset(JSONObject superset, JSONObject subset) throws org.json.JSONException {
        // superset may have extra keys, and an empty subset is always contained. Values are
        // compared with equals, so nested JSON values match only when they are the same instance.
        // Different number types, such as Integer 1 and Long 1, also do not match.
        for (Iterator it = subset.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            if (!superset.has(key) || !superset.get(key).equals(subset.get(key))) {
                return false;
            }
        }
        return true;
    }
    
   public static boolean isDuplicatePresent(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            // Duplicates are found with equals and hashCode, which for JSONObject or JSONArray
            // elements means the same instance. Null or empty input gives false.
            HashSet<Object> hashSet = new HashSet<Object>();
            for (Object obj : jsonArray) {
                if (!hashSet.add(obj)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static  Set<Object> jsonArrayToSet(JSONArray jsonArray){
      Set<Object> set = new HashSet<Object>();
      for( int i=0; i<jsonArray.length(); i++ ){
        // Equal elements collapse to one entry.
        set.add(jsonArray.get(i));
      }
      return set;
    }

    public static  Set<Long> jsonArrayToSetLong(JSONArray jsonArray){
      Set<Long> set = new HashSet<Long>();
      for( int i=0; i<jsonArray.length(); i++ ){
        // getLong parses numeric strings, so "5" and 5 collapse into one entry.
        set.add(jsonArray.getLong(i));
      }
      return set;
    }

    public static Object checkAndGetJSONNull(Object value) {
        // put removes a key when given Java null, so mapping null to JSONObject.NULL keeps the key
        // with a JSON null value.
        return (value == null) ? JSONObject.NULL : value;
    }

    public static Boolean isValidJSONObject(String jsonString) {
        try {
            // Only JSONException counts as invalid. Other exceptions propagate, whereas
            // isJSONValid also catches those.
            new JSONObject(jsonString);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    public static Boolean isValidJSONArray(String jsonString) {
        try {
            new JSONArray(jsonString);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    // JSON Comparison
    public static boolean compareJSONObjects(JSONObject json1, JSONObject json2) {
        boolean result;
        if (json1 == null && json2 == null) {
            result = true;
        }
        else if (json1 == null || json2 == null) {
            result = false;
        }
        else {
            // Key sets must be equal. Nested objects and arrays are compared by content through
            // mutual recursion, and other values by equals. So Integer 1 and Double 1.0 differ,
            // while two JSONObject.NULL values are equal. Two nulls are equal; one null is not
            // equal to an object.
            if (json1.keySet().equals(json2.keySet())) {
                result = true;
                for (String key : json1.keySet()) {
                    Object value1 = json1.get(key);
                    Object value2 = json2.get(key);

                    if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                        if (!compareJSONObjects((JSONObject) value1, (JSONObject) value2)) {
                            return false;
                        }
                    }
                    else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
                        if (!compareJSONArray((JSONArray) value1, (JSONArray) value2)) {
                            return false;
                        }
                    }
                    else if (!value1.equals(value2)) {
                        return false;
                    }
                }
            }
            else {
                result = false;
            }
        }

        return result;
    }

    // Function to compare two JSONArrays
    public static boolean compareJSONArray(JSONArray json1, JSONArray json2) {
        boolean result;
        if (json1 == null && json2 == null) {
            result = true;
        }
        else if (json1 == null || json2 == null) {
            result = false;
        }
        else {
            // Same lengths are required and order matters, so [1,2] and [2,1] differ. Elements are
            // compared pairwise with the same rules as compareJSONObjects.
            if (json1.length() != json2.length()) {
                result = false;
            }
            else {
                result = true;
                for (int i = 0; i < json1.length(); i++) {
                    Object value1 = json1.get(i);
                    Object value2 = json2.get(i);

                    if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                        if (!compareJSONObjects((JSONObject) value1, (JSONObject) value2)) {
                            return false;
                        }
                    }
                    else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
                        if (!compareJSONArray((JSONArray) value1, (JSONArray) value2)) {
                            return false;
                        }
                    }
                    else if (!value1.equals(value2)) {
                        return false;
                    }
                }
            }
        }

        return result;
    }

    public static JSONObject convertKeysToUppercase(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        // The no-argument toUpperCase uses the default locale. Keys that differ only in case
        // collide, and the one iterated last wins. Only nested objects are converted, so objects
        // inside arrays keep their keys.
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);

            // Check if value is a JSONObject, recursively convert it
            if (value instanceof JSONObject) {
                result.put(key.toUpperCase(), convertKeysToUppercase((JSONObject) value));
            }
            else {
                result.put(key.toUpperCase(), value);
            }
        }
        return result;
    }

    public static JSONObject convertKeysToLowercase(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        // Same rules as convertKeysToUppercase, with lower case.
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);

            // Check if value is a JSONObject, recursively convert it
            if (value instanceof JSONObject) {
                result.put(key.toLowerCase(), convertKeysToLowercase((JSONObject) value));
            }
            else {
                result.put(key.toLowerCase(), value);
            }
        }
        return result;
    }

    public static List<Long> jsonArrayOfJSONObjectsToLongList(JSONArray jsonArray, String key) throws JSONException {
        List<Long> list = new ArrayList<>();
        // A null or empty array, or a null key, returns an empty list.
        if ((jsonArray == null || jsonArray.length() < 1) || key == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            Object obj = jsonArray.get(i);
            // Every element must be a JSONObject, or the cast throws. Objects without the key are
            // skipped.
            JSONObject json = (JSONObject) obj;
            if (json.has(key)) {
                list.add(json.getLong(key));
            }
        }
        return list;
    }

    public static Set<Long> convertJSONArrayToSetOfLong(JSONArray jsonArrayToConvert) {
        Set<Long> setToReturn = new HashSet<>();
        try {
            // A non-numeric element is logged and ends the loop, returning the longs read so far.
            for (int index = 0; index < jsonArrayToConvert.length(); index++) {
                setToReturn.add(jsonArrayToConvert.getLong(index));
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception while converting json array to list", e);
        }
        return setToReturn;
    }

    public static int findIndexInArray(JSONArray array, String target)
    {
        for (int i = 0; i < array.length(); i++)
        {
            // Returns the first exact, case-sensitive match. getString throws for a non-string
            // element.
            if (target.equals(array.getString(i)))
            {
                return i; // Found the string at index i
            }
        }
        return -1; // String not found
    }
    public static JSONArray insertElementAt(JSONArray array, Object newElement, int index)
    {
        JSONArray result = new JSONArray();
        // Valid indexes run from 0 through length inclusive. Inserting at length appends: [a,b]
        // with x at 1 gives [a,x,b], and at 2 gives [a,b,x]. The input array is left unchanged.
        if ((index < 0) || (index > array.length()))
        {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < array.length(); i++)
        {
            if (i == index)
            {
                result.put(newElement);
            }
            result.put(array.get(i));
        }
        if (index == array.length())
        {
            result.put(newElement);
        }
        return result;
    }

}
