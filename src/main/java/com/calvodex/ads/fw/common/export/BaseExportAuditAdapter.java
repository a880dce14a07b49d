/*
 * Default export audit adapter that audits nothing. The pre-audit step returns null and the
 * post-audit step does nothing, so subclasses override only what they need.
 */
package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportAuditAdapter;

import org.json.JSONObject;

public class BaseExportAuditAdapter implements ExportAuditAdapter {
	@Override
	public JSONObject preAuditExportOperation(ClientRequestHandler clientRequestHandler, String auditTypeKey) {
		return null;
	}

	@Override
	public void postAuditExportOperation(ClientRequestHandler clientRequestHandler, String auditTypeKey, boolean isSuccess, JSONObject auditParamsJSON) {
	}
}
