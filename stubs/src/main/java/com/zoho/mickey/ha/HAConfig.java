// Stand-in for the maker's high-availability module: this node's HA settings, read from
// <server.home>/conf/ha.conf: "ipaddr" (this node), "peer.ip" (the other node), "health.port"
// (port the other node answers on while alive, default 8080) and "health.timeout" in ms.
package com.zoho.mickey.ha;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

public class HAConfig {

    private final Properties props;

    public HAConfig(Properties props) {
        this.props = props;
    }

    public static HAConfig load() throws IOException {
        Properties props = new Properties();
        File file = new File(new File(System.getProperty("server.home", "."), "conf"), "ha.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return new HAConfig(props);
    }

    public String ipaddr() throws IOException {
        String ip = props.getProperty("ipaddr");
        return ip != null ? ip : InetAddress.getLocalHost().getHostAddress();
    }

    public String peerIP() {
        return props.getProperty("peer.ip");
    }

    public int healthPort() {
        return Integer.parseInt(props.getProperty("health.port", "8080"));
    }

    public int healthTimeout() {
        return Integer.parseInt(props.getProperty("health.timeout", "3000"));
    }
}
