package com.calvodex.rmp.gsuite.backup.mail;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.GBackupCollector;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.gmail.model.Message;

/**
 * Writes each message a batch request of the mail backup answers into the backup: its content
 * (the raw RFC 822 message, in the format the request asked for) is written, encrypted, to the
 * schedule's repository, and the message is indexed with its headers for the explorer. A message
 * whose content cannot be written fails the batch.
 */
public class GMailMessageParser extends JsonBatchCallback<Message>
{
	private final GMailBackupThread mailBackupThread;
	private final GBackupCollector backupCollector;
	/**
	 * Used only to parse the headers of the raw content, so it needs no properties.
	 */
	private final Session session = Session.getDefaultInstance(new Properties());
	/**
	 * onSuccess accepts only raw, since the stored content is the decoded raw message.
	 */
	private String format = "raw";
	private final List<String> batchMessageIds = new ArrayList<>();

	GMailMessageParser(GMailBackupThread mailBackupThread)
	{
		this.mailBackupThread = mailBackupThread;
		this.backupCollector = mailBackupThread.backupCollector;
		mailBackupThread.setParser(this);
	}

	/** Format the messages are asked in (raw: the whole message as base64url). */
	void setFormat(String format)
	{
		this.format = format;
	}

	/** Ids of the messages written since the last call. */
	synchronized List<String> takeBatchMessageIds()
	{
		List<String> ids = new ArrayList<>(batchMessageIds);
		batchMessageIds.clear();
		return ids;
	}

	@Override
	public void onSuccess(Message message, HttpHeaders responseHeaders) throws IOException
	{
		// Throwing fails the whole batch. The message is then neither counted nor indexed.
		if (!"raw".equals(format) || message.getRaw() == null)
		{
			throw new IOException("Message " + message.getId() + " came without its raw content (format " + format + ")");
		}
		byte[] content = message.decodeRaw();
		// decodeRaw has already undone Gmail's base64url. Standard base64 is what goes to the
		// native write.
		JSONObject writeResult = StorageManagedNative.writeData(backupCollector.getRepositoryId(), backupCollector.getBackupPath(), Base64.getEncoder().encodeToString(content), backupCollector.getSecretKey());
		// On a write error nothing is indexed or counted, and the id never enters batchMessageIds,
		// so the history id does not move past it.
		if (writeResult.has("errorMessage"))
		{
			GUtil.getLogger().logMessage("severe", mailBackupThread + " Error while writing backup data - " + writeResult.get("errorMessage"));
			throw new IOException("rmp.gsuite.backup.failure_message.failed_to_write");
		}

		Map<String, Object> source = new HashMap<>();
		source.put("id", message.getId());
		source.put("thread_id", message.getThreadId());
		source.put("item_type", "mail");
		source.put("user_unique_id", mailBackupThread.userBackupThread.getUserUniqueId());
		source.put("backup_identifier", backupCollector.getBackupIdentifier());
		// The label ids are the parent ids, matching the id of the label documents. A message with
		// no labels gets an empty list rather than null.
		source.put("parent_id", message.getLabelIds() == null ? new ArrayList<String>() : message.getLabelIds());
		source.put("received_time", message.getInternalDate());
		// Gmail's size estimate is preferred; the decoded byte count is used only when it is
		// missing.
		source.put("size", message.getSizeEstimate() == null ? (long) content.length : message.getSizeEstimate().longValue());
		source.put("file_path", writeResult.get("FILE_PATH"));
		source.put("path_id", writeResult.get("PATH_ID"));
		try
		{
			MimeMessage mimeMessage = new MimeMessage(session, new ByteArrayInputStream(content));
			source.put("subject", mimeMessage.getSubject());
			source.put("from", toText(mimeMessage.getFrom()));
			source.put("to", toText(mimeMessage.getRecipients(RecipientType.TO)));
			source.put("cc", toText(mimeMessage.getRecipients(RecipientType.CC)));
		}
		catch (Exception e)
		{
			// The message is kept even when its headers cannot be read; it is then found by date only.
			GUtil.getLogger().logMessage("info", mailBackupThread + " - headers of message " + message.getId() + " could not be read : " + e.getMessage());
		}
		ESIndexer itemDataDumper = backupCollector.getItemDataDumper();
		itemDataDumper.indexDocument(new ESIndexer.Document(backupCollector.getIndexName(), "_doc", true).setSource(source));

		mailBackupThread.userBackupThread.setSuccessfulItems(1L);
		backupCollector.setMailItemsSize(content.length);
		// Added last, after the write and the index, so only messages fully written can move the
		// history id.
		synchronized (this)
		{
			batchMessageIds.add(message.getId());
		}
	}

	@Override
	public void onFailure(GoogleJsonError error, HttpHeaders responseHeaders) throws IOException
	{
		// The message is counted as failed, but nothing is thrown, so the batch goes on. Its id
		// never enters batchMessageIds.
		GUtil.getLogger().logMessage("severe", mailBackupThread + " - message could not be read : " + error.getCode() + " " + error.getMessage());
		mailBackupThread.userBackupThread.setFailedItems(1L);
	}

	private static String toText(Address[] addresses)
	{
		if (addresses == null)
		{
			// A missing header, such as no Cc, is indexed as an empty string.
			return "";
		}
		StringBuilder text = new StringBuilder();
		for (Address address : addresses)
		{
			if (text.length() > 0)
			{
				text.append(", ");
			}
			text.append(address.toString());
		}
		return text.toString();
	}
}
