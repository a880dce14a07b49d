/*
 * Supplies the password used to encrypt and open database backup archives. getPassword(Object)
 * uses a password carried in the backup or restore parameters when one is set, and otherwise falls
 * back to the static getPassword(). That method reads the encrypted value stored under the
 * configuration key "ADSBackupArchivePassword" and decrypts it. When nothing is stored, it
 * generates a random UUID string and saves it in encrypted form through setPassword before
 * returning it.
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

public class ADSBackupPasswordProvider extends BackupPasswordProvider
{
	private static Logger logger = Logger.getLogger("ADSLogger");

	public ADSBackupPasswordProvider()
    {
    }

    /**
     * A null context, or any context other than BackupDBParams or RestoreDBParams, raises
     * PasswordException. A non-null archive password on the parameters always wins over the stored
     * default.
     */
    public String getPassword(Object context) throws PasswordException
    {
        if(context instanceof BackupDBParams)
        {
            BackupDBParams backupDBParams=(BackupDBParams)context;
            return backupDBParams.archivePassword!=null?backupDBParams.archivePassword:getPassword();
        }
        else if(context instanceof RestoreDBParams)
        {
            RestoreDBParams restoreDBParams=(RestoreDBParams)context;
            return restoreDBParams.getArchivePassword()!=null?restoreDBParams.getArchivePassword():getPassword();
        }
        else if(context==null)
        {
            throw new PasswordException("Context should not be empty");
        }
        else
        {
            throw new PasswordException("Unknown context ["+context.getClass()+"] provided");
        }
    }

    public static String getPassword()
    {
        String cipherText = PersistenceInitializer.getConfigurationValue("ADSBackupArchivePassword");
        // A missing or empty entry means no default exists yet. The generated value is returned
        // whether or not setPassword manages to save it, so if saving fails the next call
        // generates a different UUID.
        if (cipherText == null || cipherText.isEmpty())
        {
            String plainText = getUniquePassword();
            setPassword(plainText);
            return plainText;
        }
        EnDecryptImpl enDecrypt = new EnDecryptImpl();
        return enDecrypt.decrypt(cipherText);
    }

    private static String getUniquePassword()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns false for null or empty input, and also when writing or reloading the configuration
     * throws. Only the encrypted form is written.
     */
    public static boolean setPassword(String plainText)
    {
        boolean isSuccess = false;
        if (plainText != null && !plainText.isEmpty())
        {
            isSuccess = true;
            EnDecryptImpl enDecrypt = new EnDecryptImpl();
            String cipherText = enDecrypt.encrypt(plainText);
            try
            {
                HashMap<String, String> confNameVsValue = new HashMap<String, String>();
                confNameVsValue.put("ADSBackupArchivePassword", cipherText);
                ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
                // Reloads the persistence configuration after the write so that later
                // getConfigurationValue calls can read the new entry.
                PersistenceInitializer.loadPersistenceConfigurations();
            }
            catch (Exception ex)
            {
                isSuccess = false;
                logger.log(Level.INFO, "", ex);
            }
        }
        return isSuccess;
    }

    /**
     * Reverses the encryption that setPassword applies; the restore handler calls this through
     * reflection to turn a supplied encrypted password into plain text.
     */
    public static String getPlainText(String cipherText)
    {
        EnDecryptImpl enDecrypt = new EnDecryptImpl();
        return enDecrypt.decrypt(cipherText);
    }
}
