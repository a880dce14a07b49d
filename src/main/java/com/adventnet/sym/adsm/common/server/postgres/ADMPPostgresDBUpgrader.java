/*
 * Upgrades the bundled PostgreSQL installation in place, using the build zip under
 * server.home/NewPgsql, when run as a standalone process; the other lifecycle methods do nothing.
 * runStandAlone loads framework and persistence configuration, stops early if the zip is missing
 * or a PGBackup folder already exists, and builds a source DB adapter from the adapter defaults
 * overlaid with conf/database_params.conf. It then configures a dump-based upgrade with a set of
 * postgresql.conf setting changes, calls prepare and then migrate, and always calls cleanup
 * afterwards. On success it restores the old postgresql.conf in HA mode and writes a
 * pgMigration.properties marker before the JVM exits.
 */
package com.adventnet.sym.adsm.common.server.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.StandAlone;
import com.calvodex.ads.fw.ha.HAHandler;
import com.zoho.postgres.migrate.Configuration;
import com.zoho.postgres.migrate.DumpMigration;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.MigrationType;
import com.zoho.postgres.migrate.PostgreSQLMigration;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.notification.MigrationNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

@SuppressWarnings({"resource","rawtypes"})
public class ADMPPostgresDBUpgrader implements StandAlone {

	@Override
	public void startDB() {
		// NA
	}

	@Override
	public void loadModule(String moduleName) {
		// NA

	}

	@Override
	public void populateServerStatus() {
		// NA

	}

	@Override
	public void stopDB() {
		// NA

	}

	@Override
	public void startServer() {
		// NA

	}

