/*
 * Builds the JSON option lists that the incident table's filter menus show. Each static method
 * takes the request JSON and returns a JSONArray of option objects that carry key, title, name,
 * selected and display fields. Creator and assignee lists are first built as
 * SERVER_VALUE/CLIENT_VALUE pairs and then rewritten in place by formatUsersArray. Severity and
 * status options come from their lookup tables, and labels that are not customized are translated
 * through the ADSResourceBundle passed under "RESOURCE_BUNDLE".
 */
package com.calvodex.ads.fw.common.incident.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentBasicDataProvider;
import com.calvodex.ads.fw.common.table.filter.ADSUITableFilterDataProviderOptions;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.sql.Connection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentFilterOptions extends ADSUITableFilterDataProviderOptions {

    /**
     * To get the list of users who has created the incident from incident table
     * 
     * @param JSONObject
     *            requestJson - Request JSON
     * @return JSONArray userArray - List of users who has created incidents
     * @throws Exception
     */
    public static JSONArray getIncidentCreatedByFilterOptions(JSONObject requestJson) throws Exception
    {
        // getLong throws a JSONException when "userId" is missing or not numeric, so callers must
        // always supply it.
        Long userId = requestJson.getLong("userId");
        JSONArray userArray = new JSONArray();
        
        // Users without the view-all right get an empty array rather than null, so no creators are
        // offered to them.
        if(IncidentBasicDataProvider.isAccessGrantedForViewingAllIncidents(userId))
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
            // DISTINCT gives one row per creator, so each user appears once even if they created
            // many incidents.
            selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "CREATED_BY_USER_ID").distinct());
            Connection connection = null;
            DataSet ds = null;
            try {
                connection = DBUtilHandler.getRelationalAPI().getConnection();
                ds =  DBUtilHandler.executeQuery(selectQuery, connection);
                // The null check covers a query call that yields no DataSet, in which case the
                // array stays empty.
                while(ds != null && ds.next())
                {
                    // Index 1 is the only selected column, the creator id; rows with a null
                    // creator are skipped rather than turned into an option.
                    Object createByUserIdObj = ds.getValue(1);
                    if(createByUserIdObj != null)
                    {
                        Long createByUserId = (Long)createByUserIdObj;
                        JSONObject userObj = new JSONObject();
                        userObj.put("SERVER_VALUE", createByUserId);
                        // One display-name lookup is made per distinct creator while the
                        // connection is still open.
                        userObj.put("CLIENT_VALUE", UserHandler.getUserDisplayName(createByUserId));
                        userArray.put(userObj);
                    }
                }
            }
            finally {
                // Runs in finally so the DataSet and connection are released even when the query
                // or a name lookup throws.
                DBUtil.safeClose(null, ds, null, null, connection);
            }
            // Conversion happens after the loop and keeps the DataSet's row order, which has no
            // ORDER BY here.
            formatUsersArray(userArray);
            
        }
        
        return userArray;
    }

    /**
     * Forms an array of Incident Severity
     * 
     * @param JSONObject
     *            requestJson - Request JSON
     * @return JSONArray resultArray - List of severity filter options
     * @throws Exception
     */
    public static JSONArray getIncidentSeverityFilterOptions(JSONObject requestJson) throws Exception {
        // The bundle is stored as a Java object in the request JSON; get throws a JSONException if
        // it is absent.
        ADSResourceBundle adsResourceBundle = (ADSResourceBundle) requestJson.get("RESOURCE_BUNDLE");
        JSONArray resultArray = new JSONArray();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentSeverity"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentSeverity", "SEVERITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentSeverity", "SEVERITY"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentSeverity", "IS_CUSTOMIZED"));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        // With no matching rows the table is not in the DataObject, and an empty array is
        // returned.
        if (dataObject.containsTable("ADSIncidentSeverity")) {
            Iterator<Row> severityTableRows = dataObject.getRows("ADSIncidentSeverity");

            while (severityTableRows.hasNext()) {
                Row severityRow = severityTableRows.next();
                JSONObject severityObject = new JSONObject();

                // key and title keep the raw stored SEVERITY string; only name is localized, so
                // filtering matches the stored value.
                severityObject.put("key", severityRow.get("SEVERITY"));
                severityObject.put("title", severityRow.get("SEVERITY"));
                // Customized severities are shown as stored text, while built-in ones hold a
                // bundle key that is looked up. The Boolean unboxing throws a NullPointerException
                // if IS_CUSTOMIZED is null.
                if ((Boolean) severityRow.get("IS_CUSTOMIZED")) {
                    severityObject.put("name", severityRow.get("SEVERITY"));
                } else {
                    severityObject.put("name", adsResourceBundle.getString((String) severityRow.get("SEVERITY")));
                }
                severityObject.put("selected", false);
                severityObject.put("display", true);
                resultArray.put(severityObject);
            }
        }

        return resultArray;
    }

    /**
     * Forms an array of Incident Status
     * 
     * @param JSONObject
     *            requestJson - Request JSON
     * @return JSONArray resultArray - List of status filter options
     * @throws Exception
     */
    public static JSONArray getIncidentStatusFilterOptions(JSONObject requestJson) throws Exception {
        // Follows the same steps as the severity options, against the status lookup table.
        ADSResourceBundle adsResourceBundle = (ADSResourceBundle) requestJson.get("RESOURCE_BUNDLE");
        JSONArray resultArray = new JSONArray();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentStatus"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentStatus", "STATUS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentStatus", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidentStatus", "IS_CUSTOMIZED"));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        if (dataObject.containsTable("ADSIncidentStatus")) {
            Iterator<Row> statusTableRows = dataObject.getRows("ADSIncidentStatus");

            while (statusTableRows.hasNext()) {
                Row statusRow = statusTableRows.next();
                JSONObject statusObject = new JSONObject();

                statusObject.put("key", statusRow.get("STATUS"));
                statusObject.put("title", statusRow.get("STATUS"));
                // A stored STATUS such as a built-in bundle key is translated, while a customized
                // status is shown verbatim.
                if ((Boolean) statusRow.get("IS_CUSTOMIZED")) {
                    statusObject.put("name", statusRow.get("STATUS"));
                } else {
                    statusObject.put("name", adsResourceBundle.getString((String) statusRow.get("STATUS")));
                }
                statusObject.put("selected", false);
                statusObject.put("display", true);
                resultArray.put(statusObject);
            }
        }

        return resultArray;
    }

    /**
     * To get the list of users incidents can be assigned to, including the unassigned option
     * 
     * @param JSONObject
     *            requestJson - Request JSON
     * @return JSONArray resultArray - List of assignee options, or null if only one option is available
     * @throws Exception
     */
    public static JSONArray getIncidentAssigneeFilterOptions(JSONObject requestJson) throws Exception
    {       
        ADSResourceBundle adsResourceBundle = (ADSResourceBundle) requestJson.get("RESOURCE_BUNDLE");
        Long userId = requestJson.getLong("userId");
        // The provider returns the users visible to this requester plus an entry for unassigned
        // incidents, already in SERVER_VALUE/CLIENT_VALUE form.
        JSONArray resultArray = IncidentBasicDataProvider.getUsersWithUnassignedOption(userId,adsResourceBundle);
        
        // A one-entry list is replaced by null, so no assignee options are returned when there is
        // nothing to choose between.
        if(resultArray != null && resultArray.length() == 1)
        {
            resultArray = null;
        }
        else
        {
            formatUsersArray(resultArray);
        }
        
        return resultArray;
        
    }
    
    /**
     * Returns a single fixed option whose key and title are a bundle key and whose name is its
     * translation. display is false here, unlike every other option list in this class.
     */
    public static JSONArray getIncidentTicketingToolFilterOptions(JSONObject requestJson) throws Exception
    {
        ADSResourceBundle adsResourceBundle = (ADSResourceBundle) requestJson.get("RESOURCE_BUNDLE");
        JSONObject ticketFilterDetails = new JSONObject();
        ticketFilterDetails.put("key", "ads.incident.view.incidents_with_third_party_integ");
        ticketFilterDetails.put("title", "ads.incident.view.incidents_with_third_party_integ");
        String value = adsResourceBundle.getString("ads.incident.view.incidents_with_third_party_integ");
        ticketFilterDetails.put("name", value);
        ticketFilterDetails.put("selected", false);
        ticketFilterDetails.put("display", false);
        return new JSONArray().put(ticketFilterDetails); 
    }
    
    /**
     * Rewrites each user entry in place. For example {"SERVER_VALUE":5,"CLIENT_VALUE":"Admin"}
     * becomes {"key":5,"value":"Admin","name":"Admin","selected":false,"display":true}.
     */
    private static void formatUsersArray(JSONArray usersArray)
    {
        for (int i = 0; i < usersArray.length(); i++) {
            JSONObject userJson = usersArray.getJSONObject(i);  // loop through each object
            
            // Entries that lack either field, such as ones already converted, are left untouched,
            // so calling this twice does no harm.
            if(userJson.has("SERVER_VALUE") && userJson.has("CLIENT_VALUE"))
            {
                userJson.put("key", userJson.remove("SERVER_VALUE"));   // rename key SERVER_VALUE to key
                // The cast requires CLIENT_VALUE to be a String, otherwise a ClassCastException is
                // thrown.
                String value = (String) userJson.remove("CLIENT_VALUE");    // remove key CLIENT_VALUE and store in variable
                userJson.put("value", value);   // rename CLIENT_VALUE to value
                userJson.put("name", value);    // copy value to key name
                userJson.put("selected", false);
                userJson.put("display", true);
            }
        }
        
    }
    
}
