package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers for helpdesk and workflow technicians: role and account-status checks, and the
 * status messages shown after bulk technician operations.
 */
public class HelpdeskUtil implements FcLayoutConstants
{
		 
	
	/**
	 * The logger is keyed to ADMPUserHandler, so these messages appear under that class's logger
	 * name, not under HelpdeskUtil.
	 */
	private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());
	
	
	/**
	 * Checks whether there is requester or reviewer role associated with logged in user
	 */
	public static boolean isRequester(Long loginId)
	{
		boolean isRequesterOrReviewer=false; 
		try
		{
		Table baseTable=Table.getTable("AaaAccount");
		Table joinTable=Table.getTable("AaaAuthorizedRole");
		Long aaaAccountId=TechnicianHandler.getAccountId(loginId);
		Long[] roleNames={AuthUtil.getRoleId("Requester"),AuthUtil.getRoleId("Reviewer")};
		
		Criteria c1=new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),roleNames,8);
		c1=c1.and(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"),aaaAccountId,0));
		
		SelectQuery query = new SelectQueryImpl(baseTable);
		Join join=new Join(baseTable, joinTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2);
		query.addJoin(join);
		query.setCriteria( c1 );
		query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
	    // Any row returned means the account holds at least one of the Requester or Reviewer
	    // roles.
	    DataObject roleObj = CommonUtil.getPersistence().get(query);

	    if(!roleObj.isEmpty())
	    {
	    		isRequesterOrReviewer=true;
	    }
	    	    
		}
		catch (Exception e) 
		{
			// On error the method returns false, treating the user as neither requester nor
			// reviewer.
			e.printStackTrace();
		}
		return isRequesterOrReviewer;
	}
	
	public static boolean isSelfServicePlusTechnician(Long loginId){
		try{
			Criteria c= new Criteria(Column.getColumn("ADMPUsersRoleMapping","LOGIN_ID"),loginId,0);
			// The user qualifies only if the mapping row pairs this login with ADMP role 10000.
			c = c.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping","ADMP_ROLE_ID"),10000L,0));
			DataObject roleObj = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", c);
			if(roleObj.isEmpty()){
				return false;
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			// On error the method answers false.
			return false;
		}
	}
	
	/**
	 * Checks Whether User Account is Active
	 */
	public static boolean isUserAccountActive(Long loginId){
		
		boolean isActive = false;
		
		Connection connection = null;
		DataSet dataSet = null;
		
		try{
			
			Criteria c = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0);
			
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaAccountStatus"));
			sq.addJoin(new Join(Table.getTable("AaaAccountStatus"), Table.getTable("AaaAccount"),new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},1));
			sq.addSelectColumn(Column.getColumn("AaaAccountStatus", "STATUS"));
			sq.setCriteria(c);
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);
			
			// Every returned row is examined. One row whose status is not DEACTIVATED, LOCKED or
			// FORCEDOUT makes the account count as active. No rows leaves the result false.
			while(dataSet.next()){
				//DEACTIVATED, LOCKED, FORCEDOUT
				String accountStatus = (String)dataSet.getValue("STATUS");
				// The status comparison ignores case. A null status passes all three checks and
				// counts as active.
				if(!"DEACTIVATED".equalsIgnoreCase(accountStatus) && 
						!"LOCKED".equalsIgnoreCase(accountStatus) && 
						!"FORCEDOUT".equalsIgnoreCase(accountStatus)){
					isActive = true;
				}
			}
		}catch (Exception e) {
			// A query failure is reported as inactive, because isActive is still false.
			logger.log(Level.INFO, "User Account is not active! Error occured while checking user account status");
			e.printStackTrace();
		}finally {
			// The data set and connection come from RelationalAPI directly, so they must be closed
			// here on every path.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return isActive;
	}
	
	  /**
     * Checks Whether Technician is Mapped to any account, Enabled and not expired
     */
    public static boolean isTechnicianEnabledAndNotExpired(Long loginId) {
    	
    	// Users accepted by isADMPLocalUser skip the AD enabled and expiry checks entirely.
    	if(HelpdeskUtil.isADMPLocalUser(loginId, true)){
    		return true;
    	}
    	
    	boolean isEnabled = false;
    	boolean isNotExpired = false;
    	 
        try {  
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMUserAccountDetails"));
            Criteria crit = new Criteria(Column.getColumn("AdsmHdtLoginIdGuidMapping", "LOGIN_ID"), loginId, 0);
            Join join = new Join("ADSMUserAccountDetails", "ADSMUserGeneralDetails", new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1);
            Join join1 = new Join("ADSMUserGeneralDetails", "AdsmHdtLoginIdGuidMapping", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
            selectQuery.setCriteria(crit);
            selectQuery.addJoin(join);
            selectQuery.addJoin(join1);
            selectQuery.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "ACCOUNT_EXPIRY_DATE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "ACCOUNT_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
			DataObject dataObject1 = CommonUtil.getPersistence().get(selectQuery);
            
            // Only the first row of each table is read. If the login maps to several AD users, the
            // rest are ignored.
            if(dataObject1 != null && !dataObject1.isEmpty())
            { 
                	Row row2 = dataObject1.getFirstRow("ADSMUserAccountDetails");
                	if(row2 != null){
                		Long accExpiryDate = (Long) row2.get("ACCOUNT_EXPIRY_DATE");
						// A null expiry date leaves isNotExpired false, so the technician is
						// rejected.
						if(accExpiryDate != null){
							Long accExpiryDateSysTime = TimeUtil.getSystemTime(accExpiryDate);
							Long currentTime = System.currentTimeMillis();
							// An expiry of 0 means the account never expires. Any other value is
							// converted with TimeUtil.getSystemTime before it is compared with the
							// current time in milliseconds.
							if(accExpiryDate == 0 || accExpiryDateSysTime > currentTime){
								isNotExpired = true;
							}
						}
                	}
					
					Row row3 = dataObject1.getFirstRow("ADSMUserGeneralDetails");
					if(row3 != null){
						String accountStatus = (String)row3.get("ACCOUNT_STATUS");
						// ACCOUNT_STATUS holds a resource key, not display text, so it is compared
						// with the key string. A null status throws here and ends up as not
						// enabled.
						if(accountStatus.equals("admp.reports.user.customized_column_values.Enabled")){
							isEnabled = true;
						}
					}
            	}
			
        } catch (Exception e) {
        	logger.log(Level.INFO, "Error occured while checking user account status");
        	e.printStackTrace();
        }
        
        if(!isEnabled){
        	logger.log(Level.INFO, "User Account is disabled in AD!");
        }
        if(!isNotExpired){
        	logger.log(Level.INFO, "User Account is expired in AD!");
        }
			
        // Both flags must be true. Any exception leaves them false, so failures deny access.
        return (isEnabled && isNotExpired);
    }

	/**
	 * to get the statusmessage properties
	 */
	public static Properties getStatusMsgProp(ArrayList statusList,AdventNetResourceBundle rb, String operation)
	{
		Properties statProp = new Properties();
		
		// All later branches compare against the literal strings "AllSuccess" and "AllFailed"
		// returned here. Any other value is treated as partial success.
		String successStatus=WFRequesterUtil.isAllSuccessFull(statusList);
		String statusMessage="";
		Integer failureCount=0;
		Object message = "";
		
		// the count is shown only when more than one technician is involved
		if(statusList.size()!=1){
			message = statusList.size() ;
		}
		
		if(operation.equalsIgnoreCase("add") || operation.equalsIgnoreCase("copy"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			 statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.success_created_helpdesk_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  // In the all-failed case every entry failed, so the first entry's statusMessage
			   	  // key is used as the reason.
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  // Unlike the other branches, "add"/"copy" formats with statusList.size()
			   	  // directly. A single technician therefore still shows a count of 1 here.
			   	  statusMessage=MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.error_in_adding_technician_with_count"),statusList.size())+". "+rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
			 statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.cre_hdt.statmsg.error_in_adding_technician_out_of_count");
			}
          
		}
		else if(operation.equalsIgnoreCase("delete"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			  statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.success_deleted_helpdesk_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  statusMessage=MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.delete_technician_access_denied"), message)+ ". " +rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
              statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.cre_hdt.statmsg.error_in_delete_technician_out_of_count");	
			}
			
		}
		else if(operation.equalsIgnoreCase("enable"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			  statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.success_enable_helpdesk_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  statusMessage=MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.enable_technician_access_denied"),message) +". " +rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
			 statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.mod_hdt.statmsg.enable_technician_partial_successfully_enabled_with_count");
			}
		}
		else if(operation.equalsIgnoreCase("disable"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			   statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.success_disable_helpdesk_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  statusMessage=MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.disable_technician_access_denied"),message)+". "+rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
			 statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.mod_hdt.statmsg.disable_technician_partial_successfully_disabled_with_count");
			}
		}
		else if(operation.equalsIgnoreCase("edit"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			   statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.bulk_edit_tech.statmsg.success_update_helpdesk_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  statusMessage=MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.bulk_edit_tech.statmsg.error_in_updating_technician_out_of_count"),message)+rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
			 statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.bulk_edit_tech.statmsg.update_technician_partial_successfully_with_count");
			}
		}else if(operation.equalsIgnoreCase("unlock")){
			if(successStatus.equals("AllSuccess"))
			{
			  statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.success_unlock_helpdesk_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  statusMessage=MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.unable_unlock_technician"),message) + ". " +rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
			 statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.mod_hdt.statmsg.unlock_technician_partial_successfully_unlocked_with_count");
			}
		}
		// An operation not matched above leaves statusMessage as "". successStatus is still
		// returned.
		statProp.put("statusMessage",statusMessage);
		statProp.put("successStatus",successStatus);
		
		return statProp;
	}
	
	
	/**
	 * to get the statusmessage properties for workflow technician
	 */
	public static Properties getStatusMsgPropForWFT(ArrayList statusList,AdventNetResourceBundle rb, String operation)
	{
		Properties statProp = new Properties();
		
		String successStatus=WFRequesterUtil.isAllSuccessFull(statusList);
		String statusMessage="";
		Integer failureCount=0;
		
		Object message = "";
		
		// the count is shown only when more than one technician is involved
		if(statusList.size()!=1){
			message =  statusList.size();
		}
		
		
		if(operation.equalsIgnoreCase("add"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			   statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_wft.statmsg.success_created_wf_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  // Same as the helpdesk "add" branch, the raw list size is used, so the count is
			   	  // shown even for one technician.
			   	  statusMessage=MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_wft.statmsg.error_in_adding_technician_with_count"),statusList.size())+". "+rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
			 statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.cre_wft.statmsg.error_in_adding_technician_with_count");
			}
		}
		else if(operation.equalsIgnoreCase("delete"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			  statusMessage =MessageFormat.format(rb.getString("admp.deleg.wft_deleg.mod_wft.statmsg.success_deleted_workflow_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  statusMessage=MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.delete_technician_access_denied"),message)+". "+rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
              statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.cre_hdt.statmsg.error_in_delete_technician_out_of_count");	
			}
			
		}
		else if(operation.equalsIgnoreCase("enable"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			  statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.success_enable_workflow_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  statusMessage=MessageFormat.format(rb.getString("admp.workflow.requestor.configurations_error_occurred"),message)+". "+rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
			 statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.mod_hdt.statmsg.enable_technician_partial_successfully_enabled_with_count");
			}
		}
		else if(operation.equalsIgnoreCase("disable"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			   statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.success_disable_workflow_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  statusMessage=MessageFormat.format(rb.getString("admp.workflow.requestor.configurations_error_occurred"),message)+". "+rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
			 statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.mod_hdt.statmsg.disable_technician_partial_successfully_disabled_with_count");
			}
		}
		else if(operation.equalsIgnoreCase("edit"))
		{
			if(successStatus.equals("AllSuccess"))
			{
			   statusMessage =MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.bulk_edit_tech.statmsg.success_update_helpdesk_technician_with_count"),message);
			}
			else if(successStatus.equals("AllFailed"))
			{
			   	  Properties statusMsgProp=(Properties)statusList.get(0);
			   	  statusMessage=MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.bulk_edit_tech.statmsg.error_in_updating_technician_out_of_count"),message)+". "+rb.getString((String)statusMsgProp.get("statusMessage"));
			}
			else
			{
			 statusMessage= getFailureMessage(failureCount,statusList,rb,"admp.deleg.hdt_deleg.bulk_edit_tech.statmsg.update_technician_partial_successfully_with_count");
			}
		}
		statProp.put("statusMessage",statusMessage);
		statProp.put("successStatus",successStatus);
		
		return statProp;
	}


	/**
	 * failureCount is a boxed Integer, so failureCount++ rebinds only the local copy and the
	 * caller's value stays 0. The count starts from whatever value is passed in. For example,
	 * three entries with two failures and a start of 0 give a count of 2.
	 */
	private static String getFailureMessage(Integer failureCount, ArrayList statusList, AdventNetResourceBundle rb,String statusMessage)
	{
		String errorMessage="";
		for(int i=0; i<statusList.size();i++)
		{
	    	Properties statusMsgProp=(Properties)statusList.get(i);
	    	Boolean isSuccess=(Boolean)statusMsgProp.get("isSuccess");
	    
	    	// Each entry must carry a Boolean "isSuccess". If that value is missing, the unboxing
	    	// here throws.
	    	if(!isSuccess)
	    	{
	    		failureCount++;
	    		// When several entries fail, only the last failing entry's statusMessage key is
	    		// kept. That single reason is appended after the count.
	    		errorMessage=(String)statusMsgProp.get("statusMessage");
	    	}
		}
		// The statusMessage parameter is a resource key, not final text. Its first placeholder
		// receives the failure count.
		return MessageFormat.format(rb.getString(statusMessage),failureCount)+". "+rb.getString(errorMessage);
	}
	
    public static Long getLoginId(Long userId)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
            DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);

        // If no AaaLogin row matches, or if the lookup fails, the result is null, so callers must
        // check for it.
        if (obj.isEmpty()) {
            return null;
        }
        // getRow returns one AaaLogin row. If several rows share the USER_ID, only that row's
        // LOGIN_ID is returned.
        Row r = obj.getRow("AaaLogin");

        return (Long) r.get("LOGIN_ID");
        }
        catch (Exception e)
        {
        	logger.log(Level.INFO," ", e);
        }
        return null;
    }
    
    public static void deleteUserVsADMPGroupMapping(String[] loginIdArray){
    	try{
    		// Every LoginIDvsADMPGroupMapping row for any of the given login IDs is removed in one
    		// delete.
    		Criteria deleteCriteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"),loginIdArray, 8);
    		CommonUtil.getPersistence().delete(deleteCriteria);
    	}catch(Exception e){
    		// A failed delete is only printed, and the caller is not told.
    		e.printStackTrace();
    	}
    }
}
