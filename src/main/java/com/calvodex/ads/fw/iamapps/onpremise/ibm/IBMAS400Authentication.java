/*
 * Checks IBM i credentials by opening a connection with the host's HOST_NAME, USER_NAME and
 * PASSWORD and then closing it again. authenticate calls openConnection then closeConnection, so
 * it returns true only when the connect succeeded. Each failure is raised as an IBMAS400Exception
 * whose message is the formatted error stored under eSTATUS in the instance's status object.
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

public class IBMAS400Authentication implements AuthenticationInterface
{
	
	private static Logger logger = Logger.getLogger(
			IBMAS400Authentication.class.getName());

	public final int sIGNIN = 7;

	private AS400 connection = null;

	private User user = null;

	private CommandCall prompt = null;

	private JSONObject status = new JSONObject();

	private void openConnection(JSONObject host) throws Exception
	{

		try
		{
			this.connection = new AS400();
			// With the GUI turned off, the toolbox cannot prompt for credentials, so bad input
			// ends in an exception instead.
			this.connection.setGuiAvailable(false);
			this.connection.setSystemName((String)host.get("HOST_NAME"));
			this.connection.setUserId((String)host.get("USER_NAME"));
			this.connection.setPassword((String)host.get("PASSWORD"));
			this.connection.connectService(sIGNIN);
			this.prompt = new CommandCall(this.connection);
			logger.log(Level.INFO, "IBM i/AS400 connection established, system:"
					+ (String)host.get("HOST_NAME"));
			// Success returns here; each catch below only records an error under eSTATUS and falls
			// through to the throw at the end.
			return;
		}
		catch (ConnectException e)
		{
			this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));
		}
		catch (UnknownHostException e)
		{
			this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));
		}
		catch (ExtendedIllegalArgumentException e)
		{
			this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
		}
		catch (AS400SecurityException e)
		{
			// The general security error is set first, then replaced by the first message
			// substring that matches, checked in this order; a message matching none keeps the
			// general error.
			this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00013"));
			if (e.getMessage().contains("character"))
				this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
			else if (e.getMessage().contains("disabled"))
				this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00016"));
			else if (e.getMessage().contains("Password"))
				this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
		}
		catch (Exception e)
		{
			this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
		throw new IBMAS400Exception((String)this.status.get("eSTATUS"));
	}

	private void closeConnection()
	{
		try
		{
			// Errors while disconnecting are only printed, so closing does not change what
			// authenticate returns.
			this.connection.disconnectAllServices();
			this.connection = null;
			logger.log(Level.INFO, "IBM i/AS400 connection closed.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean authenticate(JSONObject host) throws Exception
	{
		// If openConnection throws, closeConnection is not reached.
		openConnection(host);
		closeConnection();
		return true;
	}

}
