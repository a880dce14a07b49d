/*
 * Builds the JSON option lists that the incident table's filter controls show: creator, severity,
 * status and assignee. Creator options come from a distinct query over incident creators, but only
 * for users who may view all incidents. Severity and status options are read from their lookup
 * tables, and names not marked customized are translated with the resource bundle that the caller
 * places in the request JSON. User lists go through formatUsersArray, which rewrites each entry in
 * place into the key/value/name/selected/display shape.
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
import com.calvodex.ads.fw.common.user.UserHandler;

import java.sql.Connection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentFilterOptions
{
  public static JSONArray getIncidentCreatedByFilterOptions( JSONObject requestJson ) throws Exception
  {
    // getLong throws JSONException when userId is absent or not numeric, so the caller must always
    // supply it.
    Long userId = requestJson.getLong( "userId" );
    JSONArray userArray = new JSONArray();
    // Without the all-incidents grant no query runs and an empty array is returned, not null.
    if ( IncidentBasicDataProvider.isAccessGrantedForViewingAllIncidents( userId ) )
    {
      SelectQuery selectQuery = new SelectQueryImpl( Table.getTable( "ADSIncidents" ) );
      // distinct() makes each creator appear once, however many incidents they created.
      selectQuery.addSelectColumn( ( Column.getColumn( "ADSIncidents", "CREATED_BY_USER_ID" ) ).distinct() );
      Connection connection = null;
      DataSet ds = null;
      try
      {
        connection = DBUtilHandler.getRelationalAPI().getConnection();
        ds = DBUtilHandler.executeQuery( selectQuery, connection );
        // A null DataSet is read as having no rows.
        while ( ds != null && ds.next() )
        {
          Object createByUserIdObj = ds.getValue( 1 );
          // Rows with a null creator id are skipped, so they add no option.
          if ( createByUserIdObj != null )
          {
            // The cast requires the driver to return this column as a Long.
            Long createByUserId = (Long) createByUserIdObj;
            JSONObject userObj = new JSONObject();
            userObj.put( "SERVER_VALUE", createByUserId );
            userObj.put( "CLIENT_VALUE", UserHandler.getUserDisplayName( createByUserId ) );
            userArray.put( userObj );
          }
        }
      }
      finally
      {
        // Runs even when the query throws, so the DataSet and connection are closed on every path.
        DBUtil.safeClose( null, ds, null, null, connection );
      }
      // Formatting happens after the connection is closed. For example {SERVER_VALUE: 5,
      // CLIENT_VALUE: "Admin"} becomes {key: 5, value: "Admin", name: "Admin", selected: false,
      // display: true}.
      formatUsersArray( userArray );
    }
    return userArray;
  }

  public static JSONArray getIncidentSeverityFilterOptions( JSONObject requestJson ) throws Exception
  {
    // JSONObject.get throws when RESOURCE_BUNDLE is missing, and the cast requires an
    // ADSResourceBundle instance.
    ADSResourceBundle adsResourceBundle = (ADSResourceBundle) requestJson.get( "RESOURCE_BUNDLE" );
    JSONArray resultArray = new JSONArray();
    SelectQuery selectQuery = new SelectQueryImpl( Table.getTable( "ADSIncidentSeverity" ) );
    selectQuery.addSelectColumn( Column.getColumn( "ADSIncidentSeverity", "SEVERITY_ID" ) );
    selectQuery.addSelectColumn( Column.getColumn( "ADSIncidentSeverity", "SEVERITY" ) );
    selectQuery.addSelectColumn( Column.getColumn( "ADSIncidentSeverity", "IS_CUSTOMIZED" ) );

    DataObject dataObject = DBHandler.getPersistenceObject().get( selectQuery );

    // containsTable is false when the query matched no rows, and the method then returns an empty
    // array.
    if ( dataObject.containsTable( "ADSIncidentSeverity" ) )
    {
      Iterator<Row> severityTableRows = dataObject.getRows( "ADSIncidentSeverity" );
      while ( severityTableRows.hasNext() )
      {
        Row severityRow = severityTableRows.next();
        JSONObject severityObject = new JSONObject();
        // key and title always keep the stored severity text, and only name may be translated.
        severityObject.put( "key", severityRow.get( "SEVERITY" ) );
        severityObject.put( "title", severityRow.get( "SEVERITY" ) );

        // The unboxing cast requires IS_CUSTOMIZED to be non-null on every row.
        if ( (boolean) severityRow.get( "IS_CUSTOMIZED" ) )
        {
          severityObject.put( "name", severityRow.get( "SEVERITY" ) );
        }
        else
        {
          // Built-in severities are stored as resource keys, so their display name is looked up in
          // the bundle; customized ones are shown as stored.
          severityObject.put( "name", adsResourceBundle.getString( (String) severityRow.get( "SEVERITY" ) ) );
        }
        severityObject.put( "selected", Boolean.FALSE );
        severityObject.put( "display", Boolean.TRUE );
        resultArray.put( severityObject );
      }
    }
    return resultArray;
  }

  /**
   * Same steps as the severity options, run against ADSIncidentStatus.
   */
  public static JSONArray getIncidentStatusFilterOptions( JSONObject requestJson ) throws Exception
  {
    ADSResourceBundle adsResourceBundle = (ADSResourceBundle) requestJson.get( "RESOURCE_BUNDLE" );
    JSONArray resultArray = new JSONArray();
    SelectQuery selectQuery = new SelectQueryImpl( Table.getTable( "ADSIncidentStatus" ) );
    selectQuery.addSelectColumn( Column.getColumn( "ADSIncidentStatus", "STATUS_ID" ) );
    selectQuery.addSelectColumn( Column.getColumn( "ADSIncidentStatus", "STATUS" ) );
    selectQuery.addSelectColumn( Column.getColumn( "ADSIncidentStatus", "IS_CUSTOMIZED" ) );
    DataObject dataObject = DBHandler.getPersistenceObject().get( selectQuery );

    if ( dataObject.containsTable( "ADSIncidentStatus" ) )
    {
      Iterator<Row> statusTableRows = dataObject.getRows( "ADSIncidentStatus" );
      while ( statusTableRows.hasNext() )
      {
        Row statusRow = statusTableRows.next();
        JSONObject statusObject = new JSONObject();
        statusObject.put( "key", statusRow.get( "STATUS" ) );
        statusObject.put( "title", statusRow.get( "STATUS" ) );
        if ( (boolean) statusRow.get( "IS_CUSTOMIZED" ) )
        {
          statusObject.put( "name", statusRow.get( "STATUS" ) );
        }
        else
        {
          statusObject.put( "name", adsResourceBundle.getString( (String) statusRow.get( "STATUS" ) ) );
        }
        statusObject.put( "selected", Boolean.FALSE );
        statusObject.put( "display", Boolean.TRUE );
        resultArray.put( statusObject );
      }
    }
    return resultArray;
  }

  public static JSONArray getIncidentAssigneeFilterOptions( JSONObject requestJson ) throws Exception
  {
    ADSResourceBundle adsResourceBundle = (ADSResourceBundle) requestJson.get( "RESOURCE_BUNDLE" );
    Long userId = requestJson.getLong( "userId" );
    // The provider receives the bundle so it can localize whatever entries it adds.
    JSONArray resultArray = IncidentBasicDataProvider.getUsersWithUnassignedOption( userId, adsResourceBundle );
    // A result of exactly one entry makes the method return null instead of a one-item list.
    if ( resultArray != null && resultArray.length() == 1 )
    {
      resultArray = null;
    }
    else
    {
      formatUsersArray( resultArray );
    }
    return resultArray;
  }

  /**
   * Entries missing either SERVER_VALUE or CLIENT_VALUE are left unchanged. remove returns the old
   * value, so each value moves to its new key in one step.
   */
  private static void formatUsersArray( JSONArray usersArray )
  {
    for ( int i = 0; i < usersArray.length(); i++ )
    {
      JSONObject userJson = usersArray.getJSONObject( i );
      if ( userJson.has( "SERVER_VALUE" ) && userJson.has( "CLIENT_VALUE" ) )
      {
        userJson.put( "key", userJson.remove( "SERVER_VALUE" ) );
        // CLIENT_VALUE must hold a String, otherwise the cast throws ClassCastException.
        String value = (String) (userJson.remove( "CLIENT_VALUE" ));
        userJson.put( "value", value );
        userJson.put( "name", value );
        userJson.put( "selected", false );
        userJson.put( "display", true );
      }
    }
  }
}
