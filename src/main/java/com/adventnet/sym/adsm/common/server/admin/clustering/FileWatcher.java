/*
 * Mirrors changes to configured directories under the server home across cluster nodes. The
 * directory list, file-name filters, copy flag and sub-folder depth are loaded once from the
 * ADMPClusterFilesToWatch table into the maps below. A WatchService thread then turns local
 * create, modify and delete events into rows in ADMPClusterFileWatchHistory, and into cluster
 * messages that carry either the file contents or the delete. A scheduled monitor compares history
 * rows written by other nodes with local MD5 hashes and asks those nodes for stale files, while
 * the public receive methods apply incoming files through a temp folder. A change made for the
 * cluster is first recorded in clusterUpdatingFiles, so the watcher skips the event it causes
 * instead of echoing it back.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.thread.ThreadHandler;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.Base64;

public class FileWatcher {

	private Logger logger = Logger.getLogger("ADMPFileWatcher");
	/**
	 * Single shared instance, created lazily; volatile so the double-checked locking in
	 * getInstance publishes a fully built object.
	 */
	private static volatile FileWatcher handler = null;
	private WatchService watchService;
	/**
	 * Base for every relative path this class handles: getFile and isInside resolve against it,
	 * and the watch service registers the resolved directory.
	 */
	private Path serverDir = Paths.get(System.getProperty("server.home"));
	
	/**
	 * Thread names passed to ThreadHandler for one-off sends, the watch loop and the periodic
	 * cluster monitor.
	 */
	private static final String CLUSTER_FILE_THREAD = "CLUSTER_FILE_THREAD";
	private static final String CLUSTER_FILE_WATCH_THREAD = "CLUSTER_FILE_WATCH_THREAD";
	private static final String CLUSTER_MOINTOR_FILE_THREAD = "CLUSTER_MOINTOR_FILE_THREAD";

	
	/**
	 * Values stored in the ACTION column of the history table; MOVE is only an operation for
	 * silentlyUpdateFile and is not written to the table.
	 */
	private static final String FILE_ACTION_CREATE = "CREATE";
	private static final String FILE_ACTION_MODIFY = "MODIFY";
	private static final String FILE_ACTION_DELETE = "DELETE";
	private static final String FILE_ACTION_MOVE = "MOVE";
	
	/**
	 * Cluster parameter names read through ClusterHandler.getClusterParam, falling back to the
	 * defaults below when unset.
	 */
	private static final String MODIFIED_FILE_CHECK_INTERVAL = "MODIFIED_FILE_CHECK_INTERVAL";
	private static final String DELETED_FILE_CHECK_INTERVAL = "DELETED_FILE_CHECK_INTERVAL";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms; the five-minute value below is 300,000 ms.
	 */
	private static final Long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000L;
	private static final Long FIVE_MIN_IN_MILLISECS = 5 * 1000L * 60;
	
	
	/**
	 * Lifecycle values for fileWatcherState: start moves IDLE to STARTING to WATCHING (or
	 * WATCH_ERROR on failure), and stop moves WATCHING or WATCH_ERROR to STOPPING and back to
	 * IDLE.
	 */
	private static final Integer IDLE = 0;
	private static final Integer STOPPING = -1;
	private static final Integer STARTING = 1;
	private static final Integer WATCHING = 2;
	private static final Integer WATCH_ERROR = -2;
	
	
	/**
	 * Configured directory to the file names tracked in it; an empty set means every entry in the
	 * directory and also enables sub-folder registration.
	 */
	private Map<Path, Set<String>> dirVsFiles = new HashMap<>();
	/**
	 * Copy flag per configured directory; directories missing from this map, such as sub-folders
	 * found later, are treated as true by watchFiles.
	 */
	private Map<Path, Boolean> dirVsCopyOnChange = new HashMap<>();
	/**
	 * Remaining sub-folder depth per directory; roots come from the table, and each sub-folder is
	 * added as it is found with one less than its parent.
	 */
	private Map<Path, Integer> dirVsFolderDepth = new HashMap<>();
	/**
	 * Turns the key returned by the watch service back into its directory; watchedDir stops a
	 * directory being registered twice, and both are changed together under a lock on watchedDir.
	 */
	private Map<WatchKey, Path> watchKeysVsDir = new HashMap<>();
	private Set<Path> watchedDir = new HashSet<>();
	
	/**
	 * Paths about to be changed by this node for the cluster; each entry is used up by the next
	 * watch event that checks that path, so the change is not reported back.
	 */
	private  Set<Path> clusterUpdatingFiles = Collections.synchronizedSet(new HashSet<Path>());
	/**
	 * Last known MD5 hash per file, so the monitor does not rehash unchanged files on every pass.
	 */
	private Map<Path, String> fileVsHash = Collections.synchronizedMap(new HashMap<Path, String>());
	
	/**
	 * Names of nodes found inactive while collecting stale files; notifyNodeUp uses them to retry.
	 */
	private HashSet<String> downNodes = new HashSet<>();
	
	
	private Integer fileWatcherState = IDLE;
	
	/**
	 * Read from the cluster parameters on first use and then cached.
	 */
	private Long modifiedFileCheckInterval = null;
	private Long deletedFileCheckInterval = null;
	/**
	 * Time of the last deleted-file pass; starting at 0 makes the first check due at once.
	 */
	private Long lastFileDeleatedTime = 0L;
	
	private ScheduledFuture<?> clusterMonitor;
	private Future<?> fileWatcher;
	

	/**
	 * Double-checked locking: the second null check inside the lock stops two threads that both
	 * saw null from building two instances.
	 */
	public static FileWatcher getInstance() {
		if (handler == null) {
			synchronized (FileWatcher.class) {
				if (handler == null) {
					handler = new FileWatcher();
				}
			}
		}
		return handler;
	}

	private FileWatcher() {
		// Construction loads configuration and history at once, so the database must be reachable
		// when getInstance is first called.
		init();
	}
	

	public void stopWatchingFiles() throws InterruptedException {
		
		// Polls every 100 ms while a start is in progress, so stop does not tear down
		// half-registered state.
		while (fileWatcherState == STARTING) {
			// Wait until start is over 
			Thread.sleep(100);
		}

		// Only a running or failed watcher is stopped; IDLE or STOPPING returns at once, so
		// repeated stop calls do nothing.
		synchronized (fileWatcherState) {
			if(fileWatcherState != WATCHING && fileWatcherState != WATCH_ERROR) {
				// file watching is already stopped
				return;
			}
			fileWatcherState = STOPPING;
		}

		try {
			// Closing the service makes the blocked take() in watchFiles throw, which ends that
			// loop.
			watchService.close();
			watchKeysVsDir.clear();
			watchedDir.clear();
			downNodes.clear();
			clusterUpdatingFiles.clear();
			lastFileDeleatedTime = 0L;
			clearTempFolder();
			// cancel(true) interrupts the watch thread, while cancel(false) lets a monitor pass
			// that is already running finish.
			fileWatcher.cancel(true);
			clusterMonitor.cancel(false);
			watchService = FileSystems.getDefault().newWatchService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even when cleanup throws, so a later start is not blocked by a STOPPING state.
		fileWatcherState = IDLE;
	}

	public void startWatchingFiles() throws InterruptedException {
		
		// Waits for a stop to finish first; if the state is already STARTING, WATCHING or
		// WATCH_ERROR, the call returns without starting a second watcher.
		while (fileWatcherState == STOPPING) {
			// Wait until stop is over 
			Thread.sleep(100);
		}

		synchronized (fileWatcherState) {
			if (fileWatcherState != IDLE) {
				// file watching is already started
				return;
			}
			fileWatcherState = STARTING;
		}
		
		try {
			watchService = FileSystems.getDefault().newWatchService();
			// Registration happens before the watch thread starts, so take() has keys to wait on.
			registerToWatchService();
			fileWatcher = ThreadHandler.executeTask(() -> watchFiles(), CLUSTER_FILE_WATCH_THREAD);
			// Runs the first monitor pass at once (initial delay 0), then again each time the
			// interval has passed after the previous pass ends; the interval defaults to 300,000
			// ms.
			clusterMonitor = ThreadHandler.scheduleTaskWithFixedDelay(CLUSTER_MOINTOR_FILE_THREAD, () -> monitorFileChangesInCluster(), 0L, getModifiedFileCheckInterval());
			fileWatcherState = WATCHING;
		} catch (Exception e) {
			// WATCH_ERROR lets stopWatchingFiles accept the call and return the state to IDLE, so
			// the start can be tried again.
			fileWatcherState = WATCH_ERROR;
			stopWatchingFiles();
			e.printStackTrace();
		}
		
	}

	private Long getModifiedFileCheckInterval() {
		if (modifiedFileCheckInterval == null) {
			modifiedFileCheckInterval = ClusterHandler.getClusterParam(MODIFIED_FILE_CHECK_INTERVAL, FIVE_MIN_IN_MILLISECS);
		}
		return modifiedFileCheckInterval;
	}
	
	/**
	 * Returns true at most once per interval and resets the timer when it does; e.g. with the
	 * one-day default and a last pass at time T, calls before T+86,400,000 return false and the
	 * first call after it returns true.
	 */
	private Boolean hasDeletedFileCheckIntervalOver() {
		if (deletedFileCheckInterval == null) {
			deletedFileCheckInterval = ClusterHandler.getClusterParam(DELETED_FILE_CHECK_INTERVAL, ONE_DAY_IN_MILLISECS);
		}
		if ((lastFileDeleatedTime + deletedFileCheckInterval) < System.currentTimeMillis()) {
			lastFileDeleatedTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}
	

	/**
	 * Loads the directories to watch from the database and records the
	 * initial files of those directories.
	 */
	private void init() {
		logger.log(Level.INFO, "Initializing File Watcher");
		clearTempFolder();
		try {
			// Reads every row of the configuration table, since no criteria are given.
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPClusterFilesToWatch", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("ADMPClusterFilesToWatch");
				while (rows.hasNext()) {
					Row row = rows.next();
					Path directory = Paths.get((String) row.get("DIRECTORY"));
					String files = (String) row.get("FILE_NAMES");
					Set<String> fileSet = new HashSet<String>();
					if (files != null) {
						// "a,b" becomes {"a","b"}; a null FILE_NAMES leaves the set empty, which
						// means every entry in the directory is watched.
						String[] fileArr = files.split(",");
						for (int i = 0; i < fileArr.length; i++) {
							fileSet.add(fileArr[i]);
						}
					}
					Integer folderDepth = (Integer) row.get("SUB_FOLDER_DEPTH");
					// A missing depth means only the directory's own entries, with no sub-folders
					// followed.
					folderDepth = (folderDepth == null) ? 0 : folderDepth;
					dirVsFiles.put(directory, fileSet);
					dirVsCopyOnChange.put(directory, (Boolean) row.get("COPY_FILES_ON_CHANGE"));
					dirVsFolderDepth.put(directory, folderDepth);
				}
			}
			// Runs after all configured directories are loaded, since it walks dirVsFiles.
			updateInitialFiles();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in initializing File Watcher", e);
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Initializied File Watcher");
	}

	private void updateInitialFiles() {
		// Only the primary node seeds the history table.
		if (!ClusterUtil.isPrimaryNode()) {
			return;
		}
		try {
			DataObject dataObjectFromDB = CommonUtil.getPersistence().get("ADMPClusterFileWatchHistory", (Criteria) null);
			DataObject newDataObject = CommonUtil.getPersistence().constructDataObject();
			for (Entry<Path, Set<String>> entry : dirVsFiles.entrySet()) {
				Path directory = entry.getKey();
				Set<String> files = entry.getValue();
				Integer folderDepth = dirVsFolderDepth.get(directory);
				addIntialFilesInFolderToDO(directory, files, folderDepth, dataObjectFromDB, newDataObject);
			}
			// Rows for new paths are inserted and changed rows updated in two writes, after all
			// directories have been walked.
			CommonUtil.getPersistence().add(newDataObject);
			CommonUtil.getPersistence().update(dataObjectFromDB);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	private void addIntialFilesInFolderToDO(Path directory, Set<String> files, Integer folderDepth, DataObject dataObjectFromDB, DataObject newDataObject) {
		// Recursion guard: each sub-folder call passes depth-1, so depth 0 records only the root's
		// entries and depth 1 also records the entries of its sub-folders.
		if (folderDepth < 0) {
			return;
		}
		File folder = getFile(directory);
		if (!folder.isDirectory()) {
			logger.log(Level.SEVERE, "Error in adding inital files! Not a folder : " + folder);
			return;
		}
		File[] filesList = folder.listFiles();
		if (filesList == null) {
			logger.log(Level.SEVERE,
					"Error in addIntialFilesToDB -- Not a directory or unable to fetch files from folder : "
							+ folder.getAbsolutePath());
			return;
		}
		Column fileColumn = new Column("ADMPClusterFileWatchHistory", "FILE");
		try {
			for (File file : filesList) {
				// The same name filter is applied inside sub-folders; an empty filter accepts
				// every entry.
				if (files.isEmpty() || files.contains(file.getName())) {
					Path subDirectory = directory.resolve(file.getName());
					Row newRow = new Row("ADMPClusterFileWatchHistory");
					// Rows are matched by the string form of the path built from the configured
					// directory.
					Row dbRow = dataObjectFromDB.getRow("ADMPClusterFileWatchHistory", new Criteria(fileColumn, subDirectory.toString(), QueryConstants.EQUAL));
					if (file.isDirectory()) { 
						// Sub-folders are walked before the existing-row check, so their contents
						// are recorded even when the folder row already exists.
						addIntialFilesInFolderToDO(subDirectory, files, folderDepth - 1, dataObjectFromDB, newDataObject);
						if (dbRow != null) {
							continue;
						}
						newRow.set("ACTION", "CREATE");
						newRow.set("FILEHASH", "");
						newRow.set("IS_FOLDER", Boolean.TRUE);
						newRow.set("UPDATED_TIME", file.lastModified());
					} else {
						String fileHash = getFileHash(file);
						Long lastModified = file.lastModified();
						if (dbRow != null) { 
							// An existing file row is left alone when its hash matches or the file
							// on disk is older than the recorded time; otherwise it becomes a
							// MODIFY owned by this node.
							if (Objects.equals(fileHash, (String) dbRow.get("FILEHASH")) || lastModified < (Long)dbRow.get("UPDATED_TIME")) {
								continue;
							}
							dbRow.set("ACTION", "MODIFY");
							dbRow.set("FILEHASH", fileHash);
							dbRow.set("UPDATED_TIME", lastModified);
							dbRow.set("NODE", ClusterUtil.getCurrNodeID());
							dataObjectFromDB.updateRow(dbRow);
							continue;
						} else {
							newRow.set("ACTION", "CREATE");
						}
						newRow.set("FILEHASH", fileHash);
						newRow.set("UPDATED_TIME", lastModified);
						newRow.set("IS_FOLDER", Boolean.FALSE);
					}
					
					newRow.set("FILE", subDirectory.toString());
					newRow.set("NODE", ClusterUtil.getCurrNodeID());
					newRow.set("UPDATED_TIME", file.lastModified());
					newDataObject.addRow(newRow);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in initializing File Watcher", e);
			e.printStackTrace();
		}
	}
	private Path getTempFolderPath() {
		// Resolved under the server home by getFile; incoming files are staged here before being
		// moved into place.
		return Paths.get("temp", "cluster");
	}

	private void clearTempFolder() {
		File tempFolder = getFile(getTempFolderPath());
		// Created first so deleteFolderContents, which returns early for a non-directory, can run;
		// the folder itself is kept and only its contents go.
		tempFolder.mkdirs();
		deleteFolderContents(tempFolder);
	}


	private void registerToWatchService() {
		// Each configured directory is created if missing, so registration does not fail on a
		// fresh node.
		for (Iterator<Path> iterator = dirVsFiles.keySet().iterator(); iterator.hasNext();) {
			Path directory = iterator.next();
			Set<String> fileNames = dirVsFiles.get(directory);
			File dir = getFile(directory);
			dir.mkdirs();
			registerDirectoryToWatchService(directory);
			// Sub-folders are followed only for directories with no file-name filter.
			if (fileNames.isEmpty()) {
				registerSubDirectoriesToWatchService(directory);
			}
		}
	}

	private void registerDirectoryToWatchService(Path directory) {
		try {
			synchronized (watchedDir) {
				logger.log(Level.FINE, "Adding directory to Watch : " + directory);
				// The watchedDir check makes registering the same directory again do nothing,
				// which watchAndCopySubFiles relies on when it walks folders again.
				if (!watchedDir.contains(directory)) {
					// Create, modify and delete events are requested; overflow events arrive
					// without being asked for.
					WatchKey watchKey = serverDir.resolve(directory).register(watchService,
							StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
							StandardWatchEventKinds.ENTRY_DELETE);
					watchKeysVsDir.put(watchKey, directory);
					watchedDir.add(directory);
					logger.log(Level.INFO, "Added directory to Watch : " + directory);
				} else {
					logger.log(Level.FINE, "Directory already Watching : " + directory);
				}
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error in adding directory to Watch : " + directory, e);
			e.printStackTrace();
		}
	}

	private void deRegisterDirectoryFromWatchService(Path directory) {
		logger.log(Level.FINE, "Deregister from the watch directory : " + directory);
		synchronized (watchedDir) {
			if (!watchedDir.contains(directory)) {
				logger.log(Level.FINE, "Directory not watching : " + directory);
				return;
			}
			// The entry is removed during iteration, but the method returns right after, so the
			// iterator is not advanced again.
			for (Entry<WatchKey,Path> entry : watchKeysVsDir.entrySet()) {
				if (!Objects.equals(directory, entry.getValue())) {
					continue;
				}
				WatchKey watchKey = entry.getKey();
				watchKey.cancel();
				watchKeysVsDir.remove(watchKey);
				watchedDir.remove(directory);
				logger.log(Level.INFO, "Removed from watch directory : " + directory);
				return;
			}
		}
		// Also reached when watchedDir held the path but no key mapped to it.
		logger.log(Level.FINE, "Did not find the watch directory to remove : " + directory);
	}


	private void registerSubDirectoriesToWatchService(Path directoryPath) {
		Integer dirDepth = dirVsFolderDepth.get(directoryPath);
		File directory = getFile(directoryPath);
		// Depth below 1 follows no sub-folders; e.g. a root at depth 2 registers its children at
		// depth 1 and grandchildren at depth 0, and stops there.
		if (dirDepth == null || dirDepth < 1 || directory == null) {
			return;
		}
		File[] filesList = directory.listFiles();
		if (filesList == null) {
			logger.log(Level.SEVERE,
					"Error in copyFilesToCluster -- Not a directory or unable to fetch files from directory : "
							+ directory.getAbsolutePath());
			return;
		}
		for (File file : filesList) {
			if (file.isDirectory()) {
				Path subDirectoryPath = directoryPath.resolve(file.getName());
				// The depth is stored before registration, so getDirDepth finds it for later
				// events in this folder.
				dirVsFolderDepth.put(subDirectoryPath, dirDepth - 1);
				registerDirectoryToWatchService(subDirectoryPath);
				registerSubDirectoriesToWatchService(subDirectoryPath);
			}
		}
	}


	private void watchFiles() {
		WatchKey watchKey;
		logger.log(Level.INFO, "Starting Watching Files");
		try {
			// take() blocks until a key is signalled; the loop ends when the state leaves STARTING
			// and WATCHING, or when closing the service makes take() throw.
			while (( fileWatcherState == STARTING || fileWatcherState == WATCHING ) && (watchKey = watchService.take()) != null) {
				List<WatchEvent<?>> events = watchKey.pollEvents();
				for (WatchEvent<?> event : events) {
					// The context is the entry name relative to the watched directory, so it is
					// resolved against that directory below.
					Path fileName = (Path) event.context();
					Kind<?> eventType = event.kind();
					try {
						Path directory = watchKeysVsDir.get(watchKey);
						logger.log(Level.FINE,
								"Event " + eventType.name() + " Triggered : " + directory + ";" + fileName);
						Set<String> fileNames = dirVsFiles.get(directory);
						// Events are skipped when copying is off for the directory, or when a name
						// filter exists and does not hold this entry.
						Boolean copyOnChange = (dirVsCopyOnChange.get(directory) != null) ? dirVsCopyOnChange.get(directory) : true;
						if (!copyOnChange || (fileNames != null && !fileNames.isEmpty() && !fileNames.contains(fileName.toString()))) {
							continue;
						}
						Path filePath = directory.resolve(fileName);
						File file = getFile(filePath);
						if (StandardWatchEventKinds.ENTRY_CREATE.equals(eventType)) {
							// A new folder is recorded and then walked, since files placed in it
							// before its own key is registered raise no events of their own.
							if (file.isDirectory()) {
								addToDB(filePath, FILE_ACTION_CREATE, "", file.lastModified(), file.isDirectory());
								watchAndCopySubFiles(filePath);
							} else if (file.isFile()) {
								notifyFileChange(filePath, FILE_ACTION_CREATE);
							}
						} else if (StandardWatchEventKinds.ENTRY_MODIFY.equals(eventType)) {
							// Modify events on directories are ignored; only file changes are
							// sent.
							if (file.isFile()) {
								notifyFileChange(filePath, FILE_ACTION_MODIFY);
							}
						} else if (StandardWatchEventKinds.ENTRY_DELETE.equals(eventType)) {
							// The entry no longer exists, so it is reported without any type
							// check.
							notifyFileDelete(filePath);
						} else if (StandardWatchEventKinds.OVERFLOW.equals(eventType)) {
							logger.log(Level.SEVERE, "Watch event : overflow");
						} else {
							logger.log(Level.FINE, "Watch event kind : " + event.kind().toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.log(Level.SEVERE,
								"Exception while watching " + eventType.name() + " file : " + fileName, e);
					}
				}
				// reset() returns false once the key is invalid, for example when its directory
				// was deleted; the key and directory are then dropped so the directory can be
				// registered again.
				if (!watchKey.reset()) {
					synchronized (watchedDir) {
						Path directory = watchKeysVsDir.remove(watchKey);
						watchedDir.remove(directory);						
					}

				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in watching files", e);
		}
		logger.log(Level.INFO, "Stopped Watching Files");
	}

	private void watchAndCopySubFiles(Path directoryPath) {
		// A negative depth means the folder is deeper than allowed or not under any known
		// directory, so nothing below it is watched.
		Integer dirDepth = getDirDepth(directoryPath);
		if (dirDepth < 0) {
			logger.log(Level.FINE, "Directory depth is too much : " + directoryPath);
			return;
		}
		registerDirectoryToWatchService(directoryPath);
		File[] filesList = getFile(directoryPath).listFiles();
		if (filesList == null) {
			logger.log(Level.SEVERE,
					"Error in copyFilesToCluster -- Not a directory or unable to fetch files from directory : "
							+ directoryPath.toString());
			return;
		}
		for (File file : filesList) {
			String fileName = file.getName();
			Path filePath = directoryPath.resolve(fileName);
			if (file.isFile()) {
				// Every file found is treated as created, which hashes it, records it and sends it
				// to the cluster.
				notifyFileChange(filePath, FILE_ACTION_CREATE);
			} else if (file.isDirectory()) {
				addToDB(filePath, FILE_ACTION_CREATE, "", file.lastModified(), file.isDirectory());
				watchAndCopySubFiles(filePath);
			}
		}
	}

	/**
	 * Walks up the parent chain, for at most 100 steps, until it finds a folder with a known
	 * depth. It then caches depths for the folders it passed on the way. For example, if a has
	 * depth 2 and a/b/c is asked for, the stack holds a/b/c then a/b, so a/b is stored as 1 and
	 * a/b/c as 0, and 0 is returned. It returns -1 when the walk reaches the root without a match.
	 */
	private Integer getDirDepth(Path directory) {
		Integer maxIterations = 100;
		int itr = 0;
		Stack<Path> folderPathStack = new Stack<>();
		Path currentFolder = directory;
		Integer dirDepth = dirVsFolderDepth.get(currentFolder);
		while (dirDepth == null && itr++ < maxIterations) {
			folderPathStack.push(currentFolder);
			currentFolder = currentFolder.getParent();
			if (currentFolder == null) {
				return -1;
			}
			dirDepth = dirVsFolderDepth.get(currentFolder);
		}
		int tempDepth = dirDepth;
		while (!folderPathStack.isEmpty()) {
			dirVsFolderDepth.put(folderPathStack.pop(), --tempDepth);
		}
		return tempDepth;
	}
	
	private void notifyFileChange(Path filePath, String event) {
		logger.log(Level.FINE, "File Changed update : " + filePath);
		// A change this node made for the cluster is skipped, and the check uses up its marker.
		if (isClusterUpdatedFileChange(filePath)) {
			logger.log(Level.FINE, "File Changed by cluster : " + filePath);
			return;
		}
		logger.log(Level.FINE, "File Changed by user : " + filePath);
		File file = getFile(filePath);
		String fileHash = getFileHash(file);
		// The file is sent only when addToDB wrote a new or changed row; an unchanged hash returns
		// false and nothing is sent.
		if (addToDB(filePath, event, fileHash, file.lastModified(), file.isDirectory())) {
			sendFileToCluster(filePath, fileHash, null);
		} else {
			logger.log(Level.FINE, "File was not added to DB : " + filePath);
		}
		// The hash is cached in both branches, so the monitor compares against what is on disk.
		fileVsHash.put(filePath, fileHash);
	}
	
	private void notifyFileDelete(Path filePath) {
		logger.log(Level.FINE, "File deleted update : " + filePath);
		if (isClusterUpdatedFileChange(filePath)) {
			logger.log(Level.FINE, "File deleted by cluster : " + filePath);
			return;
		}
		logger.log(Level.FINE, "File deleted by user : " + filePath);
		File file = getFile(filePath);
		// The current time is stored as the delete time, because the file has no modification time
		// once it is gone.
		if (addToDB(filePath, FILE_ACTION_DELETE, null, System.currentTimeMillis(), file.isDirectory())) {
			// Deletes are broadcast as an operation with no content, unlike creates and modifies,
			// which carry the file.
			notifyFileOperationToCluster(filePath, FILE_ACTION_DELETE);
		}
		fileVsHash.remove(filePath);
	}
	
	private boolean addFileAsClusterUpdatedFile(Path filePath) {
		// Returns false if the path was already marked.
		return clusterUpdatingFiles.add(filePath);
	}
	
	private boolean isClusterUpdatedFileChange(Path filePath) {
		// Removing doubles as the check, so each mark is used up by the first event that checks
		// it.
		return clusterUpdatingFiles.remove(filePath);
	}
	/**
	 * Looks up the history row for the path and returns true only when it wrote a change: false
	 * for an unchanged hash, for a second DELETE in a row, or on any database error. An existing
	 * row is updated in place with NODE set to this node; otherwise a new row is added.
	 */
	private Boolean addToDB(Path filePath, String action, String fileHash, long lastModified, boolean isDirectory) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPClusterFileWatchHistory",
					new Criteria(new Column("ADMPClusterFileWatchHistory", "FILE"), filePath,
							QueryConstants.EQUAL));
			Row row = new Row("ADMPClusterFileWatchHistory");
			Boolean isAddRow = true;
			if (!dataObject.isEmpty()) {
				row = dataObject.getRow("ADMPClusterFileWatchHistory");
				if (row != null) {
					String hash = (String) row.get("FILEHASH");
					// A null hash, as passed for deletes, skips this comparison.
					if (fileHash != null && fileHash.equals(hash)) {
						return false;
					}
					String lastAction = (String) row.get("ACTION");
					if (action.equals(FILE_ACTION_DELETE) && action.equals(lastAction)) {
						return false;
					}
					isAddRow = false;
				} else {
					row = new Row("ADMPClusterFileWatchHistory");
				}
			}
			row.set("FILE", filePath.toString());
			row.set("ACTION", action);
			row.set("NODE", ClusterUtil.getCurrNodeID());
			row.set("FILEHASH", fileHash);
			row.set("IS_FOLDER", isDirectory);
			row.set("UPDATED_TIME", lastModified);
			if (isAddRow) {
				dataObject.addRow(row);
			} else {
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void notifyFileOperationToCluster(Path filePath, String operation) {
		try {
			logger.log(Level.INFO, "Sending operation " + operation + " to all nodes : " + filePath);
			HashMap<String, Object> data = new HashMap<>();
			data.put("FILE_OPERATION", operation);
			data.put("FILE_PATH", filePath);
			// File contents go out under the same message type from sendToCluster; the
			// FILE_OPERATION value tells them apart.
			ClusterUtil.getClusterInstance().castMessageToAllNodes("ADMP_UPDATE_FILES", data);
			logger.log(Level.FINE, "Finished Sending operation " + operation + " to all nodes : " + filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies an operation received from another node; only DELETE is handled, so any other
	 * operation does nothing, and paths outside every watched directory are refused.
	 */
	public void doFileOperationFromCluster(Path filePath, String operation) {
		try {
			logger.log(Level.INFO, "Recieved operation " + operation + " for " + filePath);
			if (!isWatchedPath(filePath)) {
				logger.log(Level.SEVERE, "File is not in a watched directory : " + filePath);
				return;
			}
			switch (operation) {
			case FILE_ACTION_DELETE:
				// The delete is done silently so its watch event is not broadcast again, and the
				// path is dropped from the watch service in case it was a watched folder.
				if (silentlyUpdateFile(FILE_ACTION_DELETE, filePath, null)) {
					fileVsHash.remove(filePath);
					deRegisterDirectoryFromWatchService(filePath);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendToCluster(String nodeName, HashMap<String, Object> data) {
		try {
			// A null node name broadcasts to every node; otherwise the message goes to that node
			// only.
			if (nodeName == null) {
				ClusterUtil.getClusterInstance().castMessageToAllNodes("ADMP_UPDATE_FILES", data);
			} else {
				ClusterUtil.getClusterInstance().sendMessage(nodeName, "ADMP_UPDATE_FILES", data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendFileToCluster(Path filePath, String fileHash, String nodeName) {
		File file = getFile(filePath);
		logger.log(Level.INFO, "Sending file " + file.getAbsolutePath() + " to cluster : " + nodeName);
		// Missing, non-regular or empty files are not sent, nor are files at or above
		// FILE_WATCHER_MAX_FILE_SIZE, which defaults to 40*1024*1024 = 41,943,040 bytes.
		if ((file != null) && (!(file.isFile()) || file.length() == 0)) {
			logger.log(Level.SEVERE, "Error in copyFilesToCluster -- File not found or file length is zero.");
			return;
		} else if (file.length() >= ClusterHandler.getClusterParam("FILE_WATCHER_MAX_FILE_SIZE",
				40 * 1024 * 1024L)) {
			logger.log(Level.SEVERE, "Error in copyFilesToCluster -- File size might be exceeded."+file.getAbsolutePath());
			return;
		}
		// sendFiles passes null, so in that case the hash is computed here.
		if (fileHash == null) {
			fileHash = getFileHash(file);
		}
		try (FileInputStream fis = new FileInputStream(file);) {
			byte fileContent[] = new byte[fis.available()];
			fis.read(fileContent);
			fis.close();
			HashMap<String, Object> data = new HashMap<>();
			data.put("FILE_OPERATION", "UPDATE_FILE");
			data.put("FILE_CONTENT", fileContent);
			data.put("FILE_HASH", fileHash);
			data.put("FILE_PATH", filePath);
			data.put("LAST_MODIFIED", file.lastModified());
			// The file is read on the calling thread, but the send runs as a separate task on
			// CLUSTER_FILE_THREAD.
			ThreadHandler.executeTask(() -> sendToCluster(nodeName, data), CLUSTER_FILE_THREAD);
			logger.log(Level.FINE,"Queued Sending file to cluster : " + file.getAbsolutePath()); 
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Error in copyFilesToCluster -- Manual copying might be done in this case");
		}
	}

	/**
	 * Writes the received bytes to the same relative path under temp/cluster, checks their MD5
	 * hash against the sender's, and only then moves the file into place; on a mismatch the staged
	 * copy stays until the next clearTempFolder.
	 */
	public void recieveFileFromCluster(Path filePath, byte[] fileContent, String fileHash, Long lastModified) {
		logger.log(Level.INFO, "recieved file from cluster : " + filePath);
		if (!isWatchedPath(filePath)) {
			logger.log(Level.SEVERE, "File is not in a watched directory : " + filePath);
			return;
		}
		// e.g. a/b.txt is staged as temp/cluster/a/b.txt under the server home.
		Path tempPath = getTempFolderPath().resolve(filePath);
		// Rejects the staging path only when it lies neither under the temp folder nor under a
		// watched directory.
		if (!isInside(tempPath, getTempFolderPath()) && !isWatchedPath(tempPath)) {
			logger.log(Level.SEVERE, "File is not in a watched directory : " + filePath);
			return;
		}
		File tempFile = getFile(tempPath);
		tempFile.getParentFile().mkdirs();
		FileOutputStream fos = null;
		try {
			tempFile.getAbsoluteFile().createNewFile();
			fos = new FileOutputStream(tempFile);
			fos.write(fileContent);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			if (lastModified != null) {
				// The sender's modification time is set on the staged copy before it is moved.
				tempFile.setLastModified(lastModified);
			}
			String hash = getFileHash(tempFile);
			if (hash != null && hash.equals(fileHash)) {
				// The move is marked as a cluster change first, so the watcher does not send the
				// file back out.
				silentlyUpdateFile(FILE_ACTION_MOVE, filePath, tempPath);
				tempFile.delete();
				// Caching the checked hash stops the next monitor pass from asking for the file
				// again.
				fileVsHash.put(filePath, hash);
				logger.log(Level.FINE, "successfully recieved file from cluster : " + filePath);
			} else {
				logger.log(Level.SEVERE, "Hash values differs : " + filePath);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Exception while recieved file from cluster : " + filePath, e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Retries the stale-file check for nodes recorded as down: if history rows exist for any of
	 * them, the down list is cleared and monitorExistingFiles runs on those rows.
	 */
	public void notifyNodeUp() {
		String[] downNodesArr = downNodes.toArray(new String[0]);
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPClusterFileWatchHistory"));
			sq.addSelectColumn(Column.getColumn(null,"*"));
			sq.addJoin(new Join("ADMPClusterFileWatchHistory", "ADSClusterNodeDetails",
	                new String[]{"NODE"}, new String[]{"NODE_ID"}, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("ADSClusterNodeDetails", "NODE_NAME"), downNodesArr,QueryConstants.IN));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if (!dataObject.isEmpty()) {
				downNodes = new HashSet<>();
				monitorExistingFiles(dataObject);
			} else {
				logger.log(Level.FINE, "FileWatcher : Did Not find any down node with latest data!!");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
	
	private void monitorFileChangesInCluster() {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPClusterFileWatchHistory"));
			sq.addSelectColumn(Column.getColumn(null,"*"));
			sq.addJoin(new Join("ADMPClusterFileWatchHistory", "ADSClusterNodeDetails",
	                new String[]{"NODE"}, new String[]{"NODE_ID"}, Join.INNER_JOIN));
			// Only rows last written by other nodes are read, since this node's own changes are
			// already on disk.
			sq.setCriteria(new Criteria(new Column("ADMPClusterFileWatchHistory", "NODE"), ClusterUtil.getCurrNodeID(),QueryConstants.NOT_EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if (!dataObject.isEmpty()) {
				// The down list is rebuilt by monitorExistingFiles on each pass.
				downNodes = new HashSet<>();
				monitorExistingFiles(dataObject);
				monitorDeletedFiles(dataObject);
			} else {
				logger.log(Level.SEVERE, "FileWatcher : Did Not find any node or History data");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs at most once per delete interval, one day by default, and deletes locally every path
	 * whose last recorded action is DELETE.
	 */
	private void monitorDeletedFiles(DataObject dataObject) throws DataAccessException {
		if (!hasDeletedFileCheckIntervalOver()) {
			return;
		}
		logger.log(Level.INFO, "updating deleted files ");
		Criteria criteria = new Criteria(new Column("ADMPClusterFileWatchHistory", "ACTION"), FILE_ACTION_DELETE, QueryConstants.EQUAL);
		Iterator<Row> rows = dataObject.getRows("ADMPClusterFileWatchHistory", criteria);
		ArrayList<Path> deletedFolders = new ArrayList<>();
		while (rows.hasNext()) {
			Row row = rows.next();
			Path filePath = Paths.get((String) row.get("FILE"));
			Boolean isFolder = (Boolean) row.get("IS_FOLDER");
			// Folders are held back and deleted after the files, because File.delete removes only
			// empty directories.
			if (isFolder) {
				deletedFolders.add(filePath);
				continue;
			}
			logger.log(Level.FINE, "updated deleted files " + filePath);
			getFile(filePath).delete();
			fileVsHash.remove(filePath);
		}
		// Sorting in reverse string order puts children before parents, e.g. a/b before a, so each
		// folder is emptied before its parent is tried.
		deletedFolders.sort(new Comparator<Path>() {
			@Override
			public int compare(Path p1, Path p2) {
				return p2.toString().compareToIgnoreCase(p1.toString());
			}
		});
		for (int i = 0; i < deletedFolders.size(); i++) {
			Path folderPath = deletedFolders.get(i);
			getFile(folderPath).delete();
			deRegisterDirectoryFromWatchService(folderPath);
		}
		logger.log(Level.FINE, "updated deleted files ");
	}
	
	/**
	 * Synchronized because both the scheduled monitor and notifyNodeUp call it and it writes
	 * downNodes and fileVsHash.
	 */
	private  synchronized void monitorExistingFiles(DataObject dataObject) throws DataAccessException {
		Criteria criteria = new Criteria(new Column("ADMPClusterFileWatchHistory", "ACTION"), FILE_ACTION_CREATE, QueryConstants.EQUAL);
		criteria = criteria.or(new Criteria(new Column("ADMPClusterFileWatchHistory", "ACTION"), FILE_ACTION_MODIFY, QueryConstants.EQUAL));
		// Node rows come from the joined result; for each node, its create and modify history rows
		// are read next.
		Iterator<Row> nodeRows = dataObject.getRows("ADSClusterNodeDetails", criteria);
		while (nodeRows.hasNext()) {
			Row nodeRow = nodeRows.next();
			String nodeName = (String) nodeRow.get("NODE_NAME");
			ArrayList<Path> filePaths = new ArrayList<>();
			Iterator<Row> historyRows = dataObject.getRows("ADMPClusterFileWatchHistory", new Criteria(new Column("ADMPClusterFileWatchHistory", "NODE"), nodeRow.get("NODE_ID"), QueryConstants.EQUAL).and(criteria));
			// The loop ends at the first inactive node after recording it in downNodes, so
			// notifyNodeUp can retry later.
			if (!ClusterUtil.isNodeActive(nodeName)) {
				logger.log(Level.FINE, " Node is down : " + nodeName);
				downNodes.add(nodeName);
				break;
			}
			while (historyRows.hasNext()) {
				Row historyRow = historyRows.next();
				Path filePath = Paths.get((String) historyRow.get("FILE"));
				String dbHash = (String) historyRow.get("FILEHASH");
				Boolean isFolder = (Boolean) historyRow.get("IS_FOLDER");
				if (isFolder) {
					continue;
				}
				// The local hash is computed once per path and cached; a file that cannot be read
				// gets the empty string from getFileHash.
				if (!fileVsHash.containsKey(filePath)) {
					fileVsHash.put(filePath, getFileHash(getFile(filePath)));
				}
				String fileHash = fileVsHash.get(filePath);
				if (Objects.equals(dbHash, fileHash)) {
					continue;
				}
				logger.log(Level.FINE, "File is not in latest version : " + filePath);
				filePaths.add(filePath);
			}
			// Does nothing when every file matched.
			getFilesFromNode(nodeName, filePaths);
		}
	}
	
	/**
	 * Asks the named node for these files, sending this node's name under NODE_NAME; if the send
	 * fails, that node is added to downNodes for notifyNodeUp to retry.
	 */
	private void getFilesFromNode(String nodeName, ArrayList<Path> filePaths) {
		if (filePaths == null || filePaths.isEmpty()) {
			return;
		}
		logger.log(Level.INFO, " Getting files " + filePaths.toString() + " from Node : " + nodeName);
		try {
			HashMap<String, Object> data = new HashMap<>();
			data.put("FILE_OPERATION", "GET_FILES");
			data.put("FILE_PATHS", filePaths);
			data.put("NODE_NAME", ClusterUtil.getCurrNodeName());
			ClusterUtil.getClusterInstance().sendMessage(nodeName, "ADMP_UPDATE_FILES", data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Error in Getting file " + filePaths.toString() + " from Node : " + nodeName, e);
			e.printStackTrace();
			downNodes.add(nodeName);
		}
	
	}

	/**
	 * Sends each requested file to the given node, skipping any path outside the watched
	 * directories.
	 */
	public void sendFiles(String nodeName, ArrayList<Path> filePaths) {
		for (Path filePath : filePaths) {
			if (!isWatchedPath(filePath)) {
				logger.log(Level.SEVERE, "File is not in a watched directory : " + filePath);
				continue;
			}
			sendFileToCluster(filePath, null, nodeName);
		}
	}

	/**
	 * Both paths are resolved under the server home and normalized first, so a path such as
	 * a/../../x that climbs out of watched directory a does not count as inside it.
	 */
	private boolean isInside(Path filePath, Path baseDir) {
		return serverDir.resolve(filePath).normalize().startsWith(serverDir.resolve(baseDir).normalize());
	}

	private boolean isWatchedPath(Path filePath) {
		if (filePath == null) {
			return false;
		}
		for (Path directory : dirVsFiles.keySet()) {
			if (isInside(filePath, directory)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Marks the path as a cluster change before touching the disk and unmarks it if the operation
	 * fails, so only a real change is hidden from the watcher; DELETE removes the file and MOVE
	 * moves prevPath onto filePath, replacing any existing file.
	 */
	private boolean silentlyUpdateFile(String operation, Path filePath, Path prevPath) throws IOException {
		Boolean success=false;
		addFileAsClusterUpdatedFile(filePath);
		switch (operation) {
		case FILE_ACTION_DELETE:
			logger.log(Level.INFO, "Deleting File " + filePath);
			File file = getFile(filePath);
			success = file.delete();
			if (!success) {
				logger.log(Level.SEVERE, "File Not deleted " + filePath);
				isClusterUpdatedFileChange(filePath);
				break;
			}
			logger.log(Level.FINE, "File succesfully deleted " + filePath);
			break;
		case FILE_ACTION_MOVE:
			logger.log(Level.FINE, "Moving File " + prevPath + " to" + filePath);
			File srcFile = getFile(prevPath);
			File destFile = getFile(filePath);
			destFile.getParentFile().mkdirs();
			Path temp = Files.move(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (temp != null) {
				success = true;
				
			} else {
				logger.log(Level.SEVERE, "Unable to move temp file : " + filePath);
				isClusterUpdatedFileChange(filePath);
				success = false;
			}
			break;
		}
		return success;
	}
	
	private File getFile(Path filePath) {
		// Relative paths land under the server home; an absolute path resolves to itself.
		return  serverDir.resolve(filePath).toFile();
	}

	/**
	 * Streams the file through MD5 in 8 KiB chunks and returns the digest as Base64; on a read
	 * error it returns the empty string.
	 */
	@SuppressWarnings("restriction")
	private String getFileHash(File file) {
        BufferedInputStream bis=null;
		try {
			byte buffer[] = new byte[8192];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int count;
			bis = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()));
			while ((count = bis.read(buffer)) > 0) {
				digest.update(buffer, 0, count);
			}
			byte[] hash = digest.digest();
			return Base64.getEncoder().encodeToString(hash);
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}finally {
			try {
				bis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	/**
	 * Empties the folder depth-first, emptying each sub-folder before deleting it since
	 * File.delete fails on a non-empty directory; the folder itself is kept, and failures are
	 * logged and skipped.
	 */
	private void deleteFolderContents(File folder) {
		if (!folder.isDirectory()) {
			logger.log(Level.SEVERE, "Not a folder. Unable to delete" + folder);
			return;
		}
		File[] files = folder.listFiles();
		if (files == null) {
			logger.log(Level.SEVERE, "Failed to get contents of Folder" + folder);
			return;
		}
	    for (File file : files) {
	    	try {
				if(file.isDirectory()){
		    		deleteFolderContents(file);
		    	}
		    	if (!file.delete()) {
		    		logger.log(Level.SEVERE, "Unable to delete" + file);
		    	}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to delete" + file,e);
			}
	    }
	}


}
