// Stand-in for the host's persistence layer: a command-line tool run outside the server, with the
// steps of its run: start the database, load modules, populate, stop.
package com.adventnet.persistence;

public interface StandAlone {

    void startDB() throws Exception;

    void loadModule(String moduleName) throws Exception;

    void populateServerStatus() throws Exception;

    void stopDB() throws Exception;

    void startServer() throws Exception;

    void runStandAlone(String... args) throws Exception;

    void prePopulation() throws Exception;

    void postPopulation() throws Exception;
}
