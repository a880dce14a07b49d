/*
 * Holds one outgoing mail (recipients, subject, HTML body, priority, an optional attachment and
 * optional mailbox-creation details) and turns it into a JavaMail MimeMessage. An instance is
 * either built directly and filled through setters, or rebuilt from the JSON text that
 * serializetoJSON writes, so the JSON constructor and serializetoJSON must keep the same keys.
 * getMessage calls buildContent, which first adds a multipart/related child with the HTML part and
 * its inline images, then adds attachment parts chosen by attachmentType. Inline images are found
 * by rewriting src attributes that point into the web app context into cid: references, then
 * attaching the matching files from the app directory.
 */
package com.adventnet.sym.adsm.common.server.mail;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MsgObject {
	
	private int retryCount = 0;
	/**
	 * Set to the creation time by the first constructor only; it is not serialized, so an object
	 * rebuilt from JSON keeps 0.
	 */
	protected long timestamp;
	private Boolean hasAttachment = Boolean.FALSE;
	private Boolean isNotification = Boolean.FALSE;
	private Boolean isMbxCreateAction = Boolean.FALSE;
	
	
	 private String messageTag;
	private String subject;
	private String content;
	private String attachmentType;
	private String priority;
	private String attachmentDir;
	private String attachmentName;
	/**
	 * File name shown to recipients for a ZIP attachment; setAttachMailName replaces this default
	 * with an encoded form.
	 */
	private String attachmentMailName = "AuditReport.zip";
	private String attachmentExtn;
	private String mimeSubType = "plain";
	private String userMailId;
	private String exchServerName;
	private String domainName;
	
	/**
	 * Sets, so an address added twice is kept once, and recipient order is not preserved.
	 */
	private Set<String> toIds = new HashSet<String>();
	private Set<String> ccIds = new HashSet<String>();
	/**
	 * Resource bundle that supplies the localized download-link and size-limit texts.
	 */
	private AdventNetResourceBundle rb;
	
	/**
	 * A null or empty priority falls back to "3", and a null bundle falls back to the bundle
	 * registered under id 1. messageTag comes from MailQueue and is later sent as the
	 * X-ADMP-BOUNCE-TAG header.
	 */
	public MsgObject(String subject,String content,String mailPriority,boolean isNotification,AdventNetResourceBundle rb){
		this.subject=subject;
		this.content=content;
		this.priority = (mailPriority!=null&& !mailPriority.isEmpty()) ? mailPriority : "3";
		if(rb!=null) this.rb=rb;
		else this.rb=ResourceBundleMgr.getInstance().getBundle(Long.valueOf(1));
		this.messageTag = String.valueOf(MailQueue.getInstance().getMailTag());
		this.timestamp=System.currentTimeMillis();
		this.isNotification=isNotification;
	}
	
	/**
	 * Reads the keys that serializetoJSON writes. getString, getBoolean, getInt and getJSONArray
	 * throw on a missing key, so every key except attachmentName and attachmentExtn is required.
	 * Attachment keys are read only when hasAttachment is true, and mailbox keys only when
	 * isMbxCreateAction is true.
	 */
	public MsgObject(String jsonString) throws Exception{
		if(jsonString == null || jsonString.isEmpty()) {
			throw new Exception("JSON String to constuct mail object is null or empty");
		}
		JSONObject jsonObj = new JSONObject(jsonString);
		this.subject = jsonObj.getString("subject");
		this.content = jsonObj.getString("content");
		// Read through get().toString(), so the priority may be stored either as a number or as a
		// string.
		this.priority = jsonObj.get("priority").toString();
		this.messageTag = jsonObj.getString("mailTag");
		this.mimeSubType = jsonObj.getString("mimeSubType");
		this.hasAttachment = jsonObj.getBoolean("hasAttachment");
		this.isNotification = jsonObj.getBoolean("isNotification");
		this.retryCount = jsonObj.getInt("retryCount");
		if(this.hasAttachment) {
			this.attachmentDir = jsonObj.getString("attachmentDir");
			this.attachmentType = jsonObj.getString("attachmentType");
			// serializetoJSON puts these two as null, and org.json drops a key whose value is
			// null. optString with a null default therefore restores null.
			this.attachmentName = jsonObj.optString("attachmentName", null);
			this.attachmentMailName = jsonObj.getString("attachmentMailName");
			this.attachmentExtn = jsonObj.optString("attachmentExtn", null);
		}
		this.isMbxCreateAction = jsonObj.getBoolean("isMbxCreateAction");
		if(this.isMbxCreateAction) {
			this.userMailId = jsonObj.getString("userMailId");
			this.exchServerName = jsonObj.getString("exchServerName");
			this.domainName = jsonObj.getString("domainName");
		}
		// Recipients go through the same domain check as addToId and addCCId, so a filtered
		// address cannot come back through JSON.
		JSONArray toArray = jsonObj.getJSONArray("toIds");
		for(int i= 0;i<toArray.length();i++) {
			String toString = toArray.getString(i);
			if(!SendMailAPI.isZohoDomainPresent(toString)) {
				this.toIds.add(toString);
			}
		}
		JSONArray ccArray = jsonObj.getJSONArray("ccIds");
		for(int i= 0;i<ccArray.length();i++) {
			String ccString = ccArray.getString(i);
			if(!SendMailAPI.isZohoDomainPresent(ccString)) {
				this.ccIds.add(ccString);
			}
		}
	}
	
	/**
	 * Each address is trimmed before parsing, and InternetAddress throws on a malformed one. The
	 * TO and CC headers are set only when their set is non-empty.
	 */
	public MimeMessage getMessage(Session mailSession, String fromAddr) throws Exception{
		MimeMessage message = new MimeMessage(mailSession);
		message.setFrom(new InternetAddress(fromAddr));
		List<InternetAddress> toInternetAddress = new ArrayList<InternetAddress>(this.toIds.size());
		for(String toId : this.toIds) {
			toInternetAddress.add(new InternetAddress(toId.trim()));
		}
		List<InternetAddress> ccInternetAddress = new ArrayList<InternetAddress>(this.ccIds.size());
		for(String ccId : this.ccIds) {
			ccInternetAddress.add(new InternetAddress(ccId.trim()));
		}
		if(toInternetAddress.size() > 0) {
			message.setRecipients(Message.RecipientType.TO, toInternetAddress.toArray(new InternetAddress[0]));
		}
		if(ccInternetAddress.size() > 0) {
			message.setRecipients(Message.RecipientType.CC, ccInternetAddress.toArray(new InternetAddress[0]));
		}
		// The subject charset comes from the file.encoding system property, not from a fixed
		// value.
		message.setSubject(this.subject, System.getProperty("file.encoding"));
		message.setContent(this.buildContent());
		
		message.setSentDate(new Date());
		message.addHeader("X-ADMP-BOUNCE-TAG", this.messageTag);
		if(this.priority !=null) {
			message.addHeader("X-Priority", this.priority);
			// The same priority value is written to both X-Priority and Importance.
			message.addHeader("Importance", this.priority);
		}
		return message;
	}
	
	
	/**
	 * The HTML/related child is always added first. Attachment parts follow only when
	 * setAttachment or the JSON flag turned hasAttachment on.
	 */
	public MimeMultipart buildContent() throws Exception {
		MimeMultipart mpMixed = new MimeMultipart();
		this.addHtmlVersion(mpMixed);
		if(this.hasAttachment) {
			this.processAttachments(mpMixed);
		}
		return mpMixed;
	}
	
	/**
	 * Wraps a new multipart of the given subtype in a body part added to parent, and returns the
	 * inner multipart so callers can fill it.
	 */
	private MimeMultipart addNewChild(MimeMultipart parent,String subType) throws MessagingException{
		MimeBodyPart mbp = new MimeBodyPart();
		MimeMultipart child = new MimeMultipart(subType);
		mbp.setContent(child);
		parent.addBodyPart(mbp);
		return child;
	}
	
	private void addHtmlVersion(MimeMultipart parent) throws Exception{
		MimeMultipart mpRelated = addNewChild(parent,"related");
		JSONArray inlineImageArr = new JSONArray();
		// The body is rewritten to cid: references before the HTML part is built. The original
		// text is restored afterwards, so this.content and a later serializetoJSON keep it.
		String originalContent = this.content;
		try {
			this.content = getInlineImageDetails(this.content, inlineImageArr);
			MimeBodyPart htmlPart = new MimeBodyPart();
			// attachAsInline runs before setContent because it may append file text to
			// this.content. The finally block later undoes that as well.
			if (this.attachmentType!= null && this.attachmentType.equalsIgnoreCase("INLINEHTML")) {
				this.attachAsInline(mpRelated);
			}		
			htmlPart.setContent(this.content, "text/html; charset=UTF-8");
			mpRelated.addBodyPart(htmlPart);
		} finally {
			this.content = originalContent;
		}
		// Image parts are added after the HTML part, so the HTML stays the first part of
		// multipart/related.
		attachInlineImageContents(mpRelated, inlineImageArr);
	}
	
	
	/**
	 * The matcher scans the original text while replacements go into a separate copy. Example:
	 * with context "/app/", a body holding src="/app/img/a.png" twice gives group "/img/a.png".
	 * Both quoted occurrences become "cid:<millis>_1" in one replace call, and the second find is
	 * skipped because the copy no longer contains that path. Each image entry records
	 * SERVER_FILE_NAME "img/a.png", ATTACHMENT_TYPE and CONTENT_ID.
	 */
	public static String getInlineImageDetails(String content, JSONArray fileArray) {
		String imgRepoPath = NotificationTemplateHandler.getInstance().getWebAppContext();
		// Drops the final character of the context path, e.g. "/app/" becomes "/app", so the
		// captured group begins with the separator.
		imgRepoPath = imgRepoPath.substring(0, imgRepoPath.length()-1);
		String pattern1 = "src=\"" + imgRepoPath;
		String pattern2 = "\"";
		Pattern p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
		Matcher m = p.matcher(content);
		int inlineImageCount = 0;
		while (m.find()) {
			// The millisecond time plus a per-call counter keeps content IDs distinct inside one
			// body.
			String contentID = String.valueOf(System.currentTimeMillis())
					+ "_" + ++inlineImageCount;
			String replaceContent = "\"" + imgRepoPath + m.group(1) + pattern2;
			String replaceWith = "\"cid:" + contentID + "\"";
			if (content.contains(replaceContent)) {
				JSONObject imgFiles = new JSONObject();
				content = content.replace(replaceContent, replaceWith);
				String fileName = m.group(1);
				// A leading slash or backslash is stripped so the name can be compared with
				// directory entry names.
				if(fileName.startsWith("/") || fileName.startsWith("\\") ) {
					fileName = fileName.substring(1, fileName.length());
				}
				imgFiles.put("SERVER_FILE_NAME", fileName);
				imgFiles.put("ATTACHMENT_TYPE", "IMAGE");
				imgFiles.put("CONTENT_ID", contentID);
				fileArray.put(imgFiles);
			}
		}
		return content;
	}
	
	/**
	 * For each recorded image, lists server.dir plus the relative app directory and attaches every
	 * entry whose name equals SERVER_FILE_NAME, ignoring case. The directory is listed again for
	 * every entry. CLIENT_FILE_NAME, when present, replaces the displayed name;
	 * getInlineImageDetails never sets it.
	 */
	public static void attachInlineImageContents(MimeMultipart mpRelated, JSONArray inlineImageArr)
			throws Exception {
		if (inlineImageArr.length() > 0) {
			for (int j = 0; j < inlineImageArr.length(); j++) {
				JSONObject fileObj = (JSONObject) inlineImageArr.get(j);
				String serverFileName = fileObj.optString("SERVER_FILE_NAME", null);
				File cpFile =null;
				cpFile = new File(System.getProperty("server.dir") + File.separator
						+ NotificationTemplateHandler.getInstance().getRelativeEmberAppDirectory());
				File[] fList = cpFile.listFiles();
				for (File file : fList) {
					String attachName = file.getName();
					if (attachName.equalsIgnoreCase(serverFileName)) {
						MimeBodyPart inlinePart = new MimeBodyPart();
						if ((fileObj.has("CLIENT_FILE_NAME")) && (fileObj.get("CLIENT_FILE_NAME") != null)
								&& (fileObj.get("CLIENT_FILE_NAME") != "")) {
							attachName = (String) fileObj.get("CLIENT_FILE_NAME");
						}
						FileDataSource source = new FileDataSource(file);
						inlinePart.setDataHandler(new DataHandler(source));
						// The MIME subtype is the file extension, e.g. "logo.png" gives
						// "image/png".
						String subtype = FilenameUtils.getExtension(attachName);
						inlinePart.setDisposition(MimeBodyPart.INLINE);
						// The Content-ID is wrapped in angle brackets, while the cid: reference in
						// the HTML has none, as MIME expects.
						inlinePart.setContentID("<" + fileObj.getString("CONTENT_ID") + ">");
						inlinePart.setFileName(attachName);
						inlinePart.addHeader("Content-Type", "image/" + subtype);
						mpRelated.addBodyPart(inlinePart);
					}
				}
			}
		}
	}
	
	/**
	 * attachmentType is compared ignoring case. LINK adds a plain-text part with a download
	 * location. FILES attaches each file in attachmentDir, optionally filtered by extension. ZIP
	 * attaches the single file attachmentDir/attachmentName under attachmentMailName. Any other
	 * value, including INLINEHTML, adds nothing here.
	 */
	private void processAttachments(MimeMultipart multipart) throws Exception {
		if (this.attachmentType.equalsIgnoreCase("LINK")) {
			String linkText = getLinkAsContent();
			MimeBodyPart attachLinkPart = new MimeBodyPart();
			// Now set the actual message
			attachLinkPart.setText(linkText, System.getProperty("file.encoding"), "plain"); 
			multipart.addBodyPart(attachLinkPart);

		}
		else if (this.attachmentType.equalsIgnoreCase("FILES")) {
			File attachDir = new File(this.attachmentDir);
			File[] attachFileList = null;
			if (this.attachmentExtn != null) {

				attachFileList = attachDir.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						// The file name is upper-cased but attachmentExtn is used as given, so
						// only an upper-case extension such as ".CSV" can match.
						return name.toUpperCase().endsWith(attachmentExtn);
					}
				});

			}
			else {
				 attachFileList = attachDir.listFiles();
			}
			for (int i = 0; attachFileList != null && i < attachFileList.length; i++) {
				// B-encoding the name keeps non-ASCII names intact, while plain ASCII names come
				// back unchanged. Names ending in .zip are skipped.
				String attachName = MimeUtility.encodeText(attachFileList[i].getName(), System.getProperty("file.encoding"), "B");
				if (!(attachName.toLowerCase().endsWith(".zip"))) {
					MimeBodyPart messageBodyPart = new MimeBodyPart();
					FileDataSource source = new FileDataSource(attachFileList[i]);
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(attachName);
					multipart.addBodyPart(messageBodyPart);
				}
			}
		}
		else if(this.attachmentType.equalsIgnoreCase("ZIP")) {
			String localfile = this.attachmentDir + File.separator + this.attachmentName;
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			FileDataSource source = new FileDataSource(localfile);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setFileName(this.attachmentMailName);
			multipart.addBodyPart(messageBodyPart);
		}
	}
	/**
	 * Builds a download URL when attachmentDir lies under server.dir, otherwise a message naming
	 * the host and folder. The port comes from http.port when connect.protocol is http, else from
	 * https.port. Example: server.dir "/srv/prod" and attachmentDir "/srv/prod/audit-data/rep/1"
	 * with "r.zip" give "audit-data/rep/1/r.zip", because +11 skips "audit-data" and the separator
	 * after it.
	 */
	private String getLinkAsContent() throws Exception {
		//adding the link.....................
		String contentString = "";
		String protocol = System.getProperty("connect.protocol");
		String portNum = protocol.equalsIgnoreCase("http") ?  System.getProperty("http.port") : System.getProperty("https.port");
		String path = System.getProperty("server.dir");
		File attachDir = new File(this.attachmentDir);
		String attachAbsolutePath = attachDir.getAbsolutePath();
		File productDir = new File(path);
		String productPath = productDir.getAbsolutePath();
		
		String localfile = this.attachmentDir + File.separator + this.attachmentName;
		//Get local host name.
		InetAddress addr = InetAddress.getLocalHost();
		String hostname = addr.getHostName();
		if ((attachAbsolutePath.startsWith(productPath))) {
			//if the audit-data directory is not changed Using the same url.
			//server.dir/audit-data/file.zip....................................
			localfile = "audit-data" + File.separator + this.attachmentDir.substring(this.attachmentDir.indexOf("audit-data") + 11)
					+ File.separator + this.attachmentName;
			localfile = localfile.replace("\\", "/");
			String str = rb.getString("admp.reports.sched_reports.sch_create.you_can_download_it_from");
			try {
				// The multi-argument URI constructor quotes characters such as spaces. If it
				// fails, the URL is joined by plain concatenation instead.
				URI uri = new URI(protocol, hostname + ":" + portNum, "/" + localfile, null, null);
				str = str + uri.toString();
			} catch (Exception e) {
				e.printStackTrace();
				String url = protocol + "://" + hostname + ":" + portNum + "/" + localfile;
				str = str + url;
			}
			
			contentString =contentString+   str;
		}
		else {
			//if the audit-data directory is changed Using the folder path.
			//C:\admp-audit-data\file.zip.............................
			localfile = localfile.replace("/", "\\");
			// Host name and backslash path fill the first and second placeholders of the localized
			// pattern.
			contentString = contentString + MessageFormat.format(rb.getString("admp.reports.sched_reports.sch_create.downloaded_from_the_following_folder_of_the_host_machine"), hostname,localfile);
		}
		return contentString;
	}
	/**
	 * Adds up the sizes of the non-zip files in attachmentDir, each truncated to KB, then converts
	 * the total to MB. Example: two 10,000,000-byte files give 9765 KB each, 19530 KB in all, 19
	 * MB, which is not under 15, so a text part with the size-limit note and the download location
	 * is added. Below the limit, every line of each file is appended to content without line
	 * breaks, read in the platform default charset.
	 */
	private void attachAsInline(MimeMultipart multipart) throws Exception     {
		File attachFile = new File(this.attachmentDir);
		File[] fileList = attachFile.listFiles();
		ArrayList<InputStream> inputList = new ArrayList();
		SequenceInputStream sqStream = null;
		int size = 0;
		int twoPowTen =1024;
		int maxMailSizeMB=15;//XXX: Move as .properties
		try {
			for (int i =0; i < fileList.length;i++) {
				if (!(fileList[i].getName().toLowerCase().endsWith("zip"))) {
					size += fileList[i].length()/twoPowTen;
					if (!(fileList[i].getName().toLowerCase().endsWith("zip"))) {
						inputList.add(new FileInputStream(fileList[i]));
					}
				}		
			}
			size = size / twoPowTen;
			if (size < maxMailSizeMB) {
				StringBuilder stringBuilder = new StringBuilder(this.content);
				for (InputStream inputStream : inputList) {
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
						String line;
						while ((line = reader.readLine()) != null) {
							stringBuilder.append(line);
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The enlarged content becomes the HTML part in addHtmlVersion and is then
				// restored in its finally block.
				this.content = stringBuilder.toString(); 
			}
			else {
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				String sizeLimitText = rb.getString("admp.reports.sched_reports.sch_create.inline_filesize_limit");
				messageBodyPart.setText(sizeLimitText+this.getLinkAsContent());
				multipart.addBodyPart(messageBodyPart);
			}
					
		}
		catch ( Exception e) {
			throw e;

		}
		finally {

			// Closes every opened stream, including those never read when the size limit branch
			// was taken.
			try {
				if(!inputList.isEmpty()) {
					for(InputStream inStream : inputList) {
						if(inStream != null) {
							inStream.close();
						}
					}
				}
				if(sqStream != null) {
					sqStream.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Runs only for notification mails that carry an attachment. File.delete removes a directory
	 * only when it is empty, and its result is not checked.
	 */
	public void deleteMail() {
		if(this.isNotification && this.hasAttachment) {
			//Delete the email attachment directory
			File attachDir = new File(this.attachmentDir);
			attachDir.delete();
		}
	}
	/**
	 * Writes the keys the JSON constructor reads. Attachment keys are written only with
	 * hasAttachment, and mailbox keys only with isMbxCreateAction. timestamp and rb are not
	 * written.
	 */
	public String serializetoJSON() throws Exception{
		JSONObject mailObject = new JSONObject();
		mailObject.put("mailTag", this.messageTag);
		mailObject.put("subject", this.subject);
		mailObject.put("content", this.content);
		mailObject.put("priority", this.priority);
		mailObject.put("mimeSubType", this.mimeSubType);
		mailObject.put("hasAttachment", this.hasAttachment);
		mailObject.put("isNotification", this.isNotification);
		mailObject.put("retryCount", this.retryCount);
		if(this.hasAttachment) {
			mailObject.put("attachmentDir", this.attachmentDir);
			mailObject.put("attachmentType", this.attachmentType);
			mailObject.put("attachmentName", this.attachmentName);
			mailObject.put("attachmentMailName", this.attachmentMailName);
			mailObject.put("attachmentExtn", this.attachmentExtn);
		}
		mailObject.put("toIds", new JSONArray(this.toIds));
		mailObject.put("ccIds",new JSONArray(this.ccIds));
		mailObject.put("isMbxCreateAction", this.isMbxCreateAction);
		if(this.isMbxCreateAction) {
			mailObject.put("userMailId", this.userMailId);
			mailObject.put("exchServerName", this.exchServerName);
			mailObject.put("domainName", this.domainName);
		}
		return mailObject.toString();
	}


	@Override
	public  String toString()
	{
		return this.subject+" "+this.retryCount+" "+this.toIds.toString()+" "+ this.ccIds.toString()+" "+ this.isMbxCreateAction;
	}
	/**
	 * Turns hasAttachment on. fileType selects the branch in processAttachments (LINK, FILES, ZIP)
	 * or the inline-text handling for INLINEHTML.
	 */
	public void setAttachment(String fileType,String fileDir, String fileName,String fileExtn) throws Exception {
		this.hasAttachment=Boolean.TRUE;
		this.attachmentType =fileType;
		this.attachmentDir = fileDir;
		this.attachmentName = fileName;
		this.attachmentExtn = fileExtn;
	}
	/**
	 * Addresses flagged by SendMailAPI's domain check are silently dropped; the same applies to
	 * addCCId.
	 */
	public void addToId(String mailId){
		if(!SendMailAPI.isZohoDomainPresent(mailId)) {
			this.toIds.add(mailId);
		}
	}
	public void addCCId(String mailId){
		if(!SendMailAPI.isZohoDomainPresent(mailId)) {
			this.ccIds.add(mailId);
		}
	}

	/**
	 * Replaces the whole set after filtering, so addresses added earlier are discarded.
	 */
	public void setToIds(ArrayList<String> tolist) {
		tolist = SendMailAPI.removeZohoMails(tolist);
		this.toIds = new HashSet<String>(tolist);
	}
	public void setCCIds(ArrayList<String> cclist) {
		cclist = SendMailAPI.removeZohoMails(cclist);
		this.ccIds= new HashSet<String>(cclist);
	}
	public void setMimeSubType(String subType) {
		this.mimeSubType= subType;
	}
	/**
	 * The B-encoded name is stored as is and used directly as the ZIP attachment file name.
	 */
	public void setAttachMailName(String fileName) throws Exception {
		this.attachmentMailName = MimeUtility.encodeText(fileName, System.getProperty("file.encoding"), "B");
	}
	public void setRetryCount(int count) {
		this.retryCount=count; 
	}
	public void setMailBoxCreationAction(String userMailId,String exchServerName,String domainName) {
		this.isMbxCreateAction= Boolean.TRUE;
		this.userMailId = userMailId;
		this.exchServerName= exchServerName;
		this.domainName = domainName;
	}
	public void isNotification(boolean isNotifyMail) {
		this.isNotification = isNotifyMail;
	}
	/**
	 * Getter for property retryCount.
	 * @return Value of property retryCount.
	 */
	public int getRetryCount() {
		return this.retryCount;
	}
	public String getSubject() {
		return this.subject;
	}
	public String getContent() {
		return this.content;
	}
	public String getPriority() {
		return this.priority;
	}
	public String getTag() {
		return this.messageTag;
	}
	/**
	 * Returns a copy, so changes to the list do not reach the recipient set.
	 */
	public ArrayList<String> getToIds() {
		return new ArrayList<String>(this.toIds);
	}
	public ArrayList<String> getCCIds() {
		return new ArrayList<String>(this.ccIds);
	}
	public boolean isExchUserMail() {
		return this.isMbxCreateAction;
	}
	
	public String getUserMailId() {
		return this.userMailId;
	}
	public String getExchServerName() {
		return this.exchServerName;
	}
	public String getDomainName() {
		return this.domainName;
	}

}
