/*
 * Declares the operations an incident tool integration exposes: clearing its cache, recording
 * whether the tool connection is up, and building common incident data for a request with a
 * localized resource bundle.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface IncidentManagementOperationInterface {

    public void clearCache() throws Exception;

    public void updateToolConnectionStatus(final Boolean status) throws Exception;

    public JSONObject getCommonIncidentData(final HttpServletRequest request, final ADSResourceBundle resourceBundle) throws Exception;
}
