/*
 * Runs after a patch is installed: it pushes the installed changes from this failover node to its
 * peer and records the new build number. On revert it only checks that the peer node is down.
 * install works only when FOS is enabled. It initializes the update environment, asks FOS for the
 * peer, and may open a credentialed share connection. It then pushes the patch folder and then the
 * whole installation tree, saving the mirror settings to pushChanges.txt for
 * FOSPreProcessor.revert to reuse. Both entry points return 1 on success or 9 on any exception,
 * and each stops the database in finally.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAMigrationUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSPostProcessor implements PrePostProcessInterface {
    private static final Logger OUT = Logger.getLogger(FOSPostProcessor.class.getName());

    @Override
    public int install(Properties props) {
        // The patch version names the patch/<version> folder that receives pushChanges.txt; if it
        // is missing, building that path throws and install returns 9.
        String version = props.getProperty("patchversion");
        OUT.info("Entering FOS post processor. Patch version" + props.getProperty("patchversion"));
        int returnVal = 0;
        try {
            if (FOS.isEnabled()) {
                String peerIP;
                OUT.info("Initializing mickey");
                UpdateManagerUtil.initializeForInstall(props);
                OUT.info("Initializing mickey Completed");
                OUT.info("FOS enabled. Initializing fos for post processor");
                FOS fos = new FOS();
                fos.initialize();
                //to get the remote node ip
                if ((peerIP = fos.getOtherNode()) != null) {
                    // A configured fos.conf.file is resolved against the server directory, e.g.
                    // "conf/custom.conf" under /opt/app gives /opt/app/conf/custom.conf; otherwise
                    // conf/fos.conf is used.
                    Path fosConf = PersistenceInitializer.getConfigurationValue("fos.conf.file") != null ? Paths.get(UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("fos.conf.file")) : Paths.get(UpdateManagerUtil.getServerDir(), "conf", "fos.conf");
                    OUT.info("Loading fos conf");
                    Properties fosProps = FileUtils.readPropertyFile(fosConf.toFile());
                    // The PPM file list must be loaded from props before isExistInPPM can tell
                    // whether this patch carries the replication batch file.
                    HAMigrationUtil.loadPPMFileList(props);
                    // When the patch ships tools/fos/bin/ReplicateFiles.bat, that copy overwrites
                    // bin/ReplicateFiles.bat.
                    if (HAMigrationUtil.isExistInPPM("tools/fos/bin/ReplicateFiles.bat")) {
                        OUT.info("Replication bat file modified. Hence replace it to with old replication bat");
                        Path homeDirPath = Paths.get(UpdateManagerUtil.getServerDir());
                        Path souceReplmencatiobBat = Paths.get(homeDirPath.toString(), "tools", "fos", "bin", "ReplicateFiles.bat");
                        Path destFile = Paths.get(homeDirPath.toString(), "bin", "ReplicateFiles.bat");
                        FileUtils.copyFile(souceReplmencatiobBat.toFile(), destFile.toFile());
                        OUT.info("Replication bat file modified successfully");
                    }
                    String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir");
                    // Credentials are off unless repl.usecredentials is set; Boolean.valueOf gives
                    // true only for "true" in any letter case.
                    Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
                    String shareName = fosProps.getProperty("repl.sharename");
                    String userName = fosProps.getProperty("repl.username");
                    String password = fosProps.getProperty("repl.password");
                    String remotePath = "\\\\" + peerIP + "\\" + shareName;
                    // The user name, peer IP and share name must each pass validateCredential,
                    // otherwise the thrown exception makes install return 9. The password is only
                    // passed through sanitizeCredential.
                    if (useCredentials) {
                        password = HAMigrationUtil.sanitizeCredential(password);
                        if (HAMigrationUtil.validateCredential(userName) && HAMigrationUtil.validateCredential(peerIP) && HAMigrationUtil.validateCredential(shareName)) {
                            // The PowerShell helper is written only when the file is absent, and
                            // an existing file is left untouched. Called with connect, it prompts
                            // for a user name and password and maps RemotePath. Called with
                            // disconnect, it removes the mapping.
                            if (!HAMigrationUtil.POWERSHELL_SCRIPT_FILE.exists()) {
                                HAMigrationUtil.POWERSHELL_SCRIPT_FILE.createNewFile();
                                String connData = "Param (\n    [Parameter(Mandatory=$True)] [string]$Operation,\n    [Parameter(Mandatory=$True)] [string]$RemotePath\n)\n$network = New-Object -ComObject WScript.Network\n\nfunction connectRemoteServer{\n    $Username = Read-Host 'Enter Username:'\n    $Password = Read-Host 'Enter Password:'\n    $network.MapNetworkDrive('', $RemotePath, $false, $Username, $Password)\n}\n\nfunction disconnectRemoteServer{\n    $network.RemoveNetworkDrive($RemotePath)\n}\n\n\nif('connect' -ceq $Operation){\n    connectRemoteServer\n}\nelseif('disconnect' -ceq $Operation){\n    disconnectRemoteServer\n}";
                                try (BufferedWriter tempFileWriter = new BufferedWriter(new FileWriter(HAMigrationUtil.POWERSHELL_SCRIPT_FILE));){
                                    tempFileWriter.write(connData);
                                    tempFileWriter.flush();
                                }
                            }
                            // The connection is opened before both pushes and closed after them,
                            // and only on Windows.
                            HAMigrationUtil.createConnection(remotePath, userName, password);
                        } else {
                            throw new Exception("userName or machine name or share name has invalid characters");
                        }
                    }
                    // The first push sends the patch subfolder with no exclusion lists.
                    HAMigrationUtil.pushChanges(peerIP, remoteInstallationDir, "patch", null, null);
                    String toExclude = props.getProperty("toExclude", "");
                    String toExcludeFiles = props.getProperty("toExcludeFiles", "");
                    // jre.lock is always excluded, e.g. "logs.txt" becomes "jre.lock,logs.txt" and
                    // an empty value becomes "jre.lock,".
                    toExcludeFiles = "jre.lock," + toExcludeFiles;
                    Path touchFilePath = Paths.get(UpdateManagerUtil.getServerDir(), "patch", version, "pushChanges.txt");
                    File touchFile = touchFilePath.toFile();
                    Properties mirrorProps = new Properties();
                    mirrorProps.put("peerIP", peerIP);
                    mirrorProps.put("remoteInstallationDir", remoteInstallationDir);
                    mirrorProps.put("toExclude", toExclude);
                    mirrorProps.put("toExcludeFiles", toExcludeFiles);
                    // These properties let FOSPreProcessor.revert repeat the full push to the same
                    // peer and directory with the same exclusions.
                    FileUtils.writeToFile(touchFile, mirrorProps, "Mirror Properties");
                    OUT.info("creating sync_patch_dir touch file");
                    // The sync_patch_dir marker exists only while the full tree is pushed. If
                    // pushChanges throws, the delete below is not reached and the marker stays.
                    File syncPatch = Paths.get(UpdateManagerUtil.getServerDir(), "sync_patch_dir").toFile();
                    syncPatch.createNewFile();
                    String serverHome = UpdateManagerUtil.getServerDir();
                    // Forward slashes become backslashes so the exclusion entries use Windows
                    // form, e.g. C:/app becomes prefix C:\app\.
                    serverHome = serverHome.replace("/", "\\");
                    HAMigrationUtil.pushChanges(peerIP, remoteInstallationDir, "", FOSUtil.getList(serverHome + "\\", toExclude), FOSUtil.getList(serverHome + "\\", toExcludeFiles));
                    OUT.info("deleting sync_patch_dir touch file");
                    syncPatch.delete();
                    if (useCredentials && UpdateManagerUtil.isWindows()) {
                        HAMigrationUtil.deleteConnection(remotePath);
                    }
                } else {
                    OUT.info("No other node is present in the system. Hence pushing changes to remote node is skipped");
                }
                // A versionHandler property overrides the configured VersionHandler; if neither is
                // set, install fails with 9.
                String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
                if (versionHandlerClass == null) {
                    throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled");
                }
                // Only this node's build number is written here, keyed by its own FOS address.
                this.updateBuildNumber(fos.getFOSConfig().ipaddr(), versionHandlerClass);
                UpdateManagerUtil.updateStatus(7);
            } else {
                OUT.info("FOS is not enabled. Hence skipping FOSPostProcessor");
            }
            // Also reached when FOS is disabled, so a skipped run still returns 1.
            returnVal = 1;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            returnVal = 9;
        }
        finally {
            try {
                // The database is stopped even when FOS was disabled; a failure here turns any
                // result into 9.
                PersistenceInitializer.stopDB();
            }
            catch (Exception exp) {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        OUT.info("Returing from FOSPostProcessor");
        return returnVal;
    }

    /**
     * Loads the handler class by name and needs a public no-argument constructor. It then stores
     * the handler's current build number against ipaddr through DBUtil.
     */
    private void updateBuildNumber(String ipaddr, String versionHandler) throws Exception {
        OUT.log(Level.INFO, "Entering updateBuildNumber.. Version Handler class :" + versionHandler);
        Class handlerClass = Class.forName(versionHandler);
        VersionHandler handler = (VersionHandler)handlerClass.newInstance();
        DBUtil.updateBuildNumber(ipaddr, handler.getCurrentBuildNumber());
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

    /**
     * With FOS enabled, revert refuses to proceed while the peer answers the health check,
     * returning 9. Status 7 is set whether or not FOS is enabled.
     */
    @Override
    public int revert(Properties props) {
        OUT.info("Entering FOSPostProcessor Revert");
        int returnVal = 0;
        try {
            if (FOS.isEnabled()) {
                OUT.info("Initializing mickey for FOS revert in PostProcessor");
                UpdateManagerUtil.initializeForRevert(props);
                OUT.info("checking whether peer node is alive");
                if (FOS.standAloneMasterHealthCheck()) {
                    throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
                }
                OUT.info("Peer node is down");
            }
            UpdateManagerUtil.updateStatus(7);
            returnVal = 1;
        }
        catch (Exception e) {
            e.printStackTrace();
            returnVal = 9;
        }
        finally {
            try {
                PersistenceInitializer.stopDB();
            }
            catch (Exception exp) {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        OUT.info("Exiting revert in FOSPostProcessor");
        return returnVal;
    }
}
