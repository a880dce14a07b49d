/*
 * Sends e-mail over SMTP through JavaMail in three ways: by handing a JSON request to a pluggable
 * mail handler, by a one-shot send that builds its own session from a JSON settings object and
 * retries, and by a bulk path that keeps one cached connection. The bulk path shares static state
 * (bulkMailTransport, bulkMailsession, bulkMailserverProps and bulkMailretryCount) across callers.
 * createBulkMailMsgConnection sets that state up, and sendBulkMailMsg checks it before each send,
 * rebuilding it when the settings change or the link drops. Both send paths first reject requests
 * whose sender or recipients contain the ZOHOCORP_DOMAIN substring.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; all state lives in static fields, so every caller in the JVM shares the
 * retry counters and the bulk connection.
 */
public class MailAction {
	
	/**
	 * Logs under the shared "ADSLogger" name, so output goes wherever that logger is configured.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Only these two values, matched case-insensitively, are copied into the Importance and
	 * X-Priority headers by sendBulkMailMsg; any other PRIORITY value is ignored.
	 */
	public static final String PRIORITY_HIGH = "High";
    public static final String PRIORITY_LOW = "Low";
    private static final String ZOHOCORP_DOMAIN = "zohocorp";
    private static final String MAIL_DEV_MODE = "MAIL_DEV_MODE";
    
    
    /**
     * Counts recursive resends in sendMail(Session, ...); sendMailWithRetry zeroes it before each
     * attempt, so at most three resends follow one initial send.
     */
    private static int retryCounter = 0;
    /**
     * Cached bulk connection state: the transport, its session and the settings it was built from,
     * compared field by field to decide whether a new connection is needed.
     */
    private static Transport bulkMailTransport;
    private static Session  bulkMailsession;
    private static JSONObject bulkMailserverProps = null;
    /**
     * Counts reconnect attempts in sendBulkMailMsg while the settings stay the same; reset to 0
     * after any send or failure that returns.
     */
    private static int bulkMailretryCount = 0;
	
	/**
	 * Resolves the resource bundle from the current I18N instance and forwards to the
	 * handler-based overload.
	 */
	public static void sendMail(JSONObject mailProps,JSONObject serverProps) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		MailAction.sendMail(mailProps,serverProps,rb);
	}
	
	/**
	 * Delegates to the MailInterface implementation from ADSObjectBuilder; throwRawException is
	 * forwarded only when the caller passed at least one value, so the handler's three-argument
	 * form is used otherwise.
	 */
	public static void sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb,boolean...throwRawException) throws Exception{
		MailInterface mailHandler = ADSObjectBuilder.getInstance().getMailImpl();
		if(throwRawException.length > 0) {
			mailHandler.sendMail(mailProps, serverProps, rb, throwRawException);
		}
		else {
			mailHandler.sendMail(mailProps, serverProps, rb);
		}
	}
	
	/**
	 * Uses the stored settings from MailHandler.getMailSettings as serverProps.
	 */
	public static void sendMail(JSONObject mailProps) throws Exception {
		MailAction.sendMail(mailProps, MailHandler.getMailSettings());
	}
	
	public static void sendMail(JSONObject mailProps, ADSResourceBundle rb) throws Exception {
		MailAction.sendMail(mailProps, MailHandler.getMailSettings(), rb);
	}
	
	
	/**
	 * Returns as soon as the MailThread is started, so send failures inside the thread do not
	 * reach this caller; only errors while creating or starting the thread are logged and rethrown
	 * wrapped.
	 */
	public static void sendBulkMail(JSONObject mailProps) throws Exception{
		try{
			//Send the mail on a separate thread
			MailThread mail = new MailThread(mailProps, MailHandler.getMailSettings());
			mail.start();
		}catch(Exception e){
			out.log(Level.INFO, " ",e);
			throw new Exception(e);
		}
	}
	
	/**
	 * Supplies JavaMail with fixed SMTP credentials.
	 */
	public static class SMTPAuthenticator extends Authenticator {

		  private String userName=null;
		  private String password=null;

		  public SMTPAuthenticator(String userName,String password) {
			  this.userName=userName;
			  this.password=password;
		  }
		  /**
		   * Returns null when either the user name or the password is null, which gives JavaMail
		   * no credentials for the session.
		   */
		  public PasswordAuthentication getPasswordAuthentication() {
		    String username = userName;
		    String password = this.password;
		    if (userName != null && this.password != null) {
			     return new PasswordAuthentication(username, password);
		    }
		    return null;
		  }
	}
	
	
