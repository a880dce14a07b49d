/*
 * Supplies the password for backup and restore archives to the persistence framework.
 * getPassword(Object) prefers the password carried by the backup or restore parameters and
 * otherwise falls back to the stored one, which is kept encrypted under the
 * ADSBackupArchivePassword configuration key. The static getPassword generates and saves a random
 * password the first time none is stored, and setPassword encrypts, writes and reloads the
 * configuration so later reads see the new value.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.crypto.BackupPasswordProvider;
import com.zoho.mickey.exception.PasswordException;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSBackupPasswordProvider extends BackupPasswordProvider{
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	@Override
	public String getPassword(Object context) throws PasswordException {
		
		if(context instanceof BackupDBParams){
			BackupDBParams backupDBParams = (BackupDBParams) context;
			// An explicit archive password on the parameters wins; only a null one falls back to
			// the stored password.
			return backupDBParams.archivePassword != null ? backupDBParams.archivePassword : getPassword();
		}
		else if(context instanceof RestoreDBParams){
			RestoreDBParams restoreDBParams = (RestoreDBParams) context;
			return restoreDBParams.getArchivePassword() != null ? restoreDBParams.getArchivePassword() : getPassword();
		}
		else if(context == null){
			throw new PasswordException("Context should not be empty");
		}
		else{
			throw new PasswordException("Unknown context ["+context.getClass()+"] provided");
		}
	}
	
	public static String getPassword() {
		String cipheredPassword = PersistenceInitializer.getConfigurationValue("ADSBackupArchivePassword");
		// With nothing stored, a random UUID string becomes the password and is saved before it is
		// returned, so later backups reuse it.
		if(cipheredPassword == null || cipheredPassword.isEmpty())
		{
			final String PASSWORD =  getUniquePassword();
			setPassword(PASSWORD);
			return PASSWORD;
		}

		final String PLAIN_TEXT_PASSWORD = getPlainText(cipheredPassword);
		// When decryption gives back a string different from the stored one, it is returned as is;
		// when it gives back the same string, that value is saved again through setPassword, which
		// stores it encrypted.
		if(!PLAIN_TEXT_PASSWORD.equals(cipheredPassword))
		{
			return PLAIN_TEXT_PASSWORD;
		}
		
		setPassword(PLAIN_TEXT_PASSWORD);
		return PLAIN_TEXT_PASSWORD;
	}
	
	public static String getDefaultPassword() {
		try {
			// Reads product-config.xml under the server.home conf folder directly instead of the
			// loaded persistence configuration; a missing or empty value and any exception all
			// give null.
			final ConfigurationParser parser = new ConfigurationParser(System.getProperty("server.home") + File.separator+ "conf" + File.separator+ "product-config.xml");
			String cipheredPassword = parser.getConfigurationValue("ADSBackupArchivePassword");
			if(cipheredPassword == null || cipheredPassword.isEmpty())
			{
				return null;
			}
			final String PLAIN_TEXT_PASSWORD = getPlainText(cipheredPassword);
			return PLAIN_TEXT_PASSWORD;
		} catch (Exception ex) {
			logger.log(Level.INFO, "", ex);
		}
		return null;
	}
	
	private static String getUniquePassword() {
		return UUID.randomUUID().toString();
	}

	public static String getPlainText(final String cipheredPassword) {
		return CryptoUtil.decrypt(cipheredPassword);
	}

	public static boolean setPassword(String password) {
		boolean isSuccess = false;
		// A null or empty password is refused, and false is returned without writing anything.
		if(password != null && !password.isEmpty()) {
			isSuccess = true;
			final String cipheredPassword = CryptoUtil.encrypt(password);
			try {
				final HashMap<String, String> confNameVsValue = new HashMap<String, String>();
				confNameVsValue.put("ADSBackupArchivePassword", cipheredPassword);
				ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
				// Reloading makes PersistenceInitializer.getConfigurationValue return the newly
				// written value.
				PersistenceInitializer.loadPersistenceConfigurations();
			} catch (Exception ex) {
				isSuccess = false;
				logger.log(Level.INFO, "", ex);
			}
		}
		return isSuccess;
	}
}
