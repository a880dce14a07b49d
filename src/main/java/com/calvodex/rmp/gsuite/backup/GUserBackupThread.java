package com.calvodex.rmp.gsuite.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.backup.mail.GMailBackupThread;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;

/**
 * Backs up the services of one user of a backup run, reached through the account's service account
 * acting as the user. Mail is backed up by a GMailBackupThread. The Gmail history id up to which the
 * user's mail is backed up is kept on the user's row of the schedule (RMPGSuiteBackupObjects
 * MAIL_HISTORY_ID), so that the next run reads only what changed since.
 */
public class GUserBackupThread extends WorkerThread
{
	/**
	 * Holds the per-user history id that the next run of the schedule reads mail changes from.
	 */
	private static final String BACKUP_OBJECTS_TABLE = "RMPGSuiteBackupObjects";
	private static final String GMAIL_READONLY_SCOPE = "https://www.googleapis.com/auth/gmail.readonly";
	public static final String APPLICATION_NAME = "Google Workspace Backup";

	public final GBackupCollector backupCollector;
	private final long userUniqueId;
	private final String userId;
	private final Row backupObjectRow;

	/** Retries, with growing waits, the answers that ask for it: 429 (rate limit) and server errors. */
	public final HttpUnsuccessfulResponseHandler errorHandler = newErrorHandler();

	/** Each request gets a back-off of its own, so a long run never uses up the retries of later requests. */
	public static HttpUnsuccessfulResponseHandler newErrorHandler()
	{
		return new HttpUnsuccessfulResponseHandler()
		{
			// A handler may be set on requests executed on different threads, so the map is
			// synchronized. Weak keys let a request's entry go once the request itself is no
			// longer held.
			private final Map<HttpRequest, HttpUnsuccessfulResponseHandler> handlers = Collections.synchronizedMap(new WeakHashMap<>());

			@Override
			public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) throws IOException
			{
				// The same request always gets back the same handler, so its back-off waits grow
				// from one retry to the next. Statuses other than 429 and 5xx are not retried.
				return handlers.computeIfAbsent(request, r -> new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff())
						.setBackOffRequired(res -> res.getStatusCode() == 429 || res.getStatusCode() / 100 == 5))
						.handleResponse(request, response, supportsRetry);
			}
		};
	}

	private volatile WorkerThread runningThread;

	public GUserBackupThread(GBackupCollector backupCollector, long userUniqueId, String userId, Row backupObjectRow)
	{
		this.backupCollector = backupCollector;
		this.userUniqueId = userUniqueId;
		this.userId = userId;
		this.backupObjectRow = backupObjectRow;
	}

	@Override
	public void runTask()
	{
		try
		{
			GUtil.getLogger().logMessage("info", this + " started");
			HttpTransport httpTransport = new NetHttpTransport();
			JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			// Only the read-only Gmail scope is asked for, and the credential acts as userId.
			GoogleCredential credential = getUserCredential(backupCollector.getAccountRow(), userId, Collections.singleton(GMAIL_READONLY_SCOPE), httpTransport, jsonFactory);
			Gmail gmail = new Gmail.Builder(httpTransport, jsonFactory, credential).setApplicationName(APPLICATION_NAME).build();

			// Null when no earlier run saved one; the mail thread then lists the whole mailbox.
			Object historyId = backupObjectRow.get("MAIL_HISTORY_ID");
			// toString() accepts the column whether it comes back as a number or as text.
			// Non-numeric text throws here, and the catch below terminates the run.
			GMailBackupThread mailBackupThread = new GMailBackupThread(this, gmail, historyId == null ? null : Long.valueOf(historyId.toString()));
			// Set before run() so that terminate() on another thread can reach the mail thread.
			// The field is volatile so that thread sees it.
			runningThread = mailBackupThread;
			// The status and history id below are read once this call returns.
			mailBackupThread.run();
			runningThread = null;
			if (mailBackupThread.getStatus() != STATUS_SUCCESS)
			{
				// An interrupted mail backup stays interrupted. Any other non-success becomes a
				// warning, keeping the mail thread's message.
				updateStatus(mailBackupThread.getStatus() == STATUS_INTERRUPTED ? STATUS_INTERRUPTED : STATUS_WARNING, mailBackupThread.getStatusMessage());
			}
			// Saved after a warning as well. This is null when a stop came before any batch of
			// changes was written, and then the stored id is left as it was.
			if (mailBackupThread.getHistoryId() != null)
			{
				saveMailHistoryId(mailBackupThread.getHistoryId());
			}
		}
		catch (Exception ex)
		{
			GUtil.getLogger().logExceptionStackTrace(ex);
			terminate(ex);
		}
	}

	/** The history id the next run of the schedule reads the user's mail changes from. */
	private void saveMailHistoryId(long historyId) throws Exception
	{
		// Keyed by this schedule and the USER_UNIQUE_ID of the row the run was started with.
		Criteria criteria = new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupCollector.getBackupId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "USER_UNIQUE_ID"), backupObjectRow.get("USER_UNIQUE_ID"), QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get(BACKUP_OBJECTS_TABLE, criteria);
		// The user's row may be gone, for instance when the schedule's users were replaced during
		// the run. There is then nothing to save.
		if (dataObject.isEmpty())
		{
			return;
		}
		Row row = dataObject.getFirstRow(BACKUP_OBJECTS_TABLE);
		row.set("MAIL_HISTORY_ID", historyId);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}

	/**
	 * Credential of the account's service account (RMPGSuiteAccountConfiguration
	 * SERVICE_ACCOUNT_USER_ID with its key file CREDENTIALS_FILE_LOCATION) acting as the user, for the
	 * scopes given.
	 */
	public static GoogleCredential getUserCredential(Row accountRow, String userId, Collection<String> scopes, HttpTransport httpTransport, JacksonFactory jsonFactory) throws Exception
	{
		return new GoogleCredential.Builder().setTransport(httpTransport).setJsonFactory(jsonFactory)
				.setServiceAccountId(String.valueOf(accountRow.get("SERVICE_ACCOUNT_USER_ID")))
				.setServiceAccountScopes(scopes)
				.setServiceAccountUser(userId)
				.setServiceAccountPrivateKeyFromP12File(new File(String.valueOf(accountRow.get("CREDENTIALS_FILE_LOCATION")))).build();
	}

	/** Stops this thread and the service thread it runs. */
	@Override
	public void terminate()
	{
		// The thread's own termination comes first. runningThread is read once, since the run may
		// clear it at the same time.
		super.terminate();
		WorkerThread thread = runningThread;
		if (thread != null)
		{
			thread.terminate();
		}
	}

	public long getUserUniqueId()
	{
		return userUniqueId;
	}

	/** The user's primary e-mail address, as the Google APIs take it. */
	public String getUserId()
	{
		return userId;
	}

	/** Counts items of the user backed up. */
	public void setSuccessfulItems(long count)
	{
		backupCollector.setSuccessfulItems(count);
	}

	/** Counts items of the user that could not be backed up. */
	public void setFailedItems(long count)
	{
		backupCollector.setFailedItems(count);
	}

	@Override
	public String toString()
	{
		return "GUserBackupThread[" + backupCollector.getBackupIdentifier() + ":" + userId + "]";
	}
}
