package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpdeskUtil implements FcLayoutConstants {
    private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());

    /**
     * Returns true only when the login holds the Administrator or SdpUser role. False is returned
     * both when it holds neither and when the lookup throws.
     */
    public static Boolean isHDT(Long loginID) {
        Boolean isHDT =false;
        try{
            Long administratorRoleId = AuthUtil.getRoleId("Administrator");
            Long sdpRoleId = AuthUtil.getRoleId("SdpUser");
            Table aaaLoginTable = Table.getTable("AaaLogin");
            Table aaaAccountTable = Table.getTable("AaaAccount");
            Table aaaAuthorizedRoleTable = Table.getTable("AaaAuthorizedRole");
            SelectQuery query = new SelectQueryImpl(aaaAuthorizedRoleTable);
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            Join join = new Join(aaaAuthorizedRoleTable,aaaAccountTable,new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},1);
            query.addJoin(join);
            join = new Join(aaaAccountTable,aaaLoginTable,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2);
            query.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginID,0);
            crit = crit.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),new Long[]{administratorRoleId,sdpRoleId},8));
            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("AaaAuthorizedRole");
            // Any single matching role row is enough, so the loop stops after its first pass.
            while(it.hasNext()){
                isHDT = true;
                break;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return isHDT;
    }

    /**
     * Returns each LOGIN_ID in ADMPUsersRoleMapping once, in the order first seen, whatever its
     * data type. Only the login ID of each row is used.
     */
    public static ArrayList getAllUsersFromRoleTable(){
        ArrayList loginIdList = new ArrayList();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADMPUsersRoleMapping");
            while(it.hasNext()){

                Row row = (Row)it.next();
                Long loginId = (Long)row.get("LOGIN_ID");
                if(!loginIdList.contains(loginId)){
                    loginIdList.add(loginId);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return loginIdList;
    }


    /**
     * Returns true when any role mapped to loginId in ADMPUsersRoleMapping has a permission row
     * for actionId. The role IDs come from a subquery, so the check is made in one database call.
     */
    public static boolean isAuthorizedAction(Long loginId,Long actionId){
        boolean isAuthorized = false;
        Connection connection = null;
        DataSet dataSet = null;
        try{
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            subQuery.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"),loginId,0 ));
            DerivedColumn column = new DerivedColumn("ADMPUsersRoleMapping",subQuery);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRolePermissions"));
            query.addSelectColumn(Column.getColumn("ADMPRolePermissions", "ACTION_ID"));
            Criteria crit = new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"),actionId,0);
            crit = crit.and(new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"),column,8));
            query.setCriteria(crit);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            // Only whether a row exists matters; the row's values are never read.
            isAuthorized = dataSet.next();

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // The data set and the connection are released whether the query succeeded or failed.
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return isAuthorized;
    }

    /*
     * function returns a list of domains on which the given login id can operate
     * based on the action id.
     */
    public static ArrayList getDelegatedDomainsForAction(Long loginId , Long actionId){
        ArrayList domainList = new ArrayList();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPRolePermissions", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"),actionId,0);
            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"),loginId,0 ));
            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows("ADMPUsersRoleMapping");
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    String domainName = (String)row.get("ADMP_DOMAIN_NAME");

                    // An "All Domains" row replaces everything gathered so far with the configured
                    // domain list, and no further rows are read.
                    if(domainName.equalsIgnoreCase("All Domains")){
                        domainList = DomainUtil.getConfiguredDomainNamesList();
                        break;
                    }

                    if(!domainList.contains((String)row.get("ADMP_DOMAIN_NAME"))){
                        domainList.add((String)row.get("ADMP_DOMAIN_NAME"));
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return domainList;
    }

    /**
     * Returns the COUNT of GROUP_ID in ADMPGroupBasedHDT. It returns 0 when the query fails.
     */
    public static int getADMPGroupsCount() {
        int count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query;
            query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID").count());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                // The count query yields a single row, so this loop keeps that one value.
                count = (Integer) dataSet.getValue(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
        	DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return count;
    }

    /**
     * Passes an empty direct-user list with isHDTEdit false, so only RESULT_DATA rows are read.
     */
    public static Hashtable getLoginIdVsAppendGroups(final Long[] loginIds)
    {
    	return getLoginIdVsAppendGroups(loginIds, false, new ArrayList());
    }
    
    public static Hashtable getLoginIdVsAppendGroups(final Long[] loginIds,boolean isHDTEdit)
    {
    	// Fetches the current direct users from TechnicianDataHandler, which that list is used for
    	// only when isHDTEdit is true.
    	return getLoginIdVsAppendGroups(loginIds, isHDTEdit, TechnicianDataHandler.getDirectUsers());	
    }

    /**
     * Returns login ID to a table of domain name to APPEND_GROUPS value, built only from
     * ADMPUsersRoleMapping rows that match the criteria. When isHDTEdit is set, IDs found in
     * directUsersList are matched against USER_DATA rows and all other IDs against RESULT_DATA
     * rows. Otherwise every ID is matched against RESULT_DATA rows only.
     */
    public static Hashtable getLoginIdVsAppendGroups(final Long[] loginIds,boolean isHDTEdit, ArrayList directUsersList)
    {
        Hashtable loginIdVsAppendGroups = new Hashtable();
        try {
            Criteria criteria = null;
            if(isHDTEdit){
                ArrayList<Long> selectedDirectUserArrayList = new ArrayList<Long>();
                ArrayList<Long> selectedInDirectUserArrayList = new ArrayList<Long>();
                // Each ID goes into exactly one of the two lists, so a login is never matched
                // under both data types at once. For example, with IDs {1, 2} and direct users
                // {2}, login 1 is looked up in RESULT_DATA and login 2 in USER_DATA.
                for(Long id: loginIds){
                    if(directUsersList.contains(id)){
                        selectedDirectUserArrayList.add(id);
                    }
                    else{
                        selectedInDirectUserArrayList.add(id);
                    }
                }
                Long[] selectedDirectUserArray = new Long[selectedDirectUserArrayList.size()];
                selectedDirectUserArray = selectedDirectUserArrayList.toArray(selectedDirectUserArray);
                Long[] selectedInDirectUserArray = new Long[selectedInDirectUserArrayList.size()];
                selectedInDirectUserArray = selectedInDirectUserArrayList.toArray(selectedInDirectUserArray);
                criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object) selectedDirectUserArray, 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object) selectedInDirectUserArray, 8);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                // The two branches are combined with OR, so a login that has rows of only one type
                // still appears in the result.
                criteria = criteria.or(crit);
            } else {
                criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object) loginIds, 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            }

            DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
            // With no matching rows, an empty table is returned instead of null.
            if (dataObject.isEmpty()) {
                return loginIdVsAppendGroups;
            }

            Iterator it = dataObject.getRows("ADMPUsersRoleMapping");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long loginID = (Long) row.get("LOGIN_ID");
                Hashtable domainVsAppendGroups = (Hashtable) loginIdVsAppendGroups.get(loginID);
                if (domainVsAppendGroups == null) {
                    domainVsAppendGroups = new Hashtable();
                    loginIdVsAppendGroups.put(loginID, domainVsAppendGroups);
                }
                String domainName = (String) row.get("ADMP_DOMAIN_NAME");
                String appendGroups = (String) row.get("APPEND_GROUPS");
                // If one login has several rows for the same domain, the row read last replaces
                // the earlier APPEND_GROUPS value.
                domainVsAppendGroups.put(domainName, appendGroups);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting getUserCredential");
            e.printStackTrace();
        }
        return loginIdVsAppendGroups;
    }
    
    /**
     * Returns a JSON object keyed by the LOGIN_ID string, with the login NAME as the value. It is
     * empty when nothing matches or the lookup fails.
     */
    public static JSONObject getUserNames(ArrayList loginIds) {
        JSONObject userNames = new JSONObject();
        try {
        	Criteria crit = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginIds.toArray(new Long[loginIds.size()]),8);    		
        	DataObject dataObj = CommonUtil.getPersistence().get("AaaLogin",crit);
        	if(!dataObj.isEmpty()){
        		Iterator ite = dataObj.getRows("AaaLogin");
        		while(ite.hasNext()){
        			Row row =  (Row)ite.next();
        			userNames.put(row.get("LOGIN_ID").toString(), row.get("NAME").toString());
        		}
        	}
        } catch(Exception e){
        	e.printStackTrace();
        }
        return userNames;
      }
    
    /**
     * Returns the localized FULL_NAME of each AaaUser row joined to the given logins. The list is
     * not in input order and may be partial if the lookup fails.
     */
    public static List<String> getLoginUserNames(List loginIds,AdventNetResourceBundle rb){
    	List<String> userNames = new ArrayList<String>();
    	try
    	{
    		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("AaaUser"),Table.getTable("AaaLogin"), new String[] {"USER_ID"}, new String[] {"USER_ID"},
	                1));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), (Object)loginIds.toArray(new Long[loginIds.size()]),8);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
	        if(!dataObj.isEmpty()){
	        	Iterator ite = dataObj.getRows("AaaUser");
	        	while(ite.hasNext())
	        	{
	        		Row row = (Row)ite.next();	        	
	        		userNames.add(rb.getString(row.get("FULL_NAME").toString()));
	        	}
	        }
    	} catch(Exception e){
        	e.printStackTrace();
        }
    	
    	return userNames;
    	
    }
              
    /*
     * this function returns a Json array containing of JSON objects of the permitted technicians of the HDT passed in loginId.
     * The criteria for a technician to be permitted, as follows
     * 1) The domain to which the technician belongs to must be a delegated domain for loginId
     *    i.e, there must be a RESULT_DATA entry under admp_domain_name within the admpusersrolemapping table
     *    (OR) the user has a domain named "All Domains" in the RESULT_DATA
     */
    
    public static JSONArray getPermittedTechnicians(Long loginId, AdventNetResourceBundle rb , String searchText){
    	JSONArray permittedTech = new JSONArray();
    	try{
    		ArrayList<String> domainList = HDTDomainHandler.getDomainNamesList(loginId);
    		// "All Domains" is added so that technicians delegated to every domain also match the
    		// domain filter.
    		domainList.add("All Domains");
    		SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
    		query.addJoin(new Join("ADMPUsersRoleMapping", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
    		query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
    		query.addSelectColumn(Column.getColumn(null,"*"));
    		
    		//Criteria--1
    		query.setCriteria(new Criteria(Column.getColumn("ADMPUsersRoleMapping","ADMP_DOMAIN_NAME"), (Object)domainList.toArray(new String[domainList.size()]),8));
    		
    		//Criteria--2
    		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("ADMPUsersRoleMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0)));
    		
    		if(searchText != null && !searchText.equals("")){
    			// The text is wrapped in asterisks so that it can match anywhere inside FULL_NAME.
    			// For example, "ann" becomes "*ann*". A null or empty search text adds no name
    			// filter.
    			searchText = "*"+searchText+"*";
    			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("AaaUser","FULL_NAME"), searchText, 2)))  ;
    		}
    		
    		DataObject dataObj = CommonUtil.getPersistence().get(query);
    		if(!dataObj.isEmpty()){
    			// Rows are read from AaaLogin, so a technician with several matching mapping rows
    			// is listed once per login row in the result, not once per mapping row.
    			Iterator ite = dataObj.getRows("AaaLogin");
    			while(ite.hasNext()){
    				Row row = (Row)ite.next();
    				Long permittedLoginId = (Long)row.get("LOGIN_ID");
    				JSONObject json = new JSONObject();
    				json.put("LOGIN_ID",permittedLoginId);
    				// The user row is found within the fetched data object through USER_ID, so no
    				// second query is made.
    				Row r1 = dataObj.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"),(Long)row.get("USER_ID"),0));
    				json.put("NAME", rb.getString(r1.get("FULL_NAME").toString()));
    				String domainName = (String)row.get("DOMAINNAME");
    				json.put("DOMAIN_NAME", domainName);
    				// Logins whose domain is "ADManager Plus Authentication" are shown by name
    				// alone. All other logins get their domain appended in parentheses.
    				if(domainName.equalsIgnoreCase("ADManager Plus Authentication")){
    					json.put("DISPLAY_NAME", rb.getString(r1.get("FULL_NAME").toString()));
    				} else{
    					json.put("DISPLAY_NAME", rb.getString(r1.get("FULL_NAME").toString()) + " (" + domainName + ")");
    				}
    				permittedTech.put(json);
    			}
    		}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	return permittedTech;
    }

	
}
