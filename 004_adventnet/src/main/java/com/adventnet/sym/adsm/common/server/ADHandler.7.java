package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each Exchange operation picks a DC for the target container, then, under a per-server lock,
 * calls the Win8 or plain variant, retrying while retryWithNextServer says so.
 */
public class ADHandler
{
	private static Logger admangLogger = Logger.getLogger("ADMangLogger");

	public static  String  applyManagedMBPolicy(String domainName, long loginId, String exchangeServer, String distinguishedName, String managedMailboxPolicy, Properties exchangeServerDetails) throws Exception { 
		String message = "";
        // Any exception is printed and swallowed here, so callers get the last message set, or ""
        // if none was, even though the signature declares Exception.
        try {
        	String exchVersion = exchangeServerDetails.getProperty("VERSION");
        	boolean isCrossForest = DomainUtil.isCrossForest(domainName);
   			Integer exchType = ExchangeUtil.getExchType(exchVersion);
        	String ouName = StrUtil.getContainerDNFromDN(distinguishedName);
        	String dcName = getValidDcFQDN(domainName, loginId, ouName);
        	if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
	        	Properties domainDetails = getDomainDetails(domainName, loginId, ouName);
	        	// Captured once before the loop, so every retry check is given the
	        	// LEGACY_EXCHANGE_DN of the first server, not of the one just tried.
	        	String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
	        	// The lock is looked up again on every pass because retryWithNextServer is handed
	        	// exchangeServerDetails and may point it at another server, so each attempt locks
	        	// on whatever SERVER_NAME holds at that time.
	        	do
	        	{
	        		Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
	        		// Calls to the same Exchange server are serialized; calls to different servers
	        		// can run side by side.
	        		synchronized (exchServerSyncObject) {            		
	        			if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) 	
	        				message = ApplyManagedMBPolicyWin8(domainDetails, distinguishedName, managedMailboxPolicy, exchangeServerDetails, exchangeServer, isCrossForest, dcName);
	        			else
	        				message = ApplyManagedMBPolicy(domainDetails, distinguishedName, managedMailboxPolicy, exchangeServerDetails, exchangeServer, isCrossForest, dcName);
	        		} 
	        	}
	        	while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails,loginId));
        	}
        	else message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	public static String migrateMailbox(String domainName, long loginId, String objectGUID, String distinguishedName, String homeMDB, Properties exchangeServerDetails) throws Exception
	{ 
		String message = "";
		String exchVersion = exchangeServerDetails.getProperty("VERSION");
   		Integer exchType = ExchangeUtil.getExchType(exchVersion);
   		boolean isCrossForest = DomainUtil.isCrossForest(domainName);
		if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
			String dcName = getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
        	String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");	
        	do
        	{
            	Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
            	synchronized (exchServerSyncObject) {            		
            		// Domain details are loaded without the container name here, unlike
            		// applyManagedMBPolicy, so the connection may not be tied to the user's OU.
            		if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) 	
            			message = MigrateMailBoxWin8(getDomainDetails(domainName, loginId), objectGUID, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, isCrossForest, dcName);
            		else
            			message = MigrateMailBox(getDomainDetails(domainName, loginId), objectGUID, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, isCrossForest, dcName);
            	} 
        	}
        	while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails,loginId));
		}
		else message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
		return message;
	}
	public static void  updateEmailPolicy(String domainName, long loginId, String distinguishedName, Properties exchangeServerDetails) throws Exception
	{ 
   		String exchVersion = exchangeServerDetails.getProperty("VERSION");
   		boolean isCrossForest = DomainUtil.isCrossForest(domainName);
   		ExchangeUtil.getExchType(exchVersion);
		// There is no retry loop and no result here, so a failure on this server is not retried on
		// another one.
		if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
	        String dcName = getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
			System.out.println("Updating 2007 Email Policy: username="+distinguishedName);
			if(dcName != null) {
		        Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
		        synchronized (exchServerSyncObject) {
		        	if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) 	
		    			UpdateEmailPolicyWin8(getDomainDetails(domainName, loginId), dcName, distinguishedName, exchangeServerDetails, isCrossForest);
		    		else
		    			UpdateEmailPolicy(getDomainDetails(domainName, loginId), dcName, distinguishedName, exchangeServerDetails, isCrossForest);
		        }
			}
		}
	}
	public static String setExchangeAttribute(String domainName, long loginId, String distinguishedName, String recipientType, String attributeValue, Properties exchangeServerDetails, String attributeName) throws Exception
	{ 
		// Same as the full overload with no mail alias.
		return ADHandler.setExchangeAttribute(domainName, loginId, distinguishedName, recipientType, attributeValue, exchangeServerDetails, null, attributeName);
	}
	public static String setExchangeAttribute(String domainName, long loginId, String distinguishedName, String recipientType, String attributeValue, Properties exchangeServerDetails, String mailAlias, String attributeName) throws Exception
	{
		// The DC is looked up before the dll check, so the lookup runs even when the call ends
		// with the unable_to_load_dll key.
		String dcName = getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
		String message = "";
		String exchVersion = exchangeServerDetails.getProperty("VERSION");
   		boolean isCrossForest = DomainUtil.isCrossForest(domainName);
   		Integer exchType = ExchangeUtil.getExchType(exchVersion);
   		String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
   		if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
   			do
   			{
   				Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
   				synchronized (exchServerSyncObject) {            		
   					if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) 	
   						message = SetExchangeAttributeWin8(getDomainDetails(domainName, loginId), distinguishedName, recipientType, attributeValue, exchangeServerDetails, isCrossForest, mailAlias, dcName, attributeName);
   					else
   						message = SetExchangeAttribute(getDomainDetails(domainName, loginId), distinguishedName, recipientType, attributeValue, exchangeServerDetails, isCrossForest, mailAlias, dcName, attributeName);
   				} 
   			}
   			while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails,loginId));
   		}
		else message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
		return message;
	}
	public static String getValidDcFQDN(String domainName, long loginId) {
		return getValidDcFQDN(domainName, loginId, null);
	}
	
	/**
	 * Returns "" if an exception is thrown before GetValidDcName sets a value; callers that only
	 * test for null still go ahead with "".
	 */
	public static String getValidDcFQDN(String domainName, long loginId, String ouName) {
		String dcName = "";
		try {
			NativeError errHdlr = new NativeError();
			Properties domainDetails = getDomainDetails(domainName, loginId, ouName);
			dcName = GetValidDcName(domainDetails, errHdlr);
			ArrayList attributeList = new ArrayList();
            attributeList.add("dNSHostName");
            
            // Matching on name, dNSHostName or cn lets either a short name or a full host name
            // resolve to the DC's computer object.
            String searchString  = "(&(objectCategory=computer)(objectClass=computer)(|(name=" + dcName + ")(dNSHostName=" + dcName + ")(cn=" + dcName + ")))";
            ArrayList result = getObjectsWithOutListener(domainDetails, (String)domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
			// With no match, the name from GetValidDcName is returned as it came; with several,
			// only the first entry is used.
			if (result.size() > 0) {
				Properties dCDetails = (Properties)result.get(0);
				dcName = StrUtil.getString(dCDetails,"dNSHostName");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(dcName == null || dcName.equals("")){
			System.out.println("Valid DC not Found.");
		}
		return dcName;
	}

	/**
	 * Unlike getValidDcFQDN, this returns null on failure and does no directory lookup for the
	 * host name.
	 */
	public static String getValidDcName(Properties domainDetails) {
		String dcName = null;
		try {
			NativeError errHdlr = new NativeError();
			dcName = GetValidDcName(domainDetails, errHdlr);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dcName;
	}
	
	/**
	 * A result that is not a Long fails the cast, is printed, and null is returned, the same as
	 * any other failure.
	 */
	public static Long getDcCurrentTime(String domainName, long loginId) {
		Long dcCurrentTime = null;
		try {
			NativeError errHdlr = new NativeError();
			Object dcCurrentTimeObj = GetDcCurrentTime(getDomainDetails(domainName, loginId), errHdlr);
			dcCurrentTime = (Long) dcCurrentTimeObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dcCurrentTime;
	}
	
	public static String createMailEnabled2007(String domainName, long loginId, String distinguishedName, String alias, String externalEmail, Properties exchangeServerDetails) throws Exception
	{ 	
		String message = "";
		String exchVersion = exchangeServerDetails.getProperty("VERSION");
		Integer exchType = ExchangeUtil.getExchType(exchVersion);
		boolean isCrossForest = DomainUtil.isCrossForest(domainName);
		if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
			String dcName = getValidDcFQDN(domainName,loginId, StrUtil.getContainerDNFromDN(distinguishedName));
			
			System.out.println("Creating Exchange 2007 Mail User: username=" + distinguishedName + " && externalEmail=:"+ externalEmail);
			
			// replaceAll takes a regex, but "@" has no special meaning, so "john@corp" becomes
			// "john_corp".
			if(alias.contains("@")) { //if alias contains @ replace it by '_'
				alias = alias.replaceAll("@","_");
			}
			// When dcName is null nothing is attempted and message stays "", so callers can't tell
			// this from an empty success message.
			if(dcName != null) {
				String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
				do
				{
					Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
					 synchronized (exchServerSyncObject) {            		
							if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) 	
								 message =  CreateMailEnabled2007Win8(getDomainDetails(domainName, loginId), dcName, distinguishedName, alias, externalEmail, exchangeServerDetails, isCrossForest);
							else
								 message =  CreateMailEnabled2007(getDomainDetails(domainName, loginId), dcName, distinguishedName, alias, externalEmail, exchangeServerDetails, isCrossForest);
					}
				}
				while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails,loginId));
			}
			else {
				System.out.println("Valid DC not Found.Not created 2007 mail User ");
			}
		}
		else message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
		
		return message;
	}
	public static String createMailEnabledContact2007(String domainName, long loginId, String distinguishedName, String alias, String externalEmail, Properties exchangeServerDetails) throws Exception
	{ 	
		String exchVersion = exchangeServerDetails.getProperty("VERSION");
		Integer exchType = ExchangeUtil.getExchType(exchVersion);
		boolean isCrossForest = DomainUtil.isCrossForest(domainName);
		String message = "";
		if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
			String dcName = getValidDcFQDN(domainName,loginId, StrUtil.getContainerDNFromDN(distinguishedName));
			
			System.out.println("Creating Exchange 2007 Mail User: username=" + distinguishedName + " && externalEmail=:"+ externalEmail);
			
			if(alias.contains("@")) { //if alias contains @ replace it by '_'
				alias = alias.replaceAll("@","_");
			}
			if(dcName != null) {
				String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
				do
				{
					Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
					synchronized (exchServerSyncObject) {            		
							if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) 	
								 message =  CreateMailEnabledContactWin8(getDomainDetails(domainName, loginId), dcName, distinguishedName, alias, externalEmail, exchangeServerDetails, isCrossForest);
							else
								 message =  CreateMailEnabledContact(getDomainDetails(domainName, loginId), dcName, distinguishedName, alias, externalEmail, exchangeServerDetails, isCrossForest);
					} 
			   }
			   while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails,loginId));
			}
			else {
				System.out.println("Valid DC not Found.Not created 2007 mail User ");
			}
		}
		else message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
		System.out.println("MailEnabled Contact Status Message "+ message );
		return message;
	}
