/*
 * Hooks into the cluster framework's lifecycle by extending its default pre/post configuration
 * steps. On cluster creation it sets the search index replica count from the node count and
 * spreads the keystore to the other nodes. On adding nodes it copies the keystore to just those
 * nodes. On removing the cluster it resets replicas to zero. Each lifecycle hook does its own work
 * before calling the parent implementation. Separately, watched-file notifications reload the
 * static content of any changed custom-option file.
 */
package com.calvodex.o365.server.clustering;

import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.impl.DefaultPrePostConfigImpl;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.es.ESUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class M365ClusterPrePostConfigImp extends DefaultPrePostConfigImpl {

    @Override
    public void postCreateCluster() {
        // The replica count is the node count minus one, e.g. three nodes give 2 replicas, so each
        // shard can have a copy on every other node.
        ESUtil.updateESReplicaProperties(true, (ClusterUtil.getAllNodeNames().size()-1));
        ClusterUtil.copyAndApplyKeyStoreInOtherNodes();
        super.postCreateCluster();
    }

    @Override
    public void postAddNewNodes(JSONArray newNodes) {
        // Node names are pulled from the NODE_NAME field of each entry in the new-node array.
        ClusterUtil.copyAndApplyKeyStoreInOtherNodes(ClusterHandler.getValues(newNodes, "NODE_NAME"));
        super.postAddNewNodes(newNodes);
    }

    @Override
    public void postRemoveCluster(String primaryNodeName) {
        // Back to a single server, so replicas are turned off with a count of 0.
        ESUtil.updateESReplicaProperties(false, 0);
        super.postRemoveCluster(primaryNodeName);
    }

    public void onWatchFileChangesApplied(ArrayList<File> modifiedFiles) {
        if(modifiedFiles != null){
            for(File file : modifiedFiles){
                CommonConstants.logger.log(Level.INFO, "M365ClusterPrePostConfigImp :: " + file.getAbsolutePath() + " file notified to File Watcher");
                String fileName = file.getName();
                // Files are matched by bare file name; a name that is not a known custom-option
                // file returns null and is skipped.
                CustomOptionsHandler.CustomOptionFiles customOptionFile = CustomOptionsHandler.CustomOptionFiles.getFile(fileName);
                if(customOptionFile != null) {
                    // Content is read back by file id and pushed into the static cache, so other
                    // code sees the synced file without a restart.
                    JSONObject fileContent = CustomOptionsHandler.getFileContent(customOptionFile.getFileId());
                    CustomOptionsHandler.resetStaticContent(customOptionFile.getFileId(), fileContent.toString());
                    CommonConstants.logger.log(Level.INFO, "M365ClusterPrePostConfigImp :: static content reset for " + file.getAbsolutePath());
                }
            }
        }
    }
}
