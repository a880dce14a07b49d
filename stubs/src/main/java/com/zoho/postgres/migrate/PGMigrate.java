// Stand-in for the maker's PostgreSQL migration library: one way of carrying the data of the old
// server (kept at <backup>/pgsql_old) into the new server at the DB home.
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;

public interface PGMigrate {

    void migrate(MigrationConfig config) throws MigrationFailureException;
}
