package com.calvodex.ads.fw.onpremise.audit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Product audit hook, called with a feature name, the servlet request and product-specific
 * details.
 */
public interface AuditInterface {
    /**
     *
     * This method should be used to update product audit.
     *
     *
     * @param feature
     * @param request
     * @param auditInfo Product specific audit information
     */
    public void updateAuditDetails(String feature, HttpServletRequest request, JSONObject auditInfo);

}
