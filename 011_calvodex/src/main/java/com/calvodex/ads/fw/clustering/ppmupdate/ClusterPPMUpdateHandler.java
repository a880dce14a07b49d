/*
 * Guards and finishes a product update on a clustered install. Before the update,
 * preUpgradeCheckClusterStatus does nothing unless clustering is enabled. On a secondary node it
 * checks the update's build number against the primary's stored build number. On the primary it
 * probes each secondary over HTTP and aborts if any of them answers. Every refusal is shown
 * through showJOptionErrorMessage and then thrown as an Exception, which stops the update. After
 * the update, postPPMHandlingForCluster stores the primary's current build under PRIMARY_BUILD_NO,
 * the key that ClusterPPMModuleProcessor reads when a secondary starts.
 */
package com.calvodex.ads.fw.clustering.ppmupdate;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/***
 * Util class file for pre/post ppm update handling in case of cluster.
 */
public class ClusterPPMUpdateHandler
{
    public static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private static boolean checkSecondaryNodesUpAndStopUpdate(JSONObject obj) throws Exception
    {
        CloseableHttpClient httpClient = ClusterPPMUpdateUtil.getHttpClient();
        HttpPost postRequest = ClusterPPMUpdateUtil.getClusterPPMUpdateUrl(obj.get("NODE_PROTOCOL")+"://"+obj.get("NODE_IP")+":"+obj.get("NODE_PORT"));
        // Any HTTP response counts as up, whatever its status code. Only an exception from execute
        // counts as down.
        if (!checkIfServerDown(httpClient, postRequest)) {
            return true;
        }
    return false;
    }

    public static void preUpgradeCheckClusterStatus() throws Exception
    {
        StringBuilder secondaryNodeNames = new StringBuilder();
        if (ClusterPPMUpdateUtil.isClusteringEnabled())
        {
            if (!ClusterUtil.isPrimaryNode(false))
            {
                isSecondaryAllowed();
            }
            else
            {
                JSONArray array = ClusterPPMUpdateUtil.getSecondaryAddresses();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject obj = array.getJSONObject(i);
                    if (checkSecondaryNodesUpAndStopUpdate(obj))
                    {
                        // The separator goes before every name but the first, so two running nodes
                        // give "NodeA, NodeB".
                        if (secondaryNodeNames.length() != 0){
                            secondaryNodeNames.append(", ");
                        }
                        secondaryNodeNames.append(obj.get("NODE_DISPLAY_NAME").toString());
                    }
                }
                // The list is non-empty only if at least one secondary answered. The same message
                // is shown to the user and then thrown, so the update aborts.
                if (secondaryNodeNames.length() != 0) {
                    showJOptionErrorMessage("Stopping update since secondary nodes are running: " + secondaryNodeNames);
                    throw new Exception("Stopping update since secondary nodes are running: " + secondaryNodeNames);
                }
            }
        }
    }

    /**
     * Takes the last "_"-separated token of the update's display name as its build number. For
     * example, "Pack_7100" gives 7100. If the primary's build is 7000, then 7100 > 7000 and the
     * update is refused. An equal or lower number passes. A null primary build is also refused,
     * and a non-numeric token throws NumberFormatException, which aborts the update as well.
     */
    private static void isSecondaryAllowed() throws Exception {
        String primaryBuildNo = ClusterPPMUpdateUtil.getPrimaryBuildNumber();
        String[] numbers = UpdateManagerUtil.getXmlData().getDisplayName().split("_");
        int number = Integer.parseInt(numbers[numbers.length -1]);
        if (primaryBuildNo == null || number > Integer.parseInt(primaryBuildNo)) {
            showJOptionErrorMessage("Since Log Processing Clustering is enabled, primary should be updated before secondaries.");
            throw new Exception("Since Log Processing Clustering is enabled, primary should be updated before secondaries.");
        }
    }

    /**
     * Displays error message.
     * */
    public static void showJOptionErrorMessage(String mesg)
    {
        // In GUI mode the message is a modal error dialog over the update window. Otherwise it is
        // printed to the console with a prefix.
        if(UpdateManager.isGUI() == true) {
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), mesg, "Update Manager Information", JOptionPane.ERROR_MESSAGE);
        }
        else {
            ConsoleOut.println("[Update Manager Information] "+mesg);
        }
    }

    private static boolean checkIfServerDown(CloseableHttpClient httpClient, HttpPost postRequest) {
        // try-with-resources closes the response, whose body is never read.
        try (CloseableHttpResponse response = httpClient.execute(postRequest))
        {
            return false;
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /**
     * Only a primary node with clustering enabled writes the build number. Exceptions are logged
     * rather than rethrown, so this post-update step never fails its caller.
     */
    public static void postPPMHandlingForCluster() {
        try{
            if (!ClusterPPMUpdateUtil.isClusteringEnabled() || !ClusterUtil.isPrimaryNode(false)) {
                LOGGER.log(Level.INFO, "Skipping DB changes as ADSFSkipDBChanges property is set to true.");
                return;
            }
            ClusterHandler.setClusterParam("PRIMARY_BUILD_NO", CommonUtil.getBuildNumber());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Issue while updating Build Number in DB: ", ex);
        }
    }
}
