/*
 * Wraps a native Windows library that queries and changes a directory service, runs remote file
 * and process operations, and does some text and byte encryption. A static initializer loads the
 * library and registers class IDs before any native method can run. Most public wrappers create a
 * new ADSADErrorHandler, hand it to the native call, then do one of three things: throw through
 * handleError, return the handler for the caller to inspect, or drop it and return only the native
 * result. Many wrappers pass distinguished names through LDAPUtil.escapeDN first. The
 * managed-library calls must first load that library and then call InitializeClassIDsManaged.
 */
package com.calvodex.ads.fw.jni;

import com.calvodex.ads.fw.authentication.UserUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.ldap.LDAPUtil;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.ldap.ad.ADSADListener;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; an instance is needed only to reach the four non-static native text
 * encryption methods through their public wrappers.
 */
public class ADSNativeHandler
{
    /**
     * One shared logger for every static method, looked up by the name "ADSLogger".
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Runs once, when the class is initialized. InitializeClassIDs is itself native, so it has to
     * come after loadLibrary. A failed loadLibrary throws UnsatisfiedLinkError, which is an Error
     * and not an Exception, so the catch below does not take it. It leaves the initializer, and
     * later uses of the class then fail with NoClassDefFoundError.
     */
    static
    {
    	try 
    	{
    		logger.log(Level.INFO, "ADSNativeHandler loadLibrary : CalvoDexADSFramework.dll");
    		
        	System.loadLibrary("CalvoDexADSFramework");
        	
        	ADSNativeHandler.InitializeClassIDs();
        	logger.log(Level.INFO, "Calling Initialize classIDs from java in Static Block..");	
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
		}
    }

    /**
     * In the shown code it is called only from the static initializer, once the library is loaded.
     */
    private static native void InitializeClassIDs();

    private static native void CleanupClassIDs();

    public static native void GetLocalDomain();

    public static native void GetAllForestWideDomains();

    public static native void GetAllValidDomains();

    public static native ArrayList GetDCName(String domainName);

    /**
     * Returns a Properties object that getDomainDetails(Properties) hands back in place of the
     * caller's object.
     */
    private static native Properties GetDomainDetails(Properties domainDetails, ADSADErrorHandler errHdlr);

    private static native ArrayList GetGCs(Properties domainDetails, ADSADErrorHandler errHdlr);

    /**
     * Measures each domain controller of the domain: one Properties per DC with its name
     * (domainControllerName) and response time ("time", a Double); errors go to errHdlr under the
     * domain name.
     */
    public static native ArrayList<Properties> DCSelectionIntelligence(Properties domainDetails, ADSADErrorHandler errHdlr);

    private static native void GetDomainFunctionalLevel(Properties domainDetails, ADSADErrorHandler errHdlr);

    public static native Properties GetFSMORoleOwners(String domainName, String userName, String password, String dcToBindWith);

    private static native Properties GetPasswordPolicy(Properties domainDetails, ADSADErrorHandler errHdlr);

    private static native Properties GetAccountLockOutPolicy(Properties domainDetails, ADSADErrorHandler errHdlr);

    private static native ArrayList GetPasswordSettingObjects(Properties domainDetails, ADSADErrorHandler errHdlr);

    /**
     * Returns nothing: matching entries reach the caller only through the listener, and failures
     * through errHdlr.
     */
    private static native void GetObjects(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, ADSADListener listener, ADSADErrorHandler errHdlr);

    private static native long RestoreDeletedObject(Properties domainDetails, String deletedDN, String restoreDN, ADSADErrorHandler errHdlr);

    private static native ArrayList GetDeletedObjectsWithOutListener(Properties domainDetails, ArrayList attributeList, String searchString, ADSADErrorHandler errHdlr);

    private static native void InitializeClassIDsManaged();

    public static native Properties GetDotNetFrameworkRegValue();

    private static native String GetLocalRootDomainNamingContext() throws Exception;

    /**
     * Reached only through updatePolicyName, which first loads the managed library and initializes
     * the managed class IDs.
     */
    private static native ArrayList UpdatePolicyName(ArrayList policyList, Properties domainDetails, final String serverName, final String connectionUri, final boolean isCrossForest) throws Exception;

    private static native ArrayList UpdatePoolsName(Properties domainDetails, final String serverName, final String connectionUri, final boolean isCrossForest) throws Exception;

    private static native ArrayList GetObjectsWithOutListener(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, boolean excludeSubTreeSearch, ADSADErrorHandler errHdlr);

    private static native ArrayList GetSortedObjectsWithOutListener(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, String sortAttribute,boolean isReverseSort, int searchLimit, ADSADErrorHandler errHdlr);

    private static native ArrayList GetObjectsFromGc(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, ADSADErrorHandler errHdlr);

    private static native long AD_AddComputer(Properties domainDetails, String containerName, String compName, String samAccountName, String password, ArrayList propList, ArrayList modifyList, ArrayList groupList, ADSADErrorHandler errHdlr);

    private static native long AD_UpdateComputer(Properties domainDetails, String sid, ArrayList attributeList, ADSADListener listener, ADSADErrorHandler errHdlr);

    private static native Properties AD_AuthenticateADLogon(String loginName, String password, Properties domainDetails, ADSADErrorHandler errHdlr, String searchString);
    
