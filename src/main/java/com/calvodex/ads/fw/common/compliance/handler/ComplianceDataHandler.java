/*
 * Contract for a component that answers compliance data requests with JSON, writes export data to
 * a given output stream, and records audit entries for compliance changes and compliance schedule
 * changes on a list of selected resources.
 */
package com.calvodex.ads.fw.common.compliance.handler;

import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;

import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public interface ComplianceDataHandler {
    public JSONObject getComplianceData(JSONObject requestJSON);

    public JSONObject getExportData(JSONObject requestJSON, OutputStream outputStream);

    void auditComplianceChange( ArrayList<String> selectedResourceList, ComplianceUtils.AuditActionType actionType);

    void auditComplianceScheduleChange(ArrayList<String> selectedResourceList, ComplianceUtils.AuditActionType actionType);

}
