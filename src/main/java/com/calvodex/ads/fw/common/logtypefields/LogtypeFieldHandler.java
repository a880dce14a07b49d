/*
 * Reads and edits log types, fields and the mappings between them, using the ADSLogTypes,
 * ADSFields, ADSLogTypeVsFields and ADSLogTypeFieldValueOptions tables. Writes to log types and
 * fields go through the LOGTYPE_CACHE_IMPL adapter obtained from ObjectFactory, while
 * mapFieldToLogtype writes through the persistence object instead. Reads load one DataObject,
 * mostly via LogtypeFieldUtil, and then pick related rows out of it with criteria inside nested
 * loops. Results come back as lists, maps or JSON keyed by server value, name or numeric id.
 */
package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so every method works only on its arguments and the rows it loads itself.
 */
public class LogtypeFieldHandler {

    /**
     * Builds a new ADSLogTypes row in a fresh WritableDataObject and passes it to the cache
     * adapter's update, which stores it.
     */
    public void addLogtype(String logtypeName, boolean isPredefined, String serverValue) throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row logtype = new Row("ADSLogTypes");
        logtype.set("NAME", logtypeName);
        logtype.set("IS_PREDEFINED", isPredefined);
        logtype.set("SERVER_VALUE", serverValue);
        dataObject.addRow(logtype);
        ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).update(dataObject);
    }

    /**
     * Always matches on SERVER_VALUE. A null logtypeName deletes every log type with that server
     * value; otherwise only the row matching both values is deleted.
     */
    public void deleteLogtype(String logtypeName, String serverValue) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), serverValue, QueryConstants.EQUAL);

        if(logtypeName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSLogTypes", "NAME"), logtypeName, QueryConstants.EQUAL));
        }
        ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).delete(criteria);
    }

    /**
     * Uses the same criteria as deleteLogtype, so a null logtypeName renames every log type with
     * that server value. The UpdateQuery goes to the adapter's update overload, not the DataObject
     * one.
     */
    public void updateLogtype(String logtypeName, String serverValue, String newLogtypeName) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("ADSLogTypes");
        Criteria criteria = new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), serverValue, QueryConstants.EQUAL);

        if(logtypeName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSLogTypes", "NAME"), logtypeName, QueryConstants.EQUAL));
        }

        query.setCriteria(criteria);
        query.setUpdateColumn("NAME", newLogtypeName);
        ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).update(query);
    }

    /**
     * Returns only the SERVER_VALUE of each log type, in the order the loaded DataObject yields
     * them. The prioritize flag is passed to the loader as is.
     */
    public List getAllLogtypes(boolean prioritize) throws Exception {
        ArrayList<String> logTypes = new ArrayList<String>();

        // Passes null for the second argument, where getLogtypeDetails passes a log type name.
        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(prioritize, null);

        Iterator<?> logTypesIterator = dataObject.getRows("ADSLogTypes");
        
        while (logTypesIterator.hasNext()) {
            Row logType = (Row) logTypesIterator.next();
            logTypes.add((String) logType.get("SERVER_VALUE"));
        }
        return logTypes;
    }

    /**
     * Keyed by SERVER_VALUE, so if two rows share a server value, the NAME of the later row
     * overwrites the earlier one.
     */
    public Map getAllLogtypeServerVsClientValueMap() throws Exception {
        Map<String, String> logTypes = new HashMap<String, String>();

        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(false, null);

        Iterator<?> logTypesIterator = dataObject.getRows("ADSLogTypes");

        while (logTypesIterator.hasNext()) {
            Row logType = (Row) logTypesIterator.next();
            logTypes.put((String) logType.get("SERVER_VALUE"), (String) logType.get("NAME"));
        }
        return logTypes;
    }

    /**
     * Keyed by LOGTYPE_ID, with each value built by LogtypeFieldUtil.formatLogtypeDetails.
     */
    public Map getAllLogTypeDetails() throws Exception {
        Map<Long, JSONObject> logTypes = new HashMap<Long, JSONObject>();

        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(false, null);

        Iterator<?> logTypesIterator = dataObject.getRows("ADSLogTypes");

        while (logTypesIterator.hasNext()) {
            Row logType = (Row) logTypesIterator.next();
            logTypes.put((Long) logType.get("LOGTYPE_ID"), LogtypeFieldUtil.formatLogtypeDetails(logType));
        }
        return logTypes;
    }

    /**
     * Throws IllegalArgumentException when the loader returns no rows; otherwise gives one JSON
     * object per matching row. mapFieldToLogtype reads LOGTYPE_ID from element 0, so when several
     * rows match, the first one is used.
     */
    public JSONArray getLogtypeDetails(String logType) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(false, logType);
        JSONArray result = new JSONArray();

        if(dataObject.isEmpty()) {
            throw new IllegalArgumentException("No logtype present");
        }

        Iterator<?> logtypesIterator = dataObject.getRows("ADSLogTypes");

        while (logtypesIterator.hasNext()) {
            Row logtype = (Row) logtypesIterator.next();
            result.put(LogtypeFieldUtil.formatLogtypeDetails(logtype));
        }
        return result;
    }

    /**
     * For each log type, filters the loaded mapping rows by LOGTYPE_ID, then finds each mapped
     * ADSFields row by FIELD_ID to collect its name. The map is keyed by log type NAME, not id, so
     * a later log type with the same name replaces the earlier entry.
     */
    public Map getAllLogtypesWithFields(boolean showHiddenFields, boolean prioritize) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getLogtypesAndFieldsDO(showHiddenFields, prioritize);

        HashMap<String, ArrayList<String>> logtypeIdVsFieldsMap = new HashMap<String, ArrayList<String>>();

        Iterator<?> logTypesIterator = dataObject.getRows("ADSLogTypes");

        while (logTypesIterator.hasNext()) {
            Row logType = (Row) logTypesIterator.next();
            String logtypeName = (String) logType.get("NAME");
            Long logtypeId = (Long) logType.get("LOGTYPE_ID");
            ArrayList<String> fieldList = new ArrayList<String>();

            Criteria logtypeCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logtypeId, QueryConstants.EQUAL);
            Iterator<?> fieldMapIterator = dataObject.getRows("ADSLogTypeVsFields", logtypeCrit);
            while (fieldMapIterator.hasNext()) {
                Row fieldMap = (Row) fieldMapIterator.next();
                Long fieldId = (Long) fieldMap.get("FIELD_ID");
                Criteria fieldCrit = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
                Row field = dataObject.getRow("ADSFields", fieldCrit);
                fieldList.add((String) field.get("NAME"));
            }
            // A log type with no mappings still gets an entry, with an empty list.
            logtypeIdVsFieldsMap.put(logtypeName, fieldList);
        }
        return logtypeIdVsFieldsMap;
    }

    /**
     * Walks the rows the same way as getAllLogtypesWithFields but collects ids. The FIELD_ID read
     * from the ADSFields row is the same value as the mapping's fieldId, so the result is
     * LOGTYPE_ID to a list of mapped field ids.
     */
    public Map getAllLogtypeIDsWithFieldIDs(boolean showHiddenFields, boolean prioritize) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getLogtypesAndFieldsDO(showHiddenFields, prioritize);

        HashMap<Long , ArrayList<Long>> logtypeIdVsFieldsMap = new HashMap<Long , ArrayList<Long>>();

        Iterator<?> logTypesIterator = dataObject.getRows("ADSLogTypes");

        while (logTypesIterator.hasNext()) {
            Row logType = (Row) logTypesIterator.next();
            Long logtypeId = (Long) logType.get("LOGTYPE_ID");
            ArrayList<Long> fieldList = new ArrayList<Long>();

            Criteria logtypeCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logtypeId, QueryConstants.EQUAL);
            Iterator<?> fieldMapIterator = dataObject.getRows("ADSLogTypeVsFields", logtypeCrit);
            while (fieldMapIterator.hasNext()) {
                Row fieldMap = (Row) fieldMapIterator.next();
                Long fieldId = (Long) fieldMap.get("FIELD_ID");
                Criteria fieldCrit = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
                Row field = dataObject.getRow("ADSFields", fieldCrit);
                fieldList.add((Long) field.get("FIELD_ID"));
            }
            logtypeIdVsFieldsMap.put(logtypeId, fieldList);
        }
        return logtypeIdVsFieldsMap;
    }

    /**
     * Loads every field together with its mappings and their value options, then builds one Field
     * per ADSFields row. Options from all the log types a field is mapped to are merged into that
     * one Field. Because setOptions drops repeated titles, an option listed under two log types
     * appears once.
     */
    public List getAllFieldDetails() throws Exception {
        ArrayList<Field> fields = new ArrayList<>();

        SelectQueryImpl fieldsQuery = new SelectQueryImpl(new Table("ADSFields"));
        // Selects every column, so rows from the joined tables are also loaded into the DataObject
        // for the lookups below.
        fieldsQuery.addSelectColumn(Column.getColumn(null, "*"));

        // Table "ADSLogTypeVsFields"
        Criteria mapJoinCriteria = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), QueryConstants.EQUAL);
        // The left joins keep fields that have no mapping, and the second join keeps mappings that
        // have no options.
        Join mapJoin = new Join("ADSFields","ADSLogTypeVsFields",mapJoinCriteria,Join.LEFT_JOIN);
        fieldsQuery.addJoin(mapJoin);

        Criteria logtypeJoinCriteria = new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), QueryConstants.EQUAL);
        Join logtypeJoin = new Join("ADSLogTypeVsFields","ADSLogTypeFieldValueOptions",logtypeJoinCriteria,Join.LEFT_JOIN);
        fieldsQuery.addJoin(logtypeJoin);

        DataObject dataObject = LogtypeFieldUtil.getDataObject(fieldsQuery);

        Iterator<?> fieldsIterator = dataObject.getRows("ADSFields");

        while(fieldsIterator.hasNext()) {
            Row fieldRow = (Row) fieldsIterator.next();
            Long fieldId = (Long) fieldRow.get("FIELD_ID");
            Field fieldDetails = new Field(fieldRow);

            Criteria mapCrit = new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
            // Collects the MAP_ID of every log type this field is mapped to.
            Iterator<?> mapIdIterator = dataObject.getRows("ADSLogTypeVsFields", mapCrit);
            ArrayList<Long> mapIDs = new ArrayList<>();
            while (mapIdIterator.hasNext()) {
                Row mapRow = (Row) mapIdIterator.next();
                mapIDs.add((Long) mapRow.get("MAP_ID"));
            }

            // With no mappings the options lookup is skipped, and the Field keeps null options.
            if(!mapIDs.isEmpty()) {
                Criteria valueCrit = new Criteria(Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"), mapIDs.toArray(), QueryConstants.IN);
                Iterator<?> optionsIterator = dataObject.getRows("ADSLogTypeFieldValueOptions", valueCrit);
                // setOptions runs only when at least one option row exists. A field that has
                // mappings but no options therefore also keeps null rather than an empty array.
                if(optionsIterator.hasNext()) {
                    fieldDetails.setOptions(optionsIterator);
                }
            }
            fields.add(fieldDetails);
        }
        return fields;
    }

    public List getAllFieldNames() throws Exception {
        ArrayList<String> fields = new ArrayList<>();
        // Passes null, where addCustomField and removeCustomField pass a field name.
        DataObject dataObject = LogtypeFieldUtil.getFieldsDO(null);

        Iterator<?> fieldsIterator = dataObject.getRows("ADSFields");
        while (fieldsIterator.hasNext()) {
            Row field = (Row) fieldsIterator.next();
            fields.add((String) field.get("NAME"));
        }
        return fields;
    }

    /**
     * Uses the by-name lookup both as the duplicate check and as the DataObject the new row is
     * added to, so an existing name throws before anything is written. After the adapter update,
     * FIELD_ID is read from the row and copied into the caller's Field. mapFieldToLogtype needs
     * that id afterwards.
     */
    public void addCustomField(Field field) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getFieldsDO(field.getName());

        if(!dataObject.isEmpty()) {
            throw new IllegalArgumentException("Field Name: " + field.getName() + " already Exists");
        }

        Row newField = new Row("ADSFields");
        newField.set("NAME", field.getName());
        newField.set("IS_PREDEFINED", field.isPredefinedField());
        newField.set("FIELD_TYPE", field.getEsType());
        newField.set("RUN_TIME_TYPE", field.getRunTimeType());

        dataObject.addRow(newField);
        ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).update(dataObject);

        field.setFieldId((Long) newField.get("FIELD_ID"));
    }

    public void removeCustomField(String fieldName) throws Exception {
        // This lookup is used only for the existence check; the delete itself goes by NAME through
        // the adapter.
        DataObject dataObject = LogtypeFieldUtil.getFieldsDO(fieldName);

        if(dataObject.isEmpty()) {
            throw new IllegalArgumentException("Field Name: " + fieldName + " does not Exists");
        }

        Criteria criteria = new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, QueryConstants.EQUAL);
        ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).delete(criteria);
    }

    /**
     * Needs field.getFieldId() to be set, either by the Row constructor or by addCustomField.
     * Resolves the log type name to its id first, then rejects an existing mapping for the same
     * field and log type pair before adding a new one.
     */
    public void mapFieldToLogtype(Field field, String logtype) throws Exception {
        SelectQueryImpl mapQuery = new SelectQueryImpl(new Table("ADSLogTypeVsFields"));
        mapQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));

        // getLogtypeDetails throws IllegalArgumentException if no log type matches, so an unknown
        // name never reaches the insert.
        Long logtypeID = getLogtypeDetails(logtype).getJSONObject(0).getLong("LOGTYPE_ID");

        Criteria criteria = new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), field.getFieldId(), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logtypeID , QueryConstants.EQUAL));
        mapQuery.setCriteria(criteria);
        // The result is empty when no mapping exists, and this same DataObject is then reused
        // below to carry the new row.
        DataObject dataObject = LogtypeFieldUtil.getDataObject(mapQuery);

        if(!dataObject.isEmpty()) {
            throw new IllegalArgumentException("Field already Mapped to given logType");
        }

        Row newMap = new Row("ADSLogTypeVsFields");

        newMap.set("LOGTYPE_ID", logtypeID);
        newMap.set("FIELD_ID", field.getFieldId());
        // Every mapping created here is flagged as both a view field and an indexed field.
        newMap.set("IS_VIEW_FIELD", true);
        newMap.set("IS_INDEXED_FIELD", true);

        dataObject.addRow(newMap);
        // Written through the persistence object directly, not through the cache adapter that the
        // other write methods use.
        ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(dataObject);
    }

    /**
     * Returns LOGTYPE_ID mapped to (FIELD_ID to MAP_ID). For example, log type 5 mapped to fields
     * 10 and 11 with map ids 100 and 101 gives {5: {10: 100, 11: 101}}. The inner join drops
     * mappings whose log type is missing, and log types without mappings get no entry. If nothing
     * matches, an empty map is returned.
     */
    public HashMap<Long, HashMap<Long, Long>> getAllMapIDs() throws Exception{
        HashMap<Long, HashMap<Long, Long>> logtypeVsFieldsMap = new HashMap();

        SelectQuery logtypeVsFieldQuery = new SelectQueryImpl(Table.getTable("ADSLogTypeVsFields"));
        logtypeVsFieldQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypes",new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"),Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), QueryConstants.EQUAL),Join.INNER_JOIN));
        logtypeVsFieldQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
        logtypeVsFieldQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
        DataObject logtypeVsFieldDO = LogtypeFieldUtil.getDataObject(logtypeVsFieldQuery);

        if (!logtypeVsFieldDO.isEmpty()) {
            Iterator logtypeRows = logtypeVsFieldDO.getRows("ADSLogTypes");
            while (logtypeRows.hasNext()) {
                Row logtypeRow = (Row) logtypeRows.next();
                Long logtypeId = (Long) logtypeRow.get("LOGTYPE_ID");
                HashMap<Long, Long> fieldMap = new HashMap();
                Iterator logtypeVsFieldRows = logtypeVsFieldDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"),logtypeId, QueryConstants.EQUAL));
                while (logtypeVsFieldRows.hasNext()) {
                    Row logtypeVsFieldRow = (Row) logtypeVsFieldRows.next();
                    fieldMap.put((Long) logtypeVsFieldRow.get("FIELD_ID"), (Long) logtypeVsFieldRow.get("MAP_ID"));
                }
                logtypeVsFieldsMap.put(logtypeId, fieldMap);
            }
        }
        return logtypeVsFieldsMap;
    }

    /**
     * Loads every mapping with its field, then, for each requested MAP_ID, appends that mapping's
     * FIELD_ID to a comma-separated string stored under the log type id as a string key. For
     * example, map ids whose rows are (log type 5, field 10) and (log type 5, field 11) give {"5":
     * "10,11"}. Order follows mapIdList, and a repeated map id repeats its field.
     */
    public JSONObject getLogtypeVsFieldIDsMap(List<Long> mapIdList) throws Exception{
        JSONObject logtypeVsField = new JSONObject();
        SelectQuery logtypeVsFieldQuery = new SelectQueryImpl(Table.getTable("ADSLogTypeVsFields"));
        logtypeVsFieldQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[] {"FIELD_ID"},new String[] {"FIELD_ID"} ,Join.LEFT_JOIN));
        logtypeVsFieldQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
        logtypeVsFieldQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
        DataObject logtypeVsFieldDO = LogtypeFieldUtil.getDataObject(logtypeVsFieldQuery);

        for(Long mapId : mapIdList){
            Row logtypeVsFieldRow = logtypeVsFieldDO.getRow("ADSLogTypeVsFields",new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"),mapId,QueryConstants.EQUAL));
            String logtypeID = String.valueOf((Long) logtypeVsFieldRow.get("LOGTYPE_ID"));
            Long fieldID = (Long) logtypeVsFieldRow.get("FIELD_ID");
            String fieldsList = "";
            if(logtypeVsField.has(logtypeID)){
                // The stored value was put as a string, so optString returns it rather than the
                // null default.
                fieldsList = logtypeVsField.optString(logtypeID, null);
            }
            // The empty check stops a leading comma before the first id; later ids are appended
            // after a comma.
            fieldsList = fieldsList.length()==0 ? fieldID.toString() : (fieldsList + "," + fieldID) ;
            logtypeVsField.put(String.valueOf(logtypeID), fieldsList);
        }
        return logtypeVsField;
    }

    /**
     * Keyed by field NAME. Option rows are not loaded, so each Field's getOptions returns null.
     */
    public Map getFormattedFieldDetails() throws Exception{
        HashMap<String, Field> fieldsMap = new HashMap<>();
        SelectQuery fieldsQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
        fieldsQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
        DataObject fieldsDO = LogtypeFieldUtil.getDataObject(fieldsQuery);

        if(!fieldsDO.isEmpty()) {
            Iterator fieldRows = fieldsDO.getRows("ADSFields");
            while (fieldRows.hasNext()) {
                Row fieldRow = (Row) fieldRows.next();
                Field fieldDetails = new Field(fieldRow);
                fieldsMap.put((String) fieldRow.get("NAME"), fieldDetails);
            }
        }
        return fieldsMap;
    }

}