    /**
     * The four encryption methods from here on are instance natives, so callers need an
     * ADSNativeHandler object and go through the lowercase public wrappers below.
     */
    private native String GetDecryptedText(int[] encryptedBytes, String encryptionKey);

    private native String[] GetRSAKeyPair();

    private native String GetDecryptedTextRSA(String encryptedText, String key, int type);

    private native String GetEncryptedTextRSA(String data, String key, int type);    

    private static native byte[] GetDecryptedBytes(byte[] encryptedbytes);

    private static native byte[] GetEncryptedBytes(byte[] rawData);

    private static native void CleanupClassIDsManaged();

    private static native int GetCount(Properties domainDetails, String defaultNamingContext, String searchString, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifyUser(Properties domainDetails, String distinguishedName,String searchString, String password, ArrayList propList,	ArrayList modifyList, ArrayList tsList, ArrayList winNTAttributeList, ArrayList groupList, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifyComputer(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifyContact(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifyDnsNode(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifyDnsZone(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifyOU(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifyGroup(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifyDynamicDLGroup(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifySchemaClass(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ADSADErrorHandler errHdlr);

    private static native long SearchAndModifySchemaAttribute(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ADSADErrorHandler errHdlr);

    private static native void SetLogonHours(Properties domainDetails, String sid, byte[] logonHourBytes, ArrayList attributeList, ADSADErrorHandler errHdlr);

    private static native boolean ForceReplicate(Properties domainDetails, String dcName, ADSADErrorHandler errHdlr);

    private static native boolean PreservePropertyOnDelete(Properties domainDetails, String propertyName, boolean isPreserve, ADSADErrorHandler errHdlr);

    /**
     * The public wrapper getWindowsDirectory always passes null for excludeRules and
     * excludeOpList.
     */
    public static native ArrayList GetWindowsDirectory(String computerName, String domainName, String userName, String password, String[] prop, String wmiClass, Hashtable retHash, int machineType, int isGPO, String[][] excludeRules, int[][] excludeOpList, ADSADErrorHandler errHdlr);

    public static native void CopyFile(String srcPath, String destPath, String computerName, String userName, String password, boolean isAppend, ADSADErrorHandler errHdlr);

    public static native void DeleteFile(String destPath, String computerName, String userName, String password, ADSADErrorHandler errHdlr);

    private static native long MoveObject(Properties domainDetails, String sourceDN, String destinationDN, ADSADErrorHandler errHdlr);

    private static native long DeleteObject(Properties domainDetails, String distinguishedName, ADSADErrorHandler errHdlr);

    private static native long ModifyFullName(Properties domainDetails, String objectDN, String modifyValue, ADSADErrorHandler errHdlr);

    private static native long GetTimeZoneBias(ADSADErrorHandler errHdlr);

    private static native Properties GetObjectFromGUID(Properties domainDetails, String guid, ArrayList attributeList, ADSADErrorHandler errHdlr);

    private static native long AddUser(Properties domainDetails, String containerName, String username, String samAccountName, String password, ArrayList essenAttrList, String upn, ADSADErrorHandler errHdlr);

    private static native long AddContact(Properties domainDetails, String containerName, String contactName, ADSADErrorHandler errHdlr);

    private static native long AddGroup(Properties domainDetails, String containerName, String groupName, ArrayList essenAttrList, ADSADErrorHandler errHdlr);

    private static native long AddOU(Properties domainDetails, String objectClass, String objectName, String containerName, ADSADErrorHandler errHdlr);

    private static native long AddDynamicDLGroup(Properties domainDetails, String containerName, String groupName, ArrayList essenAttrList, ADSADErrorHandler errHdlr);

    private static native boolean AuthenticateADCredentials(String domain, String userName, String password);

    private static native String GetDomainAdminsName();

    private static native boolean PingIP(String publicIP);

    private static native boolean CheckInstalled(String serviceName);

    public static native Properties GetNicDetails();

    public static native Properties GetSystemDetails();

    private static native long DeleteUser(Properties domainProps,String dn, ADSADErrorHandler errHdlr);

    private static native int GetConsoleCodePage();

    public static native boolean CreateNewWMIProcess(final String computerName, final String domainName, final String userName, final String password, final String commandLine, final String workingDirectory, ADSADErrorHandler errHdlr);

    /**
     * Passes the arguments and the result through to the instance native unchanged. The three
     * wrappers after it follow the same pattern.
     */
    public String getDecryptedText(int[] encryptedBytes, String encryptionKey) {

    	return GetDecryptedText(encryptedBytes, encryptionKey);
    }

    public String[] getRSAKeyPair() {

    	return GetRSAKeyPair();
    }

    public String getDecryptedTextRSA(String encryptedText, String key, int type) {

    	return GetDecryptedTextRSA(encryptedText, key, type);
    }

    public String getEncryptedTextRSA(String data, String key, int type) {

    	return GetEncryptedTextRSA(data, key, type);
    }

    /**
     * Static pass-throughs to the byte encryption natives. No handler is involved, so any failure
     * shows up only in what the native returns or throws.
     */
    public static byte[] encryptBytes(byte[] rawData) {

    	return GetEncryptedBytes(rawData);
    }

    public static byte[] decryptBytes(byte[] encryptedbytes) {

    	return GetDecryptedBytes(encryptedbytes);
    }

    /**
     * Any output of the void native comes back through the objects passed to it. Errors recorded
     * under the DOMAIN_NAME entry of domainDetails are raised as an exception by handleError.
     */
    public static void getDomainFunctionalLevel(Properties domainDetails) throws Exception {

    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
    	GetDomainFunctionalLevel(domainDetails, errHdlr);
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
    }

    /**
     * The handler keeps errors keyed by an object name, so objectName must be the same key the
     * native call used when it recorded the error. checkForException throws when an error is
     * stored under that key.
     */
    private static void handleError(ADSADErrorHandler errHdlr, Object objectName) throws Exception{
    	
        errHdlr.checkForException(objectName);
    }

    /**
     * Self-checking query: paramCheck, then the native search, then an error check under
     * DOMAIN_NAME. Any exception from these three steps, including an ADSADException, is caught.
     * It is logged and replaced by a plain Exception whose message is the first message stored
     * under DOMAIN_NAME, and the original exception is not attached as its cause.
     */
    public static ArrayList getObjectsWithOutListener(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, boolean excludeSubTreeSearch) throws Exception
    {
        ArrayList list = null;
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		try
		{
            // paramCheck records its error under DOMAIN_NAME before throwing, so the catch block
            // below finds a message to rethrow. The DN is escaped here and escaped again for the
            // native call.
            paramCheck(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, errHdlr);
            list = GetObjectsWithOutListener(domainDetails, LDAPUtil.escapeDN(distinguishedName), attributeList, searchString, excludeSubTreeSearch, errHdlr);

            handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
		}
		catch(Exception e)
		{
            e.printStackTrace();
            logger.log(Level.INFO, "ADS Error:"+errHdlr.toString());
            ArrayList error_message = errHdlr.getErrorMessage(domainDetails.get("DOMAIN_NAME"));
            throw new Exception((String) error_message.get(0));
		}
		return list;
    }

    /**
     * Caller-supplied handler and no handleError call: native errors stay in errHdlr and the
     * caller must check it. Subtree exclusion is fixed at false.
     */
    public static ArrayList getObjectsWithOutListener(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, ADSADErrorHandler errHdlr) throws Exception
    {
        paramCheck(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, errHdlr);
        ArrayList list = GetObjectsWithOutListener(domainDetails, LDAPUtil.escapeDN(distinguishedName), attributeList, searchString, false, errHdlr);
        return list;
    }

    /**
     * Delegates to the self-checking overload with excludeSubTreeSearch false, so failures arrive
     * as a plain Exception carrying the first stored message.
     */
    public static ArrayList getObjectsWithOutListener(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString) throws Exception
    {
        return getObjectsWithOutListener(domainDetails, distinguishedName, attributeList, searchString, false);
    }

    /**
     * Same as the caller-handler overload above, except that the subtree flag is passed through.
     */
    public static ArrayList getObjectsWithOutListener(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, boolean excludeSubTreeSearch, ADSADErrorHandler errHdlr) throws Exception
    {
        paramCheck(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, errHdlr);
        ArrayList list = GetObjectsWithOutListener(domainDetails, LDAPUtil.escapeDN(distinguishedName), attributeList, searchString, excludeSubTreeSearch, errHdlr);
        return list;
    }

    /**
     * The DN is tested before the search string, so at most one SEVERE entry with code "-1" is
     * recorded per call. The thrown message is the same key that was stored in the handler.
     */
    public static void paramCheck(Properties domainDetails, String distinguishedName, String searchString, ADSADErrorHandler errHdlr) throws Exception
    {
        if(distinguishedName == null)
        {
            errHdlr.setErrorList(domainDetails.get("DOMAIN_NAME"), "SEVERE", String.valueOf(-1), "ads.error.distinguishedName_is_null",null);
            throw new Exception("ads.error.distinguishedName_is_null");
        }

        if(searchString == null)
        {
            errHdlr.setErrorList(domainDetails.get("DOMAIN_NAME"), "SEVERE", String.valueOf(-1), "ads.error.searchString_is_null",null);
            throw new Exception("ads.error.searchString_is_null");
        }
    }

    /**
     * Same catch-and-rethrow pattern as the self-checking getObjectsWithOutListener, but without
     * paramCheck. sortAttribute, isReverseSort and searchLimit go to the native call untouched.
     */
    public static ArrayList getSortedObjectsWithOutListener(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, String sortAttribute,boolean isReverseSort, int searchLimit) throws Exception
    {
        ArrayList list = null;
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		try
		{
            list = GetSortedObjectsWithOutListener(domainDetails, LDAPUtil.escapeDN(distinguishedName), attributeList, searchString ,sortAttribute,isReverseSort,searchLimit, errHdlr);

            handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
		}
		catch(Exception e)
		{
            e.printStackTrace();
            logger.log(Level.INFO, "ADS Error:"+errHdlr.toString());
            ArrayList error_message = errHdlr.getErrorMessage(domainDetails.get("DOMAIN_NAME"));
            throw new Exception((String) error_message.get(0));
		}
		return list;
    }

    /**
     * Caller-handler variant: only the DN is escaped, and errors are left in errHdlr unchecked.
     */
    public static ArrayList getSortedObjectsWithOutListener(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, String sortAttribute,boolean isReverseSort, int searchLimit, ADSADErrorHandler errHdlr) throws Exception
    {
        return GetSortedObjectsWithOutListener(domainDetails, LDAPUtil.escapeDN(distinguishedName), attributeList, searchString, sortAttribute ,isReverseSort,searchLimit, errHdlr);
    }

    /**
     * Shares its name with the private native but takes four parameters. The five-argument call
     * inside therefore resolves to the native method and does not recurse.
     */
    public static ArrayList GetObjectsFromGc(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString) throws Exception
    {
        ArrayList list = null;
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        try
        {
            list = GetObjectsFromGc(domainDetails, LDAPUtil.escapeDN(distinguishedName), attributeList, searchString, errHdlr);
            handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.log(Level.INFO, "ADS Error:"+errHdlr.toString());
            ArrayList error_message = errHdlr.getErrorMessage(domainDetails.get("DOMAIN_NAME"));
            throw new Exception((String) error_message.get(0));
        }
        return list;
    }

    /**
     * The native result replaces the argument, and the handler is stored in it under "ERROR"
     * without being checked. Callers find native failures by reading that entry.
     */
    public static Properties getDomainDetails(Properties domainDetails) throws Exception
    {
        String domainName = (String)domainDetails.get("DOMAIN_NAME");
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        domainDetails = GetDomainDetails(domainDetails, errHdlr);
        domainDetails.put("ERROR", errHdlr);
        return domainDetails;
    }

    /**
     * Overloads the private native of the same name by arity. It adds an error check under
     * DOMAIN_NAME, which throws through handleError.
     */
    public static ArrayList GetDeletedObjectsWithOutListener(Properties domainDetails, ArrayList attributeList, String searchString) throws Exception
    {
        ArrayList list = null;
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        list = GetDeletedObjectsWithOutListener(domainDetails, attributeList, searchString, errHdlr);
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
        return list;
    }

    /**
     * The handler is created and dropped without being examined, so the native long is the only
     * outcome the caller sees. getGCs, the two policy getters and getPasswordSettingObjects below
     * follow the same pattern.
     */
    public static long restoreDeletedObject(Properties domainDetails, String deletedDN, String restoreDN) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        long result = RestoreDeletedObject(domainDetails, deletedDN, restoreDN, errHdlr);
        return result;
    }

    public static ArrayList getGCs(Properties domainDetails) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        ArrayList gcList = GetGCs(domainDetails, errHdlr);
        return gcList;
    }

    public static Properties getPasswordPolicy(Properties domainDetails) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        Properties prop = GetPasswordPolicy(domainDetails, errHdlr);
        return prop;
    }

    public static Properties getAccountLockOutPolicy(Properties domainDetails) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        Properties prop = GetAccountLockOutPolicy(domainDetails, errHdlr);
        return prop;
    }

    public static ArrayList getPasswordSettingObjects(Properties domainDetails) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        ArrayList list = GetPasswordSettingObjects(domainDetails, errHdlr);
        return list;
    }

    /**
     * The DN is passed as given, without escapeDN. Entries are delivered through the listener, and
     * the handler is returned so the caller can check it after the native call returns.
     */
    public static ADSADErrorHandler getObjects(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, ADSADListener listener) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        GetObjects(domainDetails, distinguishedName, attributeList, searchString, listener, errHdlr);
        return errHdlr;
    }

    /**
     * A null from the native call becomes "", so callers always get a non-null string.
     */
    public static String getRootDomainNamingContext() throws Exception
    {
        String returnVal = GetLocalRootDomainNamingContext();
        if(returnVal == null)
        {
            returnVal = "";
        }
        return returnVal;
    }

    /**
     * The order matters. Read the registry values, load the managed library with them, and only
     * then initialize the managed class IDs and call the native. If loading fails, a SEVERE line
     * is logged and the new empty list is returned without throwing.
     */
    public static ArrayList updatePolicyName(ArrayList policyList, Properties domainDetails, final String serverName, final String connectionUri, final boolean isCrossForest)throws Exception
    {
        ArrayList list = new ArrayList();

        Properties dotNetRegvalue = ADSNativeHandler.GetDotNetFrameworkRegValue();
        boolean dllLoaded = ADSDomainHandler.loadLyncDll(dotNetRegvalue);
        if(dllLoaded){
            ADSNativeHandler.InitializeClassIDsManaged();
            list = UpdatePolicyName(policyList, domainDetails, serverName, connectionUri, isCrossForest);
            return list;
        }
        else
        {
            logger.log(Level.SEVERE, "Managed DLL is not loaded correctly");
            return list;
        }
    }

    /**
     * Same load-then-initialize order as updatePolicyName, and the same empty-list return when
     * loading fails.
     */
    public static ArrayList updatePoolsName(Properties domainDetails, final String serverName, final String connectionUri, final boolean isCrossForest)throws Exception
    {
        ArrayList list = new ArrayList();

        Properties dotNetRegvalue = ADSNativeHandler.GetDotNetFrameworkRegValue();
        boolean dllLoaded = ADSDomainHandler.loadLyncDll(dotNetRegvalue);
        if(dllLoaded){
            ADSNativeHandler.InitializeClassIDsManaged();
            list = UpdatePoolsName(domainDetails, serverName, connectionUri, isCrossForest);
            return list;
        }
        else
        {
            logger.log(Level.SEVERE, "Managed DLL is not loaded correctly");
            return list;
        }
    }

    /**
     * Delegates with a null oldPassword.
     */
    public static Properties getDomainDetails(String domainName, Long loginId) throws Exception 
    {
    	return getDomainDetails(domainName, loginId, null);
    }

    /**
     * The result comes only from ADSDomainHandler.getDomainCredentialValues for the domain name;
     * loginId and oldPassword do not affect it.
     */
    public static Properties getDomainDetails(String domainName, Long loginId, String oldPassword) throws Exception 
    {
		return ADSDomainHandler.getDomainCredentialValues(domainName);
    }

    // with out listener
    public static ArrayList executeADQuery(String domainName,String[] props,String searchQuery, String ouDN) throws Exception
    {
    	logger.log(Level.INFO, "Inside ExecuteQuery");
    	ArrayList list = new ArrayList();

    	try {
        	ArrayList attributeList = new ArrayList();
        	for(int i=0;i<props.length;i++) {
        		attributeList.add(props[i]);
        	}

        	Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
        	try {
                	
	        	list = getObjectsWithOutListener(domainDetails ,ouDN ,attributeList, searchQuery);
	        } catch (ADSADException ne) {
	        	
	        	logger.log(Level.INFO, "ADSADException:"+ne.getMessage());
	        	ne.printStackTrace();
	        	throw ne;
	        } catch (Exception e) {
	        	
	        	logger.log(Level.INFO, "Exception:"+e.getMessage());
	        	e.printStackTrace();
	        	throw e;
	        }
	        logger.log(Level.INFO, "Success");
    	} catch (Exception e) {
 
    		e.printStackTrace();
    		throw e;
    	}
        return list;
    }
    
    // with out listener
    public static ArrayList executeADQuery(Properties domainDetails,String[] props,String searchQuery, String ouDN) throws Exception
    {
        ArrayList list = new ArrayList();

        try 
        {
            ArrayList attributeList = new ArrayList();
            for(int i=0;i<props.length;i++) {
                attributeList.add(props[i]);
            }
            try 
            {
                list = getObjectsWithOutListener(domainDetails ,ouDN ,attributeList, searchQuery);
                return list;
            } 
            catch (ADSADException ne) 
            {
                ne.printStackTrace();
                throw ne;
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                throw e;
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();

            throw e;
        }
    }

    /**
     * The container DN is escaped before use, and that escaped string is also the first error key
     * checked. Errors are then checked under the computer name, and the first key with an error
     * throws. The handler is returned only when both checks pass; the native long is not returned.
     */
    public static ADSADErrorHandler addComputer(final String domainName, final Long loginId, String containerName, final String compName, final String samAccountName, final String password, final ArrayList propList, final ArrayList modifyList, final ArrayList groupList) throws Exception
    {
        long val = 0;
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        containerName = LDAPUtil.escapeDN(containerName);
        val = AD_AddComputer(getDomainDetails(domainName,loginId), containerName, compName, samAccountName, password, propList, modifyList, groupList, errHdlr);
        handleError(errHdlr, containerName);
        handleError(errHdlr, compName);
        return errHdlr;
    }

    /**
     * Same escaping and two-key error check as the overload above, but with domain details
     * supplied directly instead of looked up by name.
     */
    public static ADSADErrorHandler addComputer(final Properties domainDetails, String containerName, final String compName, final String samAccountName, final String password, final ArrayList propList, final ArrayList modifyList, final ArrayList groupList) throws Exception
    {
        long val = 0;
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        containerName = LDAPUtil.escapeDN(containerName);
        val = AD_AddComputer(domainDetails, containerName, compName, samAccountName, password, propList, modifyList, groupList, errHdlr);
        handleError(errHdlr, containerName);
        handleError(errHdlr, compName);
        return errHdlr;
    }

    /**
     * Messages stored under the SID are only logged. Failure is decided by errors under
     * domainName, and the native long is returned only when there are none.
     */
    public static long updateComputer(final String domainName, final Long loginId, String sid, ArrayList attributeList, ADSADListener listener) throws Exception
    {
        long val = 0;
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        val = AD_UpdateComputer(getDomainDetails(domainName, loginId), sid, attributeList, listener, errHdlr);
        ArrayList messageList = errHdlr.getErrorMessage(sid);
        if(messageList != null)
        {
            logger.log(Level.INFO, messageList.toString());
        }
        handleError(errHdlr, domainName);
        return val;
    }

   /**
    * Builds a filter matching a person-category user whose samAccountName equals the login name
    * after StrUtil.ldapEscape. It binds with the supplied password through the native logon call
    * and throws if an error is stored under domainName.
    */
   public static Properties DomainUserADAuth(String serverName, String domainName, String loginName, String password, String isSSL) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);

        String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
        String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+StrUtil.ldapEscape(loginName)+"))";

        Properties retVal = AD_AuthenticateADLogon(loginName, password, domainDetails, errHdlr, searchString);
        handleError(errHdlr, domainName);
        return retVal;
   }

   /**
    * Looks up every configured domain and delegates to the JSONArray overload, which finds the
    * domain that holds the account.
    */
   public static Properties DomainUserADAuth(String serverName, String loginName, String password, String isSSL) throws Exception
    {
       JSONArray domainList = ADSDomainHandler.getAllDomainDetails();

        return DomainUserADAuth(serverName, domainList, loginName, password, isSSL);
   }

   /**
    * Finds the account across the listed domains. When found, the first matching entry's first
    * sAMAccountName value replaces loginName, so the bind uses that account name. No domain found
    * means the "no such account" key is thrown before any bind. On success the resolved domain and
    * login name are added to the returned properties.
    */
   public static Properties DomainUserADAuth(String serverName, JSONArray domainList, String loginName, String password, String isSSL) throws Exception
    {
       	JSONObject userDetails = UserUtil.getUserDetailsFromAD(loginName, domainList);
       	String domainName = null;
       	
       	if(userDetails != null && userDetails.has("domainName")) {
       		
       		@SuppressWarnings("unchecked")
			List<Properties> userProps = (List<Properties>)(userDetails.get("userDetails"));
       		Properties p = userProps.get(0);
       		loginName = (String)((ArrayList)p.get("sAMAccountName")).get(0);
       		domainName = userDetails.optString("domainName", null);
       	}

       	if(domainName == null) {
       		
       		throw new Exception("ads.login.authentication_error_no_such_account_configured_for_the_user");
       	}
       	
        Properties retVal = DomainUserADAuth(serverName, domainName, loginName, password, isSSL);
        retVal.setProperty("domainName", domainName);
        retVal.setProperty("loginName", loginName);
        
        return retVal;
   }

   /**
    * Maps each of the six known keys to itself and any other string to the invalid-login key. For
    * example, "ads.login.common.error.pwd_expired" comes back unchanged and "x" gives
    * "ads.login.common.error.invalid_login". A null key throws NullPointerException at the first
    * equals call.
    */
   public static String getLoginStatusMsg(String key)
    {
		String val = ""; 

		if(key.equals("ads.login.common.error.invalid_login"))
		{
			val = "ads.login.common.error.invalid_login";
		}
		if(key.equals("ads.login.common.error.acc_has_locked"))
		{
			val = "ads.login.common.error.acc_has_locked";
		}
		else if (key.equals("ads.login.common.error.acc_has_expired"))
		{
			val = "ads.login.common.error.acc_has_expired";
		}
		else if (key.equals("ads.login.common.error.acc_has_disabled"))
		{
			val = "ads.login.common.error.acc_has_disabled";
		}
		else if (key.equals("ads.login.common.error.acc_has_restricted"))
		{
			val = "ads.login.common.error.acc_has_restricted";
		}
		else if (key.equals("ads.login.common.error.pwd_expired"))
		{
			val = "ads.login.common.error.pwd_expired";
		}
		else
		{
			val = "ads.login.common.error.invalid_login";
		}

		return val;
   }

    //Get FSMO Role owners with the specified credentials -start
   public static Properties getFSMORoleOwners(String domainName) {

    	return GetFSMORoleOwners(domainName, null, null, null);
    }

   /**
    * Passes all four arguments straight to the native method.
    */
   public static Properties getFSMORoleOwners(String domainName, String userName, String password, String dcToBindWith) {
	   
	   return GetFSMORoleOwners(domainName, userName, password, dcToBindWith);
   }
    //end

   public static int getObjectCount(final Properties domainDetails, String defaultNamingContext, final String domainName, final String searchString)
    {
    	int count = 0;
		try
		{
            ADSADErrorHandler errHdlr = new ADSADErrorHandler();
            if(defaultNamingContext == null)
            {
				defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
            }
            count = GetCount(domainDetails, defaultNamingContext , searchString, errHdlr);
            if(errHdlr.getError(domainName) != null)
            {
				count = -1;
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return count;
    }
     /**
      * Escapes the DN, runs the native search-and-modify, drops its long result and returns the
      * handler unchecked, so callers must inspect it. The eight searchAndModify wrappers below
      * follow this pattern; the OU and schema ones take no group list.
      */
     public static ADSADErrorHandler searchAndModifyUser(Properties domainDetails, String distinguishedName, String searchString, String password, ArrayList propList,	ArrayList modifyList, ArrayList tsList, ArrayList winNTAttributeList, ArrayList groupList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifyUser(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, password, propList, modifyList, tsList, winNTAttributeList, groupList, errHdlr);
        return errHdlr;
    }

    public static ADSADErrorHandler searchAndModifyComputer(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifyComputer(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, propList, groupList, errHdlr);
        return errHdlr;
    }

    public static ADSADErrorHandler searchAndModifyContact(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifyContact(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, propList, groupList, errHdlr);
        return errHdlr;
    }

    public static ADSADErrorHandler searchAndModifyDnsNode(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifyDnsNode(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, propList, groupList, errHdlr);
        return errHdlr;
    }

    public static ADSADErrorHandler searchAndModifyDnsZone(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifyDnsZone(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, propList, groupList, errHdlr);
        return errHdlr;
    }

    /**
     * Same escape, call and return-unchecked pattern, without a group list argument.
     */
    public static ADSADErrorHandler searchAndModifyOU(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifyOU(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, propList, errHdlr);
        return errHdlr;
    }

    public static ADSADErrorHandler searchAndModifyGroup(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifyGroup(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, propList, groupList, errHdlr);
        return errHdlr;
    }

    public static ADSADErrorHandler searchAndModifyDynamicDLGroup(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList, ArrayList groupList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifyDynamicDLGroup(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, propList, groupList, errHdlr);
        return errHdlr;
    }

    /**
     * Same pattern for schema class entries, again without a group list.
     */
    public static ADSADErrorHandler searchAndModifySchemaClass(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifySchemaClass(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, propList, errHdlr);
        return errHdlr;
    }

    public static ADSADErrorHandler searchAndModifySchemaAttribute(Properties domainDetails, String distinguishedName, String searchString, ArrayList propList) throws Exception
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SearchAndModifySchemaAttribute(domainDetails, LDAPUtil.escapeDN(distinguishedName), searchString, propList, errHdlr);
        return errHdlr;
    }

    /**
     * Errors are checked under the SID, so the returned handler has passed that check. It may
     * still hold entries under other keys.
     */
    public static ADSADErrorHandler	setLogonHours(Properties domainDetails, String sid, byte[] logonHourBytes, ArrayList attributeList) throws Exception
    {
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        SetLogonHours(domainDetails, sid, logonHourBytes, attributeList, errHdlr);
		handleError(errHdlr, sid);
		
		return errHdlr;
    }

    /**
     * Only an exception thrown out of the native call is caught. It is logged with the handler
     * contents and the method returns false. Without an exception, the native boolean is returned
     * and the handler is not examined.
     */
    public static boolean forceReplicate(final Properties domainDetails, final String domainName, final String dcName)
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        boolean retval = false;
        try
        {
            retval = ForceReplicate(domainDetails, dcName, errHdlr);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "ADS Error: forceReplicate "+ errHdlr.toString());
        }
        return retval;
    }

    /**
     * Same catch-log-return pattern as forceReplicate: false after an exception, otherwise the
     * native boolean.
     */
    public static boolean preservePropertyOnDelete(final Properties domainDetails, final String domainName, final String propertyName, final boolean isPreserve)
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        boolean retval = false;
        try
        {
            retval = PreservePropertyOnDelete(domainDetails, propertyName, isPreserve, errHdlr);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "ADS Error: preservePropertyOnDelete "+ errHdlr.toString());
        }
        return retval;
    }

    /**
     * Fixes both exclusion arguments at null, so the native call receives no exclude rules, and
     * checks errors under the computer name.
     */
    public static ArrayList getWindowsDirectory(final String computerName, final String domainName, final String userName, final String password, final String[] prop, final String wmiClass, final Hashtable retHash, final int machineType, final int isGPO) throws Exception
    {

    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        final String[][] excludeRules = null;
        final int[][] excludeOpList = null;
            ArrayList winProp = GetWindowsDirectory(computerName, domainName, userName, password, prop, wmiClass, retHash, machineType, isGPO,excludeRules,excludeOpList, errHdlr);
        handleError(errHdlr, computerName);
        return winProp;
    }
    /**
     * Native copy with an error check keyed by the target computer name. copyFile and deleteFile
     * both throw on the first error stored under that key.
     */
    public static void copyFile(final String srcPath, final String destPath, final String computerName, final String userName, final String password, final boolean isAppend) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        CopyFile(srcPath, destPath, computerName, userName, password, isAppend, errHdlr);
        handleError(errHdlr, computerName);
    }

    public static void deleteFile(final String destPath, final String computerName, final String userName, final String password) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        DeleteFile(destPath, computerName, userName, password, errHdlr);
        handleError(errHdlr, computerName);
    }

    /**
     * Escapes both DNs. Any exception is logged and the handler is returned whether or not the
     * native call succeeded, so the caller must inspect it.
     */
    public static ADSADErrorHandler moveObject(final Properties domainDetails, String sourceDN, String destinationDN)
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        try
        {
            MoveObject(domainDetails, LDAPUtil.escapeDN(sourceDN), LDAPUtil.escapeDN(destinationDN), errHdlr);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "ADS Error: preservePropertyOnDelete "+ errHdlr.toString());
        }
        return errHdlr;
    }

    /**
     * Same escape and return-handler pattern as moveObject, for a single DN.
     */
    public static ADSADErrorHandler deleteObject(final Properties domainDetails, String distinguishedName)
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        try
        {
        	DeleteObject(domainDetails, LDAPUtil.escapeDN(distinguishedName), errHdlr);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "ADS Error: preservePropertyOnDelete "+ errHdlr.toString());
        }
        return errHdlr;
    }

    /**
     * Builds the new relative name: the value is escaped with escapeUserName, then prefixed with
     * "OU=" when isOU is true and with "CN=" otherwise. For a value that escaping leaves
     * unchanged, "Sales" with isOU true becomes "OU=Sales". The object DN is escaped separately,
     * and errors are checked under DOMAIN_NAME.
     */
    public static long modifyFullName(final Properties domainDetails, final String objectDN, String modifyValue, boolean isOU) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        long val = 0;
        modifyValue = LDAPUtil.escapeUserName(modifyValue);
        if(isOU)
        {
            modifyValue = "OU=" + modifyValue;
        }
        else
        {
            modifyValue = "CN=" + modifyValue;
        }
        val = ModifyFullName(domainDetails, LDAPUtil.escapeDN(objectDN), modifyValue, errHdlr);
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
        return val;
    }

    /**
     * Returns the native time-zone bias as is; the handler is not examined.
     */
    public static long getTimezone() throws Exception
    {
        long val = 0;
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        val = GetTimeZoneBias(errHdlr);
        return val;
    }

    /**
     * Errors are checked under DOMAIN_NAME before the properties are returned, so a stored error
     * throws.
     */
    public static Properties getObjectFromGUID(final Properties domainDetails, final String guid, final ArrayList attributeList) throws Exception
    {
        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        Properties properties = GetObjectFromGUID(domainDetails, guid, attributeList, errHdlr);
        if(errHdlr != null)
        {
            handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
        }
        return properties;
    }

    /**
     * Returns the native result code directly and drops the handler unchecked. The container DN is
     * passed as given, without escapeDN. The addContact, addGroup, addOU and addDynamicDLGroup
     * wrappers follow the same pattern.
     */
    public static long addUser( final Properties domainDetails, final String containerName, final String username, final String samAccountName, final String password, final ArrayList essenAttrList, final String upn)
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        return AddUser(domainDetails, containerName, username, samAccountName, password, essenAttrList, upn, errHdlr);
    }

    public static long addContact(final Properties domainDetails, final String containerName, final String contactName)
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        return AddContact(domainDetails, containerName, contactName, errHdlr);
    }

    /**
     * Five-argument form: passes new empty lists for properties, modifications and groups, and
     * returns the native long instead of a handler.
     */
    public static long addComputer(final Properties domainDetails, final String containerName, final String computerName, final String samAccountName, final String password)
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        return AD_AddComputer(domainDetails, containerName, computerName, samAccountName, password,new ArrayList(),new ArrayList(),new ArrayList(), errHdlr);
    }

    public static long addGroup( final Properties domainDetails, final String containerName, final String groupName, final ArrayList essenAttrList)
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        return AddGroup(domainDetails, containerName, groupName, essenAttrList, errHdlr);
    }

    public static long addOU( final Properties domainDetails, final String objectClass, final String objectName, final String containerName)
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        return AddOU(domainDetails, objectClass, objectName, containerName, errHdlr);
    }

    /**
     * Declared static synchronized, so it locks on the class object: only one thread at a time can
     * be inside it. Other static natives do not take that lock.
     */
    public static synchronized boolean authenticateADCredentials(String domain, String userName, String password)
    {
        return AuthenticateADCredentials(domain, userName, password);
    }

    /** Get the Domain Admins group name from the native library
     * @return String
     * */

    public static String getDomainAdminsName()
    {
    	return GetDomainAdminsName();
    }
   /**
     * To check the machine is valid and reachable
     * @param publicIP
     */
    public static boolean pingIP(String publicIP)
    {
        return PingIP(publicIP);
    }

    public static long addDynamicDLGroup( final Properties domainDetails, final String containerName, final String groupName, final ArrayList essenAttrList)
    {
    	ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        return AddDynamicDLGroup(domainDetails, containerName, groupName, essenAttrList, errHdlr);
    }

    /**
     * Returns the native check result for the given service name as is.
     */
    public static boolean isServiceInstalled(String serviceName)
    {
        return CheckInstalled(serviceName);
    }


    /**
     * Escapes the login name, then ORs one equality term per attribute inside the user and person
     * filter. The "(|" opens at the first index and "))" closes at the last. For
     * ["sAMAccountName","mail"] and a name that escaping leaves as "jdoe" the result is
     * (&(objectClass=user)(objectCategory=person)(|(sAMAccountName=jdoe)(mail=jdoe))). Attribute
     * names are not escaped.
     */
    public static String createUserSearchQuery(String loginName, ArrayList<String> loginAttributes) {

    	String ldpStr = "";
    	StringBuilder query = new StringBuilder();

		try {

			loginName = StrUtil.ldapEscape(loginName);

			query.append("(&(objectClass=user)(objectCategory=person)");
			for(int i = 0; i < loginAttributes.size(); i++) {

				if(i == 0) {
					query.append("(|");
				}
				ldpStr = "("+loginAttributes.get(i)+"="+loginName+")";

				query.append(ldpStr);

				if(i == loginAttributes.size() - 1) {

					query.append("))");
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Error Creating LDAP String : "+e.getMessage());

			e.printStackTrace();
		}
		return query.toString();
	}
   /**
    * Errors are checked first under the DN and then under DOMAIN_NAME, and the first key with an
    * error throws.
    */
   public static void deleteUser(Properties domainProps,String dn) throws Exception
   {
       ADSADErrorHandler errHdlr = new ADSADErrorHandler();
       DeleteUser(domainProps,dn,errHdlr);
       handleError(errHdlr,dn);
       handleError(errHdlr, domainProps.getProperty("DOMAIN_NAME"));
   }

   /**
    * Returns the native console code page number unchanged.
    */
   public static int getConsoleCodePage()
	{
	    return ADSNativeHandler.GetConsoleCodePage();
	}
}
