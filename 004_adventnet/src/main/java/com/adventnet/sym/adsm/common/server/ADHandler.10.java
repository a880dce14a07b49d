package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.replication.NativeLingeringObjectDetails;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Each public method resolves domain details from domainName and loginId and hands them to a
 * same-named capitalised call. A new NativeError is made per call, unless the caller supplies one,
 * so errors never carry from one call into another. Most directory DNs pass through
 * CommonUtil.escapeDN first.
 */
public class ADHandler
{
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

}
