package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

public class FcExecuteFormFlow implements FcLayoutRhsConstants
{
    private static Logger logg = Logger.getLogger("FcLogger");
    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");
    public static String[] O365nonExchAttributes = {"waadLicenseInfo", "O365Roles", "GroupMemberObjectId",
            "O365UserPrincipalName"};
    public static String[] O365MSOLAttributes = {"MFAEnabled"};

    /**
     * Appends to the caller's list in place; duplicates already in the list are not removed.
     */
    public static void addTemplateMandatoryLdapNames(FcFormDataContainer fcFormDataContainer,ArrayList ldapNameList) 
    {	
        ArrayList<Long> mandatoryFieldIds = FcLayoutViewHandler.getMandatoryFieldIds(fcFormDataContainer);
        ArrayList mandatoryFieldLdapNames = FcLayoutViewHandler.getLDAPNames(mandatoryFieldIds);
        ldapNameList.addAll(mandatoryFieldLdapNames);			
    }

    public static void addFirstDisplyTabLdapNames(FcLayout fcLayout,ArrayList ldapNamesArray,
            boolean isExecuteFormPage,Long templateCategoryId) {
        // getting the ldap attributes corresponding to the first tab
        Long displayTabId = getFirstDisplayTabId(fcLayout,isExecuteFormPage);
        FcLayoutTab fcRhsLayoutTab = (FcLayoutTab) fcLayout.getTabObject(displayTabId);
        FcFormDataContainer tabFieldsDataContainer = new FcFormDataContainer();
        tabFieldsDataContainer.init(fcRhsLayoutTab);
        ldapNamesArray.addAll(getLDAPNames(templateCategoryId, tabFieldsDataContainer));
    }

    /**
     * Outside the execute form page the first tab is used even when hidden. On that page the first
     * visible tab is used, and 1 is returned when all tabs are hidden.
     */
    public static Long getFirstDisplayTabId(FcLayout fcLayout,boolean isExecuteFormPage) {
        if(!isExecuteFormPage) {
            return ((FcLayoutTab) fcLayout.getFcLayoutTabList().get(0)).getTabId();
        }

        for(FcLayoutTab fcLayoutTab : (ArrayList<FcLayoutTab>) fcLayout.getFcLayoutTabList()) {
            if(!fcLayoutTab.getIsHidden()) {
                return fcLayoutTab.getTabId();
            }
        }
        return 1L;	
    }

