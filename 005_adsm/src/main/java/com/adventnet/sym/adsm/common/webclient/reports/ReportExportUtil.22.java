package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Builds and sends the mail for an exported report, then reports the outcome as JSON through the
 * caller's writer.
 */
public class ReportExportUtil
{
    public static AdventNetResourceBundle rb = null;
    private static OutputStream outputStream;

    /**
     * Does nothing unless isSendMail is true. A null isSendMail throws NullPointerException on
     * unboxing.
     */
    public static void setMailParams(final Map inputParams, final Boolean isSendMail, final String password, final ReportReqParams reqParams, final ExportDataSource exportDS)
    {
        if (isSendMail)
        {
            final Hashtable inputParamsForMail = new Hashtable();
            inputParamsForMail.put("loginId", inputParams.get("loginId"));
            inputParamsForMail.put("writer", inputParams.get("Writer"));

            // Mail settings from reqParams take precedence. sendMailParamsJSON is read only when
            // reqParams is null.
            if (reqParams != null)
            {
                inputParamsForMail.putAll(reqParams.getSendMailParams().toMap());
            }
            else if (inputParams.containsKey("sendMailParamsJSON"))
            {
                inputParamsForMail.putAll((Map) inputParams.get("sendMailParamsJSON"));
            }

            inputParamsForMail.put("exportFileName", inputParams.get("exportFileName"));
            inputParamsForMail.put("fileExtension", inputParams.get("fileExtension"));
            // When both "date" and "GENERATED_TIME" are present, GENERATED_TIME wins because it is
            // written second.
            if (inputParams.containsKey("date"))
            {
                inputParamsForMail.put("generatedAt", inputParams.get("date"));
            }
            if (inputParams.containsKey("GENERATED_TIME"))
            {
                inputParamsForMail.put("generatedAt", inputParams.get("GENERATED_TIME"));
            }
            // The list holds one inner list with one table, and sendMail reads only index 0 of the
            // outer list. Extra summaries must go into that inner list, or sendMail will not count
            // them.
            final ArrayList<ArrayList<Hashtable>> summaryDataList = new ArrayList<ArrayList<Hashtable>>();
            final ArrayList<Hashtable> keyVsValueList = new ArrayList<Hashtable>();
            final Hashtable keyVsValue = new Hashtable();
            // The listener's row count is used when present. Otherwise the count falls back to the
            // caller-supplied "exportCount".
            if (exportDS != null)
            {
                inputParamsForMail.put("outputstream", exportDS.getOutputStream());
                if (exportDS.getListener() != null)
                {
                    keyVsValue.put("count", exportDS.getListener().getExportRowCount());
                }
                else
                {
                    keyVsValue.put("count", inputParams.get("exportCount"));
                }
            }
            else
            {
                inputParamsForMail.put("outputstream", inputParams.get("outputStream"));
                keyVsValue.put("count", inputParams.get("exportCount"));
            }
            keyVsValue.put("DOMAIN_NAME", inputParams.get("DOMAIN_NAME"));
            keyVsValueList.add(keyVsValue);
            summaryDataList.add(keyVsValueList);
            inputParamsForMail.put("summaryDataList", summaryDataList);
            inputParamsForMail.put("reportName", inputParams.get("reportName"));
            inputParamsForMail.put("ZipPassword", password);
            inputParamsForMail.put("tempFolder", inputParams.get("tempFolder"));
            inputParamsForMail.put("rb", inputParams.get("rb"));
            // The export stream is closed before sendMail runs, so the file on disk is complete
            // before it is attached. It must be a FileOutputStream or the cast throws
            // ClassCastException. Closing a FileOutputStream a second time, here or later in
            // sendMail, has no effect.
            try {
	              if(exportDS!=null) {
	            	   outputStream = (FileOutputStream)exportDS.getOutputStream();
	              }
	             else {
	            	 outputStream = (FileOutputStream)inputParams.get("outputStream");
	             }
                   outputStream.close();
	       } catch(IOException e) {
		    throw new RuntimeException(e);
	       } finally {
			   try {
			        outputStream.close();
		        } catch(IOException e) {
			     throw new RuntimeException(e);
		        }
	       }
            sendMail(inputParamsForMail);
        }
    }

