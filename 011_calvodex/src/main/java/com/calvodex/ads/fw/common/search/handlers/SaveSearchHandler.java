/*
 * Saves, lists, deletes and shares saved log searches. Every operation reads or writes rows in the
 * saved-search table and its child tables for delegations, log types, selected fields and
 * preferences, keyed by SAVEDSEARCH_ID. saveSearch builds the parent row and all child rows in one
 * DataObject and adds them in a single call. getAllSavedSearch reads them back and splits them
 * into the user's own and shared lists. editShareSearch and revokeShareSearch reconcile delegation
 * rows against a requested set and return the refreshed lists, and deleteSavedSearch notifies
 * delegates before removing a search. The only per-instance state is a lazily filled cache of map
 * ids, used while saving selected fields.
 */
package com.calvodex.ads.fw.common.search.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.constants.SearchTableConstants;
import com.calvodex.ads.fw.common.search.util.SavedSearchUtil;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.technician.TechnicianAdapter;
import com.calvodex.ads.fw.common.technician.TechnicianHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveSearchHandler {

    private static final Logger LOGGER = Logger.getLogger(SaveSearchHandler.class.getName());
    /**
     * Per-instance cache from log type id to (field id to MAP_ID), filled on the first getMapId
     * call and reused for the life of this handler, so one save with many fields loads the mapping
     * only once.
     */
    private HashMap<Long, HashMap<Long, Long>> logtypeFieldMap = null;

    /**
     * Persists the current request as a new saved search owned by the current user. Validates the
     * name and the per-user limit, rejects duplicate names among the user's own searches, then
     * writes the parent row with its delegation, log type, field, preference and time-range rows
     * together. Checked failures keep their own status codes, data access failures become 7429 and
     * anything else becomes 65535.
     */
    public void saveSearch (JSONObject request) throws BaseStatusCode {
        try {
            String searchName = request.optString("SEARCH_NAME", null);
            // Validation runs first, so an invalid name is rejected before any query is made.
            SavedSearchUtil.validateSSName(searchName);

            String criteriaType = request.optString("CRITERIA_TYPE", null);
            // The criteria text is read from BASIC_CRITERIA when the type is "basic" in any letter
            // case, and from ADV_FORMATTED_CRITERIA otherwise. If CRITERIA_TYPE is absent,
            // criteriaType is null, this call throws, and the caller gets 65535 from the last
            // catch.
            String criteria = request.optString(criteriaType.equalsIgnoreCase("basic") ? "BASIC_CRITERIA" : "ADV_FORMATTED_CRITERIA", null);

            SelectQuery saveSearchQuery = new SelectQueryImpl(Table.getTable("ADSSavedSearches"));
            saveSearchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchDelegations", new String[]{"SAVEDSEARCH_ID"}, new String[]{"SAVEDSEARCH_ID"}, 1));
            saveSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "*"));
            saveSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchDelegations", "*"));
            // Only searches delegated to the current user with TYPE 1 are loaded, so both the
            // limit and the duplicate-name check below count just those rows.
            saveSearchQuery.setCriteria(new Criteria(Column.getColumn("ADSSavedSearchDelegations", "USER_ID"), UserHandler.getUserId(), 0).and(new Criteria(Column.getColumn("ADSSavedSearches", "TYPE"), 1, 0)));
            DataObject savedSearchDO = DBHandler.getPersistenceObject().get(saveSearchQuery);
            // The row count of the parent table in the joined result is the number of this user's
            // saved searches. For example, three existing searches pass 3 to the limit check.
            int totNumRow = savedSearchDO.size("ADSSavedSearches");

            SavedSearchUtil.validateFeatureLimit(totNumRow);

            // Reuses the rows loaded for the limit check, so no second query is needed to find a
            // name clash.
            Row rowsWithSearchName = savedSearchDO.getRow("ADSSavedSearches", new Criteria(Column.getColumn("ADSSavedSearches", "SEARCH_NAME"), searchName, 0));
            if (rowsWithSearchName != null) {
                throw BaseStatusCode.getBaseStatusCode(2000, "ads.search.ss.errormsg.duplicate");
            }
            // All new rows go into this one DataObject, so the single add at the end writes the
            // search and its children together.
            DataObject saveSearchDO = new WritableDataObject();
            Row adsSearchRow = new Row("ADSSavedSearches");
            adsSearchRow.set("SEARCH_NAME", searchName);
            adsSearchRow.set("CRITERIA_TYPE", criteriaType);
            adsSearchRow.set("CRITERIA", criteria);
            adsSearchRow.set("TYPE", 1);
            saveSearchDO.addRow(adsSearchRow);

            Row adsSavedSearchDelegationsRow = new Row("ADSSavedSearchDelegations");
            adsSavedSearchDelegationsRow.set("USER_ID", UserHandler.getUserId());
            // Each child row takes SAVEDSEARCH_ID from the not-yet-persisted parent row, which
            // ties every child to the same parent inside this DataObject.
            adsSavedSearchDelegationsRow.set("SAVEDSEARCH_ID", adsSearchRow.get("SAVEDSEARCH_ID"));
            saveSearchDO.addRow(adsSavedSearchDelegationsRow);

            // Log type rows are written only when the feature is on and not all log types were
            // chosen. With no such rows, getAllSavedSearch later reports IS_ALL_LOGTYPES true. A
            // missing ALL_LOGTYPES key makes getBoolean throw, which ends as 65535.
            if (SearchDataFactory.getFeatureAdapter().isEnabled("SEARCH_SS_SAVELOGTYPES") && !request.getBoolean("ALL_LOGTYPES")) {
                JSONArray selectedLogTypes = SavedSearchUtil.getLogtypeIdsArray(request.getJSONArray("LOGTYPE"));
                for (int index = 0; index < selectedLogTypes.length(); index ++) {
                    long logtype_ID = selectedLogTypes.getLong(index);
                    Row savedSearchLogTypesRow = new Row("ADSSavedSearchLogTypes");
                    savedSearchLogTypesRow.set("SAVEDSEARCH_ID", adsSearchRow.get("SAVEDSEARCH_ID"));
                    savedSearchLogTypesRow.set("LOGTYPE_ID", logtype_ID);
                    saveSearchDO.addRow(savedSearchLogTypesRow);
                }
            }

            // When field selection is enabled, the user's current field choices are stored per log
            // type through the mapping table, not as raw field ids.
            if (SearchUtil.isFsEnabled()) {
                FieldSelectionHandler fieldSelectionHandler = new FieldSelectionHandler();
                HashMap<Long, ArrayList<Long>> currentFields = fieldSelectionHandler.getCurrentUserFields();
                if (currentFields != null) {
                    for (Long logtypeID : currentFields.keySet()) {
                        Iterator<Long> selectedFields = currentFields.get(logtypeID).iterator();
                        // PRIORITY restarts at 0 for each log type. getAllSavedFields sorts on it,
                        // which keeps each log type's fields in the order they were chosen here.
                        int order = 0;
                        while (selectedFields.hasNext()) {
                            Long field = selectedFields.next();
                            // Converts the (log type, field) pair into the MAP_ID that
                            // getAllSavedFields later joins back through to recover both ids.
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

            // Snapshots the user's current search preferences into the saved search, one row per
            // enum key.
            JSONObject adsSearchPreferences = SearchUtil.getADSSearchPreferenceValues();
            SearchTableConstants.ADSSEARCHPREFERENCES.KEYS[] keys = SearchTableConstants.ADSSEARCHPREFERENCES.KEYS.values();
            for (SearchTableConstants.ADSSEARCHPREFERENCES.KEYS key : keys) {
                // optString returns an empty string for a key the preferences lack, so every key
                // still gets a row.
                String value = adsSearchPreferences.optString(key.toString());
                Row adsSavedSearchPreferenceRow = new Row("ADSSavedSearchPreferences");
                adsSavedSearchPreferenceRow.set("SAVEDSEARCH_ID", adsSearchRow.get("SAVEDSEARCH_ID"));
                adsSavedSearchPreferenceRow.set("KEY", key.toString());
                adsSavedSearchPreferenceRow.set("VALUE", value);
                saveSearchDO.addRow(adsSavedSearchPreferenceRow);
            }

            Row adsSavedSearchPreferenceFromTimeRow = new Row("ADSSavedSearchPreferences");
            adsSavedSearchPreferenceFromTimeRow.set("SAVEDSEARCH_ID", adsSearchRow.get("SAVEDSEARCH_ID"));
            adsSavedSearchPreferenceFromTimeRow.set("KEY", SearchTableConstants.ADSSAVEDSEARCHPREFERENCES.KEYS.FROM_TIME);
            // DATE must be present with startTime and endTime, or getJSONObject and getLong throw
            // and the save fails with 65535. Both times are stored as preference rows, so
            // getSavedSearchPreferences returns them with the other keys.
            JSONObject date = request.getJSONObject("DATE");
            adsSavedSearchPreferenceFromTimeRow.set("VALUE", date.getLong("startTime"));
            saveSearchDO.addRow(adsSavedSearchPreferenceFromTimeRow);

            Row adsSavedSearchPreferenceToTimeRow = new Row("ADSSavedSearchPreferences");
            adsSavedSearchPreferenceToTimeRow.set("SAVEDSEARCH_ID", adsSearchRow.get("SAVEDSEARCH_ID"));
            adsSavedSearchPreferenceToTimeRow.set("KEY", SearchTableConstants.ADSSAVEDSEARCHPREFERENCES.KEYS.TO_TIME);
            adsSavedSearchPreferenceToTimeRow.set("VALUE", date.getLong("endTime"));
            saveSearchDO.addRow(adsSavedSearchPreferenceToTimeRow);

            // Customization hook that may change the parent row or add rows before anything is
            // written.
            SearchDataFactory.getSaveSearchImpl().modifySaveSearchDO(request, adsSearchRow, saveSearchDO);

            DBHandler.getPersistenceObject().add(saveSearchDO);
        }
        catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Exception while saving Search", exp);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode exp) {
            // Status codes thrown inside the try, such as 2000 for a duplicate name, are rethrown
            // as they are so the caller receives them rather than a mapped code.
            throw exp;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while saving Search", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Returns {SAVED_SEARCH_LIST, SHARED_SEARCH_LIST}. Both lists are built from one query over
     * every search the user owns, has shared, or has received directly or through a role, sorted
     * by name. Each search object carries its name, id, criteria, optional log types, delete and
     * share flags, and its preferences laid over the defaults.
     */
    public JSONObject getAllSavedSearch () throws BaseStatusCode {
        LOGGER.log(Level.INFO, "Getting saved searches ");
        JSONArray savedSearchArray = new JSONArray();
        JSONArray sharedSearchArray = new JSONArray();
        try {
            Table table = Table.getTable("ADSSavedSearches");
            SelectQuery savedSearchQuery = new SelectQueryImpl(table);
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "*"));
            
            // The log type joins are added only with the feature on. The per-search log type block
            // further down checks the same flag, so it never reads tables missing from the result.
            if (SearchDataFactory.getFeatureAdapter().isEnabled("SEARCH_SS_SAVELOGTYPES")) {
                savedSearchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchLogTypes", new String[]{"SAVEDSEARCH_ID"}, new String[]{"SAVEDSEARCH_ID"}, 1));
                savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchLogTypes", "*"));

                savedSearchQuery.addJoin(new Join("ADSSavedSearchLogTypes", "ADSLogTypes", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, 1));
                savedSearchQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
            }

            savedSearchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchDelegations", new String[]{"SAVEDSEARCH_ID"}, new String[]{"SAVEDSEARCH_ID"}, 1));
            savedSearchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchPreferences", new String[]{"SAVEDSEARCH_ID"}, new String[]{"SAVEDSEARCH_ID"}, 1));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchDelegations", "*"));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchPreferences", "*"));
            // The user's role ids let searches shared to a role appear alongside searches shared
            // to the user directly.
            Long[] roleId = ((TechnicianAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_SELECTOR_IMPL")).getUserRoleIds();
            Criteria crit = new Criteria(
                Column.getColumn("ADSSavedSearchDelegations", "USER_ID"), UserHandler.getUserId(), 0
            ).or(new Criteria(
                Column.getColumn("ADSSavedSearchDelegations", "SHARED_BY"), UserHandler.getUserId(), 0)
                .or(new Criteria(Column.getColumn("ADSSavedSearchDelegations", "ROLE_ID"), roleId, 8)));
            savedSearchQuery.setCriteria(crit);
            savedSearchQuery.addSortColumn(new SortColumn(Column.getColumn("ADSSavedSearches", "SEARCH_NAME"), true));
            // Customization hook that may change the query before it runs.
            SearchDataFactory.getSaveSearchImpl().modifySavedSearchQuery(savedSearchQuery);
            DataObject savedSearchDO = DBHandler.getPersistenceObject().get(savedSearchQuery);
            I18N.getInstance().getBundle();
            if (!savedSearchDO.isEmpty()) {
                Iterator<?> savedSearches = savedSearchDO.getRows("ADSSavedSearches");
                while (savedSearches.hasNext()) {
                    Row adsSearchesRow = (Row) savedSearches.next();
                    // The product implementation builds the base object for each search from the
                    // whole result, and the common keys are added on top.
                    JSONObject search = SearchDataFactory.getSaveSearchImpl().getCustomParams(savedSearchDO, (Long) adsSearchesRow.get("SAVEDSEARCH_ID"));
                    search.put("SEARCH_NAME", adsSearchesRow.get("SEARCH_NAME"));
                    search.put("SID", adsSearchesRow.get("SAVEDSEARCH_ID"));

                    String type = (String) adsSearchesRow.get("CRITERIA_TYPE");
                    search.put("CRITERIA_TYPE", type);
                    String savedCriteria = (String) adsSearchesRow.get("CRITERIA");
                    if (savedCriteria != null) {
                        // Maps the stored criteria back to the request key that saveSearch read it
                        // from.
                        String key = type.equals("basic") ? "BASIC_CRITERIA" : "ADV_FORMATTED_CRITERIA";
                        search.put(key, savedCriteria);
                    }

                    if (SearchDataFactory.getFeatureAdapter().isEnabled("SEARCH_SS_SAVELOGTYPES")) {
                        Iterator savedLogtypes = savedSearchDO.getRows("ADSSavedSearchLogTypes", new Criteria(Column.getColumn("ADSSavedSearchLogTypes", "SAVEDSEARCH_ID"), adsSearchesRow.get("SAVEDSEARCH_ID"), 0));
                        JSONArray logtypeIds = new JSONArray();
                        JSONArray logtypeServerValues = new JSONArray();
                        while (savedLogtypes.hasNext()) {
                            Row savedLogTypeRow = (Row) savedLogtypes.next();
                            Row logTypeRow = savedSearchDO.getRow("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), savedLogTypeRow.get("LOGTYPE_ID"), 0));
                            logtypeServerValues.put(logTypeRow.get("SERVER_VALUE"));
                        }
                        // No stored log type rows means the search covers all log types, and an
                        // empty array is sent. Otherwise the server values of the saved log types
                        // are sent.
                        if (logtypeServerValues.length() == 0) {
                            search.put("IS_ALL_LOGTYPES", true);
                            search.put("SELECTED_LOG_TYPES", logtypeIds);
                        }
                        else {
                            search.put("IS_ALL_LOGTYPES", false);
                            search.put("SELECTED_LOG_TYPES", logtypeServerValues);
                        }
                    }

                    // Finds the delegation row that ties this search to the current user directly,
                    // used to decide whether it is one of the user's own searches.
                    Criteria savedSearchDelegationCriteria = new Criteria(
                        Column.getColumn("ADSSavedSearchDelegations", "USER_ID"), UserHandler.getUserId(), 0
                    ).and(new Criteria(
                        Column.getColumn("ADSSavedSearchDelegations", "SAVEDSEARCH_ID"), search.get("SID"), 0)
                    );
                    Row savedSearchDelegationsRow = savedSearchDO.getRow("ADSSavedSearchDelegations", savedSearchDelegationCriteria);
                    // Finds a delegation row for this search addressed to the user or to one of
                    // the user's roles, used to decide whether the search was shared with them.
                    Criteria sharedSearchDelegationCriteria = new Criteria(
                        Column.getColumn("ADSSavedSearchDelegations", "USER_ID"), UserHandler.getUserId(), 0
                    ).or(new Criteria(
                        Column.getColumn("ADSSavedSearchDelegations", "ROLE_ID"), roleId, 8)
                    ).and(new Criteria(
                        Column.getColumn("ADSSavedSearchDelegations", "SAVEDSEARCH_ID"), search.get("SID"), 0)
                    );
                    Row sharedSearchDelegationsRow = savedSearchDO.getRow("ADSSavedSearchDelegations", sharedSearchDelegationCriteria);
                    boolean isSavedSearch = false;
                    // A direct row with IS_SHARED false marks a search the user owns. It goes in
                    // the saved list, is always deletable, and is flagged SEARCH_SHARED when some
                    // delegation row for it has SHARED_BY set to the user.
                    if (savedSearchDelegationsRow != null && savedSearchDelegationsRow.get("IS_SHARED").equals(false)) {

                        Row searchDetailsRows = savedSearchDO.getRow("ADSSavedSearchDelegations", new Criteria(Column.getColumn("ADSSavedSearchDelegations", "SHARED_BY"), UserHandler.getUserId(), 0).and(Column.getColumn("ADSSavedSearchDelegations", "SAVEDSEARCH_ID"), adsSearchesRow.get("SAVEDSEARCH_ID"), 0));

                        if (searchDetailsRows != null) {
                            search.put("SEARCH_SHARED", true);
                        }
                        search.put("IS_DELETABLE", true);
                        savedSearchArray.put(search);
                        isSavedSearch = true;
                    }
                    // The shared branch is skipped for owned searches, so one search never lands
                    // in both lists. A search that matches neither branch is built but added to no
                    // list.
                    if (sharedSearchDelegationsRow != null && sharedSearchDelegationsRow.get("IS_SHARED").equals(true) && !isSavedSearch) {

                        if (sharedSearchDelegationsRow.get("SHARED_BY") != null) {
                            search.put("SHARED_BY", UserHandler.getUserDisplayName((long) sharedSearchDelegationsRow.get("SHARED_BY")));
                        }

                        // A search shared to the user directly is deletable only while
                        // isShareSearchDeleteEnabled returns false. A search reached only through
                        // a role, or any search while that setting is on, is not deletable.
                        if (sharedSearchDelegationsRow.get("USER_ID") != null && !SavedSearchUtil.isShareSearchDeleteEnabled()) {
                            search.put("IS_DELETABLE", true);
                        }
                        else {
                            search.put("IS_DELETABLE", false);
                        }
                        if (sharedSearchDelegationsRow.get("USER_ID") != sharedSearchDelegationsRow.get("SHARED_BY")) {
                            sharedSearchArray.put(search);
                        }
                    }
                    // The search object is already in a list by this point. Because the arrays
                    // hold the same object, the preferences put below still appear in the
                    // response.
                    JSONObject searchPreferences = new JSONObject();
                    Iterator<Row> preferenceRows = savedSearchDO.getRows("ADSSavedSearchPreferences", new Criteria(Column.getColumn("ADSSavedSearchPreferences", "SAVEDSEARCH_ID"), adsSearchesRow.get("SAVEDSEARCH_ID"), 0));
                    // Starts from the default preferences so that keys never saved for this search
                    // still have values. Stored rows then overwrite matching keys, including
                    // FROM_TIME and TO_TIME.
                    searchPreferences = SearchUtil.getDefaultSearchPreferences();                    

                    while (preferenceRows.hasNext()) {
                        Row preferenceRow = preferenceRows.next();
                        searchPreferences.put((String) preferenceRow.get("KEY"), (Object) preferenceRow.get("VALUE"));
                    }
                    search.put("SAVED_SEARCH_PREFERENCES", searchPreferences);
                }
            }
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE,"Exception while getting all saved search", exp);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE,"Exception while getting all saved search", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return new JSONObject().put("SAVED_SEARCH_LIST", savedSearchArray).put("SHARED_SEARCH_LIST", sharedSearchArray);
    }

    /**
     * Deletes either a whole saved search or the current user's own share of it, chosen by type:
     * "SavedSearch" or "SharedSearch". Any other type does nothing. A missing search gives 7430.
     */
    public void deleteSavedSearch (long sID, String type) throws BaseStatusCode {
        try {
            SelectQuery savedSearchQuery = new SelectQueryImpl(Table.getTable("ADSSavedSearches"));
            savedSearchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchDelegations", new String[]{"SAVEDSEARCH_ID"}, new String[]{"SAVEDSEARCH_ID"}, 1));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "*"));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchDelegations", "*"));
            savedSearchQuery.setCriteria(new Criteria(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"), sID, 0));
            DataObject savedSearchDO = DBHandler.getPersistenceObject().get(savedSearchQuery);
            if (savedSearchDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7430, "ads.search.ss.errormsg.notfound");
            }

            // The owner is taken from the delegation row with IS_SHARED false. A search without
            // such a row leaves this null, and the cast below throws, ending as 65535.
            Row adsSearchDelegationsRow = savedSearchDO.getRow("ADSSavedSearchDelegations", new Criteria(Column.getColumn("ADSSavedSearchDelegations", "IS_SHARED"), false, 0));
            long userID = (long) adsSearchDelegationsRow.get("USER_ID");
            if (type.equals("SavedSearch")) {
                // Only the owner may delete the whole search. Anyone else gets 7426.
                if (userID != UserHandler.getUserId()) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
                // Notification runs before the delete, while the loaded rows still list every
                // delegate to inform.
                sendDeleteSearchNotification(sID, savedSearchDO);
                DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"), sID, 0));
            }
            else if (type.equals("SharedSearch")) {
                // Removes only the delegation row shared directly to the current user. Rows shared
                // to a role, and other users' rows, are kept.
                Criteria deleteCriteria = new Criteria(
                Column.getColumn("ADSSavedSearchDelegations", "SAVEDSEARCH_ID"), sID, 0)
                .and(new Criteria(
                    Column.getColumn("ADSSavedSearchDelegations", "USER_ID"), UserHandler.getUserId(), 0)
                ).and(new Criteria(Column.getColumn("ADSSavedSearchDelegations", "IS_SHARED"), true, 0));
                DBHandler.getPersistenceObject().delete(deleteCriteria);
            }            
        } catch (DataAccessException e) {
            // A data access failure here is only logged, so the caller returns normally.
            LOGGER.log(Level.SEVERE,"Exception while deleting saved search", e);

        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE,"Exception while saving Search", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Returns the selected fields of a saved search as a JSON object from log type id (as a
     * string) to comma-joined field ids, in stored PRIORITY order. For example, rows (log type 5,
     * field 10, priority 0), (5, 12, 1) and (7, 3, 0) give {"5":"10,12","7":"3"}. A search with no
     * field rows gives 7430.
     */
    public JSONObject getAllSavedFields(long sID) throws BaseStatusCode {
        try {
            JSONObject logtypeVsField = new JSONObject();
            SelectQuery savedSearchQuery = new SelectQueryImpl(Table.getTable("ADSSavedSearches"));
            savedSearchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchLogTypesVsFields", new String[]{"SAVEDSEARCH_ID"}, new String[]{"SAVEDSEARCH_ID"}, 1));
            savedSearchQuery.addJoin(new Join("ADSSavedSearchLogTypesVsFields", "ADSLogTypeVsFields", new String[]{"MAP_ID"}, new String[]{"MAP_ID"}, 1));
            savedSearchQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchLogTypesVsFields", "*"));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
            savedSearchQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
            savedSearchQuery.setCriteria(new Criteria(Column.getColumn("ADSSavedSearchLogTypesVsFields", "SAVEDSEARCH_ID"), sID, 0));
            // Sorting on PRIORITY across all rows still keeps each log type's fields in saved
            // order, because the relative order of one log type's rows is unchanged.
            savedSearchQuery.addSortColumn(new SortColumn(Column.getColumn("ADSSavedSearchLogTypesVsFields", "PRIORITY"), true));
            
            DataObject savedSearchDO = DBHandler.getPersistenceObject().get(savedSearchQuery);
            if (savedSearchDO.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7430);
            }
            Iterator<?> fieldsVsFormatNames = savedSearchDO.getRows("ADSSavedSearchLogTypesVsFields");
            while (fieldsVsFormatNames.hasNext()) {
                Row field = (Row) fieldsVsFormatNames.next();
                Long mapId = (Long) field.get("MAP_ID");
                // Resolves each stored MAP_ID back to its log type and field through the mapping
                // rows loaded by the join.
                Row logtypeVsFieldRow = savedSearchDO.getRow("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), mapId, 0));
                String logtypeID = String.valueOf((long) logtypeVsFieldRow.get("LOGTYPE_ID"));
                Long fieldID = (long) logtypeVsFieldRow.get("FIELD_ID");
                String fieldsList = "";
                if (logtypeVsField.has(logtypeID)) {
                    fieldsList = logtypeVsField.optString(logtypeID, null);
                }
                // The first field for a log type starts the string, and later ones are appended
                // after a comma.
                fieldsList = fieldsList.isEmpty() ? fieldID.toString() : fieldsList + "," + fieldID;
                logtypeVsField.put(String.valueOf(logtypeID), fieldsList);
            }
            return logtypeVsField;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,"Exception while getting saved Fields", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE,"Exception while getting saved Fields", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Looks up the MAP_ID for a log type and field pair, loading the full mapping once into
     * logtypeFieldMap. A pair missing from the mapping yields null, which fails when unboxed to
     * long, so it is reported as 65535 like any other error here.
     */
    private long getMapId(long logtypeID, long fieldID) throws BaseStatusCode {
        try {
            if (logtypeFieldMap == null) {
                LogtypeFieldHandler logtypeFieldHandler = new LogtypeFieldHandler();
                logtypeFieldMap = logtypeFieldHandler.getAllMapIDs();
            }
            return logtypeFieldMap.get(logtypeID).get(fieldID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting LogtypeVsFields rows", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Returns the name of the saved search with this id, or null when there is no such row or the
     * lookup throws. Errors are logged but not propagated.
     */
    public static String getSaveSearchName(Long saveSearchId){
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"), saveSearchId, 0);
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSSavedSearches", criteria);
            return dataObject.isEmpty() ? null : (String) dataObject.getRow("ADSSavedSearches").get("SEARCH_NAME");
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getSaveSearchName", e);
        }
        return null;
    }

    /**
     * Returns who a saved search is shared with, as formatted by the technician selector. Only
     * delegation rows for this search where the current user is the recipient or the sharer are
     * read. No such rows gives 7426.
     */
    public JSONObject getSavedSearchDetails(Long saveSearchId) throws Exception{
        TechnicianHandler technicianHandler = new TechnicianHandler();
        SelectQuery searchQuery = new SelectQueryImpl((Table.getTable("ADSSavedSearches")));
        searchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchDelegations", new String[]{"SAVEDSEARCH_ID"}, new String[]{"SAVEDSEARCH_ID"}, 1));
        searchQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"));
        searchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchDelegations", "*"));
        searchQuery.setCriteria((new Criteria(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"), saveSearchId, 0))
                                .and(new Criteria(Column.getColumn("ADSSavedSearchDelegations", "USER_ID"), UserHandler.getUserId(), 0)
                                .or(new Criteria(Column.getColumn("ADSSavedSearchDelegations", "SHARED_BY"), UserHandler.getUserId(), 0))));
        DataObject searchDetailsDO = DBHandler.getPersistenceObject().get(searchQuery);
        JSONObject searchDetails = new JSONObject();
        List<String> userIds = new ArrayList<>();
        JSONArray roles = new JSONArray();
        LinkedHashMap<Long, String> roleIdVsName = technicianHandler.getRoleIdVsName();
        if (searchDetailsDO.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        Iterator<Row> searchDetailsRows = searchDetailsDO.getRows("ADSSavedSearchDelegations");
        while (searchDetailsRows.hasNext()) {
            Row searchDetailsRow = searchDetailsRows.next();
            Long userId = (Long) searchDetailsRow.get("USER_ID");
            // Collects every other user once, encoded as "<id>#ELEMENT". For example, rows for
            // users 7, 7 and the current user add just "7#ELEMENT".
            if (userId != null && !userId.equals(UserHandler.getUserId()) && !userIds.contains(userId + "#ELEMENT")) {
                userIds.add(Long.toString(userId) + "#ELEMENT");
            }
            else {
                // Rows not taken as a new user, such as role rows with a null USER_ID, contribute
                // their role by name when ROLE_ID is set. A role id missing from the name map adds
                // a role with no SERVER_VALUE.
                if (searchDetailsRow.get("ROLE_ID") != null) {
                    long roleId = (long) searchDetailsRow.get("ROLE_ID");
                    JSONObject role = new JSONObject();
                    role.put("SERVER_VALUE", roleIdVsName.get(roleId));
                    roles.put(role);
                }
            }
        }
        searchDetails.put("USERS", ((TechnicianAdapter)ObjectFactory.getInstance().getImpl("TECHNICIAN_SELECTOR_IMPL")).formatSelectedUsers(userIds, roles, false));
        return searchDetails;
    }

    /**
     * Entry point for sharing a search. It unpacks the request and reconciles its users and roles
     * with the existing shares.
     */
    public JSONObject shareSearch (JSONObject reqJSONObject) throws Exception {
        return editShareSearch(reqJSONObject.optLong("SID"), reqJSONObject.optJSONArray("USERS"), reqJSONObject.optJSONArray("ROLES"), reqJSONObject.optBoolean("SEND_MAIL_NOTIF"));
    }
    
    /**
     * Makes the search's shared users and roles match the given arrays. Only the owner may do
     * this, otherwise 7426. Existing shares that are still requested are kept, those not requested
     * are deleted, and new ones are added. A notification is sent only when something changed. The
     * returned object is the refreshed result of getAllSavedSearch. The given arrays are changed
     * in place.
     */
    public JSONObject editShareSearch (Long sid, JSONArray users, JSONArray roles, boolean sendMailNotification) throws Exception {
        ArrayList<Row> toBeDeletedRows = new ArrayList<>();
        JSONArray deletedUsers = new JSONArray();
        JSONArray deletedRoles = new JSONArray();
        // Long copies of the arrays keep the same order, so an index found in a list also points
        // at the same element in its array.
        List<Long> usersList = SavedSearchUtil.convertToLongList(users);
        List<Long> rolesList = SavedSearchUtil.convertToLongList(roles);

        SelectQuery savedSearchQuery = new SelectQueryImpl((Table.getTable(("ADSSavedSearches"))));
        savedSearchQuery.addJoin(new Join("ADSSavedSearches", "ADSSavedSearchDelegations", new String[]{"SAVEDSEARCH_ID"}, new String[]{"SAVEDSEARCH_ID"}, 1));
        savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearches", "*"));
        savedSearchQuery.addSelectColumn(Column.getColumn("ADSSavedSearchDelegations", "*"));
        savedSearchQuery.setCriteria(new Criteria(Column.getColumn("ADSSavedSearches", "SAVEDSEARCH_ID"), sid, 0));
        DataObject savedSearchDO = DBHandler.getPersistenceObject().get(savedSearchQuery);
        Row ownerDelegationRow = savedSearchDO.getRow("ADSSavedSearchDelegations", new Criteria(Column.getColumn("ADSSavedSearchDelegations", "USER_ID"), UserHandler.getUserId(), 0).and(new Criteria(Column.getColumn("ADSSavedSearchDelegations", "IS_SHARED"), false, 0)));
        if (ownerDelegationRow == null) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        if (!savedSearchDO.isEmpty()) {
            Iterator<Row> savedSearchDelegationItr = savedSearchDO.getRows("ADSSavedSearchDelegations", new Criteria(Column.getColumn("ADSSavedSearchDelegations", "IS_SHARED"), true, 0));
            while (savedSearchDelegationItr.hasNext()) {
                Row savedSearchDelegationRow = savedSearchDelegationItr.next();
                Long userId = (Long) savedSearchDelegationRow.get("USER_ID");
                Long roleId = (Long) savedSearchDelegationRow.get("ROLE_ID");
                if (userId != null) {
                    if (usersList.contains(userId)) {
                        // The array element is removed first, using the index from the list,
                        // before the list entry is removed, so both stay aligned. Passing a Long
                        // selects remove by value on the list. Whatever is left in users
                        // afterwards is only the users who need a new row.
                        users.remove(usersList.indexOf(userId));
                        usersList.remove(userId);
                    }
                    else {
                        toBeDeletedRows.add(savedSearchDelegationRow);
                        deletedUsers.put(userId);
                    }
                } else if (roleId != null) {
                    if (rolesList.contains(roleId)) {
                        roles.remove(rolesList.indexOf(roleId));
                        rolesList.remove(roleId);
                    }
                    else {
                        toBeDeletedRows.add(savedSearchDelegationRow);
                        deletedRoles.put(roleId);
                    }
                }
            }

            // Rows are deleted after the loop ends, not while iterating over the DataObject.
            for (Row deleteRow : toBeDeletedRows) {
                savedSearchDO.deleteRow(deleteRow);
            }
        }

        Long currentUser = UserHandler.getUserId();
        // Each remaining requested user gets a new shared row recording the current user as the
        // sharer.
        for (int index = 0; index < users.length(); index ++) {
            Row adsSearchDelegationsRow = new Row("ADSSavedSearchDelegations");
            adsSearchDelegationsRow.set("SHARED_BY", currentUser);
            adsSearchDelegationsRow.set("USER_ID", users.getLong(index));
            adsSearchDelegationsRow.set("SAVEDSEARCH_ID", sid);
            adsSearchDelegationsRow.set("IS_SHARED", true);
            savedSearchDO.addRow(adsSearchDelegationsRow);
        }
        for (int index = 0; index < roles.length(); index ++) {
            Row adsSearchDelegationsRow = new Row("ADSSavedSearchDelegations");
            adsSearchDelegationsRow.set("SHARED_BY", currentUser);
            adsSearchDelegationsRow.set("SAVEDSEARCH_ID", sid);
            adsSearchDelegationsRow.set("ROLE_ID", roles.getLong(index));
            adsSearchDelegationsRow.set("IS_SHARED", true);
            savedSearchDO.addRow(adsSearchDelegationsRow);
        }
        // One update writes the deletions and additions together.
        DBHandler.getPersistenceObject().update(savedSearchDO);
        // Unchanged shares are removed from users and roles above, so a request that matches the
        // current state sends no notification.
        if (users.length() > 0 || roles.length() > 0 || deletedUsers.length() > 0 || deletedRoles.length() > 0) {
            Row savedSearchRow = savedSearchDO.getRow("ADSSavedSearches");
            SearchDataFactory.getSearchProductCustomizationImpl(true).sendShareSearchNotification(users, roles, deletedUsers, deletedRoles, (String) savedSearchRow.get("SEARCH_NAME"), sid, sendMailNotification);
        }
        return getAllSavedSearch();
    }

    /**
     * Removes every share of the search by reconciling against empty user and role lists, without
     * a mail notification.
     */
    public JSONObject revokeShareSearch (JSONObject reqJSONObject) throws Exception {
        return editShareSearch(reqJSONObject.optLong("SID"), new JSONArray(), new JSONArray(), false);
    }

    /**
     * Returns a user's search preferences as KEY to VALUE pairs, or an empty object when the user
     * has none.
     */
    public JSONObject getUserSearchPreference(Long userId) throws Exception {
        JSONObject preferences = new JSONObject();
        SelectQuery preferenceQuery = new SelectQueryImpl(Table.getTable("ADSSearchPreferences"));
        preferenceQuery.setCriteria(new Criteria(Column.getColumn("ADSSearchPreferences", "USER_ID"), userId, 0));
        preferenceQuery.addSelectColumn(Column.getColumn("ADSSearchPreferences", "*"));

        DataObject preferenceDO = DBHandler.getPersistenceObject().get(preferenceQuery);

        if (!preferenceDO.isEmpty()) {
            Iterator<Row> preferenceRows = preferenceDO.getRows("ADSSearchPreferences");
            while (preferenceRows.hasNext()) {
                Row preferenceRow = preferenceRows.next();
                preferences.put((String) preferenceRow.get("KEY"), (Object) preferenceRow.get("VALUE"));
            }
        }
        return preferences;
    }

    /**
     * Returns the stored preferences of one saved search as KEY to VALUE pairs, including the
     * FROM_TIME and TO_TIME rows written by saveSearch. Returns an empty object when there are
     * none. Unlike getAllSavedSearch, no defaults are merged in.
     */
    public JSONObject getSavedSearchPreferences(Long searchId) throws Exception {
        JSONObject preferences = new JSONObject();
        SelectQuery preferenceQuery = new SelectQueryImpl(Table.getTable("ADSSavedSearchPreferences"));
        preferenceQuery.setCriteria(new Criteria(Column.getColumn("ADSSavedSearchPreferences", "SAVEDSEARCH_ID"), searchId, 0));
        preferenceQuery.addSelectColumn(Column.getColumn("ADSSavedSearchPreferences", "*"));

        DataObject preferenceDO = DBHandler.getPersistenceObject().get(preferenceQuery);

        if (!preferenceDO.isEmpty()) {
            Iterator preferenceRows = preferenceDO.getRows("ADSSavedSearchPreferences");
            while (preferenceRows.hasNext()) {
                Row preferenceRow = (Row) preferenceRows.next();
                preferences.put((String) preferenceRow.get("KEY"), (Object) preferenceRow.get("VALUE"));
            }
        }
        return preferences;
    }

    /**
     * Tells every delegate that a search was deleted. It expects a DataObject holding the parent
     * row and all delegation rows for the search, as loaded by deleteSavedSearch.
     */
    public void sendDeleteSearchNotification(long searchId, DataObject searchDO) throws Exception {
        Row searchRow = searchDO.getFirstRow("ADSSavedSearches");
        String searchName = (String)searchRow.get("SEARCH_NAME");
        Iterator<Row> searchDelegationsItr = searchDO.getRows("ADSSavedSearchDelegations");
        JSONArray users = new JSONArray();
        JSONArray roles = new JSONArray();
        // Every delegation row is used, including the owner's own row, so the owner's id appears
        // in users too. A row with no USER_ID is a role share and adds its ROLE_ID.
        while (searchDelegationsItr.hasNext()) {
            Row searchDelegationsRow = searchDelegationsItr.next();
            Long userId = (Long)searchDelegationsRow.get("USER_ID");
            if (userId == null) {
                roles.put((Long)searchDelegationsRow.get("ROLE_ID"));
            }
            else{
                users.put(userId);
            }
        }

        SearchDataFactory.getSearchProductCustomizationImpl(true).sendDeleteSearchNotification(users, roles, UserHandler.getUserId(), searchName, searchId);
    }
}
