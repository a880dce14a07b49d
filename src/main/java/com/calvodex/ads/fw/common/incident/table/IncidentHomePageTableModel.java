/*
 * Table model for the incident home page that supplies a ClientTableDBModel with its query,
 * default sort, row criteria and row post-processing. The query drops its wildcard column and
 * joins assignees to AaaUser, and selectColumnsForTable adds aliased IS_CUSTOMIZED columns that
 * customizeSearchResults later reads by alias. Rows are limited to the user's own assignments
 * unless the user may view all incidents, and client filters from the "request" parameter are
 * ANDed on top. Each result row gets localized status and severity, an assignee display name or
 * the "unassigned" text, and a red class for past due dates, and is then handed to the incident
 * details adapter.
 */
package com.calvodex.ads.fw.common.incident.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentBasicDataProvider;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentHomePageTableModel extends ClientTableDBModel
{
  private static final Logger LOGGER = Logger.getLogger( IncidentHomePageTableModel.class.getName() );

  @Override
  public SelectQuery getDefaultSelectQuery()
  {
    String[] assignToArray = { "ASSIGN_TO" };
    String[] userIdArray = { "USER_ID" };
    SelectQuery selectQuery = IncidentDBUtil.getIncidentSelectQuery( null, null );
    // The wildcard column is removed so that only explicitly added columns are selected.
    selectQuery.removeSelectColumn( Column.getColumn( null, "*" ) );
    // Links ADSIncidentVsUser.ASSIGN_TO to AaaUser.USER_ID.
    selectQuery.addJoin( new Join( "ADSIncidentVsUser", "AaaUser", assignToArray, userIdArray, 1 ) );
    return selectQuery;
  }

  @Override
  protected SortColumn getDefaultSortColumn( ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler ) throws BaseStatusCode
  {
    return new SortColumn( Column.getColumn( "ADSIncidents", "CREATED_TIME" ), false );
  }

  @Override
  public void selectColumnsForTable( ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter ) throws BaseStatusCode, JSONException
  {
    // The base class sets up the select query first, and it is then read back from the adapter,
    // which must be a ClientTableDBDataAdapter or the cast throws.
    super.selectColumnsForTable( requestHandler, tableRequestHandler, tableDataAdapter );
    SelectQuery selectQuery = ( (ClientTableDBDataAdapter) tableDataAdapter ).getSelectQuery();

    // These aliases must match the keys isCustomSeverity and isCustomStatus in
    // customizeSearchResults, which read the values from each row by alias.
    Column isCustomizedSeverity = Column.getColumn( "ADSIncidentSeverity", "IS_CUSTOMIZED", "ADSIncidentSeverity_IS_CUSTOMIZED" );
    Column isCustomizedStatus = Column.getColumn( "ADSIncidentStatus", "IS_CUSTOMIZED", "ADSIncidentStatus_IS_CUSTOMIZED" );

    selectQuery.addSelectColumn( isCustomizedSeverity );
    selectQuery.addSelectColumn( isCustomizedStatus );

  }

  @Override
  protected Criteria getDefaultCriteria( ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler ) throws BaseStatusCode
  {
    Long userId = requestHandler.getUserID();
    boolean isOverallAccessGranted = false;
    try
    {
      isOverallAccessGranted = IncidentBasicDataProvider.isAccessGrantedForViewingAllIncidents( userId );
    }
    catch ( Exception e )
    {
      // Any failure of the access check is turned into a status code instead of being passed on.
      throw BaseStatusCode.getBaseStatusCode( 65535, "ads.incident.error_while_checking_user_access" );
    }
    Criteria criteria = null;
    // With full access the criteria stay null; otherwise only rows whose ASSIGN_TO equals the
    // current user are kept.
    if ( !isOverallAccessGranted )
    {
      criteria = new Criteria( Column.getColumn( "ADSIncidentVsUser", "ASSIGN_TO" ), userId, 0 );
    }
    return criteria;
  }

  @Override
  protected Criteria getFilterCriteria( ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler ) throws BaseStatusCode
  {
    Criteria criteria = null;
    // The expected shape is {"filterData":[{"key":"Table:Column","value":[{"key":...}]}]}.
    String request = requestHandler.getRequestParameter( "request" );
    if ( request != null )
    {
      try
      {
        JSONObject requestObj = new JSONObject( request );
        // A missing filterData makes get throw JSONException, which is caught below, and no filter
        // is applied.
        JSONArray filterData = new JSONArray( requestObj.get( "filterData" ).toString() );
        if ( filterData != null && filterData.length() > 0 )
        {
          for ( int i = 0; i < filterData.length(); i++ )
          {
            String key = filterData.getJSONObject( i ).getString( "key" );
            JSONArray valueArr = filterData.getJSONObject( i ).getJSONArray( "value" );
            // A key that does not split into exactly two parts on ":" is ignored, as is a filter
            // whose value array is empty.
            String[] tableAndColumn = key.split( ":" );
            boolean isAssigneeFilter = tableAndColumn.length == 2 && tableAndColumn[0].equals( "ADSIncidentVsUser" ) && tableAndColumn[1].equals( "ASSIGN_TO" );
            if ( tableAndColumn.length == 2 )
            {
              if ( valueArr != null && valueArr.length() > 0 )
              {
                Object[] valueObjectArray = new Object[valueArr.length()];
                for ( int j = 0; j < valueArr.length(); j++ )
                {
                  Object value = valueArr.getJSONObject( j ).get( "key" );
                  // -1 stands for the "unassigned" option
                  if ( isAssigneeFilter && value != null && value instanceof Integer && ((int) value == -1) )
                  {
                    valueObjectArray[j] = null;
                  }
                  else
                  {
                    valueObjectArray[j] = value;
                  }
                }
                // Each further filter is ANDed onto the criteria built so far.
                if ( criteria != null )
                {
                  criteria = criteria.and( Column.getColumn( tableAndColumn[0], tableAndColumn[1] ), valueObjectArray, 8 );
                }
                else
                {
                  criteria = new Criteria( Column.getColumn( tableAndColumn[0], tableAndColumn[1] ), valueObjectArray, 8 );
                }
              }
            }
          }
        }
      }
      catch ( JSONException e )
      {
        // Malformed entries are logged, and any criteria built before the failure are still
        // returned.
        LOGGER.log( Level.INFO, "Exception while setting filters in criteria : ", e );
      }
    }
    return criteria;
  }

  @Override
  public JSONArray customizeSearchResults( ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray ) throws BaseStatusCode
  {
    ADSResourceBundle adsResourceBundle = null;
    try
    {
      // If the bundle for the request locale cannot be loaded, the whole request fails with a
      // status code.
      adsResourceBundle = I18N.getInstance().getBundle( requestHandler.getLocale() );
    }
    catch ( Exception e )
    {
      throw BaseStatusCode.getBaseStatusCode( 1003 );
    }
    String isCustomStatus = "ADSIncidentStatus_IS_CUSTOMIZED";
    String isCustomSeverity = "ADSIncidentSeverity_IS_CUSTOMIZED";
    // Result rows use "Table_Column" keys, matching the aliases added in selectColumnsForTable.
    String statusColumn = "ADSIncidentStatus_STATUS";
    String severityColumn = "ADSIncidentSeverity_SEVERITY";

    String assignedUserColumn = "ADSIncidentVsUser_USER_NAME";
    String assignedUserIdColumn = "ADSIncidentVsUser_ASSIGN_TO";

    String dueDateColumn = "ADSIncidents_DUE_DATE";
    String dueDateClass = "ADSIncidents_DUE_DATE_CLASS";
    // The current time is read once, so every row is compared against the same moment.
    Long currentTime = System.currentTimeMillis();
    for ( int i = 0; i < resultJsonArray.length(); i++ )
    {
      JSONObject resultObj = null;
      try
      {
        resultObj = resultJsonArray.getJSONObject( i );
        // optString with a null default returns null for a missing key, so a row without a status
        // is left untouched.
        String status = resultObj.optString( statusColumn, null );
        String severity = resultObj.optString( severityColumn, null );
        if ( !StringUtil.isNullOrEmpty( status ) )
        {
          // A customized status is shown as stored, while a built-in one is a resource key that
          // gets translated.
          if ( resultObj.optBoolean( isCustomStatus, false ) )
          {
            resultObj.put( statusColumn, status );
          }
          else
          {
            resultObj.put( statusColumn, adsResourceBundle.getString( status ) );
          }
        }
        if ( !StringUtil.isNullOrEmpty( severity ) )
        {
          if ( resultObj.optBoolean( isCustomSeverity, false ) )
          {
            resultObj.put( severityColumn, severity );
          }
          else
          {
            resultObj.put( severityColumn, adsResourceBundle.getString( severity ) );
          }
        }

        String assignedUser = resultObj.optString( assignedUserColumn );
        // An empty or missing name means no assignee, so the localized "unassigned" text is shown
        // instead.
        if ( StringUtil.isNullOrEmpty( assignedUser ) )
        {
          resultObj.put( assignedUserColumn, adsResourceBundle.getString( "ads.incident.unassigned" ) );
        }
        else
        {
          try
          {
            // optLong returns 0 when the id key is missing. If the lookup fails, the row keeps the
            // name it came with.
            Long assigneeUserId = resultObj.optLong( assignedUserIdColumn );
            assignedUser = UserHandler.getUserDisplayName( assigneeUserId );
            resultObj.put( assignedUserColumn, assignedUser );
          }
          catch ( Exception ee )
          {
            LOGGER.log( Level.INFO, "Error occurred while getting username", ee );
          }
        }

        // -1 stands for a missing due date, and such rows get no class.
        Long dueDate = resultObj.optLong( dueDateColumn, -1 );

        if ( dueDate != -1 )
        {
          // Due dates are compared in epoch milliseconds, so a due date 1000 ms before now gets
          // "text-red", while a due date later than now gets no class.
          if ( dueDate < currentTime )
          {
            resultObj.put( dueDateClass, "text-red" );
          }
        }

        // Runs last so that the adapter sees the already translated values.
        IncidentAdapterFactory.getIncidentDetailsAdapter().customizeTableData( resultObj, adsResourceBundle, requestHandler.getTimeZone() );

      }
      catch ( JSONException e )
      {
        // A failure affects only this row, which may already be partly rewritten, and the loop
        // goes on with the next row.
        LOGGER.log( Level.INFO, "Exception while translating row in result array ", e );
      }
    }
    return resultJsonArray;
  }
}
