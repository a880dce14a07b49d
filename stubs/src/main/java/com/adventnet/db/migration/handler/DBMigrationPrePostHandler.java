// Stand-in for the host's persistence layer: work done on the source database before a database
// migration copies the tables (preHandle) and after (postHandle).
package com.adventnet.db.migration.handler;

public interface DBMigrationPrePostHandler {

    void preHandle() throws Exception;

    void postHandle() throws Exception;
}
