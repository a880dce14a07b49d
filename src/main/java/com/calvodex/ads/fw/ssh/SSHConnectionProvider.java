package com.calvodex.ads.fw.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs commands on, and copies files to, a Linux or macOS machine over SSH (password login).
 * Commands give a result map: "executionStatus" (the exit code, 0 for success, -1 when the
 * command could not be run), "outputMessage" and "output" (standard output) and "errorMessage"
 * (standard error). executeCommand, copyThenExecute(file) and putFile give the agent status
 * codes instead (16 done, 17 machine not reachable or login refused, 19 failed).
 */
public class SSHConnectionProvider {

    private static final Logger LOGGER = Logger.getLogger(SSHConnectionProvider.class.getName());

    /**
     * Agent status codes returned by the int-valued methods and by SSHCommandOutput.
     */
    private static final int EXECUTION_SUCCESSFUL = 16;
    private static final int NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS = 17;
    private static final int EXECUTION_FAILED = 19;
    /**
     * The same 30-second limit applies to the session login and to each sftp and exec channel.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    /**
     * 600000 ms is 10 minutes, used when a caller gives no timeout of its own.
     */
    private static final long DEFAULT_COMMAND_TIMEOUT_MILLIS = 600000L;

    private final String hostName;
    private final String userName;
    private final String password;
    private final int port;
    /**
     * One session per instance, shared by every call until disconnect.
     */
    private Session session;

    /** The outcome of executeCommand, with an agent status code. */
    public static class SSHCommandOutput {
        private final int executionStatusCode;
        private final String output;
        private final String errorMessage;

        SSHCommandOutput(int executionStatusCode, String output, String errorMessage) {
            this.executionStatusCode = executionStatusCode;
            this.output = output;
            this.errorMessage = errorMessage;
        }

        public int getExecutionStatusCode() {
            return executionStatusCode;
        }

