// Stand-in for the host framework's backup handling: gives the archive password for a backup or
// restore; the context is the backup's or the restore's parameters.
package com.zoho.mickey.crypto;

import com.zoho.mickey.exception.PasswordException;

public abstract class BackupPasswordProvider {

    public abstract String getPassword(Object context) throws PasswordException;
}
