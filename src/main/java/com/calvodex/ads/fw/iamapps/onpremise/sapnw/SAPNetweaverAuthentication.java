/*
 * Checks SAP NetWeaver credentials by pinging an ABAP system through JCo. authenticate calls
 * openConnection, which builds client properties from the host JSON, using PARAMS as a fallback
 * for system number and client. It writes these to a destination file under server.home/bin,
 * resolves and pings that destination, then deletes the file. JCo failures are turned into message
 * keys or formatted error codes; success means no exception was thrown.
 */
package com.calvodex.ads.fw.iamapps.onpremise.sapnw;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SAPNetweaverAuthentication implements AuthenticationInterface {

	private static Logger logger = Logger.getLogger(SAPNetweaverAuthentication.class.getName());
	/**
	 * Base name shared by the destination file and the JCo lookup; each APP_CONFIG_ID suffix gives
	 * a distinct file and destination.
	 */
	static String DESTINATION_NAME = "ABAP_AS_WITHOUT_POOL";

	private void openConnection(JSONObject host) throws Exception {                                                     
		try {
			JSONObject params = new JSONObject();
			if (host.has("PARAMS")) {
				// PARAMS must be a JSONObject; any other type makes the cast fail, and the last
				// catch reports error 00009.
				params = (JSONObject) host.get("PARAMS");
			}
			Properties connectProperties = new Properties();
			connectProperties.setProperty("jco.client.ashost", host.optString("HOST_NAME", null));	
			// A top-level key wins, then PARAMS, then the default; for example, no SYSTEM_NUMBER
			// anywhere gives "00".
			connectProperties.setProperty("jco.client.sysnr", host.optString("SYSTEM_NUMBER", params.optString("SYSTEM_NUMBER", "00")));
			connectProperties.setProperty("jco.client.client", host.optString("CLIENT_ID", params.optString("CLIENT_ID", "001")));
			// Host name, user and password have no fallback; a missing one makes setProperty throw
			// NullPointerException, which ends in error 00009.
			connectProperties.setProperty("jco.client.user", host.optString("USER_NAME", null));
			connectProperties.setProperty("jco.client.passwd", host.optString("PASSWORD", null));

			// JCo reads the destination from a <name>.jcoDestination file in the working directory
			String productHome = System.getProperty("server.home");
			File destinationConfig = new File(productHome + File.separator + "bin" + File.separator + DESTINATION_NAME + host.optString("APP_CONFIG_ID","")+ ".jcoDestination");
			// Opened without append, so an existing file with the same name is overwritten.
			FileOutputStream fos = new FileOutputStream(destinationConfig, false);
			try {
				connectProperties.store(fos, "SAP AuthPermission");
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Unable to create the destination file", e);
			} finally {
				fos.close();
			}
			try {
				JCoDestination destination = JCoDestinationManager.getDestination(DESTINATION_NAME + host.optString("APP_CONFIG_ID",""));
				destination.ping();
			} finally {
				// Deleting in finally removes the credentials file whether the ping succeeds or
				// throws.
				destinationConfig.delete();
			}
			logger.log(Level.INFO, "SAP NW connection established, system: " + (String) host.get("HOST_NAME"));
		} catch (ExceptionInInitializerError eiiE) {
			throw new Exception("ads.iamapps.config.sapnetweaver.invalid_sap_api");
		} catch (JCoException je) {
			je.printStackTrace();
			// Groups 101 and 102 map directly to message keys; group 103 is split further by the
			// JCo message text.
			if (je.getGroup() == 101) {
				logger.log(Level.INFO, "Connect to SAP gateway failed due to Invalid Username/Password or System number");
				throw new Exception("ads.iamapps.config.sapnetweaver.invalid_sap_client_id_or_sys_num");
			} else if (je.getGroup() == 102) {
				logger.log(Level.INFO, "Connect to SAP gateway failed due to Invalid HostName/System Number.");
				throw new Exception(ADSErrorHandler.getFormattedError("00012"));
			} else if (je.getGroup() == 103) {
				if ("RFC_NO_AUTHORITY".equals(je.getMessageText())) {
					logger.log(Level.INFO, "User dont have permission to perform this funtion modules.");
					throw new Exception("ads.iamapps.config.sapnetweaver.error_sap_no_authorization");
				} else if ("JCO_ERROR_LOGON_FAILURE".equals(je.getMessageText())) {
					logger.log(Level.INFO, "Admin login failure due to system time issue.");
					throw new Exception("ads.iamapps.config.sapnetweaver.error_system_time");
				} else {
					logger.log(Level.INFO, "Invalid Username/Password or Client ID for ADMIN.");
					throw new Exception("ads.iamapps.config.sapnetweaver.error_sap_server_credentials");
				}
			} else {
				// Any other group passes the raw JCo message on.
				throw new SAPNetweaverException(je.getMessage());
			}
		} catch (Exception e) {
			throw new Exception(ADSErrorHandler.getFormattedError("00009"));
		}
	}

	private void closeConnection() {
		try {
			logger.log(Level.INFO, "SAP NW connection closed.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Never returns false; failure shows only as a plain Exception that keeps openConnection's
	 * message but drops its type and cause.
	 */
	@Override
	public boolean authenticate (JSONObject host) throws Exception {  
		try {
			openConnection(host);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return true;
	}

}
