/*
 * Runs as a scheduled task: it tests the connection of each integrated product and sends one
 * consolidated mail listing the products that failed. Product keys are sorted so the list comes
 * out in key order. Entries without IS_INTEGRATED are skipped. A product is listed only when
 * testConnection throws; a false result is logged but not listed. No mail is sent when nothing is
 * listed or when no recipient is known.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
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

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

            String downTimeSubject = "ads.home.layout.tab.consolidated_product_downtime.subject";
            String downTimeBody = "ads.home.layout.tab.consolidated_product_downtime.body";
            String toAddress = null;
            String selfProductName = CommonUtil.getProductName();
            StringBuffer productStatus = new StringBuffer();
            String seperatorText = null;

            JSONObject connectionSettings = JumpToHandler.getProductSettingsWOPC();
            // The keys are copied into a list so they can be sorted. For example, keys "b", "a"
            // are visited as "a", "b".
            List list = new ArrayList();
            Iterator it = connectionSettings.keys();

            while (it.hasNext()) {
                list.add((String) it.next());
            }
            Collections.sort(list);
            it = list.iterator();

            try {
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                JSONObject mailSettings = MailHandler.getMailSettings();

                // Here a missing ENABLE_HTML_FORMAT means plain text, so the line separator
                // becomes a newline and the body key switches to its _plain_text variant.
                if (mailSettings.has("ENABLE_HTML_FORMAT") && mailSettings.getBoolean("ENABLE_HTML_FORMAT")) {
                    seperatorText = "<br>";
                } else {
	                seperatorText = "\n";
					downTimeBody += "_plain_text";
                }

                while (it.hasNext()) {
                    String key = (String) it.next();

                    JSONObject settings = connectionSettings.getJSONObject(key);
                    boolean status = false;

                    String productName = settings.optString("DISPLAY_NAME", null);
                    String url = settings.optString("URL", null);

                    // Only the presence of IS_INTEGRATED is checked, not its value.
                    if(settings.has("IS_INTEGRATED")){
	                    try {
	                        status = JumpToHandler.testConnection(settings, false);
	                    } catch (Exception e) {
	                        productStatus.append(productName + " - " + url + seperatorText);
	                    }
	                    logger.log(Level.INFO, "Product Name: " + productName + " " + "Product is up/down: " + status);
                	}
                }

                // A non-empty buffer means at least one connection test threw.
                if (productStatus.length() > 0) {
                	logger.log(Level.INFO, "Components DownTime Consolidated Status: " + productStatus);

                    // The recipient is ADMIN_MAIL_ID, falling back to the license mail id. No
                    // per-notification id is consulted here.
                    if (mailSettings.has("ADMIN_MAIL_ID")) {
                        toAddress = mailSettings.optString("ADMIN_MAIL_ID", null);
                    } else {
                        JSONObject licenseDetails = LicenseManager.getLicenseDetails();
                        toAddress = licenseDetails.optString("LICENSE_MAIL_ID", null);
                    }

                    logger.log(Level.INFO, "Inside DownTimeTask Class. toAddress: " + toAddress);

                    if (toAddress != null) {
                        JSONObject settings = new JSONObject();
                        settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
                        settings.put("TO_ADDRESSES", toAddress);
                        settings.put("SUBJECT", MessageFormat.format(rb.getString(downTimeSubject), selfProductName));
                        // Body arguments: {0} this product's name, {1} the joined list of failed
                        // products.
                        settings.put("MESSAGE", MessageFormat.format(rb.getString(downTimeBody), selfProductName, productStatus.toString()));
                        MailAction.sendMail(settings);
                    }
                }
            } catch (Exception e) {
            	// Any failure in building or sending the mail is logged and swallowed, so the task
            	// never reports an execution failure for it.
            	logger.log(Level.INFO, " ", e);
            }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

}
