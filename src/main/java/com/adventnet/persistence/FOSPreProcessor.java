/*
 * Runs before a patch is installed and undoes its effects on revert. Before install it finishes
 * any pending file replication so this node starts from a complete copy. Revert re-pushes the
 * reverted installation to the peer, using the pushChanges.txt written by
 * FOSPostProcessor.install. It then writes the current build number for both nodes. Each entry
 * point returns 1 on success or 9 on an exception and stops the database in finally.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.persistence.fos.filereplication.FileReplicationHandler;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAMigrationUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSPreProcessor implements PrePostProcessInterface {
    private static final Logger OUT = Logger.getLogger(FOSPreProcessor.class.getName());

    @Override
    public int install(Properties props) {
        OUT.info("Entering FOSPreProcessor");
        int returnValue = 0;
        try {
            // Returning 1 here still runs finally. The value 1 is fixed before stopDB runs, so a
            // stopDB failure on this path does not change the result.
            if (!FOS.isEnabled()) {
                OUT.info("FOS is not enabled in the current system. Hence skipping the handling");
                return 1;
            } else {
                OUT.info("Initializing mickey");
                UpdateManagerUtil.initializeForInstall(props);
                OUT.info("Initializing mickey Completed");
                FOS fos = new FOS();
                fos.initialize();
                // Pending replication is completed only when replication is enabled and this node
                // is not the last serving node.
                if (fos.getFOSConfig().replicationEnabled() && !fos.isLastServingNode()) {
                    FileReplicationHandler replHandler;
                    OUT.log(Level.INFO, "completing pending replication process begin");
                    // The replication handler class named in the FOS config is created
                    // reflectively. It is initialized with the config and its replication settings
                    // before completing the pending work.
                    Class replHandle = Class.forName(fos.getFOSConfig().ReplicationHandler());
                    replHandler = (FileReplicationHandler)replHandle.newInstance();
                    replHandler.initialize(fos.getFOSConfig(), fos.getFOSConfig().replConf());
                    replHandler.completePendingReplication();
                    // The serving time is recorded for this node only after replication has
                    // completed without throwing.
                    DBUtil.updateServingTime(fos.getFOSConfig().ipaddr());
                } else {
                    OUT.log(Level.INFO, "Complete pending replication skipped");
                }
                returnValue = 1;
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
            returnValue = 9;
        }
        finally {
            try {
                PersistenceInitializer.stopDB();
            }
            catch (Exception exp) {
                exp.printStackTrace();
                returnValue = 9;
            }
        }
        OUT.info("Returing from FOSPreProcessor");
        return returnValue;
    }

    /**
     * Like the two methods below, this reports no error message, no files to modify and no backup.
     */
    @Override
    public String getErrorMsg() {
        return null;
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    @Override
    public int revert(Properties props) {
        OUT.info("Entering revert in FOSPreProcessor");
        int returnVal = 0;
        try {
            if (FOS.isEnabled()) {
                OUT.info("Initializing mickey for FOS revert in Preprocessor");
                UpdateManagerUtil.initializeForRevert(props);
                FOS fos = new FOS();
                fos.initialize();
                // The peer IP may be null. It is logged as is and later feeds the share path and
                // the peer build-number update.
                String peerIP = fos.getOtherNode();
                OUT.log(Level.INFO, "Peer ip obtained {0}", peerIP);
                HAMigrationUtil.loadPPMFileList(props);
                // Copies the tools/fos/bin batch file over bin, the same direction as in
                // FOSPostProcessor.install.
                if (HAMigrationUtil.isExistInPPM("tools/fos/bin/ReplicateFiles.bat")) {
                    OUT.info("Revering new replicatefiles.bat back to original");
                    Path sourceReplicationBat = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "fos", "bin", "ReplicateFiles.bat");
                    Path destFile = Paths.get(UpdateManagerUtil.getServerDir(), "bin", "ReplicateFiles.bat");
                    FileUtils.copyFile(sourceReplicationBat.toFile(), destFile.toFile());
                    OUT.info("Replication bat file reverted successfully");
                }
                // The patch folder comes from getPatchVersion, not from props. pushChanges.txt
                // exists only if install reached a peer.
                Path patchFolder = Paths.get(UpdateManagerUtil.getServerDir(), "patch", UpdateManagerUtil.getPatchVersion());
                Path mirrorTouchFilePath = Paths.get(patchFolder.toString(), "pushChanges.txt");
                File mirrorTouchFile = mirrorTouchFilePath.toFile();
                if (mirrorTouchFile.exists()) {
                    // A jre_migrated file in the backup directory causes a use_old_jre marker
                    // under the "home" property during the push. It is deleted afterwards. A
                    // missing "home" makes the path build throw, giving 9.
                    Path jre_migrated_file_location = Paths.get(UpdateManagerUtil.getBackUpDir(), "jre_migrated");
                    File jre_migrated_file = jre_migrated_file_location.toFile();
                    String serverHome = props.getProperty("home");
                    Path change_to_old_jre_file_location = Paths.get(serverHome, "use_old_jre");
                    File change_to_old_jre_file = change_to_old_jre_file_location.toFile();
                    if (jre_migrated_file.exists()) {
                        OUT.log(Level.INFO, "Creating {0} file for jre handling with FOS", change_to_old_jre_file);
                        change_to_old_jre_file.createNewFile();
                    }
                    Properties mirrorProps = FileUtils.readPropertyFile(mirrorTouchFile);
                    Path fosConf = PersistenceInitializer.getConfigurationValue("fos.conf.file") != null ? Paths.get(UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("fos.conf.file")) : Paths.get(UpdateManagerUtil.getServerDir(), "conf", "fos.conf");
                    OUT.info("Loading fos conf");
                    Properties fosProps = FileUtils.readPropertyFile(fosConf.toFile());
                    String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir");
                    Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
                    String shareName = fosProps.getProperty("repl.sharename");
                    String userName = fosProps.getProperty("repl.username");
                    String password = fosProps.getProperty("repl.password");
                    String remotePath = "\\\\" + peerIP + "\\" + shareName;
                    // Same credential checks and share connection as in FOSPostProcessor.install;
                    // invalid names make revert return 9.
                    if (useCredentials) {
                        password = HAMigrationUtil.sanitizeCredential(password);
                        if (HAMigrationUtil.validateCredential(userName) && HAMigrationUtil.validateCredential(peerIP) && HAMigrationUtil.validateCredential(shareName)) {
                            if (!HAMigrationUtil.POWERSHELL_SCRIPT_FILE.exists()) {
                                HAMigrationUtil.POWERSHELL_SCRIPT_FILE.createNewFile();
                                String connData = "Param (\n    [Parameter(Mandatory=$True)] [string]$Operation,\n    [Parameter(Mandatory=$True)] [string]$RemotePath\n)\n$network = New-Object -ComObject WScript.Network\n\nfunction connectRemoteServer{\n    $Username = Read-Host 'Enter Username:'\n    $Password = Read-Host 'Enter Password:'\n    $network.MapNetworkDrive('', $RemotePath, $false, $Username, $Password)\n}\n\nfunction disconnectRemoteServer{\n    $network.RemoveNetworkDrive($RemotePath)\n}\n\n\nif('connect' -ceq $Operation){\n    connectRemoteServer\n}\nelseif('disconnect' -ceq $Operation){\n    disconnectRemoteServer\n}";
                                try (BufferedWriter tempFileWriter = new BufferedWriter(new FileWriter(HAMigrationUtil.POWERSHELL_SCRIPT_FILE));){
                                    tempFileWriter.write(connData);
                                    tempFileWriter.flush();
                                }
                            }
                            HAMigrationUtil.createConnection(remotePath, userName, password);
                        } else {
                            throw new Exception("userName or machine name or share name has invalid characters");
                        }
                    }
                    Path syncPatchDirPath = Paths.get(UpdateManagerUtil.getServerDir(), "sync_patch_dir");
                    File syncPatchDir = syncPatchDirPath.toFile();
                    // An existing sync_patch_dir marker is reused rather than recreated.
                    if (!syncPatchDir.exists()) {
                        OUT.info("creating sync_patch_dir touch file");
                        syncPatchDir.createNewFile();
                    }
                    OUT.log(Level.INFO, "Pushing changes to remote node..mirror file properties :[{0}]", mirrorProps);
                    String serverDir = UpdateManagerUtil.getServerDir();
                    serverDir = serverDir.replace("/", "\\");
                    // Exclusions come from the mirror file, so toExcludeFiles already starts with
                    // jre.lock as written at install.
                    List<String> toExclude = FOSUtil.getList(serverDir + "\\", mirrorProps.getProperty("toExclude"));
                    List<String> toExcludeFiles = FOSUtil.getList(serverDir + "\\", mirrorProps.getProperty("toExcludeFiles"));
                    // The remote directory is taken from the mirror file, so the revert push goes
                    // to the same place install used.
                    HAMigrationUtil.pushChanges(peerIP, mirrorProps.getProperty("remoteInstallationDir"), "", toExclude, toExcludeFiles);
                    OUT.info("deleting sync_patch_dir touch file");
                    syncPatchDir.delete();
                    // The share connection is closed only on Windows.
                    if (useCredentials && UpdateManagerUtil.isWindows()) {
                        HAMigrationUtil.deleteConnection(remotePath);
                    }
                    if (change_to_old_jre_file.exists()) {
                        OUT.log(Level.INFO, "Deleting {0} file for jre handling with FOS", change_to_old_jre_file);
                        change_to_old_jre_file.delete();
                    }
                } else {
                    OUT.info("pushChanges.txt not found. Hence skip pushing the reverted changes to remote node");
                }
                OUT.info("Reverting build Number");
                // The build number is written after the push, and also when no pushChanges.txt was
                // found. A missing handler class name makes revert return 9.
                String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
                if (versionHandlerClass == null) {
                    throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled");
                }
                Class handlerClass = Class.forName(versionHandlerClass);
                VersionHandler handler = (VersionHandler)handlerClass.newInstance();
                // The same current build number is written for this node's address and then for
                // the peer's.
                DBUtil.updateBuildNumber(fos.getFOSConfig().ipaddr(), handler.getCurrentBuildNumber());
                OUT.info("Reverting build number for peer node");
                DBUtil.updateBuildNumber(peerIP, handler.getCurrentBuildNumber());
                UpdateManagerUtil.updateStatus(7);
            }
            // With FOS disabled, revert returns 1 without setting status 7.
            returnVal = 1;
        }
        catch (Exception e) {
            e.printStackTrace();
            returnVal = 9;
        }
        finally {
            try {
                // stopDB runs on every path; a failure here turns the result into 9.
                PersistenceInitializer.stopDB();
            }
            catch (Exception exp) {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        OUT.info("Exiting revert in FOSPreProcessor");
        return returnVal;
    }
}
