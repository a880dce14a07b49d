/*
 * Runs as a scheduled task that asks the update service, through the stored proxy settings,
 * whether a newer patch can be downloaded for this product. When one can, it mails the admin a
 * notice built from that patch's details. It never downloads, records or restarts anything. Every
 * failure, including a mail failure, is logged and never thrown to the task engine.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FeatureNotificationTask implements Task {
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		Logger logger = Logger.getLogger("ADSLogger");
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		String productName = CommonUtil.getProductName();
		try {
			logger.log(Level.INFO, "Feature Notification task started");
			ADSResourceBundle rb = I18N.getInstance().getBundle(Locale.getDefault());
			CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
			// The proxy is set before the check so that the version lookup goes through the
			// configured proxy.
			checkPatchVersion.setProxy(proxySettings);
			boolean isPatchAvailableForDownload = checkPatchVersion.isPatchAvailableForDownload(productName);
			// Nothing is sent when no patch is pending; only the start and end lines are logged.
			if (isPatchAvailableForDownload) {
				Properties patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
				String statusMessage = RoboUpdateUtil.getNotifyAdminMessage(patchDetails, rb);
				sendMail(rb.getString("ads.support.roboupdate.title"), statusMessage);
			}
			logger.log(Level.INFO, "Feature Notification task ended");
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}
	
	@Override
	public void stopTask() throws TaskExecutionException {
	}
	
	  /**
	   * Builds an HTML mail from the stored sender and admin address and sends it only when mail
	   * settings exist with ADMIN_MAIL_ID. It logs the recipient after a send, and logs any
	   * exception instead of rethrowing it.
	   */
	  public static void sendMail(String title, String message) {
			JSONObject mailSettings = MailHandler.getMailSettings();
			Logger logger = Logger.getLogger("ADSLogger");
			try {
				if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) {
					JSONObject settings = new JSONObject();
					settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
					settings.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
					settings.put("SUBJECT", title);
					settings.put("MESSAGE", message);
					settings.put("ENABLE_HTML_FORMAT", true);
					MailAction.sendMail(settings);
					logger.log(Level.INFO, "Feature Notification mail sent to " + mailSettings.getString("ADMIN_MAIL_ID").toString());
				}
			} catch (Exception e) {
				logger.log(Level.INFO, " ", e);
		}
	}
}
