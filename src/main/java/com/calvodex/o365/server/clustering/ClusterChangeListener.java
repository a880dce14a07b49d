/*
 * Reacts to cluster membership messages. When the message carries a list of joined node names, it
 * first has files copied for those nodes. It then tears down and reloads node-local cached state:
 * the recipient and user cache spaces, credentials, domain controller and locale caches, accounts,
 * mail session, proxy, log forwarding and the SKU-to-plan mapping. All of this runs inside one try
 * block, so a failure at any step is logged and the remaining steps are skipped.
 */
package com.calvodex.o365.server.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.message.MessageListener;
import com.calvodex.ads.fw.clustering.file.FileWatcher;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterChangeListener implements MessageListener {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public void onMessage(Object message) {
        try {
            if(message != null)  {
                // The message is assumed to be a list of node names; any other type fails the cast
                // and is logged as an exception.
                List<String> joinedNodes = (List<String>)message;
                FileWatcher.copyFiles(joinedNodes);
            }
            // Runs even when the message is null, so a bare notification still triggers a full
            // cache reset.
            reinitCache();
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in ClusterChangeListener onMessage", e);
        }
    }

    private void reinitCache() {
        // Limits the destruction to cache spaces whose TYPE column holds the recipient or user
        // cache type, so the per-account spaces read by Recipient and User are rebuilt after the
        // change.
        Criteria cacheCriteria=new Criteria (Column.getColumn("O365CacheSpaceDetails", "TYPE"),new int[]{CacheUtil.CacheType.RECIPIENTS_CACHE.getType(),CacheUtil.CacheType.USER_CACHE.getType()},8);
        CacheUtil.destroyCacheSpaces(cacheCriteria);
        // The resets are independent calls in fixed order; if one throws, every reset listed after
        // it is left undone.
        CredentialManager.clearAllCredentials();
        ADDomainHandler.clearDCCache();
        PersonalizeHandler.refreshLocaleCache();
        O365CredentialProvider.resetCredentials();
        Office365Handler.updateAccountsCache();
        AlertMailer.updateSession();
        RequestHandler.resetProxy();
        LogForwardHandler.init();
        DataHandler.resetSkuIdVsPlan();
    }

}
