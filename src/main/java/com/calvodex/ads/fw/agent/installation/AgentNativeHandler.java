/*
 * Gives Java callers access to a native library for reading, writing and deleting remote registry
 * values, looking up a product's uninstall string, and starting a process on a workstation. The
 * static block loads the library and then runs InitializeClassIDs, so later native calls find that
 * setup in place. Each wrapper makes a fresh ADSADErrorHandler for the native call. Most wrappers
 * pass the credential Properties that ADSDomainHandler returns for the domain. The Properties
 * overload of getUninstallString builds its own credential set from the workstation's USERNAME,
 * PASSWORD and DOMAIN_NAME, and falls back to the domain-based overload when there is no user
 * name.
 */
package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AgentNativeHandler 
{
	private static final String LIBRARY_NAME = "CalvoDexADSAgent";
	private static AgentNativeHandler handler = null;
	static
	{
		try
		{
			System.loadLibrary(LIBRARY_NAME);
			// This is native too, so it can only run after loadLibrary returns; an Exception from
			// either call is printed and the class still finishes loading.
			InitializeClassIDs();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static native String ReadRegistry(Properties prop , String workstationName , String hKey , String subKey , String key , ADSADErrorHandler errHdlr);
	private static native boolean WriteRegistry(Properties prop , String workstationName , String hKey , String subKey , String key, String value , ADSADErrorHandler errHdlr);
	private static native boolean DeleteRegistry(Properties prop , String workstationName , Long hKey , String subKey , ADSADErrorHandler errHdlr);
	public static native String GetUninstallString(Properties prop , String workstationName , String productName , ADSADErrorHandler errHdlr);
	private static native void InitializeClassIDs();
	private static native boolean CreateNewWMIProcess(String machineName , String userName , String domainName , String password , String command , String workingDirectory , ADSADErrorHandler errHdlr);
	
	/**
	 * Credentials are looked up by domainName on every call; errHdlr is never read afterwards, so
	 * callers see only the returned value.
	 */
	public static String readRegistry(String workstationName , String domainName , String hKey , String subKey , String key) throws Exception
	{
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		String result = ReadRegistry(ADSDomainHandler.getDomainCredentialValues(domainName) , workstationName , hKey , subKey , key , errHdlr);
		return result;
	}
	
	public static String getUninstallString(String workstationName , String domainName , String productName) throws Exception
	{
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		String result = GetUninstallString(ADSDomainHandler.getDomainCredentialValues(domainName) , workstationName , productName , errHdlr);
		return result;
	}
	
	public static String getUninstallString(Properties workstationProp , String domainName , String productName) throws Exception
	{
		String machineName = workstationProp.getProperty("WORKSTATION_NAME");
		Properties prop=new Properties();
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		String userName  = workstationProp.getProperty("USERNAME");
		String password = workstationProp.getProperty("PASSWORD");
		// credentials may be stored as "user###password"
		if (userName != null && userName.contains("###")) 
		{
			// For "CORP\bob###pw" this gives user "CORP\bob" and password "pw", which replaces the
			// PASSWORD property.
			String splitter[] = userName.split("###");
			userName = splitter[0];
			password=splitter[1];
		}
		String domain  = workstationProp.getProperty("DOMAIN_NAME");		
		
		String result = null;
		if (userName!=null && !userName.isEmpty()) 
		{
			List<String> list=new ArrayList<String>();
			
			// user name is expected as DOMAIN\\user
			String[] splitdomain=userName.split("\\\\");
			// A user name without a backslash is used as the account name as it is.
			String userAlone = splitdomain.length > 1 ? splitdomain[1] : userName;
			
			// The full name, for example CORP\alice, is stored as the distinguished name, while
			// USER_NAME below gets only alice.
			prop.put("USER_DISTINGUISHED_NAME", userName);
			prop.put("PASSWORD", password);
			
			prop.put("USER_NAME", userAlone);
			prop.put("DOMAIN_NAME", domain);
			prop.put("USER_DOMAIN_NAME", domain);
			// Only the account, password and domain come from the workstation; the remaining keys
			// are set to an empty list or empty strings.
			prop.put("DOMAIN_CONTROLLER_LIST", list);
			prop.put("DEFAULT_NAMING_CONTEXT", "");
			prop.put("ROOT_DOMAIN_NAMING_CONTEXT", "");
			prop.put("SCHEMA_NAMING_CONTEXT", "");
			prop.put("CONFIGURATION_NAMING_CONTEXT", "");
			prop.put("DOMAIN_FUNCTIONAL_LEVEL", "");
			prop.put("SSL", "false");
			// The Java literal is -\-, and only that exact user name sets
			// IS_AUTHENTICATION_REQUIRED to false.
			if(!userName.equals("-\\-")) //not a workgroup
			{
				prop.put("IS_AUTHENTICATION_REQUIRED", "true");
			}
			else
			{
				prop.put("IS_AUTHENTICATION_REQUIRED", "false");
			}
			
			result = GetUninstallString(prop, machineName, productName, errHdlr);
		}
		else 
		{
			// Without a user name, credentials come from the stored values for the domainName
			// argument, not from the workstation's DOMAIN_NAME property.
			result = getUninstallString(machineName , domainName , productName);
		}
		return result;
	}
	
	public static boolean writeRegistry(String workstationName , String domainName , String hKey , String subKey , String key , String value) throws Exception
	{
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		boolean result = WriteRegistry(ADSDomainHandler.getDomainCredentialValues(domainName) , workstationName , hKey , subKey , key , value , errHdlr);
		return result;
	}
	
	public static boolean deleteRegistry(String workstationName , String domainName , Long hKey , String subKey) throws Exception
	{
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		boolean result = DeleteRegistry(ADSDomainHandler.getDomainCredentialValues(domainName) , workstationName , hKey , subKey , errHdlr);
		return result;
	}
	
	/**
	 * Returns "0" when ADSNativeHandler reports success; otherwise it returns the ERROR_CODE that
	 * the handler holds under the upper-cased machine name.
	 */
	public static String createNewWMIProcess(String machineName , String userName , String domainName , String password , String command , String workingDirectory)
	{
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		boolean result =ADSNativeHandler.CreateNewWMIProcess(machineName , userName , domainName , password , command , workingDirectory , errHdlr);
		if(!result)
		{
			try {
				// If this lookup or the cast throws, "0" is returned, the same value as on
				// success.
				return (String) errHdlr.getError(machineName.toUpperCase()).get("ERROR_CODE");
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
		}
		return "0";
	}
}
