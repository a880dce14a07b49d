/*
 * Stores, reads and formats the current user's choice of visible fields for each log type. Saving
 * replaces the user's rows for the given log types with new prioritized rows, then passes them and
 * a log-type-name-to-field-names map to the field adapter. Reads join the user's selection query
 * with the log type and field catalog DataObject from LogtypeFieldUtil, and fall back to the
 * catalog's IS_VIEW_FIELD defaults when a log type has no saved selection. A per-instance cache of
 * log type to field names backs the per-log lookups used when rendering results. Data access and
 * other failures are logged and rethrown as BaseStatusCode 7429 or 65535.
 */
package com.calvodex.ads.fw.common.search.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldHandler;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.adapters.FieldAdapter;
import com.calvodex.ads.fw.common.search.util.FieldSelectionUtil;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldSelectionHandler {

    private static final Logger LOGGER = Logger.getLogger(FieldSelectionHandler.class.getName());
    /**
     * Cache of log type string to field names for the current user, filled on the first
     * getLogTypeVsFields call and kept for this instance's lifetime; updateSelColumns does not
     * reset it, so only a new handler sees a newly saved selection.
     */
    private HashMap<String, ArrayList<String>> logTypeVsFields = null;

    /**
     * Loads the fields saved with a saved search and applies them as the user's selection through
     * the JSONObject overload.
     */
    public void updateSelColumns(Long saveSearchId) throws Exception {
        try {
            SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
            updateSelColumns(saveSearchHandler.getAllSavedFields(saveSearchId));
        } catch (BaseStatusCode bsc) {
            // A BaseStatusCode whose status code equals that of code 7426 is swallowed, so the
            // call returns without changing anything; any other status is rethrown.
            if (!bsc.getStatusCode().equalsIgnoreCase(BaseStatusCode.getBaseStatusCode(7426).getStatusCode())) {
                throw bsc;
            }
        }
    }

    /**
     * Expects keys that are log type IDs and values that are comma-separated field IDs, e.g.
     * {"3":"12,15"}; the list order becomes the PRIORITY order of the stored rows.
     */
    public void updateSelColumns(JSONObject selectedFields) throws BaseStatusCode {
        try {
        	FieldAdapter logTypeFieldAdapter = SearchDataFactory.getLogTypeFieldImpl(true);
        	HashMap<String,ArrayList<String>> fieldMap = new HashMap<>();
        	
            // The user's previous rows are deleted only for the log types named in the input, so
            // selections for other log types stay as they were.
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSLogTypeVsFieldVsUser");
            deleteQuery.addJoin(new Join("ADSLogTypeVsFieldVsUser", "ADSLogTypeVsFields", new String[]{"MAP_ID"}, new String[]{"MAP_ID"}, 2));
            // The log type column lives on ADSLogTypeVsFields, which is why the delete needs the
            // MAP_ID join added above.
            Criteria deleteCriteria = (new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "USER_ID"), UserHandler.getUserId(), 0)).and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), new ArrayList(selectedFields.keySet()).toArray(), 8));
            deleteQuery.setCriteria(deleteCriteria);
            DBHandler.getPersistenceObject().delete(deleteQuery);

            // Catalog of log types, fields and their MAP_ID links; every ID lookup below resolves
            // against this one DataObject instead of querying per field.
            DataObject availableFieldsDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true);
            DataObject updateSelectedFieldsDO = new WritableDataObject();

            Iterator<String> logTypesIterator = selectedFields.keys();
            
            while (logTypesIterator.hasNext()) {
                String logTypeID = logTypesIterator.next();
                Row logTypeRow = availableFieldsDO.getRow("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), logTypeID, 0));
                // A log type ID missing from the catalog gives a null row here, and the resulting
                // exception ends up as status 65535.
                String logTypeName = (String) logTypeRow.get("NAME");

                int order = 0;
                // optString yields an empty string for a missing value, and splitting it gives one
                // empty token that the parse below skips.
                String[] selectedFieldsList = selectedFields.optString(logTypeID).split(",");
                ArrayList<String> fieldNameList = new ArrayList<>();
                for (String s : selectedFieldsList) {
                    long fieldID;
                    try {
                        fieldID = Long.parseLong(s);
                    } catch (Exception ex) {
                        // Tokens that are not numbers are skipped without error, so "12,abc,15"
                        // stores fields 12 and 15.
                        continue;
                    }
                    Row logFieldRow = availableFieldsDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, 0));
                    String fieldName = (String) logFieldRow.get("NAME");
                    Row selectedFieldsRow = new Row("ADSLogTypeVsFieldVsUser");
                    Criteria mapIdCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID, 0);
                    mapIdCrit = mapIdCrit.and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldID, 0));
                    // The MAP_ID row ties this field to this log type; a field not linked to the
                    // log type gets no stored row.
                    Row logtypeVsFieldRow = availableFieldsDO.getRow("ADSLogTypeVsFields", mapIdCrit);

                    LOGGER.log(Level.FINER, "logtypeVsFieldRow : {0} for logtypeId : {1} fieldId : {2}", new Object[]{logtypeVsFieldRow, logTypeID, fieldID});
					if (logtypeVsFieldRow != null) {
						selectedFieldsRow.set("MAP_ID", logtypeVsFieldRow.get("MAP_ID"));
                        // order only advances when a row is added, so priorities stay consecutive
                        // from 0 even if some fields have no mapping.
                        selectedFieldsRow.set("PRIORITY", order++);
                        selectedFieldsRow.set("USER_ID", UserHandler.getUserId());
                        updateSelectedFieldsDO.addRow(selectedFieldsRow);
					}
                    LOGGER.log(Level.FINER, "updated row selectedFieldsRow : {0}", selectedFieldsRow);
                    // The name is recorded whether or not a row was stored, so fieldMap can list a
                    // field that has no ADSLogTypeVsFieldVsUser row.
                    fieldNameList.add(fieldName);
                }
                // fieldMap is keyed by log type NAME, while the deletion and stored rows use log
                // type IDs.
                fieldMap.put(logTypeName,fieldNameList);
            }
            // The adapter receives the new rows, the user ID, the name map and the original log
            // type IDs; the earlier delete has already run, so if this step fails the old rows for
            // these log types are gone.
            logTypeFieldAdapter.writeDataObject(updateSelectedFieldsDO, UserHandler.getUserId(), fieldMap, selectedFields.keySet());
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while updating selected Fields", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while updating selected Fields", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Returns every catalog log type ID mapped to field IDs: the user's saved fields when any
     * exist, otherwise the log type's IS_VIEW_FIELD defaults.
     */
    public HashMap<Long, ArrayList<Long>> getCurrentUserFields() throws BaseStatusCode{
        try {
            DataObject selectedFieldsDO = DBHandler.getPersistenceObject().get(FieldSelectionUtil.getSelectedFieldQuery(UserHandler.getUserId().longValue()));            
            HashMap<Long, ArrayList<Long>> selectedFieldsMap = new HashMap<>();
            
            DataObject logtypeFieldDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true);
            
            Iterator logTypesIterator = logtypeFieldDO.getRows("ADSLogTypes");
            while(logTypesIterator.hasNext()){
                Row logTypeRow= (Row) logTypesIterator.next();
                if(logTypeRow != null){
                    long logTypeID = (long)logTypeRow.get("LOGTYPE_ID");
                    ArrayList<Long> fields = new ArrayList();
                    // The filter names a column of ADSLogTypeVsFields while reading
                    // ADSLogTypeVsFieldVsUser rows; it relies on the selection query's joined
                    // tables being present in the same DataObject.
                    Iterator selectedFieldsIterator = selectedFieldsDO.getRows("ADSLogTypeVsFieldVsUser",new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID, 0));
                    
                    while(selectedFieldsIterator.hasNext())
		    {
                        Row selectedFieldsRow = (Row)selectedFieldsIterator.next();
			long mapID = (long)selectedFieldsRow.get("MAP_ID");
                        Row userSelectedFields = selectedFieldsDO.getRow("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), mapID, 0));
                        if(userSelectedFields!= null)
                        {
                            // The field row is looked up through the joined MAP_ID, so FIELD_ID
                            // comes from the user's selection DataObject and not from the catalog.
                            Row fieldRow = selectedFieldsDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), mapID, 0));
                        
                            Long fieldId = (Long)fieldRow.get("FIELD_ID");
                            fields.add(fieldId);
                        }
		    }
                    
                    // Fallback to defaults happens only when the user has no saved field for this
                    // log type, so log types are never returned with an empty list unless they
                    // also have no view fields.
                    if(fields.isEmpty()){
                        Iterator defaultFieldsIterator = logtypeFieldDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID, 0).and(Column.getColumn("ADSLogTypeVsFields", "IS_VIEW_FIELD"), true, 0));
                            while(defaultFieldsIterator.hasNext()){
                                Row defaultFieldRow = (Row) defaultFieldsIterator.next();
                                long fieldID = (long)defaultFieldRow.get("FIELD_ID");
                                // Looks up the ADSFields row only to read back the same FIELD_ID
                                // already held in fieldID; a field ID missing from ADSFields makes
                                // fieldRow null and ends in status 65535.
                                Row fieldRow = logtypeFieldDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, 0));
                                Long fieldId = (Long)fieldRow.get("FIELD_ID");
                                fields.add(fieldId);
                            }
                    }
                    selectedFieldsMap.put(logTypeID,fields);
                }  
            }
            return selectedFieldsMap;
        }catch(BaseStatusCode baseStatusCode){
            throw baseStatusCode;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting selected fields", e);
            throw  BaseStatusCode.getBaseStatusCode(65535);
        }
    }
    
    /**
     * Builds one JSON object with FIELD_SELECTION_LOG_TYPES and AVAILABLE_FIELDS from the log type
     * cache, plus SELECTED_FIELDS from the user's saved choice.
     */
    public JSONObject getFormattedFieldDetails() throws BaseStatusCode {
        try {
        	JSONObject selectedFields = new JSONObject();

            DataObject logTypeFieldDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true);
            Iterator<?> logtypeIterator = logTypeFieldDO.getRows("ADSLogTypes");

            SelectQuery selectQuery =FieldSelectionUtil.getSelectedFieldQuery(UserHandler.getUserId());
            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
            // The formatted selection is keyed by SERVER_VALUE, so each catalog row is matched by
            // that value and re-keyed by its LOGTYPE_ID string.
            HashMap<String, ArrayList<String>> userLogTypeVsFields = FieldSelectionUtil.formattedSelectedFields(dataObject);
            while(logtypeIterator.hasNext()){
                Row logtype= (Row) logtypeIterator.next();
                Long logTypeId = (Long) logtype.get("LOGTYPE_ID");
                String logtypeServerValue =(String)logtype.get("SERVER_VALUE");
                // Unlike getCurrentUserFields, log types without a saved selection are left out of
                // SELECTED_FIELDS rather than filled with defaults.
                if(userLogTypeVsFields.containsKey(logtypeServerValue)){
                	List<String> logTypeSelectedFields = userLogTypeVsFields.get(logtypeServerValue);
                	selectedFields.put(String.valueOf(logTypeId), logTypeSelectedFields);
                }
            }

        	JSONObject logTypeFieldDetails = SearchDataFactory.getLogTypeCacheImpl().getLogTypeFieldDetails(logTypeFieldDO);
        	

            JSONObject formattedFieldDetails = new JSONObject();
            formattedFieldDetails.put("FIELD_SELECTION_LOG_TYPES", logTypeFieldDetails.getJSONArray("FIELD_SELECTION_LOG_TYPES"));
            formattedFieldDetails.put("AVAILABLE_FIELDS", logTypeFieldDetails.getJSONObject("AVAILABLE_FIELDS"));
            formattedFieldDetails.put("SELECTED_FIELDS", selectedFields);
            return formattedFieldDetails;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting available Fields", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while getting available Fields", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }

    }

    /**
     * Returns a JSON object of log type ID string to an array of {id, title} objects, using the
     * same saved-or-default rule as getCurrentUserFields.
     */
    public JSONObject getFormattedSelectedLogTypeVsFields() throws BaseStatusCode {
        try {
            JSONObject selectedFieldsMap = new JSONObject();
            DataObject logtypeDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true);
            DataObject selectedFieldsDO = DBHandler.getPersistenceObject().get(FieldSelectionUtil.getSelectedFieldQuery(UserHandler.getUserId().longValue()));
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();

            Iterator logTypesIterator = logtypeDO.getRows("ADSLogTypes");
            while(logTypesIterator.hasNext()){
                Row logTypeRow= (Row) logTypesIterator.next();
                long logTypeID = (long)logTypeRow.get("LOGTYPE_ID");
                JSONArray fields = new JSONArray();
                Iterator selectedFieldsIterator = selectedFieldsDO.getRows("ADSLogTypeVsFieldVsUser",new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID, 0));
                
                while(selectedFieldsIterator.hasNext())
                {
                    Row selectedFieldsRow = (Row)selectedFieldsIterator.next();
                    long mapID = (long)selectedFieldsRow.get("MAP_ID");
                    Row userSelectedFields = selectedFieldsDO.getRow("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), mapID, 0));
                    if(userSelectedFields!= null)
                    {
                        Row fieldRow = selectedFieldsDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), mapID, 0));
                        Long fieldID = (Long)fieldRow.get("FIELD_ID");

                        boolean isPredefined =  (Boolean)fieldRow.get("IS_PREDEFINED");
                        JSONObject fieldObject = new JSONObject();
                        fieldObject.put("id",fieldID);
                        try {
                            // Predefined fields store a resource key in DISPLAY_NAME and get the
                            // localized text; custom fields show DISPLAY_NAME as it is.
                            if (isPredefined) {
                                fieldObject.put("title", adsResourceBundle.getString((String) fieldRow.get("DISPLAY_NAME")));
                            }else{
                                fieldObject.put("title", fieldRow.get("DISPLAY_NAME"));
                            }
                        } catch (MissingResourceException ignored){
                            fieldObject.put("title",fieldRow.get("DISPLAY_NAME"));
                        }
                        
                        fields.put(fieldObject);
                    }
                }
                
                // Defaults are built with the same title rules, so the caller cannot tell saved
                // fields from IS_VIEW_FIELD defaults.
                if(fields.length() == 0) {
                    Iterator defaultFieldsIterator = logtypeDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID, 0).and(Column.getColumn("ADSLogTypeVsFields", "IS_VIEW_FIELD"), true, 0));
                    while (defaultFieldsIterator.hasNext()) {
                        Row defaultFieldRow = (Row) defaultFieldsIterator.next();
                        long fieldID = (long) defaultFieldRow.get("FIELD_ID");
                        Row fieldRow = logtypeDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, 0));
                        JSONObject fieldObject = new JSONObject();
                        boolean isPredefined =  (Boolean)fieldRow.get("IS_PREDEFINED");
                        fieldObject.put("id", fieldID);
                        try {
                            if (isPredefined) {
                                fieldObject.put("title", adsResourceBundle.getString((String) fieldRow.get("DISPLAY_NAME")));
                            } else {
                                fieldObject.put("title", fieldRow.get("DISPLAY_NAME"));
                            }
                        } catch (MissingResourceException ignored){
                            fieldObject.put("title",fieldRow.get("DISPLAY_NAME"));
                        }
                        fields.put(fieldObject);
                    }
                }
                
                
                selectedFieldsMap.put(String.valueOf(logTypeID), fields);
                
            }
            return selectedFieldsMap;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting available Fields", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while getting available Fields", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }

    }

    /**
     * Lists every row of ADSLogTypes ordered by PRIORITY, each as {id: SERVER_VALUE, logtype_id,
     * title: NAME}; this reads the table directly instead of the catalog used by the other
     * methods.
     */
    public List getAllFormattedLogTypes() throws BaseStatusCode {
        try {
        List<JSONObject> logtypes = new ArrayList<>();
        SelectQueryImpl searchLogTypes = new SelectQueryImpl(new Table("ADSLogTypes"));
        searchLogTypes.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
        searchLogTypes.addSortColumn(new SortColumn("ADSLogTypes", "PRIORITY", true));

        DataObject dataObject = DBHandler.getPersistenceObject().get(searchLogTypes);
        Iterator<?> logtypeIterator = dataObject.getRows("ADSLogTypes");
            while(logtypeIterator.hasNext()){
                Row logtype= (Row) logtypeIterator.next();

                JSONObject logtypeObject = new JSONObject();
                logtypeObject.put("id", logtype.get("SERVER_VALUE"));
				logtypeObject.put("logtype_id", logtype.get("LOGTYPE_ID"));
                logtypeObject.put("title", (String)logtype.get("NAME"));

                logtypes.add(logtypeObject);
        }

            return logtypes;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting all logtypes", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while getting all logtypes", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Chooses the field order used to render one log: the fixed unknown-type list when no log type
     * is found, the user's fields for the type, or the log's own keys as a last resort.
     */
    public Iterator getSelectedFieldsIterator(JSONObject log) throws Exception {
        String logType = SearchDataFactory.getLogTypeFieldImpl(false).getLogType(log);
    	if(logType == null){
			return SearchDataFactory.UNKNOWN_LOGTYPE_FIELDS.iterator();
		}
        ArrayList viewFields = getLogTypeVsFields().get(logType);
        if(viewFields == null){
            // The cache may hold a differently cased name, so a second lookup uses capitalize,
            // e.g. "windows security" becomes "Windows Security".
            viewFields = getLogTypeVsFields().get(capitalize(logType));
            if(viewFields == null)
                return log.keys();
        } 
        return viewFields.iterator();
    }
    
    /**
     * Converts a lower-case log type name to the form used as a cache key: three device names have
     * fixed spellings, and every other space-separated word gets an upper-case first letter with
     * the rest lower-cased. A null name throws NullPointerException at split, and an empty word,
     * such as from two adjacent spaces, throws StringIndexOutOfBoundsException at substring.
     */
    public static String capitalize(String name) {
        if ("sonicwall device".equals(name)) {
            return "SonicWall Device";
        }else if("paloalto device".equals(name)) {
            return "PaloAlto Device";
        }else if("watchguard device".equals(name)) {
            return "watchGuard device";
        }
        String[] names = name.split(" ");
        StringBuilder finalName = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            finalName.append((names[i].substring(0, 1)).toUpperCase()).append(names[i].substring(1).toLowerCase());
            if (i != names.length - 1)
                finalName.append(" ");
        }
        return finalName.toString();
    }
    
    /**
     * Loads the user's log type to field-name map once through the field adapter and logs it at
     * INFO on every call.
     */
    public HashMap<String, ArrayList<String>> getLogTypeVsFields() throws Exception{
        if(logTypeVsFields == null){
            logTypeVsFields = SearchDataFactory.getLogTypeFieldImpl(true).getUserCurrentFields(UserHandler.getUserId());
        }
        LOGGER.log(Level.INFO, "logTypeVsFields : {0}",new Object[]{logTypeVsFields});
    return logTypeVsFields;
}
    /**
     * Returns the union of the cached field names of the given log types in first-seen order, with
     * duplicates removed; a null or empty array means every log type from LogtypeFieldHandler.
     */
    public HashSet<String> getAllFieldsOfSelectedLogTypes(JSONArray logTypes, DataObject dataObject) throws Exception{
        LinkedHashSet<String> allFieldsOfSelectedLogTypes = new LinkedHashSet<>();
        if( logTypes == null || logTypes.length() == 0){
            logTypes = new JSONArray(new LogtypeFieldHandler().getAllLogtypes(true, dataObject));
        }
        for(int i=0;i< logTypes.length();i++){
            // Non-string or missing entries become null and, like unknown log types, simply add
            // nothing.
            String logType = logTypes.optString(i, null);
            ArrayList<String> viewFields = getLogTypeVsFields().get(logType);
            if(viewFields != null){
                allFieldsOfSelectedLogTypes.addAll(viewFields);
            }
        }
        return allFieldsOfSelectedLogTypes;
    }


    /**
     * Unlike getSelectedFieldsIterator, there is no capitalize retry or fallback here, so an
     * unknown or unmatched log type returns null.
     */
    public List<String> getSelectedLogTypeFields(JSONObject log)throws Exception{
        return getLogTypeVsFields().get(SearchDataFactory.getLogTypeFieldImpl(true).getLogType(log));
    }
}
