/*
 * Collects calendar events for each mailbox of an Office 365 account through a REST API, one
 * mailbox at a time and in day-sized time windows, and passes each event to the inherited
 * updateData pipeline. run builds the mailbox query, pages through it 50 rows at a time and calls
 * collectEventData for each mailbox. collectEventData issues requests through
 * MSRestAPIDataCollector with this listener as the callback, so processResponse and updateData run
 * inside those calls. Per-window state (series masters, ids to cancel, current mailbox row,
 * continuation date) is kept in instance fields that collectEventData resets before each request.
 * Progress is saved per mailbox as NEXT_START_TIME so later runs resume from it.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventRestAPIListener extends RestAPIListener {

    /**
     * Series master events of the current request window, keyed by their id; updateData stores
     * them here and merges them into their occurrences. collectEventData replaces it with a fresh
     * object before each window.
     */
    private JSONObject inMemoryJsonObject;

    /**
     * Mailbox row whose events are being collected; collectEventData sets it before each request,
     * and updateData copies its email, object id and recipient type into every event.
     */
    private Row mailboxRow;

    /**
     * Series master id merged most recently; when an occurrence of a different master arrives, the
     * entry for this one is dropped from inMemoryJsonObject.
     */
    private String previousSeriesMaterId = null;

    /**
     * Ids of removed events and of series masters seen in the current window; updateDeletedEvents
     * flags events matching them as cancelled.
     */
    private ArrayList<String> idsToBeDeleted = new ArrayList<>();

    /**
     * Number of retries already made after a 500/503 response; kept in a field because retries
     * call collectEventData recursively, and reset to 0 after each successful window or once the
     * retries run out.
     */
    private int retryCount = 0;


    /**
     * Template request for this report; each mailbox and each window works on a clone, so URL and
     * query changes never touch the template.
     */
    RestAPIRequest masterRestApi;

    /**
     * Length of one collection window: 24 * 3600 * 1000 = 86,400,000 ms, one day.
     */
    private long periodThreshold = 24 * 3600 * 1000L;

    /**
     * Start dateTime of the last non-occurrence event on a full page, set by processResponse; when
     * not null, the next window resumes from it instead of from the window end.
     */
    private String nextStartDate = null;

    /**
     * Sum of event counts over all mailboxes, logged when run finishes.
     */
    private int totalEventsCount =0;

    /**
     * Number of items updateData received in the current window, removed and series-master items
     * included; collectEventData adds it to the mailbox total and resets it.
     */
    private int batchCount = 0;

    /**
     * When a full page of 1000 events is returned, records the start date of the last event
     * that is not an occurrence of a series, so the next request can continue from there
     *
     */
    @Override
    public void processResponse(RestAPIRequest request,JSONObject previousResult,JSONArray values) throws Exception {
    	
    	// A page of exactly 1000 values is read as possibly truncated. The loop walks backwards
    	// from the last item, skipping occurrences (those with a string seriesMasterId), and takes
    	// the start of the first other event it meets, checking at most 1000 items. If every item
    	// is an occurrence, nextStartDate is not assigned here.
    	if(values.length() == 1000) {
    		
    		int count = 1;
    		
    		int eventCount = 1;
    		
    		do {
    			
    			// count grows by one for each skipped occurrence, so this reads the last item,
    			// then the second to last, and so on.
    			JSONObject data = values.getJSONObject(values.length()-count); 
    		
    			if(data.has("seriesMasterId") && (data.get("seriesMasterId") instanceof String)) {
    				
    				++count;
    				continue;
    				
    			}else {
    				
    				nextStartDate = data.getJSONObject("start").getString("dateTime");
    				
    				break;
    			}
    			
    			
    		}while( ++eventCount <= 1000 );
    	
    	}else {
    		
    		// A shorter page means nothing is left to continue from, so the window can end
    		// normally.
    		nextStartDate = null;
    	}
    	
		super.processResponse(request, previousResult, values);
    }
    
    /* handles recurrence adding/updating of events */
    @Override
    public void updateData(JSONObject data){
        try {

            // Counted before any filtering, so removed items and series masters also add to the
            // events count.
            batchCount++;
            // Removed events are not passed on; only their ids are kept for updateDeletedEvents.
            if(data.has("@removed")) {

                idsToBeDeleted.add((String) data.get("id"));
                return;

            } else if(data.has("recurrence") && data.has("id") && !data.isNull("recurrence")) {

                // A series master is also queued for cancellation (matching stored rows by
                // EVENT_ID or SERIES_MASTER_ID), then held in memory so its occurrences can
                // inherit its fields; it is not passed on itself.
                idsToBeDeleted.add((String) data.get("id"));

                inMemoryJsonObject.put((String) data.get("id"), data);
                return;
            }

            // Enriches the event with the current mailbox's data so rows can be tied back to the
            // mailbox.
            data.put("mail", mailboxRow.get("MAILBOX_EMAIL").toString().toLowerCase());

            data.put("isDeleted", false);

            data.put("externalDirectoryObjectId", mailboxRow.get("EXT_OBJECT_ID"));

            data.put("RecipientTypeDetails", mailboxRow.get("RECIPIENT_TYPE_DETAILS").toString().toLowerCase());

            // Duration is end minus start in milliseconds; for example, a start at 10:00:00 and an
            // end at 10:30:00 on the same day give 1,800,000.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");

        	long startDate = sdf.parse(data.optJSONObject("start").getString("dateTime")).getTime();

        	long endDate = sdf.parse(data.optJSONObject("end").getString("dateTime")).getTime();

        	data.put("Duration", endDate-startDate);

            // Only occurrences whose master was seen in this window are merged; other events pass
            // through unchanged.
            if(data.has("seriesMasterId") && (data.get("seriesMasterId") instanceof String) && inMemoryJsonObject.has(data.get("seriesMasterId").toString())) {

                if(previousSeriesMaterId != null && !previousSeriesMaterId.equalsIgnoreCase(data.get("seriesMasterId").toString())) {

                    // When the master changes, the earlier master is evicted, which keeps only
                    // recent masters in memory as long as occurrences of one series arrive
                    // together.
                    inMemoryJsonObject.remove(previousSeriesMaterId);
                }

                // The master is cloned so the overlay below does not alter the stored master used
                // by later occurrences.
                JSONObject parentObj = JSONUtil.clone(inMemoryJsonObject.getJSONObject(data.get("seriesMasterId").toString()));

                Iterator<String> keys = data.keys();

                while(keys.hasNext()){

                    String key = keys.next();
                    // Occurrence keys overwrite master keys, so the result has the master's fields
                    // plus the occurrence's own id, start, end and other values.
                    parentObj.put(key, data.get(key));
                }

                previousSeriesMaterId = data.get("seriesMasterId").toString();

                data = parentObj;
            } 
        } catch(Exception e) {

            // Any failure, such as an unparsable date, drops this event: it is logged and never
            // reaches super.updateData.
            reportLogger.log(Level.SEVERE, "Exception while adding/updating object using recurrence tag", e);
            return;
        }
        super.updateData(data);
    }




   /*
    If delta query details already exist for the account, the generation type of the
    current report generation is set to 2 instead of the default 1
    */

    private void modifyGenerationType(String env) throws Exception{

        // Only applies to the AzureCloud environment and when a full sync is not forced; otherwise
        // the generation keeps its default type.
        if(env.equalsIgnoreCase("AzureCloud") && !isForceFullSync()){

            int generationType = 1; // complete sync type is assigned as default

            Criteria deltaQueryCrit = new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, 0);

            deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_TYPE"), reportProps.getString("OBJECT_TYPE"), 0));

            DataObject deltaQueryDO = CommonUtil.getPersistenceLite().get("O365ObjectDeltaQueryDetails",deltaQueryCrit);


            // Any stored delta row for this account and object type means earlier progress exists,
            // so this run counts as a delta (type 2) generation.
            if(!deltaQueryDO.isEmpty()){    // If the mailbox details is available in O365ObjectDeltaQueryDetails table then generation type should be Delta

                generationType = 2; // if any data in the specified account id this will get executed
            }

            if(generationType == 2){

                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0);

                UpdateQuery updateQuery =  new UpdateQueryImpl("O365ReportGenerationDetails");

                updateQuery.setCriteria(c);

                updateQuery.setUpdateColumn("GENERATION_TYPE", generationType);

                CommonUtil.getPersistenceLite().update(updateQuery);
            }

        }
    }


    /**
     * Order matters: REST settings and the request template are set up first, generation type and
     * endpoint next, then the job waits until it may resume before reading mailboxes.
     */
    @Override
    public void run() {
        MSRestAPIException me = null;
        try {

            reportLogger.log(Level.INFO, "Using Event Rest API");

            reportProps.put("ATTRIB_COLUMN_NAME", "MS_GRAPH_ATTRIB_NAME");
            initRestApi(reportProps);

            reportJob.setRunning(true);

            jsonTransformer =  ReportHandler.getJSONTransformer(reportId);

            masterRestApi = ReportHandler.getRestAPIRequestByReportId(reportId,accountId);

            String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT",null);

            modifyGenerationType(env);

            if(masterRestApi.getName().equalsIgnoreCase("GRAPH_API"))
            {
                String endPoint = Environment.getEnvironmentName(env).msGraph();
                masterRestApi.setEndpoint(endPoint);

                // The Graph host in the template URL is replaced with the environment's endpoint;
                // for AzureChinaCloud the version segment v1.0 is also swapped for beta, and only
                // in that case is the rewritten URL stored.
                String modUrl = masterRestApi.getUrl().replace("https://graph.microsoft.com/",masterRestApi.getEndpoint());
                if(env.equalsIgnoreCase("AzureChinaCloud")){
                    modUrl = modUrl.replace("v1.0","beta");
                    masterRestApi.setUrl(modUrl);
                }
                
            }

            // Polls every 10 seconds until the job reports that it can resume.
            while(!reportJob.canResume()) {

                sleep(10*1000L);
            }

            try {

                Criteria modCrit = null;
                SelectQuery selectQuery = getSelectQuery();

                if(reportProps.getString("OBJECT_TYPE").equalsIgnoreCase("ROOM_MAILBOX")){

                    modCrit = new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "RoomMailbox", 0, false); //NO I18N
                    selectQuery.setCriteria(DBUtil.andCriteria(selectQuery.getCriteria(), modCrit));
                }

		int totalCount = DBUtil.getQueryResultCount(selectQuery);

		int batchNav = 1;
                int recPerBatch = 50;

		int processedCount = 0;
		// Number of 50-row pages, rounded up: 120 mailboxes give 2 full pages plus 1, so 3 pages;
		// 100 give exactly 2; 0 gives 0 and the loop is skipped.
		int maxPage = (totalCount == 0 || totalCount % recPerBatch == 0) ? ((totalCount / recPerBatch)) : (int)((totalCount / recPerBatch) + 1);
                while(batchNav <= maxPage) {

			// Start index of the page: page 1 gives 1, page 2 gives 51, page 3 gives 101.
			int startCount =  ( totalCount != 0 ?  ( 1 + ( ( (recPerBatch * (batchNav)) - recPerBatch) ) ) : 0);
                        startCount = startCount < 0 ? 0 : startCount;

			selectQuery.setRange(new Range(startCount,recPerBatch));
			reportLogger.log(Level.INFO, "EventRestAPIListener : Account Id: " + accountId + " Report Name - " + this.title +
					"  Total Objects - " +totalCount);
                    DataObject dataSrc = CommonUtil.getPersistenceLite().get(selectQuery);

                    batchNav++;
                    Iterator<Row> iterator = dataSrc.getRows("O365Mailboxes");

                    while(iterator.hasNext()) {

                        Row r = iterator.next();

                        // A fresh clone per mailbox, so URL and query changes from the previous
                        // mailbox do not carry over.
                        RestAPIRequest restAPIRequest = masterRestApi.clone();

                        collectEventData(restAPIRequest, dataSrc, r);
                        
                    	// Runs after every mailbox; idsToBeDeleted holds the ids collected in the
                    	// last window of that mailbox, because collectEventData replaces the list
                    	// before each window.
                    	updateDeletedEvents();

                        processedCount++;

                    }
	    	reportLogger.log(Level.INFO,"EventRestAPIListener:: Account ID: " + accountId + " Report Name: "+title+" -- processed count/total: ("+processedCount+"/"+totalCount+")");
                }

            }catch(RestAPIException e) {

                // A REST failure stops the paging but still completes the report, with the error
                // stored on the generation below.
                me = new MSRestAPIException(e);

                reportLogger.log(Level.INFO, "EventRestAPIListener:: Collection failed! Status Code:{0} {1} {2}",new String[] {String.valueOf(me.getStatusCode()),me.getErrorMessage(),me.getMessage()});
            }

            completeReport();

            if(me != null)
            {
                setErrorMessage(generationId, me.getError());
            }
            else
            {
                // A null message clears any error stored for this generation after a successful
                // run.
                setErrorMessage(generationId, null);
            }
     
        }catch(IOException h) {

            reportLogger.log(Level.INFO, h.getMessage(), h);

            me = new MSRestAPIException(-1, h.getMessage(), h);

            reportJob.completeJobWithError(me.getCustomMessage(),true);

        } catch(Exception e) {

            reportLogger.log(Level.INFO, e.getMessage(), e);

            reportJob.completeJobWithError(e.getMessage(),true);

        }finally {
            
            // Runs even after a failure: flags events of deleted users, updates tracking and
            // releases the running-report entry.
            updateDeletedUsersData();

            updateMETrack(reportId, reportJob);

            removeRunningReport();

            reportLogger.log(Level.INFO, "EventRestAPIListener:: Account ID: " + accountId + " Report Id: " +reportId+" Total Events collected :" +totalEventsCount);
        }
    }

    /**
     * Marks stored events as cancelled when their EVENT_ID or SERIES_MASTER_ID matches a collected
     * id, limited to this account and to rows whose GENERATION_ID differs from the current one, so
     * rows written in this run are left as they are.
     */
    private void updateDeletedEvents(){
        
        try{
            
            if(!idsToBeDeleted.isEmpty()){                                             // removing events that are recurring events
                
                String table = getTables().get(0).getExactTableName();

                Criteria crit = new Criteria(DBColumn.getColumn(table,"EVENT_ID"),idsToBeDeleted.toArray(), 8);
                crit = crit.or(new Criteria(DBColumn.getColumn(table,"SERIES_MASTER_ID"),idsToBeDeleted.toArray(), 8));
                crit = crit.and ( new Criteria(DBColumn.getColumn(table,"GENERATION_ID"),generationId, 1));
                crit =crit.and (new Criteria(DBColumn.getColumn(table,"O365_ACCOUNT_ID"), accountId, 0));
                updateEvents(crit,"IS_CANCELLED",true,table);
            }
            
        }catch(Exception e){

            reportLogger.log(Level.INFO, "Error while updating deleted Events "+e.getMessage(),e);
        }
    }
    
    /**
     * Finds this account's mailboxes marked DELETED that still have a delta-query row, then flags
     * all their stored events with IS_USER_DELETED; failures are only logged.
     */
    private void updateDeletedUsersData(){
        
        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));

            Join join = new Join("O365Mailboxes", "O365ObjectDeltaQueryDetails", new String[]{"EXT_OBJECT_ID"}, new String[]{"OBJECT_ID"}, 1);

            selectQuery.addJoin(join);

            selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTA_QUERY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_ID"));
            
            Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), this.accountId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), true, 0)); 
            crit = crit.and(new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTA_QUERY_ID"),null, 1)); 

            selectQuery.setCriteria(crit);
            
            DataObject dataSrc = CommonUtil.getPersistenceLite().get(selectQuery);
            Iterator<Row> iterator = dataSrc.getRows("O365Mailboxes");
            ArrayList<String> list = new ArrayList<>();
            
            while(iterator.hasNext()) {
                
                Row r = iterator.next();
                
                list.add((String)r.get("EXT_OBJECT_ID"));
                
            }
            
            String table = getTables().get(0).getExactTableName();
            
            Criteria criteria = new Criteria(DBColumn.getColumn(table,"EXT_OBJECT_ID"),list.toArray(), 8);
            criteria = criteria.and(new Criteria(DBColumn.getColumn(table,"O365_ACCOUNT_ID"), this.accountId, 0));
            
            updateEvents(criteria,"IS_USER_DELETED",true,table);
            
        }catch(Exception e){

            reportLogger.log(Level.INFO, "Error while updating deleted users"+e.getMessage(),e);

        }
    }

    /**
     * Writes one column value to the matched event rows, through a search-index update script when
     * ES is enabled and through a database UPDATE otherwise. Any failure is logged and swallowed,
     * so callers continue.
     */
    private void updateEvents(Criteria criteria,String column,Object value,String tableName) {

    	try {
            if(ProductHandler.isESEnabled)
            {
                ReportQuery reportQuery = QueryUtil.getReportQuery();
                reportQuery.setBaseTable(tableName);
                reportQuery.setCriteria(criteria);
                // Builds an update script of the form ctx._source.IS_CANCELLED=true from the
                // column name and the value's string form.
                reportQuery.getQueryResult().updateData(reportQuery,"ctx._source."+column+"="+value.toString());
            }
            else
            {
                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn(column,value);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
    		
		}catch(Exception e){
			
			reportLogger.log(Level.INFO, "Exception while updating events",e);
		}
    }
    
    /**
     * Flags every stored event of the given object in this account as cancelled.
     */
    private void initiateFullSync(String objectId){

        String table = getTables().get(0).getExactTableName();

        Criteria criteria = new Criteria(DBColumn.getColumn(table,"EXT_OBJECT_ID"),objectId,8);
        criteria = criteria.and(new Criteria(DBColumn.getColumn(table,"O365_ACCOUNT_ID"), this.accountId, 0));

        updateEvents(criteria,"IS_CANCELLED",true,table);
    }

    /**
     * Returns a fixed window from 2010-01-01T00:00:00 to 2110-01-01T00:00:00 under the keys
     * startDate and endDate.
     */
    private JSONObject getQueryParams() {

        JSONObject dateTime = new JSONObject();

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            sdf.setTimeZone(new SimpleTimeZone(0 , "UTC")); //NO I18N

            dateTime.put("endDate", "2110-01-01T00:00:00"); //NO I18N

            dateTime.put("startDate", "2010-01-01T00:00:00"); //NO I18N
            
        }catch(Exception e) {

            reportLogger.log(Level.INFO, "EventRestAPIListener:: Exception getting CustomParams: " + e.getMessage(), e);
        }

        return dateTime;
    }

    private SelectQuery getSelectQuery() {

		// Defaults to applying the managed-recipient filter when the check throws.
		Boolean isManagedCriteriaApplicable = true;
		try{
			isManagedCriteriaApplicable = ReportsActionHandler.isManagedCriteriaApplicable(this.accountId);
		}	catch(DataAccessException dx){
			reportLogger.log(Level.INFO,dx.getMessage(), dx);
		}
		
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));

        Join join = new Join("O365Mailboxes", "O365ObjectDeltaQueryDetails", new String[]{"EXT_OBJECT_ID"}, new String[]{"OBJECT_ID"}, 1);

        selectQuery.addJoin(join);

		// Users are joined so getStartTime can read WHEN_CREATED for mailboxes that have no saved
		// NEXT_START_TIME.
		Join usersJoin = new Join(Table.getTable("O365Mailboxes"), Table.getTable("O365Users"),new String[]{"EXT_OBJECT_ID" }, new String[]{ "OBJECT_ID" }, 2);

		selectQuery.addJoin(usersJoin);

        // OBJECT_ID is aliased on both tables so the mailbox and user ids do not clash in one
        // result row.
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID","MAILBOX_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"));
        selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTA_QUERY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTALINK_URL"));
        selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "NEXT_START_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID","USERS_OBJECT_ID"));	
        selectQuery.addSelectColumn(Column.getColumn("O365Users", "WHEN_CREATED"));
        
        Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), this.accountId, 0);

		if(isManagedCriteriaApplicable)
		{
			criteria = criteria.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes"));
		}

        try {

            // Finds the most recent successful full (type 1) generation of the mailbox proxy
            // report family: sorted by GENERATION_TIME descending, then limited to one row.
            SelectQuery subquery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));

            Criteria criteriaGenRow = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), ReportHandler.getParentAndSiblingReports(ReportHandler.getReportId("O365_MAILBOX_PROXY_REPORT")), 8);

            criteriaGenRow = criteriaGenRow.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), this.accountId, 0));

            criteriaGenRow = criteriaGenRow.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 0));

            criteriaGenRow = criteriaGenRow.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), Integer.valueOf(1), 0));

            subquery.setCriteria(criteriaGenRow);

            subquery.addSelectColumn(Column.getColumn(null, "*"));

            subquery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), false));

            subquery.setRange(new Range(1, 1));

            DataObject dataObject = CommonUtil.getPersistenceLite().get(subquery);

            if(!dataObject.isEmpty()) {

                // Keeps only mailbox rows whose GENERATION_ID is at least that generation's id; if
                // no such generation exists or the lookup fails, no generation filter is added.
                criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "GENERATION_ID"), dataObject.getFirstRow("O365ReportGenerationDetails").get("REPORT_GENERATION_ID"), 4));
            }
        } catch(Exception e) {

            reportLogger.log(Level.INFO, e.getMessage());
        }
        criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"),"DiscoveryMailbox", 1));
        criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), false, 0));

        // A fixed sort on MAILBOX_UPN keeps the order the same from page to page while run pages
        // through the results.
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), true);
        
        selectQuery.addSortColumn(sortColumn);

        selectQuery.setCriteria(criteria);

        return selectQuery;
    }

    /**
     * Formats epoch milliseconds in UTC with seven fraction digits, the form used for the
     * startdatetime and enddatetime query values; the millisecond count is zero-padded, so 123 ms
     * appears as .0000123.
     */
    public String getFormattedDate(Long millis)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");

        sdf.setTimeZone(new SimpleTimeZone(0 , "UTC"));//NO I18N

        return sdf.format(new java.util.Date(millis));
    }

	// Calculate UTC time with given number of days back and return that time in milliseconds
	private long getPastDateMillis(long daysBack)
	{
		// Midnight UTC of today minus daysBack; with 31 this is the start of the day 31 days ago.
		LocalDateTime pastDateTime = LocalDate.now(ZoneId.of("UTC")).minusDays(daysBack).atStartOfDay();
		Instant instant = pastDateTime.atZone(ZoneId.of("UTC")).toInstant();
		return instant.toEpochMilli();
	}

	/*
	To convert date to milliseconds, pattern constant is used.
	Given the date string and get the start time in milliseconds
	*/
	private long getMillisFromDate(String dateTime)
	{
		// Reads the seven-digit-fraction form returned by the API and treats it as UTC.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
		LocalDateTime ldt = LocalDateTime.parse(dateTime, formatter);
		Instant instant = ldt.atZone(ZoneId.of("UTC")).toInstant();
		return instant.toEpochMilli();
	}

	/*
	Adds the period threshold to the start time and truncates the result to the start of that day (UTC).
	*/
	private long getEndDate(long startMillis, long periodThreshold)
	{
		// Example: start 129,600,000 (1.5 days) plus 86,400,000 gives 216,000,000, truncated to
		// 172,800,000, the next day boundary after the start.
		long millisPerDay = 24 * 60 * 60 * 1000L;
		long rawEnd = startMillis + periodThreshold;
		return (rawEnd / millisPerDay) * millisPerDay;
	}

	/**
	*
	* Method to get the start date for event collection based on when the users were created
	*
	*/
	private long getStartTime(Row currentRow)
	{
		// Users older than 30 days start from midnight UTC 31 days back; newer users start from
		// their creation time, so nothing before the account existed is requested.
		long initialCollectionDays = 31L;

		long startTime = 0L;

		Timestamp whenCreated = (Timestamp)(currentRow.get("WHEN_CREATED"));

		long currentMillis = System.currentTimeMillis();

		long thirtyDaysMillis = 30 * 24 * 60 * 60 * 1000L;

		// if the user was created within the last 30 days
		if(whenCreated.getTime() > (currentMillis - thirtyDaysMillis))
		{
			startTime = whenCreated.getTime();
		}
		else
		{
			// start-time = start of the day, 31 days back (UTC)
			startTime = getPastDateMillis(initialCollectionDays);
		}

		return startTime;
	}

	/**
	*- Collects events of the given mailbox period-wise, from the start time up to the current time
	*- Start time is the NEXT_START_TIME of the mailbox in O365ObjectDeltaQueryDetails if present,
	*	else it is derived from when the user was created
	*- NEXT_START_TIME is stored in DB after each API run unless the job is stopped
	*- Retries up to 3 times on status code 500/503
	*/
   private void collectEventData(RestAPIRequest restApi, DataObject dataSrc, Row currentRow) throws Exception {

	long collectionEndTime =0L;
	long collectionStartTime = 0L;
	long startTime = 0L;
	long endTime = 0L;
	long primaryStartTime = 0L;
	long completedTime = 0L;
	int totalCount = 0;
	String previousNextStartDate = null;
	boolean finalLoop = false;

        try
        {
		Row propertiesRow = dataSrc.getRow("O365ObjectDeltaQueryDetails",
				new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_ID"), currentRow.get("EXT_OBJECT_ID"), 0));

		// Tells later code whether to update the existing delta row or add a new one.
		boolean isDataRowAvailable = (propertiesRow != null) ? true : false;
		boolean isTimestampAvailable = (propertiesRow != null && propertiesRow.get("NEXT_START_TIME") != null) ? true : false;

		long currentMilliSecond = System.currentTimeMillis();

		if(!isTimestampAvailable)
		{
			startTime = getStartTime(dataSrc.getRow("O365Users",
				new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), currentRow.get("EXT_OBJECT_ID"), 0)));
		}
		else
		{
			// Resumes from where the last saved window ended.
			startTime = (Long)propertiesRow.get("NEXT_START_TIME");
		}

		// More than a day behind: the first window ends at the next UTC midnight. Otherwise a
		// single final window up to now is used.
		if((currentMilliSecond-startTime) > periodThreshold)
		{
			endTime =  getEndDate(startTime,periodThreshold);
		}
		else
		{
			endTime = currentMilliSecond;
			finalLoop = true;
		}

		primaryStartTime = startTime;

		// Collects between startTime - endTime, moving the interval forward until the current time is reached
		collectionStartTime = System.currentTimeMillis();

		reportLogger.log(Level.FINEST, "EventRestAPIListener :: Account ID - " + this.accountId+", Events collection started for "+
				currentRow.get("MAILBOX_EMAIL")+" for the date interval, From :"+new Date(primaryStartTime)+", To : "+new Date(currentMilliSecond));

		// Worked example, times from a midnight: start 0, now 216,000,000. The windows are 0 to
		// 86,400,000, then 86,400,000 to 172,800,000, then 172,800,000 to now with finalLoop set.
		// After that start equals end and the loop exits. When nextStartDate is set, end stays the
		// same and the next request resumes from that date.
		while(endTime - startTime > 0L)
		{
			restApi.setHeader("BEARER_TOKEN", restApi.getToken());
			restApi.setQuery("startdatetime", getFormattedDate(startTime));
			restApi.setQuery("enddatetime", getFormattedDate(endTime));
			// Window state is reset here because updateData reads these fields while collectData
			// runs.
			inMemoryJsonObject = new JSONObject();
			idsToBeDeleted = new ArrayList<>();
			mailboxRow = currentRow;

			// if the endpoint has object id param, then replace them with the current MO row id
			restApi.setUrl(restApi.getRawUrl().replace("{id}", currentRow.get("EXT_OBJECT_ID").toString()));

			long apiStartTime = System.currentTimeMillis();
			// check the previous nextStartDate and current nextStartDate (which might have been set while processing the response)
			// if they are equal, then we are in a recursive loop. So will stop collecting data.
			if(nextStartDate != null && nextStartDate.equals(previousNextStartDate)){

				reportLogger.log(Level.INFO, "EventRestAPIListener:: Stopping the collection due to recursive data collection. Last Collection Start Date :"+previousNextStartDate+", Current Collection Start Date :"+nextStartDate);

				throw new MSRestAPIException(-1,"INFINITE_ROOMEVENTS_COLLECTION_LOOP_DETECTED",new Exception("INFINITE_ROOMEVENTS_COLLECTION_LOOP_DETECTED"));

			}
			previousNextStartDate = nextStartDate;

			MSRestAPIDataCollector.collectData(restApi, this, null);

			long apiEndTime = System.currentTimeMillis();
		
			reportLogger.log(Level.FINEST, "EventRestAPIListener :: Account ID - "+this.accountId+", Events collecting for "+currentRow.get("MAILBOX_EMAIL") + ", Start Date : "+new Date(startTime)+", End Date : "+new Date(endTime)+
					", Time Taken : "+com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat((apiEndTime-apiStartTime))+", Events Count : "+batchCount);

			// Continue from the last full page's boundary event if there was one, otherwise from
			// the end of this window.
			startTime =  nextStartDate != null ? getMillisFromDate(nextStartDate) : endTime;

			// Progress is saved after every window so a later run resumes from here; once saved,
			// the row exists, so later windows update it.
			if(!isStopped()) //Don't save the next start time if the report job is stopped
			{
				if(isDataRowAvailable)
				{
					propertiesRow.set("NEXT_START_TIME", startTime);
					dataSrc.updateRow(propertiesRow);
				}
				else
				{
					propertiesRow = new Row("O365ObjectDeltaQueryDetails");
					propertiesRow.set("O365_ACCOUNT_ID", this.accountId);
					propertiesRow.set("OBJECT_TYPE", reportProps.getString("OBJECT_TYPE"));
					propertiesRow.set("NEXT_START_TIME", startTime);
					propertiesRow.set("OBJECT_ID", currentRow.get("EXT_OBJECT_ID"));
					dataSrc.addRow(propertiesRow);
					isDataRowAvailable = true;
				}
				CommonUtil.getPersistenceLite().update(dataSrc);

				// Windows only move forward when no continuation is pending: by one day while more
				// than a day remains, or once to now when less remains. A job that is stopped
				// never advances endTime, so the loop ends when startTime reaches it.
				if((currentMilliSecond-endTime) > periodThreshold && nextStartDate == null){

					endTime =  getEndDate(startTime,periodThreshold);

				}else if((currentMilliSecond-endTime) < periodThreshold && nextStartDate == null && !finalLoop){
	
					endTime = currentMilliSecond;
					finalLoop = true;
				}

			}

			retryCount = 0;
			// A new clone for the next window, since the current one carries this window's URL and
			// query values.
			restApi = masterRestApi.clone();

			completedTime = endTime;

			totalCount += batchCount;
			batchCount = 0;
		}
		
		// Cleared so the next mailbox does not start from, or be compared with, this mailbox's
		// continuation date.
		nextStartDate = null;

		collectionEndTime =System.currentTimeMillis();
		
		totalEventsCount += totalCount;
			
        } catch (MSRestAPIException e) {
				
	        String errorMessage = e.getErrorCode() != null ? e.getErrorCode().toLowerCase() : null;
	        int code = e.getStatusCode();
	
	        if(errorMessage != null){

                // These errors skip the mailbox without failing the report; any saved
                // NEXT_START_TIME stays as it is.
                if(errorMessage.equals("errorquotaexceeded") || errorMessage.equals("mailboxnotenabledforrestapi") || errorMessage.equals("errorinvaliduser")){
                    reportLogger.log(Level.FINE,"EventRestAPIListener:: Ignoring Error while collecting data for user :" + currentRow.get("MAILBOX_EMAIL") + errorMessage+" account id: "+this.accountId);
                    return;
                }
		
                if((code == 503 || code == 500)){
            	
                    // Retries restart collectEventData for the same row; it re-reads the start
                    // from dataSrc, which holds the NEXT_START_TIME saved by windows that
                    // finished. There are at most 3 retries, 5 seconds apart.
                    if(retryCount < 3){
			
                        retryCount++;
			
                        reportLogger.log(Level.INFO,"EventRestAPIListener:: Retrying "+retryCount+" for user :" + currentRow.get("MAILBOX_EMAIL") + " error message: " + errorMessage + " account id: "+this.accountId);

                        Thread.sleep(5000);
			
                        collectEventData(restApi,dataSrc,currentRow);		
			
                        return;		
                    }

                    // After the third failed retry the mailbox is skipped and the counter is reset
                    // for the next mailbox.
                    retryCount = 0;

                    reportLogger.log(Level.FINE,"EventRestAPIListener:: Ignoring Error after retries completed:" + currentRow.get("MAILBOX_EMAIL") + errorMessage + " account id: "+this.accountId);
                    return;
                }
                throw e;
			}else if(e.getException().getMessage().toLowerCase().contains("the range between the start and end dates is greater than the allowed range. maximum number of days: 1825") == true){
	
	            reportLogger.log(Level.INFO,"EventRestAPIListener:: Range exceeds error thrown!");
	
	            throw new MSRestAPIException(e.getStatusCode(),e.getErrorCode(),e.getException().getMessage(),e);
			}
	        throw new MSRestAPIException(e.getStatusCode(),e.getException().getMessage(),e);
	} finally {

		// Logs only when at least one window finished, since completedTime is set at the end of
		// each loop pass.
		if(completedTime != 0L){
			reportLogger.log(Level.FINE, "EventRestAPIListener :: Account ID - "+this.accountId+", Events collection completed for "+currentRow.get("MAILBOX_EMAIL")+" for the date interval, From :"+new Date(primaryStartTime)+", To :"+new Date(completedTime)+
				", Time Taken :"+com.calvodex.o365.server.util.CommonUtil.getReadableTimeFormat((collectionEndTime-collectionStartTime))+", Events Count : "+totalCount);
		}
	}
    }
}
