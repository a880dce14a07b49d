/*
 * Runs a PostgreSQL database migration as a patch processing step: install runs an upgrade and
 * revert runs a downgrade. Both first call initialize, which builds a MigrationConfig from
 * persistence-configurations.xml, database_params.conf and the patch properties, then pass it to
 * PostgreSQLMigration for prepare and migrate, and call cleanup if an exception is thrown.
 * initialize also sets the static serverHome and the startDBServer field, which install and
 * printenv read later, so it must run before them. After a successful install, a scheduled task
 * can be stored that points at the old pgsql directory. Both entry points return 1 on success or
 * skip and 9 on failure.
 */
package com.zoho.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.postgres.archive.Archiver;
import com.zoho.postgres.archive.DefaultArchiver;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.DBHandler;
import com.zoho.postgres.migrate.DumpMigration;
import com.zoho.postgres.migrate.InstalledDBMigration;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationType;
import com.zoho.postgres.migrate.MigrationUtil;
import com.zoho.postgres.migrate.PGMigrate;
import com.zoho.postgres.migrate.PostgreSQLMigration;
import com.zoho.postgres.migrate.PostgreSQLSanity;
import com.zoho.postgres.migrate.SchemaProvider;
import com.zoho.postgres.migrate.SkipTableHandler;
import com.zoho.postgres.password.PasswordProvider;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Post processor for PostgreSQL migration.
 */
public class PostgresPostProcessor implements PrePostProcessInterface {

	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(PostgresPostProcessor.class.getName());

	/**
	 * Name of the task that will be added to remove the old pgsql directory.
	 */
	protected static final String POST_MIGRATION_TASK = "PostgresPostMigrationTask";

	/**
	 * Name of the variable that would hold the old pgsql path.
	 */
	protected static final String PG_PATH_VARIABLE = "PGPATH";

	/** PPM upgrade notifier. */
	PPMUpgradeNotifier ppmUpgradeNotifier;

	/** Property key telling whether to ignore DBHA actions. */
	private static final String IGNORE_DB_HA_ACTIONS = "ignore_DBHA_Actions";
	
	/**
	 * Source DB type property name.
	 */
	private static final String SOURCE_DB_TYPE = "sourceDBType";

	/**
	 * Stored by initialize in the patch properties under SOURCE_DB_TYPE, so install and revert can
	 * tell whether skip.migration.nopgsql applies.
	 */
	private enum DBType {
		POSTGRES, OTHERS
	}

	/**
	 * A context of 1 builds an UPGRADE config with a build archive, modified configurations and
	 * the handlers used only for upgrades; any other value builds a DOWNGRADE config. The
	 * properties object is changed in place (auth mode, ext.conf.files, sourceDBType), and callers
	 * read those changes afterwards.
	 */
	public MigrationConfig initialize(final Properties properties, final int context) throws Exception {
		try {
			System.setProperty("stopscript", "false");
			UpdateManagerUtil.init(properties);
			// serverHome is static, so this assignment is what install, printenv and every path
			// below rely on.
			serverHome = new File(UpdateManagerUtil.getServerDir());
			PersistenceInitializer.loadPersistenceConfigurations();
			PersistenceInitializer.loadDBParams();
			ppmUpgradeNotifier = new PPMUpgradeNotifier(Boolean.parseBoolean(properties.getProperty("mode")));

			// default values
			Path confFilePath = Paths.get(serverHome.getPath(), "conf", "Persistence", "persistence-configurations.xml");
			// db.home defaults to serverHome/pgsql; a configured path whose canonical form does
			// not end in "pgsql" is replaced by that default, e.g. /data/db becomes
			// <serverHome>/pgsql.
			File dbHome = Paths.get(Configuration.getString("db.home", Paths.get(serverHome.getPath(), "pgsql").toString())).toFile();
			dbHome = dbHome.getCanonicalPath().endsWith("pgsql") ? dbHome : Paths.get(serverHome.getPath(), "pgsql").toFile();

			// Get values from  persistence-configurations.xml
			ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
			dbName = cp.getConfigurationValue("DBName");
			startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));

