/*
 * Collects calendar events for each mailbox of an Office 365 account through a REST listener and
 * keeps stored event rows in step with what the service returns. run() pages through the account's
 * mailboxes 50 at a time, clones one master request per mailbox and calls collectEventData. That
 * call resets the per-mailbox state that updateData uses, so it must run before data arrives.
 * updateData merges recurring-series masters into their occurrences before handing them to the
 * parent. Removed or superseded events are then flagged, and the delta links returned by the
 * service are written back so later runs can fetch only changes.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.logging.Level;

import org.json.JSONObject;

public class EventRestAPIListener extends RestAPIListener
{
    /**
     * Series master ID of the occurrence merged last; when a different series starts, that earlier
     * master is dropped from inMemoryJsonObject to limit memory.
     */
    private String previousSeriesMaterId = null;
    /**
     * Event IDs seen as removed, plus IDs of recurring masters, for the current mailbox;
     * collectEventData replaces the list before each mailbox and updateDeletedEvents reads it.
     */
    private ArrayList<String> idsToBeDeleted = new ArrayList<>();
    /**
     * Recurring-series master events keyed by event ID, used as the base that each occurrence is
     * merged onto; reset per mailbox.
     */
    private JSONObject inMemoryJsonObject;
    /**
     * Mailbox row being collected; updateData copies its email and external object ID onto each
     * event, so it must be set first.
     */
    private Row mailboxRow;
    /**
     * Shared retry counter for 500/503 failures; it is reset to 0 after a mailbox succeeds or
     * after three retries, so one mailbox's retries don't carry over to the next.
     */
    private int retryCount = 0;
    /**
     * Template request for the report; each mailbox and each forced full resync works on a clone
     * so URL and query changes don't leak between mailboxes.
     */
    RestAPIRequest masterRestApi;
    /**
     * Counts mailboxes fetched through a stored delta link versus a full date-window fetch, logged
     * when run ends.
     */
    private int deltaCollectedCount = 0;
    private int fullCollectedCount = 0;

    @Override
    public void updateData(JSONObject data)
    {
        try
        {
            if (data.has("@removed")) {
                idsToBeDeleted.add((String) data.get("id"));
                return;
            }
            if (data.has("recurrence") && data.has("id") && !data.isNull("recurrence")) {
                idsToBeDeleted.add((String) data.get("id"));
                inMemoryJsonObject.put((String) data.get("id"), data);
                return;
            }

            data.put("mail", mailboxRow.get("MAILBOX_EMAIL").toString().toLowerCase());
            data.put("isDeleted", false);
            data.put("externalDirectoryObjectId", (Object) mailboxRow.get("EXT_OBJECT_ID"));

            // An occurrence whose seriesMasterId is a known master becomes a clone of that master
            // with every occurrence field written over it, so fields the occurrence lacks come
            // from the series.
            if (data.has("seriesMasterId") && data.get("seriesMasterId") instanceof String && inMemoryJsonObject.has(data.get("seriesMasterId").toString())) {
                if (previousSeriesMaterId != null && !previousSeriesMaterId.equalsIgnoreCase(data.get("seriesMasterId").toString())) {
                    // Evicts the prior series only when the series changes, so consecutive
                    // occurrences of one series reuse the cached master.
                    inMemoryJsonObject.remove(previousSeriesMaterId);
                }


                // Cloning keeps the cached master unchanged for later occurrences of the same
                // series.
                JSONObject parentObj = JSONUtil.clone(inMemoryJsonObject.getJSONObject(data.get("seriesMasterId").toString()));
                Iterator<String> keys = data.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    parentObj.put(key, (Object) data.get(key));
                }
                previousSeriesMaterId = data.get("seriesMasterId").toString();
                data = parentObj;
            }
        }
        catch (Exception e) {
            reportLogger.log(Level.SEVERE, "Exception while adding/updating object using recurrence tag", e);
            return;
        }

        super.updateData(data);
    }

    /**
     * Marks this generation as type 2 when the account already has a delta-query record for this
     * object type. This applies only on AzureCloud and only when no forced full sync is requested.
     * Otherwise the generation row is left untouched.
     */
    private void modifyGenerationType(String env) throws Exception
    {
        if(env.equalsIgnoreCase("AzureCloud") && !isForceFullSync()) {
            int generationType = 1;
            Criteria deltaQueryCrit = new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, 0);
            deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_TYPE"), reportProps.getString("OBJECT_TYPE"), 0));
            DataObject deltaQueryDO = CommonUtil.getPersistenceLite().get("O365ObjectDeltaQueryDetails", deltaQueryCrit);
            if (!deltaQueryDO.isEmpty()) {
                generationType = 2;
            }

            if (generationType == 2) {
                Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0);
                UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
                updateQuery.setCriteria(c);
                updateQuery.setUpdateColumn("GENERATION_TYPE", generationType);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        }
    }

    /**
     * Order matters here: the request is set up, then the generation type is decided, then the
     * endpoint is adjusted, and only then does the job wait to be resumable before collecting. A
     * RestAPIException during collection still completes the report, with the error message
     * recorded. Other exceptions end the job with an error. The finally block always flags events
     * of deleted mailboxes and releases the running report.
     */
    @Override
    public void run() {
        MSRestAPIException me = null;
        try {
            reportLogger.log(Level.INFO, "Using Event Rest API");
            reportProps.put("ATTRIB_COLUMN_NAME", "MS_GRAPH_ATTRIB_NAME");
            initRestApi(reportProps);
            reportJob.setRunning(true);
            jsonTransformer = ReportHandler.getJSONTransformer(reportId);
            masterRestApi = ReportHandler.getRestAPIRequestByReportId(reportId, accountId);
            // AZURE_ENVIRONMENT selects the cloud; it drives both the generation-type check and
            // the Graph host used below.
            String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);

            modifyGenerationType(env);

            if (masterRestApi.getName().equalsIgnoreCase("GRAPH_API")) {
                String endPoint = Environment.getEnvironmentName(env).msGraph();
                masterRestApi.setEndpoint(endPoint);
                // Rewrites the default Graph host prefix in the request URL to the environment's
                // Graph endpoint.
                String modUrl = masterRestApi.getUrl().replace("https://graph.microsoft.com/", masterRestApi.getEndpoint());
                // For AzureChinaCloud the API version in the URL is also switched from v1.0 to
                // beta and written back to the request.
                if (env.equalsIgnoreCase("AzureChinaCloud")) {
                    modUrl = modUrl.replace("v1.0", "beta");
                    masterRestApi.setUrl(modUrl);
                }
            }

            // Polls every 10 seconds until the job allows work to proceed.
            while (!reportJob.canResume()) {
                sleep(10000L);
            }

            try
            {
                Criteria modCrit = null;
                // When the object type mentions "room", the mailbox query is further limited by
                // RECIPIENT_TYPE_DETAILS against RoomMailbox.
                if (objectTypeDetails != null && objectTypeDetails.toLowerCase().contains("room")) {
                    modCrit = new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "RoomMailbox", 0, false);
                }

                SelectQuery selectQuery = getSelectQuery();
                if (modCrit != null) {
                    selectQuery.setCriteria(DBUtil.andCriteria(selectQuery.getCriteria(), modCrit));
                }

                int totalCount = DBUtil.getQueryResultCount(selectQuery);
                int batchNav = 1;
                int recPerBatch = 50;
                // Number of 50-row pages, rounded up. For example, 120 mailboxes give 120/50 + 1 =
                // 3 pages, 100 give exactly 2, and 0 gives 0, so the loop never runs.
                int maxPage = (totalCount == 0 || totalCount % recPerBatch == 0) ? (totalCount / recPerBatch) : (totalCount / recPerBatch + 1);
                while (batchNav <= maxPage) {
                    // Start row of the page: page 1 starts at 1, page 2 at 51, page 3 at 101.
                    int startCount = (totalCount == 0) ? 0 : (1 + ((batchNav * recPerBatch) - recPerBatch));
                    startCount = (startCount < 0) ? 0 : startCount;
                    selectQuery.setRange(new Range(startCount, recPerBatch));
                    reportLogger.log(Level.INFO, "EventRestAPIListener:: Going to collect batch [" + batchNav + " / " + maxPage + "] for account: " + accountId);

                    DataObject dataSrc = CommonUtil.getPersistenceLite().get(selectQuery);
                    ++batchNav;
                    Iterator<Row> iterator = dataSrc.getRows("O365Mailboxes");
                    while (iterator.hasNext()) {
                        Row r = iterator.next();
                        // Each mailbox gets a fresh clone because collectEventData rewrites the
                        // URL and query parameters.
                        RestAPIRequest restAPIRequest = masterRestApi.clone();
                        collectEventData(restAPIRequest, dataSrc, r);
                        // Runs after every mailbox because idsToBeDeleted is replaced at the start
                        // of the next mailbox's collection.
                        updateDeletedEvents();
                    }
                    // Persists the delta-link rows that collectEventData added or changed in this
                    // page's DataObject.
                    CommonUtil.getPersistenceLite().update(dataSrc);
                }
            }
            catch (RestAPIException e) {
                me = new MSRestAPIException(e);
                reportLogger.log(Level.INFO, "EventRestAPIListener:: Collection failed! Status Code:{0} {1} {2}", new String[] { String.valueOf(me.getStatusCode()), me.getErrorMessage(), me.getMessage() });
            }
            completeReport();
            if (me != null) {
                setErrorMessage(generationId, me.getError());
            }
            else {
                setErrorMessage(generationId, null);
            }
        }
        catch (IOException h) {
            reportLogger.log(Level.INFO, h.getMessage(), h);
            me = new MSRestAPIException(-1, h.getMessage(), h);
            reportJob.completeJobWithError(me.getCustomMessage(), true);
        }
        catch (Exception e) {
            reportLogger.log(Level.INFO, e.getMessage(), e);
            reportJob.completeJobWithError(e.getMessage(), true);
        }
        finally {
            updateDeletedUsersData();
            updateMETrack(reportId, reportJob);
            removeRunningReport();
            reportLogger.log(Level.INFO, "EventRestAPIListener:: Account ID: " + accountId + " Report Id: " + reportId + " Collected delta users count: " + deltaCollectedCount + " full sync users count: " + fullCollectedCount);
        }
    }

    /**
     * Flags stored events of this account as IS_CANCELLED when either their own EVENT_ID or their
     * SERIES_MASTER_ID is among the collected IDs. The rows are also filtered on the current
     * generationId. Because recurring master IDs are in the list, the stored occurrences of a
     * returned series are flagged as well. Failures are logged and swallowed.
     */
    private void updateDeletedEvents()
    {
        try
        {
            if (!idsToBeDeleted.isEmpty()) {
                String table = ((DBTable) getTables().get(0)).getExactTableName();
                Criteria crit = new Criteria(DBColumn.getColumn(table, "EVENT_ID"), idsToBeDeleted.toArray(), 8);
                crit = crit.or(new Criteria(DBColumn.getColumn(table, "SERIES_MASTER_ID"), idsToBeDeleted.toArray(), 8));
                crit = crit.and(new Criteria(DBColumn.getColumn(table, "GENERATION_ID"), generationId, 1));
                crit = crit.and(new Criteria(DBColumn.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0));
                updateEvents(crit, "IS_CANCELLED", true, table);
            }
        }
        catch (Exception e) {
            reportLogger.log(Level.INFO, "Error while updating deleted Events " + e.getMessage(), e);
        }
    }

    /**
     * Gathers the external object IDs of this account's mailboxes marked DELETED, joined with
     * their delta-query details. It then sets IS_USER_DELETED on every stored event row of the
     * report table that matches those IDs for the account. Failures are only logged, so run's
     * finally block still proceeds.
     */
    private void updateDeletedUsersData() {
        try {
            SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            Join join = new Join("O365Mailboxes", "O365ObjectDeltaQueryDetails", new String[] { "EXT_OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1);
            selectQuery.addJoin(join);
            selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTA_QUERY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_ID"));
            Criteria crit = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), Boolean.valueOf(true), 0));
            crit = crit.and(new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTA_QUERY_ID"), null, 1));
            selectQuery.setCriteria(crit);
            DataObject dataSrc = CommonUtil.getPersistenceLite().get(selectQuery);
            Iterator<Row> iterator = dataSrc.getRows("O365Mailboxes");
            ArrayList<String> list = new ArrayList<>();
            while (iterator.hasNext()) {
                Row r = iterator.next();
                list.add((String) r.get("EXT_OBJECT_ID"));
            }
            String table = ((DBTable)getTables().get(0)).getExactTableName();
            Criteria criteria = new Criteria(DBColumn.getColumn(table, "EXT_OBJECT_ID"), list.toArray(), 8);
            criteria = criteria.and(new Criteria(DBColumn.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0));
            updateEvents(criteria, "IS_USER_DELETED", true, table);
        }
        catch (Exception e) {
            reportLogger.log(Level.INFO,"Error while updating deleted users" + e.getMessage(), e);
        }
    }

    /**
     * Applies one column change to every row matching the criteria. With search indexing enabled,
     * it sends an update script of the form ctx._source.COLUMN=VALUE (for example
     * ctx._source.IS_CANCELLED=true). Otherwise it issues a database update. Errors are logged and
     * never thrown to the caller.
     */
    private void updateEvents(Criteria criteria, String column, Object value, String tableName)
    {
        try {
            if (ProductHandler.isESEnabled) {
                ReportQuery reportQuery = QueryUtil.getReportQuery();
                reportQuery.setBaseTable(tableName);
                reportQuery.setCriteria(criteria);
                reportQuery.getQueryResult().updateData(reportQuery, "ctx._source." + column + "=" + value.toString());
            }
            else {
                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn(column, value);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        }
        catch (Exception e)
        {
            reportLogger.log(Level.INFO, "Exception while updating events", e);
        }
    }

    /**
     * Flags every stored event of one mailbox in this account as cancelled, before the caller
     * re-collects that mailbox in full.
     */
    private void initiateFullSync(String objectId)
    {
        String table = ((DBTable) getTables().get(0)).getExactTableName();
        Criteria criteria = new Criteria(DBColumn.getColumn(table, "EXT_OBJECT_ID"), objectId, 8);
        criteria = criteria.and(new Criteria(DBColumn.getColumn(table, "O365_ACCOUNT_ID"), accountId, 0));
        updateEvents(criteria, "IS_CANCELLED", true, table);
    }

    private JSONObject getQueryParams () {
        JSONObject dateTime = new JSONObject();
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));

            dateTime.put("endDate", "2110-01-01T00:00:00");
            dateTime.put("startDate", "2010-01-01T00:00:00");
        } catch (Exception e) {
            reportLogger.log(Level.INFO, "EventRestAPIListener:: Exception getting CustomParams: " + e.getMessage(),e);
        }
        return dateTime;
    }

    /**
     * Builds the paged mailbox query. It selects the account's mailboxes joined with their
     * delta-query details, optionally limited to managed recipients. It also filters on
     * RECIPIENT_TYPE_DETAILS against DiscoveryMailbox and keeps only mailboxes not marked deleted.
     * Results are sorted by UPN so that the 50-row ranges in run walk a stable order.
     */
    private SelectQuery getSelectQuery() {
        // Defaults to applying the managed-recipient filter when the lookup fails.
        Boolean isManagedCriteriaApplicable = true;
        try {
            isManagedCriteriaApplicable = ReportsActionHandler.isManagedCriteriaApplicable(this.accountId);
        }
        catch (DataAccessException dx) {
            reportLogger.log(Level.INFO, dx.getMessage(),dx);
        }
        SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        Join join = new Join("O365Mailboxes", "O365ObjectDeltaQueryDetails", new String[] { "EXT_OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID", "MAILBOX_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
        selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTA_QUERY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "DELTALINK_URL"));
        selectQuery.addSelectColumn(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_ID"));
        Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
        if (isManagedCriteriaApplicable) {
            criteria = criteria.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes"));
        }
        try {
            // Finds the newest successful generation of the mailbox proxy report family whose
            // GENERATION_TYPE is 1, the value modifyGenerationType leaves when no delta record
            // exists. Sorting on time descending with Range(1, 1) keeps only that row. The
            // mailboxes' GENERATION_ID is then compared against its ID. If no row exists or the
            // lookup fails, this filter is simply skipped.
            SelectQuery subquery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Criteria criteriaGenRow = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), ReportHandler.getParentAndSiblingReports(ReportHandler.getReportId("O365_MAILBOX_PROXY_REPORT")), 8).and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0)).and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 0)).and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), 1, 0));
            subquery.setCriteria(criteriaGenRow);
            subquery.addSelectColumn(Column.getColumn(null, "*"));
            subquery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), false));
            subquery.setRange(new Range(1, 1));
            final DataObject dataObject = CommonUtil.getPersistenceLite().get(subquery);
            if (!dataObject.isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "GENERATION_ID"), (dataObject.getFirstRow("O365ReportGenerationDetails").get("REPORT_GENERATION_ID")), 4));
            }
        }
        catch (Exception e) {
            reportLogger.log(Level.INFO, e.getMessage());
        }
        criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", 1));
        criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), Boolean.valueOf(false), 0));
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), true);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Fetches one mailbox's events. When a stored delta link exists and no full sync is forced,
     * the request uses that delta link. Otherwise it uses a fixed 2010 to 2110 date window. The
     * per-mailbox state is reset before fetching. When the result carries a new DELTA_LINK, it is
     * written into dataSrc, which run persists after the page.
     */
    private void collectEventData(RestAPIRequest restApi, DataObject dataSrc, Row currentRow) throws Exception {
        try {
            restApi.setHeader("BEARER_TOKEN", restApi.getToken());
            // The delta row is looked up in the same page DataObject by matching its OBJECT_ID to
            // the mailbox's EXT_OBJECT_ID, so new or updated delta rows stay in that object for
            // run to save.
            Row propertiesRow = dataSrc.getRow("O365ObjectDeltaQueryDetails", new Criteria(Column.getColumn("O365ObjectDeltaQueryDetails", "OBJECT_ID"), currentRow.get("EXT_OBJECT_ID"), 0));

            boolean userDeltaCollection = (propertiesRow != null);

            if (userDeltaCollection && !isForceFullSync()) {
                restApi.setUrl((String) propertiesRow.get("DELTALINK_URL"));
            } else {
                restApi.setQuery("startdatetime", "2010-01-01T00:00:00.0000000");
                restApi.setQuery("enddatetime", "2110-01-01T00:00:00.0000000");
            }
            inMemoryJsonObject = new JSONObject();
            idsToBeDeleted = new ArrayList<>();
            mailboxRow = currentRow;
            // Fills the {id} placeholder of the request URL with the mailbox's external object ID.
            restApi.setUrl(restApi.getRawUrl().replace("{id}", currentRow.get("EXT_OBJECT_ID").toString()));
            JSONObject result = MSRestAPIDataCollector.collectData(restApi, this, null);
            if (userDeltaCollection && !isForceFullSync()) {
                deltaCollectedCount++;
            } else {
                fullCollectedCount++;
            }
            // When the service asks for a full sync, the mailbox's stored events are cancelled and
            // it is fetched again from a fresh master clone, without the delta link or date window
            // set above. The counters then move one mailbox from delta to full; for example delta
            // 5, full 2 becomes delta 4, full 3.
            if (result != null && result.has("INITIATE_FULL_SYNC")) {
                initiateFullSync((String) currentRow.get("EXT_OBJECT_ID"));
                restApi = masterRestApi.clone();
                restApi.setUrl(restApi.getRawUrl().replace("{id}", currentRow.get("EXT_OBJECT_ID").toString()));
                restApi.setHeader("BEARER_TOKEN", restApi.getToken());
                result = MSRestAPIDataCollector.collectData(restApi, this, null);
                deltaCollectedCount--;
                fullCollectedCount++;
            }

            // Saves the delta link only while the job isn't stopped. An existing delta row is
            // updated in place; otherwise a new row for this account, object type and mailbox is
            // added.
            if (!this.isStopped() && result != null && result.has("DELTA_LINK")) {
                String deltaUrl = null;
                if (userDeltaCollection) {
                    deltaUrl = result.getString("DELTA_LINK");
                    propertiesRow.set("DELTALINK_URL", (Object) deltaUrl);
                    dataSrc.updateRow(propertiesRow);
                } else {
                    deltaUrl = result.getString("DELTA_LINK");
                    propertiesRow = new Row("O365ObjectDeltaQueryDetails");
                    propertiesRow.set("O365_ACCOUNT_ID", accountId);
                    propertiesRow.set("OBJECT_TYPE", reportProps.getString("OBJECT_TYPE"));
                    propertiesRow.set("DELTALINK_URL", (Object) deltaUrl);
                    propertiesRow.set("OBJECT_ID", currentRow.get("EXT_OBJECT_ID"));
                    dataSrc.addRow(propertiesRow);
                }
            }
            // Reaching here means success, so the shared retry counter starts fresh for the next
            // mailbox.
            retryCount = 0;
        } catch (MSRestAPIException e) {
            // Error codes are compared in lower case. Quota-exceeded, not-enabled-for-REST and
            // invalid-user errors are only logged, and collection moves on to the next mailbox.
            // Statuses 500 and 503 are retried. Any other status with an error code is thrown up
            // to run and ends collection.
            String errorMessage = (e.getErrorCode() != null) ? e.getErrorCode().toLowerCase() : null;
            int code = e.getStatusCode();
            if (errorMessage != null) {
                if (!errorMessage.equals("errorquotaexceeded") && !errorMessage.equals("mailboxnotenabledforrestapi") && !errorMessage.equals("errorinvaliduser")) {
                    if ((code == 503 || code == 500)) {
                        // Retries call this method again with the same request after 5 seconds, up
                        // to three times. For example retryCount goes 0 to 1, 2, 3, and a fourth
                        // failure resets it to 0 and skips the mailbox.
                        if (retryCount < 3) {
                            retryCount++;
                            reportLogger.log(Level.INFO, "EventRestAPIListener:: Retrying " + retryCount + " for user :" + currentRow.get("MAILBOX_EMAIL") + " error message: " +
                                    errorMessage + " account id: " + accountId);
                            Thread.sleep(5000);
                            collectEventData(restApi, dataSrc, currentRow);
                        } else {
                            retryCount = 0;
                            reportLogger.log(Level.FINE, "EventRestAPIListener:: Ignoring Error after retries completed:" + currentRow.get("MAILBOX_EMAIL") + errorMessage + " account id: " + accountId);
                        }
                    } else {
                        throw e;
                    }
                } else {
                    reportLogger.log(Level.FINE, "EventRestAPIListener:: Ignoring Error while collecting data for user :" + currentRow.get("MAILBOX_EMAIL") + errorMessage + " account id: " + accountId);
                }
            } else if (e.getException().getMessage().toLowerCase().contains("the range between the start and end dates is greater than the allowed range. maximum number of days: 1825")) {
                reportLogger.log(Level.INFO, "EventRestAPIListener:: Range exceeds error thrown!");
                throw new MSRestAPIException(e.getStatusCode(), e.getErrorCode(), e.getException().getMessage(), e);
            }
        }
    }
}
