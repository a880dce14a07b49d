/*
 * Runs a compliance report export for one user. init reads the export details: user, locale,
 * format, schedule flag, time zone and password. populateReportExportData turns the request into a
 * database query by export mode and passes the report rows through getExportReportData and
 * addReportData. Those two fill three shared structures: per-product exportData, per-component
 * criteria in reportGroupCriteriaMap, and per-group entries in exportGroupData. Output then comes
 * either from createZipForIndividualReports, which streams one request per product, or from
 * setReportOverviewExportData, which drains the group list and adds chart and table items through
 * generateGroupExport. init must run first, because resourceBundle and exportAdapter are only set
 * there.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.export.design.ComplianceAnalyzerItextDesign;
import com.calvodex.ads.fw.common.compliance.reporter.constants.ComplianceConstants;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.compliance.ComplianceExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.VerticalAlignment;
import org.jfree.data.category.DefaultCategoryDataset;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state shared by one export run. Subclasses set the mode and drive the steps;
 * completeModuleExport finishes the run.
 */
public abstract class ComplianceExportData extends ExportData {

    protected ZipOutputStream zipOutputStream = null;

    /**
     * Set by subclasses through setExportMode. addReportData reads it (mode 1 check) and so does
     * completeModuleExport (modes 4 and 6), while populateReportExportData works from its own
     * parameter instead.
     */
    private int exportMode;

    /**
     * Set to true by populateReportExportData only when exactly one product is running and
     * CommonUtil confirms it. It changes how total entries are counted, whether UI criteria are
     * dropped, and where the password comes from.
     */
    private boolean isSameproduct;

    /**
     * Keyed by component id, and each value holds parallel CRITERIA_LIST and CRITERIA_NAME arrays.
     * addReportData fills an entry once per component, on that component's first report.
     * Components with no entry are skipped by both output paths.
     */
    protected HashMap<Long, JSONObject> reportGroupCriteriaMap = new HashMap<>();

    /**
     * JVM default until init applies the user's or the request's zone; every formatted date and
     * outgoing TIME_ZONE uses it.
     */
    private TimeZone timezone = TimeZone.getDefault();

    /**
     * Localizes group names, report names, table headers and the export name; assigned in init
     * from the user's locale.
     */
    protected ADSResourceBundle resourceBundle;

    /**
     * Replaced in init by the user's locale from the user adapter.
     */
    private Locale locale = I18NUtil.getDefaultLocale();

    /**
     * Running total pushed to the export adapter; updateExportedEntries adds each delta to it.
     */
    private long exportedEntries = 0;

    public ArrayList<File> documentsToBeZipped = new ArrayList<>();

    /**
     * Set from EXPORT_NAME only when the export details carry IS_SCHEDULED.
     */
    protected String scheduleName = null;

    protected static final String COMMA_DELIMITER = ",";
    /**
     * Joins the two cells of a CSV overview row, e.g. "Logons" and "12" become "Logons,12".
     */
    protected static final String HYPHEN_DELIMITER = " - ";
    protected static final String UNDER_SCORE_DELIMITER = "_";
    /**
     * Key under which each CSV overview row string is stored in its row object.
     */
    protected static final String CSV_DATA_PARAM = "data";

    protected static final String DOT_DELIMITER = ".";
    /**
     * Replaced in init when the details carry SCHEDULE_EXPORT_DATA.
     */
    protected JSONObject scheduleExportData = new JSONObject();
    /**
     * Keyed by product id as a string. Each value has REPORT_LIST and an optional DATE and
     * SELECTED_COMPONENT. addReportData builds it, and createZipForIndividualReports iterates its
     * keys.
     */
    private JSONObject exportData = new JSONObject();

    /**
     * Obtained in init; receives the export name and the total and exported entry counts.
     */
    protected ExportAdapter exportAdapter;

    protected boolean isAnalyzerCompliance = false;
    /**
     * generateGroupExport appends to it per group: a chart item (PDF only), the summary table,
     * then one source-data table per report that has one. getExportItems returns this list.
     */
    protected List<ExportItem> exportItemList = new ArrayList<ExportItem>();

    private boolean isScheduled;

    private String exportFolder;

    /**
     * Names of the groups for which a PDF chart item was added.
     */
    protected JSONArray overviewGeneratedGroups = new JSONArray();


    private static final Logger LOGGER = Logger.getLogger(ComplianceExportData.class.getName());

    /**
     * One JSON per report group row, built by getExportReportData when the mode is not 3.
     * setReportOverviewExportData removes each entry as it handles it, so the list ends empty.
     */
    private ArrayList<JSONObject> exportGroupData = new ArrayList<JSONObject>();

    /**
     * Returns the live list, not a copy; removals by the overview pass are visible through it.
     */
    public ArrayList<JSONObject> getExportGroupData() {
        return exportGroupData;
    }

    protected void setExportMode(int exportMode) {
        this.exportMode = exportMode;
    }


    public int getExportMode() {
        return exportMode;
    }

    /**
     * Set to true by getExportReportData for modes other than 3 when more than one product may be
     * involved. Together with isScheduled it selects per-element criteria expansion for
     * multiple-request groups.
     */
    private boolean isMultiTabRequest = false;

    public boolean isMultiTabRequest() {
        return isMultiTabRequest;
    }

    public String getExportFolder() {
        return exportFolder;
    }

    /**
     * Builds the per-user folder path as base + ads.files.path + user id + separator. For example,
     * base /opt/app, property files and user 42 give /opt/app/files/42/ on a "/" platform.
     */
    public String getUserExportFolder(){
        Boolean isClusteringEnabled = false;
        String initialPath = System.getProperty("server.home");
        try {
            // When the FAILOVER_LB_RP feature is configured, the base comes from the cluster
            // adapter. If any lookup throws, initialPath keeps the server.home value set above.
            isClusteringEnabled = ObjectFactory.getInstance().getFeatureAdapter().isConfigured("FAILOVER_LB_RP");
            if (isClusteringEnabled) {
                initialPath = ObjectFactory.getClusterAdapter().getADSInitialFilePath();
            } else {
                initialPath = System.getProperty("server.home");
            }
        }
        catch (Exception e){
            LOGGER.log(Level.WARNING, "Exception in loading cluster adapter. Will use default server home", e);
        }
        return initialPath + File.separator+ObjectFactory.getServiceProperty("ads.files.path",null)+File.separator+getUserId()+File.separator;
    }

    public void setExportFolder(String folder) {
        this.exportFolder = folder;
    }

    public void setMultiTabRequest(boolean multiTabRequest) {
        isMultiTabRequest = multiTabRequest;
    }

    protected TimeZone getTimeZone() {
        return timezone;
    }

    protected void setTimeZone(TimeZone timeZone) {
        this.timezone = timeZone;
    }

    protected void setScheduleExportData(JSONObject scheduleExportData) {
        this.scheduleExportData = scheduleExportData;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }


    public String getExportFileName() {
        return getExportFileName(getExportName());
    }

    /**
     * Appends the start time, formatted in the user's format and zone, to the name and then
     * sanitizes the result, so the file name changes with each run's start time.
     */
    public String getExportFileName(String exportName) {
        return formatFileName(exportName + "_" + getDateTimefromSeconds(getStartedTime()));
    }

