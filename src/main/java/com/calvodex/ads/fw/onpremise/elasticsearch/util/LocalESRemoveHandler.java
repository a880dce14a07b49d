/*
 * Moves selected Elasticsearch indices off the local node by starting a second node from a
 * product's own ES folder, steering the indices onto it, then stopping it. The package-private
 * constructor fills the static product name, force-delete flag and index patterns that
 * moveComponentData reads, so it must run first. moveComponentData records the local node's shard
 * count and calls startESFromProduct, which writes a node row to the database, starts the node
 * through the shared wrapper and sets esConfig. It then waits for the node in
 * checkProductESConnection, and moveDATA sets the routing rule and checks the shard count. After a
 * start attempt the node row is deleted on every path, and a node that did start is shut down.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;

import java.io.File;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalESRemoveHandler
{
	/**
	 * Shared by all calls: startNewES configures and starts it, and killRemoteES shuts it down.
	 */
	public static final ESWrapperProcess LOCAL_ES_WRAPPER_PROCESS = new ESWrapperProcess();
	
        private static String productName;
        private static boolean forceDelete;
        /**
         * Configuration of the started node; set only after startNewES succeeds, and read by
         * killRemoteES, moveDATA and checkProductESConnection.
         */
        private static ESConfiguration esConfig;

        /**
         * Database row object for the started node, set by putNodesDetailsInDB and deleted through
         * removeEntryNodesTable.
         */
        private static NodeConfiguration nodeProps;
        private static String indicesRegex[];
        
    public static final Logger LOGGER = Logger.getLogger("ESLogger");
    
    /**
     * Writes static fields, so a later instance replaces the settings used by every following
     * moveComponentData call.
     */
    LocalESRemoveHandler(String productName, boolean isForceDelete, String... indicesRegex)
    {
        LocalESRemoveHandler.productName = productName;
        forceDelete = isForceDelete;
        LocalESRemoveHandler.indicesRegex = indicesRegex;
    }
    
    /**
     * Returns true only when moveDATA confirms the move. The local node's shard count is read
     * before anything starts because moveDATA compares against it afterwards.
     */
    public static boolean moveComponentData()
    {
        LOGGER.info("Starting remote es");
        String nodeId = ESHandler.getNodeIdMap().get(ESStartupHandler.getESConfig().getNodeName());
        Integer totalShards = ESHandler.getShardCount(nodeId);
        LOGGER.info("Total Shards: "+ totalShards);
        
        if(!startESFromProduct())
        {
            removeEntryNodesTable();
            return false;
        }
        
        if(!checkProductESConnection())
        {
            killRemoteES();
            removeEntryNodesTable();
            return false;
        }
        
        boolean dataMoved = moveDATA(totalShards,indicesRegex);
        LOGGER.info("Movedata returned as "+dataMoved);
        if(!dataMoved)
        {
        	// On failure the routing rule is set back to the local node's name so the indices stay
        	// on or return to it, and unassigned shards are checked again.
        	ClusterConfigHandler.updateSettings( ClusterConfigHandler.indexRoutingAllocationRequire, ESStartupHandler.getESConfig().getNodeName(), indicesRegex) ;
        	ESClusterUtil.checkForUnassignedShards(ESStartupHandler.getESConfig().getNodeName());
        }
        
        killRemoteES();
        removeEntryNodesTable();
        return dataMoved;
    }

    private static void removeEntryNodesTable()
    {
        LOGGER.info("Removing entry from table");
        nodeProps.deleteFromDatabase();
    }

    private static void killRemoteES()
    {
        LOGGER.info("Killing remote es with port "+esConfig.getTcpport());
		LOCAL_ES_WRAPPER_PROCESS.shutdown();
    }
    
    /**
     * Counts the indices matched by each pattern with its asterisks removed, requires those
     * indices on the new node, and waits through checkForUnassignedShards. It then checks that the
     * local node lost exactly that many shards. Example: 40 total and 6 to move pass only when the
     * local node now holds 34. If the unassigned-shard check fails, the result is the force-delete
     * flag.
     */
    private static boolean moveDATA(Integer totalShards, String... indicesRegex)
    {
        int shardsToMove = 0;
        for(String indexRegex: indicesRegex){
            shardsToMove += ESHandler.getIndicesSet(indexRegex.replace("*", "")).size(); //Adding the count of indices which needs to be moved
        }
        LOGGER.info("Total Shards to move: "+shardsToMove);
	
    	ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, esConfig.getNodeName(), indicesRegex);
        Integer currentShards;
        {
            if(!ESClusterUtil.checkForUnassignedShards(esConfig.getNodeName()))
            {
                    if(forceDelete)
                    {
                        return true;
                    }
                    return false;
            }
	    String nodeId = ESHandler.getNodeIdMap().get(ESStartupHandler.getESConfig().getNodeName());
            currentShards = ESHandler.getShardCount(nodeId);
	    LOGGER.info("Current Shards: "+currentShards);
            if(totalShards-shardsToMove !=currentShards)
            {
                LOGGER.log(Level.INFO, "Returning false. Total shards={0}, shardsToMove={1}, currentShards ={2}", new Object[]{totalShards, shardsToMove, currentShards});
                return false;
            }
        }
        LOGGER.log(Level.INFO, "Returning true. Total shards={0}, shardsToMove={1}, currentShards ={2}", new Object[]{totalShards, shardsToMove, currentShards});
        return true;
    }

    /**
     * Polls the live node list with no pause between calls until the new node's name appears or
     * ESUtils.ES_SERVICE_WAITING milliseconds pass.
     */
    private static boolean checkProductESConnection()
    {
        LOGGER.info("Checking if remote machine es has connected ");
	long startTime = System.currentTimeMillis();
        while(System.currentTimeMillis()- startTime < ESUtils.ES_SERVICE_WAITING)
        {
            JSONArray liveNodeDetails = NodeHandler.getLiveNodeDetails();
            HashSet<String> liveNodesMap = ESClusterUtil.getLiveNodesMap(liveNodeDetails);
            if(liveNodesMap.contains(esConfig.getNodeName()))
            {
                LOGGER.info("remote machine es has connected ");
                return true;
            }
        }
        LOGGER.info("remote machine es has not connected ");
        return false;
    }
    
    /**
     * nodeProps is set before the insert is tried, so removeEntryNodesTable has an object to
     * delete through whatever the insert returns.
     */
    private static boolean putNodesDetailsInDB(String hostName, String remoteNodeName, String productName)
    {
        LOGGER.info("Putting node details in db ");
        NodeConfiguration prop = new NodeConfiguration();
        prop.setNodeName(remoteNodeName);
        prop.setHostName(hostName);
        prop.setProductName(productName);
        prop.setIsMaster(true);
        nodeProps = prop;
        
        if(prop.addToDatabase())
        {
            return true;
        }
        return false;
    }
    
    /**
     * Builds the new node's configuration from the product folder: tag and host-name attributes,
     * the configured cluster name, data under data, snapshots under repo and the certificate DNs.
     * It then records the node in the database, picks a free TCP port from 9300 to 9400, copies
     * the local node's certificates, creates a temp folder if needed and starts the node. esConfig
     * is set only after a successful start.
     */
    private static boolean startESFromProduct()
    {
        String productTag = ESClusterUtil.getTagName(productName);
        String productESLocation = ESUtils.getProductBasedESLocation(productName);
        productESLocation = new File(productESLocation).getAbsolutePath();
        ESConfiguration newESConfig = new ESConfiguration();
        
        JSONObject attributes = new JSONObject();
        try
        {
            attributes.put(productTag, "true");
            attributes.put("hostname", ESClusterUtil.getLocalHostName());
        }
        catch (JSONException e)
        {
            LOGGER.severe("Failed to add productTag: "+ e.getMessage());
        }
        newESConfig.setAttributes(attributes);
        String clusterName = ESUtils.getESProperty("node.transport.clustername");
        newESConfig.setClusterName(clusterName);
        newESConfig.setStartSeparateProcess(false);  //Start ES programmatically
        newESConfig.setNodeName(ESClusterUtil.getRemoteNodeName(productName, ESClusterUtil.getLocalHostName()));
        newESConfig.setHostIP(ESUtils.getLocalhostIP());
        newESConfig.setUnicastHosts(ESUtils.getLocalhostIP() + ":" + "9322");
        newESConfig.setESPath(productESLocation);
        ArrayList<String> dataPath = new ArrayList<>();
        dataPath.add(productESLocation + File.separator + "data");
        newESConfig.setDataPath(dataPath);
        newESConfig.setSnapshotPath(productESLocation + File.separator + "repo");
        try {
            // A certificate error is only logged; the node is configured and started without the
            // DNs.
            newESConfig.setNodeDN(ESSecurityUtil.getNodeCertificateDN());
            newESConfig.setHostDN(ESSecurityUtil.getHostCertificateDN());
        } catch (CertificateException c) {
            LOGGER.severe("CertificateException while getting DN from certificates " + c.getMessage());
        }
        if (productESLocation == null) {
            LOGGER.severe("Product's ES location is null.");
            return false;
        }
        String hostName = ESClusterUtil.getLocalHostName();
        if(!putNodesDetailsInDB(hostName, ESClusterUtil.getRemoteNodeName(productName, ESClusterUtil.getLocalHostName()), productName))
        {
            LOGGER.info("Putting node-details in db Failed");
            return false;
        }
        try
        {
            int tcpPort = ESClusterUtil.getFreeTCPPortInRange(hostName, 9300, 9400);
			LOGGER.info("Starting remote es on port num "+tcpPort);
            newESConfig.setTcpPort(tcpPort);

            // A failed copy is logged but does not stop the start.
            if (!copyParentESCertificates(newESConfig, productName)) {
                LOGGER.severe("Failed to copy the certificates");
            }

            File tmpFolder = new File(productESLocation + File.separator + "temp");
            if (!tmpFolder.exists()) {
                tmpFolder.mkdir();
            }
            if(!startNewES(newESConfig, productName))
            {
                return false;
            }
            LOGGER.info("Started remote es on port num "+tcpPort);
            esConfig = newESConfig;
        }
        catch(Exception e)
        {
            LOGGER.severe("Failed to start Remote ES: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Copies the certificates folder from the local ES config into the product's ES config; a
     * non-zero process status or an exception yields false.
     */
    private static boolean copyParentESCertificates(ESConfiguration newESconfig, String productName) {
        String productESLocation = ESUtils.getProductBasedESLocation(productName);
        try {
            ProcessResponse resp = WindowsHandler.copyDirectory(ESUtils.esFolderPath + File.separator + "config" + File.separator + "certificates", productESLocation + File.separator + "config" + File.separator + "certificates");
            if (resp.getProcessStatus() != 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Looks up the ADSProducts row whose PRODUCT_NAME matches and builds
     * PRODUCT_FOLDER_PATH/../DISPLAY_NAME/ES from it; returns null when no row matches or the
     * lookup throws.
     */
    public static String getProductBasedESLocation(String productName)
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
        Persistence persistence = null;
        try {
            persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dataObj = persistence.get(sq);
            Iterator<?> itr = dataObj.getRows("ADSProducts");
            if (!itr.hasNext()) {
                return null;
            }
            Row row = (Row) itr.next();
            return ESUtils.PRODUCT_FOLDER_PATH + File.separator + ".." + File.separator + row.get("DISPLAY_NAME") + File.separator + "ES";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Points the ES start script (the .bat on Windows, the .sh otherwise) at the jre folder beside
     * the ES folder, writes the configuration to config/elasticsearch.yml, hands it to the shared
     * wrapper and starts it; any exception gives false.
     */
    private static boolean startNewES(ESConfiguration esConfig, String productName)
    {
        try
        {
            String esPath = getProductBasedESLocation(productName);
            if (ESUtils.isWindowsOS()) {
                String filename = esPath + File.separator + "bin" + File.separator + "elasticsearch.in.bat";
                ESClusterUtil.editScriptFileForJavaHome(esPath + File.separator + ".." + File.separator + "jre", filename, "Windows");
            } else {
                String filename = esPath + File.separator + "bin" + File.separator + "elasticsearch.in.sh";
                ESClusterUtil.editScriptFileForJavaHome(esPath + File.separator + ".." + File.separator + "jre", filename, "linux");
            }

            // The path from this class's own product lookup replaces the one set earlier, before
            // the config is written.
            esConfig.setESPath(esPath);
            ESFileUtils.writeESConfigToYMLFile(esConfig, esPath + File.separator + "config"+File.separator+"elasticsearch.yml");
            LOCAL_ES_WRAPPER_PROCESS.updateConfig(esConfig);
            LOCAL_ES_WRAPPER_PROCESS.start();
			LOGGER.info("Remote ES started");
        } catch (Exception e) {
            LOGGER.severe("Failed to start remote ES");
            return false;
        }
        return true;
    }

    /**
     * @return the nodeProps
     */
    public static NodeConfiguration getNodeProps()
    {
        return nodeProps;
    }

    /**
     * @param aNodeProps the nodeProps to set
     */
    public static void setNodeProps(NodeConfiguration aNodeProps)
    {
        // The next removeEntryNodesTable call deletes through this object.
        nodeProps = aNodeProps;
    } 
}
