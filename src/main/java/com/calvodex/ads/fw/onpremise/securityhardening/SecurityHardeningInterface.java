/*
 * Declares one operation that answers a settings query given as JSON with a JSON result.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

import org.json.JSONObject;

public interface SecurityHardeningInterface {
    public JSONObject getSettings(JSONObject params);
}
