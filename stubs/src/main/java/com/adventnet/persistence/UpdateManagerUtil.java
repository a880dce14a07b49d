// Stand-in for the host's persistence layer: what a patch step (pre/post processor) needs of the
// update run: the server folder ("home" of the step's properties, else server.dir / server.home),
// the patch version ("patchversion"), the backup folder (backUpDir, relative to the server folder),
// persistence opened for the step, and the update status.
package com.adventnet.persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class UpdateManagerUtil {

    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());

    private static Properties stepProps = new Properties();
    private static int status;

    private UpdateManagerUtil() {
    }

    /** Takes the properties of the patch step. */
    public static synchronized void init(Properties props) {
        stepProps = props != null ? props : new Properties();
    }

    public static synchronized String getServerDir() {
        String home = stepProps.getProperty("home");
        if (home == null) {
            home = System.getProperty("server.dir", System.getProperty("server.home", "."));
        }
        return home;
    }

    public static synchronized String getPatchVersion() {
        return stepProps.getProperty("patchversion");
    }

    /** The folder the update keeps its backup of the replaced files in. */
    public static String getBackUpDir() {
        String dir = System.getProperty("backUpDir", "Patch" + File.separator + "backup");
        File f = new File(dir);
        return (f.isAbsolute() ? f : new File(getServerDir(), dir)).getPath();
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** Opens persistence (from the server folder's conf) for a step of an install. */
    public static void initializeForInstall(Properties props) throws Exception {
        init(props);
        PersistenceInitializer.initializeDB(new File(getServerDir(), "conf").getPath());
    }

    /** Opens persistence (from the server folder's conf) for a step of a revert. */
    public static void initializeForRevert(Properties props) throws Exception {
        initializeForInstall(props);
    }

    /** Records the state the update has reached. */
    public static synchronized void updateStatus(int newStatus) {
        status = newStatus;
        LOGGER.log(Level.INFO, "Update status {0}", newStatus);
    }

    public static synchronized int getStatus() {
        return status;
    }

    /**
     * Makes the key of the database password's encryption (db.password.key) known to this patch
     * process: from the step's properties when they carry it, else the process must have it already.
     */
    public static synchronized void handleEncryptionAlgorithm() {
        String key = stepProps.getProperty("db.password.key");
        if (key != null) {
            System.setProperty("db.password.key", key);
        } else if (System.getProperty("db.password.key") == null) {
            LOGGER.log(Level.WARNING, "No db.password.key: an encrypted database password cannot be read");
        }
    }

    /** Opens persistence completely (its store and modules) for a step that works on data. */
    public static void initializeMicKey() throws Exception {
        PersistenceInitializer.initializeMickey(true);
    }

    /**
     * Stops the update after a failed step: the database persistence started is stopped and the
     * update's status so far is returned.
     */
    public static int halt() {
        try {
            stopDB();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot stop the database while halting the update", e);
        }
        LOGGER.log(Level.SEVERE, "Update halted at status {0}", getStatus());
        return getStatus();
    }

    public static void stopDB() throws Exception {
        PersistenceInitializer.stopDB();
    }

    /** The path in double quotes (for a Windows command line). */
    public static String encloseQuotes(String path) {
        return "\"" + path + "\"";
    }

    /** Sets the POSIX permissions ("755") of the file, and of what it holds when recursive. */
    public static void changePermissionOfFile(String path, boolean recursive, String mode) throws IOException {
        if (isWindows()) {
            return;
        }
        java.util.Set<java.nio.file.attribute.PosixFilePermission> perms = new java.util.HashSet<>();
        StringBuilder sb = new StringBuilder();
        for (char c : mode.toCharArray()) {
            int d = c - '0';
            sb.append((d & 4) != 0 ? 'r' : '-').append((d & 2) != 0 ? 'w' : '-').append((d & 1) != 0 ? 'x' : '-');
        }
        perms.addAll(java.nio.file.attribute.PosixFilePermissions.fromString(sb.toString()));
        java.nio.file.Path p = java.nio.file.Paths.get(path);
        if (recursive && java.nio.file.Files.isDirectory(p)) {
            try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(p)) {
                for (java.nio.file.Path q : (Iterable<java.nio.file.Path>) walk::iterator) {
                    java.nio.file.Files.setPosixFilePermissions(q, perms);
                }
            }
        } else {
            java.nio.file.Files.setPosixFilePermissions(p, perms);
        }
    }

    /** Starts a command in the folder, with extra environment entries when given. */
    public static Process executeCommand(List<String> command, Map<String, String> environment, File directory)
            throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (environment != null) {
            pb.environment().putAll(environment);
        }
        if (directory != null) {
            pb.directory(directory);
        }
        return pb.start();
    }

    /** Logs the output of the process until it ends. */
    public static void dump(Process process, Logger logger) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                logger.info(line);
            }
        }
    }
}