    /**
     * Creates one cache subdirectory per photo attribute under server.home. Failures are only
     * printed, so the property lookup continues without the directories.
     */
    private static void checkIfPhotoDirectoryExists() {
        try {
            String ADPhotosDir = System.getProperty("server.home") + "\\webapps\\adsm\\temp\\userPhotos\\layoutCachedPhotos\\ADPhotos\\" ;
            ArrayList<String> photoAttribs = new ArrayList<String>();
            photoAttribs.add("thumbnailPhoto");
            photoAttribs.add("thumbnailLogo");
            photoAttribs.add("photo");
            photoAttribs.add("jpegPhoto");
            photoAttribs.add("exchangePhoto");
            for(String s : photoAttribs){
                File photoDirectory = new File(ADPhotosDir + s);
                if (!photoDirectory.exists()) {
                    photoDirectory.mkdirs();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }			
    }

    /**
     * Same as the full overload with no layout fields, so no data level is read and memberOf is
     * not widened to trusted domains.
     */
    public static Properties getObjectProperties(String guid, String domainName, Long loginId, ArrayList ldapNamesArray) throws Exception {
        return getObjectProperties(guid, domainName, loginId, ldapNamesArray, null);
    }

    public static Properties getObjectProperties(String guid, String domainName, Long loginId, ArrayList ldapNamesArray, FcFormDataContainer fcLayoutTabFields ) throws Exception {
        // An empty objectID lets the method resolve the O365 id itself from the source anchor.
        return getObjectProperties(guid, domainName, loginId, ldapNamesArray, fcLayoutTabFields, "");
    } 


    public static Properties getObjectProperties(String guid, String domainName, Long loginId, ArrayList ldapNamesArray, FcFormDataContainer fcLayoutTabFields, String objectID ) throws Exception 
    {
        mgmtLog.log(Level.INFO,"Getting Object Properties for Guid: "+ guid);
        String guidStr = "";
        String bindString = "";
        ArrayList<Properties> domainList = null;
        boolean hasTerminalAttributes = false;
        boolean hasO365Attributes = false;
        boolean hasO365MandatoryAttributes = false;
        String o365TenantID = "";
        Properties valuesProp = new Properties();
        boolean isADDomain = FcLayoutUtil.getIsADDomain(domainName);
        if (guid != null && guid.length() > 1) {

            int dataLevel = 0;					
            if ( isADDomain ){
                // An AD guid is expected in braces, e.g. "{1234-ab}" gives guidStr "1234-ab" and
                // the bind string "<GUID=1234-ab>". Non-AD domains pass the guid through
                // unchanged.
                guidStr = guid.substring(guid.indexOf("{")+1, guid.indexOf("}"));
                bindString = "<GUID="+guidStr+">";	

                hasTerminalAttributes = false;
                // Terminal service attributes are taken out of the requested names because they
                // are read separately through getUserTerminalObjects, not by the directory query
                // below.
                ArrayList<String> TsAttributesList = new ArrayList<String>(Arrays.asList(tsAttributes));
                for(String searchKey : TsAttributesList) {
                    if(ldapNamesArray.contains(searchKey)) {
                        hasTerminalAttributes = true;
                        ldapNamesArray.remove(searchKey);
                    }
                }

                // component ids whose AD data level decides the scope of the memberOf lookup
                Long[] dataLevelComponentsArr = {8L, 42L, 62L, 72L};

                if(fcLayoutTabFields != null) {
                    for(Enumeration e = fcLayoutTabFields.elements(); e.hasMoreElements();) {
                        FcLayoutField fcLayoutField = (FcLayoutField) e.nextElement();
                        // Only the first field whose component id is in the list sets the data
                        // level; later matching fields are ignored because of the break.
                        if(Arrays.asList(dataLevelComponentsArr).contains(fcLayoutField.getComponentId().longValue())) {
                            dataLevel = fcLayoutField.getADDataLevel();
                            break;
                        }
                    }
                    // Trusted domains are looked up only when memberOf is requested and a data
                    // level was found; otherwise domainList stays null and memberOf keeps its
                    // default scope.
                    if (ldapNamesArray.contains("memberOf") && dataLevel != 0) {
                        domainList = DomainUtil.getTrustedDomainList(domainName, loginId, dataLevel);
                    }
                }

                if(ldapNamesArray.contains("userPhoto")){
                    ldapNamesArray.addAll(Arrays.asList(UserPhotoMgmtUtil.photoAttribLdapNames));
                    checkIfPhotoDirectoryExists();
                }
            }
            else{
                guidStr = guid;
            }

            ArrayList<String> O365AttributesList = new ArrayList<String>(Arrays.asList(O365TemplateAttributes));
            // This copy is taken before the O365 names are removed, so the non-AD lookup still
            // receives every requested name, including the O365 ones.
            ArrayList<String> distributionGroupsLdapArray = new ArrayList<String>(ldapNamesArray);
            ArrayList o365LdapNamesArray = new ArrayList();
            // O365 names are moved out of ldapNamesArray into o365LdapNamesArray without
            // duplicates. "o365ObjectID" only marks that an id is needed; any other name also
            // means O365 values must be fetched.
            for(String searchKey : O365AttributesList) {
                if(ldapNamesArray.contains(searchKey)) {
                    if (searchKey.equals("o365ObjectID")) {
                        hasO365MandatoryAttributes = true;
                    }
                    else {
                        hasO365Attributes = true;
                    }

                    ldapNamesArray.remove(searchKey);
                    if (!o365LdapNamesArray.contains(searchKey)) {
                        o365LdapNamesArray.add(searchKey);
                    }                    
                }
            }
            Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName,loginId);
            if(o365ConfigProp != null && (hasO365Attributes || hasO365MandatoryAttributes)){
                o365TenantID = (String)o365ConfigProp.getProperty("username");
                String moduleName = (String)o365ConfigProp.getProperty("moduleName");
                HashMap sourceAnchorValueMap = O365Util.getSourceAnchorValue(guid, o365TenantID);
                // The immutable id is resolved only when the caller passed no objectID. A
                // caller-supplied id is used as is.
                if(sourceAnchorValueMap != null && objectID.equals("")) {
                        String sourceAnchorValue = (String) sourceAnchorValueMap.get("sourceAnchorValue");
                        Boolean isGUIDValue = (Boolean)sourceAnchorValueMap.get("isGUIDValue");
                        if(sourceAnchorValue != null && (!sourceAnchorValue.equals("")) ) {
                            mgmtLog.log(Level.FINE,"Getting O365 immutableId for the user");
                            String nativeValue = null;
                            nativeValue = O365CommandExecutor.getO365ObjectId(o365TenantID,isGUIDValue,sourceAnchorValue);
                            if(nativeValue != null) {
                                objectID = nativeValue; 
                                mgmtLog.log(Level.INFO,"O365 Hybrid User Found for the immutableValue: "+sourceAnchorValue);
                            } else {                                
                                mgmtLog.log(Level.INFO,"No Hybrid O365 user found for the AD-ObjectGUID: "+guid+ " O365 immutableValue :"+sourceAnchorValue);
                            }
                        }
                    }
            }

            // When every requested name was a terminal or O365 attribute, the list is now empty
            // and no directory query is made, so valuesProp stays empty apart from the entries
            // added below.
            if(!ldapNamesArray.isEmpty()) {
                
                if(hasTerminalAttributes)
                {                    
                    valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, bindString, ldapNamesArray, true, domainList);
                    ArrayList tslist = new ArrayList();
                    tslist.add("TerminalService");
                    Properties tsDetails  = ADHandler.getUserTerminalObjects(domainName, loginId, guidStr, tslist);
                    if(tsDetails != null) 
                        valuesProp.putAll((Properties)tsDetails.get("TerminalService"));
                }
                else {
                    if(!isADDomain ){
                        try{
                            valuesProp = O365MgmtHandlerUtil.getO365ObjectProperties(domainName, guidStr,distributionGroupsLdapArray,"o365group");
                        }catch(Exception e){
                            e.printStackTrace();
                            throw new Exception("admp.mgmt.user_mgmt.mod_single_user.error_occured");
                        }
                    }
                    else {
                        valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, bindString, ldapNamesArray, true, domainList);
                        ArrayList distinguishedNameValueList = (ArrayList) valuesProp.get("distinguishedName");
                        String distinguishedName = null;
                        if(distinguishedNameValueList != null) {
                            distinguishedName = (String) distinguishedNameValueList.get(0);
                        }
                        ArrayList managerList = (ArrayList) valuesProp.get("managedBy");
                        String manager = null ;
                        String managerSid = null;
                        if(managerList != null) 
                        {
                            manager = (String) managerList.get(0);

                            managerSid = UserMgmtUtil.getSIDFromDN(domainName,manager);  
                            if(managerSid == null) {
                                managerSid = UserMgmtUtil.getSIDFromDNGeneral(manager);
                            }
                        }
                        // fall back to a lookup in the manager's own domain
                        if(managerSid == null && manager!= null && !manager.isEmpty()) {
                            String managerDomainName = DomainUtil.getDomainNamefromDN(manager);
                            if(managerDomainName != null && !managerDomainName.isEmpty()) {
                                ArrayList attrList = new ArrayList();
                                attrList.add("objectSid");

                                Properties domainProps = ADHandler.getDomainDetails(managerDomainName,1L);
                                // escape LDAP filter special characters in the DN value
                                String escapedManager = manager.replace("\\", "\\5c").replace("*", "\\2a")
                                        .replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
                                String searchString = "(distinguishedName="+escapedManager+")";
                                ArrayList managerPropList  = ADHandler.getObjectsWithOutListener(domainProps,
                                                                (String)domainProps.get("DEFAULT_NAMING_CONTEXT"),
                                                                attrList,
                                                                searchString); 
                                if(managerPropList != null && managerPropList.size() > 0) {
                                    Properties prop = (Properties) managerPropList.get(0);
                                    managerSid = StrUtil.getString(prop,"objectSid");            
                                }
                            }
                        }
                        if(ldapNamesArray.contains("preventDeletion") && distinguishedName != null) {
                            String value = String.valueOf(ADHandler.getACEsFromDN(domainName, loginId, distinguishedName, "preventDeletion", ""));   

                            ArrayList<String> temp = new ArrayList<String>();
                            temp.add(value);
                            valuesProp.put("preventDeletion",temp);
                        }

                        // When the manager's SID cannot be resolved, the value is reported as
                        // "FALSE" and no ACL check is made.
                        if(ldapNamesArray.contains("managerCanUpdateMembers") && distinguishedName != null && manager != null) {
                            String value = "FALSE";   
                                if(managerSid != null) {
                                   value = String.valueOf(ADHandler.getACEsFromDN(domainName, loginId, distinguishedName, "managerCanUpdateMembers", managerSid));                             
                                }
                            ArrayList<String> temp = new ArrayList<String>();
                            temp.add(value);
                            valuesProp.put("managerCanUpdateMembers",temp);
                        }
                    }
                }
            }
            // fullPermission and sendAs need the object's DN, so they are filled only when the
            // directory query returned distinguishedName.
            ArrayList distinguishedNameList = (ArrayList) valuesProp.get("distinguishedName");
            if(distinguishedNameList != null)
            {
                String distinguishedName = (String) distinguishedNameList.get(0);
                if(distinguishedName != null ) {
                    String mailBoxServer = "";
                    if(ldapNamesArray.contains("fullPermission")){
                        ArrayList mailBoxServerValueList = (ArrayList) valuesProp.get("msExchHomeServerName");
                        if(mailBoxServerValueList != null){
                                mailBoxServer = (String) mailBoxServerValueList.get(0);
                        }
                        ArrayList fullPermList = getFullPermissionDetails(domainName,loginId,guid,mailBoxServer);
                        if(fullPermList != null){
                            valuesProp.put("fullPermission", fullPermList);
                        }
                    }
                    if(ldapNamesArray.contains("sendAs")){
                        ArrayList<String> sendAsSIDList = new ArrayList<String>();
                        
                        sendAsSIDList = getSendAsList(domainName,loginId,distinguishedName);
                        if(sendAsSIDList!= null) {
                            valuesProp.put("sendAs",sendAsSIDList);
                        }
                    }
                }
            }
            ArrayList members = (ArrayList) valuesProp.get("member");
            if(members != null && !members.isEmpty())
            {
                // The member list is sorted in place inside valuesProp, so callers see members in
                // natural string order.
                Collections.sort(members);
            }
            
            // O365 values are fetched only when an object id is known, either passed in or
            // resolved from the source anchor above. Otherwise the O365 fields stay absent.
            if ( hasO365Attributes && !objectID.equals("")){
                        mgmtLog.log(Level.INFO,"Getting O365 Props starts o365LdapNamesArray: "+ o365LdapNamesArray);
                        ArrayList nonExchAttributes = getO365NativeAttributes(o365LdapNamesArray, O365nonExchAttributes);
                        ArrayList MSOLAttributes = getO365NativeAttributes(o365LdapNamesArray, O365MSOLAttributes);

                        ArrayList exchAttributeList = getO365NativeAttributes(o365LdapNamesArray, O365ExchAttributes);

                        if(nonExchAttributes.size() > 0){
                            Boolean isLicenseSelected = nonExchAttributes.contains("waadLicenseInfo");
                            Boolean isRolesSelected = nonExchAttributes.contains("O365Roles");;
                            Boolean isGroupSelected = nonExchAttributes.contains("GroupMemberObjectId");;
                            Boolean isUPNSelected = nonExchAttributes.contains("O365UserPrincipalName");
                            valuesProp.putAll(O365CommandExecutor.getO365ValuesProp(objectID, o365TenantID, isLicenseSelected, isGroupSelected, isRolesSelected, isUPNSelected));
                        }
                        if(!MSOLAttributes.isEmpty()){
                            ArrayList<String> mSOLValueList = new ArrayList<String>();
                            mSOLValueList.add(O365RestAPIExecutor.getPerUserMFAState(o365TenantID, objectID).toString());
                            valuesProp.put("MFAEnabled",mSOLValueList);
                        }
                        
                        if(!exchAttributeList.isEmpty()){
                            Properties o365ValuesProp8 = O365ExchOnlineCMDExecutor.getExchValuesProp(exchAttributeList, o365TenantID, objectID);
                            valuesProp.putAll(o365ValuesProp8);
                        }
                        mgmtLog.log(Level.INFO,"Getting O365 Props ends");  
            }
            // o365ObjectID is always set. It is the empty string when no O365 object was matched.
            valuesProp.put("o365ObjectID", objectID);         

            if(valuesProp != null) {
                valuesProp.put("memberOfScope", dataLevel);
            }

            mgmtLog.log(Level.INFO, " Value List of the object "+ guid+" : "+ valuesProp);
         
            return valuesProp;
        }
        
