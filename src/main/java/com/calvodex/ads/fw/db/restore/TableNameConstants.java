/*
 * Names of the ADSRestoreDBAudit table and its columns, grouped in a nested class so callers write
 * ADSRestoreDBAudit.STATUS and similar instead of repeating string literals.
 */
package com.calvodex.ads.fw.db.restore;

public class TableNameConstants {

    public static final class ADSRestoreDBAudit {

        public static final String TABLE = "ADSRestoreDBAudit";
        public static final String BACKUP_FILE = "BACKUP_FILE";
        public static final String BACKUP_SIZE = "BACKUP_SIZE";
        public static final String INITIATED_BY = "INITIATED_BY";
        public static final String STATUS = "STATUS";
        public static final String RESTORE_STARTTIME = "RESTORE_STARTTIME";
        public static final String DB_TYPE = "DB_TYPE";
        public static final String DB_VERSION = "DB_VERSION";
    }
}
