/*
 * Restores Drive files in batches. It decrypts each file's backed-up binary into a temporary file
 * and hands that file to a GDriveMediaHttpUploader running on the shared download/upload pool.
 * Items queue in filesToBeUploaded keyed by docId. A batch is flushed once ten are queued, or when
 * waitForCompletion forces the remainder out. Each uploader is registered in
 * runningUploaderThreads before submission. FileUploadCallBack records the success or failure on
 * the user restore thread, indexes the outcome, and removes the uploader from the set.
 * waitForCompletion is the last call: it polls once a second until the set is empty.
 */
package com.calvodex.rmp.gsuite.restore;

import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.search.GItemsExplorerServer;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.util.tuple.TupleList;
import com.calvodex.rmp.util.workerthreadutil.Callback;
import com.calvodex.rmp.util.workerthreadutil.WorkerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class GDriveFilesUploader
{
    private final GDriveRestoreThread driveRestoreThread;
    /**
     * Pairs of docId and the item map to upload. uploadFile sorts them by docId so it can
     * binary-search the rows returned for a batch.
     */
    private final TupleList<String, Map<String, Object>> filesToBeUploaded = new TupleList<>();
    private final FileUploadCallBack callBack;
    private final FileNameGenerator fileNameGenerator;
    /**
     * The pool's callback removes uploaders under this set's monitor, and termination iterates
     * under it too, as does the add in uploadFile. The size check in waitForCompletion is not
     * synchronized.
     */
    final HashSet<GDriveMediaHttpUploader> runningUploaderThreads = new HashSet<>();

    GDriveFilesUploader(GDriveRestoreThread driveRestoreThread)
    {
        this.driveRestoreThread = driveRestoreThread;
        callBack = new FileUploadCallBack(driveRestoreThread, this);
        // Temporary file names are generated for the restore thread's filesDataPathTemp directory,
        // where the decrypted binaries are written.
        this.fileNameGenerator = new FileNameGenerator(driveRestoreThread.filesDataPathTemp);
        filesToBeUploaded.ensureCapacity(100);
    }

    /**
     * Every add attempts a flush, but uploadFile only acts once ten items are queued.
     */
    void addToFilesToBeUploaded(Map<String, Object> item)
    {
        filesToBeUploaded.add(((String)item.get("docId")), item);
        uploadFile(false);
    }

    void waitForCompletion()
    {
        uploadFile(true);
        // Reads the size without the lock. The loop ends only after the callbacks have removed
        // every submitted uploader.
        while (runningUploaderThreads.size() > 0)
        {
            // While force-terminated, every running uploader is told to terminate again on each
            // one-second pass until its callback removes it.
            if(driveRestoreThread.isForceTerminated())
            {
                synchronized (runningUploaderThreads)
                {
                    for(GDriveMediaHttpUploader uploader : runningUploaderThreads)
                    {
                        uploader.terminate();
                    }
                }
            }
            try
            {
                // An interrupt is swallowed and polling continues, so this method returns only
                // when the set is empty.
                Thread.sleep(1000L);
            } catch (InterruptedException ignored)
            {
            }
        }
    }

    void uploadFile(boolean forceUpload)
    {
        // With nine items queued and forceUpload false, nothing happens. The tenth add triggers a
        // flush. A forced call with an empty queue does nothing.
        if((forceUpload && filesToBeUploaded.size() > 0 ) || filesToBeUploaded.size() >= 10)
        {
            try
            {
                // Sorting is required because binarySearchBasedOnFirst below only finds entries in
                // a list sorted by docId.
                filesToBeUploaded.sortBasedOnFirst();
                String tempFileName;
                // Fetches the binary rows for the queued docIds. Each row's "id" is matched back
                // to a queued docId, and its path_id, file_path and optional backup_identifier
                // locate and unlock the stored file.
                for (Map<String, Object> fileBinaryData : GItemsExplorerServer.getDriveFilesBinaryData(driveRestoreThread.userRestoreThread.getUserUniqueId(),
                        driveRestoreThread.restoreCollector.getBackupId(), driveRestoreThread.userRestoreThread.getBackupIdentifier(), filesToBeUploaded.getFirstsIterableWithSize(),
                        "file_binary_data", new ArrayList<>(Arrays.asList("id", "file_id", "file_path", "path_id", "backup_identifier")), false))
                {
                    int index = filesToBeUploaded.binarySearchBasedOnFirst((String) fileBinaryData.get("id"));
                    tempFileName = fileNameGenerator.generateFileName();

                    // Connects the collector to the row's storage path before the native download
                    // reads from it.
                    driveRestoreThread.restoreCollector.connectToPath(Long.parseLong(fileBinaryData.get("path_id").toString()));
                    // The decryption key comes from that backup's SECRET_KEY when the row carries
                    // a backup_identifier, otherwise from the restore thread's own key.
                    StorageManagedNative.downloadFileDecrypted(driveRestoreThread.restoreCollector.getMetaRepositoryId(),
                            driveRestoreThread.filesDataPathTemp + File.separator + tempFileName,
                            driveRestoreThread.restoreCollector.getRepositoryId(), Long.parseLong(fileBinaryData.get("path_id").toString()),
                            (String) fileBinaryData.get("file_path"),
                            fileBinaryData.containsKey("backup_identifier") ? (String)GBackupUtil.getBackupDetails(Long.parseLong(fileBinaryData.get("backup_identifier").toString()), "SECRET_KEY") :
                            driveRestoreThread.getSecretKey());
                    GDriveMediaHttpUploader driveMediaHttpUploader = new GDriveMediaHttpUploader(driveRestoreThread.service,
                            filesToBeUploaded.get(index).getSecond(), driveRestoreThread.restoreCollector.getMetaRepositoryId(),
                            new File(driveRestoreThread.filesDataPathTemp, tempFileName), driveRestoreThread.userRestoreThread.errorHandler);
                    driveMediaHttpUploader.setCallback(callBack);
                    // The uploader is added to the set before it is submitted to the pool.
                    synchronized (runningUploaderThreads)
                    {
                        runningUploaderThreads.add(driveMediaHttpUploader);
                    }
                    GUtil.getFileDownloadUploadThreadPool().runTask(driveMediaHttpUploader);
                }
            }
            catch (Exception e)
            {
                // An exception stops the rest of this batch and is reported on the restore thread.
                // Uploaders already submitted keep running.
                driveRestoreThread.setFailureMessage(e);
            }
            // Outside the try, so the batch is always dropped, including items never submitted
            // after a failure.
            filesToBeUploaded.clear();
        }
    }

    /**
     * One instance is shared by every uploader this GDriveFilesUploader creates.
     */
    private static class FileUploadCallBack implements Callback
    {
        private final GDriveRestoreThread driveRestoreThread;
        private final GDriveFilesUploader uploader;
        FileUploadCallBack(GDriveRestoreThread driveRestoreThread, GDriveFilesUploader uploader)
        {
            this.driveRestoreThread = driveRestoreThread;
            this.uploader = uploader;
        }
        @Override
        public void call(WorkerThread workerThread)
        {
            GDriveMediaHttpUploader uploader = (GDriveMediaHttpUploader)workerThread;
            try
            {
                if(uploader.isSuccessful())
                {

                    // Counts one item per finished upload: successful, or failed on the branch
                    // below.
                    driveRestoreThread.userRestoreThread.setSuccessfulItems(1L);
                    // Indexed with status 1 on success. On failure the status is 0 along with the
                    // uploader's error message.
                    driveRestoreThread.indexRestoredItemToES(uploader.getFileDetails(), 1, null);
                }
                else
                {
                    driveRestoreThread.userRestoreThread.setFailedItems(1L);
                    GUtil.getLogger().logMessage("severe", driveRestoreThread + " - Failed to upload file - " + uploader.getFileDetails().get("name") + "(" + uploader.getFileDetails().get("id") +
                            ")(" + uploader.getFileDetails().get("docId") + ")");
                    driveRestoreThread.indexRestoredItemToES(uploader.getFileDetails(), 0, uploader.getErrorMessage());
                }

            }
            finally
            {
                // Removal sits in finally, so an exception while counting or indexing cannot leave
                // waitForCompletion waiting forever on this uploader.
                synchronized (this.uploader.runningUploaderThreads)
                {
                    this.uploader.runningUploaderThreads.remove(uploader);
                }
            }
        }
    }
}
