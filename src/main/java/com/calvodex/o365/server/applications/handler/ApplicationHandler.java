/*
 * Provides the base handler that each integrated application subclasses: collectData and
 * updateTaskStatus are no-op defaults meant to be overridden. The nested enum pairs HTTP status
 * codes with message keys, and its static block fills a lookup map by code once the constants
 * exist.
 */
package com.calvodex.o365.server.applications.handler;

import com.calvodex.o365.server.management.TaskStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationHandler {
	protected static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Default returns null; subclasses supply the real collection.
	 */
	public JSONArray collectData(Long appConfigId, String taskName, Long startTime, Long endTime) throws Exception {
		return null;
	}

	/**
	 * Default does nothing; subclasses decide when and how to report status back.
	 */
	public void updateTaskStatus(String correlationId, JSONObject appDetails, TaskStatus taskStatus) {
	}

	public enum AppErrorStatus {

		APP_400(400, "appfw.application.common.error.client_or_validation_error"), APP_401(401,
				"appfw.application.common.error.authentication_failure"),

		APP_403(403, "appfw.application.common.error.access_denied"), APP_404(404,
				"appfw.application.common.error.requested_resource_not_found"),

		APP_405(405, "appfw.application.common.error.method_not_allowed"), APP_406(406,
				"appfw.application.common.error.unsupported_accept_header"),

		APP_409(409, "appfw.application.common.error.inconsistent_conflicting_state"), APP_415(415,
				"appfw.application.common.error.unsupported_content_type"),

		APP_429(429, "appfw.application.common.error.rate_limit_exceeded"), APP_500(500,
				"appfw.application.common.error.unexpected_server_error");

		private int statusCode;
		private String statusKey;

		/**
		 * Filled by the static block below, which runs after all constants are constructed, so
		 * lookups always see every listed code.
		 */
		private static final Map<Integer, AppErrorStatus> APP_ERROR_STATUS_MAP = new HashMap();

		AppErrorStatus(int statusCode, String statusKey) {
			this.statusCode = statusCode;
			this.statusKey = statusKey;
		}

		public int getStatusCode() {
			return this.statusCode;
		}

		public String getStatusKey() {
			return this.statusKey;
		}

		/**
		 * Returns null for any code not listed, e.g. 402 or 502, so callers that chain
		 * getStatusKey() need a listed code.
		 */
		public static AppErrorStatus getAppErrorStatus(int statusCode) {
			return APP_ERROR_STATUS_MAP.get(statusCode);
		}

		static {
			for (AppErrorStatus appErrorStatus : AppErrorStatus.values()) {
				APP_ERROR_STATUS_MAP.put(appErrorStatus.getStatusCode(), appErrorStatus);
			}
		}
	}
}
