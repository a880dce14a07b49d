/*
 * Hooks for load-balancer and cluster configuration events. FOSUtil.updateDbAfterActiveNodeSwitch
 * calls servingNodeUpdated with the new serving node's name once the IS_SERVING flags have moved.
 */
package com.calvodex.ads.fw.clustering;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface LoadBalancerPrePostConfig {
    public void postCreateCluster();
    public void postRemoveCluster(String email);
    public void postClusterConfigInSecondary(JSONObject message);
    public void postReverseProxyConfig();
    public void  postAddNewNodes(JSONArray nameList);
    public void  postModifyDeploymentMode(boolean isHttps);
    public void  postUpdateReverseProxyConfig(boolean isHttps);
    public void servingNodeUpdated(String newServingNodeName);
    public void onWatchFileChangesApplied(ArrayList<File> watchFileChanges);

    public void postRemoveNode(String nodeName);
    void postPromoteAsPrimaryAction(JSONObject jsonObject);
}
