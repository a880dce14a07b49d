// Stand-in for the host framework's database crash handling: the hook a product overrides to do its
// last work (e.g. a downtime mail) before the server halts on a lost database.
package com.zoho.mickey.db.adapter;

public class FailOverDBCrashHandler {

    /** The product's work before the halt. */
    public void preHandleForSystemHalt() {
    }
}
