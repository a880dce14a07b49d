/*
 * Replaces the two stored secret keys in ADSSecretKeys with fresh random 32-character strings and
 * re-encrypts the data each key protects. It runs as a standalone persistence tool. runStandAlone
 * stops early on a first-time startup. postPopulation refuses to run while the server is
 * listening, reads the optional first argument and calls regenerateADSSecretKeys. That method
 * archives each key row, re-encrypts product params and TFA secrets with the ADS key, saves
 * everything in one update, then rewrites DBSync .dat files. The static alertMsg starts as the
 * success text, is overwritten by any failure path and is finally shown in a dialog or on the
 * console.
 */
package com.calvodex.ads.fw.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.security.AES256BlockCipher;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;
import com.zoho.net.handshake.HandShakeUtil;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class CryptAlgoMigration extends StandAlonePersistence {

	private static Logger logger = Logger.getLogger(CryptAlgoMigration.class.getName());
	/**
	 * Static and true by default; only postPopulation sets it to false, when the first argument is
	 * exactly "false".
	 */
	private static boolean dbSyncMigration = true;
	/**
	 * Kept by runStandAlone so postPopulation can read the arguments; stays null if postPopulation
	 * runs without runStandAlone having been called.
	 */
	private static String[] arguments;
	static String supportMailId;
	static String alertMsgTitle;
	static ADSResourceBundle rb;
	static boolean consoleMode;
	/**
	 * Holds the message the user finally sees, so every failure branch writes its own text here
	 * before postPopulation displays it.
	 */
	public static String alertMsg;

	static {
		// A failure part-way leaves every later field null; the exception is only logged at INFO,
		// not rethrown.
		try {
			rb = I18N.getSystemInstance().getSystemBundle();
			consoleMode = GraphicsEnvironment.isHeadless();
			supportMailId = rb.getString("ads.common.text.email");
			alertMsgTitle = MessageFormat.format(rb.getString("ads.system.crypto_migration.alert_title"), CommonUtil.getProductName());
			alertMsg = rb.getString("ads.system.crypto_migration.alert_success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting property values ", e);
		}
	}
	
	public void runStandAlone(String... args) {
		arguments = args;
		// On a first-time startup the user is asked to start the product, and the base run is
		// skipped entirely, so no keys change.
		if(StartupUtil.isFirstTimeStartup()) {
			alertMsg = MessageFormat.format(rb.getString("ads.system.crypto_migration.alert_start_product"), supportMailId);
			if(!consoleMode) {
				JOptionPane.showMessageDialog(null, alertMsg, alertMsgTitle, JOptionPane.PLAIN_MESSAGE);
			}
			else {
				ConsoleOut.println("\n********" + alertMsg +"********\n");
			}
			return;
		}
		super.runStandAlone(args);
	}

	public void postPopulation() throws Exception {

		// While the server answers, keys are left untouched and only the server-running message is
		// shown.
		if (HandShakeUtil.isServerListening()) {
			alertMsg = MessageFormat.format(rb.getString("ads.system.crypto_migration.alert_server_running"), CommonUtil.getProductDisplayName());
			if(!consoleMode) {				
				JOptionPane.showMessageDialog(null, alertMsg, alertMsgTitle, JOptionPane.PLAIN_MESSAGE);
				return;
			}
			else {
				ConsoleOut.println("\n********" + alertMsg +"********\n");
				return;
			}
		}
		// The comparison is exact and case-sensitive, so "FALSE" or "no" leaves DBSync file
		// migration enabled.
		if(arguments != null && arguments.length > 0 && arguments[0].equals("false")){
			dbSyncMigration = false;
			logger.log(Level.INFO,"DbSync Migration Skipped........");
		}
		// Any exception from key regeneration is caught so that the failure message still reaches
		// the user below.
		try {
			LoggerUtil.initLog("cryptAlgoMigration", false);
			regenerateADSSecretKeys();
		}
		catch (Exception e) {
			alertMsg = MessageFormat.format(rb.getString("ads.system.crypto_migration.alert_failure"), supportMailId);
			logger.log(Level.INFO,"Exception while regenerate secret keys",e);
		}
		// Shows the success text, the failure text set just above, or the failure text set by
		// migrateDBSyncEncrptedValues.
		if(!consoleMode) {				
			JOptionPane.showMessageDialog(null, alertMsg, alertMsgTitle, JOptionPane.PLAIN_MESSAGE);
		}
		else {
			ConsoleOut.println("\n********" + alertMsg +"********\n");
		}
	}
	
	private static void regenerateADSSecretKeys() throws Exception
	{
		try
		{
			int ADS_SECRETS_BLOCK_SIZE=32;
			logger.log(Level.INFO, "Started generating random ADS secret keys");
			String tableName = "ADSSecretKeys";
			String[] keyNames = { "ADS_ENCRYPT_DECRYPT", "DBSYNC_ENCRYPT_DECRYPT" };
			// Fetches both key rows by name; if neither exists, the DataObject is empty and
			// nothing is changed or archived.
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SECRET_KEY"), keyNames, 8);
			DataObject dataObject = DataAccess.get(tableName, criteria);
			if (!dataObject.isEmpty()) {
				Iterator rowsIterator = dataObject.getRows(tableName);
				String dbSyncOldKey = null;
				String dbSyncNewKey = null;
				while (rowsIterator.hasNext()) {
					Row secretKeyRow = (Row) rowsIterator.next();
					String columnName = (String) secretKeyRow.get("SECRET_KEY");
					String oldKey = (String) secretKeyRow.get("SECRET_VALUE");
					String newKey = StringUtil.generateRandomString(ADS_SECRETS_BLOCK_SIZE);
					// The history copy is taken before SECRET_VALUE is replaced at the set call
					// below, so it holds the old key, stamped with the current time in
					// milliseconds.
					JSONObject columns = DBUtil.getRowAsJSON(secretKeyRow);
					columns.remove("SECRET_ID");
					columns.put("LAST_UPDATE_TIME", System.currentTimeMillis());
					DBUtil.addRow("ADSSecretKeysHistory", columns);

					if (columnName.equals("ADS_ENCRYPT_DECRYPT")) {
						// Merging the re-encrypted param and TFA rows into this DataObject lets
						// the single persistence update below store those values and the new key
						// together.
						dataObject.merge(migrateEncryptedValues(oldKey, newKey));
					}
					// DBSync files are rewritten only after the DataObject update has stored the
					// new key, and are skipped when the first argument is "false".
					if (columnName.equals("DBSYNC_ENCRYPT_DECRYPT") && dbSyncMigration) {
						dbSyncOldKey = oldKey;
						dbSyncNewKey = newKey;
					}
					secretKeyRow.set("SECRET_VALUE", newKey);
					// Marks the row as changed in the DataObject only; the database is not touched
					// yet.
					dataObject.updateRow(secretKeyRow);
				}
				// Nothing is stored until this update. If any step above throws, the rows keep the
				// old key, while history rows are already written.
				CommonUtil.getPersistence().update(dataObject);
				// Non-null only when a DBSYNC_ENCRYPT_DECRYPT row was found and DBSync migration
				// is enabled.
				if (dbSyncNewKey != null) {
					migrateDBSyncEncrptedValues(dbSyncOldKey, dbSyncNewKey);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in  regenerateADSSecretKeys "+e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Works file by file. Every line of a .dat file is decrypted with the old key and encrypted
	 * with the new key, and the file is rewritten only if all of its lines succeed. For example,
	 * with 5 files where one line in one file fails to decrypt, that file keeps its old content,
	 * the counts are 4 successes and 1 failure, and alertMsg becomes the failure text. If the
	 * folder does not exist, nothing is logged as migrated and alertMsg is left as it was.
	 */
	private static void migrateDBSyncEncrptedValues(String oldKey, String newKey) throws Exception {
		logger.log(Level.INFO,"DBSYNC_ENCRYPT_DECRYPT Migration Started....... ");
		String dataFolder = getDBSyncLogFolder();
		File folder = new File(dataFolder);

		if (folder.exists() && folder.isDirectory()) {

			// *.dat file filter for the files directly inside the folder
			File[] datFiles = folder.listFiles(new FilenameFilter() {
				// Only names ending in ".dat" directly in the folder are picked; subfolders are
				// not searched.
				public boolean accept(File dir, String name) {
					return name.endsWith(".dat");
				}
			});

			//Start migration for the  *.dat files!
			int totalFileCount = datFiles.length, migratedSuccessCount = 0; //Info log count for migration
			for (File file : datFiles) {
				if (file.isFile()) {
					List<String> encryptedList = new ArrayList<>();
					// reading data line by line
					logger.log(Level.INFO,"Going to re-encrypt - " + file.getName());
					try (BufferedReader reader = new BufferedReader(new FileReader(file));) {
						String line;
						while ((line = reader.readLine()) != null) {
							// decrypt
							String decryptValue = decrypt(line, oldKey);
							// encrypt
							String encryptValue = encrypt(decryptValue, newKey);
							encryptedList.add(encryptValue);
						}
					} catch (Exception e) {
						logger.log(Level.INFO,"Re-encrytion failed for :" + file.getName(), e);
						// Skipping here leaves the file untouched, so a partly readable file is
						// never half rewritten.
						continue;
					}
					// writing re-encypted text
					Files.write(Paths.get(file.getCanonicalPath()), encryptedList, StandardCharsets.UTF_8,
							StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
					migratedSuccessCount++;
				}
			}
			// Any failed file, even one, switches the user message to the failure text.
			int failedCount = totalFileCount - migratedSuccessCount;
			if (failedCount > 0) {
				alertMsg = MessageFormat.format(rb.getString("ads.system.crypto_migration.alert_failure"), supportMailId);
			}
			logger.log(Level.INFO," Migration status - Success : " + migratedSuccessCount + " , Failed : "
					+ (totalFileCount - migratedSuccessCount));
			logger.log(Level.INFO,"DBSYNC_ENCRYPT_DECRYPT Migration completed.............");
		}
	}

	/**
	 * Re-encrypts KEYSTORE_PASS* product params and RADIUS/Duo TFA secrets in memory and returns
	 * the changed rows without saving them; the caller saves them together with the new key.
	 */
	private static DataObject migrateEncryptedValues(String oldKey, String newKey) throws Exception {
		logger.log(Level.INFO,"ADS_ENCRYPT_DECRYPT Migration Started.............");

		// Migrating KEYSTORE_PASS param values
		Criteria c = new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), CommonUtil.getProductId(), 0, false);
		c=c.and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"),"KEYSTORE_PASS*", 2));
		DataObject obj = CommonUtil.getPersistence().get("ADSProductParams", c);
		if (!obj.isEmpty()) {
			Iterator<?> rows = obj.getRows("ADSProductParams");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String encryptedPass = (String) row.get("PARAM_VALUE");
				// Null or empty values have nothing to decrypt and stay as they are.
				if (encryptedPass == null || encryptedPass.isEmpty()) {
					continue;
				}
				String keyStorePass = decrypt(encryptedPass, oldKey);
				String newValue = encrypt(keyStorePass, newKey);
				row.set("PARAM_VALUE", newValue);
				obj.updateRow(row);
				logger.log(Level.INFO,"Successfully re-encrypted " + row.get("PARAM_NAME") + " value");
			}
		} else {
			logger.log(Level.INFO,"Skipped KEYSTORE_PASS re-encryption");
		}
		
		// TFA modes
		SelectQuery sq = new SelectQueryImpl(new Table("ADSTFAProviderModes"));
		// Joins each TFA mode to its params on MODE_ID; the criteria keep only the RADIUS and Duo
		// modes and only their S_KEY and SERVER_SECRET params.
		sq.addJoin(new Join("ADSTFAProviderModes", "ADSTFAModeParams", new String[] {"MODE_ID"}, new String[] {"MODE_ID"}, 2));
		sq.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "*"));
		sq.addSelectColumn(Column.getColumn("ADSTFAModeParams", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), new String[] {"TFA_RADIUS_AUTHENTICATOR", "TFA_DUO_AUTHENTICATOR"}, 8);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSTFAModeParams", "PARAM_NAME"), new String[] {"S_KEY", "SERVER_SECRET"}, 8));
		sq.setCriteria(criteria);
		
		DataObject tfaObj = CommonUtil.getPersistence().get(sq);

		if(!tfaObj.isEmpty())
		{
			// Only the param rows carry encrypted values; the mode rows are fetched for the join
			// but are left unchanged.
			Iterator iterator = tfaObj.getRows("ADSTFAModeParams");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String encryptedValue = (String) row.get("PARAM_VALUE");
				if (encryptedValue == null || encryptedValue.isEmpty()) {
					logger.log(Level.INFO,"Due to empty value re-encryption skipped for " + row.get("PARAM_NAME"));
					continue;
				}
				String decryptedValue = decrypt(encryptedValue, oldKey);
				String newEncryptedValue = encrypt(decryptedValue, newKey);
				row.set("PARAM_VALUE", newEncryptedValue);
				tfaObj.updateRow(row);
				logger.log(Level.INFO,"Successfully re-encrypted "  + row.get("PARAM_NAME") + " value");
			}
		}

		logger.log(Level.INFO,"ADS_ENCRYPT_DECRYPT Migration completed.............");
		// Folding tfaObj into obj returns both sets of changed rows as one DataObject.
		obj.merge(tfaObj);
		return obj;
	}

	/**
	 * The key string is passed as the salt argument of AES256BlockCipher; a new cipher object is
	 * made for each call.
	 */
	private static String encrypt(String plainText, String salt) throws Exception {
		AES256BlockCipher aes256BlockCipher = new AES256BlockCipher();
		return aes256BlockCipher.encrypt(plainText, salt);
	}

	/**
	 * First tries AES256BlockCipher. If that throws and the key is exactly 16 characters, it falls
	 * back to AES/CBC/PKCS5Padding on Base64-decoded input. Any other key length rethrows the
	 * original exception. Keys generated by this class are 32 characters long, so the fallback
	 * applies only to 16-character keys already in storage.
	 */
	public static String decrypt(String cipherText, String salt) throws Exception {
		try {
			AES256BlockCipher aes256BlockCipher = new AES256BlockCipher();
			return aes256BlockCipher.decrypt(cipherText, salt);
		} catch (Exception e) {
			if (salt.length() == 16) {
				logger.log(Level.INFO,"Try using old decrypt method");
				Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// The key bytes serve as both the AES key and the IV; 16 single-byte characters
				// give a 16-byte key, which is AES-128 and matches the 16-byte CBC IV size.
				SecretKeySpec secretKey = new SecretKeySpec(salt.getBytes(), "AES");
				AlgorithmParameterSpec paramSpec = new IvParameterSpec(salt.getBytes());
				decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
				byte[] decodedData = Base64.decodeBase64(cipherText.getBytes());
				byte[] decryptedData = decryptionCipher.doFinal(decodedData);
				// Decoded with the platform default charset, as are the key bytes above.
				return new String(decryptedData);
			}
			throw e;
		}
	}
	/**
	 * Defaults to the data folder under the server.home system property, and is replaced by
	 * LOG_FILE_PATH of the first ADSDBSynchronization row when one exists. A lookup error is
	 * logged and the default is returned.
	 */
	private static String getDBSyncLogFolder() {
		String tableName = "ADSDBSynchronization";
		String columnName = "LOG_FILE_PATH";
		String dbSyncLogFolderName = System.getProperty("server.home") + File.separator + "data";

		try {
			DataObject dataObject = DataAccess.get(tableName, (Criteria) null);
			if (!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow(tableName);
				dbSyncLogFolderName = (String) r.get(columnName);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting Dbsync log folder name", e);
		}
		return dbSyncLogFolderName;
	}

	}
