/*
 * Command-line tool that stores a new MSSQL database password, encrypted, in
 * conf/database_params.conf under server.home. main encrypts the first argument and loads the file
 * into the shared dbProps to check the dbadapter value. Only for an MSSQL adapter does it rewrite
 * the file with the password key replaced. The outcome is printed and logged, and after catching
 * any exception the process exits with status 0.
 */
package com.adventnet.sym.adsm.common.server.mssql;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;
import com.zoho.framework.utils.crypto.EnDecrypt;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateMSSQLPassword {

    /**
     * Shared by both helpers: the second load reads the same file into it again, overwriting
     * matching keys, before the password is set.
     */
    private static Properties dbProps = new Properties();
    private static Logger logger = Logger.getLogger("UpdateMSSQLPassword");
    
    private static void loadDatabaseParams() {
        FileInputStream fis = null;
        String dbfile = (System.getProperty("server.home")+File.separator+"conf"+File.separator+"database_params.conf");
        try {
            fis = new FileInputStream(new File(dbfile));
            dbProps.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean udateMSSQLDBParamsData(String encryptedPassword) {
        boolean isUpdated = false;
        FileInputStream fis = null;
        try {
            String dbfile = (System.getProperty("server.home")+File.separator+"conf"+File.separator+"database_params.conf");
            fis = new FileInputStream(new File(dbfile));
            dbProps.load(fis);
            dbProps.setProperty("password", encryptedPassword);

            // Opening the writer truncates the file, and every property is then written back as
            // key=value, in the order stringPropertyNames returns them.
            try (FileWriter fileWriter = new FileWriter(dbfile)) {
                for (String key: dbProps.stringPropertyNames()) {
                    String value = dbProps.getProperty(key);
                    // Backslashes are doubled so that Properties.load reads the same value back: a
                    // stored C:\db is written as C:\\db.
                    fileWriter.write(key+"="+value.replace("\\", "\\\\")+System.lineSeparator());
                }
                fileWriter.flush();
                // This is set only after every line has been written and flushed.
                isUpdated =true;
            }
            catch (Exception e) {
                // A write failure is logged, and the method returns false, so a failed
                // write is reported as a failure.
                logger.log(Level.INFO, "Error in writing to database params" +e.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isUpdated;
    }

    public static void main(String arg[]) throws Exception{
        try {
            LoggerUtil.initLog("UpdateMSSQLPassword");

            ConsoleOut.println("Resetting MSSQL DataBase password..Please wait..");
            logger.log(Level.INFO, "Resetting MSSQL DataBase password...");

            // The plain password comes only from the first argument; without one, the index error
            // is printed and nothing is written.
            String password = arg[0];
            EnDecrypt enDecrypt = new EnDecryptAES256Impl();
            String encryptedPassword = enDecrypt.encrypt(password);
            loadDatabaseParams();
            String dbadapter = dbProps.getProperty("dbadapter");
            // This is a substring check, so any adapter class whose name contains MssqlDBAdapter
            // qualifies; otherwise the file is left untouched.
            if(dbadapter.contains("MssqlDBAdapter")) {
                boolean isUpdated = udateMSSQLDBParamsData(encryptedPassword);
                String message = null;
                if(isUpdated) {
                    message = "MSSQL DataBase password has been updated successfully."; 
                } else {
                    message = "MSSQL DataBase password not updated successfully. Check Logs for more info.";
                }
                ConsoleOut.println(message);
                logger.log(Level.INFO, message);
            } else {
                ConsoleOut.println("This bat file can be used to update MSSQL DataBase password only");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(0);
    }
}
