/*
 * Holds the settings for one Elasticsearch node: host and cluster identity, TCP and HTTP ports,
 * the action, wrapper, anchor and PID file paths, data and snapshot paths, and platform flags. The
 * full constructor takes most values as arguments and derives the rest from ESUtils and
 * ESClusterUtil lookups. The no-argument constructor leaves every field at its initializer or Java
 * default, so only the setters fill it. update() re-derives the node name and the integration flag
 * after a host or cluster change. getClientPort chooses between the HTTP and TCP ports using
 * ESStartupHandler.isRestClient.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class ESConfiguration
{
    private String hostName;
    private String clusterName;
    private int tcpPort;
    /**
     * Boxed value that must be set before isStartSeparateProcess is called, because that getter
     * unboxes it into a primitive boolean.
     */
    private Boolean startSeparateProcess;
    private String unicastHosts;
    private String elasticsearchActionFile;
    private String elasticsearchWrapperFile;
    private String elasticsearchWrapperAnchorFile;
    private String pidFileLocation;
    private String nodeName;
    private String hostIP;
    /**
     * Starts as an empty JSONObject, so getAttributes is non-null unless setAttributes is given
     * null.
     */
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
     * Filled from ESUtils whenever an instance is created, including through the no-argument
     * constructor.
     */
    private String esFolderPath = ESUtils.getESFolderPath();

    public ESConfiguration(String hostName, String clusterName, int tcpport, Boolean startSeparateProcess, String unicastHosts, String elasticsearchActionFile, String elasticsearchWrapperFile, String elasticsearchWrapperAnchorFile, String pidFileLocation, String hostIP) throws Exception
    {
        this.hostName = hostName;
        this.clusterName = clusterName;
        this.tcpPort = tcpport;
        this.startSeparateProcess = startSeparateProcess;
        this.unicastHosts = unicastHosts;
        this.elasticsearchActionFile = elasticsearchActionFile;
        this.elasticsearchWrapperFile = elasticsearchWrapperFile;
        this.elasticsearchWrapperAnchorFile = elasticsearchWrapperAnchorFile;
        this.pidFileLocation = pidFileLocation;
        // The node name is derived from the host name and lowercased, so a lookup result of
        // "NodeA" is stored as "nodea"; the lookup must not return null.
        this.nodeName = ESClusterUtil.getNodeNameByHostName(hostName).toLowerCase();
        this.hostIP = hostIP;
        this.esPath = ESUtils.getESPath();
        this.dataPath = ESUtils.getESDataPath();
        // Is true only when all three checks pass, and the two later lookups are skipped on
        // non-Windows hosts because of short-circuit evaluation.
        this.isIntegrated = ESUtils.getIsWindows() && ESUtils.shouldUseCommonES() && ESClusterUtil.isIntegratedWithParentProduct();
        this.isBundled = ESUtils.isBundled;
        this.startupLockFile = ESUtils.startupLockFile;
        // Any non-Windows platform is recorded as "Linux", and the root-user check runs only
        // there, so isRootUser stays false on Windows.
        if(!ESUtils.getIsWindows())
        {
            this.os = "Linux";
            this.isRootUser = ESUtils.getIsRootUser();
        }
        else
            this.os = "Windows";
        this.snapshotPath = ESUtils.getSnapShotPath();
    }

    public ESConfiguration(){}

    /**
     * Replaces only the host identity and cluster name, while ports and paths keep their values.
     * It recomputes nodeName and isIntegrated the same way the constructor does, which setHostName
     * alone does not.
     */
    public void update(String hostName, String clusterName, String hostIP)
    {
        this.hostName = hostName;
        this.clusterName = clusterName;
        this.hostIP = hostIP;
        this.nodeName = ESClusterUtil.getNodeNameByHostName(hostName).toLowerCase();
        this.isIntegrated = ESUtils.getIsWindows() && ESUtils.shouldUseCommonES() && ESClusterUtil.isIntegratedWithParentProduct();
    }

    public String getPidFileLocation() {
        return pidFileLocation;
    }

    public void setPidFileLocation(String pidFileLocation) {
        this.pidFileLocation = pidFileLocation;
    }

    public String getElasticsearchActionFile()
    {
        return elasticsearchActionFile;
    }

    public void setElasticsearchActionFile(String elasticsearchActionFile)
    {
        this.elasticsearchActionFile = elasticsearchActionFile;
    }

    public String getUnicastHosts()
    {
        return unicastHosts;
    }

    public void setUnicastHosts(String unicastHosts)
    {
        this.unicastHosts = unicastHosts;
    }

    /**
     * Throws NullPointerException if startSeparateProcess was never set, for example on an
     * instance built with the no-argument constructor.
     */
    public boolean isStartSeparateProcess() {
        return startSeparateProcess;
    }

    public void setStartSeparateProcess(boolean startSeparateProcess) {
        this.startSeparateProcess = startSeparateProcess;
    }

    public int getTcpPort()
    {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort)
    {
        this.tcpPort = tcpPort;
    }

    public int getHttpPort()
    {
        return httpPort;
    }

    public void setHttpPort(int httpPort)
    {
        this.httpPort = httpPort;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public String getHostIP()
    {
        return hostIP;
    }

    public void setHostIP(String hostIP)
    {
        this.hostIP = hostIP;
    }

    public JSONObject getAttributes()
    {
        return attributes;
    }

    public void setAttributes(JSONObject attributes)
    {
        this.attributes = attributes;
    }

    public boolean isUseSudo()
    {
        return useSudo;
    }

    public void setUseSudo(boolean useSudo)
    {
        this.useSudo = useSudo;
    }

    public String getESPath()
    {
        return esPath;
    }

    public void setESPath(String esPath)
    {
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
        return isIntegrated;
    }

    public void setIsIntegrated(boolean isIntegrated) {
        this.isIntegrated = isIntegrated;
    }

    /**
     * Returns httpPort in REST-client mode and tcpPort otherwise; for example, with ports 9200 and
     * 9300 and isRestClient true, it returns 9200. No constructor sets httpPort, so REST mode
     * returns 0 until setHttpPort is called.
     */
    public int getClientPort() {
        return ESStartupHandler.isRestClient ? httpPort : tcpPort ;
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
        return os;
    }

    /**
     * Returns the same value as getTcpPort.
     */
    public int getTcpport() {
        return tcpPort;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    /**
     * Returns the boxed value, which is null on an instance built with the no-argument constructor
     * until setIsBundled is called.
     */
    public Boolean isBundled() {
        return isBundled;
    }

    public void setIsBundled(boolean value) {
        this.isBundled = value;
    }

    /**
     * Checks the file system on every call, and the anchor path must be set first because the File
     * constructor rejects a null path.
     */
    public boolean anchorFileExists() {
        File anchorFile = new File(getElasticsearchWrapperAnchorFile());
        return anchorFile.exists();
    }

    public void setIsTransport(boolean b) {
        isTransport  =b;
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
}
