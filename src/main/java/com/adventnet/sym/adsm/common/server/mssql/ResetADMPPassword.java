/*
 * Command-line tool that resets a login's password directly in the database. It starts persistence
 * from the conf directory under server.home and calls AuthUtil to change the password for the
 * chosen login. It then records an admin audit entry, prints a confirmation, stops the database
 * and exits.
 */
package com.adventnet.sym.adsm.common.server.mssql;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResetADMPPassword {
	
	private String separator = File.separator;
	private static Logger logger = Logger.getLogger("ResetADMPPassword");
	public static void main(String arg[]) throws Exception{
		try {
			LoggerUtil.initLog("ResetADMPPassword");
			ConsoleOut
					.println("\nResetting admin password..Please wait..");
			logger.log(Level.INFO, "\nResetting admin password...");
			String loginName= "admin";
			// The login defaults to admin; the first argument replaces it when given, and any
			// extra arguments are ignored.
			if(arg.length>0){
				loginName=arg[0];
			}
			String confFileDir = System.getProperty("server.home") + "/conf/"; 
            PersistenceInitializer.initializeDB(confFileDir);
            PersistenceInitializer.initializeMickey(false);
            AuthUtil.changePasswordForUser(loginName,"System",null,"admin","ADManager Plus Authentication");
            logger.log(Level.INFO, "\nSuccessfully Modified");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // The audit entry always names the admin login id as both actor and target, whatever
            // login was reset.
            AdminAuditUtil.saveAuditDetails(rb.getString(WorkFlowUtil.getFullName(CommonUtil.ADMIN_LOGIN_ID)), 30L, rb.getString(WorkFlowUtil.getFullName(CommonUtil.ADMIN_LOGIN_ID)), AdminAuditConstants.ACTION_PASSWORD_MODIFIED, CommonUtil.ADMIN_LOGIN_ID, CommonUtil.ADMIN_LOGIN_ID, new HashMap());
             // The ZMONIT_ENABLED parameter only selects which success message is printed.
             boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
             if(isZMONITEnabled) {
                 ConsoleOut.println("\nZMONIT ADMP admin password has been reset successfully.");
             } else {
                 ConsoleOut.println("\nADManager Plus admin password has been reset successfully.");
             }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {	
                // The database is stopped even after a failure, and errors from stopping it are
                // only printed.
                PersistenceInitializer.stopDB();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
      // The exit status is 0 whether or not the reset succeeded, because exceptions are printed
      // rather than rethrown.
      System.exit(0);
	}
}
