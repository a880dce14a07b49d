/*
 * Checks IBM i credentials by signing on to the system's sign-on service with the HOST_NAME,
 * USER_NAME and PASSWORD values from a JSON object, then disconnecting. authenticate runs
 * openConnection and then closeConnection. It either returns true or throws IBMAS400Exception
 * carrying a formatted error chosen from the exception type and message. The status object holds
 * that error between the catch block that sets it and the throw.
 */
package com.calvodex.ads.fw.iamapps.onpremise.ibm;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ExtendedIllegalArgumentException;
import com.ibm.as400.access.User;
import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IBMAS400Authentication implements AuthenticationInterface {
	private static Logger logger = Logger.getLogger(IBMAS400Authentication.class.getName());
	public final int sIGNIN = AS400.SIGNON;
	private AS400 connection = null;
	private User user = null;
	private CommandCall prompt = null;
		

	private JSONObject status = new JSONObject();
	
	private void openConnection(JSONObject host) throws Exception
	{
		try {
			connection = new AS400();
			// Turning off the GUI makes sign-on problems surface as exceptions rather than
			// interactive prompts.
			connection.setGuiAvailable(false);
			connection.setSystemName((String)host.get("HOST_NAME"));
			connection.setUserId((String)host.get("USER_NAME"));
			connection.setPassword((String)host.get("PASSWORD"));
			// Connecting to the SIGNON service is the step that makes the system check the user id
			// and password.
			connection.connectService(sIGNIN);
			prompt = new CommandCall(connection);
			logger.log(Level.INFO,"IBM i/AS400 connection established, system:"+(String)host.get("HOST_NAME"));
			return;
		} catch (ConnectException e) {
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));		
		} catch (UnknownHostException e) {
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));
		} catch (ExtendedIllegalArgumentException e) {
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
		} catch (AS400SecurityException e) {
			// Starts with a general security error, then refines it by message text in order:
			// "character" gives 00002, then "disabled" gives 00016, then "Password" gives 00007.
			// The first match wins, so a message containing both "disabled" and "Password" yields
			// 00016.
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00013"));
			
			if (e.getMessage().contains("character") ) {
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
			}
			else if (e.getMessage().contains("disabled") ) {
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00016"));
			}

			else if (e.getMessage().contains("Password") ) {
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
			}
		} catch (Exception e) {
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
		// Reached only after a catch block, because the successful path returns inside the try.
		throw new com.calvodex.ads.fw.iamapps.onpremise.ibm.IBMAS400Exception((String)status.get("eSTATUS"));
	}
	
	/**
	 * Disconnect failures are printed, not thrown, so authenticate still returns true once sign-on
	 * succeeded.
	 */
	private void closeConnection()
	{
		try {
		connection.disconnectAllServices();
		connection = null;
		logger.log(Level.INFO,"IBM i/AS400 connection closed.");
		} catch (Exception e) {e.printStackTrace();}
	}
	public boolean authenticate(JSONObject host) throws Exception{
		openConnection(host);
		closeConnection();
		return true;
	}
}
