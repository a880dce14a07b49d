/*
 * Keeps, per user, which fields of each log type are shown in log search results, and turns that
 * choice into maps and JSON for the field selection screens. A user's choice is stored as
 * ADSLogTypeVsFieldVsUser rows, each pointing by MAP_ID at an ADSLogTypeVsFields mapping that
 * pairs a log type with a field, with PRIORITY giving the display order. updateSelColumns replaces
 * those rows for the log types it is given and passes them to the FieldAdapter to write, while the
 * read methods join the same tables through getSelectedFieldQuery. When a log type has no stored
 * choice, the read methods fall back to the mappings flagged IS_VIEW_FIELD in the log type
 * catalogue. The user id is read once when the instance is created, and the field names per log
 * type are cached in the instance after the first read through getLogTypeVsFields.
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
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldHandler;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.adapters.FieldAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldSelectionHandler {

    private static final Logger LOGGER = Logger.getLogger(FieldSelectionHandler.class.getName());
    /**
     * Cache of field names per log type, taken from the adapter on the first getLogTypeVsFields
     * call. Nothing in this class clears it, so within one instance it keeps the selection as it
     * was at that first read.
     */
    private HashMap<String, ArrayList<String>> logTypeVsFields = null;

    /**
     * Set once when the object is created, and used by every query, delete and write in this
     * class, so one instance always works on the same user.
     */
    private long userID = UserHandler.getUserId();
    private FieldAdapter fieldImpl = null;

    public FieldSelectionHandler() throws Exception {
        // The adapter is resolved through ObjectFactory under the key LOGTYPE_FIELD_IMPL. It
        // writes the new selection and serves the user's current fields.
        fieldImpl = (FieldAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_FIELD_IMPL", true);
    }

    /**
     * Loads the fields stored with a saved search and applies them as the user's current selection
     * through the JSON overload below.
     */
    public void updateSelColumns(Long saveSearchId) throws Exception
    {
        SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
        updateSelColumns(saveSearchHandler.getAllSavedFields(saveSearchId));
    }

    /**
     * Expects an object whose keys are log type ids as decimal strings and whose values are
     * comma-separated field ids in display order, for example {"3":"5,9,12"}. Only the log types
     * named as keys are replaced, and the user's rows for every other log type are kept. The
     * user's existing rows for those log types are deleted first, then new rows are built and
     * handed to the adapter.
     */
    public void updateSelColumns(JSONObject selectedFields) throws BaseStatusCode {
        try {
            LOGGER.log(Level.INFO, "logTypeVsFields before updating: {0}", new Object[]{fieldImpl.getUserCurrentFields(userID)});
            HashMap<String, ArrayList<String>> fieldMap = new HashMap<String, ArrayList<String>>();
            // delete selected fields

            SelectQuery selectedFieldsQuery = new SelectQueryImpl(Table.getTable("ADSLogTypeVsFieldVsUser"));

            Criteria selectedFieldVSMapIdJionCrit = new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), 0);
            Criteria mapIdVsLogtypeIdJionCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), 0);

            selectedFieldsQuery.addJoin(new Join("ADSLogTypeVsFieldVsUser", "ADSLogTypeVsFields", selectedFieldVSMapIdJionCrit, 1));
            selectedFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypes", mapIdVsLogtypeIdJionCrit, 1));

            selectedFieldsQuery.setCriteria(new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "USER_ID"), userID, 0));
            selectedFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
            selectedFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFieldVsUser", "*"));
            selectedFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));

            // Fetches all of this user's selection rows together with their mapping and log type
            // rows, so the filtering by log type below runs on this in-memory DataObject without
            // another query.
            DataObject selectedFieldsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectedFieldsQuery);

            // Each key must parse as a long. A non-numeric key throws NumberFormatException, which
            // the last catch turns into status 65535 before anything is deleted.
            Iterator<String> logtypesIterator = selectedFields.keys();
            ArrayList<Long> logtypes = new ArrayList<Long>();
            while (logtypesIterator.hasNext()) {
                logtypes.add(Long.parseLong(logtypesIterator.next()));
            }

            // Keeps only the mappings that belong to the requested log types. The set gathers the
            // MAP_IDs the user currently has selected for them.
            Iterator seletedFieldsIterator = selectedFieldsDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), logtypes.toArray(), 8));
            Set<Long> mapIds = new HashSet<Long>();
            while (seletedFieldsIterator.hasNext()) {
                Row selectedFieldRow = (Row) seletedFieldsIterator.next();
                mapIds.add((Long) selectedFieldRow.get("MAP_ID"));
            }

            // The delete is limited to this user and to the collected MAP_IDs, so selections of
            // other users and of log types not in the request stay in place.
            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().delete(new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), mapIds.toArray(), 8)
                    .and(new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "USER_ID"), userID, 0)));

            // insert selected fields
            DataObject availableFieldsDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true);

            // New rows are collected in a detached DataObject. Nothing is stored here, because
            // writeDataObject does the writing.
            DataObject updateSelectedFieldsDO = DataAccess.constructDataObject();
            logtypesIterator = selectedFields.keys();

            while (logtypesIterator.hasNext()) {
                String logTypeID = logtypesIterator.next();

                // A key with no matching log type gives a null row, and the get on the next line
                // then throws. That failure is reported as 65535.
                Row logTypeRow = availableFieldsDO.getRow("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), logTypeID, 0));
                String logTypeName = (String) logTypeRow.get("NAME");

                // Priority restarts at 0 for each log type and only advances when a row is added.
                // For ids "5,9,12" where 9 has no mapping for this log type, field 5 gets priority
                // 0 and field 12 gets priority 1.
                int order = 0;

                String selectedFieldsList[] = (selectedFields.optString(logTypeID).split(","));

                ArrayList<String> fieldNameList = new ArrayList<String>();

                for (int i = 0; i < selectedFieldsList.length; i++) {
                    long fieldID = Long.parseLong(selectedFieldsList[i]);

                    // The field is looked up by id across all fields, without regard to log type.
                    // An unknown id fails on the next line.
                    Row logFieldRow = availableFieldsDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, 0));
                    String fieldName = (String) logFieldRow.get("NAME");

                    Row selectedFieldsRow = new Row("ADSLogTypeVsFieldVsUser");

                    // The MAP_ID is found by the pair of log type id and field id. This pair
                    // decides whether the field belongs to this log type.
                    Criteria mapIdCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID, 0);
                    mapIdCrit = mapIdCrit.and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldID, 0));

                    Row logtypeVsFieldRow = availableFieldsDO.getRow("ADSLogTypeVsFields", mapIdCrit);

                    LOGGER.log(Level.INFO, "logtypeVsFieldRow : {0} for logtypeId : {1} fieldId : {2}", new Object[]{logtypeVsFieldRow, logTypeID, fieldID});
                    // A field that has no mapping for this log type gets no stored row. Its name
                    // is still added to fieldNameList below, so fieldMap can list a name that was
                    // not stored.
                    if (logtypeVsFieldRow != null) {
                        selectedFieldsRow.set("MAP_ID", logtypeVsFieldRow.get("MAP_ID"));
                        selectedFieldsRow.set("PRIORITY", order++);
                        selectedFieldsRow.set("USER_ID", userID);
                        updateSelectedFieldsDO.addRow(selectedFieldsRow);
                    }

                    LOGGER.log(Level.INFO, "updated row selectedFieldsRow : {0}", selectedFieldsRow);
                    fieldNameList.add(fieldName);
                }

                // fieldMap is keyed by the log type's display NAME, not its id or server value.
                fieldMap.put(logTypeName, fieldNameList);
            }

            // The adapter gets the new rows, the user, the name map and the set of log types that
            // were touched. It decides how these are stored and cached.
            fieldImpl.writeDataObject(updateSelectedFieldsDO, userID, fieldMap, selectedFields.keySet());
            LOGGER.log(Level.INFO, "logTypeVsFields after updating: {0}", new Object[]{fieldImpl.getUserCurrentFields(userID)});
        } catch (DataAccessException e) {
            // Database failures are reported as status 7429. A BaseStatusCode thrown inside is
            // passed on unchanged, and any other failure becomes 65535.
            LOGGER.log(Level.SEVERE, "Exception while updatting selected Fields", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while updatting selected Fields", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Returns log type id mapped to an ordered list of field ids for every log type in the
     * catalogue. Each list is the user's stored choice, or the IS_VIEW_FIELD defaults when the
     * user has none for that log type.
     */
    public HashMap<Long, ArrayList<Long>> getCurrentUserFields() throws BaseStatusCode {
        try {
            // The selection query is sorted by PRIORITY ascending. This is the order the user's
            // fields are collected in.
            DataObject selectedFieldsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(getSelectedFieldQuery(userID));
            HashMap<Long, ArrayList<Long>> selectedFieldsMap = new HashMap<Long, ArrayList<Long>>();
            DataObject logtypeFieldDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true);
            Iterator logTypesIterator = logtypeFieldDO.getRows("ADSLogTypes");
            while (logTypesIterator.hasNext()) {
                Row logTypeRow = (Row) logTypesIterator.next();

                if (logTypeRow != null) {
                    long logTypeID = (Long) logTypeRow.get("LOGTYPE_ID");
                    ArrayList<Long> fields = new ArrayList<Long>();

                    // Selection rows of this user that belong to the current log type, reached
                    // through the joined mapping rows.
                    Iterator selectedFieldsIterator = selectedFieldsDO.getRows("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), (Long) logTypeID, 0));
                    while (selectedFieldsIterator.hasNext()) {
                        Row selectedFieldsRow = (Row) selectedFieldsIterator.next();
                        long mapID = (Long) selectedFieldsRow.get("MAP_ID");
                        Row userSelectedFields = selectedFieldsDO.getRow("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), (Long) mapID, 0));

                        if (userSelectedFields != null) {
                            // The field row is reached through the MAP_ID of the joined mapping,
                            // and it supplies the field id.
                            Row fieldRow = selectedFieldsDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), (Long) mapID, 0));
                            Long fieldId = (Long) fieldRow.get("FIELD_ID");
                            fields.add(fieldId);
                        }
                    }

                    // Fallback for a log type with no stored choice. For example, a log type with
                    // mappings to fields 4, 7 and 8, where only 4 and 8 are flagged IS_VIEW_FIELD,
                    // gets [4, 8].
                    if (fields.size() == 0) {
                        Iterator defaultFieldsIterator = logtypeFieldDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), (Long) logTypeID, 0).and(Column.getColumn("ADSLogTypeVsFields", "IS_VIEW_FIELD"), true, 0));

                        while (defaultFieldsIterator.hasNext()) {
                            Row defaultFieldRow = (Row) defaultFieldsIterator.next();
                            long fieldID = (Long) defaultFieldRow.get("FIELD_ID");

                            Row fieldRow = logtypeFieldDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), (Long) fieldID, 0));
                            Long fieldId = (Long) fieldRow.get("FIELD_ID");
                            fields.add(fieldId);
                        }
                    }

                    selectedFieldsMap.put(logTypeID, fields);
                }
            }

            return selectedFieldsMap;
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting selected fields", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Builds the JSON for the field selection screen: FIELD_SELECTION_LOG_TYPES is an array of log
     * type descriptors, and AVAILABLE_FIELDS and SELECTED_FIELDS are keyed by log type id. When
     * allLogtypes is false, only log types whose SERVER_VALUE is in selectedLogTypes are included.
     * selectedLogTypes is read in both cases, so it must not be null.
     */
    public JSONObject getFormattedFieldDetails(boolean allLogtypes, JSONArray selectedLogTypes) throws BaseStatusCode {
        try {
            JSONObject formattedAvailableFields = new JSONObject();
            JSONObject selectedFields = new JSONObject();

            JSONArray formattedLogTypes = new JSONArray();
            List<String> selectedLogTypesList = new ArrayList<String>();
            for(int index = 0; index < selectedLogTypes.length(); index++) {
                // A missing or null entry is stored as null, and a null entry matches no log type
                // in the filter below.
                selectedLogTypesList.add(selectedLogTypes.optString(index, null));
            }

            DataObject logTypeFieldDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true);

            Iterator logtypeIterator = logTypeFieldDO.getRows("ADSLogTypes");
            SelectQuery selectQuery = getSelectedFieldQuery(userID);
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
            // The user's field names keyed by SERVER_VALUE, already filled with the IS_VIEW_FIELD
            // defaults where the user has no choice, so the selected list is never empty just
            // because nothing was stored.
            HashMap<String, ArrayList<String>> userLogTypeVsFields = formattedSelectedFields(dataObject);
            LOGGER.log(Level.INFO, "Selected Fields for user : {0} are : {1}", new Object[]{userID, userLogTypeVsFields});
            while (logtypeIterator.hasNext()) {
                JSONArray availableFieldsList = new JSONArray();
                JSONArray selectedFieldsList = new JSONArray();

                Row logtype = (Row) logtypeIterator.next();

                Long logTypeId = (Long) logtype.get("LOGTYPE_ID");
                String logtypeName = (String) logtype.get("NAME");

                String logtypeServerValue = (String) logtype.get("SERVER_VALUE");
                // The filter compares server values, not numeric ids or display names.
                if(!allLogtypes && !selectedLogTypesList.contains(logtypeServerValue)) {
                    continue;
                }

                JSONObject logtypeObject = new JSONObject();
                // In this array "id" is the server value string and "logtype_id" is the numeric
                // id. The two maps below are keyed by the numeric id as a string.
                logtypeObject.put("id", logtypeServerValue);
                logtypeObject.put("logtype_id", logTypeId);
                logtypeObject.put("title", logtypeName);
                formattedLogTypes.put(logtypeObject);

                List<String> logTypeSelectedFields = new ArrayList<String>();
                if(userLogTypeVsFields.containsKey(logtypeServerValue)) {
                    logTypeSelectedFields = userLogTypeVsFields.get(logtypeServerValue);
                }

                // Selected fields are emitted in the user's priority order. The map holds names,
                // so each field row is found again by NAME to get its id.
                for(String fieldName : logTypeSelectedFields) {
                    JSONObject fieldObject = new JSONObject();
                    Row  fieldRow = logTypeFieldDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, 0));
                    fieldObject.put("id", fieldRow.get("FIELD_ID"));
                    try
                    {
                        // The title is the translation from the resource bundle, keyed by the raw
                        // field name. When the bundle has no such key, the raw name is used
                        // instead.
                        fieldObject.put("title",I18N.getInstance().getBundle().getString((String)fieldRow.get("NAME")));
                    }
                    catch (MissingResourceException e)
                    {
                        // no translation, use the raw field name
                        fieldObject.put("title",fieldRow.get("NAME"));
                    }
                    selectedFieldsList.put(fieldObject);
                }

                // Every field mapped to this log type is listed as available. Each entry is
                // flagged as selected when its raw name is in the user's list.
                Iterator logTypeFieldsIterator = logTypeFieldDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeId, 0));
                while(logTypeFieldsIterator.hasNext()) {
                    Row logTypeFieldRow = (Row) logTypeFieldsIterator.next();
                    Long mapId = (Long) logTypeFieldRow.get("MAP_ID");
                    Long fieldId = (Long) logTypeFieldRow.get("FIELD_ID");
                    String fieldName = (String) logTypeFieldDO.getRow("ADSFields",new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0)).get("NAME");

                    Boolean isSelected = false;
                    if(logTypeSelectedFields.contains(fieldName)) {
                        isSelected =  true;
                    }

                    try
                    {
                        // The translation replaces fieldName only after the selected check above,
                        // so that check compares raw names. If these steps were swapped,
                        // translated fields would never show as selected.
                        fieldName = I18N.getInstance().getBundle().getString(fieldName);
                    }
                    catch (MissingResourceException e)
                    {
                        // ignore this
                    }

                    JSONObject fieldObject = new JSONObject();
                    fieldObject.put("id", fieldId);
                    fieldObject.put("title", fieldName);
                    fieldObject.put("selected", isSelected);
                    availableFieldsList.put(fieldObject);
                }


                // Both maps use String.valueOf of the numeric log type id as the key. For example,
                // log type 3 is stored under "3".
                selectedFields.put(String.valueOf(logTypeId), selectedFieldsList);
                formattedAvailableFields.put(String.valueOf(logTypeId), availableFieldsList);
            }

            JSONObject formattedFieldDetails = new JSONObject();
            formattedFieldDetails.put("FIELD_SELECTION_LOG_TYPES",formattedLogTypes);
            formattedFieldDetails.put("AVAILABLE_FIELDS",formattedAvailableFields);
            formattedFieldDetails.put("SELECTED_FIELDS",selectedFields);

            return formattedFieldDetails;

        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting available Fields", e);
            // The same error mapping as in updateSelColumns: 7429 for database errors, an existing
            // BaseStatusCode passed through, and 65535 for anything else.
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (BaseStatusCode exp) {
            throw exp;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while getting available Fields", exp);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }

    }
    
    /**
     * Returns log type id as a string mapped to an array of {id, title} for every catalogue log
     * type. Each array holds the user's stored fields in priority order, or the IS_VIEW_FIELD
     * defaults when none are stored. The sort argument is not read.
     */
    public JSONObject getFormattedSelectedLogTypeVsFields(boolean sort) throws BaseStatusCode {
      try {
        JSONObject selectedFieldsMap = new JSONObject();
        DataObject logtypeDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true);
        DataObject selectedFieldsDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(getSelectedFieldQuery(userID));

        Iterator logTypesIterator = logtypeDO.getRows("ADSLogTypes");
        while(logTypesIterator.hasNext())
        {
          Row logTypeRow = (Row)logTypesIterator.next();
          long logTypeID = (Long)logTypeRow.get("LOGTYPE_ID");
          JSONArray fields = new JSONArray();

          // Selection rows of this user for the current log type, reached through the joined
          // mapping rows.
          Iterator selectedFieldsIterator = selectedFieldsDO.getRows("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID , 0));
          while(selectedFieldsIterator.hasNext())
          {
            Row selectedFieldsRow = (Row)selectedFieldsIterator.next();
            long mapID = (Long)selectedFieldsRow.get("MAP_ID");
            Row userSelectedFields = selectedFieldsDO.getRow("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), mapID , 0));

            if(userSelectedFields != null)
            {                
              Row fieldRow = selectedFieldsDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), mapID ,0));
              Long fieldID = (Long)fieldRow.get("FIELD_ID");

              JSONObject fieldObject = new JSONObject();
              fieldObject.put("id", fieldID);
              try
              {
                fieldObject.put("title",I18N.getInstance().getBundle().getString((String)fieldRow.get("NAME")));
              }
              catch (MissingResourceException e)
              {
                // no translation, use the raw field name
                fieldObject.put("title",fieldRow.get("NAME"));
              }

              fields.put(fieldObject);
            }
          }

          // Fallback used when the user has stored nothing for this log type. Titles are
          // translated in the same way as for the stored fields.
          if(fields.length() == 0)
          {
            Iterator defaultFieldsIterator = logtypeDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID , 0).and(Column.getColumn("ADSLogTypeVsFields", "IS_VIEW_FIELD"), true , 0));

            while(defaultFieldsIterator.hasNext())
            {
              Row defaultFieldRow = (Row)defaultFieldsIterator.next();
              long fieldID = (Long)defaultFieldRow.get("FIELD_ID");

              Row fieldRow = logtypeDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID ,0));

              JSONObject fieldObject = new JSONObject();
              fieldObject.put("id", fieldID);
              try
              {
                fieldObject.put("title",I18N.getInstance().getBundle().getString((String)fieldRow.get("NAME")));
              }
              catch (MissingResourceException e)
              {
                // no translation, use the raw field name
                fieldObject.put("title",fieldRow.get("NAME"));
              }

              fields.put(fieldObject);
            }
          }
          // Each catalogue log type gets an entry, even when both the stored choice and the
          // defaults are empty, in which case the entry is an empty array.
          selectedFieldsMap.put(String.valueOf(logTypeID), fields);
        }

        return selectedFieldsMap;
      }
      catch (DataAccessException e)
      {
        LOGGER.log(Level.SEVERE,"Exception while getting available Fields",e);
        throw BaseStatusCode.getBaseStatusCode(7429);
      }
      catch (Exception exp)
      {
        LOGGER.log(Level.SEVERE,"Exception while getting available Fields",exp);
        throw BaseStatusCode.getBaseStatusCode(65535);
      }  
    }
    
    /**
     * Reads ADSLogTypes straight from the database, not from the catalogue, sorted by PRIORITY
     * ascending. It returns the same {id, logtype_id, title} objects that getFormattedFieldDetails
     * puts in FIELD_SELECTION_LOG_TYPES.
     */
    public List getAllFormattedLogTypes() throws BaseStatusCode
    {
      try 
      {
        ArrayList<JSONObject> logtypes = new ArrayList<JSONObject>();
        SelectQueryImpl searchLogTypes = new SelectQueryImpl(new Table("ADSLogTypes"));
        searchLogTypes.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
        searchLogTypes.addSortColumn(new SortColumn("ADSLogTypes", "PRIORITY", true));        

        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(searchLogTypes);
        Iterator<?> logtypeIterator = dataObject.getRows("ADSLogTypes");

        while(logtypeIterator.hasNext()) {
            Row logtype = (Row)logtypeIterator.next();
            JSONObject logtypeObject = new JSONObject();
            logtypeObject.put("id", logtype.get("SERVER_VALUE"));
            logtypeObject.put("logtype_id", logtype.get("LOGTYPE_ID"));
            logtypeObject.put("title", (String)logtype.get("NAME"));
            logtypes.add(logtypeObject);
        }
        return logtypes;
      } 
      catch (DataAccessException e) 
      {
        LOGGER.log(Level.SEVERE,"Exception while getting all logtypes",e);
        throw BaseStatusCode.getBaseStatusCode(7429);
      } 
      catch (Exception exp) 
      {
        LOGGER.log(Level.SEVERE,"Exception while getting all logtypes",exp);
        throw BaseStatusCode.getBaseStatusCode(65535);
      }

    }

    /**
     * Chooses the field names to display for one log record. When the adapter finds no log type,
     * it uses the comma list in the service property ads.search.logs.unknownlogtypeviewfields.
     * Otherwise it looks up the cached fields by the log type as given, then by its capitalized
     * form, and if both are missing it iterates over all keys of the record itself.
     */
    public Iterator getSelectedFieldsIterator(JSONObject log) throws Exception
    {
      JSONObject eventObject = new JSONObject();
      String logType = fieldImpl.getLogType(log);
      if(logType == null) {        
        List<String> unknownLogTypeFields = Arrays.asList(ObjectFactory.getServiceProperty("ads.search.logs.unknownlogtypeviewfields",  "").split(","));
        LOGGER.log(Level.INFO,"Unknown Logtype : {0}",unknownLogTypeFields);
        return unknownLogTypeFields.iterator();
      }
      ArrayList viewFields = getLogTypeVsFields().get(logType);
      LOGGER.log(Level.INFO,"LogType : {0}, viewFields : {1}",new Object[]{ logType,viewFields});
      if(viewFields == null)
      {
        // Second lookup with the capitalized name. For example, "windows firewall" becomes
        // "Windows Firewall".
        viewFields = getLogTypeVsFields().get(capitalize(logType));
        if(viewFields == null)
        {
            return log.keys();          
        }
      }
      LOGGER.log(Level.INFO,"LogType : {0}, viewFields : {1}",new Object[]{ logType,viewFields});
      return viewFields.iterator();      
    }
  
  /**
   * Capitalizes each space-separated word, with its first letter upper case and the rest lower
   * case. For example, "ACTIVE directory" becomes "Active Directory". The two names checked first
   * get fixed spellings that this rule would not give. Every word must be non-empty: a leading
   * space or two adjacent spaces make substring(0, 1) throw, and a null name throws at split.
   */
  public static String capitalize(String name)
  {
    if("sonicwall device".equals(name))
    {
      return "SonicWall Device";
    }
    
    if("paloalto device".equals(name))
    {
      return "PaloAlto Device";
    }
    
    String[] names = name.split(" ");
    String finalName = "";
    for (int i = 0; i < names.length; i++) 
    {
      finalName = finalName + names[i].substring(0, 1).toUpperCase() + names[i].substring(1).toLowerCase();

      // A space is added between words but not after the last one, so the word count and the
      // spacing are kept.
      if (i != names.length - 1) {
        finalName = finalName + " ";
      }
    }
    return finalName;
  }
  
  /**
   * Builds the query behind every read in this class: mapping rows joined to log types, fields and
   * the user's selection rows, limited to the given user and sorted by PRIORITY ascending. The
   * parameter shadows the field, so callers choose the user.
   */
  public SelectQuery getSelectedFieldQuery(long userID)
  {
    SelectQuery fieldsSelectQuery = new SelectQueryImpl(Table.getTable("ADSLogTypeVsFields"));                  
    fieldsSelectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));

    fieldsSelectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypes", new String[] {"LOGTYPE_ID"}, new String[] {"LOGTYPE_ID"}, 1));
    fieldsSelectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));

    fieldsSelectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, 1));
    fieldsSelectQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));

    fieldsSelectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypeVsFieldVsUser", new String[] {"MAP_ID"}, new String[] {"MAP_ID"}, 1));
    fieldsSelectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFieldVsUser", "*"));

    fieldsSelectQuery.setCriteria(new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "USER_ID"), userID, 0));
    fieldsSelectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLogTypeVsFieldVsUser", "PRIORITY"),true));
    return fieldsSelectQuery;
  }

  /**
   * Turns a DataObject built by getSelectedFieldQuery into SERVER_VALUE mapped to an ordered list
   * of field names for each catalogue log type. Names are kept unique, and the IS_VIEW_FIELD
   * defaults are used where the user has none.
   */
  public HashMap<String, ArrayList<String>> formattedSelectedFields(DataObject fieldsDO) throws Exception 
  {    
    HashMap<String, ArrayList<String>> currentFields = new HashMap<String, ArrayList<String>>();
    
    DataObject logtypeDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true,true);
    
    Iterator logTypesIterator = logtypeDO.getRows("ADSLogTypes");
    while(logTypesIterator.hasNext()) 
    {
      Row logTypeRow = (Row)logTypesIterator.next();
      String logType = (String)logTypeRow.get("SERVER_VALUE");
      long logTypeID = (Long)logTypeRow.get("LOGTYPE_ID");
      
      ArrayList<String> fields = new ArrayList<String>();
      
      // Sorts the caller's DataObject in place by PRIORITY, so the names below are collected in
      // the user's order. The sort runs again on each pass of the loop and gives the same order
      // every time.
      fieldsDO.sortRows("ADSLogTypeVsFieldVsUser", new SortColumn[] {new SortColumn(Column.getColumn("ADSLogTypeVsFieldVsUser", "PRIORITY"),true)});        
      
      Iterator selectedFieldsIterator = fieldsDO.getRows("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), (Long) logTypeID, 0));
      while(selectedFieldsIterator.hasNext()) 
      {
        Row selectedFieldsRow = (Row)selectedFieldsIterator.next();
        long mapID = (Long)selectedFieldsRow.get("MAP_ID");        
        Row userSelectedFields = fieldsDO.getRow("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), (Long) mapID, 0));

        if(userSelectedFields != null)
        {
          Row fieldRow = fieldsDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), (Long) mapID, 0));
          String fieldName = (String)fieldRow.get("NAME");
          // Duplicate names are skipped, and the first occurrence keeps its position.
          if(!fields.contains(fieldName))
          {
            fields.add(fieldName);
          }
        }
      }

      if(fields.size() == 0) 
      {
        Iterator defaultFieldsIterator = logtypeDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), (Long) logTypeID, 0).and(Column.getColumn("ADSLogTypeVsFields", "IS_VIEW_FIELD"), true, 0));

        while(defaultFieldsIterator.hasNext()) 
        {
          Row defaultFieldRow = (Row)defaultFieldsIterator.next();
          long fieldID = (Long)defaultFieldRow.get("FIELD_ID");
          
          Row fieldRow = logtypeDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), (Long) fieldID, 0));
          String fieldName = (String)fieldRow.get("NAME");
          if(!fields.contains(fieldName))
          {
            fields.add(fieldName);
          }
        }
      }
      // Keyed by SERVER_VALUE, which is what getFormattedFieldDetails looks up.
      currentFields.put(logType,fields);
    }    
    return currentFields;
  }

  /**
   * Lazily loads the cache on the first call and returns the same map on every later call of this
   * instance.
   */
  public HashMap<String, ArrayList<String>> getLogTypeVsFields() throws Exception
  {
    if(logTypeVsFields == null)
    {
      logTypeVsFields = fieldImpl.getUserCurrentFields(userID);
    }
    LOGGER.log(Level.INFO,"logTypeVsFields : {0}",new Object[]{logTypeVsFields});
    return logTypeVsFields;
  }
  
  
  /**
   * Returns the union of cached field names for the given log types. When logTypes is null or
   * empty, it uses all log types from LogtypeFieldHandler. Entries must match the cache keys
   * exactly, since unlike getSelectedFieldsIterator there is no capitalized retry. Unmatched
   * entries add nothing.
   */
  public HashSet getAllFieldsOfSelectedLogTypes(JSONArray logTypes) throws Exception
  {
    HashSet<String> allFieldsOfSelectedLogTypes = new HashSet<String>();
    if(logTypes == null || logTypes.length() == 0)
    {
      logTypes = new JSONArray(new LogtypeFieldHandler().getAllLogtypes(true));
    }
    for(int i = 0; i < logTypes.length(); i++)
    {
      String logType = logTypes.optString(i,null);
      ArrayList viewFields = getLogTypeVsFields().get(logType);
      if(viewFields != null)
      {
        allFieldsOfSelectedLogTypes.addAll(viewFields);
      }
    }
    
    return allFieldsOfSelectedLogTypes;
  }
}
