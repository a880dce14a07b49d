/*
 * Shared validation patterns plus a list of allowed path prefixes, filled once at class load with
 * the server.dir system property followed by the platform separator.
 */
package com.calvodex.ads.fw.common.security;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityConstants {
	
	private static final Logger LOGGER = Logger.getLogger(SecurityConstants.class.getName());

	public static final ArrayList<String> WHITELISTEDPATHS = new ArrayList<String>();
	
	//Regex Patterns
	
	public static final String PORT_REGEX = "^[0-9]*$";
	public static final String HOST_NAME_REGEX = "^[a-zA-Z0-9._-]+$";
	/**
	 * Each octet must be 0 to 255, and leading zeros such as 01 are accepted.
	 */
	public static final String IPV4_PATTERN = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"; 
	public static final String COUNTRY_NAME_REGEX = "^[a-zA-Z][a-zA-Z\\s\\-\\(\\)\\.\\/]*$"; 
	
	static{
		try{
			WHITELISTEDPATHS.add(System.getProperty("server.dir")+File.separator);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error while getting server path : ",e);
		}
		
	}
	
	
	
}
