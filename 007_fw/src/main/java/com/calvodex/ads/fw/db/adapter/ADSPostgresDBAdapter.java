/*
 * Extends the Postgres adapter to pick which tables go into a backup and to turn a database
 * start-up failure into user feedback. When the parent setUpDB throws an IOException, setUpDB
 * builds a help link. The link carries the build number, an error code from getErrorCode and an
 * optional customer ID. setUpDB opens that link, shows a dialog naming the pg_ctl.exe path, then
 * rethrows. getTableNamesForBackUp does not take part in that path.
 */
package com.calvodex.ads.fw.db.adapter;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ADSPostgresDBAdapter extends PostgresDBAdapter {

	Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Collects the names of all non-template tables in the order MetaDataUtil.getTableDefinitions
	 * gives them. Names returned by BackupDBUtil.getExcludedTableList are skipped, and a null
	 * exclusion list excludes nothing.
	 */
	protected List<String> getTableNamesForBackUp() {
		List<String> tableList = new ArrayList<String>();
		List<String> excludedTableList = BackupDBUtil.getExcludedTableList();
		logger.log(Level.INFO, "PostgresDBAdapter : getTableNamesForBackUp method");
		try {
			for (Object tdObj : MetaDataUtil.getTableDefinitions()) {
				TableDefinition tDef = (TableDefinition) tdObj;
				if (!tDef.isTemplate()) {
					String tableName = tDef.getTableName();
					if (excludedTableList == null ? true : !excludedTableList.contains(tableName)) {
						tableList.add(tDef.getTableName());
					}
				}
			}
		}
		catch (MetaDataException e) {
			// A metadata failure is only logged. The caller gets the names gathered before it,
			// possibly an empty list, and no exception.
			logger.log(Level.INFO, " ", e);
		}
	
		logger.log(Level.INFO, "No of tables going to be backed up is : "+tableList.size());
		return tableList;
	}

	@Override
	public void setUpDB(String connectionURL, String userName, String password) throws IOException {
		// Defaults to server.home/pgsql when db.home is unset. The pg_ctl.exe path built from it
		// only fills the {0} placeholder of the dialog message.
		final String DB_HOME = System.getProperty("db.home", System.getProperty("server.home") + File.separator + "pgsql");
		final String POSTGRES_PATH = DB_HOME + File.separator + "bin" + File.separator + "pg_ctl.exe";
		try {
			super.setUpDB(connectionURL, userName, password);
		} catch (IOException ex) {
			try {
				String message = null;
				String redirectionLink = null;
				// If a system bundle base name is set, the system bundle's keys are used.
				// Otherwise the bundle named by java.i18n.resource.baseName, in the default
				// locale, supplies the startup keys.
				if(System.getProperty("java.i18n.resource.system_baseName") != null)  {
					ADSResourceBundle rb = I18N.getSystemInstance().getSystemBundle();
					redirectionLink = rb.getString("ads.system.startup_failed_url_link");
					message = rb.getString("ads.system.startup.check_antivirus_quarantined_this_file");
				}
				else  {
					String baseName = System.getProperty("java.i18n.resource.baseName");
					Locale locale = I18NUtil.getDefaultLocale();
					ADSResourceBundle rb = I18N.getInstance().getBundle(baseName, locale);
					redirectionLink = rb.getString("ads.startup.startup_failed_url_link");
					message = rb.getString("ads.startup.startup_failed_antivirus_quarantined_this_file");
				}
				
				// The build and errorCode parameters start with '?' when the link has no query
				// yet, and with '&' when it has one. For build 1234 and a port mismatch, the
				// suffix is '?build=1234&errorCode=PORT_DIFFERS'.
				if(!redirectionLink.contains("?")) {
					redirectionLink += "?build=" + CommonUtil.getBuildNumber() + "&errorCode=" + getErrorCode(ex);
				}
				else {
					redirectionLink += "&build=" + CommonUtil.getBuildNumber() + "&errorCode=" + getErrorCode(ex);
				}
				// An ID entry in this conf properties file is appended as CID. A missing file
				// leaves props empty, so nothing is added. Any read error is logged and does not
				// stop the notification.
				String path = System.getProperty("server.home") + File.separator + "conf" + File.separator + "ZohoCreator.properties";
				FileInputStream fis = null;
				try {
				      Properties props = new Properties();
				      if (new File(path).exists()) {
				        fis = new FileInputStream(path);
				        props.load(fis);
				      }
				      if (props.containsKey("ID")) {
				    	  redirectionLink = redirectionLink + "&CID=" + props.getProperty("ID");
				      }
				      
				}catch(Exception e) {
		  			logger.log(Level.INFO, "Exception While Reading Customer ID form zoho.properties file",e);
		  		  } finally {
		  			  if (fis != null)
		  				  fis.close(); 
		  		  }
				// Passes the link to the Windows url.dll FileProtocolHandler, which opens it with
				// the default handler for its scheme. start() returns without waiting for that
				// process.
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", redirectionLink).start();
				// When the bundle returned the key text itself instead of a translation, a
				// built-in English message is used. It keeps the same {0} placeholder.
				if(message.equalsIgnoreCase("ads.startup.startup_failed_antivirus_quarantined_this_file") || message.equalsIgnoreCase("ads.system.startup.check_antivirus_quarantined_this_file")) {
					message = "{0} file does not exist or is being used by some other program. Please check if your antivirus software has quarantined this file or close any other program that might be using it.";
				}
				String errorMessage = MessageFormat.format(message, new Object[] {POSTGRES_PATH});
				JOptionPane.showMessageDialog(null,errorMessage,"Information",JOptionPane.INFORMATION_MESSAGE);
				
			} catch (Exception e) {
				logger.log(Level.INFO, " ",e);
			}
			logger.log(Level.INFO, " ", ex);
			logger.log(Level.INFO, "Some Problem occurred in setting up the DB");
			// A failure while notifying was logged above and does not replace this exception. Only
			// the original message is carried over, so the cause and stack trace appear only in
			// the log.
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * Maps start-up failure messages to short codes for the help link by case-insensitive
	 * substring match. The checks run in the order shown, and the first match wins; for example,
	 * 'Port 5432 is different from ...' gives PORT_DIFFERS. An unmatched message is returned
	 * lowercased. A null message throws NullPointerException, which setUpDB's inner catch logs.
	 */
	public String getErrorCode(Exception e) {
		String errCode = e.getMessage().toLowerCase();
		if(errCode.contains("since another instance of postgres is running")) {
			errCode = "PORT_USED_BY_POSTGRES";
		}
		else if(errCode.contains("trying to start postgressql server failed")) {
			errCode = "PORT_UNAVAILABLE";
		}
		else if(errCode.contains("is different from")) {
			errCode = "PORT_DIFFERS";
		}
		else if(errCode.contains("data directory is initialized")) {
			errCode = "NO_POSTGRESQL_CONF";
		}
		else if(errCode.contains("pg_isready file")) {
			errCode = "NO_PG_ISREADY_FILE";
		}
		else if(errCode.contains("specified file not found")) {
			errCode = "NO_DB_PARAMS_FILE";
		}
		else if(errCode.contains("problem while starting database")) {
			errCode = "ERROR_STARTING_DB";
		}
		else if(errCode.contains("hostname cannot be null")) {
			errCode = "HOSTNAME_UNAVAILABLE";
		}
		else if(errCode.contains("whether the antivirus software has quarantined the file")) {
			errCode = "NO_PG_CTL";
		}
		else if(errCode.contains("error occured while getting data directory owner name")) {
			errCode = "ERROR_GETTING_DATA_DIR_OWNER";
		}
		return errCode;
	}
	
}
