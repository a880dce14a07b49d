/*
 * Default no-data adapter that offers nothing: it never reports data as present, gives no possible
 * reasons and no per-report instance, returning false or null from each method.
 */
package com.calvodex.ads.fw.common.reports.impl;

import com.calvodex.ads.fw.common.reports.adapter.NoDataResponseAdapter;

import org.json.JSONObject;

public class DefaultReportsNoDataResponseImpl implements NoDataResponseAdapter {


    @Override
    public JSONObject getPossibleReasons(Object reportdata) throws Exception {
        return null;
    }

    @Override
    public NoDataResponseAdapter getInstance(Long reportId) throws Exception {
        return null;
    }

    @Override
    public boolean isDataPresentInResponse(Object reportdata, JSONObject result) {
        return false;
    }
}
