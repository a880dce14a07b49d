/*
 * Runs before a database migration and, only when the source database is MySQL, shortens oversized
 * text values in five columns on the source connection. postHandle does nothing but log.
 */
package com.adventnet.sym.adsm.common.server.mssql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.migration.handler.DBMigrationPrePostHandler;
import com.adventnet.db.migration.util.DBMigrationUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used for MSSQL DB Migration pre handling.
 * (Truncating the data in columns where length greater than 1000 characters.)
 */
public class DBMigrationHandler implements DBMigrationPrePostHandler {

    private static final Logger logger = Logger.getLogger(DBMigrationHandler.class.getName());

    @Override
    public void preHandle() throws Exception {
        Connection srcConnection = null;
        try {
            // Once obtained, the connection is closed in finally on every path; each statement
            // runs through RelationalAPI on this connection.
            srcConnection = DBMigrationUtil.getSrcConnection();
            // This is an exact, case-sensitive match; any other source type returns without
            // changes.
            if (DBMigrationUtil.getSrcDBType().equals("MYSQL")) {
                logger.log(Level.INFO, "Updating the entries in ADSMAuditObjs table to truncate status column...");
                // substring(status,1,997) keeps the first 997 characters, and only rows longer
                // than 1000 are touched: a 1500-character status becomes 997 characters, while a
                // 1000-character one is left whole. Each column below follows the same rule, one
                // statement at a time, so a failure leaves the earlier tables already updated.
                RelationalAPI.getInstance().execute(srcConnection, "update ADSMAuditObjs set status=substring(status,1,997) where length(status) > 1000");
                logger.log(Level.INFO, "Completed updating the entries in ADSMAuditObjs Table.");

                logger.log(Level.INFO, "Updating the entries in ADSMAuditObjProps table to truncate prop_value column...");
                RelationalAPI.getInstance().execute(srcConnection, "update ADSMAuditObjProps set prop_value=substring(prop_value,1,997) where length(prop_value) > 1000");
                logger.log(Level.INFO, "Completed updating the entries in ADSMAuditObjProps Table.");

                logger.log(Level.INFO, "Updating the entries in ReqMonitorTaskResultDetails Table to truncate message column...");
                RelationalAPI.getInstance().execute(srcConnection, "update ReqMonitorTaskResultDetails set message=substring(message,1,997) where length(message) > 1000");
                logger.log(Level.INFO, "Completed updating the entries in ReqMonitorTaskResultDetails Table.");

                logger.log(Level.INFO, "Updating the entries in ADSMAUCustomAttributes Table to truncate custom_attrib_value column...");
                RelationalAPI.getInstance().execute(srcConnection, "update ADSMAUCustomAttributes set custom_attrib_value=substring(custom_attrib_value,1,997) where length(custom_attrib_value) > 1000");
                logger.log(Level.INFO, "Completed updating the entries in ADSMAUCustomAttributes Table.");

                logger.log(Level.INFO, "Updating the entries in FcBulkObjectIndexDetails Table to truncate creation_message column...");
                RelationalAPI.getInstance().execute(srcConnection, "update FcBulkObjectIndexDetails set creation_message=substring(creation_message,1,997) where length(creation_message) > 1000");
                logger.log(Level.INFO, "Completed updating the entries in FcBulkObjectIndexDetails Table.");


            }
        } catch (Throwable t) {
            // Any Throwable, errors included, is printed and then rethrown wrapped in a checked
            // Exception, so the migration sees the failure.
            t.printStackTrace();
            throw new Exception(t);
        } finally {
            if(srcConnection != null) {
                srcConnection.close();
            }
        }
    }

    @Override
    public void postHandle() throws Exception {
        // Only logs; no post-migration step is performed.
        logger.log(Level.INFO, "Not yet supported");
    }
}
