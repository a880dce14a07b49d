// Stand-in for the host's persistence layer: backs a MySQL database up with mysqldump (from the
// bin folder of the db.home system property, else the PATH).
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.AbstractBackupHandler;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MysqlBackupHandler extends AbstractBackupHandler {

    @Override
    protected String getDBType() {
        return "mysql";
    }

    /** Whether mysqldump can be run. */
    protected boolean checkBinaryForFullBackup() {
        return canRun(dbBinary("mysqldump"));
    }

    @Override
    protected boolean checkBinaryForTableBackup() {
        return checkBinaryForFullBackup();
    }

    @Override
    protected void dumpDatabase(File workFolder) throws IOException, BackupRestoreException {
        Properties p = RelationalAPI.getInstance().getDBAdapter().getDBProps();
        List<String> cmd = new ArrayList<>();
        cmd.add(dbBinary("mysqldump"));
        cmd.add("--user=" + p.getProperty("username", "root"));
        cmd.add("--host=" + p.getOrDefault("Server", "localhost"));
        cmd.add("--port=" + p.getOrDefault("Port", 3306));
        cmd.add("--result-file=" + new File(workFolder, "mysql.sql").getPath());
        cmd.add(String.valueOf(p.getOrDefault("DBName", "mysql")));
        run(cmd, "MYSQL_PWD", p.getProperty("password", ""));
    }
}
