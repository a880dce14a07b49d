/*
 * Runs one content-search generation for a mail report profile and reconciles what it stores. For
 * each target mailbox it lists the mail folders, adding nested child folders and the
 * recoverable-deletions folder, and pulls each folder's messages through either a delta request or
 * a plain messages request. Each message reaches updateData, which checks it against the profile's
 * rule and passes matches to the superclass. Per-folder delta links are kept in
 * O365MbxFoldersDeltaSync so later runs resume from them. Two updaters keep stored rows straight:
 * the static add for database result-map rows, and an Elasticsearch updater for per-profile
 * REPORT_PROFILE_ID lists and MAIL_ACTIONS tags.
 */
package com.calvodex.o365.server.security.content;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBChangeNotifier;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.token.TokenCredentials;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ReportProfileType;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.security.ContentSearchJob;

import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one profile run. It is both the lifecycle listener, whose isStopped reports
 * the job's stop flag, and the data listener, whose updateData gets each message. The mailbox and
 * folder fields are overwritten for each target and each folder, and updateData reads them, so
 * messages are tagged with whatever context run last set.
 */
public class MailContentListener extends ContentAbstractListener implements RestAPILifeCycleListener, RestAPIDataListener {
    /**
     * rule, jsonTransformer, job and messageApi stay null until run assigns them, and updateData
     * dereferences all four. Data must therefore arrive only after run has set them.
     */
    Rule rule = null;
    JSONTransformer jsonTransformer = null;
    ContentSearchJob job = null;
    RestAPIRequest messageApi = null;
    /**
     * Context for the current target and folder. mailboxUpn and parentFolderName are stamped onto
     * every matching message, and mailboxExtObjectId fills the {user_id} path value of the
     * single-message fetch.
     */
    private String mailboxUpn=null;
    private String mailboxExtObjectId = null;
    private String parentFolderName = null;
    private Long reportProfileId;
    /**
     * Key of the per-profile result-map table instance. For profile 42 it is
     * "REPORT_PROFILE_ID_42", and it is used to register, release and deregister that instance.
     */
    private String reportProfileIdInstance;
    /**
     * Taken once when the listener is built, so every row and document written in a run shares one
     * timestamp. It goes into LAST_UPDATED_TIME_FLAG, into the admin notification, and into the
     * generation status when any mail matched.
     */
    private Long lastModified=System.currentTimeMillis();
    /**
     * NEW_MAIL, MOVED_MAIL and DELETED_MAIL end MAIL_ACTIONS entries of the form
     * "<profileId>_<code>"; a move for profile 42 gives "42_1". DELTA_API and MESSAGES_API are the
     * GENERATION_TYPE values. The two groups reuse 0 and 1 but are never compared with each other.
     */
    public static final int NEW_MAIL=0,MOVED_MAIL=1,DELETED_MAIL=2,DELTA_API=0,MESSAGES_API=1;

    /**
     * Merges a batch of result-map rows with the stored rows in one fetch and one write. A row
     * whose INTERNET_MESSAGE_ID is EMPTY is matched by HASH_ID and only ever updated, never
     * inserted. Any other row is matched by INTERNET_MESSAGE_ID: it is inserted when absent,
     * updated in place when the folder is unchanged, or updated and marked "moved" when the folder
     * differs. An exception outside the per-row try drops the whole batch after logging.
     */
    public static void add(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
        try {
            Set<Object> pks = rowsMap.keySet();
            // Positions of these columns in each row's value array, taken from the table schema.
            int mId = table.getSchema().get("HASH_ID");
            int imId = table.getSchema().get("INTERNET_MESSAGE_ID");
            int pfId = table.getSchema().get("PARENT_FOLDER_ID");
            Hashtable<String,Integer> schema = table.getSchema();
            Set<Object> internetIds = new HashSet<>();
            Set<Object> messageIds= new HashSet<>();
            // The first pass splits the keys into two id sets, so the stored rows for both kinds
            // of match come back in a single query.
            for (Object o : pks) {
                DBTable.DBTableRow dbTableRow = rowsMap.get(o);
                Object[] row = dbTableRow.getValues();
                if (row[imId].equals(DBTable.EMPTY)) {
                    messageIds.add(row[mId]);
                } else {
                    internetIds.add(row[imId]);
                }
            }
            // The HASH_ID and INTERNET_MESSAGE_ID criteria are joined with OR. The table's default
            // criteria, which run sets to this profile's REPORT_PROFILE_ID for the result map, is
            // then joined with AND, so rows of other profiles are never read or changed.
            Criteria c = new Criteria(Column.getColumn(table.getTableName(), "HASH_ID"), messageIds.toArray(),
                    8);
            c = c.or(new Criteria(Column.getColumn(table.getTableName(), "INTERNET_MESSAGE_ID"), internetIds.toArray(),
                    8));
            Criteria defaultCriteria = table.getDefaultCriteria();
            if (defaultCriteria != null) {
                c = c.and(defaultCriteria);
            }
            // Every later lookup in this method searches this fetched DataObject in memory with
            // getRow instead of running another query.
            DataObject oldDo = CommonUtil.getPersistenceLite().get(table.getTableName(), c);
            // Collects rows that are not stored yet, so they are added in one call after the loop.
            DataObject newDo = new WritableDataObject();
            boolean IIDOnly = false;
            boolean multipleIID = false;
            boolean inCurrentSet = false;
            for (DBTable.DBTableRow dbTableRow : rowsMap.values()) {
                Object[] values = dbTableRow.getValues();
                Object messageId = values[mId];
                Object internetMessageId = values[imId];
                // Rows without an internet message id can only refresh an existing row found by
                // HASH_ID; with no stored row they are skipped silently.
                if (internetMessageId.equals(DBTable.EMPTY)) {
                    Row oldDoRow = oldDo.getRow(table.getTableName(), new Criteria(
                            Column.getColumn(table.getTableName(), "HASH_ID"), messageId, 0));
                    // A failure on one such row is logged and the loop goes on with the next row.
                    try {
                        if (oldDoRow != null) {
                            for(String s : schema.keySet()) {
                                int i = schema.get(s);
                                if (DBTable.EMPTY != values[i]) {
                                    oldDoRow.set(s, values[i]);
                                }
                            }
                            oldDo.updateRow(oldDoRow);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE,"",e);
                    }
                }
                else {
                    // Rows that carry an internet message id are matched on that id, so the same
                    // mail under a new HASH_ID still finds its earlier row.
                    Row oldDoRow = oldDo.getRow(table.getTableName(), new Criteria(Column.getColumn(table.getTableName(), "INTERNET_MESSAGE_ID"), internetMessageId, 0));
                    boolean newRow=false;
                    // No stored row: a new Row is built from the non-EMPTY values and queued in
                    // newDo. The continue skips the folder comparison, which needs a stored row.
                    if(oldDoRow == null ) {
                        oldDoRow= new Row(table.getTableName());
                        for(String s : schema.keySet()) {
                            int i = schema.get(s);
                            // EMPTY marks a column the incoming row leaves unset, so the stored
                            // value is kept instead of being overwritten.
                            if (!DBTable.EMPTY.equals(values[i])) {
                                oldDoRow.set(s, values[i]);
                            }
                        }
                        newDo.addRow(oldDoRow);
                        continue;
                    }
                    // Same PARENT_FOLDER_ID as stored: a plain field update, with REMOVED taking
                    // whatever the incoming row carries.
                    if(oldDoRow.get("PARENT_FOLDER_ID").equals(values[pfId])) {
                        for(String s : schema.keySet()) {
                            int i = schema.get(s);
                            if (!DBTable.EMPTY.equals(values[i])) {
                                oldDoRow.set(s, values[i]);
                            }
                        }
                        oldDo.updateRow(oldDoRow);
                        continue;
                    }
                    else {
                        // Different folder: the values are copied first and REMOVED is set to
                        // "moved" afterwards, so "moved" wins over any incoming REMOVED value. A
                        // row stored under folder F1 that arrives with F2 ends with
                        // PARENT_FOLDER_ID F2 and REMOVED "moved".
                        for(String s : schema.keySet()) {
                            int i = schema.get(s);
                            if (!DBTable.EMPTY.equals(values[i])) {
                                oldDoRow.set(s, values[i]);
                            }
                        }
                        oldDoRow.set("REMOVED","moved");
                        oldDo.updateRow(oldDoRow);
                    }
                }
            }
            // Additions happen only when new rows exist, while update runs for every batch to
            // write the in-place changes made on oldDo.
            if (!newDo.isEmpty()) {
                CommonUtil.getPersistenceLite().add(newDo);
            }
            CommonUtil.getPersistenceLite().update(oldDo);
        } catch (Exception e) {
            // The exception is logged with the table name and not rethrown, so the caller carries
            // on as if the batch was written.
            logger.log(Level.INFO, table.getTableName() + ":" + e.getMessage(), e);
        }
    }

