package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/*
 * Static helpers that wrap native Active Directory queries and turn native
 * error reports into exceptions.
 */
public class ADHandler {

    // Throws when the object's error is severe or only a warning
    public static void handleErrorsWarning(NativeError errHdlr, Object objectName) throws Exception {
        ArrayList errorListVsObject = new ArrayList();
        String errorSeverity = errHdlr.getSeverityLevel(objectName);
        // Severity is compared case-sensitively. A null or any other level returns without
        // throwing.
        if ((errorSeverity == null) || (!errorSeverity.equals("SEVERE") && !errorSeverity.equals("WARNING"))) {
            return;
        }
        // Even at SEVERE or WARNING, nothing is thrown when no detail table is recorded for this
        // object.
        Hashtable errorDetails = errHdlr.getErrorDetails(objectName);
        if (errorDetails != null) {
            // The exception takes a list, so the single detail table is wrapped as a one-element
            // list.
            errorListVsObject.add(errorDetails);
            throw new LocalizedException(errorListVsObject);
        }
    }

    /**
     * Throws a LocalizedException with every message recorded for objectName, but only at SEVERE;
     * warnings pass silently. Errors are recorded per object name, so callers check each name they
     * care about.
     */
    public static void handleError(NativeError errHdlr, Object objectName) throws Exception {
        String errorSeverity = errHdlr.getSeverityLevel(objectName);
        if ((errorSeverity == null) || !errorSeverity.equals("SEVERE")) {
            return;
        }
        // A severe error with no message list is passed over without an exception.
        ArrayList messageList = errHdlr.getErrorMessage(objectName);
        if (messageList != null) {
            throw new LocalizedException(messageList);
        }
    }

    // Throws only the first error message of a severe error
    public static void getFirstErrorMessage(NativeError errHdlr, Object objectName) throws Exception {
        String errorSeverity = errHdlr.getSeverityLevel(objectName);
        if ((errorSeverity == null) || !errorSeverity.equals("SEVERE")) {
            return;
        }
        // A null list means nothing is thrown, even at SEVERE. The method returns nothing; its
        // only effect is the exception.
        ArrayList messageList = errHdlr.getFirstErrorMessage(objectName);
        if (messageList != null) {
            throw new LocalizedException(messageList);
        }
    }

    /**
     * @return ArrayList object contains the mailBox rights of the given object
     */
    public static ArrayList getMailBoxRights(String domainName, Long loginId, String strSamAccountName) throws Exception {
        NativeError errHdlr = new NativeError();
        ArrayList li = ADHandler.GetMailBoxRights(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(strSamAccountName), errHdlr);
        // The domain is checked before the account, so a severe domain error is the one thrown and
        // the account check is never reached.
        ADHandler.handleError(errHdlr, domainName);
        // The lookup uses the name as passed in, not the escaped form handed to the native call.
        ADHandler.handleError(errHdlr, strSamAccountName);
        return li;
    }

