/*
 * Pulls audit records for one account and one content type from the management activity API, in
 * windows of at most a day, up to the last user-cache generation time. Each window lists content
 * blobs page by page and skips blobs already marked successful in
 * O365MgmtAPIContentExecutionDetails. The remaining blobs are downloaded, and updateData maps each
 * record by RecordType to a table and queues a row. completeCurrentBatch then flushes the tables,
 * saves progress and queues alert jobs. executeTask must run first to set the account state; run
 * does the fetching and always ends in completeAudit.
 */
package com.calvodex.o365.server.profiles.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.logforward.LogForwardListener;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields hold the state of a single run: executeTask fills the account fields, and run fills the
 * window fields.
 */
public class ManagementAPIListener extends AbstractListener {

    /**
     * Created in run with a seconds-precision pattern in UTC. updateData and
     * modifyExchangeAdminActivityLogs parse CreationTime with it, so they need run to have
     * started.
     */
    private SimpleDateFormat runDate = null;
    /**
     * String form of the AuditLogSourceType for PROFILE_SOURCE_TYPE. It is the contentType query
     * parameter and is also part of the search indexer name and of every table instance id.
     */
    private String contentType = null;
    private Long accountId = null;
    /**
     * Child profiles of the running profile; each one gets its own alert job when a window
     * contained in-range events.
     */
    private Set<Long> profileIds = null;
    /**
     * Maps RecordType, as a decimal string, to the target TABLE and to its KEY_COLUMN, which
     * becomes the primary-key column. Several record types share one table; for example "4", "6"
     * and "7" all land in O365SharePointAuditLogs. Records whose type has no entry are forwarded
     * but not stored.
     */
    public static JSONObject recordtypeVsTables = null;
    private static Logger logger = CommonConstants.logger;
    /**
     * Sentinels that mean no event has been seen yet. updateData narrows them for each in-range
     * event, and run resets them before and after every window.
     */
    private Long minEventTime = Long.MAX_VALUE, maxEventTime = Long.MIN_VALUE;
    /**
     * Only CreationTime values strictly between these two epoch-millisecond limits count toward
     * the min/max event range. Values outside them are still converted and stored.
     */
    private long lowerDateTimeLimit = -6847804800000L, upperDateTimeLimit = 253402300799000L;
    /**
     * Batch status strings; completeCurrentBatch records an error only when the status is neither
     * of these two.
     */
    private static final String STARTED = "Started";
    private static final String SUCCESS = "SUCCESS";

    /**
     * Values stored in EXECUTION_STATUS. Only SUCCESS_KEY makes checkContentStatus skip a blob, so
     * blobs left at STARTED or INVALID are fetched again on a later run.
     */
    private static final int STARTED_KEY = 0;
    private static final int SUCCESS_KEY = 1;
    private static final int INVALID_KEY = 2;
    /**
     * The window currently being fetched. run shadows these with locals of the same names and
     * copies them here, and this.endTime is the value saved as the next start.
     */
    private Long startTime = null, endTime = null;
    /**
     * Tables written by this listener, keyed by instance id, so that batch and audit completion
     * flush exactly those tables from the shared queue.
     */
    private ConcurrentHashMap<String, DBTable> dbTableHashMap = new ConcurrentHashMap<>();
    /**
     * Applies separately to listing requests, content downloads and subscription starts; each
     * retry first sleeps WAIT_TIME_IN_MILLIS.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final long WAIT_TIME_IN_MILLIS = 5000;
    /**
     * Token read by processContent and replaced there on a 401. run keeps its own local copy for
     * the listing and subscription calls.
     */
    private String authToken = null;
    private static final Long ONE_DAY = 24 * 60 * 60 * 1000L;
    /**
     * End of the latest window, sent as NEXT_START_TIME in the per-batch alert jobs.
     */
    private Long lastFetched = null;
    /**
     * Id returned by ProfileHandler.addProfileExecutionDetails, passed back with every progress
     * update of this run.
     */
    private Long generationId = null;