			// The adapter configuration properties are cloned so the later putAll does not change
			// the shared object; entries from database_params.conf then override keys with the
			// same name.
			Properties srcDbParams = PersistenceInitializer.getDBProps(Paths.get(serverHome.getPath(),"conf","database_params.conf").toString());
			String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
			Properties configurationProps = PersistenceInitializer.getConfigurationProps(adapterType);
			Properties dbProps = new Properties();
			if(configurationProps != null){
				dbProps = (Properties) configurationProps.clone();
			}
			dbProps.putAll(srcDbParams);
			if (HAHelper.isDataBaseHAEnabled()) {
				// A Boolean true, not a String, is stored, and it happens before the adapter is
				// created so the adapter receives it.
				dbProps.put(IGNORE_DB_HA_ACTIONS, true);
			}
			
			DBAdapter srcDbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
			srcDbAdapter.initialize(dbProps);

			// The "context" used here is the string property, not the int parameter, e.g.
			// patchversion "2" and context "a" give <serverHome>/Patch/2/a/PostInstall.
			Path backUpDir = Paths.get(serverHome.getAbsolutePath(), "Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "PostInstall");
			Path zipFilePath = Paths.get(backUpDir.toString(),"pgsql_patch", getZipFileName());
			if (!zipFilePath.toFile().exists()) {
				// String.replace changes every ".7z" in the full path, not only the extension,
				// when falling back to the .zip archive.
				zipFilePath = Paths.get(zipFilePath.toString().replace(".7z", ".zip"));
			}

			// Defaults to 10; a non-numeric value throws NumberFormatException, which the outer
			// catch logs and rethrows.
			int pgFolderMoveRetriesCount = Integer.parseInt(properties.getProperty("move.retries", "10"));

			// Only fills a missing value: first from the database properties, otherwise "md5".
			if (properties.getProperty("db.default.authmode") == null) {
				properties.setProperty("db.default.authmode", dbProps.getProperty("db.default.authmode", "md5"));
			}

			String extConfFiles = properties.getProperty("ext.conf.files");
			// Puts postgres_ext.conf first and trims the others, e.g. "a.conf, b.conf" becomes
			// "postgres_ext.conf,a.conf,b.conf"; a null property is left as it is.
			if (extConfFiles != null && !extConfFiles.contains("postgres_ext.conf")) {
				String[] files = extConfFiles.split(",");
				if (Arrays.stream(files).map(String::trim).noneMatch(val -> val.equals("postgres_ext.conf"))) {
					StringJoiner stringJoiner = new StringJoiner(",");
					stringJoiner.add("postgres_ext.conf");
					for (String file : files) {
						stringJoiner.add(file.trim());
					}
					properties.setProperty("ext.conf.files", stringJoiner.toString());
				}
			}
			// The default handler follows startDBServer: DumpMigration for a server started by the
			// product, InstalledDBMigration otherwise; the blocks below may replace it.
			MigrationConfig.Builder builder = new MigrationConfig.Builder(dbProps)
			                                      .setMoveDirectoryRetries(pgFolderMoveRetriesCount)
			                                      .setMigrationNotifier(ppmUpgradeNotifier)
			                                      .setOptionalProperties(properties)
			                                      .setMigrationHandler(startDBServer ? DumpMigration.class.getName() : InstalledDBMigration.class.getName());

			if (startDBServer) {
				// Every pluggable class in this method is loaded through the thread context class
				// loader and created with its no-argument constructor, so it needs a public no-arg
				// constructor and the expected interface or the cast fails.
				if (properties.getProperty("bundled.db.migration.handler") != null && !properties.getProperty("bundled.db.migration.handler").isEmpty())
					builder = builder.setMigrationHandler((PGMigrate) Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("bundled.db.migration.handler")).newInstance());

				if (properties.getProperty("bundled.db.fallback.migration.handlers") != null && !properties.getProperty("bundled.db.fallback.migration.handlers").isEmpty()) {
					// Fallback handlers are added in list order and entries are not trimmed, so
					// the comma-separated list must not contain spaces.
					for (String fallBackMigrationHandler : properties.getProperty("bundled.db.fallback.migration.handlers").split(",")) {
						builder = builder.addFallbackMigrationHandler((PGMigrate) Thread.currentThread().getContextClassLoader().loadClass(fallBackMigrationHandler).newInstance());
					}
				}
			} else {
				// For an installed database the handler is given as a class name string rather
				// than as an instance.
				if (properties.getProperty("installed.db.migration.handler") != null && !properties.getProperty("installed.db.migration.handler").isEmpty())
					builder = builder.setMigrationHandler(properties.getProperty("installed.db.migration.handler"));
			}

