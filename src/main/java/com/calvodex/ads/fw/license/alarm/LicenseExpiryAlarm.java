/*
 * Decides whether a license-expiry reminder mail is due and sends it. The no-argument
 * constructMail reads the AMS flag and delegates. The overload loads license details and the
 * per-day notification intervals, asks getNotificationDay which interval key to notify for, and
 * builds the recipient list. It then calls sendMail for license type codes R, T or F. sendMail
 * renders the subject and body from that interval's entry, sends the mail, and records the
 * interval as mailed. The IS_EXPIRED_MAIL_SENT product param stops repeat mails at day -1.
 */
package com.calvodex.ads.fw.license.alarm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.license.LicenseAdapter;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.HtmlUtil;
import com.me.tools.zcutil.ZCUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseExpiryAlarm {
    static Logger out = Logger.getLogger("ADSLogger");
    // Days left until AMS expiry, set when the license itself never expires
    private static Long amsExpiryDays = null;

    /**
     * A missing IS_AMS_ENABLED param counts as false. An exception is logged and the returned
     * status is empty, with no IS_MAIL_SENT key.
     */
    public static JSONObject constructMail() {
        JSONObject status = new JSONObject();
        try {
            out.log(Level.INFO, "License Expiry Task");
            Boolean isAMSEnabled = false;
            if(CommonUtil.getProductParamValue("IS_AMS_ENABLED")!=null)
            {
                isAMSEnabled = Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_AMS_ENABLED"));
            }
            status = constructMail(isAMSEnabled);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return status;
    }

    public static JSONObject constructMail(Boolean isAMSEnabled) {
        String licenseBody = null;
        String licenseSubject = null;
        JSONObject status = new JSONObject();
        try {
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            JSONObject notificationInterval = LicenseManager.getNotificationInterval();
            // With no intervals configured, the status reports no mail and leaves out
            // DAYS_TO_EXPIRE.
            if (notificationInterval == null) {
                status.put("IS_MAIL_SENT", false);
                return status;
            }
            String licenseTypeCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
            String expiryDate = licenseDetails.optString("EXPIRY_DATE", null);
            Long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : null;
            String selfProductName = CommonUtil.getProductName();
            String toAddress = licenseDetails.optString("LICENSE_MAIL_ID", null);
            String mailSent = CommonUtil.getProductParamValue("IS_EXPIRED_MAIL_SENT");
            boolean isExpiredMailSent = mailSent == null ? false : Boolean.parseBoolean(mailSent);
            boolean isMailSent = false;
            // Only a never-expiring license with AMS enabled treats DAYS_TO_EXPIRE as the AMS
            // countdown saved for sendMail.
            if (expiryDate != null && expiryDate.equalsIgnoreCase("never") && isAMSEnabled)
            {
                amsExpiryDays = daysToExpire;
            }
            Long expiryDay = getNotificationDay(notificationInterval, daysToExpire);
            // Clears the expired-mail marker once the day count is no longer -1, so a later expiry
            // can be mailed again. Licenses with code F keep the marker.
            if (!licenseTypeCode.equals("F") && isExpiredMailSent && daysToExpire!=-1) {
                CommonUtil.removeProductParam(CommonUtil.getProductId(), "IS_EXPIRED_MAIL_SENT");
                isExpiredMailSent = false;
            }
            JSONObject mailSettings = MailHandler.getMailSettings();
            JSONObject settings = new JSONObject();
            String alarmSpecificMailId = NotificationSettingsHandler.getMailIdForNotification("LicenseExpiryNotification",false);
            // An alarm-specific address replaces everything. Otherwise the mail-settings admin id
            // is appended to the license mail id unless the two are equal, and a
            // LICENSE_ADMIN_MAIL param then overrides both. Example: license id L and admin id A
            // give "L,A".
            if(alarmSpecificMailId==null || alarmSpecificMailId.length()<=0)
            {
                if(mailSettings.has("ADMIN_MAIL_ID") && !(mailSettings.optString("ADMIN_MAIL_ID").equals(toAddress)))
                {
                    toAddress = (toAddress == null) ? (mailSettings.optString("ADMIN_MAIL_ID", null)) : (toAddress + "," + mailSettings.optString("ADMIN_MAIL_ID", null));
                }
                String licenseAdmin = CommonUtil.getProductParamValue("LICENSE_ADMIN_MAIL");
                if (licenseAdmin != null) {
                    toAddress = licenseAdmin;
                }
            }
            else
            {
                toAddress= alarmSpecificMailId;
            }
            settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
            settings.put("TO_ADDRESSES", toAddress);
            // Code R mails a dated license normally, and a never-expiring one only when AMS is
            // enabled, using the AMS keys. T and F also need a recipient. Any other code sends
            // nothing and IS_MAIL_SENT stays false.
            if (licenseTypeCode.equals("R") && !isExpiredMailSent && expiryDay != null) {
                if (!"never".equalsIgnoreCase(expiryDate)) {
                    isMailSent = sendMail(notificationInterval, settings, expiryDay);
                } else if ("never".equalsIgnoreCase(expiryDate) && isAMSEnabled) {
                    isMailSent = sendMail(notificationInterval, settings, expiryDay, true);
                }
            } else if ((licenseTypeCode.equals("T") || licenseTypeCode.equals("F")) && !isExpiredMailSent && toAddress != null && expiryDay != null) {
                isMailSent = sendMail(notificationInterval, settings, expiryDay);
            }
            status.put("IS_MAIL_SENT", isMailSent);
            status.put("DAYS_TO_EXPIRE",daysToExpire);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return status;

    }

    /**
     * The days argument is the interval key, which can differ from the printed day count. That
     * count comes from amsExpiryDays on the AMS path, or otherwise from fresh license details. A
     * missing interval entry or bundle key throws, is logged, and yields false.
     */
    private static boolean sendMail(JSONObject notificationInterval, JSONObject settings, Long days, Boolean isAms) {
        boolean isMailSent = false;
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getProductLocale());
            String selfProductName = CommonUtil.getProductName();
            String productDisplayName = CommonUtil.getProductDisplayName();
            String hostName = InetAddress.getLocalHost().getHostName();
            JSONObject intervals = notificationInterval.getJSONObject(String.valueOf(days));
            String licenseSubject = isAms ? intervals.optString("SUBJECT_AMS", null) : intervals.optString("SUBJECT", null);
            String licenseBody = isAms ? intervals.optString("CONTENT_AMS", null) : intervals.optString("CONTENT", null);
            Long daysToExpire = isAms ? amsExpiryDays : LicenseManager.getLicenseDetails().getLong("DAYS_TO_EXPIRE");
            // Only the exact value "true" selects the stored HTML template with named params.
            // Otherwise CONTENT is a bundle key whose pattern gets {0} display name, {1} days, {2}
            // product URL, {3} host name and {4} recipients.
            if(CommonUtil.getProductParamValue("IS_LIC_EXPIRY_TEMPLATE_ENABLED")!=null && CommonUtil.getProductParamValue("IS_LIC_EXPIRY_TEMPLATE_ENABLED").equals("true"))
            {
                Long templateId = isAms ? intervals.getLong("TEMPLATE_ID_AMS"): intervals.getLong("TEMPLATE_ID");
                JSONObject params = new JSONObject();
                JSONObject serverDetails = CommonUtil.getServerDetails();
                params.put("PRODUCT", productDisplayName);
                params.put("DAYS", daysToExpire);
                params.put("PRODUCT_URL", serverDetails.optString("PRODUCT_URL"));
                params.put("SUPPORT_MAIL", rb.getString("ads.common.text.email"));
                // Both links are bundle patterns filled with the creator id as {0} and the build
                // type as {1}, which defaults to Standalone.
                params.put("QUOTE_URL", MessageFormat.format(rb.getString("ads.common.link.get_quote_link"), new ZCUtil().getCreatorId(), CommonUtil.getProductDetails().getProperty("product.build_type","Standalone")));
                params.put("AMS_RENEWAL_LINK", MessageFormat.format(rb.getString("ads.common.link.get_ams_renewal_link"), new ZCUtil().getCreatorId(), CommonUtil.getProductDetails().getProperty("product.build_type","Standalone")));
                String customTemplateCriteria = null;
                LicenseAdapter licenseAdapter = (LicenseAdapter) ObjectFactory.getInstance().getImpl("LICENSE_ADAPTER");
                if(licenseAdapter != null){
                    customTemplateCriteria = licenseAdapter.getCustomTemplateCriteria();
                }
                licenseBody = HtmlUtil.constructTemplate(params, templateId,customTemplateCriteria);
                settings.put("MESSAGE", licenseBody);
            }
            else{
                settings.put("MESSAGE", MessageFormat.format(rb.getString(licenseBody), productDisplayName, daysToExpire, CommonUtil.getProductURL(selfProductName), hostName, settings.optString("TO_ADDRESSES", null)));
            }
            
            
            out.log(Level.INFO, "Remaining days for license expiry: " + daysToExpire);
            // The subject pattern gets the same first four arguments as the plain-text body,
            // without the recipients.
            settings.put("SUBJECT", MessageFormat.format(rb.getString(licenseSubject), productDisplayName, daysToExpire, CommonUtil.getProductURL(selfProductName), hostName));
            settings.put("ENABLE_HTML_FORMAT", true);
            MailAction.sendMail(settings);
            // Set before the bookkeeping, so the result stays true even if recording the interval
            // then throws.
            isMailSent = true;
            // Marks this interval key as mailed, which makes getNotificationDay skip it on later
            // runs.
            LicenseManager.setSentExpiryMail(days);
            // Day -1 sets IS_EXPIRED_MAIL_SENT, which blocks further expiry mails in constructMail
            // until the count changes.
            if (daysToExpire == -1) {
                CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_EXPIRED_MAIL_SENT", "true");
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return isMailSent;

    }

    private static boolean sendMail(JSONObject notificationInterval, JSONObject settings, Long days) {
        return sendMail(notificationInterval, settings, days, false);
    }

    // Picks the interval to notify for: the exact day if enabled, otherwise the nearest larger enabled interval not yet mailed
    private static Long getNotificationDay(JSONObject notificationInterval, Long daysToExpire) {
        Long notificationDay = null;
        try {
            if (notificationInterval.has(String.valueOf(daysToExpire)) &&
                    notificationInterval.getJSONObject(String.valueOf(daysToExpire)).getBoolean("IS_ENABLED")) {
                return daysToExpire;
            }
            // Keys must parse as base-10 numbers. Example: keys 30, 15 and 7 are all enabled and
            // unmailed, with 10 days left. Key 7 is not above 10, and the minimum of 30 and 15 is
            // 15 in any key order, so 15 is chosen.
            Long minday = Long.MAX_VALUE;
            Iterator keys = notificationInterval.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject notificationDetails = notificationInterval.getJSONObject(key);
                Long days = Long.parseLong(key, 10);
                if (!notificationDetails.getBoolean("IS_MAIL_SENT") && days > daysToExpire && days < minday &&
                        notificationDetails.getBoolean("IS_ENABLED")) {
                    minday = days;
                    notificationDay = minday;
                }
            }
            if (notificationDay != null && notificationDay != daysToExpire && notificationInterval.has(String.valueOf(daysToExpire))) {
                notificationDay = daysToExpire;
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return notificationDay;
    }

}
