/*
 * Installs and manages an ES node on a remote Linux host over SSH. It covers pre-install checks of
 * the host, copying the files, starting and stopping the node, editing its settings, moving it to
 * a new directory and removing it. Every remote step opens its own session through createSession
 * and closes it in a finally block through destroySession, so no connection outlives a single
 * helper call. State is shared only through the static logger, the local ES folder whose files are
 * built and then copied, and the NodeConfiguration passed in, whose status is updated as each step
 * runs. Public operations return JSON built by ESClusterUtil.responseBuilder, holding "Success" or
 * "Failed" and a message key. Directory and user values are wrapped by quoteShellArgument wherever
 * they are placed in the shell commands built here.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESJavaVersionChecker;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <code>LinuxHandler</code> is an common handler for supported Linux handler which is responsible for
 * addition of new Node in machine, starting and shutdown of currently added node and 
 * removing of old nodes.
 */

public class LinuxHandler implements BaseOSHandler {

    /**
     * Shared by the static and instance methods. Its output goes to the logger registered under
     * the name "ESLogger".
     */
    public static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Connects on port 22 with the host, user and password from the configuration. If the
     * constructor throws, the provider is still null and destroySession does nothing. If connect
     * throws, the provider is disconnected before the exception is rethrown, so callers get either
     * a connected provider or an exception.
     */
    private static SSHConnectionProvider createSession(NodeConfiguration prop) throws Exception {
        SSHConnectionProvider connectionProvider = null;
        try {
            connectionProvider = new SSHConnectionProvider(prop.getHostName(), prop.getUserName(), prop.getPassword(), 22);
            connectionProvider.connect();
        } catch(Exception e) {
            destroySession(connectionProvider);
            throw e;
        }
        return connectionProvider;

    }
    /**
     * Makes the value one literal shell word. It wraps the value in single quotes and replaces
     * each embedded quote with '\'' (close, escaped quote, reopen). For example, O'Neil becomes
     * 'O'\''Neil'. String.valueOf turns null into the text null before quoting.
     */
    private static String quoteShellArgument(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Tolerates null so finally blocks can call it even when createSession threw before the
     * variable was assigned.
     */
    private static void destroySession(SSHConnectionProvider connectionProvider) {
        if (connectionProvider != null) {
            connectionProvider.disconnect();
        }
    }

    /**
     * Installs a node in a fixed order: build the config, write the crontab line file, copy the ES
     * folder, copy the config, copy the JRE if required, start, then install the crontab entry.
     * Each hard failure returns at once. Folder-copy and start failures set no status here because
     * copyESFolder and startServer record their own.
     */
    @Override
    public JSONObject addNode(NodeConfiguration prop) {

        boolean isConfigFileBuilt = ESClusterUtil.createESConfigFile(prop);
        if (!isConfigFileBuilt) {
            prop.updateStatus(ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
        }
        
        // A crontab file failure is not fatal. buildCrontabSettingFile returns false on an
        // IOException, and that result is ignored here, so the install goes on without the reboot
        // entry.
        try {
            buildCrontabSettingFile(prop);
        } 
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.SEVERE, "Failed to create the crontab file");
        }
        boolean eSfolderCopied = copyESFolder(prop);
        if (!eSfolderCopied) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_FILES.getError());
        }
        boolean configFileCopied = copyConfigFile(prop);
        if (!configFileCopied) {
            prop.updateStatus(ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
        }
        // requireJre is set to true by checkProductJRECompatibility. Only then is the bundled JRE
        // copied next to the ES folder.
        if(prop.getRequireJre()){
           boolean jreFolderCopied = copyJreFolder(prop);
           if(!jreFolderCopied){
               prop.updateStatus(ESConstants.ErrorCodes.ERROR_COPYING_JRE_FILES.getError());
               return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_JRE_FILES.getError());
           }
        }
        boolean serviceStarted = startServer(prop);
        if (!serviceStarted) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        // The crontab entry is installed only after a successful start, and its failure is only
        // logged.
        try {
            setCrontabJob(prop);
        } 
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.SEVERE, "Failed to set the crontab setting ");
        }
        prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        ClusterConfigHandler.updateDataSharing(true);
        return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.waiting_fornode_tobelive");
    }

    /**
     * Stops the node, then removes its remote files, then its database record, then the crontab
     * entry, and then the node's exclusion entry, re-applying the routing exclude setting
     * afterwards. The stop result is ignored, so a node that is already down can still be deleted.
     * Files are removed before the database row, so a database failure leaves the row with no
     * files behind it.
     */
    @Override
    public JSONObject deleteNode(NodeConfiguration prop) {

        stopServer(prop);

        boolean isNodeDeleted = deleteNodeLinux(prop);
        if (!isNodeDeleted) {
            prop.updateStatus(ESConstants.ErrorCodes.ERROR_DELETING_NODE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DELETING_NODE.getError());
        }

        boolean isNodeDeletedFromDB = prop.deleteFromDatabase();
        if (!isNodeDeletedFromDB) {
            prop.updateStatus(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DELETE_DATABASE.getError());
        }
        try {
            removeCrontabJob(prop);
        } 
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.SEVERE, "Failed to remove the crontab setting ");
        }
        ClusterConfigHandler.removeNodeTobeExcluded(prop.getNodeName());

        ClusterConfigHandler.applyRoutingAllocationExcludeSetting();

        return ESClusterUtil.responseBuilder("Success");

    }

    /**
     * Tries to start once. On failure it stops the node and tries one more time. When the retry
     * succeeds, startServer has already set the waiting status. Both success paths install the
     * crontab entry.
     */
    @Override
    public JSONObject startServerFun(NodeConfiguration prop) {

        if (!startServer(prop)) {
            stopServer(prop);
            if (!startServer(prop)) {
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
            }
        } else {
            prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        }
        try {
            setCrontabJob(prop);
        } 
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.SEVERE, "Failed to set the crontab setting ");
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    @Override
    public JSONObject stopServerFun(NodeConfiguration prop) {

        // The crontab entry is removed only after a confirmed stop, so a failed stop leaves the
        // reboot entry in place.
        if (!stopServer(prop)) {
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.loading_stopingesservice");
        }
        try {
            removeCrontabJob(prop);
        } 
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.SEVERE, "Failed to remove the crontab setting ");
        }
        prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tostop");

        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Handles credential, directory and TCP port changes, in that order, as separate blocks. Any
     * block may return early, which skips the later blocks while keeping the changes the earlier
     * blocks already applied. The stored settings are read by host name and compared with the
     * requested ones by getChangedProperties.
     */
    @Override
    public JSONObject editConfiguration(NodeConfiguration prop) {

        NodeConfiguration oldProp = NodeHandler.getNodeProperties(prop.getHostName());

        JSONObject changedprop = prop.getChangedProperties(oldProp);

        SSHConnectionProvider connectionProvider = null;

        /*
         * Access credential change
         */
        if (changedprop.getBoolean("IS_CREDENTIAL_CHANGED")) {
            logger.log(Level.INFO, "credentialsChanged for ", oldProp.getHostName());

            // The new login is checked over SSH before it is written to the database, so a failed
            // check changes nothing.
            JSONObject status = verifyCredentials(prop);
            if (!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            status = prop.updateCredentialsInDB();
            if(!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return status;
            }
        }

        /*
         * Directory change
         */
        if (changedprop.getBoolean("IS_DESTINATION_CHANGED")) {
            try {
                logger.log(Level.INFO, "destinationChanged for ", oldProp.getHostName());

                // Shards are flushed before the node is stopped for the move.
                ESHandler.flushShards();
                // The old node is reached with the new login, because the credential block above
                // has already stored it.
                if (changedprop.getBoolean("IS_CREDENTIAL_CHANGED")) {
                    oldProp.setUserName(prop.getUserName());
                    oldProp.setPassword(prop.getPassword());
                }
                // With an old directory of /old and a new one of /new, this gives mkdir -p
                // '/new'&&cp -ar '/old/ES/' '/new/ES'. cp -a keeps modes and links, so the scripts
                // stay executable in the copy.
                String command = new StringBuilder().append("mkdir -p ").append(quoteShellArgument(prop.getDirectory())).append("&&cp -ar ").append(quoteShellArgument(oldProp.getDirectory() + "/ES/")).append(" ").append(quoteShellArgument(prop.getDirectory() + "/ES")).toString();
                
                // stopServerFun also removes the crontab entry. Its result is not checked before
                // copying.
                stopServerFun(oldProp);

                SSHConnectionProvider.SSHCommandOutput response;
                // This session stays open for the crontab file copy further down and is closed by
                // the outer finally block.
                try {
                    connectionProvider = createSession(oldProp);
                    response = connectionProvider.executeCommand(command);
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(),e);
                    return ESClusterUtil.responseBuilder("Failed","ads.elasticsearch.node.failed.connectionRefused");
                }

                // A null response counts as success. Only a nonzero exit status of the mkdir and
                // cp command aborts the move.
                if (response != null && response.getExecutionStatusCode() != 0) {
                    logger.log(Level.INFO, "destinationChanged Failed ");
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_CHANGING_DIR.getError());
                }

                // The config is rebuilt and copied for the new directory before the node starts
                // there.
                if (!ESClusterUtil.createESConfigFile(prop)) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
                }
                if (!copyConfigFile(prop)) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
                }

                // Rebuilds the @reboot line for the new path. The build result is ignored and a
                // copy failure is only logged, so the move goes on without them.
                buildCrontabSettingFile(prop);
                try {
                    connectionProvider.copyToRemoteHost(ESUtils.getESPath() + File.separator + "bin" + File.separator + "LinuxCrontabconfig.txt", prop.getDirectory() + "ES/bin/");
                }
                catch(Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }

                // If the node will not start from the new location, the old node is restarted and
                // the new copy is removed. The old folder still exists at that point, because it
                // is deleted only after a successful start.
                if (!startServerFun(prop).get("STATUS").toString().equalsIgnoreCase("Success")) {
                    startServerFun(oldProp);
                    deleteNodeLinux(prop);
                    logger.log(Level.INFO, "destinationChanged Failed. Couldn't start ES from new location");
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_CHANGING_DIR.getError());
                }

                deleteNodeLinux(oldProp);

                // The database gets the new directory only after the node runs from it and the old
                // folder has been removed.
                prop.updateDB("DIRECTORY", prop.getDirectory());

            } catch (Exception e) {
                // Any other exception is logged and reported as a failed directory change.
                logger.log(Level.INFO, e.getMessage(),e);
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_CHANGING_DIR.getError());
            }finally{
                // Runs on every return inside the try block, including the early failures, so the
                // session opened above is always closed.
                destroySession(connectionProvider);
            }
        }

        /*
         * TCP Port change
         *
         */
        if (changedprop.getBoolean("IS_TCP_PORT_CHANGED")) {
            logger.log(Level.INFO, "tcpPortChanged for ", oldProp.getHostName());

            // The port the check returns under "Port" replaces the configured one.
            // updateStaticSettings then rewrites the config and restarts the node, and the
            // database is updated only if that succeeds.
            prop.updateStatus("ads.elasticsearch.node.loading_changingport");
            JSONObject resp = prop.checkTCPPort();
            if (!resp.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return ESClusterUtil.responseBuilder("Failed", resp.get("MESSAGE").toString());
            }
            prop.setTcpPort((Integer) resp.get("Port"));
            JSONObject status = updateStaticSettings(prop);
            if(!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            prop.updateDB("TCP_PORT", prop.getTcpPort());
        }

        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Runs "hostname" as a light command to prove the login works. An exception message of "Auth
     * fail" is reported as an authentication failure, and any other exception as a refused
     * connection. A nonzero exit status is also treated as an authentication failure. The session
     * is closed before the status is checked.
     */
    @Override
    public JSONObject verifyCredentials(NodeConfiguration prop) {

        SSHConnectionProvider connectionProvider = null;
        SSHConnectionProvider.SSHCommandOutput response;
        try {
            connectionProvider = createSession(prop);
            response = connectionProvider.executeCommand("hostname");
        } catch (Exception e) {
            if(e.getLocalizedMessage().equalsIgnoreCase("Auth fail")){
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError());
            }else{
                return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
            }
        }
        finally{
            destroySession(connectionProvider);
        }

        if (response != null && response.getExecutionStatusCode() != 0) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError());
        }

        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * The config is built locally before the node is stopped, so a build failure leaves the
     * running node untouched. The stop result is ignored. If the copy fails, the method returns
     * without starting the node again.
     */
    @Override
    public JSONObject updateStaticSettings(NodeConfiguration prop) {

        if (!ESClusterUtil.createESConfigFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
        }
        stopServer(prop);
        if (!copyConfigFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
        }
        if (!startServer(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }

        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * The cleanup of an earlier attempt runs between setUpdateStatus(false) and
     * setUpdateStatus(true). Stop and delete errors are only logged, so a half-installed or absent
     * node does not block the retry. The properties are then validated against this handler, and a
     * full addNode runs.
     */
    @Override
    public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {

        prop.setUpdateStatus(false);

        prop.updateStatus("ads.elasticsearch.node.loading_retrying_installation");

        try {
            stopServer(prop);
        } 
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        try {
            deleteNodeLinux(prop);
        } 
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        prop.setUpdateStatus(true);

        JSONObject validateProperties = ESClusterUtil.validateProperties(prop, this);

        if (!validateProperties.getString("STATUS").equalsIgnoreCase("Success")) {
            prop.updateStatus(validateProperties.getString("MESSAGE"));
            return validateProperties;
        }

        return addNode(prop);

    }

    /**
     * Follows the order of updateStaticSettings, but builds the JVM options file and copies it
     * from ESConstants.JVM_TEMP_FILE_PATH into the remote config folder.
     */
    @Override
    public JSONObject updateJVMOptions(NodeConfiguration prop) {

        if(!ESClusterUtil.createJVMOptionFile(prop)){
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_JVM_CONFIG_FILE.getError());
        }
        stopServer(prop);
        if(!copyJVMConfigFile(prop)){
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_JVM_CONFIG_FILES.getError());
        }
        if(!startServer(prop)){
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Runs java -version remotely. Connection errors are rethrown as an exception carrying the
     * connection-refused message key. Whatever the outcome, the elasticsearch script is pointed
     * either at the host's own java or at the bundled JRE. It returns true only when the host's
     * version passes ESJavaVersionChecker.
     */
    @Override
    public boolean javaCompatibilityCheck(NodeConfiguration prop) throws Exception {

        SSHConnectionProvider connectionProvider = null;
        SSHConnectionProvider.SSHCommandOutput response;

        try {
            connectionProvider = createSession(prop);
            response = connectionProvider.executeCommand("java -version");
        } catch (Exception e) {
            throw new Exception("ads.elasticsearch.node.failed.connectionRefused");
        }
        finally{
            destroySession(connectionProvider);
        }

        // java -version prints to standard error, so the error stream is the text that gets
        // parsed.
        String javaResult = response.getErrorMessage();

        if(javaResult.contains("Auth fail")){
            throw new Exception(ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError());
        }

        try{
            // Takes the first quoted token after "version". For java version "1.8.0_292", the
            // split on quotes yields 1.8.0_292 at index 1, which trimVersion then normalises.
            // Output with no quoted version throws, which falls through to the bundled JRE.
            String version = javaResult.substring(javaResult.indexOf("version")).split("\"")[1].replace("\"", "").trim();
            version = ESJavaVersionChecker.trimVersion(version);
            if(ESJavaVersionChecker.checkVersion(version)){
                logger.log(Level.SEVERE, "Java version ="+version+" Compatible");
                // A compatible host java is used through `which java`/../../. Otherwise the script
                // uses $ES_HOME/../jre, the folder that copyJreFolder fills.
                ESClusterUtil.editElasticsearchScriptFile("`which java`/../../","Linux");       //Setting default value
                return true;
            }else{
                logger.log(Level.SEVERE, "Java version Incompatible");
                ESClusterUtil.editElasticsearchScriptFile("$ES_HOME/../jre","Linux");
                return false;
            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "Exception while checking java version "+e.getMessage());
        }
        // Reached only when parsing throws. The node is then set up to use the bundled JRE.
        ESClusterUtil.editElasticsearchScriptFile("$ES_HOME/../jre","Linux");
        return false;
    }

    /**
     * The bundled JRE is built for the local machine, so it fits when the local and remote word
     * sizes match, or when the local one is 32-bit and the remote one is 64-bit. For example,
     * local amd64 gives 64bit, and a remote getconf of 64 gives 64bit, which is a match. A pass is
     * accepted only when the local OS name contains Linux, and it sets requireJre so that addNode
     * copies the JRE.
     */
    @Override
    public boolean checkProductJRECompatibility(NodeConfiguration prop){

        String architecture = System.getProperty("os.arch");
        // Keeps the last two characters of os.arch, so "amd64" gives "64bit"; a name ending in
        // "86" (x86, i386) gives "32bit".
        architecture = (architecture.endsWith("86") ? "32" : architecture.substring(architecture.length()-2, architecture.length()))+"bit";


        // If os.name is unset, the default "Windows" makes the check fail.
        String os = System.getProperty("os.name", "Windows");

        // getArchitecture opens its own SSH session and returns text such as 64bit.
        String remoteMachineArch = getArchitecture(prop);

        if( os.contains("Linux") && ( architecture.equalsIgnoreCase(getArchitecture(prop)) || architecture.equalsIgnoreCase("32bit") && remoteMachineArch.equalsIgnoreCase("64bit") ) ) {
            prop.setRequireJre(true);
            return true;
        } else {
            prop.updateStatus(ESConstants.ErrorCodes.JRE_NOT_COMPATIBLE.getError());
            return false;
        }
    }

    /**
     * Fails if <directory>ES already exists. Otherwise it creates <directory>ES/test to prove
     * write access and then removes the whole <directory>ES again. With a directory of /opt/ the
     * path checked is /opt/ES.
     */
    @Override
    public JSONObject checkFolderPermission(NodeConfiguration prop){

        String destination="";
        SSHConnectionProvider connectionProvider = null;
        try {
            connectionProvider = createSession(prop);
            destination = prop.getDirectory() + "ES";
            // The test echoes 0 or 1, so the answer is read from the output rather than from an
            // exit status.
            SSHConnectionProvider.SSHCommandOutput response = connectionProvider.executeCommand("[ -e "+quoteShellArgument(destination)+" ] && echo 0 || echo 1");
            if(response.getOutput().trim().equalsIgnoreCase("0")){
                logger.log(Level.SEVERE, "ES folder exists.");
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FILES_PRESENT_ALREADY.getError());
            }
            destination = destination + "/test";
            response = connectionProvider.executeCommand("mkdir -p "+quoteShellArgument(destination));
            if(response.getExecutionStatusCode()!=0){
                logger.log(Level.SEVERE, "Failed to create test folder "+response);
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR.getError());
            }
            else {
                logger.log(Level.INFO, "Removing Created folder");
                destination = prop.getDirectory() + "ES";
                connectionProvider.executeCommand("rm -rf  "+quoteShellArgument(destination));
            }
        } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while checking for folder permission "+e.getMessage());
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
        } finally {
            destroySession(connectionProvider);
        }

        return ESClusterUtil.responseBuilder("Success");

    }
    /**
     * Pings the local host name once from the remote host. The check passes only if some output
     * stream reports ", 0% packet loss" and the ping output contains the IP in node.local.ip. In
     * other words, the remote host must resolve the local name to the address that ES uses.
     */
    @Override
    public JSONObject checkIPConfig(NodeConfiguration prop){

        String command = "ping " + ESClusterUtil.getLocalHostName() + " -c 1";
        String ipUsedForElasticsearch = ESUtils.getESProperty("node.local.ip");
        SSHConnectionProvider connectionProvider = null;
        SSHConnectionProvider.SSHCommandOutput response = null;

        try {
            connectionProvider = createSession(prop);
            response = connectionProvider.executeCommand(command);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
        }
        finally{
            destroySession(connectionProvider);
        }
        if ((!response.getOutput().contains(", 0% packet loss")) &&(!response.getErrorMessage().contains(", 0% packet loss"))){
                return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.destination_not_looking_for_correct_ip_retry");
        }
        else if(((!response.getOutput().contains(ipUsedForElasticsearch))&&(!response.getErrorMessage().contains(ipUsedForElasticsearch)))||((response.getOutput().contains("Destination host unreachable")) && (response.getErrorMessage().contains("Destination host unreachable")))){
            return ESClusterUtil.responseBuilder("Failed","ads.elasticsearch.node.destination_not_looking_for_correct_ip_retry");
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Repeats the tail of addNode: start the node, install the crontab entry, set the waiting
     * status and pass true to updateDataSharing.
     */
    @Override
    public JSONObject revert(NodeConfiguration prop){

        boolean serviceStarted = startServer(prop);
        if ( !serviceStarted ) {
            return ESClusterUtil.responseBuilder( "Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError() );
        }
        try {
            setCrontabJob(prop);
        } 
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.SEVERE, "Failed to set the crontab setting ");
        }
        prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        ClusterConfigHandler.updateDataSharing(true);
        return ESClusterUtil.responseBuilder( "Success", "ads.elasticsearch.node.waiting_fornode_tobelive" );
    }

    private Boolean buildCrontabSettingFile(NodeConfiguration prop) {

        try {
            PrintWriter writer = new PrintWriter( ESUtils.getESPath() + File.separator + "bin" + File.separator + "LinuxCrontabconfig.txt", "UTF-8");
            writer.println( "@reboot sleep 60; " + quoteShellArgument(prop.getDirectory()) + "/ES/bin/LinuxActionHandler.sh start" );
            writer.close();
        } 
        catch ( IOException e ) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.SEVERE," buildCrontabSettingFile failed Exception ",e.getMessage());
            return false;
        }
        return true;
        
    }

    /**
     * Copies the local ES folder into the remote directory, leaving out the data, cachedRecord,
     * .bat and logs entries. An exception message containing "Permission denied" is reported as an
     * access error on the directory, and any other exception as a copy error.
     */
    private Boolean copyESFolder(NodeConfiguration prop) {

        SSHConnectionProvider connectionProvider = null;
        prop.updateStatus("ads.elasticsearch.node.copying_esfolder");
        try {
            connectionProvider = createSession(prop);
            return connectionProvider.copyToRemoteHost(ESUtils.getESPath(), prop.getDirectory(), new String[] {"data", "cachedRecord", ".bat", "logs" }, false);
        } catch (Exception e) {
            if (e.getMessage().contains("Permission denied")) {
                prop.updateStatus(ESConstants.ErrorCodes.ACCESS_DENIED_FOR_DIR.getError());
            } else {
                prop.updateStatus(ESConstants.ErrorCodes.ERROR_COPYING_FILES.getError());
            }
            return false;
        }finally{
            destroySession(connectionProvider);
        }
    }

    /**
     * Copies the local config folder into <directory>/ES/config. Any exception gives false with no
     * logging, and the caller sets the failure status.
     */
    private Boolean copyConfigFile(NodeConfiguration prop) {
        
        SSHConnectionProvider connectionProvider = null;
        prop.updateStatus("ads.elasticsearch.node.copying_config_file");
        try {
            connectionProvider = createSession(prop);
            return connectionProvider.copyToRemoteHost(ESUtils.getESPath() + File.separator + "config", prop.getDirectory() + "/ES/config");
            
        } 
        catch (Exception e) {
            return false;
        }
        finally{
            destroySession(connectionProvider);
        }
        
    }

    private Boolean copyJVMConfigFile(NodeConfiguration prop) {
        
        SSHConnectionProvider connectionProvider = null;
        prop.updateStatus("ads.elasticsearch.node.copying_jvmconfigfile");
        try {
            connectionProvider = createSession(prop);
            return connectionProvider.copyToRemoteHost(ESConstants.JVM_TEMP_FILE_PATH, prop.getDirectory() + "/ES/config");
            
        } 
        catch (Exception e) {
            return false;
        }
        finally{
            destroySession(connectionProvider);
        }
        
    }

    /**
     * Copies the JRE from ESConstants.JRE_FOLDER_PATH into <directory>/ES/jre, which is where the
     * script set by javaCompatibilityCheck looks for it.
     */
    private Boolean copyJreFolder(NodeConfiguration prop) {
        
        SSHConnectionProvider connectionProvider = null;
        prop.updateStatus("ads.elasticsearch.node.copying_jre_folder");
        try {
            connectionProvider = createSession(prop);
            return connectionProvider.copyToRemoteHost(ESConstants.JRE_FOLDER_PATH, prop.getDirectory() + "/ES/jre");
            
        } 
        catch (Exception e) {
            return false;
        }
        finally{
            destroySession(connectionProvider);
        }
        
    }

    /**
     * Success is judged by the action script printing "Success" on either stream, not by its exit
     * status. A missing-java message gets its own error, and any other output a general start
     * error. SSH exceptions return false and leave the starting status in place.
     */
    public Boolean startServer(NodeConfiguration prop) {

        prop.updateStatus("ads.elasticsearch.node.starting_esservice");
        SSHConnectionProvider.SSHCommandOutput response;
        try {
            response = LinuxServer("start", prop);
            logger.fine(response.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
            return false;
        }

        if ((!response.getOutput().contains("Success")) && (!response.getErrorMessage().toString().contains("Success"))) {
            if((response.getErrorMessage().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME"))||(response.getOutput().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME"))){
                prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_INVALID_JAVA_HOME.getError());
                return false;
            }
            prop.updateStatus(6, ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
            return false;
        }
        prop.updateStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        return true;
    }

    /**
     * Any action other than "start" (ignoring case) runs stop. The three scripts are passed to
     * setCHMOD before the action script runs. A directory of /opt/ gives
     * '/opt/ES/bin/./LinuxActionHandler.sh' start. Exceptions reach the caller after the session
     * is closed.
     */
    private SSHConnectionProvider.SSHCommandOutput LinuxServer(String action, NodeConfiguration prop) throws Exception {

        SSHConnectionProvider connectionProvider = null;

        String param;
        if (action.equalsIgnoreCase("Start")) {
            param = "start";
        } else {
            param = "stop";
        }
        int status = -1;

        String[] filesForChmod = {
            prop.getDirectory() + "ES/bin/LinuxActionHandler.sh",
            prop.getDirectory() + "ES/bin/elasticsearch",
            prop.getDirectory() + "ES/bin/LinuxActionHandlerHelper.sh" };

        SSHConnectionProvider.SSHCommandOutput response;
        try {
            connectionProvider = createSession(prop);
            connectionProvider.setCHMOD(filesForChmod);
            response = connectionProvider.executeCommand(quoteShellArgument(prop.getDirectory() + "ES/bin/./LinuxActionHandler.sh") + " " + param);
        }
        finally{
            destroySession(connectionProvider);
        }
        return response;

    }

    /**
     * Runs the merge for the node's SSH user. The command's output and exit status are not
     * checked, and connection errors are only logged.
     */
    private void setCrontabJob(NodeConfiguration prop) {

        SSHConnectionProvider connectionProvider = null;

        // The directory is quoted on its own and the fixed suffix is appended after the closing
        // quote. The shell joins the two into one word, so a directory of /opt/x gives
        // '/opt/x'/ES/bin/LinuxCrontabconfig.txt. The user's current crontab, without earlier
        // start lines, is merged with that file's contents, so other entries are kept.
        String command = "(crontab -u " + quoteShellArgument(prop.getUserName()) + " -l 2>/dev/null | grep -v 'LinuxActionHandler.sh start'; cat " + quoteShellArgument(prop.getDirectory()) + "/ES/bin/LinuxCrontabconfig.txt) | crontab -u " + quoteShellArgument(prop.getUserName()) + " -";
        try {
            connectionProvider = createSession(prop);
            connectionProvider.executeCommand(command);
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally{
            destroySession(connectionProvider);
        }

    }
    
    /**
     * Mirrors startServer, but on success it leaves the status at the stopping message, and
     * startServer's callers set the next status themselves.
     */
    public Boolean stopServer(NodeConfiguration prop) {

        SSHConnectionProvider.SSHCommandOutput response;
        prop.updateStatus("ads.elasticsearch.node.loading_stopingesservice");
        try {
            response = LinuxServer("stop", prop);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
            return false;
        }

        if ((!response.getOutput().contains("Success")) && (!response.getErrorMessage().toString().contains("Success"))) {
            if((response.getErrorMessage().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME"))||(response.getOutput().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME"))){
                prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_STOPPING_SERVICE_INVALID_JAVA_HOME.getError());
                return false;
            }
            prop.updateStatus(ESConstants.ErrorCodes.ERROR_STOPPING_SERVICE.getError());
            return false;
        }
        return true;
    }

    /**
     * Removes <directory>/ES and <directory>/test in one session. Only the second command's exit
     * status is checked, and only for logging, so the method returns true whenever both commands
     * run without an exception.
     */
    private Boolean deleteNodeLinux(NodeConfiguration prop) {

        String command = "rm -rf " + quoteShellArgument(prop.getDirectory()) + "/ES";
        SSHConnectionProvider connectionProvider = null;
        SSHConnectionProvider.SSHCommandOutput response;
        try {
            connectionProvider = createSession(prop);
            connectionProvider.executeCommand(command);
            command = "rm -rf " + quoteShellArgument(prop.getDirectory()) + "/test";
            response = connectionProvider.executeCommand(command);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }finally{
            destroySession(connectionProvider);
        }
        if (response != null && response.getExecutionStatusCode() != 0) {
            logger.log(Level.SEVERE, "Delete Failed ");
        }
        return true;

    }

    /**
     * Removes every line containing the start entry written by buildCrontabSettingFile and
     * reinstalls the rest, so other cron jobs of the user are kept. Errors are only logged.
     */
    private void removeCrontabJob(NodeConfiguration prop) {

        SSHConnectionProvider connectionProvider = null;

        String command = "crontab -u "+quoteShellArgument(prop.getUserName())+" -l | grep -v 'LinuxActionHandler.sh start' | crontab -u "+quoteShellArgument(prop.getUserName())+" - ";
        try {
            connectionProvider = createSession(prop);
            connectionProvider.executeCommand(command);
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            
        }
        finally{
            destroySession(connectionProvider);
        }

    }
    
    /**
     * getconf LONG_BIT prints the remote word size, so 64 becomes 64bit, matching the form built
     * locally in checkProductJRECompatibility.
     */
    public static String getArchitecture(NodeConfiguration prop){
        SSHConnectionProvider.SSHCommandOutput response = null;
        SSHConnectionProvider connectionProvider = null;
        try {
            connectionProvider = createSession(prop);
            response = connectionProvider.executeCommand(" getconf LONG_BIT");
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }finally{
            destroySession(connectionProvider);
        }
        String result = response.getOutput();//32 or 64
        String architecture = result.trim() + "bit";
        return architecture;
    }

}