    /**
     * Sends the report mail. Whatever happens, the finally block closes the stream, removes the
     * per-request temp folder and writes a JSON status to the writer. Any exception in the body is
     * caught and printed, so the caller gets the initial "sending failed" message with type
     * "Error".
     */
    public static void sendMail(Hashtable inputParams)
    {
        String messageType = "Error";
        // rb is a shared static field that parseMacro also reads. It must be assigned here before
        // parseMacro is called, and concurrent calls overwrite it for each other.
        rb = (AdventNetResourceBundle) inputParams.getOrDefault("rb",ResourceBundleMgr.getInstance().getBundle());

       String statusMessage = rb.getString("admp.reports.schedule_report.statmsg.sending_failed");
        String sts = "";

        PrintWriter writer = null;
        FileOutputStream outputstream = (FileOutputStream) inputParams.get("outputstream");
        Long loginId = (Long) inputParams.get("loginId");
        String tempFolder = (String) inputParams.get("tempFolder");
        // Per-request folder under server.home/temp/SendReportAsMail. It is deleted in the finally
        // block, so nothing placed here outlives this call.
        String storageDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail" + File.separator + tempFolder;
        String date = (String) inputParams.get("generatedAt");
        ArrayList<Hashtable> summaryDataList = ((ArrayList<ArrayList<Hashtable>>) inputParams.get("summaryDataList")).get(0);
        Integer objCount = new Integer(0);
        StringBuilder domainList = new StringBuilder();
        String content;
        String reportName = (String) inputParams.get("reportName");
        // Sums the counts and joins the domain names with a leading comma, which is then stripped.
        // For example, counts 5 and 7 with domains A and B give 12 and ",A,B", which becomes
        // "A,B". Every "count" must be a non-null Integer or the unboxing throws.
        for (Hashtable value : summaryDataList)
        {
            objCount = objCount + (Integer) value.get("count");
            domainList.append(",").append(value.get("DOMAIN_NAME"));
        }
        // On an empty builder this replace is a no-op.
        domainList.replace(0, 1, "");
        try
        {
            writer = (PrintWriter) inputParams.get("writer");
            StringBuilder mailIdStr = new StringBuilder();
            StringBuilder ccmailIdStr = new StringBuilder();
            ArrayList loginIds = new ArrayList();
            ArrayList ccloginIds = new ArrayList();
            String mailPriority = "";
            ArrayList mailId = new ArrayList();
            ArrayList ccmailId = new ArrayList();
            String subject = new String();
            String[] ids;
            String str;
            int i;
            Long id;

            content = new String();
            // The macro strings are not parsed. Later checks only look for resource-key text
            // inside them to decide whether to add the technician's or the admin's addresses.
            if (inputParams.containsKey("emailMacros"))
            {
                mailIdStr.append(inputParams.get("emailMacros"));
            }
            // Login ids are separated by semicolons. Each id is resolved to an address further
            // down.
            if (inputParams.containsKey("loginIds"))
            {
                str = (String) inputParams.get("loginIds");
                ids = str.split(";");
                loginIds.addAll(Arrays.asList(ids));
            }
            if (inputParams.containsKey("ccloginIds"))
            {
                str = (String) inputParams.get("ccloginIds");
                ids = str.split(";");
                ccloginIds.addAll(Arrays.asList(ids));
            }
            if (inputParams.containsKey("ccemailMacros"))
            {
                ccmailIdStr.append(inputParams.get("ccemailMacros"));
            }
            if (inputParams.containsKey("mailPriority"))
            {
                mailPriority = (String) inputParams.get("mailPriority");
            }
            if (inputParams.containsKey("customEmails"))
            {
                mailId.addAll(Arrays.asList((inputParams.get("customEmails").toString()).split(";")));
            }
            if (inputParams.containsKey("cccustomEmails"))
            {
                ccmailId.addAll(Arrays.asList((inputParams.get("cccustomEmails").toString()).split(";")));
            }

            subject = (String) inputParams.get("subject");
            content = (String) inputParams.get("content");
            String attachmentType = "FILES";

            final Hashtable mailInputParams = new Hashtable();

            mailInputParams.put("subject", subject);
            mailInputParams.put("content", content);
            final SimpleDateFormat format = DateTimeUtil.getDateFormat(loginId);
            Long time = System.currentTimeMillis();
            String genTime = format.format(new Date(time));
            final HashMap macroValues = new HashMap();
            // The result is keyed by loginId, and its value may hold several addresses separated
            // by commas.
            Hashtable hash = HelpdeskUtil.getEmailIdsOfTechnicians(new ArrayList(Arrays.asList(new Long[]
            { loginId })));
            String technicianName = HelpdeskUtil.getName(loginId);
            final JSONObject mailSettings = MailHandler.getMailSettings();
            macroValues.put(rb.getString("admp.workflow.notification.macros.actiontile"), rb.getString("admp.reports.dashboard.send_mail"));
            macroValues.put(rb.getString("admp.admin.notification_template.automation.action_time"), genTime);
            macroValues.put(rb.getString("admp.workflow.notification.macros.modifiername"), technicianName);

            if (hash.get(loginId) != null)
            {
                str = (String) hash.get(loginId);
                ids = str.split(",");

                if (mailIdStr.indexOf("admp.workflow.notification.macros.modifiername") != -1)
                {
                    for (i = 0; i < ids.length; i++)
                    {
                        	mailId.add(ids[i]);
                    }
                }
                if (ccmailIdStr.indexOf("admp.workflow.notification.macros.modifiername") != -1)
                {
                    for (i = 0; i < ids.length; i++)
                    {
                        	ccmailId.add(ids[i]);
                    }
                }
            }
            if (loginIds.size() != 0)
            {
                for (i = 0; i < loginIds.size(); i++)
                {
                    // A login id that is not numeric throws NumberFormatException. The outer catch
                    // swallows it, so the user sees the failure message.
                    id = Long.parseLong((String) loginIds.get(i));
                    hash = HelpdeskUtil.getEmailIdsOfTechnicians(new ArrayList(Arrays.asList(new Long[]
                    { id })));
                    if (hash.get(id) != null)
                    {
                        mailId.add((String) hash.get(id));
                    }
                }
            }
            if (ccloginIds.size() != 0)
            {
                for (i = 0; i < ccloginIds.size(); i++)
                {
                    id = Long.parseLong((String) ccloginIds.get(i));
                    hash = HelpdeskUtil.getEmailIdsOfTechnicians(new ArrayList(Arrays.asList(new Long[]
                    { id })));
                    if (hash.get(id) != null)
                    {
                        ccmailId.add((String) hash.get(id));
                    }
                }
            }

            if (mailSettings.has("ADMIN_MAIL_ID") && !mailSettings.isNull("ADMIN_MAIL_ID"))
            {
                str = (String) mailSettings.get("ADMIN_MAIL_ID");
                // ADMIN_MAIL_ID is split on commas, unlike the semicolon-separated custom lists.
                ids = str.split(",");

                if (mailIdStr.indexOf("admp.deleg.hdt_deleg.cre_role.action_name.admin") != -1)
                {
                    for (i = 0; i < ids.length; i++)
                    {
                        mailId.add(ids[i]);
                    }
                }
                if (ccmailIdStr.indexOf("admp.deleg.hdt_deleg.cre_role.action_name.admin") != -1)
                {
                    for (i = 0; i < ids.length; i++)
                    {
                            ccmailId.add(ids[i]);
                    }
                }
            }

            // Drop placeholder or empty addresses and note that some recipients had no mail address
            if ((mailId.size() > 0 && (mailId.contains("-") || mailId.contains(""))) || (ccmailId.size() > 0 && (ccmailId.contains("-") || ccmailId.contains(""))))
            {
                String address;
                int count = 0;
                for (i = 0; i < mailId.size(); i++)
                {
                    address = (String) mailId.get(i);
                    if (!address.equalsIgnoreCase("-") && !address.equalsIgnoreCase(""))
                    {
                        count++;
                    }
                    else
                    {
                    	    sts = rb.getString("admp.reports.error.requires_email.send_mail");
                        // Removing the entry shifts later elements down by one. Decrementing i
                        // re-checks the same index, so adjacent bad entries are both removed.
                        mailId.remove(i);
                        i--;
                    }
                }

                for (i = 0; i < ccmailId.size(); i++)
                {
                    address = (String) ccmailId.get(i);
                    if (!address.equalsIgnoreCase("-") && !address.equalsIgnoreCase(""))
                    {
                        count++;
                    }
                    else
                    {
                     		sts = rb.getString("admp.reports.error.requires_email.send_mail");
                        ccmailId.remove(i);
                        i--;
                    }
                }
                // This status is replaced further down by the outcome of the send. It only
                // survives if an exception skips that step.
                if (count == 0)
                {
                    messageType = "error";
                    statusMessage = rb.getString("admp.reports.error.requires_email.send_mail");
                }
            }
   
                // The macro keys are localized strings from rb, so they must match the macro text
                // in the template's language.
                macroValues.put(rb.getString("admp.reports.dashboard.report_name_macro"), reportName);
        
                macroValues.put(rb.getString("admp.reports.export.object_count_macro"),objCount);
                macroValues.put(rb.getString("admp.reports_export.pageheader.generated_at_macro"), date);
                macroValues.put(rb.getString("client.computermanagement.domainName"), domainList);

            // Only "subject" and "content" are parsed. Any other key put into mailInputParams
            // would also be processed as HTML content.
            final Hashtable parsedMacroResult = parseMacro(mailInputParams, macroValues);
            final Hashtable mailSenderSettings = new Hashtable();
            mailSenderSettings.put("MAIL_SUBJECT", parsedMacroResult.get("subject"));
            mailSenderSettings.put("MAIL_CONTENT", parsedMacroResult.get("content"));
            ArrayList fileList = null;
            // For zip exports the attachment is always the fixed file ADMPReport.zip in
            // storageDir. fileExtension must be non-null, or this throws before the mail is sent.
            if (((String) inputParams.get("fileExtension")).equalsIgnoreCase("zip"))
            {
                fileList = new ArrayList();
                attachmentType = "ZIP";
                fileList.add(storageDir + File.separator + "ADMPReport.zip");
            }
            mailSenderSettings.put("ATTACHMENT_TYPE", attachmentType);

            Map<String, String> acKnowledge = SendMailAPI.sendAttachedMail(mailId, ccmailId, mailPriority, null, "", storageDir, (String) inputParams.get("exportFileName"), (String) inputParams.get("ZipPassword"), null, rb, mailSenderSettings, null, null, "HTML", false, Boolean.valueOf(false), fileList);
            String stsmsg = acKnowledge.get("STATUS");
            // The send counts as a success only if STATUS equals this resource key, ignoring case.
            // A null STATUS throws and is reported as a failure.
            Boolean status = (stsmsg.equalsIgnoreCase("admp.reports.schedule_report.statmsg.successfully_sent"));
            // CC addresses are merged into mailId only after sending, so the audit records every
            // recipient in a single list.
            for (i = 0; i < ccmailId.size(); i++)
            {
                mailId.add(ccmailId.get(i));
            }
            NotificationHistoryAuditUtil.auditNotificationHistory((String) inputParams.get("templateName"), NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, "Reports", loginId, (String) inputParams.get("DOMAIN_NAME"), (String) inputParams.get("reportName"), acKnowledge, mailId);
            if (status)
            {
                messageType = "success";
                // sts holds the "requires email" note when any blank or "-" address was dropped.
                // The empty string literal adds nothing to the result.
                statusMessage = rb.getString("admp.common.text.mail_sent_success") + "" + sts;
            }
            else
            {
                messageType = "error";
                statusMessage = rb.getString("admp.reports.schedule_report.statmsg.sending_failed") + "" + sts;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // A null stream or writer throws NullPointerException here. That exception is not
                // an IOException, so it escapes this handler, and the temp folder cleanup or
                // status output may not run.
                outputstream.flush();
                outputstream.close();
                ReportHandler.deleteExportedFiles(storageDir);
                // deleteExportedFiles runs first, then the whole folder is removed, including the
                // zip attachment.
                FileUtils.deleteDirectory(new File(storageDir));
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("status", messageType);
                jsonObj.put("message", statusMessage);
                jsonObj.put("additionalCssClass", "admp-top-0");
                jsonObj.put("show", true);
                writer.print(jsonObj);
                writer.close();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Replaces macros in each entry of content. The subject gets plain substitution. All other
     * entries get HTML-escaped values and are then sanitized, because they are sent as HTML. This
     * uses the static rb, so sendMail or the caller must set it first.
     */
    public static Hashtable<String, String> parseMacro(Hashtable<String, String> content, HashMap valueForMacros)
    {
        ArrayList allMacros;
        final Hashtable<String, String> output = new Hashtable<String, String>();
        final NotificationTemplate notificationTemplate = new NotificationTemplate();

        for (Map.Entry<String, String> val : content.entrySet())
        {
            String message = val.getValue();
            allMacros = new ArrayList();
            allMacros.addAll(notificationTemplate.getAllMacros(message));
            if (val.getKey().equalsIgnoreCase("subject"))
            {
                message = StrUtil.replaceMacros(valueForMacros, message, rb);
            }
            else
            {
                message = StrUtil.replaceMacrosWithHTMLEscape(valueForMacros, message, rb);
                message = CommonUtil.checkAndSanitizeHTML(message);
            }
            output.put(val.getKey(), message);
        }
        return output;
    }
}
