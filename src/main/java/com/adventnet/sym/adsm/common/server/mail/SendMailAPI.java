/*
 * Builds and sends report, alert and test mail through JavaMail. The sendAttachedMail overloads
 * fill in defaults and all end in the seventeen-argument version. That version reads the server
 * settings from MailHandler and decides whether reports go as a download link, as attached files
 * or zip, or as inline HTML. It then builds a "related" multipart and an SMTP Session. The
 * Session-based sendMail turns away recipients in the blocked domain, sends, and on failure maps
 * the exception to a status map of resource keys. It may also re-send to the addresses reported
 * valid but unsent, bounded by the shared retryCounter that every entry point resets first. A
 * separate HashMap-driven sendMail serves alert mail and records per-object audit status in a
 * caller-supplied table.
 */
package com.adventnet.sym.adsm.common.server.mail;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.AuditSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless utility: every member is static, and the only mutable state is the retry counter
 * shared by all callers.
 */
public class SendMailAPI {

    /**
     * Shared logger for settings, recipient lists, resend decisions and token failures.
     */
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
     * Counts re-sends made by the Session-based sendMail after a failure. Each public entry point
     * sets it to 0 just before its send, and sendMail re-sends only while it is below 3. A fresh
     * send therefore gets at most three recursive attempts. Because the field is static, every
     * concurrent caller shares the count.
     */
    private static int retryCounter = 0;

    /**
     * Domain fragment blocked as a recipient. The single-address check matches it as a
     * case-insensitive substring. The domain-name check compares it exactly, ignoring case.
     */
    private static final String ZOHOCORP_DOMAIN = "examplecorp";


    /**
     * Entry point for scheduled reports. It fetches the export password for the login and the
     * schedule's mail settings, and adjusts the attachment type when a password exists. It then
     * delegates with the default zip name and the "html" subtype. Example traces with a password
     * set: type "files" on a csv schedule becomes ZIP; "files" on a pdf schedule becomes ZIP and
     * then FILES; "inlinehtml" on a pdf schedule becomes FILES; "LINK" is left alone.
     */
    public static Map<String, String> sendAttachedMail(ArrayList mailIds, String scheduleName, String makDirectory,
            Long scheduleId, AdventNetResourceBundle rb, String tableName, ArrayList reportIds, ArrayList emptyReports,
            Long loginId, ArrayList fileList) {

        // A non-empty password later blocks inline HTML in sendInlineMail and is passed to the zip
        // step that runs when a link is sent instead.
        String zipPassword = PasswordUtil.getExportFilePassword(loginId);
        // sendMailWithLinks also recognises this exact name when it builds a path relative to the
        // audit-data folder.
        String defaultScheduleAttachmentName = "admp-reports.zip";
        Hashtable mailSenderSettings = new Hashtable();
        // Without a schedule id the settings stay an empty table. The main method then finds no
        // subject, content or type, and falls back to the bundle text and a download link.
        if (scheduleId != null) {
            mailSenderSettings = SchedulerUtil.getMailSendingSettings(scheduleId, tableName);
            // Attachment types are only rewritten when a password exists, so that protected output
            // goes out zipped or as separate PDF files.
            if (zipPassword != null && !zipPassword.equals("")) {
                if (mailSenderSettings.get("ATTACHMENT_TYPE") != null) {
                    String attachType = (String) mailSenderSettings.get("ATTACHMENT_TYPE");
                    // Anything other than a link or inline HTML, including an empty type, is
                    // forced to ZIP.
                    if (attachType.equals("") || (!attachType.equalsIgnoreCase("LINK") && !attachType.equalsIgnoreCase("inlinehtml"))) {
                        mailSenderSettings.put("ATTACHMENT_TYPE", "ZIP");
                    }
                    // This test uses the type read before the rewrite above. A pdf or PDF_summary
                    // report therefore ends up as FILES even when that rewrite just set ZIP,
                    // unless the original type was LINK or ZIP.
                    if (!attachType.equalsIgnoreCase("LINK") && !attachType.equalsIgnoreCase("ZIP") && (SchedulerUtil.getReportType(scheduleId).equalsIgnoreCase("pdf")||AuditSchedulerUtil.getReportType(scheduleId).equalsIgnoreCase("PDF_summary"))) {
                        mailSenderSettings.put("ATTACHMENT_TYPE", "FILES");
                    }
                }
                else {
                    // A password with no configured type always means ZIP.
                    mailSenderSettings.put("ATTACHMENT_TYPE", "ZIP");
                }
            }
        }
        // Passes "html" so the body text is sent as HTML rather than plain text.
        return sendAttachedMail(mailIds, scheduleName, makDirectory, defaultScheduleAttachmentName, zipPassword, scheduleId,
            rb, mailSenderSettings, reportIds, emptyReports, "html", fileList);
    }
    
    /**
     * Same as the previous overload with no explicit file list, so attachments and links come from
     * the report directory.
     */
    public static Map<String, String> sendAttachedMail(ArrayList mailIds, String scheduleName, String makDirectory,
        Long scheduleId, AdventNetResourceBundle rb, String tableName, ArrayList reportIds, ArrayList emptyReports,
        Long loginId) {
        return sendAttachedMail(mailIds, scheduleName, makDirectory, scheduleId, rb, tableName, reportIds, emptyReports, loginId, null);
    }

    /**
     * Convenience form with no report lists. It ends in the plain-text subtype through the next
     * overload.
     */
    public static Map<String, String> sendAttachedMail(ArrayList mailIds, String scheduleName, String makDirectory,
            String attachmentName, String zipPassword, Long scheduleId, AdventNetResourceBundle rb,
            Hashtable mailSenderSettings) {
        return sendAttachedMail(mailIds, scheduleName, makDirectory, attachmentName, zipPassword, scheduleId, rb,
            mailSenderSettings, null, null);
    }    
    
    /**
     * Fills the "plain" subtype and no file list. Callers that want HTML bodies must use an
     * overload that takes subType.
     */
    public static Map<String, String> sendAttachedMail(ArrayList mailIds, String scheduleName, String makDirectory,
            String attachmentName, String zipPassword, Long scheduleId, AdventNetResourceBundle rb,
            Hashtable mailSenderSettings, ArrayList reportIds, ArrayList emptyReports) {
        return sendAttachedMail(mailIds, scheduleName, makDirectory, attachmentName, zipPassword, scheduleId, rb,
            mailSenderSettings, reportIds, emptyReports, "plain", null);
    }

    /**
     * Adds no CC list, priority or extension filter. It sends as a non-notification with no forced
     * empty-report flag.
     */
    public static Map<String, String> sendAttachedMail(ArrayList mailIds, String scheduleName, String makDirectory,
            String attachmentName, String zipPassword, Long scheduleId, AdventNetResourceBundle rb,
            Hashtable mailSenderSettings, ArrayList reportIds, ArrayList emptyReports, String subType, ArrayList fileList) {
        return sendAttachedMail(mailIds, null, null, null, scheduleName, makDirectory, attachmentName, zipPassword,
            scheduleId, rb, mailSenderSettings, reportIds, emptyReports, subType, false, Boolean.valueOf(false), fileList);
    }

    
    /**
     * Like the previous overload but passes the caller's flag for reports known to be empty. That
     * flag suppresses links and attachments in the main method.
     */
    public static Map<String, String> sendAttachedMail(ArrayList mailIds, String scheduleName, String makDirectory,
        String attachmentName, String zipPassword, Long scheduleId, AdventNetResourceBundle rb,
        Hashtable mailSenderSettings, ArrayList reportIds, ArrayList emptyReports, Boolean isAdvEmptyReport, String subType, ArrayList fileList) {
    return sendAttachedMail(mailIds,null, null, null, scheduleName, makDirectory, attachmentName, zipPassword,
        scheduleId, rb, mailSenderSettings, reportIds, emptyReports,subType, false, isAdvEmptyReport, fileList);
    }

