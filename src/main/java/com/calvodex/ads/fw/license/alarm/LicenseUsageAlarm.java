/*
 * Sends a license-usage mail when the usage handler reports something. constructMail checks, in
 * order, for a LICENSE_UTIL_IMPL product param, a parameter table with a status key and non-zero
 * template id, an available attempt, and an enabled mailer row. Any failed check returns false
 * without mailing. It then resolves recipients, renders the HTML template, sends, and updates the
 * schedule. The result is true only when both the send and the schedule update finish without an
 * exception.
 */
package com.calvodex.ads.fw.license.alarm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.license.LicenseAdapter;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.HtmlUtil;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseUsageAlarm {
	static Logger out = Logger.getLogger("ADSLogger");

	public static Boolean constructMail() {
		Boolean isMailSent = false;
		try {
			if(CommonUtil.getProductParamValue("LICENSE_UTIL_IMPL") == null){
				return isMailSent;
			}
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String PRODUCT_NAME = CommonUtil.getProductName();
			Long templateId = 0l;
			JSONObject paramJSON     = LicenseUsageHandler.getLicenseParamMessage();
			if(paramJSON.has("PARAM_TABLE")){
				String paramMessage      = paramJSON.optString("PARAM_TABLE", null);
				String licenseUsageKey   = paramJSON.optString("PROP_STATUS", null);
				// A missing TEMPLATE_ID throws here, and the catch returns false.
				templateId        = paramJSON.getLong("TEMPLATE_ID");

				// A status of "stats" means no mail. Any other key K selects bundle key
				// ads.mail.license_usage.subject.K, formatted with the product name as {0}.
				if(licenseUsageKey.equals("stats") || paramMessage == null || templateId == 0){
					return isMailSent;
				}
				JSONObject jsonLicenseUsage     = LicenseUsageHandler.getLicenseUsageRow();
				Boolean    isAttemptAvailable   = LicenseUsageHandler.getAttemptStatus();
				// A usage row without IS_ENABLED counts as disabled.
				Boolean    isMailerEnabled      = jsonLicenseUsage.has("IS_ENABLED")?jsonLicenseUsage.getBoolean("IS_ENABLED"):false;

				if(!isAttemptAvailable || !isMailerEnabled){
					return isMailSent;
				}
				String subject = MessageFormat.format(rb.getString("ads.mail.license_usage.subject."+licenseUsageKey),PRODUCT_NAME);

				out.log(Level.INFO,"Configuring Usage Mailer");
				JSONObject mailSettings = MailHandler.getMailSettings();
				String toAddress = null;
				// An ADMIN_MAIL_ID on the usage row is used alone. Otherwise the license mail id
				// is joined with the mail-settings admin id unless they match. LICENSE_ADMIN_MAIL
				// then overrides on either path.
				if(jsonLicenseUsage.has("ADMIN_MAIL_ID")){
					toAddress   = jsonLicenseUsage.optString("ADMIN_MAIL_ID", null);
				}else{
					JSONObject licenseDetails   = LicenseManager.getLicenseDetails();
					toAddress   = licenseDetails.optString("LICENSE_MAIL_ID",null);
					if(mailSettings.has("ADMIN_MAIL_ID") && !(mailSettings.optString("ADMIN_MAIL_ID").equals(toAddress))){
						toAddress = (toAddress==null)?(mailSettings.optString("ADMIN_MAIL_ID", null)):(toAddress+","+mailSettings.optString("ADMIN_MAIL_ID", null));
					}
				}
				String licenseAdmin = CommonUtil.getProductParamValue("LICENSE_ADMIN_MAIL");
				if(licenseAdmin!=null){
					toAddress = licenseAdmin;
				}
				JSONObject templateParams   = new JSONObject();
				JSONObject settings         = new JSONObject();
				JSONObject serverDetails    = CommonUtil.getServerDetails();
				templateParams.put("PRODUCT", PRODUCT_NAME);
				templateParams.put("PARAM_MESSAGE", paramMessage);
				templateParams.put("PRODUCT_URL",serverDetails.optString("PRODUCT_URL"));
				String customTemplateCriteria = null;
				LicenseAdapter licenseAdapter = (LicenseAdapter) ObjectFactory.getInstance().getImpl("LICENSE_ADAPTER");
				if(licenseAdapter != null){
					customTemplateCriteria = licenseAdapter.getCustomTemplateCriteria();
				}
				String template = HtmlUtil.constructTemplate(templateParams, templateId ,customTemplateCriteria);
				out.log(Level.FINE,"Mail Template:",template);
				settings.put("MESSAGE", template);
				settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
				settings.put("TO_ADDRESSES", toAddress);
				settings.put("SUBJECT",subject);
				settings.put("ENABLE_HTML_FORMAT", true);
				MailAction.sendMail(settings);
				// Reached only after a send that did not throw, so a failed send leaves the
				// schedule unchanged.
				LicenseUsageHandler.updateSchedule();
				isMailSent = true;
			}
			else{
				out.log(Level.INFO,"Param Table not constructed");
			}
		}catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return isMailSent;
	}
}
