package com.calvodex.ads.fw.onpremise.audit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Default audit hook: every call returns without recording anything, whatever feature, request or
 * auditInfo it gets.
 */
public class AuditImpl implements AuditInterface {

    @Override
    public void updateAuditDetails(String feature, HttpServletRequest request, JSONObject auditInfo){
        /**
         * The implementation methods should be written here
         */
    }
}