    /**
     * Main report mailer. It resolves subject and body, handles empty reports, and adds a link,
     * inline HTML, files or a zip to a "related" multipart. It then builds a Session, with an
     * authenticator only when SMTP auth is on, and sends through the Session-based sendMail. Any
     * exception along the way yields a map whose only entry is STATUS with the sending-failed key.
     */
    public static Map<String, String> sendAttachedMail(ArrayList mailIds, ArrayList ccMailList, String mailPriority,
        String fileExtn, String scheduleName, String makDirectory, String attachmentName, String zipPassword,
        Long scheduleId, AdventNetResourceBundle rb, Hashtable mailSenderSettings, ArrayList reportIds,
        ArrayList emptyReports, String subType, boolean isNotification, Boolean isAdvEmptyReport, ArrayList fileList) {
        // Replaced by the map sendMail returns. It is cleared in the catch block so that a failure
        // leaves only the failure STATUS.
        Map<String, String> mailStatusMap = new Hashtable<>();
        Boolean msgSend = Boolean.FALSE;
            try {
            // Each setting defaults to an empty string when absent, so the authenticator later
            // receives "" rather than null.
            JSONObject serverProps = MailHandler.getMailSettings();
            String from = serverProps.optString("FROM_MAIL_ID", "");
            String mailUserName = serverProps.optString("USER_NAME", "");
            String mailPassword = serverProps.optString("PASSWORD", "");
            // When modern SMTP auth is on, the password read here is swapped for an OAuth token
            // just before the Session is built.
            boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
            String host = serverProps.optString("SERVER_NAME","");
            Properties mailProperties = MailServerUtil.getMailProperties(serverProps, false);
                reportLogger.log(Level.INFO, "MailServer :"+host+", From: " + from + ", mailId :" + mailIds);
            String subject = null;
            String message = null;
            String localFile = null;
            String attachName = null;
            String attachType = "";
            boolean sendAsLink = false;
            boolean sendAsAttachMent = false;
            String emptyReportMsg = "";
            // The local host name is the link host unless the cluster share rule or a load-balance
            // URL overrides it in sendMailWithLinks.
            InetAddress addr = InetAddress.getLocalHost();
            String hostName = addr.getHostName();

            // Callers may pass null settings, which leaves subject, message and type null for the
            // defaults below.
            if (mailSenderSettings != null) {
                subject = (String) mailSenderSettings.get("MAIL_SUBJECT");
                message = (String) mailSenderSettings.get("MAIL_CONTENT");
                attachType = (String) mailSenderSettings.get("ATTACHMENT_TYPE");
            }
            // A schedule name marks a report mail. Without one, the mail is a test mail with
            // bundle text, and no link or attachment flags are set.
            if (scheduleName != null) {
                // Notifications keep an empty subject as it is. Report mails fall back to the
                // bundle title followed by " - " and the schedule name.
                if (!isNotification && (subject == null || subject.equalsIgnoreCase(""))) {
                    subject = rb.getString("admp.reports.schedule_reports.scheduler_creation.AD_reports") + " - " + scheduleName;
                }
                if (message == null || message.equalsIgnoreCase("")) {
                    message = getMailMessage(rb);
                }
                // An explicit IS_SEND_LINK flag always wins. Otherwise a missing, empty or LINK
                // type means a link is sent.
                if (mailSenderSettings.get("IS_SEND_LINK") != null) {
                    sendAsLink = (Boolean) mailSenderSettings.get("IS_SEND_LINK");
                }
                else if (attachType == null || attachType.equalsIgnoreCase("") || attachType.equalsIgnoreCase("LINK")) {
                    sendAsLink = true;
                }
                // IS_ATTACHMENT likewise overrides the type. Otherwise only FILES or ZIP,
                // case-insensitive, turn attachments on.
                if (mailSenderSettings.get("IS_ATTACHMENT") != null) {
                    sendAsAttachMent = (Boolean) mailSenderSettings.get("IS_ATTACHMENT");
                }
                else if (attachType != null && (attachType.equalsIgnoreCase("files") || attachType.equalsIgnoreCase("zip"))) {
                	sendAsAttachMent=true;
                }
                // Example for a local directory on Windows: C:\reports\r1 with admp-reports.zip
                // becomes C:\reports\r1\admp-reports.zip, and then C:/reports/r1/admp-reports.zip
                // after the slash swap. UNC paths keep backslashes and gain one only when missing.
                if (SmbjUtil.isValidUNCPath(makDirectory, true)) {
                    localFile = makDirectory + (makDirectory.endsWith("\\") ? "" : "\\") + attachmentName;
                }
                else {
                    localFile = makDirectory + File.separator + attachmentName;
                    localFile = localFile.replace("\\", "/");
                }
                reportLogger.log(Level.INFO, "localFile :" + localFile);
            }
            else {
                // Test mail: fixed bundle subject and content; empty-report handling below can
                // still change the message.
                subject = rb.getString("admp.reports.sched_reports.sch_create.test_mail");
                message = rb.getString("admp.reports.sched_reports.sch_create.test_mail_content");
            }


            MimeBodyPart messageBodyPart = new MimeBodyPart();
            // When every requested report is empty (equal list sizes) or the flag is set, links
            // and attachments are dropped and the body becomes the no-report text. Example: 3
            // report ids with 1 empty report instead appends a note naming the empty report.
            if (emptyReports != null || isAdvEmptyReport) {
                if ((emptyReports != null && emptyReports.size() == reportIds.size()) || isAdvEmptyReport) {
                    sendAsLink = false;
                    sendAsAttachMent = false;
                    message = rb.getString("admp.reports.schedule_reports.scheduler.info.no_report_available");
                }
                else if (emptyReports.size() > 0) {
                    emptyReportMsg = MessageFormat.format(rb.getString("admp.reports.schedule_reports.scheduler.info.note_following_reports_have_no_data"), emptyReports);
                }
            }
            // With an explicit file list, the first entry alone decides the linked file name and
            // folder. Otherwise the default zip in the report directory is linked.
            if (sendAsLink) {
            	if(fileList!=null) {
            		String fileName,dir;
            		if (SmbjUtil.isValidUNCPath(makDirectory, true)) {
                		// On a share, the name comes from the SMB file information and falls back
                		// to the text after the last backslash. The handle is closed before the
                		// folder is cut from the UNC path.
                		com.hierynomus.smbj.share.File file = SmbjUtil.getSmbJFile((String)fileList.get(0),"",false,false);
                		fileName = file.getFileInformation().getNameInformation();
                		String filePath = file.getUncPath();
                		if(fileName==null || fileName.isEmpty())
                			fileName = filePath.substring(filePath.lastIndexOf("\\")+1);
                		file.close();
                		dir = filePath.substring(0,filePath.lastIndexOf("\\"));
                	}else {
                		File file = new File( (String)fileList.get(0) ); 
                		fileName = file.getName(); 
                		dir = file.getParent(); 
                	}
                	// Passes false so no zip is built here; the link points at the file as it
                	// already exists.
                	message = sendMailWithLinks(fileName, zipPassword, dir, hostName, rb,
                			message, (String)fileList.get(0), false);
            	}
            	else {
            		message = sendMailWithLinks(attachmentName, zipPassword, makDirectory, hostName, rb, message, localFile, false);
            	}
            }
            // The empty-report note follows the link text so both appear in the body.
            if (!emptyReportMsg.equals("")) {
                message = message + emptyReportMsg;
            }
            JSONArray inlineImageArr= new JSONArray();
            // The returned text replaces the message, and the array it fills is handed to
            // attachInlineImageContents once the body parts are in place.
            message = MsgObject.getInlineImageDetails(message, inlineImageArr);
            // Encodes with the JVM default encoding and the subtype chosen by the overloads,
            // "html" or "plain".
            messageBodyPart.setText(message, System.getProperty("file.encoding"), subType);
            // "related" lets cid: references in the HTML, such as the cid:logo written by the
            // inline helpers, resolve to sibling parts.
            Multipart multipart = new MimeMultipart("related");
            // Inline HTML turns attachments off. The helper adds its own body parts, so the text
            // part built above is not added; the helper receives the message string instead.
            if (attachType != null && attachType.equalsIgnoreCase("inlinehtml")) {
                sendAsAttachMent = false;
                if (SmbjUtil.isValidUNCPath(makDirectory, true)) {
                    // An empty file list is passed as null so the helper falls back to reading the
                    // whole directory.
                    sendInlineMailWithSmb(attachmentName, zipPassword, makDirectory, hostName, rb, message, localFile, multipart, fileList!=null && !fileList.isEmpty() ? fileList : null);
                }
                else {
                    sendInlineMail(attachmentName, zipPassword, makDirectory, hostName, rb, message, localFile, multipart, fileList!=null && !fileList.isEmpty() ? fileList : null);
                }
            }
            else {
                multipart.addBodyPart(messageBodyPart);
            }

            // Runs after the body parts exist, so image parts follow the HTML they belong to.
            MsgObject.attachInlineImageContents((MimeMultipart) multipart, inlineImageArr);
                if (sendAsAttachMent) {
                if (SmbjUtil.isValidUNCPath(makDirectory, true)) {
                    // Share folders are attached by SmbjUtil, which receives the type, the
                    // notification flag and the schedule name.
                    SmbjUtil.addSMBAttachementToMail(makDirectory, fileList, attachType, isNotification, scheduleName, multipart);
                }
                else {
                    // FILES attaches every file from the explicit list, or every file in the
                    // directory. When fileExtn is given, the filter upper-cases each name before
                    // endsWith, so the extension must be upper case, for example ".PDF".
                    if (attachType.equalsIgnoreCase("FILES")) {
                        File[] fList;
                        if(fileList!=null) {
                        	fList = new File[fileList.size()];
                        	for(int i=0;i<fileList.size();i++) {
                        		fList[i] = new File((String)fileList.get(i));
                        	}
                        }
                        else 
                        {
                        	File cpFile = new File(makDirectory);
                            if (fileExtn != null) {
                                fList = cpFile.listFiles(new FilenameFilter() {
                                    public boolean accept(File dir, String name) {
                                        return name.toUpperCase().endsWith(fileExtn);
                                    }
                                });
                            }
                            else {
                                fList = cpFile.listFiles();
                            }
                        }
                        for (int i = 0; i < fList.length; i++) {
                            // Names are B-encoded in the JVM default charset, and any name ending
                            // in .zip is skipped so the bundle zip is not attached twice.
                            attachName = MimeUtility.encodeText(fList[i].getName(), System.getProperty("file.encoding"), "B");
                            if (!attachName.toLowerCase().endsWith(".zip")) {
                                messageBodyPart = new MimeBodyPart();
                                FileDataSource source = new FileDataSource(fList[i]);
                                messageBodyPart.setDataHandler(new DataHandler(source));
                                messageBodyPart.setFileName(attachName);
                                multipart.addBodyPart(messageBodyPart);
                            }
                        }
                    }  
                    else if (attachType.equalsIgnoreCase("ZIP")) {
                    	String attName;
                    	if(fileList!=null) {
                    		localFile = (String)fileList.get(0);
                    		File file = new File(localFile);
                    		attName = MimeUtility.encodeText(file.getName(), System.getProperty("file.encoding"), "B");
                    	}
                    	else {
                    		attName = "AuditReport.zip";
                    		if (!isNotification) {
                                attName = MimeUtility.encodeText(scheduleName + ".zip", System.getProperty("file.encoding"), "B");
                            }
                    		localFile = makDirectory + File.separator + attachmentName;
                    	}
                    	messageBodyPart = new MimeBodyPart();
                        FileDataSource source = new FileDataSource(localFile);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(attName);
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
                }
            // A failed token fetch is only logged. The stored password is then used as it is.
            if (isModerAuth) {
                try {
                    String authToken = MailServerUtil.getSMTPAuthToken(serverProps);
                    if (authToken != null) {
                        mailPassword = authToken;
                    }
                }
                catch (Exception e) {
                    reportLogger.log(Level.SEVERE, "Unable to get SMTPOAuthToken....  ", e);
                }
            }
            Session session = null;
            // The property is parsed with Boolean.valueOf, so only "true" in any case enables the
            // authenticator.
            if (Boolean.valueOf(mailProperties.getProperty("mail.smtp.auth"))) {
                Authenticator auth = new SMTPAuthenticator(mailUserName, mailPassword);
                session = Session.getInstance(mailProperties, auth);
            }
            else {
                session = Session.getInstance(mailProperties);
            }
            
                session.setDebug(false);
                // Resets the shared counter so the recursive re-sends in sendMail get their full
                // three attempts.
                retryCounter=0;
                mailStatusMap = sendMail(session, from, mailIds, ccMailList, mailPriority, subject, multipart);            
            }
            catch (Exception e) {
                e.printStackTrace();
                mailStatusMap.clear();
                mailStatusMap.put("STATUS", "admp.reports.schedule_report.statmsg.sending_failed");
            }
        return mailStatusMap;
    }

    
    /**
     * Returns the logo path, width and height. The defaults (bundled logo, -1 sizes) are
     * overridden by the first SystemUtility row when the table has one. Any failure is printed and
     * the table comes back holding only the entries put before it, which can be none.
     */
    public static Hashtable getPageProps() {
        Hashtable hash = new Hashtable();
        try {
            String imageName = "emberapp/assets/images/logo.png";
            String imageWidth = "-1";
            String imageHeight = "-1";

            DataObject dObj = CommonUtil.getCachedPersistence().get("SystemUtility", (Criteria) null);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("SystemUtility");
                imageName = (String) r.get("LOGO_PATH");
                imageWidth = (String) r.get("LOGO_WIDTH");
                imageHeight = (String) r.get("LOGO_HEIGHT");
            }
            if (imageName.startsWith("images/logos/")) {
                imageName = "images/logos/" + imageName.substring(13, imageName.length());
            }

            hash.put("LOGO_PATH", imageName);
            // Width and height are stored as Integer parsed from the strings; a non-numeric value
            // ends in the catch block.
            hash.put("LOGO_WIDTH", new Integer(imageWidth));
            hash.put("LOGO_HEIGHT", new Integer(imageHeight));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Puts the message and each non-zip report file into one HTML body part when their total size
     * is under 15 MB and no export password is set. Embedded data-URI images are replaced by a
     * cid:logo reference, and the logo is added as an inline part. Otherwise a download link is
     * added instead. Errors are printed, not thrown, so the multipart may be left without a body.
     */
    public static void sendInlineMail(String attachmentName, String zipPassword, String makDirectory, String hostname, AdventNetResourceBundle rb, 
        String message, String localfile, Multipart multipart, ArrayList fileList) {
        // An explicit list decides the files; otherwise every entry in the directory is read.
        File[] fList;
        if(fileList!=null) {
        	fList = new File[fileList.size()];
        	for(int i=0;i<fileList.size();i++) {
        	     fList[i] = new File((String)fileList.get(i));
        	}
        }
        else {
        	File file = new File(makDirectory);
            fList = file.listFiles();
        }
		// The message stream goes first, so in the combined body the text precedes the report
		// HTML.
		ArrayList<InputStream> isarr = new ArrayList<InputStream>();
		SequenceInputStream sis = null;
		int size = 0;
        int twoPTen = 1024;
        int maxMailSizeMB = 15;
        String inlinemsg= message;
        try {
        	InputStream stream = new ByteArrayInputStream(inlinemsg.getBytes("UTF-8"));
            isarr.add(stream);
            // Sizes are summed in whole KB and then divided to whole MB. Example: three
            // 6,000,000-byte files give 5859 KB each, 17577 KB in total and 17 MB, which is not
            // under 15, so a link is sent. Files under 1024 bytes add nothing.
            for (int i = 0; i < fList.length; i++) {
                if (!(fList[i].getName().toLowerCase().endsWith("zip"))) {
                    size += (fList[i].length() / twoPTen);
                }
            }
            size /= twoPTen;
            boolean dataAvailable = false;
            // Inlining needs both a small size and no password. Either failing leads to the link
            // branch below.
            if (size < maxMailSizeMB && (zipPassword==null || zipPassword.isEmpty())) {
                Hashtable logoDetails = getPageProps();
                String logoPath = (String) logoDetails.get("LOGO_PATH");
                // The logo is read from the server's webapp folder, using the path from
                // getPageProps.
                logoPath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "adsm" + File.separator
                    + logoPath;

                for (int i = 0; i < fList.length; i++) {
                    if (!(fList[i].getName().toLowerCase().endsWith("zip"))) {
                        dataAvailable = true;
                        // Each report gets its own temporary file, mailSend plus its index plus
                        // .html, in the same directory. The source is read by name from that
                        // directory.
                        String tempFile = makDirectory + File.separator + "mailSend" + i + ".html";
                        String sourceFile = makDirectory + File.separator + fList[i].getName();
                        // readAllLines decodes as UTF-8, and the rewrite is written back as UTF-8
                        // to match the charset in the part header.
                        List<String> lines = Files.readAllLines(Paths.get(sourceFile));
                        Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
                        for (int j = 0; j < lines.size(); j++) {
                            // Embedded data-URI images are swapped for the inline logo part
                            if (lines.get(j).contains("<img src=\"data:image/")) {
                                String data = lines.get(j);
                                int index1 = data.indexOf("<img");
                                // Example: for ab<img src="data:image/png;base64,x" />cd, index1
                                // is 2 and index2 lands on the closing '>'. Copying resumes after
                                // it, so the whole tag is replaced and "cd" is kept.
                                int index2 = data.indexOf("/>", index1) + 1;
                                StringBuilder newData = new StringBuilder();
                                for (int k = 0; k < index1; k++) {
                                    newData.append(data.charAt(k));
                                }
                                // cid:logo matches the Content-ID <logo> given to the logo part
                                // added below.
                                newData.append("<img src=\"cid:logo\" alt=\"logo_\" height=\"45\" style=\"margin: 0; border: 0; padding: 0; display: block;\" />");
                                for (int k = index2 + 1; k < data.length(); k++) {
                                    newData.append(data.charAt(k));
                                }
                                lines.set(j, newData.toString());
                            }
                            writer.write(lines.get(j) + System.getProperty("line.separator"));
                        }
                        writer.close();
                        File streamInput = new File(tempFile);
                        isarr.add(new FileInputStream(streamInput));
                    }
                }
                // The streams are read one after another as a single stream.
                Enumeration enu = Collections.enumeration(isarr);
                sis = new SequenceInputStream(enu);
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                // This constructor reads the whole stream into memory at once, which is why the
                // temporary files can be deleted below.
                ByteArrayDataSource bads = new ByteArrayDataSource(sis, "application/octet-stream");
                DataHandler dh = new DataHandler(bads);
                messageBodyPart.setDataHandler(dh);
                // Overrides the octet-stream type with HTML in UTF-8 so clients render the body.
                messageBodyPart.setHeader("content-type", "text/html; charset=UTF-8");
                multipart.addBodyPart(messageBodyPart);
                // The logo part is added only if at least one non-zip file was inlined, since only
                // those contain the cid reference.
                if (dataAvailable) {
                    messageBodyPart = new MimeBodyPart();
                    DataSource fds = new FileDataSource(logoPath);
                    String subtype = FilenameUtils.getExtension(logoPath);
                    messageBodyPart.setDataHandler(new DataHandler(fds));
                    messageBodyPart.setHeader("Content-ID", "<logo>");
                    messageBodyPart.addHeader("Content-Type", "image/" + subtype);
                    // The full local path is used as the part's file name.
                    messageBodyPart.setFileName(logoPath);
                    messageBodyPart.setDisposition("inline");
                    multipart.addBodyPart(messageBodyPart);
                }
                // Removes the temporary copies, which are no longer needed once the data source
                // holds their bytes.
                for (int i = 0; i < fList.length; i++) {
                    if (!(fList[i].getName().toLowerCase().endsWith("zip"))) {
                        String tempFile = makDirectory + File.separator + "mailSend" + i + ".html";
                        Files.deleteIfExists(Paths.get(tempFile));
                    }
                }
            }
            else {
                // Link fallback. With a file list, the nine-argument form marks it as a list, so
                // no directory zip is built but the size-limit note is still added. Without one,
                // the directory is zipped with the password first.
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                String messageWithLink;
                if(fileList!=null) {
                	File file = new File( (String)fileList.get(0) );
            		String fileName = file.getName(); 
            		String dir = file.getParent(); 
            		messageWithLink = sendMailWithLinks(fileName, zipPassword, dir, hostname, rb, message, (String)fileList.get(0), true, true);
                }
                else {
                	messageWithLink = sendMailWithLinks(attachmentName, zipPassword, makDirectory, hostname, rb, message, localfile, true);
                }
                // Newlines become <br> because the part is declared as HTML.
                messageBodyPart.setContent(messageWithLink.replaceAll("\\n", "<br>"), "text/html;charset=UTF-8");
                multipart.addBodyPart(messageBodyPart);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closes every collected stream and the sequence stream, including on failure paths.
            try {
                if (!isarr.isEmpty()) {
                    for (InputStream is : isarr) {
                        if (is != null)
                            is.close();
                    }
                }
                if (sis != null) {
                    sis.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Delegates with isFileList false, so a size-limited local call zips the whole directory.
     */
    public static String sendMailWithLinks(String attachmentName, String password, String makDirectory, String hostname, AdventNetResourceBundle rb, 
        String message, String localfile, boolean fSizeLimit)
        {
            return sendMailWithLinks(attachmentName, password, makDirectory, hostname, rb, message, localfile, fSizeLimit, false);
        }
    
        /**
         * Appends a download sentence and URL to the message and returns it. The link targets
         * Report.do?methodToCall=downloadFromExternalLink with the encoded path. When fSizeLimit
         * is set, the folder is first zipped with the password (local folders only when not a file
         * list) and the inline-size note is appended. The host, port and protocol come from system
         * properties unless the cluster share rule or a load-balance URL replaces them.
         */
        public static String sendMailWithLinks(String attachmentName, String password, String makDirectory, String hostname, AdventNetResourceBundle rb,
                String message, String localfile, boolean fSizeLimit, boolean isFileList) {
            // connect.protocol must be set: anything other than "http", case-insensitive, selects
            // https.port.
            String protocol = System.getProperty("connect.protocol");
            String portNum = protocol.equalsIgnoreCase("http") ? System.getProperty("http.port") : System.getProperty("https.port");
            String path = System.getProperty("server.dir") + File.separator + "audit-data";
            // Share folders are zipped through SMB, and the local path gets forward slashes.
            // Errors here are printed and the link is still built from whatever values were
            // reached.
            if (SmbjUtil.isValidUNCPath(makDirectory, true)) {
                try {
                    if (fSizeLimit) {
                        SmbjUtil.makeZipwithSmb(makDirectory, password, null, null, null);
                        message = message + rb.getString("admp.reports.sched_reports.sch_create.inline_filesize_limit");
                    }
                    if (ClusterUtil.isClusteringEnabled()) {
                        // The regex is built from the platform separator. On Unix it is //.+/.*,
                        // so only double-slash share paths switch the link to the balancer's
                        // server name, port and protocol.
                        String sharePath = File.separator+ File.separator+ ".+"+ File.separator + ".*";
                        if (Pattern.matches(sharePath, makDirectory)) {
                        	// Server name, port and protocol are taken from the access-URL JSON,
                        	// replacing the local values.
                        	JSONObject balancer = com.calvodex.ads.fw.common.util.CommonUtil.getAccessUrlAsJSON();
                            hostname = balancer.getString("SERVER_NAME");
                            portNum = balancer.get("PORT").toString();
                            protocol = balancer.getString("PROTOCOL");
                        }
                    }
                    localfile = localfile.replace("\\", "/");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                File f = new File(makDirectory);
                String makDirectoryAbsolutePath = f.getAbsolutePath();    		
                File f1 = new File(path);
                String absolutePath = f1.getAbsolutePath();
    
                // Zipping is looked up by reflection and invoked as a static makeZip(directory,
                // password). Any failure is rethrown as an unchecked exception to the caller.
                if (fSizeLimit) {
                	if(!isFileList) {
                		try {
                            Class zipUtility = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ZipUtility");
                            Method m = zipUtility.getMethod("makeZip", String.class, String.class);
                            m.invoke(null, makDirectoryAbsolutePath, password);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                	}
                    message = message + rb.getString("admp.reports.sched_reports.sch_create.inline_filesize_limit");
                }
                // Example: /opt/app/audit-data/sched/42 with admp-reports.zip gives
                // audit-data/sched/42/admp-reports.zip. The +11 skips the ten letters of
                // "audit-data" plus the separator after them. This applies only to the default zip
                // name outside file lists.
                if (makDirectoryAbsolutePath.startsWith(absolutePath) && attachmentName.equalsIgnoreCase("admp-reports.zip") && !isFileList) {
                    localfile = "audit-data" + File.separator + makDirectory.substring(makDirectory.indexOf("audit-data") + 11) + File.separator
                        + attachmentName;
                    localfile=localfile.replace("\\", "/");
                }
                else if (ClusterUtil.isClusteringEnabled()) {
                	String sharePath = File.separator+ File.separator+ ".+"+ File.separator + ".*";
                	if(Pattern.matches(sharePath, makDirectoryAbsolutePath)) {
                		JSONObject balancer = com.calvodex.ads.fw.common.util.CommonUtil.getAccessUrlAsJSON();
                        hostname = balancer.getString("SERVER_NAME");
                        portNum = balancer.get("PORT").toString();
                        protocol = balancer.getString("PROTOCOL");
                	}
                }
            }
            try {
                // The path is URL-encoded as the query value. If UTF-8 is unsupported, the raw
                // path is used.
                localfile = "Report.do?methodToCall=downloadFromExternalLink&path=" + URLEncoder.encode(localfile, "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                localfile = "Report.do?methodToCall=downloadFromExternalLink&path=" + localfile;
            }
    
            String str = rb.getString("admp.reports.sched_reports.sch_create.you_can_download_it_from");
            String urlStr = protocol + "://" + hostname + ":" + portNum + "/" + localfile;
            String loadBalanceUrl = CommonUtil.getLoadBalanceUrl();
            if (loadBalanceUrl != null && loadBalanceUrl.length() > 0) {
                urlStr = loadBalanceUrl + "/" + localfile;
            }
            try {
                // Rebuilding through the multi-argument URI constructor quotes characters not
                // allowed in a URI. On any failure the unprocessed string is appended instead.
                URL url = new URL(urlStr);
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
                    url.getRef());
                str += uri.toURL();
            }
            catch (Exception e) {
                e.printStackTrace();
                str += urlStr;
            }
            message = message + str;
    
            return message;
        }

        /**
         * Sends without CC or priority headers; the recursive re-send uses this form.
         */
        public static Map<String, String> sendMail(Session ses1, String from, ArrayList mailIds, String subject, Multipart multipart) {
            return sendMail(ses1, from, mailIds, null, null, subject, multipart);
        }

    /**
     * Sends a prepared multipart to To and CC lists. Any address in the blocked domain fails the
     * whole mail before the server is contacted. Addresses that cannot be parsed are printed and
     * dropped. If none remain, nothing is sent and the returned map is empty. On a send failure,
     * the map comes from handleMailStatusMap, and valid unsent addresses are re-sent while
     * retryCounter is below 3.
     */
    public static Map<String, String> sendMail(Session ses1, String from, ArrayList mailIds, ArrayList ccMailList, String mailPriority,
        String subject, Multipart multipart) {
        Map<String, String> mailStatusMap = new Hashtable<>();
        if (isZohoDomainPresent(mailIds) || isZohoDomainPresent(ccMailList)) {
            mailStatusMap.put("STATUS", "admp.reports.schedule_report.statmsg.sending_failed");
            return mailStatusMap;
        }
        // Parsing each address separately keeps one bad entry from stopping the others.
        ArrayList toAddrList = new ArrayList();
        if (mailIds != null) {
            for (int i = 0; i < mailIds.size(); i++) {
                try {
                    InternetAddress addr = new InternetAddress(((String) mailIds.get(i)).trim());
                    toAddrList.add(addr);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ArrayList ccAddrList = new ArrayList();
        if (ccMailList != null) {
            for (int i = 0; i < ccMailList.size(); i++) {
                try {
                    InternetAddress addr = new InternetAddress(((String) ccMailList.get(i)).trim());
                    ccAddrList.add(addr);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
        // With no usable address in either list, no message is sent and the map stays empty,
        // without a STATUS entry.
        if (toAddrList.size() > 0 || ccAddrList.size() > 0) {
            MimeMessage msg = new MimeMessage(ses1);
            msg.setFrom(new InternetAddress(from));
            InternetAddress[] toInternetAddress = new InternetAddress[toAddrList.size()];
            for (int i = 0; i < toAddrList.size(); i++) {
                toInternetAddress[i] = (InternetAddress) toAddrList.get(i);
            }
            InternetAddress[] ccInternetAddress = new InternetAddress[ccAddrList.size()];
            for (int i = 0; i < ccAddrList.size(); i++) {
                ccInternetAddress[i] = (InternetAddress) ccAddrList.get(i);
            }
            if (toInternetAddress.length > 0) {
                msg.setRecipients(Message.RecipientType.TO, toInternetAddress);
            }
            if (ccInternetAddress.length > 0) {
                msg.setRecipients(Message.RecipientType.CC, ccInternetAddress);
            }
            // The subject is encoded in the JVM default charset, like the body text set by the
            // main mailer.
            msg.setSubject(subject, System.getProperty("file.encoding"));
            msg.setSentDate(new Date());
            msg.setContent(multipart);
            msg.setSentDate(new Date());
            // The same value goes into X-Priority and Importance so that different clients both
            // see it.
            if (mailPriority != null) {
                msg.setHeader("X-Priority", mailPriority);
                msg.setHeader("Importance", mailPriority);
            }
            Transport.send(msg);
            mailStatusMap.put("STATUS", "admp.reports.schedule_report.statmsg.successfully_sent");
        }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Collects the addresses the server reported as valid but unsent. They are the only
            // ones re-sent below.
            ArrayList validMailIds = handleSendFailedException(e);
			// May be a per-address map without STATUS when the failure lists individual addresses.
			mailStatusMap = handleMailStatusMap(e);
            reportLogger.log(Level.INFO, "Valid mail ids : " + validMailIds);
            // Each re-send raises the shared counter. A failure inside the re-send can re-send
            // again until the counter reaches 3.
            if(validMailIds != null && !validMailIds.isEmpty() && retryCounter<3){
                retryCounter++;
                sendMail(ses1, from, validMailIds, subject, multipart);
            }
        }
        return mailStatusMap;
    }

    /**
     * Delegates with no CC list and no priority.
     */
    public static Map<String, String> sendMail(ArrayList mailList, String subject, String message, AdventNetResourceBundle rb,
            Long requestId) {
        return sendMail(mailList,null, null, subject, message, rb, requestId);
    }

    /**
     * Sends one HTML body with no attachments. When requestId is given, the content is escaped by
     * EscapeUtil first. Blocked-domain recipients are rejected by a thrown exception, which the
     * catch turns into the failure status. Any other exception also gives that status, added to
     * whatever the map held.
     */
    public static Map<String, String> sendMail(ArrayList mailList, ArrayList ccMailList, String mailPriority, String subject, String message,
        AdventNetResourceBundle rb, Long requestId) {
        Map<String, String> mailStatusMap = new Hashtable<>();
		try{
            JSONObject serverProps = MailHandler.getMailSettings();
            String from = serverProps.optString("FROM_MAIL_ID", "");
            String mailUserName = serverProps.optString("USER_NAME", "");
            String mailPassword = serverProps.optString("PASSWORD", "");
			boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
            Properties mailProperties = MailServerUtil.getMailProperties(serverProps, false);
            Session session = null;
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			// Escaping depends only on requestId being non-null; its value is not used.
			if(requestId != null) {
				String html = EscapeUtil.getEscapedMailContent(message);
            	messageBodyPart.setContent(html, "text/html; charset=utf-8");
			} 
                else {
                messageBodyPart.setContent(message, "text/html; charset=utf-8");
            }
			Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
        if(isModerAuth){
			try{
			String authToken = MailServerUtil.getSMTPAuthToken(serverProps);
			if(authToken!=null)
				mailPassword = authToken;
			}catch(Exception e){
			reportLogger.log(Level.SEVERE,"Unable to get SMTPOAuthToken....  ",e);
            }
           }
        if (Boolean.valueOf(mailProperties.getProperty("mail.smtp.auth"))) {
                Authenticator auth = new SMTPAuthenticator(mailUserName, mailPassword);
                session = Session.getInstance(mailProperties, auth);
            }
            else {
                session = Session.getInstance(mailProperties);
            }
            
            session.setDebug(false);
            // Reset before sending so this mail gets the full re-send allowance.
            retryCounter = 0;
            if (isZohoDomainPresent(mailList) || isZohoDomainPresent(ccMailList)) {
                throw new Exception("Examplecorp domain is blocked");
            }
            mailStatusMap = sendMail(session, from, mailList, ccMailList, mailPriority, subject, multipart);
        } catch (Exception e) {
            e.printStackTrace();
            mailStatusMap.put("STATUS", "admp.reports.schedule_report.statmsg.sending_failed");
        }
        return mailStatusMap;
    }

    /**
     * Logs the addresses of a SendFailedException by category and returns the valid-unsent ones as
     * strings for a re-send. For any other exception it returns an empty list. The resend flag
     * only selects log lines.
     */
    private static ArrayList handleSendFailedException(Exception mex) {
        Exception ex = mex;
        boolean resend = false;
        ArrayList validMailIds = new ArrayList();
        do {
            if (ex instanceof SendFailedException) {
                StringBuffer error = new StringBuffer();
                SendFailedException sfex = (SendFailedException) ex;
                Address[] invalid = sfex.getInvalidAddresses();
                if (invalid != null) {
                    error.append("    ** Invalid Addresses");
                    for (int i = 0; i < invalid.length; i++) {
                        error.append("         " + invalid[i]);
                    }
                }
                Address[] validUnsent = sfex.getValidUnsentAddresses();
                if (validUnsent != null) {
                    error.append("\n    ** Valid Unsent Addresses");
                    for (int i = 0; i < validUnsent.length; i++) {
                        error.append("         " + validUnsent[i]);
                        // Only these addresses make it into the returned list; invalid and
                        // already-sent ones are logged only.
                        validMailIds.add(validUnsent[i].toString());
                    }
                    if (!resend && validUnsent.length > 0) {
                        reportLogger.log(Level.INFO, "Resending in Valid Unsent Address");
                        resend = true;
                    }
                }
                Address[] validSent = sfex.getValidSentAddresses();
                if (validSent != null) {
                    error.append("\n    ** Valid Sent Addresses");
                    for (int i = 0; i < validSent.length; i++) {
                        error.append("         " + validSent[i]);
                    }
                }
                reportLogger.log(Level.INFO, "The Error occurs in the SendFailedException is : " + error.toString());
                // A connection failure carries no address arrays, so it is recognised by its
                // message text and only logged.
                if (validUnsent == null && validSent == null && invalid == null && sfex.getMessage().indexOf("Could not connect to SMTP host") != -1) {
                    if (!resend) {
                        reportLogger.log(Level.INFO, "Resending in Could not connect to SMTP host ");
                        resend = true;
                    }
                    reportLogger.log(Level.INFO, "Could not connect to SMTP host error occurs");
                }
            }
            if (ex instanceof MessagingException) {
                ex = ((MessagingException) ex).getNextException();
                ex = null;
            }
            else if (ex instanceof IOException) { // Sometimes IOException occurs when server is down
                ex.printStackTrace();
                reportLogger.log(Level.INFO, "Network Failure or Mail Server Down " + ex.getMessage());
                if (!resend) {
                    reportLogger.log(Level.INFO, "Resending in Network Failure ");
                    resend = true;
                }
                ex = null;
            }
            else {
                reportLogger.log(Level.INFO, "The exception is :" + ex.getMessage());
                ex.printStackTrace();
                ex = null;
            }
        } while (ex != null);
        return validMailIds;
    }

    /**
     * Converts the alert properties (MAIL_SERVER, SMTP_PORT and so on) into the JSON keys
     * MailServerUtil.getMailProperties reads. Modern auth is always off here. JSONObject.put with
     * a null value removes the key, so missing properties leave keys absent, and optString later
     * yields "".
     */
    public static JSONObject getMailServerProps(Properties mailServerProp){
		JSONObject mailSettings = new JSONObject();
		try {
			mailSettings.put("SERVER_NAME",(String) mailServerProp.get("MAIL_SERVER"));
			mailSettings.put("PORT",(String) mailServerProp.get("SMTP_PORT"));
			mailSettings.put("FROM_MAIL_ID",(String) mailServerProp.get("FROM_ADDRESS"));
			mailSettings.put("CONNECTION_SECURITY",(String) mailServerProp.get("USE_SECURE_CONNECTION"));
			mailSettings.put("USER_NAME",(String) mailServerProp.get("MAIL_SERVER_USER"));
			mailSettings.put("PASSWORD",(String) mailServerProp.get("MAIL_SERVER_PWD"));
			mailSettings.put("IS_MODERN_SMTP_AUTH", false);
        } catch (Exception e) {
			e.printStackTrace();
		}
		return mailSettings;
	}

	/**
	 * Maps a send exception to a resource key under STATUS, falling back to the exception message.
	 * Address-rejection text is checked first, then SMTP send-failure text, then authentication,
	 * SSL causes and connection text. A SendFailedException matching none of the SMTP cases is
	 * returned instead as address-to-status entries: invalid, successfully sent or processing.
	 * That map has no STATUS key.
	 */
	private static Map<String, String> handleMailStatusMap(Exception e) {
		Map<String, String> mailExceptionMap = new Hashtable<String, String>();
		String status = e.getMessage();
		if (e instanceof MessagingException) {
			if (e instanceof SendFailedException) {
				SendFailedException sfe = (SendFailedException) e;
				// The next exception holds the server's reply for a rejected address, so its text
				// decides the key.
				if(sfe.getNextException() instanceof SMTPAddressFailedException){
					String errorMessage = sfe.getNextException().getMessage();
					if (errorMessage.contains("Client host rejected") || errorMessage.contains("Access denied") ||  errorMessage.contains("Relay access denied")){
						status = "admp.admin.server_settings.mail.authentication_error";
					} else if(errorMessage.contains("Sender address rejected")){
						status = "admp.admin.server_settings.sms_alert.enter_valid_mail_address";
					} else if(errorMessage.contains("Unable to relay recipient in non-accepted domain")){
						status = "admp.admin.server_settings.mail.unable_to_relay_recipient";
					} else {
						status = errorMessage;
					}
				} else if (sfe instanceof SMTPSendFailedException) {
					String errorMessage = sfe.getMessage();
					if(errorMessage.contains("SendAsDeniedException")){
						status = "admp.admin.server_settings.mail.authentication_error";
					} else if (errorMessage.contains("530 5.7.1 Client was not authenticated")) {
						status = "admp.admin.serversettings.530_error";
					}
				} else {
					Address[] invalidAddresses = ((SendFailedException) e).getInvalidAddresses();
					if (invalidAddresses != null) {
						for (Address invalidAddress : invalidAddresses) {
							mailExceptionMap.put(invalidAddress.toString(), "admp.admin.server_settings.sms_alert.invalid_mail_address");
						}
					}
					Address[] validSentAddresses = ((SendFailedException) e).getValidSentAddresses();
					if (validSentAddresses != null) {
						for (Address validSentAddress : validSentAddresses) {
							mailExceptionMap.put(validSentAddress.toString(), "admp.reports.schedule_report.statmsg.successfully_sent");
						}
					}
					Address[] validUnsentAddresses = ((SendFailedException) e).getValidUnsentAddresses();
					if (validUnsentAddresses != null) {
						for (Address validUnsentAddress : validUnsentAddresses) {
							mailExceptionMap.put(validUnsentAddress.toString(), "admp.reports.sche_reports.common.text.processing");
						}
					}
					return mailExceptionMap;
				}
        } 
        else if (e instanceof AuthenticationFailedException){
			status = "admp.admin.serversettings.wrong_authentication";
        } 
            else {
			// SSLHandshakeException is checked before SSLException because it is a subclass, so
			// untrusted certificates get their own key.
			Throwable cause = e.getCause();
            if (cause instanceof SSLHandshakeException) {
				status = "admp.admin.server_settings.not_trusted_smtp_cert";
			} else if (cause instanceof SSLException) {
                 status = "admp.admin.server_settings.unsupported_or_unrecognized_ssl_message";
			} else {
				String errorMessage = e.getMessage();
			    if (errorMessage.contains("Could not connect to SMTP host")) {
				    status = "admp.admin.sms_settings.could_not_connect_smtp_host";
			    } else if (errorMessage.contains("Unknown SMTP host")) {
				    status = "admp.admin.sms_settings.unknown_smtp_host";
			} else if (errorMessage.contains("Invalid domain name")) {
				status = "admp.admin.serversettings.ste_delivery_rep_invalid_domain_name";
        } else if (errorMessage.contains("Must issue a STARTTLS command first")) {
				status = "admp.admin.server_settings.mail.verify_settings";
				}
			}
        }
			} 

			 else if (e instanceof IOException) {
			// SSLException is an IOException. Only the unrecognised-message case is mapped; other
			// SSL errors keep the raw text.
			if (e instanceof SSLException) {
				String errorMessage = e.getMessage();
				if(errorMessage.contains("Unrecognized SSL message")){
					status = "admp.admin.serversettings.secure_connection";		
				}
			} else {
				status = "admp.admin.sms_settings.ste_delivery_rep_network_failure";	
			}			
		}
		mailExceptionMap.put("STATUS", status);
		return mailExceptionMap;
	}

    /**
     * Sends an alert mail described by the map: recipients, resource keys for subject and content,
     * optional FILE or ZIP attachments from DIRECTORY_PATH. It returns a status key, or the
     * localized error text plus the detail. Audit details are stored in updateStatus under
     * OBJECT_GUID. Blocked recipients or domain return the failure key immediately, before any
     * audit entry is written.
     */
    public static String sendMail(HashMap map, Hashtable updateStatus, Properties mailServerProp) throws Exception {
        Hashtable auditProps = new Hashtable();
        String objectGuid = "";
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String status = "admp.common.text.smssent";
        try {
            String isTestMail = (String) mailServerProp.get("IS_TEST_MAIL");
            String isSMTPSMS = (String) mailServerProp.get("IS_SMTP_SMS");
            JSONObject serverProps = MailHandler.getMailSettings();
			// Test mail with no stored settings, or SMTP-based SMS, uses only the passed
			// properties. Otherwise the stored settings are kept and server, port, sender and
			// security are overridden from the properties.
			if (((isTestMail != null && isTestMail.equals("true")) && serverProps.isEmpty())
            || (isSMTPSMS != null && isSMTPSMS.equals("true"))) {
				serverProps = getMailServerProps(mailServerProp);
			}
			else{
				serverProps.put("SERVER_NAME",(String) mailServerProp.get("MAIL_SERVER"));
				serverProps.put("PORT",(String) mailServerProp.get("SMTP_PORT"));
				serverProps.put("FROM_MAIL_ID",(String) mailServerProp.get("FROM_ADDRESS"));
				serverProps.put("CONNECTION_SECURITY",(String) mailServerProp.get("USE_SECURE_CONNECTION"));
			}
            String fromAddress = serverProps.optString("FROM_MAIL_ID", "");
            String mailUserName = serverProps.optString("USER_NAME", "");
            String mailPassword = serverProps.optString("PASSWORD", "");
			boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
            Properties mailProperties = MailServerUtil.getMailProperties(serverProps, false);
            Session session = null;
            String isHtmlFormat = (String) mailServerProp.get("HTML_FORMAT");
            String attType = (String) map.get("ATTACHMENT_TYPE");
            objectGuid = (String) map.get("OBJECT_GUID");
            String domainName = (String) map.get("DOMAIN_NAME");
            // The domain check returns true only in development mode for a matching name, so
            // production sends continue.
            if (domainName != null && isZohoCorpDomain(domainName)) {
                status = "admp.reports.sche_reports.common.text.failure";
                return status;
            }
            if (map.get("CC_ADDRESS") != null) {
            	String[] cc = (String[]) (String[]) map.get("CC_ADDRESS");
            	ArrayList<String> mailIdList = new ArrayList<String>(Arrays.asList(cc));
            	if(isZohoDomainPresent(mailIdList)){
            		status = "admp.reports.sche_reports.common.text.failure";
                	return status;
            	}
            }
            if (map.get("MAIL_IDS") != null) {
                String[] ids = (String[]) (String[]) map.get("MAIL_IDS");
                ArrayList<String> mailIdList = new ArrayList<String>(Arrays.asList(ids));
                if(isZohoDomainPresent(mailIdList)){
                	status = "admp.reports.sche_reports.common.text.failure";
                    return status;
                }
            }
            // Domain alerts record the send time now, and status and delivery time later.
            if (domainName != null) {
                auditProps.put("DOMAIN_NAME", domainName);
                auditProps.put("MAIL_SENT_TIME", (Long) map.get("MAIL_SENT_TIME"));
            }
            // Notification details are recorded only when all three values are present.
            if ((String) map.get("NOTIFICATION_TYPE") != null && (String) map.get("ACTION_NAME") != null && (String) map.get("NAME") != null) {
                auditProps.put("NOTIFICATION_TYPE", (String) map.get("NOTIFICATION_TYPE"));
                auditProps.put("ACTION_NAME", (String) map.get("ACTION_NAME"));
                auditProps.put("NAME", (String) map.get("NAME"));
            }
            // MAIL_SUBJECT and MAIL_CONTENT are resource keys, not text; a key missing from the
            // bundle fails the send.
            String subject = rb.getString((String) map.get("MAIL_SUBJECT"));
            String message = rb.getString((String) map.get("MAIL_CONTENT"));
            if(isModerAuth){
				try{
				String authToken = MailServerUtil.getSMTPAuthToken(serverProps);
				if(authToken!=null)
				mailPassword = authToken;
				}catch(Exception e){
                reportLogger.log(Level.SEVERE,"Unable to get SMTPOAuthToken....  ",e);
                }
            }
            if (Boolean.valueOf(mailProperties.getProperty("mail.smtp.auth"))) {
                Authenticator auth = new SMTPAuthenticator(mailUserName, mailPassword);
                session = Session.getInstance(mailProperties, auth);
            }
            else {
                session = Session.getInstance(mailProperties);
            }
            
            session.setDebug(false);
            Message mess = new MimeMessage(session);
            if (map.get("MAIL_IDS") != null) {
                String[] to = (String[]) (String[]) map.get("MAIL_IDS");
                InternetAddress[] toInternetAddress = new InternetAddress[to.length];
                for (int i = 0; i < to.length; i++) {
                    // Unlike the Session-based sendMail, a malformed address here throws and fails
                    // the whole mail.
                    toInternetAddress[i] = new InternetAddress(to[i].trim());
                }
                mess.setRecipients(Message.RecipientType.TO, toInternetAddress);
            }
            if (fromAddress != null && !fromAddress.equals("")) {
                InternetAddress address = new InternetAddress(fromAddress);
                String personal = address.getPersonal();
                // Re-setting the display name with utf-8 makes it encode non-ASCII characters
                // correctly in the header.
                if (personal != null) {
                    address.setPersonal(personal, "utf-8");
                }
                mess.setFrom(address);
            }
            
            mess.setSentDate(new Date());
            if (map.get("CC_ADDRESS") != null) {
                String[] cc = (String[]) (String[]) map.get("CC_ADDRESS");
                InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
                for (int i = 0; i < cc.length; i++) {
                    ccInternetAddress[i] = new InternetAddress(cc[i].trim());
                }
                mess.setRecipients(Message.RecipientType.CC, ccInternetAddress);
            }
            mess.setSubject(subject);
            String type = "text/plain;charset=UTF-8";
            if ("true".equalsIgnoreCase(isHtmlFormat)) {
                type = "text/html;charset=UTF-8";
            }
            // Plain or HTML depends on HTML_FORMAT being "true", ignoring case. This content is
            // replaced by a multipart when an attachment type is given.
            mess.setContent(message, type);
            if (attType != null && !attType.equals("")) {
                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent(message, type);
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);
                String dir = (String) map.get("DIRECTORY_PATH");
                // FILE attaches each file in the folder except admp-reports.zip. With
                // EXPORT_REPORT_NAMES, a file is attached only when its name contains the English
                // text of one of those keys. For example, a key resolving to "Logon Report"
                // attaches "Logon Report.pdf" but not "Summary.pdf".
                if (attType.equalsIgnoreCase("FILE")) {
                    File cpFile = new File(dir);
                    File[] fList = cpFile.listFiles();
                    AdventNetResourceBundle rbEng = ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH);
                    for (int i = 0; i < fList.length; i++) {
                        Boolean attachFile = false;
                        String attachName = fList[i].getName();
                        if (map.containsKey("EXPORT_REPORT_NAMES") && map.get("EXPORT_REPORT_NAMES") != null) {
                            ArrayList repNames = (ArrayList) map.get("EXPORT_REPORT_NAMES");
                            for (int k = 0; k < repNames.size(); k++) {
                                String repFile = rbEng.getString((String) repNames.get(k));
                                System.out.println("repFile::" + repFile);
                                if (attachName.contains(repFile)) {
                                    attachFile = true;
                                }
                            }
                        } else {
                            attachFile = true;
                        }
                        if (!attachName.equalsIgnoreCase("admp-reports.zip") && attachFile) {
                            messageBodyPart = new MimeBodyPart();
                            FileDataSource source = new FileDataSource(fList[i]);
                            messageBodyPart.setDataHandler(new DataHandler(source));
                            messageBodyPart.setFileName(attachName);
                            multipart.addBodyPart(messageBodyPart);
                        }
                    }
                }
                else if (attType.equalsIgnoreCase("ZIP")) {
                    String localfile = dir + File.separator + "admp-reports.zip";
                    messageBodyPart = new MimeBodyPart();
                    FileDataSource source = new FileDataSource(localfile);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName("REPORTS.zip");
                    multipart.addBodyPart(messageBodyPart);
                }
                
                mess.setContent(multipart);
            }
			Transport.send(mess);
            // Success is recorded only for domain alerts, with the delivery time in milliseconds.
            if (domainName != null) {
                auditProps.put("STATUS", "admp.common.text.success");
                auditProps.put("DELIVERED_TIME", System.currentTimeMillis());
            }
            
        } 
            catch (Exception e) {
            e.printStackTrace();
			// Fills auditProps STATUS with a localized reason. The returned status combines the
			// generic remote-mail error text with that reason.
			handleSendFailedException(e,auditProps);
			String sts=rb.getString("admp.mgmt.user_mgmt.remote_mailbox.statmsg.remote_mailbox_error");
                status = sts + " " + ((String) auditProps.get("STATUS"));    			
        } 
        // OBJECT_GUID starts as "" and becomes null when the map lacks it. Only a null value skips
        // recording; a failure before it is read records under "".
        if (objectGuid != null) {
            updateStatus.put(objectGuid, auditProps);
        }
        return status;
    }

    /**
     * True only when the name equals the domain constant or the second fixed name, ignoring case,
     * and the DEVELOPMENT_MODE parameter parses as true. A matching name outside development mode
     * returns false.
     */
    public static boolean isZohoCorpDomain(String domainName) {
        boolean isZohoCorp = domainName.equalsIgnoreCase(ZOHOCORP_DOMAIN) || domainName.equalsIgnoreCase("corp.examplecorp.example");
        if (isZohoCorp) {
            boolean isDevMode = Boolean.valueOf(ADSMPersUtil.getSyMParameter("DEVELOPMENT_MODE"));
            if (isDevMode) {
                System.out.println("Scheduler is restricted for Examplecorp domain");
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a localized reason for a failed alert into auditProps STATUS, stopping at the first
     * matching case. The order is: address rejection replies, SendAs denial, invalid addresses,
     * the 530 reply, the raw SendFailedException message, IOException, authentication, then
     * certificate, SSL and connection texts. Anything unmatched falls through to the raw exception
     * message.
     */
    private static void handleSendFailedException(Exception ex, Hashtable auditProps) {
        boolean resend = false;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if (ex instanceof SendFailedException) {
            SendFailedException sfex = (SendFailedException) ex;
            // These replies map to authentication, sender or relay keys. Any other address failure
            // is also reported as an authentication error.
            if (sfex.getNextException() instanceof SMTPAddressFailedException) {
                String errorMessage = sfex.getNextException().getMessage();
                if (errorMessage.contains("Client host rejected") || errorMessage.contains("Access denied") ||  errorMessage.contains("Relay access denied")) {
                    auditProps.put("STATUS", rb.getString("admp.admin.server_settings.mail.authentication_error"));
					System.out.println("Access denied message: "+errorMessage);
                }
                else if(errorMessage.contains("Sender address rejected")){
					auditProps.put("STATUS", rb.getString("admp.admin.server_settings.sms_alert.enter_valid_mail_address"));
					System.out.println("Address rejected message: "+errorMessage);
				}
				else if(errorMessage.contains("Unable to relay recipient in non-accepted domain")){
					auditProps.put("STATUS", rb.getString("admp.admin.server_settings.mail.unable_to_relay_recipient"));
					System.out.println("The error message: "+errorMessage);
				}
				else{
					auditProps.put("STATUS", rb.getString("admp.admin.server_settings.mail.authentication_error"));
					System.out.println("The error message: "+errorMessage);
				}
                return;
            }
			else if (sfex instanceof SMTPSendFailedException) {
				SMTPSendFailedException sendFailEx = (SMTPSendFailedException) sfex;
				if(sendFailEx.getMessage().indexOf("SendAsDeniedException") != -1){
					auditProps.put("STATUS", rb.getString("admp.admin.server_settings.mail.authentication_error"));
					System.out.println("address failed message: " + sendFailEx.getMessage());
					return;
				}
			}
            // Any invalid address decides the status, even if other recipients were reached.
            Address[] invalid = sfex.getInvalidAddresses();
            if (invalid != null) {
                auditProps.put("STATUS", rb.getString("admp.admin.server_settings.sms_alert.enter_valid_mail_address"));
                System.out.println("InvalidAddresses :: " + invalid);
                return;
            }
            Address[] validUnsent = sfex.getValidUnsentAddresses();
            if (validUnsent != null) {
                System.out.println("ValidUnsentAddresses :: " + validUnsent);
                if (!resend && validUnsent.length > 0) {
                    System.out.println("Resending in Valid Unsent Address");
                    resend = true;
                }
            }
            Address[] validSent = sfex.getValidSentAddresses();
            if (validSent != null) {
                System.out.println("ValidSentAddresses :: " + validSent);
            }
			if (ex.getMessage().contains("530 5.7.1 Client was not authenticated")) {
				auditProps.put("STATUS", rb.getString("admp.admin.serversettings.530_error"));
				System.out.println("Client was not authenticated : ");
				return;
			}
            else if (ex.getMessage() != null) {
                auditProps.put("STATUS", ex.getMessage());
                System.out.println("Unknown exception occured : " + ex.getMessage());
                return;
            }
        }
        else if (ex instanceof IOException) {
            if (ex.getMessage().contains("Unrecognized SSL message")) {
			    auditProps.put("STATUS", rb.getString("admp.admin.serversettings.secure_connection"));
			    System.out.println("Secure Connection enabled" + ex.getMessage());
			    return;
			} else {
			    auditProps.put("STATUS", rb.getString("admp.admin.sms_settings.ste_delivery_rep_network_failure")+" : ["+ex.getMessage()+"]");
			    System.out.println("Network Failure or Mail Server Down " + ex.getMessage());
        if (!resend) {
            System.out.println("Resending in Network Failure ");
            resend = true;
        }
        return;
         }
			} else if (ex instanceof AuthenticationFailedException) {
                auditProps.put("STATUS", rb.getString("admp.admin.server_settings.mail.username_pwd"));
                System.out.println("Username and Password not accepted : " + ex.getMessage());
                return;
            }
			else if(ex instanceof MessagingException){
				Throwable cause = ex.getCause();
				// The cause's message is matched as text to spot an untrusted certificate path.
				if(cause != null && cause.getMessage() !=null && cause.getMessage().contains("sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target")){
					auditProps.put("STATUS", rb.getString("admp.admin.server_settings.not_trusted_smtp_cert"));
					return;
				}
				if(cause != null && cause.getMessage() !=null && cause.getMessage().contains("Unsupported or unrecognized SSL message")){
					auditProps.put("STATUS", rb.getString("admp.admin.server_settings.unsupported_or_unrecognized_ssl_message"));
					return;
				}
			    String errorMessage = ex.getMessage();
            if (errorMessage.contains("Could not connect to SMTP host")) {
				auditProps.put("STATUS", rb.getString("admp.admin.sms_settings.could_not_connect_smtp_host"));
				System.out.println("Could not connect to SMTP host error occurred");
					return;
            }
			    else if (errorMessage.contains("Unknown SMTP host")) {
				auditProps.put("STATUS", rb.getString("admp.admin.sms_settings.unknown_smtp_host"));
				System.out.println("Unknown SMTP host: " + ex.getMessage());
				return;
			    } else if (errorMessage.contains("Invalid domain name")) {
				auditProps.put("STATUS", rb.getString("admp.admin.serversettings.ste_delivery_rep_invalid_domain_name"));
				System.out.println("Sending mail failed : " + ex.getMessage());
				return;
			}
			   else if (errorMessage.contains("Must issue a STARTTLS command first")) {
				auditProps.put("STATUS", rb.getString("admp.admin.server_settings.mail.verify_settings"));
				System.out.println("Must issue a STARTTLS command first : " + ex.getMessage());
				return;
			   }
        }

        // Fallback for exceptions no case matched, such as plain runtime errors.
        auditProps.put("STATUS", ex.getMessage());
        System.out.println("The exception is :" + ex.getMessage());
    }

    /**
     * Same as the one-argument form, but also adds every valid sent address to the caller's list.
     * That lets a caller tell delivered recipients from those to retry.
     */
    private static ArrayList handleSendFailedException(Exception mex, ArrayList<String> sentMailIds) {
        Exception ex = mex;
        boolean resend = false;
        ArrayList validMailIds = new ArrayList();
        do {
            if (ex instanceof SendFailedException) {
                StringBuffer error = new StringBuffer();
                SendFailedException sfex = (SendFailedException) ex;
                Address[] invalid = sfex.getInvalidAddresses();
                if (invalid != null) {
                    error.append("    ** Invalid Addresses");
                    for (int i = 0; i < invalid.length; i++) {
                        error.append("         " + invalid[i]);
                    }
                }
                Address[] validUnsent = sfex.getValidUnsentAddresses();
                if (validUnsent != null) {
                    error.append("\n    ** Valid Unsent Addresses");
                    for (int i = 0; i < validUnsent.length; i++) {
                        error.append("         " + validUnsent[i]);
                        validMailIds.add(validUnsent[i].toString());
                    }
                    if (!resend && validUnsent.length > 0) {
                        reportLogger.log(Level.INFO, "Resending in Valid Unsent Address");
                        resend = true;
                    }
                }
                Address[] validSent = sfex.getValidSentAddresses();
                if (validSent != null) {
                    error.append("\n    ** Valid Sent Addresses");
                    for (int i = 0; i < validSent.length; i++) {
                        error.append("         " + validSent[i]);
                        sentMailIds.add(validSent[i].toString());
                    }
                }
                reportLogger.log(Level.INFO, "The Error occurs in the SendFailedException is : " + error.toString());
                if (validUnsent == null && validSent == null && invalid == null && sfex.getMessage().indexOf("Could not connect to SMTP host") != -1) {
                    if (!resend) {
                        reportLogger.log(Level.INFO, "Resending in Could not connect to SMTP host ");
                        resend = true;
                    }
                    reportLogger.log(Level.INFO, "Could not connect to SMTP host error occurs");
                }
            }
            if (ex instanceof MessagingException) {
                ex = ((MessagingException) ex).getNextException();
                ex = null;
            }
            else if (ex instanceof IOException) { // Sometimes IOException occurs when server is down
                ex.printStackTrace();
                reportLogger.log(Level.INFO, "Network Failure or Mail Server Down " + ex.getMessage());
                if (!resend) {
                    reportLogger.log(Level.INFO, "Resending in Network Failure ");
                    resend = true;
                }
                ex = null;
            }
            else {
                reportLogger.log(Level.INFO, "The exception is :" + ex.getMessage());
                ex.printStackTrace();
                ex = null;
            }
        } while (ex != null);
        return validMailIds;
    }
    
    // Message send in sessions 
	public static Map<String, String> sendMail(MsgObject msg, Session session, Transport transport) {
		// Sends a MsgObject, reusing the given Transport when one is passed; otherwise a
		// connection is opened for this message only. On failure, the MsgObject's To and CC lists
		// are cut down to the valid-unsent addresses they held, so the caller can resend it. For
		// example, To [a, b] and CC [c] with unsent [b, c] become To [b] and CC [c].
		Map<String, String> mailStatusMap = new Hashtable<>();
        try{
            JSONObject serverProps = MailHandler.getMailSettings();
            String from = serverProps.optString("FROM_MAIL_ID", "");
            session.setDebug(false);
            MimeMessage message = msg.getMessage(session, from);
            if(transport != null){
                // An already connected transport sends to all recipients of the built message
                // without reconnecting.
                transport.sendMessage(message, message.getAllRecipients());
        } 
                else {
                Transport.send(message);
            }
            mailStatusMap.put("STATUS", "admp.reports.schedule_report.statmsg.successfully_sent");
        } catch (Exception e) {
			e.printStackTrace();
			ArrayList validMailIds = handleSendFailedException(e);
			// The status map comes from the same mapping the Session-based sendMail uses.
			mailStatusMap = handleMailStatusMap(e);
            ArrayList<String> toIds = msg.getToIds();
            ArrayList<String> ccIds = msg.getCCIds();
            msg.setToIds(new ArrayList<String>());
            msg.setCCIds(new ArrayList<String>());
			for(Object unSentId: validMailIds){
                String bounceId = (String)unSentId;
                if(toIds.contains(bounceId)){
                    msg.addToId(bounceId);
            }
				if(ccIds.contains(bounceId)){
                    msg.addCCId(bounceId);
        }
    }
        }
        return mailStatusMap;
        }
    
	/**
	 * Default body text for report mails whose settings give no content.
	 */
	private static String getMailMessage(AdventNetResourceBundle rb) {
        return rb.getString("admp.reports.sched_reports.sch_create.mail_message");
    }

    /**
     * Supplies fixed SMTP credentials to the Session when mail.smtp.auth is "true".
     */
    private static class SMTPAuthenticator extends Authenticator {

        private String userName = null;

        private String password = null;

        public SMTPAuthenticator(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        /**
         * Returns null when either value is null. The callers here pass optString results, which
         * default to "".
         */
        public PasswordAuthentication getPasswordAuthentication() {
            if (userName != null && password != null)
                return new PasswordAuthentication(userName, password);
            else
                return null;
        }

    }

    /**
     * True if any entry contains the blocked domain fragment. A null or empty list, or any
     * exception such as a non-String entry, gives false.
     */
    public static boolean isZohoDomainPresent(ArrayList mailIds){
        try {
            if (mailIds == null || mailIds.size() == 0) {
                return false;
            }
            for (int i = 0; i < mailIds.size(); i++) {
                if (isZohoDomainPresent((String) mailIds.get(i))) {
                    return true;
                }
            }                        
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns a new list without blocked entries. A null or empty input is returned as it is, and
     * so is the original list when an exception occurs.
     */
    public static ArrayList removeZohoMails(ArrayList mailIds){
    	ArrayList mailIdList =new ArrayList();
        try {
            if (mailIds == null || mailIds.size() == 0) {
                return mailIds;
            }
            for (int i = 0; i < mailIds.size(); i++) {
                if (!isZohoDomainPresent((String) mailIds.get(i))) {
                	mailIdList.add(mailIds.get(i));
                }
            }                        
            return mailIdList;
        } catch (Exception e) {
            e.printStackTrace();
            return mailIds;
        }
    }
    
    
    /**
     * Matches the fragment anywhere in the lower-cased text, so display names or longer domains
     * containing it are blocked too.
     */
    public static boolean isZohoDomainPresent(String mailId){
    	if (mailId == null) {
    		return false;
    	}
    	if (mailId.toLowerCase().contains(ZOHOCORP_DOMAIN)) {
    		reportLogger.log(Level.INFO, "Examplecorp mail ids found in the recipient address: "+ mailId);
    		return true;
        }
    	return false;
    }
    
    /**
     * SMB counterpart of sendInlineMail. File names and sizes come from the explicit list or from
     * the folder's HTML files. The message's newlines become <br>, and base64 GIF images are
     * swapped for cid:logo. Temporary mailSend files are written on the share and buffered into
     * one HTML part, and removed afterwards. Over 15 MB or with a password, a link with an SMB zip
     * is added instead. Errors are printed rather than thrown.
     */
    public static void sendInlineMailWithSmb(String attachmentName, String zipPassword, String makDirectory, String hostname, AdventNetResourceBundle rb,
            String message, String localfile, Multipart multipart, ArrayList fileList) throws Exception {
        	ArrayList<InputStream> isarr = new ArrayList<InputStream>();
        	SequenceInputStream sis = null;
        	try {
            ArrayList<String> types = new ArrayList<String>(Arrays.asList("HTML"));
            JSONArray fileDetailsList = new JSONArray();
            if(fileList!=null && !fileList.isEmpty()) {
            	com.hierynomus.smbj.share.File[] flist = new com.hierynomus.smbj.share.File[fileList.size()];
            	for (int i=0;i<fileList.size();i++) {
            		JSONObject temp = new JSONObject();
                    flist[i] = SmbjUtil.getSmbJFile((String) fileList.get(i),"",false,false);
                    String fileName = (String) fileList.get(i);
                    // The name after the last backslash is used later to open the same file inside
                    // makDirectory.
                    fileName = fileName.substring(fileName.lastIndexOf("\\")+1);
                    temp.put("Link", fileName);
                    temp.put("length", flist[i].getFileInformation().getStandardInformation().getEndOfFile());
                    fileDetailsList.put(temp);
                    flist[i].close();
            	}
            }
            else {
            	fileDetailsList = SmbjUtil.getSmbFilesInFolder(makDirectory, types);
            }
            long size = 0;
            long twoPTen = 1024;
            long maxMailSizeMB = 15;
            String inlinemsg= message;
            inlinemsg=inlinemsg.replaceAll("[\\n]", "<br>");
            try {
                ArrayList<com.hierynomus.smbj.share.File> smbFiles = new ArrayList<com.hierynomus.smbj.share.File>();
                InputStream stream = new ByteArrayInputStream(inlinemsg.getBytes("UTF-8"));
                isarr.add(stream);
                for (int i=0;i<fileDetailsList.length();i++) {
                	JSONObject temp = (JSONObject)fileDetailsList.get(i);
                	// The length must be stored as a Long; here it is the end-of-file size
                	// reported by the share.
                	long fileLength = (long) temp.get("length");
                    size += (fileLength / twoPTen);
                }
                // Same KB-then-MB integer sizing as the local variant, so 15,000 KB gives 14 MB
                // and still inlines.
                size /= twoPTen;
                boolean dataAvailable = false;
                // As in the local variant, inlining is skipped when an export password is set.
                if (size < maxMailSizeMB && (zipPassword == null || zipPassword.isEmpty())) {
                    Hashtable logoDetails = getPageProps();
                    String logoPath = (String) logoDetails.get("LOGO_PATH");
                    logoPath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "adsm" + File.separator
                        + logoPath;
                    for (int i=0;i<fileDetailsList.length();i++) {
                    	JSONObject temp = (JSONObject)fileDetailsList.get(i);
                    	String fileName = temp.optString("Link", null);
                        if (fileName != null && !(fileName.toLowerCase().endsWith("zip"))) {
                            dataAvailable = true;
                            String tempFile = "mailSend" + i + ".html";
                            com.hierynomus.smbj.share.File outFile = SmbjUtil.getSmbJFile(makDirectory,tempFile,false,true);
                            com.hierynomus.smbj.share.File inFile = SmbjUtil.getSmbJFile(makDirectory,fileName,false,false);
                            if(outFile != null && inFile != null) {
                            	OutputStream writer = outFile.getOutputStream();
                            	InputStream inr = inFile.getInputStream();
                            	BufferedReader br = new BufferedReader(new InputStreamReader(inr, "UTF-8"));
                            	String val;
                            	while((val=br.readLine()) != null)
                            	{
                            		// Only base64 GIF tags are replaced here, while the local
                            		// variant replaces any data-URI image.
                            		if(val.contains("<img src=\"data:image/gif;base64,")) {
                            			String data = val;
                                        int index1 = data.indexOf("<img");
                                        int index2 = data.indexOf("/>", index1) + 1;
                                        StringBuilder newData = new StringBuilder();
                                        for (int k = 0; k < index1; k++) {
                                            newData.append(data.charAt(k));
                                        }
                                        newData.append("<img src=\"cid:logo\" alt=\"logo_\" height=\"45\" style=\"margin: 0; border: 0; padding: 0; display: block;\" />");
                                        for (int k = index2 + 1; k < data.length(); k++) {
                                            newData.append(data.charAt(k));
                                        }
                                        val=newData.toString();
                            		}
                            		// Lines are written back as UTF-8 with the JVM line separator.
                            		writer.write((val+System.getProperty("line.separator")).getBytes("UTF-8"));
                            	}
                            	br.close();
                            	inr.close();
                            	writer.close();
                            	outFile.close();
                            	inFile.close();
                            	// The temporary file is reopened for reading, and its handle is
                            	// kept so it can be closed after the body is buffered.
                            	inFile = SmbjUtil.getSmbJFile(makDirectory,tempFile,false,false);
                            	InputStream inStream = inFile.getInputStream();
                            	isarr.add(inStream);
                            	smbFiles.add(inFile);
                            }
                            else {
                            	if(inFile!=null)
                            		SmbjUtil.closeSmbUtil(null, inFile, null);
                            	if(outFile!=null)
                            		SmbjUtil.closeSmbUtil(null, outFile, null);
                            }
                        }
                    }
                    Enumeration enu = Collections.enumeration(isarr);
                    sis = new SequenceInputStream(enu);
                    MimeBodyPart messageBodyPart = new MimeBodyPart();
                    // Buffers the whole concatenation at once, so the share handles can be closed
                    // and deleted right after.
                    ByteArrayDataSource bads = new ByteArrayDataSource(sis, "application/octet-stream");
                    DataHandler dh = new DataHandler(bads);
                    messageBodyPart.setDataHandler(dh);
                    messageBodyPart.setHeader("content-type", "text/html; charset=UTF-8");
                    multipart.addBodyPart(messageBodyPart);
                    // Unlike the local variant, the logo part gets no explicit content type or
                    // file name.
                    if (dataAvailable) {
                        messageBodyPart = new MimeBodyPart();
                        DataSource fds = new FileDataSource(logoPath);
                        messageBodyPart.setDataHandler(new DataHandler(fds));
                        messageBodyPart.setHeader("Content-ID", "<logo>");
                        messageBodyPart.setDisposition("inline");
                        multipart.addBodyPart(messageBodyPart);
                    }
                    for (com.hierynomus.smbj.share.File f : smbFiles)
						f.close();
                    // deleteOnClose followed by close removes each temporary copy from the share.
                    for (int i =0;i<fileDetailsList.length();i++) {
                        JSONObject temp = fileDetailsList.getJSONObject(i);
                        String name = temp.optString("Link", null);
                        if (name != null && !(name.toLowerCase().endsWith("zip"))) {
                            String tempFileName = "mailSend" + i + ".html";
                            com.hierynomus.smbj.share.File tempFile = SmbjUtil.getSmbJFile(makDirectory,tempFileName,false,false);
                            tempFile.deleteOnClose();
                            tempFile.close();
                        }
                    }
                }
                else {
                    MimeBodyPart messageBodyPart = new MimeBodyPart();
                    // Passes true, so the share folder is zipped with the password and the
                    // size-limit note is added before the link.
                    String messageWithLink = sendMailWithLinks(attachmentName, zipPassword, makDirectory, hostname, rb, message, localfile, true);
                    messageBodyPart.setContent(messageWithLink.replaceAll("\\n", "<br>"), "text/html;charset=UTF-8");
                    multipart.addBodyPart(messageBodyPart);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        try {
         if (!isarr.isEmpty()) {
             for (InputStream is : isarr) {
                               if (is != null)
                              is.close();
             }
                 }
                if (sis != null) {
                    sis.close();
                }

        }
         catch (Exception ex) {
                ex.printStackTrace();
         }
        }
    }

}
