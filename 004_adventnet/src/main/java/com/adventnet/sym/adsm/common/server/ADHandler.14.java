package com.adventnet.sym.adsm.common.server;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Static bridge to native directory, Lync and Office 365 routines. Every native call except the
 * three directory lookups and the global-catalog check is first gated on the managed-DLL flag of
 * the "Lync" ExchangeMgmtHandler, including the Office 365 calls that never touch a Lync server.
 */
public class ADHandler {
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
}
