/*
 * Contract for an incident tool: read or save its JSON configuration and test its connection.
 */
package com.calvodex.ads.fw.incident;

import org.json.JSONObject;

public interface IncidentManagementInterface  {

    JSONObject getConfigDetails() throws Exception;
    JSONObject saveConfiguration(JSONObject request) throws Exception;
    boolean testConnection() throws Exception;
}
