package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.dbsync.DBSyncHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HelpdeskUtil implements FcLayoutConstants{
	
	/**
	 * The logger is named after ADMPUserHandler, so log output from this class appears under that
	 * name.
	 */
	private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());
	
	public static final int LOGOUT_SUCCESS = 1; 
	public static final int ALREADY_LOGGEDOUT = 2;
	public static final int LOGOUT_EXCEPTION = 4;
	public static final int LOGOUT_CLUSTER_NODE_EXCEPTION = 8;
	
	/**
	 * Never read within this class.
	 */
	private static final int NESTED_QUERY_OPTIMISE_RANGE = 500;
	
	/**
	 * Deletes the user account belonging to the given login ID
	 * @param loginID
	 * @return true if the user was deleted
	 */
	public static boolean deleteADMPUser(Long loginID) {
		boolean status = false;
		try{
			Criteria selectCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin",selectCriteria);
			// Only the first matching row is taken. A missing login throws here, is caught below,
			// and the method returns false.
			Row row = dataObject.getRow("AaaLogin");
			Long userID = (Long)row.get("USER_ID");
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
			// The delete targets AaaUser by USER_ID, so all logins of that user are removed, not
			// just the given login ID.
			CommonUtil.getPersistence().delete(criteria);
			status = true;
		}	
		catch(Exception e){
			status = false;
			logger.log(Level.SEVERE,"Error in deleting helpdesk user");
			e.printStackTrace();
		}
		
		return status;
	}
	/**
	 * This method is used to delete has users of a domain from the DB
	 * @param domainFlatName
	 */
	public static void deleteDomainADMPusers(String domainFlatName){
		try{
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainFlatName,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin",criteria);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("AaaLogin");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Long loginId = (Long)row.get("LOGIN_ID");
					// Each login is deleted through deleteADMPUser, which logs and swallows its
					// own failure. One bad row does not stop the others, and the auth-type check
					// below still runs.
					deleteADMPUser(loginId);
				}
			}
			int admpUserCount = HelpdeskUtil.getADMPUsersCount();
			// Unlike deleteUserAccount, this fallback to AAA does not check the requester count.
			// The domain delete switches to AAA whenever fewer than two helpdesk users remain.
			if(admpUserCount<2 && ADSMPersUtil.getSyMParameter("AuthType").equalsIgnoreCase("AD")){
				ADSMPersUtil.updateSyMParameter("AuthType", "AAA");
				logger.log(Level.INFO,"Changed Auth Type to AAA");
		    }
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Error in deleting helpdesk users of domain : " + domainFlatName);
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is used to delete has users of a domain from the ADMPUsersRoleMapping table
	 * @param domainName
	 */
	public static void deleteDomainsFromADMPusersRoleMapping(String domainName){
			
			try{
				Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
				// This delete goes through getPersistenceNT, while the groups variant uses
				// getPersistence.
				CommonUtil.getPersistenceNT().delete(criteria);
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Error in deleting domain assigned for helpdesk users : " + domainName);
				e.printStackTrace();
		}
	}
	
	public static Hashtable getAuthorizedOrchestrationTemplates(Long[] loginIds,AdventNetResourceBundle rb) {
		
		Hashtable layoutsJSONObj = new Hashtable();
		
		for(int i = 0 ;i < loginIds.length; i++){
			Long loginId = loginIds[i];
		try{
		
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcHDTtoTemplateMapping"));
			
			query.addJoin(new Join(("FcHDTtoTemplateMapping"),("ADSIMDataTemplate"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			// Only mappings for user data count here. The group variant below has no such type
			// filter.
			criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			String templateName ="";
			if(!(dataObj).isEmpty()){
				Iterator it = dataObj.getRows("FcHDTtoTemplateMapping");
				while(it.hasNext()){
					Row row = (Row)it.next();
					Long templateId = (Long)row.get("TEMPLATE_ID");
					Row row1 = dataObj.getRow("ADSIMDataTemplate",new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
					// An empty result acts as the "nothing appended yet" marker. Names are joined
					// with ", ", giving for example "A, B".
					if(templateName.equalsIgnoreCase("")){
						templateName = rb.getString((String)row1.get("TEMPLATE_NAME"));
					}else{
						templateName += "," +" " +rb.getString((String)row1.get("TEMPLATE_NAME"));
					}
				}
			}
			
			if(templateName.equalsIgnoreCase("")){
				templateName = "-";
			}
			
			// Admin users always show the localized "all" text, whatever mappings were found. The
			// mapping query above still runs for them.
			if (HelpdeskUtil.isAdminUser(loginId)) {
				templateName = rb.getString("admp.common.text.all");
			}
			
			layoutsJSONObj.put(loginId,templateName);

			
		}catch(Exception e){
			e.printStackTrace();
		}
		}
		return layoutsJSONObj;
	}
	/**
	 * This method returns the authorized templates for a user group.
	 * @param groupIds
	 * @param rb
	 * @return
	 */
	public static Hashtable getAuthorizedOrchestrationTemplatesForGroup(Long[] groupIds, AdventNetResourceBundle rb) {
			
		Hashtable layoutsJSONObj = new Hashtable();
		
		for(int i = 0 ;i < groupIds.length; i++){
			Long groupId = groupIds[i];
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcHDTtoGroupTemplateMapping"));
			query.addJoin(new Join(("FcHDTtoGroupTemplateMapping"),("ADSIMDataTemplate"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("FcHDTtoGroupTemplateMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			String templateName ="";
			if(!(dataObj).isEmpty()){
				Iterator it = dataObj.getRows("FcHDTtoGroupTemplateMapping");
				while(it.hasNext()){
					Row row = (Row)it.next();
					Long templateId = (Long)row.get("TEMPLATE_ID");
					Row row1 = dataObj.getRow("ADSIMDataTemplate",new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
					if(templateName.equalsIgnoreCase("")){
						templateName = rb.getString((String)row1.get("TEMPLATE_NAME"));
					}else{
						templateName += "," +" " +rb.getString((String)row1.get("TEMPLATE_NAME"));
					}
					
				}
			}
			
			if(templateName.equalsIgnoreCase("")){
				templateName = "-";
			}

			layoutsJSONObj.put(groupId,templateName);

		}catch(Exception e){
			e.printStackTrace();
		}
		}
		return layoutsJSONObj;
	}
	/**
	 * This method is used to delete has domains from the ADMPGroupsRoleMapping table
	 * @param domainName
	 */
	public static void deleteDomainsFromADMPgroupsRoleMapping(String domainName){
			
			try{
				Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
				CommonUtil.getPersistence().delete(criteria);
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Error in deleting domain assigned for helpdesk users : " + domainName);
				e.printStackTrace();
		}		
	}
	
	
	/**
	 * This Method is used to delete HDTs
	 * @param loginID
	 * @param isDBSyncPer
	 * @return
	 */
	public static boolean deleteHDT(String[] loginID,boolean isDBSyncPer){
		// A null array returns false before any query. An empty array is not caught here and goes
		// on to the IN lookup.
		if(loginID==null){
			return false;
		}
		// User names are read before deletion for removing their profiles from GPO
		Long[] userIDarray;
		String[] userNames;
		
		try{
			Criteria selectCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin",selectCriteria);
			
			 // Both arrays are sized to the number of requested IDs. Any ID with no AaaLogin row
			 // leaves a trailing null slot, and those nulls reach the IN criteria and the GPO
			 // profile removal.
			 userIDarray = new Long[loginID.length];
			 userNames = new String[loginID.length];
			 int counter=0;
			 Iterator iterator = dataObject.getRows("AaaLogin");
			 while(iterator.hasNext()){
				 Row row = (Row)iterator.next();
				 
				  userIDarray[counter] = (Long)row.get("USER_ID");
				 userNames[counter] = (String)row.get("NAME");
				 counter++; 
			 }
			
			
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userIDarray, QueryConstants.IN);
			// Both branches run the same delete through the persistence chosen by the flag. Only
			// the non-DBSync path triggers an immediate sync afterwards.
			if(isDBSyncPer){
				CommonUtil.getPersistence(isDBSyncPer).delete(criteria);
			}
			else{
				CommonUtil.getPersistence(isDBSyncPer).delete(criteria);
				DBSyncHandler.synchronizeNow("Technician Delete Sync");
			}
			// Only the first login ID gets its scheduler shares removed; with several IDs passed,
			// the rest keep theirs. A non-numeric first entry throws NumberFormatException, which
			// the DataAccessException handler does not catch.
			Long hdt_loginID = Long.parseLong(loginID[0]);
			SchedulerUtil.deleteSharesOfUserHDT(hdt_loginID);
			
			
			
			GPOMgmtUtil.deleteHDTUserProfiles(userNames);
			return true;
			
		} catch (DataAccessException e) {
			System.out.println("DataAccessException occured while retriveing the user account of loginid:"+Arrays.toString(loginID));
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * This method returns the helpdesk technician name for the given login ID
	 * @param login_id
	 * @return
	 */
	public static String getName(Long login_id){
		String name = "";
		Criteria cr = new Criteria(Column.getColumn("AAALOGIN", "LOGIN_ID"),login_id, QueryConstants.EQUAL);
		try{
			DataObject d = CommonUtil.getPersistence().get("AAALOGIN", cr);
			Iterator it = d.getRows("AAALOGIN");
			if(it.hasNext()){
				
				Row r = (Row)it.next();
				name = (String)r.get("NAME");
			}
		}
		catch(Exception e){
			
		}
		return name;
	}
	
	public static String deleteUserAccount(String[] authorizedArray, String statusMessage,AdventNetResourceBundle rb,boolean isDBSyncPer) {
		try
			{
		   		if(HelpdeskUtil.deleteHDT(authorizedArray,isDBSyncPer)){
			   		WorkFlowUtil.deleteManualRequests(authorizedArray);
					// The auth type falls back to AAA only when fewer than two helpdesk users and
					// no requesters remain and the current type is AD. Deleting the last
					// technician while requesters still exist keeps AD.
					if(HelpdeskUtil.getADMPUsersCount()<2 && HelpdeskUtil.getADMPRequestersCount()<1 && ADSMPersUtil.getSyMParameter("AuthType").equalsIgnoreCase("AD")){
						ADSMPersUtil.updateSyMParameter("AuthType", "AAA");
						logger.log(Level.INFO,"Changed Auth Type to AAA");
					}	
		   			// A null incoming message means the delete was a plain success. A non-null one
		   			// is wrapped into the partial-execution text. If the delete fails or throws,
		   			// the incoming message is returned unchanged.
		   			if(statusMessage ==null){
		   				statusMessage = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.success_deleted_helpdesk_technician");
		   			}else{
		   				statusMessage = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.request_partial_executed"),statusMessage);
		   			}
		   		}
			}catch(Exception e){
				e.printStackTrace();
			}
		return statusMessage;	
	}
	
	/**
	 * This method deletes User specific configuration from all the other tables
	 *
	 */
	
	public static void deleteTechConfiguration(String[] techAsRequesterArray){
						
		String[] tableArray = {"ADMPUsersRoleMapping","ADMPUsersPersonal",
					"ADMPUsersOUMapping","ADMPUsersExclChildMapping",
					"ADMPUsersExcludeOUMapping","FcHDTtoLayoutMapping", "FcHDTtoAllLayoutMapping", "ADMPUserTemplateMapping","ADMPGroupDelegation","ADMPReportsCVCData","ADMPUserDomainMapping",
					"ADSMAuditScheduler","ADSMAuditTechnicians","WFAssignToData", "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "ADMPUsersShareMap"};
		try{
				for(String tableName : tableArray){
					String columnName="";
					// ADSMAuditTechnicians keys technicians by TECHNICIAN_ID. Every other listed
					// table uses LOGIN_ID.
					if(tableName.equals("ADSMAuditTechnicians")){
						columnName="TECHNICIAN_ID";
					}
					else{
						columnName="LOGIN_ID";
					}
					CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(tableName, columnName),techAsRequesterArray,QueryConstants.IN));
				}
			
				/**
				 * Remove the non-requester roles and disable the accounts
				 **/ 
				
							
				for(int i=0;i<techAsRequesterArray.length;i++){
					Long techId = Long.parseLong(techAsRequesterArray[i]);
					Long accountId = TechnicianHandler.getAccountId(techId);
					
					// Every role except Requester and Reviewer is removed, so the account stays
					// usable as a requester.
					Long[] roleIds = new Long[]{AuthUtil.getRoleId("Requester"),AuthUtil.getRoleId("Reviewer")};
					Criteria criteria1 = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			     	criteria1 = criteria1.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),roleIds, QueryConstants.NOT_IN));
			     	CommonUtil.getPersistence().delete(criteria1);
			     	
			     	// Non-workflow technicians are disabled one at a time with the
			     	// workflow-disable flag set to "true". Workflow technicians instead lose their
			     	// licensed board memberships and have their assigned requests updated.
			     	if(!WorkFlowUserHandler.isWft(techId)){
				    	String[] authorizedArray = new String[1];
				    	authorizedArray[0]=techAsRequesterArray[i];
				    	HelpdeskUtil.disableHDT(authorizedArray, "true");
			     	}
			     	/**
					 * Delete the Board Membership for the Workflow Users
					 **/ 
					else{
						Criteria boardcriteria = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"),WorkFlowUserHandler.getLicensedBoard().toArray(), QueryConstants.IN)
						.and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"), techId,QueryConstants.EQUAL);
						CommonUtil.getPersistence().delete(boardcriteria);
						WFRuleHandler.updateAssignedRequest(techId);
					}
				}
			
	    }catch(Exception ex){
	    	ex.printStackTrace();
		}		
	}
	
	/**
	 * This method enables HDT
	 * @param loginId String array of HDT loginID to enable
	 */
	public static void enableHDT(String[] loginId) throws Exception{
		enableHDT(loginId,false);
	}//enableHDT(String[] loginId)
	
	/**
	 * This method enables HDT
	 * @param loginId String array of HDT loginID to enable
	 * @param isParentProductReq true, if it is from behind Parent. Otherwise false
	 */
	public static void enableHDT(String[] loginId, boolean isParentProductReq) throws Exception{
     	
     	Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId,QueryConstants.IN);
		
     	// The personality fetch returns the user-status and account-status rows together, so one
     	// update call writes both.
     	DataObject accountDobj = CommonUtil.getPersistence().getForPersonality("EnableDisableHelpDeskTechnician",criteria);
		
		Row userStatusRow = null;
		Row accountStatusRow = null;
		if(accountDobj!= null){
			try{
				Iterator userStatusIterator = accountDobj.getRows("AaaUserStatus");
				while(userStatusIterator.hasNext()){
					userStatusRow = (Row)userStatusIterator.next();
					userStatusRow.set("STATUS","ACTIVE");
					accountDobj.updateRow(userStatusRow);
				}
				Iterator accountStatusIterator = accountDobj.getRows("AaaAccountStatus");
				while(accountStatusIterator.hasNext()){
					accountStatusRow = (Row)accountStatusIterator.next();
					accountStatusRow.set("STATUS","ACTIVE");
					accountStatusRow.set("UPDATEDTIME", System.currentTimeMillis());
					accountDobj.updateRow(accountStatusRow);
				}
				CommonUtil.getPersistence(isParentProductReq).update(accountDobj);
				// A parent-product request skips the local sync, matching the persistence chosen
				// by the same flag.
				if(!isParentProductReq){
					DBSyncHandler.synchronizeNow("Technician Enable Sync");
				}
			}
			catch(DataAccessException e){
				e.printStackTrace();
			}
		}
		else{
			System.out.println("No such account exists.");
		}
	}//enableHDT(String[] loginId,boolean isParentProductReq)
	
	/**
	 * This method disables HDT
	 * @param loginId String array of HDT loginID to disable
	 */
	public static boolean disableHDT(String[] loginId,String isWFDisabled) throws Exception{
		return disableHDT(loginId,isWFDisabled,false);
	}//disableHDT(String[] loginId)
	
	/**
	 * This method disables HDT
	 * @param loginId String array of HDT loginID to disable
	 * @param isParentProductReq true, if it is from behind Parent. Otherwise false
	 */
	public static boolean disableHDT(String[] loginId,String isWFDisabled,boolean isParentProductReq) throws Exception{
		
		boolean isRequesterDisableOptionSuccess = false;
		
		for(int i=0;i<loginId.length;i++){
			
			Long login_id = Long.parseLong(loginId[i]);
			
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), login_id,QueryConstants.EQUAL);
			
			DataObject accountDobj = CommonUtil.getPersistence().getForPersonality("EnableDisableHelpDeskTechnician",criteria);
			
			Row userStatusRow = null;
			Row accountStatusRow = null;
			
			// The results of both requester checks are discarded.
			isRequester(login_id);
			WorkFlowUserHandler.isRequester(login_id);
			if(accountDobj!= null){
				try{
					Iterator userStatusIterator = accountDobj.getRows("AaaUserStatus");
					while(userStatusIterator.hasNext()){
						userStatusRow = (Row)userStatusIterator.next();
						userStatusRow.set("STATUS","DISABLED");
						accountDobj.updateRow(userStatusRow);
						System.out.println("Disabled USER::"+login_id);
					}
					Iterator accountStatusIterator = accountDobj.getRows("AaaAccountStatus");
					while(accountStatusIterator.hasNext()){
						accountStatusRow = (Row)accountStatusIterator.next();
						// The account status becomes DEACTIVATED while the user status becomes
						// DISABLED. isDisabledHDTAvailable looks only for DEACTIVATED.
						accountStatusRow.set("STATUS","DEACTIVATED");
						accountStatusRow.set("UPDATEDTIME", System.currentTimeMillis());
						accountDobj.updateRow(accountStatusRow);
					}
					CommonUtil.getPersistence(isParentProductReq).update(accountDobj);
					if(!isParentProductReq){
						DBSyncHandler.synchronizeNow("Technician Disable Sync");
					}
					
					// The return value reflects only the last login ID processed with the flag set
					// to "true". An earlier failure can be overwritten by a later success.
					if(isWFDisabled!=null && isWFDisabled.equalsIgnoreCase("true")){
						isRequesterDisableOptionSuccess = WorkFlowUserHandler.disableWfTechnician(login_id);
					}
				}
				catch(DataAccessException e){
					e.printStackTrace();
				}
			}
			else{
				System.out.println("No such account exists.");
			}
		}
		return isRequesterDisableOptionSuccess;
	 }//disableHDT(String[] loginId)
	
	/**
	 * This method unlocks HDT
	 * @param isParentProductReq true, if it is from behind Parent. Otherwise false
	 * @param actionDataObject the Batch status data object
	 * @param loginName
	 * @param domainName
	 */
	 public static void unlockHDT(boolean isParentProductReq,DataObject actionDataObject,String loginName,String domainName) throws Exception{
		try{
			// The sync runs before the bad-login row is reset, not after it.
			if(!isParentProductReq){
				DBSyncHandler.synchronizeNow("Technician Enable Sync");
			}
			//matching with domain name and login name to avoid getting same user names of other domain in to the criteria
			Criteria crit	=	new Criteria(Column.getColumn("ADSUsersBadLoginStatus", "LOGIN_NAME"),loginName,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSUsersBadLoginStatus", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
			if(actionDataObject!=null && !(actionDataObject.isEmpty())){
				
				//Bad login counter is reset to zero so that the login count starts from zero after each unblocking
				Row r = (Row)actionDataObject.getRow("ADSUsersBadLoginStatus", crit);
				// Resetting both the counter and the blocking flag to zero restarts counting from
				// zero after each unblock.
				r.set("BAD_LOGIN_COUNT", 0);
				r.set("BLOCKING_STATUS", 0);
				
				actionDataObject.updateRow(r);
				CommonUtil.getPersistence().update(actionDataObject);
			}
		}catch (DataAccessException e) {
			e.printStackTrace();
		} 
	}//unlockHDT(boolean isParentProductReq)

	/**
	  * This method is used to check whether the HDT is disabled or not
	  */
	 public static boolean isDisabledHDT(Long loginId) throws Exception{
		 // The default is true, so a login with no row, or with a null fetch result, is reported
		 // as disabled.
		 Boolean isDisabled = true;
		 /**
		  * Returns false only if an account status other than DEACTIVATED or FORCEDOUT is found.
		  */
		 Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId,QueryConstants.EQUAL);
		 criteria = criteria.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"),"DEACTIVATED",QueryConstants.NOT_EQUAL));
		 criteria = criteria.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"),"FORCEDOUT",QueryConstants.NOT_EQUAL));
		 
		DataObject accountDobj = CommonUtil.getPersistence().getForPersonality("EnableDisableHelpDeskTechnician",criteria);
		Row userStatusRow = null;
		Row accountStatusRow = null;
		if(accountDobj!= null){
			try{
					Iterator accountStatusIterator = accountDobj.getRows("AaaAccountStatus");
					// Any returned status row means the account is neither DEACTIVATED nor
					// FORCEDOUT.
					if(accountStatusIterator.hasNext()){
						isDisabled = false;
					}
			}
			catch(DataAccessException e){
				e.printStackTrace();
			}
		}
		else{
			System.out.println("No such account exists.");
		}
		return isDisabled;
	 }//isDisabledHDT(Long loginId)
	 
	 /**
	  * This method is used to check whether any of the given HDTs is disabled
	  */
	 public static boolean isDisabledHDTAvailable(String[] loginId) throws Exception{
		 // False unless at least one of the given logins has an account status of DEACTIVATED.
		 Boolean isDisabledHDTAvailable = false;
		 /**
		  * Returns true if any of the given accounts has the status DEACTIVATED.
		  */
		 Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId,QueryConstants.IN);
		 criteria = criteria.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"),"DEACTIVATED",QueryConstants.EQUAL));
		 
		DataObject accountDobj = CommonUtil.getPersistence().getForPersonality("EnableDisableHelpDeskTechnician",criteria);
		Row userStatusRow = null;
		Row accountStatusRow = null;
		if(accountDobj!= null){
			try{
					Iterator accountStatusIterator = accountDobj.getRows("AaaAccountStatus");
					if(accountStatusIterator.hasNext()){
						isDisabledHDTAvailable = true;
					}
			}
			catch(DataAccessException e){
				e.printStackTrace();
			}
		}
		else{
			System.out.println("No such account exists.");
		}
		return isDisabledHDTAvailable;
	 }
	 
	 /**
	  * Wraps the single ID in a one-element list and delegates to the list overload.
	  */
	 public static boolean forcedOutHDT(Long loginId) throws Exception{
		 ArrayList<Long> loginIdList = new ArrayList<Long>();
		 loginIdList.add(loginId);
		 return forcedOutHDT(loginIdList);
	 }
}//HelpdeskUtil
