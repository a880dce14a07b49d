// Stand-in for the host framework's server handle (com.adventnet.mfw.Server): what the command-line
// tools ask of a server that is down - restoring its database (see RestoreDB).
package com.adventnet.mfw;

public class Server implements ServerInterface {

    public void restoreDB(String backupFile) throws Exception {
        restoreDB(backupFile, null);
    }

    @Override
    public void restoreDB(String backupFile, String password) throws Exception {
        RestoreDB.restoreDB(backupFile, password);
    }
}
