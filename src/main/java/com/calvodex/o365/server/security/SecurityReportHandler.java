/*
 * Builds the Security tab's mail report and its detail views. getData and getQuery first load UI
 * components into details when they are absent. getCriteria combines the report-profile match, a
 * delegation restriction for technicians who are not default admins, and the parent's criteria.
 * resultToJSONArray turns query rows into JSON rows carrying icon cells, and inserts group header
 * entries using the selectedColumns and groupSortColumns prepared by the parent. getRowDetail
 * re-queries one mail by HASH_ID, and getAttachmentDetail calls the REST API for a message's
 * attachments and writes them back into the same details object.
 */
package com.calvodex.o365.server.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.handler.ProfileReportHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Report handler for Security Tab components
 *
 */
public class SecurityReportHandler extends ProfileReportHandler 
{
	/**
	 * Logger for this handler
	 * 
	 */
  private static Logger logger = Logger.getLogger("O365Logger");
	
  /**
   * Method for initializing the SecurityReportHandler class
   * 
   * @param details - JSONObject consisting necessary information
   */
	public SecurityReportHandler(JSONObject details) 
	{
		super(details);
	}

	@Override
	public int getCount() 
	{
		return 0;
	}
	
	/**
	 * Loads the UI components into details unless they are already present or the request is
	 * marked temporary, so the parent's data build can use them; the rest is delegated unchanged.
	 */
	@Override
	public JSONObject getData(JSONObject details) throws Exception
  {
    if(!(details.has("UI_COMPONENTS") || details.optBoolean("IS_TEMPORARY")))
    {
      ProfileHandler.getUIComponents(details);
    }
      
    return super.getData(details);
  }
	
	@Override
	public DataObject getReportDetails(JSONObject details) throws DataAccessException, JSONException 
	{
		return super.getReportDetails(details);
	}
	
	@Override
	public List<DBColumn> getColumns(JSONObject details, DataObject dO) throws DataAccessException, JSONException 
	{
		return super.getColumns(details, dO);
	}
	
