// Stand-in for the maker's PostgreSQL migration library: how a migration ended. FAILURE means the
// old server was put back in place.
package com.zoho.postgres.migrate;

public enum MigrationResult {
    SUCCESS, FAILURE
}
