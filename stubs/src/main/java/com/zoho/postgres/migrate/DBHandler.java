// Stand-in for the maker's PostgreSQL migration library: work run against the old server before
// its data is dumped, or against the new one after the data is restored. The server is running
// and reachable with the config's connection settings.
package com.zoho.postgres.migrate;

public interface DBHandler {

    void handle(MigrationConfig config) throws Exception;
}
