package com.calvodex.adap.dataengine.commons.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Windows service helpers.
 */
public class WinServiceUtil {

	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

	private WinServiceUtil() {
	}

	/**
	 * Reads the service name (wrapper.ntservice.name) from the given wrapper.conf and answers
	 * whether "sc query" reports that service as RUNNING. Any failure answers false.
	 */
	public static boolean isWrapperRunningAsService(String wrapperConfFilePath) {
		try {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(wrapperConfFilePath)) {
				// wrapper.conf is parsed by java.util.Properties, so key=value lines and #
				// comments are read with its rules.
				props.load(in);
			}
			String serviceName = props.getProperty("wrapper.ntservice.name");
			if (serviceName == null) {
				return false;
			}
			// Each argument is passed separately, so a service name that contains spaces stays a
			// single argument.
			Process process = new ProcessBuilder("sc", "query", serviceName.trim()).start();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = br.readLine()) != null) {
					// The first output line containing RUNNING answers true. If no line contains
					// it, the method falls through to false.
					if (line.contains("RUNNING")) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "EXCEPTION while checking if wrapper is running as service :: {0}", e.getMessage());
		}
		return false;
	}
}
