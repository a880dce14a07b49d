/*
 * Detects a dead cluster node and lets the local node take over its serving, scheduler or
 * file-watcher role. Liveness is judged in escalating layers: cluster membership, then a
 * FAILOVER_COUNTER row that must change between database reads, then an HTTP connection test.
 * checkServingNode, checkSchedulerFailOver and checkForFileWatcherFailure are the entry points.
 * When a role owner looks dead, they call the matching checkAndPromote method, which rewrites role
 * flags in the ADSCluster tables and starts the balancer or scheduler locally. Most checks catch
 * and log their own exceptions, so a failed read counts as "not up" or "not promoted" rather than
 * being thrown.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.ads.fw.clustering.file.FileWatcher;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FOSUtil {

    private static Logger logger=Logger.getLogger("ADSLogger");

    //Fail Over service ( FOS ) check method
    public static boolean  isServerUp(String nodeName){
        // Re-reads the node's row by name on every call, then delegates to the HTTP test in
        // isServerUp(Map).
        return isServerUp(ClusterHandler.getNodeDetails(nodeName));
    }

    /**
     * Decides whether the serving node still reaches the database by reading its FAILOVER_COUNTER
     * twice, one poll interval apart; any change means connected. The count starts at -1 and the
     * loop runs while it is below POLL_FAILURE_RECOUNT. With the defaults (recount 3, interval 3
     * s) it makes up to four attempts, blocking about 12 seconds before returning false. A
     * non-numeric property, a null counter or an interrupted sleep lands in the catch and yields
     * false.
     */
    public static boolean isServingNodeConnectedToDb() {

        try{
         int consecutiveCounterValue=-1;
            while(consecutiveCounterValue<Integer.parseInt(ObjectFactory.getServiceProperty("POLL_FAILURE_RECOUNT","3"))) {
                Map<String, Object> activeNodeDetails = ClusterUtil.getServingNodeDetails();
                Long previousCounterValue = (Long) activeNodeDetails.get("FAILOVER_COUNTER");
                // POLL_INTERVAL_TIMER is in seconds, so it is scaled to milliseconds for
                // Thread.sleep.
                Thread.sleep((Long.parseLong(ObjectFactory.getServiceProperty("POLL_INTERVAL_TIMER","3"))) * 1000);
                activeNodeDetails = ClusterUtil.getServingNodeDetails();
                Long currentCounterValue = (Long)activeNodeDetails.get("FAILOVER_COUNTER");
                // Only movement counts: a counter that holds any fixed value across the interval
                // is treated as not connected.
                if(!previousCounterValue.equals(currentCounterValue)){
                    logger.log(Level.INFO,"Active Node is connected to db ");
                    return true;
                }else {
                    consecutiveCounterValue = consecutiveCounterValue + 1;
                    logger.log(Level.INFO,"ActiveNode is not connected to db , Retrying... previous counter value = {0} current counter value = {1} and ", new Object[]{previousCounterValue, currentCounterValue});
                }
            }
            return false;
        }catch(Exception e){
            logger.log(Level.INFO,"Exception in isServingNodeConnectedToDb",e);
        }
        return false;
    }
    /**
     * Same polling as isServingNodeConnectedToDb, but for any node. The first baseline is the
     * FAILOVER_COUNTER already in the caller's map, and each pass re-fetches the row by NODE_NAME
     * and uses it as the next baseline. A caller map read long ago can therefore report connected
     * on the first pass. An empty map, or a name with no row, throws and returns false.
     */
    public static boolean  isNodeConnectedToDb(Map<String,Object> nodeDetails) {
        try{
            int consecutiveCounterValue=-1;
            while(consecutiveCounterValue<Integer.parseInt(ObjectFactory.getServiceProperty("POLL_FAILURE_RECOUNT","3"))) {
                Long previousCounterValue = (Long) nodeDetails.get("FAILOVER_COUNTER");
                Thread.sleep((Long.parseLong(ObjectFactory.getServiceProperty("POLL_INTERVAL_TIMER","3"))) * 1000);
                Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"),  nodeDetails.get("NODE_NAME"), 0);
                // get(0) throws when no row matches, and the catch turns that into false.
                nodeDetails = ClusterHandler.getNodeDetails(criteria).get(0);
                Long currentCounterValue = (Long)nodeDetails.get("FAILOVER_COUNTER");
                if(!previousCounterValue.equals(currentCounterValue)){
                    logger.log(Level.INFO," Node is connected to db ");
                    return true;
                }else {
                    consecutiveCounterValue = consecutiveCounterValue + 1;
                    logger.log(Level.INFO,"Node is not connected to db , Retrying... previous counter value = {0} current counter value = {1} and ", new Object[]{previousCounterValue, currentCounterValue});
                }
            }
            return false;
        }catch(Exception e){
            logger.log(Level.INFO,"Exception in isNodeConnectedToDb",e);
        }
        return false;
    }
    public static boolean  isServerUp(Map<String,Object> nodeDetails){
        boolean isServerUp = false;

        try {
            String urlPath = nodeDetails.get("NODE_PROTOCOL") + "://" + nodeDetails.get("NODE_IP") + ":" + nodeDetails.get("NODE_PORT") ;
            isServerUp = JumpToHandler.testConnection(urlPath);
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in FOSUtil.isServerUp()",e);
        }
        return isServerUp;
    }


    /**
     * Treats the scheduler as alive only while the cluster instance resolves an address for the
     * scheduler node's name; neither the database nor HTTP is consulted here.
     */
    public static boolean isSchedulerNodeActive(){

        boolean result = false;
        try {
            String name = ClusterHandler.getSchedulerNodeName();
            if (ClusterUtil.getClusterInstance().getAddress(name) != null) {
                result = true;
            }
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in isSchedulerNodeActive",e);
        }
        return result;
    }

    /**
     * Picks the node this node must watch before taking over. A node with priority p watches the
     * node whose PRIORITY is p-1, so priority 2 watches priority 1; priority 0 or below watches
     * the current serving node. If no row matches, get(0) throws and an empty map is returned,
     * which isNodeConnectedToDb then reports as not connected.
     */
    public static Map<String,Object>  getNodeDetailsToWatch(int priority) {
        Map<String, Object> nodeDetails = new HashMap<>();
        try {
            if (priority > 0) {
                priority = priority - 1;
                Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "PRIORITY"), priority, 0);
                nodeDetails = ClusterHandler.getNodeDetails(criteria).get(0);
            } else {
                nodeDetails = ClusterUtil.getServingNodeDetails();
            }
        }catch (Exception e){
            logger.log(Level.INFO, "", e);
        }
        return nodeDetails;
    }

    /**
     * Returns true at the first node matched by the PRIORITY criterion that is not the
     * load-balancer serving node, passes the database poll and has IS_TAKEOVER_FAILED exactly
     * false. Because of the && order, the slow poll (seconds per node) runs only for nodes whose
     * IS_LB_SERVING_NODE is false. Boolean.FALSE.equals treats a null flag as not satisfied.
     */
    public static boolean isOtherPriorityNodesAreUp(int currentNodePriority ){

        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "PRIORITY"), currentNodePriority, 7);
            ArrayList<Map<String, Object>> allNodeDetailsList = ClusterHandler.getNodeDetails(criteria);
            for (Map<String, Object> nodeDetails : allNodeDetailsList) {
               if(Boolean.FALSE.equals(nodeDetails.get("IS_LB_SERVING_NODE")) && isNodeConnectedToDb(nodeDetails) && Boolean.FALSE.equals(nodeDetails.get("IS_TAKEOVER_FAILED"))) {
                    return true;
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception in isOtherPriorityNodesAreUp",e);

        }
        return false;
    }

    /**
     * Checks whether any node with a greater priority value than the current node is connected to the db and not serving.
     * @param currentNodePriority current node priority
     * @return true if at least one such node is up, else false
     */
    private static boolean isOtherLeastPriorityNodesAreUp(int currentNodePriority){
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "PRIORITY"), currentNodePriority, 5);
            ArrayList<Map<String, Object>> leastPriorityNodeList = ClusterHandler.getNodeDetails(criteria);
            for (Map<String, Object> nodeDetails : leastPriorityNodeList) {
                // Unlike isOtherPriorityNodesAreUp, IS_TAKEOVER_FAILED is not checked, so a node
                // that already failed its own takeover still counts as up if its counter moves.
                if(Boolean.FALSE.equals(nodeDetails.get("IS_LB_SERVING_NODE")) && isNodeConnectedToDb(nodeDetails)) {
                    return true;
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception in isOtherLeastPriorityNodesAreUp",e);
        }
        return false;
    }

    /**
     * Scheduler counterpart of isOtherPriorityNodesAreUp: matches ADSClusterSchedulerConfig rows
     * by PRIORITY and returns true at the first one flagged IS_SCHEDULER_FAILOVER_NODE whose
     * counter moves.
     */
    public static boolean isPreviousPrioritySchedulerNodesAreUp(int currentNodePriority) {

        try{
            Criteria  criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig","PRIORITY"),currentNodePriority,7);
            ArrayList<Map<String,Object>> allNodeDetailsList = ClusterHandler.getNodeDetails(criteria);
            for(Map<String,Object> nodeDetails : allNodeDetailsList){
                if(Boolean.TRUE.equals(nodeDetails.get("IS_SCHEDULER_FAILOVER_NODE")) && isNodeConnectedToDb(nodeDetails))
                {
                   return true;
                }
            }

        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception in isPreviousPrioritySchedulerNodesAreUp",e);
        }
        return false;
    }


    /**
     * Moves the serving role in steps. It clears IS_SERVING on the previous serving node (skipped
     * when activeNodeDetails is null) and sets it on the current node. It then refreshes the
     * access URL, virtual access config and parent product, starts sticky-cookie clearing in
     * load-balancing mode and finally passes the new serving node's name to the
     * LoadBalancerPrePostConfig hook. An exception stops all later steps, so the flags may already
     * be switched when later steps have not run.
     */
    public static void  updateDbAfterActiveNodeSwitch(Map<String, Object> currentNodeDetails, Map<String, Object> activeNodeDetails){

        try {
            if(activeNodeDetails!=null) {
                ClusterHandler.updateRowsWithBooleanValue( "ADSClusterFosDetails","IS_SERVING",false,(String)activeNodeDetails.get("NODE_NAME"));
            }
            String currentNodeName = (String) currentNodeDetails.get("NODE_NAME");
            ClusterHandler.updateRowsWithBooleanValue("ADSClusterFosDetails","IS_SERVING",true,currentNodeName);
            // This reads the key "NODE_PORT", as isServerUp does.
            CommonUtil.addProductAccessUrl((String) currentNodeDetails.get("NODE_PROTOCOL"), (String) currentNodeDetails.get("NODE_IP"), (Integer) currentNodeDetails.get("NODE_PORT"));
            AccessModeHandler.updateVirtualAccessConfig();
            ClusterHandler.updateParentProduct();
            if(ClusterUtil.getClusteringType().equals("LOAD_BALANCING")){
                ClusterConfigurationUtil.startClearingClusterStickyCookie();
            }
            LoadBalancerPrePostConfig lbPrePostConfigInterface = ClusterHandler.getLBPrePostConfigInterface();
            lbPrePostConfigInterface.servingNodeUpdated(currentNodeName);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception in updateDbAfterActiveNodeSwitch",e);
        }
    }

    /**
     * Scans ClusterUtil.getAllNodeDetails in the order it returns and picks the first node that
     * both answers the HTTP test and is active in the cluster. Returns null when none qualifies or
     * the lookup fails.
     */
    public static Map<String, Object> findNodeToBePromoted() {
        try {
            List<Map<String, Object>> nodeDetails = ClusterUtil.getAllNodeDetails();
            for (Map<String, Object> nodeDetail : nodeDetails) {
                if (isServerUp((String)nodeDetail.get("NODE_NAME")) && ClusterUtil.isNodeActive((String) nodeDetail.get("NODE_NAME"))) {
                    return nodeDetail;
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in findNodeToBePromoted()",e);
        }
        return null;
    }

    /**
     * synchronized, so two threads in this JVM cannot run the check and a scheduler promotion at
     * the same time.
     */
    public static synchronized void  checkSchedulerFailOver(){
        if(isSchedulerNodeActive()){
            logger.log(Level.INFO,"Active Scheduler Node Alive ");
        }else {
            logger.log(Level.INFO,"Active Scheduler Node is inactive ");
            checkAndPromoteAsActiveSchedulerNode();
        }

    }

    /**
     * Takes the scheduler role only if no scheduler-failover node matched by this node's
     * SCHEDULER_PRIORITY is still connected to the database. The takeover clears IS_SERVING on
     * every scheduler row (null criteria) before setting it for this node, which leaves one
     * serving row, and then starts the scheduler.
     */
    private static void checkAndPromoteAsActiveSchedulerNode() {

        try {
            logger.log(Level.INFO,"SchedulerFailOverMonitor : Scheduler Fail-over check");
            Map<String,Object> currentNodeDetails = ClusterUtil.getCurrentNodeDetails();
            // The (int) unboxing throws if SCHEDULER_PRIORITY is missing; the catch logs it and
            // nothing is promoted.
            if(!isPreviousPrioritySchedulerNodesAreUp((int)currentNodeDetails.get("SCHEDULER_PRIORITY"))) {
                DBUtil.updateRows("ADSClusterSchedulerConfig", null, "IS_SERVING","false");
                ClusterHandler.updateRowsWithBooleanValue("ADSClusterSchedulerConfig", "IS_SERVING",true, (String) currentNodeDetails.get("NODE_NAME"));
                logger.log(Level.INFO,"Scheduler Starting in ", currentNodeDetails.get("NODE_NAME").toString());
                ClusterSchedulerUtil.startScheduler();
            }
            logger.log(Level.INFO, " Promoted as Scheduler Node");
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in checkAndPromoteAsActiveSchedulerNode()",e);
        }
    }

    /**
     * Promotion is the last resort. The serving node is left alone if it is still a cluster
     * member, if its database counter still moves (it may only be cut off from the cluster) or if
     * it still answers HTTP. Only when all three fail does this node try
     * checkAndPromoteAsActiveNode, and the database step alone can block for several poll
     * intervals.
     */
    public static void  checkServingNode(){
        if(ClusterUtil.isServingNodeActive()){
            logger.log(Level.INFO,"Active LB Node Alive ");
        }else if (isServingNodeConnectedToDb()){
            logger.log(Level.INFO,"Current node may be isolated from cluster ");
        }else if(isServerUp(ClusterUtil.getServingNodeDetails())){
            logger.log(Level.INFO,"Active LB Node alive ");
            logger.log(Level.INFO,"It may have cluster Error ");
        }
        else{
            logger.log(Level.INFO,"Active LB Node is inactive ");
            checkAndPromoteAsActiveNode();
        }
    }
    /**
     * Same escalation for the file-watcher role, but without the database step: cluster
     * membership, then HTTP, then promotion.
     */
    public static void checkForFileWatcherFailure() {
        Map<String, Object> fileWatcherNodeDetails = FileWatcher.getFileWatcherNodeDetails();
        if (FileWatcher.isFileWatcherNodeActive()) {
            logger.log(Level.INFO, "File watcher Node Alive ");
        } else if (isServerUp(fileWatcherNodeDetails)) {
            logger.log(Level.INFO, "File watcher node is up ");
        } else {
           checkAndPromoteAsFileWatcherNode();
        }
    }
    /**
     * Acts only when findNodeToBePromoted picks this very node, so among nodes that see the same
     * candidate, only that node rewrites IS_FILE_WATCHER_NODE. The old watcher's flag is cleared
     * before the new one is set.
     */
    public static void checkAndPromoteAsFileWatcherNode() {
        try {
            Map<String, Object> nodeDetail = findNodeToBePromoted();
            if(nodeDetail!=null && ClusterUtil.getCurrNodeName().equals(nodeDetail.get("NODE_NAME"))){
                ClusterHandler.updateRowsWithBooleanValue("ADSClusterNodeDetails","IS_FILE_WATCHER_NODE",false,(String)FileWatcher.getFileWatcherNodeDetails().get("NODE_NAME"));
                ClusterHandler.updateRowsWithBooleanValue("ADSClusterNodeDetails", "IS_FILE_WATCHER_NODE", true, (String) nodeDetail.get("NODE_NAME"));
                logger.log(Level.INFO, "Promoted FileWatcher Node : ", nodeDetail.get("NODE_NAME").toString());

            }
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in checkAndPromoteAsFileWatcherNode()",e);
        }
    }
    /**
     * Takes over the serving role unless another node should. It backs off if the node with
     * priority one less (or the serving node, for priority 0) still moves its counter without a
     * failed takeover, or if another node matched by the PRIORITY criterion is up. It then checks
     * the resources it needs and calls takeoverFailureAction instead of promoting if any is
     * unavailable.
     */
    public static void checkAndPromoteAsActiveNode(){
        try {
            Map<String,Object> currentNodeDetails = ClusterUtil.getCurrentNodeDetails();
            Map<String,Object> activeLbNodeDetails = ClusterUtil.getServingNodeDetails();
            Map<String,Object>  nodeToWatch = getNodeDetailsToWatch((int)currentNodeDetails.get("PRIORITY"));
            // A predecessor already marked IS_TAKEOVER_FAILED does not hold this node back, even
            // if its counter moves.
            boolean  isPreviousPriorityNodeUp = isNodeConnectedToDb(nodeToWatch) && Boolean.FALSE.equals(nodeToWatch.get("IS_TAKEOVER_FAILED"));
            if(isPreviousPriorityNodeUp || isOtherPriorityNodesAreUp((int)currentNodeDetails.get("PRIORITY")))
            {
                return;
            }
            boolean isLoadBalancing = ClusterUtil.getClusteringType().equals("LOAD_BALANCING");
            if(isLoadBalancing) {
                int loadBalancerPort = ClusterHandler.getVirtualAccessConfig().optInt("PORT");
                // If the local balancer is not running and its configured port is not free, the
                // balancer cannot bind here, so promotion is abandoned and recorded as failed.
                if(!AccessModeHandler.getLoadBalancerInstance().isRunning() && !PersistenceUtil.isPortFree(loadBalancerPort, null)) {
                    logger.log(Level.INFO,"Port unavailable so not promoting");
                    takeoverFailureAction(currentNodeDetails);
                    return;
                }
            }
            if (ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
                JSONObject virtualConf = new JSONObject();
                String virtualIp = ClusterHandler.getVirtualAccessConfig().optString("VIRTUAL_IP");
                virtualConf.put("VIRTUAL_IP", virtualIp);
                // Promotion needs the virtual IP to be unused and bindable by this node; each
                // failure records a takeover failure and stops.
                if(AccessModeHandler.isVirtualIpUsed(virtualIp)) {
                    logger.log(Level.INFO, "Virtual IP already in use, so not promoting");
                    takeoverFailureAction(currentNodeDetails);
                    return;
                }
                try {
                   AccessModeHandler.bindVirtualIp(virtualConf);
                } catch (Exception ex) {
                    logger.log(Level.INFO,"Unable to bind Virtual IP, so not promoting", ex);
                    takeoverFailureAction(currentNodeDetails);
                    return;
                }
            }
            logger.log(Level.INFO, "Promoting as active node");
            // Removing the skip flag and clearing IS_TAKEOVER_FAILED on all rows (null criteria)
            // re-arms the failure mail and lets previously failed nodes count again in later
            // checks.
            ClusterUtil.removeClusterParam("SKIP_TAKEOVER_FAILURE_MAIL");
            DBUtil.updateRows("ADSClusterFosDetails", null, "IS_TAKEOVER_FAILED", "false");
            updateDbAfterActiveNodeSwitch(currentNodeDetails,activeLbNodeDetails);

            if(isLoadBalancing) {
                startBalancerInCurrentNode();
            } else {
                // Failover mode: the scheduler table is rebuilt with this node as its single
                // primary entry before the scheduler starts here.
                String currentNodeName = (String)currentNodeDetails.get("NODE_NAME");
                logger.log(Level.INFO,"Scheduler Starting in "+currentNodeName);

                DBUtil.deleteRows("ADSClusterSchedulerConfig", null);
                JSONObject schedulerNode = new JSONObject();
                schedulerNode.put("NODE_NAME", currentNodeName);
                schedulerNode.put("IS_PRIMARY", true);
                ClusterSchedulerUtil.addSchedulerDetails(schedulerNode);
                ClusterSchedulerUtil.startScheduler();
            }
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in checkAndPromoteAsActiveNode()",e);
        }
    }

    /**
     * Marks this node's row IS_TAKEOVER_FAILED, which keeps it from blocking other nodes'
     * takeovers. The failure mail is sent only if mail is configured, SKIP_TAKEOVER_FAILURE_MAIL
     * is unset, and either no row matches the PRIORITY criterion or none of the matched nodes is
     * up. Setting the flag afterwards limits this to one mail until a successful promotion removes
     * it.
     */
    private static void takeoverFailureAction(Map<String, Object> currentNodeDetails) {
        try {
            DBUtil.updateColumn("ADSClusterFosDetails", new Criteria(Column.getColumn("ADSClusterFosDetails","NODE_ID"), currentNodeDetails.get("NODE_ID"), 0), "IS_TAKEOVER_FAILED", Boolean.valueOf(true));
            if(MailHandler.isMailConfigured()) {
                if(!ClusterHandler.getClusterParam("SKIP_TAKEOVER_FAILURE_MAIL", Boolean.valueOf(false))) {
                    int currentNodePriority = (int) currentNodeDetails.get("PRIORITY");
                    Criteria leastPriorityCriteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "PRIORITY"), currentNodePriority, 5);
                    boolean leastPriorityNodeExists = DBUtil.getFirstRow("ADSClusterFosDetails", leastPriorityCriteria) != null;
                    if (!leastPriorityNodeExists || !isOtherLeastPriorityNodesAreUp(currentNodePriority)) {
                        ClusterHandler.sendPromoteFailureMail();
                        ClusterHandler.setClusterParam("SKIP_TAKEOVER_FAILURE_MAIL", "true");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in takeoverFailureAction()",e);
        }
    }

    /**
     * BALANCER_PORT is published from the virtual access config before init and outside the try,
     * so an error there reaches the caller, while errors from init or the status update are only
     * logged.
     */
    public static void startBalancerInCurrentNode(){
        StartupUtil.setProductDetails("BALANCER_PORT", ClusterHandler.getVirtualAccessConfig().optString("PORT"));
        try{
            AccessModeHandler.getLoadBalancerInstance().init(AccessModeHandler.getConfigForLoadBalancer());
            AccessModeHandler.updateLoadBalancerStatus();
            logger.log(Level.INFO,"LoadBalancerFailOverMonitor : Membrane started successfully in ", ClusterUtil.getServingNodeDetails().get("NODE_NAME"));
        }
        catch(Exception ex){
            logger.log(Level.INFO,"startBalancerInCurrentNode : Exception in starting membrane service",ex);
        }
    }
}
