// Stand-in for the host's persistence layer: restores backups of PostgresBackupHandler: the
// common restore (see AbstractRestoreHandler) with postgres.sql run through psql.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.AbstractBackupHandler;
import com.adventnet.db.adapter.AbstractRestoreHandler;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class PostgresRestoreHandler extends AbstractRestoreHandler {

    @Override
    protected String getDBType() {
        return "postgres";
    }

    @Override
    protected void restoreDatabase(RestoreDBParams rdbp) throws BackupRestoreException {
        if (new File(rdbp.restoreFolder, "postgres.sql").isFile()) {
            Properties p = RelationalAPI.getInstance().getDBAdapter().getDBProps();
            processSQLForRestore(rdbp.restoreFolder, true, (Integer) p.getOrDefault("Port", 5432),
                    String.valueOf(p.getOrDefault("Server", "localhost")), p.getProperty("username", "postgres"),
                    p.getProperty("password", ""), String.valueOf(p.getOrDefault("DBName", "postgres")), "postgres",
                    true);
        }
    }

    /**
     * Runs <sqlFileName>.sql of the folder (or the file itself when isFolder is false) with psql on
     * the database; with stopOnError the first failing statement stops it.
     */
    public void processSQLForRestore(File folder, boolean isFolder, Integer port, String host, String userName,
            String password, String database, String sqlFileName, boolean stopOnError) throws BackupRestoreException {
        File sql = isFolder ? new File(folder, sqlFileName + ".sql") : folder;
        if (!sql.isFile()) {
            throw new BackupRestoreException("No SQL file " + sql);
        }
        List<String> cmd = PostgresBackupHandler.connect(AbstractBackupHandler.dbBinary("psql"), userName,
                host == null ? "localhost" : host, port == null ? 5432 : port);
        if (stopOnError) {
            cmd.add("-v");
            cmd.add("ON_ERROR_STOP=1");
        }
        cmd.add("-f");
        cmd.add(sql.getPath());
        cmd.add(database);
        AbstractBackupHandler.run(cmd, password);
    }
}
