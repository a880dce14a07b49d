package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

// Helpers that gather action lists, tab and role data, and sync technician and user details
// between the directory and the local tables.
public class HelpdeskUtil implements FcLayoutConstants {
    private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());

    /**
     * Roles are collected across every domain the login can access, then merged into one action
     * set, so an action granted in several domains appears once.
     */
    public static HashSet<Long> getTotalActionList(Long loginId)
    {
        ArrayList<String> domainNameList = HDTDomainHandler.getDomainNamesList(loginId);
        HashSet<Long> roleList = new HashSet<Long>();
        HashSet<Long> actionList = new HashSet<Long>();
        for(String domainName:domainNameList)
        {
            HashSet<Long> domainRoleList = getRoleList(domainName, loginId);
            for(Long roleId:domainRoleList)
            {
                // This guard only skips duplicates, which HashSet.add already does.
                if(!roleList.contains(roleId))
                {
                    roleList.add(roleId);
                }
            }
        }
        for(Long roleId:roleList)
        {
            HashSet<Long> roleActions = ADMPRoleHandler.getRoleActions(roleId);
            // Each role's actions come from ADMPRoleHandler here, while getActionList below uses
            // HelpDeskRoleUtil.
            actionList.addAll(roleActions);
        }
        return actionList;
    }
    public static boolean isADMPLocalUser(Long loginId, boolean adminReq)
    {
        boolean status = false;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginId, 0);
            // Only logins in the "ADManager Plus Authentication" domain count as local users. Any
            // error gives false.
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),"ADManager Plus Authentication", 0));
            if(!adminReq)
            {
                // Comparator 1 excludes the built-in admin login unless adminReq is set.
                crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),CommonUtil.ADMIN_LOGIN_ID, 1));
            }
            DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);
            if(!obj.isEmpty())
            {
                status = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return status;
    }
    public static HashSet<Long> getActionList(String domainName, Long loginId)
    {
        HashSet<Long> domainVsRoleId = getRoleList(domainName, loginId);
        return getActionList(domainVsRoleId);
    }
    public static HashSet<Long> getActionList(HashSet<Long> domainVsRoleId)
    {
        HashSet<Long> actionList = new HashSet<Long>();

        for(Long roleId:domainVsRoleId)
        {
            HashSet<Long> roleActions = HelpDeskRoleUtil.getRoleActions(roleId);
            actionList.addAll(roleActions);
        }
        return actionList;
    }
    /**
     * Returns true when any of the given roles grants the tab whose id is "reports"; loginId is
     * not used.
     */
    public static boolean isReportsTabDelegated(ArrayList<Long>roleList,Long loginId)
    {
        boolean showReports = false;
        ArrayList<Properties> tabList = new ArrayList<Properties>();
        for(Long roleId:roleList)
        {
            ArrayList<Properties> roleTabList = ADMPRoleHandler.getTabsForRole(roleId);
            for(Properties tab:roleTabList)
            {
                if(!tabList.contains(tab))
                {
                    tabList.add(tab);
                }
            }
        }
        for(Properties tab:tabList)
        {
            String tabID = tab.getProperty("id");
            // A tab without an "id" property would throw here.
            if(tabID.equals("reports"))
            {
                showReports = true;
            }
        }
        return showReports;
    }
    /**
     * Syncs technician login names and full names in this domain from the user details table,
     * matched by object GUID.
     */
    public static void updateAAALoginConfigurations(String domainName)
    {
        try
        {
            List<HashMap<String,Object>> technicianNamesMap = getTechnicianNamesMap(domainName);
            List<String> techniciansGuidList =  new ArrayList<String>();

            for (Map<String,Object> techDetails : technicianNamesMap) {
                String techGuid =  (String) techDetails.get("OBJECT_GUID");
                techniciansGuidList.add(techGuid);
            }
            // With no technicians the GUID lookup is skipped entirely, which avoids building an IN
            // criteria from an empty array.
            if(!(techniciansGuidList.isEmpty())){
                Map<String,Properties> guidVsFullNameSamName = getGuidVsFullNameSamNameMap(techniciansGuidList,domainName);
                for (HashMap<String,Object> techDetails : technicianNamesMap) {
                    Long loginId = (Long) techDetails.get("LOGIN_ID");
                    Long userId = (Long) techDetails.get("USER_ID");
                    String objectGuid =  (String) techDetails.get("OBJECT_GUID");
                    String samNameFromAaaLogin = (String) techDetails.get("LOGIN_NAME");
                    String fullNameFromAaaUser = (String) techDetails.get("USER_NAME");

                    Properties fullNameAndSamNameProp = guidVsFullNameSamName.get(objectGuid);
                    // Technicians whose GUID has no matching details row are left unchanged.
                    if(fullNameAndSamNameProp != null){    
                        String fullNameFromDetailsTable =  (String) fullNameAndSamNameProp.getProperty("FULL_NAME");
                        String samNameFromDetailsTable = (String) fullNameAndSamNameProp.getProperty("SAM_ACCOUNT_NAME");
                        // A login name or full name is rewritten only when the details table has a
                        // non-empty value that differs from the stored one, so matching rows cause
                        // no update.
                        if(samNameFromDetailsTable!=null && !samNameFromDetailsTable.equals("") && !samNameFromDetailsTable.equals(samNameFromAaaLogin)){
                             updateLogonNameinAaaLogin(loginId,samNameFromDetailsTable);
                        }
                        if(fullNameFromDetailsTable!=null && !fullNameFromDetailsTable.equals("") && !fullNameFromDetailsTable.equals(fullNameFromAaaUser)){
                             updateFullNameinAaaUser(userId,fullNameFromDetailsTable);
                        }
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an empty string when the login has no GUID mapping or the lookup fails.
     */
    public static String getGUIDFromLoginId(Long loginId){
        String guid = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("AdsmHdtLoginIdGuidMapping", "LOGIN_ID"),loginId , 0);
            DataObject dataObject = CommonUtil.getPersistence().get("AdsmHdtLoginIdGuidMapping", criteria);
            if(!dataObject.isEmpty()){
                // Only one mapping row is read per login.
                Row row = dataObject.getRow("AdsmHdtLoginIdGuidMapping");
                guid = (String) row.get("OBJECT_GUID");
            }
        }
         catch (Exception e) {
            e.printStackTrace();
        }
        return guid;
 }
    public static List<HashMap<String,Object>> getTechnicianNamesMap(String domainName)
    {
        List<HashMap<String,Object>> technicianNamesMap = new ArrayList<HashMap<String,Object>>();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Both joins use join type 2, so only logins that have a user row and a GUID mapping
            // row come back.
            query.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("AaaLogin"),new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            query.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("AdsmHdtLoginIdGuidMapping"),new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
            // AaaLogin stores the flat domain name, so the given domain name is first mapped to
            // DOMAIN_FLAT_NAME before filtering.
            String domainFlatName = DomainUtil.getDomainDetails(domainName).getProperty("DOMAIN_FLAT_NAME");
            Criteria criteria = new Criteria( Column.getColumn("AaaLogin","DOMAINNAME"),domainFlatName,0 );
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty())
           {
                Iterator aaauserIterator = dataObject.getRows("AaaUser");
                Iterator adsmHtdLoginIdGuidIterator=dataObject.getRows("AdsmHdtLoginIdGuidMapping");
                Iterator aaaloginIterator = dataObject.getRows("AaaLogin");
                // The three iterators are advanced together, which assumes the DataObject returns
                // the AaaUser, AaaLogin and mapping rows in matching order and equal counts. If
                // AaaUser or the mapping table held fewer rows, next() would throw and be caught
                // below, leaving a partial list.
                while(aaaloginIterator.hasNext()){
                     Row aaaloginRow = (Row)aaaloginIterator.next();
                     Row aaauserRow = (Row)aaauserIterator.next();
                     Row loginIdGuidRow = (Row)adsmHtdLoginIdGuidIterator.next();
                     HashMap<String,Object> techDetails = new HashMap<String,Object>();
                     techDetails.put("LOGIN_NAME",(String)aaaloginRow.get("NAME"));
                     techDetails.put("OBJECT_GUID",(loginIdGuidRow.get("OBJECT_GUID")));
                     techDetails.put("LOGIN_ID",(Long)aaaloginRow.get("LOGIN_ID"));
                     techDetails.put("USER_ID",(Long)aaaloginRow.get("USER_ID"));
                     techDetails.put("USER_NAME",(String)aaauserRow.get("FULL_NAME"));
                     technicianNamesMap.add(techDetails);             
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return technicianNamesMap;
    }
    /**
     * The returned map is keyed by OBJECT_GUID and holds FULL_NAME and SAM_ACCOUNT_NAME. Null
     * values would make Properties.put throw, which ends the loop.
     */
    public static Map<String,Properties> getGuidVsFullNameSamNameMap(List<String> techniciansGuidList,String domainName)
    {
        Map<String,Properties> guidVsFullNameSamName = new HashMap<String,Properties>();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            String detailsTableName ="ADSMUserGeneralDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable(detailsTableName));
            query.addSelectColumn(Column.getColumn(detailsTableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(detailsTableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(detailsTableName, "SAM_ACCOUNT_NAME"));
            query.addSelectColumn(Column.getColumn(detailsTableName, "FULL_NAME"));
            query.addSelectColumn(Column.getColumn(detailsTableName, "OBJECT_GUID"));
            // Only rows with IS_DELETED equal to 1 are read, limited to this domain and to the
            // given GUIDs through the comparator 8 list criteria.
            Criteria criteria = new Criteria(Column.getColumn(detailsTableName, "IS_DELETED"),new Integer(1) , 0);
            criteria = criteria.and(new Criteria(Column.getColumn(detailsTableName, "DOMAIN_NAME"),domainName , 0));
            criteria = criteria.and(new Criteria(Column.getColumn(detailsTableName, "OBJECT_GUID"),techniciansGuidList.toArray(new String[techniciansGuidList.size()]) , 8));
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next()){
                Properties prop = new Properties();
                String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
                String fullName = (String) dataSet.getValue("FULL_NAME");
                String samAccountName = (String) dataSet.getValue("SAM_ACCOUNT_NAME");
                prop.put("FULL_NAME",fullName);
                prop.put("SAM_ACCOUNT_NAME",samAccountName);
                // If several rows share a GUID, the last row read wins.
                guidVsFullNameSamName.put(objectGuid,prop);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The data set and connection are closed even when the query fails, and a partly
            // filled map is returned in that case.
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return guidVsFullNameSamName;
    }
    public static void updateLogonNameinAaaLogin(Long loginId,String newLoginName)
    {
        logger.log(Level.INFO,"updating new login name for loginId : "+loginId);
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginId,0);
            UpdateQuery query = new UpdateQueryImpl("AaaLogin");
            query.setCriteria(criteria);
            query.setUpdateColumn("NAME",newLoginName );
            // The non-transactional persistence is used, so each rename is committed on its own
            // and a failure later in the loop does not undo earlier ones.
            CommonUtil.getPersistenceNT().update(query);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void updateFullNameinAaaUser(Long userId,String newFullName)
    {
        logger.log(Level.INFO,"updating new Full name for userId : "+userId);
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userId,0);
            UpdateQuery query = new UpdateQueryImpl("AaaUser");
            query.setCriteria(criteria);
            query.setUpdateColumn("FULL_NAME",newFullName );
            CommonUtil.getPersistenceNT().update(query);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * For each login in the domain, fills local user fields from the directory entry with the same
     * sAMAccountName.
     */
    public static void updateAAAUserConfigurations(String domainName)
    {
        try
        {
            ArrayList<Hashtable> technicianList = getTechnicianList(domainName);
            for(Hashtable hash : technicianList)
            {
                String loginName = (String)hash.get("LOGIN_NAME");
                Long loginId = (Long)hash.get("LOGIN_ID");
                Long userId = (Long)hash.get("USER_ID");
                Properties userDetails = getUserDetails(loginName,domainName);
                // An empty Properties means the directory lookup found nothing or failed, and the
                // user row is then left as it is.
                if(userDetails.size() > 0)
                {
                    updateUserDetails(userId,userDetails);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }        
    }
    public static void updateUserDetails(Long userId,Properties userDetails)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userId,0);
            UpdateQuery query = new UpdateQueryImpl("AaaUser");
            query.setCriteria(criteria);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "DESCRIPTION"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            String mail="";
            String description="";
            String name = "";
            if(!dataObject.isEmpty())
            {
                Row r = dataObject.getFirstRow("AaaUser");
                mail = (String)r.get("EMAIL_ADDRESS");
                description = (String)r.get("DESCRIPTION");
                name = (String)r.get("FULL_NAME");
                boolean update = false;
                // Mail and description are filled in only when the stored value is null, "-" or
                // empty, so values already set locally are kept.
                if(mail == null || mail.equalsIgnoreCase("-") || mail.equalsIgnoreCase(""))
                {
                    update = true;
                    query.setUpdateColumn("EMAIL_ADDRESS",userDetails.getProperty("mail"));
                }
                if(description == null || description.equalsIgnoreCase("-") || description.equalsIgnoreCase(""))
                {
                    update = true;
                    query.setUpdateColumn("DESCRIPTION",userDetails.getProperty("description"));
                }
                // The full name is always overwritten while the stored name is non-null, even with
                // "-" when the directory has no name.
                if(name != null)
                {
                    update = true;
                    query.setUpdateColumn("FULL_NAME", userDetails.getProperty("name"));
                }
                // No update is issued unless at least one column was set above.
                if(update)
                {
                    CommonUtil.getPersistenceNT().update(query);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }        
    }
    public static ArrayList<Hashtable> getTechnicianList(String domainName)
    {
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        try
        {
            // The domain name is replaced by its flat name because AaaLogin.DOMAINNAME holds the
            // flat form.
            Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
            domainName = (String)domainproperties.getProperty("DOMAIN_FLAT_NAME");
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
            if(!dataObject.isEmpty())
            {
                Iterator iterator = dataObject.getRows("AaaLogin");
                while(iterator.hasNext())
                {
                    Row row = (Row)iterator.next();
                    Hashtable<String,Object> hash = new Hashtable();
                    hash.put("LOGIN_NAME", (String)row.get("NAME"));
                    hash.put("LOGIN_ID", (Long)row.get("LOGIN_ID"));
                    hash.put("USER_ID", (Long)row.get("USER_ID"));
                    list.add(hash);                    
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }        
        return list;
    }
    public static Properties getUserDetailsAndCertificate(String adAttribute,String mappingValue,String domainName)
    {
        Properties ret = new Properties();
        try
        {
            String[] props ={"distinguishedName","userCertificate","sAMAccountName"};
            ArrayList attributeList = new ArrayList();
            for(int i=0;i<props.length;i++)
            {
                attributeList.add(props[i]);
            }
            // Only mappingValue is escaped; adAttribute is placed into the filter as given, so
            // callers must pass a plain attribute name.
            String searchString = "(&(objectClass=user)(objectCategory=person)("+adAttribute+"="+escapeLdapFilterValue(mappingValue)+"))";
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList list =  ADHandler.getObjectsWithOutListener(domainDetails,domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
            // Only the first matching directory entry is used; with no match an empty Properties
            // is returned.
            if(list.size() > 0)
            {
                Properties p = (Properties)list.get(0);
                for(int i=0;i<props.length;i++)
                {
                    ArrayList values  = (ArrayList)p.get(props[i]);
                    String key = props[i];
                    // userCertificate keeps every value as a list, or an empty list when absent;
                    // the other attributes keep only their first value or "-".
                    if(key.equals("userCertificate"))
                    {
                        if(values != null&&values.size()>0)
                        {
                            ret.put(key, values);
                        }
                        else
                        {
                            ret.put(key, new ArrayList());
                        }
                    }
                    else
                    {
                        if(values != null&&values.size()>0)
                        {
                            ret.put(key, values.get(0));
                        }
                        else
                        {
                            ret.put(key, "-");
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    public static Properties getUserDetails(String loginName,String domainName)
    {
        Properties ret = new Properties();
        try
        {
            String[] props ={"mail","description","name"};
            ArrayList attributeList = new ArrayList();
            for(int i=0;i<props.length;i++)
            {
                attributeList.add(props[i]);
            }
            String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+escapeLdapFilterValue(loginName)+"))";
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, DelegationUtil.ADMIN_LOGIN_ID);
            // samAccountName is passed through escapeLdapFilterValue so that '*', '(', ')', '\' or
            // NUL in a login name cannot widen or break the filter; for example "a*b" is sent as
            // "a\2ab".
            ArrayList list =  ADHandler.getObjectsWithOutListener(domainDetails,domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
            if(list.size() > 0)
            {
                Properties p = (Properties)list.get(0);
                for(int i=0;i<props.length;i++)
                {
                    ArrayList values  = (ArrayList)p.get(props[i]);
                    if(values != null&&values.size()>0)
                    {
                        ret.put(props[i], values.get(0));
                    }
                    else
                    {
                        ret.put(props[i], "-");
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    public static ArrayList getEscapedOUDNList(String domainName,Long loginId)
    {
        ArrayList ouList = new ArrayList();
        try
        {
            // Free and Standard licenses get no OU list at all.
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense())
            {
                Table baseTable = Table.getTable("ADMPUsersOUMapping");
                Table joinTable = Table.getTable("ADSMOUDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable,joinTable,new String[]{"OU_DISTINGUISHED_NAME"},new String[]{"DISTINGUISHED_NAME"},1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMOUDetails","*"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping","LOGIN_ID"), loginId, 0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping","DOMAIN_NAME"), domainName, 0));
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping","TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                DataObject roleObj = CommonUtil.getCachedPersistence().get(query);
                // The criteria are applied to the cached rows in memory rather than in the query
                // itself.
                Iterator it = roleObj.getRows("ADMPUsersOUMapping",crit);
                while(it.hasNext())
                {
                    Row r = (Row)it.next();
                    String ouDN = (String) r.get("OU_DISTINGUISHED_NAME");
                    Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"), ouDN, 0);
                    Row row = roleObj.getRow("ADSMOUDetails",criteria);
                    // An OU is added when it has no details row or its details row has IS_DELETED
                    // equal to 1. Duplicates are removed after escaping.
                    if(row == null|| ( (Integer)row.get("IS_DELETED")).intValue()==1)
                    {
                        ouDN = EscapeUtil.getEscapedOuDN(ouDN);
                        if(!ouList.contains(ouDN))
                        {
                            ouList.add(ouDN);
                        }
                    }
                }
            }
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouList;
    }
    // Escapes the characters that have a meaning inside an LDAP search filter value
    private static String escapeLdapFilterValue(String value)
    {
        // A null value stays null, and string concatenation then writes the text "null" into the
        // filter.
        if(value == null)
        {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // Each special character becomes a backslash plus two hex digits, so "x(y)" becomes
        // "x\28y\29". All other characters, including non-ASCII ones, are copied unchanged.
        for(char c : value.toCharArray())
        {
            switch(c)
            {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
