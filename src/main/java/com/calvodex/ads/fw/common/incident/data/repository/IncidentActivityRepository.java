package com.calvodex.ads.fw.common.incident.data.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class represents an incident activity repository where all the details about the incident activities such as create, update and delete are fetched from
 * the database and maintained locally for future use.
 */
public class IncidentActivityRepository
{
    /**
     * This enum represents the incident activities.
     */
    public enum IncidentActivities
    {
        /**
         * This enum represents the incident create activity.
         */
        CREATE,
        /**
         * This enum represents the incident update activity.
         */
        UPDATE,
        /**
         * This enum represents the incident delete activity.
         */
        DELETE
    }

    private static final Logger LOGGER = Logger.getLogger(IncidentActivityRepository.class.getName());
    // String - activity name, activity key object
    private static Map<String, JSONObject> activityNameVsKeyMap = null;
    private static final IncidentActivityRepository INCIDENT_ACTIVITY_REPO = new IncidentActivityRepository();
    private static final String INCIDENT_ACTIVITY_KEY_SEPARATOR = "_";

    /**
     * This method is used to get an instance for the incident activity repository.
     *
     * @return Returns an instance for the incident activity repository.
     */
    public static IncidentActivityRepository getInstance()
    {
        return INCIDENT_ACTIVITY_REPO;
    }

    private IncidentActivityRepository()
    {
        activityNameVsKeyMap = new HashMap<String, JSONObject>();
        // The activity table is read only here, once. Rows added to the database later are not
        // seen, and if the read fails the map stays empty for the life of the class, with every
        // lookup returning null.
        populateHashMaps();
    }

    /**
     * This method is used to get the incident activity key separator.
     *
     * @return Returns the incident activity key separator.
     */
    public String getIncidentActivityKeySeparator()
    {
        return INCIDENT_ACTIVITY_KEY_SEPARATOR;
    }

    /**
     * This method is used to get the message key details for an incident activity from the activity's name.
     *
     * @param activityName Name of the incident activity whose message details are to be fetched.
     * @return Returns a JSONObject containing the message key details such as header key and message key of an incident activity.
     */
    public JSONObject getMessageKeyFromActivityName(String activityName)
    {
        // Returns null for an unknown activity name. The stored JSONObject itself is returned, so
        // changes made by the caller affect later lookups.
        return activityNameVsKeyMap.get(activityName);
    }

    private void populateHashMaps()
    {
        SelectQuery activitySelectQuery = getActivitySelectQuery();
        try
        {
            DataObject dataObject = DBHandler.getPersistenceObject().get(activitySelectQuery);
            // If the result has no activity table, the map is simply left empty.
            if(dataObject.containsTable("ADSIncidentActivityDetails"))
            {
                Iterator<Row> activityDetailsRows = dataObject.getRows("ADSIncidentActivityDetails");
                while(activityDetailsRows.hasNext())
                {
                    Row activityDetailsRow = activityDetailsRows.next();
                    String activityName = (String)activityDetailsRow.get("ACTIVITY_NAME");
                    JSONObject activityKeysObject = new JSONObject();
                    activityKeysObject.put("HEADER_KEY", activityDetailsRow.get("HEADER_KEY"));
                    activityKeysObject.put("MESSAGE_KEY", activityDetailsRow.get("MESSAGE_KEY"));
                    // If two rows share an activity name, the later row replaces the earlier one.
                    activityNameVsKeyMap.put(activityName, activityKeysObject);
                }
            }
        }
        catch (DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception while populating activity details : ", e);
        }
    }

    private SelectQuery getActivitySelectQuery()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentActivityDetails"));
        // Selects all columns of the queried table.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return selectQuery;
    }
}
