/*
 * Declares one void operation taking an event description, a servlet request and a JSON object.
 */
package com.calvodex.ads.fw.common.audit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface CommonAuditInterface {
    void updateAuditDetails(String eventDescription, HttpServletRequest request, JSONObject jsonObject);
}
