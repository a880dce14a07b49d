/*
 * Decides whether a license expiry reminder mail is due and sends it. triggerMail reads the
 * license details and a notification interval map whose keys are day counts stored as strings. It
 * works out the days left for the license type and calls sendMail only when that count is a key of
 * the map. sendMail fills in the subject and body templates named by the matching entry. After the
 * expired notice (day -1) it records the IS_EXPIRED_MAIL_SENT product parameter, which later
 * triggerMail calls read before choosing a branch.
 */
package com.calvodex.ads.fw.alarm;

import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.User;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseExpiryAlarm {
    static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Returns a JSON object with IS_MAIL_SENT and DAYS_TO_EXPIRE. Any exception, for example a
     * missing LICENSE_TYPE_CODE or FROM_MAIL_ID, is logged and leaves the object empty.
     * isAMSEnabled only matters for an R license whose expiry is never.
     */
    public static JSONObject triggerMail(Boolean isAMSEnabled){
        String licenseBody = null;
        String licenseSubject = null ;
        JSONObject status = new JSONObject();
        try {
            JSONObject licenseDetails= LicenseManager.getLicenseDetails();
            JSONObject notificationInterval=LicenseManager.getNotificationInterval();
            String licenseTypeCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            String expiryDate = licenseDetails.has("EXPIRY_DATE")?licenseDetails.getString("EXPIRY_DATE"):null;
            // A missing DAYS_TO_EXPIRE leaves this null, and String.valueOf then looks up the key
            // "null" in the interval map.
            Long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE")?licenseDetails.getLong("DAYS_TO_EXPIRE"):null ;
            String selfProductName=CommonUtil.getProductName();
            String toAddress = licenseDetails.has("LICENSE_MAIL_ID")?licenseDetails.getString("LICENSE_MAIL_ID"):null;
            String mailSent = CommonUtil.getProductParamValue("IS_EXPIRED_MAIL_SENT");
            boolean isExpiredMailSent = mailSent==null ?false:Boolean.parseBoolean(mailSent);
            boolean isMailSent = false;

            // For types other than F a stored flag is deleted, but the local isExpiredMailSent
            // stays true, so no branch below sends mail in this call. The next call starts with
            // the flag cleared.
            if(!licenseTypeCode.equals("F") && isExpiredMailSent){
                CommonUtil.removeProductParam(CommonUtil.getProductId() , "IS_EXPIRED_MAIL_SENT");
            }

            JSONObject mailSettings = MailHandler.getMailSettings();
            JSONObject settings= new JSONObject();

            // The admin address is added to the license address unless the two are equal. For
            // example, license a@x and admin b@y give "a@x,b@y", and with no license address only
            // b@y is used.
            if(mailSettings.has("ADMIN_MAIL_ID")){
                if (!mailSettings.getString("ADMIN_MAIL_ID").equals(toAddress)) {
                    toAddress = (toAddress == null) ? mailSettings.getString("ADMIN_MAIL_ID") : toAddress + "," + mailSettings.getString("ADMIN_MAIL_ID");
                }
            }
            settings.put("FROM_MAIL_ID",mailSettings.getString("FROM_MAIL_ID"));
            settings.put("TO_ADDRESSES", toAddress);
            ADSResourceBundle rb= I18N.getInstance().getBundle();

            // Unlike the T and F branches, R licenses are not gated on toAddress here.
            if(licenseTypeCode.equals("R") && !isExpiredMailSent) {
                // With a fixed expiry, the reminder uses the day count supplied in the license
                // details.
                if (!"never".equalsIgnoreCase(expiryDate)) {

                    if (notificationInterval.has(String.valueOf(daysToExpire))) {
                        isMailSent = sendMail(notificationInterval, settings, daysToExpire);
                    }

                } else if ("never".equalsIgnoreCase(expiryDate) && isAMSEnabled) {

                    JSONObject componentDetails = licenseDetails.has("COMPONENT_DETAILS") ? licenseDetails.getJSONObject("COMPONENT_DETAILS") : new JSONObject();
                    // The AMS component is held as a JSON string inside COMPONENT_DETAILS, so it
                    // is parsed a second time.
                    JSONObject amsObject = componentDetails.has("AMS") ? new JSONObject(componentDetails.getString("AMS")) : new JSONObject();
                    String amsDaysToExpire = amsObject.has("Expiry") ? (String) amsObject.get("Expiry") : null;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                    Date amsExpiryDate = sdf.parse(amsDaysToExpire);
                    Date todaysDate = new Date();
                    long diff = amsExpiryDate.getTime() - todaysDate.getTime();
                    // Whole days come from integer division, which truncates toward zero. An
                    // expiry at midnight ten days ahead, measured at 10:00 today, is 9 days 14
                    // hours away and gives 9. An expiry earlier today still gives 0; a date a full
                    // day or more in the past becomes -1, the day sendMail treats as the expired
                    // notice.
                    long days = diff / (24 * 60 * 60 * 1000);
                    if (days < 0) {
                        days = -1;
                    }

                    if (notificationInterval.has(String.valueOf(days))) {
                        isMailSent = sendMail(notificationInterval, settings, days, Boolean.valueOf(true));
                    }
                }
            } else if(licenseTypeCode.equals("T") && !isExpiredMailSent && toAddress!=null){
                // The license XML is read from the lib folder one level above the working
                // directory, and its first user supplies the trial length.
                String serverHome=System.getProperty("user.dir");
                String existingLicenseFile = serverHome + File.separator + ".." + File.separator;
                InputFileParser parse = new InputFileParser(existingLicenseFile + "lib" + File.separator +"AdventNetLicense.xml");
                DataClass parseData = parse.getDataClass();
                User user = parseData.getUserObject(parseData.getUserList().get(0).toString());
                String trialExpiryDays = user.getNumberOfDays();
                // The interval whose key equals the full trial length is skipped, so no reminder
                // goes out while the remaining days still equal the whole trial.
                if(notificationInterval.has(String.valueOf(daysToExpire)) && !trialExpiryDays.equalsIgnoreCase(String.valueOf(daysToExpire))){
                    isMailSent = sendMail(notificationInterval, settings, daysToExpire);
                }

            }
            else if(licenseTypeCode.equals("F") && !isExpiredMailSent && toAddress!= null){

                // F reminders use the same day lookup as R but need a recipient first.
                if (notificationInterval.has(String.valueOf(daysToExpire))) {
                    isMailSent = sendMail(notificationInterval, settings, daysToExpire);
                }
            }
            status.put("IS_MAIL_SENT", isMailSent);
            status.put("DAYS_TO_EXPIRE", daysToExpire);
        }catch (Exception e){
            out.log(Level.INFO, " ",e);
        }
        return status;
    }

    /**
     * Looks up the interval entry for days. Its SUBJECT and CONTENT values, or the _AMS variants
     * when isAms is true, are resource bundle keys. It formats them and sends one HTML mail
     * through MailAction using the settings object, which it changes in place. Returns true only
     * when sending does not throw; errors are logged and give false.
     */
    private static boolean sendMail(JSONObject notificationInterval,JSONObject settings,Long days, Boolean isAms) {
        boolean isMailSent = false;
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            String selfProductName= CommonUtil.getProductName();
            String hostName = InetAddress.getLocalHost().getHostName();
            JSONObject intervals = notificationInterval.getJSONObject(String.valueOf(days));

            String licenseSubject = isAms ? intervals.getString("SUBJECT_AMS") : intervals.getString("SUBJECT");
            String licenseBody = isAms ? intervals.getString("CONTENT_AMS") : intervals.getString("CONTENT");
            // Template arguments are {0} product name, {1} days, {2} product URL and {3} local
            // host name; the body also gets {4}, the recipient list.
            settings.put("SUBJECT", MessageFormat.format(rb.getString(licenseSubject),
                    selfProductName,days,CommonUtil.getProductURL(selfProductName),hostName));
            settings.put("MESSAGE",MessageFormat.format(rb.getString(licenseBody),
                    selfProductName,days,CommonUtil.getProductURL(selfProductName),hostName,settings.getString("TO_ADDRESSES")));

            settings.put("ENABLE_HTML_FORMAT",true);
            MailAction.sendMail(settings);
            isMailSent = true;
            // Only the expired notice (days -1) records IS_EXPIRED_MAIL_SENT, and only after
            // sending succeeded; the Long is unboxed for this comparison.
            if (days == -1) {
                CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_EXPIRED_MAIL_SENT", "true");
            }
        }catch (Exception e){
            out.log(Level.INFO, " ",e);
        }
        return isMailSent;
    }

    /**
     * Non-AMS variant that uses the SUBJECT and CONTENT templates.
     */
    private static boolean sendMail(JSONObject notificationInterval,JSONObject settings,Long days) {
        return sendMail(notificationInterval, settings, days, Boolean.valueOf(false));
    }
}