/**
 * Returns true only if a send succeeded; any exception is printed and turned into false rather
 * than thrown. Tries an authenticated session first when credentials are present, then falls back
 * to an unauthenticated one.
 */
public static Boolean sendMailWithRetry(JSONObject json) {
	Boolean msgSend = false;
    try {
        String host = json.has("SERVER_NAME") ? (String) json.get("SERVER_NAME") : "";
        String from = json.has("FROM_MAIL_ID") ? (String) json.get("FROM_MAIL_ID") : "";
        // Defaults to port 25 when PORT is absent; values must be Strings, since each one is cast
        // directly.
        String port = json.has("PORT") ? (String) json.get("PORT") : "25";
        String mailusername = json.has("USER_NAME") ? (String) json.get("USER_NAME") : null;
        String mailpassword = json.has("PASSWORD") ? (String) json.get("PASSWORD") : null;
        String usetls = json.has("CONNECTION_SECURITY") ? (String) json.get("CONNECTION_SECURITY") : "";
       	// MAIL_IDS must have been stored as a java.util.ArrayList of Strings; a JSONArray here
       	// fails the cast and the method returns false.
       	ArrayList mailIds = (json.has("MAIL_IDS")) ? (ArrayList) json.get("MAIL_IDS") : new ArrayList();
       	String subject = null;
		String message = null;

		if (json != null) {
            subject = (String) json.get("MAIL_SUBJECT");
            message = (String) json.get("MAIL_CONTENT");
        }
        // prop is the JVM-wide system Properties object itself, not a copy, so every put and
        // remove here persists for other code. This is why each security branch below also removes
        // the keys that the other modes set.
        Properties prop = System.getProperties();
        prop.put("mail.smtp.host", host);
        prop.put("mail.smtp.port", port);
        // An empty or "none" CONNECTION_SECURITY means plain SMTP with no STARTTLS or SSL socket
        // factory.
        if (usetls.equalsIgnoreCase("none")
                || usetls.equalsIgnoreCase("")) {
        	prop.remove("mail.smtp.starttls.enable");
            prop.remove("mail.smtp.starttls.required");
        	prop.remove("mail.smtp.socketFactory.port");
            prop.remove("mail.smtp.socketFactory.class");
            prop.remove("mail.smtp.socketFactory.fallback");
            prop.remove("mail.smtp.ssl.protocols");
        } else {
            if (usetls.equalsIgnoreCase("tls")) {
                prop.put("mail.smtp.starttls.enable", "true");
                prop.put("mail.smtp.starttls.required", "true");
                prop.remove("mail.smtp.socketFactory.port");
                prop.remove("mail.smtp.socketFactory.class");
                prop.remove("mail.smtp.socketFactory.fallback");
                // Sets a protocol list only if none is already configured, so a value set
                // elsewhere in system properties is kept.
                if(prop.getProperty("mail.smtp.ssl.protocols",null)==null){
                	prop.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.1 TLSv1");	
                }
            } else {
                // Any value other than none, empty or tls is treated as implicit SSL: the socket
                // is wrapped by SSLSocketFactory on the same port, with no fallback to plain
                // sockets.
                prop.put("mail.smtp.socketFactory.port", port);
                prop.put("mail.smtp.socketFactory.class",
                        "javax.net.ssl.SSLSocketFactory");
                prop.put("mail.smtp.socketFactory.fallback", "false");
                prop.remove("mail.smtp.starttls.enable");
                prop.remove("mail.smtp.starttls.required");
                prop.remove("mail.smtp.ssl.protocols");
            }
        }
        
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        // Uses the platform file.encoding as the text charset rather than a fixed one.
        messageBodyPart.setText(message,System.getProperty("file.encoding"));
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);
        Authenticator auth = new MailAction.SMTPAuthenticator(mailusername, mailpassword);
        Session ses1 = null;
        // Authentication is tried only when both values are non-null and at least one is
        // non-empty; for example USER_NAME "" and PASSWORD "" skip straight to the unauthenticated
        // send below.
        if((mailusername!=null && mailpassword!=null) && (!mailusername.equals("") || !mailpassword.equals("")))
        {
        prop.put("mail.smtp.auth", "true");
        ses1 = Session.getInstance(prop,
                auth);
        MailAction.retryCounter=0;
        msgSend = sendMail(ses1, from, mailIds, subject, multipart);
        }
        // Runs after a failed authenticated send and also when authentication was skipped;
        // mail.smtp.auth is set back to "false" because prop is the shared system Properties.
        if(!msgSend){
            prop.put("mail.smtp.auth", "false");
            ses1 = Session.getInstance(prop);
            MailAction.retryCounter=0;
            msgSend = sendMail(ses1, from, mailIds, subject, multipart);
        }
    } catch (Exception e) {
            e.printStackTrace();
            msgSend = false;
    }
    return msgSend;
	}
	

