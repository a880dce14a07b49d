// Stand-in for the maker's PostgreSQL migration library: for a database server installed and run
// outside the product there is nothing to carry over; only the server's reach and version are
// checked against the minimum version.
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;

import java.util.List;

public class InstalledDBMigration implements PGMigrate {

    @Override
    public void migrate(MigrationConfig config) throws MigrationFailureException {
        PgServer server = new PgServer(config.getDbHome(), config);
        List<String> rows = server.query(config.getDatabaseName(), "show server_version");
        String version = rows.isEmpty() ? "" : rows.get(0).trim();
        if (config.getMinimumVersion() != null && !version.isEmpty()
                && new PostgresVersion(version.split(" ")[0]).compareTo(new PostgresVersion(config.getMinimumVersion())) < 0) {
            throw new MigrationFailureException("Installed server version " + version + " is below " + config.getMinimumVersion());
        }
        config.notify(MigrationStatus.COMPLETED, MessageType.INFO, "Installed database server {0} needs no migration", version);
    }
}
