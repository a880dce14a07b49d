/*
 * Builds a compliance report export from one request. init first calls populateExportData, which
 * resolves the targeted reports by export mode (layout, tabs, container or report ids). That step
 * fills three shared structures: exportData (reports grouped by product), exportGroupData (one
 * entry per report group) and reportGroupCriteriaMap (criteria cached per component). Individual
 * report output is then requested per product through ComplianceHandler.getComplianceData, except
 * in modes 4 and 5, which only produce an overview. The overview is built by
 * setOverviewExportData, which polls each group's on-demand report and adds chart and table
 * ExportItems to the inherited exportItemList. completeModuleExport runs after the output is
 * written, for post-processing and scheduled mail.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.export.design.ComplianceReporterItextDesign;
import com.calvodex.ads.fw.common.compliance.reporter.constants.ComplianceConstants;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.compliance.ComplianceExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.VerticalAlignment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is held in instance fields that init fills and the later steps read, and nothing here
 * clears exportData or the group list, so each export job relies on a fresh instance.
 */
public class ComplianceReporterExportData extends ComplianceExportData {

    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000). generateGroupExport stops polling
     * once startTime plus this value is in the past.
     */
    private long waitInterval = 60 * 60 * 1000;
    /**
     * Five seconds between polls, so one wait window allows about 3,600,000 / 5,000 = 720 re-polls
     * after the first request.
     */
    private long sleepInterval = 5 * 1000;

    /**
     * Set only by populateExportData, when exactly one running product exists and
     * CommonUtil.isSameProduct accepts it. It switches output to a single zip file and skips
     * post-export processing.
     */
    private boolean isSameproduct = false;

    private static final String FONT_NAME = "Helvetica";

    /**
     * Used for modes 4 and 5, and for switching to the overview entry in the same-product case.
     * Opened with the export password when password protection is on.
     */
    private ZipOutputStream zipOutputStream = null;
    private static final Logger LOGGER = Logger.getLogger(ComplianceReporterExportData.class.getName());

    /**
     * Set by getExportReportData for any mode other than 3 when the products differ. addReportData
     * and setOverviewExportData then split or loop group criteria per element instead of using a
     * single criteria.
     */
    private boolean isMultiTabRequest = false;

    public boolean isMultiTabRequest() {
        return isMultiTabRequest;
    }

    public void setMultiTabRequest(boolean multiTabRequest) {
        isMultiTabRequest = multiTabRequest;
    }

    /**
     * Keyed by product id as a string. Each value holds REPORT_LIST plus an optional DATE and
     * SELECTED_COMPONENT, and length() equals the number of products, which feeds the total-entry
     * count.
     */
    private JSONObject exportData = new JSONObject();
    /**
     * One entry per report group row, filled only for modes other than 3. setOverviewExportData
     * removes entries as it processes them, so the list is empty afterwards.
     */
    private ArrayList<JSONObject> exportGroupData = new ArrayList<>();
    /**
     * Component id to an object with CRITERIA_LIST and the parallel CRITERIA_NAME array. The first
     * report of a component computes it and later reports of that component reuse it.
     */
    private HashMap<Long, JSONObject> reportGroupCriteriaMap = new HashMap<>();

    private Properties restAPIRequiredParams = null;

    /**
     * Returns the live map rather than a copy, so changes made by callers change this export's
     * state.
     */
    public HashMap<Long, JSONObject> getReportGroupCriteriaMap() {
        return reportGroupCriteriaMap;
    }

    public JSONObject getExportData() {
        return exportData;
    }

    public ArrayList<JSONObject> getExportGroupData() {
        return exportGroupData;
    }

    @Override
    public void init(Long exportId, final JSONObject requestObject) throws Exception {
        // Base initialisation runs first; everything below reads the export id, type and resource
        // bundle through inherited members.
        super.init(exportId, requestObject);
        this.setExportName(requestObject.optString("EXPORT_NAME"));
        this.setDesign(new ComplianceReporterItextDesign());
        this.setExportModule(requestObject.optString("EXPORT_MODULE"));
        // criteria arrives as a JSON string. If it is missing, an empty object is parsed and
        // getJSONObject("DATE") throws here, before the try block, so the status is not set to
        // FAILED for that case.
        JSONObject dateJson = new JSONObject(requestObject.optString("criteria", new JSONObject().toString()));
        this.setDateInfo(dateJson.getJSONObject("DATE"));
        // Mode 3 is the default: individual reports chosen by report id, with no overview. Modes
        // 0/4 select by layout, 1/5 by tabs and 2 by container; 4 and 5 produce only the overview.
        this.setExportMode(requestObject.optInt("EXPORT_MODE", 3));
        try {
            this.setupdateExportEntries(false);
            // This start time also appears as the generate time on the PDF index page in
            // getIndexParams.
            this.setStartedTime(System.currentTimeMillis());
            // Must run before anything below, since it fills exportData, exportGroupData, the
            // criteria map and isSameproduct, which the branches read.
            populateExportData(requestObject, this.getExportMode());
            exportAdapter.updateExportStatus(this.getExportId(), "EXPORTING");
            // Overview-only modes: the items are collected first, then a zip is opened whose first
            // entry carries the overview.
            if(this.getExportMode() == 4 || this.getExportMode() == 5) {
                setOverviewExportData();
                // Output path is the configured output directory followed by the export file name
                // and ".zip".
                String outputFileName = ObjectFactory.getServiceProperty("export.output_dir", "") + this.getExportFileName() + ".zip";
                LOGGER.log(Level.INFO, "Compliance Export outputFileName - {0}", outputFileName);
                if(isPasswordProtected()){
                    zipOutputStream = new ZipOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(outputFileName), this.getPassword().toCharArray());
                }
                else{
                    zipOutputStream = new ZipOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(outputFileName));
                }
                // The entry name is the localized overview label plus the export type as
                // extension, for example "<overview label>.pdf".
                zipOutputStream.putNextEntry(ExportManager.getZipParams(resourceBundle.getString("ads.complance.overview") + "." + this.getType(),this.getPassword()));
                this.setOutputStream(zipOutputStream);
                this.setOutFileName(outputFileName);
            }

            else {
                // With a single product, all output goes into one zip file that is opened here,
                // before the individual reports are requested.
                if(isSameproduct) {
                    String outputFileName = ObjectFactory.getServiceProperty("export.output_dir", "") + this.getExportFileName() + ".zip";
                    LOGGER.log(Level.INFO, "Compliance Export outputFileName - {0}", outputFileName);
                    this.setOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(outputFileName));
                    this.setOutFileName(outputFileName);
                }
                // Passing true (any mode other than 3) reserves one extra entry in the total count
                // for the overview.
                createZipForIndividualReports(this.getExportMode() != 3);
                // The overview is added only for modes other than 3 and only while the status is
                // neither CANCELLING nor STOPPED. The status is read from the adapter on each
                // check, so each check sees the current value.
                if(this.getExportMode() != 3 && (!(exportAdapter.getExportStatus(this.getExportId()).equals("CANCELLING")) && !(exportAdapter.getExportStatus(this.getExportId()).equals("STOPPED")))) {
                    if (isSameproduct) {
                        zipOutputStream = (ZipOutputStream) this.getOutputStream();
                        // Closes the entry holding the individual reports and starts a new entry
                        // in the same zip for the overview.
                        zipOutputStream.closeEntry();
                        zipOutputStream.putNextEntry(ExportManager.getZipParams(resourceBundle.getString("ads.complance.overview") + "." + this.getType(), this.getPassword()));
                    } else {
                        // With several products, the overview goes to its own file in the output
                        // directory, named after the localized overview label.
                        this.setOutFileName(ObjectFactory.getServiceProperty("export.output_dir", "") + resourceBundle.getString("ads.complance.overview") + "." + this.getType());
                        LOGGER.log(Level.INFO, "Compliance Export outputFileName - {0}", this.getOutFileName());
                    }
                    // The status is checked again right before the overview, because
                    // setOverviewExportData can poll for up to an hour per group.
                    if(exportAdapter.getExportStatus(this.getExportId()).equals("CANCELLING")){
                        return;
                    }
                    setOverviewExportData();
                }
                else{
                    // Mode 3, or an export that was cancelled or stopped, ends here with no
                    // overview.
                    this.setExportcomplete(true);
                    return;
                }

            }
            // CSV output drops the password once the steps above have finished.
            if((this.getType()).equals("csv")) {
                this.setPassword(null);
            }
        }
        catch(Exception e){
            // Any failure, including status codes thrown while resolving reports, marks the export
            // FAILED. The failure is then rethrown as a plain Exception("FAILED"), so callers see
            // only that message and the original cause is only logged.
            try {
                exportAdapter.updateExportStatus(this.getExportId(), "FAILED");
            }
            catch (Exception ex){
                LOGGER.log(Level.INFO, "Exception occured while closing Stream", e);
            }
            LOGGER.log(Level.INFO, "Exception occured during Compliance Export Export ID : {0} Reason {1}",new Object[]{exportId,e});
            throw new Exception("FAILED");
        }
    }
    @Override
    public JSONObject getIndexParams() throws Exception {
        JSONObject jsonObject = new JSONObject();
        if ("pdf".equalsIgnoreCase(this.getType())) {
            JSONArray tableValues = new JSONArray();
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.fromTime"), getDateTimefromSeconds(getExportUnixTime("startDate","startTime"))));
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.toTime"), getDateTimefromSeconds(getExportUnixTime("endDate","endTime"))));
            tableValues.put(new JSONObject().put(resourceBundle.getString("ads.compliance.export.generateTime"), getDateTimefromSeconds(this.getStartedTime())));
            jsonObject.put("tableValues", tableValues);
            jsonObject.put("reportName", super.getExportName());
            jsonObject.put("indexImagePath", System.getProperty("server.home") + File.separator+ObjectFactory.getServiceProperty("export.main_image", ""));
            return jsonObject;
        }
        return jsonObject;
    }

    public boolean isSameproduct(){
        return this.isSameproduct;
    }

    private void populateExportData(JSONObject requestObject, int exportMode) throws Exception {
        String exportName = null;
        DataObject dataObject = null;
        // The request object is modified in place before any key below is read.
        ComplianceUtils.preProcessJSONForDataRequest(requestObject);
        ArrayList<Long> runningProductIdsList = ComplianceUtils.getRunningProductIdsOfAllReports();
        // Same-product mode requires the running list to hold exactly one id; two or more running
        // products always leave it false.
        if(runningProductIdsList.size() == 1 && CommonUtil.isSameProduct(runningProductIdsList.get(0))){
            isSameproduct = true;
        }
        Long[] runningProductIdsArray = runningProductIdsList.toArray(new Long[runningProductIdsList.size()]);
        // Criteria on ComplianceReportGroup.PRODUCT_ID built from the running product ids. It is
        // AND'ed with the mode criteria at the query below.
        Criteria runningProductCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"), runningProductIdsArray, 8);
        Criteria reportCriteria = null;
        // Each mode requires its own request key, and a missing key fails with status 7427 before
        // any query runs.
        switch (exportMode) {
            case 0: case 4:
                if(requestObject.has("LAYOUT_ID")) {
                    long layoutId = requestObject.getLong("LAYOUT_ID");
                    reportCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
                }
                else{
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                break;
            case 1: case  5:
                if (requestObject.has("TAB_IDS")) {
                    // TAB_IDS may arrive as a JSON array or as its string form; converting to a
                    // string and parsing again handles both.
                    JSONArray tabIdsArray = new JSONArray(String.valueOf(requestObject.get("TAB_IDS")));
                    Long[] tabIds = JSONUtil.toLongArray(tabIdsArray);
                    Criteria criteria2 = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabIds, 8);
                    if (requestObject.has("REPORT_IDS")) {
                        JSONArray reportIdsArray = new JSONArray(String.valueOf(requestObject.get("REPORT_IDS")));
                        Long[] reportIds = JSONUtil.toLongArray(reportIdsArray);
                        // Report ids are OR'ed with the tab ids, so explicitly listed reports are
                        // included even outside the selected tabs.
                        criteria2 = criteria2.or(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportIds, 8));
                    }
                    reportCriteria = criteria2;
                } else if (requestObject.has("TAB_ID")) {
                    long tabId = requestObject.getLong("TAB_ID");
                    reportCriteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
                } else {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                break;
            case 2:
                if(requestObject.has("CONTAINER_ID")) {
                    long groupId = requestObject.getLong("CONTAINER_ID");
                    reportCriteria = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), groupId, 0);
                }
                else{
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                break;
            // Covers mode 3 and every mode number not listed above.
            default:
                if (requestObject.has("REPORT_IDS")) {
                    JSONArray reportIdsArray = new JSONArray(String.valueOf(requestObject.get("REPORT_IDS")));
                    Long[] reportIds = JSONUtil.toLongArray(reportIdsArray);
                    reportCriteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportIds, 8);
                } else if (requestObject.has("REPORT_ID")){
                    Long reportId = requestObject.getLong("REPORT_ID");
                    reportCriteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0);
                }
                else {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                break;
        }
        // Whenever LAYOUT_ID is present, it narrows the result for every mode, not only the layout
        // modes.
        if(requestObject.has("LAYOUT_ID")){
            reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), requestObject.getLong("LAYOUT_ID"), 0));
        }
        dataObject = ComplianceUtils.getReportDO(reportCriteria.and(runningProductCriteria));
        if(dataObject != null){
            try {
                // Returns null when the query found no report or group rows, which leads to the
                // diagnosis below.
                exportName = getExportReportData(dataObject, requestObject);
            }
            catch(DataAccessException e){
                LOGGER.log(Level.INFO,"Exception occured during compliance Export", e);
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
            if(exportName == null){
                // The first product that fails a check decides the error: 1000 if not integrated,
                // 1001 if not running, 1002 if the feature is unsupported. If every product
                // passes, 7427 is thrown.
                HashSet<Long> productIdsForCriteriaSet = ComplianceUtils.getProductIdsInTab(reportCriteria, false).get("productIdsForReport");
                for(Long productId: productIdsForCriteriaSet) {
                    if (!ComplianceUtils.isProductIntegrated(productId)) {
                        throw BaseStatusCode.getBaseStatusCode(1000);
                    } else if (!runningProductIdsList.contains(productId)) {
                        throw BaseStatusCode.getBaseStatusCode(1001);
                    } else if (!ComplianceHandler.isFeatureSupportedByProduct(productId, true, false)) {
                        throw BaseStatusCode.getBaseStatusCode(1002);
                    }
                }
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            try {
                // The export name is a bundle key until this point. If the lookup throws,
                // setExportName is skipped and the name set in init is kept, because the failure
                // is only logged.
                exportName = resourceBundle.getString(exportName);
                this.setExportName(exportName);
                // The adapter receives the file name with a ".zip" suffix, whatever the export
                // mode.
                exportAdapter.setExportName(this.getExportId(), getExportFileName() + ".zip");
            }
            catch(Exception ex){
                LOGGER.log(Level.FINE,"Exception occured during compliance Export setting Export Name",ex);
            }
        }
        else{
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    private boolean addReportData(JSONObject requestJSON, JSONArray reportGroupArray, Row reportRow, Long productId, Long componentId, boolean isMultipleRequest) throws JSONException, BaseStatusCode {
        boolean reportAddedToExportData;
        JSONObject report = new JSONObject();
        // Builds one report entry and appends it to the product bucket in exportData and, when a
        // group array is given, to that group's REPORT_LIST. The component's criteria are computed
        // only on the component's first report.
        Long reportId = (Long)reportRow.get("REPORT_ID");
        report.put("REPORT_ID", reportId);
        report.put("PRODUCT_REPORT_NAME", reportRow.get("PRODUCT_REPORT_NAME").toString());
        String reportName = (String)reportRow.get("REPORT_NAME");
        // EXPORT_REPORT_NAME keeps the unlocalized key, while REPORT_NAME holds the localized
        // text.
        String exportName = reportName;
        reportName = resourceBundle.getString(reportName);
        report.put("REPORT_NAME", reportName);
        report.put("EXPORT_REPORT_NAME", exportName);
        report.put("COMPONENT_ID", componentId);
        JSONObject reportCriteria = null;
        // Only the first report of a component computes criteria. For later reports reportCriteria
        // stays null, which is why both branches below also test the map.
        if(!reportGroupCriteriaMap.containsKey(componentId)) {
            JSONObject reportCriteriaRequestJSON = new JSONObject();
            // If LAYOUT_ID is absent, opt returns null and org.json's put with a null value leaves
            // the key out.
            reportCriteriaRequestJSON.put("LAYOUT_ID", requestJSON.opt("LAYOUT_ID"));
            // TAB_ID takes precedence, so CONTAINER_ID is copied only when no TAB_ID is present.
            if(requestJSON.has("TAB_ID")){
                reportCriteriaRequestJSON.put("TAB_ID", requestJSON.get("TAB_ID"));
            }
            else if(requestJSON.has("CONTAINER_ID")){
                reportCriteriaRequestJSON.put("CONTAINER_ID", requestJSON.get("CONTAINER_ID"));
            }
            if(requestJSON.has("REPORT_ID")){
                reportCriteriaRequestJSON.put("REPORT_ID", requestJSON.get("REPORT_ID"));
            }
            if (requestJSON.has("REPORT_CRITERIA")) {
                reportCriteriaRequestJSON.put("REPORT_CRITERIA", requestJSON.getJSONObject("REPORT_CRITERIA"));
            }
            // For products with child components, the criteria are fetched once to read
            // SELECTED_ELEMENTS. Only if the requested component is among them is the criteria
            // fetched again with the force flag and the component. Example: elements ["12","40"]
            // with SELECTED_COMPONENT 40 match, so the second fetch runs.
            if (requestJSON.has("SELECTED_COMPONENT") && ComplianceHandler.hasChildComponents(productId)) {
                boolean forceFetchFromProduct = false;
                reportCriteria = ComplianceUtils.getReportCriteria(productId.longValue(), reportCriteriaRequestJSON, false);
                if(reportCriteria.has("SELECTED_ELEMENTS")){
                    JSONArray selectedElements = reportCriteria.getJSONArray("SELECTED_ELEMENTS");
                    for (int i = 0; i < selectedElements.length(); i++) {
                        // Both sides are compared as Long, so element ids stored as strings or as
                        // numbers both match.
                        if (new Long(String.valueOf(selectedElements.get(i))).equals(requestJSON.getLong("SELECTED_COMPONENT"))) {
                            forceFetchFromProduct = true;
                            reportCriteriaRequestJSON.put("SELECTED_COMPONENT", requestJSON.getLong("SELECTED_COMPONENT"));
                            break;
                        }
                    }
                }
                // When the component is not selected, the criteria become an empty object. Later,
                // createZipForIndividualReports skips it and setOverviewExportData drops the
                // group.
                reportCriteria = (forceFetchFromProduct) ? ComplianceUtils.getReportCriteria(productId.longValue(), reportCriteriaRequestJSON, true) : new JSONObject();
            } else {
                reportCriteria = ComplianceUtils.getReportCriteria(productId.longValue(), reportCriteriaRequestJSON, false);
            }
            // The request's own REPORT_CRITERIA is merged on top only for non-scheduled exports.
            // Otherwise it is removed from the request, so components processed later do not see
            // it either.
            if (requestJSON.has("REPORT_CRITERIA") && !isScheduled()) {
                JSONObject reportCriteriaWithoutAdditionalCriteria = requestJSON.getJSONObject("REPORT_CRITERIA");
                reportCriteria = JSONUtil.appendJSON(reportCriteria, reportCriteriaWithoutAdditionalCriteria);
            }
            else {
                requestJSON.remove("REPORT_CRITERIA");
            }
        }
        report.put("PRODUCT_ID", productId);
        report.put("IS_MULTIPLE_REQUEST", isMultipleRequest);
        report.put("IS_SCHEDULED", isScheduled());
        JSONObject reportJSONObject = null;
        JSONArray reportArray = null;
        // Products are bucketed by id string. DATE is copied only when a bucket is created, so the
        // first report of a product decides its date.
        if(exportData.has(productId.toString())){
            reportJSONObject = exportData.optJSONObject(productId.toString());
            reportArray = reportJSONObject.optJSONArray("REPORT_LIST");
        }
        else{
            reportArray = new JSONArray();
            reportJSONObject = new JSONObject();
            if(requestJSON.has("DATE")) {
                reportJSONObject.put("DATE", requestJSON.optJSONObject("DATE"));
            }
        }
        // SELECTED_COMPONENT is stored on the product bucket, where createZipForIndividualReports
        // and generateGroupExport read it back.
        if (requestJSON.has("SELECTED_COMPONENT") && ComplianceHandler.hasChildComponents(productId)) {
            reportJSONObject.put("SELECTED_COMPONENT", requestJSON.getLong("SELECTED_COMPONENT"));
        }
        // Multiple-request groups (scheduled or multi-tab) get one criteria per element. Example:
        // GROUP_DATA with groups of 3 and 2 elements yields 5 criteria, each with
        // SELECTED_ELEMENTS holding only its own id.
        if((isMultipleRequest && (isScheduled() || isMultiTabRequest())) && !reportGroupCriteriaMap.containsKey(componentId) && reportCriteria != null && reportCriteria.has("GROUP_DATA")){
            JSONArray criteriaArray = new JSONArray();
            JSONArray displayNameArray = new JSONArray();
            JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
            for(int i = 0; i < groupArray.length(); i++) {
                JSONObject groupObject = groupArray.getJSONObject(i);
                JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                for(int j = 0; j < elementsArray.length(); j++) {
                    JSONObject element = elementsArray.getJSONObject(j);
                    JSONArray selectedElement = new JSONArray();
                    String elementId = element.optString("ELEMENT_ID", null);
                    selectedElement.put(elementId);
                    // Every top-level criteria key except GROUP_DATA, SELECTED_ELEMENTS and
                    // CRITERIA_NAME is copied onto each element, and ADDITIONAL_CRITERIA is set
                    // only when such a key exists.
                    element.put("CRITERIA_NAME",reportCriteria.optString("CRITERIA_NAME", null));
                    Iterator<String> keys = reportCriteria.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        if (!key.equalsIgnoreCase("GROUP_DATA") && !key.equalsIgnoreCase("SELECTED_ELEMENTS") && !key.equalsIgnoreCase("CRITERIA_NAME")) {
                            element.put(key, reportCriteria.get(key));
                            element.put("ADDITIONAL_CRITERIA", true);
                        }
                    }
                    element.put("SELECTED_ELEMENTS", selectedElement);
                    criteriaArray.put(element);
                    // Names are added only for elements that have ELEMENT_DISPLAY_NAME, and
                    // setOverviewExportData pairs them with CRITERIA_LIST by index.
                    if(element.has("ELEMENT_DISPLAY_NAME")){
                        displayNameArray.put(element.optString("ELEMENT_DISPLAY_NAME",null));
                    }
                }
            }
            reportCriteria.remove("GROUP_DATA");
            JSONObject criteriaObject = new JSONObject();
            criteriaObject.put("CRITERIA_LIST", criteriaArray);
            criteriaObject.put("CRITERIA_NAME",displayNameArray);
            reportGroupCriteriaMap.put(componentId, criteriaObject);
        }
        else if(!reportGroupCriteriaMap.containsKey(componentId)) {
            JSONArray criteriaArray = new JSONArray();
            JSONArray selectedElementName = new JSONArray();
            // Scheduled or multi-tab exports get one criteria whose SELECTED_ELEMENTS lists every
            // element id in GROUP_DATA, with the display names collected alongside.
            if((isScheduled() || isMultiTabRequest()) && reportCriteria != null && reportCriteria.has("GROUP_DATA")) {
                JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
                JSONArray selectedElement = new JSONArray();
                for (int i = 0; i < groupArray.length(); i++) {
                    JSONObject groupObject = groupArray.getJSONObject(i);
                    JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                    for (int j = 0; j < elementsArray.length(); j++) {
                        JSONObject element = elementsArray.getJSONObject(j);
                        if (element.has("ELEMENT_ID")) {
                            String elementId = element.get("ELEMENT_ID").toString();
                            selectedElement.put(elementId);
                        }
                        if(element.has("ELEMENT_DISPLAY_NAME")){
                            selectedElementName.put(element.optString("ELEMENT_DISPLAY_NAME",null));
                        }
                    }
                }
                reportCriteria.put("SELECTED_ELEMENTS", selectedElement);
            }
            else if(reportCriteria.has("GROUP_DATA") && reportCriteria.has("SELECTED_ELEMENTS")) {
                JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
                JSONArray selectedElement = reportCriteria.getJSONArray("SELECTED_ELEMENTS");
                ArrayList<String> selectedElementsList = new ArrayList<>();
                if(selectedElement.length() > 0){
                    try {
                        String[] selectedElements = JSONUtil.getStringArray(selectedElement);
                         selectedElementsList = new ArrayList<>(Arrays.asList(selectedElements));
                        for (int i = 0; i < groupArray.length(); i++) {
                            JSONObject groupObject = groupArray.getJSONObject(i);
                            JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                            for (int j = 0; j < elementsArray.length(); j++) {
                                JSONObject element = elementsArray.getJSONObject(j);
                                String elementId = String.valueOf(element.get("ELEMENT_ID"));
                                if (selectedElementsList.contains(elementId)) {
                                    for (Iterator keys = element.keys(); keys.hasNext(); ) {
                                        String key = (String) keys.next();
                                        if (!key.equalsIgnoreCase("ELEMENT_ID") && !key.equalsIgnoreCase("ELEMENT_BACKUP_ID") && !key.equalsIgnoreCase("ELEMENT_DISPLAY_NAME")) {
                                            reportCriteria.put(key, element.get(key));
                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        LOGGER.log(Level.INFO,"Exception occured during compliance Export",e);

                    }
                }
            }
            // GROUP_DATA is removed so the stored criteria no longer carry the element tree. In
            // these cases CRITERIA_NAME stays empty unless the scheduled or multi-tab case filled
            // it.
            reportCriteria.remove("GROUP_DATA");
            criteriaArray.put(reportCriteria);
            JSONObject criteriaObject = new JSONObject();
            criteriaObject.put("CRITERIA_LIST", criteriaArray);
            criteriaObject.put("CRITERIA_NAME", selectedElementName);
            reportGroupCriteriaMap.put(componentId, criteriaObject);
        }
        if(requestJSON.has("ADDITIONAL_PARAMS")){
            report.put("ADDITIONAL_PARAMS",requestJSON.get("ADDITIONAL_PARAMS"));
        }
        // Putting the bucket back registers newly created buckets; for existing ones the same
        // object is stored again.
        if(reportArray != null) {
            reportArray.put(report);
            reportJSONObject.put("REPORT_LIST" , reportArray);
            exportData.put(productId.toString(), reportJSONObject);
        }
        // Mode 3 passes a null group array, so the report is recorded only in exportData and false
        // is returned.
        if(reportGroupArray != null) {
            reportGroupArray.put(report);
            reportAddedToExportData = true;
        }
        else{
            reportAddedToExportData = false;
        }
        return reportAddedToExportData;
    }

    /**
     * Walks the group rows and their report rows and records each report through addReportData.
     * Builds one group entry per row for modes other than 3 and returns the export name to use.
     */
    private String getExportReportData(DataObject dataObject, JSONObject requestJSON) throws Exception{
        JSONArray reportArray = null;
        String exportName = null;
        HashSet<Long> workingProductIdsSet = new HashSet<>();
        // Both ComplianceReportDetails and ComplianceReportGroup must have rows; otherwise null is
        // returned and populateExportData diagnoses why.
        if(dataObject != null && dataObject.size("ComplianceReportDetails") > 0 && dataObject.size("ComplianceReportGroup") > 0){
            Iterator<Row> reportGroupRowIterator = dataObject.getRows("ComplianceReportGroup");
            // Exports covering several products drop the request-level REPORT_CRITERIA, including
            // the nested copy, and switch to multi-tab handling, so criteria come from each
            // product instead.
            if(this.getExportMode() != 3 && !isSameproduct()) {
                requestJSON.remove("REPORT_CRITERIA");
                if(requestJSON.has("criteria")) {
                    JSONObject criteriaJSON = requestJSON.getJSONObject("criteria");
                    criteriaJSON.remove("REPORT_CRITERIA");
                }
                setMultiTabRequest(true);
            }
            while(reportGroupRowIterator.hasNext()){
                Row reportGroupRow = reportGroupRowIterator.next();
                long productId = (Long)reportGroupRow.get("PRODUCT_ID");
                // Integration and running state are checked only the first time a product id is
                // seen, failing with 1000 or 1001.
                if(!workingProductIdsSet.contains(productId)){
                    if(!ComplianceUtils.isProductIntegrated(productId)){
                        throw BaseStatusCode.getBaseStatusCode(1000);
                    }
                    else if(!ComplianceUtils.isProductRunning(productId)){
                        throw BaseStatusCode.getBaseStatusCode(1001);
                    }
                }
                workingProductIdsSet.add(productId);
                Long componentId = (Long)reportGroupRow.get("COMPONENT_ID");
                String scheduledExportType = (String)reportGroupRow.get("SCHEDULED_EXPORT_CRITERIA_TYPE");
                // Only the value MULTIPLE_REQUEST, in any case, turns on per-element criteria
                // splitting for this group.
                boolean isMultipleRequest = "MULTIPLE_REQUEST".equalsIgnoreCase(scheduledExportType);
                Row reportComponentRow = dataObject.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, 0));
                String groupName = (String)reportComponentRow.get("COMPONENT_NAME");
                // Each group gets a fresh report array in modes other than 3, and COMPONENT_ID is
                // set so the criteria request built in addReportData refers to this group.
                if(this.getExportMode() != 3){
                    reportArray = new JSONArray();
                    requestJSON.put("COMPONENT_ID", componentId);
                }
                // The first group decides the name: mode 2 uses the component name, and modes 0,
                // 1, 4 and 5 use the layout name. Mode 3 takes the first report's name below.
                if(exportName == null) {
                    if (this.getExportMode() == 2) {
                        exportName = groupName;
                    } else if (this.getExportMode() == 1 || this.getExportMode() == 5) {
                        Row tabRow = dataObject.getRow("ADSLayout");
                        exportName = (String) tabRow.get("LAYOUT_NAME");
                    } else if (this.getExportMode() == 0 || this.getExportMode() == 4) {
                        Row tabRow = dataObject.getRow("ADSLayout");
                        exportName = (String) tabRow.get("LAYOUT_NAME");
                    }
                }
                // The group name is localized only after the export name is taken, so the export
                // name stays a key that populateExportData localizes.
                groupName = resourceBundle.getString(groupName);
                Iterator<Row> reportRows = dataObject.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId, 0));
                while(reportRows.hasNext()){
                    Row reportRow = reportRows.next();
                    if(exportName == null && this.getExportMode() == 3){
                        exportName = resourceBundle.getString((String) reportRow.get("REPORT_NAME"));
                    }
                    Long reportId = (Long)reportRow.get("REPORT_ID");
                    // REPORT_ID is overwritten on each iteration so addReportData copies the
                    // current report id into the criteria request.
                    requestJSON.put("REPORT_ID", reportId);
                    addReportData(requestJSON, reportArray, reportRow, productId, componentId, isMultipleRequest);
                }
                if(this.getExportMode() != 3) {
                    JSONObject reportGroupJSON = new JSONObject();
                    reportGroupJSON.put("PRODUCT_ID", productId);
                    reportGroupJSON.put("GROUP_ID", componentId);
                    reportGroupJSON.put("COMPONENT_ID", componentId);
                    // optLong yields 0 when the request has no LAYOUT_ID.
                    reportGroupJSON.put("LAYOUT_ID", requestJSON.optLong("LAYOUT_ID"));
                    reportGroupJSON.put("IS_GRAPH_FORMAT_REQUIRED", false);
                    reportGroupJSON.put("GROUP_NAME", groupName);
                    reportGroupJSON.put("IS_MULTIPLE_REQUEST", isMultipleRequest);
                    reportGroupJSON.put("IS_SCHEDULED", isScheduled());
                    if (requestJSON.has("criteria")) {
                        // Re-parsing the string gives each group its own copy of the criteria
                        // object, rather than a shared reference to the request's.
                        reportGroupJSON.put("criteria", new JSONObject(String.valueOf(requestJSON.get("criteria"))));
                    }
                    reportGroupJSON.put("REPORT_LIST", reportArray);
                    // get throws if UNIQUE_ID is missing, so requests for modes other than 3 must
                    // carry it.
                    reportGroupJSON.put("UNIQUE_ID", requestJSON.get("UNIQUE_ID"));
                    if (requestJSON.has("ADDITIONAL_PARAMS")) {
                        reportGroupJSON.put("ADDITIONAL_PARAMS", requestJSON.get("ADDITIONAL_PARAMS"));
                    }
                    exportGroupData.add(reportGroupJSON);
                }
            }
        }
        // The total starts as the number of product buckets; createZipForIndividualReports may
        // overwrite it with a count that includes the overview.
        exportAdapter.updateTotalEntries(this.getExportId(), exportData.length());
        return exportName;
    }

    @Override
    public boolean completeModuleExport() {
        try {
            this.updateExportedEntries(1);
            if (!isSameproduct() && this.getExportMode() != 4) {
                ComplianceHandler.postExportProcess(this);
            }
            if (this.isScheduled()) {
                // Scheduled CSV exports close the output stream before the mail step, so the file
                // is complete when it is sent.
                if((this.getType()).equals("csv")) {
                    getOutputStream().close();
                    this.setOutputStream(null);
                }
                LOGGER.log(Level.INFO, "Compliance Schedule Export Completed, Going to Send Mail.");
                ComplianceHandler.saveHistoryAndSendMail(this);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "Exception occured during Compliance Export ",e);
        }
        return true;
    }

    private void createZipForIndividualReports(boolean isOverViewExport) throws Exception {
        // Read from the product parameter; any value other than "true" parses as false.
        boolean isSingleFileExport = Boolean.parseBoolean(CommonUtil.getProductParamValue("COMPLIANCE_SINGLE_FILE_EXPORT"));
        JSONObject exportData = this.getExportData();
        if (!isSameproduct) {
            // With several products, one entry is counted per product plus one for the overview.
            // Example: 3 products with an overview gives 4.
            exportAdapter.updateTotalEntries(this.getExportId(), exportData.length() + ((isOverViewExport == true) ? 1 : 0));
        }
        // One export request is sent per product bucket, carrying that product's date, the format,
        // locale and user.
        for (Iterator itr = exportData.keys(); itr.hasNext(); ) {
            Properties params = new Properties();
            Long productId = Long.parseLong((String) itr.next());
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("PRODUCT_ID", productId);
            requestJSON.put("EXPORT_ID", this.getExportId());
            JSONObject reportObject = exportData.optJSONObject(productId.toString());
            requestJSON.put("DATE", reportObject.optJSONObject("DATE"));
            requestJSON.put("FORMAT", this.getType());
            requestJSON.put("LOCALE", this.getLocale());
            requestJSON.put("USER_ID", this.getUserId());
            JSONArray reportList = reportObject.optJSONArray("REPORT_LIST");
            if (isSameproduct) {
                // For a single product the count is 1 if single-file export is on, otherwise the
                // number of reports, plus 1 for the overview. Example: 4 reports with an overview
                // gives 5, or 2 in single-file mode.
                exportAdapter.updateTotalEntries(this.getExportId(), ((isSingleFileExport) ? 1 : reportList.length()) + ((isOverViewExport == true) ? 1 : 0));
            }
            JSONArray criteriaArray = null;
            JSONArray newReportList = new JSONArray();
            // Each report is expanded once for every non-empty criteria of its component. Example:
            // a report whose component has 3 criteria becomes 3 entries, each with a different
            // REPORT_CRITERIA.
            for (int i = 0; i < reportList.length(); i++) {
                JSONObject report = reportList.getJSONObject(i);
                Long componentId = report.getLong("COMPONENT_ID");
                JSONObject criteriaObject = this.getReportGroupCriteriaMap().get(componentId);
                if (criteriaObject != null) {
                    criteriaArray = criteriaObject.getJSONArray("CRITERIA_LIST");
                    for (int j = 0; j < criteriaArray.length(); j++) {
                        JSONObject reportCriteriaObject2 = criteriaArray.getJSONObject(j);
                        if (reportCriteriaObject2.length() > 0) {
                            report.put("REPORT_CRITERIA", reportCriteriaObject2);
                            // A copy is taken because the same report object is updated on each
                            // pass; without it, every entry would end with the last criteria.
                            JSONObject reportObject2 = new JSONObject(report, JSONUtil.getJSONKeys(report));
                            newReportList.put(reportObject2);
                        }
                    }
                }
            }
            // A product whose reports have no non-empty criteria gets no request at all.
            if (newReportList.length() > 0) {
                requestJSON.put("TIME_ZONE", this.getTimeZone().getID());
                requestJSON.put("REPORT_LIST", newReportList);
                if (reportObject.has("SELECTED_COMPONENT") && ComplianceHandler.hasChildComponents(productId)) {
                    requestJSON.put("SELECTED_COMPONENT", reportObject.getLong("SELECTED_COMPONENT"));
                }
                requestJSON.put("IS_SCHEDULED", isScheduled());
                // The whole request travels URL-encoded as JSON in the "request" parameter.
                params.put("request", URLEncoder.encode(requestJSON.toString()));
                params.put("EXPORT_OPERATION", "EXPORT_REPORT");
                params.put("includeHeaders", "true");
                try {
                    // Output is written to the current output stream. Any failure becomes status
                    // 7428, and the products that follow are not requested.
                    ComplianceHandler.getComplianceData(productId, "COMPLIANCE_EXPORT", requestJSON, params, this.getOutputStream());
                }
                catch (Exception e) {
                    throw BaseStatusCode.getBaseStatusCode(7428);
                }
            }
        }
        // Status tracking is handed to ComplianceHandler only after every product request has been
        // sent.
        ComplianceHandler.trackExportStatus(this,exportAdapter);
    }

    /**
     * Builds overview items for one group and criteria: polls the on-demand report until it is
     * done or the wait interval passes, then adds a chart (PDF only), a count table, and one table
     * for each report that has source data. Returns false on timeout, failure, interruption or a
     * null poll response. A single-criteria group is then dropped; for a multiple-request group
     * the result is ignored, so the group's remaining criteria are still exported and the group
     * is removed afterwards.
     */
    private boolean generateGroupExport(JSONObject jsonObject, String groupName, Long startTime, String criteriaStringForExport, Locale locale, boolean isLastEntry) throws Exception {
        boolean exportFileCanBeGenerated = false;
        JSONObject complianceGroupData;
        // GENERATE_NOW is true only on the first call to start the report. It is cleared
        // afterwards so that the polls below only read status.
        jsonObject.put("GENERATE_NOW", true);
        jsonObject.put("IS_SCHEDULED", isScheduled());
        // The product bucket must exist in exportData, since getJSONObject throws otherwise;
        // SELECTED_COMPONENT is copied only for products with child components.
        if (exportData.getJSONObject(String.valueOf(jsonObject.get("PRODUCT_ID"))).has("SELECTED_COMPONENT") && ComplianceHandler.hasChildComponents(jsonObject.optLong("PRODUCT_ID", -1L))) {
            jsonObject.put("SELECTED_COMPONENT", exportData.getJSONObject(String.valueOf(jsonObject.get("PRODUCT_ID"))).getLong("SELECTED_COMPONENT"));
        }
        complianceGroupData = ComplianceHandler.getReportGroupOverviewData(this.getUserId(), jsonObject, locale);
        jsonObject.put("GENERATE_NOW", false);
        if(complianceGroupData != null) {
            while (!exportFileCanBeGenerated) {
                // A response without REPORT_STATUS is treated as ready at once.
                if (!complianceGroupData.has("REPORT_STATUS") || !complianceGroupData.has("REPORT_STATUS")) {
                    exportFileCanBeGenerated = true;
                } else {
                    ComplianceConstants.OnDemandReportStatus onDemandReportStatus = ComplianceConstants.OnDemandReportStatus.getOnDemandReportStatus(complianceGroupData.optString("REPORT_STATUS", null));
                    // Any status other than RUNNING, STARTED or NOT_STARTED ends the wait: FAILED
                    // returns false and every other status proceeds to build the output.
                    if (!onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.RUNNING) && !onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.STARTED) && !onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.NOT_STARTED)) {
                        if (onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.FAILED)) {
                            return false;
                        } else {
                            exportFileCanBeGenerated = true;
                        }
                    } else {
                        exportFileCanBeGenerated = false;
                        // The deadline is based on the startTime passed in, which several groups
                        // can share. Example: with startTime T, a poll after T + 3,600,000 ms
                        // returns false without sleeping.
                        if (startTime + waitInterval < System.currentTimeMillis()) { return false;  }
                        try {
                            Thread.sleep(sleepInterval);
                            complianceGroupData = ComplianceHandler.getReportGroupOverviewData(this.getUserId(), jsonObject, locale);
                            if (complianceGroupData == null) {
                                return false;
                            }
                        }
                        catch (InterruptedException e) {
                            LOGGER.log(Level.FINE, "Exception occured during compliance Export : ondemand report", e);
                            return false;
                        }
                    }
                }
            }
            if(exportFileCanBeGenerated) {
                // A same-product response that includes EXPORT_PASSWORD supplies the password;
                // otherwise a configured password adapter does. In modes 4 and 5 this runs before
                // init opens the zip, so the zip uses this password.
                if(isSameproduct && complianceGroupData.has("EXPORT_PASSWORD")){
                    this.setPassword(complianceGroupData.optString("EXPORT_PASSWORD", null));
                }
                else {
                    ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS", true);
                    if (passwordAdapter != null) {
                        this.setPassword(passwordAdapter.getPassword(this.getUserId()));
                    }
                }
                boolean isSourceDataAvailable = false;
                // Remembers the last report with source data, so the page break can follow that
                // report's table.
                int lastSourceDataIndex = -1;
                JSONArray groupDataArray = complianceGroupData.optJSONArray("RESPONSE_DATA");
                if (groupDataArray != null && groupDataArray.length() > 0) {
                    JSONObject dataObject;
                    JSONArray dataList = new JSONArray();
                    HashMap<String, Long> nonIntegratedProductsMap = new HashMap<>();
                    for (int i = 0; i < groupDataArray.length(); i++) {
                        dataObject = new JSONObject();
                        JSONObject reportObject = groupDataArray.optJSONObject(i);
                        if (reportObject != null) {
                            String reportName = reportObject.optString("EXPORT_REPORT_NAME");
                            if(resourceBundle != null) {
                                reportName = resourceBundle.getString(reportName);
                            }
                            // Reports without COUNT show "0".
                            String count = "0";
                            if(reportObject.has("COUNT")){
                                count = reportObject.opt("COUNT").toString();
                            }
                            if(reportObject.optBoolean("HAS_SOURCE_DATA",false)){
                                isSourceDataAvailable = true;
                                lastSourceDataIndex = i;
                                dataObject.put("SOURCE_DATA", reportObject.opt("SOURCE_DATA"));
                                dataObject.put("SOURCE_DATA_HEADERS", reportObject.opt("SOURCE_DATA_HEADERS"));
                            }
                            // PDF rows keep the fixed REPORT_NAME and COUNT keys for createChart
                            // and the source-data loop. They also keep localized keys equal to the
                            // header strings set below.
                            if(this.getType().equals("pdf")) {
                                dataObject.put("REPORT_NAME", reportName);
                                dataObject.put(resourceBundle.getString("ads.compliance.report_name"), reportName);
                                dataObject.put("COUNT", count);
                                dataObject.put(resourceBundle.getString("ads.compliance.graph.count"), count);
                                dataList.put(dataObject);
                                dataObject.put("HAS_SOURCE_DATA", reportObject.optBoolean("HAS_SOURCE_DATA", false));
                            }
                            else{
                                // CSV rows are single "name,count" strings with a header row
                                // before the first report. The header is added only when the first
                                // response entry is an object, and commas inside names are not
                                // escaped.
                                if(i == 0){
                                    dataList.put(new JSONObject().put("data",resourceBundle.getString("ads.compliance.report_name") + "," + resourceBundle.getString("ads.compliance.graph.count")));
                                }
                                dataList.put(new JSONObject().put("data",reportName + "," + count));
                            }
                        }
                    }
                    if (dataList.length() > 0) {
                        // A criteria label, when given, is appended on a new line of the title.
                        String criteria = ((criteriaStringForExport != null) ? "\n" + criteriaStringForExport : "");
                        if (this.getType().equals("pdf")) {
                            BufferedImage imageFile = null;
                            // createChart returns null on failure, and the null image is still
                            // added as the chart item.
                            imageFile = createChart(dataList);
                            DataSource dataSource = new ListDataSource();
                            ExportItem graphexportItem = new ExportItem();
                            ComplianceExportDataList complianceExportDataList = new ComplianceExportDataList(new JSONArray().put(imageFile));
                            dataSource.init(0, this.getExportId(), complianceExportDataList);
                            graphexportItem.setDataSource(dataSource);
                            graphexportItem.setTitle(groupName + criteria);
                            graphexportItem.setType("ITEM_IMAGE");
                            exportItemList.add(graphexportItem);
                        }
                        DataSource tableDataSource = new ListDataSource();
                        ExportItem exportTableItem;JSONObject tableParams;
                        ComplianceExportDataList complianceExportDataList = new ComplianceExportDataList(dataList);
                        tableDataSource.init(0, this.getExportId(), complianceExportDataList);
                        tableParams = new JSONObject();
                        JSONObject headers = new JSONObject();
                        headers.put("1", resourceBundle.getString("ads.compliance.report_name"));
                        headers.put("2", resourceBundle.getString("ads.compliance.graph.count"));
                        tableParams.put("headers", headers);
                        tableParams.put("tableType", "linear");
                        // A page break follows the count table only when this is not the last
                        // entry and no source tables follow; otherwise the break goes after the
                        // last source table.
                        tableParams.put("addPageBreak", !isLastEntry && !isSourceDataAvailable);
                        exportTableItem = new ExportItem();
                        exportTableItem.setDataSource(tableDataSource);
                        if (this.getType().equals("csv")) {
                            exportTableItem.setTitle(groupName + criteria);
                        } else {
                            exportTableItem.setTitle(null);
                        }
                        exportTableItem.setType("ITEM_TABLE");
                        exportTableItem.setParams(tableParams);
                        exportItemList.add(exportTableItem);
                        if(isSourceDataAvailable){
                            // Only PDF rows carry HAS_SOURCE_DATA, so CSV output never gets
                            // per-report source tables.
                            JSONArray origDataList = dataList;
                            for(int k = 0; k < origDataList.length(); k++){
                                if(origDataList.getJSONObject(k).optBoolean("HAS_SOURCE_DATA",false)){
                                    boolean isLastReportContainsSourceData = lastSourceDataIndex == k;
                                    String reportName = origDataList.getJSONObject(k).getString("REPORT_NAME");
                                    dataList = origDataList.getJSONObject(k).getJSONArray("SOURCE_DATA");
                                    tableDataSource = new ListDataSource();
                                    complianceExportDataList = new ComplianceExportDataList(dataList);
                                    tableDataSource.init(0, this.getExportId(), complianceExportDataList);
                                    tableParams = new JSONObject();
                                    headers = origDataList.getJSONObject(k).getJSONObject("SOURCE_DATA_HEADERS");
                                    tableParams.put("headers", headers);
                                    tableParams.put("tableType", "linear");
                                    tableParams.put("addPageBreak", !isLastEntry && isLastReportContainsSourceData);
                                    exportTableItem = new ExportItem();
                                    exportTableItem.setDataSource(tableDataSource);
                                    if (this.getType().equals("csv")) {
                                        exportTableItem.setTitle(groupName + criteria);
                                    } else {
                                        exportTableItem.setTitle(reportName);
                                    }
                                    exportTableItem.setType("ITEM_TABLE");
                                    exportTableItem.setParams(tableParams);
                                    exportItemList.add(exportTableItem);
                                }
                            }
                        }
                    }
                }
            }
            // Reaching this point always means success, even when the response had no data and no
            // items were added.
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Draws the per-report counts as an 800 x 560 bar chart image. Returns null if anything fails.
     */
    private BufferedImage createChart(JSONArray dataList)
    {
        BufferedImage img = null;
        try {
            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            boolean isDataExists = false;
            for (int i = 0; i < dataList.length(); i++) {
                JSONObject data = dataList.getJSONObject(i);
                String reportName = data.get("REPORT_NAME").toString();
                String count = data.get("COUNT").toString();
                try {
                    // Counts are parsed as Integer first and as Double when that fails. A
                    // non-numeric count throws again and ends in the outer catch, so no image is
                    // returned.
                    Integer value = Integer.valueOf(count);
                    if(value > 0 && !isDataExists){
                        isDataExists = true;
                    }
                    // Each report is its own series in one empty category, so every bar gets its
                    // own colour and legend entry.
                    dataset.setValue(value, reportName, "");
                }
                catch(Exception ex){
                    Double value = Double.valueOf(count);
                    if(value > 0 && !isDataExists){
                        isDataExists = true;
                    }
                    dataset.setValue(value, reportName, "");
                }
            }
            JFreeChart jfreechart = ChartFactory.createBarChart("", resourceBundle.getString("ads.common.tab_name.reports"), resourceBundle.getString("ads.compliance.graph.count"), dataset, PlotOrientation.VERTICAL, true, true, false);
            // When no count is above zero, the value axis is hidden.
            if(!isDataExists){
                CategoryPlot plot = jfreechart.getCategoryPlot();
                ValueAxis range = plot.getRangeAxis();
                range.setVisible(false);
            }
            final CategoryPlot plot = jfreechart.getCategoryPlot();
            plot.setBackgroundPaint(Color.WHITE);
            plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
            plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
            plot.getDomainAxis().setTickLabelsVisible(false);
            plot.getDomainAxis().setLabelFont(new Font(FONT_NAME, Font.PLAIN, 17));
            plot.getRangeAxis().setLabelFont(new Font(FONT_NAME, Font.PLAIN, 17));
            final BarRenderer br = (BarRenderer) plot.getRenderer();
            // Bar width is capped at 10% of the axis length.
            br.setMaximumBarWidth(.1);
            br.setBarPainter(new StandardBarPainter());
            // The default legend is replaced by a bottom legend that flows entries left to right
            // with 20-pixel gaps.
            jfreechart.removeLegend();
            FlowArrangement hlayout = new FlowArrangement(HorizontalAlignment.LEFT, VerticalAlignment.CENTER, 20.0d, 0.0d);
            LegendTitle legend = new LegendTitle(plot, hlayout, new ColumnArrangement());
            legend.setPosition(RectangleEdge.BOTTOM);
            legend.setItemFont(new Font(FONT_NAME, Font.PLAIN, 16));
            jfreechart.addLegend(legend);
            HashMap renderingHints = new HashMap();
            renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            renderingHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            renderingHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            jfreechart.setRenderingHints(new RenderingHints(renderingHints));
            // An RGB image of 800 x 560 pixels, drawn into the same-sized rectangle below.
            img = new BufferedImage(800, 560, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = img.createGraphics();
            g2.setRenderingHints(renderingHints);
            jfreechart.draw(g2, new Rectangle2D.Double(0, 0, 800, 560), new ChartRenderingInfo());
            // The graphics context is released once drawing is done.
            g2.dispose();
        }
        catch(Exception e){
            LOGGER.log(Level.FINE, "Exception occured while generating image for Export", e);
        }
        return img;
    }

    /**
     * Processes report groups until none remain. A single-criteria group that fails or times out
     * is skipped, and the next group gets a fresh wait window.
     */
    private void setOverviewExportData() throws Exception {
        ArrayList<JSONObject> reportGroupList = this.getExportGroupData();
        // The wait window starts here and is reset only after a failed single-criteria group or
        // after any multiple-request group.
        long startTime = System.currentTimeMillis();
        while (reportGroupList.size() > 0) {
            int j = 0;
            // j stays 0; each path removes the current group, so the head of the list is always
            // processed next.
            while (j < reportGroupList.size()) {
                JSONObject jsonObject = reportGroupList.get(j);
                boolean isMultipleRequest = jsonObject.optBoolean("IS_MULTIPLE_REQUEST", false);
                Long componentId = jsonObject.getLong("COMPONENT_ID");
                // Groups with no cached criteria are dropped without output.
                JSONObject criteriaObject = this.getReportGroupCriteriaMap().get(componentId);
                if (criteriaObject != null) {
                    JSONArray criteriaNameArray = criteriaObject.getJSONArray("CRITERIA_NAME");
                    JSONArray criteriaArray = criteriaObject.getJSONArray("CRITERIA_LIST");
                    String groupName = jsonObject.optString("GROUP_NAME");
                    if(resourceBundle != null) {
                        groupName = resourceBundle.getString(groupName);
                    }
                    // Characters that are unsafe in titles or file names become underscores.
                    // Example: "Logon/Logoff" becomes "Logon_Logoff".
                    groupName = groupName.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-]", "_");
                    jsonObject.put("TIME_ZONE", this.getTimeZone().getID());
                    jsonObject.put("GET_EXPORT_OVERVIEW_DATA", true);
                    jsonObject.put("IS_SCHEDULED", isScheduled());
                    // Read as (not scheduled and not multi-tab) or not multiple-request. Such
                    // groups use only their first criteria; scheduled or multi-tab
                    // multiple-request groups loop over all criteria.
                    if (!isScheduled() && !isMultiTabRequest() || !isMultipleRequest) {
                        JSONObject reportCriteria = criteriaArray.getJSONObject(0);
                        // An empty criteria, such as the one addReportData stores when the
                        // selected component is not found, drops the group without output.
                        if (reportCriteria.length() > 0) {
                            jsonObject.put("REPORT_CRITERIA", reportCriteria);
                            // This is flagged as the last entry only when this group is the only
                            // one left in the list.
                            if (generateGroupExport(jsonObject, groupName, startTime, null, this.getLocale(), reportGroupList.size() == 1)) {
                                reportGroupList.remove(jsonObject);
                            } else {
                                reportGroupList.remove(jsonObject);
                                startTime = System.currentTimeMillis();
                            }
                            continue;
                        } else {
                            reportGroupList.remove(jsonObject);
                        }
                        continue;
                    } else {
                        // The loop runs only when display names exist, and it pairs each criteria
                        // with the name at the same index.
                        for (int i = 0; i < criteriaArray.length() && criteriaNameArray.length() > 0; i++) {
                            JSONObject reportCriteria = criteriaArray.getJSONObject(i);
                            jsonObject.put("REPORT_CRITERIA", reportCriteria);
                            String criteriaStringForExport = resourceBundle.getString("ads.compliance.export.criteria") + " " + criteriaNameArray.optString(i, null);
                            // Only the final criteria of the final group is flagged as the last
                            // entry, which suppresses its trailing page break.
                            generateGroupExport(jsonObject, groupName, startTime, criteriaStringForExport, this.getLocale(), (i == criteriaArray.length() - 1 && reportGroupList.size() == 1));
                        }
                        reportGroupList.remove(jsonObject);
                        startTime = System.currentTimeMillis();
                    }
                }
                else{
                    reportGroupList.remove(jsonObject);
                }
            }
        }
    }
}
