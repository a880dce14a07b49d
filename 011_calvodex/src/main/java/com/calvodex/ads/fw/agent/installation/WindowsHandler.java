package com.calvodex.ads.fw.agent.installation;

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
        return runWithExecutors(agentId, machineName, "install msi", (executor, result) -> executor.installMsi(machineName, userName,
                password, executor.constructRemoteCommand(additionalParameters), toWaitForCompletion, additionalParameters));
    }

    public static JSONObject copyFileToWorkstation(Long agentId, String machineName, String userName, String password, String fileName,
            String locationInWorkstation, boolean toWaitForCompletion) {
        return runWithExecutors(agentId, machineName, "copy file", (executor, result) -> executor.copyFileToWorkstation(machineName,
                userName, password, fileName, locationInWorkstation, toWaitForCompletion));
    }

    public static JSONObject copyThenExecute(Long agentId, String machineName, String userName, String password, String fileName,
            boolean toWaitForCompletion) {
        return runWithExecutors(agentId, machineName, "copy and execute",
                (executor, result) -> executor.copyThenExecute(machineName, userName, password, fileName, toWaitForCompletion));
    }

    private static JSONObject runWithExecutors(Long agentId, String machineName, String operationName, RemoteOperation operation) {
        JSONObject response = new JSONObject();
        response.put("EXECUTION_STATUS", EXECUTION_NOT_STARTED);
        List<RemoteExecuteInterface> executors = InstallationUtil.getRemoteExecutorsInstance(agentId, PLATFORM);
        if (executors == null || executors.isEmpty()) {
            LOGGER.log(Level.INFO, "No remote execution technique is enabled for agent {0}; {1} on {2} not started",
                    new Object[]{agentId, operationName, machineName});
            return response;
        }
        for (RemoteExecuteInterface executor : executors) {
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
        String share = "\\\\" + machineName + "\\IPC$";
        try {
            List<String> connect = new ArrayList<>();
            connect.add("net");
            connect.add("use");
            connect.add(share);
            connect.add("/user:" + account);
            connect.add(password);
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
            regAdd.add("/f");
            int exitCode = run(regAdd);
            List<String> disconnect = new ArrayList<>();
            disconnect.add("net");
            disconnect.add("use");
            disconnect.add(share);
            disconnect.add("/delete");
            disconnect.add("/y");
            run(disconnect);
            return exitCode == 0 ? EXECUTION_SUCCESSFUL : EXECUTION_FAILED;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to write the registry of " + machineName, e);
            return EXECUTION_FAILED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return EXECUTION_FAILED;
        }
    }

    private static int run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            return -1;
        }
        return process.exitValue();
    }
}
