/*
 * Turns a mail-sending failure into a localized message for the user. It matches the exception's
 * type and the text of its message against known SMTP failures, then looks up the matching key in
 * a resource bundle. The one-argument form fetches the bundle for the runtime language and hands
 * off to the two-argument form, which does all of the matching. Either form logs and returns null
 * if anything inside it throws.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.io.IOException;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

public class MailException {

	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLogger");
	
	/**
	 * This function handle the Mail Exceptions.
	 */
	public static String handleMailExceptions(Exception mex) {
		try {			
			/**
			 * I-18N based on Runtime Language
			 */
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			return handleMailExceptions(mex, rb);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}		
		// Reached only when fetching the bundle, or the delegated call, throws.
		return null;
	}
	
	/**
	 * This function handle the Mail Exceptions.
	 */
	public static String handleMailExceptions(Exception mex, ADSResourceBundle rb) {
		try {
			// SendFailedException and AuthenticationFailedException both extend
			// MessagingException, so they are tested before the general MessagingException branch;
			// otherwise they would get that branch's generic connection text.
			if (mex instanceof SendFailedException) {
				SendFailedException sfex = (SendFailedException) mex;
				Address[] invalid = sfex.getInvalidAddresses();
				// Any reported invalid address wins over every text match below.
				if (invalid != null)
					return rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail");
				Address[] validUnsent = sfex.getValidUnsentAddresses();
				Address[] validSent = sfex.getValidSentAddresses();
				// The connection-failure text is matched only when the exception carries neither
				// valid-unsent nor valid-sent addresses.
				if ((validUnsent == null) && (validSent == null)) {

					if (sfex.getMessage().contains("Could not connect to SMTP host")) {
						return rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect");
					}
				}

				// The remaining checks run in order and the first substring hit decides the key,
				// so a message containing two known phrases gets the earlier one's text. A null
				// message makes these contains calls throw, and the catch below then returns null.
				if (mex.getMessage().contains("Must issue a STARTTLS command first")) {
					return rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect");
				}
				if (mex.getMessage().contains("Unknown SMTP host")) {
					return rb.getString("ads.admin.server_settings.mail_settings_excep.network_failure");
				}

				if (mex.getMessage().contains("AuthenticationFailedException")) {
					return rb.getString("ads.admin.server_settings.mail_settings_excep.auth_mismatch");
				}

				if (mex.getMessage().contains("Unrecognized SSL message")) {
					return rb.getString("ads.admin.server_settings.mail_settings_excep.unrecog_ssl");
				}

				if (mex.getMessage().contains("Invalid domain name")) {
					return rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_domain");
				}

				if (mex.getMessage().contains("Must issue a STARTTLS command first")) {
					return rb.getString("ads.admin.server_settings.mail_settings_excep.tls_issue");
				}

				if (mex.getMessage().contains("ads.admin.mail_properties.mail_props_excep.contains_zohocorp")) {
					return rb.getString("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
				}

				// Any other non-null message gets the generic unknown-error text.
				if (mex.getMessage() != null) {
					return rb.getString("ads.admin.server_settings.mail_settings_excep.unknown_excep");

				}
				return null;
			} else if (mex instanceof IOException) {
				return rb.getString("ads.admin.server_settings.mail_settings_excep.network_failure");
			}

			if (mex instanceof AuthenticationFailedException) {
				return rb.getString("ads.common.error.invalid_credential");
			}

			if (mex instanceof MessagingException) {
				Throwable cause = mex.getCause();
				// A cause reporting that no certification path could be built maps to the
				// untrusted-certificate text; any other cause, or no cause or cause message at
				// all, maps to the cannot-connect text.
				if (cause != null && cause.getMessage() != null) {
					if (cause.getMessage().contains("sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target")) {
						return rb.getString("ads.admin.server_settings.not_trusted_smtp_cert");
					} else {
						return rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect");
					}
				} else {
					return rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect");
				}
				
			} else {
				// Exceptions of any other type fall through to the generic unknown-error text.
				return rb.getString("ads.admin.server_settings.mail_settings_excep.unknown_excep");
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return null;
	}
}
