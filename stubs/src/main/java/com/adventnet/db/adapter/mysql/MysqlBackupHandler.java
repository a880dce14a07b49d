// Stand-in for the host's persistence layer: backs a MySQL database up with mysqldump (from the
// bin folder of the db.home system property, else the PATH).
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.AbstractBackupHandler;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class MysqlBackupHandler extends AbstractBackupHandler {

    @Override
    protected String getDBType() {
        return "mysql";
    }

    protected String getMysqlDumpPath() {
        String home = System.getProperty("db.home");
        if (home != null) {
            File f = new File(home, "bin" + File.separator + "mysqldump");
            if (f.exists() || new File(f.getPath() + ".exe").exists()) {
                return f.getPath();
            }
        }
        return "mysqldump";
    }

    /** Whether mysqldump can be run. */
    protected boolean checkBinaryForFullBackup() {
        try {
            Process p = new ProcessBuilder(getMysqlDumpPath(), "--version").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    protected boolean checkBinaryForTableBackup() {
        return checkBinaryForFullBackup();
    }

    @Override
    protected void dumpDatabase(File workFolder) throws IOException, BackupRestoreException {
        Properties p = RelationalAPI.getInstance().getDBAdapter().getDBProps();
        List<String> cmd = new ArrayList<>();
        cmd.add(getMysqlDumpPath());
        cmd.add("--user=" + p.getProperty("username", "root"));
        cmd.add("--host=" + p.getOrDefault("Server", "localhost"));
        cmd.add("--port=" + p.getOrDefault("Port", 3306));
        cmd.add("--result-file=" + new File(workFolder, "mysql.sql").getPath());
        cmd.add(String.valueOf(p.getOrDefault("DBName", "mysql")));
        executeCommand(cmd, p.getProperty("password", ""));
    }

    /** Runs a command; fails on a non-zero exit, with the command's output. */
    protected void executeCommand(List<String> command) throws BackupRestoreException {
        executeCommand(command, null);
    }

    private void executeCommand(List<String> command, String password) throws BackupRestoreException {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (password != null) {
            pb.environment().put("MYSQL_PWD", password);
        }
        try {
            Process proc = pb.start();
            String output = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (proc.waitFor() != 0) {
                throw new BackupRestoreException(command.get(0) + " failed: " + output);
            }
        } catch (IOException e) {
            throw new BackupRestoreException(command.get(0) + " could not be run", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BackupRestoreException("Interrupted", e);
        }
    }
}
