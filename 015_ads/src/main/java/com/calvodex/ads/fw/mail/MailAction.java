/*
 * Sends one SMTP mail built from two JSON objects: the message fields and the server settings.
 * Server settings choose the host, port, optional authentication and SSL or STARTTLS. The message
 * fields give the recipients, sender, subject, body and CC. Any failure is turned into a localized
 * message by MailException and rethrown. The one-argument overload and sendBulkMail load the
 * stored settings through MailHandler, and sendBulkMail hands off to a MailThread that sends one
 * mail per recipient.
 */
package com.calvodex.ads.fw.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

/**
 * Handles mail functionality.
 * 
 * 
 */
public class MailAction {
	/**
	 * Authentication usage
	 */
	private static class SMTPAuthenticator extends Authenticator {

		/**
		 * Supplies the credentials when the mail session asks for them. It returns null unless
		 * both the user name and the password are set.
		 */
		private String userName = null;

		private String password = null;

		public SMTPAuthenticator(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		public PasswordAuthentication getPasswordAuthentication() {
			if (userName != null && password != null) {
				return new PasswordAuthentication(userName, password);
			}
			return null;
		}
	}

	/**
	 * Sends a mail using the given mail server settings.
	 * 
	 * @param mailProps
	 * @param serverProps
	 * @throws Exception
	 */
	public static void sendMail(JSONObject mailProps, JSONObject serverProps) throws Exception {
		boolean serverStatus = true;
		try {

			// SERVER_NAME, PORT, TO_ADDRESSES, SUBJECT and MESSAGE are required, and org.json
			// getString throws if any is absent. Optional keys fall back to an empty string or
			// false. The sender comes from the message and falls back to the server settings.
			String mailServer = serverProps.getString("SERVER_NAME");
			String mailPort = serverProps.getString("PORT");
			String mailAuthenUser= serverProps.has("USER_NAME")? serverProps.getString("USER_NAME"):"";
			String mailAuthenPwd= serverProps.has("PASSWORD")? serverProps.getString("PASSWORD"):"";
			String securityType = serverProps.has("CONNECTION_SECURITY")?serverProps.getString("CONNECTION_SECURITY"):"";
			boolean isHtmlFormat = serverProps.has("ENABLE_HTML_FORMAT")?serverProps.getBoolean("ENABLE_HTML_FORMAT"):false;
			String fromAddress = mailProps.has("FROM_MAIL_ID")?mailProps.getString("FROM_MAIL_ID"):serverProps.getString("FROM_MAIL_ID");
			String toAddress = mailProps.getString("TO_ADDRESSES");
			String subject = mailProps.getString("SUBJECT");
			String message = mailProps.getString("MESSAGE");
			String attType = mailProps.has("ATTACHMENT_TYPE")?mailProps.getString("ATTACHMENT_TYPE"):"";
			// System Properties
			Properties systemProps = System.getProperties();
			// The JVM-wide properties are cloned so the SMTP settings added below affect only this
			// session.
			Properties properties = (Properties) systemProps.clone();

			properties.put("mail.smtp.host", mailServer);
			properties.put("mail.smtp.port", mailPort);
			properties.put("mail.smtp.sendpartial", "true");
			Session session = null;

			Authenticator auth = null;
			boolean authRequired = false;

			properties.put("mail.smtp.auth", "false");
			
			// Authentication is turned on unless both the user name and the password are empty.
			// For example, user "ops" with password "" still enables it.
			if (mailAuthenUser != null && mailAuthenPwd != null
					&& !(mailAuthenUser.equals("") && mailAuthenPwd.equals(""))) {
				properties.put("mail.smtp.auth", "true");
				authRequired = true;
			}
			
			// The match ignores case. SSL uses an implicit TLS socket on the same port with no
			// plain fallback, TLS requires STARTTLS, and any other value connects in plain text.
			if ("SSL".equalsIgnoreCase(securityType)) {
				properties.put("mail.smtp.socketFactory.port", mailPort);
				properties.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
				properties.put("mail.smtp.socketFactory.fallback", "false");
			} else if ("TLS".equalsIgnoreCase(securityType)) {
				properties.put("mail.smtp.starttls.enable", "true");
				properties.put("mail.smtp.starttls.required", "true");
			}

			

			// Create the mail session.
			if (authRequired) {
				auth = new SMTPAuthenticator(mailAuthenUser, mailAuthenPwd);
				session = Session.getInstance(properties, auth);
			} else {
				session = Session.getInstance(properties);
			}
			session.setDebug(false);

			Message mess = new MimeMessage(session);
			// Set Recipients
			if (toAddress != null) {
				String to[] = toAddress.split(",");
				InternetAddress[] toInternetAddress = new InternetAddress[to.length];
				for (int i = 0; i < to.length; i++) {
					toInternetAddress[i] = new InternetAddress(to[i].trim());
				}
				mess.setRecipients(Message.RecipientType.TO, toInternetAddress);
			}
			
			//Set from address
			if(fromAddress != null && !fromAddress.equals(""))
			{
				mess.setFrom(new InternetAddress(fromAddress));
			}
			//Set message format
			String type = isHtmlFormat ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8";
			mess.setContent(message, type);
			
			//CC mails adding
			if(mailProps.has("CC_ADDRESS"))
			{
				// CC_ADDRESS must hold a Java String array, not a JSON array or a string, or the
				// cast fails. That failure is then handled like any other send failure.
				String cc[] = (String[])mailProps.get("CC_ADDRESS");
				InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
				for (int i = 0; i < cc.length; i++) {
					ccInternetAddress[i] = new InternetAddress(cc[i].trim());
				}
				mess.setRecipients(Message.RecipientType.CC, ccInternetAddress);
			}
			
			mess.setSentDate(new Date());

			mess.setSubject(subject);
			Transport.send(mess);

		} catch (Exception e) {
			// Every failure is mapped to a localized message. If the mapping yields null, the
			// thrown Exception has a null message.
			e.printStackTrace();
			String exception = MailException.handleMailExceptions(e);
			throw new Exception(exception);
		}

	}
	
	/**
	 * Sends a mail using the stored mail server settings.
	 * 
	 * @param mailProps
	 * @throws Exception
	 */
	public static void sendMail(JSONObject mailProps) throws Exception {
		sendMail(mailProps, MailHandler.getMailSettings());
	}
	
	/**
	 * Returns once the thread has started, so send errors inside the thread are only printed and
	 * never reach the caller.
	 */
	public static void sendBulkMail(JSONObject mailProps) throws Exception {
		try {
			MailThread mail = new MailThread(mailProps,MailHandler.getMailSettings());
			mail.start();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}

}
