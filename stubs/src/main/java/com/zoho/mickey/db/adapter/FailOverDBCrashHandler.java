// Stand-in for the host framework's database crash handling: when the database is lost for good,
// the product gets a last chance (preHandleForSystemHalt) before the server halts with exit code 1.
package com.zoho.mickey.db.adapter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FailOverDBCrashHandler {

    private static final Logger LOGGER = Logger.getLogger(FailOverDBCrashHandler.class.getName());

    /** Called once the database is found crashed; halts the server after the product's hook. */
    public void handleCrash(Throwable cause) {
        LOGGER.log(Level.SEVERE, "Database crashed; halting the server", cause);
        try {
            preHandleForSystemHalt();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Pre-halt handling failed", e);
        }
        Runtime.getRuntime().halt(1);
    }

    /** The product's work before the halt, e.g. a downtime mail. */
    public void preHandleForSystemHalt() {
    }
}
