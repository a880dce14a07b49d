/*
 * Declares the hooks that each product supplies to the compliance module. They cover product state
 * checks, operation authorization, schedule management keyed by policy ID, category criteria and
 * time zones. They also cover callbacks around the export lifecycle that receive the shared
 * ComplianceExportData. Schedule and status calls report results through a ResponseBuilder rather
 * than return values.
 */
package com.calvodex.ads.fw.common.compliance.reporter.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportData;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This interface is used to provide essential inputs from products for compliance.
 *
 */
public interface ComplianceAdapter {

    boolean isProductActivated(Long productId);

    /**
     * Returns whether the request may perform operationCode for the configured user;
     * implementations can record the outcome in responseBuilder.
     */
    boolean isOperationAuthorized(Object request, String operationCode, ResponseBuilder responseBuilder, long configuredUserId);

    /**
     * Schedule add/update, delete, info and enable/disable are declared to throw BaseStatusCode,
     * so callers must handle that status failure.
     */
    void addOrUpdateSchedule(Long policyId, JSONObject requestJson, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void deleteSchedule(Long policyId, JSONObject requestJson, ResponseBuilder responseBuilder) throws BaseStatusCode;

    /**
     * Unlike the other schedule calls, this one has no ResponseBuilder and declares no checked
     * exception, so it runs as a side effect of deleting a compliance entry.
     */
    void deleteScheduleOnComplianceDelete(Long policyId);

    void getScheduleInfo(Long policyId, JSONObject requestJson, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void enableDisableSchedule(Long policyId, JSONObject requestJson, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException;

    boolean getComponentAvailability(HashMap<String, HashSet<Long>> componentHashMap, ArrayList<Long> productIdLists, JSONObject isAnalysisJobs, Locale locale) throws JSONException;

    boolean isProductRunning(Long productId);

    JSONObject getCategoryCriteria(Long productId, JSONObject requesInfo, Locale locale) throws Exception;

    boolean isFeatureSupportedByProduct(Long productId, boolean isAdvancedMode, boolean getCircularGPO);

    /**
     * Receives both the export state and the ExportAdapter, so an implementation can watch and
     * update the status of an export in progress.
     */
    void trackExportStatus(ComplianceExportData complianceExportData, ExportAdapter exportAdapter) throws Exception;

    void percentageAnalysis(long recordsCount, boolean istrue, boolean isAnalysis);

    boolean analyzerPercentageCalculation(long recordsCount, boolean isAnalysis);

    void postExportProcess(ComplianceExportData complianceExportData);

    /**
     * The only method here that takes both caller-supplied properties and an OutputStream along
     * with the operation name.
     */
    JSONObject getComplianceData(Long productId, String operation, JSONObject requestObject, Properties inputProperties, OutputStream outputStream);

    void postManagerProcess(JSONObject requestObject);

    void createAnalysisSchedule(JSONObject reportObject);

    String getProductURL(Long productId);

    boolean isProductIntegrated(Long productId);

    /**
     * Takes the same configuredUserId as the authorization check, along with the report object.
     */
    boolean isChildProdCompRunning(Long productId, JSONObject reportObj, long configuredUserId);

    boolean hasChildComponents(Long productId);

    String getTimeZone(String timeZoneId, Long userId, Locale locale);

    void addAdditionalFieldDetails(long policyID, JSONObject detailsJSON);

    JSONObject getAnalyzerScheduleDetails(long complianceTemplateId);

    void saveHistoryAndSendMail(ComplianceExportData complianceExportData);

    boolean isSecurityPostureRestricted(JSONObject criteria);

    /**
     * folderName names the place inside the export that the product's document is added under.
     */
    void addDocumentToExport(Long productId, ComplianceExportData complianceExportData, String folderName);

    void setExportLoadingMessage(Long exportId, String message);

    void trackModuleUsage(ClientRequestHandler requestHandler);
}
