package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Static wrappers over native directory calls. Each call gets its own NativeError, the native
 * method records failures in it by domain name, and the wrapper reads them back with the domain's
 * name.
 */
public class ADHandler {

    //-------------------SEARCH FUNCTIONS--------------------//
    
    //Searches only in the specified Domain Controller.
    public static void getSearchObjects(Properties domainDetails, String distinguishedName, String dcName,
            String searchString, ArrayList attributeList, NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetSearchObjects(domainDetails, CommonUtil.escapeDN(distinguishedName), dcName, searchString, attributeList, listener, errHdlr);
        // Errors are looked up under the DOMAIN_NAME property of the passed details.
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        handleError(errHdlr, domainName);
    }
    
    //Gets the real last logon of the given users from the specified Domain Controller.
    public static void getSearchObjects(Properties domainDetails, String distinguishedName, String dcName, ArrayList userList
    , ArrayList attributeList, NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        // Same flow as the search above, but the native call works from the given user list.
        GetRealLastLogon(domainDetails, CommonUtil.escapeDN(distinguishedName), dcName, userList, attributeList, listener, errHdlr);
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        handleError(errHdlr, domainName);
    }
    
    public static Properties getObjectPropertiesWithMemberOfDN(String domainName, Long loginID, String distinguishedName,
        ArrayList attributeList, boolean isFSMORequired, ArrayList<Properties> exclusionsList) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetObjectPropertiesWithMemberOfDN(getDomainDetails(domainName, loginID), CommonUtil.escapeDN(distinguishedName), attributeList, errHdlr, false,
            isFSMORequired, exclusionsList);
        
        // The fifth native argument is always false here.
        if(errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        
        return returnprop;
    }
    
    public static Properties getObjectProperties(String domainName, Long loginID, String distinguishedName, ArrayList attributeList ) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetObjectProperties(getDomainDetails(domainName, loginID), CommonUtil.escapeDN(distinguishedName), attributeList, errHdlr);
        
        if(errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        return returnprop;
    }
    
    private static native Properties GetObjectPropertiesFromSid(Properties domainDetails, String sid, NativeError errHdlr);

    public static Properties getObjectPropertiesFromSid(String domainName, Long loginId, String sid) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetObjectPropertiesFromSid(getDomainDetails(domainName, loginId), sid, errHdlr);

        if (errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        return returnprop;
    }

    private static native Properties GetObjectFromGUID(Properties domainDetails, String guid, ArrayList attributeList, NativeError errHdlr);

    /**
     * Function used to get the Properties of the object using GUID
     * 
     * @param domainName
     * @param loginID
     * @param guid
     * @param attributeList
     * @return
     * @throws Exception
     */
    public static Properties getObjectFromGUID(String domainName, Long loginID, String guid, ArrayList attributeList) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetObjectFromGUID(getDomainDetails(domainName, loginID), guid, attributeList, errHdlr);

        if (errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        return returnprop;
    }

    private static native Properties GetGroupsForUser(Properties domainDetails, ArrayList sidsList, NativeError errHdlr);

    public static Properties getGroupsForUser(String domainName, Long loginId, ArrayList sidsList) throws Exception
    {
        NativeError errHdlr = new NativeError();
        Properties returnprop = GetGroupsForUser(getDomainDetails(domainName, loginId), sidsList, errHdlr);

        if (errHdlr != null)
        {
            handleError(errHdlr, domainName);
        }
        return returnprop;
    }
    //----------------END SEARCH FUNCTIONS------------------------------//

    
    //------------------DOMAIN DETAILS FUNCTIONS-----------------------//
    
    //Method used to Cach the Details of the client vaild Domains.
    public static void getValidDomains() throws Exception
    {
        GetValidDomains();
    }
 
    //Get the User domain Details to pass to the native functions
    public static Properties getDomainDetails(String domainName,Long loginId) throws Exception
    {
        return getDomainDetails(domainName,loginId,null);
    }

