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

    /** Work before persistence is opened (none here; tools override it). */
    public void prePopulation() throws Exception {
    }

    /** The tool's work once persistence is open (none here; tools override it). */
    public void postPopulation() throws Exception {
    }

    /**
     * Runs the tool: prePopulation, opens persistence, postPopulation, then stops the database. A
     * failing step ends the run with an IllegalStateException.
     */
    public void runStandAlone(String... args) {
        try {
            prePopulation();
            startServer();
            try {
                postPopulation();
            } finally {
                stopDB();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Stand-alone run of " + getClass().getName() + " failed: " + e.getMessage(), e);
        }
    }
}
