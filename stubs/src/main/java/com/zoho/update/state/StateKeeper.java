// Stand-in for the maker's patch installer: remembers named states reached during an update (e.g.
// a one-time data conversion) in <server.home>/Patch/update_state.properties, with the time set.
package com.zoho.update.state;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

public final class StateKeeper {

    private StateKeeper() {
    }

    public static synchronized void set(String state) {
        Properties states = load();
        states.setProperty(state, String.valueOf(System.currentTimeMillis()));
        File file = file();
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (OutputStream out = new FileOutputStream(file)) {
                states.store(out, "Update states");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot record update state " + state, e);
        }
    }

    public static synchronized boolean isSet(String state) {
        return load().containsKey(state);
    }

    private static Properties load() {
        Properties states = new Properties();
        File file = file();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                states.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return states;
    }

    private static File file() {
        return new File(new File(System.getProperty("server.home", "."), "Patch"), "update_state.properties");
    }
}
