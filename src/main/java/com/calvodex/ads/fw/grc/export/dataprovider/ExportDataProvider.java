package com.calvodex.ads.fw.grc.export.dataprovider;

import com.calvodex.ads.fw.grc.util.GRCUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Interface for export data providers.
 */
public interface ExportDataProvider {

    /**
     * Gets the list of columns for the export.
     * Column information includes display name and field path for accessing in data objects.
     *
     * @return list of column information maps
     * @throws Exception if column retrieval fails
     */
    ArrayList<HashMap<String, Object>> getColumns() throws Exception;

    /**
     * Gets the list of data objects for the export.
     *
     * @return list of data objects as key-value pairs
     * @throws Exception if data retrieval fails
     */
    ArrayList<HashMap<String, Object>> getDataList() throws Exception;

    /**
     * Gets the file name to used for exported file.
     *
     * @return the file name
     */
    String getFileName();

    /**
     * Gets the report name to be used for the exported document.
     *
     * @return the report name
     */
    String getReportName();

    /**
     * Get the description of the report.
     * If not implemented, returns null.
     *
     * @return the description
     */
    default String getDescription() {
        // A null description causes getSummaryParams to omit the description row.
        return null;
    }

    /**
     * Gets a hashtable of column widths.
     * If not implemented, returns null for auto-fit.
     *
     * @return hashtable of column widths
     */
    default Hashtable<Object, Object> getColumnWidths() {
        // Null tells the exporter to auto-fit column widths.
        return null;
    }

    /**
     * Gets custom summary header parameters.
     * If not implemented, returns default parameters.
     *
     * @return map of parameter name to value
     */
    default Map<String, String> getSummaryParams() {
        // A LinkedHashMap keeps the header rows in insertion order: report name, description, then
        // generated-at.
        Map<String, String> headerParams = new LinkedHashMap<>();
        // The keys are translated labels, so two labels that translate to the same text would
        // overwrite each other.
        headerParams.put(GRCUtils.translateI18N("ads.grc.export.header.report_name"), getReportName());
        String description = getDescription();
        if (description != null) {
            headerParams.put(GRCUtils.translateI18N("ads.grc.export.header.description"), description);
        }
        // The timestamp uses the server's default time zone, not the user's personalised zone.
        headerParams.put(GRCUtils.translateI18N("ads.grc.export.header.generated_at"), formatCurrentDateTime());
        return headerParams;
    }

    /**
     * Builds input parameters map that will be used by the export components.
     *
     * @param exportType the export format type
     * @return Map containing export configuration parameters
     */
    default Map<String, Object> buildInputParams(String exportType) {
        Map<String, Object> inputParams = new HashMap<>();
        inputParams.put("fileName", getFileName());
        inputParams.put("reportName", getReportName());
        // This date is taken separately from the summary timestamp, so the two can differ
        // slightly.
        inputParams.put("date", new Date());
        inputParams.put("SUMMARY_PARAMS", getSummaryParams());
        inputParams.put("isSummaryPage", true);
        inputParams.put("showSerialNumber", true);
        inputParams.put("showLogo", true);

        // exportType must be non-null; the lowercase call would throw on null. Lowercasing lets
        // "PDF" match "pdf".
        populateInputParmsForType(exportType.toLowerCase(), inputParams);

        return inputParams;
    }

    /**
     * Populates input parameters for a specific export format type.
     *
     * @param type the export format type (lowercase)
     * @param inputParams the parameters map to populate
     */
    default void populateInputParmsForType(String type, Map<String, Object> inputParams) {
        // Unknown types add no format-specific parameters and are not rejected here.
        if ("pdf".equals(type)) {
            // A width of 535 fits a portrait page; overrides such as the violation export use
            // wider values.
            inputParams.put("pageColumnWidth", 535);
            inputParams.put("exportEnableDescription", false);
        } else if ("xlsx".equals(type)) {
            inputParams.put("SHEET_NAME", getReportName());
            inputParams.put("pageColumnWidth", 800);
            inputParams.put("exportEnableDescription", false);
        } else if ("html".equals(type)) {
            inputParams.put("pageColumnWidth", 800);
        }
    }

    /**
     * Formats the current date/time for export headers.
     * Uses pattern: yyyy-MM-dd HH:mm:ss
     *
     * @return formatted date string
     */
    static String formatCurrentDateTime() {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }
}
