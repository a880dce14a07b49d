/*
 * Keeps outgoing alert mails in the O365MailQueue table and sends them from a single shared
 * thread. addToQueue stores the rows, raises pendingMailsCount and wakes the thread through SYNC
 * if it was idle. run loads the count of stored rows, then waits while nothing is pending, probes
 * the mail server and calls sendMails. Each sendMails pass sends up to 50 rows, deletes the ones
 * sent and lowers the count. stopMailer and updateSession change the shared static state that this
 * loop reads.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlertMailer extends Thread {

	public static final AlertMailer INSTANCE = new AlertMailer();
	/**
	 * Mail settings loaded from MailHandler, on first use or by updateSession; they supply the
	 * default sender and the server used for sending.
	 */
	public static JSONObject serverProps = null;
	public static boolean isAlive = true;
	public static boolean mailServerAvailable = true;
	private static final Object SYNC = new Object();
	/**
	 * Number of queued rows not yet sent, guarded by SYNC; the sending thread waits while it is
	 * zero.
	 */
	private static Long pendingMailsCount = 0L;
	private static final Logger LOGGER = Logger.getLogger("O365Logger");

	public static AlertMailer getInstance() {
		return INSTANCE;
	}

	public static void stopMailer() {
		synchronized (SYNC) {
			// sendMails checks this flag before each send and stops its batch, and run leaves its
			// loop, once it is false.
			isAlive = false;
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
			}
		}
	}

	/**
	 * Rows are written only when MailHandler reports mail as configured; otherwise the messages
	 * are not stored.
	 */
	public static void addToQueue(List<JSONObject> messages) throws Exception {
		if (serverProps == null) {
			serverProps = MailHandler.getMailSettings();
		}
		if (MailHandler.isMailConfigured()) {
			DataObject mails = new WritableDataObject();
			for (JSONObject message : messages) {
				Row mailRow = new Row("O365MailQueue");
				mailRow.set("TO_ADDRESSES", message.opt("TO_ADDRESSES"));
				StringBuilder ccAddressList = new StringBuilder();
				// CC_ADDRESS is expected as a String array and joined with commas, e.g. {"a","b"}
				// becomes "a,b"; if it is absent or empty, the column is null.
				String cc[] = (String[]) (String[]) message.opt("CC_ADDRESS");
				if (cc != null) {
					for (int i = 0; i < cc.length; i++) {
						ccAddressList.append(cc[i]).append(i < cc.length - 1 ? "," : "");
					}
				}
				mailRow.set("CC_ADDRESS", ccAddressList.length() == 0 ? null : ccAddressList.toString());
				mailRow.set("FROM_ADDRESS",
						message.has("FROM_ADDRESS") ? message.opt("FROM_ADDRESS") : serverProps.opt("FROM_MAIL_ID"));
				mailRow.set("SUBJECT", message.opt("SUBJECT"));
				mailRow.set("MAIL_PRIORITY", message.opt("MAIL_PRIORITY"));
				mailRow.set("HTML_FORMAT", message.optBoolean("HTML_FORMAT"));
				mailRow.set("TRIGGERED", message.opt("TRIGGERED"));
				mailRow.set("ATTACHMENTS", message.opt("ATTACHMENTS"));
				String msgBody = message.optString("MESSAGE_BODY", null);
				// Bodies longer than 4000 characters are split over two columns: a 4500-character
				// body puts 4000 in MAIL_BODY1 and 500 in MAIL_BODY2; sendMails joins them back.
				if (msgBody.length() > 4000) {
					mailRow.set("MAIL_BODY1", msgBody.substring(0, 4000));
					mailRow.set("MAIL_BODY2", msgBody.substring(4000, msgBody.length()));
				} else {
					mailRow.set("MAIL_BODY1", msgBody);
				}
				mails.addRow(mailRow);
			}
			CommonUtil.getPersistenceLite().add(mails);
			// The rows are stored before the count is raised. notify is needed only when the count
			// was zero, because run waits only in that case.
			synchronized (SYNC) {
				if (pendingMailsCount == 0L) {
					SYNC.notify();
				}
				pendingMailsCount += messages.size();
			}
		}
	}

	/**
	 * Reads at most 50 rows, sorted by MAIL_QUEUE_ID ascending and then MAIL_PRIORITY descending.
	 * Each row is turned into the property set that MailAction.sendBulkMailMsg expects. The ids of
	 * sent rows are collected so that only those rows are deleted and counted off.
	 */
	public static void sendMails() {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MailQueue"));
			List<SortColumn> sortList = new ArrayList<SortColumn>();
			sortList.add(new SortColumn(Column.getColumn("O365MailQueue", "MAIL_QUEUE_ID"), true));
			sortList.add(new SortColumn(Column.getColumn("O365MailQueue", "MAIL_PRIORITY"), false));
			sq.addSortColumns(sortList);
			sq.addSelectColumn(Column.getColumn("O365MailQueue", "*"));
			sq.setRange(new Range(0, 50));
			DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
			JSONObject mailProps;
			String fromAddress;
			List<Long> sentMails = new ArrayList<Long>();
			Iterator<Row> it = dObj.getRows("O365MailQueue");
			while (it.hasNext()) {
				Row msgRow = it.next();
				mailProps = DBUtil.rowToJson(msgRow);
				if (mailProps == null) {
					continue;
				}
				fromAddress = mailProps.optString("FROM_ADDRESS", null);
				if (StringUtils.isNotBlank(fromAddress)) {
					// The row's own sender replaces the settings' FROM_MAIL_ID in the properties
					// passed to the send call.
					mailProps.put("FROM_MAIL_ID", fromAddress);
				}
				if (mailProps.has("CC_ADDRESS")) {
					// Turns the comma-joined column stored by addToQueue back into an array.
					String cc[] = mailProps.optString("CC_ADDRESS", null).split(",");
					mailProps.put("CC_ADDRESS", cc);
				}
				// Priority 1 maps to "High" and 5 to "Low"; any other value leaves PRIORITY unset.
				if (mailProps.opt("MAIL_PRIORITY").equals(1L)) {
					mailProps.put("PRIORITY", "High");
				} else if (mailProps.opt("MAIL_PRIORITY").equals(5L)) {
					mailProps.put("PRIORITY", "Low");
				}
				mailProps.put("ENABLE_HTML_FORMAT", mailProps.optBoolean("HTML_FORMAT"));
				String message = mailProps.optString("MAIL_BODY1") + mailProps.optString("MAIL_BODY2");
				mailProps.put("MESSAGE", message);

				mailProps.put("DECODE_IMAGE_NAME", true);

				// The ATTACHMENTS column holds JSON text whose FILE_NAME array lists the files;
				// without it, FILE_NAME is set to null.
				JSONObject mailAttachments = mailProps.has("ATTACHMENTS")
						? new JSONObject(mailProps.optString("ATTACHMENTS", null))
						: new JSONObject();
				JSONArray fileArray = mailAttachments.has("FILE_NAME") ? mailAttachments.getJSONArray("FILE_NAME")
						: null;

				mailProps.put("FILE_NAME", fileArray);
				mailProps.put("IMG_CONTENT", ProductHandler.getDefaultWebappContext() + "NotificationTemplates");
				mailProps.put("ATTACHMENT_TYPE", "FILE");
				mailProps.put("DIRECTORY_PATH", ProductHandler.INSTALL_LOCATION + File.separator
						+ NotificationTemplateHandler.getInstance().getRelativeEmberAppDirectory());

				// When a stop is requested, the rows already sent in this batch are deleted before
				// the loop is left, so they are not sent again.
				if (!isAlive) {
					CommonUtil.getPersistenceLite()
							.delete(new Criteria(Column.getColumn("O365MailQueue", "MAIL_QUEUE_ID"),
									sentMails.toArray(), 8));
					break;
				}
				// A failed send is logged and its id is not recorded, so the row stays in the
				// table and is tried again in a later batch.
				try {
					MailAction.sendBulkMailMsg(mailProps, serverProps);
					msgRow.set("TRIGGERED", true);
					sentMails.add((Long) mailProps.get("MAIL_QUEUE_ID"));
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception while sending an alert mail in queue: " + e.getMessage(), e);
				}
				// Once the server flag is cleared, the rest of the batch is left in the table.
				if (!mailServerAvailable) {
					break;
				}
			}
			// Deletes by the ids collected in sentMails, then lowers the pending count by the
			// number of mails sent.
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MailQueue", "MAIL_QUEUE_ID"),
					sentMails.toArray(), 8));
			synchronized (SYNC) {
				pendingMailsCount = pendingMailsCount - sentMails.size();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in AlertMailer:: sendMails(): " + e.getMessage(), e);
		}
	}

	/**
	 * Reloads the settings and wakes a waiting sender, so queued mail is retried with the new
	 * settings.
	 */
	public static void updateSession() {
		serverProps = MailHandler.getMailSettings();
		synchronized (SYNC) {
			SYNC.notify();
		}
	}

	@Override
	public void run() {
		try {
			if (serverProps == null) {
				serverProps = MailHandler.getMailSettings();
			}
			// Starts from the number of rows already stored, so mails queued before this thread
			// started are also sent.
			queueChecker();
			while (isAlive) {
				// Waits only when nothing is pending; after being woken it goes straight on to the
				// server check.
				if (pendingMailsCount == 0L) {
					synchronized (SYNC) {
						SYNC.wait();
					}
				}
				if (checkMailServer()) {
					sendMails();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
	}

	public void queueChecker() {
		synchronized (SYNC) {
			pendingMailsCount = DBUtil.getCount("O365MailQueue", null);
		}
	}

	/* check if Mail Server is available */
	private boolean checkMailServer() {
		// API-based settings skip the probe. Otherwise a TCP connection to SERVER_NAME and PORT is
		// opened and closed, and any exception marks the server unavailable.
		if (serverProps.optString("MAIL_SETTING_TYPE").equalsIgnoreCase("API")) {
			return true;
		}
		try {
			String mailServer = serverProps.getString("SERVER_NAME");
			Socket soc = new Socket(mailServer, Integer.valueOf(serverProps.getString("PORT")));
			soc.close();
			mailServerAvailable = true;
		} catch (Exception exp) {
			LOGGER.log(Level.INFO, exp.getMessage(), exp);
			mailServerAvailable = false;
		}
		return mailServerAvailable;
	}

	/**
	 * Acts only when FILE_NAME is non-empty and COMPRESS_ATTACHMENTS is true. Each file path is
	 * built from the entry's own DIRECTORY_PATH, or the mail's DIRECTORY_PATH, plus
	 * SERVER_FILE_NAME. The files are zipped into a new randomly named directory under
	 * java.io.tmpdir.
	 */
	public static void checkAndCompressAttachFiles(JSONObject mailProps) {

		JSONArray fileArray = mailProps.has("FILE_NAME") ? mailProps.getJSONArray("FILE_NAME") : new JSONArray();
		if (fileArray.length() > 0 && mailProps.optBoolean("COMPRESS_ATTACHMENTS")) {

			JSONArray zipFileArray = new JSONArray();
			ArrayList<File> validFilesList = new ArrayList<File>();
			JSONObject fileObj;
			String serverFileName, defaultDirPath, dir;
			defaultDirPath = mailProps.optString("DIRECTORY_PATH");
			File zipFileDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());

			for (int i = 0; i < fileArray.length(); i++) {
				fileObj = (JSONObject) fileArray.get(i);
				serverFileName = fileObj.optString("SERVER_FILE_NAME", null);
				dir = fileObj.has("DIRECTORY_PATH") ? fileObj.optString("DIRECTORY_PATH", null) : defaultDirPath;
				validFilesList.add(new File(dir + File.separator + serverFileName));
			}
			try {
				ZipUtil.makeZip(zipFileDir.getAbsoluteFile(), validFilesList, null);
				JSONObject fileObject = new JSONObject();
				// FILE_NAME is replaced by a single entry, REPORTS.zip, in that directory; if
				// zipping fails, the original list is kept.
				fileObject.put("SERVER_FILE_NAME", "REPORTS.zip");
				fileObject.put("ATTACHMENT_TYPE", "ZIP");
				fileObject.put("DIRECTORY_PATH", zipFileDir.getAbsolutePath());
				zipFileArray.put(fileObject);
				mailProps.put("FILE_NAME", zipFileArray);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "AlertMailer:: Exception while zipping attachments: ", e);
			}
		}
	}
}
