package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.agent.installation.executors.PAExeImpl;
import com.calvodex.ads.fw.agent.installation.executors.RemoteExecuteInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs agent work on Windows machines through the remote execution techniques enabled for the
 * agent (ADSAgentVsRemoteExecutors, in order of PRIORITY): each technique is tried in turn until
 * one succeeds. The result is a JSON object with EXECUTION_STATUS (an AgentConstants code,
 * EXECUTION_SUCCESSFUL = 16), the technique used (EXECUTOR_ID, EXECUTOR_NAME) and its
 * OUTPUT_MESSAGE and ERROR_MESSAGE.
 */
public class WindowsHandler implements AgentConstants {

    private static final Logger LOGGER = Logger.getLogger("ADSAgentInstall");

    private static final String PLATFORM = "windows";

    /** One remote operation, run with a given technique, giving an AgentConstants code. */
    private interface RemoteOperation {
        /**
         * An operation may put "outputMessage" and "errorMessage" into result; where it does not,
         * the executor's own messages are reported.
         */
        int run(RemoteExecuteInterface executor, HashMap result);
    }

    public static JSONObject executeCommand(Long agentId, String machineName, String userName, String password, String command,
            boolean toWaitForCompletion) {
        return runWithExecutors(agentId, machineName, "execute command",
                (executor, result) -> executor.executeCommand(machineName, userName, password, command, toWaitForCompletion, result));
    }

    /** Installs the agent MSI with the command each technique builds from the parameters. */
    public static JSONObject installMsi(Long agentId, String machineName, String userName, String password, HashMap additionalParameters,
            boolean toWaitForCompletion) {
        // constructRemoteCommand is called on each technique in turn, so each one gets its own
        // command from the same parameters.
        return runWithExecutors(agentId, machineName, "install msi", (executor, result) -> executor.installMsi(machineName, userName,
                password, executor.constructRemoteCommand(additionalParameters), toWaitForCompletion, additionalParameters));
    }

    public static JSONObject copyFileToWorkstation(Long agentId, String machineName, String userName, String password, String fileName,
            String locationInWorkstation, boolean toWaitForCompletion) {
        // No result map is passed, so the messages come from the executor's getters.
        return runWithExecutors(agentId, machineName, "copy file", (executor, result) -> executor.copyFileToWorkstation(machineName,
                userName, password, fileName, locationInWorkstation, toWaitForCompletion));
    }

    public static JSONObject copyThenExecute(Long agentId, String machineName, String userName, String password, String fileName,
            boolean toWaitForCompletion) {
        return runWithExecutors(agentId, machineName, "copy and execute",
                (executor, result) -> executor.copyThenExecute(machineName, userName, password, fileName, toWaitForCompletion));
    }

    /**
     * Response fields are rewritten by every attempt, so on total failure they describe the last
     * technique tried.
     */
    private static JSONObject runWithExecutors(Long agentId, String machineName, String operationName, RemoteOperation operation) {
        JSONObject response = new JSONObject();
        // Stays EXECUTION_NOT_STARTED, with no executor fields, when no technique is enabled.
        response.put("EXECUTION_STATUS", EXECUTION_NOT_STARTED);
        List<RemoteExecuteInterface> executors = InstallationUtil.getRemoteExecutorsInstance(agentId, PLATFORM);
        if (executors == null || executors.isEmpty()) {
            LOGGER.log(Level.INFO, "No remote execution technique is enabled for agent {0}; {1} on {2} not started",
                    new Object[]{agentId, operationName, machineName});
            return response;
        }
        for (RemoteExecuteInterface executor : executors) {
            // A fresh map per technique, so messages of one attempt do not leak into the next.
            HashMap result = new HashMap();
            int status;
            try {
                status = operation.run(executor, result);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Remote execution with " + executor.getExecutorName() + " on " + machineName + " failed", e);
                status = EXECUTION_FAILED;
            }
            response.put("EXECUTION_STATUS", status);
            response.put("EXECUTOR_ID", executor.getExecutorID());
            response.put("EXECUTOR_NAME", executor.getExecutorName());
            response.put("OUTPUT_MESSAGE", result.containsKey("outputMessage") ? result.get("outputMessage") : executor.getOutputMessage());
            response.put("ERROR_MESSAGE", result.containsKey("errorMessage") ? result.get("errorMessage") : executor.getErrorMessage());
            LOGGER.log(Level.INFO, "{0} on {1} with {2}: status {3}", new Object[]{operationName, machineName, executor.getExecutorName(), status});
            if (status == EXECUTION_SUCCESSFUL) {
                break;
            }
        }
        return response;
    }

