// Stand-in for the maker's PostgreSQL migration library: carries the data over by dumping the old
// server (started from <backup>/pgsql_old) with pg_dumpall and restoring the dump into the new
// server at the DB home, running the old and new DB handlers around it.
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DumpMigration implements PGMigrate {

    @Override
    public void migrate(MigrationConfig config) throws MigrationFailureException {
        PgServer oldServer = new PgServer(PostgreSQLMigration.oldHome(config), config);
        PgServer newServer = new PgServer(config.getDbHome(), config);
        File dump = new File(config.getBackupLocation(), "pg_migrate_dump.sql");

        config.notify(MigrationStatus.DUMPING, MessageType.INFO, "Dumping the data of the old server");
        oldServer.start();
        try {
            for (DBHandler handler : config.getOldDBHandlers()) {
                run(handler, config);
            }
            List<String> count = oldServer.query(config.getDatabaseName(),
                    "select count(*) from information_schema.tables where table_schema not in ('pg_catalog','information_schema')");
            if (!count.isEmpty()) {
                config.getOptionalProperties().setProperty("migration.old.table.count", count.get(0).trim());
            }
            List<String> skipped = new ArrayList<>();
            if (config.getSkipTableHandler() != null) {
                skipped.addAll(config.getSkipTableHandler().getTablesToSkip(config));
            }
            oldServer.dumpAll(dump, skipped);
        } finally {
            oldServer.stop();
        }

        config.notify(MigrationStatus.RESTORING, MessageType.INFO, "Restoring the data into the new server");
        newServer.start();
        try {
            newServer.restore(dump);
            for (DBHandler handler : config.getNewDBHandlers()) {
                run(handler, config);
            }
            if (config.isTestSanity() && config.getSanityTester() != null) {
                config.getSanityTester().test(config);
            }
        } finally {
            newServer.stop();
        }
    }

    private static void run(DBHandler handler, MigrationConfig config) throws MigrationFailureException {
        try {
            handler.handle(config);
        } catch (MigrationFailureException e) {
            throw e;
        } catch (Exception e) {
            throw new MigrationFailureException("DB handler " + handler.getClass().getName() + " failed", e);
        }
    }
}
