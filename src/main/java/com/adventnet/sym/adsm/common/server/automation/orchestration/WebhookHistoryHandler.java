/*
 * Builds the data for the webhook history grid from the ADSMWebhookAudit table. This covers the
 * column setup with its search controls, filter options, the matching row count, one page of
 * formatted rows and the stored request/response details of one audit entry.
 * getWebhookHistoryCount and getWebhookHistoryRows apply the same date, search and DETAILS
 * criteria, so the count agrees with the rows being paged. Search input arrives as a JSON object
 * keyed by column name and is turned into criteria by getWebhookHistorySearchCriteria.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebhookHistoryHandler {
    /**
     * Uses the login's saved column view when there is one, or else the default WebhookHistory
     * view, then adds per-column UI settings to the JSON the column configuration returns.
     */
    public static JSONArray getColumnList(Long loginId, AdventNetResourceBundle rb) throws Exception {
        JSONArray columnList = new JSONArray();
        ArrayList columns = null;
        Long customViewId = ColumnConfiguration.getCVId("WebhookHistory", loginId);
        if (customViewId == null) {
            customViewId = ColumnConfiguration.getDefaultCvId("WebhookHistory");
        }
        columns = ColumnConfiguration.getViewColumnList(customViewId.longValue());
        Hashtable moreColumns = new Hashtable();
        Hashtable imageCols = new Hashtable();
        // STATUS is drawn with an icon whose CSS class each row carries under STATUS_ICN_CLASS,
        // set in getWebhookHistoryRows.
        imageCols.put("STATUS", "STATUS_ICN_CLASS");
        columnList = ColumnConfiguration.getColumnsJsonFromColumnList(columns, rb, Boolean.valueOf(false), new ArrayList(), moreColumns, imageCols);
        for (int i = 0; i < columnList.length(); i++) {
            JSONObject object = columnList.getJSONObject(i);
            String columName = object.getString("columnName");
            // Text search is offered for every column except START_TIME, STATUS and DETAILS.
            // OBJECT_TYPE also gets a drop-down of the values stored in the audit table.
            object.put("SHOW_SEARCH", Boolean.valueOf(!Arrays.asList(new String[]{ "START_TIME", "STATUS", "DETAILS" }).contains(columName)));
            if (Arrays.asList(new String[]{ "OBJECT_TYPE" }).contains(columName)) {
                object.put("SEARCH_VALUES", 
                    generateOptions(columName)
                );
                object.put("searchColWidth", "120px");
            }
            
            if (columName.equals("DETAILS")) {
                object.put("colWidth", "100px");
                object.put("isActionLink", true);
            }
        }
        return columnList;
    }

    /**
     * The first option, labelled with the 'all' key, has an empty value, and
     * getWebhookHistorySearchCriteria skips empty values, so choosing it applies no filter for
     * that column. For STATUS the labels are resource keys; for other columns they are the
     * distinct stored values.
     */
    public static JSONArray generateOptions(String columnName) {
        JSONArray options = new JSONArray();
        options.put(new JSONObject(){{
            put("label", "admp.common.text.all");
            put("value", "");
		}});

        List<String> optionList = new ArrayList<String>();

        if(columnName.equals("STATUS")) {
            optionList.addAll(Arrays.asList(
                new String[]{"adsm.automation.orchestration.webhook.history.success", "adsm.automation.orchestration.webhook.history.failiure"}
            ));            
        } else {
            // If the query fails, the error is only printed and the list keeps whatever values
            // were read before; the data set and connection are closed in every case.
            Connection connection = null;
            DataSet dataSet = null;
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWebhookAudit"));
                Column column = Column.getColumn("ADSMWebhookAudit", columnName).distinct();
                column.setColumnAlias(columnName);
                query.addSelectColumn(column);
                RelationalAPI ra = RelationalAPI.getInstance();
                connection = ra.getConnection();
                dataSet = ra.executeQuery(query,connection);
                String option;
                while( dataSet.next() ) {
                    option = dataSet.getAsString(columnName);
                    optionList.add( option );
                }
                
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }

        for( String option : optionList ) {
            options.put(new JSONObject().put("label", option).put("value", option));
        }
        return options;
    }

    /**
     * selectedDateRange with startDate and endDate is required, and searchString may be absent.
     * Counts distinct AUDIT_ID values under the same three criteria that getWebhookHistoryRows
     * uses.
     */
    public static long getWebhookHistoryCount(JSONObject searchJSON) {
        String startDate = searchJSON.getJSONObject("selectedDateRange").getString("startDate");
        String endDate = searchJSON.getJSONObject("selectedDateRange").getString("endDate");
        JSONObject searchString = searchJSON.optJSONObject("searchString");
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWebhookAudit"));
        query.addSelectColumn(Column.getColumn("ADSMWebhookAudit", "AUDIT_ID").distinct().count());
        Criteria criteria = NotificationHistoryAuditUtil.getTimeIntervalCriteria(startDate, endDate, "ADSMWebhookAudit", "START_TIME", false);
        criteria = criteria.and(getWebhookHistorySearchCriteria(searchString));
        criteria=criteria.and(new Criteria(Column.getColumn("ADSMWebhookAudit", "DETAILS"), null, 1));
        query.setCriteria(criteria);
        return DBUtil.getCount(query).intValue();
    }

    /**
     * Each non-empty value becomes a pattern on the column named by its key, wrapped in '*' before
     * DBUtil escapes it; for example, {OBJECT_NAME: srv} starts as *srv*. The conditions are
     * joined with AND, and null is returned when the object is null, empty or holds only empty
     * values.
     */
    public static Criteria getWebhookHistorySearchCriteria(JSONObject searchObj) {
        Criteria criteria = null;
		if(searchObj!=null && !searchObj.isEmpty())
		{
			for (String columnName : searchObj.keySet()) {	
                String searchStr = searchObj.optString(columnName);
                if(searchStr != null && !searchStr.isEmpty())
				{    
					searchStr = "*" + searchStr + "*";
					searchStr = DBUtil.escapeDBWildChars(searchStr);
					Criteria crit = new Criteria(Column.getColumn("ADSMWebhookAudit", columnName),searchStr, 2, false);
					criteria = (criteria == null) ? crit : criteria.and(crit);
				}
			}
        }
        return criteria;
    }

    /**
     * Loads all rows that match, sorted by sortCol in the order given by sortingOrder, then cuts
     * the page in memory. startIndex is 1-based: rows before it are skipped, and the loop stops
     * once range rows are collected. With startIndex 26 and range 25 the result is rows 26 to 50,
     * or fewer at the end of the data.
     */
    public static JSONArray getWebhookHistoryRows(final JSONObject reqJSON, Long loginId, AdventNetResourceBundle rb) throws Exception {
        JSONArray dataArr = new JSONArray();
		int startindex = reqJSON.getInt("startIndex");
		int range = reqJSON.getInt("range");
		String colName = reqJSON.getString("sortCol");
		boolean sortType = reqJSON.getBoolean("sortingOrder");
        JSONObject timeJSON = reqJSON.getJSONObject("selectedDateRange");
        // When the grid is paged, the chosen page size is passed to NavigateRangeUtil as this
        // login's default range for the view.
        if(reqJSON.optBoolean("isNavigate", false))
			NavigateRangeUtil.setDefaultRange("WebhookHistory", range,loginId);		
		Long customViewId = ColumnConfiguration.getDefaultCvId("WebhookHistory");
		// Columns come from the default view's mapping for this login, and only the names handled
		// below are put into each row object; any other column is left out.
		List columnList = ColumnConfiguration.getCVmappingColumnList(customViewId, true, loginId);
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWebhookAudit"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMWebhookAudit", colName), sortType));
		Criteria criteria = NotificationHistoryAuditUtil.getTimeIntervalCriteria(timeJSON.getString("startDate"), timeJSON.getString("endDate"), "ADSMWebhookAudit", "START_TIME", false);
		criteria=criteria.and(getWebhookHistorySearchCriteria(reqJSON.optJSONObject("searchString")));
		criteria=criteria.and(new Criteria(Column.getColumn("ADSMWebhookAudit", "DETAILS"), null, 1));
		query.setCriteria(criteria);
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		Iterator it = dataObj.getRows("ADSMWebhookAudit");
		int count = 1;
		for (;it.hasNext();) {
				Row row = (Row)it.next();
				if(count++ < startindex)
					continue;
				
					JSONObject prop = new JSONObject();
					
					Iterator colItr = columnList.iterator();
					while(colItr.hasNext())
					{
						HashMap colMap = (HashMap)colItr.next();
						String columnName = (String)colMap.get("COLUMN_NAME");
						// These columns hold resource keys, which are looked up in rb for display.
						if(Arrays.asList(new String[]{"WEBHOOK_TEMPLATE_NAME","ORCHESTRATION_TEMPLATE_NAME","OBJECT_NAME","OBJECT_TYPE"}).contains(columnName))
							prop.put(columnName, rb.getString((String)row.get(columnName)));
						else if(columnName.equals("STATUS")){
							Integer status=(Integer)row.get(columnName);
							// A STATUS value of 2 shows the success text and success icon class;
							// any other value shows the failure text and the critical icon.
							prop.put(columnName,status==2?rb.getString("adsm.automation.orchestration.webhook.history.success"):rb.getString("adsm.automation.orchestration.webhook.history.failiure"));
							prop.put("STATUS_ICN_CLASS",(status==2?"icn-alert-success-xsm":"icn-alert-critical-xsm") + " admp-mr-5 admp-mt-1");
						}
						else if(columnName.equals("START_TIME"))
							prop.put(columnName,DateTimeUtil.formatDate((Long)row.get(columnName),loginId));
						else if(columnName.equals("DETAILS"))
							prop.put(columnName,getWebhookHistoryDetails(row, rb));
						else if(columnName.equals("AUDIT_ID"))
							prop.put(columnName,row.get("AUDIT_ID"));
					}
					dataArr.put(prop);
				
				// Checked after each added row, so a range of 0 or less never matches and every
				// remaining row is returned.
				if(dataArr.length() == range){
						break;
				}
		}
		
		return dataArr;
	}

    /**
     * Gives the DETAILS cell either a '-' placeholder or translated link text, along with the
     * action name the grid uses to open that row's details.
     */
    private static JSONObject getWebhookHistoryDetails(Row row,AdventNetResourceBundle rb) {
        JSONObject object = new JSONObject();
        try {
            if(row.get("DETAILS") == null) {
                object.put("VALUE","-");
            }
            else {
                object.put("VALUE", rb.getString("adsm.automation.orchestration.webhook.history.details"));
                object.put("ACTION_NAME","showWebhookHistoryDetails");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Parses the DETAILS column of the row with the given AUDIT_ID as JSON and copies its seven
     * request and response fields into a new object. An empty object is returned when no row
     * matches. If DETAILS is not valid JSON or lacks a field, the error is printed and the fields
     * copied before it are kept.
     */
    public static JSONObject getWebhookHistoryDetails(Long webhookAuditId) 
    {
        JSONObject detailsObject=new JSONObject();
        try
        {
            SelectQuery query =new SelectQueryImpl(Table.getTable("ADSMWebhookAudit"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSMWebhookAudit", "AUDIT_ID"),webhookAuditId, 0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(dataObject!=null && !dataObject.isEmpty())
            {
                    Iterator itr= dataObject.getRows("ADSMWebhookAudit");
                    if(itr.hasNext())
                    {
                        Row row =(Row)itr.next();
                        JSONObject obj = new JSONObject((String)row.get("DETAILS"));

                        detailsObject.put("REQUEST_METHOD", obj.getString("REQUEST_METHOD"));
                        detailsObject.put("REQUEST_URL", obj.getString("REQUEST_URL"));
                        detailsObject.put("REQUEST_HEADER", obj.getString("REQUEST_HEADER"));
                        detailsObject.put("REQUEST_PARAMS", obj.getString("REQUEST_PARAMS"));
                        detailsObject.put("REQUEST_MESSAGE", obj.getString("REQUEST_MESSAGE"));
                        detailsObject.put("RESPONSE_CODE", obj.getInt("RESPONSE_CODE"));
                        detailsObject.put("RESPONSE_MESSAGE", obj.getString("RESPONSE_MESSAGE"));
                    }
            }
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return detailsObject;
    }
}
