package com.calvodex.ads.fw.clustering.file;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jgroups.Address;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

/**
 * Handler for performing file transfer between cluster nodes.</br>
 * It uses the WatchService API to get directory update events to copy the
 * modified files across clusters.
 *
 */
public class FileWatcher {

    public static Logger logger = Logger.getLogger("ADSLogger");

    private static WatchService watchService;
    /**
     * All these maps are keyed by directory paths relative to server.home and are static, so every
     * method in this class reads and changes the same shared state.
     */
    private static Map<Path, Set<String>> dirVsFiles = new HashMap<>(); //Directory vs files
    private static Map<Path, Set<String>> dirVsFilePattern = new HashMap<>(); //Directory vs file patterns
    private static Map<WatchKey, Set<String>> watchKeysVsFiles = new HashMap<>();
    private static Map<WatchKey, Path> watchKeysVsDir = new HashMap<>();
    private static Map<Path, Boolean> dirVsCopyOnChange = new HashMap<>();
    private static Map<Path, Integer> dirVsFolderDepth = new HashMap<>(); // Sub folder depth to watch
    private static Path serverDir = Paths.get(System.getProperty("server.home"));

    static {
        try {
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error creating newWatchService", ex);
        }
    }

    /**
     * Entry method for the file watcher
     */
    public static void startWatchingFiles() {
        updateDirVsFiles(new ArrayList<>());
        registerToWatchService();
        watchFiles();
    }

    /**
     * Registers directory/file to WatchService
     */
    private static void registerToWatchService() {
        Iterator<Path> iterator = dirVsFiles.keySet().iterator();
        while(iterator.hasNext()) {
            Path directory = iterator.next();
            Path path = serverDir.resolve(directory);
            Set<String> fileNames = dirVsFiles.get(directory);
            // The directory is created first because a path can only be registered with the
            // WatchService if it exists.
            if(!path.toFile().exists()) {
                path.toFile().mkdirs();
            }
            registerDirectoryToWatchService(directory, fileNames);
            // Sub-directories are watched only for directories that have no explicit file names.
            if(fileNames.isEmpty()) {
                watchSubDirectories(directory, dirVsFilePattern.get(directory), dirVsCopyOnChange.get(directory));
            }
        }
    }

    /**
     * Watches all the sub directories(if any) under the given directory
     * @param directoryPath Path of the root directory
     * @param filePatterns File patterns present in the root directory
     * @param copyOnChange Copy files across nodes on change
     */
    private static void watchSubDirectories(Path directoryPath, Set<String> filePatterns, Boolean copyOnChange) {
        Integer dirDepth = dirVsFolderDepth.get(directoryPath);
        if (dirDepth == null || dirDepth < 1) {
            return;
        }
        Path path = serverDir.resolve(directoryPath);
        File[] filesList = path.toFile().listFiles();
        if (filesList == null) {
            logger.log(Level.SEVERE, "Error in copyFilesToCluster -- Not a directory or unable to fetch files from directory : {0}", path.toString());
            return;
        }
        for (File file : filesList) {
            if (file.isDirectory()) {
                Path subDirectoryPath = directoryPath.resolve(file.getName());
                // Each level down gets one less depth.
                dirVsFolderDepth.put(subDirectoryPath, dirDepth - 1);
                if(dirVsFilePattern.containsKey(subDirectoryPath)) {
                    dirVsFilePattern.get(subDirectoryPath).addAll(filePatterns);
                } else {
                    // The child is given the same pattern set object as its parent, so later
                    // additions to it also change the parent's set.
                    dirVsFilePattern.put(subDirectoryPath, filePatterns);
                }
                dirVsCopyOnChange.put(subDirectoryPath, copyOnChange);
                Set<String> fileSet = new HashSet<>();
                registerDirectoryToWatchService(subDirectoryPath, fileSet);
                watchSubDirectories(subDirectoryPath, filePatterns, copyOnChange);
            }
        }
    }

