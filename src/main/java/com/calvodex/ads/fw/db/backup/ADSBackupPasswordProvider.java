/*
 * Supplies the archive password for database backup and restore, preferring a password carried on
 * the backup or restore parameters and otherwise using one stored encrypted in the persistence
 * configuration under ADSBackupArchivePassword. On first use no stored value exists, so a random
 * UUID is generated, encrypted, written to the extended configuration file and the configuration
 * reloaded, letting later calls decrypt and return that same value.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.crypto.EnDecryptImpl;
import com.zoho.mickey.crypto.BackupPasswordProvider;
import com.zoho.mickey.exception.PasswordException;

import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSBackupPasswordProvider extends BackupPasswordProvider {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Null is tested after both instanceof checks, since instanceof is false for null; a non-null
     * context of any other type falls through to the final throw.
     */
    public String getPassword(Object context) throws PasswordException {
        if (context instanceof BackupDBParams) {
            BackupDBParams backupDBParams = (BackupDBParams) context;
            // A null archivePassword on the parameters falls back to the stored or newly generated
            // password.
            return backupDBParams.archivePassword != null ? backupDBParams.archivePassword : getPassword(); // No I18N
        } else if (context instanceof RestoreDBParams) {
            RestoreDBParams restoreDBParams = (RestoreDBParams) context;
            return restoreDBParams.getArchivePassword() != null ? restoreDBParams.getArchivePassword() : getPassword(); // No I18N
        } else if (context == null) {
            throw new PasswordException("Context should not be empty"); // NO I18N
        }
        throw new PasswordException("Unknown context [" + context.getClass() + "] provided"); // No I18N
    }

    public static String getPassword() {
        String cipherText = PersistenceInitializer.getConfigurationValue("ADSBackupArchivePassword"); // No I18N
        // A null or empty stored value triggers generation; the result of setPassword is not
        // checked, so the plain text is returned whether or not it was persisted.
        if (cipherText == null || cipherText.isEmpty()) {
            // Password was not found
            String plainText = getUniquePassword();
            setPassword(plainText);
            return plainText;
        }
        return getPlainText(cipherText);
    }

    private static String getUniquePassword() {
        return UUID.randomUUID().toString(); // No I18N
    }

    public static String getPlainText(String cipherText) {
        EnDecryptImpl enDecrypt = new EnDecryptImpl();
        return enDecrypt.decrypt(cipherText);
    }

    /**
     * Null or empty input returns false without writing anything; otherwise isSuccess starts true
     * and becomes false only if writing or reloading the configuration throws, while an exception
     * from encrypt is not caught here.
     */
    public static boolean setPassword(String plainText) {
        boolean isSuccess = false;
        if (plainText != null && !plainText.isEmpty()) {
            isSuccess = true;
            EnDecryptImpl enDecrypt = new EnDecryptImpl();
            String cipherText = enDecrypt.encrypt(plainText);
            try {
                HashMap<String, String> confNameVsValue = new HashMap<>();
                confNameVsValue.put("ADSBackupArchivePassword", cipherText); // No I18N
                ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
                // Reloading makes the next getConfigurationValue call in getPassword see the
                // cipher text just written.
                PersistenceInitializer.loadPersistenceConfigurations();
            } catch (Exception ex) {
                isSuccess = false;
                logger.log(Level.INFO, "", ex);
            }
        }
        return isSuccess;
    }
}
