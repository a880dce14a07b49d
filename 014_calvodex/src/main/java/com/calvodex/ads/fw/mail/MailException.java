/*
 * Translates a failure raised while sending mail into a localized message for the administrator.
 * The one-argument overload looks up the default resource bundle and delegates to the two-argument
 * overload. That overload classifies the exception first by its type and then, for send failures,
 * by phrases in its message, and returns the matching bundle text. Both overloads log any
 * exception raised while mapping at INFO level and return null instead of throwing.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

/**
 * MailException class is reponsible for get the exceptions occurred while sending mail.
 */
public class MailException {

    /**
     * Loggers with the same name are shared, so these entries reach whatever handlers are attached
     * to "ADSLogger" elsewhere.
     */
    private static Logger out = Logger.getLogger("ADSLogger");


    /**
     * Serves callers that have no request to take a locale from; it returns null when the bundle
     * lookup or the mapping itself fails.
     */
    public static String handleMailExceptions(Exception mex) {

        try {

            ADSResourceBundle rb = I18N.getInstance().getBundle();

            return handleMailExceptions(mex, rb);

        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * The type checks run in a fixed order because SendFailedException and
     * AuthenticationFailedException both extend MessagingException in JavaMail; tested after the
     * general MessagingException branch, they would fall into it.
     */
    public static String handleMailExceptions(Exception mex, ADSResourceBundle rb) {

        try {
            if (mex instanceof SendFailedException) {

                SendFailedException sfex = (SendFailedException) mex;
                // A non-null invalid-address array, even an empty one, selects the invalid-mail
                // text before any message text is looked at.
                Address[] invalid = sfex.getInvalidAddresses();
                if (invalid != null) {

                    return rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail");
                }
                Address[] validUnsent = sfex.getValidUnsentAddresses();
                Address[] validSent = sfex.getValidSentAddresses();
                // The connect-failure phrase counts here only when neither valid-address array is
                // set; all phrase matching is case-sensitive substring search.
                if ((validUnsent == null) && (validSent == null) && (sfex.getMessage().contains("Could not connect to SMTP host")) || (mex.getMessage().contains("Must issue a STARTTLS command first"))) {

                    return rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect");
                } else if (mex.getMessage().contains("Unknown SMTP host")) {

                    return rb.getString("ads.admin.server_settings.mail_settings_excep.network_failure");
                } else if (mex.getMessage().contains("AuthenticationFailedException")) {

                    return rb.getString("ads.admin.server_settings.mail_settings_excep.auth_mismatch");
                } else if (mex.getMessage().contains("Unrecognized SSL message")) {

                    return rb.getString("ads.admin.server_settings.mail_settings_excep.unrecog_ssl");
                } else if (mex.getMessage().contains("Invalid domain name")) {

                    return rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_domain");
                } else if (mex.getMessage().contains("Must issue a STARTTLS command first")) {

                    return rb.getString("ads.admin.server_settings.mail_settings_excep.tls_issue");
                } else if ((mex.getMessage().contains("ads.admin.mail_properties.mail_props_excep.contains_zohocorp"))) {

                    return rb.getString("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
                } else if (mex.getMessage() != null) {

                    return rb.getString("ads.admin.server_settings.mail_settings_excep.unknown_excep");
                }
                return null;
            } else if (mex instanceof IOException) {

                return rb.getString("ads.admin.server_settings.mail_settings_excep.network_failure");

            } else if (mex instanceof AuthenticationFailedException) {

                return rb.getString("ads.common.error.invalid_credential");

            } else if ((mex instanceof MessagingException)) {

                // Certificate trust is detected only from the direct cause's message, not from
                // deeper in the cause chain; any other MessagingException is reported as a
                // connection failure.
                Throwable cause = mex.getCause();
                if (cause != null && cause.getMessage() != null && (cause.getMessage().contains("sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target"))) {
                    return rb.getString("ads.admin.server_settings.not_trusted_smtp_cert");
                }
                return rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect");
            }
            // Any other exception, such as a RuntimeException, gets the generic unknown-error
            // text.
            return rb.getString("ads.admin.server_settings.mail_settings_excep.unknown_excep");
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }
}
