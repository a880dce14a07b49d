package com.calvodex.o365.client.reports;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Gathers the request attributes of a report view into the details ReportsActionHandler takes.
 */
public class ReportsAction {

    /**
     * The table data (TABLE_DATA: REPORT_STATUS, NAVIGATION, COLUMN_DETAILS, ROWS,
     * IS_REPORT_RUNNING) of the report named by the REPORT_NAME request attribute, for the
     * account, page, row count, real time flag and DB filters set as request attributes.
     */
    public JSONObject getTableData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        // REPORT_NAME must be a String attribute, or the cast throws.
        details.put("REPORT_ID", ReportHandler.getReportId((String) request.getAttribute("REPORT_NAME")));
        details.put("O365_ACCOUNT_ID", request.getAttribute("O365_ACCOUNT_ID"));
        Credential credential = AuthUtil.getUserCredential();
        // USER_ID is sent only when there is a signed-in credential with a user id.
        if (credential != null && credential.getUserId() != null) {
            details.put("USER_ID", credential.getUserId());
        }
        if (request.getAttribute("IS_REAL_TIME") != null) {
            details.put("IS_REAL_TIME", request.getAttribute("IS_REAL_TIME"));
        }
        if (request.getAttribute("PAGE") != null) {
            // String.valueOf lets PAGE be an Integer or text; non-numeric text throws out of the
            // method.
            details.put("PAGE", Integer.parseInt(String.valueOf(request.getAttribute("PAGE"))));
        }
        if (request.getAttribute("ROW_COUNT") != null) {
            // ROW_COUNT is passed on as RECORDS_PER_PAGE.
            details.put("RECORDS_PER_PAGE", Integer.parseInt(String.valueOf(request.getAttribute("ROW_COUNT"))));
        }
        // Filters apply only when IS_DB_FILTER is Boolean.TRUE; the text "true" does not count.
        if (Boolean.TRUE.equals(request.getAttribute("IS_DB_FILTER")) && request.getAttribute("DB_FILTER_ARRAY") != null) {
            details.put("FILTER_ARRAY", request.getAttribute("DB_FILTER_ARRAY"));
        }
        JSONObject result = new JSONObject();
        result.put("TABLE_DATA", ReportsActionHandler.getReport(details));
        return result;
    }
}
