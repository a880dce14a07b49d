/*
 * Command-line entry that upgrades the bundled Postgres installation. Arguments become a JSON map,
 * then migrateDB loads persistence settings, starts the database, builds a migration config and
 * calls prepare and then migrate. Progress messages arrive through StatusNotifier. The backup made
 * during migration is deleted only on SUCCESS, and the run ends through System.exit.
 */
package com.calvodex.o365.server.db.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.StandAlonePersistence;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationType;
import com.zoho.postgres.migrate.PostgreSQLMigration;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PostgresMigrationHandler {

    private static Logger logger = Logger.getLogger(PostgresMigrationHandler.class.getName());
    private static String serverHome = System.getProperty("server.home");
    /**
     * Used when no zip path is given on the command line.
     */
    private static String defaultPostgresZipPath = serverHome + File.separator + "pgsql_64_win.zip";

    public static void main(String[] args) throws Exception {
        LoggerUtil.initLog("pgmigrate");
        JSONObject inputParams = processArguments(args);
        migrateDB(inputParams);
    }

    private static void migrateDB(JSONObject params) throws Exception{
        PostgreSQLMigration postgreSQLUpgrade = null;
        MigrationConfig upgradeConfig;
        Properties dbProps = null;
        StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
        int exitCode = 0;
        try {
            PersistenceInitializer.loadPersistenceConfigurations();
            // MSSQL setups exit here with status 0, before the server is started.
            if(PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
                ConsoleOut.println("Database Version migration is not supported for MSSQL");
                System.exit(0);
            }
            standAlonePersistence.startServer();
            // Connection properties come from conf/database_params.conf. They feed both the source
            // adapter and the migration config.
            dbProps = PersistenceInitializer.getDBProps(serverHome + File.separator + "conf" + File.separator + "database_params.conf");
            DBAdapter srcDbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
            srcDbAdapter.initialize(dbProps);

            // Each run backs up to a new folder named PGBackUp_<current millis>, placed under the
            // -b location or, without it, under server.home.
            upgradeConfig = new MigrationConfig.Builder(dbProps)
                    .setBuildLocation(params.optString("postgresZipPath", defaultPostgresZipPath))
                    .setBackupLocation(params.optString("backupLocation", serverHome) + File.separator + "PGBackUp_" + System.currentTimeMillis())
                    .setMigrationType(MigrationType.UPGRADE)
                    .setOptionalProperties(dbProps)
                    .setMigrationNotifier(new StatusNotifier())
                    .build();
            upgradeConfig.setServerHome(serverHome);
            upgradeConfig.setDbHome(new File(serverHome + File.separator + "pgsql"));
            upgradeConfig.setSrcDbAdapter(srcDbAdapter);

            postgreSQLUpgrade = new PostgreSQLMigration(upgradeConfig);
            postgreSQLUpgrade.prepare();

            MigrationResult status = postgreSQLUpgrade.migrate();
            ConsoleOut.println("\nMigration Status -> " + status);

            if (status == MigrationResult.SUCCESS) {
                // Any result other than SUCCESS leaves the backup folder in place.
                DeleteUtil.delete(Paths.get(upgradeConfig.getBackupLocation()));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error in migration", e);
            // Errors are logged and printed, not rethrown, and the process exits with 1 below.
            ConsoleOut.println("\nExiting migration due to error -> " + e.getMessage());
            exitCode = 1;
        } finally {
            // The database is stopped whether or not migration succeeded. Cleanup is skipped if
            // the migration object was never built.
            standAlonePersistence.stopDB();
            if(postgreSQLUpgrade!=null){
                postgreSQLUpgrade.cleanup();
            }
        }
        System.exit(exitCode);
    }

    private static JSONObject processArguments(String[] args) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // A leading argument without a dash is taken as the zip path, so "PGMigrate.bat
            // C:\pg.zip" works without -z.
            if (i == 0 && !arg.startsWith("-")) {
                params.put("postgresZipPath", arg);
            } else if (arg.startsWith("-")) {
                // A flag in last position gets an empty value. Otherwise its value is the next
                // argument with surrounding double quotes stripped, so "\"D:\bk\"" becomes D:\bk.
                Integer valueIndex = ((i + 1) < args.length) ? (i + 1) : null;
                String value = valueIndex == null ? "" : args[valueIndex].replaceAll("^\"|\"$", "");
                // A value that itself starts with a dash means the flag has no value, so usage is
                // printed and the process exits with 1.
                if (value.startsWith("-")) {
                    ConsoleOut.println("\nValue missing for " + arg + " argument.");
                    printUsage();
                    System.exit(1);
                } else if (arg.equals("-z")) {
                    logger.log(Level.INFO, "Backup File Path : " + value);
                    params.put("postgresZipPath", value);
                } else if (arg.equals("-b")) {
                    logger.log(Level.INFO, "Backup Path : " + value);
                    params.put("backupLocation", value);
                } 
            }
        }
        return params;
    }

    private static void printUsage() {
        ConsoleOut.println("");
        ConsoleOut.println("Usage: PGMigrate.bat -z [-b] ");
        ConsoleOut.println("");
        ConsoleOut.println("Options:");
        ConsoleOut.println("\t-z\tPostgres Zip Path");
        ConsoleOut.println("\t-b\tBackup location, to backup existing postgres folder");
    }
}