    /**
     * Replaces brackets, backslash, ~#%&*{}/:<>?, comma, pipe, both quote kinds, space and hyphen
     * with underscores, then collapses underscore runs. For example, "Q1: Logons - All" becomes
     * "Q1__Logons___All" and then "Q1_Logons_All".
     */
    protected String formatFileName(String text) {
        return text.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?,|\"' '-]", "_")
                .replaceAll("_+", "_");
    }

    /**
     * Takes epoch milliseconds. It formats them with the user's TIME_FORMAT personalization, or
     * yyyy-MM-dd HH:mm:ss when none is set, in the export's time zone.
     */
    protected String getDateTimefromSeconds(Long milliseconds) {
        Date date = new Date(milliseconds);
        DateFormat formatter = TimeUtil.getUserLocaleDateFormatter(PersonalizeUtil.getDateTimeFormat(getUserId(), getLocale(), getTimeZone().toString()).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"));
        formatter.setTimeZone(getTimeZone());
        return formatter.format(date);
    }

    /**
     * Adds the delta to the running total and sends the cumulative value, so three calls with 1
     * report 1, 2 and then 3. exportAdapter must already be set by init.
     */
    public void updateExportedEntries(int exportedEntries) throws Exception {
        this.exportedEntries = this.exportedEntries + exportedEntries;
        exportAdapter.updateExportedEntries(getExportId(), this.exportedEntries);
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    public JSONObject getScheduleExportData(){
        return this.scheduleExportData;
    }

    /**
     * Returns the shared item list itself, filled during setReportOverviewExportData.
     */
    @Override
    public List<ExportItem> getExportItems() {
        return exportItemList;
    }

    /**
     * Must run before any other step: it sets the ids, the start time used in file names, the
     * locale, the bundle, the format type and the adapter that later methods rely on.
     */
    @Override
    public void init(Long exportId,JSONObject exportDetails) throws Exception {

        setExportId(exportId);
        setUserId(exportDetails.getLong("USER_ID"));
        // Start time is captured here, so getExportFileName reflects when init ran.
        setStartedTime(System.currentTimeMillis());

        LOGGER.log(Level.INFO, "Compliance Export Started for Export ID {0} for User {1}", new Object[]{getExportId(), getUserId()});

        setLocale(UserHandler.getUserAdapter().getLocale(getUserId()));

        this.resourceBundle = I18N.getInstance().getBundle(getLocale());
        setType(exportDetails.getString("EXPORT_TYPE"));

        this.exportAdapter = ObjectFactory.getInstance().getExportAdapter();

        // When IS_SCHEDULED is present, EXPORT_NAME must be present too, since getString throws a
        // JSONException on a missing key.
        if (exportDetails.has("IS_SCHEDULED")) {
            setScheduled(exportDetails.getBoolean("IS_SCHEDULED"));
            this.scheduleName = exportDetails.getString("EXPORT_NAME");
        }

        // The user's time zone is applied only to unscheduled exports that carry TIME_ZONE. The
        // "auto" setting falls back to the time zone sent with the request. If the settings have
        // no TIME_ZONE_STRING, the time zone sent with the request is used as well.
        if ((!exportDetails.has("IS_SCHEDULED") || !exportDetails.getBoolean("IS_SCHEDULED")) && exportDetails.has("TIME_ZONE")) {
            JSONObject personalizeSettings = PersonalizeUtil.getDateTimeFormat(exportDetails.optLong("USER_ID"), getLocale());
            String timeZone = personalizeSettings.optString("TIME_ZONE_STRING", null);
            timeZone = timeZone == null || timeZone.equals("auto") ? exportDetails.optString("TIME_ZONE", null)  : timeZone;
            // An ID that java.util.TimeZone does not recognize yields GMT rather than an error.
            setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        if (exportDetails.has("SCHEDULE_EXPORT_DATA")) {
            setScheduleExportData(exportDetails.getJSONObject("SCHEDULE_EXPORT_DATA"));
        }

        // The password adapter is optional; a password is applied only when both the adapter and
        // its returned value are non-null.
        ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
        if (passwordAdapter != null) {
            String exportPassword = passwordAdapter.getPassword(getUserId());
            if (exportPassword != null) {
                setPassword(exportPassword);
            }
        }
    }

    /**
     * Sends one export request per product in exportData to ComplianceHandler, writing into the
     * current output stream, and then lets the handler track the status. The overview flag adds
     * one to the total entry count.
     */
    protected void createZipForIndividualReports(boolean isOverViewExport) throws Exception {
        // Product parameter: when true, a same-product export counts as one entry rather than one
        // per report.
        boolean isSingleFileExport = Boolean.parseBoolean(CommonUtil.getProductParamValue("COMPLIANCE_SINGLE_FILE_EXPORT"));
        JSONObject exportData = getExportData();

        // For several products the total is one entry per product plus one for the overview. For
        // example, 3 products with an overview give 4.
        if (!isSameProduct()) {
            exportAdapter.updateTotalEntries(getExportId(), exportData.length() + (isOverViewExport ? 1 : 0));
        }

        for (Iterator itr = exportData.keys(); itr.hasNext(); ) {
            Properties params = new Properties();
            // Keys are product ids written by addReportData as strings, so parseLong recovers the
            // id.
            Long productId = Long.parseLong((String) itr.next());
            JSONObject requestJSON = new JSONObject();

            requestJSON.put("PRODUCT_ID", productId);
            requestJSON.put("EXPORT_ID", getExportId());
            JSONObject reportObject = exportData.optJSONObject(productId.toString());
            requestJSON.put("DATE", reportObject.optJSONObject("DATE"));
            requestJSON.put("FORMAT", getType());
            requestJSON.put("LOCALE", getLocale());
            requestJSON.put("USER_ID", getUserId());

            JSONArray reportList = reportObject.optJSONArray("REPORT_LIST");

            // For a single product the total is recomputed per product. For example, 5 reports, no
            // single-file mode and an overview give 6; with single-file mode on they give 2.
            if (isSameProduct()) {
                exportAdapter.updateTotalEntries(getExportId(), (isSingleFileExport ? 1 : reportList.length()) + (isOverViewExport ? 1 : 0));
            }

            JSONArray newReportList = new JSONArray();

            // Expands each report into one copy per non-empty criteria of its component. A
            // component with three criteria yields three reports that differ only in
            // REPORT_CRITERIA, and reports of components without a map entry are dropped.
            for (int i = 0; i < reportList.length(); i++) {
                JSONObject report = reportList.getJSONObject(i);
                Long componentId = report.getLong("COMPONENT_ID");
                JSONObject criteriaObject = getReportGroupCriteriaMap().get(componentId);
                if (criteriaObject != null) {
                    JSONArray criteriaArray = criteriaObject.getJSONArray("CRITERIA_LIST");
                    for (int j = 0; j < criteriaArray.length(); j++) {
                        JSONObject reportCriteriaObject = criteriaArray.getJSONObject(j);
                        if (reportCriteriaObject.length() > 0) {
                            report.put("REPORT_CRITERIA", reportCriteriaObject);
                            // The copy takes the current key set; put replaces REPORT_CRITERIA
                            // rather than mutating it, so each copy keeps its own criteria object.
                            newReportList.put(new JSONObject(report, JSONUtil.getJSONKeys(report)));
                        }
                    }
                }
            }

            // A product whose reports all drop out sends no request at all.
            if (newReportList.length() > 0) {
                requestJSON.put("TIME_ZONE", getTimeZone().getID());
                requestJSON.put("REPORT_LIST", newReportList);

                if (reportObject.has("SELECTED_COMPONENT")) {
                    // The selected component is forwarded only for products that have child
                    // components.
                    if (ComplianceHandler.hasChildComponents(productId)) {
                        requestJSON.put("SELECTED_COMPONENT", reportObject.getLong("SELECTED_COMPONENT"));
                    }
                }

                requestJSON.put("IS_SCHEDULED", isScheduled());

                // The whole request JSON travels URL-encoded under "request" alongside the
                // operation name and the header flag.
                params.put("request", URLEncoder.encode(requestJSON.toString()));
                params.put("EXPORT_OPERATION", "EXPORT_REPORT");
                params.put("includeHeaders", "true");

                try {
                    ComplianceHandler.getComplianceData(productId, "COMPLIANCE_EXPORT", requestJSON, params, getOutputStream());
                } catch (Exception e) {
                    // Any failure from the product call surfaces as status code 7428.
                    throw BaseStatusCode.getBaseStatusCode(7428);
                }
            }
        }

        ComplianceHandler.trackExportStatus(this, exportAdapter);
    }

    private HashMap<Long, JSONObject> getReportGroupCriteriaMap() {
        return reportGroupCriteriaMap;
    }

    public JSONObject getExportData() {
        return exportData;
    }

    public boolean isSameProduct() {
        return isSameproduct;
    }

    protected void setSameProduct(boolean isSameproduct) {
        this.isSameproduct = isSameproduct;
    }

    /**
     * Drains exportGroupData, one group at a time, into export items. Each criteria of a group is
     * passed to generateGroupExport, and startTime is shared as the start of the one-hour wait
     * window.
     */
    protected void setReportOverviewExportData() throws Exception {
        ArrayList<JSONObject> reportGroupList = getExportGroupData();
        long startTime = System.currentTimeMillis();
        while (reportGroupList.size() > 0) {
            // j is never incremented. Every branch removes the group at index 0, so the loop
            // always handles the head of the shrinking list until it is empty.
            for (int j = 0; j < reportGroupList.size(); ) {
                JSONObject jsonObject = reportGroupList.get(j);
                boolean isMultipleRequest = jsonObject.optBoolean("IS_MULTIPLE_REQUEST", false);
                Long componentId = jsonObject.getLong("COMPONENT_ID");
                JSONObject criteriaObject = getReportGroupCriteriaMap().get(componentId);
                if (criteriaObject != null) {
                    JSONArray criteriaNameArray = criteriaObject.getJSONArray("CRITERIA_NAME");
                    JSONArray criteriaArray = criteriaObject.getJSONArray("CRITERIA_LIST");
                    String groupName = jsonObject.optString("GROUP_NAME");
                    if (resourceBundle != null) {
                        // The group name is localized before sanitizing. The character set here is
                        // narrower than formatFileName's: commas, quotes of one kind, and spaces
                        // are kept, and runs are not collapsed.
                        groupName = resourceBundle.getString(groupName);
                    }
                    groupName = groupName.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-]", "_");
                    jsonObject.put("TIME_ZONE", getTimeZone().getID());
                    jsonObject.put("GET_EXPORT_OVERVIEW_DATA", true);
                    jsonObject.put("IS_SCHEDULED", isScheduled());
                    String criteriaStringForExport;
                    // A single export with the first criteria is used unless the export is
                    // scheduled or multi-tab and the group is marked as a multiple request.
                    if (!(isScheduled() || isMultiTabRequest()) || !isMultipleRequest) {
                        JSONObject reportCriteria = criteriaArray.getJSONObject(0);
                        if (reportCriteria.length() > 0) {
                            jsonObject.put("REPORT_CRITERIA", reportCriteria);
                            // Passing true when this is the last remaining group keeps a page
                            // break from following its summary table.
                            if (generateGroupExport(jsonObject, groupName, startTime, null, getLocale(), reportGroupList.size() == 1)) {
                                reportGroupList.remove(jsonObject);
                            } else {
                                // the group is skipped and the next group gets a fresh wait window
                                reportGroupList.remove(jsonObject);
                                // startTime is reset only after a skipped group or a
                                // multiple-request group. Consecutive successful single-criteria
                                // groups therefore share one wait window measured from the last
                                // reset.
                                startTime = System.currentTimeMillis();
                            }
                        } else {
                            // A group whose first criteria is empty is dropped without any export.
                            reportGroupList.remove(jsonObject);
                        }
                    } else {
                        // One export per criteria, labelled with the localized criteria prefix and
                        // the display name at the same index. The loop does not run when there are
                        // no names, and a false result does not stop the remaining criteria.
                        for (int i = 0; i < criteriaArray.length() && criteriaNameArray.length() > 0; i++) {
                            JSONObject reportCriteria = criteriaArray.getJSONObject(i);
                            jsonObject.put("REPORT_CRITERIA", reportCriteria);
                            criteriaStringForExport = resourceBundle.getString("ads.compliance.export.criteria") + " " + criteriaNameArray.optString(i, null);
                            // Only the final criteria of the final group counts as the last entry.
                            generateGroupExport(jsonObject, groupName, startTime, criteriaStringForExport, getLocale(), i == criteriaArray.length() - 1 && reportGroupList.size() == 1);
                        }
                        reportGroupList.remove(jsonObject);
                        startTime = System.currentTimeMillis();
                    }

                } else {
                    reportGroupList.remove(jsonObject);
                }
            }
        }
    }


    /**
     * Expands a criteria holding GROUP_DATA into one criteria per element. Each element object is
     * mutated in place: it receives the shared CRITERIA_NAME, every other top-level key except
     * GROUP_DATA and SELECTED_ELEMENTS (with ADDITIONAL_CRITERIA set when any is copied), and
     * SELECTED_ELEMENTS containing only its own id. GROUP_DATA is removed from the input.
     */
    protected JSONObject getModifiedCriteria(JSONObject reportCriteria) {
        JSONArray criteriaArray = new JSONArray();
        JSONArray displayNameArray = new JSONArray();
        JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
        for (int i = 0; i < groupArray.length(); i++) {
            JSONObject groupObject = groupArray.getJSONObject(i);
            JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
            for (int j = 0; j < elementsArray.length(); j++) {
                JSONObject element = elementsArray.getJSONObject(j);
                JSONArray selectedElement = new JSONArray();
                String elementId = element.optString("ELEMENT_ID", null);
                selectedElement.put(elementId);
                element.put("CRITERIA_NAME", reportCriteria.optString("CRITERIA_NAME", null));
                for (Iterator<String> keys = reportCriteria.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equalsIgnoreCase("GROUP_DATA") && !(key.equalsIgnoreCase("SELECTED_ELEMENTS")) && !(key.equalsIgnoreCase("CRITERIA_NAME"))) {
                        element.put(key, reportCriteria.get(key));
                        element.put("ADDITIONAL_CRITERIA", true);
                    }
                }
                element.put("SELECTED_ELEMENTS", selectedElement);
                criteriaArray.put(element);
                // Names are collected only for elements that have a display name, so CRITERIA_NAME
                // can be shorter than CRITERIA_LIST. For example, two elements of which only one
                // has a name give 2 criteria and 1 name, and callers pair the two arrays by index.
                if (element.has("ELEMENT_DISPLAY_NAME")) {
                    displayNameArray.put(element.optString("ELEMENT_DISPLAY_NAME", null));
                }
            }
        }
        reportCriteria.remove("GROUP_DATA");
        JSONObject criteriaObject = new JSONObject();
        criteriaObject.put("CRITERIA_LIST", criteriaArray);
        criteriaObject.put("CRITERIA_NAME", displayNameArray);
        return criteriaObject;
    }

    /**
     * Starts an on-demand overview for one group, polls it until it finishes, and turns the result
     * into export items. It returns false on a null response, failure, timeout or interrupt, and
     * true once data arrived, even when no item was added.
     */
    protected boolean generateGroupExport(JSONObject jsonObject, String groupName, Long startTime, String criteriaStringForExport, Locale locale, boolean isLastEntry) throws Exception {
        // Wait limit of 3,600,000 ms, measured from the caller's startTime rather than from this
        // call, with a poll every 5,000 ms, which allows roughly 720 polls.
        long waitInterval = 1000 * 60 * 60;
        long sleepInterval = 5000;
        boolean  exportFileCanBeGenerated = false;
        ComplianceConstants.OnDemandReportStatus onDemandReportStatus;
        // The first request asks the product to generate now; the flag is cleared afterwards so
        // later polls on the same JSON only fetch the status.
        jsonObject.put("GENERATE_NOW", true);
        jsonObject.put("IS_SCHEDULED", isScheduled());
        // The group's product must already be a key in exportData, since getJSONObject throws on a
        // missing key.
        if (exportData.getJSONObject(String.valueOf(jsonObject.get("PRODUCT_ID"))).has("SELECTED_COMPONENT")) {
            if(ComplianceHandler.hasChildComponents(jsonObject.optLong("PRODUCT_ID", -1))) {
                jsonObject.put("SELECTED_COMPONENT", exportData.getJSONObject(String.valueOf(jsonObject.get("PRODUCT_ID"))).getLong("SELECTED_COMPONENT"));
            }
        }

        JSONObject complianceGroupData = ComplianceHandler.getReportGroupOverviewData(getUserId(), jsonObject,locale);
        jsonObject.put("GENERATE_NOW", false);
        if(complianceGroupData != null) {
            // poll until the on-demand report is done, failed or timed out
            while (!exportFileCanBeGenerated) {
                // A response without REPORT_STATUS is taken as ready data.
                if (complianceGroupData.has("REPORT_STATUS")) {
                    if (complianceGroupData.has("REPORT_STATUS")) {
                        onDemandReportStatus = ComplianceConstants.OnDemandReportStatus.getOnDemandReportStatus(complianceGroupData.optString("REPORT_STATUS", null));
                        if (onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.RUNNING) || onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.STARTED) || onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.NOT_STARTED)) {
                            exportFileCanBeGenerated = false;
                            // Example: with startTime t0, a poll at t0 + 3,600,001 ms ends the
                            // group with false.
                            if (startTime + waitInterval < System.currentTimeMillis()) {
                                return false;
                            }
                            try {
                                Thread.sleep(sleepInterval);
                                complianceGroupData = ComplianceHandler.getReportGroupOverviewData(getUserId(), jsonObject, locale);
                                // A null response ends the export of this group. Otherwise the
                                // loop checks the new status again and keeps polling while the
                                // report is still running.
                                if (complianceGroupData == null) {
                                    return false;
                                }
                            } catch (InterruptedException e) {
                                LOGGER.log(Level.SEVERE, "Exception occurred during compliance Export : ondemand report", e);
                                return false;
                            }
                        } else if (onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.FAILED)) {
                            return false;
                        } else {
                            exportFileCanBeGenerated = true;
                        }
                    }
                } else {
                    exportFileCanBeGenerated = true;
                }
            }
            if (exportFileCanBeGenerated) {
                // Same-product exports take the password from the response when it carries one;
                // otherwise the password adapter, when configured, supplies it for this user.
                if (isSameProduct() && complianceGroupData.has("EXPORT_PASSWORD")) {
                    setPassword(complianceGroupData.optString("EXPORT_PASSWORD", null));
                } else {
                    ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS", true);
                    if (passwordAdapter != null) {
                        setPassword(passwordAdapter.getPassword(getUserId()));
                    }
                }
                boolean isSourceDataAvailable = false;
                int lastSourceDataIndex = -1;
                // RESPONSE_DATA holds one object per report with its unlocalized
                // EXPORT_REPORT_NAME, COUNT and optional source data. Null entries are skipped.
                JSONArray groupDataArray = complianceGroupData.optJSONArray("RESPONSE_DATA");
                if (groupDataArray != null && groupDataArray.length() > 0) {
                    JSONArray dataList = new JSONArray();
                    JSONObject dataObject;
                    for (int i = 0; i < groupDataArray.length(); i++) {
                        dataObject = new JSONObject();
                        JSONObject reportObject = groupDataArray.optJSONObject(i);
                        if (reportObject != null) {
                            String reportName = reportObject.optString("EXPORT_REPORT_NAME");
                            if (resourceBundle != null) {
                                reportName = resourceBundle.getString(reportName);
                            }
                            // A missing COUNT shows as "0"; numbers are kept as their text, e.g.
                            // 3.5 becomes "3.5".
                            String count = "0";
                            if(reportObject.has("COUNT")){
                              count = reportObject.opt("COUNT").toString();
                            }
                            // Records that some report carries source data, and where the last
                            // such report is, so that only the final source table gets a page
                            // break.
                            if(reportObject.optBoolean("HAS_SOURCE_DATA",false)) {
                                isSourceDataAvailable = true;
                                lastSourceDataIndex = i;
                                dataObject.put("SOURCE_DATA", reportObject.opt("SOURCE_DATA"));
                                dataObject.put("SOURCE_DATA_HEADERS",reportObject.opt("SOURCE_DATA_HEADERS"));
                            }
                            // PDF rows keep the name and count under fixed keys for the chart and
                            // under localized keys for the table. Any type other than "pdf" gets
                            // CSV-style rows.
                            if (getType().equals("pdf")) {
                                dataObject.put("REPORT_NAME", reportName);
                                dataObject.put(resourceBundle.getString("ads.compliance.report_name"), reportName);
                                dataObject.put("COUNT", count);
                                dataObject.put(resourceBundle.getString("ads.compliance.graph.count"), count);
                                dataList.put(dataObject);
                                dataObject.put("HAS_SOURCE_DATA",reportObject.optBoolean(
                                    "HAS_SOURCE_DATA",false));
                            }
                            else {
                                // The CSV header row is emitted only when index 0 holds a report
                                // object; each report then adds a "name,count" row.
                                if (i == 0) {
                                    dataList.put(
                                        new JSONObject().put(CSV_DATA_PARAM, resourceBundle.getString("ads.compliance.report_name") + COMMA_DELIMITER + resourceBundle.getString("ads.compliance.graph.count")));
                                }
                                dataList.put(new JSONObject().put(CSV_DATA_PARAM, reportName + COMMA_DELIMITER + count));
                            }

                        }
                    }
                    if (dataList.length() > 0) {
                        // The criteria label, when present, goes on a new line under the group
                        // name in item titles.
                        String criteria = criteriaStringForExport != null ? "\n" + criteriaStringForExport : "";
                        if (getType().equals("pdf")) {
                            // The chart image is wrapped as a one-element list so it can use the
                            // same list data source as the tables.
                            BufferedImage imageFile = createBarChart(dataList);
                            DataSource dataSource = new ListDataSource();
                            ExportItem graphexportItem = new ExportItem();
                            ComplianceExportDataList complianceExportDataList = new ComplianceExportDataList(new JSONArray().put(imageFile));
                            dataSource.init(0, getExportId(), complianceExportDataList);
                            graphexportItem.setDataSource(dataSource);
                            graphexportItem.setTitle(groupName + criteria);
                            graphexportItem.setType("ITEM_IMAGE");
                            graphexportItem.setParams(new JSONObject().put("TITLE_LINK", groupName));
                            overviewGeneratedGroups.put(groupName);
                            exportItemList.add(graphexportItem);
                        }
                        DataSource tableDataSource = new ListDataSource();

                        ComplianceExportDataList complianceExportDataList = new ComplianceExportDataList(dataList);
                        tableDataSource.init(0, getExportId(), complianceExportDataList);

                        JSONObject tableParams = new JSONObject();
                        JSONObject headers = new JSONObject();
                        // Headers are keyed by column position and are already localized, so
                        // i18nTableHeaders is false.
                        headers.put("1", resourceBundle.getString("ads.compliance.report_name"));
                        headers.put("2", resourceBundle.getString("ads.compliance.graph.count"));

                        tableParams.put("headers", headers);
                        tableParams.put("tableType", "linear");
                        tableParams.put("i18nTableHeaders", false);
                        // A page break follows the summary only when more groups follow and no
                        // source tables come next.
                        tableParams.put("addPageBreak", !isLastEntry && !isSourceDataAvailable);

                        ExportItem exportTableItem = new ExportItem();
                        exportTableItem.setDataSource(tableDataSource);
                        if (getType().equals("csv")) {
                            exportTableItem.setTitle(groupName + criteria);
                        } else {
                            // In PDF the summary table has no title because the chart item above
                            // already carries the group title.
                            exportTableItem.setTitle(null);
                        }
                        exportTableItem.setType("ITEM_TABLE");
                        exportTableItem.setParams(tableParams);
                        exportItemList.add(exportTableItem);

                        // CSV rows do not carry HAS_SOURCE_DATA, so this loop adds tables only for
                        // PDF, even though the flag above still affects the summary page break.
                        if(isSourceDataAvailable) {
                            JSONArray origDataList = dataList;
                            for (int k = 0; k < origDataList.length(); k++) {
                                if(origDataList.getJSONObject(k).optBoolean("HAS_SOURCE_DATA",false)) {
                                    boolean isLastReportContainsSourceData = lastSourceDataIndex == k;
                                    String reportName = origDataList.getJSONObject(k).getString("REPORT_NAME");
                                    dataList = origDataList.getJSONObject(k).getJSONArray("SOURCE_DATA");
                                    tableDataSource = new ListDataSource();
                                    complianceExportDataList = new ComplianceExportDataList(dataList);
                                    tableDataSource.init(0, getExportId(), complianceExportDataList);

                                    tableParams = new JSONObject();

                                    headers = origDataList.getJSONObject(k).getJSONObject("SOURCE_DATA_HEADERS");
                                    tableParams.put("headers", headers);
                                    tableParams.put("tableType", "linear");
                                    // Example: reports 0 and 2 carry source data, so
                                    // lastSourceDataIndex is 2. Table 0 gets no break; table 2
                                    // gets one unless this is the last entry.
                                    tableParams.put("addPageBreak", !isLastEntry && isLastReportContainsSourceData);

                                    exportTableItem = new ExportItem();
                                    exportTableItem.setDataSource(tableDataSource);

                                    if (getType().equals("csv")) {
                                        exportTableItem.setTitle(groupName + criteria);
                                    } else {
                                        // In PDF each source table is titled with its report name;
                                        // in CSV with the group and criteria label.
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
            return true;
        }
        return false;
    }

    /**
     * Draws a vertical bar chart with one series per report, all in a single empty category, so
     * bars are told apart only by the bottom legend. Returns an 800x560 RGB image, or null if
     * anything throws.
     */
    private BufferedImage createBarChart(JSONArray dataList) {
        JFreeChart jfreechart;
        BufferedImage img = null;
        try {
            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            boolean isDataExists = false;
            for (int i = 0; i < dataList.length(); i++) {
                JSONObject data = dataList.getJSONObject(i);
                String reportName = data.get("REPORT_NAME").toString();
                String count = data.get("COUNT").toString();
                try{
                    // Counts are parsed as Integer first and then as Double, e.g. "3.5". A count
                    // that parses as neither ends up in the outer catch, and the result is null.
                    Integer value = Integer.valueOf(count);
                    if(value > 0 && !isDataExists){
                        isDataExists = true;
                    }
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
            jfreechart = ChartFactory.createBarChart("",
                resourceBundle.getString("ads.common.tab_name.reports"), resourceBundle.getString("ads.compliance.graph.count"), dataset,
                PlotOrientation.VERTICAL, true, true, false);
            // When no count is above zero the value axis is hidden, since an all-zero scale
            // carries no information.
            if(!isDataExists){
                CategoryPlot plot = jfreechart.getCategoryPlot();
                ValueAxis range = plot.getRangeAxis();
                range.setVisible(false);
            }
            CategoryPlot plot = jfreechart.getCategoryPlot();
            BarRenderer renderer = (BarRenderer) plot.getRenderer();
            renderer.setBarPainter(new StandardBarPainter());
            plot.setBackgroundPaint(Color.WHITE);
            plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
            plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
            // The single empty category makes domain tick labels meaningless, so they are hidden.
            plot.getDomainAxis().setTickLabelsVisible(false);
            plot.getDomainAxis().setLabelFont(new Font(ComplianceAnalyzerItextDesign.defaultFont, Font.PLAIN, 17));
            plot.getRangeAxis().setLabelFont(new Font(ComplianceAnalyzerItextDesign.defaultFont, Font.PLAIN, 17));
            BarRenderer br = (BarRenderer) plot.getRenderer();
            br.setMaximumBarWidth(.10);
            jfreechart.removeLegend();
            // The default legend is replaced by one at the bottom, laid out left to right with
            // 20-unit gaps, which suits many report names.
            FlowArrangement hlayout = new FlowArrangement(HorizontalAlignment.LEFT, VerticalAlignment.CENTER, 20.0, 0.0);
            LegendTitle legend = new LegendTitle(plot, hlayout, new ColumnArrangement());
            legend.setPosition(RectangleEdge.BOTTOM);
            legend.setItemFont(new Font(ComplianceAnalyzerItextDesign.defaultFont, Font.PLAIN, 16));
            jfreechart.addLegend(legend);
            HashMap renderingHints = new HashMap();
            renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            renderingHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            renderingHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            // The same quality and antialiasing hints go to the chart and to the image graphics
            // before drawing into the full 800x560 area.
            jfreechart.setRenderingHints(new RenderingHints(renderingHints));
            img = new BufferedImage(800, 560, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = img.createGraphics();
            g2.setRenderingHints(renderingHints);
            jfreechart.draw(g2, new Rectangle2D.Double(0, 0, 800, 560));
            g2.dispose();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while generating image for Export", e);
        }
        return img;
    }

    /**
     * Turns the request into report rows and fills the shared export structures. Missing required
     * ids give status 7427. When analysis is not supported, a failure to derive an export name is
     * diagnosed per product before 7427 is thrown.
     */
    protected void populateReportExportData(JSONObject requestObject, int exportMode, boolean isAnalysisSupported) throws Exception {
        ComplianceUtils.preProcessJSONForDataRequest(requestObject);
        ArrayList<Long> runningProductIdsList = ComplianceUtils.getRunningProductIdsOfAllReports();
        // Only a single running product confirmed by CommonUtil makes this a same-product export.
        if (runningProductIdsList.size() == 1 && CommonUtil.isSameProduct(runningProductIdsList.get(0))) {
            setSameProduct(true);
        }
        Long[] runningProductIdsArray = runningProductIdsList.toArray(new Long[runningProductIdsList.size()]);
        Criteria runningProductCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"), runningProductIdsArray, 8);
        Criteria reportCriteria;
        String exportName = null;
        DataObject dataObject = null;
        switch (exportMode) {
            case 1:
            case 5:
                // Modes 1 and 5 select by tab. TAB_IDS may be a JSON array or its string form,
                // e.g. "[1,2]" becomes {1,2}, and REPORT_IDS widens the match with OR.
                if (requestObject.has("TAB_IDS")) {
                    JSONArray tabIdsArray = new JSONArray(String.valueOf(requestObject.get("TAB_IDS")));
                    Long[] tabIds = JSONUtil.toLongArray(tabIdsArray);
                    Criteria criteria2 = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabIds, 8);
                    if (requestObject.has("REPORT_IDS")) {
                        JSONArray reportIdsArray = new JSONArray(String.valueOf(requestObject.get("REPORT_IDS")));
                        Long[] reportIds = JSONUtil.toLongArray(reportIdsArray);
                        criteria2 = criteria2.or(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportIds, 8));
                    }
                    reportCriteria = criteria2;
                } else if (requestObject.has("TAB_ID")) {
                    long tabId = requestObject.getLong("TAB_ID");
                    reportCriteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
                    // For a single tab, the product filter is narrowed to the running products
                    // that have reports in that tab.
                    HashSet<Long> productIdsForCriteriaSet = (HashSet<Long>) ComplianceUtils.getProductIdsInTab(reportCriteria, false).get("productIdsForReport");
                    Object[] objects = productIdsForCriteriaSet.toArray();
                    ArrayList<Long> productIds = new ArrayList<>();
                    for (Object object : objects) {
                        productIds.add((Long) object);
                    }
                    List<Long> productList = ComplianceUtils.getRunningProductIdsOfAllReports(productIds);
                    runningProductCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"), productList.toArray(), 8);
                } else {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }


                break;
            case 0:
            case 4:
            case 7:
                if (requestObject.has("LAYOUT_ID")) {
                    long layoutId = requestObject.getLong("LAYOUT_ID");
                    reportCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
                } else {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                break;
            case 2:
                if (requestObject.has("CONTAINER_ID")) {
                    long groupId = requestObject.getLong("CONTAINER_ID");
                    reportCriteria = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), groupId, 0);
                } else {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                break;

            // Any mode other than 0, 1, 2, 4, 5 and 7 selects by REPORT_IDS or a single REPORT_ID.
            default:
                if (requestObject.has("REPORT_IDS")) {
                    JSONArray reportIdsArray = new JSONArray(String.valueOf(requestObject.get("REPORT_IDS")));
                    Long[] reportIds = JSONUtil.toLongArray(reportIdsArray);
                    reportCriteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportIds, 8);
                } else if (requestObject.has("REPORT_ID")) {
                    Long reportId = requestObject.getLong("REPORT_ID");
                    reportCriteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0);
                } else {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
        }

        // A LAYOUT_ID present in the request further restricts every mode's criteria.
        if (requestObject.has("LAYOUT_ID")) {
            reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), requestObject.getLong("LAYOUT_ID"), 0));
        }

        dataObject = ComplianceUtils.getReportDO(reportCriteria.and(runningProductCriteria));
        if (dataObject != null) {
            try {
                // getExportReportData also fills exportData, reportGroupCriteriaMap and
                // exportGroupData; database access failures become status 7429.
                exportName = getExportReportData(dataObject, requestObject, exportMode);
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred during compliance Export", e);
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
            // A name is derived only for modes 0 to 5 and only when rows exist. Without one, the
            // first product that is not integrated (1000), not running (1001) or not supporting
            // the feature (1002) decides the code.
            if (!isAnalysisSupported && exportName == null) {
                HashSet<Long> productIdsForCriteriaSet = (HashSet<Long>) ComplianceUtils.getProductIdsInTab(reportCriteria, false).get("productIdsForReport");
                for (Long productId : productIdsForCriteriaSet) {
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
                exportName = resourceBundle.getString(exportName);
                if(!isAnalysisSupported) {
                    setExportName(exportName);
                    // The adapter records the final zip file name, e.g. "Audit_Tab_" followed by
                    // the formatted start time and ".zip"; failures here are only logged.
                    exportAdapter.setExportName(getExportId(),getExportFileName() + ".zip");
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred during compliance Export setting Export Name", ex);
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Gets the export report data.
     *
     */

    private String getExportReportData(DataObject dataObject, JSONObject requestJSON, int exportMode) throws Exception {
        // Walks the report group rows and their report rows, passes each report to addReportData,
        // and for modes other than 3 collects one group JSON per row. It returns the localization
        // key of the export name, or null when none applies, and finally sets the total entries to
        // the number of products in exportData.
        JSONArray reportArray = null;
        String exportName = null;
        HashSet<Long> workingProductIdsSet = new HashSet<Long>();
        if (dataObject != null && dataObject.size("ComplianceReportDetails") > 0 && dataObject.size("ComplianceReportGroup") > 0) {
            Iterator<Row> reportGroupRowIterator = dataObject.getRows("ComplianceReportGroup");
            // For multi-product exports other than mode 3, the UI's REPORT_CRITERIA is dropped
            // from the request and its criteria object, and stored product criteria are used
            // instead.
            if (exportMode != 3 && !isSameProduct()) {
                requestJSON.remove("REPORT_CRITERIA");
                if (requestJSON.has("criteria")) {
                    JSONObject criteriaJSON = requestJSON.getJSONObject("criteria");
                    criteriaJSON.remove("REPORT_CRITERIA");
                }
                setMultiTabRequest(true);
            }
            while (reportGroupRowIterator.hasNext()) {
                Row reportGroupRow = reportGroupRowIterator.next();
                long productId = (Long) reportGroupRow.get("PRODUCT_ID");
                if (!workingProductIdsSet.contains(productId)) {
                    if (!ComplianceUtils.isProductIntegrated(productId)) {
                        throw BaseStatusCode.getBaseStatusCode(1000);
                    } else if (!ComplianceUtils.isProductRunning(productId)) {
                        throw BaseStatusCode.getBaseStatusCode(1001);
                    }
                }
                // The product is added only after the checks, so each product is checked the first
                // time it appears; 1000 means not integrated and 1001 means not running.
                workingProductIdsSet.add(productId);
                Long componentId = (Long) reportGroupRow.get("COMPONENT_ID");
                String scheduledExportType = (String) reportGroupRow.get("SCHEDULED_EXPORT_CRITERIA_TYPE");
                boolean isMultipleRequest = "MULTIPLE_REQUEST".equalsIgnoreCase(scheduledExportType);
                Row reportComponentRow = dataObject.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, 0));
                String groupName = (String) reportComponentRow.get("COMPONENT_NAME");
                if (exportMode != 3) {
                    // Each group gets a fresh report array. In mode 3 it stays null, so reports go
                    // only into exportData.
                    reportArray = new JSONArray();
                    requestJSON.put("COMPONENT_ID", componentId);
                }
                // The first group decides the name: the component name for mode 2, the layout name
                // for modes 0, 1, 4 and 5, and for mode 3 the first report's name below.
                if (exportName == null) {
                    if (exportMode == 2) {
                        exportName = groupName;
                    } else if (exportMode == 1 || exportMode == 5) {
                        Row tabRow = dataObject.getRow("ADSLayout");
                        exportName = (String) tabRow.get("LAYOUT_NAME");
                    } else if (exportMode == 0 || exportMode == 4) {
                        Row tabRow = dataObject.getRow("ADSLayout");
                        exportName = (String) tabRow.get("LAYOUT_NAME");
                    }
                }
                groupName = resourceBundle.getString(groupName);
                Iterator<Row> reportRows = dataObject.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId, 0));
                while (reportRows.hasNext()) {
                    Row reportRow = reportRows.next();
                    if (exportName == null && exportMode == 3) {
                        exportName = resourceBundle.getString((String) reportRow.get("REPORT_NAME"));
                    }
                    Long reportId = (Long) reportRow.get("REPORT_ID");
                    // The current report id is written into the shared request so that
                    // addReportData can use it for the criteria lookup.
                    requestJSON.put("REPORT_ID", reportId);
                    addReportData(requestJSON, reportArray, reportRow, productId, componentId, isMultipleRequest);
                }
                if (exportMode != 3) {
                    JSONObject reportGroupJSON = new JSONObject();
                    reportGroupJSON.put("PRODUCT_ID", productId);
                    reportGroupJSON.put("GROUP_ID", componentId);
                    reportGroupJSON.put("COMPONENT_ID", componentId);
                    reportGroupJSON.put("LAYOUT_ID", requestJSON.optLong("LAYOUT_ID"));
                    reportGroupJSON.put("IS_GRAPH_FORMAT_REQUIRED", false);
                    reportGroupJSON.put("GROUP_NAME", groupName);
                    reportGroupJSON.put("IS_MULTIPLE_REQUEST", isMultipleRequest);
                    reportGroupJSON.put("IS_SCHEDULED", isScheduled());
                    if (requestJSON.has("criteria")) {
                        // The criteria is copied through its text form, so each group owns an
                        // independent copy.
                        reportGroupJSON.put("criteria", new JSONObject(String.valueOf(requestJSON.get("criteria"))));
                    }
                    reportGroupJSON.put("REPORT_LIST", reportArray);
                    // The request must carry UNIQUE_ID here, since get throws on a missing key.
                    reportGroupJSON.put("UNIQUE_ID", requestJSON.get("UNIQUE_ID"));
                    if (requestJSON.has("ADDITIONAL_PARAMS")) {
                        reportGroupJSON.put("ADDITIONAL_PARAMS", requestJSON.get("ADDITIONAL_PARAMS"));
                    }
                    exportGroupData.add(reportGroupJSON);
                }
            }
        }
        exportAdapter.updateTotalEntries(getExportId(), getExportData().length());
        return exportName;
    }

    /**
     * Adds the report data.
     *
     */
    @SuppressWarnings({"unchecked", "serial", "deprecation"})
    private boolean addReportData(JSONObject requestJSON, JSONArray reportGroupArray, Row reportRow, Long productId, Long componentId, boolean isMultipleRequest) throws JSONException, BaseStatusCode {
        // Adds one report to its product's entry in exportData and to the group's array. On a
        // component's first report it resolves and caches the component's criteria. Returns false
        // only when no group array was given, which is the case in mode 3.
        boolean reportAddedToExportData = false;
        JSONObject report = new JSONObject();
        Long reportId = (Long) reportRow.get("REPORT_ID");
        report.put("REPORT_ID", reportId);
        report.put("PRODUCT_REPORT_NAME", reportRow.get("PRODUCT_REPORT_NAME").toString());
        String reportName = (String) reportRow.get("REPORT_NAME");
        // The unlocalized key is kept as EXPORT_REPORT_NAME, while REPORT_NAME holds the localized
        // text.
        String exportName = reportName;

        reportName = resourceBundle.getString(reportName);
        report.put("REPORT_NAME", reportName);
        report.put("EXPORT_REPORT_NAME", exportName);
        report.put("COMPONENT_ID", componentId);
        JSONObject reportCriteria = null;
        // Criteria are resolved once per component, using the request's LAYOUT_ID (required), its
        // TAB_ID or CONTAINER_ID, the current REPORT_ID and any UI REPORT_CRITERIA.
        if (!reportGroupCriteriaMap.containsKey(componentId)) {
            JSONObject reportCriteriaRequestJSON = new JSONObject();
            reportCriteriaRequestJSON.put("LAYOUT_ID", requestJSON.get("LAYOUT_ID"));
            if (requestJSON.has("TAB_ID")) {
                reportCriteriaRequestJSON.put("TAB_ID", requestJSON.get("TAB_ID"));
            } else if (requestJSON.has("CONTAINER_ID")) {
                reportCriteriaRequestJSON.put("CONTAINER_ID", requestJSON.get("CONTAINER_ID"));
            }
            if (requestJSON.has("REPORT_ID")) {
                reportCriteriaRequestJSON.put("REPORT_ID", requestJSON.get("REPORT_ID"));
            }
            if (requestJSON.has("REPORT_CRITERIA")) {
                reportCriteriaRequestJSON.put("REPORT_CRITERIA", requestJSON.getJSONObject("REPORT_CRITERIA"));
            }
            if (requestJSON.has("SELECTED_COMPONENT")) {
                if (ComplianceHandler.hasChildComponents(productId)) {
                    boolean forceFetchFromProduct = false;
                    // When the product has child components, criteria from the product are fetched
                    // only if the selected component is among its stored SELECTED_ELEMENTS. For
                    // example, ["11","12"] with 12 selected refetches, while 13 gives an empty
                    // criteria.
                    reportCriteria = ComplianceUtils.getReportCriteria(productId, reportCriteriaRequestJSON, false);
                    if (reportCriteria.has("SELECTED_ELEMENTS")) {
                        JSONArray selectedElements = reportCriteria.getJSONArray("SELECTED_ELEMENTS");
                        for (int i = 0; i < selectedElements.length(); i++) {
                            if (new Long(String.valueOf(selectedElements.get(i))).equals(requestJSON.getLong("SELECTED_COMPONENT"))) {
                                forceFetchFromProduct = true;
                                reportCriteriaRequestJSON.put("SELECTED_COMPONENT", requestJSON.getLong("SELECTED_COMPONENT"));
                                break;
                            }
                        }
                    }
                    reportCriteria = forceFetchFromProduct ? ComplianceUtils.getReportCriteria(productId.longValue(), reportCriteriaRequestJSON, true) : new JSONObject();
                } else {
                    reportCriteria = ComplianceUtils.getReportCriteria(productId, reportCriteriaRequestJSON, false);
                }
            } else {
                reportCriteria = ComplianceUtils.getReportCriteria(productId, reportCriteriaRequestJSON, false);
            }

            // For unscheduled exports the UI criteria take part. In mode 1 on a single product, a
            // UI criteria with a different CRITERIA_NAME is discarded, and the request must then
            // carry a criteria object.
            if (requestJSON.has("REPORT_CRITERIA") && !(isScheduled())) {
                JSONObject reportCriteriaWithoutAdditionalCriteria = requestJSON.getJSONObject("REPORT_CRITERIA");
                if (getExportMode() == 1 && isSameProduct() && reportCriteriaWithoutAdditionalCriteria.has("CRITERIA_NAME") && !reportCriteriaWithoutAdditionalCriteria.optString("CRITERIA_NAME").equalsIgnoreCase(reportCriteria.optString("CRITERIA_NAME"))) {
                    reportCriteriaWithoutAdditionalCriteria = new JSONObject();
                    requestJSON.getJSONObject("criteria").remove("REPORT_CRITERIA");
                }
                // When the UI sends a non-empty SELECTED_ELEMENTS or SELECTED_GROUPS, both replace
                // the stored values, and the UI criteria are then merged in.
                if (!JSONUtil.isNullOrEmpty(reportCriteriaWithoutAdditionalCriteria.optJSONArray("SELECTED_ELEMENTS")) || !JSONUtil.isNullOrEmpty(reportCriteriaWithoutAdditionalCriteria.optJSONArray("SELECTED_GROUPS"))) {
                    reportCriteria.put("SELECTED_ELEMENTS", reportCriteriaWithoutAdditionalCriteria.optJSONArray("SELECTED_ELEMENTS"));
                    reportCriteria.put("SELECTED_GROUPS", reportCriteriaWithoutAdditionalCriteria.optJSONArray("SELECTED_GROUPS"));
                }
                reportCriteria = JSONUtil.appendJSON(reportCriteria, reportCriteriaWithoutAdditionalCriteria);
            } else {
                // The request is shared by later components, so removing REPORT_CRITERIA here also
                // affects their criteria lookups.
                requestJSON.remove("REPORT_CRITERIA");
            }
        }
        report.put("PRODUCT_ID", productId);
        report.put("IS_MULTIPLE_REQUEST", isMultipleRequest);
        report.put("IS_SCHEDULED", isScheduled());
        JSONObject reportJSONObject = null;
        JSONArray reportArray = null;

        JSONObject exportData = getExportData();
        // Reports of the same product accumulate in one REPORT_LIST. The DATE is taken only when
        // the product's entry is first created.
        if (exportData.has(productId.toString())) {
            reportJSONObject = exportData.optJSONObject(productId.toString());
            reportArray = reportJSONObject.optJSONArray("REPORT_LIST");
        } else {
            reportArray = new JSONArray();
            reportJSONObject = new JSONObject();
            if (requestJSON.has("DATE")) {
                reportJSONObject.put("DATE", requestJSON.optJSONObject("DATE"));
            }
        }

        if (requestJSON.has("SELECTED_COMPONENT")) {
            if (ComplianceHandler.hasChildComponents(productId)) {
                reportJSONObject.put("SELECTED_COMPONENT", requestJSON.getLong("SELECTED_COMPONENT"));
            }
        }

        // Multiple-request groups in scheduled or multi-tab exports expand into one criteria per
        // element, built the same way as in getModifiedCriteria. Each later output step exports
        // each element separately.
        if (isMultipleRequest && (isScheduled() || isMultiTabRequest()) && !reportGroupCriteriaMap.containsKey(componentId) && reportCriteria != null && reportCriteria.has("GROUP_DATA")) {
            // one criteria per element for multiple request groups
            JSONArray criteriaArray = new JSONArray();
            JSONArray displayNameArray = new JSONArray();
            JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
            for (int i = 0; i < groupArray.length(); i++) {
                JSONObject groupObject = groupArray.getJSONObject(i);
                JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                for (int j = 0; j < elementsArray.length(); j++) {
                    JSONObject element = elementsArray.getJSONObject(j);
                    JSONArray selectedElement = new JSONArray();
                    String elementId = element.optString("ELEMENT_ID", null);
                    selectedElement.put(elementId);
                    element.put("CRITERIA_NAME", reportCriteria.optString("CRITERIA_NAME", null));
                    for (Iterator<String> keys = reportCriteria.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equalsIgnoreCase("GROUP_DATA") && !(key.equalsIgnoreCase("SELECTED_ELEMENTS")) && !(key.equalsIgnoreCase("CRITERIA_NAME"))) {
                            element.put(key, reportCriteria.get(key));
                            element.put("ADDITIONAL_CRITERIA", true);
                        }
                    }
                    element.put("SELECTED_ELEMENTS", selectedElement);
                    criteriaArray.put(element);
                    if (element.has("ELEMENT_DISPLAY_NAME")) {
                        displayNameArray.put(element.optString("ELEMENT_DISPLAY_NAME", null));
                    }
                }
            }
            reportCriteria.remove("GROUP_DATA");
            JSONObject criteriaObject = new JSONObject();
            criteriaObject.put("CRITERIA_LIST", criteriaArray);
            criteriaObject.put("CRITERIA_NAME", displayNameArray);
            reportGroupCriteriaMap.put(componentId, criteriaObject);
        } else if (!reportGroupCriteriaMap.containsKey(componentId)) {
            JSONArray criteriaArray = new JSONArray();
            JSONArray selectedElementName = new JSONArray();
            // In scheduled or multi-tab exports, all element ids of the group are selected at once
            // and their display names are kept for labelling.
            if ((isScheduled() || isMultiTabRequest()) && reportCriteria != null && reportCriteria.has("GROUP_DATA")) {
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
                        if (element.has("ELEMENT_DISPLAY_NAME")) {
                            selectedElementName.put(element.optString("ELEMENT_DISPLAY_NAME", null));
                        }
                    }
                }
                reportCriteria.put("SELECTED_ELEMENTS", selectedElement);
            } else if (reportCriteria.has("GROUP_DATA") && reportCriteria.has("SELECTED_ELEMENTS")) {
                JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
                JSONArray selectedElement = reportCriteria.optJSONArray("SELECTED_ELEMENTS");
                ArrayList<String> selectedElementsList = new ArrayList<>();
                if (selectedElement != null && selectedElement.length() > 0) {
                    try {
                        String[] selectedElements = JSONUtil.getStringArray(selectedElement);
                        selectedElementsList = new ArrayList(Arrays.asList(selectedElements));
                        // copy the settings of the selected elements into the report criteria
                        for (int i = 0; i < groupArray.length(); i++) {
                            JSONObject groupObject = groupArray.getJSONObject(i);
                            JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                            for (int j = 0; j < elementsArray.length(); j++) {
                                JSONObject element = elementsArray.getJSONObject(j);
                                String elementId = String.valueOf(element.get("ELEMENT_ID"));
                                if (selectedElementsList.contains(elementId)) {
                                    for (Iterator<String> keys = element.keys(); keys.hasNext(); ) {
                                        String key = keys.next();
                                        if (!key.equalsIgnoreCase("ELEMENT_ID") && !key.equalsIgnoreCase("ELEMENT_BACKUP_ID") && !key.equalsIgnoreCase("ELEMENT_DISPLAY_NAME")) {
                                            reportCriteria.put(key, element.get(key));
                                        }
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while setting criteria from UI to individual reports", e);
                    }
                }
            }
            // reportCriteria is non-null here, because it was resolved above whenever the
            // component was not yet in the map. GROUP_DATA is dropped and a single criteria is
            // cached.
            reportCriteria.remove("GROUP_DATA");
            criteriaArray.put(reportCriteria);
            JSONObject criteriaObject = new JSONObject();
            criteriaObject.put("CRITERIA_LIST", criteriaArray);
            criteriaObject.put("CRITERIA_NAME", selectedElementName);
            reportGroupCriteriaMap.put(componentId, criteriaObject);
        }

        if (requestJSON.has("ADDITIONAL_PARAMS")) {
            report.put("ADDITIONAL_PARAMS", requestJSON.get("ADDITIONAL_PARAMS"));
        }
        // The product's list is written back, so exportData holds the new or updated entry.
        if (reportArray != null) {
            reportArray.put(report);
            reportJSONObject.put("REPORT_LIST", reportArray);
            exportData.put(productId.toString(), reportJSONObject);
        }
        if (reportGroupArray != null) {
            reportGroupArray.put(report);
            reportAddedToExportData = true;
        } else {
            reportAddedToExportData = false;
        }

        return reportAddedToExportData;
    }

    /**
     * Counts the finished module as one more exported entry. Post-processing is skipped for
     * same-product exports and for modes 4 and 6. A scheduled CSV's stream is closed and cleared
     * before history is saved and mail is sent. Errors are only logged, and the method returns
     * true.
     */
    @Override
    public boolean completeModuleExport() {

        try {
            updateExportedEntries(1);

            if (!isSameProduct() && this.getExportMode() != 4 && this.getExportMode() != 6) {
                ComplianceHandler.postExportProcess(this);
            }
            if (isScheduled()) {
                if (getType().equals("csv")) {
                    getOutputStream().close();
                    setOutputStream(null);
                }
                LOGGER.log(Level.INFO, "Compliance Schedule Export Completed, Going to Send Mail.");

                ComplianceHandler.saveHistoryAndSendMail(this);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during Compliance Export : Post process", e);
        }

        return true;
    }
}
