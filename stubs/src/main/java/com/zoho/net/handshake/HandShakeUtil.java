// Stand-in for the maker's server hand-shake library: tells whether a server answers on a port.
// The running server writes its port as the first line of <server.home>/bin/.lock; the no-argument
// check probes that port on the "bindaddress" system property (default localhost).
package com.zoho.net.handshake;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class HandShakeUtil {

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private HandShakeUtil() {
    }

    /** A client for the server at host:port, or null when nothing answers there. */
    public static HandShakeClient getHandShakeClient(String host, int port) {
        return isServerListening(host, port) ? new HandShakeClient(host, port, System.currentTimeMillis()) : null;
    }

    public static boolean isServerListening(String host, int port) {
        if (port <= 0 || port > 65535) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether this installation's server is up, going by the port in bin/.lock. */
    public static boolean isServerListening() {
        File lock = new File(new File(System.getProperty("server.home", "."), "bin"), ".lock");
        if (!lock.isFile()) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(lock))) {
            String line = reader.readLine();
            if (line == null || line.trim().isEmpty()) {
                return false;
            }
            return isServerListening(System.getProperty("bindaddress", "localhost"), Integer.parseInt(line.trim()));
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }
}
