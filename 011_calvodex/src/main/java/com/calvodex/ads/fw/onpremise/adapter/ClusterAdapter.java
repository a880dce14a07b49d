/*
 * Declares the cluster-facing operations that the on-premise code calls through one type: node
 * identity and status, whether clustering, reverse proxy or access mode is on, request origin
 * checks, broadcasting settings and certificates to other nodes, ticket lookup, and coordinating
 * directory sync work across nodes. Only signatures are given here, so how each call reaches other
 * nodes is left to the implementing class; callers can depend on the parameter and return types
 * and nothing more.
 */
package com.calvodex.ads.fw.onpremise.adapter;

import com.calvodex.ads.fw.sso.cookie.Ticket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jgroups.Address;
import org.json.JSONObject;

public interface ClusterAdapter {
    boolean backupDBInCluster(JSONObject jsonObject);

    void sendEventToDBSyncNode(JSONObject json, long startTime);

    /**
     * Takes the raw servlet request so an implementation can inspect its headers or remote address
     * to tell node or proxy traffic from client traffic.
     */
    boolean isRequestFromClusteredOrProxyNode(HttpServletRequest request);

    String getRemoteAddr(HttpServletRequest request);

    void reInitLogForwarderInCluster();

    String generateKey(String s);

    Ticket getTicketFromCluster(String ticketId);

    JSONObject getLoadBalancingMETrackAudit();

    boolean isPrimaryNodeActive();

    boolean isClusteringEnabledAndActive();

    /**
     * Receives the target nodes as a list of JGroups addresses rather than node names, so the
     * caller must already hold cluster membership addresses.
     */
    void updateSAMLCertificatesInCluster(List<Address> addresses);

    boolean isClusteringActive();

    void castIPRestrictionConfig(long tableId) throws Exception;

    String verifyKeyInOtherClusterNode(String responseMessage);

    void updateIsAnyProductIntegratedInCluster() throws Exception;

    void resetProductCentralizedSettingsInCluster() throws Exception;

    void resetProductFeatures() throws Exception;

    boolean isClusteringEnabled();

    boolean isAccessModeEnabled();

    void updateCertsInCluster(List<Address> addresses);

    Map<String, Object> getCurrentNodeDetails();

    String getCurrNodeName();

    String getCurrNodeDisplayName();

    boolean isFileUpdateAllowed();

    boolean doClusterFilterAction(HttpServletRequest request, HttpServletResponse response, JSONObject jsonObj);

    boolean isReverseProxyEnabled();

    String getReverseProxyServerIP();

    /**
     * Returns a boxed Boolean, so an implementation may return null as well as true or false, and
     * callers that unbox the result must allow for that.
     */
    Boolean initiateSyncThreadsInSyncNode(String domainName, Properties domainDetailsToSync, HashMap<Long, Long> addedUSNs, HashMap<Long, Long> modifiedUSNs, HashMap<Long, Long> deletedUSNs, HashMap<Long, Long> unChangedUSNs, ArrayList<Long> connectorLogids, ArrayList<String> usnPolicyNames, Long invocationID, Long highestUSN, ArrayList<String> usnObjectsToSync, Hashtable syncPolicyStatus, Integer connectionID);

    String getPrimaryNodeName();

    /**
     * Also returns a boxed Boolean, and takes the same four USN maps as the call above along with
     * per-policy details and the object names to sync.
     */
    Boolean createSyncStatusObjectInNode(Long logid, String s, ArrayList<Properties> policyDetail, HashMap<Long, Long> addedUSNs, HashMap<Long, Long> modifiedUSNs, HashMap<Long, Long> deletedUSNs, HashMap<Long, Long> unChangedUSNs, Boolean isDCNew, ArrayList<String> syncObjectsForThisPolicy);

    void updateStatusToOwnerNode(String mappingOwnerNode, Long logId, Long mappingId, String statusMessage, Integer trackLogLevel);

    /**
     * Returns a raw HashMap, so callers must cast the values they read from it.
     */
    HashMap getStatusUpdaterStatusFromNode(Long logId, String mappingOwnerNode);

    void updateCurrentStatusInNodes(Long logId, ArrayList<String> currObjectsToSync, ArrayList<String> syncObjectsForThisPolicy);

    boolean isValidAccessURL(HttpServletRequest request);
}
