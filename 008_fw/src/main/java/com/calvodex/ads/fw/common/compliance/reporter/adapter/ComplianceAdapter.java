/*
 * Declares the calls the compliance framework makes into a product integration: licence and
 * running checks by organisation or account, schedule management, export tracking and
 * post-processing, data retrieval and usage tracking. Request-driven methods take a user ID and a
 * JSON request, and write their results into the supplied ResponseBuilder rather than returning
 * them. Their failures surface as a thrown BaseStatusCode. Export-related methods receive the
 * export data object built by the export handler. The interface fixes no call order and holds no
 * state.
 */
package com.calvodex.ads.fw.common.compliance.reporter.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportData;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceReporterExportData;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public interface ComplianceAdapter {

    boolean isProductActivated(Long orgId);

    /**
     * Returns a verdict and also gets the ResponseBuilder, so an implementation can record why the
     * operation was refused.
     */
    boolean isOperationAuthorized(Object entityId, String operation, ResponseBuilder responseBuilder, long orgID);

    void addOrUpdateSchedule(Long userId, JSONObject request, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void deleteSchedule(Long userId, JSONObject request, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void deleteScheduleOnComplianceDelete(Long orgID);

    void getScheduleInfo(Long userId, JSONObject request, ResponseBuilder responseBuilder) throws BaseStatusCode;

    /**
     * Unlike the other schedule calls, it can also throw JSONException from reading or building
     * the request JSON.
     */
    void enableDisableSchedule(Long userId, JSONObject request, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException;

    /**
     * Takes sets of organisation IDs and a list of managed IDs, together with REST parameters, and
     * reduces them to a single boolean.
     */
    boolean getComponentAvailability(HashSet<Long> orgIDSet, ArrayList<Long> managedIdList, JSONObject restParams, Locale locale) throws JSONException;

    boolean isProductRunning(Long orgID);

    JSONObject getCategoryCriteria(Long userID, JSONObject request, Locale locale) throws Exception;

    boolean isFeatureSupportedByProduct(Long orgID, boolean adminRequest, boolean isTenantCheck);

    /**
     * Gets the ExportAdapter from the caller, so progress can be recorded against the export it is
     * tracking.
     */
    void trackExportStatus(ComplianceReporterExportData exportData, ExportAdapter exportAdapter) throws Exception;

    void postExportProcess(ComplianceReporterExportData exportData);

    /**
     * Takes an output stream as well as returning a JSONObject, so data can be streamed out rather
     * than held in the return value.
     */
    JSONObject getComplianceData(Long userId, String type, JSONObject joinCondition, Properties properties, OutputStream streamWriterAdapter);

    String getProductURL(Long accountId);

    boolean isProductIntegrated(Long accountId);

    boolean isChildProdCompRunning(Long accountId, JSONObject projectsArray, long category);

    boolean hasChildComponents(Long accountId);

    String getTimeZone(String getZoneDate, Long userId, Locale locale);

    void addAdditionalFieldDetails(long userId, JSONObject componentJSON);

    JSONObject getAnalyzerScheduleDetails();

    void saveHistoryAndSendMail(ComplianceExportData exportData);

    boolean isSecurityPostureRestricted();

    void trackModuleUsage(ClientRequestHandler handler);
}
