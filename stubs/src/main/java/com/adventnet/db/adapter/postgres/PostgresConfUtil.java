// Stand-in for the host's persistence layer: edits the client authentication file (pg_hba.conf) of
// the bundled PostgreSQL: the data folder of the db.home system property, else of
// server.home/pgsql. Each record is TYPE DATABASE USER [ADDRESS] METHOD [OPTIONS] (a "local"
// record has no address); comments and blank lines are kept. A change takes effect when the
// server reloads its configuration (reloadConf, or the reload flag of a change).
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class PostgresConfUtil {

    /** Keys of a record's Properties. */
    public static final class HBAFields {
        public static final String TYPE = "TYPE";
        public static final String DATABASE = "DATABASE";
        public static final String USER = "USER";
        public static final String ADDRESS = "ADDRESS";
        public static final String METHOD = "METHOD";
        public static final String OPTIONS = "OPTIONS";

        private HBAFields() {
        }
    }

    private PostgresConfUtil() {
    }

    public static File getHBAFile() {
        String dbHome = System.getProperty("db.home",
                new File(System.getProperty("server.home", "."), "pgsql").getPath());
        return new File(new File(dbHome, "data"), "pg_hba.conf");
    }

    private static List<String> lines() throws IOException {
        File f = getHBAFile();
        if (!f.isFile()) {
            throw new IOException("No client authentication file " + f);
        }
        return new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
    }

    private static void write(List<String> lines, boolean reload) throws IOException {
        Files.write(getHBAFile().toPath(), lines, StandardCharsets.UTF_8);
        if (reload) {
            reloadConf();
        }
    }

    /** The record of a line, or null for a comment or blank line. */
    static Properties record(String line) {
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) {
            return null;
        }
        int hash = s.indexOf('#');
        if (hash >= 0) {
            s = s.substring(0, hash).trim();
        }
        String[] f = s.split("\\s+");
        Properties p = new Properties();
        p.setProperty(HBAFields.TYPE, f[0]);
        p.setProperty(HBAFields.DATABASE, f.length > 1 ? f[1] : "");
        p.setProperty(HBAFields.USER, f.length > 2 ? f[2] : "");
        int i = 3;
        if (!"local".equals(f[0]) && f.length > 3) {
            p.setProperty(HBAFields.ADDRESS, f[3]);
            i = 4;
            if (f.length > 5 && f[4].contains(".") && !f[3].contains("/")) {
                p.setProperty(HBAFields.ADDRESS, f[3] + " " + f[4]);
                i = 5;
            }
        } else {
            p.setProperty(HBAFields.ADDRESS, "");
        }
        p.setProperty(HBAFields.METHOD, f.length > i ? f[i] : "");
        StringBuilder options = new StringBuilder();
        for (int j = i + 1; j < f.length; j++) {
            options.append(options.length() > 0 ? " " : "").append(f[j]);
        }
        p.setProperty(HBAFields.OPTIONS, options.toString());
        return p;
    }

    static String line(Properties p) {
        StringBuilder sb = new StringBuilder();
        sb.append(p.getProperty(HBAFields.TYPE)).append('\t').append(p.getProperty(HBAFields.DATABASE)).append('\t')
                .append(p.getProperty(HBAFields.USER)).append('\t');
        String address = p.getProperty(HBAFields.ADDRESS, "");
        if (!address.isEmpty()) {
            sb.append(address).append('\t');
        }
        sb.append(p.getProperty(HBAFields.METHOD));
        String options = p.getProperty(HBAFields.OPTIONS, "");
        if (!options.isEmpty()) {
            sb.append(' ').append(options);
        }
        return sb.toString();
    }

    private static boolean same(Properties a, Properties b) {
        for (String k : new String[] {HBAFields.TYPE, HBAFields.DATABASE, HBAFields.USER, HBAFields.ADDRESS, HBAFields.METHOD}) {
            if (!a.getProperty(k, "").equals(b.getProperty(k, ""))) {
                return false;
            }
        }
        return true;
    }

    /** Adds a record letting the user reach the database from the address (none when it is there). */
    public static void grantAccessForHost(String address, String database, String user, String authMode, String type,
            boolean reload) throws IOException {
        Properties p = new Properties();
        p.setProperty(HBAFields.TYPE, type);
        p.setProperty(HBAFields.DATABASE, database);
        p.setProperty(HBAFields.USER, user);
        p.setProperty(HBAFields.ADDRESS, "local".equals(type) ? "" : address);
        p.setProperty(HBAFields.METHOD, authMode);
        List<String> lines = lines();
        for (String l : lines) {
            Properties r = record(l);
            if (r != null && same(r, p)) {
                return;
            }
        }
        lines.add(line(p));
        write(lines, reload);
    }

    /** Removes the records of the address (empty for records without one) and user, whatever their method. */
    public static void revokeAccessForHost(String address, String user, boolean reload) throws IOException {
        revokeAccessForHost(address, user, reload, null);
    }

    /** Removes the records of the address (empty for records without one), user and method. */
    public static void revokeAccessForHost(String address, String user, boolean reload, String authMode) throws IOException {
        List<String> lines = lines();
        boolean changed = lines.removeIf(l -> {
            Properties r = record(l);
            return r != null && r.getProperty(HBAFields.ADDRESS, "").equals(address == null ? "" : address)
                    && r.getProperty(HBAFields.USER).equals(user)
                    && (authMode == null || r.getProperty(HBAFields.METHOD).equals(authMode));
        });
        if (changed) {
            write(lines, reload);
        }
    }

    /** Sets the method of every "local" (Unix socket) record. */
    public static void changeAuthModeForUnixSocket(String authMode, boolean reload) throws IOException {
        List<String> lines = lines();
        boolean changed = false;
        for (int i = 0; i < lines.size(); i++) {
            Properties r = record(lines.get(i));
            if (r != null && "local".equals(r.getProperty(HBAFields.TYPE)) && !authMode.equals(r.getProperty(HBAFields.METHOD))) {
                r.setProperty(HBAFields.METHOD, authMode);
                lines.set(i, line(r));
                changed = true;
            }
        }
        if (changed) {
            write(lines, reload);
        }
    }

    /** The records whose method is trust. */
    public static List<Properties> getAllTrustModeRecords() throws IOException {
        List<Properties> out = new ArrayList<>();
        for (String l : lines()) {
            Properties r = record(l);
            if (r != null && "trust".equals(r.getProperty(HBAFields.METHOD))) {
                out.add(r);
            }
        }
        return out;
    }

    /** Switches the record (as given by getAllTrustModeRecords) to md5. */
    public static void changeAuthModeToMD5(Properties record) throws IOException {
        List<String> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            Properties r = record(lines.get(i));
            if (r != null && same(r, record)) {
                r.setProperty(HBAFields.METHOD, "md5");
                lines.set(i, line(r));
            }
        }
        write(lines, false);
    }

    /** Makes the running server read its configuration files again. */
    public static void reloadConf() throws IOException {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.execute("SELECT pg_reload_conf()");
        } catch (SQLException e) {
            throw new IOException("Cannot reload the PostgreSQL configuration: " + e.getMessage(), e);
        }
    }
}
