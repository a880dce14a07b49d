package com.calvodex.ads.fw.common.export.itext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of an export handed out in batches: getNextList gives the next batch, until
 * isDataFillCompleted says no batch is left. getTotalCount is the number of rows to export.
 */
public interface ExportDataList {

    long getTotalCount();

    void setTotalCount(long totalCount);

    JSONObject getExportParams();

    void setExportParams(JSONObject exportParams);

    boolean isDataFillCompleted();

    void setDataFillCompleted();

    /**
     * Callers keep calling until isDataFillCompleted is true; an implementation marks the end with
     * setDataFillCompleted.
     */
    JSONArray getNextList() throws Exception;
}
