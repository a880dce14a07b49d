package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Static bridge between Java callers and native directory calls. Each public wrapper resolves the
 * domain's connection details, runs one native call with a fresh NativeError that gathers any
 * failures, and then reports them. The native side always receives DNs passed through
 * CommonUtil.escapeDN, never the raw text.
 */
public class ADHandler {
    /**
     * The native query takes the escaped OU DN and streams its results into objlsn. The error
     * collected under domainName is handed to the listener before handleError runs, so the
     * listener holds it whatever handleError then does.
     */
    public static void getIMAP4EnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetIMAP4EnabledUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }
    public static void getSyncEnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetSyncEnabledUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }
    public static void getSyncDisabledUsers(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetSyncDisabledUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }
    public static void getIMAP4DisabledUsers(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetIMAP4DisabledUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }
    /**
     * This wrapper and the other limit, group and storage queries give the listener no error. Only
     * handleError sees what the native call collected.
     */
    public static void getUsersWithDefaultSendingLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithDefaultSendingLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getUsersNotInGroup(String domainName, Long domainID, String ouDN, String groupName, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersNotInGroup(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), groupName, attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getComputersNotInGroup(String domainName, Long domainID, String ouDN, String groupName, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetComputersNotInGroup(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), groupName, attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getUsersOfDomainUsersGroupOnly(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersOfDomainUsersGroupOnly(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }
    public static void getGroupBasedMembers(String domainName, Long domainID, String ouDN, String groupName, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetGroupBasedMembers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), groupName, attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getUsersWithRestrictedSendingLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithRestrictedSendingLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getUsersWithDefaultReceivingLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithDefaultReceivingLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getUsersWithRestrictedReceivingLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithRestrictedReceivingLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getUsersWithMessageRestrictions(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithMessageRestrictions(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }
    public static void getUsersWithoutMessageRestrictions(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithoutMessageRestrictions(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }
    public static void getUsersWithDefaultStorageLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithDefaultStorageLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getUsersHideFromExchAddresslist(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersHideFromExchAddresslist(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }
    public static void getUsersWithDefaultRecipLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithDefaultRecipLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getUsersWithRestrictedRecipLimit(String domainName, Long domainID, String ouDN, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetUsersWithRestrictedRecipLimit(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attrList, objlsn, errHdlr);
        handleError(errHdlr, domainName);
    }
    public static void getProxyAddressBasedUsers(String domainName, Long domainID, String ouDN, String proxyaddresstype, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetProxyAddressBasedUsers(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), proxyaddresstype, attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    public static void getProxyAddressBasedGroups(String domainName, Long domainID, String ouDN, String proxyaddresstype, ArrayList attrList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        GetProxyAddressBasedGroups(getDomainDetails(domainName, domainID), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), proxyaddresstype, attrList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    /**
     * The details are kept in a local because handleError is keyed by their DOMAIN_NAME entry. The
     * listener, by contrast, gets the error stored under the domainName argument.
     */
    public static void getMailEnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attributeList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domainDetails = getDomainDetails(domainName, domainID);
        GetMailEnabledUsers(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attributeList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        // The lookup uses the name taken from the resolved details, not the argument passed in, so
        // it must match the key the native call reported under.
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
    }
    public static void getMailBoxEnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attributeList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domainDetails = getDomainDetails(domainName, domainID);
        GetMailBoxEnabledUsers(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attributeList, objlsn, errHdlr);
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
    }
    /**
     * enableOrDisable is passed unchanged to the native query. The error handling is the same as
     * for getMailEnabledUsers.
     */
    public static void getLyncEnabledUsers(String domainName, Long domainID, String ouDN, ArrayList attributeList, NativeListener objlsn, boolean enableOrDisable) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domainDetails = getDomainDetails(domainName, domainID);
        GetLyncEnabledUsers(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attributeList, objlsn, errHdlr, enableOrDisable);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
    }

    public static void getUsersWithoutMailBox(String domainName, Long domainID, String ouDN, ArrayList attributeList, NativeListener objlsn) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domainDetails = getDomainDetails(domainName, domainID);
        GetUsersWithoutMailBox(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(ouDN), attributeList, objlsn, errHdlr);
        objlsn.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
    }

    /**
     * Native entry points are implemented outside Java and must keep these exact names and
     * signatures. Each one reports failures into the NativeError it is given. Callers read them
     * back by a key such as the domain name, the object name or a DN.
     */
    private static native boolean CheckObjectExist(Properties domainDetails, String ByteConstraint, String distinguishedName, NativeError dmsErrorObj);
    private static native boolean CheckServerStatus(Properties dPropertyBApcl, NativeError dmsErrorObj);
    private static native Object GetADObjects(Properties dPropertyBApcl, String ByteConstraints, boolean bByteShowOnlyNVC, ArrayList arlprsListProps, boolean bByteSubTree, NativeError dmsErrorObj);
    private static native ArrayList<DirectoryObject> GetADObjectsGPM(Properties dPropertyBApcl, String dConstraintString, NativeError dmsErrorObj);
    private static native Properties GetACLs(Properties dPropertyBApcl, String szBytePath, long path, NativeError dmsErrorObj);

    private static native Properties GetUserObject(Properties dPropertyBApcl, String path, ArrayList arlAttributes, NativeError nativeError);
    private static native Properties GetUserObjectForNTFormat(Properties parameters, String userDN, ArrayList attributeList, NativeError errHdl);
    private static native Properties GetGroupObject(Properties parameters, String groupName, ArrayList attributeList, NativeError errHdl);
    private static native Properties GetGroupObjectWithSID(Properties parameters, String groupName, ArrayList attributeList, NativeError errHdl);
    private static native Properties GetSharedFolderObject(Properties parameters, String resourceName, ArrayList attributeList, NativeError errHdl);
    private static native Properties GetPrinterObject(Properties parameters, String printerName, ArrayList attributeList, NativeError errHdl);
    private static native Properties GetOUObject(Properties parameters, String OUName, ArrayList attributeList, NativeError errHdl);
    private static native boolean IsFolderExists(Properties parameters, String location, NativeError errHdl);
    private static native void WriteToFile(Properties parameters, String location, String content, NativeError errHdl);
    private static native void RemoveFile(Properties parameters, String filename, NativeError errHdl);
    private static native String GetDomainGuid(Properties parameters, NativeError errHdl);
    private static native String GetNewGuid(Properties parameters, NativeError errHdl);
    private static native String GetRemoteComputerDateTime(Properties parameters, String computerName, NativeError errHdl);

    private static native Properties GetContactObject(Properties domainDetails, String contactDN, ArrayList attributeList, NativeError errHdl);
    private static native Properties GetComputerObject(Properties domainDetails, String computerName, ArrayList attributeList, NativeError errHdl);
    private static native Properties GetDomainDNSObject(Properties domainDetails, String domaindDN, ArrayList attributeList, NativeError errHdl);
    private static native ArrayList GetObjectPermissions(String distinguishedName, Properties domainDetails, NativeError errHdl);

    private static native void GetServicesInDC(String distinguishedName, ArrayList properties, Properties domainDetails, NativeError errHdl);
    private static native void GetFilesAndDirectories(String filePath, Properties properties, Properties domainDetails, NativeError errHdl);
    private static native String GetRegistryKeyValue(String distinguishedName, String regPath, String valueLocation, String attribName, Properties domainDetails, NativeError errHdl);
    private static native void GetSubKeysAndValueDetails(ArrayList<Properties> resultList, ArrayList ouKeyValGuids, String valueList, String regDN, Properties domainDetails, NativeError errHdl);

    private static native Properties GetObject(Properties dPropertyBApcl, String dConstraintString1, ArrayList arlAttrs, NativeError dmsErrorObj);
    private static native long CreateObject(Properties dPropertyBApcl, String Name, String Type, String Container, NativeError objNativeReturn);
    private static native long CreateOU(Properties dPropertyBApcl, String Name, String Type, String Container, ArrayList Properties, NativeError objNativeReturn);
    private static native long CheckOU(Properties dPropertyBApcl, String chkContainerDN, NativeError objNativeReturn);
    private static native long SearchAndModifyOU(Properties dProperty, String distinguishedName, String modType, ArrayList dPropList, NativeError nativeErrorObj);

    private static native long AddContact(Properties dPropertyBApcl, String szBytePath, String szByteContainerDN, ArrayList arlPropName, ArrayList arlPropValues, ArrayList arldefaultPropName, NativeError dmsErrorObj);
    private static native long AddUser(Properties dPropertyBApcl, String userName, String szByteContainerDN, String szBytePath, String byteExchHome, ArrayList arlPropName, ArrayList arlPropValues, ArrayList arlOpType, ArrayList arldefaultPropName, ArrayList arldefaultPropValues, ArrayList arlADSOpenOptionPropName, String splPasswd, String Password, String PasswdField, NativeError dmsErrorObj);
    private static native long AddComputer(Properties dPropertyBApcl, String szByteContainerDN, String compName, String account, String uac, ArrayList arlDefaultPropNames, ArrayList arlDefPropVals, ArrayList arlADSOpenOptions, NativeError dmsErrorObj);
    private static native long SearchAndModifyUser(Properties dPropertyBApcl, String byteConstraint, String distinguishedName, String adGuid, ArrayList MofifyPropertyList, ArrayList DeletePropertyList, ArrayList MobilePropList, ArrayList MailPropList, ArrayList SyncPropList, NativeError dmsErrorObj, boolean formsBasedPlan, boolean modifyFlag);
    private static native long SearchAndModifyUserCSV(Properties dPropertyBApcl, String byteConstraintString, String byteUserPasswordField, String szByteContainerDN, ArrayList arlPropName, ArrayList arlPropValues, ArrayList arlOptype, ArrayList arldefaultPropName, ArrayList arldefaultPropValues, NativeError dmsErrorObj,Properties profileProps);
    private static native long SearchAndModifyContact(Properties dPropertyBApcl, String byteName, String byteContainerDN, ArrayList arlOpType, ArrayList arlADSOpenOptionPropName, NativeError dmsErrorObj, boolean isCSVModify);
    private static native long SearchAndModifyGroup(Properties dPropertyBApcl, String bytePath, String byteSAMName, ArrayList arlADSOpenOptionPropName, ArrayList arlOpType, NativeError dmsErrorObj, boolean isCSVModify);
    private static native long SearchAndModifyComputer(Properties dPropertyBApcl, String valueName, String szByteComputerDN, ArrayList arlOpType, ArrayList arldefaultPropValues, NativeError dmsErrorObj, boolean isCSVModify);
    private static native long SearchAndModifyContactCSV(Properties dPropertyBApcl, String byteName, String byteContainerDN, ArrayList arlOpType, ArrayList arlADSOpenOptionPropName, NativeError dmsErrorObj,Properties profileProps);
    private static native long SearchAndModifyGroupCSV(Properties dPropertyBApcl, String bytePath, String byteSAMName, ArrayList arlADSOpenOptionPropName, ArrayList arlOpType, NativeError dmsErrorObj,Properties profileProps);
    private static native long SearchAndModifyComputerCSV(Properties dPropertyBApcl, String valueName, String szByteComputerDN, ArrayList arlOpType, ArrayList arldefaultPropValues, NativeError dmsErrorObj,Properties profileProps);
    private static native void SetUserPhoto(Properties dPropertyBApcl, String byteComputerName, byte[] dataBuffer, int iTotalLength, String szBytePath, NativeError dmsErrorObj);

    private static native long ModifyContact(Properties dPropertyBApcl, String name, ArrayList PropertyNames, ArrayList PropertyValues, NativeListener nativeListenerobj, NativeError dmsErrorObj);
    private static native long UpdateContact(Properties dPropertyBApcl, String key, ArrayList modifyATTR, NativeListener nativeListenerobj, NativeError dmsErrorObj);
    private static native long UpdateComputer(Properties dPropertyBApcl, String computerName, ArrayList modifyATTR, NativeListener nativeListenerobj, NativeError dmsErrorObj);

    private static native void DeleteContact(Properties dPropertyBApcl, String szByteName, NativeError dmsErrorObj);
    private static native long RestoreDefaultSecurityDescriptor(Properties dPropertyBApcl, String szBytePath, NativeError dmsErrorObj);
    private static native void SearchUser(Properties dPropertyBApcl, String ByteCriteria, NativeListener nativeListenerobj, NativeError dmsErrorObj);

    private static native long AddDLGroup(Properties dPropertyBApcl, String szByteContainer, String szByteGroupName, ArrayList arlLstGrpMembers, NativeError dmsErrorObj);
    private static native long AddGroup(Properties dPropertyBApcl, String szByteContainer, String byteSamName, ArrayList arlLstGrpMembers, ArrayList OperationType, NativeError dmsErrorObj);
    private static native long DeleteGroup(Properties parameters, String groupDN, NativeError errHdl);
    private static native long AddCrossForestMembers(Properties parameters, String domainNamingPrefix, ArrayList listOfClasses, boolean addOrRemove, NativeError errHdl);
    private static native long AddToCrossForestGroups(Properties parameters, String domainNamingPrefix, ArrayList listOfClasses, NativeError errHdl);

    private static native boolean IsObjectReplicated(Properties parameters, ArrayList guidList, String dnName, NativeError errHdl);
    private static native void CreateMailBox(Properties parameters, String exchangeServer, String dn, NativeError errHdl);
    private static native void DeleteMailBox2003(Properties parameters, String dc, NativeError errHdl);

    private static native void SetTerminalServiceProps(Properties parameters, String fetchAttr, ArrayList tsParams, String domainName, NativeError nativeError);
    
    private static native void SetDialInProps(Properties parameters, String domainPrefix, String userName, NativeError nativeError);
    
    /**
     * Takes no domain details; only the error holder is passed.
     */
    private static native long GetTimeZoneBias(NativeError errHdl);
    
    
    /**
     * Returns false both when the object is absent and when anything throws, including a failed
     * domain lookup. Errors gathered in errHdlr are never read, so a false result does not say
     * which case occurred.
     */
    public static boolean checkObjectExist(String domainName, Long domainID, String searchFilter, String dnName) {
        boolean result = false;
        NativeError errHdlr = new NativeError();
        try {
            Properties properties = ADHandler.getDomainDetails(domainName, domainID);
            // The search filter is passed as is; only the DN is escaped.
            result = ADHandler.CheckObjectExist(properties, searchFilter, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName), errHdlr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * As with checkObjectExist, any exception, including a failed domain lookup, yields false. The
     * NativeError content is ignored.
     */
    public static boolean checkServerStatus(String domainName, Long domainID) {
        boolean result = false;
        NativeError errHdlr = new NativeError();
        try {
            Properties properties = ADHandler.getDomainDetails(domainName, domainID);
            result = ADHandler.CheckServerStatus(properties, errHdlr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Domain details are resolved for the contact's parent container, which StrUtil takes from the
     * unescaped DN.
     */
    public static void deleteContact(String domainName, Long domainID, String dn) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.DeleteContact(ADHandler.getDomainDetails(domainName, domainID, StrUtil.getContainerDNFromDN(dn)), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dn), errHdlr);
        // Errors are checked first under the contact's DN and then under the domain name. Both
        // keys are looked up in the same NativeError.
        ADHandler.handleError(errHdlr, dn);
        ADHandler.handleError(errHdlr, domainName);
    }

    /**
     * The object name is escaped with the user-name escape set before creation. That escaped form
     * is the key later used to look up its errors.
     */
    public static long createObject(String domainName, Long domainID, String className, String objName, String dnName) throws Exception {
        NativeError errHdlr = new NativeError();
        objName = com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeString(objName, com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
        String temporaryContainerName = com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName);        
        long result = ADHandler.CreateObject(ADHandler.getDomainDetails(domainName, domainID), className, objName, temporaryContainerName, errHdlr);
        // Errors are reported against the object name first, then against the domain.
        ArrayList errList = errHdlr.getErrorMessage(objName);
        // A missing or empty list for the object name falls back to the errors recorded for the
        // domain.
        if((errList == null) || (errList.isEmpty())) {
            errList = errHdlr.getErrorMessage(domainName);
        }
        // Any non-null list, even an empty one, raises LocalizedException, and handleError below
        // is then skipped.
        if ( errList != null ) {
            throw new LocalizedException(errList);
        }
        // Only reached when neither key produced a list. The container is checked under its
        // escaped DN, the form the native call received.
        ADHandler.handleError(errHdlr, temporaryContainerName);
        return result;
    }
 
    /**
     * Does not throw on native failures. The NativeError is returned so the caller must inspect
     * it, and the numeric result of CreateOU is discarded.
     */
    public static NativeError createOU(String domainName, Long domainID, String className, String objName, String dnName, ArrayList propList) throws Exception {
        NativeError errHdlr = new NativeError();
        objName = com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeString(objName, com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
        // Domain details are resolved with the raw dnName, while the native call gets the escaped
        // DN and the escaped object name.
        ADHandler.CreateOU(ADHandler.getDomainDetails(domainName, domainID, dnName), className, objName, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName), propList, errHdlr);
        return errHdlr;

    }
    
    /**
     * Only the native return code reaches the caller. Errors collected in errHdlr are neither
     * checked nor returned.
     */
    public static long checkOU(String domainName, Long domainID, String dnName) throws Exception{
        NativeError errHdlr = new NativeError();
        // The domain is resolved from the raw DN, and the native check receives the escaped form.
        long result = ADHandler.CheckOU(ADHandler.getDomainDetails(domainName, domainID, dnName), com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName), errHdlr);
        return result;
    }
    
    /**
     * Like createOU, this returns the NativeError instead of raising it, and the native return
     * code is dropped.
     */
    public static NativeError searchAndModifyOU(String domainName, Long domainID, String dnName, String modType, String ouDN, ArrayList propList) throws Exception{
        NativeError errHdlr = new NativeError();
        Properties domainDetails = null;
        // When ouDN is given it decides which domain details are used. Otherwise the target's own
        // dnName does. The object acted on is always the escaped dnName.
        if ( ouDN != null ){
            domainDetails = ADHandler.getDomainDetails(domainName, domainID, ouDN);
        }
        else{
            domainDetails = ADHandler.getDomainDetails(domainName, domainID, dnName);
        }
       ADHandler.SearchAndModifyOU(domainDetails, com.adventnet.sym.adsm.common.server.util.CommonUtil.escapeDN(dnName), modType, propList, errHdlr);
        return errHdlr;
    }
}
