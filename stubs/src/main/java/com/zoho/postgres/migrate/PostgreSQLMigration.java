// Stand-in for the maker's PostgreSQL migration library: moves the bundled PostgreSQL server to a
// new build (UPGRADE) or back to the kept old one (DOWNGRADE). An upgrade moves the DB home to
// <backup>/pgsql_old, unpacks the new build into the DB home, creates its data folder (or keeps the
// one shipped in the build when asked to reuse it), applies the postgresql.conf changes and lets
// the migration handler carry the data over. Any failure puts the old server back.
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class PostgreSQLMigration {

    private final MigrationConfig config;
    private boolean oldHomeMoved;

    public PostgreSQLMigration(MigrationConfig config) {
        this.config = config;
    }

    static File oldHome(MigrationConfig config) {
        return new File(config.getBackupLocation(), "pgsql_old");
    }

    /** Checks the settings and the old server, and creates the backup folder. */
    public void prepare() throws MigrationFailureException {
        config.notify(MigrationStatus.PREPARING, MessageType.INFO, "Preparing {0} of {1}", config.getMigrationType(), config.getDbHome());
        if (config.getDbHome() == null) {
            throw new MigrationFailureException("DB home is not set");
        }
        try {
            Files.createDirectories(Paths.get(config.getBackupLocation()));
            if (config.getMigrationType() == MigrationType.UPGRADE) {
                if (!new File(config.getBuildLocation()).isFile()) {
                    throw new MigrationFailureException("New server build not found: " + config.getBuildLocation());
                }
                PostgresVersion old = config.getOldVersion();
                if (config.getMinimumVersion() != null && old.compareTo(new PostgresVersion(config.getMinimumVersion())) < 0) {
                    throw new MigrationFailureException("Server version " + old + " is below the minimum " + config.getMinimumVersion());
                }
                if (oldHome(config).exists()) {
                    throw new MigrationFailureException(oldHome(config) + " already exists; an earlier migration was not cleaned up");
                }
                PgServer current = new PgServer(config.getDbHome(), config);
                if (current.hasBinaries() && current.isRunning() && !config.isIgnoreOldDBShutDownState()) {
                    throw new MigrationFailureException("The database server at " + config.getDbHome() + " is still running");
                }
            } else if (!oldHome(config).isDirectory()) {
                throw new MigrationFailureException("No old server kept at " + oldHome(config));
            }
        } catch (IOException | java.io.UncheckedIOException e) {
            throw new MigrationFailureException(e.getMessage(), e);
        }
    }

    public MigrationResult migrate() {
        try {
            if (config.getMigrationType() == MigrationType.DOWNGRADE) {
                downgrade();
            } else {
                upgrade();
            }
            config.notify(MigrationStatus.COMPLETED, MessageType.INFO, "{0} of the database server completed", config.getMigrationType());
            return MigrationResult.SUCCESS;
        } catch (Exception e) {
            config.notify(MigrationStatus.FAILED, MessageType.ERROR, "Migration failed: {0}", e.getMessage());
            try {
                revert();
            } catch (MigrationFailureException re) {
                config.notify(MigrationStatus.FAILED, MessageType.ERROR, "Reverting failed: {0}", re.getMessage());
            }
            return MigrationResult.FAILURE;
        }
    }

    /** Removes the working files of the migration and puts the old server back if it was left out. */
    public void cleanup() throws MigrationFailureException {
        try {
            DeleteUtil.delete(Paths.get(config.getBackupLocation(), "pgsql_extract"));
            DeleteUtil.delete(Paths.get(config.getBackupLocation(), "pg_migrate_dump.sql"));
        } catch (IOException e) {
            throw new MigrationFailureException("Cleaning up " + config.getBackupLocation() + " failed", e);
        }
        if (oldHomeMoved && !config.getDbHome().exists()) {
            revert();
        }
    }

    private void upgrade() throws Exception {
        File dbHome = config.getDbHome();
        File old = oldHome(config);
        config.notify(MigrationStatus.BACKING_UP, MessageType.INFO, "Moving {0} to {1}", dbHome, old);
        move(dbHome.toPath(), old.toPath());
        oldHomeMoved = true;

        config.notify(MigrationStatus.EXTRACTING, MessageType.INFO, "Unpacking {0}", config.getBuildLocation());
        Path extract = Paths.get(config.getBackupLocation(), "pgsql_extract");
        DeleteUtil.delete(extract);
        config.getArchiver().extract(Paths.get(config.getBuildLocation()), extract);
        Path built = findBuildRoot(extract);
        move(built, dbHome.toPath());

        PgServer server = new PgServer(dbHome, config);
        config.notify(MigrationStatus.INITIALIZING, MessageType.INFO, "Creating the data folder of the new server");
        if (!(config.isReuseDataDir() && new File(server.dataDir(), "PG_VERSION").isFile())) {
            DeleteUtil.delete(server.dataDir().toPath());
            server.initdb();
        }
        copyIfPresent(new File(old, "data/pg_hba.conf"), new File(server.dataDir(), "pg_hba.conf"));
        applyConfigurations(new File(server.dataDir(), "postgresql.conf"));

        List<PGMigrate> handlers = new ArrayList<>();
        handlers.add(config.getMigrationHandler());
        handlers.addAll(config.getFallbackMigrationHandlers());
        MigrationFailureException last = null;
        for (PGMigrate handler : handlers) {
            try {
                handler.migrate(config);
                return;
            } catch (MigrationFailureException e) {
                last = e;
                config.notify(MigrationStatus.FAILED, MessageType.WARNING, "{0} failed: {1}", handler.getClass().getSimpleName(), e.getMessage());
            }
        }
        throw last;
    }

    private void downgrade() throws Exception {
        File dbHome = config.getDbHome();
        File newer = new File(config.getBackupLocation(), "pgsql_new");
        DeleteUtil.delete(newer.toPath());
        config.notify(MigrationStatus.REVERTING, MessageType.INFO, "Putting back the server kept at {0}", oldHome(config));
        if (dbHome.exists()) {
            move(dbHome.toPath(), newer.toPath());
        }
        move(oldHome(config).toPath(), dbHome.toPath());
    }

    private void revert() throws MigrationFailureException {
        File old = oldHome(config);
        if (config.getMigrationType() != MigrationType.UPGRADE || !old.isDirectory()) {
            return;
        }
        try {
            config.notify(MigrationStatus.REVERTING, MessageType.INFO, "Putting back the old server");
            DeleteUtil.delete(config.getDbHome().toPath());
            move(old.toPath(), config.getDbHome().toPath());
            oldHomeMoved = false;
        } catch (IOException e) {
            throw new MigrationFailureException("Could not put back " + old, e);
        }
    }

    /** Applies the postgresql.conf changes line by line. */
    private void applyConfigurations(File conf) throws IOException {
        if (!conf.isFile() || config.getModifiedConfigurations().isEmpty()) {
            return;
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8));
        for (Configuration c : config.getModifiedConfigurations()) {
            boolean replaced = false;
            if (c.getOldKey() != null) {
                for (int i = 0; i < lines.size(); i++) {
                    String[] kv = setting(lines.get(i));
                    if (kv != null && kv[0].equals(c.getOldKey()) && (c.getOldValue() == null || kv[1].equals(c.getOldValue()))) {
                        if (c.getNewKey() != null) {
                            lines.set(i, c.getNewKey() + " = " + c.getNewValue());
                            replaced = true;
                        } else {
                            lines.remove(i--);
                        }
                    }
                }
            }
            if (c.getNewKey() != null && !replaced) {
                lines.removeIf(l -> {
                    String[] kv = setting(l);
                    return kv != null && kv[0].equals(c.getNewKey());
                });
                lines.add(c.getNewKey() + " = " + c.getNewValue());
            }
        }
        Files.write(conf.toPath(), lines, StandardCharsets.UTF_8);
    }

    private static String[] setting(String line) {
        String l = line.trim();
        int hash = l.indexOf('#');
        if (hash >= 0) {
            l = l.substring(0, hash).trim();
        }
        int eq = l.indexOf('=');
        if (l.isEmpty() || eq < 0) {
            return null;
        }
        return new String[] {l.substring(0, eq).trim(), l.substring(eq + 1).trim()};
    }

    private static Path findBuildRoot(Path extract) throws IOException, MigrationFailureException {
        String initdb = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "initdb.exe" : "initdb";
        try (Stream<Path> walk = Files.walk(extract, 4)) {
            return walk.filter(p -> Files.isRegularFile(p.resolve("bin").resolve(initdb))).findFirst()
                    .orElseThrow(() -> new MigrationFailureException("No PostgreSQL build (bin/" + initdb + ") in the archive"));
        }
    }

    private static void copyIfPresent(File from, File to) throws IOException {
        if (from.isFile()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void move(Path from, Path to) throws IOException {
        IOException last = null;
        for (int i = 0; i <= Math.max(0, config.getMoveDirectoryRetries()); i++) {
            try {
                Files.createDirectories(to.toAbsolutePath().getParent());
                Files.move(from, to);
                return;
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw last;
    }
}
