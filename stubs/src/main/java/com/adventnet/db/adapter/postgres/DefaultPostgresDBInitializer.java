// Stand-in for the host's persistence layer: starts and stops the bundled PostgreSQL server with
// pg_ctl (under db.home/bin, else on the PATH) and checks whether it answers.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.AbstractBackupHandler;
import com.adventnet.db.adapter.DBInitializer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

public class DefaultPostgresDBInitializer implements DBInitializer {

    protected String pgCtl() {
        return AbstractBackupHandler.dbBinary("pg_ctl");
    }

    protected String dataDir() {
        String home = System.getProperty("db.home");
        return home != null ? new File(home, "data").getPath() : System.getProperty("db.data", "data");
    }

    /** The data folder of the server, as dataDir() gives it when the initializer is made. */
    protected String dataDirectory = dataDir();

    private static void run(String... command) throws IOException {
        Process p = new ProcessBuilder(command).inheritIO().start();
        try {
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroy();
                throw new IOException("Timed out: " + String.join(" ", command));
            }
            if (p.exitValue() != 0) {
                throw new IOException("Failed (" + p.exitValue() + "): " + String.join(" ", command));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Starts the server unless it already answers; true when it answers afterwards. */
    @Override
    public boolean startDBServer(int port, String host, String userName, String password) throws IOException {
        if (checkServerStatus(host, port, userName)) {
            return true;
        }
        validateVersion();
        run(pgCtl(), "-D", dataDir(), "-o", "-p " + port, "-w", "start");
        return checkServerStatus(host, port, userName);
    }

    @Override
    public void stopDBServer(int port, String host, String userName, String password) throws IOException {
        if (checkServerStatus(host, port, userName)) {
            run(pgCtl(), "-D", dataDir(), "-m", "fast", "-w", "stop");
        }
    }

    public boolean checkServerStatus(String host, int port) {
        return checkServerStatus(host, port, null);
    }

    /** Whether something accepts connections on the server's port. */
    public boolean checkServerStatus(String host, int port, String userName) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host == null ? "localhost" : host, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Checks the server binaries before a start; nothing to check when pg_ctl is on the PATH. */
    protected void validateVersion() throws IOException {
    }

    @Override
    public String getVersion() {
        try (Connection c = DriverManager.getConnection(com.adventnet.db.api.RelationalAPI.getURL(),
                System.getProperty("db.user", "postgres"), System.getProperty("db.password", ""))) {
            return c.getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            return null;
        }
    }
}
