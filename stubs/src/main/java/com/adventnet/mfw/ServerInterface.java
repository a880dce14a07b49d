// Stand-in for the host framework's server handle for command-line tools
// (com.adventnet.mfw.ServerInterface), returned by Starter.getNewServerClassInstance().
package com.adventnet.mfw;

public interface ServerInterface {

    /** Restores the database from a backup file; the password opens an encrypted backup (may be null). */
    void restoreDB(String backupFile, String password) throws Exception;
}
