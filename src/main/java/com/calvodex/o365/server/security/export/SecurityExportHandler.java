/*
 * Exports one mail record from a security report profile, either as a file sent by mail or as a
 * download on the HTTP response. exportReport merges the profile's name and description into
 * reportDetails, builds an ExportConfig (file name, header time, print flag, logo, mail
 * templates), then calls exportAsFile when MAIL_SETTINGS is present and export otherwise. onStart
 * takes the config's exporter and resource bundle, fetches the row through SecurityReportHandler,
 * renders header, body and attachment HTML into it and pushes that single row to the exporter.
 * reportDetails is shared by both steps: exportReport fills it and onStart adds RBUNDLE and
 * MESSAGE_ID.
 */
package com.calvodex.o365.server.security.export;

import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.security.SecurityReportHandler;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityExportHandler extends ProfileExportHandler
{

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Shared with onStart, which reads the profile name and IS_TEMPORARY from it and writes
     * RBUNDLE and MESSAGE_ID back into it.
     */
    protected JSONObject reportDetails;

    /**
     * Image data placed inline as a CSS data URL in each attachment chip that formatAttachments
     * renders, so the mail needs no separate image resource.
     */
    protected static String fileIcon = "iVBORw0KGgoAAAANSUhEUgAAABIAAAASCAYAAABWzo5XAAAAnUlEQVR42mNgGHTALjDyPy5sGxCRQJJB2MQdAgIEbAMjLtgFhOdTZBCyYUCXzafIIJhhhNSgGGQbEFlgFRBlANccEFFvERChQIxlaAZFJNgGRj6AGBI5AeilDcS6GkMR2ICAiP2gcAEZSLZBIK9Bo30BKeGIogjqpffAsAqAxlQCWQZB0kxEA8JlER9ggU+y1yhRgzeLIGOGUUAxAACzpHIKG7+JLwAAAABJRU5ErkJggg==";

    SecurityExportHandler(JSONObject reportDetails)
    {
        this.reportDetails = reportDetails;
    }

    /**
     * Every exception is logged and swallowed, so a caller can tell failure only by IS_EXPORTED
     * being absent from reportDetails; a null response sets the config's final flag to false.
     */
    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response)
    {
        Long userId = null;

        try
        {
            // getLong throws when USER_ID is missing, which lands in the catch block with nothing
            // exported.
            userId = reportDetails.getLong("USER_ID");
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);


            JSONObject reportProfile = new JSONObject();
            reportProfile.put("REPORT_PROFILE_ID", reportDetails.get("REPORT_PROFILE_ID"));
            reportProfile.put("O365_SERVICE", reportDetails.get("O365_SERVICE"));
            // Fills reportProfile in place; REPORT_PROFILE_NAME, DESCRIPTION and IS_TEMPORARY are
            // read from it afterwards.
            ProfileHandler.getProfileDetails(reportProfile);

            reportDetails.put("REPORT_PROFILE_NAME", reportProfile.get("REPORT_PROFILE_NAME"));
            if (reportProfile.has("DESCRIPTION"))
            {
                reportDetails.put("DESCRIPTION", reportProfile.optString("DESCRIPTION"));
            }

            // Runs before FILE_FORMAT, LOGO_PATH and ALL_HEADER are read, so anything it puts into
            // reportDetails is seen by the steps below.
            getCustomExportSettings(reportDetails);

            String fileFormat = reportDetails.optString("FILE_FORMAT");
            String generationTime = TimeZoneHandler.getCurrentTime(userId);

            // For example, a profile named "Weekly" exported at millisecond 1700000000000 gives
            // "Weekly_1700000000000"; a temporary profile uses the localized instant-search label
            // instead of its name.
            String fileName = (reportProfile.optBoolean("IS_TEMPORARY") ? rb.getString("o365.lhs_menu.mail_content.instant_search") : reportDetails.getString("REPORT_PROFILE_NAME")) + "_" + System.currentTimeMillis();
            String logoPath = null;

            ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString("o365.admin.notify_temp.mail") + " : " + (reportProfile.optBoolean("IS_TEMPORARY") ? rb.getString("o365.lhs_menu.mail_content.instant_search") : rb.getString(reportDetails.getString("REPORT_PROFILE_NAME"))), userId, reportDetails.getLong("O365_ACCOUNT_ID"), (response != null));
            exportConfig.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);
            exportConfig.setResourceBundle(rb);
            exportConfig.addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime).setExportType(fileFormat).setUserId(userId);
            exportConfig.print = reportDetails.optBoolean("IS_PRINT");
            // Print exports mark the export job hidden.
            if (exportConfig.print)
            {
                exportConfig.exportJob.setIsHidden(true);
            }
            exportConfig.structureType = "MAIL";
            exportConfig.setSdf(TimeZoneHandler.getSimpleDateFormat(userId));

            if (reportDetails.has("LOGO_PATH"))
            {
                // A LOGO_PATH key holding JSON null yields null here, so the logo is left out
                // instead of falling back to the user's default.
                logoPath = reportDetails.optString("LOGO_PATH", null);
            }
            else
            {
                logoPath = JRDesignUtil.getLogoPath(userId);
            }

            if (logoPath != null)
            {
                // ALL_HEADER defaults to true, so the logo is kept out of the other headers only
                // when ALL_HEADER is explicitly false.
                exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.optBoolean("ALL_HEADER", true));
            }

            if (reportDetails.has("MAIL_SETTINGS"))
            {
                // The job is null-checked here but not in the print branch above.
                if (exportConfig.exportJob != null)
                {
                    exportConfig.exportJob.setIsMailExport(true);
                }
                JSONObject mailSettings = reportDetails.getJSONObject("MAIL_SETTINGS");
                HashMap<String, Object> macroValueMap = new HashMap<>();
                // All three macros get the same value, so templates using any of these names show
                // the profile name.
                String reportProfileName = reportProfile.optBoolean("IS_TEMPORARY") ? rb.getString("o365.notification_template.default.instant") : reportDetails.getString("REPORT_PROFILE_NAME");
                macroValueMap.put("report_name", reportProfileName);
                macroValueMap.put("report_profile_name", reportProfileName);
                macroValueMap.put("search_profile_name", reportProfileName);
                // MAIL_SETTINGS must contain MAIL_TEMPLATES; getJSONArray throws otherwise and the
                // export is abandoned.
                List<Long> templateIds = NotificationTemplateHandler.getTemplateIds(mailSettings.getJSONArray("MAIL_TEMPLATES"));
                List<NotificationTemplate> notificationTemplateList = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds, userId);
                exportConfig.setMailSettings(notificationTemplateList, macroValueMap);
                new SecurityExportHandler(reportDetails).exportAsFile(reportDetails, exportConfig);
            }
            else
            {
                new SecurityExportHandler(reportDetails).export(reportDetails, request, response, exportConfig);
            }

            // Reached only when the chosen export call returned without throwing.
            reportDetails.put("IS_EXPORTED", true);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Builds one table row per column, with the label from CUSTOM_DATA left as is and the
     * HTML-escaped value from DATA; a column absent from either object makes getString or get
     * throw, which stops onStart.
     */
    String formatHeaders(JSONObject data, String[] headerColumns)
    {
        StringBuilder html = new StringBuilder("<div style=\"border-bottom: 1px solid #e2e7e8;padding: 15px 0px;\"> <table width=\"100%\">\n");

        for (String column : headerColumns)
        {
            html.append("<tr>")
                    .append("<td width=\"150\" style=\"border:none; padding:0px;\">")
                    .append(data.getJSONObject("CUSTOM_DATA").getString(column))
                    .append("</td>")
                    .append("<td style=\"border:none; padding:0px;\">&nbsp;&nbsp;:&nbsp;&nbsp;</td>")
                    .append("<td style=\"word-break: break-word;white-space: normal;text-overflow: inherit;border:none\">")
                    .append(StringEscapeUtils.escapeHtml4(String.valueOf(data.getJSONObject("DATA").get(column))))
                    .append("</td>")
                    .append("</tr>");
        }

        html.append("</table></div>");

        return html.toString();
    }

    /**
     * Turns "<body" and "</body>" into div tags so a full mail body can sit inside the exported
     * page; String.replace is case-sensitive, so "<BODY" is left unchanged. The bottom border
     * separates the body from the attachment list and is added only when attachments follow.
     */
    String formatBody(String mailBody, boolean hasAttachment)
    {
        StringBuilder html = new StringBuilder();

        html.append("<div style=\"" + (hasAttachment ? "border-bottom: 1px solid #e2e7e8;" : "") + "padding: 13px\">");
        html.append(mailBody.replace("<body", "<div").replace("</body>", "</div>"));
        html.append("</div>");

        return html.toString();
    }

    /**
     * Each element must have "name" and "customSize"; the name is HTML-escaped, the size is
     * inserted as given. An empty array yields only the footer div.
     */
    String formatAttachments(JSONArray arr)
    {
        StringBuilder html = new StringBuilder("<div class=\"mail-footer\" style=\"display:block; margin-top:20px; padding: 0px 15px 15px 0px;\">");

        for (int i = 0; i < arr.length(); i++)
        {
            JSONObject obj = arr.getJSONObject(i);

            html.append("<div class=\"file-attach-que width-fit-cont\" style=\"float: left; position: relative; background-color: #f6f6f6; white-space: nowrap; width: fit-content!important;margin: 1px 10px 1px 1px;\"> <div class=\"file-attach-icon\" style=\"background-color: #d1d1d1; width: 12px; height: 22px; float: left;padding: 7px;\"><i class=\"o365-inline-icon icn-file-xls\" style=\" ")
                    .append("background:url(data:image/bmp;base64,")
                    .append(fileIcon)
                    .append(") no-repeat;height:18px;width:18px; margin:4px 0px 0px 1px; display:block \"></i></div>")
                    .append("<div class=\"file-attach-det\" style=\"margin-left: 20px; padding: 1px 10px;\">")
                    .append("<span class=\"file-attach-name\" style=\"white-space: nowrap;overflow: hidden;display: block; margin-bottom: 3px;text-overflow: ellipsis;\">")
                    .append(StringEscapeUtils.escapeHtml4(obj.getString("name")))
                    .append("</span> <span class=\"file-attach-size\" style=\"font-size: 9px; color: #9d9d9d; display: block;\">")
                    .append(obj.getString("customSize"))
                    .append("</span>")
                    .append("</div>")
                    .append("</div>");
        }

        html.append("</div>");

        return html.toString();
    }

    @Override
    public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception
    {
        ReportExporter reportExporter = exportConfig.getReportExporter();
        // Assigns the inherited rb field, which the header labels and title below use.
        rb = exportConfig.getResourceBundle();

        // Stored before SecurityReportHandler is built from reportDetails.
        reportDetails.put("RBUNDLE", rb);

        SecurityReportHandler instance = new SecurityReportHandler(reportDetails);
        // Hidden columns are requested as well, because the fixed header list below reads columns
        // by name and throws on any missing one.
        instance.setIncludeHiddenColumns(true);

        JSONObject data = instance.getRowDetail(reportDetails);

        // formatHeaders takes every label from CUSTOM_DATA, so these four columns get localized
        // labels here, replacing any entry already present.
        data.getJSONObject("CUSTOM_DATA").put("TO_RECIPIENTS", rb.getString("o365.audit.col_name.to"));
        data.getJSONObject("CUSTOM_DATA").put("CC_RECIPIENTS", rb.getString("o365.audit.col_name.cc"));
        data.getJSONObject("CUSTOM_DATA").put("BCC_RECIPIENTS", rb.getString("o365.audit.col_name.bcc"));
        data.getJSONObject("CUSTOM_DATA").put("SENT_DATE_TIME", rb.getString("o365.audit.col_name.sent"));

        // For example, profile "Weekly" and subject "Q3 results" give the title "Weekly : Q3
        // results"; this reads IS_TEMPORARY from reportDetails, not from the profile lookup.
        exportConfig.title = (reportDetails.optBoolean("IS_TEMPORARY") ? rb.getString("o365.lhs_menu.mail_content.instant_search") : reportDetails.getString("REPORT_PROFILE_NAME")) + " : " + data.getJSONObject("DATA").getString("SUBJECT");

        reportDetails.put("MESSAGE_ID", data.getJSONObject("DATA").getString("MESSAGE_ID"));

        String headerColumns[] = {"FROM", "TO_RECIPIENTS", "CC_RECIPIENTS", "BCC_RECIPIENTS", "SENT_DATE_TIME", "CREATED_DATE_TIME", "LAST_MODIFIED_DATE_TIME", "RECEIVED_DATE_TIME", "SUBJECT", "IS_DELIVERY_RECEIPT_REQUESTED", "IS_READ_RECEIPT_REQUESTED", "IS_READ", "IS_DRAFT"};
        data.put("HTML_HEADERS", formatHeaders(data, headerColumns));
        // A missing BODY_CONTENT renders an empty body block.
        data.put("HTML_BODY", formatBody(data.getJSONObject("DATA").optString("BODY_CONTENT", ""), data.getJSONObject("DATA").has("ATTACHMENTS")));
        if (data.getJSONObject("DATA").has("ATTACHMENTS"))
        {
            data.put("HTML_ATTACHMENTS", formatAttachments(data.getJSONObject("DATA").getJSONArray("ATTACHMENTS")));
        }
        else
        {
            // The key is always set, so HTML_ATTACHMENTS is present whether or not the mail has
            // attachments.
            data.put("HTML_ATTACHMENTS", "");
        }

        // Exactly one row is pushed, and onComplete follows it.
        reportExporter.onNext(new Object[]{data});

        reportExporter.onComplete();
    }

    @Override
    public void onException(Exception e)
    {
        // Logs only and does not rethrow.
        logger.log(Level.INFO, e.getMessage(), e);
    }

}
