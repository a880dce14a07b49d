package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HelpdeskUtil implements FcLayoutConstants{
    private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());
	
	/**
	 * Disables the user (AaaUserStatus becomes DISABLED) and forces out the account
	 * (AaaAccountStatus becomes FORCEDOUT) for every login id in the list, then signs out their
	 * active sessions. It returns false only when the personality lookup yields no DataObject. A
	 * DataAccessException during the update is printed and swallowed, so the method still returns
	 * true and still signs the sessions out.
	 */
	public static boolean forcedOutHDT(ArrayList<Long> loginIdList) 
	throws Exception
	{
		  boolean isSuccess=true;
		  // A single IN criteria covers the whole list, so all the given logins are loaded and
		  // updated in one DataObject.
		  Criteria criteria = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginIdList.toArray(new Long[loginIdList.size()]), QueryConstants.IN);
		  DataObject accountDobj = CommonUtil.getPersistence().getForPersonality("EnableDisableHelpDeskTechnician", criteria);
		  Row userStatusRow =null;
		  Row accountStatusRow =null;
	      // When the DataObject is null, no status is changed and no session is signed out.
	      if(accountDobj!=null) {
	    	    try {   			
	    		   Iterator userStatusIterator = accountDobj.getRows("AaaUserStatus");
	               while(userStatusIterator.hasNext()) {
	               userStatusRow = (Row)userStatusIterator.next();
	               userStatusRow.set("STATUS","DISABLED");
	               accountDobj.updateRow(userStatusRow);
	               // This prints once per AaaUserStatus row, and it prints the whole id list each
	               // time.
	               System.out.println("Disabled & Forced OUT USER::"+loginIdList);
	               }
	               Iterator accountStatusIterator = accountDobj.getRows("AaaAccountStatus");
	               while(accountStatusIterator.hasNext()) {
	               accountStatusRow = (Row)accountStatusIterator.next();
	               accountStatusRow.set("STATUS","FORCEDOUT");
	               accountStatusRow.set("UPDATEDTIME",System.currentTimeMillis());
	               accountDobj.updateRow(accountStatusRow);
	               }
	               // Both status tables are written in this one update call. The edits above only
	               // change the in-memory DataObject until this call runs.
	               accountDobj = DataAccess.update(accountDobj);
	    	    }catch(DataAccessException e)
	    	    {
	    	    	e.printStackTrace();
	    	    }
	    	    }
	      else{
    	    System.out.println("No such account exists.");	
    	    isSuccess = false;
	      }
	    // Sessions are looked up after the status update, so a user is signed out only after being
	    // marked FORCEDOUT. Only the login ids passed in are affected.
	    if(isSuccess){
	    ArrayList<Long> sessionKeys = getCurrentActiveSessions(loginIdList);
		signOutTechnicians(null, sessionKeys.toArray(new Long[0]), false, false);
	    }
	      return isSuccess;
	}
	
	/**
	 * This is the array form of the single-id lookup below. It uses the same inner joins but
	 * matches LOGIN_ID with IN.
	 */
	private static DataObject getAccountDataObject(String loginId[])
	{
		DataObject accountDobj = null;
		SelectQuery query =  new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn(null,"*"));
        // Every join here is an INNER JOIN. A login with no AaaUser, AaaUserStatus, AaaAccount or
        // AaaAccountStatus row therefore returns no rows at all. It does not return a partial
        // result.
        query.addJoin(new Join("AaaLogin","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser","AaaUserStatus",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin","AaaAccount",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount","AaaAccountStatus",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginId,QueryConstants.IN);
        query.setCriteria(criteria);
        try{
        	 accountDobj = DataAccess.get(query);
        }catch(DataAccessException e)
        {
        	System.out.println("DataAccessException occured while retriveing the user account of loginid:"+loginId);
        	e.printStackTrace();
        }
		// The result is null only when DataAccess.get threw. If nothing matched, the DataObject is
		// returned without rows.
		return accountDobj;
	}
	
	/**
	 * Returns the ACCOUNT_ID of the first AaaAccount row for the login. It returns null when there
	 * is no such row or when any exception occurs, because exceptions are swallowed here.
	 */
	public static Long getAccountId(Long loginID){
		Long accountId = null;
		try{
			Criteria criteria = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaAccount",criteria);
			if(!dataObject.isEmpty()){
				accountId = (Long) dataObject.getFirstRow("AaaAccount").get("ACCOUNT_ID");
			}
		}catch(Exception e){
		}
		return accountId;
	}
	
	/**
	 * Sets the account status to DEACTIVATED and the user status to DISABLED. Only the first row
	 * of each table is changed, and both changes go out in one DataAccess.update.
	 */
	public static void disableAccount(Long loginId)
	{
		   DataObject accountDobj = getAccountDataObject(loginId);
		   Row userStatusRow =null;
		   Row accountStatusRow =null;
		   if(accountDobj!=null) {
			   try
	    	    {   
	    		   userStatusRow = accountDobj.getFirstRow("AaaUserStatus");
	               accountStatusRow = accountDobj.getFirstRow("AaaAccountStatus");
	               accountStatusRow.set("STATUS","DEACTIVATED");
	               accountStatusRow.set("UPDATEDTIME",System.currentTimeMillis());
	               accountDobj.updateRow(accountStatusRow);
	               userStatusRow.set("STATUS","DISABLED");
	               accountDobj.updateRow(userStatusRow);
	               accountDobj = DataAccess.update(accountDobj);
	               System.out.println("Disabled USER:::"+loginId);
	    	    }catch(DataAccessException e)
	    	    {
	    	    	e.printStackTrace();
	    	    }
	    	   }else{
		    	    System.out.println("No such account exists.");
		    	}
	}
	
	/**
	 * This mirrors disableAccount. Both the account status and the user status become ACTIVE, in
	 * one update.
	 */
	public static void enableAccount(Long loginId)
	{
		DataObject accountDobj = getAccountDataObject(loginId);
	       Row userStatusRow =null;
	       Row accountStatusRow =null;
	       if(accountDobj!=null) {
		   try
    	    {   
	    	   userStatusRow = accountDobj.getFirstRow("AaaUserStatus");
               accountStatusRow = accountDobj.getFirstRow("AaaAccountStatus");
               accountStatusRow.set("STATUS","ACTIVE");
               accountStatusRow.set("UPDATEDTIME",System.currentTimeMillis());
               accountDobj.updateRow(accountStatusRow);
               userStatusRow.set("STATUS","ACTIVE");
               accountDobj.updateRow(userStatusRow);
               accountDobj = DataAccess.update(accountDobj);
    	    }catch(DataAccessException e)
    	    {
    	    	e.printStackTrace();
    	    }
    	    }else{
    	    System.out.println("No such account exists.");	
    	    }
	}
	
	/**
	 * Joins the login to its user, user status, account and account status so that callers can
	 * edit both status rows from one DataObject.
	 */
	public static DataObject getAccountDataObject(Long loginId)
	{
		DataObject accountDobj = null;
		SelectQuery query =  new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn(null,"*"));
        query.addJoin(new Join("AaaLogin","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser","AaaUserStatus",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin","AaaAccount",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount","AaaAccountStatus",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginId,QueryConstants.EQUAL);
        query.setCriteria(criteria);
        try{
        	 accountDobj = DataAccess.get(query);
        }catch(DataAccessException e)
        {
        	System.out.println("DataAccessException occured while retriveing the user account of loginid:"+loginId);
        	e.printStackTrace();
        }
		return accountDobj;
	}

    /**
     * Collects the union of actions over all roles of the user. The HashSet drops actions that
     * several roles share.
     */
    public static HashSet<Long> getActionsForRoles(Long loginId){
        Long roleids[] = getRoleIdsForUser(loginId);
        HashSet<Long> list = new HashSet<>();
        for (int i = 0; i<roleids.length;i++){
            HashSet<Long> idlist;
            idlist = ADMPRoleHandler.getRoleActions( roleids[i] );
            list.addAll(idlist);
        }
        // Holding the custom report management action also grants every action id that
        // CustomReportUtil reports.
        if(list.contains(DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)){
            list.addAll(CustomReportUtil.getActionIds());
        }
        return list;
    }

    /**
     * Only requesters that are enabled workflow technicians are counted.
     * @return Count of ADMP Requesters
     */
    public static int  getADMPRequestersCount(){
        int count = 0;
        try {
            Table baseTable = Table.getTable("AaaAccount");
            Table loginTable = Table.getTable("AaaLogin");
            Table authorizedRoleTable = Table.getTable("AaaAuthorizedRole");
            Table wftechTable = Table.getTable("ADSMWFTechnicians");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join accountJoin = new Join(baseTable,loginTable,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN);
            Join authorizedRoleJoin = new Join(baseTable,authorizedRoleTable,new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN);
            Join requesterJoin = new Join(loginTable,wftechTable,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN);
            query.addJoin(accountJoin);
            query.addJoin(authorizedRoleJoin);
            query.addJoin(requesterJoin);
            Long requesterRoleId = AuthUtil.getRoleId("Requester");
            Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole","ROLE_ID"),requesterRoleId, QueryConstants.EQUAL);
            // The INNER JOIN to ADSMWFTechnicians means only logins that have a workflow
            // technician row can be counted.
            criteria =  criteria.and(new Criteria(Column.getColumn("ADSMWFTechnicians", "STATUS"), "DISABLED", QueryConstants.NOT_EQUAL));
            query.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            for (Iterator it=dataObj.getRows("AaaAccount");it.hasNext();){
                Row r = (Row)it.next();
                Long accountId = (Long) r.get("ACCOUNT_ID");
                // This runs one query per candidate account, so the cost grows with the number of
                // requesters.
                Criteria reqCriteria = new Criteria(Column.getColumn("AaaAuthorizedRole","ROLE_ID"),requesterRoleId, QueryConstants.NOT_EQUAL);
                reqCriteria =  reqCriteria.and(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                reqCriteria = reqCriteria.and(new Criteria(Column.getColumn("AaaAccountStatus","STATUS"), "DEACTIVATED", QueryConstants.NOT_EQUAL));
                SelectQuery reqQuery = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable,authorizedRoleTable,new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN);
                Join aaaAccountJoin = new Join(baseTable, Table.getTable("AaaAccountStatus"),new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN);
                reqQuery.addJoin(join);
                reqQuery.addJoin(aaaAccountJoin);
                reqQuery.setCriteria(reqCriteria);
                reqQuery.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
                DataObject roleObj = CommonUtil.getPersistence().get(reqQuery);
                // An empty result means this account holds no qualifying role other than
                // Requester, so it counts as a requester.
                if(roleObj.isEmpty()){
                    count++;
                }
            }
        } catch (Exception e) {
            // On any error, the count reached so far is returned instead of an exception.
            logger.log(Level.SEVERE, "Error in getting Help desk user count");
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Only reviewers that are enabled workflow technicians are counted.
     * @return Count of ADMP Reviewers
     */
    public static int  getADMPReviewersCount(){
        int count = 0;
        try {
            Table baseTable = Table.getTable("AaaAccount");
            Table loginTable = Table.getTable("AaaLogin");
            Table authorizedRoleTable = Table.getTable("AaaAuthorizedRole");
            Table wftechTable = Table.getTable("ADSMWFTechnicians");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join accountJoin = new Join(baseTable,loginTable,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN);
            Join authorizedRoleJoin = new Join(baseTable,authorizedRoleTable,new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN);
            Join requesterJoin = new Join(loginTable,wftechTable,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN);
            query.addJoin(accountJoin);
            query.addJoin(authorizedRoleJoin);
            query.addJoin(requesterJoin);
            Long reviewerRoleId = AuthUtil.getRoleId("Reviewer");
            Long requesterRoleId = AuthUtil.getRoleId("Requester");
            Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole","ROLE_ID"),reviewerRoleId, QueryConstants.EQUAL);
            criteria =  criteria.and(new Criteria(Column.getColumn("ADSMWFTechnicians", "STATUS"), "DISABLED", QueryConstants.NOT_EQUAL));
            query.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            for (Iterator it=dataObj.getRows("AaaAccount");it.hasNext();){
                Row r = (Row)it.next();
                Long accountId = (Long) r.get("ACCOUNT_ID");
                Criteria reqCriteria = new Criteria(Column.getColumn("AaaAuthorizedRole","ROLE_ID"),new Long[]{requesterRoleId,reviewerRoleId}, QueryConstants.NOT_IN);
                reqCriteria =  reqCriteria.and(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                reqCriteria = reqCriteria.and(new Criteria(Column.getColumn("AaaAccountStatus","STATUS"), new String[]{"NEW","ACTIVE"}, QueryConstants.IN));
                SelectQuery reqQuery = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable,authorizedRoleTable,new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN);
                Join aaaAccountJoin = new Join(baseTable, Table.getTable("AaaAccountStatus"),new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN);
                reqQuery.addJoin(join);
                reqQuery.addJoin(aaaAccountJoin);
                reqQuery.setCriteria(reqCriteria);
                reqQuery.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
                DataObject roleObj = CommonUtil.getPersistence().get(reqQuery);
                if(roleObj.isEmpty()){
                    count++;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting Reviewers count");
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts the technicians of the local authentication domain, excluding the built-in admin
     * login. Users are counted once per NAME plus DOMAINNAME, because the personality query can
     * return several rows for the same user.
     */
    public static Integer getDefaultTechniciansCount() {
        Connection connection = null;
        DataSet dataSet = null;
        Criteria criteria = null;
        Integer count = 0;
        try {
            criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "ADManager Plus Authentication",
                QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), CommonUtil.ADMIN_LOGIN_ID,
                QueryConstants.NOT_EQUAL));
            SelectQuery query = QueryConstructor.getForPersonality("HelpDeskTechnician", criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            ArrayList keys = new ArrayList();
            while (dataSet.next()) {
                // Uses a key to remove duplicate users.
                String key = dataSet.getValue("NAME").toString() + dataSet.getValue("DOMAINNAME").toString();
                if (!keys.contains(key)) {
                    keys.add(key);
                    count++;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting Help desk user details");
            e.printStackTrace();
        } finally {
            // The DataSet and the connection are closed even when the query fails. In that case
            // the count reached so far is returned.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }

    /**
     * The default count uses the role-based filter, not the administrator-only filter.
     */
    public static int  getADMPUsersCount(){
        return getADMPUsersCount(false);
    }

    /**
     * With the flag true, only logins holding the Administrator role are counted. With it false, a
     * login is counted if it has any role other than DomainUser, or if it has no
     * ADMPUsersRoleMapping row. In both cases DEACTIVATED and FORCEDOUT accounts are excluded.
     */
    public static int  getADMPUsersCount(boolean isconsiderUsersWithNoRoles){
        Long i = 0L;
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList count = new ArrayList();
        try {
            Table baseTable = Table.getTable("AaaLogin");
            Table joinTable = Table.getTable("ADMPUsersRoleMapping");
            Table accountTable = Table.getTable("AaaAccount");
            Table accountStatusTable = Table.getTable("AaaAccountStatus");
            Table authorizedRoleTable = Table.getTable("AaaAuthorizedRole");
            SelectQuery query = new SelectQueryImpl(baseTable);
            // This must stay a LEFT JOIN. The null ADMP_ROLE_ID test below depends on logins that
            // have no mapping row still appearing in the result.
            Join join = new Join(baseTable, joinTable,new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN);
            Join join1 = new Join(baseTable,accountTable,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN);
            Join join2 = new Join(accountTable, accountStatusTable, new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN);
            Join join3 = new Join(accountTable, authorizedRoleTable, new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            Long administratorRoleId = AuthUtil.getRoleId("Administrator");
            Long domainUserRoleId = AuthUtil.getRoleId("DomainUser");
            Criteria criteria = null;
            if(isconsiderUsersWithNoRoles){
                criteria = new Criteria(Column.getColumn("AaaAuthorizedRole","ROLE_ID"),administratorRoleId, QueryConstants.EQUAL);
            }else {
                criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), domainUserRoleId, QueryConstants.NOT_EQUAL);
                criteria = criteria.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), null, QueryConstants.EQUAL));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), "DEACTIVATED", QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), "FORCEDOUT", QueryConstants.NOT_EQUAL));
            query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // A login with several roles or mappings returns one row for each combination. For
            // example, two roles times three mappings gives six rows for that login, but the list
            // keeps its LOGIN_ID only once.
            while (dataSet.next()){
                i = ((Long)dataSet.getValue(1)).longValue();
                if(!count.contains(i)){
                    count.add(i);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting Help desk user count");
            e.printStackTrace();
        }finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        // The result is the number of distinct login ids. It is 0 when the query fails before
        // returning any row.
        return count.size();
    }
}
