/*
 * Contract for pluggable component adapters, which CustomComponentsHandler instantiates
 * reflectively by class name.
 */
package com.calvodex.ads.fw.common.customcomponent;

import org.json.JSONObject;

public interface ComponentAdapter {
    public void modifyQuery(JSONObject component, Object query) throws Exception;
    public void getComponentData(JSONObject component) throws Exception;
}
