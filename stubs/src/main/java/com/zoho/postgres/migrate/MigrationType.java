// Stand-in for the maker's PostgreSQL migration library: moving to the new server build
// (UPGRADE) or back to the one kept in the backup (DOWNGRADE).
package com.zoho.postgres.migrate;

public enum MigrationType {
    UPGRADE, DOWNGRADE
}