    public static void getInActiveUsers(Properties connectionProps, String dn, String dcName, ArrayList attrList, NativeListener listener, String filterStr) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetInActiveUsers(connectionProps, CommonUtil.escapeDN(dn), dcName, filterStr, attrList, listener, errHdlr);
        // The error key comes from the connection properties. The cast fails if DOMAIN_NAME holds
        // something other than a String.
        String domainName = (String) connectionProps.get("DOMAIN_NAME");
        // The listener is told before handleError may throw, so it still receives the error when
        // the call ends in an exception, and receives null on success. This overload also passes
        // dcName because the query targets a single domain controller.
        listener.setNativeError(domainName, dcName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersRealLastLogon(Properties connectionProps, String dn, String dcName, ArrayList usersList, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersRealLastLogon(connectionProps, CommonUtil.escapeDN(dn), dcName, usersList, attrList, listener, errHdlr);
        // The listener is not notified here, so a failure surfaces only as the exception. The raw
        // property value is the error key and must match the name the native layer recorded under.
        ADHandler.handleError(errHdlr, connectionProps.get("DOMAIN_NAME"));
    }

    public static void getPasswordExpiredUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, long maxpwdtime) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetPasswordExpiredUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), maxpwdtime, attrList, listener, errHdlr);
        // The listener gets the error, or null, before handleError can throw.
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getPasswordExpiredUsersForW2K8(String domainName, Long loginId, String dn, ArrayList attrList, ArrayList psoList, long domMaxPwdTime, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetPasswordExpiredUsersForW2K8(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, psoList, domMaxPwdTime, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    /**
     * Returns the count, or -1 when any error is recorded for domainName, whatever its severity.
     * This method never throws for a native error, so callers must test for -1 rather than rely on
     * an exception; 0 is a real empty result.
     */
    public static int getPasswordExpiredCountForW2K8(Properties connectionProps, String dn, String domainName, boolean isNested, ArrayList psoList, long domMaxPwdTime, String attributes, HashMap errorData) throws Exception {
        int count = 0;
        NativeError errHdlr = new NativeError();
        // dn goes to the native call unescaped, unlike in the listener-based report methods.
        count = ADHandler.GetPasswordExpiredCountForW2K8(connectionProps, dn, isNested, psoList, domMaxPwdTime, attributes, errHdlr);
        if (errHdlr.getError(domainName) != null) {
            count = -1;
            // errorData is optional. When it is given, ERROR_CODE and ERROR_MESSAGE are copied in,
            // possibly as null values if the error table lacks them.
            if (errorData != null) {
                Hashtable errorHash = errHdlr.getError(domainName);
                errorData.put("ERROR_CODE", errorHash.get("ERROR_CODE"));
                errorData.put("ERROR_MESSAGE", errorHash.get("ERROR_MESSAGE"));
            }
        }
        return count;
    }

    public static void getSoonToPasswordExpireUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, long maxpwdtime, long expiretime) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetSoonToPasswordExpireUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), maxpwdtime, expiretime, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getSoonToPasswordExpireUsersForW2K8(String domainName, Long loginId, String dn, ArrayList attrList, ArrayList psoList, long domMaxPwdAgeTime, long reportTime, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetSoonToPasswordExpireUsersForW2K8(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, psoList, domMaxPwdAgeTime, reportTime, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    /**
     * Same contract as getPasswordExpiredCountForW2K8: any recorded error gives -1 and fills
     * errorData when it is given, and no exception is raised for the native error.
     */
    public static int getSoonToPasswordExpireCountForW2K8(Properties connectionProps, String dn, String domainName, boolean isNested, ArrayList psoList, long domMaxPwdAgeTime, long reportTime, String attributes, HashMap errorData) throws Exception {
        int count = 0;
        NativeError errHdlr = new NativeError();
        count = ADHandler.GetSoonToPasswordExpireCountForW2K8(connectionProps, dn, isNested, psoList, domMaxPwdAgeTime, reportTime, attributes, errHdlr);
        if (errHdlr.getError(domainName) != null) {
            count = -1;
            if (errorData != null) {
                Hashtable errorHash = errHdlr.getError(domainName);
                errorData.put("ERROR_CODE", errorHash.get("ERROR_CODE"));
                errorData.put("ERROR_MESSAGE", errorHash.get("ERROR_MESSAGE"));
            }
        }
        return count;
    }

    public static void getRecentlyCreatedUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyCreatedUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyModifiedUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyModifiedUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithScopeBasedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener, String typeFilter, String scopefilter) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithScopeBasedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, typeFilter, scopefilter, errHdlr);
        // The listener is never given the native error here, so callers learn of a severe failure
        // only through the exception.
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithDistributionGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithDistributionGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithSecurityGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithSecurityGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static ArrayList getMoreList(String domainName, Long loginId, String distName) throws Exception {
        NativeError err = new NativeError();
        // The error holder is never inspected, so a native failure does not raise here and the
        // caller gets whatever list the native call returned. distName also goes to the native
        // call unescaped.
        ArrayList list = ADHandler.GetMoreMembers(ADHandler.getDomainDetails(domainName, loginId), distName, err);
        return list;
    }

    public static void getUsers(String domainName, Long loginId, String distName, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distName), attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithFilter(String domainName, Long loginId, String distName, ArrayList attrList, String searchQuery, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithFilter(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distName), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithPhoto(String domainName, Long loginId, String distName, ArrayList attrList, String searchQuery, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithPhoto(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(distName), attrList, searchQuery, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUsersWithEmptyAttributes(String domainName, Long loginId, String dn, String strfilter, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUsersWithEmptyAttributes(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), strfilter, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getDistributionList(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetDistributionlist(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }
    public static void getDynamicDistributionGroups(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetDynamicDistributionGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getNonDistributionList(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetNonDistributionlist(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyBadLoginUsers(Properties connectionProps, String dn, String dcName, ArrayList attrList, NativeListener listener, String searchString) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyBadLoginUsers(connectionProps, CommonUtil.escapeDN(dn), dcName, searchString, attrList, listener, errHdlr);
        String domainName = (String) connectionProps.get("DOMAIN_NAME");
        listener.setNativeError(domainName, dcName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyBadLoginUsers(String domainName, Long loginId, String dn, String dcName, ArrayList attrList, NativeListener listener, String searchString) throws Exception {
        // dn is passed through unescaped because the Properties overload escapes it; escaping it
        // here as well would escape it twice.
        getRecentlyBadLoginUsers(getDomainDetails(domainName, loginId), dn, dcName, attrList, listener, searchString);
    }

    public static void getRecentlyPwdChangedUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyPwdChangedUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), searchQuery, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyPwdUnChangedUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyPwdUnChangedUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), searchQuery, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getPwdNotRequiredUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetPwdNotRequiredUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getCannotChangPwdUsers(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetCannotChangPwdUsers(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getAllPrinters(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetAllPrinters(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getScopeBasedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener, String typeFilter, String scopefilter) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetScopeBasedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, typeFilter, scopefilter, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getDistributionGroups(String domainName, Long loginId, String dn, ArrayList attrB, boolean allMembers, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetDistributionGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, allMembers, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getSecurityGroups(String domainName, Long loginId, String dn, ArrayList attrB, boolean allMembers, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetSecurityGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, allMembers, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getEmptyGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetEmptyGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getManagedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetManagedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getUnManagedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetUnManagedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrB, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static ArrayList getTopBigGroups(String domainName, Long loginId, String dn, int jTopCount, ArrayList attrB, NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        ArrayList arrAD = ADHandler.GetTopBigGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), jTopCount, attrB, listener, errHdlr);
        // The list is returned only when no severe error is recorded; otherwise the exception
        // takes its place.
        ADHandler.handleError(errHdlr, domainName);
        return arrAD;
    }

    public static void getRecentlyCreatedGroups(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyCreatedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyModifiedGroups(String domainName, Long loginId, String dn, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        ADHandler.GetRecentlyModifiedGroups(ADHandler.getDomainDetails(domainName, loginId), CommonUtil.escapeDN(dn), attrList, listener, searchQuery, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getRecentlyDeletedGroups(String domainName, Long loginId, ArrayList attrList, NativeListener listener, String searchQuery) throws Exception {
        NativeError errHdlr = new NativeError();
        // There is no base DN; the search is driven only by searchQuery.
        ADHandler.GetRecentlyDeletedGroups(ADHandler.getDomainDetails(domainName, loginId), searchQuery, attrList, listener, errHdlr);
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getNestedGroups(String domainName, Long loginId, String dn, ArrayList attrB, NativeListener listener, String uDN, boolean isExcludeNestedGroups) throws Exception {
        NativeError errHdlr = new NativeError();
        // dn and uDN go to the native call unescaped, and errHdlr comes before
        // isExcludeNestedGroups in this call.
        ADHandler.GetNestedGroups(ADHandler.getDomainDetails(domainName, loginId), dn, attrB, listener, uDN, errHdlr, isExcludeNestedGroups);
        ADHandler.handleError(errHdlr, domainName);
    }

    public static void getAdvGrpMembers(String domainName,Long loginId, String targetNode, ArrayList attrList,ArrayList objectList,Properties grpFilter,Properties fsmoDetailsWithcsv,boolean restrictSearchOnFSMO,NativeListener listener) throws Exception {
        NativeError errHdlr = new NativeError();
        // targetNode goes to the native call unescaped and is also used as the second error key.
        ADHandler.GetAdvGrpMembers(ADHandler.getDomainDetails(domainName,loginId), targetNode,attrList,objectList,grpFilter,fsmoDetailsWithcsv, restrictSearchOnFSMO, listener, errHdlr);

        // Warnings are raised here as well as severe errors
        ADHandler.handleErrorsWarning(errHdlr, domainName);
        // This runs after the domain check, so a domain-level error or warning is thrown first and
        // one recorded for the target node is not reached.
        ADHandler.handleErrorsWarning(errHdlr, targetNode);
    }

}
