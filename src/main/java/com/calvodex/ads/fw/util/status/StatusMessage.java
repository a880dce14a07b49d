package com.calvodex.ads.fw.util.status;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Gives the status message a module shows (for example a warning bar), worked out from the
 * request and the module's status data.
 */
public interface StatusMessage {

    JSONObject getStatusMsg(HttpServletRequest request, JSONObject dataSource);
}
