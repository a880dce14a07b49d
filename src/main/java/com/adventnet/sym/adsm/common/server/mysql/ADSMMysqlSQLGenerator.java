/*
 * Adjusts the framework's MySQL SQL generation: column expressions lose the BINARY keyword, and
 * encrypted columns are read through an AES_DECRYPT expression whose form depends on the server
 * version. The major and minor versions are fetched over a fresh connection on the first encrypted
 * column and cached in fields.
 */
package com.adventnet.sym.adsm.common.server.mysql;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.mysql.MysqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

public class ADSMMysqlSQLGenerator extends MysqlSQLGenerator {
    
    /**
     * -1 means not yet read; if initDBVersion fails they stay -1, the next encrypted column
     * retries, and meanwhile the pre-4.1 form is used.
     */
    int majorVersion = -1;
    int minorVersion = -1;
    
    @Override
    protected String processSimpleColumn(Column column, boolean useDNColumn, List<Table> tables, Ansi92SQLGenerator.Clause belongsTo){
        String retVal = super.processSimpleColumn(column, useDNColumn, tables, belongsTo);
        
        // Strips the BINARY keyword from the generated column expression

        return retVal.replaceAll("BINARY ", "");
    }
    
    public String getDBSpecificDecryptionString(Column column, String value) {
        String retValue = value;
        try {
            if(column.isEncrypted()) {
                if (majorVersion == -1) {
                    initDBVersion();
                }
                // Servers before 4.1 get the bare AES_DECRYPT result; from 4.1 the binary result
                // is converted to UTF8 text, e.g. version 5.7 gives CONVERT(AES_DECRYPT(col, key)
                // USING UTF8).
                if(majorVersion < 4 || (majorVersion == 4 && minorVersion < 1)) {
                    retValue = "AES_DECRYPT("+value+", '"+getKey()+"')";
                } else {
                    retValue = "CONVERT(AES_DECRYPT("+value+", '"+getKey()+"') USING UTF8)";
                }
           
            }
        } catch(Exception e) {
            // On any failure the plain value is returned, so the column is selected undecrypted.
            e.printStackTrace();
        }
        return retValue;
    }
    
    private void initDBVersion() {
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            DatabaseMetaData dbm = connection.getMetaData();
            majorVersion = dbm.getDatabaseMajorVersion();
            minorVersion = dbm.getDatabaseMinorVersion();
            System.out.println("Major Version :: "+majorVersion+" , Minor Version :: "+minorVersion);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is closed in every case, since it serves only this one metadata read.
            try {
                if(connection != null) {
                    connection.close();
                }
            } catch(SQLException se) {
                se.printStackTrace();
            }
        }
    }

}
