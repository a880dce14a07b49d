/*
 * Downloads the backed-up content of one site into a staging folder and packs it into a zip, as
 * one step of a larger download job driven by a DownloadWorker. run() calls doDownload(), which
 * uses the worker's flags to choose what to fetch: document library files, Teams channel posts
 * with their replies and attachments, or a single stored file or post. A producer thread decrypts
 * each item to disk under zipDirName and queues its path in filesProduced. A consumer thread takes
 * each path, adds that file to the zip and hands the source file to a delete pool, stopping at the
 * "-1" end marker that the producer's finally block queues last. Producer, consumer and
 * terminate() all set hasAnyExceptions, and run() reports success only when it is still false.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.msteams.backup.TeamsBackupUtil;
import com.calvodex.rmp.msteamsframework.parser.ExportParser;
import com.calvodex.rmp.msteamsframework.util.TeamsCommonUtil;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.Site;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.sharepoint.explorer.SPDataRetriever;
import com.calvodex.rmp.sharepoint.explorer.SPExplorerServer;
import com.calvodex.rmp.sharepoint.explorer.SearchFilter;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles one site of the worker's job. It registers itself with the site's Site bean
 * on construction and unregisters when run() finishes.
 */
public class WebDownloadThread extends WorkerThread implements Runnable {
	
	DownloadWorker worker;
	
	long backupJobId;
	
	long backupOperationId;
	
	long siteCollId;
	
	long siteId;

	String siteTitle;

	String siteUrl;
	
	String teamGuid;
	
	String channelGuid;

	private Site site;

	/**
	 * Filled only with an empty map in the constructor.
	 */
	Map<String, String> failedListTitlesVsMessages;

	/**
	 * Shared failure flag. It is set by the producer, the consumer, doDownload's catch and
	 * terminate(). run() reads it after the threads are joined to decide between a success and a
	 * failure report.
	 */
	boolean hasAnyExceptions;

	/**
	 * Unbounded hand-off queue between producer and consumer, so put never blocks waiting for
	 * space. Each entry is a finished file's full path, and the string "-1" marks the end of
	 * production.
	 */
	BlockingQueue<String> filesProduced;

	String zipFolderName;

	/**
	 * Last error message seen by the producer or the consumer. doDownload reports it as the failed
	 * step after both threads are joined.
	 */
	String erroMsg;
	
	/**
	 * Stays null until the consumer receives its first real path, so no zip is created when
	 * nothing is produced.
	 */
	ZipFile zipFile;

	ZipParameters zipParameters;

	/**
	 * Full path of the staging folder. The consumer strips this prefix from each file's parent to
	 * get the folder inside the zip, and initializeZipping appends ".zip" to it to name the
	 * archive.
	 */
	String zipDirName;

	boolean isTeamsExport;

	private boolean isTeamsSite;

	/**
	 * Stays -1 except in a single-item Teams export, where it holds the chosen post's id and is
	 * passed into the posts search filter.
	 */
	private long postIdForSingleItemDownload;
	
	WebDownloadThread(DownloadWorker worker, long backupOperationId, long siteCollId, long siteId, String siteTitle, String siteUrl) {
		this.worker                     = worker;
		this.backupJobId                = worker.backupJobId;
		this.backupOperationId          = backupOperationId;
		this.siteCollId                 = siteCollId;
		this.siteId                     = siteId;
		this.siteTitle                  = siteTitle;
		this.siteUrl                    = siteUrl;
		this.isTeamsExport              = worker.isTeamsExport;
		this.hasAnyExceptions           = false;
		// The team GUID is looked up only for Teams sites. Otherwise it stays null, and it is used
		// in the post, channel and reply queries.
		this.isTeamsSite			    = TeamsBackupUtil.isTeamSite(siteId);
		this.teamGuid                   = isTeamsSite ? TeamsBackupUtil.getTeamGuidUsingSiteId(siteId) : null;
		this.channelGuid                = worker.channelGuid;
		this.postIdForSingleItemDownload = -1;
		this.failedListTitlesVsMessages = new HashMap<>();    // key:listTitle; value: failedMessage
		this.site = SiteManager.getSiteManager().getSite(siteId);
		// Paired with deleteOperation in run()'s finally block, which also releases the site's
		// operations lock.
		this.site.registerOperation(this);

		this.filesProduced       = new LinkedBlockingQueue<>();
		// A millisecond timestamp keeps the staging folders of repeated downloads of the same site
		// apart.
		String time              = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss_SSS").format(new Date());
		// Removes the characters \ / : * ? " < > | from the title before adding the timestamp. For
		// example, the title "A/B:C" becomes "ABC_" followed by the formatted time.
		this.zipFolderName       = siteTitle.replaceAll("[\\\\/:*?\"<>|]", "") + "_" + time;
		this.zipDirName          = worker.directory+File.separator+zipFolderName;
		
		// Registers this thread as a RESTORE operation under the worker's download operation id
		// for this site.
		super.initialize(SPConstants.SPOperationType.RESTORE, worker.downloadOperationId,siteId);
		LogWriter.sharepoint.info("WebDownloadThread::WebDownloadThread() - restoreId: " + worker.downloadOperationId + ", sourceWebId=" + siteId);
	}

