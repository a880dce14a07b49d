/*
 * Maps mail-sending exceptions to resource keys, first by exception type and then by fragments of
 * the exception message. SendFailedException and AuthenticationFailedException both extend
 * MessagingException, so they are tested before the generic MessagingException branch. An
 * unmatched exception yields the unknown-exception key. A failure during mapping is logged and
 * yields null.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

public class MailException {
    private static Logger out = Logger.getLogger("ADSLogger");

    public static String handleMailExceptions(Exception mex) {
        try {
            // Falls back to the default bundle; a failure getting it is logged and returns null.
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            return handleMailExceptions(mex, rb);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            return null;
        }
    }

    public static String handleMailExceptions(Exception mex, ADSResourceBundle rb) {
        try {
            if (mex instanceof SendFailedException) {
                SendFailedException sfex = (SendFailedException) mex;
                // Any invalid recipient address takes precedence over every message-based check
                // below.
                Address[] invalid = sfex.getInvalidAddresses();
                if (invalid != null) {
                    return "ads.admin.server_settings.mail_settings_excep.invalid_mail";
                } else {
                    Address[] validUnsent = sfex.getValidUnsentAddresses();
                    Address[] validSent = sfex.getValidSentAddresses();
                    // Because && binds tighter than ||, the empty-address test applies only to the
                    // connect-failure text. A message saying STARTTLS is required returns
                    // cannot_connect on its own.
                    if (validUnsent == null && validSent == null && sfex.getMessage().contains("Could not connect to SMTP host") || mex.getMessage().contains("Must issue a STARTTLS command first") || mex.getMessage().contains("STARTTLS is required to send mail")) {
                        return "ads.admin.server_settings.mail_settings_excep.cannot_connect";
                    } else if (mex.getMessage().contains("Unknown SMTP host")) {
                        return "ads.admin.server_settings.mail_settings_excep.network_failure";
                    } else if (mex.getMessage().contains("AuthenticationFailedException")) {
                        return "ads.admin.server_settings.mail_settings_excep.auth_mismatch";
                    } else if (mex.getMessage().contains("Unrecognized SSL message")) {
                        return "ads.admin.server_settings.mail_settings_excep.unrecog_ssl";
                    } else if (mex.getMessage().contains("Invalid domain name")) {
                        return "ads.admin.server_settings.mail_settings_excep.invalid_domain";
                    } else if (mex.getMessage().contains("Must issue a STARTTLS command first")) {
                        return "ads.admin.server_settings.mail_settings_excep.tls_issue";
                    } else if (mex.getMessage().contains("ads.admin.mail_properties.mail_props_excep.contains_zohocorp")) {
                        return "ads.admin.mail_properties.mail_props_excep.contains_zohocorp";
                    } else if (mex.getMessage().contains("SendAsDenied")) {
                        return "ads.admin.server_settings.send_as_denied";
                    } else if (mex.getMessage().contains("Mailbox full")) {
                        return "ads.admin.server_settings.error.mail_full";
                    } else if (mex.getMessage().contains("Daily user sending quota exceeded")) {
                        return "ads.admin.server_settings.error.limit_exceeded";
                    } else if (mex.getMessage() != null) {
                        return "ads.admin.server_settings.mail_settings_excep.unknown_excep";
                    }
                }
            } else if (mex instanceof IOException) {
                // IOException is not a MessagingException, so it is checked on its own and always
                // read as a network failure.
                return "ads.admin.server_settings.mail_settings_excep.network_failure";
            } else if (mex instanceof AuthenticationFailedException) {
                // Specific server refusals are told apart by message text; any other
                // authentication failure is reported as an invalid credential.
                if (mex.getMessage().contains("basic authentication is disabled")) {
                    return "ads.admin.server_settings.basic_auth_disable";
                } else if (mex.getMessage().contains("SmtpClientAuthentication is disabled for the Mailbox")) {
                    return "ads.admin.server_settings.smtp_authentication_disabled";
                }else if (mex.getMessage().contains("TLS 1.0 and 1.1 are not supported")) {
                    return "ads.mailsetting.unsupported_protocol_versions";
                }
                return "ads.common.error.invalid_credential";
            } else if (mex instanceof MessagingException) {
                // An untrusted SMTP server certificate gets its own message instead of the generic error
                Throwable cause = mex.getCause();
                if (cause != null && cause.getMessage() != null && cause.getMessage().contains("sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target")) {
                    return "ads.admin.server_settings.not_trusted_smtp_cert";
                } else if (cause != null && cause.getMessage() != null && cause.getMessage().contains("smtp.gmail.com")) {
                    return "ads.admin.server_setting.error.network_error";
                }
                return "ads.admin.server_settings.mail_settings_excep.cannot_connect";
            }
            // Any other exception type gets the unknown-exception key.
            return "ads.admin.server_settings.mail_settings_excep.unknown_excep";
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            return null;
        }
    }
}
