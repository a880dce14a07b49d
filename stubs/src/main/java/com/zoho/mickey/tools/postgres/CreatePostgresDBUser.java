// Stand-in for the host framework's database tools: creates the product's PostgreSQL login.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.mickey.tools.CreateDBUser;

import java.sql.Connection;
import java.sql.DriverManager;

public class CreatePostgresDBUser implements CreateDBUser {

    @Override
    public void createUser(DBAdapter dbAdapter, String url, String superUser, String superPassword, String userName,
            String password, String privileges) throws Exception {
        if (!"default".equalsIgnoreCase(privileges)) {
            throw new IllegalArgumentException("Unknown privilege set: " + privileges);
        }
        try (Connection conn = DriverManager.getConnection(url, superUser, superPassword)) {
            if (PgSql.roleExists(conn, userName)) {
                PgSql.execFormatted(conn, "ALTER ROLE %I WITH LOGIN PASSWORD %L", userName, password);
            } else {
                PgSql.execFormatted(conn, "CREATE ROLE %I WITH LOGIN PASSWORD %L", userName, password);
            }
            PgSql.execFormatted(conn, "GRANT CONNECT, CREATE, TEMPORARY ON DATABASE %I TO %I", conn.getCatalog(), userName);
        }
    }
}
