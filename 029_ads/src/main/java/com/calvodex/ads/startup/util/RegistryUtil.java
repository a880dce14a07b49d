/*
 * Finds where a Windows program is installed by running the reg command and parsing its text
 * output. getInstalledLocation searches the two uninstall roots for a key whose data matches the
 * name, and reads that key's InstallLocation value. If InstallLocation is absent, it takes the
 * folder from the Readme value instead and writes it back as InstallLocation. executeCommand
 * supplies the output lines that getDataPath and getData scan. isKeyAvailable is separate and
 * returns whatever text follows a value name in a key's output.
 */
package com.calvodex.ads.startup.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class RegistryUtil
{

	/**
	 * Searched in this order, and the loop stops at the first root where a key path turns up.
	 */
	private static String[] searchLocations = {
		"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
		"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall" };
	private static String pathExtractionCommand = "reg query %s /f \"%s\" /d /s /e";
	private static String dataExtractionCommand = "reg query %s /v \"%s\"";
	private static String addEntryCommand = "reg add \"%s\" /v %s /t REG_EXPAND_SZ /d \"%s\"";
	private static String installPathKey = "InstallLocation";
	
	public static String getInstalledLocation(String softwareName) throws Exception
	{
		String result = null;
		String command = null;

		for(String searchLocation:searchLocations)
		{
			command = String.format(pathExtractionCommand, searchLocation, softwareName.trim());
			List<String> resultList = executeCommand(command);
			String dataPath = getDataPath(resultList);
			if(dataPath == null)
			{
				continue;
			}
			command = String.format(dataExtractionCommand, dataPath, installPathKey);
			resultList = executeCommand(command);
			result = getData(resultList, installPathKey);
			if(result==null)
			{
				command = String.format(dataExtractionCommand,dataPath,"Readme");
				resultList = executeCommand(command);
				result = getData(resultList,"Readme");
				if(result!=null)
				{
					result = result.substring(0,result.lastIndexOf("\\")).trim();
					command = String.format(addEntryCommand,dataPath,installPathKey,result);
					executeCommand(command);
				}
			}
			// Breaks even when result is still null, so once a key path is found the second root
			// is not searched.
			break;
		}
		return result;
	}

	/**
	 * Reads standard output to its end without waiting for the exit code, and drops blank lines,
	 * so callers see only content lines.
	 */
	private static List<String> executeCommand(String command) throws Exception
	{
		List<String> dataList = null;
		Process process = Runtime.getRuntime().exec(command);
		String line = null;
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			dataList = new ArrayList<String>();
			while((line = in.readLine()) != null)
			{
				if(!line.equals(""))
				{
					dataList.add(line);
				}
			}
		}
		finally
		{
			if(in != null)
				in.close();
		}
		return dataList;
	}

	/**
	 * Takes the last line that contains UNINSTALL in any case, since the loop does not break; with
	 * reg query output that is the key path line.
	 */
	private static String getDataPath(List<String> dataList)
	{
		String result = null;
		if(dataList != null)
		{
			for(String data:dataList)
			{
				String compareData = data.toUpperCase();
				if(compareData.indexOf("UNINSTALL") != -1)
				{
					result = data.trim();
				}
			}
		}
		return result;
	}

	/**
	 * A line holding name, type and data, padded by four spaces, becomes three spaces after the
	 * replace; splitting on two spaces then gives name, " REG_SZ", " C:\App", and the third part
	 * is trimmed; data that itself has double spaces splits into more parts and is skipped.
	 */
	private static String getData(List<String> dataList, String name)
	{
		String result = null;
		if(dataList != null)
		{
			for(String data:dataList)
			{
				if(data.indexOf(name) != -1)
				{
					data = data.trim().replace("   ", "  ");
					String[] dataArray = data.split("  ");
					if(dataArray.length == 3)
					{
						result = dataArray[2].trim();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Each byte read becomes one char; an IOException yields null.
	 */
	static String readRegKey(InputStream is)
	{
		StringWriter sw = new StringWriter();
		try
		{
			int c = -1;
			while((c = is.read()) != -1)
				sw.write(c);
		}
		catch(IOException e)
		{
			return null;
		}
		return sw.toString();
	}

	/**
	 * A null from readRegKey makes indexOf throw, and that is caught and turned into null like a
	 * missing value.
	 */
	public static String isKeyAvailable(String location, String value)
	{
		String result = null;
		try
		{
			final String fullCmd = "reg query " + location;
			Process process = Runtime.getRuntime().exec(fullCmd);
			result = readRegKey(process.getInputStream());
			int valueIndex = result.indexOf(value);
			if(valueIndex == -1)
			{
				return null;
			}
			process.waitFor();
			// For a line Path    REG_SZ    C:\X and value Path, this returns REG_SZ    C:\X, type
			// included.
			result = result.substring(valueIndex + value.length()).trim();
		}
		catch(Exception ex)
		{
			return null;
		}
		return result;
	}

}
