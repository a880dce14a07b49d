/*
 * Writes each exported mail record as a MIME message into one result file. onStart opens the
 * stream after the parent's setup. Each onNext copies the record's stored internet headers, fills
 * in whichever of From, To, CC, BCC, Subject and Date they lack from the DATA fields, and appends
 * the message to the stream. onComplete or onException closes the stream.
 */
package com.calvodex.o365.server.export;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMLExporter extends ReportExporter {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Shared by every onNext call, so the messages follow one another in the same file.
	 */
	private FileOutputStream fos;

	@Override
	public void onStart(ExportConfig exporter) throws Exception
	{
		super.onStart(exporter);
		fos = new FileOutputStream(resultfile.getAbsoluteFile());
	}
	
	/**
	 * Turns a JSON array of recipient strings into a comma-separated list for
	 * InternetAddress.parse. Only entries ending in '<address>' match; for each, the text before
	 * '<' is quoted and all whitespace is stripped from the address, giving '"Name "<address>,'.
	 * Entries without angle brackets are dropped, and an empty array yields an empty string.
	 */
	private String formatRecipientsArray(String recipientArray) {
		StringBuilder result = new StringBuilder();
		JSONArray arr = new JSONArray(recipientArray);
		int size = arr.length();

			for (int i = 0; i < size; i++)
			{
				String recipient = arr.getString(i);
				Pattern pattern = Pattern.compile(".*<(([^@]*)@[^@]*(\\.[^@]{2,22}(\\.[^@]{2}){0,2}))>$");
				Matcher m= pattern.matcher(recipient);
				if(m.find())
				{ 
					String mailId= m.group(1);
					mailId= mailId.replaceAll("\\s", "");
					result.append("\"").append(recipient, 0, m.start(1) - 1).append("\"<").append(mailId).append(">,");
				}

			}
			return result.toString();
		}

	@Override
	public void onNext(Object[] values) throws Exception
	{

		// The first element must be the record's JSONObject; any other elements are ignored.
		onNext((JSONObject) values[0]);
	}
	public void onNext(JSONObject data) {
		try {
			List<String> recipientsList = Arrays.asList("To","CC","BCC");
			JSONObject obj = data.getJSONObject("DATA");
			String from = obj.getString("FROM");
			String to = obj.getString("TO_RECIPIENTS");
			String cc = obj.getString("CC_RECIPIENTS");
			String bcc = obj.getString("BCC_RECIPIENTS");
			String subject = obj.getString("SUBJECT");
			String date = obj.getString("SENT_DATE_TIME");
			String body = data.optString("HTML_BODY", "") + data.optString("HTML_ATTACHMENTS", "");

			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			List<String> headersList = new ArrayList<>();
			// A value of '-' means there are no stored headers. Otherwise each header is copied,
			// with To, CC and BCC values folded after every '>, ' so each recipient starts on a
			// new line.
			if ( !obj.get("INTERNET_MESSAGE_HEADERS").toString().equals("-")){
				JSONArray mailHeaders = new JSONArray(obj.get("INTERNET_MESSAGE_HEADERS").toString());
				for (int i = 0; i < mailHeaders.length(); i++) {
					JSONObject o = mailHeaders.getJSONObject(i);
					headersList.add(o.getString("name"));
					if(recipientsList.contains(o.getString("name")))
					{
						message.addHeader(o.getString("name"), o.getString("value").replace(">, ",">, \n\t"));
					}
					else
					{
						message.addHeader(o.getString("name"), o.getString("value"));
					}

				}
			}
			// Header names are matched exactly, so a stored header counts only when it is spelled
			// as listed here.
			if(!headersList.contains("From"))
			{
				message.setFrom(new InternetAddress(from));
			}
			if(!headersList.contains("To"))
			{
				message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(formatRecipientsArray(to)));
			}
			if(!headersList.contains("CC"))
			{
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(formatRecipientsArray(cc)));
			}
			if(!headersList.contains("BCC"))
			{
				message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(formatRecipientsArray(bcc)));
			}
			if(!headersList.contains("Subject"))
			{
				message.setSubject(subject);
			}
			if(!headersList.contains("Date"))
			{
				// Formatting and then re-parsing with a minute-level pattern drops the seconds, so
				// 10:15:42 becomes 10:15:00.
				Date dateObject = exporter.getSdf().parse(date);
				SimpleDateFormat sdf = new SimpleDateFormat ("dd MMM yyyy HH:mm a");
				message.setSentDate(sdf.parse(sdf.format(dateObject)));
			}
			MimeBodyPart content = new MimeBodyPart();
			content.setContent(body, "text/html; charset=utf-8");
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(content);
			message.setContent(multipart);
			// saveChanges generates headers, including a Message-ID. Calling it here means writeTo
			// will not save again, so the ID set on the next line survives.
			message.saveChanges();// Dont remove
			message.setHeader("Message-ID", obj.getString("INTERNET_MESSAGE_ID"));
			message.writeTo(fos);

		} catch (MessagingException ex) {
			// Checked failures are logged and rethrown unchecked, which stops the export; JSON
			// errors propagate without a log line.
			logger.log(Level.INFO,ex.getMessage(),ex);
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
			throw new RuntimeException(ex);
		} catch (ParseException ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
			throw new RuntimeException(ex);
		}

	}
	

	@Override
	public void onComplete() throws Exception {
		super.onComplete();
		safeClose(fos);
	}

	@Override
	public void onException(Exception e) {
		safeClose(fos);
		super.onException(e);
	}
	
	
	

}
