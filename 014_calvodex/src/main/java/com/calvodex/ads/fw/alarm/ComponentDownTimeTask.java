/*
 * Runs as a scheduled task that checks the connection of each integrated product and mails one
 * consolidated downtime notice. Product settings are read once, and their keys are sorted so
 * products are visited in key order. For each entry marked IS_INTEGRATED, a connection test is
 * run, and the entry is added to the report only if that test throws. If any entry was reported,
 * the mail is addressed to the admin or, failing that, the license contact, and sent with
 * localized subject and body templates.
 */
package com.calvodex.ads.fw.alarm;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComponentDownTimeTask implements Task {

    Logger logger = Logger.getLogger("ComponentDownTimeTask");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        String downTimeSubject = "ads.home.layout.tab.consolidated_product_downtime.subject";
        String downTimeBody = "ads.home.layout.tab.consolidated_product_downtime.body";
        String toAddress = null;

        // Passed as argument {0} to both the subject and body templates.
        String selfProductName = CommonUtil.getProductName();
        StringBuffer productStatus = new StringBuffer();
        String seperatorText = null;

        //sorted product settings
        JSONObject connectionSettings = JumpToHandler.getProductSettingsWOPC();
        List list = new ArrayList();
        Iterator it = connectionSettings.keys();
        while (it.hasNext()) {
            list.add((String) it.next());
        }
        // Raw list of String keys sorted in natural order, so the mail lists products
        // alphabetically by key rather than in JSON iteration order.
        Collections.sort(list);
        it = list.iterator();

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            org.json.JSONObject mailSettings = MailHandler.getMailSettings();
            // The HTML flag picks both the line separator and the body template: plain text uses
            // the key with "_plain_text" appended.
            if (mailSettings.has("ENABLE_HTML_FORMAT") && mailSettings.getBoolean("ENABLE_HTML_FORMAT")) {
                seperatorText = "<br>";
            } else {
                seperatorText = "\n";
                downTimeBody += "_plain_text";
            }

            String key;
            JSONObject settings;
            while (it.hasNext()) {
                key = (String) it.next();
                settings = connectionSettings.getJSONObject(key);
                boolean status = false;
                String productName = settings.getString("DISPLAY_NAME");
                String url = settings.getString("URL");
                // Entries without IS_INTEGRATED are skipped entirely and never tested.
                if (settings.has("IS_INTEGRATED")) {
                    try{
                        status = JumpToHandler.testConnection(settings, false);
                    }catch(Exception e){
                       productStatus.append(productName+" - "+url+seperatorText);
                    }
                    logger.log(Level.INFO, "Product Name: " + productName + " Product is up/down: " + status);
                }
            }
            // An empty buffer means no test threw, so no mail is sent.
            if (productStatus.length() > 0) {
                logger.log(Level.INFO, "Components DownTime Consolidated Status: " + productStatus);
                // ADMIN_MAIL_ID takes precedence over LICENSE_MAIL_ID; if neither exists,
                // toAddress stays null and nothing is sent.
                if (mailSettings.has("ADMIN_MAIL_ID")) {
                    toAddress = mailSettings.getString("ADMIN_MAIL_ID");
                } else {
                    org.json.JSONObject licenseDetails = LicenseManager.getLicenseDetails();
                    toAddress = (licenseDetails.has("LICENSE_MAIL_ID")) ? licenseDetails.getString("LICENSE_MAIL_ID") : null;
                }

                logger.log(Level.INFO, "Inside DownTimeTask Class. toAddress: " + toAddress);
                if (toAddress != null) {
                    JSONObject settings1 = new JSONObject();
                    settings1.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
                    settings1.put("TO_ADDRESSES", toAddress);
                    settings1.put("SUBJECT", MessageFormat.format(rb.getString(downTimeSubject), selfProductName));
                    // The body template receives the product name as {0} and the accumulated
                    // product list as {1}.
                    settings1.put("MESSAGE", MessageFormat.format(rb.getString(downTimeBody), selfProductName, productStatus.toString()));
                    MailAction.sendMail(settings1);
                }
            }
        } catch (Exception e) {
            // Failures inside this block are logged and swallowed, but exceptions from reading and
            // sorting settings above the try propagate to the caller.
            logger.log(Level.INFO, " ", e);
        }

    }

    /**
     * No-op: the task keeps no state that needs stopping.
     */
    public void stopTask() throws TaskExecutionException {
    }
}
