// Stand-in for the maker's patch installer: the step that moves the installation to the Java
// runtime a patch ships in <home>/jre_new. Install lets the product copy what it keeps from the old
// runtime (copyFiles), then marks the migration in the patch backup folder (jre_migrated); the
// launcher swaps the folders on the next start. Returns 1 on success, 9 on failure.
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JREUpdator implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(JREUpdator.class.getName());
    private String errorMsg;

    @Override
    public int install(Properties props) {
        try {
            String home = props.getProperty("home", System.getProperty("server.home", "."));
            File newJre = new File(home, "jre_new");
            if (!newJre.isDirectory()) {
                errorMsg = "The patch holds no runtime at " + newJre;
                return 9;
            }
            copyFiles();
            File backup = new File(UpgradeHelper.getPatchBackupDir(props));
            Files.createDirectories(backup.toPath());
            Files.write(Paths.get(backup.getPath(), "jre_migrated"), new byte[0]);
            return 1;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Runtime update failed", e);
            errorMsg = e.getMessage();
            return 9;
        }
    }

    /** What the product keeps from the old runtime (e.g. trusted certificates); nothing by default. */
    public void copyFiles() throws IOException {
    }

    @Override
    public int revert(Properties props) {
        try {
            Files.deleteIfExists(Paths.get(UpgradeHelper.getPatchBackupDir(props), "jre_migrated"));
            return 1;
        } catch (IOException e) {
            errorMsg = e.getMessage();
            return 9;
        }
    }

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public Object[] getFilesToModify() {
        return new Object[0];
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }
}