public static String  createDistributionGroup2007(String domainName, long loginId, String distinguishedName, String alias, Properties exchangeServerDetails) throws Exception{
	String exchVersion = exchangeServerDetails.getProperty("VERSION");
	Integer exchType = ExchangeUtil.getExchType(exchVersion);
	boolean isCrossForest = DomainUtil.isCrossForest(domainName);
	String message = "";
	if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
		String dcName = getValidDcFQDN(domainName,loginId, StrUtil.getContainerDNFromDN(distinguishedName));
		
		System.out.println("Creating Exchange 2007 Distribution Group for group:"  + distinguishedName);
		if(alias.contains("@")) { //if alias contains @ replace it by '_'
			alias = alias.replaceAll("@","_");
		}
		
		if(dcName != null) {
			String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
			do
			{
				Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
				 synchronized (exchServerSyncObject) {            		
						if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) 	
							 message =  CreateDistributionGroup2007Win8(getDomainDetails(domainName, loginId), dcName, distinguishedName, alias, exchangeServerDetails, isCrossForest);
						else
							 message =  CreateDistributionGroup2007(getDomainDetails(domainName, loginId), dcName, distinguishedName, alias, exchangeServerDetails, isCrossForest);
				}
			}
			while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails,loginId));
		}
		else {
			System.out.println("Valid DC not Found.Not created 2007 mail User ");
		}
	}
	else message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
	System.out.println("createDistributionGroup2007 status message "+ message);
	return message;
}

