/*
 * Declares how a report signals an empty result: it checks for data, finds the likely reasons and
 * looks up the adapter for each report.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import org.json.JSONObject;

public interface NoDataResponseAdapter {

    JSONObject getPossibleReasons(Object queryObject) throws Exception;
    NoDataResponseAdapter getInstance(Long reportId) throws Exception;
    boolean isDataPresentInResponse(Object responseObject, JSONObject reqJSON);

}
