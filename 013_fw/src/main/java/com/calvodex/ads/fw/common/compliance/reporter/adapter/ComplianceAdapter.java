package com.calvodex.ads.fw.common.compliance.reporter.adapter;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportData;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product-specific hooks the shared compliance framework calls for activation, authorization,
 * schedules, analysis progress and exports.
 */
public interface ComplianceAdapter {

    boolean isProductActivated(Long prodId);

    /**
     * Returns whether the operation is allowed for the given auth id and policy; the response
     * builder receives any error.
     */
    boolean isOperationAuthorized(Object authId, String operation, ResponseBuilder responseBuilder, long policyId);

    /**
     * Failures are raised as BaseStatusCode; the response builder carries the result to the
     * client.
     */
    void addOrUpdateSchedule(Long prodId, JSONObject jsonObject, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void deleteSchedule(Long prodId, JSONObject jsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void deleteScheduleOnComplianceDelete(Long prodId);

    void getScheduleInfo(Long prodId, JSONObject jsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void enableDisableSchedule(Long prodId, JSONObject jsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException;

    boolean getComponentAvailability(HashMap<String, HashSet<Long>> componentDetail, ArrayList<Long> id, JSONObject jsonObject, Locale locale) throws JSONException;

    boolean isProductRunning(Long prodId);

    JSONObject getCategoryCriteria(Long prodId, JSONObject detailsObject, Locale locale) throws Exception;

    boolean isFeatureSupportedByProduct(Long prodId, boolean isIssueRelated, boolean isReportRelated);

    /**
     * Watches a running compliance export through the export adapter until it finishes.
     */
    void trackExportStatus(ComplianceExportData exportObj, ExportAdapter exportAdapter) throws Exception;

    /**
     * Both flags steer how analysis progress is recorded for the product.
     */
    void percentageAnalysis(long prodId, boolean init, boolean updateTestCount);

    boolean analyzerPercentageCalculation(long prodId, boolean init);

    void postExportProcess(ComplianceExportData exportObj);

    boolean isPrimaryProductPromotionSupported();

    /**
     * Writes the product's compliance data of the given type to the stream and returns a JSON
     * summary.
     */
    JSONObject getComplianceData(Long prodId, String type, JSONObject criteria, Properties exportProps, OutputStream outputStream);

    void postManagerProcess(JSONObject jsonObject);

    void createAnalysisSchedule(JSONObject jsonObject);

    boolean includeAdvancedConfigurationTables();

    boolean isComplianceAdvancedConfigurationSupported();

    boolean isProductPromotionSupported();

    boolean isIntegratedReportsSupportedOnly();

    List<String> getRestrictedSecurityPosturePolicies();

    String getProductURL(Long prodId);

    boolean isProductIntegrated(Long accountId);

    /**
     * Reports whether a child product component is still running for the given analysis.
     */
    boolean isChildProdCompRunning(Long analysisId, JSONObject detailsObject, long prodId);

    boolean hasChildComponents(Long prodId);

    String getTimeZone(String tid, Long prodId, Locale locale);

    void addAdditionalFieldDetails(long prodId, JSONObject additionalDetails);

    JSONObject getAnalyzerScheduleDetails(long prodId);

    void saveHistoryAndSendMail(ComplianceExportData complianceExportData);

    /**
     * Tells whether the schedule details fall under a restricted security posture policy.
     */
    boolean isSecurityPostureRestricted(JSONObject scheduleDetails);

    /**
     * Adds a product document to the export, using the base URL for component download links.
     */
    void addDocumentToExport(Long prodId, ComplianceExportData complianceExportData, String componentBaseDownloadUrl);

    void setExportLoadingMessage(Long prodId, String compName);

    void trackModuleUsage(ClientRequestHandler clientRequestHandler);

    JSONObject getPolicyCreatedByData(Object value, Map<Column, Object> mapColumnValue, Map<Object, Object> criteriaValue) throws Exception;

    String getCompliancePolicyExtensionIcon(String displayName, String moduleName);
}