/**
 * ouName is passed to the create call, while OUNameDN alone decides which DC is used.
 */
public static String  createDynamicDistributionGroup2007(String domainName, long loginId, String distinguishedName, String alias,String includedRecipients,String ouName, Properties exchangeServerDetails,String OUNameDN) throws Exception{
	
	String exchVersion = exchangeServerDetails.getProperty("VERSION");
	boolean isCrossForest = DomainUtil.isCrossForest(domainName);	
	String message = "";
	Integer exchType = ExchangeUtil.getExchType(exchVersion);
	if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
		// The DC is chosen by OUNameDN rather than the container of distinguishedName.
		String dcName = getValidDcFQDN(domainName,loginId, OUNameDN); 
		if(alias.contains("@")) { //if alias contains @ replace it by '_'
			alias = alias.replaceAll("@","_");
		}
		if(dcName != null) {
			String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
			do
			{
				Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
				 synchronized (exchServerSyncObject) {            		
						if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) 	
							 message =   CreateDynamicDistributionGroup2007Win8(getDomainDetails(domainName, loginId), dcName, distinguishedName, alias, includedRecipients, ouName, exchangeServerDetails, isCrossForest);
						else
							 message =   CreateDynamicDistributionGroup2007(getDomainDetails(domainName, loginId), dcName, distinguishedName, alias, includedRecipients, ouName, exchangeServerDetails, isCrossForest);
				 } 
			} 
			while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails,loginId));
		}
		else {
			admangLogger.log(Level.INFO,"Valid DC not Found.Not created dl group ");
		}
	}
	else message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
	admangLogger.log(Level.INFO,"createDynamicDistributionGroup2007 status message "+ message);
	return message;
}
	
	public static String  setQueryFilter(String domainName, long loginId, String distinguishedName, String queryFilter, Properties exchangeServerDetails) throws Exception{
		String message = "";
		String exchVersion = exchangeServerDetails.getProperty("VERSION");
   		boolean isCrossForest = DomainUtil.isCrossForest(domainName);
   		Integer exchType = ExchangeUtil.getExchType(exchVersion);
		if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {            
	        String ouName = StrUtil.getContainerDNFromDN(distinguishedName);
	        String dcName = getValidDcFQDN(domainName,loginId, ouName);
	        if(dcName != null) {
	        	String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
	        	do
            	{
                	Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                	// Loaded with ouName on every pass and outside the lock, so a retry gets fresh
                	// details.
                	Properties domainDetails = getDomainDetails(domainName, loginId, ouName);
                	synchronized (exchServerSyncObject) {            		
                		if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) 	
                			message =  SetQueryFilterWin8(domainDetails, distinguishedName, dcName, queryFilter, exchangeServerDetails, isCrossForest);
                		else
                			message =  SetQueryFilter(domainDetails, distinguishedName, dcName, queryFilter, exchangeServerDetails, isCrossForest);
                	}
            	}
            	while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails,loginId));
	        }
		}
		else message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
		return message;
	}
