/*
 * Adapts the framework's PostgreSQL adapter for this server. validateVersion accepts versions from
 * 9.2 up to, but not including, 10 itself and passes every other version to the parent. setUpDB
 * first checks that the current Windows user has full control of db.home/data. If icacls shows
 * that control missing, it runs bin/initPgsql.bat through bin/RunAsAdmin.exe, and in every case it
 * continues to the parent's setup. startAndCheckDBServer fills in the superuser password from the
 * DB params file when the loaded properties lack a url, then always starts the server through the
 * parent.
 */
package com.calvodex.ads.server.db.postgres;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.adapter.ADSPostgresDBAdapter;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresDBAdapter extends ADSPostgresDBAdapter {
	
	private static Logger logger = Logger.getLogger(PostgresDBAdapter.class.getName());
	@Override
	public boolean validateVersion(Connection con){
		try{
			DatabaseMetaData dbm = con.getMetaData();
			logger.log(Level.INFO, "Postgres version ::: {0}",dbm.getDatabaseProductVersion());
			// Joins major and minor into a decimal string. Version 9 and 6 gives "9.6", which is
			// in range and returns true; 12 and 0 gives 12.0, which falls through to the parent
			// check.
			Float dbVer= new Float(dbm.getDatabaseMajorVersion()+"."+dbm.getDatabaseMinorVersion());
			if(dbVer < new Float("10") && dbVer >= new Float("9.2")){
				return true;
			}
			return super.validateVersion(con);
        }catch(SQLException e){
        	// A metadata failure rejects the version instead of propagating.
        	logger.log(Level.INFO, "",e);
        	return false;
        }
	}
	@Override
	public void setUpDB(String connectionURL, String userName, String password) throws IOException {
		try {
			// Here dataDirectory is a local built from the db.home system property, not an
			// inherited field.
			String dataDirectory = System.getProperty("db.home") + File.separator + "data";
			Map<String, String> env = System.getenv();
			String machineName = env.get("COMPUTERNAME");
			String domain = env.get("USERDOMAIN");
			String appUserName = env.get("USERNAME");
            // A user name ending with '$' is the machine account; permissions are not checked then
            if (!appUserName.equalsIgnoreCase((machineName + "$"))) {
                // The repair script runs only when this first icacls check fails, and permissions
                // are checked again after it runs.
                if (!checkDirectoryPermissions(dataDirectory, appUserName, domain)) {
                    try {

                        String initPgsql = getFilePath("initPgsql.bat");
                        int exitCode = executeCommandAsAdmin(initPgsql, " ", "waitFor");
                        // Success is logged only when the exit code is zero and the recheck
                        // passes; either way, setup continues.
                        if (exitCode == 0 && checkDirectoryPermissions(dataDirectory, appUserName, domain)) {
                            Logger.getLogger("PostgresDBInitializer").log(Level.SEVERE,
                                    "Permission successfully set for data directory");
                        } else {
                            Logger.getLogger("PostgresDBInitializer").log(Level.SEVERE,
                                    "Error in setting permissions for data and ext_conf directory");
                        }
                    } catch (Exception e) {
                        Logger.getLogger("PostgresDBInitializer").log(Level.SEVERE,
                                "Exception while checking data directory permissions", e);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the permission step is printed and ignored, so the parent's setup
            // below still runs.
            e.printStackTrace();
        }
        super.setUpDB(connectionURL, userName, password);
    }

    private static boolean checkDirectoryPermissions(String dataDirectory, String userName, String domainName) {
        try {
            // Get ACL on the given directory
            List<String> result = ProcessUtil.executeAndGetOutput(false,
                    Paths.get(System.getenv("SystemRoot"), "system32", "icacls").toString(), dataDirectory);
            if (result == null || result.isEmpty()) {
                return false;
            }
            // Same match rule as the initializer's check: the upper-cased DOMAIN\USER must appear
            // on an icacls line that also contains "(F)".
            String preWinLogonName = (domainName + "\\" + userName).toUpperCase();
            for (String line : result) {
                line = line.trim();
                // If entry matches with logged-in user then check full control
                // permission has an entry
                if (line.toUpperCase().contains(preWinLogonName)) {
                    if (line.contains("(F)")) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * This method is used to call RunAsAdmin program to execute the specified
     * command with admin rights.
     */
    private int executeCommandAsAdmin(String... arguments) {
        Process process = null;
        try {

            List<String> command = new ArrayList<String>();
            // The executable path comes first, followed by the given arguments unchanged.
            command.add(getFilePath("RunAsAdmin.exe"));
            command.addAll(Arrays.asList(arguments));

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            process = processBuilder.start();
            process.waitFor();
            // -1 marks a launch or wait failure; the process is destroyed in every case.
            return process.exitValue();
        } catch (Exception exc) {
            exc.printStackTrace();
            return -1;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private String getFilePath(String fileName) {
        // Resolves fileName under server.home/bin as an absolute path, so "initPgsql.bat" becomes
        // server.home\bin\initPgsql.bat.
        String filePath = Paths.get(System.getProperty("server.home"), "bin", fileName).toAbsolutePath()
                .toString();
        return filePath;
    }
    @Override
    protected void startAndCheckDBServer(String connectionURL, String userName, String password, int port) throws IOException {
    	 try {
    		 // This dbProps is the inherited field, because the local of the same name is declared
    		 // only inside the block. A url key already in the field skips the password lookup.
    		 if(!dbProps.containsKey("url")) {
	    		 Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
	    		 if(dbProps != null && dbProps.containsKey("superuser_pass")) {
	    			 // this. is needed because the local dbProps read from the DB params file
	    			 // shadows the field; only superuser_pass is copied across.
	    			 this.dbProps.put("superuser_pass", dbProps.getProperty("superuser_pass"));
	    		 }
    		 }
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting superuser password", e);
		} finally {
			// Placed in finally, so the server start is attempted even when reading the params
			// file throws.
			super.startAndCheckDBServer(connectionURL, userName, password, port);
		}
	}
}
