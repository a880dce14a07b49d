// Stand-in for the host's persistence layer: keeps the files of the two fail-over nodes alike.
package com.adventnet.persistence.fos.filereplication;

import com.adventnet.persistence.fos.FOSConfig;
import com.adventnet.persistence.fos.FOSException;

public interface FileReplicationHandler {

    void initialize(FOSConfig config, String confPath) throws FOSException;

    /** Finishes the replication left pending; false when it failed. */
    boolean completePendingReplication();
}
