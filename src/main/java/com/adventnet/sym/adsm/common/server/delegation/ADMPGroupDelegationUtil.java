/*
 * Static helpers that read the group-delegation tables and reshape their rows into Hashtables,
 * lists, Properties and org.json arrays for callers. The tables read include ADMPGroupBasedHDT,
 * ADMPGroupsRoleMapping, ADMPGroupsOUMapping with their exclude and include variants, and
 * LoginIDvsADMPGroupMapping. Most methods run their own query, either through RelationalAPI with a
 * Connection and DataSet closed in finally, or through the persistence DataObject API. Most also
 * catch every Exception, print it and return what they had built so far, so callers see empty or
 * partial results rather than errors. Role and OU settings are stored as numbered sets per group
 * and domain (ROLE_OU_MAPPING_ID from 1 upward), and several methods rebuild them by walking IDs
 * from 1 to the highest stored one. The only shared state written is the per-domain
 * isTechGroupAvail_ system parameter, refreshed after deletes and read by
 * isADMPGroupAvailableForDomain.
 */
package com.adventnet.sym.adsm.common.server.delegation;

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
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; apart from the database tables and the one system parameter they touch, calls are
 * independent of each other. Only getDelegatedGroupListForDomain and getDomainNamesList(Long) are
 * private.
 */
public class ADMPGroupDelegationUtil {

    /**
     * Returns the output filters json object.
     *
     *
     * @return JSONArray - the jsonArray.
     */
    public static JSONArray getOutputFilterJsonArray(AdventNetResourceBundle rb) throws Exception {
        // Builds two filter descriptors in a fixed order, object type then domains. Each has a
        // localized label, the serverValue key the filter travels under, and a childList of
        // ACTION_ID/ACTION_NAME options. getOutputFilters builds the same idea with
        // label/value/optionList keys and adds a blank entry and a status entry, so the two shapes
        // cannot be swapped for each other.
        JSONArray filtersList = new JSONArray();
        JSONObject filtersDetails = new JSONObject();
        filtersDetails.put("label", rb.getString("jsp.select_ad_objects.object_type"));
        filtersDetails.put("serverValue", "ObjectCategory");
        // The child-list helpers catch their own exceptions, so childList can come back empty or
        // short while this method still returns both entries; only exceptions raised directly
        // here, such as from rb.getString or put, reach the caller through throws Exception.
        filtersDetails.put("childList", getObjectCategoryList(rb));
        filtersList.put(filtersDetails);
        filtersDetails = new JSONObject();
        filtersDetails.put("label", rb.getString("admp.auto.common.text.domains"));
        filtersDetails.put("serverValue", "Domains");
        // getDomainNamesList() runs two queries of its own on every call, so building these
        // filters always costs two database round trips for domains plus one for object
        // categories.
        filtersDetails.put("childList", getDomainNamesList());
        filtersList.put(filtersDetails);
        return filtersList;
    }
    
