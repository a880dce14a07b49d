/*
 * Runs the manager-based user lookup for every trustee in every chosen container, started either
 * by a schedule or by a web request. Both entry points build a list of trustee hashtables holding
 * INPUT_ID, INPUT_NAME and DISTINGUISHED_NAME, store it under "trusteesList" and hand it, with the
 * container-to-domain map and child-OU flags, to the inner Action thread. That thread reads and
 * writes fields of the enclosing listener, such as domainName, errorMessage, errorList,
 * addlResultIps and the counters. executeTask waits for the thread to finish; start returns at
 * once.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ManagerUsersListener extends GroupsForUsersListener {
    @Override
    public Long getCategoryId() {
        // Fixed category id returned on each call, in place of the parent's value.
        Long categoryId = 1003L;
        return categoryId;
    }

    @Override
    public void removeInputParams(ReportBean reportBean) {
        // The trustee list is replaced by an empty one rather than removed, so the "trusteesList"
        // key stays but holds no entries; a bean with no params, or without that key, is left as
        // is.
        HashMap params = (HashMap) reportBean.get("reportInputParams");
        if (params != null && params.containsKey("trusteesList")) {
            params.put("trusteesList", new ArrayList<>());
        }
    }

    @Override
    public String getOutputFilterLabelText() {
        // Returns a resource key, not display text.
        return "admp.reports.manager_report.text.showing_manager_of";
    }

    public void doAction(String domainName, String distinguishedName, ArrayList attributesList, NativeListener notifyMsg) throws Exception {
    }

    /**
     * extra is the trustee's DISTINGUISHED_NAME from the input hashtable in Action.run, passed
     * along with the container DN being searched.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, String extra
            , ArrayList attributesList, NativeListener notifyMsg) throws Exception {
        ADHandler.getManagerBasedUsers(domainName, loginId, distinguishedName, extra
                , attributesList, notifyMsg);
    }

    /**
     * Worker thread that runs the lookup for each trustee and container pair and records errors
     * per trustee; as an inner class it works on the enclosing listener's fields.
     */
    public class Action extends Thread {
        private Long loginId = null;
        private ArrayList containerList = null;
        private Map inputParams = null;
        private Hashtable dnDomainNameMap = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        /**
         * Maps a container DN to a Boolean child-OU exclusion flag; may be null, and a container
         * with no entry counts as false.
         */
        private Hashtable excludeChildOUHash = null;

        public Action(Long loginId, ArrayList containerList, Map inputParmas, Hashtable dnDomainNameMap, ArrayList attributeList, NativeListener li, Hashtable excludeChildOUHash) {
            this.loginId = loginId;
            this.containerList = containerList;
            this.inputParams = inputParmas;
            this.dnDomainNameMap = dnDomainNameMap;
            this.attributeList = attributeList;
            this.excludeChildOUHash = excludeChildOUHash;
            listener = li;
            super.setName("ManageUsersActionThread");
        }

        @Override
        public void run() {
            // Clears error state left from an earlier run on this listener; a new Hashtable is
            // made only when the old one holds entries.
            errorMessage = null;
            if (!errorList.isEmpty()) {
                errorList = new Hashtable();
            }

            // Each element is a Hashtable with INPUT_ID, INPUT_NAME and DISTINGUISHED_NAME, built
            // in executeTask or taken from the request in start.
            ArrayList inputsList = (ArrayList) inputParams.get("trusteesList");
            // One table is reused for every queue registration below; only its inputId entry
            // changes from trustee to trustee.
            Hashtable h = getQueueProps();
            ArrayList qList = getObjIdList();
            // Queue and result-table registrations happen once per run, before the first lookup.
            queueRegID = QueueHandler.getInstance().registerForUpdate(qList, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(ManagerUsersListener.this.resultTableName);

            // Trustees form the outer loop and containers the inner one: 2 trustees and 3
            // containers give 6 doAction calls, each tagged with its trustee's INPUT_ID.
            for (int i = 0; i < inputsList.size(); i++) {
                Hashtable inputValues = (Hashtable) inputsList.get(i);
                if (statusController != null) {
                    statusController.setTaskObject((String) inputValues.get("INPUT_NAME"));
                }
                for (int j = 0; j < containerList.size(); j++) {
                    try {
                        String distinguishedName = (String) containerList.get(j);
                        // Writes the enclosing listener's domainName, so it holds the domain of
                        // the container being processed.
                        domainName = (String) dnDomainNameMap.get(distinguishedName);
                        // A container missing from the map fails only this trustee and container
                        // pair; the loop goes on with the next container.
                        if (domainName == null) {
                            throw new LocalizedException("admp.reports.schedule_reports.schedule_history.info.unauthorized_domain");
                        }
                        // Stays false when no exclusion map was given or the container has no
                        // entry.
                        Boolean isExcludeChildOU = false;
                        if (excludeChildOUHash != null && excludeChildOUHash.containsKey(distinguishedName)) {
                            isExcludeChildOU = (Boolean) excludeChildOUHash.get(distinguishedName);
                        }
                        listener.setIsExcludeChildOU(isExcludeChildOU);
                        listener.setDomainName(domainName);
                        // The queue props and the additional result inputs both get this trustee's
                        // INPUT_ID before doAction runs.
                        h.put("inputId", (Long) inputValues.get("INPUT_ID"));
                        queue.registerForUpdation(baseTableName, generationId, h);
                        addlResultIps.put("INPUT_ID", (Long) inputValues.get("INPUT_ID"));
                        doAction(domainName, loginId, distinguishedName, (String) inputValues.get("DISTINGUISHED_NAME"), attributeList, listener);
                        updateQueue();
                    } catch (LocalizedException e) {
                        e.printStackTrace();
                        errorMessage = e.getMessage(rb);
                        Hashtable errors = new Hashtable();
                        errors.put("INPUT_NAME", ((String) inputValues.get("INPUT_NAME")));
                        errors.put("ERROR_MESSAGE", errorMessage);
                        // Errors are keyed by INPUT_ID, so a later failing container for the same
                        // trustee replaces the earlier entry.
                        errorList.put(inputValues.get("INPUT_ID").toString(), errors);
                        updateErrorStatus(errors);
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = e.getMessage();
                        Hashtable errors = new Hashtable();
                        errors.put("INPUT_NAME", ((String) inputValues.get("INPUT_NAME")));
                        errors.put("ERROR_MESSAGE", errorMessage);
                        errorList.put(inputValues.get("INPUT_ID").toString(), errors);
                        updateErrorStatus(errors);
                    }
                }
            }
            // Done only after every trustee and container has been tried, whether or not any
            // failed.
            updatedCount = 0; // to reset the count
            totalCount = 0; // to reset the count
            // Last step of run(); executeTask keeps polling isCompleted until it turns true.
            completedAction();
        }
    }

    /**
     * Scheduled run with no excluded OUs and no child-OU settings.
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
        executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }

    /**
     * Scheduled entry point: builds the trustee list from the schedule's inputs, starts an Action,
     * blocks until it completes, then updates the generation record. Any exception, including one
     * from an empty container list at the first domain lookup, is only printed.
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
        try {
            // Counts every input, multiple or not, to give a 1-based fallback INPUT_ID.
            Long i = 0L;
            String dnName = "", sidStr = "";
            loginId = reportFilterConfig.getLoginId();
            isCompleted = false;
            // Every trustee DN is resolved in the domain of the first container, even when the
            // containers span several domains.
            domainName = (String) dnDomainNameMap.get(containerList.get(0));
            // A new generation record is made per run; its id goes into each trustee entry and
            // into the queue registration in Action.run.
            generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
            Long scheduleId = reportFilterConfig.getScheduleId();
            String inputTableName = "ADSMReportObjectDNDetails";
            // Rows of ADSMReportObjectDNDetails fetched for this report and schedule, used below
            // to reuse an INPUT_ID per SID.
            DataObject dataObject = ListenerUtil.getInputIdForSchedulerReportResult(reportId, scheduleId, inputTableName);

            ArrayList inputList = new ArrayList();
            for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                i++;
                // Only inputs flagged as multiple become trustees; the others just advance the
                // counter.
                if (admpInput.getIsMultiple()) {
                    for (FcOption multipleInputs : admpInput.getMultipleInput()) {
                        // The label match ignores case; if several options carry SID_STRING, the
                        // last one wins.
                        if (multipleInputs.getLabel().equalsIgnoreCase("SID_STRING")) {
                            sidStr = multipleInputs.getValue();
                        }
                    }

                    String dn = UserHandler.getUserDN(domainName, sidStr, loginId);

                    Hashtable inputs = new Hashtable();
                    inputs.put("INPUT_NAME", sidStr);
                    inputs.put("DISTINGUISHED_NAME", dn);
                    Row inputTableRow = dataObject.getRow(inputTableName, new Criteria(Column.getColumn(inputTableName, "SID_STRING"), sidStr, 0));
                    inputs.put("REPORT_GENERATION_ID", generationId);
                    // Example: the third input with no stored row gets INPUT_ID 3; with a stored
                    // row it takes that row's UNIQUE_VALUE_MAPPING instead.
                    if (inputTableRow == null) {
                        inputs.put("INPUT_ID", i);
                    } else {
                        inputs.put("INPUT_ID", inputTableRow.get("UNIQUE_VALUE_MAPPING"));
                    }
                    inputList.add(inputs);
                }
            }

            String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);

            getDescription(new Object[]{schedulerDomains});
            Map inputParams = new HashMap();
            inputParams.put("trusteesList", inputList);
            Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, null);
            // The attribute list comes from the scheduler sync step, not from the caller.
            ArrayList attrList = runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);

            Action action = new Action(loginId, containerList, inputParams, dnDomainNameMap, attrList, this, excludeContainerHash);
            action.start();
            // Polls every 200 ms; an interrupted sleep is printed and the wait continues.
            while (!isCompleted) {
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Reached only after the Action thread has finished, so the final description is
            // written once per run.
            ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Web entry point: reads inputs that an earlier step stored on the request, starts an Action
     * and returns without waiting; progress goes through statusController.
     */
    @Override
    public void start(ArrayList attributesList, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            checkAttributeList(attributesList);
            String params = request.getParameter("params");
            // params must be valid JSON; a parse failure lands in the catch and no Action starts.
            JSONObject paramsJSONObj = new JSONObject(params);
            Map inputParams = new HashMap();
            // trusteesList and containerDetails must already be request attributes, and
            // containerDetails must hold excludeContainerHash, dnDomainNameMap, containerList and
            // domains.
            inputParams.put("trusteesList", request.getAttribute("trusteesList"));
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList) containerDetails.get("domains");
            String reportDomains = getReportDomains(domains);

            getDescription(new Object[]{reportDomains});
            statusController.setProgressTask(StatusUpdater.TASKCODE.FETCTING_MANAGER_USERS.getValue());
            Action action = new Action(loginId, containerList, inputParams, dnDomainNameMap, attributesList, this, excludeContainerHash);
            action.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
