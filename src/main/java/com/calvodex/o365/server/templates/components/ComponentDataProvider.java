package com.calvodex.o365.server.templates.components;

import org.json.JSONObject;

/**
 * A template component whose choices come from report data, such as a popup listing objects.
 */
public interface ComponentDataProvider {

	/** The data the component shows, for the given request config. */
	JSONObject getReportData(JSONObject config);
}
