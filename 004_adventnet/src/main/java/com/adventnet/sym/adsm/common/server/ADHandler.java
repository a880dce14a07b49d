package com.adventnet.sym.adsm.common.server;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

/**
 * Static bridge to the native library loaded below, plus four logger helpers. Most public methods
 * resolve the domain's connection details, call a native method, and report errors through a
 * NativeError holder or a returned message key.
 */
public class ADHandler
{
    private static Logger nativeLogger = Logger.getLogger("ADSMLogger"); //No I18n

    private static Logger admangLogger = Logger.getLogger("ADMangLogger"); //No I18n

    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger"); //No I18n

    private static Logger delegLogger = Logger.getLogger("DelegLogger"); //No I18n

    private static final String LIBRARY_NAME = "ADSMSecurity";

    private static ADHandler handler = null;

    public static void createNewInstance() {
    }

    /**
     * Returns true only when the stored level equals "DEBUG", ignoring case. Any exception while
     * reading the level, including a null level, gives false.
     */
    public static boolean isdebugLogLevel() {
        String loglevel = ""; //No I18N
        boolean isdebug = false;
        try {
            loglevel = ADSMPersUtil.getLoggLevel();
            if (loglevel.equalsIgnoreCase("DEBUG")) //No I18N
            {
                isdebug = true;
            } else {
                isdebug = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isdebug;
    }
    
    /**
     * 1 maps to INFO, 2 to WARNING and 3 to FINE. Any other value leaves the level null. FINE is
     * below INFO, so level 3 messages appear only when the logger is set to FINE or lower.
     */
    public static void log(int level,String message)
    {
        Level l = null;
        
        if(level == 1)
        {
            l = Level.INFO;           
        }
        else if(level == 2)
        {
            l = Level.WARNING;
        }
        else if(level == 3)
        {
            l = Level.FINE;
        }
        
        nativeLogger.log(l, message);
    }
    
    public static void admanglog(int level,String message)
    {
        Level l = null;
        
        if(level == 1)
        {
            l = Level.INFO;           
        }
        else if(level == 2)
        {
            l = Level.WARNING;
        }
        else if(level == 3)
        {
            l = Level.FINE;
        }
        
        admangLogger.log(l, message);
    }
    public static void sIMFLogger(int level,String message)
    {
        Level l = null;
        
        if(level == 1)
        {
            l = Level.INFO;           
        }
        else if(level == 2)
        {
            l = Level.WARNING;
        }
        else if(level == 3)
        {
            l = Level.FINE;
        }
        
        sIMFLogger.log(l, message);
    }
    public static void deleglog(int level,String message)
    {
        Level l = null;
        
        if(level == 1)
        {
            l = Level.INFO;           
        }
        else if(level == 2)
        {
            l = Level.WARNING;
        }
        else if(level == 3)
        {
            l = Level.FINE;
        }
        
        delegLogger.log(l, message);
    }

    /**
     * The library must be loaded before InitializeClassIDs runs, because that call is itself
     * native. Only Exception is caught here. A failed System.loadLibrary throws
     * UnsatisfiedLinkError, which is an Error, so it passes through this block and fails class
     * initialization.
     */
    static
    {
        try
        {
            // Loading the Security Library - ADSMSecurity.DLL/.SO based on OS
            System.out.println("Thread.....");
            System.loadLibrary(LIBRARY_NAME);
             
            System.out.println("Calling Initialize classIDs from java in Static Block..");
            System.out.println(" Build Number : "+CommonUtil.getBuildNumber());            
            System.out.println("Build Processor Architecture : "+ CommonUtil.getBuildProcessorArchitecture());       
           
            InitializeClassIDs();
        }
        catch (Exception e)
        {
            System.out.println("Exception.....");
            e.printStackTrace();
        }
    }

    public static native String GetServiceStartupType(String serviceName, NativeError errHdlr);
    
    public static native void SetServiceStartupType(String serviceName, boolean startupType, NativeError errHdlr);
     
    /**
     * The NativeError holder is not read, and exceptions are only printed, so a failure can return
     * null.
     */
    public static String getServiceStartupType(String serviceName) throws Exception
    {
    	String type = null;
    	try{
    		 NativeError errHdlr = new NativeError();
             type = GetServiceStartupType(serviceName,errHdlr);
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return type;
    }
    
    public static void setServiceStartupType(String serviceName, boolean type) throws Exception
    {
    	try{
    		 NativeError errHdlr = new NativeError();
             SetServiceStartupType(serviceName,type,errHdlr);
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return;
    }
    
    public static native Properties GetWindowsDirectory(String computerName, String domainName, String userName, String password);
    
    public static native boolean InstallAgent(String computerName, String userName, String password, String srcAgentDir, String destAgentDir, String destFolder, NativeError errHdlr);
    
    public static native boolean UninstallAgent(String computerName, String userName, String password, String destDir);
    
    public static native boolean StartService(String computerName, String serviceName);
    
    public static native boolean StartServiceWithAuthentication(String computerName, String serviceName, String userName, String password);
    
    public static boolean uninstallAgent(String computerName, String userName, String password, String destDir) throws Exception {
    	return (UninstallAgent(computerName, userName, password, destDir));
    }
    
    public static boolean installAgent(String computerName, String userName, String password, String srcAgentDir, String destAgentDir, String destFolder) throws Exception {
    	NativeError errHdlr = new NativeError();
    	return (InstallAgent(computerName, userName, password, srcAgentDir, destAgentDir, destFolder, errHdlr));
    }
    
    public static boolean startServiceWithAuthentication(String computerName, String serviceName, String userName, String password) throws Exception {
    	return (StartServiceWithAuthentication(computerName, serviceName, userName, password));
    }
    
    public static boolean startService(String computerName, String serviceName) throws Exception {
    	return (StartService(computerName, serviceName));
    }
    
    public static Properties getWindowsDirectory(String computerName, String domainName, String userName, String password) throws Exception {
    	return (GetWindowsDirectory(computerName, domainName, userName, password));
    }
    
    private static native void InitializeClassIDs();

    public static native void InitializeClassIDsManaged();
    
    public static native void InitializeClassIDsManagedWin8();

    public static native void CleanupClassIDs();
    
    public static native void CleanupClassIDsWin8();

    private static native long GetLocaleID(int primaryLangId, int subLangId,
                                           NativeError errHdlr);

    private static native Properties GetPasswordPolicy(
            Properties domainDetails, NativeError errHdlr);

    private static native ArrayList GetPasswordSettingObjects(
            Properties domainDetails, NativeError errHdlr);

    private static native boolean AuthenticateUser(String serverName,
                                                   String domainName,
                                                   String loginName,
                                                   String password, String isSSL, String strDefailtNamingContext);

    private static native boolean adsOpenObjectAuthenticate(String serverName,
            String domainName,
            String loginName,
            String password, String isSSL, String strDefailtNamingContext);

    private static native Properties GetAccountLockOutPolicy(
            Properties domainDetails, NativeError errHdlr);

    private static native void GetValidDomains();

    public static native ArrayList GetDCName(
            String domainName);

    public static native Properties GetDomainDetails(
            Properties domainDetails, NativeError errHdlr);

    public static native ArrayList DcSelectionIntelligence(
            Properties domainDetails, NativeError errHdlr);
    
    public static native ArrayList GetMoreMembers(Properties domainDetails, String objDN,
    		NativeError errHdlr);
    
    private static native boolean CreateFolder(
			Properties domainDetails, String directoryPath, NativeError errHdlr);
    
    private static native ArrayList GetMailBoxRights(
			Properties domainDetails, String adsPath, NativeError errHdlr);

    private static native Properties GetShareFolderInfo(
			Properties domainDetails, String serverName, String shareName, NativeError errHdlr);
    
    private static native String GetLocalDomain();
    
    private static native String GetDomainSid(Properties domainDetails, NativeError errHdlr);

    /**
     * Synchronized on the class, so only one authentication runs at a time across all callers. If
     * no controller is cached, the user's own credentials are used to find one. If that also
     * fails, a localized LoginException is thrown.
     */
    public static synchronized boolean authenticateUser(String domainName,
                                           String loginName, String password) throws Exception
    {
    	
      boolean result = false;

      System.out.println("authenticateUser invoked");
      
      Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, CommonUtil.ADMIN_LOGIN_ID);
      String serverName = ADHandler.getValidDcName(domainDetails);
      String defaultNamingContext = (String)domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
      String isSSL = domainDetails.getProperty("SSL");
      // A missing or empty SSL setting is sent to the native call as the string "false".
      if(isSSL == null || isSSL.equals("")) {
          isSSL = "false";
      }
      
      if (serverName != null)
      {
          result = AuthenticateUser(serverName, domainName, loginName, password, isSSL, defaultNamingContext);
      }
      else
      {
          // These keys give GetValidDcName the user's credentials for the controller lookup. They
          // are written into the domainDetails object returned by getConfiguredValues.
          domainDetails.put("USER_DISTINGUISHED_NAME", loginName); // No I18N
          domainDetails.put("USER_NAME", loginName);  // No I18N
          domainDetails.put("PASSWORD", password);  // No I18N

          NativeError errHdlr = new NativeError();
          serverName = ADHandler.GetValidDcName(domainDetails, errHdlr);
          if (serverName == null)
          {
              AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
              throw new LoginException(errHdlr.getErrorMessage(domainName,rb));
          }

          result = AuthenticateUser(serverName, domainName, loginName, password,isSSL, defaultNamingContext);
      }

      return result;
    }
    
    
    
    /**
     * Times one authentication attempt against each cached domain controller and returns the
     * durations in seconds, keyed by server name. The boolean result of the attempt is ignored, so
     * a rejected login is still timed. A controller whose attempt throws is left out of the map.
     */
    public static Map<String,Double> getDcConnectivityDuration(String domainName, String loginName, String password, String defaultNamingContext, String isSSL)throws Exception
    {
        Map<String,Double> map = new HashMap<String,Double>();
    	
    	Properties domainDetails = DomainUtil.getDomainCacheMgr().getDomainData(domainName);
    	ArrayList dcNames=(ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST"); 
    	String serverName;
    	
    	for(int i=0;i<dcNames.size();i++)
    	{
    	    try
    	    {
    	    serverName = (String)dcNames.get(i);
    	    
    	    long start1 = System.nanoTime();           
            
            adsOpenObjectAuthenticate(serverName, domainName, loginName, password, isSSL, defaultNamingContext);
            
            long end1 = System.nanoTime();
            
            // Nanoseconds to seconds. For example, 250,000,000 ns becomes 0.25.
            double connection_timing = (end1-start1)/1000000000.0;    
       
            map.put(serverName, connection_timing);
            
      
    	    }catch(Exception e)
    	    {
    	        e.printStackTrace();
    	    }

    	}

        return map;
    }
    
    /**
     * The empty Properties is replaced by the native result. Errors are passed to handleError with
     * the share name as context.
     */
    public static Properties getShareFolderInfo(String serverName, String shareName, String domainName, Long loginId) throws Exception{
    	NativeError errHdlr = new NativeError();
    	Properties properties = new Properties();
    	Properties domainDetails = getDomainDetails(domainName, loginId);
        
    	properties = GetShareFolderInfo(domainDetails, serverName, shareName, errHdlr);
        handleError(errHdlr, shareName);
        return properties;
    }
    
    public static String getLocalDomain(){
    	return GetLocalDomain();
    }
    
    /**
     * Domain details are resolved with login id 1.
     */
    public static String getDomainSid(String domain) throws Exception{
    	NativeError errHdlr = new NativeError();
    	String domainSid = GetDomainSid(getDomainDetails(domain,new Long(1)),errHdlr);
    	handleError(errHdlr, domain);
    	return domainSid;
    }
    
    public static boolean createFolder(String domainName, Long loginId, String directoryPath) throws Exception {
    	
    	NativeError errHdlr = new NativeError();
		
		
		Properties domainDetails = getDomainDetails(domainName, loginId);
		
		boolean ret = CreateFolder(domainDetails,directoryPath,errHdlr);

		handleError(errHdlr, domainName);
		
		return ret;
    }
    
    /**
     * Exceptions are only printed. If the lookup fails, the empty Properties created first is
     * returned.
     */
    public static Properties getUserObjectProperties(String domainName,long loginId, String guid, ArrayList optionList) {
		Properties prop = new Properties();
		NativeError errHdlr = new NativeError();
		try{
			Properties domainDetails = getDomainDetails(domainName, new Long(loginId));
			prop = GetUserObject(domainDetails, guid, optionList, errHdlr);
		
		} catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("UserObjectProperties::"+prop);
		return prop;
	}
    
    private static native void ShareFolder(Properties domainDetails, String serverName, String shareName, String localPath, ArrayList aceList, NativeError errHdlr);
    
    /**
     * Errors are not checked here; the caller must inspect the returned NativeError.
     */
    public static NativeError shareFolder(String domainName, Long loginId, String serverName, String shareName, String localPath, ArrayList aceList) throws Exception {
		NativeError errHdlr = new NativeError();
    	
		Properties domainDetails = getDomainDetails(domainName, loginId);
			
		ShareFolder(domainDetails,serverName,shareName,localPath,aceList,errHdlr);
		
		return errHdlr;
	}
    
    /**
     * Runs only when the managed library for the "Migration" key is loaded; otherwise it returns
     * null. Any failure is printed and also yields null.
     */
    public static String executeRemoteCmd(String domainName, Long loginId, String cmd, ArrayList neededValuesFromPowerShell) {
		String res = null;
    	try{
    		if(ExchangeMgmtHandler.getInstance("Migration").isManagedDllLoaded()) {
    			Properties domainDetails = getDomainDetails(domainName, loginId);
    			ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
    			// The list is trimmed to its first controller so the command runs on one server.
    			// subList is a view, so it is copied into a new list. An empty list throws here
    			// and is caught below, which gives null.
    			domainDetails.put("DOMAIN_CONTROLLER_LIST", new ArrayList(dcList.subList(0,1))); // Needs to be executed only on one server
    			// The values-returning variant is used only when at least one value name is given.
    			// A null or empty list uses the plain call.
    			if(neededValuesFromPowerShell != null && neededValuesFromPowerShell.size()!=0) {
    				res = ExecuteRemoteCmdAndGetValues(domainDetails, cmd, neededValuesFromPowerShell);
    			} else {
    				res = ExecuteRemoteCmd(domainDetails,cmd);
    			}
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return res;
	}
    
    public static String executeRemoteCmd(String domainName, Long loginId, String cmd) {
		return executeRemoteCmd(domainName, loginId, cmd, null);
    }
    
    private static native String ExecuteRemoteCmdAndGetValues(Properties domainDetails, String cmd, ArrayList neededValues);
    
    private static native String ExecuteRemoteCmd(Properties domainDetails, String cmd);
    
    private static native void SetMailBoxPermission(Properties domainDetails, ArrayList aceList, String adsPath, NativeError errHdlr);
    
    private static native void SetMailBoxRights(Properties domainDetails, ArrayList aceList, String adsPath, NativeError errHdlr);
    
    private static native String SetMailBoxRights2007(Properties domainDetails, String server, String distinguishedName, ArrayList mailboxRights, Properties exchangeServerDetails, boolean isCrossForest);
    
    private static native String SetMailBoxRights2007Win8(Properties domainDetails, String server, String distinguishedName, ArrayList mailboxRights, Properties exchangeServerDetails, boolean isCrossForest);
    
    private static native String ExecutePowershellCMD(Properties domainDetails, String server, String powerShellCommand, Properties exchangeServerDetails, boolean isCrossForest);
    
    private static native String ExecutePowershellCMDWin8(Properties domainDetails, String server, String powerShellCommand, Properties exchangeServerDetails, boolean isCrossForest);
    
    private static native Properties MigrateADObject(Properties domainDetails, String powerShellCommand, String fileName, boolean usingADMT);
    
    private static native void MigrateSIDHistory(Properties srcDomainDetails, String srcRIDMaster, Properties dstDomainDetails, String srcPrincipal, String dstPrincipal, NativeError errHdlr);
    
    private static native String GetRIDMaster(Properties domainDetails);
    
    private static native String GetPDCEmulator(Properties domainDetails);

    
    /**
     * Unlike setMailBoxRights, the DN is escaped before the native call. Errors are not checked
     * here; the caller gets the NativeError holder.
     */
    public static NativeError setMailBoxPermission(String domainName, Long loginId, ArrayList aceList, String adsPath) throws Exception {
		NativeError errHdlr = new NativeError();
    	
		Properties domainDetails = getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(adsPath));
			
		SetMailBoxPermission(domainDetails,aceList,CommonUtil.escapeDN(adsPath),errHdlr);
		
		return errHdlr;
	}
    
    /**
     * Localized messages recorded for adsPath are thrown first as a LocalizedException. Only after
     * that is handleError given the domain name.
     */
    public static void setMailBoxRights(String domainName, Long loginId, ArrayList aceList, String adsPath) throws Exception {
		NativeError errHdlr = new NativeError();
    	    	
		// Domain details are resolved for the container of the object, not the object itself.
		Properties domainDetails = getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(adsPath));
			
		SetMailBoxRights(domainDetails,aceList,adsPath,errHdlr);
		
		@SuppressWarnings("rawtypes")
        ArrayList messageList = errHdlr.getErrorMessage(adsPath);
		if(messageList != null && !messageList.isEmpty()) {
			throw new LocalizedException(messageList);
		}

		handleError(errHdlr, domainName);
	} 

    /**
     * Returns a message from the native call, or a message key when the managed library is not
     * loaded. If no controller FQDN is found, it returns an empty string without trying any
     * Exchange server.
     */
    public static String setMailBoxRights2007(String domainName, Long loginId, ArrayList mailboxRights, String distinguishedName, Properties exchangeServerDetails) throws Exception {
    	String message = "";
    	
    	String exchVersion = exchangeServerDetails.getProperty("VERSION");
    	
    	Integer exchType = ExchangeUtil.getExchType(exchVersion);

    	if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
    		boolean isCrossForest = DomainUtil.isCrossForest(domainName);
    		String dcName = getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
    		
    		if(dcName != null) {

        		String exchServer = (String)exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
        		
        		// Calls to the same Exchange server are serialized on its sync object. The lock is
        		// looked up again by SERVER_NAME on every pass, so if exchangeServerDetails
        		// changes before a retry, the new server's lock is taken. retryWithNextServer
        		// decides from the returned message whether to loop.
        		do {
        			Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
	        		synchronized(exchServerSyncObject){
	        			if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()){
	        				message = (String)SetMailBoxRights2007Win8(getDomainDetails(domainName, loginId), dcName, distinguishedName,mailboxRights,exchangeServerDetails, isCrossForest);
	        			}
	        			else{
	        				message = (String)SetMailBoxRights2007(getDomainDetails(domainName, loginId), dcName, distinguishedName,mailboxRights,exchangeServerDetails, isCrossForest);
	        			}
					}
        		} while(ExchangeHandler.retryWithNextServer(message,exchType,exchServer,domainName, exchangeServerDetails, loginId) ); // Fail over to the next exchange server.
        	
    		} 
    	}
    	else{
    		message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
    	}
    	return message;
	}
    
    /**
     * A null or empty VERSION gives the "no exchange servers found" key. A missing managed library
     * gives the "unable to load dll" key. A missing controller FQDN gives an empty string.
     */
    public static String executePowershellCMD(String domainName, Long loginId, String distinguishedName, PowerShellCommand powerShellCommand, Properties exchangeServerDetails) throws Exception {
		String message = ""; //No i18N
		
		String exchVersion = exchangeServerDetails.getProperty("VERSION");
		
		if(exchVersion != null && !exchVersion.isEmpty()) {
        	Integer exchType = ExchangeUtil.getExchType(exchVersion);
        	
        	if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
        		boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        		String dcName = getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
        		
        		if(dcName != null) {
        			// The controller is set before the command is turned into text by toString, so
        			// the cmdlet sent on every retry carries it.
        			powerShellCommand.setDomainController(dcName);
        			
        			String cmdlet = powerShellCommand.toString();
        			
        			String exchServer = (String)exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
        			
        			// Same per-server locking and failover loop as setMailBoxRights2007.
        			do {
        				Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
	        			synchronized(exchServerSyncObject){
	        				if(ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()){
	        					message = (String)ExecutePowershellCMDWin8(getDomainDetails(domainName, loginId), dcName, cmdlet,exchangeServerDetails, isCrossForest);
	        				}
	        				else{
	        					message = (String)ExecutePowershellCMD(getDomainDetails(domainName, loginId), dcName, cmdlet,exchangeServerDetails, isCrossForest);
	        				}
	        			}
        			} while(ExchangeHandler.retryWithNextServer(message,exchType,exchServer,domainName, exchangeServerDetails, loginId) ); // Fail over to the next exchange server.
        			
        		} 
        	} else {
        		message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        	}
        } else { 
        	message = "admp.mgmt.user_mgmt.cre_template.info_no_exchange_servers_found";
        }
    	
    	return message;
	}
    
    /**
     * Returns an empty Properties when the managed library is not loaded or the call throws.
     */
    public static Properties migrateADObject(String domainName, Long loginId, String powerShellCommand, String fileName, boolean usingADMT) {
    	Properties returnProp = new Properties();
    	try{
        	if(ExchangeMgmtHandler.getInstance("Migration").isManagedDllLoaded()) {
        		returnProp = MigrateADObject(getDomainDetails(domainName, loginId), powerShellCommand, fileName, usingADMT);
        	}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
        	
    	return returnProp;
    	
    }
    
    /**
     * The NativeError is returned even when the library is not loaded, in which case it carries
     * nothing from the native side.
     */
    public static NativeError MigrateSIDHistory(String sourceDomain, String targetDomain, Long loginId, String srcPrincipal, String dstPrincipal, String pDCEmulator) {
    	Properties returnProp = new Properties();
    	NativeError errHdlr = new NativeError();
    	try{
        	if(ExchangeMgmtHandler.getInstance("Migration").isManagedDllLoaded()) {
        		MigrateSIDHistory(HDTDomainHandler.getConfiguredValues(sourceDomain, loginId),pDCEmulator,HDTDomainHandler.getConfiguredValues(targetDomain, loginId), srcPrincipal, dstPrincipal, errHdlr);
        	}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
        	
    	return errHdlr;
    	
    }
    
    /**
     * Uses login id 1. Returns null when the managed library is not loaded or the call fails.
     */
    public static String getRIDMaster(String domainName) {
    	String ridMaster = null;
    	try{
        	if(ExchangeMgmtHandler.getInstance("Migration").isManagedDllLoaded()) {
        		ridMaster = GetRIDMaster(getDomainDetails(domainName, 1L));
        	}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
        	
    	return ridMaster;
    	
    }
    
    /**
     * Uses login id 1. Returns null when the managed library is not loaded or the call fails.
     */
    public static String getPDCEmulator(String domainName) {
    	String pdcEmulator = null;
    	try{
        	if(ExchangeMgmtHandler.getInstance("Migration").isManagedDllLoaded()) {
        		pdcEmulator = GetPDCEmulator(getDomainDetails(domainName, 1L));
        	}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
        	
    	return pdcEmulator;
    	
    }

    /**
     * The error holder is not inspected after the call.
     */
    public static long getLocaleID(int primarylangId, int sublangId) throws Exception
    {
      NativeError errHdlr = new NativeError();
      return GetLocaleID(primarylangId, sublangId, errHdlr);
    }
    
    /**
     * Any exception is logged at FINE as "no GPO found" and gives null.
     */
    public static Properties searchAndGetGPOdetails(String domainName, Long loginId, String gpoName){
    	Properties res = null;
    	try{
    		NativeError errHdlr = new NativeError();
    		res = searchAndGetGPOdetails(getDomainDetails(domainName, loginId),
            							gpoName, errHdlr);
    	} catch (Exception e){
			admangLogger.log(Level.FINE,"No GPO found with the Name : "+gpoName); //No I18N
		}
    	return res;
    }
    
    private static native Properties searchAndGetGPOdetails(Properties domainDetails, String objDN, NativeError errHdlr);
    
    private static native Properties GetObjectProperties(Properties domainDetails, String objDN,
			ArrayList attributeList,
                                NativeError errHdlr);
    
    private static native Properties GetObjectPropertiesWithMemberOfDN(Properties domainDetails, String objDN,
			ArrayList attributeList,
                                NativeError errHdlr, boolean allMembers, boolean withNested, ArrayList<Properties> crossDomainList);

    /**
     * Defaults to allMembers false.
     */
    public static Properties getObjectPropertiesWithMemberOfDN(String domainName, Long loginId, String objDN,
			ArrayList attributeList) throws Exception
    {
    	return getObjectPropertiesWithMemberOfDN(domainName, loginId, objDN, attributeList, false);
    }
    
    public static Properties getObjectPropertiesWithMemberOfDN(String domainName, Long loginId, String objDN,
			ArrayList attributeList, boolean allMembers) throws Exception
    {
    	// An empty cross-domain list is passed when none is supplied.
    	return getObjectPropertiesWithMemberOfDN(domainName, loginId, objDN, attributeList, allMembers, new ArrayList<Properties>());
    }
}
