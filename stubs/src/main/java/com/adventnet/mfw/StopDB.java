// Stand-in for the host framework's database stopper (com.adventnet.mfw.StopDB): stops the
// database server that the persistence layer started.
package com.adventnet.mfw;

import com.adventnet.persistence.PersistenceInitializer;

public class StopDB {

    public static void stopDBServer() {
        try {
            PersistenceInitializer.stopDB();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot stop the database server: " + e.getMessage(), e);
        }
    }
}
