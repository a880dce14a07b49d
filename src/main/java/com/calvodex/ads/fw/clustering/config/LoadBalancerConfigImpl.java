/*
 * Finishes enabling clustering for a load balancer setup once the superclass call returns details
 * that contain sSTATUS. It parses the request's CONFIG string, stores scheduler details from the
 * first secondary, and adds FOS details for the primary and all secondaries. It then applies
 * access-mode steps based on ClusterUtil's current mode. Modifying clustering only delegates to
 * the superclass.
 */
package com.calvodex.ads.fw.clustering.config;

import com.calvodex.ads.fw.clustering.AccessModeHandler;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterSchedulerUtil;
import com.calvodex.ads.fw.clustering.ClusterUtil;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds the FOS details in the db when clustering is enabled
 */
public class LoadBalancerConfigImpl extends BaseClusterConfigImpl implements ClusterConfigInterface {

    @Override
    public JSONObject enableClustering(JSONObject request) throws Exception {
        JSONObject details = super.enableClustering(request);

        if(details.has("sSTATUS")){
            // A missing CONFIG falls back to an empty object's text, so parsing still succeeds,
            // and the getJSONArray call below then throws.
            JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
            JSONArray secNodes = config.getJSONArray("SECONDARIES");
            JSONObject primary = ClusterUtil.getCurrNodeDetails(config.getJSONObject("PRIMARY"));
            
            // Only the first secondary is used here; an empty SECONDARIES array makes
            // getJSONObject(0) throw before any FOS details are added.
            ClusterSchedulerUtil.addSchedulerDetails(secNodes.getJSONObject(0));
            logger.log(Level.FINE, "Scheduler details updated successfully");
            ClusterHandler.addFOSDetails(primary);
            ClusterHandler.addFOSDetails(secNodes);
            // For SAME_SUBNET, the virtual IP from ACCESS_CONFIG is bound before the access-mode
            // update below, which also runs for this mode.
            if (ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
                JSONObject virtualIp = config.getJSONObject("ACCESS_CONFIG");
                AccessModeHandler.bindVirtualIp(virtualIp);
            }
            // Every mode except REVERSE_PROXY also stores access-mode details and sets the
            // balancer header value.
            if(!ClusterUtil.getAccessMode().equals("REVERSE_PROXY")){
                AccessModeHandler.updateAccessModeDetails(config, false);
                AccessModeHandler.setBalancerHeaderValue();
            }
            logger.log(Level.INFO, "Clustering enabled for Load Balancer config");
        }
        return details;
    }

    @Override
    public JSONObject modifyClustering(JSONObject request) throws Exception {
        // There are no load-balancer-specific steps, so the result is the superclass result
        // unchanged.
        JSONObject details = super.modifyClustering(request);
        
        return details;
    }
    
    
}
