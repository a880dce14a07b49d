package com.calvodex.rmp.gsuite.backup.mail;

import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.backup.GBackupCollector;
import com.calvodex.rmp.gsuite.backup.GUserBackupThread;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;

/**
 * Backs up the mailbox of one user of a backup run. Its labels are indexed first. Without a history
 * id from an earlier run every message is listed and backed up; with one, the messages added since
 * that history id are. The mailbox's history id at the start becomes the history id of the next
 * run when this one ends untroubled; a stopped run that read changes keeps the history id of its
 * last successful batch, so the next run goes on from there.
 */
public class GMailBackupThread extends WorkerThread
{
	/**
	 * Page size of both the message list and the history list.
	 */
	private static final long PAGE_SIZE = 500L;

	final Gmail service;
	final GUserBackupThread userBackupThread;
	final GBackupCollector backupCollector;

	private final Long prevHistoryId;
	private BigInteger startHistoryId;
	private boolean incremental;

	/** Of each message added since the last run: the id of the history record that added it. */
	private final Map<String, BigInteger> historyIdOfMessage = new HashMap<>();
	private BigInteger historyIdOfLastSuccessfulBatch;

	private GMailMessageParser parser;

	public GMailBackupThread(GUserBackupThread userBackupThread, Gmail service, Long prevHistoryId)
	{
		this.userBackupThread = userBackupThread;
		this.backupCollector = userBackupThread.backupCollector;
		this.service = service;
		this.prevHistoryId = prevHistoryId;
	}

	@Override
	public void runTask()
	{
		try
		{
			GUtil.getLogger().logMessage("info", this + " started");
			String userId = userBackupThread.getUserId();
			// Read before any listing, so messages added while the run lists fall after this id
			// and the next run reads them again rather than missing them.
			startHistoryId = service.users().getProfile(userId).execute().getHistoryId();

			backupLabels();

			GMailFirstFullBackup backupObject = new GMailFirstFullBackup(this);
			backupObject.initialize();
			// With no earlier history id the listing is full. addMessagesAddedSince returns false
			// only on a 404, and returns true after a stop, so a stop never leads into a full
			// listing.
			incremental = prevHistoryId != null && addMessagesAddedSince(backupObject, BigInteger.valueOf(prevHistoryId));
			// A stop during the history listing, or before it, skips the full listing.
			if (!incremental && !isForceTerminated())
			{
				addAllMessages(backupObject);
			}
			backupObject.finish();
		}
		catch (Exception ex)
		{
			GUtil.getLogger().logExceptionStackTrace(ex);
			terminate(ex);
		}
	}

	/** Indexes the user's labels, which the explorer shows as the mail folders. */
	private void backupLabels() throws Exception
	{
		ListLabelsResponse labels = service.users().labels().list(userBackupThread.getUserId()).execute();
		// Null when the user has no labels.
		if (labels.getLabels() == null)
		{
			return;
		}
		ESIndexer itemDataDumper = backupCollector.getItemDataDumper();
		for (Label label : labels.getLabels())
		{
			Map<String, Object> source = new HashMap<>();
			source.put("id", label.getId());
			source.put("name", label.getName());
			source.put("item_type", "label");
			source.put("user_unique_id", userBackupThread.getUserUniqueId());
			source.put("backup_identifier", backupCollector.getBackupIdentifier());
			itemDataDumper.indexDocument(new ESIndexer.Document(backupCollector.getIndexName(), "_doc", true).setSource(source));
		}
	}

	/** Lists every message of the mailbox, a page at a time, for the backup. */
	private void addAllMessages(GMailFirstFullBackup backupObject) throws Exception
	{
		String pageToken = null;
		do
		{
			if (isForceTerminated())
			{
				return;
			}
			ListMessagesResponse response = service.users().messages().list(userBackupThread.getUserId()).setMaxResults(PAGE_SIZE).setPageToken(pageToken).execute();
			// Null on an empty page, as with an empty mailbox.
			if (response.getMessages() != null)
			{
				backupObject.addToMessagesToBeBackedUp(new ArrayList<>(response.getMessages()));
			}
			pageToken = response.getNextPageToken();
		}
		while (pageToken != null);
	}

