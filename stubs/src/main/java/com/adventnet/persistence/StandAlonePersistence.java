// Stand-in for the host's persistence layer: persistence opened by a command-line tool outside
// the server, from the conf folder of server.home.
package com.adventnet.persistence;

public class StandAlonePersistence {

    public StandAlonePersistence() {
    }

    public void startServer() throws Exception {
        PersistenceInitializer.initializeDB(null);
    }

    public static void stopDB() throws Exception {
        PersistenceInitializer.stopDB();
    }
}
