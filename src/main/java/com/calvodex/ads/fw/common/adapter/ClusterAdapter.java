/*
 * Declares the operations a cluster implementation must provide, with no state or code of its own.
 * Its methods include argument-free boolean queries, checks on an HttpServletRequest, and messages
 * and syncs aimed at other nodes. Nodes are identified either by name strings or by JGroups
 * Address values. Settings travel as org.json JSONObject and JSONArray values. Several methods
 * declare throws Exception, so callers of those must handle checked failures.
 */
package com.calvodex.ads.fw.common.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jgroups.Address;
import org.json.JSONArray;
import org.json.JSONObject;

public interface ClusterAdapter {
	
	public boolean isClusteringActive();

    public boolean isAccessModeEnabled();

    public boolean isPrimaryNodeActive();
    
    public boolean isPrimaryNode();

    public boolean isFailoverClusteringType();

    public boolean isClusteringEnabledAndActive();

    public String getRemoteAddr(HttpServletRequest request);

    public boolean isFileUpdateAllowed();

    public boolean isClusteringEnabled();

    public boolean isValidAccessURL(HttpServletRequest request);

    public String getPrimaryNodeName();

    public boolean isRequestFromClusteredOrProxyNode(HttpServletRequest request);

    public boolean doClusterFilterAction(HttpServletRequest request, HttpServletResponse response,JSONObject requestJson);

    /**
     * The list overload returns a Map for several named nodes, while the String overload below
     * returns a single Object. Both may throw.
     */
    public Map<String, Object> sendMessage(ArrayList<String> requestedNodeName, String messageType, Object message) throws Exception;

    public Object sendMessage(String requestedNodeName, String messageType, Object message) throws Exception;

    public String getCurrNodeName();

    public String getCurrNodeDisplayName();

    public String getReverseProxyServerIP();

    public boolean isRequestFromLoadBalancer(HttpServletRequest request);

    public boolean isReverseProxyEnabled();

    public boolean isProxyServer(HttpServletRequest request);

    public boolean backupDBInCluster(JSONObject msgArgs);

    public void sendEventToDBSyncNode(JSONObject event, long syncDataRespTime);

    public boolean isNodeActive(String nodeName);

    public void updatePatchAuditRecord(Long patchIdentifier) throws Exception;

    public void syncPatchUpdatesWithActiveNodes() throws Exception;

    public void syncData(String moduleName, String type, JSONObject updtDetails) throws Exception;

    public void reInitLogForwarderInCluster();

    /**
     * Method to verify in other cluster node
     *
     * @return
     */
    public String verifyKeyInOtherClusterNode(String key);

    public Map<String, Object> getCurrentNodeDetails();

    public void resetProductFeatures() throws Exception;
    public void updateIsAnyProductIntegratedInCluster() throws Exception;

    public void resetProductCentralizedSettingsInCluster() throws Exception;

    public boolean isReverseProxyAccessMode();

    public void castIPRestrictionConfig(long configLength) throws Exception;

    /**
     * Takes JGroups Address values, unlike isNodeActive and sendMessage, which name nodes by
     * String.
     */
    public void updateSAMLCertificatesInCluster(final List<Address> nodes);

	public String generateKey(final String keyName);

    /**
     * Shares its parameter type with updateSAMLCertificatesInCluster, so callers can pass one node
     * list to both.
     */
    public void updateCertsInCluster(final List<Address> nodes);

	public Object getTicketFromCluster(final String viewName);

	public List<Map<String, Object>> getAllNodeDetails();

	public Long getCurrNodeID();

	public JSONObject getLoadBalancingMETrackAudit();

	/**
	 * Takes a plain int port and answers with a JSONObject.
	 */
	public JSONObject checkPortInNodes(int port);
	public JSONObject getAccessURL(HttpServletRequest request);

	public JSONObject updateConnectionSettingsInNodes(JSONObject saveObject);

	public JSONObject copyAndApplyKeyStoreInOtherNodes();

	public void postConnectionSettingsUpdate(JSONObject value);

	public void postSSLUpdate(JSONObject value);

	public List<String> syncAllStandAloneReverseProxies();
	public boolean isStandAloneReverseProxyEnabled();

	public boolean isStandAloneReverseProxySyncEnabled();

	public JSONArray getAllStandAloneReverseProxyAccessURLs();

	public String getADSInitialFilePath();

	/** Whether connection and SSL settings changed on one node are applied to the other nodes. */
	public boolean isClusterConnSettingsUpdateEnabled();
}
