/*
 * Carries a message key as the exception message, taken from "eSTATUS" in a status object. The
 * constructor calls setErrorStatus, which writes a key derived from a SQL Server error code into
 * that same object, and then reads it back. Because setErrorStatus writes only when "eSTATUS" is
 * absent, a key set earlier by the caller takes priority.
 */
package com.calvodex.ads.fw.iamapps.onpremise.mssql;

import org.json.JSONObject;

public class MsSQLDBException extends Exception
{
	/**
	 * Used instead of Throwable's own message; it stays null if reading status fails.
	 */
	private String message;
	
   	public MsSQLDBException (final JSONObject status,final int errorCode)
    {
    	try
    	{
    		setErrorStatus(status,errorCode);
    		// Failures here are printed and swallowed, so construction never throws.
    		message=(String)status.get("eSTATUS");
    	}
    	catch(final Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public static void setErrorStatus(final JSONObject status,final int errorCode)
    {
        try
        {
            // For example, code 18456 with an empty status stores
            // "adssp.nonad.pwdsync.invalid_credential", and -1 falls to the default internal_error
            // key. Note that the caller's object is modified in place.
            if (!status.has("eSTATUS"))
            {
                switch (errorCode)
                {
                case 0:
                    status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.error.host_port");
                    break;
                    
                case 18486:
                    status.put("eSTATUS", "ads.common.error.account_locked");
                    break;
                
                case 18487:
                    status.put("eSTATUS", "ads.common.error.password_expired");
                    break;
                
                case 18488:
                    status.put("eSTATUS", "ads.common.error.change_password_next_logon");
                    break;
                
                case 18452:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.invalid_win_login");
					break;
					
				case 18456:
					status.put("eSTATUS", "adssp.nonad.pwdsync.invalid_credential");
					break;
					
				case 229:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.underprivileged_admin");
					break;
					
				case 15080:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.password_operation_failed");
					break;
					
				case 18470:
					status.put("eSTATUS", "ads.common.error.account_disabled");
					break;
					
				// Codes 15114 through 15119 all map to the same complexity-mismatch key.
				case 15114:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.password_complexity_mismatch");
					break;
					
				case 15115:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.password_complexity_mismatch");
					break;	
					
				case 15116:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.password_complexity_mismatch");
					break;
				
				case 15117:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.password_complexity_mismatch");
					break;
					
				case 15118:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.password_complexity_mismatch");
					break;
					
				case 15119:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.password_complexity_mismatch");
					break;
					
				case 15151:
					status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.underprivileged_admin");
					break;
				
                default:
                    status.put("eSTATUS", "adssp.nonad.pwdsync.internal_error");
                    break;
                }
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public String getMessage()
	{
		return message;
	}
	
	@Override
	public String toString()
	{
		// Returns only the key, without the class name that Throwable's default toString adds.
		return message;
	}
	
}
