/*
 * Declares what an agent-installation executor offers: running commands, installing MSI packages
 * and copying files on a remote host, plus identity and outcome accessors. The int-returning
 * methods report a numeric result code, while the two ProcessResponse methods return the process
 * response and may throw.
 */
package com.calvodex.ads.fw.agent.installation.executors;

import com.calvodex.ads.fw.agent.installation.ProcessResponse;

import java.util.HashMap;
import java.util.List;

public interface RemoteExecuteInterface {

    public int executeCommand(String machineName, String username, String password, String command, boolean toWaitForCompletion, final HashMap result);

    /**
     * In RemComImpl, the sanitized arguments are joined onto command before delegating to the
     * plain variant.
     */
    public int sanitizeArgsAndExecuteCommand(String machineName, String username, String password, String command, final List<String> arguments, boolean toWaitForCompletion, final HashMap result);

    public int installMsi(String machineName, String username, String password, String msiCommand, boolean toWaitForCompletion, final HashMap additionalProperties);

    public int copyThenExecute(String machineName, String username, String password, String fileName, boolean toWaitForCompletion);

    public int copyThenExecute(String machineName, String username, String password, String fileName, boolean toWaitForCompletion, String workingDir, final HashMap result);

    public int copyFileToWorkstation(String machineName, String username, String password, String filename, String locationInWorkStation, boolean toWaitForCompletion);

    public ProcessResponse executeRemoteCommand(String hostname, String user, String pass, String command, Boolean waitForComplete, Boolean redirectErrorStream) throws Exception;

    public ProcessResponse sanitizeArgsAndExecuteRemoteCommand(String hostname, String user, String pass, String command, final List<String> arguments, Boolean waitForComplete, Boolean redirectErrorStream) throws Exception;

    /**
     * In RemComImpl, getErrorMessage, getOutputMessage and isCompletedSuccessfully read state left
     * by the most recent waited int-returning call.
     */
    public String getErrorMessage();

    public String getOutputMessage();

    public String constructRemoteCommand(HashMap additionalProperties);

    public String getExecutorName();

    public Long getExecutorID();

    public Boolean isCompletedSuccessfully();

    public Long getPriority();

    public Boolean isAgentCopyActionRequired();
}
