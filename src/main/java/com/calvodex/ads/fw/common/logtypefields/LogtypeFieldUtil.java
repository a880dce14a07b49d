/*
 * Reads and writes the metadata that ties log types to their fields, spread over the ADSLogTypes,
 * ADSFields, ADSFieldTypes, ADSFieldRunTimeTypes, ADSLogTypeVsFields and ADSFieldsVsValueProviders
 * tables. Nearly every query is built here and run through the LogTypeCacheAdapter that
 * ObjectFactory returns for LOGTYPE_CACHE_IMPL. The resulting rows are turned into Field and
 * LogType objects, maps or JSON for callers. mapCustomFieldsToLogType and
 * removeCustomFieldsFromLogType stage all their inserts and deletes in one writable data object
 * and send it with a single update, while updateLogtypeVsFieldTable writes through the persistence
 * layer and LogtypeFieldHandler. A map of field types to units is loaded once when the class
 * initialises and serves the unit lookups.
 */
package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.adapters.FieldAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.util.FieldUtils;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and the only shared state is the field-unit map, so no instance is
 * needed and none is created here.
 */
public class LogtypeFieldUtil
{	
	private static final Logger					LOGGER				= Logger.getLogger(LogtypeFieldUtil.class.getName());
	/**
	 * Keyed by upper-case field type, then by unit name. It is set only by the static block below
	 * and read by getFieldUnitsBasedOnFieldType and getFieldUnit; no method here refreshes it.
	 */
	static LinkedHashMap<String, LinkedHashMap<String, FieldUnit>> fieldTypeVsFieldUnits;
	
    /**
     * Runs once at class load. Any exception from the adapter is logged and the map is replaced by
     * an empty one, so the class still loads and the unit lookups return null instead of failing.
     */
    static
    {
    	try
    	{
            FieldAdapter fieldImpl = SearchDataFactory.getLogTypeFieldImpl(true);
            fieldTypeVsFieldUnits = fieldImpl.getFieldTypeVsFieldUnits();   
    	}
    	catch (Exception e)
    	{
    		LOGGER.log(Level.SEVERE, "Exception while getting fieldImpl : ", e);
    		fieldTypeVsFieldUnits = new LinkedHashMap<>();
		}
    }

    /**
     * Copies five ADSLogTypes columns into a flat JSON object under the same column names. With
     * org.json, a column whose value is null is left out of the object rather than stored as null.
     */
    public static JSONObject formatLogtypeDetails(Row logtypeRow) throws JSONException
    {
        JSONObject logTypeJSON = new JSONObject();
        logTypeJSON.put("LOGTYPE_ID", logtypeRow.get("LOGTYPE_ID"));
        logTypeJSON.put("NAME", logtypeRow.get("NAME"));
        logTypeJSON.put("SERVER_VALUE", logtypeRow.get("SERVER_VALUE"));
        logTypeJSON.put("IS_PREDEFINED", logtypeRow.get("IS_PREDEFINED"));
        logTypeJSON.put("PRIORITY", logtypeRow.get("PRIORITY"));
        return logTypeJSON;
    }

    /**
     * Each query that goes through here is handed unchanged to an adapter fetched anew on each
     * call, so the registered LOGTYPE_CACHE_IMPL implementation decides how all these reads are
     * served.
     */
    public static DataObject getDataObject(SelectQuery query) throws Exception
    {
    	return getLogTypeCacheAdapter().getDataObject(query);
    }

