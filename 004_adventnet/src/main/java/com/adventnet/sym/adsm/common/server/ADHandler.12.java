package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Static helpers that wrap directory operations: each builds the domain connection
 * details, calls a native routine and reports errors.
 */
public class ADHandler
{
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
}
