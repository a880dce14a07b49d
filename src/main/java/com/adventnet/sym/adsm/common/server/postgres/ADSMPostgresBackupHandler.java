/*
 * Backs up the PostgreSQL database table by table. Each selected table's rows are streamed to a
 * text file with COPY TO STDOUT. pg_dump writes the schema for batches of those tables, sequences
 * are saved separately, and the working folder is zipped and then deleted. doBackup sets up the
 * version handler and, for offline backups, purges unwanted rows before handing the work to the
 * parent's doBackup. The constructor caches the adapter, the SQL generator and both table lists
 * that the later steps read, and getTableNamesForBackUp narrows the parent's table list by prefix.
 */
package com.adventnet.sym.adsm.common.server.postgres;

import com.adventnet.cp.WrappedConnection;
import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreConfigurations.BACKUP_STATUS;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.BackupStatus;
import com.adventnet.db.adapter.postgres.PostgresBackupHandler;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.cp.LogicalConnection;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class ADSMPostgresBackupHandler extends PostgresBackupHandler{
	
	Logger logger = Logger.getLogger(ADSMPostgresBackupHandler.class.getName());
	
	/**
	 * dbAdapter supplies the connection properties and the auto-quote flag; sqlGenerator maps
	 * logical table names to the names used in SQL and in pg_dump arguments.
	 */
	PostgresDBAdapter dbAdapter = null;
	PostgresSQLGenerator sqlGenerator = null;
	/**
	 * Matched against the lower-cased table name, so entries must be lower case; an excluded table
	 * still gets an empty .txt file, a schema entry and a line in backuprestore.conf.
	 */
	List<String> excludedTableList = null; //tables whose data is not copied
	/**
	 * Each entry is a lower-case prefix; a table whose lower-cased name starts with it is dropped
	 * in getTableNamesForBackUp, so it gets neither data nor schema.
	 */
	List<String> skippedTableList = null; //table name prefixes left out of the backup
	
	/**
	 * Any failure, including a ClassCastException when the configured adapter is not the
	 * PostgreSQL one, is rethrown as a RuntimeException, so no handler exists with these fields
	 * unset.
	 */
	public ADSMPostgresBackupHandler() {
		try{
			dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
			sqlGenerator = (PostgresSQLGenerator) dbAdapter.getSQLGenerator();
			excludedTableList = DBUtil.getExcludedTableList();
			skippedTableList = DBUtil.getSkippedTableList();
		}
   	 	catch(Exception e)
    	{
			throw new RuntimeException(e);
    	}
	}

	@Override
	public BackupResult doBackup(BackupDBParams backupdbparams) throws BackupRestoreException {
		BackupResult backupResult = null;
		try {
			String postgresBackUpRestoreVersionHandler = getVersionHandlerClass();	
			initVersionHandler(postgresBackUpRestoreVersionHandler);

			// Unwanted rows are purged only for offline backups, before any data is read.
			if (backupdbparams.backupMode == BackupRestoreConfigurations.BACKUP_MODE.OFFLINE_BACKUP) {
				logger.log(Level.INFO, "Going to Deleted Unwanted DB Entries, since the Backup Mode is Offline");
				DBUtil.deleteUnwantedEntriesFromDB();
			}
			backupResult = super.doBackup(backupdbparams);

		}catch (BackupRestoreException bre) {
			logger.log(Level.SEVERE, " ", bre);
			throw bre;
		}catch (Exception ioe) {
			logger.log(Level.SEVERE, " ", ioe);
			throw new BackupRestoreException(ioe.getMessage(), ioe);
		}
		return backupResult;
	}
	/**
	 * Early checks return a result marked failed or terminated. Any exception after the connection
	 * is opened is caught at the end, reported as BACKUP_PROCESS_FAILED and not rethrown, and
	 * stopBackup and the statement cleanup always run in the finally block.
	 */
	protected BackupResult doTableBackup(BackupDBParams params) throws BackupRestoreException
    {
    	logger.log(Level.INFO, "Entered ADSM doTableBackup :: [{0}]", params);

        BackupResult backupResult = null;
        boolean isSkipped = false;
        BackupStatus backupStatus = getBackupStatus(params);
        try {
			backupResult = new BackupResult(params.zipFileName, params.backupFolder.getCanonicalPath());
        } catch (IOException e) {
			throw new BackupRestoreException(e.getMessage(), e);
		}
		backupResult.setBackupMode(params.backupMode);
		backupResult.setBackupContentType(params.backupContentType);
        Connection c = null;
        Statement s = null;
        try {
            // Connection c and statement s stay open for the whole backup, because startBackup and
            // stopBackup both use s.
            c = dataSource.getConnection();
            s = c.createStatement();
            String backupDir = null;
            try {
				backupDir = params.backupFolder.getCanonicalPath();
			} catch (IOException ioe) {
				throw new BackupRestoreException(ioe.getMessage(), ioe);
			}
            String backupFile = params.zipFileName;
            // pg_dump is looked up under the db.home system property, for example
            // <db.home>/bin/pg_dump.
            String pgDumpPath = System.getProperty("db.home")+"/bin/pg_dump";
            FileWriter fWriter = null;
            boolean isWindows = OSCheckUtil.isWindows(OS);
            
            // A missing binary fails the backup before any folder is created.
            if(!checkBinaryForTableBackup()) //if method return false
            {
            	logger.log(Level.SEVERE, "{0} is not bundled with the database.", pgDumpPath);
            	sendBackupStatusNotification(backupStatus, BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            	backupResult.setBackupStatus(BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            	return backupResult;
            }
            // With no zip name given, a name is generated and ".zip" is appended.
            if (backupFile == null || backupFile.equals("")) {
                backupFile = getBackUpFileName(backupFile);
                backupFile = backupFile + ".zip";
            }

            // The extension is stripped to name the working folder, so "backup_1.zip" gives
            // backupDir/backup_1; a name without a dot makes lastIndexOf return -1, substring
            // throws, and the outer catch marks the backup failed.
            String backupFileName = backupFile.substring(0, backupFile.lastIndexOf("."));
            String path = backupDir + File.separator + backupFileName;
           
            Connection con = null;


            File file = new File(path);
            File zipFile = new File(path + ".zip");
            // An existing zip or folder with the same name stops the backup, so an earlier backup
            // is never overwritten.
            if (zipFile.exists() || file.exists() || file.isDirectory()) {               
            	logger.log(Level.INFO, "Already a file/directory with this name [{0}] is found. Take the backup after a minute.",path);
            	sendBackupStatusNotification(backupStatus, BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            	backupResult.setBackupStatus(BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            	return backupResult;
            }
            file.mkdirs();
			// The new folder is registered with the startup cleanup tracker.
			fileCleanUpTracker.addToCleanupOnStartup(file.toPath());
			if (backupRestoreHandler != null) {
				String version = backupRestoreHandler.getCurrentVersion();
				if (version == null) {
					logger.severe("Current version cannot be null. Provide proper version.");
					backupResult.setBackupStatus(BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
					return backupResult;
				}

				Properties versionProp = new Properties();
				versionProp.put("handler", backupRestoreHandler.getClass().getName());
				versionProp.put("version", version);
				try {
					// version.conf records the handler class and version inside the working
					// folder, so it ends up in the zip with the data.
					FileUtils.writeToFile(new File(path + File.separator + "version.conf"), versionProp,"version properties");
				} catch (IOException ioe) {
					throw new BackupRestoreException(BackupErrors.PROBLEM_WRITING_VERSION_PROPERTIES, ioe);
				}
			}
			if (BackupDB.SHOW_STATUS) {
				ConsoleOut.println("Backup DB started...");
			}
			// startBackup runs only when scripts are not used, which matches the same check around
			// stopBackup in the finally block.
			if (!BackupDB.BACKUP_DB_USING_SCRIPTS) {
			startBackup(s, params.zipFileName);
			}
            try {
                List<String> tableList = getTableNamesForBackUp();
                String[] tableNames = tableList.toArray(new String[0]);

                Properties properties = dbAdapter.getDBProps();
                String username = properties.getProperty("username");
                String password = properties.getProperty("password", "");
                String url = properties.getProperty("url");
                if(url.contains("?")) {
                	url = url.substring(0,url.indexOf("?")); //removed the properties added in the url (Eg:ServerTimezone=GMT+5:30)
                }
                String hostName = (String) properties.get("Server");
                // Port is cast to Integer, so the adapter must store it as an Integer and not as a
                // String.
                Integer port = (Integer) properties.get("Port");
                String database = url.substring(url.lastIndexOf("/") + 1, url.length());
                Properties props = new Properties();
                int index = 0;

                int tablesCount = 0;
	            int fileSerial = 0;
	            int m;
	            Properties envProp = new Properties();
	            // The password reaches pg_dump through the PGPASSWORD environment variable, and
	            // the -w option below stops pg_dump from prompting for one.
	            envProp.setProperty("PGPASSWORD", password);
                
	            // A second connection is unwrapped down to the driver's BaseConnection, which
	            // CopyManager requires; a pooled WrappedConnection gives up its first logical
	            // connection first.
	            con = dataSource.getConnection();
                BaseConnection baseConnection = null;
                if(con instanceof  WrappedConnection) {
                LogicalConnection logicalConnection = (LogicalConnection) ((WrappedConnection) con).getConnection(0);
                baseConnection = (BaseConnection) logicalConnection.getPhysicalConnection();
                }
                else {
                	LogicalConnection logicalConnection = (LogicalConnection) con;
                    baseConnection = (BaseConnection) logicalConnection.getPhysicalConnection();
                }
                CopyManager copyManager = new CopyManager(baseConnection);
                List<String> dumpcmd = new ArrayList<>();
                List<String> srccmd = null;
                // flag set to 1 means a batch was just dumped, so the next table starts from a
                // fresh copy of srccmd instead of adding to the used command.
                int flag = 0;
                dumpcmd.add(pgDumpPath);
                dumpcmd.add("-U" + username);
                // "localhost" is replaced by the address it resolves to; any other host is passed
                // to -h as it is.
                if(!hostName.equals("localhost"))
                {
                	dumpcmd.add("-h");
                	dumpcmd.add(hostName);
                }
                else
                {
                    String hostAddress = InetAddress.getByName(hostName).getHostAddress();
                    logger.log(Level.INFO, "hostAddress of localhost is {0}", hostAddress);
                    dumpcmd.add("-h");
                    dumpcmd.add(hostAddress);
                }
                dumpcmd.add("--port=" + port);
                dumpcmd.add("-w");
                // -s dumps schema only, and srccmd snapshots this base command before any "-t"
                // pairs are added.
                dumpcmd.add("-s");
                srccmd = new ArrayList<>(dumpcmd);

                sendBackupStatusNotification(backupStatus, BACKUP_STATUS.BACKUP_PROCESS_STARTED);
                backupResult.setStartTime(System.currentTimeMillis());
                logger.log(Level.INFO, "Skipping tables from backup :: [{0}] ", excludedTableList);
                for (String tableName : tableNames) {
                    // backupDBInProgress turning false aborts the loop: the working folder is
                    // deleted and the result is marked terminated.
                    if (!backupDBInProgress) {
                        if (BackupDB.SHOW_STATUS) {
                            ConsoleOut.println("backupDB is aborted" + path);
                        }
						FileUtils.deleteFiles(new String[] { path });
						sendBackupStatusNotification(backupStatus,
								BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
						backupResult.setBackupStatus(BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
						return backupResult;

                    }
                	if(flag == 1) {
                		dumpcmd = new ArrayList<>(srccmd);
                		flag = 0;
                	}
						// Each table adds a "-t <name>" pair to the current batch command.
						dumpcmd.add("-t");
						try {
							// Every table gets its own <table>.txt file, which stays empty when
							// the table is excluded.
							fWriter = new FileWriter(new File(path + File.separator + tableName + ".txt"));
							String dbSpecificTableName = sqlGenerator.getDBSpecificTableName(tableName);
	                       // On Windows the name is wrapped in escaped double quotes when
	                       // auto-quoting is enabled or the SQL name differs from the logical
	                       // name; on other systems it is passed unquoted.
	                       String quotedTableName = isWindows ?((isWindows && (dbAdapter.getIsAutoQuoteEnabled() || !dbSpecificTableName.equals(tableName)))?("\\\"" + dbSpecificTableName + "\\\""): dbSpecificTableName) : dbSpecificTableName;
		                   dumpcmd.add(quotedTableName);
	                       if (!excludedTableList.contains(tableName.toLowerCase())) {
	                        	// COPY ... TO STDOUT streams the table's rows in PostgreSQL text
	                        	// format straight into the file writer.
	                        	copyManager.copyOut("COPY " + dbSpecificTableName + " TO STDOUT;", fWriter);
	                        } else {
	                            logger.log(Level.INFO, "Skipping table from backup :: {0}", tableName);
	                        }
	                        // Keys run table0, table1, ... in backup order and hold the SQL table
	                        // names, including those of excluded tables.
	                        props.put("table" + tablesCount, dbSpecificTableName);
	                        if(BackupDB.SHOW_STATUS) {
	                        	ConsoleOut.println("Backup table name :: "+tableName);
	                        }
	                        index++;
	                        tablesCount++;

						} finally {
							// The writer is closed after each table; a close failure is printed
							// and does not stop the backup.
							try {
                                if (fWriter != null) {
                                    fWriter.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // dump the schema in batches of 100 tables
                        if (index % 100 == 0 || tableNames.length == index) {
	                        // The schema is dumped every 100 tables and once more for the last
	                        // partial batch. For example, 250 tables trigger dumps after 100, 200
	                        // and 250, leaving fileSerial at 3; with no tables, nothing is dumped.
	                        createSchemaForBackup(dumpcmd,file,database,envProp,fileSerial);
	                        fileSerial++;
	                        flag = 1;
	                    }
                }

	            // Each batch's schema file, schema0.sql up to schema<fileSerial-1>.sql, is passed
	            // to sqlFileParser with the full table list.
	            for(m=0;m<fileSerial;m++){
	            	sqlFileParser(path,"schema"+m+".sql",tableNames);
	            }

                /*
                 * Backing up sequences.
                 * */
                String sequenceQuery = "SELECT relname FROM pg_class WHERE relkind = 'S'";
                DataSet ds = null;
                List<String> sequenceNames = new ArrayList<>();
                try {
                    // relkind 'S' lists every sequence; the finally block releases con here, once
                    // the COPY work is done.
                    ds = RelationalAPI.getInstance().executeQuery(sequenceQuery, con);
                    while (ds.next()) {
                        sequenceNames.add(ds.getAsString(1));
                    }
                } finally {
                    DBUtil.closeDataSetAndConnection(ds, con);
                }

                // backupSequences is called only when at least one sequence exists.
                if(sequenceNames.size() != 0){
                    logger.log(Level.INFO, "Backing up sequences..");
                    backupSequences(pgDumpPath, path, properties, sequenceNames);
                }

                // backuprestore.conf is written last and holds the table keys plus the spec XML
                // entry.
                addSpecXMLEntryToProps(props);
                FileUtils.writeToFile(new File(path + File.separator + "backuprestore.conf"), props, "Backup Tables");
            } catch (Exception ex) {
                    // Any failure while gathering data deletes the working folder and is rethrown,
                    // so the outer catch reports the backup as failed.
                    FileUtils.deleteFiles(new String[]{path});
	            if (BackupDB.SHOW_STATUS){
	                ConsoleOut.println("Unable to retrieve tables from DB");
	            }
	            throw ex;
            }
            finally
            {
                if(con!=null)
                {
                    con.close();
                }
            }

            List<String> dirs = new ArrayList<>();
	    dirs.add(path);
            try {
            	sendBackupStatusNotification(backupStatus, BACKUP_STATUS.GOING_TO_CREATE_BACKUPZIP);
				// A non-empty configured zip password overrides params.archivePassword; an empty
				// one leaves the caller's value untouched.
				String zipPassword = PasswordUtil.getBackupZipPassword();
				if(!zipPassword.equals(""))
				{
					params.archivePassword = zipPassword; //For generating zip backup file with password.
				}
				// The folder is zipped into backupFolder/backupFile, and the finally block deletes
				// the working folder whether or not zipping succeeds.
				zip(params.backupFolder, backupFile, new File(path), false, true, null, null, params.archivePassword, params.archiveEncAlgo);
				sendBackupStatusNotification(backupStatus, BACKUP_STATUS.BACKUPZIP_CREATION_COMPLETED);
            } catch (Exception e) {
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
            } finally {
                FileUtils.deleteDir(path);
            }
            logger.log(Level.INFO , "Backup File {0}", path + ".ezip");

            // The size is read from the zip file name actually used, including a generated one.
            params.backupSize = new File(params.backupFolder, backupFile).length();
            params.backupEndTime = System.currentTimeMillis();
            backupResult.setBackupSize(params.backupSize);
            backupResult.setEndTime(System.currentTimeMillis());
            // Duration is taken from the start time set just before the table loop.
            backupResult.calculateDuration();
            backupStatus.setBackupEndTime(params.backupEndTime);
            backupResult.setBackupStatus(BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED);
            sendBackupStatusNotification(backupStatus, BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED);
        } catch (Exception e) {
            // Failures are not rethrown; the caller learns of them only through the
            // BACKUP_PROCESS_FAILED status on the result and in the notification.
            e.printStackTrace();
            backupResult.setBackupStatus(BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            sendBackupStatusNotification(backupStatus, BACKUP_STATUS.BACKUP_PROCESS_FAILED);
        } finally {
        	// stopBackup pairs with the startBackup call above and runs on success and failure
        	// alike.
        	if (!BackupDB.BACKUP_DB_USING_SCRIPTS) {
                stopBackup(s);
            }
            DBUtil.closeStmtAndConnection(s,c);
        }

        logger.log(Level.INFO, "Exiting ADSM doTableBackup with backupResult :: {0}" , backupResult);

        return backupResult;
    
    }

    @Override
    protected void backupSequences(String pgDumpPath, String backupPath, Properties dbProps, List <String> sequenceNames) throws BackupRestoreException {
        super.backupSequences(pgDumpPath, backupPath, dbProps, sequenceNames);

        StringBuilder sb = new StringBuilder();

        for (String sequenceName : sequenceNames) {
            sb.append("CREATE SEQUENCE ");
            sb.append(sequenceName);
            sb.append("; ");
        }

        try {
            String sequenceFileName = new File(backupPath).getCanonicalPath() + File.separator + "create_sequences.sql";
            File sequenceFile = new File(sequenceFileName);
            if (!sequenceFile.exists()) {
                sequenceFile.createNewFile();
            }
            FileWriter fw = new FileWriter(sequenceFile.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(sb.toString());
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up this product's VERSION_HANDLER_CLASS parameter across ADSProducts and
     * ADSProductParams and returns its PARAM_VALUE. It returns null when nothing matches or when
     * the lookup fails, and a failure is logged only at INFO level.
     */
    private String getVersionHandlerClass()
    {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "VERSION_HANDLER_CLASS", QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL));
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSProducts");
			tableList.add("ADSProductParams");
			DataObject dO = DataAccess.get(tableList, c);
			if (dO.isEmpty()) {
				return null;
			}
			return (String) dO.getRow("ADSProductParams").get("PARAM_VALUE");
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return null;
    }

    @Override
    protected List<String> getTableNamesForBackUp() throws BackupRestoreException {
    	List<String>backupTableList=new ArrayList<>();
        List<String> tablesList=super.getTableNamesForBackUp();
		DBUtil.removeMultiDCTempTables(tablesList);
        for(String tableName : tablesList) //for backup wrt skipped tables
        {
            boolean isSkipped = false;
            for(String skippedTable : skippedTableList)
            {
                if (tableName.toLowerCase().startsWith(skippedTable))
                {
                    logger.log(Level.INFO, "Skipping table "+ tableName + " matched pattern with " + skippedTable);
                    isSkipped = true;
                    break;
                }
            }
            if(!isSkipped)
            {
            	backupTableList.add(tableName);
            }
            
        }
        
        return backupTableList;
    }
}