        // A null guid, or one of length 0 or 1, yields an empty Properties without any lookup.
        return valuesProp;
    }

    /**
     * The result follows the order of categoryFields and holds each name at most once. Names not
     * listed in categoryFields are dropped.
     */
    public static ArrayList getO365NativeAttributes(ArrayList o365LdapNamesArray, String[] categoryFields) throws Exception {
        ArrayList nativeAttribs = new ArrayList();
        for(String searchKey: categoryFields) {
            if(o365LdapNamesArray.contains(searchKey) && !nativeAttribs.contains(searchKey)) {
                 nativeAttribs.add(searchKey);
            }                
        }
       
        return nativeAttribs;
    }



    public static ArrayList getFullPermissionDetails(String domainName,Long loginId,String objectGUID,String mailBoxServer) throws Exception {
        ArrayList dbValuesList = new ArrayList();
        
        Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
        String result = ADHandler.getMailBoxFullPermissionList(domainName, loginId, exchangeServerDetails, objectGUID);
        // An empty result from the mailbox query gives an empty list, not null.
        if(!result.equals("")){
            JSONArray domainDetailsArray = new JSONArray(result);
            String [] tableArray = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
            FcLayoutUtil.getFullPermissionDetails(tableArray, domainDetailsArray,domainName, dbValuesList);
        }
        return dbValuesList;
    }

    /**
     * Returns the trustee SIDs of every Send As ACE except SELF. Any exception yields the SIDs
     * collected so far, possibly none. The same SID may appear twice if several ACEs grant it.
     */
    public static ArrayList<String> getSendAsList(String domainName,Long loginId,
                                                String distinguishedName) {
        ArrayList<String> resultSIDList = new ArrayList<String>();
        try {
           Properties aclProp = ADHandler.getACLsFromDNWithoutLookup(domainName, loginId, distinguishedName);
           if(aclProp != null){
               ArrayList aceList =(ArrayList) aclProp.get("acls");
               if(aceList != null && !aceList.isEmpty()) {
                   for(int index = 0; index < aceList.size(); index++) {
                       Properties aceProps =(Properties)aceList.get(index);
                       String objectTypeGUID = (String)aceProps.get("objectTypeGUID");
                       // "Send As" extended right
                       if("{AB721A54-1E2F-11D0-9819-00AA0040529B}".equalsIgnoreCase(objectTypeGUID)) { 
                           String trusteeSid = (String)aceProps.get("sid");
                           // skip the well-known SELF sid
                           if(!"S-1-5-10".equalsIgnoreCase(trusteeSid)) {
                               resultSIDList.add(trusteeSid);
                           }
                       }
                   }
               }
           }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return resultSIDList;
    }

    public static Properties getLyncProperties(String distinguishedName,String rtcHomeServer,String dcFqdn,
                                   ArrayList nativeAttribs,String domainName,Long loginId) throws Exception {
        
        Properties lyncProps = new Properties();
        Properties lcsServerDetails = LCSServerHandler.getLCSLyncServerProperties(rtcHomeServer);
        if(lcsServerDetails != null && lcsServerDetails.get("DNS_HOST_NAME")!= null) {
            String dnsName = (String) lcsServerDetails.get("DNS_HOST_NAME");
            Properties nativeProps = ADHandler.getLyncProperties(distinguishedName, nativeAttribs, domainName, loginId, dnsName, dcFqdn);
            // An empty result from the Lync query is taken to mean the server could not be
            // reached, and no values are returned.
            if(!nativeProps.isEmpty()) {
                // productLyncLdapNames and nativeLyncAttributeNames are read by the same index, so
                // their entries must stay paired in the same order.
                for(int i=0;i<productLyncLdapNames.length;i++) {
                    String productLdapName = productLyncLdapNames[i];
                        String nativeAttribName = nativeLyncAttributeNames[i];
                        if(nativeProps.get(nativeAttribName) != null) {
                            lyncProps.put(productLdapName,(ArrayList)nativeProps.get(nativeAttribName));
                        }
                }
                
                // The telephony type is derived only when all three flags are present.
                if(nativeProps.get("EnterpriseVoiceEnabled") != null && nativeProps.get("RemoteCallControlTelephonyEnabled") != null &&
                    nativeProps.get("AudioVideoDisabled") != null ) {
                    ArrayList valueList = new ArrayList();
                    ArrayList list1 = (ArrayList)nativeProps.get("EnterpriseVoiceEnabled");
                    boolean isEnterpriseVoiceEnabled = ((String)list1.get(0)).equalsIgnoreCase("true");
                    list1 = (ArrayList)nativeProps.get("RemoteCallControlTelephonyEnabled");
                    boolean isRemoreCallControlTelephonyEnabled = ((String)list1.get(0)).equalsIgnoreCase("true");
                    list1 = (ArrayList)nativeProps.get("AudioVideoDisabled");
                    boolean isAudioVideoDisabled = ((String)list1.get(0)).equalsIgnoreCase("true");
                    // The three flags map to a single telephony type. For example, voice false,
                    // remote call control false and AV disabled true gives "AudioVideoDisabled".
                    // Combinations not listed, such as voice and remote call control both true,
                    // leave valueList empty, but it is still stored.
                    if(!isEnterpriseVoiceEnabled && !isRemoreCallControlTelephonyEnabled && isAudioVideoDisabled) {
                        valueList.add("AudioVideoDisabled");
                    }
                    else if( !isEnterpriseVoiceEnabled && !isRemoreCallControlTelephonyEnabled && !isAudioVideoDisabled) {
                        valueList.add("PcToPcOnly");
                    }
                    else if( isEnterpriseVoiceEnabled && !isRemoreCallControlTelephonyEnabled && !isAudioVideoDisabled) {
                        valueList.add("EnterpriseVoiceEnabled");
                    }
                    else if( !isEnterpriseVoiceEnabled && isRemoreCallControlTelephonyEnabled && !isAudioVideoDisabled)  {
                        valueList.add("RemoteCallControlTelephonyEnabled");
                    }
                    else if( !isEnterpriseVoiceEnabled && isRemoreCallControlTelephonyEnabled && isAudioVideoDisabled )  {
                        valueList.add("RemoteCallControlOnly");
                    }
                    lyncProps.put("lyncTelephonyType",valueList);
                }
            }
            else {
                logg.log(Level.INFO, "cannot connect to lync server-"+dnsName+" while getting lync properties");
            }
        }
        return lyncProps;
    
    }

    /**
     * Uses the three-argument overload with true.
     */
    public static ArrayList getLDAPNames(Long templateCategoryId, FcFormDataContainer fcFormDataContainer) {
        return getLDAPNames( templateCategoryId,fcFormDataContainer,true);
    }
}
