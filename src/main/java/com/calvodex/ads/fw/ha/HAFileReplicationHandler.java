/*
 * Extends the default file replication handler so that a standby taking over does not wait on an
 * unreachable peer. initialize keeps the peer IP from the configuration, and
 * completePendingReplication pings that IP before running the default replication.
 */
package com.calvodex.ads.fw.ha;

import com.adventnet.persistence.fos.FOSConfig;
import com.adventnet.persistence.fos.FOSErrorHandler;
import com.adventnet.persistence.fos.FOSException;
import com.adventnet.persistence.fos.IPHandler;
import com.adventnet.persistence.fos.filereplication.DefaultFileReplicationHandler;

import java.util.logging.Logger;

public class HAFileReplicationHandler extends DefaultFileReplicationHandler{

    private static final Logger OUT = Logger.getLogger(HAFileReplicationHandler.class.getName());
    private String masterIP;
    private FOSErrorHandler replErrorHandler;

    @Override
    public void initialize(FOSConfig config, String confPath) throws FOSException {
        super.initialize(config, confPath);
        // Set only here, so initialize must run before completePendingReplication for the ping to
        // have an address.
        this.masterIP = config.getPeerIP();
        this.replErrorHandler = config.errorHandler();
    }

    /**
     * Completes the pending replication through the default handler.<br>
     * If the peer server does not answer a ping, the replication is skipped
     * and the method reports success.
     */
    @Override
    public boolean completePendingReplication() {
        OUT.info("HAFileReplicationHandler : Completing pending replication in slave");
        if(!IPHandler.ping(this.masterIP)){
            OUT.info("HAFileReplicationHandler : Server not reachable, hence skipping replication on take over.");
            return true;
        }
        // Reached only when the ping succeeds; the default handler's result is returned unchanged.
        boolean result = super.completePendingReplication();
        return result;
    }

}
