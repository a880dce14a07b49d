package com.adventnet.sym.adsm.common.server;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.replication.NativeLingeringObjectDetails;
import java.util.ArrayList;
import java.util.Properties;

/**
 *
 * This class is the central handler which will make all calls to the
 * native layer. For most native methods, the first parameter will be
 * a property object that will be used for finding some attributes
 * from the native layer while executing the native code.
 *
 */
public class ADHandler {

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
}