    static {
        try {
            // Parsed once when the class loads. A parse failure is only logged, which leaves the
            // map null.
            if (recordtypeVsTables == null) {
                recordtypeVsTables = new JSONObject("{\"2\":{\"VALUE\":\"ExchangeItem\",\"TABLE\":\"O365ExchangeUserActivities\",\"KEY_COLUMN\":\"OBJECT_ID\"},\"3\":{\"VALUE\":\"ExchangeItemGroup\",\"TABLE\":\"O365ExchangeUserActivities\",\"KEY_COLUMN\":\"OBJECT_ID\"},\"50\":{\"VALUE\":\"ExchangeItemAggregated\",\"TABLE\":\"O365ExchangeUserActivities\",\"KEY_COLUMN\":\"OBJECT_ID\"},\"4\":{\"VALUE\":\"SharePoint\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"6\":{\"VALUE\":\"SharePointFileOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"7\":{\"VALUE\":\"OneDrive\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"8\":{\"VALUE\":\"AzureActiveDirectory\",\"TABLE\":\"O365AzureADAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"9\":{\"VALUE\":\"AzureActiveDirectoryAccountLogon\",\"TABLE\":\"O365AzureADAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"15\":{\"VALUE\":\"AzureActiveDirectoryStsLogon\",\"TABLE\":\"O365AzureADAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"10\":{\"VALUE\":\"DataCenterSecurityCmdlet\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"11\":{\"VALUE\":\"ComplianceDLPSharePoint\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"12\":{\"VALUE\":\"Sway\",\"TABLE\":\"O365SwayAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"13\":{\"VALUE\":\"ComplianceDLPExchange\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"14\":{\"VALUE\":\"SharePointSharingOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"18\":{\"VALUE\":\"SecurityComplianceCenterEOPCmdlet\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"20\":{\"VALUE\":\"PowerBIAudit\",\"TABLE\":\"O365PowerBiAudit\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"22\":{\"VALUE\":\"Yammer\",\"TABLE\":\"O365YammerAudit\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"24\":{\"VALUE\":\"Discovery\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"25\":{\"VALUE\":\"MicrosoftTeams\",\"TABLE\":\"O365MicrosoftTeamsAuditLog\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"30\":{\"VALUE\":\"MicrosoftFlow\",\"TABLE\":\"O365PowerAutomateAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"31\":{\"VALUE\":\"Compliance\",\"TABLE\":\"O365ComplianceAuditLogs\",\"KEY_COLUMN\":\"OBJECT_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"32\":{\"VALUE\":\"MicrosoftStream\",\"TABLE\":\"O365StreamsAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"36\":{\"VALUE\":\"SharePointListOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"37\":{\"VALUE\":\"SharePointCommentOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"45\":{\"VALUE\":\"PowerAppsApp\",\"TABLE\":\"O365PowerAppsAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"66\":{\"VALUE\":\"MicrosoftForms\",\"TABLE\":\"O365FormsAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"54\":{\"VALUE\":\"SharePointListItemOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"55\":{\"VALUE\":\"SharePointContentTypeOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"56\":{\"VALUE\":\"SharePointFieldOperation\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"82\":{\"VALUE\":\"SensitivityLabelPolicyMatch\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"83\":{\"VALUE\":\"SensitivityLabelAction\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"},\"84\":{\"VALUE\":\"SensitivityLabeledFileAction\",\"TABLE\":\"O365SharePointAuditLogs\",\"KEY_COLUMN\":\"AUDIT_LOG_ID\",\"TABLE_INDEX_NAME\":\"O365UnifiedAuditLogs\"}}");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Sets up the inherited data handler, the shared DBQueue singleton and empty lists.
     * Account-specific state is filled in later by executeTask.
     */
    public ManagementAPIListener() {
        this.dataHandler = new DataHandler(ProductHandler.isESEnabled);
        this.queue = DBQueue.getInstance();
        this.dataList = new ArrayList();
        this.dbTables = new ArrayList();
    }

    /**
     * Needs contentType and accountId to be set already, because the indexer name is built from
     * them. The log-forward thread is started only when forwarding is enabled.
     */
    private void init() {
        if(ProductHandler.isESEnabled) {
            this.esIndexer = ESHandler.getESIndexer("O365Auditing_" + this.contentType + "_" + this.accountId);
        }
        if (LogForwardHandler.isEnabled) {
            this.logForwardThread = LogForwardListener.getInstance();
            this.logForwardThread.startThread();
        }
    }

    /**
     * Order matters: the fields are filled from auditProps before init builds the indexer name,
     * then the running audit is registered, and only then does start() begin run(). CHILD_PROFILES
     * must be stored in auditProps as a HashSet object. Any failure here is only logged, and the
     * audit is then not started.
     */
    @Override
    public void executeTask(JSONObject auditProps) {
        try {
            this.contentType = AuditLogSourceType.getAuditLogSoureType(auditProps.getInt("PROFILE_SOURCE_TYPE")).getValue();
            this.accountId = auditProps.getLong("O365_ACCOUNT_ID");
            this.cacheDetails.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
            this.profileIds = (HashSet<Long>) auditProps.get("CHILD_PROFILES");
            this.auditProps = auditProps;
            init();
            addRunningAudit();
            start();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * First attempt, with a retry count of zero.
     */
    private boolean processContent(String contentUri, AppCredential credential, String endPoint) throws Exception {
        return processContent(contentUri, credential, endPoint, 0);
    }

    /**
     * Downloads one content blob and feeds each record to updateData. Returns true when the blob
     * was read, and false when the service answers 400 with AF20051 or AF20055. Throws on any
     * other failure. Errors inside updateData are logged per record and do not change the return
     * value.
     */
    private boolean processContent(String contentUri, AppCredential credential, String endPoint, int retryCount) throws Exception {
        HttpResponse httpResponse = RequestHandler.makeRequest(contentUri, authToken, "GET");
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            JSONArray data = new JSONArray(EntityUtils.toString(httpResponse.getEntity()));
            for (int j = 0; j < data.length(); j++) {
                updateData(data.getJSONObject(j));
            }
            return true;
        } else if (httpResponse.getStatusLine().getStatusCode() == 500 || httpResponse.getStatusLine().getStatusCode() == 503 ||
                (httpResponse.getStatusLine().getStatusCode() == 401 && "Unauthorized".equalsIgnoreCase(httpResponse.getStatusLine().getReasonPhrase()))) {
            // A 500, a 503, or a 401 whose reason is "Unauthorized" is retried by recursion after
            // a 5 s sleep, up to MAX_RETRY_COUNT times. A 401 refreshes the field token and jumps
            // the count to the limit. For example, a 401 at count 0 becomes 6, so the next failure
            // of any kind throws.
            if (retryCount < MAX_RETRY_COUNT) {
                if (httpResponse.getStatusLine().getStatusCode() == 401) {
                    logger.log(Level.INFO, "Unauthorized. Retrying with new app token");
                    authToken = credential.getToken(endPoint);
                    retryCount = MAX_RETRY_COUNT;
                }
                retryCount++;
                logger.log(Level.INFO, "Retrying API " + contentUri + ". Retry Count - " + retryCount + " with wait time " + WAIT_TIME_IN_MILLIS + " milliseconds.");
                Thread.sleep(WAIT_TIME_IN_MILLIS);
                return processContent(contentUri, credential, endPoint, retryCount
                );
            } else {
                String error = EntityUtils.toString(httpResponse.getEntity());
                logger.log(Level.INFO, "Error occurred ::" + error);
                throw new Exception("Error in Processing content");
            }
        } else {
            // Other statuses are expected to carry a JSON body with error.code; a body that is not
            // such JSON makes this throw a JSONException instead.
            String error = EntityUtils.toString(httpResponse.getEntity());
            JSONObject errObj = new JSONObject(error);
            JSONObject err = errObj.getJSONObject("error");
            String code = err.getString("code");
            // These two codes return false, so the caller marks the blob INVALID_KEY and moves on
            // instead of failing the whole window.
            if (httpResponse.getStatusLine().getStatusCode() == 400 && (code.equalsIgnoreCase("AF20051") ||
                    code.equalsIgnoreCase("AF20055"))) {
                logger.log(Level.INFO, contentUri + "has already expired. Content older than 7 days cannot be retrieved.");
                return false;
            } else {
                logger.log(Level.INFO, "Error occurred ::" + error);
                throw new Exception("Error in Processing content");
            }
        }
    }

    /**
     * STARTED_KEY inserts a new row carrying the expiration time. Any other status updates
     * EXECUTION_STATUS on the row already stored for this content id and account, and leaves the
     * data object empty when no such row exists. Persistence failures are only logged, so a blob
     * can be processed without its status being recorded.
     */
    private void updateContentStatus(String contentId, Long contentExpiration, Integer status) {
        try {
            boolean isAdd = status == STARTED_KEY;
            DataObject dObj;
            if (isAdd) {
                dObj = new WritableDataObject();
                Row row = new Row("O365MgmtAPIContentExecutionDetails");
                row.set("O365_ACCOUNT_ID", accountId);
                row.set("CONTENT_ID", contentId);
                row.set("EXPIRATION_TIME", contentExpiration);
                row.set("EXECUTION_STATUS", status);
                dObj.addRow(row);
            } else {
                Criteria c = new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "CONTENT_ID"), contentId, QueryConstants.EQUAL, false)
                        .and(new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                dObj = CommonUtil.getPersistenceLite().get("O365MgmtAPIContentExecutionDetails", c);
                if (!dObj.isEmpty()) {
                    Row row = dObj.getFirstRow("O365MgmtAPIContentExecutionDetails");
                    row.set("EXECUTION_STATUS", status);
                    dObj.updateRow(row);
                }
            }
            CommonUtil.getPersistenceLite().update(dObj);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns true when the blob still needs processing: no row yet, a null status, or any status
     * other than SUCCESS_KEY. A lookup error also returns true, so failures lead to fetching again
     * rather than skipping.
     */
    private boolean checkContentStatus(String contentId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "CONTENT_ID"), contentId, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("O365MgmtAPIContentExecutionDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365MgmtAPIContentExecutionDetails", c);
            if (dObj.isEmpty()) return true;
            Row row = dObj.getFirstRow("O365MgmtAPIContentExecutionDetails");
            if (row.get("EXECUTION_STATUS") == null || (Integer) row.get("EXECUTION_STATUS") != SUCCESS_KEY) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return true;
        }
    }

    /**
     * Fetches windows one after another until the cache time or the current time is reached, or
     * until a window fails. The first failure stops the run, and completeAudit runs in every case.
     */
    @Override
    public void run() {
        Exception exception = null;
        try {
            logger.log(Level.INFO, "Audit started for content type: {0}, Account ID: {1}", new Object[]{this.contentType, this.accountId});
            // Both formatters use UTC. runDate parses record CreationTime values to the second,
            // and sdf formats the window bounds to the minute for the query string.
            this.runDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            this.runDate.setTimeZone(new SimpleTimeZone(0, "UTC"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
            Long currentTime = System.currentTimeMillis();
            Long lastCacheUpdateTime = CacheUtil.getLastGeneratedCacheTime(this.accountId, "ALL_USERS");
            // When no user-cache generation time is known, the current time is used as the upper
            // bound instead.
            lastCacheUpdateTime = lastCacheUpdateTime != null ? lastCacheUpdateTime : currentTime;
            Long sevenDays = currentTime - 7 * ONE_DAY;
            // The window start defaults to one day ago. A saved NEXT_START_TIME is used when
            // present, but never earlier than seven days ago; for example, a saved value ten days
            // back becomes now minus seven days.
            Long startTime = currentTime - ONE_DAY;
            if(this.auditProps.has("NEXT_START_TIME")){
                if(this.auditProps.getLong("NEXT_START_TIME") < sevenDays){
                    // next start time is behind 7days criteria which only occurs on MGMT_API_ONLY flow enable
                    logger.info("next start time is behind 7days criteria. This case only occurs when MGMT_API_ONLY flow enabled");
                    startTime = sevenDays;
                }else {
                    logger.info("using next startTime");
                    startTime = this.auditProps.getLong("NEXT_START_TIME");
                }
            }
            // A window spans one day but is cut at the cache generation time. For example, a start
            // of now−3d with a cache time of now−1h gives [now−3d, now−2d], then [now−2d, now−1d],
            // then [now−1d, now−1h]. After that, start equals end and the loop stops.
            Long endTime = startTime + ONE_DAY;
            if (endTime > lastCacheUpdateTime) {
                endTime = lastCacheUpdateTime;
            }
            // The window bounds are put into auditProps before the execution-details row is
            // created, so that row carries them.
            this.auditProps.put("START_TIME", new Timestamp(startTime));
            this.auditProps.put("END_TIME", new Timestamp(endTime));
            this.generationId = ProfileHandler.addProfileExecutionDetails(this.auditProps);
            JSONObject accDetail = Office365Handler.getAccountsCache(this.accountId);
            JSONObject restApiDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId(this.accountId, true);
            Environment env = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(accDetail));
            String azureADAppStatus = accDetail.optString("AZURE_AD_APP_STATUS");
            // Without REST API details or an enabled app status, the loop is skipped entirely; the
            // finally block still calls completeAudit with no exception.
            if (restApiDetails != null && MSRestAPIHandler.restAPIEnabled(azureADAppStatus)) {
                AppCredential credentials = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(this.accountId));
                String endpoint = env.managementEndpoint();
                // The trailing slash matters twice: the token is requested for this exact string,
                // and request URLs are built by appending "api/v1.0/..." to it.
                endpoint = endpoint + "/";
                String authToken = credentials.getToken(endpoint);
                // A null token raises IllegalStateException, which the outer catch logs as severe
                // and passes on to completeAudit.
                if (authToken == null) {
                    throw new IllegalStateException("Auth token null");
                }
                this.authToken = authToken;
                // The tenant id is cached as a per-account product parameter and is looked up from
                // the service only when it is absent.
                String tenantId = ProductHandler.getParam("TENANT_ID", accDetail.getLong("O365_ACCOUNT_ID"), null);
                if (tenantId == null) {
                    tenantId = MSRestAPIHandler.getTenantId(env, accDetail.getString("O365_ACCOUNT"), accDetail.getLong("O365_ACCOUNT_ID"));
                    ProductHandler.setParam("TENANT_ID", accDetail.getLong("O365_ACCOUNT_ID"), null, tenantId);
                }
                // The loop runs while the window is non-empty and lies before the current time
                // captured at the start of run.
                while (startTime < endTime && endTime <= currentTime && startTime < currentTime) {
                    Date q1 = new Date(startTime);
                    Date q2 = new Date(endTime);
                    String startTimeString = sdf.format(q1);
                    String endTimeString = sdf.format(q2);
                    logger.log(Level.INFO, "ManagementAPIListener :: Getting data for contentType :: " + this.contentType + " b/w " + startTimeString + " " + endTimeString);
                    // Query bounds have minute precision, so a window shorter than a minute
                    // formats to equal strings. The loop then stops and this.endTime is set to the
                    // window start, which becomes the saved next start.
                    if(startTimeString.equals(endTimeString)) {
                        this.endTime = startTime;
                        break;
                    }
                    // Per-window state: the event range starts empty, and lastFetched is set to
                    // the window end even if the window later fails.
                    this.minEventTime = Long.MAX_VALUE;
                    this.maxEventTime = Long.MIN_VALUE;
                    this.startTime = startTime;
                    this.endTime = endTime;
                    this.lastFetched = this.endTime;
                    String url = endpoint + "api/v1.0/" + tenantId + "/activity/feed/subscriptions/content?contentType=" + this.contentType + "&startTime=" + startTimeString + "&endTime=" + endTimeString;
                    // status holds the outcome for completeCurrentBatch. doContinue and url
                    // together control paging: the loop ends when url is null or doContinue is
                    // false.
                    boolean doContinue = true;
                    String status = STARTED;
                    logger.log(Level.INFO,"ManagementAPIListener URL :: " + url);
                    try {
                        int retryCount = 0;
                        do {
                            HttpResponse httpResponse = RequestHandler.makeRequest(url, authToken, "GET");
                            if (httpResponse.getStatusLine()
                                    .getStatusCode() == 200) {
                                // A successful page resets the retry count, so the five-retry
                                // budget applies per request, not per window.
                                retryCount = 0;
                                status = "SUCCESS";
                                String response = EntityUtils.toString(httpResponse.getEntity());
                                JSONArray json = new JSONArray(response);
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject object2 = json.getJSONObject(i);
                                    String contentUri = object2.getString("contentUri");
                                    String contentId = object2.getString("contentId");
                                    // Joda parses the ISO expiration text into epoch milliseconds,
                                    // which is stored with the blob's status row.
                                    Long contentExpiration = DateTime.parse((object2.getString("contentExpiration")))
                                            .getMillis();
                                    if (!checkContentStatus(contentId)) {
                                        // Content already processed hence skipping
                                        logger.info("Content already processed. hence skipping " + contentId);
                                        continue;
                                    }
                                    // The blob is marked STARTED before downloading and SUCCESS or
                                    // INVALID afterwards. An exception from processContent leaves
                                    // it at STARTED, which checkContentStatus treats as not done.
                                    updateContentStatus(contentId, contentExpiration, STARTED_KEY);
                                    if (processContent(contentUri, credentials, endpoint))
                                        updateContentStatus(contentId, contentExpiration, SUCCESS_KEY);
                                    else {
                                        logger.info("Invalid URI with contentId : " + contentId + " and contentExpiration : " + contentExpiration);
                                        updateContentStatus(contentId, contentExpiration, INVALID_KEY);
                                    }
                                }
                                // More pages are signalled by a NextPageUri response header, whose
                                // value replaces the request URL; without the header, paging ends.
                                if (httpResponse.containsHeader("NextPageUri")) {
                                    url = httpResponse.getFirstHeader("NextPageUri")
                                            .getValue();
                                } else {
                                    url = null;
                                }
                            } else if (httpResponse.getStatusLine()
                                    .getStatusCode() == 500 ||
                                    httpResponse.getStatusLine()
                                            .getStatusCode() == 503 ||
                                    (httpResponse.getStatusLine()
                                            .getStatusCode() == 401 &&
                                            "Unauthorized".equalsIgnoreCase(httpResponse.getStatusLine()
                                                    .getReasonPhrase()))) {
                                // Same policy as processContent: up to five 5 s sleeps, with url
                                // unchanged so the same page is requested again. A 401 puts a new
                                // token into the local authToken and sets the count to the limit,
                                // which allows exactly one more attempt. When the retries are used
                                // up, the window throws "Unknown Error occured".
                                if (retryCount < MAX_RETRY_COUNT) {
                                    if (httpResponse.getStatusLine()
                                            .getStatusCode() == 401) {
                                        logger.log(Level.INFO, "Unauthorized. Retrying with new app token");
                                        authToken = credentials.getToken(endpoint);
                                        retryCount = MAX_RETRY_COUNT;
                                    }
                                    retryCount++;
                                    logger.log(Level.INFO, "Retrying API " + url + ". Retry Count - " + retryCount + " with wait time " + WAIT_TIME_IN_MILLIS + " milliseconds.");
                                    Thread.sleep(WAIT_TIME_IN_MILLIS);
                                    doContinue = true;
                                } else {
                                    doContinue = false;
                                    status = "Unknown Error occured";
                                    String error = EntityUtils.toString(httpResponse.getEntity());
                                    logger.log(Level.INFO,
                                            "ManagementAPIListener :: Account Id " + this.accountId + " :: " + contentType + " :: " + error);
                                    throw new Exception(status);
                                }
                            } else {
                                // Any other status ends paging. The code in the error body decides
                                // whether the window counts as done, needs a subscription, or
                                // fails.
                                retryCount = 0;
                                doContinue = false;
                                status = "Unknown Error occured";
                                String error = EntityUtils.toString(httpResponse.getEntity());
                                logger.log(Level.INFO, "ManagementAPIListener :: Account Id " + accountId + " :: " + contentType + " :: " + error);
                                try {
                                    JSONObject errObj = new JSONObject(error);
                                    JSONObject err = errObj.getJSONObject("error");
                                    String code = err.getString("code");
                                    logger.log(Level.SEVERE, "Error occurred on ManagementAPI:: Code=" + err.getString("code") + " Message=" + err.getString("message"));
                                    // AF429 sets the throttled status and throws. The inner catch
                                    // turns that into doContinue = false, and the check below
                                    // rethrows with the status text, so throttling fails the
                                    // window with "o365.rest_api.exception.tenant_throttled".
                                    if (code.equalsIgnoreCase("AF429")) {
                                        //Throttling occurred
                                        status = "o365.rest_api.exception.tenant_throttled";
                                        throw new Exception("Throttling occurred");
                                    } else if (code.equalsIgnoreCase("AF20051") ||
                                            code.equalsIgnoreCase("AF20055")) {
                                        // These codes end paging with status SUCCESS, so nothing
                                        // is thrown and run moves on to the next window.
                                        status = SUCCESS;
                                        doContinue = false;
                                        logger.log(Level.INFO, "skipping " + code);
                                    } else if (code.equalsIgnoreCase("AF20022") ||
                                            code.equalsIgnoreCase("AF20023")) {
                                        //Start new subscription
                                        int subscriptionRetryCount = 0;
                                        // AF20022 or AF20023 starts a subscription for the content
                                        // type by POST, under the same retry rules. On success,
                                        // doContinue becomes true and, since url is unchanged, the
                                        // same listing page is requested again. A failed start
                                        // leaves doContinue false with the subscription-failed
                                        // status, which the check below throws.
                                        boolean retrySubscription = false;
                                        do {
                                            String subsUrl = endpoint + "api/v1.0/" + tenantId + "/activity/feed/subscriptions/start?contentType=" + this.contentType;
                                            logger.log(Level.INFO, "Starting new subscription for " + this.contentType + "\n Url::" + subsUrl);
                                            HttpResponse post = RequestHandler.makeRequest(subsUrl, authToken, "POST");
                                            if (post.getStatusLine()
                                                    .getStatusCode() == 200) {
                                                subscriptionRetryCount = 0;
                                                retrySubscription = false;
                                                doContinue = true;
                                                logger.log(Level.INFO, "Subscription done");
                                            } else if (post.getStatusLine()
                                                    .getStatusCode() == 500 ||
                                                    post.getStatusLine()
                                                            .getStatusCode() == 503 ||
                                                    (post.getStatusLine()
                                                            .getStatusCode() == 401 &&
                                                            "Unauthorized".equalsIgnoreCase(post.getStatusLine()
                                                                    .getReasonPhrase()))) {
                                                if (subscriptionRetryCount < MAX_RETRY_COUNT) {
                                                    if (post.getStatusLine()
                                                            .getStatusCode() == 401) {
                                                        logger.log(Level.INFO, "Unauthorized. Retrying with new app token");
                                                        authToken = credentials.getToken(endpoint);
                                                        subscriptionRetryCount = MAX_RETRY_COUNT;
                                                    }
                                                    subscriptionRetryCount++;
                                                    retrySubscription = true;
                                                    logger.log(Level.INFO, "Retrying API " + subsUrl + ". Retry Count - " + subscriptionRetryCount + " with wait time " + WAIT_TIME_IN_MILLIS + " milliseconds.");
                                                    Thread.sleep(WAIT_TIME_IN_MILLIS);
                                                } else {
                                                    status = "o365.native.exception.mgmt_api_subscription_failed";
                                                    logger.log(Level.INFO, "Subscription failed" + EntityUtils.toString(post.getEntity()));
                                                    doContinue = false;
                                                    retrySubscription = false;
                                                }
                                            } else {
                                                subscriptionRetryCount = 0;
                                                status = "o365.native.exception.mgmt_api_subscription_failed";
                                                logger.log(Level.INFO, "Subscription failed" + EntityUtils.toString(post.getEntity()));
                                                doContinue = false;
                                                retrySubscription = false;
                                            }
                                        } while (retrySubscription);
                                    } else if (code.equalsIgnoreCase("AF10001")) {
                                        // AF10001 and unknown codes only set a status. doContinue
                                        // is already false, so the check below throws that status.
                                        status = "o365.rest_api.exception.forbidden";
                                    } else {
                                        status = "o365.native.exception.not_specified";
                                    }
                                } catch (Exception e) {
                                    // A body that is not the expected JSON also lands here. status
                                    // is then still "Unknown Error occured", and that text is
                                    // thrown below.
                                    doContinue = false;
                                    logger.log(Level.INFO, e.getMessage(), e);
                                    logger.log(Level.INFO, "Due to previous error, we are skiping the current batch");
                                }
                                // Only the AF20051/AF20055 path reaches here with SUCCESS; every
                                // other error path throws its status text.
                                if (!doContinue && status != null && status != SUCCESS) {
                                    throw new Exception(status);
                                }
                            }
                        } while (url != null && doContinue);
                    } catch (Exception e) {
                        // Any failure in the window is rethrown, so run fetches no further
                        // windows. The finally block still closes the batch with status FAILURE
                        // and saves this.endTime as progress; the specific status text reaches
                        // completeAudit through the exception.
                        status = "FAILURE";
                        throw e;
                    } finally {
                        // Runs for success and failure alike: flushes queued rows, saves the
                        // window end as the next start and queues alerts. It then clears the event
                        // range so that completeAudit does not repeat those alerts.
                        completeCurrentBatch(status);
                        this.minEventTime = Long.MAX_VALUE;
                        this.maxEventTime = Long.MIN_VALUE;
                    }
                    // The next window starts where this one ended and spans a day, again capped at
                    // the cache generation time.
                    startTime = endTime;
                    endTime = startTime + 24 * 60 * 60 * 1000L;
                    if (endTime > lastCacheUpdateTime) {
                        endTime = lastCacheUpdateTime;
                    }
                    logger.info(this.contentType + " Next batch stated");
                }
            }
            logger.log(Level.INFO, "Audit completed for contentType: {0}, Account ID: {1}", new Object[]{this.contentType, this.accountId});
        } catch (IllegalStateException ie) {
            exception = ie;
            logger.log(Level.SEVERE, "ManagementAPIListener :: " + ie.getMessage(), ie);
        } catch (NullPointerException ne) {
            exception = ne;
            logger.log(Level.INFO, "ManagementAPIListener :: NullPointerException occurred", ne);
        } catch (Exception e) {
            exception = e;
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // completeAudit runs on every exit from run, including when no window was fetched.
            completeAudit(exception);
        }
    }

    /**
     * Normalises one raw record in place and forwards it. If its RecordType has a table entry, the
     * record becomes a queued row whose value order comes from the table schema. Errors are caught
     * per record, so one bad record neither stops its blob nor changes processContent's result.
     */
    @Override
    public void updateData(JSONObject data) {
        try {
            // Alias fields of RecordType 1 records are filled in first, so the later steps and
            // forwarding see them.
            if (data.getLong("RecordType") == 1L) {
                modifyExchangeAdminActivityLogs(data);
            }
            if (data.has("ClientInfoString")) {
                String clientInfo = data.getString("ClientInfoString");
                int indexOfSemicolon = clientInfo.indexOf(";", 7);
                // Cuts off a fixed 7-character prefix and keeps text up to the first ';' after it,
                // or to the end of the string. A value shorter than 7 characters sets no Client.
                if (clientInfo.length() >= 7) {
                    data.put("Client", clientInfo.substring(7, indexOfSemicolon != -1 ? indexOfSemicolon : clientInfo.length()));
                }
            }
            // DateFormat.parse reads from the start of the text and ignores anything left over, so
            // fractional seconds after the seconds field do not fail the parse. The value is then
            // replaced by its epoch milliseconds as a string, whether or not it falls inside the
            // limits.
            if (data.has("CreationTime")) {
                Date dt = this.runDate.parse(data.getString("CreationTime"));
                Long t = dt.getTime();
                if (t > this.lowerDateTimeLimit && t < this.upperDateTimeLimit) {
                    // The first in-range event sets both bounds, and later ones widen them; for
                    // example, times 100, 50 and 200 give a min of 50 and a max of 200.
                    if (this.minEventTime == Long.MAX_VALUE) {
                        this.minEventTime = t;
                    }
                    if (this.maxEventTime == Long.MIN_VALUE) {
                        this.maxEventTime = t;
                    }
                    Long minTime = Math.min(this.maxEventTime, Math.min(this.minEventTime, t));
                    Long maxTime = Math.max(this.maxEventTime, Math.max(this.minEventTime, t));
                    this.maxEventTime = maxTime;
                    this.minEventTime = minTime;
                }
                data.put("CreationTime", String.valueOf(dt.getTime()));
            }
            // Label ids are resolved to labels through MSRestAPIHandler for this account, and the
            // nested object is put back under the same key.
            if(data.has("SensitivityLabelEventData")){
                JSONObject sensitivityLabelEventData = data.getJSONObject("SensitivityLabelEventData");
                if(sensitivityLabelEventData.has("SensitivityLabelId")){
                    sensitivityLabelEventData.put("SensitivityLabel", MSRestAPIHandler.getSensitivityLabels(this.accountId, String.valueOf(sensitivityLabelEventData.get("SensitivityLabelId"))));
                }
                if(sensitivityLabelEventData.has("OldSensitivityLabelId")){
                    sensitivityLabelEventData.put("OldSensitivityLabel", MSRestAPIHandler.getSensitivityLabels(this.accountId, String.valueOf(sensitivityLabelEventData.get("OldSensitivityLabelId"))));
                }
                data.put("SensitivityLabelEventData", sensitivityLabelEventData);
            }
            // Forwarding sees the record after the time and label changes, but before the account
            // id is added and before the table transformer runs.
            if (LogForwardHandler.isEnabled) {
                data.put("O365_EVENT_DATE_COLUMN", "CreationTime");
                forwardLogs(data);
            }
            data.put("O365_ACCOUNT_ID", this.accountId);
            String recordType = String.valueOf(data.getLong("RecordType"));
            if (recordtypeVsTables.has(recordType)) {
                JSONObject tableProps = recordtypeVsTables.getJSONObject(recordType);
                String tableName = tableProps.getString("TABLE");
                JSONObject tableDetails = ProfileHandler.getColumnAttributeForTable(tableName);
                DBTable dbTable;
                // There is one registered instance per table, content type and account, shared
                // through the DBQueue singleton. The first record for an instance registers it
                // with column attributes and types, sets its primary-key column from KEY_COLUMN,
                // and creates the table if it is missing.
                String instanceId = tableName + "_" + this.contentType + "_" + this.accountId;
                JSONTransformer jsonTransformer = (JSONTransformer) tableDetails.get("JSON_TRANSFORMER");
                // The transformer changes data in place before any column value is read from it.
                jsonTransformer.transformInOld(data);
                if (!this.queue.isTableInstanceRegistered(tableName, instanceId)) {
                    JSONObject tableColumnDetails = tableDetails.getJSONObject("COLUMN_DETAILS");
                    JSONObject columnTypeDetails = tableDetails.getJSONObject("COLUMN_TYPE_DETAILS");
                    // The column list is handed to the queue only when search indexing is enabled;
                    // otherwise null is passed.
                    dbTable = this.queue.registerTableWithInstance(tableName, instanceId, ProductHandler.isESEnabled ? (List) tableDetails.get("TABLE_COLUMNS") : null);
                    dbTable.setTableIndexName(tableDetails.optString("TABLE_INDEX_NAME", tableName));
                    Iterator<String> columnDetails = tableColumnDetails.keys();
                    while (columnDetails.hasNext()) {
                        String column = columnDetails.next();
                        dbTable.setColumnAttribute(column, tableColumnDetails.optString(column, null));
                        dbTable.setColumnType(column, ColumnDataType.getColumnDataType(columnTypeDetails.getInt(column)));
                    }
                    ArrayList<String> uniqueColumns = (ArrayList) tableDetails.get("UNIQUE_ATTRIBUTES");
                    for (int j = 0; j < uniqueColumns.size(); j++) {
                        String uniqueColumnAttr = uniqueColumns.get(j);
                        uniqueColumns.set(j, uniqueColumnAttr);
                    }
                    dbTable.setPkColumn(tableProps.optString("KEY_COLUMN", null));
                    DBUtil.createTableIfMissing(tableName);
                } else {
                    dbTable = this.queue.getRegisteredTableWithInstance(tableName, instanceId);
                }
                // Recorded so that batch and audit completion flush this instance.
                if (!this.dbTableHashMap.containsKey(instanceId)) {
                    this.dbTableHashMap.put(instanceId, dbTable);
                }
                dbTable.setDbTableUpdater(getProfileTableUpdater());
                // The id comes from getUniqueId using the table details and the primary-key
                // column, and it serves as both the row key and the queue key.
                Object id = getUniqueId(data, tableDetails, dbTable.getPkColumn(), dbTable.getTableName());
                Hashtable<String, Integer> schemaMap = dbTable.getSchema();
                Set<String> keys = schemaMap.keySet();
                Object[] list = new Object[keys.size()];
                Hashtable<String, String> attributeMap = dbTable.getAttributeMap();
                Hashtable<String, ColumnDataType> type = dbTable.getColumnTypeMap();
                // Each schema column's attribute name is looked up in the record. Present values
                // are converted by dataHandler into the column's slot; absent ones get
                // DBTable.EMPTY, which addESData leaves out of documents.
                for (String column : keys) {
                    int index = schemaMap.get(column);
                    String attrib = attributeMap.get(column);
                    if (data.has(attrib)) {
                        list[index] = this.dataHandler.getDBCustomizedValues(attrib, type.get(column), data, this.cacheDetails);
                        continue;
                    }
                    list[index] = DBTable.EMPTY;
                }
                // The primary-key slot is always overwritten with the id, even when the record
                // supplied a value for that column.
                list[schemaMap.get(dbTable.getPkColumn())] = id;
                DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(id, list, false);
                this.queue.addTableRow(dbTable, dbTableRow, id);
                // The job count rises once per queued row, so records without a table entry are
                // not counted.
                this.profileJob.increaseCount();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "update data failed for data:: " + data, e);
        }
    }

    /**
     * Closes one window by pushing every table touched so far in this run to the queue, and
     * flushing and refreshing the search indices when indexing is on. An indexing failure stops
     * the profile job and is reported as ES_FAILURE. Alerts are queued for each child profile only
     * when an in-range event was seen, carrying the event range and lastFetched. Errors are only
     * logged, so run's loop is not interrupted by them.
     */
    private void completeCurrentBatch(String status) {
        try {
            String errorMessage = null;
            for (String instanceId : this.dbTableHashMap.keySet()) {
                DBTable table = this.dbTableHashMap.get(instanceId);
                logger.log(Level.INFO, "instanceid " + instanceId + " size:" + table.getRows().size() + " table:" + table.getTableName());
                this.queue.updateTable(this.dbTableHashMap.get(instanceId));
            }

            if (ProductHandler.isESEnabled && this.esIndexer != null) {
                esIndexer.flush();
                esIndexer.waitForCompletion();
                for (String instanceId : this.dbTableHashMap.keySet()) {
                    DBTable table = this.dbTableHashMap.get(instanceId);
                    // Index names are lower-cased before the refresh, matching the lower-cased
                    // names that addESData indexes under.
                    esIndexer.refreshIndices(new String[]{table.getTableIndexName()
                            .toLowerCase()});
                }
                if (esIndexer.isFailed()) {
                    errorMessage = "ES_FAILURE";
                    logger.severe("Error while indexing profile docs : " + this.auditProps.getLong("PROFILE_ID") + " " + esIndexer.getFailureMessage());
                    this.profileJob.stopJob();
                }
            }
            NativeException ne = new NativeException();

            // STARTED and SUCCESS both count as no error; any other text, for example "FAILURE",
            // adds a REST_API entry carrying that text.
            if (!status.equals(SUCCESS) && !status.equals(STARTED)) {
                ne.setErrorList("REST_API", "SEVERE", "0", "RestAPI", "RestAPI", status);
            }
            // this.endTime is passed for both date arguments, so the saved next start is the end
            // of the window just closed.
            ProfileHandler.updateNextStartDate(this.generationId, this.endTime, this.endTime, this.auditProps, ne, errorMessage, this.profileJob.isStopped());
            logger.log(Level.INFO, "minEvent and maxEvent :: " + this.minEventTime + " " + this.maxEventTime);
            if (this.minEventTime != Long.MAX_VALUE && this.maxEventTime != Long.MIN_VALUE) {
                for (Long profileId : this.profileIds) {
                    JSONObject auditProp = new JSONObject();
                    auditProp.put("MIN_EVENT_DATE", this.minEventTime);
                    auditProp.put("MAX_EVENT_DATE", this.maxEventTime);
                    auditProp.put("O365_ACCOUNT_ID", this.accountId);
                    auditProp.put("NEXT_START_TIME", this.lastFetched);
                    auditProp.put("PROFILE_ID", profileId);
                    auditProp.put("REST_API_GENERATION", true);
                    AlertListener.getInstance()
                            .addToQueue(auditProp);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Ends the run by repeating the flush and progress save of completeCurrentBatch, with the
     * error text taken from the exception. A NullPointerException gets a fixed text. Unless the
     * run was triggered by a report, it then stamps the account's last audit time and success or
     * failure status in O365AuditConfiguration.
     */
    @Override
    public void completeAudit(Exception ex) {
        logger.info("Complete Audit");
        NativeException ne = new NativeException();
        try {
            String errorMessage = null;
            for (String instanceId : this.dbTableHashMap.keySet()) {
                DBTable table = this.dbTableHashMap.get(instanceId);
                logger.log(Level.INFO, "instanceid " + instanceId + " size:" + table.getRows().size() + " table:" + table.getTableName());
                this.queue.updateTable(this.dbTableHashMap.get(instanceId));
            }

            if (ProductHandler.isESEnabled && this.esIndexer != null) {
                esIndexer.flush();
                esIndexer.waitForCompletion();
                for (String instanceId : this.dbTableHashMap.keySet()) {
                    DBTable table = this.dbTableHashMap.get(instanceId);
                    esIndexer.refreshIndices(new String[]{table.getTableIndexName()
                            .toLowerCase()});
                }
                if (esIndexer.isFailed()) {
                    errorMessage = "ES_FAILURE";
                    logger.severe("Error while indexing profile docs : " + this.auditProps.getLong("PROFILE_ID") + " " + esIndexer.getFailureMessage());
                    this.profileJob.stopJob();
                }
            }
            if (ex != null) {
                ne.setErrorList("REST_API", "SEVERE", "0", "RestAPI", "RestAPI", (ex instanceof NullPointerException) ? "NullPointerException occurred" : ex.getMessage());
            }
            ProfileHandler.updateNextStartDate(this.generationId, this.endTime, this.endTime, this.auditProps, ne, errorMessage, this.profileJob.isStopped());
            // run clears the event range after each window, so alerts here cover only events
            // recorded since the last completed window; unlike the batch alerts, they carry no
            // NEXT_START_TIME.
            if (this.minEventTime != Long.MAX_VALUE && this.maxEventTime != Long.MIN_VALUE) {
                for (Long profileId : this.profileIds) {
                    JSONObject auditProp = new JSONObject();
                    auditProp.put("MIN_EVENT_DATE", this.minEventTime);
                    auditProp.put("MAX_EVENT_DATE", this.maxEventTime);
                    auditProp.put("O365_ACCOUNT_ID", this.accountId);
                    auditProp.put("PROFILE_ID", profileId);
                    auditProp.put("REST_API_GENERATION", true);
                    AlertListener.getInstance()
                            .addToQueue(auditProp);
                }
            }
            if (!auditProps.has("TRIGGERED_BY_REPORT")) {
                UpdateQuery update = new UpdateQueryImpl("O365AuditConfiguration");
                Criteria c = new Criteria(Column.getColumn("O365AuditConfiguration", "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL);
                update.setCriteria(c);
                update.setUpdateColumn("LAST_AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
                update.setUpdateColumn("LAST_AUDIT_STATUS", (ex == null) ? "o365.common.text.success" : "o365.common.text.failure");
                CommonUtil.getPersistence()
                        .update(update);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // A separate try block, so the running-audit entry, the account profile queue entry and
        // the job are cleaned up even if the flush or updates above failed. A recorded error
        // message is set on the job before completeJob.
        try {
            removeRunningAudit();
            Long accId = auditProps.getLong("O365_ACCOUNT_ID");
            Long profileId = auditProps.getLong("PROFILE_ID");
            removeAccountProfileQueue(accId, profileId);
            if (ne.getErrorMessage() != null) {
                this.profileJob.setError(ne.getErrorMessage()
                        .optString("NATIVE_ERROR_MESSAGE", null), true);
            }
            this.profileJob.completeJob();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Reports the state of the listener's own thread.
     */
    @Override
    public Thread.State getThreadState() {
        return getState();
    }

    /**
     * Fills missing command fields from their generic counterparts, such as Caller from UserId and
     * CmdletName from Operation. RunDate is filled from CreationTime as epoch milliseconds, which
     * needs runDate to be set.
     */
    private void modifyExchangeAdminActivityLogs(JSONObject data) {
        try {
            if (!data.has("Caller") && data.has("UserId")) {
                data.put("Caller", data.get("UserId"));
            }
            if (!data.has("CmdletName") && data.has("Operation")) {
                data.put("CmdletName", data.get("Operation"));
            }
            if (!data.has("Succeeded") && data.has("ResultStatus")) {
                data.put("Succeeded", data.get("ResultStatus"));
            }
            if (!data.has("CmdletParameters") && data.has("Parameters")) {
                data.put("CmdletParameters", data.get("Parameters"));
            }
            if (!data.has("RunDate") && data.has("CreationTime")) {
                data.put("RunDate", String.valueOf(this.runDate.parse(data.getString("CreationTime"))
                        .getTime()));
            }
            // ObjectModified and Identity are overwritten unconditionally. JSONObject.get throws
            // when ObjectId or Id is missing, which skips the remaining steps, including
            // FullCommand; that failure is only logged.
            data.put("ObjectModified", data.get("ObjectId"));
            data.put("Identity", data.get("Id"));
            // FullCommand joins Operation and every parameter as " -Name Value"; for example,
            // Operation "Op" with parameters A=1 and B=2 gives "Op -A 1 -B 2". Parameters must be
            // an array of objects with string Name and Value.
            if (data.has("Parameters")) {
                StringBuilder sb = new StringBuilder();
                JSONArray array = data.getJSONArray("Parameters");
                sb.append(data.getString("Operation"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    sb.append(" -" + obj.getString("Name") + " " + obj.getString("Value"));
                }
                data.put("FullCommand", sb.toString());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    @Deprecated
    protected void addESData(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
        String tableName = table.getTableIndexName()
                .toLowerCase();
        Enumeration enu = rowsMap.keys();
        Hashtable<String, Integer> schema = table.getSchema();
        while (enu.hasMoreElements()) {
            Object key = enu.nextElement();
            DBTable.DBTableRow dbTableRow = rowsMap.get(key);
            ESDocument document = new ESDocument(tableName, "_doc", (String) dbTableRow.getPk());
            Object[] row = dbTableRow.getValues();
            Map<String, Object> source = new HashMap<>();
            for (String column : schema.keySet()) {
                int index = schema.get(column);
                // EMPTY slots are omitted from the document, and JSON objects and arrays are
                // stored as their text form.
                if (DBTable.EMPTY != row[index]) {
                    if (row[index] instanceof JSONObject) {
                        source.put(column, ((JSONObject) row[index]).toString());
                    } else if (row[index] instanceof JSONArray) {
                        source.put(column, ((JSONArray) row[index]).toString());
                    } else {
                        source.put(column, row[index]);
                    }
                }
            }
            document.setDocSource(source);
            this.esIndexer.indexRecord(document);
        }
    }
}
