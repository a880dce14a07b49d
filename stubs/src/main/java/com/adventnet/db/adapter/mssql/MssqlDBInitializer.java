// Stand-in for the host's persistence layer: the SQL Server database. The server runs outside the
// product (a service of its own): the product only checks that it answers.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.DBInitializer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class MssqlDBInitializer implements DBInitializer {

    private final Properties dbProps;

    public MssqlDBInitializer(Properties dbProps) {
        this.dbProps = dbProps;
    }

    /** The product's database on the server. */
    public String getDBName() {
        return String.valueOf(dbProps.getOrDefault("DBName", ""));
    }

    /** Does not start SQL Server; true when it answers on the port. */
    @Override
    public boolean startDBServer(int port, String host, String userName, String password) throws IOException {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host == null ? "localhost" : host, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void stopDBServer(int port, String host, String userName, String password) throws IOException {
        throw new IOException("SQL Server runs outside the product and is not stopped by it");
    }

    @Override
    public String getVersion() {
        try (Connection c = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"),
                dbProps.getProperty("password"))) {
            return c.getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            return null;
        }
    }
}
