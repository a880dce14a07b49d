// Stand-in for the host's persistence layer: restores backups of MssqlBackupHandler: the common
// restore (see AbstractRestoreHandler) with mssql.bak restored by RESTORE DATABASE.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.AbstractRestoreHandler;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MssqlRestoreHandler extends AbstractRestoreHandler {

    protected DBInitializer dbInitializer = RelationalAPI.getInstance().getDBAdapter().getDBInitializer();

    @Override
    protected String getDBType() {
        return "mssql";
    }

    @Override
    protected void restoreDatabase(RestoreDBParams rdbp) throws BackupRestoreException {
        File bak = new File(rdbp.restoreFolder, "mssql.bak");
        if (!bak.isFile()) {
            return;
        }
        String db = dbInitializer instanceof MssqlDBInitializer ? ((MssqlDBInitializer) dbInitializer).getDBName() : "";
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.execute("USE master");
            st.execute("RESTORE DATABASE [" + db.replace("]", "]]") + "] FROM DISK = N'"
                    + bak.getAbsolutePath().replace("'", "''") + "' WITH REPLACE");
        } catch (SQLException e) {
            throw new BackupRestoreException("RESTORE DATABASE failed", e);
        }
    }
}
