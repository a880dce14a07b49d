/*
 * Declares the cluster operations an implementation must provide: node identity and status
 * queries, messaging to one, several or all other nodes, spreading settings, certificates and the
 * database password across nodes, checks on whether a servlet request came through a proxy, load
 * balancer or clustered node, and coordination of file-tamper scans over persistence DataObject
 * rows and Criteria. Node addressing is mostly by name as String, with JGroups Address values used
 * only for the certificate update. Many propagation methods declare Exception, so callers must
 * handle failures while reaching other nodes.
 */
package com.calvodex.ads.fw.onpremise.adapter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.sso.cookie.Ticket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jgroups.Address;
import org.json.JSONObject;

public interface ClusterAdapter
{  
  /**
   * Reports success as a boolean instead of throwing, unlike the reset methods below, which
   * declare Exception.
   */
  public boolean backupDBInCluster(JSONObject backupDetails);
  
  public void sendEventToDBSyncNode(JSONObject eventDetails, long eventId);
  
  /**
   * These request checks take the live HttpServletRequest, so they work from the incoming
   * connection and headers as given by the servlet container.
   */
  public boolean isRequestFromClusteredOrProxyNode(HttpServletRequest request);
  
  public String getRemoteAddr(HttpServletRequest request);
  
  public void reInitLogForwarderInCluster();
  
  public String generateKey(String input);
  
  public Ticket getTicketFromCluster(String ticketId);
  
  public JSONObject getLoadBalancingMETrackAudit();
  
  public boolean isClusteringActive();
  
  public void castIPRestrictionConfig(long configId)
    throws Exception;
  
  public String verifyKeyInOtherClusterNode(String key);
  
  public void updateIsAnyProductIntegratedInCluster()
    throws Exception;
  
  public void resetProductCentralizedSettingsInCluster()
    throws Exception;
  
  public void resetProductFeatures()
    throws Exception;
  
  public boolean isClusteringEnabled();
  
  public boolean isAccessModeEnabled();
  
  /**
   * Takes JGroups Address values rather than the node-name Strings used by the messaging methods.
   */
  public void updateCertsInCluster(List<Address> nodeAddresses);
  
  public Map<String, Object> getCurrentNodeDetails();
  
  public String getCurrNodeName();
  
  public String getCurrNodeDisplayName();
  
  public boolean isFileUpdateAllowed();
  
  public boolean doClusterFilterAction(HttpServletRequest request, HttpServletResponse response, JSONObject filterDetails);
  
  public boolean isReverseProxyEnabled();
  
  public String getReverseProxyServerIP();
  
  public String getPrimaryNodeName();
  
  public boolean isValidAccessURL(HttpServletRequest request);
  
  /**
   * The list overload sends to several named nodes and returns a Map of results, while the
   * single-node overload returns one Object; both declare Exception for delivery failures.
   */
  public Map<String, Object> sendMessage(ArrayList<String> nodeNames, String messageType, Object message)
    throws Exception;
  
  public Object sendMessage(String nodeName, String messageType, Object message)
    throws Exception;
  
  public boolean isNodeActive(String nodeName);
  
  public boolean isPrimaryNode();
  
  public boolean isFailoverClusteringType();
  
  public boolean isReverseProxyAccessMode();
  
  public boolean isProxyServer(HttpServletRequest request);

  public boolean isRequestFromLoadBalancer(HttpServletRequest request);

  public JSONObject checkPortInNodes(int port);

  public JSONObject updateConnectionSettingsInNodes(JSONObject connectionSettings);

  public List<Map<String, Object>> getAllNodeDetails();

  public JSONObject copyAndApplyKeyStoreInOtherNodes();

  public void postConnectionSettingsUpdate(JSONObject connectionSettings);

  public void postSSLUpdate(JSONObject sslDetails);

  boolean isFailoverSameOrDiffSubnetMode();

  /**
   * The flag decides whether the current node counts toward the all-nodes-active check.
   */
  boolean isAllNodeActive(boolean includeCurrentNode);

  /**
   * Sends a batch held in one map to every node but the current one, and the flag says whether to
   * wait for replies before returning the result map.
   */
  Map<String, Object> sendMessageToAllNodesExceptCurrent(HashMap<String, Object> messages, boolean waitForResponse)
    throws Exception;

  Map<String, Object> getSingleNodeDetails(Criteria criteria);

  long getCurrNodeId();

  List<String> getAllNodeNamesExceptCurrentNode();

  void castMessageToAllNodes(String messageType, Object message)
    throws Exception;

  /**
   * The two overloads queue either one typed message or a whole map of messages for the named
   * nodes.
   */
  void addMessageToStartUpQueue(List<String> nodeNames, String messageType, Object message)
    throws Exception;

  void addMessageToStartUpQueue(List<String> nodeNames, HashMap<String, Object> messages)
    throws Exception;

  String checkSharedDriveAccess(JSONObject sharedDriveDetails)
    throws Exception;

  void setDBPasswordInAllNodes(String password)
    throws Exception;

  List<String> getFileTamperAdditionalTablesForClustering();

  String getFileTamperClusteringTableName();

  /**
   * Resolves a base file path for tamper detection from a persistence DataObject, one Row of it
   * and a numeric node id, so the path can differ per node.
   */
  String getBaseFilePathForFileTamperDetection(DataObject dataObject, Row row, long nodeId)
    throws Exception;

  Criteria getFileTamperClusterCurrentNodeCriteria();

  void saveFileTamperClusterCurrentNode(DataObject dataObject, Object nodeId)
    throws Exception;

  void triggerFileTamperScanInOtherNodes();

  /**
   * Both trigger methods take a DataObject and a record id, and differ in return type: a String
   * here and an Object array for the restrict action.
   */
  String triggerIncludeForScanInOtherNode(DataObject dataObject, long id)
    throws Exception;

  Object[] triggerRestrictFromExecutionInOtherNodes(DataObject dataObject, long id)
    throws Exception;

  String ifNotFOSServingGetServingURL();

  boolean performShutdownActionsInTamperedNodes()
    throws Exception;

  String getClusteringTypeDisplayName();

  String getPrimaryServerIP();

  boolean isClusterConnSettingsUpdateEnabled();

}
