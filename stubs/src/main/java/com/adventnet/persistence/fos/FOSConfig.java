// Stand-in for the host's persistence layer: this node's fail-over settings, read from the file the
// persistence configuration "fos.conf.file" names (relative to server.home), else conf/fos.conf:
// enabled, ipaddr (this node), peer.ip (the other node), health.port, health.timeout (ms),
// replication.enabled, replication.handler (a FileReplicationHandler class), replication.conf
// (its settings file, relative to server.home).
package com.adventnet.persistence.fos;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSConfig {

    private static final Logger LOGGER = Logger.getLogger(FOSConfig.class.getName());

    private final Properties props;

    public FOSConfig(Properties props) {
        this.props = props;
    }

    static File confFile() {
        String home = System.getProperty("server.home", ".");
        String name = PersistenceInitializer.getConfigurationValue("fos.conf.file");
        return name != null ? new File(home, name) : new File(new File(home, "conf"), "fos.conf");
    }

    public static FOSConfig load() throws IOException {
        Properties p = new Properties();
        File f = confFile();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return new FOSConfig(p);
    }

    boolean enabled() {
        return Boolean.parseBoolean(props.getProperty("enabled", "false"));
    }

    /** This node's address: ipaddr, else the address of this host. */
    public String ipaddr() {
        String ip = props.getProperty("ipaddr");
        if (ip != null) {
            return ip;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public String getPeerIP() {
        return props.getProperty("peer.ip");
    }

    public int healthPort() {
        return Integer.parseInt(props.getProperty("health.port", "8080"));
    }

    public int healthTimeout() {
        return Integer.parseInt(props.getProperty("health.timeout", "3000"));
    }

    public boolean replicationEnabled() {
        return Boolean.parseBoolean(props.getProperty("replication.enabled", "false"));
    }

    /** Class name of the file replication handler. */
    public String ReplicationHandler() {
        return props.getProperty("replication.handler",
                "com.adventnet.persistence.fos.filereplication.DefaultFileReplicationHandler");
    }

    /** Path of the replication settings file. */
    public String replConf() {
        String conf = props.getProperty("replication.conf", "conf/replication.conf");
        return new File(System.getProperty("server.home", "."), conf).getPath();
    }

    /** Logs the fail-over errors. */
    public FOSErrorHandler errorHandler() {
        return (message, cause) -> LOGGER.log(Level.SEVERE, message, cause);
    }
}
