/*
 * Runs a database-restore step in response to restore messages. It acts only on the first
 * RestoreStatus whose status is DROPPED_TABLES. For that message it reads connection settings from
 * the default database properties. It then has the adapter's restore handler run the
 * "create_sequences" SQL from the folder named after the backup zip. The static processed flag is
 * shared by every instance in the class loader, so the step runs at most once per process.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.RestoreStatus;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSMPostgresRestoreListener implements MessageListener {

	/**
	 * Set before the SQL runs, so a failed run still counts as processed and later DROPPED_TABLES
	 * messages do nothing.
	 */
	static boolean processed = false;
	private static Logger log = Logger
			.getLogger(ADSMPostgresRestoreListener.class.getName());

	/**
	 * Runs the create_sequences SQL once, when it receives RestoreStatus =
	 * dropped_tables
	 * 
	 * @param backupRestoreObj
	 *            : any message object; only RestoreStatus objects are
	 *            handled.
	 */
	public void onMessage(Object backupRestoreObj) {
		try {
			if (backupRestoreObj instanceof RestoreStatus) {
				RestoreStatus restoreStatus = (RestoreStatus) backupRestoreObj;
				String status = restoreStatus.getStatus().toString();
				if (status
						.equals(BackupRestoreConfigurations.RESTORE_STATUS.DROPPED_TABLES
								.toString()) == true
						&& !processed) {
					processed = true;
					log.info(" ADSMPostgresRestoreListener - Restore status "
							+ backupRestoreObj);
					Properties dbProps = PersistenceInitializer
							.getDefaultDBProps();
					// The adapter's restore handler must be a PostgresRestoreHandler; any other
					// type throws here and is logged by the catch below.
					PostgresRestoreHandler restoreHandler = (PostgresRestoreHandler) RelationalAPI
							.getInstance().getDBAdapter().getRestoreHandler();
					// zip file name without its 4-character extension
					File file = new File(restoreStatus.getZipFileName()
							.substring(
									0,
									restoreStatus.getZipFileName().length() - 4));
					System.out
							.println("execute create sequence file here " + file);
					// "Port" must be stored as an Integer, because a String value would throw
					// ClassCastException and the step would be skipped.
					Integer port = (Integer) dbProps.get("Port");
					String hostName = (String) dbProps.get("host");
					String username = (String) dbProps.get("username");
					String password = (String) dbProps.get("password");
					String database = (String) dbProps.get("DBName");
					restoreHandler.processSQLForRestore(file, true, port,
							hostName, username, password, database,
							"create_sequences", true);
					System.out
							.println("execute DROPPED_TABLES create sequence file here ");
				}
			}
		} catch (Exception e) {
			// Every exception, including a bad cast or a zip name shorter than four characters, is
			// logged only at FINEST and is not rethrown to the sender.
			log.log(Level.FINEST, e.getMessage(), e);
		}
	}
}
