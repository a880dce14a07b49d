/*
 * Creates, renames, deletes and lists log types and fields kept in the ADSLogTypes, ADSFields and
 * ADSLogTypeVsFields tables, and reshapes their rows into lists, maps, Field objects and JSON. Log
 * type writes, and the custom field insert and delete, go through the adapter that ObjectFactory
 * returns for "LOGTYPE_CACHE_IMPL", while mapFieldToLogtype writes through the DB adapter's
 * persistence object. Most reads fetch one DataObject through LogtypeFieldUtil and then walk it in
 * memory, finding child rows (mappings, fields, types, value options) by criteria against that
 * same DataObject instead of issuing more queries. mapFieldToLogtype needs a Field whose id is
 * already set, as addCustomField sets it, and a log type that getLogtypeDetails can find.
 */
package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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

public class LogtypeFieldHandler {

    /**
     * Idempotent on the lookup: when a row already matches, it is returned unchanged and
     * isPredefined and logtypeName are not applied. The lookup compares SERVER_VALUE against
     * serverValue, so a repeated call finds the existing row instead of inserting a new one.
     */
    public LogType addLogtype(String logtypeName, boolean isPredefined, String serverValue) throws Exception {
        // The query selects every ADSLogTypes column, so a found row can be wrapped in a LogType
        // with the same shape as a newly inserted one.
        SelectQueryImpl searchLogTypes = new SelectQueryImpl(new Table(TableNameConstants.ADSLOGTYPES.TABLE));
        searchLogTypes.addSelectColumn(Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, "*"));
        Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, TableNameConstants.ADSLOGTYPES.SERVER_VALUE), serverValue, 0);
        searchLogTypes.setCriteria(criteria);
        // The read goes through the cache adapter, the same object that performs the insert below,
        // rather than through LogtypeFieldUtil.
        DataObject logtypeDO = ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).getDataObject(searchLogTypes);
        if (logtypeDO.isEmpty()) {
            DataObject dataObject = new WritableDataObject();
            Row logtypeRow = new Row(TableNameConstants.ADSLOGTYPES.TABLE);
            logtypeRow.set(TableNameConstants.ADSLOGTYPES.NAME, logtypeName);
            logtypeRow.set(TableNameConstants.ADSLOGTYPES.IS_PREDEFINED, isPredefined);
            logtypeRow.set(TableNameConstants.ADSLOGTYPES.SERVER_VALUE, serverValue);
            dataObject.addRow(logtypeRow);
            // logtypeDO is replaced by the DataObject that update returns, so the LogType below is
            // built from what the adapter returned rather than from the local dataObject.
            logtypeDO = ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).update(dataObject);
        }
        // If several rows share this SERVER_VALUE, getRow yields only one of them.
        return new LogType(logtypeDO.getRow(TableNameConstants.ADSLOGTYPES.TABLE));
    }

    /**
     * With logtypeName null the criteria is on SERVER_VALUE alone, so every log type row with that
     * server value is deleted. With a name, a row must match both the server value and the name.
     */
    public void deleteLogtype(String logtypeName, String serverValue) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, TableNameConstants.ADSLOGTYPES.SERVER_VALUE), serverValue, 0);
        if (logtypeName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, TableNameConstants.ADSLOGTYPES.NAME), logtypeName, 0));
        }
        ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).delete(criteria);
    }

    /**
     * Scoped the same way as deleteLogtype: a null logtypeName renames every row with the server
     * value. Only NAME is set, so SERVER_VALUE, the key the other methods look up by, is left
     * unchanged.
     */
    public void updateLogtype(String logtypeName, String serverValue, String newLogtypeName) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl(TableNameConstants.ADSLOGTYPES.TABLE);
        Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, TableNameConstants.ADSLOGTYPES.SERVER_VALUE), serverValue, 0);
        if (logtypeName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, TableNameConstants.ADSLOGTYPES.NAME), logtypeName, 0));
        }
        query.setCriteria(criteria);
        query.setUpdateColumn(TableNameConstants.ADSLOGTYPES.NAME, newLogtypeName);
        ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).update(query);
    }

    /**
     * The list holds SERVER_VALUE strings, not display names, in the order the DataObject yields
     * rows. prioritize is used only when dataObject is null and this method loads it; a
     * caller-supplied DataObject is read as given.
     */
    public List getAllLogtypes(boolean prioritize, DataObject dataObject) throws Exception {
        ArrayList<String> logtypes = new ArrayList<>();
        if (dataObject == null) {
            dataObject = LogtypeFieldUtil.getLogtypesDO(prioritize, null);
        }

        Iterator<?> logtypeIterator = dataObject.getRows(TableNameConstants.ADSLOGTYPES.TABLE);
        while (logtypeIterator.hasNext()) {
            Row logtype = (Row) logtypeIterator.next();
            logtypes.add((String) logtype.get(TableNameConstants.ADSLOGTYPES.SERVER_VALUE));
        }
        return logtypes;
    }
    
    /**
     * Loads without prioritizing when no DataObject is given. Keys are server values and values
     * are NAME; if two rows share a server value, the later row's name overwrites the earlier one.
     */
    public Map getAllLogtypeServerVsClientValueMap(DataObject dataObject) throws Exception {
    	Map<String, String> logtypes = new HashMap<>();
        if (dataObject == null) {
            dataObject = LogtypeFieldUtil.getLogtypesDO(false, null);
        }
        Iterator<?> logtypeIterator = dataObject.getRows(TableNameConstants.ADSLOGTYPES.TABLE);
        while (logtypeIterator.hasNext()) {
            Row logtype = (Row) logtypeIterator.next();
            logtypes.put((String) logtype.get(TableNameConstants.ADSLOGTYPES.SERVER_VALUE), (String) logtype.get(TableNameConstants.ADSLOGTYPES.NAME));
        }
        return logtypes;
    }

    /**
     * Keyed by LOGTYPE_ID with the JSON that formatLogtypeDetails builds for each row. The HashMap
     * keeps no row order.
     */
    public Map getAllLogTypeDetails() throws Exception {

        Map<Long, JSONObject> logtypes = new HashMap<>();

        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(false, null);
        Iterator<?> logtypeIterator = dataObject.getRows(TableNameConstants.ADSLOGTYPES.TABLE);

        while (logtypeIterator.hasNext()) {
            Row logtype = (Row) logtypeIterator.next();
            logtypes.put((Long) logtype.get(TableNameConstants.ADSLOGTYPES.LOGTYPE_ID), LogtypeFieldUtil.formatLogtypeDetails(logtype));
        }

        return logtypes;
    }

    /**
     * The logtype argument is passed to getLogtypesDO as its filter. An empty result raises
     * IllegalArgumentException instead of returning an empty array, and mapFieldToLogtype relies
     * on this when it reads element 0.
     */
    public JSONArray getLogtypeDetails(String logtype) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getLogtypesDO(false, logtype);
        JSONArray result = new JSONArray();
        if (dataObject.isEmpty()) {
            throw new IllegalArgumentException("No logtype present");
        }
        Iterator<?> logtypeRows = dataObject.getRows(TableNameConstants.ADSLOGTYPES.TABLE);
        while (logtypeRows.hasNext()) {
            Row logtypeRow = (Row) logtypeRows.next();
            result.put(LogtypeFieldUtil.formatLogtypeDetails(logtypeRow));
        }
        return result;
    }

    /**
     * The result is keyed by the log type NAME, not its id, so two log types with the same name
     * leave only the later one's field list. Each entry holds that log type's field names, built
     * by filtering mapping rows by LOGTYPE_ID and resolving each FIELD_ID to its ADSFields row,
     * all inside one DataObject.
     */
    public Map getAllLogtypesWithFields(boolean showHiddenFields, boolean prioritize) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getLogtypesAndFieldsDO(showHiddenFields, prioritize);
        HashMap<String, ArrayList<String>> logtypeIdVsFieldsMap = new HashMap<>();
        Iterator<?> logtypeIterator = dataObject.getRows(TableNameConstants.ADSLOGTYPES.TABLE);

        while (logtypeIterator.hasNext()) {
            Row logtype = (Row) logtypeIterator.next();
            String logtypeName = (String) logtype.get(TableNameConstants.ADSLOGTYPES.NAME);
            Long logtypeId = (Long) logtype.get(TableNameConstants.ADSLOGTYPES.LOGTYPE_ID);

            ArrayList<String> fieldList = new ArrayList<>();
            // Filters the mapping rows already loaded in dataObject, so no query runs per log
            // type.
            Criteria logtypeCrit = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.LOGTYPE_ID), logtypeId, 0);
            Iterator<?> fieldMapIterator = dataObject.getRows(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, logtypeCrit);

            while (fieldMapIterator.hasNext()) {
                Row fieldMap = (Row) fieldMapIterator.next();

                Long fieldId = (Long) fieldMap.get(TableNameConstants.ADSLOGTYPEVSFIELDS.FIELD_ID);
                Criteria fieldCrit = new Criteria(Column.getColumn(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELDS.FIELD_ID), fieldId, 0);
                // Assumes every mapped FIELD_ID has its ADSFields row loaded in the same
                // DataObject, since the row's NAME is read straight away.
                Row field = dataObject.getRow(TableNameConstants.ADSFIELDS.TABLE, fieldCrit);

                fieldList.add((String) field.get(TableNameConstants.ADSFIELDS.NAME));
            }

            // A log type with no mapping rows still gets an entry, with an empty list.
            logtypeIdVsFieldsMap.put(logtypeName, fieldList);

        }
        return logtypeIdVsFieldsMap;
    }

    /**
     * Same walk as getAllLogtypesWithFields, but keyed by LOGTYPE_ID with lists of FIELD_ID, so
     * log types that share a name stay separate.
     */
    public Map getAllLogtypeIDsWithFieldIDs(boolean showHiddenFields, boolean prioritize) throws Exception {
        DataObject dataObject = LogtypeFieldUtil.getLogtypesAndFieldsDO(showHiddenFields, prioritize);
        HashMap<Long, ArrayList<Long>> logtypeIdVsFieldsMap = new HashMap<>();
        Iterator<?> logtypeIterator = dataObject.getRows(TableNameConstants.ADSLOGTYPES.TABLE);

        while (logtypeIterator.hasNext()) {
            Row logtype = (Row) logtypeIterator.next();
            Long logtypeId = (Long) logtype.get(TableNameConstants.ADSLOGTYPES.LOGTYPE_ID);

            ArrayList<Long> fieldList = new ArrayList<>();
            Criteria logtypeCrit = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.LOGTYPE_ID), logtypeId, 0);
            Iterator<?> fieldMapIterator = dataObject.getRows(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, logtypeCrit);

            while (fieldMapIterator.hasNext()) {
                Row fieldMap = (Row) fieldMapIterator.next();

                Long fieldId = (Long) fieldMap.get(TableNameConstants.ADSLOGTYPEVSFIELDS.FIELD_ID);
                Criteria fieldCrit = new Criteria(Column.getColumn(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELDS.FIELD_ID), fieldId, 0);
                Row field = dataObject.getRow(TableNameConstants.ADSFIELDS.TABLE, fieldCrit);

                // The id is read from the resolved ADSFields row rather than the mapping row, so
                // the same precondition holds: each mapped field's row must be in the DataObject.
                fieldList.add((Long) field.get(TableNameConstants.ADSFIELDS.FIELD_ID));
            }

            logtypeIdVsFieldsMap.put(logtypeId, fieldList);

        }

        return logtypeIdVsFieldsMap;
    }

    public List getAllFieldDetails() throws Exception {

        ArrayList<Field> fields = new ArrayList<>();
        // One query loads each field with its field type, runtime type, its log type mappings and
        // the value options of those mappings, and the loop below splits them back apart in
        // memory.
        SelectQueryImpl fieldsQuery = new SelectQueryImpl(new Table(TableNameConstants.ADSFIELDS.TABLE));
        fieldsQuery.addJoin(new Join(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELDTYPES.TABLE, new String[]{TableNameConstants.ADSFIELDS.FIELD_TYPE_ID}, new String[]{TableNameConstants.ADSFIELDTYPES.FIELD_TYPE_ID}, 1));
        fieldsQuery.addJoin(new Join(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELD_RUNTIME_TYPES.TABLE, new String[]{TableNameConstants.ADSFIELDS.RUN_TIME_TYPE_ID}, new String[]{TableNameConstants.ADSFIELD_RUNTIME_TYPES.RUN_TIME_TYPE_ID}, 1));
        // A null table name selects the columns of all joined tables, which the loop needs to
        // build Field objects and read MAP_ID and option rows.
        fieldsQuery.addSelectColumn(Column.getColumn(null, "*"));

        Criteria mapJoinCriteria = new Criteria(Column.getColumn(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELDS.FIELD_ID), Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.FIELD_ID), 0);
        Join mapJoin = new Join(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, mapJoinCriteria, 1);
        fieldsQuery.addJoin(mapJoin);

        Criteria logtypeJoinCriteria = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.MAP_ID), Column.getColumn(TableNameConstants.ADSLOGTYPEFIELDVALUEOPTIONS.TABLE, TableNameConstants.ADSLOGTYPEFIELDVALUEOPTIONS.MAP_ID), 0);
        Join logtypeJoin = new Join(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEFIELDVALUEOPTIONS.TABLE, logtypeJoinCriteria, 1);
        fieldsQuery.addJoin(logtypeJoin);

        DataObject dataObject = LogtypeFieldUtil.getDataObject(fieldsQuery);

        Iterator<?> fieldsIterator = dataObject.getRows(TableNameConstants.ADSFIELDS.TABLE);
        while (fieldsIterator.hasNext()) {
            Row fieldRow = (Row) fieldsIterator.next();
            // getRow with fieldRow returns the type row related to this field through the join,
            // and the same is done for the runtime type on the next line.
            Row adsFieldTypesRow = dataObject.getRow(TableNameConstants.ADSFIELDTYPES.TABLE, fieldRow);
            Row adsFieldRunTimeTypesRow = dataObject.getRow(TableNameConstants.ADSFIELD_RUNTIME_TYPES.TABLE, fieldRow);

            Long fieldId = (Long) fieldRow.get(TableNameConstants.ADSFIELDS.FIELD_ID);

            Field fieldDetails = new Field(fieldRow, adsFieldTypesRow, adsFieldRunTimeTypesRow);

            // Collects the MAP_ID of every mapping of this field across all log types, so a field
            // mapped to log types A and B gathers both map ids.
            Criteria mapCrit = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.FIELD_ID), fieldId, 0);
            Iterator<?> mapIdIterator = dataObject.getRows(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, mapCrit);

            ArrayList<Long> mapIDs = new ArrayList<>();

            while (mapIdIterator.hasNext()) {
                Row mapRow = (Row) mapIdIterator.next();
                mapIDs.add((Long) mapRow.get(TableNameConstants.ADSLOGTYPEVSFIELDS.MAP_ID));
            }
            // The option lookup runs only when the field has at least one mapping; a field mapped
            // to no log type is added without options.
            if (!mapIDs.isEmpty()) {
                Criteria valueCrit = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEFIELDVALUEOPTIONS.TABLE, TableNameConstants.ADSLOGTYPEFIELDVALUEOPTIONS.MAP_ID), mapIDs.toArray(), 8);
                Iterator<?> optionsIterator = dataObject.getRows(TableNameConstants.ADSLOGTYPEFIELDVALUEOPTIONS.TABLE, valueCrit);
                // setOptions is called only when some option row exists, and the iterator merges
                // options from every log type the field is mapped to.
                if (optionsIterator.hasNext()) {
                    fieldDetails.setOptions(optionsIterator);
                }
            }
            fields.add(fieldDetails);

        }

        return fields;
    }

    /**
     * Returns the NAME of each ADSFields row that getFieldsDO(null) loads, in DataObject order.
     */
    public List getAllFieldNames() throws Exception {

        ArrayList<String> fields = new ArrayList<>();

        DataObject dataObject = LogtypeFieldUtil.getFieldsDO(null);

        Iterator<?> fieldsIterator = dataObject.getRows(TableNameConstants.ADSFIELDS.TABLE);
        while (fieldsIterator.hasNext()) {
            Row field = (Row) fieldsIterator.next();
            fields.add((String) field.get(TableNameConstants.ADSFIELDS.NAME));
        }

        return fields;
    }

    public void addCustomField(Field field) throws Exception {
        // The DataObject fetched by name serves two purposes: a non-empty result means the name is
        // taken, and an empty one becomes the container for the new row.
        DataObject dataObject = LogtypeFieldUtil.getFieldsDO(field.getName());
        Row fieldTypeRow = LogtypeFieldUtil.getFieldTypeRow(field.getEsType());
        Row fieldRunTimeTypeRow = LogtypeFieldUtil.getFieldRunTimeTypeRow(field.getRunTimeType());

        // The duplicate check runs before the type check, so an existing name is reported even
        // when the types are also unknown, and nothing is written in either case.
        if (!dataObject.isEmpty()) {
            throw new IllegalArgumentException("Field Name: " + field.getName() + " already Exists");
        }

        // Both the ES type and the runtime type must resolve to rows, because their ids are copied
        // into FIELD_TYPE_ID and RUN_TIME_TYPE_ID.
        if ((fieldTypeRow != null) && (fieldRunTimeTypeRow != null)) {
            Row newField = new Row(TableNameConstants.ADSFIELDS.TABLE);
            newField.set(TableNameConstants.ADSFIELDS.NAME, field.getName());
            newField.set(TableNameConstants.ADSFIELDS.IS_PREDEFINED, field.isPredefinedField());
            newField.set(TableNameConstants.ADSFIELDS.FIELD_TYPE_ID, fieldTypeRow.get(TableNameConstants.ADSFIELDTYPES.FIELD_TYPE_ID));
            newField.set(TableNameConstants.ADSFIELDS.RUN_TIME_TYPE_ID, fieldRunTimeTypeRow.get(TableNameConstants.ADSFIELD_RUNTIME_TYPES.RUN_TIME_TYPE_ID));
            dataObject.addRow(newField);
            ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).update(dataObject);
            // FIELD_ID is copied from newField into the caller's Field after the update;
            // mapFieldToLogtype later uses that id for the mapping row.
            field.setFieldId((Long) newField.get(TableNameConstants.ADSFIELDS.FIELD_ID));
        } else {
            // Reached when either the ES type or the runtime type has no row; the message shows
            // the field name, not the type that was not found.
            throw new IllegalArgumentException("Field type: " + field.getName() + " does not Exists");
        }

    }

    public void removeCustomField(String fieldName) throws Exception {

        // Both the existence check and the delete add IS_PREDEFINED false, so a predefined field
        // with this name is reported as missing and is never deleted.
        Criteria customFieldCriteria = new Criteria(Column.getColumn(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELDS.IS_PREDEFINED), false, 0);
        DataObject dataObject = LogtypeFieldUtil.getFieldsDO(fieldName, customFieldCriteria);
        if (dataObject.isEmpty()) {
            throw new IllegalArgumentException("Field Name: " + fieldName + " does not Exists");
        }
        // The delete criteria is built here separately from the lookup, with an extra boolean
        // argument, and then ANDed with the custom-field criteria.
        Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELDS.NAME), fieldName, 0, true);
        ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).delete(criteria.and(customFieldCriteria));
    }

    /**
     * Adds the mapping between field and log type only if none exists, so repeated calls leave one
     * row. field.getFieldId() must already be set.
     */
    public void mapFieldToLogtype(Field field, String logtype) throws Exception {

        SelectQueryImpl mapQuery = new SelectQueryImpl(new Table(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE));
        mapQuery.addSelectColumn(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, "*"));
        // getLogtypeDetails throws IllegalArgumentException for an unknown log type, so no mapping
        // is attempted; when several rows match, the first one's id is used.
        Long logtypeID = getLogtypeDetails(logtype).getJSONObject(0).getLong(TableNameConstants.ADSLOGTYPES.LOGTYPE_ID);

        Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.FIELD_ID), field.getFieldId(), 0);
        criteria = criteria.and(new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.LOGTYPE_ID), logtypeID, 0));
        mapQuery.setCriteria(criteria);
        DataObject dataObject = LogtypeFieldUtil.getDataObject(mapQuery);
        if (dataObject.isEmpty()) {
            Row newMap = new Row(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE);
            newMap.set(TableNameConstants.ADSLOGTYPEVSFIELDS.LOGTYPE_ID, logtypeID);
            newMap.set(TableNameConstants.ADSLOGTYPEVSFIELDS.FIELD_ID, field.getFieldId());
            // New mappings start with both IS_VIEW_FIELD and IS_INDEXED_FIELD set to true.
            newMap.set(TableNameConstants.ADSLOGTYPEVSFIELDS.IS_VIEW_FIELD, true);
            newMap.set(TableNameConstants.ADSLOGTYPEVSFIELDS.IS_INDEXED_FIELD, true);
            dataObject.addRow(newMap);
            // The mapping is saved through the DB adapter's persistence object, not through the
            // cache adapter used for log type and field writes.
            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(dataObject);
        }

    }

    /**
     * Builds a nested map of LOGTYPE_ID to (FIELD_ID to MAP_ID). For example, mappings (log type
     * 1, field 5, map 10) and (1, 6, 11) give {1={5=10, 6=11}}.
     */
    public HashMap<Long, HashMap<Long, Long>> getAllMapIDs() throws Exception {
        HashMap<Long, HashMap<Long, Long>> logtypeVsFieldsMap = new HashMap<>();
        SelectQuery logtypeVsFieldQuery = new SelectQueryImpl(Table.getTable(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE));
        logtypeVsFieldQuery.addJoin(new Join(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPES.TABLE, new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.LOGTYPE_ID), Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, TableNameConstants.ADSLOGTYPES.LOGTYPE_ID), 0), 2));
        logtypeVsFieldQuery.addSelectColumn(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, "*"));
        logtypeVsFieldQuery.addSelectColumn(Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, "*"));
        DataObject logtypeVsFieldDO = LogtypeFieldUtil.getDataObject(logtypeVsFieldQuery);
        // An empty result returns an empty map rather than null.
        if (!logtypeVsFieldDO.isEmpty()) {
            Iterator logtypeRows = logtypeVsFieldDO.getRows(TableNameConstants.ADSLOGTYPES.TABLE);
            while (logtypeRows.hasNext()) {
                Row logtypeRow = (Row) logtypeRows.next();
                Long logtypeId = (Long) logtypeRow.get(TableNameConstants.ADSLOGTYPES.LOGTYPE_ID);
                HashMap<Long, Long> fieldMap = new HashMap<>();
                // Mapping rows are filtered in memory by this log type's id, so each inner map
                // holds only that log type's fields.
                Iterator logtypeVsFieldRows = logtypeVsFieldDO.getRows(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPEVSFIELDS.LOGTYPE_ID), logtypeId, 0));
                while (logtypeVsFieldRows.hasNext()) {
                    Row logtypeVsFieldRow = (Row) logtypeVsFieldRows.next();
                    fieldMap.put((Long) logtypeVsFieldRow.get(TableNameConstants.ADSLOGTYPEVSFIELDS.FIELD_ID), (Long) logtypeVsFieldRow.get(TableNameConstants.ADSLOGTYPEVSFIELDS.MAP_ID));
                }
                logtypeVsFieldsMap.put(logtypeId, fieldMap);
            }

        }

        return logtypeVsFieldsMap;
    }

    /**
     * Returns a map of field NAME to Field. With a null fieldsDO it loads every field with its
     * type rows; otherwise it reads the given DataObject, which must already contain the
     * ADSFieldTypes and ADSFieldRunTimeTypes rows joined to each field.
     */
    public Map getFormattedFieldDetails(DataObject fieldsDO) throws Exception {
    	Map<String, Field> fieldsMap = new HashMap<>();
    	if(fieldsDO == null) {
    		 SelectQuery fieldsQuery = new SelectQueryImpl(Table.getTable(TableNameConstants.ADSFIELDS.TABLE));
    	        fieldsQuery.addJoin(new Join(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELDTYPES.TABLE, new String[]{TableNameConstants.ADSFIELDS.FIELD_TYPE_ID}, new String[]{TableNameConstants.ADSFIELDTYPES.FIELD_TYPE_ID}, 1));
    	        fieldsQuery.addJoin(new Join(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELD_RUNTIME_TYPES.TABLE, new String[]{TableNameConstants.ADSFIELDS.RUN_TIME_TYPE_ID}, new String[]{TableNameConstants.ADSFIELD_RUNTIME_TYPES.RUN_TIME_TYPE_ID}, 1));
    	        // Each table's columns are selected explicitly so the type rows are in the
    	        // DataObject when getRow looks them up below.
    	        fieldsQuery.addSelectColumn(Column.getColumn(TableNameConstants.ADSFIELDS.TABLE, "*"));
    	        fieldsQuery.addSelectColumn(Column.getColumn(TableNameConstants.ADSFIELDTYPES.TABLE, "*"));
    	        fieldsQuery.addSelectColumn(Column.getColumn(TableNameConstants.ADSFIELD_RUNTIME_TYPES.TABLE, "*"));
    	        fieldsDO = LogtypeFieldUtil.getDataObject(fieldsQuery);
    	}
    	// An empty DataObject gives an empty map.
    	if(!fieldsDO.isEmpty()) {
    		 Iterator<?> fieldRows = fieldsDO.getRows(TableNameConstants.ADSFIELDS.TABLE);
                while (fieldRows.hasNext()) {
                    Row fieldRow = (Row) fieldRows.next();
                    Row adsFieldTypesRow = fieldsDO.getRow(TableNameConstants.ADSFIELDTYPES.TABLE, fieldRow);
                    Row adsFieldRunTimeTypesRow = fieldsDO.getRow(TableNameConstants.ADSFIELD_RUNTIME_TYPES.TABLE, fieldRow);
                    Field fieldDetails = new Field(fieldRow, adsFieldTypesRow, adsFieldRunTimeTypesRow);
                    // Fields that share a NAME overwrite each other, so the last one read wins.
                    fieldsMap.put((String)fieldRow.get(TableNameConstants.ADSFIELDS.NAME), fieldDetails);
                }
    	}
    	return fieldsMap;
    }
    

}
