/*
 * Holds the settings needed to run and reach an Elasticsearch node: host and cluster identity,
 * ports, process and wrapper files, data and snapshot paths, and the network bind scope. The full
 * constructor stores the caller's values and fills the rest from ESUtils and ESClusterUtil,
 * deriving a lowercase node name, an OS label and an integration flag. update later reapplies host
 * and cluster, passing the hostname and IP through the current bind scope, so setBindScope must
 * run before update for a scope to change them. getClientPort chooses the HTTP or TCP port from a
 * static flag on ESStartupHandler, and a private enum turns a scope string into a bind address.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class ESConfiguration {

    private String hostName;
    private String clusterName;
    private int tcpPort;
    /**
     * Boxed, so isStartSeparateProcess throws NullPointerException when it unboxes a null, as
     * after the no-arg constructor.
     */
    private Boolean startSeparateProcess;
    private String unicastHosts;
    private String elasticsearchActionFile;
    private String elasticsearchWrapperFile;
    private String elasticsearchWrapperAnchorFile;
    private String pidFileLocation;

    private String nodeName;
    private String hostIP;
    private JSONObject attributes = new JSONObject();

    private boolean useSudo = false;
    private String esPath;
    private boolean updateConf = true;
    private ArrayList<String> dataPath = null;
    private boolean isIntegrated = false;
    private int httpPort;
    private String hostDN;
    private String nodeDN;
    private String startupLockFile;
    private final boolean startupLockFileCreated = false;

    private boolean isRootUser = false;
    private String os;
    private String snapshotPath;
    private Boolean isBundled;
    private boolean isTransport = false;

    /**
     * Field initializers run for both constructors, so this path, the empty attributes, updateConf
     * true and the all scope are set even when the no-arg constructor is used.
     */
    private String esFolderPath = ESUtils.getESFolderPath();
    /**
     * Starts as all, which makes update keep the given hostname and IP until setBindScope picks
     * another scope.
     */
    private BIND_SCOPES bindScope = BIND_SCOPES.all;

    public ESConfiguration(String hostName, String clusterName, int tcpport, Boolean startSeparateProcess, String unicastHosts, String elasticsearchActionFile
            , String elasticsearchWrapperFile, String elasticsearchWrapperAnchorFile, String pidFileLocation, String hostIP) throws Exception {
        this.hostName = hostName;
        this.clusterName = clusterName;
        this.tcpPort = tcpport;
        this.startSeparateProcess = startSeparateProcess;
        this.unicastHosts = unicastHosts;
        this.elasticsearchActionFile = elasticsearchActionFile;
        this.elasticsearchWrapperFile = elasticsearchWrapperFile;
        this.elasticsearchWrapperAnchorFile = elasticsearchWrapperAnchorFile;
        this.pidFileLocation = pidFileLocation;

        // Stored lowercased: a lookup result of "Node-A" is kept as "node-a".
        this.nodeName = ESClusterUtil.getNodeNameByHostName(hostName).toLowerCase();
        this.hostIP = hostIP;

        this.esPath = ESUtils.getESPath();
        this.dataPath = ESUtils.getESDataPath();
        // True only on Windows when the common installation is used and the parent product is
        // integrated; the && chain skips the later checks once one is false.
        this.isIntegrated = (ESUtils.getIsWindows() && ESUtils.shouldUseCommonES() && ESClusterUtil.isIntegratedWithParentProduct());
        this.isBundled = ESUtils.isBundled;
        this.startupLockFile = ESUtils.startupLockFile;
        // Any non-Windows system is labelled Linux, and only there is the root check made, so
        // isRootUser stays false on Windows.
        if (!ESUtils.getIsWindows()) {
            this.os = "Linux";
            this.isRootUser = ESUtils.getIsRootUser();
        } else {
            this.os = "Windows";
        }
        this.snapshotPath = ESUtils.getSnapShotPath();
    }

    /**
     * Leaves every field without an initializer at null, zero or false; callers fill them through
     * setters.
     */
    public ESConfiguration() {
    }

    /**
     * Recomputes identity after a host or cluster change, applying the bind scope current at call
     * time.
     */
    public void update(String hostName, String clusterName, String hostIP) {
        this.hostName = BIND_SCOPES.getPreferredClientHostName(bindScope, hostName);
        this.clusterName = clusterName;
        this.hostIP = BIND_SCOPES.getPreferredClientIP(bindScope, hostIP);

        // Uses the raw hostName argument, not the scoped one, so with the local scope hostName
        // becomes "localhost" while the node name still comes from the real host.
        this.nodeName = ESClusterUtil.getNodeNameByHostName(hostName).toLowerCase();
        // Re-evaluated here because the checks it reads can differ from when the object was built.
        this.isIntegrated = (ESUtils.getIsWindows() && ESUtils.shouldUseCommonES() && ESClusterUtil.isIntegratedWithParentProduct());
    }

    public String getPidFileLocation() {
        return pidFileLocation;
    }

    public void setPidFileLocation(String pidFileLocation) {
        this.pidFileLocation = pidFileLocation;
    }

    public String getElasticsearchActionFile() {
        return elasticsearchActionFile;
    }

    public void setElasticsearchActionFile(String elasticsearchActionFile) {
        this.elasticsearchActionFile = elasticsearchActionFile;
    }

    public String getUnicastHosts() {
        return unicastHosts;
    }

    public void setUnicastHosts(String unicastHosts) {
        this.unicastHosts = unicastHosts;
    }

    /**
     * Unboxes startSeparateProcess; a null value throws here.
     */
    public boolean isStartSeparateProcess() {
        return startSeparateProcess;
    }

    public void setStartSeparateProcess(boolean startSeparateProcess) {
        this.startSeparateProcess = startSeparateProcess;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }

    public boolean isUseSudo() {
        return useSudo;
    }

    public void setUseSudo(boolean useSudo) {
        this.useSudo = useSudo;
    }

    public String getESPath() {
        return esPath;
    }

    public void setESPath(String esPath) {
        this.esPath = esPath;
    }

    public boolean isUpdateConf() {
        return updateConf;
    }

    public void setUpdateConf(boolean updateConf) {
        this.updateConf = updateConf;
    }

    public ArrayList<String> getDataPath() {
        return dataPath;
    }

    public void setDataPath(ArrayList<String> dataPath) {
        this.dataPath = dataPath;
    }

    public boolean isIntegrated() {
        return this.isIntegrated;
    }

    public void setIsIntegrated(boolean isIntegrated) {
        this.isIntegrated = isIntegrated;
    }

    /**
     * Returns httpPort when ESStartupHandler.isRestClient is set and tcpPort otherwise; httpPort
     * stays 0 unless setHttpPort was called.
     */
    public int getClientPort() {
        return (ESStartupHandler.isRestClient ? httpPort : tcpPort);
    }

    public String getNodeDN() {
        return nodeDN;
    }

    public void setNodeDN(String nodeDN) {
        this.nodeDN = nodeDN;
    }

    public String getHostDN() {
        return hostDN;
    }

    public void setHostDN(String hostDN) {
        this.hostDN = hostDN;
    }

    public String getElasticsearchWrapperFile() {
        return elasticsearchWrapperFile;
    }

    public void setElasticsearchWrapperFile(String elasticsearchWrapperFile) {
        this.elasticsearchWrapperFile = elasticsearchWrapperFile;
    }

    public String getElasticsearchWrapperAnchorFile() {
        return elasticsearchWrapperAnchorFile;
    }

    public void setElasticsearchWrapperAnchorFile(String elasticsearchWrapperAnchorFile) {
        this.elasticsearchWrapperAnchorFile = elasticsearchWrapperAnchorFile;
    }

    public String getOs() {
        return this.os;
    }

    /**
     * Returns the same value as getTcpPort.
     */
    public int getTcpport() {
        return this.tcpPort;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    /**
     * Returns the boxed value, which can be null after the no-arg constructor.
     */
    public Boolean isBundled() {
        return this.isBundled;
    }

    public void setIsBundled(boolean value) {
        isBundled = value;
    }

    /**
     * Checks the path from getElasticsearchWrapperAnchorFile; File's constructor throws
     * NullPointerException if that path was never set.
     */
    public boolean anchorFileExists() {
        File anchorFile = new File(getElasticsearchWrapperAnchorFile());
        return anchorFile.exists();
    }

    public void setIsTransport(boolean transport) {
        isTransport = transport;
    }

    public boolean isTransport() {
        return isTransport;
    }

    public String getESFolderPath() {
        return esFolderPath;
    }

    public void setEsFolderPath(String esFolderPath) {
        this.esFolderPath = esFolderPath;
    }

    public String getBindIP() {
        return Objects.requireNonNull(bindScope.bindIP);
    }

    /**
     * Accepts a scope name or an IPv4 address; see getValueOf for how the text is read.
     */
    public void setBindScope(String bindScope) {
        this.bindScope = BIND_SCOPES.getValueOf(bindScope);
    }

    /**
     * Each constant carries the address a node binds to; local and all are fixed, specific is
     * filled at run time.
     */
    private enum BIND_SCOPES {
        local("127.0.0.1"),
        all("0.0.0.0"),
        specific(null);

        String bindIP;

        BIND_SCOPES(String bindIP) {
            this.bindIP = bindIP;
        }

        /**
         * Null or blank gives all; four dot-separated groups of one to three digits give specific;
         * anything else goes to valueOf, which matches names case-sensitively and throws
         * IllegalArgumentException for text such as "Local".
         */
        public static BIND_SCOPES getValueOf(String value) {
            if (value == null || value.trim().isEmpty()) return all;
            // a plain IPv4 address selects the specific scope bound to that address
            if (value.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                // specific is a single enum constant, so this address is shared by every
                // ESConfiguration in the JVM, and a later call with another address replaces it
                // for all of them.
                specific.bindIP = value;
                return specific;
            }
            return valueOf(value);
        }

        public static String getPreferredClientIP(BIND_SCOPES scope, String actualIP) {
            String preferredIP;
            switch (scope) {
                case local:
                case specific:
                    preferredIP = scope.bindIP;
                    break;
                default:
                    preferredIP = actualIP;
            }
            return preferredIP;
        }

        public static String getPreferredClientHostName(BIND_SCOPES scope, String hostName) {
            String preferredHostName;
            switch (scope) {
                case local:
                    preferredHostName = "localhost";
                    break;
                case specific:
                    preferredHostName = scope.bindIP;
                    break;
                default:
                    preferredHostName = hostName;
            }
            return preferredHostName;
        }
    }
}
