// Stand-in for the host's persistence layer: starts, stops and checks the database server.
package com.adventnet.db.adapter;

import java.io.IOException;

public interface DBInitializer {

    boolean startDBServer(int port, String host, String userName, String password) throws IOException;

    void stopDBServer(int port, String host, String userName, String password) throws IOException;

    /** Version of the database server, as it reports it. */
    String getVersion();
}
