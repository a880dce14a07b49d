package com.calvodex.ads.fw.onpremise.resetpassword;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The settings of the forced password reset of the default accounts. They are product params
 * (ADSProductParams) of the product: FORCE_LOGIN_CHANGE_PASSWORD, ACCESS_TO_PRODUCT_DISABLED,
 * AUTHRULENAME (the auth rule that finishes a login after the forced change), REDIRECT_URL, ...
 */
public class ForcePasswordResetUtil {

    private static final Logger logger = Logger.getLogger(ForcePasswordResetUtil.class.getName());

    /** Re-reads the product params so that the reset settings changed since are seen. */
    public static void refreshDataSet() {
        CommonUtil.resetProductParams();
    }

    /** The value of the reset setting for this product; null when it is not set. */
    public static String getResetPasswordParamValue(String paramName) {
        return CommonUtil.getProductParamValue(CommonUtil.getProductId(), paramName);
    }

    /** Stores the reset setting of the product; false when it could not be stored. */
    public static boolean setResetPasswordParamValue(String productId, String paramName, String paramValue) {
        return CommonUtil.setProductParamValue(productId, paramName, paramValue);
    }

    /** Records when a licence was applied to this product (milliseconds since the epoch). */
    public static void storeLicenseAppliedTime() {
        // The product id is stored as text, and the time as the decimal text of
        // System.currentTimeMillis().
        setResetPasswordParamValue(String.valueOf(CommonUtil.getProductId()), "LICENSE_APPLIED_TIME", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Once a licence is bought, tells the admin by mail (to the configured ADMIN_MAIL_ID) that the
     * default admin password must be changed. Sent once (PASSWORD_CHANGE_MAIL_SENT), and not at
     * all when the password was already changed or no admin address is configured.
     */
    public static void sendPasswordChangeMailAlert() {
        try {
            // An unset flag reads as null and so counts as not sent. The flag is checked before
            // the password, so once the mail is sent the password is no longer looked up.
            if ("true".equalsIgnoreCase(getResetPasswordParamValue("PASSWORD_CHANGE_MAIL_SENT"))
                    || ForcePasswordResetHandler.isDefaultAdminPasswordChanged()) {
                return;
            }
            JSONObject mailSettings = MailHandler.getMailSettings();
            // A missing ADMIN_MAIL_ID and an empty one both end here without sending.
            if (mailSettings == null || mailSettings.optString("ADMIN_MAIL_ID", "").isEmpty()) {
                return;
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject mail = new JSONObject();
            mail.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
            mail.put("TO_ADDRESSES", mailSettings.optString("ADMIN_MAIL_ID"));
            mail.put("SUBJECT", rb.getString("ads.notification_center.defaultpassword.change"));
            mail.put("MESSAGE", rb.getString("ads.notification_center.defaultpassword.change_for_all_users"));
            mail.put("ENABLE_HTML_FORMAT", true);
            MailAction.sendMail(mail);
            // The flag is stored only after sendMail returns, so a send that throws leaves it
            // unset and a later call tries again.
            setResetPasswordParamValue(String.valueOf(CommonUtil.getProductId()), "PASSWORD_CHANGE_MAIL_SENT", "true");
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers never learn that no mail went out.
            logger.log(Level.INFO, "Unable to send the default password change mail", e);
        }
    }
}
