// Stand-in for the host's persistence layer: PostgreSQL password helpers. The default passwords of
// the bundled database are the ones this server is configured with: the password of the database
// parameters (conf/database_params.conf) and the db.password system property.
package com.adventnet.db.adapter.postgres;

import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class PostgresUtil {

    private PostgresUtil() {
    }

    /** The two configured passwords: of the database parameters, and of the db.password property. */
    public static String[] getDefaultPostgresPasswords() {
        String paramsPassword = PersistenceInitializer.getDefaultDBProps().getProperty("password", "");
        return new String[] {paramsPassword, System.getProperty("db.password", "")};
    }

    /** The first of the passwords that logs the user in at the url. */
    public static String getMatchingDBPassword(String userName, String url, String... passwords) throws SQLException {
        SQLException last = null;
        for (String p : passwords) {
            if (p == null) {
                continue;
            }
            try (Connection c = DriverManager.getConnection(url, userName, p)) {
                return p;
            } catch (SQLException e) {
                last = e;
            }
        }
        throw new SQLException("None of the " + passwords.length + " passwords logs " + userName + " in at " + url, last);
    }
}
