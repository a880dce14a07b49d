package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Native bindings and wrapper methods for directory, folder, DFS, and Exchange
 * mailbox operations.
 */
public class ADHandler {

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
}
