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
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import java.util.Hashtable;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import java.util.HashSet;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.replication.NativeLingeringObjectDetails;
import java.sql.Timestamp;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.List;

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
      String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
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
	        				message = SetMailBoxRights2007Win8(getDomainDetails(domainName, loginId), dcName, distinguishedName,mailboxRights,exchangeServerDetails, isCrossForest);
	        			}
	        			else{
	        				message = SetMailBoxRights2007(getDomainDetails(domainName, loginId), dcName, distinguishedName,mailboxRights,exchangeServerDetails, isCrossForest);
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
	        					message = ExecutePowershellCMDWin8(getDomainDetails(domainName, loginId), dcName, cmdlet,exchangeServerDetails, isCrossForest);
	        				}
	        				else{
	        					message = ExecutePowershellCMD(getDomainDetails(domainName, loginId), dcName, cmdlet,exchangeServerDetails, isCrossForest);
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

    //-------------------SEARCH FUNCTIONS--------------------//
    
    //Searches only in the specified Domain Controller.
    public static void getSearchObjects(Properties domainDetails, String distinguishedName, String dcName,
            String searchString, ArrayList attributeList, NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetSearchObjects(domainDetails, CommonUtil.escapeDN(distinguishedName), dcName, searchString, attributeList, listener, errHdlr);
        // Errors are looked up under the DOMAIN_NAME property of the passed details.
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        handleError(errHdlr, domainName);
    }

    //Gets the real last logon of the given users from the specified Domain Controller.
    public static void getSearchObjects(Properties domainDetails, String distinguishedName, String dcName, ArrayList userList
    , ArrayList attributeList, NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        // Same flow as the search above, but the native call works from the given user list.
        GetRealLastLogon(domainDetails, CommonUtil.escapeDN(distinguishedName), dcName, userList, attributeList, listener, errHdlr);
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        handleError(errHdlr, domainName);
    }

    public static Properties getObjectPropertiesWithMemberOfDN(String domainName, Long loginID, String distinguishedName,
        ArrayList attributeList, boolean isFSMORequired, ArrayList<Properties> exclusionsList) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetObjectPropertiesWithMemberOfDN(getDomainDetails(domainName, loginID), CommonUtil.escapeDN(distinguishedName), attributeList, errHdlr, false,
            isFSMORequired, exclusionsList);
        
        // The fifth native argument is always false here.
        if(errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        
        return returnprop;
    }

    public static Properties getObjectProperties(String domainName, Long loginID, String distinguishedName, ArrayList attributeList ) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetObjectProperties(getDomainDetails(domainName, loginID), CommonUtil.escapeDN(distinguishedName), attributeList, errHdlr);
        
        if(errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        return returnprop;
    }

    private static native Properties GetObjectPropertiesFromSid(Properties domainDetails, String sid, NativeError errHdlr);

    public static Properties getObjectPropertiesFromSid(String domainName, Long loginId, String sid) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetObjectPropertiesFromSid(getDomainDetails(domainName, loginId), sid, errHdlr);

        if (errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        return returnprop;
    }

    private static native Properties GetObjectFromGUID(Properties domainDetails, String guid, ArrayList attributeList, NativeError errHdlr);

    /**
     * Function used to get the Properties of the object using GUID
     * 
     * @param domainName
     * @param loginID
     * @param guid
     * @param attributeList
     * @return
     * @throws Exception
     */
    public static Properties getObjectFromGUID(String domainName, Long loginID, String guid, ArrayList attributeList) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetObjectFromGUID(getDomainDetails(domainName, loginID), guid, attributeList, errHdlr);

        if (errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        return returnprop;
    }

    private static native Properties GetGroupsForUser(Properties domainDetails, ArrayList sidsList, NativeError errHdlr);

    public static Properties getGroupsForUser(String domainName, Long loginId, ArrayList sidsList) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetGroupsForUser(getDomainDetails(domainName, loginId), sidsList, errHdlr);

        if (errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        return returnprop;
    }

    //----------------END SEARCH FUNCTIONS------------------------------//

    
    //------------------DOMAIN DETAILS FUNCTIONS-----------------------//
    
    //Method used to Cach the Details of the client vaild Domains.
    public static void getValidDomains() throws Exception
    {
        GetValidDomains();
    }

    //Get the User domain Details to pass to the native functions
    public static Properties getDomainDetails(String domainName,Long loginId) throws Exception
    {
        return getDomainDetails(domainName,loginId,null);
    }

    //Get the User domain Details to pass to the native functions
    public static Properties getDomainDetails(String domainName,Long loginId,String oUName) throws Exception
    {
        Properties domainDetails = null;

        domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
        
        // A null or empty OU leaves the configured values unchanged. With an OU, its DC list
        // replaces DOMAIN_CONTROLLER_LIST, but only when that list has at least one entry.
        if(oUName != null && !oUName.equals(""))
        {
    		ArrayList nativeDCList = OUUtil.getOUBasedDCList(oUName,domainName);
    		if(nativeDCList != null && nativeDCList.size() > 0)
    		{
    			domainDetails.put("DOMAIN_CONTROLLER_LIST",nativeDCList);
    		}
        }
        return  domainDetails;
    }

    //---------------------------------------------------------------------------------//
    
    //Get Sids of Users,Computer and Contact Names Cast with a Native Listener
    public static void searchSIDs(String domainName,Long loginId,String container, String searchString, NativeListener listener)
    {
        try{
            // Errors recorded by the native search are not read here, and exceptions are only
            // printed. The caller learns of a failure only through what the listener receives.
            NativeError errHdlr = new NativeError();
            SearchSIDs(getDomainDetails(domainName,loginId), container, searchString, listener, errHdlr);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static native void GetUser(Properties domainDetails, String DistinguishedName, ArrayList attributeList,
            String filerString, NativeListener listener, NativeError errHdlr);

    //Get User Search,Cast with a NativeListener   
    public static void getUser(String domainName,Long loginId,String distinguishedName, ArrayList attributeList,
    String searchString, NativeListener listener)
    {
        try{
            // Same handling as searchSIDs: native errors are not read and exceptions are only
            // printed.
            NativeError errHdlr = new NativeError();
            GetUser(getDomainDetails(domainName,loginId), CommonUtil.escapeDN(distinguishedName), attributeList, searchString, listener, errHdlr);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------
    
    //Get Objects Search Cast with a NativeListener
    public static void getObjects(String domainName,Long loginId,String distinguishedName, ArrayList attributeList,
        String searchString, NativeListener listener) throws Exception
    {  
            // The DN is passed unescaped because the Properties overload escapes it. Escaping it
            // here too would escape it twice.
            getObjects(getDomainDetails(domainName,loginId), distinguishedName, attributeList, searchString, listener); 
    }

    //Get Objects Search Cast with a NativeListener using Domain Details
    private static native ArrayList GetObjectsWithListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
                                                       String searchString, NativeListener listener, NativeError errHdlr);

    //Get Objects Search Cast with a NativeListener using Domain Details
    public static ArrayList GetObjectsWithListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
                                                       String searchString, NativeListener listener) throws Exception
    {
    	NativeError errHdlr = new NativeError();
    	// This DN reaches native code as given. The other wrappers that take a DN pass it through
    	// CommonUtil.escapeDN first.
    	return GetObjectsWithListener(domainDetails,distinguishedName,attributeList,searchString,listener,errHdlr);
    }

//Get Objects Search Cast with a NativeListener using Domain Details
private static native void GetObjects(Properties domainDetails,String distinguishedName, ArrayList attributeList,
                                                   String searchString, NativeListener listener, NativeError errHdlr);

//Get Objects Search Cast with a NativeListener using Domain Details
    public static void getObjects(Properties domainDetails,String distinguishedName, ArrayList attributeList,
        String searchString, NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetObjects(domainDetails, CommonUtil.escapeDN(distinguishedName), attributeList, searchString, listener, errHdlr);
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        // The listener gets this domain's error, which is null when there was none, before
        // handleError runs on the same handler.
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    //Search in the given Domain Controller
    private static native void GetSearchObjects(Properties domainDetails, String distinguishedName, String dcName,
            String searchString, ArrayList attributeList, NativeListener listener, NativeError errHdlr);

    //Real last logon of the given users from the given Domain Controller
    private static native void GetRealLastLogon(Properties domainDetails, String distinguishedName, String dcName,
            ArrayList userList, ArrayList attributeList, NativeListener listener, NativeError errHdlr);

  //Get Deleted Objects Search Cast with a NativeListener
    
        public static void getDeletedObjects(String domainName,Long loginId,  ArrayList attributeList,
        		String searchString, NativeListener listener) throws Exception
    {
        
    	NativeError errHdlr = new NativeError();
    	GetDeletedObjects(getDomainDetails(domainName,loginId), attributeList, searchString, listener, errHdlr);
    	// Errors are looked up under the caller's domainName, not under a property of the details.
    	handleError(errHdlr, domainName);
    }

    //              Deleted Objects Search Cast with a NativeListener
    private static native void GetDeletedObjects(Properties domainDetails, ArrayList attributeList, String searchString,
            NativeListener listener, NativeError errHdlr);

    //Get Objects Search Cast with a NativeListener without Using NativeListener
    public static ArrayList getObjectsWithOutListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
            String searchString)
    {
    	NativeError errHdlr = new NativeError();
    	return getObjectsWithOutListener(domainDetails,distinguishedName,attributeList,searchString,errHdlr);
    }

    //Get Objects Search Cast with a NativeListener without Using NativeListener
    public static ArrayList getObjectsWithOutListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
            String searchString,NativeError errHdlr)
    {
        // Returns null if anything throws, including a null attributeList. Native errors stay in
        // the given errHdlr for the caller to read.
        ArrayList arr =null;
        try{
            // These two attributes are added to the caller's own list, so the caller sees them
            // afterwards. The contains checks keep repeated calls from adding them twice.
            if(!attributeList.contains("dLMemSubmitPerms"))
            {
                attributeList.add("dLMemSubmitPerms");
            }
            if(!attributeList.contains("dLMemRejectPerms"))
            {
                attributeList.add("dLMemRejectPerms");
            }
            arr  = GetObjectsWithOutListener(domainDetails,CommonUtil.escapeDN(distinguishedName),attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    //Get Objects Search Cast with a NativeListener without Using NativeListener
    public static ArrayList getObjectsWOListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
    String searchString)
    {
        // Same search as getObjectsWithOutListener, but the attribute list is used unchanged.
        // Returns null if anything throws.
        ArrayList arr =null;
        try{
            NativeError errHdlr = new NativeError();
            arr  = GetObjectsWithOutListener(domainDetails,CommonUtil.escapeDN(distinguishedName),attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    //Get Objects using DN Search Cast with a NativeListener without Using NativeListener from GC
    public static ArrayList getObjectsWithOutListenerFromGCUsingDN(Properties domainDetails,String distinguishedName, ArrayList attributeList,
    String searchString)
    {
        ArrayList arr =null;
        try{
            NativeError errHdlr = new NativeError();
            arr  = GetObjectsWithOutListenerFromGCUsingDN(domainDetails,CommonUtil.escapeDN(distinguishedName),attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    //Get Objects Search Cast with a NativeListener without Using NativeListener from GC
    public static ArrayList getObjectsWithOutListenerFromGC(Properties domainDetails,String distinguishedName, ArrayList attributeList,
    String searchString)
    {
        ArrayList arr =null;
        try{
            NativeError errHdlr = new NativeError();
            arr  = GetObjectsWithOutListenerFromGC(domainDetails,CommonUtil.escapeDN(distinguishedName),attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    //              Deleted Objects Search Cast with a NativeListener
    public static ArrayList getDeletedObjectsWithOutListener(Properties domainDetails,ArrayList attributeList,
            String searchString)
    {
        ArrayList arr =null;
        try{
            NativeError errHdlr = new NativeError();
            arr  = GetDeletedObjectsWithOutListener(domainDetails,attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    //Get Objects Search Cast with a NativeListener without Using NativeListener from GC
    private static native ArrayList GetObjectsWithOutListenerFromGC(Properties domainDetails,String distinguishedName, ArrayList attributeList,
            String searchString,NativeError errHdlr);

    //Get Objects Search Cast with a NativeListener without Using NativeListener
    private static native ArrayList GetObjectsWithOutListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
                                                           String searchString,NativeError errHdlr);

    //--------------------------
    public static ArrayList getOUs(String domainName,Long loginId)
    {
        // The list starts empty, so a failure before the native call returns an empty list rather
        // than null. Errors collected in errHdlr are not read.
        ArrayList arr =new ArrayList();
        try{
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,loginId);
            arr = GetOUs(p,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    //------------------------
    
    public static ArrayList getGCs(String domainName)
    {
        ArrayList arr =new ArrayList();
        try{
            NativeError errHdlr = new NativeError();
            // Uses a fixed login id rather than one from the caller. getGCList and getTrustDetails
            // use CommonUtil.ADMIN_LOGIN_ID instead.
            Properties p = getDomainDetails(domainName, Long.valueOf(1L));
            arr = GetGCs(p,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    public static ArrayList getGCList(String domainName,ArrayList dcList)
    {
        ArrayList arr =new ArrayList();
        try{
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,CommonUtil.ADMIN_LOGIN_ID);
            arr = GetGCList(p,dcList,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    public static ArrayList getTrustDetails(String domainName)
    {
        ArrayList arr =new ArrayList();
        try{
            NativeError errHdlr = new NativeError();
            arr = GetTrustDetails(getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID),errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Get the Nearest GC of a Given Forest in Multi-Forest Envoirment
     * @param domainName 
     * @param loginId 
     * @param forestName Forest Name
     * @return
     */
    public static String getNearestGC(String domainName,Long loginId ,String forestName)
    {
        // Stays null when no GC is found or when any step throws.
        String nearestGC = null;
        
        try{
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            nearestGC = GetNearestGC(domainDetails,forestName,errHdlr);
            
            //Strip the leading "\\" of the GC name
            if(nearestGC != null && nearestGC.startsWith("\\\\"))
            {
                nearestGC = nearestGC.substring(2);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return nearestGC;
    }

    //---------- For CountPanel-----------------//
    
    //     Get the count of the objects matching the filter
    public static int getCount(String defaultNamingContext,String domainName,Long loginID,String searchString)
    {
        return getCount(defaultNamingContext, domainName, loginID, searchString, null);
    }

    //     Get the count of the objects matching the filter
    public static int getCount(String defaultNamingContext,String domainName,Long loginID,String searchString, HashMap errorData)
    {
        int   count = 0;
        try{
            // A null naming context is replaced by the domain's default naming context.
            if(defaultNamingContext == null)
            {
                defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            }
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,loginID);
            count = GetCount(p,defaultNamingContext,searchString,errHdlr);
          //---For Error in Particular Domain---//
          if(errHdlr.getError(domainName) != null)
          {
              count = -1;
              if(errorData != null)
              {
                  Hashtable errorHash = errHdlr.getError(domainName);
                  errorData.put("ERROR_CODE",errorHash.get("ERROR_CODE"));
                  errorData.put("ERROR_MESSAGE",errorHash.get("ERROR_MESSAGE"));
              }
          }
          //---Domain Error ended---//
        }
        catch(Exception e)
        {
            e.printStackTrace();
            count = -1;
        }
        return count;
    }

    //   Processing Object one level Only
    public static int getOneLevelCount(String defaultNamingContext, String domainName,Long loginID, String searchString)
    {
        return getOneLevelCount(defaultNamingContext, domainName, loginID, searchString, null);
    }

    //   Processing Object one level Only
    public static int getOneLevelCount(String defaultNamingContext, String domainName,Long loginID, String searchString, HashMap errorData)
    {
        int count = 0;
        try{   
            if(defaultNamingContext == null)
            {
                defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            }
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,loginID);
            count = GetOneLevelCount(p,defaultNamingContext,searchString,errHdlr);
        //---For Error in Particular Domain---//
        if(errHdlr.getError(domainName) != null)
        {
            count = -1;
            if(errorData != null)
            { 
                Hashtable errorHash = errHdlr.getError(domainName);
                errorData.put("ERROR_CODE",errorHash.get("ERROR_CODE"));
                errorData.put("ERROR_MESSAGE",errorHash.get("ERROR_MESSAGE"));
            }
        }
        //---Domain Error ended---//             
        }
        catch(Exception e)
        {
            e.printStackTrace();
            count = -1;
        }
        return count;
    }

    //----------------------//
    //     Get the  NoOfChanges
    public static ArrayList getMultiDCCount(Properties domainDetails,String defaultNamingContext,String dcName,String searchString) throws Exception
    {
        return getMultiDCCount(domainDetails, defaultNamingContext, dcName, searchString, false, null);
    }

    //     Get the  NoOfChanges
    public static ArrayList getMultiDCCount(Properties domainDetails,String defaultNamingContext,String dcName,String searchString, boolean isOneLevel, HashMap errorData)
    throws Exception
    {
        ArrayList guidList = null;
        try{
        
            NativeError errHdlr = new NativeError();
            guidList = GetMultiDCCount(domainDetails,defaultNamingContext,dcName,searchString, isOneLevel, errHdlr);
          //---For Error in Particular Domain---//
          String domainName = (String)domainDetails.get("DOMAIN_NAME");
        // On an error for this domain the GUID list is dropped and null is returned, the same as
        // on any exception. Although the method declares Exception, every exception ends in the
        // catch below.
        if(errHdlr.getError(domainName) != null)
        {
            guidList = null;
            if(errorData != null)
            {
                Hashtable errorHash = errHdlr.getError(domainName);
                errorData.put("ERROR_CODE",errorHash.get("ERROR_CODE"));
                errorData.put("ERROR_MESSAGE",errorHash.get("ERROR_MESSAGE"));
            }
        }
          //---Domain Error ended---//  
        }
        catch(Exception e)
        {
            e.printStackTrace();
            guidList = null;
        }
        return guidList;
    }

    //---------------------- For CountPanel Ended----------//
    
    // ---------------------- DeletedObjectCount
    
    //     Get the count of the recently deleted objects
    public static int getRecentlyDeletedObjectCount(String defaultNamingContext,String domainName,Long loginID,String searchString,
        String objectClass, HashMap errorData) throws Exception
    {
        int   count = 0;
       
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,loginID);
            count = GetRecentlyDeletedObjectCount(p,defaultNamingContext,searchString, objectClass, errHdlr);
          //---For Error in Particular Domain---//
          if(errHdlr.getError(domainName) != null)
          {
              count = -1;
              if(errorData != null)
              {
                  Hashtable errorHash = errHdlr.getError(domainName);
                  errorData.put("ERROR_CODE",errorHash.get("ERROR_CODE"));
                  errorData.put("ERROR_MESSAGE",errorHash.get("ERROR_MESSAGE"));
              }
          }
          //---Domain Error ended---//
        
        return count;
    }

    /**
     * Checks if the login is authorized to perform the given action for the given domain.
     * @param domainName
     * @param loginId
     * @param actionId
     * @return boolean
     */
    public static boolean isAuthorizedForAction(String domainName, Long loginId, Long actionId)
    {
    	boolean isAuthorizedAction = false;
		// The technician is authorized when any one role assigned for this domain grants actionId.
		// With no roles the result is false. The loop keeps going after a match, which does not
		// change the result.
		ArrayList<Long> roleList = ADMPRoleHandler.getAssignedRolesForTechnician(loginId,domainName);
		//Check for each assigned role for the technician for the given domain if the given actionId exists.
		for(Long roleId : roleList)
		{
			HashSet<Long> actionList = ADMPRoleHandler.getRoleActions(roleId);
			if(actionList.contains(actionId))
			{
				isAuthorizedAction = true;
			}
		}
		return isAuthorizedAction;
    }

    /**
     * Checks if the login is authorized to add the fullGroupList
     * @param domainName
     * @param loginId
     * @param fullGroupList
     * @return boolean
     */
    public static boolean isAuthorizedToAddGroups(String domainName, Long loginId, ArrayList<String> fullGroupList)
    {
    	boolean isAuthorized = true;
		// The admin login skips every check, and an empty group list needs no permission at all.
		if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
		{
			if(!fullGroupList.isEmpty())
			{
				boolean isCheckActionAuthorized = isAuthorizedForAction(domainName, loginId, FcExecuteActionConstants.userCreationAddGrpActionId);
				if(isCheckActionAuthorized)
				{
					// Only additions are checked here, so an empty removal list is passed.
					isAuthorized = isAuthorizedGroupList(loginId, fullGroupList, new ArrayList<String>());
				}
				else
				{
					isAuthorized = false;
				}
			}
		}
    	return isAuthorized;
    }

    /**
     * Checks if the login is authorized to add/remove the group list 
     * @param domainName
     * @param loginId
     * @param groupList
     * @param tobeRemovedGroupList
     * @return boolean
     */
    public static boolean isAuthorizedToAddOrRemoveGroupList(String domainName, Long loginId, ArrayList<String> groupList, ArrayList<String> tobeRemovedGroupList)
    {
    	boolean isAuthorized = true;
    	if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
    	{
    		// Each direction needs its own action permission only when its list has entries. For
    		// example, removing groups without adding any needs just the remove action. Both
    		// checks must pass before the group rules are applied.
    		if(!groupList.isEmpty() || !tobeRemovedGroupList.isEmpty())
			{
    			boolean canAddGrp = true;
    			boolean canRmvGrp = true;
    			if(!groupList.isEmpty())
    			{
    				canAddGrp = isAuthorizedForAction(domainName, loginId, FcExecuteActionConstants.userModificationAddGrpActionId);
    			}
    			if(!tobeRemovedGroupList.isEmpty())
    			{
    				canRmvGrp = isAuthorizedForAction(domainName, loginId, FcExecuteActionConstants.userModificationRemGrpActionId);
    			}
    			if(canAddGrp && canRmvGrp)
				{
    				isAuthorized = isAuthorizedGroupList(loginId, groupList,tobeRemovedGroupList);
				}
    			else
    			{
    				isAuthorized = false;
    			}
			}
    	}
    	return isAuthorized;
    }

    /**
     * Checks if the login is authorized to add/remove the group list based on group attributes
     * @param loginId
     * @param groupList
     * @param tobeRemovedgroupList
     * @return boolean
     */
    public static boolean isAuthorizedGroupList(Long loginId, ArrayList<String> groupList, ArrayList<String> tobeRemovedgroupList)
    {
    	// Group rules match distinguished names as exact strings, since ArrayList.contains uses
    	// equals, so a DN that differs only in case or spacing counts as a different group.
    	boolean isValidGroupList = true;
    	boolean isValidToBeRemovedGroupList = true;
		ArrayList<String> grpListInclude = getObjectList("INCLUDE", loginId);
		ArrayList<String> grpListExclude = getObjectList("EXCLUDE", loginId);
		// An empty include list means no include rule applies. When it has entries, every group
		// being added or removed must appear in it.
		if(!grpListInclude.isEmpty())
		{

			if(!groupList.isEmpty())
			{
				isValidGroupList=isValidIncludeGroupSelection(grpListInclude, groupList);
			}
			if(!tobeRemovedgroupList.isEmpty())
			{
				isValidToBeRemovedGroupList=isValidIncludeGroupSelection(grpListInclude, tobeRemovedgroupList);
			}
			if(!isValidGroupList || !isValidToBeRemovedGroupList)
			{
				return false;
			}

		}
		// The exclude rule is checked after the include rule and separately from it, so a group
		// can pass the include list and still be refused here. An empty exclude list refuses
		// nothing.
		if(!grpListExclude.isEmpty())
		{

			if(!groupList.isEmpty())
			{
				isValidGroupList=isValidExcludeGroupSelection(grpListExclude, groupList);
			}
			if(!tobeRemovedgroupList.isEmpty())
			{
				isValidToBeRemovedGroupList=isValidExcludeGroupSelection(grpListExclude, tobeRemovedgroupList);
			}
			if(!isValidGroupList || !isValidToBeRemovedGroupList)
			{
				return false;
			}
		}
		return true;
    }

    /**
     * Checks if the Include group list of the login contains the given groups list
     * @param grpListInclude
     * @param groupList
     * @return boolean
     */
    private static boolean isValidIncludeGroupSelection(ArrayList<String> grpListInclude, ArrayList<String> groupList)
	{
		for(String group : groupList)
		{
			if(!grpListInclude.contains(group))
			{
				return false;
			}
		}
		return true;

	}

    /**
     * Checks if the exclude group list doesn't contain the given group list
     * @param grpListExclude
     * @param groupList
     * @return boolean
     */
    private static boolean isValidExcludeGroupSelection(ArrayList<String> grpListExclude, ArrayList<String> groupList)
	{
		for(String group : groupList)
		{
			if(grpListExclude.contains(group))
			{
				return false;
			}
		}
		return true;
	}

	 /**
     * Returns the group list based on the given object type
     * @param objectType
     * @param loginId
     * @return ArrayList
     */
    public static ArrayList<String> getObjectList(String objectType,Long loginId)
    {
    	// Collects the DISTINGUISHED_NAME of each entry under the "group" key of the delegation
    	// map for the given type. With no such key the list is empty, which isAuthorizedGroupList
    	// treats as no restriction.
    	HashMap objectList=ADMPUserHandler.getGroupDelegationMap(loginId, objectType, true);
    	ArrayList<String> delegatedList = new ArrayList<String>();
		if(objectList.get("group") !=null)
		{
			ArrayList list =(ArrayList) objectList.get("group");
			for(int i=0;i<list.size();i++)
			{
				HashMap hash = (HashMap)list.get(i);
				String grpName = (String) hash.get("DISTINGUISHED_NAME");
				delegatedList.add(grpName);
			}
			
		}
		return delegatedList;
	
    }

    public static int getRecentlyDeletedObjectCount(String defaultNamingContext,String domainName,String searchString,
            String objectClass) throws Exception
    {
       int   count = 0;
           
               NativeError errHdlr = new NativeError();
               // This overload uses a fixed login id instead of one from the caller. It tests
               // getErrorMessage rather than getError and returns -1 without error details.
               Properties p = getDomainDetails(domainName,Long.valueOf(1L));
               count = GetRecentlyDeletedObjectCount(p,defaultNamingContext,searchString, objectClass, errHdlr);
           
            if(errHdlr.getErrorMessage(domainName) != null)
            {
                count = -1;
            }
           return count;
    	
       
    }

    /**
     * Each declaration here is linked to the native library by its JNI name, which is built from
     * this package, the class name ADHandler and the method name. Renaming the method, class or
     * package still compiles, but the first call then fails with UnsatisfiedLinkError. Calling any
     * of these before the library that defines them is loaded into the JVM fails the same way.
     */
    private static native ArrayList GetObjectsWithOutListenerFromGCUsingDN(Properties mProps, String mc, ArrayList mvFilter, String mAttribute,  NativeError mError);

    private static native ArrayList GetDeletedObjectsWithOutListener(Properties mProps, ArrayList mvFilter, String mAttribute,  NativeError mError);

    /**
     * These methods are static, so the C functions receive the class reference and not an
     * instance. Making one non-static changes what the native side gets as its second argument.
     * Void methods like this one return nothing, so any result has to come back through the
     * objects passed in, such as the NativeListener or NativeError.
     */
    private static native void SearchSIDs(Properties mProps, String mc, String mDn,  NativeListener mListener, NativeError mError);

    private static native ArrayList GetOUs(Properties mProps, NativeError mError);

    private static native ArrayList GetGCs(Properties mProps, NativeError mError);

    private static native ArrayList GetGCList(Properties mProps, ArrayList mDomainList,  NativeError mError);

    private static native ArrayList GetTrustDetails(Properties mProps, NativeError mError);

    private static native String GetNearestGC(Properties mProps, String mc, NativeError mError);

    /**
     * The count is a Java int, so it can never exceed 2,147,483,647 whatever the directory holds.
     */
    private static native int GetCount(Properties mProps, String mc, String mDn,  NativeError mError);

    private static native int GetOneLevelCount(Properties mProps, String mc, String mDn,  NativeError mError);

    private static native ArrayList GetMultiDCCount(Properties mProps, String mc, String mDn, String mFilter, boolean isRecursive, NativeError mError);

    private static native int GetRecentlyDeletedObjectCount(Properties mProps, String mc, String mDn,  String mschemaGUID,  NativeError mError);

    /**
     * GetLogonHourReports is overloaded, so both of its native functions must use the long JNI
     * name that appends the encoded argument types. Adding, removing or retyping a parameter on
     * either overload changes that exported name, and the native function must be renamed to
     * match.
     */
    private static native void GetLogonHourReports(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, ArrayList mvAttributes, int mDays, NativeError mError);

    /**
     * This overload takes the Integer and Long wrappers, not int and long. The native side
     * therefore receives object references, which may be null, rather than primitive values.
     * Switching them to primitives changes the mangled name as well as how the native code reads
     * the values.
     */
    private static native void GetLogonHourReports(Integer mHour, Long mPwdLengh, Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, ArrayList mvAttributes, int mDays,  NativeError mError);

    private static native void GetRecentlyLoggedOnUsers(Properties mProps, String mc, String mDn, ArrayList mvFilter, String mFilter,  NativeListener mListener, NativeError mError);

    private static native void GetRecentlyExpiredUsers(Properties mProps, String mc, ArrayList mvFilter, String mFilter,  NativeListener mListener, NativeError mError);

    private static native void GetAccountExpiredUsers(Properties mProps, String mc, ArrayList mvFilter,  NativeListener mListener, NativeError mError);

    private static native void GetSoonToExpireUsers(Properties mProps, String mc, ArrayList mvFilter, String mFilter,  NativeListener mListener, NativeError mError);

    private static native void GetDisabledAccounts(Properties mProps, String mc, ArrayList mvFilter,  NativeListener mListener, NativeError mError);

    private static native void GetSmartCardEnabledUsers(Properties mProps, String mc, ArrayList mvFilter,  NativeListener mListener, NativeError mError);

    private static native void GetEnabledAccounts(Properties mProps, String mc, ArrayList mvFilter,  NativeListener mListener, NativeError mError);

    private static native void GetDialInAccessAllowedUsers(Properties mProps, String mc, ArrayList mvFilter,  NativeListener mListener, NativeError mError);

    private static native void GetDialInAccessDeniedUsers(Properties mProps, String mc, ArrayList mvFilter,  NativeListener mListener, NativeError mError);

    private static native void GetLockedOutAccounts(Properties mProps, String mc, ArrayList mvFilter, ArrayList attributes, long mLockTime, NativeListener mListener, NativeError mError);

    private static native void GetUsersWithMultiGroups(Properties mProps, String mc, ArrayList mvFilter,  NativeListener mListener,  NativeError mError);

    /**
     * The day window is a String here, while other reports take it as an int or a long. Each Java
     * type is part of that method's native signature, so the types cannot be unified on the Java
     * side alone.
     */
    private static native void GetInActiveUsers(Properties mProps,  String mc, String mDn, String mDays, ArrayList mvFilter,  NativeListener mListener, NativeError mError);

    private static native void GetUsersRealLastLogon(Properties mProps,  String mc, String mDN, ArrayList mvFilter, ArrayList attributes,  NativeListener mListener, NativeError mError);

    private static native void GetLogonRestrictionUsers(Properties mProps, String mc, String mDn, ArrayList mvFilter, NativeListener listener, NativeError mError);

    private static native void GetMustChangePwdUsers(Properties mProps,  String mc, ArrayList mvFilter,  NativeListener mListener, NativeError mError);

    private static native void GetGroupBasedUsers(Properties mProps, String mc, String mDn, ArrayList mvFilter, String mGroupDN, String mRID, NativeListener mListener,  NativeError mError);

    private static native void GetGroupListBasedUsers(Properties mProps, String mc, ArrayList mvDNs, ArrayList mvFilter, String mDomainSid, String mDomainGlobalCatlog, NativeListener mListener,  NativeError mError);

    private static native void GetUsersNotInGroup(Properties mProps, String mc, String mDn, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetComputersNotInGroup(Properties mProps, String mc, String mDn, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetUsersOfDomainUsersGroupOnly(Properties mProps,  String mc, ArrayList mvFilter,  NativeListener mListener, NativeError mError);

    private static native void GetGroupBasedMembers(Properties mProps, String mc, String mDn, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    /**
     * Both the source and target DC settings are Properties objects, so swapping them at a call
     * site compiles without complaint. The order must follow this declaration.
     */
    private static native void GetReplicationStatus(Properties mSouceDCProps,  ArrayList fsmoInfo,  Properties mTargetDCProps,  ArrayList mDcList,  NativeListener mListener, NativeError mError);

    /**
     * Generics are erased, so ArrayList<String> reaches the native side as a plain ArrayList, with
     * the same JNI signature as the raw lists elsewhere. The String element type is checked only
     * at Java call sites.
     */
    private static native void TriggerReplication(Properties mSouceDCProps, String mDNList, String mSourceGUID, ArrayList<String> mvTargetDCs, String mPartition, boolean pushReplication, NativeError mError);

    private static native void SyncDCTime(Properties mSouceDCProps, String mDNList, int mOffSet, NativeError mError);

    private static native void GetObjectReplicationStatus(Properties mSouceDCProps, ArrayList mDNListToCheck, ArrayList mTargetDCs, ArrayList mDcList, NativeListener mListener, NativeError mError);

    private static native void TriggerLingeringObjects(Properties mProps, ArrayList mDnList, NativeError mError);

    private static native void GetLingeringObjectCompletionStatus(Properties mProps, NativeLingeringObjectDetails mLingeringObjectProps, NativeError mError);

    private static native void GetLingeringObjects(Properties mProps, NativeLingeringObjectDetails objectDetails, NativeError mError);

    private static native void DeleteLingeringObject(Properties mRemovingDCProps, String mPartition, String mGUID, NativeError mError);

    private static native void GetOMAEnabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetOMADisabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetOWADisabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetOWAEnabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetAllGroups(Properties mProps, String mc, ArrayList mvFilter, boolean isDistributedGroup, NativeListener mListener, NativeError mError);

    private static native void GetMailEnabledGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetPwdNeverExpireUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetPwdNeverExpireUsersForW2K8(Properties mProps, String mc, ArrayList mvFilter, ArrayList attributes, int mDays, NativeListener mListener,  NativeError mError);

    private static native int GetPwdNeverExpireCountForW2K8(Properties mProps, String mc, boolean isGroupUsersEnaled, ArrayList mRidList, int mDays, NativeError mError);

    private static native void GetNeverLoggedInUsers(Properties mProps, String mc, String mDn, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetForwardToBasedUsers(Properties mProps, String mc, String mDn, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithoutDefaultStorageLimit(Properties mProps, String mc,ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetRecentlyDeletedUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetRecentlyModifiedUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mDays, NativeError mError);

    private static native void GetRecentlyCreatedUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mPredefinedDays, NativeError mError);

    /**
     * mPredefinedDays and daysCount are long here, but the day values in GetRecentlyCreatedUsers
     * and GetRecentlyBadLoginUsers are Strings. Each of these types is fixed by the native
     * signature of its own method.
     */
    private static native void GetSoonToPasswordExpireUsers(Properties mProps, String mc, long mPredefinedDays, long daysCount, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetSoonToPasswordExpireUsersForW2K8(Properties mProps, String mc, ArrayList mvFilter, ArrayList mAdGroups,long mPredefinedDays, long daysCount, NativeListener mListener,  NativeError mError);

    private static native int GetSoonToPasswordExpireCountForW2K8(Properties mProps, String mc, boolean isFineGrainedEnabled, ArrayList mRidList, long mPredefinedDays, long daysCount , String attribute, NativeError mError);

    private static native void GetPasswordExpiredUsers(Properties mProps, String mc, long daysCount, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetPasswordExpiredUsersForW2K8(Properties mProps, String mc, ArrayList mvFilter, ArrayList mAdGroups, long daysCount, NativeListener mListener,  NativeError mError);

    private static native int GetPasswordExpiredCountForW2K8(Properties mProps, String mc, boolean isFineGrainedEnabled, ArrayList mRidList, long daysCount , String attribute,  NativeError mError);

    private static native void GetUsersWithScopeBasedGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mDn, String dmRid,  NativeError mError);

    private static native void GetUsersWithDistributionGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithSecurityGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithEmptyAttributes(Properties mProps, String mc, String mAttr, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithFilter(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mLdapQuery,  NativeError mError);

    private static native void GetUsersWithPhoto(Properties mProps, String mc, ArrayList mvFilter, String mDn, NativeListener mListener,  NativeError mError);

    private static native void GetManagerBasedUsers(Properties mProps, String mc, String mID, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUnManagedUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetAllManagerUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetAccountNeverExpiredUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithScriptPath(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithoutScriptPath(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetPOP3DisabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetPOP3EnabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetIMAP4DisabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetIMAP4EnabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetSyncEnabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetSyncDisabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithDefaultSendingLimit(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithRestrictedSendingLimit(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithDefaultReceivingLimit(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithRestrictedReceivingLimit(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithMessageRestrictions(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithoutMessageRestrictions(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithDefaultStorageLimit(Properties mProps, String mc,ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersHideFromExchAddresslist(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithDefaultRecipLimit(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetUsersWithRestrictedRecipLimit(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetProxyAddressBasedUsers(Properties mProps, String mc, String proxyAddress, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetProxyAddressBasedGroups(Properties mProps, String mc, String proxyAddress, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetMailEnabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    private static native void GetMailBoxEnabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    /**
     * In most declarations the NativeError is the last parameter, but here it comes before the
     * trailing boolean. The native side reads arguments by position, so the Java order must match
     * the C prototype exactly. Reordering on one side only shifts every later argument.
     */
    private static native void GetLyncEnabledUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,  NativeError mError, boolean isGroupUsersEnabled);

    private static native void GetUsersWithoutMailBox(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetRecentlyBadLoginUsers(Properties mProps, String mc,String mDn, String mPredefinedDays, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetRecentlyPwdChangedUsers(Properties mProps, String mc, String mDn, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetRecentlyPwdUnChangedUsers(Properties mProps,String mc, String mDn, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetPwdNotRequiredUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetCannotChangPwdUsers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetAllPrinters(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetScopeBasedGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener,String mDn, String mRid, NativeError mError);

    private static native void GetDistributionGroups(Properties mProps, String mc, ArrayList mvFilter,boolean isMemberAttributePresent, NativeListener mListener, NativeError mError);

    private static native void GetSecurityGroups(Properties mProps, String mc, ArrayList mvFilter,boolean isMemberAttributePresent, NativeListener mListener, NativeError mError);

    private static native void GetEmptyGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetManagedGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetUnManagedGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    /**
     * Unlike most report methods, this one takes a listener and also returns a list.
     */
    private static native ArrayList GetTopBigGroups(Properties mProps, String mc, int limit, ArrayList mvFilter, NativeListener mListener,  NativeError mError);

    /**
     * As in GetLyncEnabledUsers, mError is not the last parameter; the boolean follows it.
     */
    private static native void GetNestedGroups(Properties mProps, String mc,  ArrayList mvFilter, NativeListener mListener,  String dm, NativeError mError, boolean isMemberAttributePresent);

    private static native ArrayList GetGroups(Properties props, ArrayList filter, NativeError err);

    private static native void GetRecentlyCreatedGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mPredefinedDays, NativeError mError);

    private static native void GetRecentlyDeletedGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetRecentlyModifiedGroups(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mDays, NativeError mError);

    private static native void GetInActiveObjects(Properties mProps, String mc,String mDN, String mDays, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetInActiveComputers(Properties mProps, String mc,String mDN, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetActiveComputers(Properties mProps, String mc,String mDN, String mDays, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetTrustedObjects(Properties mProps, String mc,  ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetDisabledObjects(Properties mProps, String mc,  ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetEnabledObjects(Properties mProps, String mc,  ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetComputerObjects(Properties mProps, String mc,  ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetBitlockerObjects(Properties mProps, String mc,  ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetDomainControllerObjects(Properties mProps, String mc,  ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetRecentlyModifiedComputers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mDays, NativeError mError);

    private static native void GetRecentlyCreatedComputers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mCreatedDays, NativeError mError);

    private static native void GetRecentlyDeletedComputers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetOSBasedComputers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mOS, String mServicePack, NativeError mError);

    private static native void GetManagedComputers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetUnManagedComputers(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetAllComputers(Properties mProps, String mc, String mDn, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetComputersOfDuplicateAttributes(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetComputersBasedOnBitlockerStatus(Properties mProps, String mc, ArrayList mvFilter, boolean mBitLockerStatus, NativeListener mListener,  NativeError mError);

    private static native void GetAllOUs(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetEmptyOUs(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetUserObjectsOU(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetComputerObjectsOU(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    private static native void GetRecentlyCreatedOUs(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mPredefinedDays, NativeError mError);

    private static native void GetRecentlyModifiedOUs(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, String mPredefinedDays, NativeError mError);

    private static native void GetFilesOverFullControl(Properties mProps, String mc, String mDirPath, ArrayList mvFilter, NativeListener mListener, NativeError mError);

    /**
     * This call takes eleven arguments. mvFilter and mTargetFilter are both ArrayList, and mProps
     * and mEntryProp are both Properties, so swapping either pair compiles without error.
     */
    private static native void GetFilesOverAnyControl(Properties mProps, String mc, String mDirPath, ArrayList mvFilter, ArrayList mTargetFilter, String mTrusteeFilter, int mDirScope, boolean mFlatView, Properties mEntryProp, NativeListener mListener, NativeError mError);

    private static native void GetNonInheritableFiles(Properties mProps, String mc, ArrayList mvFilter, boolean mFlatView, NativeListener mListener, NativeError mError);

    private static native Properties GetMemberOfForTrustee(Properties mProps, ArrayList mvFilter, NativeError mError);

    /**
     * Here the NativeError is the third parameter and mc is fourth, which differs from the common
     * order. mArrangedMembers and mArrangedTrustees share a type, so only their position tells
     * them apart.
     */
    private static native void GetAllShares(Properties mProps, NativeListener mListener, NativeError mError, String mc, ArrayList dnFilter, Properties mArrangedMembers,Properties mArrangedTrustees);

    /**
     * The NativeError comes before the mc string here, the reverse of most other declarations.
     */
    private static native Properties GetSharesForServer(Properties mProps, NativeError mError, String mc);

    /**
     * As in GetSharesForServer, the NativeError comes before the path string.
     */
    private static native ArrayList GetFilesForShare(Properties mProps, NativeError mError, String UnCPath);

    private static native ArrayList GetAllSubnets(Properties mProps, NativeError mError);

    private static native ArrayList GetFolderPermissions(Properties mProps, String mTargetPath, NativeError mError);

    private static native ArrayList GetFolderPermissionsFromLocal(Properties mProps, String mTargetPath, NativeError mError);

    /**
     * The return value is a primitive boolean, so it has no third value. From it alone, a caller
     * cannot tell a false answer from a check that did not complete.
     */
    private static native boolean BelongsToClusterSharedVolume(Properties mProps, String mTargetPath, NativeError mError);

    private static native ArrayList GetSharePermissions(Properties mProps, String mSharePath, NativeError mError);

    private static native void GetUsersWithFullControl(Properties mProps, String mDirPath,  NativeListener mListener, NativeError mError);

    /**
     * mSID, mDN and mAttribList are all Strings, and mHashArrangedMembers and trusteeNameValues
     * are both Properties. The compiler does not catch a mix-up between any of them.
     */
    private static native void GetObjectsWithPermission(Properties mProps, String mc, ArrayList mvFilter, String mSID, String mDN, Properties mHashArrangedMembers, Properties trusteeNameValues, NativeListener mListener,  String mAttribList, NativeError mError);

    /**
     * mUserSid comes after the NativeError, so it is the last argument here.
     */
    private static native void GetServersWithPermission(Properties mProps, String mc, ArrayList mvFilter, NativeListener mListener, NativeError mError, String mUserSid);

    private static native Properties GetTrusteesForObjects(Properties mProps,  String mc, ArrayList mvFilter, long mMaxCount,  NativeListener mListener, NativeError mError);

    /**
     * mArrangedMembers and mArrangedTrustees are both Properties and sit next to each other, so
     * passing them in the wrong order compiles. folderOrfileFlag is a plain int whose accepted
     * values are set by the native side.
     */
    private static native void GetFilesAndFolderPermissions(Properties mProps,  String mc, String mDirPath, int folderOrfileFlag, NativeListener mListener, Properties mArrangedMembers, Properties mArrangedTrustees, ArrayList mvTargetPath, NativeError mError);

	private static native void GetNTFSPermissionsForFolders(Properties mProps,  String mc, int level, NativeListener mListener, NativeError mError);

    private static native void GetPermissionsDetails(Properties mProps, String mRightsXml, NativeListener mListener, NativeError mError);

    private static native void GetSharePermissionsForFolders(Properties mProps, String mc, NativeListener mListener, ArrayList mAllShares, NativeError mError);

    /**
     * Every native declaration here is bound by JNI through its class, method name and parameter
     * types. Renaming, reordering or retyping a parameter breaks that binding, and the call fails
     * with UnsatisfiedLinkError when first used.
     */
    private static native void GetObjectsWithFullPermission(Properties domainDetails, String genID, ArrayList objectList, NativeListener callback, String fileName, NativeError nativeError);

    private static native void GetNonInheritableobjects(Properties domainDetails, String genID, ArrayList objectList, NativeListener callback, NativeError nativeError);

    private static native Properties LookupSID(Properties DomainDetails, String SID, String ortype, NativeError nerror);

    private static native void GetNonDistributionlist(Properties DomainDetails, String ou, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    private static native void GetDistributionlist(Properties DomainDetails, String ou, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    private static native void GetDynamicDistributionGroups(Properties DomainDetails, String ou, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    private static native Properties GetPasswordPolicyReport(Properties DomainDetails, NativeError nerror);

    private static native Properties GetAccountLockOutPolicyReport(Properties DomainDetails, NativeError nerror);

    private static native void GetAllContacts(Properties DomainDetails, String FilterString, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    private static native void GetMailEnabledContacts(Properties DomainDetails, String FilterString, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    private static native void GetRecentlyDeletedContacts(Properties DomainDetails, String FilterString, String SearchDN, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    private static native void GetRecentlyModifiedContacts(Properties DomainDetails, String FilterString, String SearchDN, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    private static native void GetRecentlyCreatedContacts(Properties DomainDetails, String FilterString, String SearchDN, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    private static native void GetUsersTerminalServiceProperties(Properties DomainDetails, String OUDN, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    private static native void GetUsersWithTerminalServerAccess(Properties DomainDetails, String OUDN, ArrayList attribsToGet, NativeListener callback, NativeError nativeError);

    /**
     * Most Exchange operations come in two forms, a Win8 one and an older one, with the same
     * parameters. A wrapper picks between them by asking ExchangeMgmtHandler whether the Win8 DLL
     * is loaded, so both forms of a pair must keep matching signatures.
     */
    private static native String GetRemoteDomains(Properties DomainDetails, Properties prop, boolean isCrossForest);

    private static native String GetRemoteDomainsWin8(Properties DomainDetails, Properties prop, boolean isCrossForest);

    private static native String CreateMailBox2007Win8(Properties DomainDetails, String MemberDN, String alias, String mdb, String ServerName, Properties prop, ArrayList assignedPermission, boolean isCrossForest, String dcName);

    private static native String CreateSharedMailBoxWin8(Properties DomainDetails, String SharedMBName, String HMDB, String AliasName, String mdb, String DomainName, String Server, Properties prop, ArrayList assignedPermission, boolean CreateNewServer, String omDomainName, boolean isRemote);

    private static native String CreateSharedMailBox(Properties DomainDetails, String SharedMBName, String HMDB, String AliasName, String mdb, String DomainName, String Server, Properties prop, ArrayList assignedPermission, boolean CreateNewServer, String omDomainName, boolean isRemote);

    private static native String CreateRemoteSharedMailBoxWin8(Properties DomainDetails, String SharedMBName, String AliasName, String GroupName, String Organizationalunit, Properties prop, boolean isCrossforest, String dcName, boolean isWebLogin, String externalAddress);

    private static native String CreateRemoteSharedMailBox(Properties DomainDetails, String SharedMBName, String AliasName, String GroupName, String Organizationalunit, Properties prop, boolean isCrossforest, String dcName, boolean isWebLogin, String externalAddress);

    private static native String CreateLinkedMailBoxWin8(Properties DomainDetails, String Lname, String HMDB, String Fname, String LNDomainName, String LNUserId, String Server, Properties prop, ArrayList assignedPermission, boolean isCrossForest, String dcName, String MasterUserName, String Masterpassword, Properties MasterDomainDetails);

    private static native String CreateLinkedMailBox(Properties DomainDetails, String Lname, String HMDB, String Fname, String LNDomainName, String LNUserId, String Server, Properties prop, ArrayList assignedPermission, boolean isCrossForest, String dcName, String MasterUserName, String Masterpassword, Properties MasterDomainDetails);

    private static native String CreateResourceMailBoxWin8(Properties DomainDetails, String Lname, String HMDB, String ResourceMBname, String LNDomainName, String LNUserId, String Server, Properties prop, ArrayList obj, String isRoomMB, boolean isCrossForest, String dcName);

    private static native String CreateResourceMailBox(Properties DomainDetails, String Lname, String HMDB, String ResourceMBname, String LNDomainName, String LNUserId, String Server, Properties prop, ArrayList obj, String isRoomMB, boolean isCrossForest, String dcName);

    private static native String GetMailBoxFullPermissionList(Properties DomainDetails, Properties prop, String LegacyDN, boolean isCrossForest, String dcName);

    private static native String GetMailBoxFullPermissionListWin8(Properties DomainDetails, Properties prop, String LegacyDN, boolean isCrossForest, String dcName);

    private static native String GetAutoReplyList(Properties DomainDetails, Properties prop, String LegacyDN, boolean isExternal, String dcName);

    private static native String GetAutoReplyListWin8(Properties DomainDetails, Properties prop, String LegacyDN, boolean isExternal, String dcName);

    private static native String CreateMailBox2007(Properties DomainDetails, String mbdn, String fname, String dbdn, String domain, Properties prop, ArrayList assignedPermission, boolean isCrossForest, String dcName);

    private static native String EnableArchiveMailboxWin8(Properties DomainDetails, String LegacyDN, String AliasName, String ServerName, String archiveDatabase, Properties prop, boolean domainName, boolean isCrossForest);

    private static native String EnableArchiveMailbox(Properties DomainDetails, String LegacyDN, String AliasName, String ServerName, String archiveDatabase, Properties prop, boolean domainName, boolean isCrossForest);

    private static native String SetExchangePhotoWin8(Properties DomainDetails, String PhotoPath, String LegacyDN, String domainName, Properties prop, boolean isCrossForest);

    private static native String SetExchangePhoto(Properties DomainDetails, String PhotoPath, String LegacyDN, String domainName, Properties prop, boolean isCrossForest);

    private static native String GetExchangePhotoWin8(Properties DomainDetails, String PhotoPath, String LegacyDN, String domainName, Properties prop, boolean isCrossForest);

    private static native String GetExchangePhoto(Properties DomainDetails, String PhotoPath, String LegacyDN, String domainName, Properties prop, boolean isCrossForest);

    private static native String CreateMailEnabled2007Win8(Properties DomainDetails, String DN, String GRPName, String OUDN, String ExtDN, Properties prop, boolean isUsersNativeLogin);

    private static native String CreateMailEnabled2007(Properties DomainDetails, String DN, String GRPName, String OUDN, String ExtDN, Properties prop, boolean isUsersNativeLogin);

    private static native String CreateMailEnabledContactWin8(Properties DomainDetails, String FirstName, String LastName, String ExtDN, String OUDN, Properties prop, boolean isCrossForest);

    private static native String CreateMailEnabledContact(Properties DomainDetails, String FirstName, String LastName, String ExtDN, String OUDN, Properties prop, boolean isCrossForest);

    private static native String CreateDistributionGroup2007Win8(Properties DomainDetails, String DN, String GRPName, String OUDN, Properties prop, boolean domainName);

    private static native String CreateDistributionGroup2007(Properties DomainDetails, String DN, String GRPName, String OUDN, Properties prop, boolean domainName);

    private static native String CreateDynamicDistributionGroup2007Win8(Properties DomainDetails, String CName, String OUDn, String DDGName, String alias, String AddProperties, Properties prop, boolean isUserLogon);

    private static native String CreateDynamicDistributionGroup2007(Properties DomainDetails, String CName, String OUDn, String DDGName, String alias, String AddProperties, Properties prop, boolean isUserLogon);

    private static native String SetQueryFilterWin8(Properties DomainDetails, String GrpName, String DN, String QF, Properties prop, boolean domainName);

    private static native String SetQueryFilter(Properties DomainDetails, String GrpName, String DN, String QF, Properties prop, boolean domainName);

    private static native void UpdateEmailPolicyWin8(Properties DomainDetails, String DN, String PolicyName, Properties prop, boolean domainName);

    private static native void UpdateEmailPolicy(Properties DomainDetails, String DN, String PolicyName, Properties prop, boolean domainName);

    private static native String SetExchangeAttributeWin8(Properties DomainDetails, String DN, String mbValue, String Attrib, Properties prop, boolean domainName, String DomainFQDN, String IndexName, String MasterUserPassword);

    private static native String SetExchangeAttribute(Properties DomainDetails, String DN, String mbValue, String Attrib, Properties prop, boolean domainName, String DomainFQDN, String IndexName, String MasterUserPassword);

    private static native String EnableUMMailboxWin8(Properties DomainDetails, String Lname, String HMDB, String LNDomainName, String LNUserId, String Server, String umMailboxPolicy, Properties prop, String pin, boolean isCrossForest);

    private static native String EnableUMMailbox(Properties DomainDetails, String Lname, String HMDB, String LNDomainName, String LNUserId, String Server, String umMailboxPolicy, Properties prop, String pin, boolean isCrossForest);

    private static native String DisableUMMailboxWin8(Properties DomainDetails, String Lname, Properties prop, String FirstName, boolean isCrossForest);

    private static native String DisableUMMailbox(Properties DomainDetails, String Lname, Properties prop, String FirstName, boolean isCrossForest);

    private static native String EnableRemoteMailBoxWin8(Properties DomainDetails, String mbdn, String domain, boolean isWebLogin, Properties prop, String portal, boolean isArchive);

    private static native String EnableRemoteMailBox(Properties DomainDetails, String mbdn, String domain, boolean isWebLogin, Properties prop, String portal, boolean isArchive);

    private static native String ApplyRetentionPolicyWin8(Properties DomainDetails, String domain, String ADMP_DN, Properties prop, String rpName, boolean isWebLogin, String dcName);

    private static native String ApplyRetentionPolicy(Properties DomainDetails, String domain, String ADMP_DN, Properties prop, String rpName, boolean isWebLogin, String dcName);

    private static native String ApplyManagedMBPolicyWin8(Properties DomainDetails, String domain, String ADMP_DN, Properties prop, String rpName, boolean isWebLogin, String dcname);

    private static native String ApplyManagedMBPolicy(Properties DomainDetails, String domain, String ADMP_DN, Properties prop, String rpName, boolean isWebLogin, String dcname);

    private static native String MigrateMailBoxWin8(Properties DomainDetails, String domain, String ADMP_DN, Properties prop, boolean isCrossForest, String TargetDatabaseName);

    private static native String MigrateMailBox(Properties DomainDetails, String domain, String ADMP_DN, Properties prop, boolean isCrossForest, String TargetDatabaseName);

    private static native String GetValidDcName(Properties DomainDetails, NativeError ex);

    private static native Object GetDcCurrentTime(Properties DomainDetails, NativeError nerror);

    /**
     * isByDC chooses how the native side looks up members. GetAdvGrpMembersByDC takes an explicit
     * DC name and a nested-membership flag instead.
     */
    private static native void GetAdvGrpMembers(Properties DomainDetails, String fileName, ArrayList DNs, ArrayList attributeList, Properties namingContext, Properties attributeMap, boolean isByDC, NativeListener callback, NativeError nativeError);

    private static native void GetAdvGrpMembersByDC(Properties DomainDetails, String fileName, String dcName, boolean mode, ArrayList DNsGuids, ArrayList attributeList, Properties namingContext, Properties ou, boolean getNested, NativeListener callback, NativeError nativeError);

    private static native void GetAdvGrpMembersCrossForest(Properties DomainDetails, ArrayList dcList, String filename, boolean isCrossForest, ArrayList DNsGuids, ArrayList attributeList, Properties namingContext, Properties ou, boolean getNested, NativeListener callback, NativeError nativeError);

    private static native void getGroupUsersCrossForest(Properties temp, ArrayList dcList, ArrayList groupdnList, String dcName, final NativeListener nativeListener, final NativeError nerror);

    private static native void GetQueryDLMembersByDC(Properties DomainDetails, String fileName, String dcName, boolean mode, ArrayList DNsGuids, ArrayList attributeList, Properties namingContext, boolean getNested, NativeListener callback, NativeError nativeError);

    private static native void GetOtherDomainObjects(Properties DomainDetails, String dcName, String guid, ArrayList dnAttributeList, ArrayList attributeValues, NativeListener callback, NativeError nativeError);

    private static native void GetQueryDLMembers(Properties DomainDetails, String fileName, ArrayList DNs, ArrayList attributeList, Properties namingContext, boolean getNested, NativeListener callback, NativeError nativeError);

    private static native void GetBulkMigNestedMembers(Properties DomainDetails, ArrayList domainlist, ArrayList DNsGuids, ArrayList attributeList, NativeListener callback, NativeError nativeError);

    private static native void GetUserMemberOfAssociation(Properties DomainDetails, ArrayList dcList, ArrayList userdnList, ArrayList groupGuidList, NativeListener callback, NativeError nativeError);

    private static native String DisableMailBoxWin8(Properties DomainDetails, String mbdn, String domain, Properties prop, boolean domainname);

    private static native String DisableMailBox(Properties DomainDetails, String mbdn, String domain, Properties prop, boolean domainname);

    private static native String DeleteMailBoxWin8(Properties DomainDetails, String mbdn, String fname, Properties domain, boolean disconnected, boolean domainname);

    private static native String DeleteMailBox(Properties DomainDetails, String mbdn, String fname, Properties domain, boolean disconnected, boolean domainname);

    private static native String DeleteDistributionGroupWin8(Properties DomainDetails, String mbdn, String fname, Properties prop, boolean domainname);

    private static native String DeleteDistributionGroup(Properties DomainDetails, String mbdn, String fname, Properties prop, boolean domainname);

    private static native String DeleteMailUserWin8(Properties DomainDetails, String mbdn, String fname, Properties domain, boolean domainname);

    private static native String DeleteMailUser(Properties DomainDetails, String mbdn, String fname, Properties domain, boolean domainname);

    private static native String ExportMailBox(Properties DomainDetails, Properties prop, Properties importFileDetails, boolean isWebLogin, String dcName);

    private static native String ExportMailBoxWin8(Properties DomainDetails, Properties prop, Properties importFileDetails, boolean isWebLogin, String dcName);

    private static native String GetMailboxExportStatus(Properties DomainDetails, Properties prop, String jobId, String mbsId, boolean isWebLogin, String dcName);

    private static native String GetMailboxExportStatusWin8(Properties DomainDetails, Properties prop, String jobId, String mbsId, boolean isWebLogin, String dcName);

    /**
     * Returns a plain boolean with no NativeError, so failures inside the native call cannot be
     * told apart from an unavailable mailbox.
     */
    private static native boolean IsMbxAvailable(Properties DomainDetails, Properties ExchangeServer, String MBXDN);

    private static native boolean IsMbxAvailableWin8(Properties DomainDetails, Properties ExchangeServer, String MBXDN);

    /**
     * These natives declare throws Exception, so errors come back to Java as exceptions rather
     * than through a NativeError holder.
     */
    private static native ArrayList UpdatePoolsName(Properties DomainDetails, String fileName, String legacyDN, boolean isCrossForest) throws Exception;

    private static native ArrayList UpdatePolicyName(ArrayList policyDNs, Properties DomainDetails, String fileName, String legacyDN, boolean isUSerCredential) throws Exception;

    private static native String EnableUserForLync(String domainName, String lname, String mbx, Properties exchangeServerDetails, String admpdn, String poolName, boolean isWebLogin, String legacyDN) throws Exception;

    private static native boolean IsWin8orLater();

    private static native Properties GetDotNetFrameworkRegValue();

    /**
     * Public entry point for the native OS check. The Win8 variants of the Exchange calls in this
     * class depend on the native layer.
     */
    public static boolean isWin8orLater() {
        return IsWin8orLater();
    }

    /**
     * Returns the Properties built by the native registry read, without changing them.
     */
    public static Properties getDotNetFrameworkRegValue() {
        return GetDotNetFrameworkRegValue();
    }

    private static native void GetSubDirectoryList(Properties domainDetails, String serverName, String folderPath, String folderRights, String uniqueName, String delimiter, NativeError nativeError);

    private static native void GetShares(Properties domainDetails, String serverName, String folderPath, String shareName, String shareFolder, String uniqueName, NativeError nativeError);

    /**
     * Arguments go to the native method by position, and its parameter names differ from the ones
     * here. Keep the order in step whenever either signature changes. Error reporting uses
     * searchPath as its context.
     */
    public static void getSubDirectoryList(Properties domainDetails, String folderPath, String searchPath, String searchText, String serverName, String uniqueName) throws Exception {
        // A fresh NativeError is made for every call, so no error state carries over from one call
        // to the next.
        NativeError nativeError = new NativeError();
        GetSubDirectoryList(domainDetails, folderPath, searchPath, searchText, serverName, uniqueName, nativeError);
        handleError(nativeError, searchPath);
    }

    /**
     * Arguments go to the native method by position, and its parameter names differ from the ones
     * here. Error reporting uses folderrights as its context.
     */
    public static void getShares(Properties domainDetails, String folderpath, String folderrights, String sharename, String files, String uniqueName) throws Exception {
        NativeError nativeError = new NativeError();
        GetShares(domainDetails, folderpath, folderrights, sharename, files, uniqueName, nativeError);
        handleError(nativeError, folderrights);
    }

    /**
     * The native call receives both the listener and the error holder. Progress goes through the
     * callback, and the final status is left in nativeError for the caller to check afterwards.
     */
    private static native void ModifyPermissions(Properties domainDetails, String srcFolderName, ArrayList aceList, Properties destFolderDetails, Properties processedAceListAttributes, int subTree, String logName, ArrayList reportColumns, NativeListener callback, NativeError nativeError, String serverName, String genericInfo);

    /**
     * serverIP and rights are passed to the native serverName and genericInfo parameters in that
     * order.
     */
    public static void modifyFolderPermissions(Properties domainDetails, String srcFolderName, ArrayList aceList, Properties destFolderDetails, Properties processedAceListAttributes, int subTree, String logName, ArrayList reportColumns, NativeListener callback, String serverIP, String rights) throws Exception {
        NativeError nativeError = new NativeError();
        ModifyPermissions(domainDetails, srcFolderName, aceList, destFolderDetails, processedAceListAttributes, subTree, logName, reportColumns, callback, nativeError, serverIP, rights);
        // destFolderDetails must not be null. Its FOLDER_PATH is read only after the native call
        // has already run, so a null map fails after the permissions work has been attempted.
        handleError(nativeError, destFolderDetails.get("FOLDER_PATH"));
    }

    /**
     * Runs the same native permission change as modifyFolderPermissions, but does not pass the
     * error to handleError. The caller gets the NativeError and must inspect it itself, which lets
     * bulk callers keep going after a single failure.
     */
    public static NativeError modifyBulkFolderPermissions(Properties domainDetails, String srcFolderName, ArrayList aceList, Properties destFolderDetails, Properties processedAceListAttributes, int subTree, String logName, ArrayList reportColumns, NativeListener callback, String serverIP, String rights) throws Exception {
        NativeError nativeError = new NativeError();
        ModifyPermissions(domainDetails, srcFolderName, aceList, destFolderDetails, processedAceListAttributes, subTree, logName, reportColumns, callback, nativeError, serverIP, rights);
        return nativeError;
    }

    private static native ArrayList ListDFSNamespaces(Properties domainDetails, NativeError ex, String domainId);

    /**
     * Never throws. Any exception from looking up domain details or from the native call is
     * printed, and the empty list created beforehand is returned.
     */
    public static ArrayList listDfsNamespaces(String domainName, Long domainLoginId) {
        NativeError nativeError = new NativeError();
        // This default is what the caller gets when anything fails before the native call returns.
        ArrayList xliAllNamespaces = new ArrayList();
        try {
            Properties domainDetails = getDomainDetails(domainName, domainLoginId);
            // The domain name is also passed to the native call as its domain id argument. Errors
            // that come back only through nativeError are not raised here.
            xliAllNamespaces = ListDFSNamespaces(domainDetails, nativeError, domainName);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
        return xliAllNamespaces;
    }

    private static native Properties getServerNameOfDFSPath(Properties domainDetails, NativeError nerror, String folderPathString);

    /**
     * handleError runs before the result is returned. Any error it raises means the caller never
     * receives the DFS folder properties.
     */
    public static Properties getServerNameOfDFSPathLink(Properties domainDetails, String folderPathString) throws Exception {
        NativeError nativeError = new NativeError();
        // The native method takes the error holder before the path, unlike most of the other
        // wrappers in this class.
        Properties DFSfolderProp = getServerNameOfDFSPath(domainDetails, nativeError, folderPathString);
        handleError(nativeError, folderPathString);
        return DFSfolderProp;
    }

    private static native void ModifyDFSPermissions(Properties domainDetails, String srcFolderName, ArrayList aceList, Properties destFolderDetails, Properties processedAceListAttributes, int subTree, String logName, ArrayList reportColumns, NativeListener callback, NativeError nativeError, String serverName, String genericInfo);

    public static void modifyDFSPermissions(Properties domainDetails, String srcFolderName, ArrayList aceList, Properties destFolderDetails, Properties processedAceListAttributes, int subTree, String logName, ArrayList reportColumns, NativeListener callback, String serverName, String genericInfo) throws Exception {
        NativeError nativeError = new NativeError();
        ModifyDFSPermissions(domainDetails, srcFolderName, aceList, destFolderDetails, processedAceListAttributes, subTree, logName, reportColumns, callback, nativeError, serverName, genericInfo);
        // destFolderDetails must not be null, because its FOLDER_PATH is read only after the
        // native call finishes.
        handleError(nativeError, destFolderDetails.get("FOLDER_PATH"));
    }

    /**
     * The order matches ModifyDFSPermissions: domain and source, then the ACE list, folder and
     * report properties, depth, log file, report fields, listener, error holder, server and extra
     * info.
     */
    private static native void RemoveDFSPermissions(Properties domainDetails, String srcFolderName, ArrayList aceList, Properties folderProp, Properties reportPrintProp, int subFolderLevel, String fileName, ArrayList additionalReportField, NativeListener nativeListener, NativeError nativeError, String serverName, String genericInfo);

    public static void removeDFSPermissions(Properties domainDetails, String srcFolderName, ArrayList aceList, Properties folderProp, Properties reportPrintProp, int subFolderLevel, String fileName, ArrayList additionalReportField, NativeListener nativeListener, String serverName, String genericInfo) throws Exception {
        NativeError nativeError = new NativeError();
        RemoveDFSPermissions(domainDetails, srcFolderName, aceList, folderProp, reportPrintProp, subFolderLevel, fileName, additionalReportField, nativeListener, nativeError, serverName, genericInfo);
        // The error context is folderProp's FOLDER_PATH, so folderProp must not be null.
        handleError(nativeError, folderProp.get("FOLDER_PATH"));
    }

    /**
     * Here the error holder comes before the listener, the reverse of the order used by the
     * ModifyPermissions family.
     */
    private static native void SetFolderPermissions(Properties domainDetails, ArrayList aceList, Properties destFolderDetails, int applyOn, Properties folderprop, NativeError ex, NativeListener fileListnr);

    public static void setPermissions(Properties domainDetails, ArrayList aceList, Properties destFolderDetails, int applyOn, Properties folderProp, NativeListener fileListener) throws Exception {
        NativeError nativeError = new NativeError();
        SetFolderPermissions(domainDetails, aceList, destFolderDetails, applyOn, folderProp, nativeError, fileListener);
        // Reading FOLDER_PATH from destFolderDetails needs the map to be non-null. The read
        // happens after the native call.
        handleError(nativeError, destFolderDetails.get("FOLDER_PATH"));
    }

    /**
     * Runs the remote-domain lookup against the given Exchange server. If the managed DLL is not
     * loaded, it returns a message key instead of a result. If no valid DC FQDN is found, it
     * returns an empty string and makes no native call.
     */
    public static String getRemoteDomains(String domainName, long loginId, Properties Exchange) throws Exception {
        String returnMessage = "";
        String exchVer = Exchange.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        // The version and cross-forest flag are worked out before the DLL check, so they are
        // computed even when the method only returns the DLL error key.
        Integer exchType = ExchangeUtil.getExchType(exchVer);
        boolean isDllLoaded = ExchangeMgmtHandler.getInstance(exchVer).isManagedDllLoaded();
        if (isDllLoaded) {
            String dcName = getValidDcFQDN(domainName, loginId);
            // A null DC name skips the lookup completely and leaves returnMessage as the empty
            // string.
            if (dcName != null) { //user has dc
                // The legacy DN is captured once, before any retry. Every retry decision is
                // compared against this first value, even if the Exchange properties change
                // between attempts.
                String oldLeagcyDN = (String) Exchange.get("LEGACY_EXCHANGE_DN");
                boolean shouldRetry = false;
                // Each pass may be repeated when retryWithNextServer returns true, so the loop
                // keeps going until that method decides to stop.
                do {
                    // The lock is fetched inside the loop, so each attempt locks on the object for
                    // whatever SERVER_NAME the Exchange properties hold at that moment.
                    Object lockObj = ExchangeMgmtHandler.getInstance(exchVer).getExchangeServerSyncObject(Exchange.getProperty("SERVER_NAME"));
                    // Native calls for the same Exchange server are serialized on this per-server
                    // object. Calls to different servers can still run in parallel.
                    synchronized (lockObj) {
                        // The Win8 or older native variant is chosen on every attempt, not once
                        // per method call.
                        if (ExchangeMgmtHandler.getInstance(exchVer).isWin8dllLoaded()) {
                            // Domain details are fetched again on each attempt rather than reused
                            // from the previous pass.
                            returnMessage = GetRemoteDomainsWin8(getDomainDetails(domainName, loginId), Exchange, isCrossForest);
                        } else {
                            returnMessage = GetRemoteDomains(getDomainDetails(domainName, loginId), Exchange, isCrossForest);
                        }
                    }
                    // The message returned by the last attempt is the one this method returns,
                    // whether or not earlier attempts succeeded.
                    shouldRetry = ExchangeHandler.retryWithNextServer(returnMessage, exchType, oldLeagcyDN, domainName, Exchange, loginId);

                } while (shouldRetry);
            }
        } else {
            // This is a message key, not a remote-domain result. Callers have to tell the two
            // apart.
            returnMessage = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return returnMessage;
    }

    /**
     * Delegates to the longer overload and passes null as its final argument. Any behaviour that
     * null triggers lives in that overload.
     */
    public static String createMailBox2007(String mbdn, long loginId, String fname, String dbdn, String domain, Properties prop, ArrayList assignedPermission) throws Exception {
        return createMailBox2007(mbdn, loginId, fname, dbdn, domain, prop, assignedPermission, null);
    }

    public static String createMailBox2007(final String domainName, final long loginId, final String distinguishedName, String mailAlias, final String homeMDB, final Properties exchangeServerDetails, final ArrayList mailboxRights, String objDistinguishedName) throws Exception
    {
        String message = "";
     
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
    	    // The DC is chosen by the container of the object, taken from objDistinguishedName
    	    // when given, else from distinguishedName. For "CN=Ann,OU=Sales,DC=corp,DC=local" the
    	    // container is the OU=Sales part.
    	    final String dcName=ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN((objDistinguishedName != null) ? objDistinguishedName : distinguishedName));
            final String nearestGCName= DomainInfoCache.getInstance().getNearestGC(domainName);
            
            // mailAlias must not be null, since contains() is called on it. Every "@" is turned
            // into "_", so "ann@corp" becomes "ann_corp". "@" has no special meaning in a regex,
            // so replaceAll acts as a plain replace here.
            if(mailAlias.contains("@")){
                mailAlias = mailAlias.replaceAll("@", "_");
            }
            // When no DC is found, nothing is attempted and the empty message is returned. Callers
            // cannot tell this apart from an empty native result.
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                // The loop body always runs once, and runs again only while retryWithNextServer
                // returns true for the last message. exchServer is read once before the loop, so
                // every retry decision is made against the LEGACY_EXCHANGE_DN held at entry.
                do{
                    // Looked up inside the loop, so each attempt locks the object for whatever
                    // SERVER_NAME exchangeServerDetails holds at that point. Calls to the same
                    // server are serialized; calls to different servers can run in parallel.
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            // The Win8 check is made on every attempt, inside the lock. Domain
                            // details are fetched again per attempt, and homeMDB is DN-escaped
                            // before it is passed on.
                            message = ADHandler.CreateMailBox2007Win8(getDomainDetails(domainName, loginId), dcName, distinguishedName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailboxRights, isCrossForest, nearestGCName);
                        } else {
                            message = ADHandler.CreateMailBox2007(getDomainDetails(domainName, loginId), dcName, distinguishedName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailboxRights, isCrossForest, nearestGCName);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else{
                // Returned without a DC lookup when the managed DLL for this Exchange version is
                // not loaded.
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
    }

    /**
     * Same flow as createMailBox2007, but the DC is picked by ouName, the container the shared
     * mailbox is created in. isAutomapping is only passed through.
     */
    public static String createSharedMailBox(final String domainName, final long loginId, final String name, final String displayName, final String ouName, String mailAlias, final String homeMDB, final Properties exchangeServerDetails, final ArrayList mailBoxFullAccessRights, boolean isAutomapping) throws Exception
    {
        String message="";
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            // ouName is used directly as the container for DC selection.
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId,ouName);
            final String nearestGCName= (DomainInfoCache.getInstance()).getNearestGC(domainName);

            if(mailAlias.contains("@")){
                mailAlias = mailAlias.replaceAll("@", "_");
            }
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.CreateSharedMailBoxWin8(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, isCrossForest, nearestGCName, isAutomapping);
                        } else {
                            message = ADHandler.CreateSharedMailBox(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, isCrossForest, nearestGCName, isAutomapping);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else{
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
    }

    /**
     * Remote variant. It has no alias or homeMDB, so there is no "@" handling and no DN escaping.
     * remoteRoutingAddress and enableArchiveMailbox are passed through unchanged.
     */
    public static String createRemoteSharedMailBox(final String domainName, final long loginId, final String name, final String displayName, final String ouName, String remoteRoutingAddress, boolean enableArchiveMailbox, final Properties exchangeServerDetails) throws Exception
    {
        String message="";
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId,ouName);
            final String nearestGCName= (DomainInfoCache.getInstance()).getNearestGC(domainName);
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.CreateRemoteSharedMailBoxWin8(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, exchangeServerDetails, isCrossForest, remoteRoutingAddress, enableArchiveMailbox, nearestGCName);
                        } else {
                            message = ADHandler.CreateRemoteSharedMailBox(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, exchangeServerDetails, isCrossForest, remoteRoutingAddress, enableArchiveMailbox, nearestGCName);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else{
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
    }

	/**
	 * Needs a DC in both the resource domain and linkedDomain. Domain details are passed for both:
	 * the first set for domainName, the last set for linkedDomain.
	 */
	public static String createLinkedMailBox(final String domainName, final long loginId, final String name, final String upn, final String ouName, String mailAlias, final String homeMDB, final Properties exchangeServerDetails, final ArrayList mailBoxFullAccessRights, final String linkedDomain, final String linkedMasterAccount) throws Exception
	{
		String message="";
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId, ouName);
            // Any DC of linkedDomain is accepted; no container is given.
            final String linkeddcName=ADHandler.getValidDcFQDN(linkedDomain, loginId);
            final String nearestGCName= DomainInfoCache.getInstance().getNearestGC(domainName);
            
            if(mailAlias.contains("@")){
                mailAlias = mailAlias.replaceAll("@", "_");
            }
            // Unlike the other methods, a missing DC here yields an explicit error key rather than
            // an empty message.
            if (dcName != null && linkeddcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.CreateLinkedMailBoxWin8(getDomainDetails(domainName, loginId), dcName, name, upn, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, isCrossForest, nearestGCName, linkeddcName, linkedMasterAccount, getDomainDetails(linkedDomain, loginId));
                        } else {
                            message = ADHandler.CreateLinkedMailBox(getDomainDetails(domainName, loginId), dcName, name, upn, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, isCrossForest, nearestGCName, linkeddcName, linkedMasterAccount, getDomainDetails(linkedDomain, loginId));
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            } else {
				message = "admp.domain_confg.native.failure.check_domaincontrollers_authentication";
			}
        }
        else{
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
	}

	/**
	 * resourceType is only passed through; it is not checked here.
	 */
	public static String createResourceMailBox(final String domainName, final long loginId, final String name, final String displayName, final String ouName, String mailAlias, final String homeMDB, final Properties exchangeServerDetails, final ArrayList mailBoxFullAccessRights, String resourceType) throws Exception
	{
		String message="";
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId,ouName);
            final String nearestGCName= DomainInfoCache.getInstance().getNearestGC(domainName);
            
            if(mailAlias.contains("@")){
                mailAlias = mailAlias.replaceAll("@", "_");
            }
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.CreateResourceMailBoxWin8(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, resourceType, isCrossForest, nearestGCName);   
                        } else {
                            message = ADHandler.CreateResourceMailBox(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, resourceType, isCrossForest, nearestGCName);
                        } 
                    }
                } while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
	}

    /**
     * The DC is found for the domain as a whole, with no container. The mailbox is identified by
     * objectGuid.
     */
    public static String getMailBoxFullPermissionList(final String domainName, final long loginId , final Properties exchangeServerDetails, final String objectGuid) throws Exception
    {
        String message = "";
     
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            final String dcName = ADHandler.getValidDcFQDN(domainName, loginId);
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.GetMailBoxFullPermissionListWin8(getDomainDetails(domainName, loginId), exchangeServerDetails, objectGuid, isCrossForest, dcName);
                        } else {
                            message = ADHandler.GetMailBoxFullPermissionList(getDomainDetails(domainName, loginId), exchangeServerDetails, objectGuid, isCrossForest, dcName);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else
        {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /**
     * Makes a single attempt. There is no retryWithNextServer loop, and the getExchType result is
     * not used.
     */
    public static String getAutoReplyList(String domainName, long loginId, Properties exchangeServerDetails,String guid) throws Exception {
        String message = "";
     
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId);
            if(dcName !=null) {
                // exchServer is never read in this method.
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                synchronized (exchServerSyncObject) {
                    if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                        message = ADHandler.GetAutoReplyListWin8(getDomainDetails(domainName, loginId), exchangeServerDetails, guid, isCrossForest, dcName);
                    } else {
                        message = ADHandler.GetAutoReplyList(getDomainDetails(domainName, loginId), exchangeServerDetails, guid, isCrossForest, dcName);
                    }
                }
            }
        }
        else
        {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
    }

    /**
     * Passes a null objDistinguishedName, so the DC is picked from the container of
     * distinguishedName.
     */
    public static String enableArchiveMailbox(final String domainName, final long loginId, final String distinguishedName, String homeMDB, final String archiveDomain, final Properties exchangeServerDetails, final boolean isRemote) throws Exception{
        return enableArchiveMailbox(domainName, loginId,distinguishedName,homeMDB,archiveDomain,exchangeServerDetails,isRemote,null);
    }     

    /**
     * archiveDomain is DN-escaped along with homeMDB before the native call. isRemote is passed
     * through unchanged.
     */
    public static String enableArchiveMailbox(final String domainName, final long loginId, final String distinguishedName, String homeMDB, final String archiveDomain, final Properties exchangeServerDetails, final boolean isRemote, String objDistinguishedName) throws Exception{
        String message = "";

        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN((objDistinguishedName != null) ? objDistinguishedName : distinguishedName));
            // Writes the user DN, database, DC and archive domain to stdout on every call, even
            // when dcName is null.
            System.out.println("Enabling Exchange Archive Mailbox : username="+distinguishedName+" && HomeMDB=:"+homeMDB+" && DC=:"+dcName+" && ArchiveDomain=:"+archiveDomain);
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.EnableArchiveMailboxWin8(getDomainDetails(domainName, loginId), dcName, distinguishedName, CommonUtil.escapeDN(homeMDB), CommonUtil.escapeDN(archiveDomain), exchangeServerDetails, isCrossForest, isRemote);
                        } else {
                            message = ADHandler.EnableArchiveMailbox(getDomainDetails(domainName, loginId), dcName, distinguishedName, CommonUtil.escapeDN(homeMDB), CommonUtil.escapeDN(archiveDomain), exchangeServerDetails, isCrossForest, isRemote);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else{
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /*
     * This method will set the Exchange Photo
     * Parameters : domainName, loginId, objectId, photoFilePath, exchangeServerDetails
     */
    public static String setExchangePhoto(final String domainName, final long loginId, final String objectId, final String photoFilePath, final Properties exchangeServerDetails) throws Exception
    {
        String message="";
        // Every exception in the body is caught and printed. The caller gets the last message set,
        // which is "" if the failure came before any attempt, rather than the exception.
        try{
            String exchVersion  = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
                // Photos are handled only when exchType is above 2010. exchType is unboxed here,
                // so a null from getExchType throws. That exception is caught below, and the
                // method then returns an empty message.
                if(exchType > 2010){
                    final String dcName=ADHandler.getValidDcFQDN(domainName, loginId);
                    if(dcName !=null) {
                        String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                        do{
                            Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                            synchronized (exchServerSyncObject) {
                                if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                                    message = ADHandler.SetExchangePhotoWin8(getDomainDetails(domainName, loginId), objectId, photoFilePath, dcName, exchangeServerDetails, isCrossForest);
                                } else {    
                                    message = ADHandler.SetExchangePhoto(getDomainDetails(domainName, loginId), objectId, photoFilePath, dcName, exchangeServerDetails, isCrossForest);
                                }
                            }
                        }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
                    }
                }
                else{
                    // Returned for Exchange types of 2010 and below, before any DC lookup.
                    message = "admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version";
                }
            }
            else
            {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return message;
    }

    /*
     * This method will get the Exchange Photo
     * Parameters : domainName, loginId, objectId, photoFolder, exchangeServerDetails
     */
    public static String getExchangePhoto(final String domainName, final long loginId, final String objectId, final String photoFolder, final Properties exchangeServerDetails) throws Exception
    {
        String message="";
        try{
            String exchVersion  = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
                // Same version gate as setExchangePhoto: only types above 2010. A null type fails
                // the unboxing and ends in the catch below.
                if(exchType > 2010){
                    final String dcName=ADHandler.getValidDcFQDN(domainName, loginId);
                    if(dcName !=null) {
                        String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                        do{
                            Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                            synchronized (exchServerSyncObject) {
                                if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                                    // photoFolder is handed to the native call as given. Where the
                                    // photo lands within it is decided there.
                                    message = ADHandler.GetExchangePhotoWin8(getDomainDetails(domainName, loginId), objectId, photoFolder, dcName, exchangeServerDetails, isCrossForest);
                                } else {
                                    message = ADHandler.GetExchangePhoto(getDomainDetails(domainName, loginId), objectId, photoFolder, dcName, exchangeServerDetails, isCrossForest);
                                }
                            }
                        }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
                    }
                }
                else{
                    message = "admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version";
                }
            }
            else
            {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Disables the mailbox through the Win8 or the older native entry point, whichever is loaded.
     * The DC is chosen from the container of objDistinguishedName, not distinguishedName.
     * Exceptions from the lookups and calls are not caught here and reach the caller.
     */
    public static String disableMailBox(String domainName, long loginId, String distinguishedName, Properties exchangeServerDetails, String objDistinguishedName) throws Exception {
        String message = "";
        String exchVersion = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(objDistinguishedName));
            System.out.println("Disabling Exchange 2007 MailBox: username=" + distinguishedName + " && DC=:" + dcName);
            // Without a usable DC nothing is attempted, and the empty message is returned.
            if (dcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                // The do-while always runs the operation at least once. retryWithNextServer then
                // looks at the returned message and decides whether to make another pass.
                // exchServer is captured once before the loop, so every pass hands it the same
                // legacy DN.
                do {
                    // The lock object is looked up again on every pass by the SERVER_NAME current
                    // at that pass. If exchangeServerDetails changes between passes, the next pass
                    // serialises on the new server rather than the first one.
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    // Calls against one Exchange server are serialised across threads. The Win8
                    // check, the domain-details lookup and the native call all happen inside the
                    // lock.
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DisableMailBoxWin8(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, distinguishedName, exchangeServerDetails, isCrossForest);
                        } else {
                            message = DisableMailBox(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, distinguishedName, exchangeServerDetails, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
            // The create-mailbox key is reused for every operation in this class when the managed
            // DLL is missing.
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /**
     * Follows the same lock, retry and DC rules as disableMailBox. permanent is passed unchanged
     * to the native call.
     */
    public static String deleteMailBox(String domainName, long loginId, String distinguishedName, Properties exchangeServerDetails, boolean permanent, String objDistinguishedName) throws Exception {
        String message = "";
        String exchVersion = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(objDistinguishedName));
            System.out.println("Deleting Exchange 2007 MailBox: username=" + distinguishedName + " && DC=:" + dcName);
            if (dcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DeleteMailBoxWin8(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, distinguishedName, exchangeServerDetails, permanent, isCrossForest);
                        } else {
                            message = DeleteMailBox(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, distinguishedName, exchangeServerDetails, permanent, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /**
     * Same flow as disableMailBox. identity is passed through as given, and only
     * objDistinguishedName is used to pick the DC.
     */
    public static String deleteDistributionGroup(String domainName, long loginId, String identity, Properties exchangeServerDetails, String objDistinguishedName) throws Exception {
        String message = "";
        String exchVersion = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(objDistinguishedName));
            if (dcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DeleteDistributionGroupWin8(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, identity, exchangeServerDetails, isCrossForest);
                        } else {
                            message = DeleteDistributionGroup(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, identity, exchangeServerDetails, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /**
     * Same flow as deleteDistributionGroup, applied to a mail user.
     */
    public static String deleteMailUser(String domainName, long loginId, String identity, Properties exchangeServerDetails, String objDistinguishedName) throws Exception {
        String message = "";
        String exchVersion = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(objDistinguishedName));
            if (dcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DeleteMailUserWin8(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, identity, exchangeServerDetails, isCrossForest);
                        } else {
                            message = DeleteMailUser(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, identity, exchangeServerDetails, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /**
     * Runs the export once, with no per-server lock and no retry loop. Any exception is returned
     * as its toString() text instead of a message key. dcName is passed on without a null check.
     */
    public static String exportMailbox(String domainName, long loginId, String guid, String distinguishedName, Properties exchangeServerDetails, Properties exportDetails, String module) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                ExchangeUtil.getExchType(exchVersion);
                boolean isCrossForest = DomainUtil.isCrossForest(domainName);
                String dcName = ADHandler.getValidDcFQDN(domainName, loginId);
                String identity = distinguishedName;
                String filePath = (String) exportDetails.get("filePath");
                String batchName = (String) exportDetails.get("batchName");
                // Boolean.valueOf gives true only for the text "true" in any case. A missing key
                // gives false. A value that is not a String fails the cast and is reported through
                // the catch.
                Boolean isMailboxDelete = Boolean.valueOf((String) exportDetails.get("isMailboxDelete"));
                Boolean isMailboxDisable = Boolean.valueOf((String) exportDetails.get("isMailboxDisable"));
                String requestName = (String) exportDetails.get("requestName");
                // For example, a filePath of D:\exports and a requestName of r1 give
                // D:\exports\r1.pst. A missing filePath or requestName is concatenated as the text
                // null.
                filePath += "\\" + requestName + ".pst";
                Long timeStamp = System.currentTimeMillis();
                Properties exportProp = new Properties();
                exportProp.put("OBJECT_GUID", guid);
                exportProp.put("DISTINGUISHED_NAME", distinguishedName);
                exportProp.put("DOMAIN_NAME", domainName);
                exportProp.put("LOGIN_ID", loginId);
                // The default is a boxed long 0, so AUDIT_OBJECT_ID holds a Long whether or not
                // the caller supplied it.
                exportProp.put("AUDIT_OBJECT_ID", exportDetails.containsKey("AUDIT_OBJECT_ID") ? exportDetails.get("AUDIT_OBJECT_ID") : (long) 0);
                // Properties is a Hashtable, so putting a null value throws NullPointerException.
                // A missing homeMDB, guid, distinguishedName, requestName or batchName ends up as
                // the caught exception's text in message.
                exportProp.put("HOME_MDB", exchangeServerDetails.get("homeMDB"));
                exportProp.put("IDENTITY", identity);
                exportProp.put("REQUEST_NAME", requestName);
                exportProp.put("BATCH_NAME", batchName);
                exportProp.put("FILE_PATH", filePath);
                exportProp.put("CREATION_TIME", new Timestamp(timeStamp));
                exportProp.put("MAILBOX_DELETE_ON_COMPLETE", isMailboxDelete);
                exportProp.put("MAILBOX_DISABLE_ON_COMPLETE", isMailboxDisable);
                exportProp.put("COMPLETION_STATUS", 0);
                exportProp.put("STATUS", 2);
                // True for every module except the deletion-policy key, compared ignoring case. A
                // null module throws and is reported through the catch.
                exportProp.put("IS_DISABLE_POLICY", !module.equalsIgnoreCase("admp.admin.custom_settgs.del_policy.sub_heading"));
                if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                    message = ExportMailBoxWin8(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, exportProp, isCrossForest, dcName);
                } else {
                    message = ExportMailBox(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, exportProp, isCrossForest, dcName);
                }
            } else {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = e.toString();
        }
        return message;
    }

    /**
     * Returns an empty message when the DLL is missing or no DC is found. Exceptions come back as
     * their toString() text.
     */
    public static String getMailboxExportStatus(String domainName, long loginId, Properties exchangeServerDetails, String args, String statusCriteria) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                ExchangeUtil.getExchType(exchVersion);
                boolean isCrossForest = DomainUtil.isCrossForest(domainName);
                String dcName = ADHandler.getValidDcFQDN(domainName, loginId);
                if (dcName != null) {
                    if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                        message = GetMailboxExportStatusWin8(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, args, statusCriteria, isCrossForest, dcName);
                    } else {
                        message = GetMailboxExportStatus(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, args, statusCriteria, isCrossForest, dcName);
                    }
                }
            } else {
                // This method returns an empty message here, not the unable_to_load_dll key.
                message = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = e.toString();
        }
        return message;
    }

    /**
     * false covers a missing DLL, an exception and a mailbox that is not found alike, so callers
     * cannot tell them apart. No DC is looked up, and no lock is taken.
     */
    public static boolean isMbxAvailable(String domainName, long loginId, Properties exchangeServerDetails, String mailIdentity) {
        boolean isAvailable = false;
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                DomainUtil.isCrossForest(domainName);
                if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                    isAvailable = IsMbxAvailableWin8(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, mailIdentity);
                } else {
                    isAvailable = IsMbxAvailable(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, mailIdentity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * When the managed DLL is missing, an empty message is returned and no key is set.
     */
    public static String disableUMMailbox(String domainName, long loginId, String exchangeServer, String distinguishedName, Properties exchangeServerDetails) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                // The UM methods do no DC lookup of their own. Domain details are read once, using
                // the container of distinguishedName, and reused on every retry pass.
                Properties domainDetails = getDomainDetails(domainName, Long.valueOf(loginId), StrUtil.getContainerDNFromDN(distinguishedName));
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DisableUMMailboxWin8(domainDetails, distinguishedName, exchangeServerDetails, exchangeServer, isCrossForest);
                        } else {
                            message = DisableUMMailbox(domainDetails, distinguishedName, exchangeServerDetails, exchangeServer, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } catch (Exception e) {
            // The exception is swallowed. message keeps the last value assigned, which may be the
            // result of an earlier pass, or is empty if the first call failed.
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same lock and retry flow as disableUMMailbox. Pin and the other UM settings are passed
     * unchanged to the native call.
     */
    public static String enableUMMailbox(String domainName, long loginId, String exchangeServer, String distinguishedName, String mailboxPolicy, String Extensions, String Pin, String pinExpired, String SIPResourceIdentifier, Properties exchangeServerDetails) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                Properties domainDetails = getDomainDetails(domainName, Long.valueOf(loginId), StrUtil.getContainerDNFromDN(distinguishedName));
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = EnableUMMailboxWin8(domainDetails, distinguishedName, mailboxPolicy, Extensions, Pin, pinExpired, SIPResourceIdentifier, exchangeServerDetails, exchangeServer, isCrossForest);
                        } else {
                            message = EnableUMMailbox(domainDetails, distinguishedName, mailboxPolicy, Extensions, Pin, pinExpired, SIPResourceIdentifier, exchangeServerDetails, exchangeServer, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Catches every exception itself, so unlike most methods here it declares none. The DC lookup
     * runs before the DLL check.
     */
    public static String enableRemoteMailbox(String domainName, long loginId, String distinguishedName, String remoteRoutingAddress, boolean isArchive, Properties exchangeServerDetails) {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            String dcName = getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded() && dcName != null) {
                Properties domainDetails = getDomainDetails(domainName, Long.valueOf(loginId));
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                // Unlike the other retrying methods, the legacy DN given to retryWithNextServer
                // here is read from exchangeServerDetails again on each pass.
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = EnableRemoteMailBoxWin8(domainDetails, distinguishedName, remoteRoutingAddress, isArchive, exchangeServerDetails, dcName, isCrossForest);
                        } else {
                            message = EnableRemoteMailBox(domainDetails, distinguishedName, remoteRoutingAddress, isArchive, exchangeServerDetails, dcName, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN"), domainName, exchangeServerDetails, loginId));
            } else {
                // This key is returned both when the managed DLL is not loaded and when no DC name
                // was found, because the two conditions are tested together.
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * The DC is looked up before the DLL check and passed on as it is, including null. The same
     * container DN drives both the DC choice and the domain details. A missing DLL leaves the
     * message empty.
     */
    public static String applyRetentionPolicy(String domainName, long loginId, String exchangeServer, String distinguishedName, String retentionPolicy, Properties exchangeServerDetails) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            String ouName = StrUtil.getContainerDNFromDN(distinguishedName);
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, ouName);
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                Properties domainDetails = getDomainDetails(domainName, Long.valueOf(loginId), ouName);
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ApplyRetentionPolicyWin8(domainDetails, distinguishedName, retentionPolicy, exchangeServerDetails, exchangeServer, isCrossForest, dcName);
                        } else {
                            message = ApplyRetentionPolicy(domainDetails, distinguishedName, retentionPolicy, exchangeServerDetails, exchangeServer, isCrossForest, dcName);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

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

    // Throws when the object's error is severe or only a warning
    public static void handleErrorsWarning(NativeError errHdlr, Object objectName) throws Exception {
        ArrayList errorListVsObject = new ArrayList();
        String errorSeverity = errHdlr.getSeverityLevel(objectName);
        // Severity is compared case-sensitively. A null or any other level returns without
        // throwing.
        if ((errorSeverity == null) || (!errorSeverity.equals("SEVERE") && !errorSeverity.equals("WARNING"))) {
            return;
        }
        // Even at SEVERE or WARNING, nothing is thrown when no detail table is recorded for this
        // object.
        Hashtable errorDetails = errHdlr.getErrorDetails(objectName);
        if (errorDetails != null) {
            // The exception takes a list, so the single detail table is wrapped as a one-element
            // list.
            errorListVsObject.add(errorDetails);
            throw new LocalizedException(errorListVsObject);
        }
    }

    /**
     * Throws a LocalizedException with every message recorded for objectName, but only at SEVERE;
     * warnings pass silently. Errors are recorded per object name, so callers check each name they
     * care about.
     */
    public static void handleError(NativeError errHdlr, Object objectName) throws Exception {
        String errorSeverity = errHdlr.getSeverityLevel(objectName);
        if ((errorSeverity == null) || !errorSeverity.equals("SEVERE")) {
            return;
        }
        // A severe error with no message list is passed over without an exception.
        ArrayList messageList = errHdlr.getErrorMessage(objectName);
        if (messageList != null) {
            throw new LocalizedException(messageList);
        }
    }

    // Throws only the first error message of a severe error
    public static void getFirstErrorMessage(NativeError errHdlr, Object objectName) throws Exception {
        String errorSeverity = errHdlr.getSeverityLevel(objectName);
        if ((errorSeverity == null) || !errorSeverity.equals("SEVERE")) {
            return;
        }
        // A null list means nothing is thrown, even at SEVERE. The method returns nothing; its
        // only effect is the exception.
        ArrayList messageList = errHdlr.getFirstErrorMessage(objectName);
        if (messageList != null) {
            throw new LocalizedException(messageList);
        }
    }

    /**
     * @return ArrayList object contains the mailBox rights of the given object
     */
    public static ArrayList getMailBoxRights(String domainName, Long loginId, String strSamAccountName) throws Exception {
        NativeError errHdlr = new NativeError();
        ArrayList li = ADHandler.GetMailBoxRights(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(strSamAccountName), errHdlr);
        // The domain is checked before the account, so a severe domain error is the one thrown and
        // the account check is never reached.
        ADHandler.handleError(errHdlr, domainName);
        // The lookup uses the name as passed in, not the escaped form handed to the native call.
        ADHandler.handleError(errHdlr, strSamAccountName);
        return li;
    }

    public static void getInActiveUsers(Properties connectionProps, String dn, String dcName, ArrayList attrList, NativeListener listener, String filterStr) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetInActiveUsers(connectionProps, CommonUtil.escapeDN(dn), dcName, filterStr, attrList, listener, errHdlr);
        // The error key comes from the connection properties. The cast fails if DOMAIN_NAME holds
        // something other than a String.
        String domainName = (String) connectionProps.get("DOMAIN_NAME");
        // The listener is told before handleError may throw, so it still receives the error when
        // the call ends in an exception, and receives null on success. This overload also passes
        // dcName because the query targets a single domain controller.
        listener.setNativeError(domainName, dcName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersRealLastLogon(Properties connectionProps, String dn, String dcName, ArrayList usersList, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersRealLastLogon(connectionProps, CommonUtil.escapeDN(dn), dcName, usersList, attrList, listener, errHdlr);
        // The listener is not notified here, so a failure surfaces only as the exception. The raw
        // property value is the error key and must match the name the native layer recorded under.
        ADHandler.handleError(errHdlr, connectionProps.get("DOMAIN_NAME"));
    }

    public static void getPasswordExpiredUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, long maxpwdtime) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetPasswordExpiredUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), maxpwdtime, attrList, listener, errHdlr);
        // The listener gets the error, or null, before handleError can throw.
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getPasswordExpiredUsersForW2K8(String domainName, Long loginId, String dn, ArrayList attrList, ArrayList psoList, long domMaxPwdTime, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetPasswordExpiredUsersForW2K8(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, psoList, domMaxPwdTime, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    /**
     * Returns the count, or -1 when any error is recorded for domainName, whatever its severity.
     * This method never throws for a native error, so callers must test for -1 rather than rely on
     * an exception; 0 is a real empty result.
     */
    public static int getPasswordExpiredCountForW2K8(Properties connectionProps, String dn, String domainName, boolean isNested, ArrayList psoList, long domMaxPwdTime, String attributes, HashMap errorData) throws Exception {
        int count = 0;
        NativeError errHdlr = new NativeError();
        // dn goes to the native call unescaped, unlike in the listener-based report methods.
        count = ADHandler.GetPasswordExpiredCountForW2K8(connectionProps, dn, isNested, psoList, domMaxPwdTime, attributes, errHdlr);
        if (errHdlr.getError(domainName) != null) {
            count = -1;
            // errorData is optional. When it is given, ERROR_CODE and ERROR_MESSAGE are copied in,
            // possibly as null values if the error table lacks them.
            if (errorData != null) {
                Hashtable errorHash = errHdlr.getError(domainName);
                errorData.put("ERROR_CODE", errorHash.get("ERROR_CODE"));
                errorData.put("ERROR_MESSAGE", errorHash.get("ERROR_MESSAGE"));
            }
        }
        return count;
    }

    public static void getSoonToPasswordExpireUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, long maxpwdtime, long expiretime) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetSoonToPasswordExpireUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), maxpwdtime, expiretime, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getSoonToPasswordExpireUsersForW2K8(String domainName, Long loginId, String dn, ArrayList attrList, ArrayList psoList, long domMaxPwdAgeTime, long reportTime, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetSoonToPasswordExpireUsersForW2K8(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, psoList, domMaxPwdAgeTime, reportTime, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    /**
     * Same contract as getPasswordExpiredCountForW2K8: any recorded error gives -1 and fills
     * errorData when it is given, and no exception is raised for the native error.
     */
    public static int getSoonToPasswordExpireCountForW2K8(Properties connectionProps, String dn, String domainName, boolean isNested, ArrayList psoList, long domMaxPwdAgeTime, long reportTime, String attributes, HashMap errorData) throws Exception {
        int count = 0;
        NativeError errHdlr = new NativeError();
        count = ADHandler.GetSoonToPasswordExpireCountForW2K8(connectionProps, dn, isNested, psoList, domMaxPwdAgeTime, reportTime, attributes, errHdlr);
        if (errHdlr.getError(domainName) != null) {
            count = -1;
            if (errorData != null) {
                Hashtable errorHash = errHdlr.getError(domainName);
                errorData.put("ERROR_CODE", errorHash.get("ERROR_CODE"));
                errorData.put("ERROR_MESSAGE", errorHash.get("ERROR_MESSAGE"));
            }
        }
        return count;
    }

    public static void getRecentlyCreatedUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyCreatedUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyModifiedUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyModifiedUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithScopeBasedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener, String typeFilter, String scopefilter) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithScopeBasedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, typeFilter, scopefilter, errHdlr);
        // The listener is never given the native error here, so callers learn of a severe failure
        // only through the exception.
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithDistributionGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithDistributionGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithSecurityGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithSecurityGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static ArrayList getMoreList(String domainName, Long loginId, String distName) throws Exception {
        NativeError err = new NativeError();
        // The error holder is never inspected, so a native failure does not raise here and the
        // caller gets whatever list the native call returned. distName also goes to the native
        // call unescaped.
        ArrayList list = ADHandler.GetMoreMembers(ADHandler.getDomainDetails(domainName, loginId), distName, err);
        return list;
    }

    public static void getUsers(String domainName, Long loginId, String distName, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distName), attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithFilter(String domainName, Long loginId, String distName, ArrayList attrList, String searchQuery, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithFilter(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distName), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithPhoto(String domainName, Long loginId, String distName, ArrayList attrList, String searchQuery, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithPhoto(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distName), attrList, searchQuery, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithEmptyAttributes(String domainName, Long loginId, String dn, String strfilter, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithEmptyAttributes(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), strfilter, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getDistributionList(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetDistributionlist(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getDynamicDistributionGroups(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetDynamicDistributionGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getNonDistributionList(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetNonDistributionlist(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyBadLoginUsers(Properties connectionProps, String dn, String dcName, ArrayList attrList, NativeListener listener, String searchString) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyBadLoginUsers(connectionProps, CommonUtil.escapeDN(dn), dcName, searchString, attrList, listener, errHdlr);
        String domainName = (String) connectionProps.get("DOMAIN_NAME");
        listener.setNativeError(domainName, dcName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyBadLoginUsers(String domainName, Long loginId, String dn, String dcName, ArrayList attrList, NativeListener listener, String searchString) throws Exception {
        // dn is passed through unescaped because the Properties overload escapes it; escaping it
        // here as well would escape it twice.
        getRecentlyBadLoginUsers(getDomainDetails(domainName, loginId), dn, dcName, attrList, listener, searchString);
    }

    public static void getRecentlyPwdChangedUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyPwdChangedUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), searchQuery, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyPwdUnChangedUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyPwdUnChangedUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), searchQuery, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getPwdNotRequiredUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetPwdNotRequiredUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getCannotChangPwdUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetCannotChangPwdUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getAllPrinters(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetAllPrinters(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getScopeBasedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener, String typeFilter, String scopefilter) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetScopeBasedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, typeFilter, scopefilter, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getDistributionGroups(String domainName, Long loginId, String dn, ArrayList attrB, boolean allMembers, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetDistributionGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, allMembers, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getSecurityGroups(String domainName, Long loginId, String dn, ArrayList attrB, boolean allMembers, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetSecurityGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, allMembers, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getEmptyGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetEmptyGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getManagedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetManagedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUnManagedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUnManagedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static ArrayList getTopBigGroups(String domainName, Long loginId, String dn, int jTopCount, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ArrayList arrAD = ADHandler.GetTopBigGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), jTopCount, attrB, listener, errHdlr);
        // The list is returned only when no severe error is recorded; otherwise the exception
        // takes its place.
        ADHandler.handleError(errHdlr, domainName);
        return arrAD;
    }

    public static void getRecentlyCreatedGroups(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyCreatedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyModifiedGroups(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyModifiedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyDeletedGroups(String domainName, Long loginId, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        // There is no base DN; the search is driven only by searchQuery.
        ADHandler.GetRecentlyDeletedGroups(ADHandler.getDomainDetails(domainName, loginId), searchQuery, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getNestedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener, String uDN, boolean isExcludeNestedGroups) throws Exception {
        NativeError errHdlr = new NativeError();
        // dn and uDN go to the native call unescaped, and errHdlr comes before
        // isExcludeNestedGroups in this call.
        ADHandler.GetNestedGroups(ADHandler.getDomainDetails(domainName, loginId), dn, attrB, listener, uDN, errHdlr, isExcludeNestedGroups);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getAdvGrpMembers(String domainName,Long loginId, String targetNode, ArrayList attrList,ArrayList objectList,Properties grpFilter,Properties fsmoDetailsWithcsv,boolean restrictSearchOnFSMO,NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        // targetNode goes to the native call unescaped and is also used as the second error key.
        ADHandler.GetAdvGrpMembers(ADHandler.getDomainDetails(domainName,loginId), targetNode,attrList,objectList,grpFilter,fsmoDetailsWithcsv, restrictSearchOnFSMO, listener, errHdlr);

        // Warnings are raised here as well as severe errors
        ADHandler.handleErrorsWarning(errHdlr, domainName);
        // This runs after the domain check, so a domain-level error or warning is thrown first and
        // one recorded for the target node is not reached.
        ADHandler.handleErrorsWarning(errHdlr, targetNode);
    }

//Group
	public static void getAdvGrpMembers(String domainName,Long loginID,String groupDn,String dcName,boolean isFirstDC,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,Properties  csvColInfo,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		// Each call gets its own NativeError, so errors from one query never carry into another
		// call's report.
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetAdvGrpMembersByDC(domainDetails,groupDn,dcName,isFirstDC,attributeList,objectsList,raDcFlags,csvColInfo,ewOrNot,neNative,l_errHdlr);
		// The same holder is checked twice, first with the domain name and then with the group DN.
		// A message can therefore name either the domain or the group being expanded.
		handleErrorsWarning(l_errHdlr,domainName);
		handleErrorsWarning(l_errHdlr,groupDn);
	}

	public static void getBulkMigNestedMembers(String domainName,Long loginID,ArrayList dnList,ArrayList attributeList,ArrayList objectsList,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// The error holder is filled by the native call but is not checked afterwards in this
		// method.
		GetBulkMigNestedMembers(domainDetails,dnList,attributeList,objectsList,neNative,l_errHdlr);
	}

	public static void getUserMemberOfAssociation(String domainName,Long loginID,ArrayList dnList,ArrayList attributeList,ArrayList objectsList,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// As in getBulkMigNestedMembers, the holder is not checked after the native call here.
		GetUserMemberOfAssociation(domainDetails,dnList,attributeList,objectsList,neNative,l_errHdlr);
	}

	public static void getAdvGrpMembersCrossForest(String domainName,Long loginID,ArrayList objectSid,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,Properties  csvColInfo,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		// This overload passes no DC name and isFirstDC false. The DC-specific overload below
		// takes the same path with those two values unset.
		getAdvGrpMembersCrossForest(domainName,loginID,objectSid,null,false,attributeList,objectsList,raDcFlags,csvColInfo,ewOrNot,neNative);
	}	

	public static void getAdvGrpMembersCrossForest(String domainName,Long loginID,ArrayList objectSid,String sDcName,boolean isFirstDC,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,Properties  csvColInfo,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetAdvGrpMembersCrossForest(domainDetails,objectSid,sDcName,isFirstDC,attributeList,objectsList,raDcFlags,csvColInfo,ewOrNot,neNative,l_errHdlr);
		// The SID list itself is the key checked, because a cross-forest lookup has no single DN
		// to name.
		handleErrorsWarning(l_errHdlr,objectSid);
	}

	public static void getGroupUsersCrossForest(String domainName,Long loginID,ArrayList objectSid,ArrayList attributeList,String objType,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		getGroupUsersCrossForest(domainDetails,objectSid,attributeList,objType,neNative,l_errHdlr);
		// Errors are checked against the SID list, matching the advanced cross-forest lookup
		// above.
		handleErrorsWarning(l_errHdlr,objectSid);
	}

	public static void getQueryDLMembers(String domainName,Long loginID,String userQuery,String dcName,boolean isFirstDC,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// This version queries the named DC. getQueryDLMembers without dcName leaves the choice of
		// DC to the native side.
		GetQueryDLMembersByDC(domainDetails,userQuery,dcName,isFirstDC,attributeList,objectsList,raDcFlags,ewOrNot,neNative,l_errHdlr);
		handleErrorsWarning(l_errHdlr,domainName);
		// The query text is the second key checked, so messages tied to the query and not the
		// domain are reported too.
		handleErrorsWarning(l_errHdlr,userQuery);
	}

	public static void getQueryDLMembers(String domainName,Long loginID,String userQuery,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetQueryDLMembers(domainDetails,userQuery,attributeList,objectsList,raDcFlags,ewOrNot,neNative,l_errHdlr);
		handleErrorsWarning(l_errHdlr,domainName);
		handleErrorsWarning(l_errHdlr,userQuery);
	}

//OU
	public static void getOtherDomainObjects(Properties domainDetails,String ouIdentifier,String dcName,ArrayList objectsList,ArrayList filterValues,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		// Callers pass the OU identifier unescaped. It is escaped here, once, before it reaches
		// the native query.
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
		GetOtherDomainObjects(domainDetails,ouIdentifier,dcName,objectsList,filterValues,neNative,l_errHdlr);
		// The name used in the report comes from the DOMAIN_NAME entry of domainDetails, because
		// this overload has no domainName argument.
		handleError(l_errHdlr,domainDetails.get("DOMAIN_NAME"));
	}

//Group
	public static ArrayList getGroups(String domainName,Long loginID,ArrayList objectsList)throws Exception{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		ArrayList temp = GetGroups(domainDetails,objectsList,l_errHdlr);
		// handleError runs before the list is returned. If it throws, the caller gets the
		// exception and not a partial list.
		handleError(l_errHdlr,domainName);
		return temp;
	}

//Computer
	public static void getActiveComputers(Properties domainDetails,String ouIdentifier,String dcName,ArrayList objectsList,NativeListener neNative,String isRecursive)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
		GetActiveComputers(domainDetails,ouIdentifier,dcName,isRecursive,objectsList,neNative,l_errHdlr);
		// The cast assumes DOMAIN_NAME is stored as a String. A value of another type would fail
		// here with ClassCastException.
		String domainName = (String) domainDetails.get("DOMAIN_NAME");
		// The error is handed to the listener under both the domain and the DC before handleError
		// runs, so the listener already has it if handleError throws.
		neNative.setNativeError(domainName, dcName, l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

	public static void getInActiveComputers(Properties domainDetails,String ouIdentifier,String dcName,ArrayList objectsList,NativeListener neNative,String isRecursive)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
		GetInActiveObjects(domainDetails,ouIdentifier,dcName,isRecursive,objectsList,neNative,l_errHdlr);
		String domainName = (String) domainDetails.get("DOMAIN_NAME");
		// The error is recorded against the DC that was queried as well as the domain, so each
		// DC's result can be told apart.
		neNative.setNativeError(domainName, dcName, l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Computer
	public static void getInActiveComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative,String isRecursive)throws Exception{
		NativeError l_errHdlr = new NativeError();
		// The OU name is escaped before the domain details are looked up. Only the native call
		// below uses the escaped value.
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetInActiveComputers(domainDetails,ouName,isRecursive,objectsList,neNative,l_errHdlr);
		// This overload has no DC name, so the error is recorded for the domain only.
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Computer
	public static void getDisabledComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetDisabledObjects(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Computer
	public static void getEnabledComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetEnabledObjects(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Computer        
	public static void getTrustedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetTrustedObjects(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Computer
	public static void getComputerObjects(String domainName,Long loginID,String domainDN,ArrayList objectsList,NativeListener neNative)throws Exception
	{   
		NativeError l_errHdlr = new NativeError();
		// Despite the name, the domain DN goes through the same DN escaping as an OU name before
		// the query.
		domainDN = CommonUtil.escapeDN(domainDN);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetComputerObjects(domainDetails,domainDN,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName); 
	}

//Computer
	public static void getDomainControllerObjects(String domainName,Long loginID,String domainDN,ArrayList objectsList,NativeListener neNative)throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		domainDN = CommonUtil.escapeDN(domainDN);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// Domain controllers are read under the escaped domain DN, and the errors are reported the
		// same way as for other computer queries.
		GetDomainControllerObjects(domainDetails,domainDN,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Computer
	public static void getBitlockerEnabledComputers(String domainName,Long loginID,String ouName,ArrayList objectList,NativeListener neNative)throws Exception{
		ouName = CommonUtil.escapeDN(ouName);
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// Here false selects computers with BitLocker enabled. getBitlockerDisabledComputers
		// passes true, so the flag means the opposite of what this method's name suggests.
		GetComputersBasedOnBitlockerStatus(domainDetails,ouName,objectList,false, neNative, l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

//Computer        
	public static void getBitlockerDisabledComputers(String domainName,Long loginID,String ouName,ArrayList objectList,NativeListener neNative)throws Exception{
		ouName = CommonUtil.escapeDN(ouName);
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetComputersBasedOnBitlockerStatus(domainDetails,ouName,objectList,true, neNative, l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

//Computer
	public static void getBitlockerObjects(String domainName,Long loginID,String ouName,ArrayList objectList,NativeListener neNative)throws Exception{
		ouName = CommonUtil.escapeDN(ouName);
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetBitlockerObjects(domainDetails,ouName,objectList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

//Computer
	public static void getRecentlyModifiedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative,String filter)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetRecentlyModifiedComputers(domainDetails,ouName,objectsList,neNative,filter,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

// Computers
	public static void getRecentlyCreatedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative,String filter)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetRecentlyCreatedComputers(domainDetails,ouName,objectsList,neNative,filter,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}	

//Computers
	public static void getRecentlyDeletedComputers(String domainName,String attributeName,Long loginID,ArrayList objectsList,NativeListener neNative)throws Exception{
		// No DN is escaped here, because this query takes an attribute name and not a DN. Note
		// that attributeName comes before loginID in this signature, unlike the other wrappers.
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetRecentlyDeletedComputers(domainDetails,attributeName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

///Computers
	public static void getOSBasedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative,String operatingSystem,String servicePack)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetOSBasedComputers(domainDetails,ouName,objectsList,neNative,operatingSystem,servicePack,l_errHdlr);
		// Only handleError sees the error here; the listener is not given it through
		// setNativeError.
		handleError(l_errHdlr,domainName);
	}	

//Computers
	public static void getManagedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetManagedComputers(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

//Computers
	public static void getUnManagedComputers(String domainName,Long loginID,String OuName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		OuName = CommonUtil.escapeDN(OuName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetUnManagedComputers(domainDetails,OuName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

	/**
	 * The caller already holds domainDetails, so no lookup by login is made here.
	 */
	public static void getAllComputers(Properties domainDetails,String ouIdentifier,String dcName,ArrayList attributeList,NativeListener neNative) throws Exception	{
        NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
        // Results go to the listener; attributeList only selects what is read.
        GetAllComputers(domainDetails, ouIdentifier,dcName, attributeList,neNative,l_errHdlr);
        String domainName = (String) domainDetails.get("DOMAIN_NAME");
        neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
        handleError(l_errHdlr,domainName);
    }

    public static void getComputersOfDuplicateAttributes(String domainName,Long loginID,String ouIdentifier,ArrayList attributeList,NativeListener neNative) throws Exception    
    {   
        NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
        Properties domainDetails = getDomainDetails(domainName,loginID);
        GetComputersOfDuplicateAttributes(domainDetails,ouIdentifier,attributeList,neNative,l_errHdlr);
        // The domain name is read back from domainDetails and not taken from the domainName
        // argument.
        handleError(l_errHdlr,domainDetails.get("DOMAIN_NAME"));
    }

    public static void getLogonHourReports(Integer configType,Long configId,String domainName,Long loginID,String ouIdentifier,ArrayList attributeList,NativeListener neNative,ArrayList logonTimePerDayList,int loginInfoScope) throws Exception    
    {   
        NativeError l_errHdlr = new NativeError();
        ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
        Properties domainDetails = getDomainDetails(domainName,loginID);
        // configType and configId are passed only to this overload's native call. The overload
        // without them calls the other native variant.
        GetLogonHourReports(configType,configId,domainDetails,ouIdentifier,attributeList,neNative,logonTimePerDayList,loginInfoScope,l_errHdlr);
        handleError(l_errHdlr,domainName);
    }

    public static void getLogonHourReports(String domainName,Long loginID,String ouIdentifier,ArrayList attributeList,NativeListener neNative,ArrayList logonTimePerDayList,int loginInfoScope) throws Exception    
    {   
        NativeError l_errHdlr = new NativeError();
        ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
        Properties domainDetails = getDomainDetails(domainName,loginID);
        GetLogonHourReports(domainDetails,ouIdentifier,attributeList,neNative,logonTimePerDayList,loginInfoScope,l_errHdlr);
        handleError(l_errHdlr,domainName);
    }

	//User
	public static void getRecentlyLoggedOnUsers(Properties domainDetails,String distinguishedName,String dcName,ArrayList objectsList,NativeListener neNative,String recentChangeFilters)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		// The native call takes recentChangeFilters before the listener, which is the reverse of
		// this method's parameter order.
		GetRecentlyLoggedOnUsers(domainDetails,distinguishedName,dcName,objectsList,recentChangeFilters,neNative,l_errHdlr);
		String domainName = (String) domainDetails.get("DOMAIN_NAME");
		// The DC name is passed along with the error, so a failure on one DC is recorded
		// separately from other DCs of the same domain.
		neNative.setNativeError(domainName,dcName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

	//User
	public static void getAccountExpiredUsers(String domainName,Long loginID,String distinguishedName,ArrayList filterValues,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetAccountExpiredUsers(domainDetails,distinguishedName,filterValues,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getRecentlyExpiredUsers(String domainName,Long loginID,String distinguishedName,ArrayList expiredUserFidelity,NativeListener neNative,String action)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// action is passed before the listener, unlike this method's own parameter order.
		GetRecentlyExpiredUsers(domainDetails,distinguishedName,expiredUserFidelity,action,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getSoonToExpireUsers(String domainName,Long loginID,String distinguishedName,ArrayList expiredUserFidelity,NativeListener neNative,String action)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// This uses the same argument order as getRecentlyExpiredUsers. Only the native query
		// differs.
		GetSoonToExpireUsers(domainDetails,distinguishedName,expiredUserFidelity,action,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getDisabledAccounts(String domainName,Long loginID,String ouIdentifier, ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetDisabledAccounts(domainDetails,ouIdentifier, objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getSmartCardEnabledUsers(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetSmartCardEnabledUsers(domainDetails,distinguishedName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getEnabledAccounts(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetEnabledAccounts(domainDetails,distinguishedName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getDialInAccessAllowedUsers(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetDialInAccessAllowedUsers(domainDetails,distinguishedName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getDialInAccessDeniedUsers(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetDialInAccessDeniedUsers(domainDetails,distinguishedName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getLockedOutAccounts(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,ArrayList psoObjectsList, long domainLockDuration,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// psoObjectsList and domainLockDuration are passed through unchanged. This method does
		// nothing with the duration itself.
		GetLockedOutAccounts(domainDetails,distinguishedName,objectsList,psoObjectsList,domainLockDuration,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

	//User
	public static void getUsersWithMultiGroups(String domainName,Long loginID,String distinguishedName,ArrayList filterValues,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetUsersWithMultiGroups(domainDetails,distinguishedName,filterValues,neNative,l_errHdlr);
		// Only handleError sees the error here; the listener is not given it through
		// setNativeError.
		handleError(l_errHdlr,domainName);
	}

//User
	public static void getLogonRestrictionUsers(String domainName,Long loginID,String distinguishedName,String compName,ArrayList attributeList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// compName is passed as given, without escaping; only the DN is escaped.
		GetLogonRestrictionUsers(domainDetails,distinguishedName,compName,attributeList,neNative,l_errHdlr);
		handleError(l_errHdlr,domainName);
	}

//Users
	public static void getMustChangePwdUsers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetMustChangePwdUsers(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		// setNativeError comes before handleError so the listener has the error even if
		// handleError throws.
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Domain
	public static void getReplicationStatus(String domainName,Long loginID,ArrayList dcName,Properties ipvsDn,ArrayList replicationStatusFields,NativeListener neNative, NativeError errHdlr)throws Exception
	{
		// The caller supplies errHdlr and must inspect it afterwards. This method reports nothing
		// itself, so errors from several calls can gather in one holder.
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetReplicationStatus(domainDetails,dcName,ipvsDn,replicationStatusFields,neNative,errHdlr);
	}

    public static NativeError triggerReplication(String domainName, Long loginId, String destDC, String dnsName, ArrayList<String> partitionList, boolean isForceSync, String sourceDsaUuid) throws Exception 
    {
        NativeError errHdlr = new NativeError();
        // The callee takes sourceDsaUuid before isForceSync, the reverse of this method's
        // parameters. Nothing is thrown here, so the caller gets errHdlr back and has to inspect
        // it itself.
        TriggerReplication( getDomainDetails(domainName,loginId),destDC,dnsName,partitionList,sourceDsaUuid,isForceSync, errHdlr);
        return errHdlr;
    }

    public static void syncDCTime(String domainName,Long loginId,String destDC,int syncFlags) throws Exception
    {
        NativeError errHdlr = new NativeError();
        SyncDCTime(getDomainDetails(domainName,loginId),destDC,syncFlags,errHdlr);
        // Errors are looked up under destDC, not domainName.
        handleError(errHdlr,destDC);
    }

    public static void getObjectReplicationStatus(String domainName,Long loginId, ArrayList dcList, ArrayList dnList, ArrayList attributeList,NativeListener listener) throws Exception 
    {
        NativeError errHdlr = new NativeError();
        // The DC, DN and attribute lists are handed on as given. Errors are looked up under
        // domainName.
        GetObjectReplicationStatus( getDomainDetails(domainName,loginId), dcList,dnList,attributeList,listener, errHdlr);
        handleError(errHdlr,domainName);
    }

    public static void triggerLingeringObjects(String domainName,Long loginId,ArrayList objectList,NativeError errHdlr) throws Exception
    {
        // Errors are written into the caller's errHdlr and are not raised here. The same holds for
        // the other lingering-object methods below, so the caller decides what a failure means.
        TriggerLingeringObjects(getDomainDetails(domainName,loginId),objectList,errHdlr);
    }

    public static void getLingeringObjectCompletionStatus(String domainName,Long loginId,NativeLingeringObjectDetails object,NativeError errHdlr)throws Exception
    {
        GetLingeringObjectCompletionStatus(getDomainDetails(domainName,loginId),object,errHdlr);
    }

    public static void getLingeringObjects(String domainName,Long loginId,NativeLingeringObjectDetails object,NativeError errHdlr)throws Exception
    {
        GetLingeringObjects(getDomainDetails(domainName,loginId), object, errHdlr);
    }

    public static void deleteLingeringObject(String domainName, Long loginId, String objectDN, String dcName, NativeError errHdlr)throws Exception
    {
        // The callee takes dcName before objectDN, the reverse of this method's parameter order.
        DeleteLingeringObject(getDomainDetails(domainName,loginId),dcName,objectDN,errHdlr);
    }

    /**
     * Retrieves the unmanaged users under the given container and passes them to the listener.
     * @param distinguishedName  The FQDN name.
     * @param attrB  List of Attributes to be fetched.
     */
    public static void getUnManagedUsers(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener)throws Exception
    {
        NativeError errHdlr = new NativeError();
        // The DN is escaped before the query. The listener receives results and, below, the error
        // kept under domainName.
        GetUnManagedUsers(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        // The listener receives the error before handleError runs, so it still holds the error if
        // handleError throws. Every method that calls setNativeError keeps this order.
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);
    }

    public static void getAllManagerUsers(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener)throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetAllManagerUsers(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        handleError(errHdlr,domainName);
    }

    /**
     * getManagerBasedUsers 
     * This method is used to fetch Manager Based users from the Specified Domain Name .
     */
    public static void getManagerBasedUsers(String domainName,Long loginId,String distinguishedName,String GrpdName,ArrayList attrB,NativeListener listener)throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetManagerBasedUsers(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),GrpdName,attrB,listener,errHdlr);
        handleError(errHdlr,domainName);
    }

    public static void getAllOUs(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetAllOUs(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);
    }

    public static void getEmptyOUs(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetEmptyOUs(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        handleError(errHdlr,domainName);
    }

    public static void getUserObjectsOU(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetUserObjectsOU(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        handleError(errHdlr,domainName);
    }

    public static void getComputerObjectsOU(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetComputerObjectsOU(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        handleError(errHdlr,domainName);
    }

    public static void getRecentlyCreatedOUs(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener,String filterString) throws Exception
    {
        NativeError errHdlr = new NativeError();
        // filterString is passed after the listener, not before the DN as in the contact queries.
        GetRecentlyCreatedOUs(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,filterString,errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);
    }

    public static void getRecentlyModifiedOUs(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener,String filterString) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetRecentlyModifiedOUs(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,filterString,errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);
    }

    /**
     * getNonInheritableFiles
     * This method is used to fetch Non-Inheritable Permissions on the files under <shareName>
    */
    public static void getNonInheritableFiles(String domainName,String shareName, Long loginId,ArrayList attributeList, boolean isShareFolderPath,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetNonInheritableFiles(getDomainDetails(domainName,loginId),shareName, attributeList,isShareFolderPath,listener, errHdlr);
        // getFirstErrorMessage is used instead of handleError, and its return value is discarded.
        getFirstErrorMessage(errHdlr, domainName);
    }

    public static void getFilesOverFullControl(String domainName,String shareName,String trustee, Long loginId,ArrayList attributeList,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        // The trustee is escaped like a DN before being matched.
        GetFilesOverFullControl(getDomainDetails(domainName,loginId),shareName, CommonUtil.escapeDN(trustee),attributeList,listener, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getFilesOverAnyControl(String domainName,String shareName,String trustee, ArrayList groups, Long loginId,ArrayList attributeList, String permValue, int folderLevel, boolean isShareFolderPath, Properties excludeFilters,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        // Domain details come from SmbjUtil.getModifiedDomainDetails rather than getDomainDetails.
        // trustee is passed as given, without CommonUtil.escapeDN, unlike getFilesOverFullControl.
        GetFilesOverAnyControl(SmbjUtil.getModifiedDomainDetails(domainName,loginId), shareName, trustee, groups, attributeList, permValue, folderLevel, isShareFolderPath, excludeFilters, listener, errHdlr);
        String errorSeverity=errHdlr.getSeverityLevel(domainName);
        // Only a SEVERE severity with at least one message raises LocalizedException. A lower
        // severity, a null severity or an empty message list returns normally, and the listener
        // keeps whatever rows it has already received.
        if((errorSeverity!=null) && errorSeverity.equals("SEVERE")){
            ArrayList messageList = errHdlr.getErrorMessage(domainName);
            if((messageList!=null) && (messageList.size()>0))
                throw new LocalizedException(errHdlr.getErrorList(domainName));
        }
    }

    /**
     * 
      * Get all groups for a Trustee
      */
    public static Properties getMemberOfForTrustee(String domainName,Long loginId,  ArrayList sidList)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        // The returned Properties is handed back as is, after handleError has had the chance to
        // throw.
        Properties properties = GetMemberOfForTrustee(getDomainDetails(domainName,loginId), sidList, errHdlr);
        if(errHdlr != null)
            handleError(errHdlr, domainName);
        return properties;
    }

    public static void getAllContacts(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetAllContacts(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName), attributeList,listener, errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getMailEnabledContacts(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetMailEnabledContacts(getDomainDetails(domainName,loginId), CommonUtil.escapeDN(distinguishedName), attributeList,listener, errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr, domainName);		
    }

    public static void getRecentlyDeletedContacts(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener,String filterString)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        // For the contact queries, filterString goes ahead of the DN. The OU queries instead pass
        // it after the listener.
        GetRecentlyDeletedContacts(getDomainDetails(domainName,loginId), filterString,CommonUtil.escapeDN(distinguishedName), attributeList,listener, errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);
    }

    public static void getRecentlyModifiedContacts(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener,String filterString) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetRecentlyModifiedContacts(getDomainDetails(domainName,loginId), filterString,CommonUtil.escapeDN(distinguishedName), attributeList,listener, errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);

    }

    public static void getRecentlyCreatedContacts(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener,String filterString) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetRecentlyCreatedContacts(getDomainDetails(domainName,loginId),filterString,CommonUtil.escapeDN(distinguishedName),attributeList,listener,errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);
    }

    public static void getUsersTerminalServiceProperties(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetUsersTerminalServiceProperties(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName), attributeList,listener, errHdlr);
        handleError(errHdlr, domainName);		
    }

    public static void getUsersWithTerminalServerAccess(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetUsersWithTerminalServerAccess(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName), attributeList,listener, errHdlr);
        handleError(errHdlr, domainName);		
    }

    /**
     * This method retrieves the security permissions of a specific folder by invoking native call.
     *@param domainName domain Name of the folder to be looked up
     *@param loginId loginId of the user who performs this operation
     *@param folderPath path whose permission should be retrieved
     *@return Collection of permissions
     */
    public static ArrayList getFolderPermissions(String domainName,Long loginId,String folderPath)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        // Only exceptions thrown by the call reach the caller. errHdlr is never read afterwards,
        // so errors recorded in it go no further.
        return GetFolderPermissions(SmbjUtil.getModifiedDomainDetails(domainName,loginId),folderPath,errHdlr);
    }

    /*This method is just used to get  permissions for local folder . Don't ever use this with Domain credentials*/
    public static ArrayList getFolderPermissionsFromLocal(String folderPath)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        // The default domain and CommonUtil.ADMIN_LOGIN_ID are used whatever folderPath is given.
        Properties domainDetails = getDomainDetails(DomainUtil.getDefaultDomain(), CommonUtil.ADMIN_LOGIN_ID);
        domainDetails.put("ACCOUNT_LOOKUP_STATUS",0); //Don't perform account lookup for local system
        return GetFolderPermissionsFromLocal(domainDetails, folderPath,errHdlr);
    }

    public static boolean belongsToClusterSharedVolume(String domainName,Long loginId,String csvFolderPath) throws Exception
    {
      NativeError errHdlr = new NativeError();
      // errHdlr is not read after the call, so only thrown exceptions reach the caller.
      return BelongsToClusterSharedVolume(getDomainDetails(domainName,loginId),csvFolderPath,errHdlr);
    }

    public static ArrayList getSharePermissions(String domainName,Long loginId,String folderPath) throws Exception
    {
        NativeError errHdlr = new NativeError();
        // errHdlr is not read after the call, so only thrown exceptions reach the caller.
        return GetSharePermissions(getDomainDetails(domainName,loginId),folderPath,errHdlr);
    }

    public static void getUsersWithFullControl(String domainName,Long loginId,String distinguishedName,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetUsersWithFullControl(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),listener, errHdlr);
        handleError(errHdlr, domainName);		
    }

    /**
     * Get all objects on which a specific trustee/member of trustreelist  have permission on 
     */ 
    public static void getObjectsWithPermission(String domainName,Long loginId,String distinguishedName,String trustee,String permValue,String rootLevel,ArrayList attributeList,Properties showOnlyFilters,Properties excludeFilters,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        // trustee comes after the listener, just before errHdlr, and the show-only and exclude
        // filters come before the listener.
        GetObjectsWithPermission(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName), attributeList,permValue,rootLevel, showOnlyFilters,excludeFilters,listener,trustee, errHdlr);
        handleError(errHdlr, domainName);		
    }

    public static void getSubnetsWithPermission(String domainName,Long loginId,String distinguishedName, String trustee,String permValue,String rootLevel,ArrayList attributeList,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties prop = getDomainDetails(domainName,loginId);
        // Builds the subnets container from the configuration naming context. For example,
        // "CN=Configuration,DC=corp,DC=local" gives
        // "CN=Subnets,CN=Sites,CN=Configuration,DC=corp,DC=local". The distinguishedName parameter
        // is not used. If the key is absent, the string "null" ends the DN.
        String dn = "CN=Subnets,CN=Sites,"+(String)prop.get("CONFIGURATION_NAMING_CONTEXT");

        // Empty Properties are passed for both the show-only and the exclude filters.
        GetObjectsWithPermission(prop,CommonUtil.escapeDN(dn),attributeList,permValue,rootLevel,new Properties(),new Properties(),listener,trustee,errHdlr);
        handleError(errHdlr,domainName);
    }

    /**
     * Returns servers with specified permission
     */
    public static void getServersWithPermission(String domainName,Long loginId,String distinguishedName,String trustee,ArrayList attributeList,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();		
        // Here errHdlr comes before trustee.
        GetServersWithPermission(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName), attributeList,listener, errHdlr,trustee);
        handleError(errHdlr, domainName);		
    }

    public static Properties getTrusteeForObjects(String domainName,Long loginId,String distinguishedName, ArrayList attributeList,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();		
        Properties language = ADSMPersUtil.getLanguageSettings();
        // lcid must be a decimal string. A missing or non-numeric value makes Long.parseLong throw
        // NumberFormatException before any lookup is made.
        String lcid = (String)language.get("lcid");

        System.out.println("Get ACLs called with lcid"+Long.parseLong(lcid));
        // distinguishedName goes through without CommonUtil.escapeDN, unlike the other directory
        // queries in this class.
        Properties prop = GetTrusteesForObjects(getDomainDetails(domainName,loginId),distinguishedName,attributeList,Long.parseLong(lcid),listener, errHdlr);
        handleError(errHdlr,domainName);
        return prop;
    }

    /**
     * Getting Files Folders and its Permissions from the child folders of <rootPath>
     *@param folderLevel level of child folder to be considered for printing permissions
     */ 
    public static void getFilesAndFolderPermissions(String domainName,Long loginId,String rootPath, ArrayList trusteeList, int folderLevel, String fileType,ArrayList foldersList,Properties showOnlyProperties, Properties excludeProperties,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();	
        // trusteeList is not passed on, and the callee takes fileType before folderLevel. Errors
        // are looked up under rootPath rather than domainName.
        GetFilesAndFolderPermissions(SmbjUtil.getModifiedDomainDetails(domainName,loginId), rootPath, fileType, folderLevel, listener, showOnlyProperties, excludeProperties, foldersList, errHdlr);
        handleError(errHdlr, rootPath);		
    }

    /**
     * Get NTFS Folders and its permissions with folderDepth level
     */
    public static void getFilesAndFolderPermissions(String domainName,Long loginId,String rootPath, ArrayList trusteeList, int folderDepth,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();	
        // trusteeList is not passed on here either. Errors are looked up under rootPath.
        GetNTFSPermissionsForFolders(SmbjUtil.getModifiedDomainDetails(domainName,loginId), rootPath, folderDepth, listener, errHdlr);
        handleError(errHdlr, rootPath);		
	
    }

    /**
     * Get the permission details of the given folder
     */ 
    public static void getPermissionsDetails(String domainName,Long loginId,String folderPath,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();		
        GetPermissionsDetails(SmbjUtil.getModifiedDomainDetails(domainName,loginId), folderPath, listener, errHdlr);
        // Errors are looked up under folderPath.
        handleError(errHdlr, folderPath);		
    }

    /**
     * Getting share permissions of the folders under <rootPath>
     */
    public static void getSharePermissionsForFolder(String domainName,Long loginId,String rootPath, ArrayList trusteeList,  NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        // The callee takes listener before trusteeList. Errors are looked up under rootPath.
        GetSharePermissionsForFolders(SmbjUtil.getModifiedDomainDetails(domainName,loginId), rootPath,listener, trusteeList, errHdlr);
        handleError(errHdlr, rootPath);		
    }

    public static Properties lookupSID(String domain,Long loginId,String sid,String lookupServer) throws Exception
    {
        NativeError errHdlr = new NativeError();	

        // lookupServer is handed on as given. The result is returned only if handleError does not
        // throw.
        Properties prop = LookupSID(getDomainDetails(domain,loginId),sid,lookupServer,errHdlr);
        handleError(errHdlr,domain);
        return prop;

    }

    /**
     * get all objects on which a specific trustee have full control
     */
    public static void getObjectsWithFullPermission(String domainName,Long loginId,String distinguishedName,String trustee,ArrayList attributeList,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        // trustee comes after the listener, just before errHdlr.
        GetObjectsWithFullPermission(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName), attributeList,listener, trustee,errHdlr);
        handleError(errHdlr, domainName);
    }

    /**
     * Get all objects on which there is a non-inherited permission
     */
    public static void getNonInheritableobjects(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)  throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetNonInheritableobjects(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName), attributeList,listener, errHdlr);
        handleError(errHdlr, domainName);
    }

    /**
     * API to fetch the Password Policy from AD
     */
    public static Properties getPasswordPolicyReport(String domainName,Long loginId) throws Exception
    {
        NativeError errHdlr = new NativeError();
        // errHdlr is not read after the call, so only thrown exceptions reach the caller.
        return GetPasswordPolicyReport(getDomainDetails(domainName,loginId),errHdlr);
    }

    /**
     * API to fetch the Account LockOut Policy from AD
     */
    public static Properties getAccountLockOutPolicyReport(String domainName,Long loginId) throws Exception
    {
        NativeError errHdlr = new NativeError();
        // errHdlr is not read after the call, so only thrown exceptions reach the caller.
        return GetAccountLockOutPolicyReport(getDomainDetails(domainName,loginId),errHdlr);
    }

    /**
     * API to fetch the users with Non-Expiry Password
     */
    public static void getAccountNeverExpiredUsers(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetAccountNeverExpiredUsers(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);
    }

    public static void getUsersWithScriptPath(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetUsersWithScriptPath(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr,domainName);

    }

    public static void getUsersWithoutScriptPath(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetUsersWithoutScriptPath(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr,domainName);
    }

    public static void getPOP3DisabledUsers(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener)throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetPOP3DisabledUsers(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName), attrB,listener, errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);
    }

    public static void getPOP3EnabledUsers(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetPOP3EnabledUsers(getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
        listener.setNativeError(domainName,errHdlr.getError(domainName));
        handleError(errHdlr,domainName);

    }

    /**
     * The native query takes the escaped OU DN and streams its results into objlsn. The error
     * collected under domainName is handed to the listener before handleError runs, so the
     * listener holds it whatever handleError then does.
     */
    public static void getIMAP4EnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetIMAP4EnabledUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getSyncEnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetSyncEnabledUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getSyncDisabledUsers(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetSyncDisabledUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getIMAP4DisabledUsers(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetIMAP4DisabledUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    /**
     * This wrapper and the other limit, group and storage queries give the listener no error. Only
     * handleError sees what the native call collected.
     */
    public static void getUsersWithDefaultSendingLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithDefaultSendingLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getUsersNotInGroup(String domainName, Long domainID, String ouDN, String groupName, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersNotInGroup(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), groupName, attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getComputersNotInGroup(String domainName, Long domainID, String ouDN, String groupName, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetComputersNotInGroup(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), groupName, attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getUsersOfDomainUsersGroupOnly(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersOfDomainUsersGroupOnly(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getGroupBasedMembers(String domainName, Long domainID, String ouDN, String groupName, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetGroupBasedMembers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), groupName, attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getUsersWithRestrictedSendingLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithRestrictedSendingLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getUsersWithDefaultReceivingLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithDefaultReceivingLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getUsersWithRestrictedReceivingLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithRestrictedReceivingLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getUsersWithMessageRestrictions(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithMessageRestrictions(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getUsersWithoutMessageRestrictions(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithoutMessageRestrictions(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getUsersWithDefaultStorageLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithDefaultStorageLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getUsersHideFromExchAddresslist(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersHideFromExchAddresslist(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getUsersWithDefaultRecipLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithDefaultRecipLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getUsersWithRestrictedRecipLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithRestrictedRecipLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }

    public static void getProxyAddressBasedUsers(String domainName, Long domainID, String ouDN, String proxyaddresstype, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetProxyAddressBasedUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), proxyaddresstype, attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getProxyAddressBasedGroups(String domainName, Long domainID, String ouDN, String proxyaddresstype, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetProxyAddressBasedGroups(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), proxyaddresstype, attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    /**
     * The details are kept in a local because handleError is keyed by their DOMAIN_NAME entry. The
     * listener, by contrast, gets the error stored under the domainName argument.
     */
    public static void getMailEnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attributeList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domainDetails = getDomainDetails(domainName, domainID);
        GetMailEnabledUsers(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attributeList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        // The lookup uses the name taken from the resolved details, not the argument passed in, so
        // it must match the key the native call reported under.
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
    }

    public static void getMailBoxEnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attributeList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domainDetails = getDomainDetails(domainName, domainID);
        GetMailBoxEnabledUsers(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attributeList, objlsn, errHdlr);
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
    }

    /**
     * enableOrDisable is passed unchanged to the native query. The error handling is the same as
     * for getMailEnabledUsers.
     */
    public static void getLyncEnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attributeList, NativeListener objlsn, boolean enableOrDisable) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domainDetails = getDomainDetails(domainName, domainID);
        GetLyncEnabledUsers(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attributeList, objlsn, errHdlr, enableOrDisable);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
    }

    public static void getUsersWithoutMailBox(String domainName, Long domainID, String ouDN, ArrayList attributeList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domainDetails = getDomainDetails(domainName, domainID);
        GetUsersWithoutMailBox(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attributeList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
    }

    /**
     * Native entry points are implemented outside Java and must keep these exact names and
     * signatures. Each one reports failures into the NativeError it is given. Callers read them
     * back by a key such as the domain name, the object name or a DN.
     */
    private static native boolean CheckObjectExist(Properties domainDetails, String ByteConstraint, String distinguishedName, NativeError dmsErrorObj);

    private static native boolean CheckServerStatus(Properties dPropertyBApcl, NativeError dmsErrorObj);

    private static native Object GetADObjects(Properties dPropertyBApcl, String ByteConstraints, boolean bByteShowOnlyNVC, ArrayList arlprsListProps, boolean bByteSubTree, NativeError dmsErrorObj);

    private static native ArrayList<DirectoryObject> GetADObjectsGPM(Properties dPropertyBApcl, String dConstraintString, NativeError dmsErrorObj);

    private static native Properties GetACLs(Properties dPropertyBApcl, String szBytePath, long path, NativeError dmsErrorObj);

    private static native Properties GetUserObject(Properties dPropertyBApcl, String path, ArrayList arlAttributes, NativeError nativeError);

    private static native Properties GetUserObjectForNTFormat(Properties parameters, String userDN, ArrayList attributeList, NativeError errHdl);

    private static native Properties GetGroupObject(Properties parameters, String groupName, ArrayList attributeList, NativeError errHdl);

    private static native Properties GetGroupObjectWithSID(Properties parameters, String groupName, ArrayList attributeList, NativeError errHdl);

    private static native Properties GetSharedFolderObject(Properties parameters, String resourceName, ArrayList attributeList, NativeError errHdl);

    private static native Properties GetPrinterObject(Properties parameters, String printerName, ArrayList attributeList, NativeError errHdl);

    private static native Properties GetOUObject(Properties parameters, String OUName, ArrayList attributeList, NativeError errHdl);

    private static native boolean IsFolderExists(Properties parameters, String location, NativeError errHdl);

    private static native void WriteToFile(Properties parameters, String location, String content, NativeError errHdl);

    private static native void RemoveFile(Properties parameters, String filename, NativeError errHdl);

    private static native String GetDomainGuid(Properties parameters, NativeError errHdl);

    private static native String GetNewGuid(Properties parameters, NativeError errHdl);

    private static native String GetRemoteComputerDateTime(Properties parameters, String computerName, NativeError errHdl);

    private static native Properties GetContactObject(Properties domainDetails, String contactDN, ArrayList attributeList, NativeError errHdl);

    private static native Properties GetComputerObject(Properties domainDetails, String computerName, ArrayList attributeList, NativeError errHdl);

    private static native Properties GetDomainDNSObject(Properties domainDetails, String domaindDN, ArrayList attributeList, NativeError errHdl);

    private static native ArrayList GetObjectPermissions(String distinguishedName, Properties domainDetails, NativeError errHdl);

    private static native void GetServicesInDC(String distinguishedName, ArrayList properties, Properties domainDetails, NativeError errHdl);

    private static native void GetFilesAndDirectories(String filePath, Properties properties, Properties domainDetails, NativeError errHdl);

    private static native String GetRegistryKeyValue(String distinguishedName, String regPath, String valueLocation, String attribName, Properties domainDetails, NativeError errHdl);

    private static native void GetSubKeysAndValueDetails(ArrayList<Properties> resultList, ArrayList ouKeyValGuids, String valueList, String regDN, Properties domainDetails, NativeError errHdl);

    private static native Properties GetObject(Properties dPropertyBApcl, String dConstraintString1, ArrayList arlAttrs, NativeError dmsErrorObj);

    private static native long CreateObject(Properties dPropertyBApcl, String Name, String Type, String Container, NativeError objNativeReturn);

    private static native long CreateOU(Properties dPropertyBApcl, String Name, String Type, String Container, ArrayList Properties, NativeError objNativeReturn);

    private static native long CheckOU(Properties dPropertyBApcl, String chkContainerDN, NativeError objNativeReturn);

    private static native long SearchAndModifyOU(Properties dProperty, String distinguishedName, String modType, ArrayList dPropList, NativeError nativeErrorObj);

    private static native long AddContact(Properties dPropertyBApcl, String szBytePath, String szByteContainerDN, ArrayList arlPropName, ArrayList arlPropValues, ArrayList arldefaultPropName, NativeError dmsErrorObj);

    private static native long AddUser(Properties dPropertyBApcl, String userName, String szByteContainerDN, String szBytePath, String byteExchHome, ArrayList arlPropName, ArrayList arlPropValues, ArrayList arlOpType, ArrayList arldefaultPropName, ArrayList arldefaultPropValues, ArrayList arlADSOpenOptionPropName, String splPasswd, String Password, String PasswdField, NativeError dmsErrorObj);

    private static native long AddComputer(Properties dPropertyBApcl, String szByteContainerDN, String compName, String account, String uac, ArrayList arlDefaultPropNames, ArrayList arlDefPropVals, ArrayList arlADSOpenOptions, NativeError dmsErrorObj);

    private static native long SearchAndModifyUser(Properties dPropertyBApcl, String byteConstraint, String distinguishedName, String adGuid, ArrayList MofifyPropertyList, ArrayList DeletePropertyList, ArrayList MobilePropList, ArrayList MailPropList, ArrayList SyncPropList, NativeError dmsErrorObj, boolean formsBasedPlan, boolean modifyFlag);

    private static native long SearchAndModifyUserCSV(Properties dPropertyBApcl, String byteConstraintString, String byteUserPasswordField, String szByteContainerDN, ArrayList arlPropName, ArrayList arlPropValues, ArrayList arlOptype, ArrayList arldefaultPropName, ArrayList arldefaultPropValues, NativeError dmsErrorObj,Properties profileProps);

    private static native long SearchAndModifyContact(Properties dPropertyBApcl, String byteName, String byteContainerDN, ArrayList arlOpType, ArrayList arlADSOpenOptionPropName, NativeError dmsErrorObj, boolean isCSVModify);

    private static native long SearchAndModifyGroup(Properties dPropertyBApcl, String bytePath, String byteSAMName, ArrayList arlADSOpenOptionPropName, ArrayList arlOpType, NativeError dmsErrorObj, boolean isCSVModify);

    private static native long SearchAndModifyComputer(Properties dPropertyBApcl, String valueName, String szByteComputerDN, ArrayList arlOpType, ArrayList arldefaultPropValues, NativeError dmsErrorObj, boolean isCSVModify);

    private static native long SearchAndModifyContactCSV(Properties dPropertyBApcl, String byteName, String byteContainerDN, ArrayList arlOpType, ArrayList arlADSOpenOptionPropName, NativeError dmsErrorObj,Properties profileProps);

    private static native long SearchAndModifyGroupCSV(Properties dPropertyBApcl, String bytePath, String byteSAMName, ArrayList arlADSOpenOptionPropName, ArrayList arlOpType, NativeError dmsErrorObj,Properties profileProps);

    private static native long SearchAndModifyComputerCSV(Properties dPropertyBApcl, String valueName, String szByteComputerDN, ArrayList arlOpType, ArrayList arldefaultPropValues, NativeError dmsErrorObj,Properties profileProps);

    private static native void SetUserPhoto(Properties dPropertyBApcl, String byteComputerName, byte[] dataBuffer, int iTotalLength, String szBytePath, NativeError dmsErrorObj);

    private static native long ModifyContact(Properties dPropertyBApcl, String name, ArrayList PropertyNames, ArrayList PropertyValues, NativeListener nativeListenerobj, NativeError dmsErrorObj);

    private static native long UpdateContact(Properties dPropertyBApcl, String key, ArrayList modifyATTR, NativeListener nativeListenerobj, NativeError dmsErrorObj);

    private static native long UpdateComputer(Properties dPropertyBApcl, String computerName, ArrayList modifyATTR, NativeListener nativeListenerobj, NativeError dmsErrorObj);

    private static native void DeleteContact(Properties dPropertyBApcl, String szByteName, NativeError dmsErrorObj);

    private static native long RestoreDefaultSecurityDescriptor(Properties dPropertyBApcl, String szBytePath, NativeError dmsErrorObj);

    private static native void SearchUser(Properties dPropertyBApcl, String ByteCriteria, NativeListener nativeListenerobj, NativeError dmsErrorObj);

    private static native long AddDLGroup(Properties dPropertyBApcl, String szByteContainer, String szByteGroupName, ArrayList arlLstGrpMembers, NativeError dmsErrorObj);

    private static native long AddGroup(Properties dPropertyBApcl, String szByteContainer, String byteSamName, ArrayList arlLstGrpMembers, ArrayList OperationType, NativeError dmsErrorObj);

    private static native long DeleteGroup(Properties parameters, String groupDN, NativeError errHdl);

    private static native long AddCrossForestMembers(Properties parameters, String domainNamingPrefix, ArrayList listOfClasses, boolean addOrRemove, NativeError errHdl);

    private static native long AddToCrossForestGroups(Properties parameters, String domainNamingPrefix, ArrayList listOfClasses, NativeError errHdl);

    private static native boolean IsObjectReplicated(Properties parameters, ArrayList guidList, String dnName, NativeError errHdl);

    private static native void CreateMailBox(Properties parameters, String exchangeServer, String dn, NativeError errHdl);

    private static native void DeleteMailBox2003(Properties parameters, String dc, NativeError errHdl);

    private static native void SetTerminalServiceProps(Properties parameters, String fetchAttr, ArrayList tsParams, String domainName, NativeError nativeError);

    private static native void SetDialInProps(Properties parameters, String domainPrefix, String userName, NativeError nativeError);

    /**
     * Takes no domain details; only the error holder is passed.
     */
    private static native long GetTimeZoneBias(NativeError errHdl);

    /**
     * Returns false both when the object is absent and when anything throws, including a failed
     * domain lookup. Errors gathered in errHdlr are never read, so a false result does not say
     * which case occurred.
     */
    public static boolean checkObjectExist(String domainName, Long domainID, String searchFilter, String dnName) {
        boolean result = false;
        NativeError errHdlr = new NativeError();
        try {
            Properties properties = ADHandler.getDomainDetails(domainName, domainID);
            // The search filter is passed as is; only the DN is escaped.
            result = ADHandler.CheckObjectExist(properties, searchFilter, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName), errHdlr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * As with checkObjectExist, any exception, including a failed domain lookup, yields false. The
     * NativeError content is ignored.
     */
    public static boolean checkServerStatus(String domainName, Long domainID) {
        boolean result = false;
        NativeError errHdlr = new NativeError();
        try {
            Properties properties = ADHandler.getDomainDetails(domainName, domainID);
            result = ADHandler.CheckServerStatus(properties, errHdlr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Domain details are resolved for the contact's parent container, which StrUtil takes from the
     * unescaped DN.
     */
    public static void deleteContact(String domainName, Long domainID, String dn) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.DeleteContact(ADHandler.getDomainDetails(domainName, domainID, StrUtil.getContainerDNFromDN(dn)), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dn), errHdlr);
        // Errors are checked first under the contact's DN and then under the domain name. Both
        // keys are looked up in the same NativeError.
        ADHandler.handleError(errHdlr, dn);
        ADHandler.handleError(errHdlr, domainName);
    }

    /**
     * The object name is escaped with the user-name escape set before creation. That escaped form
     * is the key later used to look up its errors.
     */
    public static long createObject(String domainName, Long domainID, String className, String objName, String dnName) throws Exception {
        NativeError errHdlr = new NativeError();
        objName = com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeString(objName, com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
        String temporaryContainerName = com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName);        
        long result = ADHandler.CreateObject(ADHandler.getDomainDetails(domainName, domainID), className, objName, temporaryContainerName, errHdlr);
        // Errors are reported against the object name first, then against the domain.
        ArrayList errList = errHdlr.getErrorMessage(objName);
        // A missing or empty list for the object name falls back to the errors recorded for the
        // domain.
        if((errList == null) || (errList.isEmpty())) {
            errList = errHdlr.getErrorMessage(domainName);
        }
        // Any non-null list, even an empty one, raises LocalizedException, and handleError below
        // is then skipped.
        if ( errList != null ) {
            throw new LocalizedException(errList);
        }
        // Only reached when neither key produced a list. The container is checked under its
        // escaped DN, the form the native call received.
        ADHandler.handleError(errHdlr, temporaryContainerName);
        return result;
    }

    /**
     * Does not throw on native failures. The NativeError is returned so the caller must inspect
     * it, and the numeric result of CreateOU is discarded.
     */
    public static NativeError createOU(String domainName, Long domainID, String className, String objName, String dnName, ArrayList propList) throws Exception {
        NativeError errHdlr = new NativeError();
        objName = com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeString(objName, com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
        // Domain details are resolved with the raw dnName, while the native call gets the escaped
        // DN and the escaped object name.
        ADHandler.CreateOU(ADHandler.getDomainDetails(domainName, domainID, dnName), className, objName, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName), propList, errHdlr);
        return errHdlr;

    }

    /**
     * Only the native return code reaches the caller. Errors collected in errHdlr are neither
     * checked nor returned.
     */
    public static long checkOU(String domainName, Long domainID, String dnName) throws Exception{
        NativeError errHdlr = new NativeError();
        // The domain is resolved from the raw DN, and the native check receives the escaped form.
        long result = ADHandler.CheckOU(ADHandler.getDomainDetails(domainName, domainID, dnName), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName), errHdlr);
        return result;
    }

    /**
     * Like createOU, this returns the NativeError instead of raising it, and the native return
     * code is dropped.
     */
    public static NativeError searchAndModifyOU(String domainName, Long domainID, String dnName, String modType, String ouDN, ArrayList propList) throws Exception{
        NativeError errHdlr = new NativeError();
        Properties domainDetails = null;
        // When ouDN is given it decides which domain details are used. Otherwise the target's own
        // dnName does. The object acted on is always the escaped dnName.
        if ( ouDN != null ){
            domainDetails = ADHandler.getDomainDetails(domainName, domainID, ouDN);
        }
        else{
            domainDetails = ADHandler.getDomainDetails(domainName, domainID, dnName);
        }
       ADHandler.SearchAndModifyOU(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName), modType, propList, errHdlr);
        return errHdlr;
    }

	/**
	 * Errors are not checked here: the filled NativeError is returned, and the caller must inspect
	 * it. The container name is escaped only for the native call. getDomainDetails receives it
	 * unescaped.
	 */
	public static NativeError addContact(String domainName, Long loginId, String containerName, String userName, ArrayList propList, ArrayList modifyList, ArrayList groupList) throws Exception
	{
		NativeError errHdlr = new NativeError();
		AddContact(getDomainDetails(domainName, loginId, containerName), CommonUtil.escapeDN(containerName), userName, propList, modifyList, groupList, errHdlr);
		return errHdlr;
	}

	public static NativeError addComputer(String domainName, Long loginId, String containerName, String compName, String samAccountName, String password, ArrayList propList, ArrayList modifyList, ArrayList groupList) throws Exception
	{
		NativeError errHdlr = new NativeError();
		AddComputer(getDomainDetails(domainName, loginId, containerName), CommonUtil.escapeDN(containerName), compName, samAccountName, password, propList, modifyList,groupList, errHdlr);
		return errHdlr;
	}

	public static NativeError addUser(String domainName, Long loginId, String containerName, String userName, String samAccountName, String password, ArrayList propList, ArrayList modifyList, ArrayList tsList, ArrayList winNTAttributeList, ArrayList groupList, ArrayList essenAttrList, String homeMDB, String dialIn, String upn) throws Exception
	{
		NativeError errHdlr = new NativeError();
		AddUser(getDomainDetails(domainName, loginId, containerName), CommonUtil.escapeDN(containerName), userName, samAccountName, password, propList, modifyList, tsList, winNTAttributeList, groupList, essenAttrList, homeMDB,dialIn, upn, errHdlr);
		return errHdlr;
	}

	public static long modifyContact(String domainName, Long loginId, String guid, String distinguishedName, ArrayList propList, ArrayList attributeList, NativeListener listener) throws Exception
	{
		long val = 0;
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
		val = ModifyContact(domainDetails, guid, propList, attributeList, listener, errHdlr);
		// Errors are checked under the object's guid first, then under the domain name. Each
		// lookup only sees messages recorded under that key.
		handleError(errHdlr, guid);
		handleError(errHdlr, domainName);
		return val;
	}

	public static NativeError addDLGroup(String domainName, Long loginId, String containerName, String userName, ArrayList propList) throws Exception
	{
		NativeError errHdlr = new NativeError();
		AddDLGroup(getDomainDetails(domainName, loginId, containerName), CommonUtil.escapeDN(containerName), userName, propList, errHdlr);
		return errHdlr;
	}

	public static NativeError searchAndModifyUser(String domainName,Long loginId,String searchDN, String searchString, String ouName, String password, ArrayList propList, ArrayList modifyList, ArrayList tsList, ArrayList winNTAttributeList, ArrayList groupList, boolean removeMemberOf) throws Exception 
	{
		// Same as the overload below with dialinModified set to false.
		return searchAndModifyUser(domainName, loginId, searchDN, searchString, ouName, password, propList, modifyList, tsList, winNTAttributeList, groupList, removeMemberOf,false);
	}

	public static NativeError searchAndModifyUser(String domainName,Long loginId,String searchDN, String searchString, String ouName, String password, ArrayList propList, ArrayList modifyList, ArrayList tsList, ArrayList winNTAttributeList, ArrayList groupList, boolean removeMemberOf,boolean dialinModified) throws Exception 
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = null;
		// A given ouName takes precedence over searchDN when choosing the container for the domain
		// details. Only searchDN is escaped with escapeDN, and only for the native call.
		if(ouName != null) {
			domainDetails = getDomainDetails(domainName, loginId, ouName);
		} else {
			domainDetails = getDomainDetails(domainName, loginId, searchDN);
		}
		SearchAndModifyUser(domainDetails, CommonUtil.escapeDN(searchDN), searchString, password, propList, modifyList, tsList, winNTAttributeList, groupList, errHdlr, removeMemberOf,dialinModified);
		return errHdlr;
	}

	/**
	 * This overload takes removeProps instead of a removeMemberOf flag and calls the CSV variant
	 * of the native routine.
	 */
	public static NativeError searchAndModifyUser(String domainName, Long loginId, String searchDN, String searchString, String ouName, String password, ArrayList propList, ArrayList modifyList, ArrayList tsList, ArrayList winNTAttributeList, ArrayList groupList, Properties removeProps) throws Exception 
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = null;
		if(ouName != null) {
			domainDetails = getDomainDetails(domainName, loginId, ouName);
		} else {
			domainDetails = getDomainDetails(domainName, loginId, searchDN);
		}
		SearchAndModifyUserCSV(domainDetails, CommonUtil.escapeDN(searchDN), searchString, password, propList, modifyList, tsList, winNTAttributeList, groupList, errHdlr, removeProps);
		return errHdlr;
	}

	public static NativeError searchAndModifyContact(String domainName,Long loginId,String searchDN, String searchString, String ouName, ArrayList propList, ArrayList groupList, boolean removeMemberOf) throws Exception
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = null;
		if(ouName != null) {
			domainDetails = getDomainDetails(domainName, loginId, ouName);
		} else {
			domainDetails = getDomainDetails(domainName, loginId, searchDN);
		}
		SearchAndModifyContact(domainDetails, CommonUtil.escapeDN(searchDN), searchString, propList, groupList, errHdlr, removeMemberOf);
		return errHdlr;
	}

	public static NativeError searchAndModifyContact(String domainName,Long loginId,String searchDN, String searchString, String ouName, ArrayList propList, ArrayList groupList,  Properties removeProps) throws Exception
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = null;
		if(ouName != null) {
			domainDetails = getDomainDetails(domainName, loginId, ouName);
		} else {
			domainDetails = getDomainDetails(domainName, loginId, searchDN);
		}
		SearchAndModifyContactCSV(domainDetails, CommonUtil.escapeDN(searchDN), searchString, propList, groupList, errHdlr, removeProps);
		return errHdlr;
	}

	public static NativeError searchAndModifyGroup(String domainName,Long loginId,String searchDN, String searchString, String ouName, ArrayList propList, ArrayList groupList, boolean removeMemberOf) throws Exception
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = null;
		if(ouName != null) {
			domainDetails = getDomainDetails(domainName, loginId, ouName);
		} else {
			domainDetails = getDomainDetails(domainName, loginId, searchDN);
		}
		SearchAndModifyGroup(domainDetails, CommonUtil.escapeDN(searchDN), searchString, propList, groupList, errHdlr, removeMemberOf);
		return errHdlr;
	}

	public static NativeError searchAndModifyGroup(String domainName,Long loginId,String searchDN, String searchString, String ouName, ArrayList propList, ArrayList groupList, Properties removeProps) throws Exception
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = null;
		if(ouName != null) {
			domainDetails = getDomainDetails(domainName, loginId, ouName);
		} else {
			domainDetails = getDomainDetails(domainName, loginId, searchDN);
		}
		SearchAndModifyGroupCSV(domainDetails, CommonUtil.escapeDN(searchDN), searchString, propList, groupList, errHdlr, removeProps);
		return errHdlr;
	}

	public static NativeError searchAndModifyComputer(String domainName,Long loginId,String searchDN, String searchString, String ouName, ArrayList propList, ArrayList groupList, boolean removeMemberof) throws Exception
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = null;
		if(ouName != null) {
			domainDetails = getDomainDetails(domainName, loginId, ouName);
		} else {
			domainDetails = getDomainDetails(domainName, loginId, searchDN);
		}
		SearchAndModifyComputer(domainDetails, CommonUtil.escapeDN(searchDN), searchString, propList, groupList, errHdlr, removeMemberof);
		return errHdlr;
	}

	public static NativeError searchAndModifyComputer(String domainName,Long loginId,String searchDN, String searchString, String ouName, ArrayList propList, ArrayList groupList, Properties removeProps) throws Exception
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = null;
		if(ouName != null) {
			domainDetails = getDomainDetails(domainName, loginId, ouName);
		} else {
			domainDetails = getDomainDetails(domainName, loginId, searchDN);
		}
		SearchAndModifyComputerCSV(domainDetails, CommonUtil.escapeDN(searchDN), searchString, propList, groupList, errHdlr, removeProps);
		return errHdlr;
	}

	public static NativeError setUserPhoto(String domainName,Long loginId,String sid, String dn, byte[] photoBytes, String photoAttrib) throws Exception
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(dn));
		// The array length is passed separately to the native routine. A null photoBytes throws
		// NullPointerException here, before any native call.
		SetUserPhoto(domainDetails, sid, photoBytes, photoBytes.length, photoAttrib, errHdlr);
		handleError(errHdlr, sid);
		handleError(errHdlr, domainName);
		return errHdlr;
	}

	public static void restoreDefaultSecurityDescriptor(String domainName,Long loginId,String sid) throws Exception
	{
		NativeError errHdlr = new NativeError();
		RestoreDefaultSecurityDescriptor(getDomainDetails(domainName, loginId), sid, errHdlr);
		// Messages recorded under the object's sid are thrown first as a LocalizedException. Only
		// if there are none is the error handler checked again under domainName.
		ArrayList messageList = errHdlr.getErrorMessage(sid);
		if(messageList != null)
		{
			throw new LocalizedException(messageList);
		}
		handleError(errHdlr, domainName);
	}

	public static NativeError addGroup(String domainName,Long loginId,String containerName, String userName, ArrayList propList, ArrayList groupList) throws Exception
	{
		NativeError errHdlr = new NativeError();
		AddGroup(getDomainDetails(domainName, loginId, containerName), CommonUtil.escapeDN(containerName), userName, propList, groupList, errHdlr);
		return errHdlr;
	}

	/**
	 * The container for the domain details is taken from the group's DN. Errors are checked under
	 * that same DN.
	 */
	public static void deleteGroup(String domainName,Long loginId,String dn) throws Exception
	{
		NativeError errHdlr = new NativeError();
		DeleteGroup(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(dn)), dn, errHdlr);
		handleError(errHdlr, dn);
	}

	private static native String SetConsistencyGuid(Properties p,String containerName,String filter,NativeError error);

	/**
	 * Returns null if building the domain details or the native call throws. The exception is only
	 * printed, and errHdlr is not read after the call.
	 */
	public static String setConsistencyGuid(String domainName,Long loginId,String searchDN,String searchString)
	{
		String objectGUID = null;
		try
		{
		Properties domainDetails = null;
		domainDetails = getDomainDetails(domainName, loginId, searchDN);
		NativeError errHdlr = new NativeError();
		objectGUID = SetConsistencyGuid(domainDetails, CommonUtil.escapeDN(searchDN), searchString, errHdlr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return objectGUID;
	}

	/**
	 * The domain details are built for the container of groupDN. isRemove is passed through to the
	 * native routine. The NativeError is returned unchecked.
	 */
	public static NativeError addCrossForestMembers(String domainName, Long loginId, String groupDN,ArrayList membersList, boolean isRemove) throws Exception
	{
		NativeError errHdlr = new NativeError();
		AddCrossForestMembers(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(groupDN)), groupDN, membersList, isRemove, errHdlr);
		return errHdlr;
	}

	public static NativeError addToCrossForestGroups(String domainName, Long loginId, String objectSid, ArrayList groupList) throws Exception
	{
		NativeError errHdlr = new NativeError();
		AddToCrossForestGroups(getDomainDetails(domainName, loginId), objectSid, groupList, errHdlr);
		return errHdlr;
	}

	/**
	 * Wraps the single server name in a one-element list and delegates to the list overload.
	 */
	public static boolean isObjectReplicated(String domainName, Long loginId, String objectDN, String gcName) throws Exception
	{
		ArrayList dcList = new ArrayList(); 
		dcList.add(gcName);
		return isObjectReplicated(domainName, loginId, objectDN, dcList);
	}

	/**
	 * The error handler is not inspected, so a failure shows only through the returned boolean or
	 * a thrown exception.
	 */
	public static boolean isObjectReplicated(String domainName, Long loginId, String objectDN, ArrayList dcList) throws Exception
	{
		NativeError errHdlr = new NativeError();
		return IsObjectReplicated(getDomainDetails(domainName, loginId), dcList, objectDN, errHdlr);
	}

	/**
	 * Only the native bias value is returned. errHdlr is not examined.
	 */
	public static long getTimezone() throws Exception
	{
		long val = 0;
		NativeError errHdlr = new NativeError();
		val = GetTimeZoneBias(errHdlr);
		return val;
	}

	public static void createMailBox(String domainName,Long loginId,String sid,String dn,String mailBoxStore) throws Exception
	{
		NativeError errHdlr = new NativeError();
		CreateMailBox(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(dn)), sid, mailBoxStore, errHdlr);
		ArrayList messageList = errHdlr.getErrorMessage(sid);
		if(messageList != null)
		{
			throw new LocalizedException(messageList);
		}
		handleError(errHdlr, domainName);
	}

	public static void deleteMailBox2003(String domainName,Long loginId,String sid,String dn) throws Exception
	{
		NativeError errHdlr = new NativeError();
		DeleteMailBox2003(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(dn)), sid, errHdlr);
		ArrayList messageList = errHdlr.getErrorMessage(sid);
		if(messageList != null)
		{
			throw new LocalizedException(messageList);
		}
		handleError(errHdlr, domainName);
	}

	/**
	 * Messages are keyed by userName, even though the sid is also passed to the native routine.
	 */
	public static void setTerminalServiceProps(String domainName, Long loginId,String userName,ArrayList prop,String sid, String dn) throws Exception
	{
		NativeError errHdlr = new NativeError();
		SetTerminalServiceProps(getDomainDetails(domainName, loginId,StrUtil.getContainerDNFromDN(dn)), userName, prop, sid, errHdlr);
		ArrayList messageList = errHdlr.getErrorMessage(userName);
		if(messageList != null)
		{
			throw new LocalizedException(messageList);
		}
		handleError(errHdlr, domainName);
	}

	/**
	 * Messages recorded under userName are thrown as a LocalizedException. The remaining check
	 * also uses userName, not domainName.
	 */
	public static void setDialInProps(String domainName,Long loginId,String userName,String value,String dn) throws Exception
	{
		NativeError errHdlr = new NativeError();
		SetDialInProps(getDomainDetails(domainName, loginId,StrUtil.getContainerDNFromDN(dn)), userName, value, errHdlr);
		ArrayList messageList = errHdlr.getErrorMessage(userName);
		if(messageList != null)
		{
			throw new LocalizedException(messageList);
		}
		handleError(errHdlr, userName);
	}

	/**
	 * Same native call as setDialInProps, but no error is checked. The NativeError is returned to
	 * the caller.
	 */
	public static NativeError updateDialInProps(String domainName,Long loginId,String userName,String dn,String value) throws Exception
	{
		NativeError errHdlr = new NativeError();
		SetDialInProps(getDomainDetails(domainName, loginId,StrUtil.getContainerDNFromDN(dn)), userName, value, errHdlr);
		return errHdlr;
	}

	/**
	 * The container for the domain details comes from dn, while messages are looked up under the
	 * guid.
	 */
	public static long updateContact(String domainName,Long loginId,String guid,String dn,ArrayList attributeList,NativeListener listener) throws Exception
	{
		long val = 0;
		NativeError errHdlr = new NativeError();
		val = UpdateContact(getDomainDetails(domainName, loginId,StrUtil.getContainerDNFromDN(dn)), guid, attributeList, listener, errHdlr);
		ArrayList messageList = errHdlr.getErrorMessage(guid);
		if(messageList != null)
		{
			throw new LocalizedException(messageList);
		}
		handleError(errHdlr, domainName);
		return val;
	}

	public static long updateComputer(String domainName,Long loginId,String sid,String dn,ArrayList attributeList,NativeListener listener) throws Exception
	{
		long val = 0;
		NativeError errHdlr = new NativeError();
		val = UpdateComputer(getDomainDetails(domainName, loginId,StrUtil.getContainerDNFromDN(dn)), sid, attributeList, listener, errHdlr);
		ArrayList messageList = errHdlr.getErrorMessage(sid);
		if(messageList != null)
		{
			throw new LocalizedException(messageList);
		}
		handleError(errHdlr, domainName);
		return val;
	}

	/**
	 * Results reach the caller only through listener. errHdlr is not examined after the search.
	 */
	public static void searchUser(String domainName,Long loginId,String searchString,NativeListener listener) throws Exception
	{
		NativeError errHdlr = new NativeError();
		SearchUser(getDomainDetails(domainName, loginId), searchString, listener, errHdlr);
	}

	/**
	 * Only the "TerminalService" section is requested. The guid is stripped of its braces before
	 * the call.
	 */
	public static Properties getUserTerminalProps(String domainName,Long loginId,String guid) throws Exception
	{
		NativeError errHdlr = new NativeError();
		ArrayList list = new ArrayList();
		// Keeps only the text between the braces, so "{abc}" becomes "abc". Without "{", indexOf
		// gives -1 and the start becomes 0. Without "}", the end is -1 and substring throws
		// StringIndexOutOfBoundsException. getUserObject passes its guid unchanged.
		String guidStr=guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
		list.add("TerminalService");
		Properties p = GetUserObject(getDomainDetails(domainName, loginId), guidStr, list, errHdlr);
		return p;
	}

	/**
	 * Section names asked of the native routine. Each requested name is looked up in the returned
	 * Properties; "Account" is read below.
	 */
	public static Properties getUserObject(String domainName,Long loginId,String guid) throws Exception
	{
		NativeError errHdlr = new NativeError();
		ArrayList list = new ArrayList();
		list.add("General");
		list.add("Address");
		list.add("Account");
		list.add("Profile");
		list.add("Telephones");
		list.add("Organization");
		list.add("Groups");
		list.add("TerminalService");
		list.add("ExchangeServer");
		list.add("DialIn");
		list.add("Object");
		list.add("LogonHours");
		Properties p = GetUserObject(getDomainDetails(domainName, loginId), guid, list, errHdlr);
		try
		{
			// The whole conversion is inside the try, so a failure never stops p from being
			// returned. A null p returns null. A missing "Account" section, or a non-numeric date
			// that makes Long.valueOf throw, returns p with accountExpirationDate unchanged. The
			// "Account" entry in the list above must stay for this step to work.
			Properties accountProps = (Properties)p.get("Account");
			String accountExpirationDate = accountProps.getProperty("accountExpirationDate");
			if(accountExpirationDate != null)
			{
				Long accountExpires = Long.valueOf(accountExpirationDate);
				// Zero, and any value not below this bound, are shown as the "never" message key
				// instead of a date. Values in between go through DateTimeUtil.getDateFromFileTime
				// for this login.
				if(accountExpires.longValue() !=0  && accountExpires < 5223372036854775807L)
				{
					accountProps.setProperty("accountExpirationDate",DateTimeUtil.getDateFromFileTime(accountExpires, loginId));
				}
				else
				{
					accountProps.setProperty("accountExpirationDate","admp.ad_explorer.view_props.user.exch_props.statmsg.never");
				}
			}
			else
			{
				// An absent expiration date is also reported as the "never" message key, the same
				// as the zero case.
				accountProps.setProperty("accountExpirationDate","admp.ad_explorer.view_props.user.exch_props.statmsg.never");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return p;
	}

	public static Properties getGroupObject(String domainName,Long loginId,String guid) throws Exception
	{
		NativeError errHdlr = new NativeError();
		ArrayList list = new ArrayList();
		list.add("General");
		list.add("Members");
		list.add("Object");
		list.add("Groups");
		list.add("ManagedBy");
		return  GetGroupObject(getDomainDetails(domainName, loginId), guid, list, errHdlr);
	}

	/**
	 * Requests only the "MembersSID" section, through the routine that returns members by SID.
	 */
	public static Properties getGroupMembersSID(String domainName,Long loginId,String guid) throws Exception
	{
		NativeError errHdlr = new NativeError();
		ArrayList list = new ArrayList();
		list.add("MembersSID");
		return  GetGroupObjectWithSID(getDomainDetails(domainName, loginId), guid, list, errHdlr);
	}

	public static Properties getSharedFolderObject(String domainName,Long loginId,String guid) throws Exception
	{
		NativeError errHdlr = new NativeError();
		ArrayList list = new ArrayList();
		list.add("General");
		list.add("Object");
		list.add("ManagedBy");
		return  GetSharedFolderObject(getDomainDetails(domainName, loginId), guid, list, errHdlr);
	}

	public static Properties getPrinterObject(String domainName,Long loginId,String guid) throws Exception
	{
		NativeError errHdlr = new NativeError();
		ArrayList list = new ArrayList();
		list.add("General");
		list.add("Object");
		list.add("ManagedBy");
		return  GetPrinterObject(getDomainDetails(domainName, loginId), guid, list, errHdlr);
	}

	public static Properties getComputerObject(String domainName,Long loginId,String guid) throws Exception
	{
		NativeError errHdlr = new NativeError();
		ArrayList list = new ArrayList();
		list.add("General");
		list.add("OperatingSystem");
		list.add("Location");
		list.add("Groups");
		list.add("Object");
		list.add("ManagedBy");
		return  GetComputerObject(getDomainDetails(domainName, loginId), guid, list, errHdlr);
	}

	public static Properties getOUObject(String domainName,Long loginId,String guid) throws Exception
	{
		NativeError errHdlr = new NativeError();
		ArrayList list = new ArrayList();
		list.add("General");
		list.add("Object");
		list.add("ManagedBy");
		return  GetOUObject(getDomainDetails(domainName, loginId), guid, list, errHdlr);
	}

	/**
	 * Errors are checked under domainName after the call. The result is returned only if that
	 * check does not throw.
	 */
	public static boolean isFolderExists(String domainName, Long loginId, String folderPath) throws Exception
	{
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName, loginId);
		boolean ret = ADHandler.IsFolderExists(domainDetails, folderPath, errHdlr);
		handleError(errHdlr, domainName);
		return ret;
	}

	/**
	 * Errors are checked under the target file path, not under domainName.
	 */
	public static void writeToFile(String domainName, Long loginId, String fromFile, String toFile) throws Exception
	{
		NativeError errHdlr = new NativeError();
		Properties domProp = getDomainDetails(domainName, loginId);
		ADHandler.WriteToFile(domProp, fromFile, toFile, errHdlr);
		handleError(errHdlr, toFile);
	}

	public static void removeFile(String domainName, Long loginId, String filePath) throws Exception
	{
		NativeError errHdlr = new NativeError();
		ADHandler.RemoveFile(getDomainDetails(domainName, loginId), filePath, errHdlr);
		handleError(errHdlr, domainName);
	}

	public static String getDomainGuid(String domainName, Long loginId) throws Exception
	{
		NativeError errHdlr = new NativeError();
		String domainGuid = ADHandler.GetDomainGuid(getDomainDetails(domainName, loginId), errHdlr);
		handleError(errHdlr, domainName);
		return domainGuid;
	}

	public static String getNewGuid(String domainName, Long loginId) throws Exception
	{
		NativeError errHdlr = new NativeError();
		String newGuid = ADHandler.GetNewGuid(getDomainDetails(domainName, loginId), errHdlr);
		handleError(errHdlr, domainName);
		return newGuid;
	}

	public static String getRemoteComputerDateTime(String domainName, Long loginId, String serverName) throws Exception
	{
		NativeError errHdlr = new NativeError();
		String remoteDateTime = ADHandler.GetRemoteComputerDateTime(getDomainDetails(domainName, loginId), serverName, errHdlr);
		handleError(errHdlr, domainName);
		return remoteDateTime;
	}

    /**
     * Uses the caller's domainDetails when given and loads them only when null. The NativeError is
     * filled by the native call and passed to handleError under the domain name afterwards.
     */
    public static ArrayList getObjectPermissions(String distinguishedName, String domainName, Long loginId, Properties domainDetails) throws Exception
    {
	ArrayList permissionsList = null;
	NativeError errHdlr = new NativeError();
	// A null argument lets callers without cached details use this method too.
	if(domainDetails == null)
	{
		domainDetails = getDomainDetails(domainName, loginId);
	}
	permissionsList = GetObjectPermissions(distinguishedName, domainDetails,errHdlr);
	handleError(errHdlr,domainName);
	return permissionsList;
	
    }

    /**
     * services is an output list filled in place by the native call. Errors go to handleError
     * under the server name, not the domain name.
     */
    public static void getServicesInDC(String serverName, String domainName, ArrayList services, Long loginId)throws Exception
    {
	NativeError errHdlr = new NativeError();
	Properties domProp = null;
	domProp = getDomainDetails(domainName, loginId);
	ADHandler.GetServicesInDC(serverName,services,domProp,errHdlr);
	handleError(errHdlr,serverName);
    }

    /**
     * nameVsPath is an output filled in place. Errors go to handleError under sourceDir.
     */
    public static void getFilesAndDirectories(String sourceDir, String domainName, Properties nameVsPath, Long loginId)throws Exception
    {
	NativeError errHdlr = new NativeError();
	Properties domProp = null;
	domProp = getDomainDetails(domainName, loginId);
	GetFilesAndDirectories(sourceDir, domProp, nameVsPath, errHdlr);

	handleError(errHdlr,sourceDir);
    }

    public static String getRegistryKeyValue(String domainName, String rootKey, String path, String valueName, String server, Long loginId)throws Exception
    {
	NativeError errHdlr = new NativeError();
	String value = null;
	Properties domProp = null;
	domProp = getDomainDetails(domainName, loginId);
	value = GetRegistryKeyValue(rootKey, path,valueName, server,domProp,errHdlr);

	handleError(errHdlr,domainName);
	return value;
    }

    /**
     * outputList is filled in place from registryKeyList. option is passed through unchanged.
     */
    public static void getSubKeysAndValueDetails(ArrayList registryKeyList, ArrayList outputList, String option, String serverName, String domainName, Long loginId)throws Exception
    {
	NativeError errHdlr = new NativeError();
	Properties domainDetails = null;
	domainDetails = getDomainDetails(domainName, loginId);
	ADHandler.GetSubKeysAndValueDetails(registryKeyList, outputList, option, serverName, domainDetails, errHdlr);

	handleError(errHdlr,domainName);
    }

    /**
     * The section names choose which attribute groups the native call fills. Errors recorded in
     * errHdlr are not checked here, so the caller gets whatever the native call returned.
     */
    public static Properties getContactObject(String domainName, Long loginId, String guid) throws Exception
    {
	NativeError errHdlr = new NativeError();
	ArrayList list = new ArrayList();
	list.add("General");
	list.add("Object");
	list.add("Address");
	list.add("Telephones");
	list.add("Organization");
	list.add("Groups");
	Properties props = GetContactObject(getDomainDetails(domainName, loginId), guid, list, errHdlr);
	return props;
    }

    /**
     * Only the "Object" section is requested. As in getContactObject, native errors are not
     * checked.
     */
    public static Properties getObject(String domainName, Long loginId, String guid) throws Exception
    {
	NativeError errHdlr = new NativeError();
	ArrayList list = new ArrayList();
	list.add("Object");
	Properties props = GetObject(getDomainDetails(domainName, loginId), guid, list, errHdlr);
	return props;
    }

    /**
     * The lcid setting must be numeric: Long.parseLong throws NumberFormatException when it is
     * missing or not a number, before any directory call.
     */
    public static Properties getACLs(String domainName, Long loginId, String guid) throws Exception
    {
	NativeError errHdlr = new NativeError();
	Properties language=ADSMPersUtil.getLanguageSettings();
	String lcid=(String)language.get("lcid");
	System.out.println("Get ACLs called with lcid"+Long.parseLong(lcid));
	Properties props = ADHandler.GetACLs(getDomainDetails(domainName, loginId), guid,Long.parseLong(lcid), errHdlr);
	return props;
    }

    /**
     * Defaults: path is not a GUID, no filter, and the leaf check is not skipped.
     */
    public static Object getDomainObject(String domainName, Long loginId, String path) throws Exception{
    	return getDomainObject(domainName, loginId, path, false,null,false);
    }

    /**
     * Same as the three-argument form, but the caller states whether path is a GUID.
     */
    public static Object getDomainObject(String domainName, Long loginId, String path, boolean isGuidPassed) throws Exception{
    	   return getDomainObject(domainName, loginId, path, isGuidPassed,null,false);
        }

    /**
     * Takes a filter and a leaf-check flag. isGuidPassed is always false here.
     */
    public static Object getDomainObject(String domainName, Long loginId, String path, ArrayList filter, boolean skipLeafCheck) throws Exception{
    	return getDomainObject(domainName, loginId, path, false,filter,skipLeafCheck);
    }

    /**
     * escapeDN is applied to path even when isGuidPassed is true.
     */
    public static Object getDomainObject(String domainName, Long loginId, String path,boolean isGuidPassed,ArrayList filter, boolean skipLeafCheck) throws Exception
    {
    	
    	NativeError errHdlr = new NativeError();
    	Object object = GetADObjects(getDomainDetails(domainName, loginId), CommonUtil.escapeDN(path), isGuidPassed,filter,skipLeafCheck,errHdlr);
    	handleError(errHdlr,domainName);
    	return object;
    }

    public static ArrayList<DirectoryObject> getDomainObjectGPM(String domainName, Long loginId, String path) throws Exception
    {
    	
    	NativeError errHdlr = new NativeError();
    	ArrayList<DirectoryObject> dirobjects = GetADObjectsGPM(getDomainDetails(domainName, loginId), CommonUtil.escapeDN(path),errHdlr);
    	handleError(errHdlr,domainName);
    	return dirobjects;
    }

    /**
     * Requests the "General", "Object" and "ManagedBy" sections. Native errors are not checked.
     */
    public static Properties getDomainDNSObject(String domainName, Long loginId, String guid) throws Exception
    {
	NativeError errHdlr = new NativeError();
	ArrayList list = new ArrayList();
	list.add("General");
	list.add("Object");
	list.add("ManagedBy");
	return ADHandler.GetDomainDNSObject(getDomainDetails(domainName, loginId), guid, list, errHdlr);
    }

    private static native Properties GetDisplaySpecifiers(Properties props, long lcid, NativeError err);

    private static native ArrayList GetSchemaObjects(Properties props, NativeError err);

    private static native Properties GetPermissions(Properties props, String adsPath, String guid, NativeError err);

    private static native ArrayList DelegateTemplate(Properties props, ArrayList grpsList, ArrayList csList, String guid,NativeError err);

    private static native void GetSecurityPrincipals(Properties props, NativeListener listener, NativeError err);

    private static native void Search(Properties props, String adsPath, String trustee, ArrayList aceList, NativeListener listener, NativeError err);

    private static native Properties GetACLsFromDN(Properties props, String distinguishedName,long lcid, NativeError err);

    private static native boolean GetACEsFromDN(Properties props, String distinguishedName, String managerSID, String attributeName, NativeError err);

    private static native void SearchADObjects(Properties props, String distinguishedName, String commonName, NativeListener listener, NativeError err);

    /**
     * Principals are delivered through listener. errHdlr is never inspected, so failures are not
     * raised.
     */
    public static void getSecurityPrincipals(String domainName, Long loginId, NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
       	Properties domainDetails = getDomainDetails(domainName, loginId);
       	ADHandler.GetSecurityPrincipals(domainDetails, listener, errHdlr);
    	}

    /**
     * Matches are delivered through listener. Native errors are not checked.
     */
    public static void searchACE(String domainName, Long loginId, String adsPath, String trustee, ArrayList aceList,Properties dnSIDMap, NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        ADHandler.Search(getDomainDetails(domainName, loginId),adsPath, trustee, aceList, listener, errHdlr);
    	}

    /**
     * Defaults: nested groups are not excluded ("false") and the object type is "Users".
     */
    public static void getGroupBasedUsers(String domainName, Long loginId, String distinguishedName, String GrpdName, ArrayList attrB, NativeListener listener) throws Exception
    {
    	getGroupBasedUsers(domainName, loginId, distinguishedName, GrpdName, attrB, "false", "Users", listener);
    }

    /**
     * Takes a list of group names. The inner call goes to the overload that takes domain details
     * and an escaped DN.
     */
    public static void GetGroupListBasedUsers(String domainName, Long loginId, String distinguishedName, ArrayList GrpdName, ArrayList attrB, String isExcludeNestedGroups, String objType, NativeListener listener) throws Exception
    {
      NativeError errHdlr = new NativeError();
    	GetGroupListBasedUsers(getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distinguishedName), GrpdName, attrB,isExcludeNestedGroups,objType,listener, errHdlr);
      handleError(errHdlr,domainName);
    }

    public static void getGroupBasedUsers(String domainName, Long loginId, String distinguishedName, String GrpdName, ArrayList attrB, String isExcludeNestedGroups, String objType, NativeListener listener) throws Exception
    {
       NativeError errHdlr = new NativeError();
    	GetGroupBasedUsers(getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distinguishedName), GrpdName, attrB,isExcludeNestedGroups,objType,listener, errHdlr);
       handleError(errHdlr,domainName);
     }

    public static void getOMAEnabledUsers(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,NativeListener listener) throws Exception
    {
    		NativeError errHdlr = new NativeError();
    		GetOMAEnabledUsers(getDomainDetails(domainName, loginId),CommonUtil.escapeDN(distinguishedName),attributeList,listener,errHdlr);
            // setNativeError runs before handleError, so the listener records the outcome (null
            // when there was no error) even if handleError ends the call.
            listener.setNativeError(domainName, errHdlr.getError(domainName));
    		handleError(errHdlr,domainName);
    }

    /**
     * Same order as getOMAEnabledUsers: the listener is told of the error before handleError.
     */
    public static void getOMADisabledUsers(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,NativeListener listener) throws Exception
    {
    		NativeError errHdlr = new NativeError();
    		GetOMADisabledUsers(getDomainDetails(domainName, loginId),CommonUtil.escapeDN(distinguishedName),attributeList,listener,errHdlr);
            listener.setNativeError(domainName, errHdlr.getError(domainName));
    		handleError(errHdlr,domainName);
    }

    /**
     * Same order as getOMAEnabledUsers: the listener is told of the error before handleError.
     */
    public static void getOWAEnabledUsers(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,NativeListener listener) throws Exception
    {
    	NativeError errHdlr = new NativeError();
    		GetOWAEnabledUsers(getDomainDetails(domainName, loginId),CommonUtil.escapeDN(distinguishedName),attributeList,listener,errHdlr);
            listener.setNativeError(domainName, errHdlr.getError(domainName));
    		handleError(errHdlr,domainName);
    }

    /**
     * Same order as getOMAEnabledUsers: the listener is told of the error before handleError.
     */
    public static void getOWADisabledUsers(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,NativeListener listener) throws Exception
    {
        
    		NativeError errHdlr = new NativeError();
    		GetOWADisabledUsers(getDomainDetails(domainName, loginId),CommonUtil.escapeDN(distinguishedName),attributeList,listener,errHdlr);
            listener.setNativeError(domainName, errHdlr.getError(domainName));
    		handleError(errHdlr,domainName);
    }

    /**
     * allMembers is passed to the native call unchanged. The listener is told of the error before
     * handleError.
     */
    public static void getAllGroups(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,boolean allMembers, NativeListener listener) throws Exception
    {
    	NativeError errHdlr = new NativeError();
            GetAllGroups(getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distinguishedName), attributeList, allMembers,listener, errHdlr);
            listener.setNativeError(domainName, errHdlr.getError(domainName));
            handleError(errHdlr,domainName);
    }

    public static void getMailEnabledGroups(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
    {
    		NativeError errHdlr = new NativeError();
    		GetMailEnabledGroups(getDomainDetails(domainName, loginId),CommonUtil.escapeDN(distinguishedName),attributeList,listener,errHdlr);
            listener.setNativeError(domainName, errHdlr.getError(domainName));
    		handleError(errHdlr,domainName);
    }

    public static void getPwdNeverExpireUsers(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,NativeListener listener) throws Exception
    {
    		NativeError errHdlr = new NativeError();
    		GetPwdNeverExpireUsers(getDomainDetails(domainName, loginId),CommonUtil.escapeDN(distinguishedName),attributeList,listener,errHdlr);
            listener.setNativeError(domainName, errHdlr.getError(domainName));
    		handleError(errHdlr,domainName);
    }

    /**
     * psoList and domMaxPwdAge are passed to the native call unchanged.
     */
    public static void getPwdNeverExpireUsersForW2K8(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, ArrayList psoList, int domMaxPwdAge, NativeListener listener) throws Exception
    {
    	NativeError errHdlr = new NativeError();
        GetPwdNeverExpireUsersForW2K8(getDomainDetails(domainName, loginId),CommonUtil.escapeDN(distinguishedName),attributeList, psoList , domMaxPwdAge, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr,domainName);    	
    }

    /**
     * This method does not raise native errors. It returns -1 instead and, when errorData is
     * non-null, copies ERROR_CODE and ERROR_MESSAGE into it. Unlike the listener methods,
     * distinguishedName is passed without escapeDN.
     */
    public static int getPwdNeverExpireCountForW2K8(Properties domainDetails, String distinguishedName, String domainName, boolean excludeChildOU, ArrayList psoList, int domMaxPwdAge, HashMap errorData) throws Exception
    {
    	int count = 0;
        NativeError errHdlr = new NativeError();
        count = GetPwdNeverExpireCountForW2K8(domainDetails, distinguishedName, excludeChildOU, psoList, domMaxPwdAge, errHdlr);
    	
    	if (errHdlr.getError(domainName) != null )
    	{
    		// A failure always yields -1, whatever count the native call returned.
    		count = -1;
    		if(errorData != null)
            {
                Hashtable errorHash = errHdlr.getError(domainName);
                errorData.put("ERROR_CODE", errorHash.get("ERROR_CODE"));
                errorData.put("ERROR_MESSAGE", errorHash.get("ERROR_MESSAGE"));
            }
    	}
    	return count;
    
    }

    /**
     * Takes prepared domain details instead of a login. The domain name used for error lookup
     * comes from their DOMAIN_NAME entry.
     */
    public static void getNeverLogonUsers(Properties domainDetails, String distinguishedName,String dcName, ArrayList attributeList,NativeListener listener) throws Exception
    {
    		NativeError errHdlr = new NativeError();
    		GetNeverLoggedInUsers(domainDetails,CommonUtil.escapeDN(distinguishedName),dcName,attributeList,listener,errHdlr);
    		String domainName = (String)domainDetails.get("DOMAIN_NAME");
            // The error is reported to the listener per domain controller, keyed by both domain
            // name and dcName.
            listener.setNativeError(domainName, dcName, errHdlr.getError(domainName));
    		handleError(errHdlr,domainName);
    }

    public static void getForwardToUsers(String domainName, Long loginId, String distinguishedName, String dnName, ArrayList attributeList,NativeListener listener) throws Exception
    {
    		NativeError errHdlr = new NativeError();
    		// dnName is an attribute value, so it gets escapeSpecialCharacters rather than
    		// escapeDN.
    		dnName = CommonUtil.escapeSpecialCharacters(dnName);
    		GetForwardToBasedUsers(getDomainDetails(domainName, loginId),CommonUtil.escapeDN(distinguishedName),dnName,attributeList,listener,errHdlr);
            handleError(errHdlr,domainName);
    }

    public static void getUsersWithoutDefaultStorageLimit(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,NativeListener listener) throws Exception
    {
    		NativeError errHdlr = new NativeError();
    		GetUsersWithoutDefaultStorageLimit(getDomainDetails(domainName, loginId),CommonUtil.escapeDN(distinguishedName),attributeList,listener,errHdlr);
            handleError(errHdlr,domainName);
    }

    public static void getRecentlyDeletedUsers(String domainName, Long loginId, ArrayList attributeList, NativeListener listener, String filterString) throws Exception
    {

    		NativeError errHdlr = new NativeError();
    		// filterString reaches the native call without any escaping.
    		GetRecentlyDeletedUsers(getDomainDetails(domainName, loginId),filterString,attributeList,listener,errHdlr);
            listener.setNativeError(domainName, errHdlr.getError(domainName));
    		handleError(errHdlr,domainName);
    }

    /**
     * Domain details are resolved with the container DN of adsPath. Returns the list produced by
     * the native call.
     */
    public static ArrayList delegateTemplate(String domainName, Long loginId, ArrayList aceList, ArrayList securityPrincipalList, String adsPath) throws Exception
    {
	NativeError errHdlr = new NativeError();
	ArrayList list = ADHandler.DelegateTemplate(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(adsPath)), aceList, securityPrincipalList, CommonUtil.escapeDN(adsPath), errHdlr);
	List errList = errHdlr.getErrorMessage(domainName);
	String message = null;
	if(errList !=null ){
		// Only the first recorded message is used.
		message = (String) errList.get(0);
	}
	// A recorded message is thrown as a plain Exception. handleError runs only when there is no
	// message.
	if(message != null)
	{
		throw new Exception(message);
	}
	else
	{
		handleError(errHdlr,domainName);
	}
	return list;
    }

    /**
     * Only SEVERE errors are passed to handleError. Lower severities are ignored and the possibly
     * partial result is returned.
     */
    public static Properties getDisplaySpecifiers(String domainName, Long loginId) throws Exception
    {
	NativeError errHdlr = null;
	Properties p = null, domainDetails = null;
	errHdlr = new NativeError();
	Properties language=ADSMPersUtil.getLanguageSettings();
	String lcid=(String)language.get("lcid");
	System.out.println("Get display called with lcid"+Long.parseLong(lcid));
	domainDetails = getDomainDetails(domainName, loginId);
	p = ADHandler.GetDisplaySpecifiers(domainDetails,Long.parseLong(lcid), errHdlr);
	String errorSeverity = errHdlr.getSeverityLevel(domainName);
	if(errorSeverity != null && errorSeverity.equals("SEVERE"))
	{
		handleError(errHdlr,domainName);
	}
	return p;
    }

    /**
     * Same severity rule as getDisplaySpecifiers: only SEVERE errors reach handleError.
     */
    public static ArrayList getSchemaObjects(String domainName, Long loginId) throws Exception
    {
		NativeError errHdlr = new NativeError();
		Properties details=getDomainDetails(domainName,loginId);
		ArrayList l = GetSchemaObjects(details,errHdlr);
		String errorSeverity = errHdlr.getSeverityLevel(domainName);
		if(errorSeverity != null && errorSeverity.equals("SEVERE"))
		{
			handleError(errHdlr,domainName);
		}
		return l;
    }

/**
 * Native errors are not checked. A failed call returns whatever the native call produced.
 */
public static Properties getPasswordPolicy(String domainName, Long loginId) throws Exception {
		
		NativeError errHdlr = new NativeError();

		Properties props = GetPasswordPolicy (getDomainDetails(domainName, loginId) ,errHdlr);
		
		return props;
}

/**
 * Native errors are not checked, as in getPasswordPolicy.
 */
public static ArrayList getPasswordSettingObjects(String domainName, Long loginId) throws Exception {
	
	NativeError errHdlr = new NativeError();

	ArrayList l = GetPasswordSettingObjects(getDomainDetails(domainName, loginId) ,errHdlr);
	
	return l;
}

/**
 * Native errors are not checked, as in getPasswordPolicy.
 */
public static Properties getAccountLockOutPolicy(String domainName, Long loginId) throws Exception {
	
		NativeError errHdlr = new NativeError();
	
		Properties props = GetAccountLockOutPolicy (getDomainDetails(domainName, loginId) ,errHdlr);
		
		return props;
	}

    /**
     * adsPath is passed without escapeDN. Native errors are not checked.
     */
    public static Properties getPermissions(String domainName, Long loginId, String adsPath, String guid) throws Exception
    {
    	NativeError errHdlr = new NativeError();
    	Properties props = GetPermissions(getDomainDetails(domainName, loginId), adsPath, guid, errHdlr);
    	return props;
    }

    private static native ArrayList GetExtendedRights(Properties props, String adsClass, NativeError err);

    /**
     * The guid argument fills the native adsClass parameter. Native errors are not checked.
     */
    public static ArrayList getExtendedRights(String domainName, Long loginId, String guid) throws Exception
    {
    	NativeError errHdlr = new NativeError();
    	return GetExtendedRights (getDomainDetails(domainName, loginId) ,guid, errHdlr);
    }

    /**
     * ACCOUNT_LOOKUP_STATUS is set to 2 on these details before the native call. Note that
     * managerSID and attributeName reach the native call in swapped order compared with this
     * method's parameters.
     */
    public static boolean getACEsFromDN(String domainName, Long loginId, String distinguishedName,String attributeName, String managerSID) throws Exception
    {
    	NativeError errHdlr = new NativeError();
        Properties domainDetails = getDomainDetails(domainName, loginId);
        domainDetails.remove("ACCOUNT_LOOKUP_STATUS");
        domainDetails.put("ACCOUNT_LOOKUP_STATUS", 2);
        boolean result = GetACEsFromDN(domainDetails, CommonUtil.escapeDN(distinguishedName), managerSID, attributeName, errHdlr);
	return result;
    }

    public static Properties getACLsFromDN(String domainName, Long loginId, String distinguishedName) throws Exception
    {
	NativeError errHdlr = new NativeError();
	Properties language=ADSMPersUtil.getLanguageSettings();
	String lcid=(String)language.get("lcid");
	System.out.println("Get ACLsFromDN called with lcid"+Long.parseLong(lcid));
	return ADHandler.GetACLsFromDN(getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distinguishedName),Long.parseLong(lcid), errHdlr);
    }

    /**
     * Same as getACLsFromDN except that ACCOUNT_LOOKUP_STATUS is set to 2, as in getACEsFromDN.
     */
    public static Properties getACLsFromDNWithoutLookup(String domainName, Long loginId, String distinguishedName) throws Exception
    {
	NativeError errHdlr = new NativeError();
	Properties language=ADSMPersUtil.getLanguageSettings();
	String lcid=(String)language.get("lcid");
	System.out.println("Get getACLsFromDNWithoutLookup called with lcid"+Long.parseLong(lcid));
        Properties domainDetails = getDomainDetails(domainName, loginId);
        domainDetails.remove("ACCOUNT_LOOKUP_STATUS");
        domainDetails.put("ACCOUNT_LOOKUP_STATUS", 2);
        return ADHandler.GetACLsFromDN(domainDetails, CommonUtil.escapeDN(distinguishedName),Long.parseLong(lcid), errHdlr);
    }

    public static void searchADObjects(String domainName, Long loginId, String distinguishedName, String commonName, NativeListener listener) throws Exception
    {
	NativeError errHdlr = new NativeError();
	ADHandler.SearchADObjects(getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distinguishedName), commonName, listener, errHdlr);
	handleError(errHdlr,domainName);
    }

    /**
     * tsList names the sections to fetch, as the fixed lists do in getContactObject. Native errors
     * are not checked.
     */
    public static Properties getUserTerminalObjects(String domainName, Long loginId, String guid, ArrayList tsList) throws Exception
    {
	NativeError errHdlr = new NativeError();
	return GetUserObject(getDomainDetails(domainName, loginId), guid, tsList, errHdlr);
    }

    public static void getAllShares(String domainName, Long loginId, NativeListener listener, String serverName, ArrayList criteriaFilter, Properties showOnlyFilter, Properties excludeFilter) throws Exception
    {
	NativeError errHdlr = new NativeError();
	// Domain details come from SmbjUtil.getModifiedDomainDetails instead of getDomainDetails. The
	// filters are passed through unchanged.
	ADHandler.GetAllShares(SmbjUtil.getModifiedDomainDetails(domainName, loginId), listener, errHdlr, serverName,criteriaFilter,showOnlyFilter,excludeFilter);
	
	handleError(errHdlr,domainName);
    }

    public static Properties getSharesForServer(String domainName, Long loginId, String serverName) throws Exception
    {
	NativeError errHdlr = new NativeError();
	// Native errors are not checked. The same applies to getFilesForShare and getAllSubnets below.
	return GetSharesForServer(getDomainDetails(domainName, loginId), errHdlr, serverName);
    }

    public static ArrayList getFilesForShare(String domainName, Long loginId, String sharePath) throws Exception
    {
	NativeError errHdlr = new NativeError();
	return GetFilesForShare(getDomainDetails(domainName, loginId), errHdlr, sharePath);
    }

    public static ArrayList getAllSubnets(String domainName, Long loginId) throws Exception
    {
	NativeError errHdlr = new NativeError();
	return GetAllSubnets(getDomainDetails(domainName, loginId), errHdlr);
    }

    /**
     * <p>
     * Returns the local root domain naming context.
     * </p>
     * @return String rootDomainName, or an empty string when none is found
     */

        public static native String GetLocalRootDomainNamingContext();

    /**
     * A null from the native call becomes "", so this method never returns null.
     */
    public static String getRootDomainNamingContext() {
        String returnVal = GetLocalRootDomainNamingContext();
        if (returnVal == null)
            returnVal = "";
        return returnVal;
    }

    /**
     * The native call returns Object, so callers must cast the result. The caller owns errHdlr and
     * must check it.
     */
    public static native Object GetUpnSuffixes( Properties props, NativeError errHdlr );

    public static native boolean GetUserCantChangePwd(Properties domainDetails,String distinguishedName,NativeError errHdlr);

    public static native long GetUserFlags(Properties domainDetails,String samAccountName,NativeError errHdlr);

    @SuppressWarnings("unchecked")
    public static ArrayList updateUpnSuffixes(String domainName,Long loginId) throws Exception {
        NativeError errHdlr = new NativeError();
        ArrayList returnVal = new ArrayList();
        // The native result may be a list or a single string. A string is wrapped in a one-element
        // list, and null or any other type yields an empty list.
        Object obj = GetUpnSuffixes(ADHandler.getDomainDetails(domainName,loginId),errHdlr);
        if (obj != null && obj instanceof ArrayList) {
            returnVal = (ArrayList)obj;
        }
        else if (obj != null && obj instanceof String) {
            returnVal.add((String)obj);
        }
        return returnVal;
    }

    public static long getUserFlags(String domainName,Long loginId,String samAccountName) throws Exception{
        NativeError errHdlr = new NativeError();
        // The handler is created fresh for each call and is not read afterwards, so only the
        // returned flags reach the caller. Unlike the distinguished-name lookup below, the account
        // name is passed unescaped.
        return ADHandler.GetUserFlags(ADHandler.getDomainDetails(domainName,loginId),samAccountName,errHdlr);
    }

    public static boolean getUserCantChangePwd(String domainName,Long loginId,String distinguishedName) throws Exception{
        NativeError errHdlr = new NativeError();
        // The distinguished name is escaped before it crosses into native code. The raw caller
        // value is never passed.
        return ADHandler.GetUserCantChangePwd(ADHandler.getDomainDetails(domainName,loginId),CommonUtil.escapeDN(distinguishedName),errHdlr);
    }

    public static ArrayList updatePolicyName(ArrayList policyList,String domainName,Long loginId,String serverName,String connectionUri) throws Exception {
        ArrayList list = new ArrayList();
        try
        {
            // Resolved before the per-server lock is taken, so this lookup does not add to the
            // time the lock is held.
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
            {
                 Object lyncServerSyncObject = ExchangeMgmtHandler.getInstance("Lync").getLyncServerSyncObject(serverName);
                 // Serialises native calls against the same Lync server. Calls for other servers
                 // use other lock objects and may run in parallel.
                 synchronized(lyncServerSyncObject)
                 {
                list = ADHandler.UpdatePolicyName(policyList,ADHandler.getDomainDetails(domainName,loginId),serverName,connectionUri,isCrossForest);
                 }
            }
        }
        catch(Exception e)
        {
            // Failures are swallowed. The caller gets an empty list both on error and when the DLL
            // is not loaded, and cannot tell these apart from "no policies".
            e.printStackTrace();
        }
        return list;
    }

    public static ArrayList updatePoolsName(String domainName, Long loginId,String serverName,String connectionUri) throws Exception
    {
        ArrayList list = new ArrayList();
        try
        {
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
            {
                Object lyncServerSyncObject = ExchangeMgmtHandler.getInstance("Lync").getLyncServerSyncObject(serverName);
                synchronized(lyncServerSyncObject)
                {
                    list = ADHandler.UpdatePoolsName(ADHandler.getDomainDetails(domainName, loginId),serverName,connectionUri,isCrossForest);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return list;

    }

    public static String enableUserForLync(String samAccountName, String poolName,String sipAddress,String domainName,Long loginId, String dcName) throws Exception
    {
        String str = "";
        // The server name is the pool name up to its first dot, so "pool1.a.b" gives "pool1". With
        // no dot, or a dot at position 0, the whole pool name is used. A null pool name throws
        // here, outside the try, and propagates to the caller.
        int index = poolName.indexOf(".");
        String serverName ="";

        if(index>0)
        {
            serverName= poolName.substring(0,index);
        }
        else
        {
            serverName= poolName;
        }
        // The connection URI uses the full pool name, not the shortened server name.
        String connectionUri  = new String( "https://" + poolName + "/ocspowershell/");
        try
        {
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
            Object lyncServerSyncObject = ExchangeMgmtHandler.getInstance("Lync").getLyncServerSyncObject(serverName);
            // The lock key is the shortened server name, so pools whose names share the same first
            // label share one lock.
            synchronized(lyncServerSyncObject)
            {
                str = ADHandler.EnableUserForLync(samAccountName,poolName, sipAddress,ADHandler.getDomainDetails(domainName, loginId), serverName, connectionUri,isCrossForest,dcName);
            }
         }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Returns "" on failure or when the DLL is not loaded.
        return str;
    }

    private static native Properties GetLyncProperties(String distinguishedName, ArrayList nativeAttribs,Properties domainDetails,String serverName, String connectionUri, boolean isCrossForest,String dcFqdn) throws Exception;

    public static Properties getLyncProperties(String distinguishedName, ArrayList nativeAttribs,String domainName,Long loginId,String poolName, String dcFqdn ) throws Exception {
        Properties nativeProps = new Properties();
        String serverName = null;
        int index = poolName.indexOf(".");

        if(index>0)
        {
            serverName= poolName.substring(0,index);
        }
        else
        {
            serverName = poolName;
        }
        String connectionUri = new String( "https://" + poolName + "/ocspowershell/");
        try
        {
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
            {
                Object lyncServerSyncObject = ExchangeMgmtHandler.getInstance("Lync").getLyncServerSyncObject(serverName);
                synchronized(lyncServerSyncObject)
                {
                nativeProps = ADHandler.GetLyncProperties(distinguishedName,nativeAttribs,ADHandler.getDomainDetails(domainName,loginId),serverName, connectionUri,isCrossForest,dcFqdn);
                }
            }
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
        // An empty Properties is returned on failure or when the DLL is not loaded, so it is
        // indistinguishable from a user with no Lync attributes.
        return nativeProps;
    }

    private static native Properties SetLyncPIN(String distinguishedName, String lyncPIN, Properties domainDetails,String serverName, String connectionUri, boolean isCrossForest,String dcFqdn) throws Exception;

    public static Properties setLyncPIN(String distinguishedName, String lyncPIN,String domainName,Long loginId,String poolName, String dcFqdn) throws Exception {
        Properties retProps = new Properties();
        String serverName = null;
        int index = poolName.indexOf(".");

        if(index>0)
        {
            serverName= poolName.substring(0,index);
        }
        else
        {
            serverName = poolName;
        }
        String connectionUri = new String( "https://" + poolName + "/ocspowershell/");
        try
        {
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
            {
                Object lyncServerSyncObject = ExchangeMgmtHandler.getInstance("Lync").getLyncServerSyncObject(serverName);
                synchronized(lyncServerSyncObject)
                {
                retProps = ADHandler.SetLyncPIN(distinguishedName,lyncPIN,ADHandler.getDomainDetails(domainName,loginId),serverName, connectionUri,isCrossForest,dcFqdn);
                }
            }
       }
       catch(Exception e)
       {
           e.printStackTrace();
       }
        // An empty Properties is returned on failure or when the DLL is not loaded, never an error
        // entry.
        return retProps;
    }

    private static native Properties ExecuteO365PSCMD(String tenantId, String tenantPass, ArrayList commandList,ArrayList commandNameList,String module, boolean isProxyConfigured) throws Exception;

    public static Properties executeO365PSCMD(String tenantId, String tenantPass,ArrayList commandList, ArrayList commandNameList,String module)
    {
        Properties resultprops = new Properties();
      try
      {
          if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
          {
              // The proxy setting is read on every call, so a change in configuration takes effect
              // without a restart.
              resultprops = ExecuteO365PSCMD(tenantId,tenantPass,commandList,commandNameList,module,CommonUtil.isProxyConfigured());
          }
          else
          {
              // Only this path writes the "ERROR" key. An exception leaves the result empty with
              // no error key.
              resultprops.put("ERROR","admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll");
          }
      }
     catch(Exception ex)
     {
         ex.printStackTrace();
     }

      return resultprops;
    }

    public static Properties executeO365PSCMD(String tenantId, String tenantPass,ArrayList commandList, String module)
    {
        ArrayList commandNameList = new ArrayList();
        // Each element must be a Properties, or a ClassCastException escapes, because this loop is
        // outside any try. The name list stays index-aligned with commandList. A missing "TASK"
        // adds null, which keeps the alignment.
        for(int i=0;i<commandList.size();i++)
        {
            Properties commandProps = (Properties)commandList.get(i);
            commandNameList.add(commandProps.get("TASK"));
        }
        return executeO365PSCMD(tenantId,tenantPass,commandList,commandNameList,module);
    }

    private static native Properties GetO365DistGroupProperties(String tenantId, String tenantPass,String objectId,ArrayList attributeList, String module, boolean isProxyConfigured) throws Exception;

    public static Properties getO365DistGroupProperties(String tenantId, String tenantPass,String objectId, ArrayList attributeList, String module)
    {
        Properties returnProp = new Properties();
        try{
            if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
            {
            returnProp = ADHandler.GetO365DistGroupProperties(tenantId,tenantPass,objectId,attributeList,module,CommonUtil.isProxyConfigured());
            // An empty native result is turned into a message key, so callers see ERROR_MESSAGE
            // for both "DLL missing" and "no data yet".
            if(returnProp.isEmpty())
            {
                returnProp.put("ERROR_MESSAGE", "admp.reports.common.text.no_data_exchange_online_found_try_later");
            }
            }
            else
                    returnProp.put("ERROR_MESSAGE","admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnProp;
    }

    private static native Properties GetO365LicenseProperties(String tenantId, String tenantPass,String objectId,ArrayList attributeList, String module, boolean isProxyConfigured) throws Exception;

    public static Properties getO365LicenseProperties(String tenantId, String tenantPass,String objectId, ArrayList attributeList, String module)
    {
        Properties returnProp = new Properties();
        try{
            if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
            {
            returnProp = ADHandler.GetO365LicenseProperties(tenantId,tenantPass,objectId,attributeList,module,CommonUtil.isProxyConfigured());
            if(returnProp.isEmpty())
            {
                // The same empty-to-message conversion as for distribution groups.
                returnProp.put("ERROR_MESSAGE","admp.reports.common.text.no_data_exchange_online_found_try_later");
            }
            }
            else
                 returnProp.put("ERROR_MESSAGE","admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnProp;
    }

    private static native String CheckRequirement() throws Exception;

    public static String checkRequirement(){
        String moduleInstalled = "";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
        {
            // Returns "" when the DLL is not loaded or the call throws. That case is only logged
            // to the console.
            moduleInstalled = CheckRequirement();
        }
        else
             System.out.println("dll cannot be loaded for checkRequirement");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return moduleInstalled;
    }

    private static native String InstallMSOnlineModule() throws Exception;

        public static String installMSOnlineModule(){
            String installMsg = "";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
        {
            // Returns "" when the DLL is not loaded or the call throws. That case is only logged
            // to the console.
            installMsg = InstallMSOnlineModule();
        }
        else
             System.out.println("dll cannot be loaded for InstallMSOnlineModule");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return installMsg;
    }

    private static native String GetUMDialPlanDetails(String tenantId, String tenantPass, String module, boolean isProxyConfigured) throws Exception;

    public static String getUMDialPlanDetails(String tenantId, String tenantPass,String module)
    {
        String returnStr="";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded() )
        {
            returnStr = GetUMDialPlanDetails(tenantId,tenantPass,module,CommonUtil.isProxyConfigured());
        }
        else
             returnStr = "admp.reports.o365_reports.text.unable_to_load_dll";
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnStr;
    }

    public static native String GetO365Users(String tenantId, String tenantPass, Long waadDomainId, NativeListener listener, ArrayList attributeList, int filter, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, String installedModule) throws Exception;

    public static String getO365Users(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, int filter, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled)
    {
        String returnStr="";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
        // Looked up inside the try, so an unknown tenant surfaces only as a printed stack trace
        // and an empty result.
        long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
        // The returned instance is discarded. Keep this call before the static getInstalledModule
        // read.
        O365InfoCache.getInstance();
        returnStr = GetO365Users(tenantId,tenantPass,waadDomainId,listener,attributeList,filter,attribLdapName,waadAttribName,processLogicalJoin,isDirSyncEnabled,O365InfoCache.getInstalledModule());
        }
        }
        catch(Exception ex)
        {
            // An empty string is returned both on failure and when the DLL is not loaded. Here,
            // unlike the group-members and mail-users wrappers, no message key is set.
            ex.printStackTrace();
        }
        return returnStr;
    }

    public static native String GetO365Teams(String tenantId, String tenantPass, Long waadDomainId, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, String installedModule) throws Exception;

    public static String getO365Teams(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList,String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled)
    {
        String returnStr="";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
        long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
        O365InfoCache.getInstance();
        returnStr = GetO365Teams(tenantId,tenantPass,waadDomainId,listener,attributeList,attribLdapName,waadAttribName,processLogicalJoin,isDirSyncEnabled,O365InfoCache.getInstalledModule());
        }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnStr;
    }

    private static native String GetTeamsPolicyPackage(String tenantId, String tenantPass, String module, boolean isProxyConfigured) throws Exception;

    public static String getTeamsPolicyPackage(String tenantId, String tenantPass, String module)
    {
        String returnStr="";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
        returnStr = GetTeamsPolicyPackage(tenantId, tenantPass, module,CommonUtil.isProxyConfigured());
        }
        else
             returnStr = "admp.reports.o365_reports.text.unable_to_load_dll";
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnStr;
    }

    public static native String GetO365GroupMembers(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, ArrayList selectedGroups, boolean excludeNested, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, String installedModule) throws Exception;

    public static String getO365GroupMembers(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, ArrayList selectedGroups, boolean excludeNested, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled)
    {
        String returnStr="";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
        // Mutates the caller's list. Calling twice with the same list appends "GroupID" twice.
        attributeList.add("GroupID");
        O365InfoCache.getInstance();
        returnStr = GetO365GroupMembers(tenantId,tenantPass,listener,attributeList,selectedGroups,excludeNested,attribLdapName,waadAttribName,processLogicalJoin,isDirSyncEnabled,O365InfoCache.getInstalledModule());
        }
            else
                 returnStr = "admp.reports.o365_reports.text.unable_to_load_dll";
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnStr;
    }

    public static native String GetO365InactiveUsers(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, long days, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, String installedModule,boolean isProxyConfigured) throws Exception;

    public static String getO365InactiveUsers(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, long days, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled)
    {
        String returnStr="";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
        // The caller's list is modified in place. ExternalDirectoryObjectId is appended on every
        // call, and remove drops only the first "ObjectId" occurrence, so reusing one list across
        // calls accumulates duplicates.
        attributeList.add("ExternalDirectoryObjectId");
        attributeList.remove("ObjectId");
        O365InfoCache.getInstance();
        returnStr = GetO365InactiveUsers(tenantId, tenantPass, listener, attributeList, days, attribLdapName, waadAttribName, processLogicalJoin,isDirSyncEnabled,O365InfoCache.getInstalledModule(),CommonUtil.isProxyConfigured());
        }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnStr;
    }

    public static native String O365OtherReports(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList,int filterBy, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, String installedModule,boolean isProxyConfigured) throws Exception;

    public static String o365OtherReports(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList,int filterBy, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled)
    {
        String returnStr="";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
            // The same in-place swap of ObjectId for ExternalDirectoryObjectId as for inactive
            // users. The caller's list is changed.
            attributeList.add("ExternalDirectoryObjectId");
            attributeList.remove("ObjectId");
            O365InfoCache.getInstance();
        returnStr = O365OtherReports(tenantId, tenantPass, listener, attributeList,filterBy, attribLdapName, waadAttribName, processLogicalJoin,isDirSyncEnabled,O365InfoCache.getInstalledModule(),CommonUtil.isProxyConfigured());
        }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnStr;
    }

    private static native Properties GetO365UserAttributeValue(String tenantId, String tenantPass,boolean isGUIDValue,String sourceAnchorValue,String moduleName,String attributeName) throws Exception;

    public static Properties getO365UserAttributeValue(String tenantId, String tenantPass, Boolean isGUIDValue, String sourceAnchorValue,String moduleName,String attributeName)
    {
        Properties returnStr = new Properties();
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
            // The Boolean is unboxed here. A null isGUIDValue throws a NullPointerException, which
            // is caught, so an empty Properties is returned.
            returnStr = GetO365UserAttributeValue(tenantId,tenantPass,isGUIDValue,sourceAnchorValue,moduleName,attributeName);
        }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnStr;
    }

    public static native String GetO365MailUsers(String tenantId, String tenantPass,Long waadDomainId,NativeListener listener, ArrayList attributeList,String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, String installedModule,boolean isProxyConfigured) throws Exception;

    public static String getO365MailUsers(String tenantId, String tenantPass,NativeListener listener, ArrayList attributeList,String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled) {
        String returnStr = "";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
            // The same in-place attribute swap, done before the domain-id lookup, so the caller's
            // list is changed even if that lookup fails.
            attributeList.add("ExternalDirectoryObjectId");
            attributeList.remove("ObjectId");
            long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
            O365InfoCache.getInstance();
            returnStr = GetO365MailUsers(tenantId, tenantPass,waadDomainId, listener, attributeList, attribLdapName, waadAttribName, processLogicalJoin,isDirSyncEnabled,O365InfoCache.getInstalledModule(),CommonUtil.isProxyConfigured());
        }
            else
                 returnStr = "admp.reports.o365_reports.text.unable_to_load_dll";
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnStr;
    }

    public static native String GetO365Mbs(String tenantId, String tenantPass,Long waadDomainId, NativeListener listener, ArrayList attributeList, String attribLdapName , String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled,boolean isMgmtReport, String installedModule,boolean isProxyConfigured)  throws Exception;

    public static String getO365Mbs(String tenantId, String tenantPass,NativeListener listener,ArrayList attributeList,String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, boolean isMgmtReport)
    {
        String returnStr = "";
        try{
        if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded())
        {
            // The same in-place attribute swap as the other mailbox reports. isMgmtReport is
            // passed through unchanged.
            attributeList.add("ExternalDirectoryObjectId");
            attributeList.remove("ObjectId");
            long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
            O365InfoCache.getInstance();
            returnStr = GetO365Mbs(tenantId, tenantPass,waadDomainId,listener,attributeList,attribLdapName, waadAttribName, processLogicalJoin,isDirSyncEnabled,isMgmtReport, O365InfoCache.getInstalledModule(),CommonUtil.isProxyConfigured());
        }
            else
                 returnStr = "admp.reports.o365_reports.text.unable_to_load_dll";
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnStr;
    }

    public static native boolean CheckAdminPrivilegeGC(Properties domainDetails,String gcName,NativeError errHdlr) throws Exception;

    public static boolean checkAdminPrivilegeGC(String domainName,Long loginId,String gcName){

        try{
        NativeError errHdlr = new NativeError();
        // Any failure returns false, so callers cannot tell an error from "not an administrator on
        // this global catalog".
        return ADHandler.CheckAdminPrivilegeGC(ADHandler.getDomainDetails(domainName,loginId),gcName,errHdlr);
        }
        catch(Exception ex)
                {
                    ex.printStackTrace();
                }
        return false;
    }

    /**
     * These three natives have no wrapper here, so callers must do their own DLL check and supply
     * the installed module. Only GetO365Groups takes a domain id.
     */
    public static native String GetO365Groups(String tenantId, String tenantPass, Long waadDomainId, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, String installedModule) throws Exception;

    public static native String GetO365SecurityGroups(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, String installedModule) throws Exception;

    public static native String GetO365DistributionGroups(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin,boolean isDirSyncEnabled, String installedModule) throws Exception;

	public static String getO365Groups(String tenantId, String tenantPass, NativeListener listener,
			ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin,
			boolean isDirSyncEnabled)
	{
		String responseFromPasdll = "";
		try
		{
			// Every wrapper gates on the handler registered under "Lync". If that handler's DLL is
			// not loaded, no native method is invoked.
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				// The domain id is looked up on every call. It is passed as a primitive long and
				// boxed to the Long the native signature expects.
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				responseFromPasdll = GetO365Groups(tenantId, tenantPass, waadDomainId, listener, attributeList, attribLdapName, waadAttribName, processLogicalJoin, isDirSyncEnabled, O365InfoCache.getInstance().getInstalledModule());
			}
		}
		catch (Exception e)
		{
			// Exceptions are only printed. The native result is never assigned when the call
			// throws, so the method falls through to return "".
			e.printStackTrace();
		}
		// Returns "" both when the DLL is not loaded and when anything throws, so callers cannot
		// tell either case from an empty native reply.
		return responseFromPasdll;
	}

	/**
	 * Native entry point. The wrapper below fills in the domain id, the installed module and the
	 * proxy flag, so callers use getO365Mailboxes instead.
	 */
	public static native String GetO365Mailboxes(String tenantId, String tenantPass, Long waadDomainId,
			String command, NativeListener listener, ArrayList attributeList,
			String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSyncEnabled, String installedModule, boolean isProxyConfigured) throws Exception;

	public static String getO365Mailboxes(String tenantId, String tenantPass, String command,
			NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName,
			boolean processLogicalJoin, boolean isDirSyncEnabled)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				// CommonUtil.isProxyConfigured() is read on each call, so a changed proxy setting
				// applies to the next request without further work here.
				responseFromPasdll = GetO365Mailboxes(tenantId, tenantPass, waadDomainId, command, listener, attributeList, attribLdapName, waadAttribName, processLogicalJoin, isDirSyncEnabled, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String UpdateO365Mailboxes(String tenantId, String tenantPass,
			Long waadDomainId, String powerShellCommand, String getCommand, int filterId, String user, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName, Properties userDetails, String installedModule, boolean isProxyConfigured) throws Exception;

	/**
	 * When the DLL is not loaded this returns "" rather than the resource key, and the caller's
	 * attrNames and userDetails are passed through untouched.
	 */
	public static String updateO365Mailboxes(String tenantId, String tenantPass, String powerShellCommand, String getCommand, int filterId, String user, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName, Properties userDetails)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				responseFromPasdll = UpdateO365Mailboxes(tenantId, tenantPass, waadDomainId, powerShellCommand, getCommand, filterId, user, listener, attrNames, uniqueValueNativeParamName, userDetails, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static String getO365SecurityGroups(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSyncEnabled)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				// This call takes no domain id and no proxy flag, unlike the mailbox and contact
				// wrappers.
				responseFromPasdll = GetO365SecurityGroups(tenantId, tenantPass, listener, attributeList, attribLdapName, waadAttribName, processLogicalJoin, isDirSyncEnabled, O365InfoCache.getInstance().getInstalledModule());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static String getO365DistributionGroups(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSyncEnabled)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				// This call takes no domain id and no proxy flag either.
				responseFromPasdll = GetO365DistributionGroups(tenantId, tenantPass, listener, attributeList, attribLdapName, waadAttribName, processLogicalJoin, isDirSyncEnabled, O365InfoCache.getInstance().getInstalledModule());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String GetO365Contacts(String tenantId, String tenantPass, Long waadDomainId,
			NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSyncEnabled, String installedModule) throws Exception;

	public static String getO365Contacts(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSyncEnabled)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				responseFromPasdll = GetO365Contacts(tenantId, tenantPass, waadDomainId, listener, attributeList, attribLdapName, waadAttribName, processLogicalJoin, isDirSyncEnabled, O365InfoCache.getInstance().getInstalledModule());
			}
			else
			{
				// Unlike the wrappers that return "", this one returns a resource key when the DLL
				// is not loaded. Callers must treat this exact string as a status, not as contact
				// data.
				responseFromPasdll = "admp.reports.o365_reports.text.unable_to_load_dll";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String GetExchangeOnlineUsers(String tenantId, String tenantPass, Long waadDomainId, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSyncEnabled, String installedModule, boolean isProxyConfigured) throws Exception;

	public static String getExchangeOnlineUsers(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, boolean isDirSyncEnabled)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				// This removes the first element equal to "ObjectId" from the caller's own list,
				// and the change is still there after this method returns. The match is
				// case-sensitive.
				attributeList.remove("ObjectId");
				responseFromPasdll = GetExchangeOnlineUsers(tenantId, tenantPass, waadDomainId, listener, attributeList, attribLdapName, waadAttribName, processLogicalJoin, isDirSyncEnabled, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
			else
			{
				// Not-loaded result is a resource key, as with the contact and group wrappers.
				responseFromPasdll = "admp.reports.o365_reports.text.unable_to_load_dll";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String GetExchangeOnlineGroups(String tenantId, String tenantPass, Long waadDomainId, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin, String installedModule, boolean isProxyConfigured) throws Exception;

	/**
	 * Unlike getExchangeOnlineUsers, this wrapper takes no isDirSyncEnabled parameter and passes
	 * none to the native call.
	 */
	public static String getExchangeOnlineGroups(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList, String attribLdapName, String waadAttribName, boolean processLogicalJoin)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				// Only an entry spelled exactly "objectId" is removed, and only its first
				// occurrence. A "ObjectId" entry stays and reaches the native call. The caller's
				// list is changed in place.
				attributeList.remove("objectId");
				responseFromPasdll = GetExchangeOnlineGroups(tenantId, tenantPass, waadDomainId, listener, attributeList, attribLdapName, waadAttribName, processLogicalJoin, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
			else
			{
				responseFromPasdll = "admp.reports.o365_reports.text.unable_to_load_dll";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String GetExchangeOnlineContacts(String tenantId, String tenantPass, Long waadDomainId, NativeListener listener, ArrayList attributeList, String installedModule, boolean isProxyConfigured) throws Exception;

	/**
	 * Only the attribute list is forwarded; there are no LDAP or WAAD attribute names and no
	 * logical-join flag for contacts.
	 */
	public static String getExchangeOnlineContacts(String tenantId, String tenantPass, NativeListener listener, ArrayList attributeList)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				responseFromPasdll = GetExchangeOnlineContacts(tenantId, tenantPass, waadDomainId, listener, attributeList, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
			else
			{
				responseFromPasdll = "admp.reports.o365_reports.text.unable_to_load_dll";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String UpdateO365Licenses(String tenantId, String tenantPass, String user, int operationId, String usageLocation, ArrayList<Properties> licenseDetails, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName,
			ArrayList<Properties> authorizedLicenseDetails, String installedModule) throws Exception;

	/**
	 * No domain id or proxy flag is passed for license updates. Both license lists go to the
	 * native call as given.
	 */
	public static String updateO365Licenses(String tenantId, String tenantPass, String user, int operationId, String usageLocation, ArrayList<Properties> licenseDetails, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName, ArrayList<Properties> authorizedLicenseDetails)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				responseFromPasdll = UpdateO365Licenses(tenantId, tenantPass, user, operationId, usageLocation, licenseDetails, listener, attrNames, uniqueValueNativeParamName, authorizedLicenseDetails, O365InfoCache.getInstance().getInstalledModule());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String RunCustomExchOnlineScript(String tenantId, String tenantPass, String script, String installedModule, boolean isProxyConfigured) throws Exception;

	/**
	 * The script text is forwarded unchanged. A not-loaded DLL yields the resource key, while a
	 * failure yields "".
	 */
	public static String runCustomExchOnlineScript(String tenantId, String tenantPass, String script)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				// The installed module is read from O365InfoCache on each call, so it follows the
				// cache's current value.
				responseFromPasdll = RunCustomExchOnlineScript(tenantId, tenantPass, script, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
			else
			{
				responseFromPasdll = "admp.reports.o365_reports.text.unable_to_load_dll";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String UpdateO365Mbs(String tenantId, String tenantPass, Long waadDomainId, String user, int litHoldDays, boolean isLitHoldEnabled, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName, boolean isObjectId, String installedModule, boolean isProxyConfigured) throws Exception;

	/**
	 * Sets litigation-hold days and state for one user, addressed by object id because isObjectId
	 * is always true.
	 */
	public static String updateO365Mbs(String tenantId, String tenantPass, String user, int litHoldDays, boolean isLitHoldEnabled, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				// This changes the caller's list in place. Every call appends another
				// "ExternalDirectoryObjectId", so reusing one list across calls builds up
				// duplicates, while only one "ObjectId" is removed per call. It goes with the
				// isObjectId argument, which is always true below.
				attrNames.add("ExternalDirectoryObjectId");
				attrNames.remove("ObjectId");
				// The literal true tells the native side that the user is identified by object id,
				// which is why the attribute list was switched to "ExternalDirectoryObjectId"
				// above.
				responseFromPasdll = UpdateO365Mbs(tenantId, tenantPass, waadDomainId, user, litHoldDays, isLitHoldEnabled, listener, attrNames, uniqueValueNativeParamName, true, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String EnableO365ArchiveHold(String tenantId, String tenantPass, Long waadDomainId, String user, String archiveName, boolean isInPlaceArchiveEnabled, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName, boolean isObjectId, String installedModule, boolean isProxyConfigured) throws Exception;

	public static String enableO365ArchiveHold(String tenantId, String tenantPass, String user, String archiveName, boolean isInPlaceArchiveEnabled, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				// Same in-place list change as in updateO365Mbs: one "ExternalDirectoryObjectId"
				// is appended per call and the first "ObjectId" is dropped, paired with isObjectId
				// = true.
				attrNames.add("ExternalDirectoryObjectId");
				attrNames.remove("ObjectId");
				responseFromPasdll = EnableO365ArchiveHold(tenantId, tenantPass, waadDomainId, user, archiveName, isInPlaceArchiveEnabled, listener, attrNames, uniqueValueNativeParamName, true, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String GetO365DetsForNamingFormats(String tenantId, String tenantPassword, String user, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName, boolean isObjectId, String installedModule, boolean isProxyConfigured) throws Exception;

	/**
	 * No domain id is fetched for this lookup, unlike the other object-id wrappers.
	 */
	public static String getO365DetsForNamingFormats(String tenantId, String tenantPass, String user, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				// The list is changed in place before the lookup: "ExternalDirectoryObjectId" is
				// appended and the first "ObjectId" is removed, with isObjectId passed as true.
				attrNames.add("ExternalDirectoryObjectId");
				attrNames.remove("ObjectId");
				responseFromPasdll = GetO365DetsForNamingFormats(tenantId, tenantPass, user, listener, attrNames, uniqueValueNativeParamName, true, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	public static native String UpdateO365ProxyAddresses(String tenantId, String tenantPass, Long waadDomainId, String user, ArrayList<String> proxyAddressesArr, String externalEmail, boolean primaryAddrExists, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName
			, Properties userDetails, boolean isObjectId, String installedModule, boolean isProxyConfigured) throws Exception;

	public static String updateO365ProxyAddresses(String tenantId, String tenantPass, String user, ArrayList<String> proxyAddressesArr, String externalEmail, boolean primaryAddrExists, NativeListener listener, ArrayList<String> attrNames, String uniqueValueNativeParamName
			, Properties userDetails)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
				// Same in-place list change as the other update wrappers, so a list reused across
				// calls gains one more "ExternalDirectoryObjectId" each time.
				attrNames.add("ExternalDirectoryObjectId");
				attrNames.remove("ObjectId");
				responseFromPasdll = UpdateO365ProxyAddresses(tenantId, tenantPass, waadDomainId, user, proxyAddressesArr, externalEmail, primaryAddrExists, listener, attrNames, uniqueValueNativeParamName,
						userDetails, true, O365InfoCache.getInstance().getInstalledModule(), CommonUtil.isProxyConfigured());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	/**
	 * Declared without throws, but the wrapper still catches any runtime exception and returns "".
	 */
	public static native String CreateO365UserFromADUser(String tenantId, String tenantPass, Object userDetails, ArrayList licenseDetails, ArrayList<String> attributeList, NativeListener listener, String installedModule);

	public static String createO365UserFromADUser(String tenantId, String tenantPass, Object userDetails, ArrayList licenseDetails, ArrayList<String> attributeList, NativeListener listener)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				responseFromPasdll = CreateO365UserFromADUser(tenantId, tenantPass, userDetails, licenseDetails, attributeList, listener, O365InfoCache.getInstance().getInstalledModule());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	/**
	 * Declared without throws. The wrapper returns "" on a not-loaded DLL or on any exception.
	 */
	public static native String ConnectPowershellService(String tenantId, String tenantPass, String installedModule);

	public static String connectPowershellService(String tenantId, String tenantPass)
	{
		String responseFromPasdll = "";
		try
		{
			ExchangeMgmtHandler emh = ExchangeMgmtHandler.getInstance("Lync");
			if (emh.isManagedDllLoaded())
			{
				responseFromPasdll = ConnectPowershellService(tenantId, tenantPass, O365InfoCache.getInstance().getInstalledModule());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseFromPasdll;
	}

	// Manual test: adds and then deletes a delegation ACE on an OU.
	public static void main(String[] args)
	{
		try
		{
			Properties prop = new Properties();
			prop.put("DOMAIN_NAME", "corp");
			prop.put("USER_DOMAIN_NAME", "corp.example");
			ArrayList l = new ArrayList();
			l.add("dc01.corp.example");
			prop.put("DOMAIN_CONTROLLER_LIST", l);
			prop.put("USER_DISTINGUISHED_NAME", "Administrator@corp.example");
			prop.put("USER_NAME", "Administrator");
			prop.put("PASSWORD", "<password>");
			prop.put("IS_AUTHENTICATION_REQUIRED", "true");

			prop.put("ROOT_DOMAIN_NAMING_CONTEXT", "DC=corp,DC=example");
			prop.put("DEFAULT_NAMING_CONTEXT", "DC=corp,DC=example");
			prop.put("SCHEMA_NAMING_CONTEXT", "CN=Schema,CN=Configuration,DC=exch,DC=example");
			prop.put("CONFIGURATION_NAMING_CONTEXT", "CN=Configuration,DC=exch,DC=example");

			ArrayList propList = new ArrayList();
			Properties p = new Properties();
			p.put("ATTRIB_LDAP_NAME", "userPrincipalName");
			p.put("ATTRIB_VALUE", "user-2@dev.example");
			p.put("ATTRIB_VALUE_COUNT", 1L);
			p.put("DATA_HANDLER_TYPE", 3L);
			propList.add(p);
			p = new Properties();
			p.put("ATTRIB_LDAP_NAME", "givenName");
			p.put("ATTRIB_VALUE", "user-2");
			p.put("ATTRIB_VALUE_COUNT", 1L);
			p.put("DATA_HANDLER_TYPE", 3L);
			propList.add(p);
			p = new Properties();
			p.put("ATTRIB_LDAP_NAME", "displayName");
			p.put("ATTRIB_VALUE", "user-2");
			p.put("ATTRIB_VALUE_COUNT", 1L);
			p.put("DATA_HANDLER_TYPE", 3L);
			propList.add(p);
			p = new Properties();
			p.put("ATTRIB_LDAP_NAME", "description");
			p.put("ATTRIB_VALUE", "");
			p.put("ATTRIB_VALUE_COUNT", 1L);
			p.put("DATA_HANDLER_TYPE", 3L);
			propList.add(p);
			NativeError error = new NativeError();

			ArrayList attrNames = new ArrayList();
			attrNames.add("cn");
			attrNames.add("lastLogon");
			
			ArrayList tabNames = new ArrayList();
			tabNames.add("General");
			tabNames.add("Address");
			tabNames.add("Account");
			tabNames.add("Profile");
			tabNames.add("Telephones");
			tabNames.add("Organization");
			tabNames.add("Groups");
			tabNames.add("TerminalService");
			tabNames.add("ExchangeServer");
			tabNames.add("DialIn");
			tabNames.add("Object");
			tabNames.add("LogonHours");
			ArrayList ArrayForAce = new ArrayList();
			
			Properties p11 = new Properties();
			p11.put("APPLIES_GUID", "{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
			p11.put("PERMISSION_GUID", "{00299570-246d-11d0-a768-00aa006e0529}");
			p11.put("ACCESS_MASK", 256l);
			p11.put("ACE_TYPE", 6l);
			p11.put("ACE_ID",1001l);
			p11.put("INHERIT_TYPE_FLAG", 10l);
			p11.put("OBJECT_TYPE_FLAG", 1l);
			p11.put("operation", "add");
			ArrayForAce.add(p11);
			
			ArrayList sidList = new ArrayList();
			sidList.add("S-1-5-21-3886568963-4088490926-3548837428-500");
			ArrayList propList1 = new ArrayList();
			Properties userProps = new Properties();
			userProps.put("dataType", 3L);
			userProps.put("attributeName", "displayName");
			userProps.put("attributeValue", "usertest");
			userProps.put("attributeValueCount", 1L);
			propList1.add(userProps);
			ArrayList modifyList = new ArrayList();
			Properties modifyProps = new Properties();
			modifyProps.put("attributeName", "userAccountControl");
			modifyProps.put("attributeValue", "66050");
			modifyProps.put("attributeValueCount", 1L);
			modifyList.add(modifyProps);
			NativeError error2 = new NativeError();
			// Adds the ACE described by ArrayForAce under the given OU for each SID in sidList.
			// error2 is reused by the delete call below.
			System.out.println("AD Security Principals : " + DelegateTemplate(prop, ArrayForAce, sidList, "OU=ops-test,DC=corp,DC=example", error2));
			// p11 is the same object already held in ArrayForAce, so these puts change the ACE
			// that the second DelegateTemplate call sends. The first call adds the entry; the
			// second deletes it on the same OU for the same SID list.
			p11.put("ACE_TYPE", 5l);
			p11.put("operation", "delete");
			System.out.println("AD Security Principals : " + DelegateTemplate(prop, ArrayForAce, sidList, "OU=ops-test,DC=corp,DC=example", error2));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static class Test extends Thread
	{
		Properties p = null;
		String guid = null;
		ArrayList list = null;
		
		public Test(Properties prop, String g, ArrayList l)
		{
		     p = prop;
		     guid = g;
		     list = l;
		}
		
		@Override
		public void run()
		{
		}
	}
}
