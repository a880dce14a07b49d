/*
 * Holds the settings and state of one export, which a module-specific subclass supplies to the
 * export pipeline. init fills it from the stored export details JSON, looks up an optional
 * password through a configured adapter, and sums the row counts of every ExportItem's data source
 * into totalEntries. It then reports that total back through the export adapter. Subclasses
 * provide the items and the index parameters. The output stream, file name, design and start time
 * are set later or created lazily, mostly by ExportManager.
 */
package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.export.itext.design.ITextDesign;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

public abstract class ExportData {

    private String exportModule;

    private long exportId;

    /**
     * Export format, read from EXPORT_TYPE with "pdf" when it is absent; ExportManager exports
     * only "csv" or "pdf" and also uses this value as the output file extension.
     */
    private String type;

    private String exportName;

    private long userId;

    private long startedTime;

    /**
     * Stays null unless the password adapter returns one in init; null means the export is not
     * password protected.
     */
    private String password;

    private String outFileName;

    private JSONObject dateInfo;

    /**
     * When still null after init, ExportManager opens a file stream for it, and ExportManager
     * closes whatever stream is set here once the export ends.
     */
    private OutputStream outputStream;

    private ITextDesign design;

    private long totalEntries;

    /**
     * Precondition: exportDetails must contain DATE, because get throws JSONException for a
     * missing key. getExportItems is called here, before any output stream exists, so subclasses
     * must be able to build their items at this point.
     */
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        setExportId(exportId);
        // optLong yields 0 when USER_ID is absent; ExportHandler.export puts it into the details
        // before they are stored.
        setUserId(exportDetails.optLong("USER_ID"));
        setType(exportDetails.optString("EXPORT_TYPE", "pdf"));
        setExportName(exportDetails.optString("EXPORT_NAME"));
        setExportModule(exportDetails.optString("EXPORT_MODULE"));
        // DATE may arrive as a nested object or as its JSON text; in the text case the JSONObject
        // constructor throws if the string is not a JSON object.
        if (exportDetails.get("DATE") instanceof JSONObject) {
            setDateInfo(exportDetails.getJSONObject("DATE"));
        } else {
            setDateInfo(new JSONObject(exportDetails.optString("DATE")));
        }

        // The password adapter is optional: when getImpl yields null, the password stays null.
        ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
        if (passwordAdapter != null) {
            setPassword(passwordAdapter.getPassword(getUserId()));
        }

        List<ExportItem> exportItems = getExportItems();
        long totalEntries = 0;
        for (ExportItem exportItem : exportItems) {
            // Sums every item's data source count; for example, items reporting 120 and 30 give
            // 150, and an empty item list gives 0.
            totalEntries += exportItem.getDataSource().getTotalCount();
        }
        setTotalEntries(totalEntries);
        // The same total is also recorded against exportId through the export adapter, so the
        // stored record matches this field.
        ObjectFactory.getInstance().getExportAdapter().updateTotalEntries(exportId, totalEntries);
    }

    public abstract JSONObject getIndexParams() throws Exception;

    public abstract List<ExportItem> getExportItems() throws Exception;

    public long getTotalEntries() {
        return totalEntries;
    }

    public void setTotalEntries(long totalEntries) {
        this.totalEntries = totalEntries;
    }

    /**
     *
     * @return the design
     *
     */
    public ITextDesign getDesign() {
        // Created lazily and then reused; after setDesign(null), the next call builds a fresh
        // DefaultITextDesign.
        if (design == null) {
            design = new DefaultITextDesign();
        }
        return design;
    }

    /**
     *
     * @param design the design to set
     *
     */
    public void setDesign(ITextDesign design) {
        this.design = design;
    }

    /**
     * Any non-null password counts; ExportManager uses this to give a password-protected csv
     * export a .zip file name.
     */
    public boolean isPasswordProtected() {
        return this.password != null;
    }

    /**
     *
     * @return exportModule
     *
     */
    public String getExportModule() {
        return exportModule;
    }

    /**
     *
     * @param exportModule
     *
     */
    public void setExportModule(String exportModule) {
        this.exportModule = exportModule;
    }

    /**
     *
     * @return exportId
     *
     */
    public long getExportId() {
        return exportId;
    }

    /**
     *
     * @param exportId
     *
     */
    public void setExportId(long exportId) {
        this.exportId = exportId;
    }

    /**
     *
     * @return type
     *
     */
    public String getType() {
        return type;
    }

    /**
     *
     * @param type
     *
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     *
     * @return exportName
     *
     */
    public String getExportName() {
        return exportName;
    }

    /**
     *
     * @param exportName
     *
     */
    public void setExportName(String exportName) {
        this.exportName = exportName;
    }

    /**
     *
     * @return userId
     *
     */
    public long getUserId() {
        return userId;
    }

    /**
     *
     * @param userId
     *
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     *
     * @return startedTime
     *
     */
    public long getStartedTime() {
        // Zero means unset, so the start time is fixed at the first read. ExportManager first
        // reads it when naming the file or when reporting EXPORTING status, and setStartedTime(0)
        // makes the next read take the current time again.
        if (startedTime == 0) {
            startedTime = System.currentTimeMillis();
        }
        return startedTime;
    }

    /**
     *
     * @param startedTime
     *
     */
    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
    }

    /**
     *
     * @return password
     *
     */
    public String getPassword() {
        return password;
    }

    /**
     *
     * @param password
     *
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     *
     * @return outFileName
     *
     */
    public String getOutFileName() {
        return outFileName;
    }

    /**
     *
     * @param outFileName
     *
     */
    public void setOutFileName(String outFileName) {
        this.outFileName = outFileName;
    }

    /**
     *
     * @return dateInfo
     *
     */
    public JSONObject getDateInfo() {
        return dateInfo;
    }

    /**
     *
     * @param dateInfo
     *
     */
    public void setDateInfo(JSONObject dateInfo) {
        this.dateInfo = dateInfo;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * A stream that is already set when ExportManager opens output, for example by a subclass
     * during init, is kept, and no file is created for it.
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

}
