/*
 * Adapts the PostgreSQL adapter for startup. setUpDB runs the parent's setup and then clears old
 * table details. If setup fails, it opens a help page, shows a dialog naming pg_ctl.exe and
 * rethrows the failure as an IOException. validateVersion accepts servers by major.minor version
 * and rejects a superuser login on a bundled database for version 10 and above.
 */
package com.adventnet.sym.adsm.common.server.postgres;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CleanUpUtil;
import com.adventnet.sym.adsm.common.server.util.ProductInfoUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ADSMPostgresDBAdapter extends PostgresDBAdapter {

    Logger logger = Logger.getLogger(ADSMPostgresDBAdapter.class.getName());

    @Override
    public void setUpDB(final String connectionURL, final String userName, final String password) throws IOException {
        // db.home defaults to <server.home>/pgsql; pgctlPath is used only in the error message.
        String dbHome = System.getProperty("db.home", System.getProperty("server.home") + File.separator + "pgsql");
        String pgctlPath = dbHome + File.separator + "bin" + File.separator + "pg_ctl.exe";
        try {
            super.setUpDB(connectionURL, userName, password);
            // Old table details are cleared only after the parent setup succeeds.
            CleanUpUtil.cleanTableDetails(); //to remove the old table details
        } catch (Exception ex) {
            ex.printStackTrace();
            
            //Try to launch the support website when the DB setup fails
            try
            {
                // The alternate help page is chosen when either the ZMONIT_ENABLED parameter or
                // the product.zmonit_enabled build property is true.
                boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
                Properties installProp = ProductInfoUtil.getBuildInfoProperties();
                boolean isZMONITEnabledConf = Boolean.parseBoolean(installProp.getProperty("product.zmonit_enabled"));

                String clientURL = "http://www.product-vendor.example/products/startup-failed.html";
                if (isZMONITEnabled || isZMONITEnabledConf) {
                    clientURL = "https://www.monitor-vendor.example/contact.html";
                }
                
                // rundll32 with url.dll's FileProtocolHandler opens the page in the default
                // Windows handler; any error is ignored so that the dialog still appears.
                ProcessBuilder processBuilder = new ProcessBuilder("rundll32", "url.dll", "FileProtocolHandler",clientURL);
                processBuilder.start();                         
	    		} 
	    		catch (Exception e) 
    			{
    				//failure to open the website is ignored
    			}
    			String errorKey = "admp.startup.stat_msg.check_antivirus_quarantined_this_file";
    			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(Locale.getDefault());
    			String errorMessage =MessageFormat.format( rb.getString(errorKey), pgctlPath);
    			// When the lookup returns the key itself, which has no placeholder to fill,
    			// errorMessage equals errorKey and the built-in English text is used instead.
    			if(errorKey.equals(errorMessage))   //if resourcebundle value not found
    			{
    				errorMessage = pgctlPath+" file does not exist or is being used by some other program. \nPlease check if your antivirus software has quarantined this file or close any other program that might be using it.";
    			}
                // The modal dialog blocks until it is dismissed, and only then is the setup
                // failure rethrown with its message.
                JOptionPane.showMessageDialog(null ,errorMessage , "Information", JOptionPane.INFORMATION_MESSAGE);
                throw new IOException(ex.getMessage());
        }
    }

    @Override
    public boolean validateVersion(Connection con) {
        try {
            DatabaseMetaData dbm = con.getMetaData();
            System.out.println("Postgres version ::: {0}"+dbm.getDatabaseProductVersion());
            Float dbVer = Float.valueOf(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
            if (dbVer >= Float.valueOf("10")) {
            	// A bundled database must not be reached through a superuser account, so such a
            	// connection is refused.
            	if(isBundledDB() && isSuperUser(con))
            	{
            		ConsoleOut.println("The given user is a super user. Try connecting with a normal user.");
            		return false;
            	}
                return super.validateVersion(con);
            }
            if(dbVer >= Float.valueOf("9.2")) {
            	return true;
            }
            ConsoleOut.println("Trying to connect to an incompatible version, PostgreSQL "
                    + dbm.getDatabaseProductVersion()+ " Only PostgreSQL versions 9.4 and above are supported"); // No I18N
        } catch (SQLException | QueryConstructionException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