/**
 * Returns false without sending when checkZohoDomain matches. Recipients that fail to parse are
 * skipped one by one. On failure, the valid-but-unsent addresses are resent recursively while
 * retryCounter is below 3, and this call returns the result of that resend.
 */
public static Boolean sendMail(Session ses1, String from, ArrayList mailIds, String subject,  Multipart multipart) {
    // Refuses the send before building anything when the sender or any recipient contains the
    // ZOHOCORP_DOMAIN substring.
    if (MailAction.checkZohoDomain(mailIds, from)) {
    	out.log(Level.INFO, "zohocorp exists among domain names");
    	return false;
    }
    ArrayList toAddrList = new ArrayList();
    for (int i = 0; i < mailIds.size(); i++) {
        try {
            // Each address is parsed on its own, so one malformed entry is printed and dropped
            // while the rest still receive the message.
            InternetAddress addr = new InternetAddress(((String) mailIds.get(i)).trim());
            toAddrList.add(addr);
        } catch (Exception e) {
             e.printStackTrace();
        }
    }
    try {

        MimeMessage msg = new MimeMessage(ses1);
        msg.setFrom(new InternetAddress(from));
        InternetAddress[] toInternetAddress = new InternetAddress[toAddrList.size()];

        for (int i = 0; i < toAddrList.size(); i++) {
            toInternetAddress[i] = (InternetAddress) toAddrList.get(i);
        }
        msg.setRecipients(javax.mail.Message.RecipientType.TO,
                toInternetAddress);
        msg.setSubject(subject,System.getProperty("file.encoding"));
        // The sent date is stamped again after setContent; the second value is the one used.
        msg.setSentDate(new Date());
        msg.setContent(multipart);
        msg.setSentDate(new Date());
        Transport.send(msg);

    } catch (Exception e) {
        e.printStackTrace();
        // Only the valid-but-unsent addresses from a SendFailedException come back here. For
        // example, if a.example and b.example were unsent, the message is resent to just those
        // two, and this call returns that result once retryCounter reaches 3 or the list is empty.
        ArrayList validMailIds = handleSendFailedException(e);
        if (validMailIds != null && !validMailIds.isEmpty()) {
        	if (retryCounter < 3) {
        		retryCounter++;
        		return sendMail(ses1, from, validMailIds, subject, multipart);
        	}
        }
        return false;
    }
    return true;

}

/**
 * Collects the valid-but-unsent addresses of a SendFailedException as Strings; any other exception
 * type yields an empty list. The invalid and sent addresses are only appended to a local text
 * buffer.
 */
