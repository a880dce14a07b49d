package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.multidc.ADSyncMultiDCResultProcessor;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCStatus;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInputUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of the reports that read every domain controller of a domain: it builds the
 * domain / DC table of a run, keeps the per-DC status shown on the page, and runs the multi-DC
 * sync of the per-DC attributes (lastLogon, badPwdCount...) alongside the report.
 */
public abstract class MultiDCListener extends AbstractListener {

    private Long multiDCResultId = null;
    private ADSyncMultiDCResultProcessor multiDCResultObject = null;
    /**
     * "domain/dc" of the controllers queried by the report thread itself; the other controllers
     * of a domain are the ones only the multi-DC tasks read.
     */
    private Set<String> queriedDCs = new HashSet<String>();

    /**
     * Groups the containers by domain, one ReportDomain with its DC list per domain. A container
     * missing from dnDomainNameMap (moved or deleted) is mapped to the domain of its DN.
     */
    public Hashtable getReportDomains(Long loginId, ArrayList containerList, Hashtable dnDomainNameMap) {
        Hashtable reportDomains = new Hashtable();
        // A run starts from its domain table, so the DCs read by an earlier run are forgotten.
        queriedDCs.clear();
        for (int i = 0; i < containerList.size(); i++) {
            String container = (String) containerList.get(i);
            String domName = (String) dnDomainNameMap.get(container);
            if (domName == null) {
                domName = DomainUtil.getDomainNamefromDN(container);
                // Stored back into the caller's map so that later lookups, such as
                // getDomainContainers, find this container instead of leaving it out.
                dnDomainNameMap.put(container, domName);
                reportLogger.log(Level.INFO, " The - " + container + " - might have been deleted or moved manually");
            }
            ReportDomain domain = (ReportDomain) reportDomains.get(domName);
            if (domain == null) {
                domain = new ReportDomain();
                // runMultiDCSync syncs only domains whose getIAMAppId() is 1.
                domain.setDomainDetails(domName, loginId, 1);
                reportDomains.put(domName, domain);
            }
            domain.addContainer(container);
        }
        return reportDomains;
    }

    /**
     * Start and end of a "dd-MMM-yyyy" date range as FILETIME values under "startDate" and
     * "endDate"; the last-N-days labels give a window ending now.
     */
    public static HashMap getDateInterval(String startDateVal, String endDateVal, String dataLableText) {
        return RiskReportInputUtil.getDateInterval(startDateVal, endDateVal, dataLableText);
    }

    /**
     * Distribution of the given containers by domain; containers unknown to the map are logged
     * and left out.
     */
    public Hashtable getDomainContainers(ArrayList containerList, Hashtable dnDomainNameMap) {
        return MultiDCUtil.getDomainContainers(containerList, dnDomainNameMap);
    }

    /** Marks the DC as being read now. */
    public void updateStatus(String dcName) {
        // The "domain/dc" key must match the lookups in updateOtherDCCount and
        // updateOtherDCStatus. It uses the current domainName field.
        queriedDCs.add(domainName + "/" + dcName);
        if (statusController != null) {
            statusController.setTaskObject(dcName);
        }
        updateMultiDCStatus(domainName, dcName, "dc-loading.gif", null);
    }

    /** Marks the current DC as read, with the number of objects it returned. */
    public void updateCompletionStatus() {
        // A negative count is shown as 0.
        updateMultiDCStatus(domainName, dcName, "icn-dc-success", updatedCount < 0 ? 0 : updatedCount);
    }

