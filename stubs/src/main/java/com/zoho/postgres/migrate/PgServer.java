// Stand-in for the maker's PostgreSQL migration library: runs the programs of one PostgreSQL
// build (a folder with bin/ and data/): initdb, pg_ctl start/stop, pg_dumpall and psql.
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

final class PgServer {

    private static final Logger LOGGER = Logger.getLogger(PgServer.class.getName());
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    private final File home;
    private final MigrationConfig config;

    PgServer(File home, MigrationConfig config) {
        this.home = home;
        this.config = config;
    }

    File dataDir() {
        return new File(home, "data");
    }

    boolean hasBinaries() {
        return bin("initdb").isFile() && bin("pg_ctl").isFile();
    }

    void initdb() throws MigrationFailureException {
        File pwFile = null;
        try {
            pwFile = File.createTempFile("pgpw", ".txt");
            Files.write(pwFile.toPath(), superPassword().getBytes(StandardCharsets.UTF_8));
            run(Arrays.asList(bin("initdb").getPath(), "-D", dataDir().getPath(), "-U", superUser(), "-E", "UTF8",
                    "--auth=md5", "--pwfile=" + pwFile.getPath()));
        } catch (IOException e) {
            throw new MigrationFailureException("initdb failed in " + home, e);
        } finally {
            if (pwFile != null && !pwFile.delete()) {
                pwFile.deleteOnExit();
            }
        }
    }

    void start() throws MigrationFailureException {
        run(Arrays.asList(bin("pg_ctl").getPath(), "-D", dataDir().getPath(), "-o", "-p " + config.getPort(), "-w",
                "-l", new File(home, "migration_server.log").getPath(), "start"));
    }

    void stop() throws MigrationFailureException {
        run(Arrays.asList(bin("pg_ctl").getPath(), "-D", dataDir().getPath(), "-m", "fast", "-w", "stop"));
    }

    boolean isRunning() {
        try {
            run(Arrays.asList(bin("pg_ctl").getPath(), "-D", dataDir().getPath(), "status"));
            return true;
        } catch (MigrationFailureException e) {
            return false;
        }
    }

    /** Dumps every database, role and grant, leaving out the rows of the skipped tables. */
    void dumpAll(File target, List<String> skippedTables) throws MigrationFailureException {
        List<String> cmd = new ArrayList<>(Arrays.asList(bin("pg_dumpall").getPath(), "-h", config.getHost(), "-p",
                String.valueOf(config.getPort()), "-U", superUser(), "-f", target.getPath()));
        for (String table : skippedTables) {
            cmd.add("--exclude-table-data=" + table);
        }
        run(cmd);
    }

    void restore(File dump) throws MigrationFailureException {
        run(Arrays.asList(bin("psql").getPath(), "-h", config.getHost(), "-p", String.valueOf(config.getPort()), "-U",
                superUser(), "-d", "postgres", "-v", "ON_ERROR_STOP=0", "-q", "-f", dump.getPath()));
    }

    /** Runs one SQL statement and gives back its rows, one per line, fields separated by '|'. */
    List<String> query(String database, String sql) throws MigrationFailureException {
        return run(Arrays.asList(bin("psql").getPath(), "-h", config.getHost(), "-p", String.valueOf(config.getPort()),
                "-U", superUser(), "-d", database, "-At", "-c", sql));
    }

    String superUser() {
        return config.getOptionalProperties().getProperty("superuser.name",
                config.getDbProps().getProperty("superuser_pass") != null ? "postgres" : config.getUserName());
    }

    String superPassword() {
        String pw = config.getDbProps().getProperty("superuser_pass");
        if (pw == null || pw.isEmpty()) {
            pw = config.getPassword();
        }
        return pw == null ? "" : pw;
    }

    private File bin(String name) {
        return new File(new File(home, "bin"), WINDOWS ? name + ".exe" : name);
    }

    private List<String> run(List<String> cmd) throws MigrationFailureException {
        LOGGER.fine(() -> "Running " + cmd);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        env.put("PGPASSWORD", superPassword());
        if (config.isDisableSSL()) {
            env.put("PGSSLMODE", "disable");
        }
        List<String> lines = new ArrayList<>();
        try {
            Process p = pb.start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }
            }
            int exit = p.waitFor();
            if (exit != 0) {
                throw new MigrationFailureException(new File(cmd.get(0)).getName() + " ended with " + exit + ": "
                        + String.join(System.lineSeparator(), lines));
            }
            return lines;
        } catch (IOException e) {
            throw new MigrationFailureException("Cannot run " + cmd.get(0), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MigrationFailureException("Interrupted while running " + cmd.get(0), e);
        }
    }
}
