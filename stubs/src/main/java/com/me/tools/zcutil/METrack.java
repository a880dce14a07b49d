// Stand-in for the maker's usage-statistics tracker. The real one sends usage records to the
// maker's servers; this one sends nothing anywhere: it keeps the installation's customer ID (key
// "ID" of <conf>/ZohoCreator__.properties, where the product reads it) and the on/off switch (in
// <conf>/metrack.properties) and, while switched on, appends each upload as one JSON line to
// <home>/logs/metrack/uploads.log, so what would have been sent can be read locally.
package com.me.tools.zcutil;

import com.me.tools.upload.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrack implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(METrack.class.getName());
    private static final String STATE_FILE = "metrack.properties";
    private static final String ID_FILE = "ZohoCreator__.properties";
    private static final String KEY_CUSTOMER_ID = "ID";
    private static final String KEY_ENABLED = "enabled";

    private static volatile String confDir;
    private static volatile String homeDir;
    private static volatile String productName;
    private static volatile boolean running;

    private final String rebrandName;

    public METrack(String confDir, String homeDir, String rebrandName) {
        this(confDir, homeDir, rebrandName, null, null, true, null, null);
    }

    public METrack(String confDir, String homeDir, String rebrandName, String productCode, String userNOS,
            boolean isSAS, Properties proxy) {
        this(confDir, homeDir, rebrandName, productCode, userNOS, isSAS, proxy, null);
    }

    public METrack(String confDir, String homeDir, String rebrandName, String productCode, String userNOS,
            boolean isSAS, Properties proxy, String productName) {
        METrack.confDir = confDir;
        METrack.homeDir = homeDir;
        METrack.productName = productName;
        this.rebrandName = rebrandName;
    }

    /** Creates the tracker's state (customer ID, switch) on first start and marks it running. */
    @Override
    public void run() {
        synchronized (METrack.class) {
            getCustomerID();
            Properties state = load(stateFile());
            if (state.getProperty(KEY_ENABLED) == null) {
                state.setProperty(KEY_ENABLED, "true");
                store(stateFile(), state);
            }
            running = true;
        }
        LOGGER.log(Level.INFO, "METrack started for {0} ({1}), uploads kept in {2}",
                new Object[] {rebrandName, productName, uploadLog()});
    }

    public static String getCustomerID() {
        synchronized (METrack.class) {
            File idFile = new File(getConfDir(), ID_FILE);
            Properties ids = load(idFile);
            String id = ids.getProperty(KEY_CUSTOMER_ID);
            if (id == null) {
                id = newCustomerId();
                ids.setProperty(KEY_CUSTOMER_ID, id);
                store(idFile, ids);
            }
            return id;
        }
    }

    public static boolean isEnable() {
        return Boolean.parseBoolean(load(stateFile()).getProperty(KEY_ENABLED, "true"));
    }

    /** The folder the tracker keeps its files in. */
    public static String getConfDir() {
        return confDir != null ? confDir : new File(baseHome(), "conf").getPath();
    }

    public static void enable() {
        setEnabled(true);
    }

    public static void enable(Properties proxy) {
        setEnabled(true);
    }

    public static void disable() {
        setEnabled(false);
    }

    public static void disable(Properties proxy) {
        setEnabled(false);
    }

    public static void shutdown() {
        running = false;
        LOGGER.log(Level.INFO, "METrack stopped");
    }

    public static void shutdown(Properties proxy) {
        shutdown();
    }

    /** Starts the log-upload schedule; with nowhere to send to, only the request is logged. */
    public static void ZCScheduler(Properties proxy) {
        LOGGER.log(Level.INFO, "METrack upload schedule requested; uploads stay local in {0}", uploadLog());
    }

    public static Response pushMultiFormdData(ApplicationData data, Properties proxy) {
        return keep(data, "push");
    }

    /** Like pushMultiFormdData; answers with the text of the response. */
    public static String updateMultiFormdData(ApplicationData data, Properties proxy) {
        return keep(data, "update").toString();
    }

    /** Appends the records to the local upload log; a disabled tracker takes none. */
    static synchronized Response keep(ApplicationData data, String kind) {
        Set<String> added = new LinkedHashSet<>();
        if (data == null || data.isEmpty()) {
            return new Response(added, "no records");
        }
        if (!isEnable()) {
            return new Response(added, "tracking disabled");
        }
        JSONObject line = new JSONObject();
        line.put("time", System.currentTimeMillis());
        line.put("kind", kind);
        line.put("customerId", getCustomerID());
        JSONObject forms = new JSONObject();
        for (Map.Entry<String, List<Properties>> form : data.getRecords().entrySet()) {
            JSONArray rows = new JSONArray();
            for (Properties record : form.getValue()) {
                JSONObject row = new JSONObject();
                for (String name : record.stringPropertyNames()) {
                    row.put(name, record.getProperty(name));
                }
                rows.put(row);
            }
            forms.put(form.getKey(), rows);
        }
        line.put("forms", forms);
        File log = uploadLog();
        try {
            Files.createDirectories(log.getParentFile().toPath());
            Files.write(log.toPath(), (line.toString() + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            added.addAll(data.getRecords().keySet());
            return new Response(added, "kept in " + log);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not keep METrack records", e);
            return new Response(added, e.getMessage());
        }
    }

    private static void setEnabled(boolean enabled) {
        synchronized (METrack.class) {
            Properties state = load(stateFile());
            state.setProperty(KEY_ENABLED, String.valueOf(enabled));
            store(stateFile(), state);
        }
    }

    private static String newCustomerId() {
        long id = new SecureRandom().nextLong() & Long.MAX_VALUE;
        return String.valueOf(id % 9000000000L + 1000000000L);
    }

    private static File baseHome() {
        if (homeDir != null) {
            return new File(homeDir);
        }
        return new File(System.getProperty("server.home", System.getProperty("user.dir")));
    }

    private static File stateFile() {
        return new File(getConfDir(), STATE_FILE);
    }

    private static File uploadLog() {
        return new File(new File(new File(baseHome(), "logs"), "metrack"), "uploads.log");
    }

    private static Properties load(File file) {
        Properties state = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                state.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Could not read " + file, e);
            }
        }
        return state;
    }

    private static void store(File file, Properties state) {
        try {
            if (file.getParentFile() != null) {
                Files.createDirectories(file.getParentFile().toPath());
            }
            try (OutputStream out = new FileOutputStream(file)) {
                state.store(out, "METrack state");
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not write " + file, e);
        }
    }
}
