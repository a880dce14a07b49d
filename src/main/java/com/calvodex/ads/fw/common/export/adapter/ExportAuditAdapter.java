package com.calvodex.ads.fw.common.export.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import org.json.JSONObject;

/**
 * Audits export operations (EXPORT_AUDIT_IMPL_CLASS implementation): called before an operation,
 * returning the audit parameters gathered, and after it with its outcome and those parameters.
 */
public interface ExportAuditAdapter {

    /**
     * The JSON returned here is what postAuditExportOperation later receives as auditParamsJSON,
     * with isSuccess giving the outcome.
     */
    JSONObject preAuditExportOperation(ClientRequestHandler clientRequestHandler, String auditTypeKey);

    void postAuditExportOperation(ClientRequestHandler clientRequestHandler, String auditTypeKey, boolean isSuccess, JSONObject auditParamsJSON);
}
