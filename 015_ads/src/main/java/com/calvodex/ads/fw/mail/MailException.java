/*
 * Turns a mail send failure into a localized, user-facing message taken from the ADS resource
 * bundle. Each exception type is checked in a fixed order, and within SendFailedException the
 * address lists are checked before known SMTP error texts. The first match returns at once, and
 * any error raised while mapping makes the method return null.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.io.IOException;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.SendFailedException;

public class MailException
{	
	/**
	 * The loop body returns on its first pass in the IOException, AuthenticationFailedException
	 * and fallback branches, so the ex variable is never advanced.
	 */
	public static String handleMailExceptions(Exception mex)
	{	
	Exception ex = mex;
	try{
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		do
		{
		
			if(ex instanceof SendFailedException)
			{
				SendFailedException sfex = (SendFailedException)ex;
				Address[] invalid = sfex.getInvalidAddresses();
				// A non-null invalid list wins even when it is empty. The checks after it apply
				// only when getInvalidAddresses returns null.
				if (invalid != null)
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail")+invalid;
				}
				Address[] validUnsent = sfex.getValidUnsentAddresses();
				if(validUnsent != null && validUnsent.length > 0)
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.valid_unsent")+validUnsent;
				}
				Address[] validSent = sfex.getValidSentAddresses();
				if(validSent != null)
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.valid_sent")+validSent;
				}
				// The connect check applies only when all three address lists are null, and it
				// matches on the exception's message text.
				if(validUnsent == null && validSent == null && invalid == null && (sfex.getMessage()).indexOf("Could not connect to SMTP host") != -1)
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.cannot_connect");
				}
				// These checks match substrings in the message, so the first phrase found decides
				// the key. For example, a message that contains both "Unknown SMTP host" and
				// "Invalid domain name" maps to network_failure.
				if(ex.getMessage().contains("Unknown SMTP host"))
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.network_failure");
				}
				if(ex.getMessage().contains("AuthenticationFailedException"))
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.auth_mismatch");
				}
				if(ex.getMessage().contains("Unrecognized SSL message"))
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.unrecog_ssl");
				}
				if(ex.getMessage().contains("Invalid domain name"))
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_domain");
				}
				if(ex.getMessage().contains("Must issue a STARTTLS command first"))
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.tls_issue");
				}
				if(ex.getMessage() != null)
				{
					return rb.getString("ads.admin.server_settings.mail_settings_excep.unknown_excep")+ex.getMessage();
				}
			}
			else if(ex instanceof IOException)
			{
				// Plain I/O errors append the raw message to the network failure text.
				return rb.getString("ads.admin.server_settings.mail_settings_excep.network_failure")+ex.getMessage();
			}
			else if(ex instanceof AuthenticationFailedException){
				return rb.getString("ads.admin.server_settings.mail_settings_excep.auth_fail");
			}
			else
			{
				return 	rb.getString("ads.admin.server_settings.mail_settings_excep.unknown_excep")+ex.getMessage();
			}
		}while(ex != null);
	}catch(Exception e){
		// A null message, for example, makes the contains checks above throw. The error lands
		// here, and the method returns null.
		e.printStackTrace();
	}
		return null;
	}
}
