/*
 * Builds the render parameters for one incident tab: the ordered column keys under "params", point
 * widths under "width", and the caller's extra parameters under "details". These match the keys
 * IncidentITextDesign reads, and an unrecognized tab yields an empty column list.
 */
package com.calvodex.ads.fw.common.incident.export.handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultIncidentExportParams {

  public static JSONObject getExportParams(String tab, JSONObject additionalParams) throws JSONException {
    JSONArray params = new JSONArray();
    JSONObject width = new JSONObject();
    JSONObject fullParams = new JSONObject();

    switch (tab) {
      case "EVIDENCE":

        params.put("FORMATTED_MESSAGE");

        params.put("INCIDENT_TIME");

        width.put("FORMATTED_MESSAGE", 344.75);
        break;

      case "NOTES":
        params.put("TEXT");
        params.put("INCIDENT_ADDED_BY");
        params.put("INCIDENT_TIME");
        width.put("INCIDENT_ADDED_BY", 129.25);
        break;

      case "ACTIVITY":
        params.put("TITLE");
        params.put("TEXT");
        params.put("INCIDENT_TIME");
        width.put("TITLE", 129.25);
        break;

      default:
        break;
    }

    // These two widths are added for every tab, so TEXT and INCIDENT_TIME have widths wherever
    // they are listed.
    width.put("INCIDENT_TIME", 147.45);
    width.put("TEXT", 200.50);

    fullParams.put("params", params);
    fullParams.put("width", width);
    fullParams.put("details", additionalParams);

    return fullParams;

  }

}
