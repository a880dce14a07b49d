// Stand-in for the host framework's backup tool settings (com.adventnet.mfw.BackupDB): flags the
// backup command sets for the backup handlers - whether progress is shown on the console, and
// whether the backup runs from the backup scripts (the handler then leaves the dump to them).
package com.adventnet.mfw;

public class BackupDB {

    public static boolean SHOW_STATUS = false;

    public static boolean BACKUP_DB_USING_SCRIPTS = false;
}