    /**
     * Returns the object categories like users, groups.
     *
     * @return JSONArray - the jsonArray.
     */
    public static JSONArray getObjectCategoryList(AdventNetResourceBundle rb) {
        // The users option (ACTION_ID 0) is always emitted first. The groups option (ACTION_ID 1)
        // is added only when ADMPGroupBasedHDT has at least one row, so with no delegated groups
        // stored the result holds a single entry. If anything fails after the users entry is
        // added, the exception is printed and that one-entry array is still returned.
        JSONArray jsonArray = new JSONArray();
        DataSet dataSet = null;
        Connection connection=null;
        try {
            JSONObject details = new JSONObject();
            details.put("ACTION_ID", 0);
            details.put("ACTION_NAME", rb.getString("admp.common.text.users"));
            jsonArray.put(details);

            // Every column is selected, but the code only tests whether a first row exists; no
            // value of the row is read.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            Column column = Column.getColumn(null, "*");
            query.addSelectColumn(column);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet.next()) {
                details = new JSONObject();
                details.put("ACTION_ID", 1);
                details.put("ACTION_NAME", rb.getString("admp.common.text.groups"));
                jsonArray.put(details);                
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path. Both references are still null when the failure happened before
            // getConnection or executeQuery assigned them.
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return jsonArray;
    }
    
    /**
     * Returns the domain names list.
     *
     * @return JSONArray - the jsonArray.
     */
    public static JSONArray getDomainNamesList() {
        // Collects domain names in two passes that share domainNameList for de-duplication. The
        // first pass takes DOMAINNAME of every login holding the Administrator role, and the
        // second takes every distinct DOMAIN_NAME stored in ADMPGroupBasedHDT. Each new name
        // becomes one option whose ACTION_ID and ACTION_NAME are both the name, with login-derived
        // names first. Unlike getDomainNames(boolean), stored values are emitted as they are, so a
        // combined value or All Domains is not split into separate domains.
        JSONArray jsonArray = new JSONArray();
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject details = new JSONObject();
        ArrayList<String> domainNameList = new ArrayList();
        try {
            Table aaaLoginTable = Table.getTable("AaaLogin");
            Table aaaAccountTable = Table.getTable("AaaAccount");
            Table aaaAuthorizedRoleTable = Table.getTable("AaaAuthorizedRole");
            SelectQuery query = new SelectQueryImpl(aaaLoginTable);
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            // The chain AaaLogin to AaaAccount on LOGIN_ID, then AaaAccount to AaaAuthorizedRole
            // on ACCOUNT_ID, is what lets the ROLE_ID criterion below restrict logins by their
            // role.
            Join join = new Join(aaaLoginTable, aaaAccountTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
            query.addJoin(join);
            join = new Join(aaaAccountTable, aaaAuthorizedRoleTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
            query.addJoin(join);

            // The role ID is looked up by name on each call, so the filter follows whatever ID the
            // Administrator role has in the current database.
            Long administratorRoleId = AuthUtil.getRoleId("Administrator");
            //Administrator
            Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), administratorRoleId, 0);
            query.setCriteria(crit);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // A domain shared by several administrator logins appears once, because the list check
            // drops repeats. Example: rows CORP, CORP, LOCAL give two options, CORP then LOCAL.
            while (dataSet.next()) {
                details = new JSONObject();
                String domainName = (String)dataSet.getValue("DOMAINNAME");
                if(!domainNameList.contains(domainName))
                {
                    domainNameList.add(domainName);
                    details.put("ACTION_ID", domainName);
                    details.put("ACTION_NAME", domainName);
                    jsonArray.put(details);
                }              
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        // Reset so that, if the second query fails before reassigning them, its finally block does
        // not act again on the objects the first pass already closed.
        dataSet=null;
        connection=null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            Column column = Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME");
            // distinct() lets the database drop repeated DOMAIN_NAME values; names already added
            // from the login pass are still skipped by the list check below.
            query.addSelectColumn(column.distinct());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                details = new JSONObject();
                // Read by position 1 because the distinct DOMAIN_NAME is the only selected column.
                String domainName = (String)dataSet.getValue(1);
                if(!domainNameList.contains(domainName))
                {
                    domainNameList.add(domainName);
                    details.put("ACTION_ID", domainName);
                    details.put("ACTION_NAME", domainName);
                    jsonArray.put(details);
                }              
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return jsonArray;
    }

    /**
     * Returns LOGIN_IDs, not ACCOUNT_IDs, of accounts whose AaaAccountStatus row has STATUS
     * FORCEDOUT. The join to AaaAccount pulls the account rows into the DataObject so that
     * LOGIN_ID can be read from them. A login reached through several matching rows is listed
     * once, and on any failure the list gathered so far is returned.
     */
    public static ArrayList getForcedOutUsers() {
        ArrayList forcedOutUsers = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccountStatus"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Join join = new Join("AaaAccountStatus", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2);
            query.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("AaaAccountStatus","STATUS"), "FORCEDOUT", 0);
            query.setCriteria(crit);
            // Uses the DataObject API, so no Connection or DataSet has to be closed here.
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                 // Iterates the AaaAccount rows of the result rather than the status rows, since
                 // only AaaAccount carries LOGIN_ID.
                 Iterator it = dataObj.getRows("AaaAccount");
                 while(it.hasNext()){
                     Row r = (Row)it.next();
                     Long loginId = (Long)r.get("LOGIN_ID");
                     if(!forcedOutUsers.contains(loginId)){
                         forcedOutUsers.add(loginId);
                     }
                 }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return forcedOutUsers;
    }

    /**
     * Maps every GROUP_ID from getAllDelegatedGroups, active or not, to the list of LOGIN_IDs
     * mapped to it in LoginIDvsADMPGroupMapping. The mapping rows are fetched once with a null
     * Criteria and then filtered in memory per group, so the loop issues no further queries. A
     * group with no logins still gets an empty list, and login IDs are not de-duplicated.
     */
    public static Hashtable getGroupUserMapping() {
        Hashtable groupUserMapping = new Hashtable();
        try {
            Criteria crit = null;
            DataObject dataObj = CommonUtil.getPersistence().get("LoginIDvsADMPGroupMapping", crit);
            ArrayList groupIdList = getAllDelegatedGroups();
            for (int i = 0; i < groupIdList.size(); i++) {
                // This criterion is only an in-memory filter on dataObj; nothing is queried inside
                // the loop.
                crit = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), groupIdList.get(i), 0);
                ArrayList userList = new ArrayList();
                Iterator it = dataObj.getRows("LoginIDvsADMPGroupMapping", crit);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    userList.add((Long) r.get("LOGIN_ID"));
                }
                // Every group ID is stored even when userList is empty; Hashtable rejects a null
                // key, so a null group ID would end the loop through the catch.
                groupUserMapping.put(groupIdList.get(i), userList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupUserMapping;
    }

    /**
     * Builds LOGIN_ID to a list of display names of the form DOMAIN\GROUP. Each login-to-group
     * mapping row is joined to its delegated group by GROUP_ID and then to the directory group
     * details by OBJECT_GUID. Logins only appear as keys when at least one joined row exists for
     * them. Example: two rows (5, CORP, Helpdesk) give 5 mapped to [CORP\Helpdesk].
     */
    public static Hashtable<Long,ArrayList> getUserGroupMapping() {
        Hashtable<Long,ArrayList> userGroupMapping = new Hashtable();
        Connection connection=null;
        DataSet dataSet=null;
        try {
            Table baseTable = Table.getTable("LoginIDvsADMPGroupMapping");
            Table joinTable = Table.getTable("ADMPGroupBasedHDT");
            Table groupTable = Table.getTable("ADSMGroupGeneralDetails");

            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
            
            // LoginIDvsADMPGroupMapping stores only GROUP_ID; the group's OBJECT_GUID in
            // ADMPGroupBasedHDT is the link to ADSMGroupGeneralDetails, where GROUP_NAME lives.
            query.addJoin(new Join(baseTable, joinTable, new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
            query.addJoin(new Join(joinTable, groupTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2));

            // GROUP_ID is compared with -1 using operator code 1, whereas isExcludeGroupData
            // matches the same -1 value with code 0 to detect its marker row.
            query.setCriteria(new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), -1L, 1));
            
             RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Long loginID =(Long) dataSet.getValue("LOGIN_ID");
               
                String groupName = (String) dataSet.getValue("GROUP_NAME");
                
                String domainName = (String) dataSet.getValue("DOMAIN_NAME");
                
                // The list is created the first time a login is seen and filled in place
                // afterwards, so the put happens once per login.
                ArrayList list = userGroupMapping.get(loginID);
                if (list == null) {
                    list = new ArrayList<String>();
                    userGroupMapping.put(loginID, list);
                }
                // The domain part is the stored ADMPGroupBasedHDT.DOMAIN_NAME, not a configured
                // full domain name, giving values such as CORP\Helpdesk.
                String displayName = domainName + "\\" + groupName;
                
                // Keeps each display name once per login even when several rows produce it.
                if(!list.contains(displayName)){
                    list.add(displayName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return userGroupMapping;
    }    
    
    /**
     * Returns one Properties per matching row with GROUP_ID, DOMAIN_NAME and GROUP_NAME, from
     * ADMPGroupBasedHDT joined to ADSMGroupGeneralDetails on OBJECT_GUID and limited to STATUS
     * ACTIVE. A null groupIdList adds no ID condition. searchPattern must not be null: its equals
     * call would throw, the catch prints it, and an empty list comes back. Properties is a
     * Hashtable, so a null column value makes put throw and ends the loop with the rows gathered
     * so far.
     */
    public static ArrayList<Properties> getDelegatedGroupDetails(ArrayList groupIdList,String searchPattern){
        ArrayList<Properties> groupHDTDetails = new ArrayList<Properties>();
        DataSet dataSet = null;
        Connection connection=null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            // STATUS and DOMAIN_NAME come from ADMPGroupBasedHDT and GROUP_NAME from the directory
            // group details, linked by OBJECT_GUID.
            query.addJoin(new Join("ADSMGroupGeneralDetails", "ADMPGroupBasedHDT", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT","STATUS"), "ACTIVE", 0);
            if(groupIdList != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupIdList.toArray(), 8));
            }
            // An empty pattern means no name filter; a non-empty one is applied to GROUP_NAME with
            // operator code 2 and the extra false flag.
            if(!searchPattern.equals("")) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), searchPattern, 2, false));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while(dataSet.next()){
                Properties prop = new Properties();
                Long groupId = (Long)dataSet.getValue("GROUP_ID");
                String domainName = (String)dataSet.getValue("DOMAIN_NAME");
                String groupName = (String)dataSet.getValue("GROUP_NAME");
                prop.put("GROUP_ID", groupId);
                prop.put("DOMAIN_NAME", domainName);
                prop.put("GROUP_NAME", groupName);
                groupHDTDetails.add(prop);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return groupHDTDetails;
    }
    
    
    /**
     * Same join and grouping as getUserGroupMapping(), limited to the given login IDs and then
     * flattened into one comma-separated string per requested login. Every requested ID gets an
     * entry, "-" when it has no group, so callers can show the value without null checks. Example:
     * login 7 with CORP\Helpdesk and CORP\Tier2 gives "CORP\Helpdesk, CORP\Tier2", and login 8
     * with none gives "-". If the query fails, the flattening loop never runs and the table comes
     * back empty.
     */
    public static Hashtable<Long,String> getUserGroupMapping(Long[] loginIds) {
        Hashtable<Long,ArrayList> userGroupMapping = new Hashtable();
        Hashtable<Long,String> userGroupNameMapping = new Hashtable();
        Connection connection=null;
        DataSet dataSet=null;
        try {
            Table baseTable = Table.getTable("LoginIDvsADMPGroupMapping");
            Table joinTable = Table.getTable("ADMPGroupBasedHDT");
            Table groupTable = Table.getTable("ADSMGroupGeneralDetails");

            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
            
            query.addJoin(new Join(baseTable, joinTable, new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
            query.addJoin(new Join(joinTable, groupTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2));

            // Combines the same GROUP_ID versus -1 condition used by getUserGroupMapping() with a
            // LOGIN_ID criterion built from the whole loginIds array.
            Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), -1L, 1);
            criteria = criteria.and(new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginIds, 8));
            query.setCriteria(criteria);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Long loginID =(Long) dataSet.getValue("LOGIN_ID");
                String groupName = (String) dataSet.getValue("GROUP_NAME");
                String domainName = (String) dataSet.getValue("DOMAIN_NAME");
                ArrayList list = userGroupMapping.get(loginID);
                if (list == null) {
                    list = new ArrayList<String>();
                    userGroupMapping.put(loginID, list);
                }
                String displayName = domainName + "\\" + groupName;
                if(!list.contains(displayName)){
                    list.add(displayName);
                }
            }
            // Iterates the requested array rather than the query result, which is what gives
            // logins without rows their "-" entry; a duplicate ID in the array just writes the
            // same entry twice.
            for(Long loginId:loginIds){
                ArrayList<String> groupList = userGroupMapping.get(loginId);
                String str = "-";
                if(groupList!=null) {
                    // The first name replaces the "-" placeholder and each later name is appended
                    // after ", ", so there is never a leading or trailing separator.
                    for(int i=0; i<groupList.size(); i++){
                        if(i==0){
                            str = groupList.get(i);
                        }
                        else {
                            str =str +", "+groupList.get(i);
                        }
                    }
                }
                userGroupNameMapping.put(loginId, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return userGroupNameMapping;
    }  
    
    /**
     * Translates a delegated group's stored DOMAIN_NAME into the configured DOMAIN_NAME of
     * ADSMDomainConfiguration by joining the stored value to DOMAIN_FLAT_NAME. When the group or
     * its domain configuration is missing, reading the ADSMDomainConfiguration row fails, the
     * exception is printed, and null is returned.
     */
    public static String getADMPGroupDomainName(Long groupID) {
     String domainName = null;
      try{
          Table baseTable = Table.getTable("ADMPGroupBasedHDT");
          Table joinTable = Table.getTable("ADSMDomainConfiguration");
          SelectQuery query = new SelectQueryImpl(baseTable);
          query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
          query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
          query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"));
          query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
          Criteria crit =  new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupID, 0);
          query.setCriteria(crit);
          query.addJoin(new Join(baseTable, joinTable, new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_FLAT_NAME"}, 2));
          DataObject dataObj = CommonUtil.getPersistence().get(query);
          Row r = dataObj.getRow("ADSMDomainConfiguration");
          domainName = (String) r.get("DOMAIN_NAME"); 
      }
      catch(Exception e){
          e.printStackTrace();
      }
      return domainName;
    }
  
    /**
     * Lists every GROUP_ID in ADMPGroupBasedHDT regardless of STATUS, in the order the DataObject
     * yields rows; getActiveGroupIds is the variant limited to ACTIVE groups.
     */
    public static ArrayList getAllDelegatedGroups() {
        ArrayList groupList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            Column column = Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID");
            query.addSelectColumn(column);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADMPGroupBasedHDT");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    groupList.add((Long) r.get("GROUP_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupList;
    }

    /**
     * Builds, for one login, the per-domain role and OU sets assigned directly to it, split into
     * USER_DATA and GROUP_DATA. One query loads ADMPUsersRoleMapping joined to ADMPUsersOUMapping,
     * sorted by TYPE_OF_DATA then ROLE_OU_MAPPING_ID; after that everything filters that
     * DataObject in memory per configured domain and data type. Each domain with at least one role
     * maps to a Hashtable holding USER_DATA and/or GROUP_DATA (each keyed by loginId),
     * APPEND_GROUPS and USER_CREDENTIAL. One extra key, DOMAIN_ROLES, maps domain to all role IDs.
     */
    public static Hashtable getDomainVsUserAndGroupRoleData(Long loginId) {
        Hashtable domainVsUserGroupData = new Hashtable();
        try {
            Integer[] dataTypeArray = {DelegationUtil.USER_DATA,DelegationUtil.GROUP_DATA};
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            sq.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));
            sq.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), true);
            sq.addSortColumn(sortColumn);
            sortColumn = new SortColumn(Column.getColumn("ADMPUsersRoleMapping", "ROLE_OU_MAPPING_ID"), true);
            sq.addSortColumn(sortColumn);
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
            // The login filter is combined with a TYPE_OF_DATA condition against
            // DelegationUtil.RESULT_DATA; the loop below then reads only USER_DATA and GROUP_DATA
            // rows.
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 1));
            sq.setCriteria(criteria);
            // The four-column join ties each role row to OU rows with the same data type, mapping
            // ID, domain and login, so the OU rows read later belong to the same role set.
            sq.addJoin(new Join("ADMPUsersRoleMapping", "ADMPUsersOUMapping", new String[]{"TYPE_OF_DATA", "ROLE_OU_MAPPING_ID", "ADMP_DOMAIN_NAME", "LOGIN_ID"}, new String[]{"TYPE_OF_DATA", "ROLE_OU_MAPPING_ID", "DOMAIN_NAME", "LOGIN_ID"}, 1));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            ArrayList domainList = DomainUtil.getConfiguredDomainsList();
            Hashtable domainVsRole = new Hashtable();
            // Iterates configured domains, not the domains found in the rows, so rows stored under
            // a domain that is no longer configured are never reported.
            for (int i = 0; i < domainList.size(); i++) {
                Hashtable hash = new Hashtable();
                String domainName = ((Properties) domainList.get(i)).getProperty("DOMAIN_NAME");
                // credential and appendGroups are per domain and accumulate over both data types.
                // credential turns "false" if any row says false. appendGroups takes the first
                // row's value and switches to "false" whenever a later row says false. Example:
                // rows true, false, true give appendGroups "false"; rows true, true give "true".
                String credential = "true";
                String appendGroups = "";
                // Rebuilt per domain and then reused as an in-memory filter on dataObject,
                // combined with the data type and, in the OU pass, with the mapping ID.
                criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);
                ArrayList allRoleList = new ArrayList();
                // USER_DATA is processed before GROUP_DATA, so allRoleList lists user-data roles
                // first.
                for (Integer dataType : dataTypeArray) { //USER && GROUP DATA
                    Hashtable objectDataSetMap = new Hashtable();
                    Criteria crit = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), dataType, 0));
                    // An empty iterator means this data type has no rows in the domain, so no
                    // USER_DATA or GROUP_DATA key is added for it.
                    Iterator it = dataObject.getRows("ADMPUsersRoleMapping", crit);
                    if (it.hasNext()) {
                        ArrayList roleList = new ArrayList();
                        ArrayList roleSetList = new ArrayList();
                        ArrayList mapIdList = new ArrayList();
                        while (it.hasNext()) {
                            Row row = (Row) it.next();
                            // A new ROLE_OU_MAPPING_ID opens a new role set and records the ID in
                            // mapIdList, and later rows with that ID add to the same set. This
                            // depends on rows of one mapping ID arriving together, as the query
                            // sorts them, because roleList always points at the set opened last.
                            Long mappingID = (Long) row.get("ROLE_OU_MAPPING_ID");
                            Long roleId = (Long) row.get("ADMP_ROLE_ID");
                            if (!mapIdList.contains(mappingID)) {
                                roleList = new ArrayList();
                                roleSetList.add(roleList);
                                mapIdList.add(mappingID);
                            }
                            // Roles are de-duplicated only within their set. The same role in two
                            // sets is appended to allRoleList twice: role 3 in sets 1 and 2 gives
                            // [3, 3].
                            if (!roleList.contains(roleId)) {
                                roleList.add(roleId);
                                allRoleList.add(roleId);
                            }
                            // Both columns are cast and compared directly, so a null
                            // USER_CREDENTIAL, or a null APPEND_GROUPS after the first row, throws
                            // and ends the whole method through the outer catch with the result as
                            // built so far.
                            if (((String) row.get("USER_CREDENTIAL")).equalsIgnoreCase("false")) {
                                credential = "false";
                            }
                            if (appendGroups.equals("")) {
                                appendGroups = (String) row.get("APPEND_GROUPS");
                            } else if (((String) row.get("APPEND_GROUPS")).equalsIgnoreCase("false")) {
                                appendGroups = (String) row.get("APPEND_GROUPS");
                            }
                        }
                        ArrayList ouSetList = new ArrayList();
                        ArrayList excludeOuSetList = new ArrayList();
                        // Walks mapIdList in the same order roleSetList was filled, so ou_set[z]
                        // and exclude_ou_set[z] belong to role_set[z].
                        for (int z = 0; z < mapIdList.size(); z++) {
                            crit = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), dataType, 0));
                            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping","ROLE_OU_MAPPING_ID"), mapIdList.get(z), 0));
                            Iterator ouit = dataObject.getRows("ADMPUsersOUMapping", crit);
                            ArrayList ouList = new ArrayList();
                            ArrayList excludeOuList = new ArrayList();
                            while (ouit.hasNext()) {
                                Row ouRow = (Row) ouit.next();
                                Long mappingID = (Long) ouRow.get("ROLE_OU_MAPPING_ID");
                                String ouDN = (String) ouRow.get("OU_DISTINGUISHED_NAME");                               
                                // Repeated DNs within one set are dropped, and the exclude-child
                                // flag is appended only with a newly added DN, so ouList and
                                // excludeOuList stay the same length and aligned by index.
                                if (!ouList.contains(ouDN)) {
                                    ouList.add(ouDN);
                                    excludeOuList.add(ouRow.get("IS_EXCLUDE_CHILD_OU"));
                                }
                            }
                            ouSetList.add(ouList);
                            excludeOuSetList.add(excludeOuList);
                        }
                        Hashtable groupDataMap = new Hashtable();
                        groupDataMap.put("role_set", roleSetList);
                        groupDataMap.put("ou_set", ouSetList);
                        groupDataMap.put("exclude_ou_set", excludeOuSetList);
                        // Keyed by the loginId argument, giving the same shape that
                        // getDomainVsGroupRoleData builds with group IDs as keys.
                        objectDataSetMap.put(loginId, groupDataMap);
                        if (dataType == DelegationUtil.GROUP_DATA) {
                            hash.put("GROUP_DATA", objectDataSetMap);
                        } else {
                            hash.put("USER_DATA", objectDataSetMap);
                        }
                    }
                }
                // A domain is reported only if at least one role was found for it; otherwise its
                // hash is dropped.
                if (allRoleList.size() > 0) {
                    domainVsRole.put(domainName, allRoleList);                   
                    hash.put("APPEND_GROUPS", appendGroups);
                    hash.put("USER_CREDENTIAL", credential);
                    domainVsUserGroupData.put(domainName, hash);
                }
            }
            // Stored in the same table as the domain keys, so callers iterating the keys see
            // DOMAIN_ROLES alongside domain names; it is added even when no domain had roles.
            domainVsUserGroupData.put("DOMAIN_ROLES", domainVsRole);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainVsUserGroupData;
    }

    /**
     * Group counterpart of getDomainVsUserAndGroupRoleData. For the given group IDs it loads
     * ADMPGroupsRoleMapping joined to ADMPGroupsOUMapping once. Then, for each configured domain,
     * it builds GROUP_DATA as group ID to {role_set, ou_set, exclude_ou_set}. Inside a reported
     * domain every requested group gets an entry, with empty lists if it has no rows there, but a
     * domain is reported only when some group had a role in it. credential and appendGroups use
     * the same any-false rule, aggregated over all groups of the domain.
     */
    public static Hashtable getDomainVsGroupRoleData(ArrayList<Long> groupIdList) {
        Hashtable domainVsGroupData = new Hashtable();
        try {
            Long[] groupIDs = new Long[groupIdList.size()];
            // toArray with a presized array fills and returns that array; an empty groupIdList
            // yields an empty array for the criterion.
            groupIDs = groupIdList.toArray(groupIDs);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPGroupsRoleMapping"));
            sq.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "*"));
            sq.addSelectColumn(Column.getColumn("ADMPGroupsOUMapping", "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), true);
            sq.addSortColumn(sortColumn);
            sortColumn = new SortColumn(Column.getColumn("ADMPGroupsRoleMapping", "ROLE_OU_MAPPING_ID"), true);
            sq.addSortColumn(sortColumn);
            // Rows of all given groups come back in one query, sorted by GROUP_ID then
            // ROLE_OU_MAPPING_ID; the per-domain and per-group loops below only filter this
            // DataObject.
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupIDs, 8);
            sq.setCriteria(criteria);
            sq.addJoin(new Join("ADMPGroupsRoleMapping", "ADMPGroupsOUMapping", new String[]{"GROUP_ID", "ROLE_OU_MAPPING_ID", "ADMP_DOMAIN_NAME"}, new String[]{"GROUP_ID", "ROLE_OU_MAPPING_ID", "DOMAIN_NAME"}, 1));
            DataObject dataobject = CommonUtil.getPersistence().get(sq);
            ArrayList domainList = DomainUtil.getConfiguredDomainsList();
            for (int i = 0; i < domainList.size(); i++) {
                String domainName = ((Properties) domainList.get(i)).getProperty("DOMAIN_NAME");
                String credential = "true";
                String appendGroups = "";
                criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);
                ArrayList allRoleList = new ArrayList();
                Hashtable groupRoleSetMap = new Hashtable();
                // roleList, roleSetList and mapIdList restart for each group, while allRoleList,
                // credential and appendGroups carry over across groups within the domain.
                for (int j = 0; j < groupIdList.size(); j++) {
                    Long groupID = groupIdList.get(j);
                    Criteria crit = criteria.and(new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupID, 0));
                    Iterator it = dataobject.getRows("ADMPGroupsRoleMapping", crit);
                    ArrayList roleList = new ArrayList();
                    ArrayList roleSetList = new ArrayList();
                    ArrayList mapIdList = new ArrayList();
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        Long mappingID = (Long) row.get("ROLE_OU_MAPPING_ID");
                        Long roleId = (Long) row.get("ADMP_ROLE_ID");
                        if(!mapIdList.contains(mappingID)) {
                            roleList = new ArrayList();
                            roleSetList.add(roleList);
                            mapIdList.add(mappingID);
                        }
                        if(!roleList.contains(roleId)) {
                            roleList.add(roleId);
                            allRoleList.add(roleId);
                        }
                        if(((String)row.get("USER_CREDENTIAL")).equalsIgnoreCase("false")) {
                            credential = "false";
                        }
                        if(appendGroups.equals("")) {
                            appendGroups = (String)row.get("APPEND_GROUPS");
                        }
                        else if(((String)row.get("APPEND_GROUPS")).equalsIgnoreCase("false")){
                            appendGroups = (String)row.get("APPEND_GROUPS");
                        }
                    }
                    ArrayList ouSetList = new ArrayList();
                    ArrayList excludeOuSetList = new ArrayList();
                    for (int z = 0; z < mapIdList.size(); z++) {                        
                        crit = criteria.and(new Criteria(Column.getColumn("ADMPGroupsRoleMapping","GROUP_ID"), groupID, 0));
                        crit = crit.and(new Criteria(Column.getColumn("ADMPGroupsRoleMapping","ROLE_OU_MAPPING_ID"), mapIdList.get(z), 0));
                        Iterator ouit = dataobject.getRows("ADMPGroupsOUMapping", crit);
                        ArrayList ouList = new ArrayList();
                        ArrayList exludeOuList = new ArrayList();
                        while (ouit.hasNext()) {
                            Row ouRow = (Row) ouit.next();
                            Long mappingID = (Long) ouRow.get("ROLE_OU_MAPPING_ID");
                            // Group OU rows hold the DN in DISTINGUISHED_NAME, whereas the user OU
                            // table read by getDomainVsUserAndGroupRoleData names it
                            // OU_DISTINGUISHED_NAME.
                            String ouDN = (String) ouRow.get("DISTINGUISHED_NAME");
                            if (!ouList.contains(ouDN)) {
                                ouList.add(ouDN);
                                exludeOuList.add(ouRow.get("IS_EXCLUDE_CHILD_OU"));
                            }
                        }
                        ouSetList.add(ouList);
                        excludeOuSetList.add(exludeOuList);
                    }
                    Hashtable groupDataMap = new Hashtable();
                    groupDataMap.put("role_set",roleSetList);
                    groupDataMap.put("ou_set",ouSetList);
                    groupDataMap.put("exclude_ou_set",excludeOuSetList);
                    groupRoleSetMap.put(groupIdList.get(j), groupDataMap);
                }
                if(allRoleList.size() > 0){
                    Hashtable hash = new Hashtable();
                    hash.put("APPEND_GROUPS",appendGroups);
                    hash.put("USER_CREDENTIAL", credential);
                    hash.put("GROUP_DATA",groupRoleSetMap);
                    domainVsGroupData.put(domainName, hash);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainVsGroupData;
    }

    /**
     * For each configured domain returns one list of DN lists, with one inner list per
     * ROLE_OU_MAPPING_ID from 1 to each group's highest ID, appended group after group. All rows
     * of the given groups are loaded once into dataobject. For every group and domain, a further
     * query sorted on ROLE_OU_MAPPING_ID with the flag false supplies the upper bound from its
     * first row. Example: group A with IDs up to 2 and group B up to 1 give [A1, A2, B1], and an
     * ID without rows yields an empty inner list.
     */
    public static Hashtable getDomainVsExcludeOUMappingFromDelegatedGroups(ArrayList<Long> groupIdList) {
        Hashtable domainVsExcludeOU = new Hashtable();
        try {
            Table baseTable = new Table("ADMPGroupsExcludeOUMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("ADMPGroupsExcludeOUMapping", "*"));
            Long[] groupIDs = new Long[groupIdList.size()];
            groupIDs = groupIdList.toArray(groupIDs);
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsExcludeOUMapping", "GROUP_ID"), groupIDs, 8);
            query.setCriteria(criteria);
            DataObject dataobject = CommonUtil.getPersistence().get(query);

            ArrayList domainList = DomainUtil.getConfiguredDomainsList();
            for (int i = 0; i < domainList.size(); i++) {
                ArrayList ouList = new ArrayList();
                String domainName = ((Properties) domainList.get(i)).getProperty("DOMAIN_NAME");
                criteria = new Criteria(Column.getColumn("ADMPGroupsExcludeOUMapping", "DOMAIN_NAME"), domainName, 0);
                Long role_ou_mapping_id = 1l;
                for (int j = 0; j < groupIdList.size(); j++) {
                    Long groupID = groupIdList.get(j);
                    Criteria crit = criteria.and(new Criteria(Column.getColumn("ADMPGroupsExcludeOUMapping", "GROUP_ID"), groupID, 0));
                    // The sort column is added before and removed right after each bound query so
                    // the shared query object does not pile up one sort per group; setCriteria
                    // also replaces the earlier group-list criterion on it.
                    SortColumn sortColumn = new SortColumn("ADMPGroupsExcludeOUMapping", "ROLE_OU_MAPPING_ID", false);
                    query.addSortColumn(sortColumn);
                    query.setCriteria(crit);
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    Long limit = 0l;
                    Long mappingId = 1l;
                    if (!dataObj.isEmpty()) {
                        Row roleRow = (Row) dataObj.getFirstRow("ADMPGroupsExcludeOUMapping");
                        limit = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
                    }
                    query.removeSortColumn(sortColumn);
                    // limit stays 0 when the group has no rows in this domain, so nothing is added
                    // for that group.
                    while (mappingId <= limit) {
                        ArrayList RowOUList = new ArrayList();
                        Criteria crite = crit.and(new Criteria(Column.getColumn("ADMPGroupsExcludeOUMapping", "ROLE_OU_MAPPING_ID"), mappingId, 0));
                        // Rows come from the preloaded dataobject; only the bound needed a fresh
                        // query.
                        Iterator it = dataobject.getRows("ADMPGroupsExcludeOUMapping", crite);
                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            String dn = (String) r.get("DISTINGUISHED_NAME");
                            RowOUList.add(dn);
                        }
                        role_ou_mapping_id++;
                        mappingId++;
                        ouList.add(RowOUList);
                    }
                }
                // Every configured domain gets an entry, even an empty list, unlike the role
                // methods that omit domains without roles.
                domainVsExcludeOU.put(domainName, ouList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainVsExcludeOU;
    }    
    
    /**
     * Same walk as getDomainVsExcludeOUMappingFromDelegatedGroups, over
     * ADMPGroupsExclChildMapping. Here the IS_EXCLUDE_CHILD_OU flags go straight into the domain's
     * list with addAll, so each domain gets one flat Boolean list, and an ID without rows
     * contributes nothing. Example: ID 1 with flags [true, false] and ID 2 with [true] give [true,
     * false, true].
     */
    public static Hashtable getDomainVsExclChildOUMappingFromDelegatedGroups(ArrayList<Long> groupIdList) {
        Hashtable domainVsIsExcludeChildOU = new Hashtable();
        try {
            Table baseTable = new Table("ADMPGroupsExclChildMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("ADMPGroupsExclChildMapping", "*"));
            Long[] groupIDs = new Long[groupIdList.size()];
            groupIDs = groupIdList.toArray(groupIDs);
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsExclChildMapping", "GROUP_ID"), groupIDs, 8);
            query.setCriteria(criteria);
            DataObject dataobject = CommonUtil.getPersistence().get(query);

            ArrayList domainList = DomainUtil.getConfiguredDomainsList();
            for (int i = 0; i < domainList.size(); i++) {
                ArrayList ouList = new ArrayList();
                String domainName = ((Properties) domainList.get(i)).getProperty("DOMAIN_NAME");
                criteria = new Criteria(Column.getColumn("ADMPGroupsExclChildMapping", "DOMAIN_NAME"), domainName, 0);
                Long role_ou_mapping_id = 1l;
                for (int j = 0; j < groupIdList.size(); j++) {
                    Long groupID = groupIdList.get(j);
                    Criteria crit = criteria.and(new Criteria(Column.getColumn("ADMPGroupsExclChildMapping", "GROUP_ID"), groupID, 0));
                    SortColumn sortColumn = new SortColumn("ADMPGroupsExclChildMapping", "ROLE_OU_MAPPING_ID", false);
                    query.addSortColumn(sortColumn);
                    query.setCriteria(crit);
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    Long limit = 0l;
                    Long mappingId = 1l;
                    if (!dataObj.isEmpty()) {
                        Row roleRow = (Row) dataObj.getFirstRow("ADMPGroupsExclChildMapping");
                        limit = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
                    }
                    query.removeSortColumn(sortColumn);
                    while (mappingId <= limit) {
                        ArrayList RowOUList = new ArrayList();
                        Criteria crite = crit.and(new Criteria(Column.getColumn("ADMPGroupsExclChildMapping", "ROLE_OU_MAPPING_ID"), mappingId, 0));
                        Iterator it = dataobject.getRows("ADMPGroupsExclChildMapping", crite);
                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            // Unboxing into boolean throws on a null flag, which ends the method
                            // through the catch, keeping only the domains finished so far.
                            boolean is_exclude_child_ou = (Boolean) r.get("IS_EXCLUDE_CHILD_OU");
                            RowOUList.add(is_exclude_child_ou);
                        }
                        role_ou_mapping_id++;
                        mappingId++;
                        ouList.addAll(RowOUList);
                    }
                }
                // Every configured domain gets an entry, possibly an empty list.
                domainVsIsExcludeChildOU.put(domainName, ouList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainVsIsExcludeChildOU;
    }    
    
    /**
     * Flattens the role mappings of the given groups per configured domain into a Hashtable with
     * ADMP_ROLE_ID, APPEND_GROUPS and USER_CREDENTIAL. ADMP_ROLE_ID holds the distinct role IDs in
     * row order, ignoring ROLE_OU_MAPPING_ID sets. The two flags use the same any-false
     * aggregation as getDomainVsGroupRoleData. Domains without roles are left out, and only one
     * query runs; per-domain filtering happens on the loaded DataObject.
     */
    public static Hashtable getDomainVsRoleIdFromDelegatedGroups(ArrayList<Long> groupIdList){
        Hashtable domainVsRoleId = new Hashtable();
        try{
           Long[] groupIDs = new Long[groupIdList.size()];
           groupIDs = groupIdList.toArray(groupIDs); 
           Criteria criteria =  new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"),groupIDs, 8);
           DataObject dataobject = CommonUtil.getPersistence().get("ADMPGroupsRoleMapping",criteria);
           ArrayList domainList = DomainUtil.getConfiguredDomainsList();
           for(int i=0;i<domainList.size();i++){
               String domainName = ((Properties)domainList.get(i)).getProperty("DOMAIN_NAME");
               // Reused as an in-memory domain filter; the database criterion was already applied
               // when dataobject was loaded.
               criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);
               Iterator it = dataobject.getRows("ADMPGroupsRoleMapping",criteria);
               ArrayList roleList = new ArrayList();
               String credential = "true";
               String appendGroups = "";
               while(it.hasNext()) {
                    Row row=(Row)it.next(); 
                    Long roleId=(Long)row.get("ADMP_ROLE_ID");
                    if(((String)row.get("USER_CREDENTIAL")).equalsIgnoreCase("false")) {
                        credential = "false";
                    }
                    if(appendGroups.equals("")) {
                        appendGroups = (String)row.get("APPEND_GROUPS");
                    }
                    else if(((String)row.get("APPEND_GROUPS")).equalsIgnoreCase("false")){
                        appendGroups = (String)row.get("APPEND_GROUPS");
                    }
                    if(!roleList.contains(roleId)){
                        roleList.add(roleId);
                    }
                }
                if(roleList.size() > 0){
                    Hashtable hash = new Hashtable();
                    hash.put("APPEND_GROUPS",appendGroups);
                    hash.put("USER_CREDENTIAL", credential);
                    hash.put("ADMP_ROLE_ID",roleList);
                    domainVsRoleId.put(domainName, hash);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return domainVsRoleId;
    }
    
    /**
     * Returns the distinct ADMP_DOMAIN_NAME values of the group's role mappings in row order;
     * these define the domains that getOUFromDelegatedGroups, getOUSetFromDelegatedGroups,
     * getExclChildFromDelegatedGroups and getCredentialForGroup iterate. Values are returned as
     * stored, so All Domains is not expanded here, unlike getDomainNamesList(Long).
     */
    public static ArrayList<String> getADMPGroupVSDomainList(Long groupID){
        ArrayList<String> domainList = new ArrayList<String>();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupsRoleMapping"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupID, 0); 
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if(!obj.isEmpty()){
                Iterator it = obj.getRows("ADMPGroupsRoleMapping");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    String domainName = (String)r.get("ADMP_DOMAIN_NAME");
                    if(!domainList.contains(domainName)){
                        domainList.add(domainName);
                    }           
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return domainList;
    }
    
    /**
     * Merges, per domain, the OU DNs of all given groups, keeping each DN once. An empty list is
     * sticky: when any group has no OUs in a domain, the entry becomes an empty list and later
     * groups never refill it. Example: group A gives CORP [ou1], group B has none in CORP so CORP
     * becomes [], and a third group with [ou2] leaves it []. There is no catch here, so an
     * exception from a cast or helper reaches the caller.
     */
    public static Hashtable getOUFromDelegatedGroups(ArrayList groupIdList) {
        Hashtable domainOuMap = new Hashtable();
        for(int i=0;i<groupIdList.size();i++){
            ArrayList domainList = getADMPGroupVSDomainList((Long)groupIdList.get(i));
            for(int j=0;j<domainList.size();j++){
                String domainName = (String)domainList.get(j);
                ArrayList ouList = new ArrayList();                
                if(domainOuMap.get(domainName) != null){
                    ouList = (ArrayList)domainOuMap.get(domainName);  
                    // Checked before the lookup, so no OU query is made for a domain whose entry
                    // is already empty.
                    if(ouList.size() == 0){continue;}
                }
                else   {
                    // The new list is stored first and filled in place below, so adding to ouList
                    // also updates the map entry.
                    domainOuMap.put(domainName, ouList);
                }
                // A group is only asked about domains in which it has role mappings, because the
                // domains come from getADMPGroupVSDomainList.
                ArrayList list = getADMPGroupVSOUList((Long)groupIdList.get(i),domainName);
                if(list != null && list.size()>0){
                    for(int k=0;k<list.size();k++){
                        if (!ouList.contains(list.get(k))){
                            ouList.add(list.get(k));
                        }
                    }
                }
                else{
                    // Replaces the entry with a fresh empty list, discarding OUs collected from
                    // earlier groups for this domain.
                    domainOuMap.put(domainName, new ArrayList());
                }
            }
        }
        return domainOuMap;
    }
    
    /**
     * Returns domain to OU sets for one group: each domain comes from getADMPGroupVSDomainList,
     * and each value is the per-mapping-ID list of DN lists from getOUBasedADMPGroupVSOUList,
     * which runs one query per mapping ID.
     */
    public static Hashtable getOUSetFromDelegatedGroups(Long groupID) {
        Hashtable hash = new Hashtable();
        try {
            ArrayList configuredDomains = getADMPGroupVSDomainList(groupID);
            for (int i = 0; i < configuredDomains.size(); i++) {
                String domainName = (String) configuredDomains.get(i);
                hash.put(domainName, getOUBasedADMPGroupVSOUList(groupID, domainName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Returns a list of DN lists for one group and domain, where position i holds the OUs of
     * ROLE_OU_MAPPING_ID i+1, up to the highest ID in ADMPGroupsOUMapping. A first query sorted
     * with flag false supplies that bound from its first row. Then one query per ID fetches its
     * rows joined to ADSMOUDetails. An ID without rows still adds an empty list, so positions stay
     * aligned: stored IDs 1 and 3 give [[...], [], [...]].
     */
    public static ArrayList getOUBasedADMPGroupVSOUList(Long groupID, String domainName) {
        ArrayList ouList = new ArrayList();
        try {
            Table baseTable = Table.getTable("ADMPGroupsOUMapping");
            Table joinTable = Table.getTable("ADSMOUDetails");
            SelectQuery query = new SelectQueryImpl(baseTable);

            // The OU details are joined by OBJECT_GUID and both tables' columns are selected, so
            // each result carries the ADSMOUDetails rows that the DN lookup in the loop reads.
            Join join = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsOUMapping", "*"));
            Criteria crit = new Criteria(Column.getColumn("ADMPGroupsOUMapping", "GROUP_ID"), groupID, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADMPGroupsOUMapping", "DOMAIN_NAME"), domainName, 0));
            SortColumn sortColumn = new SortColumn("ADMPGroupsOUMapping", "ROLE_OU_MAPPING_ID", false);
            query.addSortColumn(sortColumn);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            // limit stays 0 when the group has no OU rows in the domain, and the method then
            // returns an empty list.
            Long limit = 0l;
            if (!dataObj.isEmpty()) {
                Row roleRow = (Row) dataObj.getFirstRow("ADMPGroupsOUMapping");
                limit = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
            }
            // The sort is dropped once the bound is read; the per-ID queries reuse the same query
            // object and only swap its criterion.
            query.removeSortColumn(sortColumn);
            Long role_ou_id = 1l;
            while (role_ou_id <= limit) {
                ArrayList RowOUList = new ArrayList();
                Criteria criteria = crit.and(new Criteria(Column.getColumn("ADMPGroupsOUMapping", "ROLE_OU_MAPPING_ID"), role_ou_id, 0));
                query.setCriteria(criteria);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                Iterator itr = roleObj.getRows("ADMPGroupsOUMapping");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String dn = (String) r.get("DISTINGUISHED_NAME");
                    Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                    Row row = roleObj.getRow("ADSMOUDetails",c);
                    if(row != null && ((Integer)row.get("IS_DELETED")).intValue() != 1){
                        continue;
                    }
                    RowOUList.add(dn);
                }
                role_ou_id++;
                ouList.add(RowOUList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ouList;
    }
   
    /**
     * Flat version of getOUBasedADMPGroupVSOUList: one query returns all OU mapping rows of the
     * group in the domain, whatever their ROLE_OU_MAPPING_ID. DNs are appended in result order
     * with no sort and no de-duplication; getOUFromDelegatedGroups removes repeats across groups.
     */
    public static ArrayList getADMPGroupVSOUList(Long groupID,String domainName){
        ArrayList ouList = new ArrayList();
        try{   
            Table baseTable = Table.getTable("ADMPGroupsOUMapping");
            Table joinTable = Table.getTable("ADSMOUDetails");
            SelectQuery query = new SelectQueryImpl(baseTable);
            
            Join join = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsOUMapping", "*"));
            Criteria crit =  new Criteria(Column.getColumn("ADMPGroupsOUMapping", "GROUP_ID"), groupID, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADMPGroupsOUMapping", "DOMAIN_NAME"), domainName, 0)); 
            query.setCriteria(crit);
            DataObject roleObj = CommonUtil.getPersistence().get(query);
            Iterator it = roleObj.getRows("ADMPGroupsOUMapping");
            while(it.hasNext()){
                Row r = (Row)it.next();
                String dnString = (String)r.get("DISTINGUISHED_NAME");
                Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dnString , 0);
                Row row = roleObj.getRow("ADSMOUDetails", criteria);
                if(row != null && ((Integer)row.get("IS_DELETED")).intValue() != 1){
                    continue;
                }
                ouList.add(dnString);
            }          
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }
    
    /**
     * Returns, for one group and domain, a list of excluded-OU DN lists indexed by
     * ROLE_OU_MAPPING_ID minus one. It uses the same bound-then-walk steps as
     * getOUBasedADMPGroupVSOUList, without the ADSMOUDetails join, and adds an empty inner list
     * for an ID without rows. Free and standard licenses return an empty list before any query.
     */
    public static ArrayList getADMPGroupVSExcludeOUList(Long groupID,String domainName){
        ArrayList ouList = new ArrayList();
        String tableName = "ADMPGroupsExcludeOUMapping";  
        try{   
            // The license check sits inside the try, so a failure in LicenseMgr is printed and an
            // empty list returned.
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()) {
                return ouList;
            }
            Table baseTable = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria crit =  new Criteria(Column.getColumn(tableName, "GROUP_ID"), groupID, 0);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0)); 
            SortColumn sortColumn = new SortColumn(tableName, "ROLE_OU_MAPPING_ID", false);
            query.addSortColumn(sortColumn);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Long limit = 0l;
            if(!dataObj.isEmpty()){
                Row roleRow = (Row)dataObj.getFirstRow(tableName);
                limit = (Long)roleRow.get("ROLE_OU_MAPPING_ID");
            }
            query.removeSortColumn(sortColumn);
            Long role_ou_id = 1l;
            while(role_ou_id<=limit){
                ArrayList RowOUList = new ArrayList();
                Criteria criteria = crit.and(new Criteria(Column.getColumn(tableName, "ROLE_OU_MAPPING_ID"), role_ou_id, 0));
                query.setCriteria(criteria);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                Iterator itr = roleObj.getRows(tableName);
                while(itr.hasNext()){
                    Row r = (Row)itr.next();
                    String dn = (String)r.get("DISTINGUISHED_NAME");
                    RowOUList.add(dn);            
                }
                role_ou_id++;
                ouList.add(RowOUList);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }
 
        /**
         * Builds domain to a list of exclude-child flags for the given groups via
         * getADMPGroupVSExcludeOU. Unlike getOUFromDelegatedGroups nothing is merged: each group
         * overwrites the domain's entry, so the last group in groupIdList that maps to a domain
         * decides its value. There is no catch of its own.
         */
        public static Hashtable getExclChildFromDelegatedGroups(ArrayList groupIdList) {
        Hashtable domainExclChildMap = new Hashtable();
        for(int i=0;i<groupIdList.size();i++){
            ArrayList domainList = getADMPGroupVSDomainList((Long)groupIdList.get(i));
            for(int j=0;j<domainList.size();j++){
                String domainName = (String)domainList.get(j);
                ArrayList exclChildList = getADMPGroupVSExcludeOU((Long)groupIdList.get(i),domainName);
                if (exclChildList != null && exclChildList.size()>0) {
                  domainExclChildMap.put(domainName,exclChildList);
                } else {
                  domainExclChildMap.put(domainName, new ArrayList());
                }
            }
        }
        return domainExclChildMap;
    }
    
    /**
     * Returns one Boolean per ROLE_OU_MAPPING_ID from 1 to the highest ID stored for the group and
     * domain in ADMPGroupsExclChildMapping. Each value is read from the first row of that ID, and
     * an ID with no row gives false. Example: rows for ID 1 (true) and ID 3 (true) give [true,
     * false, true]. Unlike getADMPGroupVSExcludeOUList, there is no license check.
     */
    public static ArrayList getADMPGroupVSExcludeOU(Long groupID, String domainName) {
        ArrayList excludeOUList = new ArrayList();
        String tableName = "ADMPGroupsExclChildMapping";
        try {
            Table baseTable = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria crit = new Criteria(Column.getColumn(tableName, "GROUP_ID"), groupID, 0);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
            SortColumn sortColumn = new SortColumn(tableName, "ROLE_OU_MAPPING_ID", false);
            query.addSortColumn(sortColumn);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Long limit = 0l;
            if (!dataObj.isEmpty()) {
                Row roleRow = (Row) dataObj.getFirstRow(tableName);
                limit = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
            }
            query.removeSortColumn(sortColumn);
            Long role_ou_id = 1l;
            while (role_ou_id <= limit) {
                Criteria criteria = crit.and(new Criteria(Column.getColumn(tableName, "ROLE_OU_MAPPING_ID"), role_ou_id, 0));
                query.setCriteria(criteria);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                boolean isExcludeChildOU = false;   
                if(!roleObj.isEmpty()){
                    Row r = (Row)roleObj.getFirstRow(tableName);
                    // When an ID has several rows, only the first row's flag counts.
                    isExcludeChildOU = (Boolean)r.get("IS_EXCLUDE_CHILD_OU");
                }
          
                role_ou_id++;
                excludeOUList.add(isExcludeChildOU);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return excludeOUList;
    }
    
    /**
     * Merges the include and exclude object lists of several groups into INCLUDE_GROUP and
     * EXCLUDE_GROUP, each a HashMap with optional keys group and organizationalUnit. The entries
     * are the DISTINGUISHED_NAME/NAME maps from getADMPGroupHDTGroupDelegationMap, de-duplicated
     * across groups by HashMap equality, so an object delegated by two groups appears once. On
     * free or standard licenses the helper returns empty maps, and both results are then empty.
     */
    public static Hashtable getADMPGroupHDTGroupDelegationDetails(ArrayList<Long> groupIdList) {
        Hashtable includeExculdeObjects = new Hashtable();
        ArrayList includeGroupsList = new ArrayList();
        ArrayList includeOUList = new ArrayList();
        ArrayList excludeGroupsList = new ArrayList();
        ArrayList excludeOUList = new ArrayList();
        
        for (int i = 0; i < groupIdList.size(); i++){
            Long groupID = groupIdList.get(i);
            // Two lookups per group, one per include type, and each of them runs one query per
            // object class.
            HashMap includeGroupsMap = getADMPGroupHDTGroupDelegationMap(groupID, "INCLUDE");
            HashMap excludeGroupsMap = getADMPGroupHDTGroupDelegationMap(groupID, "EXCLUDE");
            
            ArrayList objectList;
            String[] objectClass = {"group", "organizationalUnit"};
            for(int j = 0; j < objectClass.length; j++) {
                //Include Group
                objectList = (ArrayList)includeGroupsMap.get(objectClass[j]);
                if(objectList != null) {
                    for(int k = 0; k < objectList.size(); k++) {
                        // The object class picks the target list. contains compares whole maps, so
                        // the same DN with a different NAME is kept twice.
                        if (objectClass[j].equalsIgnoreCase("group") && !includeGroupsList.contains(objectList.get(k))){
                            includeGroupsList.add(objectList.get(k));
                        }
                        else if (objectClass[j].equalsIgnoreCase("organizationalUnit") && !includeOUList.contains(objectList.get(k))){
                            includeOUList.add(objectList.get(k));
                        }
                    }
                }
                //Exclude Group
                objectList = (ArrayList)excludeGroupsMap.get(objectClass[j]);
                if(objectList != null) {
                    for(int k = 0; k < objectList.size(); k++) {
                        if (objectClass[j].equalsIgnoreCase("group") && !excludeGroupsList.contains(objectList.get(k))){
                            excludeGroupsList.add(objectList.get(k));
                        }
                        else if (objectClass[j].equalsIgnoreCase("organizationalUnit") && !excludeOUList.contains(objectList.get(k))){
                            excludeOUList.add(objectList.get(k));
                        }
                    }
                }
            }
        }        
        // New HashMaps hold only non-empty lists, so a missing key means no objects of that class
        // were found.
        HashMap includeGroupsMap = new HashMap(); 
        if (!includeGroupsList.isEmpty()){
            includeGroupsMap.put("group", includeGroupsList);
        }
        if (!includeOUList.isEmpty()) {
            includeGroupsMap.put("organizationalUnit", includeOUList);
        }
        HashMap excludeGroupsMap = new HashMap();
        if (!excludeGroupsList.isEmpty()){
            excludeGroupsMap.put("group", excludeGroupsList);
        }
        if (!excludeOUList.isEmpty()){
            excludeGroupsMap.put("organizationalUnit", excludeOUList);
        }
        includeExculdeObjects.put("INCLUDE_GROUP", includeGroupsMap);
        includeExculdeObjects.put("EXCLUDE_GROUP", excludeGroupsMap);
        return includeExculdeObjects;
    }

    /**
     * For one group and include type, returns object class to a list of {DISTINGUISHED_NAME, NAME}
     * maps from GroupBasedHDTGroupDelegation, with one query per class. Classes without rows are
     * left out of the map. Free and standard licenses return an empty map before any query.
     * getADMPGroupHDTGroupDelegationDetails passes INCLUDE or EXCLUDE as includeType.
     */
    public static HashMap getADMPGroupHDTGroupDelegationMap(Long groupID, String includeType) {
        HashMap delegationMap = new HashMap();
        try {
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()) {
                return delegationMap;
            }
            
            String[] objectClass = {"group", "organizationalUnit"};
            for (int j = 0; j < objectClass.length; j++){
                Criteria crit = new Criteria(Column.getColumn("GroupBasedHDTGroupDelegation", "GROUP_ID"), groupID, 0);
                crit = crit.and(new Criteria(Column.getColumn("GroupBasedHDTGroupDelegation", "INCLUDE_TYPE"), includeType, 0));
                crit = crit.and(new Criteria(Column.getColumn("GroupBasedHDTGroupDelegation", "OBJECT_CLASS"), objectClass[j], 0));
                
                DataObject dataObj = CommonUtil.getPersistence().get("GroupBasedHDTGroupDelegation", crit);
                Iterator it = dataObj.getRows("GroupBasedHDTGroupDelegation");
                ArrayList objectList = new ArrayList();
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    HashMap objectMap = new HashMap();
                    String objClass = r.get("OBJECT_CLASS").toString();
                    String distinguishedName = r.get("DISTINGUISHED_NAME").toString();
                    objectMap.put("DISTINGUISHED_NAME", distinguishedName);
                    // For group and OU rows the NAME shown is the OU_PATH that OUUtil computes
                    // from the DN, its domain and that domain's default naming context, not the
                    // stored NAME column; other classes fall back to NAME.
                    if(objClass.equals("organizationalUnit") || objClass.equals("group")){
                        String domainName = DomainUtil.getDomainNamefromDN(distinguishedName);
                        String domainDN = DomainUtil.getDefaultNamingContext(domainName);
                        Properties prop = OUUtil.getOULocationProp(domainName, distinguishedName, domainDN);
                        objectMap.put("NAME", prop.getProperty("OU_PATH"));
                    }
                    else{
                        objectMap.put("NAME", r.get("NAME").toString());
                    }
                    // Maps with equal DN and name are kept once within a class.
                    if(!objectList.contains(objectMap)){
                        objectList.add(objectMap);
                    }
                }
                if(!objectList.isEmpty()){
                    delegationMap.put(objectClass[j], objectList);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return delegationMap;
    }
    
    /**
     * Returns domain to the roles of one group, each role a Properties with ADMP_ROLE_NAME and
     * ROLE_ID, from ADMPRoles joined to ADMPGroupsRoleMapping. The shape depends on two settings
     * read on every call. With OU_BASED_DELEGATION true and the AddOus module licensed, each
     * domain maps to a list of role lists, one per ROLE_OU_MAPPING_ID; otherwise each domain maps
     * to one flat list of role Properties.
     */
    public static Hashtable getADMPGroupVSRolesList(Long groupID){
        Hashtable rolehash = new Hashtable();
        Connection connection=null;
        DataSet dataSet=null;
        // Both settings are read before the try, so an unchecked exception from these reads
        // reaches the caller rather than being caught.
        boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        boolean addOUsLicensed = LicenseMgr.getInstance().isModuleLicensed("AddOus");
        try{
            Table baseTable = Table.getTable("ADMPRoles");
            Table joinTable = Table.getTable("ADMPGroupsRoleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 2);
            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping","ROLE_OU_MAPPING_ID"));
            query.addJoin(join);
            
            Criteria crit = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupID, 0);
              if (isOUBasedDelegation && addOUsLicensed) {
                  ArrayList RowRolesList = new ArrayList();
                  // Walks mapping IDs from 1 with one query each. The condition role_ou_id > 0
                  // holds for every positive int, so the loop really ends through the checkBreak
                  // return at the first ID with no rows. Example: stored IDs 1, 2 and 4 mean only
                  // 1 and 2 are read.
                  for(int role_ou_id=1; role_ou_id>0; role_ou_id++) {
                      Criteria criteria = crit.and(new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ROLE_OU_MAPPING_ID"), role_ou_id, 0));
                      ArrayList rolelist = new ArrayList();
                      String domainName = "";
                      query.setCriteria(criteria);
                      RelationalAPI relationalAPI = RelationalAPI.getInstance();
                      connection = relationalAPI.getConnection();
                      dataSet = relationalAPI.executeQuery(query, connection);
                      boolean checkBreak=true;
                      while (dataSet.next()) {
                          checkBreak=false;
                          Properties p = new Properties();
                          domainName = (String)dataSet.getValue("ADMP_DOMAIN_NAME");
                          p.put("ADMP_ROLE_NAME",(String)dataSet.getValue("ADMP_ROLE_NAME"));
                          p.put("ROLE_ID",(Long)dataSet.getValue("ADMP_ROLE_ID"));
                          // For the first row of a domain at this ID, the domain's list is shorter
                          // than role_ou_id, so a fresh role list is started and appended. Later
                          // rows of the same domain and ID fetch that last list and add to it; it
                          // is then removed and re-appended, which keeps it at the end.
                          if (rolehash.containsKey(domainName)) {
                              ArrayList rowList = (ArrayList) rolehash.get(domainName);
                              if(rowList.size() < role_ou_id) {
                                  rolelist = new ArrayList();
                              } else {
                                  rolelist = (ArrayList) rowList.get(role_ou_id - 1);
                              }
                          } else {
                              rolelist = new ArrayList();
                          }
                          rolelist.add(p);
                          if (rolehash.containsKey(domainName)) {
                              RowRolesList = (ArrayList) rolehash.get(domainName);
                              if(RowRolesList.size() < role_ou_id) {
                                  RowRolesList.add(rolelist);
                              } else {
                                  RowRolesList.remove(role_ou_id - 1);
                                  RowRolesList.add(rolelist);
                              }
                          } else {
                              RowRolesList = new ArrayList();
                              RowRolesList.add(rolelist);
                          }
                          rolehash.put(domainName, RowRolesList);
                      }
                      // Each ID opens its own connection, and it is closed here before the next
                      // ID; the finally block still handles the objects of the last ID.
                      if(connection!=null){
                          connection.close();
                      }
                      if(checkBreak){
                          return rolehash;
                      }
                  }
                  // Reached only if the loop leaves without the checkBreak return.
                  return rolehash;
          }
          // Non-OU mode: one query covers all mapping IDs of the group, and every role is appended
          // to its domain's single list in row order without de-duplication, so a role in two
          // mapping sets appears twice.
          query.setCriteria(crit);
          RelationalAPI relationalAPI = RelationalAPI.getInstance();
          connection = relationalAPI.getConnection();
          dataSet = relationalAPI.executeQuery(query, connection);
          while(dataSet.next()){
              Properties p = new Properties();
              String domainName = (String)dataSet.getValue("ADMP_DOMAIN_NAME");
              p.put("ADMP_ROLE_NAME",(String)dataSet.getValue("ADMP_ROLE_NAME"));
              p.put("ROLE_ID",(Long)dataSet.getValue("ADMP_ROLE_ID"));
              ArrayList rolelist = new ArrayList();
              // The list fetched from the table is appended in place, so the put below stores the
              // same list again.
              if(rolehash.containsKey(domainName)){
                  rolelist = (ArrayList)rolehash.get(domainName);
                  rolelist.add(p);
              }
              else{
                  rolelist.add(p);
              }
              rolehash.put(domainName, rolelist);
          }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return rolehash;
    }


    /**
     * Returns ADMP_ROLE_ID of every mapping row for the group in exactly this domain, in row order
     * and with repeats when a role belongs to several mapping sets. The domain string is matched
     * as given, so rows stored under All Domains are found only when that literal is passed.
     */
    public static ArrayList getRolesListForADMPGroup(Long groupID, String domainName) {
        ArrayList roleIdList = new ArrayList();
        Connection connection=null;
        DataSet dataSet=null;
        try{
            Table baseTable = Table.getTable("ADMPGroupsRoleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping","ADMP_ROLE_ID"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"));
            Criteria crit =  new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupID, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
               roleIdList.add((Long)dataSet.getValue("ADMP_ROLE_ID"));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return roleIdList;
    }
    
    /**
     * Returns the group's role IDs for a domain as a list of sets, position i holding
     * ROLE_OU_MAPPING_ID i+1. It reads through the cached persistence, one lookup per ID, and
     * stops at the first ID with no rows, so IDs after a gap are not returned: stored IDs 1, 2 and
     * 4 give two sets. The loop condition role_ou_id > 0 is true for all positive ints; the empty
     * check is the real exit.
     */
    public static ArrayList getRolesListSetforADMPGroup(Long groupID, String domainName){
        ArrayList roleList = new ArrayList();
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupID, 0));
            for(int role_ou_id=1; role_ou_id>0; role_ou_id++) {
                ArrayList rowList = new ArrayList();
                Criteria crit = criteria.and(new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ROLE_OU_MAPPING_ID"), role_ou_id, 0));
                DataObject obj = CommonUtil.getCachedPersistence().get("ADMPGroupsRoleMapping", crit);
                if(obj.isEmpty()) {
                    return roleList;
                }
                Iterator it = obj.getRows("ADMPGroupsRoleMapping");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    rowList.add((Long)r.get("ADMP_ROLE_ID"));            
                }
                roleList.add(rowList);
            }            
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return roleList;
    }
    
    /**
     * Maps each domain of the group, as listed by getADMPGroupVSDomainList, to USER_CREDENTIAL of
     * the one role-mapping row getRow returns for that domain; other rows of the same domain are
     * not consulted. "false" is stored when no row matches. The role-mapping rows are loaded once,
     * and the domain list costs a second query.
     */
    public static Hashtable getCredentialForGroup(Long groupID) {
        Hashtable groupCredential = new Hashtable();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPGroupsRoleMapping", criteria);
            ArrayList<String> configuredDomains = getADMPGroupVSDomainList(groupID);
            for (String domainName : configuredDomains) {
                criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);
                Row row = dataObject.getRow("ADMPGroupsRoleMapping", criteria);
                if (row != null) {
                    String userCredential = (String) row.get("USER_CREDENTIAL");
                    groupCredential.put(domainName, userCredential);
                } else {
                    groupCredential.put(domainName, "false");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupCredential;
    }
    
    /**
     * Maps every GROUP_ID in ADMPGroupBasedHDT, active or not, to its OBJECT_GUID. Hashtable
     * rejects nulls, so a null GUID ends the loop through the catch and returns the entries
     * gathered so far.
     */
    public static Hashtable<Long,String> getGroupIDvsObjectGuid(){
        Hashtable<Long,String> groupVsObjectGuid = new Hashtable();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            Column column = Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID");
            query.addSelectColumn(column);
            column = Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID");
            query.addSelectColumn(column);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows("ADMPGroupBasedHDT");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    Long groupId = (Long)r.get("GROUP_ID");
                    String objectGUID = (String)r.get("OBJECT_GUID");
                    groupVsObjectGuid.put(groupId, objectGUID);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return groupVsObjectGuid; 
    }

    /**
     * Returns the string "true" when the login has a LoginIDvsADMPGroupMapping row whose GROUP_ID
     * is -1, and "false" otherwise or on any error. The result is text rather than a boolean.
     */
    public static String isExcludeGroupData(Long loginID) {
        String isExcludeGroupData ="false";
        Connection connection=null;
        DataSet dataSet=null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("LoginIDvsADMPGroupMapping"));
            Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), -1L, 0));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
          connection = relationalAPI.getConnection();
          dataSet = relationalAPI.executeQuery(query, connection);
          if(dataSet.next()){
              isExcludeGroupData = "true";
          }        
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return isExcludeGroupData;
    }
  
    /**
     * True when at least one mapping row links the login to the given group; false when there is
     * none or on any error.
     */
    public static boolean isHDTGroup(Long groupId, Long loginID) {
        ArrayList groupIdList = new ArrayList();
        boolean isAvailable =false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("LoginIDvsADMPGroupMapping"));
            Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), groupId, 0));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                isAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAvailable;
    }
    
    /**
     * Returns every GROUP_ID mapped to the login in row order, without de-duplication. The
     * criterion is on LOGIN_ID only, so the -1 row that isExcludeGroupData looks for is included
     * when present.
     */
    public static ArrayList getGroupIdsForLoginId(Long loginID){
        ArrayList groupIdList = new ArrayList();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("LoginIDvsADMPGroupMapping"));
            Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginID, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator =  dataObject.getRows("LoginIDvsADMPGroupMapping");
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                Long groupId = (Long)row.get("GROUP_ID");
                groupIdList.add(groupId);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return groupIdList;
    }
    
    /**
     * Inverse of getGroupIdsForLoginId: every LOGIN_ID mapped to the group, in row order. Passing
     * -1 returns the logins that carry the row isExcludeGroupData checks for.
     */
    public static ArrayList getLoginIdsForGroupId(Long groupID) {
        ArrayList loginIdList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("LoginIDvsADMPGroupMapping"));
            Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), groupID, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("LoginIDvsADMPGroupMapping");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long loginId = (Long) row.get("LOGIN_ID");
                loginIdList.add(loginId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginIdList;
    }
    
    /**
     * Returns the DESCRIPTION column of the group's ADMPGroupBasedHDT row, which may be null. When
     * the group has no row, reading the missing row throws, the exception is printed, and the
     * initial "" is returned.
     */
    public static String getADMPGroupDescription(Long groupID){
        String description="";
        try{
            Criteria criteria =  new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupID, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADMPGroupBasedHDT",criteria);
            Row row = dataobject.getRow("ADMPGroupBasedHDT");
            description = (String)row.get("DESCRIPTION");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return description;
    }  

      /**
       * Returns LOGIN_DOMAIN_NAME (the group's stored DOMAIN_NAME) and LOGIN_NAME (the group's
       * name) for one delegated group. The name comes from the joined ADSMGroupGeneralDetails row
       * when one exists. Otherwise the group is looked up live in the directory by objectGUID,
       * using the domain settings for DelegationUtil.ADMIN_LOGIN_ID, and the first value of its
       * name attribute is used. Any failure leaves the Properties partly filled.
       */
      public static Properties getADMPGroupDetails(Long groupId) {
        Properties properties=new Properties();
        try {
        Table baseTable = Table.getTable("ADMPGroupBasedHDT");
        Table joinTable = Table.getTable("ADSMGroupGeneralDetails");
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
        query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
        Join join = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
        query.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupId, 0);
        query.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        // A missing group makes this row null, so row.get throws and an empty Properties is
        // returned.
        Row row = dataObject.getRow("ADMPGroupBasedHDT");
        properties.setProperty("LOGIN_DOMAIN_NAME", row.get("DOMAIN_NAME").toString());
        String objectGUID = row.get("OBJECT_GUID").toString();
        // A null row here means the join found no directory group details for the stored
        // OBJECT_GUID, which triggers the live lookup.
        row = dataObject.getRow("ADSMGroupGeneralDetails");
        if(row!=null)
        {
            properties.setProperty("LOGIN_NAME", row.get("GROUP_NAME").toString());
        }
        else
        {
            String bindString = "(&(objectClass=group)(objectGUID=" + objectGUID + "))";
            ArrayList<String> attributeList = new ArrayList<String>();
            attributeList.add("name");
            // getADMPGroupDomainName maps the stored domain value to the configured domain name,
            // which is what HDTDomainHandler.getConfiguredValues receives; the search is rooted at
            // that domain's DEFAULT_NAMING_CONTEXT and asks only for the name attribute.
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(getADMPGroupDomainName(groupId), DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);
            // An empty search result makes get(0) throw; the catch then returns the Properties
            // with LOGIN_DOMAIN_NAME only.
            Properties userprop = (Properties) list.get(0);
            // The name attribute arrives as a list of values; only the first is used.
            properties.setProperty("LOGIN_NAME", (String) ((ArrayList)userprop.get("name")).get(0));
        }
      }
      catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }


    /**
     * Removes every delegated group stored with this DOMAIN_NAME together with its login mappings,
     * then recomputes the isTechGroupAvail_ parameter for the domain.
     */
    public static void deleteDomainADMPGroups(String domainName) {
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), domainName, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("ADMPGroupBasedHDT",criteria);
            Iterator it = dataobject.getRows("ADMPGroupBasedHDT");
            ArrayList groupIdList = new ArrayList();
            while(it.hasNext()){
                Row row = (Row)it.next();
                Long groupID = (Long)row.get("GROUP_ID");
                groupIdList.add(groupID);
            }
            // The collected IDs drive both deletes, so login mappings are removed by group ID, not
            // by domain.
            Long[] groupIDArray = new Long[groupIdList.size()];
            groupIDArray = (Long[])groupIdList.toArray(groupIDArray);            
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupIDArray, 8);
            // The group rows go before the login mappings, and both deletes come before
            // updateSymParamsForADMPGroups, which re-queries active groups so the stored flag
            // reflects the state after deletion.
            CommonUtil.getPersistence().delete(deleteCriteria);            
            deleteCriteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), groupIDArray, 8);
            CommonUtil.getPersistence().delete(deleteCriteria);
            updateSymParamsForADMPGroups(domainName);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Active delegated groups linked to the given configured domain, each as a Properties with
     * GROUP_ID and OBJECT_GUID.
     */
    public static List<Properties> getHdtGroupListForDomain(final String domainName) {
        return getDelegatedGroupListForDomain(domainName, Boolean.TRUE);
    }

    /**
     * Same lookup over the workflow policy table WorkflowGroupHandler.POLICY_BASED_WFT; its
     * POLICY_ID is returned under the GROUP_ID key, so both variants share one shape.
     */
    public static List<Properties> getWftGroupListForDomain(final String domainName) {
        return getDelegatedGroupListForDomain(domainName, Boolean.FALSE);
    }

    /**
     * domainName is matched against ADSMDomainConfiguration.DOMAIN_NAME, while the table's own
     * DOMAIN_NAME is joined to DOMAIN_FLAT_NAME. Callers therefore pass the configured domain
     * name, and rows stored under its flat name are found. Only rows with STATUS ACTIVE are
     * returned.
     */
    private static List<Properties> getDelegatedGroupListForDomain(final String domainName, boolean isHDT) {
        ArrayList<Properties> list = new ArrayList<Properties>(); 
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String tablname = "ADMPGroupBasedHDT";
            String col = "GROUP_ID";
            if (!isHDT) {
                tablname = WorkflowGroupHandler.POLICY_BASED_WFT;
                col = "POLICY_ID";
            }
            Criteria criteria = new Criteria(Column.getColumn(tablname, "STATUS"), "ACTIVE", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0));
            Table baseTable = Table.getTable(tablname);
            Table joinTable = Table.getTable("ADSMDomainConfiguration");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(new Join(baseTable, joinTable, new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_FLAT_NAME"}, 2));
            query.addSelectColumn(Column.getColumn(tablname, col));
            query.addSelectColumn(Column.getColumn(tablname, "OBJECT_GUID"));
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Properties prop = new Properties();
                // Properties rejects null values, so a row with a null ID or GUID ends the loop
                // through the catch, keeping the earlier rows.
                prop.put("GROUP_ID", (Long)dataSet.getValue(col));
                prop.put("OBJECT_GUID", (String)dataSet.getValue("OBJECT_GUID"));
                list.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }      
        return list;
    }
    
    /**
     * Fills in blank group descriptions for the domain's active delegated groups from the
     * directory group details. The query has no criterion, so all ADMPGroupBasedHDT rows with
     * their joined ADSMGroupGeneralDetails rows are loaded once. updateADMPGroupDescription
     * patches the domain's groups in that DataObject, and a single update hands the result back.
     * Nothing is queried or written when the domain has no active groups.
     */
    public static void updateADMPGroupConfigurations(String domainName) {
        try{
            List<Properties> groupPropList = getHdtGroupListForDomain(domainName);
            if(groupPropList.size() > 0) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
                query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADSMGroupGeneralDetails"),
                        new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1));
                query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DESCRIPTION"));
                query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
                query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DESCRIPTION"));
                query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                for(Properties prop:groupPropList){
                    updateADMPGroupDescription((Long)prop.get("GROUP_ID"),(String)prop.get("OBJECT_GUID"),dataObject);
                }
                // updateADMPGroupDescription edits only the in-memory DataObject; this call is
                // what hands those edits to the persistence layer, so it has to come after the
                // loop.
                CommonUtil.getPersistence().update(dataObject); 
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Copies ADSMGroupGeneralDetails.DESCRIPTION into the group's ADMPGroupBasedHDT row only when
     * the stored description is null, "-" or empty and the source description is not null. A
     * missing row on either side leaves the DataObject untouched. The caller still has to persist
     * dataObject afterwards.
     */
    public static void updateADMPGroupDescription(Long groupID, String objectGUID, DataObject dataObject) throws Exception {
        Row row = dataObject.getRow("ADMPGroupBasedHDT", new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupID, 0));
        if (row != null) {
            String description = (String) row.get("DESCRIPTION");
            if (description == null || description.equalsIgnoreCase("-") || description.equalsIgnoreCase("")) {
                Row r = dataObject.getRow("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), objectGUID, 0));
                if (r != null) {
                    String desc = (String) r.get("DESCRIPTION");
                    if (desc != null) {
                        row.set("DESCRIPTION", desc);
                        dataObject.updateRow(row);
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns group ID to (domain to USER_CREDENTIAL) for the given IDs from one query over
     * ADMPGroupsRoleMapping. When a group and domain have several rows, for example one per role,
     * the last row read wins. Groups without rows get no key, and a null domain or credential
     * makes put throw, ending the loop through the catch.
     */
    public static Hashtable getGroupIdVsDomainCredentials(Long[] groupIds) {
        Hashtable groupIdVsDomainCredentials = new Hashtable();
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping","GROUP_ID"), groupIds, 8);
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPGroupsRoleMapping", criteria);
            // The early return gives the same empty table the loop would; it only skips the
            // iteration.
            if(dataObject.isEmpty()) {
                return groupIdVsDomainCredentials;
            }
            Iterator it = dataObject.getRows("ADMPGroupsRoleMapping");
            while(it.hasNext()) {
                Row row = (Row)it.next();
                Long groupID = (Long)row.get("GROUP_ID");
                Hashtable domainVsCredential = (Hashtable)groupIdVsDomainCredentials.get(groupID);
                if(domainVsCredential == null) {
                    domainVsCredential = new Hashtable();
                    groupIdVsDomainCredentials.put(groupID,domainVsCredential);
                }
                String domainName = (String)row.get("ADMP_DOMAIN_NAME");
                String cred = (String)row.get("USER_CREDENTIAL");
                domainVsCredential.put(domainName, cred);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return groupIdVsDomainCredentials;
    }
    
    /**
     * Same structure as getGroupIdVsDomainCredentials for APPEND_GROUPS: group ID to (domain to
     * value), with the last row per group and domain winning. This differs from the any-false
     * aggregation in getDomainVsGroupRoleData.
     */
    public static Hashtable getGroupIdVsAppendGroups(Long[] groupIds) {
        Hashtable groupIdVsAppendGroups = new Hashtable();
        try{
            Criteria criteria =  new Criteria(Column.getColumn("ADMPGroupsRoleMapping","GROUP_ID"), groupIds, 8);
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPGroupsRoleMapping", criteria);
            if(dataObject.isEmpty()) {
                return groupIdVsAppendGroups;
            }
            Iterator it = dataObject.getRows("ADMPGroupsRoleMapping");
            while(it.hasNext()) {
                Row row = (Row)it.next();
                Long groupID = (Long)row.get("GROUP_ID");
                Hashtable domainVsAppendGroups = (Hashtable)groupIdVsAppendGroups.get(groupID);
                if(domainVsAppendGroups == null) {
                    domainVsAppendGroups = new Hashtable();
                    groupIdVsAppendGroups.put(groupID,domainVsAppendGroups);
                }
                String domainName = (String)row.get("ADMP_DOMAIN_NAME");
                String appendGroups = (String)row.get("APPEND_GROUPS");
                domainVsAppendGroups.put(domainName, appendGroups);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return groupIdVsAppendGroups;
    }
    
    /**
     * Returns group ID to (domain to comma-separated localized role names) for the given groups,
     * joining ADMPGroupsRoleMapping to ADMPRoles. Rows are sorted by the stored ADMP_ROLE_NAME,
     * which is a resource key passed to rb.getString, so the order follows the keys, not the
     * translated text. Names are not de-duplicated: a role in two mapping sets of one domain is
     * listed twice.
     */
    public static Hashtable getRoleListForADMPGroup(Long[] groupIds, AdventNetResourceBundle rb) {
        Connection connection=null;
        DataSet dataSet=null;
        Hashtable groupIdVsDomainRoles = new Hashtable();
        try {
            Table baseTable = Table.getTable("ADMPGroupsRoleMapping");
            Table joinTable = Table.getTable("ADMPRoles");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable,joinTable,new String[]{"ADMP_ROLE_ID"},new String[]{"ADMP_ROLE_ID"}, 1);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupIds, 8);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADMPRoles","ADMP_ROLE_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping","ADMP_DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping","GROUP_ID"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), true));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Long groupID = (Long)dataSet.getValue("GROUP_ID");
                String domainName = dataSet.getValue("ADMP_DOMAIN_NAME").toString();
                if(groupIdVsDomainRoles.get(groupID) == null) {
                    groupIdVsDomainRoles.put(groupID, new Hashtable());
                }
                Hashtable domainVsRoles = (Hashtable)groupIdVsDomainRoles.get(groupID);
                // Each domain is seeded with an empty string so first and later names go through
                // the same code; ", " is inserted only when the string already holds a name.
                if(domainVsRoles.get(domainName) == null) {
                    domainVsRoles.put(domainName, "");
                }
                String roleName = (String)domainVsRoles.get(domainName);
                if(!roleName.equals("")){
                    roleName = roleName+", ";
                }
                roleName = roleName+rb.getString(dataSet.getValue("ADMP_ROLE_NAME").toString());
                domainVsRoles.put(domainName, roleName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return groupIdVsDomainRoles;
    }
    
    /**
     * Returns group ID to (domain to list of role strings), one string per ROLE_OU_MAPPING_ID from
     * 1 to the highest stored for that group and domain. Each string is the localized role names
     * joined by a comma with no space. All mapping rows joined to ADMPRoles are loaded once. The
     * domains come from getDomainNamesList(Long), plus the literal All Domains.
     */
    public static Hashtable getRoleListSetForADMPGroup(Long[] groupIds, AdventNetResourceBundle rb) {
        Hashtable groupIdVsDomainRoles = new Hashtable();
        try {
            Table baseTable = Table.getTable("ADMPGroupsRoleMapping");
            Table joinTable = Table.getTable("ADMPRoles");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 1);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupIds, 8);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADMPRoles","*"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping","*"));
            // The per-domain bound below is read from the one row getRow returns for a group and
            // domain, so this sort on ROLE_OU_MAPPING_ID decides which ID becomes the limit.
            query.addSortColumn(new SortColumn("ADMPGroupsRoleMapping", "ROLE_OU_MAPPING_ID", false));
            DataObject roleObj = CommonUtil.getPersistence().get(query);
            for (Long groupId : groupIds) {
                Criteria groupIdCriteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupId, 0);
                Hashtable domainVsRoleSet = new Hashtable();
                ArrayList<String> domainList = getDomainNamesList(groupId);
                // getDomainNamesList already expands All Domains rows into configured domains; the
                // literal is added on top so the sets stored under All Domains can be read as
                // their own key.
                domainList.add("All Domains");
                for (String domainName : domainList) {
                    Criteria domainCriteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);
                    domainCriteria = groupIdCriteria.and(domainCriteria);
                    Long limit = 0l;
                    if (!roleObj.isEmpty()) {
                        // No stored row for the domain leaves limit at 0, and that domain then
                        // gets an empty list.
                        Row roleRow = (Row) roleObj.getRow("ADMPGroupsRoleMapping", domainCriteria);
                        if(roleRow != null) {
                            limit = (Long) roleRow.get("ROLE_OU_MAPPING_ID"); 
                        }
                    }
                    Long role_ou_id = 1l;
                    ArrayList roleListSet = new ArrayList();
                    // An ID without role rows still adds an empty string, keeping list position
                    // equal to ID minus one.
                    while (role_ou_id <= limit) {
                        Criteria mappingCriteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ROLE_OU_MAPPING_ID"), role_ou_id, 0);
                        mappingCriteria = domainCriteria.and(mappingCriteria);
                        Iterator it = roleObj.getRows("ADMPRoles", mappingCriteria);
                        ArrayList roleList = new ArrayList();
                        while (it.hasNext()) {
                            Row row = (Row) it.next();
                            roleList.add(rb.getString(row.get("ADMP_ROLE_NAME").toString()));
                        }
                        role_ou_id++;
                        String roleStr = "";
                        // Joins with "," and no space. Example: localized names Reset and Unlock
                        // give "Reset,Unlock".
                        for (int i = 0; i < roleList.size(); i++) {
                            roleStr += roleList.get(i);
                            if (i != (roleList.size() - 1)) {
                                roleStr += ",";
                            }
                        }
                        roleListSet.add(roleStr);
                    }
                    domainVsRoleSet.put(domainName, roleListSet);                                  
                }
                ArrayList allDoaminsRoleList = (ArrayList)domainVsRoleSet.get("All Domains");
                // When All Domains has any sets, that list becomes the value of every key present,
                // including All Domains itself, which is removed next. A group with All Domains
                // sets and no configured domains ends up with an empty map.
                if(!allDoaminsRoleList.isEmpty()) {
                    Enumeration<String> enumeration = domainVsRoleSet.keys();
                    while (enumeration.hasMoreElements()) {
                        String key = enumeration.nextElement();
                        domainVsRoleSet.put(key, allDoaminsRoleList);
                    }                                
                }
                domainVsRoleSet.remove("All Domains");
                groupIdVsDomainRoles.put(groupId,domainVsRoleSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupIdVsDomainRoles; 
    }
    
    /**
     * Returns group ID to (domain to comma-separated OU paths) across all mapping IDs of the given
     * groups, from ADMPGroupsOUMapping joined to ADSMOUDetails on DISTINGUISHED_NAME. Each DN is
     * shown as OUUtil's OU_PATH; when that is null, the domain name derived from the DN is used,
     * or else the raw DN. The default naming context is fetched once per domain per call and kept
     * in domainVsDefaultNamingContext. Free and standard licenses return an empty table.
     */
    public static Hashtable getOUListForADMPGroup(Long[] groupIds) {
        Hashtable groupIdVsDomainOUs = new Hashtable();
        Hashtable domainVsDefaultNamingContext = new Hashtable();
        try {
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()){
                return groupIdVsDomainOUs;
            }
            Table baseTable = Table.getTable("ADMPGroupsOUMapping");
            Table joinTable = Table.getTable("ADSMOUDetails");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable,joinTable,new String[]{"DISTINGUISHED_NAME"},new String[]{"DISTINGUISHED_NAME"}, 1);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsOUMapping", "*"));
            Criteria crit =new Criteria(Column.getColumn("ADMPGroupsOUMapping", "GROUP_ID"), groupIds, 8);
            query.setCriteria(crit);
            DataObject roleObj = CommonUtil.getPersistence().get(query);
            // OUs of every mapping ID of a group and domain end up in one string;
            // getOUListSetForADMPGroup keeps them per set.
            Iterator it = roleObj.getRows("ADMPGroupsOUMapping");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long groupID = (Long)row.get("GROUP_ID");
                String domainName = row.get("DOMAIN_NAME").toString();
                String dn = row.get("DISTINGUISHED_NAME").toString();
                Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                Row r = roleObj.getRow("ADSMOUDetails", criteria);
                if(r != null && ((Integer)r.get("IS_DELETED")).intValue() != 1){
                    continue;
                }
                // The default naming context is cached only for this call, so each domain costs
                // one lookup however many OUs it has.
                if (domainVsDefaultNamingContext.get(domainName) == null) {
                    domainVsDefaultNamingContext.put(domainName, DomainUtil.getDefaultNamingContext(domainName));
                }
                String defaultNamingContext = (String) domainVsDefaultNamingContext.get(domainName);
                if(groupIdVsDomainOUs.get(groupID) == null) {
                    groupIdVsDomainOUs.put(groupID, new Hashtable());
                }
                Hashtable domainVsOUs = (Hashtable)groupIdVsDomainOUs.get(groupID);
                if(domainVsOUs.get(domainName) == null) {
                    domainVsOUs.put(domainName,"");
                }
                String ouList = (String)domainVsOUs.get(domainName);
                if(!ouList.equals("")){
                    ouList = ouList+", ";
                }
                Properties prop = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
                // Fallback chain: OU_PATH, then DomainUtil.getDomainName(dn), then the DN text
                // itself.
                if (prop.getProperty("OU_PATH") == null) {
                    String rootDomainName = DomainUtil.getDomainName(dn);
                    if (rootDomainName != null) {
                        ouList += rootDomainName;
                    } else {
                        ouList += dn;
                    }
                } else {
                    ouList += prop.getProperty("OU_PATH");
                }
                domainVsOUs.put(domainName, ouList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupIdVsDomainOUs;
    }
    
    /**
     * Returns the distinct domains of a group's role mappings, with All Domains, compared ignoring
     * case, expanded into every configured domain name. Example: rows CORP and All Domains, with
     * CORP and SALES configured, give [CORP, SALES]. The table is read through the cached
     * persistence with a null criterion and then filtered in memory by group.
     */
    private static ArrayList<String> getDomainNamesList(Long groupId) {
        ArrayList<String> domainList = new ArrayList<String>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupId, 0);
            DataObject obj = CommonUtil.getCachedPersistence().get("ADMPGroupsRoleMapping", (Criteria)null);
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows("ADMPGroupsRoleMapping", criteria);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String domainName = (String) r.get("ADMP_DOMAIN_NAME");
                    if (domainName.equalsIgnoreCase("All Domains")) {
                        ArrayList<String> domainNameList = DomainUtil.getConfiguredDomainNamesList();
                        for (String domain : domainNameList) {
                            if (!domainList.contains(domain)) {
                                domainList.add(domain);
                            }
                        }
                    } else {
                        if (!domainList.contains(domainName)) {
                            domainList.add(domainName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainList;
    }    
    
    /**
     * Returns group ID to (domain to list of OU strings), one string per ROLE_OU_MAPPING_ID, each
     * a comma-joined list of OU paths with no spaces. A set without OU rows shows the localized
     * all text. The number of sets comes from the group's role mappings in the domain, not its OU
     * mappings, so every role set gets an OU entry. Example: role sets 1 and 2 with OUs only for
     * set 2 give [all text, path of that OU]. Free and standard licenses return an empty table.
     */
    public static Hashtable getOUListSetForADMPGroup(Long[] groupIds, AdventNetResourceBundle rb) {
        Hashtable groupIdVsDomainOUs = new Hashtable();
        Hashtable domainVsDefaultNamingContext = new Hashtable();
        try {
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()){
                return groupIdVsDomainOUs;
            }
            Table baseTable = Table.getTable("ADMPGroupsOUMapping");
            Table joinTable = Table.getTable("ADSMOUDetails");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{"DISTINGUISHED_NAME"}, new String[]{"DISTINGUISHED_NAME"}, 1);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsOUMapping", "*"));
            // Sorts the OU rows; the bound for each domain comes from the role query below, not
            // from these rows.
            query.addSortColumn(new SortColumn("ADMPGroupsOUMapping", "ROLE_OU_MAPPING_ID", false));
            Criteria crit = new Criteria(Column.getColumn("ADMPGroupsOUMapping", "GROUP_ID"), groupIds, 8);
            query.setCriteria(crit);
            DataObject ouObj = CommonUtil.getPersistence().get(query);
            for (Long groupId : groupIds) {
                Criteria groupIdCriteria = new Criteria(Column.getColumn("ADMPGroupsOUMapping", "GROUP_ID"), groupId, 0);
                ArrayList<String> domainList = getDomainNamesList(groupId);
                Hashtable domainVsOUSet = new Hashtable();
                for (String domainName : domainList) {
                    Criteria domainCriteria = new Criteria(Column.getColumn("ADMPGroupsOUMapping", "DOMAIN_NAME"), domainName, 0);
                    domainCriteria = groupIdCriteria.and(domainCriteria);
                    // One role-mapping query runs per group and domain, and only the
                    // ROLE_OU_MAPPING_ID of the first row it returns is used as the bound.
                    SelectQuery roleQuery = new SelectQueryImpl(Table.getTable("ADMPGroupsRoleMapping"));
                    roleQuery.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping","*"));
                    roleQuery.addSortColumn(new SortColumn("ADMPGroupsRoleMapping", "ROLE_OU_MAPPING_ID", false));
                    Criteria roleCrit =  new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupId, 0);
                    roleCrit = roleCrit.and(new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0));
                    roleQuery.setCriteria(roleCrit);
                    DataObject roleObj = CommonUtil.getPersistence().get(roleQuery);
                    Long limit = 0l;
                    if(!roleObj.isEmpty()) {
                        Row roleRow = (Row)roleObj.getRow("ADMPGroupsRoleMapping");
                        if(roleRow != null) {
                        limit = (Long)roleRow.get("ROLE_OU_MAPPING_ID");
                    }
                    }
                    Long role_ou_id = 1l;
                    ArrayList ouListSet = new ArrayList();
                    while (role_ou_id <= limit) {
                        Criteria mappingCriteria = new Criteria(Column.getColumn("ADMPGroupsOUMapping", "ROLE_OU_MAPPING_ID"), role_ou_id, 0);
                        mappingCriteria = domainCriteria.and(mappingCriteria);
                        Iterator it = ouObj.getRows("ADMPGroupsOUMapping", mappingCriteria);
                        ArrayList<String> ouList = new ArrayList<String>();
                        while (it.hasNext()) {
                            Row row = (Row) it.next();
                            String dn = row.get("DISTINGUISHED_NAME").toString();
                            Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                            Row r = ouObj.getRow("ADSMOUDetails", criteria);
                            if(r != null && ((Integer)r.get("IS_DELETED")).intValue() != 1){
                                continue;
                            }
                            if (domainVsDefaultNamingContext.get(domainName) == null) {
                                domainVsDefaultNamingContext.put(domainName, DomainUtil.getDefaultNamingContext(domainName));
                            }
                            String defaultNamingContext = (String) domainVsDefaultNamingContext.get(domainName);
                            Properties prop = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
                            if (prop.getProperty("OU_PATH") == null) {
                                String rootDomainName = DomainUtil.getDomainName(dn);
                                if (rootDomainName != null) {
                                    ouList.add(rootDomainName);
                                } else {
                                    ouList.add(dn);
                                }
                            } else {
                                ouList.add(prop.getProperty("OU_PATH"));
                            }
                        }
                        role_ou_id++;
                        String ouStr = "";
                        // An ID with role rows but no OU rows gets the all text instead of an
                        // empty string.
                        if (ouList.isEmpty()) {
                            ouStr = rb.getString("admp.common.text.all");
                        } else {
                            for (int i = 0; i < ouList.size(); i++) {
                                ouStr += ouList.get(i);
                                if (i != (ouList.size() - 1)) {
                                    ouStr += ",";
                                }
                            }
                        }
                        ouListSet.add(ouStr);
                    }
                    // A domain with no role sets still gets one all entry, so every listed domain
                    // has a non-empty list.
                    if(ouListSet.isEmpty()) {
                        ouListSet.add(rb.getString("admp.common.text.all"));
                    }
                    domainVsOUSet.put(domainName,ouListSet);
                }
                groupIdVsDomainOUs.put(groupId,domainVsOUSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupIdVsDomainOUs;
    }
    
    
    /**
     * Returns group ID to (domain to comma-separated NAME values) for objects of one class and
     * include type delegated to the given groups in GroupBasedHDTGroupDelegation. The rows are
     * joined by DN to ADSMGroupGeneralDetails when objectClass is group, ignoring case, and to
     * ADSMOUDetails for any other value, with all columns selected. Rows whose DOMAIN_NAME reads
     * null are skipped. Free and standard licenses return an empty table.
     */
    public static Hashtable getDelegatedGroupListNameForADMPGroup(Long[] groupIds, String objectClass, String includeType) {
        Connection connection=null;
        DataSet dataSet=null;
        Hashtable groupIdVsDomainGroups = new Hashtable();
        try{
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()){
                return groupIdVsDomainGroups;
            }
            String baseTableName = "ADSMOUDetails";
            if(objectClass.equalsIgnoreCase("group")){
                baseTableName = "ADSMGroupGeneralDetails";
            }
            String tableName = "GroupBasedHDTGroupDelegation";
            Table baseTable = Table.getTable(tableName);
            Table joinTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{"DISTINGUISHED_NAME"}, new String[]{"DISTINGUISHED_NAME"}, 1);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit =  new Criteria(Column.getColumn(tableName, "GROUP_ID"), groupIds, 8);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "INCLUDE_TYPE"), includeType, 0));
            crit = crit.and(new Criteria(Column.getColumn(tableName, "OBJECT_CLASS"), objectClass, 0));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next()){
                if(dataSet.getValue("DOMAIN_NAME") == null) {
                    continue;
                }
                Long groupID = (Long)dataSet.getValue("GROUP_ID");
                String domainName = dataSet.getValue("DOMAIN_NAME").toString();
                if(groupIdVsDomainGroups.get(groupID) == null) {
                    groupIdVsDomainGroups.put(groupID, new Hashtable());
                }
                Hashtable domainVsGroups = (Hashtable)groupIdVsDomainGroups.get(groupID);
                if(domainVsGroups.get(domainName) == null) {
                    domainVsGroups.put(domainName,"");
                }
                String delegatedGroupList = (String)domainVsGroups.get(domainName);
                if(!delegatedGroupList.equals("")){
                    delegatedGroupList = delegatedGroupList+", ";
                }
                // NAME is taken from the result as is, unlike getADMPGroupHDTGroupDelegationMap,
                // which replaces group and OU names with computed OU paths.
                delegatedGroupList = delegatedGroupList+dataSet.getValue("NAME").toString();
                domainVsGroups.put(domainName,delegatedGroupList);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return groupIdVsDomainGroups;
    }
      
    /**
     * Stores "true" or "false" under isTechGroupAvail_ followed by the domain name, depending on
     * whether getHdtGroupListForDomain finds any active delegated group, e.g. key
     * isTechGroupAvail_CORP. A null domain writes nothing. isADMPGroupAvailableForDomain reads
     * this key, so that answer is only as current as the last call here.
     */
    public static void updateSymParamsForADMPGroups(String domainName){
         if(domainName!=null){   
            String paramKey = "isTechGroupAvail_"+domainName;
            String paramValue = (getHdtGroupListForDomain(domainName).isEmpty())?"false":"true";
            ADSMPersUtil.updateSyMParameter(paramKey, paramValue);
        }
    }
    
    /**
     * Reads the flag written by updateSymParamsForADMPGroups without touching the group tables. A
     * null domain, a missing parameter, or any value other than true (ignoring case) gives FALSE.
     */
    public static Boolean isADMPGroupAvailableForDomain(String domainName){
        if(domainName!=null){   
           String paramKey = "isTechGroupAvail_"+domainName;
           String isTechGroupAvailable = ADSMPersUtil.getSyMParameter(paramKey);
           if(isTechGroupAvailable != null && isTechGroupAvailable.equalsIgnoreCase("true")){
               return Boolean.TRUE;
           }
           return Boolean.FALSE;
        }
        else{
            return Boolean.FALSE;
        }
    }        
    
    /**
     * Returns the distinct GROUP_IDs mapped to any of the given logins, in row order, with the
     * same GROUP_ID versus -1 condition (operator code 1) as getUserGroupMapping(). The elements
     * of loginIds must be Long, since they are copied into a Long[] for the criterion.
     */
    public static ArrayList getMappedGroupList(ArrayList loginIds){
        ArrayList mappedGroupList = new ArrayList();
        try{
            Long[] loginIdArray = new Long[loginIds.size()];
            loginIdArray = (Long[])loginIds.toArray(loginIdArray); 
            SelectQuery query = new SelectQueryImpl(Table.getTable("LoginIDvsADMPGroupMapping"));
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"));
            Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginIdArray, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), -1l, 1));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("LoginIDvsADMPGroupMapping");
            while(it.hasNext()){
                Row row = (Row)it.next();
                Long groupId = (Long)row.get("GROUP_ID");
                if(!mappedGroupList.contains(groupId)){
                    mappedGroupList.add(groupId);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return mappedGroupList;
    }
    
    /**
     * Keeps only those given IDs whose ADMPGroupBasedHDT row has STATUS ACTIVE. Order follows the
     * DataObject rows rather than the input, and IDs without a row are dropped.
     */
    public static ArrayList getActiveGroupIds(ArrayList<Long> groupIdList){
        ArrayList activeGroupIdList = new ArrayList();
        try {
            Long[] groupIdArray = new Long[groupIdList.size()];
            groupIdArray = groupIdList.toArray(groupIdArray);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "STATUS"), "ACTIVE", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"),groupIdArray, 8));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADMPGroupBasedHDT");
            while(it.hasNext()){
                Row row = (Row)it.next();
                activeGroupIdList.add((Long)row.get("GROUP_ID"));
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return activeGroupIdList;
    }
    
    /**
     * Returns CREDENTIALS (domain to USER_CREDENTIAL from getCredentialForGroup) and APPEND_GROUPS
     * as text. APPEND_GROUPS comes from a single role-mapping row of the group, so differing
     * values across domains are not reflected. It defaults to "false" when the group has no role
     * mappings, and CREDENTIALS is then an empty table.
     */
    public static Properties getAdmpGroupConfigProps(Long groupId){
        Properties configProps = new Properties();
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPGroupsRoleMapping", criteria);
            if(dataObject.isEmpty()){
                configProps.put("CREDENTIALS", getCredentialForGroup(groupId));
                configProps.put("APPEND_GROUPS", "false");
                return configProps;
            }
            Row row = dataObject.getRow("ADMPGroupsRoleMapping");
            configProps.put("CREDENTIALS", getCredentialForGroup(groupId));
            configProps.put("APPEND_GROUPS",row.get("APPEND_GROUPS").toString());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return configProps;
    }
    
    /**
     * Returns SETTING_NAME to Boolean for the group's ADMPGroupsAdvancedSettings rows.
     * Boolean.parseBoolean makes "true" in any case true and anything else, including null, false,
     * so a missing or malformed value reads as false.
     */
    public static Hashtable getAdvancedSettings(Long groupId){
        Hashtable settingsProps = new Hashtable();
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsAdvancedSettings", "GROUP_ID"), groupId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("ADMPGroupsAdvancedSettings", criteria);
            Iterator it = dobj.getRows("ADMPGroupsAdvancedSettings");
            while(it.hasNext()){
                Row row = (Row)it.next();
                settingsProps.put(row.get("SETTING_NAME"),Boolean.parseBoolean((String) row.get(("SETTING_VAL"))));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return settingsProps;
    }
    
    /**
     * Returns the output filters json object.
     *
     *
     * @return JSONArray - the jsonArray.
     */
    public static JSONArray getOutputFilters(AdventNetResourceBundle rb) throws Exception {
        // Builds four filter descriptors in a fixed order. First comes a blank entry whose only
        // option is the localized all text with value "", then object type, domains and status,
        // each with label, value and optionList. The options from getObjectCategories,
        // getDomainNames() and getStatus use value/label keys, unlike the ACTION_ID/ACTION_NAME
        // options of getOutputFilterJsonArray.
        JSONArray filtersList = new JSONArray();
        JSONObject filtersDetails = new JSONObject();
        filtersDetails.put("label", "");
        filtersDetails.put("value", "");
        JSONArray optionList = new JSONArray();
        JSONObject option = new JSONObject();
        option.put("value", "");                        
        option.put("label", rb.getString("admp.auto.common.text.all"));
        optionList.put(option);
        filtersDetails.put("optionList", optionList);
        filtersList.put(filtersDetails);
        
        filtersDetails = new JSONObject();
        filtersDetails.put("label", rb.getString("jsp.select_ad_objects.object_type"));
        filtersDetails.put("value", "ObjectCategory");
        filtersDetails.put("optionList", getObjectCategories(rb));
        filtersList.put(filtersDetails);
        filtersDetails = new JSONObject();
        filtersDetails.put("label", rb.getString("admp.auto.common.text.domains"));
        filtersDetails.put("value", "Domains");
        // getDomainNames() runs with HDTDomainOnly true, so the options come from administrator
        // logins and ADMPGroupBasedHDT, and the login-derived ones are marked selected.
        filtersDetails.put("optionList", getDomainNames());
        filtersList.put(filtersDetails);
        filtersDetails = new JSONObject();
        filtersDetails.put("label", rb.getString("admp.common.text.status"));
        filtersDetails.put("value", "Status");
        filtersDetails.put("optionList", getStatus(rb));
        filtersList.put(filtersDetails);      
        return filtersList;
    }
    
    /**
     * Same rule as getObjectCategoryList with value/label keys: users (value 0) always, groups
     * (value 1) only when ADMPGroupBasedHDT has at least one row.
     */
    public static JSONArray getObjectCategories(AdventNetResourceBundle rb) {
        JSONArray jsonArray = new JSONArray();
        DataSet dataSet = null;
        Connection connection=null;
        try {
            JSONObject details = new JSONObject();
            details.put("value", 0);
            details.put("label", rb.getString("admp.common.text.users"));
            jsonArray.put(details);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            Column column = Column.getColumn(null, "*");
            query.addSelectColumn(column);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet.next()) {
                details = new JSONObject();
                details.put("value", 1);
                details.put("label", rb.getString("admp.common.text.groups"));
                jsonArray.put(details);                
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return jsonArray;
    }
    
   /**
    * Three fixed options; only the labels are localized. ACTIVE is the STATUS value the group
    * queries in this class filter on, and FORCEDOUT is the account status getForcedOutUsers
    * matches.
    */
   public static JSONArray getStatus(AdventNetResourceBundle rb) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject details = new JSONObject();
            details.put("value", "ACTIVE");
            details.put("label", rb.getString("admp.common.text.enabled"));
            jsonArray.put(details);            
            details = new JSONObject();
            details.put("value", "DEACTIVATED");
            details.put("label", rb.getString("admp.common.text.disabled"));
            jsonArray.put(details);
            details = new JSONObject();
            details.put("value", "FORCEDOUT");
            details.put("label", rb.getString("admp.common.text.forcedout"));
            jsonArray.put(details);
        } catch (Exception e) {
            e.printStackTrace();
        }      
        return jsonArray;
    }
    
    /**
     * Returns the domain names list.
     *
     * @return JSONArray - the jsonArray.
     */
    public static JSONArray getDomainNames() {
        // Uses HDTDomainOnly true: administrator logins only, the delegated-group table for stored
        // domains, and login-derived options marked isSelected true.
        return getDomainNames(true);
    }
    
    /**
     * Collects domain options in two passes that share domainNameList. Pass one reads DOMAINNAME
     * of logins, limited to the Administrator role when HDTDomainOnly is true, and sets isSelected
     * to HDTDomainOnly. Pass two reads the distinct stored DOMAIN_NAME values, from
     * ADMPGroupBasedHDT or, when HDTDomainOnly is false, the workflow policy table, and expands
     * each value into domains; those options carry no isSelected key. When ZMONIT_ENABLED is true,
     * one specific built-in domain name gets a localized label while its value stays unchanged.
     */
    public static JSONArray getDomainNames(boolean HDTDomainOnly) {
        JSONArray jsonArray = new JSONArray();
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject details = new JSONObject();
        ArrayList<String> domainNameList = new ArrayList();
        // Read once per call, before either pass and outside the try blocks.
        boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            Table aaaLoginTable = Table.getTable("AaaLogin");
            Table aaaAccountTable = Table.getTable("AaaAccount");
            Table aaaAuthorizedRoleTable = Table.getTable("AaaAuthorizedRole");
            SelectQuery query = new SelectQueryImpl(aaaLoginTable);
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            Join join = new Join(aaaLoginTable, aaaAccountTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
            query.addJoin(join);
            join = new Join(aaaAccountTable, aaaAuthorizedRoleTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
            query.addJoin(join);
            // Without this criterion, logins of every role contribute their domains.
            if(HDTDomainOnly) {
                Long administratorRoleId = AuthUtil.getRoleId("Administrator");
                Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), administratorRoleId, 0);
                query.setCriteria(crit);
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                details = new JSONObject();
                String domainName = (String)dataSet.getValue("DOMAINNAME");
                if(!domainNameList.contains(domainName)) {
                    domainNameList.add(domainName);
                    details.put("value", domainName);
                    details.put("label", domainName);
                    if(domainName.equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled){
                         details.put("label", rb.getString("admp.common.zmonit_admp_disp_name"));
                    }
                    details.put("isSelected", HDTDomainOnly);
                    jsonArray.put(details);
                }              
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        // Reset so the second pass's finally block never acts on objects the first pass already
        // closed.
        dataSet = null;
        connection = null;
        try {
            String tableName = "ADMPGroupBasedHDT";
            if(!HDTDomainOnly){
                tableName = WorkflowGroupHandler.POLICY_BASED_WFT;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column column = Column.getColumn(tableName, "DOMAIN_NAME");
            query.addSelectColumn(column.distinct());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                // The raw stored value is recorded before expansion, so an identical combined
                // value in another row is skipped.
                String domain = dataSet.getAsString(1);
                if (!domainNameList.contains(domain)) { //Skip domains already added from the login accounts.
                    domainNameList.add(domain);
                    String[] domainArray;
                    // Expansion rules: a valid flat name stays as it is; All Domains becomes every
                    // configured flat name; a value containing ", " is split on it; any other
                    // value is dropped. Example: "CORP, SALES" gives CORP and SALES, each skipped
                    // if already listed.
                    if (DomainUtil.isValidDomainFlatName(domain)) {
                        domainArray = new String[]{domain};
                    } else if (domain.equals("All Domains")) {
                        domainArray = DomainUtil.getConfiguredDomainFlatNameList().toArray(new String[]{});
                    } else if (!domain.contains(", ")) {
                        continue;
                    } else {
                        domainArray = domain.split(", ");
                    }
                    for(String domainName : domainArray) {
                        if (!domainNameList.contains(domainName)) {
                            domainNameList.add(domainName);
                            // A new details object is made for each domain, so a row that expands
                            // to several domains gives one entry per domain.
                            details = new JSONObject();
                            details.put("value", domainName);
                            details.put("label", domainName);
                            if (domainName.equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled) {
                                details.put("label", rb.getString("admp.common.zmonit_admp_disp_name"));
                            }
                            jsonArray.put(details);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();        
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return jsonArray;
    }
    
    /**
     * Returns the GROUP_ID of the ADMPGroupBasedHDT row with the given OBJECT_GUID as an Integer,
     * or -1 when none matches; with enableCheck true only ACTIVE rows count. If several rows
     * match, the last one read wins. The Long ID is converted through its text with
     * Integer.parseInt, so an ID outside int range throws, and the catch returns whatever value
     * groupId held at that point.
     */
    public static Integer isHDTGroup(String guid,boolean enableCheck){
        Integer groupId = -1;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            sq.addSelectColumn(new Column("ADMPGroupBasedHDT", "GROUP_ID"));
            Criteria criteria = new Criteria(new Column("ADMPGroupBasedHDT", "OBJECT_GUID"), guid, 0);
            if(enableCheck)
                criteria =criteria.and(new Criteria(Column.getColumn("ADMPGroupBasedHDT", "STATUS"), "ACTIVE", 0));
            sq.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            Iterator itr = dataObject.getRows("ADMPGroupBasedHDT");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                groupId = Integer.parseInt((row.get("GROUP_ID")).toString());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return groupId;
    }
}
