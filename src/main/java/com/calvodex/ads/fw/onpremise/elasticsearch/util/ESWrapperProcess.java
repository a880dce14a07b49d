/*
 * Starts, restarts and stops an external search-engine process run under a service wrapper, and
 * tracks it only through small files in the install's temp folder. updateConfig must run first: it
 * fixes every path, including the static home and bin folders used by the user setup. Commands go
 * out by writing a keyword to a command file, and state comes back by reading the first line of
 * two status files; a missing or unreadable file always reads as DOWN. Each start, restart and
 * shutdown holds the class monitor and an OS lock on a state-lock file, then polls every five
 * seconds until the wanted state appears or a timeout passes.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.unit.TimeValue;
import org.tanukisoftware.wrapper.WrapperManager;

public final class ESWrapperProcess {
    /**
     * Overall budget in milliseconds for each wait loop, from property es.wait_timeout with a
     * default of 600000. At 5000 ms per poll the default gives out after 121 sleeps: after 120
     * sleeps the budget is exactly 0, which is not below zero, so one more poll runs.
     */
    final public static long GLOBAL_TIMEOUT = ESFileUtils.getESProperty("es.wait_timeout", Long.class, 600000L);
    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    /**
     * Static, so updateConfig on any instance changes these for all instances and for the static
     * setup methods.
     */
    private static Path homeDir;
    private static Path binDir;
    private ESConfiguration esConfiguration;
    private Path jvmStatusFile;
    private Path wrapperStatusFile;
    private Path commandFile;
    private File lockFile;
    private Path wrapperFile;
    private Path preReqFile;
    /**
     * Volatile so that didESFailToStart sees the latest result from another thread.
     */
    private volatile boolean startupFailed = false;
    private File anchorFile;
    private Path wrapperLogFile;

    /**
     * Only the first line counts. An empty file returns null, which the state readers turn into
     * DOWN through the exception they catch.
     */
    private static String readStatusFile(Path filePath) throws IOException {
        try (InputStream is = Files.newInputStream(filePath, StandardOpenOption.READ)) {
            InputStreamReader reader = new InputStreamReader(is, Charset.defaultCharset());
            BufferedReader lineReader = new BufferedReader(reader);
            return lineReader.readLine();
        }
    }

    /**
     * Compares the joined output of id -u with 0. If the command cannot run, the output stays
     * empty and the user counts as non-root.
     */
    private static boolean isRootUser() {
        if (ESUtils.isWindowsOS()) throw new RuntimeException("Can't check for root on windows");
        String command = "id -u";
        StringBuilder output = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(command);
            InputStream inputStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }

        } catch (IOException e) {
            LOGGER.severe("Failed to check for root user");
        }
        return output.toString().equals("0");
    }

    /**
     * A non-root user cannot run the init script, so the code only checks for the bin/initialized
     * marker and warns through the wrapper log if it is missing. As root it runs the script and
     * only logs the exit status; a non-zero exit does not stop the start.
     */
    private static void setupESUserIfRequired() throws IOException, InterruptedException {
        if (ESUtils.isWindowsOS()) return;
        if (!isRootUser()) {
            LOGGER.info("Started as non-root user, expects ES to be initialized");
            Path initialized = binDir.resolve("initialized");
            if (!Files.exists(initialized)) {
                String troubleshoot = ESFileUtils.getESProperty("init_es_troubleshoot_url");
                troubleshoot = troubleshoot != null ? "Troubleshoot: " + troubleshoot : "";
                String productName = CommonUtil.getProductName();
                String error = "Warning: " + productName + " was started as non-root user; ES is not initialized. " +
                        "Please manually initialize ES by running (./initES.sh) or (bash initES.sh) from " + binDir + " directory. " +
                        "Alternatively you can also start " + productName + " as root user, which will automatically initialize ES. " + troubleshoot;
                WrapperManager.log(4, error);
            }
        } else {
            LOGGER.info("Started as root user");
            StringBuilder message = new StringBuilder();
            ProcessBuilder pb = new ProcessBuilder(getCommandsToInitES());
            pb.redirectErrorStream(true);
            Process ps = pb.start();
            // All output is read before waitFor, so the script cannot block on a full pipe, and
            // stderr is merged into the same stream.
            InputStream inputStream = ps.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                line += System.lineSeparator();
                message.append(line);
            }
            int exit = ps.waitFor();
            if (exit == 0) {
                LOGGER.info("Successfully created ES user. Response :: " + message);
            } else {
                LOGGER.info("Failed to setup ES user. Response :: " + message);
            }
            ps.destroy();
        }
    }

    /**
     * With home /srv/es this builds sudo sh /srv/es/bin/initES.sh /srv/es /srv/es/data.
     */
    private static String[] getCommandsToInitES() {
        List<String> list = new ArrayList<>();
        list.add("sudo");
        list.add("sh");
        String home = homeDir.toString();
        list.add(home + File.separator + "bin" + File.separator + "initES.sh");
        list.add(home);
        list.add(home + File.separator + "data");
        return list.toArray(new String[0]);
    }

    public void start() throws IOException, TimeoutException, InterruptedException, ExecutionException {
        // The class monitor serialises callers inside this JVM, and the file lock on state_lock
        // guards against other processes. The lock file is deleted in finally, whether the start
        // succeeded or not.
        synchronized (ESWrapperProcess.class) {
            try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw")) {
                file.getChannel().lock();
                setupESUserIfRequired();
                forceStart();
            } finally {
                ESFileUtils.deleteFile(lockFile);
            }
        }
    }

    /**
     * Any running wrapper is stopped before the new one launches. The launched process is never
     * awaited directly; readiness is judged first from the JVM status file and then from a live
     * response.
     */
    private void forceStart() throws IOException, TimeoutException, InterruptedException, ExecutionException {
        setupESUserIfRequired();
        String[] cmd = getStartupCommand();
        shutdown();
        LOGGER.info("Starting ES with COMMANDS:: " + Arrays.toString(cmd));
        // The working folder must be bin, because the config argument is the relative path
        // ../config/wrapper.conf.
        ProcessBuilder ps = new ProcessBuilder(cmd).directory(binDir.toFile());
        ps.start();
        LOGGER.info("waiting for ES to started");
        waitTillJVMStarts();
        LOGGER.info("ES started successfully");
        LOGGER.info("waiting for ES to respond");
        waitTillESResponds();
        LOGGER.info("ES is responding now");
    }

    private void waitTillWrapperStarts() throws TimeoutException, InterruptedException {
        long maxDelayMillis = 30000L;
        WrapperState currentWrapperState;
        while ((currentWrapperState = getWrapperState()) != WrapperState.STARTING) {
            LOGGER.info("CURRENT WRAPPER STATE:: " + currentWrapperState + " maxDelay:: " + maxDelayMillis);
            if (maxDelayMillis < 0L) {
                throw new TimeoutException("Timed out waiting for Wrapper to start.]");
            }
            //noinspection BusyWait
            Thread.sleep(5000L);
            maxDelayMillis -= 5000L;
        }
    }

    public void restart() throws IOException, TimeoutException, InterruptedException, ExecutionException {
        synchronized (ESWrapperProcess.class) {
            try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw")) {
                file.getChannel().lock();

                // Enum switches have no default, so any state not listed falls through to the next
                // check.
                switch (getWrapperState()) {
                    case DOWN:
                    case STOPPING:
                    case STOPPED: {
                        try {
                            LOGGER.info("Waiting for wrapper to go down");
                            waitTillWrapperDown();
                            LOGGER.info("Wrapper is down now");
                        } catch (Exception ex) {
                            // If the wrapper never reports DOWN, the anchor and status files are
                            // deleted, so the state reads as DOWN before the fresh start.
                            LOGGER.warning("Failed while waiting for wrapper to go down");
                            cleanUpTempDir();
                        }
                        forceStart();
                        return;
                    }
                }

                // A JVM already in a launch or restart phase is only waited on, so no second
                // command is sent.
                switch (getJVMState()) {
                    case LAUNCH:
                    case LAUNCHED:
                    case LAUNCHING:
                    case LAUNCH_DELAY:
                    case RESTART:
                    case STARTING: {
                        waitTillJVMStarts();
                        waitTillESResponds();
                        return;
                    }
                }
                // In any other state, such as STARTED, a restart is requested through the command
                // file and the same two waits follow.
                Files.write(commandFile, "RESTART".getBytes());
                waitTillJVMStarts();
                waitTillESResponds();
            } finally {
                ESFileUtils.deleteFile(lockFile);
            }
        }
    }

    /**
     * Once the status files are gone, both getWrapperState and getJVMState report DOWN.
     */
    public void cleanUpTempDir() {
        ESFileUtils.deleteFile(anchorFile);
        ESFileUtils.deleteFile(wrapperStatusFile.toFile());
        ESFileUtils.deleteFile(jvmStatusFile.toFile());
    }

    public void shutdown() {
        synchronized (ESWrapperProcess.class) {
            try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw")) {
                // On the early return the finally block still runs: the wait ends at once because
                // the state is DOWN, and the lock file is deleted.
                if (getWrapperState() == WrapperState.DOWN) {
                    LOGGER.info("ES server already stopped");
                    return;
                }
                raf.getChannel().lock();
                LOGGER.info("Sending STOP command To ES");
                Files.write(commandFile, "STOP {0}".getBytes());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while shutting down {}", e.getMessage());
                cleanUpTempDir();
            } finally {
                try {
                    // Timeouts and interrupts here are swallowed, so shutdown returns without an
                    // exception even if the wrapper never went down.
                    waitTillWrapperDown();
                } catch (Exception ignored) {
                }
                ESFileUtils.deleteFile(lockFile);
            }
        }
    }

    public boolean isWrapperDown() {
        return getWrapperState() == WrapperState.DOWN;
    }

    /**
     * STARTED only reflects the JVM status file; it does not mean the engine answers requests,
     * which waitTillESResponds checks.
     */
    public boolean isESRunning() {
        return getJVMState() == JVMState.STARTED;
    }

    public boolean isESStarting() {
        return false;
    }

    private synchronized void waitTillWrapperDown() throws TimeoutException, InterruptedException {
        long maxDelayMillis = GLOBAL_TIMEOUT;
        WrapperState currentWrapperState;
        while ((currentWrapperState = getWrapperState()) != WrapperState.DOWN) {
            LOGGER.info("CURRENT WRAPPER STATE:: " + currentWrapperState);
            if (maxDelayMillis < 0L) {
                throw new TimeoutException("Timed out waiting for JVM to go down :: " + TimeValue.timeValueMillis(GLOBAL_TIMEOUT));
            }
            //noinspection BusyWait
            Thread.sleep(5000L);
            maxDelayMillis -= 5000L;
        }
    }

    /**
     * The loop fails fast only when the readings go DOWN, then another state, then DOWN again. For
     * example, DOWN sets the first flag, LAUNCHING sets the second, and a later DOWN throws
     * ExecutionException. Early DOWN readings, from before the status file is written, are
     * tolerated until the timeout. A timeout sets startupFailed, and reaching STARTED clears it.
     */
    public synchronized void waitTillJVMStarts() throws TimeoutException, InterruptedException, ExecutionException {
        long maxDelayMillis = GLOBAL_TIMEOUT;
        boolean reachedDownState = false;
        boolean reachedOtherState = false;
        JVMState currentJVMState;
        while ((currentJVMState = getJVMState()) != JVMState.STARTED) {
            LOGGER.info("CURRENT JVM STATE:: " + currentJVMState);
            if (reachedDownState && reachedOtherState && currentJVMState == JVMState.DOWN) {
                throw new ExecutionException("ES exited [-1]. Check ES wrapper log [" + wrapperLogFile + "], ES STATE:: " + getJVMState(), null);
            }
            if (currentJVMState == JVMState.DOWN && !reachedOtherState)
                reachedDownState = true;
            else reachedOtherState = true;
            if (maxDelayMillis < 0L) {
                startupFailed = true;
                throw new TimeoutException("Timed out waiting for JVM to start :: " + TimeValue.timeValueMillis(GLOBAL_TIMEOUT));
            }
            //noinspection BusyWait
            Thread.sleep(5000L);
            maxDelayMillis -= 5000L;
        }
        startupFailed = false;
    }

    /**
     * Polls the engine itself and gives up at once if the JVM reads DOWN. Unlike the other loops,
     * the budget is reduced before it is checked.
     */
    public synchronized void waitTillESResponds() throws TimeoutException, InterruptedException, ExecutionException {
        long maxDelayMillis = GLOBAL_TIMEOUT;
        while (!ESStartupHandler.isESResponding(esConfiguration)) {
            JVMState currentJVMState;
            if ((currentJVMState = getJVMState()) == JVMState.DOWN) {
                throw new ExecutionException("ES was not running while waiting for ES to respond, JVM STATE::  " + currentJVMState, null);
            }
            //noinspection BusyWait
            Thread.sleep(5000L);
            maxDelayMillis -= 5000L;
            if (maxDelayMillis < 0L) {
                throw new TimeoutException("Timed out waiting for ES JVM to respond :: " + TimeValue.timeValueMillis(GLOBAL_TIMEOUT) + ", JVM STATE: " + currentJVMState);
            }
        }
    }

    /**
     * Paths that contain a space are wrapped in quotes. On Windows the wrapper runs through cmd
     * /c; elsewhere sh runs prerequisite.sh with the wrapper and the config as arguments.
     */
    private String[] getStartupCommand() {
        String conf = ".." + File.separator + "config" + File.separator + "wrapper.conf";
        String wrapperfile = wrapperFile.toFile().getAbsolutePath();
        if (wrapperfile.contains(" ")) {
            wrapperfile = "\"" + wrapperfile + "\"";
        }
        if (ESUtils.getIsWindows()) {
            return new String[]{"cmd", "/c", wrapperfile, conf};
        }
        return new String[]{"sh", preReqFile.toString().contains(" ") ? "\"" + preReqFile.toString() + "\"" : preReqFile.toString(), wrapperfile, conf};
    }

    /**
     * Any text that is not an exact WrapperState name, a missing file, or an empty file all give
     * DOWN.
     */
    private WrapperState getWrapperState() {
        try {
            String status = readStatusFile(wrapperStatusFile);
            return WrapperState.valueOf(status);
        } catch (Exception exception) {
            return WrapperState.DOWN;
        }
    }

    public JVMState getJVMState() {
        try {
            String status = readStatusFile(jvmStatusFile);
            // LAUNCH(DELAY) cannot be an enum name, so it is mapped by hand; other strings must
            // match a JVMState name exactly or the state falls back to DOWN.
            if (status.contains("LAUNCH(DELAY)")) return JVMState.LAUNCH_DELAY;
            return JVMState.valueOf(status);
        } catch (Exception exception) {
            return JVMState.DOWN;
        }
    }

    /**
     * With folder /srv/es, the status, command, lock and anchor files all live in /srv/es/temp,
     * the scripts and the wrapper in /srv/es/bin, and the log at /srv/es/logs/wrapper.log.
     */
    public void updateConfig(ESConfiguration esConfig) {
        homeDir = Paths.get(esConfig.getESFolderPath());
        binDir = homeDir.resolve("bin");
        Path tmpDir = homeDir.resolve("temp");
        preReqFile = binDir.resolve("prerequisite.sh");
        wrapperLogFile = homeDir.resolve("logs").resolve("wrapper.log");
        jvmStatusFile = tmpDir.resolve("jvm.status");
        wrapperStatusFile = tmpDir.resolve("wrapper.status");
        commandFile = tmpDir.resolve("command_file");
        wrapperFile = binDir.resolve("wrapper");
        lockFile = tmpDir.resolve("state_lock").toFile();
        anchorFile = tmpDir.resolve("wrapper.anchor").toFile();
        esConfiguration = esConfig;
    }

    public boolean didESFailToStart() {
        return startupFailed;
    }

    /**
     * The names must match the status-file text exactly, apart from LAUNCH_DELAY, which
     * getJVMState maps by hand.
     */
    public enum JVMState {
        DOWN_CLEAN, LAUNCH_DELAY, RESTART, LAUNCH, LAUNCHING, LAUNCHED, STARTING, STARTED, STOP, STOPPING,
        STOPPED, KILLING, KILL, KILLED, DOWN_CHECK, DOWN_FLUSH, DOWN
    }

    enum WrapperState {
        STARTING, STARTED, PAUSING, PAUSED, RESUMING, STOPPING, STOPPED, DOWN
    }
}