        public String getOutput() {
            return output;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public SSHConnectionProvider(String hostName, String userName, String password, int port) {
        this.hostName = hostName;
        this.userName = userName;
        this.password = password;
        this.port = port;
    }

    /** Opens the SSH session; the host key is not checked against a known-hosts file. */
    public void connect() throws JSchException {
        // An open session is reused, so every operation can call connect first at no cost.
        if (session != null && session.isConnected()) {
            return;
        }
        session = new JSch().getSession(userName, hostName, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
        session.connect(CONNECT_TIMEOUT_MILLIS);
    }

    public void disconnect() {
        if (session != null) {
            session.disconnect();
            // Set to null so the next connect builds a new session.
            session = null;
        }
    }

    /** Runs the command in the open session and gives its agent status code and output. */
    public SSHCommandOutput executeCommand(String command) {
        HashMap<String, Object> result = executeCommandGetOutput(command);
        // run and failure always put an Integer here, so unboxing cannot hit null.
        int exitCode = (Integer) result.get("executionStatus");
        // A nonzero exit with the session still open is 19, and anything else is 17. So -1 from a
        // timeout gives 19, and -1 from a refused login gives 17.
        int status = exitCode == 0 ? EXECUTION_SUCCESSFUL : (isConnected() ? EXECUTION_FAILED : NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS);
        return new SSHCommandOutput(status, (String) result.get("outputMessage"), (String) result.get("errorMessage"));
    }

    /** Runs the command in the open session (opening it when needed). */
    public HashMap<String, Object> executeCommandGetOutput(String command) {
        return run(command, DEFAULT_COMMAND_TIMEOUT_MILLIS);
    }

    /** Connects, runs the command and disconnects. */
    public HashMap<String, Object> initAndExecuteCommand(String command) {
        try {
            // run connects on its own, and the session is closed even when the command fails.
            return run(command, DEFAULT_COMMAND_TIMEOUT_MILLIS);
        } finally {
            disconnect();
        }
    }

    /** Runs the command in the given directory. */
    public HashMap<String, Object> changeDirExecuteCommand(String command, String directory) {
        // Only the directory is quoted, and the command goes to the shell as written. A blank
        // directory runs it in the login's directory.
        String toRun = directory == null || directory.trim().isEmpty() ? command : "cd " + shellQuote(directory) + " && " + command;
        return run(toRun, DEFAULT_COMMAND_TIMEOUT_MILLIS);
    }

    /**
     * Copies the local script to the working directory ("%USERHOMEDIR%" or none: the login's home
     * directory), runs it there with the interpreter given as scriptType and the arguments, and
     * removes it again; the run is stopped after timeOutSeconds.
     */
    public HashMap<String, Object> copyThenExecute(String scriptFileName, String scriptFileWithPath, String workingDir, String scriptType,
            String arguments, int timeOutSeconds) {
        // "." resolves against the login's home for both the upload and the cd.
        String directory = workingDir == null || workingDir.isEmpty() || "%USERHOMEDIR%".equals(workingDir) ? "." : workingDir;
        String remoteFile = directory + "/" + scriptFileName;
        try {
            connect();
            upload(scriptFileWithPath, remoteFile, false);
        } catch (JSchException | SftpException | IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to copy " + scriptFileName + " to " + hostName, e);
            return failure(e);
        }
        // The script's exit code is saved before rm and returned with exit, so removing the file
        // never hides the result. The arguments are appended unquoted. With no scriptType, the
        // uploaded file must already be executable, since nothing here sets its mode.
        String command = "cd " + shellQuote(directory) + " && " + (scriptType == null ? "" : scriptType + " ") + "./" + shellQuote(scriptFileName)
                + (arguments == null || arguments.isEmpty() ? "" : " " + arguments) + "; status=$?; rm -f " + shellQuote(scriptFileName) + "; exit $status";
        // Seconds become milliseconds in a long (30 gives 30000), and 0 or less uses the 10-minute
        // default.
        return run(command, timeOutSeconds > 0 ? timeOutSeconds * 1000L : DEFAULT_COMMAND_TIMEOUT_MILLIS);
    }

    /** Copies the local file to the login's home directory, makes it executable and runs it. */
    public int copyThenExecute(String fileName) {
        File file = new File(fileName);
        try {
            connect();
            // The bare file name makes the upload land in the login's home directory.
            upload(file.getPath(), file.getName(), false);
        } catch (JSchException | SftpException | IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to copy " + fileName + " to " + hostName, e);
            return isConnected() ? EXECUTION_FAILED : NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS;
        }
        // With &&, a failed chmod skips the run, and its exit code is reported through
        // executeCommand.
        return executeCommand("chmod +x " + shellQuote(file.getName()) + " && ./" + shellQuote(file.getName())).getExecutionStatusCode();
    }

    /** Copies the local file into the remote directory; gives an agent status code. */
    public int putFile(String fileName, String remoteDirectory) {
        File file = new File(fileName);
        try {
            connect();
            upload(file.getPath(), (remoteDirectory == null || remoteDirectory.isEmpty() ? "." : remoteDirectory) + "/" + file.getName(), false);
            return EXECUTION_SUCCESSFUL;
        } catch (JSchException | SftpException | IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to copy " + fileName + " to " + hostName, e);
            return isConnected() ? EXECUTION_FAILED : NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS;
        }
    }

    /**
     * Writes the local file to the remote path, replacing it or appended to it; then runs the
     * command, if one is given. True when all of it worked.
     */
    public boolean copyToRemoteHost(String localFile, String remotePath, String command, boolean isAppend) throws Exception {
        connect();
        // Connect and upload failures are thrown rather than turned into false.
        upload(localFile, remotePath, isAppend);
        if (command != null && !command.isEmpty()) {
            return (Integer) run(command, DEFAULT_COMMAND_TIMEOUT_MILLIS).get("executionStatus") == 0;
        }
        return true;
    }

    /**
     * Copies the local file or folder (with everything in it) to the remote path: to the remote
     * path itself when it ends with the local name (a folder is then merged into it) or does not
     * exist, else into the remote folder. True when all of it was copied.
     */
    public boolean copyToRemoteHost(String localPath, String remotePath) throws Exception {
        return copyToRemoteHost(localPath, remotePath, (String[]) null, false);
    }

    /**
     * As copyToRemoteHost(localPath, remotePath), leaving out every file and folder whose name is
     * one of excludes or ends with one of them (e.g. ".bat"); files are appended to existing remote
     * files when isAppend is true, else replace them.
     */
    public boolean copyToRemoteHost(String localPath, String remotePath, String[] excludes, boolean isAppend) throws Exception {
        connect();
        File local = new File(localPath);
        // This is checked only after connect, so an unreachable host throws even when the local
        // path is missing.
        if (!local.exists()) {
            LOGGER.log(Level.WARNING, "Nothing to copy to {0}: {1} does not exist", new Object[]{hostName, localPath});
            return false;
        }
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(CONNECT_TIMEOUT_MILLIS);
        try {
            String target = remotePath;
            // Example for local /tmp/conf: "/opt/app/conf/" names the local item and is used as
            // given; an existing directory "/opt/app" becomes "/opt/app/conf"; a path "/opt/new"
            // that does not exist is used as given.
            String trimmed = remotePath.endsWith("/") ? remotePath.substring(0, remotePath.length() - 1) : remotePath;
            boolean namesLocal = trimmed.equals(local.getName()) || trimmed.endsWith("/" + local.getName());
            if (!namesLocal && isRemoteDirectory(sftp, remotePath)) {
                target = trimmed + "/" + local.getName();
            }
            copy(sftp, local, target, excludes, isAppend);
            return true;
        } finally {
            sftp.disconnect();
        }
    }

    private void copy(ChannelSftp sftp, File local, String target, String[] excludes, boolean isAppend) throws SftpException {
        if (local.isDirectory()) {
            if (!isRemoteDirectory(sftp, target)) {
                // SFTP mkdir creates one level, so the parent of target must already exist.
                sftp.mkdir(target);
            }
            // listFiles gives null on an I/O error, and that folder is then copied empty.
            File[] children = local.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                // Excludes apply to children only, never to the top item. Since endsWith also
                // matches whole words, "bat" leaves out "combat" too.
                if (!isExcluded(children[i].getName(), excludes)) {
                    copy(sftp, children[i], target + "/" + children[i].getName(), excludes, isAppend);
                }
            }
        } else {
            sftp.put(local.getPath(), target, isAppend ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        }
    }

    private static boolean isRemoteDirectory(ChannelSftp sftp, String path) {
        try {
            return sftp.stat(path).isDir();
        } catch (SftpException e) {
            // Any stat failure, including a path that does not exist, counts as not a directory.
            return false;
        }
    }

    private static boolean isExcluded(String name, String[] excludes) {
        for (int i = 0; excludes != null && i < excludes.length; i++) {
            if (name.equals(excludes[i]) || name.endsWith(excludes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the remote files executable (chmod +x). True when it worked for all of them.
     */
    public boolean setCHMOD(String[] files) {
        // An empty or null list counts as success without contacting the host.
        if (files == null || files.length == 0) {
            return true;
        }
        StringBuilder command = new StringBuilder("chmod +x");
        for (String file : files) {
            command.append(' ').append(shellQuote(file));
        }
        HashMap<String, Object> result = run(command.toString(), DEFAULT_COMMAND_TIMEOUT_MILLIS);
        boolean isSet = (Integer) result.get("executionStatus") == 0;
        if (!isSet) {
            LOGGER.log(Level.WARNING, "chmod on {0} failed: {1}", new Object[]{hostName, result.get("errorMessage")});
        }
        return isSet;
    }

    /** The distribution's name (ID of /etc/os-release), "macos" on macOS; null if unknown. */
    public String getLinuxDistribution() {
        HashMap<String, Object> result = run("if [ -r /etc/os-release ]; then . /etc/os-release; echo \"$ID\"; else uname -s; fi",
                DEFAULT_COMMAND_TIMEOUT_MILLIS);
        if ((Integer) result.get("executionStatus") != 0) {
            return null;
        }
        String name = ((String) result.get("outputMessage")).trim();
        // Without /etc/os-release, the kernel name from uname -s is returned, and only "Darwin" is
        // renamed.
        return "Darwin".equals(name) ? "macos" : name;
    }

    private boolean isConnected() {
        return session != null && session.isConnected();
    }

    private void upload(String localFile, String remotePath, boolean append) throws JSchException, SftpException, IOException {
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(CONNECT_TIMEOUT_MILLIS);
        try {
            sftp.put(localFile, remotePath, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        } finally {
            sftp.disconnect();
        }
    }

    /**
     * Connects when needed and leaves the session open afterwards. Only initAndExecuteCommand
     * closes it.
     */
    private HashMap<String, Object> run(String command, long timeoutMillis) {
        ChannelExec channel = null;
        try {
            connect();
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setOutputStream(out);
            channel.setErrStream(err);
            channel.connect(CONNECT_TIMEOUT_MILLIS);
            long deadline = System.currentTimeMillis() + timeoutMillis;
            // Polled every 100 ms, because the exit status is only known once the channel has
            // closed.
            while (!channel.isClosed() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            boolean finished = channel.isClosed();
            HashMap<String, Object> result = new HashMap<>();
            String output = out.toString(StandardCharsets.UTF_8.name());
            // -1 marks a timeout, with its own error text in place of standard error.
            result.put("executionStatus", finished ? channel.getExitStatus() : -1);
            result.put("outputMessage", output);
            result.put("output", output);
            result.put("errorMessage", finished ? err.toString(StandardCharsets.UTF_8.name()) : "Timed out after " + timeoutMillis + " ms");
            return result;
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the result reports -1.
            Thread.currentThread().interrupt();
            return failure(e);
        } catch (JSchException | IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to run a command on " + hostName, e);
            return failure(e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    private static HashMap<String, Object> failure(Exception e) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("executionStatus", -1);
        result.put("outputMessage", "");
        result.put("output", "");
        // String.valueOf turns a null message into "null" rather than a null entry.
        result.put("errorMessage", String.valueOf(e.getMessage()));
        return result;
    }

    private static String shellQuote(String value) {
        // Single-quote wrapping with embedded quotes escaped: it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
