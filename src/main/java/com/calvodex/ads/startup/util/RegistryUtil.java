/*
 * Looks up values for installed software in the Windows registry by running reg query through
 * Runtime.exec and parsing its text output line by line. The native and the Wow6432Node Uninstall
 * keys are searched in order. A product's subkey is found by searching the data under those keys
 * for its name, and the wanted value is then read from that subkey. When InstallLocation is
 * missing, it is derived from the folder part of the Readme value and written back with reg add.
 */
package com.calvodex.ads.startup.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class RegistryUtil {

	private static Logger out = Logger.getLogger("ADSLogger");
    
	/**
	 * Searched in this order, and the first location that yields a result ends the search.
	 */
	private static String[] searchLocations = {"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"};
	/**
	 * /f with /d searches only the data, /s recurses into subkeys, and /e requires an exact match.
	 * The output lists the full path of each matching key.
	 */
	private static String pathExtractionCommand = "reg query %s /f \"%s\" /d /s /e";
	private static String dataExtractionCommand = "reg query %s /v \"%s\"";
	/**
	 * Writes the derived value as REG_EXPAND_SZ under the given name.
	 */
	private static String addEntryCommand = "reg add \"%s\" /v %s /t REG_EXPAND_SZ /d \"%s\"";
    private static String installPathKey = "InstallLocation";

	public static String getInstalledLocation(String guid) throws Exception {
		return getRegValue(guid, installPathKey);
	}

	/**
	 * Finds the product's Uninstall subkey by name and returns the data of key from it.
	 * alternateKey, when given, narrows the choice to subkeys whose alternateKey value resembles
	 * softwareName.
	 */
	public static String getValue(String softwareName, String key, String alternateKey) throws Exception {
		String result = null;
		String command = null;
		for(String searchLocation: searchLocations) {
			command = String.format(pathExtractionCommand, searchLocation, softwareName.trim());
			List<String> resultList = executeCommand(command);
			String dataPath = getDataPath(resultList, alternateKey, softwareName);
			if(dataPath != null) {
				command = String.format(dataExtractionCommand, dataPath, key);
				resultList = executeCommand(command);
				// The loop stops at the first location with a matching subkey, even when that
				// subkey lacks key and the result is null.
				result = getData(resultList, key);
				break;
			}
		}
		return result;
	}

	public static String getValue(String softwareName, String key) throws Exception {
		return getValue(softwareName, key, null);
	}

	/**
	 * Reads key directly from each given registry path and stops at the first one whose query
	 * printed any non-empty line.
	 */
	public static String getValue(String[] searchLocations, String key) throws Exception {
		String result = null;
		String command = null;
		for(String searchLocation: searchLocations) {
			command = String.format(dataExtractionCommand, searchLocation, key);
			List<String> resultList = executeCommand(command);
			if(resultList != null && !resultList.isEmpty()) {
				result = getData(resultList, key);
				break;
			}
		}
		return result;
	}

	/**
	 * Reads regKey from the Uninstall subkey named guid. If it is absent, the value is derived
	 * from the Readme entry and stored in the registry, so later lookups find it directly.
	 */
	public static String getRegValue(String guid, String regKey) throws Exception {
		String result = null;
		if(guid != null && regKey != null) {
			String command = null;
			for(String searchLocation: searchLocations) {
				command = String.format(dataExtractionCommand, searchLocation + guid, regKey);
				List<String> resultList = executeCommand(command);
				result = getData(resultList, regKey);
				if(result != null) {
					break;
				}
				if(result == null) {
					command = String.format(dataExtractionCommand, searchLocation + guid, "Readme");
					resultList = executeCommand(command);
					result = getData(resultList, "Readme");
					// For a Readme value of "C:\App\readme.txt", this gives "C:\App". A value with
					// no backslash is discarded, and the next location is tried.
					if(result != null && result.lastIndexOf("\\") != -1) {
						result = result.substring(0, result.lastIndexOf("\\")).trim();
						command = String.format(addEntryCommand, searchLocation + guid, regKey, result);
						executeCommand(command);
						break;
					}
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the non-empty lines the command prints to standard output. It does not wait for the
	 * process to exit or read its error stream.
	 */
	private static List<String> executeCommand(String command) throws Exception {
		List<String> dataList = null;
		Process p1 = Runtime.getRuntime().exec(command);
		String line = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
			dataList = new ArrayList<String>();
			while ((line = in.readLine()) != null) {
				if (!line.equals("")) {
					dataList.add(line);
				}
			}
		} finally {
			if (in != null)
				in.close();
		}
		return dataList;
	}

	private static String getDataPath(List<String> dataList) {
		String result = null;
		try {
			result = getDataPath(dataList, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Key paths are the output lines containing "UNINSTALL" in any case. Without alternateKey, the
	 * last such line wins. With it, the first key whose alternateKey value contains, or is
	 * contained in, alternateKeyVal is returned, ignoring case.
	 */
	private static String getDataPath(List<String> dataList, String alternateKey, String alternateKeyVal) throws Exception {
		String result = null;
		if(dataList != null) {
			for(String data: dataList) {
				String compareData = data.toUpperCase();
				if(compareData.indexOf("UNINSTALL") != -1) {
					result = data.trim();
					if(alternateKey != null) {
						String command = String.format(dataExtractionCommand, result, alternateKey);
						String valueInReg = getData(executeCommand(command), alternateKey);
						if(valueInReg == null) {
							result = null;
							continue;
						}
						valueInReg = valueInReg.trim();
						if(!(valueInReg.toLowerCase().contains(alternateKeyVal.toLowerCase())) && !(alternateKeyVal.toLowerCase().contains(valueInReg.toLowerCase()))) {
							result = null;
							continue;
						}
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Takes the third field of the last line containing name. For "InstallLocation    REG_SZ
	 * C:\App", the four-space gaps become three spaces, splitting on two spaces gives three
	 * pieces, and the trimmed third piece is "C:\App".
	 */
	private static String getData(List<String> dataList, String name) {
		String result = null;
		if(dataList != null) {
			for(String data: dataList) {
				if(data.indexOf(name) != -1) {
					data = data.trim().replace("   ", "  "); //No I18N
					String[] dataArray = data.split("  ");
					// Data containing its own double spaces splits into more than three pieces, so
					// that line is ignored.
					if(dataArray.length == 3) {
						result = dataArray[2].trim();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads the stream byte by byte into characters without charset decoding. It returns null on
	 * an IOException.
	 */
	static String readRegKey(InputStream is) {
		StringWriter sw = new StringWriter();
		int c;
		try {
			while((c = is.read()) != -1) {
				sw.write(c);
			}
			return sw.toString();
		}
		catch (java.io.IOException e) {
			return null;
		}
	}

	/**
	 * Returns the trimmed text that follows the first occurrence of value in the full query
	 * output. It returns null when value is absent or on any exception.
	 */
	public static String isKeyAvailable(String location, String value) {
		try {
			Process process = Runtime.getRuntime().exec("reg query " + location);
			String result = readRegKey(process.getInputStream());
			int p = result.indexOf(value);
			if (p == -1)
				return null;
				process.waitFor();
				return result.substring(p + value.length()).trim();
		} catch (Exception e) {
			//IGNORE
		}
		return null;
	}
    	
	/**
	 * Like getValue without a filter: it uses the last matching key path and falls back to the
	 * Readme folder, storing it as InstallLocation. It stops at the first location that yields a
	 * key path.
	 */
	public static String getInstalledLocationByProductName(String softwareName) throws Exception {
		String result = null;
		String command = null;
		String pathExtractionCommand = "reg query %s /f \"%s\" /d /s /e";
		for(String searchLocation: searchLocations) {
			command = String.format(pathExtractionCommand, searchLocation, softwareName.trim());
			List<String> resultList = executeCommand(command);
			String dataPath = getDataPath(resultList);
			if(dataPath != null) {
				command = String.format(dataExtractionCommand, dataPath, installPathKey);
				resultList = executeCommand(command);
				result = getData(resultList, installPathKey);
				if(result == null) {
					command = String.format(dataExtractionCommand, dataPath, "Readme");
					resultList = executeCommand(command);
					result = getData(resultList, "Readme");
					if(result != null && result.lastIndexOf("\\") != -1) {
						result = result.substring(0, result.lastIndexOf("\\")).trim();
						command = String.format(addEntryCommand, dataPath, installPathKey, result);
						executeCommand(command);
					} else {
						result = null;
					}
				}
				break;
			}
		}
		return result;
	}
}
