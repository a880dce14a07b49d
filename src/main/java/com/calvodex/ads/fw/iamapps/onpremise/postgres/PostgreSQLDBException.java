package com.calvodex.ads.fw.iamapps.onpremise.postgres;

import org.json.JSONObject;

/**
 * Turns a Postgres SQLState and driver message into an i18n key, which getMessage and toString
 * return.
 */
public class PostgreSQLDBException extends Exception
{
	private String message;
	public PostgreSQLDBException(JSONObject status,String state, String errorMessage)
	{
		try
		{
			// If status is null or state is null, the exception is printed and message stays null.
			setErrorStatus(status,state,errorMessage);
			message = (String)status.get("eSTATUS");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void setErrorStatus(JSONObject status,String state, String errorMessage)
	{
		try 
		{
			// An eSTATUS that is already set, such as 00017 or 00009, takes precedence over the
			// SQLState mapping.
			if (!status.has("eSTATUS")) 
			{
				// Switching on a null String throws NullPointerException. The outer catch absorbs
				// it and leaves eSTATUS unset.
				switch(state) 
				{
				// 08004 and 08001 both map to the host/port key.
				case "08004":
		           
		        	status.put("eSTATUS","adssp.nonad.pwdsync.postgres.error.host_port");	
		            break;
		            
		        case "08001":				// Incorrect host or port value

		        	status.put("eSTATUS", "adssp.nonad.pwdsync.postgres.error.host_port");
		            break;
		            
		        case "28P01":			// Password auth failed for user...
		        	
		        	status.put("eSTATUS", "adssp.nonad.pwdsync.invalid_credential");
		        	break;
		        	
		        case "28000":			
		        	
		        	// These checks run in order. The message checks are substring matches on
		        	// server text, so the role-specific "not permitted to log in" check must come
		        	// before the generic one, or the account-disabled key is never chosen.
		        	if (errorMessage.contains("FATAL: no pg_hba.conf entry")) {									// no pg_hba.conf entry for host...
			        	status.put("eSTATUS", "ads.common.error.remote_file");
			        	break;
		        	}
		        	else if (errorMessage.contains("FATAL: role") && errorMessage.contains("does not exist")) {						// role "UserName" does not exist
			        	status.put("eSTATUS", "adssp.nonad.pwdsync.user_not_found");
			        	break;
		        	}
		        	else if (errorMessage.contains("FATAL: role") && errorMessage.contains("is not permitted to log in")) {			// role "RoleName" is not permitted to log in
			        	status.put("eSTATUS", "adssp.nonad.pwdsync.postgres.account_disabled");
			        	break;
		        	}
		        	else if (errorMessage.contains("is not permitted to log in")) {					// The account is currently locked out
			        	status.put("eSTATUS", "ads.common.error.account_locked");
			        	break;
		        	}
		        	// Any other 28000 message falls back to the internal error key.
		        	status.put("eSTATUS", "adssp.nonad.pwdsync.internal_error");
		        	break;
		        	
		        case "3D000":				// database "DBname" does not exist
		        	
		        	status.put("eSTATUS", "adssp.nonad.pwdsync.postgres.invalid_database");
		        	break;
		        
		        case "XX000":				// directory is not a known file type (is it a directory?)
		        	status.put("eSTATUS", "ads.common.error.conf_file");
		        	break;
		        	
		        case "42704":				// user "admin" does not exist
		        	status.put("eSTATUS", "adssp.nonad.pwdsync.postgres.user_not_found");
		        	break;
		        	
		        case "42501":				// must be superuser to alter superusers
		        	status.put("eSTATUS", "adssp.nonad.pwdsync.postgres.underprivileged_admin");
		        	break;
		          
		        case "53300":				// sorry, too many clients already (i.e. exceeded the limit of connections for ADMIN)
		        	status.put("eSTATUS","ads.common.error.max_error_connection");
		        	break;
		        	
		        default: 
		            
		        	status.put("eSTATUS","adssp.nonad.pwdsync.internal_error");
		        	
		        }
			}
	    }
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getMessage()
	{
		return message;
	}
	@Override
	public String toString()
	{
		return message;
	}
}
