/*
 * Command-line restore: it reads the arguments into a JSON map, picks a backup password, checks
 * the backup against this build, and then hands off to the inherited restoreDB. main sets up the
 * cache repository and the restore log first, then runs processArguments, validateArguments and
 * validateAndRestoreDB in that order. All three share one params object, which later steps read
 * and extend with flags such as isPostgres, sameECTag and isDefaultPassword. The password comes
 * from -p, else from a customer-config.xml given with -c, else from the default provider. Any
 * failed check prints a message and ends the JVM with exit status 1.
 */
package com.calvodex.o365.server.db.backup;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.calvodex.ads.fw.db.backup.ADSBackupPasswordProvider;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <code>RestoreDB</code> is a standalone class to restore the database from the specified backup file.
 *   
 */
public class RestoreDB extends com.adventnet.mfw.RestoreDB {

	private static Logger logger = Logger.getLogger(RestoreDB.class.getName());

	/**
	 * This method is to load JSON object from the arguments while restoring and initiate restoring process
	 * @param args - arguments specified while execution
	 */
	public static void main(final String[] args) throws Exception {
		CacheRepository cacheRespository = new CacheRepositoryImpl();
		cacheRespository.initialize(-1, true);
		CacheManager.setCacheRepository(cacheRespository);
		LoggerUtil.initLog("restore");
		// Each of these steps may call System.exit(1), so a failed check stops the run before any
		// restore begins.
		final JSONObject params = processArguments(args);
		validateArguments(params);
		validateAndRestoreDB(params);

	}

	/**
	 * For args a.zip -p secret: i=0 sets backupFilePath=a.zip, i=1 takes secret as the -p value,
	 * and i=2 matches no branch because it is neither first nor dashed. Unknown dashed options are
	 * ignored.
	 */
	private static JSONObject processArguments(final String[] args) {
		final JSONObject params = new JSONObject();
		for (int i = 0; i < args.length; i++) {
			final String arg = args[i];
			if (i == 0 && !arg.startsWith("-")) {
				// A bare first argument is the backup path, the same as giving it with -f.
				params.put("backupFilePath", arg);
			} else if (arg.startsWith("-")) {
				final Integer valueIndex = i + 1 < args.length ? Integer.valueOf(i + 1) : null;
				// An option in last place gets an empty value, which passes the dash check below,
				// so a trailing -p stores an empty password.
				final String value = ((valueIndex == null) ? "" : args[valueIndex]);
				// A value that starts with a dash is the next option, so the current option counts
				// as having no value and the program exits.
				if(value.startsWith("-")) {
					ConsoleOut.println("\nValue missing for "+arg+" argument."); 
					printUsage();
					System.exit(1);
				}
				else if (arg.equals("-f")) {
					logger.log(Level.INFO, "Backup File Path : "+value);
					params.put("backupFilePath", value);
				}
				else if (arg.equals("-c")) {
					logger.log(Level.INFO, "Customer Config Path : "+value);
					params.put("customerConfigPath", value);
				}
				else if (arg.equals("-p")) {
					logger.log(Level.INFO, "Backup file password given.");
					params.put("backupFilePassword", value);
				}
			}
		}
		return params;
	}

	private static void validateArguments(final JSONObject params) throws Exception {
		// Only the backup path is required, because the password and config path have fallbacks in
		// validateAndRestoreDB.
		if (!params.has("backupFilePath")) {
			logger.log(Level.SEVERE, "\nBackup file path not specified");
			printUsage();
			System.exit(1);
		}
	}

