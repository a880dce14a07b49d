/*
 * Stores supplied license content to disk and validates it through the prevalent licensing
 * library. The constructor writes the content to license/CalvoDexLicense.xml under the working
 * directory and keeps that absolute path. isValidateLicense must run before applyLicense, because
 * it is the only method that sets validator, wield and existingLicenseFile. Every method rethrows
 * failures as a plain Exception that carries only the original message.
 */
package com.calvodex.ads.fw.license;

import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manage license file;
 * 
 */
public class LicenseManager {

	private Validation validator = null;

	private Wield wield = null;

	private String existingLicenseFile = null;
	private String newLicenseFile = null;
	private String componentName = null;
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * The file is written here, so a constructed manager always has a license file on disk, even
	 * if validation later fails.
	 */
	public LicenseManager(String componentName,String fileContent) throws Exception {
		
		try {
			String serverHome = System.getProperty("user.dir");
			String directory = new String(serverHome + File.separator
					+ "license"); 
			String fileName = "CalvoDexLicense.xml";
			newLicenseFile = storeToFile(directory, fileName, fileContent) ;
			this.componentName = componentName;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	
	private String storeToFile(String directory,String fileName, String fileContent) throws Exception {

		BufferedWriter out = null;
		try {
			File saveDir = new File(directory);
			// Missing parent directories are created. Any existing file with the same name is
			// overwritten by the FileWriter.
			if(!saveDir.exists()) {
				saveDir.mkdirs();
			}
			
			File saveFile = new File(directory + File.separator+fileName);
			FileWriter fstream = new FileWriter(saveFile);
			out = new BufferedWriter(fstream);
			out.write(fileContent);
			out.close();
			return saveFile.getAbsolutePath();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}	 

	public boolean isValidateLicense() throws Exception {

		try {
			String serverHome = System.getProperty("user.dir");
			
			// The existing license location is the parent of the working directory, given with a
			// trailing separator.
			existingLicenseFile = serverHome+ File.separator+".." + File.separator;
			
			CMDClass cmd = new CMDClass();
			wield = Wield.getInstance();
			validator = Validation.getInstance();

			// Only the first user listed in the new license file is checked. An empty list throws,
			// and that is rethrown with its message.
			String user = (String) cmd.getUserList(newLicenseFile).elementAt(0);

			if (!validator.doValidation(existingLicenseFile, user, newLicenseFile, false)) {
				wield.validateInvoke(componentName);
				out.log(Level.SEVERE, "Invalid License File! Component Name : "+componentName);
				// The message is a resource key, and the catch below keeps it unchanged, so
				// callers receive the key rather than text.
				throw new Exception("ads.header.tab_component.license.invalid_license");
			}
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	public void applyLicense() throws Exception {
		
		try {
			// Relies on the state set by a successful isValidateLicense call on this same
			// instance.
			validator.copyLicenseFile(existingLicenseFile,newLicenseFile);
			wield.validateInvoke(componentName);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
	}

	public String getLicenseFileLocation() {
		return newLicenseFile;
	}
	
}
