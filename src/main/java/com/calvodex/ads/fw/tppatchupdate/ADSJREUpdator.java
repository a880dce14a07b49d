/*
 * Handles the JRE step of a patch update. copyFiles first backs up the current JRE's cacerts store
 * to conf. It then carries that store's certificates into the cacerts of jre_new. revert leaves a
 * clean_new_jre marker in the server home, adds the ADSChangeJRE prelaunch entries to wrapper.conf
 * and deletes the jre_migrated marker from the patch backup folder. Any failure in revert is
 * logged and rethrown as an IllegalArgumentException.
 */
package com.calvodex.ads.fw.tppatchupdate;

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
     * All three paths are built from the update manager's home directory. The backup runs first,
     * so the original store is saved under conf before the certificate copy starts.
     */
    public void copyFiles() throws IOException {

        String productHome = UpdateUtil.getHomeDirectory();
        String sourceFile = productHome + File.separator + "jre" + File.separator + "lib" + File.separator
                + "security" + File.separator + "cacerts";
        String destinationFile = productHome + File.separator + "jre_new" + File.separator + "lib" + File.separator
                + "security" + File.separator + "cacerts";
        String backupFileLocation = productHome + File.separator + "conf" + File.separator + "cacerts";
        String appendToAliasName = " [jdk]";

        //back up orig cacerts 
        FileUtil.backUpFile(sourceFile, backupFileLocation);
        TrustStoreUtil.copyCacertsCertificate(new File(sourceFile), new File(destinationFile), appendToAliasName);
    }

    /**
     * Returns 1 when every step completes. Any exception is logged at SEVERE and rethrown wrapped
     * in IllegalArgumentException, so no other value is ever returned.
     */
    public int revert(Properties prprts) {

        logger.log(Level.INFO, "Entering into JREUpdator :: revert");
        try {
            // The jre_migrated marker lives in the patch backup folder that UpgradeHelper derives
            // from the given properties.
            String backupDir = UpgradeHelper.getPatchBackupDir(prprts);
            Path jre_migrated_file_location = Paths.get(backupDir, "jre_migrated");
            File jre_migrated_file = jre_migrated_file_location.toFile();
            String serverHome = prprts.getProperty("home");
            System.getProperty("java.home");
            String touchFileName = "clean_new_jre";
            File touchFile = new File(serverHome, touchFileName);
            // createNewFile returns false and leaves an existing marker as it is, so running
            // revert again does not fail here. The log records whether the file exists afterwards.
            touchFile.createNewFile();
            logger.log(Level.INFO, "Touch file {0} created :: [{1}]", new Object[]
                    {
                        touchFileName, touchFile.exists()
                    });
            // This locates wrapper.conf through getProductHome (the product.home or server.home
            // system property), not through the home property read above. It adds the prelaunch
            // entries only when they are missing.
            UpdateUtil.addPreLaunchEntriesToWrapper();
            // Checked first because Files.delete throws when the file is absent, which would end
            // revert with an IllegalArgumentException.
            if (jre_migrated_file.exists()) {
                Files.delete(jre_migrated_file_location);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
        logger.log(Level.INFO, "Returning from JREValidator :: revert");
        return 1;
    }

}
