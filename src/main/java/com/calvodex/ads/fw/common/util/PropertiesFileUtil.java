/*
 * Reads and rewrites Java properties files by path, loading the whole file into a fresh Properties
 * object on every lookup or change.
 */
package com.calvodex.ads.fw.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesFileUtil {

	/**
	 * If the file is missing, the load step fails with an IOException before anything is written.
	 */
	public static void updateProperties(String filePath,String key, String value) throws IOException
	{
		Properties returnedProperties = getPropertiesFromFile(filePath);
		returnedProperties.setProperty(key, value);
		updatePropertiesFile(returnedProperties,filePath);
	}

	public static void updatePropertiesFile(Properties properties, String filePath) throws IOException
	{
		// Opening the stream truncates the file first; store then writes a date comment line and
		// the entries in no guaranteed order, so the original layout and comments are not kept.
		try (OutputStream output = new FileOutputStream(filePath)) {
			properties.store(output, null);
		}
	}

	public static String getPropertyValue(String path, String key) throws IOException {

		// Returns null when the key is absent.
		Properties prop = getPropertiesFromFile(path);
		return prop.getProperty(key);
	}

	public static Properties getPropertiesFromFile(String path) throws IOException
	{
		File propertyTxtFile = new File(path);
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(propertyTxtFile)) {
			properties.load(input);
		}
		return properties;
	}
}
