/*
 * Keeps this product's mailbox data and settings in step with the RMP tables and answers RMP's
 * calls about accounts, reports and licenses. The main path starts at the public
 * populateRMPTables: it resolves the matching RMP account, picks add or update mode, reads
 * o365mailboxes or o365archivemailboxes in pages, and hands each page to the update or add
 * routine. Both routines write RMPO365Mailboxes rows through getMailboxTypeForRMP and
 * getMailDataFromDO. The other static methods are separate entry points for delegated accounts,
 * service-account credentials, report jobs, add-on licensing and app credentials. The only
 * instance state is a lazily built singleton holding a shared thread pool.
 */
package com.calvodex.o365.server.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RMPIntegrationHandler {
    /**
     * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
     * built instance.
     */
    private static volatile RMPIntegrationHandler instance = null; // Singleton
    /**
     * Lock object used only by getInstance when the singleton is first created.
     */
    private static final Object MUTEX = new Object();
    /**
     * Shared pool of three worker threads, built once in the constructor and exposed both directly
     * and through getExecutorService.
     */
    public ExecutorService executorService;

    private RMPIntegrationHandler() {
        // The pool is made once per singleton, so all callers share the same three threads.
        executorService = Executors.newFixedThreadPool(3);
    }

    /**
     * Double-checked locking: the unlocked read handles the common case, and the second read
     * inside the lock stops two racing threads from each building an instance.
     */
    public static RMPIntegrationHandler getInstance() {
        // The volatile field is read once into a local so the rest of the method works with one
        // consistent value.
        RMPIntegrationHandler ref = instance;

        if (ref == null) {
            synchronized(MUTEX) {
                ref = instance;
                if (ref == null)
                    ref = instance = new RMPIntegrationHandler();
            }
        }
        return ref;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Returns true when the request's query string contains any of the four operation names; it is
     * a substring test, so the name can appear anywhere in the query.
     */
    public static boolean isClientSyncCall(HttpServletRequest hreq) {
        return hreq.getQueryString().contains("getActiveBackupsCount") || hreq.getQueryString().contains("getActiveOperationCount")
                || hreq.getQueryString().contains("getActiveRestoreCount") || hreq.getQueryString().contains("getActiveExportCount") ? true : false;
    }

    /**
     * Entry point for one account and generation; any failure in the lookups or copying is logged
     * and swallowed, so callers get no exception.
     */
    public static void populateRMPTables(long o365AccountId, long latestGenerationId) {

        LogWriter.office365.info("API Called: populateRMPTables for O365_ACCOUNT: "+o365AccountId);
        try {
            // The two criteria compare MAILBOX_TYPE against the archive ordinal and differ only in
            // comparator code (1 here, 0 on the next line), which splits the RMP rows into the set
            // that gates regular mailboxes and the set that gates archives.
            Criteria mailboxesCri = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.ArchiveMailbox.ordinal(), 1);
            Criteria archiveMailboxesCri = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.ArchiveMailbox.ordinal(), 0);
            JSONObject accountDetails = Office365Handler.getAccountDetails(Long.valueOf(o365AccountId));

            // Links this product's account to the RMP account by its O365_ACCOUNT value and takes
            // the first match's O365_ACCOUNT_ID; the RMP tables are keyed by that id, not by
            // o365AccountId.
            JSONArray rmpAccountDetails = TenantConfigurationServer.getO365AccountsDetailsbyO365Account(accountDetails.getString("O365_ACCOUNT"), false);
            Long rmpO365AccountId = rmpAccountDetails.getJSONObject(0).getLong("O365_ACCOUNT_ID");

            Criteria accountForRMP = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), rmpO365AccountId, 0);

            // Counts existing RMP rows for this account in each set; a count of 0 means nothing is
            // synced yet and the table is added, otherwise rows are updated.
            long o365MailboxSize = DBUtil.getCount("RMPO365Mailboxes", mailboxesCri.and(accountForRMP));
            long o365ArchiveMailboxSize = DBUtil.getCount("RMPO365Mailboxes", archiveMailboxesCri.and(accountForRMP));
            // For example, an account with 40 RMP rows under the first criterion and none under
            // the second runs the mailbox table in update mode and the archive table in add mode.
            populateRMPTables("o365mailboxes", o365AccountId, o365MailboxSize != 0, latestGenerationId);
            populateRMPTables("o365archivemailboxes", o365AccountId, o365ArchiveMailboxSize != 0, latestGenerationId);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in populateRMPTables - >" + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Pages through one source table for the account and generation, sending each page to the
     * update or add routine according to isUpdate.
     */
    private static void populateRMPTables(String tableName, Long o365AccountId, boolean isUpdate, long latestGenerationId) {

        LogWriter.office365.info("API Called: populateRMPTables from table: "+tableName);
        Criteria o365AccountIdCri = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), o365AccountId, 0);
        // Restricts rows to the given account and compares GENERATION_ID with latestGenerationId
        // using comparator code 4.
        o365AccountIdCri = o365AccountIdCri.and(new Criteria(Column.getColumn(tableName, "GENERATION_ID"), latestGenerationId , 4));
        try {
            // The total row count fixes the number of pages before the loop starts; rows added
            // during the loop are not picked up.
            long totalSize = DBUtil.getCount(tableName, o365AccountIdCri);
            int rangeSize = 500;
            int startIndex = 1;

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            selectQuery.setCriteria(o365AccountIdCri);
            // A fixed OBJECT_ID order keeps consecutive ranges from overlapping or skipping rows
            // between page reads.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "OBJECT_ID"), true));

            // With totalSize 1200 and pages of 500, reads start at 1, 501 and 1001; startIndex
            // then becomes 1501 and the loop ends. A total of 0 reads nothing.
            while (startIndex <= totalSize) {

                // The same query object is reused, and only its range changes for each page.
                selectQuery.setRange(new Range(startIndex, rangeSize));
                DataObject dataObject = (DataObject) CommonUtil.getPersistenceLite().get(selectQuery);
                if (isUpdate)
                    updateRMPO365Mailboxes(tableName, dataObject);
                else
                    addDataToRMPO365Mailboxes(tableName, dataObject);

                startIndex += rangeSize;
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in populateRMPTables: " + LogWriter.getStackTrace(e));
        }

    }

    /**
     * Merges one page of source rows into RMPO365Mailboxes: matched rows are updated in memory,
     * the changes are saved in one call, and unmatched source rows go to the add routine. Errors
     * inside either case are logged and do not escape.
     */
    private static void updateRMPO365Mailboxes(final String tableName, final DataObject dataObject) throws DataAccessException {

        LogWriter.office365.info("API Called: updateRMPO365Mailboxes from table: "+tableName);

        switch (tableName) {
            case "o365mailboxes":
                try {
                    Iterator<Row> oMRowsItr = dataObject.getRows("o365mailboxes");

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
                    Criteria mailboxTypeCri = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.ArchiveMailbox.ordinal(), 1);

                    // The array is sized from the page's row count, so each row's GUID fills
                    // exactly one slot.
                    String[] guids = new String[dataObject.size("o365mailboxes")];
                    int i = 0;
                    while (oMRowsItr.hasNext()) {
                        Row oMRow = oMRowsItr.next();
                        guids[i++] = oMRow.get("GUID").toString();
                    }

                    // Comparator code 8 with an array matches the RMP rows whose GUID is among
                    // this page's GUIDs, so one query covers the whole page.
                    Criteria guidCri = new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"), guids, 8);

                    selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
                    selectQuery.setCriteria(mailboxTypeCri.and(guidCri));


                    DataObject rmpO365DataObject = (DataObject) CommonUtil.getPersistenceLite().get(selectQuery);

                    // The first pass used up the iterator, so a new one is fetched for the
                    // matching pass.
                    oMRowsItr = dataObject.getRows("o365mailboxes");

                    DataObject addDataObject = new WritableDataObject();
                    while (oMRowsItr.hasNext()) {
                        Row oMRow = oMRowsItr.next();
                        String guid = oMRow.get("GUID").toString();
                        Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"), guid, 0);
                        // Matching is done in memory against the rows fetched above, by GUID
                        // alone.
                        Row rmpO365DORow =  rmpO365DataObject.getRow("RMPO365Mailboxes",criteria);
                        if (rmpO365DORow == null) {
                            // The raw source row is kept here; the add routine later converts it
                            // to an RMPO365Mailboxes row.
                            addDataObject.addRow(oMRow);
                            continue;
                        }

                        rmpO365DORow.set("DISPLAY_NAME", oMRow.get("MAILBOX_DISPLAY_NAME"));
                        rmpO365DORow.set("PRIMARY_SMTP_ADDRESS", oMRow.get("MAILBOX_EMAIL"));
                        rmpO365DORow.set("IS_DELETED", oMRow.get("DELETED"));
                        // The type is recomputed from RECIPIENT_TYPE_DETAILS, so a mailbox whose
                        // kind changed gets its stored type changed too.
                        rmpO365DORow.set("MAILBOX_TYPE", getMailboxTypeForRMP((String) oMRow.get("RECIPIENT_TYPE_DETAILS")));
                        rmpO365DataObject.updateRow(rmpO365DORow);
                    }

                    // One update call saves every row changed in the loop.
                    CommonUtil.getPersistenceLite().update(rmpO365DataObject);

                    // Unmatched rows are added only after the updates are saved.
                    if (addDataObject.size(tableName) != -1) {
                        addDataToRMPO365Mailboxes(tableName, addDataObject);
                    }
                } catch (Exception e) {
                    LogWriter.office365.severe("Exception in update RMPO365Mailboxes: " + LogWriter.getStackTrace(e));
                }
                break;
            case "o365archivemailboxes":
                try {

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
                    // Loads RMP rows by MAILBOX_TYPE against the archive ordinal with comparator
                    // code 0; no account filter is applied, so rows from every account are
                    // candidates for matching.
                    selectQuery.setCriteria(new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.ArchiveMailbox.ordinal(), 0));
                    selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
                    DataObject rmpO365DataObject = (DataObject)CommonUtil.getPersistenceLite().get(selectQuery);

                    String ZEROGUID = "00000000-0000-0000-0000-000000000000";

                    JSONArray objectIds = new JSONArray();
                    // Archive rows are filtered by comparing ARCHIVE_GUID with this constant using
                    // comparator code 1; the same filter is used for both passes so they see the
                    // same rows.
                    Criteria archiveGuidCri = new Criteria(Column.getColumn("o365archivemailboxes", "ARCHIVE_GUID"), ZEROGUID, 1);

                    Iterator<Row> oAMRowsItr = dataObject.getRows("o365archivemailboxes", archiveGuidCri);

                    while (oAMRowsItr.hasNext()) {
                        Row oMRow = oAMRowsItr.next();
                        objectIds.put(oMRow.get("OBJECT_ID").toString());
                    }

                    // The OBJECT_IDs gathered above fetch the primary addresses from O365Mailboxes
                    // in one query, which getMailDataFromDO then reads in memory.
                    Criteria object_Cri = new Criteria(Column.getColumn("O365Mailboxes", "OBJECT_ID"), JSONArrayUtil.toStringArray(objectIds), 8);
                    DataObject o365DataObject = getO365MailboxDO(object_Cri);

                    oAMRowsItr = dataObject.getRows("o365archivemailboxes", archiveGuidCri);
                    DataObject addDataObject = new WritableDataObject();
                    while (oAMRowsItr.hasNext()) {
                        Row oAMRow = oAMRowsItr.next();
                        String guid = oAMRow.get("ARCHIVE_GUID").toString();
                        String mailData = getMailDataFromDO(o365DataObject, oAMRow.get("OBJECT_ID").toString());
                        Criteria guid_Cri = new Criteria(Column.getColumn("RMPO365Mailboxes", "GUID"), guid, 0);
                        Criteria primarySmtp_Cri = new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"), mailData, 0);
                        Criteria mailboxtype_Cri = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.RecipientType.ArchiveMailbox.ordinal(), 0);

                        // An archive row matches only when GUID, primary address and archive type
                        // all agree, so a changed primary address makes the row count as new and
                        // it goes to the add list.
                        Criteria crit = guid_Cri.and(primarySmtp_Cri).and(mailboxtype_Cri);
                        Row rmpO365DORow = rmpO365DataObject.getRow("RMPO365Mailboxes", crit);
                        if (rmpO365DORow == null) {
                            addDataObject.addRow(oAMRow);
                            continue;
                        }

                        // Refreshes the address, name and deleted flag; the mailbox type stays at
                        // the archive ordinal.
                        rmpO365DORow.set("PRIMARY_SMTP_ADDRESS", mailData);
                        rmpO365DORow.set("DISPLAY_NAME", oAMRow.get("ARCHIVE_NAME"));
                        rmpO365DORow.set("IS_DELETED", oAMRow.get("IS_DELETED"));
                        rmpO365DataObject.updateRow(rmpO365DORow);
                    }

                    CommonUtil.getPersistenceLite().update(rmpO365DataObject);
                    if (addDataObject.size(tableName) != -1) {
                        addDataToRMPO365Mailboxes(tableName, addDataObject);
                    }

                } catch (Exception e) {
                    LogWriter.office365.severe("Exception in update RMPO365ArchiveMailboxes: " + LogWriter.getStackTrace(e));
                }
                break;
        }

    }


    // common method for adding data to RMPO365Mailboxes AND RMPO365ArchiveMailboxes
    private static void addDataToRMPO365Mailboxes(String tableName, DataObject dataObject) {
        LogWriter.office365.info("API Called: addDataToRMPO365Mailboxes from table: "+tableName);
        switch (tableName) {
            case "o365mailboxes":
                DataObject rmpO365Mailboxes = new WritableDataObject();
                try {
                    Iterator<Row> oMRowsItr = dataObject.getRows("o365mailboxes");
                    while (oMRowsItr.hasNext()) {
                        Row oMRow = oMRowsItr.next();
                        // Row data is read as JSON with lower-case keys, which the checks and
                        // getters below depend on.
                        JSONObject mailboxData = oMRow.getAsJSON();
                        // Skips a row when its display name key is present but reads as null, or
                        // when it has no recipient type, since the type is needed below.
                        if ((mailboxData.has("mailbox_display_name") && mailboxData.getString("mailbox_display_name") == null) || !mailboxData.has("recipient_type_details"))
                            continue;

                        // Scheduling mailboxes are never copied, whatever their case.
                        if (mailboxData.getString("recipient_type_details").equalsIgnoreCase("SchedulingMailbox"))
                            continue;

                        Row rmpO365MailboxesRow = new Row("RMPO365Mailboxes");
                        rmpO365MailboxesRow.set("O365_ACCOUNT_ID", Long.valueOf(mailboxData.getLong("o365_account_id")));
                        // When the display name key is absent, the character '-' is stored
                        // instead.
                        rmpO365MailboxesRow.set("DISPLAY_NAME", mailboxData.has("mailbox_display_name") ? mailboxData.getString("mailbox_display_name") : '-');
                        rmpO365MailboxesRow.set("PRIMARY_SMTP_ADDRESS", mailboxData.getString("mailbox_email"));
                        rmpO365MailboxesRow.set("GUID", mailboxData.getString("guid"));
                        rmpO365MailboxesRow.set("MAILBOX_TYPE", getMailboxTypeForRMP(mailboxData.getString("recipient_type_details")));
                        rmpO365MailboxesRow.set("IS_DELETED", Boolean.valueOf(mailboxData.getBoolean("deleted")));
                        rmpO365Mailboxes.addRow(rmpO365MailboxesRow);
                    }

                    // Every row built in the loop is inserted in one call; if the call fails, none
                    // of this page's rows are counted as added.
                    CommonUtil.getPersistenceLite().add(rmpO365Mailboxes);
                } catch (DataAccessException | JSONException dae) {
                    LogWriter.office365.severe("Exception in Adding Mailboxes: " + LogWriter.getStackTrace(dae));
                }
                break;
            case "o365archivemailboxes":

                try {
                    String ZEROGUID = "00000000-0000-0000-0000-000000000000";

                    Criteria archiveGuidCri = new Criteria(Column.getColumn("o365archivemailboxes", "ARCHIVE_GUID"), ZEROGUID, 1);
                    // Uses the same ARCHIVE_GUID filter as the update routine, so both routines
                    // handle the same archive rows.
                    Iterator<Row> oAMRowsItr = dataObject.getRows("o365archivemailboxes", archiveGuidCri);

                    JSONArray objectIds = new JSONArray();
                    while (oAMRowsItr.hasNext()) {
                        Row oMRow = oAMRowsItr.next();
                        objectIds.put(oMRow.get("OBJECT_ID").toString());
                    }
                    // Collects the OBJECT_IDs of the filtered archive rows so one query can fetch
                    // all of their primary addresses.
                    Criteria object_Cri = new Criteria(Column.getColumn("O365Mailboxes", "OBJECT_ID"), JSONArrayUtil.toStringArray(objectIds), 8);

                    DataObject o365DataObject = getO365MailboxDO(object_Cri);

                    oAMRowsItr = dataObject.getRows("o365archivemailboxes", archiveGuidCri);

                    DataObject dObj = new WritableDataObject();

                    while (oAMRowsItr.hasNext()) {
                        Row oAMRow = oAMRowsItr.next();
                        JSONObject mailboxData = oAMRow.getAsJSON();

                        Row rmpO365MailboxesRow = new Row("RMPO365Mailboxes");
                        rmpO365MailboxesRow.set("O365_ACCOUNT_ID", Long.valueOf(mailboxData.getLong("o365_account_id")));
                        rmpO365MailboxesRow.set("DISPLAY_NAME", mailboxData.getString("archive_name"));
                        rmpO365MailboxesRow.set("PRIMARY_SMTP_ADDRESS", getMailDataFromDO(o365DataObject , mailboxData.getString("object_id")));
                        rmpO365MailboxesRow.set("GUID", mailboxData.getString("archive_guid"));
                        // Archive rows always get the archive ordinal as their type, not a value
                        // from getMailboxTypeForRMP.
                        rmpO365MailboxesRow.set("MAILBOX_TYPE", O365Constants.RecipientType.ArchiveMailbox.ordinal());
                        rmpO365MailboxesRow.set("IS_DELETED", Boolean.valueOf(mailboxData.getBoolean("is_deleted")));
                        dObj.addRow(rmpO365MailboxesRow);
                    }

                    CommonUtil.getPersistenceLite().add(dObj);
                } catch (Exception dae) {
                    LogWriter.office365.severe("Exception in adding archive mailbox: " + LogWriter.getStackTrace(dae));
                }
                break;
        }
    }

    /**
     * Runs the given criteria against O365Mailboxes and returns only MAILBOX_EMAIL and OBJECT_ID,
     * the two columns getMailDataFromDO needs; it returns null after logging a read failure.
     */
    private static DataObject getO365MailboxDO(Criteria object_Cri) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            selectQuery.setCriteria(object_Cri);
            selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
            selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));

            DataObject dataObject = (DataObject)CommonUtil.getPersistenceLite().get(selectQuery);
            return dataObject;
        } catch (DataAccessException e) {
            LogWriter.office365.severe("Exception in getO365MailboxDO: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Maps the three named cloud types to 3, 2 and 4 and any other string to 1; a null argument
     * makes the String switch throw NullPointerException.
     */
    public static int getAzureCloudType(String accountType) {
        switch (accountType) {
            case "AzureGermanyCloud":
                return 3;
            case "AzureChinaCloud":
                return 2;
            case "AzureUSGovernment":
                return 4;
        }
        return 1;
    }

    /**
     * Looks up the mailbox by OBJECT_ID inside an already loaded data object, with no new query,
     * and returns its MAILBOX_EMAIL as a string.
     */
    static String getMailDataFromDO(DataObject o365DataObject, String object_id) throws DataAccessException {
        Criteria objectcri = new Criteria(Column.getColumn("O365Mailboxes", "OBJECT_ID"), object_id, 0);
        return o365DataObject.getRow("O365Mailboxes", objectcri).get("MAILBOX_EMAIL").toString();
    }

    /**
     * Converts a recipient-type string into the ordinal stored in MAILBOX_TYPE; "Office365Group"
     * maps to GroupMailbox and any name not listed maps to Other.
     */
    static int getMailboxTypeForRMP(String recipientTypeDetails) {
        switch (recipientTypeDetails) {
            case "UserMailbox":
                return O365Constants.RecipientType.UserMailbox.ordinal();
            case "SharedMailbox":
                return O365Constants.RecipientType.SharedMailbox.ordinal();
            case "EquipmentMailbox":
                return O365Constants.RecipientType.EquipmentMailbox.ordinal();
            case "RoomMailbox":
                return O365Constants.RecipientType.RoomMailbox.ordinal();
            case "DiscoveryMailbox":
                return O365Constants.RecipientType.DiscoveryMailbox.ordinal();
            case "Office365Group":
                return O365Constants.RecipientType.GroupMailbox.ordinal();
        }
        return O365Constants.RecipientType.Other.ordinal();
    }

    /**
     * Returns the caller's two admin flags plus one entry for each visible account, keyed by the
     * account id as a string, with that account's details as the value.
     */
    public static JSONObject getDelegatedAccounts(Long userId, String className){
        JSONObject returnObject=new JSONObject();
        HDTAuthObject authObject=HDTAuthObject.getHDTAuthObject(userId);
        try {
            returnObject.put("isSuperAdmin",authObject.isSuperAdmin);
            returnObject.put("isDefaultAdmin",authObject.isDefaultAdmin);
            JSONArray accountDetails= Office365Handler.getAccountDetails();
            for(int i=0;i<accountDetails.length();i++){
                Long accountId=accountDetails.getJSONObject(i).getLong("O365_ACCOUNT_ID");
                // Default admins see every account; other users see only the accounts listed for
                // className in their menu-to-accounts map.
                if(authObject.isDefaultAdmin || authObject.getMenuVsAccounts().get(className).contains(accountId)){
                    returnObject.put(String.valueOf(accountId),accountDetails.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            LogWriter.office365.severe("Exception in getDelegatedAccounts : " + LogWriter.getStackTrace(e));
        }
        return returnObject;
    }

    /**
     * Sets the service-account name and password on the first configuration row for the tenant and
     * clears GRANT_IMPERSONATION; nothing is written when no row matches.
     */
    public static void updateServiceAccountForRMP(String o365Account, String userName, String password) throws DataAccessException {

        Criteria tenantCri = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"), o365Account, 0, false);

        List<String> tables = new ArrayList<>();
        tables.add("RMPO365AccountConfiguration");

        DataObject dObj = (DataObject) CommonUtil.getPersistenceLite().get(tables, tenantCri);
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
            row.set("ACCOUNT_NAME", userName);
            row.set("PASSWORD", password);
            row.set("GRANT_IMPERSONATION", false);
            dObj.updateRow(row);
            CommonUtil.getPersistenceLite().update(dObj);
        }
    }


    /**
     * Blanks the stored service-account name and password and clears GRANT_IMPERSONATION on the
     * tenant's first configuration row; does nothing when no row matches.
     */
    public static void deleteServiceAccountForRMP(String o365Account) throws DataAccessException {

        Criteria tenantCri = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT"), o365Account, 0, false);

        List<String> tables = new ArrayList<>();
        tables.add("RMPO365AccountConfiguration");

        DataObject dObj = (DataObject) CommonUtil.getPersistenceLite().get(tables, tenantCri);
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
            row.set("ACCOUNT_NAME", "");
            row.set("PASSWORD", "");
            row.set("GRANT_IMPERSONATION", false);
            dObj.updateRow(row);
            CommonUtil.getPersistenceLite().update(dObj);
        }
    }

    /**
     * Reports COMPLETED true when the job is unknown or belongs to another account, so no caller
     * can read a job's progress through a different account; otherwise returns the job's count and
     * real completion state.
     */
    public static JSONObject isReportRunning(Long jobId, Long o365AccountId){

        JSONObject tableData = new JSONObject();
        Job reportJob = JobManager.getInstance().getJob(jobId);

        // Objects.equals compares the two Long ids by value and handles a null on either side.
        if (reportJob == null || !Objects.equals(o365AccountId, reportJob.getAccountId())) {
            tableData.put("COMPLETED",true);
        } else {
            tableData.put("COUNT",reportJob.getCount());
            tableData.put("COMPLETED",reportJob.isCompleted());
        }
        return tableData;
    }

    /**
     * Starts the O365_MAILBOXES report for the account as the default admin and returns status
     * true with the job id, or status false alone when no job was started.
     */
    public static JSONObject refreshMailboxesForAddon(Long o365AccountId) throws DataAccessException {

        JSONObject reportProps = new JSONObject();
        JSONObject objectForAddOn = new JSONObject();
        Long reportId = ReportHandler.getReportId("O365_MAILBOXES");
        reportProps.put("O365_ACCOUNT_ID",o365AccountId);
        reportProps.put("REPORT_ID",reportId);
        reportProps.put("USER_ID",RoleHandler.getDefaultAdminUserId());
        ReportsJob job =  ReportHandler.executeReport(reportProps);
        if(job == null){
            objectForAddOn.put("status",false);
            return objectForAddOn;
        }
        objectForAddOn.put("status",true);
        objectForAddOn.put("job_id",job.getJobId());
        return objectForAddOn;
    }

    /**
     * Applies the backup add-on license. With no license, all backup schedules are disabled and
     * managed mailboxes are cut to 10. With an "unlimited" count, nothing changes. Otherwise a
     * MAILBOX-type license caps mailboxes at the count, and any other type re-applies the count
     * per tenant.
     */
    public static void manageLicense(){

        JSONObject addonLicenseDetails = LicenseHandler.getBackupAddonLicenseCount();
        if (addonLicenseDetails == null) {
            LogWriter.office365.info("Addon License not found. Disabling all schedules");
            O365Util.disableAllBackupSchedules();
            MailboxManagerServer.unmanageMailboxesForFreeEdition(10);
            return;
        }
        // COUNT is read through toString because it can hold the word "unlimited" rather than a
        // number; getInt below is reached only when it is not "unlimited".
        if (!addonLicenseDetails.get("COUNT").toString().equalsIgnoreCase("unlimited")) {
            if (addonLicenseDetails.getString("TYPE").equals("MAILBOX")) {
                MailboxManagerServer.unmanageMailboxesForFreeEdition(addonLicenseDetails.getInt("COUNT"));
            } else {
                TenantConfigurationServer.reFrameMMPAddonLicenseForTenantBased(addonLicenseDetails.getInt("COUNT"));
            }
        }
    }

    /**
     * Copies each listed account's APPLICATION_ID and APPLICATION_SECRET into that account's
     * CLIENT_ID and CLIENT_SECRET on its configuration row, then saves them all at once.
     */
    public static void addAppIdAndAppSecret(JSONArray o365AccountIds) {

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
            // Joins the configuration table to O365RestAPIDetails on O365_ACCOUNT_ID so both rows
            // for an account come back in one data object.
            Join join = new Join("RMPO365AccountConfiguration", "O365RestAPIDetails", new String[] {"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
            selectQuery.addJoin(join);

            selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365RestAPIDetails", "APPLICATION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365RestAPIDetails", "APPLICATION_SECRET"));

            DataObject updateDObj = DataAccess.get(selectQuery);

            for (int i = 0; i < o365AccountIds.length(); i++) {
                // Both rows are found in memory by the account id, so only the accounts in the
                // argument array are changed.
                Row restAPIRow = updateDObj.getRow("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), Long.valueOf(o365AccountIds.getLong(i)), 0));
                Row configRow = updateDObj.getRow("RMPO365AccountConfiguration", new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), Long.valueOf(o365AccountIds.getLong(i)), 0));
                configRow.set("CLIENT_ID", restAPIRow.get("APPLICATION_ID"));
                configRow.set("CLIENT_SECRET", restAPIRow.get("APPLICATION_SECRET"));
                updateDObj.updateRow(configRow);
            }
            // Saving happens once after the loop, so a failure on any account leaves every account
            // unchanged.
            DataAccess.update(updateDObj);

        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            LogWriter.office365.log(Level.SEVERE, "Exception in addAppIdAndAppSecret method: ", e.getMessage());
        }
    }
}