    /**
     * Sets a string value in the registry of the machine through the remote registry service:
     * connects to the machine's IPC$ share with the given account, then runs
     * "reg add \\machine\hKey\path /v key /t REG_SZ /d value /f". Gives EXECUTION_SUCCESSFUL
     * or EXECUTION_FAILED.
     */
    public static int writeRegistry(String machineName, String domainName, String userName, String password, String hKey,
            String registryPath, String key, String value) {
        String account = domainName == null || domainName.isEmpty() || userName.contains("\\") ? userName : domainName + "\\" + userName;
        // The Java literal "\\\\" yields the two leading backslashes of \\machine\IPC$.
        String share = "\\\\" + machineName + "\\IPC$";
        try {
            List<String> connect = new ArrayList<>();
            connect.add("net");
            connect.add("use");
            connect.add(share);
            connect.add("/user:" + account);
            connect.add(password);
            // Its exit code is not checked; only the exit code of reg add decides the result.
            run(connect);
            List<String> regAdd = new ArrayList<>();
            regAdd.add("reg");
            regAdd.add("add");
            regAdd.add("\\\\" + machineName + "\\" + hKey + "\\" + registryPath);
            regAdd.add("/v");
            regAdd.add(key);
            regAdd.add("/t");
            regAdd.add("REG_SZ");
            regAdd.add("/d");
            regAdd.add(value);
            // /f overwrites an existing value without a prompt.
            regAdd.add("/f");
            int exitCode = run(regAdd);
            List<String> disconnect = new ArrayList<>();
            disconnect.add("net");
            disconnect.add("use");
            disconnect.add(share);
            disconnect.add("/delete");
            disconnect.add("/y");
            // The exit code of the disconnect is ignored as well.
            run(disconnect);
            return exitCode == 0 ? EXECUTION_SUCCESSFUL : EXECUTION_FAILED;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to write the registry of " + machineName, e);
            return EXECUTION_FAILED;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers still see it.
            Thread.currentThread().interrupt();
            return EXECUTION_FAILED;
        }
    }

