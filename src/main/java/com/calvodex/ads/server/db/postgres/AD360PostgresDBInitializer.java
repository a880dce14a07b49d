/*
 * Starts the bundled PostgreSQL server. When startup fails with error code 10018, it tries once to
 * repair permissions on the data directory and then starts the server again. The repair runs
 * bin/initPgsql.bat through bin/RunAsAdmin.exe, then uses icacls to confirm that DOMAIN\USER from
 * the process environment has full control of the inherited dataDirectory. Any other failure, or a
 * failed repair, rethrows the original exception.
 */
package com.calvodex.ads.server.db.postgres;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.ServerFailureException;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AD360PostgresDBInitializer extends DefaultPostgresDBInitializer {
	/**
	 * Logs under the parent class's name rather than this class's.
	 */
	Logger logger = Logger.getLogger(DefaultPostgresDBInitializer.class.getName());
	@Override
	public boolean startDBServer(int port, String host, String userName, String password)
			throws IOException {
		try {
			return super.startDBServer(port, host, userName, password);
		} catch (ServerFailureException e) {
			e.printStackTrace();

			// Boolean.getBoolean reads the system property startscript; console messages are
			// printed only when it is "true".
			Boolean isInvokedFromScript = Boolean.getBoolean("startscript");
			if (e.getErrorCode() == 10018) {

				if (isInvokedFromScript) {
					ConsoleOut.println("Trying to grant permission for postgres data and ext_conf directory.");
				}

				logger.log(Level.INFO, "Trying to grant permission for postgres data and ext_conf directory.");
				if (grantPermissionForDataDirectory()) {
					if (isInvokedFromScript) {
						ConsoleOut.println("Trying to start database.");
					}
					// Second and last attempt; any exception here propagates directly.
					return super.startDBServer(port, host, userName, password);
				}

			}

			// Reached for any other error code, or when the repair could not confirm full control.
			throw e;
		}
	}

	private boolean grantPermissionForDataDirectory() {
		Map<String, String> env = System.getenv();
		String machineName = env.get("COMPUTERNAME");
		String domain = env.get("USERDOMAIN");
		String appUserName = env.get("USERNAME");

		// Skips the repair when USERNAME equals COMPUTERNAME followed by "$", and returns false so
		// the caller rethrows.
		if (!appUserName.equalsIgnoreCase((machineName + "$"))) {
			try {
				String initPgsql = Paths.get(System.getProperty("server.home"), "bin", "initPgsql.bat")
						.toAbsolutePath().toString();
				// The arguments " " and "waitFor" are passed through to RunAsAdmin.exe after the
				// script path.
				int exitCode = executeCommandAsAdmin(initPgsql, " ", "waitFor");
				if (exitCode == 0) {
					// Success needs both a zero exit code and a confirmed full-control entry; a
					// zero exit code alone is not enough.
					if (checkDirectoryPermissions(dataDirectory, appUserName, domain)) {
						logger.log(Level.SEVERE, "Permission successfully set for data directory");
						return true;
					}
				}
				logger.log(Level.SEVERE, "Error in setting permissions for data and ext_conf directory");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while checking data directory permissions", e);
			}
		}
		return false;
	}

	private static boolean checkDirectoryPermissions(String dataDirectory, String userName, String domainName) {
		try {
			// Get ACL on the given directory
			List<String> result = ProcessUtil.executeAndGetOutput(false,
					Paths.get(System.getenv("SystemRoot"), "system32", "icacls").toString(), dataDirectory);
			if (result == null || result.isEmpty()) {
				return false;
			}
			// For domain CORP and user svc this builds "CORP\SVC". An icacls line such as
			// "C:\db\data CORP\svc:(OI)(CI)(F)" matches case-insensitively and contains "(F)", so
			// the method returns true.
			String preWinLogonName = (domainName + "\\" + userName).toUpperCase();
			for (String line : result) {
				line = line.trim();
				// If entry matches with logged-in user then check full
				// control permission has an entry
				if (line.toUpperCase().contains(preWinLogonName)) {
					// "(F)" is checked case-sensitively on the original line; a matching entry
					// without it is skipped and the search goes on.
					if (line.contains("(F)")) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private int executeCommandAsAdmin(String... arguments) {
		Process process = null;
		try {

			List<String> command = new ArrayList<String>();
			command.add(
					Paths.get(System.getProperty("server.home"), "bin", "RunAsAdmin.exe").toAbsolutePath().toString());
			command.addAll(Arrays.asList(arguments));

			ProcessBuilder processBuilder = new ProcessBuilder(command);
			process = processBuilder.start();
			process.waitFor();
			// Returns the child's exit code, or -1 when launching or waiting throws; the process
			// is destroyed in every case.
			return process.exitValue();

		} catch (Exception exc) {
			logger.log(Level.INFO, "Exception in executeCommandAsAdmin", exc);
			return -1;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

}
