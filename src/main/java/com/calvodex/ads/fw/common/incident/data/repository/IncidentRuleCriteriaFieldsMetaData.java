/*
 * Loads incident rule criteria metadata once, when the singleton is built, from four joined tables
 * into three static caches: a JSON array of fields (id, title, client type), a JSON object of
 * comparison options grouped by field type name, and a map from field name to an adapter created
 * by reflection. Each getter reruns the full load when the cache it reads is null or empty, and
 * that rebuilds all three caches together. The two JSON getters hand back copies made by reparsing
 * text, so changes made by callers do not reach the cached data.
 */
package com.calvodex.ads.fw.common.incident.data.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleCriteriaFieldAdapter;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents an incident rule criteria field meta data.
 */
public class IncidentRuleCriteriaFieldsMetaData
{
    private static final Logger LOGGER = Logger.getLogger(IncidentRuleCriteriaFieldsMetaData.class.getName());
    /**
     * One object per criteria field, in the order the details rows come back.
     */
    private static JSONArray criteriaFieldsData;
    /**
     * Keyed by the CRITERIA_FIELD_TYPE name; each value holds an "options" array of value/title
     * pairs.
     */
    private static JSONObject criteriaFieldOptionsData;
    /**
     * Holds entries only for fields whose handler class is set and could be instantiated.
     */
    private static HashMap<String, IncidentRuleCriteriaFieldAdapter> fieldNameVsAdapterMap;
    /**
     * These static fields have no initializers, so nothing resets them after this constructor
     * fills them during class initialization.
     */
    private static final IncidentRuleCriteriaFieldsMetaData INCIDENT_RULE_CRITERIA_FIELDS_META_DATA = new IncidentRuleCriteriaFieldsMetaData();

    /**
     * This method is used to get an instance for the incident rule criteria field meta data.
     *
     * @return Returns an instance for the IncidentRuleCriteriaFieldsMetaData class.
     */
    public static IncidentRuleCriteriaFieldsMetaData getInstance()
    {
        return INCIDENT_RULE_CRITERIA_FIELDS_META_DATA;
    }

    private IncidentRuleCriteriaFieldsMetaData()
    {
        try
        {
            // A failure here is only logged, so the caches may stay null or be partly filled until
            // a getter triggers another load.
            populateCriteriaFieldsData();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while populating incident rule criteria meta data : ", e);
        }
    }