    /**
     * Get logType data object based on the param
     * <ul>
     * <li>prioritize</li>
     * <li>logTypeName</li>
     * </ul>
     * 
     * @param prioritize
     *            based on the PRIORITY
     * @param logTypeName
     *            Search the server_value or logtype name
     */
    public static DataObject getLogtypesDO(boolean prioritize, String logtypeName) throws Exception
    {
        SelectQueryImpl searchLogTypes = new SelectQueryImpl(new Table("ADSLogTypes"));
        searchLogTypes.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
        // The PRIORITY sort is added only on request. getAdsLogTypesID passes true to get log
        // types in PRIORITY order, while getAllLogTypes and getAdsLogTypes pass false.
        if (prioritize)
        {
            searchLogTypes.addSortColumn(new SortColumn("ADSLogTypes", "PRIORITY", true));
        }
        // The one value is matched against both NAME and SERVER_VALUE, so a caller may pass either
        // form. Null leaves the query unfiltered and returns every log type.
        if (logtypeName != null)
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSLogTypes", "NAME"), logtypeName, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), logtypeName, QueryConstants.EQUAL));
            searchLogTypes.setCriteria(criteria);
        }
        return getDataObject(searchLogTypes);
    }

    /**
     * Get fields dataobject based on the field name
     * 
     * @param fieldName
     *            field name, or null for all fields
     * @throws Exception
     */
    public static DataObject getFieldsDO(String fieldName) throws Exception
    {
    	// Delegates with no extra criteria. A null name then gives every field together with its
    	// type, runtime type and value-provider rows.
    	return getFieldsDO(fieldName, null);
    }
    
    /**
     *  Get Field Dataobject based on Field Name and Additional Criteria
     * @param fieldName    field name, or null
     * @param criteria     Additional criteria
     * @throws Exception
     */
    public static DataObject getFieldsDO(String fieldName, Criteria criteria)
            throws Exception
    {
        SelectQueryImpl fieldSearchQuery = new SelectQueryImpl(new Table("ADSFields"));
        // Each ADSFields row is joined to its type, its runtime type and its value-provider
        // mapping, so the returned object carries everything getFieldTypeAndOptions reads.
        fieldSearchQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]
        { "FIELD_TYPE_ID" }, new String[]
        { "FIELD_TYPE_ID" }, 1));
        fieldSearchQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]
        { "RUN_TIME_TYPE_ID" }, new String[]
        { "RUN_TIME_TYPE_ID" }, 1));
        fieldSearchQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[]
        { "FIELD_ID" }, new String[]
        { "FIELD_ID" }, 1));
        fieldSearchQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
        fieldSearchQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
        fieldSearchQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
        fieldSearchQuery.addSelectColumn(Column.getColumn("ADSFieldsVsValueProviders", "*"));
        
        // Combines the caller's criteria with the name filter. A name alone gives NAME =
        // fieldName; both give criteria AND NAME = fieldName; criteria alone are used as they are;
        // neither leaves the query unfiltered.
        Criteria finalCriteria = criteria;
        if (fieldName != null)
        {
        	if (finalCriteria == null)
        	{
        		finalCriteria = new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, QueryConstants.EQUAL, true);
        	}
        	else
        	{
        		finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, QueryConstants.EQUAL, true));
        	}
        	
            fieldSearchQuery.setCriteria(finalCriteria);
        }
        else if (finalCriteria != null)
        {
        	 fieldSearchQuery.setCriteria(finalCriteria);
        }
        return getDataObject(fieldSearchQuery);
    }

    /**
     * Get logtypes and corresponding fields dataobject based on the logtype
     * @param formatName can be either name or server value
     * @throws Exception
     */
    public static DataObject getLogtypesAndFieldsDO(String formatName) throws Exception
    {
        // Matches the given value against NAME or SERVER_VALUE and does not sort. No view-field
        // filter is applied, so hidden fields come back too.
        Criteria criteria = new Criteria(Column.getColumn("ADSLogTypes", "NAME"), formatName, QueryConstants.EQUAL, false)
                .or(new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), formatName, 0, false));

        return getLogtypesAndFieldsDO(criteria, false);
    }
    
    public static DataObject getLogtypesAndFieldsDO(boolean showHiddenFields, boolean prioritize) throws Exception
    {
        Criteria viewFieldsCriteria = null;
        // When hidden fields are not wanted, only mapping rows flagged IS_VIEW_FIELD = true pass
        // the filter. Passing true sends null criteria, which leaves the query unfiltered.
        if(!showHiddenFields)
        {
            viewFieldsCriteria = new Criteria(Column.getColumn("ADSLogTypeVsFields", "IS_VIEW_FIELD"), Boolean.valueOf(true), QueryConstants.EQUAL);
        }
        return getLogtypesAndFieldsDO(viewFieldsCriteria, prioritize);
    }

    /**
     * 
     * Get logtypes and correspoding fields dataobject based on the
     * additional criteria param
     * 
     * @param additionalCriteria can be null. additionalCriteria is optional. 
     * @param prioritize sort by PRIORITY
     * @throws Exception
     */
    public static DataObject getLogtypesAndFieldsDO(Criteria additionalCriteria, boolean prioritize) throws Exception
    {
        SelectQueryImpl searchLogTypes = new SelectQueryImpl(new Table("ADSLogTypes"));
        // A null table with "*" selects the columns of every joined table, so log type, mapping,
        // field, type and runtime type rows all land in one data object.
        searchLogTypes.addSelectColumn(Column.getColumn(null, "*"));
        // The joins run from ADSLogTypes to ADSLogTypeVsFields to ADSFields, then out to the
        // field's type and runtime type. Value providers are not joined here, so
        // getFieldTypeAndOptions needs a data object from getFieldsDO instead.
        searchLogTypes.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]
        { "LOGTYPE_ID" }, new String[]
        { "LOGTYPE_ID" }, 1));
        searchLogTypes.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]
        { "FIELD_ID" }, new String[]
        { "FIELD_ID" }, 1));
        searchLogTypes.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]
        { "FIELD_TYPE_ID" }, new String[]
        { "FIELD_TYPE_ID" }, 1));
        searchLogTypes.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]
        { "RUN_TIME_TYPE_ID" }, new String[]
        { "RUN_TIME_TYPE_ID" }, 1));
        if (prioritize)
        {
            searchLogTypes.addSortColumn(new SortColumn("ADSLogTypes", "PRIORITY", true));
        }
        if(additionalCriteria != null)
        {
            searchLogTypes.setCriteria(additionalCriteria);
        }

        return getDataObject(searchLogTypes);
    }

    /**
     * Makes sure a log type named by its server value exists, then makes sure the field exists and
     * is mapped to it. A missing log type is inserted as custom, and a missing field is created as
     * custom with the given type and runtime type. A predefined field on a predefined log type is
     * left alone and no mapping is made.
     */
    public static void updateLogtypeVsFieldTable(String logTypeName, String fieldName, String esType, String runTimeType) throws Exception
    {
        SelectQueryImpl searchLogTypes = new SelectQueryImpl(new Table("ADSLogTypes"));
        searchLogTypes.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
        // Looks the log type up by SERVER_VALUE only, unlike getLogtypesDO, which also matches
        // NAME. A value that equals only a NAME falls into the insert branch.
        Criteria criteria = new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), logTypeName, QueryConstants.EQUAL);
        searchLogTypes.setCriteria(criteria);
        DataObject logtypeDO = getLogTypeCacheAdapter().getDataObject(searchLogTypes);
        boolean isPredefinedLogtype = true; 
        if(logtypeDO.isEmpty())
        {
        	LOGGER.log(Level.INFO, "Adding Logtype {0}", new Object[] {logTypeName});
        	DataObject dataObject=new WritableDataObject();
        	Row logtypeRow = new Row("ADSLogTypes");
            logtypeRow.set("NAME", logTypeName);
            logtypeRow.set("IS_PREDEFINED", false);
            logtypeRow.set("SERVER_VALUE", logTypeName);
            dataObject.addRow(logtypeRow);
            // Written straight through the persistence object, not the cache adapter, and before
            // the field step, so the log type exists by the time the field is mapped.
            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(dataObject);
            isPredefinedLogtype = false;
        }
        else
        {
        	Row row = logtypeDO.getFirstRow("ADSLogTypes");
        	// For an existing log type, the stored flag decides whether the early return below can
        	// apply. A newly inserted log type is always custom.
        	isPredefinedLogtype = (Boolean) row.get("IS_PREDEFINED");
        }
        // The field is looked up by NAME, and the first ADSFields row found is taken, along with
        // its type and runtime type rows from the same data object.
        DataObject dataObject = getFieldsDO(fieldName);
		LogtypeFieldHandler handler = new LogtypeFieldHandler();
		Field field;
		if(!dataObject.isEmpty())
		{
			Row fieldRow = dataObject.getFirstRow("ADSFields");
			Row adsFieldTypesRow = dataObject.getRow("ADSFieldTypes", fieldRow);
			Row adsFieldRunTimeTypesRow = dataObject.getRow("ADSFieldRunTimeTypes", fieldRow);
			field = new Field(fieldRow, adsFieldTypesRow, adsFieldRunTimeTypesRow);
			// The mapping is skipped only when both are predefined. A custom field on a predefined
			// log type, or any field on a custom log type, still goes on to the mapping step.
			if(isPredefinedLogtype && field.isPredefinedField())
			{
				return;
			}
		}
		else
		{
			// A field absent from ADSFields is created as custom (false) from the given es type
			// and runtime type, and only then mapped.
			field = new Field(fieldName,false, esType, runTimeType);
			handler.addCustomField(field);
		}
		// Reached both for a newly created field and for an existing one that did not hit the
		// early return above.
		handler.mapFieldToLogtype(field, logTypeName);
    }

    /**
     * Returns the first ADSFieldTypes row whose FIELD_TYPE equals the argument, or null when none
     * matches. A null argument drops the filter, so the first row of the whole table comes back.
     */
    public static Row getFieldTypeRow (String fieldType) throws Exception
	{
		SelectQueryImpl fieldTypeQuery = new SelectQueryImpl(new Table("ADSFieldTypes"));
		fieldTypeQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
		if (fieldType != null)
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSFieldTypes", "FIELD_TYPE"), fieldType, QueryConstants.EQUAL);
			fieldTypeQuery.setCriteria(criteria);
		}
		DataObject fieldTypeDO = getDataObject(fieldTypeQuery);
		if (!fieldTypeDO.isEmpty())
		{
			return fieldTypeDO.getFirstRow("ADSFieldTypes");
		}
		return null;
	}
    
    /**
     * Same pattern as getFieldTypeRow, but the argument is matched against RUN_TIME_TYPE in
     * ADSFieldRunTimeTypes despite the parameter name. Null again returns the first row of the
     * table.
     */
    public static Row getFieldRunTimeTypeRow (String fieldType) throws Exception
	{
		SelectQueryImpl fieldTypeQuery = new SelectQueryImpl(new Table("ADSFieldRunTimeTypes"));
		fieldTypeQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
		if (fieldType != null)
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"), fieldType, QueryConstants.EQUAL);
			fieldTypeQuery.setCriteria(criteria);
		}
		DataObject fieldTypeDO = getDataObject(fieldTypeQuery);
		if (!fieldTypeDO.isEmpty())
		{
			return fieldTypeDO.getFirstRow("ADSFieldRunTimeTypes");
		}
		return null;
	}

    /**
     * @param fieldName name of the field to look up in the dataobject
     * @return JSON with "runtimetype" and, when a value provider exists, "options"
    */
    public static JSONObject getFieldTypeAndOptions(DataObject dataObject, String fieldName) throws Exception
    {
        JSONObject returnJSON = new JSONObject();
        // The data object must hold ADSFields, ADSFieldsVsValueProviders and ADSFieldRunTimeTypes
        // rows, as getFieldsDO returns. An unknown field name leaves the JSON empty.
        Row adsFieldRow = dataObject.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, QueryConstants.EQUAL));

        if(adsFieldRow != null)
        {
            Long fieldId = (Long) adsFieldRow.get("FIELD_ID");
            Row adsFieldvalueprovidersRow = dataObject.getRow("ADSFieldsVsValueProviders", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
            Row adsFieldruntimetypesRow = dataObject.getRow("ADSFieldRunTimeTypes", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
            returnJSON.put("runtimetype", adsFieldruntimetypesRow.get("RUN_TIME_TYPE"));

            if(adsFieldvalueprovidersRow != null)
			{
                JSONObject fieldValues = null;
                String className = (String) adsFieldvalueprovidersRow.get("VALUE_PROVIDER_CLASS");
    			// The provider class named in the row is loaded by name with Class.forName and
    			// built with its no-argument constructor. Its getValueList result is keyed by
    			// field id.
    			FieldValueProvider valueProviderClass = (FieldValueProvider) Class.forName(className).newInstance();
    			fieldValues = valueProviderClass.getValueList(fieldId);

                // Only the first key the provider's JSON yields is used, and its value becomes
                // "options". org.json does not promise a key order, so with several keys, which
                // one is chosen is not fixed.
                Iterator fieldValuesKey = fieldValues.keys();
                if(fieldValuesKey.hasNext())
                {
                    String keyName = (String) fieldValuesKey.next();
                    returnJSON.put("options", fieldValues.get(keyName));
                }
            }
        }
        return returnJSON;
    }
    
    /**
     * Get Field type dataobject 
     */
    public static DataObject getFieldTypeDataobject() throws Exception
    {
        // Reads directly from DBHandler persistence rather than the cache adapter and returns
        // every field with its runtime type and value-provider rows. getCustomClassFieldValues can
        // then search this object by FIELD_ID.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[] { "RUN_TIME_TYPE_ID" }, new String[] { "RUN_TIME_TYPE_ID" }, 2));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldsVsValueProviders", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
        return DBHandler.getPersistence().get(selectQuery);

    }

	/**
	 * Expects a data object holding ADSFieldsVsValueProviders rows, such as getFieldTypeDataobject
	 * returns. With no provider row for the id, the empty JSON object makes the result an empty
	 * array. Otherwise the value under the provider's first key is returned; it must be a
	 * JSONArray, or the cast fails.
	 */
	public static JSONArray getCustomClassFieldValues(Long fieldId, DataObject customClassDO) throws Exception
	{
		JSONObject fieldValues = new JSONObject();
		JSONArray fieldValuesArr = new JSONArray();
		Criteria customClassCriteria = new Criteria(Column.getColumn("ADSFieldsVsValueProviders", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
		// If several provider rows match the field, only the first is used.
		Iterator optionsIterator = customClassDO.getRows("ADSFieldsVsValueProviders", customClassCriteria);
		if (optionsIterator.hasNext())
		{
			Row r = (Row) optionsIterator.next();
			String className = (String) r.get("VALUE_PROVIDER_CLASS");
			WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
			// The class is resolved through WhitelistedReflectionHandler with FieldValueProvider's
			// name as the expected type, then built with its no-argument constructor.
			FieldValueProvider valueProviderClass = (FieldValueProvider) whitelistedReflectionHandler.forName(className, "", FieldValueProvider.class.getName()).newInstance();
			fieldValues = valueProviderClass.getValueList(fieldId);
		}

		Iterator<String> fieldValuesKey = fieldValues.keys();
		if (fieldValuesKey.hasNext())
		{
			String key = fieldValuesKey.next();
			fieldValuesArr = (JSONArray) fieldValues.get(key);
		}
		return fieldValuesArr;
	}

	/**
	 * Get all the custom fields.
	 *
	 * @return Map of field name to display name (field name when no display name is set)
	 *
	 * @throws Exception
	 */
	public static Map<String, String> getCustomFieldNameToDisplayNameMap() throws Exception
	{
		// Builds name-to-display-name pairs for custom fields only. For example, a row with NAME
		// "dept" and DISPLAY_NAME null yields "dept" -> "dept", and with DISPLAY_NAME "Department"
		// it yields "dept" -> "Department". A repeated name keeps the last row read, and the
		// HashMap has no order.
		Map<String, String> customADSFields = new HashMap<>();
		SelectQuery adsSelectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
		adsSelectQuery.setCriteria(new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.valueOf(false), QueryConstants.EQUAL));
		adsSelectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
		adsSelectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
		adsSelectQuery.addSelectColumn(Column.getColumn("ADSFields", "DISPLAY_NAME"));
		DataObject customADSFieldsDO = getDataObject(adsSelectQuery);
		for (Iterator<Row> iterator = customADSFieldsDO.getRows("ADSFields"); iterator.hasNext();)
		{
			Row row = iterator.next();
			String fieldName = (String) row.get("NAME");
			String displayName = (String) row.get("DISPLAY_NAME");
			if (displayName == null)
			{
				displayName = fieldName;
			}
			customADSFields.put(fieldName, displayName);
		}
		return customADSFields;
	}

	/**
	 * Looked up from ObjectFactory on every call instead of being held in a field, so each public
	 * method uses whatever implementation is registered at that moment.
	 */
	private static LogTypeCacheAdapter getLogTypeCacheAdapter() throws Exception
	{
		return (LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL");
	}

	/**
	 * Makes sure each given field exists as an ADSFields row and is mapped to the named log type,
	 * creating the log type too if needed. All new rows are staged in one writable data object and
	 * written by a single update at the end. Only fields that had to be created are returned;
	 * fields that already existed are mapped but not returned, so an empty result does not mean
	 * nothing changed.
	 */
	public static Collection<Field> mapCustomFieldsToLogType(Collection<Field> fields, String formatName) throws Exception
	{
		List<String> tableNames = Arrays.asList("ADSFields", "ADSFieldTypes", "ADSFieldRunTimeTypes");
		boolean[] boolArray =
		{ false, true, true };
		String[] fieldArray = new String[fields.size()];
		List<Field> newFields = new ArrayList<>();
		int i = 0;
		for (Field field : fields)
		{
			fieldArray[i++] = field.getName();
		}
		// One IN query loads every ADSFields row whose name is in the list, with their type and
		// runtime type rows, so the loop below matches in memory instead of querying once per
		// field.
		Criteria criteria = new Criteria(Column.getColumn("ADSFields", "NAME"), fieldArray, QueryConstants.IN, true);
		SelectQuery selectQuery = QueryConstructor.get(tableNames, boolArray, criteria);
		DataObject dataObject = getLogTypeCacheAdapter().getWritableDataObject(selectQuery);
		Collection<Long> adsFieldIds = new HashSet<>();
		for (Field field : fields)
		{
			// FieldsUtil resolves the type id from this same data object. The id is then used both
			// to match an existing row and as the FIELD_TYPE_ID of a new one.
			Long fieldTypeId = FieldsUtil.getFieldTypeId(dataObject, field.getEsType());
			Criteria fieldCriteria = new Criteria(Column.getColumn("ADSFields", "NAME"), field.getName(), QueryConstants.EQUAL, true);
			fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("ADSFields", "FIELD_TYPE_ID"), fieldTypeId, QueryConstants.EQUAL));
			// A row matches only if name, type id and IS_PREDEFINED all equal the field's. A field
			// with the same name but another type does not match, so a second ADSFields row with
			// that name is created.
			fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), field.isPredefinedField(), QueryConstants.EQUAL));
			Iterator<?> iterator = dataObject.getRows("ADSFields", fieldCriteria);
			if (!iterator.hasNext())
			{
				// Add new ADSField
				Row newFieldRow = new Row("ADSFields");
				newFieldRow.set("NAME", field.getName());
				newFieldRow.set("DISPLAY_NAME", field.getDisplayName());
				// New rows are always stored as custom, whatever the incoming Field's own
				// predefined flag says.
				newFieldRow.set("IS_PREDEFINED", false);
				newFieldRow.set("RUN_TIME_TYPE_ID", FieldsUtil.getRunTimeTypeId(dataObject, field.getRunTimeType()));
				newFieldRow.set("FIELD_TYPE_ID", fieldTypeId);
				// The id is generated before the update so it can be collected for the mapping
				// rows below, which are written in the same update.
				Long fieldId = (Long) DBUtilHandler.generateUniqueId("ADSFields", "FIELD_ID");
				newFieldRow.set("FIELD_ID", fieldId);
				adsFieldIds.add(fieldId);
				dataObject.addRow(newFieldRow);
				newFields.add(new Field(newFieldRow));
			}
			else
			{
				Row existingField = (Row) iterator.next();
				Long fieldId = (Long) existingField.get("FIELD_ID");
				adsFieldIds.add(fieldId);
			}
		}
		// The log type is looked up by NAME or SERVER_VALUE. If it is missing, it is created with
		// both columns set to formatName.
		DataObject logTypeDataObject = getLogtypesDO(false, formatName);
		Long logTypeId;
		if (logTypeDataObject.isEmpty())
		{
			Row newLogTypeRow = new Row("ADSLogTypes");
			// generateValues fills the generated columns of the new row at once, so LOGTYPE_ID can
			// be read here and used in the mapping rows before anything is saved.
			DataAccess.generateValues(newLogTypeRow);
			newLogTypeRow.set("NAME", formatName);
			newLogTypeRow.set("SERVER_VALUE", formatName);
			newLogTypeRow.set("IS_PREDEFINED", false);
			logTypeId = (Long) newLogTypeRow.get("LOGTYPE_ID");
			dataObject.addRow(newLogTypeRow);
		}
		else
		{
			Row logTypeRow = logTypeDataObject.getFirstRow("ADSLogTypes");
			logTypeId = (Long) logTypeRow.get("LOGTYPE_ID");
		}

		// Add ADSFields to ADSLogTypeField mapping
		SelectQueryImpl mapQuery = new SelectQueryImpl(new Table("ADSLogTypeVsFields"));
		mapQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
		mapQuery.setCriteria(new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeId, QueryConstants.EQUAL));
		// Existing mappings are read into a separate object only for checking. New mapping rows go
		// into dataObject so that one update writes fields, log type and mappings together.
		DataObject mapDataObject = getLogTypeCacheAdapter().getWritableDataObject(mapQuery);
		for (Long fieldId : adsFieldIds)
		{
			Iterator<?> rows = mapDataObject.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
			// A mapping is added only for field ids not yet mapped to this log type, each marked
			// both indexed and visible. adsFieldIds is a set, so a field id reached twice still
			// gets one mapping.
			if (!rows.hasNext())
			{
				Row mapRow = new Row("ADSLogTypeVsFields");
				mapRow.set("IS_INDEXED_FIELD", true);
				mapRow.set("IS_VIEW_FIELD", true);
				mapRow.set("FIELD_ID", fieldId);
				mapRow.set("LOGTYPE_ID", logTypeId);
				dataObject.addRow(mapRow);
			}
		}

		// If the update throws, the exception propagates and newFields is not returned.
		getLogTypeCacheAdapter().update(dataObject);
		return newFields;
	}

	/**
	 * Removes the given custom fields from one log type, and also deletes a field's ADSFields row
	 * when this was its only mapping. Returns what was deleted as fields; an empty list means
	 * nothing was deleted.
	 */
	public static Collection<Field> removeCustomFieldsFromLogType(Collection<Field> fields, String logTypeName) throws Exception
	{
		String[] fieldArray = new String[fields.size()];
		int i = 0;
		for (Field field : fields)
		{
			fieldArray[i++] = field.getName();
		}
		List<Field> deletedFields = new ArrayList<>();
		List<String> tableNames = java.util.Arrays.asList("ADSLogTypes", "ADSLogTypeVsFields", "ADSFields");
		boolean[] boolArray =
		{ false, true, true };
		Criteria adsFieldCustomCriteria = new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.valueOf(false), QueryConstants.EQUAL);
		// Only custom fields (IS_PREDEFINED false) with a listed name are loaded, together with
		// all their mappings to any log type, not just the named one.
		Criteria criteria = adsFieldCustomCriteria.and(new Criteria(Column.getColumn("ADSFields", "NAME"), fieldArray, QueryConstants.IN, true));
		SelectQuery selectQuery = QueryConstructor.get(tableNames, boolArray, criteria);
		DataObject dataObject = getLogTypeCacheAdapter().getWritableDataObject(selectQuery);
		if (!dataObject.isEmpty())
		{
			// size counts all mapping rows loaded for the listed fields together. With at most
			// one, every loaded ADSFields row is deleted and the whole input collection is
			// returned as deleted, without consulting logTypeName.
			int size = dataObject.size("ADSLogTypeVsFields");
			if (size <= 1)
			{
				// A null criteria deletes all ADSFields rows present in this data object, which
				// means every matched custom field.
				dataObject.deleteRows("ADSFields", (Criteria) null);
				getLogTypeCacheAdapter().update(dataObject);
				deletedFields.addAll(fields);
			}
			else
			{
				Criteria logTypeCriteria = new Criteria(Column.getColumn("ADSLogTypes", "NAME"), logTypeName, QueryConstants.EQUAL)
						.or(new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), logTypeName, QueryConstants.EQUAL));
				// If the named log type is not among the loaded rows, none of the fields are
				// mapped to it, nothing is changed and the returned list stays empty.
				Iterator<Row> iterator = dataObject.getRows("ADSLogTypes", logTypeCriteria);
				if (iterator.hasNext())
				{
					Long logtypeId = (Long) iterator.next().get("LOGTYPE_ID");
					Iterator<?> fieldRows = dataObject.getRows("ADSFields");
					List<Long> fieldIdList = new ArrayList<>();
					List<Long> fieldsToBeDeleted = new ArrayList<>();
					while (fieldRows.hasNext())
					{
						Row fieldRow = (Row) fieldRows.next();
						Long fieldId = (Long) fieldRow.get("FIELD_ID");
						fieldIdList.add(fieldId);
						Iterator<?> mappingRows = dataObject.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
						// Counts this field's mappings but stops once the count passes one. With
						// one mapping the counter ends at 1, with two or more it reaches 2 and
						// breaks, and with none it stays 0.
						int iteratorSize = 0;
						while (mappingRows.hasNext())
						{
							if (++iteratorSize > 1)
							{
								break;
							}
							else
							{
								mappingRows.next();
							}
						}
						// A field with zero or one mapping has its ADSFields row deleted. A field
						// that is also mapped elsewhere keeps its row and loses only this log
						// type's mapping.
						if (iteratorSize <= 1)
						{
							fieldsToBeDeleted.add(fieldId);
							deletedFields.add(new Field(fieldRow));
						}
					}
					// Mappings between this log type and every loaded field are removed, while
					// field rows are deleted only for the ids collected above. Both deletes are
					// sent in the one update that follows.
					Criteria mapDeleteCriteria = new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logtypeId, QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldIdList.toArray(), QueryConstants.IN));
					dataObject.deleteRows("ADSLogTypeVsFields", mapDeleteCriteria);
					Criteria fieldDeleteCriteria = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldsToBeDeleted.toArray(), QueryConstants.IN);
					dataObject.deleteRows("ADSFields", fieldDeleteCriteria);
					getLogTypeCacheAdapter().update(dataObject);
				}
			}
		}
		return deletedFields;
	}

	/**
	 * Counts custom ADSFields rows by loading them through the adapter and taking the row count.
	 */
	public static int getCustomFieldCount() throws Exception
	{
		List<String> tableNames = Collections.singletonList("ADSFields");
		Criteria criteria = new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.valueOf(false), QueryConstants.EQUAL);
		SelectQuery selectQuery = QueryConstructor.get(tableNames, criteria);
		return getLogTypeCacheAdapter().getDataObject(selectQuery).size("ADSFields");
	}

	/**
	 * Same as getCustomFieldCount but for log types. Only LOGTYPE_ID is fetched, since just the
	 * number of rows is used.
	 */
	public static int getCustomLogFormatCount() throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLogTypes"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSLogTypes", "IS_PREDEFINED"), Boolean.valueOf(false), QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"));
		return getLogTypeCacheAdapter().getDataObject(selectQuery).size("ADSLogTypes");
	}

	/**
	 * Criteria with IS_PREDEFINED = false.
	 */
	public static Criteria getCustomADSFieldCriteria()
	{
		// A new Criteria is built on each call, so callers that combine it with and or or start
		// from a fresh instance.
		return new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.valueOf(false), QueryConstants.EQUAL);
	}
	
	/**
	 * Maps each given field's id to its FIELD_TYPE text from ADSFieldTypes. Ids with no ADSFields
	 * row are simply absent from the result.
	 */
	public static Map<Long, String> getFieldIdVsType(Collection<Field> fields) throws Exception
	{
		List<Long> fieldIdsList = new ArrayList<Long>();
		for(Field field : fields)
		{
			fieldIdsList.add(field.getFieldId());
		}
		
		Map<Long, String> fieldMap = new HashMap<Long,String>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields","FIELD_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields","FIELD_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes","FIELD_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes","FIELD_TYPE"));
		selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]
		{ "FIELD_TYPE_ID" }, new String[]
		{ "FIELD_TYPE_ID" }, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldIdsList.toArray(), QueryConstants.IN));
		
		DataObject dataObject = getLogTypeCacheAdapter().getDataObject(selectQuery);
		Iterator<?> iterator = dataObject.getRows("ADSFields");
		while (iterator.hasNext())
		{
			Row adsFieldRow = (Row) iterator.next();
			// The type row is found through the join from the field row. The map key is the stored
			// FIELD_ID read from that row.
			String fieldType = (String) dataObject.getRow("ADSFieldTypes", adsFieldRow).get("FIELD_TYPE");
			fieldMap.put((Long) adsFieldRow.get("FIELD_ID"),fieldType);
		}
		
		return fieldMap;
	}
	

	/**
	 * This is method returns the fields of all log types in the order given by the sort columns.
	 *
	 * @param additionalCriteria
	 *
	 * @return Map of LogType to the list of fields.
	 *
	 * @throws Exception
	 */
	public static Map<LogType, List<Field>> getOrderedLogTypeToFields(Criteria additionalCriteria, List<SortColumn> sortColumns) throws Exception
	{
		// A LinkedHashMap keeps log types in the order the sorted query returns them;
		// getLogTypeToFields with a HashMap loses that order.
		return getLogTypeToFields(additionalCriteria, sortColumns, new LinkedHashMap<>());
	}

	/**
	 * This is method returns the fields of all log types.
	 *
	 * @param additionalCriteria
	 *
	 * @return Map of LogType to the list of fields.
	 *
	 * @throws Exception
	 */
	public static Map<LogType, List<Field>> getLogTypeToFields(Criteria additionalCriteria) throws Exception
	{
		// With a HashMap, log type order is undefined, which decides what getAllFields(Criteria)
		// returns when several log types match.
		return getLogTypeToFields(additionalCriteria, null, new HashMap<>());
	}

	/**
	 * Loads log types with their mapped fields in one query and fills the caller's map, so the map
	 * type decides key order. Each log type's list is put into the map before it is filled, so the
	 * same list object is completed in place.
	 */
	public static Map<LogType, List<Field>> getLogTypeToFields(Criteria additionalCriteria, List<SortColumn> sortColumns, Map<LogType, List<Field>> logTypeMap) throws Exception
	{
		List<String> table = Arrays.asList("ADSLogTypes", "ADSLogTypeVsFields", "ADSFields", "ADSFieldTypes", "ADSFieldRunTimeTypes");
		SelectQuery selectQuery = QueryConstructor.get(table, additionalCriteria);
		if (sortColumns != null)
		{
			selectQuery.addSortColumns(sortColumns);
		}
		DataObject dataObject = getDataObject(selectQuery);
		for (Iterator<Row> adsLogTypes = dataObject.getRows("ADSLogTypes"); adsLogTypes.hasNext();)
		{
			Row logTypeRow = adsLogTypes.next();
			// Mapping rows are reached from the log type row. Each mapping leads to its field row,
			// and from there to the type and runtime type rows that Field needs. A log type with
			// no mapping rows here gets an empty list.
			Iterator<Row> logTypeVsFields = dataObject.getRows("ADSLogTypeVsFields", logTypeRow);
			List<Field> fields = new ArrayList<>();
			logTypeMap.put(new LogType(logTypeRow), fields);
			while (logTypeVsFields.hasNext())
			{
				Row adsLogTypeVsFieldRow = logTypeVsFields.next();
				Row adsFieldRow = dataObject.getRow("ADSFields", adsLogTypeVsFieldRow);
				Row fieldTypeRow = dataObject.getRow("ADSFieldTypes", adsFieldRow);
				Row runTimeTypesRow = dataObject.getRow("ADSFieldRunTimeTypes", adsFieldRow);
				Field field = new Field(adsFieldRow, fieldTypeRow, runTimeTypesRow);
				fields.add(field);
			}
		}
		return logTypeMap;
	}

	/**
	 * This method returns all the fields with the corresponding custom/predefined 
	 * and field types and runtime types.
	 * 
	 * @param additionalCriteria
	 * 
	 * @return List of Fields
	 * 
	 * @throws Exception
	 */
	public static List<Field> getFields(Criteria additionalCriteria) throws Exception
	{
		// Lists every field matching the criteria with its type and runtime type rows. Unlike
		// getLogTypeToFields it ignores log types, so a field appears once however many log types
		// use it.
		List<Field> fields = new ArrayList<Field>();
		List<String> table = Arrays.asList("ADSFields", "ADSFieldTypes", "ADSFieldRunTimeTypes");
		SelectQuery selectQuery = QueryConstructor.get(table, additionalCriteria);
		DataObject dataObject = getDataObject(selectQuery);
		Iterator<?> adsFieldIt = dataObject.getRows("ADSFields");
		while (adsFieldIt.hasNext())
		{
			Row adsFieldRow = (Row) adsFieldIt.next();
			Row fieldTypeRow = dataObject.getRow("ADSFieldTypes", adsFieldRow);
			Row runTimeTypesRow = dataObject.getRow("ADSFieldRunTimeTypes", adsFieldRow);
			Field field = new Field(adsFieldRow, fieldTypeRow, runTimeTypesRow);
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Get the custom fields of all log types.
	 *
	 * @return Map of LogType to the list of custom fields.
	 *
	 * @throws Exception
	 */
	public static Map<LogType, List<Field>> getLogTypeToCustomFields() throws Exception
	{
		return getLogTypeToFields(getCustomADSFieldCriteria());
	}

	/**
	 * Get the list of all custom fields.
	 *
	 * @return List of Fields
	 * @throws Exception
	 */
	public static List<Field> getCustomFields() throws Exception
	{
		// Produces the same list as getFields called with getCustomADSFieldCriteria.
		List<String> table = Arrays.asList("ADSFields", "ADSFieldTypes", "ADSFieldRunTimeTypes");
		SelectQuery selectQuery = QueryConstructor.get(table, getCustomADSFieldCriteria());
		DataObject dataObject = getDataObject(selectQuery);
		Iterator<Row> adsFields = dataObject.getRows("ADSFields");
		List<Field> fields = new ArrayList<>();
		while (adsFields.hasNext())
		{
			Row adsFieldRow = adsFields.next();
			Row fieldTypeRow = dataObject.getRow("ADSFieldTypes", adsFieldRow);
			Row runTimeTypesRow = dataObject.getRow("ADSFieldRunTimeTypes", adsFieldRow);
			Field field = new Field(adsFieldRow, fieldTypeRow, runTimeTypesRow);
			fields.add(field);
		}
		return fields;
	}

	/**
	 * 
	 * @return List of all log types in ADSLogTypes
	 */
	public static List<LogType> getAllLogTypes() throws Exception
	{
		List<LogType> logTypes = new ArrayList<LogType>();
		
		// Unfiltered and unsorted, so the order is whatever the query returns.
		DataObject dataObject = getLogtypesDO(false, null);
		
		Iterator<Row> logTypeIterator = dataObject.getRows("ADSLogTypes");
		while (logTypeIterator.hasNext())
		{
			Row row = logTypeIterator.next();
			logTypes.add(new LogType(row));
		}
		return logTypes;
	}

	/**
	 * Get the log type object
	 * 
	 * @param logType logtype name or server value
	 * @return LogType
	 * @throws Exception
	 */
	public static LogType getLogType(String logType) throws Exception
	{
		DataObject logTypesDO = getLogtypesDO(false, logType);
		if (!logTypesDO.isEmpty())
		{
			// getRow returns the first ADSLogTypes row, so if the value matches one row's NAME and
			// another row's SERVER_VALUE, only one of them is returned. A null argument matches
			// every log type, so some log type is returned rather than null.
			return new LogType(logTypesDO.getRow("ADSLogTypes"));
		}
		return null;
	}

	public static List<Field> getAllFields(Long logTypeId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), logTypeId, QueryConstants.EQUAL);
		// The LOGTYPE_ID filter leaves at most one log type, so the first map value is its field
		// list. An unknown id returns an immutable empty list, to which callers cannot add.
		Collection<List<Field>> values = getLogTypeToFields(criteria).values();
		Iterator<List<Field>> iterator = values.iterator();
		if (iterator.hasNext())
		{
			return iterator.next();
		}
		return Collections.emptyList();
	}

	public static List<Field> getAllFields(Criteria criteria) throws Exception
	{
		// If the criteria match several log types, the backing HashMap decides whose fields come
		// back, so only criteria that pin down one log type give a predictable result.
		Collection<List<Field>> values = getLogTypeToFields(criteria).values();
		Iterator<List<Field>> iterator = values.iterator();
		if (iterator.hasNext())
		{
			return iterator.next();
		}
		return Collections.emptyList();
	}

	/**
	 * Returns all the log types and it's corresponding fields.
	 *
	 * Response Structure :
	 * <pre>
	 * 	{
	 *  	"logtype_server_value_1" : [{fields related to logtype_server_value_1}],
	 *  	"logtype_server_value_2" : [{fields related to logtype_server_value_2}]
	 * 	}
	 * </pre>
	 *
	 * @param serverValueKey Key for field server value.
	 * @param clientValueKey Key for field display value.
	 *
	 * @return JSONObject containing all the log formats that are supported and their corresponding fields.
	 *
	 * @throws Exception
	 */
	public static JSONObject getAdsFieldsVsLogTypes(String serverValueKey, String clientValueKey) throws Exception
	{
		// Builds the JSON described above from getLogtypesAndFieldsDO(true, false), so hidden
		// fields are included. Keys are lower-cased server values, so two log types that differ
		// only in case share one key and the later one wins. Each field's display text comes from
		// the resource bundle, keyed by the field name.
		JSONObject adsFieldsVsLogType = new JSONObject();
		try
		{
			ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
			DataObject adsFieldsVsLogTypeDO = getLogtypesAndFieldsDO(true, false);
			Iterator adsLogTypeIterator = adsFieldsVsLogTypeDO.getRows("ADSLogTypes");
			while(adsLogTypeIterator.hasNext())
			{
				Row adsLogTypeRow = (Row) adsLogTypeIterator.next();
				String adsLogType = ((String) adsLogTypeRow.get("SERVER_VALUE")).toLowerCase();
				JSONArray adsFields = new JSONArray();
				Iterator adsLogTypesVsFieldsIterator = adsFieldsVsLogTypeDO.getRows("ADSLogTypeVsFields", adsLogTypeRow);
				while(adsLogTypesVsFieldsIterator.hasNext())
				{
					Row adsLogTypeVsFieldsRow = (Row) adsLogTypesVsFieldsIterator.next();
					Row adsFieldsRow = adsFieldsVsLogTypeDO.getRow("ADSFields", adsLogTypeVsFieldsRow);
					String adsField = (String) adsFieldsRow.get("NAME");
					JSONObject adsFieldJsonObject = new JSONObject();
					adsFieldJsonObject.put(serverValueKey, adsField);
					adsFieldJsonObject.put(clientValueKey, adsResourceBundle.getString(adsField));
					adsFields.put(adsFieldJsonObject);
				}
				adsFieldsVsLogType.put(adsLogType, adsFields);
			}	
		}
		catch (MissingResourceException e)
		{
			// A missing bundle entry is logged and turned into the exception for base status code
			// 1003, so callers get that exception instead of a partial result.
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw BaseStatusCode.getBaseStatusCode(1003);
		}
		return adsFieldsVsLogType;
	}
	
	/**
	 * Returns a JSONArray with all the logtypes and their internal and external values.
	 *
	 * @param serverValueKey Key for log type server value.
	 * @param clientValueKey Key for log type display value.
	 *
	 * @return JSONArray containing the internal and external values of all the logtypes.
	 *
	 * @throws Exception
	 */
	public static JSONArray getAdsLogTypes(String serverValueKey, String clientValueKey) throws Exception
	{
		// Returns every log type unsorted, with its server value lower-cased and its display text
		// looked up in the bundle by NAME. A NAME missing from the bundle raises the same 1003
		// status code.
		JSONArray adsLogTypes = new JSONArray();
		try
		{
			ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
			DataObject adsLogTypeDO = LogtypeFieldUtil.getLogtypesDO(false, null);
			Iterator adsLogTypeIterator = adsLogTypeDO.getRows("ADSLogTypes");
			while(adsLogTypeIterator.hasNext())
			{
				Row adsLogTypeRow = (Row) adsLogTypeIterator.next();
				JSONObject adsLogTypeJsonObject = new JSONObject();
				adsLogTypeJsonObject.put(serverValueKey, adsLogTypeRow.get("SERVER_VALUE").toString().toLowerCase());
				adsLogTypeJsonObject.put(clientValueKey, adsResourceBundle.getString((String) adsLogTypeRow.get("NAME")));
				adsLogTypes.put(adsLogTypeJsonObject);
			}
		}
		catch (MissingResourceException e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw BaseStatusCode.getBaseStatusCode(1003);
		}
		return adsLogTypes;
	}

	/**
	 * Returns a JSONArray with all the logtypes, ordered by priority, with their ids and display values.
	 *
	 * @param serverValueKey Key for log type id.
	 * @param clientValueKey Key for log type display value.
	 *
	 * @return JSONArray containing the ids and display values of all the logtypes.
	 *
	 * @throws Exception
	 */
	public static JSONArray getAdsLogTypesID(String serverValueKey, String clientValueKey) throws Exception
	{
		JSONArray adsLogTypes = new JSONArray();
		try
		{
			ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
			// Unlike getAdsLogTypes, the log types are sorted by PRIORITY and identified by
			// LOGTYPE_ID instead of server value.
			DataObject adsLogTypeDO = LogtypeFieldUtil.getLogtypesDO(true, null);
			Iterator adsLogTypeIterator = adsLogTypeDO.getRows("ADSLogTypes");
			while(adsLogTypeIterator.hasNext())
			{
				Row adsLogTypeRow = (Row) adsLogTypeIterator.next();
				JSONObject adsLogTypeJsonObject = new JSONObject();
				adsLogTypeJsonObject.put(serverValueKey, adsLogTypeRow.get("LOGTYPE_ID"));
				adsLogTypeJsonObject.put(clientValueKey, adsResourceBundle.getString((String) adsLogTypeRow.get("NAME")));
				adsLogTypes.put(adsLogTypeJsonObject);
			}
		}
		catch (MissingResourceException e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw BaseStatusCode.getBaseStatusCode(1003);
		}
		return adsLogTypes;
	}

	/**
	 * Get FieldTypeId based on the fieldtype
	 *
	 * @throws Exception
	 */
	public static Long getFieldTypeId(String fieldType) throws Exception
	{
		// Null when no ADSFieldTypes row matches. A null fieldType returns the id of the table's
		// first row, because getFieldTypeRow drops the filter.
		Row fieldTypeRow = LogtypeFieldUtil.getFieldTypeRow(fieldType);
		return (fieldTypeRow != null ? (Long) fieldTypeRow.get("FIELD_TYPE_ID") : null);
	}

	/**
	 * Get RunTimeTypeId based on the runtimetype
	 *
	 * @throws Exception
	 */
	public static Long getRunTimeTypeId(String runTimeType) throws Exception
	{
		// Same rules as getFieldTypeId, applied to the runtime type table.
		Row runTimeTypeRow = LogtypeFieldUtil.getFieldRunTimeTypeRow(runTimeType);
		return (runTimeTypeRow != null ? (Long) runTimeTypeRow.get("RUN_TIME_TYPE_ID") : null);
	}
	
	/**
	 * Upper-cases the type before the lookup, so "long" and "LONG" find the same entry, and
	 * returns null for null or unknown types. The stored map itself is returned, so changes a
	 * caller makes to it change the shared map.
	 */
	public static LinkedHashMap<String, FieldUnit> getFieldUnitsBasedOnFieldType(String fieldType)
	{
		if(fieldType == null)
		{
			return null;
		}
		LinkedHashMap<String, FieldUnit> fieldUnits = fieldTypeVsFieldUnits.get(fieldType.toUpperCase());
		return fieldUnits;
	}
	
	public static FieldUnit getFieldUnit(String fieldType, String fieldUnit)
	{
		if(fieldType == null || fieldUnit == null)
		{
			return null;
		}
		LinkedHashMap<String, FieldUnit> fieldUnits = fieldTypeVsFieldUnits.get(fieldType.toUpperCase());
		// Only the type is upper-cased; the unit name must match its key exactly. For example,
		// ("long", "KB") reads entry "LONG" and then key "KB", and a missing type or unit gives
		// null.
		return (fieldUnits!=null)?fieldUnits.get(fieldUnit):null;
	}
	
	/**
	 * Maps each requested id to its NAME through FieldUtils.getADSFields. Ids with no field are
	 * absent, and each returned object must carry FIELD_ID and NAME, or getLong or getString
	 * throws JSONException.
	 */
	public static HashMap<Long, String> getFieldNameWithID(Long[] fields) throws Exception
	{
		HashMap <Long, String> fieldsName = new HashMap<Long,String>();
		Criteria criteria = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fields, QueryConstants.IN);
		JSONArray fieldsArray = FieldUtils.getADSFields(criteria);
		for(int i=0;i<fieldsArray.length();i++)
		{
			JSONObject field = fieldsArray.getJSONObject(i);
			fieldsName.put(field.getLong("FIELD_ID"), field.getString("NAME"));
		}
		return fieldsName;
	}
	/**
     * This method returns all the logt types and their corresponding fields
     */
    public static HashMap<String, List<String>> getAllFormattedFields()
    {
    	HashMap<String, List<String>> logtypesVsFields = new HashMap<>();
      try
      {
        // The keys of fieldDetails are log type server values. Below, each is turned into a parser
        // format id string, and some special names are also kept as text keys.
        HashMap<String, ArrayList<String>> fieldDetails = getAllLogtypesVsFields();
        // The parser utility class is named by ObjectFactory under PARSER_DB_UTIL_IMPL and reached
        // only through reflection. Its static get_instance is invoked with a null target, then
        // getFormatId(String) is called on that instance for each key.
        Class<?> dbUtilClass = Class.forName(ObjectFactory.getImplClass("PARSER_DB_UTIL_IMPL"));
        Object dbUtilInstance = dbUtilClass.getMethod("get_instance").invoke(null);

        for (String key : fieldDetails.keySet())
        {
          List<String> value = fieldDetails.get(key);
          Long formatId = (Long) dbUtilClass.getMethod("getFormatId", String.class).invoke(dbUtilInstance, key);
          // ibm_as400 is stored twice, under "ibm as/400" and under its format id. The id must be
          // non-null here, since Long.toString unboxes it and a null would throw into the catch
          // below.
          if (key.equalsIgnoreCase("ibm_as400"))
          {
            logtypesVsFields.put("ibm as/400", value);
            logtypesVsFields.put(Long.toString(formatId), value);
          }
          else if (key.equalsIgnoreCase("Windows"))
          {
            // Windows fields are stored under "windows" and under the format id of "win_archive",
            // not under Windows' own format id.
            Long winFormatId = (Long) dbUtilClass.getMethod("getFormatId", String.class).invoke(dbUtilInstance, "win_archive");
            logtypesVsFields.put(key.toLowerCase(), value);
            logtypesVsFields.put(Long.toString(winFormatId), value);
          }
          else
          {
			// Other log types use the format id string when one exists, else the lower-cased key.
			// For example, "Apache" with id 12 is stored as "12", and with no id it is stored as
			// "apache".
			if(formatId == null)
			{
				logtypesVsFields.put(key.toLowerCase(), value);
			}
			else
			{
				logtypesVsFields.put(Long.toString(formatId), value);
			}
          }
        }
      }
      catch (Exception e)
      {
          // Any failure is logged and the map built so far is returned, so callers may receive a
          // partial or empty map.
          LOGGER.log(Level.SEVERE, "Exception occurred while fetching logtypes and logfields", e);
      }
    	return logtypesVsFields;
    }
    public static HashMap<String, ArrayList<String>> getAllLogtypesVsFields()
  	{
      HashMap<String, ArrayList<String>> currentFields = new HashMap<>();
      try
      {
          // Takes all fields, including hidden ones, sorted by priority, though the HashMap result
          // does not keep that order.
          DataObject logtypeDO = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true);
          Iterator logTypesIterator = logtypeDO.getRows("ADSLogTypes");
          while(logTypesIterator.hasNext())
          {
            Row logTypeRow = (Row)logTypesIterator.next(); 
            String logType = (String)logTypeRow.get("SERVER_VALUE");
            long logTypeID = (long)logTypeRow.get("LOGTYPE_ID");
            ArrayList<String> fields = new ArrayList<>();
            // Mapping rows are found by LOGTYPE_ID, and each field row by FIELD_ID, within the
            // same data object. Names are added once each, in mapping order.
            Iterator defaultFieldsIterator = logtypeDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID, QueryConstants.EQUAL) );
            while(defaultFieldsIterator.hasNext())
            {
              Row defaultFieldRow = (Row)defaultFieldsIterator.next();
              long fieldID = (long)defaultFieldRow.get("FIELD_ID");
              Row fieldRow = logtypeDO.getRow("ADSFields",new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL) );
              String fieldName = (String)fieldRow.get("NAME");
              if(!fields.contains(fieldName))
              {
                fields.add(fieldName);
              }
            }
    				// SearchDataFactory's default search fields are appended after the mapped ones
    				// if they are not already present. For example, mapped [a, b] with defaults
    				// [b, c] gives [a, b, c].
    				ArrayList<String> defaultFields = SearchDataFactory.SEARCH_DEFAULT_FIELDS;
    				for (String defaultField : defaultFields) {
    					if (!fields.contains(defaultField)) {
    						fields.add(defaultField);
    					}
    				}
            // Keyed by SERVER_VALUE as stored, without changing case; getAllFormattedFields turns
            // these keys into format ids.
            currentFields.put(logType, fields);
          }
      }
      catch(Exception e)
      {
          // As in getAllFormattedFields, an exception stops the loop and the log types gathered so
          // far are returned.
          LOGGER.log(Level.SEVERE, "Exception occurred while fetching logtypes and logfields", e);
      }
      return currentFields;
  	}
}
