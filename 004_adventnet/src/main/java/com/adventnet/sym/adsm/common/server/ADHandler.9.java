package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Wrapper methods that look up domain details, call the native directory queries
 * and report their errors.
 */
public class ADHandler {

//Group
	public static void getAdvGrpMembers(String domainName,Long loginID,String groupDn,String dcName,boolean isFirstDC,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,Properties  csvColInfo,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		// Each call gets its own NativeError, so errors from one query never carry into another
		// call's report.
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetAdvGrpMembersByDC(domainDetails,groupDn,dcName,isFirstDC,attributeList,objectsList,raDcFlags,csvColInfo,ewOrNot,neNative,l_errHdlr);
		// The same holder is checked twice, first with the domain name and then with the group DN.
		// A message can therefore name either the domain or the group being expanded.
		handleErrorsWarning(l_errHdlr,domainName);
		handleErrorsWarning(l_errHdlr,groupDn);
	}

	public static void getBulkMigNestedMembers(String domainName,Long loginID,ArrayList dnList,ArrayList attributeList,ArrayList objectsList,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// The error holder is filled by the native call but is not checked afterwards in this
		// method.
		GetBulkMigNestedMembers(domainDetails,dnList,attributeList,objectsList,neNative,l_errHdlr);
	}

	public static void getUserMemberOfAssociation(String domainName,Long loginID,ArrayList dnList,ArrayList attributeList,ArrayList objectsList,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// As in getBulkMigNestedMembers, the holder is not checked after the native call here.
		GetUserMemberOfAssociation(domainDetails,dnList,attributeList,objectsList,neNative,l_errHdlr);
	}

	public static void getAdvGrpMembersCrossForest(String domainName,Long loginID,ArrayList objectSid,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,Properties  csvColInfo,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		// This overload passes no DC name and isFirstDC false. The DC-specific overload below
		// takes the same path with those two values unset.
		getAdvGrpMembersCrossForest(domainName,loginID,objectSid,null,false,attributeList,objectsList,raDcFlags,csvColInfo,ewOrNot,neNative);
	}	

	public static void getAdvGrpMembersCrossForest(String domainName,Long loginID,ArrayList objectSid,String sDcName,boolean isFirstDC,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,Properties  csvColInfo,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetAdvGrpMembersCrossForest(domainDetails,objectSid,sDcName,isFirstDC,attributeList,objectsList,raDcFlags,csvColInfo,ewOrNot,neNative,l_errHdlr);
		// The SID list itself is the key checked, because a cross-forest lookup has no single DN
		// to name.
		handleErrorsWarning(l_errHdlr,objectSid);
	}

	public static void getGroupUsersCrossForest(String domainName,Long loginID,ArrayList objectSid,ArrayList attributeList,String objType,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		getGroupUsersCrossForest(domainDetails,objectSid,attributeList,objType,neNative,l_errHdlr);
		// Errors are checked against the SID list, matching the advanced cross-forest lookup
		// above.
		handleErrorsWarning(l_errHdlr,objectSid);
	}
	public static void getQueryDLMembers(String domainName,Long loginID,String userQuery,String dcName,boolean isFirstDC,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// This version queries the named DC. getQueryDLMembers without dcName leaves the choice of
		// DC to the native side.
		GetQueryDLMembersByDC(domainDetails,userQuery,dcName,isFirstDC,attributeList,objectsList,raDcFlags,ewOrNot,neNative,l_errHdlr);
		handleErrorsWarning(l_errHdlr,domainName);
		// The query text is the second key checked, so messages tied to the query and not the
		// domain are reported too.
		handleErrorsWarning(l_errHdlr,userQuery);
	}
	
	public static void getQueryDLMembers(String domainName,Long loginID,String userQuery,ArrayList attributeList,ArrayList objectsList,Properties raDcFlags,boolean ewOrNot,NativeListener neNative) throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetQueryDLMembers(domainDetails,userQuery,attributeList,objectsList,raDcFlags,ewOrNot,neNative,l_errHdlr);
		handleErrorsWarning(l_errHdlr,domainName);
		handleErrorsWarning(l_errHdlr,userQuery);
	}