    private void populateCriteriaFieldsData() throws DataAccessException
    {
        String[] criteriaFieldTypeIdArray = {"CRITERIA_FIELD_TYPE_ID"};
        String[] criteriaFieldIdArray = {"CRITERIA_FIELD_ID"};
        String[] optionsIdArray = {"OPTION_ID"};
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentRuleCriteriaFieldDetails"));
        selectQuery.addJoin(new Join("ADSIncidentRuleCriteriaFieldDetails", "ADSIncidentRuleCriteriaFieldTypes", criteriaFieldTypeIdArray, criteriaFieldTypeIdArray, 1));
        selectQuery.addJoin(new Join("ADSIncidentRuleCriteriaFieldDetails", "ADSIncidentRuleCriteriaFieldVsOptions", criteriaFieldIdArray, criteriaFieldIdArray, 1));
        selectQuery.addJoin(new Join("ADSIncidentRuleCriteriaFieldVsOptions", "ADSIncidentRuleCriteriaFieldComparisonOptions", optionsIdArray, optionsIdArray, 1));
        // A null table with "*" selects every column of all joined tables, so the type and option
        // rows used below come back in the same DataObject.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        if(dataObject.containsTable("ADSIncidentRuleCriteriaFieldDetails"))
        {
            Iterator<Row> fieldsDetailsIterator = dataObject.getRows("ADSIncidentRuleCriteriaFieldDetails");
            // Fresh containers replace the old ones on every reload, so entries from an earlier
            // load do not carry over.
            criteriaFieldsData = new JSONArray();
            criteriaFieldOptionsData = new JSONObject();
            fieldNameVsAdapterMap = new HashMap<>();
            while (fieldsDetailsIterator.hasNext())
            {
                Row fieldDetailsRow = fieldsDetailsIterator.next();
                JSONObject fieldDataObject = new JSONObject();
                String criteriaFieldName = (String) fieldDetailsRow.get("CRITERIA_FIELD_NAME");
                fieldDataObject.put("id", criteriaFieldName);
                fieldDataObject.put("title", fieldDetailsRow.get("CRITERIA_FIELD_DISPLAY_NAME"));
                Long fieldTypeId = (Long) fieldDetailsRow.get("CRITERIA_FIELD_TYPE_ID");
                // Looks up the field's type row in the already fetched result instead of querying
                // again.
                Row fieldTypeRow = dataObject.getRow("ADSIncidentRuleCriteriaFieldTypes", new Criteria(Column.getColumn("ADSIncidentRuleCriteriaFieldTypes", "CRITERIA_FIELD_TYPE_ID"), fieldTypeId, 0));
                String fieldType = (String) fieldTypeRow.get("CRITERIA_FIELD_TYPE");
                fieldDataObject.put("type", fieldTypeRow.get("FIELD_TYPE_CLIENT_ID"));
                String handlerClass = (String) fieldDetailsRow.get("CRITERIA_FIELD_HANDLER_CLASS");
                // A field with no handler class still gets listed but has no adapter entry.
                if (!StringUtil.isNullOrEmpty(handlerClass))
                {
                    try
                    {
                        // The class is loaded through the reflection handler, which is passed the
                        // adapter interface name, and its no-argument constructor is called.
                        fieldNameVsAdapterMap.put(criteriaFieldName, (IncidentRuleCriteriaFieldAdapter) new WhitelistedReflectionHandler().forName(handlerClass, "", IncidentRuleCriteriaFieldAdapter.class.getName()).newInstance());
                    }
                    catch (ClassNotFoundException | IllegalAccessException | InstantiationException e)
                    {
                        // On failure the field is still added to the fields array, so looking up
                        // its adapter later returns null.
                        LOGGER.log(Level.SEVERE, "Exception while creating incident criteria field adapter class : ", e);
                    }
                }
                Long fieldId = (Long) fieldDetailsRow.get("CRITERIA_FIELD_ID");
                // Selects only this field's option links from the joined rows.
                Iterator<Row> fieldVsOptionRows = dataObject.getRows("ADSIncidentRuleCriteriaFieldVsOptions", new Criteria(Column.getColumn("ADSIncidentRuleCriteriaFieldVsOptions", "CRITERIA_FIELD_ID"), fieldId, 0));
                while (fieldVsOptionRows.hasNext())
                {
                    Row fieldVsOptionRow = fieldVsOptionRows.next();
                    Long optionId = (Long) fieldVsOptionRow.get("OPTION_ID");
                    Row optionRow = dataObject.getRow("ADSIncidentRuleCriteriaFieldComparisonOptions", new Criteria(Column.getColumn("ADSIncidentRuleCriteriaFieldComparisonOptions", "OPTION_ID"), optionId, 0));
                    Integer optionValue = (Integer) optionRow.get("OPTION_CLIENT_ID");
                    // Options are merged per field type, not per field. For example, two fields of
                    // the same type with option values 1,2 and 2,3 end up sharing one list with 1,
                    // 2, 3 in first-seen order.
                    JSONObject overallOptionsObject = criteriaFieldOptionsData.optJSONObject(fieldType);
                    if (overallOptionsObject == null)
                    {
                        overallOptionsObject = new JSONObject();
                        JSONArray optionsArray = new JSONArray();
                        JSONObject optionObject = new JSONObject();
                        optionObject.put("value", optionValue);
                        optionObject.put("title", optionRow.get("OPTION"));
                        optionsArray.put(optionObject);
                        overallOptionsObject.put("options", optionsArray);
                        criteriaFieldOptionsData.put(fieldType, overallOptionsObject);
                    }
                    else
                    {
                        boolean isOptionExist = false;
                        JSONArray optionsArray = overallOptionsObject.getJSONArray("options");
                        for (int i = 0; i < optionsArray.length(); i++)
                        {
                            JSONObject optionObject = optionsArray.getJSONObject(i);
                            // A stored option missing "value" reads as -1 and so never matches a
                            // real option value.
                            Integer optionValueFromObject = optionObject.optInt("value", -1);
                            if (optionValueFromObject.equals(optionValue))
                            {
                                isOptionExist = true;
                                break;
                            }
                        }
                        // Skips duplicates, so each option value appears once per field type
                        // however many fields share it.
                        if (!isOptionExist)
                        {
                            JSONObject optionObject = new JSONObject();
                            optionObject.put("value", optionValue);
                            optionObject.put("title", optionRow.get("OPTION"));
                            optionsArray.put(optionObject);
                        }
                    }
                }
                // The field is added after its options have been merged, whether or not it has
                // any.
                criteriaFieldsData.put(fieldDataObject);
            }
        }
    }

