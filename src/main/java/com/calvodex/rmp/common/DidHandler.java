package com.calvodex.rmp.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The id of this installation (its DID) and the customer information file it is kept in.
 */
public class DidHandler {

	/** The customer information file of the installation (properties: did, Country, ...). */
	public static final String customerInfoFileName = System.getProperty("server.home") + File.separator + "logs" + File.separator + "customerInfo.txt";

	/** The DID of this installation; empty when the file has none. */
	public static final String rmpDid = readDid();

	/**
	 * Runs once, when the class loads, so rmpDid does not follow later changes to the file.
	 */
	private static String readDid() {
		File file = new File(customerInfoFileName);
		if (!file.exists()) {
			return "";
		}
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(file)) {
			properties.load(input);
		} catch (Exception e) {
			LogWriter.general.severe("Unable to read " + customerInfoFileName + " : " + e);
		}
		// The lower-case "did" key wins over "DID". With neither key the DID is empty, and
		// surrounding spaces are trimmed.
		return properties.getProperty("did", properties.getProperty("DID", "")).trim();
	}
}
