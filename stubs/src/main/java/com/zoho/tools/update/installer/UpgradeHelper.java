// Stand-in for the maker's patch installer: where the running patch keeps its backups, the system
// property "backUpDir" or <home>/Patch/<patchversion>/<context>.
package com.zoho.tools.update.installer;

import java.nio.file.Paths;
import java.util.Properties;

public final class UpgradeHelper {

    private UpgradeHelper() {
    }

    public static String getPatchBackupDir(Properties props) {
        String dir = System.getProperty("backUpDir");
        if (dir != null && !dir.isEmpty()) {
            return dir;
        }
        String home = props.getProperty("home", System.getProperty("server.home", "."));
        String version = props.getProperty("patchversion");
        String context = props.getProperty("context");
        if (version == null || context == null) {
            throw new IllegalArgumentException("patchversion and context are needed to find the patch backup folder");
        }
        return Paths.get(home, "Patch", version, context).toString();
    }
}
