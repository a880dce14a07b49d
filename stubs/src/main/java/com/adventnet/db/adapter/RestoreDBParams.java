// Stand-in for the host's persistence layer: a backup unpacked for restoring, with its index.
package com.adventnet.db.adapter;

import java.io.File;
import java.util.Properties;

public class RestoreDBParams {

    public String backupZipName;
    /** Folder the backup was unpacked to. */
    public File restoreFolder;
    /** The backup's index.props. */
    public Properties backupProps = new Properties();
    public String archivePassword;

    /** Password of the backup archive, or null when it has none. */
    public String getArchivePassword() {
        return archivePassword;
    }

    @Override
    public String toString() {
        return "RestoreDBParams[" + backupZipName + " in " + restoreFolder + "]";
    }
}
