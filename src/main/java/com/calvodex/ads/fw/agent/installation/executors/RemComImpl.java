/*
 * Builds command lines for a remote-execution executable and runs them against a named Windows
 * host, either through CreateProcess with polling or through CreateProcessHandler. Each
 * int-returning method assembles an argument array and passes it to executeCommandInProcess. The
 * array holds the executable name, \\host, optional /user and /pwd:* entries and the command.
 * executeCommandInProcess waits, stores the error and output text in instance fields and maps them
 * to a numeric result code. Those fields are overwritten by every waited call, so getErrorMessage,
 * getOutputMessage and isCompletedSuccessfully describe only the latest one. The
 * ProcessResponse-returning methods leave these fields untouched and return the handler's response
 * directly.
 */
package com.calvodex.ads.fw.agent.installation.executors;

import com.calvodex.ads.fw.agent.installation.AgentConstants;
import com.calvodex.ads.fw.agent.installation.CreateProcess;
import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class defines Remote Execution module to execute commands and installs
 * required software on target workstations using RemoteExecM1.exe
 *
 */
public class RemComImpl implements RemoteExecuteInterface, AgentConstants {

	private String errorMessage = "";
	private String outputMessage = "";
	/**
	 * Starts at 21 and is returned unchanged by calls that do not wait, until a waited call
	 * replaces it; isCompletedSuccessfully treats only 16 as success.
	 */
	private int resultCode = 21;
	/**
	 * Static, so every instance launches the same executable; it is set once by the static block
	 * below.
	 */
	private static String executorName = null;
	private Long executorID;
	private String executorTechName;
	private Long priority;

	static {
		// A configured product parameter overrides the default executable name; a null lookup
		// falls back to the built-in name.
		executorName = CommonUtil.getProductParamValue("CUSTOM_REM_EXE_M1_NAME");
		if (executorName == null) {
			executorName = "RemoteExecM1.exe";
		}
	}

	public static Logger logger = Logger.getLogger("ADSAgentInstall");