	/**
	 * Builds the filter by ANDing the profile-id match, then any delegation restriction, then the
	 * parent's criteria; queryCriteria starts as null and every clause is merged through
	 * DBUtil.andCriteria.
	 */
	@Override
	public Criteria getCriteria(JSONObject details, DataObject dO)
  {
		Criteria queryCriteria = null;
   
    try
    {
      // With isESEnabled the profile id is matched on the mail table itself instead of the profile
      // result map table.
      if (!ProductHandler.isESEnabled)
      {
        queryCriteria = DBUtil.andCriteria(queryCriteria, new Criteria(DBColumn.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID", "REPORT_PROFILE_ID"), details.get("REPORT_PROFILE_ID"), 0, false));
      }
      else
      {
        queryCriteria = DBUtil.andCriteria(queryCriteria, new Criteria(DBColumn.getColumn("O365OutlookMails", "REPORT_PROFILE_ID", "REPORT_PROFILE_ID"), details.get("REPORT_PROFILE_ID"), 0, false));
      }              

      Long userId = details.getLong("USER_ID");
      HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);

      // Default admins get no mailbox restriction beyond the profile match and the parent's
      // criteria.
      if (!authObject.isDefaultAdmin)
      {        
        if(VirtualTenantsHandler.isVirtualTenantSupported()) 
        {
            // Looks up the virtual tenants delegated to this technician for the SECURITY tab of
            // this account; if the default virtual tenant is among them, no further restriction is
            // added.
            Set<Long> delegatedVTs = authObject.getAccountsVTsTabs("SECURITY").get(details.getLong("O365_ACCOUNT_ID"));

          if(!delegatedVTs.contains(VirtualTenantsHandler.getDefaultVTenantId()))
          {
            // Otherwise a subquery selects MAILBOX_EMAIL of the users in the delegated tenants,
            // and MAILBOX_UPN is matched against it as a derived column, so only mails of those
            // mailboxes remain.
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
            query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "MAILBOX_EMAIL"));

            Criteria criteria = new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), delegatedVTs.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("O365VTenantsUsers", "MAILBOX_EMAIL"), null, 1));
            query.setCriteria(criteria);

            DerivedColumn delegatedMailboxes = new DerivedColumn("DELEGATED_MAILBOXES", query);        
              queryCriteria = DBUtil.andCriteria(queryCriteria, new Criteria(DBColumn.getColumn("O365OutlookMails", "MAILBOX_UPN"), delegatedMailboxes, 8, false));
          }
        }
        else
        {
          // Without virtual tenants, delegation is by domain: one clause per delegated domain is
          // ORed together, each testing MAILBOX_UPN against "@" plus the domain. For example,
          // domains a.com and b.com give clauses on "@a.com" and "@b.com". If no domains come
          // back, domainCriteria is still null when it is passed to andCriteria.
          JSONArray accountDomains = TechnicianUserHandler.getDelegatedDomains(userId, Office365Handler.getAccountsCache(details.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT"));

          Criteria domainCriteria = null;
          for(int i = 0; i < accountDomains.length(); i++)
          {
            domainCriteria =  DBUtil.orCriteria(domainCriteria, new Criteria(DBColumn.getColumn("O365OutlookMails", "MAILBOX_UPN"), ("@" + accountDomains.get(i).toString()), 11));
          }
          queryCriteria = DBUtil.andCriteria(queryCriteria, domainCriteria);
        }
      }

      // The parent's criteria are ANDed last, on top of the profile and delegation clauses.
      queryCriteria = DBUtil.andCriteria(queryCriteria, super.getCriteria(details, dO));
    }
     catch (Exception e)
    {
      // Failures are logged and rethrown unchecked, because this override declares no checked
      // exceptions.
      logger.log(Level.INFO, e.getMessage(), e);
      throw new RuntimeException(e);
    }

		return queryCriteria;
     
	}
	
	/**
	 * Same UI component loading as getData, but also skipped when the inherited ignoreUIComponents
	 * flag is set.
	 */
	@Override
	public ReportQuery getQuery(JSONObject details) throws Exception 
	{
		if(!(details.has("UI_COMPONENTS") || ignoreUIComponents || details.optBoolean("IS_TEMPORARY")))
    {
      ProfileHandler.getUIComponents(details);
    }
      
		return super.getQuery(details);
	}
	
	@Override
	public JSONArray getTables(JSONObject profileDetails, DataObject dO) throws DataAccessException, JSONException 
	{
		return super.getTables(profileDetails, dO);
	}

	/**
	 * Produces a flat array. Each mail row becomes {PK, DATA}, where DATA opens with an icon cell
	 * followed by the visible selected column values. A {DATA, IS_SORT_GROUP} header entry is
	 * inserted before a row whenever a group/sort value differs from the last header's.
	 */
	@Override
	public JSONArray resultToJSONArray(JSONObject details, QueryResult result, ReportQuery reportQuery) throws SQLException, JSONException
	{
		JSONArray data = new JSONArray();
		ADSResourceBundle rb = (ADSResourceBundle) details.get("RBUNDLE");
		// Holds the values of the last header emitted and starts all null. With at least one group
		// column, the first row's non-null value differs from null, so a header is emitted before
		// it.
		Object[] sortGroupValues = new Object[groupSortColumns.size()];
		DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer(details.getLong("REPORT_PROFILE_ID"), details.getLong("USER_ID"), ProductHandler.isESEnabled);
		int count=0;

		while(result.next())
		{
			JSONArray row = new JSONArray();
			JSONArray iconArray = new JSONArray();

			// Exactly one read-state icon is added: draft wins over read, and anything else counts
			// as unread.
			if (result.getAsBoolean("O365OutlookMails/IS_DRAFT"))
      {
        JSONObject icon = new JSONObject();
        icon.put("CLASS", "o365-icon icn-mail-draft");
        icon.put("TOOLTIP", rb.getString("o365.content_search.tooltip.mail_draft"));
        iconArray.put(icon);
      }
      else if (result.getAsBoolean("O365OutlookMails/IS_READ"))
      {
        JSONObject icon = new JSONObject();
        icon.put("CLASS", "o365-icon icn-mail-read");
        icon.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.mail_read"));
        iconArray.put(icon);
      }
      else
      {
        JSONObject icon = new JSONObject();
        icon.put("CLASS", "o365-icon icn-mail-unread");
        icon.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.mail_unread"));
        iconArray.put(icon);
      }

			// Exactly one priority icon is added: IMPORTANCE "normal" or "high" map to their own
			// icons, and every other value falls to the low icon.
			if(result.getValue("O365OutlookMails/IMPORTANCE").equals("normal"))
      {
        JSONObject icon = new JSONObject();
        icon.put("CLASS", "o365-icon icn-priority-mid");
        icon.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.normal_priority"));
        iconArray.put(icon);
      }
			else if(result.getValue("O365OutlookMails/IMPORTANCE").equals("high"))
      {
        JSONObject icon = new JSONObject();
				icon.put("CLASS", "o365-icon icn-priority-high");
				icon.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.high_priority"));
				iconArray.put(icon);
	    }
			else
      {
        JSONObject icon = new JSONObject();
				icon.put("CLASS", "o365-icon icn-priority-low");
				icon.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.low_priority"));
				iconArray.put(icon);
	    }

      // The attachment icon is added only when the mail is flagged as having attachments.
      if(result.getAsBoolean("O365OutlookMails/HAS_ATTACHMENTS"))
      {
        JSONObject icon = new JSONObject();
				icon.put("CLASS", "o365-icon icn-mail-attachment");
				icon.put("TOOLTIP", rb.getString("o365.content_seatch.tooltip.mail_attachment"));
				iconArray.put(icon);
      }

			// The icons fill the first cell, flagged ACTION, so the cells that follow are offset
			// by one from the column order.
			JSONObject actionObject = new JSONObject();
			actionObject.put("ACTION", true);
			actionObject.put("ACTIONS",iconArray);
			row.put(actionObject);
			
			for(DBColumn column : selectedColumns)
			{
        // Only columns that are both not hidden and selected produce cells, so the cell order
        // follows selectedColumns filtered this way.
        if(!column.isHidden() && column.isSelected())
        {
          // Column types whose code ranks above DATETIME are read with getAsDate and others with
          // getValue; the raw value is then formatted by the customizer for display.
          Object value = ((column.getColumnDataType().getColumnDataType() > ColumnDataType.DATETIME.getColumnDataType()) ? result.getAsDate(column.getColumnAlias()) : result.getValue(column.getColumnAlias()));
          row.put(dataCustomizer.getCustomizedData(value, column.getColumnDataType(), null));
        }
			}

			boolean sortGroupChanged = false;
      
		  for(int i=0;i< groupSortColumns.size();i++)
			{
				DBColumn sortColumn = groupSortColumns.get(i);
        // Group values are read and customized the same way as cells, so the comparison is made on
        // the displayed form.
        Object value = dataCustomizer.getCustomizedData((sortColumn.getColumnDataType().getColumnDataType() > ColumnDataType.DATETIME.getColumnDataType()) ? result.getAsDate(sortColumn.getColumnAlias()) : result.getValue(sortColumn.getColumnAlias()), sortColumn.getColumnDataType(), null);
			  
        // The first differing group column is enough to start a new group, so the loop stops
        // there.
        if (!value.equals(sortGroupValues[i]))
        {
          sortGroupChanged = true;
          break; 
        }
        
      }

			if (sortGroupChanged)
			{       
        JSONArray groupSortValues = new JSONArray();        
        
        // All group values are recomputed and stored, so the next row compares against this
        // header. Example: senders A, A, B give headers before the first and third rows.
        for (int i=0;i<groupSortColumns.size();i++)
				{
          DBColumn sortColumn = groupSortColumns.get(i);
          sortGroupValues[i] = dataCustomizer.getCustomizedData((sortColumn.getColumnDataType().getColumnDataType() > ColumnDataType.DATETIME.getColumnDataType()) ? result.getAsDate(sortColumn.getColumnAlias()) : result.getValue(sortColumn.getColumnAlias()), sortColumn.getColumnDataType(), null);
          groupSortValues.put(sortGroupValues[i]);
				}
        
        JSONObject groupSortData = new JSONObject();
        groupSortData.put("DATA", groupSortValues);
        groupSortData.put("IS_SORT_GROUP", true);
        data.put(groupSortData);
			}

			JSONObject pkObject = new JSONObject();
			// The primary key is read from the column named by PK_COLUMN_TABLE and PK_COLUMN_NAME
			// in details.
			pkObject.put("PK", result.getValue(details.optString("PK_COLUMN_TABLE", null) + "/" + details.optString("PK_COLUMN_NAME", null)));
			pkObject.put("DATA", row);
			data.put(pkObject);
			count++;
		}
    
    // BATCH_COUNT counts mail rows only, not header entries, and is written back into details for
    // the caller.
    details.put("BATCH_COUNT", count);
		return data;
	}

	@Override
	public JSONObject resultToJSONObject(QueryResult result, List<DBColumn> columns)
	{
		return null;
	}
	
	//To get attachment details
	public static JSONObject getAttachmentDetail(JSONObject details)
	{
	  // Fetches one message's attachments for the given mailbox through the
	  // GET_MESSAGE_ATTACHMENTS request and adds a short type and a display size to each. The
	  // array is stored as ATTACHMENTS in details. Any failure is logged, and details is returned
	  // without ATTACHMENTS if it happens before that store.
	  try
	  {
		String messageId = details.optString("MESSAGE_ID", null);
		String mailboxUpn = details.optString("MAILBOX_UPN", null);
		Long accountId = details.getLong("O365_ACCOUNT_ID");

		RestAPIRequest attachmentAPI = RestAPIUtil.getRestAPIRequest("GET_MESSAGE_ATTACHMENTS", accountId);
		attachmentAPI.setPathValue("{user_id}",mailboxUpn);
		attachmentAPI.setPathValue("{message_id}",messageId);

		JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
	    AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
	    String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null); 
  	
	    // For a GRAPH_API request, the endpoint is switched to the account's configured Azure
	    // environment and the default host in the URL is rewritten to match, so the call goes to
	    // that environment.
	    if (attachmentAPI.getName().equalsIgnoreCase("GRAPH_API"))
	    {
	      attachmentAPI.setEndpoint(Environment.getEnvironmentName(env).msGraph());
	      attachmentAPI.setUrl(attachmentAPI.getUrl().replace("https://graph.microsoft.com", attachmentAPI.getEndpoint()));
	    }
  	
			// The token is requested for the endpoint actually used, after any environment switch
			// above.
			String token = appCredential.getToken(attachmentAPI.getEndpoint());
			attachmentAPI.setHeader("BEARER_TOKEN",token);
			JSONObject message = MSRestAPIDataCollector.getObject(attachmentAPI);
			JSONArray attachments = message.getJSONArray("value");
			for (int i = 0; i < attachments.length(); i++)
			{
			  JSONObject attachment = attachments.getJSONObject(i);

			  String type = attachment.optString("contentType", null);
			  if(type != null)
			  {
				// Content types are reduced by substring checks in the order pdf, csv, html, and
				// any other type is labelled xls. For example, "application/pdf" gives pdf,
				// "text/html" gives html and "image/png" gives xls.
				if(type.contains("pdf"))
				{
				  type="pdf";
				}
				else if(type.contains("csv"))
				{
				  type="csv";
				}
				else if(type.contains("html"))
				{
				  type="html";
				}
				else
				{
				  type="xls";
				}
				attachment.put("type", type);
			  }
			  if(attachment.has("size") && attachment.get("size") != null)
			  {
				// The size is read back as a string and parsed to a Long for the size formatter.
				attachment.put("customSize", DataHandler.getUICustomizedSize(Long.valueOf(attachment.optString("size", null))));
			  }
			}
			
			details.put("ATTACHMENTS", attachments);
	  }
	  catch(Exception e)
	  {
		logger.log(Level.INFO,"Error while fetching mail attachment details", e);
	  }

	  return details;
	}

	/**
	 * Loads one mail by its HASH_ID, taken from ROW_ID. Mail-table columns that are visible,
	 * selected or mandatory are queried. The result holds DATA, mapping column names to display
	 * values, and CUSTOM_DATA, mapping column names to localized labels.
	 */
	public JSONObject getRowDetail(JSONObject details) throws Exception
	{
		ADSResourceBundle rb = (ADSResourceBundle) details.get("RBUNDLE");
		DataObject dO = getReportDetails(details);
		List<DBColumn> columns = getColumns(details, dO);

		ReportQuery reportQuery = QueryUtil.getReportQuery();
		reportQuery.setBaseTable("O365OutlookMails","HASH_ID");

		// selectedColumns comes from the parent and may be null here.
		if(selectedColumns != null)
		{
		  reportQuery.addSelectColumns(selectedColumns);
		}
		JSONObject customData = new JSONObject();

		for(DBColumn column: columns)
		{
		  // Only mail-table columns are added to the query and labelled; columns from other tables
		  // are ignored.
		  if(column.getTableAlias().equalsIgnoreCase("O365OutlookMails"))
		  {
			if((!column.isHidden() || column.isSelected() || column.isMandatory()))
			{
			  reportQuery.addSelectColumn(column);
			  customData.put(column.getColumnName(),rb.getString(column.getDisplayKey()));
			}
		  }
		}

		// Restricts the query to the single mail whose HASH_ID equals ROW_ID.
		Criteria customCriteria = new Criteria(DBColumn.getColumn("O365OutlookMails", "HASH_ID", "HASH_ID"), details.get("ROW_ID"), 0, false);

		reportQuery.setCriteria(customCriteria);
		QueryResult result = reportQuery.execute();

		String bodyContentTypeColumnAlias = "O365OutlookMails/BODY_CONTENT_TYPE";

		JSONObject data = new JSONObject();
		try
		{
		  DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer(details.getLong("REPORT_PROFILE_ID"), details.getLong("USER_ID"), ProductHandler.isESEnabled);
		  details.getLong("O365_ACCOUNT_ID");
		  while(result.next())
		  {
			for(DBColumn column:columns)
			{
			  // Skips columns left out of the query above, plus the HASH_ID and O365_ACCOUNT_ID
			  // identifiers, which are kept out of DATA.
			  if((column.isHidden() && !column.isSelected() && !column.isMandatory()) || !column.getTableAlias().equalsIgnoreCase("O365OutlookMails") || column.getColumnName().equalsIgnoreCase("HASH_ID") || column.getColumnName().equalsIgnoreCase("O365_ACCOUNT_ID"))
			  {
				continue;
			  }
			  else if(column.getColumnName().equals("BODY_CONTENT"))
			  {
				String bodyContent = result.getAsString(column.getColumnAlias());
				// Plain-text bodies are HTML-escaped, then line breaks become <br/> and tabs
				// become &emsp;, so they keep their layout when shown as HTML; other body types
				// pass through unchanged.
				if((result.getValue(bodyContentTypeColumnAlias) != null) && (result.getAsString(bodyContentTypeColumnAlias).equals("text")))
				{
				  bodyContent = StringEscapeUtils.escapeHtml4(bodyContent+"").replaceAll("(\r\n|\n)", "<br/>").replaceAll("(\t)", "&emsp;");
				}
				data.put(column.getColumnName(), bodyContent);
			  }
			  else if(column.getColumnName().equals("BODY_CONTENT_TYPE"))
			  {
				// BODY_CONTENT_TYPE only steers the body conversion above and is not returned.
				continue;
			  }
			  else
			  {
          data.put(column.getColumnName(), dataCustomizer.getCustomizedData((column.getColumnDataType().isDateColumn()) ? result.getAsDate(column.getColumnAlias()) : result.getValue(column.getColumnAlias()), column.getColumnDataType(), null));
        }
			}
		  }
		  // HAS_ATTACHMENTS is read from the customized DATA value, and the attachments label is
		  // added only when it reads as true.
		  if(data.optBoolean("HAS_ATTACHMENTS"))
		  {
			customData.put("CUSTOM_ATTACHMENTS",rb.getString("o365.audit.col_name.attachments"));
		  }
		}
		catch(Exception e)
		{
		  // Errors while reading the result are logged, and whatever DATA was gathered so far is
		  // returned instead of an exception.
		  logger.log(Level.SEVERE, "", e);
		}

		JSONObject response = new JSONObject();
		response.put("DATA", data);
		response.put("CUSTOM_DATA", customData);
		return response;
	  }
}
