/*
 * Adds checks in front of the PostgreSQL restore handler's pre-restore step. Each preRestoreDB
 * overload runs the parent class's own implementation through a method handle. It then opens a
 * connection and refuses the restore, stopping the database, when the SeqGenState table is absent.
 * The two-argument form first resolves the archive password through ADSBackupPasswordProvider,
 * which it loads by reflection, and confirms that the password opens the archive's properties
 * before the parent step runs. Failures reach the caller as BackupRestoreException carrying only
 * the original message.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.db.adapter.postgres.PostgresRestoreHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSPostgresRestoreHandler extends PostgresRestoreHandler
{
    private Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Runs without any password check and relies on the parent implementation to open the archive.
     */
    protected RestoreDBParams preRestoreDB(String backupZipName) throws BackupRestoreException
    {
        Connection conn = null;
        try
        {
            MethodHandles.Lookup lookup = null;
            Constructor<MethodHandles.Lookup> lc;
            // A Lookup is built through its private constructor with PostgresRestoreHandler as the
            // lookup class. This lets findSpecial name that class as the special caller and bind
            // its preRestoreDB directly instead of through virtual dispatch, which would land back
            // on this override.
            lc = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class);
            lc.setAccessible(true);
            lookup = lc.newInstance(PostgresRestoreHandler.class);
            MethodHandle handle;
            handle = lookup.findSpecial(PostgresRestoreHandler.class, "preRestoreDB", MethodType.methodType(RestoreDBParams.class, String.class), PostgresRestoreHandler.class);
            RestoreDBParams rdbp=null;
            rdbp = (RestoreDBParams)handle.invokeWithArguments(this,backupZipName);

            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            // A missing SeqGenState table is treated as the product never having been started. The
            // database is stopped before the exception is thrown.
            if (!RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(conn, null, "SeqGenState"))
            {
                PersistenceInitializer.stopDB();
                String msg = "RestoreDB is not allowed if the product has not been started at-least once";
                logger.log(Level.SEVERE,"RestoreDB is not allowed if the product has not been started at-least once");
                throw new BackupRestoreException("RestoreDB is not allowed if the product has not been started at-least once");
            }
            return rdbp;

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            throw new BackupRestoreException(e.getMessage());
        }
        finally
        {
            // A failure to close the connection throws from finally, and that exception replaces
            // any return value or exception already under way.
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new BackupRestoreException(e.getMessage());
            }
        }
    }

    /**
     * With a null password the provider's default is used. Otherwise the argument is treated as
     * encrypted text and decrypted with getPlainText before use.
     */
    protected RestoreDBParams preRestoreDB(String backupZipName, String password) throws BackupRestoreException
    {
        Connection conn = null;
        RestoreDBParams rdbp;
        try
        {
            Class aClass=Class.forName("com.calvodex.ads.fw.db.backup.ADSBackupPasswordProvider");
            Object obj=aClass.newInstance();
            boolean isDefaultPassword=false;

            if(password == null)
            {
                isDefaultPassword=true;
                Method method=aClass.getMethod("getPassword");
                password=(String)method.invoke(obj,null);
            }
            else
            {
                Method method=aClass.getMethod("getPlainText",String.class);
                password=(String)method.invoke(obj,password);
            }
            // A null or empty property set from the archive is read as a wrong password, and the
            // restore stops before the parent step runs.
            Properties props=BackupDBUtil.getProperties(backupZipName,password);
            if(props==null || props.isEmpty())
            {
                String msg="The given password does not match with backup file`s password.";
                // For the default password the message asks the user to supply one. For a supplied
                // password the console also shows which default would be used instead.
                if(isDefaultPassword)
                {
                    msg="Default password does not match with backup file`s password. Please provide password.";
                }
                else
                {
                    Method method=aClass.getMethod("getPassword");
                    ConsoleOut.println("Default password: "+(String)method.invoke(obj,null)+" will be used if no password is provided.");
                }
                ConsoleOut.println(msg);
                logger.log(Level.INFO, msg);
                throw new BackupRestoreException(msg);
            }
            MethodHandles.Lookup lookup = null;
            Constructor<MethodHandles.Lookup> lc;
            lc = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class);
            lc.setAccessible(true);
            lookup = lc.newInstance(PostgresRestoreHandler.class);
            MethodHandle handle;
            // This is the same non-virtual call to the parent as in the single-argument form, here
            // passing the decrypted password.
            handle = lookup.findSpecial(PostgresRestoreHandler.class, "preRestoreDB", MethodType.methodType(RestoreDBParams.class, String.class, String.class), PostgresRestoreHandler.class);
            RestoreDBParams rdbp1=null;
            rdbp1 = (RestoreDBParams)handle.invokeWithArguments(this,backupZipName,password);
            rdbp=rdbp1;

            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            if (!RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(conn, null, "SeqGenState"))
            {
                PersistenceInitializer.stopDB();
                String msg = "RestoreDB is not allowed if the product has not been started at-least once";
                logger.log(Level.SEVERE,"RestoreDB is not allowed if the product has not been started at-least once");
                ConsoleOut.println("RestoreDB is not allowed if the product has not been started at-least once");
                throw new BackupRestoreException("RestoreDB is not allowed if the product has not been started at-least once");
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            throw new BackupRestoreException(e.getMessage());
        }
        finally
        {
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
        }
        // rdbp is assigned only on the success path; every other path throws.
        return rdbp;
    }
}