private static ArrayList handleSendFailedException(Exception mex) {
    Exception ex = mex;
    boolean resend = false;
    ArrayList validMailIds = new ArrayList();
    do {
        if (ex instanceof SendFailedException) {
            StringBuffer error = new StringBuffer();
            SendFailedException sfex = (SendFailedException) ex;
            Address[] invalid = sfex.getInvalidAddresses();
            if (invalid != null) {
                error.append("    ** Invalid Addresses");
                for (int i = 0; i < invalid.length; i++) {
                    error.append("         " + invalid[i]);
                }
            }
            Address[] validUnsent = sfex.getValidUnsentAddresses();
            if (validUnsent != null) {
                error.append("\n    ** Valid Unsent Addresses");
                for (int i = 0; i < validUnsent.length; i++) {
                    error.append("         " + validUnsent[i]);
                    validMailIds.add(validUnsent[i].toString());
                }
                // resend is a local flag and does not affect the returned list.
                if (!resend && validUnsent.length > 0) {
                    resend = true;
                }
            }
            Address[] validSent = sfex.getValidSentAddresses();
            if (validSent != null) {
                error.append("\n    ** Valid Sent Addresses");
                for (int i = 0; i < validSent.length; i++) {
                    error.append("         " + validSent[i]);
                }
            }
            if (validUnsent == null && validSent == null
            && invalid == null && sfex.getMessage().indexOf(
                    "Could not connect to SMTP host") != -1) {
                if (!resend)
                    resend = true;
            }
        }
        // Every branch leaves ex null, so the do-while body handles only the exception passed in,
        // not its chained next exceptions.
        if (ex instanceof MessagingException) {
            ex = ((MessagingException) ex).getNextException();
            ex = null;
        } else if(ex instanceof IOException){
            ex.printStackTrace();
            if(!resend)
            resend = true;
            ex = null;
        } else{
            ex.printStackTrace();
            ex = null;
        }
    } while (ex != null);
    return validMailIds;
}

	/**
	 * Builds or reuses the shared bulk SMTP connection. It is synchronized so that concurrent
	 * callers cannot replace the transport and session halfway through. A failure is logged,
	 * mapped to a message by MailException.handleMailExceptions and rethrown as a plain Exception.
	 */
	public static synchronized void createBulkMailMsgConnection(JSONObject serverProps) throws Exception {
		try {
			String mailServer = serverProps.optString("SERVER_NAME", null);
			String mailPort = serverProps.optString("PORT", null);
			String mailAuthenUser = serverProps.optString("USER_NAME", "");
			String mailAuthenPwd = serverProps.optString("PASSWORD", "");
			String securityType = serverProps.optString("CONNECTION_SECURITY", "");
			boolean isChangeConnection = true;
					
			
			if(bulkMailserverProps != null){
				String bulkMailAuthenUser = bulkMailserverProps.optString("USER_NAME", "");
				String bulkMailAuthenPwd = bulkMailserverProps.optString("PASSWORD", "");
				String bulkSecurityType = bulkMailserverProps.optString("CONNECTION_SECURITY", "");
				// The connection is kept only when server, port, user, security type and password
				// all match case-insensitively. A stored SERVER_NAME or PORT that is missing
				// becomes null, which never matches, so the connection is rebuilt.
				if(serverProps.optString("SERVER_NAME").equalsIgnoreCase(bulkMailserverProps.optString("SERVER_NAME", null)) && serverProps.optString("PORT").equalsIgnoreCase(bulkMailserverProps.optString("PORT", null))
						&& mailAuthenUser.equalsIgnoreCase(bulkMailAuthenUser) && securityType.equalsIgnoreCase(bulkSecurityType) && mailAuthenPwd.equalsIgnoreCase(bulkMailAuthenPwd)) {
					isChangeConnection = false;
				}
			}
			
			// A new connection is made when none exists, the existing one has dropped, or the
			// settings differ.
			if(bulkMailTransport == null || bulkMailTransport.isConnected() == false || isChangeConnection) {
			
				bulkMailsession = null;
				// Stored before connect() is attempted. If the connect fails, a later call with
				// the same settings still finds the transport not connected and reconnects.
				bulkMailserverProps = serverProps;
				boolean authRequired = false;
				
				Properties systemProps = System.getProperties();
				// Works on a clone so this session's SMTP keys do not leak into the JVM-wide
				// system properties used by sendMailWithRetry.
				Properties properties = (Properties) systemProps.clone();
				properties.put("mail.smtp.host", mailServer);
				properties.put("mail.smtp.port", mailPort);
				// With sendpartial, JavaMail still delivers to the valid recipients when some are
				// rejected, and reports the rest through SendFailedException.
				properties.put("mail.smtp.sendpartial","true");
				properties.put("mail.smtp.auth", "false");
				// Same credential rule as sendMailWithRetry; here missing values default to "", so
				// two empty strings mean no authentication.
				if ((mailAuthenUser != null && mailAuthenPwd != null) && (!mailAuthenUser.equals("") || !mailAuthenPwd.equals(""))) {
					
					properties.put("mail.smtp.auth", "true");
					authRequired = true;
				}	
				
				if ("SSL".equalsIgnoreCase(securityType)) {
						
						properties.put("mail.smtp.socketFactory.port", mailPort);
						properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
						properties.put("mail.smtp.socketFactory.fallback", "false");
						properties.remove("mail.smtp.starttls.enable");
	                	properties.remove("mail.smtp.starttls.required");
	                	properties.remove("mail.smtp.ssl.protocols");
					
				} else if ("TLS".equalsIgnoreCase(securityType)) {
						
						properties.put("mail.smtp.starttls.enable", "true");
	                	properties.put("mail.smtp.starttls.required", "true");
						
						if(properties.getProperty("mail.smtp.ssl.protocols",null)==null){
							properties.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.1 TLSv1");	
			            }
						properties.remove("mail.smtp.socketFactory.port");
		            	properties.remove("mail.smtp.socketFactory.class");
		            	properties.remove("mail.smtp.socketFactory.fallback");
				} else {
						properties.remove("mail.smtp.starttls.enable");
	                	properties.remove("mail.smtp.starttls.required");
	                	properties.remove("mail.smtp.socketFactory.port");
		            	properties.remove("mail.smtp.socketFactory.class");
		            	properties.remove("mail.smtp.socketFactory.fallback");
	                	properties.remove("mail.smtp.ssl.protocols");
				}
				
				if (authRequired) {
					Authenticator auth = new MailAction.SMTPAuthenticator(mailAuthenUser, mailAuthenPwd);
					bulkMailsession = Session.getInstance(properties, auth);
		        } else {
		        	bulkMailsession = Session.getInstance(properties);
		        }
				bulkMailsession.setDebug(false);
				// The transport is connected eagerly; sendBulkMailMsg uses its isConnected state
				// to decide whether to send or reconnect.
				bulkMailTransport = bulkMailsession.getTransport("smtp");
				bulkMailTransport.connect();
				
				out.log(Level.INFO, "Create new Bulk mail connection...");
			}
		}catch(Exception e){
			out.log(Level.INFO, " ",e);
			String exception = MailException.handleMailExceptions(e);
    		throw new Exception(exception);
		}
    }
	
	
	public static void sendBulkMailMsg(JSONObject mailProps,JSONObject serverProps) throws Exception{
		sendBulkMailMsg(mailProps,serverProps,true);
    }
	
	/**
	 * Sends one message using the cached bulk session, reconnecting first when needed.
	 * retrySendFailedException allows one reconnect-and-resend after a SendFailedException in
	 * which no address was delivered. Recursive calls always pass false, which caps that resend at
	 * one.
	 */
	public static void sendBulkMailMsg(JSONObject mailProps,JSONObject serverProps, boolean retrySendFailedException) throws Exception{
		try {	
			// A FROM_MAIL_ID in mailProps takes precedence over the one in serverProps.
			String fromAddress = mailProps.optString("FROM_MAIL_ID", serverProps.optString("FROM_MAIL_ID", null));
			String toAddress = mailProps.optString("TO_ADDRESSES", "");
			String subject = mailProps.optString("SUBJECT", null);
			String message = mailProps.optString("MESSAGE", null);
			String inlineDirectoryPath = mailProps.optString("INLINE_DIRECTORY_PATH","");
			
			
			if (MailAction.checkZohoDomain(toAddress, fromAddress)) {
		    	out.log(Level.INFO, "zohocorp exists among domain names");
		    	// The thrown SendFailedException has no address lists, so with
		    	// retrySendFailedException true the catch below reconnects and tries once more.
		    	// That inner call throws again, and its mapped exception leaves this method.
		    	throw new javax.mail.SendFailedException("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
			}

			String mailAuthenUser = null;
			String mailAuthenPwd = null;
			boolean isChangeConnection = true;
			boolean isHtmlFormat = false;
			
			mailAuthenUser = serverProps.optString("USER_NAME", "");
			mailAuthenPwd = serverProps.optString("PASSWORD", "");
			String securityType = serverProps.optString("CONNECTION_SECURITY", "");
			
			// HTML is used if either the message or the server settings enable it; the body is
			// then sent as text/html with UTF-8, otherwise as text/plain with UTF-8.
			if ((mailProps.has("ENABLE_HTML_FORMAT") && mailProps.getBoolean("ENABLE_HTML_FORMAT")) || (serverProps.has("ENABLE_HTML_FORMAT") && serverProps.getBoolean("ENABLE_HTML_FORMAT"))) {
				isHtmlFormat = true;
			}
			
			if(bulkMailserverProps != null){
				String bulkMailAuthenUser = bulkMailserverProps.optString("USER_NAME", "");
				String bulkMailAuthenPwd = bulkMailserverProps.optString("PASSWORD", "");
				String bulkSecurityType = bulkMailserverProps.optString("CONNECTION_SECURITY", "");
				if(serverProps.optString("SERVER_NAME").equalsIgnoreCase(bulkMailserverProps.optString("SERVER_NAME", null)) && serverProps.optString("PORT").equalsIgnoreCase(bulkMailserverProps.optString("PORT", null))
						&& mailAuthenUser.equalsIgnoreCase(bulkMailAuthenUser) && securityType.equalsIgnoreCase(bulkSecurityType) && mailAuthenPwd.equalsIgnoreCase(bulkMailAuthenPwd)) {
					isChangeConnection = false;
				}
			}
			
			// The message is built and sent only on a live connection whose settings match the
			// current serverProps; otherwise control goes to the reconnect branch below.
			if(MailAction.bulkMailTransport != null && MailAction.bulkMailTransport.isConnected() && !isChangeConnection) {
				// A usable connection ends any reconnect sequence, so the counter starts over.
				MailAction.bulkMailretryCount = 0;
				Message mess = new MimeMessage(MailAction.bulkMailsession);
				
				InternetAddress[] toInternetAddress = null;
				if(toAddress != null)
				{
					// TO_ADDRESSES is a comma-separated String; each piece is trimmed, and a
					// malformed piece throws and fails the whole send, unlike sendMail(Session,
					// ...).
					String[] to = toAddress.split(",");
					toInternetAddress = new InternetAddress[to.length];
					for (int i = 0; i < to.length; i++) {
						toInternetAddress[i] = new InternetAddress(to[i].trim());
					}
					mess.setRecipients(javax.mail.Message.RecipientType.TO, toInternetAddress);
				}
				if(fromAddress != null && !fromAddress.equals("")){
					mess.setFrom(new InternetAddress(fromAddress));
				}
				if(mailProps.has("PRIORITY")){
					String priority = mailProps.get("PRIORITY").toString();
					if( priority.equalsIgnoreCase(MailAction.PRIORITY_HIGH) || priority.equalsIgnoreCase(MailAction.PRIORITY_LOW) ) {
						mess.setHeader("Importance", priority);
						mess.setHeader("X-Priority", priority);
					}
				}
				String type = isHtmlFormat ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8";
				
				// When FILE_NAME holds a JSONArray, that same object is used, so inline images
				// found below are appended to the caller's array.
				JSONArray fileArray = mailProps.has("FILE_NAME") && mailProps.get("FILE_NAME") instanceof JSONArray ? (JSONArray) mailProps.get("FILE_NAME") : new JSONArray();
				if(mailProps.has("IMG_CONTENT")) {
					
					String imgContent = mailProps.optString("IMG_CONTENT",null);
				    // Matches the literal text <img src=" followed by IMG_CONTENT and a backslash,
				    // capturing up to the next quote. For example, with IMG_CONTENT "/imgs", the
				    // text src="/imgs\logo.png" is rewritten to src="cid:logo.png", and an IMAGE
				    // entry named logo.png is queued.
				    String pattern1 = "<img src=\""+imgContent+"\\";
				    String pattern2 = "\"";

				    Pattern p = Pattern.compile(Pattern.quote(pattern1)+"(.*?)" + Pattern.quote(pattern2));
				    Matcher m = p.matcher(message);
				    while(m.find()) {
				         String replaceContent = "\""+imgContent+"\\"+m.group(1)+pattern2;
				         String replaceWith = "\"cid:"+m.group(1)+"\"";
				         // The matcher scans the unmodified text, while replace() rewrites every
				         // occurrence at once. A second tag for logo.png no longer finds its text
				         // in message, so each image is attached only once.
				         if(message.contains(replaceContent)) {
				            JSONObject imgFiles = new JSONObject();
				            message = message.replace(replaceContent,replaceWith);
				            imgFiles.put("SERVER_FILE_NAME", m.group(1));
				            imgFiles.put("ATTACHMENT_TYPE", "IMAGE");
				            fileArray.put(imgFiles);
				         }
				    }
				}
				// This single-part body is kept only when there are no attachments; otherwise the
				// multipart set below replaces it.
				mess.setContent(message,type);
		        
				if(mailProps.has("CC_ADDRESS")) {
					// CC_ADDRESS must have been stored as a String[]; any other type fails the
					// cast and the send.
					String[] cc = (String[]) mailProps.get("CC_ADDRESS");
		        	InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
		        	for (int i = 0; i < cc.length; i++) {
		        		ccInternetAddress[i] = new InternetAddress(cc[i].trim());
		        	}
		        	 mess.setRecipients(javax.mail.Message.RecipientType.CC, ccInternetAddress);
				}
				
				// A single attachment given as a String FILE_NAME is turned into one entry with
				// the same fields as an array element.
				if(mailProps.has("FILE_NAME") && mailProps.get("FILE_NAME") instanceof String) {
					JSONObject file = new JSONObject();
					file.put("SERVER_FILE_NAME",mailProps.optString("FILE_NAME", null));
					file.put("ATTACHMENT_TYPE",mailProps.optString("ATTACHMENT_TYPE", null));
					if(mailProps.has("ATTACHMENT_NAME")){
						file.put("ATTACHMENT_NAME",mailProps.optString("ATTACHMENT_NAME", null));
					}
					file.put("DIRECTORY_PATH", mailProps.optString("DIRECTORY_PATH", null));
					fileArray.put(file);
				}
				
				
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(message,type);
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);
				
				// Values from the top level are used for any array entry that lacks its own
				// DIRECTORY_PATH or ATTACHMENT_TYPE.
				String defaultDirPath =  mailProps.optString("DIRECTORY_PATH");
				String defaultAttachType = mailProps.optString("ATTACHMENT_TYPE");
				
				if(fileArray.length() > 0){
					
					for(int j=0; j < fileArray.length(); j++) {
						
						JSONObject fileObj = (JSONObject) fileArray.get(j);
						String attachType =  fileObj.optString("ATTACHMENT_TYPE",defaultAttachType);
						String dir = fileObj.optString("DIRECTORY_PATH", defaultDirPath);
						String serverFileName = fileObj.optString("SERVER_FILE_NAME", null);
						
						// FILE and IMAGE entries name a file inside a directory; ZIP entries below
						// name the file path directly; any other type is skipped.
						if(attachType.equalsIgnoreCase("FILE") || attachType.equalsIgnoreCase("IMAGE")) {
							
							File cpFile = null;
							messageBodyPart = null;
							// Inline images come from INLINE_DIRECTORY_PATH when one is given;
							// regular files always come from the entry's directory.
							if(inlineDirectoryPath.equals("") == false && attachType.equalsIgnoreCase("IMAGE")) {
								cpFile = new File(inlineDirectoryPath);
							}
							else{
								cpFile = new File(dir);    
							}
							
							File[] fList = cpFile.listFiles();      
							for (File f : fList)
							{       
								String attachName = f.getName();
								// File names are compared case-insensitively. If several files
								// match, the last one listed replaces the earlier parts, so at
								// most one part is added per entry.
								if(attachName.equalsIgnoreCase(serverFileName)) {
									if(fileObj.has("CLIENT_FILE_NAME") && ((fileObj.get("CLIENT_FILE_NAME") != null) && fileObj.get("CLIENT_FILE_NAME") != "")){
										attachName = (String) fileObj.get("CLIENT_FILE_NAME");
									}
									
									messageBodyPart = new MimeBodyPart();
									FileDataSource source = new FileDataSource(f);
									messageBodyPart.setDataHandler(new DataHandler(source));
									// Regular files get a UTF-8, base64-encoded file name. Images
									// are marked inline with a Content-ID equal to the server file
									// name, which is what the cid: references in the body point
									// to.
									if(attachType.equalsIgnoreCase("IMAGE") == false) {
										messageBodyPart.setFileName(MimeUtility.encodeText(attachName,"UTF-8", "B"));
									}
									else {
										String subtype = FilenameUtils.getExtension(attachName);
										
										messageBodyPart.addHeader("Content-Disposition", "inline;" + "filename="+attachName);
										messageBodyPart.addHeader("Content-Type", "image/"+subtype);
										messageBodyPart.addHeader("Content-ID", "<"+serverFileName+">");
									}
								}
							}
							if(messageBodyPart != null) {
								multipart.addBodyPart(messageBodyPart);
							}
						}
						else if(attachType.equalsIgnoreCase("ZIP")) {
							
							// DIRECTORY_PATH is read here as the ZIP file itself. The attachment
							// is named ATTACHMENT_NAME plus ".ZIP", or "REPORTS.ZIP" when no name
							// is given.
							String attachmentName = fileObj.has("ATTACHMENT_NAME") ? fileObj.optString("ATTACHMENT_NAME",null)+".ZIP" :"REPORTS.ZIP";
							messageBodyPart = new MimeBodyPart();
							FileDataSource source = new FileDataSource(dir);
							messageBodyPart.setDataHandler(new DataHandler(source));
							messageBodyPart.setFileName(MimeUtility.encodeText(attachmentName,"UTF-8", "B"));
							multipart.addBodyPart(messageBodyPart);
						}
					}
					mess.setContent(multipart);
				}
				
				
				mess.setSentDate(new Date());
				mess.setSubject( subject );
				// Updates the derived headers, such as the MIME type of the multipart content,
				// before sending.
				mess.saveChanges();
				
				// Points the thread's context class loader at the loader of the JavaMail classes,
				// so that lookups JavaMail and activation make through that loader can find their
				// handlers.
				Thread.currentThread().setContextClassLoader(mess.getClass().getClassLoader());
		        
		        // The static Transport.send opens its own connection from the message's session;
		        // bulkMailTransport is only checked above as the connected-state gate.
		        Transport.send(mess);	
			}
			else {
				// The counter rises only when the settings are unchanged, which means the link
				// dropped. After three such reconnects the call returns without sending or
				// throwing, and the counter is reset below.
				if(MailAction.bulkMailretryCount < 3) {
					if(isChangeConnection == false){
						MailAction.bulkMailretryCount++;
					}
					if(MailAction.bulkMailTransport != null){
						MailAction.bulkMailTransport.close();
						out.log(Level.INFO, "Close Bulk mail connection...");
					}
					MailAction.createBulkMailMsgConnection(serverProps);
					MailAction.sendBulkMailMsg(mailProps, serverProps,false);
				}
			}
		}catch(Exception e){
			out.log(Level.INFO, " ",e);
			MailAction.bulkMailretryCount = 0;
			// Retries only when nothing was delivered, so recipients who already got the message
			// do not receive it twice.
			if(retrySendFailedException && e instanceof SendFailedException && (((SendFailedException) e).getValidSentAddresses() == null || ((SendFailedException) e).getValidSentAddresses().length == 0)) {
				out.log(Level.INFO, "Close and create new Bulk mail connection...");
				if(MailAction.bulkMailTransport != null){
					MailAction.bulkMailTransport.close();
				}
				MailAction.createBulkMailMsgConnection(serverProps);
				MailAction.sendBulkMailMsg(mailProps, serverProps,false);
				return;
			}
			// All other failures, including a failed retry, are logged, mapped to a message by
			// MailException.handleMailExceptions and rethrown as a plain Exception.
			String exception = MailException.handleMailExceptions(e);
    		throw new Exception(exception);
		}
		MailAction.bulkMailretryCount = 0;
	}
    
	/**
	 * Returns true when fromId contains ZOHOCORP_DOMAIN, or otherwise when any recipient does.
	 * mailIds may be a comma-separated String or an ArrayList of Strings; other types give false.
	 * A null mailIds returns false, and any exception, such as a null fromId, is logged and gives
	 * false.
	 */
	public static boolean checkZohoDomain(Object mailIds, String fromId) {
		try {
			String mailCheckParam = null;
			//Skip this check for NONE. Otherwise check the FROM or TO address for the zohocorp domain
			if(mailIds == null) {
				return false;
			}
			// mailCheckParam is always null here, so the NONE, TO and FROM branches are never
			// taken, and the checks run on the sender first and then the recipients.
			if((mailCheckParam == null || (mailCheckParam.equalsIgnoreCase("NONE") == false))) {
				//If FROM contains zohocorp (and the TO-only check is not selected), return true.
				//Otherwise check TO and return accordingly.
				if((mailCheckParam != null && mailCheckParam.equalsIgnoreCase("TO")) || (fromId.contains(ZOHOCORP_DOMAIN) == false)) {
					//If only the FROM check is selected, don't check TO and return false
					if(mailCheckParam != null && mailCheckParam.equalsIgnoreCase("FROM")) {
						return false;
					}
					if (mailIds instanceof String) {
						// A plain substring test on each comma-separated part; surrounding spaces
						// do not affect it.
						String[] id = ((String) mailIds).split(",");
						for (int i = 0; i < id.length; i++) {
							if ( id[i].contains(ZOHOCORP_DOMAIN)) {
								return true;
							}
						}
					}
					else if (mailIds instanceof ArrayList) {
						ArrayList ids = (ArrayList)mailIds;
						for (int i = 0; i < ids.size(); i++) {
							if (((String)ids.get(i)).contains(ZOHOCORP_DOMAIN)) {
								return true;
							}
						}
					}
				}
				else {
					// Reached when the sender itself contains the substring; recipients are then
					// not examined.
					return true;
				}
			}
		}
		catch(Exception e) {
			out.log(Level.INFO, "Exception while checking for zoho domain: ", e);
		}
		return false;
	}

}
