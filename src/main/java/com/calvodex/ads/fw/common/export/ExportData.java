/*
 * Holds the settings and running state of one export job and gives the writers what they read from
 * it, while subclasses supply the content through getExportItems. init must run first: it fills
 * the fields from the job's JSON, takes an optional password, and sums the row counts of the
 * items, which it also hands to the export adapter. For pdf, getIndexParams builds the cover page
 * values from dateInfo, the user's time format and that total. Designs and the page rectangle are
 * created on first use with defaults, while the output stream, file name and completion flag are
 * set from outside by the caller that drives the job.
 */
package com.calvodex.ads.fw.common.export;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.excel.design.DefaultExcelExportDesign;
import com.calvodex.ads.fw.common.export.excel.design.ExcelDesign;
import com.calvodex.ads.fw.common.export.html.design.DefaultHTMLExportDesign;
import com.calvodex.ads.fw.common.export.html.design.HTMLDesign;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.export.itext.design.ITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.awt.Color;
import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExportData {
    /**
     * Bundle keys whose texts become the labels of the four rows built by getIndexParams.
     */
    protected static final String TO_TIME = "ads.export.toTime";
    protected static final String FROM_TIME = "ads.export.fromTime";
    protected static final String GENERATION_TIME = "ads.export.genTime";
    protected static final String TOTAL_NO_OF_LOGS = "ads.export.total_no_of_logs";

    private String exportModule;
    private long exportId;
    private String type;
    private String exportName;
    private long userId;
    private long startedTime;
    /**
     * Set only by getIndexParams when the type is pdf, so it stays null for the other types until
     * then.
     */
    protected String generationTime;
    /**
     * Null means no password, and isPasswordProtected tests exactly that.
     */
    private String password;
    private String outFileName;
    /**
     * Holds the start and end keys that getExportUnixTime reads; init sets it to an empty object
     * at the least.
     */
    private JSONObject dateInfo;
    private OutputStream outputStream;
    /**
     * When init leaves this true, ExportManager writes no file and opens no stream.
     */
    private boolean isExportcomplete = false;
    /**
     * Read by ExportHandler.checkUpdatedOrStopped to decide whether the exported count is stored
     * on each interval.
     */
    private boolean isupdateExportEntries = true;
    private ITextDesign design;
    private HTMLDesign htmlDesign;
    private ExcelDesign excelDesign;
    private long totalEntries;

    /**
     * Stays null until getPage or setBackgroundPageColor creates it.
     */
    protected Rectangle page;

    /**
     * This reads the job details into fields, picks up an optional password and stores the summed
     * row count. A missing EXPORT_TYPE falls back to pdf, and a type other than pdf, xlsx or html
     * becomes csv.
     */
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        setExportId(exportId);
        setUserId(exportDetails.optLong("USER_ID"));
        // The start time is taken here, so the dated part of the output file name and the stored
        // start both refer to when init ran.
        setStartedTime(System.currentTimeMillis());
        setType(exportDetails.optString("EXPORT_TYPE", "pdf"));
        setExportName(exportDetails.optString("EXPORT_NAME"));
        setExportModule(exportDetails.optString("EXPORT_MODULE"));
        // DATE may be a nested object or a string holding JSON text; when it is missing, "{}" is
        // parsed, so later time lookups return 0.
        if (exportDetails.has("DATE") && (exportDetails.get("DATE") instanceof JSONObject)) {
            setDateInfo(exportDetails.getJSONObject("DATE"));
        } else {
            setDateInfo(new JSONObject(exportDetails.optString("DATE", new JSONObject().toString())));
        }
        // The password adapter is optional, and with no implementation or a null result the
        // password stays null.
        ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
        if (passwordAdapter != null) {
            String exportPassword = passwordAdapter.getPassword(getUserId());
            if (exportPassword != null) {
                setPassword(exportPassword);
            }
        }

        // getExportItems is called while init runs, so a subclass must be able to build its items
        // from this point. Two items with counts 300 and 700 give a total of 1000.
        List<ExportItem> exportItems = getExportItems();
        long totalEntries = 0;
        for (ExportItem exportItem : exportItems) {
            totalEntries += exportItem.getDataSource().getTotalCount();
        }
        setTotalEntries(totalEntries);
        // The same total is stored with the job record so that progress can be shown against it.
        ObjectFactory.getInstance().getExportAdapter().updateTotalEntries(exportId, totalEntries);
    }

    public abstract List<ExportItem> getExportItems() throws Exception;

    /**
     * For non-pdf types the result holds only the side header/footer setting, because
     * getIndexParams then returns an empty object.
     */
    public JSONObject getIndexPageParams() throws Exception {
        JSONObject indexParams = getIndexParams();;
        indexParams.put("ads.export.print_side_header_footer", ObjectFactory.getServiceProperty("ads.export.print_side_header_footer"));
        return indexParams;
    }

    public JSONObject getIndexParams() throws Exception {
        JSONObject indexParams = new JSONObject();

        if ("pdf".equalsIgnoreCase(getType())) {
            JSONObject exportDetails = ObjectFactory.getInstance().getExportAdapter().getExportParams(getExportId());
            // The user's TIME_FORMAT is used, or "HH:mm:ss dd-MM-yyyy" when the user has none.
            String dateTimeFormat = PersonalizeUtil.getDateTimeFormat(getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
            SimpleDateFormat dateFormat = TimeUtil.getUserLocaleDateFormatter(dateTimeFormat);
            // The job's TIMEZONE, when stored, replaces the formatter's own zone for every date in
            // the table.
            if (exportDetails.has("TIMEZONE")) {
                dateFormat.setTimeZone(TimeZone.getTimeZone(exportDetails.getString("TIMEZONE")));
            }
            // The time is stored in the field as a side effect, so each call takes a new time.
            generationTime = dateFormat.format(new Date());

            // Separators in the property are switched to the platform's, so
            // "export/images/baseImage.jpg" becomes "export\images\baseImage.jpg" on Windows.
            String baseImageUrl = System.getProperty("server.home") + File.separator +
                    ObjectFactory.getServiceProperty("ads.export.base_image_url", "export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);


            JSONArray tableValues = new JSONArray();

            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
            // Each row is a one-key object from label to value. The from time is startTime, else
            // startDate, else 0, which formats as the epoch.
            tableValues.put(new JSONObject().put(resourceBundle.handleGetObject(FROM_TIME).toString(), dateFormat.format(new Date(getExportUnixTime("startTime", "startDate")))));
            tableValues.put(new JSONObject().put(resourceBundle.handleGetObject(TO_TIME).toString(), dateFormat.format(new Date(getExportUnixTime("endTime", "endDate")))));
            tableValues.put(new JSONObject().put(resourceBundle.handleGetObject(GENERATION_TIME).toString(), generationTime));
            tableValues.put(new JSONObject().put(resourceBundle.handleGetObject(TOTAL_NO_OF_LOGS).toString(), getTotalEntries()));

            indexParams.put("indexImagePath", baseImageUrl);
            indexParams.put("reportName", getExportName());
            indexParams.put("tableValues", tableValues);
        }
        return indexParams;
    }

    public long getTotalEntries() {
        return totalEntries;
    }

    public void setTotalEntries(long totalEntries) {
        this.totalEntries = totalEntries;
    }

    /**
     * A design set through setDesign is kept; otherwise a default is made once and reused.
     */
    public ITextDesign getDesign() {
        if (design == null) {
            design = new DefaultITextDesign();
        }
        return design;
    }

    public void setDesign(ITextDesign design) {
        this.design = design;
    }

    /**
     * Created on the first call and reused, since nothing else assigns the field.
     */
    public HTMLDesign getHTMLDesign() {
        if (htmlDesign == null) {
            htmlDesign = new DefaultHTMLExportDesign();
        }
        return htmlDesign;
    }

    public ExcelDesign getExcelDesign() {
        if (excelDesign == null) {
            excelDesign = new DefaultExcelExportDesign();
        }
        return excelDesign;
    }

    /**
     * Style sheet of the html export: the ads.export.styles_path service property (relative to the
     * server home), by default lib/resources/export-styles.css.
     */
    public String getStylesPath() {
        return System.getProperty("server.home") + File.separator +
                ObjectFactory.getServiceProperty("ads.export.styles_path", "lib/resources/export-styles.css").replace("\\", File.separator).replace("/", File.separator);
    }

    /**
     * Called by ExportManager after writing, which ignores the result; the base class does
     * nothing.
     */
    public boolean completeModuleExport() {
        return false;
    }

    public boolean isPasswordProtected() {
        return password != null;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setExportcomplete(boolean isExportcomplete) {
        this.isExportcomplete = isExportcomplete;
    }

    public boolean isExportcomplete() {
        return isExportcomplete;
    }

    public String getExportModule() {
        return exportModule;
    }

    public void setExportModule(String exportModule) {
        this.exportModule = exportModule;
    }

    public long getExportId() {
        return exportId;
    }

    public void setExportId(long exportId) {
        this.exportId = exportId;
    }

    public boolean isupdateExportEntries() {
        return isupdateExportEntries;
    }

    public void setupdateExportEntries(boolean isupdateExportEntries) {
        this.isupdateExportEntries = isupdateExportEntries;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // pdf, xlsx and html, in any case, are kept; any other value becomes csv, and a null type
        // throws.
        this.type = type.matches("(?i)pdf|xlsx|html") ? type.toLowerCase() : "csv";
    }

    public String getExportName() {
        return exportName;
    }

    public void setExportName(String exportName) {
        // Each character in the bracket class becomes an underscore, so "a/b:c" becomes "a_b_c"; a
        // null name throws.
        this.exportName = exportName.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-'']", "_");
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getStartedTime() {
        // Zero counts as unset, so the first read fixes the current time.
        if (startedTime == 0) {
            startedTime = System.currentTimeMillis();
        }
        return startedTime;
    }

    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOutFileName() {
        return outFileName;
    }

    public void setOutFileName(String outFileName) {
        this.outFileName = outFileName;
    }

    public JSONObject getDateInfo() {
        return dateInfo;
    }

    /**
     * Returns the value of the first key, in the given order, whose value is a Long; a value
     * stored as another type is skipped. For ("startTime", "startDate") with only startDate set,
     * startDate is returned; with neither set, 0.
     */
    public Long getExportUnixTime(String... timeKeys) throws JSONException {
        Long time = (long) 0;
        for (int i = 0; timeKeys.length > i; i++) {
            if (dateInfo.has(timeKeys[i]) && dateInfo.get(timeKeys[i]) instanceof Long) {
                time = dateInfo.getLong(timeKeys[i]);
                break;
            }
        }
        return time;
    }

    public void setDateInfo(JSONObject dateInfo) {
        this.dateInfo = dateInfo;
    }


   /**
    * Replaces any earlier page with a new A4 rectangle of the given color.
    */
   public void setBackgroundPageColor(Color color) {
       page = new Rectangle(PageSize.A4);
       page.setBackgroundColor(color);
   }

    /**
     * Without an earlier color, this is a white A4 page.
     */
    public Rectangle getPage() {
        if (page == null) {
            page = new Rectangle(PageSize.A4);
            page.setBackgroundColor(Color.WHITE);
        }
        return page;
    }
}
