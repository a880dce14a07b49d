package com.adventnet.sym.adsm.common.server;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Static bridge from server code to the native O365 and Exchange Online entry points. Each
 * lower-case wrapper calls its native counterpart only after the "Lync" handler reports its
 * managed DLL as loaded, and it never throws.
 */
public class ADHandler
{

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
