// Stand-in for the host's persistence layer: backups of a SQL Server database: the common backup
// (see AbstractBackupHandler) with mssql.bak written by BACKUP DATABASE.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.AbstractBackupHandler;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MssqlBackupHandler extends AbstractBackupHandler {

    protected DBInitializer dbInitializer = RelationalAPI.getInstance().getDBAdapter().getDBInitializer();

    @Override
    protected String getDBType() {
        return "mssql";
    }

    private String dbName() {
        return dbInitializer instanceof MssqlDBInitializer ? ((MssqlDBInitializer) dbInitializer).getDBName() : "";
    }

    /** BACKUP DATABASE needs the database to answer. */
    @Override
    protected boolean checkBinaryForTableBackup() {
        try (Connection c = dataSource.getConnection()) {
            return c.isValid(10);
        } catch (SQLException e) {
            return false;
        }
    }

    /** The server writes the backup file itself, so the work folder must be on the server's disk. */
    @Override
    protected void dumpDatabase(File workFolder) throws BackupRestoreException {
        File target = new File(workFolder, "mssql.bak");
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            st.execute("BACKUP DATABASE [" + dbName().replace("]", "]]") + "] TO DISK = N'"
                    + target.getAbsolutePath().replace("'", "''") + "' WITH INIT");
        } catch (SQLException e) {
            throw new BackupRestoreException("BACKUP DATABASE failed", e);
        }
    }
}
