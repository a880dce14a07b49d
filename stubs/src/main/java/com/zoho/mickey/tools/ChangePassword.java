// Stand-in for the host framework's database tools: changes a database user's password, connecting
// as that user with its current password to the database the adapter is set up for.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ChangePassword {

    private static final Logger LOGGER = Logger.getLogger(ChangePassword.class.getName());

    private ChangePassword() {
    }

    /** True when the password was changed; false when the database refused. */
    public static boolean changePassword(DBAdapter dbAdapter, String userName, String currentPassword, String newPassword) {
        String url = dbAdapter.getDBProps().getProperty("url");
        try (Connection conn = DriverManager.getConnection(url, userName, currentPassword)) {
            String sql;
            try (PreparedStatement ps = conn.prepareStatement("select format('ALTER ROLE %I WITH PASSWORD %L', ?, ?)")) {
                ps.setString(1, userName);
                ps.setString(2, newPassword);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    sql = rs.getString(1);
                }
            }
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
            }
            return true;
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Could not change the password of " + userName, e);
            return false;
        }
    }
}