    /**
     * Updates the image and count of one DC in the status JSON of the controller. A domain or DC
     * missing from the JSON is only logged.
     */
    public void updateMultiDCStatus(String domainName, String dcName, String imageName, Integer count) {
        if (statusController != null) {
            JSONObject multiDCDetails = statusController.getMultiDCDetails();
            try {
                JSONObject domainNameVsDCProps = multiDCDetails.getJSONObject(domainName);
                JSONObject dcProperies = domainNameVsDCProps.getJSONObject(dcName);
                if (imageName != null) {
                    dcProperies.put("image", imageName);
                }
                if (count != null) {
                    dcProperies.put("count", count.intValue());
                }
            } catch (JSONException jsonEx) {
                reportLogger.log(Level.INFO, "No multi DC status for dc " + dcName + " of domain " + domainName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Domains shown in the multi-DC status of this run. */
    private ArrayList getStatusDomains() {
        ArrayList domains = new ArrayList();
        if (statusController != null && statusController.getMultiDCDetails() != null) {
            Iterator it = statusController.getMultiDCDetails().keys();
            while (it.hasNext()) {
                domains.add(it.next());
            }
        }
        return domains;
    }

    /**
     * Shows the running object count of the DCs read only by the multi-DC tasks registered with
     * queueRegID.
     */
    protected void updateOtherDCCount() {
        ArrayList domains = getStatusDomains();
        for (int i = 0; i < domains.size(); i++) {
            String domain = (String) domains.get(i);
            Hashtable dcVsCount = MultiDCHandler.getInstance().getCount(queueRegID, domain);
            for (Enumeration e = dcVsCount.keys(); e.hasMoreElements();) {
                String dc = (String) e.nextElement();
                // DCs read by the report thread get their status from updateStatus and
                // updateCompletionStatus, not from the multi-DC tasks.
                if (!queriedDCs.contains(domain + "/" + dc)) {
                    Long count = (Long) dcVsCount.get(dc);
                    updateMultiDCStatus(domain, dc, null, count.intValue());
                }
            }
        }
    }

    /**
     * Shows the final state (read, failed or still running) and count of the DCs read only by
     * the multi-DC tasks.
     */
    protected void updateOtherDCStatus() {
        ArrayList domains = getStatusDomains();
        for (int i = 0; i < domains.size(); i++) {
            String domain = (String) domains.get(i);
            Hashtable dcVsStatus = MultiDCHandler.getInstance().getStatus(queueRegID, domain);
            Hashtable dcVsCount = MultiDCHandler.getInstance().getCount(queueRegID, domain);
            for (Enumeration e = dcVsStatus.keys(); e.hasMoreElements();) {
                String dc = (String) e.nextElement();
                if (queriedDCs.contains(domain + "/" + dc)) {
                    continue;
                }
                // Any status other than the three below leaves the image null, so only the count
                // changes.
                Integer status = (Integer) dcVsStatus.get(dc);
                String image = null;
                if (MultiDCStatus.FINISHED.equals(status)) {
                    image = "icn-dc-success";
                } else if (MultiDCStatus.ERROR.equals(status)) {
                    image = "icn-dc-error";
                } else if (MultiDCStatus.RUNNING.equals(status)) {
                    image = "dc-loading.gif";
                }
                Long count = (Long) dcVsCount.get(dc);
                // A null count leaves the shown count as it is.
                updateMultiDCStatus(domain, dc, image, count == null ? null : count.intValue());
            }
        }
    }

    /** Reports the DCs whose multi-DC task failed, with the task's error message. */
    protected void updateDCErrorStatus() {
        ArrayList domains = getStatusDomains();
        for (int i = 0; i < domains.size(); i++) {
            String domain = (String) domains.get(i);
            Hashtable dcStatus = MultiDCHandler.getInstance().getDCStatus(queueRegID, domain);
            for (Enumeration e = dcStatus.keys(); e.hasMoreElements();) {
                String dc = (String) e.nextElement();
                Hashtable dcProps = (Hashtable) dcStatus.get(dc);
                if (!MultiDCStatus.ERROR.equals(dcProps.get("status"))) {
                    continue;
                }
                Hashtable errors = new Hashtable();
                errors.put("INPUT_NAME", dc);
                errors.put("ERROR_MESSAGE", dcProps.get("errStr"));
                if (errorList != null) {
                    // Keyed by DC name only.
                    errorList.put(dc, errors);
                }
                updateErrorStatus(errors);
                updateMultiDCStatus(domain, dc, "icn-dc-error", null);
            }
        }
    }

    /**
     * Starts the multi-DC sync of the per-DC attributes for the report domains, when the report
     * shows any multi-DC attribute; waitForCompletionAndProcessMultiDCSync waits for it and
     * merges its data.
     */
    protected void runMultiDCSync(ArrayList multiDCAttributes, ArrayList containerList, Hashtable dnDomainNameMap, ArrayList objectIds, Hashtable reportDomains) {
        // Cleared first so that when no sync is started, waitForCompletionAndProcessMultiDCSync
        // finds a null id and does nothing.
        multiDCResultId = null;
        multiDCResultObject = null;
        multiSyncObject = null;
        if (multiDCAttributes == null || multiDCAttributes.isEmpty() || reportDomains == null || reportDomains.isEmpty()) {
            return;
        }
        try {
            ArrayList<String> syncAttributes = MultiDCUtil.getMultiDCAttributes(baseTableName);
            ArrayList reportTypes = ReportsUtil.getReportTypes(baseTableName);
            ArrayList<Properties> domainListProp = new ArrayList<Properties>();
            for (Enumeration e = reportDomains.keys(); e.hasMoreElements();) {
                String domain = (String) e.nextElement();
                ReportDomain reportDomain = (ReportDomain) reportDomains.get(domain);
                // Only Active Directory domains have domain controllers to sync.
                if (reportDomain.getIAMAppId() == 1) {
                    domainListProp.add(ADHandler.getDomainDetails(domain, loginId));
                }
            }
            if (domainListProp.isEmpty()) {
                return;
            }
            // Registered before the processor is built, because the sync is passed this id as
            // RESULT_REGISTER_ID.
            multiDCResultId = ResultDataHandler.getInstance().getMultiDCSyncProcessor().registerForUpdate("");
            multiDCResultObject = new ADSyncMultiDCResultProcessor(domainListProp, syncAttributes, objectIds, multiDCResultId, reportTypes, baseTableName);
            ResultDataHandler.getInstance().getMultiDCSyncProcessor().addResultProcessor(multiDCResultId, multiDCResultObject);
            Hashtable otherPropertiesHash = new Hashtable();
            otherPropertiesHash.put("RESULT_REGISTER_ID", multiDCResultId);
            // A random id that identifies this sync to waitForCompletion and processDCData.
            multiSyncRegId = new Random().nextLong();
            multiSyncObject = ADSyncLoadBalancer.getInstance().synchronizeData(syncAttributes, null, domainListProp, reportTypes, loginId, Boolean.TRUE, otherPropertiesHash, 3, multiSyncRegId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for the multi-DC sync started by runMultiDCSync, then posts its rows and merges the
     * per-DC values into the report tables. Does nothing when no sync was started.
     */
    protected void waitForCompletionAndProcessMultiDCSync() {
        if (multiDCResultId == null) {
            return;
        }
        ADSyncUtil.waitForCompletion(multiSyncObject, multiSyncRegId);
        // Posted before deregistering, so the rows gathered under this id are delivered first.
        ResultDataHandler.getInstance().getMultiDCSyncProcessor().postNativeData(multiDCResultId);
        ResultDataHandler.getInstance().getMultiDCSyncProcessor().deRegister(multiDCResultId);
        try {
            // Both are null when the start failed before the sync was created.
            if (multiSyncObject != null && multiDCResultObject != null) {
                multiDCResultObject.processDCData(multiSyncObject, multiSyncRegId);
                ADSyncLoadBalancer.getInstance().updateMultiDCStatus(multiSyncObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared so a second call returns at once.
        multiDCResultId = null;
        multiDCResultObject = null;
    }
}