/**
 * Collects the details of every SEVERE entry and throws them together in one LocalizedException
 * once the loop ends; a null or empty list, or one with no severe entries, returns normally.
 */
public static void handleErrorsWarning(NativeError errHdlr, ArrayList objectList) throws Exception {
    ArrayList errorListVsObject = new ArrayList();
    if (objectList == null) {
        return;
    }
    for (int index = 0; index < objectList.size(); ++index) {
        String errorSeverity = errHdlr.getSeverityLevel(objectList.get(index));
        // Entries with no severity, or any severity other than SEVERE, are skipped.
        if (errorSeverity == null || !errorSeverity.equals("SEVERE")) continue;
        Hashtable errorDetails = errHdlr.getErrorDetails(objectList.get(index));
        // A severe entry with no details is dropped, so it alone will not cause a throw.
        if (errorDetails == null) continue;
        errorListVsObject.add(errorDetails);
    }
    if (!errorListVsObject.isEmpty()) {
        throw new LocalizedException(errorListVsObject);
    }
}
/**
 * Like handleErrorsWarning, but WARNING entries also throw, and each entry is stored as a message
 * localized with the current resource bundle rather than a detail table.
 */
public static void handleErrorsWarningOnlyMessage(NativeError errHdlr, ArrayList objectList) throws Exception {
    ArrayList errorListVsObject = new ArrayList();
    if (objectList == null) {
        return;
    }
    for (int index = 0; index < objectList.size(); ++index) {
        String errorSeverity = errHdlr.getSeverityLevel(objectList.get(index));
        // Due to precedence this reads null || (not SEVERE and not WARNING), so only those two
        // levels get through.
        if (errorSeverity == null || !errorSeverity.equals("SEVERE") && !errorSeverity.equals("WARNING")) continue;
        String errorDetails = errHdlr.getErrorMessage(objectList.get(index), ResourceBundleMgr.getInstance().getBundle());
        if (errorDetails == null) continue;
        errorListVsObject.add(errorDetails);
    }
    if (!errorListVsObject.isEmpty()) {
        throw new LocalizedException(errorListVsObject);
    }
}
	
}
