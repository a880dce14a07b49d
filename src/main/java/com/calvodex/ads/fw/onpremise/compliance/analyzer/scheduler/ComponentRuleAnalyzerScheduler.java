/*
 * Runs one compliance rule analysis schedule. execute checks the source list, loads the rule and
 * schedule rows for this.scheduleId and sends a RUN_COMPLIANCE_ANALYSIS request as the default
 * admin. On a SUCCESS reply it polls the schedule history on a separate thread until the run
 * leaves STARTED. Any outcome other than a finished run marks the schedule FAILED. The returned
 * JSON carries ERROR, which is true only when an exception reached the outer catch.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer.scheduler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceScheduleExecutor;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONObject;

public class ComponentRuleAnalyzerScheduler extends ComplianceScheduleExecutor {
    /**
     * execute reads the scheduleId given here as this.scheduleId, both for the schedule details
     * and in the polling loop.
     */
    public ComponentRuleAnalyzerScheduler(Long scheduleId) {
        super(scheduleId);
    }

    @Override
    public JSONObject execute(JSONObject data) throws Exception {
        // Becomes true only in the outer catch and is returned as ERROR.
        boolean throwException = false;
        final JSONObject responseErrorCode = new JSONObject();
        // Set only from the polled status, so every path that never reaches the poll leaves it
        // false.
        boolean isCompleted = false;

        try {
            OnPremComplianceImpl onPremComplianceImpl = new OnPremComplianceImpl();

            // With no sources there is nothing to analyze, so the schedule is marked FAILED right
            // away.
            if (data.getJSONArray("SOURCE_LIST").length() == 0) {
                this.setComplete("FAILED");
                // This early exit returns an empty object with no ERROR key and skips the final
                // log line.
                return responseErrorCode;
            }

            // Only the first rule row and first schedule row are used; the rule row supplies
            // PRODUCT_ID and the schedule row supplies SCHEDULE_NAME.
            DataObject dataObject = ComplianceDBUtil.getComplianceAnalyzerScheduleDetailsDataObject(this.scheduleId, false);
            Row ruleRow = dataObject.getFirstRow("FwComplianceRules");
            Row scheduleRow = dataObject.getFirstRow("FwComplianceRuleSchedules");
            JSONObject requestJSONObject = new JSONObject();
            requestJSONObject.put("SCHEDULE_NAME",scheduleRow.get("SCHEDULE_NAME"));
            requestJSONObject.put("PRODUCT_NAME", CommonUtil.getProductName());
            requestJSONObject.put("SOURCE_LIST", data.getJSONArray("SOURCE_LIST"));
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject adminCredentials = dataProvider.getDefaultAdminCredentials();
            // Runs the remote call as the default admin technician, using the product's stored
            // admin user, service and domain names.
            AuthUtil.setUserCredential(new Credential(TechnicianUtil.getDefaultAdminuserId(), (String) null, (String) null, (String) null, (String) null, adminCredentials.optString("ADMIN_USER_NAME", ""), adminCredentials.optString("SERVICE_NAME", ""), (String) null, (String) null, (String) null, (String) null, adminCredentials.optString("DOMAIN_NAME", "")));
            // PRODUCT_ID goes through String.valueOf and Long.parseLong, so the row value only has
            // to print as a decimal number.
            JSONObject apiResponseJSON =onPremComplianceImpl.getComplianceData(Long.parseLong(String.valueOf(ruleRow.get("PRODUCT_ID"))),"RUN_COMPLIANCE_ANALYSIS",requestJSONObject,new Properties(),null);
            // A null reply or any STATUS other than SUCCESS skips polling, leaving isCompleted
            // false.
            if (apiResponseJSON != null && apiResponseJSON.optString("STATUS", "").equals("SUCCESS")){
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                // Poll the schedule history until the analysis leaves the STARTED state
                Future<String> future = executorService.submit(new Callable() {
                    @Override
                    public Object call() {
                        try {
                            String status = "STARTED";
                            while (true) {
                                // Polls every 20 seconds. A missing history row ends the wait with
                                // STARTED, which counts as not completed.
                                DataObject dataObject = CommonUtil.getPersistence().get("FwComplianceRuleScheduleHistory", new Criteria(Column.getColumn("FwComplianceRuleScheduleHistory", "SCHEDULE_ID"), ComponentRuleAnalyzerScheduler.this.scheduleId, 0));
                                if (dataObject.isEmpty()) {
                                    return status;
                                }

                                Row row = dataObject.getFirstRow("FwComplianceRuleScheduleHistory");
                                // A null STATUS makes the next equals call throw, and the catch
                                // below wraps that exception.
                                status = (String) row.get("STATUS");
                                if (!status.equals("STARTED")) {
                                    return status;
                                }

                                Thread.sleep(20000L);
                            }
                        } catch (Exception e) {
                            // A wrapped exception, including the InterruptedException raised when
                            // cancel interrupts the sleep, reaches future.get as an
                            // ExecutionException and ends in the outer catch.
                            throw new RuntimeException(e);
                        }
                    }
                });
                // Waits at most 600 seconds, about 30 polls. A timeout throws, so isCompleted
                // stays false and the schedule is marked FAILED. The polling task is then
                // cancelled.
                try {
                    isCompleted = !future.get(600L, TimeUnit.SECONDS).equals("STARTED");
                } finally {
                    // cancel(true) interrupts a poll thread still sleeping after a timeout, and
                    // shutdownNow stops the executor on every path.
                    future.cancel(true);
                    executorService.shutdownNow();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in initializing Run analysis schedule | {0}", e);
            throwException = true;
        }

        // Covers a failed API status, a timeout, any exception and a run still in STARTED.
        if (!isCompleted) {
            this.setComplete("FAILED");
        }

        // Logged whether the run finished or failed, because the outer catch lets execution reach
        // this point.
        LOGGER.log(Level.INFO, "Run analysis schedule Completed");
        responseErrorCode.put("ERROR", throwException);
        return responseErrorCode;
    }

    /**
     * Accepts any results without reading them and always reports success.
     */
    @Override
    public boolean setResults(JSONObject results) {
        return true;
    }

}
