// Stand-in for the host framework's database tools: prepares a PostgreSQL database for the product
// by creating the extensions it uses (pgcrypto for column encryption, plus those named, comma
// separated, in the system property "postgres.extensions").
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetupPostgresDB {

    public void createExtensions(DBAdapter dbAdapter, String url, String userName, String password) throws Exception {
        Set<String> extensions = new LinkedHashSet<>();
        extensions.add("pgcrypto");
        for (String ext : System.getProperty("postgres.extensions", "").split(",")) {
            if (!ext.trim().isEmpty()) {
                extensions.add(ext.trim());
            }
        }
        try (Connection conn = DriverManager.getConnection(url, userName, password)) {
            for (String ext : extensions) {
                PgSql.execFormatted(conn, "CREATE EXTENSION IF NOT EXISTS %I", ext);
            }
        }
    }
}
