/*
 * Builds and caches, per UI tab name, a list of participant field descriptors read from the
 * database, and uses them to add a deduplicated "ACTORS" list to an incident's JSON.
 * formatParticipantData gets the descriptors through getParticipantTableData, which fills the
 * cache on first use or whenever it is empty. For each descriptor, values come from the tab's rows
 * through fillValuesArray and are grouped under a localized title. The cache is a static map
 * shared through the single instance, and populateParticipantTableData writes into the map that
 * getParticipantTableData has just assigned, so it relies on that assignment happening first.
 */
package com.calvodex.ads.fw.common.incident.data.formatter;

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
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentParticipantAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentTabParticipantDataFormatter {

    /**
     * The only instance, handed out by getInstance; the private constructor blocks any other.
     */
    private static final IncidentTabParticipantDataFormatter INCIDENT_TAB_PARTICIPANT_DATA_FORMATTER = new IncidentTabParticipantDataFormatter();

    private static final Logger LOGGER = Logger.getLogger(IncidentTabParticipantDataFormatter.class.getName());
    /**
     * Maps a TAB_NAME to an array of descriptor objects, each with FIELD_ID, NAME,
     * PARTICIPANT_DISPLAY_NAME and an optional adapter instance; adapter instances live here and
     * are reused by every format call.
     */
    private static HashMap<String, JSONArray> participantTableData;

    public static IncidentTabParticipantDataFormatter getInstance(){
        return INCIDENT_TAB_PARTICIPANT_DATA_FORMATTER;
    }

    private IncidentTabParticipantDataFormatter(){}

    public synchronized HashMap<String, JSONArray> getParticipantTableData() throws DataAccessException {
        // The cache is rebuilt whenever it is empty, so a table with no participant rows triggers
        // a database query on every call. Check and fill run under the instance lock, so only one
        // thread builds and assigns the map at a time.
        if(participantTableData == null || participantTableData.size() == 0){
            participantTableData = new HashMap<>();
            populateParticipantTableData();
        }
        return participantTableData;
    }

    /**
     * Reads every handler row with its joined field and tab rows in one query, then looks the
     * joined rows up again inside the same DataObject by key; it adds to participantTableData and
     * never creates it, so that map must already be non-null.
     */
    private static void populateParticipantTableData() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentParticipantsDataHandler"));
        selectQuery.addJoin(new Join("ADSIncidentParticipantsDataHandler", "ADSFields", new String[]{"FIELD_ID"},
                new String[]{"FIELD_ID"}, 1));
        selectQuery.addJoin(new Join("ADSIncidentParticipantsDataHandler", "ADSIncidentUITabDetails", new String[]{"TAB_ID"},
                new String[]{"TAB_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

        if(dataObject.containsTable("ADSIncidentParticipantsDataHandler")){
            Iterator<Row> participantsIterator = dataObject.getRows("ADSIncidentParticipantsDataHandler");
            while (participantsIterator.hasNext()){
                Row participantsRow = participantsIterator.next();
                Long tabId = (Long) participantsRow.get("TAB_ID");

                // Descriptors are grouped by TAB_NAME, not TAB_ID, so two tab ids that share a
                // name end up in one array.
                Row tabRow = dataObject.getRow("ADSIncidentUITabDetails", new Criteria(Column.getColumn("ADSIncidentUITabDetails", "TAB_ID"), tabId, 0));
                String tabName = (String) tabRow.get("TAB_NAME");
                JSONArray participantDetails = null;

                // Example: handler rows (tab A, field 1), (tab A, field 2), (tab B, field 1) give
                // "A" -> [1, 2] and "B" -> [1], in the order the rows are read.
                if(participantTableData.containsKey(tabName)){
                    participantDetails = participantTableData.get(tabName);
                }else{
                    participantDetails = new JSONArray();
                    participantTableData.put(tabName, participantDetails);
                }

                JSONObject participantObject = new JSONObject();
                Long fieldId = (Long) participantsRow.get("FIELD_ID");
                participantObject.put("FIELD_ID", fieldId);

                Row adsFieldsRow = dataObject.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0));
                String fieldName = (String) adsFieldsRow.get("NAME");
                participantObject.put("NAME", fieldName);

                participantObject.put("PARTICIPANT_DISPLAY_NAME", participantsRow.get("PARTICIPANT_DISPLAY_NAME"));

                // The adapter is loaded through WhitelistedReflectionHandler with
                // IncidentParticipantAdapter's name as the third argument, and the instance itself
                // is stored in the JSON object so formatParticipantData can cast it back. If
                // loading fails, the error is logged and the descriptor is still added without an
                // adapter, so that field's values are used as they are.
                String dataFormatterAdapter = (String) participantsRow.get("DATA_FORMATTER_CLASS");
                if(!StringUtil.isNullOrEmpty(dataFormatterAdapter)){
                    try {
                        participantObject.put("DATA_FORMATTER_CLASS", new WhitelistedReflectionHandler().forName(dataFormatterAdapter, "", IncidentParticipantAdapter.class.getName()).newInstance());
                    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                        LOGGER.log(Level.SEVERE, "Exception while creating formatter adapter class : ", e);
                    }
                }
                participantDetails.put(participantObject);
            }
        }
    }

    /**
     * Appends to incidentData's "ACTORS" array one {TITLE, VALUE} entry per localized title that
     * has at least one value from the rows under incidentData[tabName]. It returns with no change
     * when the tab has no descriptors, throws BaseStatusCode when no bundle can be loaded for the
     * locale, and logs any JSONException without rethrowing it.
     */
    public void formatParticipantData(Long userId, Locale locale, String tabName, JSONObject incidentData) throws BaseStatusCode, DataAccessException {

        JSONArray participantMeta = getParticipantTableData().get(tabName);

        if(participantMeta == null || participantMeta.length() <= 0)
            return;

        // New entries are added after any existing ones rather than replacing them.
        JSONArray participantsData = incidentData.optJSONArray("ACTORS");

        if(participantsData == null)
            participantsData = new JSONArray();

        ADSResourceBundle adsResourceBundle = null;
        try {
            adsResourceBundle = I18N.getInstance().getBundle(locale);
        }catch (Exception ex){
            throw BaseStatusCode.getBaseStatusCode(1003);
        }

        HashMap<String, JSONArray> titleVsValueArrayMap = new HashMap<>();
        HashMap<String, HashSet<String>> duplicateValueCheckSetMap = new HashMap<>();
        JSONArray tabDataArray = null;
        try {
            // Throws if the tab key is absent or not an array; control then goes to the catch
            // below and "ACTORS" is not put back.
            tabDataArray = incidentData.getJSONArray(tabName);
            for(int i = 0 ; i < participantMeta.length(); i++){
                JSONObject participantMetaObject = participantMeta.getJSONObject(i);
                String fieldName = participantMetaObject.getString("NAME");
                IncidentParticipantAdapter incidentParticipantAdapter = (IncidentParticipantAdapter) participantMetaObject.opt("DATA_FORMATTER_CLASS");
                // The display-name value is a resource key, and the localized text becomes the
                // grouping key.
                String title = adsResourceBundle.getString(participantMetaObject.getString("PARTICIPANT_DISPLAY_NAME"));

                JSONArray participantValues = new JSONArray();
                // Descriptors whose keys localize to the same text share one value array and one
                // duplicate set; for example, two fields both shown as "User" give one TITLE entry
                // with the distinct values of both.
                if(titleVsValueArrayMap.containsKey(title))
                    participantValues = titleVsValueArrayMap.get(title);

                HashSet<String> duplicateCheckSet = new HashSet<>();
                if(duplicateValueCheckSetMap.containsKey(title))
                    duplicateCheckSet = duplicateValueCheckSetMap.get(title);
                else
                    duplicateValueCheckSetMap.put(title, duplicateCheckSet);

                fillValuesArray(userId, locale, participantValues, duplicateCheckSet, fieldName, tabDataArray, incidentParticipantAdapter);

                // Only a non-empty array is registered. An empty one is dropped, but its duplicate
                // set stays in the map, so a later descriptor with the same title starts a new
                // array yet still shares that set.
                if(participantValues.length() > 0 && !titleVsValueArrayMap.containsKey(title))
                    titleVsValueArrayMap.put(title, participantValues);
            }

            // HashMap iteration order decides the order of the TITLE entries, so it need not
            // follow descriptor order.
            for(Map.Entry<String, JSONArray> entry: titleVsValueArrayMap.entrySet()){
                JSONObject participantJson = new JSONObject();
                participantJson.put("TITLE", entry.getKey());
                participantJson.put("VALUE", entry.getValue());
                participantsData.put(participantJson);
            }
            incidentData.put("ACTORS", participantsData);

        } catch(JSONException e){
            LOGGER.log(Level.SEVERE, "Exception while formatting participant data : ", e);
        }
    }

    /**
     * The adapter's getValuesFromDataStore runs once per field, before the row loop, and its
     * result is passed to every per-row formatParticipantData call. Each row is looked up by the
     * exact field name, then by its upper-case form; for example, "userName" falls back to
     * "USERNAME".
     */
    private static void fillValuesArray(Long userId, Locale locale, JSONArray participantValues, HashSet<String> duplicateCheckList, String fieldName, JSONArray tabDataArray, IncidentParticipantAdapter incidentParticipantAdapter) throws JSONException, BaseStatusCode {

        Object valuesGeneratedFromDataStore = null;
        if(incidentParticipantAdapter != null){
            valuesGeneratedFromDataStore = incidentParticipantAdapter.getValuesFromDataStore(userId, tabDataArray, fieldName);
        }

        for(int i = 0; i < tabDataArray.length(); i++){
            JSONObject tabData = tabDataArray.getJSONObject(i);
            Object fieldValue = tabData.opt(fieldName);

            if(fieldValue == null)
                fieldValue = tabData.opt(fieldName.toUpperCase());

            JSONObject participantDataObject = new JSONObject();
            // The adapter runs only for non-null values. It may add extra keys to
            // participantDataObject, and its return value replaces the value stored under NAME.
            if(incidentParticipantAdapter != null && fieldValue != null) {
                fieldValue = incidentParticipantAdapter.formatParticipantData(userId, locale, fieldName, fieldValue, participantDataObject, tabData, valuesGeneratedFromDataStore);
            }

            // The duplicate check below compares trimmed strings, so "bob" and "bob " keep only
            // the first row's object; a null value, including one returned by the adapter, is
            // never added.
            participantDataObject.put("NAME", fieldValue);

            //filter for removing duplicate values
            if(fieldValue != null && duplicateCheckList.add(fieldValue.toString().trim())) {
                participantValues.put(participantDataObject);
            }
        }
    }


}
