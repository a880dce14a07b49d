package com.calvodex.ads.fw.common.compliance.reporter.handler;

import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;

import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Supplies the compliance data of a product (COMPLIANCE_DATA_HANDLER_IMPL implementation):
 * answers compliance data requests, writes export data, and audits changes to compliance
 * policies and their schedules.
 */
public interface ComplianceDataHandler {

    JSONObject getComplianceData(JSONObject requestJSON);

    /**
     * The returned JSON is what the handler reports back to the caller; the export data itself
     * goes to outputStream.
     */
    JSONObject getExportData(JSONObject requestJSON, OutputStream outputStream);

    /**
     * Called with the resources whose compliance policy changed; the schedule variant below does
     * the same for their schedules.
     */
    void auditComplianceChange(ArrayList<String> selectedResourceList, ComplianceUtils.AuditActionType actionType);

    void auditComplianceScheduleChange(ArrayList<String> selectedResourceList, ComplianceUtils.AuditActionType actionType);
}
