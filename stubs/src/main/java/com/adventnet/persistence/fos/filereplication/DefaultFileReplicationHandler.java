// Stand-in for the host's persistence layer: file replication by the command of the replication
// settings file ("command", run in server.home, e.g. a robocopy script); without a command there
// is nothing to replicate.
package com.adventnet.persistence.fos.filereplication;

import com.adventnet.persistence.fos.FOSConfig;
import com.adventnet.persistence.fos.FOSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultFileReplicationHandler implements FileReplicationHandler {

    private static final Logger LOGGER = Logger.getLogger(DefaultFileReplicationHandler.class.getName());

    private String command;

    @Override
    public void initialize(FOSConfig config, String confPath) throws FOSException {
        Properties p = new Properties();
        File f = new File(confPath);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new FOSException("Cannot read " + confPath, e);
            }
        }
        command = p.getProperty("command");
    }

    @Override
    public boolean completePendingReplication() {
        if (command == null || command.trim().isEmpty()) {
            return true;
        }
        try {
            Process p = new ProcessBuilder(command.trim().split("\\s+"))
                    .directory(new File(System.getProperty("server.home", "."))).inheritIO().start();
            return p.waitFor() == 0;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Replication command failed", e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
