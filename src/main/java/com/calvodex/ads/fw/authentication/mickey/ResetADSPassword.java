/*
 * Resets the default admin password directly in the database, outside the running product. It
 * loads url, username, password and drivername from conf/database_params.conf under the
 * SERVER_HOME system property, then registers the driver. It asks the product data provider for
 * the offline default admin's PASSWORD, SALT and PASSWORD_ID, and runs one UPDATE on AAAPassword
 * for that PASSWORD_ID. The printed result is either the success text or the database error
 * message.
 */
package com.calvodex.ads.fw.authentication.mickey;

import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONObject;

public class ResetADSPassword {

    private String separator = File.separator;

    public static void main(String[] args) throws Exception {
        PrintWriter out = new PrintWriter(System.out, true);
        String filePath = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "database_params.conf";
        FileInputStream fis = null;
        Properties dbPro = new Properties();
        try {
            // If loading fails, the trace is printed and main goes on with empty properties.
            fis = new FileInputStream(new File(filePath));
            dbPro.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        String connectionURL = dbPro.getProperty("url");
        String user = dbPro.getProperty("username");
        String pwd = dbPro.getProperty("password");
        String driverName = dbPro.getProperty("drivername");
        Class.forName(driverName);
        ProductDataProvider productData = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        JSONObject data = productData.getOfflineDefaultAdminCredentials();
        // The hash and salt are written as the provider gives them, not recomputed, into the row
        // matching PASSWORD_ID.
        out.println(executeQuery(connectionURL, user, pwd, "update  AAAPassword  SET  PASSWORD=\'" + data.get("PASSWORD") + "\', SALT=\'" + data.get("SALT") + "\' where PASSWORD_ID=\'" + data.get("PASSWORD_ID") + "\'"));
    }

    /**
     * Returns the success text, or the exception message if connecting or the update fails.
     */
    private static String executeQuery(String conUrl, String user, String pword, String query) throws Exception {
        String message = "Password Reset to 'admin' !!!";
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(conUrl, user, pword);
            stmt = conn.createStatement();
            stmt.executeUpdate(query);
        } catch (Exception e) {
            message = e.getMessage();
        } finally {

            // Each close has its own try, so a failure closing one resource does not skip the
            // other.
            try {
                if (conn != null) {
                    if (!conn.isClosed()) {
                        conn.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;

    }

}
