// Stand-in for the host framework's database tools: runs PostgreSQL statements built on the server
// with format() (%I identifiers, %L literals) so that names and passwords go in as parameters.
package com.zoho.mickey.tools.postgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

final class PgSql {

    private PgSql() {
    }

    /** Builds the statement with format(template, args...) on the server, then runs it. */
    static void execFormatted(Connection conn, String template, String... args) throws SQLException {
        StringBuilder call = new StringBuilder("select format(?");
        for (int i = 0; i < args.length; i++) {
            call.append(", ?");
        }
        call.append(')');
        String sql;
        try (PreparedStatement ps = conn.prepareStatement(call.toString())) {
            ps.setString(1, template);
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 2, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                sql = rs.getString(1);
            }
        }
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    static boolean roleExists(Connection conn, String role) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select 1 from pg_roles where rolname = ?")) {
            ps.setString(1, role);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}
