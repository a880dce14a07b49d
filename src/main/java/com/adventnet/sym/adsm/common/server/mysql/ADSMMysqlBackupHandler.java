/*
 * Backs up the application's MySQL database by extending the framework's MySQL backup handler. The
 * constructor resolves the MySQL adapter (unwrapping a WrappedDBAdapter if present), its SQL
 * generator, and the excluded and skipped table lists from DBUtil. doBackup registers a version
 * handler, purges unwanted rows first when the mode is offline, then delegates to the parent
 * backup. doTableBackup runs mysqldump once per table into a working folder named after the
 * archive, writes version.conf and backuprestore.conf beside the dumps, archives the folder with
 * 7-Zip and deletes it. Progress is reported through status notifications and the returned
 * BackupResult.
 */
package com.adventnet.sym.adsm.common.server.mysql;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.BackupStatus;
import com.adventnet.db.adapter.WrappedDBAdapter;
import com.adventnet.db.adapter.mysql.MysqlBackupHandler;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.adapter.mysql.MysqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the backup of the mysql database.
 */
public class ADSMMysqlBackupHandler extends MysqlBackupHandler {
    Logger          logger                      = Logger.getLogger(ADSMMysqlBackupHandler.class.getName());
    /**
     * Resolved once in the constructor; supplies the connection properties and the loopback and
     * bundled flags that shape the mysqldump command.
     */
    MysqlDBAdapter  dbAdapter                   = null;
    MysqlSQLGenerator sqlGenerator              = null;
    /**
     * Tables dumped with schema only (mysqldump --no-data); entries match only in lower case,
     * because the table name is lower-cased before the lookup.
     */
    List<String>    excludedTableList           = null;
    /**
     * Name prefixes of tables left out entirely: no dump, no entry in backuprestore.conf and none
     * in the result; entries must be lower case to match.
     */
    List<String>    skippedTableList            = null;
    public ADSMMysqlBackupHandler()
    {
        super();
        try {
            // A wrapped adapter yields its first underlying adapter (index 0) as the MySQL one; a
            // non-MySQL adapter fails the cast, and the catch turns that into a RuntimeException.
            if(RelationalAPI.getInstance().getDBAdapter() instanceof WrappedDBAdapter) {
                dbAdapter = (MysqlDBAdapter)((WrappedDBAdapter)RelationalAPI.getInstance().getDBAdapter()).getDBAdapter(0);
            } else {
                dbAdapter = (MysqlDBAdapter)RelationalAPI.getInstance().getDBAdapter();
            }
            sqlGenerator = (MysqlSQLGenerator)dbAdapter.getSQLGenerator();
            excludedTableList = DBUtil.getExcludedTableList();
            skippedTableList = DBUtil.getSkippedTableList();
        } catch (Exception e) {
            // Any lookup failure makes construction fail unchecked, so an instance never exists
            // with a null adapter or null table lists.
            throw new RuntimeException(e);
        }
    }

    @Override
    public BackupResult doBackup(BackupDBParams backupdbparams)
            throws BackupRestoreException {
        BackupResult backupResult = null;
        try {
            // Registers the named class as version handler before any backup work; in
            // doTableBackup the backupRestoreHandler, when not null, supplies the version written
            // to version.conf.
            initVersionHandler("com.adventnet.sym.adsm.common.server.postgres.BackUpRestoreHandler");
            // Only offline backups purge unwanted entries before dumping; online backups dump the
            // data as it stands.
            if(backupdbparams.backupMode == BackupRestoreConfigurations.BACKUP_MODE.OFFLINE_BACKUP) {
                logger.log(Level.INFO, "Going to Deleted Unwanted DB Entries, since the Backup Mode is Offline");
                DBUtil.deleteUnwantedEntriesFromDB();
            }
            // Any exception from the parent backup is logged and rethrown as a
            // BackupRestoreException.
            backupResult = super.doBackup(backupdbparams);

        } catch (BackupRestoreException bre) {
            logger.log(Level.SEVERE," ",bre);
            throw bre;
        } catch (Exception ioe) {
            logger.log(Level.SEVERE," ",ioe);
            throw new BackupRestoreException(ioe.getMessage(), ioe);
        }
        return backupResult;
    }
    