	/**
	 * This method will check whether all necessary conditions are fulfilled and then restore the database.
	 *
	 *<pre>
	 *		Restore Type: Mssql, Pgsql -> Try with given password, customer-config.xml password or default password
	 *		Restore Type: Only Pgsql -> ECTag of the backup file is written to customer-config.xml when it differs from the current one
	 *</pre> 
	 * @param params - JSONObject
	 */
	private static void validateAndRestoreDB(final JSONObject params) {

		try {
			// errorMessage stays null only if every check passes; any non-null value ends the run
			// before the restore starts.
			String errorMessage = null;;
			PersistenceInitializer.loadPersistenceConfigurations();
			String DbName = PersistenceInitializer.getConfigurationValue("DBName");
			logger.log(Level.INFO,"DBName :: "+DbName);
			// Only a DBName of postgres, in any case, turns on the ECTag handling below; any other
			// database skips it.
			boolean isPostgres = "postgres".equalsIgnoreCase(DbName) ? true : false;;
			params.put("isPostgres", isPostgres);

			if(params.has("customerConfigPath")) {
				Properties customerConfigProps = parseCustomerConfig(params.getString("customerConfigPath"));
				// If the config had no archive password, put gets null, which org.json treats as
				// removing the key, so the has check below sees no config password.
				params.put("passwordFromConfig", customerConfigProps.getProperty("passwordFromConfig"));
				logger.log(Level.INFO,"Necessary params loaded from customer-config.xml");
			}

			// The order is: -p first, then the config password, then the default provider. The
			// flag set here chooses which mismatch message is shown if the password fails.
			if(!params.has("backupFilePassword")) {
				if(params.has("passwordFromConfig")){
					params.put("backupFilePassword", params.getString("passwordFromConfig")); 
					params.put("isCustomerConfigPassword", true);
					logger.log(Level.INFO,"Password for backup file taken from specified customer-config.xml");
				}
				else
				{
					params.put("backupFilePassword", ADSBackupPasswordProvider.getPassword());
					params.put("isDefaultPassword", true);
					logger.log(Level.INFO,"Password for backup file is not provided. Trying with default password");
				}
			}

			// A null or empty result is treated as a wrong password in the else branch below.
			Properties props = BackupDBUtil.getProperties(params.getString("backupFilePath"), params.getString("backupFilePassword"));

			// The version check runs only when the backup properties could be read.
			if(props != null && !props.isEmpty())
			{
				// The version entry must hold versionNo and productName; if either is missing, get
				// throws and the catch prints the generic error.
				JSONObject versionDetails = new JSONObject(props.getProperty("version"));
				Properties buildProperties = getCurrentBuildProperties();
				// Build number and product name must both match product.conf, ignoring case. For
				// example, a backup with versionNo 5100 restores only onto a build whose
				// product.build_number is 5100.
				if(versionDetails.get("versionNo").toString().equalsIgnoreCase(buildProperties.getProperty("versionNo")) && versionDetails.get("productName").toString().equalsIgnoreCase(buildProperties.getProperty("productName")))
				{
					if(params.getBoolean("isPostgres")) {
						if(versionDetails.has("ECTag")) {
							String newECTag = versionDetails.getString("ECTag");
							// The current ECTag is stored encrypted in the persistence
							// configuration and is decrypted before it is compared with the plain
							// value in the backup, which O365BackupRestoreHandler writes
							// decrypted.
							String currentECTag= CryptoUtil.decrypt(PersistenceInitializer.getConfigurationValue("ECTag"));
							boolean sameECTag = currentECTag.equals(newECTag) ? true : false;
							// These keys are read again after validation, where sameECTag decides
							// whether customer-config.xml is rewritten.
							params.put("newECTag", newECTag);
							params.put("currentECTag", currentECTag);
							params.put("sameECTag", sameECTag);
							if(sameECTag) logger.log(Level.INFO,"validateAndRestoreDB :: Restore process triggered for backup file created in same instance");
							else logger.log(Level.INFO,"validateAndRestoreDB :: Restore process triggered for backup file created in different instance");
						}
						else
						{
							logger.log(Level.SEVERE,"ECTag is not found in the given backup file.");
							// A Postgres backup without ECTag is refused, and the user gets the
							// generic support message rather than a specific one.
							errorMessage = "An unknown error has occurred while restoring database. Please contact support.";
						}
					}
				}
				else
				{
					logger.log(Level.SEVERE,"The backup file is not compatible with the current build of the product you are using.");
					errorMessage = "The backup file is not compatible with the current build of the product you are using. Please provide the backup file created in the same version";
				}
			}
			else
			{
				// optBoolean returns false for an absent flag, so a password given with -p falls
				// through to the last branch.
				if(params.optBoolean("isDefaultPassword"))
				{
					logger.log(Level.SEVERE,"Default password does not match with backup file's password.");
					errorMessage = "Default password does not match with backup file's password. Please check below for possible causes :\n\n\t1. A custom password might have been used to create the backup file. Please provide the correct password.\n\t2. The backup file might belong to different installation. Please specify customer-config.xml path from the other instance.";
					printUsage();
				}
				else if(params.optBoolean("isCustomerConfigPassword")) {
					logger.log(Level.SEVERE,"The password specified in customer-config.xml does not match with backup file`s password.");
					errorMessage = "The given customer-config.xml file does not match with backup file. Please provide the correct file";
				}
				else {
					logger.log(Level.SEVERE,"The given password does not match with backup file`s password.");
					errorMessage = "The given password does not match with backup file's password. Please provide the correct password.";
				}
			}

			if(errorMessage != null) 
			{
				ConsoleOut.println("\n"+errorMessage);
				System.exit(1);
			}
			else
			{
				// sameECTag is read only for Postgres. Reaching this point there means it was set
				// above; for other databases the key never exists and getBoolean would throw.
				if(params.getBoolean("isPostgres")) {
					if(!params.getBoolean("sameECTag"))
					{
						logger.log(Level.INFO,"The backup file belongs to different instance and database is postgres.Hence updating ECTag in customer-config.xml file.");
						HashMap<String,String> confNameVsValue = new HashMap<>();
						// The backup's ECTag is encrypted before writing, matching the decrypt
						// used when the current value was read.
						confNameVsValue.put("ECTag", CryptoUtil.encrypt(params.getString("newECTag")));
						// The config file is rewritten before the restore starts, so it holds the
						// backup's ECTag even if the restore then fails.
						ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
						logger.log(Level.INFO,"ECTag updated successfully in customer-config.xml file.");	
					}
				}
				logger.log(Level.INFO,"Restore process started...");
				// The inherited restoreDB receives the path and the same password that opened the
				// backup properties.
				restoreDB(params.getString("backupFilePath"), params.getString("backupFilePassword"));
			}
		}
		catch(Exception e) {
			// A NullPointerException may have no message, so it gets a fixed log text; the console
			// shows only the generic message.
			logger.log(Level.SEVERE, e instanceof NullPointerException ? "NullPointerException exception occurred inside validateAndRestoreDB" : e.getMessage(), e);
			ConsoleOut.println("\nAn unknown error has occurred while restoring database. Please contact support.");
			System.exit(1);
		}
	}