	/**
	 * Lists the messages added since the history id for the backup; false when the mailbox no longer
	 * keeps history that old (404), and the whole mailbox has to be listed instead.
	 */
	private boolean addMessagesAddedSince(GMailFirstFullBackup backupObject, BigInteger historyId) throws Exception
	{
		String pageToken = null;
		do
		{
			if (isForceTerminated())
			{
				// true keeps the caller from starting a full listing. getHistoryId then gives the
				// last successful batch.
				return true;
			}
			ListHistoryResponse response;
			try
			{
				response = service.users().history().list(userBackupThread.getUserId()).setStartHistoryId(historyId).setHistoryTypes(Collections.singletonList("messageAdded"))
						.setMaxResults(PAGE_SIZE).setPageToken(pageToken).execute();
			}
			catch (GoogleJsonResponseException e)
			{
				// Gmail answers 404 when the start history id is older than the history it keeps.
				if (e.getStatusCode() == 404)
				{
					GUtil.getLogger().logInfo(this + " - history id " + historyId + " is too old, the whole mailbox is listed");
					return false;
				}
				// Any other error goes to runTask, which terminates the thread.
				throw e;
			}
			List<History> histories = response.getHistory();
			if (histories != null)
			{
				Collection<Message> messages = new ArrayList<>();
				for (History history : histories)
				{
					// A record may carry no added message; it is skipped.
					if (history.getMessagesAdded() == null)
					{
						continue;
					}
					for (HistoryMessageAdded added : history.getMessagesAdded())
					{
						messages.add(added.getMessage());
						// When an id shows up in more than one record, the record listed last is
						// kept.
						historyIdOfMessage.put(added.getMessage().getId(), history.getId());
					}
				}
				backupObject.addToMessagesToBeBackedUp(messages);
			}
			pageToken = response.getNextPageToken();
		}
		while (pageToken != null);
		return true;
	}

	void setParser(GMailMessageParser parser)
	{
		this.parser = parser;
	}

	/**
	 * Notes the history id up to which the messages added since the last run are backed up: that of
	 * the last record among the messages of the batch just written.
	 */
	void setHistoryIdOfLastSuccessfulBatch()
	{
		for (String messageId : parser.takeBatchMessageIds())
		{
			BigInteger historyId = historyIdOfMessage.get(messageId);
			// The largest id is kept, not the last one seen, because a batch answers in no set
			// order. For example, ids 120, 150 and 130 leave 150. Across batches the value only
			// grows.
			if (historyId != null && (historyIdOfLastSuccessfulBatch == null || historyId.compareTo(historyIdOfLastSuccessfulBatch) > 0))
			{
				historyIdOfLastSuccessfulBatch = historyId;
			}
		}
	}

	/**
	 * The history id the next run starts from: the mailbox's at the start when the run was not
	 * stopped, else that of the last successful batch of changes; null when there is none.
	 */
	public Long getHistoryId()
	{
		if (!isForceTerminated())
		{
			// Not stopped, even if some items failed: the next run starts from the mailbox's id at
			// this run's start.
			return startHistoryId == null ? null : startHistoryId.longValue();
		}
		// A stopped full listing gives null, and so does a stopped incremental run that wrote no
		// batch. In both cases the stored id stays as it was.
		return incremental && historyIdOfLastSuccessfulBatch != null ? historyIdOfLastSuccessfulBatch.longValue() : null;
	}

	@Override
	public String toString()
	{
		return "GMailBackupThread[" + backupCollector.getBackupIdentifier() + ":" + userBackupThread.getUserId() + "]";
	}
}
