/*
 * Copies, moves and deletes archive zip files across local folders, Windows shares and cloud
 * storage, and keeps two related settings in step: the Elasticsearch path.repo entry and the
 * archive repository that backup settings point to. Each transfer entry point reads the repository
 * type, indexes RepositoryConstants.RepositoryTypes.repositoryTypes with it, and hands off to one
 * of the move routines. Shares are reached by calling RMPNativeManager.checkCredentials with
 * "connect" before file access and with "disconnect" afterwards. Cloud transfers upload or
 * download a per-file folder named after the zip without ".zip". deleteRemoteArchive leaves share
 * sessions open in CONNECTEDREPOS until disconnectAllRepositories is called.
 */
package com.calvodex.rmp.esarchive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESFileUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.cloud.azure.AzStorageUtil;
import com.calvodex.rmp.respository.cloud.s3.S3StorageUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.util.winutil.DirectoryUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupArchiveUtil {
    private static final Logger LOGGER = LogWriter.esArchive;
    /**
     * Share sessions opened by deleteRemoteArchive, keyed by repository id, each holding its
     * connection path and credentials so disconnectAllRepositories can close it later; while an id
     * is present, later deletes for that id skip the connect call.
     */
    private static final Map<Long, JSONObject> CONNECTEDREPOS = new HashMap<>();

    /**
     * Rewrites path.repo in the elasticsearch.yml of every Elasticsearch node that belongs to a
     * non-deleted repository, either adding archiveRepoPath or resetting the list. Any exception
     * is logged and ends the loop, so nodes after the failing one are not updated.
     */
    public static void updateArchiveRepoInESConf(String archiveRepoPath, boolean removeRepoPath) {
        LOGGER.info("updateArchiveRepoInESConf() called with repoPath : " + archiveRepoPath);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            Join join = new Join("RMPStorageRepository", "RMPESNodesDetails", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, 2);
            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("RMPESNodesDetails", "*"));

            // Only node rows reached through a repository whose IS_DELETED is false are read, and
            // only the RMPESNodesDetails columns are selected.
            query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), Boolean.FALSE, 0));
            DataObject dObj = DataAccess.get(query);

            Iterator iter = dObj.getRows("RMPESNodesDetails");
            // Backslashes are doubled because the path is written inside a double-quoted YAML list
            // entry. The contains check below compares this escaped form against the text read
            // from the file.
            archiveRepoPath = archiveRepoPath.replace("\\","\\\\");

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // Local nodes use this installation's config folder. Remote nodes get a UNC path
                // built from the node's data path.
                boolean isLocal = row.get("IP").equals("localhost");

                String esConfigFilePath;
                if (isLocal) {
                    esConfigFilePath = RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml";
                } else {
                    String connectionPath = OnPremStorageUtil.getServicePathDetails((Long) row.get("UNIQUE_ID")).getString("DATA_PATH");
                    // Example: DATA_PATH "D:\RMP\esdata" on HOST_NAME "node2" gives root "D:\" and
                    // rest "RMP\esdata". The root becomes "D$\", so the path is
                    // "\\node2\D$\RMP\esdata".
                    String root = Paths.get(connectionPath).getRoot().toString();
                    String filePath = connectionPath.substring(root.length());
                    root = root.replace(":\\", "$\\");
                    connectionPath = "\\\\" + row.get("HOST_NAME") + "\\" + root + filePath;
                    // The config path is taken as a sibling of the esdata folder, so
                    // "\\node2\D$\RMP\esdata" leads to
                    // "\\node2\D$\RMP\ES\config\elasticsearch.yml". A data path without "\esdata"
                    // makes substring throw, which ends the whole loop.
                    esConfigFilePath = connectionPath.substring(0, connectionPath.indexOf("\\esdata")) + File.separator + "ES" + File.separator + "config" + File.separator + "elasticsearch.yml";
                }

                HashMap<String, String> propertiesToBeUpdated = new HashMap<>();

                // When this is null, no existing entry is kept and the new list holds only the
                // archive path.
                String existRepoPath = ESFileUtil.readConfFile(esConfigFilePath, "path.repo");

                if (!removeRepoPath) {
                    String dbBackupPath = "";
                    if (existRepoPath != null) {
                        // The node already lists this archive path, so its file is left untouched.
                        if (existRepoPath.contains(archiveRepoPath)) {
                            continue;
                        }
                        // The stored value is a bracketed list, so it parses as a JSON array.
                        // Parsing removes the backslash escaping, so the paths come out with
                        // single backslashes.
                        JSONArray pathArray = new JSONArray(existRepoPath);
                        for(Object object : pathArray) {
                            String path = object.toString();
                            if(path.contains("\\RMPESBackup")) {
                                // Only the first entry containing "\RMPESBackup" is carried over,
                                // re-escaped for YAML with a trailing comma. Every other existing
                                // entry is dropped.
                                dbBackupPath = "\"" + (path.replace("\\","\\\\")) + "\",";
                                break;
                            }
                        }
                    }
                    // Example: a kept entry E:\x\RMPESBackup and archive path F:\arch give
                    // path.repo: ["E:\\x\\RMPESBackup","F:\\arch"].
                    propertiesToBeUpdated.put("path.repo", "path.repo: [" + dbBackupPath + "\"" + archiveRepoPath + "\"]");
                } else {
                    // On removal the whole list is replaced. When a remote node is configured the
                    // list holds one empty string; otherwise it holds the default archive
                    // directory.
                    if (Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {
                        propertiesToBeUpdated.put("path.repo",  "path.repo: [\"\"]");
                    } else {
                        propertiesToBeUpdated.put("path.repo",  "path.repo: [\"" + RmpPaths.ES_ARCHIVE_DIR + "\"]");
                    }
                }
                // Each node's file is edited separately, so nodes updated before a failure keep
                // their change.
                ESUtils.editFile(esConfigFilePath, propertiesToBeUpdated);
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in BackupArchiveUtil.updateArchiveRepoInESConf() : " + LogWriter.getStackTrace(e));
        }
    }


    /**
     * Moves one archive zip between this machine and the repository described by
     * archiveRepoDetails. It returns the archived file's size in bytes only when archiving into a
     * local, on-premises, shared or cloud repository; restores return 0.
     */
    public static long moveFileToArchiveRepository(String fileName, String source, String destination, Hashtable archiveRepoDetails, boolean isRestore) throws Exception {
        long archiveFileSize = 0;
        LOGGER.info("Archive file source :" + source + File.separator + fileName);
        LOGGER.info("Archive file destination :" + destination);
        // REPOSITORY_TYPE must be an Integer that is a valid index into repositoryTypes. Otherwise
        // the cast or the array lookup throws to the caller.
        int repositoryType = (int) archiveRepoDetails.get("REPOSITORY_TYPE");
        Long repositoryId = (Long) archiveRepoDetails.get("REPOSITORY_ID");
        // On-premises repositories share the local copy path, so their REPOSITORY_PATH must be
        // reachable as a normal file path.
        switch (RepositoryConstants.RepositoryTypes.repositoryTypes[repositoryType]) {
            case LOCAL:
            case ONPREMISES:
                archiveFileSize = moveFileLocalToLocal(fileName, source, destination, isRestore);
                break;
            case SHARED:
                // Restore pulls the zip from the share into destination; archiving pushes it to
                // the share and reports its size.
                if (isRestore) {
                    moveFileSharedToLocal(fileName, source, destination, archiveRepoDetails);
                }else {
                    archiveFileSize = moveFileLocalToShared(fileName, source, destination, archiveRepoDetails, false);
                }
                break;

            case AWS_S3:
                case WASABI:
                case AZURE_BLOB:
                case AZURE_FILES:
                    // For cloud repositories, source on restore is the cloud path suffix rather
                    // than a folder on disk.
                    if (isRestore) {
                        moveFileCloudToWindows(repositoryId, fileName, source, destination, repositoryType);
                    } else {
                        archiveFileSize = moveFileWindowsToCloud(repositoryId, fileName, source, destination, repositoryType);
                    }
                    break;

            default:
                break;
        }
        return archiveFileSize;
    }

    /**
     * Moves an archive zip between two repositories described by their ids, for setups where the
     * archive lives on another machine. The returned size is 0 for restores and for the
     * local-restore branch.
     */
    public static Long moveFileToArchiveRepoForRemote(String fileName, String source, String destination,
                                                      Long sourceRepoId, Long destinationRepoId,
                                                      boolean isRestore) throws Exception {
        long archiveFileSize = 0;
        LOGGER.info("Archive file source :" + source + File.separator + fileName);
        LOGGER.info("Archive file destination :" + destination);
        Hashtable sourceRepoDetails = RevertUtil.getRepositoryDetails(sourceRepoId);
        Hashtable desRepoDetails = RevertUtil.getRepositoryDetails(destinationRepoId);
        // The branch is chosen by the remote side: the source repository when restoring, the
        // destination repository when archiving.
        int repositoryType = isRestore ? (Integer)sourceRepoDetails.get("REPOSITORY_TYPE")
                                        : (Integer) desRepoDetails.get("REPOSITORY_TYPE");
        File file;
        switch (RepositoryConstants.RepositoryTypes.repositoryTypes[repositoryType]) {
            case LOCAL:
            case ONPREMISES:
                // Restore pushes the zip to the destination share without creating folders.
                // Archiving pulls it from the source share and measures the copy at destination.
                if (isRestore) {
                    moveFileLocalToShared(fileName, source, destination, desRepoDetails, true);
                } else {
                    moveFileSharedToLocal(fileName, source, destination, sourceRepoDetails);
                    file = new File(destination + File.separator + fileName);
                    archiveFileSize = file.length();
                }

                break;
            case SHARED:
                archiveFileSize = moveFileMachineToMachine(fileName, source, destination, sourceRepoDetails, desRepoDetails, isRestore);
                break;

            case AWS_S3:
                case WASABI:
                case AZURE_BLOB:
                case AZURE_FILES:
                    // The Windows share of the non-cloud side is connected only for the duration
                    // of the cloud transfer. Its credentials come from the destination on restore
                    // and from the source on archive.
                    if (isRestore) {
                        RMPNativeManager.checkCredentials(desRepoDetails.get("REPOSITORY_PATH").toString(),
                                desRepoDetails.get("USERNAME").toString(), desRepoDetails.get("PASSWORD").toString(), "connect");
                        moveFileCloudToWindows(sourceRepoId, fileName, source, destination, repositoryType);
                        RMPNativeManager.checkCredentials(desRepoDetails.get("REPOSITORY_PATH").toString(),
                                desRepoDetails.get("USERNAME").toString(), desRepoDetails.get("PASSWORD").toString(), "disconnect");
                    } else {
                        RMPNativeManager.checkCredentials(sourceRepoDetails.get("REPOSITORY_PATH").toString(),
                                sourceRepoDetails.get("USERNAME").toString(), sourceRepoDetails.get("PASSWORD").toString(), "connect");
                        archiveFileSize = moveFileWindowsToCloud(destinationRepoId, fileName, source, destination, repositoryType);
                        RMPNativeManager.checkCredentials(sourceRepoDetails.get("REPOSITORY_PATH").toString(),
                                sourceRepoDetails.get("USERNAME").toString(), sourceRepoDetails.get("PASSWORD").toString(), "disconnect");
                    }
                    break;

            default:
                break;
        }
        return archiveFileSize;
    }


     /**
      * Deletes the named archive files under REPOSITORY_PATH plus pathSuffix, using the access
      * method of the repository type. The first exception is logged and stops deletion of the
      * remaining names.
      */
     public static void deleteArchiveFiles(String[] fileNames, String pathSuffix, Long repositoryId) {
        try {
            JSONObject repositoryDetails = RepositoryUtil.getRepositoryDetails(repositoryId);
            int repositoryType = repositoryDetails.getInt("REPOSITORY_TYPE");
            switch (RepositoryConstants.RepositoryTypes.repositoryTypes[repositoryType]) {
                case ONPREMISES:
                case LOCAL:
                    // Local and on-premises paths are deleted directly, one file at a time.
                    String filePath = repositoryDetails.get("REPOSITORY_PATH") + File.separator + pathSuffix;
                    for (String fileName : fileNames) {
                        FileUtil.deleteFile(filePath + File.separator + fileName);
                    }
                    break;

                case SHARED:
                    filePath = repositoryDetails.get("REPOSITORY_PATH") + File.separator + pathSuffix;
                    // Elasticsearch storage shares use the node's domain credentials and host
                    // name, looked up by the repository's HOST_NAME. Other shares use the
                    // repository's own credentials.
                    if (repositoryDetails.getBoolean("IS_ES_STORAGE")) {
                        JSONObject remoteRepoDetails= BackupInitiator.getRepoDetails(repositoryId);
                        NodeConfiguration nodeProperties = NodeConfiguration.getNodeProperties(remoteRepoDetails.getString("HOST_NAME"));
                        for (String fileName : fileNames) {
                            deleteRemoteArchive(filePath, fileName, nodeProperties.getDomainUserName(),nodeProperties.getPassword(), nodeProperties.gethostName(), repositoryId);
                        }
                    }else{
                        // No host name is passed here. deleteRemoteArchive uses the host name only
                        // when filePath is not already a UNC path.
                        Hashtable repoDetails = RevertUtil.getRepositoryDetails(repositoryId);
                        for (String fileName : fileNames) {
                            deleteRemoteArchive(filePath, fileName, repoDetails.get("USERNAME").toString(),
                                    repoDetails.get("PASSWORD").toString(), null, repositoryId);
                        }
                    }
                    break;

                case AZURE_FILES:
                case AZURE_BLOB:
                    for (String fileName : fileNames) {
                        // Cloud copies are stored as a folder named after the zip without ".zip",
                        // matching the layout moveFileWindowsToCloud uploads. The folder is
                        // deleted as a whole.
                        fileName = fileName.replace(".zip", "");
                        AzStorageUtil.deleteStorageData(repositoryId,  pathSuffix + File.separator + fileName);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            LOGGER.severe("Exception in BackupArchiveUtil.deleteArchiveFiles(), Exception :" + ex);
        }
    }


    /**
     * Deletes one file on a remote machine through its admin share, connecting at most once per
     * repository id. Failures are logged, not thrown.
     */
    public static void deleteRemoteArchive(String filePath, String fileName, String userName, String password, String hostName, Long repositoryId) {
        try {
            String sConnectionPath;
            // A path that already contains a UNC double backslash is used as both the connection
            // path and the file folder.
            if(filePath.contains("\\\\")){
                sConnectionPath = filePath;
            }else {
                String root = Paths.get(filePath).getRoot().toString();
                filePath = filePath.substring(root.length());
                root = root.replace(":\\", "$");
                // Example: filePath "E:\Archive\AD" on host "srv1" gives connection path
                // "\\srv1\E$" and folder "\\srv1\E$\Archive\AD".
                sConnectionPath = "\\\\" + hostName + File.separator + root;
                filePath = sConnectionPath+File.separator+filePath;
            }
            filePath = filePath +File.separator+ fileName;
            // The session opened here is not closed in this method. It is recorded so that
            // disconnectAllRepositories can close it. A later call with the same id reuses it even
            // if the path differs.
            if (!CONNECTEDREPOS.containsKey(repositoryId)) {
                RMPNativeManager.checkCredentials(sConnectionPath, userName, password, "connect");
                LOGGER.info("Connected to repository, connectionPath : " + sConnectionPath);
                JSONObject jObj = new JSONObject();
                jObj.put("connectionPath", sConnectionPath);
                jObj.put("userName", userName);
                jObj.put("password", password);
                CONNECTEDREPOS.put(repositoryId, jObj);
            }
            boolean status = FileUtil.deleteFile(filePath);
            LOGGER.info("Deleting archive file in another machine , " + fileName + " , status : " + status);
        }catch (Exception ex) {
            LOGGER.severe("Exception in BackupArchiveUtil.deleteRemoteArchive() : " + LogWriter.getStackTrace(ex));
        }
    }


    /**
     * Closes every share session recorded by deleteRemoteArchive and empties the map. If one
     * disconnect throws, the loop stops and the map is not cleared, so the remaining entries stay
     * recorded.
     */
    public static void disconnectAllRepositories() {
        try {
            for (Map.Entry<Long, JSONObject> me : CONNECTEDREPOS.entrySet()) {
                JSONObject repoDetails = me.getValue();
                RMPNativeManager.checkCredentials(repoDetails.getString("connectionPath"), repoDetails.getString("userName"), repoDetails.getString("password"), "disconnect");
                LOGGER.info("DisConnected from repository, connectionPath : " + repoDetails.getString("connectionPath"));
            }
            CONNECTEDREPOS.clear();
        } catch (Exception ex) {
            LOGGER.severe("Exception in BackupArchiveUtil.disconnectAllRepositories(), Exception :" + ex);
        }
    }

    /**
     * Copies fileName from source into destination, creating the destination folder first. The
     * source file stays in place. It returns the copy's size in bytes when archiving and 0 on
     * restore.
     */
    public static long moveFileLocalToLocal(String fileName, String source, String destination, Boolean isRestore) throws Exception{
        LOGGER.info("Archive zip File moving started... filename : " + fileName);
        //Create Directory If Not Exist
        DirectoryUtil.createDirectoryIfNotExists(destination);

        source = source + File.separator + fileName;
        destination = destination + File.separator + fileName;
        // Files.copy without options throws FileAlreadyExistsException when the target already
        // exists, and that exception reaches the caller.
        Path movedStatus = Files.copy(Paths.get(source), Paths.get(destination));

        if (movedStatus != null) {
            LOGGER.info("Archive zip File moved successfully to local repo");
        } else {
            LOGGER.info("Archive zip File moving failed !!!");
        }
        if (!isRestore) {
            File file = new File(destination);
            return file.length();
        }
        return 0;
    }

    /**
     * Copies fileName into a Windows share folder, connecting to destination with the repository's
     * credentials before any access. It returns the copy's size when archiving and 0 on restore.
     */
    public static Long moveFileLocalToShared(String fileName, String source, String destination, Hashtable desRepoDetails, boolean isRestore) throws Exception{
        LOGGER.info("Archive zip File moving to shared repo started... filename : " + fileName);
        long archiveFileSize = 0;
        // The connection must be opened before the folder is created or the file is copied,
        // because both go through the share.
        RMPNativeManager.checkCredentials(destination,desRepoDetails.get("USERNAME").toString(), desRepoDetails.get("PASSWORD").toString(), "connect");
        // On restore the destination folder is not created, so it must already exist.
        if(!isRestore) {
            //Create Directory If Not Exist
            DirectoryUtil.createDirectoryIfNotExists(destination);
        }
        source = source + File.separator + fileName;
        destination = destination + File.separator + fileName;
        Path movedStatus = Files.copy(Paths.get(source), Paths.get(destination));
        // The size is read while the share is still connected.
        if(!isRestore) {
            File file = new File(destination);
            archiveFileSize = file.length();
        }
        RMPNativeManager.checkCredentials(destination,desRepoDetails.get("USERNAME").toString(), desRepoDetails.get("PASSWORD").toString(), "disconnect");
        if (movedStatus != null) {
            LOGGER.info("Archive zip File moved successfully to shared repo");

        } else {
            LOGGER.info("Archive zip File moving failed !!!");
        }
        return archiveFileSize;
    }

    /**
     * Uploads a local zip to Azure or S3-compatible storage and returns its size in bytes. The
     * upload response is only logged. The zip is moved, not copied, into a temporary folder named
     * after it, and that folder is uploaded.
     */
    public static long moveFileWindowsToCloud(Long repositoryId, String fileName, String source, String pathSuffix, int repositoryType)
            throws Exception {
        LOGGER.info("Archive zip File moving from windows to cloud started... filename : " + fileName);
        // The first character of pathSuffix is dropped, so it must start with a separator; an
        // empty suffix throws here. Example: "\Archive" with "d1.zip" becomes "Archive\d1".
        pathSuffix = pathSuffix.substring(1);
        pathSuffix = pathSuffix + File.separator + fileName.replace(".zip", "");
        String subFolderPath = source + File.separator + fileName.replace(".zip", "");

        // The size is read before the move, because the file then leaves its original location.
        File file = new File(source + File.separator + fileName);
        long archiveFileSize = file.length();

        //Creating temporary folder
        DirectoryUtil.createDirectoryIfNotExists(subFolderPath);

        //Moving file to temporary folder
        Path sourcePath = Paths.get(source + File.separator + fileName);
        Path desPath = Paths.get(subFolderPath + File.separator + fileName);
        // After this the zip exists only inside subFolderPath, at source\d1\d1.zip for the example
        // above.
        Files.move(sourcePath, desPath);

        JSONObject response = new JSONObject();
        switch (RepositoryConstants.RepositoryTypes.repositoryTypes[repositoryType]) {

            case AZURE_FILES:
            case AZURE_BLOB:
                JSONObject repoDetails = AzStorageUtil.getStorageDetails(repositoryId, true);
                response = StorageManagedNative.moveDataFromWindows(repoDetails.getString("ACCOUNT_NAME"), repoDetails.getString("ACCOUNT_KEY"), repoDetails.getInt("REPOSITORY_TYPE"), repoDetails.getString("ROOT_FOLDER_NAME"), subFolderPath, pathSuffix);
                break;

            case AWS_S3:
            case WASABI:
                repoDetails = S3StorageUtil.getStorageDetails(repositoryId, true);
                // S3-compatible uploads get a trailing separator on the key prefix, for example
                // "Archive\d1\"; Azure uploads do not.
                pathSuffix = pathSuffix + File.separator;
                response = StorageManagedNative.moveS3DataFromWindows(repoDetails.getString("ACCESS_KEY"), repoDetails.getString("SECRET_ACCESS_KEY"), repoDetails.getInt("REPOSITORY_TYPE"), repoDetails.getString("ROOT_FOLDER_NAME"), repoDetails.getString("REGION"), subFolderPath, pathSuffix);
                break;

            default:
                break;
        }
        LOGGER.info("Archive zip File moved status : " + response);
        return archiveFileSize;
    }

    /**
     * Downloads the cloud folder for fileName into destination. The remote path is built the same
     * way as in moveFileWindowsToCloud, so both must stay in step. The response is only logged.
     */
    public static void moveFileCloudToWindows(Long repositoryId, String fileName, String pathSuffix, String destination, int repositoryType) throws Exception {
        LOGGER.info("Archive zip File moving from cloud to windows started... filename : " + fileName);
        // As with uploads, pathSuffix must start with a separator, which is dropped before the
        // zip's base name is appended.
        pathSuffix = pathSuffix.substring(1);
        pathSuffix = pathSuffix + File.separator + fileName.replace(".zip", "");

        JSONObject response = new JSONObject();
        switch (RepositoryConstants.RepositoryTypes.repositoryTypes[repositoryType]) {

            case AZURE_FILES:
            case AZURE_BLOB:
                JSONObject repoDetails = AzStorageUtil.getStorageDetails(repositoryId, true);
                response = StorageManagedNative.moveDataToWindows(repoDetails.getString("ACCOUNT_NAME"), repoDetails.getString("ACCOUNT_KEY"), repoDetails.getInt("REPOSITORY_TYPE"), repoDetails.getString("ROOT_FOLDER_NAME"), destination, pathSuffix);
                break;

            case AWS_S3:
            case WASABI:
                repoDetails = S3StorageUtil.getStorageDetails(repositoryId, true);
                response = StorageManagedNative.moveS3DataToWindows(repoDetails.getString("ACCESS_KEY"), repoDetails.getString("SECRET_ACCESS_KEY"), repoDetails.getInt("REPOSITORY_TYPE"), repoDetails.getString("ROOT_FOLDER_NAME"), repoDetails.getString("REGION"), destination, pathSuffix);
                break;

            default:
                break;
        }
        LOGGER.info("Archive zip File moved status : " + response);
    }

    /**
     * Exceptions are logged and rethrown unchecked, and opened connections are closed on every path.
     */
    private static long moveFileMachineToMachine(String fileName, String source, String destination, Hashtable sourceRepo, Hashtable destinationRepo, boolean isRestore){
        LOGGER.info("Moving archive zip File from one machine to another machine started... file : "+fileName);
        long archiveFileSize = 0;
        String sConnectionPath = source;
        String dConnectionPath = destination;
        boolean sConnected = false;
        boolean dConnected = false;
        try {
            RMPNativeManager.checkCredentials(sConnectionPath, sourceRepo.get("USERNAME").toString(), sourceRepo.get("PASSWORD").toString(), "connect");
            sConnected = true;
            // A second session is opened only when the two repositories use different user names;
            // with the same user, the source session is relied on for both ends.
            if(!sourceRepo.get("USERNAME").equals(destinationRepo.get("USERNAME"))) {
                // The archive subfolder tail is removed so the destination session targets the
                // share root. Example: "\\srv2\Share\RMPArchiveFiles\Active_Directory" becomes
                // "\\srv2\Share".
                dConnectionPath = dConnectionPath.replace(File.separator+"RMPArchiveFiles"+File.separator+"Active_Directory","");
                dConnectionPath = dConnectionPath.replace(File.separator + "RMPArchiveFiles" + File.separator + "Azure_AD","");
                RMPNativeManager.checkCredentials(dConnectionPath, destinationRepo.get("USERNAME").toString(), destinationRepo.get("PASSWORD").toString(), "connect");
                dConnected = true;
            }
            // On restore the destination folder is not created, so it must already exist.
            if(!isRestore) {
                //Create Directory If Not Exist
                DirectoryUtil.createDirectoryIfNotExists(destination);
            }
            source = source+File.separator+fileName;
            destination = destination+File.separator+fileName;
            Path movedStatus = Files.copy(Paths.get(source), Paths.get(destination));
            if(!isRestore) {
                File file = new File(destination);
                archiveFileSize += file.length();
            }
            if(movedStatus!=null){
                LOGGER.info("Archive zip File successfully moved to "+destination);
            }else{
                LOGGER.info("Archive zip File not moved !!! ");
            }
        }catch (Exception e){
            LOGGER.severe("Exception in moveFileMachineToMachine() : , Exception :" + e);
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                if (sConnected) {
                    RMPNativeManager.checkCredentials(sConnectionPath, sourceRepo.get("USERNAME").toString(), sourceRepo.get("PASSWORD").toString(), "disconnect");
                }
                if (dConnected) {
                    RMPNativeManager.checkCredentials(dConnectionPath, destinationRepo.get("USERNAME").toString(), destinationRepo.get("PASSWORD").toString(), "disconnect");
                }
            } catch (Exception ex) {
                LOGGER.severe("Exception while disconnecting in moveFileMachineToMachine() : , Exception :" + ex);
            }
        }
        return archiveFileSize;
    }

   /**
    * Copies a zip from a Windows share into a local folder. The local folder is created before the
    * share is connected, and the session stays open only for the copy.
    */
   private static void moveFileSharedToLocal(String fileName, String source, String destination, Hashtable sourceRepoDetails) throws Exception{
        LOGGER.info("Moving archive zip File from shared repo to local, started... filename : " + fileName);
        //Create Directory If Not Exist
        DirectoryUtil.createDirectoryIfNotExists(destination);
        RMPNativeManager.checkCredentials(source,sourceRepoDetails.get("USERNAME").toString(), sourceRepoDetails.get("PASSWORD").toString(), "connect");
        // If the copy throws, the disconnect below is not reached and the exception goes to the
        // caller.
        Path movedStatus = Files.copy(Paths.get(source+File.separator+fileName), Paths.get(destination+File.separator+fileName));
        RMPNativeManager.checkCredentials(source,sourceRepoDetails.get("USERNAME").toString(), sourceRepoDetails.get("PASSWORD").toString(), "disconnect");
        if (movedStatus != null) {
           LOGGER.info("successfully moved zip File from shared to local");
        } else {
           LOGGER.info("Archive zip File moving failed !!!");
        }
   }

   /**
    * Points backup settings that use repositoryId as their archive repository to a default
    * repository. Errors are logged, not thrown.
    */
   public static void updateArchiveRepository(Long repositoryId) {
        try {
            Criteria repoCriteria;
            // The default is the first non-Elasticsearch repository whose name matches the
            // node-name pattern for the current mode. If none matches, the lookup fails before any
            // update and both settings stay unchanged.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                repoCriteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), "admp_master_", 10);
            } else {
                repoCriteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), "RMP-NODE1-", 10);
            }
            repoCriteria = repoCriteria.and(Column.getColumn("RMPStorageRepository", "IS_ES_STORAGE"), Boolean.FALSE, 0);

            Row repoRow = CommonUtil.getPersistence().get("RMPStorageRepository", repoCriteria)
                    .getFirstRow("RMPStorageRepository");

            long newArchiveRepoId = (long) repoRow.get("REPOSITORY_ID");

            // Both settings tables are updated in separate calls, so if the second update fails,
            // the first one stays changed.
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPBackupSettings");
            updateQuery.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "ARCHIVE_REPOSITORY_ID"), repositoryId, 0));
            updateQuery.setUpdateColumn("ARCHIVE_REPOSITORY_ID", newArchiveRepoId);
            CommonUtil.getPersistence().update(updateQuery);

            updateQuery = new UpdateQueryImpl("AzureBackupSettings");
            updateQuery.setCriteria(new Criteria(Column.getColumn("AzureBackupSettings", "ARCHIVE_REPOSITORY_ID"), repositoryId, 0));
            updateQuery.setUpdateColumn("ARCHIVE_REPOSITORY_ID", newArchiveRepoId);
            CommonUtil.getPersistence().update(updateQuery);


        } catch (Exception e) {
            LOGGER.severe("Exception in updateArchiveRepository() : , Exception :" + e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes each named file under archiveFolder. Names that do not exist are skipped by
     * deleteIfExists. The first I/O error is logged and stops the loop.
     */
    public static void deleteArchivedFiles(String archiveFolder, ArrayList<String> archiveFileName) {

        try {
            for (String fileName : archiveFileName) {
                Files.deleteIfExists(Paths.get(archiveFolder + File.separator + fileName));
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in deleteArchivedFiles() : , Exception : " + e);
        }

    }

    /**
     * Same behaviour as the list overload, for an array of names.
     */
    public static void deleteArchivedFiles(String archiveFolder, String[] archiveFileName) {
        try {
            for (String fileName : archiveFileName) {
                Files.deleteIfExists(Paths.get(archiveFolder + File.separator + fileName));
            }
        } catch (Exception e) {
            LOGGER.severe("Exception in deleteArchivedFiles() : , Exception : " + e);
        }
    }

    //Returns total archived backup size in bytes
    public static long getTotalArchivedBackupSize(long domainId, long moduleId) throws SQLException {
        // Both are declared outside the try so the finally block can close them on every return
        // path, including the early return of 0.
        DataSet dataSet = null;
        Connection conn = null;
        try {
            Column statusCol = Column.getColumn("RMPBackupArchiveInfo", "STATUS");
            Column domainIdCol = Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID");
            Column totalArchSizeCol = Column.getColumn("RMPBackupArchiveInfo", "ARCHIVED_SIZE", "ARCHIVED_SIZE_SUM").summation();
            totalArchSizeCol.setColumnAlias("ARCHIVED_SIZE_SUM");

            // The status is matched by the enum constant's ordinal, so reordering
            // ArchiveConstants.Status would change which rows are counted.
            Criteria statusCrit = new Criteria(statusCol, ArchiveConstants.Status.Success.ordinal(), 0);
            Criteria domainIdCrit = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "DOMAIN_ID"), domainId, 0);
            Criteria moduleIdCrit = new Criteria(Column.getColumn("RMPBackupArchiveInfo", "MODULE_ID"), moduleId, 0);

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupArchiveInfo"));
            query.addSelectColumn(domainIdCol);
            query.addSelectColumn(totalArchSizeCol);
            query.setCriteria(statusCrit.and(domainIdCrit).and(moduleIdCrit));

            List<Column> groupByList = new ArrayList<>();
            groupByList.add(domainIdCol);
            // Grouping by domain id, with the criteria fixing a single domain, yields at most one
            // row.
            GroupByClause groupByClause = new GroupByClause(groupByList);
            query.setGroupByClause(groupByClause);

            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            // No successful archives for this domain and module means no row, reported as 0.
            if (!dataSet.next()) {
                return 0;
            }
            // A missing or non-numeric sum makes parseLong throw; the catch below logs it and
            // returns 0.
            return Long.parseLong(dataSet.getAsString("ARCHIVED_SIZE_SUM"));
        } catch (Exception ex) {
            LOGGER.severe("Exception at getTotalArchivedBackupSizeByDomain: " + LogWriter.getStackTrace(ex));
            return 0;
        } finally {
            // Runs after either return, so the connection taken from RelationalAPI is always
            // handed back.
            DBUtil.closeDataSetAndConnection(dataSet, conn);
        }

    }
}
