/*
 * Declares what a tool implementation provides: its configuration as JSON, saving a JSON
 * configuration with a resource bundle, and a connectivity test.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

public interface IncidentManagementInterface {

    public JSONObject getConfigDetails() throws Exception;

    public JSONObject saveConfiguration(JSONObject jsonObject, ADSResourceBundle rb) throws Exception;

    public boolean testConnection(ADSResourceBundle rb) throws Exception;
}
