package com.calvodex.ads.fw.common.export.itext;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONObject;

/**
 * Description of DefaultExportDataList
 * Abstract default implementation of ExportDataList to create report.
 */
public abstract class DefaultExportDataList implements ExportDataList {

    /**
     * Set once by setDataFillCompleted and never cleared, so an instance reports completion only
     * once filling has finished.
     */
    private boolean isFilled = false;

    private JSONObject exportParams = new JSONObject();

    private long totalCount = 0;

    protected boolean isTotalCountPresent;

    /**
     * One-based by default; overwritten with the stored fetchedCount when FETCH_DETAILS holds an
     * entry for this instance's id.
     */
    protected long startFrom = 1;

    /**
     * Read once at class load from the service property, default 1000; a non-numeric value fails
     * class initialization.
     */
    protected static final int FETCH_LIMIT = Integer.parseInt(ObjectFactory.getServiceProperty("ads.export.max_fetch_limit", "1000"));

    protected static final long MAX_ENTRIES = Long.parseLong(ObjectFactory.getServiceProperty("ads.export.max_entries_limit", "100000"));

    /**
     * Default constructor
     */
    public DefaultExportDataList() {

    }

    /**
     * Constructs instance and sets details.
     *
     * @param exportDetails details of export to identify on filling.
     */
    public DefaultExportDataList(JSONObject exportDetails) throws Exception {
        // Delegates with id 1, so single-list exports look up the "1" entry of FETCH_DETAILS.
        this(1, exportDetails);
    }

    /**
     * Constructs instance and sets details.
     *
     * @param id            id of instance
     * @param exportDetails details of export to identify on filling.
     */
    public DefaultExportDataList(int id, JSONObject exportDetails) throws Exception {
        setExportParams(exportDetails);
        if (exportDetails.has("FETCH_DETAILS")) {
            // FETCH_DETAILS is stored as a JSON string, not a nested object, so it is parsed here
            // and keyed by the id as text.
            JSONObject fetchDetails = new JSONObject(exportDetails.getString("FETCH_DETAILS")).optJSONObject(String.valueOf(id));
            if (fetchDetails != null) {
                startFrom = fetchDetails.optLong("fetchedCount");
                setTotalCount(fetchDetails.optLong("totalCount"));
                // Marks that the count came from stored fetch details rather than a fresh count,
                // even when the stored totalCount is 0.
                isTotalCountPresent = true;
            }
        }

    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }

    @Override
    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public JSONObject getExportParams() {
        return exportParams;
    }

    @Override
    public void setExportParams(JSONObject exportParams) {
        this.exportParams = exportParams;
    }

    @Override
    public boolean isDataFillCompleted() {
        return isFilled;
    }

    @Override
    public void setDataFillCompleted() {
        isFilled = true;
    }

}
