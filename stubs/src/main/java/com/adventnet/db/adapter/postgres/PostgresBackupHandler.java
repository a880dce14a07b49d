// Stand-in for the host's persistence layer: backups of the PostgreSQL database: the common backup
// (see AbstractBackupHandler) with postgres.sql made by pg_dump when it is found.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.AbstractBackupHandler;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PostgresBackupHandler extends AbstractBackupHandler {

    @Override
    protected String getDBType() {
        return "postgres";
    }

    /** Whether pg_basebackup (for a backup of the database files) can be run. */
    public boolean checkBinaryForFullBackup() {
        String dump = dbBinary("pg_dump");
        return canRun(dump.substring(0, dump.length() - "pg_dump".length()) + "pg_basebackup");
    }

    /** Sets wal_level to replica (needed by pg_basebackup; takes effect at the next server start). */
    protected void enableReplicationInPostgres() throws BackupRestoreException {
        try (java.sql.Connection c = dataSource.getConnection(); java.sql.Statement st = c.createStatement()) {
            st.execute("ALTER SYSTEM SET wal_level = 'replica'");
        } catch (java.sql.SQLException e) {
            throw new BackupRestoreException("Cannot enable replication", e);
        }
    }

    /** Whether pg_dump can be run. */
    @Override
    protected boolean checkBinaryForTableBackup() {
        return canRun(dbBinary("pg_dump"));
    }

    @Override
    protected void dumpDatabase(File workFolder) throws IOException, BackupRestoreException {
        File target = new File(workFolder, "postgres.sql");
        Properties p = RelationalAPI.getInstance().getDBAdapter().getDBProps();
        List<String> cmd = connect(dbBinary("pg_dump"), p);
        cmd.add("--clean");
        cmd.add("--if-exists");
        cmd.add("-f");
        cmd.add(target.getPath());
        cmd.add(String.valueOf(p.getOrDefault("DBName", "postgres")));
        run(cmd, p.getProperty("password", ""));
    }

    /** A command of the PostgreSQL tool with the user, host and port of the database properties. */
    private static List<String> connect(String tool, Properties dbProps) {
        return connect(tool, dbProps.getProperty("username", "postgres"), dbProps.getOrDefault("Server", "localhost"),
                dbProps.getOrDefault("Port", 5432));
    }

    /** A command of the PostgreSQL tool with the user, host and port given. */
    static List<String> connect(String tool, String user, Object host, Object port) {
        List<String> cmd = new ArrayList<>();
        cmd.add(tool);
        cmd.add("-U" + user);
        cmd.add("-h");
        cmd.add(String.valueOf(host));
        cmd.add("--port=" + port);
        cmd.add("-w");
        return cmd;
    }

    /** Dumps the sequences of the PostgreSQL database into sequences.sql of the backup folder. */
    protected void backupSequences(String pgDumpPath, String backupPath, Properties dbProps, List<String> sequenceNames)
            throws BackupRestoreException {
        if (sequenceNames.isEmpty()) {
            return;
        }
        List<String> cmd = connect(pgDumpPath, dbProps);
        for (String s : sequenceNames) {
            cmd.add("-t");
            cmd.add(s);
        }
        cmd.add("-f");
        cmd.add(new File(backupPath, "sequences.sql").getPath());
        cmd.add(String.valueOf(dbProps.getOrDefault("DBName", "postgres")));
        run(cmd, dbProps.getProperty("password", ""));
    }

    /** Dumps the schema of the tables of a pg_dump command into schema<serial>.sql of the folder. */
    protected void createSchemaForBackup(List<String> dumpCommand, File folder, String database, Properties env,
            int serial) throws BackupRestoreException {
        List<String> cmd = new ArrayList<>(dumpCommand);
        cmd.add("-f");
        cmd.add(new File(folder, "schema" + serial + ".sql").getPath());
        cmd.add(database);
        run(cmd, env.getProperty("PGPASSWORD", ""));
    }

    /** Keeps, in a schema file, only the statements that name one of the tables. */
    protected void sqlFileParser(String folder, String fileName, String[] tableNames) throws IOException {
        File f = new File(folder, fileName);
        if (!f.isFile()) {
            return;
        }
        List<String> kept = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("--") || line.trim().isEmpty() && statement.length() == 0) {
                continue;
            }
            statement.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                String s = statement.toString();
                String lower = s.toLowerCase();
                boolean names = lower.startsWith("set ") || lower.startsWith("select pg_catalog");
                for (String t : tableNames) {
                    names |= lower.contains(t.toLowerCase());
                }
                if (names) {
                    kept.add(s);
                }
                statement.setLength(0);
            }
        }
        Files.write(f.toPath(), kept, StandardCharsets.UTF_8);
    }
}
