/*
 * Receives a cluster message listing the nodes that just joined and passes those node names to
 * FileWatcher.copyFiles. A null message is ignored, and any failure, including a message that is
 * not a List, is logged instead of rethrown.
 */
package com.calvodex.ads.server.clustering;

import com.adventnet.mfw.message.MessageListener;
import com.calvodex.ads.fw.clustering.file.FileWatcher;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AD360ClusterNewNodeJoinedListener implements MessageListener {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    @Override
    public void onMessage(Object message) {
        try {
            if (message != null) {
                List<String> joinedNodes = (List<String>) message;
                FileWatcher.copyFiles(joinedNodes);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in AD360ClusterNewNodeJoinedListener onMessage: ", e);
        }
    }

}
