/*
 * Declares one hook that builds promotion details JSON from a report's JSON.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import org.json.JSONObject;

public interface DefaultPromotionAdapter {
    public JSONObject getPromotionDetails(JSONObject reportJson) throws Exception;
}