	@Override
	public void run() {
		LogWriter.sharepoint.info("WebDownloadThread::run() - restoreId: " + worker.downloadOperationId + ", sourceWebId=" + siteId);

		try {
			doDownload();
		} finally {
			// The success count and success step are recorded only when nothing has set
			// hasAnyExceptions. A failed run is already counted by doDownload's failure paths or
			// by terminate().
			if(!hasAnyExceptions) {
				worker.updateSuccessfullItemsCount();
				addSuccessStep(null, new JSONArray().put(""));
			}

			// terminate() polls this flag, so it must be set on every exit path. That is why it
			// sits in the finally block.
			isTerminated = true;
			if(this.site != null) {
				this.site.releaseOperationsLock();
				this.site.deleteOperation(this);
			}
		}
		LogWriter.sharepoint.info("WebDownloadThread completed...");
	}

	private void doDownload()
	{
		LogWriter.sharepoint.info("Started downloading items of site: "+siteTitle);
		
		try {
			checkForTermination();
			
			// The flag is a Boolean object, so null is checked first to avoid an unboxing error.
			if(worker.isSingleItemDownload != null && worker.isSingleItemDownload) {
				checkForTermination();

				// In single-item mode the worker's counter is the stored location of the one file
				// to fetch.
				String sourceFilePath = worker.counter;
				String fileName = worker.fileName;
				if(!isTeamsExport) {
					File directoryFile = new File(worker.directory);
					if (!directoryFile.exists()) {
						// Fails fast when the target directory is missing or not a directory. The
						// catch below then records the item as failed.
						throw new FileNotFoundException("Source " + (directoryFile.getName()) + "' does not exist");
					}
					if (!directoryFile.isDirectory()) {
						throw new FileNotFoundException("Source " + (directoryFile.getName()) + "' is not a directory");
					}
					File[] files = directoryFile.listFiles();
					boolean find;
					// Renames until no existing entry matches. The name is split on dots, and the
					// first part gets " - Copy" inserted before the second part as extension. For
					// example, "report.docx" becomes "report - Copy.docx"; if that also exists, it
					// becomes "report - Copy - Copy.docx".
					do {
						find = false;
						for(File file : files) {
							if(file.getName().equals(fileName)) {
								LogWriter.sharepoint.info(fileName);
								String[] titleAndExt = fileName.split("\\.");
								if(titleAndExt.length > 1)
									fileName = titleAndExt[0] + " - Copy." + titleAndExt[1];
								else
									fileName = titleAndExt[0] + " - Copy";
								find = true;
							}
						}
					} while(find);
					checkForTermination();

					String destinationPath = worker.directory+File.separator+fileName;
					// Here the file is written straight into worker.directory under the possibly
					// renamed name. It is not staged or zipped.
					SPManagedNative.downloadFileDecrypted(sourceFilePath, destinationPath, SPBackupServer.getSecretKeyByBackupOperation(backupOperationId), worker.repositoryId, worker.pathId,-1);
				}
				else {
					JSONObject queryInputParams = new JSONObject();
					queryInputParams.put("WEB_ID", siteId);
					queryInputParams.put("BACKUP_JOB_ID", backupJobId);
					queryInputParams.put("BACKUP_OPERATION_ID", backupOperationId);
					queryInputParams.put("TEAM_GUID", teamGuid);
					queryInputParams.put("CHANNEL_GUID", channelGuid);

					// The post is read only to learn its id. Storing that id makes
					// doPostsDownload's search return just this post across the channels.
					JSONObject post = readAndDecodePost(worker.repositoryId, worker.pathId, sourceFilePath, backupOperationId);

					this.postIdForSingleItemDownload = post.getLong("id");

					JSONObject channelGetResponse = SPExplorerServer.getChannels(queryInputParams, false);
					JSONArray allChannelData = channelGetResponse.getJSONArray("CHANNELS");

					// The producer is started and joined, so all posts are written before
					// doDownload returns. No consumer is started in this branch, so the queued
					// paths are not added to a zip here.
					Thread producerThread =  new Thread(() -> writeFilesToDisk(null, allChannelData));
					producerThread.start();
					producerThread.join();
				}
			}
			else {
				JSONObject queryInputParams = new JSONObject();
				queryInputParams.put("WEB_ID", siteId);
				queryInputParams.put("BACKUP_JOB_ID", backupJobId);
				queryInputParams.put("BACKUP_OPERATION_ID", backupOperationId);

				// This is a placeholder producer that only queues the "-1" end marker, so the
				// consumer finishes when no branch assigns a real producer.
				Thread producerThread = new Thread(() -> writeFilesToDisk(null, null));

				// Teams sites choose among chats only (export without files), the whole team or a
				// chosen list (no export, no files), and lists plus channels
				// (downloadFilesAndPosts). Together these cover every combination of the two
				// flags.
				if(isTeamsSite) {
					if(isTeamsExport && !worker.downloadFilesAndPosts) {    // download chats
						queryInputParams.put("TEAM_GUID", teamGuid);
						queryInputParams.put("CHANNEL_GUID", channelGuid);

						JSONObject channelGetResponse = SPExplorerServer.getChannels(queryInputParams, false);
						JSONArray allChannelData = channelGetResponse.getJSONArray("CHANNELS");

						producerThread =  new Thread(() -> writeFilesToDisk(null, allChannelData));
					} else if(!isTeamsExport && !worker.downloadFilesAndPosts) {  // download entire group/team
						// If a list GUID or a channel GUID is given, only the list case starts a
						// producer. With a channel GUID alone, producerThread remains the placeholder
						// created above, which only queues the end marker.
						if((worker.sourceListGuid != null && !worker.sourceListGuid.isEmpty()) || (worker.channelGuid != null)) {
							if(worker.sourceListGuid != null && !worker.sourceListGuid.isEmpty()) {  // selective file download
								JSONObject listsGetResponse = SPExplorerServer.getLists(queryInputParams, false, false);
								JSONArray allListsData = listsGetResponse.getJSONArray("LISTS");

								producerThread = new Thread(() -> writeFilesToDisk(allListsData, null));
							}
						} else {
							JSONObject listsGetResponse = SPExplorerServer.getLists(queryInputParams, false, false);
							JSONArray allListsData = listsGetResponse.getJSONArray("LISTS");

							// TEAM_GUID is added only after the lists query, so getLists receives
							// just the web and backup ids.
							queryInputParams.put("TEAM_GUID", teamGuid);
							JSONObject channelGetResponse = SPExplorerServer.getChannels(queryInputParams, false);
							JSONArray allChannelData = channelGetResponse.getJSONArray("CHANNELS");

							producerThread = new Thread(() -> writeFilesToDisk(allListsData, allChannelData));
						}

					} else if(worker.downloadFilesAndPosts) {
						JSONObject listsGetResponse = SPExplorerServer.getLists(queryInputParams, false, false);
						JSONArray allListsData = listsGetResponse.getJSONArray("LISTS");

						queryInputParams.put("TEAM_GUID", teamGuid);
						JSONObject channelGetResponse = SPExplorerServer.getChannels(queryInputParams, false);
						JSONArray allChannelData = channelGetResponse.getJSONArray("CHANNELS");

						producerThread = new Thread(() -> writeFilesToDisk(allListsData, allChannelData));
					}
				}
				else {
					// Sites that are not Teams sites download document library files only, with no
					// channel data.
					JSONObject response = SPExplorerServer.getLists(queryInputParams, false, false);
					JSONArray allListsData = response.getJSONArray("LISTS");

					producerThread = new Thread(() -> writeFilesToDisk(allListsData, null));
				}

				// This is the last cancellation check before the threads start. After this point,
				// cancellation is seen only by the checks inside the producer's loops.
				checkForTermination();

				Thread consumerThread = new Thread(this::readFilesAndAddToZip);

				producerThread.start();
				consumerThread.start();

				// Both threads are joined before hasAnyExceptions and erroMsg are read, so any
				// failure from either thread is visible here.
				producerThread.join();
				consumerThread.join();

				// A failure in either thread is counted and reported once here. run()'s finally
				// then skips the success report.
				if(hasAnyExceptions) {
					worker.updateFailedItemsCount();
					addFailedStep(null, new JSONArray().put(erroMsg));
				}

				//delete folder in a separate thread
				new Thread(() -> {
					// Waits one second once, and only while the delete pool is not terminated,
					// before removing the staging folder. This gives queued per-file deletes a
					// head start.
					if (!worker.fileDeleteWorkerThreadPool.isTerminated()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					FileUtil.deleteDirectory(new File(worker.directory + File.separator + zipFolderName).getAbsolutePath());
				}).start();
			}
		}
		catch(Exception e)
		{
			// Any exception thrown in this method's try, including a missing directory or a failed
			// query, marks the whole site as failed.
			hasAnyExceptions = true;
			worker.updateFailedItemsCount();
			addFailedStep(null, new JSONArray().put(e.getMessage()));
			LogWriter.sharepoint.severe("Exception in WebDownloadThread::run() - "+LogWriter.getStackTrace(e));
		}
		LogWriter.sharepoint.info("Completed downloading items of site: "+siteTitle);
	}
	
	/** PRODUCER THREAD **/
	public void writeFilesToDisk(JSONArray allListsData, JSONArray allChannelData) {
		// Lists are always processed before channels. An exception in either one stops the rest of
		// production.
		try {
			if(allListsData != null) {
				doFilesDownload(allListsData);
			}
			if(allChannelData != null) {
				LogWriter.msTeams.info("Started downloading Posts of site: "+siteTitle);
				doPostsDownload(allChannelData);
				LogWriter.msTeams.info("Completed downloading Posts of site: "+siteTitle);
			}

		} catch (Exception e) {
			hasAnyExceptions = true;
			erroMsg = e.getMessage();
			LogWriter.sharepoint.severe("Exception in WebDownloadThread::writeFilesToDisk() - "+LogWriter.getStackTrace(e));
			// Sets this thread's interrupt flag after a failure. As a result, the first put in the
			// finally block can throw InterruptedException.
			Thread.currentThread().interrupt();
		} finally {
			// BlockingQueue.put throws InterruptedException and clears the flag when the thread is
			// interrupted, so the loop retries until the end marker is queued. Without the marker,
			// the consumer would block forever in take().
			while(true) {
				try {
					filesProduced.put("-1");      //dummy file to indicate the consumer that the producer is done with its task
					break;
				} catch (InterruptedException e) {    //retry until the marker is queued
				}
			}
		}
	}
	
	private void doFilesDownload(JSONArray allListsData) throws Exception {
		
		// Names already used in the "Folder length exceeded" fallback folder during this call. It
		// is used to make each fallback file name unique.
		HashSet<String> filesListInsideDummyFolder = new HashSet<>();
		
		for(int i=0;i<allListsData.length();i++) {
			checkForTermination();
			
			JSONObject listData = allListsData.getJSONObject(i);
			String currListGuid = listData.getString("Id");
			SPConstants.BaseType sourceListBaseType = SPConstants.BaseType.fromInt(Integer.parseInt(listData.get("BaseType").toString()));
			
			// With a single selection, supported document libraries always pass. Any other list
			// passes only if it is the worker's sourceListGuid. With multiple selections, only the
			// sourceListGuid list passes.
			if(!(worker.isMultiItemDownload)) {    // not multi item download - single list file/folder download
				// The empty body means the list is kept. Supported lists are those that are
				// document libraries, whose template is not in the restore exclusion set and whose
				// title is not in the download exclusion set.
				if(!(SPConstants.unsupportedListTemplatesForRestore.contains(Integer.parseInt(listData.get("BaseTemplate").toString())))
						&& (sourceListBaseType == SPConstants.BaseType.DocumentLibrary) && !(SPConstants.unsupportedListForDownload.contains(listData.getString("Title")))) {     // supported lists section
				}
				else if(!(worker.sourceListGuid != null && worker.sourceListGuid.equalsIgnoreCase(currListGuid))) {   // avoiding files as well as dirs outside of sourceListGuid
					continue;
				}
			}
			else if(!(worker.sourceListGuid != null && worker.sourceListGuid.equalsIgnoreCase(currListGuid))) {
				continue;
			}
			
			String sourceListGuid			  = listData.getString("Id");
			SearchFilter itemSearchFilter = new SearchFilter(worker.spData3IndexName, siteId, sourceListGuid, backupOperationId, null, SPConstants.DataRetrievalType.DOWNLOAD, SPConstants.ESItemType.LIST_ITEM);
			itemSearchFilter.size 		  = -1;
			
			checkForTermination();
			
			JSONObject listItemsBaseData = SPDataRetriever.getListItems(itemSearchFilter, false);
			// A response without SEARCH_HITS is treated as an empty hit list, so the list is
			// skipped.
			ArrayList<Object> searchHits = SPDataRetriever.processSearchHitsForRestore((List) (listItemsBaseData.has("SEARCH_HITS") ? listItemsBaseData.get("SEARCH_HITS") : new ArrayList<>()));

			/** filtering based on multi item selection **/
			if(worker.isMultiItemDownload) {
				// Narrows the hits to the worker's selected items and unselected items before
				// files are separated out.
				searchHits = SPDataRetriever.processSearchHitsBasedOnSelection(searchHits, worker.selectedItems, worker.unselectedItems, true, false);
			}
					
			if(searchHits.size() > 0) {
				JSONObject separateData = SPDataRetriever.getOnlyFiles(searchHits);

				ArrayList<HashMap> filesData = (ArrayList) separateData.get("FILES");

				if(filesData.size() > 0)
				{
					for(Map<String, Object> fileData : filesData) {
						String sourceFilePath = fileData.get("COUNTER").toString();
						String url = new URL(new URL(siteUrl), fileData.get("FileRef").toString()).toString();
						String fileDir = url.substring(siteUrl.length());
						
						// An item with its own PATH_ID uses that path and its COUNTER as given.
						// Otherwise the worker's service path is used, and the stored path is
						// built from the job, collection, site and counter.
						Long pathId = null;
						if(fileData.containsKey("PATH_ID")) {
							pathId = Long.parseLong(fileData.get("PATH_ID").toString());
						}
						else {
							pathId = worker.servicePathId;
							sourceFilePath = SPBackupUtil.buildSPFilePath(backupJobId, siteCollId, siteId, sourceFilePath);
						}
						// Connects to the storage path chosen for this item before each download,
						// because items in one list can sit on different paths.
						worker.connectToPath(pathId);
						
						String[] fileDirArr = fileDir.split("/");
						// Rebuilds the library-relative path under the list title. For example, if
						// siteUrl ends in /sites/a and FileRef is /sites/a/Docs/x/y.txt, then
						// fileDir is /Docs/x/y.txt. Its split gives "", "Docs", "x" and "y.txt",
						// so after the first folder the path is /x/y.txt, which is joined to the
						// title, with slashes turned to backslashes.
						String destinationPath = (worker.directory+File.separator+zipFolderName+File.separator+listData.getString("Title").replaceAll("[\\\\/:*?\"<>|]", "") + fileDir.substring(fileDirArr[1].length() + 1)).replace("/", "\\");
						new File((new File(destinationPath)).getParent()).mkdirs();
						try {
							// The key comes from the item's own BACKUP_OPERATION_ID when present,
							// otherwise from this thread's backup operation.
							SPManagedNative.downloadFileDecrypted(sourceFilePath, destinationPath, worker.getSecretKey(fileData.containsKey("BACKUP_OPERATION_ID") ? Long.parseLong(fileData.get("BACKUP_OPERATION_ID").toString()) : backupOperationId), worker.repositoryId, pathId, -1);
						}
						catch(Exception e)
						{
							LogWriter.sharepoint.severe("Exception in WebDownloadThread::writeFilesToDisk() downloadFileDecrypted- "+LogWriter.getStackTrace(e));
							// Only the too-long-path error gets a fallback. Any other download
							// error is rethrown and ends production for the whole site.
							if(e.getMessage().contains("The specified path, file name, or both are too long."))
							{
								/*path too long: download the file into a flat fallback folder instead*/
								String directoryPath = worker.directory+File.separator+zipFolderName+File.separator+"Folder length exceeded";
								String fileName = fileDirArr[fileDirArr.length-1].replace("/", "\\");
								boolean find;
								// Unlike the single-item rename, this adds " - Copy" only when the
								// name splits into exactly two parts. For example, "a.txt" becomes
								// "a - Copy.txt", while "a.b.txt" becomes "a.b.txt - Copy" ...
								// since split gives three parts, titleAndExt[0] "a" is kept as "a
								// - Copy".
								do {
									find = false;
									if(filesListInsideDummyFolder.contains(fileName)) {
										LogWriter.sharepoint.info(fileName);
										String[] titleAndExt = fileName.split("\\.");
										if(titleAndExt.length == 2) 
											fileName = titleAndExt[0] + " - Copy." + titleAndExt[1];
										else
											fileName = titleAndExt[0] + " - Copy";
										
										find = true;
									}
								} while(find);
								
								filesListInsideDummyFolder.add(fileName);
								
								(new File(directoryPath)).mkdirs();
								
								// The file goes directly into the flat fallback folder. The
								// consumer therefore places it under "Folder length exceeded" in
								// the zip.
								destinationPath = directoryPath+File.separator+fileName;
								
								SPManagedNative.downloadFileDecrypted(sourceFilePath, destinationPath, worker.getSecretKey(fileData.containsKey("BACKUP_OPERATION_ID") ? Long.parseLong(fileData.get("BACKUP_OPERATION_ID").toString()) : backupOperationId), worker.repositoryId, pathId, -1);
							}
							else {
								throw e;
							}
						}
						// The path is queued only after the file is fully written, so the consumer
						// never zips a partial file.
						filesProduced.put(destinationPath);
						LogWriter.sharepoint.info("Produce resource - Queue size now = "+filesProduced.size());
					}
				}
			}
		}
	}

	private void doPostsDownload(JSONArray allChannelData) throws Exception {

		for(int i=0;i<allChannelData.length();i++) {   // iterating all channels of team
			checkForTermination();

			JSONObject channelData = allChannelData.getJSONObject(i);

			String currChannelGuid = channelData.getString("channelGuid");

			LogWriter.msTeams.info("Started downloading Posts of Channel: "+channelData.getString("channelDisplayName"));

			// Each channel gets its own folder under Channels, named from its sanitized display
			// name, with a trailing separator. Later paths are made by plain string concatenation,
			// so they rely on that separator.
			String destinationPath = worker.directory+File.separator+zipFolderName+File.separator+"Channels"+File.separator+sanitizeFileName(channelData.getString("channelDisplayName")) +File.separator;

			// With a single selection, every channel is processed. With multiple selections, only
			// the worker's channelGuid is processed.
			if(!worker.isMultiItemDownload || (worker.channelGuid != null && worker.channelGuid.equalsIgnoreCase(currChannelGuid))) {

				SearchFilter itemSearchFilter 	 = new SearchFilter(worker.msTeamsDataIndexName, siteId, teamGuid, currChannelGuid, backupOperationId, null, SPConstants.DataRetrievalType.DOWNLOAD, SPConstants.ESItemType.POST_MESSAGE, false, postIdForSingleItemDownload);
				itemSearchFilter.size 		     = -1;

				checkForTermination();

				JSONObject channelPosts = SPDataRetriever.getPosts(itemSearchFilter);

				ArrayList<Object> searchHits = SPDataRetriever.processSearchHitsForRestore((List) (channelPosts.has("SEARCH_HITS") ? channelPosts.get("SEARCH_HITS") : new ArrayList<>()));
				if(worker.isMultiItemDownload) {
					searchHits = SPDataRetriever.processPostsSearchHitsBasedOnSelection(searchHits, worker.selectedItems, worker.unselectedItems);
				}

				if(!searchHits.isEmpty()) {

					for(Object searchHit: searchHits) {

						Map<String, Object> postData = (Map) searchHit;

						Long pathId = Long.parseLong(postData.get("PATH_ID").toString());

						// A non-empty subject adds its sanitized text and a dash. For example,
						// subject "Plan?" with id 17 gives the file name "Plan-17.json", while an
						// empty or missing subject gives "17.json".
						String subject = (postData.get("subject") !=null) ? !(postData.get("subject").toString().isEmpty()) ? sanitizeFileName(postData.get("subject").toString()) + "-" : "" : "";

						String fileName = subject+postData.get("id")+".json";

						// An export puts each post in its own folder, such as
						// Channels\Gen\Plan-17\, so its attachments land beside its JSON file.
						String fileDestinationPath = isTeamsExport ?
								destinationPath+subject+postData.get("id")+File.separator : destinationPath;

						String destFilePath = fileDestinationPath + fileName;

						new File((new File(destFilePath)).getParent()).mkdirs();

						try {
							JSONObject post = readAndDecodePost(worker.repositoryId, pathId, postData.get("COUNTER").toString(), Long.parseLong(postData.get("BACKUP_OPERATION_ID").toString()));

							// Deleted posts are skipped before anything is queued, so they leave
							// only an empty folder behind.
							if(post.optBoolean("IsDeleted", false)) {  // skip deleted posts
								continue;
							}

							// Attachments are fetched only for exports that name a source list.
							// The list item lookup matches the post's attachments against that
							// list.
							if(post.has("attachments") && isTeamsExport && (worker.sourceListGuid != null && !worker.sourceListGuid.isEmpty())) {
								ArrayList attachments = SPExplorerServer.getListItemWithPostAttachments(formInputParamsForAttachments(siteId, backupJobId, backupOperationId, worker.sourceListGuid),(ArrayList) post.getJSONArray("attachments").toList());

								if(!attachments.isEmpty()) {
									downloadPostAndRepliesAttachments(attachments, fileDestinationPath);
								}

							}

							ExportParser exportParser = new ExportParser(post);
							post = exportParser.getMessageJson();

							/** write to file **/
							writeJsonObject(destFilePath, post, postData, siteId, teamGuid, currChannelGuid, backupOperationId, fileDestinationPath);

						} catch(Exception ex) {
							LogWriter.msTeams.severe("Exception when downloading the Posts of channel: "+channelData.getString("channelDisplayName")+" - "+LogWriter.getStackTrace(ex));
							throw ex;
						}

						// The post's JSON path is queued after its attachments, which
						// downloadPostAndRepliesAttachments queues itself.
						filesProduced.put(destFilePath);
					}

				}
			}

			LogWriter.msTeams.info("Completed downloading Posts of Channel: "+channelData.getString("channelDisplayName"));
		}
	}

	private JSONObject readAndDecodePost(long repositoryId, long pathId, String counter, long backupOperationId) throws Exception {
		// Reads the stored record with the secret key of the backup operation that stored it. The
		// record's "data" string is then decoded into the post JSON that is returned.
		JSONObject post = StorageManagedNative.readData(repositoryId, pathId, counter, (String) SPBackupUtil.getBackupDetails(backupOperationId, "SECRET_KEY"));
		post = TeamsCommonUtil.getDecodedData(post.getString("data"));

		return post;
	}

	private void writeJsonObject(String filePath, JSONObject post, Map<String, Object> postData, long siteId, String teamGuid, String currChannelGuid, long backupOperationId, String fileDestinationPath) throws Exception {

		// Streams the post to the file as its fields followed by a "replies" array holding one
		// object per reply. Each reply is decoded, written and released in turn, rather than the
		// whole thread being built in memory. try-with-resources closes the file even on failure.
		try (JsonGenerator jsonGenerator = new JsonFactory().createGenerator(new File(filePath), JsonEncoding.UTF8)) {
			jsonGenerator.writeStartObject(); // start json file

			/** writing post **/
			writeJsonFields(jsonGenerator, post);

			jsonGenerator.writeFieldName("replies");  // start replies array
			jsonGenerator.writeStartArray();

			/** writing replies **/
			ArrayList<Object> postRepliesHits = fetchPostReplies(postData, siteId, teamGuid, currChannelGuid, backupOperationId);   // replies

			for(Object replyHit: postRepliesHits) {
				Map<String, Object> replyData = (Map) replyHit;

				JSONObject reply = readAndDecodePost(worker.repositoryId, Long.parseLong(replyData.get("PATH_ID").toString()), replyData.get("COUNTER").toString(), Long.parseLong(replyData.get("BACKUP_OPERATION_ID").toString()));

				// Deleted replies are left out of the array. Their attachments are not downloaded
				// either.
				if(reply.optBoolean("IsDeleted", false)) {
					continue;
				}

				// Reply attachments go into the same folder as the parent post's attachments.
				if(reply.has("attachments") && isTeamsExport && (worker.sourceListGuid != null && !worker.sourceListGuid.isEmpty())) {
					ArrayList attachments = SPExplorerServer.getListItemWithPostAttachments(formInputParamsForAttachments(siteId, backupJobId, backupOperationId, worker.sourceListGuid),(ArrayList) reply.getJSONArray("attachments").toList());

					if(!attachments.isEmpty()) {
						downloadPostAndRepliesAttachments(attachments, fileDestinationPath);
					}

				}

				ExportParser exportParser = new ExportParser(reply);
				reply = exportParser.getMessageJson();

				jsonGenerator.writeStartObject();
				writeJsonFields(jsonGenerator, reply);
				jsonGenerator.writeEndObject();
			}

			jsonGenerator.writeEndArray(); // end replies array
			jsonGenerator.writeEndObject(); // end json file
		}

	}

	private ArrayList<Object> fetchPostReplies(Map<String, Object> postData, long siteId, String teamGuid, String currChannelGuid, long backupOperationId) throws Exception {
		// Searches replies to one post, selected by the post's numeric id, within the given team,
		// channel and backup operation.
		SearchFilter postRepliesSearchFilter = new SearchFilter(worker.msTeamsDataIndexName, siteId, teamGuid, currChannelGuid, backupOperationId, null, SPConstants.DataRetrievalType.DOWNLOAD, SPConstants.ESItemType.POST_MESSAGE_REPLY, true, Long.parseLong(postData.get("id").toString()));
		postRepliesSearchFilter.size = -1;

		checkForTermination();

		JSONObject postReplies = SPDataRetriever.getPostReplies(postRepliesSearchFilter);

		return SPDataRetriever.processSearchHitsForRestore((List) (postReplies.has("SEARCH_HITS") ? postReplies.get("SEARCH_HITS") : new ArrayList<>()));
	}

	private void writeJsonFields(JsonGenerator jsonGenerator, JSONObject jsonObject) throws Exception {
		// Writes the fields recursively by type. Values of any other type, such as Long, Double or
		// JSONObject.NULL, are not written.
		for (String key: jsonObject.keySet()) {
			Object value = jsonObject.get(key);
			if(value instanceof String) {
				jsonGenerator.writeStringField(key, (String) value);
			}
			else if(value instanceof Integer) {
				jsonGenerator.writeNumberField(key, (Integer) value);
			}
			else if(value instanceof Boolean) {
				jsonGenerator.writeBooleanField(key, (Boolean) value);
			}
			else if(value instanceof JSONArray) {
				jsonGenerator.writeFieldName(key);
				jsonGenerator.writeStartArray();
				writeJSONArrayFields(jsonGenerator, (JSONArray) value);
				jsonGenerator.writeEndArray();
			}
			else if(value instanceof JSONObject) {
				jsonGenerator.writeFieldName(key);
				jsonGenerator.writeStartObject();
				writeJsonFields(jsonGenerator, (JSONObject) value);
				jsonGenerator.writeEndObject();
			}
		}
	}

	private void writeJSONArrayFields(JsonGenerator jsonGenerator, JSONArray value) throws Exception {

		for(int i=0; i<value.length(); i++) {
			// Each array element must be a JSONObject, or getJSONObject throws. Only an element's
			// String, Integer and Boolean fields are written, so nested arrays or objects inside
			// an element are left out.
			JSONObject attachment = value.getJSONObject(i);

			jsonGenerator.writeStartObject();

			for(String tmpAttachment: attachment.keySet()) {
				Object objVal = attachment.get(tmpAttachment);
				if(objVal instanceof String) {
					jsonGenerator.writeStringField(tmpAttachment, (String) objVal);
				} else if(objVal instanceof Integer) {
					jsonGenerator.writeNumberField(tmpAttachment, (Integer) objVal);
				} else if(objVal instanceof Boolean) {
					jsonGenerator.writeBooleanField(tmpAttachment, (Boolean) objVal);
				}
			}

			jsonGenerator.writeEndObject();
		}
	}

	private String sanitizeFileName(String name) {
		// Removes the characters that Windows forbids in file names. For example, "Q1: plan?"
		// becomes "Q1 plan".
		return name.replaceAll("[\\\\/:*?\"<>|]", "");
	}
	
	/** CONSUMER THREAD **/
	public void readFilesAndAddToZip() {
       try {
    	   while (true) {
	    	  // take() blocks until the producer queues a path or the "-1" end marker.
	    	  Object obj = filesProduced.take();
	    	  if(obj.toString().equals("-1"))
	    		  break;
	    	  // The parent path is computed after the "-1" check, relative to zipDirName.
	    	  String rootFolder = new File(obj.toString()).getParent().substring(zipDirName.length()+1);
	    	  
	    	  LogWriter.sharepoint.info("Consumed resource - Queue size now = "+filesProduced.size());
	    	  
	    	  if(zipFile == null) {
	    		  initializeZipping();
	    	  }
	    	  
	    	  zipParameters.setRootFolderNameInZip(rootFolder);
	    	  zipFile.addFile(new File(obj.toString()), zipParameters);
	    	  
	    	  /* Deleting the file from source directory */
	    	  Runnable runnable = () -> FileUtil.deleteFile(obj.toString());
              // The source file is deleted by the worker's pool only after addFile returns, so
              // each file is in the zip before it is removed.
              worker.fileDeleteWorkerThreadPool.runTask(runnable);
           }
       }
	   catch(Exception e)
	   {
		   hasAnyExceptions = true;
		   erroMsg = e.getMessage();
		   LogWriter.sharepoint.severe("Exception in WebDownloadThread::readFilesAndAddToZip() - "+LogWriter.getStackTrace(e));
		   // A consumer failure stops zipping. The producer can still finish, because the queue is
		   // unbounded and puts do not block.
		   Thread.currentThread().interrupt();
	   }
	}

	private void initializeZipping() {
		zipParameters = new ZipParameters();
  	    // The archive is created beside the staging folder, named as the folder plus ".zip".
  	    zipFile = new ZipFile(zipDirName+".zip");
  	    // When the worker asks for encryption, every entry is AES-256 encrypted with the worker's
  	    // password. Otherwise the entries are stored without a password.
  	    if (worker.isEncrypt) {
  	    	zipParameters.setEncryptFiles(true);
    	    zipParameters.setEncryptionMethod(EncryptionMethod.AES);
    	    zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
    	    zipFile.setPassword(worker.pwdToEncrypt.toCharArray());
		}
	}


	private JSONObject formInputParamsForAttachments(Long siteId, Long backupJobId, Long backupOperationId, String listId) {
		// Builds the query parameters for the attachment lookup. The web URL is fetched from the
		// site id.
		return new JSONObject().put("WEB_ID", siteId).put("BACKUP_JOB_ID", backupJobId).put("BACKUP_OPERATION_ID", backupOperationId)
				.put("LIST_ID", listId).put("WEB_URL", SPBackupUtil.getSiteURLBySiteId(siteId));
	}

	private void downloadPostAndRepliesAttachments(ArrayList attachments, String destinationDownloadPath) throws Exception {
		LogWriter.msTeams.info("In WebDownloadThread downloadPostAndRepliesAttachments()...");
		JSONObject response = new JSONObject();

		RepositoryManager repositoryObj = null;
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

		try {
			File directory = new File(destinationDownloadPath);

			if (!directory.exists()) {
				GeneralUtil.createDirectory(directory);
			}

			for (int i = 0; i < attachments.size(); i++) {
				Map<String, Object> tmpAttachment = (Map<String, Object>) attachments.get(i);

				// Attachments from another site, and those with no stored counter, are skipped
				// without error. The cast requires isDifferentSiteAttachment to be present as a
				// Boolean.
				if ((Boolean) tmpAttachment.get("isDifferentSiteAttachment") || !tmpAttachment.containsKey("COUNTER")) {
					// attachment on different site or without a backed up counter
					continue;
				}

				String sourceFilePath = tmpAttachment.get("COUNTER").toString();
				String fileName = sanitizeFileName(tmpAttachment.get("name").toString());
				File attachmentFile = new File(directory, fileName);
				// Rejects names that are empty after sanitizing, and names such as "..", that do
				// not resolve to a file directly inside the attachment directory.
				if (fileName.isEmpty() || !directory.getCanonicalFile().equals(attachmentFile.getCanonicalFile().getParentFile())) {
					LogWriter.msTeams.severe("Skipping attachment with invalid file name: " + fileName);
					continue;
				}
				Long backupOperationId = (Long) tmpAttachment.get("BACKUP_OPERATION_ID");
				// The repository comes from the backup job's details for each attachment, not from
				// the worker's repositoryId.
				Long repositoryId = SPBackupUtil.getBackupJobDetails(backupJobId).getLong("REPOSITORY_ID");
				Long pathId = ((Long) tmpAttachment.get("PATH_ID"));

				// Plain concatenation works because callers pass a folder path ending in a
				// separator.
				String destinationPath = destinationDownloadPath + fileName;

				response.put("fileName", fileName);

				// Any earlier file with this name is removed, and an empty file is created before
				// the download writes into it. A repeated name therefore overwrites the earlier
				// attachment.
				FileUtil.deleteFile(destinationPath);

				(new File(destinationPath)).createNewFile();

				JSONObject repoDetails = RepositoryUtil.getRepositoryDetails(repositoryId);
				// A new repository connection is made for each attachment. The previous one is
				// disconnected here, and the last one in the finally block.
				if(repositoryObj != null) {
					repositoryObj.disconnectStorage();
				}
				repositoryObj = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"));

				JSONObject repoStatus = repositoryObj.connectToStorage();

				// A failed connection throws a localized message naming the repository. The error
				// is rethrown below and ends the producer.
				if (!repoStatus.getBoolean("status")) {
					String errorMsg = GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.exchange.es.connect_repository_failed"), repoDetails.getString("REPOSITORY_NAME"));
					throw new Exception(errorMsg);
				} else {
					SPManagedNative.downloadFileDecrypted(sourceFilePath, destinationPath, SPBackupServer.getSecretKeyByBackupOperation(backupOperationId), repositoryId, pathId, -1);
				}

				// Each attachment is queued as soon as it is downloaded, so it can be zipped
				// before its post's JSON file.
				filesProduced.put(destinationPath);
			}
		}
		catch(Exception ex) {
			LogWriter.msTeams.severe("Exception in downloadPostAndRepliesAttachments : "+ex.getMessage());
			throw ex;
		}
		finally {
			if(repositoryObj != null) {
				repositoryObj.disconnectStorage();
			}
		}
	}

	@Override
	public void terminate(String errorMessage)
	{
		LogWriter.sharepoint.info("Terminate of WebDownloadThread called...");
		
		// The failure is flagged and reported here, so run()'s finally block will not add a
		// success step.
		super.terminate(errorMessage);
		hasAnyExceptions = true;
		addFailedStep(null, new JSONArray().put(errorMessage));

		try
		{
			// Blocks until run()'s finally block sets isTerminated, polling every two seconds. It
			// must therefore be called from a thread other than the one executing run().
			while(!isTerminated)
			{
				Thread.sleep(2000);
			}
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in WebDownloadThread terminate: "+LogWriter.getStackTrace(ex));
		}
		LogWriter.sharepoint.info("Terminate of WebDownloadThread finished execution...");
	}
}