    /**
     * This method is used to get the rule criteria fields data.
     *
     * @return Returns a JSONArray containing the rule criteria fields data such as field name, display name and field type.
     * @throws DataAccessException An exception is thrown while getting rule criteria field data.
     */
    public JSONArray getCriteriaFieldsData() throws DataAccessException
    {
        // An empty result triggers a full reload, which also rebuilds the options and adapter
        // caches.
        if(criteriaFieldsData == null || criteriaFieldsData.length() == 0)
        {
            populateCriteriaFieldsData();
        }
        // Reparsing the text gives a separate copy, so callers can edit the returned array without
        // changing the cache.
        return new JSONArray(criteriaFieldsData.toString());
    }

    /**
     * This method is used to get the comparison options for the incident rule criteria fields such as contains, less than, greater than, etc.
     *
     * @return Returns a JSONObject containing the comparison options for each field type.
     * @throws DataAccessException An exception is thrown while getting the rule criteria options.
     */
    public JSONObject getCriteriaFieldOptions() throws DataAccessException
    {
        // Both JSON caches are refilled by the same load; calling either getter refreshes both.
        if(criteriaFieldOptionsData == null || criteriaFieldOptionsData.length() == 0)
        {
            populateCriteriaFieldsData();
        }
        // Returns a copy built from the cached text, just like the fields getter.
        return new JSONObject(criteriaFieldOptionsData.toString());
    }

    /**
     * This method is used to get the adapter for the given incident criteria field.
     *
     * @param criteriaFieldName Name of the incident criteria field whose adapter is to be fetched.
     * @return Returns the adapter for the given incident criteria field.
     */
    public IncidentRuleCriteriaFieldAdapter getIncidentCriteriaFieldAdapter(String criteriaFieldName)
    {
        // When no field has a usable handler class the map stays empty, so each call here queries
        // the database again.
        if(fieldNameVsAdapterMap == null || fieldNameVsAdapterMap.size() == 0)
        {
            try
            {
                populateCriteriaFieldsData();
            }
            catch (DataAccessException e)
            {
                // The error is only logged here rather than thrown, unlike the JSON getters, which
                // throw DataAccessException to their callers.
                LOGGER.log(Level.SEVERE, "Exception while populating incident rule criteria meta data : ", e);
            }
        }
        // Returns null for an unknown field name or for a field whose adapter could not be
        // created.
        return fieldNameVsAdapterMap.get(criteriaFieldName);
    }

    /**
     * This method is used to get the incident criteria field name vs adapter map.
     *
     * @return Returns the incident criteria field name vs adapter map.
     */
    public HashMap getFieldNameVsAdapterMap()
    {
        // Hands out the live map itself, not a copy, and it can be null if loading has never
        // succeeded.
        return fieldNameVsAdapterMap;
    }
}
