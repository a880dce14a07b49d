// Stand-in for the maker's PostgreSQL migration library: everything one migration needs. The
// connection settings are the database_params.conf properties ("url" as a jdbc:postgresql URL,
// "username", "password", "superuser_pass"); the DB home is the folder with bin/ and data/.
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.postgres.archive.Archiver;
import com.zoho.postgres.archive.DefaultArchiver;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.notification.MigrationNotifier;
import com.zoho.postgres.password.PasswordProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MigrationConfig {

    private static final Logger LOGGER = Logger.getLogger(MigrationConfig.class.getName());

    private final Builder b;
    private DBAdapter srcDbAdapter;
    private File dbHome;
    private String serverHome;

    private MigrationConfig(Builder b) {
        this.b = b;
    }

    public Properties getDbProps() {
        return b.dbProps;
    }

    public String getBuildLocation() {
        return b.buildLocation;
    }

    public String getBackupLocation() {
        return b.backupLocation;
    }

    public int getMoveDirectoryRetries() {
        return b.moveRetries;
    }

    public Properties getOptionalProperties() {
        return b.optionalProperties;
    }

    public PGMigrate getMigrationHandler() throws ReflectiveOperationException {
        if (b.migrationHandler != null) {
            return b.migrationHandler;
        }
        return (PGMigrate) Class.forName(b.migrationHandlerClass).getDeclaredConstructor().newInstance();
    }

    public List<PGMigrate> getFallbackMigrationHandlers() {
        return Collections.unmodifiableList(b.fallbackHandlers);
    }

    public SkipTableHandler getSkipTableHandler() {
        return b.skipTableHandler;
    }

    public boolean isDisableSSL() {
        return b.disableSSL;
    }

    public String getMinimumVersion() {
        return b.minimumVersion;
    }

    public List<DBHandler> getOldDBHandlers() {
        return Collections.unmodifiableList(b.oldDBHandlers);
    }

    public List<DBHandler> getNewDBHandlers() {
        return Collections.unmodifiableList(b.newDBHandlers);
    }

    public boolean isTestSanity() {
        return b.testSanity;
    }

    public boolean isIgnoreOldDBShutDownState() {
        return b.ignoreOldDBShutDownState;
    }

    public Archiver getArchiver() {
        return b.archiver;
    }

    public PasswordProvider getPasswordProvider() {
        return b.passwordProvider;
    }

    public PostgreSQLSanity getSanityTester() {
        return b.sanityTester;
    }

    public List<Configuration> getModifiedConfigurations() {
        return Collections.unmodifiableList(b.modifiedConfigurations);
    }

    public Function getConfigurationHandler() {
        return b.configurationHandler;
    }

    public MigrationType getMigrationType() {
        return b.migrationType;
    }

    public boolean isReuseDataDir() {
        return b.reuseDataDir;
    }

    public void setSrcDbAdapter(DBAdapter srcDbAdapter) {
        this.srcDbAdapter = srcDbAdapter;
    }

    public File getDbHome() {
        return dbHome;
    }

    public void setDbHome(File dbHome) {
        this.dbHome = dbHome;
    }

    public String getServerHome() {
        return serverHome;
    }

    public void setServerHome(String serverHome) {
        this.serverHome = serverHome;
    }

    /** Version of the server whose data is at the DB home now. */
    public PostgresVersion getOldVersion() {
        try {
            return PostgresVersion.ofDataDir(new File(dbHome, "data"));
        } catch (IOException e) {
            throw new UncheckedIOException("No PostgreSQL data folder at " + dbHome, e);
        }
    }

    public String getUserName() {
        return b.dbProps.getProperty("username", "postgres");
    }

    public String getPassword() {
        String password = b.dbProps.getProperty("password");
        if ((password == null || password.isEmpty()) && b.passwordProvider != null) {
            password = b.passwordProvider.getPassword(getUserName());
        }
        return password;
    }

    public String getHost() {
        Matcher m = url();
        return m.matches() ? m.group(1) : "localhost";
    }

    public int getPort() {
        Matcher m = url();
        return m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2)) : 5432;
    }

    public String getDatabaseName() {
        Matcher m = url();
        return m.matches() ? m.group(3) : "postgres";
    }

    private Matcher url() {
        return Pattern.compile("jdbc:postgresql://([^:/]+)(?::(\\d+))?/([^?;]+).*").matcher(b.dbProps.getProperty("url", ""));
    }

    void notify(MigrationStatus status, MessageType type, String message, Object... info) {
        LOGGER.log(type == MessageType.ERROR ? Level.SEVERE : type == MessageType.WARNING ? Level.WARNING : Level.INFO,
                MessageFormat.format(message, info));
        if (b.notifier != null) {
            b.notifier.notify(status, type, message, info);
        }
    }

    public static class Builder {
        private final Properties dbProps;
        private String buildLocation;
        private String backupLocation;
        private int moveRetries = 10;
        private MigrationNotifier notifier;
        private Properties optionalProperties = new Properties();
        private String migrationHandlerClass = DumpMigration.class.getName();
        private PGMigrate migrationHandler;
        private final List<PGMigrate> fallbackHandlers = new ArrayList<>();
        private SkipTableHandler skipTableHandler;
        private int jobCount = 1;
        private SchemaProvider schemaProvider;
        private boolean disableSSL;
        private String minimumVersion;
        private final List<DBHandler> oldDBHandlers = new ArrayList<>();
        private final List<DBHandler> newDBHandlers = new ArrayList<>();
        private boolean testSanity = true;
        private boolean ignoreOldDBShutDownState;
        private Archiver archiver = new DefaultArchiver();
        private PasswordProvider passwordProvider;
        private PostgreSQLSanity sanityTester = new PostgreSQLSanity();
        private final List<Configuration> modifiedConfigurations = new ArrayList<>();
        private Function configurationHandler;
        private final List<BiConsumer> privilegeHandlers = new ArrayList<>();
        private MigrationType migrationType = MigrationType.UPGRADE;
        private boolean reuseDataDir;

        public Builder(Properties dbProps) {
            this.dbProps = dbProps == null ? new Properties() : dbProps;
        }

        public Builder setBuildLocation(String buildLocation) {
            this.buildLocation = buildLocation;
            return this;
        }

        public Builder setBackupLocation(String backupLocation) {
            this.backupLocation = backupLocation;
            return this;
        }

        public Builder setMoveDirectoryRetries(int retries) {
            this.moveRetries = retries;
            return this;
        }

        public Builder setMigrationNotifier(MigrationNotifier notifier) {
            this.notifier = notifier;
            return this;
        }

        public Builder setOptionalProperties(Properties optionalProperties) {
            this.optionalProperties = optionalProperties == null ? new Properties() : optionalProperties;
            return this;
        }

        public Builder setMigrationHandler(String className) {
            this.migrationHandlerClass = className;
            this.migrationHandler = null;
            return this;
        }

        public Builder setMigrationHandler(PGMigrate handler) {
            this.migrationHandler = handler;
            return this;
        }

        public Builder addFallbackMigrationHandler(PGMigrate handler) {
            this.fallbackHandlers.add(handler);
            return this;
        }

        public Builder setSkipTableHandler(SkipTableHandler handler) {
            this.skipTableHandler = handler;
            return this;
        }

        public Builder setJobCount(int jobCount) {
            this.jobCount = Math.max(1, jobCount);
            return this;
        }

        public Builder setSchemaProvider(SchemaProvider provider) {
            this.schemaProvider = provider;
            return this;
        }

        public Builder setDisableSSL(boolean disableSSL) {
            this.disableSSL = disableSSL;
            return this;
        }

        public Builder setMinimumVersion(String minimumVersion) {
            this.minimumVersion = minimumVersion;
            return this;
        }

        public Builder addOldDBHandler(DBHandler handler) {
            this.oldDBHandlers.add(handler);
            return this;
        }

        public Builder addNewDBHandler(DBHandler handler) {
            this.newDBHandlers.add(handler);
            return this;
        }

        public Builder setTestSanity(boolean testSanity) {
            this.testSanity = testSanity;
            return this;
        }

        public Builder ignoreOldDBShutDownState(boolean ignore) {
            this.ignoreOldDBShutDownState = ignore;
            return this;
        }

        public Builder setArchiver(Archiver archiver) {
            this.archiver = archiver;
            return this;
        }

        public Builder setPasswordProvider(PasswordProvider provider) {
            this.passwordProvider = provider;
            return this;
        }

        public Builder setSanityTester(PostgreSQLSanity tester) {
            this.sanityTester = tester;
            return this;
        }

        public Builder setModifiedConfigurations(List<Configuration> configurations) {
            this.modifiedConfigurations.clear();
            if (configurations != null) {
                this.modifiedConfigurations.addAll(configurations);
            }
            return this;
        }

        public Builder setConfigurationHandler(Function handler) {
            this.configurationHandler = handler;
            return this;
        }

        public Builder addPrivilegeHandler(BiConsumer handler) {
            this.privilegeHandlers.add(handler);
            return this;
        }

        public Builder setMigrationType(MigrationType type) {
            this.migrationType = type;
            return this;
        }

        public Builder reuseDataDir(boolean reuse) {
            this.reuseDataDir = reuse;
            return this;
        }

        public MigrationConfig build() {
            if (backupLocation == null) {
                throw new IllegalStateException("A backup location is required");
            }
            if (migrationType == MigrationType.UPGRADE && buildLocation == null) {
                throw new IllegalStateException("An upgrade needs the location of the new server build");
            }
            return new MigrationConfig(this);
        }
    }
}
