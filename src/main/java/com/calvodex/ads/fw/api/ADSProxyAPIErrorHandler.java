/*
 * Maps proxy-settings failures (PS001 to PS003) to bundle keys for JSON error responses, after
 * letting the parent answer the common CE codes first.
 */
package com.calvodex.ads.fw.api;

import org.json.JSONObject;

public class ADSProxyAPIErrorHandler extends ExposedAPIErrorHandlerImpl {
	
	public static final String AUTHENTICATION_REQUIRED = "PS001"; //No I18N
	public static final String PROXY_SERVER_DOWN = "PS002"; //No I18N
	public static final String UPDATE_FAILED = "PS003"; //No I18N

	@Override
	public JSONObject getErrorResponse(String code) {
		
		JSONObject error = super.getErrorResponse(code);
		if(error != null) {
			return error;
		}
		
		String description = null;
		// A code that is neither common nor listed here leaves description null when the parent is
		// called.
		switch(code) {
			case AUTHENTICATION_REQUIRED:
				description = "ads.restapi.proxyapi.error.authentication_required"; //No I18N
				break;
			case PROXY_SERVER_DOWN:
				description = "ads.restapi.proxyapi.error.proxy_server_down"; //No I18N
				break;
			case UPDATE_FAILED:
				description = "ads.restapi.proxyapi.error.update_failed"; //No I18N
				break;
		}
		return super.getErrorResponse(code, description);
	}

}
