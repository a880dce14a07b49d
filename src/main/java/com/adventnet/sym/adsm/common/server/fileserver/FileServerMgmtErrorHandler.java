/*
 * Maps numeric results of file server permission changes to resource bundle message keys and
 * builds display text from them. The two key lookups share codes but choose different wording for
 * ACE_ALREADY_EXISTS and ACE_NOT_EXISTS, and any unlisted code falls back to a generic error key.
 * The bundle-based getErrorMessage resolves that key and inserts the raw code only for the generic
 * case, while getErrorCodes flattens codes recorded in a NativeError into one string.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class FileServerMgmtErrorHandler 
{
	/**
	 * Result codes are compared with equals, so callers must pass Long values; a null code throws
	 * NullPointerException in the lookups.
	 */
	public static Long SUCCESS = Long.valueOf(0);
	public static Long ACCESS_DENIED = Long.valueOf(5);
	public static Long ACE_ALREADY_EXISTS = Long.valueOf(-1);
	public static Long ACE_NOT_EXISTS = Long.valueOf(-2);
	public static Long ACE_INVALID = Long.valueOf(-3);
	public static Long UNAUTHORIZED_USER = Long.valueOf(-10);
	public static Long UNAUTHORIZED_PERMISSION = Long.valueOf(-20);
	
	/**
	 * Returns a key, not text; e.g. 5 gives the access-denied key, and 87, being unlisted, falls
	 * to the generic key.
	 */
	public static String getErrorMessage(Long errorCode){
		String errorMessage = "";
		if(errorCode.equals(SUCCESS)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.succesfully_modified";
		}else if(errorCode.equals(ACCESS_DENIED)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.access_denied_error_occured_while_setting_permission";
		}else if(errorCode.equals(ACE_ALREADY_EXISTS)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.ace_already_exists_while_setting_permission";
		}else if(errorCode.equals(ACE_NOT_EXISTS)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.ace_donot_exists_while_setting_permission";
		}else if(errorCode.equals(ACE_INVALID)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.ace_invlaid_while_setting_permission";
		}else if(errorCode.equals(UNAUTHORIZED_USER)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.unauthorized_user";
		}else if(errorCode.equals(UNAUTHORIZED_PERMISSION)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.permission_unauthorized";
		}else{
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.error_occured_while_setting_permission";
		}
		return errorMessage;
	}

	/**
	 * Same mapping as getErrorMessage except for ACE_ALREADY_EXISTS and ACE_NOT_EXISTS, which use
	 * the more detailed keys meant for extra information.
	 */
	public static String getErrorMessageForMoreInfo(Long errorCode){
		String errorMessage = "";
		if(errorCode.equals(SUCCESS)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.succesfully_modified";
		}else if(errorCode.equals(ACCESS_DENIED)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.access_denied_error_occured_while_setting_permission";
		}else if(errorCode.equals(ACE_ALREADY_EXISTS)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.perm_already_exists";
		}else if(errorCode.equals(ACE_NOT_EXISTS)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.specified_perm_cannot_be_found";
		}else if(errorCode.equals(ACE_INVALID)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.ace_invlaid_while_setting_permission";
		}else if(errorCode.equals(UNAUTHORIZED_USER)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.unauthorized_user";
		}else if(errorCode.equals(UNAUTHORIZED_PERMISSION)){
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.permission_unauthorized";
		}else{
			errorMessage = "admp.mgmt.fileserver.perm_mgmt.error_occured_while_setting_permission";
		}
		return errorMessage;
	}
	
	/**
	 * Collects the native error codes recorded for the key as a comma-separated string.
	 */
    public static String getErrorCodes(final Object key, final NativeError errHdlr) {
        final StringBuilder errCodeBuilder = new StringBuilder();
        try {
            final ArrayList<Hashtable> errorList = errHdlr.getErrorList(key);
            if (errorList != null && !errorList.isEmpty()) {
                String errorCode = null;
                for (final Hashtable hashtable : errorList) {
                    errorCode = (String) hashtable.get("ERROR_CODE");
                    if (errorCode != null) {
                        // A comma goes only before codes after the first, and entries without
                        // ERROR_CODE are skipped; e.g. entries "5", none, "87" give "5,87".
                        errCodeBuilder.append((errCodeBuilder.length() > 0) ? ("," + errorCode) : errorCode);
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading returns the codes gathered so far, or an empty string if
            // none were.
            e.printStackTrace();
        }
        return errCodeBuilder.toString();
    }
    
    /**
     * Turns a code into localized text using the key chosen by getErrorMessage(Long).
     */
    public static String getErrorMessage(AdventNetResourceBundle rb, Long errorCode)
	{
		String errorMessage = "";
		String errorMessageKey = getErrorMessage(errorCode);
		
		// Only the fallback key gets the code inserted, so unknown codes such as 87 still show
		// their number to the user.
		if(errorMessageKey.equalsIgnoreCase("admp.mgmt.fileserver.perm_mgmt.error_occured_while_setting_permission"))
		{
		    String tempString = rb.getString("admp.mgmt.fileserver.perm_mgmt.error_occured_while_setting_permission_error_code");            
		    // Passed as a String so a plain {0} placeholder inserts the digits as they are,
		    // without the locale grouping MessageFormat applies to numbers, e.g. 1234 rather than
		    // 1,234.
		    Object objArr[] = {Long.toString(errorCode)};
		    errorMessage = MessageFormat.format(tempString, objArr);   
		}
		else
			errorMessage = rb.getString(errorMessageKey);
		
		return errorMessage;
	}
}
