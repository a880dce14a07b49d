/*
 * Thin wrappers over the cluster framework: one broadcasts a data map through the cluster
 * instance, logging any failure instead of throwing; the other returns the node name list.
 */
package com.calvodex.o365.server.clustering;

import com.calvodex.ads.fw.clustering.ClusterUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class M365ClusterUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static void sendMessageToAllNodes(HashMap<String, Object> data){
        try {
            // Passes a null node list and -1L straight to the framework's sendMessage.
            ClusterUtil.getClusterInstance().sendMessage(data, (List) null, -1L);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"",e);
        }
    }

    public static List<String> getAllNodeNames() {
        return ClusterUtil.getAllNodeNames();
    }

}
