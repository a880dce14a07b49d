package com.calvodex.rmp.gsuite.restore;

import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

/**
 * Restores the chosen Drive files of a user, as a backup run had them, to the user's Drive: each
 * file's backed up content is decrypted from the repository and uploaded by a GDriveFilesUploader
 * as a new file with its backed up name, type, folders and description. Folders and Google-native
 * documents have no content of their own and are skipped. Every upload's outcome is indexed in the
 * restore's index.
 */
public class GDriveRestoreThread extends WorkerThread
{
	/**
	 * Item ids are looked up in pages. For example, 250 ids give pages 0–99, 100–199 and 200–249.
	 */
	private static final int PAGE_SIZE = 100;
	/**
	 * Covers folders and Google-native documents, which have no binary content to upload.
	 */
	private static final String GOOGLE_NATIVE_MIME_TYPE_PREFIX = "application/vnd.google-apps.";

	final GUserRestoreThread userRestoreThread;
	final GRestoreCollector restoreCollector;
	final AbstractGoogleJsonClient service;
	final String filesDataPathTemp;
	private final JSONArray itemIds;

	GDriveRestoreThread(GUserRestoreThread userRestoreThread, AbstractGoogleJsonClient service, JSONArray itemIds)
	{
		this.userRestoreThread = userRestoreThread;
		this.restoreCollector = userRestoreThread.restoreCollector;
		this.service = service;
		this.itemIds = itemIds;
		// The folder is per restore and per user, so concurrent restores do not share temporary
		// files.
		this.filesDataPathTemp = RmpPaths.RMP_ROOT_DIR + File.separator + "temp" + File.separator + "gsuiterestore" + File.separator + restoreCollector.getRestoreIdentifier() + File.separator + userRestoreThread.getUserUniqueId();
	}

	@Override
	public void runTask()
	{
		try
		{
			GUtil.getLogger().logMessage("info", this + " started");
			new File(filesDataPathTemp).mkdirs();
			GDriveFilesUploader uploader = new GDriveFilesUploader(this);
			// A stop is checked between pages and between items. waitForCompletion is still
			// reached afterwards.
			for (int from = 0; from < itemIds.length() && !isForceTerminated(); from += PAGE_SIZE)
			{
				List<String> ids = new ArrayList<>();
				for (int i = from; i < Math.min(from + PAGE_SIZE, itemIds.length()); i++)
				{
					ids.add(itemIds.getString(i));
				}
				// An id that matches no file of this user in this backup returns no hit. It is
				// then neither uploaded, counted nor indexed.
				for (Map<String, Object> item : getFiles(ids))
				{
					if (isForceTerminated())
					{
						break;
					}
					Object mimeType = item.get("mimeType");
					if (mimeType != null && mimeType.toString().startsWith(GOOGLE_NATIVE_MIME_TYPE_PREFIX))
					{
						GUtil.getLogger().logInfo(this + " - " + item.get("name") + " (" + item.get("id") + ") has no content of its own, skipped");
						// Skipped items are counted but not indexed in the restore's index.
						restoreCollector.setSkippedItems(1L);
						continue;
					}
					uploader.addToFilesToBeUploaded(item);
				}
			}
			uploader.waitForCompletion();
		}
		catch (Exception ex)
		{
			GUtil.getLogger().logExceptionStackTrace(ex);
			terminate(ex);
		}
		finally
		{
			// Runs only after waitForCompletion has returned, or after an exception.
			FileUtil.deleteDir(new File(filesDataPathTemp));
		}
	}

	/**
	 * The backed up Drive files of the user with the document ids, with the document id as docId
	 * and their type and folder under the Drive field names the upload takes (mimeType, parents).
	 */
	private List<Map<String, Object>> getFiles(List<String> docIds) throws Exception
	{
		// The wildcard covers every data index of the schedule's backup id.
		ESRetriever retriever = new ESRetriever("gsuitedata_" + restoreCollector.getBackupId() + "_*");
		// The filters drop ids of other users' items and of items that are not files.
		retriever.setQuery(QueryBuilders.boolQuery().must(ESQueryUtil.getIdsQueryBuilder(docIds.toArray(new String[0])))
				.filter(QueryBuilders.termQuery("user_unique_id", userRestoreThread.getUserUniqueId()))
				.filter(QueryBuilders.termQuery("item_type", "file")));
		// The binary content is left out of the hits; it is read from the repository instead.
		retriever.setIncludeAndExcludeFields(new String[0], new String[] { "file_binary_data" });
		// Search returns 10 hits by default, so the size must be at least the page length.
		retriever.setSize(docIds.size());
		List<Map<String, Object>> files = new ArrayList<>();
		for (SearchHit hit : retriever.executeAndRetrieveHits())
		{
			Map<String, Object> file = hit.getSourceAsMap();
			file.put("docId", hit.getId());
			// Documents storing mime_type or parent_id get the Drive field names the upload sends.
			// A field already under the Drive name is kept as it is.
			if (!file.containsKey("mimeType") && file.get("mime_type") != null)
			{
				file.put("mimeType", file.get("mime_type"));
			}
			if (!file.containsKey("parents") && file.get("parent_id") != null)
			{
				// Drive takes parents as a list, so the single parent is wrapped.
				file.put("parents", Collections.singletonList(file.get("parent_id")));
			}
			files.add(file);
		}
		return files;
	}

	/** The key of the schedule, for content whose backup run is not known. */
	String getSecretKey()
	{
		return restoreCollector.getSecretKey();
	}

	/** A batch of files could not be handed to the uploads; the restore ends with a warning. */
	void setFailureMessage(Exception e)
	{
		GUtil.getLogger().logMessage("severe", this + " - files could not be restored");
		GUtil.getLogger().logExceptionStackTrace(e);
		// Falls back to toString() when the exception has no message.
		updateStatus(STATUS_WARNING, e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/** Indexes the outcome of the file's upload (status 1 restored, 0 failed) in the restore's index. */
	void indexRestoredItemToES(Map<String, Object> fileDetails, int status, String errorMessage)
	{
		Map<String, Object> source = new HashMap<>();
		source.put("restore_identifier", restoreCollector.getRestoreIdentifier());
		source.put("user_unique_id", userRestoreThread.getUserUniqueId());
		source.put("backup_identifier", userRestoreThread.getBackupIdentifier());
		// restored_id is null for failed uploads, since restoredId is only set on success.
		source.put("doc_id", fileDetails.get("docId"));
		source.put("id", fileDetails.get("id"));
		source.put("name", fileDetails.get("name"));
		source.put("restored_id", fileDetails.get("restoredId"));
		source.put("status", status);
		source.put("error_message", errorMessage);
		restoreCollector.getRestoredItemsDumper().indexDocument(new ESIndexer.Document(restoreCollector.getRestoreIndexName(), "_doc", true).setSource(source));
	}

	@Override
	public String toString()
	{
		return "GDriveRestoreThread[" + restoreCollector.getRestoreIdentifier() + ":" + userRestoreThread.getUserUniqueId() + "]";
	}
}
