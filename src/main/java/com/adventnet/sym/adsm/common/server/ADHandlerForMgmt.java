/*
 * Wraps native directory and file-share operations behind static Java methods, one public wrapper
 * per private native declaration or group of overloads. Each wrapper resolves a domain-detail
 * Properties through ADHandler.getDomainDetails, usually scoped to the container of a relevant DN.
 * It then calls the native with a fresh NativeError that collects failures, and passes that
 * collector to ADHandler's error handlers keyed by object name or domain name. Some wrappers first
 * throw a LocalizedException built from messages recorded against one DN. The static initializer
 * prepares the ADHandler instance when the class loads, before any wrapper runs.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.ads.fw.common.util.FileUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADHandlerForMgmt {

	private static Logger logger = Logger.getLogger(ADHandlerForMgmt.class.getName());
	private native static long SetPassword(Properties domainDetail, String dn, String password, NativeError errHdlr);

	static {
		try {
			ADHandler.createNewInstance();
		} catch (Exception e) {
			System.out.println("Exception.....");
			e.printStackTrace();
		}
	}

	public static void setPassword(String domainName, Long loginId, String sourceDN, String destinationDN,
			String password) throws Exception {
		NativeError errHdlr = new NativeError();
		// Domain details are scoped to the container of destinationDN, while the password itself
		// is set on sourceDN.
		SetPassword(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(destinationDN)),	sourceDN, password, errHdlr);
		// Messages recorded under sourceDN become a LocalizedException only when the list is
		// non-empty; domain-level errors go to ADHandler.handleError only if nothing was thrown.
		ArrayList messageList = errHdlr.getErrorMessage(sourceDN);
		if (messageList != null && messageList.size() > 0) {
			throw new LocalizedException(messageList);
		}
		ADHandler.handleError(errHdlr, domainName);
	}

	private native static boolean CheckCantChangePassword(Properties domainDetail, String dn, NativeError errHdlr);

	public static boolean checkCantChangePassword(String domainName, Long loginId, String userName, String dn) throws Exception {
		NativeError errHdlr = new NativeError();
			// Returns the native boolean directly, with domain details scoped to the container of
			// dn and userName passed as the object to check.
			return CheckCantChangePassword(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(dn)),	userName, errHdlr);
	}

	private native static boolean CheckPasswordNeverExpires(Properties domainDetail, String dn, NativeError errHdlr);

	public static boolean checkPasswordNeverExpires(String domainName, Long loginId, String sid, String dn) throws Exception {
		NativeError errHdlr = new NativeError();
		// Same shape as the other check wrappers: the native result is returned as-is, here with
		// sid identifying the object.
		return CheckPasswordNeverExpires(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(dn)), sid, errHdlr);
	}

	private native static boolean CheckUserMustChangePassword(Properties domainDetail, String dn, NativeError errHdlr);

	public static boolean checkUserMustChangePassword(String domainName, Long loginId, String sid, String dn)
			throws Exception {
		NativeError errHdlr = new NativeError();
		// Domain details come from the container of dn, and sid names the account to test.
		return CheckUserMustChangePassword(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(dn)), sid,
				errHdlr);
	}

	private native static long ModifyUser(Properties domainDetail, String dn, String distinguishedName,
			String newDistinguishedName, ArrayList propertiesList, ArrayList groupList, ArrayList removeGroupInList,
			ArrayList excludeList, NativeListener listener, NativeError errHdlr);

	public static long modifyUser(String domainName, Long loginId, String dn, String destinationDN, ArrayList propertiesList,
			ArrayList modifyObjects, ArrayList excludeList, NativeListener listener) throws Exception {
		// Delegates to the ten-argument overload with destinationDN as distinguishedName, no new
		// DN, and an empty group-removal list.
		return modifyUser(domainName, loginId, dn, destinationDN, null, propertiesList, modifyObjects,
				new ArrayList(), excludeList, listener);

	}
	
	public static long modifyUser(String domainName, Long loginId, String dn, String distinguishedName,
			String newDistinguishedName, ArrayList propertiesList, ArrayList groupList, ArrayList removeGroupInList,
			ArrayList excludeList, NativeListener listener) throws Exception {
			// Delegates to the full overload with a null uuid, so no braces are added and the
			// native receives null in that slot.
			return modifyUser(domainName, loginId, dn, null,
					distinguishedName, newDistinguishedName, propertiesList, groupList, removeGroupInList, excludeList,
					listener); 
	}

	public static long modifyUser(String domainName, Long loginId, String dn, String uuid, String distinguishedName,
			String newDistinguishedName, ArrayList propertiesList, ArrayList groupList, ArrayList removeGroupInList,
			ArrayList excludeList, NativeListener listener) throws Exception {
		long val = 0;
		NativeError errHdlr = new NativeError();
		// The container of distinguishedName selects the domain details, and it is computed before
		// uuid is normalized.
		Properties details = getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));

		// Wraps a bare uuid in braces, for example abc becomes {abc}; a value already starting
		// with { is left unchanged, and null stays null.
		if(uuid != null && !uuid.startsWith("{"))
		{
			uuid = "{"+uuid+"}";

		}
		// The native receives dn and the braced uuid, plus the rename target, the group lists and
		// the listener; its long result is returned after error handling.
		val = ModifyUser(details, dn,  uuid,
				newDistinguishedName, propertiesList, groupList, removeGroupInList, excludeList, listener, errHdlr);
		// Errors are handed to handleError twice, keyed first by dn and then by domainName.
		ADHandler.handleError(errHdlr, dn);
		ADHandler.handleError(errHdlr, domainName);
		return val;
	}
	
	public static void createFileFolder(String domainName,Long loginId,String path,String trusteeSid,String trusteeDn,ArrayList aceList)throws Exception
	{
		NativeError errHdlr = null;
		// Passes the fixed level 0x20000000, which differs from 0x80000000L, so createFolder takes
		// its else branch: the folder is created first and the ACEs are added afterwards.
		errHdlr = createFolder(domainName,loginId,path,trusteeSid,trusteeDn,aceList,(long)0x20000000);
		ADHandler.handleError(errHdlr, domainName);
	}
	
	private native static boolean CreateFolderAll(Properties domainDetails, String path, ArrayList acList,long fileVisibilityLevel, NativeError errHdlr);
	private native static boolean SetFolderPermission(Properties domainDetails, ArrayList acList, long fileVisibilityLevel,String parentPath, NativeError errHdlr);
	private native static boolean AddACEs(Properties domainDetails, ArrayList acList, String parentPath, NativeError errHdlr);
	
	/*
	 * Creates the folder and applies the given ACEs; any errors are collected in the returned NativeError.
	 */
	public static NativeError createFolder(String domainName, Long loginId, String path, String trusteeSid, String trusteeDn,
			ArrayList acList,long fileVisibilityLevel) throws Exception
	{
		NativeError errHdlr = new NativeError();
		// Domain details come from the container of trusteeDn, even though the work is done on a
		// file path.
		Properties domainDetails = getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(trusteeDn));
		// The L suffix keeps 0x80000000L a positive long; an int literal 0x80000000 would widen to
		// a negative value and never match a positive level passed by the caller.
		if(fileVisibilityLevel == 0x80000000L)
		{
			// An invalid path records a SEVERE entry under domainName and returns before any
			// native call, so the caller must inspect the returned collector.
			if(!FileUtil.isValidFilePath(path)){
				errHdlr.setErrorList(domainName,"SEVERE","","ads.ember_invalid_input",null);
				logger.log(Level.INFO,"Invalid input in Path "+path);
				return errHdlr;
			}
			// In this branch the ACE list goes straight to CreateFolderAll.
			CreateFolderAll(domainDetails, path, acList, fileVisibilityLevel, errHdlr);
		}
		else
		{
			/*
			 * The ACEs are only added once the folder has been created successfully
			 */
			
			if(!FileUtil.isValidFilePath(path)){
				errHdlr.setErrorList(domainName,"SEVERE","","ads.ember_invalid_input",null);
				logger.log(Level.INFO,"Invalid input in Path "+path);
				return errHdlr;
			}
			// Creates the folder with a null ACE list; the returned flag decides whether AddACEs
			// runs, so a failed creation leaves only its own errors in errHdlr.
			boolean isFolderCreated = CreateFolderAll(domainDetails, path, null, fileVisibilityLevel, errHdlr);
			if(isFolderCreated)
			{
				AddACEs(domainDetails, acList, path , errHdlr);				
			}			
		}
		return errHdlr;
	}

	private native static void SetLogonHours(Properties domainDetails, String dn, byte[] logonHours,
			ArrayList excludeList, NativeListener listener, NativeError errHdlr);

	public static NativeError setLogonHours(String domainName, Long loginId, String dn, String destinationDN, byte[] bytes,
			ArrayList excludeList, NativeListener listener) throws Exception {
		NativeError errHdlr = new NativeError();
		// Scoped to the container of destinationDN, while the logon-hours bytes are applied to dn.
		SetLogonHours(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(destinationDN)), dn, bytes, excludeList, listener,
				errHdlr);
		ADHandler.handleError(errHdlr, dn);
		ADHandler.handleError(errHdlr, domainName);
		// Returns the collector after both handleError calls so the caller can still read
		// per-object results.
		return errHdlr;
	}

	private native static void UpdateUser(Properties domainDetails, String dn, ArrayList modifyObjects,
			NativeListener listener, NativeError errHdlr);

	public static void updateUser(String domainName, Long loginId, String dn, String destinationDN,
			ArrayList modifyObjects, NativeListener listener) throws Exception {
		NativeError errHdlr = new NativeError();
		UpdateUser(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(destinationDN)), dn,
				modifyObjects, listener, errHdlr);
		// Unlike setPassword, any non-null message list for dn throws here, even an empty one;
		// otherwise the domain-level errors are handled.
		ArrayList messageList = errHdlr.getErrorMessage(dn);
		if (messageList != null) {
			throw new LocalizedException(messageList);
		}
		ADHandler.handleError(errHdlr, domainName);
	}

	private native static long UpdateUsers(Properties domainDetails, ArrayList dnList, ArrayList modifyObjects,
			NativeListener listener, NativeError errHdlr);

	public static long updateUsers(String domainName, Long loginId, ArrayList dnList, ArrayList modifyObjects,
			NativeListener listener) throws Exception {
		long val = 0;
		NativeError errHdlr = new NativeError();
		// The input is a list of DNs rather than one DN, so the domain details are resolved
		// without a container DN.
		val = UpdateUsers(getDomainDetails(domainName, loginId), dnList, modifyObjects, listener, errHdlr);
		ADHandler.handleError(errHdlr, domainName);
		return val;
	}
	
	private native static boolean MoveFilesOnly( Properties domainDetails, String parentPath, String writeDestination, NativeError errHdlr );
	public static boolean moveFilesOnly(String domainName, Long loginId, String parentPath,String writeDestination) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName, loginId);
		// Resolved without a DN, and the native boolean is returned after the domain-level errors
		// are handled.
		boolean ret = MoveFilesOnly(domainDetails,parentPath,writeDestination, errHdlr);
		ADHandler.handleError(errHdlr, domainName);
		return ret;
	}
	private native static boolean MoveFolder( Properties domainDetails, String oldFolderPath, String newFolderPath, NativeError errHdlr );
	public static boolean moveFolder(String domainName, Long loginId, String oldFolderPath,String newFolderPath) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName, loginId);
		// Same pattern as moveFilesOnly: domain-wide details, native result, then domain-level
		// error handling.
		boolean ret = MoveFolder(domainDetails,oldFolderPath,newFolderPath, errHdlr);
		ADHandler.handleError(errHdlr, domainName);
		return ret;
	}
	private native static long ModifyInheritanceFlag( Properties domainDetails, String parentPath, int flag,NativeError errHdlr);
	public static long modifyInheritanceFlag(String domainName, Long loginId, String dn, String destinationDN,
			String parentPath, int flag) throws Exception {
		long val = 0;
		NativeError errHdlr = new NativeError();
		// dn is used only as an error key; destinationDN's container selects the domain details.
		val = ModifyInheritanceFlag(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(destinationDN)), parentPath,
				flag, errHdlr);
		ADHandler.handleError(errHdlr, dn);
		ADHandler.handleError(errHdlr, domainName);
		return val;
	}

	private native static void RestoreDeletedObject(Properties domainDetails, String oldDN, String newDN,
			NativeError errHdlr);

	public static void restoreDeletedObject(String domainName, Long loginId, String oldDN, String newDN,
			String deletedDNOrgUnit) throws Exception {
		NativeError errHdlr = new NativeError();
		// deletedDNOrgUnit is passed directly as the scoping DN, not reduced to a container as in
		// other wrappers.
		RestoreDeletedObject(getDomainDetails(domainName, loginId, deletedDNOrgUnit), oldDN, newDN, errHdlr);
		ADHandler.handleError(errHdlr, oldDN);
		ADHandler.handleError(errHdlr, domainName);
	}

	private native static void DeleteUser(Properties domainDetails, String dn, NativeError errHdlr);

	public static void deleteUser(String domainName, Long loginId, String dn) throws Exception {
		NativeError errHdlr = new NativeError();
		// Errors are keyed first by the deleted dn, then by domainName.
		DeleteUser(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(dn)), dn, errHdlr);
		ADHandler.handleError(errHdlr, dn);
		ADHandler.handleError(errHdlr, domainName);
	}

	private native static void RemoveFolder(Properties domainDetails, String path, NativeError errHdlr);
	public static void removeFolder(String domainName, Long loginId,String folderPath) throws Exception {
		NativeError errHdlr = new NativeError();
		// Folder removal needs no directory object, so the details are resolved without a DN.
		Properties domainDetails =  getDomainDetails(domainName, loginId);
		RemoveFolder(domainDetails, folderPath, errHdlr);
		ADHandler.handleError(errHdlr, domainName);
	}
	
	private native static void RemoveSharedFolder(Properties domainDetails,String computerName, String shareName,String foldername, NativeError errHdlr);
	public static void removeSharedFolder(String domainName, Long loginId,String computerName, String shareName,String foldername) throws Exception {
		NativeError errHdlr = new NativeError();
		Properties domainDetails =  getDomainDetails(domainName, loginId);
		// computerName, shareName and foldername are forwarded unchanged to the native.
		RemoveSharedFolder(domainDetails,computerName, shareName,foldername, errHdlr);
		ADHandler.handleError(errHdlr, domainName);
	}

	private native static String ModifyLyncUser(String strLyncIdentity, String registrarPoolFQDN, String sipAddressType,
			Properties domainDetail, String LyncServerName, String lyncPowershellRemoteUri, boolean isCrossForestDomain,
			String exDCServer, String command, String adsProperty) throws Exception;

	public static String modifyLyncUser(String lyncIdentity, String registrarPoolFQDN, String sipAddressType,
			String domainName, Long loginId, String exDCServer, String command, String adsProperty) throws Exception {
		String str = "";
		// Short server name is the text before the first dot: a.b.c gives a; with no dot (index
		// -1) or a leading dot (index 0) the whole name is kept.
		int index = registrarPoolFQDN.indexOf(".");
		String LyncServerName = "";
		if (index > 0) {
			LyncServerName = registrarPoolFQDN.substring(0, index);
		} else {
			LyncServerName = registrarPoolFQDN;
		}
		// The remote endpoint is built from the full pool name over HTTPS, while the short name
		// selects the lock object.
		String lyncPowershellRemoteUri = new String("https://" + registrarPoolFQDN + "/ocspowershell/");

		try {
			boolean isCrossForestDomain = DomainUtil.isCrossForest(domainName);

			// If the managed library is not loaded, no native call happens and the empty string is
			// returned.
			if (ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
				Object serverObject = ExchangeMgmtHandler.getInstance("Lync").getLyncServerSyncObject(LyncServerName);
				// Calls that receive the same lock object from getLyncServerSyncObject run one at
				// a time.
				synchronized (serverObject) {
					str = ModifyLyncUser(lyncIdentity, registrarPoolFQDN, sipAddressType,
							getDomainDetails(domainName, loginId), LyncServerName, lyncPowershellRemoteUri,
							isCrossForestDomain, exDCServer, command, adsProperty);
				}
			}
		} catch (Exception e) {
			// The exception is logged with the identity and rethrown unchanged, so callers still
			// see the failure.
			logger.log(Level.SEVERE, "Exception while modifying Lync user " + lyncIdentity, e);
			throw e;
		}
		return str;
	}

	private native static long UpdateUserProperties(Properties domainDetails, String dn, ArrayList attributeList,
			NativeListener listener, NativeError errHdlr);

	public static long updateUserProperties(String domainName, Long loginId, String dn, String destinationDN,
			ArrayList attributeList, NativeListener listener) throws Exception {
		long val = 0;
		NativeError errHdlr = new NativeError();
		val = UpdateUserProperties(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(destinationDN)), dn, attributeList, listener,
				errHdlr);
		ADHandler.handleError(errHdlr, dn);
		ADHandler.handleError(errHdlr, domainName);
		return val;
	}

	private native static String EnableTelephonyOptions(String samAccountName, ArrayList attributeList,
			Properties domainDetails, String serverName, String remotePowershellUri, boolean isCrossForestDomain,
			String dcServer) throws Exception;

	public static String enableTelephonyOptions(String samAccountName, ArrayList attributeList, String domainName,
			Long loginId, String serverName, String dcServer) throws Exception {
		String str = "";
		try {

			// Derives the short server name and the remote endpoint the same way modifyLyncUser
			// does.
			int index = serverName.indexOf(".");
			String lyncServerName = "";
			if (index > 0) {
				lyncServerName = serverName.substring(0, index);
			} else {
				lyncServerName = serverName;
			}
			String remotePowershellUri = new String("https://" + serverName + "/ocspowershell/");
			boolean isCrossForestDomain = DomainUtil.isCrossForest(domainName);
			
			if (ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
				Object lyncServerSyncObject = ExchangeMgmtHandler.getInstance("Lync").getLyncServerSyncObject(lyncServerName);
				synchronized (lyncServerSyncObject) {
					// Domain details are looked up inside the lock, without a DN.
					str = EnableTelephonyOptions(samAccountName, attributeList,	getDomainDetails(domainName, loginId), lyncServerName,
							remotePowershellUri,isCrossForestDomain,dcServer);
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while enabling telephony options for " + samAccountName, e);
			throw e;
		}

		return str;
	}

	private native static ArrayList GrantPolicyforUser(ArrayList policyDetailList, String samAccountName,
			Properties domainDetails, String serverName, String remotePowershellUri, boolean isCrossForestDomain,
			String dcServer) throws Exception;

	public static ArrayList grantPolicyforUser(ArrayList policyDetailList, String accName, String domainName,
			Long loginId, String serverName, String dcServer) throws Exception {
		// Stays an empty list when the managed library is not loaded, so callers get an empty list
		// rather than null in that case.
		ArrayList policyList = new ArrayList();

		// The name split happens outside the try, so a null serverName throws without the log
		// entry below.
		int index = serverName.indexOf(".");
		String lyncServerName = "";
		if (index > 0) {
			lyncServerName = serverName.substring(0, index);
		} else {
			lyncServerName = serverName;
		}
		String remotePowershellUri = new String("https://" + serverName + "/ocspowershell/");
		
		try {
			boolean isCrossForestDomain = DomainUtil.isCrossForest(domainName);
			if (ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
				Object lyncServerSyncObject = ExchangeMgmtHandler.getInstance("Lync").getLyncServerSyncObject(lyncServerName);
				synchronized (lyncServerSyncObject) {
					policyList = GrantPolicyforUser(policyDetailList, accName, getDomainDetails(domainName, loginId), lyncServerName,
							remotePowershellUri,isCrossForestDomain,dcServer);
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while granting policy for " + accName, e);
			throw e;
		}

		return policyList;
	}

	public static long modifyUserFullName(String userAccountName, Long modifiedBy, String userDN, String displayName,
			ArrayList modifyObjects) throws Exception {
		// Delegates with a null newDNPath.
		return modifyUserFullName(userAccountName, modifiedBy, userDN, displayName, null, modifyObjects);
	}

	private native static long ModifyUserFullName(Properties domainDetail, String sourceDN, String newDN,
			ArrayList modifyObjects, NativeListener listener, String newDN2, NativeError errHdlr);

	public static long modifyUserFullName(String userAccountName, Long modifiedBy, String distinguishedName,
			String displayName, String newDNPath, ArrayList modifyObjects) throws Exception {
		long val = 0;
		NativeError errHdlr = new NativeError();
		NativeListener listener = null;
		// The DN is escaped first, so the container lookup, the native call and the message lookup
		// all use the escaped form.
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		// userAccountName fills the domain-name slot here and in handleError; the display name is
		// escaped with USERNAME_ESCAPE_CHARECTERS, and the listener is always null.
		val = ModifyUserFullName(getDomainDetails(userAccountName, modifiedBy, StrUtil.getContainerDNFromDN(distinguishedName)),
				distinguishedName, CommonUtil.escapeString(displayName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS),
				modifyObjects, listener, newDNPath, errHdlr);
		// Any non-null message list for the escaped DN throws; otherwise the remaining errors are
		// handled under userAccountName.
		ArrayList messageList = errHdlr.getErrorMessage(distinguishedName);
		if (messageList != null) {
			throw new LocalizedException(messageList);
		}
		ADHandler.handleError(errHdlr, userAccountName);
		return val;
	}

	private native static long ModifyGroupsWithUserDNList(Properties domainDetail, ArrayList groupList,
			ArrayList dnList, boolean isAdd, NativeError errHdlr);

	public static NativeError modifyGroupsWithUserDNList(String domainName, Long loginId, ArrayList groupList, String dn,
			ArrayList dnList, boolean isAdd) throws Exception {
		NativeError errHdlr = new NativeError();
		ModifyGroupsWithUserDNList(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(dn)), groupList, dnList,
				isAdd, errHdlr);
		ADHandler.handleError(errHdlr, domainName);
		// After the domain-level pass, the same collector goes to handleError once more with
		// groupList as its key.
		ADHandler.handleError(errHdlr, groupList);
		return errHdlr;
	}

	private native static long ModifyGroup(Properties domainDetail, String dn, ArrayList groupOrDNList,
			ArrayList usersToAdd, Properties usersToRemove, NativeError errHdlr);

	public static long modifyGroup(String domainName, Long loginId, String dn, String groupDN,
			ArrayList groupOrDNList, ArrayList usersToAdd) throws Exception {
		long val = 0;
		NativeError errHdlr = new NativeError();

		// No removal set is given, so the native receives null for usersToRemove.
		val = ModifyGroup(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(groupDN)), dn, groupOrDNList, usersToAdd,
				null, errHdlr);

		ADHandler.handleError(errHdlr, domainName);
		ADHandler.handleError(errHdlr, dn);
		return val;
	}
	public static NativeError modifyGroup(String domainName, Long loginId, String dn, String groupDN,
			ArrayList groupOrDNList, ArrayList usersToAdd,boolean isAdd) throws Exception {
		long val = 0;
		NativeError errHdlr = new NativeError();

		// Same native call as the overload above, but errors go through handleErrorsWarning for
		// domainName, dn and usersToAdd, and the collector is returned instead of the long result.
		val = ModifyGroup(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(groupDN)), dn, groupOrDNList, usersToAdd,
				null, errHdlr);

		ADHandler.handleErrorsWarning(errHdlr, domainName);
		ADHandler.handleErrorsWarning(errHdlr, dn);
		ADHandler.handleErrorsWarning(errHdlr,usersToAdd);
		return errHdlr;
	}

	public static NativeError modifyOrganizationGroup(String domainName, Long loginId, String groupSid, String groupDN,
		ArrayList groupOrDNList, ArrayList groupToMove,boolean isAdd) throws Exception {
		
		// An empty Properties stands for "nothing to remove" in the full overload.
		return modifyOrganizationGroup(domainName, loginId, groupSid, groupDN, groupOrDNList, groupToMove, new Properties(),
				isAdd);
	}
	
	public static NativeError modifyOrganizationGroup(String domainName, Long loginId, String groupSid, String groupDN,
		ArrayList groupOrDNList, ArrayList groupToMove,Properties valueToRemove,boolean isAdd) throws Exception {
		long val = 0;
		NativeError errHdlr = new NativeError();

		// groupSid identifies the group, groupToMove is added and valueToRemove is removed in a
		// single native call.
		val = ModifyGroup(getDomainDetails(domainName, loginId, StrUtil.getContainerDNFromDN(groupDN)), groupSid, groupOrDNList,
				groupToMove, valueToRemove,errHdlr);

		ADHandler.handleErrorsWarning(errHdlr, domainName);
		// The group key uses the plain handleError, while the moved items go to
		// handleErrorsWarningOnlyMessage.
		ADHandler.handleError(errHdlr, groupSid);
		ADHandler.handleErrorsWarningOnlyMessage(errHdlr,groupToMove);
		return errHdlr;
	}
	public static NativeError modifyOrganizationGroup(String domainName, Long loginId, String groupSid,
			ArrayList groupOrDNList, ArrayList groupToMove,Properties valueToRemove,boolean isAdd) throws Exception {
			long val = 0;
			NativeError errHdlr = new NativeError();
	
			// Same as the overload above, except the domain details are resolved without a group
			// DN.
			val = ModifyGroup(getDomainDetails(domainName, loginId), groupSid, groupOrDNList,
					groupToMove,valueToRemove,errHdlr);
	
			ADHandler.handleErrorsWarning(errHdlr, domainName);
			ADHandler.handleError(errHdlr, groupSid);
			ADHandler.handleErrorsWarningOnlyMessage(errHdlr,groupToMove);
			return errHdlr;
		}

	private native static long MoveObject(Properties domainDetail, String sourceDN, String destinationDN,
			NativeError errHdlr);

	public static void moveObject(String domainName, Long loginId, String sourceDN, String destinationDN)
			throws Exception {
		moveObject(domainName, loginId, sourceDN, destinationDN, new NativeError());
	}

	public static void moveObject(String domainName, Long loginId, String sourceDN, String destinationDN,
			NativeError errHdlr) throws Exception {
		// Scopes the domain lookup with sourceDN itself, not its container.
		moveObject(domainName, getDomainDetails(domainName, loginId, sourceDN), sourceDN, destinationDN, errHdlr);
	}

	public static void moveObject(String domainName, Properties domain, String sourceDN, String destinationDN)
			throws Exception {
		moveObject(domainName, domain, sourceDN, destinationDN, new NativeError());
	}

	public static void moveObject(String domainName, Properties domain, String sourceDN, String destinationDN,
			NativeError errHdlr) throws Exception {
		// Both DNs are escaped before the native call; the message lookup below escapes sourceDN
		// again so the key matches the form passed in.
		MoveObject(domain, CommonUtil.escapeDN(sourceDN), CommonUtil.escapeDN(destinationDN), errHdlr);
		ArrayList messageList = errHdlr.getErrorMessage(CommonUtil.escapeDN(sourceDN));
		// Throws only for a non-empty message list; otherwise the domain-level errors are handled.
		if (messageList != null && messageList.size() > 0) {
			throw new LocalizedException(messageList);
		}
		ADHandler.handleError(errHdlr, domainName);
	}

	public static Properties getDomainDetails(String domainName, Long loginId) throws Exception {
		// A null DN leaves ADHandler to resolve the domain details without a container scope.
		return ADHandler.getDomainDetails(domainName, loginId,null);
	}

	public static Properties getDomainDetails(String domainName, Long loginId, String dn) throws Exception {
		return ADHandler.getDomainDetails(domainName, loginId,dn);
	}
}
