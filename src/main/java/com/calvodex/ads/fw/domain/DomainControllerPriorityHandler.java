/*
 * Ranks a domain's domain controllers by measured response time and writes that order into the DC
 * configuration table as priority numbers. Work for a domain is handed to one shared single-thread
 * executor, so recalculations for different domains run one after another in submission order,
 * never in parallel. On the worker thread, recalculateAndPersistDCPriority fetches domain details
 * from the native handler. getDCListSortedByResponseTime then turns the measured times into an
 * ascending name list, and persistDCPriority numbers the matching rows from 1. Callers enter
 * through updateDomainDCPriority, updateAllDomainDCPriority or
 * rebalancePriorityIfAuthenticatedDCDiffers, and the last one queues work only when the stored top
 * DC differs from the DC a user authenticated against.
 */
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainControllerPriorityHandler {

    private DomainControllerPriorityHandler() {
    }

    /**
     * Returns the single instance held by the nested holder class; the holder is initialized on
     * the first call, and that also registers the shutdown hook for the executor.
     */
    public static DomainControllerPriorityHandler getInstance() {
        return DomainControllerPriorityHandlerHolder.DOMAIN_CONTROLLER_PRIORITY_SERVICE;
    }

    /**
     * Shared by all callers and all domains; with one worker thread, a domain's recalculation
     * waits for every task queued before it.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Returns as soon as the task is queued, so callers get no result and no exception from the
     * recalculation itself; failures there are logged inside recalculateAndPersistDCPriority. The
     * catch here covers submission errors, such as a rejected task once the executor has been shut
     * down.
     */
    public void updateDomainDCPriority(String domainName) {
        try {
            LOGGER.log(Level.INFO, "Submitting async task to recalculate DC priority for domain: {0}", StringUtil.maskString(domainName, MASK_OFFSET_TWO));
            EXECUTOR_SERVICE.execute(() -> {
                recalculateAndPersistDCPriority(domainName);
            });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at updateDomainDCPriority: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on the caller's thread only long enough to read the domain names, and each name becomes
     * a separate queued task: with domains A and B, B's recalculation starts after A's finishes.
     * An empty table or a failed read queues nothing.
     */
    public void updateAllDomainDCPriority() {
        LOGGER.log(Level.INFO, "Updating DC priority for all domains...");
        List<String> domainNames = fetchAllDomainNamesFromDB();
        for (String domainName : domainNames) {
            updateDomainDCPriority(domainName);
        }
    }

    /**
     * If either check below fails, the method returns without touching the database, so existing
     * priorities stay as they were. Any exception, including one from persistDCPriority, is logged
     * and swallowed, because this runs as an executor task with no caller to receive it.
     */
    public void recalculateAndPersistDCPriority(String domainName) {

        Properties domainDetails = null;
        try {
            LOGGER.log(Level.INFO, "Fetching domain details for: {0}", StringUtil.maskString(domainName, MASK_OFFSET_TWO));
            domainDetails = ADSNativeHandler.getDomainDetails(domainName, null);
            if (domainDetails == null || domainDetails.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Domain details are null/empty for: {0}. Skipping priority update.", StringUtil.maskString(domainName, MASK_OFFSET_TWO));
                return;
            }

            // An empty list here also covers a domain error reported by the response-time probe,
            // since getDCListSortedByResponseTime returns an empty list in that case instead of
            // throwing.
            List<String> sortedDCList = getDCListSortedByResponseTime(domainName, domainDetails);
            if (sortedDCList == null || sortedDCList.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Sorted DC list is null/empty for: {0}. Skipping priority update.", StringUtil.maskString(domainName, MASK_OFFSET_TWO));
                return;
            }

            LOGGER.log(Level.INFO, "Sorted DC list for domain [{0}] : {1}", new Object[]{StringUtil.maskString(domainName, MASK_OFFSET_TWO), getMaskedList(sortedDCList)});
            persistDCPriority(domainName, sortedDCList);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at recalculateAndPersistDCPriority: " + e.getMessage(), e);
        }
    }

    /**
     * Loads the domain's configuration rows once, then assigns priorities in list order, so the
     * first name gets 1. A name with no row is skipped without using up a number: for [dc2, dc9,
     * dc1] where dc9 has no row, dc2 gets 1 and dc1 gets 2. Rows for DCs absent from the list keep
     * their old priority. A DataAccessException is logged and not rethrown; other exceptions
     * propagate.
     */
    public void persistDCPriority(String domainName, List<String> sortedDCList) throws Exception {
        try {
            LOGGER.log(Level.INFO, "Persisting DC priority for domain: {0}", StringUtil.maskString(domainName, MASK_OFFSET_TWO));

            // Step 1: Prepare SELECT query
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(TableNameConstants.ADSDCCONFIGURATION.TABLE));
            Column col = new Column(TableNameConstants.ADSDCCONFIGURATION.TABLE, "*");
            selectQuery.addSelectColumn(col);

            Long domainId = ADSDomainHandler.getDomainId(domainName);
            Criteria domainCriteria = new Criteria(Column.getColumn(TableNameConstants.ADSDCCONFIGURATION.TABLE, TableNameConstants.ADSDCCONFIGURATION.DOMAIN_ID), domainId, 0);
            selectQuery.setCriteria(domainCriteria);

            // Step 2: Get existing data objects
            DataObject dataObject = CommonUtil.getPersistence(true).get(selectQuery);

            // Advances only when a row is actually updated, so the priorities of matched DCs stay
            // contiguous from 1.
            int priorityId = 1;
            // Step 3: For each DC, update only matching row
            for (String dcName : sortedDCList) {
                Criteria dcCriteria = new Criteria(Column.getColumn(TableNameConstants.ADSDCCONFIGURATION.TABLE, TableNameConstants.ADSDCCONFIGURATION.DOMAIN_CONTROLLER_NAME), dcName, 0);
                Criteria combinedCriteria = domainCriteria.and(dcCriteria);
                // Looks the row up in the DataObject loaded above, so no further query is issued
                // for each DC.
                Row existingRow = dataObject.getRow(TableNameConstants.ADSDCCONFIGURATION.TABLE, combinedCriteria);

                if (existingRow == null) {
                    LOGGER.log(Level.WARNING, "DC: {0} not found in existing rows for domainId={1}. Skipping.", new Object[]{StringUtil.maskString(dcName, MASK_OFFSET_TWO), domainId});
                    continue;
                }

                LOGGER.log(Level.INFO, "Updating DC: {0} to priority {1} for domainId={2}", new Object[]{StringUtil.maskString(dcName, MASK_OFFSET_TWO), priorityId, domainId});
                existingRow.set(TableNameConstants.ADSDCCONFIGURATION.PRIORITY_ID, priorityId++);
                // Marks the changed row in the DataObject; nothing is written until the single
                // update call after the loop, so all priority changes for the domain are sent in
                // that one call.
                dataObject.updateRow(existingRow);
            }

            // Step 4: Persist updated data
            CommonUtil.getPersistence().update(dataObject);
            LOGGER.log(Level.INFO, "DC priority successfully updated in DB for domain: {0}", StringUtil.maskString(domainName, MASK_OFFSET_TWO));

        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Failed to persist sortedDCList for domain: " + StringUtil.maskString(domainName, MASK_OFFSET_TWO), e);
        }
    }


    /**
     * Returns names ordered by ascending "time", so the fastest DC comes first: times dc1=40.0,
     * dc2=12.5 and dc3=30.0 give [dc2, dc3, dc1]. The list is empty when the details are null or
     * empty, when the error handler holds an entry for the domain, or when any exception is caught
     * and logged; callers treat an empty list as nothing to persist.
     */
    public List<String> getDCListSortedByResponseTime(String domainName, Properties domainDetails) throws Exception {
        ArrayList<String> domainControllerList = new ArrayList<>();
        try {
            LOGGER.log(Level.INFO, "Getting DC response times for domain: {0}", StringUtil.maskString(domainName, MASK_OFFSET_TWO));

            // Collects errors raised by the native DC probe; after the call, the handler is
            // checked for an entry under this domain name.
            ADSADErrorHandler nativeError = new ADSADErrorHandler();
            if (domainDetails != null && !domainDetails.isEmpty()) {
                ArrayList<Properties> dcResponseTimeList = ADSNativeHandler.DCSelectionIntelligence(domainDetails, nativeError);
                Hashtable domainError = nativeError.getError(domainName);

                if (domainError != null) {
                    LOGGER.log(Level.SEVERE, "Errors encountered for domain [{0}]: {1}", new Object[]{StringUtil.maskString(domainName, MASK_OFFSET_TWO), domainError});
                } else {
                    // Each entry's "time" value is cast to Double, so every entry must carry a
                    // Double there; a failing cast lands in the catch below and yields an empty
                    // result.
                    dcResponseTimeList.sort(Comparator.comparingDouble(dc -> (Double) dc.get("time")));
                    for (int i = 0; i < dcResponseTimeList.size(); i++) {
                        Properties dcResponseTime = dcResponseTimeList.get(i);
                        String dcName = dcResponseTime.getProperty("domainControllerName");
                        domainControllerList.add(dcName);
                        // Positions are logged starting at 1, matching the priorities
                        // persistDCPriority assigns when every listed name has a row.
                        LOGGER.log(Level.INFO, "DC {0} sorted at position {1} with time={2}", new Object[]{StringUtil.maskString(dcName, MASK_OFFSET_TWO), i + 1, dcResponseTime.get("time")});
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to get DC Response Time for domain : " + StringUtil.maskString(domainName, MASK_OFFSET_TWO), e);
        }
        return domainControllerList;
    }

    /**
     * Takes the DC a user authenticated against and compares it with the first entry of the stored
     * list, which is treated as the current top DC. When the two differ, a full recalculation is
     * queued for the domain. A missing stored list or a missing authenticated DC only logs and
     * returns, and nothing is queued.
     */
    public void rebalancePriorityIfAuthenticatedDCDiffers(String domainName, String userAuthenticatedDC) {
        try {
            LOGGER.log(Level.INFO, "Checking for rebalancing priority for domain [{0}] with authenticated DC [{1}]",
                    new Object[]{StringUtil.maskString(domainName, MASK_OFFSET_TWO), StringUtil.maskString(userAuthenticatedDC, MASK_OFFSET_TWO)});

            List<String> dcListFromDbBasedOnPriority = ADSDomainHandler.getDomainConfigurationList(domainName);
            if (dcListFromDbBasedOnPriority == null || dcListFromDbBasedOnPriority.isEmpty()) {
                LOGGER.log(Level.SEVERE, "No DC list found in DB for domain: {0}", StringUtil.maskString(domainName, MASK_OFFSET_TWO));
                return;
            }

            if (userAuthenticatedDC == null || userAuthenticatedDC.isEmpty()) {
                LOGGER.log(Level.SEVERE, "User Authenticated DC is null or Empty for domain : {0}", StringUtil.maskString(domainName, MASK_OFFSET_TWO));
                return;
            }

            String topDC = dcListFromDbBasedOnPriority.get(0);
            // The comparison ignores case, so a difference in case alone, such as DC01 versus
            // dc01, does not trigger a recalculation.
            if (!topDC.equalsIgnoreCase(userAuthenticatedDC)) {
                LOGGER.log(Level.INFO, "Top priority DC [{0}] does not match authenticated DC [{1}]. Triggering recalculation.",
                        new Object[]{StringUtil.maskString(topDC, MASK_OFFSET_TWO), StringUtil.maskString(userAuthenticatedDC, MASK_OFFSET_TWO)});
                updateDomainDCPriority(domainName);
            } else {
                LOGGER.log(Level.INFO, "Authenticated DC matches top priority DC. No rebalance needed for domain: {0}", StringUtil.maskString(domainName, MASK_OFFSET_TWO));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred at rebalancePriorityIfAuthenticatedDCDiffers: " + e.getMessage(), e);
        }
    }

    /**
     * Reads DOMAIN_ID and DOMAIN_NAME from every domain configuration row but returns only the
     * names, in the order the rows come back. A DataAccessException is logged and does not
     * propagate.
     */
    public List<String> fetchAllDomainNamesFromDB() {
        LOGGER.log(Level.INFO, "Fetching all domain names from DB...");
        List<String> domainNames = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(TableNameConstants.ADSDOMAINCONFIGURATION.TABLE));
            Column col1 = new Column(TableNameConstants.ADSDOMAINCONFIGURATION.TABLE, TableNameConstants.ADSDOMAINCONFIGURATION.DOMAIN_ID);
            Column col2 = new Column(TableNameConstants.ADSDOMAINCONFIGURATION.TABLE, TableNameConstants.ADSDOMAINCONFIGURATION.DOMAIN_NAME);
            selectQuery.addSelectColumn(col1);
            selectQuery.addSelectColumn(col2);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> rows = dataObject.getRows(TableNameConstants.ADSDOMAINCONFIGURATION.TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                domainNames.add((String) row.get(TableNameConstants.ADSDOMAINCONFIGURATION.DOMAIN_NAME));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch domain names from DB", e);
        }

        return domainNames;
    }

    /**
     * Masks each entry with the same offset used in all log calls here. A masking failure is
     * rethrown unchecked; inside recalculateAndPersistDCPriority it lands in the general catch,
     * and persisting is skipped.
     */
    public List<String> getMaskedList(List<String> unMaskedList) {
        List<String> maskedList = new ArrayList<>();
        for (String item : unMaskedList) {
            try {
                maskedList.add(StringUtil.maskString(item, MASK_OFFSET_TWO));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return maskedList;
    }

    /**
     * The JVM initializes this class, creating the instance and registering the hook, on the first
     * access from getInstance, and class initialization makes that happen once.
     */
    private static final class DomainControllerPriorityHandlerHolder {
        static final DomainControllerPriorityHandler DOMAIN_CONTROLLER_PRIORITY_SERVICE = new DomainControllerPriorityHandler();
        static {
            // On JVM exit, the hook stops the executor from accepting tasks and gives queued and
            // running recalculations up to 5 seconds. It then interrupts them with shutdownNow.
            // The hook is registered only once getInstance has been called.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                LOGGER.log(Level.INFO, "Shutdown Hook triggered: attempting graceful shutdown of EXECUTOR_SERVICE...");
                EXECUTOR_SERVICE.shutdown();
                try {
                    if (!EXECUTOR_SERVICE.awaitTermination(5, TimeUnit.SECONDS)) {
                        LOGGER.log(Level.WARNING, "Executor did not terminate in 5s, forcing shutdownNow()");
                        EXECUTOR_SERVICE.shutdownNow();
                    } else {
                        LOGGER.log(Level.INFO, "ExecutorService terminated gracefully.");
                    }
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE, "Interrupted while shutting down ExecutorService. Forcing shutdownNow()", e);
                    EXECUTOR_SERVICE.shutdownNow();
                }
            }));
        }
    }

    /**
     * Offset passed to StringUtil.maskString for every domain and DC name written to the log.
     */
    private static final int MASK_OFFSET_TWO = 2;

}
