/*
 * Implements the audit interface with a no-argument constructor and an empty method, so each call
 * returns at once without using its arguments.
 */
package com.calvodex.ads.fw.common.audit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CommonAuditImpl implements CommonAuditInterface {

    public CommonAuditImpl() {
        //Default constructor
    }

    @Override
    public void updateAuditDetails(String eventDescription, HttpServletRequest request, JSONObject jsonObject) {
    }
}
