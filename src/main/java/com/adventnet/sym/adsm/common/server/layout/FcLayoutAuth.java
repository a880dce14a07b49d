package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365MemberOf;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and two static loggers. All working state lives in locals or in the
 * row lists and tables that callers pass in, and several of those are changed in place.
 */
public class FcLayoutAuth {

    /**
     * Receives only FINE-level traces in this class; errors and the other traces of the name-to-DN
     * flow go to sIMFLogger.
     */
    private static Logger logger = Logger.getLogger("ADMangLogger");
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

      
    /**
     * Returns details of the first row whose template is not among those the login may use, with
     * "inValid" true when the template does not exist at all, and "rowIndex" 1-based; otherwise
     * "isAllTemplatesAuthorized". An exception leaves an empty object.
     */
    public static JSONObject validateTemplateNames(int templateNameIndex, ArrayList<Vector> list, Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb) {

        // Delegates with workflow mode off, so the permitted templates come from getTemplateNames
        // rather than the workflow lookup.
        return validateTemplateNames(templateNameIndex,list,templateCategoryId,loginId,domainName,rb,false);
    }

    public static JSONObject validateTemplateNames(int templateNameIndex, ArrayList<Vector> list, Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, boolean isWorkflowMode) {

        // Stays empty if an exception is thrown, so a caller looking for
        // "isAllTemplatesAuthorized" or "unAuthorized" finds neither key.
        JSONObject layoutAuthorizationDetails=new JSONObject();
        try
        {
        	ArrayList<Properties> templateList =  null;
        	// The mode only picks where the permitted template list comes from; the matching below
        	// is the same in both modes.
        	if(isWorkflowMode)
        	{
        		templateList = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, templateCategoryId, domainName);
        	}
        	else
        	{
            	templateList = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, "");
        	}