	@Override
	public Boolean isAgentCopyActionRequired() {
		return false;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getOutputMessage() {
		return outputMessage;
	}

	/**
	 * Default identity: executor id 1, technical name REMCOM, priority 1.
	 */
	public RemComImpl() {
		this.executorID = (long) 1;
		this.executorTechName = "REMCOM";
		this.priority = (long) 1;
	}

	public RemComImpl(Long id, String remoteExecutor, Long priority) {
		this.executorID = id;
		this.executorTechName = remoteExecutor;
		// A null priority falls back to 1, matching the default constructor.
		this.priority = priority != null ? priority : (long) 1;
	}

	/**
	 * Each argument is followed by one space, so the result ends with a trailing space that both
	 * callers remove with trim; a null list yields an empty string.
	 */
	private String combineArgumentsAsString(final ArrayList<String> arguments) {
		final StringBuilder paramString = new StringBuilder();
		if (arguments != null) {
			for (final String parameter : arguments) {
				paramString.append(parameter).append(" ");
			}
		}
		return paramString.toString();
	}

	@Override
	public int executeCommand(String machineName, String username, String password, String command, boolean toWaitForCompletion, HashMap result) {
		ArrayList inputParams = new ArrayList();
		inputParams.add(executorName);
		inputParams.add("\\\\" + machineName);

		// Usernames containing "-\-" get no credential arguments. A username already holding ###
		// is passed as-is; otherwise the password is joined after ###, e.g. admin and x give
		// /user:admin###x, always followed by /pwd:*.
		if ((username != null) && !username.contains("-\\-")) {
			username = username.contains("###") ? username : username + "###" + password;
			inputParams.add("/user:" + username);
			inputParams.add("/pwd:*");
		}

		// The whole command is quoted as one argument and, unlike the install methods, no /c
		// switch precedes it.
		inputParams.add("\"" + command + "\"");
		String[] commandToExecute = new String[inputParams.size()];
		inputParams.toArray(commandToExecute);
		return executeCommandInProcess(machineName, commandToExecute, toWaitForCompletion, result);
	}

	@Override
	public int sanitizeArgsAndExecuteCommand(String machineName, String username, String password, String command, final List<String> arguments, boolean toWaitForCompletion, HashMap result) {
		// Example: command setup.exe with arguments a and b becomes "setup.exe a b " and is
		// trimmed to "setup.exe a b" before being quoted by executeCommand.
		command = command + " " + combineArgumentsAsString(ProcessBuilderWrapper.sanitizeArguments(arguments));
		return executeCommand(machineName, username, password, command.trim(), toWaitForCompletion, result);
	}

	/**
	 * Same argument layout as installMsi except that msiCommand is wrapped in quotes; no result
	 * map is passed, so output reaches callers only through the getters.
	 */
	public int installMsiWithPasswordParam(String machineName, String username, String password, String msiCommand, boolean toWaitForCompletion, HashMap additionalProperties) {
		ArrayList inputParams = new ArrayList();
		inputParams.add(executorName);
		inputParams.add("\\\\" + machineName);

		if ((username != null) && !username.contains("-\\-")) {
			username = username.contains("###") ? username : username + "###" + password;
			inputParams.add("/user:" + username);
			inputParams.add("/pwd:*");
		}

		inputParams.add("/c");
		inputParams.add("\"" + msiCommand + "\"");
		String[] cmd = new String[inputParams.size()];
		inputParams.toArray(cmd);
		return executeCommandInProcess(machineName, cmd, toWaitForCompletion);
	}

	/**
	 * Here msiCommand is appended unquoted after /c, so a string built by constructRemoteCommand
	 * keeps its own embedded quoting.
	 */
	@Override
	public int installMsi(String machineName, String username, String password, String msiCommand, boolean toWaitForCompletion, HashMap additionalProperties) {
		ArrayList inputParams = new ArrayList();
		inputParams.add(executorName);
		inputParams.add("\\\\" + machineName);

		if ((username != null) && !username.contains("-\\-")) {
			username = username.contains("###") ? username : username + "###" + password;
			inputParams.add("/user:" + username);
			inputParams.add("/pwd:*");
		}

		inputParams.add("/c");

		inputParams.add(msiCommand);
		String[] cmd = new String[inputParams.size()];
		inputParams.toArray(cmd);
		return executeCommandInProcess(machineName, cmd, toWaitForCompletion);
	}

	@Override
	public int copyThenExecute(String machineName, String username, String password, String fileName, boolean toWaitForCompletion) {
		ArrayList inputParams = new ArrayList();
		inputParams.add(executorName);
		inputParams.add("\\\\" + machineName);

		// Unlike executeCommand, there is no "-\-" or ### check: any non-null username is joined
		// with ### and the password.
		if (username != null) {
			inputParams.add("/user:" + username + "###" + password);
			inputParams.add("/pwd:*");
		}

		inputParams.add("/c");

		inputParams.add("\"" + fileName + "\"");
		String[] cmd = new String[inputParams.size()];
		inputParams.toArray(cmd);
		return executeCommandInProcess(machineName, cmd, toWaitForCompletion);
	}

	@Override
	public int copyThenExecute(String machineName, String username, String password, String fileName, boolean toWaitForCompletion, String workingDir, HashMap result) {
		ArrayList inputParams = new ArrayList();
		inputParams.add(executorName);
		inputParams.add("\\\\" + machineName);

		if (username != null) {
			inputParams.add("/user:" + username + "###" + password);
			inputParams.add("/pwd:*");
		}

		// The /d: working directory is added only when given; the result map, if any, receives the
		// error and output text.
		if (workingDir != null) {
			inputParams.add("/d:" + workingDir);
		}

		inputParams.add("/c");
		inputParams.add("\"" + fileName + "\"");
		String[] cmd = new String[inputParams.size()];
		inputParams.toArray(cmd);
		return executeCommandInProcess(machineName, cmd, toWaitForCompletion, result);
	}

	@Override
	public int copyFileToWorkstation(String machineName, String username, String password, String filename, String locationInWorkStation, boolean toWaitForCompletion) {
		ArrayList inputParams = new ArrayList();
		inputParams.add(executorName);
		inputParams.add("\\\\" + machineName);

		if (username != null) {
			inputParams.add("/user:" + username + "###" + password);
			inputParams.add("/pwd:*");
		}

		// /d: is always added here, since the target location is required for the copy.
		inputParams.add("/d:" + locationInWorkStation);
		inputParams.add("/c");
		inputParams.add("\"" + filename + "\"");
		String[] cmd = new String[inputParams.size()];
		inputParams.toArray(cmd);
		return executeCommandInProcess(machineName, cmd, toWaitForCompletion);
	}

	@Override
	public ProcessResponse executeRemoteCommand(String hostname, String user, String pass, String command, Boolean waitForComplete, Boolean redirectErrorStream) throws Exception {
		try {
			ArrayList<String> list = new ArrayList<>();

			// Resolves the executable under the server.home system property's bin directory and
			// quotes the full path. If the property is absent, Paths.get throws a
			// NullPointerException, which the catch below logs and rethrows.
			Path rootPath = Paths.get(System.getProperty("server.home"), "bin", executorName);

			list.add("\"" + rootPath + "\"");
			list.add("\\\\" + hostname);

			// Unlike executeCommand, an empty user also skips credentials, and there is no "-\-"
			// check.
			if (user != null && !user.isEmpty()) {
				user = user.contains("###") ? user : user + "###" + pass;
				list.add("/user:" + user);
				list.add("/pwd:*");
			}

			list.add("\"" + command + "\"");
			String[] cmd = new String[list.size()];
			list.toArray(cmd);
			// The handler's response is returned as-is; errorMessage, outputMessage and resultCode
			// are not updated by this path.
			CreateProcessHandler remobj = new CreateProcessHandler(cmd, waitForComplete, redirectErrorStream);
			return remobj.execute();
		} catch (Exception e) {
			e.printStackTrace();
			// The same exception is rethrown after logging, so callers still see the failure.
			logger.severe("Exception while Executing command on remote machine. Error:" + e.getLocalizedMessage());
			throw e;
		}
	}

	@Override
	public ProcessResponse sanitizeArgsAndExecuteRemoteCommand(String hostname, String user, String pass, String command, final List<String> arguments, Boolean waitForComplete, Boolean redirectErrorStream)
			throws Exception {
		command = command + " " + combineArgumentsAsString(ProcessBuilderWrapper.sanitizeArguments(arguments));
		return executeRemoteCommand(hostname, user, pass, command.trim(), waitForComplete, redirectErrorStream);
	}

	private int executeCommandInProcess(String machineName, String[] command, boolean toWaitForCompletion) {
		return executeCommandInProcess(machineName, command, toWaitForCompletion, null);
	}

	/**
	 * Starts the process and, when asked to wait, polls it every 3 seconds for
	 * up to 10 minutes before evaluating its error and output messages.
	 */
	private int executeCommandInProcess(String machineName, String[] command, boolean toWaitForCompletion, HashMap result) {
		CreateProcess regCreateProc = new CreateProcess(command);
		regCreateProc.start();
		// The 600000 ms budget is consumed in 3000 ms sleeps, giving at most 200 polls (about ten
		// minutes). After a timeout the streams are read and classified even though the process
		// has not finished.
		int remcomWaitTime = 600000;
		if (toWaitForCompletion) {
			do {
				try {
					Thread.sleep(3000);
					remcomWaitTime -= 3000;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (!regCreateProc.finished && (remcomWaitTime > 0));

			errorMessage = regCreateProc.getErrorStream();
			outputMessage = regCreateProc.getOutputStream();
			if (result != null) {
				result.put("errorMessage", errorMessage);
				result.put("outputMessage", outputMessage);
			}

			logger.log(Level.INFO, "( {0} ) MachineName:: {1} - ErrorMessage :: {2} - OutputMessage :: {3} ", new Object[]{this.executorTechName, machineName, errorMessage, outputMessage});
			resultCode = executionTaskResult(errorMessage, outputMessage);

			return resultCode;
		}
		// Without waiting, the process keeps running and the caller gets the code from the
		// previous waited call, or 21 on a fresh instance.
		return resultCode;
	}

	@Override
	public String constructRemoteCommand(HashMap additionalParameters) {
		StringBuilder remoteCommand = new StringBuilder();
		if (additionalParameters != null) {
			// Removes the location key from the caller's map. The remaining entries follow HashMap
			// iteration order, so property order is not fixed. Example: location C:\a.msi plus
			// PORT=80 gives C:\a.msi PORT="\"80\"" /qn /norestart.
			String installationLocation = additionalParameters.get("INSTALLATION_FILE_LOCATION") + " ";
			remoteCommand.append(installationLocation);
			additionalParameters.remove("INSTALLATION_FILE_LOCATION");

			Iterator paramsIterator = additionalParameters.entrySet().iterator();

			while (paramsIterator.hasNext()) {
				Map.Entry paramKeyVsValue = (Map.Entry) paramsIterator.next();
				// Entries with null values are skipped entirely rather than emitted as empty
				// properties.
				if (paramKeyVsValue.getValue() != null) {
					remoteCommand.append(paramKeyVsValue.getKey() + "=" + "\"\\\"" + escapeStr(paramKeyVsValue.getValue().toString()) + "\\\"\"" + " ");
				}
			}
			// The quiet, no-restart switches are appended only when a map was given; a null map
			// yields an empty string.
			remoteCommand.append("/qn /norestart");
		}
		return remoteCommand.toString();
	}

	/**
	 * The function determines whether the task is completed successfully or not
	 * based on the error and output messages returned by the remote execution.
	 * Return codes found in the output are mapped to task result codes.
	 *
	 * @param errorMessage
	 * @param outputMessage
	 * @return
	 */
	private int executionTaskResult(String errorMessage, String outputMessage) {
		// Plain substring checks where the first match wins, so order decides overlapping cases.
		// Example: an empty error with output "Remote command returned 1603" misses every earlier
		// check and yields 27. The 0(0x0) text yields 16 only when the error text is also empty.
		if (((errorMessage == null) || errorMessage.equals("")) && (outputMessage.indexOf("Remote command returned 0(0x0)") != -1)) {
			return 16;
		} else if (errorMessage.indexOf("Multiple connections to a server or shared resource by the same user") != -1) {
			return 64;
		} else if (outputMessage.indexOf("Initiating Connection to Remote Service . . .  Failed") != -1) {
			return 17;
		} else if (outputMessage.indexOf("Remote command returned 1638") != -1) {
			return 18;
		} else if (outputMessage.indexOf("1605(0x645)") != -1) {
			return 20;
		} else if (outputMessage.indexOf("3010") != -1) {
			return 22;
		} else if (outputMessage.indexOf("Remote command returned 13") != -1) {
			return 23;
		} else if (outputMessage.indexOf("Remote command returned 87") != -1) {
			return 24;
		} else if (outputMessage.indexOf("1601") != -1) {
			return 25;
		} else if (outputMessage.indexOf("1602") != -1) {
			return 26;
		} else if (outputMessage.indexOf("1603") != -1) {
			return 27;
		} else if (outputMessage.indexOf("1604") != -1) {
			return 28;
		} else if (outputMessage.indexOf("1606") != -1) {
			return 29;
		} else if (outputMessage.indexOf("1607") != -1) {
			return 30;
		} else if (outputMessage.indexOf("1608") != -1) {
			return 31;
		} else if (outputMessage.indexOf("1609") != -1) {
			return 32;
		} else if (outputMessage.indexOf("1610") != -1) {
			return 33;
		} else if (outputMessage.indexOf("1611") != -1) {
			return 34;
		} else if (outputMessage.indexOf("1612") != -1) {
			return 35;
		} else if (outputMessage.indexOf("1613") != -1) {
			return 36;
		} else if (outputMessage.indexOf("1614") != -1) {
			return 37;
		} else if (outputMessage.indexOf("1615") != -1) {
			return 38;
		} else if (outputMessage.indexOf("1616") != -1) {
			return 39;
		} else if (outputMessage.indexOf("1618") != -1) {
			return 40;
		} else if (outputMessage.indexOf("1619") != -1) {
			return 41;
		} else if (outputMessage.indexOf("1620") != -1) {
			return 42;
		} else if (outputMessage.indexOf("1621") != -1) {
			return 43;
		} else if (outputMessage.indexOf("1622") != -1) {
			return 44;
		} else if (outputMessage.indexOf("1623") != -1) {
			return 45;
		} else if (outputMessage.indexOf("1624") != -1) {
			return 46;
		} else if (outputMessage.indexOf("1625") != -1) {
			return 47;
		} else if (outputMessage.indexOf("1626") != -1) {
			return 48;
		} else if (outputMessage.indexOf("1627") != -1) {
			return 49;
		} else if (outputMessage.indexOf("1628") != -1) {
			return 50;
		} else if (outputMessage.indexOf("1629") != -1) {
			return 51;
		} else if (outputMessage.indexOf("1630") != -1) {
			return 52;
		} else if (outputMessage.indexOf("1631") != -1) {
			return 53;
		} else if (outputMessage.indexOf("1632") != -1) {
			return 54;
		} else if (outputMessage.indexOf("1633") != -1) {
			return 55;
		} else if (outputMessage.indexOf("1634") != -1) {
			return 56;
		} else if (outputMessage.indexOf("1635") != -1) {
			return 57;
		} else if (outputMessage.indexOf("1636") != -1) {
			return 58;
		} else if (outputMessage.indexOf("1637") != -1) {
			return 59;
		} else if (outputMessage.indexOf("1639") != -1) {
			return 60;
		} else if (outputMessage.indexOf("1640") != -1) {
			return 61;
		} else if (outputMessage.indexOf("1641") != -1) {
			return 62;
		} else if (outputMessage.indexOf("1642") != -1) {
			return 63;
		} else if (outputMessage.contains("Overlapped I/O")) {
			return 68;
		} else if (errorMessage.indexOf("timeExceeds") != -1) {
			return 21;
		} else {
			return 19;
		}
	}

	@Override
	public Long getExecutorID() {

		return this.executorID;
	}

	@Override
	public Boolean isCompletedSuccessfully() {
		// Reflects only the latest waited call, because calls that do not wait leave resultCode
		// untouched.
		return (16 == resultCode);
	}

	@Override
	public String getExecutorName() {
		return this.executorTechName;
	}

	@Override
	public Long getPriority() {

		return this.priority;
	}

	public String escapeStr(String str) {
		String ret = str;
		if (str != null) {
			String[] chars = {"^", "&", "<", ">", "|", "\""};
			// Line breaks become spaces first, so the value stays on one command line.
			ret = ret.replaceAll("\r\n", " ").replaceAll("\n", " ");
			// Each backslash is doubled before the quote step runs, so the backslashes that step
			// inserts are not doubled again. Example: C:\x becomes C:\\x.
			ret = ret.replaceAll("\\\\", "\\\\\\\\");
			// The caret is first in the list, so carets added for later characters are not escaped
			// a second time. Example: a&b becomes a^&b, while a^b becomes a^^b.
			for (String s : chars) {
				if (s.equalsIgnoreCase("\"")) {
					// Each double quote becomes \"\", and this replacement runs without the
					// contains check used for the other characters.
					ret = ret.replaceAll("\"", "\\\\\"\\\\\"");
				} else if (ret.contains(s)) {
					ret = ret.replaceAll(Pattern.quote(s), Matcher.quoteReplacement("^" + s));
				}
			}
		}
		return ret;
	}

	/**
	 * Static accessor for the configured or default executable name, usable without an instance.
	 */
	public static String getExecutorExeName() {
		return executorName;
	}
}