    //Get the User domain Details to pass to the native functions
    public static Properties getDomainDetails(String domainName,Long loginId,String oUName) throws Exception
    {
        Properties domainDetails = null;

        domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
        
        // A null or empty OU leaves the configured values unchanged. With an OU, its DC list
        // replaces DOMAIN_CONTROLLER_LIST, but only when that list has at least one entry.
        if(oUName != null && !oUName.equals(""))
        {
    		ArrayList nativeDCList = OUUtil.getOUBasedDCList(oUName,domainName);
    		if(nativeDCList != null && nativeDCList.size() > 0)
    		{
    			domainDetails.put("DOMAIN_CONTROLLER_LIST",nativeDCList);
    		}
        }
        return  domainDetails;
    }
    
    //---------------------------------------------------------------------------------//
    
    //Get Sids of Users,Computer and Contact Names Cast with a Native Listener
    public static void searchSIDs(String domainName,Long loginId,String container, String searchString, NativeListener listener)
    {
        try{
            // Errors recorded by the native search are not read here, and exceptions are only
            // printed. The caller learns of a failure only through what the listener receives.
            NativeError errHdlr = new NativeError();
            SearchSIDs(getDomainDetails(domainName,loginId), container, searchString, listener, errHdlr);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private static native void GetUser(Properties domainDetails, String DistinguishedName, ArrayList attributeList,
            String filerString, NativeListener listener, NativeError errHdlr);

    //Get User Search,Cast with a NativeListener   
    public static void getUser(String domainName,Long loginId,String distinguishedName, ArrayList attributeList,
    String searchString, NativeListener listener)
    {
        try{
            // Same handling as searchSIDs: native errors are not read and exceptions are only
            // printed.
            NativeError errHdlr = new NativeError();
            GetUser(getDomainDetails(domainName,loginId), CommonUtil.escapeDN(distinguishedName), attributeList, searchString, listener, errHdlr);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    //----------------------------------------------------------------------------
    
    //Get Objects Search Cast with a NativeListener
    public static void getObjects(String domainName,Long loginId,String distinguishedName, ArrayList attributeList,
        String searchString, NativeListener listener) throws Exception
    {  
            // The DN is passed unescaped because the Properties overload escapes it. Escaping it
            // here too would escape it twice.
            getObjects(getDomainDetails(domainName,loginId), distinguishedName, attributeList, searchString, listener); 
    }
    
    //Get Objects Search Cast with a NativeListener using Domain Details
    private static native ArrayList GetObjectsWithListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
                                                       String searchString, NativeListener listener, NativeError errHdlr);
    
    //Get Objects Search Cast with a NativeListener using Domain Details
    public static ArrayList GetObjectsWithListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
                                                       String searchString, NativeListener listener) throws Exception
    {
    	NativeError errHdlr = new NativeError();
    	// This DN reaches native code as given. The other wrappers that take a DN pass it through
    	// CommonUtil.escapeDN first.
    	return GetObjectsWithListener(domainDetails,distinguishedName,attributeList,searchString,listener,errHdlr);
    }

//Get Objects Search Cast with a NativeListener using Domain Details
private static native void GetObjects(Properties domainDetails,String distinguishedName, ArrayList attributeList,
                                                   String searchString, NativeListener listener, NativeError errHdlr);
//Get Objects Search Cast with a NativeListener using Domain Details
    public static void getObjects(Properties domainDetails,String distinguishedName, ArrayList attributeList,
        String searchString, NativeListener listener) throws Exception
    {
        NativeError errHdlr = new NativeError();
        GetObjects(domainDetails, CommonUtil.escapeDN(distinguishedName), attributeList, searchString, listener, errHdlr);
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        // The listener gets this domain's error, which is null when there was none, before
        // handleError runs on the same handler.
        listener.setNativeError(domainName, errHdlr.getError(domainName));
        handleError(errHdlr, domainName);
    }

    //Search in the given Domain Controller
    private static native void GetSearchObjects(Properties domainDetails, String distinguishedName, String dcName,
            String searchString, ArrayList attributeList, NativeListener listener, NativeError errHdlr);

    //Real last logon of the given users from the given Domain Controller
    private static native void GetRealLastLogon(Properties domainDetails, String distinguishedName, String dcName,
            ArrayList userList, ArrayList attributeList, NativeListener listener, NativeError errHdlr);

  //Get Deleted Objects Search Cast with a NativeListener
    
        public static void getDeletedObjects(String domainName,Long loginId,  ArrayList attributeList,
        		String searchString, NativeListener listener) throws Exception
    {
        
    	NativeError errHdlr = new NativeError();
    	GetDeletedObjects(getDomainDetails(domainName,loginId), attributeList, searchString, listener, errHdlr);
    	// Errors are looked up under the caller's domainName, not under a property of the details.
    	handleError(errHdlr, domainName);
    }
    
    //              Deleted Objects Search Cast with a NativeListener
    private static native void GetDeletedObjects(Properties domainDetails, ArrayList attributeList, String searchString,
            NativeListener listener, NativeError errHdlr);

    //Get Objects Search Cast with a NativeListener without Using NativeListener
    public static ArrayList getObjectsWithOutListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
            String searchString)
    {
    	NativeError errHdlr = new NativeError();
    	return getObjectsWithOutListener(domainDetails,distinguishedName,attributeList,searchString,errHdlr);
    }
    
    //Get Objects Search Cast with a NativeListener without Using NativeListener
    public static ArrayList getObjectsWithOutListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
            String searchString,NativeError errHdlr)
    {
        // Returns null if anything throws, including a null attributeList. Native errors stay in
        // the given errHdlr for the caller to read.
        ArrayList arr =null;
        try{
            // These two attributes are added to the caller's own list, so the caller sees them
            // afterwards. The contains checks keep repeated calls from adding them twice.
            if(!attributeList.contains("dLMemSubmitPerms"))
            {
                attributeList.add("dLMemSubmitPerms");
            }
            if(!attributeList.contains("dLMemRejectPerms"))
            {
                attributeList.add("dLMemRejectPerms");
            }
            arr  = GetObjectsWithOutListener(domainDetails,CommonUtil.escapeDN(distinguishedName),attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }
    
    //Get Objects Search Cast with a NativeListener without Using NativeListener
    public static ArrayList getObjectsWOListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
    String searchString)
    {
        // Same search as getObjectsWithOutListener, but the attribute list is used unchanged.
        // Returns null if anything throws.
        ArrayList arr =null;
        try{
            NativeError errHdlr = new NativeError();
            arr  = GetObjectsWithOutListener(domainDetails,CommonUtil.escapeDN(distinguishedName),attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }
    
    
    //Get Objects using DN Search Cast with a NativeListener without Using NativeListener from GC
    public static ArrayList getObjectsWithOutListenerFromGCUsingDN(Properties domainDetails,String distinguishedName, ArrayList attributeList,
    String searchString)
    {
        ArrayList arr =null;
        try{
            NativeError errHdlr = new NativeError();
            arr  = GetObjectsWithOutListenerFromGCUsingDN(domainDetails,CommonUtil.escapeDN(distinguishedName),attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }
    
    //Get Objects Search Cast with a NativeListener without Using NativeListener from GC
    public static ArrayList getObjectsWithOutListenerFromGC(Properties domainDetails,String distinguishedName, ArrayList attributeList,
    String searchString)
    {
        ArrayList arr =null;
        try{
            NativeError errHdlr = new NativeError();
            arr  = GetObjectsWithOutListenerFromGC(domainDetails,CommonUtil.escapeDN(distinguishedName),attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }
    
    //              Deleted Objects Search Cast with a NativeListener
    public static ArrayList getDeletedObjectsWithOutListener(Properties domainDetails,ArrayList attributeList,
            String searchString)
    {
        ArrayList arr =null;
        try{
            NativeError errHdlr = new NativeError();
            arr  = GetDeletedObjectsWithOutListener(domainDetails,attributeList,searchString,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    //Get Objects Search Cast with a NativeListener without Using NativeListener from GC
    private static native ArrayList GetObjectsWithOutListenerFromGC(Properties domainDetails,String distinguishedName, ArrayList attributeList,
            String searchString,NativeError errHdlr);
    
    //Get Objects Search Cast with a NativeListener without Using NativeListener
    private static native ArrayList GetObjectsWithOutListener(Properties domainDetails,String distinguishedName, ArrayList attributeList,
                                                           String searchString,NativeError errHdlr);
    
    //--------------------------
    public static ArrayList getOUs(String domainName,Long loginId)
    {
        // The list starts empty, so a failure before the native call returns an empty list rather
        // than null. Errors collected in errHdlr are not read.
        ArrayList arr =new ArrayList();
        try{
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,loginId);
            arr = GetOUs(p,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }
    //------------------------
    
    public static ArrayList getGCs(String domainName)
    {
        ArrayList arr =new ArrayList();
        try{
            NativeError errHdlr = new NativeError();
            // Uses a fixed login id rather than one from the caller. getGCList and getTrustDetails
            // use CommonUtil.ADMIN_LOGIN_ID instead.
            Properties p = getDomainDetails(domainName, Long.valueOf(1L));
            arr = GetGCs(p,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }
    
    public static ArrayList getGCList(String domainName,ArrayList dcList)
    {
        ArrayList arr =new ArrayList();
        try{
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,CommonUtil.ADMIN_LOGIN_ID);
            arr = GetGCList(p,dcList,errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }
    
    public static ArrayList getTrustDetails(String domainName)
    {
        ArrayList arr =new ArrayList();
        try{
            NativeError errHdlr = new NativeError();
            arr = GetTrustDetails(getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID),errHdlr);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }
    /**
     * Get the Nearest GC of a Given Forest in Multi-Forest Envoirment
     * @param domainName 
     * @param loginId 
     * @param forestName Forest Name
     * @return
     */
    public static String getNearestGC(String domainName,Long loginId ,String forestName)
    {
        // Stays null when no GC is found or when any step throws.
        String nearestGC = null;
        
        try{
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            nearestGC = GetNearestGC(domainDetails,forestName,errHdlr);
            
            //Strip the leading "\\" of the GC name
            if(nearestGC != null && nearestGC.startsWith("\\\\"))
            {
                nearestGC = nearestGC.substring(2);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return nearestGC;
    }
    
    //---------- For CountPanel-----------------//
    
    //     Get the count of the objects matching the filter
    public static int getCount(String defaultNamingContext,String domainName,Long loginID,String searchString)
    {
        return getCount(defaultNamingContext, domainName, loginID, searchString, null);
    }
    
    //     Get the count of the objects matching the filter
    public static int getCount(String defaultNamingContext,String domainName,Long loginID,String searchString, HashMap errorData)
    {
        int   count = 0;
        try{
            // A null naming context is replaced by the domain's default naming context.
            if(defaultNamingContext == null)
            {
                defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            }
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,loginID);
            count = GetCount(p,defaultNamingContext,searchString,errHdlr);
          //---For Error in Particular Domain---//
          if(errHdlr.getError(domainName) != null)
          {
              count = -1;
              if(errorData != null)
              {
                  Hashtable errorHash = errHdlr.getError(domainName);
                  errorData.put("ERROR_CODE",errorHash.get("ERROR_CODE"));
                  errorData.put("ERROR_MESSAGE",errorHash.get("ERROR_MESSAGE"));
              }
          }
          //---Domain Error ended---//
        }
        catch(Exception e)
        {
            e.printStackTrace();
            count = -1;
        }
        return count;
    }
    
    //   Processing Object one level Only
    public static int getOneLevelCount(String defaultNamingContext, String domainName,Long loginID, String searchString)
    {
        return getOneLevelCount(defaultNamingContext, domainName, loginID, searchString, null);
    }
    
    //   Processing Object one level Only
    public static int getOneLevelCount(String defaultNamingContext, String domainName,Long loginID, String searchString, HashMap errorData)
    {
        int count = 0;
        try{   
            if(defaultNamingContext == null)
            {
                defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            }
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,loginID);
            count = GetOneLevelCount(p,defaultNamingContext,searchString,errHdlr);
        //---For Error in Particular Domain---//
        if(errHdlr.getError(domainName) != null)
        {
            count = -1;
            if(errorData != null)
            { 
                Hashtable errorHash = errHdlr.getError(domainName);
                errorData.put("ERROR_CODE",errorHash.get("ERROR_CODE"));
                errorData.put("ERROR_MESSAGE",errorHash.get("ERROR_MESSAGE"));
            }
        }
        //---Domain Error ended---//             
        }
        catch(Exception e)
        {
            e.printStackTrace();
            count = -1;
        }
        return count;
    }
    
    //----------------------//
    //     Get the  NoOfChanges
    public static ArrayList getMultiDCCount(Properties domainDetails,String defaultNamingContext,String dcName,String searchString) throws Exception
    {
        return getMultiDCCount(domainDetails, defaultNamingContext, dcName, searchString, false, null);
    }
    
    //     Get the  NoOfChanges
    public static ArrayList getMultiDCCount(Properties domainDetails,String defaultNamingContext,String dcName,String searchString, boolean isOneLevel, HashMap errorData)
    throws Exception
    {
        ArrayList guidList = null;
        try{
        
            NativeError errHdlr = new NativeError();
            guidList = GetMultiDCCount(domainDetails,defaultNamingContext,dcName,searchString, isOneLevel, errHdlr);
          //---For Error in Particular Domain---//
          String domainName = (String)domainDetails.get("DOMAIN_NAME");
        // On an error for this domain the GUID list is dropped and null is returned, the same as
        // on any exception. Although the method declares Exception, every exception ends in the
        // catch below.
        if(errHdlr.getError(domainName) != null)
        {
            guidList = null;
            if(errorData != null)
            {
                Hashtable errorHash = errHdlr.getError(domainName);
                errorData.put("ERROR_CODE",errorHash.get("ERROR_CODE"));
                errorData.put("ERROR_MESSAGE",errorHash.get("ERROR_MESSAGE"));
            }
        }
          //---Domain Error ended---//  
        }
        catch(Exception e)
        {
            e.printStackTrace();
            guidList = null;
        }
        return guidList;
    }
    
    //---------------------- For CountPanel Ended----------//
    
    // ---------------------- DeletedObjectCount
    
    //     Get the count of the recently deleted objects
    public static int getRecentlyDeletedObjectCount(String defaultNamingContext,String domainName,Long loginID,String searchString,
        String objectClass, HashMap errorData) throws Exception
    {
        int   count = 0;
       
            NativeError errHdlr = new NativeError();
            Properties p = getDomainDetails(domainName,loginID);
            count = GetRecentlyDeletedObjectCount(p,defaultNamingContext,searchString, objectClass, errHdlr);
          //---For Error in Particular Domain---//
          if(errHdlr.getError(domainName) != null)
          {
              count = -1;
              if(errorData != null)
              {
                  Hashtable errorHash = errHdlr.getError(domainName);
                  errorData.put("ERROR_CODE",errorHash.get("ERROR_CODE"));
                  errorData.put("ERROR_MESSAGE",errorHash.get("ERROR_MESSAGE"));
              }
          }
          //---Domain Error ended---//
        
        return count;
    }
    
    /**
     * Checks if the login is authorized to perform the given action for the given domain.
     * @param domainName
     * @param loginId
     * @param actionId
     * @return boolean
     */
    public static boolean isAuthorizedForAction(String domainName, Long loginId, Long actionId)
    {
    	boolean isAuthorizedAction = false;
		// The technician is authorized when any one role assigned for this domain grants actionId.
		// With no roles the result is false. The loop keeps going after a match, which does not
		// change the result.
		ArrayList<Long> roleList = ADMPRoleHandler.getAssignedRolesForTechnician(loginId,domainName);
		//Check for each assigned role for the technician for the given domain if the given actionId exists.
		for(Long roleId : roleList)
		{
			HashSet<Long> actionList = ADMPRoleHandler.getRoleActions(roleId);
			if(actionList.contains(actionId))
			{
				isAuthorizedAction = true;
			}
		}
		return isAuthorizedAction;
    }
    
    /**
     * Checks if the login is authorized to add the fullGroupList
     * @param domainName
     * @param loginId
     * @param fullGroupList
     * @return boolean
     */
    public static boolean isAuthorizedToAddGroups(String domainName, Long loginId, ArrayList<String> fullGroupList)
    {
    	boolean isAuthorized = true;
		// The admin login skips every check, and an empty group list needs no permission at all.
		if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
		{
			if(!fullGroupList.isEmpty())
			{
				boolean isCheckActionAuthorized = isAuthorizedForAction(domainName, loginId, FcExecuteActionConstants.userCreationAddGrpActionId);
				if(isCheckActionAuthorized)
				{
					// Only additions are checked here, so an empty removal list is passed.
					isAuthorized = isAuthorizedGroupList(loginId, fullGroupList, new ArrayList<String>());
				}
				else
				{
					isAuthorized = false;
				}
			}
		}
    	return isAuthorized;
    }
    
    /**
     * Checks if the login is authorized to add/remove the group list 
     * @param domainName
     * @param loginId
     * @param groupList
     * @param tobeRemovedGroupList
     * @return boolean
     */
    public static boolean isAuthorizedToAddOrRemoveGroupList(String domainName, Long loginId, ArrayList<String> groupList, ArrayList<String> tobeRemovedGroupList)
    {
    	boolean isAuthorized = true;
    	if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
    	{
    		// Each direction needs its own action permission only when its list has entries. For
    		// example, removing groups without adding any needs just the remove action. Both
    		// checks must pass before the group rules are applied.
    		if(!groupList.isEmpty() || !tobeRemovedGroupList.isEmpty())
			{
    			boolean canAddGrp = true;
    			boolean canRmvGrp = true;
    			if(!groupList.isEmpty())
    			{
    				canAddGrp = isAuthorizedForAction(domainName, loginId, FcExecuteActionConstants.userModificationAddGrpActionId);
    			}
    			if(!tobeRemovedGroupList.isEmpty())
    			{
    				canRmvGrp = isAuthorizedForAction(domainName, loginId, FcExecuteActionConstants.userModificationRemGrpActionId);
    			}
    			if(canAddGrp && canRmvGrp)
				{
    				isAuthorized = isAuthorizedGroupList(loginId, groupList,tobeRemovedGroupList);
				}
    			else
    			{
    				isAuthorized = false;
    			}
			}
    	}
    	return isAuthorized;
    }
    
    /**
     * Checks if the login is authorized to add/remove the group list based on group attributes
     * @param loginId
     * @param groupList
     * @param tobeRemovedgroupList
     * @return boolean
     */
    public static boolean isAuthorizedGroupList(Long loginId, ArrayList<String> groupList, ArrayList<String> tobeRemovedgroupList)
    {
    	// Group rules match distinguished names as exact strings, since ArrayList.contains uses
    	// equals, so a DN that differs only in case or spacing counts as a different group.
    	boolean isValidGroupList = true;
    	boolean isValidToBeRemovedGroupList = true;
		ArrayList<String> grpListInclude = getObjectList("INCLUDE", loginId);
		ArrayList<String> grpListExclude = getObjectList("EXCLUDE", loginId);
		// An empty include list means no include rule applies. When it has entries, every group
		// being added or removed must appear in it.
		if(!grpListInclude.isEmpty())
		{

			if(!groupList.isEmpty())
			{
				isValidGroupList=isValidIncludeGroupSelection(grpListInclude, groupList);
			}
			if(!tobeRemovedgroupList.isEmpty())
			{
				isValidToBeRemovedGroupList=isValidIncludeGroupSelection(grpListInclude, tobeRemovedgroupList);
			}
			if(!isValidGroupList || !isValidToBeRemovedGroupList)
			{
				return false;
			}

		}
		// The exclude rule is checked after the include rule and separately from it, so a group
		// can pass the include list and still be refused here. An empty exclude list refuses
		// nothing.
		if(!grpListExclude.isEmpty())
		{

			if(!groupList.isEmpty())
			{
				isValidGroupList=isValidExcludeGroupSelection(grpListExclude, groupList);
			}
			if(!tobeRemovedgroupList.isEmpty())
			{
				isValidToBeRemovedGroupList=isValidExcludeGroupSelection(grpListExclude, tobeRemovedgroupList);
			}
			if(!isValidGroupList || !isValidToBeRemovedGroupList)
			{
				return false;
			}
		}
		return true;
    }
    
    /**
     * Checks if the Include group list of the login contains the given groups list
     * @param grpListInclude
     * @param groupList
     * @return boolean
     */
    private static boolean isValidIncludeGroupSelection(ArrayList<String> grpListInclude, ArrayList<String> groupList)
	{
		for(String group : groupList)
		{
			if(!grpListInclude.contains(group))
			{
				return false;
			}
		}
		return true;

	}
    
    /**
     * Checks if the exclude group list doesn't contain the given group list
     * @param grpListExclude
     * @param groupList
     * @return boolean
     */
    private static boolean isValidExcludeGroupSelection(ArrayList<String> grpListExclude, ArrayList<String> groupList)
	{
		for(String group : groupList)
		{
			if(grpListExclude.contains(group))
			{
				return false;
			}
		}
		return true;
	}
	 /**
     * Returns the group list based on the given object type
     * @param objectType
     * @param loginId
     * @return ArrayList
     */
    public static ArrayList<String> getObjectList(String objectType,Long loginId)
    {
    	// Collects the DISTINGUISHED_NAME of each entry under the "group" key of the delegation
    	// map for the given type. With no such key the list is empty, which isAuthorizedGroupList
    	// treats as no restriction.
    	HashMap objectList=ADMPUserHandler.getGroupDelegationMap(loginId, objectType, true);
    	ArrayList<String> delegatedList = new ArrayList<String>();
		if(objectList.get("group") !=null)
		{
			ArrayList list =(ArrayList) objectList.get("group");
			for(int i=0;i<list.size();i++)
			{
				HashMap hash = (HashMap)list.get(i);
				String grpName = (String) hash.get("DISTINGUISHED_NAME");
				delegatedList.add(grpName);
			}
			
		}
		return delegatedList;
	
    }
    
    public static int getRecentlyDeletedObjectCount(String defaultNamingContext,String domainName,String searchString,
            String objectClass) throws Exception
    {
       int   count = 0;
           
               NativeError errHdlr = new NativeError();
               // This overload uses a fixed login id instead of one from the caller. It tests
               // getErrorMessage rather than getError and returns -1 without error details.
               Properties p = getDomainDetails(domainName,Long.valueOf(1L));
               count = GetRecentlyDeletedObjectCount(p,defaultNamingContext,searchString, objectClass, errHdlr);
           
            if(errHdlr.getErrorMessage(domainName) != null)
            {
                count = -1;
            }
           return count;
    	
       
    }
}
