/*
 * Builds report rows for replicated directory objects that arrive one at a time from a native
 * search, and streams them into a shared write queue under a generation id. addRow(Properties) is
 * the entry point for each result. It checks the license count, maps the object's GUID to a
 * numeric unique id, and turns each report table's attributes into rows keyed by that id. It then
 * queues the rows and pushes a quoted value list to the UI. executeTask or start launches a
 * ReportThread, and completedAction drains the queue, records the generation and releases the
 * waiting executeTask.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUVHCache;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractReplReportsListener extends AbstractListener {

    /**
     * Name of the column that links every row built in createRows to its object's unique id.
     */
    protected String tempTableKey = "UNIQUE_ID";
    /**
     * GUID to unique id cache, consulted first by getUniqueId and handed to ReplicationUVHCache
     * when the GUID is not yet present.
     */
    protected HashMap<String, Long> uvhCache = new HashMap<>();
    /**
     * Unique ids already handled in this listener's lifetime; an id in this list skips the
     * writer-table string rows on later results.
     */
    protected ArrayList<Long> uniqueIdList = new ArrayList<>();

    /**
     * Passes a null string row map to the six-argument addRow overload that takes a String GUID.
     */
    @Override
    public void addRow(Properties prop, String guid, Hashtable tableRowMap, Hashtable relationalTableRowMap, Properties uiValues) {
        addRow(prop, guid, tableRowMap, relationalTableRowMap, uiValues, null);
    }

    /**
     * Splits one object's values across every table of the report: writer tables get string rows,
     * and other tables get Row objects through createRows. The error-details table is skipped;
     * exceptions are printed and swallowed, so a failing table leaves the maps partly filled.
     */
    public void addRow(Properties prop, Long uniqueId, Hashtable tableRowMap, Hashtable relationalTableRowMap, Properties uiValues, Hashtable stringRowMap) {
        try {
            // The base table is moved to the front so its rows are built first; if it is missing
            // from the list, the failure is only logged and the remaining tables are still
            // processed.
            ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
            int baseTableIndex = tableNames.indexOf(baseTableName);
            if(baseTableIndex > 0) {
                tableNames.remove(baseTableIndex);
                tableNames.add(0, baseTableName);
            } else if (baseTableIndex == -1) {
                reportLogger.log(Level.INFO, "Critical Error : Base Table is not defined for the reportId : " + reportId + " and the Base Table Name is :  " + baseTableName + ", Table Name List : " + tableNames);
            }
            ArrayList writerTableList = ReportAttributeHandler.getInstance().getWriterTables();
            for (int i = 0; i < tableNames.size(); i++) {
                String tableName = (String) tableNames.get(i);
                if (tableName.equalsIgnoreCase("ADSMReplErrorDetails")) {
                    continue;
                }
                ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);
                // String rows for a writer table are built only the first time a unique id is
                // seen, because the id is added to uniqueIdList after this call returns.
                if (writerTableList != null && writerTableList.contains(tableName)) {
                    if (!uniqueIdList.contains(uniqueId))
                        DBWriterUtil.createStringRows(tableName, attributeList, stringRowMap, prop, uiValues, this, tableKey, uniqueId.toString());
                } else
                    createRows(tableName, attributeList, tableRowMap, relationalTableRowMap, prop, uiValues, tableKey, uniqueId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds rows for one table from its attribute definitions. Single-valued attributes
     * (relational type other than 1) share one Row. Multi-valued attributes (type 1) fan out one
     * Row per value index. For values ["a","b"], two rows are created or reused at positions 0 and
     * 1, each tagged with the unique id, and the UI text becomes "a,b".
     */
    public void createRows(String tableName, ArrayList attributeList, Hashtable tableRowMap, Hashtable relationalTableRowMap, Properties prop, Properties uiValues, String tableKey, Long uniqueId) throws Exception {
        ArrayList rowList = new ArrayList();
        ArrayList values = null;
        ArrayList multipleTableRowList = new ArrayList();
        Integer relationalType = null;
        Row r = null;
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        for (int j = 0; j < attributeList.size(); j++) {
            Properties p = (Properties) attributeList.get(j);
            String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
            String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
            Integer attributeId = (Integer) p.get("ATTRIB_ID");
            // Reassigned for every attribute, so the map choice after the loop follows the
            // relational type of the last attribute in the list.
            relationalType = (Integer) p.get("RELATIONAL_TYPE");
            // A null toBeExecutedAttributeList means every attribute is processed; otherwise only
            // the listed LDAP names are.
            if (toBeExecutedAttributeList == null || toBeExecutedAttributeList.contains(ldapName)) {
                values = getDBCustomizedValues(columnName, ldapName, prop);
                // Custom-detail tables pass their values through getCustomFieldValues together
                // with that column's definition.
                if (tableName.endsWith("CustomDetails")) {
                    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
                    values = getCustomFieldValues(values, colDef, rb);
                }
                StringBuffer buf = new StringBuffer();
                if (relationalType.equals(new Integer(1))) {
                    if (values != null && !values.isEmpty()) {
                        for (int k = 0; k < values.size(); k++) {
                            String value = (String) values.get(k);
                            Row multipleRow = null;
                            // Rows at the same index are shared across multi-valued attributes, so
                            // value k of each attribute lands in the same row k.
                            if (multipleTableRowList.size() > k) {
                                multipleRow = (Row) multipleTableRowList.get(k);
                            } else {
                                multipleRow = new Row(tableName);
                                multipleTableRowList.add(k, multipleRow);
                            }
                            multipleRow.set(columnName, value);
                            multipleRow.set(tempTableKey, uniqueId);
                            buf.append(value);
                            if (k != (values.size() - 1)) {
                                buf.append(",");
                            }
                        }
                    } else {
                        // An empty multi-valued attribute does not create a fan-out row; it writes
                        // "-" into the shared single row instead.
                        if (r == null) {
                            r = new Row(tableName);
                        }
                        r.set(columnName, "-");
                        buf.append("-");
                    }
                } else {
                    if (values != null && !values.isEmpty()) {
                        if (r == null) {
                            r = new Row(tableName);
                        }
                        r.set(columnName, values.get(0));
                        buf.append(values.get(0));
                    } else {
                        if (r == null) {
                            r = new Row(tableName);
                        }
                        r.set(columnName, "-");
                        buf.append("-");
                    }
                }
                // Only attributes shown in the view get a UI value, keyed by attribute id.
                if (viewAttributeList.contains(attributeId)) {
                    uiValues.put(attributeId, buf.toString());
                }
            }
        }
        // The shared row, if any, is tagged with the unique id and placed before the multi-value
        // rows.
        if (r != null) {
            r.set(tempTableKey, uniqueId);
            rowList.add(r);
        }
        if (multipleTableRowList.size() > 0) {
            rowList.addAll(multipleTableRowList);
        }
        // Type 0 tables always get an entry, even an empty list; other types are stored in the
        // relational map only when they have rows.
        if (relationalType.equals(new Integer(0))) {
            tableRowMap.put(tableName, rowList);
        } else {
            if (rowList.size() > 0)
                relationalTableRowMap.put(tableName, rowList);
        }
    }

    /**
     * Returns the first entry of the OBJECT_GUID list in the result properties.
     */
    @Override
    protected String getGuid(Properties prop) {
        ArrayList guidList = (ArrayList) prop.get("OBJECT_GUID");
        String guid = (String) guidList.get(0);
        return guid;
    }

    /**
     * Returns the cached id for a GUID when one is present; otherwise it asks ReplicationUVHCache
     * for a new id. It returns null if that call throws.
     */
    protected Long getUniqueId(String guid) {
        if (uvhCache.containsKey(guid)) {
            return uvhCache.get(guid);
        }
        Long uniqueId = null;
        try {
            uniqueId = ReplicationUVHCache.getInstance().getNewUniqueId(guid, uvhCache, baseTableName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uniqueId;
    }

    /**
     * Processes one native search result. It enforces the license limit, resolves the unique id,
     * builds and queues the rows, records the GUID and id, and sends the row text to the UI.
     */
    @Override
    public void addRow(Properties prop) {
        reportLogger.log(Level.INFO, "RESULT FROM NATIVE : " + prop);
        // With no object limit or report id, the run is stopped before any row is built.
        if (noOfObjects == null || reportId == null) {
            continueAction = false;
            System.out.println("Number Of Objects exceeded beyond the License Limit");
            return;
        }
        // The limit applies to report ids below 100, or to any report when the license count is
        // exactly 100. For example, noOfObjects "50" with report 42 stops once totalCount reaches
        // 50, after waiting for the queue to drain.
        if (!noOfObjects.equalsIgnoreCase("unlimited")) {
            try {
                int licensedCount = Integer.parseInt(noOfObjects);
                if ((reportId.intValue() < 100 && totalCount >= licensedCount) || ((totalCount >= licensedCount) && (licensedCount == 100))) {
                    updateQueue();
                    continueAction = false;
                    System.out.println("Number Of Objects exceeded beyond the License Limit");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            String guid = getGuid(prop);
            if (guid == null) {
                reportLogger.log(Level.INFO, "SID is NULL for the Properties : " + prop);
                return;
            }
            Long uniqueId = getUniqueId(guid);
            totalCount++;
            // View attributes are loaded only while updatedCount is still below one;
            // completedAction resets that counter to zero.
            if (updatedCount < 1) {
                viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(reportId, loginId);
            }
            Hashtable tableRowMap = new Hashtable();
            Hashtable relationalTableRowMap = new Hashtable();
            Properties uiValues = new Properties();
            Hashtable stringRowMap = new Hashtable();
            // Fresh maps are built per object, so each queue entry holds only this object's rows.
            addRow(prop, uniqueId, tableRowMap, relationalTableRowMap, uiValues, stringRowMap);
            queue.add(generationId, uniqueId.toString(), tableRowMap, relationalTableRowMap, baseTableName, stringRowMap);
            if (!guidList.contains(guid)) {
                guidList.add(guid);
            }
            if (!uniqueIdList.contains(uniqueId)) {
                uniqueIdList.add(uniqueId);
            }
            // Builds the UI row as a bracketed list of quoted values in view order, such as
            // ['alice','-','x']. Blank or missing values show as "-", and the others pass through
            // ListenerUtil.getDynamicUpdateValues.
            StringBuffer builder = new StringBuffer();
            builder.append("[");
            for (int i = 0; i < viewAttributeList.size(); i++) {
                Integer attributeId = (Integer) viewAttributeList.get(i);
                builder.append("'");
                String value = (String) uiValues.get(attributeId);
                if (value == null || value.trim().equalsIgnoreCase("")) {
                    builder.append("-");
                } else {
                    value = ListenerUtil.getDynamicUpdateValues(attributeId, value);
                    builder.append(value);
                }
                builder.append("'");
                if (i != viewAttributeList.size() - 1) {
                    builder.append(",");
                }
            }
            builder.append("]");
            updateUI(uiValues, null, guid, builder.toString());
            queue.checkForNextUpdate(generationId);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocks the caller, polling every 100 ms, until the queue reports this generation as
     * completed.
     */
    @Override
    public void updateQueue() {
        while (true) {
            boolean completed = queue.isCompleted(generationId);
            if (!completed) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
    }

    /**
     * Hook called after the queue drains and before the generation is recorded as finished; it
     * does nothing here.
     */
    public void updatetables() {
    }

    /**
     * Final step of a run: drain the queue, run updatetables, record status 1, then set
     * isCompleted. Setting that flag releases executeTask's wait loop. The queue registration is
     * then dropped and the counters are reset for the next run.
     */
    @Override
    public void completedAction() {
        reportLogger.log(Level.INFO, "Receiving Completed Action");
        updateQueue();
        updatetables();
        reportLogger.log(Level.INFO, "Updating Completed Action");
        ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
        isCompleted = true;
        queue.deRegister(generationId);
        if (statusController != null) {
            statusController.setIsCompleted(isCompleted);
        }
        totalCount = 0;
        updatedCount = 0;
    }

    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
        executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }

    /**
     * Scheduled entry point. It creates a generation record, starts a ReportThread over the
     * containers with the exclusions applied, and blocks until completedAction sets isCompleted.
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
        try {
            reportLogger.log(Level.INFO, "Execute Task Started ");
            loginId = reportFilterConfig.getLoginId();
            isCompleted = false;
            String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
            getDescription(new Object[]{schedulerDomains});
            generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
            Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, null);
            ReportThread action = new ReportThread(rb, loginId, containerList, getAttributeList(), this, excludeContainerHash);
            action.start();

            // Polls every 200 ms; if isCompleted is never set, this loop does not return.
            while (true) {
                if (!isCompleted) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
            reportLogger.log(Level.INFO, "Execute Task Completed ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generate the where criteria based on the filter rvc list in json. This is Default Implementation, if
     * the Report requires special handling then this method should be override with the special implementation.
     *
     * @param reqParams
     * @param crit
     * @return Criteria
     */
    @Override
    public Criteria getReportResultFilterCriteria(ReportReqParams reqParams, Criteria crit) {
        // Adds an INPUT_ID filter built from the request's RVC filters, keeping any criteria
        // passed in by ANDing onto them.
        JSONArray rvcFiltersArray = reqParams.getRvcFilters();
        try {
            String columnName = "INPUT_ID";
            if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                for (int index = 0; index < rvcFiltersArray.length(); index++) {
                    JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    // Each filter object's keys are read in turn, and the last key seen becomes
                    // the value at that index.
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext()) {
                        String inputId = (String) iterator.next();
                        inputFiltervalues[index] = inputId;
                    }
                }

                // A null incoming criteria is replaced outright; with no filters, the criteria is
                // returned unchanged.
                if (crit == null) {
                    crit = new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8);
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crit;

    }

    /**
     * Background thread that calls addPermissions on the listener about once a second until
     * shutDown is called.
     */
    public class UpdateAction extends Thread {

        private AbstractReplReportsListener listener;
        private boolean shutDown = false;

        public UpdateAction(AbstractReplReportsListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                // The flag is checked only between iterations, so a shutdown takes effect after
                // the current sleep and process step.
                while (!shutDown) {
                    checkAndProcess();
                }
                System.out.println("UpdateAction stops");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void checkAndProcess() {
            waitForUpdate(1000);
            process();
        }

        public void waitForUpdate(long t) {
            try {
                Thread.sleep(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void shutDown() {
            shutDown = true;
        }

        /**
         * A failure in addPermissions is printed and the loop keeps running.
         */
        public void process() {
            try {
                listener.addPermissions();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty for this listener; results come through addRow instead.
     */
    @Override
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {

    }

    /**
     * Web entry point: reads the login id from the session, and the containers, exclusions and
     * domains from the request's containerDetails attribute. It then starts a ReportThread and
     * returns without waiting for it to finish.
     */
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            checkAttributeList(attributeList);

            // A missing containerDetails attribute makes the next lookup throw; the exception is
            // caught, printed, and no thread is started.
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList) containerDetails.get("domains");
            String reportDomains = getReportDomains(domains);
            this.getDescription(new Object[]{reportDomains});
            ReportThread action = new ReportThread(rb, loginId, containerList, attributeList, this, excludeContainerHash);
            action.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
