package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.ssh.SSHConnectionProvider;

import java.util.HashMap;

/**
 * One-off SSH operations on a Linux or macOS machine: each call opens a session with the given
 * login, does its work through SSHConnectionProvider and closes the session. Result maps carry
 * "executionStatus" (exit code, 0 for success), "outputMessage"/"output" and "errorMessage".
 */
public class SSHHandler {

    /**
     * Port used by executeCommand, which takes no port argument.
     */
    private static final int DEFAULT_PORT = 22;
    /**
     * Ten minutes, for the copyThenExecute overload without a timeout.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 600;

    /** Runs the command on port 22; gives an agent status code (16 done, 17 unreachable, 19 failed). */
    public static int executeCommand(String host, String userName, String password, String command) {
        SSHConnectionProvider provider = new SSHConnectionProvider(host, userName, password, DEFAULT_PORT);
        // The finally block closes the session even when the command throws.
        try {
            return provider.executeCommand(command).getExecutionStatusCode();
        } finally {
            provider.disconnect();
        }
    }

    /**
     * Gives the provider's result map as is, with the keys described above.
     */
    public static HashMap<String, Object> executeCommandGetOutput(String host, String userName, String password, String command, int port) {
        SSHConnectionProvider provider = new SSHConnectionProvider(host, userName, password, port);
        try {
            return provider.executeCommandGetOutput(command);
        } finally {
            provider.disconnect();
        }
    }

    /**
     * The command runs after changing to directory on the remote machine.
     */
    public static HashMap<String, Object> changeDirExecuteCommand(String host, String userName, String password, String command, int port,
            String directory) {
        SSHConnectionProvider provider = new SSHConnectionProvider(host, userName, password, port);
        try {
            return provider.changeDirExecuteCommand(command, directory);
        } finally {
            provider.disconnect();
        }
    }

    public static HashMap<String, Object> copyThenExecute(String host, String userName, String password, String scriptFileName,
            String scriptFileWithPath, String workingDir, String scriptType, String arguments, int port) {
        // Same as the full overload with the 600-second default timeout.
        return copyThenExecute(host, userName, password, scriptFileName, scriptFileWithPath, workingDir, scriptType, arguments, port,
                DEFAULT_TIMEOUT_SECONDS);
    }

    public static HashMap<String, Object> copyThenExecute(String host, String userName, String password, String scriptFileName,
            String scriptFileWithPath, String workingDir, String scriptType, String arguments, int port, int timeOutSeconds) {
        SSHConnectionProvider provider = new SSHConnectionProvider(host, userName, password, port);
        try {
            return provider.copyThenExecute(scriptFileName, scriptFileWithPath, workingDir, scriptType, arguments, timeOutSeconds);
        } finally {
            provider.disconnect();
        }
    }

    /**
     * Opens a session only to read the distribution, and closes it again.
     */
    public static String getLinuxDistribution(String host, String userName, String password, int port) {
        SSHConnectionProvider provider = new SSHConnectionProvider(host, userName, password, port);
        try {
            return provider.getLinuxDistribution();
        } finally {
            provider.disconnect();
        }
    }
}