    private static int run(List<String> command) throws IOException, InterruptedException {
        // Error output is merged into standard output, so one stream holds everything.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is drained and discarded so the child never blocks on a full pipe. transferTo
        // returns only when the child closes its output, so the two-minute limit starts after
        // that.
        process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            // -1 marks a timeout and is never 0, so it counts as failure.
            return -1;
        }
        return process.exitValue();
    }

    /** Code page of US English, for remote commands whose output is matched against English text. */
    private static final Integer ENGLISH_PAGE_CODE = 437;

    /**
     * Runs a command on the machine with the remote execution tool (PAExec, named by the product
     * param CUSTOM_REM_EXE_M2_NAME) as "cmd /c" under the given account, and waits for it.
     * The output holds the tool's own lines, e.g. "Remote command returned 0(0x0)".
     * @param hostName the machine, with its domain
     */
    public static ProcessResponse executeRemoteCommand(String hostName, String userName, String password, String command) {
        return executeRemoteCommandWithPageCode(hostName, userName, password, command, Boolean.TRUE, Boolean.FALSE, null);
    }

    /**
     * As executeRemoteCommand, with the remote console switched to the US English code page
     * first, so that the messages of the command can be matched as English text.
     */
    public static ProcessResponse executeRemoteCommandWithEnglish(String hostName, String userName, String password, String command) {
        return executeRemoteCommandWithPageCode(hostName, userName, password, command, Boolean.TRUE, Boolean.FALSE, ENGLISH_PAGE_CODE);
    }

    /**
     * Runs a command on the machine with the remote execution tool.
     * @param waitForComplete false to start the command and return at once (the result is then null)
     * @param redirectErrorStream true to read the error stream into the output
     * @param pageCode code page the remote console is switched to (chcp) before the command; null to keep it
     * @return the output, error output and exit status of the tool; null when not waiting
     */
    public static ProcessResponse executeRemoteCommandWithPageCode(String hostName, String userName, String password, String command,
            Boolean waitForComplete, Boolean redirectErrorStream, Integer pageCode) {
        // chcp's own message is discarded by >nul, and & runs the command whatever chcp returns.
        // For example, page 437 gives "chcp 437 >nul & dir".
        String remoteCommand = pageCode != null ? "chcp " + pageCode + " >nul & " + command : command;
        List<String> args = new ArrayList<>();
        args.add(PAExeImpl.getExecutorExeName());
        args.add("\\\\" + hostName);
        // Without a user name, no credentials are passed to the tool.
        if (userName != null && !userName.isEmpty()) {
            args.add("-h");
            args.add("-u");
            args.add(userName);
            args.add("-p");
            args.add(password);
        }
        args.add("cmd");
        args.add("/c");
        // The whole command goes to cmd /c as one quoted argument.
        args.add("\"" + remoteCommand + "\"");
        // Boolean.TRUE.equals counts a null flag as false.
        return new CreateProcessHandler(args.toArray(new String[0]), Boolean.TRUE.equals(waitForComplete),
                Boolean.TRUE.equals(redirectErrorStream)).execute();
    }

    /**
     * Copies a file or folder of this machine to a folder of the remote machine, through the
     * machine's administrative share (C:\dir becomes \\host\C$\dir), with xcopy.
     * @param destination folder on the remote machine (created when missing)
     * @param excludeListFile xcopy exclude list (/EXCLUDE:file); null or empty for none
     * @return the xcopy result; status 0 when the copy succeeded
     */
    public static ProcessResponse copyDirectoryToRemoteHost(String hostName, String userName, String password, String source,
            String destination, String excludeListFile) {
        String share = "\\\\" + hostName + "\\IPC$";
        boolean connected = false;
        if (userName != null && !userName.isEmpty()) {
            ProcessResponse connect = new CreateProcessHandler(new String[]{"net", "use", share, "/user:" + userName + "###" + password}).execute();
            // The share is released later only when this connect succeeded; a null response counts
            // as not connected.
            connected = connect != null && connect.getProcessStatus() == 0;
            if (!connected) {
                LOGGER.log(Level.INFO, "Connecting to {0} failed: {1}", new Object[]{share, connect});
            }
        }
        try {
            // The copy is tried even when the connect failed or no user was given.
            return copy(source, toAdminSharePath(hostName, destination), excludeListFile);
        } finally {
            // In finally, so the connection is removed even if the copy throws.
            if (connected) {
                new CreateProcessHandler(new String[]{"net", "use", share, "/delete", "/y"}).execute();
            }
        }
    }

    /** Copies a folder (with its sub folders) of this machine to another folder of it with xcopy. */
    public static ProcessResponse copyDirectory(String source, String destination) {
        return copyDirectory(source, destination, null);
    }

    /**
     * Copies a folder (with its sub folders) of this machine to another folder of it with xcopy,
     * leaving out the files named in the exclude list.
     * @return the xcopy result; status 0 when the copy succeeded
     */
    public static ProcessResponse copyDirectory(String source, String destination, String excludeListFile) {
        return copy(source, destination, excludeListFile);
    }

    private static ProcessResponse copy(String source, String destination, String excludeListFile) {
        // Forward slashes are accepted and turned into backslashes for xcopy.
        String target = destination.replace('/', '\\');
        if (!target.endsWith("\\")) {
            // A trailing separator makes xcopy take the destination as a folder.
            target = target + "\\";
        }
        List<String> args = new ArrayList<>();
        args.add("xcopy");
        args.add("\"" + source.replace('/', '\\') + "\"");
        args.add("\"" + target + "\"");
        // /E copies subfolders including empty ones, /I treats the target as a folder, /Y skips
        // overwrite prompts, and /C goes on after errors. /Q is quiet, /H includes hidden and
        // system files, and /K keeps attributes.
        args.add("/E");
        args.add("/I");
        args.add("/Y");
        args.add("/C");
        args.add("/Q");
        args.add("/H");
        args.add("/K");
        if (excludeListFile != null && !excludeListFile.isEmpty()) {
            // xcopy skips every file whose path contains any line of this file.
            args.add("/EXCLUDE:" + excludeListFile);
        }
        ProcessResponse response = new CreateProcessHandler(args.toArray(new String[0])).execute();
        LOGGER.log(Level.INFO, "Copy of {0} to {1}: {2}", new Object[]{source, destination, response});
        return response;
    }

    /** C:\dir on the host as \\host\C$\dir; a path that is already a share path is kept. */
    private static String toAdminSharePath(String hostName, String path) {
        String windowsPath = path.replace('/', '\\');
        // A UNC path such as \\host\share\dir is used as given.
        if (windowsPath.startsWith("\\\\")) {
            return windowsPath;
        }
        // For example, host "pc1" and "C:\dir" give "\\pc1\C$\dir"; "D:/a/b" gives "\\pc1\D$\a\b".
        if (windowsPath.length() >= 2 && windowsPath.charAt(1) == ':') {
            return "\\\\" + hostName + "\\" + windowsPath.charAt(0) + "$" + windowsPath.substring(2);
        }
        // A path without a drive letter is taken as relative to the host root, e.g. "share\x"
        // becomes "\\pc1\share\x".
        return "\\\\" + hostName + "\\" + windowsPath;
    }
}
