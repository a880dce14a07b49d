// Stand-in for the maker's PostgreSQL migration library: checks the migrated server. By default
// the server must start, the product database must exist and hold at least as many tables as the
// old one did (counted before the dump, see DumpMigration).
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;

import java.util.List;

public class PostgreSQLSanity {

    /** Called with the new server running; throws when it is not fit for use. */
    public void test(MigrationConfig config) throws MigrationFailureException {
        PgServer server = new PgServer(config.getDbHome(), config);
        List<String> rows = server.query(config.getDatabaseName(),
                "select count(*) from information_schema.tables where table_schema not in ('pg_catalog','information_schema')");
        int tables = rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0).trim());
        String before = config.getOptionalProperties().getProperty("migration.old.table.count");
        if (before != null && tables < Integer.parseInt(before)) {
            throw new MigrationFailureException("The migrated database has " + tables + " tables, the old one had " + before);
        }
    }
}
