/*
 * Stores, lists and deletes the current user's saved searches, moving data between request JSON
 * and rows of ADSSavedSearches and its child tables for selected log types and selected fields.
 * The constructor captures the user id, and every query or check after that uses it. saveSearch
 * validates the name, rejects duplicates and users at the cap, builds one DataObject holding the
 * parent row and its child rows, lets a pluggable SaveSearchAdapter adjust it, then adds it in one
 * call. Listing reads the rows back, turning stored log type ids into server values, and getMapId
 * caches the log type to field map for each handler instance.
 */
package com.calvodex.ads.fw.common.search.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldHandler;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.adapters.SaveSearchAdapter;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * SaveSearch Handler which handles Save Search JSON Object to DB Element and
 * vice versa.
 *
 */

public class SaveSearchHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");
    private long userID;
    private boolean isAdmin;

    private static final String BASIC = "basic";
    /**
     * Per-user cap on saved searches, read once at class load from the service property with a
     * default of 20; saveSearch rejects a new search once the user already has this many.
     */
    private static final long MAX_NUM_SAVED_SEARCH = Long.parseLong(ObjectFactory.getServiceProperty("ads.search.saved_search.max_limit", "20"));

    /**
     * Filled lazily by getMapId as log type id to (field id to MAP_ID); null until first needed,
     * then reused for the rest of this handler's life.
     */
    private HashMap<Long, HashMap<Long, Long>> logtypeFieldMap = null;
    /**
     * When false, the log type selection is neither written by saveSearch nor joined and reported
     * by getAllSavedSearch.
     */
    private static final boolean SAVE_LOGTYPES  = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.search.savesearch.savelogtypes", "true"));

    /**
     * The user id and admin flag are read once here, so a handler acts for the user who was
     * current when it was created.
     */
    public SaveSearchHandler() throws Exception {
        userID = UserHandler.getUserId();
        isAdmin = UserHandler.isAdmin();
    }

    /**
     * This method is used to save the search criteria and field selection
     * 
     * @param request
     * @throws BaseStatusCode
     */
    public void saveSearch(JSONObject request) throws BaseStatusCode {
        try {
            
            // A missing SEARCH_NAME gives null, which makes validateSSName throw a
            // NullPointerException that the generic catch turns into 65535.
            String searchName = request.optString("SEARCH_NAME", null);
            validateSSName(searchName);
            String criteriaType = request.optString("CRITERIA_TYPE", null);
            // The type is compared case-insensitively, so "Basic" reads BASIC_CRITERIA and any
            // other value reads ADV_FORMATTED_CRITERIA; a missing CRITERIA_TYPE ends in 65535 the
            // same way as a missing name.
            String criteria = request.optString((criteriaType.equalsIgnoreCase(BASIC) ? "BASIC_CRITERIA" : "ADV_FORMATTED_CRITERIA"), null);
            
            SelectQuery saveSearchQuery = new SelectQueryImpl(Table.getTable("ADSSavedSearches"));
            saveSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "*"));
            // Loads all of this user's saved searches so both the name check and the count check
            // below run against the in-memory DataObject.
            saveSearchQuery.setCriteria(new Criteria(Column.getColumn("ADSSavedSearches", "USER_ID"), userID, 0));
            DataObject savedSearchDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(saveSearchQuery);
            int totNumRow = savedSearchDO.size("ADSSavedSearches");
            Row rowsWithSeachName = savedSearchDO.getRow("ADSSavedSearches", new Criteria(Column.getColumn("ADSSavedSearches", "SEARCH_NAME"), searchName, 0));
            // A duplicate name and a full quota raise the same error 2000; for example, with the
            // default cap of 20 and 20 searches saved, any new name is rejected. Names only need
            // to be unique for each user.
            if (rowsWithSeachName != null || totNumRow>=MAX_NUM_SAVED_SEARCH) {
                throw BaseStatusCode.getBaseStatusCode(2000, "ads.search.ss.errormsg.duplicate");
            }
            
            // Parent and child rows are gathered in one DataObject so they are written together by
            // the single add at the end.
            DataObject saveSearchDO = DataAccess.constructDataObject();
            
            Row adsSearchRow = new Row("ADSSavedSearches");

            adsSearchRow.set("SEARCH_NAME", searchName);
            adsSearchRow.set("USER_ID", userID);
            adsSearchRow.set("CRITERIA_TYPE", criteriaType);
            adsSearchRow.set("CRITERIA", criteria);
            saveSearchDO.addRow(adsSearchRow);
            
            // When ALL_LOGTYPES is true no log type rows are written, and getAllSavedSearch later
            // reports this as "All Log Types"; getBoolean throws if the key is absent.
            if(SAVE_LOGTYPES && !request.getBoolean("ALL_LOGTYPES")) {
                // The request carries log type server values; they are converted to LOGTYPE_ID
                // values before storing.
                JSONArray selectedLogTypes = getLogtypeIdsArray(request.getJSONArray("LOGTYPE"));
                for(int index= 0;index<selectedLogTypes.length();index++){
                    long logtype_ID = selectedLogTypes.getLong(index);
                    Row savedSearchLogTypesRow = new Row("ADSSavedSearchLogTypes");
                    // Copies the parent row's SAVEDSEARCH_ID as it stands before the add, so each
                    // child row is linked to the new search.
                    savedSearchLogTypesRow.set("SAVEDSEARCH_ID", adsSearchRow.get("SAVEDSEARCH_ID"));
                    savedSearchLogTypesRow.set("LOGTYPE_ID", logtype_ID);
                    saveSearchDO.addRow(savedSearchLogTypesRow);
                }
            }

            // The stored fields come from the user's current field selection, not from the
            // request.
            if (SearchUtil.isFsEnabled()) {
                FieldSelectionHandler fieldSelectionHandler = new FieldSelectionHandler();
                HashMap<Long, ArrayList<Long>> currentFields = fieldSelectionHandler.getCurrentUserFields();
                if (currentFields != null) {
                    Iterator<Long> keys = currentFields.keySet().iterator();
                    while (keys.hasNext()) {
                        Long logtypeID = keys.next();
                        Iterator<Long> selectedFields = currentFields.get(logtypeID).iterator();
                        // Order restarts for each log type, so PRIORITY is the position within
                        // that log type's list; fields [7, 3] get priorities 0 and 1.
                        int order = 0;
                        while (selectedFields.hasNext()) {
                            Long field = selectedFields.next();
                            Long mapID = getMapId(logtypeID, field);
                            Row fieldRow = new Row("ADSSavedSearchLogTypesVsFields");
                            fieldRow.set("SAVEDSEARCH_ID", adsSearchRow.get("SAVEDSEARCH_ID"));
                            fieldRow.set("MAP_ID", mapID);
                            fieldRow.set("PRIORITY", order++);
                            saveSearchDO.addRow(fieldRow);
                        }
                    }
                }
            }
            // The implementation named by SAVE_SEARCH_IMPL_CLASS gets the request and may change
            // the parent row and the DataObject before anything is stored.
            SaveSearchAdapter saveSearchAdapter = (SaveSearchAdapter) ObjectFactory.getInstance().getImpl("SAVE_SEARCH_IMPL_CLASS");
            saveSearchAdapter.modifySaveSearchDO(request, adsSearchRow, saveSearchDO);

            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(saveSearchDO);
        } catch (DataAccessException exp) {
            logger.log(Level.SEVERE, "Exception while saving Search", exp);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while saving Search", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Invalid SS Name -throws Base Status Code Name length exceeds or Name with
     * Special Character
     * 
     * @param tagName
     * 
     * @throws BaseStatusCode
     */
    private void validateSSName(String tagName) throws BaseStatusCode {
        // Up to 50 characters are allowed; 51 or more is rejected.
        if (tagName.length() > 50) {
            throw BaseStatusCode.getBaseStatusCode(7427, "ads.search.ss.errormsg.nameislarger");
        }
        // find() matches anywhere in the name, so one special character in any position is enough
        // to reject it.
        Matcher m = SearchUtil.LOCATE_SPL_CHAR.matcher(tagName);
        if (m.find()) {
            throw BaseStatusCode.getBaseStatusCode(7427, "ads.search.ss.errormsg.hassplchar");
        }
    }

    /**
     * Listing of all Saved Search
     * 
     * @return
     * @throws BaseStatusCode
     */
    public JSONArray getAllSavedSearch() throws BaseStatusCode {
        logger.log(Level.INFO, "Getting saved searches ");
        JSONArray savedSearchArray = new JSONArray();
        try {
            Table table = Table.getTable("ADSSavedSearches");
            SelectQuery savedSearchQuery = new SelectQueryImpl(table);
            // Only the current user's searches are listed.
            savedSearchQuery.setCriteria(new Criteria(Column.getColumn("ADSSavedSearches", "USER_ID"), userID, 0));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "*"));

            if(SAVE_LOGTYPES){
                // Joins each search to its log type rows; searches with no such rows are still
                // handled below as the all-log-types case.
                savedSearchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchLogTypes", new String[] { "SAVEDSEARCH_ID" }, new String[] { "SAVEDSEARCH_ID" }, 1));
                savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchLogTypes", "*"));
            }

            // Results come back sorted by name in ascending order.
            savedSearchQuery.addSortColumn(new SortColumn(Column.getColumn("ADSSavedSearches", "SEARCH_NAME"), true));

            SaveSearchAdapter saveSearchAdapter = (SaveSearchAdapter) ObjectFactory.getInstance().getImpl("SAVE_SEARCH_IMPL_CLASS");
            saveSearchAdapter.modifySavedSearchQuery(savedSearchQuery);

            DataObject savedSearchDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(savedSearchQuery);
            if (!savedSearchDO.isEmpty()) {
                Iterator<?> savedSearches = savedSearchDO.getRows("ADSSavedSearches");
                while (savedSearches.hasNext()) {
                    Row adsSearchesRow = (Row) savedSearches.next();
                    // The adapter builds the base JSON from the whole DataObject and the search
                    // id; the standard keys put after it overwrite any of the same name.
                    JSONObject savedSearch = ((SaveSearchAdapter)ObjectFactory.getInstance().getImpl("SAVE_SEARCH_IMPL_CLASS")).getCustomParams(savedSearchDO, (Long)adsSearchesRow.get("SAVEDSEARCH_ID"));
                    savedSearch.put("SEARCH_NAME", adsSearchesRow.get("SEARCH_NAME"));
                    savedSearch.put("SID", adsSearchesRow.get("SAVEDSEARCH_ID"));
                    
                    String type = (String) adsSearchesRow.get("CRITERIA_TYPE");
                    savedSearch.put("CRITERIA_TYPE", type);

                    String savedCriteria = (String) adsSearchesRow.get("CRITERIA");
                    // When CRITERIA is null neither criteria key is added.
                    if (savedCriteria != null) {
                        // Only a type equal to "basic" maps to BASIC_CRITERIA; every other type
                        // uses ADV_FORMATTED_CRITERIA.
                        String key = type.equals(BASIC) ? "BASIC_CRITERIA" : "ADV_FORMATTED_CRITERIA";
                        savedSearch.put(key, savedCriteria);
                    }
                    if( SAVE_LOGTYPES ) {
                        // Picks out only this search's joined log type rows from the shared
                        // DataObject.
                        Iterator savedLogtypes = savedSearchDO.getRows("ADSSavedSearchLogTypes", new Criteria(Column.getColumn("ADSSavedSearchLogTypes", "SAVEDSEARCH_ID"), adsSearchesRow.get("SAVEDSEARCH_ID"), 0));

                        JSONArray logtypeIds = new JSONArray();

                        while (savedLogtypes.hasNext()) {
                            Row logtypeRow = (Row) savedLogtypes.next();
                            logtypeIds.put((Long) logtypeRow.get("LOGTYPE_ID"));
                        }
                        // With no stored log types the array holds the single string "All Log
                        // Types"; otherwise the ids are turned back into server values, reversing
                        // what saveSearch did.
                        if (logtypeIds.length() == 0) {
                            logtypeIds.put("All Log Types");
                            savedSearch.put("SELECTED_LOG_TYPES", logtypeIds);
                        }else{
                            savedSearch.put("SELECTED_LOG_TYPES", getSerValuesArray(logtypeIds));
                        }
                    }
                    savedSearchArray.put(savedSearch);
                }
            }
        } catch (DataAccessException exp) {
            logger.log(Level.SEVERE, "Exception while getting all saved search", exp);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }  catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while getting all saved search", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return savedSearchArray;
    }

    /**
     * Deleting saved search by given searchID
     * 
     * @param sID
     * 
     * @throws BaseStatusCode
     */
    public void deleteSavedSearch(long sID) throws BaseStatusCode {
        try {
            SelectQuery savedSearchQuery = new SelectQueryImpl(Table.getTable("ADSSavedSearches"));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "*"));
            // The search is found by id alone; ownership is checked after it is loaded.
            savedSearchQuery.setCriteria(new Criteria(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"), sID, 0));
            DataObject savedSearchDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(savedSearchQuery);
            if (savedSearchDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7430, "ads.search.ss.errormsg.notfound");
            }
            Row adsSearchRow = savedSearchDO.getRow("ADSSavedSearches");
            long userID = (Long) adsSearchRow.get("USER_ID");
            // A search owned by another user raises 7426 and is not deleted.
            if (userID != this.userID) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().delete(new Criteria(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"), sID, 0));
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception while deleting saved search", e);
        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while saving Search", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Getting All Saved Fields of Saved Search By SavedSearchId Primary key
     * 
     * @param sID
     * 
     * @return
     * @throws BaseStatusCode
     */
    public JSONObject getAllSavedFields(long sID) throws BaseStatusCode {
        List<Long> mapIdList = new ArrayList<Long>();
        try {
            SelectQuery savedSearchQuery = new SelectQueryImpl(Table.getTable("ADSSavedSearches"));
            // Filtering on both the search id and the user id means another user's search id
            // returns no rows, which then leads to 7430.
            savedSearchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchLogTypesVsFields", new String[] { "SAVEDSEARCH_ID" }, new String[] { "SAVEDSEARCH_ID" }, 1));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchLogTypesVsFields", "*"));
            Criteria savedFieldsCriteria = new Criteria(Column.getColumn("ADSSavedSearchLogTypesVsFields", "SAVEDSEARCH_ID"), sID, 0);
            savedFieldsCriteria = savedFieldsCriteria.and(new Criteria(Column.getColumn("ADSSavedSearches", "USER_ID"), userID, 0));
            savedSearchQuery.setCriteria(savedFieldsCriteria);
            // Sorting by PRIORITY keeps the MAP_ID list in the order the fields were saved.
            savedSearchQuery.addSortColumn(new SortColumn(Column.getColumn("ADSSavedSearchLogTypesVsFields", "PRIORITY"), true));
            DataObject savedSearchDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(savedSearchQuery);
            // A search saved with no field rows also gives 7430, just like an unknown id.
            if (savedSearchDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7430);
            }
            Iterator<?> fieldsVsFormatNames = savedSearchDO.getRows("ADSSavedSearchLogTypesVsFields");
            while (fieldsVsFormatNames.hasNext()) {
                Row field = (Row) fieldsVsFormatNames.next();
                mapIdList.add((Long) field.get("MAP_ID"));
            }
            LogtypeFieldHandler logtypeFieldHandler = new LogtypeFieldHandler();
            // The ordered MAP_IDs are turned back into a JSON map of log types to field ids.
            return logtypeFieldHandler.getLogtypeVsFieldIDsMap(mapIdList);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception while getting saved Fields", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while getting saved Fields", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * This method is used to return the ADSLogTypeVsFields Primary key (MAP_ID)
     * based on the log type ID and field ID
     * 
     * @param logtypeID
     * @param fieldID
     */
    private long getMapId(long logtypeID, long fieldID) throws BaseStatusCode {
        try {
            // The full map is loaded only on the first call, so saving many fields costs one
            // lookup.
            if (logtypeFieldMap == null) {
                LogtypeFieldHandler logtypeFieldHandler = new LogtypeFieldHandler();
                logtypeFieldMap = logtypeFieldHandler.getAllMapIDs();
            }
            // A log type or field missing from the map gives a NullPointerException that becomes
            // 65535.
            return (long) logtypeFieldMap.get(logtypeID).get(fieldID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting LogtypeVsFields rows", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Maps each server value to its LOGTYPE_ID by looking it up in the log types DataObject; a
     * value with no matching row makes getRow return null and the call throws.
     */
    private JSONArray getLogtypeIdsArray(JSONArray serverValues) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(false,null);

        JSONArray logTypeIds = new JSONArray();

        for (int i = 0; i < serverValues.length(); i++) {
            Row logtypeRow = dataObject.getRow("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), serverValues.get(i), 0));
            logTypeIds.put(logtypeRow.get("LOGTYPE_ID"));
        }
        return logTypeIds;
    }

    /**
     * Reverse of getLogtypeIdsArray: maps each LOGTYPE_ID back to its SERVER_VALUE, keeping the
     * input order.
     */
    private JSONArray getSerValuesArray(JSONArray ids) throws Exception{
        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(false,null);
        
        JSONArray logTypeIds = new JSONArray();

        for (int i = 0; i < ids.length(); i++) {
            Row logtypeRow = dataObject.getRow("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), ids.get(i), 0));
            logTypeIds.put(logtypeRow.get("SERVER_VALUE"));
        }
        return logTypeIds;
    }

    /**
     * Static, with no user check; returns null when the id has no row or when any exception is
     * raised, which is logged at INFO.
     */
    public static String getSaveSearchName(Long saveSearchId){
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"), saveSearchId, 0);
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get("ADSSavedSearches",criteria);
            return dataObject.isEmpty() ? null : (String) dataObject.getRow("ADSSavedSearches").get("SEARCH_NAME");
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while getSaveSearchName",e);
            return null;
        }
    }
}