    /**
     * Endless task to get the file system event generated
     */
    private static void watchFiles() {
        try {
            while (true) {
                // Blocks until a registered directory reports events.
                WatchKey watchKey = watchService.take();
                synchronized (FileWatcher.class) {
                for (WatchEvent<?> event : watchKey.pollEvents()) {
                    // The event context is the entry name relative to the watched directory, not a
                    // full path.
                    Path fileName = (Path) event.context();
                    Set<String> fileNames = watchKeysVsFiles.get(watchKey);
                    Path directory = watchKeysVsDir.get(watchKey);
                    if (event.kind().equals(StandardWatchEventKinds.ENTRY_CREATE)
                            || event.kind().equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
                        try {
                            logger.log(Level.FINE, "Watch event : create or modify");
                            // A directory with no copy-on-change entry is treated as
                            // copy-on-change enabled.
                            Boolean copyOnChange = dirVsCopyOnChange.get(directory) != null ? dirVsCopyOnChange.get(directory) : Boolean.TRUE;
                            Path filePath = directory.resolve(fileName);
                            File file = serverDir.resolve(filePath).toFile();
                            // A newly created sub-directory is tracked only when its parent was
                            // registered without explicit file names, because only such
                            // directories are watched recursively.
                            if (file.isDirectory() && event.kind().equals(StandardWatchEventKinds.ENTRY_CREATE)
                                    && fileNames.isEmpty()) {
                                Integer parentDepth = dirVsFolderDepth.get(directory);
                                // A parent depth of 0 or less means the new sub-directory is below
                                // the configured depth, so the rest of this event is skipped,
                                // including any copy.
                                if (parentDepth == null || parentDepth < 1) {
                                    logger.log(Level.FINE, "Skipping watching sub-directory as folder depth exceeded for directory : {0}", filePath);
                                    continue;
                                }
                                // The new sub-directory inherits the parent's patterns and copy
                                // flag with one less depth. For example, a parent at depth 2 gives
                                // the child depth 1. An entry that already exists is left as it
                                // is.
                                if (dirVsFilePattern.get(filePath) == null) {
                                    dirVsFolderDepth.put(filePath, parentDepth - 1);
                                    dirVsFilePattern.put(filePath, dirVsFilePattern.get(directory));
                                    dirVsCopyOnChange.put(filePath, copyOnChange);
                                }
                            }
                            Set<String> filePatterns = dirVsFilePattern.get(directory);
                            boolean isFilePatternMatches = false;
                            if (!filePatterns.isEmpty() && !file.isDirectory()) {
                                for (String filePattern : filePatterns) {
                                    if (Pattern.matches(filePattern, fileName.toString())) {
                                        isFilePatternMatches = true;
                                        break;
                                    }
                                }
                            }
                            // A change is acted on in four cases: it is a directory, the directory
                            // watches every file (no names and no patterns), the file is listed by
                            // name, or the file matches a pattern.
                            if (copyOnChange && (file.isDirectory() || (fileNames.isEmpty() && filePatterns.isEmpty())
                                    || (fileNames.contains(fileName.toString())) || isFilePatternMatches)) {
                                if (file.isDirectory()) {
                                    // Only a newly created directory is walked. Its existing files
                                    // are copied at once because they may have been written before
                                    // its watch key existed.
                                    if (event.kind().equals(StandardWatchEventKinds.ENTRY_CREATE) && fileNames.isEmpty()) {
                                        watchAndCopySubFiles(filePath, filePatterns);
                                    }
                                } else if (isModified(directory.resolve(fileName), true)) {
                                    // History is written before the send, so the watcher node's
                                    // timestamp is recorded even when the send fails.
                                    updateFileLastModifiedTime(filePath);
                                    copyFilesToCluster(directory, fileName);
                                }
                            }
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception while watching created/modified files", ex);
                        }
                    } else if (event.kind().equals(StandardWatchEventKinds.ENTRY_DELETE)) {
                        logger.log(Level.FINE, "Watch event : delete");
                    } else if (event.kind().equals(StandardWatchEventKinds.OVERFLOW)) {
                        logger.log(Level.FINE, "Watch event : overflow");
                    } else {
                        logger.log(Level.FINE, "Watch event kind : {0}", event.kind().toString());
                    }
                }
                }
                // A key must be reset before it reports further events. An invalid key means its
                // directory is no longer watchable, so its map entries are dropped.
                boolean valid = watchKey.reset();
                if (!valid) {
                    watchKeysVsDir.remove(watchKey);
                    watchKeysVsFiles.remove(watchKey);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in watching files", ex);
        }
    }

    /**
     * Method to register directory/file to WatchService
     * @param directory Directory to be registered
     * @param fileNames File to be registered
     */
    private static void registerDirectoryToWatchService(Path directory, Set<String> fileNames) {
        try {
            WatchKey watchKey = serverDir.resolve(directory).register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);
            // Both maps are keyed by the watch key, so an event can be traced back to its
            // directory and file names.
            watchKeysVsFiles.put(watchKey, fileNames);
            watchKeysVsDir.put(watchKey, directory);
        } catch (IOException ex) {
            logger.log(Level.INFO, "Exception ", ex);
        }
    }
    
    /**
     * Updates the file history with the modified time of the file and marks the current node as updated.
     * @param filePath Path of the file
     */
    private static void updateFileLastModifiedTime(Path filePath) {
        // Only the file watcher node records history. After setFileLastModifiedTime clears every
        // node entry for the file, the current node is added back as the only holder of this
        // version.
        if (isFileWatcherNode()) {
            Long lastModified = serverDir.resolve(filePath).toFile().lastModified();
            setFileLastModifiedTime(filePath.toString(), lastModified);
            // Any existing entry for this node is removed before it is added, so addFileVsNode,
            // which inserts only when the node has no row for the file, can insert it.
            removeFileVsNode(filePath.toString(), ClusterUtil.getCurrNodeName());
            addFileVsNode(filePath.toString(), ClusterUtil.getCurrNodeName());
        }
    }

    /**
     * Registers to watch the given directory and its sub directories, and copies the matching files
     * @param directoryPath Directory path
     * @param filePatterns File patterns
     */
    private static void watchAndCopySubFiles(Path directoryPath, Set<String> filePatterns) {
        Integer dirDepth = getDirDepth(directoryPath);
        // A negative depth means the directory is below the configured depth or has no tracked
        // ancestor, so it is neither watched nor copied.
        if (dirDepth < 0) {
            return;
        }
        Set<String> fileSet = new HashSet<>();
        // The directory is registered before it is listed, so files created during the listing
        // still produce events.
        registerDirectoryToWatchService(directoryPath, fileSet);
        Path path = serverDir.resolve(directoryPath);
        File[] filesList = path.toFile().listFiles();
        if (filesList == null) {
            logger.log(Level.SEVERE, "Error in copyFilesToCluster -- Not a directory or unable to fetch files from directory : {0}", path.toString());
            return;
        }
        Boolean copyOnChange = dirVsCopyOnChange.get(directoryPath);
        for(File file : filesList) {
            String fileName = file.getName();
            boolean isFilePatternMatches = false;
            if (!filePatterns.isEmpty() && file.isFile()) {
                for (String filePattern : filePatterns) {
                    if (Pattern.matches(filePattern, fileName)) {
                        isFilePatternMatches = true;
                        break;
                    }
                }
            }
            // Files are copied when they match a pattern, or when the pattern set is empty.
            // Explicit file names do not apply here.
            if(file.isFile() && (filePatterns.isEmpty() || isFilePatternMatches)) {
                if (isModified(directoryPath.resolve(fileName), true)) {
                    updateFileLastModifiedTime(directoryPath.resolve(fileName));
                    copyFilesToCluster(directoryPath, Paths.get(fileName));
                }
            } else if(file.isDirectory()) {
                Path subDirectoryPath = directoryPath.resolve(fileName);
                dirVsFolderDepth.put(subDirectoryPath, dirDepth - 1);
                if(dirVsFilePattern.containsKey(subDirectoryPath)) {
                    dirVsFilePattern.get(subDirectoryPath).addAll(filePatterns);
                } else {
                    dirVsFilePattern.put(subDirectoryPath, filePatterns);
                }
                dirVsCopyOnChange.put(subDirectoryPath, copyOnChange);
                watchAndCopySubFiles(subDirectoryPath, filePatterns);
            }
        }
    }

    /**
     * Returns the depth of the directory upto which its sub-directories has to be watched.
     * </br>Once called, it sets the depth for the directories in the path till the query directory.
     * @param directory Directory to be waiting to be registerd to Watch Service
     * @return Depth
     */
    private static Integer getDirDepth(Path directory) {
        // Walks up from the directory until it finds an ancestor with a known depth, for at most
        // 100 levels. It returns -1 when the path root is reached first. The depths of the
        // intermediate folders are then filled in, counting down from that ancestor. For example,
        // if "a" has depth 2 and the query is "a/b/c", then "a/b" gets 2 and "a/b/c" gets 1. The
        // returned value is the ancestor's depth, 2, not the queried folder's depth.
        Integer dirDepth;
        final Integer MAX_ITERATION = 100;
        int itr = 0;
        Stack<Path> folderPathStack = new Stack<>();
        Path currentFolder = directory;
        dirDepth = dirVsFolderDepth.get(currentFolder);
        while(dirDepth == null && itr < MAX_ITERATION) {
            folderPathStack.push(currentFolder);
            currentFolder = currentFolder.getParent();
            if (currentFolder == null) {
                return -1;
            }
            dirDepth = dirVsFolderDepth.get(currentFolder);
            itr++;
        }
        // Folders are filled in only while the counted-down depth stays at 0 or more. Deeper
        // folders keep no entry.
        int tempDepth = dirDepth;
        while(tempDepth >= 0 && !folderPathStack.isEmpty()) {
            dirVsFolderDepth.put(folderPathStack.pop(), tempDepth--);
        }
        return dirDepth;
    }

    /**
     * Reads the file and sends the file content to the other nodes, or to the file watcher node
     * when the current node is not the file watcher node
     * @param directory Directory Path
     * @param fileName File Path
     */
    public static void copyFilesToCluster(Path directory, Path fileName) {
        byte[] bytes = null;
        File file = serverDir.resolve(directory).resolve(fileName).toFile();
        logger.log(Level.FINE, "Copying file : {0}", file.getAbsolutePath());
        if (file.isFile() && file.length() != 0) {
            // Files larger than the FILE_WATCHER_MAX_FILE_SIZE cluster parameter are not sent. The
            // default is 40 * 1024 * 1024 = 41943040 bytes.
            if (file != null && (file.length() <= (ClusterHandler.getClusterParam("FILE_WATCHER_MAX_FILE_SIZE", (long) (40 * (1024 * 1024)))))) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    bytes = new byte[fis.available()];
                    fis.read(bytes);
                    HashMap<String, byte[]> files = new HashMap<>();
                    HashMap<String, Long> lastUpdated = new HashMap<>();
                    // The message key is the path relative to server.home with a leading
                    // separator, for example "/conf/x.xml". The receiving node resolves it against
                    // its own home.
                    files.put(File.separator + directory.resolve(fileName).toString(), bytes);
                    lastUpdated.put(File.separator + directory.resolve(fileName).toString(), file.lastModified());
                    HashMap data = new HashMap();
                    data.put("OPERATION", "UPDATE_FILES");
                    data.put("FILES", files);
                    data.put("LAST_MODIFIED", lastUpdated);
                    // The file watcher node broadcasts to every member (a null address list) and
                    // records each node that replied without an exception. Any other node sends
                    // only to the watcher node, which then spreads the file.
                    if (isFileWatcherNode()) {
                        RspList<Object> rsps = ClusterUtil.getClusterInstance().sendMessage(data, (List<Address>) (null), -1);
                        for (Rsp rsp : rsps.values()) {
                            if (!rsp.hasException()) {
                                String nodeName = ClusterUtil.getClusterInstance().getName(rsp.getSender());
                                removeFileVsNode(directory.resolve(fileName).toString(), nodeName);
                                addFileVsNode(directory.resolve(fileName).toString(), nodeName);
                            }
                        }
                    } else {
                        Address address = ClusterUtil.getClusterInstance().getAddress((String) getFileWatcherNodeDetails().get("NODE_NAME"));
                        ClusterUtil.getClusterInstance().sendMessage(data, address, -1);
                    }
                    logger.log(Level.FINE, "Copied file : {0}", file.getAbsolutePath());
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in copyFilesToCluster -- Manual copying might be done in this case", ex);
                }
            } else {
                logger.log(Level.SEVERE, "Error in copyFilesToCluster -- File size might be exceeded.{0}", file.getAbsolutePath());
            }
        } else {
            logger.log(Level.SEVERE, "Error in copyFilesToCluster -- File not found or file length is zero.", fileName);
        }
    }

    /**
     * Updates directory vs files/pattern map
     * @param excludedDir non-cluster dirs
     */
    private static void updateDirVsFiles(List<String> excludedDir) {
        try {
            // Rows are read from ADSClusterFileTo Watch on every call. Directories named in
            // excludedDir are skipped.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterFilesToWatch", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("ADSClusterFilesToWatch");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String dir = (String) row.get("DIRECTORY");
                    if (excludedDir != null && excludedDir.contains(dir)) {
                        continue;
                    }
                    String files = (String) row.get("FILE_NAMES");
                    String filePatterns = (String) row.get("FILE_NAME_PATTERN");
                    Integer depth = (Integer) row.get("SUB_FOLDER_DEPTH");
                    Set<String> fileSet = new HashSet<>();
                    if (files != null) {
                        // Names and patterns are split on commas without trimming, so a space
                        // after a comma becomes part of the next entry.
                        String[] fileArr = files.split(",");
                        fileSet.addAll(Arrays.asList(fileArr));
                    }
                    Set<String> filePatternSet = new HashSet<>();
                    if (filePatterns != null) {
                        String[] fileArr = filePatterns.split(",");
                        filePatternSet.addAll(Arrays.asList(fileArr));
                    }
                    Path dirPath = Paths.get(dir);
                    // Several rows for the same directory are merged into one name set and one
                    // pattern set. The copy flag and depth of the last row read win.
                    if (dirVsFiles.containsKey(dirPath)) {
                        dirVsFiles.get(dirPath).addAll(fileSet);
                    } else {
                        dirVsFiles.put(dirPath, fileSet);
                    }
                    if (dirVsFilePattern.containsKey(dirPath)) {
                        dirVsFilePattern.get(dirPath).addAll(filePatternSet);
                    } else {
                        dirVsFilePattern.put(dirPath, filePatternSet);
                    }
                    dirVsCopyOnChange.put(dirPath, (Boolean) row.get("COPY_FILES_ON_CHANGE"));
                    // A missing depth means only the directory itself is watched, with no
                    // sub-directories.
                    if (depth == null) {
                        depth = 0;
                    }
                    dirVsFolderDepth.put(dirPath, depth);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in updateDirVsFiles", ex);
        }
    }
    
    /**
     * Checks is file has been changed
     * @param pathRelativeToServerDir File path
     * @param returnValueIfNull Return value if history is null
     * @return True if file has been modified
     */
    public static boolean isModified(Path pathRelativeToServerDir, boolean returnValueIfNull) {
        if (pathRelativeToServerDir == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        // The path is resolved against server.home read again at call time.
        Path path = Paths.get(System.getProperty("server.home")).resolve(pathRelativeToServerDir);
        Long lastModified = path.toFile().lastModified();
        // The comparison uses only history written by the file watcher node, not this node's own
        // records.
        Long lastModifiedFromHistory = getFileLastModified(pathRelativeToServerDir.toString());
        if (lastModifiedFromHistory == null) {
            return returnValueIfNull;
        }
        // The check is strictly greater, so an equal timestamp counts as unmodified.
        return (lastModified > lastModifiedFromHistory);
    }

    /**
     * Method to populate file and last modified history.
     */
    public static void populateFileHistory() {
        // Force copy with an empty node list records the current timestamps of all watched files
        // without sending anything.
        copyFiles(new ArrayList(), false, true);
    }
    
    /**
     * Copies the files to the nodes irrespective of last modified time
     * @param nodeNames Node names where the files has to be transferred
     * @param excludeDirList Dir list to be excluded
     */
    public static void forceCopyFilesToNodes(List<String> nodeNames, List<String> excludeDirList) {
        // The maps are cleared before the copy so they are reloaded with the given exclusions
        // applied. The previous maps are put back afterwards so other users do not see those
        // exclusions.
        synchronized (FileWatcher.class) {
            Map<Path, Set<String>> prevFiles = dirVsFiles;
            Map<Path, Boolean> prevCopyOnChange = dirVsCopyOnChange;
            Map<Path, Integer> prevFolderDepth = dirVsFolderDepth;
            Map<Path, Set<String>> prevFilePattern = dirVsFilePattern;
            resetDirVsFiles();
            copyFiles(nodeNames, false, true, excludeDirList);
            dirVsFiles = prevFiles;
            dirVsCopyOnChange = prevCopyOnChange;
            dirVsFolderDepth = prevFolderDepth;
            dirVsFilePattern = prevFilePattern;
        }
    }

    /**
     * Clears the dir vs file/pattern map
     */
    private static void resetDirVsFiles() {
        dirVsFiles = new HashMap<>();
        dirVsCopyOnChange = new HashMap<>();
        dirVsFolderDepth = new HashMap<>();
        dirVsFilePattern = new HashMap<>();
    }
    
    /**
     * Copies files to all the nodes except the files which has been updated in it.
     */
    public static void copyFiles(List<String> nodeNames) {
        copyFiles(nodeNames, false, false);
    }
    
    /**
     * Copies files to nodes as specified by all other params
     * @param nodeNames Node names where the files has to be transferred
     * @param copyOnlyToNonUpdatedNodes If true, the last modified time is not verified and
     * the files are sent only to the specified nodes which have not received them
     * @param forceCopy If true, all the files will be copied to the specified nodes irrespective of last modified time.
     * Also sets the last modified time of these files as the latest values
     */
    public static void copyFiles(List<String> nodeNames, boolean copyOnlyToNonUpdatedNodes, boolean forceCopy) {
        copyFiles(nodeNames, copyOnlyToNonUpdatedNodes, forceCopy, new ArrayList());
    }
    
    /**
     * Copies files to nodes as specified by all other params
     * @param nodeNames Node names where the files has to be transferred
     * @param copyOnlyToNonUpdatedNodes If true, the last modified time is not verified and
     * the files are sent only to the specified nodes which have not received them
     * @param forceCopy If true, all the files will be copied to the specified nodes irrespective of last modified time.
     * Also sets the last modified time of these files as the latest values
     * @param excludedDir Directory list to exclude
     */
    private static void copyFiles(List<String> nodeNames, boolean copyOnlyToNonUpdatedNodes, boolean forceCopy, List<String> excludedDir) {
        try {
            // The maps are loaded lazily. If they are already filled, excludedDir is not applied.
            if(dirVsFiles == null || dirVsFiles.isEmpty()) {
                updateDirVsFiles(excludedDir);
            }
            Set<Path> dirs = dirVsFiles.keySet();
            for (Path dirPath : dirs) {
                // Only directories marked copy-on-change are copied.
                if(dirVsCopyOnChange.get(dirPath)) {
	                Set<String> fileNames = dirVsFiles.get(dirPath);
                        Set<String> filePatterns = dirVsFilePattern.get(dirPath);
                        Integer folderDepth = dirVsFolderDepth.get(dirPath);
                        if (folderDepth == null) {
                            folderDepth = 0;
                        }
	                copyFiles(dirPath, nodeNames, fileNames, filePatterns, folderDepth, copyOnlyToNonUpdatedNodes, forceCopy);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
    }

    /**
     * Wrapper for copying files
     * @param dirPath Directory path
     * @param nodeNames Node names where the files has to be transferred
     * @param fileNames Files to copy
     * @param filePatterns File patterns to copy
     * @param folderDepth Depth of the sub directories to be copied
     * @param copyOnlyToNonUpdatedNodes If true, the last modified time is not verified and
     * the files are sent only to the specified nodes which have not received them
     * @param forceCopy If true, all the files will be copied to the specified nodes irrespective of last modified time.
     * Also sets the last modified time of these files as the latest values
     */
    private static void copyFiles(Path dirPath, List<String> nodeNames, Set<String> fileNames, Set<String> filePatterns, Integer folderDepth, boolean copyOnlyToNonUpdatedNodes, boolean forceCopy) {
        // The depth drops by one per sub-directory level. Depth 0 copies only the directory's own
        // files; its sub-directories are called with -1 and return immediately.
        if (folderDepth < 0) {
            return;
        }
        File dirFile = serverDir.resolve(dirPath).toFile();
        FileInputStream fis = null;
        try {
            // Directories that resolve outside server.home are ignored.
            if (!SecurityFileUtil.isFilePathMatched(dirFile.getPath(), new String[] {System.getProperty("server.home")})) {
                // directory outside the server home
                return;
            }

            File files[] = dirFile.listFiles();
            if (files != null) {
                for (File fileToSend : files) {
                    boolean isFilePatternMatches = false;
                    if (!filePatterns.isEmpty() && fileToSend.isFile()) {
                        for (String filePattern : filePatterns) {
                            if (Pattern.matches(filePattern, fileToSend.getName())) {
                                isFilePatternMatches = true;
                                break;
                            }
                        }
                    }
                    if(fileToSend.isFile() && ((fileNames.isEmpty() && filePatterns.isEmpty()) 
                            || fileNames.contains(fileToSend.getName()) || isFilePatternMatches)) {
                        String path = dirPath.resolve(Paths.get(fileToSend.getName())).toString();
                        // With force copy every matching file counts as modified. With
                        // copyOnlyToNonUpdatedNodes no timestamp is compared. Otherwise a file
                        // with no history counts as unmodified.
                        boolean isModified = forceCopy;
                        if(!copyOnlyToNonUpdatedNodes && !forceCopy) {
                            isModified = isModified(dirPath.resolve(Paths.get(fileToSend.getName())), false);
                        }
                        // A modified file goes to every given node and its history is reset.
                        // Otherwise it goes only to nodes that have no record of holding this
                        // version.
                        List<String> nodes = isModified ? nodeNames : getNonUpdatedNodes(nodeNames, path);
                        if(isModified) {
                            setFileLastModifiedTime(path, fileToSend.lastModified());
                        }
                        // Empty files are never sent.
                        if (!nodes.isEmpty() && fileToSend.length() != 0) {
                            fis = new FileInputStream(fileToSend);
                            byte[] bytes = new byte[fis.available()];
                            fis.read(bytes);
                            fis.close();
                            HashMap<String,byte[]> file = new HashMap<>();
                            HashMap<String,Long> lastUpdated = new HashMap<>();
                            // The key is built by removing the server.home text from the absolute
                            // path, which leaves a leading separator. The same form is used for
                            // the timestamp key.
                            file.put(fileToSend.getPath().replace(System.getProperty("server.home"), ""), bytes);
                            lastUpdated.put(File.separator + path, fileToSend.lastModified());
                            HashMap data = ClusterUtil.constructData("UPDATE_FILES");
                            data.put("FILES", file);
                            data.put("LAST_MODIFIED", lastUpdated);
                            RspList<Object> rsps = ClusterUtil.getClusterInstance().sendMessage(data, nodes);
                            for (Rsp rsp: rsps.values()) {
                                if (!rsp.hasException()) {
                                    String nodeName = ClusterUtil.getClusterInstance().getName(rsp.getSender());
                                    removeFileVsNode(path, nodeName);
                                    addFileVsNode(path, nodeName);
                                }
                            }
                        }
                    } else if(fileToSend.isDirectory() && fileNames.isEmpty()) {
                        copyFiles(dirPath.resolve(fileToSend.getName()), nodeNames, fileNames, filePatterns, folderDepth - 1, copyOnlyToNonUpdatedNodes, forceCopy);
                    }
                }
            } else {
                logger.log(Level.SEVERE, "Error in copyFilesToCluster -- File path is not a directory or access denied : {0}", dirFile.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception ", ex);
        } finally {
            CommonUtil.closeSilently(fis);
        }
    }
    
    /**
     * Method to remove the nodes where the file is already updated
     * @param nodeNames Node list
     * @param filePath File path
     * @return Nodes where the file has to be transferred
     */
    private static List<String> getNonUpdatedNodes(List<String> nodeNames, String filePath) {
        // Returns an empty list when this node does not own the history row for the file, so a
        // file last changed by another node is not sent from here. Returns every given node when
        // no node has been recorded yet. Otherwise it returns the given nodes minus the recorded
        // ones.
        List<String> nodes = new ArrayList<>();
        try {
            Iterator<Row> rowIterator = null;
            //get file with node
            //if a map exist, then exclude the nodenames other than file nodes if not empty
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFileHistory", "FILE_PATH"), filePath, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSClusterFileHistory", "LAST_MODIFIED_NODE"), ClusterUtil.getCurrNodeID(), QueryConstants.EQUAL));
            DataObject fileHistoryDO = CommonUtil.getPersistence().get("ADSClusterFileHistory", criteria);
            if(fileHistoryDO.isEmpty()) {
                return nodes;
            }
            Row row = fileHistoryDO.getFirstRow("ADSClusterFileHistory");
            long fileHistoryId = (long) row.get("ID");
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterFileVsNode", new Criteria(Column.getColumn("ADSClusterFileVsNode", "FILE_HISTORY_ID"), fileHistoryId, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return nodeNames;
            }
            rowIterator = dataObject.getRows("ADSClusterFileVsNode");
            nodes.addAll(nodeNames);
            while (rowIterator.hasNext()) {
                Row r = rowIterator.next();
                String nodeName = ClusterUtil.getNodeName((Long) r.get("NODE_ID"));
                if (nodes.contains(nodeName)) {
                    nodes.remove(nodeName);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex.getMessage());
        }
        return nodes;
    }

    public static boolean isFileWatcherNode() {
        boolean isFileWatcherNode = false;
        try {
            Map<String, Object> currNodeDetails = ClusterUtil.getCurrentNodeDetails(true, false);
            // A missing IS_FILE_WATCHER_NODE value, or any exception, counts as not the watcher
            // node.
            isFileWatcherNode = (boolean) (currNodeDetails.get("IS_FILE_WATCHER_NODE") != null ? currNodeDetails.get("IS_FILE_WATCHER_NODE") : false);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in isFileWatcherNode()", ex);
        }
        return isFileWatcherNode;
    }

    public static Map<String, Object> getFileWatcherNodeDetails() {
        return getFileWatcherNodeDetails(true);
    }
    
    public static Map<String, Object> getFileWatcherNodeDetails(boolean includeNodeDetails) {
        Map<String, Object> fileWatcherNode = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "IS_FILE_WATCHER_NODE"), Boolean.TRUE, QueryConstants.EQUAL);
            ArrayList<Map<String, Object>> nodeDetails = ClusterHandler.getNodeDetails(criteria, true, includeNodeDetails);
            // If more than one node is flagged, the first returned is used. Returns null when none
            // is flagged.
            fileWatcherNode = nodeDetails.size() > 0 ? nodeDetails.get(0) : null;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in getFileWatcherNodeDetails", ex);
        }
        return fileWatcherNode;
    }

    public static Boolean isFileWatcherNodeActive() {
        boolean result=false;
        try {
            Map<String, Object> fileWatcherNode = getFileWatcherNodeDetails(false);
            if(fileWatcherNode == null) return result;
            String name = (String)fileWatcherNode.get("NODE_NAME");
            // The watcher node counts as active only while its name resolves to an address in the
            // current cluster view.
            if (ClusterUtil.getClusterInstance().getAddress(name) != null) {
                result = true;
            }
        } catch(Exception ex){
            logger.log(Level.INFO, "", ex);
        }
        return result;
    }

    public static void setFileLastModifiedTime(String file, Long lastModTime) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFileHistory", "FILE_PATH"), file, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterFileHistory", criteria);
            long id = -1;
            // Creates or updates the single history row for the path, stamped with the current
            // node. All of its node entries are then deleted, so every node counts as lacking this
            // version until added again.
            if (dataObject.isEmpty()) {
                Row row = new Row("ADSClusterFileHistory");
                row.set("FILE_PATH", file);
                row.set("LAST_MODIFIED_TIME", lastModTime);
                row.set("LAST_MODIFIED_NODE", ClusterUtil.getCurrNodeID());
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
                id = (long) row.get("ID");
            } else {
                Row row = dataObject.getFirstRow("ADSClusterFileHistory");
                row.set("LAST_MODIFIED_TIME", lastModTime);
                row.set("LAST_MODIFIED_NODE", ClusterUtil.getCurrNodeID());
                dataObject.updateRow(row);
                id = (long)row.get("ID");
                CommonUtil.getPersistence().update(dataObject);
            }
            DBUtil.deleteRows("ADSClusterFileVsNode", new Criteria(Column.getColumn("ADSClusterFileVsNode", "FILE_HISTORY_ID"), id, QueryConstants.EQUAL));
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
    }

    public static Long getFileLastModified(String file) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFileHistory", "FILE_PATH"), file, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSClusterFileHistory", "LAST_MODIFIED_NODE"), getFileWatcherNodeDetails().get("NODE_ID"), QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterFileHistory", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            return (Long) dataObject.getFirstValue("ADSClusterFileHistory", "LAST_MODIFIED_TIME");
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            return null;
        }
    }

    public static void addFileVsNode(String filePath, String nodeName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFileHistory", "FILE_PATH"), filePath, QueryConstants.EQUAL);
            DataObject historyDO=CommonUtil.getPersistence().get("ADSClusterFileHistory", criteria);
            // A node row is inserted only when the given node is not yet recorded for the file.
            Long id = (Long)historyDO.getFirstValue("ADSClusterFileHistory", "ID");
            Criteria fileVsNode = new Criteria(Column.getColumn("ADSClusterFileVsNode", "FILE_HISTORY_ID"), id, QueryConstants.EQUAL);
            fileVsNode = fileVsNode.and(new Criteria(Column.getColumn("ADSClusterFileVsNode", "NODE_ID"), ClusterUtil.getNodeId(nodeName), QueryConstants.EQUAL));
            DataObject fileVsNodeDO = CommonUtil.getPersistence().get("ADSClusterFileVsNode", fileVsNode);
            if (fileVsNodeDO.isEmpty()) {
                Row row = new Row("ADSClusterFileVsNode");
                row.set("FILE_HISTORY_ID", id);
                row.set("NODE_ID", ClusterUtil.getNodeId(nodeName));
                fileVsNodeDO.addRow(row);
                CommonUtil.getPersistence().add(fileVsNodeDO);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in addFileVsNode --- Msg:{0}", ex.getMessage());
        }
    }

    public static void removeFileVsNode(String filePath, String nodeName) {
        try {
            List<String> tables = new ArrayList<>();
            tables.add("ADSClusterFileHistory");
            tables.add("ADSClusterFileVsNode");
            Criteria fileHistCriteria = new Criteria(Column.getColumn("ADSClusterFileHistory", "FILE_PATH"), filePath, QueryConstants.EQUAL);
            // Loads the history row with its node rows and deletes only the rows for the given
            // node.
            DataObject dO = CommonUtil.getPersistence().get(tables, fileHistCriteria);
            dO.deleteRows("ADSClusterFileVsNode", new Criteria(Column.getColumn("ADSClusterFileVsNode", "NODE_ID"), ClusterUtil.getNodeId(nodeName), QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(dO);
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage());
        }
    }

    public static void resetClusterFileHistory() {
        try {
            // Deletes every history row, so afterwards every file counts as never seen.
            DBUtil.deleteRows("ADSClusterFileHistory", null);
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
    }

}
