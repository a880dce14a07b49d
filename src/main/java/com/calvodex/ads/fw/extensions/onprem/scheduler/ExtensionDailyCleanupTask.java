/*
 * Scheduled task that clears leftover extension files from a temporary directory. Each
 * subdirectory whose name ends in "ext" (any case) is read as an extension id followed by a
 * three-character suffix. If no installed-extension details exist for that id, its folder and the
 * id's extension directory are deleted; otherwise each version entry inside is deleted unless it
 * is the installed version while the status is INSTALLING or UPGRADING. After each version
 * deletion the per-extension directories are removed once empty, and deleted paths and I/O
 * failures are written to the log at INFO rather than thrown.
 */
package com.calvodex.ads.fw.extensions.onprem.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.install.ExtensionUtil;
import com.calvodex.ads.fw.extensions.onprem.OnPremExtensionUtil;
import com.zoho.framework.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class ExtensionDailyCleanupTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(ExtensionDailyCleanupTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        Path extensionTempPath = Paths.get(OnPremExtensionUtil.getExtensionDirPath(null, null, true));
        if (Files.exists(extensionTempPath) && Files.isDirectory(extensionTempPath)) {
            try {

                // A path ends up in the logged list only when the filter returns true, which
                // happens only for extensions without installed details; for example a folder
                // named 1234ext is considered.
                List<String> deletedExtensionIDs = Files.list(extensionTempPath).filter(Files::isDirectory).filter(path -> path.toString().toLowerCase().endsWith("ext")).filter(path -> {

                    String fileName = path.getFileName().toString();
                    // Strips the last three characters, so 1234ext gives id 1234; a non-numeric
                    // prefix throws NumberFormatException out of the task.
                    Long extensionId = Long.parseLong(fileName.substring(0, fileName.length() - 3));

                    JSONObject extensionDetails = ExtensionUtil.getInstalledExtensionDetails(extensionId);
                    // optString gives an empty string for a missing key, so the equals calls below
                    // never see null.
                    String extensionStatus = extensionDetails.optString("STATUS");
                    String extensionInstalledVersion = extensionDetails.optString("VERSION");
                    // No record for the id means the extension is no longer installed, so both
                    // folders are removed and the path is reported as deleted.
                    if (extensionDetails.isEmpty()) {
                        String extensionDir = OnPremExtensionUtil.getExtensionDirPath(extensionId, null, true);
                        FileUtils.deleteDir(path.toString());
                        FileUtils.deleteDir(extensionDir);
                        return true;
                    }

                    try {
                        List<String> deletedExtensionVersions = Files.list(path).filter(nestedPath -> {
                            String extVerFile = nestedPath.getFileName().toString();

                            // Keep the version that is currently being installed or upgraded
                            if (extVerFile.equals(extensionInstalledVersion) && (extensionStatus.equals(ExtensionConstants.ExtensionInstallationStatus.INSTALLING.toString()) || extensionStatus.equals(ExtensionConstants.ExtensionInstallationStatus.UPGRADING.toString()))) {
                                return false;
                            }
                            // Removes both the temp version entry and the extension directory for
                            // the same id and version.
                            FileUtils.deleteDir(nestedPath.toString());
                            FileUtils.deleteDir(OnPremExtensionUtil.getExtensionDirPath(extensionId, extVerFile, true));

                            try {
                                // Checked after every deleted version, so the parent directories
                                // go as soon as the last version is removed; a directory that no
                                // longer exists makes Files.list throw, which is only logged.
                                if (isDirectoryEmpty(Paths.get(OnPremExtensionUtil.getExtensionDirPath(extensionId, null, true)))) {
                                    FileUtils.deleteDir(OnPremExtensionUtil.getExtensionDirPath(extensionId, null, true));
                                }

                                // Repeats the empty check for the directory named by the id joined
                                // with the EXT file-format string.
                                if (isDirectoryEmpty(Paths.get(OnPremExtensionUtil.getExtensionDirPath(extensionId + ExtensionConstants.FileFormat.EXT.getFileFormat(), null, true)))) {
                                    FileUtils.deleteDir(OnPremExtensionUtil.getExtensionDirPath(extensionId + ExtensionConstants.FileFormat.EXT.getFileFormat(), null, true));
                                }
                            } catch (IOException ioException) {
                                LOGGER.log(Level.INFO, "Exception while Performing Temp directory Extension cleanup", ioException);
                            }

                            return true;
                        }).map(nestedPath -> nestedPath.toString()).collect(Collectors.toList());

                        LOGGER.log(Level.INFO, "Extension temp folder daily cleanup task, status: {0}", deletedExtensionVersions);
                    } catch (Exception exception) {
                        LOGGER.log(Level.INFO, "Exception while Performing Temp directory Extension cleanup", exception);
                    }

                    // Returning false keeps installed extensions out of the deleted-id list even
                    // when some of their versions were removed.
                    return false;
                }).map(path -> path.toString()).collect(Collectors.toList());

                LOGGER.log(Level.INFO, "Extension temp folder daily cleanup task, status: {0}", deletedExtensionIDs);
            } catch (IOException e) {
                LOGGER.log(Level.INFO, "Exception while Performing Temp directory Extension cleanup", e);
            }
        } else {
            LOGGER.log(Level.INFO, "Extension temp folder does not exist: {0}", extensionTempPath);
        }


    }

    /**
     * Does nothing, so a stop request has no effect on a cleanup already running.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /**
     * True when the listing has no first entry; try-with-resources closes the directory stream,
     * and a missing path or non-directory raises IOException.
     */
    public static boolean isDirectoryEmpty(Path dir) throws IOException {
        try(Stream<Path> entries = Files.list(dir)) {
            return !entries.findFirst().isPresent();
        }
    }

}
