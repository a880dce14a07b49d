package com.adventnet.sym.adsm.common.server;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * This is a handler class used to invoke various Native methods.
 */
public class ADHandler
{	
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

}
