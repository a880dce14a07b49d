// Stand-in for the host's persistence layer: checks the MySQL server. The server is run outside
// this process: starting and stopping it is left to the machine's service manager, so start
// reports whether it answers and stop refuses.
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.DBInitializer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MySqlDBInitializer implements DBInitializer {

    private String version = "unknown";

    /** Whether the server accepts connections on the host and port. */
    public boolean isServerStarted(Integer port, String host) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host == null ? "localhost" : host, port == null ? 3306 : port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean startDBServer(int port, String host, String userName, String password) throws IOException {
        if (!isServerStarted(port, host)) {
            throw new IOException("The MySQL server at " + host + ":" + port + " does not answer; start it with the machine's service manager");
        }
        return true;
    }

    @Override
    public void stopDBServer(int port, String host, String userName, String password) throws IOException {
        throw new IOException("The MySQL server at " + host + ":" + port + " is not run by this server; stop it with the machine's service manager");
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
