// Stand-in for the host's persistence layer: the causes a backup or restore fails for.
package com.adventnet.db.adapter;

public enum BackupErrors {
    PROBLEM_WHILE_ZIPPING("The backup could not be zipped"),
    PROBLEM_WRITING_VERSION_PROPERTIES("The version properties of the backup could not be written"),
    PROBLEM_WHILE_UNZIPPING("The backup could not be unzipped"),
    INVALID_BACKUP("The file is not a backup of this database"),
    PROBLEM_WHILE_DUMPING("The database could not be dumped"),
    PROBLEM_WHILE_RESTORING("The backup could not be restored");

    private final String message;

    BackupErrors(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
