package com.calvodex.ads.fw.common.export.compliance;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;

import org.json.JSONArray;

/**
 * Compliance export rows already held in memory (rule results, act overviews, a chart image):
 * handed out as one batch.
 */
public class ComplianceExportDataList extends DefaultExportDataList {

    private final JSONArray data;

    public ComplianceExportDataList(JSONArray data) {
        super();
        // A null list becomes empty, so the total count is 0 rather than a NullPointerException.
        this.data = data == null ? new JSONArray() : data;
        setTotalCount(this.data.length());
    }

    @Override
    public JSONArray getNextList() {
        // Marked complete on the first call, so callers looping until isDataFillCompleted take the
        // whole array as one batch.
        setDataFillCompleted();
        return data;
    }
}