//OU
	public static void getOtherDomainObjects(Properties domainDetails,String ouIdentifier,String dcName,ArrayList objectsList,ArrayList filterValues,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		// Callers pass the OU identifier unescaped. It is escaped here, once, before it reaches
		// the native query.
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
		GetOtherDomainObjects(domainDetails,ouIdentifier,dcName,objectsList,filterValues,neNative,l_errHdlr);
		// The name used in the report comes from the DOMAIN_NAME entry of domainDetails, because
		// this overload has no domainName argument.
		handleError(l_errHdlr,domainDetails.get("DOMAIN_NAME"));
	}
//Group
	public static ArrayList getGroups(String domainName,Long loginID,ArrayList objectsList)throws Exception{
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		ArrayList temp = GetGroups(domainDetails,objectsList,l_errHdlr);
		// handleError runs before the list is returned. If it throws, the caller gets the
		// exception and not a partial list.
		handleError(l_errHdlr,domainName);
		return temp;
	}
//Computer
	public static void getActiveComputers(Properties domainDetails,String ouIdentifier,String dcName,ArrayList objectsList,NativeListener neNative,String isRecursive)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
		GetActiveComputers(domainDetails,ouIdentifier,dcName,isRecursive,objectsList,neNative,l_errHdlr);
		// The cast assumes DOMAIN_NAME is stored as a String. A value of another type would fail
		// here with ClassCastException.
		String domainName = (String) domainDetails.get("DOMAIN_NAME");
		// The error is handed to the listener under both the domain and the DC before handleError
		// runs, so the listener already has it if handleError throws.
		neNative.setNativeError(domainName, dcName, l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
	public static void getInActiveComputers(Properties domainDetails,String ouIdentifier,String dcName,ArrayList objectsList,NativeListener neNative,String isRecursive)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
		GetInActiveObjects(domainDetails,ouIdentifier,dcName,isRecursive,objectsList,neNative,l_errHdlr);
		String domainName = (String) domainDetails.get("DOMAIN_NAME");
		// The error is recorded against the DC that was queried as well as the domain, so each
		// DC's result can be told apart.
		neNative.setNativeError(domainName, dcName, l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Computer
	public static void getInActiveComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative,String isRecursive)throws Exception{
		NativeError l_errHdlr = new NativeError();
		// The OU name is escaped before the domain details are looked up. Only the native call
		// below uses the escaped value.
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetInActiveComputers(domainDetails,ouName,isRecursive,objectsList,neNative,l_errHdlr);
		// This overload has no DC name, so the error is recorded for the domain only.
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
//Computer
	public static void getDisabledComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetDisabledObjects(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
//Computer
	public static void getEnabledComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetEnabledObjects(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Computer        
	public static void getTrustedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetTrustedObjects(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
//Computer
	public static void getComputerObjects(String domainName,Long loginID,String domainDN,ArrayList objectsList,NativeListener neNative)throws Exception
	{   
		NativeError l_errHdlr = new NativeError();
		// Despite the name, the domain DN goes through the same DN escaping as an OU name before
		// the query.
		domainDN = CommonUtil.escapeDN(domainDN);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetComputerObjects(domainDetails,domainDN,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName); 
	}

//Computer
	public static void getDomainControllerObjects(String domainName,Long loginID,String domainDN,ArrayList objectsList,NativeListener neNative)throws Exception
	{
		NativeError l_errHdlr = new NativeError();
		domainDN = CommonUtil.escapeDN(domainDN);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// Domain controllers are read under the escaped domain DN, and the errors are reported the
		// same way as for other computer queries.
		GetDomainControllerObjects(domainDetails,domainDN,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

//Computer
	public static void getBitlockerEnabledComputers(String domainName,Long loginID,String ouName,ArrayList objectList,NativeListener neNative)throws Exception{
		ouName = CommonUtil.escapeDN(ouName);
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// Here false selects computers with BitLocker enabled. getBitlockerDisabledComputers
		// passes true, so the flag means the opposite of what this method's name suggests.
		GetComputersBasedOnBitlockerStatus(domainDetails,ouName,objectList,false, neNative, l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

//Computer        
	public static void getBitlockerDisabledComputers(String domainName,Long loginID,String ouName,ArrayList objectList,NativeListener neNative)throws Exception{
		ouName = CommonUtil.escapeDN(ouName);
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetComputersBasedOnBitlockerStatus(domainDetails,ouName,objectList,true, neNative, l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

//Computer
	public static void getBitlockerObjects(String domainName,Long loginID,String ouName,ArrayList objectList,NativeListener neNative)throws Exception{
		ouName = CommonUtil.escapeDN(ouName);
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetBitlockerObjects(domainDetails,ouName,objectList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

//Computer
	public static void getRecentlyModifiedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative,String filter)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetRecentlyModifiedComputers(domainDetails,ouName,objectsList,neNative,filter,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
// Computers
	public static void getRecentlyCreatedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative,String filter)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetRecentlyCreatedComputers(domainDetails,ouName,objectsList,neNative,filter,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}	
//Computers
	public static void getRecentlyDeletedComputers(String domainName,String attributeName,Long loginID,ArrayList objectsList,NativeListener neNative)throws Exception{
		// No DN is escaped here, because this query takes an attribute name and not a DN. Note
		// that attributeName comes before loginID in this signature, unlike the other wrappers.
		NativeError l_errHdlr = new NativeError();
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetRecentlyDeletedComputers(domainDetails,attributeName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}
///Computers
	public static void getOSBasedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative,String operatingSystem,String servicePack)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetOSBasedComputers(domainDetails,ouName,objectsList,neNative,operatingSystem,servicePack,l_errHdlr);
		// Only handleError sees the error here; the listener is not given it through
		// setNativeError.
		handleError(l_errHdlr,domainName);
	}	
//Computers
	public static void getManagedComputers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetManagedComputers(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

//Computers
	public static void getUnManagedComputers(String domainName,Long loginID,String OuName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		OuName = CommonUtil.escapeDN(OuName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetUnManagedComputers(domainDetails,OuName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);		
	}

	/**
	 * The caller already holds domainDetails, so no lookup by login is made here.
	 */
	public static void getAllComputers(Properties domainDetails,String ouIdentifier,String dcName,ArrayList attributeList,NativeListener neNative) throws Exception	{
        NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
        // Results go to the listener; attributeList only selects what is read.
        GetAllComputers(domainDetails, ouIdentifier,dcName, attributeList,neNative,l_errHdlr);
        String domainName = (String) domainDetails.get("DOMAIN_NAME");
        neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
        handleError(l_errHdlr,domainName);
    }

    public static void getComputersOfDuplicateAttributes(String domainName,Long loginID,String ouIdentifier,ArrayList attributeList,NativeListener neNative) throws Exception    
    {   
        NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
        Properties domainDetails = getDomainDetails(domainName,loginID);
        GetComputersOfDuplicateAttributes(domainDetails,ouIdentifier,attributeList,neNative,l_errHdlr);
        // The domain name is read back from domainDetails and not taken from the domainName
        // argument.
        handleError(l_errHdlr,domainDetails.get("DOMAIN_NAME"));
    }

    public static void getLogonHourReports(Integer configType,Long configId,String domainName,Long loginID,String ouIdentifier,ArrayList attributeList,NativeListener neNative,ArrayList logonTimePerDayList,int loginInfoScope) throws Exception    
    {   
        NativeError l_errHdlr = new NativeError();
        ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
        Properties domainDetails = getDomainDetails(domainName,loginID);
        // configType and configId are passed only to this overload's native call. The overload
        // without them calls the other native variant.
        GetLogonHourReports(configType,configId,domainDetails,ouIdentifier,attributeList,neNative,logonTimePerDayList,loginInfoScope,l_errHdlr);
        handleError(l_errHdlr,domainName);
    }
    
    public static void getLogonHourReports(String domainName,Long loginID,String ouIdentifier,ArrayList attributeList,NativeListener neNative,ArrayList logonTimePerDayList,int loginInfoScope) throws Exception    
    {   
        NativeError l_errHdlr = new NativeError();
        ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
        Properties domainDetails = getDomainDetails(domainName,loginID);
        GetLogonHourReports(domainDetails,ouIdentifier,attributeList,neNative,logonTimePerDayList,loginInfoScope,l_errHdlr);
        handleError(l_errHdlr,domainName);
    }
    
	//User
	public static void getRecentlyLoggedOnUsers(Properties domainDetails,String distinguishedName,String dcName,ArrayList objectsList,NativeListener neNative,String recentChangeFilters)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		// The native call takes recentChangeFilters before the listener, which is the reverse of
		// this method's parameter order.
		GetRecentlyLoggedOnUsers(domainDetails,distinguishedName,dcName,objectsList,recentChangeFilters,neNative,l_errHdlr);
		String domainName = (String) domainDetails.get("DOMAIN_NAME");
		// The DC name is passed along with the error, so a failure on one DC is recorded
		// separately from other DCs of the same domain.
		neNative.setNativeError(domainName,dcName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

	//User
	public static void getAccountExpiredUsers(String domainName,Long loginID,String distinguishedName,ArrayList filterValues,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetAccountExpiredUsers(domainDetails,distinguishedName,filterValues,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getRecentlyExpiredUsers(String domainName,Long loginID,String distinguishedName,ArrayList expiredUserFidelity,NativeListener neNative,String action)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// action is passed before the listener, unlike this method's own parameter order.
		GetRecentlyExpiredUsers(domainDetails,distinguishedName,expiredUserFidelity,action,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
        //User
        public static void getSoonToExpireUsers(String domainName,Long loginID,String distinguishedName,ArrayList expiredUserFidelity,NativeListener neNative,String action)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// This uses the same argument order as getRecentlyExpiredUsers. Only the native query
		// differs.
		GetSoonToExpireUsers(domainDetails,distinguishedName,expiredUserFidelity,action,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

        //User
        public static void getDisabledAccounts(String domainName,Long loginID,String ouIdentifier, ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouIdentifier = CommonUtil.escapeDN(ouIdentifier);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetDisabledAccounts(domainDetails,ouIdentifier, objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
        //User
        public static void getSmartCardEnabledUsers(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetSmartCardEnabledUsers(domainDetails,distinguishedName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
        //User
        public static void getEnabledAccounts(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetEnabledAccounts(domainDetails,distinguishedName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
        //User
        public static void getDialInAccessAllowedUsers(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetDialInAccessAllowedUsers(domainDetails,distinguishedName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
        //User
        public static void getDialInAccessDeniedUsers(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetDialInAccessDeniedUsers(domainDetails,distinguishedName,objectsList,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
        //User
        public static void getLockedOutAccounts(String domainName,Long loginID,String distinguishedName,ArrayList objectsList,ArrayList psoObjectsList, long domainLockDuration,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// psoObjectsList and domainLockDuration are passed through unchanged. This method does
		// nothing with the duration itself.
		GetLockedOutAccounts(domainDetails,distinguishedName,objectsList,psoObjectsList,domainLockDuration,neNative,l_errHdlr);
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}

	//User
	public static void getUsersWithMultiGroups(String domainName,Long loginID,String distinguishedName,ArrayList filterValues,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetUsersWithMultiGroups(domainDetails,distinguishedName,filterValues,neNative,l_errHdlr);
		// Only handleError sees the error here; the listener is not given it through
		// setNativeError.
		handleError(l_errHdlr,domainName);
	}
//User
	public static void getLogonRestrictionUsers(String domainName,Long loginID,String distinguishedName,String compName,ArrayList attributeList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		distinguishedName = CommonUtil.escapeDN(distinguishedName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		// compName is passed as given, without escaping; only the DN is escaped.
		GetLogonRestrictionUsers(domainDetails,distinguishedName,compName,attributeList,neNative,l_errHdlr);
		handleError(l_errHdlr,domainName);
	}
//Users
	public static void getMustChangePwdUsers(String domainName,Long loginID,String ouName,ArrayList objectsList,NativeListener neNative)throws Exception{
		NativeError l_errHdlr = new NativeError();
		ouName = CommonUtil.escapeDN(ouName);
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetMustChangePwdUsers(domainDetails,ouName,objectsList,neNative,l_errHdlr);
		// setNativeError comes before handleError so the listener has the error even if
		// handleError throws.
		neNative.setNativeError(domainName,l_errHdlr.getError(domainName));
		handleError(l_errHdlr,domainName);
	}
//Domain
	public static void getReplicationStatus(String domainName,Long loginID,ArrayList dcName,Properties ipvsDn,ArrayList replicationStatusFields,NativeListener neNative, NativeError errHdlr)throws Exception
	{
		// The caller supplies errHdlr and must inspect it afterwards. This method reports nothing
		// itself, so errors from several calls can gather in one holder.
		Properties domainDetails = getDomainDetails(domainName,loginID);
		GetReplicationStatus(domainDetails,dcName,ipvsDn,replicationStatusFields,neNative,errHdlr);
	}
}
