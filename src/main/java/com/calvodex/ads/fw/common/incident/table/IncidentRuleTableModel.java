/*
 * Table model for the incident rule list, built on ClientTableDBModel. The query comes from
 * IncidentDBUtil with its wildcard column removed and is sorted by rule name. Which rows the user
 * may see is decided by the criteria that the incident rule adapter returns for the current user
 * id. Each result row gets its severity localized unless it is customized, and gets a disabledRow
 * flag taken from the rule's enabled column.
 */
package com.calvodex.ads.fw.common.incident.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentRuleTableModel extends ClientTableDBModel
{
  private static final Logger LOGGER = Logger.getLogger( IncidentRuleTableModel.class.getName() );

  @Override
  public SelectQuery getDefaultSelectQuery()
  {
    SelectQuery selectQuery = IncidentDBUtil.getIncidentRuleSelectQuery( null, null );
    // The wildcard column is removed so that only explicitly added columns are selected.
    selectQuery.removeSelectColumn( Column.getColumn( null, "*" ) );
    return selectQuery;
  }

  @Override
  protected SortColumn getDefaultSortColumn( ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler ) throws BaseStatusCode
  {
    return new SortColumn( Column.getColumn( "ADSIncidentRules", "INCIDENT_RULE_NAME" ), true );
  }

  @Override
  protected Criteria getDefaultCriteria( ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler ) throws BaseStatusCode
  {
    // The access rule is delegated entirely to the adapter, so this model never filters rows by
    // user itself.
    Criteria ruleCriteria = IncidentAdapterFactory.getIncidentRuleAdapter().getIncidentRuleTableAccessCriteria( requestHandler.getUserID() );
    return ruleCriteria;
  }

  @Override
  public JSONArray customizeSearchResults( ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray ) throws BaseStatusCode
  {
    ADSResourceBundle adsResourceBundle = null;
    try
    {
      adsResourceBundle = I18N.getInstance().getBundle( requestHandler.getLocale() );
    }
    catch ( Exception e )
    {
      // If the bundle for the request locale cannot be loaded, the whole request fails with a
      // status code.
      throw BaseStatusCode.getBaseStatusCode( 1003 );
    }
    String isCustomSeverity = "ADSIncidentSeverity_IS_CUSTOMIZED";
    String severityColumn = "ADSIncidentSeverity_SEVERITY";
    String isEnabled = "ADSIncidentRules_IS_ENABLED";
    for ( int i = 0; i < resultJsonArray.length(); i++ )
    {
      JSONObject resultObj = null;
      try
      {
        resultObj = resultJsonArray.getJSONObject( i );
        String severity = resultObj.optString( severityColumn, null );
        // Rows with no severity keep their value, and built-in severities are resource keys that
        // are translated.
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
        // optBoolean defaults to false, so a row without an IS_ENABLED value is flagged as
        // disabled.
        resultObj.put( "disabledRow", !resultObj.optBoolean( isEnabled ) );
      }
      catch ( JSONException e )
      {
        // A failing row is logged and the loop continues with the next row.
        LOGGER.log( Level.INFO, "Exception while translating row in result array ", e );
      }
    }
    return resultJsonArray;
  }
}
