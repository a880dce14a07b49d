// Stand-in for the maker's server hand-shake library: a client that reached a running server's
// port. The connection is closed once made; the client records where and when it answered.
package com.zoho.net.handshake;

public class HandShakeClient {

    private final String host;
    private final int port;
    private final long answeredAt;

    HandShakeClient(String host, int port, long answeredAt) {
        this.host = host;
        this.port = port;
        this.answeredAt = answeredAt;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "HandShakeClient[" + host + ":" + port + "]";
    }
}