    /**
     * This method implements table level backup: each table is dumped with
     * mysqldump and the result is archived.
     *
     * @param params
     * @return
     */
    protected BackupResult doTableBackup(BackupDBParams params) throws BackupRestoreException {
        // Used only to pick the extension printed on the console at the end; the archive itself is
        // named by zipFileName as given.
        boolean endsWithEZIP = params.zipFileName.endsWith(".ezip");
        logger.log(Level.INFO, "Entered ADSM doFullBackup :: [{0}]", params);
        String myCnf = System.getProperty("db.home")+ File.separator + "bin" + File.separator + "my.cnf";
        boolean isLoopBackAddress = dbAdapter.isLoopbackAddress();
        boolean isSkipped = false;
        // An installed (not bundled) server on loopback outside Windows is dumped with
        // --defaults-file pointing at my.cnf, so the method fails before any work if that file is
        // missing.
        if(!dbAdapter.isBundledDB() && !OSCheckUtil.isWindows(OS) && isLoopBackAddress) {
            File f = new File(myCnf);
            if(!f.exists()) {
                throw new BackupRestoreException(
                        "Backup failed for Installed DB :: Required file my.cnf not found at " + myCnf);
            }
        }
        String backupDir = null;
        try {
            backupDir = params.backupFolder.getCanonicalPath();
        } catch (IOException ioe) {
            throw new BackupRestoreException(ioe.getMessage(), ioe);
        }
        String backupFile = params.zipFileName;
        logger.log(Level.INFO, "backupDir :: [" + backupDir + "]");
        BackupStatus backupStatus = getBackupStatus(params);
        BackupResult backupResult = new BackupResult(backupFile, backupDir);
        backupResult.setBackupMode(params.backupMode);
        backupResult.setBackupContentType(params.backupContentType);
        String mysqlPath = System.getProperty("db.home")+ File.separator + "bin" + File.separator + "mysqldump";
        // A missing mysqldump binary ends the backup as failed through the returned result, not an
        // exception.
        if(!checkBinaryForFullBackup()) {
            logger.log(
                    Level.SEVERE,
                    "{0} is not bundled with the database. Hence backup is not possible.",
                    mysqlPath);
            sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            backupResult.setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            return backupResult;
        }
        // The working folder is the archive name minus its last extension, e.g. backup_1.ezip in
        // /data/bk gives /data/bk/backup_1; a name without a dot makes lastIndexOf return -1 and
        // substring throw.
        String backupFileName = (backupFile).substring(0, backupFile.lastIndexOf("."));
        String path = backupDir + "/" + backupFileName;
        File file = new File(path);
        File zipFile = new File(path + ".zip");
        // Proceeds only when neither the working folder nor a same-named .zip exists, so an
        // earlier backup with that name is not overwritten; otherwise control drops to the failed
        // result at the end.
        if (!zipFile.exists() && !file.exists() && !file.isDirectory()) {
            file.mkdirs();
            Properties versionProp = null;
            // With a version handler, a null current version terminates the backup before anything
            // is dumped; the version and handler class are stored so a restore can tell which
            // version produced the archive.
            if (backupRestoreHandler != null) {
                String version = backupRestoreHandler.getCurrentVersion();
                if (version == null) {
                    logger.severe("Current version cannot be null. Provide proper version.");
                    sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
                    backupResult.setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
                    return backupResult;
                }
                versionProp = new Properties();
                versionProp.put("handler", backupRestoreHandler.getClass().getName());
                versionProp.put("version", version);
                try {
                    FileUtils.writeToFile(new File(path + File.separator + "version.conf"), versionProp, "version properties");
                } catch (IOException ioe) {
                    throw new BackupRestoreException(ioe.getMessage(), ioe);
                }
            }
            sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_STARTED);
            backupResult.setStartTime(System.currentTimeMillis());
            if (BackupDB.SHOW_STATUS) {
                ConsoleOut.print("BackingUp the DB ...");
            }
            try {
                List<String> tableList = getTableNamesForBackUp();
                int size = tableList.size();
                String[] tableNames =  tableList.toArray(new String[0]);
                Properties properties = dbAdapter.getDBProps();
                String username = properties.getProperty("username");
                String password = properties.getProperty("password", "");
                String url = properties.getProperty("url");
                if (url.contains("?")) {
                    url = url.substring(0, url.indexOf("?"));
                }
                String hostName = (String) properties.get("Server");
                String sockPath = System.getProperty("db.home")+ "/tmp/mysql.sock";
                Integer port = (Integer) properties.get("Port");
                String database = url.substring(url.lastIndexOf("/") + 1, url.length());
                boolean isBundled = dbAdapter.isBundledDB();
                Properties props = new Properties();
                // Arguments shared by every per-table run; each table gets a copy with its table
                // name, options and output file appended.
                List<String> commandList = new ArrayList<String>();
                commandList.add(mysqlPath);
                // mysqldump accepts --defaults-file and --no-defaults only as the first option,
                // which is why one of them is added right after the binary.
                if(isLoopBackAddress && !isBundled && !OSCheckUtil.isWindows(OS)) {
                    commandList.add("--defaults-file=" + myCnf);
                } else {
                    commandList.add("--no-defaults");
                }
                commandList.add("--user="+username);
                commandList.add("--port="+port);
                commandList.add("--host="+hostName);        
                // A bundled server outside Windows is reached through its socket under db.home/tmp
                // as well as host and port.
                if(isBundled && !OSCheckUtil.isWindows(OS)){
                    commandList.add("-S");
                    commandList.add(sockPath);
                }    
               // --hex-blob writes binary columns as hex literals so they survive in the text
               // dump.
               commandList.add("--hex-blob");
               commandList.add(database);          
               // Counts only tables actually dumped, so the keys table0, table1, ... in
               // backuprestore.conf stay contiguous when tables are skipped.
               int tableCount = 0;  
               for (int i = 0; i < size; i++) {
                    // Checked before each table: an abort between tables deletes the partial
                    // folder and returns a terminated result, while a dump already running
                    // finishes first.
                    if (!backupDBInProgress) {
                        logger.log(Level.INFO, "backupDB is aborted" + path);
                        FileUtils.deleteFiles(new String[] {path});
                        sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
                        backupResult.setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
                        return backupResult;
                    }
                    isSkipped = false;
                    for(String skippedTable : skippedTableList) {
                    	if(tableNames[i].toLowerCase().startsWith(skippedTable)){
                    		logger.log(Level.INFO, "Skip tables"+ tableNames[i] +"compared with"+skippedTable);
                    		isSkipped = true;
                    	}
                    }
                    if(!isSkipped) {
	                    props.put("table" + tableCount, tableNames[i]);
	                    backupResult.addTable(tableNames[i]);
	                    List<String> command = new ArrayList<String>();
	                    command.addAll(commandList);
	                    command.add(tableNames[i]);
	                    // Online backups dump each table from one consistent snapshot without
	                    // locking it.
	                    if(params.backupMode == BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP) {
	                        command.add("--single-transaction");
	                    }
	                    if(excludedTableList.contains(tableNames[i].toLowerCase())) {
	                        command.add("--no-data");
	                    }
	                    command.add("-r");
	                    // On Windows the output path is quoted with backslashes so folders with
	                    // spaces stay one argument.
	                    if(OSCheckUtil.isWindows(OS)) {
	                        command.add("\""+path+"\\"+tableNames[i]+".sql\"");
	                    } else {
	                        command.add(path+"/"+tableNames[i]+".sql");
	                    }
	                    // The password goes with the name MYSQL_PWD, the environment variable
	                    // mysqldump reads, rather than as a command-line argument.
	                    run(command, "MYSQL_PWD", password);
	                    if (BackupDB.SHOW_STATUS) {
	                        ConsoleOut.print(".");
	                    }
						tableCount++;
                    }
                }
                addSpecXMLEntryToProps(props);
                FileUtils.writeToFile(new File(path + File.separator + "backuprestore.conf"), props, "backuprestore.conf mysql database");
            } catch (Exception ex) {
                FileUtils.deleteFiles(new String[] {path});
                logger.log(Level.INFO, "Unable to retrieve tables from DB");
                ex.printStackTrace();
                throw new BackupRestoreException(ex.getMessage(), ex);
            }
            List<String> dirs = new ArrayList<String>();
            dirs.add(path);
            try {
				// Archives the working folder into backupFile inside backupFolder with the archive
				// password and encryption algorithm from params; a nonzero exit code or any
				// exception is reported as PROBLEM_WHILE_ZIPPING.
				int exitValue = SevenZipUtils.zip(params.backupFolder, backupFile, new File(path),
						false, true, null, null, params.archivePassword, params.archiveEncAlgo);
                if (exitValue != 0) {
                    throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
                }
			} catch (Exception e) {
				throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
			}
            sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUPZIP_CREATION_COMPLETED);
            // The working folder is deleted only after the archive exists; the reported size is
            // that of the archive file.
            FileUtils.deleteFiles(new String[] {path});
            params.backupSize = (new File(params.backupFolder, params.zipFileName)).length();
            logger.log(Level.INFO, "Backup File {0}.zip",path);
            if (BackupDB.SHOW_STATUS) {
                ConsoleOut.println("\nBackup File " + path + (endsWithEZIP? ".ezip" : ".zip"));
            }
            backupResult.setBackupSize(params.backupSize);
            backupResult.setEndTime(System.currentTimeMillis());
            backupResult.calculateDuration();
            sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED);
            backupResult.setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED);
            logger.log(Level.INFO, "Exiting ADSM doTableBackup with backupResult :: {0}", backupResult);
            return backupResult;
        }
        // Reached when the working folder or a same-named .zip already existed.
        logger.log(Level.INFO, "Already a file/directory with this name [{0}.zip] is found. Take the backup after a minute.",path);
        sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED);
        backupResult.setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED);
        return backupResult;
    }


    /**
     * Validity depends only on the mysqldump binary being present; the backup properties are not
     * examined.
     */
    public boolean isValid(Properties backupProps) throws BackupRestoreException {
        return checkBinaryForFullBackup();
    }

    
}
