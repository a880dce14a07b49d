/*
 * Manages an Elasticsearch node on a remote Windows host entirely through remote shell commands
 * sent by the agent's WindowsHandler: it copies the distribution, writes config files, and
 * installs, starts, stops, moves and deletes a Windows service. Public operations such as addNode,
 * editConfiguration and revert are built from private step methods. Each step reports progress
 * through prop.updateStatus and returns a boolean, while the public operations answer with JSON
 * built by ESClusterUtil.responseBuilder. Many outcomes are judged by searching command output for
 * fixed text such as Success, has been started or RUNNING, not by exit code alone. The configured
 * directory serves as a prefix ending in a separator, so ES and test are appended to it directly.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESJavaVersionChecker;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implements BaseOSHandler for Windows targets; the agent class with the same simple name is
 * always written fully qualified to keep the two apart.
 */
public class WindowsHandler implements BaseOSHandler {

   /**
    * Page code passed to executeRemoteCommandWithPageCode, together with the two boolean flags,
    * when deleteNodeWin removes folders.
    */
   private static final Integer ENGLISH_PAGE_CODE = 437;
   /**
    * Must be static because the static methods checkServiceStatus and getArchitecture log through
    * it as well as the instance methods.
    */
   public static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Installs a new node in a fixed order where each step depends on the one before. Local
     * elasticsearch.yml and jvm.options are generated, then the ES folder is copied, then the
     * config goes into ES\config. The bundled JRE goes into ES\jre when required, and JAVA_HOME is
     * pointed at it before the service install needs Java. The first failing step records its
     * error code and returns Failed, and any thrown exception becomes Failed with its message.
     */
    @Override
    public JSONObject addNode(NodeConfiguration prop) throws Exception {
        try {
            boolean configFileBuilt = ESClusterUtil.createESConfigFile(prop);
            if (!configFileBuilt) {
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
            }
            boolean jvmConfigFileBuilt = ESClusterUtil.createJVMOptionFile(prop);
            if (!jvmConfigFileBuilt) {
                prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_BUILDING_JVM_CONFIG_FILE.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_JVM_CONFIG_FILE.getError());
            }
            // copyESFolder records its own, more specific error code, so no updateStatus call
            // follows here.
            boolean isCopied = copyESFolder(prop);
            if (!isCopied) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_FILES.getError());
            }
            boolean isConfigCopySuccess = copyConfigFile(prop);
            if (!isConfigCopySuccess) {
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
            }
            // The JRE is copied only when checkProductJRECompatibility has set requireJre;
            // setJavaHome returns true without running anything in the same case.
            if (prop.getRequireJre()) {
                boolean jreFolderCopied = copyJreFolder(prop);
                if (!jreFolderCopied) {
                    prop.updateStatus(ESConstants.ErrorCodes.ERROR_COPYING_JRE_FILES.getError());
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_JRE_FILES.getError());
                }
            }
            boolean setJavaHome = setJavaHome(prop);
            if (!setJavaHome) {
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_INVALID_JAVA_HOME.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_INVALID_JAVA_HOME.getError());
            }
            // A failed install may mean the service already exists from an earlier attempt. If the
            // status query finds it STOPPED or RUNNING, it is removed and installed once more. Any
            // other reply, including not installed or START_PENDING, ends with
            // ERROR_INSTALLING_SERVICE.
            boolean serviceInstalled = installService(prop);
            if (!serviceInstalled) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if(!serviceStatus.getString("STATUS").equalsIgnoreCase("Success")){
                    prop.updateStatus(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                }
                if (!serviceStatus.getString("MESSAGE").equals("STOPPED") && !serviceStatus.getString("MESSAGE").equals("RUNNING")) {
                    prop.updateStatus(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                }
                // The uninstall result is not checked; the second install decides.
                uninstallService(prop);
                serviceInstalled = installService(prop);
                if(!serviceInstalled){
                    prop.updateStatus(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                }
            }

            // A failure to set auto-start is only logged and does not stop the installation.
            if (!autoStartService(prop)) {
                logger.log(Level.INFO, "AutoStart elasticsearch service setting failed to set.");
            }
            // When the start command fails, a START_PENDING state still counts as success.
            // Otherwise handleException runs elasticsearch directly to read a startup error such
            // as too little heap, and its message becomes the returned error.
            boolean serviceStarted = startServer(prop);
            if (!serviceStarted) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if(!serviceStatus.getString("STATUS").equalsIgnoreCase("Success")){
                    prop.updateStatus(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                }
                if(serviceStatus.getString("MESSAGE").equals("START_PENDING")){
                    prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
                    return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.waiting_fornode_tobelive");
                }
                JSONObject resp = handleException(prop);
                if(!resp.getString("STATUS").equalsIgnoreCase("Success")){
                    prop.updateStatus(resp.getString("MESSAGE"));
                    return ESClusterUtil.responseBuilder("Failed", resp.getString("MESSAGE"));
                }
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
            }
            prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
            // Data sharing is turned on only on this successful path.
            ClusterConfigHandler.updateDataSharing(true);
            return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.waiting_fornode_tobelive");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * Stops and uninstalls the service without checking either result, so a node whose service is
     * already gone can still be deleted. The remote folders are removed before the database row.
     * After both succeed, the node is taken off the exclusion list and the routing allocation
     * exclude setting is applied again.
     */
    @Override
    public JSONObject deleteNode(NodeConfiguration prop) throws Exception {
        stopServer(prop);
        uninstallService(prop);
        boolean isNodeDeleted = deleteNodeWin(prop);
        if (!isNodeDeleted) {
            prop.updateStatus(ESConstants.ErrorCodes.ERROR_DELETING_NODE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DELETING_NODE.getError());

        }
        boolean isNodeDeletedFromDB = prop.deleteFromDatabase();
        if (!isNodeDeletedFromDB) {
            prop.updateStatus(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DELETE_DATABASE.getError());
        }
        ClusterConfigHandler.removeNodeTobeExcluded(prop.getNodeName());
        ClusterConfigHandler.applyRoutingAllocationExcludeSetting();
        return ESClusterUtil.responseBuilder("Success");

    }

    /**
     * Starts an installed service. If the start command fails, a status query decides what
     * happens: START_PENDING counts as started, RUNNING is stopped first, and a STOPPED service
     * goes straight to one more start. If that retry fails, handleException runs for its
     * diagnostic, but the last status recorded and the error returned are both
     * ERROR_STARTING_SERVICE_RESTART.
     */
    @Override
    public JSONObject startServerFun(NodeConfiguration prop) throws Exception {
        if (!autoStartService(prop)) {
            logger.log(Level.SEVERE, "AutoStart elasticsearch service setting failed to set.");
        }
        if (!startServer(prop)) {
            JSONObject serviceStatus = checkServiceStatus(prop);
            if(!serviceStatus.getString("STATUS").equalsIgnoreCase("Success")){
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
            }
            if(serviceStatus.getString("MESSAGE").equals("START_PENDING")){
                prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
                return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.waiting_fornode_tobelive");
            }
            // A service reported RUNNING after a failed start is stopped, so the retry begins from
            // a stopped service.
            if(serviceStatus.getString("MESSAGE").equals("RUNNING")){
                stopServer(prop);
            }
            if(!startServer(prop)){
                JSONObject resp = handleException(prop);
                if(!resp.getString("STATUS").equalsIgnoreCase("Success")){
                    prop.updateStatus(resp.getString("MESSAGE"));
                }
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
            }

        }

        prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Stops the service first and only then sets its start type to disabled, so a host restart
     * will not bring it back. A failure to disable is logged, but the answer is still Success.
     */
    @Override
    public JSONObject stopServerFun(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.elasticsearch.node.loading_stopingesservice");
        if (!stopServer(prop)) {
            prop.updateStatus(ESConstants.ErrorCodes.ERROR_STOPPING_SERVICE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STOPPING_SERVICE.getError());
        }
        if (!removeAutoStartService(prop)) {
            logger.log(Level.SEVERE, "removing AutoStart elasticsearch service setting failed to set.");
        }
        prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tostop");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Compares the submitted settings with those stored for the same host name and applies up to
     * three changes in a fixed order: credentials, install directory, TCP port. Credentials go
     * first so the later remote commands run with the new ones. Each applied change sets flag, and
     * with no change the answer is Failed with nothingtochange. Any failing step returns at once
     * and leaves the earlier steps applied.
     */
    @Override
    public JSONObject editConfiguration(NodeConfiguration newProp) throws Exception {

        NodeConfiguration oldProp = NodeHandler.getNodeProperties(newProp.getHostName());
        JSONObject changedprop = newProp.getChangedProperties(oldProp);
        boolean flag = false;

        if (changedprop.getBoolean("IS_CREDENTIAL_CHANGED")) {
            logger.log(Level.INFO, "Credentials changed.");
            // New credentials are checked against the host before they are stored.
            JSONObject status = verifyCredentials(newProp);
            if (!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            status = newProp.updateCredentialsInDB();
            if (!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            flag = true;
        }
        if (changedprop.getBoolean("IS_DESTINATION_CHANGED")) {
            try {
                logger.log(Level.INFO, "destinationChanged changed.");
                ESHandler.flushShards();
                // temp refers to the same object as oldProp, so the new user name and password
                // also stay on oldProp for the rollback calls further down.
                if (changedprop.getBoolean("IS_CREDENTIAL_CHANGED")) {
                    NodeConfiguration temp = oldProp;
                    temp.setUserName(newProp.getUserName());
                    temp.setPassword(newProp.getPassword());
                    stopServer(temp);
                    uninstallService(temp);

                } else {
                    stopServer(oldProp);
                    uninstallService(oldProp);
                }

                // Paths that contain a space are wrapped in escaped quotes so each reaches xcopy
                // as a single argument through the remote command.
                String oldDir, newDir;
                if (oldProp.getDirectory().contains(" ")) {
                    oldDir = "\\\"" + (oldProp.getDirectory().substring(0, oldProp.getDirectory().length() - 1)) + "\\ES" + "\\\"";
                } else {
                    oldDir = (oldProp.getDirectory().substring(0, oldProp.getDirectory().length() - 1)) + "\\ES";
                }
                if (newProp.getDirectory().contains(" ")) {
                    newDir = "\\\"" + (newProp.getDirectory().substring(0, newProp.getDirectory().length() - 1)) + "\\ES" + "\\\"";
                } else {
                    newDir = newProp.getDirectory() + "\\ES";
                }
                // xcopy runs on the remote host itself. It copies the whole ES tree with
                // subfolders (/e /s), treats the target as a folder (/i), overwrites without a
                // prompt (/Y), continues past errors (/C) and does not list file names (/q). Any
                // non-zero exit ends with ERROR_CHANGING_DIR before anything is deleted.
                ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(newProp.getHostNameWithDomain(), newProp.getUserName(), newProp.getPassword(), " xcopy " + oldDir + " " + newDir + " /e /i /Y /C /s /q");
                logger.log(Level.INFO, response.toString());
                int status = response.getProcessStatus();
                String result = "";
                if (status != 0) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_CHANGING_DIR.getError());
                }
                // The config is regenerated from the new settings and copied over the one that
                // came along in the xcopy.
                if (!ESClusterUtil.createESConfigFile(newProp)) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());

                }
                if (!copyConfigFile(newProp)) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());

                }

                // If the service cannot be installed at the new location, it is installed, set to
                // auto-start and started again at the old location. If even that install fails,
                // the new copy is removed. Either way the answer is
                // FAILED_INSTALLING_NEW_LOCATION.
                if (!installService(newProp)) {
                    uninstallService(newProp);
                    if (installService(oldProp)) {
                        autoStartService(oldProp);
                        if (!startServer(oldProp)) {
                            oldProp.updateStatus(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                        }
                    } else {
                        logger.log(Level.SEVERE,"Failed to install the service in ther previous location too. Try after restarting");
                        deleteNodeWin(newProp);
                    }
                    return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.FAILED_INSTALLING_NEW_LOCATION.getError());
                }
                if (!autoStartService(newProp)) {
                    logger.log(Level.SEVERE, "AutoStart elasticsearch service setting failed to set.");
                }
                // A start failure at the new location rolls back the same way, but the new copy is
                // deleted only when the old service reinstalls.
                if (!startServer(newProp)) {
                    uninstallService(newProp);
                    if (installService(oldProp)) {
                        autoStartService(oldProp);
                        if (!startServer(oldProp)) {
                            oldProp.updateStatus(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                        }
                        deleteNodeWin(newProp);
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FAILED_STARTING_NEW_LOCATION.getError());
                    }
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FAILED_STARTING_NEW_LOCATION.getError());
                }
                // The old folder is deleted only after the new service has started. A failure to
                // delete is just logged, and the new directory is still stored.
                if (!deleteNodeWin(oldProp)) {
                    logger.log(Level.SEVERE, "failed to remove old location");
                }
                newProp.updateDB("DIRECTORY", newProp.getDirectory());
                flag = true;

            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_CHANGING_DIR.getError());
            } finally {
                // finally runs on every path, including the early returns above, so ESHandler.init
                // is called after each attempted move.
                ESHandler.init();
            }
        }
        if (changedprop.getBoolean("IS_TCP_PORT_CHANGED")) {
            logger.log(Level.INFO, "TCP  POrt  changed.");
            // checkTCPPort decides which port to use and returns it under Port, replacing the
            // submitted value. updateStaticSettings then writes it into the config and restarts
            // the node, and the database is updated only once that succeeds.
            JSONObject resp = newProp.checkTCPPort();
            newProp.updateStatus("ads.elasticsearch.node.loading_changingport");
            if (!resp.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return ESClusterUtil.responseBuilder("Failed", resp.get("MESSAGE").toString());
            }
            newProp.setTcpPort(resp.getInt("Port"));
            JSONObject status = updateStaticSettings(newProp);
            if (!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            newProp.updateDB("TCP_PORT", Integer.valueOf(newProp.getTcpPort()));
            flag = true;
        }
        if (flag) {
            logger.log(Level.INFO, "Configuration Edited.");
            return ESClusterUtil.responseBuilder("Success");
        } else {
            logger.log(Level.INFO, "No change in Configuration .");
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.nothingtochange");
        }
    }

    /**
     * Tests the credentials by running an empty cmd /c on the host; success needs a zero exit and
     * the remote-service connection banner in the output. A thrown exception maps to
     * connectionRefused, while a non-zero exit or a missing banner both map to
     * AUTHENTICATION_FAILED.
     */
    @Override
    public JSONObject verifyCredentials(NodeConfiguration prop) throws Exception {
        ProcessResponse response = null;
        try {
            response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), " cmd /c ");
        } catch (Exception e) {
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
        }
        logger.log(Level.INFO, response.toString());
        int status = response.getProcessStatus();
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
            if (!result.contains("Initiating Connection to Remote Service . . .  Ok")) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError());
            }
            return ESClusterUtil.responseBuilder("Success");
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError());
    }

    /**
     * Rewrites elasticsearch.yml while the service is stopped, then starts the service again. The
     * file is generated before the stop, so a generation failure leaves the running node
     * untouched; the result of the stop itself is not checked. On a failed start, handleException
     * runs and the status is set through the overload with the leading 4, and the answer is
     * ERROR_STARTING_SERVICE.
     */
    @Override
    public JSONObject updateStaticSettings(NodeConfiguration prop) throws Exception {
        if (!ESClusterUtil.createESConfigFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());

        }
        stopServer(prop);

        if (!copyConfigFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
        }

        if (!autoStartService(prop)) {
            logger.log(Level.SEVERE, "AutoStart elasticsearch service setting failed to set.");
        }
        if (!startServer(prop)) {
            JSONObject resp = handleException(prop);
            if(!resp.getString("STATUS").equalsIgnoreCase("Success")){
                prop.updateStatus(4,ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
            }
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Clears what an earlier attempt left behind by stopping and uninstalling the service. Status
     * updates are switched off for those two calls and back on afterwards. It then validates the
     * properties again and runs the full addNode, or stores a validation failure as the status and
     * returns it unchanged.
     */
    @Override
    public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.elasticsearch.node.loading_retrying_installation");
        prop.setUpdateStatus(false);
        stopServer(prop);
        uninstallService(prop);
        prop.setUpdateStatus(true);
        JSONObject validateProperties = ESClusterUtil.validateProperties(prop, this);
        if(!validateProperties.getString("STATUS").equalsIgnoreCase("Success")){
            prop.updateStatus(validateProperties.getString("MESSAGE"));
            return validateProperties;
        }else{
            return addNode(prop);
        }
    }

    /**
     * Regenerates jvm.options, copies it into ES\config and starts the service. No stop is issued
     * here, and a failed start returns ERROR_STARTING_SERVICE.
     */
    @Override
    public JSONObject updateJVMOptions(NodeConfiguration prop) throws Exception {
        if (!ESClusterUtil.createJVMOptionFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_JVM_CONFIG_FILE.getError());
        }
        if (!copyJVMConfigFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_JVM_CONFIG_FILES.getError());
        }
        if (!startServer(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Copies jvm.options from the temp folder under the local ES path into the node's ES/config
     * folder, addressing the host by its plain host name; only a zero exit counts as success.
     */
    public Boolean copyJVMConfigFile(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.elasticsearch.node.copying_jvmconfigfile");
        ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.copyDirectoryToRemoteHost(prop.getHostName(), prop.getUserName(), prop.getPassword(), ESUtils.getESPath() + File.separator + File.separator + "temp" + File.separator + "jvm.options", prop.getDirectory()+ "/ES/config" , "");
        if (response.getProcessStatus() != 0) {
            logger.log(Level.SEVERE, "Copying jvm.option files failed");
            return false;
        }
        return true;
    }

    /**
     * Asks the remote java for its system properties and reads java.specification.version from the
     * output. For a line java.specification.version = 11, the text is cut at that key and split on
     * spaces, so element 2 is 11 plus a line break, which trim removes. A compatible version
     * writes the remote JAVA_HOME into the Windows script, and an incompatible one writes an empty
     * value. If the key is absent, indexOf gives -1, substring throws, and the catch returns
     * false.
     */
    @Override
    public boolean javaCompatibilityCheck(NodeConfiguration prop) throws Exception {
        try {
            prop.updateStatus("ads.elasticsearch.node.checking_java");

            ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), " java -XshowSettings:properties -version ");
            logger.log(Level.INFO, response.toString());
            response.getProcessStatus();

            String javaResult = "", javaHome = "";
            javaResult = response.getOutputstream();

            String version;
            version = javaResult.substring(javaResult.indexOf("java.specification.version")).split(" ")[2].replace("\"", "").trim();
            version = ESJavaVersionChecker.trimVersion(version);

            if (ESJavaVersionChecker.checkVersion(version)) {
                logger.info("Java version =" + version + " Compatible");
                javaHome = ESClusterUtil.getRemoteMachineJavaHome(javaResult);
                ESClusterUtil.editElasticsearchScriptFile(javaHome, "Windows");
                return true;

            } else {
                logger.log(Level.SEVERE, "Java version  Incompatible");
                ESClusterUtil.editElasticsearchScriptFile( "", "Windows");
                
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Compares the bit width of the local JVM with that of the remote OS. os.arch is reduced to a
     * width: x86 ends in 86 and becomes 32bit, while amd64 keeps its last two characters and
     * becomes 64bit. requireJre is set only when this machine runs Windows and either the widths
     * match or a 32bit side meets a 64bit host. A 64bit local JVM with a 32bit host records
     * JRE_NOT_COMPATIBLE, and exceptions return false without a status.
     */
    @Override
    public boolean checkProductJRECompatibility(NodeConfiguration prop) {
        String architecture = System.getProperty("os.arch");
        architecture = (architecture.endsWith("86") ? "32" : architecture.substring(architecture.length() - 2)) + "bit";
        try {
            String remoteMachineArch = getArchitecture(prop);
            if (ESUtils.isWindowsOS() && (architecture.equalsIgnoreCase(getArchitecture(prop)) || (architecture.equalsIgnoreCase("32bit") && remoteMachineArch.equalsIgnoreCase("64bit")))) {
                prop.setRequireJre(true);
                return true;
            } else {
                prop.updateStatus(3, ESConstants.ErrorCodes.JRE_NOT_COMPATIBLE.getError());
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Runs three remote commands in order. A cd into the ES folder that returns the zero marker
     * means an earlier install is present, and the check fails with FILES_PRESENT_ALREADY; any
     * other reply lets it continue. A mkdir of the test folder, which deleteNodeWin later removes,
     * fails the check on Access is denied. The final cd into the directory decides the rest:
     * Access is denied fails, the zero marker passes, and anything else gives
     * ERROR_DISPLAY_INVALID_DIR.
     */
    @Override
    public JSONObject checkFolderPermission(NodeConfiguration prop) {
        ProcessResponse response = null;
        try {
            response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommandWithEnglish(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "cd " + (prop.getDirectory().contains(" ") ? "\\\"" + prop.getDirectory() + "ES" + "\\\"" : prop.getDirectory()+"ES"));
            if (response.getOutputstream().contains("The system cannot find the path specified") || response.getErrorstream().contains("The system cannot find the path specified")) {
                logger.info("ES folder was not present");
            } else {
                if(response.getOutputstream().contains("Remote command returned 0(0x0)") || response.getErrorstream().contains("Remote command returned 0(0x0)"))
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FILES_PRESENT_ALREADY.getError());
            }
            response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommandWithEnglish(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "mkdir " +(prop.getDirectory().contains(" ") ? "\\\""+ prop.getDirectory() +  "test" +"\\\"" : prop.getDirectory() + "test"));
            if (response.getOutputstream().contains("Access is denied") || response.getErrorstream().contains("Access is denied")) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ACCESS_DENIED_FOR_DIR.getError());
            }
            response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommandWithEnglish(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "cd " + (prop.getDirectory().contains(" ") ? "\"" + prop.getDirectory() + "\"" : prop.getDirectory()));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
        }
        if (response.getOutputstream().contains("Access is denied") || response.getErrorstream().contains("Access is denied")) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ACCESS_DENIED_FOR_DIR.getError());
        }
        
        if (response.getOutputstream().contains("Remote command returned 0(0x0)") || response.getErrorstream().contains("Remote command returned 0(0x0)")) {
            return ESClusterUtil.responseBuilder("Success");
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR.getError());
    }

    /**
     * Pings this server's host name from the remote host and compares the reply with the address
     * read from the node.local.ip property. The check fails unless some stream contains Lost = 0,
     * meaning no packet was lost. It also fails unless a stream names that address. The
     * unreachable test alone triggers only when both streams carry the message, because && binds
     * tighter than ||.
     */
    @Override
    public JSONObject checkIPConfig(NodeConfiguration prop) throws Exception {
        ProcessResponse response = null;
        String ipUsedForElasticsearch = ESUtils.getESProperty("node.local.ip");
        try {
            response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "ping " + ESClusterUtil.getLocalHostName());
            logger.fine(response.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
        }
        if (!response.getOutputstream().contains(" Lost = 0") && !response.getErrorstream().contains(" Lost = 0")) {
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.destination_not_looking_for_correct_ip_retry");
        }
        if (!response.getOutputstream().contains(ipUsedForElasticsearch) && !response.getErrorstream().contains(ipUsedForElasticsearch)
                || (response.getOutputstream().contains("Destination host unreachable") && response.getErrorstream().contains("Destination host unreachable"))) {
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.destination_not_looking_for_correct_ip_retry");
        }
        return ESClusterUtil.responseBuilder("Success");

    }

    /**
     * Reinstalls and restarts the service from files already in place, using installSevice and
     * without copying or building anything. Unlike addNode, an existing service is removed and
     * reinstalled only when it is STOPPED. After the first status check, those install failures
     * return without recording a status. The start handling then follows addNode.
     */
    @Override
    public JSONObject revert(NodeConfiguration prop) {
        try {
            boolean serviceInstalled = installSevice(prop);
            if (!serviceInstalled) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if(!serviceStatus.getString("STATUS").equalsIgnoreCase("Success")){
                    prop.updateStatus(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                }
                if (!serviceStatus.getString("MESSAGE").equals("STOPPED")) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                }
                uninstallService(prop);
                serviceInstalled = installSevice(prop);
                if(!serviceInstalled){
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
                }
            }

            if (!autoStartService(prop)) {
                logger.log(Level.INFO, "AutoStart elasticsearch service setting failed to set.");
            }
            boolean serviceStarted = startServer(prop);
            if (!serviceStarted) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if(!serviceStatus.getString("STATUS").equalsIgnoreCase("Success")){
                    prop.updateStatus(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                }
                if(serviceStatus.getString("MESSAGE").equals("START_PENDING")){
                    prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
                    return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.waiting_fornode_tobelive");
                }
                JSONObject resp = handleException(prop);
                if(!resp.getString("STATUS").equalsIgnoreCase("Success")){
                    prop.updateStatus(resp.getString("MESSAGE"));
                    return ESClusterUtil.responseBuilder("Failed", resp.getString("MESSAGE"));
                }
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
            }
            prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
            ClusterConfigHandler.updateDataSharing(true);
            return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.waiting_fornode_tobelive");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
        
    }

    /**
     * Copies the local ES distribution into the directory's ES folder, skipping entries named in
     * the exclude list file. On a non-zero exit, the error stream chooses the status: system error
     * 53 gives the invalid-directory code, Insufficient disk space gives INSUFFICIENT_SPACE, and
     * anything else gives the generic copy error.
     */
    private boolean copyESFolder(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.elasticsearch.node.copying_esfolder");
        ProcessResponse copyResponse = com.calvodex.ads.fw.agent.installation.WindowsHandler.copyDirectoryToRemoteHost(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), ESUtils.getESPath(), prop.getDirectory() + "ES\\", ESClusterUtil.getExcludeListFile());
        if (copyResponse.getProcessStatus() != 0) {
            logger.severe("Copying Files Failed " + copyResponse.toString());
            if (copyResponse.getErrorstream().contains("System error 53 has occurred")) {
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_COPYING_FILES_INVALID_DIR.getError());
            }else if (copyResponse.getErrorstream().contains("Insufficient disk space")) {
                prop.updateStatus(ESConstants.ErrorCodes.INSUFFICIENT_SPACE.getError());
            }
            else {
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_COPYING_FILES.getError());
            }
            return false;
        }
        logger.info("Copying Files success");
        return true;
    }

    /**
     * Copies elasticsearch.yml from the local config\temp folder into ES\config on the host, and
     * only a zero exit counts. It records only a progress status, so callers record the failure
     * themselves.
     */
    private boolean copyConfigFile(NodeConfiguration prop) throws Exception {
         prop.updateStatus("ads.elasticsearch.node.copying_config_file");
        ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.copyDirectoryToRemoteHost(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), ESUtils.getESPath() + File.separator + "config" + File.separator + "temp" + File.separator + "elasticsearch.yml", prop.getDirectory() + "ES" + "\\config\\", "");
        logger.info("Config file copy exit code:" + response.getProcessStatus());
        return response.getProcessStatus() == 0;
    }

    /**
     * Copies the folder at JRE_FOLDER_PATH into ES\jre, the folder setJavaHome then points
     * JAVA_HOME at; only a zero exit counts.
     */
    private Boolean copyJreFolder(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.elasticsearch.node.copying_jre_folder");
        ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.copyDirectoryToRemoteHost(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), ESConstants.JRE_FOLDER_PATH, prop.getDirectory() + "ES\\jre", "");
        logger.info("Copying Jre files  exitCode : " + response.getProcessStatus());

        return response.getProcessStatus() == 0;
    }

    /**
     * Runs the install action of WindowsActionHandler.bat and reads the output stream on a zero
     * exit, otherwise the error stream. A missing-Java message records ERROR_INVALID_JAVA_HOME,
     * and text without Success records ERROR_INSTALLING_SERVICE. The match is case-sensitive, so
     * only Success with that capitalisation passes.
     */
    private Boolean installService(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.elasticsearch.node.loading_installingESservice");
        String commandToExec = getCommandtoExec(prop, "install");
        ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
        logger.log(Level.INFO, response.toString());
        int status = response.getProcessStatus();
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }
        if (result.contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) {
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_INVALID_JAVA_HOME.getError());
            return false;
        }

        if (!result.contains("Success")) {
            logger.log(Level.SEVERE, "InstallService Failed ");
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
            return false;
        }

        return true;
    }

    /**
     * Sets JAVA_HOME machine-wide with setx -m to the ES\jre folder, and only when the JRE was
     * copied. Success is either the saved-value message, compared ignoring case, or a zero exit
     * with empty output.
     */
    private boolean setJavaHome(NodeConfiguration prop) throws Exception {
        if (!prop.getRequireJre()) {
            return true;
        }
        String commandToExec = "cmd /c setx -m JAVA_HOME " + prop.getDirectory() + "ES" + File.separator + "jre";

        ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
        logger.log(Level.INFO, response.toString());
        int status = response.getProcessStatus();
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }
       
        if (result.equalsIgnoreCase(("SUCCESS: Specified value was saved.")) || (status==0 && result.isEmpty())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Queries the service elasticsearch-service-x64 and maps the reply to a Success JSON whose
     * MESSAGE is one state: not installed, RUNNING, STOPPED or START_PENDING, tested in that order
     * against both streams. No response, an exception, or none of these texts gives Failed with
     * the not-installed message. Callers that read only MESSAGE therefore see the same text in
     * both cases.
     */
    private static JSONObject checkServiceStatus(NodeConfiguration prop) {
        ProcessResponse response = null;
        try {
            response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "SC query elasticsearch-service-x64");
            logger.info("ES Service install status :  " + response.getProcessStatus());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        if (response != null) {
            if (response.getOutputstream().contains("The specified service does not exists as an installed service") || response.getErrorstream().contains("The specified service does not exists as an installed service")) {
                return ESClusterUtil.responseBuilder("Success", "The specified service does not exists as an installed service");
            } else if (response.getOutputstream().contains("RUNNING") || response.getErrorstream().contains("RUNNING")) {
                return ESClusterUtil.responseBuilder("Success", "RUNNING");
            } else if (response.getOutputstream().contains("STOPPED") || response.getErrorstream().contains("STOPPED")) {
                return ESClusterUtil.responseBuilder("Success", "STOPPED");
            }else if(response.getOutputstream().contains("START_PENDING") || response.getErrorstream().contains("START_PENDING")){
                return ESClusterUtil.responseBuilder("Success", "START_PENDING");
            }
        }

        return ESClusterUtil.responseBuilder("Failed", "The specified service does not exists as an installed service");
    }

    /**
     * Runs the remove action and reads only the output stream, where Success means removed.
     * Exceptions are caught and logged, so callers get false and never an exception.
     */
    private Boolean uninstallService(NodeConfiguration prop) {
        try {

            String commandToExec = getCommandtoExec(prop, "remove");

            ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString());
            int status = response.getProcessStatus();
            String result = "";
            result = response.getOutputstream();
            logger.severe("UnInstallService service   Status " + status);
            if (!result.contains("Success")) {
                logger.severe("UnInstallService failed " + status);
                return false;
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while Uninstalling service: ", ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Sets the service to start automatically through SC against the host. The reply must contain
     * upper-case SUCCESS, read from the output stream on a zero exit and from the error stream
     * otherwise.
     */
    private boolean autoStartService(NodeConfiguration prop) throws Exception {
        ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "SC \\\\" + prop.getHostName() + " CONFIG elasticsearch-service-x64 start= auto");
        logger.log(Level.INFO, response.toString());
        int status = response.getProcessStatus();
        String result = "";
        if (status == 0) {
            result = response.getOutputstream();
        } else {
            result = response.getErrorstream();
        }

        if (!result.contains("SUCCESS")) {
            logger.log(Level.SEVERE, "auto start Service Setting Failed ");
            return false;
        }
        return true;
    }

    /**
     * Runs the start action and accepts only the text has been started, in the stream chosen by
     * exit code. Exceptions become false, which callers treat the same as a refused start.
     */
    public Boolean startServer(NodeConfiguration prop) {
        try {
            prop.updateStatus("ads.elasticsearch.node.starting_esservice");
            String commandToExec = getCommandtoExec(prop, "start");
            ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString());
            int status = response.getProcessStatus();
            String result = "";
            if (status == 0) {
                result = response.getOutputstream();
            } else {
                result = response.getErrorstream();
            }
            if (!result.contains("has been started")) {
                logger.log(Level.SEVERE, "starting Failed ");
                return false;
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  starting server: ", ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Builds the WindowsActionHandler.bat call for an action. For the directory C:\My Data\ and
     * the action start, the result is "C:\My Data\ES\bin\WindowsActionHandler.bat" start; a path
     * without a space stays unquoted.
     */
    private String getCommandtoExec(NodeConfiguration prop, String action) {
        String commandToExec = prop.getDirectory()  + "ES\\bin\\WindowsActionHandler.bat";
        if (commandToExec.contains(" ")) {
            commandToExec = "\"" + commandToExec + "\"";
        }
        commandToExec += " " + action;
        return commandToExec;
    }

    /**
     * Runs elasticsearch directly instead of through the service so its startup output can be
     * read. Too little heap returns ERROR_STARTING_SERVICE_INSUFFICIENT_HEAP, and a missing Java
     * binary records ERROR_INVALID_JAVA_HOME as the status. Every other path, exceptions included,
     * returns Failed with ERROR_STARTING_SERVICE, so its STATUS is never Success.
     */
    private JSONObject handleException(NodeConfiguration prop) {
        String commandToExec;
        try {
            prop.updateStatus("ads.elasticsearch.node.starting_esservice");
            commandToExec = prop.getDirectory()  + "ES\\bin\\elasticsearch";
            if (commandToExec.contains(" ")) {
                // A path with a space is wrapped in doubled quotes here, where getCommandtoExec
                // uses single ones.
                commandToExec = "\"\"" + commandToExec + "\"\"";
            }
            ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString(), response.getProcessStatus());
            String result = "";
            result = response.getOutputstream();
            if(result.contains("Could not reserve enough space for object heap")){
                logger.log(Level.SEVERE, "Could not reserve enough space for object heap");
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_INSUFFICIENT_HEAP.getError());
            }
            if(result.contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")){
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_INVALID_JAVA_HOME.getError()); 
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  starting server: ", ex.getLocalizedMessage());
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
    }

    /**
     * Runs the stop action and accepts has been stopped in the chosen stream. Otherwise a status
     * query decides: STOPPED or the not-installed message counts as stopped. Because
     * checkServiceStatus also uses that message when the query fails, an unanswered query counts
     * as stopped too.
     */
    public boolean stopServer(NodeConfiguration prop) {
        String commandToExec;
        try {
            prop.updateStatus("ads.elasticsearch.node.loading_stopingesservice");
            commandToExec = getCommandtoExec(prop, "stop");
            ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString(), response.getProcessStatus());
            String result = "";

            int status = response.getProcessStatus();
            if (status == 0) {
                result = response.getOutputstream();
            } else {
                result = response.getErrorstream();
            }

            if (result.contains("has been stopped")) {
                return true;
            }
            JSONObject serviceStatus = checkServiceStatus(prop);
            if (serviceStatus.getString("MESSAGE").equals("STOPPED")||(serviceStatus.getString("MESSAGE").contains("The specified service does not exists as an installed service"))) {
                return true;
            }

            logger.log(Level.SEVERE, "Stopping Failed ");
            return false;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  Stopping server: ", ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Removes with rd /s /q the ES folder and the test folder that checkFolderPermission creates.
     * Each path drops the directory's last character and appends the folder name, then every
     * backslash is doubled and a trailing pair is added, so C:\Data\ becomes C:\\Data\\ES\\. The
     * first removal is not checked. The method returns true only when the second call returns
     * null, and false for any response object or exception.
     */
    private boolean deleteNodeWin(NodeConfiguration prop) {
        try {
            String directory = ((prop.getDirectory().substring(0, prop.getDirectory().length() - 1)) + "\\ES").replace("\\", "\\\\") + "\\\\";
            if (directory.contains(" ")) {
                directory = "\\\"" + directory + "\\\"";
            }
            com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommandWithPageCode(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "rd /s /q " +directory, Boolean.FALSE,Boolean.TRUE,ENGLISH_PAGE_CODE);
            directory = ((prop.getDirectory().substring(0, prop.getDirectory().length() - 1)) + "\\test").replace("\\", "\\\\") + "\\\\";
            if (directory.contains(" ")) {
                directory = "\\\"" + directory + "\\\"";
            }
            ProcessResponse response1 = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommandWithPageCode(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "rd /s /q " +directory, Boolean.FALSE,Boolean.TRUE,ENGLISH_PAGE_CODE);
            
            if (response1 == null) {
                return true;
            }
            logger.log(Level.SEVERE, "deleting failed ");

            return false;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception deleting failed ", ex);
            return false;
        }
    }

    /**
     * Sets the service start type to disabled through SC. Success means the output stream contains
     * Success, whatever the exit code.
     */
    private boolean removeAutoStartService(NodeConfiguration prop) throws Exception {
        ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "SC \\\\" + prop.getHostName() + " CONFIG elasticsearch-service-x64 start= disabled");
        logger.fine(" removing autostart service" + response.toString());
        response.getProcessStatus();
        String result = "";
        result = response.getOutputstream();
        if (!result.contains("Success")) {
            logger.log(Level.SEVERE, "Remove AutoStart Service Failed ");
            return false;
        }
        return true;
    }

    /**
     * Reads the remote OS bit width from wmic. For output containing 64-bit, the two characters
     * before -bit plus -bit itself are cut out and the hyphen removed, giving 64bit to compare
     * with the local value. Output without -bit makes indexOf return -1, and substring then
     * throws.
     */
    public static String getArchitecture(NodeConfiguration prop) throws Exception {
        ProcessResponse response = null;
        response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), "wmic os get osarchitecture");
        logger.log(Level.INFO, response.toString());
        response.getProcessStatus();
        String result = "";

        result = response.getOutputstream();

        String architecture =  result.substring((result.indexOf("-bit") - 2), (result.indexOf("-bit") + 4)).replace("-", "");
        return architecture;
    }

    /**
     * Install variant used by revert: it sends the command through executeRemoteCommandWithEnglish
     * and reads only the output stream. Before the general Success check, it also reports a
     * service still marked for deletion as SERVICE_MARKED_FOR_DELETION.
     */
    private Boolean installSevice(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.elasticsearch.node.loading_installingESservice");
        String commandToExec = getCommandtoExec(prop, "install");
        ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommandWithEnglish(prop.getHostNameWithDomain(), prop.getUserName(), prop.getPassword(), commandToExec);
        logger.log(Level.INFO, response.toString());
        response.getProcessStatus();
        String result = "";

        result = response.getOutputstream();

        if (result.contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) {
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_INVALID_JAVA_HOME.getError());
            return false;
        }
        
        if (result.contains("The specified service has been marked for deletion")) {
            logger.log(Level.SEVERE,"Previous service is marked for deletion.Try after restarting machine ");
            prop.updateStatus(3, ESConstants.ErrorCodes.SERVICE_MARKED_FOR_DELETION.getError());
            return false;
        }

        if (!result.contains("Success")) {
            logger.log(Level.SEVERE, "InstallService Failed ");
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE.getError());
            return false;
        }

        return true;
    }

   
}