			if (properties.getProperty("skip.table.handler") != null && !properties.getProperty("skip.table.handler").isEmpty())
				builder = builder.setSkipTableHandler((SkipTableHandler) Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("skip.table.handler")).newInstance());

			// Defaults to 20 parallel jobs.
			int noOfJobs = Integer.parseInt(properties.getProperty("migration.job.count", "20"));
			builder.setJobCount(noOfJobs);
			if (properties.getProperty("schema.provider") != null && !properties.getProperty("schema.provider").isEmpty())
				builder = builder.setSchemaProvider((SchemaProvider) Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("schema.provider")).newInstance());

			if (properties.getProperty("disable.ssl") != null && !properties.getProperty("disable.ssl").isEmpty())
				builder = builder.setDisableSSL(Boolean.parseBoolean(properties.getProperty("disable.ssl")));

			if (properties.getProperty("minimum.version") != null && !properties.getProperty("minimum.version").isEmpty())
				builder = builder.setMinimumVersion(properties.getProperty("minimum.version"));

			if (properties.getProperty("old.db.handler") != null && !properties.getProperty("old.db.handler").isEmpty()) {
				// Each comma-separated entry becomes its own handler, added in the order listed;
				// the same rule applies to new.db.handler below.
				for (String oldDBHandler : properties.getProperty("old.db.handler").split(",")) {
					builder.addOldDBHandler((DBHandler) Thread.currentThread().getContextClassLoader().loadClass(oldDBHandler).newInstance());
				}
			}

			if (properties.getProperty("new.db.handler") != null && !properties.getProperty("new.db.handler").isEmpty()) {
				for (String newDBHandler : properties.getProperty("new.db.handler").split(",")) {
					builder.addNewDBHandler((DBHandler) Thread.currentThread().getContextClassLoader().loadClass(newDBHandler).newInstance());
				}
			}

			if (properties.getProperty("test.sanity") != null && !properties.getProperty("test.sanity").isEmpty())
				builder = builder.setTestSanity(Boolean.parseBoolean(properties.getProperty("test.sanity")));

			if (properties.getProperty("ignore.old.db.shutdown.state") != null && !properties.getProperty("ignore.old.db.shutdown.state").isEmpty())
				builder = builder.ignoreOldDBShutDownState(Boolean.parseBoolean(properties.getProperty("ignore.old.db.shutdown.state")));

			// An archiver is always given to the builder, the DefaultArchiver when none is
			// configured, because its binary path is set right after build.
			if (properties.getProperty("archiver.class") != null && !properties.getProperty("archiver.class").isEmpty())
				builder = builder.setArchiver((Archiver) Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("archiver.class")).newInstance());
			else {
				builder.setArchiver((Archiver) Thread.currentThread().getContextClassLoader().loadClass(DefaultArchiver.class.getName()).newInstance());
			}

			if (properties.getProperty("password.provider") != null && !properties.getProperty("password.provider").isEmpty()) {
				PasswordProvider passwordProvider = (PasswordProvider) Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("password.provider")).newInstance();
				builder = builder.setPasswordProvider(passwordProvider);
			}

			if (properties.getProperty("sanity.tester") != null && !properties.getProperty("sanity.tester").isEmpty()) {
				builder = builder.setSanityTester((PostgreSQLSanity) Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("sanity.tester")).newInstance());
			}
			// Modified configurations, the configuration handler and the privilege handlers are
			// read only for upgrades.
			if (context == 1) {
				builder = builder.setModifiedConfigurations(getModifiedConfigurationList(properties));
				if (properties.getProperty("configuration.handler") != null && !properties.getProperty("configuration.handler").isEmpty()) {
					builder.setConfigurationHandler((Function) Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("configuration.handler")).newInstance());
				}

				if (properties.getProperty("privilege.handlers") != null && !properties.getProperty("privilege.handlers").isEmpty()) {
					for (String privilegeHandler : properties.getProperty("privilege.handlers").split(",")) {
						builder.addPrivilegeHandler((BiConsumer) Thread.currentThread().getContextClassLoader().loadClass(privilegeHandler).newInstance());
					}
				}

				// The backup location is <PostInstall>/pg_migrate; revert and the post-migration
				// task both look for pgsql_old inside it.
				builder = builder.setBackupLocation(Paths.get(backUpDir.toFile().getAbsolutePath(), "pg_migrate").toFile().getAbsolutePath())
				              .setBuildLocation(zipFilePath.toFile().getAbsolutePath())
				              .setMigrationType(MigrationType.UPGRADE)
				              .reuseDataDir(Boolean.parseBoolean(properties.getProperty("use.bundled.data.dir", "false")));
			} else {
				// A downgrade sets no build location and uses the same pg_migrate backup directory
				// the upgrade wrote.
				builder = builder.setBackupLocation(Paths.get(backUpDir.toFile().getAbsolutePath(), "pg_migrate").toFile().getAbsolutePath())
				              .setMigrationType(MigrationType.DOWNGRADE);
			}

			MigrationConfig upgradeConfig = builder.build();
			// The key depends on the OS, e.g. tools.7zip.lin.path on Linux; any OS other than
			// Windows or Linux uses the mac key.
			String archivePath = "tools.7zip." + (OSCheckUtil.isWindows() ? "win" : OSCheckUtil.isLinux() ? "lin" : "mac") + ".path";
			if (properties.getProperty(archivePath) != null) {
				upgradeConfig.getArchiver().setArchiverBinaryPath(Paths.get(properties.getProperty(archivePath)));
			} else {
				upgradeConfig.getArchiver().setArchiverBinaryPath(Paths.get(SevenZipUtils.get7zPath()));
			}

			// When the current database is not PostgreSQL, the source adapter is replaced by a
			// PostgreSQL adapter made from the "postgres" configuration with db.home pointing at
			// dbHome.
			if (!srcDbAdapter.getDBType().equalsIgnoreCase("postgres")) {
				// The enum object is stored with put, not setProperty, so install and revert read
				// it with get and compare with equals.
				properties.put(SOURCE_DB_TYPE, DBType.OTHERS);
				Properties pgDbProps = PersistenceInitializer.getConfigurationProps("postgres");
				pgDbProps = pgDbProps == null ? new Properties() : pgDbProps;
				pgDbProps.setProperty("db.home",dbHome.getAbsolutePath());
				DBAdapter postgresDBAdapter = PersistenceInitializer.createDBAdapter(pgDbProps);
				postgresDBAdapter.initialize(pgDbProps);
				upgradeConfig.setSrcDbAdapter(postgresDBAdapter);
			} else {
				properties.put(SOURCE_DB_TYPE, DBType.POSTGRES);
				upgradeConfig.setSrcDbAdapter(srcDbAdapter);
			}

			upgradeConfig.setDbHome(dbHome);
			upgradeConfig.setServerHome(serverHome.getAbsolutePath());
			return upgradeConfig;
		} catch (Exception ex) {
			// Logged and rethrown; install and revert turn this into return code 9.
			LOGGER.log(Level.SEVERE, null, ex);
			throw ex;
		}
	}

	/**
	 * Method to add PostgresPostMigrationTask.
	 * @param properties Properties
	 * @param upgradeConfig Config object
	 */
	protected void invokePostgresPostMigrationTask(Properties properties, MigrationConfig upgradeConfig) {
		// Runs only when invoke.task.post.migration is "true" and
		// days.to.remove.old.pgsql.post.migration is set; every failure after this is only logged,
		// so install still returns 1.
		if(!Boolean.parseBoolean(properties.getProperty("invoke.task.post.migration", "false")))
		{
			return;
		}
		boolean isDBStarted = false;
		try {
			String days = properties.getProperty("days.to.remove.old.pgsql.post.migration");
			if (days == null) {
				LOGGER.log(Level.INFO, "PostgresPostMigrationTask is disabled");
				return;
			}
			String regex = "[0-9]+";
			Pattern digit_pattern = Pattern.compile(regex);
			final Matcher digit_matcher = digit_pattern.matcher(days);
			// The value must be digits only, so "-1" or "7d" is rejected; the exception is caught
			// below and logged.
			if (!digit_matcher.matches()) {
				throw new IllegalArgumentException("Invalid value for property days.to.remove.old.pgsql.post.migration : " + days + " . Value should be a number");
			}
			LOGGER.log(Level.INFO, "Going to add {0}", POST_MIGRATION_TASK);

			// Get the oldpgdir location.
			Path oldPGDir = Paths.get(upgradeConfig.getBackupLocation(), "pgsql_old");
			// Without a pgsql_old directory in the backup location nothing is scheduled and the
			// database is not started.
			if (!oldPGDir.toFile().exists()) {
				LOGGER.log(Level.INFO, "Old postgres directory doesn't exists in path :: {0} :: Hence PostgresPostMigrationTask is skipped.", oldPGDir);
				return;
			}
			UpdateManagerUtil.init(properties);
			UpdateManagerUtil.initializeForInstall(properties);
			// Set only after both init calls return, so the finally block stops the database only
			// when it was started here.
			isDBStarted = true;

			// Schedule time is now plus days in milliseconds, e.g. "7" gives 7 × 24 × 3600 × 1000
			// = 604,800,000 ms ahead.
			long time = System.currentTimeMillis() + Long.parseLong(days) * 24L * 3600L * 1000L;
			DataObject taskDetails = DataAccess.constructDataObject();
			Row taskengineRow = new Row("TaskEngine_Task");
			// The name gets a millisecond suffix so repeated patches add distinct tasks; the task
			// class defaults to the one named here unless task.class.post.migration is set.
			taskengineRow.set(2, POST_MIGRATION_TASK + "_"+System.currentTimeMillis());
			taskengineRow.set(3, properties.getProperty("task.class.post.migration", "com.zoho.mickey.tools.postgres.PostgresPostMigrationTask"));

			Row scheduleRow = new Row("Schedule");
			scheduleRow.set(2, POST_MIGRATION_TASK + "_"+System.currentTimeMillis());
			Row scheduledTaskRow = new Row("Scheduled_Task");
			// Scheduled_Task and ScheduledTask_Retry are linked to the schedule and the task
			// through the first column of those rows.
			scheduledTaskRow.set(1, scheduleRow.get(1));
			scheduledTaskRow.set(2, taskengineRow.get(1));
			scheduledTaskRow.set("AUDIT_FLAG", true);
			scheduledTaskRow.set("REMOVE_ON_EXPIRY", true);
			scheduledTaskRow.set("RETRY_HANDLER", "com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
			Row scheduledTaskRetryRow = new Row("ScheduledTask_Retry");
			scheduledTaskRetryRow.set(1, scheduleRow.get(1));
			scheduledTaskRetryRow.set(2, taskengineRow.get(1));
			// Retry settings: 5 retries, factor 2, period of 10 minutes.
			scheduledTaskRetryRow.set("RETRY_COUNT", 5);
			scheduledTaskRetryRow.set("RETRY_FACTOR", 2);
			scheduledTaskRetryRow.set("RETRY_TIME_PERIOD", 10);
			scheduledTaskRetryRow.set("RETRY_UNIT_OF_TIME", "minutes");
			taskDetails.addRow(scheduledTaskRetryRow);
			taskDetails.addRow(taskengineRow);
			taskDetails.addRow(scheduleRow);
			taskDetails.addRow(scheduledTaskRow);
			Row taskInput = new Row("Task_Input");
			// Task_Input reads its ids with getFirstValue from the DataObject, so the Schedule and
			// TaskEngine_Task rows must be added above before this.
			taskInput.set("SCHEDULE_ID", taskDetails.getFirstValue("Schedule", "SCHEDULE_ID"));
			taskInput.set("SCHEDULE_TIME", new Timestamp(time));
			taskInput.set("TASK_ID", taskDetails.getFirstValue("TaskEngine_Task", "TASK_ID"));
			Row defaultTaskInput = new Row("Default_Task_Input");
			// The variable name is PGPATH with a millisecond suffix and its value is the pgsql_old
			// path, linked to the task input by INSTANCE_ID.
			defaultTaskInput.set("VARIABLE_NAME", String.join("_", PG_PATH_VARIABLE, String.valueOf(System.currentTimeMillis())));
			defaultTaskInput.set("VARIABLE_VALUE", oldPGDir);
			defaultTaskInput.set("INSTANCE_ID", taskInput.get("INSTANCE_ID"));
			taskDetails.addRow(taskInput);
			taskDetails.addRow(defaultTaskInput);
			// All rows are stored in a single DataAccess.add call on the combined DataObject.
			DataAccess.add(taskDetails);
			LOGGER.log(Level.INFO,  "{0} added successfully", POST_MIGRATION_TASK);
			UpdateManagerUtil.updateStatus(7);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while adding {0} :: {1}", new Object[] {POST_MIGRATION_TASK,e});
		} finally {
			try {
				// Stops the database even after a failure, as long as it was started in this
				// method; a failure to stop is only logged.
				if(isDBStarted)
				{
					PersistenceInitializer.stopDB();
				}
			} catch (Exception exp) {
				LOGGER.log(Level.SEVERE, "Exception occurred while stopping DB :: {0}", exp);
			}
		}
	}

	/**
	 * Method to get old and new modified configuration list
	 *
	 * @param  properties Properties
	 * @return configList old and new modified configuration list
	 */
	public static ArrayList<com.zoho.postgres.migrate.Configuration> getModifiedConfigurationList(Properties properties) {
		// Pairs keys old<N>-<name> with new<N>-<name> into one Configuration whose keys are the
		// part after the first "-". copyProps holds the keys not yet used, so a pair gives one
		// entry whichever key the iteration meets first. E.g. old1-port=5432 and new1-port=5433
		// give oldKey port, oldValue 5432, newKey port, newValue 5433; a lone new2-x gives only
		// the new side.
		Properties copyProps = (Properties) properties.clone();
		final Pattern oldPattern = Pattern.compile("old[0-9]+-.*");
		final Pattern newPattern = Pattern.compile("new[0-9]+-.*");
		final ArrayList<com.zoho.postgres.migrate.Configuration> configList = new ArrayList<>();

		properties.forEach((key, value) -> {
			Matcher oldMatcher = oldPattern.matcher((String) key);
			Matcher newMatcher = newPattern.matcher((String) key);
			com.zoho.postgres.migrate.Configuration.ConfigurationBuilder configBuilder = com.zoho.postgres.migrate.Configuration.builder();

			if (oldMatcher.matches() && copyProps.containsKey(key)) {
				String oldKey = (String) key;
				// The pattern makes the key start with "old", so replaceFirst swaps just that
				// prefix; old1-a pairs only with new1-a, never with new2-a.
				String newKey = oldKey.replaceFirst("old", "new");
				if (properties.containsKey(newKey)) {
					configBuilder.newKey(newKey.substring(newKey.indexOf("-") + 1)).newValue((String) properties.get(newKey));
					copyProps.remove(newKey);
				}
				configList.add(configBuilder.oldKey(oldKey.substring(oldKey.indexOf("-") + 1)).oldValue((String) value).build());
				copyProps.remove(key);
			} else if (newMatcher.matches() && copyProps.containsKey(key)) {
				String newKey = (String) key;
				String oldKey = newKey.replaceFirst("new", "old");
				if (properties.containsKey(oldKey)) {
					configBuilder.oldKey(oldKey.substring(oldKey.indexOf("-") + 1)).oldValue((String) properties.get(oldKey));
					copyProps.remove(oldKey);
				}
				configList.add(configBuilder.newKey(newKey.substring(newKey.indexOf("-") + 1)).newValue((String) value).build());
				copyProps.remove(key);
			}
		});
		// List order follows the iteration order of the Properties table, which is not sorted.
		return configList;
	}

	/**
	 * Returns 1 on success or skip and 9 on failure; initialize always runs, even when the
	 * migration is then skipped for a non-PostgreSQL source.
	 */
	public int install(final Properties properties) {
		System.setProperty("UpdateOperation", String.valueOf(1));
		final boolean skipUpgrade = Boolean.parseBoolean(properties.getProperty("skip.migration.nopgsql", "false"));
		PostgreSQLMigration postgreSQLMigration = null;
		try {
			MigrationConfig upgradeConfig = initialize(properties, 1);
			if (skipUpgrade && properties.get(SOURCE_DB_TYPE).equals(DBType.OTHERS)) {
				LOGGER.info("Skip migration for non pgsql-db set as true, hence ignoring DB migration steps.");
				return 1;
			}
			File toolsDir = Paths.get(serverHome.getAbsolutePath(), "tools", "postgres", "bin").toFile();
			// On macOS with gettimezone_mac present, an existing gettimezone is renamed to
			// gettimezone_old and the mac binary takes its name; 64-bit Linux does the same with
			// gettimezone_64. The rename results are only logged.
			if (OSCheckUtil.isMac() && new File(toolsDir, "gettimezone_mac").exists()) {
				if (new File(toolsDir, "gettimezone").exists()) {
					LOGGER.log(Level.INFO, "Renaming old gettimezone to gettimezone_old :: {0}", new File(toolsDir, "gettimezone").renameTo(new File(toolsDir, "gettimezone_old")));
				}
				if (new File(toolsDir, "gettimezone_mac").exists()) {
					LOGGER.log(Level.INFO, "Renaming gettimezone_mac to gettimezone :: {0}", new File(toolsDir, "gettimezone_mac").renameTo(new File(toolsDir, "gettimezone")));
				}
			} else if (OSCheckUtil.isLinux() && (ARCHITECTURE == 64) && new File(toolsDir, "gettimezone_64").exists()) {
				if (new File(toolsDir, "gettimezone").exists()) {
					LOGGER.log(Level.INFO, "Renaming old gettimezone to gettimezone_old :: {0}", new File(toolsDir, "gettimezone").renameTo(new File(toolsDir, "gettimezone_old")));
				}
				if (new File(toolsDir, "gettimezone_64").exists()) {
					LOGGER.log(Level.INFO, "Renaming gettimezone_64 to gettimezone :: {0}", new File(toolsDir, "gettimezone_64").renameTo(new File(toolsDir, "gettimezone")));
				}
			}
			// When running as root on a non-Windows system, the Patch directory and the patch
			// version directory get their group id set and mode 755.
			if (!OSCheckUtil.isWindows() && MigrationUtil.isCurrentUserLinuxRootUser()) {
				MigrationUtil.setGidForFile(Paths.get(serverHome.getAbsolutePath(), "Patch").toFile().getAbsolutePath());
				MigrationUtil.setGidForFile(Paths.get(serverHome.getAbsolutePath(), "Patch", properties.getProperty("patchversion")).toFile().getAbsolutePath());
				MigrationUtil.changePermissionOfFile(Paths.get(serverHome.getAbsolutePath(), "Patch").toFile().getAbsolutePath(), "755", false);
				MigrationUtil.changePermissionOfFile(Paths.get(serverHome.getAbsolutePath(), "Patch", properties.getProperty("patchversion")).toFile().getAbsolutePath(), "755");
			}
			postgreSQLMigration = new PostgreSQLMigration(upgradeConfig);
			postgreSQLMigration.prepare();
			printenv(upgradeConfig);
			MigrationResult result = postgreSQLMigration.migrate();
			if (result != MigrationResult.SUCCESS) {
				return 9;
			}
			// Runs only after a successful migrate; its own failures never change the return
			// value.
			invokePostgresPostMigrationTask(properties, upgradeConfig);
			return 1;
		} catch (Exception e) {
			// cleanup runs only if the migration object was created; a MigrationFailureException
			// from cleanup is logged, and 9 is still returned.
			if (postgreSQLMigration != null) {
				try {
					postgreSQLMigration.cleanup();
				} catch (MigrationFailureException ex) {
					LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return 9;
		}
	}

	private void printenv(MigrationConfig upgradeConfig) {
		LOGGER.log(Level.INFO, "Server Home  ::: {0}", serverHome.getAbsolutePath());
		LOGGER.log(Level.INFO, "DB Home      ::: {0}", upgradeConfig.getDbHome());
		LOGGER.log(Level.INFO, "DB Version   ::: {0}", upgradeConfig.getOldVersion().version());
		LOGGER.log(Level.INFO, "Architecture ::: {0}", ARCHITECTURE);
		LOGGER.log(Level.INFO, "startDBServer ::: {0}", startDBServer);
		LOGGER.log(Level.INFO, "isWindows ::: {0}", OSCheckUtil.isWindows());
	}

	/**
	 * The name follows OS and data model, e.g. 64-bit Linux gives pgsql_64_lin.7z, 32-bit Windows
	 * gives pgsql_32_win.7z and macOS gives pgsql_mac.7z with no bit part; any OS other than
	 * Windows or Linux is treated as mac.
	 */
	protected String getZipFileName() {
		String architecture = System.getProperty("sun.arch.data.model");
		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		String os = OSCheckUtil.isWindows() ? "win" : osName.contains("linux") ? "lin" : "mac";
		String bit = architecture.equals("64") ? "64" : "32";
		String zipFileName = "pgsql_" + (os.equalsIgnoreCase("mac") ? "" : bit + "_") + os + ".7z";
		LOGGER.log(Level.INFO, "Returning zipFileName ::: {0}", zipFileName);
		return zipFileName;
	}

	/**
	 * Same flow as install but with context 2 (downgrade) and no post-migration task; returns 1
	 * without migrating when the pgsql_old backup is absent.
	 */
	public int revert(final Properties properties) {
		System.setProperty("UpdateOperation", String.valueOf(2));
		final boolean skipUpgrade = Boolean.parseBoolean(properties.getProperty("skip.migration.nopgsql", "false"));
		PostgreSQLMigration postgreSQLMigration = null;

		try {
			MigrationConfig upgradeConfig = initialize(properties, 2);
			if (skipUpgrade && properties.get(SOURCE_DB_TYPE).equals(DBType.OTHERS)) {
				LOGGER.info("Skip migration for non pgsql-db set as true, hence ignoring DB migration steps.");
				return 1;
			}
			File pgsqlOldBackupLocation = new File(upgradeConfig.getBackupLocation() + File.separator + "pgsql_old");
			if (!pgsqlOldBackupLocation.exists()) {
				LOGGER.log(Level.INFO, "{0}  not found, hence ignoring DB migration steps.", pgsqlOldBackupLocation);
				return 1;
			}

			postgreSQLMigration = new PostgreSQLMigration(upgradeConfig);
			postgreSQLMigration.prepare();
			printenv(upgradeConfig);
			MigrationResult result = postgreSQLMigration.migrate();
			if (result != MigrationResult.SUCCESS) {
				return 9;
			}
			return 1;
		} catch (Exception e) {
			if (postgreSQLMigration != null) {
				try {
					postgreSQLMigration.cleanup();
				} catch (MigrationFailureException ex) {
					LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return 9;
		}
	}

	/**
	 * Static, so it is shared by all instances and holds whatever value the last initialize call
	 * set.
	 */
	private static File serverHome = null;
	/**
	 * Read once when the class loads, e.g. "64" gives 64, which install compares for the Linux
	 * timezone binary.
	 */
	protected static final int ARCHITECTURE = Integer.parseInt(System.getProperty("sun.arch.data.model"));
	String dbName;
	/**
	 * Read from StartDBServer in persistence-configurations.xml; it selects the bundled or
	 * installed handler properties in initialize.
	 */
	boolean startDBServer;

	/* (non-Javadoc)
	 * @see com.adventnet.tools.update.PrePostProcessInterface#getErrorMsg()
	 */
	@Override
	public String getErrorMsg() {

		return null;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.tools.update.PrePostProcessInterface#getFilesToModify()
	 */
	@Override
	public Object[] getFilesToModify() {

		return null;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.tools.update.PrePostProcessInterface#isFilesToBeBackedUp()
	 */
	@Override
	public boolean isFilesToBeBackedUp() {

		return false;
	}
}
