/*
 * Sends a single downtime notification mail when it is called before a system halt. Mail settings
 * come from MailThread's downtime properties. The subject, content and recipient are moved into a
 * separate map, the server credentials are copied to the keys passed to SendMailAPI, and the send
 * status is logged.
 */
package com.adventnet.sym.adsm.common.server.mssql;

import com.adventnet.sym.adsm.common.server.mail.MailThread;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.zoho.framework.utils.crypto.EnDecrypt;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.db.adapter.FailOverDBCrashHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSMDBCrashHandler extends FailOverDBCrashHandler {

    private static final Logger LOGGER = Logger
            .getLogger(ADSMDBCrashHandler.class.getName());
    /**
     * Guarded by the class lock below; once it reaches 1, no further mail is attempted in this
     * JVM.
     */
    private static int mailCount = 0;

    @Override
    @SuppressWarnings("unchecked")
    public void preHandleForSystemHalt() {
        try {
            synchronized (ADSMDBCrashHandler.class) {
                if (mailCount == 0) {
                    // The counter is raised before the settings are checked, so a call that finds
                    // no content or admin address still blocks every later attempt.
                    mailCount++;
                    Properties mailServerProp = MailThread.getInstance()
                            .getDownTimeProps();

                    if (mailServerProp.get("MAIL_CONTENT") != null
                            && mailServerProp.get("ADMIN_MAIL_ID") != null) {
                        HashMap mailProps = new HashMap();
                        mailProps.put("MAIL_SUBJECT",
                                (String) mailServerProp.remove("MAIL_SUBJECT"));
                        mailProps.put("MAIL_CONTENT",
                                (String) mailServerProp.remove("MAIL_CONTENT"));

                        String toAddr = (String) mailServerProp
                                .remove("ADMIN_MAIL_ID");
                        mailProps.put("MAIL_IDS", new String[] { toAddr });

                        mailServerProp.put("MAIL_SERVER_USER",
                                (String) mailServerProp.get("USER_NAME"));

                        String password = (String) mailServerProp
                                .get("PASSWORD");
                        // An empty password is passed on unchanged; any other value is treated as
                        // AES-256 ciphertext and decrypted before use.
                        if (!password.equals("")) {
                            EnDecrypt enDecrypt = new EnDecryptAES256Impl();
                            password = enDecrypt.decrypt(password);
                        }

                        mailServerProp.put("MAIL_SERVER_PWD", password);
                        mailServerProp.put("USE_SECURE_CONNECTION",
                                (String) mailServerProp.get("USE_SECURE_CONN"));
                        mailServerProp.put("HTML_FORMAT", "true");
                        Hashtable attachment = new Hashtable();
                        String acKnowledge = SendMailAPI.sendMail(mailProps, attachment,mailServerProp);
                        LOGGER.log(Level.INFO,
                                "DOWNTIME NOTIFICATION - status  :: " + acKnowledge);

                    }
                }
            }
        } catch (Exception e) {
            // Failures are only printed, so the halt path continues.
            e.printStackTrace();
        }
    }
}