    /**
     * Called for each message collected for the current folder. The data is transformed and tagged
     * with the folder name. A full message is checked with rule.validate. A message without
     * createdDateTime is first checked with rule.validatePartially and, if it passes, fetched in
     * full through messageApi and then validated. Matches raise the job count, get mailbox and
     * account fields, and go to the superclass.
     */
    @Override
    public void updateData(JSONObject data) {
            try {
                try {
                    // A transform failure is only logged, so the message goes on in the shape it
                    // arrived in.
                    jsonTransformer.transformInOld(data);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "", e);
                }
                // Set before validation, so the folder name is part of the object the rule checks.
                data.put("parentFolderName", parentFolderName);
                if (data.has("createdDateTime")) {
                    if (rule.validate(data)) {
                        // The job count later decides, in run's finally block, whether the admin
                        // is notified and whether lastModified is recorded in the generation
                        // status.
                        job.increaseCount();
                        data.put("mailBoxUpn", mailboxUpn);
                        data.put("reportProfileId", auditProps.getLong("REPORT_PROFILE_ID"));
                        // The account id is put under both o365accountid and O365_ACCOUNT_ID, so
                        // either key finds it.
                        data.put("o365accountid", auditProps.getLong("O365_ACCOUNT_ID"));
                        data.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
                        super.updateData(data);
                    }
                } else if (rule.validatePartially(data)) {
                    // Partial data: fetch the full message before validating
                    messageApi.setPathValue("{user_id}", mailboxExtObjectId);
                    // The message id comes from the partial object's "id"; when that is missing
                    // the path value is null.
                    messageApi.setPathValue("{message_id}", data.optString("id", null));
                    // This replaces the partial payload, so the parentFolderName is added to the
                    // fetched object again.
                    data = MSRestAPIDataCollector.getObject(messageApi);
                    data.put("parentFolderName", parentFolderName);
                    // The fetched object reaches the rule without jsonTransformer.transformInOld;
                    // only the folder name is added to it.
                    if (rule.validate(data)) {
                        job.increaseCount();
                        data.put("mailBoxUpn", mailboxUpn);
                        data.put("reportProfileId", auditProps.getLong("REPORT_PROFILE_ID"));
                        data.put("o365accountid", auditProps.getLong("O365_ACCOUNT_ID"));
                        data.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
                        super.updateData(data);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a failed message fetch, is logged and only this message
                // is lost; collection of the folder goes on.
                logger.log(Level.SEVERE, "", e);
            }
    }

    @Override
    public void run() {
        // Set to STOPPED, SUCCESS or ERROR below and passed to updateProfileGenerationStatus in
        // the finally block.
        String status = null;
        try {
            reportProfileId = auditProps.getLong("REPORT_PROFILE_ID");
            reportProfileIdInstance = "REPORT_PROFILE_ID_" + reportProfileId;
            // The job is taken from the shared ContentSearchQueue.jobReference map by profile id.
            // The catch and finally blocks use it as well.
            job = ContentSearchQueue.jobReference.get(reportProfileId);
            job.setReportProfileType(ReportProfileType.getReportProfileType(ProfileConstants.MAIL_CONTENT_PROFILE.intValue()));
            job.setRunning(true);
            getQueueProps();
            // Only one TABLE_DETAILS key is used here, the first one JSONObject's key iterator
            // returns. The finally block releases the instances of all keys.
            String tableName=auditProps.getJSONObject("TABLE_DETAILS").keys().next().toString();
            JSONObject tableDetails = (JSONObject) auditProps.getJSONObject("TABLE_DETAILS").get(tableName);
            DBTable dbTable = queue.getRegisteredTableWithInstance(tableName,tableDetails.optString("DB_TABLE_INSTANCE_ID"));
            // getUpdater picks the Elasticsearch updater when ES is enabled, and DefaultDBUpdater
            // otherwise.
            dbTable.setDbTableUpdater(getUpdater());
            if (!ProductHandler.isESEnabled) {
                // Without ES, this notifier is stored in the inherited dbChangeNotifier field. Its
                // row callbacks turn mail-table changes into result-map rows through
                // newMailsListener and oldMailsListener.
                dbChangeNotifier = new DBChangeNotifier() {
                    @Override
                    public boolean rowAdd(String table, Object row) {
                        newMailsListener(table, row);
                        return false;
                    }

                    @Override
                    public boolean rowUpdate(DBTable table, Object oldRow, Object newRow, Object[] values) {
                        // oldMailsListener takes the new row second and the old row third, so the
                        // arguments are swapped on purpose to match its parameter order.
                        oldMailsListener(table, (Row) newRow, (Row) oldRow, values);
                        return false;
                    }

                    @Override
                    public boolean columnUpdate(String table, String column, Object oldRow, Object oldValue, Object newValue) {
                        // Only a PARENT_FOLDER_ID change is logged here; the result-map row for a
                        // move comes from rowUpdate.
                        if (column.equalsIgnoreCase("PARENT_FOLDER_ID")) {
                            logger.info("Mail Moved");
                        }
                        return false;
                    }

                    @Override
                    public boolean notifyUpdateColumn() {
                        return false;
                    }

                    @Override
                    public boolean notifyAddRow() {
                        return true;
                    }

                    @Override
                    public boolean notifyUpdateRow() {
                        return true;
                    }
                };
            }
            Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
            // The result map is registered under the per-profile instance, and the finally block
            // releases and deregisters that same key.
            DBTable dbTableResultMap= queue.registerTableWithInstance("O365ReportProfileResultMap",reportProfileIdInstance);
            dbTableResultMap.setColumnAttribute("HASH_ID","uniqueId");
            dbTableResultMap.setColumnAttribute("REPORT_PROFILE_ID","reportProfileId");
            dbTableResultMap.setColumnAttribute("PARENT_FOLDER_ID","reportProfileId");
            dbTableResultMap.setColumnAttribute("INTERNET_MESSAGE_ID","internetMessageId");
            dbTableResultMap.setColumnAttribute("LAST_UPDATED_TIME_FLAG","LAST_UPDATED_TIME_FLAG");
            dbTableResultMap.setColumnAttribute("REMOVED", "@removed");
            dbTableResultMap.setPkColumn("MESSAGE_ID");
            Criteria defaultCriteria=new Criteria(Column.getColumn("O365ReportProfileResultMap","REPORT_PROFILE_ID"),reportProfileId,0);
            // This default criteria is what add joins with AND, so its reads stay within this
            // profile's rows.
            dbTableResultMap.setDefaultCriteria(defaultCriteria);
            // Result-map batches are merged by the static add through this updater.
            dbTableResultMap.setDbTableUpdater(getMailsTableUpdater(reportProfileId));
            RestAPIRequest mailDelta = RestAPIUtil.getRestAPIRequest("MAIL_DELTA", accountId);
            RestAPIRequest folderReq = RestAPIUtil.getRestAPIRequest("MAILBOX_FOLDERS", accountId);
            String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
            RestAPIRequest childFolderReq = RestAPIUtil.getRestAPIRequest("MAILBOX_CHILD_FOLDERS", accountId);
            RestAPIRequest recoverableFolderReq = RestAPIUtil.getRestAPIRequest("GET_MAILBOX_FOLDER", accountId);
            messageApi = RestAPIUtil.getRestAPIRequest("GET_MESSAGE", accountId);
            TokenCredentials tokenCredentials = messageApi.getTokenClass();
            int generationType = DELTA_API;
            // Azure China: use the messages API and drop moved/deleted notifications
            if (env != null && env.equals(Environment.azureChina.getEnvironmentName())) {
                generationType = MESSAGES_API;
                if(auditProps.has("NOTIFY_EVENTS")) {
                    JSONArray events = new JSONArray(auditProps.optString("NOTIFY_EVENTS", null));
                    events = JSONUtil.removeAll(events, new JSONArray("[\"moved\",\"deleted\"]"));
                    if (events.length() > 0) {
                        auditProps.put("NOTIFY_EVENTS",events);
                    } else {
                        auditProps.remove("NOTIFY_EVENTS");
                        auditProps.put("EMAIL_ALERT",false);
                    }
                }
            }
            // The chosen mode is recorded in auditProps for this run.
            auditProps.put("GENERATION_TYPE", generationType);
            if(mailDelta.getName().equalsIgnoreCase("GRAPH_API")) {
                mailDelta.setEndpoint(Environment.getEnvironmentName(env).msGraph());
                mailDelta.setUrl(mailDelta.getUrl().replace("https://graph.microsoft.com",mailDelta.getEndpoint()));
            }
            // The child-folder request is switched together with folderReq, based on folderReq's
            // name rather than its own.
            if(folderReq.getName().equalsIgnoreCase("GRAPH_API")) {
                folderReq.setEndpoint(Environment.getEnvironmentName(env).msGraph());
                folderReq.setUrl(folderReq.getUrl().replace("https://graph.microsoft.com", folderReq.getEndpoint()));
                childFolderReq.setEndpoint(Environment.getEnvironmentName(env).msGraph());
                childFolderReq.setUrl(childFolderReq.getUrl().replace("https://graph.microsoft.com", childFolderReq.getEndpoint()));
            }
            if(recoverableFolderReq.getName().equalsIgnoreCase("GRAPH_API")) {
                recoverableFolderReq.setEndpoint(Environment.getEnvironmentName(env).msGraph());
                recoverableFolderReq.setUrl(recoverableFolderReq.getUrl().replace("https://graph.microsoft.com", recoverableFolderReq.getEndpoint()));
            }
            // One token, issued for mailDelta's endpoint, goes into the BEARER_TOKEN header of all
            // four requests. The folder and recoverable-folder requests also get tokenCredentials
            // set.
            String token = tokenCredentials.getToken(mailDelta.getEndpoint());
            mailDelta.setHeader("BEARER_TOKEN", token);
            // Asks the service to page results at up to 250 items.
            mailDelta.setHeader("Prefer", "odata.maxpagesize=250");
            folderReq.setHeader("BEARER_TOKEN", token);
            folderReq.setTokenClass(tokenCredentials);
            childFolderReq.setHeader("BEARER_TOKEN",token);
            childFolderReq.setTokenClass(tokenCredentials);
            messageApi.setHeader("BEARER_TOKEN",token);
            recoverableFolderReq.setHeader("BEARER_TOKEN", token);
            recoverableFolderReq.setTokenClass(tokenCredentials);
            // Cloned before any per-target path values are set, so in messages mode each target
            // rebuilds mailDelta from this clean template.
            RestAPIRequest mailDeltaBase = mailDelta.clone();
            ArrayList<JSONObject> targets = ProfileHandler.getProfileTargets(auditProps.getLong("REPORT_PROFILE_ID"));
            rule = RuleUtil.getRuleById(Long.valueOf(auditProps.getLong("RULE_ID")));
            // The rule and transformer are loaded before the first collection, because updateData
            // dereferences both.
            jsonTransformer = ProfileHandler.getJSONTransformer((Long) auditProps.get("PROFILE_ID"));
            // Per target: an MSRestAPIException ends the whole run, while other failures are
            // logged and the next target is tried. In that case this target's delta links are not
            // saved.
            for (JSONObject target : targets) {
                try {
                    logger.log(Level.FINE, "Content Search Profile " + reportProfileId + " target - " + target);
                    mailboxUpn = target.optString("USER_PRINCIPAL_NAME", null);
                    mailboxExtObjectId = target.optString("OBJECT_ID", null);
                    Criteria c = new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "REPORT_PROFILE_ID"), reportProfileId, 0);
                    c = c.and(new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "OBJECT_ID"), mailboxExtObjectId, 0));
                    // Stored delta rows for this profile and mailbox are loaded into
                    // folderDeltaMap, keyed by MAILBOX_FOLDER_ID, with each row converted to JSON.
                    DataObject deltaDo = CommonUtil.getPersistenceLite().get("O365MbxFoldersDeltaSync",c);
                    JSONObject folderDeltaMap = new JSONObject();
                    if(!deltaDo.isEmpty()) {
                        Iterator<Row> deltas = deltaDo.getRows("O365MbxFoldersDeltaSync");
                        while (deltas.hasNext()) {
                            Row r = deltas.next();
                            folderDeltaMap.put((String) r.get("MAILBOX_FOLDER_ID"), DBUtil.rowToJson(r));
                        }
                    }
                    folderReq.setPathValue("{user_id}", mailboxExtObjectId);
                    mailDelta.setPathValue("{user_id}", mailboxExtObjectId);
                    childFolderReq.setPathValue("{user_id}", mailboxExtObjectId);
                    recoverableFolderReq.setPathValue("{user_id}", mailboxExtObjectId);
                    recoverableFolderReq.setPathValue("{folder_id}","recoverableitemsdeletions");
                    // Messages mode drops everything from "/delta" on, so ".../messages/delta"
                    // becomes ".../messages".
                    if(generationType == MESSAGES_API) {
                        mailDelta = mailDeltaBase.clone();
                        mailDelta.setPathValue("{user_id}", mailboxExtObjectId);
                        mailDelta.setUrl(mailDelta.getUrl().split("/delta")[0]);
                        // For profiles that are not temporary, only mails created after the newest
                        // stored one are asked for, using the yyyy-MM-dd'T'HH:mm:ss'Z' UTC text
                        // from getLatestMailTime. A null time means no filter, so every message is
                        // fetched.
                        if(!auditProps.optBoolean("IS_TEMPORARY", false)) {
                            String lastMailTime = getLatestMailTime(mailboxUpn, reportProfileId, accountId);
                            if(lastMailTime != null) {
                                mailDelta.setQuery("$filter", "createdDateTime gt " + lastMailTime);
                            }
                        }
                    }
                    // The call runs on a clone so folderReq keeps its path values. The clone's
                    // final BEARER_TOKEN header is copied back, so the next target starts with it.
                    RestAPIRequest folderRequestClone = folderReq.clone();
                    JSONArray folders = MSRestAPIDataCollector.getObjects(folderRequestClone);
                    folderReq.setHeader("BEARER_TOKEN", folderRequestClone.getHeadersMap().get("BEARER_TOKEN"));
                    // getChildFolders appends nested folders at every depth after the top-level
                    // ones.
                    folders = getChildFolders(folders, childFolderReq);
                    RestAPIRequest recoverableFolderReqClone = recoverableFolderReq.clone();
                    // The recoverable-deletions folder is appended last and is collected like any
                    // other folder.
                    folders.put(MSRestAPIDataCollector.getObject(recoverableFolderReqClone));
                    recoverableFolderReq.setHeader("BEARER_TOKEN", recoverableFolderReqClone.getHeadersMap().get("BEARER_TOKEN"));
                    // The folder loop checks the job's stop flag before each folder, so a stop
                    // takes effect between folders.
                    for (int i = 0; i < folders.length() && !job.isStopped(); i++) {
                        JSONObject folder = folders.getJSONObject(i);
                        logger.info(folder.toString());
                        try {
                            mailDelta.setPathValue("{folder_id}", folder.optString("id", null));
                            // The folder path value and name are set before collectData, because
                            // updateData reads parentFolderName for every message it gets.
                            this.parentFolderName = folder.optString("displayName", null);
                            if (folderDeltaMap.has(folder.optString("id", null))) {
                                RestAPIRequest mailDeltaClone = mailDelta.clone();
                                // Only delta mode resumes from the stored DELTA_URL. Messages mode
                                // keeps the filtered messages URL even when a link is stored.
                                if (generationType == DELTA_API) {
                                    mailDeltaClone.setUrl(folderDeltaMap.getJSONObject(folder.optString("id", null)).optString("DELTA_URL", null));
                                }
                                JSONObject deltaDetails = MSRestAPIDataCollector.collectData(mailDeltaClone, this);
                                // The new DELTA_LINK replaces the stored one in the map, and delta
                                // mode saves it after the loop.
                                folderDeltaMap.getJSONObject(folder.optString("id", null)).put("DELTA_URL", deltaDetails.optString("DELTA_LINK", null));
                            } else {
                                logger.log(Level.INFO, "Content Search Profile " + reportProfileId + " delta token not available");
                                JSONObject deltaDetails = MSRestAPIDataCollector.collectData(mailDelta.clone(), this);
                                folderDeltaMap.put(folder.optString("id", null), new JSONObject().put("DELTA_URL", deltaDetails.optString("DELTA_LINK", null)));
                            }
                        } catch (MSRestAPIException me) {
                            // SyncStateNotFound means the stored link cannot be resumed, so the
                            // folder is collected again from the template URL and the new link is
                            // kept. Any other API error is rethrown and ends the whole run.
                            if (!me.getErrorCode().equalsIgnoreCase("SyncStateNotFound")) {
                                logger.log(Level.INFO, "Exception getting mails:::", me);
                                throw me;
                            }
                            logger.log(Level.INFO, "Content Search Profile " + reportProfileId + " delta token expired retrying full sync");
                            JSONObject deltaDetails = MSRestAPIDataCollector.collectData(mailDelta.clone(), this);
                            folderDeltaMap.put(folder.optString("id", null), new JSONObject().put("DELTA_URL", deltaDetails.optString("DELTA_LINK", null)));
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception getting mails:::", e);
                            // Other exceptions are rethrown to the target-level catch, which logs
                            // them and moves to the next target without saving this target's
                            // links.
                            throw e;
                        }
                    }
                    if(generationType == DELTA_API) {
                        Iterator<String> keys = folderDeltaMap.keys();
                        while (keys.hasNext()) {
                            String id = keys.next();
                            Row row = deltaDo.getRow("O365MbxFoldersDeltaSync", new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "MAILBOX_FOLDER_ID"), id, 0));
                            JSONObject folderDetails = folderDeltaMap.getJSONObject(id);
                            if (row != null) {
                                row.set("DELTA_URL", folderDetails.get("DELTA_URL"));
                                deltaDo.updateRow(row);
                            } else if (!folderDetails.has("DELTA_URL")) {
                                logger.log(Level.INFO, "Delta URL not available for folder :: " + folderDetails.toString());
                            } else {
                                row = new Row("O365MbxFoldersDeltaSync");
                                row.set("DELTA_URL", folderDetails.get("DELTA_URL"));
                                row.set("MAILBOX_FOLDER_ID", id);
                                row.set("OBJECT_ID", mailboxExtObjectId);
                                row.set("REPORT_PROFILE_ID", reportProfileId);
                                // The folder id is also written as MAILBOX_FOLDER_NAME.
                                row.set("MAILBOX_FOLDER_NAME", id);
                                row.set("O365_ACCOUNT_ID", accountId);
                                deltaDo.addRow(row);
                            }
                        }
                        // One update writes both the changed rows and the added rows.
                        CommonUtil.getPersistenceLite().update(deltaDo);
                    }
                } catch (MSRestAPIException msRestAPIException){
                    // Rethrown so an API error stops the remaining targets and reaches the outer
                    // catch, which marks the run as ERROR.
                    throw msRestAPIException;
                }catch (Exception e) {
                    logger.log(Level.INFO, "Exception getting folders:::", e);
                }
            }
            // countIds is reset once all targets are done.
            countIds=0;
            if (job.isStopped()) {
                status = "STOPPED";
            } else {
                status = "SUCCESS";
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Report Profile Id:" + reportProfileId + " Profile Name:" + auditProps.optString("REPORT_PROFILE_NAME"), e);
            // The message key depends on the error. MSRestAPIException gives its own custom
            // message. RestAPIException is wrapped in an MSRestAPIException with code -1 to get
            // one. Connect timeouts and unknown hosts share a fixed key, and anything else gets
            // the generic key.
            String errorMessage = "o365.job.unexpected_exception";
            if (e instanceof MSRestAPIException) {
                errorMessage = ((MSRestAPIException) e).getCustomMessage();
            } else if(e instanceof RestAPIException) {
                errorMessage = new MSRestAPIException(-1, e.getMessage(), ((RestAPIException) e).getException()).getCustomMessage();
            } else if (e instanceof ConnectTimeoutException || e instanceof UnknownHostException) {
                errorMessage = "o365.rest_api.exception.connection_timed_out";
            }
            // The job is failed here, but the finally block below still runs, so completeJob and
            // the status update with ERROR follow.
            job.completeJobWithError(errorMessage, true);
            status = "ERROR";
        } finally {
            // Every DB_TABLE_INSTANCE_ID listed in TABLE_DETAILS is released. A JSON failure here
            // is logged and the rest of the cleanup still runs.
            try {
                JSONObject tables = auditProps.getJSONObject("TABLE_DETAILS");
                Iterator<String> it = tables.keys();
                while (it.hasNext()) {
                    String tableName = it.next();
                    JSONObject tableDetails = tables.getJSONObject(tableName);
                    queue.updateTableInstance(tableDetails.optString("DB_TABLE_INSTANCE_ID", null));
                }
            } catch (JSONException e) {
                logger.log(Level.INFO, "Update Table", e);
            }
            queue.updateTableInstance(this.reportProfileIdInstance);
            if(ProductHandler.isESEnabled){
                // In ES mode the indexer is flushed, waited on and destroyed, and then the thread
                // pauses 5000 ms before notification and status update.
                this.esIndexer.flush();
                this.esIndexer.waitForCompletion();
                this.esIndexer.destroy();
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    logger.log(Level.INFO, "Thread interrupted while update content search data : ",e);
                }
            }
            try {
                // The admin is notified only when at least one mail matched in this run.
                if(job.getCount()>0){
                new EmailNotificationHandler().notifyAdmin(reportProfileId,lastModified,auditProps);
                }
                // Profiles below base version 2 are raised to 2 after each run. If
                // BASE_REPORT_PROFILE_VERSION is missing, getLong throws and the catch below logs
                // it.
                if(auditProps.getLong("BASE_REPORT_PROFILE_VERSION")<2){
                    ProfileHandler.updateBaseReportProfileVersion(reportProfileId,2);
                }
            }catch (Exception e){
                logger.log(Level.INFO,"Exception in notification",e);
            }
            queue.deRegisterTableWithInstance(this.reportProfileIdInstance);
            job.completeJob();
            // The generation time is recorded only when something matched; otherwise null is
            // passed.
            ProfileHandler.updateProfileGenerationStatus(reportProfileId, job.getGenerationId(), status,job.getCount()>0?lastModified:null);
            logger.log(Level.FINE, "Content Search Profile " + reportProfileId + " profile generation completed");
        }
    }

    /**
     * Adds child folders depth first after the given list. For [A(childFolderCount 2), B(0)],
     * where A holds A1(1) and A2, and A1 holds A11, the result is [A, B, A1, A2, A11]. A folder
     * without childFolderCount makes getInt throw, and the exception goes to the caller.
     */
    private JSONArray getChildFolders(JSONArray folders, RestAPIRequest childFolderReq) throws Exception {
        int originalLength = folders.length();
        for (int i =0 ; i < originalLength; i++) {
            JSONObject folder = folders.getJSONObject(i);
            if (folder.getInt("childFolderCount") > 0) {
                logger.info("Child folder found for - " + folder.optString("id", null));
                // childFolderReq is shared across recursion levels. Each level sets {folder_id}
                // and clones before the fetch, and the fetch completes before the recursive call
                // changes the path again.
                childFolderReq.setPathValue("{folder_id}", folder.optString("id", null));
                RestAPIRequest childFolderReqClone = childFolderReq.clone();
                JSONArray data = getChildFolders(MSRestAPIDataCollector.getObjects(childFolderReqClone), childFolderReq);
                // The clone's final bearer token is copied back so later fetches at this level
                // start with it.
                childFolderReq.setHeader("BEARER_TOKEN", childFolderReqClone.getHeadersMap().get("BEARER_TOKEN"));
                // The concatenated array replaces folders, but the loop bound stays fixed.
                // Appended children are not visited again, as their own children were already
                // fetched by the recursion.
                folders = com.calvodex.ads.fw.util.JSONUtil.concatJSONArray(folders, data);
            }
        }
        return folders;
    }
    /**
     * Only the Hashtable overload does work, by passing the batch to the static add. The
     * Collection overload does nothing and the single-row overload returns null.
     */
    private DBTableUpdater getMailsTableUpdater(Long reportProfileId) {
        return new DBTableUpdater() {
            private Long id = reportProfileId;

            @Override
            public void addOrUpdate(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
                MailContentListener.add(table, rowsMap);
            }

            @Override
            public void addOrUpdate(DBTable table, Collection<DBTable.DBTableRow> rows) {

            }

            @Override
            public Object addOrUpdate(DBTable table, DBTable.DBTableRow row) {
                return null;
            }
        };
    }

    @Override
    public boolean isStopped() {
        return this.job.isStopped();
    }

    /**
     * Turns a newly added mail row into a result-map row keyed by HASH_ID, with REMOVED set to
     * "new" and LAST_UPDATED_TIME_FLAG set to this run's lastModified. The row is queued on this
     * profile's result-map instance, whose updater was set in run.
     */
    private void newMailsListener(String table, Object data) {
        Row row = (Row) data;
        DBTable dbTable = queue.getRegisteredTableWithInstance("O365ReportProfileResultMap", this.reportProfileIdInstance);
        // Each schema slot is filled, because the switch default writes EMPTY for every other
        // column, and add then leaves those columns unchanged.
        Object[] objects = new Object[dbTable.getSchema().size()];
        Hashtable<String, Integer> hashtable = dbTable.getSchema();
        for (String s : hashtable.keySet()) {
            switch (s) {
                case "HASH_ID":
                    objects[hashtable.get(s)] = row.get("HASH_ID");
                    break;
                case "REPORT_PROFILE_ID":
                    objects[hashtable.get(s)] = reportProfileId;
                    break;
                case "INTERNET_MESSAGE_ID":
                    objects[hashtable.get(s)] = row.get("INTERNET_MESSAGE_ID");
                    break;
                case "REMOVED":
                    objects[hashtable.get(s)] = "new";
                    break;
                case "PARENT_FOLDER_ID":
                    objects[hashtable.get(s)] = row.get("PARENT_FOLDER_ID");
                    break;
                case "LAST_UPDATED_TIME_FLAG":
                    objects[hashtable.get(s)] = lastModified;
                    break;
                default:
                    objects[hashtable.get(s)] = DBTable.EMPTY;
            }
        }
        Object pk = objects[hashtable.get("HASH_ID")];
        DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(pk, objects, false);
        this.queue.addTableRow(dbTable, dbTableRow, pk);
    }

    /**
     * Builds a result-map row for an updated mail. HASH_ID and PARENT_FOLDER_ID come from the row
     * passed third, while INTERNET_MESSAGE_ID and REMOVED come from the incoming values. The
     * values are looked up through the mail table's own schema.
     */
    private void oldMailsListener(DBTable table,Row newRow,Row row,Object[] values) {
        DBTable dbTable = queue.getRegisteredTableWithInstance("O365ReportProfileResultMap", this.reportProfileIdInstance);
        Object[] objects = new Object[dbTable.getSchema().size()];
        Hashtable<String, Integer> hashtable = dbTable.getSchema();
        Hashtable<String, Integer> schema = table.getSchema();
        for (String s : hashtable.keySet()) {
            switch (s) {
                case "HASH_ID":
                    objects[hashtable.get(s)] = row.get("HASH_ID");
                    break;
                case "REPORT_PROFILE_ID":
                    objects[hashtable.get(s)] = reportProfileId;
                    break;
                case "INTERNET_MESSAGE_ID":
                    objects[hashtable.get(s)] = values[schema.get("INTERNET_MESSAGE_ID")];
                    break;
                case "REMOVED":
                    // An EMPTY REMOVED value becomes "new". Otherwise the value is parsed as JSON
                    // and its "reason" is kept, so {"reason":"deleted"} gives "deleted". If
                    // parsing fails, the error is logged and the slot keeps its initial null.
                    Object v = values[schema.get("REMOVED")];
                    if (DBTable.EMPTY.equals(v)) {
                        objects[hashtable.get(s)] = "new";
                    } else {
                        try {
                            JSONObject rem = new JSONObject(v.toString());
                            objects[hashtable.get(s)] = rem.get("reason");
                        } catch (JSONException e) {
                            logger.log(Level.SEVERE, "", e);
                        }
                    }
                    break;
                case "PARENT_FOLDER_ID":
                    objects[hashtable.get(s)] = row.get("PARENT_FOLDER_ID");
                    break;
                case "LAST_UPDATED_TIME_FLAG":
                    objects[hashtable.get(s)] = lastModified;
                    break;
                default:
                    objects[hashtable.get(s)] = DBTable.EMPTY;
            }
        }
        Object pk = objects[hashtable.get("HASH_ID")];
        DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(pk, objects, false);
        this.queue.addTableRow(dbTable, dbTableRow, pk);
    }

    /**
     * With ES enabled, batches are merged into existing Elasticsearch documents that share
     * internet message ids. Otherwise DefaultDBUpdater handles them.
     */
    private DBTableUpdater getUpdater() {
        if (ProductHandler.isESEnabled) {
            return new DBTableUpdater() {
                @Override
                public void addOrUpdate(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
                    // Existing documents are fetched by the batch's internet message ids, sorted
                    // by LAST_MODIFIED_DATE_TIME ascending. If a HASH_ID repeats, the later, more
                    // recently modified result overwrites the earlier one in hashIdVsSource.
                    ReportQuery query = QueryUtil.getReportQuery(true);
                    query.setBaseTable(table.getTableIndexName(), table.getPkColumn());
                    query.addSelectColumn(new DBColumn(table.getTableIndexName(), "HASH_ID"));
                    query.addSelectColumn(new DBColumn(table.getTableIndexName(), "INTERNET_MESSAGE_ID"));
                    query.addSelectColumn(new DBColumn(table.getTableIndexName(), "PARENT_FOLDER_ID"));
                    query.addSelectColumn(new DBColumn(table.getTableIndexName(), "REPORT_PROFILE_ID"));
                    query.addSelectColumn(new DBColumn(table.getTableIndexName(), "MAIL_ACTIONS"));
                    query.addSelectColumn(new DBColumn(table.getTableIndexName(), "LAST_UPDATED_TIME_FLAG"));
                    int imId = table.getSchema().get("INTERNET_MESSAGE_ID");
                    ArrayList<Object> messageIds = new ArrayList<>();
                    for (DBTable.DBTableRow dbTableRow : rowsMap.values()) {
                        Object[] row = dbTableRow.getValues();
                        messageIds.add(row[imId]);
                    }
                    Criteria criteria = new Criteria(Column.getColumn(table.getTableIndexName(), "INTERNET_MESSAGE_ID"), messageIds.toArray(), 8);
                    query.setCriteria(criteria);
                    DBColumn sortCol = new DBColumn(table.getTableIndexName(), "LAST_MODIFIED_DATE_TIME");
                    sortCol.setSortAsc(true);
                    query.addSortColumn(sortCol);
                    QueryResult result = query.execute();
                    Map<String, Map<String, Object>> hashIdVsSource = new HashMap<>();
                    while (result.next()) {
                        hashIdVsSource.put(result.getAsString("HASH_ID"), result.getAsMap());
                    }
                    String tableName = table.getTableName().toLowerCase();
                    Enumeration enu = rowsMap.keys();
                    Hashtable<String, Integer> schema = table.getSchema();
                    while (enu.hasMoreElements()) {
                        boolean isUpdate = false;
                        Object key = enu.nextElement();
                        DBTable.DBTableRow dbTableRow = rowsMap.get(key);
                        ESDocument document = new ESDocument(tableName, "_doc", (String) dbTableRow.getPk());
                        Object[] row = dbTableRow.getValues();
                        Map<String, Object> source = new HashMap<>();
                        // EMPTY columns are left out of the document source, so updates do not
                        // overwrite them.
                        for (String column : schema.keySet()) {
                            int index = schema.get(column);
                            if (DBTable.EMPTY != row[index]) {
                                source.put(column, row[index]);
                            }
                        }
                        String pkValue = (String) source.get("HASH_ID");
                        Map<String, ArrayList> idsToUpdate = new HashMap<>();
                        // A mail counts as deleted when REMOVED is present and not null.
                        boolean isDeleted = source.containsKey("REMOVED") && source.get("REMOVED") != null;
                        // New HASH_ID: an older document with the same internet message id, this
                        // profile and a different HASH_ID is a previous copy of the mail. Example:
                        // profile 42 mail moves from F1 to F2. The old document's [42, 7] becomes
                        // [7], and the new document gets MAIL_ACTIONS ["42_1"], or ["42_2"] if it
                        // was deleted.
                        if (!hashIdVsSource.containsKey(pkValue)) {
                            source.put("REPORT_PROFILE_ID", new Object[]{reportProfileId});
                            Map<String, Object> finalSource = null;
                            for (String hashId : hashIdVsSource.keySet()) {
                                Map<String, Object> oldSource = hashIdVsSource.get(hashId);
                                ArrayList reportProfileIds = (ArrayList) oldSource.get("REPORT_PROFILE_ID");
                                // The match needs a different HASH_ID, so an older copy of the
                                // mail in another folder is found and loses this profile.
                                if (oldSource.get("INTERNET_MESSAGE_ID").equals(source.get("INTERNET_MESSAGE_ID")) && reportProfileIds.contains(reportProfileId.intValue()) && !oldSource.get("HASH_ID").equals(source.get("HASH_ID"))) {
                                    // Integer.valueOf selects remove(Object), so the id value is
                                    // removed and not the element at that index.
                                    reportProfileIds.remove(Integer.valueOf(reportProfileId.intValue()));
                                    idsToUpdate.put(hashId, reportProfileIds);
                                    finalSource = oldSource;
                                }
                            }
                            // With no earlier copy, or one in the same folder, the mail is tagged
                            // as new, or as deleted when REMOVED is set. When several copies
                            // match, the last one found decides.
                            if (finalSource != null && !finalSource.get("PARENT_FOLDER_ID").equals(source.get("PARENT_FOLDER_ID"))) {
                                ArrayList<String> actions = new ArrayList<>();
                                actions.add(reportProfileId + "_" + (isDeleted?DELETED_MAIL:MOVED_MAIL));
                                source.put("MAIL_ACTIONS", actions);
                            } else {
                                source.put("REPORT_PROFILE_ID", new Object[]{reportProfileId});
                                ArrayList<String> actions = new ArrayList<>();
                                actions.add(reportProfileId + "_" + (isDeleted?DELETED_MAIL:NEW_MAIL));
                                source.put("MAIL_ACTIONS", actions);
                            }
                            // For profile 42 this becomes "42_" followed by this run's
                            // lastModified in milliseconds.
                            source.put("LAST_UPDATED_TIME_FLAG", new Object[]{reportProfileId + "_" + lastModified});
                        } else {
                            // Known HASH_ID: the profile is added to the document's list if
                            // missing, and this profile's MAIL_ACTIONS entry is replaced.
                            // ["7_0","42_0"] with a deletion becomes ["7_0","42_2"]. This branch
                            // never writes MOVED_MAIL.
                            isUpdate = true;
                            Map<String, Object> oldSource = hashIdVsSource.get(pkValue);
                            List<Integer> reportProfileIds = (ArrayList) oldSource.get("REPORT_PROFILE_ID");
                            if (!reportProfileIds.contains(reportProfileId.intValue())) {
                                reportProfileIds.add(reportProfileId.intValue());
                            }
                            source.put("REPORT_PROFILE_ID", reportProfileIds);
                            ArrayList<String> mailActions = new ArrayList<>();
                            for (String reportProfileAction : (ArrayList<String>) oldSource.get("MAIL_ACTIONS")) {
                                // Matching on the prefix keeps other profiles' entries whose ids
                                // end in the same digits, such as "142_0".
                                if (!reportProfileAction.startsWith(reportProfileId + "_")) {
                                    mailActions.add(reportProfileAction);
                                }
                            }
                            mailActions.add(reportProfileId + "_" + (isDeleted?DELETED_MAIL:NEW_MAIL));
                            source.put("MAIL_ACTIONS", mailActions);
                            // LAST_UPDATED_TIME_FLAG is refreshed only when the account's
                            // environment is known and is not Azure China; otherwise no new flag
                            // is set here.
                            String env = Office365Handler.getAccountsCache((Long) source.get("O365_ACCOUNT_ID")).optString("AZURE_ENVIRONMENT", null);
                            if(env != null && ! env.equals(Environment.azureChina.getEnvironmentName())) {
                                ArrayList<String> updatedTimeFlag = new ArrayList<>();
                                for (String reportProfileFlag : (ArrayList<String>) oldSource.get("LAST_UPDATED_TIME_FLAG")) {
                                    if (!reportProfileFlag.startsWith(reportProfileId + "_")) {
                                        updatedTimeFlag.add(reportProfileFlag);
                                    }
                                }
                                updatedTimeFlag.add(reportProfileId + "_" + lastModified);
                                source.put("LAST_UPDATED_TIME_FLAG", updatedTimeFlag);
                            }
                        }
                        document.setDocSource(source);
                        // A known HASH_ID is updated in place, and a new one is indexed as a new
                        // document.
                        if (isUpdate) {
                            esIndexer.updateRecord(document);
                        } else {
                            esIndexer.indexRecord(document);
                        }
                        // Each earlier copy found above gets a partial update that sets only its
                        // reduced REPORT_PROFILE_ID list.
                        for (String keyValue : idsToUpdate.keySet()) {
                            ESDocument doc = new ESDocument(table.getTableIndexName(), "_doc", keyValue);
                            Map<String, Object> updateDoc = new HashMap<>();
                            ArrayList updatedFor = idsToUpdate.get(keyValue);
                            updateDoc.put("REPORT_PROFILE_ID", updatedFor);
                            doc.setDocSource(updateDoc);
                            esIndexer.updateRecord(doc);
                        }
                    }
                }

                @Override
                public void addOrUpdate(DBTable table, Collection<DBTable.DBTableRow> rows) {

                }

                @Override
                public Object addOrUpdate(DBTable table, DBTable.DBTableRow row) {
                    return null;
                }
            };
        } else {
            return new DefaultDBUpdater();
        }
    }
    /**
     * Returns the creation time of the newest stored mail for this mailbox and account, formatted
     * in UTC as yyyy-MM-dd'T'HH:mm:ss'Z'. It returns null when no matching SUCCESS generation is
     * found, when no report query exists, when no mail is stored, or on any exception. A null
     * result means the messages request runs without a time filter.
     */
    private String getLatestMailTime(String upn,Long reportProfileId,Long accountID){
        String lastTime = null;
        try {
            // If no profile row exists, reading MODIFIED_TIME throws, and the catch returns null.
            Row profileRow = CommonUtil.getPersistenceLite().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, 0)).getRow("O365ReportProfiles");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportProfileGenerationDetails"));
            // Only SUCCESS generations of this profile are counted, with START_TIME compared
            // against the profile's MODIFIED_TIME.
            Criteria generationCriteria = new Criteria(Column.getColumn("O365ReportProfileGenerationDetails", "REPORT_PROFILE_ID"), reportProfileId, 0).and(Column.getColumn("O365ReportProfileGenerationDetails", "STATUS"), "SUCCESS", 0).and(Column.getColumn("O365ReportProfileGenerationDetails", "START_TIME"), profileRow.get("MODIFIED_TIME"), 5);
            selectQuery.addSelectColumn(Column.getColumn("O365ReportProfileGenerationDetails", "REPORT_PROFILE_GENERATION_ID"));
            selectQuery.setCriteria(generationCriteria);
            if (DBUtil.getUnmodifiedQueryCount(selectQuery) == 0) {
                logger.log(Level.FINE, "Latest report profile Generation details not found for the report profile with respect to profile modification time : " + reportProfileId);
                return null;
            }
            ReportQuery reportQuery = QueryUtil.getReportQuery(ProductHandler.isESEnabled());
            if (reportQuery == null) {
                logger.log(Level.FINE, "Report query is null while getting last time");
                return null;
            }
            reportQuery.setBaseTable("o365outlookmails", "HASH_ID");
            Criteria c = new Criteria(Column.getColumn("o365outlookmails", "MAILBOX_UPN"), upn, 0);
            c = c.and(new Criteria(Column.getColumn("o365outlookmails", "O365_ACCOUNT_ID"), accountID, 0));
            reportQuery.setCriteria(c);
            // Sorting descending and limiting the range to a single row returns only the newest
            // mail.
            DBColumn sortColumn = new DBColumn("o365outlookmails", "CREATED_DATE_TIME", "o365outlookmails/CREATED_DATE_TIME");
            sortColumn.setSortAsc(false);
            reportQuery.addSelectColumn(sortColumn);
            reportQuery.addSortColumn(sortColumn);
            reportQuery.setRange(0, 1);
            QueryResult result = reportQuery.execute();
            if (result.next()) {
                Date date = (Date) result.getAsDate(sortColumn.getColumnAlias());
                if (date != null) {
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    // The formatter runs in UTC, so a time of 09:30:00 in a UTC+05:30 zone comes
                    // out as 04:00:00 in the time part.
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    lastTime = formatter.format(date);
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO,"Error occurred while getting last mail time "+e);
        }
        return lastTime;
    }
}
