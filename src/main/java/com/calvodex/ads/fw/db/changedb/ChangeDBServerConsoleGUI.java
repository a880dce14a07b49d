/*
 * Runs a console wizard that moves the product to another database server, or hands off to the
 * graphical wizard in ChangeDBServerGUI. main removes a trailing bundled-option flag from the
 * arguments and then picks a path: the console wizard (update), or the GUI with or without the
 * existing-database mode. update asks for the target server type and its connection details and
 * collects them in the shared static dbDetails. It then checks that the server is reachable and of
 * a supported version, creates or checks the database and may take a backup. After that it either
 * passes everything to ChangeDBServer.main for a data migration or writes the configuration
 * directly. The "Migration" property is set to "Started" before either path, and the shutdown hook
 * reads it to clean up if the process ends before it changes.
 */
package com.calvodex.ads.fw.db.changedb;

import com.adventnet.mfw.StopDB;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All state is static and shared by main, update, the shutdown hook and updateDBProperties, so
 * each process runs the wizard once.
 */
public class ChangeDBServerConsoleGUI {

	/**
	 * Comes from the bundled database properties or a console prompt; updateDBProperties copies it
	 * into SUPERUSER_PASS only when a super user password is required.
	 */
	public static String superUserPassword = null;

	/**
	 * Set from the last program argument; it is one of the conditions for offering the "Setup
	 * Bundled POSTGRES Server" menu entry.
	 */
	public static boolean isBundledEnabled = false;
	/**
	 * Set by --config; it skips the migration-type prompt, accepts an existing database and forces
	 * MIGRATE_DATA to false.
	 */
	public static boolean allowToConfigureExistingDB = false;
	/**
	 * Set to true by update; the shutdown hook reads it through isConsole() and skips stopping the
	 * GUI loading process in console runs.
	 */
	public static boolean isConsole = false;

	private static ADSResourceBundle rb = null;
	/**
	 * Holds String keys and values gathered by the wizard; it is later serialized to JSON for
	 * ChangeDBServer.main or passed to updateDBConfigFile.
	 */
	private static Properties dbDetails = new Properties();
	private static String osName = System.getProperty("os.name");
	/**
	 * Controls whether the MSSQL option is offered and whether .bat or .sh scripts are run.
	 */
	private static boolean isWindows = osName.toLowerCase().contains("windows");
	public static String serverDir = System.getProperty("server.home");
	public static PrintStream out = System.out;
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * The last argument must always be present as the bundled flag; with an empty array,
	 * args[args.length - 1] throws before any other check.
	 */
	public static void main(String[] args) throws Exception {
		CommonUtil.intializeCacheRepository();
		LogManager.getLogManager().reset();
		rb = I18N.getSystemInstance().getSystemBundle();
		// Defaults to false, so only a choice of Windows Authentication for MSSQL makes later
		// parseBoolean calls on it true.
		dbDetails.put("IS_WIN_AUTH", "false");
		// The last argument tells whether the bundled postgres option is enabled
		if ("true".equals(args[(args.length - 1)].trim())) {
			isBundledEnabled = true;
		}
		// Drops the flag so the checks below see only user options, e.g.
		// ["--console","--config","true"] sets isBundledEnabled and leaves
		// ["--console","--config"], which runs the console wizard in existing-database mode.
		args = Arrays.copyOf(args, args.length - 1);
		// The console path accepts one or two arguments; a second argument other than --config is
		// ignored.
		if ((args.length > 0) && (args.length <= 2) && "--console".equals(args[0].trim())) {
			if (!HAHandler.isHAEnabled()) {
				if ((args.length == 2) && "--config".equals(args[1].trim())) {
					allowToConfigureExistingDB = true;
				}
				ChangeDBServerConsoleGUI.update();
			} else {
				ChangeDBServerConsoleGUI.out
						.println("High availability setup must be disabled before you can change the database.");
			}
			// Exits whatever update returned; the exit runs any registered shutdown hook,
			// including the one from setShutdownHook.
			System.exit(0);

		} else if ((args.length == 1) && "--config".equals(args[0].trim())) {
			if (!HAHandler.isHAEnabled()) {
				allowToConfigureExistingDB = true;
				ChangeDBServerGUI.main(args);
			} else {
				ChangeDBServerConsoleGUI.out.println("High availability setup is already enabled.");
			}
		} else {
			// Any other combination, including no arguments left after removing the flag, opens
			// the GUI.
			ChangeDBServerGUI.main(args);
		}

	}

