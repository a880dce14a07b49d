/*
 * Declares the operations a compliance back end supplies: product status checks, adding, updating,
 * deleting, enabling and looking up compliance schedules, component and category criteria queries,
 * data retrieval and the export steps. Schedule methods return nothing; they write their outcome
 * into the passed ResponseBuilder and signal failure by throwing BaseStatusCode. The three export
 * methods each take the same ComplianceExportData, which carries the export's properties from one
 * step to the next.
 */
package com.calvodex.ads.fw.common.compliance.adapter;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.compliance.ComplianceExportData;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Compliance Adapter have all function that done for compliance export, schedule,etc..
 */
public interface ComplianceAdapter {

    boolean isProductActivated(Long actID);

    /**
     * Takes the schedule id, header parameters and a locale; the outcome goes into
     * responseBuilder, not into a return value.
     */
    void addOrUpdateSchedule(Long scheduleID, JSONObject headerParams, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void deleteSchedule(Long actID, JSONObject headerParams, ResponseBuilder responseBuilder) throws BaseStatusCode;

    /**
     * Unlike deleteSchedule, this takes no ResponseBuilder and declares no checked exception, so
     * the caller gets no result or error back.
     */
    void deleteScheduleOnComplianceDelete(Long compschedulerID);

    void getScheduleInfo(Long complianceScheduleID, JSONObject params, ResponseBuilder responseBuilder) throws BaseStatusCode;

    void enableDisableSchedule(Long compschedulerID, JSONObject headerParams, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException;

    /**
     * componentIds is a set and selectedComponentIds a list, so only the selection can hold
     * duplicates; the boolean is the only result.
     */
    boolean getComponentAvailability(HashSet<Long> componentIds, ArrayList<Long> selectedComponentIds, JSONObject properties, Locale locale) throws JSONException;

    boolean isProductRunning(Long productCode);

    JSONObject getCategoryCriteria(Long productCategory, JSONObject properties, Locale locale) throws Exception;

    boolean isProductVersionSupported(Long productCode);

    /**
     * @param exportPropertyMap
     * Exporting compliance data based on criteria and fields
     * @throws Exception
     */
    void trackExportStatus(ComplianceExportData exportPropertyMap, ExportAdapter exportAdapter) throws Exception;

    /**
     * @param exportPropertyMap
     * Saves history of export
     */
    void saveHistoryandSendMail(ComplianceExportData exportPropertyMap);

    /**
     * @param exportPropertyMap
     * removes files that are temporarily created
     */
    void postExportProcess(ComplianceExportData exportPropertyMap);

    /**
     * Accepts an OutputStream as well as returning a JSONObject, and declares no checked
     * exception.
     */
    JSONObject getComplianceData(Long actID, String headerOperation, JSONObject headerParams, Properties reportParams, OutputStream outputStream);

    String getProductURL(Long productCode);

    boolean isProductIntegrated(Long productCode);

    /**
     * productReportID is a primitive long, unlike the Long ids elsewhere, so it can never be null.
     */
    boolean isChildProdCompRunning(Long actID, JSONObject headerParams, long productReportID);

    boolean hasChildComponents(Long actID);

    String getTimeZone(String loggedUserName, Long actID, Locale locale);

}
