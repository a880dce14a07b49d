/*
 * Declares a paged JSON row source: ExportItemDataSource reads the total count once and pulls
 * JSONArray batches through getNextList while isDataFillCompleted is false.
 */
package com.calvodex.ads.fw.common.export.jasper;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ExportDataList {
    public int getTotalCount();
    public void setTotalCount(int totalCount);
    public JSONObject getExportParams();
    public void setExportParams(JSONObject exportParams);
    public boolean isDataFillCompleted();
    public void setDataFillCompleted();
    public JSONArray getNextList();
}
