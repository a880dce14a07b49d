// Stand-in for the host's persistence layer: a backup or restore that failed.
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {

    private static final long serialVersionUID = 1L;

    private BackupErrors error;

    public BackupRestoreException(String message) {
        super(message);
    }

    public BackupRestoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupRestoreException(BackupErrors error, Throwable cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public BackupRestoreException(BackupErrors error) {
        super(error.getMessage());
        this.error = error;
    }

    public BackupErrors getError() {
        return error;
    }
}