        	// Counts every row, including rows with an empty template cell, so the reported index
        	// matches the row's 1-based position in list.
        	int rowIndex=1;
            for(Vector vector: list) {                

                // templateNameIndex must lie inside every row. An index past a row's end throws,
                // and the catch then returns the empty object.
                Object templateName = vector.get(templateNameIndex);

                // A null or empty template cell is not checked, so such a row always passes.
                if(templateName != null && !templateName.toString().equals("")) {

                    // Both flags start true and only a match clears both; when nothing matches,
                    // inValid is cleared below if the template exists. For example, a template
                    // that exists but is not permitted gives inValid false and unAuthorized true,
                    // while an unknown name leaves both true.
                    boolean unAuthorized = true;
                    boolean inValid =  true;
                    // The scan stops at the first permitted template whose resolved name matches;
                    // one match is enough for the row to pass.
                    for(int i=0; i<templateList.size(); i++) {

                        Properties prop = templateList.get(i);
                        String layoutName = (String) prop.get("LAYOUT_NAME");
                        // Names are compared after resource lookup and ignoring case, so a key and
                        // its localized text match.
                        if (rb.getString(templateName.toString()).equalsIgnoreCase(rb.getString(layoutName))) {
                            unAuthorized = false;
                            inValid = false;
                            break;
                        }
                    }

                    if (unAuthorized) {
                        // Looks the name up in the whole category, not only in the login's list.
                        // This tells an existing but forbidden template apart from one that does
                        // not exist at all.
                        if (FcLayoutViewHandler.isTemplateAvailable(templateName.toString(), templateCategoryId)) {
                            inValid = false;
                        }
                        layoutAuthorizationDetails.put("inValid", inValid);
                        layoutAuthorizationDetails.put("unAuthorized", unAuthorized);
                        layoutAuthorizationDetails.put("rowIndex", rowIndex);
                        layoutAuthorizationDetails.put("templateName", templateName.toString());
                        // Returns at the first failing row, so later rows are not checked and at
                        // most one failure is reported per call.
                        return layoutAuthorizationDetails;
                    }
                }
                rowIndex++;
            }
            // Set only after every row passed; a failure is marked instead by the "unAuthorized"
            // and "rowIndex" keys.
            layoutAuthorizationDetails.put("isAllTemplatesAuthorized",true);
        }

        catch(Exception e)
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured while validating template names. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        return layoutAuthorizationDetails;
    }

    public static JSONObject isAuthorizedOUNames(int OUNameHeaderIndex, ArrayList<Vector> list, ArrayList ouList, String defaultDomainNamingContext) {

       // Default form: empty OU cells are checked like any other value, child OUs of a delegated
       // OU pass, and no per-action exclude map is used.
       return isAuthorizedOUNames(OUNameHeaderIndex,list,ouList,defaultDomainNamingContext,false,false,null);

    }

    public static JSONObject isAuthorizedOUNames(int OUNameHeaderIndex, ArrayList<Vector> list, ArrayList ouList, String defaultDomainNamingContext,boolean isExcludeChildOu) {

       // Same defaults, except that the caller chooses whether child OUs of a delegated OU pass.
       return isAuthorizedOUNames(OUNameHeaderIndex,list,ouList,defaultDomainNamingContext,false,isExcludeChildOu,null);

    }

    public static JSONObject isAuthorizedOUNames(int OUNameHeaderIndex, ArrayList<Vector> list, ArrayList ouList, String defaultDomainNamingContext,boolean isSkipEmptyOu,boolean isExcludeChildOu) {

       return isAuthorizedOUNames(OUNameHeaderIndex,list,ouList,defaultDomainNamingContext,isSkipEmptyOu,isExcludeChildOu,null);

    }


    public static JSONObject isAuthorizedOUNames(int OUNameHeaderIndex, ArrayList<Vector> list, ArrayList ouList,String defaultDomainNamingContext,boolean isSkipEmptyOu,boolean isExcludeChildOu,HashMap ouAndExcludeMap) {

        // Adds isRuleManagement false, so a failure reports the 1-based row position rather than a
        // value read from the row.
        return isAuthorizedOUNames(OUNameHeaderIndex,list,ouList,defaultDomainNamingContext,isSkipEmptyOu,isExcludeChildOu,ouAndExcludeMap,false);

    }

    /**
     * Returns the first row whose OU is not delegated, with "rowIndex" from column 1 in rule
     * management or the 1-based position otherwise. When ouAndExcludeMap has entries it overrides
     * ouList.
     */
    public static JSONObject isAuthorizedOUNames(int OUNameHeaderIndex, ArrayList<Vector> list, ArrayList ouList,String defaultDomainNamingContext,boolean isSkipEmptyOu,boolean isExcludeChildOu,HashMap ouAndExcludeMap,boolean isRuleManagement) {



        // Stays empty when an exception escapes the loop, so "isAllOusAuthorized" is then absent
        // rather than false.
        JSONObject OUNameAuthorizationDetails=new JSONObject();

        try {

            int rowIndex=1;

            for(Vector vector: list) {

                



                // A null OU cell throws on toString; the catch then returns the object with no
                // verdict.
                Object ouName = vector.get(OUNameHeaderIndex);

                String ouNameString = ouName.toString();

                // Without isSkipEmptyOu an empty OU is checked like any value and fails when
                // delegation is limited.
                if(isSkipEmptyOu && ouNameString.length() == 0){
                    rowIndex++;
                    continue;
                }

                boolean isPrentOUDelegated = false;

                // A non-empty exclude map replaces both ouList and isExcludeChildOu. Only an
                // absent or empty map falls back to isAuthorizedOU with the delegated OU list.
                if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){ 
                    isPrentOUDelegated = HelpdeskUtil.isAuthorizedObject(ouNameString, ouAndExcludeMap,true);
                }else{
                    isPrentOUDelegated = isAuthorizedOU(ouNameString, ouList, defaultDomainNamingContext,isExcludeChildOu);
                }   

                if(!isPrentOUDelegated) {
                    OUNameAuthorizationDetails.put("isAllOusAuthorized",false);
                    if(isRuleManagement){
                        // In rule management, the value in column 1 of the row identifies it
                        // instead of its position, so every row must carry that value there.
                        OUNameAuthorizationDetails.put("rowIndex",vector.get(1));
                    }
                    else{
                        OUNameAuthorizationDetails.put("rowIndex",rowIndex);
                    }
                    OUNameAuthorizationDetails.put("ouName",ouName.toString());
                    return OUNameAuthorizationDetails;

                }
                // Rows skipped as empty also advance the counter above, so the index always
                // matches the row's position.
                rowIndex++;
            }
            OUNameAuthorizationDetails.put("isAllOusAuthorized",true);

        }

        catch(Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking if it is authorized OU Names. Error message: "+e.getMessage());
            e.printStackTrace();
        }

        return OUNameAuthorizationDetails;

    }
    /**
     * Fails on the first group that is excluded, matched exactly (case-sensitive) or lying under
     * an excluded OU by DN suffix.
     */
    public static JSONObject isAuthorizedGroups(int memberOfHeaderIndex, ArrayList<Vector> list,HashMap exclduedGroupDetails) {


        // Holds a verdict only once the scan finishes or finds a failing group; an exception
        // leaves it without "isAllGroupsAuthorized".
        JSONObject groupAuthorizationDetails = new JSONObject();

        try {

            int rowIndex=1;
            for(Vector vector: list) {

                // A null member cell throws here; the catch logs it and returns the result built
                // so far.
                String value = vector.get(memberOfHeaderIndex).toString();
                // One cell may hold several group DNs. Each is checked on its own, and the first
                // excluded one ends the call.
                String[] multiValuesArray=FcLayoutUtil.getMultiValuesFromCSV(value);
                for (int i=0;i<multiValuesArray.length;i++) {

                    String groupDN=multiValuesArray[i];
                    // Strips runs of double quotes at either end only, so "\"CN=G,DC=x\"" becomes
                    // CN=G,DC=x while quotes inside the DN stay.
                    groupDN = groupDN.replaceAll("(^\"+)|(\"+$)", "");
                    // Missing "group" or "organizationalUnit" lists are allowed, because the loop
                    // conditions below test them for null before use.
                    ArrayList groupList = (ArrayList)exclduedGroupDetails.get("group");
                    ArrayList ouList = (ArrayList)exclduedGroupDetails.get("organizationalUnit");
                    
                    boolean isAuthorized = true;

                    for(int k=0;groupList != null && k < groupList.size();k++){
                        HashMap objectMap = (HashMap)groupList.get(k);
                        String dn = (String)objectMap.get("DISTINGUISHED_NAME");
                        if(dn.equals(groupDN)){
                            isAuthorized = false;
                            break;
                        }
                    }

                    for(int k=0;ouList != null && k < ouList.size();k++){
                        HashMap objectMap = (HashMap)ouList.get(k);
                        String dn = (String)objectMap.get("DISTINGUISHED_NAME");
                        // For example, CN=G,OU=Sales,DC=x ends with the excluded OU=Sales,DC=x and
                        // is rejected. A DN whose text differs from the excluded text only in
                        // letter case does not match.
                        if(groupDN.endsWith(dn)){
                            isAuthorized = false;
                            break;
                        }  
                    }

                    if(!isAuthorized) {
                        groupAuthorizationDetails.put("isAllGroupsAuthorized",false);
                        groupAuthorizationDetails.put("rowIndex",rowIndex);
                        groupAuthorizationDetails.put("groupName",groupDN);
                        return groupAuthorizationDetails;
                    }
                }
                // Advances once per row, not once per value, so the index names the row that held
                // the failing group.
                rowIndex++;
            }
            groupAuthorizationDetails.put("isAllGroupsAuthorized",true);

        }

        catch(Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking if it is authorized groups. Error message: "+e.getMessage());
            e.printStackTrace();
        }

        return groupAuthorizationDetails;

    }
    public static boolean isAuthorizedOU(String  ouNameString,ArrayList<String> ouList,String defaultDomainNamingContext) {

        // In this form, child OUs of a delegated OU count as delegated.
        return isAuthorizedOU(ouNameString,ouList,defaultDomainNamingContext,false);
    } 

    /**
     * True when the OU is delegated: with no delegated OUs, any OU whose name contains the domain
     * naming context; otherwise an exact match, or, unless child OUs are excluded, a delegated
     * ancestor. Comparison is lowercase.
     */
    public static boolean isAuthorizedOU(String  ouNameString,ArrayList<String> ouList,String defaultDomainNamingContext,boolean isExcludeChildOu) {

        // Stays false when anything throws, such as a remainder that LdapName cannot parse, so an
        // error gives a negative answer.
        boolean isPrentOUDelegated = false;

        try{

            // Both sides are lowercased, and the list is copied in lowercase below, so all checks
            // ignore letter case while the caller's list is left as given.
            ouNameString = ouNameString.toLowerCase();
            defaultDomainNamingContext = defaultDomainNamingContext.toLowerCase();
            ArrayList<String> ous=new ArrayList<String>();

            // Example: with no delegated OUs and the context dc=x,dc=com, the OU ou=a,dc=x,dc=com
            // contains the context and passes, while ou=a,dc=y,dc=com does not.
            if(ouList.size() == 0 ){

                int domainNameIndex = ouNameString.indexOf(defaultDomainNamingContext);

                if(domainNameIndex == -1){
                    isPrentOUDelegated = false;
                }else{
                    isPrentOUDelegated = true;    
                }

            }else{
                for(String str:ouList){
                    ous.add(str.toLowerCase());
                }
                // With isExcludeChildOu set, only an exact match passes, so ou=b,ou=a,dc=x fails
                // even when ou=a,dc=x is delegated.
                if(ous.contains(ouNameString) || isExcludeChildOu){
                    if(ous.contains(ouNameString)){
                       isPrentOUDelegated = true;
                    }else{
                        isPrentOUDelegated = false;
                    }
                }else{
                    // If the DN does not contain the naming context, no ancestor can be built and
                    // the result stays false.
                    int domainNameIndex = ouNameString.indexOf(defaultDomainNamingContext);

                    if(domainNameIndex != -1){
                        // Cuts the naming context and the comma before it, leaving only the OU
                        // part of the name.
                        ouNameString = ouNameString.substring(0,domainNameIndex-1);
                        // The remaining OU part is parsed so that its RDNs can be walked one at a
                        // time.
                        LdapName name = new LdapName(ouNameString);
                        List rdns = name.getRdns();
                        String parentOUName = "";
                        // LdapName lists RDNs from the rightmost, so ancestors are built from the
                        // domain outward: for "ou=c,ou=b,ou=a,dc=x" it tries "ou=a,dc=x" then
                        // "ou=b,ou=a,dc=x". The last RDN, the OU itself, is skipped since an exact
                        // match was already checked.
                        for(int index = 0 ; index < (rdns.size() - 1);index++){
                            Rdn rdn = (Rdn)rdns.get(index);
                            if(index == 0){
                                parentOUName = rdn.toString()+","+defaultDomainNamingContext;
                            }else{
                                parentOUName = rdn.toString()+","+parentOUName;
                            }

                            // The ancestors are built from RDNs that are already lowercase and
                            // from the lowercased context, so they compare directly with the
                            // lowercased list.
                            if(ous.contains(parentOUName)){
                                isPrentOUDelegated = true; 
                                break;
                            }

                        }                    
                    }    

                }

            }
        }catch(Exception e){

            sIMFLogger.log(Level.SEVERE, "Exception occured while checking if it is authorized OU. Error message: "+e.getMessage());
            e.printStackTrace();

        }

        return isPrentOUDelegated;
        
    }

    public static JSONObject isAuthorizedGroups(int memberOfHeaderIndex, ArrayList<Vector> list, Long loginId, String domainName, boolean isWorkFlowMode) {

       // Default form: the given helpdesk or workflow mode, no removal flags, no OU-based
       // delegation and no rule management.
       return isAuthorizedGroups(memberOfHeaderIndex,list,loginId,domainName,isWorkFlowMode,false,null,false,null);
    }
    public static JSONObject isAuthorizedGroups(int memberOfHeaderIndex, ArrayList<Vector> list, Long loginId, String domainName, boolean isWorkFlowMode,boolean isRemoveAttr) {

       return isAuthorizedGroups(memberOfHeaderIndex,list,loginId,domainName,isWorkFlowMode,isRemoveAttr,null,false,null);
    }

    public static JSONObject isAuthorizedGroups(int memberOfHeaderIndex, ArrayList<Vector> list, Long loginId, String domainName, boolean isWorkFlowMode,boolean isRemoveAttr,Long roleActionId,boolean isOuBasedDelegation,ADMPAuthObject authObject) {

        // Adds isRuleManagement false, so a failure reports the 1-based row position and the
        // Domain Users exception stays available.
        return isAuthorizedGroups(memberOfHeaderIndex,list,loginId,domainName,isWorkFlowMode,isRemoveAttr,roleActionId,isOuBasedDelegation,authObject,false);
    }

    /**
     * Checks every group DN in the column against the login's delegation; the first failing group
     * is reported. A row holding just "-" is skipped. The domain's Domain Users group may pass
     * even when not delegated, and is then removed from the cell.
     */
    public static JSONObject isAuthorizedGroups(int memberOfHeaderIndex, ArrayList<Vector> list, Long loginId, String domainName, boolean isWorkFlowMode,boolean isRemoveAttr,Long roleActionId,boolean isOuBasedDelegation,ADMPAuthObject authObject,boolean isRuleManagement) {

        JSONObject groupAuthorizationDetails = new JSONObject();
        // These tables cache the include and exclude lists and the authorized OU lists per domain,
        // for this call only.
        Hashtable includeGroupOUMap = new Hashtable();
        Hashtable excludeGroupOUMap = new Hashtable();
        Hashtable domainOUList = new Hashtable();

        try{ 

            int rowIndex=1;
            // Maps each domain name to the properties of its Domain Users group, filled lazily so
            // a domain that has such a group is looked up only once.
            Hashtable domainUsers = new Hashtable();

            Hashtable<String, Boolean> domainVsIsExcludeChildOU = new Hashtable<String, Boolean>();
            // Looked up with CommonUtil.ADMIN_LOGIN_ID rather than loginId. A null result is not
            // cached, so that domain is queried again when met later.
            Properties domainUsersGroup = GroupHandler.getDomainUsersGroupProps(domainName,CommonUtil.ADMIN_LOGIN_ID);
            if(domainUsersGroup != null) {
                domainUsers.put(domainName,domainUsersGroup);
            }
            // The domains the login may act on, taken from the workflow or helpdesk side by mode.
            // A group in any other domain fails at once below.
            ArrayList authorizedDomainList=new ArrayList();
            if(isWorkFlowMode){
                authorizedDomainList= WFRequesterUtil.getDomainNamesList(loginId);
            }else{
                authorizedDomainList = HDTDomainHandler.getDomainNamesList(loginId);
            }
             
            for(Vector vector: list) {

                String value = vector.get(memberOfHeaderIndex).toString();
                String[] multiValuesArray=FcLayoutUtil.getMultiValuesFromCSV(value);
                // A cell holding only "-" is skipped without any checks.
                if(multiValuesArray.length == 1 && multiValuesArray[0].equalsIgnoreCase("-"))
                {
                    continue;
                }
                for (int i=0;i<multiValuesArray.length;i++) {

                    String groupDN=multiValuesArray[i];
                    groupDN = groupDN.replaceAll("(^\"+)|(\"+$)", "");
                    // Each path below must set this to true explicitly; any path that does not
                    // leaves the group unauthorized.
                    boolean isAuthorized = false;

                    // On removal rows the literal true/false flags are not groups and are skipped.
                    if(isRemoveAttr && (groupDN.equalsIgnoreCase("true") || groupDN.equalsIgnoreCase("false"))){
                        continue;
                    }

                    // The domain is derived from the DN text itself, so it must equal an entry of
                    // authorizedDomainList exactly as that list returns it.
                    String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
                    // A group from a domain the login cannot reach fails at once, before any
                    // delegation lookup.
                    if(!authorizedDomainList.contains(groupDomain)){
                        groupAuthorizationDetails.put("isAllGroupsAuthorized",false);
                        if(isRuleManagement){
                            groupAuthorizationDetails.put("rowIndex",vector.get(1));
                        }
                        else{
                            groupAuthorizationDetails.put("rowIndex",rowIndex);
                        }
                        groupAuthorizationDetails.put("groupName",groupDN);
                        return groupAuthorizationDetails;
                    }
                    // Switches to the Domain Users group of the group's own domain, so the
                    // exception below compares against the right group.
                    domainUsersGroup = (Properties)domainUsers.get(groupDomain);

                    if(domainUsersGroup == null){
                        domainUsersGroup = GroupHandler.getDomainUsersGroupProps(groupDomain,CommonUtil.ADMIN_LOGIN_ID);
                        if(domainUsersGroup != null){
                            domainUsers.put(groupDomain,domainUsersGroup);
                        }
                    }

                    if(!isWorkFlowMode) {

                        Hashtable includeExcludeGroupOUMap = null; 

                        // OU-based delegation needs a non-null, non-zero role action; otherwise
                        // the login-wide include and exclude lists below are used.
                        if(isOuBasedDelegation && roleActionId != null && roleActionId != 0L){

                            // The map is declared null just above, so this lookup runs again for
                            // every group value.
                            if(includeExcludeGroupOUMap == null){
                                includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,groupDomain,roleActionId,isOuBasedDelegation,authObject);
                            }
                            // The action's delegated OUs and exclusions are passed along with the
                            // include and exclude lists, so the helper can weigh both.
                            HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, roleActionId,authObject);    
                            if(HelpdeskUtil.isAuthorizedGroup((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"),(ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"),ouAndExcludeMap,loginId,groupDN)){
                                isAuthorized = true; 
                            }

                        }else{

                            if(includeExcludeGroupOUMap == null){
                                includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,groupDomain);
                                // Stored per domain and read back on the next lines. The fetch
                                // itself still repeats for every value, because the local map
                                // starts null each time.
                                excludeGroupOUMap.put(groupDomain, (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));
                                includeGroupOUMap.put(groupDomain,(ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
                            }

                            // Exclusion is tested first, so an excluded group fails even when it
                            // is also included.
                            if(!HelpdeskUtil.isExcludedGroup(groupDN,(ArrayList)excludeGroupOUMap.get(groupDomain))){ 
                                if(HelpdeskUtil.isAuthorizedGroup(groupDN,(ArrayList)includeGroupOUMap.get(groupDomain))){ 
                                    isAuthorized = true; 
                                }
                            }    

                        }

                    }
                    else {
                        // The OU list is cached under domainName, not groupDomain, so groups of
                        // other domains are checked against the first domain's OUs.
                        if(domainOUList.get(domainName)==null){

                            domainOUList.put(domainName,HDTDomainHandler.getAuthorizedOUList(domainName,loginId,isWorkFlowMode));
                        }

                        // The child-OU flag is fetched once per group domain and reused for later
                        // groups of the same domain.
                        if(domainVsIsExcludeChildOU.get(groupDomain) == null){
                            domainVsIsExcludeChildOU.put(groupDomain,WFRequesterUtil.isExcludeChildOu(groupDomain,loginId));
                        }
                        boolean isExcludeChildOu = domainVsIsExcludeChildOU.get(groupDomain);
                        // Passes when the group's container is a delegated OU of domainName or,
                        // unless child OUs are excluded, lies under one.
                        if(isHDTAuthorized(groupDN,domainOUList,domainName,isExcludeChildOu)) {
                            isAuthorized = true;
                        }
                    }

                    

                    if(!isAuthorized) {

                        // In rule management the Domain Users exception does not apply.
                        if(isRuleManagement || (domainUsersGroup == null || !domainUsersGroup.getProperty("DISTINGUISHED_NAME").equalsIgnoreCase(groupDN))){

                            groupAuthorizationDetails.put("isAllGroupsAuthorized",false);
                            if(isRuleManagement){
                               groupAuthorizationDetails.put("rowIndex",vector.get(1)); 
                            }else{
                                groupAuthorizationDetails.put("rowIndex",rowIndex);
                            }
                            
                            groupAuthorizationDetails.put("groupName",groupDN);
                            return groupAuthorizationDetails;

                        }else { 
                            isAuthorized = true;//support to remove domain Users group from user. 
                            // The Domain Users DN is cut out of the cell text and ";;" collapsed,
                            // then the cell is replaced in the same row.
                            value = value.replace(domainUsersGroup.getProperty("DISTINGUISHED_NAME"), "");
                            value = value.replace(";;", "");
                            // Removing and re-adding at the same index keeps every other column in
                            // place. The remaining values of the cell are still checked from the
                            // array split earlier.
                            vector.remove(memberOfHeaderIndex);
                            vector.add(memberOfHeaderIndex, value);
                        }

                    }
                }
                rowIndex++;
            }
            // Reached only when every group in every row passed, either directly or through the
            // Domain Users exception.
            groupAuthorizationDetails.put("isAllGroupsAuthorized",true);

        }

        catch(Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking if it is authorized groups. Error message: "+e.getMessage());
            e.printStackTrace();
        }

        return groupAuthorizationDetails;

    }

    /**
     * Reports the first 1-based row whose account-expiry value fails validation; on an exception
     * the row being checked is reported as invalid.
     */
    public static JSONObject isAccountExpiresValid(int accountExpiresIndex, ArrayList<Vector> list, AdventNetResourceBundle rb, String formatType) {

        JSONObject accountExpValidationDetails = new JSONObject();
        // Kept outside the try so the catch can name the row that was being checked.
        int rowIndex = 1;

        try {
           
            for(Vector vector : list) {
             
                String value = vector.get(accountExpiresIndex).toString();

                if(value != null) {

                    // An empty message means the value passed. Any text counts as a failure, and
                    // the text itself is not returned to the caller.
                    String errMsg = FcValidation.doAccountExpiresvalidation(value,rb,formatType);
                    // A null message would throw here, and the catch then reports this row as
                    // invalid.
                    if(!errMsg.isEmpty()) {

                        accountExpValidationDetails.put("isAllValidValues", false); 
                        accountExpValidationDetails.put("rowIndex", rowIndex);
                        return accountExpValidationDetails;
                    }

                }
                rowIndex++;
            }
             accountExpValidationDetails.put("isAllValidValues", true);
        }

        catch(Exception e) {

            sIMFLogger.log(Level.SEVERE, "Exception occured while checking valid account expires value. Error message: "+e.getMessage());
            // Marks the call as failed on any exception, whereas most checks in this class leave
            // their object empty.
            accountExpValidationDetails.put("isAllValidValues", false); 
            accountExpValidationDetails.put("rowIndex", rowIndex);
            e.printStackTrace();
        }

        return accountExpValidationDetails;
    }


    /**
     * Checks one row's license cell: each entry is a SKU, optionally "tenant:sku", optionally
     * followed by service plans after commas. Unknown SKUs or plans give "isValidLicense" false; a
     * known one not delegated in full gives "isAuthorizedLicense" false. An empty cell is valid.
     */
    public static JSONObject isValidLicenseDetails(int licenseHeaderHeaderIndex, Vector vector, String domainName, HttpSession session, Long loginId, AdventNetResourceBundle rb){

        // Built up and returned at the first entry that fails; an exception sets "isValidLicense"
        // to false.
        JSONObject licenseDetails = new JSONObject();
        boolean isValid = true;
        boolean isAuthorized = true;

        try{

            // skuIdList holds every account SKU and skuIdvsPlans their plans, while
            // authorizedSkuIdvsPlans holds only the SKUs delegated to the login. All are keyed as
            // lowercase tenant:sku.
            ArrayList skuIdList = new ArrayList();
            Hashtable skuIdvsPlans = new Hashtable();
            String tenantName = "";
            Hashtable authorizedSkuIdvsPlans = new Hashtable();

            // The account properties come from the domain cache. Without "SKU_DETAILS" the lists
            // stay empty and the cell is rejected further down.
            Properties props= DomainInfoCache.getInstance().getO356AccountProperties(domainName);
            String skuId = "";
            String givenSkuId = "";
            // Within one entry this separates the SKU from its plans; the entries themselves are
            // split by getMultiValuesFromCSV.
            String licenseSeparator = ",";


            String value = vector.get(licenseHeaderHeaderIndex).toString();
            value = value.trim();
            // A blank cell passes before any SKU list is built.
            if(value.length() == 0){
               licenseDetails.put("isValidLicense",true);
                return licenseDetails;
            }
            String[] multiValuesArray=FcLayoutUtil.getMultiValuesFromCSV(value); 
            // The tenant is first taken from the text before the last ":" of the first entry, then
            // replaced by the tenant of delegated and account SKUs.
            tenantName = multiValuesArray[0].contains(":") ? multiValuesArray[0].substring(0, multiValuesArray[0].lastIndexOf(":")) : multiValuesArray[0];
            

            if(!props.isEmpty() && props.containsKey("SKU_DETAILS")) {

                JSONArray accountSKUDetailsList = (JSONArray)props.get("SKU_DETAILS");
                Long waadDomainId = (Long)props.get("WAAD_DOMAIN_ID");
                JSONArray authorizedLicenseList = new JSONArray();
                // Narrows the account SKU list to the SKUs the login has been delegated, each with
                // its own service plans.
                authorizedLicenseList = HelpdeskUtil.getDelegatedAccountSKUDetailsList(accountSKUDetailsList,waadDomainId.longValue(),loginId,rb);

                for(int ind1=0;ind1<authorizedLicenseList.length();ind1++){

                    JSONObject accountSKUDet = (JSONObject)authorizedLicenseList.get(ind1);
                    skuId = ((String)accountSKUDet.get("ACCOUNT_SKU_ID")).toLowerCase();
                    // A delegated SKU written as tenant:sku replaces the tenant guessed from the
                    // given value.
                    if(skuId.indexOf(":") != -1){
                        tenantName = skuId.substring(0,skuId.lastIndexOf(":"));
                    }
                
                    JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
                    ArrayList planList = new ArrayList();
                    for(int ind2=0;ind2<servPlanList.length();ind2++){
                        JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
                        String servicePlan =  (String)servPlanDet.get("SERVICE_NAME");
                        // Plans are lowercased so they compare with the lowercased entries taken
                        // from the cell.
                        planList.add(servicePlan.toLowerCase());
                    }
                    // SKU ids without a tenant are prefixed so they can be compared with given
                    // values like "tenant:sku".
                    if(skuId.lastIndexOf(":") == -1 && !tenantName.equals("")){
                        skuId = tenantName+":"+skuId;
                    }    
                    authorizedSkuIdvsPlans.put(skuId,planList);   
                }

                // Every account SKU is recorded, delegated or not, so that a known but undelegated
                // SKU can be told apart from an unknown one.
                for(int ind1=0;ind1<accountSKUDetailsList.length();ind1++){

                    JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(ind1);
                    skuId = ((String)accountSKUDet.get("ACCOUNT_SKU_ID")).toLowerCase();
                    if(tenantName.equals("") && skuId.lastIndexOf(":") > -1){
                        tenantName = skuId.substring(0,skuId.lastIndexOf(":"));
                    }
                    if(skuId.lastIndexOf(":") == -1 && !tenantName.equals("")){
                        skuId = tenantName+":"+skuId;                        
                    }    
                    // skuIdList alone decides validity; authorization is decided separately from
                    // authorizedSkuIdvsPlans.
                    skuIdList.add(skuId);
                
                    JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
                    ArrayList planList = new ArrayList();
                    for(int ind2=0;ind2<servPlanList.length();ind2++){
                        JSONObject servPlanDet = (JSONObject)servPlanList.get(ind2);
                        String servicePlan =  (String)servPlanDet.get("SERVICE_NAME");
                        planList.add(servicePlan.toLowerCase());
                    }
                    skuIdvsPlans.put(skuId,planList);
                }

                
                
            }   

            // With no SKUs or no tenant nothing can be matched, so the cell is rejected as an
            // empty SKU list.
            if(skuIdList.isEmpty() || tenantName.equals("") ){
                licenseDetails.put("isValidLicense",false);
                licenseDetails.put("isEmptySkuList",true); 
                return licenseDetails;
            }
            
            for(int i=0;i<multiValuesArray.length;i++){


                String licenseVal = multiValuesArray[i];
                licenseVal = licenseVal.replaceAll("(^\"+)|(\"+$)", "");
                String license = licenseVal.trim();
                // The lowercased copy is used for matching, while license keeps the original text
                // for the error report.
                licenseVal = licenseVal.trim().toLowerCase();
                
                if(licenseVal.equals("")){
                    continue;
                }
                // A comma means plans follow the SKU. For tenant:skua,planx,plany the SKU is
                // tenant:skua and the plans are planx and plany.
                int lastIndex = licenseVal.lastIndexOf(licenseSeparator);
                if(lastIndex == -1){
                    givenSkuId = licenseVal;
                    // A bare SKU gets the tenant prefix so it matches the prefixed keys built
                    // above.
                    if(givenSkuId.indexOf(":") == -1){
                        givenSkuId = tenantName+":"+givenSkuId;
                    }
                    if(!skuIdList.contains(givenSkuId)){ 
                        isValid = false;
                    }
                    
                    // Either list is null when the SKU is unknown or not delegated, and both cases
                    // make the entry unauthorized below.
                    ArrayList planList = (ArrayList)skuIdvsPlans.get(givenSkuId);
                    ArrayList authorizedPlanList = (ArrayList)authorizedSkuIdvsPlans.get(givenSkuId);

                    // A SKU given without plans counts as authorized only if every plan of it is
                    // delegated, judged by equal plan counts.
                    if(authorizedPlanList == null || planList== null || authorizedPlanList.size() != planList.size()){
                        isAuthorized = false;
                    }

                }else{

                    String[] multiValuesArray1=licenseVal.split(licenseSeparator);
                    givenSkuId = multiValuesArray1[0].trim();
                    if(givenSkuId.indexOf(":") == -1){
                        givenSkuId = tenantName+":"+givenSkuId;
                    }
                    ArrayList planList = (ArrayList)skuIdvsPlans.get(givenSkuId);
                    ArrayList authorizedPlanList = (ArrayList)authorizedSkuIdvsPlans.get(givenSkuId);

                    // A SKU with no delegated entry is unauthorized, whatever plans are listed
                    // after it.
                    if(authorizedPlanList == null){
                        isAuthorized = false;
                    }
                    

                    // Plans are checked only for a known SKU; an unknown SKU is invalid without
                    // looking at its plans.
                    if(skuIdList.contains(givenSkuId) && planList != null){

                        for(int k=1;k<multiValuesArray1.length;k++){
                            String s = multiValuesArray1[k];
                            // Plan names of a single character are ignored.
                            if(s != null && s.length() > 1){
                                // The whole entry was lowercased earlier, so plan names compare
                                // directly with the lowercased plan lists.
                                if(!planList.contains(s.trim())){
                                    isValid = false;
                                }
                                if(authorizedPlanList != null && !authorizedPlanList.contains(s.trim())){
                                    isAuthorized = false;
                                }
                            }
                        }
                    }else{
                        isValid = false;    
                    }
                    
                }

                // Validity outranks authorization: an entry that is both unknown and undelegated
                // is reported as invalid.
                if(!isValid){
                   licenseDetails.put("isValidLicense",false);
                   licenseDetails.put("licenseVal",license);
                   return licenseDetails;               
                }
                else if(!isAuthorized){
                   licenseDetails.put("isValidLicense",true);
                   licenseDetails.put("isAuthorizedLicense",isAuthorized);
                   licenseDetails.put("licenseVal",license); 
                   return licenseDetails;
                }

            }

            // Reached only when every non-empty entry named a known SKU and plans that are fully
            // delegated.
            licenseDetails.put("isValidLicense",true);
           

        }catch(Exception e){

            sIMFLogger.log(Level.SEVERE, "Exception occured while if it is valid license details. Error message: "+e.getMessage());
            licenseDetails.put("isValidLicense",false);
            e.printStackTrace();    

        }

        
        return licenseDetails;
   }  

   /**
    * True when every group listed in the cell is returned as authorized; an empty cell passes.
    */
   public static boolean isAuthorizedGroups(int groupMemHeaderIndex ,Vector vector,String domainName, HttpSession session, Long loginId, AdventNetResourceBundle rb){

        // A null cell throws here. This method has no catch, so the exception reaches the caller.
        String value = vector.get(groupMemHeaderIndex).toString();
        value = value.trim();
        if(value.isEmpty()){
            return true;
        }
        String[] multiValuesArray=FcLayoutUtil.getMultiValuesFromCSV(value); 
        ArrayList<String> authorizedGroups = FcO365MemberOf.authorizedGroups(multiValuesArray,loginId,domainName);
        // Passes only when the returned list is as long as the input array, so one group missing
        // from the result fails the whole cell.
        return authorizedGroups.size() == multiValuesArray.length ;

   } 

    public static JSONObject isAuthorizedMember(int memberHeaderIndex, ArrayList<Vector> list, ADMPAuthObject authObject, boolean isWorkFlowMode, Long loginId) {

        // Default form: no OU-based delegation and no role action, so group-type members are
        // judged by the login-wide include and exclude lists.
        return isAuthorizedMember(memberHeaderIndex,list,authObject,isWorkFlowMode,loginId,false,null);
    }

    public static JSONObject isAuthorizedMember(int memberHeaderIndex, ArrayList<Vector> list, ADMPAuthObject authObject, boolean isWorkFlowMode, Long loginId, boolean isOuBasedDelegation, Long roleActionId) {

        // Adds isRuleManagement false, so a failure reports the 1-based row position.
        return isAuthorizedMember(memberHeaderIndex,list,authObject,isWorkFlowMode,loginId,isOuBasedDelegation,roleActionId,false);
    }

    /**
     * Checks every DN in the member column. Security principals with SID identifier 2, outside
     * workflow mode, are judged by group include/exclude rules; others by delegated OUs. The first
     * failing DN is reported.
     */
    public static JSONObject isAuthorizedMember(int memberHeaderIndex, ArrayList<Vector> list, ADMPAuthObject authObject, boolean isWorkFlowMode, Long loginId, boolean isOuBasedDelegation, Long roleActionId,boolean isRuleManagement) {

        JSONObject memberAuthorizationDetails = new JSONObject();

        String distinguishedName="";
        int rowIndex=1;
        // Per-call caches keyed by domain, filled when a member of each domain is first met.
        Hashtable includeGroupOUMap = new Hashtable();
        Hashtable excludeGroupOUMap = new Hashtable();
        Hashtable domainOUList = new Hashtable();
        Hashtable<String, Boolean> domainVsIsExcludeChildOU = new Hashtable<String, Boolean>();
        // Reassigned for each DN; it stays null when no known domain holds that DN.
        String domainName = "";

        try {

            for (Vector vector: list) {

                boolean isAuthorized=false;

                String value=vector.get(memberHeaderIndex).toString();

                String[] multiValuesArray=FcLayoutUtil.getMultiValuesFromCSV(value);
                for (int i=0;i<multiValuesArray.length;i++) {

                    // Reset for every DN, so a passing member cannot carry its result over to the
                    // next one.
                    isAuthorized=false;
                    distinguishedName=multiValuesArray[i];
                    distinguishedName = distinguishedName.replaceAll("(^\"+)|(\"+$)", "");

                    // With an auth object outside workflow mode, domains come from the auth
                    // object; otherwise they come from the domains configured for the login.
                    if(authObject != null && !isWorkFlowMode){

                        // With an auth object the login id is taken from it and replaces the
                        // passed loginId for the rest of the call.
                        domainName = getDomainNameForGroupDN(distinguishedName,authObject);
                        loginId = authObject.getLoginId();
                    

                    }else{

                        domainName = getDomainNameForDN(distinguishedName,loginId,isWorkFlowMode);
                    }

                    Integer sidIdentifier = null;

                    // A DN whose domain cannot be found stays unauthorized and fails the row.
                    if(domainName != null){

                        // The identifier read for the DN decides which of the two rule sets below
                        // applies.
                        sidIdentifier = UserMgmtUtil.getSIDIdentifierFromDN(domainName, distinguishedName);
                        if(sidIdentifier != null && sidIdentifier == 2 && !isWorkFlowMode){
                            Hashtable includeExcludeGroupOUMap = null; 
                            // Same OU-based condition as in isAuthorizedGroups: OU-based
                            // delegation is on and the role action is non-null and non-zero.
                            if(isOuBasedDelegation && roleActionId != null && roleActionId != 0L){

                                if(includeExcludeGroupOUMap == null){
                                   includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,domainName,roleActionId,isOuBasedDelegation,authObject);
                                }
                                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId,authObject);  
                                // The helper's answer is taken as it is here, unlike the branch
                                // below, which tests exclusion on its own first.
                                isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"),(ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"),ouAndExcludeMap,loginId,distinguishedName);                  
                            }else{

                                if(includeExcludeGroupOUMap == null){
                                    includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,domainName);
                                    excludeGroupOUMap.put(domainName, (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));
                                    includeGroupOUMap.put(domainName,(ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
                                }
                                // Exclusion first and then inclusion, as for groups in
                                // isAuthorizedGroups.
                                if(!HelpdeskUtil.isExcludedGroup(distinguishedName,(ArrayList)excludeGroupOUMap.get(domainName))){ 
                                    if(HelpdeskUtil.isAuthorizedGroup(distinguishedName,(ArrayList)includeGroupOUMap.get(domainName))){ 
                                        isAuthorized = true; 
                                    }
                                }
                            }
                             
                        } else {

                            // The OU list and the exclude-child flag are cached for this domain
                            // even when OU-based delegation means they are not consulted for this
                            // member.
                            if(domainOUList.get(domainName) == null){
                                domainOUList.put(domainName,HDTDomainHandler.getAuthorizedOUList(domainName,loginId,isWorkFlowMode));
                            }
                            if(domainVsIsExcludeChildOU.get(domainName) == null){
                                domainVsIsExcludeChildOU.put(domainName,WFRequesterUtil.isExcludeChildOu(domainName,loginId));
                            }
                            boolean isExcludeChildOu = domainVsIsExcludeChildOU.get(domainName);
                            if(isOuBasedDelegation && roleActionId != null && roleActionId != 0L){

                                // In this case the action's OU and exclude map decides on its own.
                                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId,authObject); 
                                if(HelpdeskUtil.isAuthorizedObject(distinguishedName,ouAndExcludeMap)){
                                   isAuthorized = true; 
                                }

                            }else{

                                // Otherwise the member passes when its container is a delegated OU
                                // or, unless child OUs are excluded, lies under one.
                                if(isHDTAuthorized(distinguishedName,domainOUList,domainName,isExcludeChildOu)){
                                   isAuthorized=true; 
                                }
                            }
                        }
}

                    // A member whose domain was not found also lands here, because isAuthorized
                    // stayed false.
                    if(!isAuthorized){
                        memberAuthorizationDetails.put("isAllMembersAuthorized",false);
                        if(isRuleManagement){
                            memberAuthorizationDetails.put("rowIndex",vector.get(1));
                        }
                        else{
                            memberAuthorizationDetails.put("rowIndex",rowIndex);
                        }
                        
                        memberAuthorizationDetails.put("memberName",distinguishedName);
                        return memberAuthorizationDetails;
                    }

                }
                // Counts rows, not values, so the index names the row holding the failing member.
                rowIndex++;
            }
            memberAuthorizationDetails.put("isAllMembersAuthorized",true);



        }
        catch(Exception e) {

            sIMFLogger.log(Level.SEVERE, "Exception occured while checking if it is authorized member. Error message: "+e.getMessage());
            e.printStackTrace();

        }

        return memberAuthorizationDetails;

    }

    /**
     * Checks that every non-empty cell in the column is the DN of a user or group in the domain,
     * ignoring case. On success returns DN-to-GUID maps split by object class.
     */
    public static JSONObject isValidUserorGroup(int managerHeaderIndex, ArrayList<Vector> list,String domainName) throws Exception {

        JSONObject validationDetails = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;

        try {

            // Each non-empty cell is taken whole as a single DN; cells are not split into several
            // values here.
            ArrayList<String> DnArrayList = new ArrayList<>();

            for (Vector vector : list) {

                String value = vector.get(managerHeaderIndex).toString();

                if (!value.equalsIgnoreCase("")) {

                    DnArrayList.add(value);
                }

            }

            String[] DnArray = new String[DnArrayList.size()];
            DnArray = DnArrayList.toArray(DnArray);

            // One query over the user and group tables, limited to the given domain; see
            // getQueryForObjectDetails.
            String query = getQueryForObjectDetails(DnArray,domainName,new ArrayList<>(Arrays.asList("users", "groups")));

            RelationalAPI relAPI = RelationalAPI.getInstance();
            // The connection and data set are closed in the finally block, whether the check
            // passes, fails or throws.
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);

            ArrayList<String> DBDns = new ArrayList<>();

            Hashtable<String,String> userDnToGuid = new Hashtable<String,String>();
            Hashtable<String,String> groupDnToGuid = new Hashtable<String,String>();

            // Entries not of class "user" all go to the group map, keyed by the DN as stored.
            while(dataSet.next()){

               // DNs are lowercased for the membership test, while the maps below keep each DN as
               // stored.
               DBDns.add(dataSet.getString("DN").toLowerCase());
               if(dataSet.getString("OBJECT_CLASS").equalsIgnoreCase("user"))
               {
                  userDnToGuid.put(dataSet.getString("DN"), dataSet.getString("GUID"));
               }
               else
               {
                  groupDnToGuid.put(dataSet.getString("DN"), dataSet.getString("GUID"));
               }

            }

            // Counts every row, including the empty rows skipped below, so the index matches the
            // row's position.
            Integer rowIndex = 1;

            for(Vector vector: list) {

                String value = vector.get(managerHeaderIndex).toString().toLowerCase();

                if(value.equalsIgnoreCase("")) {
                    rowIndex++;
                    continue;

                }
                else
                {
                    // The cell was lowercased above, so a DN that differs only in letter case
                    // still passes.
                    if(!DBDns.contains(value)) {

                      validationDetails.put("isAllDnsAreValid", false);
                      validationDetails.put("rowIndex", rowIndex);
                      validationDetails.put("DnName", vector.get(managerHeaderIndex).toString());
                      return validationDetails;
                    }

                }
                rowIndex++;

             }
             validationDetails.put("isAllDnsAreValid", true);
             // Returned only on success; the maps hold the DN-to-GUID pairs found for all the
             // non-empty cells.
             validationDetails.put("userDetails", userDnToGuid);
             validationDetails.put("groupDetails", groupDnToGuid);
             
        }

        catch(Exception ex) {

           // Any exception, including one raised while building or running the query, is only
           // printed. The object is then returned without "isAllDnsAreValid".
           ex.printStackTrace();
        }
        finally
        {
           DBUtil.closeDataSetAndConnection(dataSet, connection);
        }


        return validationDetails;

    }

    /**
     * Walks each DN in the column; a value with no derivable domain is replaced by "-" for the
     * whole cell and skipped.
     */
    public static JSONObject isAuthorizedUser(int userHeaderIndex, ArrayList<Vector> list, ADMPAuthObject authObject, Hashtable domainOUList,boolean isWorkFlowMode, Long loginId){

       // Default form: no per-action OU and exclude map, so the delegated OU lists decide.
       return isAuthorizedUser(userHeaderIndex,list,authObject,domainOUList,isWorkFlowMode,loginId,null);

    }     

    public static JSONObject isAuthorizedUser(int userHeaderIndex, ArrayList<Vector> list, ADMPAuthObject authObject, Hashtable domainOUList,boolean isWorkFlowMode, Long loginId,HashMap ouAndExcludeMap){
     
       // Adds isRuleManagement false, so a failure reports the 1-based row position.
       return isAuthorizedUser(userHeaderIndex,list,authObject,domainOUList,isWorkFlowMode, loginId,ouAndExcludeMap,false);
    }

    public static JSONObject isAuthorizedUser(int userHeaderIndex, ArrayList<Vector> list, ADMPAuthObject authObject, Hashtable domainOUList,boolean isWorkFlowMode, Long loginId,HashMap ouAndExcludeMap,boolean isRuleManagement){

        JSONObject userAuthorizationDetails=new JSONObject();

        try {

            int rowIndex=1;
            String domainName = "";
            Hashtable<String, Boolean> domainVsIsExcludeChildOU = new Hashtable<String, Boolean>();
            // The domains the login may act on, taken from the workflow or helpdesk side by mode.
            ArrayList authorizedDomainList=new ArrayList();
            if(isWorkFlowMode){
                authorizedDomainList= WFRequesterUtil.getDomainNamesList(loginId);
            }else{
                authorizedDomainList = HDTDomainHandler.getDomainNamesList(loginId);
            }
            for (Vector vector: list) {

                String value=vector.get(userHeaderIndex).toString();

                String[] multiValuesArray=FcLayoutUtil.getMultiValuesFromCSV(value);
                for(int i=0;i<multiValuesArray.length;i++) {

                    String userDN=multiValuesArray[i];
                    userDN = userDN.replaceAll("(^\"+)|(\"+$)", "");

                    // The domain comes from the DN text. A DN from which no domain can be derived
                    // is blanked below instead of failing.
                    domainName = DomainUtil.getDomainNamefromDN(userDN);
                   
                    boolean isAuthorized = false; 

                    if(domainName != null && !domainName.equalsIgnoreCase("")){

                        // A DN from a domain the login cannot reach fails at once, before any OU
                        // check.
                        if(!authorizedDomainList.contains(domainName)){

                           userAuthorizationDetails.put("isAllUsersAuthorized",false);
                            if(isRuleManagement){
                                userAuthorizationDetails.put("rowIndex",vector.get(1));
                            }
                            else{
                                userAuthorizationDetails.put("rowIndex",rowIndex);
                            }
                            userAuthorizationDetails.put("userName",userDN);
                            return userAuthorizationDetails;
                        }
                    }
                    else {
                        // The whole cell is overwritten even when only one of several values lacks
                        // a domain.
                        vector.set(userHeaderIndex, "-");
                        // Only this value is skipped; the other values of the cell, from the array
                        // split above, are still checked.
                        continue;
                    }
                    // domainOUList is a cache owned by the caller and filled here per domain, so
                    // repeated calls reuse it.
                    if(domainOUList.get(domainName)==null){
                        domainOUList.put(domainName,HDTDomainHandler.getAuthorizedOUList(domainName,loginId,isWorkFlowMode));
                    }
                    boolean isExcludeChildOu = false;
                    if(!isWorkFlowMode){
                        // Outside workflow mode child OUs always count as delegated.
                        isExcludeChildOu = false;
                    }else{
                        if(domainVsIsExcludeChildOU.get(domainName) == null){
                            domainVsIsExcludeChildOU.put(domainName,WFRequesterUtil.isExcludeChildOu(domainName,loginId));
                        }
                        isExcludeChildOu = domainVsIsExcludeChildOU.get(domainName);
                    }
                    boolean isHdtAuthorizedUser = false;
                    // When given, the exclude map decides on its own, although domainOUList is
                    // still filled above for the domain.
                    if(ouAndExcludeMap != null){
                       isHdtAuthorizedUser = HelpdeskUtil.isAuthorizedObject(userDN,ouAndExcludeMap);
                    }else{                          
                        // Otherwise the delegated OUs decide, with child OUs allowed outside
                        // workflow mode as set above.
                        isHdtAuthorizedUser = isHDTAuthorized(userDN,domainOUList,domainName,isExcludeChildOu);
                    }
                    if(!isHdtAuthorizedUser) {

                        userAuthorizationDetails.put("isAllUsersAuthorized",false);
                        if(isRuleManagement){
                            userAuthorizationDetails.put("rowIndex",vector.get(1));
                        }
                        else{
                            userAuthorizationDetails.put("rowIndex",rowIndex);
                        }
                        userAuthorizationDetails.put("userName",userDN);
                        return userAuthorizationDetails;

                    }

                }

                // Counts rows, not values, so the index names the row holding the failing user.
                rowIndex++;

            }

            userAuthorizationDetails.put("isAllUsersAuthorized",true);

        }

        catch(Exception e) {

            sIMFLogger.log(Level.SEVERE, "Exception occured while checking if it is authorized user. Error message: "+e.getMessage());
            e.printStackTrace();

        }

        return userAuthorizationDetails;

    }

    /**
     * True when the container of ldapValue lies in or, unless isExcludeChildOU, under a delegated
     * OU of the domain. An empty OU list means the whole domain is delegated; a missing entry for
     * the domain throws.
     */
    public static  boolean isHDTAuthorized(String ldapValue, Hashtable domainOUList, String domainName,boolean isExcludeChildOU)

    {

       // A null or blank value never passes, whatever the OU list holds.
       if(ldapValue == null|| ldapValue.trim().equals(""))
       {
          return false;
       }
       ArrayList ouList =(ArrayList)domainOUList.get(domainName);
       // A non-empty list is searched for an OU that holds the value's container; an empty list
       // lets every value pass.
       if(!ouList.isEmpty())
       {
          for(int i =0; i<ouList.size();i++)
          {

             String ouListDN = ((String)ouList.get(i)).toLowerCase();
             String ldapValueOuName = (StrUtil.getContainerDNFromDN(ldapValue)).toLowerCase();

             // Suffix matching is plain text: "ou=b,ou=a,dc=x" ends with "ou=a,dc=x" and so
             // passes.
             if((!isExcludeChildOU && ldapValueOuName.endsWith(ouListDN)) || (isExcludeChildOU && ldapValueOuName.equals(ouListDN)) )
             {
                return true;
             }
          }
       }
       else
       {
          return true;
       }
       return false;

     }

   
   /**
    * Splits included or excluded groups and OUs by the domain of the auth object they belong to. A
    * domain whose naming context fails to parse gets empty lists.
    */
   private static Hashtable<String,HashMap> getDomainIncludeExcludeGroupDetails(ADMPAuthObject authObject,HashMap groupDetails){

        
        Hashtable<String,HashMap> domainIncludeExcludeGroupDetails = new Hashtable<String,HashMap>();

        // The auth object's domains and their naming contexts decide which domain each DN belongs
        // to.
        Hashtable domainOUs = authObject.getDomainAndOUs();

        ArrayList domainsList = (ArrayList) domainOUs.get("domainList");

        // A missing domain list gives an empty table without any error.
        for(int count = 0; domainsList != null && count < domainsList.size(); count++){
            ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
            ArrayList<HashMap<String, String>> ous = new ArrayList<HashMap<String, String>>();
            Properties domainProp = (Properties) domainsList.get(count);

            String defaultNamingContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
            String domain = domainProp.getProperty("DOMAIN_NAME");
            LdapName domainLdapName = null;

            try{

                domainLdapName = new LdapName(defaultNamingContext);

                ArrayList ouList = (ArrayList)groupDetails.get("organizationalUnit");

                ArrayList groupList = (ArrayList)groupDetails.get("group");

                for(int k=0;groupList != null && k <groupList.size();k++){

                    HashMap objectMap = (HashMap)groupList.get(k);
                    String dn = ((String)objectMap.get("DISTINGUISHED_NAME"));
                    // A DN is assigned to a domain when it lies under that domain's naming
                    // context.
                    if(DirectoryObjectUtil.isDomainObjectDN(domainLdapName,dn)){
                      groups.add(objectMap);
                   }
                }

                for(int k=0;ouList != null && k <ouList.size();k++){

                   HashMap objectMap = (HashMap)ouList.get(k);
                   String dn = ((String)objectMap.get("DISTINGUISHED_NAME"));
                   if(DirectoryObjectUtil.isDomainObjectDN(domainLdapName,dn)){

                      ous.add(objectMap);    
                   }

                }

            } catch(Exception ex) {

                sIMFLogger.log(Level.SEVERE, "Exception occured while getting Domain Include Exclude Group details. Error message: "+ex.getMessage());
                ex.printStackTrace();
            }

            HashMap domainGroupProps = new HashMap();
            domainGroupProps.put("organizationalUnit", ous);
            domainGroupProps.put("group", groups);
            // Keyed by domain name, so two entries with the same name leave only the last one.
            domainIncludeExcludeGroupDetails.put(domain,domainGroupProps);
        }

        return domainIncludeExcludeGroupDetails;
    }

    /**
     * True only when all four lists are empty; a missing list throws.
     */
    private static boolean isEmptyIncludeExclude(HashMap includedGroups,HashMap excludedGroups){

       // Any non-empty list means rules exist. All four lists must be present, or the
       // cast-and-size call throws to the caller.
       if(((ArrayList)excludedGroups.get("organizationalUnit")).size() >0 ){
           return false;
       }
       if(((ArrayList)excludedGroups.get("group")).size() >0 ){
           return false;
       }
       if(((ArrayList)includedGroups.get("organizationalUnit")).size() >0 ){
           return false;
       }
       if(((ArrayList)includedGroups.get("group")).size() >0 ){
           return false;
       }
       return true;
    }

    /**
     * Domain name of the first domain in the auth object whose naming context holds the DN, or
     * null.
     */
    private static  String getDomainNameForGroupDN(String groupDN,ADMPAuthObject authObject){

        try{

            Hashtable domainOUs = authObject.getDomainAndOUs();
            ArrayList domainsList = (ArrayList)domainOUs.get("domainList");

            // The first domain in list order that holds the DN wins. A naming context that fails
            // to parse ends the search with null, even if a later domain would match.
            for(int count=0; count<domainsList.size(); count++) {

                Properties domainProp = (Properties)domainsList.get(count);

                String defaultNamingContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
                String domain = domainProp.getProperty("DOMAIN_NAME");

                LdapName domainLdapName = new LdapName(defaultNamingContext);
                if(DirectoryObjectUtil.isDomainObjectDN(domainLdapName,groupDN)){
                    return domain;
                }

            }

        }catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting Domain Name for Group Distinguished Name. Error message: "+e.getMessage());
            e.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * As above but over the domains the login can reach in helpdesk or workflow mode; null when
     * none holds the DN or on error.
     */
    private static  String getDomainNameForDN(String objectDN,Long loginId,boolean isWorkFlowMode){

        try{

            ArrayList domainList = new ArrayList();

            if(!isWorkFlowMode){

               // Helpdesk mode uses the login's configured domain list, while workflow mode builds
               // the same properties from the workflow domain names.
               domainList = HDTDomainHandler.getConfiguredList(loginId);

            }else{

                ArrayList domainNameList =  WFRequesterUtil.getDomainNamesList(loginId);

                for(int i=0;i<domainNameList.size();i++){

                    domainList.add(DomainUtil.getDomainProperties((String)domainNameList.get(i)));

                 }
            }

            // The first match in list order wins, as in getDomainNameForGroupDN.
            for(int i=0;i<domainList.size(); i++){

                Properties prop = (Properties)domainList.get(i);
                String domainNamingContext = (String) prop.get("DEFAULT_NAMING_CONTEXT");
                String domainName = (String) prop.get("DOMAIN_NAME");

                LdapName domainLdapName = new LdapName(domainNamingContext);
                if(DirectoryObjectUtil.isDomainObjectDN(domainLdapName,objectDN)){
                    return domainName;
                }
            }
        }
        catch(Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting Domain Name for Distinguished Name. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A group passes when not excluded and, if any include rules exist, included; the Domain Users
     * group always passes.
     */
    private static  boolean isAuthorizedIncludeExcludeGroup(String groupDN,HashMap includedGroupDetails,HashMap excludedGroupDetails,Properties domainUsersGroup){

        // Example: with no include entries, a group not matched by the exclusions passes; with any
        // include entry, it must also match one of them.
        boolean isAuthorized = !matches(groupDN,excludedGroupDetails);

        if(isAuthorized){

            ArrayList groupList = (ArrayList)includedGroupDetails.get("group");
            ArrayList ouList = (ArrayList)includedGroupDetails.get("organizationalUnit");

            // Both include lists must be present. A missing one throws to the caller, since this
            // method has no catch.
            if(!ouList.isEmpty() || !groupList.isEmpty()){

                isAuthorized = matches(groupDN,includedGroupDetails);
            }

        }

        // The Domain Users group passes even when it is excluded or not included.
        if(!isAuthorized && domainUsersGroup != null && domainUsersGroup.getProperty("DISTINGUISHED_NAME").equalsIgnoreCase(groupDN)){
            isAuthorized = true;
        }

        return isAuthorized;
    }

    /**
     * True when the group's domain delegates no OUs or it lies in a delegated OU, or it is the
     * Domain Users group; empty or null DN is false.
     */
    private static  boolean isGroupFromAuthorizedOU(String groupDN,ADMPAuthObject authObject,boolean isWorkFlowMode,Properties domainUsersGroup){

        if(groupDN == null || groupDN.trim().equals("")){
            return false;
        }

        boolean isAuthorized = false;

        try{

            Hashtable domainOUs = authObject.getDomainAndOUs();

            ArrayList domainsList = (ArrayList) domainOUs.get("domainList");

            for(int count=0; count<domainsList.size(); count++) {

                Properties domainProp = (Properties)domainsList.get(count);

                String defaultNamingContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
                String domain = domainProp.getProperty("DOMAIN_NAME");

                LdapName domainLdapName = new LdapName(defaultNamingContext);
                if(DirectoryObjectUtil.isDomainObjectDN(domainLdapName,groupDN)){

                   ArrayList<String> ouList = null;

                   // The OU source depends on the mode: workflow OUs or helpdesk OUs for the auth
                   // object's login.
                   if(isWorkFlowMode){ 

                       ouList = WFRequesterUtil.getOUListDN(domain,authObject.getLoginId());
                   }else{
                       ouList = HelpdeskUtil.getOUList(domain,authObject.getLoginId());
                   }

                   String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domain);

                   // No delegated OUs means the whole domain is delegated, so the group passes at
                   // once.
                   if(ouList == null || ouList.size() == 0){
                         isAuthorized = true;
                         break;
                   }else{

                      // Child OUs of delegated OUs count here, because the three-argument
                      // isAuthorizedOU is used.
                      isAuthorized = isAuthorizedOU(groupDN, ouList, defaultDomainNamingContext);    
                      if(isAuthorized){
                         break;
                      }

                   }

                   
                }

                // Ends the domain scan once some domain granted the group.
                if(isAuthorized){
                    break;
                }
            }

            if(!isAuthorized && domainUsersGroup != null && domainUsersGroup.getProperty("DISTINGUISHED_NAME").equalsIgnoreCase(groupDN)){
                isAuthorized = true;
            }

            return isAuthorized;

        }catch(Exception e){

            sIMFLogger.log(Level.SEVERE, "Exception occured while checking if it is a group from authorized OUs. Error message: "+e.getMessage());
            e.printStackTrace();

        }

        return isAuthorized;

    }

    /**
     * Exact DN match ignoring case, or a DN under a listed OU by lowercase suffix.
     */
    private static boolean matches(String groupDN,HashMap details){

        if(groupDN == null || groupDN.trim().equals("")){
            return false;
        }

        ArrayList groupList = (ArrayList)details.get("group");
        ArrayList ouList = (ArrayList)details.get("organizationalUnit");

        for(int k=0;groupList != null && k <groupList.size();k++){

            HashMap objectMap = (HashMap)groupList.get(k);
            String dn = (String)objectMap.get("DISTINGUISHED_NAME");
            // Group DNs match ignoring case, unlike the case-sensitive comparison in the
            // exclusion-only isAuthorizedGroups.
            if(dn.equalsIgnoreCase(groupDN)){
                return true;
            }  

        }

        for(int k=0;ouList != null && k <ouList.size();k++){
            HashMap objectMap = (HashMap)ouList.get(k);
            String dn = (String)objectMap.get("DISTINGUISHED_NAME");
            // Example: cn=g,ou=Sales,dc=x matches an OU entry OU=sales,DC=x, because both sides
            // are lowercased first.
            if(groupDN.toLowerCase().endsWith(dn.toLowerCase())){
                return true;
            }  

        }

        return false;

    }

    
    /**
     * Resolves non-DN values (account names, mail and similar) to distinguished names, keyed by
     * row index (0-based). Returns an empty table unless every row was covered.
     */
    public static Hashtable getDNFromAttr(Hashtable nonDNValues, String domainName, String[] columnNames, Long loginId, boolean isMemberOf) 
    {
        Hashtable dnValues = new Hashtable();

        try 
        {
            // Users, groups and contacts are all searched for values other than memberOf.
            String[] tableNames = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails","ADSMContactGeneralDetails"};
            if(isMemberOf)
            {
                // memberOf values can only name groups, so only the group table is searched.
                tableNames = new String[]{"ADSMGroupGeneralDetails"};
            }
            String[] valueArr = null;
            // The keys are 0-based row indexes of the caller's list. The values are a string or,
            // for memberOf, a list of names.
            Iterator<Integer> indexKeys = nonDNValues.keySet().iterator();
            ArrayList<String> groupList = new ArrayList<String>();
            ArrayList domainList = new ArrayList();
            String[] domainAttrArray = {"DOMAIN_NAME","DOMAIN_DNS_NAME","DOMAIN_FLAT_NAME","DEFAULT_NAMING_CONTEXT","ROOT_DOMAIN_NAMING_CONTEXT"};
            Properties domainProps = DomainUtil.getDomainCacheMgr().getSelectedProps(domainName,domainAttrArray);
            String rootNamingContext = (String)domainProps.get("ROOT_DOMAIN_NAMING_CONTEXT");
            // The given domain always comes first, so the domain filter below is never empty.
            domainList.add(domainName);
            if(!isMemberOf)
            {
                // Name lookups other than memberOf span every domain of the forest the login can
                // reach; memberOf stays within the given domain.
                ArrayList forestDomainList = HDTDomainHandler.getForestDomains(rootNamingContext,loginId);
                for(Object domainObj : forestDomainList)
                {
                    domainProps = (Properties) domainObj;
                    domainList.add((String)domainProps.get("DOMAIN_NAME"));
                }
            }
            while(indexKeys.hasNext())
            {
                int index = indexKeys.next();
                if(isMemberOf) 
                {
                    // For memberOf each row key maps to a list of names; otherwise to a single
                    // string. Values are deduplicated before the query.
                    ArrayList<String> valueList = (ArrayList) nonDNValues.get(index);

                    for(String value : valueList)
                    {
                        if(!groupList.contains(value))
                        {
                            groupList.add(value);
                        }
                    }
                }
                else
                {
                    String value = (String)nonDNValues.get(index);
                    if(!groupList.contains(value))
                    {
                        groupList.add(value);
                    }
                }
            }

            // One array of all distinct values is used for the database query; matching values
            // back to rows is done afterward in memory.
            valueArr = groupList.toArray(new String[0]);
            sIMFLogger.log(Level.FINE, "Getting Distinguished Names from attributes.");

            for(int j=0 ; j < tableNames.length ; j++) 
            {
                DataObject dObj =null;
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableNames[j]);
                ArrayList columnList = (ArrayList)td.getColumnNames();
                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableNames[j]));
                Criteria cri = null;
                // Only columns that exist on this table are used, so one column list can serve all
                // three tables.
                for(int i=0 ; i< columnNames.length ; i++) 
                {
                    if(columnList.contains(columnNames[i]))
                    {
                        Column col = Column.getColumn(tableNames[j], columnNames[i]);
                        if(cri==null)
                        {
                            cri = new Criteria(col, valueArr, 8);
                        }
                        else
                        {
                            cri = cri.or(new Criteria(col, valueArr, 8));
                        }
                        // The matched columns are selected so the fetched rows can be filtered by
                        // them in memory afterward.
                        sq.addSelectColumn(col);
                    }
                }
                // domainList always holds at least domainName, so this branch always runs; if no
                // column in columnNames exists on the table, cri is still null here and the call
                // throws, which the outer catch turns into an empty result.
                if(domainList!=null && !domainList.isEmpty() )
                {
                    cri = cri.and(Column.getColumn(tableNames[j], "DOMAIN_NAME"), domainList.toArray(new String[0]), 8);
                }
                // Operator 0 with value 1 is applied to IS_DELETED on every table; criteria built
                // with operator 8 take the whole value array, as the DN lookups elsewhere do.
                cri = cri.and(Column.getColumn(tableNames[j], "IS_DELETED"), Integer.valueOf(1), 0);
                sq.addSelectColumn(Column.getColumn(tableNames[j], "DISTINGUISHED_NAME"));
                sq.addSelectColumn(Column.getColumn(tableNames[j], "OBJECT_GUID"));
                // DN, GUID and UNIQUE_ID are fetched, but only DISTINGUISHED_NAME is read from the
                // rows below.
                sq.addSelectColumn(Column.getColumn(tableNames[j], "UNIQUE_ID"));
                sq.setCriteria(cri);
                // One query per table fetches every candidate row; the per-row work below reads
                // only from this DataObject.
                dObj = CommonUtil.getPersistence().get(sq);
                if(dObj!=null && !dObj.isEmpty())
                {
                    // Second pass: for each searched column and each row key, the rows of this
                    // table that match that row's own values are collected.
                    for(int i=0; i<columnNames.length ; i++) 
                    {
                        if(columnList.contains(columnNames[i])) 
                        {
                           
                            Column col = Column.getColumn(tableNames[j], columnNames[i]);
                            Iterator<Integer> indexItr = nonDNValues.keySet().iterator();
                            while(indexItr.hasNext())
                            {
                                Criteria colCri = null;
                                int index = indexItr.next();
                                int valCount = 0;
                                if(isMemberOf)
                                {
                                    ArrayList lst = (ArrayList) nonDNValues.get(index);
                                    valCount = lst.size();
                                    // For memberOf, the column is tested against all of the row's
                                    // names at once, so one row can collect several DNs.
                                    colCri =  new Criteria(col, StrUtil.getStringArray(lst), 8);
                                }
                                else 
                                {
                                    String value = (String)nonDNValues.get(index);
                                    valCount =1;
                                    // Otherwise the column is tested against the row's single
                                    // value.
                                    colCri =  new Criteria(col, value, 0);
                                }
                                // Filters the rows already fetched, without issuing a new query.
                                Iterator<Row> rowItr = dObj.getRows(tableNames[j],colCri);
                                ArrayList dnList = new ArrayList();
                                while(rowItr.hasNext())
                                {
                                    Row r = rowItr.next();
                                    String dN = (String)r.get("DISTINGUISHED_NAME");
                                    dnList.add(dN);
                                }

                                // An empty list is stored too. Once any table returns rows, every
                                // row key therefore gets an entry and the size check at the end
                                // passes; fillDNValues then treats rows with empty lists as not
                                // found.
                                if(!dnValues.containsKey(index)) 
                                {
                                    dnValues.put(index, dnList);
                                }
                                else 
                                {
                                    // A row can match in several tables or columns; results are
                                    // merged and duplicates dropped through a set, so order within
                                    // the list is not kept.
                                    ArrayList existingDNLst = (ArrayList)dnValues.get(index);
                                    dnList.addAll(existingDNLst);
                                    HashSet dnSet = new HashSet(dnList);
                                    dnList.clear();
                                    dnList.addAll(dnSet);
                                    dnValues.put(index,dnList);
                                }

                                // More DNs than looked-up values means a value matched several
                                // objects, so the row is recorded in "ERROR_LINE" as a 1-based
                                // line number; for a single value, two matching objects already
                                // trip this.
                                if(dnList.size() > valCount)
                                {
                                    ArrayList erroLinesLst = null;

                                    if(!dnValues.containsKey("ERROR_LINE"))
                                    {
                                        erroLinesLst = new ArrayList();
                                    }
                                    else
                                    {
                                        erroLinesLst = (ArrayList)dnValues.get("ERROR_LINE");
                                    }
                                    // Line numbers are 1-based, added once per row and kept
                                    // sorted.
                                    if(!erroLinesLst.contains(index+1))
                                    {
                                        erroLinesLst.add(index+1);
                                    }
                                    Collections.sort(erroLinesLst);
                                    dnValues.put("ERROR_LINE",erroLinesLst);
                                }
                            } 
                        }

                    }
                }
                else
                {
                    // An empty result for one table is only logged; other tables may still supply
                    // DNs.
                    logger.log(Level.FINE,"DO is null or empty for table: " +tableNames[j]+" in domain: "+domainName+" isMemberOf: "+ isMemberOf);
                    sIMFLogger.log(Level.FINE,"DO is null or empty for table: " +tableNames[j]+" in domain: "+domainName+" isMemberOf: "+ isMemberOf); 
                }
            }

        } 
        catch(Exception e) 
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting Distinguished Name from attributes. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        sIMFLogger.log(Level.INFO, "size of dnValues: "+dnValues.size());
        // The result is returned only when every row key in nonDNValues got an entry (plus the
        // extra "ERROR_LINE" key if present); any gap, including one left by an exception part way
        // through, yields an empty table so callers treat the whole lookup as failed.
        if(dnValues.size() == (dnValues.containsKey("ERROR_LINE") ? nonDNValues.size()+1 : nonDNValues.size()))
        {
            return dnValues;
        }
        else
        {
            return new Hashtable();
        }
    }
    
    /**
     * Writes resolved DNs into the column at headerIndex of each listed row, falls back to AD for
     * the rest, and returns "ERROR" with 1-based line numbers of values still unresolved.
     */
    public static JSONObject fillDNValues(ArrayList<Vector> list, Hashtable dnValues, Hashtable nonDNValues, Hashtable memberOfDNPositions, String attribute, int headerIndex, String domainName, String[] adLdapArr,String dataSourceType) {
        
        JSONObject statusObj = new JSONObject();
        try 
        {

            ArrayList notFoundList = new ArrayList();
            Hashtable notFoundValueTable = new Hashtable();
            // Every key is an Integer row index, because convertNameToDN removes "ERROR_LINE"
            // first or returns before calling this.
            Iterator<Integer> itr = dnValues.keySet().iterator();
            while(itr.hasNext())
            {
                int vectorIndex = itr.next();
                Vector vector = list.get(vectorIndex);
                // The single-valued attributes, manager and managedBy, take one DN; memberOf and
                // removeMemberOf take a joined list.
                if(!attribute.equalsIgnoreCase("memberOf") && !attribute.equalsIgnoreCase("removeMemberOf"))  
                {
                    if(dnValues.containsKey(vectorIndex) && !((ArrayList)dnValues.get(vectorIndex)).isEmpty())
                    {
                        // Only the first DN is used; ambiguous rows were already flagged by
                        // getDNFromAttr.
                        vector.set(headerIndex, ((ArrayList)dnValues.get(vectorIndex)).get(0));
                    }
                    else
                    {
                        // notFoundList holds 1-based line numbers for reporting, while
                        // notFoundValueTable keeps 0-based keys with the original values for the
                        // AD retry.
                        notFoundList.add(new Integer(vectorIndex+1));
                        notFoundValueTable.put(vectorIndex,nonDNValues.get(vectorIndex));
                        // External and CSV imports blank an unresolved cell to "-" so the row can
                        // carry on; other sources leave the value for the error report.
                        if(isExternalOrCSVDataSource(dataSourceType))
                        {
                            vector.set(headerIndex, "-");
                        }
                    }
                }
                else 
                {
                    String value = "-";                    
                    // For memberOf the resolved DNs are joined with ";" and any entries already in
                    // DN form are added back from their original positions, so "grpA;CN=G2,DC=x"
                    // with grpA resolved becomes "CN=G1,...;CN=G2,DC=x".
                    ArrayList<String> valLst =  (ArrayList) dnValues.get(vectorIndex);
                    if(!valLst.isEmpty())
                    {
                        // With at least one resolved DN, the "-" placeholder is dropped and DNs
                        // are appended in its place.
                        value  = "";
                    }
                    // A size mismatch means some names of this row did not resolve; only the
                    // original DN entries are kept and the row goes to the AD lookup with all its
                    // names.
                    if(valLst.size() !=((ArrayList)nonDNValues.get(vectorIndex)).size())
                    {
                        notFoundValueTable.put(vectorIndex,(ArrayList)nonDNValues.get(vectorIndex));
                        notFoundList.add(new Integer(vectorIndex+1));
                        if(memberOfDNPositions.containsKey(vectorIndex))
                        {
                            ArrayList<Integer> dnPosList = (ArrayList)memberOfDNPositions.get(vectorIndex);
                            // The cell still holds its original text here, so the positions
                            // recorded by convertNameToDN line up with this split.
                            String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV((String)vector.get(headerIndex));
                            for(Integer dnPosition : dnPosList) 
                            {
                                value += multiValuesArray[dnPosition]+";";
                            }

                        }
                        // value is "-" when nothing resolved and no DN entries exist; otherwise
                        // the trailing ";" is cut off.
                        if(!value.isEmpty() && !value.equalsIgnoreCase("-"))
                        {
                            // Cuts the trailing ";" left by the join.
                            vector.set(headerIndex, value.substring(0, value.length()-1));
                        }
                        else
                        {
                          vector.set(headerIndex, value);  
                        }
                        // continue skips the join of resolved DNs below, so a partly resolved row
                        // waits for the AD lookup with all of its names.
                        list.set(vectorIndex, vector);
                        continue;
                    }
                    // Every name of the row resolved: the resolved DNs come first, then the
                    // entries that were already DNs, each followed by ";".
                    for(String vals : valLst) 
                    {
                        value += vals+";";
                    }
                    if(memberOfDNPositions.containsKey(vectorIndex))
                    {
                        ArrayList<Integer> dnPosList = (ArrayList)memberOfDNPositions.get(vectorIndex);
                        String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV((String)vector.get(headerIndex));
                        for(Integer dnPosition : dnPosList) 
                        {
                            value += multiValuesArray[dnPosition]+";";
                        }

                    }
                    // The resolved list is non-empty here, so value ends with ";" and exactly that
                    // one character is cut.
                    vector.set(headerIndex, value.substring(0, value.length()-1));
                }   
                list.set(vectorIndex,vector); 
            }
            boolean isNoValueMatched = false;
            // getDNFromAttr returns an empty table when any row was missing, so every non-DN row
            // is treated as unresolved and retried against AD.
            if(dnValues.isEmpty() && nonDNValues.size() > 0)
            {
                // Every row that had names is rebuilt from its DN entries only and queued for the
                // AD retry with its full original names.
                Iterator nonDNItr = nonDNValues.keySet().iterator();
                while(nonDNItr.hasNext())
                {
                    int nonDNIndex = (Integer)nonDNItr.next();
                    String value = "-";
                    Vector vector = list.get(nonDNIndex);
                    if(memberOfDNPositions.containsKey(nonDNIndex))
                    {
                        ArrayList<Integer> dnPosList = (ArrayList)memberOfDNPositions.get(nonDNIndex);
                        String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV((String)vector.get(headerIndex));
                        for(Integer dnPosition : dnPosList) 
                        {
                            value += multiValuesArray[dnPosition]+";";
                        }

                    }
                    if(!value.isEmpty() && !value.equalsIgnoreCase("-"))
                    {
                        vector.set(headerIndex, value.substring(0, value.length()-1));
                    }
                    else
                    {
                       vector.set(headerIndex, value); 
                    }
                    list.set(nonDNIndex, vector);
                    notFoundList.add(new Integer(nonDNIndex+1));
                    notFoundValueTable.put(nonDNIndex,nonDNValues.get(nonDNIndex));
                }
            }
            logger.log(Level.FINE,"not Found List before getting from AD: "+ notFoundValueTable.toString()+" : "+ notFoundList.toString()+ " for attribute: "+attribute);
            sIMFLogger.log(Level.FINE,"not Found List before getting from AD: "+ notFoundValueTable.toString()+" : "+ notFoundList.toString() +" for attribute: "+attribute);
            // The AD lookup removes found rows from notFoundList and notFoundValueTable in place,
            // so both shrink to what is still missing.
            if(!notFoundList.isEmpty())
            {
                getNotFoundListFromAD(list,headerIndex,notFoundList,notFoundValueTable,domainName,(attribute.equalsIgnoreCase("memberOf") || attribute.equalsIgnoreCase("removeMemberOf")),adLdapArr);
            }   
            logger.log(Level.FINE,"not Found List after getting from AD: "+ notFoundValueTable.toString()+" : "+ notFoundList.toString() + " for attribute: "+attribute);
            sIMFLogger.log(Level.FINE,"not Found List after getting from AD: "+ notFoundValueTable.toString()+" : "+ notFoundList.toString() + " for attribute: "+attribute);
            if(notFoundList!=null && !notFoundList.isEmpty())
            {
                Collections.sort(notFoundList);
                statusObj.put("ERROR",notFoundList.toString());
                // External and CSV sources get a code that lets the caller record the rows and
                // carry on; other sources get LINE_ERROR.
                statusObj.put("ERROR_CODE",isExternalOrCSVDataSource(dataSourceType)?"EXTERNAL_DATA_SOURCE_VALUE_NOT_FOUND":"LINE_ERROR");
                // An empty dnValues means the database matched nothing usable, which is reported
                // as NO_MATCH over the per-source codes.
                if(dnValues.isEmpty() && nonDNValues.size() > 0 && !notFoundList.isEmpty())
                {
                    statusObj.put("ERROR_CODE","NO_MATCH");
                }
            }
        } 
        catch(Exception e) 
        {
            // An "ERROR" key without "ERROR_CODE" tells convertNameToDN to stop without naming
            // lines.
            sIMFLogger.log(Level.SEVERE, "Exception occured while filling Distinguished Name Values. filling empty error in json to stop csv import action. Error message: "+e.getMessage());
            try 
            {
                statusObj.put("ERROR","");
            }
            catch(Exception je )
            {
                sIMFLogger.log(Level.SEVERE, "Exception occured while filling empty error in json to stop csv import action. Error message: "+je.getMessage());
                je.printStackTrace();
            }
            e.printStackTrace();
        }
        return statusObj;
    }
    
    /**
     * Queries AD once with an OR filter over every unresolved value and each search attribute,
     * writes matches into the rows and removes those rows from notFoundList and notFoundValueTable
     * in place.
     */
    public static void getNotFoundListFromAD(ArrayList<Vector> list, int headerIndex, ArrayList notFoundList, Hashtable notFoundValueTable, String domainName, boolean isMemberOf, String[] adLdapArr)
    {   
        try 
        {
            StringBuilder searchString = new StringBuilder();
            // Copied into a new list, so adding distinguishedName leaves the caller's array
            // unchanged.
            ArrayList<String> attrList = new ArrayList<String>(Arrays.asList(adLdapArr));
            // distinguishedName is always requested because the DN written back is read from that
            // attribute.
            if(!attrList.contains("distinguishedName"))
            {
                attrList.add("distinguishedName");
            }
            // Maps each raw value to the row indexes that used it, so one AD object can fill every
            // row that named it.
            Hashtable<String,ArrayList> valueVsIndexTable = new Hashtable<String,ArrayList>();
            Properties domainProps = HDTDomainHandler.getConfiguredValues(domainName,1L); 
            if(isMemberOf)
            {
                // Example: for memberOf with the value grpA and the attributes samAccountName and
                // distinguishedName, the filter ends up as
                // (&(objectClass=group)(|(samAccountName=grpA)(distinguishedName=grpA))).
                searchString.append("(&(objectClass=group)(|");
            }
            else
            {
                // Objects of all three classes are searched for non-memberOf values; memberOf
                // allows groups only.
                searchString.append("(&(|(objectClass=user)(objectClass=group)(objectClass=contact))(|");
            }
            Iterator notFoundItr = notFoundValueTable.keySet().iterator();
            while(notFoundItr.hasNext())
            {
                int vectorIndx = (Integer)notFoundItr.next();
                if(isMemberOf) 
                {
                    ArrayList valueList = (ArrayList) notFoundValueTable.get(vectorIndx);
                    for(int i=0;i<valueList.size();i++)
                    {
                        String value = (String)valueList.get(i);
                        ArrayList indexList = new ArrayList();
                        if(valueVsIndexTable.containsKey(value))
                        {
                            indexList = valueVsIndexTable.get(value);
                        }
                        indexList.add(vectorIndx);
                        valueVsIndexTable.put(value, indexList);
                        // Values are LDAP-escaped only after being stored as table keys, so
                        // matching below uses the raw text.
                        value = com.calvodex.ads.fw.util.StrUtil.ldapEscape(value);
                        for(String ldapNames : attrList) 
                        {
                            // Each value is tried against every search attribute within the one OR
                            // list.
                            searchString.append("("+ldapNames+"="+value+")");
                        }
                    }
                }
                else
                {
                    String value = (String)notFoundValueTable.get(vectorIndx);
                    ArrayList indexList = new ArrayList();
                    if(valueVsIndexTable.containsKey(value))
                    {
                        indexList = valueVsIndexTable.get(value);
                    }
                    indexList.add(vectorIndx);
                    valueVsIndexTable.put(value, indexList);
                    value = com.calvodex.ads.fw.util.StrUtil.ldapEscape(value);
                    for(String ldapNames : attrList) 
                    {
                        searchString.append("("+ldapNames+"="+value+")");
                    }
                }
            }
            searchString.append("))");
            logger.log(Level.FINE,"searchString: "+searchString.toString());
            // A single search from the domain's default naming context covers all missing values
            // at once.
            ArrayList objectPropList = ADHandler.getObjectsWithOutListener(domainProps, (String)domainProps.get("DEFAULT_NAMING_CONTEXT"), attrList, searchString.toString());
            Iterator objectLstItr = objectPropList.iterator();
            while(objectLstItr.hasNext()) 
            {
                Properties objectProps = (Properties)objectLstItr.next();
               
                for(String ldapName : attrList) 
                {
                    // distinguishedName is the output attribute, so it is not used to match
                    // values.
                    if(ldapName.equalsIgnoreCase("distinguishedName"))
                    {
                        continue;
                    }
                    ArrayList valueList = (ArrayList)objectProps.get(ldapName);
                    if(valueList!=null && !valueList.isEmpty()) 
                    {
                        // Only the first value of a multi-valued attribute is compared.
                        String value = (String)valueList.get(0);
                        Enumeration e = valueVsIndexTable.keys();
                        while(e.hasMoreElements())
                        {
                            String val  = (String)e.nextElement();
                            // Matching is case-insensitive; value is swapped for the stored key so
                            // later removal hits the exact key.
                            if(val.equalsIgnoreCase(value))
                            {
                                value  = val;
                                ArrayList indxLst = valueVsIndexTable.get(value);
                                for(int i=0;i<indxLst.size();i++) 
                                {
                                    int index = (Integer) indxLst.get(i);
                                    // Every row that used the value gets the same DN of this AD
                                    // object.
                                    ArrayList dnList = (ArrayList)objectProps.get("distinguishedName");
                                    if(dnList!=null && !dnList.isEmpty())
                                    {
                                        Vector vector = list.get(index);
                                        if(isMemberOf) 
                                        {
                                            String memberOfValue = (String)vector.get(headerIndex);
                                            if(!memberOfValue.isEmpty() && !memberOfValue.equalsIgnoreCase("-"))
                                            {
                                                // memberOf DNs are appended to what the row already
                                                // holds, which fillDNValues may have set to "-" for
                                                // an empty row.
                                                memberOfValue = memberOfValue+";"+(String)dnList.get(0);
                                            }
                                            else
                                            {
                                                memberOfValue = (String)dnList.get(0);
                                            }
                                            vector.set(headerIndex, memberOfValue);
                                            // The DN has already been written to the cell. The
                                            // not-found bookkeeping is updated only for rows that
                                            // are still listed.
                                            if(notFoundValueTable.containsKey(index)) 
                                            {
                                                // This is the same list object that nonDNValues
                                                // holds, because fillDNValues stored it without
                                                // copying. Names removed here therefore also
                                                // disappear there, and convertNameToDN's error
                                                // detail later shows only the names still
                                                // unresolved.
                                                ArrayList<String> notFoundValueList = (ArrayList)notFoundValueTable.get(index);
                                                if(notFoundValueList.contains(value))
                                                {
                                                    notFoundValueList.remove(value);
                                                }
                                                // The row counts as found only once all its memberOf
                                                // names are resolved.
                                                if(notFoundValueList.isEmpty())
                                                {
                                                    // indexOf receives index+1 autoboxed as an Integer,
                                                    // so it finds the line by value; remove then takes
                                                    // that int as a position.
                                                    int notFoundIndex = notFoundList.indexOf(index+1);
                                                    notFoundList.remove(notFoundIndex);
                                                    notFoundValueTable.remove(index);
                                                }
                                                else 
                                                {
                                                    notFoundValueTable.put(index,notFoundValueList);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // A single-valued attribute is complete with one DN,
                                            // so the row leaves both not-found structures at once.
                                            vector.set(headerIndex, dnList.get(0));
                                            int notFoundIndex = notFoundList.indexOf(index+1);
                                            notFoundList.remove(notFoundIndex);
                                            notFoundValueTable.remove(index);
                                        }
                                       // A value is removed after its first match, so a second AD
                                       // object with the same value is ignored rather than
                                       // flagged.
                                       valueVsIndexTable.remove(value);
                                       // Writes the row back; the vector is the same object as in
                                       // list, so the change is already visible there.
                                       list.set(index, vector);
                                    }
                                }
                                // Only the first attribute that matches a stored value is applied
                                // per object attribute.
                                break;
                            }
                        }
                    }
                }
            }
            // Values left here matched no AD object; their rows go back into notFoundList
            // (1-based), without duplicates.
            if(!valueVsIndexTable.isEmpty())
            {
                Iterator notFoundIndexItr = valueVsIndexTable.keySet().iterator();
                while(notFoundIndexItr.hasNext()) 
                {
                    String key = (String)notFoundIndexItr.next();
                    ArrayList notFoundADList = valueVsIndexTable.get(key);
                    for(int i=0;i<notFoundADList.size();i++) 
                    {
                        // Converts back to 1-based line numbers and skips rows that are already
                        // listed.
                        if(notFoundList.indexOf(((Integer)notFoundADList.get(i)).intValue()+1) == -1)
                        {
                            notFoundList.add(((Integer)notFoundADList.get(i)).intValue()+1);
                        }
                    }
                }
            }
        } 
        catch(Exception e) 
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting not found list from AD. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }
   
    public static JSONObject convertNameToDN(ArrayList<Vector> list, Vector headerVector, String domainName, Long loginId)
    {
        // Default form: fromSDP false, an empty data source type, not a create task and no error
        // index list.
        return convertNameToDN(list,headerVector,domainName,loginId,Boolean.FALSE,"",false,null);
    }

    public static JSONObject convertNameToDN(ArrayList<Vector> list, Vector headerVector, String domainName, Long loginId,String dataSourceType)
    {
        // Passes the data source type but no error index list and no create-task flag.
        return convertNameToDN(list,headerVector,domainName,loginId,Boolean.FALSE,dataSourceType,false,null);
    }

    public static JSONObject convertNameToDN(ArrayList<Vector> list, Vector headerVector, String domainName, Long loginId,String dataSourceType,boolean isCreateTask,ArrayList<Integer> errorIndexes)
    {

     return convertNameToDN(list,headerVector,domainName,loginId,Boolean.FALSE,dataSourceType,isCreateTask,errorIndexes);
    }
       
    public static JSONObject convertNameToDN(ArrayList<Vector> list, Vector headerVector, String domainName, Long loginId,Boolean fromSDP)
    {
        // Lets the fromSDP flag choose the alternate message keys, with the other defaults as in
        // the four-argument form.
        return convertNameToDN(list,headerVector,domainName,loginId,fromSDP,"",false,null);
    }

    public static JSONObject convertNameToDN(ArrayList<Vector> list, Vector headerVector, String domainName, Long loginId,Boolean fromSDP, String dataSourceType, boolean isCreateTask, ArrayList<Integer> errorIndexes)
    {
        // Adds no size-error list, so header-size errors are not summarized.
        return convertNameToDN(list,headerVector,domainName,loginId,fromSDP,dataSourceType,isCreateTask,errorIndexes,null);
    }
    
    
    /**
     * For each of manager, managedBy, memberOf and removeMemberOf present in the header, swaps
     * names that are not valid DNs for DNs. Non-import sources stop at the first error with an
     * ERROR_KEY; external and CSV sources collect errors per row into errorIndexes and
     * "OBJECTS_ERROR_DETAIL" and go on. "IS_COMPLETED" is set only when no exception escaped.
     */
    public static JSONObject convertNameToDN(ArrayList<Vector> list, Vector headerVector, String domainName, Long loginId, Boolean fromSDP, String dataSourceType, boolean isCreateTask, ArrayList<Integer> errorIndexes,ArrayList<Integer> sizeErrorList)
    {
        JSONObject statusJSON = new JSONObject();
        // Maps each error code to a table from 0-based row index to attribute-value pairs. For
        // import sources it is returned as "OBJECTS_ERROR_DETAIL".
        Hashtable<Integer,Hashtable> objectsErrorDetail = new Hashtable<Integer,Hashtable>(); 
        try 
        {
            // Handled in this order. A non-import source returns at the first attribute with
            // ambiguous values, which leaves later attributes unconverted.
            String[] attributeArr = {"manager","managedBy","memberOf","removeMemberOf"};
            ArrayList allValuesNotFoundAttributesList = new ArrayList();
            ArrayList notUniqueAttributesList = new ArrayList();
            ArrayList notFoundAttributesList = new ArrayList();
            JSONObject errorSummary = new JSONObject();        
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();  
            for(int i=0;i<attributeArr.length;i++) 
            {
                // Declared inside the loop, so a search-profile replacement made for one attribute
                // does not carry over to the next.
                String[] adLdapArr = { "samAccountName", "displayName", "mail", "distinguishedName", "employeeID", "employeeNumber"};
                String[] columnArr = {"SAM_ACCOUNT_NAME","GROUP_NAME", "DISPLAY_NAME", "EMAIL_ADDRESS" , "EMPLOYEE_ID", "EMPLOYEE_NUMBER"};
                String attribute = attributeArr[i];
                // An attribute absent from the header is skipped entirely.
                int attributeIndex = getLdapNameIndex(headerVector,attribute);
                boolean isMultiValuesAttribute = attribute.equalsIgnoreCase("memberOf") || attribute.equalsIgnoreCase("removeMemberOf") ;
                if(attributeIndex != -1) 
                {
                    Hashtable nonDNValues = new Hashtable();
                    Hashtable memberOfDNPositions = new Hashtable();
                    boolean isMemberOf = false;
                    for(int vectorIndx=0; vectorIndx< list.size();vectorIndx++)
                    { 
                        // Rows whose size differs from the header are skipped here; they are
                        // reported through sizeErrorList.
                        if(headerVector.size() == list.get(vectorIndx).size())
                        {
                            Vector vector = list.get(vectorIndx);
                            String value = vector.get(attributeIndex).toString();
                            if(!isMultiValuesAttribute)
                            {

                                // A value is treated as a DN only if LdapName parses it; anything
                                // else, including an empty cell that fails to parse, is queued for
                                // lookup.
                                try 
                                {
                                    // The parsed name is discarded; only whether parsing succeeds
                                    // matters.
                                    LdapName ldapName = new LdapName(value);
                                }
                                catch(InvalidNameException e)
                                {
                                    nonDNValues.put(vectorIndx,value);
                                }
                            }
                            else 
                            {
                                String[] multiValuesArray=FcLayoutUtil.getMultiValuesFromCSV(value);
                                for(int j=0;j<multiValuesArray.length;j++) 
                                {
                                    if(attribute.equalsIgnoreCase("memberOf") || attribute.equalsIgnoreCase("removeMemberOf")) 
                                    {
                                        // Set once any value of a memberOf or removeMemberOf cell
                                        // is seen. It then selects the group-only tables and
                                        // search columns below.
                                        isMemberOf = true;
                                    }  
                                    String groupDN=multiValuesArray[j];
                                    groupDN = groupDN.replaceAll("(^\"+)|(\"+$)", "");

                                    // For removeMemberOf the literal "true" is kept in place as if
                                    // it were a DN, and "false" is dropped.
                                    if(attribute.equalsIgnoreCase("removeMemberOf") && groupDN.equalsIgnoreCase("true"))
                                    {
                                        if(memberOfDNPositions.containsKey(vectorIndx))
                                        {
                                            ArrayList existingList = (ArrayList)memberOfDNPositions.get(vectorIndx);
                                            existingList.add(j);
                                            memberOfDNPositions.put(vectorIndx,existingList);
                                        }
                                        else
                                        {
                                            ArrayList existingList = new ArrayList();
                                            existingList.add(j);
                                            memberOfDNPositions.put(vectorIndx, existingList);
                                        }
                                        continue;
                                    }
                                    else if(attribute.equalsIgnoreCase("removeMemberOf") && groupDN.equalsIgnoreCase("false"))
                                    {
                                        continue;
                                    }

                                    try 
                                    {
                                        LdapName ldapName = new LdapName(groupDN);
                                        // Positions refer to the split array, and fillDNValues
                                        // re-splits the same cell to copy these entries, so the
                                        // cell must stay unchanged until then.
                                        if(memberOfDNPositions.containsKey(vectorIndx))
                                        {
                                            ArrayList existingList = (ArrayList)memberOfDNPositions.get(vectorIndx);
                                            existingList.add(j);
                                            memberOfDNPositions.put(vectorIndx,existingList);
                                        }
                                        else
                                        {
                                            ArrayList existingList = new ArrayList();
                                            existingList.add(j);
                                            memberOfDNPositions.put(vectorIndx, existingList);
                                        }
                                    }
                                    catch(InvalidNameException e)
                                    {
                                        if(nonDNValues.containsKey(vectorIndx))
                                        {
                                            ArrayList existingList = (ArrayList)nonDNValues.get(vectorIndx);
                                            existingList.add(groupDN);
                                            nonDNValues.put(vectorIndx, existingList);
                                        }
                                        else 
                                        {
                                            ArrayList existingList = new ArrayList();
                                            existingList.add(groupDN);
                                            nonDNValues.put(vectorIndx,existingList);
                                        }
                                    }

                                }
                            }
                        }

                    }
                    ArrayList<String> columnList= new ArrayList<String>();
                    ArrayList<String> adList = new ArrayList<String>();
                    // When the search profile is readable its columns and LDAP names replace the
                    // defaults; otherwise the fixed arrays stay.
                    if(fillSearchList(columnList,adList,isMemberOf)) 
                    {
                        columnArr = columnList.toArray(new String[0]);    
                        adLdapArr = adList.toArray(new String[0]);
                    }
                    if(nonDNValues!=null && !nonDNValues.isEmpty())
                    {
                        sIMFLogger.log(Level.INFO, "size of nonDNValues: "+nonDNValues.size());
                        sIMFLogger.log(Level.FINE, "values for which we need to check distinguished names in AD: "+nonDNValues);
                        // Returns an empty table unless every row key got an entry, and
                        // fillDNValues then reads that as nothing matched.
                        Hashtable dnValues = getDNFromAttr(nonDNValues,domainName,columnArr,loginId,isMemberOf);
                        sIMFLogger.log(Level.FINE, "distinguished names we got after checking in AD: "+dnValues);
                        if(dnValues.containsKey("ERROR_LINE"))
                        {
                            // An empty "ERROR" value marks failure; the details travel in the
                            // other keys.
                            statusJSON.put("ERROR","");
                            
                            // Non-import sources stop at the first ambiguous attribute with the
                            // offending lines.
                            if(!isExternalOrCSVDataSource(dataSourceType))
                            {    
                                statusJSON.put("ERROR_KEY", "admp.mgmt.csv_import.common.statmsg.value_not_unique");
                                statusJSON.put("ERROR_KEY_PARAMS",new Object[] {attribute, dnValues.get("ERROR_LINE") });
                                return statusJSON;
                            }
                            else
                            {
                                notUniqueAttributesList.add(attribute);
                                ArrayList<Integer> errorLines = (ArrayList) dnValues.get("ERROR_LINE");
                                Hashtable<Integer,Hashtable> valueNotUniqueDetails = objectsErrorDetail.get(AutomationConstants.VALUE_NOT_UNIQUE);
                                if(valueNotUniqueDetails==null)
                                {
                                    valueNotUniqueDetails = new Hashtable<Integer, Hashtable>();
                                }
                                for(int j=0;j<errorLines.size();j++)
                                {
                                    // ERROR_LINE holds 1-based lines, so subtracting one gives the
                                    // row index used by list and nonDNValues.
                                    int vectorIndx = errorLines.get(j)-1;
                                    // errorIndexes must be non-null for external and CSV sources;
                                    // a null list throws here and ends conversion without
                                    // "IS_COMPLETED".
                                    errorIndexes.add(vectorIndx);
                                    // Ambiguous rows are removed from nonDNValues and dnValues so
                                    // fillDNValues neither fills nor reports them again.
                                    String value = nonDNValues.remove(vectorIndx).toString();
                                    if(valueNotUniqueDetails.containsKey(vectorIndx))
                                    {
                                        valueNotUniqueDetails.get(vectorIndx).put(attribute,value);    
                                    }
                                    else
                                    {
                                        Hashtable errorMapList = new Hashtable();
                                        errorMapList.put(attribute,value); 
                                        valueNotUniqueDetails.put(vectorIndx, errorMapList);
                                    }
                                    // dnValues still holds the row's merged DNs; removing them
                                    // stops fillDNValues from writing the first one into the cell.
                                    dnValues.remove(vectorIndx);
                                    if(isCreateTask)
                                    {
                                        Vector vector = list.get(vectorIndx);
                                        // For create tasks the ambiguous cell is cleared so the
                                        // object can still be created without that attribute.
                                        vector.set(attributeIndex,"");
                                        list.set(vectorIndx, vector);
                                    }
                                }
                                objectsErrorDetail.put(AutomationConstants.VALUE_NOT_UNIQUE, valueNotUniqueDetails);
                                if(isCSVDataSource(dataSourceType))
                                {
                                    ArrayList errorNonUnique = (ArrayList)dnValues.get("ERROR_LINE");
                                    for(Object err : errorNonUnique)
                                    {
                                        fillErrorSummary(err.toString(),"admp.mgmt.csv_import.common.statmsg.value_csv_not_unique",AutomationConstants.VALUE_NOT_UNIQUE,attribute,errorSummary);
                                    }  
                                }                               
                                // Removed so that every remaining key of dnValues is a row index
                                // when fillDNValues walks them.
                                dnValues.remove("ERROR_LINE");                                
                            } 

                        }
                        JSONObject status=fillDNValues(list,dnValues,nonDNValues,memberOfDNPositions,attribute,attributeIndex,domainName,adLdapArr,dataSourceType);
                        sIMFLogger.log(Level.FINE, "returned status after filling DN Values: "+status);
                        // Both keys must be present for the result to be treated as an error here.
                        if(status.has("ERROR") && status.has("ERROR_CODE"))
                        {
                            statusJSON.put("ERROR", "");
                            String errorCode = status.get("ERROR_CODE").toString(); 
                            JSONArray errorLines = null;
                            // LINE_ERROR comes only from non-import sources. The key is recorded
                            // and the loop goes on to the next attribute.
                            if(errorCode.equalsIgnoreCase("LINE_ERROR"))
                            {

                                if(!fromSDP)
                                {
                                    statusJSON.put("ERROR_KEY", "admp.mgmt.csv_import.common.statmsg.value_not_found");
                                }
                                else 
                                {
                                    statusJSON.put("ERROR_KEY", "admp.mgmt.csv_import.common.restapi.statmsg.value_not_found");
                                }
                                // The lines are passed as the text form of the sorted list, such
                                // as [2, 5].
                                statusJSON.put("ERROR_KEY_PARAMS",new Object[] {attribute, status.getString("ERROR") });
                            }
                            else if(errorCode.equalsIgnoreCase("EXTERNAL_DATA_SOURCE_VALUE_NOT_FOUND"))
                            {
                                notFoundAttributesList.add(attribute);
                                errorLines = new JSONArray(status.getString("ERROR"));
                            }
                            else if(errorCode.equalsIgnoreCase("NO_MATCH"))
                            {
                                // NO_MATCH means the database matched nothing for this attribute.
                                // Import sources record it per row, while other sources get a
                                // single message.
                                if(isExternalOrCSVDataSource(dataSourceType))
                                {
                                    allValuesNotFoundAttributesList.add(attribute);
                                    errorLines = new JSONArray(status.getString("ERROR"));
                                }
                                else
                                {
                                    if(fromSDP)
                                    {
                                        if(!isMultiValuesAttribute) 
                                        {
                                            statusJSON.put("ERROR_KEY", "admp.mgmt.csv_import.common.statmsg.sdp_no_match_single_value_must_be_specified_in_dn_format_or_samaccountname");
                                        }
                                        else 
                                        {
                                            statusJSON.put("ERROR_KEY", "admp.mgmt.csv_import.common.statmsg.sdp_no_match_value_must_be_specified_in_dn_format_or_samaccountname");
                                        }
                                    }
                                    else
                                    {
                                        if(dataSourceType.equalsIgnoreCase("modify_by_webhook")){
                                           statusJSON.put("ERROR_KEY", "admp.mgmt.csv_import.common.statmsg.sdp_no_match_value_must_be_specified_in_dn_format_or_samaccountname");   
                                        }else{
                                            statusJSON.put("ERROR_KEY", "admp.mgmt.csv_import.common.statmsg.no_match_value_must_be_specified_in_dn_format_or_samaccountname");
                                        }
                                        
                                        
                                    }
                                    statusJSON.put("ERROR_KEY_PARAMS",new Object[] {attribute});
                                }

                            }
                            if(errorLines!=null)
                            {
                                Hashtable<Integer,Hashtable> valueNotFoundDetails  = objectsErrorDetail.get(AutomationConstants.VALUE_NOT_FOUND_IN_AD);                     
                                if(valueNotFoundDetails==null)
                                {
                                    valueNotFoundDetails = new Hashtable<Integer, Hashtable>();
                                }
                                for(int j=0;j<errorLines.length();j++)
                                {
                                    // The lines from fillDNValues are 1-based; optInt reads each
                                    // number from the parsed array.
                                    int vectorIndx = errorLines.optInt(j)-1;
                                    errorIndexes.add(vectorIndx);
                                    // Lines reported by fillDNValues are 1-based and turned back
                                    // into row indexes here.
                                    String value = nonDNValues.get(vectorIndx).toString();
                                    if(valueNotFoundDetails.containsKey(vectorIndx))
                                    {
                                        valueNotFoundDetails.get(vectorIndx).put(attribute,value);    
                                    }
                                    else
                                    {
                                        Hashtable errorMapList = new Hashtable();
                                        errorMapList.put(attribute,value); 
                                        valueNotFoundDetails.put(vectorIndx, errorMapList);
                                    }
                                    if(isCSVDataSource(dataSourceType))
                                    {
                                        // manager is single-valued and gets its own not-found
                                        // message key.
                                        if(attribute.equalsIgnoreCase("manager"))
                                        {
                                            fillErrorSummary(errorLines.get(j).toString(),"admp.mgmt.csv_import.common.statmsg.not_found_single_value",AutomationConstants.VALUE_NOT_FOUND_IN_AD,attribute,errorSummary);                                     
                                        }
                                        else 
                                        {
                                            fillErrorSummary(errorLines.get(j).toString(),"admp.mgmt.csv_import.common.statmsg.not_found",AutomationConstants.VALUE_NOT_FOUND_IN_AD,attribute,errorSummary);                                     
                                        }    
                                    }
                                }
                                objectsErrorDetail.put(AutomationConstants.VALUE_NOT_FOUND_IN_AD, valueNotFoundDetails);
                            }

                        }
                    }
                }
            }
          // Import sources summarize every error after all attributes were processed, rather than
          // stopping early.
          if(isExternalOrCSVDataSource(dataSourceType)) 
          {
             int flag = 0;
             int csvError = 0;
             StringBuilder errorMsgBuilder = new StringBuilder();
             if(sizeErrorList!=null)
             {
                 // Rows whose length differed from the header were skipped above; they are added
                 // to the summary here with no attribute.
                 for(Integer errors : sizeErrorList)
                 {
                     fillErrorSummary(errors.toString(),rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"), AutomationConstants.VALUE_HEADER_MISMATCH,null,errorSummary);
                 }
             }
            sIMFLogger.log(Level.INFO, "Total error lines - "+ errorSummary.length());

             // When every row had a size error there is nothing left to process, so the
             // empty-result message is used.
             if(isCreateTask && sizeErrorList!=null && sizeErrorList.size()==list.size())
             {
               statusJSON.put("ERROR","");
               errorMsgBuilder.append(rb.getString("admp.workflow.robo_requester.history.empty_result_csv"));
             }
             else if(errorSummary.length()>0)
             {
                statusJSON.put("ERROR","");
                errorMsgBuilder.append(rb.getString("admp.workflow.robo_requester.history.error_result_csv"));
             }
             // The per-attribute lists are named in the message only for external sources; CSV
             // relies on the per-line summary instead.
             if(!notUniqueAttributesList.isEmpty() && !isCSVDataSource(dataSourceType))
             {

                   errorMsgBuilder.append(" ");
                   errorMsgBuilder.append(MessageFormat.format(rb.getString("admp.mgmt.external.datasourcetype.statmsg.attribute_values_not_unique"),notUniqueAttributesList));
                  
             }
             if(!allValuesNotFoundAttributesList.isEmpty() && !isCSVDataSource(dataSourceType))
             {

                 errorMsgBuilder.append(" ");
                 errorMsgBuilder.append(MessageFormat.format(rb.getString("admp.mgmt.external.datasourcetype.statmsg.no_match_value_for_attributes_data"),allValuesNotFoundAttributesList));
                
             }
             if(!notFoundAttributesList.isEmpty() && !isCSVDataSource(dataSourceType))
             {

                   errorMsgBuilder.append(" ");
                   errorMsgBuilder.append(MessageFormat.format(rb.getString("admp.mgmt.external.datasourcetype.statmsg.attribute_values_not_found"),notFoundAttributesList));
                  
             }
             if(errorMsgBuilder.length()!=0)
             {
                 if(!isCSVDataSource(dataSourceType))
                 {
                     errorMsgBuilder.append(" ");
                     // The closing sentence depends on whether the task creates objects or works
                     // on existing ones.
                     if(isCreateTask)
                     {
                        errorMsgBuilder.append(rb.getString("admp.mgmt.external.datasourcetype.statmsg.create_task_message_to_append_for_errors"));
                     }
                    else
                    {
                        errorMsgBuilder.append(rb.getString("admp.mgmt.external.datasourcetype.statmsg.non_create_task_message_to_append_for_errors"));
                    }
                 }
                 statusJSON.put("ERROR_MESSAGE",errorMsgBuilder.toString());
                 statusJSON.put("OBJECTS_ERROR_DETAIL",objectsErrorDetail);
             }
             if(errorSummary.length()>0)
             {
                 statusJSON.put("ERROR_MESSAGE_SUMMARY",errorSummary);
             }
             // Removes duplicate indexes and sorts ascending, which removeFromValuesVectorList
             // relies on to delete from the end.
             HashSet<Integer> errorIndexesSet = new HashSet<Integer>();
             // Before this step, errorIndexes may hold the same row several times, once for each
             // failing attribute.
             for(int i=0;i<errorIndexes.size();i++)
             {
                 errorIndexesSet.add(errorIndexes.get(i));
             }
             errorIndexes.clear();
             Iterator<Integer> it = errorIndexesSet.iterator();
             while(it.hasNext())
             {
                 errorIndexes.add(it.next());
             }
             Collections.sort(errorIndexes);

          }
          // Reached only when nothing threw, so callers can tell an aborted conversion by the
          // absence of this key.
          statusJSON.put("IS_COMPLETED", true);
        } 
        catch(Exception e) 
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured while converting Name to Distinguished Name. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        return statusJSON;
    }
    /**
     * Appends one error entry {code: [key, attribute]} under the line key; several errors on one
     * line build up in the same array.
     */
    public static void fillErrorSummary(String errorLine,String errorKey,Integer errorCode,String attribute,JSONObject errorSummary)
    {
       // Several errors on the same line are appended to that line's array rather than replacing
       // it.
       if(errorSummary.has(errorLine))
       {
           JSONArray errorCodeArray = errorSummary.optJSONArray(errorLine);
           JSONObject errorObj = new JSONObject();
           JSONArray errorObjArray = new JSONArray();
           errorObjArray.put(errorKey);
           // Header-size errors pass a null attribute and so get a one-element array holding only
           // the key.
           if(attribute!=null)
           {
                errorObjArray.put(attribute);
           }
            errorObj.put(String.valueOf(errorCode), errorObjArray);
            errorCodeArray.put(errorObj);
            errorSummary.put(errorLine,errorCodeArray);
       }
       else
       {
            JSONObject errorObj = new JSONObject();
            JSONArray errorObjArray = new JSONArray();
            errorObjArray.put(errorKey);
            if(attribute!=null)
            {
                errorObjArray.put(attribute);
            }
            errorObj.put(String.valueOf(errorCode), errorObjArray);
            JSONArray errorCodeArray = new JSONArray();
            errorCodeArray.put(errorObj);

            errorSummary.put(errorLine,errorCodeArray);

       }



    }
    /**
     * Loads the column and LDAP names of search profile 13 into the two lists without duplicates;
     * object ids 1 and 3 are skipped for memberOf so only group attributes are used. Returns true
     * only when the profile had columns.
     */
    public static boolean fillSearchList(ArrayList<String> columnList,  ArrayList<String> adList,boolean isMemberOf) {
        Long searchProfileId = 13L;
        Integer userObjectId = new Integer(1);
        Integer groupObjectId = new Integer(2);
        Integer contactObjectId = new Integer(3);

        boolean isListFilled = Boolean.FALSE;
        try{
           Hashtable<Integer, ArrayList<Properties>> searchCols = SearchProfileHandler.getSearchProfileColumns(searchProfileId); 
           // An empty profile returns false, and convertNameToDN then keeps its default column
           // arrays.
           if(!searchCols.isEmpty()) {
              Iterator itr = searchCols.keySet().iterator();
              while(itr.hasNext()) {
                Integer objectId = (Integer) itr.next();
                if(isMemberOf && (userObjectId.equals(objectId) || contactObjectId.equals(objectId)))
                {
                    continue;
                }
                ArrayList<Properties> searchArray = searchCols.get(objectId);
                if(!searchArray.isEmpty()) {
                    for (Properties prop: searchArray) {
                        String ldapName = prop.getProperty("ATTRIB_LDAP_NAME");
                        String colName = prop.getProperty("ATTRIB_COLUMN_NAME");
                        // Several object types may share a column; each name is added only once.
                        if(!columnList.contains(colName)){
                            columnList.add(colName);
                        }
                        if(!adList.contains(ldapName)){
                            adList.add(ldapName);
                        }
                    }
                }
            }
            // Set even if every object type was skipped or had no columns, as long as the profile
            // table itself was not empty.
            isListFilled = true;
          }
        }
        catch(Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while filling search list. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        return isListFilled;
    }

     /**
      * Index of the header matching ldapName case-insensitively, or -1; a null header entry
      * throws.
      */
     public static int getLdapNameIndex(Vector vector,String ldapName){

        for( int i=0 ; i < vector.size(); i++){

           Object object = vector.get(i);

              if(object.toString().equalsIgnoreCase(ldapName)){
                  return i; 
              }
        }
        return -1;
     }

     /**
      * Reports the first 1-based row where a value is both added and removed. Multi-valued entries
      * compare exactly, single values ignore case; a missing header gives index -1 and the
      * exception is only logged, leaving status empty.
      */
     public static JSONObject checkForDuplicates(ArrayList<Vector> list,Vector headerVector,String addAttr,String removeAttr,boolean isMultiValueAttr){
        JSONObject status = new JSONObject();
        try{

            int addAttrIndex = getLdapNameIndex(headerVector,addAttr);
            int removeAttrIndex = getLdapNameIndex(headerVector,removeAttr);

            for(int vectorIndx=0; vectorIndx< list.size();vectorIndx++)
            {
                Vector vector = list.get(vectorIndx);
                // The cells are cast to String, so a non-string cell throws and status stays
                // empty.
                String addValue = (String)vector.get(addAttrIndex);
                String removeValue = (String)vector.get(removeAttrIndex);
                if(isMultiValueAttr){

                    String[] addValuesArray = FcLayoutUtil.getMultiValuesFromCSV(addValue);
                    String[] removeValuesArray = FcLayoutUtil.getMultiValuesFromCSV(removeValue);
                    ArrayList<String> removeList = new ArrayList(Arrays.asList(removeValuesArray));
                    for(String value : addValuesArray){
                        // Example: adding A and B while removing b and C passes, because the
                        // multi-valued test is case-sensitive; single values A and a fail.
                        if(removeList.contains(value)){
                            status.put("ERROR_LINE", vectorIndx+1);
                            return status;
                        }
                    }
                }else{
                    if(addValue.equalsIgnoreCase(removeValue)){
                        status.put("ERROR_LINE", vectorIndx+1);
                        return status;
                    }
                }
            }
        }catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking for duplicates. Error message: "+e.getMessage());
            e.printStackTrace();   
        }
        return status;
     }

     /**
      * Returns -1 on the first value other than "true"/"false" in any case, else 1; an empty list
      * gives 1.
      */
     public static int isValidBoolean(ArrayList<Vector> list,int headerIndex){

        for( Vector vector: list) {
            String value = vector.get(headerIndex).toString();
            // Only the exact words pass, in any case; " true" with a leading space, or an empty
            // cell, returns -1.
            if(!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))){
                return -1;
            }
        }
       return 1;
     }

     public static boolean removeFromValuesVectorList(ArrayList<Vector> valuesVectorlist,ArrayList<Integer> errorIndexes){
        
        boolean status = true;

        try{
          
           // Indexes are removed from the highest down so earlier removals do not shift the rows
           // still to delete; the list must be sorted ascending and free of duplicates.
           for(int i = errorIndexes.size()-1 ;i >= 0 ;i--){
              // intValue() selects remove(int index). Passing the Integer itself would call
              // remove(Object) and look for an equal row instead.
              valuesVectorlist.remove(errorIndexes.get(i).intValue());
           } 

        }catch(Exception e){
            // Rows removed before the exception stay removed; false only says that the removal
            // stopped part way.
            status = false;
            sIMFLogger.log(Level.SEVERE, "Exception occured while removing users from values vector list. Error message: "+e.getMessage());
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Turns collected per-row errors into one row each in ADSMBulkObjectNamingConversionDetails.
     * Returns true without writing when the details or requestIdentifier are null.
     */
    public static boolean processObjectsErrorDetail(Long scheduleId,Long requestActionId,Long requestIdentifier,boolean isCreateTask,JSONObject objectsErrorDetail)
    {
        if(objectsErrorDetail != null && requestIdentifier != null)
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            Hashtable<Integer,String> objectsErrorTable = new Hashtable<Integer,String>();

            // Written by setErrorObjectsIdentifier, and skipped in the key loop below.
            JSONObject errorObjectsIdentifier = objectsErrorDetail.has("ERROR_OBJECTS_IDENTIFIER_MAP") ? objectsErrorDetail.getJSONObject("ERROR_OBJECTS_IDENTIFIER_MAP") : null;

            Iterator<String> errorKeySet = objectsErrorDetail.keys();
            while(errorKeySet.hasNext())
            {
                JSONObject errorDetail = null;
                String message = "";
                String errorKey = errorKeySet.next();
                if(errorKey.equals("ERROR_OBJECTS_IDENTIFIER_MAP"))
                {
                    continue;
                }
                else if(errorKey.equals(Integer.toString(AutomationConstants.VALUE_NOT_UNIQUE)))
                {
                    errorDetail = objectsErrorDetail.getJSONObject(Integer.toString(AutomationConstants.VALUE_NOT_UNIQUE));
                    message = "admp.mgmt.external.datasourcetype.statmsg.object_attribute_value_not_unique";
                }
                else if(errorKey.equals(Integer.toString(AutomationConstants.VALUE_NOT_FOUND_IN_AD)))
                {
                    errorDetail = objectsErrorDetail.getJSONObject(Integer.toString(AutomationConstants.VALUE_NOT_FOUND_IN_AD));
                    message = "admp.mgmt.external.datasourcetype.statmsg.object_attribute_value_not_found";
                }
                // Only the two known error codes are expected besides the identifier map; any
                // other key leaves errorDetail null and throws out of the method.
                Iterator<String> errorIndexes = errorDetail.keys();
                while(errorIndexes.hasNext())
                {
                    String indx = errorIndexes.next();
                    Integer index = Integer.valueOf(indx);
                    // The message is formatted with the row's attribute-value JSON text, for
                    // example {"manager":"jdoe"}.
                    String formattedMessage = MessageFormat.format(rb.getString(message),errorDetail.getJSONObject(indx).toString());
                    // Negative indexes are ignored.
                    if(index >= 0 && formattedMessage != null)
                    {
                        if(objectsErrorTable.get(index) == null)
                        {
                            objectsErrorTable.put(index,formattedMessage);
                        }
                        else
                        {
                            // Rows with both ambiguous and missing values get both messages joined
                            // by a space.
                            String appendedMsg = objectsErrorTable.get(index)+" "+formattedMessage;
                            objectsErrorTable.put(index,appendedMsg);
                        }    
                    }
                }
            }
            try
            {
               DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
               Enumeration<Integer> objectIndexes = objectsErrorTable.keys();
               while(objectIndexes.hasMoreElements())
               {
                   Integer index = objectIndexes.nextElement();
                   // The closing sentence differs for create tasks and for tasks that skip failing
                   // objects.
                   String appendMsg =  isCreateTask ? rb.getString("admp.mgmt.external.datasourcetype.statmsg.creation_object_attribute_error_append_message") :  rb.getString("admp.mgmt.external.datasourcetype.statmsg.skipped_user_message_to_append_for_errors");
                   String appendedFinalMsg = objectsErrorTable.get(index)+" "+appendMsg;
                   Row objectIndexIdRow = new Row("ADSMBulkObjectNamingConversionDetails");
                   objectIndexIdRow.set("REQUEST_ACTION", requestActionId);
                   objectIndexIdRow.set("REQUEST_IDENTIFIER", requestIdentifier);
                   objectIndexIdRow.set("ERROR_OBJECT_INDEX",index);
                   // The identifier map from setErrorObjectsIdentifier must be present; without it
                   // this throws and the method returns false with nothing stored.
                   objectIndexIdRow.set("ERROR_OBJECT_IDENTIFIER", errorObjectsIdentifier.getString(String.valueOf(index)));
                   objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE", appendedFinalMsg);
                   dataObj.addRow(objectIndexIdRow);
               }
               // All rows are added in one call; an exception there returns false.
               CommonUtil.getPersistence().add(dataObj);
               return true;
            }
            catch(Exception e)
            {
              sIMFLogger.log(Level.SEVERE, "Exception occured while processing Objects Error Detail. Error message: "+ e.getMessage());
              e.printStackTrace();
              return false;
            }
        }
        return true;
    }
    /**
     * Records a readable identifier for each failing row, taken from the highest-priority unique
     * header, for use by processObjectsErrorDetail.
     */
    public static void setErrorObjectsIdentifier(JSONObject objectsErrorDetail,ArrayList<Vector> list,Vector headerVector)
    {
        // Computed once from the header and then used for every failing row.
        int[] uniqueAttributeHeaderIndex = getUniqueAttributeHeaderIndex(headerVector);
        HashMap<Integer,String> errorObjectsIdentifierMap = new HashMap<Integer,String>();
        Iterator<String> errorKeySet = objectsErrorDetail.keys();
        while(errorKeySet.hasNext())
        {
            JSONObject errorDetail = null;
            String errorKey = errorKeySet.next();
            if(errorKey.equals(Integer.toString(AutomationConstants.VALUE_NOT_UNIQUE)))
            {
                errorDetail = objectsErrorDetail.getJSONObject(Integer.toString(AutomationConstants.VALUE_NOT_UNIQUE));
            }
            else if(errorKey.equals(Integer.toString(AutomationConstants.VALUE_NOT_FOUND_IN_AD)))
            {
                errorDetail = objectsErrorDetail.getJSONObject(Integer.toString(AutomationConstants.VALUE_NOT_FOUND_IN_AD));
            }
            // Any key other than the two error codes, including an existing
            // "ERROR_OBJECTS_IDENTIFIER_MAP", leaves errorDetail null and throws. This method must
            // therefore run once per detail object, before the map is added.
            Iterator<String> errorIndexes = errorDetail.keys();
            while(errorIndexes.hasNext())
            {
                String indx = errorIndexes.next();
                Integer index = Integer.valueOf(indx);
                // A row that fails under both codes gets a single identifier.
                if(index >= 0 &&  errorObjectsIdentifierMap.get(index) == null)
                {
                    // With no identifying header the literal "Undefined" is used.
                    String errorObjectIdentifier = uniqueAttributeHeaderIndex[0] != -1 ? (String)list.get(index).get(uniqueAttributeHeaderIndex[0]) : "Undefined";
                    if(uniqueAttributeHeaderIndex.length == 2)
                    {
                        // Example: with givenName Ann and sn Lee, the identifier is "Ann Lee".
                        errorObjectIdentifier += " " + list.get(index).get(uniqueAttributeHeaderIndex[1]);
                    }
                    errorObjectsIdentifierMap.put(index,errorObjectIdentifier);
                }
            }
        }
        objectsErrorDetail.put("ERROR_OBJECTS_IDENTIFIER_MAP",errorObjectsIdentifierMap);
    }
    /**
     * Picks the first header present in priority order; givenName is paired with sn when both
     * exist, giving two indexes. Returns {-1} when none are present.
     */
    public static int[] getUniqueAttributeHeaderIndex(Vector headerVector)
    {
        String[] attributesArr = {"sAMAccountName","userPrincipalName","mail","employeeID","givenName","sn","name"}; //priority wise order
        for(int i=0;i<attributesArr.length;i++)
        {
            // indexOf uses equals, so header names must match these spellings exactly, including
            // letter case.
            int headerIndex = headerVector.indexOf(attributesArr[i]);
            if(headerIndex != -1)
            {
                if(attributesArr[i].equals("givenName"))
                {
                    int headerIndex2 = headerVector.indexOf("sn");
                    if(headerIndex2 != -1)
                    {
                        return new int[]{headerIndex,headerIndex2};
                    }
                }
                // Example: the header [mail, givenName, sn] gives {0} for mail, [givenName, sn]
                // gives {0, 1}, and [givenName] alone gives {0}.
                return new int[]{headerIndex};
            }
        }
        return new int[]{-1};
    }
    public  static  boolean isExternalOrCSVDataSource(String dataSource)
    {
       // A data source counts as an import source when it is CSV or one of the external types.
       if(isExternalDataSourceType(dataSource) || isCSVDataSource(dataSource))
       {
           return true;
       }
       return false;
    }
    /**
     * Case-insensitive "csv"; a null dataSource throws.
     */
    public static boolean isCSVDataSource(String dataSource)
    {
      if(dataSource.equalsIgnoreCase("csv"))
      {
        return true;
      }
      return false;
    }
    /**
     * The class is loaded by reflection; if it or its method is absent, the exception is only
     * printed and the type counts as not external.
     */
    public static  boolean isExternalDataSourceType(String dataSourceType){


        ArrayList externalDataSources = new ArrayList();
        try
        {
           
           // The class is loaded by name on every call, so this check compiles and runs whether or
           // not that class is on the classpath.
           Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
           // A null parameter list selects the no-argument method, and invoke with a null target
           // calls it as a static method.
           Method getExternalSourceMethod = className.getMethod("getExternalSources",null);
           externalDataSources = (ArrayList)getExternalSourceMethod.invoke(null); 
           for(int i=0;i<externalDataSources.size();i++){

                // Matching ignores case. A null dataSourceType throws once the list is non-empty,
                // and the catch then returns false.
                if(dataSourceType.equalsIgnoreCase((String)externalDataSources.get(i))){

                    return true;
                }

           }
       }catch(Exception e){
           e.printStackTrace();
       }
       return false;
    }

    /**
     * Checks countryCode, co and c per row against ADSMCountriesList; an index of -1 skips that
     * column. Returns the first error message or an empty string.
     */
    public static String validateCountryValues(int countryCodeIndex, int coIndex, int cIndex, ArrayList<Vector> list, AdventNetResourceBundle rb) {
        String errorMsg = "";
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
            // Reads every column of the countries table through the cached persistence layer.
            query.addSelectColumn(Column.getColumn("ADSMCountriesList", "*"));
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            Hashtable<String,String> countryCodeHash = new Hashtable <String,String>();
            Hashtable<String,String> coHash = new Hashtable <String,String>();
            Hashtable<String,String> cHash = new Hashtable <String,String>();
            Hashtable<String,String> alphaCodeHash = new Hashtable <String,String>();

            if (!dataObject.isEmpty())
            {
                Iterator itr = dataObject.getRows("ADSMCountriesList");
                while(itr.hasNext()){
                    Row r = (Row) itr.next() ;
                    // Numeric codes become text without leading zeros: a stored 40 becomes "40",
                    // so a cell holding "040" does not match it.
                    String countryCodeValue = Integer.toString((Integer)r.get("countryCode"));
                    String alpha_3 = (String) r.get("ALPHA_3");
                    String co = (String) r.get("co");
                    String c = (String) r.get("c");

                    // The tables serve as sets; only their keys are used.
                    countryCodeHash.put(countryCodeValue,"");
                    coHash.put(co,"");
                    cHash.put(c,"");
                    alphaCodeHash.put(alpha_3,"");
                }
            }

            int rowIndex = 1;
            for(Vector vector : list) {


                if (countryCodeIndex != -1)
                {
                    String csvCountryCode = vector.get(countryCodeIndex).toString();
                    // Blank cells are skipped, but the untrimmed text is what gets compared, so "
                    // 40" with a leading space fails.
                    if( !csvCountryCode.trim().isEmpty())
                    {
                        // Exactly three letters are checked as an ALPHA_3 code, case-sensitively;
                        // anything else is checked against numeric codes.
                        if( Pattern.matches("[a-zA-Z]{3}", csvCountryCode))
                        {
                            if(alphaCodeHash.get(csvCountryCode) == null)
                            {
                                errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.country_field_value_is_not_valid"), "countryCode", rowIndex);
                                return errorMsg;
                            }
                        }
                        else
                        {
                            if(countryCodeHash.get(csvCountryCode) == null)
                            {
                                errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.country_field_value_is_not_valid"), "countryCode", rowIndex);
                                return errorMsg;
                            }
                        }
                    }

                }

                if (coIndex != -1)
                {
                    String coValue = vector.get(coIndex).toString();
                    // co and c are compared exactly, including letter case.
                    if( !coValue.trim().isEmpty() && coHash.get(coValue) == null)
                    {
                        errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.country_field_value_is_not_valid"), "co", rowIndex);
                        return errorMsg;
                    }
                }

                if (cIndex != -1)
                {
                    String cValue = vector.get(cIndex).toString();
                    if( !cValue.trim().isEmpty() && cHash.get(cValue) == null)
                    {
                        errorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.country_field_value_is_not_valid"), "c", rowIndex);
                        return errorMsg;
                    }
                }

                rowIndex++;

            }
                
        } 
        catch(Exception e) 
        {
            e.printStackTrace();
        }

        // Empty both when every row passed and when an exception was only printed.
        return errorMsg;
    }
    /**
     * Builds SQL selecting GUID and DN (with UNIQUE_ID and OBJECT_CLASS for users and groups) of
     * live objects in one domain whose DN is in DNArray, unioned over the chosen types. An empty
     * type list throws on get(0) and returns null.
     */
    public static String getQueryForObjectDetails(String[] DNArray,String domainName, ArrayList objectType){


        String queryString = null;
        try{

           QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
           // Holds one SQL string for each requested object type.
           ArrayList queryList = new ArrayList();

           if(objectType.contains("users"))
           {
            SelectQuery userQuery =new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            // The aliases GUID and DN let the queries union on the same column names, and
            // isValidUserorGroup reads results by those names.
            userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID","GUID"));
            userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME","DN"));
            userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","UNIQUE_ID"));
            userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","OBJECT_CLASS"));

            Criteria userCrit =new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"),DNArray,8);
            userCrit = userCrit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),Integer.valueOf(1), 0));
            userCrit = userCrit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),domainName, 0));
            userQuery.setCriteria(userCrit);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(userQuery));
           }

           if(objectType.contains("groups"))
           {
            SelectQuery groupQuery =new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID","GUID"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME","DN"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","UNIQUE_ID"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_CLASS"));
            
            Criteria groupCrit =new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"),DNArray,8);
            groupCrit = groupCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"),Integer.valueOf(1), 0));
            groupCrit = groupCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"),domainName, 0));
            groupQuery.setCriteria(groupCrit);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(groupQuery));
           }
           if(objectType.contains("contact"))
           {
            SelectQuery contactQuery =new SelectQueryImpl(Table.getTable("ADSMContactGeneralDetails"));
            contactQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "OBJECT_GUID","GUID"));
            contactQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "DISTINGUISHED_NAME","DN"));
            
            Criteria contactCrit =new Criteria(Column.getColumn("ADSMContactGeneralDetails", "DISTINGUISHED_NAME"),DNArray,8);
            contactCrit = contactCrit.and(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "IS_DELETED"),Integer.valueOf(1), 0));
            contactCrit = contactCrit.and(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "DOMAIN_NAME"),domainName, 0));
            contactQuery.setCriteria(contactCrit);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(contactQuery));
           }
           if(objectType.contains("computer"))
           {
            SelectQuery computerQuery =new SelectQueryImpl(Table.getTable("ADSMComputerGeneralDetails"));
            computerQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "OBJECT_GUID","GUID"));
            computerQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME","DN"));
            
            Criteria computerCrit =new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"),DNArray,8);
            computerCrit = computerCrit.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"),Integer.valueOf(1), 0));
            computerCrit = computerCrit.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"),domainName, 0));
            computerQuery.setCriteria(computerCrit);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(computerQuery));
           }

            // A single type is returned as its own SELECT; two or more are combined by the query
            // generator.
            queryString = queryList.size() > 1 ? queryGen.getUnionQuery(0, 0, "GUID", true, queryList) : (String)queryList.get(0);

        }
        catch(Exception ex){

            ex.printStackTrace();

        }
        return queryString;
    }
}
