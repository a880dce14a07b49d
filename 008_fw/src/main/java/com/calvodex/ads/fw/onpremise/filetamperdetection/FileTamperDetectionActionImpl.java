/*
 * Runs the follow-up actions after tampered files are found. It reads the feature settings and
 * builds one string of tampered file names. It then emails each enabled notification recipient
 * and, if configured, restricts external access. sendMail chooses the recipient address and
 * message template by recipient type and by whether high availability is enabled. Errors are
 * logged and swallowed.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileTamperDetectionActionImpl implements FileTamperDetectionActionInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void fileTamperDetectionActions() {
        try {
            JSONObject fileTamperDetectionParamValues = FileTamperDetectionUtil.getFileTamperDetectionParamValue();

            JSONArray tamperedFiles = FileTamperDetectionHandler.getTamperedFiles();
            StringBuilder tamperFileNameList = new StringBuilder();

            // The separator goes only between names, so the outer list tags are not added here.
            // For names A, B, C the result is "A</li><li>B</li><li>C". An empty array gives an
            // empty string.
            for (int i = 0; i < tamperedFiles.length(); i++) {
                if (i != 0) {
                    tamperFileNameList.append("</li><li>");
                }
                tamperFileNameList.append(tamperedFiles.getJSONObject(i).optString("FILE_NAME"));
            }

            if (fileTamperDetectionParamValues.optBoolean("ENABLE_NOTIFICATION")) {
                // Send Mail to notify the users about the tampered files
                JSONArray notifyUserList = FileTamperDetectionHandler.getNotifyUserDetails();
                for (int i = 0; i < notifyUserList.length(); i++) {
                    JSONObject userDetails = notifyUserList.getJSONObject(i);
                    // SERVER_VALUE is used as the recipient type for sendMail ("Admin" or
                    // "Support"). A missing IS_ENABLED counts as false, so that entry gets no
                    // mail.
                    String displayName = userDetails.optString("SERVER_VALUE", null);
                    boolean enableStatus = userDetails.optBoolean("IS_ENABLED");
                    if (enableStatus) {
                        sendMail(displayName, tamperFileNameList.toString());
                    }
                }
            }

            // Within this method the restriction depends only on the setting, not on how many
            // tampered names were gathered above.
            if (fileTamperDetectionParamValues.optBoolean("SCAN_SCHEDULE_RESTRICT_ACCESS")) {
                // Restrict external Access if some files are tampered
                FileTamperDetectionUtil.restrictExternalAccess(true);
            }
        } catch (Exception e) {
            // An exception at any step skips every step after it, including the access
            // restriction.
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Sending mail about the tampered files detected while scanning
     *
     * @param notifyUserName    recipient type (Admin or Support)
     * @param tamperFileNameList list of tampered file names
     */
    public void sendMail(String notifyUserName, String tamperFileNameList) {
        try {
            String mailSubject = "ads.admin.product_settings.file_tamper_detection.mail.subject";
            String mailBody = null;
            String toAddress = null;
            String selfProductName = CommonUtil.getProductName();
            String seperatorText = null;
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject mailSettings = MailHandler.getMailSettings();
            // ENABLE_HTML_FORMAT must be present and true. A missing key is treated as plain text
            // rather than throwing.
            if (mailSettings.has("ENABLE_HTML_FORMAT") && mailSettings.getBoolean("ENABLE_HTML_FORMAT")) {
                seperatorText = "<br>";
            }
            // For Admin, the address comes from ADMIN_MAIL_ID in mail settings. For Support, it
            // comes from the resource bundle. Any other type, or Admin without ADMIN_MAIL_ID,
            // leaves toAddress null, and no mail is sent.
            if (notifyUserName.equalsIgnoreCase("Admin")) {
                //If Admin is notified...
                if (mailSettings.has("ADMIN_MAIL_ID")) {
                    mailBody = "ads.admin.product_settings.file_tamper_detection.user.mail.body";
                    toAddress = mailSettings.optString("ADMIN_MAIL_ID", null);
                }
            } else if (notifyUserName.equalsIgnoreCase("Support")) {
                //If Support is notified...
                mailBody = "ads.admin.product_settings.file_tamper_detection.support.mail.body";
                toAddress = rb.getString("ads.common.text.email");
            }
            if (toAddress != null) {
                JSONObject settings = new JSONObject();
                settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
                settings.put("TO_ADDRESSES", toAddress);
                // The subject template is filled with the product name as its first argument.
                settings.put("SUBJECT", MessageFormat.format(rb.getString(mailSubject), selfProductName));
                // Under high availability the body key gets a ".ha" suffix, for example
                // "...support.mail.body" becomes "...support.mail.body.ha". It takes the localized
                // primary or secondary server label as an extra argument between the product name
                // and the file list.
                if (HAHandler.isHAEnabled()) {
                    String serverType = null;
                    if (HAHandler.isMasterServer()) {
                        serverType = "ads.admin.product_settings.ha.primary_server";
                    } else {
                        serverType = "ads.admin.product_settings.ha.secondary_server";
                    }
                    settings.put("MESSAGE", MessageFormat.format(rb.getString(mailBody + ".ha"), selfProductName, rb.getString(serverType), tamperFileNameList));
                } else {
                    settings.put("MESSAGE", MessageFormat.format(rb.getString(mailBody), selfProductName, tamperFileNameList));
                }
                MailAction.sendMail(settings);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }
}
