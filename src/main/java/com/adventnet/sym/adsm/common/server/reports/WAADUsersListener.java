/*
 * Generates Office 365 user report data for one tenant and writes one result row per collected
 * object into the O365UserReportResult table. Each start variant first checks that no earlier run
 * of this listener is still active. It then resets the run flags and launches an action thread.
 * O365Action takes the account from the CVC data and fetches users, mailboxes, group members,
 * license details or other reports through ADHandler. O365PreviewAction finds the tenant through
 * the AD domain link and may refresh a stored O365 report instead. Fetched records arrive through
 * addRow and collect in the inherited resultData table, and updateResult then flushes that table
 * through the result-data processor.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.refresh.WAADRefreshListener;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FiltersUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class WAADUsersListener extends AbstractWAADListener {

        /**
         * Maps the OBJECT_GUID of each group selected in the CVCInputSelectionData rows to that
         * row's INPUT_ID. O365Action rebuilds it just before the group-member fetch. addRow uses
         * it to turn each member's JSON list of group ids into input ids, and it drops any group
         * id that is absent from the map.
         */
        private Hashtable groupIdVsInputId = new Hashtable();
        /**
         * Shared logger for the class; only the preview action writes to it, around the extra
         * mailbox proxy report refresh.
         */
        protected static final Logger LOGGER = Logger.getLogger("ReportLogger");

        /**
         * Every instance passes the fixed value "o365user" as the last argument of the parent
         * constructor.
         */
        public WAADUsersListener(Integer reportId, Long loginId, AdventNetResourceBundle rb) {
                super(reportId, loginId, rb, "o365user");
        }

        /**
         * Starts a run from saved CVC data and returns without waiting for it. While an earlier
         * run of this listener is still in progress the call does nothing. Any exception during
         * setup is only printed, so the caller is not told that the start failed.
         */
        @Override
        public void start(DataObject cvcDO, StatusUpdater status) {
                try {
                        if (!super.isCompleted) {
                                return;
                        }

                        // The status updater and CVC data must be stored before the thread starts,
                        // because O365Action reads both through the outer instance rather than
                        // from its constructor arguments.
                        this.statusController = status;
                        continueAction = true;
                        isCompleted = false;
                        this.cvcDO = cvcDO;
                        initialize();
                        this.statusController.setIsCompleted(false);
                        // The listener is passed twice, once as the NativeListener that ADHandler
                        // is given during the fetch and once as the multi-DC task.
                        AdvReportsListener.Action o365Thread = new O365Action(loginId, cvcDO, this.statusController, this, this);
                        o365Thread.start();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Reruns the report with whatever CVC data this listener already holds, so no DataObject
         * argument is needed; otherwise it behaves like the CVC variant above.
         */
        public void start(StatusUpdater status) {
                try {
                        if (!super.isCompleted) {
                                return;
                        }

                        this.statusController = status;
                        continueAction = true;
                        isCompleted = false;
                        this.cvcDO = this.cvcDO;
                        initialize();
                        this.statusController.setIsCompleted(false);
                        AdvReportsListener.Action o365Thread = new O365Action(loginId, cvcDO, this.statusController, this, this);
                        o365Thread.start();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
	 * This method accepts ReportFilterConfig,domain name and distinguished name
	 * of selected domain and user filter for constructing filter criteria.
	 *
	 */
        @Override
        public void start(ReportFilterConfig reportFilterConfig, String domainName, String distinguishedName, StatusUpdater status) {
                try {
                        // Returning here leaves the caller's status object untouched, so a request
                        // made during a running report skips the wait loop below entirely.
                        if (!super.isCompleted) {
                                return;
                        }
                        this.statusController = status;
                        continueAction = true;
                        isCompleted = false;
                        // Only attribute details and domains are loaded for the preview. The
                        // show-only filter tables are replaced with empty ones, so filters from an
                        // earlier run do not carry into the preview.
                        initializeForPreview();
                        this.showOnlyFilters = new Hashtable();
                        this.hasShowOnlyLogicalFilters = new Hashtable();
                        this.statusController.setIsCompleted(false);
                        // The preview action receives the filter configuration and target domain
                        // directly because there is no CVC data. It reports through the outer
                        // statusController, which is why that is stored above first.
                        AdvReportsListener.Action o365Thread = new O365PreviewAction(loginId, domainName, distinguishedName, reportFilterConfig, this, this);
                        o365Thread.start();
                        // The action thread sets the status to completed when it finishes, also
                        // when its run ends with an exception.
                        while (!this.statusController.isCompleted()) {
                                try {
                                        Thread.sleep(200);
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * initializeForPreview is used to load the initial data needed to show
         * the preview.
         */
        protected void initializeForPreview() {
                loadAttributeDetails();
                loadDomains();
        }

        /**
         * Default object id list used when no CVC data is loaded: a single-element list holding 6.
         * A new list is built on each call, so a caller that changes it does not affect later
         * calls.
         */
        @Override
        public ArrayList getObjectIds() {
                ArrayList objectIds = new ArrayList();
                objectIds.add(new Integer(6));
                return objectIds;
        }

        @Override
        public void updateResult() {
                // The registration id ties the calls below together, so it must be obtained before
                // any updateData call and released only after the post.
                Long resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate("O365UserReportResult");
                Enumeration e = resultData.keys();
                while (e.hasMoreElements()) {
                        String guid = (String) e.nextElement();
                        Hashtable resultProps = ((Hashtable) resultData.get(guid));

                        // An object can be a member of several selected groups,
                        // so for the group members report one row is written per input id.

                        Hashtable addlResultIps = new Hashtable();
                        addlResultIps.put("CRITERIA_FLAG", resultProps.get("CRITERIA_FLAG"));
                        // For the group members report, addRow built INPUT_IDS. The same
                        // addlResultIps table is reused and only INPUT_ID is overwritten on each
                        // pass, so every row of one object carries the same CRITERIA_FLAG.
                        // Example: a member found in groups with input ids 5 and 9 produces two
                        // rows.
                        if (reportId == 47) {
                                ArrayList inputIds = (ArrayList) resultProps.get("INPUT_IDS");
                                for (int i = 0; i < inputIds.size(); i++) {
                                        addlResultIps.put("INPUT_ID", inputIds.get(i));
                                        ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,
                                                ResultDataUtil.getDBString("O365UserReportResult", generationId, guid, addlResultIps)
                                        );
                                }
                        } else {
                                // Every other report writes exactly one row per object, with
                                // INPUT_ID fixed at 0.
                                addlResultIps.put("INPUT_ID", 0L);
                                ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,
                                        ResultDataUtil.getDBString("O365UserReportResult", generationId, guid, addlResultIps)
                                );

                        }
                }
                // Rows are posted only after the loop has queued every object under resultRegID;
                // deRegister must follow the post.
                ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID, true);
                ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
        }

        /**
         * Multi-DC variant of updateResult. When isMultiDCReport is true, it first asks
         * fillGUIDObjects for the normalised GUIDs of users in the delegated domains that meet the
         * last-logon condition. It writes no row for a resultData key found there, either directly
         * or through the mailbox GUID recorded for it. When the flag is false, guidHash stays
         * empty and every entry is written just as in updateResult().
         */
        public void updateResult(Boolean isMultiDCReport, ArrayList hdtDelegatedDomains, long inactiveDays) {
                Long resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate("O365UserReportResult");
                HashMap<String, Boolean> guidHash = new HashMap<String, Boolean>();
                if (isMultiDCReport) {
                        guidHash = fillGUIDObjects(hdtDelegatedDomains, inactiveDays);
                }
                Enumeration e = resultData.keys();
                while (e.hasMoreElements()) {
                        String guid = (String) e.nextElement();
                        // Keys are compared as they stand, so a key only matches when it is
                        // already in the lowercase, brace-free form that fillGUIDObjects produces.
                        if (guidHash.containsKey(guid)) {
                                continue;
                        } else if (resultUniqueIDVSObjGuid != null && resultUniqueIDVSObjGuid.get(guid) != null) {
                                // For reports 53 and 62, addRow records pairs of ObjectId and
                                // MailboxGuid here, so an object is also skipped when its mailbox
                                // GUID is in guidHash.
                                String exchGuid = (String) resultUniqueIDVSObjGuid.get(guid);
                                if (guidHash.containsKey(exchGuid)) {
                                        continue;
                                }
                        }
                        Hashtable resultProps = ((Hashtable) resultData.get(guid));

                        // An object can be a member of several selected groups,
                        // so for the group members report one row is written per input id.

                        Hashtable addlResultIps = new Hashtable();
                        addlResultIps.put("CRITERIA_FLAG", resultProps.get("CRITERIA_FLAG"));
                        if (reportId == 47) {
                                ArrayList inputIds = (ArrayList) resultProps.get("INPUT_IDS");
                                for (int i = 0; i < inputIds.size(); i++) {
                                        addlResultIps.put("INPUT_ID", inputIds.get(i));
                                        ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,
                                                ResultDataUtil.getDBString("O365UserReportResult", generationId, guid, addlResultIps)
                                        );
                                }
                        } else {
                                addlResultIps.put("INPUT_ID", 0L);
                                ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,
                                        ResultDataUtil.getDBString("O365UserReportResult", generationId, guid, addlResultIps)
                                );
                        }
                }
                guidHash.clear();
                ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID, true);
                ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
        }

        /**
         * Builds the set of user GUIDs to leave out of the multi-DC result. The query ORs one
         * DOMAIN_NAME condition per delegated domain, then ANDs the combined domain condition with
         * a LAST_LOGON_TIME condition against startDate. With no delegated domains only the logon
         * condition is used, so users of every domain are queried. Any failure is printed and the
         * map built so far is returned, possibly empty, which leaves updateResult writing every
         * row.
         */
        private HashMap<String, Boolean> fillGUIDObjects(ArrayList<String> hdtDelegatedDomains, long inactiveDays) {
                HashMap<String, Boolean> hashMap = new HashMap<String, Boolean>();
                try {
                        String baseTableName = "ADSMUserGeneralDetails";
                        Criteria crit = null;
                        long startDate;
                        // An inactiveDays of 0 sets startDate to local midnight at the start of
                        // today, so a run at 15:40 uses 00:00:00 of the same day. Calendar.set
                        // with these six fields leaves the millisecond field at its current value.
                        if (inactiveDays == 0) {
                                Calendar cal = Calendar.getInstance();
                                cal.set(cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DATE), 0, 0, 0);
                                startDate = DateTimeUtil.getFileTime(cal.getTimeInMillis());
                        } else {
                                // Otherwise the cutoff is that many whole days before now. For 30
                                // days, 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms, which exceeds
                                // int range, so the long arithmetic is needed. The time is then
                                // converted with DateTimeUtil.getFileTime before it is compared.
                                long l = 1000L * 60 * 60 * 24 * inactiveDays;
                                startDate = DateTimeUtil.getFileTime(System.currentTimeMillis() - l);
                        }

                        String columnName = "LAST_LOGON_TIME";
                        // With several domains the condition chains as d1 OR d2 OR d3; only the
                        // first domain creates the Criteria and each later one is ORed onto it.
                        for (String domainName : hdtDelegatedDomains) {
                                if (crit == null) {
                                        crit = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0);
                                } else {
                                        crit = crit.or(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0));
                                }
                        }
                        if (crit == null) {
                                crit = new Criteria(Column.getColumn(baseTableName, columnName), startDate, 4);
                        } else {
                                crit = crit.and(new Criteria(Column.getColumn(baseTableName, columnName), startDate, 4));
                        }

                        Connection connection = null;
                        DataSet dataSet = null;
                        try {
                                // Besides OBJECT_GUID, the query selects UNIQUE_ID, DOMAIN_NAME
                                // and the logon column, but the loop below reads only OBJECT_GUID.
                                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
                                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
                                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
                                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", columnName));
                                query.setCriteria(crit);
                                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                                connection = relationalAPI.getConnection();
                                dataSet = relationalAPI.executeQuery(query, connection);
                                while (dataSet.next()) {
                                        String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                                        // Braces are stripped and the text lowercased, so
                                        // differently formatted copies of one GUID collapse to a
                                        // single key. For example, "{AB12-CD}" becomes "ab12-cd",
                                        // and a repeat simply overwrites the same entry.
                                        objectGuid = objectGuid.replace("{", "");
                                        objectGuid = objectGuid.replace("}", "");
                                        objectGuid = objectGuid.toLowerCase();
                                        hashMap.put(objectGuid, Boolean.FALSE);
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                        } finally {
                                // Runs on every path, including a failed query, so the connection
                                // taken from RelationalAPI is always closed.
                                DBUtil.closeDataSetAndConnection(dataSet, connection);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return hashMap;
        }

        /**
         * Loads the ADSMAttributeDetails rows for every attribute this report uses and stores them
         * as property sets from MultiDCUtil.getProps. They are stored under the first object id,
         * taken from the CVC data when present and otherwise 6 from getObjectIds.
         * getTableColumnHash reads the list back under objectIds.get(0), so both must name the
         * same id. On failure attributeProps stays an empty table.
         */
        @Override
        protected void loadAttributeDetails() {
                try {
                        attributeProps = new Hashtable();
                        ArrayList objectIds = (cvcDO != null) ? CVCDataUtil.getObjectIds(cvcDO) : getObjectIds();
                        ArrayList attributeIds = ReportAttributeHandler.getInstance().getTotalAttributesList(reportId, objectClassName);
                        DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails",
                                new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
                        Iterator it = attributeDO.getRows("ADSMAttributeDetails");
                        ArrayList list = new ArrayList();
                        while (it.hasNext()) {
                                list.add(MultiDCUtil.getProps((Row) it.next()));
                        }
                        attributeProps.put(objectIds.get(0), list);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Action thread for a filter preview. It resolves the tenant from the AD domain link table
         * rather than from CVC data. It may run AD user syncs and wait on each, and it refreshes
         * the stored O365 report that corresponds to reportId. It then flushes the queues, writes
         * the result and marks the run complete, without calling ADHandler to fetch tenant objects
         * itself.
         */
        public class O365PreviewAction extends O365Action {

                private ReportFilterConfig reportFilterConfig;
                private String domainName;
                private String distinguishedName;

                public O365PreviewAction(Long loginId, String domainName, String distinguishedName, ReportFilterConfig reportFilterConfig, NativeListener listener, AbstractMultiDCTask task) {
                        // No CVC data or status updater is passed up; the run reports through the
                        // outer listener's statusController, which start sets before creating this
                        // action.
                        super(loginId, null, null, listener, task);
                        this.reportFilterConfig = reportFilterConfig;
                        this.domainName = domainName;
                        this.distinguishedName = distinguishedName;
                }

                @Override
                public void run() {
                        try {
                                ADSyncStatusObject adSyncStatusObject = null;
                                DataObject reportDO = ReportHandler.getReportDetails(reportId);
                                Row reportRow = reportDO.getFirstRow("ADSMReports");
                                String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
                                // Object ids come from the outer getObjectIds, since there is no
                                // CVC data to read them from. The queues and the QueueHandler
                                // registration must exist before any row is added.
                                ArrayList objectsList = InputsUtil.getObjectsList(WAADUsersListener.this.getObjectIds());
                                initializeQueues(objectsList);
                                queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumnHash());
                                WAADUsersListener.this.statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_WAAD_USERS.getValue());
                                /*
                                 * getAttributeList will return list of attributes from LDAP, for which data may get fetched * @return ArrayList : Attribute list
                                 */
                                ArrayList attributeList = getAttributeList();

                                /*
                                 * getting O365 Account Id associated with the domain * The word "Waad" is used as an abbreviation for "Windows Azure
                                 * Active Directory"
                                 */
                                DataObject waadIdDo = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails",
                                        new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails",
                                                "AD_DOMAIN_NAME"), domainName, 0).and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), FcLayoutConstants.OFFICE_365_APPID, 0)));
                                // A domain with no Office 365 link ends the run at once and writes
                                // no result or generation details.
                                if (waadIdDo.isEmpty()) {
                                        WAADUsersListener.this.completedAction();
                                        return;
                                }
                                Iterator it = waadIdDo.getRows("ADSMWAADADDomainLinkDetails");
                                Row r = (Row) it.next();
                                // Only the first link row is used. Its WAAD_DOMAIN_ID selects the
                                // domain configuration row, which supplies the tenant, the account
                                // id used for the mailbox proxy refresh and the directory sync
                                // flag. If that configuration is missing, next() throws and the
                                // outer catch ends the run.
                                long accId = (Long) r.get("WAAD_DOMAIN_ID");
                                DataObject waadDO = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration",
                                        new Criteria(Column.getColumn("ADSMWAADDomainConfiguration",
                                                "WAAD_DOMAIN_ID"),
                                                accId, 0));
                                Iterator it2 = waadDO.getRows("ADSMWAADDomainConfiguration");
                                Row r2 = (Row) it2.next();
                                waadTenantId = (String) r2.get("O365_TENANT");
                                //O365 Account Id which correspond to this domain.This account id is used for refreshing the mailbox proxy report
                                Long ompAccountID = (Long) r2.get("O365_ACCOUNT_ID");

                                /*
                                 * getting immutable id props which is selected in Onboarding Wizard
                                 */
                                immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(accId, "user");

                                // Without directory sync, the immutable id attributes are not
                                // requested. A logical join with AD data is still done when the
                                // onboarding settings name a WAAD attribute for it.
                                boolean isDirSync = ((Boolean) r2.get("IS_DIR_SYNC_ENABLED")).booleanValue();
                                if (isDirSync == false) {
                                        attributeList.remove("ImmutableId");
                                        attributeList.remove("DecodedImmutableId");
                                        if ((String) immutableIdProps.get("WAAD_ATTRIB_NAME") != null) {
                                                processLogicalJoin = true;
                                        }
                                }

                                /*
                                 * getting the delegated domain names
                                 */
                                ArrayList<String> o365LinkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(waadTenantId, FcLayoutConstants.OFFICE_365_APPID);
                                ArrayList<String> hdtDelegatedDomains = HDTDomainHandler.getDomainNamesList(WAADUsersListener.this.loginId);
                                // Keeps only the tenant-linked domains that the current login is
                                // also delegated to, in linked order. For example, linked [a, b,
                                // c] and delegated [b, c, d] give [b, c].
                                delegatedLinkedDomainNames = new ArrayList<String>();
                                for (int i = 0; i < o365LinkedDomainNames.size(); i++) {
                                        String linkedDomainName = o365LinkedDomainNames.get(i);
                                        if (hdtDelegatedDomains.contains(linkedDomainName)) {
                                                delegatedLinkedDomainNames.add(linkedDomainName);
                                        }
                                }

                                /*
                                 * running Ad reports to run Logical Join
                                 */
                                if (isDirSync || processLogicalJoin) {
                                        // One AD user sync is started per remaining domain and
                                        // waited on before the next one starts, so the join sees
                                        // AD data from every domain. A sync that could not be
                                        // started yields null, and the wait then ends at once.
                                        for (int i = 0; i < delegatedLinkedDomainNames.size(); i++) {
                                                String domName = delegatedLinkedDomainNames.get(i);
                                                Properties props = new Properties();
                                                props.put("objectTypes", new String[]{"userReport"});
                                                adSyncStatusObject = runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.USER_SYNC_ATTR, Boolean.FALSE, Boolean.FALSE, domName);
                                                waitForCompletion(adSyncStatusObject);
                                        }
                                }

                                String message = null;
                                try {
                                        WAADUsersListener.this.statusController.setTaskObject(waadTenantId);

                                        // The refresh below sits in its own try block. A failed
                                        // refresh is recorded on the status updater, but the
                                        // queued data is still flushed and the generation details
                                        // are still written afterwards.
                                        Boolean runExchangeReport = false;
                                        String reportName = O365ReportRefreshListener.O365ReportIdForADReport(reportId);
                                        // When O365ReportIdForADReport returns null for this
                                        // reportId, no refresh runs and no error is raised.
                                        if (reportName != null) {
                                                Long waadDomainId = null;
                                                // The WAAD domain id comes from the domain's cached
                                                // account properties when they exist and is
                                                // otherwise looked up by tenant. It then yields the
                                                // account id that the refresh listener works on.
                                                Properties o365AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
                                                if (o365AccountProps != null && o365AccountProps.size() > 0) {
                                                        waadDomainId = (Long) o365AccountProps.get("WAAD_DOMAIN_ID");
                                                }
                                                if (waadDomainId == null) {
                                                        waadDomainId = O365MgmtHandler.getWaadDomainId(waadTenantId);
                                                }

                                                Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
                                                O365ReportRefreshListener refreshListener = new O365ReportRefreshListener(o365AccountId, reportName, rb);
                                                message = refreshListener.refreshO365Reports();

                                                /*
                                                 * filters on the custom Exchange columns also need the O365_MAILBOX_PROXY_REPORT to be refreshed.
                                                 */
                                                for (ColumnFilter columnFilter : reportFilterConfig.getcolumnFilterList()) {
                                                        // Any column filter whose attribute id lies from
                                                        // 17368 to 17387 inclusive triggers one extra
                                                        // refresh; the loop stops at the first such filter.
                                                        Integer customExchangeColumnMin = 17368;
                                                        Integer customExchangeColumnMax = 17387;
                                                        if (columnFilter.getAttribId() >= customExchangeColumnMin && columnFilter.getAttribId() <= customExchangeColumnMax) {
                                                                runExchangeReport = true;
                                                                break;
                                                        }
                                                }
                                                if (runExchangeReport) {
                                                        LOGGER.log(Level.INFO, "runExchangeReport - Report generation");
                                                        // This refresh uses ompAccountID from the domain
                                                        // configuration row, not the o365AccountId derived
                                                        // above, and its returned message is not checked.
                                                        refreshListener = new O365ReportRefreshListener(ompAccountID, "O365_MAILBOX_PROXY_REPORT", ResourceBundleMgr.getInstance().getBundle());
                                                        refreshListener.refreshO365Reports();
                                                        LOGGER.log(Level.INFO, "runExchangeReport completed ");
                                                }

                                                /*
                                                 * if report refresh fails
                                                 */
                                                if (message != null && message.length() > 0) {
                                                        // Before throwing, the message keys are also set on
                                                        // the listener. The throw is caught just below and
                                                        // becomes the task error.
                                                        NativeError errHdlr = new NativeError();
                                                        errHdlr.setErrorList(waadTenantId, "SEVERE", "", rb.getString(message), null);
                                                        ArrayList errorListVsObject = new ArrayList();
                                                        errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
                                                        AdvancedReportsInterface reportlistnr = (AdvancedReportsInterface) listener;
                                                        reportlistnr.setErrorMessageKeys(message);
                                                        throw new LocalizedException(errorListVsObject);
                                                }
                                        }

                                } catch (LocalizedException e) {
                                        WAADUsersListener.this.statusController.setTaskError(e);
                                        e.printStackTrace();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }

                                // The queued data is flushed whether or not the refresh failed,
                                // and before the result is written.
                                dumpQueueData();
                                // In a multi-DC run each delegated domain is synced first. The
                                // FOLDER_LEVEL of the first CVCFolderLevelData row then gives the
                                // inactive-day count that updateResult uses for the exclusion.
                                if (isMultiDCReport == true) {
                                        for (String delegatedDomain : hdtDelegatedDomains) {
                                                runMultiDCSync(delegatedDomain, ADSyncConstants.USER_CLASS_ID);
                                        }
                                        Iterator it3 = WAADUsersListener.this.cvcDO.getRows("CVCFolderLevelData");
                                        Row r3 = (Row) it3.next();
                                        long inactiveDays = (long) r3.get("FOLDER_LEVEL");
                                        updateResult(true, hdtDelegatedDomains, inactiveDays);
                                } else {
                                        updateResult();
                                }

                                // The generation is recorded with status 1 and the report's result
                                // table before completedAction. That call's status change ends the
                                // wait loop in the preview start.
                                ReportHandler.updateReportGenerationDetails(generationId, 1, "", resultTableName, WAADUsersListener.this.loginId);
                                WAADUsersListener.this.completedAction();

                        } catch (Exception e) {
                                // Any failure still calls completedAction, so the run is always
                                // marked finished.
                                e.printStackTrace();
                                WAADUsersListener.this.completedAction();
                        }
                }

                /**
                 * Starts an AD data sync of the given report type for one domain, as the admin
                 * login, with a fresh random long as one of its arguments. It returns the sync's
                 * status object without waiting. Failures are printed and yield null, which
                 * waitForCompletion treats as already finished.
                 */
                private ADSyncStatusObject runSyncAndWaitForCompletion(String reportType, String attrList[], Boolean isFullSync, Boolean isWaitForCompletion, String domainName) throws Exception {
                        ADSyncStatusObject adSyncStatusObject = null;
                        try {
                                Random generateRdm = new Random();
                                ArrayList reportTypes = new ArrayList();
                                reportTypes.add(reportType);
                                adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(StrUtil.getList(attrList), (ArrayList) null, getDomainList(domainName, CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), Integer.valueOf(2), Long.valueOf(generateRdm.nextLong()), isFullSync);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                        return adSyncStatusObject;
                }

                /**
                 * Polls every 100 ms until the status reports its view sync complete. A null
                 * status returns at once, and the loop has no time limit.
                 */
                private void waitForCompletion(ADSyncStatusObject syncStatusObject) {
                        while (syncStatusObject != null && !syncStatusObject.isViewSyncCompleted) {
                                try {
                                        Thread.sleep(100);
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                }

                /**
                 * Wraps the configured values of one domain, as read by HDTDomainHandler for the
                 * given login, in a single-element list, the form synchronizeData takes for its
                 * domain argument.
                 */
                private ArrayList getDomainList(String domainName, Long loginId) throws Exception {
                        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                        ArrayList domainList = new ArrayList();
                        domainList.add(domainDetails);
                        return domainList;
                }
        }

        /**
         * Main report thread. It reads the Office 365 account from the CVC data, sets up the
         * tenant and join settings, and refreshes WAAD users and starts AD syncs when a join is
         * needed. It then calls the ADHandler fetch that matches reportId, passing this listener.
         * Afterwards it flushes the queues, writes the result and generation details, waits for
         * the last sync and marks the run complete.
         */
        public class O365Action extends AdvReportsListener.Action {

                public O365Action(Long loginId, DataObject cvcDO, StatusUpdater statusController, NativeListener listener, AbstractMultiDCTask task) {
                        super(loginId, cvcDO, statusController, listener, task, false);
                }

                @Override
                public void run() {

                        ADSyncStatusObject adSyncStatusObject = null;
                        try {
                                DataObject reportDO = ReportHandler.getReportDetails(reportId);
                                Row reportRow = reportDO.getFirstRow("ADSMReports");
                                String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
                                // Object ids come from the CVC data here. initializeQueues and the
                                // queue registration must run before the fetch, since
                                // getTableColumnHash supplies the table-to-columns layout the
                                // queue is registered with.
                                ArrayList objectsList = InputsUtil.getObjectsList(WAADUsersListener.this.cvcDO);
                                initializeQueues(objectsList);
                                queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumnHash());
                                WAADUsersListener.this.statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_WAAD_USERS.getValue());
                                ArrayList attributeList = getAttributeList();
                                // The first CVCO365AccountSelectData row is used. If the CVC data
                                // has none, next() throws and the run ends early.
                                Iterator it = WAADUsersListener.this.cvcDO.getRows("CVCO365AccountSelectData");
                                Row r = (Row) it.next();
                                long accId = (Long) r.get("O365_ACCOUNT_ID");
                                DataObject waadDO = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration",
                                        new Criteria(Column.getColumn("ADSMWAADDomainConfiguration",
                                                "WAAD_DOMAIN_ID"),
                                                accId, 0));
                                Iterator it2 = waadDO.getRows("ADSMWAADDomainConfiguration");
                                Row r2 = (Row) it2.next();
                                waadTenantId = (String) r2.get("O365_TENANT");
                                /*
                                 * getting immutable id props which is selected in Onboarding Wizard.
                                 */
                                immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(accId, "user");

                                // Same join rule as in the preview action: immutable id attributes
                                // are dropped without directory sync, and a join is still flagged
                                // when a WAAD attribute is configured.
                                boolean isDirSync = ((Boolean) r2.get("IS_DIR_SYNC_ENABLED")).booleanValue();
                                if (isDirSync == false) {
                                        attributeList.remove("ImmutableId");
                                        attributeList.remove("DecodedImmutableId");
                                        if ((String) immutableIdProps.get("WAAD_ATTRIB_NAME") != null) {
                                                processLogicalJoin = true;
                                        }
                                }

                                /*
                                 * getting the delegated domain names
                                 */
                                ArrayList<String> o365LinkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(waadTenantId, FcLayoutConstants.OFFICE_365_APPID);
                                ArrayList<String> hdtDelegatedDomains = HDTDomainHandler.getDomainNamesList(WAADUsersListener.this.loginId);
                                delegatedLinkedDomainNames = new ArrayList<String>();
                                for (int i = 0; i < o365LinkedDomainNames.size(); i++) {
                                        String linkedDomainName = o365LinkedDomainNames.get(i);
                                        if (hdtDelegatedDomains.contains(linkedDomainName)) {
                                                delegatedLinkedDomainNames.add(linkedDomainName);
                                        }
                                }

                                Hashtable groupMembers = new Hashtable();

                                // For any report other than 43, the tenant's WAAD users are
                                // refreshed and one AD user sync is started per delegated linked
                                // domain whenever a join is needed. The syncs are not waited on
                                // here. Only the status of the last one started is kept, and it is
                                // awaited at the end of run, after the result is written.
                                if (reportId != 43 && (isDirSync || processLogicalJoin)) {
                                        /*
                                         * first refreshing the WAAD users of the tenant
                                         */
                                        WAADRefreshListener rlistener = new WAADRefreshListener(CommonUtil.ADMIN_LOGIN_ID, waadTenantId, "o365user", 66, rb);
                                        rlistener.refresh();
                                        /*
                                         * running Ad reports to run Logical Join
                                         */
                                        for (int i = 0; i < delegatedLinkedDomainNames.size(); i++) {
                                                String domName = delegatedLinkedDomainNames.get(i);
                                                Properties props = new Properties();
                                                props.put("objectTypes", new String[]{"userReport"});
                                                adSyncStatusObject = runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.USER_SYNC_ATTR, Boolean.FALSE, Boolean.FALSE, domName);
                                        }
                                }

                                // The tenant password from the configuration row is passed with
                                // the tenant to every ADHandler fetch below.
                                String pwd = (String) r2.get("WAAD_TENANT_PASSWD");
                                // Base fetch filter for getO365Users: 1, or 2 for report 44, or 4
                                // for report 45. The criteria flag from the CVC filters is ORed
                                // in, so report 44 with a flag of 8 gives 2 | 8 = 10. If reading
                                // the filters fails, the base value is used alone.
                                int filter = 1;
                                if (reportId == 44) {
                                        filter = 2;
                                } else if (reportId == 45) {
                                        filter = 4;
                                }

                                String message = null;

                                try {
                                        ArrayList criteriaIds = FiltersUtil.getFilters(WAADUsersListener.this.cvcDO, true, 6);
                                        int excludeFilterFlag = FiltersUtil.getCriteriaFlag(criteriaIds).intValue();
                                        filter = filter | excludeFilterFlag;
                                } catch (Exception ex) {
                                        ex.printStackTrace();
                                }
                                try {
                                        WAADUsersListener.this.statusController.setTaskObject(waadTenantId);
                                        // At most one fetch below runs, since each branch tests
                                        // different report ids. An id matched by none of them
                                        // fetches nothing and leaves message null.
                                        if (reportId == 46 || reportId == 44 || reportId == 45) {
                                                message = ADHandler.getO365Users(waadTenantId, pwd, listener, attributeList, filter,
                                                        (String) immutableIdProps.get("ATTRIB_LDAP_NAME"),
                                                        (String) immutableIdProps.get("WAAD_ATTRIB_NAME"),
                                                        processLogicalJoin, isDirSync
                                                );
                                        }
                                        if (reportId == 65) {
                                                message = ADHandler.getO365Mbs(waadTenantId, pwd, listener, attributeList,
                                                        (String) immutableIdProps.get("ATTRIB_LDAP_NAME"),
                                                        (String) immutableIdProps.get("WAAD_ATTRIB_NAME"),
                                                        processLogicalJoin, isDirSync, false
                                                );
                                        }
                                        if (reportId == 47) {
                                                it = WAADUsersListener.this.cvcDO.getRows("CVCInputSelectionData");
                                                ArrayList selectedGroups = new ArrayList();
                                                // The map is cleared and rebuilt from this run's
                                                // selected groups before getO365GroupMembers,
                                                // because addRow reads it to map each member's group
                                                // ids to input ids.
                                                groupIdVsInputId.clear();
                                                while (it.hasNext()) {
                                                        r = (Row) it.next();
                                                        String groupId = (String) r.get("OBJECT_GUID");
                                                        Long inputId = (Long) r.get("INPUT_ID");
                                                        selectedGroups.add(groupId);
                                                        groupIdVsInputId.put(groupId, inputId);
                                                }
                                                // The IS_SELECTED value of the CVCCheckBoxData row
                                                // is passed as the excludeNested argument.
                                                r = WAADUsersListener.this.cvcDO.getRow("CVCCheckBoxData");
                                                boolean excludeNested = (Boolean) r.get("IS_SELECTED");
                                                message = ADHandler.getO365GroupMembers(waadTenantId, pwd, listener, attributeList,
                                                        selectedGroups, excludeNested,
                                                        (String) immutableIdProps.get("ATTRIB_LDAP_NAME"),
                                                        (String) immutableIdProps.get("WAAD_ATTRIB_NAME"),
                                                        processLogicalJoin, isDirSync
                                                );
                                        }
                                        // The inactive-day count is the FOLDER_LEVEL of the first
                                        // CVCFolderLevelData row. ExchangeGuid is requested so
                                        // that addRow can fall back to it when an object's
                                        // ObjectId is empty.
                                        if (reportId == 53) {
                                                it = WAADUsersListener.this.cvcDO.getRows("CVCFolderLevelData");
                                                r = (Row) it.next();
                                                long inactiveDays = (long) r.get("FOLDER_LEVEL");
                                                attributeList.add("ExchangeGuid");
                                                message = ADHandler.getO365InactiveUsers(waadTenantId, pwd, listener,
                                                        attributeList, inactiveDays,
                                                        (String) immutableIdProps.get("ATTRIB_LDAP_NAME"),
                                                        (String) immutableIdProps.get("WAAD_ATTRIB_NAME"),
                                                        processLogicalJoin, isDirSync
                                                );
                                        }
                                        // This report only updates the account's SKU details. A
                                        // false result sets a message key, which becomes the task
                                        // error below.
                                        if (reportId == 43) {
                                                boolean isLicenseDetailsUpdated = O365MgmtHandler.updateAccountSKUDetails(accId);
                                                if (!isLicenseDetailsUpdated) {
                                                        message = "admp.reports.o365.unable_to_get_lic_det_conn_might_lost";
                                                }
                                        }
                                        // filter1 selects the variant of o365OtherReports: 70
                                        // gives 0, 62 gives 1, 63 gives 2 and 64 gives 3. Any
                                        // other id leaves it at -1 and the call is skipped. Report
                                        // 62 also requests ExchangeGuid for the ObjectId fallback
                                        // in addRow.
                                        int filter1 = -1;
                                        if (reportId == 70) {
                                                filter1 = 0;
                                        } else if (reportId == 62) {
                                                filter1 = 1;
                                                attributeList.add("ExchangeGuid");
                                        } else if (reportId == 63) {
                                                filter1 = 2;
                                        } else if (reportId == 64) {
                                                filter1 = 3;
                                        }

                                        if (filter1 >= 0) {
                                                message = ADHandler.o365OtherReports(waadTenantId, pwd, listener, attributeList,
                                                        filter1,
                                                        (String) immutableIdProps.get("ATTRIB_LDAP_NAME"),
                                                        (String) immutableIdProps.get("WAAD_ATTRIB_NAME"),
                                                        processLogicalJoin, isDirSync);
                                        }

                                        // A non-empty message key from any fetch is resolved
                                        // through rb into a SEVERE error for the tenant and
                                        // thrown. The catch below stores it on the status updater,
                                        // and the rows already collected are still written
                                        // afterwards.
                                        if (message != null && message.length() > 0) {
                                                NativeError errHdlr = new NativeError();
                                                errHdlr.setErrorList(waadTenantId, "SEVERE", "",
                                                        rb.getString(message), null
                                                );
                                                ArrayList errorListVsObject = new ArrayList();
                                                errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
                                                throw new LocalizedException(errorListVsObject);
                                        }
                                } catch (LocalizedException e) {
                                        WAADUsersListener.this.statusController.setTaskError(e);
                                        e.printStackTrace();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }

                                // Flushing happens even after a fetch error, so whatever the fetch
                                // queued before failing is kept.
                                dumpQueueData();
                                if (isMultiDCReport == true) {
                                        for (String delegatedDomain : hdtDelegatedDomains) {
                                                runMultiDCSync(delegatedDomain, ADSyncConstants.USER_CLASS_ID);
                                        }
                                        it = WAADUsersListener.this.cvcDO.getRows("CVCFolderLevelData");
                                        r = (Row) it.next();
                                        long inactiveDays = (long) r.get("FOLDER_LEVEL");
                                        updateResult(true, hdtDelegatedDomains, inactiveDays);
                                } else {
                                        updateResult();
                                }

                                ReportHandler.updateReportGenerationDetails(generationId,
                                        1, "", resultTableName, WAADUsersListener.this.loginId
                                );
                                // Waits only on the status kept from the last domain's sync, and
                                // only after the result has been recorded. It is null when no sync
                                // was started, and then returns at once.
                                waitForCompletion(adSyncStatusObject);
                                WAADUsersListener.this.completedAction();
                        } catch (Exception e) {
                                e.printStackTrace();
                                WAADUsersListener.this.completedAction();
                        }
                }

                /**
                 * Groups the attribute columns by table for the queue registration. For example,
                 * property sets (T1, a), (T1, b), (T2, c) give {T1: [a, b], T2: [c]}. Columns keep
                 * attribute order, and a repeated pair is added twice. attributeProps must already
                 * hold a list under objectIds.get(0), or the size() call throws.
                 */
                public Hashtable getTableColumnHash() {
                        Hashtable hash = new Hashtable();

                        ArrayList attributeList = (ArrayList) attributeProps.get(objectIds.get(0));
                        for (int j = 0; j < attributeList.size(); j++) {
                                Properties p = (Properties) attributeList.get(j);
                                String tableName = p.getProperty("TABLE_NAME");
                                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");

                                ArrayList columns = (ArrayList) hash.get(tableName);
                                if (columns == null) {
                                        columns = new ArrayList();
                                        hash.put(tableName, columns);
                                }
                                columns.add(columnName);
                        }
                        return hash;
                }

                /**
                 * Same as the preview action's method of this name: starts the sync, returns at
                 * once, and returns null on failure.
                 */
                private ADSyncStatusObject runSyncAndWaitForCompletion(String reportType, String attrList[], Boolean isFullSync, Boolean isWaitForCompletion, String domainName) throws Exception {
                        ADSyncStatusObject adSyncStatusObject = null;
                        try {
                                Random generateRdm = new Random();
                                ArrayList reportTypes = new ArrayList();
                                reportTypes.add(reportType);
                                adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(StrUtil.getList(attrList), (ArrayList) null, getDomainList(domainName, CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), Integer.valueOf(2), Long.valueOf(generateRdm.nextLong()), isFullSync);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                        return adSyncStatusObject;
                }

                /**
                 * Same polling loop as in the preview action; a null status returns immediately.
                 */
                private void waitForCompletion(ADSyncStatusObject syncStatusObject) {
                        while (syncStatusObject != null && !syncStatusObject.isViewSyncCompleted) {
                                try {
                                        Thread.sleep(100);
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                }

                /**
                 * Builds the single-element domain list for synchronizeData, as in the preview
                 * action.
                 */
                private ArrayList getDomainList(String domainName, Long loginId) throws Exception {
                        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                        ArrayList domainList = new ArrayList();
                        domainList.add(domainDetails);
                        return domainList;
                }

                /**
                 * getAttributeList will return list of attributes from LDAP, for which data may get fetched.
                 *
                 * @return ArrayList : Attribute list
                 */
                public ArrayList getAttributeList() {
                        // LDAP names are gathered across every attribute table of the report,
                        // keeping first-seen order and dropping repeats. For example, tables
                        // listing [mail, cn] and [cn, sn] give [mail, cn, sn]. run then adds or
                        // removes names on the returned list, such as ImmutableId and
                        // ExchangeGuid.
                        ArrayList attributeList = new ArrayList();
                        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId, objectClassName);
                        for (int i = 0; i < tableNames.size(); i++) {
                                ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), reportId);
                                for (int j = 0; j < l.size(); j++) {
                                        Properties p = (Properties) l.get(j);
                                        if (!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))) {
                                                attributeList.add(p.get("ATTRIB_LDAP_NAME"));
                                        }
                                }
                        }
                        return attributeList;
                }
        }

        /**
         * Receives each fetched object as a map of attribute name to a value list, of which only
         * the first element is read. For the group members report it first merges the object's
         * memberships into resultData. For reports 53 and 62 it adjusts ObjectId and records the
         * mailbox GUID. The record then goes to the parent addRow; any exception is printed and
         * the record is not added.
         */
        @Override
        public void addRow(Properties prop) {
                try {
                        // One objetId might correspond to multiple group members.
                        // So to combine group membership of one user into one we are rearranging values of One objectId prop into - INPUT_IDS of resultProps
                        if (reportId == 47) {
                                String objectId = (String) ((ArrayList) prop.get("ObjectId")).get(0);
                                String groupIDString = (String) ((ArrayList) prop.get("GroupID")).get(0);
                                // GroupID holds a JSON array string such as ["g1","g2"]. If only
                                // g1 is in groupIdVsInputId, with input id 5, this record
                                // contributes [5].
                                JSONArray groupIDs = new JSONArray(groupIDString);
                                ArrayList inputIds = new ArrayList();
                                for (int i = 0; i < groupIDs.length(); i++) {
                                        Long inputId = (Long) groupIdVsInputId.get(groupIDs.getString(i));
                                        if (inputId != null) {
                                                inputIds.add(inputId);
                                        }
                                }
                                // A later record for the same ObjectId appends its input ids to
                                // the list already stored, so one entry gathers all of an object's
                                // groups.
                                if (resultData.get(objectId) != null) {
                                        Hashtable resultProps = (Hashtable) resultData.get(objectId);
                                        ArrayList inputIdsList = (ArrayList) resultProps.get("INPUT_IDS");
                                        inputIdsList.addAll(inputIds);
                                } else {
                                        Hashtable resultProps = new Hashtable();
                                        // A new entry starts with CRITERIA_FLAG 0, which
                                        // updateResult copies into every row written for this
                                        // object.
                                        resultProps.put("CRITERIA_FLAG", 0L);
                                        resultProps.put("INPUT_IDS", inputIds);
                                        resultData.put(objectId, resultProps);
                                }
                        }
                        // Only records carrying an ObjectId reach the parent addRow.
                        if (prop.get("ObjectId") != null) {
                                if (reportId == 53 || reportId == 62) {
                                        ArrayList values = (ArrayList) prop.get("ObjectId");
                                        String value = values.get(0).toString();
                                        // An empty ObjectId is replaced by the whole ExchangeGuid
                                        // value list, but only when that list's first value is
                                        // non-empty.
                                        if (value.equals("") && prop.get("ExchangeGuid") != null) {
                                                ArrayList exchValues = (ArrayList) prop.get("ExchangeGuid");
                                                String exchvalue = exchValues.get(0).toString();
                                                if (!exchvalue.equals("")) {
                                                        prop.put("ObjectId", prop.get("ExchangeGuid"));
                                                }
                                        }
                                        // value still holds the ObjectId read before any
                                        // replacement, so the mapping is keyed by it. The multi-DC
                                        // updateResult uses this map to skip objects by mailbox
                                        // GUID.
                                        if (resultUniqueIDVSObjGuid != null && prop.get("MailboxGuid") != null) {
                                                ArrayList exchValues = (ArrayList) prop.get("MailboxGuid");
                                                String exchvalue = exchValues.get(0).toString();
                                                if (!exchvalue.equals("")) {
                                                        resultUniqueIDVSObjGuid.put(value, exchvalue);
                                                }
                                        }
                                }
                                // The record, possibly with ObjectId replaced above, is passed on
                                // unchanged to the parent's row handling.
                                super.addRow(prop);
                        }
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
        }
}
