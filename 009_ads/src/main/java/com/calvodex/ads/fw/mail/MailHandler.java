/*
 * Stores and reads the single SMTP configuration row of ADSMailSettings, together with the name of
 * its ADSConnectionSecurity entry. It also builds and sends MIME messages from a JSON object of
 * mail properties and a JSON object of server properties. The instance methods implement
 * MailInterface. The static helpers always reach them through the implementation that
 * ADSObjectBuilder returns, so a replacement handler is used for both reads and writes. Saving a
 * form goes parseRequest, then setMailSettings, then the listener event, then the downtime alarm
 * config. sendMail accepts server properties shaped like the output of either getMailSettings or
 * parseRequest.
 */
package com.calvodex.ads.fw.mail;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailHandler implements MailInterface{
	
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Only these two values, compared ignoring case, are written to the Importance and X-Priority
	 * headers; any other PRIORITY is ignored.
	 */
	public static final String PRIORITY_HIGH = "High";
	public static final String PRIORITY_LOW = "Low";
	private static final String ZOHOCORP_DOMAIN = "examplecorp";
	private static final String MAIL_DEV_MODE = "MAIL_DEV_MODE";
	
	/**
	 * Copies every non-null column of the first ADSMailSettings row into the result, keyed by
	 * column name, so unset columns are simply absent. ADSConnectionSecurity is optional, so the
	 * row is returned even without a security entry. Errors are logged, and whatever was filled so
	 * far is returned, possibly an empty object.
	 */
	public JSONObject getMailServerSettings()
	{
		JSONObject mailSettings = new JSONObject();
		try{
			
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSMailSettings");
			tableList.add("ADSConnectionSecurity");
			
			List<String> optTableList = new ArrayList<String>();
			optTableList.add("ADSConnectionSecurity");
			
			DataObject dO = CommonUtil.getPersistence().get(tableList, optTableList, (Criteria) null);
			if(!dO.isEmpty())
			{
				if(dO.containsTable("ADSMailSettings"))
				{
					Row row = dO.getFirstRow("ADSMailSettings");
					List<String> columns = row.getColumns();
					for(String col : columns)
					{
						if(row.get(col) != null )
						{
							mailSettings.put(col,row.get(col));
							
							// A stored USER_NAME is the only trigger for
							// IS_AUTHENTICATION_REQUIRED; a row holding only a password does not
							// get this key.
							if(col.equalsIgnoreCase("USER_NAME"))
							{
								//to get the type of authentication require for connect mail server
								mailSettings.put("IS_AUTHENTICATION_REQUIRED",true);
							}
						}
					}
				}
				if(dO.containsTable("ADSConnectionSecurity"))
				{
					Row r = dO.getFirstRow("ADSConnectionSecurity");
					mailSettings.put("CONNECTION_SECURITY",r.get("NAME"));
					
				}
			}
		}
		catch(Exception ex)
		{
			out.log(Level.INFO," ", ex);
		}
		return mailSettings;
	}
	
	/**
	 * Upserts the single ADSMailSettings row: the first existing row is updated, otherwise a new
	 * row is added. Only columns present as keys in mailsetting are changed; the others keep their
	 * stored values. The same flags are passed to CommonUtil.getPersistence for the read and the
	 * write. Failures are logged and rethrown wrapped.
	 */
	public void setMailServerSettings(JSONObject mailsetting,boolean...flags) throws Exception
	{
		try{
			
			DataObject dO = CommonUtil.getPersistence(flags).get("ADSMailSettings", (Criteria)null);
			Row row = null;
			
			if(!dO.isEmpty())
			{
				
				row = dO.getFirstRow("ADSMailSettings");
				
			}
			else
			{
			row = new Row("ADSMailSettings");	
			}
			List<String> columns = row.getColumns();
			for(String col : columns)
			{
				if(mailsetting.has(col))
				{
					// An empty string or the literal text "null" clears the column. For example,
					// {"USER_NAME":""} stores NULL, which getMailServerSettings then omits, and so
					// IS_AUTHENTICATION_REQUIRED disappears too.
					if(mailsetting.optString(col).equalsIgnoreCase("") || mailsetting.optString(col).equals("null")) {
						row.set(col, null);
						continue;
					}
					
					// Request values arrive as strings and are converted to the column's declared
					// type before being stored.
					row.set(col,MetaDataUtil.convert(mailsetting.optString(col,null),row.getColumnType(col)));
				
				}
			}
			if(!dO.isEmpty())
			{
			dO.updateRow(row);
			CommonUtil.getPersistence(flags).update(dO);
			}
			else
			{
				dO.addRow(row);
				CommonUtil.getPersistence(flags).add(dO);
			}
			// The MAIL_SETTINGS_CONFIG event is posted only after the update or add succeeded.
			ModuleChangeListener listener = ADSObjectBuilder.getInstance().getModuleChangeListenerImpl();
			listener.postUpdate("MAIL_SETTINGS_CONFIG", null);
		}
		catch(Exception ex)
		{
			out.log(Level.INFO," ", ex);
			throw new Exception(ex);
		}
	}
	
	/**
	 * Sends one message synchronously. The sender and recipients fall back to the server's
	 * FROM_MAIL_ID and ADMIN_MAIL_ID. By default any failure is logged and rethrown as a plain
	 * Exception whose text comes from MailException.handleMailExceptions. Passing true as the
	 * first throwRawException rethrows the original exception instead.
	 */
	public void sendMail(JSONObject mailProps,JSONObject serverProps,ADSResourceBundle rb,boolean...throwRawException) throws Exception
	{
		try{
			String mailServer = serverProps.optString("SERVER_NAME",null);
			String mailPort = serverProps.optString("PORT",null);
			String mailAuthenUser = serverProps.optString("USER_NAME","");
			String mailAuthenPwd = serverProps.optString("PASSWORD","");
			String securityType = serverProps.optString("CONNECTION_SECURITY", "");
			boolean isHtmlFormat=false;
			
			// With IGNORE_SERVER_FORMAT set, the mail's own flag wins; otherwise either side can
			// switch HTML on. For example, mail false with server true gives HTML, but adding
			// IGNORE_SERVER_FORMAT gives plain text.
			if(mailProps.optBoolean("IGNORE_SERVER_FORMAT") && mailProps.has("ENABLE_HTML_FORMAT"))
			{
				isHtmlFormat = mailProps.getBoolean("ENABLE_HTML_FORMAT");
			}
			else if((mailProps.has("ENABLE_HTML_FORMAT") && mailProps.getBoolean("ENABLE_HTML_FORMAT")) || (serverProps.has("ENABLE_HTML_FORMAT") && serverProps.getBoolean("ENABLE_HTML_FORMAT")))
			{
				isHtmlFormat = true;
			}
			
			String fromAddress = mailProps.optString("FROM_MAIL_ID",serverProps.optString("FROM_MAIL_ID",null));
			String toAddress = mailProps.optString("TO_ADDRESSES",serverProps.optString("ADMIN_MAIL_ID",null));
			String subject = mailProps.optString("SUBJECT",null);
			String message = mailProps.optString("MESSAGE",null);
			// The send is refused before any connection is made when MailAction's domain check
			// matches; the exception text is a resource key.
			if(MailAction.checkZohoDomain(toAddress, fromAddress))
			{
				out.log(Level.INFO, "examplecorp exists among domain names");
				throw new SendFailedException("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
			}
			
			//Set the host smtp address
			// create some properties and get the default Session
			Properties systemProps = System.getProperties();
			// Working on a clone keeps session settings out of the JVM-wide system properties,
			// while still inheriting any mail.* values already set there.
			Properties properties = (Properties) systemProps.clone();
			properties.put("mail.smtp.host", mailServer);
			properties.put("mail.smtp.port", mailPort);
			properties.put("mail.smtp.sendpartial", "true");
			
			Session session = null;
			boolean authRequired =false;
			
			/* Set this to true, request authentication from the user agent */
			properties.put("mail.smtp.auth", "false");
			// Both fields default to "", so authentication is on when either one is non-empty; for
			// example, user "" with password "x" still authenticates.
			if ((mailAuthenUser != null) && (mailAuthenPwd!=null) && ((!mailAuthenUser.equals("")) || (!mailAuthenPwd.equals("")))) {
				properties.put("mail.smtp.auth", "true");
				authRequired=true;
			}
			// A timeout already set as a system property is kept; otherwise reads time out after
			// 30000 ms.
			if(properties.get("mail.smtp.timeout")==null){
				properties.put("mail.smtp.timeout", Integer.valueOf(30000));
			}
			
			/* configure security option */
			if("SSL".equalsIgnoreCase(securityType))
			{
				// SSL encrypts the socket from the start on the configured port, with no plain
				// fallback. Inherited STARTTLS keys are removed so the two modes don't mix.
				properties.put("mail.smtp.socketFactory.port", mailPort);
				properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		        properties.put("mail.smtp.socketFactory.fallback", "false");
				properties.remove("mail.smtp.starttls.enable");
				properties.remove("mail.smtp.starttls.required");
				properties.remove("mail.smtp.ssl.protocols");
				
			}
			else if("TLS".equalsIgnoreCase(securityType))
			{
				// TLS starts in plain text and requires the STARTTLS upgrade. An inherited
				// protocol list takes precedence over this default.
				properties.put("mail.smtp.starttls.enable", "true");
		        properties.put("mail.smtp.starttls.required", "true");
		        if(properties.getProperty("mail.smtp.ssl.protocols", null) == null){
					properties.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.1 TLSv1");
				}
		        properties.remove("mail.smtp.socketFactory.port");
		        properties.remove("mail.smtp.socketFactory.class");
		        properties.remove("mail.smtp.socketFactory.fallback");
			}
			else
			{
		        // Any other value, including empty, sends unencrypted by clearing every key the
		        // two secure modes set.
		        properties.remove("mail.smtp.starttls.required");
		        properties.remove("mail.smtp.starttls.enable");
		        properties.remove("mail.smtp.socketFactory.port");
		        properties.remove("mail.smtp.socketFactory.class");
		        properties.remove("mail.smtp.socketFactory.fallback");
		        properties.remove("mail.smtp.ssl.protocols");
			}
			
			if(authRequired)
			{
				Authenticator auth = new MailAction.SMTPAuthenticator(mailAuthenUser, mailAuthenPwd);
				session = Session.getInstance(properties,auth);
			}
			else
			{
				session = Session.getInstance(properties);
			}
			
			session.setDebug(false);
			// create a message
			MimeMessage mess = new MimeMessage(session);
			
			// set the recipient addresses
			if(toAddress!=null){
				String to[] = toAddress.split(",");
				InternetAddress[] toInternetAddress = new InternetAddress[to.length] ;
				for(int i=0 ;i < to.length; i++)
				{
					toInternetAddress[i] = new InternetAddress(to[i].trim());
				}
				mess.setRecipients(Message.RecipientType.TO, toInternetAddress);
			}
			if(fromAddress!=null && !fromAddress.equals("")){
				mess.setFrom(new InternetAddress(fromAddress));
			}
			if(mailProps.has("PRIORITY")) {
				String priority = mailProps.get("PRIORITY").toString();
				if(priority.equalsIgnoreCase(PRIORITY_HIGH) || priority.equalsIgnoreCase(PRIORITY_LOW)) {
					mess.setHeader("Importance", priority);
					mess.setHeader("X-Priority", priority);
				}
			}
			String type = isHtmlFormat  ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8";
			// FILE_NAME may be an array of attachment descriptors or a single file name string;
			// the string form becomes one descriptor further down.
			JSONArray fileArray = mailProps.has("FILE_NAME") && mailProps.get("FILE_NAME") instanceof JSONArray ? (JSONArray)mailProps.get("FILE_NAME") : new JSONArray();

			// replace inline image paths with cid references and queue the images as attachments
			if(mailProps.has("IMG_CONTENT"))
			{
				// A reference such as <img src="PREFIX\name.png"> (with PREFIX being IMG_CONTENT)
				// becomes src="cid:name.png", and name.png is queued as an IMAGE attachment whose
				// Content-ID matches that cid.
				String imgContent = mailProps.optString("IMG_CONTENT", null);
				String pattern1 = "<img src=\""+imgContent+"\\";
				String pattern2 = "\"";
				Pattern p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
				Matcher m = p.matcher(message);
				
				while (m.find()) {
					String replaceContent = "\""+imgContent+"\\"+m.group(1)+pattern2;
					String replaceWith = "\"cid:"+m.group(1)+"\"";
					// The matcher scans the original text, while replace rewrites every occurrence
					// at once. A repeated reference therefore fails this check, and each image is
					// attached only once.
					if(message.contains(replaceContent))
					{
						JSONObject imgFiles = new JSONObject();
						message = message.replace(replaceContent,replaceWith);
						imgFiles.put("SERVER_FILE_NAME",m.group(1));
						imgFiles.put("ATTACHMENT_TYPE","IMAGE");
						fileArray.put(imgFiles);
					}
				}
			}
				
			// This single-part body remains only when nothing is queued for attachment; otherwise
			// the multipart set below replaces it.
			mess.setContent(message, type);

			//set the cc address
			if(mailProps.has("CC_ADDRESS"))
			{
				String cc[] = (String[]) (String[]) mailProps.get("CC_ADDRESS");
				InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
				for(int i=0 ;i < cc.length; i++)
				{
					ccInternetAddress[i] = new InternetAddress(cc[i].trim());
				}
				mess.setRecipients(Message.RecipientType.CC, ccInternetAddress);
			}
			
			// The string form takes its type, display name and directory from the top-level
			// ATTACHMENT_TYPE, ATTACHMENT_NAME and DIRECTORY_PATH.
			if(mailProps.has("FILE_NAME") && mailProps.get("FILE_NAME") instanceof String)
			{
				JSONObject file = new JSONObject();
				file.put("SERVER_FILE_NAME",mailProps.optString("FILE_NAME",null));
				file.put("ATTACHMENT_TYPE",mailProps.optString("ATTACHMENT_TYPE",null));
				
				if(mailProps.has("ATTACHMENT_NAME")) {
					file.put("ATTACHMENT_NAME",mailProps.optString("ATTACHMENT_NAME",null));
				}
				
				file.put("DIRECTORY_PATH",mailProps.optString("DIRECTORY_PATH",null));
				fileArray.put(file);
			}
			
			BodyPart messageBodyPart = new MimeBodyPart();
			
			messageBodyPart.setContent(message, type);
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);
			
			// Descriptors that lack their own type or directory fall back to these top-level
			// values. Queued images carry no directory, so they use DIRECTORY_PATH.
			String defaultDirPath = mailProps.optString("DIRECTORY_PATH",null);
			String defaultAttachType = mailProps.optString("ATTACHMENT_TYPE",null);
			
			if(fileArray.length()> 0)
			{
				for(int j = 0 ; j<fileArray.length() ;j++)
				{
					JSONObject fileObj = (JSONObject) fileArray.get(j);
					String attachType = fileObj.optString("ATTACHMENT_TYPE",defaultAttachType);
					String dir = fileObj.optString("DIRECTORY_PATH",defaultDirPath);
					String serverFileName = fileObj.optString("SERVER_FILE_NAME",null);
					
					// For FILE and IMAGE, dir is a directory that is searched for a name equal to
					// SERVER_FILE_NAME, ignoring case. If several files match, the last one listed
					// is attached; if none match, nothing is added.
					if(attachType.equalsIgnoreCase("FILE") ||  attachType.equalsIgnoreCase("IMAGE") ){
						messageBodyPart = null;
						File cpFile = new File(dir);
						File[] fList = cpFile.listFiles();
						for (File file : fList) {
							String attachName = file.getName();
							
							String subtype="";
							if(attachName.equalsIgnoreCase(serverFileName))
							{
								if (fileObj.has("CLIENT_FILE_NAME") && fileObj.get("CLIENT_FILE_NAME") != null && fileObj.get("CLIENT_FILE_NAME") != "") {
									attachName = (String) fileObj.get("CLIENT_FILE_NAME");
								}
								
								messageBodyPart = new MimeBodyPart();
								FileDataSource source = new FileDataSource(file);
								messageBodyPart.setDataHandler(new DataHandler(source));
								
								if(!attachType.equalsIgnoreCase("IMAGE"))
								{
									// Regular files get a UTF-8, B-encoded filename so that
									// non-ASCII names survive in the headers.
									messageBodyPart.setFileName(MimeUtility.encodeText(attachName, "UTF-8","B"));
								}
								
								else
								{
									// Inline images take their image/ subtype from the file
									// extension. The Content-ID <SERVER_FILE_NAME> is what the
									// body's cid: reference points to.
									subtype = FilenameUtils.getExtension(attachName);
									messageBodyPart.addHeader("Content-Disposition","inline;filename=" + attachName);
									messageBodyPart.addHeader("Content-Type","image/"+subtype);
									messageBodyPart.addHeader("Content-ID", "<"+serverFileName+">");
								}
							}
						}
						if(messageBodyPart != null) {
							multipart.addBodyPart(messageBodyPart);
						}
						
						}
					else if(attachType.equalsIgnoreCase("ZIP"))
					{
						// For ZIP, dir is the archive file itself. It is attached as
						// ATTACHMENT_NAME plus .ZIP (for example, "Audit" becomes Audit.ZIP), or
						// as REPORTS.ZIP when no name is given. Descriptors of any other type are
						// skipped.
						String attachmentName = fileObj.has("ATTACHMENT_NAME") ? fileObj.optString("ATTACHMENT_NAME",null)+".ZIP" : "REPORTS.ZIP";
						messageBodyPart = new MimeBodyPart();
						FileDataSource source = new FileDataSource(dir);
						messageBodyPart.setDataHandler(new DataHandler(source));
						messageBodyPart.setFileName(MimeUtility.encodeText(attachmentName, "UTF-8","B"));
						multipart.addBodyPart(messageBodyPart);				
				    }
				}
				mess.setContent(multipart); 
			}
			
			
			// set the Date: header
			mess.setSentDate(new Date());
			
			//Set messageToSend Subject
			mess.setSubject(subject,"UTF-8");
			// The context class loader is pointed at the mail classes' own loader, so that lookups
			// made through it while sending find the mail library's resources.
			Thread.currentThread().setContextClassLoader(mess.getClass().getClassLoader());
			Transport.send(mess);
		}
		catch(Exception e)
		{
			if(throwRawException.length != 0 && throwRawException[0]){
				throw e;
			}
			out.log(Level.INFO," ", e);
			String exception = MailException.handleMailExceptions(e, rb);
			throw new Exception(exception);
		}	
	}
	
	
	/**
	 * Reads through the configured implementation rather than this class directly. Any failure
	 * yields an empty object, the same result as an unconfigured server.
	 */
	public static JSONObject getMailSettings()
	{
		JSONObject mailSettings = new JSONObject();
		try
		{
			MailInterface mailHandler = ADSObjectBuilder.getInstance().getMailHandlerImpl();
			mailSettings = mailHandler.getMailServerSettings();
			
		}
		catch (Exception ex)
		{
			out.log(Level.INFO," ", ex);
		}
		return mailSettings;
	}
	
	public static void setMailSettings(JSONObject mailsetting,boolean... flags) throws Exception
	{
		MailInterface mailHandler = ADSObjectBuilder.getInstance().getMailHandlerImpl();
		if (flags.length > 0) {
			mailHandler.setMailServerSettings(mailsetting,flags);
		} else {
			mailHandler.setMailServerSettings(mailsetting);
		}
		// The downtime alarm configuration is stored only after a save that did not throw.
		DownTimeAlarm.storeConfig();
	}
	
	/**
	 * The server counts as configured when SERVER_NAME is stored as non-null, because
	 * getMailSettings drops null columns.
	 */
	public static boolean isMailConfigured() throws Exception{
		JSONObject mailObj = MailHandler.getMailSettings();
		return mailObj.has("SERVER_NAME");
	}
	
	/**
	 * Maps each row's CONNECTION_SECURITY_ID, as a string, to its NAME; for example, id 2 named
	 * TLS gives {"2":"TLS"}.
	 */
	public static JSONObject getConnectionSecurity()
	{
		JSONObject connectionSecurity = new JSONObject();
		try
		{
			DataObject dO = CommonUtil.getPersistence().get("ADSConnectionSecurity", (Criteria)null);
			if(!dO.isEmpty())
			{
				for(Iterator iterator = dO.getRows("ADSConnectionSecurity"); iterator.hasNext();)
				{
					Row row = (Row)iterator.next();
					connectionSecurity.put(row.get("CONNECTION_SECURITY_ID").toString(),row.get("NAME"));
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO," ", ex);
		}
		return connectionSecurity;
	}
	
	/**
	 * Builds settings from request parameters. With org.json, putting a null value leaves the key
	 * out, so absent parameters give absent keys, and setMailServerSettings then leaves those
	 * columns unchanged.
	 */
	public static JSONObject parseRequest(HttpServletRequest request)
	{
		JSONObject mailSetting = new JSONObject();
		try
		{
			mailSetting.put("SERVER_NAME", request.getParameter("SERVER_NAME"));
			mailSetting.put("PORT", request.getParameter("PORT"));
			JSONObject currentMailSettings = getMailSettings();
			String userName = request.getParameter("USER_NAME");
			String password = request.getParameter("PASSWORD");
			String serverName = request.getParameter("SERVER_NAME");
			// A form without PASSWORD keeps the stored password only when the user name matches
			// exactly and the server name matches ignoring case. For example, admin on SMTP.HOST
			// against stored admin on smtp.host reuses it.
			if(password == null && userName != null && userName.equals(currentMailSettings.optString("USER_NAME",null))
					&& serverName != null && serverName.equalsIgnoreCase(currentMailSettings.optString("SERVER_NAME",null)))
			{
				password = currentMailSettings.optString("PASSWORD",null);
			}
			mailSetting.put("USER_NAME", userName);				
			mailSetting.put("PASSWORD", password);
			mailSetting.put("CONNECTION_SECURITY_ID",request.getParameter("CONNECTION_SECURITY_ID"));
			if(request.getParameter("CONNECTION_SECURITY")!= null){
				mailSetting.put("CONNECTION_SECURITY",request.getParameter("CONNECTION_SECURITY"));
			}
			mailSetting.put("FROM_MAIL_ID", request.getParameter("FROM_MAIL_ID"));
			mailSetting.put("ADMIN_MAIL_ID",request.getParameter("ADMIN_MAIL_ID"));
			mailSetting.put("ENABLE_HTML_FORMAT",request.getParameter("ENABLE_HTML_FORMAT"));		
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return mailSetting;
	}
	
	/**
	 * These are the stored settings with PASSWORD removed, for returning to a client.
	 */
	public static JSONObject getSettings()
	{
		JSONObject settings = MailHandler.getMailSettings();	
		settings.remove("PASSWORD");
		return settings;
	}
}
