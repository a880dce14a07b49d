package com.calvodex.ads.fw.clustering.ppmupdate;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.CommonUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterPPMUtil;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClusterPPMUpdateHandler
{

    public static void isSecondaryAllowedToUpdate(Integer currentBuildNumber) throws Exception
    {
        // Clustering is enabled && isPrimary is false -> Check that the
        // current build number doesn't exceed the primary's build number
        if (ClusterPPMUtil.isClusteringEnabled() && !ClusterPPMUtil.isPrimaryNode())
        {
            String primaryBuildNumber = ClusterPPMUtil.getClusterParam("PRODUCT_BUILD_NO");
            // If the primary's build number is unknown or currentBuildNumber is
            // greater than the primary's, then show a message to update primary
            // & throw exception to abort the update process
            if (primaryBuildNumber == null || currentBuildNumber > Long.parseLong(primaryBuildNumber))
            {
                // Always throws, so the update stops here and the rest of the caller never runs.
                showErrorMessage("cluster.autoppm.update_primary_first");
            }
        }
        else
        {
            // not in clustering mode or this is the primary node
        }
    }

    public static void validateClusterPPMAndInitiateUpdate(Integer currentBuildNumber) throws Exception
    {
        // Check if clustering is enabled
        if (ClusterPPMUtil.isClusteringEnabled())
        {
            // Check if current node is primary or secondary
            if (!ClusterPPMUtil.isPrimaryNode())
            {
                // This is the secondary node
                isSecondaryAllowedToUpdate(currentBuildNumber);
                // Skip DB changes on the secondary node
                System.setProperty("ADSFSkipDBChanges", String.valueOf(Boolean.TRUE.booleanValue()));
            }
            else
            {
                // This is the primary node. Check if there is any running
                // secondary.
                JSONArray secondaryServerAddresses = ClusterPPMUpdateUtil.getSecondaryAddresses();
                ArrayList<String> runningSecondaryNodeNames = new ArrayList<String>();
                // If any are running, throw error to stop this update and ask to
                // stop servers.
                CloseableHttpClient httpClient = ClusterPPMUpdateUtil.getHttpClient();
                for (int i = 0; i < secondaryServerAddresses.length(); i++)
                {
                    JSONObject node = secondaryServerAddresses.getJSONObject(i);
                    HttpPost httpPost = ClusterPPMUpdateUtil.getClusterPPMUpdateUrl(node.get("NODE_PROTOCOL") + "://" + node.get("NODE_IP") + ":" + node.get("NODE_PORT"));
                    // Each unreachable node costs up to the client's connect timeout, so the check
                    // slows linearly with stopped secondaries.
                    boolean isDown = checkIfServerDown(httpClient, httpPost);
                    if (!isDown)
                    {
                        // Add to list of secondary server addresses which are
                        // running
                        runningSecondaryNodeNames.add((String) node.get("NODE_DISPLAY_NAME"));
                    }
                }
                // Every secondary is probed before aborting, so the message names all running
                // nodes at once rather than one per attempt.
                if (!runningSecondaryNodeNames.isEmpty())
                {
                    // Stop this update and throw error by listing running
                    // secondary server addresses
                    showErrorMessage("cluster.autoppm.secondaries_running", String.join(", ", runningSecondaryNodeNames));
                }
            }
        }
        else
        {
            ClusterPPMUpdateUtil.LOGGER.log(Level.INFO, "Clustering is not enabled, skipping PPM sync check and update.");
        }
    }

    private static void showErrorMessage(String errorKey, String... params) throws Exception
    {
        String errorMessage = getPPMResourceValue(errorKey, params);
        String titleMessage = getPPMResourceValue("cluster.autoppm.title");

        if (UpdateManager.isGUI())
        {
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorMessage, titleMessage, JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            ConsoleOut.println("\n[" + titleMessage + "] " + errorMessage);
        }
        // The resource key is the exception message, and callers rely on this throw to abort. The
        // dialog or console line is only for the user.
        throw new Exception(errorKey);
    }

    private static String getPPMResourceValue(String key, String... params)
    {
        String value = CommonUtil.getString(key);

        if (params != null)
        {
            for (int i = 0; i < params.length; i++)
            {
                // Placeholders are positional: params[0] fills "{0}". A placeholder with no
                // matching param stays in the text as is.
                value = value.replace("{" + i + "}", params[i]);
            }
        }
        return value;
    }

    private static boolean checkIfServerDown(CloseableHttpClient httpClient, HttpPost httpPost)
    {
        try (CloseableHttpResponse response = httpClient.execute(httpPost))
        {
            // Any response, even an error status, counts as a running server. Only a failure to
            // get a response counts as down. The response is closed by try-with-resources.
            return false;
        }
        catch (Exception e)
        {
            return true;
        }
    }

    public static void postPPMHandlingForCluster()
    {
        try
        {
            // Only the primary records the build number, because that value is the one secondaries
            // compare against before they update.
            if (!ClusterPPMUtil.isClusteringEnabled() || !ClusterPPMUtil.isPrimaryNode())
            {
                // If clustering mode is not enabled
                // or if this is a secondary server, then no need to update
                ClusterPPMUpdateUtil.LOGGER.log(Level.INFO, "Skipping DB changes as Clustering is Disabled or not a Primary Node.");
                return;
            }
            // Store the primary's build number as a cluster param
            ClusterHandler.setClusterParam("PRODUCT_BUILD_NO", com.calvodex.ads.fw.util.CommonUtil.getBuildNumber(true), true);
        }
        catch (Exception ex)
        {
            // Logged and not rethrown, so a failed write never fails the finished update.
            // Secondaries may then see a stale or missing build number and refuse to update.
            ClusterPPMUpdateUtil.LOGGER.log(Level.SEVERE, "Issue while updating Build Number in DB for Clustering: ", ex);
        }

    }
}
