/*
 * Runs as a standalone program that first writes a random ECTag value into customer-config.xml
 * when that file is absent, then changes the postgres superuser password through a batch script
 * and records the new password in database_params.conf. main stores the server.home system
 * property in serverHome before the password steps run, because both of them build their paths
 * from it. Each step catches and prints its own exceptions, so a failure in the ECTag step still
 * lets the password change run.
 */
package com.calvodex.rmp.security;

import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.HashMap;

public class SecureDatabase {
	
	/**
	 * Pool of 62 characters; each ECTag character is drawn from it with equal chance.
	 */
	private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * Number of characters in the generated ECTag, so a value has 16 characters, each from 62
	 * choices.
	 */
	private static int length = 16;
	private static String serverHome = null;

	public static void main(String[] args) {
		
		System.out.println("SecureDatabase started");
		
		serverHome = System.getProperty("server.home");
		
		generateRandomEcTagValue();
		
		changePasswordInDb();

		System.out.println("SecureDatabase completed");
	}
	
	/*
	 * Generates random ec tag value and updates in customer-config.xml file
	 */
	private static void generateRandomEcTagValue() {
		
		System.out.println("generateRandomEcTagValue started");
		
		try {
			
			String defaultPath = System.getProperty("server.home") + File.separator + "conf" + File.separator 
					+ "customer-config.xml";

			File customerConfXml = new File(defaultPath);
			
			// An existing file is left untouched, so the ECTag is generated only on the first run
			// and later runs keep it.
			if (customerConfXml.exists()) {
				System.out.println("customer-config.xml already exists");
			} else {

				/*
				 * Generate random ec tag value
				 */
				HashMap<String, String> confNameVsValue = new HashMap<>();
				StringBuilder ecTagValue = new StringBuilder();

				// Each pass draws an index from 0 to 61 and appends that character, so after 16
				// passes ecTag holds 16 characters.
				for (int i = 0; i < length; i++) {
					SecureRandom secureRandom = new SecureRandom();
					int character = secureRandom.nextInt(ALPHA_NUMERIC_STRING.length());
					ecTagValue.append(ALPHA_NUMERIC_STRING.charAt(character));
				}
				String ecTag = ecTagValue.toString();
				confNameVsValue.put("ECTag", ecTag);

				/*
				 * Update random ec tag value in customer-config.xml file
				 */
				ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("generateRandomEcTagValue completed");
	}
	
	/*
	 * Changes default database password to random generated password
	 */
	private static void changePasswordInDb() {
		try {
			String changeDBPasswordBat = serverHome + File.separator + "bin" + File.separator + "changeDBPassword.bat";
			String newPassword = PersistenceUtil.generateRandomPassword();
			// The script receives the postgres user, the default password it is expected to accept
			// now, and the generated password as separate arguments.
			ProcessBuilder processBuilder = new ProcessBuilder(changeDBPasswordBat, "-U", "postgres", "-p", "Stonebraker", "-P", newPassword);
			// Merging stderr into stdout lets the single reader below drain both streams.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			// The output is read and discarded so the script cannot block on a full pipe.
			try (BufferedReader ipBuf = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				while (ipBuf.readLine() != null) {
					// discard
				}
			}
			int exitCode = process.waitFor(); // Wait for the process to complete
			
			// The file is rewritten only on exit code 0, so database_params.conf keeps its old
			// value when the script fails to change the database password.
			if(exitCode == 0) {
				System.out.println("Super User Password Changed");
				changeSuperUserPWDinFile(newPassword);
			} else {
				System.out.println("Super User Password Not Changed");
			}
			
        } catch (Exception ex) {
            System.out.println("Exception occurred while changing the password: " + ex.getMessage());
        }
    }
	
	/**
	 * Reads the whole file into memory, rewrites the superuser_pass lines, then writes everything
	 * back. For example, a line " superuser_pass=Stonebraker " becomes "superuser_pass=" plus
	 * newPassword, while "superuser_pass=abc" becomes an empty line.
	 */
	private static void changeSuperUserPWDinFile(String newPassword) {
		String file = serverHome+File.separator+"conf"+File.separator+"database_params.conf";
		StringBuilder sb = new StringBuilder();
		
		try (FileReader fileReader = new FileReader(file); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			String line = bufferedReader.readLine(); 
			while (line != null) {
				if(line.trim().equalsIgnoreCase("superuser_pass=Stonebraker")){
					line = "superuser_pass="+newPassword;
				}else if(line.trim().contains("superuser_pass=")){
					line = "";
				}
				// Lines are rejoined with "\n" whatever line endings the file had before.
				sb.append(line).append("\n");
				line = bufferedReader.readLine();
			}
		} catch (Exception e) {
			System.out.println("Exception in reading DB params file: "+e);
			return;
		}
		
		// This runs only when reading succeeded, so the file is overwritten with the complete
		// rewritten content.
		try (FileWriter fileWriter = new FileWriter(file);) {
			fileWriter.write(sb.toString());
		} catch (Exception e) {
			System.out.println("Exception in writing DB params file: "+e);
		}
	}
}
