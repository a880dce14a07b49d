package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import org.json.JSONObject;

/**
 * Helpers that look up technician email addresses, HDT login ids and file server lists.
 */
public class HelpdeskUtil implements FcLayoutConstants {

    public static Hashtable<Long,String> getEmailIdsOfTechnicians(List<Long> loginIds) {
        Hashtable loginIdVsEmailId = new Hashtable();
        Properties domainNameList = DomainUtil.getDomainFlatNamevsDomainName();
        try{
      
            for(int i=0;i<loginIds.size();i++){
                Long id = loginIds.get(i);
                // The admin login's address comes from the mail settings and not from AaaUser. If
                // that setting is null or empty, the id stays in the list and goes through the
                // query below like any other login.
                if(id.equals(CommonUtil.ADMIN_LOGIN_ID)){
                    String adminEmailId = getAdminEmailAddress();
                    if(adminEmailId != null && !adminEmailId.isEmpty()){
                        loginIdVsEmailId.put(id,adminEmailId);
                        // Removes from the caller's list while indexing forward, so the element
                        // after the admin id shifts into slot i and is skipped. This relies on the
                        // admin id appearing at most once. The caller's list is changed too.
                        loginIds.remove(id); // we have already collected the email id of Admin so it is removed
                    }
                }
            }
            // With no ids left there is nothing to look up. The check also keeps an empty IN list
            // out of the query.
            if(loginIds.size() != 0) {
                Table baseTable = Table.getTable("AaaLogin");
                Table joinTable = Table.getTable("AaaUser");
                Table userTable = Table.getTable("ADSMUserGeneralDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable, joinTable, new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2);
                query.addJoin(join);
                join = new Join(baseTable, userTable, new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"));
                query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
                query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
                query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
                query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "USERID"));
                query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));
                Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(new Long[]{}), 8);
                // Only users not marked deleted are kept, meaning IS_DELETED is 1 or null. The
                // left join on ADSMUserGeneralDetails means logins with no user-details row come
                // through with null here.
                Criteria isDeleted = new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1,0);
                isDeleted = isDeleted.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),null,0));
                criteria = criteria.and(isDeleted);
                query.setCriteria(criteria);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                if(!dataObject.isEmpty()){
                    JSONObject objectGuidVsAttributeValues = getEmailMobileAttributeValues(dataObject, domainNameList);
                    Iterator aaaLoginRows = dataObject.getRows("AaaLogin");
                    Iterator aaaUserRows = dataObject.getRows("AaaUser");
                    while (aaaLoginRows.hasNext()) {
                        Row aaaLoginRow = (Row)aaaLoginRows.next();
                        // Walks the AaaLogin and AaaUser rows in step, assuming the inner join
                        // returns them in matching order with one AaaUser row per login.
                        Row aaaUserRow = (Row)aaaUserRows.next();
                        Long loginIdCurr = (Long)aaaLoginRow.get("LOGIN_ID");
                        String domainFlatName = (String)aaaLoginRow.get("DOMAINNAME");
                        // Product-local accounts have no directory entry, so their stored email is
                        // used directly, and a blank one is skipped and never added to the result.
                        if(domainFlatName.equals("ADManager Plus Authentication")) {
                            String mailId = (String)aaaUserRow.get("EMAIL_ADDRESS");
                            if(mailId != null && !mailId.trim().equals("")) {
                                loginIdVsEmailId.put(loginIdCurr, mailId);
                            }
                        } else {
                            String mailId = (String)aaaUserRow.get("EMAIL_ADDRESS");
                            // For directory users, the stored email is only the fallback. A value
                            // read from the domain's configured mail attribute, keyed by object
                            // GUID, replaces it when one is present.
                            String value = (mailId != null && !mailId.trim().equals("")) ?mailId : "";
                            String objName = (String)aaaLoginRow.get("NAME");
                            String domainName =  (String)domainNameList.get(domainFlatName);
                            Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), objName, 0);
                            crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"),domainName,0));
                            crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1 , 0));
                            // Unlike the query criteria, this lookup requires IS_DELETED = 1, so a
                            // null flag gives no row. A null row or GUID throws, and the catch
                            // below then returns only the entries collected so far.
                            Row userDetailsRow = dataObject.getRow("ADSMUserGeneralDetails",crit);
                            String objectGuid = userDetailsRow.get("OBJECT_GUID").toString();
                            if(objectGuidVsAttributeValues.has(objectGuid)) {
                                value = objectGuidVsAttributeValues.get(objectGuid).toString();
                            }
                            loginIdVsEmailId.put(loginIdCurr,value);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return loginIdVsEmailId;
    }

    /**
     * Groups object GUIDs of non-local logins by domain, fetches each domain's mail attribute list
     * once, then resolves all values in one call made as the admin login. Any failure returns an
     * empty object.
     */
    public static JSONObject getEmailMobileAttributeValues(DataObject dataObject, Properties domainNameList) {
        JSONObject objectGuidVsAttributeValues = new JSONObject();
        try {
            JSONObject domainVsAttributeList = new JSONObject();
            JSONObject domainNameVsObjectGuids = new JSONObject();
            Iterator aaaLoginRows = dataObject.getRows("AaaLogin");
            while(aaaLoginRows.hasNext()) {
                ArrayList attributeList = new ArrayList();
                Row aaaLoginRow = (Row)aaaLoginRows.next();
                String domainFlatName = (String)aaaLoginRow.get("DOMAINNAME");
                if(!domainFlatName.equals("ADManager Plus Authentication")) {
                    String objName = (String) aaaLoginRow.get("NAME");
                    String domainName = (String) domainNameList.get(domainFlatName);
                    Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), objName, 0);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
                    Row userDetailsRow = dataObject.getRow("ADSMUserGeneralDetails", crit);
                    String objectGuid = userDetailsRow.get("OBJECT_GUID").toString();
                    // The attribute list is fetched only on the first login seen from each domain,
                    // and later logins from that domain reuse it.
                    if(!domainVsAttributeList.has(domainName)){
                        attributeList = NotificationTemplateHandler.getMailOrMobileAttributeList(domainName, NotificationConstants.MAIL_TYPE_ID);
                        domainVsAttributeList.putOpt(domainName,attributeList);
                    }
                    ArrayList guids = new ArrayList();
                    if(domainNameVsObjectGuids.has(domainName)){
                        guids = (ArrayList) domainNameVsObjectGuids.get(domainName);
                        guids.add(objectGuid);
                        domainNameVsObjectGuids.putOpt(domainName,guids);
                    } else{
                        guids.add(objectGuid);
                        domainNameVsObjectGuids.putOpt(domainName,guids);
                    }
                }
            }
            objectGuidVsAttributeValues = NotificationTemplateHandler.getMailMobileAttributeValuesObj(CommonUtil.ADMIN_LOGIN_ID, domainVsAttributeList, domainNameVsObjectGuids, "User", NotificationConstants.MAIL_TYPE_ID);
        }catch(Exception e){e.printStackTrace();}
        return objectGuidVsAttributeValues;
    }
    
    public static String getAdminEmailAddress() {
        String adminEmailId = "";
        try{
            // Reads the single mail settings row. An empty table or an exception leaves the empty
            // string, but a stored null is returned as null.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMailSettings", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMailSettings");
                adminEmailId = (String) row.get("ADMIN_MAIL_ID");
            }
        }
        catch(Exception e){e.printStackTrace();}
        return adminEmailId;
    }
    
    public static ArrayList getAllHDTs()
    {
        return getAllHDTs(false);
    }

    /**
     * Returns login ids holding the Administrator role. If the flag is set, only accounts with
     * status NEW or ACTIVE are kept, sorted by login id. Errors give whatever was collected before
     * the failure.
     */
    public static ArrayList getAllHDTs(boolean onlyEnabledHDTs)
    {
        ArrayList loginIdList = new ArrayList();
        try
        {
            Long administratorRoleId = AuthUtil.getRoleId("Administrator");
            Table aaaLoginTable = Table.getTable("AaaLogin");
            Table aaaAccountTable = Table.getTable("AaaAccount");
            Table aaaAccountStatusTable = Table.getTable("AaaAccountStatus");
            Table aaaAuthorizedRoleTable = Table.getTable("AaaAuthorizedRole");

            SelectQuery query = new SelectQueryImpl(aaaAuthorizedRoleTable);

            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));

            Join join = new Join(aaaAuthorizedRoleTable, aaaAccountTable, new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 1);
            query.addJoin(join);
            join = new Join(aaaAccountTable, aaaLoginTable, new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2);
            query.addJoin(join);
            // A left join to account status means unfiltered calls still include accounts that
            // have no status row.
            join  = new Join(aaaAccountTable, aaaAccountStatusTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
            query.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), administratorRoleId, 0);
            if(onlyEnabledHDTs)
            {
            	query.addSortColumn(new SortColumn("AaaLogin", "LOGIN_ID", true));
                crit = crit.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), new String[]{"NEW","ACTIVE"}, 8));
            }
            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("AaaLogin");
            while(it.hasNext())
            {
                Row row = (Row) it.next();
                loginIdList.add((Long)row.get("LOGIN_ID"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return loginIdList;
    }

    public static HashMap<String,HashSet<Long>> getHDTsWithoutOURestriction(){
         return getHDTsWithoutOURestriction(HelpdeskUtil.getAllHDTs());
    }
    
    /**
     * Maps every configured domain, including ones with no match, to the HDTs whose role mapping
     * for that domain has a null OU, meaning no OU restriction. The left join to the OU mapping
     * makes a missing OU row count as null too.
     */
    public static HashMap<String,HashSet<Long>> getHDTsWithoutOURestriction(ArrayList<Long> loginIdList){
        HashMap<String,HashSet<Long>> domainVsLoginId = new HashMap();
        ArrayList<String> domainNameList = DomainUtil.getConfiguredDomainNamesList();
        for(String domainName : domainNameList){
            domainVsLoginId.put(domainName,new HashSet());
        }
        Connection connection =null; 
        DataSet dataSet = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            query.addJoin(new Join("ADMPUsersRoleMapping","ADMPUsersOUMapping", new String[] {"LOGIN_ID","ADMP_DOMAIN_NAME"},new String[] {"LOGIN_ID","DOMAIN_NAME"},1));
            Column distColumn = Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME").distinct();
            distColumn.setColumnAlias("DISTINCT_DOMAIN_NAME");
            query.addSelectColumn(distColumn);
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
            query.addSortColumn(new SortColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME", true));
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIdList.toArray(new Long[]{}), 8);
            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"), null, 0));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next()){
                String domainName = (String)dataSet.getValue("DISTINCT_DOMAIN_NAME");
                Long loginId = (Long)dataSet.getValue("LOGIN_ID");
                // The "All Domains" mapping grants the login every configured domain.
                if(domainName.equals("All Domains")){
                    for(String domain : domainNameList){
                        domainVsLoginId.get(domain).add(loginId);
                    }
                }else{
                    // A domain name that is not configured has no entry, so this throws and the
                    // remaining rows are dropped by the catch.
                    domainVsLoginId.get(domainName).add(loginId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            // The data set and connection are closed on every path, including after a failure.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return domainVsLoginId;
    }
    
    /**
     * Like the unrestricted variant but for HDTs with an OU restriction, where the value maps each
     * login id to its sorted OU list.
     */
    public static HashMap<String,HashMap<Long,ArrayList<HashMap>>> getHDTsWithSameOURestriction(ArrayList<Long> loginIdList){
        HashMap<String,HashMap<Long,ArrayList<HashMap>>> domainVsLoginId = new HashMap();
        ArrayList<String> domainNameList = DomainUtil.getConfiguredDomainNamesList();
        for(String domainName : domainNameList){
            domainVsLoginId.put(domainName,new HashMap());
        }
        Connection connection =null; 
        DataSet dataSet = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            query.addJoin(new Join("ADMPUsersRoleMapping","ADMPUsersOUMapping", new String[] {"LOGIN_ID","ADMP_DOMAIN_NAME"},new String[] {"LOGIN_ID","DOMAIN_NAME"},1));
            Column distColumn = Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME").distinct();
            distColumn.setColumnAlias("DISTINCT_DOMAIN_NAME");
            query.addSelectColumn(distColumn);
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
            query.addSortColumn(new SortColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME", true));
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIdList.toArray(new Long[]{}), 8);
            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"), null, 1));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next()){
                String domainName = (String) dataSet.getValue("DISTINCT_DOMAIN_NAME");
                Long loginId = (Long) dataSet.getValue("LOGIN_ID");
                ArrayList<HashMap> OUList = getOUListWithExcludeChildOUCheck(domainName,loginId,false);;
                // Sorts by the first key of each map so that two HDTs holding the same OUs in
                // different orders produce equal lists; without this the frequency check below
                // would treat them as distinct.
                OUList.sort(Comparator.comparing(map -> (String)map.keySet().iterator().next()));
                if(domainName.equals("All Domains")){
                    for(String domain : domainNameList){
                        domainVsLoginId.get(domain).put(loginId,OUList);
                    }
                }else{
                    domainVsLoginId.get(domainName).put(loginId,OUList);
                }
            }
            // keep only the HDTs whose OU list is shared with at least one other HDT
            for(String domainName : domainNameList){
                Collection<ArrayList<HashMap>> list = domainVsLoginId.get(domainName).values();
                Iterator<ArrayList<HashMap>> itr = list.iterator();
                while(itr.hasNext()){
                    // Drops every HDT whose sorted OU list matches no other HDT's list in the same
                    // domain, since frequency counts equal lists across the whole values view.
                    // Removing through the iterator is what keeps the backing map in step.
                    // Frequency is recounted on the shrinking view, so an entry's count can fall
                    // after earlier removals.
                    if(Collections.frequency(list,itr.next()) == 1){
                       itr.remove();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return domainVsLoginId;
    }
    
    public static ArrayList getEmailIdsOfEnabledHDTs()
    {
        ArrayList emailIdList = new ArrayList();
        try
        {
            Long administratorRoleId = AuthUtil.getRoleId("Administrator");
            Table aaaUserTable = Table.getTable("AaaUser");
            Table aaaLoginTable = Table.getTable("AaaLogin");
            Table aaaAccountTable = Table.getTable("AaaAccount");
            Table aaaAuthorizedRoleTable = Table.getTable("AaaAuthorizedRole");
            Table aaaAccountStatusTable = Table.getTable("AaaAccountStatus");

            SelectQuery query = new SelectQueryImpl(aaaUserTable);

            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));

            Join join = new Join(aaaUserTable, aaaLoginTable, new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1);
            query.addJoin(join);
            join  = new Join(aaaLoginTable, aaaAccountTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
            query.addJoin(join);
            join = new Join(aaaAccountTable, aaaAuthorizedRoleTable, new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 1);
            query.addJoin(join);
            join  = new Join(aaaAccountTable, aaaAccountStatusTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
            query.addJoin(join);

            Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), administratorRoleId, 0);
            // Only NEW or ACTIVE accounts with the Administrator role are kept. Rows are read from
            // AaaUser, so each user is listed once even when it has several logins.
            crit = crit.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), new String[]{"NEW","ACTIVE"}, 8));

            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("AaaUser");
            while(it.hasNext())
            {
                Row row = (Row) it.next();
                String emailId = (String)row.get("EMAIL_ADDRESS");
                // Empty and "-" entries are skipped, so they do not appear as addresses.
                if(emailId != null && !emailId.equals("") && !emailId.equals("-"))
                {
                    emailIdList.add(emailId);
                }   
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return emailIdList;
    }

    public static ArrayList<String> getFileServersList(Long loginId){

        ArrayList fsList = new ArrayList();
        try{
            // Free and standard licenses always get an empty list, and no query is run.
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                Table baseTable = Table.getTable("ADMPUsersFileServerMap");
                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addSelectColumn(Column.getColumn("ADMPUsersFileServerMap","*"));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersFileServerMap", "LOGIN_ID"),loginId, 0);
                query.setCriteria(crit);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                Iterator it = roleObj.getRows("ADMPUsersFileServerMap");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    String objGUID = (String)r.get("OBJECT_GUID");
                    fsList.add(objGUID);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return fsList;
    }

    public static Hashtable getFileServersList(Long loginId,String allFSMappigTable,String fsMappingTable, String columnName)
    {   //for getting the mapped file servers for a login id

        Long[] loginIds =  {loginId};
        // The single-login overloads wrap the id in a one-element array. This one fills in
        // objectClass "User" and false for both flags.
        return getFileServersList(loginIds,allFSMappigTable,fsMappingTable, columnName, false, "User", false);
    }
    
    public static Hashtable getFileServersList(Long loginId,String allFSMappigTable,String fsMappingTable, String columnName, String objectClass, boolean isForHDTView)
    {   //for getting the mapped file servers for a login id

        Long[] loginIds =  {loginId};
        return getFileServersList(loginIds,allFSMappigTable,fsMappingTable, columnName, false, objectClass, isForHDTView);
    }
}
