/*
 * Runs the JRE-replacement steps of a patch. copyFiles backs up the current JRE's cacerts
 * truststore to conf and carries its certificates into the new JRE's truststore, passing the alias
 * suffix " [jdk]". revert leaves a clean_new_jre marker file in the server home and makes sure
 * wrapper.conf runs the JRE-change script before the JVM starts. It then deletes the jre_migrated
 * marker from the patch backup directory.
 */
package com.calvodex.ads.patchupdate;

import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.zoho.tools.update.installer.JREUpdator;
import com.zoho.tools.update.installer.UpgradeHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSJREUpdator extends JREUpdator {
    private static Logger logger = Logger.getLogger(ADSJREUpdator.class.getName());
	/**
	 * Reads jre/lib/security/cacerts and writes to jre_new/lib/security/cacerts, so both JRE
	 * directories must exist under the product home. Any failure propagates as IOException or an
	 * unchecked exception.
	 */
	public void copyFiles() throws IOException{		
		String productHome = UpdateUtil.getHomeDirectory();
		String sourceFile = productHome + File.separator + "jre" + File.separator + "lib" + File.separator
				+ "security" + File.separator + "cacerts";
		String destinationFile = productHome + File.separator + "jre_new" + File.separator + "lib" + File.separator
				+ "security" + File.separator + "cacerts";
        String backupFileLocation = productHome + File.separator + "conf" + File.separator + "cacerts";
        String appendToAliasName = " [jdk]";
        // The backup to conf/cacerts is taken before the new truststore is written.
        FileUtil.backUpFile(sourceFile, backupFileLocation);
        TrustStoreUtil.copyCacertsCertificate(new File(sourceFile), new File(destinationFile), appendToAliasName);
	}
	
	public int revert(Properties properties) {
    	logger.log(Level.INFO, "Entering into JREUpdator :: revert");
    	try {
    		String backupDir = UpgradeHelper.getPatchBackupDir(properties);
        	Path jre_migrated_file_location =  Paths.get(backupDir, "jre_migrated");            
        	File jre_migrated_file = jre_migrated_file_location.toFile();
        	String serverHome = properties.getProperty("home");
        	String touchFileName = "clean_new_jre";
    		File touchFile = new File(serverHome, touchFileName);
    		// createNewFile returns false without error when the marker already exists, so a
    		// repeated revert still goes on; the log line records whether the file is there.
    		touchFile.createNewFile();
    		logger.log(Level.INFO, "Touch file {0} created :: [{1}]", new Object[]{touchFileName, touchFile.exists()});
    		UpdateUtil.addPreLaunchEntriesToWrapper();
            // Deleted only when present, because Files.delete throws if the path does not exist.
            if(jre_migrated_file.exists()) {                
                Files.delete(jre_migrated_file_location);
            }
    	}catch(Exception e) {
    		logger.log(Level.SEVERE, e.getMessage(), e);
    		// Every failure, including a missing backup directory or an unwritable home, is logged
    		// and rethrown unchecked as IllegalArgumentException. The method returns 1 only when
    		// every step succeeds.
    		throw new IllegalArgumentException(e);
    	}
    	logger.log(Level.INFO, "Returning from JREValidator :: revert");
        return 1;
    }
}
