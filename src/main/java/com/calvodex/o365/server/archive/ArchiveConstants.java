/*
 * Shared names for archiving: the policy, file and profile settings table names, file status
 * values, message keys for errors, file extensions for Elasticsearch and database archives, and a
 * size threshold.
 */
package com.calvodex.o365.server.archive;

public interface ArchiveConstants {

    String ARCHIVE_POLICY_TABLE = "O365TableArchivePolicy";
    String ARCHIVE_FILE_TABLE = "O365ArchivedFiles";
    String ARCHIVE_PROFILE_SETTINGS_TABLE = "O365ProfileArchiveSettings";

    String ARCHIVE_FILE_STATUS_ADDED = "Added";
    String ARCHIVE_FILE_STATUS_ARCHIVED = "Archived";
    String ARCHIVE_FILE_STATUS_RESTORED = "Restored";

    String ARCHIVE_FOLDER_PERMISSION_ERROR = "o365.archive.permission_error";
    String ARCHIVE_CHANGE_DIR_ERROR = "o365.archive.change_dir_error";

    String ARCHIVE_ES_FILE_EXT = ".zip";
    String ARCHIVE_DB_FILE_EXT = ".csv";

    String ARCHIVE_SETTINGS_ERROR = "o365.archive.settings_error";
    String ARCHIVE_ERROR = "o365.archive.archive_error";
    String ARCHIVE_META_ERROR = "o365.archive.meta_data_error";
    String ARCHIVE_RESTORE_ERROR = "o365.archive.restore_error";

    String ARCHIVE_FORMAT_ELASTICSEARCH = "Elasticsearch";

    String ARCHIVE_FORMAT_ELASTICSEARCH_RESTORED = "RESTORED_IN_ELASTICSEARCH";
    int ARCHIVE_TYPE_GENERAL = 1;

    /**
     * Only the last factor is long, so 5*1024*1024 = 5242880 is computed as an int and then
     * multiplied by 1024L, giving 5368709120 bytes without overflow.
     */
    long ARCHIVE_ZIP_THRESHOLD = 5 * 1024 * 1024 * 1024L; // 5 GB
}