	@SuppressWarnings("unchecked")
	@Override
	public void runStandAlone(String... args) throws Exception {
		// Any Throwable from startup, configuration or migration is printed and rethrown wrapped
		// in an Exception.
		try {
			Starter.initialize();
			Starter.loadSystemProperties();
			Starter.LoadJars();
			PersistenceInitializer.loadPersistenceConfigurations();
			String pgZipName =  "pgsql_64_win.zip";
			String newPgSqlPath = System.getProperty("server.home") + File.separator + "NewPgsql" + File.separator + pgZipName;
			String pgBackupPath = "PGBackup";
			String pgbackupLocation = System.getProperty("server.home") + File.separator +pgBackupPath;
			Path path = Paths.get(newPgSqlPath);
	
			// Exits with code 1 before any database work when the build zip is absent or is not a
			// regular file.
			if (!Files.exists(path) || !Files.isRegularFile(path)) {
				ConsoleOut.println("pgsql_64_win.zip is not Found or Invalid zip file");
				System.exit(1);
			}
			path = Paths.get(pgbackupLocation);
			// An existing PGBackup directory also stops the run, because that same path is handed
			// to the migration as its backup location.
			if (Files.exists(path) && Files.isDirectory(path)) {
				ConsoleOut.println("PGBackup is found. Kindly delete the folder to proceed.");
				System.exit(1);
			}
	
			Properties srcDbParams = PersistenceInitializer.getDBProps(Paths.get(System.getProperty("server.home"), "conf", "database_params.conf").toString());
	
			Properties properties = new Properties();
			// A newly generated superuser password and the test.sanity flag travel to the
			// migration as optional properties.
			String newPassword = PersistenceUtil.generateRandomPassword();
			properties.setProperty("superuser.password", newPassword);
			properties.setProperty("test.sanity", "true");
			String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
			Properties configurationProps = PersistenceInitializer.getConfigurationProps(adapterType);
			// The clone lets putAll overlay the database_params.conf values on a copy, leaving the
			// adapter's shared configuration Properties unchanged.
			Properties dbProps = (Properties) configurationProps.clone();
			dbProps.putAll(srcDbParams);
			DBAdapter srcDbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
			srcDbAdapter.initialize(dbProps);
			// config1 carries only an old key and value, config4 and config5 only new ones, and
			// config2 and config3 map an old value to a new one for the same key.
			Configuration config1 = Configuration.builder().oldKey("replacement_sort_tuples").oldValue("150000").build();
			Configuration config2 = Configuration.builder().oldKey("vacuum_cost_page_miss").oldValue("10")
					.newKey("vacuum_cost_page_miss").newValue("2").build();
			Configuration config3 = Configuration.builder().oldKey("listen_addresses").oldValue("'localhost,127.0.0.1'")
					.newKey("listen_addresses").newValue("'*'").build();
			Configuration config4 = Configuration.builder().newKey("default_table_access_method").newValue("'heap'")
					.build();
			Configuration config5 = Configuration.builder().newKey("log_checkpoints").newValue("on").build();
			ArrayList<Configuration> configList = new ArrayList<>(
					Arrays.asList(config1, config2, config3, config4, config5));
			// Uses the DumpMigration handler, passes 12 as the move-directory retry count and
			// reuses the existing data directory.
			MigrationConfig upgradeConfig = new MigrationConfig.Builder(dbProps).setBuildLocation(newPgSqlPath)
					.setBackupLocation(pgbackupLocation).setMoveDirectoryRetries(12).setOptionalProperties(properties)
					.setMigrationHandler(DumpMigration.class.getName()).setMigrationNotifier(new MigrationNotifier() {
						@Override
						public void notify(MigrationStatus status, MessageType type, String message,
								Object... additionalInfo) {
							// MessageFormat fills placeholders such as {0} in the message from
							// additionalInfo.
							ConsoleOut.println(MessageFormat.format(message, additionalInfo));
						}
					}).reuseDataDir(true).setMigrationType(MigrationType.UPGRADE)
					.setModifiedConfigurations(configList).build();
			upgradeConfig.setSrcDbAdapter(srcDbAdapter);
			upgradeConfig.setDbHome(new File(new File(System.getProperty("db.home")).getAbsolutePath()));
			upgradeConfig.setServerHome(new File(System.getProperty("server.home")).getAbsolutePath());
			PostgreSQLMigration postgreSQLUpgrade = new PostgreSQLMigration(upgradeConfig);
			// Both branches below assign exitCode; if prepare or migrate throws, the finally block
			// still runs cleanup and the exception reaches the outer catch without calling
			// System.exit.
			int exitCode;
			try {
				postgreSQLUpgrade.prepare();
				MigrationResult status = postgreSQLUpgrade.migrate();
				if (status == MigrationResult.SUCCESS) {
					// In HA mode the old postgresql.conf from PGBackup/pgsql_old/data overwrites
					// the one in the new data folder; a failure only prints manual steps and does
					// not change the exit code.
					if (HAHandler.isHAEnabled()) {
						try {
							File oldPGHbaConf = Paths.get(pgbackupLocation, "pgsql_old", "data", "postgresql.conf").toFile();
							if (oldPGHbaConf.exists()) {
								File pgHbaConf = Paths.get(upgradeConfig.getDbHome().getPath(), "data", "postgresql.conf").toFile();
								FileUtils.copyFile(oldPGHbaConf, pgHbaConf);
								ConsoleOut.println("File copied successfully : postgresql.conf");
							}
						} catch (Exception e) {
							ConsoleOut.println("Exception occurred while copying postgresql.conf");
							ConsoleOut.println("Kindly move the postgresql.conf from "+pgBackupPath+"\\pgsql_old\\data\\ folder to pgsql\\data folder");
							e.printStackTrace();
						}
					}
					// Writes MigrationResult=Success to server.home/pgMigration.properties; an
					// IOException here is printed and the exit code stays 0.
					Properties pgprop = new Properties();
					OutputStream output = null;
					try {
						output = new FileOutputStream(System.getProperty("server.home") + File.separator + "pgMigration.properties");
						pgprop.setProperty("MigrationResult", "Success");
						pgprop.store(output, null);
					} catch (IOException io) {
						io.printStackTrace();
					}
					exitCode = 0;
				} else {
					exitCode = 1;
				}
			}
		 finally {
		        // Runs whether migrate succeeds, reports failure or throws.
		        postgreSQLUpgrade.cleanup();
		    }
			// Ends the JVM with 0 after a successful migration and 1 otherwise.
			System.exit(exitCode);
		}catch(Throwable t) {
			t.printStackTrace();
			throw new Exception(t);
		}
	}

	@Override
	public void postPopulation() {
		// NA

	}
	@Override
	public void prePopulation() {
		// NA

	}
}
