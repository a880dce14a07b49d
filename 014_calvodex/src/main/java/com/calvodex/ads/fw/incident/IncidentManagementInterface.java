package com.calvodex.ads.fw.incident;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import org.json.JSONObject;

/**
 * This Interface is implemented by the incident management tool classes
 * <p><code>IncidentManagementInterface.java</code></p>
 **/
public interface IncidentManagementInterface {

    /**
     * Gets the configuration details for the incident management tool
     * @return <code>JSONObject</code>
     */
    JSONObject getConfigDetails() throws Exception;

    /**
     * Saves the configuration details for the incident management tool
     * @return <code>JSONObject</code>
     */
    JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception;

    /**
     * Testing the connection status for the incident management tool
     * @return <code>boolean</code>
     */
    boolean testConnection(ADSResourceBundle rb) throws Exception;
}
