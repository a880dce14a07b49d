// Stand-in for the maker's PostgreSQL migration library: the stage a migration is in.
package com.zoho.postgres.migrate;

public enum MigrationStatus {
    PREPARING, BACKING_UP, EXTRACTING, INITIALIZING, DUMPING, RESTORING, REVERTING, COMPLETED, FAILED
}
