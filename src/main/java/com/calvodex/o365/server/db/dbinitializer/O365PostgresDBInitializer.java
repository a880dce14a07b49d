/*
 * Starts the bundled Postgres server through the inherited initializer. When startup fails with
 * one specific server-failure code, it tries once to repair directory permissions and then starts
 * the server again. The repair runs a bin script through an elevated launcher, then checks with
 * icacls that the current Windows user has full control of the data directory. The second start is
 * attempted only when both steps succeed.
 */
package com.calvodex.o365.server.db.dbinitializer;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.ServerFailureException;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365PostgresDBInitializer extends DefaultPostgresDBInitializer {

	private static Logger logger = Logger.getLogger(O365PostgresDBInitializer.class.getName());

	/**
	 * Any other exception, or a failed repair, is rethrown unchanged. A failure of the retry
	 * propagates from the second call and is not retried again.
	 */
	@Override
	public boolean startDBServer(int port, String hostName, final String userName, String pwd) throws IOException {
		try {
			return super.startDBServer(port, hostName, userName, pwd);
		}
		catch (Exception e) {
			if (e instanceof ServerFailureException) {
				ServerFailureException serv = (ServerFailureException) e;
				logger.log(Level.SEVERE, "Exception in O365PostgresDBInitializer -> startDBServer", serv);
				// Boolean.getBoolean is true only when the startscript system property equals
				// "true" (ignoring case). It controls only the console messages; the log entries
				// are always written.
				Boolean isInvokedFromScript = Boolean.getBoolean("startscript");
				if (serv.getErrorCode() == 10018) {
					if (isInvokedFromScript) {
						ConsoleOut.println("Trying to grant permission for postgres data and ext_conf directory.");
					}
					logger.log(Level.INFO, "Trying to grant permission for postgres data and ext_conf directory.");
					boolean permissionSet = this.grantPermissionForDataDirectory();
					if (permissionSet) {
						if (isInvokedFromScript) {
							ConsoleOut.println("Trying to start database.");
						}
						return super.startDBServer(port, hostName, userName, pwd);
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Grant appuser permissions for the postgres data and ext_conf directories.
	 *
	 * @return true if permissions are added successfully
	 */
	private boolean grantPermissionForDataDirectory() {
		Map<String, String> env = System.getenv();
		String machineName = env.get("COMPUTERNAME");
		String domain = env.get("USERDOMAIN");
		String appUserName = env.get("USERNAME");
		// For a machine named HOST, the machine account is HOST$, which is compared
		// case-insensitively with the current user.
		String expectedAppUserName = machineName + "$";
		if (!appUserName.equalsIgnoreCase(expectedAppUserName)) { // skipped when running as the machine account
			try {
				String initPgsql = getFilePath("initPgsql.bat");
				int exitCode = executeCommandAsAdmin(initPgsql, " ", "waitFor");
				// Success needs both a zero exit code from the elevated script and a passing
				// icacls check. A -1 from the launcher or any exception gives false.
				if (exitCode == 0 && checkDirectoryPermissions(dataDirectory, appUserName, domain)) {
					logger.log(Level.SEVERE, "Permission successfully set for data directory");
					return true;
				} else {
					logger.log(Level.SEVERE, "Error in setting permissions for data and ext_conf directory");
					return false;
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while checking data directory permissions", ex);
				return false;
			}
		}
		return false;
	}

	/**
	 * This method validates whether appuser have full permissions on the data directory.
	 *
	 * @return true if appuser have full permissions.
	 */
	private static boolean checkDirectoryPermissions(String dataDirectory, String userName, String domainName) {
		try {
			// Collects the output lines of SystemRoot\system32\icacls for the directory. Null or
			// empty output counts as no permission.
			List<String> result = ProcessUtil.executeAndGetOutput(false, Paths.get(System.getenv("SystemRoot"), "system32", "icacls").toString(), dataDirectory);
			if (result == null || result.isEmpty()) {
				return false;
			}
			// For domain DOM and user svc the search key is DOM\SVC. A line matches when its
			// upper-cased text contains that key and it carries the (F) full-access marker.
			String preWinLogonName = (domainName + "\\" +userName).toUpperCase();
			for (final String line : result) {
				if (line.trim().toUpperCase().contains(preWinLogonName) && line.contains("(F)")) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private String getFilePath(String fileName) {
		// Defaults to server.home/bin/<fileName>. The copy under CUSTOM_TMP_PATH/bin replaces it
		// only when that file exists, and an error while checking keeps the default.
		String filePath = Paths.get(System.getProperty("server.home"), "bin", fileName).toAbsolutePath().toString();
		try {
			String tmpDir = System.getProperty("CUSTOM_TMP_PATH");
			if (tmpDir != null && !tmpDir.isEmpty()) {
				Path tmpFilePath = Paths.get(tmpDir, "bin", fileName);
				if (tmpFilePath.toFile().exists()) {
					filePath = tmpFilePath.toAbsolutePath().toString();
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return filePath;
	}
	/**
	 *
	 * @param arguments
	 * <br>arguments[0] -> execution file path <br>
	 * arguments[1] -> arguments to the exec file <br>
	 * arguments[2] -> operation type wait or nowait <br>
	 * @return exit code of the process, or -1 on failure
	 */
	private int executeCommandAsAdmin(final String... arguments) {

		Process process = null;
		try {

			// The launcher comes first, followed by the caller's arguments in order, for example
			// RunAsAdmin.exe, the initPgsql.bat path, " ", "waitFor".
			final List<String> command = new ArrayList<>();
			command.add(getFilePath("RunAsAdmin.exe"));
			command.addAll(Arrays.asList(arguments));

			ProcessBuilder processBuilder = new ProcessBuilder(command);
			process = processBuilder.start();
			process.waitFor();
			return process.exitValue();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in executeCommandAsAdmin", e);
		} finally {
			// The process is destroyed in every case. A return of -1 after a caught exception
			// tells the caller the command failed.
			if (process != null) {
				process.destroy();
			}
		}
		return -1;
	}
}
