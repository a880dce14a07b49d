/*
 * Extends the default cluster lifecycle hooks with product-side follow-ups, and each override
 * first runs the superclass hook. A serving-node change restarts the enabled reverse-proxy
 * servers. Replicated files refresh translation caches or reload the license. Cluster creation,
 * and any deployment-mode update that changes the access URL, tell child products the virtual IP
 * and host name. Cluster removal sends the host name instead, under a different event key.
 */
package com.calvodex.ads.server.clustering;

import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.impl.DefaultPrePostConfigImpl;
import com.calvodex.ads.fw.ha.HAClusterServlet;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.translation.TranslationHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AD360ClusterPrePostConfigImpl extends DefaultPrePostConfigImpl {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * matches() needs the whole name to fit, so both ApplicationResources_fr.properties and
     * SystemResources.properties qualify.
     */
    private static final Pattern I18N_FILE_PATTERN = Pattern.compile("(ApplicationResources|SystemResources).*\\.properties");

    @Override
    public void servingNodeUpdated(String newServingNode) {
        super.servingNodeUpdated(newServingNode);
        ReverseProxyHandler.startAllEnabledServers();
    }

    @Override
    public void onWatchFileChangesApplied(ArrayList<File> list) {
        super.onWatchFileChangesApplied(list);
        // Only files that still exist count, so a deleted resource file triggers no refresh. The
        // branches are exclusive: if a batch holds both a resource file and the license file, only
        // the translations are refreshed.
        if (list.stream().anyMatch(
                file -> file.exists() && I18N_FILE_PATTERN.matcher(file.getName()).matches())) {
            TranslationHandler.resultMapping.clear();
            I18N.clearCache();
        } else if (list.stream().anyMatch(file -> file.exists() && file.getName().equals("AdventNetLicense.xml"))) {
            try {
                Wield wield = Wield.getInstance();
                wield.reloadXmlFile();
                // The license file is re-read first and then validated for this product's name. A
                // failure in either step is only logged and does not reach the replication caller.
                wield.validateInvoke(wield.getProductName());

            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception while reloading AdventNetLicense.xml file after replication: ", exception);
            }
        }
    }

    @Override
    public void postCreateCluster() {
        super.postCreateCluster();
        notifyChildProductsOnClusterAccessUrlChange(false);
    }

    @Override
    public void postModifyDeploymentMode(boolean accessUrlModified) {
        super.postModifyDeploymentMode(accessUrlModified);
        if (accessUrlModified) {
            notifyChildProductsOnClusterAccessUrlChange(false);
        }
    }

    @Override
    public void postRemoveCluster(String accessGatewayNode) {
        super.postRemoveCluster(accessGatewayNode);
        notifyChildProductsOnClusterAccessUrlChange(true);
    }

    /**
     * isRemovedCluster picks both the payload and the event key sent to child products.
     */
    private static void notifyChildProductsOnClusterAccessUrlChange(boolean isRemovedCluster) {
        JSONObject responseObject;
        JSONObject jsonObject = new JSONObject();
        if (isRemovedCluster) {
            jsonObject.put("MASTER_SERVER_NAME", StartupUtil.getProductDetails("HOST"));
        } else {
            JSONObject clusterConfiguration = ClusterHandler.getVirtualAccessConfig();
            // With org.json, a missing config value becomes null here, and putting null leaves
            // that key out of the payload.
            jsonObject.put("PUBLIC_IP", clusterConfiguration.optString("VIRTUAL_IP", null));
            jsonObject.put("VIRTUAL_HOST_NAME", clusterConfiguration.optString("VIRTUAL_HOST_NAME", null));
        }
        responseObject = HAClusterServlet.notifyChildProducts(isRemovedCluster ? "ads_admin_product_settings_ha_disabled" : "ACCESS_URL_CHANGED", jsonObject, null);
        // The status check ignores case, and anything other than success is only logged, with no
        // retry. getString throws if STATUS is absent.
        if (!responseObject.getString("STATUS").equalsIgnoreCase("success")) {
            LOGGER.log(Level.WARNING, "Failed to notify child products on cluster access URL change");
        }
    }
}
