// Stand-in for the host framework's restore tool (com.adventnet.mfw.RestoreDB), which the product
// extends with its own main(). main and restoreDB restore the database from a backup file through the
// restore handler of the configured database adapter, while the server is down.
// RESTORING_DB_USING_SCRIPTS tells the restore handlers that the restore runs from the restore scripts.
package com.adventnet.mfw;

import com.adventnet.db.adapter.RestoreHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;

public class RestoreDB {

    public static boolean RESTORING_DB_USING_SCRIPTS = false;

    /** Command line: the backup file, then "-p" and the backup password when it has one. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            ConsoleOut.println("Usage: RestoreDB <backup file> [-p <password>]");
            return;
        }
        String password = null;
        for (int i = 1; i + 1 < args.length; i++) {
            if ("-p".equals(args[i])) {
                password = args[i + 1];
            }
        }
        restoreDB(args[0], password);
    }

    /** Restores from the backup file; the password opens an encrypted backup (null when there is none). */
    protected static void restoreDB(String backupFile, String password) throws Exception {
        if (backupFile == null || !new File(backupFile).isFile()) {
            throw new IllegalArgumentException("No backup file " + backupFile);
        }
        if (!Starter.checkShutdownListenerPort()) {
            throw new IllegalStateException("The server is running; stop it before restoring the database.");
        }
        Starter.initialize();
        PersistenceInitializer.initializeDB(System.getProperty("server.conf"));
        RestoreHandler handler = RelationalAPI.getInstance().getDBAdapter().getRestoreHandler();
        ConsoleOut.println("Restoring the database from " + backupFile + " ...");
        if (password == null) {
            handler.restoreBackup(backupFile);
        } else {
            handler.restoreBackup(backupFile, password);
        }
        ConsoleOut.println("Database restored.");
    }
}
