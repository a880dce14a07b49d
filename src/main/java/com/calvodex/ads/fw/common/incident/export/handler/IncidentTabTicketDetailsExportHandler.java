/*
 * Exports the ticket details recorded for one incident as a single JSON object, for a PDF or a CSV
 * export. getNextList asks IncidentTabDataProvider for the ticket details of the stored user and
 * incident, using the stored time zone and locale. For PDF it returns those details unchanged. For
 * any other type it flattens them into a CSV string with fillTicketDataForCSV. The handler reports
 * itself complete with a total of one, so its whole output is that one object.
 */
package com.calvodex.ads.fw.common.incident.export.handler;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentTabDataProvider;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentTabTicketDetailsExportHandler extends DefaultExportDataList {

    String type;
    Locale locale;
    Long userId;
    TimeZone timeZone;
    Long incidentId;

    public IncidentTabTicketDetailsExportHandler(String type, Long incidentId, Long userId, TimeZone timeZone, Locale locale) {
        this.type = type;
        this.incidentId = incidentId;
        this.userId = userId;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    @Override
    public JSONArray getNextList() throws Exception {
        JSONArray result = new JSONArray();
        // The match is exact and case-sensitive, so "PDF", "csv" or any other value takes the CSV
        // branch. A null type throws NullPointerException here.
        if (type.equals("pdf")) {
            result.put(getIncidentTicketDetailsForExport());
        } else {
            result.put(getIncidentTicketDetailsForExportCSV());
        }
        return result;
    }

    @Override
    public boolean isDataFillCompleted() {
        // Returns true every time. Each getNextList call rebuilds the same one-element list, and
        // nothing is paged.
        return true;
    }

    @Override
    public long getTotalCount() {
        return 1;
    }

    public JSONObject getIncidentTicketDetailsForExport() throws Exception {
        // The PDF path hands back the provider's JSON as is, with no reshaping.
        return IncidentTabDataProvider.getCreatedTicketDetailsForIncident(userId, incidentId, timeZone, locale);
    }

    public JSONObject getIncidentTicketDetailsForExportCSV() throws Exception {
        // The CSV path reads the same provider data as the PDF path and then flattens it.
        return fillTicketDataForCSV(IncidentTabDataProvider.getCreatedTicketDetailsForIncident(userId, incidentId, timeZone, locale));
    }

    /**
     * Builds CSV rows of the form "label", "value", each ending in a newline. Detail labels and
     * values have embedded double quotes doubled. On an integration error the output is one quoted message with
     * no trailing newline.
     */
    private JSONObject fillTicketDataForCSV(JSONObject ticketData) throws Exception {
        ADSResourceBundle resourceBundle = null;
        try {
            resourceBundle = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            // Any failure to load the bundle is replaced by the status-code exception for 1003,
            // and the original cause is dropped.
            throw BaseStatusCode.getBaseStatusCode(1003);
        }
        StringBuilder data = new StringBuilder();
        JSONObject ticketStatusFullData = ticketData.getJSONObject("TICKET_STATUS");
        // integration_data is JSON stored as a string inside TICKET_STATUS, so it is parsed a
        // second time. Its "details" and "error" entries are strings as well and are parsed again
        // below.
        JSONObject ticketIntegrationData = new JSONObject(ticketStatusFullData.getString("integration_data"));
        if (!ticketIntegrationData.has("error")) {
            JSONArray ticketDetailsArr = new JSONArray(ticketIntegrationData.getString("details"));

            data.append("\"");
            data.append(resourceBundle.getString("ads.incident.ticket_tool_name"));
            data.append("\", \"");
            // The lower-cased tool name builds the label key. For example, "BMC_REMEDY_ONPREMISE"
            // gives "ads.incident.ticket.bmc_remedy_onpremise". Unlike the detail rows, this
            // header row is not quote-escaped.
            data.append(resourceBundle.getString("ads.incident.ticket." + ticketStatusFullData.getString("integration_tool").toLowerCase()));
            data.append("\"\n");

            for (int ticketObjIndex = 0; ticketObjIndex < ticketDetailsArr.length(); ticketObjIndex++) {
                JSONObject ticketObj = ticketDetailsArr.getJSONObject(ticketObjIndex);
                data.append("\"");
                // Doubling quotes keeps each field inside its CSV quotes. For example, He said
                // "hi" is written as "He said ""hi""".
                data.append(ticketObj.getString("display_key").replace("\"", "\"\""));
                data.append("\", \"");
                data.append(ticketObj.getString("value").replace("\"", "\"\""));
                data.append("\"");
                data.append("\n");
            }
        } else {
            JSONObject ticketErrorObj = new JSONObject(ticketIntegrationData.getString("error"));
            // When the error has no display_key, the generic no-data message key is used instead.
            String ticketErrorMsg = resourceBundle.getString(ticketErrorObj.optString("display_key", "ads.export.noData"));
            data.append("\"");
            data.append(ticketErrorMsg);
            data.append("\"");
        }
        return new JSONObject().put("data", data);
    }
}
