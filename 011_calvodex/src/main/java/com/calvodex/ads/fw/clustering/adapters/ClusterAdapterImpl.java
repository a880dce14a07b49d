/*
 * Implements the cluster adapter mostly by delegating to ClusterUtil, ClusterHandler,
 * ClusterWideChangeHandler and ReverseProxyHandler, adding its own logic only for messages it
 * builds itself. Those messages are HashMaps carrying an "OPERATION" name plus payload keys, sent
 * through the JGroupsClustering singleton. Replies come back as JGroups Message objects whose
 * buffer SerializationUtil turns into a map, with the answer under "RESPONSE_DATA". A few methods
 * read files (SAML keys, MDM certs, patch files) and broadcast their bytes, and a few write rows
 * to the access URL and patch audit tables. The only state held here is a lazily created
 * ClusterFilter shared by all instances.
 */
package com.calvodex.ads.fw.clustering.adapters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.clustering.ClusterFilter;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.ClusterWideChangeHandler;
import com.calvodex.ads.fw.clustering.LoadBalancerSyncAction;
import com.calvodex.ads.fw.clustering.adapters.ClusteringDependencyConstants.ADSCLUSTERNODEVSPATCHUPDATEAUDIT;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.clustering.jgroups.JGroupsClustering;
import com.calvodex.ads.fw.clustering.reverseproxy.config.ReverseProxyHandler;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLConstants;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMConstants;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClusterAdapterImpl implements ClusterAdapter {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Static, so every adapter instance shares one filter; it is created on the first
     * doClusterFilterAction call.
     */
    private static ClusterFilter clusterFilter = null;


    /**
     * Returns false only when this node is the scheduler node. Otherwise it sends a BACKUP_DB_NOW
     * request with the configuration to the scheduler node and returns true, even if sending
     * threw, because the exception is only logged.
     */
    public boolean backupDBInCluster(JSONObject configuration) {
        try {
            if (ClusterUtil.isSchedulerRunningNode()) {
                return false;
            }
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("OPERATION", "BACKUP_DB_NOW");
            data.put("PARAMS", configuration);
            JGroupsClustering.getInstance().sendMessage(data, ClusterUtil.getSchedulerRunningNode());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Already backup DB process is running");
        }
        return true;
    }

    public void sendEventToDBSyncNode(JSONObject eventObject, long eventTime) {
        ClusterWideChangeHandler.sendEventToDBSyncNode(eventObject, eventTime);
    }

    /**
     * The standalone reverse proxy check comes first. If it does not match, the request counts
     * only when clustering is enabled and it comes from a load-balancing node. Any exception
     * yields false.
     */
    public boolean isRequestFromClusteredOrProxyNode(HttpServletRequest request) {
        try {
            if (ClusterUtil.isStandAloneReverseProxyEnabled() && ClusterUtil.isAnyProxyServerNode(request)) {
                return true;
            }
            if ((!ClusterUtil.isClusteringEnabled() || !ClusterUtil.isAnyLoadBalancingNode(request))) {
                return false;
            }
        } catch (Exception e) {
            Logger.getLogger("ADSLogger").log(Level.INFO, "Exception occurred in isRequestFromClusteredOrProxyNode ", e);
            return false;
        }
        return true;
    }

    public String getRemoteAddr(HttpServletRequest request) {
        return ClusterUtil.getRemoteAddr(request);
    }

    public void reInitLogForwarderInCluster() {
        if (ClusterUtil.isClusteringActive()) {
            ClusterUtil.reInitLogForwarderInCluster();
        }
    }


    @Override
    public String generateKey(String key) {
        // Appends the current node name after an underscore, e.g. "abc" on node "n1" gives
        // "abc_n1". A null key becomes "null_n1" through string concatenation.
        key = key + "_" + ClusterUtil.getCurrNodeName();
        return key;
    }

    @Override
    public Object getTicketFromCluster(String ticket) {
        Object tkt=null;
        try {
            HashMap<String, Object> data = ClusterUtil.constructData("GET_SSO_TICKET");
            data.put("TICKET_ID",ticket);
            RspList<Object> rsps = JGroupsClustering.getInstance().sendMessage(data, (List)null, 10000);
            Iterator<Rsp<Object>> resultIter = rsps.iterator();
            while(resultIter.hasNext()) {
                Rsp<Object> response = resultIter.next();
                if(!response.hasException()){
                    Message retMsg = (Message) response.getValue();
                    Map<String, Object> result = SerializationUtil.deserailize(retMsg.getBuffer());
                    tkt = result.get("RESPONSE_DATA");
                    // Stop at the first node that has the ticket, so later replies are not
                    // deserialized.
                    if(tkt != null){
                        break;
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error in getTicketFromCluster", e);
        }
        return tkt;
    }

    /**
     * This method will return cached ME_AUDITTRACK in cluster.
     * @return
     */
    public JSONObject getLoadBalancingMETrackAudit() {
        return ClusterUtil.getMETrackAudit();
    }


    /**
     * This method will return whether the primary node is active.
     * @return
     */
    public boolean isPrimaryNodeActive() {
        return ClusterUtil.isPrimaryNodeActive();

    }

    public boolean isClusteringEnabledAndActive() {
        return ClusterUtil.isClusteringEnabledAndActive();
    }

    /**
     * Update SAML cert files across cluster.
     * @param addresses
     */
    @Override
    public void updateSAMLCertificatesInCluster(List<Address> addresses) {
        FileInputStream fis = null;
        File file = null;
        byte[] bytes = null;
        try {
            HashMap<String, byte[]> files = new HashMap<String, byte[]>();
            // Six key and certificate files are read from the server.dir directory. If any one of
            // them cannot be opened, the exception leaves the loop before sendMessage, so no files
            // at all are sent.
            String[] certFiles = new String[]{SSOSAMLConstants.SAML_PUBLIC_KEY, SSOSAMLConstants.SAML_PRIVATE_KEY,
                    SSOSAMLConstants.SAML_PUBLIC_CERT, SSOSAMLConstants.SAML_PUBLIC_KEY256,
                    SSOSAMLConstants.SAML_PRIVATE_KEY256, SSOSAMLConstants.SAML_PUBLIC_CERT256};
            for (int i = 0; i < certFiles.length; i++) {
                file = new File(System.getProperty("server.dir") + File.separator + certFiles[i]);
                fis = new FileInputStream(file);
                bytes = new byte[fis.available()];
                fis.read(bytes);
                // The map key is the file name with a leading path separator, so receivers get a
                // path relative to their own server directory.
                files.put(File.separator + certFiles[i], bytes);
                fis.close();
            }
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("OPERATION", "UPDATE_SAML_CERTS");
            data.put("FILES", files);
            // Passes -1 as the timeout argument, unlike the fixed millisecond waits used elsewhere
            // in this class.
            JGroupsClustering.getInstance().sendMessage(data, addresses, -1);
        } catch (Exception e) {

            Logger.getLogger("ADSLogger").log(Level.SEVERE, "", e);

        } finally {
            // Covers the case where a read threw partway through the loop. After a normal run the
            // last stream has already been closed at the end of the loop.
            CommonUtil.closeSilently(fis);
        }
    }


    /**
     * This method will return clustering active or not.
     * @return
     */
    public boolean isClusteringActive() {
        return ClusterUtil.isClusteringActive();
    }

    /**
     * Update IP based access configurations to cluster.
     * @param lastUpdateTimestamp
     */
    public void castIPRestrictionConfig(long lastUpdateTimestamp) throws Exception
    {
        ClusterWideChangeHandler.castIPRestrictionConfig(lastUpdateTimestamp);
    }

    /**
     * Verify the same handshake key in cluster
     * @param handShakeKey
     * @return
     */
    @Override
    public String verifyKeyInOtherClusterNode(String handShakeKey){
        // Stays "FAILED" if splitting, lookup, sending or deserializing throws.
        String message = "FAILED";
        try {
            // Takes the text between the first and second underscore, e.g. "abc_n1" or "abc_n1_x"
            // both give "n1". A key with no underscore throws ArrayIndexOutOfBoundsException,
            // which is caught, and the method returns "FAILED".
            String nodeName = handShakeKey.split("_")[1];
            HashMap data = ClusterUtil.constructData("VERIFY_HS_KEY");
            data.put("HS_KEY", handShakeKey);
            // Sends only to the address of the node named in the key and waits up to 5000 ms. The
            // reply's RESPONSE_DATA is cast to String.
            Message msg = JGroupsClustering.getInstance().sendMessage(data, JGroupsClustering.getInstance().getAddress(nodeName), 5000);
            message = (String)SerializationUtil.deserailize(msg.getBuffer()).get("RESPONSE_DATA");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return message;
    }

    /**
     * Update the product integration status across cluster.
     * @throws Exception
     */
    @Override
    public void updateIsAnyProductIntegratedInCluster() throws Exception {
        // Does nothing unless clustering is active. The same guard is used by the two reset
        // methods below.
        if (ClusterUtil.isClusteringActive()) {
            ClusterWideChangeHandler.updateIsAnyProductIntegratedInCluster();
        }
    }


    /**
     * Reset all product centralized settings in cluster.
     * @throws Exception
     */
    public void resetProductCentralizedSettingsInCluster() throws Exception {
        if (ClusterUtil.isClusteringActive()) {
            ClusterWideChangeHandler.resetProductCentralizedSettingsInCluster();
        }
    }

    /**
     * Reset product features across cluster.
     * @throws Exception
     */
    @Override
    public void resetProductFeatures() throws Exception {
        if (ClusterUtil.isClusteringActive()) {
            ClusterWideChangeHandler.resetProductFeatures();
        }
    }

    @Override
    public boolean isClusteringEnabled() {
        return ClusterUtil.isClusteringEnabled();
    }

    @Override
    public boolean isAccessModeEnabled() {
        return ClusterUtil.isAccessModeEnabled();
    }

    /**
     * Collects every regular file in the MDM certs directory and sends them all in one
     * UPDATE_FILES message. If the directory is missing, listFiles returns null and the loop
     * throws. The exception is logged and nothing is sent.
     */
    public void updateCertsInCluster(List<Address> addresses) {
        FileInputStream fis = null;
        try {
            HashMap<String, byte[]> files = new HashMap<String, byte[]>();
            File certDir = new File(MDMConstants.MDM_CERTS_DIR);
            File[] certs = certDir.listFiles();
            for (int i = 0; i < certs.length; i++) {
                if (!certs[i].isDirectory()) {
                    fis = new FileInputStream(certs[i]);
                    byte[] bytes = new byte[fis.available()];
                    int len = fis.read(bytes);
                    // Files whose read returned zero or fewer bytes, such as empty files, are left
                    // out of the map.
                    if (len > 0){
                        // replaceFirst takes a regex, so ".." removes the first two characters of
                        // the relative path, e.g. "../x/" becomes "/x/". The file name is then
                        // appended to that path.
                        files.put(MDMConstants.MDM_CERTS_DIR_REL_PATH.replaceFirst("..", "") + certs[i].getName(), bytes);
                    }
                    fis.close();
                }
            }
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("OPERATION", "UPDATE_FILES");
            data.put("FILES", files);
            JGroupsClustering.getInstance().sendMessage(data, addresses, -1);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error in updateCertsInCluster", e.getMessage());
        } finally {
            CommonUtil.closeSilently(fis);
        }
    }

    public Map<String, Object> getCurrentNodeDetails() {
        return ClusterUtil.getCurrentNodeDetails();
    }

    public String getCurrNodeName() {
        return ClusterUtil.getCurrNodeName();
    }
    public String getCurrNodeDisplayName() {
        return ClusterUtil.getCurrNodeDisplayName();
    }

    public boolean isFileUpdateAllowed(){
        return ClusterUtil.isFileUpdateAllowed();
    }

    public boolean doClusterFilterAction(HttpServletRequest request, HttpServletResponse response, JSONObject filterParams) {
        if(clusterFilter == null){
            clusterFilter = new ClusterFilter();
        }

        // All callers share the single static filter, so its doAction is used by every request
        // that reaches here.
        return clusterFilter.doAction(request, response, filterParams);
    }

    public boolean isReverseProxyEnabled() {
        try {
            // Access mode must be exactly "REVERSE_PROXY". A null mode or an exception gives
            // false.
            return ClusterUtil.getAccessMode() !=null && ClusterUtil.getAccessMode().equals("REVERSE_PROXY");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "", e.getMessage());
        }
        return false;
    }


    /**
     * Get Reverse Proxy Server IP.
     * @return
     */
    public String getReverseProxyServerIP() {
        // Joins each entry's PROXY_SERVER_IP with commas and no spaces, e.g. proxies "a" and "b"
        // give "a,b". Returns null when there are no proxy details or on error.
        String serverIPs = null;
        try {
            JSONArray reverseProxyDetails = ClusterHandler.getReverseProxyDetails(null);
            if (reverseProxyDetails != null && !reverseProxyDetails.isEmpty()) {
                StringBuilder proxyIPs = new StringBuilder();
                for (int i = 0; i < reverseProxyDetails.length(); i++) {
                    String serverIP = reverseProxyDetails.getJSONObject(i).getString("PROXY_SERVER_IP");
                    proxyIPs.append(serverIP);
                    if (i < reverseProxyDetails.length() - 1) {
                        proxyIPs.append(",");
                    }
                }
                serverIPs = proxyIPs.toString();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "", e.getMessage());
        }
        return serverIPs;
    }

    public String getPrimaryNodeName() {
        return ClusterUtil.getPrimaryNodeName();
    }

    /**
     * This method return IS_VALID_URL status
     * @param request
     * @return boolean
     */
    public boolean isValidAccessURL(HttpServletRequest request) {
        // Starts as true, so REVERSE_PROXY clustering and any exception, such as a null clustering
        // type, both leave the URL valid.
        boolean isValidAccessURL = true;
        try {
            // LOAD_BALANCING accepts only requests that came through the load balancer.
            if (ClusterUtil.getClusteringType().equalsIgnoreCase("LOAD_BALANCING")) {
                isValidAccessURL = ClusterUtil.isRequestFromLoadBalancer(request);
            } else if (!ClusterUtil.getClusteringType().equalsIgnoreCase("REVERSE_PROXY")) {
                // Any other clustering type requires the request host to match the configured
                // access URL's SERVER_NAME, ignoring case.
                String hostName = request.getServerName();
                JSONObject clusterAccessURL = CommonUtil.getAccessUrlAsJSON();
                isValidAccessURL = hostName.equalsIgnoreCase(clusterAccessURL.optString("SERVER_NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "", e.getMessage());
        }
        return isValidAccessURL;
    }

    public Map<String, Object> sendMessage(ArrayList<String> nodeNameList, String operation, Object data) throws Exception {
        return JGroupsClustering.getInstance().sendMessage(nodeNameList, operation, data);
    }

    public Object sendMessage(String nodeName, String operation, Object data) throws Exception {
        return JGroupsClustering.getInstance().sendMessage(nodeName, operation, data);
    }

    public boolean isNodeActive(String nodeName) {
        return ClusterUtil.isNodeActive(nodeName);
    }

    /**
     * The sync action is looked up again on every call and run with its last argument set to
     * false.
     */
    public void syncData(String module, String operation, JSONObject data) throws Exception {
        LoadBalancerSyncAction loadBalancerSyncAction = ClusterHandler.getLBSyncAction();
        loadBalancerSyncAction.syncAllProcessor(module, operation, data, false);
    }

    public boolean isPrimaryNode() {
        return ClusterUtil.isPrimaryNode();
    }

    public boolean isFailoverClusteringType(){
        // The short circuit means the clustering type is only read when clustering is enabled.
        return ClusterUtil.isClusteringEnabled() && ClusterUtil.getClusteringType().equals("FAILOVER");
    }

    public boolean isReverseProxyAccessMode() {
        return ClusterUtil.getAccessMode() != null && ClusterUtil.getAccessMode().equals("REVERSE_PROXY");
    }

    public boolean isProxyServer(HttpServletRequest request) {
        // A request counts as coming through a proxy if it has an accessGateway header or its
        // server name is a virtual URL. Clustering settings are not checked.
        return request.getHeader("accessGateway") != null || ClusterUtil.isVirtualURL(request.getServerName());
    }

    public boolean isRequestFromLoadBalancer(HttpServletRequest request) {
        return ClusterUtil.isRequestFromLoadBalancer(request);
    }

    /**
      * Used to validate SSL port across cluster, before adding/editing port
     **/
    @Override
    public JSONObject checkPortInNodes(int port) {
        return ClusterWideChangeHandler.checkPortInNodes(port);
    }

    /**
     * Applies connection settings in all the nodes, returns the failed nodes if it fails to apply.
     * @param reqJSON
     * @return
     */
    @Override
    public JSONObject updateConnectionSettingsInNodes(JSONObject reqJSON) {
        // Collects failed nodes from two sources: nodes already marked INACTIVE, and nodes other
        // than this one that answered with an exception or a false RESPONSE_DATA. If any node
        // failed, eSTATUS holds a localized message naming them. Otherwise sSTATUS is "Success".
        JSONObject status = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("OPERATION", "UPDATE_CONN_SETTINGS");
            data.put("REQUEST", reqJSON);
            // Runs before getAllNodeDetails so that the STATUS values read below reflect this
            // check.
            ClusterHandler.checkAndUpdateNodeStatus();
            List<String> nodeNames = new ArrayList<String>();
            List<Map<String, Object>> allNodes = ClusterUtil.getAllNodeDetails();
            for(int i=0; i<allNodes.size(); i++){
                if(allNodes.get(i).get("STATUS").equals("INACTIVE")){
                    nodeNames.add((String) allNodes.get(i).get("NODE_NAME"));
                }
            }
            // Goes to every node name except the current one, so the local node's settings are not
            // updated by this message.
            RspList<Object> rsps = ClusterUtil.getClusterInstance().sendMessage(data, ClusterUtil.getAllNodeNamesExceptCurrentNode());
            Iterator<Rsp<Object>> resultIter = rsps.iterator();
            while(resultIter.hasNext()) {
                Rsp<Object> response = resultIter.next();
                // A failed responder is named by its sender address string, while inactive nodes
                // are named by their NODE_NAME.
                String nodeName = response.getSender().toString();
                if(!response.hasException()) {
                    Message retMsg = (Message) response.getValue();
                    Map<String, Object> message = SerializationUtil.deserailize(retMsg.getBuffer());
                    Object msg = message.get("RESPONSE_DATA");
                    // A null RESPONSE_DATA makes this unboxing throw. The catch below then reports
                    // the generic failure text instead of the node list.
                    if(!(Boolean)msg) {
                        nodeNames.add(nodeName);
                    }
                }else {
                    nodeNames.add(nodeName);
                }
            }
            StringJoiner failedNodes = new StringJoiner(", ");
            if (!nodeNames.isEmpty()){
                for (String str: nodeNames){
                    failedNodes.add(str);
                }
                // Names are joined with ", ", e.g. failures on n2 and n3 insert "n2, n3" into the
                // localized message.
                status.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.server.connection_update_error_message"),failedNodes));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in applying certificate", e);
            status.put("eSTATUS", "Unable to apply connection settings in all nodes");
        }
        // Only set when no failure was recorded, so a response never holds both keys.
        if(!status.has("eSTATUS")) {
            status.put("sSTATUS", "Success");
        }
        return status;
    }

    public List<Map<String, Object>> getAllNodeDetails(){
        return ClusterUtil.getAllNodeDetails();
    }

    /**
     * Copy ssl keystore file to all nodes and apply in all nodes
     * @return
     */
    public JSONObject copyAndApplyKeyStoreInOtherNodes(){
        return ClusterUtil.copyAndApplyKeyStoreInOtherNodes();
    }

    /**
     * Sync all standalone reverse proxies across all cluster nodes.
     * @return
     */
    @Override
    public List<String> syncAllStandAloneReverseProxies() {
        return ReverseProxyHandler.syncAllNodes();
    }

    /**
     * Return standalone ReverseProxy enabled or not in cluster
     * @return boolean
     */
    @Override
    public boolean isStandAloneReverseProxyEnabled() {
        return ClusterUtil.isStandAloneReverseProxyEnabled();
    }

    /**
     * Return all standalone reverse proxy access urls.
     * @return
     */
    @Override
    public JSONArray getAllStandAloneReverseProxyAccessURLs() {
        return ClusterUtil.getAllStandAloneReverseProxyAccessURLs();
    }

    /**
     *  Return the proxy access url for the request's access gateway if present,
     *  otherwise the configured access url.
     *
     * @param request
     * @return JsonObject
     */
    @Override
    public JSONObject getAccessURL(HttpServletRequest request) {
        // The accessGateway header may be null. A non-empty proxy entry wins, and otherwise the
        // configured access URL is returned.
        JSONObject proxyDetails = ClusterUtil.getProxyAccessURLJSON(request.getHeader("accessGateway"));
        if (!proxyDetails.isEmpty()) {
            return proxyDetails;
        }
        return CommonUtil.getAccessUrlAsJSON();
    }

    public void postConnectionSettingsUpdate(JSONObject data) {
        String accessMode = ClusterUtil.getAccessMode();
        // Only applies when clustering is enabled and access mode is neither REVERSE_PROXY nor
        // EXTERNAL_CONFIGURATION.
        if(ClusterUtil.isClusteringEnabled() && !("REVERSE_PROXY".equals(accessMode) ||
                "EXTERNAL_CONFIGURATION".equals(accessMode))){
            JSONObject rowJson = new JSONObject();
            // Protocol is written only when the SSL setting changed, e.g. IS_SSL_ENABLED_ALREADY
            // false with SSL "true" writes "https", and true with "false" writes "http".
            if(data.optBoolean("IS_SSL_ENABLED_ALREADY") != data.optString("SSL").equalsIgnoreCase("TRUE")) {
                rowJson.put("PROTOCOL", data.optString("SSL").equalsIgnoreCase("TRUE")? "https": "http");
            }
            if(data.optBoolean("IS_PORT_CHANGED") && ClusterUtil.getClusteringType().equals("FAILOVER")){
                // Applies only to FAILOVER clusters. A missing UPDATED_PORT becomes "" and
                // parseInt throws NumberFormatException, which is not caught here.
                rowJson.put("PORT", Integer.parseInt(data.optString("UPDATED_PORT")));
            }
            // Skips the database write when neither protocol nor port changed. The update passes
            // null as its criteria.
            if(!rowJson.isEmpty()){
                DBUtil.updateRow("ADSProductAccessUrl",null,rowJson);
            }
        }
    }

    public void postSSLUpdate(JSONObject data){
        String accessMode = ClusterUtil.getAccessMode();
        // Acts only when SSL was not already enabled, under the same clustering and access mode
        // guard as postConnectionSettingsUpdate.
        if( ClusterUtil.isClusteringEnabled() && !("REVERSE_PROXY".equals(accessMode) ||
                "EXTERNAL_CONFIGURATION".equals(accessMode))
                && !data.optBoolean("IS_SSL_ENABLED_ALREADY")){
            JSONObject rowJson = new JSONObject();
            rowJson.put("PROTOCOL", "https");
            if(ClusterUtil.getClusteringType().equals("FAILOVER")){
                // In FAILOVER the port comes from HTTPS_PORT. A missing value makes parseInt
                // throw.
                rowJson.put("PORT",Integer.parseInt(data.optString("HTTPS_PORT")));
            }
            if(!rowJson.isEmpty()){
                DBUtil.updateRow("ADSProductAccessUrl",null,rowJson);
            }
        }
    }

    @Override
    public void syncPatchUpdatesWithActiveNodes() throws Exception {
        ClusterUtil.getClusterInstance().sendMessage(ClusterUtil.constructData("START_PATCH_UPDATE_SYNC", null), (List)null, 30000);
        JSONArray patchFileList = FileUtil.getFolderFilesArrayWithChecksum(System.getProperty("server.home") + File.separator + "fixes");
        for(int i = 0; i < patchFileList.length(); i++){
            JSONObject fileData = patchFileList.getJSONObject(i);
            // try-with-resources closes each file before the next one is read, even when sending
            // throws.
            try (FileInputStream fis = new FileInputStream(System.getProperty("server.home") + File.separator + "fixes" + File.separator + fileData.getString("file"))) {
                byte[] fileBytes = new byte[fis.available()];
                if(fis.read(fileBytes) != -1) {
                    HashMap<String, Object> data = ClusterUtil.constructData("SAVE_PATCH_UPDATE_FILE");
                    data.put("FILE_NAME", fileData.getString("file"));
                    data.put("FILE_BYTES", fileBytes);
                    // Marks the last index of the list, e.g. with three files only i == 2 sends
                    // true.
                    data.put("IS_LAST_FILE", (i == (patchFileList.length() - 1)));
                    ClusterUtil.getClusterInstance().sendMessage(data, (List)null, 30000);
                }
            }
        }
    }

    @Override
    public void updatePatchAuditRecord(Long auditId) throws Exception {
        // Looks up an audit row matching both this audit id and the current node id.
        DataObject dataObject = CommonUtil.getCachedPersistence().get(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.TABLE, new Criteria(Column.getColumn(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.TABLE, ADSCLUSTERNODEVSPATCHUPDATEAUDIT.AUDIT_ID), auditId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.TABLE, ADSCLUSTERNODEVSPATCHUPDATEAUDIT.NODE_ID), ClusterUtil.getCurrNodeID(), QueryConstants.EQUAL)));
        // A row is inserted only when none exists, so repeated calls for the same audit and node
        // add no duplicates.
        if(dataObject.isEmpty()){
            Row row = new Row(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.TABLE);
            row.set(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.AUDIT_ID, auditId);
            row.set(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.NODE_ID, ClusterUtil.getCurrNodeID());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
    }

    public String getADSInitialFilePath(){
        // Returns the server.home system property, which is null if it is unset.
        return System.getProperty("server.home");
    }

    @Override
    public Long getCurrNodeID() {
        return ClusterUtil.getCurrNodeID();
    }

    @Override
    public void setClusterParam(String key, String value) {
        // Both cluster parameter methods pass straight through to ClusterHandler, so their storage
        // and scope are defined there.
        ClusterHandler.setClusterParam(key, value);
    }

    @Override
    public String getClusterParam(String key) {
        return ClusterHandler.getClusterParam(key);
    }
}
