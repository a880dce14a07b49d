/*
 * Creates a one-time installation tag, but only when server.home/conf/customer-config.xml does not
 * exist yet. main generates the tag and writes it to the conf/ads/ec file, prefixed with "AD360"
 * and the current time in milliseconds. It then passes the bare tag to ConfigurationParser under
 * the key ECTag.
 */
package com.calvodex.ads.server.db.mickey.ectag;

import com.adventnet.persistence.ConfigurationParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Generates an ECTag made of the prefix 'M' followed by random alphanumeric characters
 */
public class ECTagGenerator {
	
	private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+"0123456789";
	/**
	 * Number of random characters after the "M" prefix, so a tag is 16 characters long.
	 */
	private static int length =15;
	
	public static void main(String[] args) {
		try{
			String defaultPath = System.getProperty("server.home") + File.separator + "conf" + File.separator
					+ "customer-config.xml";
            File custConfFile = new File(defaultPath);
			if(custConfFile.exists()){
				System.out.println("customer-config.xml already exists");
			} else {
	            HashMap<String, String> confNameVsValue = new HashMap<String, String>();
				String ecTag = generateECTag();
				BufferedWriter bw = null;
				FileWriter fw = null;
				try {
					fw = new FileWriter(System.getProperty("server.home") + File.separator + "conf" + File.separator
							+ "ads" + File.separator + "ec");
					bw = new BufferedWriter(fw);
					bw.write("AD360"+System.currentTimeMillis()+ecTag);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (bw != null)
							bw.close();
						if (fw != null)
							fw.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
	         
	            confNameVsValue.put("ECTag",ecTag);
	            // Runs even when writing the ec file failed, because that IOException is caught
	            // above.
	            ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
      
	}
	public static String generateECTag(){
		StringBuilder sb = new StringBuilder();
		sb.append("M");
		SecureRandom random = new SecureRandom();
		int remaining = length;
		// The post-decrement test runs the body exactly length times: with 15, remaining is tested
		// from 15 down to 1, and the loop stops at 0.
		while( remaining -- !=0 ){
			// Picks an index from 0 to 35 in the 36-character alphabet, drawn from SecureRandom.
			int character = (random.nextInt(ALPHA_NUMERIC_STRING.length()));
	        sb.append(ALPHA_NUMERIC_STRING.charAt(character));
	    }
	    return sb.toString();
	}

}