	/**
	 * Registered only on the data-migration path just before ChangeDBServer.main. On JVM exit it
	 * cleans up only if the Migration property still reads "Started", which means no result was
	 * recorded. It stops a built-in MySQL server, runs the bundled stop script with the chosen
	 * port, stops the GUI loading process outside console mode and deletes the migration file.
	 */
	protected static void setShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				if ((ChangeDBMigrationAlert.getMigrationProperties("Migration")
						.equals("Started"))) {
					logger.log(Level.WARNING, "Migration stopped abruptly.");
					try {
						if (DBUtil.isBuiltInDB()) {
							if ("mysql".equals(CommonUtil.getDBServerName())) {
								StopDB.stopDBServer();
							}
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occured while stopping database: ", e);
					}
					// Runs whether or not the built-in MySQL stop succeeded or threw, because the
					// exception above is only logged.
					ProcessUtil.executeAdsfScriptFile("StopBundledDB" + (CommonUtil.isWindows() ? ".bat" : ".sh"),
							dbDetails.getProperty("PORT"), false);
					if (!isConsole()) {
						ChangeDBHandler.stopDBMigration("DBMigrationLoadingGUIPID");
					}
					ChangeDBMigrationAlert.deleteMigrationFile();
				}
			}
		}));
	}
	protected static void update() throws Exception {
		LoggerUtil.initLog("changedbserver");
		dbDetails.put("MIGRATE_DATA", "true");
		boolean migrationCompleted = false;
		// Set before any other step so the shutdown hook sees console mode for the whole run.
		isConsole=true;
		try {
			// Refuses to start while another migration is active.
			if (ChangeDBMigrationAlert.isActiveMigrationRunning()) {
				out.println("Migration process is already running.");
				return;
			}
			PersistenceInitializer.loadPersistenceConfigurations();
			File logFile = new File(serverDir + File.separator + "logs");
			if (!logFile.exists()) {
				logFile.mkdir();
			}
			logger.info("************************************************************");
			logger.info("		 DB Server Setup wizard Error Log");
			logger.info("************************************************************");
			logger.info("");
			// The console is used only for password prompts so they are not echoed;
			// System.console() returns null when there is no interactive terminal.
			Console console = System.console();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

			out.println();
			out.println("************************************************************");
			out.println("		 DB Server Setup wizard");
			out.println("************************************************************");
			out.println("");
			if (allowToConfigureExistingDB) {
				out.println("NOTE: Configuring the product with database");
			} else {
				out.println("NOTE: Kindly fill the credentials required for migration");
			}
			out.println("");
			boolean mysqlServer = "mysql".equals(CommonUtil.getDBServerName());

			// Menu entries are added conditionally, so option numbers shift: on Windows with MySQL
			// current, bundled enabled and no --config, 1) POSTGRES, 2) Bundled, 3) MSSQL, 4)
			// MYSQL, 5) Quit.
			ArrayList<Object> list = new ArrayList<>();
			list.add("Setup POSTGRES Server");
			// Bundled Postgres is offered only when the current server is MySQL or not built in,
			// --config was not given and the bundled flag is true.
			if ((mysqlServer || !(DBUtil.isBuiltInDB())) && !allowToConfigureExistingDB && isBundledEnabled) {
				list.add("Setup Bundled POSTGRES Server");
			}
			if (isWindows) {
				list.add("Setup MSSQL Server");
			}
			if (mysqlServer) {
				list.add("Setup MYSQL Server");
			}
			for (int i = 0; i < list.size(); i++) {
				out.println(("\t" + (i + 1) + ") " + list.get(i)));
			}
			// Quit is numbered list.size()+1 and has no list entry; the range check below treats
			// it as an exit.
			out.println(("\t" + (list.size() + 1) + ") Quit"));
			out.print("Enter the option: ");
			String command = in.readLine();
			// End of input (null) defaults to option 1, Postgres; non-numeric input throws
			// NumberFormatException, which the outer catch only logs.
			int selected = 1;
			if (command != null) {
				selected = Integer.parseInt(command.trim());
			}
			// Quit or any out-of-range number returns, and the finally block has nothing to stop.
			if ((selected < 1) || (selected > list.size())) {
				logger.info(MessageFormat.format("Exit [selecting option {0}]", (list.size())));
				return;
			}
			// Maps the number back to its label; the final else covers MSSQL because it is the
			// only other label.
			command = (String) list.get(selected - 1);
			if ("Setup POSTGRES Server".equals(command)) {
				dbDetails.put("DESTINATION_DB", "postgres");
			} else if ("Setup Bundled POSTGRES Server".equals(command)) {
				dbDetails.put("DESTINATION_DB", "bundledPostgres");
			} else if ("Setup MYSQL Server".equals(command)) {
				dbDetails.put("DESTINATION_DB", "mysql");
			} else {
				dbDetails.put("DESTINATION_DB", "mssql");
			}
			out.println("");
			String authType = "";
			String migrateType = "";
			if ("mssql".equals(dbDetails.getProperty("DESTINATION_DB"))) {
				// The MSSQL path continues only when the BCP file check returns exactly "BCP OK".
				String alertMsg = ChangeDBHandler.checkBCPFiles();
				out.println("Configuration of MsSql DataBase\n");
				if (!"BCP OK".equals(alertMsg)) {
					out.println("WARNING: " + alertMsg);
					return;
				}
				out.print("	Host Name : ");
				dbDetails.put("HOST", in.readLine());
				out.print("	Instance Name : ");
				dbDetails.put("INSTANCE_NAME", in.readLine().toUpperCase());
				out.print("	Port : ");
				dbDetails.put("PORT", in.readLine());
				out.print("	Database Name : ");
				dbDetails.put("DB_NAME", in.readLine());
				out.println("\nSQL Authentication type");
				out.println("	 1) Windows Authentication");
				out.println("	 2) SQL Server Authentication");
				out.print("		Go to [1/2] : ");
				// authType is reused for the authentication choice and then for the SSL choice;
				// anything other than "1" means SQL Server Authentication.
				authType = in.readLine();
				if (authType != null) {
					authType = authType.trim();
				}
				// Windows Authentication also asks for a domain; user name and password are asked
				// for in both modes.
				if ("1".equals(authType)) {
					dbDetails.put("IS_WIN_AUTH", "true");
					out.print("	Domain Name : ");
					dbDetails.put("DOMAIN", in.readLine().trim());
				}
				out.print("	User Name : ");
				dbDetails.put("USERNAME", in.readLine());
				out.print("	Password : ");
				char[] consolePassword = console.readPassword();
				dbDetails.put("PASSWORD", String.valueOf(consolePassword));

				out.println("	 1) SSL connection");
				out.println("	 2) Skip");
				out.print("		Go to [1/2] : ");
				authType = in.readLine();
				if (authType != null) {
					authType = authType.trim();
				}
				if ("1".equals(authType)) {
					// The SSL choice goes into a JVM system property, not into dbDetails.
					System.setProperty("isSSLConnection", String.valueOf(true));
				} else {
					System.setProperty("isSSLConnection", String.valueOf(false));
				}
			} else {

				if ("mysql".equals(dbDetails.getProperty("DESTINATION_DB"))) {
					out.println("Configuration of MySql DataBase\n");
					out.print("	Host Name : ");
					dbDetails.put("HOST", in.readLine());
					out.print("	Port : ");
					dbDetails.put("PORT", in.readLine());
					out.print("	Database Name : ");
					dbDetails.put("DB_NAME", in.readLine());
					out.print("	User Name : ");
					dbDetails.put("USERNAME", in.readLine());
					out.print("	Password : ");
					char[] consolePassword = console.readPassword();
					dbDetails.put("PASSWORD", String.valueOf(consolePassword));
				} else if ("bundledPostgres"
						.equals(dbDetails.getProperty("DESTINATION_DB"))) {
					// IS_BUNDLED is set only on this path; elsewhere parseBoolean of the missing
					// key gives false.
					dbDetails.put("IS_BUNDLED", "true");
					String status = ChangeDBServer
							.checkAndDownloadPgsqlFolder(Boolean.parseBoolean((String) dbDetails.get("IS_BUNDLED")));
					if (!("true".equals(status))) {
						out.println("----------------------------");
						out.println("WARNING: " + status);
						out.println("----------------------------");
						return;
					}
					// Host, credentials and database name come from the bundled properties; the
					// user may override only the port, and the new port is saved to the bundled
					// settings only when input is non-empty.
					JSONObject bundleProp = ChangeDBHandler.getBundledDBProperties();
					dbDetails.put("HOST", bundleProp.getString("host"));
					dbDetails.put("PORT", bundleProp.getString("port"));
					dbDetails.put("USERNAME", bundleProp.getString("username"));
					dbDetails.put("PASSWORD", bundleProp.getString("password"));
					dbDetails.put("DB_NAME", bundleProp.getString("dbname").toLowerCase());
					superUserPassword = bundleProp.getString("superuser_pass");
					out.println("Configuration of Bundled Postgres DataBase\n");
					out.println("	Host Name : localhost");
					out.print("	Port (default " + dbDetails.getProperty("PORT") + "): ");
					String port = in.readLine();
					if (!StrUtil.isNullOrEmpty(port)) {
						dbDetails.put("PORT", port);
						ChangeDBHandler.updateBundledDBSettings("port", dbDetails.getProperty("PORT"));
					}
					// The bundled server is started before any check; the finally block stops it
					// again if the wizard does not reach completion.
					ChangeDBHandler.executeBundledDBScriptFile("StartBundledDB" + (isWindows ? ".bat" : ".sh"), false);
					// When the current database is built in, choosing the port its URL already
					// uses is rejected.
					if (DBUtil.isBuiltInDB()) {
						URI connectionURI = ChangeDBHandler.getDBUrlProperties("url");
						if (Integer.toString(connectionURI.getPort()).equals(dbDetails.getProperty("PORT"))) {
							out.println("----------------------------");
							out.println("Existing port is in use, kindly use different port");
							out.println("----------------------------");
							return;
						}
					}
					String dbUrl = ChangeDBServer.getConnectionURL("postgres", dbDetails.getProperty("HOST"),
							dbDetails.getProperty("PORT"), false, null, null);
					// The first check connects as the "postgres" super user with the stored
					// password; an authentication failure leads to a prompt for the password, and
					// any other failure ends the wizard.
					String running = ChangeDBServer.isDBServerRunning(
							Boolean.parseBoolean((String) dbDetails.get("IS_BUNDLED"))
									? "postgres"
									: dbDetails.getProperty("DESTINATION_DB"),
							dbDetails.getProperty("HOST"), dbDetails.getProperty("PORT"),
							Boolean.parseBoolean((String) dbDetails.get("IS_WIN_AUTH")),
							dbDetails.getProperty("DOMAIN"), "postgres", superUserPassword,
							dbDetails.getProperty("INSTANCE_NAME"));
					if (!"yes".equals(running)) {
						if (running.indexOf("Invalid username or password") != -1) {
							out.print("	Super user password : ");
							char[] consolePassword = console.readPassword();
							superUserPassword = String.valueOf(consolePassword);
						} else {
							out.println("----------------------------");
							out.println("WARNING: " + running.replaceAll("<br>", "\n\t"));
							out.println("----------------------------");
							return;
						}
						// The prompted password is saved to the bundled settings only after it has
						// been verified.
						if (!ChangeDBServer.checkDBPassword(dbUrl, "postgres", superUserPassword)) {
							out.println("----------------------------");
							out.println("Invalid super user password");
							out.println("----------------------------");
							return;
						}
						ChangeDBHandler.updateBundledDBSettings("superuser_pass", superUserPassword);
					}
					// When changePassword is set and the existing user check passes, the
					// application user's password is reset through the super user, and PASSWORD is
					// taken again from the bundled properties.
					if (bundleProp.getBoolean("changePassword")
							&& ChangeDBServer.checkExistingUser(dbUrl, "postgres", superUserPassword)) {
						ChangeDBServer.changePostgresPassword(dbUrl, "postgres", superUserPassword,
								dbDetails.getProperty("USERNAME"));
						dbDetails.put("PASSWORD", bundleProp.getString("password"));
					}
					// On failure the wizard shows a GUI prompt, runs the stop script and calls
					// System.exit, so the finally block below does not run.
					try {
						ChangeDBServer.createPostgresUser(dbUrl, "postgres", superUserPassword,
								dbDetails.getProperty("USERNAME"), dbDetails.getProperty("PASSWORD"));
						ChangeDBServer.dropExistingDB(dbUrl, dbDetails.getProperty("USERNAME"),
								dbDetails.getProperty("PASSWORD"));
					} catch (Exception e) {
						out.println(e.getMessage());
						logger.log(Level.SEVERE, e.getMessage(), e);
						ChangeDBMigrationAlert.GUIMessagePrompt(rb.getString("ads.system.changedb.pgsql_bundle_preconfig_fail"),
								ChangeDBMigrationAlert.getGUITitle(), true);
						ChangeDBHandler.executeBundledDBScriptFile("StopBundledDB" + (isWindows ? ".bat" : ".sh"), true);
						System.exit(0);
					}
				} else {
					String status = ChangeDBServer
							.checkAndDownloadPgsqlFolder(Boolean.parseBoolean((String) dbDetails.get("IS_BUNDLED")));
					if (!("true".equals(status))) {
						out.println("----------------------------");
						out.println("WARNING: " + status);
						out.println("----------------------------");
						return;
					}
					out.println("Configuration of Postgres DataBase\n");
					out.print("	Host Name : ");
					dbDetails.put("HOST", in.readLine());
					out.print("	Port : ");
					dbDetails.put("PORT", in.readLine());
					out.print("	Database Name : ");
					// The Postgres database name is lower-cased, as on the bundled path.
					dbDetails.put("DB_NAME", in.readLine().toLowerCase());
					out.print("	User Name : ");
					dbDetails.put("USERNAME", in.readLine());
					out.print("	Password : ");
					char[] consolePassword = console.readPassword();
					dbDetails.put("PASSWORD", String.valueOf(consolePassword));
				}
			}
			// Asked only outside --config mode; any answer other than "2" keeps data migration on.
			if (!allowToConfigureExistingDB) {
				out.println("\nMigration options:");
				out.println("	 1) Migrate with data");
				out.println("	 2) Migrate without data");
				out.print("		Go to [1/2] : ");
				migrateType = in.readLine();
				if (migrateType != null) {
					migrateType = migrateType.trim();
				}
			}
			out.println("Going to check & start DB Server");
			// The second check uses the application credentials; for bundled setups the server
			// type passed is "postgres".
			String running = ChangeDBServer.isDBServerRunning(
					Boolean.parseBoolean((String) dbDetails.get("IS_BUNDLED"))
							? "postgres"
							: dbDetails.getProperty("DESTINATION_DB"),
					dbDetails.getProperty("HOST"), dbDetails.getProperty("PORT"),
					Boolean.parseBoolean((String) dbDetails.get("IS_WIN_AUTH")),
					dbDetails.getProperty("DOMAIN"), dbDetails.getProperty("USERNAME"),
					dbDetails.getProperty("PASSWORD"),
					dbDetails.getProperty("INSTANCE_NAME"));
			if (!"yes".equals(running)) {
				out.println("");
				out.println("DB Server status : [ Not Available ]");
				out.println("----------------------------");
				out.println("WARNING: " + running.replaceAll("<br>", "\n\t"));
				out.println("----------------------------");
				return;
			}
			out.println("");
			out.println("DB Server status : [ Available ]");

			if (!ChangeDBHandler.versionCheck(dbDetails.getProperty("DESTINATION_DB"),
					dbDetails.getProperty("HOST"), dbDetails.getProperty("PORT"),
					Boolean.parseBoolean((String) dbDetails.get("IS_WIN_AUTH")),
					dbDetails.getProperty("USERNAME"), dbDetails.getProperty("PASSWORD"))) {
				out.println("----------------------------");
				out.println("WARNING: "
						+ MessageFormat.format("This version of {0} is not supported. Kindly check the {1} help document.",
								dbDetails.getProperty("DESTINATION_DB"), CommonUtil.getProductName()));
				out.println("----------------------------");
				return;
			}
			logger.info("Setting up " + dbDetails.getProperty("DESTINATION_DB") + " Server");
			if (allowToConfigureExistingDB) {
				out.println("------Checking Database------");
			} else {
				out.println("------Creating Database------");
			}
			out.println("------------------------------");
			String alert = ChangeDBServer.createDB(dbDetails.getProperty("DESTINATION_DB"),
					dbDetails.getProperty("HOST"), dbDetails.getProperty("PORT"),
					dbDetails.getProperty("DB_NAME"),
					Boolean.parseBoolean((String) dbDetails.get("IS_WIN_AUTH")),
					dbDetails.getProperty("DOMAIN"),
					dbDetails.getProperty("USERNAME"), dbDetails.getProperty("PASSWORD"),
					dbDetails.getProperty("INSTANCE_NAME"));
			// An existing database is detected by the alert text: "database" matched
			// case-insensitively together with "already exist". Any other alert takes the created
			// branch.
			if ((alert.toLowerCase().indexOf("database") != -1) && (alert.indexOf("already exist") != -1)) {
				if (!allowToConfigureExistingDB) {
					out.println("WARNING: " + MessageFormat.format("Database {0} already exists, Please give a different name",
							dbDetails.getProperty("DB_NAME")));
					return;
				} else {
					out.println(MessageFormat.format("Database {0} exists", (dbDetails.getProperty("DB_NAME"))));
				}
			} else {
				out.println("Database successfully created!");
				logger.info((dbDetails.getProperty("DESTINATION_DB").toUpperCase())
						+ " Sever configuration is added successfully.");
			}
			out.println("------------------------------");
			// No data is migrated when the user chose option 2 or when running in --config mode.
			if (("2".equals(migrateType)) || allowToConfigureExistingDB) {
				dbDetails.put("MIGRATE_DATA", "false");
			}
			// The backup is taken only if the product has started before, and it is skipped when
			// the SKIP_MIGRATION_BACKUP product parameter is true.
			if (!StartupUtil.isFirstTimeStartup()) {
				if (!CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(),
						"SKIP_MIGRATION_BACKUP")) {
					out.println("Backup initiated...");
					ChangeDBHandler.backupDB();
					ChangeDBHandler.backupFiles();
					out.println("Backup completed.");
				}
				// Without data migration, if SSL and keystore encryption are both enabled, the
				// keystore macro is removed and encryption is marked off.
				if (!(Boolean.parseBoolean((String) dbDetails.get("MIGRATE_DATA")))) {
					SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
					if (sslImpl.isSSLEnabled(true) && sslImpl.isKeystoreEncryptionEnabled()) {
						sslImpl.removeKeystoreMacro();
						sslImpl.setKeystoreEncryptionStatus(false);
						sslImpl.setKeystoreMacroRemoveStatus(true);
					}
				}
			} else {
				out.println("Product has not started so DB backup skipped.");
			}
			// Set before both paths; while it stays "Started", the shutdown hook treats exit as an
			// abrupt stop.
			ChangeDBMigrationAlert.setMigrationProperties("Migration", "Started");
			// The data path registers the hook, finalizes properties and passes serverDir plus the
			// JSON of dbDetails to ChangeDBServer.main; the result is read back from the Migration
			// property below.
			if (Boolean.parseBoolean((String) dbDetails.get("MIGRATE_DATA"))) {
				setShutdownHook();
				updateDBProperties();
				String[] args = { serverDir, JSONUtil.getJSONString(dbDetails) };
				ChangeDBServer.main(args);
			} else {
				// The no-data path writes the configuration and the reinitialize file itself and
				// marks the migration "Success" directly.
				out.println("Configuring the database");
				updateDBProperties();
				ChangeDBServer.updateDBConfigFile(dbDetails);
				ChangeDBServer.createReInitializeFile();
				ChangeDBMigrationAlert.setMigrationProperties("Migration", "Success");
				File restoreStarted = new File(serverDir + File.separator + "bin" + File.separator + "restore_started");
				if (restoreStarted.exists()) {
					if (restoreStarted.delete()) {
						out.println("\nrestore_started file removed successfully");
					}
				}
				out.println("\nConfiguration completed");
			}
			// Set even when the data migration reports failure; it keeps the finally block from
			// stopping the bundled server.
			migrationCompleted = true;

			// Default message for the no-data path; the data path replaces it according to the
			// Migration property.
			String status = "Please restart the product for the changes to take effect.";
			if (Boolean.parseBoolean((String) dbDetails.get("MIGRATE_DATA"))) {
				if ((ChangeDBMigrationAlert.getMigrationProperties("Migration"))
						.equals("Success")) {
					status = "Migration completed. Please wait for the product to start.";
				} else {
					status = "Migration failed. Please contact the support team. Email: "
							+ rb.getString("ads.common.text.email");
				}
			}
			out.println("----------------------------");
			out.println(status);
			out.println("----------------------------");
		} catch (Exception e) {
			// Errors are only logged here; the console user sees no message.
			logger.log(Level.WARNING, "Exception while migrating db in console: ", e);
		} finally {
			// Stops the bundled server on any early return or exception after IS_BUNDLED was set,
			// unless migrationCompleted is true.
			if ((Boolean.parseBoolean((String) dbDetails.get("IS_BUNDLED")) && !(migrationCompleted))) {
				ChangeDBHandler.executeBundledDBScriptFile("StopBundledDB" + (isWindows ? ".bat" : ".sh"), false);
			}
		}
	}

	/**
	 * Rewrites DESTINATION_DB from "bundledPostgres" to "postgres", so it runs after all checks
	 * that depend on the original value. A super user password is required when the setup is
	 * bundled and at least one of three holds: isSuperPassRequired, no data migration, or FIPS
	 * mode. For example, bundled with MIGRATE_DATA true, no requirement and FIPS off gives
	 * "false".
	 */
	public static void updateDBProperties() {
		dbDetails.put("DESTINATION_DB",
				(Boolean.parseBoolean((String) dbDetails.get("IS_BUNDLED")))
						? "postgres"
						: dbDetails.getProperty("DESTINATION_DB"));
		Boolean isBundledDBMigration = (Boolean.parseBoolean(dbDetails.getProperty("IS_BUNDLED")));
		Boolean isSuperUserPasswordRequired = ((ChangeDBMigrationAlert.isSuperPassRequired()) || !(Boolean.parseBoolean(dbDetails
				.getProperty("MIGRATE_DATA"))));
		if ((isBundledDBMigration)
				&& ((isSuperUserPasswordRequired) || (CommonUtil.isFIPSModeEnabled()))) {
			dbDetails.put("IS_SUPERPASS_REQUIRED", "true");
			dbDetails.put("SUPERUSER_PASS", superUserPassword);
		} else {
			dbDetails.put("IS_SUPERPASS_REQUIRED", "false");
		}
	}
	protected static boolean isAllowToConfigureExistingDB() {
		return allowToConfigureExistingDB;
	}
	protected static boolean isConsole() {
		return isConsole;
	}
}
