/*
 * Declares a callback that takes a JSON configuration and post-processes a given block category
 * id.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import org.json.JSONObject;

public interface IMCallBackInterface {
    public void setProperties(JSONObject configJSON);
    public void postProcess(Long currentBlockCategoryId);
}
