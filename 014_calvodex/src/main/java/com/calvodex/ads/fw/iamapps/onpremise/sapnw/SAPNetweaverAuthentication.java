/*
 * Checks SAP NetWeaver credentials by writing the host's connection settings to a temporary JCo
 * destination file, asking JCo for that destination and pinging it. authenticate calls
 * openConnection, which returns normally only when the ping succeeds. Each failure becomes an
 * exception whose message is a message key, a formatted error or the JCo text. The file name and
 * the name passed to getDestination are both built from DESTINATION_NAME plus APP_CONFIG_ID, so
 * they must stay identical.
 */
package com.calvodex.ads.fw.iamapps.onpremise.sapnw;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SAPNetweaverAuthentication implements AuthenticationInterface {
	private static Logger logger = Logger.getLogger(SAPNetweaverAuthentication.class.getName());
	/**
	 * Base destination name. With APP_CONFIG_ID 7 the file written is
	 * ABAP_AS_WITHOUT_POOL7.jcoDestination and the lookup name is ABAP_AS_WITHOUT_POOL7.
	 */
	static String DESTINATION_NAME= "ABAP_AS_WITHOUT_POOL";

	
	
	private void openConnection(JSONObject host) throws Exception{
        
		try {
			  JSONObject params = new JSONObject();
			  // PARAMS is optional; when it is absent, the empty object makes the nested lookups
			  // below fall back to their defaults.
			  if (host.has("PARAMS")) {
				  params = (JSONObject) host.get("PARAMS");
			  }
		  
			  Properties connectProperties = new Properties();
			  connectProperties.setProperty(DestinationDataProvider.JCO_ASHOST, host.getString("HOST_NAME"));
			  // System number and client come from the top level first, then PARAMS, then a
			  // default. With no top-level SYSTEM_NUMBER and PARAMS {SYSTEM_NUMBER:"02"} the value
			  // is 02, and with neither it is 00.
			  connectProperties.setProperty(DestinationDataProvider.JCO_SYSNR, host.optString("SYSTEM_NUMBER",params.optString("SYSTEM_NUMBER","00")));
			  connectProperties.setProperty(DestinationDataProvider.JCO_CLIENT, host.optString("CLIENT_ID",params.optString("CLIENT_ID","001")));				
			  connectProperties.setProperty(DestinationDataProvider.JCO_USER, host.getString("USER_NAME"));			
			  connectProperties.setProperty(DestinationDataProvider.JCO_PASSWD, host.getString("PASSWORD"));
			  String productHome = System.getProperty("server.home");					
			  // APP_CONFIG_ID is added to the file name, so each app configuration gets its own
			  // destination. The file is overwritten every call and removed again after the ping.
			  File destinationConfig = new File(productHome+File.separator+"bin"+File.separator+DESTINATION_NAME+host.optString("APP_CONFIG_ID","")+".jcoDestination");		 
			  FileOutputStream fos = new FileOutputStream(destinationConfig, false);
			  try	
			  {		
				  connectProperties.store(fos, "SAP AuthPermission");
				  fos.close();
			  } 
			  catch (Exception e)
			  {
				  e.printStackTrace();
				  throw new RuntimeException("Unable to create the destination file",e);
			  }
			  finally {
				  fos.close();
			  }	
			  // and we've created the configuration file....go ahead and use it to interact with SAP		
			  try {
				  JCoDestination destination = JCoDestinationManager.getDestination(DESTINATION_NAME+host.optString("APP_CONFIG_ID",""));
				  destination.ping();
			  }
			  finally {
				  // Runs even when getDestination or ping throws, so the file holding the password
				  // is deleted whether the ping succeeds or fails.
				  destinationConfig.delete();
			  }
			  logger.log(Level.INFO,"SAP NW connection established, system: "+(String)host.get("HOST_NAME"));
		}
		catch(ExceptionInInitializerError eiiE) {
			throw new Exception("ads.iamapps.config.sapnetweaver.invalid_sap_api");
		}
		catch (JCoException je) {
			je.printStackTrace();
			// Exceptions thrown inside this handler go straight out to authenticate; the generic
			// catch below does not see them.
			if(je.getGroup() == 101) {
				logger.log(Level.INFO,"Connect to SAP gateway failed due to Invalid Username/Password or System number");
        		throw new Exception("ads.iamapps.config.sapnetweaver.invalid_sap_client_id_or_sys_num");
			}
			else if(je.getGroup() == 102) {
				logger.log(Level.INFO,"Connect to SAP gateway failed due to Invalid HostName/System Number.");
        		throw new Exception(ADSErrorHandler.getFormattedError("00012"));
			}
			else if(je.getGroup() == 103) {
				if("RFC_NO_AUTHORITY".equals(je.getMessageText())) {
		        	logger.log(Level.INFO,"User dont have permission to perform this funtion modules.");
		        	throw new Exception("ads.iamapps.config.sapnetweaver.error_sap_no_authorization");										// User dont have permission to perform this funtion modules.
				}
				else if("JCO_ERROR_LOGON_FAILURE".equals(je.getMessageText())) {
		        	logger.log(Level.INFO,"Admin login failure due to system time issue.");
		        	throw new Exception("ads.iamapps.config.sapnetweaver.error_system_time");								// Admin login failure due to system time issue.
				}
				else {
		        	logger.log(Level.INFO,"Invalid Username/Password or Client ID for ADMIN.");		
		        	throw new Exception("ads.iamapps.config.sapnetweaver.error_sap_server_credentials");					// Invalid Username/Password or Client ID for ADMIN.
				}
			}
			// This is reached only for JCo groups other than 101 to 103. The JCo message is passed on.
			throw new SAPNetweaverException(je.getMessage());
		} 
		catch (Exception e) {
			// Covers every other failure, such as a missing HOST_NAME, USER_NAME or PASSWORD key
			// or the RuntimeException from writing the file. It is replaced with formatted error
			// 00009 and the cause is dropped.
			throw new Exception(ADSErrorHandler.getFormattedError("00009"));
		}
	}
	
	private void closeConnection() {
		try {
			logger.log(Level.INFO,"SAP NW connection closed.");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean authenticate(JSONObject host) throws Exception {
		// Returns true only when the ping succeeded. On failure a plain Exception with the same
		// message is thrown, so callers get the key or formatted error but not the original
		// exception type or cause.
		try {
			openConnection(host);
			return true;
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
}
