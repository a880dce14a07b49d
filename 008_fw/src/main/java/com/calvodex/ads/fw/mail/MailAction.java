/*
 * Static entry points for sending mail. Each send method resolves a MailInterface from the server
 * settings through MailHandler and hands the mail properties to it. When the caller omits the
 * stored settings or the resource bundle, the method fills them in itself. Bulk mail runs on a
 * separate MailThread. The nested authenticator supplies SMTP credentials only when both user name
 * and password are set.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

import org.json.JSONObject;

public class MailAction {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Sends the mail with given details.
     *
     * @param mailProps -
     *           JSONObject
     **/
    public static void sendMail(JSONObject mailProps, JSONObject serverProps) throws Exception {
        // Takes the bundle without a request, unlike the servlet handlers, which pass one.
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        sendMail(mailProps, serverProps, rb);
    }

    /**
     * send mail action with given resourceBundle
     *
     * @param mailProps
     * @param serverProps
     * @param rb
     * @param throwRawException
     * @throws Exception
     */
    public static void sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb, boolean... throwRawException) throws Exception {
        // The implementation is chosen on each call from serverProps, so different calls can use
        // different setting types.
        MailInterface mailInterface = MailHandler.getMailInterfaceFromSettings(serverProps);
        // Forwards the flag only when the caller supplied one; otherwise the implementation
        // receives an empty varargs array.
        if (throwRawException.length > 0) {
            mailInterface.sendMail(mailProps, serverProps, rb, throwRawException);
        } else {
            mailInterface.sendMail(mailProps, serverProps, rb);
        }
    }

    public static void sendMail(JSONObject mailProps) throws Exception {
        sendMail(mailProps, MailHandler.getMailSettings());
    }

    public static void sendMail(JSONObject mailProps, ADSResourceBundle rb) throws Exception {
        sendMail(mailProps, MailHandler.getMailSettings(), rb);
    }

    public static void sendBulkMail(JSONObject mailProps) throws Exception {
        try {
            // Sending runs on a new MailThread with the stored settings, so this method returns
            // before delivery and cannot see failures inside that thread. Only failures while
            // creating or starting the thread are logged and rethrown wrapped.
            MailThread mail = new MailThread(mailProps, MailHandler.getMailSettings());
            mail.start();
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            throw new Exception(e);
        }
    }

    public static class SMTPAuthenticator extends Authenticator {

        private String userName = null;
        private String password = null;

        public SMTPAuthenticator(final String userName, final String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            // Returns null, meaning no credentials, unless both values were given; an empty string
            // still counts as given.
            if ((this.userName != null) && (this.password != null)) {
                return new PasswordAuthentication(this.userName, this.password);
            } else {
                return null;
            }
        }
    }

    /**
     * Sends mail with given details, using the server settings contained in the same JSONObject.
     *
     * @param json -
     *           JSONObject
     **/
    @Deprecated
    public static Boolean sendMailWithRetry(JSONObject json) throws Exception {
        // Builds mail properties from the older key names: MAIL_IDS becomes TO_ADDRESSES and must
        // hold an ArrayList, and a missing sender or recipient list becomes an empty string. A
        // missing MAIL_SUBJECT or MAIL_CONTENT makes get throw. The same object then also serves
        // as the server settings.
        JSONObject mailProps = new JSONObject();
        mailProps.put("FROM_MAIL_ID", json.has("FROM_MAIL_ID") ? json.get("FROM_MAIL_ID") : "");
        mailProps.put("TO_ADDRESSES", json.has("MAIL_IDS") ? (ArrayList) json.get("MAIL_IDS") : "");
        mailProps.put("SUBJECT", json.get("MAIL_SUBJECT"));
        mailProps.put("MESSAGE", json.get("MAIL_CONTENT"));
        return sendMailWithRetry(mailProps, json);
    }

    public static Boolean sendMailWithRetry(JSONObject mailProps, JSONObject serverProps) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        MailInterface mailInterface = MailHandler.getMailInterfaceFromSettings(serverProps);
        return mailInterface.sendMailWithRetry(mailProps, serverProps, rb);
    }

    public static void sendBulkMailMsg(JSONObject mailProps, JSONObject serverProps) throws Exception {
        // Defaults the retry flag to true.
        sendBulkMailMsg(mailProps, serverProps, true);
    }

    public static void sendBulkMailMsg(JSONObject mailProps, JSONObject serverProps, boolean retrySendFailedException) throws Exception {
        MailInterface mailInterface = MailHandler.getMailInterfaceFromSettings(serverProps);
        mailInterface.sendBulkMailMsg(mailProps, serverProps, retrySendFailedException);
    }

    public static boolean checkZohoDomain(Object mailIds, String fromId) {
        return MailHandler.checkZohoDomain(mailIds, fromId);
    }
}
