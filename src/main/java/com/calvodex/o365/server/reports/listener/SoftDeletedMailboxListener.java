/*
 * Collects soft-deleted mailbox records from an Exchange REST endpoint and marks the matching
 * O365Mailboxes rows of the account as deleted. run() prepares the request and passes this
 * listener to ExchangeRestAPICollector, which calls updateData for each record. updateData buffers
 * each record's Guid in a shared list and flushes the list to the database every 5000 entries.
 * run() flushes any remainder after collection ends, and its finally block completes the report
 * and records any error whether or not collection ran.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.google.gson.JsonObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ExchangeRestAPIDataHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.reports.collector.ExchangeRestAPICollector;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class SoftDeletedMailboxListener extends RestAPIListener {

	public SoftDeletedMailboxListener(){
		// Set in the constructor so the flag holds before run(). The GUID buffer and updateData
		// are guarded against concurrent calls.
		isMultiThreadCollection = true;
	}

	/**
	 * GUIDs waiting for the DB update, shared by updateData and the final flush in run().
	 */
	List<String> softDeletedGUIDs = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public void run(){
		MSRestAPIException me = null;
		
		try {
			initRestApi(reportProps);

			int currentGenerationType = reportProps.optInt("CURRENT_GENERATION_TYPE", 1);
			// Only generation type 2 collects anything. With the default of 1 the method goes
			// straight to the finally block, which still completes the report.
			if(currentGenerationType == 2){
				// Polls every 10 seconds until the job may resume, with no timeout.
				while(!reportJob.canResume()){
					sleep(10 * 1000L);
				}
				
				// An error already recorded on the job aborts the run; the catch turns its message
				// into the error that finally records.
				if(reportJob.isHasError()){
					throw new Exception(reportJob.getMessage());
				}
				reportJob.setRunning(true);

				RestAPIRequest restApi = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);
				String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
				
				dataHandler = new ExchangeRestAPIDataHandler(accountId, reportProps.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled);
				reportProps.put("ATTRIB_COLUMN_NAME","ATTRIB_NAME");
				jsonTransformer = ReportHandler.getJSONTransformer(reportId);
				JSONObject accountsCache = Office365Handler.getAccountsCache(accountId);
				restApi.setHeader("Authorization", "Bearer "+token);
				restApi.updateURLPathByValue("{tenant}",accountsCache.getString("O365_ACCOUNT"));
				if(restApi.getTokenClass() instanceof CBAAppCredential){
					restApi.setHeader("X-AnchorMailbox", "UPN:SystemMailbox{bb558c35-97f1-4cb9-8ff7-d53741dc928c}@"+accountsCache.getString("O365_ACCOUNT"));
				}
				String timeFilter = ExchangeRestAPICollector.getTimeFilter(reportId, accountId,isForceFullSync(), restApi.getUrl().endsWith("/InvokeCommand"), "DesiredMailboxWorkloadsModified");
				// A time filter goes into the command payload as a Filter parameter when the
				// payload has entries, and otherwise into the $filter query parameter.
				if(timeFilter != null) {
					JsonObject restApiPayload = restApi.getPayload();
					if(restApiPayload.size() > 0) {
						CommandHandler.addPayloadParameter(restApiPayload, "Filter", timeFilter);
					}else {
						restApi.getQueryMap().put("$filter", timeFilter);						
					}
				}
				jsonTransformer = restApi.getJsonTransformer();
				ExchangeRestAPICollector collector = new ExchangeRestAPICollector();
				
				reportLogger.log(Level.INFO, "Collecting data for report-"+title+" REPORT_ID:"+reportId+" ACCOUNT_ID "+accountId);
				
				collector.collectWithObjectIdFilter(restApi, this);
				
				// Flushes the last partial batch. For example, 12,300 records leave 2,300 GUIDs
				// here after two flushes of 5000 in updateData.
				if(softDeletedGUIDs.size() > 0){
					updateDeletedMailbox();
				}
			}
		} catch (RestAPIException re) {
			reportLogger.log(Level.INFO, "SoftDeletedMailboxListener:: RestAPIException: " + re.getMessage(), re);
			// Keeps the REST status code; any other exception is recorded with -1.
			me = new MSRestAPIException(re.getStatusCode(), re.getMessage(), re);
		}  catch (Exception h) {
			reportLogger.log(Level.INFO, "SoftDeletedMailboxListener:: Exception: " + h.getMessage(), h);
			me = new MSRestAPIException(-1, h.getMessage(), h);
		} finally {
			completeReport();
			setErrorMessage(generationId, me != null ? me.getError() : null);
			removeRunningReport();
			updateMETrack(reportId, reportJob);
		}
	}
	
	@Override
	public void updateData(JSONObject data) {
		// Counting, adding, the size check, the flush and the clear form one locked step. Without
		// the lock, another call could add a GUID between the update and the clear, and that GUID
		// would be dropped without being written.
		synchronized(this){
			reportJob.increaseCount();
			softDeletedGUIDs.add(data.optString("Guid"));
			// The 5000th buffered GUID triggers the update; the next record starts a new batch.
			if(softDeletedGUIDs.size() >= 5000){
				updateDeletedMailbox();
				// Runs even when the update failed, because updateDeletedMailbox logs and swallows
				// its exceptions, so a failed batch is not retried.
				softDeletedGUIDs.clear();
			}
		}
	}
	
	private void updateDeletedMailbox() {
		try{
			UpdateQuery updateQuery = new UpdateQueryImpl("O365Mailboxes");
			// One statement sets DELETED to true on every row of this account whose GUID is in the
			// buffered array.
			Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "GUID"), softDeletedGUIDs.toArray(), 8));
			updateQuery.setUpdateColumn("DELETED", true);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistenceLite().update(updateQuery);			
		}catch(Exception e){
			reportLogger.log(Level.INFO,"Exception while updating Deleted Mailbox to DB",e);
		}
	}
}