	/**
	 * This method will parse customer-config file and get backup password and CryptTag value. 
	 * @param customerConfigPath - filePath
	 * @return props - Properties Object
	 */
	private static Properties parseCustomerConfig(String customerConfigPath) {

		Properties props = new Properties();
		try {
			logger.log(Level.INFO,"Going to parse "+customerConfigPath);
			// A missing file is only logged before the exit; nothing is printed to the console.
			if(!new File(customerConfigPath).exists()) {
				logger.log(Level.INFO,"\nThe file does not exist in "+customerConfigPath);
				System.exit(1);
			}
			else {
				File file = new File(customerConfigPath);
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				// keep external entities and DTDs out of the parsed config
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docFactory.setExpandEntityReferences(false);
				DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();
				Document doc = documentBuilder.parse(file);
				Element rootElement = doc.getDocumentElement();
				// getElementsByTagName matches configuration elements at any depth under the root,
				// not only its direct children.
				NodeList configs = rootElement.getElementsByTagName("configuration");
				for(int i=0;i<configs.getLength();i++)
				{
					Element config = (Element) configs.item(i);
					String configName = config.getAttribute("name");
					// Only these two names are kept, and a later duplicate overwrites an earlier
					// one.
					if(configName.equals("ADSBackupArchivePassword") || configName.equals("CryptTag"))
					{
						props.put(configName, config.getAttribute("value"));
					}
				}
				// The CryptTag from the same file is the key used to decrypt the archive password.
				String cryptTag = props.getProperty("CryptTag");
				if(props.containsKey("ADSBackupArchivePassword")) {
					// passwordFromConfig is set only when an archive password exists;
					// validateAndRestoreDB uses its presence to choose the fallback.
					props.setProperty("passwordFromConfig", decrypt(props.getProperty("ADSBackupArchivePassword"),cryptTag));
					logger.log(Level.INFO, "Backup file password fetched successfully from "+customerConfigPath);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e instanceof NullPointerException ? "NullPointerException exception occurred inside parseCustomerConfig" : e.getMessage(), e);
			ConsoleOut.println("\nAn unknown error has occurred while restoring database. Please contact support.");
			System.exit(1);
		}
		return props;
	}

	/**
	 * This method is to decrypt the backup archive password taken from customer-config.xml.
	 * @param crypt - encrypted password
	 * @param cryptTag - cryptTag value
	 * @return decrypted password
	 */
	private static String decrypt(String crypt,String cryptTag) {
		// Each call makes a new AES-256 helper and uses the CryptTag from the given
		// customer-config.xml, which may come from another installation.
		EnDecryptAES256Impl  enDecryptAES256 = new EnDecryptAES256Impl();
		return enDecryptAES256.decrypt(crypt, cryptTag);
	}

	private static void printUsage() {
		// Printed for argument errors and for a default-password mismatch, in each case before
		// exiting.
		com.adventnet.mfw.ConsoleOut.println("");
		com.adventnet.mfw.ConsoleOut.println("Usage: resotoreDb.bat -f [-p] [-c] ");
		com.adventnet.mfw.ConsoleOut.println("");
		com.adventnet.mfw.ConsoleOut.println("Options:");
		com.adventnet.mfw.ConsoleOut.println("\t-f\tBackup File Path");
		com.adventnet.mfw.ConsoleOut.println("\t-p\tPassword for the backup file. If not specified, default password will be used.");
		com.adventnet.mfw.ConsoleOut.println("\t-c\tcustomer-config.xml file path. It is mandatory when backup is taken from another instance other than the current installation.");
	}
	
	private static Properties getCurrentBuildProperties() throws Exception {
		// Reads conf/product.conf under the server.home system property.
		File   file       = new File(System.getProperty("server.home") + File.separator +  "conf" + File.separator + "product.conf");
		Properties properties = new Properties();
		properties.load(new FileInputStream(file));
        // Copies the build number and name to the keys compared with the backup's version.
        // setProperty throws NullPointerException if either source key is missing, which ends in
        // the generic restore error.
        properties.setProperty("versionNo", properties.getProperty("product.build_number"));
        properties.setProperty("productName", properties.getProperty("product.name"));
		return properties;
	}
}
